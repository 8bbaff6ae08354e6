// Stand-in for the game engine's native (C++) side: Robolectric shadows of every `native` method in
// com.galvarex, each recording its call (method name and arguments, in order) in Engine.calls.
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadows that take the place of native methods on the named com.galvarex classes:
 * each shadow method only appends a Call with its name and arguments to the shared, synchronized
 * calls list, so none of them runs engine code or sends anything back to Java. Tests read the list
 * in order through calls or log(), which prints one name(args) per line with arrays expanded by
 * Arrays.deepToString. Game.reset empties it through clear() between tests. log() locks the list
 * while it iterates, because the synchronized wrapper does not lock iteration itself.
 */
public final class Engine {
  /** One recorded native call: the method name and its arguments */
  public static final class Call {
    public final String name;
    public final Object[] args;

    Call(String name, Object[] args) {
      this.name = name;
      this.args = args;
    }

    @Override
    public String toString() {
      String text = Arrays.deepToString(args);
      return name + "(" + text.substring(1, text.length() - 1) + ")";
    }
  }

  /** Every native call so far, in order */
  public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

  static void record(String name, Object... args) {
    calls.add(new Call(name, args));
  }

  /** The calls so far, one "name(args)" a line */
  public static String log() {
    StringBuilder text = new StringBuilder();
    synchronized (calls) {
      for (Call call : calls) {
        text.append(call).append('\n');
      }
    }
    return text.toString();
  }

  public static void clear() {
    calls.clear();
  }

  @Implements(className = "com.galvarex.GoogleDFPInterstitialProvider", isInAndroidSdk = false)
  public static class ShadowGoogleDFPInterstitialProvider {
    @Implementation
    protected void nativeGoogleDFPDidFailToReceiveAdWithError(long thiz, int errorCode) {
      record("nativeGoogleDFPDidFailToReceiveAdWithError", thiz, errorCode);
    }

    @Implementation
    protected void nativeGoogleDFPInterstitialDidDismissScreen(long thiz) {
      record("nativeGoogleDFPInterstitialDidDismissScreen", thiz);
    }

    @Implementation
    protected void nativeGoogleDFPInterstitialDidReceiveAd(long thiz) {
      record("nativeGoogleDFPInterstitialDidReceiveAd", thiz);
    }

    @Implementation
    protected void nativeGoogleDFPInterstitialWillLeaveApplication(long thiz) {
      record("nativeGoogleDFPInterstitialWillLeaveApplication", thiz);
    }

    @Implementation
    protected void nativeGoogleDFPInterstitialWillPresentScreen(long thiz) {
      record("nativeGoogleDFPInterstitialWillPresentScreen", thiz);
    }
  }

  @Implements(className = "com.galvarex.MabPushNotifications", isInAndroidSdk = false)
  public static class ShadowMabPushNotifications {
    @Implementation
    protected void nativeOnDeviceRegistration(long thiz, String params) {
      record("nativeOnDeviceRegistration", thiz, params);
    }

    @Implementation
    protected void nativeOnPushRecieved(long thiz, String params) {
      record("nativeOnPushRecieved", thiz, params);
    }
  }

  @Implements(className = "com.galvarex.MabUIEditableTextField", isInAndroidSdk = false)
  public static class ShadowMabUIEditableTextField {
    @Implementation
    protected void nativeTextChanged(long thiz, String before, String current) {
      record("nativeTextChanged", thiz, before, current);
    }

    @Implementation
    protected void nativeTextDone(long thiz) {
      record("nativeTextDone", thiz);
    }

    @Implementation
    protected void nativeTextGotoNext(long thiz) {
      record("nativeTextGotoNext", thiz);
    }

    @Implementation
    protected void nativeTextGotoPrevious(long thiz) {
      record("nativeTextGotoPrevious", thiz);
    }
  }

  @Implements(className = "com.galvarex.PlayHavenInterstitialProvider", isInAndroidSdk = false)
  public static class ShadowPlayHavenInterstitialProvider {
    @Implementation
    protected void nativePlayHavenContentRequested(long obj) {
      record("nativePlayHavenContentRequested", obj);
    }

    @Implementation
    protected void nativePlayHavenContentReceived(long obj) {
      record("nativePlayHavenContentReceived", obj);
    }

    @Implementation
    protected void nativePlayHavenStarted(long obj) {
      record("nativePlayHavenStarted", obj);
    }

    @Implementation
    protected void nativePlayHavenDismissed(long obj) {
      record("nativePlayHavenDismissed", obj);
    }

    @Implementation
    protected void nativePlayHavenFailed(long obj, int errorCode) {
      record("nativePlayHavenFailed", obj, errorCode);
    }

    @Implementation
    protected void nativePlayHavenNoContent(long obj) {
      record("nativePlayHavenNoContent", obj);
    }

    @Implementation
    protected void nativePlayHavenClicked(long obj) {
      record("nativePlayHavenClicked", obj);
    }

    @Implementation
    protected void nativePlayHavenIAPRequest(long obj, String product) {
      record("nativePlayHavenIAPRequest", obj, product);
    }
  }

  @Implements(className = "com.galvarex.SIFApplifierManager", isInAndroidSdk = false)
  public static class ShadowSIFApplifierManager {
    @Implementation
    protected void nativeApplifierImpactOpened(long obj) {
      record("nativeApplifierImpactOpened", obj);
    }

