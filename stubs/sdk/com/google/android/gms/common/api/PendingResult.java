// Stand-in for Google Play services' PendingResult (a request's answer to come); see README, stubs/.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
  private final R result;

  public PendingResult(R result) {
    this.result = result;
  }

  public void setResultCallback(final ResultCallback<R> callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
  }

  public R await() {
    return result;
  }
}
