package com.taldetor.android.util;

import static com.taldetor.android.promo.PromoActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import standin.StandIn;

/** The install alert with a paid build to offer: Buy Pro, Install and Later. */
@RunWith(RobolectricTestRunner.class)
public class TaldetorInstallAlertTest {

	@Before
	public void setUp() {
		StandIn.start();
		StandIn.RECEIVED.clear();
	}

	/** Buy Pro pings the referrer and opens the catalog page of the paid package; Later opens nothing. */
	@Test
	public void buyProOpensThePaidPackagesPage() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String referrer = "from=photo_kidsframes&to=picsinstudio&campaign=share&action=1";
		NetUtils.install(activity, "com.bramerel.picsinstudio", "com.bramerel.picsinstudiopro", "Get the studio!", referrer, "photo", "kidsframes");
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Buy Pro", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Install", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("http://portal.example/?app_short_name=kidsframes&app_type=photo&app_package=com.bramerel.kidsframes"
				+ "&promoQuery=com.bramerel.picsinstudiopro&referrer=from%3Dphoto_kidsframes%26to%3Dpicsinstudio%26campaign%3Dshare%26action%3D1",
				shadowOf(activity).getNextStartedActivity().getDataString());
		await(() -> StandIn.RECEIVED.contains("GET adturns.com/taldetor/referrer.php?" + referrer));

		NetUtils.install(activity, "com.bramerel.picsinstudio", null, "Get the studio!", referrer, "photo", "kidsframes");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
