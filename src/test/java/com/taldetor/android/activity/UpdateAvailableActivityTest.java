package com.taldetor.android.activity;

import static com.taldetor.android.promo.PromoActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.taldetor.android.api.TaldetorScopes;
import com.taldetor.android.api.controller.ApplicationController;
import com.taldetor.android.api.model.TaldetorTest;

import standin.StandIn;

/** The update prompt from the AppConfig the SDK's start-up cached (game-server stand-in: versionCode 2, this app is 1). */
@RunWith(RobolectricTestRunner.class)
public class UpdateAvailableActivityTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.RECEIVED.clear();
		// Runs the SDK start, which caches the server's AppConfig. The instanceof check also fails
		// on null.
		assertTrue(TaldetorTest.start("kidsframes", "") instanceof JSONObject);
	}

	/**
	 * Overwrites the cached AppConfig in application scope, so the screen reads this one instead
	 * of the server's.
	 */
	private static void cacheAppConfig(String json) throws Exception {
		new ApplicationController().putJsonObjForKey("AppConfig", new JSONObject(json), TaldetorScopes.APPLICATION, null, null);
	}

	private static UpdateAvailableActivity open() {
		return Robolectric.buildActivity(UpdateAvailableActivity.class).setup().get();
	}

	/** An optional update shows the server's message; Update pings the referrer, opens the update page and finishes. */
	@Test
	public void optionalUpdateOpensTheUpdatePage() throws Exception {
		// Uses the AppConfig cached by setUp: versionCode 2 is newer than this app's 1, and it is
		// not forced.
		UpdateAvailableActivity update = open();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Update Kids Frames", shadowOf(dialog).getTitle());
		assertEquals("Kids Frames has new frames", shadowOf(dialog).getMessage());
		assertTrue(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The "to" value is the app's market query, pub:"Kids Frames".
		String referrer = "from=photo_kidsframes&campaign=update&action=1&to=pub:\"Kids Frames\"";
		// The page link carries the query raw and the referrer URL-encoded.
		assertEquals("http://portal.example/?app_short_name=kidsframes&app_type=photo&app_package=com.bramerel.kidsframes"
				+ "&promoQuery=pub:\"Kids Frames\"&referrer=" + URLEncoder.encode(referrer, "UTF-8"),
				shadowOf(update).getNextStartedActivity().getDataString());
		// Only the part up to "to=" is matched, so the form the query takes in the ping doesn't
		// matter.
		await(() -> StandIn.RECEIVED.toString().contains("GET referrer.example/app/referrer.php?from=photo_kidsframes&campaign=update&action=1&to="));
		assertTrue(update.isFinishing());
	}

	/** A forced update can't be cancelled; OK sends the forceUpdate referrer and opens the page. */
	@Test
	public void forcedUpdateCannotBeCancelled() throws Exception {
		// versionCode 3 is newer than 1. The cached marketQuery replaces the one from the settings
		// in both the link and the ping.
		cacheAppConfig("{\"versionCode\":3,\"forceUpdate\":true,\"message\":\"Please update now\",\"marketQuery\":\"kidsframes\"}");
		UpdateAvailableActivity update = open();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Please update now", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		// A forced update keeps the screen open until OK is pressed.
		assertFalse(update.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(update).getNextStartedActivity().getDataString().contains("&promoQuery=kidsframes&referrer="));
		await(() -> StandIn.RECEIVED.contains("GET referrer.example/app/referrer.php?from=photo_kidsframes&campaign=forceUpdate&action=1&to=kidsframes"));
		assertTrue(update.isFinishing());
	}

	/** With no newer version cached the screen finishes at once, showing nothing. */
	@Test
	public void noUpdateFinishesAtOnce() throws Exception {
		// A versionCode equal to this app's 1 is no update, even with forceUpdate true.
		cacheAppConfig("{\"versionCode\":1,\"forceUpdate\":true}");
		UpdateAvailableActivity update = open();
		assertTrue(update.isFinishing());
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
