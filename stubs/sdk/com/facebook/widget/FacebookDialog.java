// Stand-in for the Facebook SDK's FacebookDialog (native share and story dialogs); see README, stubs/.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import com.facebook.model.OpenGraphAction;
import java.util.ArrayList;
import java.util.List;

public class FacebookDialog {
  static final String APP = "com.facebook.katana";
  static final int REQUEST_CODE = 0xfb00;
  private final Activity activity;
  private final Intent intent;

  FacebookDialog(Activity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  public enum ShareDialogFeature { SHARE_DIALOG }

  public enum OpenGraphActionDialogFeature { OG_ACTION_DIALOG }

  public interface Callback {
    void onError(PendingCall pendingCall, Exception error, Bundle data);

    void onComplete(PendingCall pendingCall, Bundle data);
  }

  public static class PendingCall {
    public final int requestCode;

    PendingCall(int requestCode) {
      this.requestCode = requestCode;
    }
  }

  /** The native dialogs live in the service's own app, so they present only when it is installed */
  private static boolean installed(Context context) {
    try {
      context.getPackageManager().getPackageInfo(APP, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
    return installed(context);
  }

  public static boolean canPresentOpenGraphActionDialog(Context context, OpenGraphActionDialogFeature... features) {
    return installed(context);
  }

  public static boolean getNativeDialogDidComplete(Bundle result) {
    return result.getBoolean("didComplete");
  }

  public static String getNativeDialogCompletionGesture(Bundle result) {
    return result.getString("completionGesture");
  }

  /**
   * Every dialog uses the same fixed request code, and the returned call carries only that code
   * for the helper to match.
   */
  public PendingCall present() {
    Log.i("Facebook", intent.getAction() + " " + intent.getExtras());
    activity.startActivityForResult(intent, REQUEST_CODE);
    return new PendingCall(REQUEST_CODE);
  }

  public static class ShareDialogBuilder {
    private final Activity activity;
    private final Intent intent = new Intent("share").setPackage(APP);

    public ShareDialogBuilder(Activity activity) {
      this.activity = activity;
    }

    private ShareDialogBuilder put(String name, String value) {
      intent.putExtra(name, value);
      return this;
    }

    public ShareDialogBuilder setName(String name) {
      return put("name", name);
    }

    public ShareDialogBuilder setCaption(String caption) {
      return put("caption", caption);
    }

    public ShareDialogBuilder setDescription(String description) {
      return put("description", description);
    }

    public ShareDialogBuilder setLink(String link) {
      return put("link", link);
    }

    public ShareDialogBuilder setPicture(String picture) {
      return put("picture", picture);
    }

    public FacebookDialog build() {
      return new FacebookDialog(activity, intent);
    }
  }

  public static class OpenGraphActionDialogBuilder {
    private final Activity activity;
    private final Intent intent = new Intent("og_action").setPackage(APP);

    public OpenGraphActionDialogBuilder(Activity activity, OpenGraphAction action, String actionType, String previewPropertyName) {
      this.activity = activity;
      // The action goes into the intent as the text of its property map.
      intent.putExtra("action_type", actionType).putExtra("preview_property", previewPropertyName).putExtra("action", action.toString());
    }

    public OpenGraphActionDialogBuilder setImageAttachmentsForAction(List<Bitmap> bitmaps, boolean isUserGenerated) {
      intent.putParcelableArrayListExtra("images", new ArrayList<Bitmap>(bitmaps)).putExtra("user_generated", isUserGenerated);
      return this;
    }

    public FacebookDialog build() {
      return new FacebookDialog(activity, intent);
    }
  }
}
