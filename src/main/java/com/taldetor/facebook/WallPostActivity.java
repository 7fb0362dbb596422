/*
 * Posts a picture with an optional message to the user's Facebook feed and reports the outcome as
 * the activity result. Callers must pass the "fbAppId", "path" and "appName" extras. "fbToken" is
 * optional; when present, initFB builds the session from it. The post button shows a progress
 * dialog and runs postToWall on a new thread. That method uploads the image file to the app's
 * server and, on a status "ok" reply, sends the hosted picture URL and the message to "me/feed".
 * WallPostRequestListener then ends the screen with a result code chosen from the reply.
 */
package com.taldetor.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.L;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.Utils;
import com.taldetor.facebook.upload.CommonPhraseListActivity;
import com.taldetor.facebook.upload.DateAndTimeListActivity;
import com.taldetor.facebook.upload.LocationListActivity;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WallPostActivity extends Activity  {
	
	private static final String TAG = "WallPostActivity - ";
	/**
	 * Id passed to showDialog; onCreateDialog builds the standard-text picker for it.
	 */
	private static final int DIALOG_STANDART_TEXT = 16 ;
	// request codes for the standard text pickers
	private static final int LOCATION_ACTIVITY = 1;
	private static final int DATE_AND_TIME_ACTIVITY = 2;
	private static final int COMMON_PHRASE_ACTIVITY = 3;
	/**
	 * Permissions requested through FacebookLoginManager.init when no token is passed in.
	 */
	private static final String[] PERMISSIONS =
        new String[] {"offline_access", "publish_stream"};
    private ImageView mPostedPicture;
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    private Button mPostToWallButton;
    private EditText mPostMessage = null;
    /**
     * Copy of the message text, kept in sync by the TextWatcher so the upload thread reads a
     * String instead of touching the EditText.
     */
    private String postMessage = "";
    private String uploadedImagePath = "";
    private String facebookAppId = "";
    private String appName = "";
    private String facebookToken = null;
    private WallPostAuthListener wallAuthListener = null;
    private WallPostLogoutListener wallLogoutListener = null;
    ProgressDialog dialog = null;
    private Handler mHandler = null;
    Context context;
    

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		context = this ;
		Intent intent = getIntent();
		// The three required extras are checked in turn; a missing one throws
		// IllegalStateException and onCreate fails.
		if(intent.hasExtra("fbAppId")){
			facebookAppId = intent.getStringExtra("fbAppId");
			L.d(TAG,"onCreate() - facebookAppId: "+facebookAppId);			
		}else{
			throw new IllegalStateException();
		}
        if(intent.hasExtra("path")) {
        	uploadedImagePath = intent.getStringExtra("path");
        	L.d(TAG,"onCreate() - UploadedImagePath: "+uploadedImagePath);
        } 
        else {
			throw new IllegalStateException();
        }
        if(intent.hasExtra("appName")) {
        	appName = intent.getStringExtra("appName");
        	L.d(TAG,"onCreate() - appShortName: "+appName);
        } 
        else {
			throw new IllegalStateException();
        }
        if(intent.hasExtra("fbToken")) {
        	facebookToken = intent.getStringExtra("fbToken");
        	 L.d(TAG,"onCreate() - facebookToken received");
        }
		setContentView(R.layout.fb_wall_post_layout);
		mPostMessage = (EditText) findViewById(R.id.fb_wall_post_message);	
		mPostedPicture = ((ImageView) findViewById(R.id.posted_pic));
		mPostToWallButton = ((Button) findViewById(R.id.wall_post_button));
		mPostToWallButton.setOnClickListener(new View.OnClickListener() {
	           @Override
	            public void onClick(View view) {
						// The dialog is cancelable. Cancelling only finishes the screen and does
						// not stop the thread started below.
						dialog = ProgressDialog.show(WallPostActivity.this, "",
								"Loading...",
								true, true,
								new DialogInterface.OnCancelListener(){
									@Override
									public void onCancel(DialogInterface dialog) {
										finish();
										L.d("facebook wall post canceled.");
									}
								}
								);
						// postToWall does blocking file and network I/O, so it runs off the main
						// thread; its UI changes go through runOnUiThread.
						new Thread() {
							public void run() {
								postToWall();    	
							}
						}.start();
	            }
		});
		mPostMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void afterTextChanged(Editable s) {
				// Text appended by the pickers also passes through here, so it ends up in
				// postMessage.
				WallPostActivity.this.postMessage = WallPostActivity.this.mPostMessage.getText().toString();
			}
		});
		Button addStandartTextButton = (Button) findViewById(R.id.add_fb_standart_text_button);	
		addStandartTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {showDialog(DIALOG_STANDART_TEXT);}
		});
	   setUpPostedPicture();
	   initFB();
	   try {
			GoogleAnalyticsTracker.getInstance().trackPageView("fb_post");		
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	private void setUpPostedPicture() { 
        Bitmap bmp = BitmapFactory.decodeFile(uploadedImagePath);
        // If decoding fails, only a toast is shown; the screen stays open and posting can still be
        // tried.
        if(null == bmp) {
        	Utils.showToastLong(this, "Something was wrong, please try again.");
        }
        else { 
        	// Crops the centre square and draws it onto a new bitmap. For a 640x480 image, quad is
        	// 478, so the offsets are 239-320 = -81 and 239-240 = -1, which trims the sides. The
        	// result is then scaled to 120x120.
        	int quad = Math.min(bmp.getWidth(),bmp.getHeight()) - 2;
        	Bitmap b = Bitmap.createBitmap(quad, quad,Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);     
            c.drawBitmap(bmp,  quad/2- bmp.getWidth()/2, quad/2 - bmp.getHeight()/2, null); 
            // Each source bitmap is recycled as soon as its pixels have been copied, to free
            // memory early.
            bmp.recycle();       
            Bitmap scaledBitmap = PhotoUtils.scale(b, 120, 120);      
            b.recycle();
       		BitmapDrawable d = new BitmapDrawable(scaledBitmap);
       		mPostedPicture.setBackgroundDrawable(d);
        }
	}	
	
	/**
	 * A passed-in token becomes a new shared session with expiry 0 and is saved through
	 * SessionStore. Otherwise the manager is set up with the app id, and the stored session is
	 * restored. If that session is invalid, an auth listener is registered so that a cancelled
	 * login ends the screen.
	 */
	public void initFB() {
		if(facebookToken != null) {
			mFacebook = new Facebook();
			mFacebook.setAccessToken(facebookToken);
			mFacebook.setAccessExpires(0);
			FacebookLoginManager.setFb(mFacebook);
			SessionStore.save(mFacebook, this);
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		} 
        else {
        	FacebookLoginManager.init(PERMISSIONS, facebookAppId, this);
    		mFacebook = FacebookLoginManager.getmFb();
    		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
            SessionStore.restore(mFacebook, this);
            if (!mFacebook.isSessionValid())  {
        		wallAuthListener = new WallPostAuthListener();
        		SessionEvents.addAuthListener(wallAuthListener);           
            }	
        }	
	}
	
	public void postToWall() {
		final String serverUrl = "https://photosite.example/android/fbWallPost/";
	    final String uploadParams = "=1&appName="+appName;
		try {
			FileInputStream iStream = new FileInputStream(uploadedImagePath);
			// A null reply, an IOException or a JSONException all end in cancelPost.
			String response = NetUtils.doUpload(iStream,serverUrl + "uploadImage.php", uploadParams, ".jpg");
			Log.i(TAG,"upload response ::: "+response);
			if(response != null) {
				JSONObject json = new JSONObject(response);
				String status = json.getString("status");
				// Only status "ok" leads to the feed post; any other status closes the screen as failed.
				if(status.equals("ok")) {
					// The picture URL is built from the server path, the encoded app name and the
					// reply's "imageUrl"; for example, appName "My App" becomes "My%20App".
					String url = serverUrl + "uploaded/"+Uri.encode(appName)+"/"+json.getString("imageUrl");
					 System.out.println("image url : "+url);
					Bundle feedParams = new Bundle();
					feedParams.putString("picture", url);
					feedParams.putString("message", postMessage); 
					// The feed request is asynchronous and is handled by WallPostRequestListener.
					// The auth listener is removed once the post has been sent.
					mAsyncRunner.request("me/feed", feedParams, "POST",new WallPostRequestListener());
					if(wallAuthListener != null) {
						SessionEvents.removeAuthListener(wallAuthListener);
					}
				} else {
					cancelPost();
				}
			} else {
				cancelPost();
			}
		} catch (IOException e) { 
			e.printStackTrace();
			cancelPost();
		} catch (JSONException e) {
			e.printStackTrace();
			cancelPost();
		}

	}

	/** A failed upload closes the screen with RESULT_CANCELED. */
	private void cancelPost() {
		// cancelPost is called from the upload thread, so dismissing and finishing are moved to
		// the UI thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				Intent i = new Intent();
				WallPostActivity.this.setResult(RESULT_CANCELED, i);
				WallPostActivity.this.finish();
			}
		});
	}

    @Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	        case DIALOG_STANDART_TEXT:
	            // Android calls onCreateDialog only the first time an id is shown, so the item
	            // list is fixed from then on.
	            dialog = new AlertDialog.Builder(this)
	                .setItems(getTextString(), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichItem) {
						    // Indexes follow the getTextString order; case 2 can only be picked
						    // when the location entry is offered.
						    switch (whichItem) {
						        case 0:
						            Intent commonPhraseIntent = new Intent(WallPostActivity.this, CommonPhraseListActivity.class);
						            startActivityForResult(commonPhraseIntent, COMMON_PHRASE_ACTIVITY);
						            break;
						        case 1:
						            Intent dateAndTimeIntent = new Intent(WallPostActivity.this, DateAndTimeListActivity.class);
						            startActivityForResult(dateAndTimeIntent, DATE_AND_TIME_ACTIVITY);
						            break;
						        case 2:
						        	Intent locationIntent = new Intent(WallPostActivity.this, LocationListActivity.class);
						        	startActivityForResult(locationIntent, LOCATION_ACTIVITY);
						        	break;
						    }
						    dialog.cancel();
						}
					}).create();
	            break;
	        default:
	            dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}
    private String[] getTextString() {
        String texts[];
        PackageManager pm = getPackageManager();
        // The "Location Based" entry is offered only if this package holds ACCESS_FINE_LOCATION.
        int hasPerm = pm.checkPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION, 
                getPackageName());
        if (hasPerm == PackageManager.PERMISSION_GRANTED) {
            String textsWithLoc[] = {"Common Phrase","Date and Time", "Location Based"};
            texts = textsWithLoc;
        } else {
            String textsWithoutLoc[] = {"Common Phrase","Date and Time",};
            texts = textsWithoutLoc;
        }
        return texts;
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // An OK result from any of the three pickers appends its "text" extra to the message box.
	    if((resultCode == Activity.RESULT_OK) && (requestCode == LOCATION_ACTIVITY || requestCode == COMMON_PHRASE_ACTIVITY || requestCode == DATE_AND_TIME_ACTIVITY)) {
	    	String text = data.getExtras().getString("text");
	    	mPostMessage.append(text);
	    }
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.w(TAG, "Finishing WallPostActivity");
			Intent i = new Intent();
			// Back returns RESULT_FIRST_USER, the same code as a cancelled login, which lets the
			// caller tell it apart from the RESULT_CANCELED used on failures.
			WallPostActivity.this.setResult(RESULT_FIRST_USER, i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SessionEvents.removeAll();
	}
	
	public class WallPostAuthListener implements SessionEvents.AuthListener {
		
		@Override
		public void onAuthSucceed() {
		}
	
		@Override
		public void onAuthFail(String error) { 
			WallPostActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only the exact "Login Canceled." error ends the screen; other errors are
					// only logged.
					if ("Login Canceled.".equals(error)) {
						Intent i = new Intent();
						WallPostActivity.this.setResult(RESULT_FIRST_USER, i);
						WallPostActivity.this.finish();
					} else {
						L.d(TAG,"" + error);
					}
				}
			});
		}
	}	
	
	public class WallPostLogoutListener implements SessionEvents.LogoutListener{

		@Override
		public void onLogoutBegin() {
			//empty methods
		}
		@Override
		public void onLogoutFinish() { 
			// The stored session is cleared first. The screen then finishes with the token-invalid
			// code, unless it is already finishing.
			SessionStore.clear(WallPostActivity.this);
			WallPostActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(!WallPostActivity.this.isFinishing()) {
						Intent i = new Intent();						
						WallPostActivity.this.setResult(FacebookMainScreenActivity.RESULT_FACEBOOK_ACCESS_TOKEN_INVALID,i);						
						WallPostActivity.this.finish();
					}
				}
			});
		}
	}
			
	private class WallPostLogoutRequstListener extends BaseRequestListener {
		@Override
		public void onComplete(String response) {
			// callback should be run in the original thread, 
			// not the background thread
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}

		@Override
		public void onFacebookError(FacebookError e) {
			// the SDK has dropped the token all the same, so the logout ends as on success
			onComplete(null);
		}
	}
	public class WallPostRequestListener extends BaseRequestListener {

		@Override
		public void onComplete(final String response) { 
			WallPostActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The reply is handled only while the dialog is still showing; if the user
						// cancelled it, the screen has already finished and the reply is ignored.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
							
							 JSONObject jsonObj = new JSONObject(response);
						    	if(jsonObj.has("error")) {
						    		String errorMessage =jsonObj.getJSONObject("error").getString("message");
									 System.out.println("errorMessage = "+errorMessage);	
						    		// A "limit reached" error returns RESULT_CANCELED with the
						    		// message in an "errorMessage" extra.
						    		if(errorMessage.contains("limit reached")) {
										Intent i = new Intent();
										i.putExtra("errorMessage",errorMessage);										
				    					WallPostActivity.this.setResult(RESULT_CANCELED,i);								 
				    					WallPostActivity.this.finish();	
						    		} 	
						    		// On a token error, a logout listener is registered and the
						    		// SDK logout is run. Its completion path finishes the screen
						    		// with the token-invalid code. If the session is already
						    		// invalid, the screen ends at once with RESULT_CANCELED.
						    		if(errorMessage.contains("validating access token") || errorMessage.contains("Invalid access token")) {
										   mHandler = new Handler();
										   wallLogoutListener = new WallPostLogoutListener();	
										   SessionEvents.addLogoutListener(wallLogoutListener);
											if (mFacebook.isSessionValid()) {
												SessionEvents.onLogoutBegin();		
												mAsyncRunner.logout(context, new WallPostLogoutRequstListener());
											} else {
												Intent i = new Intent();
												WallPostActivity.this.setResult(RESULT_CANCELED, i);
												WallPostActivity.this.finish();
											}
						    		}
						    	}
						    	else {
									// A reply without "error" counts as success once its post "id"
									// is read, and the screen returns RESULT_OK.
									String postId = Util.parseJson(response).getString("id");					 			
									L.d(TAG,"wall post is success : postId = " + postId);	
									Intent i = new Intent();
									WallPostActivity.this.setResult(RESULT_OK, i);
									WallPostActivity.this.finish();
						    	}
						}

					} catch (JSONException e) {
						// Parse or Facebook errors are only printed; the dialog is already
						// dismissed and the screen stays open.
						e.printStackTrace();
					} catch (FacebookError e) {
						e.printStackTrace();
					}
				}
			});

		}
	}

}
