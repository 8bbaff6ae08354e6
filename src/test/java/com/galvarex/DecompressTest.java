/*
 * Drives MabActivity's first-start extraction of the game data under Robolectric and checks each
 * storage error it can meet. Each test starts from Game.reset and mounts storage with free space.
 * It then changes the storage state, free space or expansion path to provoke one error.
 * errorDialog is the shared check: it idles the main looper and render thread, then expects the
 * latest dialog to show the given message with Retry and Cancel. The success test holds AsyncTask
 * work in a list, so the in-progress screen can be inspected before any extraction runs.
 */
package com.galvarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvarex.MabCore.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/** The first start's extraction of the game data, and its errors. */
@RunWith(RobolectricTestRunner.class)
public class DecompressTest {
  /**
   * Gives each test the state of a new app process, so listeners and engine calls left by an
   * earlier test do not affect this one.
   */
  @Before
  public void newProcess() {
    Game.reset();
  }

  /**
   * Reads a whole asset from the application's own assets, so the expected file contents come from
   * the same source the extraction copies.
   */
  private static byte[] asset(String name) throws Exception {
    try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
      return in.readAllBytes();
    }
  }

  /**
   * Idles first so a dialog posted to the main looper or the render thread is already shown when
   * it is looked up. The dialog is returned so the test can press its buttons.
   */
  private static AlertDialog errorDialog(String message) {
    Game.idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(message, shadowOf(dialog).getMessage().toString());
    assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    return dialog;
  }

  @Test
  public void firstStartExtractsThenShowsGameAndLaterStartSkipsIt() throws Exception {
    Game.mountStorage();
    List<Runnable> background = new ArrayList<>();
    // Queues background work instead of running it, so the status text and the indeterminate bar
    // can be checked before extraction starts; the forEach below runs the queue.
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    MabActivity activity = Robolectric.buildActivity(MabActivity.class).setup().get();
    TextView status = activity.findViewById(R.id.com_galvarex_mabcore_decompress_statusText);
    assertEquals("Decompressing game data…", status.getText().toString());
    ProgressBar progress = activity.findViewById(R.id.com_galvarex_mabcore_decompress_progressBar);
    assertTrue(progress.isIndeterminate());

    // The queued tasks do the extraction on this thread, and idle then delivers what they posted
    // back to the main thread.
    background.forEach(Runnable::run);
    Game.idle();
    assertTrue(activity.getContentLayout().getParent() != null);
    // The bar's maximum ends up equal to the pak's size in bytes.
    assertEquals(asset("pkcmn.pak").length, progress.getMax());
    File dir = activity.getExternalFilesDir(null);
    assertArrayEquals(asset("pkcmn.pak"), Files.readAllBytes(new File(dir, "pkcmn.pak").toPath()));
    // Both the pak and its .sha1 companion must land in the app's external files directory, byte
    // for byte.
    assertArrayEquals(asset("pkcmn.pak.sha1"), Files.readAllBytes(new File(dir, "pkcmn.pak.sha1").toPath()));

    // With the files already in place, a second start shows the game at once and its layout holds
    // no decompress views.
    MabActivity later = Robolectric.buildActivity(MabActivity.class).setup().get();
    assertTrue(later.getContentLayout().getParent() != null);
    assertNull(later.findViewById(R.id.com_galvarex_mabcore_decompress_statusText));
  }

  @Test
  public void storageRemovedShowsMessageAndRetryRunsAgain() {
    Game.mountStorage();
    // The state is changed after mountStorage, so the free-space stats stay registered and only
    // the mount-state check fails.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    ActivityController<MabActivity> controller = Robolectric.buildActivity(MabActivity.class).setup();
    MabActivity activity = controller.get();
    AlertDialog dialog = errorDialog("External storage is unavailable. Please insert or mount it.");

    // Turning the device keeps the game and its dialog
    RuntimeEnvironment.setQualifiers("+land");
    // assertSame shows the change did not recreate the activity, and the same dialog is still
    // showing.
    controller.configurationChange();
    assertSame(activity, controller.get());
    assertTrue(dialog.isShowing());

    // The system recreating the game brings the message back once
    controller.recreate();
    dialog = errorDialog("External storage is unavailable. Please insert or mount it.");
    // Exactly one showing dialog: the recreated instance must not stack a second copy of the
    // message.
    assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Retry runs the checks again. controller.get is read inside the condition because recreate
    // replaced the activity.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Game.until(() -> controller.get().getContentLayout().getParent() != null);
  }

  @Test
  public void unwritableFullAndFailedStorageShowTheirMessagesAndCancelFinishes() {
    Game.mountStorage();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
    MabActivity activity = Robolectric.buildActivity(MabActivity.class).setup().get();
    AlertDialog dialog = errorDialog("External storage is read-only. Please make it writable.");

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Zero free and available blocks on the files directory make the next attempt fail for space,
    // not for mount state.
    ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 100, 0, 0);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    dialog = errorDialog("External storage is full. Please free some space.");

    // An expansion file that cannot be opened is an unexpected error
    new MabDecompressController("/missing/main.1.com.galvarex.obb", activity).decompress();
    dialog = errorDialog("Decompressing the game data failed.");
    // Cancel finishes the activity instead of retrying.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    Game.idle();
    assertTrue(activity.isFinishing());
  }
}
