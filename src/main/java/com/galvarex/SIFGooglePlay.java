/*
 * Bridges one native game object, identified by the long handle given to the constructor, to
 * Google Play services: sign-in and OAuth tokens, leaderboards, achievements, events and quests,
 * Drive snapshot saves with a fallback to older AppState data, and Plus friends and sharing. A
 * single GoogleApiClient carries every API and scope, and connect_state moves between
 * DISCONNECTED, CONNECTING and CONNECTED through Connect, Disconnect and the library callbacks
 * onConnected, onConnectionFailed and onActivityResult. Results go back to native code through the
 * private native On* methods, posted to the render thread with MabActivity.runOnRenderThread;
 * several paths first check that object is nonzero. The constructor hooks the activity's start,
 * stop and result events, and Destroy must be called to unhook them and release the client. The
 * snapshot field is shared state: a successful load leaves it open and SaveState writes and clears
 * it.
 */
package com.galvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Receives connection results, connection failures, quest completions and dialog cancels for the
 * single client built in the constructor; its lifetime is tied to the native object through the
 * object handle.
 */
public class SIFGooglePlay implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, QuestUpdateListener, DialogInterface.OnCancelListener {

	/**
	 * Bit flags that can be OR-ed together into the clients and connected_clients masks.
	 */
	public static final int CLIENT_GAMES	 	= 0x01;
	public static final int CLIENT_PLUS		 	= 0x02;
	public static final int CLIENT_APPSTATE 	= 0x04;
	public static final int CLIENT_ALL 			= 0x05;

	/**
	 * Values held in connect_state; Connect only starts a connection from DISCONNECTED, and
	 * onConnected moves to CONNECTED.
	 */
	public static final int STATE_UNCONFIGURED 	= 0x00;
	public static final int STATE_DISCONNECTED 	= 0x01;
	public static final int STATE_CONNECTING 	= 0x02;
	public static final int STATE_CONNECTED 	= 0x03;

	/**
	 * Request codes handed to resolution and error intents and matched in onActivityResult; they
	 * must stay distinct so each activity result reaches its own branch.
	 */
	private static final int RESOLVE_ERROR_REQUEST_CODE 		= 909;
	private static final int RESOLVE_TOKEN_ERROR_REQUEST_CODE 	= 910;
	private static final int RESOLVE_GOOGLE_PLAY_REQUEST_CODE 	= 911;
	private static final int REQUEST_RESOLVE_ERROR 				= 1001;
	
	/**
	 * The one snapshot name that every load and save opens, so all cloud saves share a single
	 * slot.
	 */
	private static final String GAME_SAVE_NAME					= "GBODSave";
	/**
	 * Set when LoadRequest finds no snapshot and falls back to AppState; the next SaveState then
	 * creates the snapshot itself and clears this flag.
	 */
	private boolean requires_appstate_migration					= false;

	private int connect_state;
	private MabActivity activity;

	/**
	 * Native handle passed back as the first argument of every native callback; Destroy sets it to
	 * 0 so pending callbacks that check it skip the native call.
	 */
	private long object;

	/**
	 * True while connecting without UI; onConnectionFailed then skips resolution screens and gives
	 * up instead.
	 */
	private boolean login_background;
	private GoogleApiClient google_client;

	private int clients;
	private int connected_clients;
	private int current_client;

	private LinkedList<String> scopes;

	/**
	 * Set by Connect so that the onStart which follows the login screens does not begin a second
	 * background connect; onStart and onConnected clear it.
	 */
	private boolean attempting_login;

	private Handler handler;
	/**
	 * Seconds to wait before the next token fetch; RefreshToken doubles it up to
	 * MAX_TOKEN_DELAY_SECONDS and OnTokenRefreshed resets it to MIN_TOKEN_DELAY_SECONDS.
	 */
	private int token_refresh_delay;

	private static final int MIN_TOKEN_DELAY_SECONDS = 1;
	private static final int MAX_TOKEN_DELAY_SECONDS = 64;

	/**
	 * Snapshot opened by a load or save and kept until a save commits it; while it is non-null,
	 * LoadState does nothing.
	 */
	private Snapshot snapshot;

	/**
	 * Stores the native handle and hooks the activity lifecycle; the hooks are registered with
	 * method names as strings, so those names must match the public onStart, onStop and
	 * onActivityResult below.
	 */
	public SIFGooglePlay( long thiz )
	{
		MabLog.msg( "SIFGooglePlay: C-Tor" );

		object 	 = thiz;
		token_refresh_delay = MIN_TOKEN_DELAY_SECONDS;

		activity = MabActivity.getInstance();
		// Delayed token refreshes are posted through this handler, so they start on the main
		// thread.
		handler = new Handler( MabActivity.getInstance().getMainLooper() );

		scopes 	 = new LinkedList<String>();

		MabActivity.OnStart.add( this, "onStart" );
		MabActivity.OnStop.add( this, "onStop" );
		MabActivity.OnActivityResult.add( this, "onActivityResult" );

		clients 	 = CLIENT_PLUS;
		attempting_login = false;

		// Joined with spaces behind "oauth2:" to form the scope string for getToken, so this list
		// has to match the scopes added to the builder below.
		scopes.add( Scopes.GAMES );
		scopes.add( Scopes.PLUS_LOGIN );
		scopes.add( Scopes.APP_STATE );
		scopes.add( Scopes.DRIVE_APPFOLDER );
		// One client holds all four APIs; connection results come back to this object through the
		// two listeners registered here.
		google_client = new GoogleApiClient.Builder( activity )
		.addApi( Games.API )
		.addScope( Games.SCOPE_GAMES )
		.addApi( Plus.API )
		.addScope( Plus.SCOPE_PLUS_LOGIN )
		.addApi( AppStateManager.API )
		.addScope( AppStateManager.SCOPE_APP_STATE )
		.addApi( Drive.API )
		.addScope( Drive.SCOPE_APPFOLDER )
		.addConnectionCallbacks( this )
		.addOnConnectionFailedListener( this )
		.build();

		connect_state = STATE_DISCONNECTED;
	}

