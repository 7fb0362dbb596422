/*
 * Picks six random friends of the logged-in user, collects each one's id, name and picture into
 * randomFriendsResponse, and reports the outcome through a FacebookSessionListener.
 * getRandomFriends sets up the shared Facebook instance with photo permissions and restores the
 * saved session. It then either signals onSessionInvalid or requests "me/friends".
 * FriendsRequestListener builds the result on the request's thread and calls onSessionValid when
 * it is done, or onSessionInvalid after any JSON, Facebook or IO error. randomFriendsResponse is
 * written before onSessionValid fires, so reading it earlier sees no data from the current call.
 */
package com.taldetor.facebook;

import android.app.Activity;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.taldetor.android.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGetRandomFriends {
	public static final String TAG = "FacebookGetRandomFriends - ";
	
	FacebookSessionListener facebookSessionListener;
	/**
	 * Shape: {"friendsCount": n, "randomFriends": [{friendId, friendName, friendPicture}, ...]};
	 * the same object is reused, so a later call overwrites these keys rather than starting fresh.
	 */
	public JSONObject randomFriendsResponse = new JSONObject();	
	private static final String[] PERMISSIONS = new String[] {"user_photos", "friends_photos"};
	public String facebookAppId = "";
    public Activity context;
    
    public FacebookGetRandomFriends(Activity cntx, String appId) {
    	context = cntx;
    	facebookAppId = appId;
	}
    	
    public void getRandomFriends () {
    	// Re-initialises the shared Facebook instance on every call, then restores the stored
    	// session into it.
    	FacebookLoginManager.initFb(PERMISSIONS, facebookAppId, context);
    	Facebook mFacebook = FacebookLoginManager.getmFb();
    	AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
    	SessionStore.restore(mFacebook, context);
    	
    	// With no valid session, no request is sent; exceptions thrown by the listener are logged
    	// and swallowed.
    	if (!mFacebook.isSessionValid()) {
			try {
				if (facebookSessionListener != null)
					facebookSessionListener.onSessionInvalid();
			} catch (Exception e) {
				L.d(TAG, "User is logouted ... ");
				e.printStackTrace();
			}
		} else {
			L.d(TAG, "User is logged ... ");			
			mAsyncRunner.request("me/friends", new FriendsRequestListener());
		}
	}
    
    public JSONObject getRandomFriendsResponse() {
		return randomFriendsResponse;
	}
    
    public FacebookSessionListener getFacebookSessionListener() {
		return facebookSessionListener;
	}
    
    public void setFacebookSessionListener(
			FacebookSessionListener facebookSessionListener) {
		this.facebookSessionListener = facebookSessionListener;
	}

    
    public class FriendsRequestListener extends BaseRequestListener {
		public void onComplete(final String response) {			
			// Process the response here: executed in background thread
			L.d(TAG, "Response: " + response.toString());
			JSONObject json;
			try {
				
				json = Util.parseJson(response);
				JSONArray jsonArray = json.getJSONArray("data");
				// At least six friends are needed; with five, only "friendsCount": 0 is stored,
				// yet onSessionValid is still called.
				if(jsonArray.length() >= 6) {
					JSONArray randomFriends = new JSONArray();
					
					// Shuffling the indices 0..n-1 and taking the first six gives distinct picks;
					// for n = 10, a shuffle of [7, 2, 9, 0, 5, 3, ...] selects friends 7, 2, 9, 0,
					// 5 and 3.
					ArrayList<Integer> nonRepeatingRandomNumbers = new ArrayList<Integer>();
					for(int i=0; i<jsonArray.length(); i++)
						nonRepeatingRandomNumbers.add(i);
					Collections.shuffle(nonRepeatingRandomNumbers);
					for(int k=0; k<6; k++) {
						int index = nonRepeatingRandomNumbers.get(k);
						System.out.println("index : " + index);
						String friendId = jsonArray.getJSONObject(index).getString("id");
						String friendName = jsonArray.getJSONObject(index).getString("name");
						// One blocking Graph call per chosen friend, so six calls run one after
						// another on this background thread; the reply's "picture" field is read
						// as a string.
						String resp = Util.openUrl("https://graph.facebook.com/" + friendId + "?fields=picture", "GET", null);					   
						JSONObject js = Util.parseJson(resp);
						String friendPicture = js.getString("picture");
						JSONObject friend = new JSONObject();
						friend.put("friendId", friendId);
						friend.put("friendName", friendName);
						friend.put("friendPicture", friendPicture);
						randomFriends.put(friend);
					}
					// friendsCount is the total number of friends, not the six that were picked.
					randomFriendsResponse.put("friendsCount", jsonArray.length());
					randomFriendsResponse.put("randomFriends", randomFriends);
				}
				else
					randomFriendsResponse.put("friendsCount", 0);
				
				if (facebookSessionListener != null)
					facebookSessionListener.onSessionValid();
			} catch (JSONException e) {
				e.printStackTrace();
				if (facebookSessionListener != null)
					facebookSessionListener.onSessionInvalid();
			} catch (FacebookError e) {
				e.printStackTrace();
				if (facebookSessionListener != null)
					facebookSessionListener.onSessionInvalid();
			} catch (IOException e) {
				e.printStackTrace();
				if (facebookSessionListener != null)
					facebookSessionListener.onSessionInvalid();
			}				
		}
	}
}
