package com.taldetor.facebook.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.taldetor.android.L;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.Utils;
import com.taldetor.facebook.BaseRequestListener;
import com.taldetor.facebook.FacebookLoginManager;
import com.taldetor.facebook.R;
import com.taldetor.facebook.SessionEvents;
import com.taldetor.facebook.SessionStore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Uploads a picture with a caption into one of the user's Facebook albums, or into a new one made
 * here. Signs in first when no valid session is stored. An invalid token logs out and closes the
 * screen; other errors are shown and the screen stays.
 */
public class UploadToFacebookActivity extends Activity {

	private static final String TAG = "UploadToFacebookActivity - ";
	/**
	 * user_photos lists the albums and publish_stream lets the photo be posted; offline_access
	 * asks for a token that does not expire.
	 */
	private static final String[] PERMISSIONS = new String[] {"offline_access", "user_photos", "publish_stream"};
	private static final int DIALOG_STANDART_TEXT = 16;
	private static final int DIALOG_NEW_ALBUM = 17;
	// request codes for the standard text pickers, as in WallPostActivity
	private static final int LOCATION_ACTIVITY = 1;
	private static final int DATE_AND_TIME_ACTIVITY = 2;
	private static final int COMMON_PHRASE_ACTIVITY = 3;

	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	private String uploadedImagePath = "";
	private String facebookAppId = "";
	private String appName = "";
	private String facebookToken = null;
	private TextView mUserName;
	private EditText mCaption;
	private Spinner mAlbums;
	private ArrayAdapter<String> mAlbumNames;
	/**
	 * Kept in the same order as mAlbumNames, so one spinner position indexes both. addAlbum is the
	 * only place that adds to either.
	 */
	private ArrayList<String> mAlbumIds = new ArrayList<String>();
	private UploadAuthListener authListener = null;
	private UploadLogoutListener logoutListener = null;
	/**
	 * One progress dialog at a time; each new request replaces this reference. The albums,
	 * new-album and upload replies and every error dismiss it; the user-info reply does not.
	 */
	ProgressDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// fbAppId, path and fbAppName are required, fbToken is optional
		Intent intent = getIntent();
		// A missing required extra throws, so the screen never starts without it.
		if (intent.hasExtra("fbAppId")) {
			facebookAppId = intent.getStringExtra("fbAppId");
			L.d(TAG, "onCreate() - facebookAppId: " + facebookAppId);
		} else {
			throw new IllegalStateException();
		}
		if (intent.hasExtra("path")) {
			uploadedImagePath = intent.getStringExtra("path");
			L.d(TAG, "onCreate() - uploadedImagePath: " + uploadedImagePath);
		} else {
			throw new IllegalStateException();
		}
		if (intent.hasExtra("fbAppName")) {
			appName = intent.getStringExtra("fbAppName");
		} else {
			throw new IllegalStateException();
		}
		// With a token given, initFB uses neither the stored session nor a login.
		if (intent.hasExtra("fbToken")) {
			facebookToken = intent.getStringExtra("fbToken");
			L.d(TAG, "onCreate() - facebookToken received");
		}

		setContentView(R.layout.fb_upload_layout);
		mUserName = (TextView) findViewById(R.id.user_name);
		mCaption = (EditText) findViewById(R.id.photo_caption_id);
		mAlbums = (Spinner) findViewById(R.id.albumNames);
		// Filled from the albums reply and from new albums. Until then the spinner is empty and
		// upload asks the user to choose an album.
		mAlbumNames = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		mAlbumNames.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAlbums.setAdapter(mAlbumNames);

