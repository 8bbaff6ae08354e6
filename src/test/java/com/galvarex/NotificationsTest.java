/*
 * Exercises local notifications scheduled through AlarmManager, push messages broadcast to the
 * manifest's receiver, and push registration, against Robolectric's alarm and notification
 * shadows. Each test launches the game first. push then broadcasts a message intent and idles, so
 * any notification the receiver posts is in place before it is inspected. While the activity is
 * resumed, a MabPushNotifications instance listens and takes a deep link itself instead of a
 * notification being posted. The listening test traces this through pause, resume and Destroy.
 */
package com.galvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local notifications, push messages and push registration. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  private static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  private static ShadowAlarmManager alarms() {
    return shadowOf(app().getSystemService(AlarmManager.class));
  }

  private static ShadowNotificationManager notifications() {
    return shadowOf(app().getSystemService(NotificationManager.class));
  }

  /** The system delivers a push message to the manifest's receiver */
  private static void push(String msg) {
    // The intent carries the receive action and the package's category, with the JSON payload in
    // the msg extra.
    app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.galvarex").putExtra("msg", msg));
    Game.idle();
  }

  /**
   * The title doubles as the sound name and the id as the badge, so each shown field can be traced
   * to its argument; in_ms goes to SetTime unchanged.
   */
  private static MabLocalPushNotification local(String title, int id, long in_ms) {
    MabLocalPushNotification local = new MabLocalPushNotification();
    local.SetTime(in_ms);
    local.SetContent(title, title + " text", id);
    local.SetBadgeNumber(id);
    local.SetSoundPath("raw/" + title);
    local.Submit();
    return local;
  }

  private static Intent opened(Notification notification) {
    // The saved Intent behind the content intent shows what a tap on the notification opens.
    return shadowOf(notification.contentIntent).getSavedIntent();
  }

  @Test
  public void localNotificationIsScheduledMovedCancelledAndShownWhenDue() throws Exception {
    Game.start();
    MabLocalPushNotification first = local("Lives", 7, 60000);
    local("Chest", 8, 30000);
    Game.idle();
    // Two ids give two scheduled alarms.
    assertEquals(2, alarms().getScheduledAlarms().size());

    // After cancelling 8 and resubmitting 7 only one alarm remains, so resubmitting an id replaces
    // its alarm instead of adding another.
    MabLocalPushNotification.Cancel(8);
    first.SetContent("Lives", "Lives full", 7);
    first.SetTime(120000);
    first.Submit();
    Game.idle();
    assertEquals(1, alarms().getScheduledAlarms().size());
    ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
    assertEquals(AlarmManager.RTC, alarm.type);
    // A wall-clock RTC alarm at the time field the last SetTime left on the object.
    assertEquals(first.time, alarm.triggerAtTime);

    // Firing the alarm's PendingIntent posts notification 7 with the updated text.
    alarm.operation.send();
    Game.idle();
    assertEquals(1, notifications().size());
    Notification shown = notifications().getNotification(7);
    assertEquals("Lives", shadowOf(shown).getContentTitle());
    assertEquals("Lives full", shadowOf(shown).getContentText());
    assertEquals("Lives full", shadowOf(shown).getBigText());
    // The badge number shows as content info, and the sound path resolves to an android.resource
    // URI under the package.
    assertEquals("7", shadowOf(shown).getContentInfo());
    assertEquals(Uri.parse("android.resource://com.galvarex/raw/Lives"), shown.sound);
    assertEquals(app().getResources().getIdentifier("notification_icon", "drawable", "com.galvarex"), shown.getSmallIcon().getResId());
    assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertEquals(MabActivity.class.getName(), opened(shown).getComponent().getClassName());

    // Cancel on the instance removes its remaining alarm.
    first.Cancel();
    Game.idle();
    assertEquals(0, alarms().getScheduledAlarms().size());
  }

  @Test
  public void pushMessageShowsNotificationWithPayloadOptions() {
    Game.start();
    // The payload fields map directly onto the notification, and auto_clear false leaves
    // FLAG_AUTO_CANCEL off.
    push("{\"title\":\"Gift\",\"message\":\"Open it\",\"notification_id\":5,\"badge_number\":2,\"auto_clear\":false,\"sound\":\"raw/gift\",\"defaults\":"
        + Notification.DEFAULT_SOUND + "}");
    Notification shown = notifications().getNotification(5);
    assertEquals("Gift", shadowOf(shown).getContentTitle());
    assertEquals("Open it", shadowOf(shown).getBigText());
    assertEquals("2", shadowOf(shown).getContentInfo());
    assertEquals(Notification.DEFAULT_SOUND, shown.defaults);
    assertEquals(Uri.parse("android.resource://com.galvarex/raw/gift"), shown.sound);
    assertEquals(0, shown.flags & Notification.FLAG_AUTO_CANCEL);
    assertEquals(MabActivity.class.getName(), opened(shown).getComponent().getClassName());
    // With no listener created, the engine receives nothing.
    assertEquals(0, Engine.calls.size());
  }

  @Test
  public void registrationGivesTheIdToTheEngine() {
    Game.start();
    // 42 is the engine handle. The ID reaches the engine from background work, so until waits for
    // the call.
    MabPushNotifications push = Game.create(MabPushNotifications.class, 42L, "sender-1");
    Game.call(push, "Register");
    Game.until(() -> Engine.calls.size() > 0);
    Engine.Call call = Engine.calls.get(0);
    assertEquals("nativeOnDeviceRegistration", call.name);
    assertEquals(42L, call.args[0]);
    assertEquals(GoogleCloudMessaging.registrationId, call.args[1]);
  }

  @Test
  public void locIsResolvedAsStringResourceWithArgs() {
    Game.start();
    // loc names a string resource: retry resolves to Retry, and the given loc_args do not change
    // that result.
    push("{\"title\":\"T\",\"loc\":\"retry\",\"loc_args\":[\"x\"]}");
    // Without a notification_id in the payload, the receiver's NOTIFICATION_ID is used.
    assertEquals("Retry", shadowOf(notifications().getNotification(MabPushNotificationReceiver.NOTIFICATION_ID)).getContentText());
  }

  @Test
  public void locNotFoundFallsBackToTheKey() {
    Game.start();
    // A loc key with no matching resource is shown as the key itself.
    push("{\"title\":\"T\",\"loc\":\"no_such_string\"}");
    assertEquals("no_such_string", shadowOf(notifications().getNotification(MabPushNotificationReceiver.NOTIFICATION_ID)).getContentText());
  }

  @Test
  public void deepLinkOpensTheActivityWithViewAndTheLink() {
    Game.start();
    // A deep link gives the launch intent the VIEW action and the link as its data, still aimed at
    // MabActivity.
    push("{\"title\":\"T\",\"message\":\"M\",\"deep_link\":\"galvarex://shop/3\"}");
    Intent launch = opened(notifications().getNotification(MabPushNotificationReceiver.NOTIFICATION_ID));
    assertEquals(Intent.ACTION_VIEW, launch.getAction());
    assertEquals(Uri.parse("galvarex://shop/3"), launch.getData());
    assertEquals(MabActivity.class.getName(), launch.getComponent().getClassName());
  }

  @Test
  public void whileListeningDeepLinkGoesToEngineAndPauseStopsListening() {
    // launch keeps the controller so the test can pause and resume the game.
    ActivityController<MabActivity> game = Game.launch();
    MabPushNotifications listener = Game.create(MabPushNotifications.class, 42L, "sender-1");
    String payload = "{\"title\":\"T\",\"message\":\"M\",\"deep_link\":\"galvarex://shop/3\"}";
    // While resumed, the deep link goes to the engine with the listener's handle, and no
    // notification is posted.
    push(payload);
    assertEquals(0, notifications().size());
    assertEquals("nativeOnPushRecieved(42, galvarex://shop/3)\n", Engine.log());

    Engine.clear();
    game.pause();
    // While paused, the same payload becomes a notification and the engine hears nothing.
    push(payload);
    assertEquals(1, notifications().size());
    assertEquals("", Engine.log());

    game.resume();
    // Resume restarts listening; the count stays at the one notification from before.
    push(payload);
    assertEquals(1, notifications().size());
    assertEquals("nativeOnPushRecieved(42, galvarex://shop/3)\n", Engine.log());

    // A destroyed listener stays deaf, through pause and resume too
    Engine.clear();
    listener.Destroy();
    game.pause().resume();
    push(payload);
    assertEquals("", Engine.log());
  }

  @Test
  public void badJsonPostsNothing() {
    Game.start();
    // Truncated JSON posts no notification.
    push("{\"title\":");
    assertEquals(0, notifications().size());
  }

  @Test
  public void intentThatIsNeitherMessageNorLocalNotificationDoesNothing() {
    Game.start();
    // An explicit intent to the receiver that has a msg but lacks the receive action posts
    // nothing.
    app().sendBroadcast(new Intent(app(), MabPushNotificationReceiver.class).putExtra("msg", "{\"title\":\"T\",\"message\":\"M\"}"));
    Game.idle();
    assertEquals(0, notifications().size());
  }
}
