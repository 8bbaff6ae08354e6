// Stand-in for the PlayHaven ad service's PHPurchaseListener (a purchase made from an ad); see README, stubs/.
package v2.com.playhaven.listeners;

import v2.com.playhaven.model.PHPurchase;
import v2.com.playhaven.requests.content.PHContentRequest;

public interface PHPurchaseListener {
  void onMadePurchase(PHContentRequest request, PHPurchase purchase);
}
