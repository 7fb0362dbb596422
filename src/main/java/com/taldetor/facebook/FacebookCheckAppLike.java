/*
 * Checks whether the logged-in user likes the item whose id is facebookAppId and reports through a
 * FacebookSessionListener. checkFBSession sets up the shared Facebook object with the user_likes
 * permission, restores a saved session and, if it is valid, requests me/likes asynchronously. The
 * callback collects the liked ids and writes "like" as "true" or "false" into response before
 * calling onSessionValid. An invalid session, or a JSON or Facebook error in the reply, calls
 * onSessionInvalid instead, so the listener must be set before checkFBSession for either outcome
 * to be seen.
 */
package com.taldetor.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.taldetor.android.L;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCheckAppLike {
	
	public static final String TAG = "FacebookCheckAppLike - ";
    
	private static final String[] PERMISSIONS = { "user_likes" };
	
	public Facebook mFacebook;
	public AsyncFacebookRunner mAsyncRunner;
	
	public Activity context;
	/**
	 * Holds one key, "like", with the string "true" or "false"; getResponse returns this same
	 * object, so it should be read after onSessionValid fires.
	 */
	public JSONObject response = new JSONObject();
	
	public String facebookAppId = "";
	/**
	 * Ids are appended on each reply and nothing here clears the list, so repeated checks
	 * accumulate ids.
	 */
	public ArrayList<String> likes = new ArrayList<String>();
	
	FacebookSessionListener facebookSessionListener;
	
	
	public FacebookCheckAppLike(Activity context, String fbAppId){
		this.context = context;
		this.facebookAppId = fbAppId;
	}
	
	public void checkFBSession(){
		FacebookLoginManager.initFb(PERMISSIONS, facebookAppId, context);
        mFacebook = FacebookLoginManager.getmFb();
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        
        SessionStore.restore(mFacebook, context);
        
		if (!mFacebook.isSessionValid()) {
			try{
				if(facebookSessionListener != null)
					facebookSessionListener.onSessionInvalid();
			}catch (Exception e) {
				L.d(TAG, "User is logouted ... ");
				e.printStackTrace();
			}
		}else{
			L.d(TAG, " User is logged ... ");
			getUserLikes();
		}
	}
	
	public void getUserLikes(){
        mAsyncRunner.request("me/likes", new Bundle(), "GET", new UserLikesRequestListener());
    }
	
	public FacebookSessionListener getFacebookSessionListener() {
		return facebookSessionListener;
	}

	public void setFacebookSessionListener(
			FacebookSessionListener facebookSessionListener) {
		this.facebookSessionListener = facebookSessionListener;
	}

	public JSONObject getResponse() {
		return response;
	}
	
	public class UserLikesRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response) {
			try {
				final JSONObject json = Util.parseJson(response);
				L.d(TAG, "UserLikesRequestListener: Response " + json);

				final JSONArray jsonArray = json.getJSONArray("data");				
				// An empty data array skips to the "false" answer below; a non-empty one answers
				// by membership, e.g. ids [111, 222] with app id 222 gives "true".
				if (jsonArray.length() != 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						String likeId = jsonArray.getJSONObject(i).getString("id");
						likes.add(likeId);
					}
					
					if(likes.contains(facebookAppId)){
						
						FacebookCheckAppLike.this.response.put("like", "true");
					}else{
						
						FacebookCheckAppLike.this.response.put("like", "false");
					}
					
					if(facebookSessionListener != null){
						facebookSessionListener.onSessionValid();
					}
					
					return;
				}
				
				FacebookCheckAppLike.this.response.put("like", "false");
				if(facebookSessionListener != null){
					facebookSessionListener.onSessionValid();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				if(facebookSessionListener != null)
					facebookSessionListener.onSessionInvalid();
			} catch (FacebookError e) {
				e.printStackTrace();
				if(facebookSessionListener != null)
					facebookSessionListener.onSessionInvalid();
			}
		}
	}
}
