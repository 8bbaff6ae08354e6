// Stand-in for Google Play services' Scopes (the names of the access scopes); see README, stubs/.
package com.google.android.gms.common;

public final class Scopes {
  public static final String GAMES = "https://www.googleapis.com/auth/games";
  public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
  public static final String APP_STATE = "https://www.googleapis.com/auth/appstate";
  public static final String DRIVE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";
}
