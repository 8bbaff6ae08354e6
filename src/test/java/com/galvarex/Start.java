/*
 * Launches MabActivity three times, with no assertions: first on freshly mounted storage, then
 * again on the storage that first run left, then with external storage removed. Each launch prints
 * what the screen shows and saves a PNG of it. launch holds back AsyncTask work so the
 * decompression screen can be captured before any work runs; it then steps the main looper one
 * task at a time, printing the progress text each time it changes, until the game layout is
 * attached or the looper runs dry. At the end it reports either a showing error dialog, with its
 * message and buttons, or the game view.
 */
package com.galvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvarex.MabCore.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as the launcher does (README: the start command), prints what shows at each step
 * and saves a PNG of each screen under target/screens/. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  /**
   * Numbers the files in capture order across all launches, such as 1-decompressing and then
   * 2-game.
   */
  private int screens = 0;

  private void save(View view, String name) throws Exception {
    // The view must already be laid out, because its width and height set the bitmap size; NATIVE
    // graphics mode makes draw render real pixels.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    File file = new File("target/screens/" + (++screens) + "-" + name + ".png");
    // Creates target/screens on the first save.
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("  screen saved: " + file);
  }

  private MabActivity launch(String title) throws Exception {
    System.out.println("== " + title);
    // Background work waits here, so each step can be shown
    List<Runnable> background = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    // setup() takes the activity through create, start, resume and visible before anything is
    // inspected.
    MabActivity activity = Robolectric.buildActivity(MabActivity.class).setup().get();
    TextView status = activity.findViewById(R.id.com_galvarex_mabcore_decompress_statusText);
    // When no status text is found, the decompression screen is not shown, so the run goes
    // straight to checking for a dialog or the game view.
    if (status != null) {
      TextView percentage = activity.findViewById(R.id.com_galvarex_mabcore_decompress_percentageText);
      ProgressBar bar = activity.findViewById(R.id.com_galvarex_mabcore_decompress_progressBar);
      System.out.println("  shows: " + status.getText() + (bar.isIndeterminate() ? " (progress: waiting)" : ""));
      save(activity.getWindow().getDecorView(), "decompressing");
      // The held work runs now, on the test thread; the progress updates it posts are handled by
      // the loop below.
      background.forEach(Runnable::run);
      // The loop stops when the game layout gains a parent or the looper has nothing left to run.
      for (String shown = ""; activity.getContentLayout().getParent() == null && !shadowOf(Looper.getMainLooper()).isIdle(); ) {
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Skips printing when the percentage text has not changed since the last line.
        if (shown.equals(percentage.getText().toString())) continue;
        shown = percentage.getText().toString();
        System.out.println("  progress: " + percentage.getText() + " (" + bar.getProgress() + " of " + bar.getMax() + " bytes)");
      }
    }
    Game.idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      // The latest dialog is assumed to be an AlertDialog, so its message and its positive and
      // negative buttons can be read.
      AlertDialog alert = (AlertDialog) dialog;
      System.out.println("  dialog: " + shadowOf(alert).getMessage() + " [" + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText()
          + "] [" + alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
      save(dialog.getWindow().getDecorView(), "error");
    } else if (activity.getContentLayout().getParent() != null) {
      System.out.println("  shows: the game view");
      save(activity.getWindow().getDecorView(), "game");
    }
    return activity;
  }

  @Test
  public void start() throws Exception {
    Game.reset();
    Game.mountStorage();
    MabActivity activity = launch("First start");
    // Lists what the first start left in the app's external files directory.
    for (File file : activity.getExternalFilesDir(null).listFiles()) {
      System.out.println("  extracted: " + file + " (" + file.length() + " bytes)");
    }
    launch("Second start");

    // With storage marked removed, the launch is expected to end on the error dialog rather than
    // the game view.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    launch("Start with external storage removed");
  }
}
