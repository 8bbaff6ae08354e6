// Stand-in for the FreeWheel ad service's IConstants (event names, keys and options); see README, stubs/.
package tv.freewheel.ad.interfaces;

public interface IConstants {
  String ACTIVITY_STATE_RESUME();
  String ACTIVITY_STATE_PAUSE();
  int ID_TYPE_CUSTOM();
  int SLOT_OPTION_INITIAL_AD_STAND_ALONE();
  String EVENT_REQUEST_COMPLETE();
  String EVENT_AD_CLICK();
  String INFO_KEY_SUCCESS();
}
