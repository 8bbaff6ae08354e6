// Stand-in for the FreeWheel ad service's AdManager (ad contexts, their requests, slots and events); see README, stubs/.
package tv.freewheel.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

public class AdManager implements IAdManager {
  /** Set by a run or test: requests fail */
  public static boolean failure = false;
  /** Set by a run or test: requests succeed with no ad (no slot) */
  public static boolean noAd = false;

  private static final Handler main = new Handler(Looper.getMainLooper());
  private String server;
  private int network;

  public static IAdManager getInstance(Context context) {
    return new AdManager();
  }

  public void setServer(String url) {
    server = url;
  }

  public void setNetwork(int networkId) {
    network = networkId;
  }

  public IAdContext newContext() {
    return new AdContext();
  }

  private class AdContext implements IAdContext, IConstants {
    private final List<Object[]> listeners = new ArrayList<Object[]>();
    private Activity activity;
    private String profile, section, slotId;
    private Slot slot;

    public IConstants getConstants() { return this; }
    public String ACTIVITY_STATE_RESUME() { return "resume"; }
    public String ACTIVITY_STATE_PAUSE() { return "pause"; }
    public int ID_TYPE_CUSTOM() { return 1; }
    public int SLOT_OPTION_INITIAL_AD_STAND_ALONE() { return 1; }
    public String EVENT_REQUEST_COMPLETE() { return "requestComplete"; }
    public String EVENT_AD_CLICK() { return "adClick"; }
    public String INFO_KEY_SUCCESS() { return "success"; }

    public void setActivity(Activity activity) { this.activity = activity; }
    /**
     * Ignored here; the real context uses this layout to display video ads.
     */
    public void registerVideoDisplayBase(FrameLayout base) {}
    public void setProfile(String profile, String a, String b, String c) { this.profile = profile; }
    public void setSiteSection(String id, int a, int b, int idType, int c) { section = id; }

    public void addSiteSectionNonTemporalSlot(String customId, String adUnit, int width, int height, String a, boolean b, String c, String d, int option, String e) {
      slotId = customId;
    }

    public void addEventListener(String type, IEventListener listener) {
      listeners.add(new Object[] { type, listener });
    }

    public void removeEventListener(String type, IEventListener listener) {
      listeners.removeIf(l -> l[0].equals(type) && l[1] == listener);
    }

    /**
     * No request reaches the server here and the timeout is ignored: the failure and noAd flags
     * alone decide the outcome, posted to the main thread; the real AdManager sends the request to
     * the configured ad server.
     */
    public void submitRequest(double timeout) {
      Log.i("FreeWheel", "request " + server + " network " + network + " profile " + profile + " section " + section + " slot " + slotId);
      main.post(() -> {
        if (!failure && !noAd) {
          slot = new Slot(this);
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(INFO_KEY_SUCCESS(), String.valueOf(!failure));
        fire(EVENT_REQUEST_COMPLETE(), data);
      });
    }

    public ISlot getSlotByCustomId(String customId) {
      return slot != null && customId.equals(slotId) ? slot : null;
    }

    public void setActivityState(String state) {
      Log.i("FreeWheel", "activity state " + state);
    }

    void fire(final String type, final HashMap<String, Object> data) {
      IEvent event = new IEvent() {
        public String getType() { return type; }
        public HashMap<String, Object> getData() { return data; }
      };
      for (Object[] l : new ArrayList<Object[]>(listeners)) {
        if (l[0].equals(type)) {
          ((IEventListener) l[1]).run(event);
        }
      }
    }
  }

  private static class Slot implements ISlot {
    private final TextView base;

    Slot(final AdContext context) {
      base = new TextView(context.activity);
      base.setText("FreeWheel ad " + context.slotId);
      // A tap on the ad is a click event
      base.setOnClickListener(v -> main.post(() -> context.fire(context.EVENT_AD_CLICK(), new HashMap<String, Object>())));
    }

    public View getBase() { return base; }
    public void preload() { Log.i("FreeWheel", "slot preload"); }
    /**
     * Only logs; the real slot renders its ad, while here the base view is a plain text label.
     */
    public void play() { Log.i("FreeWheel", "slot play"); }
    public void stop() { Log.i("FreeWheel", "slot stop"); }
  }
}
