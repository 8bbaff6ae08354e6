// Stand-in for the Fyber rewarded video service's FyberLogger (its own logging switch); see README, stubs/.
package com.fyber.utils;

public class FyberLogger {
  public static void enableLogging(boolean on) {
  }
}
