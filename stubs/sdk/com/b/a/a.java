// Stand-in for the Bango analytics SDK (obfuscated names, as the project calls them): every call logs what it would send; see README, stubs/.
package com.b.a;

import android.content.Context;
import android.util.Log;

public class a {
  private static final String TAG = "Bango";

  public static void a(String value) {
    Log.i(TAG, "a(" + value + ")");
  }

  public static void b(String value) {
    Log.i(TAG, "b(" + value + ")");
  }

  public static void a(int value) {
    Log.i(TAG, "a(" + value + ")");
  }

  public static void a(boolean value) {
    Log.i(TAG, "a(" + value + ")");
  }

  public static void b(boolean value) {
    Log.i(TAG, "b(" + value + ")");
  }

  /** Starts the session */
  public static void a(Context context, String id) {
    Log.i(TAG, "startSession " + id);
  }

  /** Ends the session */
  public static void a(Context context) {
    Log.i(TAG, "endSession");
  }

  /** Pauses the session */
  public static void a() {
    Log.i(TAG, "pause");
  }

  /** Resumes the session */
  public static void b() {
    Log.i(TAG, "resume");
  }
}
