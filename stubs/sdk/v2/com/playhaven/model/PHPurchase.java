// Stand-in for the PlayHaven ad service's PHPurchase (a purchase asked for from an ad); see README, stubs/.
package v2.com.playhaven.model;

import android.content.Context;
import android.util.Log;

public class PHPurchase {
  public enum AndroidBillingResult { Bought, Cancelled, Failed }

  public String product;

  public PHPurchase(String product) {
    this.product = product;
  }

  public void reportAndroidBillingResult(AndroidBillingResult result, Context context) {
    Log.i("PlayHaven", "purchase " + product + " " + result);
  }
}