	//-------------------------------------------------------------------------

	public String[] GetScopes()
	{
		// Copies the scope list into a new array; scopes is null after Destroy, so this must not
		// be called then.
		return scopes.toArray( new String[ scopes.size() ] );
	}

	//-------------------------------------------------------------------------

	public boolean LaunchPlayGames()
	{
		boolean launched = false;
		try
		{
			// If the package is missing or the start fails, the exception lands in the catch and
			// the method reports false.
			Intent intent = activity.getPackageManager().getLaunchIntentForPackage( "com.google.android.play.games" );
			activity.startActivity( intent );
			launched = true;
		}
		catch( Exception e )
		{
			launched = false;
		}
		return launched;
	}

	//-------------------------------------------------------------------------

	public boolean Connect( boolean background )
	{
		// Returns true only when already connected; a new connection returns false and its outcome
		// reaches native code later through OnLogin.
		boolean connected_successfully = false;

		if( !background )
		{
			MabLog.msg( "SIFGooglePlay: Connect in foreground" );
			// Only foreground connects check for Google Play services; when unavailable, a dialog
			// is shown on the UI thread, with this object as its cancel listener, and
			// connect_state is left untouched.
			final int services_available = GooglePlayServicesUtil.isGooglePlayServicesAvailable( activity );
			if( services_available != ConnectionResult.SUCCESS )
			{
				MabLog.msg( "SIFGooglePlay: Services not available!" );
				final SIFGooglePlay player = this;
				activity.runOnUiThread( new Runnable() {
					public void run() {
						Dialog dialog = GooglePlayServicesUtil.getErrorDialog( services_available, activity, RESOLVE_GOOGLE_PLAY_REQUEST_CODE, player );
						if( dialog == null ) {
							// Used when the library gives no dialog for this error code.
							dialog = new AlertDialog.Builder( activity.getApplicationContext() )
							.setMessage( "Google Play - Unknown Error" )
							.setNeutralButton( android.R.string.ok, null )
							.create();
						}
						dialog.show();
					}
				});
				return connected_successfully;
			}
		}
		else
		{
			MabLog.msg( "SIFGooglePlay: Connect in background" );
		}

		// A connection is only started from DISCONNECTED, so repeated calls while connecting do
		// nothing.
		if( connect_state == STATE_DISCONNECTED )
		{
			login_background = background;
			connect_state 	 = STATE_CONNECTING;
			MabLog.msg( "SIFGooglePlay: Connecting flag set to true!" );

			attempting_login = true; // need this to determine if onStart was called

			ConnectClients();
		}
		else if( connect_state == STATE_CONNECTING )
		{
			MabLog.msg( "SIFGooglePlay: Already connecting" );
		}
		else
		{
			MabLog.msg( "SIFGooglePlay: Already connected" );
			connected_successfully = true;
		}

		return connected_successfully;
	}

	//-------------------------------------------------------------------------

	public void Disconnect()
	{
		// Does nothing when already disconnected, so OnLogin(false) is not reported for a client
		// that never connected.
		if( connect_state == STATE_CONNECTED || connect_state == STATE_CONNECTING )
		{
			DisconnectClients();
		}
	}

	//-------------------------------------------------------------------------

	public void Reconnect()
	{
		// Marks the state as connecting whatever it was, so a later Connect call reports that it
		// is already connecting.
		ReconnectClients();
	}

	//-------------------------------------------------------------------------
	@SuppressWarnings("deprecation")

	public void RefreshToken()
	{
		// asynchronously refresh the token after the current delay
		final SIFGooglePlay player = this;
		// Worked example: with no success in between, successive calls wait 1, 2, 4, 8, 16, 32 and
		// 64 seconds, and every call after that waits 64.
		handler.postDelayed( new Runnable() {
			public void run()	{
				new TokenRefresher( player ).execute();
			}
		}, token_refresh_delay * 1000 );

		// double the delay and cap it at 64 seconds
		token_refresh_delay <<= 1;
		if( token_refresh_delay > MAX_TOKEN_DELAY_SECONDS ) {
			token_refresh_delay = MAX_TOKEN_DELAY_SECONDS;
		}
	}

	//-------------------------------------------------------------------------

	public void OnTokenRefreshed( String token )
	{
		// A success resets the backoff, so the next failure waits only one second again.
		token_refresh_delay = MIN_TOKEN_DELAY_SECONDS;
		if( object != 0 )
		{
			OnToken( object, token );
		}
	}

	//-------------------------------------------------------------------------

	private class TokenRefresher extends AsyncTask<Void, Void, String> {

		SIFGooglePlay play;
		boolean retry;

		public TokenRefresher( SIFGooglePlay player ) {
			play  = player;
			retry = false;
		}


