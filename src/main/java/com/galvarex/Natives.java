/*
 * Gathers device and app facts and drives a few activity-level actions through static methods that
 * reach the running activity via MabActivity.getInstance(), the only state they share.
 * GetSystemInformation fills a fixed-layout string array from Build, locale, clock, package and
 * settings values. Its device hash comes from GetDeviceOdin1, which hashes the Android ID through
 * SHA1 and convertToHex, or falls back to the build fingerprint when there is no ID. The other
 * methods forward to the activity for the loading wheel, screen-on, quitting, URLs, audio focus
 * and the tablet check, and most of them do nothing when no instance exists yet.
 */
package com.galvarex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.util.Locale;

public class Natives
{
	private static final String CHAR_SET = "iso-8859-1";
	private static final String SHA1_ALGORITHM = "SHA-1";
	
	/**
	 * Results are positional, so anything reading the returned array depends on the index values
	 * below rather than on names or keys.
	 */
	private static String[] GetSystemInformation()
	{
		// Each index fixes where a value sits in the returned array, and SYSINFO_COUNT sizes the
		// array, so a new entry needs its own index below the count and a higher count.
		class SystemInformation
		{
			public static final int SYSINFO_OS_VERSION = 0;
			public static final int SYSINFO_VERSION_INCREMENT = 1;
			public static final int SYSINFO_SDK_VERSION = 2;
			public static final int SYSINFO_DEVICE = 3;
			public static final int SYSINFO_MODEL = 4;
			public static final int SYSINFO_FINGERPRINT = 5;
			public static final int SYSINFO_COUNTRY = 6;
			public static final int SYSINFO_DATE_TIME = 7;
			public static final int SYSINFO_VERSON_NAME = 8;
			public static final int SYSINFO_ODIN1 = 9;
			public static final int SYSINFO_UDID = 10;
			public static final int SYSINFO_MANUFACTURER = 11;
			public static final int SYSINFO_BRAND = 12;
			public static final int SYSINFO_HARDWARE = 13;
			public static final int SYSINFO_APP_TAGS = 14;
			public static final int SYSINFO_ADB_ATTACHED = 15;
			public static final int SYSINFO_COUNT = 16;
		}		
		
		// Slots that are never assigned stay null. The version name, the Android ID and the adb
		// setting are among them when there is no activity instance.
		String[] sysInfo = new String[SystemInformation.SYSINFO_COUNT];
		
		sysInfo[SystemInformation.SYSINFO_OS_VERSION] = System.getProperty("os.version");
		sysInfo[SystemInformation.SYSINFO_VERSION_INCREMENT] = android.os.Build.VERSION.INCREMENTAL;
		sysInfo[SystemInformation.SYSINFO_SDK_VERSION] = String.valueOf(android.os.Build.VERSION.SDK_INT);
		sysInfo[SystemInformation.SYSINFO_DEVICE] = android.os.Build.DEVICE;
		sysInfo[SystemInformation.SYSINFO_MODEL] = android.os.Build.MODEL;
		sysInfo[SystemInformation.SYSINFO_FINGERPRINT] = android.os.Build.FINGERPRINT;
		sysInfo[SystemInformation.SYSINFO_COUNTRY] = java.util.Locale.getDefault().getCountry();
		// "HH" is the 24-hour clock, so 13:05 formats as "13:05".
		sysInfo[SystemInformation.SYSINFO_DATE_TIME] = android.text.format.DateFormat.format("dd-MM-yyyy HH:mm", new java.util.Date()).toString();
		if (MabActivity.getInstance() != null) {
			String versionName;
			try {
				// Falls back to "0.0.0" if the package manager cannot find this app's own package
				// name.
				versionName = MabActivity.getInstance().getBaseContext().getPackageManager().getPackageInfo(MabActivity.getInstance().getBaseContext().getPackageName(), 0 ).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				versionName = "0.0.0";
			}

			sysInfo[SystemInformation.SYSINFO_VERSON_NAME] = versionName;
		}
					
		// Read before ODIN1 is filled because GetDeviceOdin1 hashes this value; with no activity
		// it is null and ODIN1 becomes the build fingerprint.
		final String android_id = MabActivity.getInstance() == null ? null : Settings.Secure.getString(MabActivity.getInstance().getBaseContext().getContentResolver(),  Settings.Secure.ANDROID_ID);
		
		sysInfo[SystemInformation.SYSINFO_UDID] = android_id;		
		sysInfo[SystemInformation.SYSINFO_ODIN1] = GetDeviceOdin1(android_id);
		sysInfo[SystemInformation.SYSINFO_MANUFACTURER] = android.os.Build.MANUFACTURER;
		sysInfo[SystemInformation.SYSINFO_BRAND] = android.os.Build.BRAND;
		sysInfo[SystemInformation.SYSINFO_HARDWARE] = android.os.Build.HARDWARE;
		sysInfo[SystemInformation.SYSINFO_APP_TAGS] = android.os.Build.TAGS;
		// The device's adb (USB debugging) setting, "1" or "0"
		if (MabActivity.getInstance() != null) {
			sysInfo[SystemInformation.SYSINFO_ADB_ATTACHED] = String.valueOf(Settings.Global.getInt(MabActivity.getInstance().getContentResolver(), Settings.Global.ADB_ENABLED, 0));
		}
		
		// Trims surrounding whitespace from each filled slot; null slots are skipped so trim() is
		// never called on them.
		for (int i = 0; i < SystemInformation.SYSINFO_COUNT; i++)
		{
			if (sysInfo[i] != null && sysInfo[i] != "")
			{
				sysInfo[i] = sysInfo[i].trim();
			}
		}
		
		return sysInfo;
	}
	
	
	/**
	 * Returns only the language part of the default locale, such as "en", while SYSINFO_COUNTRY
	 * holds the country part.
	 */
	private static String GetDefaultLocale()
	{
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
	}
	
	
	private static void QuitApp()
	{
		MabActivity.getInstance().quitApp();
	}
	
