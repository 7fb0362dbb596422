package com.taldetor.facebook;

import static com.taldetor.facebook.Fb.back;
import static com.taldetor.facebook.Fb.click;
import static com.taldetor.facebook.Fb.grid;
import static com.taldetor.facebook.Fb.next;
import static com.taldetor.facebook.Fb.path;
import static com.taldetor.facebook.Fb.text;
import static com.taldetor.facebook.Fb.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.taldetor.android.PhotoContext;
import com.taldetor.android.photo.SelectFrameActivity;
import com.taldetor.android.photo.dialog.FacebookRandomFriendsDialogActivity;
import com.taldetor.android.photo.dialog.SocialDialogActivity;
import com.taldetor.android.photo.kidsframes.FirstActivity;
import com.taldetor.android.photo.kidsframes.FirstActivityTest;

import standin.StandIn;
import standin.StartApp;

/** The Facebook picture jobs, each from where the user starts it, through the SDK stand-in and the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookPickersTest {

	/**
	 * The full-size picture URLs the Graph server answers with. A picked photo's "path" is this
	 * prefix plus its file name.
	 */
	private static final String PICS = "https://graph.facebook.com/pics/";

	@Before
	public void setUp() {
		// FacebookLoginManager and SessionEvents keep static state, so each test clears it to act
		// like a new process.
		Fb.reset();
	}

	/** Not signed in: the hub asks to log in; "Log in" gets a token, the name, the four buttons and Logout. */
	@Test
	public void hubSignsInAndShowsTheUser() throws Exception {
		final FacebookMainScreenActivity hub = Fb.hub(Fb.first(false));
		// Before sign-in the picture buttons are hidden.
		assertEquals(View.INVISIBLE, hub.findViewById(R.id.getImageFromMyAlbum).getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the user's name", () -> "Anna Baker".equals(text(hub, R.id.friend_name)));
		for (int id : new int[] { R.id.getImageFromMyAlbum, R.id.getImageFromMyTagged, R.id.getImageFromFriendsAlbum,
				R.id.getNewFeeds, R.id.logoutButton }) {
			assertEquals(View.VISIBLE, hub.findViewById(id).getVisibility());
		}
		// The token saved in preferences is accepted by the Graph server.
		assertTrue(Fb.graph("me", Fb.stored()).contains("Anna Baker"));
	}

	/** Cancel in the sign-in prompt closes the hub without a session. */
	@Test
	public void cancelledSignInClosesTheHub() throws Exception {
		FacebookMainScreenActivity hub = Fb.hub(Fb.first(false));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Queued main-thread work runs here, before isFinishing is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(hub.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(hub).getResultCode());
		assertNull(Fb.stored());
	}

	/** Offline, the Facebook row shows the download error instead of the hub. */
	@Test
	public void networkOffShowsTheError() throws Exception {
		FirstActivity first = Fb.first(false);
		// With no active network, the app treats the device as offline.
		shadowOf((ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		first.findViewById(R.id.getFromWebButtonId).performClick();
		Activity social = next(first, SocialDialogActivity.class);
		social.findViewById(R.id.select_from_fb_album).performClick();
		// FirstActivity gets the Facebook row's result and, being offline, shows the error instead
		// of starting the hub.
		back(first, social);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(first).getNextStartedActivity());
		assertEquals(first.getString(R.string.msg_error_downloading),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A stored token the server never issued: the hub logs out, clears the session and returns 125. */
	@Test
	public void invalidTokenLogsOutWith125() throws Exception {
		// A token the server rejects.
		Fb.store("never-issued");
		final FacebookMainScreenActivity hub = Fb.hub(Fb.first(false));
		waitFor("the hub to close", hub::isFinishing);
		assertEquals(FacebookMainScreenActivity.RESULT_FACEBOOK_ACCESS_TOKEN_INVALID, shadowOf(hub).getResultCode());
		assertNull(Fb.stored());
	}

	/** Opened with a token in a fresh process (no logout handler yet), a child's Graph error still ends in a logout. */
	@Test
	public void childErrorLogsOutTheTokenHub() throws Throwable {
		// mHandler is static (set on null). Clearing it acts like a process in which no hub has
		// made its handler yet.
		java.lang.reflect.Field handler = FacebookMainScreenActivity.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		handler.set(null, null);
		FacebookMainScreenActivity hub = Robolectric.buildActivity(FacebookMainScreenActivity.class,
				new Intent().putExtra("fbAppId", Fb.APP_ID).putExtra("fbToken", Fb.signIn())).setup().get();
		final boolean[] out = { false };
		SessionEvents.addLogoutListener(new SessionEvents.LogoutListener() {
			public void onLogoutBegin() {
			}

			public void onLogoutFinish() {
				out[0] = true;
			}
		});
		hub.findViewById(R.id.getImageFromMyAlbum).performClick();
		// The child answers RESULT_FACEBOOK_ERROR. The test then waits until the logout listener
		// hears the end of the logout.
		shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivity(), FacebookMainScreenActivity.RESULT_FACEBOOK_ERROR, null);
		waitFor("the logout", () -> out[0]);
	}

	/** My albums -> an album -> a photo: its full-size picture comes back to FirstActivity, which opens the frames. */
	@Test
	public void myAlbumPhotoOpensTheFrameGrid() throws Throwable {
		FacebookMainScreenActivity hub = Fb.signedInHub();
		hub.findViewById(R.id.getImageFromMyAlbum).performClick();
		FacebookMyAlbumsActivity albums = next(hub, FacebookMyAlbumsActivity.class);
		// Counts are minimums, since grid() waits for at least that many items.
		GridView albumGrid = grid(albums, R.id.gridview, 3);
		assertEquals("Summer at the Lake", ((FacebookImage) albumGrid.getAdapter().getItem(0)).getImageTitle());
		click(albumGrid, 0);
		FacebookFriendsPhotosActivity photos = next(albums, FacebookFriendsPhotosActivity.class);
		final GridView grid = grid(photos, R.id.gridview, 6);
		assertEquals("Summer at the Lake", text(photos, R.id.friend_name));
		// Waits for all six pictures and saves a screenshot before the click changes the screen.
		shootAlbum(photos, grid);
		click(grid, 1);
		// The full-size URL is handed up unchanged through the albums screen and the hub.
		assertEquals(PICS + "4002_n.jpg", path(photos));
		back(albums, photos);
		back(hub, albums);
		assertEquals(PICS + "4002_n.jpg", path(hub));
		// The hub's result goes to the launcher signedInHub kept. The launcher downloads the
		// picture and opens SelectFrameActivity.
		back(Fb.launcher, hub);
		assertEquals(SelectFrameActivity.class.getName(), FirstActivityTest.nextStarted(Fb.launcher).getComponent().getClassName());
		// More than 1000 bytes means a real picture was saved, not an empty file.
		assertTrue(new File(PhotoContext.getContext().getOriginalImagePath()).length() > 1000);
	}

	/** Friends -> a friend -> the friend's album -> a photo. */
	@Test
	public void friendsAlbumPhotoIsPicked() throws Throwable {
		FacebookMainScreenActivity hub = Fb.signedInHub();
		hub.findViewById(R.id.getImageFromFriendsAlbum).performClick();
		final FacebookFriendsActivity friends = next(hub, FacebookFriendsActivity.class);
		GridView grid = grid(friends, R.id.gridview, 7);
		assertEquals("Ben Carter", ((FacebookImage) grid.getAdapter().getItem(0)).getImageTitle());
		click(grid, 0);
		// The friend's albums start only after a request answers, so the test waits for that
		// start.
		waitFor("the albums", () -> shadowOf(friends).peekNextStartedActivity() != null);
		FacebookFriendsAlbumsActivity albums = next(friends, FacebookFriendsAlbumsActivity.class);
		click(grid(albums, R.id.gridview, 2), 1);
		assertEquals("Ben Carter's Albums", text(albums, R.id.friend_name));
		// The albums screen answers the friends screen, which then starts the photo grid itself.
		back(friends, albums);
		FacebookFriendsPhotosActivity photos = next(friends, FacebookFriendsPhotosActivity.class);
		click(grid(photos, R.id.gridview, 1), 0);
		back(friends, photos);
		back(hub, friends);
		assertEquals(PICS + "4104_n.jpg", path(hub));
	}

	/** Photos of me come page after page until an empty page (or one without paging), then all of them show. */
	@Test
	public void taggedPhotosArePagedToTheEnd() throws Throwable {
		FacebookMainScreenActivity hub = Fb.signedInHub();
		// Requests made by earlier tests against the same server are left out of the count.
		int before = StandIn.count("GET graph.facebook.com/me/photos?");
		hub.findViewById(R.id.getImageFromMyTagged).performClick();
		FacebookImageByTagActivity tagged = next(hub, FacebookImageByTagActivity.class);
		GridView grid = grid(tagged, R.id.gridview, 5);
		// Four page requests: pages follow until one is empty or has no paging.
		assertEquals(4, StandIn.count("GET graph.facebook.com/me/photos?") - before);
		click(grid, 4);
		assertEquals(PICS + "4007_n.jpg", path(tagged));
		// A page handed straight to the listener adds to the grid (5 to 6), even with empty
		// "source" and "picture".
		tagged.new PhotosRequestListener().onComplete("{'data':[{'id':1,'source':'','picture':''}]}");
		grid(tagged, R.id.gridview, 6);
	}

	/** News-feed pictures: the photo, video and link entries that have one. */
	@Test
	public void newsFeedPictureIsPicked() throws Throwable {
		FacebookMainScreenActivity hub = Fb.signedInHub();
		hub.findViewById(R.id.getNewFeeds).performClick();
		FacebookGetUserNewFeeds feed = next(hub, FacebookGetUserNewFeeds.class);
		GridView grid = grid(feed, R.id.gridview, 4);
		click(grid, 3);
		assertEquals(PICS + "5006_n.jpg", path(feed));
	}

	/**
	 * Logout, after Friends has come and gone, tells the server and clears the stored session, so the next start signs
	 * in again; the local logout only clears it.
	 */
	@Test
	public void logoutEndsTheSession() throws Throwable {
		final FacebookMainScreenActivity hub = Fb.signedInHub();
		String token = Fb.stored();
		hub.findViewById(R.id.getImageFromFriendsAlbum).performClick();
		// Friends is built and destroyed first, so the logout below runs after a child screen has
		// gone.
		Robolectric.buildActivity(FacebookFriendsActivity.class, shadowOf(hub).getNextStartedActivity()).setup().destroy();
		hub.findViewById(R.id.logoutButton).performClick();
		assertEquals("Logging out...", text(hub, R.id.friend_name));
		waitFor("the hub to close", hub::isFinishing);
		assertNull(Fb.stored());
		// The old token is dead on the server, not only forgotten locally.
		assertTrue(Fb.graph("me", token).contains("Invalid access token"));
		final FacebookMainScreenActivity again = Fb.hub(Fb.first(false));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the user's name", () -> "Anna Baker".equals(text(again, R.id.friend_name)));

		// A new session, so the local logout has something to clear.
		Fb.signIn();
		Activity local = Robolectric.buildActivity(FacebookLogoutLocallyActivity.class).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(local).getResultCode());
		assertNull(Fb.stored());
	}

	/** With a session FirstActivity shows six random friends; one opens that friend's albums, a photo opens the frames. */
	@Test
	public void randomFriendsDialogLeadsToAPicture() throws Throwable {
		Fb.signIn();
		// first(true) keeps the dialog's intent in Fb.randomFriends.
		Fb.first(true);
		FacebookRandomFriendsDialogActivity dialog = Robolectric.buildActivity(FacebookRandomFriendsDialogActivity.class,
				Fb.randomFriends).setup().get();
		List<String> names = Arrays.asList(Fb.randomFriends.getStringArrayExtra("friendNames"));
		// Six friends, all with different names.
		assertEquals(6, new HashSet<String>(names).size());
		assertEquals(6, ((GridView) dialog.findViewById(R.id.fbFriendsGrid)).getAdapter().getCount());
		// Friends are chosen at random, so the test uses whichever of two known friends is shown.
		// They have 2 and 1 albums, and 3 and 2 photos in the first album.
		boolean ben = names.contains("Ben Carter");
		click((GridView) dialog.findViewById(R.id.fbFriendsGrid), names.indexOf(ben ? "Ben Carter" : "Clara Diaz"));
		FacebookFriendsAlbumsActivity albums = next(dialog, FacebookFriendsAlbumsActivity.class);
		// Opened from the dialog, the albums screen is marked "direct".
		assertTrue(albums.getIntent().getBooleanExtra("direct", false));
		click(grid(albums, R.id.gridview, ben ? 2 : 1), 0);
		FacebookFriendsPhotosActivity photos = next(albums, FacebookFriendsPhotosActivity.class);
		click(grid(photos, R.id.gridview, ben ? 3 : 2), 0);
		back(albums, photos);
		back(dialog, albums);
		assertEquals(SelectFrameActivity.class.getName(), FirstActivityTest.nextStarted(dialog).getComponent().getClassName());
		waitFor("its end", dialog::isFinishing);

		Activity again = Robolectric.buildActivity(FacebookRandomFriendsDialogActivity.class, Fb.randomFriends).setup().get();
		again.findViewById(R.id.allFriendsButtonId).performClick();
		Intent all = shadowOf(again).getNextStartedActivity();
		assertEquals(FacebookFriendsActivity.class.getName(), all.getComponent().getClassName());
		assertTrue(all.getBooleanExtra("useAuth", false));

		// Pictures named alike in two folders, or without a dot, each show their own.
		String m = "http://market.example/android/market/";
		// Two pictures with the same file name in different folders must each load their own
		// picture, not share one.
		assertNotEquals(friendPicture(m + "a/icon.png"), friendPicture(m + "b/icon.png"));
		// A URL without a dot must still load; the wait inside fails otherwise.
		friendPicture(m + "c/icon");
	}

	/**
	 * Opens the dialog with one friend whose id, name and picture are all `url`, then returns
	 * pixel (5,5) of the loaded picture.
	 */
	private static int friendPicture(String url) throws Exception {
		String[] one = { url };
		Activity d = Robolectric.buildActivity(FacebookRandomFriendsDialogActivity.class,
				new Intent().putExtra("friendIds", one).putExtra("friendNames", one).putExtra("friendPictures", one)).setup().get();
		GridView g = (GridView) d.findViewById(R.id.fbFriendsGrid);
		View cell = g.getAdapter().getView(0, null, g).findViewById(R.id.adapter_image_id);
		waitFor(url, () -> cell.getBackground() instanceof BitmapDrawable);
		return ((BitmapDrawable) cell.getBackground()).getBitmap().getPixel(5, 5);
	}

	/** An album without photos says so. */
	@Test
	public void emptyAlbumSaysSo() throws Throwable {
		Fb.signIn();
		// The photo screen is opened directly, so the shared Facebook object is set up here first.
		FacebookLoginManager.initFb(new String[0], Fb.APP_ID, null);
		Intent intent = new Intent().putExtra("fbFriendAlbumId", "3003").putExtra("fbFriendAlbumName", "Winter Trip");
		final Activity photos = Robolectric.buildActivity(FacebookFriendsPhotosActivity.class, intent).setup().get();
		waitFor("the empty album", () -> text(photos, R.id.friend_name).equals("Winter Trip album is empty."));
	}

	/** A Graph error on "me" ends a picker with 123. */
	@Test
	public void graphErrorOnMeReturns123() throws Exception {
		// The server rejects this token, so the "me" request answers with an error.
		Fb.store("never-issued");
		FacebookLoginManager.initFb(new String[0], Fb.APP_ID, null);
		final Activity albums = Robolectric.buildActivity(FacebookMyAlbumsActivity.class).setup().get();
		waitFor("the screen to close", albums::isFinishing);
		assertEquals(FacebookMainScreenActivity.RESULT_FACEBOOK_ERROR, shadowOf(albums).getResultCode());
	}

	/** The album grid with its downloaded pictures, as target/fb_album.png. */
	private static void shootAlbum(Activity photos, final GridView grid) throws Exception {
		// All six cells must have a background. The child count is checked last because, with no
		// children, the loop passes.
		waitFor("the pictures", () -> {
			for (int i = 0; i < grid.getChildCount(); i++) {
				if (((ViewGroup) grid.getChildAt(i)).getChildAt(0).getBackground() == null) {
					return false;
				}
			}
			return grid.getChildCount() == 6;
		});
		StartApp.shoot(photos.getWindow().getDecorView(), new File("target/fb_album.png"));
	}
}
