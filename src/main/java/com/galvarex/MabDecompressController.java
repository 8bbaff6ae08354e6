package com.galvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvarex.MabCore.R;

import java.io.File;

/** Decompress controller */
public class MabDecompressController implements MabDecompress.Progress {
  /** Activity containing progress */
  private MabActivity mActivity;

  /** The decompression object */
  private MabDecompress mDecompress;

  /** The 'decompressing' text dialog */
  private TextView mText;

  /** The 'decompressing' progress dialog */
  private ProgressBar mProgressBar;

  /** The decompression completion percentage */
  private TextView mPercentageText;

  /** Enable decompression screen? */
  static public boolean enabled(MabActivity activity) {
    // A missing key reads as false. Missing meta-data or a lookup failure is caught, so either way
    // decompression is disabled.
    boolean status = true;
    try {
      ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      if (!ai.metaData.getBoolean("enable_pkcmn_decompression")) {
        status = false;
      }
    } catch (Exception e) {
      MabLog.msg("Failed to load 'enable_pkcmn_decompression' - " + e.getMessage());
      status = false;
    }
    return status;
  }

  /** Construct the decompression controller */
  public MabDecompressController(String expansion_zip_filename, MabActivity activity) {
    mActivity = activity;
    mDecompress = new MabDecompress(expansion_zip_filename, mActivity.getAssets());
  }

  /** Decompress all of the data we need before starting */
  public void decompress() {
    try {
      // This can be null when external storage is unavailable. status() then reports
      // STATUS_STORAGE_NOT_AVAILABLE through its null check.
      File output_directory = mActivity.getExternalFilesDir(null);
      switch (mDecompress.status("pkcmn.pak", output_directory)) {
        case STATUS_STORAGE_NOT_AVAILABLE:
          showErrorDialog(R.string.decompress_sdcard_unavailable);
          break;

        case STATUS_STORAGE_NOT_WRITABLE:
          showErrorDialog(R.string.decompress_sdcard_unwritable);
          break;

        case STATUS_MKDIRS_FAILED:
          showErrorDialog(R.string.decompress_mkdirs_failed);
          break;

        case STATUS_DECOMPRESSED:
          // An up-to-date asset completes synchronously, without showing the decompress layout.
          decompressFinished(true);
          break;

        case STATUS_REMOVE_FAILED:
          showErrorDialog(R.string.decompress_remove_failed);
          break;

        case STATUS_NO_SPACE:
          showErrorDialog(R.string.decompress_sdcard_full);
          break;

        case STATUS_DECOMPRESS:
          // Display a 'Decompressing...' screen
          mActivity.setContentView(R.layout.decompress);
          mText             = (TextView)mActivity.findViewById(R.id.com_galvarex_mabcore_decompress_statusText);
          mPercentageText   = (TextView)mActivity.findViewById(R.id.com_galvarex_mabcore_decompress_percentageText);
          mProgressBar      = (ProgressBar)mActivity.findViewById(R.id.com_galvarex_mabcore_decompress_progressBar);
          mText.setText(R.string.decompressing);
          // Stays indeterminate until the first progress callback arrives.
          mProgressBar.setIndeterminate(true);

          // Show the decompression background image from the application meta-data
          ApplicationInfo ai = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
          int background_image_id = ai.metaData.getInt("com_galvarex_decompress_background");
          ImageView background = (ImageView)mActivity.findViewById(R.id.com_galvarex_mabcore_decompress_background);
          background.setImageResource(background_image_id);

          mDecompress.decompress("pkcmn.pak", output_directory, this);
          break;

        // Covers STATUS_UNEXPECTED_ERROR.
        default:
          showErrorDialog(R.string.decompress_failed);
          break;
      }
    } catch (Exception e) {
      // Inform the user that decompression failed so we don't simply crash.
      MabLog.msg("Decompression failed - " + e.getMessage());
      // Also catches a failed application-info lookup in the STATUS_DECOMPRESS branch.
      showErrorDialog(R.string.decompress_failed);
    }
  }

  /**
   * Handle retry command
   */
  public void onRetry() {
    // Run decompression again
    decompress();
  }

  /**
   * Handle cancel command
   */
  public void onCancel() {
    // Stop the activity
    mActivity.finish();
  }

  /**
   * Called by MabDecompress method to update progress bar.
   */
  public void decompressProgress(long progress, long total) {
    // decompressProgress() may be called when the progress bar is not visible in which case it shouldn't do anything
    if (mProgressBar != null) {
      // Integer percentage, e.g. 512 of 2048 bytes shows 25%.
      mPercentageText.setText(String.format("%d%%", (int)(progress * 100 / total)));
      mProgressBar.setIndeterminate(false);
      // total comes from an int size, so this cast keeps its value.
      mProgressBar.setMax((int)total);
      mProgressBar.setProgress((int)progress);
    }
  }

  /**
   * Called when decompression operation has completed.
   */
  public void decompressFinished(boolean success) {
    // Decompression can complete asynchronously
    if (mActivity != null) {
      // After a success mActivity is null, so any later call does nothing.
      if (success) {
        // Notify the activity that decompression has completed
        mActivity.onDecompressComplete();
        // Remove reference to parent activity and all views
        mDecompress = null;
        mProgressBar = null;
        mText = null;
        mActivity = null;
      } else {
        // References are kept on failure so Retry can run decompress() again.
        showErrorDialog(R.string.decompress_failed);
      }
    }
  }

  /**
   * Show an error dialog when something goes wrong
   */
  private void showErrorDialog(int message_id) {
    // Retry reruns status(), which removes old files before extracting again.
    DecompressErrorDialog message = new DecompressErrorDialog(message_id, this);
    message.show(mActivity.getFragmentManager(), "dialog");
  }

  /** Wrapper around DialogFragment to implement 'retry' functionality; static and public, so the system can restore it */
  public static class DecompressErrorDialog extends DialogFragment {
    /** Dialog to create fragment dialog within */
    Activity mActivity;
    /** Dialog message when popup */
    int mMessage;
    /** Decompression controller for Retry operation */
    MabDecompressController mController;

    /** Used when the system restores the dialog with a recreated activity */
    public DecompressErrorDialog() {
    }

    public DecompressErrorDialog(int message, MabDecompressController controller) {
      mMessage = message;
      mController = controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A restored dialog has no controller: the recreated activity's own decompress shows a new one
      if (mController == null) {
        setShowsDialog(false);
        dismissAllowingStateLoss();
      }
    }

    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      // mActivity is valid only between onAttach and onDetach.
      mActivity = activity;
    }

    @Override
    public void onDetach() {
      mActivity = null;
      super.onDetach();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      // Dismissing the dialog by back or by touching outside finishes the activity, the same as
      // the Cancel button.
      super.onCancel(dialog);

      // User cancellation finishes the activity
      mActivity.finish();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setMessage(mMessage)
             .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // Reruns the whole check-and-extract sequence from the start.
                  mController.onRetry();
                }
             })
             .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                 mController.onCancel();
               }
            });
      return builder.create();
    }
  }
}
