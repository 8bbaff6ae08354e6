// Stand-in for the Fyber rewarded video service's RewardedVideoRequester (asks for a video); see README, stubs/.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fyber.ads.AdFormat;
import com.fyber.ads.VideoActivity;

public class RewardedVideoRequester {
  /** Set by a run or test: requests find no video */
  public static boolean noAd = false;
  /** Set by a run or test: requests fail with this description (null: no error) */
  public static String error = null;

  private final RequestCallback callback;
  private boolean notify;

  private RewardedVideoRequester(RequestCallback callback) {
    this.callback = callback;
  }

  public static RewardedVideoRequester create(RequestCallback callback) {
    return new RewardedVideoRequester(callback);
  }

  public RewardedVideoRequester notifyUserOnCompletion(boolean notify) {
    this.notify = notify;
    return this;
  }

  public void request(final Context context) {
    Log.i("Fyber", "request rewarded video, notify " + notify);
    final String failure = error;
    final boolean none = noAd;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (failure != null) {
        callback.onRequestError(new RequestError(failure));
      } else if (none) {
        callback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
      } else {
        callback.onAdAvailable(new Intent(context, VideoActivity.class));
      }
    });
  }
}