	private static void DisplayLoadingWheel(boolean display, float size)
	{
		if (MabActivity.getInstance() != null)
		{
			MabActivity.getInstance().displayLoadingWheel(display, size);
		}
	}
	
	private static void KeepScreenOn(boolean on)
	{
		if (MabActivity.getInstance() != null)
		{
			MabActivity.getInstance().keepScreenOn(on);
		}		
	}
	
	
	private static boolean RequestAudioFocus()
	{
		// Asks for long-term focus on the music stream with a listener that ignores later focus
		// changes; any result other than granted, such as a failed request, gives false.
		AudioManager am = (AudioManager)MabActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() 
        	{
				public void onAudioFocusChange(int focusChange) {}}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
	}
	
	
	private static void OpenURL(String url)
	{
		if (MabActivity.getInstance() != null)
		{
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			MabActivity.getInstance().startActivity(myIntent);			
		}
	}
	
	
	private static void OpenUpgradeURL()
	{
		// Nothing opens when the stored upgrade URL is empty or when no activity exists.
		if (MabActivity.getInstance() != null && !MabActivity.upgradeURL.isEmpty())
		{
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MabActivity.upgradeURL));
			MabActivity.getInstance().startActivity(myIntent);
		}
	}
	
	
	private static boolean IsTablet()
	{
		boolean isTablet = false;
		
		if (MabActivity.getInstance() != null)
		{
			// Masking keeps only the screen size class, so large and xlarge pass the next test
			// while small and normal do not.
			final int deviceSize = (MabActivity.getInstance().getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK);
			
			MabLog.msg("Natives::IsTablet() - deviceSize: " + deviceSize + " Configuration.SCREENLAYOUT_SIZE_LARGE: " + android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE);
						
			isTablet = deviceSize >= (android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE);	
			
			// Large screens only count as tablets above low density
			if (isTablet)
			{
				final DisplayMetrics dm = MabActivity.getInstance().getResources().getDisplayMetrics();
				
				MabLog.msg("Natives::IsTablet() - DisplayMetrics.densityDpi: " + dm.densityDpi);
				
				// For example, a large screen at 120 dpi (DENSITY_LOW) is not counted as a tablet,
				// but one at 160 dpi is.
				isTablet = dm.densityDpi > DisplayMetrics.DENSITY_LOW;
			}
			
			MabLog.msg("Natives::IsTablet() - isTablet: " + isTablet);
		}
		else
		{
			MabLog.msg("Natives::IsTablet() - called before MabActivity instanciated");
		}	
				
		return isTablet;
	}

	private static String GetDeviceOdin1(String android_id) 
	{
		// A null or empty ID falls back to the build fingerprint, so no hash is ever made from an
		// absent value.
		if ((android_id != null) && !android_id.isEmpty())
		{
			return SHA1(android_id);
		}
		else
		{
			return android.os.Build.FINGERPRINT;		
		}	
	}
	
	private static String SHA1(String text)
	{
		// On failure the input text is returned unchanged
		String SHA1 = text;
		
		try
		{
			MessageDigest md = MessageDigest.getInstance(SHA1_ALGORITHM);
			// ISO-8859-1 encodes each char as one byte, so text.length() equals the number of
			// encoded bytes.
			md.update(text.getBytes(CHAR_SET),0,text.length());
			
			// SHA-1 yields 20 bytes, which convertToHex turns into 40 lowercase hex characters.
			byte[] sha1hash = md.digest();
			SHA1 = convertToHex(sha1hash);		
		}
		catch (Exception e)
		{
			MabLog.msg("Error generating generating SHA-1" + e.toString());
		}
		
		return SHA1;
	}
	
	private static String convertToHex(byte[] data) 
	{
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < data.length; i++) 
        {
            // The unsigned shift and mask take the high nibble even for negative bytes: 0xAF, read
            // as -81, gives 0xA and then 0xF, producing "af".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            
            // The body runs twice per byte, high nibble first and low nibble second, because
            // two_halfs is tested as 0 and then as 1.
            do
            {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                {
                	buf.append((char) ('0' + halfbyte));
                }
                else
                {
                	buf.append((char) ('a' + (halfbyte - 10)));
                }
                
                halfbyte = data[i] & 0x0F;
                
            } while(two_halfs++ < 1);
        }
        
        return buf.toString();
    }

}
