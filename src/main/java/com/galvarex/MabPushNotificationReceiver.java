/*
 * Turns an incoming cloud message, or any intent carrying a "local_notification" extra, into
 * either an in-app callback or a system notification. The JSON in the "msg" extra is merged over
 * defaults from this receiver's manifest meta-data, with payload keys winning. If the static
 * OnPushRecieved event has listeners, only the deep link is passed to them and nothing is shown.
 * Otherwise a notification is built that opens the chosen activity, or the package's launcher
 * intent, with the deep link as its data. Any exception is logged and ends the call before the
 * result code is set.
 */
package com.galvarex;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MabPushNotificationReceiver extends BroadcastReceiver 
{
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Shared by the whole process; listeners are added and removed by name elsewhere, and
	 * onReceive checks listenerCount() to choose between triggering it and posting a notification.
	 */
	public static MabEvent<String,Void,Void,Void> OnPushRecieved;
	
	static 
    {
    	OnPushRecieved = new MabEvent<String,Void,Void,Void>();
    }

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String message_type = gcm.getMessageType(intent);
		
		// The extra check lets an intent built inside the app take the same path even though
		// getMessageType reports no cloud message type for it.
		if ((GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(message_type)) || intent.hasExtra("local_notification"))
		{
			try 
			{
				NotificationManager notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
				// Uses the runtime class, so a subclass registered in the manifest reads its own
				// meta-data; an undeclared receiver throws NameNotFoundException, caught below.
				ComponentName component_name = new ComponentName(context, this.getClass().getCanonicalName());
				ActivityInfo receiver_info = context.getPackageManager().getReceiverInfo(component_name, PackageManager.GET_META_DATA);
				Bundle bundle = receiver_info.metaData;
				
				// The extra must hold a JSON object string; a missing extra or malformed text ends
				// in one of the catch blocks, so nothing is shown.
				String payload_string = intent.getExtras().getString("msg");
				JSONObject payload = new JSONObject(payload_string);
				
				// Default values.
				String activity			= bundle.getString("activity");
				String small_icon		= null;
				String large_icon		= null;
				// A payload "defaults" value replaces this flag set wholesale rather than adding
				// to it.
				int defaults			= Notification.DEFAULT_LIGHTS;
				boolean auto_clear		= true;
				// Without a payload notification_id every notification shares id 1, so each new
				// one replaces the one already shown.
				int notification_id		= NOTIFICATION_ID;
				String badge_number		= "";
				String deep_link		= "";
				
				if(bundle.containsKey("small_icon"))
				{
					small_icon = bundle.getString("small_icon");
				}
				
				if(bundle.containsKey("large_icon"))
				{
					large_icon = bundle.getString("large_icon");
				}
				
				if(payload.has("activity"))
				{
					activity = payload.getString("activity");
				}
				
				// Order matters: "icon" sets both icons first, then the specific keys override it,
				// e.g. {"icon":"a","large_icon":"b"} gives small "a" and large "b".
				if(payload.has("icon"))
				{
					small_icon = payload.getString("icon");
					large_icon = small_icon;
				}
				
				if(payload.has("small_icon"))
				{
					small_icon = payload.getString("small_icon");
				}
				
				if(payload.has("large_icon"))
				{
					large_icon = payload.getString("large_icon");
				}
				
				if(payload.has("defaults"))
				{
					defaults = payload.getInt("defaults");
				}
				
				if(payload.has("auto_clear"))
				{
					auto_clear = payload.getBoolean("auto_clear");
				}
				
				if(payload.has("notification_id"))
				{
					notification_id = payload.getInt("notification_id");
				}
				
				if(payload.has("badge_number"))
				{
					badge_number = payload.getString("badge_number");
				}
				
				if(payload.has("deep_link"))
				{
					deep_link = payload.getString("deep_link");
				}
				
				// A title is required; getString throws JSONException when it is absent, which
				// ends the call.
				String title = payload.getString("title");
				
				String message = "";
				
				if(payload.has("message"))
				{
					message = payload.getString("message");
				}
				else
				{
					// A literal "message" wins; otherwise "loc" names a string resource, and an
					// identifier of 0 means no such resource, so the name itself is shown.
					if(payload.has("loc"))
					{
						String loc_name = payload.getString("loc");
						int message_id = context.getResources().getIdentifier(loc_name, "string", context.getPackageName());
						
						if(message_id == 0)
						{
							message = loc_name;
						}
						else
						{
							if(payload.has("loc_args"))
							{
								JSONArray json_array = payload.getJSONArray("loc_args");
								String[] args = new String[json_array.length()];
								
								for(int i = 0; i < json_array.length(); i++)
								{
									args[i] = json_array.getString(i);
								}
								
								// The array entries are format arguments, e.g. a resource "Found
								// %1$s" with loc_args ["gold"] gives "Found gold".
								message = context.getResources().getString(message_id, (Object[]) args);
							}
							else
							{
								message = context.getResources().getString(message_id);
							}
						}
					}
				}
				
				MabLog.msg("MabPushNotificationReceiver OnPushRecieved.listenerCount() = " + OnPushRecieved.listenerCount());
								
				// With a listener present the title, message and icons are parsed but unused; the
				// listener gets only the deep link, which is "" when the payload had none.
				if(OnPushRecieved.listenerCount() > 0)
				{
					OnPushRecieved.trigger(deep_link);
				}
				else
				{
					
					Intent launch_intent;
					try 
					{
						// The activity name must be a fully qualified class name; an unknown one
						// falls back to the package's launcher intent.
						Class<?> cls = Class.forName(activity);
						launch_intent = new Intent(context, cls);
					} 
					catch (ClassNotFoundException e) 
					{
						MabLog.msg("MabPushNotificationReceiver Failed to find class for activity: " + activity + ", using getLaunchIntentForPackage instead");
						launch_intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					}
					
					// add the deep link to the launch intent
					if(!deep_link.isEmpty())
					{
						MabLog.msg("MabPushNotificationReceiver Deep link in push - " + deep_link);
						// Setting the link as data with ACTION_VIEW lets the opened activity read
						// it from its intent.
						launch_intent.setData(android.net.Uri.parse(deep_link));
						launch_intent.setAction(Intent.ACTION_VIEW);
						
					}
										
					PendingIntent content_intent = PendingIntent.getActivity(context, 0, launch_intent, 0);
					
					// Set up the notification.
					NotificationCompat.Builder notification =  new NotificationCompat.Builder(context)
						.setAutoCancel(auto_clear)
						.setDefaults(defaults)
						.setContentTitle(title)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.setContentText(message)
						.setContentInfo(badge_number)
						.setContentIntent(content_intent);
					
					// Set small icon.
					if(small_icon != null && !small_icon.isEmpty())
					{
						// A drawable name is resolved at runtime, so it must match a resource in
						// this package.
						int small_id = context.getResources().getIdentifier(small_icon, "drawable", context.getPackageName());
						notification.setSmallIcon(small_id);
					}
					
					else
					{
						MabLog.msg("MabPushNotificationReceiver A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");
					}

					if(large_icon != null && !large_icon.isEmpty())
					{
						int large_id = context.getResources().getIdentifier(large_icon, "drawable", context.getPackageName());
						
						// An identifier of 0 means no drawable has that name, and the large icon
						// is then skipped.
						if(large_id != 0)
						{
							Bitmap large_icon_bitmap = BitmapFactory.decodeResource(context.getResources(), large_id);
							
							notification.setLargeIcon(large_icon_bitmap);
						}
					}
					
					// Without this key, whether a default sound plays depends only on the defaults
					// flags.
					if(payload.has("sound"))
					{
						// The sound's path within this app's resources, e.g. "raw/gift"
						Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).authority(context.getPackageName()).path(payload.getString("sound")).build();
						notification.setSound(uri);
					}
					
					// Posting with an id already on screen updates that notification in place.
					notification_manager.notify(notification_id, notification.build());

					MabLog.msg("MabPushNotificationReceiver Notification created");
				}
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				e.printStackTrace();
				MabLog.msg("MabPushNotificationReceiver error:" + e.toString());
				return;
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				MabLog.msg("MabPushNotificationReceiver error:" + e.toString());
				return;
			}
			
			catch (Exception e)
			{
				MabLog.msg("MabPushNotificationReceiver error:" + e.toString());
				return;
			}
			
			// Reached only when every step above succeeded, since each catch returns first.
			setResultCode(Activity.RESULT_OK);
		}
	}
}
