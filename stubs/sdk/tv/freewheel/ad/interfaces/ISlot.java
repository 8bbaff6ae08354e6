// Stand-in for the FreeWheel ad service's ISlot (one ad slot and its view); see README, stubs/.
package tv.freewheel.ad.interfaces;

import android.view.View;

public interface ISlot {
  View getBase();
  void preload();
  void play();
  void stop();
}
