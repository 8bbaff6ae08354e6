// Stand-in for the Fyber rewarded video service's RequestCallback (the answer to a request); see README, stubs/.
package com.fyber.requesters;

import android.content.Intent;

import com.fyber.ads.AdFormat;

public interface RequestCallback {
  void onAdAvailable(Intent intent);
  void onAdNotAvailable(AdFormat format);
  void onRequestError(RequestError error);
}
