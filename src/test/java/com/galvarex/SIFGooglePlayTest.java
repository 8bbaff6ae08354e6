/*
 * Tests SIFGooglePlay through the calls the engine makes by name. setUp resets every static switch
 * on GoogleApiClient, GooglePlayServicesUtil, GoogleAuthUtil, Snapshots, AppStateManager and
 * People, launches the activity and creates the bridge with 7L, which shows up as the first
 * argument of each engine callback. engine() makes a call and then idles, so a test can check both
 * the synchronous answer and the callbacks that follow in Engine.log, while sent() gives what
 * reached the service. The token tests run AsyncTask work inline and move the main looper clock
 * with idleFor, so retry delays are checked to the millisecond.
 */
package com.galvarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.model.people.Person;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Google Play: sign-in; scores, achievements and quests; cloud save; the token; friends. */
@RunWith(RobolectricTestRunner.class)
public class SIFGooglePlayTest {
  /**
   * The controller is kept so tests can pause, stop and restart the activity, and can read what it
   * started.
   */
  private ActivityController<MabActivity> game;
  private SIFGooglePlay play;

  @Before
  public void setUp() {
    GoogleApiClient.failure = null;
    GooglePlayServicesUtil.available = ConnectionResult.SUCCESS;
    GoogleAuthUtil.error = null;
    GoogleAuthUtil.recoverable = null;
    Snapshots.saved.clear();
    Snapshots.conflicts = 0;
    Snapshots.unreadable = false;
    AppStateManager.slots.clear();
    AppStateManager.conflict = null;
    People.current = person("me");
    People.visible.clear();
    // Twenty is more than any list here except where a test lowers it, so friends normally arrive
    // in one page.
    People.pageSize = 20;
    game = Game.launch();
    // Created after launch, because the bridge needs the running activity.
    play = Game.create(SIFGooglePlay.class, 7L);
    Engine.clear();
  }

