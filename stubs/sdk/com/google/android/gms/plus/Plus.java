// Stand-in for Google Play services' Plus (the player's account and people); see README, stubs/.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
  public static final People PeopleApi = new People();

  public static final class AccountApi {
    public static String getAccountName(GoogleApiClient client) {
      return "player@example.com";
    }
  }
}
