// Stand-in for the old Facebook Android SDK's Facebook class (the SDK itself cannot be had):
// the session (access token + expiry), Graph requests and a plain sign-in prompt.
//
// HTTP exchanges it makes (all to https://graph.facebook.com/, answered by the Graph stand-in in tests):
//  * Graph request, request(path, params, method):
//      GET  https://graph.facebook.com/<path>?<params>&access_token=<token>
//      POST https://graph.facebook.com/<path>   form body <params>&access_token=<token>
//    (access_token only when a token is set). The reply body is handed back as is; errors are
//    expected as {"error":{"type":"...","message":"..."}} (any HTTP status).
//  * Sign-in, after "Log in" in the authorize() prompt:
//      POST https://graph.facebook.com/oauth/access_token   form body client_id=<app id>&scope=<perm1,perm2,...>
//    reply {"access_token":"<token>","expires_in":<seconds, 0 = never expires>} or an error object.
//  * Logout, logout(context):
//      POST https://graph.facebook.com/oauth/logout   form body access_token=<token>
//    reply ignored (e.g. {"success":true}); the token is forgotten locally in any case.
//  * Util.openUrl(url, method, params) sends exactly the given absolute URL (callers use
//    GET https://graph.facebook.com/<id>?fields=picture, no token) and returns the body.
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	public static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

	private String accessToken = null;
	private long accessExpires = 0;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook() {
	}

	/**
	 * Asks "Log in" / "Cancel". Log in fetches a token for appId and permissions from the Graph
	 * address, keeps it and calls onComplete(access_token, expires_in); every callback runs on the
	 * main thread. The prompt is posted: if by then the session holds a valid token (the caller
	 * restored a saved one), it completes with that token without asking, as Facebook's own
	 * dialog does for a user it already knows.
	 */
	public void authorize(final Context context, final String appId, final String[] permissions,
			final DialogListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if (isSessionValid()) {
					Bundle values = new Bundle();
					values.putString("access_token", accessToken);
					values.putString("expires_in", "0");
					listener.onComplete(values);
				} else {
					prompt(context, appId, permissions, listener, handler);
				}
			}
		});
	}

	private void prompt(Context context, final String appId, final String[] permissions,
			final DialogListener listener, final Handler handler) {
		new AlertDialog.Builder(context)
				.setTitle("Facebook")
				.setMessage("Log in to Facebook?")
				.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new Thread() {
							public void run() {
								login(appId, permissions, listener, handler);
							}
						}.start();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
	}

	private void login(String appId, String[] permissions, final DialogListener listener, Handler handler) {
		Bundle params = new Bundle();
		params.putString("client_id", appId);
		params.putString("scope", TextUtils.join(",", permissions));
		Runnable result;
		try {
			JSONObject json = Util.parseJson(Util.openUrl(GRAPH_BASE_URL + "oauth/access_token", "POST", params));
			final String token = json.getString("access_token");
			final long expiresIn = json.optLong("expires_in", 0);
			result = new Runnable() {
				public void run() {
					setAccessToken(token);
					setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000L);
					Bundle values = new Bundle();
					values.putString("access_token", token);
					values.putString("expires_in", String.valueOf(expiresIn));
					listener.onComplete(values);
				}
			};
		} catch (final FacebookError e) {
			result = new Runnable() {
				public void run() {
					listener.onFacebookError(e);
				}
			};
		} catch (final JSONException e) {
			result = new Runnable() {
				public void run() {
					listener.onFacebookError(new FacebookError(e.getMessage()));
				}
			};
		} catch (final IOException e) {
			result = new Runnable() {
				public void run() {
					listener.onError(new DialogError(e.getMessage()));
				}
			};
		}
		handler.post(result);
	}

	/** Sends a Graph request with the session's token and returns the reply body (blocking). */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws MalformedURLException, IOException {
		// The token goes along whenever one is set, even an expired one; the SDK adds it only for
		// a valid session, together with format=json.
		Bundle p = params == null ? new Bundle() : new Bundle(params);
		if (accessToken != null) {
			p.putString("access_token", accessToken);
		}
		return Util.openUrl(GRAPH_BASE_URL + graphPath, httpMethod, p);
	}

	/** Tells the server the token is done with, then forgets it (blocking). */
	public String logout(Context context) throws MalformedURLException, IOException {
		// Unlike the SDK's logout, this leaves the WebView cookies in place and forgets the token
		// even when the call throws.
		Bundle params = new Bundle();
		params.putString("access_token", accessToken);
		try {
			return Util.openUrl(GRAPH_BASE_URL + "oauth/logout", "POST", params);
		} finally {
			setAccessToken(null);
			setAccessExpires(0);
		}
	}

	/** A token with expiry 0 never expires. */
	public boolean isSessionValid() {
		return accessToken != null && accessToken.length() > 0
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
