package com.taldetor.android.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.activity.ActivityCallbackHandler;
import com.taldetor.android.activity.TaldetorBaseActivity;
import com.taldetor.android.api.Constants;
import com.taldetor.android.api.TaldetorScopes;
import com.taldetor.android.api.controller.AchievementController;
import com.taldetor.android.api.controller.ApplicationController;
import com.taldetor.android.api.controller.UserController;
import com.taldetor.android.api.ui.NavigationController;
import com.taldetor.android.api.ui.TaldetorUI;
import com.taldetor.android.net.RequestObserver;

import standin.StandIn;

/** Start-up of the SDK (Taldetor.init: guest log-in, the reply applied and cached) against the game server. */
@RunWith(RobolectricTestRunner.class)
public class TaldetorTest {

	/**
	 * Static so the other test classes can start the SDK against the same application.
	 */
	public static final Context APP = RuntimeEnvironment.getApplication();

	/** What an observer was told: the reply, or the error. */
	public static final class Outcome implements RequestObserver {
		/**
		 * offer() never blocks a callback thread; once 2 results are waiting, further ones are
		 * dropped.
		 */
		public final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(2);

		public void onSuccess(JSONObject response) {
			// ArrayBlockingQueue rejects null, so a null reply is recorded as "".
			results.offer(response != null ? response : "");
		}

		public void onError(JSONObject response, Exception e) {
			results.offer(e);
		}

		public Object next() throws InterruptedException {
			// A missing callback fails the test after 10 s instead of hanging it.
			Object result = results.poll(10, TimeUnit.SECONDS);
			assertNotNull("no answer in 10 s", result);
			return result;
		}
	}

	@Before
	public void servers() {
		StandIn.start();
	}

	/** Starts the SDK for appUID as the user with this e-mail account; returns what the observer got. */
	public static Object start(String appUID, String email) throws Exception {
		// Start-up takes the account e-mail from this preference file, and the guest log-in names
		// the user after it.
		APP.getSharedPreferences("sinPref_kidsframes", Context.MODE_PRIVATE).edit().putString("accountEmail", email).commit();
		Outcome outcome = new Outcome();
		Taldetor.init(APP, appUID, "photo", null, null, outcome, true);
		return outcome.next();
	}

	/** The guest log-in registers the user and a player; the reply's app, user, player and config are applied and cached. */
	@Test
	public void startLogsInAndAppliesTheReply() throws Exception {
		final Outcome changes = new Outcome();
		// Each change notification queues an entry, so changes.next() proves the listener ran.
		Taldetor.getInstance().addListener(() -> changes.onSuccess(null));
		Object reply = start("kidsframes", "carol@example.com");
		assertTrue(String.valueOf(reply), reply instanceof JSONObject);
		changes.next();
		Taldetor t = Taldetor.getInstance();
		assertEquals("Kids Frames", t.getApp().getName());
		assertEquals("carol@example.com", t.getUser().getEmail());
		assertEquals("carol", t.getPlayer().getProfile().getName());
		assertEquals(2, t.getAppCatalog().getAppCategories().size());
		assertTrue(t.isUpdateAvailable());
		assertEquals("TALDETOR", t.getAdProvider());
		assertEquals("kids,photo,frames", t.getKeyWords());
		assertEquals("pub:\"Kids Frames\"", t.getMarketQuery());
		// A second start with another e-mail replaces the current user.
		start("kidsframes", "carol+kf@example.com");
		assertEquals("carol+kf@example.com", t.getUser().getEmail());
	}

	/** A second start applies the cached reply first: app and player are there even when the server can't be reached. */
	@Test
	public void secondStartUsesTheCacheWhenTheServerFails() throws Exception {
		start("kidsframes", "dora@example.com");
		int profileId = Taldetor.getInstance().getPlayer().getProfile().getId();
		String before = Constants.serverUrl;
		Constants.serverUrl = "http://games.example/nothing-here.php";
		try {
			// The server part fails and the observer gets an Exception, yet the cached reply has
			// already been applied.
			assertTrue(start("kidsframes", "dora@example.com") instanceof Exception);
		} finally {
			Constants.serverUrl = before;
		}
		assertEquals("Kids Frames", Taldetor.getInstance().getApp().getName());
		// The same profile id as before shows that the player came from the cache.
		assertEquals(profileId, Taldetor.getInstance().getPlayer().getProfile().getId().intValue());
	}

	/** The server's app data names another package: the start-up is refused and reported as an error. */
	@Test
	public void startRefusesAnAppOfAnotherPackage() throws Exception {
		Object reply = start("kidspuzzle", "eve@example.com");
		assertTrue(String.valueOf(reply), reply instanceof RuntimeException);
		// The error message names the remote package, and no part of the reply is applied, so the
		// app name stays null.
		assertTrue(((Exception) reply).getMessage().contains("remote package:com.bramerel.kidspuzzle"));
		assertNull(Taldetor.getInstance().getApp().getName());
	}

