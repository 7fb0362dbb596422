/*
 * Receives the displayer once a URL image has loaded on a background thread.
 */
package com.taldetor.android.photo.adapter;

public interface ImageReceivedCallback {
    public void onImageReceived(ImageDisplayer dispayer);
}
