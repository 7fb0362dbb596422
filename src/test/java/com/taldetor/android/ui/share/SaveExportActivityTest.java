package com.taldetor.android.ui.share;

import static com.taldetor.android.promo.PromoActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldetor.android.PhotoContext;
import com.taldetor.android.photo.FrameActivity;
import com.taldetor.android.photo.kidsframes.FirstActivityTest;
import com.taldetor.android.picasa.PicasaAuthAndAlbumsActivity;

import standin.PicasaSite;
import standin.StandIn;
import standin.StartApp;

/**
 * Drives the share screen as the frame editor opens it. Requests go to StandIn and are checked
 * through its RECEIVED log and count().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveExportActivityTest {

	/**
	 * External storage root. Every file the tests write or expect lives under it.
	 */
	private File sd;

	@Before
	public void setUp() {
		StandIn.start();
		// Mounted so the SD Card row can write. The no-SD test switches it to removed only after
		// its dialog is open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		// Registered under the "media" authority so the media scanner's calls land in
		// MediaStoreProvider.scanned.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/** The screen lists its sections and rows (screenshot in target/share.png, on a screen tall enough for all). */
	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void shareScreenShowsItsSectionsAndRows() throws Exception {
		installShareApp("com.google.android.gm", "Gmail");
		SaveExportActivity share = openFromEditor(new Intent());
		assertEquals("[- Save Picture -, SD Card, Wallpaper, Facebook, Flickr, Picasa, - Share Picture Via -, Post To FB Wall, "
				+ "Publish To Gallery, Gmail, PicsIn, PicsIn Effects, - Set Picture As -, Contact Icon]", titles(share).toString());
		StartApp.print(share.getWindow().getDecorView(), "  ");
		StartApp.shoot(share.getWindow().getDecorView(), new File("target/share.png"));
	}

	/** SD Card: the SD card's visible folders with the app's folder chosen; Ok copies the picture there and has it scanned. */
	@Test
	public void sdCardRowCopiesThePictureIntoTheChosenFolder() throws Exception {
		new File(sd, "Pictures").mkdirs();
		// A dot folder, meant to be left out of the folder list, which the count of 3 below
		// checks.
		new File(sd, ".thumbnails").mkdirs();
		SaveExportActivity share = openFromEditor(new Intent());
		click(share, "SD Card");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner folders = (Spinner) dialog.findViewById(R.id.save_export_packagename);
		assertEquals(3, folders.getCount()); // DCIM (the photo's), KidsFrames (the app's), Pictures
		assertEquals("KidsFrames", folders.getSelectedItem());
		((EditText) dialog.findViewById(R.id.save_export_filename)).setText("my frame");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The save runs asynchronously; its toast marks that it has finished.
		waitForToast("Saved in /sdcard/KidsFrames");
		File saved = new File(sd, "KidsFrames/my frame.png");
		// Byte equality with the picture the intent points at shows the file is copied, not
		// re-encoded.
		assertArrayEquals(Files.readAllBytes(new File(share.getIntent().getData().getPath()).toPath()), Files.readAllBytes(saved.toPath()));
		await(() -> MediaStoreProvider.scanned.toString().contains(saved.getName()));
		assertTrue(MediaStoreProvider.scanned.toString(), MediaStoreProvider.scanned.toString().contains(saved.getName()));
	}

	/** An existing file name: Ok asks first, and only its Ok replaces the file. */
	@Test
	public void sdCardRowAsksBeforeReplacingAnExistingFile() throws Exception {
		SaveExportActivity share = openFromEditor(new Intent());
		// Ok is pressed below without editing the name, so the existing file must carry the
		// default name, the picture's own.
		String name = share.getIntent().getData().getLastPathSegment();
		File existing = new File(sd, "KidsFrames/" + name);
		Files.write(existing.toPath(), "old".getBytes());
		click(share, "SD Card");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idle so the replace question is shown before it is read.
		ShadowLooper.idleMainLooper();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A file with this name already exists. Replace it?", shadowOf(ask).getMessage().toString());
		// Nothing may be written until the question is answered.
		assertEquals("old", new String(Files.readAllBytes(existing.toPath())));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("Saved in /sdcard/KidsFrames");
		assertArrayEquals(Files.readAllBytes(new File(share.getIntent().getData().getPath()).toPath()), Files.readAllBytes(existing.toPath()));
	}

	/** No SD card: Ok toasts so and writes nothing. */
	@Test
	public void sdCardRowWithoutSdCardToastsIt() throws Exception {
		SaveExportActivity share = openFromEditor(new Intent());
		click(share, "SD Card");
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.save_export_filename)).setText("lost");
		// Removed after the dialog opened, so the storage check made at Ok time is what is tested.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("No SD card available.");
		assertFalse(new File(sd, "KidsFrames/lost.png").exists());
	}

	/** Wallpaper: the picture, scaled to fit 640x640, becomes the wallpaper. */
	@Test
	@Config(shadows = WallpaperShadow.class)
	public void wallpaperRowSetsTheScaledPicture() throws Exception {
		SaveExportActivity share = openFromEditor(new Intent());
		click(share, "Wallpaper");
		// The wallpaper is set asynchronously.
		await(() -> WallpaperShadow.bitmap != null);
		assertNotNull(WallpaperShadow.bitmap);
		// The 300x400 picture scaled to fit 640x640 becomes 480x640, so its longer side is 640.
		assertEquals(640, Math.max(WallpaperShadow.bitmap.getWidth(), WallpaperShadow.bitmap.getHeight()));
	}

	/** Facebook: the Facebook upload screen with the picture and the app's Facebook ids. */
	@Test
	public void facebookRowOpensTheUploadScreen() throws Exception {
		SaveExportActivity share = openFromEditor(new Intent());
		click(share, "Facebook");
		Intent upload = shadowOf(share).getNextStartedActivity();
		assertEquals("com.taldetor.facebook.upload.UploadToFacebookActivity", upload.getComponent().getClassName());
		assertEquals(share.getIntent().getData().getPath(), upload.getStringExtra("path"));
		assertEquals(share.getIntent().getStringExtra("fbAppId"), upload.getStringExtra("fbAppId"));
		assertEquals("Kids Frames", upload.getStringExtra("fbAppName"));
	}

	/** Picasa: sign in, the account's albums, the picked album receives the picture; the screen toasts success. */
	@Test
	public void picasaRowUploadsIntoThePickedAlbum() throws Exception {
		SaveExportActivity share = openFromEditor(new Intent());
		click(share, "Picasa");
		Intent intent = shadowOf(share).getNextStartedActivity();
		assertEquals("post", intent.getStringExtra("method"));
		Activity picasa = Robolectric.buildActivity(PicasaAuthAndAlbumsActivity.class, intent).setup().get();
		AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
		first(signIn.getWindow().getDecorView(), EditText.class).setText("kid.frames@gmail.com");
		signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView albums = (ListView) ((ViewGroup) picasa.findViewById(android.R.id.content)).getChildAt(0);
		await(() -> albums.getAdapter() != null);
		assertEquals("Holidays", albums.getAdapter().getItem(1));
		// Counted first so uploads already in this album from other tests don't matter. The new
		// one is expected at index before.
		int before = PicasaSite.uploads("kid.frames@gmail.com", "5102").size();
		// Position 1 is the "Holidays" album checked above. Its uploads are read under id 5102.
		albums.performItemClick(null, 1, 1);
		await(picasa::isFinishing);
		List<byte[]> uploads = PicasaSite.uploads("kid.frames@gmail.com", "5102");
		assertEquals(before + 1, uploads.size());
		assertArrayEquals(Files.readAllBytes(new File(intent.getStringExtra("uploadedImgPath")).toPath()), uploads.get(before));
		assertEquals(Activity.RESULT_OK, shadowOf(picasa).getResultCode());
		// The result is handed back by hand so the share screen's result handling shows its toast.
		shadowOf(share).receiveResult(intent, shadowOf(picasa).getResultCode(), shadowOf(picasa).getResultIntent());
		waitForToast("Uploaded to Picasa.");
	}

	/** Post To FB Wall: WallPostActivity with the picture; its OK toasts success, a limit error says so. */
	@Test
	public void wallPostRowOpensWallPostAndToastsItsResult() throws Exception {
		SaveExportActivity share = openFromEditor(new Intent());
		click(share, "Post To FB Wall");
		Intent wall = shadowOf(share).getNextStartedActivity();
		assertEquals("com.taldetor.facebook.WallPostActivity", wall.getComponent().getClassName());
		assertEquals(share.getIntent().getData().getPath(), wall.getStringExtra("path"));
		assertEquals("Kids Frames", wall.getStringExtra("appName"));
		shadowOf(share).receiveResult(wall, Activity.RESULT_OK, new Intent());
		waitForToast("Success.");
		// An error message carrying "(#341)" is expected to map to the limit toast rather than a
		// generic one.
		shadowOf(share).receiveResult(wall, Activity.RESULT_CANCELED, new Intent().putExtra("errorMessage", "(#341) Feed action request limit reached"));
		waitForToast("You have reached your wall post limit.");
	}

	/** Publish To Gallery: the editor gives no Taldetor account, so the screen says one is needed. */
	@Test
	public void galleryRowWithoutTaldetorAccountToastsIt() throws Exception {
		SaveExportActivity share = openFromEditor(new Intent());
		click(share, "Publish To Gallery");
		waitForToast("You need to have Taldetor account for this feature.");
	}

	/** Publish To Gallery with a Taldetor account: the picture goes to the gallery, the success toast shows. */
	@Test
	public void galleryRowUploadsThePicture() throws Exception {
		// appUserId plus the "taldetor" provider make up the account. The expected upload names
		// user 1 as both profiles.
		SaveExportActivity share = openFromEditor(new Intent().putExtra("appUserId", 1).putExtra("socialProvider", "taldetor"));
		click(share, "Publish To Gallery");
		waitForToast("Your picture is in the gallery now.");
		assertTrue(StandIn.RECEIVED.toString(), StandIn.count("POST games.example/android/gallery/index.php?upload=1&fromProfileId=1&toProfileId=1&giftCategory=Kids") > 0);
	}

	/** A failed upload: the gallery refuses an account it does not know, the failure toast shows. */
	@Test
	public void galleryRowToastsAFailedUpload() throws Exception {
		// 404 is an account the gallery side refuses, which yields the failure path.
		SaveExportActivity share = openFromEditor(new Intent().putExtra("appUserId", 404).putExtra("socialProvider", "taldetor"));
		click(share, "Publish To Gallery");
		waitForToast("Upload to the gallery failed.");
	}

	/** Installed share apps from the kept list get a row that sends them the picture; other apps get none. */
	@Test
	public void shareAppRowSendsThePictureToTheApp() throws Exception {
		installShareApp("com.google.android.gm", "Gmail");
		// This package is not on the kept list, so it must get no row although it can take images.
		installShareApp("com.other.share", "Other");
		SaveExportActivity share = openFromEditor(new Intent());
		assertFalse(titles(share).contains("Other"));
		click(share, "Gmail");
		Intent send = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(new ComponentName("com.google.android.gm", "com.google.android.gm.Send"), send.getComponent());
		assertEquals("image/png", send.getType());
		assertEquals(share.getIntent().getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("My picture from Kids Frames", send.getStringExtra("subject"));
	}

	/** A cross-promoted app that is not installed: the install alert; Install pings the referrer and opens its page. */
	@Test
	public void crossPromoRowOpensTheInstallAlert() throws Exception {
		SaveExportActivity share = openFromEditor(new Intent());
		click(share, "PicsIn");
		// The referrer names the target as andrawing while the page's promoQuery names the
		// picsinstudio package; both are what this row sends.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Install PicsIn from Market, apply effects and have a fun.", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		Intent page = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("portal.example", page.getData().getHost());
		assertEquals("com.bramerel.picsinstudio", page.getData().getQueryParameter("promoQuery"));
		String ping = "GET adturns.com/taldetor/referrer.php?from=photo_kidsframes&to=andrawing&campaign=sin_share&action=1";
		await(() -> StandIn.count(ping) > 0);
		assertTrue(StandIn.RECEIVED.toString(), StandIn.count(ping) > 0);
	}

	/** Contact Icon: without the plugin the install prompt; with it, the plugin gets the picture. */
	@Test
	public void contactIconRowGoesToThePluginOrOffersIt() throws Exception {
		SaveExportActivity share = openFromEditor(new Intent());
		click(share, "Contact Icon");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("This feature using Taldetor Plugin"));
		// While the plugin is missing, only the prompt appears and nothing is started.
		assertNull(shadowOf(share).getNextStartedActivity());
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.taldetor.android.ui";
		// Installed while the screen is open, so the next click alone must take the plugin path.
		shadowOf(share.getPackageManager()).installPackage(plugin);
		click(share, "Contact Icon");
		Intent contact = shadowOf(share).getNextStartedActivity();
		assertEquals("com.taldetor.android.ui.contact.SET_AS_CONTACT_PHOTO_ACTION", contact.getAction());
		assertEquals("com.taldetor.android.ui.contact.SetAsContactActivity", contact.getComponent().getClassName());
		assertEquals(share.getIntent().getData(), contact.getData());
	}

	/** No network: the rows that need it toast so and open nothing. */
	@Test
	public void networkRowsWithoutNetworkToastIt() throws Exception {
		SaveExportActivity share = openFromEditor(new Intent());
		shadowOf((ConnectivityManager) share.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (String row : new String[] { "Facebook", "Flickr", "Picasa", "Post To FB Wall" }) {
			// Reset so the previous row's toast cannot satisfy the wait.
			ShadowToast.reset();
			click(share, row);
			waitForToast("No network connection. Please try again later.");
			// getNextStartedActivity consumes what it returns, so null here means this row started
			// nothing.
			assertNull(shadowOf(share).getNextStartedActivity());
		}
	}

	// ---- helpers

	/** The media store, as far as the media scanner connection uses it: it records the files it is asked to scan. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Synchronized because the scanner's calls and the test's reads may run on different
		 * threads.
		 */
		static final List<String> scanned = java.util.Collections.synchronizedList(new ArrayList<String>());

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Kept as text so tests can search it for the saved file's name.
			scanned.add(method + " " + arg + " " + extras);
			return new Bundle();
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * The wallpaper service: keeps the picture set. (Robolectric 4.18.1's own WallpaperManager shadow needs an SDK 36
	 * class and cannot load on SDK 35.)
	 */
	@Implements(WallpaperManager.class)
	public static class WallpaperShadow {
		/**
		 * Static so the test can read what the shadowed manager received.
		 */
		static Bitmap bitmap;

		@Implementation
		protected int setBitmap(Bitmap picture, Rect visibleCropHint, boolean allowBackup, int which) {
			bitmap = picture;
			return 1;
		}
	}

	/** Opens the share screen the way the editor does: a photo in a frame, then the editor's Save button. */
	public static SaveExportActivity openFromEditor(Intent more) throws Exception {
		// DCIM/kid.png is why DCIM shows up among the save folders.
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/kid.png");
		photo.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 160, 220));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Set before the editor is built, since it takes the picture from PhotoContext.
		PhotoContext.getContext().setOriginalImagePath(photo.getPath());
		FrameActivity editor = Robolectric.buildActivity(FrameActivity.class, new Intent().putExtra("frame", 0)).setup().get();
		editor.findViewById(com.taldetor.android.R.id.button_save_id).performClick();
		Intent intent = FirstActivityTest.nextStarted(editor);
		assertNotNull("the editor opened no share screen", intent);
		assertEquals(SaveExportActivity.class.getName(), intent.getComponent().getClassName());
		// Extras from more are added on top of the editor's and replace any with the same key.
		return Robolectric.buildActivity(SaveExportActivity.class, intent.putExtras(more)).setup().get();
	}

	/** An app with an ACTION_SEND image/* activity "<pkg>.Send". */
	private static void installShareApp(String pkg, String label) throws Exception {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName component = new ComponentName(pkg, pkg + ".Send");
		// The label becomes the row's title on the share screen.
		packages.addActivityIfNotPresent(component).nonLocalizedLabel = label;
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		// Without the DEFAULT category the activity would not match an implicit ACTION_SEND query.
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("image/*");
		packages.addIntentFilterForActivity(component, send);
	}

	private static List<String> titles(Activity share) {
		ListView list = (ListView) share.findViewById(R.id.export_list_view);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter. Items carry export_category_item_text, and
			// section headers carry export_category_text.
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.export_category_item_text);
			titles.add((text != null ? text : (TextView) row.findViewById(R.id.export_category_text)).getText().toString());
		}
		return titles;
	}

	/** Clicks the row with this title. */
	public static void click(Activity share, String title) {
		ListView list = (ListView) share.findViewById(R.id.export_list_view);
		int i = titles(share).indexOf(title);
		assertTrue("no row " + title, i >= 0);
		// Clicks a freshly built row view, not one attached to the list, then idles so the click's
		// posted work runs.
		list.getAdapter().getView(i, null, list).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// Depth-first in child order, giving the first match. Returns null if nothing matches.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = first(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void waitForToast(String text) throws InterruptedException {
		// Polls for up to 10 s and returns at the first match. Checks only the latest toast, so an
		// earlier one can be missed.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			if (text.equals(ShadowToast.getTextOfLatestToast())) {
				return;
			}
		}
		// On timeout this reports the latest toast's text against the one expected.
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}
}
