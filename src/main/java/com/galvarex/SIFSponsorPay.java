/*
 * Bridges Fyber rewarded video to native code identified by a long handle. Initialise stores the
 * credentials, starts the SDK on the UI thread and subscribes OnActivityResult. PreloadVideo
 * requests a video, and its callback stores the offer intent and availability and reports
 * readiness. ShowVideo launches the stored intent for a result; OnActivityResult then clears it,
 * reports a reward on CLOSE_FINISHED and reports the close on every result with this request code.
 * Native notifications go through the render thread with whatever handle is current when they run.
 */
package com.galvarex;

import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.utils.FyberLogger;

public class SIFSponsorPay {
	/**
	 * Lets OnActivityResult pick the video activity's result out of others delivered to the
	 * activity.
	 */
	private static final int SP_REQUEST_CODE = 59021;
	
	private MabActivity activity;
	private long thiz;
	
	private String app_id;
	private String security_token;
	private boolean testing = false;
	
	/**
	 * Set by the request callback and cleared by OnActivityResult; IsVideoReady returns it.
	 */
	private boolean offers_available;
	private Intent intent;
	
	/**
	 * Static, so every instance shares it; OnVideoReady writes it and the posted runnable reads
	 * it.
	 */
	private static boolean videoReady = false;
	
	public SIFSponsorPay(long _thiz) {
		thiz = _thiz;
		activity = MabActivity.getInstance();
		
		intent = null;
		offers_available = false;
	}
	
	public void Initialise(String _app_id, String _security_token, boolean _testing)
	{
		app_id = _app_id;
		security_token = _security_token;
		testing = _testing;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FyberLogger.enableLogging(testing);

				try {
					Fyber.with(app_id, MabActivity.getInstance())
						.withSecurityToken(security_token)
						.start(); 
				} catch (RuntimeException e) {
					MabLog.msg("SIFSponsorPay.java - Constructor, Exception thrown: " + e.getLocalizedMessage());
				}
			}
		});
		
		// Subscribes by method name, so OnActivityResult must keep its name and signature.
		activity.OnActivityResult.add(this, "OnActivityResult");
	}
	
	/**
	 * Clears the handle and stops hearing activity results. Render-thread callbacks that run
	 * afterwards pass 0.
	 */
	public void Destroy()
	{
		thiz = 0;
		activity.OnActivityResult.remove(this, "OnActivityResult");
	}
	
	public void StartSession() {
		// Repeats Initialise's start call with the stored credentials, so Initialise must run
		// first or app_id and security_token are null.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					MabLog.msg("SIFSponsorPay.java - StartSession");
					Fyber.with(app_id, MabActivity.getInstance())
						.withSecurityToken(security_token)
						.start(); 
				} catch (RuntimeException e) {
					MabLog.msg("SIFSponsorPay.java - StartSession() Exception thrown: " + e.getLocalizedMessage());
				}
			}
		});
	}
	
	public void PreloadVideo() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MabLog.msg("SIFSponsorPay.java - PreloadVideo");
				// The result arrives in requestCallback, which sets intent and offers_available.
				RewardedVideoRequester.create(requestCallback)
				  .notifyUserOnCompletion(false)
				  .request(MabActivity.getInstance());
			}
		});
	}
	
	public boolean IsVideoReady() {
		MabLog.msg("SIFSponsorPay.java - IsVideoReady : " + offers_available);
		return offers_available;
	}
	
	public boolean ShowVideo() {
		// The result reflects intent on the calling thread; the UI runnable checks it again, so
		// nothing launches unless intent is still set when it runs.
		boolean ret_val = (intent != null);
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (intent != null ) {
					MabActivity.getInstance().startActivityForResult(intent, SP_REQUEST_CODE);
				}
			}
		});
		
		return ret_val;
	}
	
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SP_REQUEST_CODE:
				// A null result Intent gives a null status, which counts as not finished.
				String status = (data != null) ? data.getStringExtra("ENGAGEMENT_STATUS") : null;
				MabLog.msg("SIFSponsorPay - activity result, status="+status);
				
				// Each offer intent is used only once, so PreloadVideo must run again before the
				// next ShowVideo returns true.
				intent = null;
				offers_available = false;
				
				// Only CLOSE_FINISHED grants the reward, and the reward is posted before the
				// close.
				if ("CLOSE_FINISHED".equals(status)) {
					OnRewardReceived();
				}
				
				OnVideoClosed();
				break;
		}
	}
	
	/** Core implementation of the request callback */
	private RequestCallback requestCallback = new RequestCallback() {
		
		@Override
		public void onAdAvailable(Intent intent) {
			MabLog.msg("SIFSponsorPay - onAdAvailable() - intent available");
			
			// SIFSponsorPay.this is needed because the parameter hides the intent field.
			SIFSponsorPay.this.intent = intent;
			SIFSponsorPay.this.offers_available = true;
			
			SIFSponsorPay.this.OnVideoReady(SIFSponsorPay.this.offers_available);
		}
		
		@Override
		public void onAdNotAvailable(AdFormat adFormat) {
			MabLog.msg("SIFSponsorPay - onAdNotAvailable() - no offers for the moment");

			// No offer and a request error both clear the stored intent and report not ready.
			SIFSponsorPay.this.intent = null;
			SIFSponsorPay.this.offers_available = false;
			
			SIFSponsorPay.this.OnVideoReady(SIFSponsorPay.this.offers_available);
		}
		
		@Override
		public void onRequestError(RequestError requestError) {
			MabLog.msg("SIFSponsorPay - onRequestError() - an error occurred: " + requestError.getDescription());

			SIFSponsorPay.this.intent = null;
			SIFSponsorPay.this.offers_available = false;
			
			SIFSponsorPay.this.OnVideoReady(SIFSponsorPay.this.offers_available);
		}
	};
	
	private static native void nativeRewardReceived(long thiz);
	public void OnRewardReceived() {
		activity.runOnRenderThread(new Runnable() {
			@Override
			public void run() {
				nativeRewardReceived(thiz);
			}
		});
	}
	
	private static native void nativeVideoClosed(long thiz);
	public void OnVideoClosed() {
		activity.runOnRenderThread(new Runnable() {
			@Override
			public void run() {
				nativeVideoClosed(thiz);
			}
		});
	}
	
	private static native void nativeVideoReady(long thiz, boolean ready);
	public void OnVideoReady(boolean ready) {
		// The render thread reads the stored value, not the parameter
		videoReady = ready;
		activity.runOnRenderThread(new Runnable() {
			@Override
			public void run() {
				nativeVideoReady(thiz, videoReady);
			}
		});
	}
	
}
