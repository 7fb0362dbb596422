/*
 * Runnable that clears an ImageView's bitmap and shows a downloaded bitmap as its background. It
 * must run on the UI thread.
 */
package com.taldetor.android.flickr.webview;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class ImageDisplayer implements Runnable {
	public ImageView view;
	public Bitmap bmp;
	
	public ImageDisplayer(ImageView view, Bitmap bmp) {
		this.view = view;
		this.bmp = bmp;
	}

	public void run() {
		BitmapDrawable d = new BitmapDrawable(bmp);
		
		// Removing the foreground bitmap takes away the loading image, which would otherwise cover
		// the background.
		view.setImageBitmap(null);
		view.setBackgroundDrawable(d);
		
	}
}