  /** What went out to the service, one line each */
  private static String sent() {
    // Each message ends with a newline, so tests can compare the exact sequence of calls that went
    // out.
    StringBuilder text = new StringBuilder();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GooglePlay")) {
      text.append(item.msg).append('\n');
    }
    return text.toString();
  }

  private static int count(String text, String part) {
    // The limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
    // matches even at the end: count("xAyA", "A") splits into "x", "y", "" and gives 2.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  private Object engine(String method, Object... args) {
    // The result is taken before idling, so it is the method's immediate answer; callbacks posted
    // during the call land in the log afterwards.
    Object result = Game.call(play, method, args);
    Game.idle();
    return result;
  }

  private Intent started() {
    // Only activities started without a result request; resolution and permission screens are read
    // with getNextStartedActivityForResult.
    return shadowOf(game.get()).getNextStartedActivity();
  }

  private static byte[] bytes(int... values) {
    byte[] data = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      // Each value is cast to byte, so 255 becomes -1.
      data[i] = (byte) values[i];
    }
    return data;
  }

  private static Person person(String id) {
    // The display name is the id upper-cased and the image URL is built from the id, which is what
    // the friends assertions expect.
    return new Person(id, id.toUpperCase(), "https://example.com/" + id + ".png");
  }

  @Test
  public void signInFollowsConnectStopStartDisconnectAndReconnect() {
    // The first Connect answers false because the connection is still pending, and its callback
    // reports true; the second answers true and adds no callback.
    assertEquals(false, engine("Connect", false));
    assertEquals(true, engine("Connect", false));
    // Stopping reports a logout and starting again reports a login; Disconnect and Reconnect do
    // the same, giving five callbacks in all.
    game.pause().stop();
    Game.idle();
    game.start().resume();
    Game.idle();
    engine("Disconnect");
    engine("Reconnect");
    assertEquals("OnLogin(7, true)\nOnLogin(7, false)\nOnLogin(7, true)\nOnLogin(7, false)\nOnLogin(7, true)\n", Engine.log());

    // Without a launcher activity for the Play Games package it answers false; once one resolves,
    // it answers true and starts it.
    assertEquals(false, engine("LaunchPlayGames"));
    ResolveInfo app = new ResolveInfo();
    app.activityInfo = new ActivityInfo();
    app.activityInfo.packageName = "com.google.android.play.games";
    app.activityInfo.name = "com.google.android.play.games.Main";
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.activityInfo.packageName);
    shadowOf(game.get().getPackageManager()).addResolveInfoForIntent(main, app);
    assertEquals(true, engine("LaunchPlayGames"));
    assertEquals("com.google.android.play.games", started().getComponent().getPackageName());
  }

  @Test
  public void resolutionCancelledAnswersFalseAndResolvedConnectsAgain() {
    // A failure that carries a resolution intent starts that intent for a result with request code
    // 909.
    GoogleApiClient.failure = new ConnectionResult(4, new Intent("sign-in"));
    engine("Connect", false);
    assertEquals(909, shadowOf(game.get()).getNextStartedActivityForResult().requestCode);
    shadowOf(game.get()).receiveResult(new Intent("sign-in"), Activity.RESULT_CANCELED, null);
    Game.idle();
    assertEquals("OnLogin(7, false)\n", Engine.log());

    engine("Connect", false);
    // The failure is cleared before the result arrives, so the reconnect made after RESULT_OK
    // succeeds and reports true.
    GoogleApiClient.failure = null;
    shadowOf(game.get()).receiveResult(new Intent("sign-in"), Activity.RESULT_OK, null);
    Game.idle();
    assertEquals("OnLogin(7, false)\nOnLogin(7, true)\n", Engine.log());
  }

  @Test
  public void backgroundFailureStartsNoResolutionAndAnswersFalse() {
    GoogleApiClient.failure = new ConnectionResult(4, new Intent("sign-in"));
    // In the background the same failure starts no screen and only reports false.
    engine("Connect", true);
    assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
    assertEquals("OnLogin(7, false)\n", Engine.log());
  }

  @Test
  public void missingServicesShowTheirDialogWhoseCancelAnswersFalse() {
    // Any value other than SUCCESS counts as missing services: Connect answers false and a dialog
    // is shown, and cancelling it reports the failed login.
    GooglePlayServicesUtil.available = 1;
    assertEquals(false, engine("Connect", false));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    ShadowDialog.getLatestDialog().cancel();
    Game.idle();
    assertEquals("OnLogin(7, false)\n", Engine.log());
  }

  @Test
  public void scoresAchievementsEventsAndQuestsReachTheServiceAndScreensStart() throws IOException {
    engine("Connect", false);
    engine("SubmitScore", "board", 1200L);
    engine("UnlockAchievement", "first");
    engine("IncrementAchievement", "runner", 3);
    engine("SetAchievementProgress", "collector", 5);
    engine("SubmitEvent", "jumps", 2);
    // Completing a quest claims its milestone and hands its reward bytes to the engine as UTF-8
    // text.
    Quests.listener.onQuestCompleted(new Quest("q1", new Milestone("m1", "50 gems".getBytes(StandardCharsets.UTF_8))));
    Game.idle();
    // Each call sends one line, in the order the calls were made.
    assertEquals("score 1200 to board\nunlock first\nincrement runner by 3\nset collector to 5 steps\nevent jumps +2\n"
        + "claim quest q1 milestone m1\n", sent());
    assertEquals("OnLogin(7, true)\nOnQuestCompleted(7, 50 gems)\n", Engine.log());

    engine("DisplayLeaderboards");
    assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", started().getAction());
    engine("DisplayLeaderboard", "board");
    // The board id goes in the "leaderboard" extra.
    assertEquals("board", started().getStringExtra("leaderboard"));
    engine("DisplayAchievements");
    assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", started().getAction());
    engine("DisplayQuests");
    assertEquals("com.google.android.gms.games.SHOW_QUESTS", started().getAction());

    List<String> posts = new ArrayList<>();
    HttpServer management = Game.serve("www.googleapis.com", exchange -> {
      posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
      // The server fails every request; the test checks only that exactly one POST went out, with
      // the access token in its query.
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    engine("ResetAchievements");
    management.stop(0);
    assertEquals(Arrays.asList("POST /games/v1management/achievements/reset?access_token=stand-in-access-token"), posts);
  }

  @Test
  public void loadFallsBackToAppStateThenSavesMigrateAndReuseTheSnapshot() {
    AppStateManager.slots.put(3, bytes(1, 2));
    engine("Connect", false);
    // No snapshot exists yet, so the load falls back to AppState slot 3 and reports it with that
    // slot number.
    assertEquals(true, engine("LoadState", 3));
    // Once a load has happened, a save writes the snapshot named "GBODSave".
    engine("SaveState", 3, bytes(5, 6));
    assertArrayEquals(bytes(5, 6), Snapshots.saved.get("GBODSave"));

    // This load reads the snapshot and reports slot 0; the next LoadState answers false and
    // reports nothing.
    assertEquals(true, engine("LoadState", 3));
    assertEquals(false, engine("LoadState", 3));
    engine("SaveState", 3, bytes(7));
    assertArrayEquals(bytes(7), Snapshots.saved.get("GBODSave"));
    // SaveStateImmediate overwrites the same snapshot.
    engine("SaveStateImmediate", 3, bytes(8));
    assertArrayEquals(bytes(8), Snapshots.saved.get("GBODSave"));
    assertEquals("OnLogin(7, true)\nOnStateLoaded(7, 0, 3, [1, 2])\nOnStateLoaded(7, 0, 0, [5, 6])\n", Engine.log());
  }

  @Test
  public void saveBeforeAnyLoadIsDroppedAndSaveNowCreatesTheSnapshot() {
    engine("Connect", false);
    // Without an earlier load, SaveState writes nothing, while SaveStateImmediate creates the
    // snapshot.
    engine("SaveState", 1, bytes(4));
    assertTrue(Snapshots.saved.isEmpty());
    engine("SaveStateImmediate", 1, bytes(4));
    assertArrayEquals(bytes(4), Snapshots.saved.get("GBODSave"));
  }

  @Test
  public void loadWithAConflictGivesTheResolvedSnapshot() {
    engine("Connect", false);
    Snapshots.saved.put("GBODSave", bytes(1));
    // One conflict is resolved on the way, and the load reports the stored data.
    Snapshots.conflicts = 1;
    engine("LoadState", 0);
    assertEquals("OnLogin(7, true)\nOnStateLoaded(7, 0, 0, [1])\n", Engine.log());
  }

  @Test
  public void unreadableSnapshotLoadsAsAFailureWithNoData() {
    engine("Connect", false);
    Snapshots.saved.put("GBODSave", bytes(1));
    Snapshots.unreadable = true;
    engine("LoadState", 0);
    // Status 2 with null data is reported when the snapshot can't be read.
    assertEquals("OnLogin(7, true)\nOnStateLoaded(7, 2, 0, null)\n", Engine.log());
  }

  @Test
  public void snapshotConflictIsResolvedWithTheServerCopyAtMostThreeTimes() {
    engine("Connect", false);
    Snapshots.saved.put("GBODSave", bytes(1));
    Snapshots.conflicts = 2;
    // Two conflicts bring two resolutions, each taking the server copy, and then the save lands.
    engine("SaveStateImmediate", 0, bytes(9));
    assertEquals(2, count(sent(), "resolve conflict conflict-GBODSave with GBODSave"));
    assertArrayEquals(bytes(9), Snapshots.saved.get("GBODSave"));

    Snapshots.conflicts = 4;
    // Four conflicts stop after three more resolutions, 5 in total, and the save is not written,
    // so the earlier data stays.
    engine("SaveStateImmediate", 0, bytes(10));
    assertEquals(5, count(sent(), "resolve conflict"));
    assertArrayEquals(bytes(9), Snapshots.saved.get("GBODSave"));
  }

  @Test
  public void appStateConflictGoesToTheEngineAndItsResolutionIsStoredAndLoaded() {
    AppStateManager.slots.put(2, bytes(1));
    AppStateManager.conflict = bytes(2);
    engine("Connect", false);
    engine("LoadState", 2);
    // The conflict reports the slot, the given name and both copies; after ResolveState the chosen
    // bytes are stored in the slot and loaded.
    engine("ResolveState", 2, "server", bytes(3));
    assertArrayEquals(bytes(3), AppStateManager.slots.get(2));
    assertEquals("OnLogin(7, true)\nOnStateConflicted(7, 2, server, [1], [2])\nOnStateLoaded(7, 0, 2, [3])\n", Engine.log());
  }

  @Test
  public void refreshTokenGivesTheEngineATokenAfterOneSecond() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    engine("Connect", false);
    engine("RefreshToken");
    // At 999 ms no token has arrived; one more millisecond delivers it, so the first request waits
    // exactly one second.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
    Game.idle();
    assertFalse(Engine.log().contains("OnToken"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    Game.idle();
    assertEquals("OnLogin(7, true)\nOnToken(7, stand-in-access-token)\n", Engine.log());
    // The request names the account and asks for the games scope; the trailing space allows more
    // scopes to follow.
    assertTrue(sent().contains("token for player@example.com oauth2:" + Scopes.GAMES + " "));

    // A token the user must allow first starts its screen; allowing it asks again
    GoogleAuthUtil.recoverable = new UserRecoverableAuthException(new Intent("allow"));
    engine("RefreshToken");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Game.idle();
    // Cleared before the screen is answered, so the repeated request succeeds.
    GoogleAuthUtil.recoverable = null;
    IntentForResult allow = shadowOf(game.get()).getNextStartedActivityForResult();
    // The screen the user must allow is started for a result with request code 910, and RESULT_OK
    // asks for the token again.
    assertEquals(910, allow.requestCode);
    shadowOf(game.get()).receiveResult(allow.intent, Activity.RESULT_OK, null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    Game.idle();
    assertTrue(Engine.log().endsWith("OnToken(7, stand-in-access-token)\nOnToken(7, stand-in-access-token)\n"));
  }

  @Test
  public void destroyStopsTheClientQuestUpdatesAndAWaitingTokenRefresh() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    engine("Connect", false);
    engine("RefreshToken");
    // Destroy is called before the one-second wait ends, so no token request goes out, and the
    // quest listener is removed.
    engine("Destroy");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    Game.idle();
    assertNull(Quests.listener);
    assertEquals(0, count(sent(), "token for"));
  }

  @Test
  public void tokenRetriesDoubleTheDelayUpTo64SecondsAndATokenResetsIt() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    GoogleAuthUtil.error = new IOException("offline");
    engine("RefreshToken");
    // Each failed request schedules the next one after double the previous delay, starting at 1 s
    // and capped at 64 s; the two 64 entries show the cap holds.
    for (int delay : new int[] {1, 2, 4, 8, 16, 32, 64, 64}) {
      int asked = count(sent(), "token for");
      // One millisecond short of the delay nothing new is sent; at the full delay exactly one
      // request is added.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay * 1000 - 1));
      Game.idle();
      assertEquals(asked, count(sent(), "token for"));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
      Game.idle();
      assertEquals("after " + delay + " s", asked + 1, count(sent(), "token for"));
    }
    GoogleAuthUtil.error = null;
    // The retry already pending succeeds and gives the first token; a fresh refresh afterwards
    // waits only 1 s again, giving the second.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
    Game.idle();
    engine("RefreshToken");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Game.idle();
    assertEquals("OnToken(7, stand-in-access-token)\nOnToken(7, stand-in-access-token)\n", Engine.log());
  }

  @Test
  public void friendsListHasThePlayerAndEveryPersonAndShareGoesToTheLoadedPerson() {
    People.visible.addAll(Arrays.asList(person("a"), person("b"), person("c")));
    engine("Connect", false);
    engine("GetFriendsList");
    // The player comes first, followed by each visible person, with ids, names and image URLs in
    // three parallel lists.
    assertEquals("OnLogin(7, true)\nOnFriendsListRecieved(7, [me, a, b, c], [ME, A, B, C], [https://example.com/me.png, "
        + "https://example.com/a.png, https://example.com/b.png, https://example.com/c.png])\n", Engine.log());

    // The app request becomes an ACTION_SEND share holding the text and a recipients list with the
    // one id.
    engine("SendAppRequest", "b", "Join me");
    Intent share = started();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(Arrays.asList("b"), share.getStringArrayListExtra("recipients"));
    // FindPerson looks among the people already loaded and returns null for an unknown id.
    assertEquals("c", ((Person) engine("FindPerson", "c")).getId());
    assertNull(engine("FindPerson", "z"));
  }

  @Test
  public void pagedFriendsListIsGivenOnceWithEveryPageAndThePlayerFirst() {
    People.pageSize = 2;
    // With pages of two, five people take three pages, yet one callback carries them all after the
    // player.
    People.visible.addAll(Arrays.asList(person("a"), person("b"), person("c"), person("d"), person("e")));
    engine("Connect", false);
    engine("GetFriendsList");
    Game.idle();
    assertEquals("OnLogin(7, true)\nOnFriendsListRecieved(7, [me, a, b, c, d, e], [ME, A, B, C, D, E], [https://example.com/me.png, "
        + "https://example.com/a.png, https://example.com/b.png, https://example.com/c.png, https://example.com/d.png, https://example.com/e.png])\n",
        Engine.log());
  }
}