		@Override
		protected String doInBackground( Void... params ) {
			String token = null;

			try {

			    Bundle extras = new Bundle();
			    // The extras bundle is passed unchanged to getToken.
			    extras.putBoolean("suppressProgressScreen", true);

				// The account name comes from the connected client, and the scope string matches
				// the one ResetAchievements builds.
				token = GoogleAuthUtil.getToken(
						activity, // Context context
						Plus.AccountApi.getAccountName( google_client ), // String accountName
						"oauth2:" + TextUtils.join(" ", scopes), //String scope or scopes
						extras);
			} catch (UserRecoverableNotifiedException userRecoverableException) {
				// Notification has already been pushed.
				MabLog.msg( userRecoverableException.toString() );
			} catch (UserRecoverableAuthException userRecoverableException) {
				MabActivity.getInstance().startActivityForResult( userRecoverableException.getIntent(), RESOLVE_TOKEN_ERROR_REQUEST_CODE );
				MabLog.msg( userRecoverableException.toString() );
			} catch (GoogleAuthException fatalException) {
				MabLog.msg( fatalException.toString() );
			} catch (IOException ioException) {
				MabLog.msg( ioException.toString() );
				retry = true;
			} catch (IllegalStateException illegalState) {
				// Logged only; the token stays null and retry stays false, so no further attempt
				// is made.
				MabLog.msg( illegalState.toString() );
			}
			return token;
		}

		@Override
		protected void onPostExecute( final String token )
		{
			// Runs on the render thread, where OnTokenRefreshed and RefreshToken touch shared
			// fields; the object check stops the retry chain once Destroy has cleared the handle.
			MabActivity.getInstance().runOnRenderThread( new Runnable() {
				public void run() {
					if( token != null )	{
						play.OnTokenRefreshed( token );
					} else if( retry && play.object != 0 ) {
						play.RefreshToken();
					}
				}
			});
		}
	}

	/**
	 * The result arrives asynchronously through onConnected or onConnectionFailed.
	 */
	private void ConnectClients() {
		MabLog.msg( "SIFGooglePlay: Connect Clients" );
		google_client.connect();
	}

	//-------------------------------------------------------------------------

	private void ReconnectClients() {
		google_client.reconnect();
		connect_state = STATE_CONNECTING;
	}

	//-------------------------------------------------------------------------

	private void DisconnectClients() {
		MabLog.msg( "SIFGooglePlay: Disconnect Clients" );
		// The state and mask are reset before native code is told, so a Connect made from the
		// OnLogin(false) callback starts a fresh connection.
		google_client.disconnect();
		connected_clients = 0;
		connect_state = STATE_DISCONNECTED;

		if( object != 0 )
		{
			MabActivity.getInstance().runOnRenderThread( new Runnable() {
				public void run() {
					SIFGooglePlay.this.OnLogin( SIFGooglePlay.this.object, false );
				}
			});
		}
	}

	//-------------------------------------------------------------------------

	public void Destroy()
	{
		// The names must match those registered in the constructor. After this method the client,
		// handler, scopes and activity are null, so no other method may be called.
		MabActivity.OnStart.remove( this, "onStart" );
		MabActivity.OnStop.remove( this, "onStop" );
		MabActivity.OnActivityResult.remove( this, "onActivityResult" );

		// Stop the client, its quest updates and a token refresh still waiting, as they use the
		// fields nulled below
		if( connect_state == STATE_CONNECTED )
		{
			Games.Quests.unregisterQuestUpdateListener( google_client );
		}
		google_client.disconnect();
		handler.removeCallbacksAndMessages( null );

		// null out everything

		object 	 = 0;

		activity = null;
		handler  = null;

		scopes 	 = null;

		google_client = null;
	}

	//-------------------------------------------------------------------------

	public void SubmitScore( String leaderboard, long inScore )
	{
		// Fire and forget: no result callback is attached, so failures are not reported.
		Games.Leaderboards.submitScore( google_client, leaderboard, inScore );
	}

	//-------------------------------------------------------------------------

	public void UnlockAchievement( String achievement )
	{
		MabLog.msg( "SIFGooglePlay: Unlock achievement" );
		MabLog.msg( achievement );
		Games.Achievements.unlock( google_client, achievement );
	}

	//-------------------------------------------------------------------------

	public void IncrementAchievement( String achievement, int amount )
	{
		MabLog.msg( "SIFGooglePlay: Increment achievement" );
		MabLog.msg( achievement );
		Games.Achievements.increment( google_client, achievement, amount );
	}

	//-------------------------------------------------------------------------

	public void SetAchievementProgress( String achievement, int steps )
	{
		MabLog.msg( "SIFGooglePlay: Set achievement progress" );
		MabLog.msg( achievement );
		// Sets the absolute step count, whereas IncrementAchievement adds to the current count.
		Games.Achievements.setStepsImmediate( google_client, achievement, steps );
	}

	//-------------------------------------------------------------------------

