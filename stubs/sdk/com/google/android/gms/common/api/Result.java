// Stand-in for Google Play services' Result (an answer carrying its Status); see README, stubs/.
package com.google.android.gms.common.api;

public class Result {
  private final Status status;

  public Result(int code) {
    status = new Status(code);
  }

  public Status getStatus() {
    return status;
  }
}
