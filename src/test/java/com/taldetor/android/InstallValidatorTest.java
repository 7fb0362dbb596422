package com.taldetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class InstallValidatorTest {

	/**
	 * A request as StandIn.RECEIVED records it: the method, then host and path.
	 */
	private static final String VALIDATE = "POST service.example/services/validate.php";
	private Activity activity;
	private final List<String> outcome = new ArrayList<String>();
	/**
	 * onContinue marks the valid path and onContinue2 the failed one. Each call adds one entry, so
	 * "[invalid]" means exactly one call.
	 */
	private final FlowObserver flow = new FlowObserver() {
		public void onContinue(Object o) {
			outcome.add("valid");
		}

		public void onContinue2(Object o) {
			outcome.add("invalid");
		}
	};

	@Before
	public void setUp() {
		StandIn.start();
		// RECEIVED is shared by all tests; clearing it keeps the contains checks to this test's
		// requests.
		StandIn.RECEIVED.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Waits up to 200 rounds of 50 ms (about 10 s), idling the main looper so a callback posted
	 * there can run.
	 */
	private void awaitOutcome() throws InterruptedException {
		for (int i = 0; i < 200 && outcome.isEmpty(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The licence server refuses: the flow takes its failed path and no pass is kept, so the next start asks again. */
	@Test
	public void refusedInstallContinuesOnFailedPathAndIsAskedAgain() throws Exception {
		String appUid = activity.getString(R.string.app_name_short);
		InstallValidator.validate(activity, appUid, flow);
		awaitOutcome();
		assertEquals("[invalid]", outcome.toString());
		assertTrue(StandIn.RECEIVED.contains(VALIDATE));
		// The default 301 differs from 200, so a missing entry fails this check as a stored
		// refusal would.
		assertTrue(activity.getSharedPreferences(appUid, 0).getInt("vstatus", 301) != 200);

		outcome.clear();
		StandIn.RECEIVED.clear();
		InstallValidator.validate(activity, appUid, flow);
		awaitOutcome();
		assertEquals("[invalid]", outcome.toString());
		assertTrue(StandIn.RECEIVED.contains(VALIDATE));
	}

	/** A pass cached by an earlier validation continues at once, without asking the server. */
	@Test
	public void cachedPassContinuesWithoutRequest() {
		activity.getSharedPreferences("uid", 0).edit().putInt("vstatus", 200).commit();
		InstallValidator.validate(activity, "uid", flow);
		// No wait here: with a cached 200 the callback has run before validate returns.
		assertEquals("[valid]", outcome.toString());
		assertFalse(StandIn.RECEIVED.contains(VALIDATE));
	}
}
