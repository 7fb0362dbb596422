package com.taldetor.facebook.upload;

import static com.taldetor.facebook.Fb.click;
import static com.taldetor.facebook.Fb.grid;
import static com.taldetor.facebook.Fb.path;
import static com.taldetor.facebook.Fb.text;
import static com.taldetor.facebook.Fb.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.taldetor.android.util.NetUtils;
import com.taldetor.facebook.Fb;
import com.taldetor.facebook.FacebookFriendsPhotosActivity;
import com.taldetor.facebook.R;

/** The album upload as the share screen's Facebook row starts it, and the standard-text pickers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadToFacebookActivityTest {

	@Before
	public void setUp() {
		// The album positions and the last-album lookup below depend on starting each test from
		// Fb.reset().
		Fb.reset();
	}

	/** Sign in, a new album, a caption, Upload: the photo is in that album, where the album picker shows it. */
	@Test
	public void uploadsIntoANewAlbum() throws Throwable {
		File picture = Fb.picture(0x6A1B9A);
		// No token is passed, so the first dialog is the sign-in prompt, whose positive button is
		// "Log in".
		final UploadToFacebookActivity upload = Robolectric.buildActivity(UploadToFacebookActivity.class,
				Fb.share("com.taldetor.facebook.upload.UploadToFacebookActivity", "fbAppName", picture, null)).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Spinner albums = (Spinner) upload.findViewById(R.id.albumNames);
		// Sign-in runs on its own thread and the name and albums load after it, so both are
		// awaited before position 0 is read.
		waitFor("the user and albums", () -> "Anna Baker".equals(text(upload, R.id.user_name)) && albums.getCount() >= 3);
		assertEquals("Summer at the Lake", albums.getItemAtPosition(0));

		// The new album must be appended and selected: with 3 albums before, the count becomes 4
		// and the selection index 3.
		final int before = albums.getCount();
		upload.findViewById(R.id.fb_new_album).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog proposes "kidsframes" as the name until it is replaced.
		assertEquals("kidsframes", ((EditText) dialog.findViewById(R.id.fb_new_album_name)).getText().toString());
		((EditText) dialog.findViewById(R.id.fb_new_album_name)).setText("Zoo Day");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the new album", () -> albums.getCount() == before + 1 && albums.getSelectedItemPosition() == before);

		((EditText) upload.findViewById(R.id.photo_caption_id)).setText("Feeding the goats");
		upload.findViewById(R.id.upload_button).performClick();
		waitFor("the upload", upload::isFinishing);
		assertEquals("The picture was uploaded to Facebook.", ShadowToast.getTextOfLatestToast());

		JSONArray mine = new JSONObject(Fb.graph("me/albums", Fb.stored())).getJSONArray("data");
		// The new album is taken to be the last one in me/albums.
		JSONObject album = mine.getJSONObject(mine.length() - 1);
		assertEquals("Zoo Day", album.getString("name"));
		Intent open = new Intent().putExtra("fbFriendAlbumId", album.getString("id")).putExtra("fbFriendAlbumName", "Zoo Day");
		// The friends' photo viewer is opened on the new album to find the upload as a user would.
		Activity photos = Robolectric.buildActivity(FacebookFriendsPhotosActivity.class, open).setup().get();
		click(grid(photos, R.id.gridview, 1), 0);
		assertArrayEquals(Files.readAllBytes(picture.toPath()), NetUtils.fetch(path(photos)).readAllBytes());
		assertTrue(Fb.graph(album.getString("id") + "/photos", Fb.stored()).contains("Feeding the goats"));
	}

	/** The date picker lists today's date and returns the line picked. */
	@Test
	public void datePickerReturnsToday() {
		Activity picker = Robolectric.buildActivity(DateAndTimeListActivity.class).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.dateListId);
		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The expected date is formatted at assertion time in the default locale, so a run that
		// crosses midnight after the click would fail.
		assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date()),
				shadowOf(picker).getResultIntent().getStringExtra("text"));
	}

	/** The location picker offers the last known place; with location off it says so and closes. */
	@Test
	public void locationPickerNamesThePlaceOrSaysLocationIsOff() throws Exception {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(38.7223);
		here.setLongitude(-9.1393);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Activity picker = Robolectric.buildActivity(LocationListActivity.class).setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.locationListId);
		// The place is filled in after start, so the test waits for the adapter before clicking.
		waitFor("the place", () -> list.getAdapter() != null);
		list.performItemClick(null, 0, 0);
		// Robolectric's Geocoder knows no place names, so the picker offers the coordinates
		assertEquals("38.7223, -9.1393", shadowOf(picker).getResultIntent().getStringExtra("text"));

		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers off, the picker is expected to close during setup with the
		// location-disabled toast.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Activity off = Robolectric.buildActivity(LocationListActivity.class).setup().get();
		assertTrue(off.isFinishing());
		assertEquals(off.getString(R.string.msg_location_disabled), ShadowToast.getTextOfLatestToast());
	}
}
