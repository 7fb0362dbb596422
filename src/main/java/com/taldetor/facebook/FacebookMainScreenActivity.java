/*
 * Entry screen for picking a photo from Facebook. It needs an app id extra and may get a ready
 * access token. With a token it builds the session directly; without one it goes through
 * FacebookLoginManager to log in or restore a stored session. A "me" request then shows the user's
 * name or detects a rejected token. The four buttons open picker activities, whose chosen "path"
 * is passed back as this activity's result. Logout runs through SessionEvents: onLogoutBegin, then
 * an async SDK logout, then onLogoutFinish. FacebookLogoutListener reads the invalidToken flag to
 * choose the result code.
 */
package com.taldetor.facebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.L;
import com.taldetor.android.util.NetUtils;
import com.taldetor.facebook.adapter.ImageActivity;

import org.json.JSONException;
import org.json.JSONObject;

 public class FacebookMainScreenActivity extends ImageActivity implements View.OnClickListener {
	
	public static final String TAG = "FacebookMainScreenActivity - ";
	/**
	 * Used only on the path without a caller token, where FacebookLoginManager.init may open the
	 * login dialog.
	 */
	private static final String[] PERMISSIONS =  new String[] { "offline_access", "user_photos", "friends_photos", "user_photo_video_tags", "read_stream", "publish_stream" };
 
	/**
	 * Request codes for the picker activities; onActivityResult treats all four the same way.
	 */
	public static final int REQUEST_GET_PICTURE_FROM_FACEBOOK_FRIENDS = 44;
	public static final int REQUEST_GET_PICTURE_FROM_FACEBOOK_ALBUMS = 45;
	public static final int REQUEST_GET_PICTURE_FROM_FACEBOOK_TAGGED = 46;
	public static final int REQUEST_GET_PICTURE_FROM_NEW_FEEDS = 47;
	
	/**
	 * Result code a child activity returns to ask this screen to log out of Facebook.
	 */
	public static final int RESULT_FACEBOOK_ERROR = 123;
	/**
	 * Returned to the caller when Facebook rejects the token, so the caller can obtain a new one.
	 */
	public static final int RESULT_FACEBOOK_ACCESS_TOKEN_INVALID = 125;
	
     private Facebook mFacebook;
     private AsyncFacebookRunner mAsyncRunner;
     private Button mFbMyAlbumsButton;
     private Button mFbFriendsAlbumsButton;
     
     private Button mFbMyPhotosButton;
     private Button mFbNewFeedsButton;
     private Button mLogoutButton;
     
     private TextView mText;
     
     public String facebookAppId = "";	
 	/**
 	 * When non-null, the login dialog is skipped and this token is used as given.
 	 */
 	public String facebookToken = null;
 	
 	ProgressDialog progressDialog = null;
 	
 	/**
 	 * Kept in a field so the invalid-token path can unregister the earlier listener before adding
 	 * a new one.
 	 */
 	FacebookLogoutListener logoutListener = null;
 	/**
 	 * Registered only when the restored session is not valid; UserInfoRequestListener removes it
 	 * once user info arrives.
 	 */
 	FacebookAuthListener authListener = null;
 	 	
 	Context context;
 	
 	/**
 	 * Written by UserInfoRequestListener and read by FacebookLogoutListener to pick the status
 	 * text and result code.
 	 */
 	private boolean invalidToken = false;
	
 	/**
 	 * Static, so the handler created by the newest instance is the one every logout callback posts
 	 * to; initFB() sets it on both paths.
 	 */
 	private static android.os.Handler mHandler;
 	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		try{
			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance() ;
			tracker.trackPageView("fb_main");
			}catch(Exception e){
				e.printStackTrace();
			}
		
		context = this;
		final Intent intent = getIntent();		
		if (intent.hasExtra("fbAppId")) {
			facebookAppId = intent.getStringExtra("fbAppId");
			L.d(TAG, "onCreate() - facebookAppId: "+facebookAppId);
		}else{
			// Without "fbAppId" the activity fails at once instead of running with an empty id.
			throw new IllegalStateException();
		}
		
		if (intent.hasExtra("fbToken")) {
			facebookToken = intent.getStringExtra("fbToken");
			L.d(TAG, "onCreate() - facebookToken received");
		}

		setContentView(R.layout.fb_first_layout);

		mLogoutButton = (Button) findViewById(R.id.logoutButton);
		mLogoutButton.setVisibility(View.INVISIBLE);
		mFbMyAlbumsButton= (Button) findViewById(R.id.getImageFromMyAlbum);
		mFbMyPhotosButton= (Button) findViewById(R.id.getImageFromMyTagged);
		mFbFriendsAlbumsButton = (Button) findViewById(R.id.getImageFromFriendsAlbum);
		mFbNewFeedsButton = (Button) findViewById(R.id.getNewFeeds);
		mText = (TextView) findViewById(R.id.friend_name);	
		    	
		// Must run before the visibility lines below, which read mFacebook.
		initFB();	
		
		// Buttons show only if the session is already valid here; after a later login
		// FacebookAuthListener reveals them.
		mFbMyAlbumsButton.setVisibility(mFacebook.isSessionValid() ? View.VISIBLE : View.INVISIBLE);
		mFbMyPhotosButton.setVisibility(mFacebook.isSessionValid() ? View.VISIBLE : View.INVISIBLE);
		mFbFriendsAlbumsButton.setVisibility(mFacebook.isSessionValid() ? View.VISIBLE : View.INVISIBLE);
		mFbNewFeedsButton.setVisibility(mFacebook.isSessionValid() ? View.VISIBLE : View.INVISIBLE);
		
		mFbMyAlbumsButton.setOnClickListener(this);
		mFbMyPhotosButton.setOnClickListener(this);
		mFbFriendsAlbumsButton.setOnClickListener(this);
		mFbNewFeedsButton.setOnClickListener(this);		
      }

     public void initFB() {


		// Token path: the token goes into FacebookLoginManager and SessionStore so other
		// activities and later restores see the same session. No logout button is drawn on this
		// path.
		if(facebookToken != null){
			mFacebook = new Facebook();
			mFacebook.setAccessToken(facebookToken);
			mFacebook.setAccessExpires(0);
			FacebookLoginManager.setFb(mFacebook);
			SessionStore.save(mFacebook, this);
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			mHandler = new android.os.Handler();
			mAsyncRunner.request("me", new UserInfoRequestListener());
		}else{	        
			// init may start the login dialog; restore then loads any saved token into the same
			// object the runner already holds.
			FacebookLoginManager.init(PERMISSIONS, facebookAppId, this);
			mFacebook = FacebookLoginManager.getmFb();
	        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			mHandler = new android.os.Handler();
	        
	        SessionStore.restore(mFacebook, this);        
	        // Listening for auth only when no valid session exists means a completed login both
	        // reveals the buttons and fetches the user.
	        if(!mFacebook.isSessionValid()){
	        	authListener = new FacebookAuthListener();
	        	SessionEvents.addAuthListener(authListener);
	        }

	        if (mFacebook.isSessionValid()) {
	        	drawLogoutButton();
	        	
	        	mAsyncRunner.request("me", new UserInfoRequestListener());
	        }
	        
		}
     }
     
  /**
   * A click logs out through onLogoutBegin and an async SDK logout; FacebookLogoutRequstListener
   * posts onLogoutFinish, which finishes the activity. With no valid session the activity just
   * finishes.
   */
  public void drawLogoutButton(){
	  mLogoutButton.setText("Logout");
	  mLogoutButton.setVisibility(View.VISIBLE);
	  mLogoutButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				logoutListener = new FacebookLogoutListener();
		        SessionEvents.addLogoutListener(logoutListener);
		        
		        if (mFacebook.isSessionValid()) {
		        	
		        	SessionEvents.onLogoutBegin();
		            mAsyncRunner.logout(context, new FacebookLogoutRequstListener());
		        }
		        else {
		        	L.d("FB session not valid cant' do logouting.");
		        	finish();
		        }
			}
		});
  }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// A dialog still showing is dismissed so it is not left attached to a window that is going
    	// away.
    	if(progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();	
    	}
		
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back finishes explicitly and is still passed to super afterwards.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		finish();
    	}
    	return super.onKeyDown(keyCode, event);
    }

    /**
     * onComplete is called off the UI thread by AsyncFacebookRunner, so every view change is
     * posted with runOnUiThread.
     */
    public class UserInfoRequestListener extends BaseRequestListener {

        public void onComplete(final String response) {
        	try {
        		
        		FacebookMainScreenActivity.this.runOnUiThread(new Runnable() {
					
					public void run() {
						// Once user info has arrived the login has succeeded, so the auth listener
						// is no longer needed.
						if(authListener!=null){
							SessionEvents.removeAuthListener(authListener);
						}
					}
				});
        		
        		JSONObject jsonObj = new JSONObject(response);
        		
        		if(jsonObj.has("error")){
        			final String errorMessage = jsonObj.getJSONObject("error").getString("message");
        			System.out.println("FacebookMainScreenActivity : UserInfoRequestListener - errorMessage = "+errorMessage);
        			// The token is judged invalid by message text, e.g. "Error validating access
        			// token: ..." matches the first substring. Other errors are only printed and
        			// the screen stays as it is.
        			if(errorMessage.contains("validating access token") || errorMessage.contains("Invalid access token")){
        		
        				invalidToken = true;
	        			System.out.println("UserInfoRequestListener : invalid access token : logoutListener = "+logoutListener);
        				// Without a caller token, the stored session is logged out, and
        				// onLogoutFinish later returns RESULT_FACEBOOK_ACCESS_TOKEN_INVALID. With
        				// a caller token, that code is returned at once for the caller to handle.
        				if(facebookToken == null){
	        				// Unregistering the earlier listener stops two logout listeners from
	        				// both reacting to the same finish.
	        				if(logoutListener != null){
		        				SessionEvents.removeLogoutListener(logoutListener);
		        			}
		        			
	        				logoutListener = new FacebookLogoutListener();        		   	    		
		        		    SessionEvents.addLogoutListener(logoutListener);
		        		           
		        		    SessionEvents.onLogoutBegin();
		        		    mAsyncRunner.logout(context, new FacebookLogoutRequstListener());
        				}else{
        		     	    Intent i = new Intent();
        		     	    setResult(RESULT_FACEBOOK_ACCESS_TOKEN_INVALID, i);
        		     	    finish();
        				}
				}
        		}else{
        			invalidToken = false;

        			// A FacebookError thrown while parsing lands in the catch below and leaves the
        			// name unset.
        			final String name = Util.parseJson(response).getString("name");

        			FacebookMainScreenActivity.this.runOnUiThread(new Runnable() {

        				public void run() {
        		        	
        		        	try{
        		        		
        		        		 mText.setText(name);
        		        		
        		        		 // stop progressDialog
        		            	 if(progressDialog!=null && progressDialog.isShowing()){
        		            		 progressDialog.dismiss();
        		            		 progressDialog = null;
        		            	 }
        		        		
        		        	}catch(Exception e){
        		        		e.printStackTrace();
        		        	}
        				}
        			});
        		}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FacebookError e) {
				e.printStackTrace();
			}
        }
        

    }
 
    private class FacebookLogoutRequstListener extends BaseRequestListener {

        public void onComplete(String response) {
            // callback should be run in the original thread, 
            // not the background thread
            mHandler.post(new Runnable() {
                public void run() {
                    SessionEvents.onLogoutFinish();
                }
            });
        }

        public void onFacebookError(FacebookError e) {
            // the SDK has dropped the token all the same, so the logout ends as on success
            onComplete(null);
        }

    }
 
    /**
     * Runs on login success or failure reported through SessionEvents; success fetches "me" again
     * to fill in the name.
     */
    public class FacebookAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {
        	drawLogoutButton();
        	mFbMyAlbumsButton.setVisibility(View.VISIBLE);

        	mFbMyPhotosButton.setVisibility(View.VISIBLE);
        	mFbFriendsAlbumsButton.setVisibility(View.VISIBLE);
        	mFbNewFeedsButton.setVisibility(View.VISIBLE);
        	
        	mAsyncRunner.request("me", new UserInfoRequestListener());
            
        }

        public void onAuthFail(final String error) {
        	FacebookMainScreenActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// Only this exact message finishes the screen; any other failure stays visible
					// as text.
					if("Login Canceled.".equals(error)) {
						finish();
					} else {
						mText.setText("Login Failed: " + error);
					}
				}
			});
        }
    }
 
    
    /**
     * Registered only when a logout starts, from the button or the invalid-token path.
     */
    public class FacebookLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
        	System.out.println("FacebookLogoutListener : onLogoutBegin() ---------------------");
        	FacebookMainScreenActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					mFbMyAlbumsButton.setVisibility(View.INVISIBLE);			
					mFbMyPhotosButton.setVisibility(View.INVISIBLE);
		        	mFbFriendsAlbumsButton.setVisibility(View.INVISIBLE);
		        	mFbNewFeedsButton.setVisibility(View.INVISIBLE);
					mLogoutButton.setVisibility(View.INVISIBLE);
					// For a rejected token the status text is left as it is, since the screen will
					// close with an error code.
					if(!invalidToken){
						mText.setText("Logging out...");
					}
				}
			});
        }
        
        public void onLogoutFinish() {   
        	// FacebookLoginManager's listener may have been dropped by a removeAll(), so the store is cleared here too
        	SessionStore.clear(FacebookMainScreenActivity.this);
        	FacebookMainScreenActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					System.out.println("FacebookLogoutListener : onLogoutFinish() - logoutListener = "+logoutListener);	
					if(invalidToken){
		        	    // Skipped when the activity is already finishing, so a result set earlier
		        	    // is not replaced.
		        	    if(!FacebookMainScreenActivity.this.isFinishing()){
		        	    	Intent i = new Intent();			
		    				setResult(RESULT_FACEBOOK_ACCESS_TOKEN_INVALID, i);			
		    				finish();
		        	    }
		        	}else{
		        		// Finishes with whatever result was set, by default RESULT_CANCELED.
		        		finish();
		        	}
				}
			});
        }
    } 
       
    /**
     * Each opener below does nothing when no network is available, so a tap while offline gives no
     * feedback.
     */
    public void onClick(View v) {
		switch(v.getId()) {
			case R.id.getImageFromMyAlbum:
				openMyAlbumsActivity();
			break;
			case R.id.getImageFromMyTagged:
				openMyPhotosActivity();
			break;
			case R.id.getImageFromFriendsAlbum:
				openFrendsAlbumsActivity();
			break;
			case R.id.getNewFeeds:
				openNewFeedsActivity();
			break;
		}
	}

	public void openMyAlbumsActivity(){
		if(NetUtils.isNetworkAvailable(this)) {
			    Intent i = new Intent(context,FacebookMyAlbumsActivity.class);
			 	startActivityForResult(i, REQUEST_GET_PICTURE_FROM_FACEBOOK_ALBUMS);
			}
	}
	
	public void openMyPhotosActivity(){
		if(NetUtils.isNetworkAvailable(this)) {
			    Intent i = new Intent(context,FacebookImageByTagActivity.class);
			 	startActivityForResult(i, REQUEST_GET_PICTURE_FROM_FACEBOOK_TAGGED);
			}
	}
	
	public void openFrendsAlbumsActivity(){
		if(NetUtils.isNetworkAvailable(this)) {
			    Intent i = new Intent(context,FacebookFriendsActivity.class);
			 	startActivityForResult(i, REQUEST_GET_PICTURE_FROM_FACEBOOK_FRIENDS);
			}
	}
	
	public void openNewFeedsActivity(){
		if(NetUtils.isNetworkAvailable(this)) {
			    Intent i = new Intent(context,FacebookGetUserNewFeeds.class);
			 	startActivityForResult(i, REQUEST_GET_PICTURE_FROM_NEW_FEEDS);
			}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A chosen picture from any picker is handed up as this activity's "path" result and the
		// screen closes. With null data it stays open.
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_GET_PICTURE_FROM_FACEBOOK_FRIENDS:
				case REQUEST_GET_PICTURE_FROM_FACEBOOK_ALBUMS:
				case REQUEST_GET_PICTURE_FROM_FACEBOOK_TAGGED:
				case REQUEST_GET_PICTURE_FROM_NEW_FEEDS:
					
					if (data != null) {
						String path = data.getExtras().getString("path");
						Intent i = new Intent();		
						i.putExtra("path", path);
						setResult(RESULT_OK, i);			
						finish();
					}
					break;

				default:
					break;
			}
		}
		
		// Logs out of the session shared through FacebookLoginManager, if it is valid. Called on
		// the UI thread, so the runnable runs at once.
		if(resultCode == RESULT_FACEBOOK_ERROR){
			
			FacebookMainScreenActivity.this.runOnUiThread(new Runnable() {
				
				public void run() {
					final Facebook fb = FacebookLoginManager.getmFb();
					if(fb.isSessionValid()){
						 SessionEvents.onLogoutBegin();
						 AsyncFacebookRunner runner = new AsyncFacebookRunner(fb);
				         runner.logout(context, new FacebookLogoutRequstListener());
					}else{
			        	System.out.println("FB session not valid ");
			        }
				}
			});

		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Clears every SessionEvents listener of every class, FacebookLoginManager's included, so
		// a later init has to register again.
		SessionEvents.removeAll();
	}

  }
