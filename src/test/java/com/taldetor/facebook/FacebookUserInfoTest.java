package com.taldetor.facebook;

import static com.taldetor.facebook.Fb.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;

/** The user-info, random-friends and like helpers, each started as the code expects its caller to start it, with a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class FacebookUserInfoTest {

	/**
	 * The profile link the server gives user id 100001.
	 */
	private static final String PROFILE = "https://www.facebook.com/profile.php?id=100001";

	private Activity activity;
	private String token;

	@Before
	public void setUp() throws Throwable {
		Fb.reset();
		// Every test starts with a session stored where the app keeps it.
		token = Fb.signIn();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** FacebookGetUserInfoActivity returns the name and the profile link. */
	@Test
	public void userInfoActivityReturnsNameAndLink() throws Exception {
		final Activity info = Robolectric.buildActivity(FacebookGetUserInfoActivity.class,
				new Intent().putExtra("fbAppId", Fb.APP_ID)).setup().get();
		waitFor("the user info", info::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertEquals("Anna Baker", shadowOf(info).getResultIntent().getStringExtra("userName"));
		assertEquals(PROFILE, shadowOf(info).getResultIntent().getStringExtra("userProfileUrl"));
	}

	/** FacebookGetUserInfo without a token uses the stored session and reports name, id and link. */
	@Test
	public void userInfoHelperUsesTheStoredSession() throws Exception {
		final FacebookGetUserInfo info = new FacebookGetUserInfo(activity, Fb.APP_ID);
		final AtomicReference<String> heard = new AtomicReference<String>();
		info.setFacebookSessionListener(listener(heard));
		info.checkFBSession();
		waitFor("the answer", () -> heard.get() != null);
		assertEquals("valid", heard.get());
		JSONObject user = info.getUserInfoResponse();
		assertEquals("Anna Baker", user.getString("userName"));
		assertEquals("100001", user.getString("userId"));
		assertEquals(PROFILE, user.getString("userProfileUrl"));
		// The helper neither replaced nor cleared the stored token.
		assertEquals(token, Fb.stored());
	}

	/** FacebookCheckAppLike: "true" for a page the user likes, "false" for another id. */
	@Test
	public void appLikeFollowsTheUsersLikes() throws Exception {
		for (String[] c : new String[][] { { Fb.APP_ID, "true" }, { "999", "false" } }) {
			// The shared Facebook object is cleared each round, so the second check does not reuse
			// the first one's.
			FacebookLoginManager.setFb(null);
			final FacebookCheckAppLike like = new FacebookCheckAppLike(activity, c[0]);
			final AtomicReference<String> heard = new AtomicReference<String>();
			like.setFacebookSessionListener(listener(heard));
			like.checkFBSession();
			waitFor("the likes", () -> heard.get() != null);
			assertEquals(c[1], like.getResponse().getString("like"));
		}
	}

	/** FacebookGetRandomFriends tells the listener of a friends answer it cannot read. */
	@Test
	public void randomFriendsTellAFailure() {
		FacebookGetRandomFriends friends = new FacebookGetRandomFriends(activity, Fb.APP_ID);
		AtomicReference<String> heard = new AtomicReference<String>();
		friends.setFacebookSessionListener(listener(heard));
		// "{}" has no friend data. It is handed straight to the listener, with no server request.
		friends.new FriendsRequestListener().onComplete("{}");
		assertEquals("invalid", heard.get());
	}

	/** FacebookTestAccessToken with a token put in by the developer prints the user's name. */
	@Test
	public void tokenTesterPrintsTheName() throws Exception {
		FacebookTestAccessToken tester = new FacebookTestAccessToken(activity);
		// The token is set on the field, as a developer would put it in.
		tester.access_token = token;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The tester only prints, so stdout is captured. It is restored in finally, so a timeout
		// does not leave later output captured.
		System.setOut(new PrintStream(out, true));
		try {
			tester.getUserInfo();
			waitFor("the name", () -> out.toString().contains("user name ::::::::::::Anna Baker"));
		} finally {
			System.setOut(stdout);
		}
		assertEquals(token, Fb.stored());
	}

	/**
	 * Turns the callbacks into "valid" or "invalid". Null means no answer yet.
	 */
	private static FacebookSessionListener listener(final AtomicReference<String> heard) {
		return new FacebookSessionListener() {
			public void onSessionValid() {
				heard.set("valid");
			}

			public void onSessionInvalid() {
				heard.set("invalid");
			}
		};
	}
}
