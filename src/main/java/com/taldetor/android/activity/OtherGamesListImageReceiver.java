/*
 * Worker thread that downloads one row icon under the given cache file name and passes the result,
 * wrapped in a displayer, to the callback. It starts itself in the constructor, so creating it is
 * enough to begin the download.
 */
package com.taldetor.android.activity;

import android.graphics.drawable.Drawable;

import com.taldetor.android.util.NetUtils;

public class OtherGamesListImageReceiver extends Thread
{
	private Holder holder = null;
	private OtherGamesListImageReceivedCallback callback = null;
	private String url = null; 
	private String cacheFileName = null;

	public OtherGamesListImageReceiver(String url, OtherGamesListImageReceivedCallback callback, Holder holder, String cacheFileName)
	{
		super();
		this.url=url;
		this.callback=callback;
		this.holder=holder;
		this.cacheFileName = cacheFileName;

		start();
	}

	public void run()
	{
		Drawable background = NetUtils.downloadImage(url, true, NetUtils.CACHE_DIR, cacheFileName);
		// The callback is invoked from this worker thread with whatever drawable came back.
		callback.onImageReceived(new OtherGamesListImageDisplayer(holder, background));
	}

}
