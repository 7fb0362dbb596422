package com.taldetor.android.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetor.android.R;
import com.taldetor.android.activity.OtherGamesActivity;
import com.taldetor.android.photo.kidsframes.FirstActivity;
import com.taldetor.android.util.JsonPersister;

import standin.StandIn;
import standin.StartApp;

/** Back on the start screen opens the promo exit screen (PromoManager's list from the promo stand-in). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromoActivityTest {

	/**
	 * The launching screen, kept so a test can hand the promo screen's result back to it and see
	 * whether it finishes.
	 */
	private Activity first;

	@Before
	public void setUp() {
		StandIn.start();
		// Clearing the request log means contains() checks only see requests made during this
		// test.
		StandIn.RECEIVED.clear();
	}

	/** Idles the main looper until done (at most 10 s). */
	public static void await(Callable<Boolean> done) throws Exception {
		// 500 rounds of at most 20 ms sleep give the 10 s bound. done is checked before each idle,
		// so the loop ends as soon as it holds.
		for (int i = 0; i < 500 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// One last idle runs tasks posted during the final sleep. The assert makes a timeout fail
		// here rather than later in the caller.
		ShadowLooper.idleMainLooper();
		assertTrue(done.call());
	}

	/** Starts the app, waits for the promo list to be cached, presses Back and opens the screen it asks for. */
	private PromoActivity openPromo() throws Exception {
		first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		// The list arrives asynchronously, so this waits until it is valid and offers an app
		// before Back is pressed.
		await(() -> PromoManager.getContext().isJSONValid() && PromoManager.getContext().getRandomApp() != null);
		first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The screen is started for a result, which is delivered back to first by hand at the end
		// of the quit test.
		Intent intent = shadowOf(first).getNextStartedActivityForResult().intent;
		assertEquals(PromoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("photo", intent.getStringExtra("appType"));
		// Built from the very intent Back produced, so its extras such as appType reach the
		// screen.
		return Robolectric.buildActivity(PromoActivity.class, intent).setup().get();
	}

	/** The screen shows one promoted app with its icon and screenshot; Quit returns OK and the app closes. */
	@Test
	public void backShowsPromoAppAndQuitClosesTheApp() throws Exception {
		PromoActivity promo = openPromo();
		String name = ((TextView) promo.findViewById(R.id.promo_app_name_id)).getText().toString();
		String desc = ((TextView) promo.findViewById(R.id.promo_app_desc_id)).getText().toString();
		// Either app is accepted because the promoted one is picked at random.
		assertTrue(name, name.equals("Pics In Studio") && desc.equals("Put your photos in a studio!")
				|| name.equals("Pics In Effects") && desc.equals("Magic effects for your pictures."));
		assertNotNull(((ImageView) promo.findViewById(R.id.promo_app_icon)).getBackground());
		assertNotNull(((ImageView) promo.findViewById(R.id.promo_screenshot_iamge)).getBackground());
		// The pause and idle let work posted meanwhile run before the screenshot is taken.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		StartApp.shoot(promo.getWindow().getDecorView(), new File("target/promo.png"));

		promo.findViewById(R.id.promo_button_quit_id).performClick();
		assertTrue(promo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(promo).getResultCode());
		// Robolectric does not route results on its own, so this hands RESULT_OK to first so that
		// its result handling runs.
		shadowOf(first).receiveResult(shadowOf(first).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(first.isFinishing());
	}

	/** More opens the other-games screen; Back cancels the promo screen. */
	@Test
	public void moreOpensOtherGamesAndBackCancels() throws Exception {
		PromoActivity promo = openPromo();
		promo.findViewById(R.id.promo_button_more_id).performClick();
		assertEquals(OtherGamesActivity.class.getName(), shadowOf(promo).getNextStartedActivity().getComponent().getClassName());

		promo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		promo.onBackPressed();
		assertTrue(promo.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(promo).getResultCode());
	}

	/** Install offers the app (no Buy Pro); its Install pings the referrer and opens the catalog page. */
	@Test
	public void installOpensTheInstallAlert() throws Exception {
		PromoActivity promo = openPromo();
		String name = ((TextView) promo.findViewById(R.id.promo_app_name_id)).getText().toString();
		// The shown name decides which id the ping and the page's promoQuery must carry.
		String uid = name.equals("Pics In Studio") ? "picsinstudio" : "picsineffects";
		promo.findViewById(R.id.promo_button_install_id).performClick();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(((TextView) promo.findViewById(R.id.promo_app_desc_id)).getText(), shadowOf(alert).getMessage());
		// The positive button is the Buy Pro one, which this alert hides.
		assertFalse(alert.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		assertEquals("Later", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// from is the app type and app name joined by "_", and to is the promoted app's id.
		String ping = "GET adturns.com/taldetor/referrer.php?from=photo_kidsframes&to=" + uid + "&campaign=promo_install&action=1";
		// The ping is sent off the main thread, so this waits for it instead of asserting at once.
		await(() -> StandIn.RECEIVED.contains(ping));
		Intent page = shadowOf(promo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The referrer value is the ping's query URL-encoded, "=" becoming %3D and "&" becoming
		// %26, e.g. from%3Dphoto_kidsframes%26to%3Dpicsinstudio.
		assertTrue(page.getDataString(), page.getDataString().startsWith("http://portal.example/?app_short_name=")
				&& page.getDataString().endsWith("&app_type=photo&app_package=com.bramerel.kidsframes&promoQuery=com.bramerel." + uid
						+ "&referrer=from%3Dphoto_kidsframes%26to%3D" + uid + "%26campaign%3Dpromo_install%26action%3D1"));
	}

	/** Offline, Install and More show the no-network dialog, whose Settings button opens the Wi-Fi settings. */
	@Test
	public void offlineShowsNoNetworkDialog() throws Exception {
		PromoActivity promo = openPromo();
		ConnectivityManager cm = (ConnectivityManager) promo.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app sees itself as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (int button : new int[] { R.id.promo_button_install_id, R.id.promo_button_more_id }) {
			promo.findViewById(button).performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("No network", shadowOf(dialog).getTitle());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idle so the start posted by the dialog's click happens before it is checked.
			ShadowLooper.idleMainLooper();
			assertEquals("android.settings.WIFI_SETTINGS", shadowOf(promo).getNextStartedActivity().getAction());
		}
	}

	/** The cached list leaves out apps installed on the device and this app itself. */
	@Test
	public void installedAppsAreLeftOut() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo installed = new PackageInfo();
		// Marking picsineffects as installed should leave only picsinstudio in the cached list.
		installed.packageName = "com.bramerel.picsineffects";
		shadowOf(app.getPackageManager()).installPackage(installed);
		PromoManager.getContext().getPromoApps(app, "photo", "1", "kidsframes");
		await(() -> PromoManager.getContext().isJSONValid());
		// Reads the raw JSON cached under "promo_apps_response". One entry means both the
		// installed app and this app were dropped.
		JSONArray cached = new JsonPersister().getJsonArrayForKey(app, "promo_apps_response", null);
		assertEquals(1, cached.length());
		assertEquals("com.bramerel.picsinstudio", cached.getJSONObject(0).getString("package"));
	}
}
