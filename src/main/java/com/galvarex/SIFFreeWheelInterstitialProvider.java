/*
 * Wraps a FreeWheel ad context as an interstitial shown over the activity's content layout, and
 * reports each stage to native code through the long handle passed in. A state field moves from
 * initial to loading when Preload submits a request, to ready when a request-complete event finds
 * the slot, and to showing when Show adds the slot's view to the overlay and plays it. It returns
 * to initial when the close button, back key or an ad click closes the ad, or when the request
 * fails or finds no slot. View and SDK calls are posted to the UI thread and native callbacks to
 * the render thread. The constructor's UI runnable must have built the overlay and ad manager
 * before Preload does anything.
 */
package com.galvarex;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import tv.freewheel.ad.AdManager;
import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.utils.Logger;

public class SIFFreeWheelInterstitialProvider implements IEventListener, View.OnClickListener {
	/**
	 * Values of current_state; IsReady counts READY and SHOWING as ready, and Show starts playback
	 * only from READY with a slot.
	 */
	private final static int AD_STATE_INITIAL = 0;
	private final static int AD_STATE_LOADING = 1;
	private final static int AD_STATE_READY = 2;
	private final static int AD_STATE_SHOWING = 3;
	
	/**
	 * Background drawable for the close button, read when each instance builds its overlay, so it
	 * must be set before construction to take effect.
	 */
	public static int close_button_resource = 0;
	
	private MabActivity activity = null;
	
	IAdManager ad_manager = null;
	IAdContext ad_context = null;
	IConstants ad_constants = null;
	ISlot ad_slot = null;
	
	/**
	 * Native handle passed back in every native callback; Destroy sets it to 0.
	 */
	private long thiz = 0;
	
	FrameLayout base_view = null;
	Button close_button = null;
	
	/**
	 * Written on the calling thread and also from UI-thread runnables, namely closeInterstitial
	 * and the no-slot branch of onRequestSucceeded.
	 */
	int current_state = AD_STATE_INITIAL;
	
	// Settings for the ads
	String ad_server_url = "";
	int network_id = 0;
	String profile = "";
	String site_section = "";
	String video_asset = "";
	
	/**
	 * Custom id under which Preload registers the slot and onRequestSucceeded looks it up again.
	 */
	String slot_id = "";
	String ad_unit = "";
	
