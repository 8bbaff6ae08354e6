// Stand-in for the Facebook SDK's UiLifecycleHelper (sign-in and dialog results); see README, stubs/.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.widget.FacebookDialog;
import java.util.ArrayList;

public class UiLifecycleHelper {
  private FacebookDialog.PendingCall pendingCall;

  public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
  }

  /** Makes a new, unopened session the active one when there is none */
  public void onCreate(Bundle savedInstanceState) {
    if (Session.getActiveSession() == null) Session.setActiveSession(new Session(null, new ArrayList<String>()));
  }

  public void onSaveInstanceState(Bundle outState) {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onStop() {
  }

  public void onDestroy() {
  }

  public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
    pendingCall = call;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    onActivityResult(requestCode, resultCode, data, null);
  }

  /** Hands the result to the active session, then completes the tracked dialog call through the callback */
  public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
    if (Session.getActiveSession() != null) Session.getActiveSession().onActivityResult(requestCode, resultCode);
    if (pendingCall == null || pendingCall.requestCode != requestCode) return;
    FacebookDialog.PendingCall call = pendingCall;
    pendingCall = null;
    if (callback != null) callback.onComplete(call, data == null || data.getExtras() == null ? new Bundle() : data.getExtras());
  }
}
