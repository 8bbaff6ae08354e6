// Stand-in for Google Play services' UserRecoverableAuthException (a token the user must allow first); see README, stubs/.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
  private final Intent intent;

  public UserRecoverableAuthException(Intent intent) {
    this.intent = intent;
  }

  public Intent getIntent() {
    return intent;
  }
}
