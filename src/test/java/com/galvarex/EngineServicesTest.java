/*
 * Calls the Java side that the native engine reaches through JNI, using reflection through
 * Game.call and Game.create. Its results are checked against Robolectric's shadows for device
 * facts, app controls, stored values, downloads, sharing and the editable text field. Every test
 * begins with a launched activity showing the game and an empty Engine call log, so Engine.calls
 * and Engine.log hold only what the test caused. Work that the code posts to the main looper or
 * the render thread is seen only after Game.idle or Game.until, which is why most checks follow
 * one of them.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;

import engine.Engine;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDebug;
import org.robolectric.shadows.ShadowInputMethodManager;

/** The engine's calls into Natives, MabSystemInformation, SIFStoredValues, SIFWebDownloader, SIFSocialShare, MabUIEditableTextField. */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
  /**
   * Set once per test by start. A test that launches again keeps the first activity in this field.
   */
  private MabActivity activity;

  /** The device's part: process n uses n*100 kB PSS */
  @Implements(ActivityManager.class)
  public static class ProcessPss extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
      Debug.MemoryInfo info = new Debug.MemoryInfo();
      // Only the first requested pid is used and a single entry is returned; for example pid 2
      // gives otherPss 200.
      info.otherPss = pids[0] * 100;
      return new Debug.MemoryInfo[] {info};
    }
  }

  /** The device's part: this process uses 300 kB PSS */
  @Implements(Debug.class)
  public static class OwnPss extends ShadowDebug {
    @Implementation
    protected static void getMemoryInfo(Debug.MemoryInfo info) {
      // Only otherPss is set, so the 300 kB the memory test expects comes wholly from this field.
      info.otherPss = 300;
    }
  }

  @Before
  public void start() {
    // Game.start waits until the game layout is attached. Clearing after it drops engine calls
    // made during launch.
    activity = Game.start();
    Engine.clear();
  }

  @After
  public void reset() {
    // upgradeURL is static, so a value set by one test would otherwise reach the next.
    MabActivity.upgradeURL = "";
  }

  /**
   * Finds a static method of Natives by name and argument count, private ones included, the way
   * the engine's JNI calls reach it.
   */
  private static Object natives(String method, Object... args) {
    return Game.call(Natives.class, method, args);
  }

  /**
   * The result is a fixed-position array. The tests read index 4 as the model, 7 as date and time,
   * 8 as the version, 9 and 10 as identifiers and 15 as the ADB state.
   */
  private String[] systemInformation() {
    return (String[]) natives("GetSystemInformation");
  }

  @Test
  public void systemInformationFromTheDevice() {
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    String[] info = systemInformation();
    // Sixteen entries, none null, when both an ANDROID_ID and a live activity exist; the next test
    // shows which ones become null without them.
    assertEquals(16, info.length);
    for (String field : info) {
      assertNotNull(Arrays.toString(info), field);
    }
    assertEquals("1.0.0", info[8]);
    assertEquals("a1b2c3d4e5f60718", info[10]);
    // For this ID, index 9 must be exactly this value, while index 10 carries the ID itself.
    assertEquals("63b642923568a42f9247afc1768ea95c72a4d588", info[9]);
    assertEquals(android.os.Build.MODEL, info[4]);
    assertEquals(Locale.getDefault().getLanguage(), natives("GetDefaultLocale"));
    assertEquals(false, natives("IsTablet")); // the default screen is normal
  }

  @Test
  public void withoutAnAndroidIdOrActivityOdin1IsTheFingerprint() throws Exception {
    // An empty ID must be treated like a missing one, so index 9 falls back to Build.FINGERPRINT.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, new String(""));
    assertEquals(android.os.Build.FINGERPRINT, systemInformation()[9]);

    // Clearing the private static sInstance by reflection leaves no activity to ask. Index 9 still
    // falls back to the fingerprint, while the version, the ID and the ADB field come back null.
    Field instance = MabActivity.class.getDeclaredField("sInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    String[] info = systemInformation();
    assertEquals(android.os.Build.FINGERPRINT, info[9]);
    assertNull(info[8]);
    assertNull(info[10]);
    assertNull(info[15]);
  }

  @Test
  public void dateTimeInTwentyFourHourForm() {
    TimeZone zone = TimeZone.getDefault();
    try {
      // A zone where it is now 15:xx, which a 12-hour clock would give as 03:xx
      int utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
      // Picks an offset in -12..11 where local time is 15:xx. With UTC hour 9: (15-9+36)%24-12 =
      // 42%24-12 = 6, and 9+6 = 15. With UTC hour 20: 31%24-12 = -5, and 20-5 = 15.
      TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((15 - utc + 36) % 24 - 12)));
      SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
      String before = format.format(new Date());
      String reported = systemInformation()[7];
      // Accepting the time formatted either before or after the call keeps a minute that turns
      // over mid-call from failing the test.
      assertTrue(reported, reported.equals(before) || reported.equals(format.format(new Date())));
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void adbAttachedFollowsTheDeviceSetting() {
    // The global ADB setting is reported at index 15 as the string 1 or 0.
    Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
    assertEquals("1", systemInformation()[15]);
    Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
    assertEquals("0", systemInformation()[15]);
  }

  @Test
  @Config(qualifiers = "large-mdpi")
  public void largeScreenIsTablet() {
    // The large screen-size qualifier alone turns IsTablet true, where the default normal screen
    // gives false.
    assertEquals(true, natives("IsTablet"));
  }

  @Test
  @Config(shadows = {ProcessPss.class, OwnPss.class})
  public void memoryFigures() throws IOException {
    // Pids 1 and 2 give 100 and 200 kB through ProcessPss. These sum to the same 300 kB that
    // OwnPss reports, so the expected figures hold whichever source each method reads.
    ActivityManager.RunningAppProcessInfo one = new ActivityManager.RunningAppProcessInfo("one", 1, null);
    ActivityManager.RunningAppProcessInfo two = new ActivityManager.RunningAppProcessInfo("two", 2, null);
    shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(one, two));
    // The first line of the host's /proc/meminfo is in kB. Stripping non-digits turns MemTotal:
    // 16384 kB into 16384, which times 1024 is 16777216 bytes.
    String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
    long total = Long.parseLong(memTotal.replaceAll("\\D", "")) * 1024;
    assertTrue(total > 0);
    assertEquals(total, Game.call(MabSystemInformation.class, "TotalRamSize"));
    assertEquals(300L * 1024, Game.call(MabSystemInformation.class, "MemoryUsed"));
    // Available is total minus used, with 300 kB counted as 307200 bytes.
    assertEquals(total - 300L * 1024, Game.call(MabSystemInformation.class, "MemoryAvailable"));
    assertEquals(300L * 1024, Game.call(MabSystemInformation.class, "TaskMemoryUsed"));
  }

  @Test
  public void appControl() {
    // KeepScreenOn sets and clears FLAG_KEEP_SCREEN_ON on the activity's window.
    natives("KeepScreenOn", true);
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    natives("KeepScreenOn", false);
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    RelativeLayout layout = activity.getContentLayout();
    // The wheel is added as the content layout's last child, and the float size 64 becomes a
    // layout width of 64.
    natives("DisplayLoadingWheel", true, 64f);
    View wheel = layout.getChildAt(layout.getChildCount() - 1);
    assertTrue(wheel instanceof ProgressBar);
    assertEquals(64, wheel.getLayoutParams().width);
    // Hiding detaches that same view; the size argument is not checked on this path.
    natives("DisplayLoadingWheel", false, 0f);
    assertNull(wheel.getParent());

    assertEquals(true, natives("RequestAudioFocus"));
    // Focus is requested for the music stream.
    assertEquals(AudioManager.STREAM_MUSIC, shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().streamType);

    natives("QuitApp");
    Game.idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void openUrlAndUpgradeUrl() {
    // OpenURL starts a VIEW intent for the given address. OpenUpgradeURL does the same with the
    // static upgradeURL.
    natives("OpenURL", "https://example.com/news");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.com/news"), view.getData());
    MabActivity.upgradeURL = "market://details?id=com.galvarex";
    natives("OpenUpgradeURL");
    assertEquals(Uri.parse(MabActivity.upgradeURL), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void upgradeUrlNotSetOpensNothing() {
    // With upgradeURL left empty, no activity is started at all.
    natives("OpenUpgradeURL");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void storedValuesKeptAcrossInstances() {
    // The long passed to the constructor is the engine handle. Values set here must survive
    // Destroy and a relaunch, so a second instance with another handle reads them back.
    Object values = Game.create(SIFStoredValues.class, 1L);
    Game.call(values, "SetInt", "int", 7);
    Game.call(values, "SetFloat", "float", 1.5f);
    Game.call(values, "SetBool", "bool", true);
    Game.call(values, "SetString", "string", "text");
    Game.call(values, "SetLong", "long", 1L << 40);
    Game.call(values, "Destroy");

    Game.start();
    Object later = Game.create(SIFStoredValues.class, 2L);
    assertEquals(7, Game.call(later, "GetInt", "int"));
    assertEquals(1.5f, Game.call(later, "GetFloat", "float"));
    assertEquals(true, Game.call(later, "GetBool", "bool"));
    assertEquals("text", Game.call(later, "GetString", "string"));
    assertEquals(1L << 40, Game.call(later, "GetLong", "long"));
    // A key never set reads as 0.
    assertEquals(0, Game.call(later, "GetInt", "unset"));

    // The static Backup call must tell BackupManager that data changed.
    Game.call(SIFStoredValues.class, "Backup");
    assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
  }

  /** The game's download server, on this machine */
  private static HttpServer server() throws IOException {
    // Through Game.serve, https requests to this host reach a local server. It answers /body with
    // 2500 bytes, "body " repeated 500 times, and any other path with 404 and no body.
    return Game.serve("downloads.example", exchange -> {
      byte[] body = "body ".repeat(500).getBytes();
      boolean found = exchange.getRequestURI().getPath().equals("/body");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      if (found) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
  }

  /**
   * Starts a download for engine handle thiz, then waits until at least calls engine callbacks
   * have arrived, since they come from background work.
   */
  private static void download(long thiz, String url, int calls) {
    Game.call(Game.create(SIFWebDownloader.class, thiz), "Download", url);
    Game.until(() -> Engine.calls.size() >= calls);
  }

  @Test
  public void downloadGivesTheBody() throws IOException {
    HttpServer server = server();
    try {
      // Success gives two calls for the same handle: connection success, then completion with the
      // whole body.
      download(7L, "https://downloads.example/body", 2);
    } finally {
      server.stop(0);
    }
    assertEquals("OnConnectionSuccess(7)", Engine.calls.get(0).toString());
    assertEquals("OnDownloadComplete", Engine.calls.get(1).name);
    assertEquals(7L, Engine.calls.get(1).args[0]);
    assertArrayEquals("body ".repeat(500).getBytes(), (byte[]) Engine.calls.get(1).args[1]);
  }

  @Test
  public void httpErrorAndUnreachableHostGiveDownloadError() throws IOException {
    HttpServer server = server();
    String url = "https://downloads.example/missing";
    try {
      // A 404 gives a single error call.
      download(8L, url, 1);
    } finally {
      server.stop(0);
    }
    // Once the server is stopped, the same URL can no longer connect, and that too gives a single
    // error, here for handle 9.
    download(9L, url, 2);
    Game.idle();
    assertEquals("OnDownloadError(8)\nOnDownloadError(9)\n", Engine.log());
  }

  /** Share a picture of the region 8 wide and height high, as the engine does, until the engine hears back */
  private void sharePicture(int height) {
    // Handle 5 is the one every screenshot callback names.
    SIFSocialShare share = new SIFSocialShare(5L);
    // A region 8 wide and height high at the origin; a height of 0 is the failing case.
    share.setScreenhotSize(0, 0, 8, height);
    share.sharePicture("Share", "Title", "Message", "https://example.com/game");
    // Waits for the engine callback, then idles once more so work posted afterwards has run before
    // the test inspects it.
    Game.until(() -> !Engine.calls.isEmpty());
    Game.idle();
  }

  @Test
  public void sharePostAndPicture() throws Exception {
    // Registers an activity that accepts plain-text SEND, so the wrapped intent has something to
    // resolve to.
    ComponentName app = new ComponentName("com.example.share", "com.example.share.Post");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
    IntentFilter text = new IntentFilter(Intent.ACTION_SEND, "text/plain");
    text.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, text);
    // sharePost starts a chooser titled with the first argument, wrapping a SEND intent with the
    // message as text and the title as subject.
    new SIFSocialShare(5L).sharePost("Share", "Title", "Message", "https://example.com/game");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent post = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, post.getAction());
    assertEquals("text/plain", post.getType());
    assertEquals(app, post.resolveActivity(activity.getPackageManager()));
    assertEquals("Message", post.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("Title", post.getStringExtra(Intent.EXTRA_SUBJECT));

    // An 8 by 8 region succeeds and starts a picture share.
    sharePicture(8);
    assertEquals("OnScreenshotComplete(5)\n", Engine.log());
    Intent picture = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/jpeg", picture.getType());
    assertEquals("Message", picture.getStringExtra(Intent.EXTRA_TEXT));
    byte[] stored = activity.getContentResolver().openInputStream(picture.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes();
    // A JFIF JPEG carries its JFIF identifier at bytes 6 to 9, so the stream written through the
    // content resolver is such a JPEG.
    assertEquals("JFIF", new String(stored, 6, 4));
  }

  @Test
  public void sharePictureOfEmptyRegionOnlyFails() {
    // A zero-height region reports failure and starts no share.
    sharePicture(0);
    assertEquals("OnScreenshotFailed(5)\n", Engine.log());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  /**
   * Advancing the main looper by 100 ms lets the work Create posts run, delayed work included. The
   * field is then found as the only child of a RelativeLayout added last to the content layout.
   */
  private EditText create(Object field, String text, int keyboard, boolean inPlace, boolean next, boolean prev) {
    RelativeLayout layout = activity.getContentLayout();
    Game.call(field, "Create", text, keyboard, inPlace, next, prev);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    RelativeLayout background = (RelativeLayout) layout.getChildAt(layout.getChildCount() - 1);
    EditText edit = (EditText) background.getChildAt(0);
    assertTrue(edit.hasFocus());
    assertEquals(text, edit.getText().toString());
    return edit;
  }

  @Test
  public void textFieldOverTheGame() {
    Object field = Game.create(MabUIEditableTextField.class, 9L);
    // Keyboard type 1 gives the email-address variation, and the next and prev flags become the
    // IME navigate flags.
    EditText edit = create(field, "abc", 1, false, true, true);
    assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType() & InputType.TYPE_MASK_VARIATION);
    assertEquals(EditorInfo.IME_FLAG_NAVIGATE_NEXT | EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS,
        edit.getImeOptions() & (EditorInfo.IME_FLAG_NAVIGATE_NEXT | EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS));
    // Two edits before the render thread runs either
    CountDownLatch typing = new CountDownLatch(1);
    // Blocking the render thread holds both appends in its queue. Each change must still carry its
    // own before and after text, abc to abcd and then abcd to abcde, rather than both reporting
    // the final text.
    activity.runOnRenderThread(() -> {
      try {
        typing.await();
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
    edit.getText().append("d");
    edit.getText().append("e");
    typing.countDown();
    // NEXT, PREVIOUS and DONE reach the engine as nativeTextGotoNext, nativeTextGotoPrevious and
    // nativeTextDone, in that order.
    edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
    edit.onEditorAction(EditorInfo.IME_ACTION_PREVIOUS);
    edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    Game.idle();
    assertEquals("nativeTextChanged(9, abc, abcd)\nnativeTextChanged(9, abcd, abcde)\n"
        + "nativeTextGotoNext(9)\nnativeTextGotoPrevious(9)\nnativeTextDone(9)\n", Engine.log());
    assertEquals("abcde", Game.call(field, "GetText"));

    // The soft keyboard was shown when the field took focus.
    ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
    assertTrue(keyboard.isSoftInputVisible());
    View background = (View) edit.getParent();
    // Turning immersive mode off first shows that Remove turns it back on.
    activity.setFullscreenImmersiveMode(false);
    Engine.clear();
    // Remove makes no engine call, detaches the background layout and hides the keyboard.
    Game.call(field, "Remove");
    Game.idle();
    assertEquals("", Engine.log());
    assertNull(background.getParent());
    assertFalse(keyboard.isSoftInputVisible());
    assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  @Test
  public void textFieldSetTextAndBackKey() throws InterruptedException {
    Object field = Game.create(MabUIEditableTextField.class, 9L);
    // Keyboard type 2 gives the phone input class. The in-place field draws its text in color 0,
    // which is fully transparent.
    EditText edit = create(field, "0123", 2, true, false, false);
    assertEquals(InputType.TYPE_CLASS_PHONE, edit.getInputType());
    assertEquals(0, edit.getCurrentTextColor());
    // Text set by the engine changes the field without a nativeTextChanged callback.
    Game.call(field, "SetText", "4567");
    Game.idle();
    assertEquals("4567", Game.call(field, "GetText"));
    assertEquals("", Engine.log());
    // Releasing Back before the IME ends editing just as DONE does.
    edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    Game.idle();
    assertEquals("nativeTextDone(9)\n", Engine.log());

    // The engine removes the field and sets its text before the UI thread runs the removal
    Thread engine = new Thread(() -> {
      // GetText then reads empty, so a SetText made after Remove does not put text back.
      Game.call(field, "Remove");
      Game.call(field, "SetText", "89");
    });
    engine.start();
    engine.join();
    Game.idle();
    assertEquals("", Game.call(field, "GetText"));
  }
}
