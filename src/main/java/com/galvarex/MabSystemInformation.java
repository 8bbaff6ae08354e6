/*
 * Reports memory figures in bytes. Total RAM comes from the MemTotal line of /proc/meminfo, and
 * used memory sums the PSS of every running process the activity manager lists. Available memory
 * is their difference, and TaskMemoryUsed gives the PSS of this process alone. Both sources report
 * kB, so each result is multiplied by 1024.
 */
package com.galvarex;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Debug;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class MabSystemInformation {
    
	private static long MemoryAvailable() {
		// E.g. total 2,000,000 kB and summed PSS 500,000 kB give 2,048,000,000 − 512,000,000 =
		// 1,536,000,000 bytes.
		return TotalRamSize() - MemoryUsed();
	}
	
	private static long MemoryUsed() {
		MabActivity activity = MabActivity.getInstance();
		// Without an activity, used memory reads 0, so available then equals total RAM.
		if(activity == null)
			return 0;

		// aka pss
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

	    List<RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

	    // Keyed by pid, so each process is queried once; the names are stored but never read.
	    Map<Integer, String> pidMap = new TreeMap<Integer, String>();
	    for (RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses)
	       pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);

	    Collection<Integer> keys = pidMap.keySet();
		
	    long total_used_size = 0;
		for(int key : keys)
	    {
	        // One pid per query, with each process's PSS added in turn.
	        int pids[] = new int[1];
	        pids[0] = key;
	        Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
	        for(Debug.MemoryInfo pidMemoryInfo: memoryInfoArray)
	        {
	            total_used_size += pidMemoryInfo.getTotalPss();
	        }
	    }
		
		// getProcessMemoryInfo actually returns it in kb, so convert to bytes
		return total_used_size * 1024;		
	}
	
	private static long TaskMemoryUsed() {
		// Covers only the calling process, unlike MemoryUsed.
		Debug.MemoryInfo my_info = new Debug.MemoryInfo();
		Debug.getMemoryInfo(my_info);
		
		// my_info returned in kb, must convert to bytes
		return my_info.getTotalPss() * 1024;
	}
	
	private static long TotalRamSize() 
	{
		// Held in kB as an int; stays 0 if the file cannot be opened or parsed.
		int total_size = 0;
		 
		RandomAccessFile reader = null;
		 
		try
		{
			reader = new RandomAccessFile("/proc/meminfo", "r");
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			return total_size * 1024;
		}
		 
		try
		{
			// Assumes the first line is "MemTotal:  3891584 kB", which the replacements reduce to
			// "3891584".
			String load = reader.readLine();
			reader.close();
			MabLog.msg("Natives::TotalRamSize() - " + load);
			load = load.replace("MemTotal:", "");
			load = load.replace("kB", "");
			load = load.trim();
			try
			{
				total_size = Integer.parseInt(load);
			}
			catch (NumberFormatException e)
			{
				MabLog.msg("Natives::TotalRamSize() - error parsing: " + load);
				total_size = 0; 
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		
		// Widening to long before multiplying avoids int overflow, since 3,891,584 × 1024 is
		// beyond int range.
		return (long) total_size * 1024;
	}
}
