package com.galvarex;

import android.util.Log;

/**
 * Engine logging. msg() only logs when MabDefines.LOGGING_ENABLED, err() always logs.
 */
public class MabLog {
  private static final String TAG = "Mab";

  public static void msg(String message) {
    if (MabDefines.LOGGING_ENABLED) {
      Log.i(TAG, message);
    }
  }

  public static void err(String message) {
    Log.e(TAG, message);
  }
}
