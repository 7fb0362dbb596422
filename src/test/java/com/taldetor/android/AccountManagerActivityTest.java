package com.taldetor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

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
import android.widget.EditText;
import android.widget.LinearLayout;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerActivityTest {

	/**
	 * Polls up to 200 times, 20 ms apart (about 4 s), idling the main looper each round. Only a
	 * showing dialog other than `previous` counts, so passing the dialog just used waits for the
	 * next one.
	 */
	private AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			if (dialog != null && dialog != previous && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog");
	}

	private void submit(AlertDialog dialog, String name, String email) {
		// Children 1 and 2 of the form are taken as the name and e-mail fields, so reordering the
		// form's views breaks this.
		LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
		((EditText) form.getChildAt(1)).setText(name);
		((EditText) form.getChildAt(2)).setText(email);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, so the toast, finish and result are in place before the
		// asserts.
		ShadowLooper.idleMainLooper();
	}

	/** A bad e-mail is refused with a toast and the form comes back; a good one is returned as the account. */
	@Test
	public void badEmailIsRefusedThenGoodEmailIsReturned() throws Exception {
		Activity activity = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		AlertDialog first = awaitDialog(null);
		assertFalse(shadowOf(first).isCancelable());

		submit(first, "Dana", "dana@gmail");
		assertEquals("User Name or Email is not valid. Please try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// Moves the main looper clock on by a second so the form shown again after a refusal is
		// due.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		AlertDialog second = awaitDialog(first);

		// The spaces around the address must be trimmed: the account comes back without them.
		submit(second, "Dana", " dana.k@mail.example.com ");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertArrayEquals(new String[] { "dana.k@mail.example.com" },
				shadowOf(activity).getResultIntent().getStringArrayExtra("accounts"));
		assertTrue(AccountManagerActivity.isEmailValid("kim@mail.example.photography"));
	}
}
