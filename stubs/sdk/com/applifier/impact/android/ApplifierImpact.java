// Stand-in for the Applifier video ad service's ApplifierImpact (campaigns and the video ad); see README, stubs/.
package com.applifier.impact.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;

import java.util.HashMap;

public class ApplifierImpact {
  /** Set by a run or test: the campaign fetch fails */
  public static boolean fetchFails = false;
  /** Set by a run or test: the user skips the video */
  public static boolean skipped = false;

  public static ApplifierImpact instance;

  private static final Handler main = new Handler(Looper.getMainLooper());
  private final IApplifierImpactListener listener;
  private Activity activity;

  public static void setDebugMode(boolean on) {
  }

  public static void setTestMode(boolean on) {
    Log.i("Applifier", "test mode " + on);
  }

  public ApplifierImpact(Activity activity, String gameId, IApplifierImpactListener listener) {
    Log.i("Applifier", "init " + gameId);
    this.activity = activity;
    this.listener = listener;
    instance = this;
    main.post(fetchFails ? listener::onCampaignsFetchFailed : listener::onCampaignsAvailable);
  }

  public void changeActivity(Activity activity) {
    Log.i("Applifier", "change activity " + activity.getClass().getSimpleName());
    this.activity = activity;
  }

  public String getDefaultRewardItemKey() {
    return "default_reward";
  }

  public boolean showImpact(HashMap<String, Object> options) {
    Log.i("Applifier", "show " + options);
    final Dialog ad = new Dialog(activity);
    ad.setTitle("Applifier video");
    Button close = new Button(activity);
    close.setText("Close");
    close.setOnClickListener(v -> {
      ad.dismiss();
      main.post(listener::onImpactClose);
    });
    ad.setContentView(close);
    ad.show();
    final boolean skip = skipped;
    // Open, start and completion are all posted right after the dialog shows, before anyone closes
    // it, while a real video ad reports completion only when the video ends.
    main.post(() -> {
      listener.onImpactOpen();
      listener.onVideoStarted();
      listener.onVideoCompleted(getDefaultRewardItemKey(), skip);
    });
    return true;
  }
}
