/*
 * Runs the Facebook login for the app and keeps the current session in static fields that every
 * caller shares. init stores the permissions, app id and activity, and replaces the Facebook
 * object only when there is none or its session is not valid. On that path it re-registers one
 * SessionListener with SessionEvents and opens the login dialog. LoginDialogListener turns the
 * dialog's outcome into SessionEvents calls. SessionListener then saves the session on auth
 * success and clears it on logout finish, using the context from init.
 */
package com.taldetor.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.taldetor.android.L;

public class FacebookLoginManager {

	/**
	 * Shared with FacebookMainScreenActivity through getmFb and setFb, so a token set there is the
	 * one SessionListener saves.
	 */
	private static Facebook mFb;
	private static SessionListener mSessionListener = new SessionListener();
	private static String[] mPermissions;
	private static Context mContext;
	private static String mAppId;
	private static Activity mActivity;
	
	public static void init(String[] permissions,String appId,Activity context) {		
		mPermissions = permissions;
		mContext = context;
		mAppId = appId;
		mActivity = context;
		L.d("FacebookLoginManager", " init() : if(mFb != null && mFb.isSessionValid()) = "+(mFb != null && mFb.isSessionValid()));
		if(mFb == null || !mFb.isSessionValid()) {
			mFb = new Facebook();
			
			try {
				// Removing before adding keeps one registration of mSessionListener across
				// repeated calls; a failure while removing is only printed.
				SessionEvents.removeAuthListener(mSessionListener);
				SessionEvents.removeLogoutListener(mSessionListener);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			SessionEvents.addAuthListener(mSessionListener);
			SessionEvents.addLogoutListener(mSessionListener);

			if (!mFb.isSessionValid()) {
			    mFb.authorize(mContext, mAppId, mPermissions,new LoginDialogListener());
			}
		}
	}
	
	/**
	 * Registers the session listener the same way as init but never opens the login dialog and
	 * stores none of its arguments.
	 */
	public static void initFb(String[] permissions,String appId,Activity activity) {
		if(mFb == null || !mFb.isSessionValid()) {
			mFb = new Facebook();
			
			try {
				SessionEvents.removeAuthListener(mSessionListener);
				SessionEvents.removeLogoutListener(mSessionListener);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			SessionEvents.addAuthListener(mSessionListener);
			SessionEvents.addLogoutListener(mSessionListener);
		}
	}
	
	public static Facebook getmFb() {
		return mFb;
	}

	public static void setFb(Facebook fb) {
		FacebookLoginManager.mFb = fb;
	}

	private static class  LoginDialogListener implements com.facebook.android.Facebook.DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		} 

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		/**
		 * Cancelling drops every SessionEvents listener, this class's own included, and finishes
		 * the activity last given to init.
		 */
		public void onCancel() { 
			SessionEvents.removeAll();
			mActivity.finish();
		}
	}
	
	private static class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

        public void onAuthSucceed() {
        	L.d("FacebookLoginManager : SessionListener", "onAuthSucceed() - ");
            // Relies on mContext set by init; initFb alone leaves it as it was.
            SessionStore.save(mFb, mContext);
        }

        public void onAuthFail(String error) {
        }

        public void onLogoutBegin() {
        }

        public void onLogoutFinish() {
         System.out.println("FacebookLoginManager : SessionListener : onLogoutFinish() - ");	
        SessionStore.clear(mContext);
           
        }
    }
}
