package com.galvarex;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Functions for decompressing PAKs
 */
public class MabDecompress {
  /** Length of hex encoded SHA-1 hash (i.e. 20 bytes or 160 bits) */
  final static int SHA1_SIZE = 40; // SHA-1 hash

  /** Extension for a file containing a SHA-1 hash */
  final static String SHA1_EXTENSION = ".sha1";

  /** Optional APK extension file .zip file */
  private String mFilename;

  /** APK extension file, if not null */
  private ZipResourceFile mZipResourceFile;

  /** Asset manager for opening assets */
  private AssetManager mAssetManager;

  /** Class implementing decompressor callbacks */
  public interface Progress {
    /** Called with progress of decompression operation */
    void decompressProgress(long progress, long total);

    /** Called when decompression operation has completed */
    void decompressFinished(boolean success);
  }

  /**
   * Construct with APK expansion .zip filename (may be null or empty) and closest asset manager.
   */
  public MabDecompress(String filename, AssetManager asset_manager) {
    mFilename = filename;
    mAssetManager = asset_manager;
  }

  /**
   * Decompression status
   */
  public enum Status {
    STATUS_STORAGE_NOT_AVAILABLE, /**< Storage is not available for decompression */
    STATUS_STORAGE_NOT_WRITABLE, /**< Storage is not writable for decompression */
    STATUS_DECOMPRESSED, /**< Asset has already been decompressed */
    STATUS_MKDIRS_FAILED, /**< Failed to create decompression output directory */
    STATUS_REMOVE_FAILED, /**< Failed to remove out of date files */
    STATUS_NO_SPACE, /**< No space available in external storage */
    STATUS_UNEXPECTED_ERROR, /**< An unexpected error occurred */
    STATUS_DECOMPRESS /**< Asset should be decompressed */
  }

  /**
   * Check if asset is up to date and can be extracted into specified output directory.
   * @param filename Asset to be checked
   * @param output_directory Output location for the decompression.
   * @return Decompression status.
   */
  public Status status(String filename, File output_directory) {
    // The checks run in a fixed order. Storage must be readable before the up-to-date test. That
    // test comes before the writability test, so up-to-date files on read-only storage still
    // report STATUS_DECOMPRESSED. Old files are removed before the space check, so the space they
    // free is counted. An IOException from opening the .zip or from the space check becomes
    // STATUS_UNEXPECTED_ERROR.
    try {
      // Open .zip from APK expansion?
      if (mFilename != null && !mFilename.isEmpty()) {
        // Ensure the path of the .zip APK expansion file exists
        File zip_file = new File(mFilename);
        // The mkdirs result is only logged. It is also false when the directory already exists, so
        // "fails" here does not stop the open below.
        MabLog.msg("Creating '" + zip_file.getParentFile().getPath() + "' "
            + (zip_file.getParentFile().mkdirs() ? "succeeds" : "fails"));

        // Log out parent directories used for APK expansion files
        while (zip_file != null) {
          // Walks up to the root, logging whether each ancestor exists.
          MabLog.msg("The file '" + zip_file.getPath() + "' "
              + (zip_file.exists() ? "exists" : "doesn't exist"));
          zip_file = zip_file.getParentFile();
        }

        // Open APK expansion .zip
        mZipResourceFile = new ZipResourceFile(mFilename);
      }

      // Get status of the next asset
      if (!storageAvailable(output_directory)) {
        return Status.STATUS_STORAGE_NOT_AVAILABLE;
      } else if (!outdated(filename, output_directory)) {
        return Status.STATUS_DECOMPRESSED;
      } else if (!storageWritable(output_directory)) {
        return Status.STATUS_STORAGE_NOT_WRITABLE;
      } else if (!mkdirs(output_directory)) {
        return Status.STATUS_MKDIRS_FAILED;
      } else if (!remove(filename, output_directory)) {
        // The asset is removed before its hash file. A missing hash file always makes outdated()
        // report true, so a leftover asset without its hash is never taken as current.
        return Status.STATUS_REMOVE_FAILED;
      } else if (!remove(filename + SHA1_EXTENSION, output_directory)) {
        return Status.STATUS_REMOVE_FAILED;
      } else if (!spaceAvailable(filename, output_directory)) {
        // spaceAvailable opens both entries to size them, and can throw IOException.
        return Status.STATUS_NO_SPACE;
      }

      // The asset should be decompressed
      return Status.STATUS_DECOMPRESS;
    } catch (IOException e) {
      MabLog.msg("An unexpected error occured decompressing '" + filename + "' - " + e.toString());
      return Status.STATUS_UNEXPECTED_ERROR;
    }
  }

