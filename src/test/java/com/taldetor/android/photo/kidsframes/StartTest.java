package com.taldetor.android.photo.kidsframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.taldetor.android.R;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void servers() {
		StandIn.start();
	}

	/** The launcher comes up with its three buttons, and each launch counts one more visit. */
	@Test
	public void launcherShowsItsButtonsAndCountsVisits() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(FirstActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(0, app.getSharedPreferences("sinPref_kidsframes", Context.MODE_PRIVATE).getInt("visitsCount", 0));

		Activity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
		for (int id : new int[] { R.id.getImageButtonId, R.id.getFromCameraButtonId, R.id.getFromWebButtonId }) {
			Button button = (Button) first.findViewById(id);
			assertTrue(button.isShown() && button.getText().length() > 0);
		}
		assertEquals(1, app.getSharedPreferences("sinPref_kidsframes", Context.MODE_PRIVATE).getInt("visitsCount", 0));

		Robolectric.buildActivity(FirstActivity.class, launch).setup();
		assertEquals(2, app.getSharedPreferences("sinPref_kidsframes", Context.MODE_PRIVATE).getInt("visitsCount", 0));
	}
}
