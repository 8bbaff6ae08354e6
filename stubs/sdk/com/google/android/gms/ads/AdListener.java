// Stand-in for the Google ad service's AdListener (interstitial ad callbacks); see README, stubs/.
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdLoaded() {}
  public void onAdFailedToLoad(int errorCode) {}
  public void onAdOpened() {}
  public void onAdClosed() {}
  public void onAdLeftApplication() {}
}