	/** Local files and preferences are keyed by scope, mode, sub-app and profile; the sub-app survives the in-memory bundle. */
	@Test
	public void storageIsKeyedByScopeModeAndSubApp() throws Exception {
		start("kidsframes", "fay@example.com");
		Taldetor t = Taldetor.getInstance();
		int profileId = t.getPlayer().getProfile().getId();
		// Keys follow sKey_<app>_<mode>_<subApp>_<profileId>; the TALDETOR scope leaves out
		// everything after the scope name.
		assertEquals("sKey_kidsframes_easy_sub1_" + profileId, t.getAppKey(TaldetorScopes.PROFILE, "easy", "sub1"));
		assertEquals("sKey_TALDETOR", t.getAppKey(TaldetorScopes.TALDETOR, null, null));

		ApplicationController files = t.getAppController();
		files.putJsonObjForKey("k", new JSONObject().put("a", 1), TaldetorScopes.PROFILE, "easy", "sub1");
		assertEquals(1, files.getJsonObjForKey("k", TaldetorScopes.PROFILE, "easy", "sub1").getInt("a"));
		// Another mode is another key, and a missing key reads as an empty object, not null.
		assertEquals(0, files.getJsonObjForKey("k", TaldetorScopes.PROFILE, "hard", "sub1").length());
		// Storing null removes the entry.
		files.putJsonObjForKey("k", null, TaldetorScopes.PROFILE, "easy", "sub1");
		assertEquals(0, files.getJsonObjForKey("k", TaldetorScopes.PROFILE, "easy", "sub1").length());
		files.putJsonArrayForKey("list", new org.json.JSONArray().put(7), TaldetorScopes.APPLICATION, null, null);
		assertEquals(7, files.getJsonArrayForKey("list", TaldetorScopes.APPLICATION, null, null).getInt(0));

		t.setCurrentAppMode("easy");
		t.setCurrentSubAppUID("sub1");
		assertEquals("easy", t.getCurrentAppMode());
		assertEquals("sub1", t.getCurrentSubAppUID());
		t.getUserController().getPreference().edit().putBoolean(UserController.PREF_KEY_SOUND, false).commit();
		// User preferences live in a file per profile; the default true makes false proof that the
		// write reached this file.
		assertFalse(APP.getSharedPreferences("sinUserPref_kidsframes_" + profileId, Context.MODE_PRIVATE).getBoolean(UserController.PREF_KEY_SOUND, true));

		AchievementController achievements = t.getAchievementController();
		ApplicationExt sub = new ApplicationExt();
		sub.setAppUID("sub1");
		achievements.setSubApp(sub);
		// The controller keeps its own reference, so removing the bundle entry does not lose the
		// sub-app.
		t.getBundle().remove("subApp");
		assertEquals("sub1", achievements.getSubApp().getAppUID());
		ApplicationExt newer = new ApplicationExt();
		newer.setAppUID("sub1");
		newer.setVersion(2);
		// The hash depends on the appUID alone, so a newer version of the same sub-app hashes
		// equally.
		assertEquals(sub.hashCode(), newer.hashCode());
		achievements.setSubApp(null);
		assertNull(achievements.getSubApp());
	}

	/** Back in an SDK activity goes to the callback registered in the navigation registry. */
	@Test
	public void backGoesToTheRegisteredCallback() {
		final List<Activity> backs = new ArrayList<Activity>();
		TaldetorUI.init();
		NavigationController navigation = TaldetorUI.getInstance().getNavigationController();
		navigation.putSerializable(NavigationController.KEY_DEFAULT_ACTIVITY_CALLBACK, (ActivityCallbackHandler) a -> backs.add(a));
		// Navigation shares the SDK's bundle, so the callback put here is what the activity finds.
		assertSame(Taldetor.getInstance().getBundle(), navigation.getBundle());

		Activity activity = Robolectric.buildActivity(TaldetorBaseActivity.class).setup().get();
		// The key is consumed: the callback gets this activity, and the activity is not finished.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, backs.size());
		assertSame(activity, backs.get(0));
		assertFalse(activity.isFinishing());
	}

	/** Start and shutdown hooks run; page views and events are tracked only once an analytics account is set. */
	@Test
	public void hooksRunAndTrackingFollowsTheAnalyticsProperty() throws Exception {
		final List<String> hooks = new ArrayList<String>();
		APP.getSharedPreferences("sinPref_kidsframes", Context.MODE_PRIVATE).edit().putString("accountEmail", "gus@example.com").commit();
		Outcome outcome = new Outcome();
		Taldetor.init(APP, "kidsframes", "photo", c -> hooks.add("start"), c -> hooks.add("shutdown"), outcome, true);
		outcome.next();
		// Before the analytics property is set, this records nothing.
		Taldetor.trackPageView("/untracked");
		Taldetor.getInstance().getProps().setProperty(Taldetor.PROP_KEY_GOOGLE_ANALYTICS, "UA-TEST-1");
		Taldetor.trackPageView("/levels");
		Taldetor.trackEvent("game", "won", "level1");
		Taldetor.shutdown();

		assertEquals(java.util.Arrays.asList("start", "shutdown"), hooks);
		List<String> hits = GoogleAnalyticsTracker.getHits();
		assertFalse(hits.contains("page /untracked"));
		// The last three hits are the page, the event with value 1, and the stop sent by shutdown.
		assertEquals(java.util.Arrays.asList("page /levels", "event game/won/level1/1", "stop"), hits.subList(hits.size() - 3, hits.size()));
	}
}
