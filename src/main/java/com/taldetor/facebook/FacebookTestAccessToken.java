/*
 * Builds a Facebook session from the fixed access_token field and, if that session is valid,
 * fetches the "me" profile and prints the user's name to standard output. getUserInfo first clears
 * the stored session and cookies. It then saves the new token through SessionStore and restores
 * it, so the validity check runs on what was just stored. Output goes only to the console, and
 * errors are printed and then ignored.
 */
package com.taldetor.facebook;

import android.app.Activity;
import android.content.Context;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import org.json.JSONException;

public class FacebookTestAccessToken {
	
	public static final String TAG = "FacebookTestAccessToken - ";
	public String access_token = "YOUR_ACCESS_TOKEN";

	Context context;
	Activity activity;
	public FacebookTestAccessToken(Context context) {
		this.context = context;
		// The context must be an Activity; any other Context makes this cast throw
		// ClassCastException.
		activity = (Activity)context;
	}
	public void getUserInfo() {
		SessionStore.clear(context);
		Util.clearCookies(context);
		Facebook fb = new Facebook();
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
		fb.setAccessToken(access_token);
		// In this SDK, isSessionValid treats an expiry of 0 as a token that never expires.
		fb.setAccessExpires(0);
		SessionStore.save(fb, context);
		SessionStore.restore(fb, context);
		if (fb.isSessionValid()) {
			System.out.println(TAG + " fb session is valid uraaaaaaaaaaa...............");
			mAsyncRunner.request("me", new UserInfoRequestListener());
		}
	}

	public class UserInfoRequestListener extends BaseRequestListener {

		@Override
		public void onComplete(final String response) {
			try { 
				System.out.println(TAG + "response : "+ response);
				String name = Util.parseJson(response).getString("name");					 			 
			   System.out.println("user name ::::::::::::"+name);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FacebookError e) {
				e.printStackTrace(); 
			}
		}
	}

}