    @Implementation
    protected void nativeApplifierImpactClosed(long obj) {
      record("nativeApplifierImpactClosed", obj);
    }

    @Implementation
    protected void nativeApplifierImpactVideoCompleted(long obj, String item) {
      record("nativeApplifierImpactVideoCompleted", obj, item);
    }
  }

  @Implements(className = "com.galvarex.SIFFacebook", isInAndroidSdk = false)
  public static class ShadowSIFFacebook {
    @Implementation
    protected void nativeOnFacebookFriendsListRecieved(String[] friend_ids, String[] friend_names) {
      record("nativeOnFacebookFriendsListRecieved", friend_ids, friend_names);
    }

    @Implementation
    protected void nativeOnFacebookInviteComplete(int count) {
      record("nativeOnFacebookInviteComplete", count);
    }

    @Implementation
    protected void nativeOnFacebookShareComplete(boolean success) {
      record("nativeOnFacebookShareComplete", success);
    }

    @Implementation
    protected void nativeOnFacebookUserDetailRecieved(String userid, String sessionid) {
      record("nativeOnFacebookUserDetailRecieved", userid, sessionid);
    }

    @Implementation
    protected void nativeOnFacebookLogIn(boolean success) {
      record("nativeOnFacebookLogIn", success);
    }

    @Implementation
    protected void nativeOnFacebookPermissionsGranted(boolean success) {
      record("nativeOnFacebookPermissionsGranted", success);
    }
  }

  @Implements(className = "com.galvarex.SIFFreeWheelInterstitialProvider", isInAndroidSdk = false)
  public static class ShadowSIFFreeWheelInterstitialProvider {
    @Implementation
    protected void nativeFreeWheelStarted(long _thiz) {
      record("nativeFreeWheelStarted", _thiz);
    }

    @Implementation
    protected void nativeFreeWheelContentRequested(long _thiz) {
      record("nativeFreeWheelContentRequested", _thiz);
    }

    @Implementation
    protected void nativeFreeWheelContentReceived(long _thiz) {
      record("nativeFreeWheelContentReceived", _thiz);
    }

    @Implementation
    protected void nativeFreeWheelNoContent(long _thiz) {
      record("nativeFreeWheelNoContent", _thiz);
    }

    @Implementation
    protected void nativeFreeWheelFailed(long _thiz, String message, int code) {
      record("nativeFreeWheelFailed", _thiz, message, code);
    }

    @Implementation
    protected void nativeFreeWheelClicked(long _thiz) {
      record("nativeFreeWheelClicked", _thiz);
    }

    @Implementation
    protected void nativeFreeWheelDismissed(long _thiz) {
      record("nativeFreeWheelDismissed", _thiz);
    }
  }

  @Implements(className = "com.galvarex.SIFGooglePlay", isInAndroidSdk = false)
  public static class ShadowSIFGooglePlay {
    @Implementation
    protected void OnFriendsListRecieved(long object, String[] ids, String[] names, String[] image_urls) {
      record("OnFriendsListRecieved", object, ids, names, image_urls);
    }

    @Implementation
    protected void OnLogin(long object, boolean success) {
      record("OnLogin", object, success);
    }

    @Implementation
    protected void OnQuestCompleted(long object, String reward) {
      record("OnQuestCompleted", object, reward);
    }

    @Implementation
    protected void OnStateConflicted(long object, int state_key, String version, byte[] local_data, byte[] server_data) {
      record("OnStateConflicted", object, state_key, version, local_data, server_data);
    }

    @Implementation
    protected void OnStateLoaded(long object, int status_code, int state_key, byte[] data) {
      record("OnStateLoaded", object, status_code, state_key, data);
    }

    @Implementation
    protected void OnToken(long object, String token) {
      record("OnToken", object, token);
    }
  }

  @Implements(className = "com.galvarex.SIFSocialShare", isInAndroidSdk = false)
  public static class ShadowSIFSocialShare {
    @Implementation
    protected void OnScreenshotComplete(long object) {
      record("OnScreenshotComplete", object);
    }

    @Implementation
    protected void OnScreenshotFailed(long object) {
      record("OnScreenshotFailed", object);
    }
  }

  @Implements(className = "com.galvarex.SIFSponsorPay", isInAndroidSdk = false)
  public static class ShadowSIFSponsorPay {
    @Implementation
    protected static void nativeRewardReceived(long thiz) {
      record("nativeRewardReceived", thiz);
    }

    @Implementation
    protected static void nativeVideoClosed(long thiz) {
      record("nativeVideoClosed", thiz);
    }

    @Implementation
    protected static void nativeVideoReady(long thiz, boolean ready) {
      record("nativeVideoReady", thiz, ready);
    }
  }

  @Implements(className = "com.galvarex.SIFWebDownloader", isInAndroidSdk = false)
  public static class ShadowSIFWebDownloader {
    @Implementation
    protected static void OnConnectionSuccess(long ptr) {
      record("OnConnectionSuccess", ptr);
    }

    @Implementation
    protected static void OnDownloadError(long ptr) {
      record("OnDownloadError", ptr);
    }

    @Implementation
    protected static void OnDownloadComplete(long ptr, byte[] bytes) {
      record("OnDownloadComplete", ptr, bytes);
    }
  }
}
