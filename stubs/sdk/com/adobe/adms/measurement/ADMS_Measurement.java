// Stand-in for the Omniture (Adobe) measurement SDK: every call logs what it would send; see README, stubs/.
package com.adobe.adms.measurement;

import android.util.Log;

import java.util.Hashtable;

public class ADMS_Measurement {
  private static final String TAG = "Omniture";
  private static final ADMS_Measurement instance = new ADMS_Measurement();

  public static ADMS_Measurement sharedInstance() {
    return instance;
  }

  public void trackEvents(String events, Hashtable<String, Object> data) {
    Log.i(TAG, "trackEvents " + events + " " + data);
  }

  public void trackAppState(String state, Hashtable<String, Object> data) {
    Log.i(TAG, "trackAppState " + state + " " + data);
  }
}
