package com.taldetor.facebook.adapter;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.taldetor.android.util.NetUtils;

/**
 * Base of the Facebook picture screens: the same image callback as the Flickr screens, which posts
 * each downloaded image to the UI thread.
 */
public class ImageActivity extends com.taldetor.android.flickr.webview.ImageActivity {

	/** Downloads the image off the UI thread and sets it on the view when it arrives. */
	protected void showImage(final ImageView view, final String url) {
		new Thread() {
			public void run() {
				// Runs on this worker thread because it goes to the network.
				final Drawable img = NetUtils.downloadImage(url, false, null, null);
				runOnUiThread(new Runnable() {
					public void run() {
						// If img is null, the view is cleared.
						view.setImageDrawable(img);
					}
				});
			}
		}.start();
	}
}
