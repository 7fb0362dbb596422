/*
 * Fetches the signed-in user's name, profile link and id from the Graph "me" node and reports the
 * outcome through a FacebookSessionListener. checkFBSession picks where the session comes from. A
 * supplied access token is wrapped in a new Facebook object, passed to FacebookLoginManager and
 * saved through SessionStore. A null token instead lets FacebookLoginManager build the object and
 * SessionStore restore a stored session. A valid session leads to getUserInfo, whose asynchronous
 * reply fills userInfoResponse before onSessionValid fires, while an invalid session or failed
 * reply ends in onSessionInvalid; the listener must be set before checkFBSession runs, since a
 * null listener drops every outcome.
 */
package com.taldetor.facebook;

import android.app.Activity;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.taldetor.android.L;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGetUserInfo {
	public static final String TAG = "FacebookGetUserInfo - ";
	 public Facebook mFacebook;
     public AsyncFacebookRunner mAsyncRunner;
     /**
      * Created once per instance and shared with the request listener; a later successful reply
      * overwrites the same three keys rather than adding new ones.
      */
     public JSONObject userInfoResponse = new JSONObject();
     private static final String[] PERMISSIONS = new String[] { "offline_access"};
     
     public Activity context;
     public String facebookAppId = "";
     public String facebookAccessToken = null;
     FacebookSessionListener facebookSessionListener;
     
     public FacebookGetUserInfo(Activity context , String fbAppIdString){
         this.context = context;
         facebookAppId = fbAppIdString;
     }
     
     public FacebookGetUserInfo(Activity context , String fbAppIdString , String fbAccessToken){
         this.context = context;
         facebookAppId = fbAppIdString;
         facebookAccessToken = fbAccessToken;
     }
     
     public void checkFBSession(){
    	 // Only a null token, as left by the two-argument constructor, selects the
    	 // session-restore branch below.
    	 if(facebookAccessToken != null){
    		 try {
    	         L.d(TAG, "Get user info by access token ... ");
    	         mFacebook = new Facebook();
    	         mFacebook.setAccessToken(facebookAccessToken);
    	         mFacebook.setAccessExpires(0);
                 FacebookLoginManager.setFb(mFacebook);
                 SessionStore.save(mFacebook, context);
                 // The runner is assigned only inside checkFBSession, so getUserInfo must not be
                 // called before it or mAsyncRunner is still null.
                 mAsyncRunner = new AsyncFacebookRunner(mFacebook);
                 
    	         if(!mFacebook.isSessionValid()){
    	        	 if(facebookSessionListener!= null){
    	        		 facebookSessionListener.onSessionInvalid();
    	        	 }
    	         }else{
    	        	 getUserInfo();
    	         }
    	     }catch(Exception ex) {
    	         // Any exception while building, saving or checking the token session is reported
    	         // to the listener as an invalid session instead of propagating to the caller.
    	         ex.printStackTrace();
    	         if(facebookSessionListener!= null){
               		facebookSessionListener.onSessionInvalid();
               	}
    	     }
    	 }else{
    		 FacebookLoginManager.initFb(PERMISSIONS, facebookAppId, context);
    		 mFacebook = FacebookLoginManager.getmFb();
    		 mAsyncRunner = new AsyncFacebookRunner(mFacebook);
    		 // Restore runs after initFb hands back the object, so isSessionValid below reflects
    		 // whatever SessionStore loaded into it.
    		 SessionStore.restore(mFacebook, context);
    		 
             if(!mFacebook.isSessionValid()){
            	 try {
            		 // Here the try guards only the listener callback; an exception thrown from
            		 // onSessionInvalid is logged and swallowed.
            		 if(facebookSessionListener!= null){
                    		facebookSessionListener.onSessionInvalid();
                    	}
				} catch (Exception e) {
					L.d(TAG, "User is logouted ... ");
					e.printStackTrace();
				}
             }else {
            	 L.d(TAG, " User is logged ... ");
            	 getUserInfo();
			}
    	 }
     }
     
     public void getUserInfo(){
     	// Returns at once; the reply arrives later in UserInfoRequestListener.onComplete, which is
     	// the only place userInfoResponse gets filled.
     	mAsyncRunner.request("me", new UserInfoRequestListener());
     }
     
     /**
      * Runs off the UI thread. onSessionValid fires only after name, link and id all parse; a
      * missing field or an error response is logged and the listener hears onSessionInvalid.
      */
     public class UserInfoRequestListener extends BaseRequestListener {

         public void onComplete(final String response) {
             try {
                 JSONObject json = Util.parseJson(response);
                 String userName = json.getString("name");
                 String userProfileUrl = json.getString("link");
                 String userId = json.getString("id");
                 
                 // The Graph fields name, id and link are stored under the keys userName, userId
                 // and userProfileUrl.
                 userInfoResponse.put("userName", userName);
                 userInfoResponse.put("userId", userId);
                 userInfoResponse.put("userProfileUrl", userProfileUrl);
                 
                 // Fires only after all three puts, so a listener reading getUserInfoResponse
                 // inside onSessionValid sees the full set.
                 if(facebookSessionListener != null)
                 	facebookSessionListener.onSessionValid();
                 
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

	public FacebookSessionListener getFacebookSessionListener() {
		return facebookSessionListener;
	}

	public void setFacebookSessionListener(
			FacebookSessionListener facebookSessionListener) {
		this.facebookSessionListener = facebookSessionListener;
	}

	/**
	 * Returns the live object, not a copy, so it stays empty until a reply succeeds and changes if
	 * a later reply arrives.
	 */
	public JSONObject getUserInfoResponse() {
		return userInfoResponse;
	}

     
}
