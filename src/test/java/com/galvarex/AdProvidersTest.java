/*
 * Drives each ad provider under Robolectric against the launched MabActivity. A test creates a
 * provider with a numeric id, calls its engine-facing methods, runs Game.idle() so the answers
 * arrive, and taps views in the ad's dialog or overlay. It then compares Engine.log(), the ordered
 * native callbacks each tagged with that id, and counts lines logged under the service's tag.
 * Static fields on the service classes choose failures, empty answers and offers, and the @After
 * method puts them back.
 */
package com.galvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applifier.impact.android.ApplifierImpact;
import com.fyber.ads.VideoActivity;
import com.fyber.requesters.RewardedVideoRequester;
import com.galvarex.MabCore.R;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import engine.Engine;

import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import tv.freewheel.ad.AdManager;
import v2.com.playhaven.requests.content.PHContentRequest;

/** The ad providers: DFP, PlayHaven, FreeWheel, Applifier and Fyber. */
@RunWith(RobolectricTestRunner.class)
public class AdProvidersTest {
  /**
   * Lets tests pause and resume the activity, for providers that follow its lifecycle.
   */
  private ActivityController<MabActivity> controller;
  private MabActivity game;

  /**
   * Engine.clear() runs after the launch, so Engine.log() holds only what the test's own calls
   * cause.
   */
  @Before
  public void startGame() {
    controller = Game.launch();
    game = controller.get();
    Engine.clear();
  }

  /**
   * These switches are static and outlive the test instance, so a value set in one test would
   * otherwise carry into the next.
   */
  @After
  public void resetServices() {
    PublisherInterstitialAd.failure = null;
    PHContentRequest.noContent = false;
    PHContentRequest.failure = 0;
    PHContentRequest.offer = null;
    AdManager.failure = false;
    AdManager.noAd = false;
    RewardedVideoRequester.noAd = false;
    VideoActivity.status = "CLOSE_FINISHED";
  }

  /** The first view under root showing text that starts with prefix */
  private static View find(View root, String prefix) {
    // The search is depth-first with children in index order, so the earliest match wins. Prefix
    // matching lets "Close" or "DFP ad /unit/pause" pick a view without its full text. It returns
    // null when nothing matches.
    if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
      return root;
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = find(((ViewGroup) root).getChildAt(i), prefix);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Tap the view of the shown ad dialog whose text starts with prefix, then let the answers arrive */
  private static Dialog tap(String prefix) {
    // The latest dialog must still be showing, which catches a tap aimed at an ad already closed.
    // If no view matches, performClick fails with a NullPointerException.
    Dialog ad = ShadowDialog.getLatestDialog();
    assertTrue(ad.isShowing());
    find(ad.getWindow().getDecorView(), prefix).performClick();
    Game.idle();
    return ad;
  }

  /**
   * Counts only prefix matches under one tag, so a test can check that a call such as opening a
   * session happened exactly once.
   */
  private static int logged(String tag, String text) {
    int count = 0;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      count += item.msg.startsWith(text) ? 1 : 0;
    }
    return count;
  }

  /** IsReady as the engine calls it: from its own thread, blocking while the UI thread answers */
  private static boolean dfpReady(GoogleDFPInterstitialProvider dfp, String slot) throws Exception {
    // IsReady runs on a new thread while this, the UI thread, waits in Game.until for it to
    // finish. Calling it directly here would block on an answer from the very thread that is
    // waiting. engine.get() rethrows a failure of IsReady wrapped in an ExecutionException.
    FutureTask<Boolean> engine = new FutureTask<Boolean>(() -> dfp.IsReady(slot));
    new Thread(engine).start();
    Game.until(engine::isDone);
    return engine.get();
  }

