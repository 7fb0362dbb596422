/*
 * Shows a friend's photo albums in a grid and hands the chosen album back to the caller, or in
 * direct mode hands back a photo path. onCreate reads the friend's id, name and picture URL from
 * the launching intent and builds the screen. If the shared Facebook session restored by
 * SessionStore is valid, it requests "<friendId>/albums". AlbumRequestListener fills a
 * FacebookImageAdapter and posts the view updates. A tap either returns the album id and name with
 * RESULT_OK, or opens FacebookFriendsPhotosActivity and relays that screen's "path" result through
 * onActivityResult.
 */
package com.taldetor.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.taldetor.android.L;
import com.taldetor.facebook.adapter.FacebookImageAdapter;
import com.taldetor.facebook.adapter.ImageActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class FacebookFriendsAlbumsActivity extends ImageActivity {
	public static final String TAG = "FacebookFriendsAlbumsActivity - ";
	public Button mFriendsButton;
	private ImageView mImage;
	private TextView mText;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Request code used to launch FacebookFriendsPhotosActivity in direct mode; onActivityResult
	 * acts only on results carrying this code.
	 */
	private static final int REQUEST_GET_ALBUM_PHOTO = 0;
	public GridView gridview = null;
	Context context;
	ProgressDialog progressDialog = null;
	FacebookImageAdapter adapter;

	/**
	 * Filled from required intent extras; an empty selectedFriendImageUrl means the header picture
	 * is never shown.
	 */
	private String selectedFriendId = "", selectedFriendName = "",
			selectedFriendImageUrl = "";

	/**
	 * false: a tapped album is returned to the caller; true: the album's photos are opened here
	 * and the picked photo path is returned instead.
	 */
	private boolean direct = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		context = this;

		Intent intent = getIntent();

		// Each of these three extras is required; if one is missing, onCreate throws before any
		// layout is set, so the activity never starts.
		if (intent.hasExtra("fbFriendId"))
			selectedFriendId = intent.getStringExtra("fbFriendId");
		else
			throw new IllegalStateException();
		L.d(TAG, "onCreate() - selectedFriendId: " + selectedFriendId);

		if (intent.hasExtra("fbSelectedFriendName"))
			selectedFriendName = intent.getStringExtra("fbSelectedFriendName");
		else
			throw new IllegalStateException();
		L.d(TAG, "onCreate() - selectedFriendName: " + selectedFriendName);

		if (intent.hasExtra("fbSelectedFriendImageUrl"))
			selectedFriendImageUrl = intent
					.getStringExtra("fbSelectedFriendImageUrl");
		else
			throw new IllegalStateException();
		L.d(TAG, "onCreate() - selectedFriendImageUrl: "
				+ selectedFriendImageUrl);

		// "direct" is optional; when it is absent the exception is caught at once, so direct keeps
		// false and creation continues.
		if (intent.hasExtra("direct")) {
			direct = intent.getBooleanExtra("direct", false);
			L.d(TAG, "onCreate() - direct: " + direct);
		} else {
			try {
				throw new IllegalStateException();
			} catch (Exception e) {
			}
		}

		setContentView(R.layout.fb_main_layout);
		// The shared layout's logout button is reused as a "Friends" button that closes this
		// screen with RESULT_CANCELED.
		mFriendsButton = (Button) findViewById(R.id.logoutButton);
		mFriendsButton.setText("Friends");
		mFriendsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		mText = (TextView) findViewById(R.id.friend_name);
		mImage = (ImageView) findViewById(R.id.friend_image);
		gridview = (GridView) findViewById(R.id.gridview);
		// Uses the Facebook instance held by FacebookLoginManager and restores saved session data
		// into it before the validity check below.
		mFacebook = FacebookLoginManager.getmFb();
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		SessionStore.restore(mFacebook, this);

		// With an invalid session nothing is requested, no progress dialog appears and the grid
		// stays empty.
		if (mFacebook.isSessionValid()) {
			getFacebookFriendAlbums(selectedFriendId);
		}
	}

	/**
	 * Shows an indeterminate, cancelable progress dialog, which the listener dismisses, and then
	 * issues the Graph path for the id, e.g. "123" gives "123/albums".
	 */
	public void getFacebookFriendAlbums(String fbFriendId) {
		progressDialog = ProgressDialog.show(context, "", "Loading "
				+ selectedFriendName + "'s Albums, please wait...", true, true);
		mAsyncRunner.request(fbFriendId + "/albums", new AlbumRequestListener());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with RESULT_CANCELED, and the event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			L.d(TAG, "Finishing FacebookFriendsAlbumsActivity");
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a RESULT_OK from the photos screen is forwarded: its "path" extra is copied into a
		// fresh intent and this screen finishes too. A cancelled photo pick leaves the album grid
		// open.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_GET_ALBUM_PHOTO) {
				String path = intent.getExtras().getString("path");
				Intent i = new Intent();
				i.putExtra("path", path);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
	}

	public class AlbumRequestListener extends BaseRequestListener {

		/**
		 * Runs off the UI thread: the adapter is built here and only view changes are posted to
		 * the UI thread. On JSON or Facebook errors a log line is written and the screen closes
		 * with RESULT_CANCELED.
		 */
		public void onComplete(final String response) {
			try {
				Log.w(TAG, response);
				// The response must hold a "data" array; Util.parseJson raises FacebookError for
				// error replies, which the catch below handles.
				JSONArray jsonArray = Util.parseJson(response).getJSONArray(
						"data");

				// The adapter is sized to the number of albums returned.
				adapter = new FacebookImageAdapter(context, FacebookFriendsAlbumsActivity.this, true, false, jsonArray.length());

				for (int i = 0; i < jsonArray.length(); i++) {
					String albumId = jsonArray.getJSONObject(i).getString("id");
					String albumName = jsonArray.getJSONObject(i).getString(
							"name");
					String albumLink = jsonArray.getJSONObject(i).getString(
							"link");

					// Each album becomes one FacebookImage holding its id, its name as the title
					// and its link as the URL, in the same order as "data".
					FacebookImage image = new FacebookImage();
					image.setImageId(albumId);
					image.setImageTitle(albumName);
					image.setImageUrl(albumLink);

					adapter.addItem(image);
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Detaches any previous adapter before the new one is attached further
						// down.
						gridview.setAdapter(null);

						try {
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						mText.setText(selectedFriendName + "'s Albums");
						// With no picture URL the ImageView keeps its layout visibility.
						if (!selectedFriendImageUrl.equals("")) {
							mImage.setVisibility(View.VISIBLE);
							showImage(mImage, selectedFriendImageUrl);
						}
						gridview.setAdapter(adapter);

						// position indexes adapter.imagesArray, which matches the JSON order, so
						// position 0 is the first album in "data".
						gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							public void onItemClick(AdapterView<?> parent,
									View v, final int position, long id) {
								Intent returnIntent = new Intent();
								returnIntent.putExtra("fbFriendAlbumId",
										adapter.imagesArray.get(position)
												.getImageId());
								returnIntent.putExtra("fbFriendAlbumName",
										adapter.imagesArray.get(position).getImageTitle());
								returnIntent.putExtra("fbFriendImgUrl",
										selectedFriendImageUrl);

								// In non-direct mode the album id, album name and friend picture
								// URL go straight back to the caller.
								if (!direct) {
									setResult(Activity.RESULT_OK, returnIntent);
									finish();
								} else {
									Intent intent = new Intent(context,
											FacebookFriendsPhotosActivity.class);
									intent.putExtra("fbFriendAlbumId",
											adapter.imagesArray.get(position)
													.getImageId());
									intent.putExtra("fbFriendAlbumName",
											adapter.imagesArray.get(position)
													.getImageTitle());
									intent.putExtra("fbFriendImgUrl",
											selectedFriendImageUrl);

									// The picked photo's path comes back through onActivityResult
									// under REQUEST_GET_ALBUM_PHOTO.
									startActivityForResult(intent,
											REQUEST_GET_ALBUM_PHOTO);
								}
							}
						});

					}
				});
			} catch (JSONException e) {
				// Finishing without setResult leaves the default RESULT_CANCELED for the caller.
				L.d(TAG, "JSON Error in response");
				finish();
			} catch (FacebookError e) {
				L.d(TAG, "Facebook Error: " + e.getMessage());
				finish();
			}
		}
	}
}
