// Stand-in for the PlayHaven ad service's PHConfig (the app's credentials); see README, stubs/.
package com.playhaven.src.common;

public class PHConfig {
  public static String token;
  public static String secret;
}
