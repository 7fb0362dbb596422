/*
 * Shows the photos of one album in a grid and returns the full-size URL of the tapped photo under
 * "path". onCreate requires the album id, optionally reads the album name and the friend's picture
 * URL, and requests "<albumId>/photos" only when the restored session is valid. The listener
 * parses the reply on the UI thread, storing each photo's thumbnail ("picture") and full-size
 * ("source") URL in a FacebookImageAdapter. The back key and the Albums button close the screen
 * with RESULT_CANCELED.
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

public class FacebookFriendsPhotosActivity extends ImageActivity {
	public static final String TAG = "FacebookFriendsPhotosActivity - ";
	public Button mAlbumButton;

	private ImageView mImage;
	private TextView mText;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	public GridView gridview = null;
	Context context;
	ProgressDialog progressDialog = null;
	FacebookImageAdapter adapter;

	/**
	 * Only albumId is required; albumName and friendImgUrl stay empty when their extras are
	 * missing.
	 */
	private String albumId = "", albumName = "", friendImgUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		context = this;

		Intent intent = getIntent();

		if (intent.hasExtra("fbFriendAlbumId"))
			albumId = intent.getStringExtra("fbFriendAlbumId");
		else
			throw new IllegalStateException();
		L.d(TAG, "onCreate() - albumId: " + albumId);

		// A missing album name only prints a stack trace; the empty name is replaced with "Album
		// Pictures" once photos load.
		if (intent.hasExtra("fbFriendAlbumName")) {
			albumName = intent.getStringExtra("fbFriendAlbumName");
			L.d(TAG, "onCreate() - albumName: " + albumName);
		} else {
			try {
				throw new IllegalStateException();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (intent.hasExtra("fbFriendImgUrl")) {
			friendImgUrl = intent.getStringExtra("fbFriendImgUrl");
			L.d(TAG, "onCreate() - friendName: " + friendImgUrl);
		}

		setContentView(R.layout.fb_main_layout);

		mText = (TextView) findViewById(R.id.friend_name);
		mImage = (ImageView) findViewById(R.id.friend_image);
		// The layout's logout button is reused as an "Albums" button that cancels back to the
		// album list.
		mAlbumButton = (Button) findViewById(R.id.logoutButton);
		mAlbumButton.setText("Albums");
		mAlbumButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		gridview = (GridView) findViewById(R.id.gridview);
		mFacebook = FacebookLoginManager.getmFb();
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		SessionStore.restore(mFacebook, this);

		if (mFacebook.isSessionValid()) {
			getAlbumPhotos(albumId);
		}
	}

	/**
	 * The parameter shadows the field; an id of "987" requests "987/photos".
	 */
	public void getAlbumPhotos(String albumId) {
		progressDialog = ProgressDialog.show(context, "",
				"Loading Album Photos, please wait...", true, true);
		mAsyncRunner.request(albumId + "/photos", new AlbumPhotoRequestListener());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			L.d(TAG, "Finishing FacebookFriendsPhotosActivity");
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public class AlbumPhotoRequestListener extends BaseRequestListener {

		@Override
		public void onComplete(final String response) {
			// All of the handling, JSON parsing included, runs on the UI thread, so the views can
			// be touched directly.
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						L.d(TAG, response);
						// The dialog is dismissed before parsing, so it closes even when the reply
						// is malformed.
						try {
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						JSONArray pictures = Util.parseJson(response)
								.getJSONArray("data");
						// An empty album builds no adapter; with an empty albumName the label
						// reads " album is empty." because the default name is set only in the
						// non-empty branch.
						if (pictures.length() != 0) {
							adapter = new FacebookImageAdapter(context, FacebookFriendsPhotosActivity.this, false, false, pictures.length());
							for (int i = 0; i < pictures.length(); i++) {

								// The small "picture" URL feeds the grid thumbnail, while "source"
								// is kept for the click result.
								String picture_small = pictures.getJSONObject(i)
										.getString("picture");
								String src = pictures.getJSONObject(i)
										.getString("source");

								FacebookImage image = new FacebookImage();
								image.setImageUrl(picture_small);
								image.setImageSource(src);

								adapter.addItem(image);
							}

							gridview.setAdapter(null);

							if (albumName.equals(""))
								albumName = "Album Pictures";

							mText.setText(albumName);
							if (!friendImgUrl.equals("")) {
								mImage.setVisibility(View.VISIBLE);
								showImage(mImage, friendImgUrl);
							}
							gridview.setAdapter(adapter);
							gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View v, final int position, long id) {

									// The full-size "source" URL is returned, which
									// FacebookFriendsAlbumsActivity passes on to its own caller.
									Intent returnIntent = new Intent();
									returnIntent
											.putExtra("path",
													adapter.imagesArray.get(position)
															.getImageSource());
									setResult(Activity.RESULT_OK, returnIntent);
									finish();

								}
							});
						} else
							mText.setText(albumName + " album is empty.");

					} catch (JSONException e) {
						// Errors are only logged; the screen stays open with the dialog already
						// dismissed and the grid unchanged.
						L.d(TAG, "JSON Error in response");
					} catch (FacebookError e) {
						L.d(TAG, "Facebook Error: " + e.getMessage());
					}
				}
			});
		}
	}
}
