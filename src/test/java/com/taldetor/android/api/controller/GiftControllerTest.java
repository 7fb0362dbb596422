package com.taldetor.android.api.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.taldetor.android.api.model.Gift;
import com.taldetor.android.api.model.Profile;

import standin.StandIn;

/** Gifts and the gallery (games.example/android/gallery/index.php) through GiftController. */
@RunWith(RobolectricTestRunner.class)
public class GiftControllerTest {

	private final GiftController gifts = new GiftController();

	@Before
	public void servers() {
		StandIn.start();
	}

	/** The share screen's "Publish To Gallery": the picture is stored, shows in the gallery and is served back. */
	@Test
	public void uploadedPictureIsPublishedToTheGallery() throws Exception {
		// Starts like a PNG header and holds a 0 byte, so only a byte-exact binary round trip
		// passes.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 0, 4 };
		// The description "a+b" checks that '+' is not read back as a space after form encoding.
		assertTrue(gifts.addGift(1, 1, "Ann", "Ann", "", "", "Upload Test", "a+b", new ByteArrayInputStream(png), true));

		// Page 1, up to 10 items, filtered by the title used in the upload.
		HashMap<String, Object> page = gifts.loadGallery(1, 10, "Upload Test");
		@SuppressWarnings("unchecked")
		ArrayList<Gift> shown = (ArrayList<Gift>) page.get("gallery");
		assertEquals(1, page.get("total"));
		assertEquals("Ann", shown.get(0).getGiftSenderName());
		assertEquals("a+b", shown.get(0).getGiftDescription());
		// The gift URL is fetched as given, and the bytes must match exactly.
		InputStream served = new URL(shown.get(0).getGiftUrl()).openStream();
		assertArrayEquals(png, served.readAllBytes());
	}

	/** Sending a gift by id and copying one by URL reach the receiver's list; the sender's list holds what it sent. */
	@Test
	public void sentAndCopiedGiftsReachTheReceiver() {
		Profile bob = profile(2);
		Profile ann = profile(1);
		assertTrue(gifts.addGift(bob, ann, "Send Test", "hello", 1, false));
		assertTrue(gifts.addGift(bob, ann, "Send Test", "copy", "http://games.example/android/gallery/galleryUploaded/2.png", true));
		// A gift id that does not exist is refused and adds nothing: the receiver's count stays at
		// 2.
		assertFalse(gifts.addGift(bob, ann, "Send Test", "no such gift", 999, false));

		HashMap<String, ArrayList<Gift>> annGifts = gifts.loadGifts(1, "Send Test");
		assertEquals(2, annGifts.get("receivedGifts").size());
		assertEquals("Bob", annGifts.get("receivedGifts").get(0).getGiftSenderName());
		// Sending by id 1 resolves to that gallery item's stored URL.
		assertEquals("http://games.example/android/gallery/galleryUploaded/1.png", annGifts.get("receivedGifts").get(0).getGiftUrl());
		assertEquals(0, annGifts.get("uploadedGifts").size());
		assertEquals(2, gifts.loadGifts(2, "Send Test").get("uploadedGifts").size());
		// Of the two sends, only the one with the last argument true shows in the gallery.
		assertEquals(1, gifts.loadGallery(1, 10, "Send Test").get("total"));

		// A separate title keeps these gifts out of the counts above; '+' in the description and
		// '&' in the URL must come back unchanged.
		assertTrue(gifts.addGift(bob, ann, "Plus Test", "1+1", 1, false));
		assertTrue(gifts.addGift(bob, ann, "Plus Test", "c", "http://games.example/p.png?a=1&b=2", true));
		ArrayList<Gift> plus = gifts.loadGifts(1, "Plus Test").get("receivedGifts");
		assertEquals("1+1", plus.get(0).getGiftDescription());
		assertEquals("http://games.example/p.png?a=1&b=2", plus.get(1).getGiftUrl());
	}

	private static Profile profile(int id) {
		Profile p = new Profile();
		p.setId(id);
		return p;
	}
}
