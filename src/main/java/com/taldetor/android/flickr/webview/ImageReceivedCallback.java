/*
 * Receives an ImageDisplayer from a download thread. The implementer chooses which thread runs it.
 */
package com.taldetor.android.flickr.webview;

public interface ImageReceivedCallback {
	public void onImageReceived(ImageDisplayer displayer);
}
