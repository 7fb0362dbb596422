package com.taldetor.android.flickr.webview;

import static com.taldetor.android.promo.PromoActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.photos.Photo;
import com.aetrion.flickr.photos.PhotoList;
import com.aetrion.flickr.photos.PhotosInterface;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.photo.SelectFrameActivity;
import com.taldetor.android.photo.dialog.SocialDialogActivity;
import com.taldetor.android.photo.kidsframes.FirstActivity;
import com.taldetor.android.photo.kidsframes.FirstActivityTest;
import com.taldetor.android.ui.share.SaveExportActivity;
import com.taldetor.android.ui.share.SaveExportActivityTest;

import standin.StandIn;

/** Picking from and uploading to Flickr from their callers, against the Flickr stand-in (stubs/data/flickr.json). */
@RunWith(RobolectricTestRunner.class)
public class FlickrOAuthTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Sign-in state the tests read and seed: "token" and "nsid". The "-1" defaults below mean
	 * nothing was stored.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("flickrOAuth", 0);

	@Before
	public void servers() {
		// Each test starts StandIn and mounts external storage, since pictures are read from and
		// written to the SD card.
		StandIn.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Web button, Flickr, sign in, the user's photos in the grid; the tapped one opens in the frame grid. */
	@Test
	public void picksAFlickrPhotoAfterSigningIn() throws Exception {
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		// Drops the screens started during launch, so the next one taken is the one the Web button
		// starts.
		shadowOf(first).clearNextStartedActivities();
		first.findViewById(R.id.getFromWebButtonId).performClick();
		Intent socialIntent = shadowOf(first).getNextStartedActivity();
		SocialDialogActivity social = Robolectric.buildActivity(SocialDialogActivity.class, socialIntent).setup().get();
		social.findViewById(R.id.select_from_flickr).performClick();
		// Robolectric does not pass results between activities, so each result is handed back by
		// hand.
		shadowOf(first).receiveResult(socialIntent, Activity.RESULT_OK, shadowOf(social).getResultIntent());
		Intent flickrIntent = shadowOf(first).getNextStartedActivity();

		FlickrOAuth flickr = Robolectric.buildActivity(FlickrOAuth.class, flickrIntent).setup().get();
		signIn(flickr);
		// The grid has no adapter until the listing has arrived.
		await(() -> flickr.gridview.getAdapter() != null);
		assertEquals("36521980@N00", prefs.getString("nsid", null));
		assertNotEquals("-1", prefs.getString("token", "-1"));
		assertEquals("Kids Frames Family", ((TextView) flickr.findViewById(R.id.friend_name)).getText().toString());
		List<String> titles = new ArrayList<String>();
		for (FlickrImage image : flickr.adapter.imagesArray) {
			titles.add(image.getTitle());
		}
		// containsAll, not equals: the order and any further photos are not part of the rule.
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Beach day", "Sand castle", "Birthday cake", "First steps", "Snowman")));

		int castle = titles.indexOf("Sand castle");
		// The position doubles as the item id.
		flickr.gridview.performItemClick(null, castle, castle);
		Intent picked = shadowOf(flickr).getResultIntent();
		// The picked path is the photo's large (_b) address, which is why the opened file below is
		// 1024 wide.
		assertEquals("http://farm5.static.flickr.com/4012/5210002_b2c3d4e5f6_b.jpg", picked.getStringExtra("path"));

		// Cleared so that nextStarted sees only what the Flickr result starts.
		shadowOf(first).clearNextStartedActivities();
		shadowOf(first).receiveResult(flickrIntent, Activity.RESULT_OK, picked);
		assertEquals(SelectFrameActivity.class.getName(), FirstActivityTest.nextStarted(first).getComponent().getClassName());
		BufferedImage opened = ImageIO.read(new File(PhotoContext.getContext().getOriginalImagePath()));
		assertEquals(1024, opened.getWidth());
	}

	/** The share screen's Flickr row, from the editor; with no token the user signs in first, then the picture reaches Flickr. */
	@Test
	public void uploadsThePictureAfterSigningIn() throws Exception {
		SaveExportActivity share = SaveExportActivityTest.openFromEditor(new Intent());
		SaveExportActivityTest.click(share, "Flickr");
		Intent uploadIntent = shadowOf(share).getNextStartedActivity();
		assertEquals(FlickrOAuth.class.getName(), uploadIntent.getComponent().getClassName());
		assertEquals("uploadPhoto", uploadIntent.getStringExtra("method"));
		File picture = new File(uploadIntent.getStringExtra("fUploadedImgUrl"));
		assertEquals(share.getIntent().getData().getPath(), picture.getPath());

		FlickrOAuth flickr = Robolectric.buildActivity(FlickrOAuth.class, uploadIntent).setup().get();
		signIn(flickr);
		await(flickr::isFinishing);
		// RESULT_FIRST_USER is the upload result that the share screen turns into the success
		// toast.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(flickr).getResultCode());
		shadowOf(share).receiveResult(uploadIntent, Activity.RESULT_FIRST_USER, null);
		assertEquals(app.getString(R.string.sin_share_upload_to_flickr_success), ShadowToast.getTextOfLatestToast());

		// The picture is now the user's newest photo on Flickr, and its address serves what was sent.
		REST rest = new REST();
		String key = app.getString(R.string.flickr_app_key), secret = app.getString(R.string.flickr_app_secret);
		// Flickr's signed calls need the stored token. The auth is cleared right after so it does
		// not stay on the request context.
		RequestContext.getRequestContext().setAuth(new AuthInterface(key, secret, rest).checkToken(prefs.getString("token", "-1")));
		PhotoList notInSet = new PhotosInterface(key, secret, rest).getNotInSet(50, 1);
		RequestContext.getRequestContext().setAuth(null);
		Photo uploaded = (Photo) notInSet.get(notInSet.size() - 1);
		byte[] sent = Files.readAllBytes(picture.toPath());
		try (InputStream in = new URL(uploaded.getLargeUrl()).openStream()) {
			// Only the first sent.length bytes served are compared. copyOf pads a shorter body
			// with zeros, which then differ from the picture.
			assertArrayEquals(sent, Arrays.copyOf(in.readAllBytes(), sent.length));
		}

		// A picture that cannot be read ends the screen without success; a listing Flickr refuses says the download failed.
		FlickrOAuth failed = Robolectric.buildActivity(FlickrOAuth.class, uploadIntent.putExtra("fUploadedImgUrl", "/none.png")).setup().get();
		await(failed::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
		// An nsid of "-1" is what makes Flickr refuse the listing.
		prefs.edit().putString("nsid", "-1").commit();
		FlickrOAuth list = Robolectric.buildActivity(FlickrOAuth.class, uploadIntent.putExtra("method", "getPhotos")).setup().get();
		// The progress dialog closes when the listing attempt ends, whether it succeeded or
		// failed.
		await(() -> !list.progressDialog.isShowing());
		assertEquals(app.getString(R.string.msg_error_downloading), ((TextView) list.findViewById(R.id.friend_name)).getText().toString());
	}

	/** A stored token Flickr rejects sends the user to sign in again; Back without signing in closes the screen. */
	@Test
	public void rejectedStoredTokenLeadsToSignInAgain() throws Exception {
		// A stored token that Flickr rejects, so FlickrOAuth has to send the user to sign in
		// again.
		prefs.edit().putString("token", "4711-revoked").putString("nsid", "36521980@N00").commit();
		Intent pick = new Intent(app, FlickrOAuth.class).putExtra("fApiKey", app.getString(R.string.flickr_app_key))
				.putExtra("fApiSecret", app.getString(R.string.flickr_app_secret)).putExtra("method", "getPhotos");
		FlickrOAuth flickr = Robolectric.buildActivity(FlickrOAuth.class, pick).setup().get();
		Intent authIntent = authIntent(flickr);

		WebAuthentication auth = Robolectric.buildActivity(WebAuthentication.class, authIntent).setup().get();
		auth.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(flickr).receiveResult(authIntent, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
		assertTrue(flickr.isFinishing());
		// Backing out leaves the stored token as it was.
		assertEquals("4711-revoked", prefs.getString("token", null));
		assertNull(flickr.gridview.getAdapter());
	}

	/** The sign-in page FlickrOAuth opens (screens that other tests' late timers open are passed over). */
	private static Intent authIntent(FlickrOAuth flickr) throws Exception {
		// Other started screens are skipped until a WebAuthentication one appears. Each round
		// blocks in await until something is started.
		while (true) {
			await(() -> shadowOf(flickr).peekNextStartedActivityForResult() != null);
			Intent intent = shadowOf(flickr).getNextStartedActivityForResult().intent;
			if (WebAuthentication.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
	}

	/** The user signs in: WebAuthentication shows Flickr's auth page (loaded here, as the WebView loads nothing), then Back. */
	private static void signIn(FlickrOAuth flickr) throws Exception {
		Intent authIntent = authIntent(flickr);
		WebAuthentication auth = Robolectric.buildActivity(WebAuthentication.class, authIntent).setup().get();
		String page = shadowOf((WebView) auth.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(page, page.startsWith("http://m.flickr.com:80/services/auth/?"));
		// The WebView loads nothing here, so the page is fetched directly to show it is served.
		assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
		auth.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(flickr).receiveResult(authIntent, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
	}
}
