package com.galvarex;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Only one ad load runs at a time. Later Preload calls for other slots wait in a FIFO queue. This
 * object is the listener of every interstitial it creates, so load and fail callbacks advance that
 * queue.
 */
public class GoogleDFPInterstitialProvider extends AdListener
{
    /**
     * Native handle passed back on every callback. It is 0 before initialisation and after
     * Destroy, and callbacks then pass 0 as it stands.
     */
    private long thiz = 0;
    private MabActivity activity;
    
    private class DFPInterstitialRequest
    {
    	String slot_name;
    	String ad_unit_id;
    	Bundle parameters;
    	PublisherInterstitialAd interstitial;
    }
    
    /**
     * The single in-flight load, or null when idle. Preload starts it and OnAdRequestFinished
     * clears it.
     */
    private DFPInterstitialRequest current_request;
    /**
     * Queued requests get no interstitial object until they are dequeued and handed back to
     * Preload.
     */
    private LinkedList<DFPInterstitialRequest> pending_requests;
    /**
     * Keyed by slot name. An entry is added on the UI thread when loading starts, and removed when
     * loading fails or the slot is shown. Synchronized, as the engine's thread reads it too.
     */
    private Map<String, DFPInterstitialRequest> dfp_interstitials;

    
    // can be 0 if not yet initialised.
    GoogleDFPInterstitialProvider(long thiz) 
    {
	this.thiz = thiz;
	this.activity = MabActivity.getInstance();
	this.current_request = null;
	this.pending_requests = new LinkedList<DFPInterstitialRequest>();
	this.dfp_interstitials = Collections.synchronizedMap(new  HashMap<String, DFPInterstitialRequest>());
    }

    // thiz will now be 0.
    public void Destroy() 
    {
	this.thiz = 0;
    }
    
