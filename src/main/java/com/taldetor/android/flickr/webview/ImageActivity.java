/*
 * Runs each ImageDisplayer on the UI thread, since downloads deliver them from worker threads.
 */
package com.taldetor.android.flickr.webview;

import android.app.Activity;

public class ImageActivity extends Activity implements ImageReceivedCallback {

	public void onImageReceived(ImageDisplayer displayer) {
		runOnUiThread(displayer);
	}
}
