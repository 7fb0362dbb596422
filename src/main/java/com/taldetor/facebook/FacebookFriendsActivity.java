/*
 * Lets the user pick a Facebook friend, then one of that friend's albums, then a photo, and hands
 * the photo's path back to the caller. onCreate sets up the session in one of three ways chosen by
 * the intent extras, and once a valid session and network exist it chains a "me" request into a
 * "me/friends" request whose entries fill the grid. Tapping a friend fetches their picture on a
 * worker thread, stores that friend in the current* fields and opens the album screen;
 * onActivityResult then routes album and photo results. When the session only becomes valid after
 * a later login, the auth listener resumes the same chain.
 */
package com.taldetor.facebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.L;
import com.taldetor.android.util.NetUtils;
import com.taldetor.facebook.adapter.FacebookImageAdapter;
import com.taldetor.facebook.adapter.ImageActivity;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsActivity extends ImageActivity {

	public static final String TAG = "FacebookFriendsActivity - ";
	
	/**
	 * Request codes let onActivityResult tell whether the album screen or the photo screen
	 * returned.
	 */
	private static final int REQUEST_GET_ALBUM = 12;
	private static final int REQUEST_GET_ALBUM_PHOTO = 13;
	
	FacebookFriendsAuthListener fbFriendsAuthListener = null;

	/**
	 * These permissions are only requested on the useAuth path when no token is passed in.
	 */
	private static final String[] PERMISSIONS = new String[] { "offline_access", "user_photos", "friends_photos" };
	
	public GridView gridview = null;
	Context context;
	
	FacebookImageAdapter adapter;
	private TextView mText;
	ProgressDialog progressDialog = null;
	
	public Button backButton;
	
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	
	/**
	 * Written by the grid's worker thread and read by openFriendAlbum on the UI thread; they also
	 * let the album screen be reopened for the same friend after the photo screen is cancelled.
	 */
	private String currentFriendId = "";
	private String currentFriendName = "";
	private String currentFriendImgUrl = "";
	
	/**
	 * True means this screen handles login itself and hides the back button; false relies on the
	 * Facebook object FacebookLoginManager already holds.
	 */
	private boolean useAuth = false;
	private String fbAppId = "";
	public String facebookToken = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		context = this;
		
		Intent intent = getIntent();
		
		if(intent.hasExtra("useAuth")){
			useAuth = intent.getBooleanExtra("useAuth", false);
			L.d(TAG, "onCreate() - needAuth: " + useAuth);
			if(useAuth){
				// if needAuth then we must be check ApiId too
				if(!intent.hasExtra("fbAppId")){
					L.d(TAG, "no fb api id.");
					throw new IllegalStateException();
				}else{
					fbAppId = intent.getStringExtra("fbAppId");
					L.d(TAG, "onCreate() - fbAppId: " + fbAppId);
				}
			}
		}
		
		// A token from the caller takes priority over any stored session on the useAuth path
		// below.
		if(intent.hasExtra("fbToken")){
			facebookToken = intent.getStringExtra("fbToken");
			L.d(TAG, "onCreate() - facebookToken received");
		}
		
		setContentView(R.layout.fb_main_layout);
		
		mText = (TextView) findViewById(R.id.friend_name);
		gridview = (GridView) findViewById(R.id.gridview);
		
		backButton = (Button) findViewById(R.id.logoutButton);
		
        if(useAuth){
        	backButton.setVisibility(View.INVISIBLE);
        	
            if(facebookToken != null){
            	mFacebook = new Facebook();
            	
            	// Restore token
            	mFacebook.setAccessToken(facebookToken);
            	mFacebook.setAccessExpires(0);
            	
        		// Publishing this object and saving it lets later screens that call getmFb or
        		// restore from preferences use the same token.
        		FacebookLoginManager.setFb(mFacebook);
        		
        		// Save session to preference
        		SessionStore.save(mFacebook, FacebookFriendsActivity.this);
        		
            	mAsyncRunner = new AsyncFacebookRunner(mFacebook);
            }else{
            	// First initialize the Facebook object
                FacebookLoginManager.init(PERMISSIONS, fbAppId, FacebookFriendsActivity.this);
                mFacebook = FacebookLoginManager.getmFb();
                mAsyncRunner = new AsyncFacebookRunner(mFacebook);
                
                // Try to get a saved session from shared preference.
        		SessionStore.restore(mFacebook, FacebookFriendsActivity.this);
                // The auth listener is registered only when restore found no usable session;
                // onAuthSucceed then starts the loading chain.
                if (!mFacebook.isSessionValid()) {
                	fbFriendsAuthListener = new FacebookFriendsAuthListener();
                	SessionEvents.addAuthListener(fbFriendsAuthListener);
                }
            }
        	
        }else{
        	backButton.setText("Back");
        	backButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				setResult(RESULT_CANCELED);
    				finish();
    			}
    		});

        	// This path assumes FacebookLoginManager was already initialized elsewhere; restore
        	// then fills in the stored session.
        	mFacebook = FacebookLoginManager.getmFb(); 
            mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        	
            // Try to get a saved session from shared preference.
    		SessionStore.restore(mFacebook, FacebookFriendsActivity.this);
			
        }
        
        // With no valid session or no network nothing loads here, and the grid stays empty until
        // onAuthSucceed calls getUserInfo.
        if (mFacebook.isSessionValid() && NetUtils.isNetworkAvailable(this)) {
            getUserInfo();
        }
        
        try{
			GoogleAnalyticsTracker.getInstance().trackPageView("fb_friends");
        }catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void getUserInfo(){
		mAsyncRunner.request("me", new UserInfoRequestListener());
	}
	
	public void getFacebookFriendsProfilePictures(){
		// The dialog is indeterminate and cancelable; it is dismissed when the friends reply
		// arrives or when a child screen returns.
		progressDialog = ProgressDialog.show(context, "", "Loading Friends, please wait...", true, true);
		mAsyncRunner.request("me/friends", new FriendsRequestListener());
	}
	
	public void openFriendAlbum(){
		Intent intent = new Intent(context, FacebookFriendsAlbumsActivity.class);
		intent.putExtra("fbFriendId", currentFriendId);
		intent.putExtra("fbSelectedFriendName", currentFriendName);
		intent.putExtra("fbSelectedFriendImageUrl", currentFriendImgUrl);
		startActivityForResult(intent, REQUEST_GET_ALBUM);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try{
			// Any dialog still showing from the friends load is closed whenever a child screen
			// returns.
			if(progressDialog!= null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_GET_ALBUM){
				// The album screen's result carries the album id, name and image URL, which are
				// forwarded to the photo screen; its reply returns as REQUEST_GET_ALBUM_PHOTO.
				Bundle extras = data.getExtras();
				String fbFriendAlbumId = extras.getString("fbFriendAlbumId");
				String fbFriendAlbumName = extras.getString("fbFriendAlbumName");
				String fbFriendImgUrl = extras.getString("fbFriendImgUrl");
				
				Intent intent = new Intent(context, FacebookFriendsPhotosActivity.class);
				intent.putExtra("fbFriendAlbumId", fbFriendAlbumId);
				intent.putExtra("fbFriendAlbumName", fbFriendAlbumName);
				intent.putExtra("fbFriendImgUrl", fbFriendImgUrl);
				
				startActivityForResult(intent, REQUEST_GET_ALBUM_PHOTO);
			}
			
			// A chosen photo's path is passed up unchanged as "path", the auth listener is dropped
			// and this screen closes.
			if(requestCode == REQUEST_GET_ALBUM_PHOTO){
				Bundle bundle = data.getExtras();
				String path = bundle.getString("path");
				
				Intent intent = new Intent();
				intent.putExtra("path", path);
				setResult(RESULT_OK, intent);
				
				SessionEvents.removeAuthListener(fbFriendsAuthListener);
				finish();
			}
		}
		
		
		// A child returning RESULT_FIRST_USER closes this screen too. The photo screen returning
		// RESULT_CANCELED reopens the album picker for the same friend.
		if(resultCode == RESULT_FIRST_USER){
			finish();
		}
		
		if(resultCode == RESULT_CANCELED && requestCode == REQUEST_GET_ALBUM_PHOTO){
			openFriendAlbum();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SessionEvents.removeAll();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After finishing, the key still goes on to the default handling in super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			L.d(TAG, "Finishing FacebookFriendsActivity");
			SessionEvents.removeAuthListener(fbFriendsAuthListener);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public class UserInfoRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response) {
			try {
				JSONObject json = Util.parseJson(response);
				
				// A reply without "name" throws JSONException, which is only printed, so the
				// friend list is never requested.
				final String name = json.getString("name");
				
				FacebookFriendsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						try {
							// A successful "me" reply shows the session works, so the auth
							// listener is no longer needed.
							if(fbFriendsAuthListener != null) SessionEvents.removeAuthListener(fbFriendsAuthListener);
							mText.setText(name);
						
							if(progressDialog != null && progressDialog.isShowing()){
								progressDialog.dismiss();
								progressDialog = null;
							}
						
							// The friends request starts only from here, so the friend list always
							// follows a successful user lookup.
							getFacebookFriendsProfilePictures();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FacebookError e) {
				e.printStackTrace();
				
				// result code 123 tells the caller that the access token is no longer usable
				setResult(FacebookMainScreenActivity.RESULT_FACEBOOK_ERROR);
				finish();
			}
		}
	}

	public class FriendsRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response) {
			FacebookFriendsActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						L.d(TAG, "Response: " + response.toString());

						if (progressDialog != null && progressDialog.isShowing()) {
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						final JSONObject json = Util.parseJson(response);
						final JSONArray jsonArray = json.getJSONArray("data");

						if (jsonArray.length() != 0) {

							// Each item starts with only the friend's id and name; its picture URL
							// is filled in when the friend is tapped.
							adapter = new FacebookImageAdapter(context, FacebookFriendsActivity.this, false, true, jsonArray.length());

							for (int i = 0; i < jsonArray.length(); i++) {
								String id = jsonArray.getJSONObject(i).getString("id");
								String name = jsonArray.getJSONObject(i).getString("name");

								FacebookImage image = new FacebookImage();
								image.setImageId(id);
								image.setImageTitle(name);

								adapter.addItem(image);
							}

							gridview.setAdapter(adapter);

							gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
									// The picture lookup runs off the UI thread; the album screen is
									// opened back on it.
									new Thread() {
										public void run() {
											try {
												// One network request per tap, asking the Graph API
												// for just the friend's picture field.
												String pictureResponse = Util.openUrl("https://graph.facebook.com/" + adapter.imagesArray.get(position).getImageId() +"?fields=picture", "GET", null);

												JSONObject json = Util.parseJson(pictureResponse);
												String friendPicture = json.getString("picture");
										
												adapter.imagesArray.get(position).setImageUrl(friendPicture);
												// The source URL swaps every "_q" in the picture URL
												// for "_n", e.g. ".../abc_q.jpg" becomes
												// ".../abc_n.jpg".
												adapter.imagesArray.get(position).setImageSource(friendPicture.replace("_q", "_n"));
	
												// These are set before posting to the UI thread so
												// openFriendAlbum sends this friend's values.
												currentFriendId = adapter.imagesArray.get(position).getImageId();
												currentFriendName = adapter.imagesArray.get(position).getImageTitle();
												currentFriendImgUrl = adapter.imagesArray.get(position).getImageUrl();
										
												runOnUiThread(new Runnable() {
													public void run() {
														openFriendAlbum();
													}
												});
											} catch (JSONException e) {
												e.printStackTrace();
											} catch (FacebookError e) {
												e.printStackTrace();
											} catch (MalformedURLException e) {
												e.printStackTrace();
											} catch (IOException e){
												e.printStackTrace();
											}
										}
									}.start();
								}
							});
						} else {
							// An empty data array leaves the grid without an adapter and only
							// shows this message.
							mText.setText("No Friends found.");
						}

					} catch (Exception e) {
						e.printStackTrace();
					} catch (FacebookError e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	public class FacebookFriendsAuthListener implements SessionEvents.AuthListener {

		@Override
		public void onAuthSucceed() {
			// After a login succeeds the grid is shown and the "me" then "me/friends" chain
			// starts.
			gridview.setVisibility(View.VISIBLE);
			getUserInfo();
		}

		@Override
		public void onAuthFail(final String error) {
			FacebookFriendsActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The failure is only shown in the name label; nothing retries the login.
					mText.setText("Login Failed: " + error);
					
				}
			});
		}
	}
	
}
