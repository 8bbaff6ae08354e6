// Stand-in for Google Play services' Plus (the player's account and people); see README, stubs/.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
  public static final Api API = new Api();
  public static final Scope SCOPE_PLUS_LOGIN = new Scope();
  public static final People PeopleApi = new People();

  /** As the services do, a call on a client built without Plus throws */
  static void check(GoogleApiClient client) {
    if (!client.hasConnectedApi(API)) {
      throw new IllegalStateException("GoogleApiClient is not configured to use the Plus.API");
    }
  }

  public static final class AccountApi {
    public static String getAccountName(GoogleApiClient client) {
      check(client);
      return "player@example.com";
    }
  }
}
