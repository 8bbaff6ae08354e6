// Stand-in for the PlayHaven ad service's PHContentRequest (one ad placement: preload, show, dismiss); see README, stubs/.
package v2.com.playhaven.requests.content;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import v2.com.playhaven.listeners.PHContentRequestListener;
import v2.com.playhaven.listeners.PHPurchaseListener;
import v2.com.playhaven.model.PHContent;
import v2.com.playhaven.model.PHError;
import v2.com.playhaven.model.PHPurchase;
import v2.com.playhaven.views.interstitial.PHCloseButton;

public class PHContentRequest {
  public enum PHRequestState { Initialized, Preloading, Preloaded, Displaying, Done }
  public enum PHDismissType { CloseButton, AdSelfDismiss }

  /** Set by a run or test: preloads find no content */
  public static boolean noContent = false;
  /** Set by a run or test: sends fail to display with this error code (0: the ad shows) */
  public static int failure = 0;
  /** Set by a run or test: a product the shown ad offers with a Buy button */
  public static String offer = null;

  private static final Handler main = new Handler(Looper.getMainLooper());
  private static long dismissedAt = Long.MIN_VALUE / 2;

  public final String placement;
  private PHRequestState state = PHRequestState.Initialized;
  private PHContentRequestListener listener;
  private PHPurchaseListener purchaseListener;
  private Bitmap closeImage;

  public PHContentRequest(String placement) {
    this.placement = placement;
  }

  public PHRequestState getCurrentState() {
    return state;
  }

  public void setOnContentListener(PHContentRequestListener listener) {
    this.listener = listener;
  }

  public void setOnPurchaseListener(PHPurchaseListener listener) {
    purchaseListener = listener;
  }

  /**
   * The state is ignored, so the last image set wins; PlayHaven keeps one image per button state.
   */
  public void setCloseButton(Bitmap image, PHCloseButton.CloseButtonState buttonState) {
    closeImage = image;
  }

  public static boolean didDismissContentWithin(long ms) {
    return SystemClock.elapsedRealtime() - dismissedAt < ms;
  }

  public void cancel() {
    Log.i("PlayHaven", "cancel " + placement);
    state = PHRequestState.Done;
  }

  /**
   * Nothing leaves the device: the noContent flag alone picks onNoContent or onReceivedContent,
   * posted to the main thread; the real request fetches content from PlayHaven's servers.
   */
  public void preload(Context context) {
    Log.i("PlayHaven", "content request " + placement);
    state = PHRequestState.Preloading;
    main.post(() -> listener.onSentContentRequest(this));
    main.post(() -> {
      if (state == PHRequestState.Done) {
        return;
      }
      if (noContent) {
        state = PHRequestState.Done;
        listener.onNoContent(this);
      } else {
        state = PHRequestState.Preloaded;
        listener.onReceivedContent(this, new PHContent());
      }
    });
  }

  /**
   * Shows a plain Dialog (label, optional Buy, Close) instead of PlayHaven's downloaded
   * interstitial; a nonzero failure flag fails the display instead.
   */
  public void send(Context context) {
    Log.i("PlayHaven", "show " + placement);
    if (failure != 0) {
      state = PHRequestState.Done;
      final PHError error = new PHError(failure);
      main.post(() -> listener.onFailedToDisplayContent(this, error));
      return;
    }
    state = PHRequestState.Displaying;
    final Dialog ad = new Dialog(context);
    LinearLayout box = new LinearLayout(context);
    box.setOrientation(LinearLayout.VERTICAL);
    TextView text = new TextView(context);
    text.setText("PlayHaven ad " + placement);
    // A tap on the ad follows its link, and the ad dismisses itself
    text.setOnClickListener(v -> dismiss(ad, PHDismissType.AdSelfDismiss));
    box.addView(text);
    if (offer != null) {
      final PHPurchase purchase = new PHPurchase(offer);
      Button buy = new Button(context);
      buy.setText("Buy " + offer);
      buy.setOnClickListener(v -> main.post(() -> purchaseListener.onMadePurchase(this, purchase)));
      box.addView(buy);
    }
    Button close = new Button(context);
    close.setText("Close");
    if (closeImage != null) {
      close.setBackground(new BitmapDrawable(context.getResources(), closeImage));
    }
    close.setOnClickListener(v -> dismiss(ad, PHDismissType.CloseButton));
    box.addView(close);
    ad.setContentView(box);
    ad.show();
    final PHContent content = new PHContent();
    main.post(() -> {
      listener.onWillDisplayContent(this, content);
      listener.onDisplayedContent(this, content);
    });
  }

  private void dismiss(Dialog ad, PHDismissType type) {
    ad.dismiss();
    state = PHRequestState.Done;
    dismissedAt = SystemClock.elapsedRealtime();
    main.post(() -> listener.onDismissedContent(this, type));
  }
}
