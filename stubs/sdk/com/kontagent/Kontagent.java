// Stand-in for the Kontagent analytics SDK: every call logs what it would send; see README, stubs/.
package com.kontagent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Kontagent {
  private static final String TAG = "Kontagent";

  public static void enableDebug() {
    Log.i(TAG, "debug on");
  }

  public static void disableDebug() {
    Log.i(TAG, "debug off");
  }

  /**
   * Context is unused and no session is tracked; later calls log either way.
   */
  public static void startSession(String apiKey, Context context, String mode) {
    Log.i(TAG, "startSession key=" + apiKey + " mode=" + mode);
  }

  public static void stopSession() {
    Log.i(TAG, "stopSession");
  }

  public static void sendDeviceInformation(Map<String, String> params) {
    Log.i(TAG, "deviceInformation " + params);
  }

  public static void customEvent(String name, Map<String, String> params) {
    Log.i(TAG, "customEvent " + name + " " + params);
  }

  public static void revenueTracking(int value, Map<String, String> params) {
    Log.i(TAG, "revenueTracking " + value + " " + params);
  }
}
