// Stand-in for the old Facebook Android SDK's AsyncFacebookRunner (the SDK itself cannot be had):
// runs Facebook's blocking requests on a new thread and reports to a RequestListener from there.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	private final Facebook fb;

	/** Callbacks arrive on the request's own thread, not the UI thread. */
	public interface RequestListener {
		/** The reply body as sent by the server (errors included, see Util.parseJson). */
		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onFacebookError(FacebookError e);
	}

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener);
	}

	public void request(String graphPath, Bundle params, RequestListener listener) {
		request(graphPath, params, "GET", listener);
	}

	public void request(final String graphPath, final Bundle params, final String httpMethod,
			final RequestListener listener) {
		run(listener, new Call() {
			public String call() throws IOException {
				return fb.request(graphPath, params, httpMethod);
			}
		});
	}

	/** Server logout plus forgetting the token; onComplete gets the (ignored) reply. */
	public void logout(final Context context, final RequestListener listener) {
		// onFacebookError is never called here; the SDK's logout calls it for an empty or "false"
		// reply.
		run(listener, new Call() {
			public String call() throws IOException {
				return fb.logout(context);
			}
		});
	}

	private interface Call {
		String call() throws IOException;
	}

	private static void run(final RequestListener listener, final Call call) {
		new Thread() {
			public void run() {
				try {
					listener.onComplete(call.call());
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e);
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}
}
