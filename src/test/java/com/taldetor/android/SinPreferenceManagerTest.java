package com.taldetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.taldetor.android.photo.kidsframes.FirstActivity;

@RunWith(RobolectricTestRunner.class)
public class SinPreferenceManagerTest {

	/** The first run is a fresh install and stores its settings on stop; a later run of a newer version reads them back as an update. */
	@Test
	public void preferencesOutliveTheRunAndTellFreshInstallFromUpdate() throws Exception {
		// Resets SinContext and the loaded flag, so the setup below loads the preferences the way
		// a new process would.
		SinContextTest.newProcess();
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();
		assertTrue(SinPreferenceManager.freshInstall);
		assertFalse(SinPreferenceManager.updateInstall);
		// Set after loading so the stop writes these values.
		SinPreferenceManager.soundOn = false;
		SinPreferenceManager.accountEmail = "kid@example.com";
		// Preferences are written on stop. This run's versionCode is 1.
		first.pause().stop();
		SharedPreferences stored = app.getSharedPreferences("sinPref_kidsframes", Context.MODE_PRIVATE);
		assertEquals(1, stored.getInt("versionCode", 0));

		SinContextTest.newProcess();
		// Opposite values, so the asserts below pass only if the stored ones are read back.
		SinPreferenceManager.soundOn = true;
		SinPreferenceManager.accountEmail = "none";
		// Raising the package version to 2 makes the stored 1 older, which is read as an update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		Robolectric.buildActivity(FirstActivity.class).setup();
		assertFalse(SinPreferenceManager.freshInstall);
		assertTrue(SinPreferenceManager.updateInstall);
		assertFalse(SinPreferenceManager.soundOn);
		assertEquals("kid@example.com", SinPreferenceManager.accountEmail);
	}

	@After
	public void tearDown() throws Exception {
		SinPreferenceManager.soundOn = true;
		SinPreferenceManager.accountEmail = "none";
		SinPreferenceManager.freshInstall = true;
		SinPreferenceManager.updateInstall = false;
		SinContextTest.oldProcess();
	}
}
