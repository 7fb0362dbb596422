package com.taldetor.facebook;

import static com.taldetor.facebook.Fb.back;
import static com.taldetor.facebook.Fb.next;
import static com.taldetor.facebook.Fb.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.taldetor.android.ui.share.SaveExportActivity;
import com.taldetor.android.ui.share.SaveExportActivityTest;
import com.taldetor.facebook.upload.CommonPhraseListActivity;

import standin.StandIn;

/** The wall post as the share screen's row starts it: upload to the app's server, then me/feed at the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallPostActivityTest {

	private static final String WALL_POST = "com.taldetor.facebook.WallPostActivity";

	@Before
	public void setUp() {
		// Later checks read feed entry 0, request counts and the stored token, so every test has
		// to start from Fb.reset() and not from what an earlier test left.
		Fb.reset();
	}

	/** The share screen's row: preview, message plus a common phrase, Post: the picture is uploaded, the post links it. */
	@Test
	public void postsThePictureWithTheMessage() throws Throwable {
		String token = Fb.signIn();
		SaveExportActivity share = SaveExportActivityTest.openFromEditor(new Intent());
		SaveExportActivityTest.click(share, "Post To FB Wall");
		// The wall screen is built from the very intent the row started, so the "path" extra read
		// at the end is the one the screen used.
		Intent wall = shadowOf(share).getNextStartedActivity();
		final WallPostActivity post = Robolectric.buildActivity(WallPostActivity.class, wall).setup().get();
		// A background on the preview shows the picture was loaded before anything is typed.
		assertNotNull(post.findViewById(R.id.posted_pic).getBackground());
		EditText message = (EditText) post.findViewById(R.id.fb_wall_post_message);
		message.setText("Our day. ");
		post.findViewById(R.id.add_fb_standart_text_button).performClick();
		// Item 0 of the dialog must lead to the phrase list, as next() below expects.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		CommonPhraseListActivity phrases = next(post, CommonPhraseListActivity.class);
		ListView list = (ListView) phrases.findViewById(R.id.phrasesListId);
		// Phrase 0 is appended to the typed text: "Our day. " plus "Look at my new photo!".
		list.performItemClick(null, 0, 0);
		back(post, phrases);
		assertEquals("Our day. Look at my new photo!", message.getText().toString());

		post.findViewById(R.id.wall_post_button).performClick();
		// The post completes after the click returns, so waitFor polls isFinishing rather than
		// asserting at once.
		waitFor("the post", post::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
		JSONObject kept = new JSONObject(Fb.graph("me/feed", token)).getJSONArray("data").getJSONObject(0);
		assertEquals("Our day. Look at my new photo!", kept.getString("message"));
		String url = kept.getString("picture");
		assertTrue(url.startsWith("https://photosite.example/android/fbWallPost/uploaded/"));
		// The bytes must match both ways, so the upload keeps the file unchanged.
		assertArrayEquals(Files.readAllBytes(new File(wall.getStringExtra("path")).toPath()), new URL(url).openStream().readAllBytes());
	}

	/** The upload server refusing the file (not a picture), or the file gone: no post is made, the screen closes as failed. */
	@Test
	public void refusedUploadMakesNoPost() throws Throwable {
		Fb.signIn();
		File notAPicture = new File(Fb.picture(0).getParentFile(), "notes.txt");
		try (FileWriter w = new FileWriter(notAPicture)) {
			w.write("not a picture");
		}
		// Two refusals: a text file the server rejects, and a path with no file at all.
		for (File file : new File[] { notAPicture, new File("gone/x.jpg") }) {
			final WallPostActivity post = Robolectric.buildActivity(WallPostActivity.class,
					Fb.share(WALL_POST, "appName", file, null)).setup().get();
			assertEquals("Something was wrong, please try again.", ShadowToast.getTextOfLatestToast());
			// Counts are taken on each pass, since the loop runs twice and the first pass's
			// requests stay counted.
			int uploads = StandIn.count("POST photosite.example/android/fbWallPost/uploadImage.php");
			int feeds = StandIn.count("POST graph.facebook.com/me/feed");
			post.findViewById(R.id.wall_post_button).performClick();
			waitFor("the failure", post::isFinishing);
			assertEquals(Activity.RESULT_CANCELED, shadowOf(post).getResultCode());
			// Only the existing file reaches the upload: notes.txt adds one request, gone/x.jpg
			// none.
			assertEquals(file.exists() ? uploads + 1 : uploads, StandIn.count("POST photosite.example/android/fbWallPost/uploadImage.php"));
			assertEquals(feeds, StandIn.count("POST graph.facebook.com/me/feed"));
		}
	}

	/** Past the post limit the Graph says "limit reached": RESULT_CANCELED with its message (token given by the caller). */
	@Test
	public void postLimitIsReported() throws Throwable {
		String token = Fb.signIn();
		Facebook fb = new Facebook();
		fb.setAccessToken(token);
		Bundle params = new Bundle();
		params.putString("message", "earlier post");
		// These three posts go straight through the SDK, so the screen's post is the fourth and
		// must be past the limit.
		for (int i = 0; i < 3; i++) {
			fb.request("me/feed", params, "POST");
		}
		final WallPostActivity post = Robolectric.buildActivity(WallPostActivity.class,
				Fb.share(WALL_POST, "appName", Fb.picture(0x1565C0), token)).setup().get();
		post.findViewById(R.id.wall_post_button).performClick();
		waitFor("the answer", post::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(post).getResultCode());
		assertTrue(shadowOf(post).getResultIntent().getStringExtra("errorMessage").contains("limit reached"));
	}

	/** A token the Graph never issued: logged out, nothing stored, the result is 125. */
	@Test
	public void invalidTokenEndsWith125() throws Throwable {
		final WallPostActivity post = Robolectric.buildActivity(WallPostActivity.class,
				Fb.share(WALL_POST, "appName", Fb.picture(0xC62828), "never-issued")).setup().get();
		post.findViewById(R.id.wall_post_button).performClick();
		waitFor("the logout", post::isFinishing);
		assertEquals(FacebookMainScreenActivity.RESULT_FACEBOOK_ACCESS_TOKEN_INVALID, shadowOf(post).getResultCode());
		assertNull(Fb.stored());
	}
}
