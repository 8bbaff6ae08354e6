/*
 * Sends analytics events and app states to the shared Adobe ADMS measurement instance, passing
 * each call's data as a Hashtable of context values. Init stores the given keys and the current
 * activity, and the event methods each build a fresh table for every call.
 */
package com.galvarex;

import android.os.Bundle;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

public class OmnitureAnalyticsProvider 
{
	private String 	customer_key;
	private String 	secret;
	private MabActivity mActivity; 
	
	public void Init (String customer_key_, String secret_, String app_name)
	{
		customer_key = customer_key_;
		secret = secret_;	
		mActivity  = MabActivity.getInstance();
	}
	
	public void ResumeSession ()
	{
	}
	
	public void SuspendSession ()
	{
	}
	
	public void Event (String event_name)
	{
		
		Hashtable<String, Object> hash_table = new Hashtable<String, Object>();
		
		ADMS_Measurement.sharedInstance().trackEvents(event_name, hash_table);
	}
	
	public void EventWithBundle (String event_name, Object params)
	{
		Hashtable<String, Object> hash_table = new Hashtable<String, Object>();
		
		// params must be a Bundle; any other type makes this cast throw ClassCastException, and a
		// null params fails at keySet().
		Bundle bundle = (Bundle)params;
	
		for (String key : bundle.keySet())
		{
			Object value = bundle.get(key);
						
			// Hashtable rejects null values, so a Bundle entry holding null is left out.
			if (value != null)
				hash_table.put(key, value);
		}
		
		ADMS_Measurement.sharedInstance().trackEvents(event_name, hash_table);
	}
	
	public void TrackCustomAppState (String appState)
	{
		Hashtable<String, Object> hash_table = new Hashtable<String, Object>();
		// Every app state is sent with the same fixed context pair rather than with
		// caller-supplied data.
		hash_table.put("contextKey", "value");
		
		ADMS_Measurement.sharedInstance().trackAppState(appState, hash_table);		
	}
}
