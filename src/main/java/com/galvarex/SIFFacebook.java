/*
 * Connects a native game layer to the Facebook Android SDK's Session-based API. Native code calls
 * the public methods to log in, check or request permissions, fetch friends and the user's id,
 * open request, feed and Open Graph dialogs, and post scores or stories. Results go back through
 * the native callbacks, usually by way of MabActivity's runOnRenderThread. The host activity must
 * forward its lifecycle calls and onActivityResult so the UiLifecycleHelper can restore sessions
 * and finish pending share dialogs. Dialogs and SDK requests are posted to a main-looper Handler,
 * and most methods read the SDK's shared active Session instead of holding their own.
 */
package com.galvarex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An instance is tied to one hosting activity. The handler is assigned only in the constructor, so
 * any method that posts work depends on the object having been built through it.
 */
public class SIFFacebook
{
    private Activity activity = null;
    /**
     * Created in onCreate. Besides keeping session state across the activity lifecycle, it records
     * pending native dialog calls so that their outcome reaches dialogCallback when
     * onActivityResult is forwarded.
     */
    private UiLifecycleHelper helper = null;
    /**
     * Bound to the main looper so that dialogs and SDK requests built in posted runnables run on
     * the UI thread, whichever thread the native side calls from.
     */
    private Handler handler;
    
    /**
     * Passed to the helper, which attaches it to session changes; it only logs them.
     */
    private Session.StatusCallback statusCallback = new SIFFacebook.SessionStatusCallback();
    /**
     * Receives the outcome of native share and Open Graph dialogs registered through
     * trackPendingDialogCall.
     */
    private FacebookDialog.Callback dialogCallback = new SIFFacebook.DialogCallback();

    /**
     * The single publish permission name. AddPublishPermissions requests it, and
     * HasPublishPermissions and onActivityResult test the granted set for it.
     */
    private static final String PERMISSIONS = "publish_stream";
    /**
     * The two request codes tell the publish flow and the friends flow apart in onActivityResult,
     * so they must differ from each other.
     */
    private static final int PERMISSION_REQUEST_CODE = 12321;
    private static final int PERMISSION_FRIENDS_REQUEST_CODE = 12322;
    private ViewGroup like_button_viewgroup = null;
    
    private long thiz;
    
    /**
     * onCreate runs first, so the helper can restore any session saved in savedInstanceState
     * before the handler exists.
     */
    public SIFFacebook(Activity activity, Bundle savedInstanceState)
    {
        onCreate(activity, savedInstanceState);
        handler= new Handler(Looper.getMainLooper());
    }
    
    /**
     * Implemented by the native library. Most of these are called from runnables handed to
     * runOnRenderThread, but Authenticate calls nativeOnFacebookLogIn directly on the calling
     * thread. In the friends callback, friend_ids[i] and friend_names[i] describe the same user.
     */
    public native void nativeOnFacebookFriendsListRecieved(String[] friend_ids, String[] friend_names);    
    public native void nativeOnFacebookInviteComplete(int count);
    public native void nativeOnFacebookShareComplete(boolean success);
    public native void nativeOnFacebookUserDetailRecieved(String userid, String sessionid);
    public native void nativeOnFacebookLogIn(boolean success);
    public native void nativeOnFacebookPermissionsGranted(boolean success);

