// Stand-in for Google Play services' GooglePlayServicesUtil (is the service on the device, its error dialog); see README, stubs/.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {
  /** The check's answer; a run or test sets another code for services missing */
  public static int available = ConnectionResult.SUCCESS;

  public static int isGooglePlayServicesAvailable(Context context) {
    return available;
  }

  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
    return getErrorDialog(errorCode, activity, requestCode, null);
  }

  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancel) {
    return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).setOnCancelListener(cancel).create();
  }
}
