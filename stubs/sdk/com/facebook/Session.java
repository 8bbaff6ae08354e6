// Stand-in for the Facebook SDK's Session (sign-in service); see README, stubs/.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
  /** The session the device keeps from an earlier sign-in; a silent sign-in opens only this. A run or test may set it. */
  public static Session cached;
  /** Set by a run or test: the user refuses the sign-in screen, so a sign-in with UI ends closed */
  public static boolean loginRefused;
  private static Session active;
  private final List<String> permissions;
  private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
  private String token;
  private SessionState state;
  private NewPermissionsRequest pending;

  public Session(String token, List<String> permissions) {
    this.token = token;
    this.permissions = new ArrayList<String>(permissions);
  }

  public interface StatusCallback {
    void call(Session session, SessionState state, Exception exception);
  }

  public static class NewPermissionsRequest {
    final Activity activity;
    final List<String> permissions;
    SessionDefaultAudience audience;
    int requestCode;

    public NewPermissionsRequest(Activity activity, String permission) {
      this(activity, Arrays.asList(permission));
    }

    public NewPermissionsRequest(Activity activity, List<String> permissions) {
      this.activity = activity;
      this.permissions = permissions;
    }

    public void setDefaultAudience(SessionDefaultAudience audience) {
      this.audience = audience;
    }

    public void setRequestCode(int requestCode) {
      this.requestCode = requestCode;
    }
  }

  public static Session getActiveSession() {
    return active;
  }

  public static void setActiveSession(Session session) {
    active = session;
  }

  /**
   * No sign-in screen is ever shown: with UI allowed, loginRefused alone decides whether a new
   * cached session with a fixed token opens or the session ends CLOSED.
   */
  public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
    if (allowLoginUI) {
      Log.i("Facebook", "login " + permissions);
      cached = loginRefused ? null : new Session("stand-in-token", permissions);
    }
    if (cached == null && !allowLoginUI) return null;
    active = cached == null ? new Session(null, permissions) : cached;
    active.callbacks.add(callback);
    active.tell(SessionState.OPENING);
    active.tell(cached == null ? SessionState.CLOSED : SessionState.OPENED);
    return active;
  }

  /** Posts the new state, then tells the callbacks */
  private void tell(final SessionState next) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        state = next;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) callback.call(Session.this, next, null);
      }
    });
  }

  public boolean isOpened() {
    return state == SessionState.OPENED;
  }

  public boolean isClosed() {
    return state == SessionState.CLOSED;
  }

  public void removeCallback(StatusCallback callback) {
    callbacks.remove(callback);
  }

  public String getAccessToken() {
    return token;
  }

  public List<String> getPermissions() {
    return permissions;
  }

  public boolean isPermissionGranted(String permission) {
    return permissions.contains(permission);
  }

  public void closeAndClearTokenInformation() {
    state = SessionState.CLOSED;
    token = null;
    if (cached == this) cached = null;
    tell(SessionState.CLOSED);
  }

  /**
   * Publish permissions are asked for exactly like read permissions here, while the real SDK
   * treats the two kinds differently.
   */
  public void requestNewPublishPermissions(NewPermissionsRequest request) {
    requestNewReadPermissions(request);
  }

  public void requestNewReadPermissions(NewPermissionsRequest request) {
    Log.i("Facebook", "request permissions " + request.permissions + " audience " + request.audience);
    pending = request;
    request.activity.startActivityForResult(new Intent("facebook.permissions")
        .putStringArrayListExtra("permissions", new ArrayList<String>(request.permissions)), request.requestCode);
  }

  /** The permission screen's result: an OK result grants the asked permissions */
  void onActivityResult(int requestCode, int resultCode) {
    // Any RESULT_OK for the pending request code grants every permission asked for, whatever the
    // screen returned.
    if (pending == null || pending.requestCode != requestCode) return;
    if (resultCode == Activity.RESULT_OK) {
      for (String permission : pending.permissions) if (!permissions.contains(permission)) permissions.add(permission);
    }
    pending = null;
  }
}