    /**
     * Stores the activity used for dialogs and permission requests. It then creates the lifecycle
     * helper with the logging status callback and lets it read the saved state.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        MabLog.msg("SIFAndroidFacebook::onCreate()");

        this.activity = activity;
        this.helper = new UiLifecycleHelper(activity, this.statusCallback);
        this.helper.onCreate(savedInstanceState);
    }

    /**
     * Like the onResume, onPause, onStop and onDestroy methods below, this only forwards to the
     * helper. The host must call each one from its matching activity callback, or session state
     * and pending dialogs are not saved or resumed.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        this.helper.onSaveInstanceState(outState);
    }

    public void onResume()
    {
        this.helper.onResume();
    }

    public void onPause()
    {
        this.helper.onPause();
    }

    public void onStop()
    {
        this.helper.onStop();
    }

    public void onDestroy()
    {
        this.helper.onDestroy();
    }

    /**
     * The helper handles the result first. This finishes any login or permission change on the
     * session and sends pending dialog results to dialogCallback. Only after that are the
     * permission request codes checked, so the session already shows the new grants.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        MabLog.msg("SIFAndroidFacebook::onActivityResult(), requestCode: " + requestCode + ", resultCode: " + resultCode);

        Session session = Session.getActiveSession();
        
        MabLog.msg("Session: " + session);

        this.helper.onActivityResult(requestCode, resultCode, data, this.dialogCallback);
     
        // For the publish flow, a result reaches native code only while the session is open. With
        // a closed session, nativeOnFacebookPermissionsGranted is not called.
        if((requestCode == PERMISSION_REQUEST_CODE))
        {
            MabLog.msg("Permissions Request Callback");
            if (session.isOpened())
            {
                // Success means the granted set now contains publish_stream. If the user declined,
                // the set lacks it and false is reported.
                final boolean success = session.getPermissions().contains(PERMISSIONS);
                MabActivity.getInstance().runOnRenderThread(
                        new Runnable()
                        {
                            public void run()
                            {
                                nativeOnFacebookPermissionsGranted(success);
                            }
                        }
                );
            }
        }
        else if ((requestCode == PERMISSION_FRIENDS_REQUEST_CODE))
        {
        	// The friends flow reports whether user_friends is granted. The value is computed
        	// here, before the hop to the render thread.
        	final boolean success = HasUserFriendsPermission();
        	
            MabActivity.getInstance().runOnRenderThread(
                    new Runnable()
                    {
                        public void run()
                        {
                            nativeOnFacebookPermissionsGranted(success);
                        }
                    });
        }
    }

    /**
     * Asks for the read permissions public_profile and user_friends. An already open active
     * session is reported as success at once. Otherwise openActiveSession starts a login, and
     * shows login UI only when show_ui is true.
     */
    public void Authenticate(boolean show_ui)
    {
        List<String> permissions = new ArrayList<String>();
        permissions.add("public_profile");
        permissions.add("user_friends");
        
        MabLog.msg("SIFAndroidFacebook::Authenticate: show_ui: " + show_ui);
        
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
            this.nativeOnFacebookLogIn(true);
            return;
        }

        // The callback skips the OPENING state, so native code hears only a settled result. Once
        // the session is opened, closed or has failed, the callback removes itself, so later
        // session changes do not report a login again.
        session = Session.openActiveSession(activity, show_ui, permissions,  new Session.StatusCallback()
        {
            @Override
            public void call(final Session session, final SessionState state, final Exception exception)
            {
                if (state == SessionState.OPENING)
                    return;
                
                MabLog.msg("SIFAndroidFacebook::Authenticate:" + session + " state: " + state + " success: " + session.isOpened());

                if (exception != null || session.isOpened() || session.isClosed())
                    session.removeCallback(this);

                MabActivity.getInstance().runOnRenderThread(new Runnable()
                {
                    public void run()
                    {
                        nativeOnFacebookLogIn(session.isOpened());
                    }
        });
            }
        });

