// Stand-in for Google Play services' GoogleCloudMessaging (push messaging); see README, stubs/.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GoogleCloudMessaging {
  public static final String MESSAGE_TYPE_MESSAGE = "gcm";
  public static String registrationId = "stand-in-registration-id";

  public static GoogleCloudMessaging getInstance(Context context) {
    return new GoogleCloudMessaging();
  }

  public String getMessageType(Intent intent) {
    if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
      return null;
    }
    String type = intent.getStringExtra("message_type");
    return type != null ? type : MESSAGE_TYPE_MESSAGE;
  }

  /**
   * register returns a fixed id offline; the real one queries servers and may throw IOException.
   */
  public String register(String senderId) {
    Log.i("GCM", "register " + senderId + ": " + registrationId);
    return registrationId;
  }
}
