/*
 * Forwards the engine's analytics calls to the Kontagent SDK. Init stores the app key, the revenue
 * event name and a mode string, and sets SDK debug logging; it must run before any other method,
 * since they all read those fields. Each event method builds a fresh string map, adds the category
 * keys and then either reports revenue or sends a custom event. Only the int variant reports
 * revenue for the revenue event name; the float, string and JSON variants log an error for it and
 * send nothing. The Bundle variants copy each bundle entry into a JSONObject and pass it to the
 * matching JSON variant.
 */
package com.galvarex;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends game analytics to Kontagent. A category such as "a/b/c" becomes st1..st3, and event
 * payloads go in "data" as Base64 of their JSON text.
 */
public class KontagentAnalyticsProvider implements AnalyticsProvider
{
    private MabActivity mActivity;
    private String mAppKey;
	private String mRevenueEventKey;
    private String mtestMode;
    /**
     * A constant false, so Init always turns Kontagent debug output off.
     */
    private static boolean ENABLE_LOGGING = false;

    public void Init(String appkey, boolean testMode, String revenue_event_key)
    {
		mActivity = MabActivity.getInstance();
		mAppKey = appkey;
		mRevenueEventKey = revenue_event_key;
		
		// The mode string chosen here is passed unchanged to startSession.
		if(testMode)
		{
			mtestMode = "test";
		}
		else 
		{
			mtestMode = "production";
		}
		
		if(ENABLE_LOGGING)
			com.kontagent.Kontagent.enableDebug();
		else
			com.kontagent.Kontagent.disableDebug();
    }

    @Override
    public void StartSession()
    {
		// Reads mAppKey, mActivity and mtestMode, so Init must have run first or these are still
		// null.
		com.kontagent.Kontagent.startSession(mAppKey, mActivity, mtestMode);
				
		try 
        {
            // Looks up the app's own package with flags 0, and sends its version name as "v_maj".
            PackageInfo pinfo = MabActivity.getInstance().getBaseContext( ).getPackageManager( ).getPackageInfo( MabActivity.getInstance().getBaseContext( ).getPackageName(), 0 );
            HashMap<String, String> params = new HashMap<String, String>();
            params.put( "v_maj", pinfo.versionName );
            
            com.kontagent.Kontagent.sendDeviceInformation(params);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
        	// If the package lookup fails, device information is still sent, but with a null map
        	// instead of a version.
        	com.kontagent.Kontagent.sendDeviceInformation(null);
        }    	
    }
    
    @Override
    public void EndSession()
    {
    	com.kontagent.Kontagent.stopSession();
    } 
    
    @Override
    public void Event(String event_name, String optional_category)
    {
		HashMap<String, String> params = new HashMap<String, String>();
		KontagentParseCategoryIntoHashMap(params, optional_category);
    	com.kontagent.Kontagent.customEvent(event_name,params);
    }

    @Override
    public void EventWithIntArg(String event_name, String key, int value, String optional_category)
    {
		HashMap<String, String> params = new HashMap<String, String>();
		KontagentParseCategoryIntoHashMap(params, optional_category);
    	// The name must match exactly. If the revenue key was never set, equals(null) is false and
    	// every event takes the custom-event path.
    	if(event_name.equals(mRevenueEventKey))
    	{
			// With an empty category, split gives one empty part, so the map holds st1="" as well
			// as tu="direct".
			if(optional_category.length()==0)
				params.put("tu", "direct");
    		com.kontagent.Kontagent.revenueTracking(value,params);
    	}
    	else
    	{
    		// The int stays unquoted, so key "score" with 42 gives {"score":42}.
    		String json = "{\"" + key + "\":" + value + "}";
    		String encoded_data = KontagentBase64Encode(json);
    		params.put("data", encoded_data);
    		com.kontagent.Kontagent.customEvent(event_name,params);
		}
    }

    @Override
    public void EventWithFloatArg(String event_name, String key, float value, String optional_category)
    {
		if(event_name.equals(mRevenueEventKey))
    	{
			MabLog.err("Kontagent Revenue Event must be int value");
    	}
		else
		{
			HashMap<String, String> params = new HashMap<String, String>();
			KontagentParseCategoryIntoHashMap(params, optional_category);
			// The float is written as quoted text, so 1.5f gives {"k":"1.5"}.
			String json = "{\"" + key + "\":\"" + value + "\"}";
			String encoded_data = KontagentBase64Encode(json);
			params.put("data", encoded_data);
			com.kontagent.Kontagent.customEvent(event_name,params);
		}
    }

