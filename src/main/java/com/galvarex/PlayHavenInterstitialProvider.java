/*
 * Bridges an ad SDK's interstitial placements to native engine code, identified by a long handle.
 * Content requests are kept in a shared map keyed by slot name. Cache builds and preloads a
 * request on the main looper, Show sends a preloaded one, and the SDK's listener callbacks remove
 * finished requests and forward each event to native code on the render thread. Initialise must
 * run first: it sets credentials, then on the main looper opens a session and subscribes to resume
 * and pause. A purchase started from an interstitial waits in current_purchase until a Track
 * method reports the billing result for the same product.
 */
package com.galvarex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.purchases.PHPublisherIAPTrackingRequest;

import java.util.concurrent.ConcurrentHashMap;

import v2.com.playhaven.configuration.PHConfiguration;
import v2.com.playhaven.listeners.PHContentRequestListener;
import v2.com.playhaven.listeners.PHPurchaseListener;
import v2.com.playhaven.model.PHContent;
import v2.com.playhaven.model.PHError;
import v2.com.playhaven.model.PHPurchase;
import v2.com.playhaven.requests.content.PHContentRequest;
import v2.com.playhaven.requests.open.PHOpenRequest;
import v2.com.playhaven.requests.open.PHSession;
import v2.com.playhaven.views.interstitial.PHCloseButton;

public class PlayHavenInterstitialProvider implements PHContentRequestListener, PHPurchaseListener
{
	/**
	 * Handle passed to every native callback. The queued runnables read this field when they run,
	 * so any that run after Destroy pass 0.
	 */
	private long thiz;
	private MabActivity activity;
	private Handler handler;
	/** Concurrent, as the engine's thread and the main looper both change it */
	private ConcurrentHashMap<String, PHContentRequest> requests;
	/**
	 * Applied only to requests that Cache creates after SetCloseBtnImg has loaded it; requests
	 * already in the map keep the button they were given.
	 */
	private Bitmap close_button = null;
	/**
	 * Set by onMadePurchase and cleared once a Track method reports a result for the same product.
	 * While it is set, onDismissedContent withholds its dismissed notice and the Track method
	 * sends it instead.
	 */
	private PHPurchase current_purchase = null;
	/**
	 * True from the session start that Initialise posts until the next onPause, so the first
	 * onResume after setup does not open a second session.
	 */
	private boolean initialising = false;
	
	public PlayHavenInterstitialProvider(long native_thiz)
	{
		thiz = native_thiz;
		activity = MabActivity.getInstance();
		handler = new Handler(Looper.getMainLooper());
		requests = new ConcurrentHashMap<String, PHContentRequest>();
	}
	
	/**
	 * Cancels every request not yet Done and drops the lifecycle hooks; the map itself is left as
	 * it is.
	 */
	public void Destroy()
	{
		thiz = 0;
		
		for(PHContentRequest request : requests.values())
		{
			if(request.getCurrentState()!=PHContentRequest.PHRequestState.Done)
			{
				request.cancel();
			}
		}
		
		MabActivity.OnResume.remove(this, "onResume");
		MabActivity.OnPause.remove(this, "onPause");
	}
	
