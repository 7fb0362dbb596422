package com.taldetor.android.api.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.taldetor.android.api.model.Friend;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.api.model.TaldetorTest;
import com.taldetor.android.api.service.UserService;

import standin.StandIn;

/** Registration, profiles and friends through UserController (and UserService where no controller call exists). */
@RunWith(RobolectricTestRunner.class)
public class UserControllerTest {

	private final UserController users = new UserController();

	@Before
	public void servers() {
		StandIn.start();
	}

	/** A user's profiles: added, renamed (a name the user already has is refused), given a picture, deleted. */
	@Test
	public void profilesAreAddedRenamedAndDeleted() throws Exception {
		TaldetorTest.start("kidsframes", "frank@example.com");
		int userId = Taldetor.getInstance().getUser().getId();
		// Start-up already gave the user one profile, so the list now holds 2 and the new one is
		// at index 1.
		List<Profile> profiles = users.addUserProfile(userId, 1, "Fiona", "http://games.example/pic.png");
		assertEquals(2, profiles.size());
		int fiona = profiles.get(1).getId();
		try {
			// The first profile's name comes from the e-mail's local part at start-up; reusing it
			// must throw IllegalArgumentException.
			users.updateProfile(fiona, userId, "frank", null);
			fail("a name the user already has was accepted");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("Fi", users.updateProfile(fiona, userId, "Fi", null).get(1).getName());
		// No controller call sets the picture, so the service is used; '?' and '&' must survive
		// the request.
		assertEquals("http://games.example/fi.png?s=1&t=2", new UserService().updateUserProfilePic(fiona, userId, "http://games.example/fi.png?s=1&t=2").get(1).getPicUrl());
		// Returns the profiles left after the delete.
		profiles = users.deleteProfile(fiona, userId);
		assertEquals(1, profiles.size());
		assertEquals("frank", profiles.get(0).getName());
	}

	/** A registered user is found by e-mail; a friend added shows in the friends list with the date it was made. */
	@Test
	public void registeredUsersAreSuggestedAndFriendsListed() throws Exception {
		TaldetorTest.start("kidsframes", "gina@example.com");
		// An address that is not registered is left out of the suggestions.
		assertEquals("hal@example.com", users.registerUser(TaldetorTest.APP, "hal@example.com", "Hal").getJSONObject("User").getString("email"));
		assertEquals(Arrays.asList("hal@example.com"), new UserService().suggestFriend(Arrays.asList("hal@example.com", "nobody@example.com")));
		// A '+' in the address must survive both registration and the suggestion lookup.
		assertEquals("i+j@example.com", users.registerUser(TaldetorTest.APP, "i+j@example.com", "I").getJSONObject("User").getString("email"));
		assertEquals(Arrays.asList("i+j@example.com"), new UserService().suggestFriend(Arrays.asList("i+j@example.com")));

		Profile gina = Taldetor.getInstance().getPlayer().getProfile();
		Profile bob = new Profile();
		bob.setId(2);
		users.addFriend(gina, bob);
		ArrayList<Friend> friends = users.getFriends(gina);
		assertEquals(1, friends.size());
		assertEquals("Bob", friends.get(0).getToUserProfileName());
		// Only requires a date within the last day, which allows for clock and time-zone
		// differences with the server.
		assertTrue(System.currentTimeMillis() - friends.get(0).getDateCreated().getTime() < 24 * 3600 * 1000L);
	}

	/** A friendship made at 12:30 keeps its hour (the server's dates are on the 24-hour clock). */
	@Test
	public void friendDatesKeepTheirHour() throws Exception {
		// Profile 1 already has a friendship made at 12:30 in the server's data, so no start-up is
		// needed.
		Profile ann = new Profile();
		ann.setId(1);
		Calendar made = Calendar.getInstance();
		made.setTime(users.getFriends(ann).get(0).getDateCreated());
		// A 12-hour pattern would read 12 as midnight, giving hour 0.
		assertEquals(12, made.get(Calendar.HOUR_OF_DAY));
		// Writing to JSON and parsing back must give the same instant.
		assertEquals(made.getTime(), new Friend(users.getFriends(ann).get(0).toJson()).getDateCreated());
	}
}
