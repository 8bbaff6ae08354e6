// Stand-in for the Google ad service's PublisherInterstitialAd (one interstitial ad); see README, stubs/.
package com.google.android.gms.ads.doubleclick;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

public class PublisherInterstitialAd {
  /** Set by a run or test: the next loads fail with this error code ("no ad" is 3); null loads an ad */
  public static Integer failure = null;

  private static final Handler main = new Handler(Looper.getMainLooper());
  private final Context context;
  private String adUnitId;
  private AdListener listener;
  private boolean loaded;

  public PublisherInterstitialAd(Context context) {
    this.context = context;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(PublisherAdRequest request) {
    Log.i("DFP", "loadAd " + adUnitId + " " + request.extras);
    final Integer code = failure;
    main.post(() -> {
      if (code != null) {
        listener.onAdFailedToLoad(code);
      } else {
        loaded = true;
        listener.onAdLoaded();
      }
    });
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void show() {
    Log.i("DFP", "show " + adUnitId);
    loaded = false;
    final Dialog ad = new Dialog(context);
    LinearLayout box = new LinearLayout(context);
    box.setOrientation(LinearLayout.VERTICAL);
    TextView text = new TextView(context);
    text.setText("DFP ad " + adUnitId);
    // A tap on the ad leaves the application, as the ad's link would
    text.setOnClickListener(v -> main.post(listener::onAdLeftApplication));
    Button close = new Button(context);
    close.setText("Close");
    close.setOnClickListener(v -> {
      ad.dismiss();
      main.post(listener::onAdClosed);
    });
    box.addView(text);
    box.addView(close);
    ad.setContentView(box);
    ad.show();
    main.post(listener::onAdOpened);
  }
}
