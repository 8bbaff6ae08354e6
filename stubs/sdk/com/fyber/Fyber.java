// Stand-in for the Fyber rewarded video service's Fyber (starting the service); see README, stubs/.
package com.fyber;

import android.app.Activity;
import android.util.Log;

public class Fyber {
  private final String appId;
  private String token;

  private Fyber(String appId) {
    this.appId = appId;
  }

  public static Fyber with(String appId, Activity activity) {
    return new Fyber(appId);
  }

  public Fyber withSecurityToken(String token) {
    this.token = token;
    return this;
  }

  public void start() {
    Log.i("Fyber", "start " + appId + (token != null ? " with token" : ""));
  }
}
