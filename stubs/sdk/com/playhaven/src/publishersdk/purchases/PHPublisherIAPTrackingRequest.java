// Stand-in for the PlayHaven ad service's PHPublisherIAPTrackingRequest (in-app purchase tracking); see README, stubs/.
package com.playhaven.src.publishersdk.purchases;

import android.content.Context;
import android.util.Log;

import com.playhaven.src.publishersdk.content.PHPurchase;

public class PHPublisherIAPTrackingRequest {
  private final String product;
  private final int quantity;
  private final PHPurchase.Resolution resolution;

  public PHPublisherIAPTrackingRequest(Context context, String product, int quantity, PHPurchase.Resolution resolution) {
    this.product = product;
    this.quantity = quantity;
    this.resolution = resolution;
  }

  /**
   * Only logs; the real request reports the purchase to PlayHaven's servers.
   */
  public void send() {
    Log.i("PlayHaven", "iap tracking " + product + " x" + quantity + " " + resolution);
  }
}
