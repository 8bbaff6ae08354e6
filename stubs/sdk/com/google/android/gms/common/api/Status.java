// Stand-in for Google Play services' Status (a request's outcome code); see README, stubs/.
package com.google.android.gms.common.api;

public final class Status {
  private final int code;

  public Status(int code) {
    this.code = code;
  }

  public int getStatusCode() {
    return code;
  }

  public boolean isSuccess() {
    return code == CommonStatusCodes.SUCCESS;
  }

  @Override
  public String toString() {
    return "Status " + code;
  }
}
