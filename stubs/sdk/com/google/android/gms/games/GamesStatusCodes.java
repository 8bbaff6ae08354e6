// Stand-in for Google Play services' GamesStatusCodes (game service result codes); see README, stubs/.
package com.google.android.gms.games;

public final class GamesStatusCodes {
  public static final int STATUS_OK = 0;
  public static final int STATUS_SNAPSHOT_NOT_FOUND = 1;
  public static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 2;
  public static final int STATUS_SNAPSHOT_CONFLICT = 3;
}
