/*
 * Shares text or a screenshot through the system share chooser and reports screenshot outcomes to
 * native code by the long handle given at construction. sharePost sends a text/plain ACTION_SEND
 * at once. sharePicture asks the activity for a screenshot of the rectangle last set by
 * setScreenhotSize and hands the post fields to a ScreenshotTaken listener. Its Done saves the
 * bitmap to the media store, sends it as an image stream, and posts complete or failed to the
 * render thread.
 */
package com.galvarex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class SIFSocialShare {

	private long object;
	/**
	 * Stays null until setScreenhotSize is called, and a null is passed as it is to
	 * takeScreenshot.
	 */
	private Rect rect = null;
	
	private native void OnScreenshotComplete(long object);
	private native void OnScreenshotFailed(long object);
	
	public SIFSocialShare(long thiz) {
		object = thiz;
	}
	
	public void setScreenhotSize(int x, int y, int width, int height) {
		// Rect takes right and bottom, so the size is added to the origin: x=10, y=20, width=100,
		// height=50 gives (10,20)-(110,70).
		rect = new Rect(x, y, x + width, y + height);
	}
	
	public void sharePicture(String share, String title, String message, String url) {
		MabActivity.getInstance().takeScreenshot(rect, new ScreenshotTaken(share, title, message, url));
	}
	
	public void sharePost(String share, String title, String message, String url) {
		// The url is only the intent's data; the shared text is message and the subject is title.
		Intent shareIntent = new Intent(Intent.ACTION_SEND, Uri.parse(url));
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);

		MabActivity.getInstance().startActivity(Intent.createChooser(shareIntent, share));
	}
	
	private class ScreenshotTaken implements MabRenderer.ScreenshotListener {

		private String share_title = "";
		private String title = "";
		private String message = "";
		private String url = "";
		
		public ScreenshotTaken(String _share_title, String _title, String _message, String _url) {
			share_title = _share_title;
			title = _title;
			message = _message;
			url = _url;
		}
		
		@Override
		public void Done(Bitmap b) {
			try {
				MabLog.msg(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath());
				File filesDir = new File(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath());
				if (!filesDir.isDirectory()) {
					filesDir.mkdirs();
				}

				// insertImage returns the stored image's URI as a string, which becomes the
				// EXTRA_STREAM below.
				String bitmapPath = MediaStore.Images.Media.insertImage(MabActivity.getInstance().getContentResolver(), b, "screenshot", "screenshot");

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse(url));
				shareIntent.setType("image/jpeg");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(bitmapPath));

				MabActivity.getInstance().startActivity(Intent.createChooser(shareIntent, share_title));
				// Posted only once the chooser has started, so native code hears complete or failed, never both.
				MabActivity.getInstance().runOnRenderThread(new Runnable() {
					@Override
					public void run() {
						OnScreenshotComplete(object);
					}
				});
			} catch (Exception ex) {
				// Any exception from saving the image or starting the chooser ends here, so native
				// code hears failed rather than complete.
				MabLog.msg("Failed to save screenshot");

				MabActivity.getInstance().runOnRenderThread(new Runnable() {
					@Override
					public void run() {
						OnScreenshotFailed(object);
					}
				});
			}
		}
	};
}
