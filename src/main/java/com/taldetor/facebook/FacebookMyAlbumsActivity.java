/*
 * Shows the current user's Facebook albums as a grid and hands a chosen photo path back to the
 * caller. onCreate takes the shared Facebook object and restores the stored session. If the
 * session is valid, it requests "me". That reply sets the name label and then calls getAlbums,
 * whose "me/albums" reply fills a FacebookImageAdapter. Tapping an album opens
 * FacebookFriendsPhotosActivity for a result, and onActivityResult returns its "path" extra with
 * RESULT_OK. Both listeners do their view work through runOnUiThread, because AsyncFacebookRunner
 * delivers replies on its own thread.
 */
package com.taldetor.facebook;

import android.app.Activity;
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
import com.taldetor.facebook.adapter.FacebookImageAdapter;
import com.taldetor.facebook.adapter.ImageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookMyAlbumsActivity extends ImageActivity  {

	public static final String TAG = "FacebookImageActivity - ";
	private Button mBackButton;
	private TextView mText;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	Context context;
	/**
	 * Request code that ties the album-photo screen's result to the check in onActivityResult.
	 */
	private static final int REQUEST_GET_PHOTOS = 1;
	public GridView gridview = null;
	ProgressDialog progressDialog = null;
	FacebookImageAdapter adapter ;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws, so this
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		context = this;
		setContentView(R.layout.fb_main_layout);
		mBackButton = (Button) findViewById(R.id.logoutButton);
		// The layout's logout button is reused here as a plain back button that only finishes this
		// screen.
		mBackButton.setText("Back");
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mText = (TextView) findViewById(R.id.friend_name);
		gridview = (GridView) findViewById(R.id.gridview);
		// The Facebook object comes from FacebookLoginManager, so it holds the same session as the
		// rest of the flow; restore then loads the saved token into it.
		mFacebook = FacebookLoginManager.getmFb();
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		SessionStore.restore(mFacebook, this);
		// With no valid session no request is sent, so the grid stays empty and the label keeps
		// its layout text.
		if (mFacebook.isSessionValid()) {
			getUserInfo();
		}
		try {
			// Analytics failures are only printed so they cannot stop onCreate.
			GoogleAnalyticsTracker.getInstance().trackPageView("fb_my_albums");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Starts the request chain: UserInfoRequestListener handles the "me" reply and then calls
	 * getAlbums on the UI thread.
	 */
	public void getUserInfo() {
		mAsyncRunner.request("me", new UserInfoRequestListener());
	}
	public void getAlbums() {
		// Any dialog still showing is dismissed before the field is replaced; otherwise it would
		// stay on screen with no reference left. The new dialog is indeterminate and cancelable,
		// but cancelling it does not stop the request.
		if (null != progressDialog && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = ProgressDialog.show(context, "", "Loading Albums, please wait...",
				true, true);
		mAsyncRunner.request("me/albums", new AlbumRequestListener());
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (null != progressDialog && progressDialog.isShowing())
			progressDialog.dismiss();
		// Only an OK result from the album-photo screen is forwarded; any other result leaves this
		// grid open.
		if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_GET_PHOTOS) {
			String imagePath = data.getExtras().getString("path");
			Intent i = new Intent();			
			i.putExtra("path", imagePath);
			setResult(Activity.RESULT_OK, i);
			finish();
		} 
	}

	public class UserInfoRequestListener extends BaseRequestListener {

		@Override
		public void onComplete(final String response) {
			
			try {
				// The name is parsed on the request thread; only the label update and the next
				// request move to the UI thread.
				final	String name = Util.parseJson(response).getString("name");

				FacebookMyAlbumsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if(progressDialog != null 
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
								// Nulled so that getAlbums finds no dialog to dismiss before it
								// shows its own.
								progressDialog = null;
							}
							mText.setText(name);
                            getAlbums();							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				// A bad reply is only printed, so no name is shown and albums are never requested.
				e.printStackTrace();
			} catch (FacebookError e) {
				e.printStackTrace();
				FacebookMyAlbumsActivity.this.setResult(FacebookMainScreenActivity.RESULT_FACEBOOK_ERROR);
				FacebookMyAlbumsActivity.this.finish();
			}
		}
	}
	
	public class AlbumRequestListener extends BaseRequestListener {

		@Override
		public void onComplete(final String response) {
			FacebookMyAlbumsActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
						// The dismiss is skipped while the activity is finishing, when its window
						// may already be gone.
						if(null != progressDialog && progressDialog.isShowing() && !FacebookMyAlbumsActivity.this.isFinishing()){
							progressDialog.dismiss();
						}
						L.d(TAG, response); 
						JSONObject jsonObject = Util.parseJson(response);
						JSONArray array = jsonObject.getJSONArray("data");
						// An empty "data" array shows a message instead of a grid.
						if (array.length() != 0) {
							adapter = new FacebookImageAdapter(context, FacebookMyAlbumsActivity.this, true,false,array.length());
							// Items are added in reply order, so grid position i matches
							// imagesArray index i in the click handler; for example, the third
							// album is position 2.
							for (int i = 0; i < array.length(); ++i) {
								String id = array.getJSONObject(i).getString("id"); 
								// An album without a "name" key gets a fixed fallback title. A
								// missing "id" or "link" throws JSONException and drops the whole
								// list.
								String name = array.getJSONObject(i).has("name")?array.getJSONObject(i).getString("name"):"photosite.example"; 
								String link = array.getJSONObject(i).getString("link"); 
								FacebookImage item = new FacebookImage();				
								item.setImageId(id);				
								item.setImageTitle(name);
								item.setImageUrl(link);
								adapter.addItem(item);
							}

							gridview.setAdapter(adapter);

							gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View v, int position,
										long id) { 
									Intent photoIntent = new Intent(context, FacebookFriendsPhotosActivity.class);
									photoIntent.putExtra("fbAppId", "YOUR_FACEBOOK_APP_ID");
									// The album id and title are passed on so the next screen can
									// load that album's photos.
									photoIntent.putExtra("fbFriendAlbumId",adapter.imagesArray.get(position).getImageId());
									photoIntent.putExtra("fbFriendAlbumName",adapter.imagesArray.get(position).getImageTitle());
									startActivityForResult(photoIntent,REQUEST_GET_PHOTOS);
								}
							});	
						} else {
							mText.setText("You have not created albums.");
						}
					} catch (JSONException e) {
						// On a parse error the dialog is already gone and the screen stays open
						// with no grid.
						e.printStackTrace();
						L.d(TAG,"JSON Error in response");
					} catch (FacebookError e) {
						L.d(TAG,"Facebook Error: " + e.getMessage());
						// As for the profile: the screen ends with result code 123.
						FacebookMyAlbumsActivity.this.setResult(FacebookMainScreenActivity.RESULT_FACEBOOK_ERROR);
						FacebookMyAlbumsActivity.this.finish();
					}
				}
			});
			
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and the key is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			L.d(TAG, "Finishing FacebookImageActivity");
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
