/*
 * Java half of a native push-notification object identified by the handle thiz. While the activity
 * is resumed it listens on the receiver's OnPushRecieved event, so pushes arriving then go to
 * native code instead of becoming notifications; OnPause and OnResume detach and reattach that
 * listener. Register asks the cloud service for a registration id on a background task with capped
 * backoff and hands a successful result to OnDeviceRegistration. Native callbacks are posted to
 * the render thread, and Destroy zeroes the handle and drops every subscription.
 */
package com.galvarex;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class MabPushNotifications
{
	/**
	 * Last id passed to OnDeviceRegistration; read again when the queued render-thread runnable
	 * runs.
	 */
	private String registration_id = null;
	/**
	 * Created lazily on the first registration attempt and reused for later retries.
	 */
	private GoogleCloudMessaging gcm = null;
	private String sender_id = null;
	/**
	 * Guards pause and resume so the listener is never added twice or removed when absent.
	 */
	private boolean event_attached = false;
    /**
     * Native handle passed back on every callback; runnables read the field when they run, so any
     * that run after Destroy pass 0.
     */
    private long thiz = 0;
	
	public MabPushNotifications(long thiz, String sender_id)
	{
    	this.sender_id = sender_id;
    	this.thiz = thiz;
    	
		// The listener is named by string and must match the OnPushRecieved method below.
		MabPushNotificationReceiver.OnPushRecieved.add(this, "OnPushRecieved");
		event_attached = true;
		
		MabActivity.OnPause.add(this, "OnPause");
		MabActivity.OnResume.add(this, "OnResume");
		
		MabLog.msg("MabPushNotifications::MabPushNotifications " + sender_id + ", event_attached: " + event_attached);
	}

	public void Destroy() {
		thiz = 0;
		MabPushNotificationReceiver.OnPushRecieved.remove(this, "OnPushRecieved");
		MabActivity.OnPause.remove(this, "OnPause");
		MabActivity.OnResume.remove(this, "OnResume");
	}
    /**
     * While paused, the receiver sees no listener from this object and posts a notification
     * instead.
     */
    public void OnPause()
    {
        MabLog.msg("MabPushNotifications::OnPause() event_attached:" + event_attached);
        
        // on pause remove our event if it is attached
        if(event_attached)
        {
            MabPushNotificationReceiver.OnPushRecieved.remove(this, "OnPushRecieved");
            event_attached = false;
        }
    }
    
    public void OnResume()
    {
        MabLog.msg("MabPushNotifications::OnResume() event_attached:" + event_attached);
        
        // on pause the event should have been removed, add it back into our event list
        if(event_attached == false)
        {
            MabPushNotificationReceiver.OnPushRecieved.add(this, "OnPushRecieved");
            event_attached = true;
        }
    }
    
    private void Register()
    {
        if(sender_id != null)
        {
            
            // The task is created and executed from the UI thread, as AsyncTask requires on older
            // Android releases.
            MabActivity.getInstance().runOnUiThread(new Runnable() 
            {

                @Override
                public void run() 
                {
                    new AsyncTask<Void,String,String>()
                    {
                        @Override
                        protected String doInBackground(Void... params)
                        {
                            MabLog.msg("MabPushNotifications::Register sender id: " + sender_id);
                            
                            // The delay doubles before each wait and caps at 120, so waits run 10,
                            // 20, 40, 80, then 120 s; fifty failures wait 5670 s in total.
                            int retry_delay = 5; // seconds
                            int retry_count = 50;
                            
                            for(int counter = 0; counter < retry_count; counter++)
                            {
                                MabLog.msg("MabPushNotifications::Register attempting to register #" + (counter+1));
                                
                                try
                                {
                                    if(gcm == null)
                                    {
                                        gcm = GoogleCloudMessaging.getInstance(MabActivity.getInstance().getApplication().getApplicationContext());
                                    }
                                
                                    // A successful call returns straight out of the loop with the
                                    // id.
                                    return gcm.register(sender_id);
                                }
                                catch (Exception ex)
                                {
                                    retry_delay*=2;
                                    
                                    if(retry_delay > 120)
                                    {
                                        retry_delay = 120;
                                    }
                                    
                                    MabLog.msg("MabPushNotifications::Register " + ex.toString() + ". Retrying in " + retry_delay + " s");
                                    
                                    // At most 120 × 1000 = 120000 ms, well within int range before
                                    // widening.
                                    long ms = retry_delay * 1000;
                        
                                    try 
                                    {
                                        // An interrupted sleep is ignored and the next attempt
                                        // starts at once.
                                        Thread.sleep(ms);
                                    } 
                                    catch (Exception e1) 
                                    {
                                    }
                                }
                            }
                            
                            MabLog.msg("MabPushNotifications::Register giving up");
                            return null;
                        }
                        
                        
                        @Override
                        protected void onPostExecute(String registration_id) 
                        {
                            // Null means every attempt failed, and native code is not told.
                            if(registration_id != null)
                            {
                                OnDeviceRegistration(registration_id);
                            }
                        }
                    }.execute(null, null, null);
                }
                
            });
                
            
        }
    }
    /**
     * Runs on the UI thread from onPostExecute, then forwards the id to native code on the render
     * thread.
     */
    public void OnDeviceRegistration(String params)
    {
    	registration_id = params;
    	MabLog.msg("MabPushNotifications::OnDeviceRegistration(): "+registration_id);
        MabActivity.getInstance().runOnRenderThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnDeviceRegistration(thiz, registration_id);
            }
        });
    }

    /**
     * Triggered by the receiver's event; the link is forwarded unchanged on the render thread.
     */
    public void OnPushRecieved(final String deep_link)
    {
        MabLog.msg("MabPushNotifications::OnPushRecieved(): "+deep_link);
        MabActivity.getInstance().runOnRenderThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnPushRecieved(thiz, deep_link);
            }
        });
    }

    /**
     * Implemented in native code, each taking the handle so it can find its native object.
     */
    private native void nativeOnDeviceRegistration(long thiz, String params);
	private native void nativeOnPushRecieved(long thiz, String params);
}