  /**
   * Start decompression as an asynchronous task. The task will decompress asset and "filename.sha1"
   * file in turn.
   * @param filename Asset to be decompressed
   * @param output_directory Output location for the decompression.
   * @param progress Interface to send progress and completion notifications.
   * @return True if the task was successfully created.
   */
  public boolean decompress(String filename, File output_directory, Progress progress) {
    // If sizing fails, no task is started and the Progress callbacks are never called.
    try {
      // Calculate the decompressed size of the asset
      long total_bytes = decompressedSize(filename);

      // Queue the decompressor task
      DecompressTask decompress_task;
      // total_bytes covers only the asset. Progress counts the hash file too, so it can end above
      // total, e.g. a 1000 byte asset plus a 40 byte hash gives 1040 of 1000.
      decompress_task = new DecompressTask(total_bytes, output_directory, progress);
      // The hash file is written after the asset. A missing hash file after an interrupted run
      // therefore forces a fresh extraction.
      decompress_task.execute(filename, filename + SHA1_EXTENSION);
      return true;
    } catch(IOException e) {
      MabLog.msg("Calculating decompressed size for '" + filename + "' failed - " + e.toString());
      return false;
    }
  }

  /**
   * Check if storage is available.
   */
  private boolean storageAvailable(File output_directory) {
    // Intermediate status of external storage
    String external_storage_state;

    if (output_directory == null) {
      MabLog.msg("Storage is unavailable because output directory is null");
      return false;
    } else {
      // Get the state of the external storage
      external_storage_state = Environment.getExternalStorageState();

      // A read-only mount counts as available, so an up-to-date check can still pass without write
      // access.
      if (!(external_storage_state.equals(Environment.MEDIA_MOUNTED) ||
            external_storage_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
        MabLog.msg("Storage is unavailable because storage state is '" + external_storage_state + "'");
        return false;
      }
    }
    return true;
  }

  /**
   * Check if the asset is out of date and requires decompression.
   */
  private boolean outdated(String filename, File output_directory) {
      // Check if asset exists
      File decompressed_file = new File(output_directory, filename);
      // Cheap file checks come first, and the source is opened only when they pass.
      if (!decompressed_file.isFile()) {
        MabLog.msg("Outdated because '" + decompressed_file + "' does not exist");
        return true;
      }

      // Check if SHA1 exists
      File decompressed_sha1_file = new File(output_directory, filename + SHA1_EXTENSION);
      if (!decompressed_sha1_file.isFile()) {
        MabLog.msg("Outdated because '" + decompressed_sha1_file + "' does not exist");
        return true;
      }

      // Check if SHA1 is the correct size
      if (decompressed_sha1_file.length() != SHA1_SIZE) {
        MabLog.msg("Outdated because '" + decompressed_sha1_file + "' is not " + SHA1_SIZE + " bytes as expected");
        return true;
      }

      // Read SHA1 and check that they match
      byte[] compressed_sha1, decompressed_sha1;
      try {
        // Only the two stored hash files are compared. The asset's own bytes are never hashed
        // here.
        compressed_sha1 = readSha1(open(filename + SHA1_EXTENSION));
      } catch (IOException e) {
        MabLog.msg("Outdated check failed to read compressed SHA1 from '" + filename + SHA1_EXTENSION + "'");
        return true;
      }
      try {
        // readSha1 closes this stream.
        InputStream decompressed_sha1_stream = new FileInputStream(decompressed_sha1_file);
        decompressed_sha1 = readSha1(decompressed_sha1_stream);
      } catch (IOException e) {
        MabLog.msg("Outdated check failed to read extracted SHA1 from '" + decompressed_sha1_file + "'");
        return true;
      }
      if (!Arrays.equals(compressed_sha1, decompressed_sha1)) {
        MabLog.msg("Outdated because SHA1 hashes do not match");
        return true;
      }

      // Check if the decompressed size matches the actual size
      try {
        // Catches an extracted asset whose hash file matches but whose length differs from the
        // source, e.g. a truncated copy.
        long decompressed_size = decompressedSize(filename);
        if (decompressed_file.length() != decompressed_size) {
          MabLog.msg(String.format("Outdated because size does not match (%d != %d)", decompressed_file.length(), decompressedSize(filename)));
          return true;
        }
      } catch (IOException e) {
        MabLog.msg("Outdated check failed to read '" + filename + "' to calculate decompressed size");
        return true;
      }

    // Up to date
    MabLog.msg("The file '" + decompressed_file + "' is up to date");
    // False means no extraction is needed.
    return false;
  }

  /**
   * Check if external storage is writable
   */
  private boolean storageWritable(File output_directory) {
    if (output_directory == null) {
      MabLog.msg("Storage is unwritable because output directory is null");
      return false;
    } else {
      String state = Environment.getExternalStorageState();
      // Unlike storageAvailable, a read-only mount is rejected here.
      if (!(state.equals(Environment.MEDIA_MOUNTED))) {
        MabLog.msg("Storage is not writable because storage state is '" + state + "'");
        return false;
      }
    }
    return true;
  }

  /**
   * Make directories along specified path
   */
  private boolean mkdirs(File output_directory) {
    // The labelled do/while(false) lets each failure break out to the single false return.
    failed:
    do {
      boolean result;
      try {
        // Attempt to make directory and ignore failure if exists
        result = (output_directory.exists() || output_directory.mkdirs());

        // Report failure as it's needed for debugging disk issues
        if (!result) {
          MabLog.msg("Failed to create directory '" + output_directory + "'");
          break failed;
        }
      } catch (SecurityException e) {
        MabLog.msg("Failed to create directory '" + output_directory + "' - " + e.toString());
        break failed;
      }
      return true;
    } while (false);

    return false;
  }

  /**
   * Remove the specified asset, if it exists
   */
  private boolean remove(String filename, File output_dir) {
    File decompressed_file = new File(output_dir, filename);
    // A file that does not exist counts as removed.
    if (decompressed_file.exists()) {
      if (!decompressed_file.delete()) {
        MabLog.msg("Failed to delete '" + filename + "'");
        return false;
      }
    }
    return true;
  }

  /**
   * Check if space is available to decompress file and accompanying SHA1 hash.
   */
  @SuppressWarnings("deprecation")
  private boolean spaceAvailable(String filename, File output_directory)
      throws IOException {
    // Check if there is enough space
    StatFs fs = new StatFs(output_directory.getPath());

    // Check if there is enough space in external storage for decompressed file and its SHA1 hash
    long total_bytes = decompressedSize(filename) +
                       decompressedSize(filename + SHA1_EXTENSION);
                       
    // An exact fit is rejected, e.g. 100 bytes needed with 100 free reports no space.
    if (total_bytes >= availableSpace(fs)) {
      MabLog.msg(String.format("Decompressed size of '%s' (%d) is greater than available space (%d)",
                                       filename, total_bytes, availableSpace(fs)));
      return false;
    }

    // Space is available
    return true;
  }

  private long availableSpace(StatFs fs) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      return fs.getFreeBlocksLong() * fs.getBlockSizeLong();
    } else {
      // Casting before multiplying avoids int overflow, e.g. 1,000,000 free blocks of 4096 bytes
      // is 4,096,000,000, beyond the int limit of 2,147,483,647.
      return (long)fs.getFreeBlocks() * (long)fs.getBlockSize();
    }
  }

  /**
   * Open asset from APK extension file or as a standard asset
   */
  private InputStream open(String filename) throws IOException {
    // The .zip takes precedence whenever status() has opened it.
    if (mZipResourceFile != null) {
      return mZipResourceFile.getInputStream(filename);
    }
    else {
      return mAssetManager.open(filename);
    }
  }

  /**
   * Calculate the decompressed size of an asset
   */
  private int decompressedSize(String filename) throws IOException {
    // The size is the stream's available() count, held in an int.
    int bytes = 0;
    InputStream asset_stream = open(filename);
    bytes += asset_stream.available();
    asset_stream.close();
    return bytes;
  }

  /**
   * Read the contents of a stream into a SHA1 hash
   */
  private byte[] readSha1(InputStream sha1_stream) throws IOException {
    // Allocate a buffer of SHA1_SIZE bytes and read the input stream
    byte[] sha1 = new byte[SHA1_SIZE];
    // Reads at most SHA1_SIZE bytes, and any bytes not filled stay zero.
    try {
      sha1_stream.read(sha1);
    } finally {
      sha1_stream.close();
    }

    // Return the read SHA1 hash
    return sha1;
  }

  /** Asynchronous task for decompression callbacks */
  private class DecompressTask extends AsyncTask<String, Long, Boolean> {
    /** Total number of bytes reported for progress */
    long mTotalBytes;

    /** Directory to contain the decompressed files */
    File mOutputDirectory;

    /** Callback interface */
    Progress mProgress;

    /** Create a decompression task */
    public DecompressTask(long total_bytes, File output_directory, Progress progress) {
      mTotalBytes = total_bytes;
      mOutputDirectory = output_directory;
      mProgress = progress;
    }

    /**
     * Decompression task implementation
     * @param filenames[] List of filenames to decompress
     */
    protected Boolean doInBackground(String... filenames) {
      // Extract next asset
      long bytes_extracted = 0;
      // Cancellation is checked between files as well as between blocks.
      for (int index = 0; index < filenames.length && !isCancelled(); index++) {
        // Generate path to decompressed file in output directory
        String filename = filenames[index];
        File decompressed_file = new File(mOutputDirectory, filename);
        MabLog.msg("Extracting '" + filename + "' to '" + decompressed_file + "'...");

        // Read decompressed asset and write each block
        // Both streams are closed however the extraction ends.
        try (InputStream asset_stream = open(filename);
             // FileOutputStream truncates any existing file at this path.
             OutputStream file_stream = new FileOutputStream(decompressed_file)) {
          final int BUFFER_SIZE = 64 * 1024;
          byte[] buffer = new byte[BUFFER_SIZE];
          // The loop stops at end of stream, where read returns -1, or on cancellation.
          for (int bytes = asset_stream.read(buffer); bytes > 0 && !isCancelled(); bytes = asset_stream.read(buffer)) {
            file_stream.write(buffer, 0, bytes);
            bytes_extracted += bytes;
            // The count accumulates across both files, and onProgressUpdate receives it on the UI
            // thread.
            publishProgress(bytes_extracted);
          }
          
          // Successfully extracted an asset
          MabLog.msg("Finished extracting '" + filename + "'");
        } catch (IOException e) {
          // Report decompression failure
          MabLog.msg("Failed to extract '" + filename + "' - " + e.toString());
          // A failure skips any remaining files and reports false to onPostExecute.
          return false;
        }
      }
      
      // Successfully extracted all assets
      return true;
    }

    /** Decompression task progress callback */
    protected void onProgressUpdate(Long... bytes_decompressed) {
      // A null Progress is allowed, and the task then runs silently.
      if (mProgress != null) {
        mProgress.decompressProgress(bytes_decompressed[0], mTotalBytes);
      }
    }

    /** Decompression task completion callback */
    protected void onPostExecute(Boolean success) {
      // Propagate decompression completion status
      if (mProgress != null) {
        mProgress.decompressFinished(success);
      }
    }
  }
}