  @Test
  public void dfpInterstitialLoadsShowsAndReportsItsScreens() throws Exception {
    // 17 is the provider's id, and every native callback in the expected log carries it.
    GoogleDFPInterstitialProvider dfp = Game.create(GoogleDFPInterstitialProvider.class, 17L);
    assertTrue(dfp.Preload("pause", "/unit/pause", new Bundle()));
    Game.idle();
    assertTrue(dfpReady(dfp, "pause"));

    dfp.Show("pause");
    Game.idle();
    // Tapping the ad text itself produces WillLeaveApplication. The Close tap then hides the
    // dialog and reports DidDismissScreen.
    tap("DFP ad /unit/pause");
    Dialog ad = tap("Close");
    assertFalse(ad.isShowing());
    // A shown ad is spent: the slot stops being ready after its dismissal.
    assertFalse(dfpReady(dfp, "pause"));
    assertEquals("nativeGoogleDFPInterstitialDidReceiveAd(17)\n"
        + "nativeGoogleDFPInterstitialWillPresentScreen(17)\n"
        + "nativeGoogleDFPInterstitialWillLeaveApplication(17)\n"
        + "nativeGoogleDFPInterstitialDidDismissScreen(17)\n", Engine.log());
  }

  @Test
  public void dfpQueuesSlotsAndMovesOnAfterAFailure() throws Exception {
    GoogleDFPInterstitialProvider dfp = Game.create(GoogleDFPInterstitialProvider.class, 17L);
    // The failure code is set only around the first Preload, so only a's request fails with 3,
    // while b and c succeed.
    PublisherInterstitialAd.failure = 3;
    assertTrue(dfp.Preload("a", "/unit/a", new Bundle()));
    PublisherInterstitialAd.failure = null;
    // With a's load pending, b and c return false and wait their turn. The repeated b and a also
    // return false and add no second request, as the single "loadAd /unit/b" line confirms.
    assertFalse(dfp.Preload("b", "/unit/b", new Bundle()));
    assertFalse(dfp.Preload("c", "/unit/c", new Bundle()));
    assertFalse(dfp.Preload("b", "/unit/b", new Bundle()));
    assertFalse(dfp.Preload("a", "/unit/a", new Bundle()));
    Game.idle();

    // Trace: a fails with code 3, then the queue moves on, and b and c each receive an ad in that
    // order.
    assertEquals("nativeGoogleDFPDidFailToReceiveAdWithError(17, 3)\n"
        + "nativeGoogleDFPInterstitialDidReceiveAd(17)\n"
        + "nativeGoogleDFPInterstitialDidReceiveAd(17)\n", Engine.log());
    assertEquals(1, logged("DFP", "loadAd /unit/b"));
    // The failed slot holds nothing, so Show("a") opens no dialog at all.
    assertFalse(dfpReady(dfp, "a"));
    dfp.Show("a");
    Game.idle();
    assertNull(ShadowDialog.getLatestDialog());
    assertTrue(dfpReady(dfp, "b"));
    assertTrue(dfpReady(dfp, "c"));
    // b already holds an ad, so its Preload returns false. a was left empty by its failure, so it
    // starts a new load and returns true.
    assertFalse(dfp.Preload("b", "/unit/b", new Bundle()));
    assertTrue(dfp.Preload("a", "/unit/a", new Bundle()));
  }

