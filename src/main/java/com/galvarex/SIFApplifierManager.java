/*
 * Bridges a video-ad SDK to native engine code through a long handle. Initialise creates the SDK
 * instance on the UI thread and subscribes to resume, so the SDK follows the current activity. The
 * listener callbacks set the campaign flag that IsCampaignAvailable returns, and forward open,
 * close and unskipped completion to native code on the render thread. ShowImpact,
 * getDefaultRewardItemKey and OnResume go through the SDK's static instance, so Initialise has to
 * have run first.
 */
package com.galvarex;

import com.applifier.impact.android.ApplifierImpact;
import com.applifier.impact.android.IApplifierImpactListener;

import java.util.HashMap;

public class SIFApplifierManager implements IApplifierImpactListener
{
	/**
	 * False until onCampaignsAvailable. It is reset on init and on a failed fetch. Volatile, as
	 * the UI thread sets it and the engine's thread reads it.
	 */
	private volatile boolean campaign_available;
	private ApplifierImpact impact;
	/**
	 * Zeroed by Destroy; the queued runnables read it when they run.
	 */
	private long thiz;
	private MabActivity activity;
	
	public SIFApplifierManager( long native_thiz)
	{
		thiz = native_thiz;
		activity = MabActivity.getInstance();
	}
	
	public void Destroy()
	{
		thiz = 0;
		MabActivity.OnResume.remove( this, "OnResume" );
	}
	
	public void Initialise( final String _gameId, final boolean testMode )
	{
		MabLog.msg("SIFApplifierManager.Initialise(" + _gameId + ", " + testMode + ")");

		activity.runOnUiThread( new Runnable(){
			@Override
			public void run()
			{
				ApplifierImpact.setDebugMode( testMode );
				ApplifierImpact.setTestMode( testMode );			
				// Reset before the new instance is created, so a true left over from an earlier
				// init cannot outlive it.
				campaign_available = false;
				impact = new ApplifierImpact(activity,_gameId,SIFApplifierManager.this);
			}
		});
		
		MabActivity.OnResume.add( this, "OnResume" );
	}
	
	public boolean IsCampaignAvailable()
	{
		return campaign_available;
	}
	
	public void ShowImpact()
	{
		activity.runOnUiThread( new Runnable(){
			@Override
			public void run()
			{
				// The options turn off the offer screen and let the video follow the device
				// orientation.
				HashMap<String,Object> options = new HashMap<String,Object>();
				options.put("noOfferScreen", true);
		        options.put("useDeviceOrientationForVideo", true);        
		        ApplifierImpact.instance.showImpact(options);
			}
		});
	}
	
	public String getDefaultRewardItemKey()
	{
		MabLog.msg("SIFApplifierManager getDefaultRewardItemKey");
		return ApplifierImpact.instance.getDefaultRewardItemKey();
	}

	public void OnResume()
	{
		ApplifierImpact.instance.changeActivity(activity);
	}
	
	@Override
	public void onImpactOpen()
	{
		MabLog.msg("SIFApplifierManager onImpactOpen");
		activity.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeApplifierImpactOpened(thiz);
			}
		});
		
	}

	@Override
	public void onImpactClose()
	{
		MabLog.msg("SIFApplifierManager onImpactClose");
		activity.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeApplifierImpactClosed(thiz);
			}
		});
		
	}

	@Override
	public void onVideoStarted()
	{
		MabLog.msg("SIFApplifierManager onVideoStarted");
	}

	@Override
	public void onVideoCompleted(final String item, boolean skipped)
	{
		MabLog.msg("SIFApplifierManager onVideoCompleted");
				// A skipped video sends nothing to native code; only a full view passes on the
				// item key.
				if(!skipped)
				{
					activity.runOnRenderThread(new Runnable()
					{
						@Override
						public void run()
						{
							nativeApplifierImpactVideoCompleted(thiz,item);
						}
					});
				}
	}

	@Override
	public void onCampaignsAvailable()
	{
		MabLog.msg("SIFApplifierManager onCampaignsAvailable");
		campaign_available = true;
	}

	@Override
	public void onCampaignsFetchFailed()
	{
		MabLog.msg("SIFApplifierManager onCampaignsFetchFailed");
		campaign_available = false;
	}

	private native void nativeApplifierImpactOpened(long obj);
	private native void nativeApplifierImpactClosed(long obj);
	private native void nativeApplifierImpactVideoCompleted(long obj, String item);
}
