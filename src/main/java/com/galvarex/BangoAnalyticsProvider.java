/*
 * Runs a Bango analytics session tied to the shared MabActivity: Init configures the library,
 * starts the session and subscribes to pause and resume events, whose handlers log and forward
 * each event, and Deinit ends the session and unsubscribes. Init must run before Deinit, because
 * Deinit uses the activity that Init stores.
 */
package com.galvarex;

public class BangoAnalyticsProvider
{
    /**
     * Static and true, so every instance passes it to the library before the session starts.
     */
    private static boolean testMode = true;
    private MabActivity activity;

    public BangoAnalyticsProvider()
    {

    }

    public void Init(String activityId)
    {
       activity = MabActivity.getInstance();
       // Configure the analytics library before starting the session
       com.b.a.a.b("AppStore");
       com.b.a.a.a("GameFull");
       com.b.a.a.a(10);
       com.b.a.a.b(false); 
       com.b.a.a.a(testMode);
       MabLog.msg("Bango StartSession");
       com.b.a.a.a(activity, activityId);

       // Follow the activity's pause and resume events
       MabActivity.OnPause.add(this, "onPause");
       MabActivity.OnResume.add(this, "onResume");
    }

    public void Deinit()
    {
       MabLog.msg("Bango EndSession");       
       com.b.a.a.a(activity);
       MabActivity.OnPause.remove(this, "onPause");
       MabActivity.OnResume.remove(this, "onResume");
       // Cleared after the session ends, so another Init is needed before reuse.
       activity = null;
    }    

    public void onPause()
    {
       MabLog.msg("Bango Pause"); 
       com.b.a.a.a();
    }
    
    public void onResume()
    {
       MabLog.msg("Bango Resume"); 
       com.b.a.a.b();
    }
}
