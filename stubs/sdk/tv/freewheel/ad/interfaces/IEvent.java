// Stand-in for the FreeWheel ad service's IEvent (an event and its data); see README, stubs/.
package tv.freewheel.ad.interfaces;

import java.util.HashMap;

public interface IEvent {
  String getType();
  HashMap<String, Object> getData();
}
