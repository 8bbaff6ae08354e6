/*
 * Stores and reads typed values by key in the activity's private SharedPreferences, logging each
 * get and set through MabLog. Getters fall back to a per-type default when the key is absent, and
 * each setter commits at once on the calling thread. Backup is static and only tells the Android
 * BackupManager that data changed. The constructor is private and keeps a long handle until
 * Destroy zeroes it.
 */
package com.galvarex;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

public class SIFStoredValues {

	/**
	 * Handle supplied by the creator; this class only stores it and clears it in Destroy.
	 */
	private long thiz = 0;
	private SharedPreferences mPreferences;

	private SIFStoredValues( long _thiz )
	{
		// getPreferences(MODE_PRIVATE) opens this activity's own private preferences file, so every instance
		// reads and writes the same values.
		mPreferences = MabActivity.getInstance().getPreferences(Context.MODE_PRIVATE);
		
		thiz = _thiz;
	}
	
	public void Destroy()
	{
		thiz = 0;
	}
	
	/**
	 * dataChanged only flags that the data changed; the backup itself runs later on the system's
	 * own schedule, not during this call.
	 */
	public static void Backup()
	{
		MabLog.msg( "Backing Up Stored Values" );
		BackupManager bm = new BackupManager(MabActivity.getInstance());
		bm.dataChanged();
	}
	
	public int GetInt(String key) {
		// Returns 0 for a missing key, so a stored 0 and an absent key cannot be told apart; the
		// other getters behave the same way with their own defaults.
		int result = mPreferences.getInt(key, 0);
		MabLog.msg("GetInt("+key+") = "+result);
		return result;
	}

	public void SetInt(String key, int value) {
		MabLog.msg("SetInt("+key+") = "+value);
		// commit writes synchronously and its boolean result is discarded, so a failed write goes
		// unnoticed by the caller.
		mPreferences.edit().putInt(key, value).commit();
	}

	public float GetFloat(String key) {
		float result = mPreferences.getFloat(key, 0.0f);
		MabLog.msg("GetFloat("+key+") = "+result);
		return result;
	}

	public void SetFloat(String key, float value) {
		MabLog.msg("SetFloat("+key+") = "+value);
		mPreferences.edit().putFloat(key, value).commit();
	}

	public boolean GetBool(String key) {
		boolean result = mPreferences.getBoolean(key, false);
		MabLog.msg("GetBool("+key+") = "+result);
		return result;
	}

	public void SetBool(String key, boolean value) {
		MabLog.msg("SetBool("+key+") = "+value);
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public String GetString(String key) {
		String result = mPreferences.getString(key, "");
		MabLog.msg("GetString("+key+") = "+result);
		return result;
	}

	public void SetString(String key, String value) {
		MabLog.msg("SetString("+key+") = "+value);
		mPreferences.edit().putString(key, value).commit();
	}

	public long GetLong(String key) {
		long result = mPreferences.getLong(key, 0);
		MabLog.msg("GetLong("+key+") = "+result);
		return result;
	}

	public void SetLong(String key, long value) {
		MabLog.msg("SetLong("+key+") = "+value);
		mPreferences.edit().putLong(key, value).commit();
	}
}
