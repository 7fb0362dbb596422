/*
 * Hands a ready image displayer to code that can run it on the UI thread.
 */
package com.taldetor.android.activity;

public interface OtherGamesListImageReceivedCallback
{
	void onImageReceived(OtherGamesListImageDisplayer image);
}