  @Test
  public void playHavenSessionCachesShowsAndReportsContent() {
    // 18 tags this provider's callbacks. Initialise opens a session, which is logged once as
    // "open".
    PlayHavenInterstitialProvider playHaven = Game.create(PlayHavenInterstitialProvider.class, 18L);
    playHaven.Initialise("token-1", "secret-1");
    Game.idle();
    assertEquals(1, logged("PlayHaven", "open"));

    // MabActivity.onCreate points CloseBtnImgResource at the close icon; after this call, the ad's
    // Close view must have a bitmap background.
    playHaven.SetCloseBtnImg();
    // The first IsReady sees no content. After idle the menu content has arrived, matching the
    // first requested and received pair in the log.
    assertFalse(playHaven.IsReady("menu"));
    Game.idle();
    assertTrue(playHaven.IsReady("menu"));
    assertTrue(playHaven.Show("menu"));
    Game.idle();
    Dialog ad = ShadowDialog.getLatestDialog();
    assertTrue(find(ad.getWindow().getDecorView(), "Close").getBackground() instanceof BitmapDrawable);
    tap("Close");
    assertFalse(ad.isShowing());
    // An immediate pause and resume opens no second session. After three seconds on the main
    // looper, the next resume does, so reopening depends on the time that has passed.
    controller.pause().resume();
    assertEquals(1, logged("PlayHaven", "open"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    controller.pause().resume();
    assertEquals(2, logged("PlayHaven", "open"));

    playHaven.Cache("menu");
    Game.idle();
    playHaven.Show("menu");
    Game.idle();
    // Tapping the ad content closes it and reports a click, with Dismissed logged before Clicked.
    tap("PlayHaven ad menu");
    playHaven.Cache("shop");
    Game.idle();
    // Clearing the cached shop content makes Show return false, and no Started follows shop's
    // received content.
    playHaven.Clear("shop");
    assertFalse(playHaven.Show("shop"));
    assertEquals("nativePlayHavenContentRequested(18)\nnativePlayHavenContentReceived(18)\n"
        + "nativePlayHavenStarted(18)\nnativePlayHavenDismissed(18)\n"
        + "nativePlayHavenContentRequested(18)\nnativePlayHavenContentReceived(18)\n"
        + "nativePlayHavenStarted(18)\nnativePlayHavenDismissed(18)\nnativePlayHavenClicked(18)\n"
        + "nativePlayHavenContentRequested(18)\nnativePlayHavenContentReceived(18)\n", Engine.log());
  }

  @Test
  public void playHavenReportsNoContentAndAFailureToDisplay() {
    PlayHavenInterstitialProvider playHaven = Game.create(PlayHavenInterstitialProvider.class, 18L);
    // noContent makes the request report NoContent instead of content, leaving nothing for Show.
    PHContentRequest.noContent = true;
    playHaven.Cache("menu");
    Game.idle();
    assertFalse(playHaven.Show("menu"));
    PHContentRequest.noContent = false;
    playHaven.Cache("menu");
    Game.idle();
    // failure is set after the content is cached, so Show still returns true, and code 5 arrives
    // as Failed in place of Started.
    PHContentRequest.failure = 5;
    assertTrue(playHaven.Show("menu"));
    Game.idle();
    assertEquals("nativePlayHavenContentRequested(18)\nnativePlayHavenNoContent(18)\n"
        + "nativePlayHavenContentRequested(18)\nnativePlayHavenContentReceived(18)\n"
        + "nativePlayHavenFailed(18, 5)\n", Engine.log());
  }

  @Test
  public void playHavenHoldsBackTheDismissUntilThePurchaseIsTracked() {
    PlayHavenInterstitialProvider playHaven = Game.create(PlayHavenInterstitialProvider.class, 18L);
    // offer makes the content carry a purchase button for "gems".
    PHContentRequest.offer = "gems";
    playHaven.Cache("store");
    Game.idle();
    playHaven.Show("store");
    Game.idle();
    tap("Buy gems");
    // Closing after a purchase request does not report Dismissed yet; the log ends at the
    // IAPRequest.
    tap("Close");
    assertEquals("nativePlayHavenContentRequested(18)\nnativePlayHavenContentReceived(18)\n"
        + "nativePlayHavenStarted(18)\nnativePlayHavenIAPRequest(18, gems)\n", Engine.log());

    Engine.clear();
    // Tracking the purchase releases the held-back dismissal. It also logs the purchase and a
    // one-item tracking line under the service's tag.
    playHaven.TrackIAPPurchaseSuccess("gems");
    Game.idle();
    assertEquals("nativePlayHavenDismissed(18)\n", Engine.log());
    assertEquals(1, logged("PlayHaven", "purchase gems Bought"));
    assertEquals(1, logged("PlayHaven", "iap tracking gems x1 Buy"));
  }

  private SIFFreeWheelInterstitialProvider freeWheel() {
    // These settings go to the provider's creation, and 19 tags its callbacks.
    Bundle settings = new Bundle();
    settings.putString("slot_id", "interstitial");
    settings.putString("ad_unit", "_fw_interstitial");
    settings.putString("profile", "profile-1");
    settings.putString("site_section", "game");
    settings.putString("ad_server_url", "http://127.0.0.1/ad");
    settings.putInt("network_id", 42);
    SIFFreeWheelInterstitialProvider freeWheel = Game.create(SIFFreeWheelInterstitialProvider.class, 19L, settings);
    // Idling here puts the overlay in place, hidden, before tests inspect base_view.
    Game.idle();
    return freeWheel;
  }

  @Test
  public void freeWheelShowsOverTheGameAndClosesByItsButton() {
    SIFFreeWheelInterstitialProvider freeWheel = freeWheel();
    assertEquals(View.GONE, freeWheel.base_view.getVisibility());
    freeWheel.Preload();
    Game.idle();
    assertTrue(freeWheel.IsReady());
    assertTrue(freeWheel.Show());
    Game.idle();

    ViewGroup overlay = freeWheel.base_view;
    // The overlay is added to MabActivity's content layout over the game view, with the ad at
    // child 0 and the close button at child 1.
    assertEquals(game.getContentLayout(), overlay.getParent());
    assertEquals(View.VISIBLE, overlay.getVisibility());
    assertEquals("FreeWheel ad interstitial", ((TextView) overlay.getChildAt(0)).getText().toString());
    assertEquals(freeWheel.close_button, overlay.getChildAt(1));
    // A positive width shows the button was laid out, not just added. Its background comes from
    // the close icon that MabActivity.onCreate assigns to close_button_resource.
    assertTrue(freeWheel.close_button.isShown() && freeWheel.close_button.getWidth() > 0);
    assertEquals(R.drawable.closeicon, shadowOf(freeWheel.close_button.getBackground()).getCreatedFromResId());
    // The provider follows the activity's lifecycle, logging a single "activity state pause" for
    // one pause.
    controller.pause().resume();
    assertEquals(1, logged("FreeWheel", "activity state pause"));

    freeWheel.close_button.performClick();
    Game.idle();
    assertEquals(View.GONE, overlay.getVisibility());
    // Closing hides the overlay and drops one of its two children.
    assertEquals(1, overlay.getChildCount());
    assertFalse(freeWheel.IsReady());
    assertEquals("nativeFreeWheelContentRequested(19)\nnativeFreeWheelContentReceived(19)\n"
        + "nativeFreeWheelStarted(19)\nnativeFreeWheelDismissed(19)\n", Engine.log());
    // Destroy detaches the overlay from the content layout.
    freeWheel.Destroy();
    Game.idle();
    assertNull(overlay.getParent());
  }

  @Test
  public void freeWheelStatesFollowTheRequestsAnswers() {
    SIFFreeWheelInterstitialProvider freeWheel = freeWheel();
    // With failure set, Show is refused before any ad. The second back-to-back Preload adds no
    // request: the log has a single ContentRequested before the Failed.
    AdManager.failure = true;
    assertFalse(freeWheel.Show());
    freeWheel.Preload();
    freeWheel.Preload();
    assertFalse(freeWheel.Show());
    Game.idle();
    assertFalse(freeWheel.IsReady());

    AdManager.failure = false;
    AdManager.noAd = true;
    freeWheel.Preload();
    Game.idle();
    assertFalse(freeWheel.IsReady());

    AdManager.noAd = false;
    freeWheel.Preload();
    Game.idle();
    // Both Show calls return true, yet only one Started is logged.
    assertTrue(freeWheel.Show());
    assertTrue(freeWheel.Show());
    Game.idle();
    ((ViewGroup) freeWheel.base_view).getChildAt(0).performClick();
    Game.idle();
    assertFalse(freeWheel.IsReady());
    assertEquals("nativeFreeWheelContentRequested(19)\nnativeFreeWheelFailed(19, unknown, 0)\n"
        + "nativeFreeWheelContentRequested(19)\nnativeFreeWheelNoContent(19)\n"
        + "nativeFreeWheelContentRequested(19)\nnativeFreeWheelContentReceived(19)\n"
        + "nativeFreeWheelStarted(19)\nnativeFreeWheelClicked(19)\nnativeFreeWheelDismissed(19)\n", Engine.log());
  }

  @Test
  public void backKeyClosesTheShowingFreeWheelAdAndGoesNoFurther() {
    SIFFreeWheelInterstitialProvider freeWheel = freeWheel();
    freeWheel.Preload();
    Game.idle();
    freeWheel.Show();
    Game.idle();
    // MabActivity.onBackPressed triggers OnBackPressed with a message. The showing ad absorbs it,
    // so the default back is skipped and the activity is not finishing.
    game.onBackPressed();
    Game.idle();
    assertFalse(game.isFinishing());
    assertEquals(View.GONE, freeWheel.base_view.getVisibility());
    assertEquals("nativeFreeWheelContentRequested(19)\nnativeFreeWheelContentReceived(19)\n"
        + "nativeFreeWheelStarted(19)\nnativeFreeWheelDismissed(19)\n", Engine.log());
  }

  @Test
  public void applifierVideoRewardsAndReportsOpenAndClose() {
    // 20 tags these callbacks. No campaign is available before Initialise and its answer.
    SIFApplifierManager applifier = Game.create(SIFApplifierManager.class, 20L);
    assertFalse(applifier.IsCampaignAvailable());
    applifier.Initialise("game-7", true);
    Game.idle();
    assertTrue(applifier.IsCampaignAvailable());
    applifier.ShowImpact();
    Game.idle();
    Dialog ad = tap("Close");
    assertFalse(ad.isShowing());
    // A pause and resume hands the activity to the service again ("change activity") but does not
    // initialise it a second time.
    controller.pause().resume();
    assertEquals(1, logged("Applifier", "change activity MabActivity"));
    assertEquals(1, logged("Applifier", "init game-7"));
    // The completed video reports the service's default reward item key between Opened and Closed.
    assertEquals("nativeApplifierImpactOpened(20)\n"
        + "nativeApplifierImpactVideoCompleted(20, " + ApplifierImpact.instance.getDefaultRewardItemKey() + ")\n"
        + "nativeApplifierImpactClosed(20)\n", Engine.log());
  }

  /** Preload, show and watch a Fyber video that ends with the status the service's user gives */
  private SIFSponsorPay watch(String status) {
    SIFSponsorPay fyber = Game.create(SIFSponsorPay.class, 21L);
    fyber.Initialise("app-1", "token-1", true);
    fyber.PreloadVideo();
    Game.idle();
    assertTrue(fyber.IsVideoReady());
    assertTrue(fyber.ShowVideo());
    Game.idle();

    // ShowVideo starts an activity for a result, and its intent is replayed below into a real
    // VideoActivity.
    ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
    // status is set before the activity is built, so its Close ends with this status.
    VideoActivity.status = status;
    Activity video = Robolectric.buildActivity(VideoActivity.class, started.intent).setup().get();
    find(video.getWindow().getDecorView(), "Close").performClick();
    assertTrue(video.isFinishing());
    // receiveResult calls MabActivity.onActivityResult, which triggers OnActivityResult with the
    // video's result code and intent.
    shadowOf(game).receiveResult(started.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
    Game.idle();
    assertFalse(fyber.IsVideoReady());
    assertEquals(1, logged("Fyber", "start app-1 with token"));
    return fyber;
  }

  @Test
  public void fyberVideoRewardsAFinishedView() {
    // A finished view earns a reward between VideoReady and VideoClosed.
    watch("CLOSE_FINISHED");
    assertEquals("nativeVideoReady(21, true)\nnativeRewardReceived(21)\nnativeVideoClosed(21)\n", Engine.log());
  }

  @Test
  public void fyberVideoLeftEarlyOnlyCloses() {
    // An aborted view closes without a reward.
    watch("CLOSE_ABORTED");
    assertEquals("nativeVideoReady(21, true)\nnativeVideoClosed(21)\n", Engine.log());
    Engine.clear();
    // A fresh provider with the same id finds no ad, so it reports VideoReady false and ShowVideo
    // returns false. The Engine.clear before it keeps the first watch's callbacks out of the log.
    RewardedVideoRequester.noAd = true;
    SIFSponsorPay fyber = Game.create(SIFSponsorPay.class, 21L);
    fyber.PreloadVideo();
    Game.idle();
    assertFalse(fyber.ShowVideo());
    assertEquals("nativeVideoReady(21, false)\n", Engine.log());
  }
}
