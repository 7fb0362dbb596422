package com.taldetor.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.widget.GridView;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.taldetor.android.photo.dialog.SocialDialogActivity;
import com.taldetor.android.photo.kidsframes.FirstActivity;

import standin.StandIn;

/** Helpers of the Facebook tests: the user's way to the hub, the stand-in sign-in, waits, results handed up. */
public final class Fb {

	/** R.string.facebook_app_id, the id FirstActivity signs in with. */
	public static final String APP_ID = "100000000000001";

	/** The random-friends dialog FirstActivity opened for a signed-in user (see first()). */
	public static Intent randomFriends;

	/** The launcher signedInHub() went through. */
	public static FirstActivity launcher;

	/** Servers up, a fresh process as far as the shared Facebook session is concerned, an SD card in. */
	public static void reset() {
		StandIn.start();
		// No shared Facebook object, as in a new process.
		FacebookLoginManager.setFb(null);
		// Logout and auth listeners from earlier tests would otherwise still hear events.
		SessionEvents.removeAll();
		// The picture and zip code writes to external storage, which must be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Signs in at the Graph stand-in as "Log in" does and keeps the session where the app keeps it. */
	public static String signIn() throws Throwable {
		Bundle params = new Bundle();
		params.putString("client_id", APP_ID);
		// A POST with only client_id returns JSON holding "access_token".
		String token = Util.parseJson(Util.openUrl(Facebook.GRAPH_BASE_URL + "oauth/access_token", "POST", params))
				.getString("access_token");
		store(token);
		return token;
	}

	public static void store(String token) {
		Facebook fb = new Facebook();
		fb.setAccessToken(token);
		// SessionStore writes to the "facebook-session" preferences that stored() reads.
		SessionStore.save(fb, RuntimeEnvironment.getApplication());
	}

	public static String stored() {
		// Null when no session is saved or it has been cleared.
		return RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", Context.MODE_PRIVATE)
				.getString("access_token", null);
	}

	/** A Graph request with the given token, as the SDK sends it. */
	public static String graph(String path, String token) throws Exception {
		Facebook fb = new Facebook();
		fb.setAccessToken(token);
		return fb.request(path, new Bundle(), "GET");
	}

	/** Runs the main looper until the condition holds (at most 10 s). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The 10 s deadline is wall-clock time. Each round advances the looper clock by 20 ms,
		// running tasks that fall due, then sleeps 20 ms so network threads can post their
		// results.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// Throws AssertionError naming what never happened.
		fail("timed out waiting for " + what);
	}

	/** The launcher as the user starts it; a signed-in user first gets the random-friends dialog (kept in randomFriends). */
	public static FirstActivity first(boolean signedIn) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The manifest's launch intent, so FirstActivity starts as it does from the home screen.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
		if (signedIn) {
			// A signed-in launcher starts the random-friends dialog once its lookup answers.
			waitFor("the random friends", () -> shadowOf(first).peekNextStartedActivity() != null);
			randomFriends = shadowOf(first).getNextStartedActivity();
		} else {
			// Without a session, the test waits until the lookup has created the shared object, so
			// it cannot race later steps.
			waitFor("the random-friends lookup", () -> FacebookLoginManager.getmFb() != null);
		}
		return first;
	}

	/** FirstActivity's web button -> SocialDialogActivity's Facebook row -> the hub. */
	public static FacebookMainScreenActivity hub(FirstActivity first) throws Exception {
		first.findViewById(R.id.getFromWebButtonId).performClick();
		SocialDialogActivity social = next(first, SocialDialogActivity.class);
		social.findViewById(R.id.select_from_fb_album).performClick();
		back(first, social);
		return next(first, FacebookMainScreenActivity.class);
	}

	/** The hub of a signed-in user once it shows the user's name. */
	public static FacebookMainScreenActivity signedInHub() throws Throwable {
		signIn();
		launcher = first(true);
		final FacebookMainScreenActivity hub = hub(launcher);
		waitFor("the user's name", () -> "Anna Baker".equals(text(hub, R.id.friend_name)));
		return hub;
	}

	/** Creates the activity `from` started last, with the intent it was given. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// Taking the intent removes it from the queue, so each start is used once. If nothing was
		// started, the intent is null and the next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished child's result to the parent's onActivityResult. */
	public static void back(Activity parent, Activity child) {
		// The child's own intent stands in for the request, as the parent started it.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The screen's grid once it holds `count` items (or more: the Graph stand-in keeps what other tests add). */
	public static GridView grid(Activity a, int id, final int count) throws Exception {
		final GridView grid = (GridView) a.findViewById(id);
		// At least `count`, because the server keeps what other tests added.
		waitFor(count + " grid items", () -> grid.getAdapter() != null && grid.getAdapter().getCount() >= count);
		return grid;
	}

	public static void click(GridView grid, int position) {
		// No view is passed; the position is also used as the item id.
		grid.performItemClick(null, position, position);
	}

	public static String path(Activity a) {
		// Only a RESULT_OK answer has a path to read.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getStringExtra("path");
	}

	/** A picture file as the share screen hands it on (a JPEG on the SD card). */
	public static File picture(int rgb) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "share" + rgb + ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		// The alpha is forced opaque: rgb 0x00FF00 becomes 0xFF00FF00.
		bitmap.eraseColor(0xFF000000 | rgb);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The intent SaveExportActivity's Facebook rows start `className` with (appNameKey: "appName" or "fbAppName"). */
	public static Intent share(String className, String appNameKey, File path, String token) {
		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClassName(RuntimeEnvironment.getApplication().getPackageName(), className);
		intent.putExtra("path", path.getAbsolutePath());
		intent.putExtra("fbAppId", APP_ID);
		intent.putExtra(appNameKey, "kidsframes");
		if (token != null) {
			intent.putExtra("fbToken", token);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("orientation", 1);
		return intent;
	}

	public static String text(Activity a, int id) {
		// String.valueOf turns a null text into "null" rather than throwing.
		return String.valueOf(((android.widget.TextView) a.findViewById(id)).getText());
	}
}