    @Override
    public void EventWithStringArg(String event_name, String key, String value, String optional_category)
    {
		if(event_name.equals(mRevenueEventKey))
    	{
			MabLog.err("Kontagent Revenue Event must be int value");
    	}
		else
		{
	        HashMap<String, String> params = new HashMap<String, String>();
			KontagentParseCategoryIntoHashMap(params, optional_category);
			// The value is quoted like the float variant's, so "hello" gives {"k":"hello"}.
			String json = "{\"" + key + "\":\"" + value + "\"}";
			String encoded_data = KontagentBase64Encode(json);
			params.put("data", encoded_data);
			com.kontagent.Kontagent.customEvent(event_name,params);
		}
	}

    public void EventWithBundle(String event_name, Object params, String optional_category)
	{
		// The cast throws ClassCastException if params is not a Bundle.
		Bundle the_bundle = (Bundle) params;
		JSONObject json_params = new JSONObject();
		try 
		{
			for (String key : the_bundle.keySet()) 
			{
				Object value = the_bundle.get(key);
				// If put throws, the loop stops at that key, but the entries already copied are
				// still sent below.
				json_params.put(key, value);
			}	
		} 
		catch (JSONException e) 
		{
			MabLog.err("KontagentAnalyticsProvider.EventWithBundle");
			e.printStackTrace();
		}
		
		// Going through the JSON variant means the revenue-name check applies here too.
		this.EventWithJSONArg(event_name, json_params, optional_category);
	}

	public void KontagentEventWithBundle(String event_name, Object params, String optional_category, int value, int level)
	{
		Bundle the_bundle = (Bundle) params;
		JSONObject json_params = new JSONObject();
		try 
		{
			for (String key : the_bundle.keySet()) 
			{
				Object value2 = the_bundle.get(key);
				json_params.put(key, value2); 
			}	
		} 
		catch (JSONException e) 
		{
			MabLog.err("KontagentAnalyticsProvider.EventWithBundle");
			e.printStackTrace();
		}
		
		// value and level pass through unchanged; the JSON variant clamps and filters them.
		this.KontagentEventWithJSONArg(event_name, json_params, optional_category, value, level);
	}

    @Override
    public void EventWithJSONArg(String event_name, JSONObject json, String optional_category)
	{
		if(event_name.equals(mRevenueEventKey))
    	{
			MabLog.err("Kontagent Revenue Event must be int value");
    	}
		else
		{
	        HashMap<String, String> params = new HashMap<String, String>();
			KontagentParseCategoryIntoHashMap(params, optional_category);
			String json_str = json.toString();
			String encoded_data = KontagentBase64Encode(json_str);
			params.put("data", encoded_data);
			com.kontagent.Kontagent.customEvent(event_name,params);
		}
	}

	public void KontagentEventWithJSONArg(String event_name, JSONObject json, String optional_category, int value, int level)
	{
		if(event_name.equals(mRevenueEventKey))
    	{
			MabLog.err("Kontagent Revenue Event must be int value");
    	}
		else
		{
	        HashMap<String, String> params = new HashMap<String, String>();
			KontagentParseCategoryIntoHashMap(params, optional_category);
			String json_str = json.toString();
			String encoded_data = KontagentBase64Encode(json_str);
			params.put("data", encoded_data);
			// A negative value leaves "v" out, so callers can pass -1 to send no value.
			if(value>=0)
			{
				params.put("v", Integer.toString(value));
			}
			// Above 255 is clamped, so 300 logs an error and sends l=255; a negative level leaves
			// "l" out entirely.
			if(level>255)
			{
				MabLog.err("Kontagent l parameter must be between 0-255");
				level=255;
			}
			if(level>=0)
			{
				params.put("l", Integer.toString(level));
			}
			com.kontagent.Kontagent.customEvent(event_name,params);
		}
	}
    
    
	// splits "category1/category2/category3" into the st1, st2 and st3 values (at most three)
	private void KontagentParseCategoryIntoHashMap(HashMap<String, String> paramMap, String event_categories)
	{
		// split drops trailing empty parts, so "a/b/" sets only st1 and st2. "a//c" sets st2="".
		// In "a/b/c/d", "d" is ignored.
		String[] categories = event_categories.split("/");
		for (int i = 0; i < 3 && i < categories.length; i++)
		{
			paramMap.put("st" + (i + 1), categories[i]);
		}
	}
	
    /**
     * Every "data" value is therefore Base64 of the JSON text, on one line.
     */
    private String KontagentBase64Encode(String input)
    {
	 	// Base64 of the UTF-8 bytes, with no line breaks
	 	return android.util.Base64.encodeToString(input.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
	 }

	private void KontagentMonetisationEvent(int cost)
	{
	    // Reports the cost as revenue with a null map, so it sends no st or tu keys.
	    com.kontagent.Kontagent.revenueTracking(cost, null);
	}
}
