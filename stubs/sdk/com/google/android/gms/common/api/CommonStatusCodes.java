// Stand-in for Google Play services' CommonStatusCodes (result codes); see README, stubs/.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
  public static final int SUCCESS = 0;
}