		findViewById(R.id.add_fb_standart_text_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_STANDART_TEXT);
			}
		});
		findViewById(R.id.fb_new_album).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_NEW_ALBUM);
			}
		});
		findViewById(R.id.upload_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				upload();
			}
		});
		// initFB comes after the views are set, because loadUserAndAlbums sends requests whose
		// replies fill them.
		setUpPicture();
		initFB();
	}

	/* a preview of about 240 pixels, decoded with sampling to keep the memory low */
	private void setUpPicture() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass only reads the size and decodes no pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uploadedImagePath, o);
		// The sample size comes from the longer side. E.g. 3264 px gives 13, which the decoder
		// rounds down to 8, so about 408 px. Anything under 480 px is decoded at full size.
		o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / 240);
		o.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(uploadedImagePath, o);
		// null for a missing or undecodable file. The upload reads the path again on its own.
		if (bmp == null) {
			Utils.showToastLong(this, "Something was wrong, please try again.");
		} else {
			((ImageView) findViewById(R.id.uploaded_picture)).setImageBitmap(bmp);
		}
	}

	/* the same session set-up as WallPostActivity; with a valid session the user and albums load at once */
	public void initFB() {
		// A token passed in replaces the stored one and is saved.
		if (facebookToken != null) {
			mFacebook = new Facebook();
			mFacebook.setAccessToken(facebookToken);
			// The SDK treats expiry 0 as no expiry, so this session is valid as long as the token
			// is set.
			mFacebook.setAccessExpires(0);
			FacebookLoginManager.setFb(mFacebook);
			SessionStore.save(mFacebook, this);
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		} else {
			FacebookLoginManager.init(PERMISSIONS, facebookAppId, this);
			mFacebook = FacebookLoginManager.getmFb();
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			// restore overwrites whatever token init left on the shared session.
			SessionStore.restore(mFacebook, this);
			// Without a valid session nothing loads until a login success arrives through
			// SessionEvents.
			if (!mFacebook.isSessionValid()) {
				authListener = new UploadAuthListener();
				SessionEvents.addAuthListener(authListener);
			}
		}
		// Both branches end here; loading starts at once only with a valid session.
		if (mFacebook.isSessionValid()) {
			loadUserAndAlbums();
		}
	}

	private void loadUserAndAlbums() {
		// A cancelable progress dialog. The albums reply dismisses it, not the user reply.
		dialog = ProgressDialog.show(this, "", "Loading...", true, true);
		// The two requests run in parallel, and their replies can arrive in either order.
		mAsyncRunner.request("me", new UserInfoRequestListener());
		mAsyncRunner.request("me/albums", new AlbumsRequestListener());
	}

	private void createAlbum(String name, String description) {
		dialog = ProgressDialog.show(this, "", "Loading...", true, true);
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("message", description);
		// The listener keeps name because the reply carries only the new album id.
		mAsyncRunner.request("me/albums", params, "POST", new NewAlbumRequestListener(name));
	}

	private void addAlbum(String id, String name) {
		mAlbumIds.add(id);
		mAlbumNames.add(name);
	}

	/* posts the picture bytes and the caption to the chosen album */
	private void upload() {
		int position = mAlbums.getSelectedItemPosition();
		// INVALID_POSITION when no album has been added yet.
		if (position == AdapterView.INVALID_POSITION) {
			Utils.showToastShort(this, "Please choose an album.");
			return;
		}
		// Read on the UI thread before the worker starts, because the views must not be touched
		// from it.
		final String albumId = mAlbumIds.get(position);
		final String caption = mCaption.getText().toString();
		dialog = ProgressDialog.show(this, "", "Uploading, please wait...", true, true);
		// reading the file and the request run off the main thread
		new Thread() {
			public void run() {
				try {
					// The whole file is held in memory and sent as the "source" field.
					FileInputStream in = new FileInputStream(uploadedImagePath);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					FileUtils.copyInputStream(in, out);
					in.close();
					Bundle params = new Bundle();
					params.putByteArray("source", out.toByteArray());
					params.putString("message", caption);
					// request() returns at once and replies on its own thread, so this thread ends
					// here.
					mAsyncRunner.request(albumId + "/photos", params, "POST", new UploadRequestListener());
				} catch (IOException e) {
					// getMessage may be null; "" + turns it into "null" so showError can call
					// contains on it.
					showError("" + e.getMessage());
				}
			}
		}.start();
	}

	/* an invalid token logs out (which closes the screen), any other error is shown */
	private void showError(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Every error path comes here, so the progress dialog closes whatever request
				// opened it.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				L.d(TAG, "error: " + message);
				// Matched on the server's message text. If the session is already invalid, the
				// message is only shown.
				if ((message.contains("validating access token") || message.contains("Invalid access token")) && mFacebook.isSessionValid()) {
					logoutListener = new UploadLogoutListener();
					SessionEvents.addLogoutListener(logoutListener);
					// Logout listeners hear the begin at once. The finish comes from
					// LogoutRequestListener after the logout request, and only then does this
					// screen close.
					SessionEvents.onLogoutBegin();
					mAsyncRunner.logout(UploadToFacebookActivity.this, new LogoutRequestListener());
				} else {
					Utils.showToastLong(UploadToFacebookActivity.this, message);
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog builds each dialog once and reuses it, so the new-album name is preset to
		// appName only the first time.
		switch (id) {
			case DIALOG_STANDART_TEXT:
				return new AlertDialog.Builder(this)
					.setItems(R.array.dialog_standart_text, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichItem) {
							// These positions must match the order of the items in
							// R.array.dialog_standart_text.
							switch (whichItem) {
								case 0:
									startActivityForResult(new Intent(UploadToFacebookActivity.this, CommonPhraseListActivity.class), COMMON_PHRASE_ACTIVITY);
									break;
								case 1:
									startActivityForResult(new Intent(UploadToFacebookActivity.this, DateAndTimeListActivity.class), DATE_AND_TIME_ACTIVITY);
									break;
								case 2:
									startActivityForResult(new Intent(UploadToFacebookActivity.this, LocationListActivity.class), LOCATION_ACTIVITY);
									break;
							}
						}
					}).create();
			case DIALOG_NEW_ALBUM:
				final View layout = LayoutInflater.from(this).inflate(R.layout.fb_new_album_layout, null);
				final EditText name = (EditText) layout.findViewById(R.id.fb_new_album_name);
				final EditText description = (EditText) layout.findViewById(R.id.fb_new_album_desc);
				name.setText(appName);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.fb_new_album)
					.setView(layout)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							createAlbum(name.getText().toString(), description.getText().toString());
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// each picker returns its choice in "text", appended to the caption
		if (resultCode == RESULT_OK && (requestCode == LOCATION_ACTIVITY || requestCode == COMMON_PHRASE_ACTIVITY || requestCode == DATE_AND_TIME_ACTIVITY)) {
			// The text is appended at the end with no space before it.
			mCaption.append(data.getExtras().getString("text"));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so that a showing dialog does not outlive the window.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Either listener may still be null; removing null does nothing.
		SessionEvents.removeAuthListener(authListener);
		SessionEvents.removeLogoutListener(logoutListener);
	}

	public class UserInfoRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(String response) {
			try {
				// Parsed on the request's thread; only the text change is posted to the UI thread.
				// The progress dialog is left to the albums reply.
				final String name = Util.parseJson(response).getString("name");
				runOnUiThread(new Runnable() {
					public void run() {
						mUserName.setText(name);
					}
				});
			} catch (JSONException e) {
				showError("" + e.getMessage());
			} catch (FacebookError e) {
				showError("" + e.getMessage());
			}
		}
	}

	public class AlbumsRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(String response) {
			try {
				// Parsed in full on this thread. The lists then go to the UI thread, which is the
				// only thread that touches the adapter.
				JSONArray data = Util.parseJson(response).getJSONArray("data");
				final ArrayList<String> ids = new ArrayList<String>();
				final ArrayList<String> names = new ArrayList<String>();
				for (int i = 0; i < data.length(); i++) {
					ids.add(data.getJSONObject(i).getString("id"));
					// optString: an album without a name shows as an empty entry.
					names.add(data.getJSONObject(i).optString("name"));
				}
				runOnUiThread(new Runnable() {
					public void run() {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						for (int i = 0; i < ids.size(); i++) {
							addAlbum(ids.get(i), names.get(i));
						}
					}
				});
			} catch (JSONException e) {
				showError("" + e.getMessage());
			} catch (FacebookError e) {
				showError("" + e.getMessage());
			}
		}
	}

	public class NewAlbumRequestListener extends BaseRequestListener {
		private String name;

		public NewAlbumRequestListener(String name) {
			this.name = name;
		}

		@Override
		public void onComplete(String response) {
			try {
				final String id = Util.parseJson(response).getString("id");
				runOnUiThread(new Runnable() {
					public void run() {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						addAlbum(id, name);
						// The new album comes last, so it is selected for the upload.
						mAlbums.setSelection(mAlbumIds.size() - 1);
					}
				});
			} catch (JSONException e) {
				showError("" + e.getMessage());
			} catch (FacebookError e) {
				showError("" + e.getMessage());
			}
		}
	}

	public class UploadRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(String response) {
			try {
				// A reply without "id" counts as an error.
				String photoId = Util.parseJson(response).getString("id");
				L.d(TAG, "upload is success : photoId = " + photoId);
				runOnUiThread(new Runnable() {
					public void run() {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						Utils.showToastLong(UploadToFacebookActivity.this, "The picture was uploaded to Facebook.");
						// Only a successful upload closes the screen.
						finish();
					}
				});
			} catch (JSONException e) {
				showError("" + e.getMessage());
			} catch (FacebookError e) {
				showError("" + e.getMessage());
			}
		}
	}

	private class LogoutRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(String response) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Delivered on the UI thread so listeners can show toasts and finish the
					// screen.
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	public class UploadAuthListener implements SessionEvents.AuthListener {
		public void onAuthSucceed() {
			// Removed first so that a later login event does not load a second time.
			SessionEvents.removeAuthListener(this);
			loadUserAndAlbums();
		}

		public void onAuthFail(String error) {
			Utils.showToastLong(UploadToFacebookActivity.this, "Login Failed: " + error);
		}
	}

	public class UploadLogoutListener implements SessionEvents.LogoutListener {
		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
			// the shared listener of FacebookLoginManager may be gone, so the stored token is dropped here too
			SessionStore.clear(UploadToFacebookActivity.this);
			Utils.showToastLong(UploadToFacebookActivity.this, "Please sign in to Facebook again.");
			// The screen closes; it never stays open with a rejected token.
			finish();
		}
	}
}
