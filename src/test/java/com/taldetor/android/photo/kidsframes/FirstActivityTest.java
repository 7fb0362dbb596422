package com.taldetor.android.photo.kidsframes;

import static com.taldetor.android.promo.PromoActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Button;

import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.flickr.webview.FlickrOAuth;
import com.taldetor.android.photo.SelectFrameActivity;
import com.taldetor.android.photo.dialog.FacebookLoginDialogActivity;
import com.taldetor.android.photo.dialog.SocialDialogActivity;
import com.taldetor.android.promo.PromoManager;
import com.taldetor.facebook.FacebookMainScreenActivity;

import standin.StandIn;

/** The start screen: photo sources, visit prompts and exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstActivityTest {

	/**
	 * The page that visits 4 and 13 open with ACTION_VIEW.
	 */
	private static final String LIKE_PAGE = "http://frames.example/android/photo/frames_cams/fblike_button.html";

	@Before
	public void device() {
		StandIn.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Launches the app as the launcher does. */
	public static Activity launch() {
		// setup() takes the activity through create, start, resume and visible.
		return start().get();
	}

	private static ActivityController<FirstActivity> start() {
		Context app = RuntimeEnvironment.getApplication();
		// Uses the launcher intent, since a launch by that intent is what counts as a visit.
		return Robolectric.buildActivity(FirstActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	/** The next screen started (workers start them off the UI thread): waits up to 10 s. */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		// Gives up after 10 s and returns null.
		long end = System.currentTimeMillis() + 10000;
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			// Lets the UI thread run what workers posted, such as the startActivity call.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		return next;
	}

	/** From the start screen: Gallery, the picker returns picked; gives the intent of the screen that opens. */
	public static Intent pickFromGallery(Uri picked) throws InterruptedException {
		Activity first = launch();
		shadowOf(first).clearNextStartedActivities();
		first.findViewById(R.id.getImageButtonId).performClick();
		Intent chooser = shadowOf(first).getNextStartedActivity();
		// The gallery pick is wrapped in a chooser; the actual GET_CONTENT intent is its
		// EXTRA_INTENT.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The result answers the chooser, because the chooser is the intent that was started.
		shadowOf(first).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		return nextStarted(first);
	}

	/** A photo on the SD card: portrait, red with a yellow sun and green grass (the middle stays red). */
	public static File photo() throws Exception {
		// 480 x 640 like the frames. The sun (radius 60 at 110, 120) and the grass (y 520 on)
		// leave the centre red.
		Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.RED);
		Paint p = new Paint();
		p.setColor(Color.YELLOW);
		c.drawCircle(110, 120, 60, p);
		p.setColor(Color.rgb(0, 160, 0));
		c.drawRect(0, 520, 480, 640, p);
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * The rule of visits 1..13: each launch of the launcher's FirstActivity counts one visit and shows its three
	 * buttons; like page at 4 and 13, rate dialog at 8, login prompt every third visit, whose OK opens the Facebook hub.
	 */
	@Test
	public void eachVisitGetsItsPrompt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(FirstActivity.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		List<String> prompts = new ArrayList<String>();
		List<Intent> logins = new ArrayList<Intent>();
		// 14 slots so the index is the visit number; slot 0 stays empty.
		Activity[] visits = new Activity[14];
		AlertDialog lastDialog = null;
		for (int visit = 1; visit <= 13; visit++) {
			visits[visit] = launch();
			// The count lives in shared preferences, so it keeps growing from launch to launch
			// within the test.
			assertEquals(visit, app.getSharedPreferences("sinPref_kidsframes", 0).getInt("visitsCount", 0));
			collect(visit, prompts, logins);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The latest alert dialog stays the same until a new one is shown. Comparing by
			// identity records each rate dialog once.
			if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
				assertEquals("Please comment and rate this app!", shadowOf(dialog).getTitle());
				prompts.add(visit + ":rate");
				lastDialog = dialog;
			}
		}
		for (int id : new int[] { R.id.getImageButtonId, R.id.getFromCameraButtonId, R.id.getFromWebButtonId }) {
			Button button = (Button) visits[13].findViewById(id);
			assertTrue(button.isShown() && button.getText().length() > 0);
		}
		assertEquals(Arrays.asList("4:like", "8:rate", "13:like"), prompts);

		// Without a Facebook session, visits 3, 6, 9 and 12 each ask to log in, 3 s after their launch.
		long end = System.currentTimeMillis() + 10000;
		while (logins.size() < 4 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			// Visit 0 here means nothing is drained late: any like page found now would add
			// "0:like" to prompts.
			collect(0, prompts, logins);
		}
		// An extra wait and drain: a fifth prompt would make the count 5 and fail.
		Thread.sleep(300);
		collect(0, prompts, logins);
		assertEquals(4, logins.size());
		Activity prompt = Robolectric.buildActivity(FacebookLoginDialogActivity.class, logins.get(3)).setup().get();
		prompt.findViewById(R.id.button_okId).performClick();
		// The result goes to visit 12's activity, the one that started this prompt.
		shadowOf(visits[12]).receiveResult(logins.get(3), shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
		Intent hub = nextStarted(visits[12]);
		assertEquals(FacebookMainScreenActivity.class.getName(), hub.getComponent().getClassName());
		assertEquals(app.getString(R.string.facebook_app_id), hub.getStringExtra("fbAppId"));
		Robolectric.buildActivity(FacebookMainScreenActivity.class, hub).setup();
		AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
		// The Facebook hub shows a sign-in alert of its own, which must be a new dialog.
		assertTrue(signIn != lastDialog && signIn.isShowing());
	}

	private static void collect(int visit, List<String> prompts, List<Intent> logins) {
		// The application's shadow sees the screens started by every activity, including those
		// started by earlier visits' timers. The loop drains them all.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (Intent.ACTION_VIEW.equals(started.getAction()) && LIKE_PAGE.equals(started.getDataString())) {
				prompts.add(visit + ":like");
			} else if (FacebookLoginDialogActivity.class.getName().equals(started.getComponent().getClassName())) {
				logins.add(started);
			}
		}
	}

	/** The gallery's content Uri becomes a file path in PhotoContext and the frame grid opens. */
	@Test
	public void galleryPhotoOpensTheFrameGrid() throws Exception {
		Uri picked = Uri.parse("content://media/external/images/media/7");
		byte[] bytes = Files.readAllBytes(photo().toPath());
		// The resolver serves these bytes for the content Uri. The app must copy them into the
		// file whose path it records.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));

		Intent next = pickFromGallery(picked);

		assertEquals(SelectFrameActivity.class.getName(), next.getComponent().getClassName());
		assertArrayEquals(bytes, Files.readAllBytes(new File(PhotoContext.getContext().getOriginalImagePath()).toPath()));
	}

	/** The camera writes to the file it is given, that file opens the frame grid and is deleted with the start screen. */
	@Test
	public void cameraPhotoOpensTheFrameGridAndIsClearedOnExit() throws Exception {
		// Registered under the MediaStore authority so that the "scan_file" call reaches
		// MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ActivityController<FirstActivity> start = start();
		Activity first = start.get();
		shadowOf(first).clearNextStartedActivities();
		first.findViewById(R.id.getFromCameraButtonId).performClick();

		Intent capture = shadowOf(first).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// EXTRA_OUTPUT holds the content Uri that MediaProvider gave out; FILES maps it back to
		// its file.
		File shot = MediaProvider.FILES.get(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "KidsFrames/recent"), shot.getParentFile());
		// The recreated screen must still know the output file when the camera result arrives.
		start.recreate(); // the system closes the start screen while the camera is open
		first = start.get();
		// Moving the photo into place plays the part of the camera writing it.
		assertTrue(photo().renameTo(shot));
		shadowOf(first).receiveResult(capture, Activity.RESULT_OK, null);

		assertEquals(SelectFrameActivity.class.getName(), nextStarted(first).getComponent().getClassName());
		assertEquals(shot.getAbsolutePath(), PhotoContext.getContext().getOriginalImagePath());
		// Destroying the start screen deletes the camera file.
		start.pause().stop().destroy();
		assertFalse(shot.exists());
	}

	/**
	 * The device's media provider as the platform uses it for a camera intent of an app targeting SDK 22: the
	 * file Uri given as EXTRA_OUTPUT is scanned ("scan_file") and passed on as a content Uri for the same file.
	 */
	public static class MediaProvider extends ContentProvider {
		static final Map<Uri, File> FILES = new HashMap<Uri, File>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Uris are numbered from 1 by map size. Each call, even one for the same file, gets a
			// new Uri.
			Uri uri = Uri.parse("content://media/external/images/media/" + (FILES.size() + 1));
			FILES.put(uri, new File(arg));
			Bundle out = new Bundle();
			// The content Uri is handed back under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The remaining operations are not used here; they return null or 0.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Web -> source chooser; Flickr and Facebook open their pickers, the picture they return is downloaded. */
	@Test
	public void webPictureIsDownloadedAndOpensTheFrameGrid() throws Exception {
		Activity first = launch();
		shadowOf(first).clearNextStartedActivities();
		first.findViewById(R.id.getFromWebButtonId).performClick();
		Intent ask = shadowOf(first).getNextStartedActivity();
		Activity social = Robolectric.buildActivity(SocialDialogActivity.class, ask).setup().get();
		social.findViewById(R.id.select_from_flickr).performClick();
		assertTrue(social.isFinishing());
		shadowOf(first).receiveResult(ask, shadowOf(social).getResultCode(), shadowOf(social).getResultIntent());

		Intent flickr = shadowOf(first).getNextStartedActivity();
		assertEquals(FlickrOAuth.class.getName(), flickr.getComponent().getClassName());
		assertEquals("getPhotos", flickr.getStringExtra("method"));
		assertEquals(first.getString(R.string.flickr_app_key), flickr.getStringExtra("fApiKey"));

		// The picked picture is saved under download/, named by the signer's signature of its URL.
		String url = "http://market.example/android/market/com.bramerel.picsinstudio/screenshot_promo1.jpg";
		// The Flickr picker's answer is faked: a result whose "path" extra is the picture's URL.
		shadowOf(first).receiveResult(flickr, Activity.RESULT_OK, new Intent().putExtra("path", url));
		assertEquals(SelectFrameActivity.class.getName(), nextStarted(first).getComponent().getClassName());
		File saved = new File(Environment.getExternalStorageDirectory(), "download/" + SinContext.getContext().getSigner().getSignature(url));
		assertEquals(saved.getAbsolutePath(), PhotoContext.getContext().getOriginalImagePath());
		assertTrue(saved.length() > 0);

		first.findViewById(R.id.getFromWebButtonId).performClick();
		ask = shadowOf(first).getNextStartedActivity();
		social = Robolectric.buildActivity(SocialDialogActivity.class, ask).setup().get();
		social.findViewById(R.id.select_from_fb_album).performClick();
		shadowOf(first).receiveResult(ask, shadowOf(social).getResultCode(), shadowOf(social).getResultIntent());
		Intent facebook = shadowOf(first).getNextStartedActivity();
		assertEquals(FacebookMainScreenActivity.class.getName(), facebook.getComponent().getClassName());
		assertEquals(first.getString(R.string.facebook_app_id), facebook.getStringExtra("fbAppId"));
	}

	/** No promo data (first run offline): Back shows the exit dialog, its Quit closes the app. */
	@Test
	public void backWithoutPromoDataShowsTheExitDialog() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, no promo data is fetched.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity first = launch();

		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertFalse(first.isFinishing());
		// The exit dialog's negative button is Quit.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(first.isFinishing());
	}

	/** Promo data fetched at the start: Back opens the promo screen, its Quit (RESULT_OK) closes the app. */
	@Test
	public void backWithPromoDataOpensThePromoScreen() throws Exception {
		Activity first = launch();
		// Back opens the promo screen only once the promo JSON is valid, so the test waits for it.
		await(() -> PromoManager.getContext().isJSONValid());
		shadowOf(first).clearNextStartedActivities();

		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent promo = shadowOf(first).getNextStartedActivity();
		assertNotNull(promo);
		assertEquals("com.taldetor.android.promo.PromoActivity", promo.getComponent().getClassName());
		assertEquals("photo", promo.getStringExtra("appType"));
		assertEquals("kidsframes", promo.getStringExtra("appId"));
		assertFalse(first.isFinishing());
		// RESULT_OK from the promo screen is its Quit.
		shadowOf(first).receiveResult(promo, Activity.RESULT_OK, null);
		assertTrue(first.isFinishing());
	}
}
