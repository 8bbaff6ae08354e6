// Stand-in for the FreeWheel ad service's IEventListener (receives events); see README, stubs/.
package tv.freewheel.ad.interfaces;

public interface IEventListener {
  void run(IEvent event);
}
