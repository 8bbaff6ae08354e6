// Stand-in for the FreeWheel ad service's IAdContext (one ad request and its slots); see README, stubs/.
package tv.freewheel.ad.interfaces;

import android.app.Activity;
import android.widget.FrameLayout;

public interface IAdContext {
  IConstants getConstants();
  void setActivity(Activity activity);
  void registerVideoDisplayBase(FrameLayout base);
  void setProfile(String profile, String a, String b, String c);
  void setSiteSection(String id, int a, int b, int idType, int c);
  void addSiteSectionNonTemporalSlot(String customId, String adUnit, int width, int height, String a, boolean b, String c, String d, int option, String e);
  void addEventListener(String type, IEventListener listener);
  void removeEventListener(String type, IEventListener listener);
  void submitRequest(double timeout);
  ISlot getSlotByCustomId(String customId);
  void setActivityState(String state);
}
