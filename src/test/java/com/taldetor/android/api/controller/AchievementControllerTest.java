package com.taldetor.android.api.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.net.ConnectivityManager;

import com.taldetor.android.api.Constants;
import com.taldetor.android.api.TaldetorScopes;
import com.taldetor.android.api.model.Achievement;
import com.taldetor.android.api.model.Leaderboard;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.api.model.TaldetorTest;
import com.taldetor.android.api.service.AchievementService;

import standin.StandIn;

/** Achievements (local list synced with the server) and leaderboards through their controllers. */
@RunWith(RobolectricTestRunner.class)
public class AchievementControllerTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own controller.
	 */
	private final AchievementController achievements = new AchievementController();

	@Before
	public void servers() {
		StandIn.start();
	}

	/** Submits level/time in mode; waits for the server's answer when the submit posts. */
	private void submit(int level, long time, String mode, boolean posts) throws Exception {
		Achievement a = new Achievement();
		a.setLevel(level);
		a.setTime(time);
		a.setAppMode(mode);
		a.setProfile(Taldetor.getInstance().getPlayer().getProfile());
		// Mode and profile select the list; when posts is true, next() fails the test if no answer
		// comes within 10 s.
		TaldetorTest.Outcome answer = new TaldetorTest.Outcome();
		achievements.submitAchievement(a, mode, null, answer);
		if (posts) {
			answer.next();
		} else {
			// An ignored submit gives no callback, so its absence can only be checked after a
			// pause.
			Thread.sleep(300);
			assertNull("an ignored submit was posted", answer.results.poll());
		}
	}

	/** level * 1000000 + time of each achievement, in order. */
	private static long[] scores(List<Achievement> list) {
		long[] scores = new long[list.size()];
		for (int i = 0; i < scores.length; i++) {
			// Packs level and time into one number, e.g. level 1 with time 40000 gives 1040000;
			// times of 1000000 or more would overlap the next level.
			scores[i] = list.get(i).getLevel() * 1000000L + list.get(i).getTime();
		}
		return scores;
	}

	/** A better time replaces its level, a worse one is ignored, a new level is appended; the server holds the whole list. */
	@Test
	public void submitKeepsTheBestTimePerLevel() throws Exception {
		TaldetorTest.start("kidsframes", "ivy@example.com");
		// 50000 is stored, 40000 beats it and replaces it, 60000 is worse and is never posted, and
		// level 2 is appended.
		submit(1, 50000, "merge", true);
		submit(1, 40000, "merge", true);
		submit(1, 60000, "merge", false);
		submit(2, 70000, "merge", true);
		JSONArray local = new ApplicationController().getJsonArrayForKey("achievements", TaldetorScopes.PROFILE, "merge", null);
		assertEquals(2, local.length());
		// Level 1 keeps its improved time at index 0.
		assertEquals(40000, local.getJSONObject(0).getLong("time"));
		assertArrayEquals(new long[] { 1040000, 2070000 }, scores(achievements.getAchivements("merge", null).getAchievementList()));
		// Right after submits, the current achievement is the last level submitted, unlike after a
		// load from the server at 138.
		assertEquals(2, achievements.getAchievement().getLevel());
	}

	/** A reinstall gets the server's list back (current = next level); a list the server lost is uploaded again. */
	@Test
	public void loadSyncsWithTheServerBothWays() throws Exception {
		TaldetorTest.start("kidsframes", "jack@example.com");
		submit(1, 30000, "sync", true);
		submit(2, 45000, "sync", true);
		ApplicationController files = new ApplicationController();
		// Storing null empties the local list, as after a reinstall; the next load has to refill
		// it from the server.
		files.putJsonArrayForKey("achievements", null, TaldetorScopes.PROFILE, "sync", null);

		assertEquals(2, achievements.getAchivements("sync", null).getAchievementList().size());
		assertEquals(2, files.getJsonArrayForKey("achievements", TaldetorScopes.PROFILE, "sync", null).length());
		// After a load, the current level is one past the best level: two levels give 3.
		assertEquals(3, achievements.getAchievement().getLevel());

		Taldetor t = Taldetor.getInstance();
		AchievementService service = new AchievementService();
		// This service call empties only the server's list, so the local list still holds 2 and
		// the next load uploads it.
		assertTrue(service.resetAchievements(t.getApp(), "sync", null, t.getPlayer().getProfile()));
		assertEquals(2, achievements.getAchivements("sync", null).getAchievementList().size());
		// The upload is asynchronous; this polls for up to 100 × 100 ms = 10 s.
		for (int i = 0; i < 100 && service.getAchivements(t.getApp(), t.getPlayer().getProfile(), "sync", null).getAchievementList().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(2, service.getAchivements(t.getApp(), t.getPlayer().getProfile(), "sync", null).getAchievementList().size());

		// The controller's reset empties both sides, so nothing comes back from either.
		achievements.resetAchievements(t.getApp(), "sync", null, t.getPlayer().getProfile(), null);
		assertEquals(0, achievements.getAchivements("sync", null).getAchievementList().size());
	}

	/** Offline, the local list is returned without asking the server. */
	@Test
	public void offlineLoadReturnsTheLocalList() throws Exception {
		TaldetorTest.start("kidsframes", "kim@example.com");
		submit(1, 20000, "offline", true);
		ConnectivityManager cm = (ConnectivityManager) TaldetorTest.APP.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, and a server address that gives no valid reply: the value can only
		// come from the local list.
		shadowOf(cm).setActiveNetworkInfo(null);
		String before = Constants.serverUrl;
		Constants.serverUrl = "http://games.example/nothing-here.php";
		try {
			assertEquals(20000, achievements.getAchivements("offline", null).getAchievementList().get(0).getTime());
		} finally {
			// serverUrl is static and read by later tests, so it is restored even when the
			// assertion fails.
			Constants.serverUrl = before;
		}
	}

	/** Lifetime, weekly and friends boards rank each profile's best level (then time), with my position and entry. */
	@Test
	public void leaderboardsRankMyBestAchievement() throws Exception {
		TaldetorTest.start("kidsframes", "lena@example.com");
		// A null mode is what the leaderboards below read.
		submit(1, 30000, null, true);
		Profile bob = new Profile();
		bob.setId(2);
		// Profile 2 becomes a friend so that it appears on the friends board.
		new UserController().addFriend(Taldetor.getInstance().getPlayer().getProfile(), bob);
		LeaderboardController boards = new LeaderboardController();
		Taldetor t = Taldetor.getInstance();

		// Asks for at most 2 entries; this player ranks second, behind an entry flagged as a fan.
		Leaderboard lifetime = boards.getLeaderboard(Constants.SIN_LEDAERBOARD_LIFETIME, null, null, t.getPlayer().getProfile(), t.getUser(), 2, null);
		assertEquals(2, lifetime.getPosition());
		assertEquals(2, lifetime.getAchievements().size());
		assertEquals("Ann", lifetime.getAchievements().get(0).getAchievement().getProfile().getName());
		assertTrue(lifetime.getAchievements().get(0).isFan());
		assertEquals(30000, lifetime.getAchievement().getAchievement().getTime());
		assertEquals(t.getPlayer().getId().intValue(), lifetime.getAchievement().getPlayerId());

		Leaderboard weekly = boards.getLeaderboard(Constants.SIN_LEDAERBOARD_WEEKLY, null, null, t.getPlayer().getProfile(), t.getUser(), 10, null);
		// On the weekly board the same player ranks first.
		assertEquals(1, weekly.getPosition());
		Leaderboard friends = boards.getLeaderboard(Constants.SIN_LEDAERBOARD_FRINEDS, null, null, t.getPlayer().getProfile(), t.getUser(), 10, null);
		assertEquals(2, friends.getAchievements().size());
		assertEquals("Bob", friends.getAchievements().get(1).getAchievement().getProfile().getName());
	}
}
