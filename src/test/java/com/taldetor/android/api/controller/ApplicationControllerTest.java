package com.taldetor.android.api.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.taldetor.android.api.model.ApplicationSubCatalog;
import com.taldetor.android.api.model.Player;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.api.model.TaldetorTest;

import standin.StandIn;

/** The app catalogue, players and fans through ApplicationController. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationControllerTest {

	private final ApplicationController apps = new ApplicationController();

	@Before
	public void servers() {
		StandIn.start();
	}

	/** The other-games screens' query (any type, all apps) lists every sub-catalogue. */
	@Test
	public void catalogListsTheOtherGames() {
		// Gives two sub-catalogues in the server's order, photo first.
		List<ApplicationSubCatalog> all = apps.getAppCatalog("any", "all", 0, 0).getAppCategories();
		assertEquals(2, all.size());
		assertEquals("Photo Apps", all.get(0).getCatalogName());
		assertEquals("photo", all.get(0).getCatalog());
		assertEquals("games", all.get(1).getCatalog());
	}

	/** A player is read from the server; becoming a fan is kept there; the games played are the code's fixed sample. */
	@Test
	public void playerBecomesAFan() throws Exception {
		TaldetorTest.start("kidsframes", "mona@example.com");
		Taldetor t = Taldetor.getInstance();
		Profile bob = new Profile();
		bob.setId(2);
		// Profile 2 is added as a friend so it shows in getFriendsPlayed.
		new UserController().addFriend(t.getPlayer().getProfile(), bob);
		Player me = apps.getPlayer(t.getApp(), t.getPlayer().getId());
		assertFalse(apps.isFan(me));
		assertEquals("Bob", me.getFriendsPlayed().get(0).getName());
		assertTrue(apps.becomeFan());
		assertTrue(apps.isFan(apps.getPlayer(t.getApp(), me.getId())));
		// A Player with nothing set is refused.
		assertFalse(apps.addFan(new Player()));
		// The 4 comes from the fixed sample in the code, not from the server.
		assertEquals(4, apps.getGamesPlayed(me.getProfile()).size());
	}
}