	public SIFFreeWheelInterstitialProvider(long thiz, Bundle bundle) {
		this.thiz = thiz;
		activity = MabActivity.getInstance();
		
		// A missing string key gives null here, and a missing network_id gives 0, the
		// Bundle.getInt default.
		slot_id = bundle.getString("slot_id");
		ad_unit = bundle.getString("ad_unit");
		profile = bundle.getString("profile");
		site_section = bundle.getString("site_section");
		video_asset = bundle.getString("video_asset");
		ad_server_url = bundle.getString("ad_server_url");
		network_id = bundle.getInt("network_id");
		
		// Views and the ad manager are built later on the UI thread, so until this runs base_view
		// and ad_manager stay null and Preload only logs.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				base_view = new FrameLayout(activity);
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				
				base_view.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
				// Starts hidden; Show makes it visible and closeInterstitial hides it again.
				base_view.setVisibility(View.GONE);
				
				activity.getContentLayout().addView(base_view, layout);
				
				close_button = new Button(activity);
				close_button.setBackgroundResource(close_button_resource);
				// Clicks land in onClick, which closes the ad only while it is showing.
				close_button.setOnClickListener(SIFFreeWheelInterstitialProvider.this);
				
				FrameLayout.LayoutParams close_layout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
				base_view.addView(close_button, close_layout);
				
				ad_manager = AdManager.getInstance(activity.getApplicationContext());
       			// If no manager is obtained, ad_manager stays null and every later Preload logs
       			// and does nothing.
       			if (ad_manager == null) {
       				MabLog.msg("Failed to Initialise Freewheel Manager");
       			} else {
       				ad_manager.setServer(ad_server_url);
       				ad_manager.setNetwork(network_id);
       				
       				if (MabDefines.LOGGING_ENABLED) {
       					Logger.setLogLevel(3);
       				}
       			}
			}
		});
		
		// Listeners are registered by method name, so onResume, onPause and onBackPressed must
		// keep these names and signatures.
		activity.OnResume.add(this, "onResume", true);
		activity.OnPause.add(this, "onPause", true);
		activity.OnBackPressed.add(this, "onBackPressed", true);
	}
	
	/**
	 * Pending render-thread runnables read thiz when they run, so any that run after this pass 0
	 * to native code. The overlay, shown or not, leaves the content layout on the UI thread.
	 */
	public void Destroy() {
		thiz = 0;
		
		ad_manager = null;
		ad_context = null;
		ad_constants = null;
		ad_slot = null;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getContentLayout().removeView(base_view);
				base_view = null;
				close_button = null;
			}
		});
		
		activity.OnResume.remove(this, "onResume");
		activity.OnPause.remove(this, "onPause");
		activity.OnBackPressed.remove(this, "onBackPressed");
	}
	
	private native void nativeFreeWheelStarted(long _thiz);
	private native void nativeFreeWheelContentRequested(long _thiz);
	private native void nativeFreeWheelContentReceived(long _thiz);
	private native void nativeFreeWheelNoContent(long _thiz);
	private native void nativeFreeWheelFailed(long _thiz, String message, int code);
	private native void nativeFreeWheelClicked(long _thiz);
	private native void nativeFreeWheelDismissed(long _thiz);
	
	public void onResume() {
		// Lifecycle is forwarded only while a context exists, from Preload's UI runnable until
		// close, failure or a missing slot clears it.
		if (ad_context != null) {
			MabLog.msg("SIFFreeWheelInterstitialProvider.onResume");
			ad_context.setActivityState(ad_constants.ACTIVITY_STATE_RESUME());
		}
	}
	
	public void onPause() {
		if (ad_context != null) {
			MabLog.msg("SIFFreeWheelInterstitialProvider.onPause");
			ad_context.setActivityState(ad_constants.ACTIVITY_STATE_PAUSE());
		}
	}
	
	public void onBackPressed(MabEventMessage<Void> _msg) {
		// Acts only when no earlier handler absorbed the press and the ad is showing; it then
		// absorbs the press and closes the overlay.
		if (!_msg.wasAbsorbed() && current_state == AD_STATE_SHOWING) {
			if (ad_slot != null) {
				MabLog.msg("SIFFreeWheelInterstitialProvider.onBackPressed");
				_msg.absorbMessage();
				closeInterstitial();
			}
		}
	}
	
	public void Preload() {
		// The checks run in order: missing manager, missing overlay, then any state but INITIAL,
		// so repeated calls while loading, ready or showing are ignored.
		if (ad_manager == null) {
			MabLog.msg("SIFFreeWheelInterstitialProvider - No AdManager");
		} else if (base_view == null) {
			MabLog.msg("SIFFreeWheelInterstitialProvider - No Base View");
		} else if (current_state != AD_STATE_INITIAL) {
			// We are already loading/loaded/showing!
		} else {
			// LOADING is set at once, before the UI runnable creates the context, so a second
			// Preload in between is rejected.
			current_state = AD_STATE_LOADING;
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ad_context = ad_manager.newContext();
					ad_constants = ad_context.getConstants();
					
					ad_context.setActivity(activity);
					// The overlay is the display base the context renders into.
					ad_context.registerVideoDisplayBase(base_view);
					
					ad_context.setProfile(profile, null, null, null);
					ad_context.setSiteSection(site_section, 0, 0, ad_constants.ID_TYPE_CUSTOM(), 0);
					// Registers one 300 by 250 slot under slot_id; onRequestSucceeded fetches it
					// by the same id.
					ad_context.addSiteSectionNonTemporalSlot(slot_id, ad_unit, 300, 250, null, true, null, null, ad_constants.SLOT_OPTION_INITIAL_AD_STAND_ALONE(), null);
					
					// Only request-complete and click events reach run(IEvent).
					ad_context.addEventListener(ad_constants.EVENT_REQUEST_COMPLETE(), SIFFreeWheelInterstitialProvider.this);
					ad_context.addEventListener(ad_constants.EVENT_AD_CLICK(), SIFFreeWheelInterstitialProvider.this);
					
					// The outcome arrives later as a request-complete event handled in
					// run(IEvent).
					ad_context.submitRequest(10.0);
				}
			});
			
			// Posted apart from the UI runnable, so native code may hear of the request before the
			// context exists.
			activity.runOnRenderThread(new Runnable() {
				@Override
				public void run() {
					nativeFreeWheelContentRequested(thiz);
				}
			});
		}
	}
	
	public boolean Show() {
		// Returns true when the ad is already on screen or playback is being started, and false
		// while INITIAL, LOADING, or READY without a slot.
		boolean ret_val = false;
		
		MabLog.msg("SIFFreeWheelInterstitialProvider.Show");
		
		if (current_state == AD_STATE_INITIAL) {
			
		} else if (current_state == AD_STATE_LOADING) {
			
		} else if (current_state == AD_STATE_SHOWING) {
			// Already on screen
			ret_val = true;
		} else if (ad_slot == null) {
			
		} else {
			// State and result are set before the UI runnable adds the view, so a second Show
			// returns true without adding the view twice.
			current_state = AD_STATE_SHOWING;
			ret_val = true;
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
					base_view.addView(ad_slot.getBase(), layout);
					
					// The slot view was added after the close button, so the button is raised back
					// above it.
					close_button.bringToFront();
					
					base_view.setVisibility(View.VISIBLE);
					base_view.requestLayout();
					
					ad_slot.getBase().requestFocus();
					ad_slot.play();
					
					// Posted from inside the UI runnable, so native code hears started only after
					// play() has been called.
					activity.runOnRenderThread(new Runnable() {
						@Override
						public void run() {
							nativeFreeWheelStarted(thiz);
						}
					});
				}
			});
		}
		
		return ret_val;
	}
	
	public boolean IsReady() {
		return (current_state == AD_STATE_READY || current_state == AD_STATE_SHOWING);
	}
	
	private void closeInterstitial() {
		// Teardown runs on the UI thread: it stops and removes the slot view, hides the overlay,
		// returns to INITIAL and drops the context, so the next Preload builds a fresh one.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ad_slot.stop();
				
				base_view.removeView(ad_slot.getBase());
				base_view.setVisibility(View.GONE);
				
				current_state = AD_STATE_INITIAL;
				
				ad_context.removeEventListener(ad_constants.EVENT_REQUEST_COMPLETE(), SIFFreeWheelInterstitialProvider.this);
				ad_context.removeEventListener(ad_constants.EVENT_AD_CLICK(), SIFFreeWheelInterstitialProvider.this);
				
				ad_slot = null;
				ad_context = null;
				ad_constants = null;
			}
		});
		
		// Dismissed is posted to the render thread straight away, without waiting for the UI
		// teardown.
		activity.runOnRenderThread(new Runnable() {
			@Override
			public void run() {
				nativeFreeWheelDismissed(thiz);
			}
		});
	}

	/**
	 * Both guards keep a click while loading, or after closing, from reaching closeInterstitial,
	 * whose runnable dereferences ad_slot.
	 */
	@Override
	public void onClick(View v) {
		if (current_state == AD_STATE_SHOWING) {
			if (ad_slot != null) {
				closeInterstitial();
			}
		}
	}

	@Override
	public void run(IEvent _e) {
		// Events that arrive after the context was cleared by a close or a failure are only
		// logged.
		if (ad_context == null) {
			MabLog.msg("SIFFreeWheelInterstitialProvider - Ad Event without context");
		} else {
			String event_type = _e.getType();
			MabLog.msg("SIFFreeWheelInterstitialProvider - Event Type: " + event_type);
			MabLog.msg("SIFFreeWheelInterstitialProvider - Event Data: " + _e.getData().toString());
			
			if (event_type.equals(ad_constants.EVENT_REQUEST_COMPLETE())) {
				String event_success = "";
				// A missing success entry leaves the string empty, and Boolean.valueOf("") is
				// false, so it counts as failure; only a case-insensitive "true" succeeds.
				if (_e.getData().get(ad_constants.INFO_KEY_SUCCESS()) != null) {
					event_success = _e.getData().get(ad_constants.INFO_KEY_SUCCESS()).toString();
				}
				
				boolean success = Boolean.valueOf(event_success);
				
				if (success) {
					onRequestSucceeded(_e);
				} else {
					onRequestFailed(_e);
				}
			} else if (event_type.equals(ad_constants.EVENT_AD_CLICK())) {
				// Clicked is posted before closeInterstitial posts dismissed.
				if (ad_slot != null) {
					activity.runOnRenderThread(new Runnable() {
						@Override
						public void run() {
							nativeFreeWheelClicked(thiz);
						}
					});
					closeInterstitial();
				}
			}
		}
	}

	private void onRequestFailed(IEvent _e) {
		// Resets on the calling thread and reports failure with a fixed message and code 0.
		ad_context = null;
		ad_constants = null;
		ad_slot = null;
		
		current_state = AD_STATE_INITIAL;
		
		activity.runOnRenderThread(new Runnable() {
			@Override
			public void run() {
				nativeFreeWheelFailed(thiz, "unknown", 0);
			}
		});
	}

	private void onRequestSucceeded(IEvent _e) {
		// Looks up the slot that Preload registered under slot_id; null means the response held no
		// ad for it.
		ad_slot = ad_context.getSlotByCustomId(slot_id);
		MabLog.msg("SIFFreeWheelInterstitialProvider - Ad received: " + ad_slot);
		
		if (ad_slot != null) {
			// READY is set at once, without waiting for the UI-thread preload() to run.
			current_state = AD_STATE_READY;
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ad_slot.preload();
				}
			});
			
			activity.runOnRenderThread(new Runnable() {
				@Override
				public void run() {
					nativeFreeWheelContentReceived(thiz);
				}
			});
		} else {
			if (ad_context != null) {
				// With no slot, the listeners are removed and the state reset on the UI thread,
				// while no-content is posted to native code without waiting for that.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ad_context.removeEventListener(ad_constants.EVENT_REQUEST_COMPLETE(), SIFFreeWheelInterstitialProvider.this);
						ad_context.removeEventListener(ad_constants.EVENT_AD_CLICK(), SIFFreeWheelInterstitialProvider.this);
						
						ad_context = null;
						ad_constants = null;
						ad_slot = null;
						
						current_state = AD_STATE_INITIAL;
					}
				});
			} else {
				ad_slot = null;
				current_state = AD_STATE_INITIAL;
			}
			
			activity.runOnRenderThread(new Runnable() {
				@Override
				public void run() {
					nativeFreeWheelNoContent(thiz);
				}
			});
		}
	}
}
