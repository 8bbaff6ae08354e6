/*
 * Fetches the whole body of a URL into memory and reports the result to native code through static
 * native callbacks that take the thiz handle. Download moves to the UI thread, parses the URL
 * there and starts an AsyncTask that reads the response on a background thread. onPostExecute then
 * posts to the render thread, which calls OnConnectionSuccess and then OnDownloadComplete with the
 * bytes, or OnDownloadError. A malformed URL also reaches OnDownloadError on the render thread.
 */
package com.galvarex;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/*

Convenience interface for downloading a web page

*/
public class SIFWebDownloader {

	SIFWebDownloader(long _thiz)
	{
		thiz = _thiz;
	}

	void Destroy()
	{
		thiz = 0;
	}

	void Download( final String url_string )
	{

		MabLog.err( "Begin Download: " + url_string );


		MabActivity.getInstance().runOnUiThread(new Runnable() {
		    public void run() {

				URL url;
				try {
					url = new URL(url_string);

			        // Each call creates a new task with its own output buffer, because an
			        // AsyncTask instance can run only once.
			        new DownloadTask().execute(url);
					
				} catch (MalformedURLException e) {

					// A malformed URL is reported as a failed download.
					MabLog.err( "Download Failed: " + url_string );
					e.printStackTrace();
					MabActivity.getInstance().runOnRenderThread( new Runnable() {
						public void run() {
							OnDownloadError(thiz);
						}
					});
				}
		    }
		});
	}

	
	private class DownloadTask extends AsyncTask<URL, Void, Boolean> 
	{
		private ByteArrayOutputStream output = null;

		public DownloadTask()
		{
			output = new ByteArrayOutputStream();
		}

		@Override
		protected Boolean doInBackground(URL... urls) 
		{

			// Only the first URL is used; any further arguments are ignored.
			final URL url = urls[0];

	        HttpURLConnection urlConnection = null;
	        try {
	            urlConnection = (HttpURLConnection) url.openConnection();
	            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

	            try {
	            	final int buffer_size = 1024;	// 1Kb buffer
					byte[] buffer = new byte[buffer_size];

					int read = 0;
					// Each write takes at most 1024 bytes, so a 2500-byte body needs at least
					// three writes before read returns -1.
					while ((read = in.read(buffer)) != -1) 
					{
						output.write(buffer, 0, read);
					}

				} finally 
				{
					in.close();
				}
	        }
	        catch( Exception e ) 
	        {
				// Any exception, including an HTTP error status thrown from getInputStream, gives
				// false, and bytes already buffered are dropped.
				MabLog.err( "Download Failed: " + url );
				e.printStackTrace();
				return false;
			}
	        finally 
	        {
	            if (urlConnection != null)
	            {
	                urlConnection.disconnect();
	            }
	        }

			return true;
	     }

	     /**
	      * Runs on the UI thread after doInBackground has finished, so output is complete and no
	      * longer being written when the render thread reads it.
	      */
	     protected void onPostExecute(final Boolean success) 
	     {
	    	 try
	    	 {
	    		 MabActivity.getInstance().runOnRenderThread( new Runnable() {
	    			 public void run() {
	    				 if (success)
	    				 {
	    					 OnConnectionSuccess(thiz);
	    					 OnDownloadComplete(thiz, output.toByteArray());
	    				 }
	    				 else
	    				 {
	    					 OnDownloadError(thiz);
	    				 }
	    			 }
	    		 });
	    	 }
	    	 catch (Exception e)
	    	 {
	    		 
	    	 }
	     }
	}

	private native static void OnConnectionSuccess( long ptr );
	private native static void OnDownloadError( long ptr );
	private native static void OnDownloadComplete( long ptr, byte[] bytes );
	

	/**
	 * The callbacks read this field when they run, so after Destroy they receive 0.
	 */
	private long thiz = 0;
};