	public void ResetAchievements()
	{
		// Blocks on getToken and on an HTTP POST, so it must run off the main thread. Every
		// failure, including an error status that makes getInputStream throw, ends in the catch
		// and is only logged.
		try
		{
			MabActivity mactivity = MabActivity.getInstance();
			String accesstoken = GoogleAuthUtil.getToken( mactivity.getApplicationContext(), Plus.AccountApi.getAccountName( google_client ), "oauth2:" + TextUtils.join(" ", scopes) );
			// The token travels in the query string of the management endpoint.
			URL url = new URL( "https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + accesstoken );
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod( "POST" );
			connection.connect();
			// Opening the input stream sends the request and waits for the response.
			connection.getInputStream().close();
			connection.disconnect();
			MabLog.msg( "Reset achievements done." );
		}
		catch( Exception e )
		{
			MabLog.msg( "Failed to reset: " + e.getMessage() );
		}
	}	
	
	//-------------------------------------------------------------------------

	public void SubmitEvent( String event_id, int event_amount_increment )
	{
		MabLog.msg( "SIFGooglePlay: Submit event (" + event_id + ") +" + event_amount_increment );
		// Adds event_amount_increment to the named event; like the other submissions, the result
		// is ignored.
		Games.Events.increment( google_client, event_id, event_amount_increment );
	}

	//-------------------------------------------------------------------------

	public void onQuestCompleted(Quest quest)
	{
		// Claims the quest's current milestone, then decodes that milestone's reward bytes as
		// UTF-8 and hands the text to native code on the render thread.
		Milestone milestone_completed = quest.getCurrentMilestone();
		Games.Quests.claim( google_client, quest.getQuestId(), milestone_completed.getMilestoneId() );

		final String reward = new String( milestone_completed.getCompletionRewardData(),Charset.forName( "UTF-8" ) );
		MabLog.msg( "SIFGooglePlay: Quest completed!\n" + reward );

		MabActivity.getInstance().runOnRenderThread( new Runnable() {
			public void run() {
				SIFGooglePlay.this.OnQuestCompleted( SIFGooglePlay.this.object, reward );
			}
		});
	}

	//-------------------------------------------------------------------------

	public void DisplayLeaderboards()
	{
		// The display methods launch library screens for the connected client and need a non-null
		// activity.
		activity.startActivity( Games.Leaderboards.getAllLeaderboardsIntent( google_client ) );
	}

	//-------------------------------------------------------------------------

	public void DisplayLeaderboard( String leaderboard )
	{
		activity.startActivity( Games.Leaderboards.getLeaderboardIntent( google_client, leaderboard ) );
	}

	//-------------------------------------------------------------------------

	public void DisplayAchievements()
	{
		activity.startActivity( Games.Achievements.getAchievementsIntent( google_client ) );
	}

	//-------------------------------------------------------------------------

	public void DisplayQuests()
	{
		activity.startActivity( Games.Quests.getQuestsIntent( google_client, Quests.SELECT_ALL_QUESTS ) );
	}

	//-------------------------------------------------------------------------

	public boolean LoadState( int state_key )
	{
		// Returns false without doing anything while a snapshot is already held. Otherwise it
		// opens the save without creating it and lets LoadRequest report the data; state_key is
		// only used if the code falls back to AppState.
		boolean requested_state_load = false;
		if( snapshot == null )
		{
			MabLog.msg( "CLOUDSAVE: Loading state:" + state_key );
			final boolean createIfNotFound = false;
		    Games.Snapshots.open( google_client, GAME_SAVE_NAME, createIfNotFound ).setResultCallback( new LoadRequest( this, activity, state_key ) );
		    requested_state_load = true;
		}
		return requested_state_load;
	}

	/**
	 * Unlike SaveState, this opens the snapshot itself, creating it if needed, whenever none is
	 * held. It blocks on await for the open and the commit, so it must run off the main thread.
	 */
	public void SaveStateImmediate( int state_key, byte[] state_data )
	{
		MabLog.msg( "CLOUDSAVE: Force Saving state to Drive as a Snapshot:" + state_key );
		if( snapshot == null )
		{
			Snapshots.OpenSnapshotResult result = Games.Snapshots.open( google_client, GAME_SAVE_NAME, true ).await();
			snapshot = ProcessSnapshotOpenResult( result, 0 );
		}

		if( snapshot != null && snapshot.getSnapshotContents() != null )
		{
			MabLog.msg( "CLOUDSAVE: Snapshot returned. Saving" );
			if( state_data != null )
				MabLog.msg( "CLOUDSAVE: Writing " + state_data.length + " bytes" );
			snapshot.getSnapshotContents().writeBytes( state_data );
		    SnapshotMetadataChange metadata_change = new SnapshotMetadataChange.Builder().setDescription( "GBOD Save" ).build();
		    Snapshots.CommitSnapshotResult commit_result = Games.Snapshots.commitAndClose( google_client, snapshot, metadata_change ).await();
		    if( !commit_result.getStatus().isSuccess() )
		    {
				MabLog.msg( "CLOUDSAVE: Saving was not successful" );
		    }
		    // Cleared whether or not the commit succeeded, so the next save or load opens the
		    // snapshot afresh.
		    snapshot = null;
		}
		else
		{
			MabLog.msg( "CLOUDSAVE: Save was not open." );
		}
	}

	/**
	 * Opens a snapshot only while an AppState migration is pending; otherwise it relies on one
	 * left by LoadRequest. Example: LoadState loads a snapshot, the first SaveState writes and
	 * clears it, and a second SaveState without another LoadState logs "Save was not open" and
	 * drops its data.
	 */
	public void SaveState( int state_key, byte[] state_data )
	{
		MabLog.msg( "CLOUDSAVE: Saving state:" + state_key );
		if( snapshot == null && requires_appstate_migration )
		{
			MabLog.msg( "CLOUDSAVE: Saving state to Drive as a Snapshot:" + state_key );

			Snapshots.OpenSnapshotResult result = Games.Snapshots.open( google_client, GAME_SAVE_NAME, true ).await();
			snapshot = ProcessSnapshotOpenResult( result, 0 );
			requires_appstate_migration = false;
		}

		if( snapshot != null && snapshot.getSnapshotContents() != null )
		{
			MabLog.msg( "CLOUDSAVE: Snapshot returned. Saving" );
			if( state_data != null )
				MabLog.msg( "CLOUDSAVE: Writing " + state_data.length + " bytes" );
			snapshot.getSnapshotContents().writeBytes( state_data );
		    SnapshotMetadataChange metadata_change = new SnapshotMetadataChange.Builder().setDescription( "GBOD Save" ).build();
		    Snapshots.CommitSnapshotResult commit_result = Games.Snapshots.commitAndClose( google_client, snapshot, metadata_change ).await();
		    if( !commit_result.getStatus().isSuccess() )
		    {
				MabLog.msg( "CLOUDSAVE: Saving was not successful" );
		    }
		    snapshot = null;
		}
		else
		{
			MabLog.msg( "CLOUDSAVE: Save was not open." );
		}
	}


	/**
	 * Returns an open Snapshot for STATUS_OK, STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE or a conflict it
	 * resolves; with the second, the contents may be null, so callers check getSnapshotContents().
	 * Any other status gives null. Each call blocks on await, so it must not run on the main thread.
	 */
	public com.google.android.gms.games.snapshot.Snapshot ProcessSnapshotOpenResult( Snapshots.OpenSnapshotResult result, int retry_count )
	{
		// This local shadows the field, so the field is never changed here; callers assign the
		// result.
		Snapshot snapshot = null;
		int status = result.getStatus().getStatusCode();
		// Counted before the checks, so a call starting at 0 makes at most three resolveConflict
		// calls: count 1 and 2 recurse, and after the third resolve the count of 3 stops the chain
		// with null.
		retry_count++;
	    if( status == GamesStatusCodes.STATUS_OK )
	    {
	    	MabLog.msg( "CLOUDSAVE: Status ok!" );
	      // Snapshot was loaded successfully, use it
	    	snapshot = result.getSnapshot();
	    	return snapshot;
	    }
	    else if( status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE )
	    {
	    	MabLog.msg( "CLOUDSAVE: Snapshot unavailable!" );
	        return result.getSnapshot();
	    }
	    else if( status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT )
	    {
	    	// Conflict was not resolved automatically, resolve it with the server copy and retry
	    	MabLog.msg( "CLOUDSAVE: ProcessSnapshot Conflict was not resolved automatically. Attempting reo resolve" );
	    	Snapshot mSnapshot = result.getSnapshot();
	        // Blocks until the resolved open returns, which is then processed like a fresh open
	        // result.
	        Snapshots.OpenSnapshotResult resolve_result = Games.Snapshots.resolveConflict( google_client, result.getConflictId(), mSnapshot ).await();
	        if( retry_count < 3 )
	        {
	        	return ProcessSnapshotOpenResult( resolve_result, retry_count );
	        }
	        MabLog.msg( "CLOUDSAVE: Conflict was not resolved" );
	    }
	    MabLog.msg( "CLOUDSAVE: Failed?" );
	    return null;
	}


	/**
	 * Sends a resolved AppState version; the result goes through LoadStateCallback, which reports
	 * it as loaded or as still conflicted.
	 */
	public void ResolveState( int state_key, String resolved_version, byte[] resolved_data )
	{
		AppStateManager.resolve( google_client, state_key, resolved_version, resolved_data ).setResultCallback( new LoadStateCallback() );
	}

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------

	public void onStateConflict( final int state_key, final String ver, final byte[] local_data, final byte[] server_data ) {
		// Forwards to native code on the render thread; unlike other paths, this does not check
		// object first.
		MabActivity.getInstance().runOnRenderThread( new Runnable() {
			public void run() {
				OnStateConflicted( SIFGooglePlay.this.object, state_key, ver, local_data, server_data );
			}
		});
	}

	/**
	 * Also called by LoadRequest after a snapshot read, with key 0.
	 */
	public void onStateLoaded( final int status_code, final int state_key, final byte[] data ) {
		MabActivity.getInstance().runOnRenderThread( new Runnable() {
			public void run() {
				OnStateLoaded( SIFGooglePlay.this.object, status_code, state_key, data );
			}
		});
	}

	//-------------------------------------------------------------------------

	public void onStart() {
		MabLog.msg( "SIFGooglePlay: onStart" );
		// After Connect, the onStart that follows only clears the flag; any other start reconnects
		// in the background.
		if( attempting_login ) {
			MabLog.msg( "SIFGooglePlay: Login was true, bailing" );
			attempting_login = false;
		}
		else {
			Connect( true );
		}
	}

	//-------------------------------------------------------------------------

	public void onStop() {
		MabLog.msg( "SIFGooglePlay: onStop" );
		// Disconnecting on stop reports OnLogin(false), and the next onStart reconnects in the
		// background.
		Disconnect();
	}

	//-------------------------------------------------------------------------

	public void onActivityResult( int requestCode, int resultCode, Intent data ) {

		MabLog.msg( "SIFGooglePlay: onActivityResult - requestCode=" + Integer.toString(requestCode) + " resultCode=" + Integer.toString(resultCode) );



		// After a resolution screen connect_state is still CONNECTING, so the client is
		// reconnected directly; Connect would ignore the request in that state. Codes other than
		// OK and canceled are ignored.
		if( requestCode == RESOLVE_ERROR_REQUEST_CODE ) {
			if( resultCode == Activity.RESULT_OK ) {
				ConnectClients();
			}
			else if( resultCode == Activity.RESULT_CANCELED ) {
				// Cleared so that, after the user cancels a login screen, the next attempt is not
				// treated as a background one.
				login_background = false;
				DisconnectClients();
			}


		}	
		else if( requestCode == RESOLVE_TOKEN_ERROR_REQUEST_CODE )	{
			// Only a successful consent screen restarts the token fetch.
			if( resultCode == MabActivity.RESULT_OK ) {
				RefreshToken();
			}
		} 
		else if( requestCode == RESOLVE_GOOGLE_PLAY_REQUEST_CODE ) {
			if( resultCode == Activity.RESULT_OK ) {
				// Retries with the same foreground or background mode, which checks services
				// availability again if foreground.
				Connect( login_background );
			}
			else if( resultCode == Activity.RESULT_CANCELED ) {
				login_background = false;
				DisconnectClients();
			}
		}
	}

	//-------------------------------------------------------------------------

	public void onConnectionFailed( ConnectionResult result ) {
		
		MabLog.msg( "SIFGooglePlay: onConnectionFailed TOMMM");


		MabLog.msg("Error connecting: " + result.getErrorCode());

		// Resolution screens are only shown for foreground logins; a background failure, or one
		// with no resolution, ends in Disconnect, which reports OnLogin(false).
		if( result.hasResolution() && !login_background) {
			MabLog.msg( "SIFGooglePlay: onConnectionFailed - trying resolution" );
			try {
				result.startResolutionForResult( activity, RESOLVE_ERROR_REQUEST_CODE );
			} catch (IntentSender.SendIntentException e) {
				MabLog.msg( "SIFGooglePlay: onConnectionFailed - ConnectClients" );
				// There was an error with the resolution intent. Try again.
				ConnectClients();
			}
		} else {
			MabLog.msg( "SIFGooglePlay: onConnectionFailed - Disconnect" );
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog( result.getErrorCode(),
					activity,
					REQUEST_RESOLVE_ERROR );
			dialog = dialog == null ? new AlertDialog.Builder( activity.getApplicationContext() )
			.setMessage("Google Play - Unknown Error")
			.setNeutralButton(android.R.string.ok, null)
			.create() : dialog;
			Disconnect();
		}
	}
	
	//-------------------------------------------------------------------------

	public void onConnected( Bundle connectionHint ) {
		MabLog.msg( "SIFGooglePlay: onConnected" );

		// Folds the client that just connected into the mask and clears the pending one.
		connected_clients |= current_client;
		current_client 	   = 0;

		MabLog.msg( "SIFGooglePlay: Connected" );

		connect_state = STATE_CONNECTED;

		if( object != 0 )
		{
			MabActivity.getInstance().runOnRenderThread(new Runnable()
			{
				@Override
				public void run() {
					OnLogin( object, true );
				}
			});
		}

		// Quest updates arrive through onQuestCompleted from here on; Destroy unregisters the
		// listener only while the state is still CONNECTED.
		Games.Quests.registerQuestUpdateListener( google_client, this );
		attempting_login = false;
	}

	//-------------------------------------------------------------------------

	public void onDisconnected() {
		MabLog.msg("SIFGooglePlay: onDisconnected");
		// Does nothing when already disconnected, so OnLogin(false) is not reported twice.
		if( connect_state != STATE_DISCONNECTED ) {
			DisconnectClients();
		}
	}

	//-------------------------------------------------------------------------

	public void onConnectionSuspended( int cause ) {
	}

	//-------------------------------------------------------------------------

	public void onCancel( DialogInterface dlg ) {
		// Reports a failed login when the user dismisses the services dialog shown by Connect.
		MabActivity.getInstance().runOnRenderThread( new Runnable() {
			public void run() {
				OnLogin( SIFGooglePlay.this.object, false );
			}
		});
	}

	//-------------------------------------------------------------------------

	public void GetFriendsList()
	{
		// A null page token asks for the first page; FriendsAccumulator then requests each further
		// page and reports once at the end.
		Plus.PeopleApi
        .loadVisible( this.google_client, null )
        .setResultCallback( new FriendsAccumulator( this, google_client ) );
	}

	public void OnFirendListRecievedComplete( String[] ids, String[] names, String[] image_urls ) {
		// ids stays null when no page held anyone, and nothing is reported in that case.
		if( ids != null )
		{
			MabLog.msg( "SIFGooglePlay: OnFriendsListRecieved: found " + ids.length + " freinds" );
			if( object != 0 )
			{
				MabActivity.getInstance().runOnRenderThread( new Runnable() {
					private String[] ids;
					private String[] names;
					private String[] image_urls;
					public void run() {
						OnFriendsListRecieved( object, ids, names, image_urls );
					}
					// Copies the arrays into the runnable before it is posted to the render
					// thread.
					public Runnable init( String[] id_in, String[] name_in, String[] image_in ) {
						ids 	   = id_in;
						names 	   = name_in;
						image_urls = image_in;
						return this;
					}
				}.init( ids, names, image_urls ) );
			}
		}
	}

	public void SendAppRequest( String receiver_id, String message ) {
		// Shares a store link built from this app's package name with the given person.
		String request_url = "https://market.android.com/details?id=" + activity.getApplicationContext().getPackageName();
		Share( receiver_id, message, request_url );
	}

	/**
	 * Implemented in native code; each call takes the handle given to the constructor as its first
	 * argument.
	 */
	private native void OnFriendsListRecieved( long object, String[] ids, String[] names, String[] image_urls );
	private native void OnLogin( long object, boolean success );
	private native void OnQuestCompleted( long object, String reward );
	private native void OnStateConflicted( long object, int state_key, String version, byte[] local_data, byte[] server_data );
	private native void OnStateLoaded( long object, int status_code, int state_key, byte[] data );
	private native void OnToken( long object, String token );
	
	//-------------------------------------------------------------------------

	public Person FindPerson( String id )
	{
		// Blocks on await, so it must run off the main thread; it returns the first person only on
		// success with a non-empty buffer, and null otherwise.
		People.LoadPeopleResult result = Plus.PeopleApi.load( google_client, id ).await();
		PersonBuffer data = result.getPersonBuffer();
		return result.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS && data.getCount() > 0 ? data.get( 0 ) : null;
	}

	//-------------------------------------------------------------------------

	public void Share( String id, String message, String url )
	{
		MabLog.msg( "SIFGooglePlay: Share id: " + id + " message: " + message + " url:" + url );
		// Looks the recipient up by id first, and ShareRequest builds the share once the lookup
		// returns.
		Plus.PeopleApi.load( google_client, id ).setResultCallback( new ShareRequest( this, activity, message, url, google_client ) );
	}

	//-------------------------------------------------------------------------

	private class LoadStateCallback implements ResultCallback<AppStateManager.StateResult> {

		/**
		 * An AppState result carries either loaded data or a conflict; each one present is
		 * forwarded to native code on the render thread.
		 */
		public void onResult( final AppStateManager.StateResult result ) {
			MabLog.msg( "AppStateManager: LoadStateCallback - " + result.getStatus() );

			final AppStateManager.StateLoadedResult loadedResult = result.getLoadedResult();
			final AppStateManager.StateConflictResult conflictedResult = result.getConflictResult();
			if( loadedResult != null ) {
				MabLog.msg( "*** AppStateManager: onStateLoaded" );
				MabActivity.getInstance().runOnRenderThread( new Runnable() {
					public void run() {
						OnStateLoaded( SIFGooglePlay.this.object, loadedResult.getStatus().getStatusCode(), loadedResult.getStateKey(), loadedResult.getLocalData() );
					}
				});
			}
			if( conflictedResult != null ) {
				MabLog.msg( "*** AppStateManager: onStateConflict" );

				MabActivity.getInstance().runOnRenderThread( new Runnable() {
					public void run() {
						OnStateConflicted( SIFGooglePlay.this.object, conflictedResult.getStateKey(), conflictedResult.getResolvedVersion(), conflictedResult.getLocalData(), conflictedResult.getServerData() );
					}
				});
			}
		}
	}

	//-------------------------------------------------------------------------

	private class LoadRequest implements ResultCallback<com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult> {

		SIFGooglePlay play;
		MabActivity activity;
		int app_state_slot_deprecated;

		private byte[] save_data;


		/**
		 * The slot number is kept only for the AppState fallback used when no snapshot exists.
		 */
		public LoadRequest( SIFGooglePlay player, MabActivity activity, int app_state_slot ) {
			MabLog.msg( "CLOUDSAVE: LoadRequest allocated!" );
			play 		= player;
			this.activity 	= activity;
			app_state_slot_deprecated = app_state_slot;
		}

		@Override
		public void onResult( final com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult result )
		{
			// Handles the open result on the render thread, passing the outer object in through
			// init.
			MabActivity.getInstance().runOnRenderThread( new Runnable() {
				private SIFGooglePlay play;
				public void run() {
					// With no snapshot, the old AppState slot is loaded instead and the migration
					// flag is set, so the next SaveState creates the snapshot.
					if( result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND )
					{
						MabLog.msg( "*** Snapshot: Could not find a valid Snapshot; checking old AppState" );
						AppStateManager.load( google_client, app_state_slot_deprecated).setResultCallback( new LoadStateCallback() );
						requires_appstate_migration = true;
						return;
					}

					MabLog.msg( "*** Snapshot: Using Drive Snapshot" );
					Snapshot mSnapshot = ProcessSnapshotOpenResult( result, 0 );
					if( mSnapshot != null && mSnapshot.getSnapshotContents() != null )
					{
						int status = result.getStatus().getStatusCode();
						// A resolved conflict is loaded as a clean open is.
						if( status == GamesStatusCodes.STATUS_OK || status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT )
						{
							// A read failure is reported as contents unavailable with null data
							// instead of being dropped.
							int load_status = GamesStatusCodes.STATUS_OK;
							try
							{
								save_data = mSnapshot.getSnapshotContents().readFully();
							}
							catch( IOException e ) {
								MabLog.msg( "Error while reading Snapshot." );
								// Reported as unreadable, with no data
								load_status = GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE;
								save_data = null;
							}
							// Snapshot loads always report key 0, whatever state_key was passed to
							// LoadState.
							onStateLoaded( load_status, 0, save_data );
						}
						// Kept open so the next SaveState can write to it without reopening. With
						// any other status whose contents are readable, the snapshot is still kept
						// but nothing is reported to native code.
						play.snapshot = mSnapshot;
					}
				}
				public Runnable init( SIFGooglePlay player ) {
					play = player;
					return this;
				}
			}.init( play ) );
		}

	}

	//-------------------------------------------------------------------------

	private class ShareRequest implements ResultCallback<People.LoadPeopleResult> {

		ArrayList<Person> person_list = new ArrayList<Person>();
		MabActivity activity;
		String message;
		String url;
		SIFGooglePlay play;
		String user_id;
		GoogleApiClient google_client = null;

		public ShareRequest( SIFGooglePlay player, MabActivity activity, String message, String url, GoogleApiClient google_client ) {
			play 		= player;
			this.activity	= activity;
			this.message 	= message;
			this.url	 	= url;
			this.google_client = google_client;
		}

		/**
		 * On success, every loaded person becomes a recipient, together with the signed-in user,
		 * of a plain-text share, with the url attached when it is non-null; the buffer is closed
		 * in the finally block. A failure is only logged.
		 */
		public void onResult( People.LoadPeopleResult results )
		{
			if( results.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS )
			{
				PersonBuffer data = results.getPersonBuffer();
				try {
				    int count = data.getCount();
				    for (int i = 0; i < count; i++) {
				    	person_list.add( data.get(i) );
				    	MabLog.msg( "Display name: " + data.get( i ).getDisplayName() );
				    }

					PlusShare.Builder share = new PlusShare.Builder( activity );
					share.setType( "text/plain" );
					share.setText( message );
					if( url != null ){
						share.setContentUrl( Uri.parse( url ) );
					}

					Person currentPerson = Plus.PeopleApi.getCurrentPerson( google_client );
					share.setRecipients( currentPerson, person_list ); 
					Intent shareIntent = share.getIntent();
					activity.startActivity( shareIntent );

					MabLog.msg( "SIFGooglePlay: Message: \"" + message + "\" Shared" );
				} finally {
				    data.close();
				    data.release();
				}
			}
			else
			{
				MabLog.msg("Error requesting visible circles: " + results.getStatus());
			}
		}
	}

	/**
	 * Gathers friends page by page: it passes itself as the callback for the next page, so its
	 * arrays keep growing until the last page arrives.
	 */
	private class FriendsAccumulator implements ResultCallback<People.LoadPeopleResult> {

		String[] ids 		 = null;
		String[] names 		 = null;
		String[] image_urls  = null;

		SIFGooglePlay play;
		GoogleApiClient google_client = null;

		public FriendsAccumulator( SIFGooglePlay player, GoogleApiClient google_client_private )	{
			play = player;
			google_client = google_client_private;
		}

		/**
		 * Returns a new array with a followed by b, or b itself when a is null; for example, [x,
		 * y] and [z] give [x, y, z].
		 */
		private String[] combine(String[] a, String[] b) {

			String[] ref = a;
			if( a != null )
			{
				int length = a.length + b.length;
				a = new String[length];
				int index = 0;
				for( int i = 0; i < ref.length; ++i )
				{
					a[index++] = ref[i];
				}
				for(int i = 0; i < b.length; ++i )
				{
					a[index++] = b[i];
				}
			}
			else
			{
				a = b;
			}

			return a;
		}

		public void onResult( People.LoadPeopleResult results ) {
			if( results.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS )
			{
				PersonBuffer data = results.getPersonBuffer();
				try {
				    int count = data.getCount();

				    // Only the first page that has people is headed by the current person
				    Person me = ids == null ? Plus.PeopleApi.getCurrentPerson( google_client ) : null;

				    if( count > 0 )
					{
					    String[] tmp_ids 	   = null;
					    String[] tmp_names 	   = null;
					    String[] tmp_image_urls = null;

					    int offset 	   = 0;
					    // Example: a first page of 3 people with the current person known gives 4
					    // slots, with the current person at 0 and the page at 1 to 3; a later page
					    // of 3 gives 3 slots.
					    int size 	   = count + ( me != null ? 1 : 0 );
					    tmp_ids 		= new String[size];
						tmp_names 		= new String[size];
						tmp_image_urls  = new String[size];
						// When the current person is known, slot 0 of the first page's arrays holds them; the page follows.
						if( me != null ) {
							tmp_ids[offset] 		= me.getId();
							if( me.hasDisplayName() )
							tmp_names[offset] 		= me.getDisplayName();
							tmp_image_urls[offset] 	= me.getImage().getUrl();
						  	++offset;
						}
						for( int i = 0; i < count; ++i )
						{
						    tmp_ids[offset + i] 	 	 = data.get(i).getId();
						    if( data.get(i).hasDisplayName() )
						    tmp_names[offset + i] 	 = data.get(i).getDisplayName();
							tmp_image_urls[offset + i] = data.get(i).getImage().getUrl();
						}

				  		ids = combine( ids, tmp_ids );
				  		names = combine( names, tmp_names );
				  		image_urls = combine( image_urls, tmp_image_urls );
			  		}

				} finally {
				    data.close();
				    data.release();
				}
				// Another page is requested while a token remains; the collected result is
				// reported only once the last page arrives.
				if( results.getNextPageToken() != null ) {
					// request the next lot
					Plus.PeopleApi
			        .loadVisible( google_client, results.getNextPageToken() )
			        .setResultCallback( this );
				} else {
					play.OnFirendListRecievedComplete( ids, names, image_urls );
				}
			}
			else
			{
				// A failed page is only logged, so the friends loaded so far are never reported.
				MabLog.msg("Error requesting visible circles: " + results.getStatus());
			}
		}
	}
}
