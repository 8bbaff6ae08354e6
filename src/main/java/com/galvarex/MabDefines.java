package com.galvarex;

/**
 * Engine global define switches.
 * Generic compile time ifdefs
 */
public class MabDefines {
  // Is this a debug build?
  public static final Boolean DEBUG = false;

  // Enable logging?
  public static final Boolean LOGGING_ENABLED = false;

  // Enable support for separate apk expansion files
  public static final Boolean ENABLE_APK_EXPANSION_FILES = false;

  // Enable Omniture dev mode
  public static final Boolean ENABLE_OMNITURE_DEV_MODE_ANDROID = false;
}
