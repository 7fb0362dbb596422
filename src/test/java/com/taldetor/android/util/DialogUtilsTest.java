package com.taldetor.android.util;

import static com.taldetor.android.promo.PromoActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.KeyEvent;

import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.photo.kidsframes.FirstActivity;

import standin.StandIn;

/** The exit, more-games, rate and (portal service) fan dialogs of DialogUtils. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

	private static final String PAGE = "http://portal.example/?app_short_name=kidsframes&app_type=photo&app_package=com.bramerel.kidsframes";

	@Before
	public void setUp() {
		StandIn.start();
		StandIn.RECEIVED.clear();
	}

	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private static AlertDialog latest() {
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void awaitPing(String part) throws Exception {
		await(() -> StandIn.RECEIVED.toString().contains(part));
	}

	/** Back with no promo data cached shows dialog 103: "more like this" opens the catalog page; Quit closes the app. */
	@Test
	public void backWithoutPromoDataShowsExitDialog() throws Exception {
		network(false);
		Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		network(true);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		first.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(shadowOf(first).getNextStartedActivity() == null);
		AlertDialog exit = latest();
		assertEquals("Kids Frames", shadowOf(exit).getTitle());
		assertArrayEquals(first.getResources().getStringArray(ResManager.getResArrayId(first, "dialog_exit")), shadowOf(exit).getItems());

		shadowOf(exit).clickOnItem(0);
		String page = shadowOf(first).getNextStartedActivity().getDataString();
		assertTrue(page, page.startsWith(PAGE + "&promoQuery=") && page.endsWith("%26campaign%3Dexit_0"));
		awaitPing("GET portal.example/android-apps/service.php?query=message&appType=photo&appId=kidsframes&message=exit_more_photo");

		first.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(first.isFinishing());
	}

	/** The form with its own options opens the catalog page with the query of the option chosen. */
	@Test
	public void exitDialogWithOptionsOpensTheirQueries() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogUtils.showExitDialog(activity, new Handler(), "Kids Frames", new String[] { "Photo apps", "All games" },
				new String[] { "photo frames", "kids games" }, "kidsframes", "photo");
		shadowOf(latest()).clickOnItem(1);
		String page = shadowOf(activity).getNextStartedActivity().getDataString();
		assertTrue(page, page.startsWith(PAGE + "&promoQuery=kids games&referrer=") && page.endsWith("%26campaign%3Dexit_1"));
		awaitPing("message=exit_more");
		assertFalse(activity.isFinishing());
	}

	/** The settings' categories are offered; a category opens its catalog page; no settings open the default page. */
	@Test
	public void moreGamesDialogOpensTheCategoryPage() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		JSONObject settings = NetUtils.getToJson("http://ads.example/android/settings.php?appType=photo&appId=kidsframes");
		DialogUtils.showPromoMoreDialog(activity, settings);
		AlertDialog more = latest();
		assertEquals("Categories", shadowOf(more).getTitle());
		assertArrayEquals(new CharSequence[] { "Photo Apps", "Kids Games" }, shadowOf(more).getItems());
		shadowOf(more).clickOnItem(1);
		assertEquals(PAGE + "&promoQuery=kids games&referrer=from%3Dphoto_kidsframes%26campaign%3Dcatalog_game",
				shadowOf(activity).getNextStartedActivity().getDataString());

		DialogUtils.showPromoMoreDialog(activity, null);
		String page = shadowOf(activity).getNextStartedActivity().getDataString();
		assertTrue(page, page.startsWith(PAGE + "&promoQuery=") && !page.contains("referrer"));
	}

	/** The eighth visit asks for a rating, which opens this app's market page. */
	@Test
	public void eighthVisitAsksForRating() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("sinPref_kidsframes", Context.MODE_PRIVATE).edit()
				.putInt("visitsCount", 7).commit();
		Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		AlertDialog rate = latest();
		assertEquals("Please comment and rate this app!", shadowOf(rate).getTitle());
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=com.bramerel.kidsframes", shadowOf(first).getNextStartedActivity().getDataString());
	}

	/**
	 * Yes registers the user and the fan with the portal service, thanks, and asks for a rating; the fans dialog counts
	 * the fans the portal keeps, one more with a second account.
	 */
	@Test
	public void becomeAFanRegistersWithThePortal() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SinPreferenceManager.accountEmail = "ana@mail.example";
		SinPreferenceManager.fanUsers = SinPreferenceManager.registeredUsers = 0;
		DialogUtils.showBecomeAFanDialog(activity, new Handler());
		AlertDialog fan = latest();
		assertEquals("Become a fan", shadowOf(fan).getTitle());
		fan.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitPing("GET portal.example/android-apps/service.php?query=addFan&appType=photo&appId=kidsframes&email=ana%40");
		await(() -> "Thanks for becoming a fan!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(SinPreferenceManager.fan);
		await(() -> SinPreferenceManager.registeredUsers > 0);
		final int fans = SinPreferenceManager.fanUsers;
		assertTrue(fans > 0);
		assertEquals("Please comment and rate this app!", shadowOf(latest()).getTitle());

		DialogUtils.showYouAFanDialog(activity, new Handler());
		assertEquals("Fans", shadowOf(latest()).getTitle());
		assertEquals((fans + 1) + " Fans.", shadowOf(latest()).getMessage());

		SinPreferenceManager.accountEmail = "ben@mail.example";
		DialogUtils.showBecomeAFanDialog(activity, new Handler());
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> SinPreferenceManager.fanUsers == fans + 1);
	}

	/** Offline, Yes only says there is no network, and the rating prompt still follows. */
	@Test
	public void becomeAFanOffline() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		network(false);
		DialogUtils.showBecomeAFanDialog(activity, new Handler());
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("No network connection. Please check your network settings.", ShadowToast.getTextOfLatestToast());
		assertEquals("Please comment and rate this app!", shadowOf(latest()).getTitle());
		assertFalse(StandIn.RECEIVED.toString().contains("addFan"));
	}
}
