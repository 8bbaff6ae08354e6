/*
 * Drives the Facebook bridge end to end under Robolectric. Each test resets the static switches on
 * Session and Request, starts the game, calls SIFFacebook methods, then checks the callbacks
 * recorded in Engine.log and the lines logged under the "Facebook" tag. Helpers play the outside
 * world: validate answers the graph host through an HttpServer, started and answer complete an SDK
 * activity-for-result round trip, click presses a web dialog button, and installFacebookApp
 * switches sharing to the native dialog. Callbacks that arrive asynchronously show up only after
 * Game.idle(), and Engine.clear() separates the phases of a test.
 */
package com.galvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.sun.net.httpserver.HttpServer;

import engine.Engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Facebook: session, permissions, graph requests and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SIFFacebookTest {
  /**
   * Rebuilt by startGame before every test, so no session or activity state carries over between
   * tests.
   */
  private MabActivity activity;
  private SIFFacebook facebook;

  /**
   * Session and Request keep their switches in static fields that outlive a single test in the
   * same JVM, so each one is reset before Game.start; Engine.clear then drops whatever the start
   * itself reported, so each test's log begins empty.
   */
  @Before
  public void startGame() {
    // The service's data as a new run has it: no session, none kept on the device, the stand-in user, no friends
    Session.setActiveSession(null);
    Session.cached = null;
    Session.loginRefused = false;
    Request.tokenRejected = false;
    Request.friends = new ArrayList<GraphUser>();
    activity = Game.start();
    facebook = MabActivity.getInstance().getFacebook();
    Engine.clear();
  }

  /**
   * Logs in silently from a cached session that holds the given permissions, so a test begins
   * authenticated with "cached-token" and no UI; the login callback this produces is cleared away.
   */
  private void logIn(String... cachedPermissions) {
    Session.cached = new Session("cached-token", Arrays.asList(cachedPermissions));
    facebook.Authenticate(false);
    Game.idle();
    Engine.clear();
  }

  /**
   * Returns the messages in the order they were logged; tests check with contains, because the
   * bridge may log other lines as well.
   */
  private static List<String> sent() {
    List<String> lines = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook")) lines.add(item.msg);
    return lines;
  }

  /** Validate the session's token with the graph service, which accepts only the given token */
  private void validate(String accepted) throws IOException {
    // Every request URI the server sees is recorded, so the assertion at the end can prove exactly
    // one call was made.
    List<String> asked = new ArrayList<String>();
    HttpServer graph = Game.serve("graph.facebook.com", exchange -> {
      asked.add(exchange.getRequestURI().toString());
      // The whole query must match, so a request that carries any extra parameter counts as
      // rejected.
      boolean ok = exchange.getRequestURI().getQuery().equals("access_token=" + accepted);
      // An accepted token gets 200 with a user id; any other gets 400 with an OAuthException error
      // of code 190.
      byte[] body = (ok ? "{\"id\":\"100001\"}" : "{\"error\":{\"type\":\"OAuthException\",\"code\":190}}").getBytes();
      exchange.sendResponseHeaders(ok ? 200 : 400, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    // The token is read before validation runs, because a rejected token is replaced during
    // validation and the expected URI must carry the old one.
    String token = facebook.GetAuthenticationToken();
    // AsyncTask work now runs at once on the calling thread, so the HTTP call finishes before
    // Game.idle processes its result.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    facebook.ValidateAuthentication();
    Game.idle();
    // Frees the host, so a later validate in the same test can serve it again.
    graph.stop(0);
    assertEquals(Arrays.asList("/me?access_token=" + token), asked);
  }

  /** The activity the SDK started for a result, with the request code it waits for */
  private IntentForResult started() {
    // Consumes the entry; returns null when nothing was started, which dialogsSendRequestsAndPosts
    // relies on.
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  private void answer(IntentForResult request, int resultCode, Intent data) {
    // The result is matched to the request by its intent; Game.idle then delivers the callback
    // that the result triggers.
    shadowOf(activity).receiveResult(request.intent, resultCode, data);
    Game.idle();
  }

  /** Press a button of the web dialog on screen */
  private static void click(String label) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Any label other than "Cancel" maps to button1; the text check on the next line fails the
    // test if that mapping is wrong for the label given.
    Button button = dialog.findViewById(label.equals("Cancel") ? android.R.id.button2 : android.R.id.button1);
    assertEquals(label, button.getText());
    button.performClick();
    Game.idle();
    // The dialog must close after a press, or the next dialog opened in the same test would not be
    // the latest.
    assertFalse(dialog.isShowing());
  }

  /**
   * With a package named com.facebook.katana installed, PostToFeed and the story posts start an
   * activity for result instead of showing a web dialog, as the later tests show.
   */
  private void installFacebookApp() {
    PackageInfo app = new PackageInfo();
    app.packageName = "com.facebook.katana";
    shadowOf(activity.getPackageManager()).installPackage(app);
  }

  /**
   * A result with gesture "post" reports a share; "cancel", or a missing gesture, reports none
   * (see cancelledDialogsReportNothingSent).
   */
  private static Intent nativeResult(String gesture) {
    return new Intent().putExtra("didComplete", true).putExtra("completionGesture", gesture);
  }

  @Test
  public void sessionLogsInWithUiValidatesAndLogsOut() throws IOException {
    assertFalse(facebook.IsAuthenticated());
    // A UI login reports nothing until the main looper runs, and it asks for public_profile and
    // user_friends.
    facebook.Authenticate(true);
    assertEquals("", Engine.log());
    Game.idle();
    assertEquals("nativeOnFacebookLogIn(true)\n", Engine.log());
    assertTrue(facebook.IsAuthenticated());
    assertEquals("stand-in-token", facebook.GetAuthenticationToken());
    assertTrue(sent().contains("login [public_profile, user_friends]"));

    Engine.clear();
    // With a session already open, a silent login reports success at once, with no idle needed.
    facebook.Authenticate(false);
    assertEquals("nativeOnFacebookLogIn(true)\n", Engine.log());
    // An accepted token brings no further callback.
    validate("stand-in-token");
    assertEquals("nativeOnFacebookLogIn(true)\n", Engine.log());
    assertTrue(facebook.IsAuthenticated());

    facebook.Logout();
    assertFalse(facebook.IsAuthenticated());
    assertNull(facebook.GetAuthenticationToken());

    Engine.clear();
    // After logout, a silent login reuses the cached session and takes its token.
    Session.cached = new Session("cached-token", Arrays.asList("public_profile"));
    facebook.Authenticate(false);
    Game.idle();
    assertEquals("nativeOnFacebookLogIn(true)\n", Engine.log());
    assertEquals("cached-token", facebook.GetAuthenticationToken());
  }

  @Test
  public void silentLoginWithNothingCachedFails() {
    // With nothing cached, failure is reported at once, and idling adds no second callback.
    facebook.Authenticate(false);
    assertEquals("nativeOnFacebookLogIn(false)\n", Engine.log());
    Game.idle();
    assertEquals("nativeOnFacebookLogIn(false)\n", Engine.log());
  }

  @Test
  public void rejectedTokenLogsOutAndSignsInAgainUnlessRefused() throws IOException {
    logIn("public_profile", "user_friends");
    // A rejected token ends the session and signs in again with UI; the single callback is that
    // new login, and the token becomes the one the UI login returns.
    validate("other-token");
    assertEquals("nativeOnFacebookLogIn(true)\n", Engine.log());
    assertEquals("stand-in-token", facebook.GetAuthenticationToken());

    Engine.clear();
    // When the new login is refused, the session stays closed, and a graph call made afterwards
    // reports a failed login instead of user details.
    Session.loginRefused = true;
    validate("other-token");
    assertFalse(facebook.IsAuthenticated());
    facebook.GetUserDetail();
    Game.idle();
    assertEquals("nativeOnFacebookLogIn(false)\n", Engine.log());
  }

  @Test
  public void permissionsAreRequestedAndGranted() {
    logIn("public_profile");
    assertFalse(facebook.HasPublishPermissions());
    // The publish request starts its activity at once; 12321 is the request code this path is
    // expected to use.
    facebook.AddPublishPermissions();
    IntentForResult request = started();
    assertEquals(12321, request.requestCode);
    answer(request, Activity.RESULT_OK, null);
    assertEquals("nativeOnFacebookPermissionsGranted(true)\n", Engine.log());
    assertTrue(facebook.HasPublishPermissions());

    Engine.clear();
    assertFalse(facebook.HasUserFriendsPermission());
    facebook.AddUserFriendsPermission();
    // Unlike the publish request, the friends request starts its activity only after the looper
    // runs, with request code 12322.
    Game.idle();
    request = started();
    assertEquals(12322, request.requestCode);
    answer(request, Activity.RESULT_OK, null);
    assertEquals("nativeOnFacebookPermissionsGranted(true)\n", Engine.log());
    assertTrue(facebook.HasUserFriendsPermission());
  }

  @Test
  public void refusedPermissionIsReportedNotGranted() {
    logIn("public_profile");
    facebook.AddUserFriendsPermission();
    Game.idle();
    // A cancelled result reports false, and the permission stays missing.
    answer(started(), Activity.RESULT_CANCELED, null);
    assertEquals("nativeOnFacebookPermissionsGranted(false)\n", Engine.log());
    assertFalse(facebook.HasUserFriendsPermission());
  }

  @Test
  public void graphGivesFriendsAndUserAndTakesPosts() {
    Request.friends = Arrays.asList(new GraphUser("2", "Ann"), new GraphUser("3", "Bob"));
    logIn("public_profile", "user_friends");
    // The friends list comes back as two parallel lists, ids then names, in the order
    // Request.friends holds them; user details give the id and the session's token.
    facebook.GetFriendsList();
    facebook.GetUserDetail();
    Game.idle();
    assertEquals("nativeOnFacebookFriendsListRecieved([2, 3], [Ann, Bob])\n"
        + "nativeOnFacebookUserDetailRecieved(100001, cached-token)\n", Engine.log());

    Bundle story = new Bundle();
    story.putString("level", "2");
    // Each publish call POSTs to a graph path with its bundle and the session token; score and
    // achievement build a one-entry bundle under those keys.
    facebook.PublishScore(1500);
    facebook.PublishAchievement("http://127.0.0.1/a.html");
    facebook.PublishStory("me/game:beat", story);
    facebook.PublishCustomStory("me/game:win", story);
    Game.idle();
    List<String> sent = sent();
    assertTrue(sent.contains("POST me/scores Bundle[{score=1500}] token cached-token"));
    assertTrue(sent.contains("POST me/achievements Bundle[{achievement=http://127.0.0.1/a.html}] token cached-token"));
    assertTrue(sent.contains("POST me/game:beat Bundle[{level=2}] token cached-token"));
    assertTrue(sent.contains("POST me/game:win Bundle[{level=2}] token cached-token"));
  }

  @Test
  public void dialogsSendRequestsAndPosts() {
    Request.friends = Arrays.asList(new GraphUser("2", "Ann"), new GraphUser("3", "Bob"));
    logIn("public_profile", "user_friends");
    Bundle post = new Bundle();
    post.putString("name", "Galvarex");
    post.putString("object_name", "level");
    post.putString("object_url", "http://127.0.0.1/level");
    post.putString("action", "game:beat");

    // Without the native app, a story post starts no activity and reports nothing; the log at the
    // end holds only the invite and the share.
    facebook.PostStoryToFeed(post);
    Game.idle();
    assertNull(started());

    facebook.SendPlayAppRequest(post);
    Game.idle();
    // With two friends loaded, sending the invite reports 2.
    click("Send");
    facebook.PostToFeed(post);
    Game.idle();
    click("Post");
    assertEquals("nativeOnFacebookInviteComplete(2)\nnativeOnFacebookShareComplete(true)\n", Engine.log());

    Engine.clear();
    installFacebookApp();
    facebook.PostToFeed(post);
    Game.idle();
    // The native share carries the bundle's "name" as an extra.
    IntentForResult share = started();
    assertEquals("Galvarex", share.intent.getStringExtra("name"));
    answer(share, Activity.RESULT_OK, nativeResult("post"));

    post.putParcelable("image", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    facebook.PostStoryToFeed(post);
    Game.idle();
    IntentForResult story = started();
    // The native story takes its action type from "action" and passes the bitmap in an "images"
    // list of one.
    assertEquals("game:beat", story.intent.getStringExtra("action_type"));
    assertEquals(1, story.intent.getParcelableArrayListExtra("images").size());
    answer(story, Activity.RESULT_OK, nativeResult("post"));

    post.remove("image");
    post.putString("object_type", "game:level");
    // The custom story has no image, so it sends no "images" extra, and its action text includes
    // the bundle's object_type.
    facebook.PostCustomStoryToFeed(post);
    Game.idle();
    IntentForResult custom = started();
    assertFalse(custom.intent.hasExtra("images"));
    assertTrue(custom.intent.getStringExtra("action").contains("type=game:level"));
    answer(custom, Activity.RESULT_OK, nativeResult("post"));
    // Each native result with gesture "post" reports one successful share, three in all.
    assertEquals("nativeOnFacebookShareComplete(true)\n".repeat(3), Engine.log());
  }

  @Test
  public void cancelledDialogsReportNothingSent() {
    logIn("public_profile", "user_friends");
    // Cancelled web dialogs report 0 invites and a failed share.
    facebook.SendPlayAppRequest(new Bundle());
    Game.idle();
    click("Cancel");
    facebook.PostToFeed(new Bundle());
    Game.idle();
    click("Cancel");
    installFacebookApp();
    facebook.PostToFeed(new Bundle());
    Game.idle();
    // Three native outcomes follow, each reporting a failed share: a "cancel" gesture, a cancelled
    // result, and a result with no gesture.
    answer(started(), Activity.RESULT_OK, nativeResult("cancel"));
    facebook.PostToFeed(new Bundle());
    Game.idle();
    answer(started(), Activity.RESULT_CANCELED, null);
    facebook.PostToFeed(new Bundle());
    Game.idle();
    answer(started(), Activity.RESULT_OK, new Intent().putExtra("didComplete", true));
    assertEquals("nativeOnFacebookInviteComplete(0)\n" + "nativeOnFacebookShareComplete(false)\n".repeat(4), Engine.log());
  }
}