    /**
     * Returns true only when a load starts now. A slot that is already loaded, loading or queued
     * returns false, and so does a newly queued slot. Synchronized with OnAdRequestFinished, as the
     * engine's thread and the UI thread both start loads and change the queue.
     */
    public synchronized boolean Preload(final String slot_name, final String ad_unit_id, final Bundle parameters)
    {
    	// see if we already have an ad
    	if(dfp_interstitials.containsKey(slot_name)==true)
    	{
    		MabLog.msg("GoogleDFPInterstitialProvider.Preload(" + slot_name 
    				+ ")  - interstitial already exists");
    		return false;
    	}
    	else if(current_request!=null)
    	{
    		// TextUtils.equals treats two nulls as equal and never throws on null.
    		if(TextUtils.equals(current_request.slot_name, slot_name))
    		{
    			MabLog.msg("GoogleDFPInterstitialProvider.Preload(" + slot_name 
    					+ ")  - interstitial already requesting");
    			return false;
    		}
    		else
    		{
    			// see if slot is queued for a request
    			DFPInterstitialRequest []requests_array = this.pending_requests.toArray(
    					new DFPInterstitialRequest[this.pending_requests.size()]);
    			// Walks a snapshot array, so the queue is only read here.
    			for(int i = 0; i < this.pending_requests.size(); i++)
    			{
    				if(TextUtils.equals(requests_array[i].slot_name, slot_name))
    				{
    	    			MabLog.msg("GoogleDFPInterstitialProvider.Preload(" + slot_name 
    	    					+ ")  - interstitial already pending");
    					return false;
    				}
    			}
    			// add to the queue
    			DFPInterstitialRequest new_request = new DFPInterstitialRequest();
    			new_request.slot_name = slot_name;
    			new_request.ad_unit_id = ad_unit_id;
    			new_request.parameters = parameters;
    			this.pending_requests.add(new_request);
    			MabLog.msg("GoogleDFPInterstitialProvider.Preload(" + slot_name 
    					+ ")  - add to pending list");    			
    			return false;
    		}
    	}
        // Reaching here means nothing is in flight and the slot has no entry, so the load starts
        // at once.
        MabLog.msg("GoogleDFPInterstitialProvider.Preload(" + slot_name + ")  - requesting");

        // create a new interstial and make the request.
        this.current_request = new DFPInterstitialRequest();
        this.current_request.slot_name = slot_name;
        this.current_request.ad_unit_id = ad_unit_id;
        this.current_request.interstitial = new PublisherInterstitialAd(this.activity.getApplicationContext());
        final GoogleDFPInterstitialProvider provider = this;
        this.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	current_request.interstitial.setAdUnitId(ad_unit_id);
            	// Registering this provider routes onAdLoaded and onAdFailedToLoad to
            	// OnAdRequestFinished, which starts the next queued slot.
            	current_request.interstitial.setAdListener(provider);
		        // Create ad request.
		        PublisherAdRequest dfp_request = new PublisherAdRequest.Builder()
		        	.addNetworkExtrasBundle(AdMobAdapter.class, parameters)
		        	.build();
		        // Begin loading your interstitial.
		        current_request.interstitial.loadAd(dfp_request);
		        // add to interstitials list
		        dfp_interstitials.put(slot_name, current_request);
            }
        });
        return true;
    }

    /**
     * Static, so these flags are shared by all instances. IsReady resets them before every check.
     */
    static boolean isLoaded_call_complete = false;
    static boolean internal_is_ready = false;
    
    /**
     * Timeout in milliseconds for each wait: 3000 is 3 seconds.
     */
    private static int WAIT_FOR_IS_LOADED = 3000;
    
    /**
     * Blocks the caller while isLoaded runs on the UI thread. A slot with no entry or no
     * interstitial reports false.
     */
    public boolean IsReady(final String slot_name)
    {
    	boolean is_ready = false;
        MabLog.msg("GoogleDFPInterstitialProvider.IsReady(" + slot_name + ")");
    	if(dfp_interstitials.containsKey(slot_name)==false)
    	{
            MabLog.msg("GoogleDFPInterstitialProvider.IsReady(" + slot_name + ")  - no interstitial");
    	}
    	else
    	{
    	    final PublisherInterstitialAd dfp_interstitial = dfp_interstitials.get(slot_name).interstitial;
    		is_ready = false;
    		// Cleared before posting so a true left by an earlier check cannot be read back.
    		internal_is_ready = false;
    		isLoaded_call_complete = false;
    		if(dfp_interstitial!=null)
    		{
    			Runnable run = new Runnable()
            	{
    		    	@Override
    		    	public void run()
    		    	{
    		 			// Inside the Runnable, this is the Runnable itself, so both sides lock the
    		 			// same object as synchronized(run) below.
    		 			synchronized(this)
    		 			{
    		            	MabLog.msg("GoogleDFPInterstitialProvider.IsReady(" + slot_name + ") - check isLoaded");
    		    			internal_is_ready = dfp_interstitial.isLoaded();
    		    			isLoaded_call_complete = true;
    		    			this.notify();
    		 			}
    		    	}
    		    };
            	// run a runnable on the UI thread to check isLoaded
    	        MabLog.msg("GoogleDFPInterstitialProvider.IsReady(" + slot_name + ") - begin isLoaded runnable");
            	// On the UI thread itself, runOnUiThread runs this at once. The flag is then
            	// already true, and the loop below never waits.
            	this.activity.runOnUiThread(run);
            	// wait for the runnable to complete
            	synchronized(run)
            	{
		            // wait once for notify or timeout; retry only when interrupted
		            while (isLoaded_call_complete==false) 
		            {
		            	try 
		            	{
		                    MabLog.msg("GoogleDFPInterstitialProvider.IsReady(" + slot_name + ") - waiting for isLoaded");
		            		// wait for notify or timeout.
		            		run.wait(WAIT_FOR_IS_LOADED);
		                } 
		            	catch (InterruptedException e) 
		            	{
		                    MabLog.msg("GoogleDFPInterstitialProvider.IsReady(" + slot_name + ") - wait interrupted: " + e.getMessage());
		                    continue;
		                }
		            	// Stops after one wait, whether notified or timed out. A timeout leaves
		            	// internal_is_ready false, so the slot reports not ready.
		            	break;
		            }
            	}
            	// set the result
    			is_ready = internal_is_ready;
    		}
    	}

    	// return the interstitial ready state
    	return is_ready;
    }


    public void Show(final String slot_name)
    {
        MabLog.msg("GoogleDFPInterstitialProvider.Show(" +  slot_name + ")");
        // Looked up before the removal below, so the posted runnable still holds the ad after the
        // map entry is gone.
        final DFPInterstitialRequest request = this.dfp_interstitials.get(slot_name);
        // A slot that never loaded, failed to load or was already shown has nothing to show.
        if(request == null)
        {
            return;
        }
    	this.activity.runOnUiThread(new Runnable()
        {
	        @Override
	        public void run()
	        {
	            // Show ad
	        	request.interstitial.show();
	        }
	    });
        // remove added loaded interstitial
        dfp_interstitials.remove(slot_name);
    }
    

    // finish up the current request and queue up next
    public synchronized void OnAdRequestFinished(boolean is_success)
    {
        // A failed slot is removed so a later Preload can request it again. A loaded slot stays
        // until Show.
        MabLog.msg("GoogleDFPInterstitialProvider.OnAdRequestFinished");
        // on failure - remove failed interstitial
        if((is_success==false) && (dfp_interstitials.containsKey(current_request.slot_name)==true))
        {
        	dfp_interstitials.remove(current_request.slot_name);
        }
	    // Must be null before the Preload call below, otherwise Preload would queue the next
	    // request again instead of starting it.
	    this.current_request = null;
	    // step to next request
	    if(pending_requests.size()>0)
	    {
	    	// poll takes the oldest request, keeping FIFO order.
	    	DFPInterstitialRequest next_request = pending_requests.poll();
		    this.Preload(next_request.slot_name, next_request.ad_unit_id, next_request.parameters);
	    }
    }
    
    // note: these are all callbacks on the calling thread directly - not on the render thread

    @Override
    public void onAdLoaded()
    {
        MabLog.msg("GoogleDFPInterstitialProvider.onAdLoaded");
        // The native side is called on the render thread. thiz is read when the runnable runs, so
        // it reflects any later Destroy.
        this.activity.runOnRenderThread(new Runnable()
        {
	        @Override
	        public void run()
	        {
	        	nativeGoogleDFPInterstitialDidReceiveAd(thiz);
	        }
	    });
        OnAdRequestFinished(true);
    }

    @Override
    public void onAdFailedToLoad(int errorCode_)
    {
        MabLog.msg("GoogleDFPInterstitialProvider.onAdFailedToLoad");
        // The parameter is copied into a final local so the anonymous Runnable can capture it.
        final int error_code = errorCode_;
        this.activity.runOnRenderThread(new Runnable()
        {
	        @Override
	        public void run()
	        {
	        	nativeGoogleDFPDidFailToReceiveAdWithError(thiz, error_code);
	        }
	    });
        OnAdRequestFinished(false);
    }

    @Override
    public void onAdOpened()
    {
        MabLog.msg("GoogleDFPInterstitialProvider.onAdOpened");
        this.activity.runOnRenderThread(new Runnable()
        {
	        @Override
	        public void run()
	        {
	        	nativeGoogleDFPInterstitialWillPresentScreen(thiz);
	        }
	    });
    }

    @Override
    public void onAdClosed()
    {
        MabLog.msg("GoogleDFPInterstitialProvider.onAdClosed");
        this.activity.runOnRenderThread(new Runnable()
        {
	        @Override
	        public void run()
	        {
	        	nativeGoogleDFPInterstitialDidDismissScreen(thiz);
	        }
	    });
    }

    @Override
    public void onAdLeftApplication()
    {
        MabLog.msg("GoogleDFPInterstitialProvider.onAdLeftApplication");
        this.activity.runOnRenderThread(new Runnable()
        {
	        @Override
	        public void run()
	        {
	        	nativeGoogleDFPInterstitialWillLeaveApplication(thiz);
	        }
	    });
    }

    private native void nativeGoogleDFPDidFailToReceiveAdWithError(long thiz, int errorCode);
    private native void nativeGoogleDFPInterstitialDidDismissScreen(long thiz);
    private native void nativeGoogleDFPInterstitialDidReceiveAd(long thiz);
    private native void nativeGoogleDFPInterstitialWillLeaveApplication(long thiz);
    private native void nativeGoogleDFPInterstitialWillPresentScreen(long thiz);
}
