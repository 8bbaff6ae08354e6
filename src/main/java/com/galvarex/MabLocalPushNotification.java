package com.galvarex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MabLocalPushNotification {
  
  /**
   * The id goes into the intent's data. Intents that differ only in extras match as one
   * PendingIntent, so the data gives each id its own alarm.
   */
  private static final String NOTIFICATION_DATA_URI = "galvarex://notify?notificationId=";
  
  // The time to show the notification at
  long time = 0;
  
  // The number to show on the badge to the corner of the app icon
  int badge_number = 0;
  
  // The title of the notification message
  String title = null;
  
  // The notification text.
  String message = null;
  
  // Specify a custom sound to play when the notification is shown
  String sound_path = null;
  
  /**
   * Defaults to 0 until SetContent or SetIdentifier is called.
   */
  int notificationId = 0;
  
  /**
   * @brief Set the time to display the notification at.
   *
   * @param time The number of milliseconds from now
   */
  public void SetTime(long time) {
    Calendar cal = Calendar.getInstance();
    // Stores absolute wall-clock time fixed at this call, e.g. SetTime(60000) fires one minute
    // after SetTime, not after Submit.
    this.time = cal.getTimeInMillis() + time;
  }
  
  /**
   * @brief Set the number to show on the app badge in the corner of the icon.
   *
   * @param number The number to show on the badge.
   */
  public void SetBadgeNumber(int number) {
    badge_number = number;
  }
  
  /**
   * @brief Set the sound to play when the notification shows.
   *
   * @param path The path to the sound within the app bundle.
   */
  public void SetSoundPath(String path) {
    sound_path = path;
  }
  
  /**
   * @brief Set the titles of the notification
   *
   * Set the title and message of the local notification
   * @param title The title of the notification
   * @param message The message to display beneath the title when the notification is displayed
   * @param notificationId The id of the notification
   */
  public void SetContent(String title, String message, int notificationId) {
    this.title   = title;
    this.message = message;
    this.notificationId = notificationId;
  }
  
  /**
   * @brief Set the notifications id
   *
   * The notification id is a unique identifier for the notification so that the notification
   * can be cancelled or replaced later.
   * @param notificationId A unique identifier for the notification.
   */
  public void SetIdentifier(int notificationId) {
    this.notificationId = notificationId;
  }
  
  public void Submit() {
    // The fields are read when the Runnable runs on the UI thread, not when Submit is called.
    MabActivity.getInstance().runOnUiThread(new Runnable() {public void run() {
      try {
        // The context is needed to access the system to create the notficiation.
        Context inContext = MabActivity.getInstance().getApplication().getApplicationContext();
        
        // The intent that handles the broadcast.
        Intent activeIntent = new Intent(inContext, MabPushNotificationReceiver.class);
        
        Uri uri = Uri.parse(NOTIFICATION_DATA_URI+notificationId);
        
        activeIntent.setData(uri);
        
        JSONObject local = new JSONObject();
        local.put("title", title);
        local.put("message", message);
        local.put("notification_id", notificationId);
        local.put("badge_number", badge_number);
        // The sound key is added only for a non-empty path.
        if(sound_path != null && sound_path.isEmpty() == false)
          local.put("sound", sound_path);
        
        // The receiver gets the payload as JSON text under "msg", with "local_notification" set to
        // true.
        activeIntent.putExtra("msg", local.toString());
        activeIntent.putExtra("local_notification",true);
        
        // Create a pending intent that will contain the intent to pass through and is called when the notification is displayed;
        // one already pending for this id takes the new extras
        PendingIntent pendingIntent = PendingIntent.getBroadcast(inContext, 0, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Create the alarm for the notification time
        AlarmManager alarmManager = (AlarmManager)inContext.getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm with a matching PendingIntent replaces the earlier alarm for that id.
        // RTC does not wake the device, so delivery can wait until it is awake.
        alarmManager.set(AlarmManager.RTC, time, pendingIntent);
        
        MabLog.msg("Creating alarm notification, title: " + title + ", message: " + message + ", time: " + Long.toString(time) + ", Id:" + notificationId); 
      } catch (final JSONException e) {
        e.printStackTrace();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }});
  }
  
  public void Cancel() {
    Cancel(notificationId);
  }
  
  /**
   * Rebuilds an intent with the same component and data as Submit so it matches the scheduled
   * alarm. Extras play no part in the match.
   */
  public static void Cancel(final int notificationId) {
    MabActivity.getInstance().runOnUiThread(new Runnable() {public void run() {
      // The context is needed to access the system
      Context inContext = MabActivity.getInstance().getApplication().getApplicationContext();
      
      // The intent that handles the broadcast.
      Intent activeIntent = new Intent(inContext, MabPushNotificationReceiver.class);
      
      Uri uri = Uri.parse(NOTIFICATION_DATA_URI+notificationId);
      
      activeIntent.setData(uri);
      
      // Create a pending intent that will contain the intent to pass through and is called when the notification is displayed
      PendingIntent pendingIntent = PendingIntent.getBroadcast(inContext, 0, activeIntent, 0);
      if(pendingIntent != null) {
        // Cancel any alarms
        AlarmManager alarmManager = (AlarmManager)inContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        
        MabLog.msg("Cancelled Notification: " + notificationId);
      }
    }});
  }
}