	public void Initialise( final String _appToken, final String _secret)
	{
		MabLog.msg("PlayHavenInterstitialProvider.Initialise");
		
		// Credentials go both into the v2 configuration and into the older PHConfig statics,
		// because this class uses request types from both packages.
		PHConfiguration config = new PHConfiguration();
		config.setCredentials(activity, _appToken, _secret);
		PHConfig.token = _appToken;
		PHConfig.secret = _secret;
		
		handler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				MabLog.msg("PlayHavenInterstitialProvider.OnResume - start session");
				
				PHSession.register(activity);
				
				PHOpenRequest open = new PHOpenRequest();
				open.send(activity);
				
				// Set before the resume hook is added, so the onResume that follows setup skips
				// opening another session.
				initialising = true;
		
				MabActivity.OnResume.add( PlayHavenInterstitialProvider.this, "onResume", true );
				MabActivity.OnPause.add( PlayHavenInterstitialProvider.this, "onPause", true );
			}
		});
	}
	
	/**
	 * Example: a dismissal 1500 ms ago makes didDismissContentWithin(2000) true, so no session
	 * starts; a dismissal 3000 ms ago registers and sends a new open request.
	 */
	public void onResume()
	{
		// don't restart session after auto init
		if( !initialising )
		{
			// don't restart session right after an interstitial was dismissed
			if( PHContentRequest.didDismissContentWithin(2000) )
			{
				MabLog.msg("PlayHavenInterstitialProvider.OnResume - dismissed interstitial");
			}
			else
			{
				MabLog.msg("PlayHavenInterstitialProvider.OnResume - app resume");
				
				{
					PHSession.register(activity);
					
					PHOpenRequest open = new PHOpenRequest();
					open.send(activity);
				}
			}
		}
	}
	
	public void onPause()
	{
		MabLog.msg("PlayHavenInterstitialProvider.OnPause");
		PHSession.unregister(activity);
		// Cleared here so that every later resume can restart the session.
		initialising = false;
	}
	
	/**
	 * A request in any state other than Done or Initialized is treated as in progress and kept,
	 * and nothing new is made. A Done or Initialized request is dropped and replaced. The new
	 * request only enters the map when the posted runnable runs. Until then requests.get returns
	 * null, and a second Cache call in that window posts another request that overwrites the
	 * first.
	 */
	public void Cache( final String slot )
	{
		MabLog.msg("PlayHavenInterstitialProvider.Cache( "+slot+" )");
		
		PHContentRequest request = requests.get(slot);
		if( request != null )
		{
			if( request.getCurrentState() != PHContentRequest.PHRequestState.Done
				&& request.getCurrentState() != PHContentRequest.PHRequestState.Initialized )
			{
				MabLog.msg("PlayHavenInterstitialProvider - Request already exists");
				return;
			}
			else
			{
				requests.remove(slot);
			}
		}
		
		MabLog.msg("PlayHavenInterstitialProvider - Making new Request");
		
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				PHContentRequest request = new PHContentRequest( slot );
				request.setOnContentListener(PlayHavenInterstitialProvider.this);
				request.setOnPurchaseListener(PlayHavenInterstitialProvider.this);
				
				
				if(close_button!=null)
				{
					request.setCloseButton(close_button, PHCloseButton.CloseButtonState.Down);
					request.setCloseButton(close_button, PHCloseButton.CloseButtonState.Up);
				}
				
				request.preload( activity );
				// Stored only after preload has started, on the main looper.
				requests.put(slot, request);
				
			}
		});
		
	}
	
	/**
	 * Returns true only when the slot's request is Preloaded. The send is posted to the main
	 * looper, so true means the display is queued, not yet shown. A missing or unready slot
	 * returns false and starts no caching.
	 */
	public boolean Show( final String slot )
	{
		MabLog.msg("PlayHavenInterstitialProvider.Show( "+slot+" )");
		
		final PHContentRequest content = requests.get(slot);
		if( content != null && content.getCurrentState() == PHContentRequest.PHRequestState.Preloaded )
		{
			handler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					content.send(activity);
				}
			});
			return true;
		}
		
		return false;
	}
	
	/**
	 * For a missing slot, calls Cache as a side effect, so polling IsReady also starts loading. A
	 * request that exists but is not yet Preloaded returns false without a new Cache.
	 */
	public boolean IsReady( final String slot )
	{
		final PHContentRequest content = requests.get(slot);
		if( content != null  )
		{
			MabLog.msg("PlayHavenInterstitialProvider.IsReady( "+slot+" ) = " + content.getCurrentState() );
			return content.getCurrentState() == PHContentRequest.PHRequestState.Preloaded;
		}
		else
		{
			Cache(slot);
			MabLog.msg("PlayHavenInterstitialProvider.IsReady( "+slot+" ) = no content" );
			return false;
		}
	}
	
	/**
	 * Only removes the map entry; the request is not cancelled, so its later callbacks still reach
	 * native code.
	 */
	public void Clear( final String slot )
	{
		final PHContentRequest content = requests.get(slot);
		if( content != null )
		{
			MabLog.msg("PlayHavenInterstitialProvider.Clear( "+slot+" )" );
			requests.remove(slot);
		}
		else
		{
			MabLog.msg("PlayHavenInterstitialProvider.Clear( "+slot+" ) = no request" );
		}
	}
	
	/**
	 * Cancels and clears all pending requests first. Then, on the main looper, a pending purchase
	 * for the same product is reported as Bought and cleared, and the dismissed notice that
	 * onDismissedContent withheld is sent. The tracking request is sent whether or not a purchase
	 * matched.
	 */
	public void TrackIAPPurchaseSuccess(final String product)
	{
		MabLog.msg("PlayHavenInterstitialProvider.TrackIAPPurchaseSuccess("+product+")");
		
		for(PHContentRequest request : requests.values())
		{
			if(request.getCurrentState()!=PHContentRequest.PHRequestState.Done)
			{
				request.cancel();
			}
		}
		requests.clear();
		
		handler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				if( current_purchase != null && current_purchase.product.equals(product))
				{
					current_purchase.reportAndroidBillingResult(PHPurchase.AndroidBillingResult.Bought, activity);
					current_purchase = null;
					
					activity.runOnRenderThread(new Runnable()
					{
						@Override
						public void run()
						{
							nativePlayHavenDismissed(thiz);
						}
					});
				}
				
				 PHPublisherIAPTrackingRequest request = new PHPublisherIAPTrackingRequest(activity, product, 1, com.playhaven.src.publishersdk.content.PHPurchase.Resolution.Buy);
				 request.send();
			}
		});
	}

	/**
	 * Same flow as the success path, reporting Failed and Error, but the pending requests are left
	 * alone.
	 */
	public void TrackIAPPurchaseFailure(final String product)
	{
		MabLog.msg("PlayHavenInterstitialProvider.TrackIAPPurchaseFailure("+product+")");
		
		handler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				if( current_purchase != null && current_purchase.product.equals(product))
				{
					current_purchase.reportAndroidBillingResult(PHPurchase.AndroidBillingResult.Failed, activity);
					current_purchase = null;
					
					activity.runOnRenderThread(new Runnable()
					{
						@Override
						public void run()
						{
							nativePlayHavenDismissed(thiz);
						}
					});
				}
				 
				PHPublisherIAPTrackingRequest request = new PHPublisherIAPTrackingRequest(activity, product, 1, com.playhaven.src.publishersdk.content.PHPurchase.Resolution.Error);
				request.send();
			}
		});
	}

	/**
	 * Same flow, reporting Cancelled and Cancel, with the pending requests left alone.
	 */
	public void TrackIAPPurchaseCancelled(final String product)
	{
		MabLog.msg("PlayHavenInterstitialProvider.TrackIAPPurchaseCancelled("+product+")");
		
		handler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				if( current_purchase != null && current_purchase.product.equals(product))
				{
					current_purchase.reportAndroidBillingResult(PHPurchase.AndroidBillingResult.Cancelled, activity);
					current_purchase = null;
					
					activity.runOnRenderThread(new Runnable()
					{
						@Override
						public void run()
						{
							nativePlayHavenDismissed(thiz);
						}
					});
				}
				
				PHPublisherIAPTrackingRequest request = new PHPublisherIAPTrackingRequest(activity, product, 1, com.playhaven.src.publishersdk.content.PHPurchase.Resolution.Cancel);
				request.send();
			}
		});
	}
	
	/**
	 * Resource id that SetCloseBtnImg decodes; it has to be set before that call.
	 */
	public static int CloseBtnImgResource = 0;
	/**
	 * On failure close_button keeps its previous value and the error is only logged.
	 */
	public void SetCloseBtnImg()
	{
		try
    	{
    		close_button=BitmapFactory.decodeResource(activity.getResources(), CloseBtnImgResource);
    	}
    	catch(Exception e)
    	{
    		MabLog.msg("PlayHavenInterstitialProvider Unable to load close button image" );
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Each SDK event that this class forwards crosses to the render thread before reaching native
	 * code.
	 */
	@Override
	public void onSentContentRequest(PHContentRequest request) 
	{
		MabLog.msg("PlayHavenInterstitialProvider.onSentContentRequest");
		activity.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativePlayHavenContentRequested(thiz);
			}
		});
	}
	
	@Override
	public void onReceivedContent(PHContentRequest request, PHContent notification) 
	{
		MabLog.msg("PlayHavenInterstitialProvider.onReceivedContent");
		activity.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativePlayHavenContentReceived(thiz);
			}
		});
	}
	
	
	@Override
	public void onWillDisplayContent(PHContentRequest request, PHContent content) 
	{
		MabLog.msg("PlayHavenInterstitialProvider.onWillDisplayContent");
	}
	
	@Override
	public void onDisplayedContent(PHContentRequest request, PHContent content) 
	{
		MabLog.msg("PlayHavenInterstitialProvider.onDisplayedContent");
		activity.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativePlayHavenStarted(thiz);
			}
		});
	}
	
	@Override
	public void onDismissedContent(PHContentRequest request, PHContentRequest.PHDismissType type) 
	{
		MabLog.msg("PlayHavenInterstitialProvider.onDismissedContent");
		
		// The dismissed notice is withheld while a purchase is pending; the Track method that
		// resolves the purchase sends it.
		if(current_purchase==null)
		{
			activity.runOnRenderThread(new Runnable()
			{
				@Override
				public void run()
				{
					nativePlayHavenDismissed(thiz);
				}
			});
		}
		
		// A self-dismiss is also reported as a click, queued after the dismissed notice.
		if( type == PHContentRequest.PHDismissType.AdSelfDismiss )
		{
			activity.runOnRenderThread(new Runnable()
			{
				@Override
				public void run()
				{
					nativePlayHavenClicked(thiz);
				}
			});
		}
		
		// Freeing the slot lets the next Cache or IsReady make a fresh request.
		requests.remove(request.placement);
	}

	@Override
	public void onFailedToDisplayContent(PHContentRequest request, PHError error) 
	{
		MabLog.msg("PlayHavenInterstitialProvider.onFailedToDisplayContent");
		// The code is read on the callback's thread, so the runnable carries only a plain int.
		final int errorCode = error.getErrorCode();
		
		activity.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativePlayHavenFailed(thiz, errorCode);
			}
		});
		
		requests.remove(request.placement);
	}
	
	@Override
	public void onNoContent(PHContentRequest request) 
	{
		MabLog.msg("PlayHavenInterstitialProvider.onNoContent");
		activity.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativePlayHavenNoContent(thiz);
			}
		});
		
		requests.remove(request.placement);
	}
	
	@Override
	public void onMadePurchase(PHContentRequest request,PHPurchase purchase)
	{
		current_purchase = purchase;
		
		MabLog.msg("PlayHavenInterstitialProvider.onMadePurchase");
		activity.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativePlayHavenIAPRequest(thiz, current_purchase.product);
			}
		});
	}
	
	private native void nativePlayHavenContentRequested(long obj);
	private native void nativePlayHavenContentReceived(long obj);
	private native void nativePlayHavenStarted(long obj);
	private native void nativePlayHavenDismissed(long obj);
	private native void nativePlayHavenFailed(long obj, int errorCode );
	private native void nativePlayHavenNoContent(long obj );
	private native void nativePlayHavenClicked(long obj );
	private native void nativePlayHavenIAPRequest(long obj, String product );
}
