// Stand-in for Google Play services' GoogleAuthUtil (access tokens); see README, stubs/.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public final class GoogleAuthUtil {
  public static String token = "stand-in-access-token";
  /** Set by a run or test: a retryable error each token request throws while set */
  public static IOException error;
  /** Set by a run or test: the user must allow the token first, through the exception's intent */
  public static UserRecoverableAuthException recoverable;

  public static String getToken(Context context, String accountName, String scope, Bundle extras) throws IOException, GoogleAuthException {
    return getToken(context, accountName, scope);
  }

  public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
    Log.i("GooglePlay", "token for " + accountName + " " + scope);
    if (error != null) {
      throw error;
    }
    if (recoverable != null) {
      throw recoverable;
    }
    if (scope.equals("oauth2:")) {
      throw new GoogleAuthException();
    }
    return token;
  }
}