        // A null return means no session could be opened, for example show_ui false with no cached
        // token, so failure is reported straight away.
        if(session == null)
        {
            this.nativeOnFacebookLogIn(false);
        }
    }

    /**
     * Returns whether the active session is open, reading the SDK's shared session each time.
     */
    public boolean IsAuthenticated()
    {
        Session session = Session.getActiveSession();
        boolean open = session.isOpened();
        MabLog.msg("SIFAndroidFacebook IsSessionOpen: " + open);
        return open;
    }
    
    /**
     * Checks the stored token against the Graph API /me endpoint on a background thread.
     * doInBackground returns false only when the parsed response has an "error" key. Network, I/O
     * and JSON failures land in the catch and leave validated true, so only an explicit rejection
     * leads to a new login.
     */
    private class ValidateAuthenticationTask extends AsyncTask<Void, Void, Boolean> 
    {
        @Override
        protected Boolean doInBackground(Void... v) 
        {
            boolean validated = true;
            
            Session session = Session.getActiveSession();
            if(!session.isOpened())
            {
                MabLog.msg("SIFAndroidFacebook ValidateAuthentication: Session closed");
                // A session that has closed meanwhile counts as valid, so no re-login is started.
                return true;
            }
            
        	URL connection_url = null;
        	
        	try 
        	{
        		// The token is sent as the access_token query parameter of a GET to /me.
        		connection_url = new URL("https://graph.facebook.com/me?access_token=" + session.getAccessToken());
    		} 
        	catch (MalformedURLException e) 
    		{
        	}
        	
            HttpURLConnection url_connection = null;
        	try
            {
            		url_connection = (HttpURLConnection) connection_url.openConnection();
            		
            		ByteArrayOutputStream response_buffer = new ByteArrayOutputStream();
            		
                    // The service answers a rejected token with an HTTP error whose body holds the "error" key.
                    BufferedInputStream inputStream = new BufferedInputStream(url_connection.getResponseCode() < 400 ? url_connection.getInputStream() : url_connection.getErrorStream()); 
                    
                    try
                    {
                    	// Copies the whole body in 1 KB chunks until read returns -1. The stream
                    	// is closed in finally even if a read throws.
                    	byte[] buf = new byte[1024];
                        int bytesread = 0;
                        while((bytesread = inputStream.read(buf)) != -1)
                        {
                        	response_buffer.write(buf, 0, bytesread);
                        }
                    }
                    finally
                    {
                    	inputStream.close();
                    }
                    
                    String response_string = response_buffer.toString();
                    
                    MabLog.msg("SIFAndroidFacebook ValidateAuthentication: Responce: " + response_string);
                    
                    // A body that is not a JSON object throws here. The exception lands in the
                    // catch below and leaves validated true.
                    JSONObject reader = new JSONObject(response_string);
                    
                    if(reader.has("error"))
                    {
                    	validated = false;
                    }
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
            finally
            {
            	// The connection is released whether the request succeeded or threw.
            	if(url_connection != null)
            	{
            		url_connection.disconnect();
            	}
            }
            
            return validated;
        }

        /**
         * Runs on the UI thread and defers the work through the handler. On a failed check, Logout
         * clears the cached token first. Without that, Authenticate would find the old session
         * still open, report success and return without showing the login UI.
         */
        @Override
        protected void onPostExecute(final Boolean validated) 
        {
        	handler.post(new Runnable()
            {
                public void run()
                {
                	if(validated == false)
                	{
                  		Logout();
                		Authenticate(true);
                	}
                }
            });
        }
    }
    
    /**
     * Starts the check only for an open session. Native code hears nothing when the token is
     * valid; it sees a fresh login result only after a rejection.
     */
    public void ValidateAuthentication()
    {
    	Session session = Session.getActiveSession();
    	if(session == null || !session.isOpened())
        {
            return;
        }
    	
    	new ValidateAuthenticationTask().execute();
    }

    /**
     * Closes the active session and deletes its cached token, so a later Authenticate cannot
     * reopen it silently.
     */
    public void Logout()
    {
        Session session = Session.getActiveSession();
        MabLog.msg("SIFAndroidFacebook Logout");
        session.closeAndClearTokenInformation();
    }

    /**
     * Builds the request on the main thread and runs it asynchronously. The SDK calls onCompleted
     * when the friends list arrives. If users is null, as after a failed request, nothing is sent
     * to native code.
     */
    public void GetFriendsList()
    {
    	handler.post(new Runnable()
        {
            public void run()
            {
    			Session session = Session.getActiveSession();
		        Request request = Request.newMyFriendsRequest( session, new Request.GraphUserListCallback() 
		        {
		        	@Override
		        	public void onCompleted( List<GraphUser> users, Response response ) 
		        	{
		        		if(users != null)
		        		{
		        			// The two arrays are parallel and filled in list order: three users
		        			// give two arrays of length 3, with index 0 holding the first user's
		        			// id and name.
		        			String[] friend_ids = new String[users.size()];
		        			String[] friend_names = new String[users.size()];
		        			
		        			int i = 0;
		        			for(GraphUser user: users)
		        			{
		        				friend_ids[i] = user.getId();
		        				friend_names[i] = user.getName();
		        				++i;
		        			}
		        			// The runnable receives the arrays through init, which sets its fields
		        			// and returns the same object for runOnRenderThread.
		        			MabActivity.getInstance().runOnRenderThread(new Runnable()
		        			{
		        				private String[] friend_ids;
		        				private String[] friend_names;
		        				
		                        public void run()
		                        {
		                        	nativeOnFacebookFriendsListRecieved(friend_ids, friend_names);
		                        }
		                        
		                        public Runnable init(String[] friend_ids, String[] friend_names)
		                        {
		                        	this.friend_ids = friend_ids;
		                        	this.friend_names = friend_names;
		                        	return this;
		                        }
		                    }.init(friend_ids, friend_names));
		        		}
		        	}
		        });
		        request.executeAsync();
    		}
    	});
    }

    /**
     * Requests /me asynchronously and sends the user's id together with the session's access
     * token. A null user, as after a failed request, reports nothing.
     */
    public void GetUserDetail()
    {
    	handler.post(new Runnable()
        {
            public void run()
            {
		        Session session = Session.getActiveSession();
		        Request request = Request.newMeRequest( session, new Request.GraphUserCallback() 
		        {
		        	@Override
		        	public void onCompleted( GraphUser user, Response responce ) 
		        	{
		        		// The active session is read again when the request completes, so the
		        		// token sent is the one current at that moment.
		        		Session session = Session.getActiveSession();
		        	    try
		        		{
			        		MabLog.msg("SIFAndroidFacebook User Details Recieved " + user);
			        		
				    		if(user != null)
				    		{
				    			final String userId = user.getId();
				    			final String sessionToken = session.getAccessToken();
				    			
				    			MabActivity.getInstance().runOnRenderThread(new Runnable()
			        			{
			                        public void run()
			                        {
			                        	nativeOnFacebookUserDetailRecieved(userId, sessionToken);
			                        }
		        				});
					        }
		        		}
		        		catch(Exception e)
		        		{
		        			// Any exception is only logged, and no callback reaches native code.
		        			MabLog.msg("SIFAndroidFacebook Fail to get user details");
		        			e.printStackTrace();
		        		}
		        		
		        	}
		        });
		        
		        request.executeAsync();
            }
		});
    }

    /**
     * The caller's bundle is passed unchanged to the requests web dialog as its parameters. The
     * number of recipients is then reported through nativeOnFacebookInviteComplete.
     */
    public void SendPlayAppRequest(final Bundle bundle)
    {
    	handler.post(new Runnable()
        {
            public void run()
            {
            	WebDialog question = new  WebDialog.RequestsDialogBuilder(SIFFacebook.this.activity, Session.getActiveSession(), bundle) 
		        .setOnCompleteListener(new WebDialog.OnCompleteListener() 
		        {
		            public void onComplete(final Bundle values, final FacebookException error) 
		            {
		            	MabLog.msg("SIFAndroidFacebook Completed sending play app request");
		            	
		            	// Counts the recipients, which the dialog returns as "to[0]", "to[1]" and so
		            	// on: a request sent to three friends reports 3. A cancelled dialog or an
		            	// error gives null values and reports 0.
		            	int count = 0;
		            	while(values != null && values.containsKey("to[" + count + "]"))
		            	{
		            		count++;
		            	}
		            	final int requests_sent = count;
	            		
	                    MabActivity.getInstance().runOnRenderThread(
                        	new Runnable()
                        	{
                                public void run()
                                {
                                	nativeOnFacebookInviteComplete(requests_sent);
                                }
	                        }
	                    );
		            }
		        })
		    .build();
		    
		    // The dialog window gets the fullscreen flag before show, so the status bar stays
		    // hidden while the dialog covers the game.
		    Window dialog_window = question.getWindow();
		    dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    question.show();
            }
        });        
    }

    /**
     * Prefers the native Share dialog when the installed app can present it, filling it from the
     * bundle keys name, caption, description, link and picture. Its result comes later through
     * onActivityResult and DialogCallback. Otherwise the bundle goes straight to the web feed
     * dialog, which reports its result itself.
     */
    public void PostToFeed(final Bundle bundle)
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                if (FacebookDialog.canPresentShareDialog(activity.getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
	            {
		            FacebookDialog feed_dialog = (new FacebookDialog.ShareDialogBuilder(SIFFacebook.this.activity))
		        		.setName(bundle.getString("name"))
		            	.setCaption(bundle.getString("caption"))
		            	.setDescription(bundle.getString("description"))
		            	.setLink(bundle.getString("link"))
		            	.setPicture(bundle.getString("picture"))
		        	.build();
		        	// present() launches the dialog. Tracking the returned call lets the helper
		        	// match the later activity result to it and route it to dialogCallback.
		        	SIFFacebook.this.helper.trackPendingDialogCall(feed_dialog.present());
	            }
	            else
	            {
			        WebDialog feed_dialog = (new WebDialog.FeedDialogBuilder(SIFFacebook.this.activity, Session.getActiveSession(), bundle))
			        .setOnCompleteListener(new WebDialog.OnCompleteListener()
			        {
			            public void onComplete(Bundle values, FacebookException error)
			            {
			            	MabLog.msg("SIFAndroidFacebook Completed post to feed request");
			            	
			            	boolean post = false;
			            	if(values != null)
			            	{
			            		// Only a completed post returns a post_id. A cancel or an error
			            		// gives null values or no such key, and reports false.
			            		post = values.containsKey("post_id");
			            	}
                            
			        	    final boolean completed = post;
			        	    
			                MabActivity.getInstance().runOnRenderThread(new Runnable()
		        			{
		                        public void run()
		                        {
		                        	nativeOnFacebookShareComplete(completed);
		                        }
		        			});
			            }
			            
			        }).build();
			        
			        Window dialog_window = feed_dialog.getWindow();
			        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			        feed_dialog.show();
	            }
            }
        });
    }

    /**
     * True when the installed Facebook app can present the Open Graph action dialog. Both story
     * methods check this first.
     */
    public boolean CanShareStory()
    {
    	return FacebookDialog.canPresentOpenGraphActionDialog(activity.getApplicationContext(), FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG);
    }
    
    /**
     * Does nothing when CanShareStory is false, and then no share callback reaches native code.
     * The action property named by object_name is set to the object's URL, and the action type
     * comes from "action". An optional Bitmap under "image" is attached as user-generated.
     */
    public void PostStoryToFeed(final Bundle bundle)
    {
    	if(CanShareStory())
	    {
	        handler.post(new Runnable()
	        {
	            public void run()
	            {
	            	OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);

			        final String object_name = bundle.getString("object_name");
					action.setProperty(object_name, bundle.getString("object_url"));
	            	
	            	if(bundle.containsKey("image"))
	    			{
	    				// The bundle entry is read as a Parcelable and cast, so "image" must hold
	    				// a Bitmap.
	    				Bitmap bitmap = (Bitmap) bundle.get("image");

	    				List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	    				bitmaps.add(bitmap);
	    				
		    			FacebookDialog open_dialog = new FacebookDialog.OpenGraphActionDialogBuilder(SIFFacebook.this.activity, action, bundle.getString("action"), object_name)
				    			.setImageAttachmentsForAction(bitmaps, true)
				    		.build();
				    	
				    	SIFFacebook.this.helper.trackPendingDialogCall(open_dialog.present());
	    			}
	    			else
	    			{
	    				FacebookDialog open_dialog = new FacebookDialog.OpenGraphActionDialogBuilder(SIFFacebook.this.activity, action, bundle.getString("action"), object_name)
				    		.build();
				    	
				    	SIFFacebook.this.helper.trackPendingDialogCall(open_dialog.present());
	    			}
	            }
	        });
	    }
    }

    /**
     * Differs from PostStoryToFeed in what the action points at. Instead of a URL, it embeds a new
     * object of the type in "object_type", created for posting along with the action. The dialog
     * result is again routed through the helper to DialogCallback.
     */
    public void PostCustomStoryToFeed(final Bundle bundle)
    {
    	if(CanShareStory())
	    {
	        handler.post(new Runnable()
	        {
	            public void run()
	            {
	            	final OpenGraphObject object = OpenGraphObject.Factory.createForPost(bundle.getString("object_type"));

	            	// Create an action
	            	OpenGraphAction action = OpenGraphAction.Factory.createForPost();

	            	// Link the object to the action
	            	final String object_name = bundle.getString("object_name");
	            	action.setProperty(object_name, object);
	            	
		            if(bundle.containsKey("image"))
	    			{
	    				Bitmap bitmap = (Bitmap) bundle.get("image");

	    				List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	    				bitmaps.add(bitmap);
	    				
		    			FacebookDialog open_dialog = new FacebookDialog.OpenGraphActionDialogBuilder(SIFFacebook.this.activity, action, bundle.getString("action"), object_name)
				    			.setImageAttachmentsForAction(bitmaps, true)
				    		.build();
				    	
				    	SIFFacebook.this.helper.trackPendingDialogCall(open_dialog.present());
	    			}
	    			else
	    			{
	    				FacebookDialog open_dialog = new FacebookDialog.OpenGraphActionDialogBuilder(SIFFacebook.this.activity, action, bundle.getString("action"), object_name)
				    		.build();
				    	
				    	SIFFacebook.this.helper.trackPendingDialogCall(open_dialog.present());
	    			}
	            }
	        });
	    }
    }
    
    /**
     * Returns the token of the active session as the SDK currently holds it.
     */
    public String GetAuthenticationToken()
    {
        MabLog.msg("SIFAndroidFacebook::GetAuthenticationToken()");
        Session session = Session.getActiveSession();
        return session.getAccessToken();
    }

    /**
     * Asks for publish_stream with a friends-only audience under PERMISSION_REQUEST_CODE, so
     * onActivityResult can report the outcome. With no active session, nothing is requested and
     * nothing is reported.
     */
    public void AddPublishPermissions()
    {
        MabLog.msg("SIFAndroidFacebook::AddPublishPermissions()");

        Session session = Session.getActiveSession();
        if (session != null)
        {
            Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this.activity, PERMISSIONS);
            request.setDefaultAudience(SessionDefaultAudience.FRIENDS);
            request.setRequestCode(PERMISSION_REQUEST_CODE);
            session.requestNewPublishPermissions(request);
        }
    }

    /**
     * Returns false when there is no active session, and otherwise whether publish_stream is in
     * the granted set.
     */
    public boolean HasPublishPermissions()
    {
        MabLog.msg("SIFAndroidFacebook::HasPublishPermissions()");
        
        Session session = Session.getActiveSession();
        if (session == null)
            return false;
        return session.getPermissions().contains(PERMISSIONS);
    }
    
    /**
     * Posts the score to me/scores as a decimal string, for example 1500 becomes "1500". The
     * outcome is only logged; native code gets no callback. The batch holds just this one request.
     */
    public void PublishScore(long value)
    {
        MabLog.msg("SIFAndroidFacebook::PublishScore( " + value + " )");
        
        Bundle bundle = new Bundle();
        bundle.putString("score", value + "");

        Request logScoreRequest = new Request(Session.getActiveSession(), "me/scores", bundle, HttpMethod.POST, new Request.Callback()
        {
            public void onCompleted(Response response)
            {
                FacebookRequestError error = response.getError();
                if (error != null)
                {
                    MabLog.msg( "SIFAndroidFacebook::PublishScore() failed: " + error.getErrorMessage() );
                }
                else
                {
                    MabLog.msg( "SIFAndroidFacebook::PublishScore() success" );
                }
            }
        });
        Request.executeBatchAsync(logScoreRequest);
    }
    
    /**
     * Same pattern as PublishScore, but against me/achievements with the achievement value as the
     * only parameter.
     */
    public void PublishAchievement(String value)
    {
        MabLog.msg("SIFAndroidFacebook::PublishAchievement( " + value + " )");
        
        Bundle bundle = new Bundle();
        bundle.putString("achievement", value + "");

        Request logScoreRequest = new Request(Session.getActiveSession(), "me/achievements", bundle, HttpMethod.POST, new Request.Callback()
        {
            public void onCompleted(Response response)
            {
                FacebookRequestError error = response.getError();
                if (error != null)
                {
                    MabLog.msg( "SIFAndroidFacebook::PublishAchievement() failed: " + error.getErrorMessage() );
                }
                else
                {
                    MabLog.msg( "SIFAndroidFacebook::PublishAchievement() success" );
                }
            }
        });
        Request.executeBatchAsync(logScoreRequest);
    }

    /**
     * Posts the caller's bundle as parameters to the Graph path given in object. Success or error
     * is only logged.
     */
    public void PublishStory(String object, Bundle bundle)
    {
        MabLog.msg("SIFAndroidFacebook::PublishStory( " + object + ", " + bundle + " )");
        
        Request logScoreRequest = new Request(Session.getActiveSession(), object, bundle, HttpMethod.POST, new Request.Callback()
        {
            public void onCompleted(Response response)
            {
                FacebookRequestError error = response.getError();
                if (error != null)
                {
                    MabLog.msg( "SIFAndroidFacebook::PublishStory() failed: " + error.getErrorMessage() );
                }
                else
                {
                    MabLog.msg( "SIFAndroidFacebook::PublishStory() success" );
                }
            }
        });
        Request.executeBatchAsync(logScoreRequest);        
    }
    
    /**
     * Follows the same request path as PublishStory and differs only in its log text.
     */
    public void PublishCustomStory(String object, Bundle bundle)
    {
        MabLog.msg("SIFAndroidFacebook::PublishCustomStory( " + object + ", " + bundle + " )");
        
        Request logScoreRequest = new Request(Session.getActiveSession(), object, bundle, HttpMethod.POST, new Request.Callback()
        {
            public void onCompleted(Response response)
            {
                FacebookRequestError error = response.getError();
                if (error != null)
                {
                    MabLog.msg( "SIFAndroidFacebook::PublishCustomStory() failed: " + error.getErrorMessage() );
                }
                else
                {
                    MabLog.msg( "SIFAndroidFacebook::PublishCustomStory() success" );
                }
            }
        });
        Request.executeBatchAsync(logScoreRequest);
    }    
    
    /**
     * Runs on the main thread. It requests public_profile and user_friends as read permissions
     * only when user_friends is missing. When the permission is already granted, no request is
     * made, so onActivityResult sends no callback.
     */
    public void AddUserFriendsPermission()
    {
    	handler.post(new Runnable() 
		{
			public void run() 
			{
		    	if(!HasUserFriendsPermission())
		    	{
			        Session session = Session.getActiveSession();
			        List<String> permissions = new ArrayList<String>();
			        permissions.add("public_profile");
			        permissions.add("user_friends");
			        
			        Session.NewPermissionsRequest request_permissions = new Session.NewPermissionsRequest(SIFFacebook.this.activity, permissions);
			        // This code makes onActivityResult report the result through the friends
			        // branch.
			        request_permissions.setRequestCode(PERMISSION_FRIENDS_REQUEST_CODE);
			        session.requestNewReadPermissions(request_permissions);
		    	}
			}
		});
    }
    
    public boolean HasUserFriendsPermission()
    {
    	// Asks the active session whether user_friends is among the granted permissions.
    	return Session.getActiveSession().isPermissionGranted("user_friends");
    }

    /**
     * Given to the helper as its session status callback; it only logs each change.
     */
    private class SessionStatusCallback implements Session.StatusCallback
    {
        private SessionStatusCallback()
        {
        }

        public void call(Session session, SessionState state, Exception exception)
        {
            MabLog.msg("SIFAndroidFacebook::SessionStatusCallback: " + session + " state: " + state + " exception: " + exception);
        }
    }

    /**
     * Receives results of native dialogs registered with trackPendingDialogCall, after the host
     * forwards them through onActivityResult.
     */
    private class DialogCallback implements FacebookDialog.Callback
    {
        public DialogCallback()
        {
        }

        /**
         * Any dialog error is reported to native code as a failed share.
         */
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
        {
            MabLog.msg("SIFAndroidFacebook::DialogCallback() error");
            error.printStackTrace();
            MabActivity.getInstance().runOnRenderThread(
            new Runnable()
            {
                public void run()
                {
                    nativeOnFacebookShareComplete(false);
                }
            });
        }

        /**
         * Success needs both a completed dialog and the completion gesture "post". For example, a
         * dialog that completes with the gesture "cancel" reports false, and so does one that did
         * not complete.
         */
        public void onComplete(FacebookDialog.PendingCall call, Bundle data)
        {
            MabLog.msg("SIFAndroidFacebook::DialogCallback() completed");
            
            boolean completed = FacebookDialog.getNativeDialogDidComplete(data);
        	boolean post = false;
        	
        	if(completed)
        	{
        		post = "post".equals(FacebookDialog.getNativeDialogCompletionGesture(data));
        	}
        	final boolean result = completed && post;
            MabActivity.getInstance().runOnRenderThread(new Runnable()
		    {
		        public void run()
		        {
		        	nativeOnFacebookShareComplete(result);
		        }
    		});
        }
    }

}
