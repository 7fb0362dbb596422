package com.taldetor.android.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.taldetor.android.api.model.Session;
import com.taldetor.android.api.model.Taldetor;

import standin.StandIn;

/** The session layer (Taldetor#init(ctx, appID, package), RequestController, Server, Connector) against the controller address. */
@RunWith(RobolectricTestRunner.class)
public class RequestControllerTest {

	/** What the controller's observer was told: "ok", or the exception. */
	static final class Outcome implements RequestControllerObserver {
		/**
		 * Capacity 4; offer() drops results beyond that instead of blocking the request thread.
		 */
		final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(4);

		public void requestControllerDidReceiveResponse(RequestController controller) {
			results.offer("ok");
		}

		public void requestControllerDidFail(RequestController controller, Exception exception) {
			results.offer(exception);
		}

		Object next() throws InterruptedException {
			Object result = results.poll(10, TimeUnit.SECONDS);
			assertNotNull("no answer in 10 s", result);
			return result;
		}
	}

	@Before
	public void servers() {
		StandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		// Grants the phone-state permission and gives both operator names a value, so any
		// telephony read during a request gets a result.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimOperatorName("Example Mobile");
		shadowOf(phone).setNetworkOperatorName("Example Mobile");
	}

	/** A session for the e-mail; its requests go encrypted when an appSignature is given. */
	private static Session session(String email, String appSignature) {
		Taldetor t = Taldetor.getInstance();
		// The three-argument init sets up only the session, without the guest log-in of the full
		// start-up.
		t.init(RuntimeEnvironment.getApplication(), "kidsframes", "com.bramerel.kidsframes");
		if (appSignature != null) {
			// With a signature set, the requests go encrypted.
			t.getProps().setProperty(Taldetor.PROP_KEY_APP_SIGNATURE, appSignature);
		}
		t.getSession().getUser().setEmail(email);
		return t.getSession();
	}

	/** loadUser logs the session in first (the server names the user), then loads the user; both plain and encrypted. */
	@Test
	public void loadUserLogsInThenLoads() throws Exception {
		// The same checks run plain and encrypted; appending the signature gives each round its
		// own e-mail, with "null" in the plain one.
		for (String signature : new String[] { null, "kf-standin-key16" }) {
			Session session = session("nina" + signature + "@example.com", signature);
			Outcome outcome = new Outcome();
			new UserRequestController(session, outcome).loadUser();
			assertEquals("ok", outcome.next());
			assertTrue(session.isAuthenticated());
			assertNotNull(session.getUser().getId());

			// The session is now authenticated, so this request goes through without a new log-in.
			new DummyRequestController(session, outcome).loadUser();
			assertEquals("ok", outcome.next());
		}
	}

	/** A log-in the server can't read (wrong key) and a request without a logged-in session both reach requestControllerDidFail. */
	@Test
	public void failedRequestsReachTheObserver() throws Exception {
		// A key the server does not accept: the log-in fails and the session ends up FAILED.
		Session session = session("oscar@example.com", "0123456789abcdef");
		Outcome outcome = new Outcome();
		UserRequestController controller = new UserRequestController(session, outcome);
		controller.loadUser();
		Object failure = outcome.next();
		assertTrue(String.valueOf(failure), failure instanceof RequestFailedException);
		assertSame(Session.State.FAILED, session.getState());

		session = session("oscar@example.com", null);
		// Marked authenticated without ever logging in, so the server answers 401, which reaches
		// the observer as an HttpResponseException.
		session.getUser().setId(1);
		session.setState(Session.State.AUTHENTICATED);
		new DummyRequestController(session, outcome).loadUser();
		failure = outcome.next();
		assertEquals(401, ((HttpResponseException) failure).getStatusCode());
	}
}
