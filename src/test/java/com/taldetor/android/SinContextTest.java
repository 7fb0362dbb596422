package com.taldetor.android;

import static com.taldetor.android.promo.PromoActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.os.AsyncTask;
import android.widget.RelativeLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.SelectFrameActivity;
import com.taldetor.android.photo.kidsframes.FirstActivity;
import com.taldetor.android.util.Signer;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SinContextTest {

	/**
	 * Exact request lines; the tests count them in RECEIVED, so any change to the query breaks the
	 * counts.
	 */
	static final String SETTINGS = "GET ads.example/android/settings.php?appType=photo&appId=kidsframes&configVersion=1";
	static final String START = "GET portal.example/android-apps/service.php?query=message&appType=photo&appId=kidsframes&message=start";

	/**
	 * Holds the SinContext of the sandbox from the first newProcess. While it is non-null, further
	 * newProcess calls keep that first one, until oldProcess resets it.
	 */
	private static Object before;
	private static boolean loadedBefore;

	/** A new process: SinContext not started, preferences not loaded, nothing tracked; the stand-ins running. */
	public static void newProcess() throws Exception {
		StandIn.start();
		// a settings fetch of an earlier test still running would apply to the new SinContext: wait for it (serial tasks)
		CountDownLatch earlier = new CountDownLatch(1);
		// A marker queued on the serial executor only runs after every task queued before it, so
		// its latch proves they have finished.
		AsyncTask.SERIAL_EXECUTOR.execute(earlier::countDown);
		assertTrue(earlier.await(10, TimeUnit.SECONDS));
		if (before == null) {
			before = context().get(null);
			loadedBefore = SinPreferenceManager.isLoaded;
		}
		// Emptying the private static field makes the next activity start SinContext anew.
		context().set(null, null);
		SinPreferenceManager.isLoaded = false;
		GoogleAnalyticsTracker.getHits().clear();
	}

	/** Puts back the SinContext the tests of other classes in this sandbox started and rely on. */
	public static void oldProcess() throws Exception {
		// Must follow a newProcess. Resetting `before` lets the next newProcess save the sandbox's
		// context again.
		context().set(null, before);
		SinPreferenceManager.isLoaded = loadedBefore;
		before = null;
	}

	private static Field context() throws Exception {
		Field context = SinContext.class.getDeclaredField("context");
		context.setAccessible(true);
		return context;
	}

	/** Launches the app and waits until the remote settings are applied (settings.json names adRestart). */
	public static FirstActivity launchWithSettings() throws Exception {
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		// isAdRefreshForce only turns true once the settings are applied, so it marks the end of
		// the fetch.
		await(() -> SinContext.getContext().isAdRefreshForce());
		return first;
	}

	/**
	 * `from` is a size read before the action, so only later requests are returned. The copy is
	 * taken under the list's lock so additions can't disturb it.
	 */
	static List<String> receivedSince(int from) {
		synchronized (StandIn.RECEIVED) {
			return new ArrayList<String>(StandIn.RECEIVED.subList(from, StandIn.RECEIVED.size()));
		}
	}

	@Before
	public void setUp() throws Exception {
		newProcess();
	}

	@After
	public void tearDown() throws Exception {
		oldProcess();
	}

	/** The app's start starts SinContext once: ids, log tag, signer, screen, analytics, "start" message, remote settings applied. */
	@Test
	public void startFetchesTheSettingsOfThisAppAndAppliesThem() throws Exception {
		int from = StandIn.RECEIVED.size();
		launchWithSettings();
		SinContext sin = SinContext.getContext();

		assertEquals("pub:\"Kids Frames\"", sin.getMarketQuery());
		assertEquals("kids photo frames", sin.getKeyWords());
		assertEquals("kids games", sin.getMarketQueryForCategory("game"));
		assertNull(sin.getMarketQueryForCategory("music"));
		assertEquals("kidsframes", L.LOGTAG);
		// The signer key is the app type followed by the id: "photo" + "kidsframes".
		assertEquals(new Signer("photokidsframes").getSignature("x"), sin.getSigner().getSignature("x"));
		assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels, sin.getScreenWidth());
		assertNotNull(sin.getTheme());
		await(() -> StandIn.RECEIVED.contains(START));
		// Exactly two hits: the tracker start and one start event.
		assertEquals(Arrays.asList("start UA-0000000-1", "event flow/start/start/1"), GoogleAnalyticsTracker.getHits());

		// a second screen does not start it again
		Robolectric.buildActivity(FirstActivity.class).setup();
		// Gives a second start time to send its requests, so the counts below would catch it.
		Thread.sleep(300);
		List<String> received = receivedSince(from);
		assertEquals(1, received.stream().filter(SETTINGS::equals).count());
		assertEquals(1, received.stream().filter(START::equals).count());
		assertEquals(2, GoogleAnalyticsTracker.getHits().size());
	}

	/** Page views and events are dropped before the start and reach the tracker after it. */
	@Test
	public void analyticsReachTheTrackerOnlyAfterStart() throws Exception {
		SinContext.trackPageView("before_start");
		SinContext.trackEvent("clicks", "before_start", "clicked");
		assertTrue(GoogleAnalyticsTracker.getHits().isEmpty());

		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		first.findViewById(R.id.getImageButtonId).performClick();
		// The hits from before the start are absent here, so dropped calls are not replayed later.
		assertEquals(Arrays.asList("start UA-0000000-1", "event flow/start/start/1", "event clicks/image_from_gallery/clicked/1"),
				GoogleAnalyticsTracker.getHits());
	}

	/** No settings server reachable: every listener gets a null config, the defaults stay and the frame grid shows no ad. */
	@Test
	public void withoutSettingsTheDefaultsStayAndNoAdShows() throws Exception {
		// Starts non-null so that assertNull proves the listener was called with null.
		final JSONObject[] config = { new JSONObject() };
		final CountDownLatch fetched = new CountDownLatch(1);
		SinContext.getContext().addListener(c -> {
			config[0] = c;
			fetched.countDown();
		});
		// Points the HTTP proxy at an unresolvable host so the settings fetch can't connect. It is
		// cleared in finally so later tests reach the network again.
		System.setProperty("http.proxyHost", "offline.invalid");
		try {
			Robolectric.buildActivity(FirstActivity.class).setup();
			assertTrue(fetched.await(10, TimeUnit.SECONDS));
		} finally {
			System.clearProperty("http.proxyHost");
		}
		assertNull(config[0]);
		SinContext sin = SinContext.getContext();
		assertEquals("PlayGameSite", sin.getMarketQuery());
		assertEquals("PlayGameSite", sin.getMarketQueryForCategory("game"));
		assertFalse(sin.isAdRefreshForce());

		SelectFrameActivity grid = Robolectric.buildActivity(SelectFrameActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		TaldetorAdView ad = (TaldetorAdView) ((RelativeLayout) grid.findViewById(R.id.ad_panel)).getChildAt(0);
		// No child in the ad view means no ad was prepared.
		assertEquals(0, ad.getChildCount());
	}
}
