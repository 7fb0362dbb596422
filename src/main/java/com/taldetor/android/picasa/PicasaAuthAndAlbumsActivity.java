package com.taldetor.android.picasa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldetor.android.L;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads a picture (extra "uploadedImgPath", "method"="post") to one of the user's Picasa Web Albums:
 * Google sign-in (a plain dialog: the account, Sign in / Cancel), the account's albums from the Picasa
 * data feed, then the picture posted into the album picked. RESULT_OK once the album took it,
 * RESULT_CANCELED on cancel or failure. Views are built in code.
 */
public class PicasaAuthAndAlbumsActivity extends Activity {

	public static final String TAG = "PicasaAuthAndAlbumsActivity - ";

	public static final String FEED_URL = "http://picasaweb.google.com/data/feed/api/user/";

	/**
	 * Created with the activity on the main thread, so runnables posted from the worker threads
	 * run there and may touch views and dialogs.
	 */
	final Handler handler = new Handler();
	/**
	 * Lets the anonymous Runnable below pass the activity where its own "this" would be the
	 * Runnable.
	 */
	Activity self = this;

	private String uploadedImgPath = null, account = null;
	private ListView albumsList = null;
	/**
	 * albumIds and albumTitles are parallel lists: index i of both is the same album, and list
	 * position i shows albumTitles[i].
	 */
	private final ArrayList<String> albumIds = new ArrayList<String>();
	private final ArrayList<String> albumTitles = new ArrayList<String>();
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uploadedImgPath = getIntent().getStringExtra("uploadedImgPath");
		L.d(TAG, "onCreate() - uploadedImgPath:", uploadedImgPath);

		albumsList = new ListView(this);
		albumsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps to the id because the adapter shows albumTitles in the same
				// order as albumIds.
				upload(albumIds.get(position));
			}
		});
		setContentView(albumsList);

		// Any other method, or none, closes at once with the default RESULT_CANCELED.
		if ("post".equals(getIntent().getStringExtra("method"))) {
			showSignInDialog();
		} else {
			finish();
		}
	}

	private void showSignInDialog() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 10, 20, 10);
		TextView text = new TextView(this);
		text.setText("Sign in with your Google account to upload to Picasa Web Albums.");
		layout.addView(text);
		final EditText accountEditText = new EditText(this);
		accountEditText.setHint("you@gmail.com");
		accountEditText.setSingleLine(true);
		layout.addView(accountEditText);

		new AlertDialog.Builder(this)
			.setTitle("Google Account")
			.setView(layout)
			.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					account = accountEditText.getText().toString().trim();
					// An empty or blank entry shows the dialog again rather than asking for the
					// feed of an empty user.
					if (account.length() == 0) {
						showSignInDialog();
					} else {
						loadAlbums();
					}
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.show();
	}

	/**
	 * Reads the account's album feed and lists the albums; without it the screen closes (RESULT_CANCELED).
	 */
	private void loadAlbums() {
		// Not cancelable, so Back cannot dismiss it while the request runs.
		progressDialog = ProgressDialog.show(this, "", "Loading albums...", true, false);
		new Thread() {
			public void run() {
				// The request runs off the main thread; the result is handled on it through
				// handler.
				final JSONObject json = NetUtils.getToJson(feedUrl() + "?kind=album&alt=json");
				handler.post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						try {
							// A failed fetch leaves json null, and the NullPointerException is
							// caught below and closes the screen. A feed without "entry" lists no
							// albums.
							JSONArray entries = json.getJSONObject("feed").optJSONArray("entry");
							for (int i = 0; entries != null && i < entries.length(); i++) {
								JSONObject album = entries.getJSONObject(i);
								albumIds.add(album.getJSONObject("gphoto$id").getString("$t"));
								albumTitles.add(album.getJSONObject("title").getString("$t"));
							}
							L.d(TAG, "loadAlbums() - albums:", albumTitles);
							albumsList.setAdapter(new ArrayAdapter<String>(self, android.R.layout.simple_list_item_1, albumTitles));
						} catch (Exception e) {
							L.e(TAG, "loadAlbums() failed", e);
							finish();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Posts the picture into the album (its bytes as the body, its name in the Slug header); the feed
	 * answers 201 Created when the album took it.
	 */
	private void upload(final String albumId) {
		progressDialog = ProgressDialog.show(this, "", "Uploading...", true, false);
		new Thread() {
			public void run() {
				// Stays -1 when the request fails before an answer, so uploaded is false.
				int code = -1;
				try {
					File file = new File(uploadedImgPath);
					HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl() + "/albumid/" + albumId).openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					// Only a name ending in lowercase ".png" is sent as image/png; "A.PNG" or
					// anything else goes as image/jpeg.
					connection.setRequestProperty("Content-Type", file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
					connection.setRequestProperty("Slug", file.getName());
					FileInputStream in = new FileInputStream(file);
					// copyInputStream closes the connection's output stream, which ends the
					// request body.
					FileUtils.copyInputStream(in, connection.getOutputStream());
					in.close();
					code = connection.getResponseCode();
				} catch (Exception e) {
					L.e(TAG, "upload() failed", e);
				}
				L.d(TAG, "upload() - album:", albumId, " response:", code);
				// Only 201 counts: a 200 or a 403 both give RESULT_CANCELED.
				final boolean uploaded = code == HttpURLConnection.HTTP_CREATED;
				handler.post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						setResult(uploaded ? RESULT_OK : RESULT_CANCELED, new Intent());
						finish();
					}
				});
			}
		}.start();
	}

	private String feedUrl() {
		return FEED_URL + Uri.encode(account);
	}
}
