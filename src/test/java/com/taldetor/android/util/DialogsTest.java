package com.taldetor.android.util;

import static com.taldetor.android.promo.PromoActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.api.model.TaldetorTest;

import standin.StandIn;

/** The game-social SDK's fan dialogs (ApplicationController.becomeFan against the game-server stand-in). */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.RECEIVED.clear();
		TaldetorTest.start("kidsframes", "");
	}

	/** Yes makes the player a fan on the game server and thanks; the fans dialog then shows the count. */
	@Test
	public void becomeAFanMakesThePlayerAFan() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Dialogs.showBecomeAFanDialog(activity, new Handler());
		AlertDialog fan = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Become a fan", shadowOf(fan).getTitle());
		fan.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(StandIn.RECEIVED.contains("GET games.example/android/sdk/service.php?query=addFan&playerId="
				+ Taldetor.getInstance().getPlayer().getId()));
		assertEquals("Thanks for becoming a fan!", ShadowToast.getTextOfLatestToast());
		assertTrue(Taldetor.getInstance().getPlayer().isFan());

		Dialogs.showYouAFanDialog(activity, new Handler());
		AlertDialog count = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("You are a fan", shadowOf(count).getTitle());
		assertEquals((SinPreferenceManager.fanUsers + 1) + " Fans.", shadowOf(count).getMessage());
	}
}
