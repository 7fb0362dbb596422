package com.taldetor.facebook;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;
import com.taldetor.android.L;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Request listener whose subclasses only handle the reply; failures are logged. Callbacks run on
 * the request's thread.
 */
public abstract class BaseRequestListener implements RequestListener {

	private static final String TAG = "BaseRequestListener - ";

	/**
	 * Subclasses get the raw reply text on the request's thread; they parse it themselves and post
	 * any UI change to the main thread.
	 */
	public abstract void onComplete(String response);

	/**
	 * Errors are only logged; onComplete is not called after any of them.
	 */
	public void onFacebookError(FacebookError e) {
		L.w(TAG, e);
	}

	public void onFileNotFoundException(FileNotFoundException e) {
		L.w(TAG, e);
	}

	public void onIOException(IOException e) {
		L.w(TAG, e);
	}

	public void onMalformedURLException(MalformedURLException e) {
		L.w(TAG, e);
	}
}
