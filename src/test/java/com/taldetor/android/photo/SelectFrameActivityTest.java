package com.taldetor.android.photo;

import static com.taldetor.android.promo.PromoActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;

import com.taldetor.android.R;
import com.taldetor.android.photo.frame.Frame;
import com.taldetor.android.photo.kidsframes.FirstActivityTest;

import standin.Site;
import standin.StandIn;

/** The frame grid and the download rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectFrameActivityTest {

	/**
	 * The prefix of each frame download recorded in StandIn.RECEIVED: method, host and path.
	 */
	private static final String FRAMES = "GET downloads.example/android/photo/kidsframes/";

	@Before
	public void device() {
		StandIn.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The intent that opens the frame grid, from the start screen with a photo picked in the gallery. */
	static Intent gridIntent() throws Exception {
		// Goes through the start screen's gallery flow, so PhotoContext holds a photo before the
		// grid opens.
		return FirstActivityTest.pickFromGallery(Uri.fromFile(FirstActivityTest.photo()));
	}

	static void tap(Activity grid, int position) {
		((GridView) grid.findViewById(R.id.frameGrid)).performItemClick(null, position, position);
	}

	/** Taps a frame and gives the editor intent the grid starts. */
	static Intent chooseFrame(int position) throws Exception {
		Activity grid = Robolectric.buildActivity(SelectFrameActivity.class, gridIntent()).setup().get();
		tap(grid, position);
		// nextStarted polls, because a downloaded frame opens the editor only after the download.
		return FirstActivityTest.nextStarted(grid);
	}

	private static File cached(int n) {
		// Cached frames are stored as frame_n, with no extension.
		return new File(Environment.getExternalStorageDirectory(), "KidsFrames/download/frame_" + n);
	}

	/** 131 icons, downloadable ones badged; a built-in frame opens the editor at once; Back closes the grid. */
	@Test
	public void builtInFrameOpensTheEditor() throws Exception {
		Intent open = gridIntent();
		Activity grid = Robolectric.buildActivity(SelectFrameActivity.class, open).setup().get();
		GridView cells = (GridView) grid.findViewById(R.id.frameGrid);
		assertEquals(131, cells.getAdapter().getCount());
		// A built-in cell has only its icon; a downloadable cell has a badge as its second child.
		assertEquals(1, ((ViewGroup) cells.getAdapter().getView(10, null, cells)).getChildCount());
		assertEquals(2, ((ViewGroup) cells.getAdapter().getView(11, null, cells)).getChildCount());

		tap(grid, 10);
		Intent editor = shadowOf(grid).getNextStartedActivity();
		assertEquals(FrameActivity.class.getName(), editor.getComponent().getClassName());
		// For a built-in frame the "frame" extra equals the grid position.
		assertEquals(10, editor.getIntExtra("frame", 0));
		assertTrue(grid.isFinishing());

		Activity again = Robolectric.buildActivity(SelectFrameActivity.class, open).setup().get();
		again.findViewById(R.id.backId).performClick();
		assertTrue(again.isFinishing());
	}

	/** The index rule: position 12 downloads frame_2.png, caches it as frame_2 and opens the editor with frame -1. */
	@Test
	public void downloadableFrameIsFetchedCachedAndOpened() throws Exception {
		Activity grid = Robolectric.buildActivity(SelectFrameActivity.class, gridIntent()).setup().get();
		// From position 11 on, position p is frame_(p - 10): 12 is frame_2, 17 is frame_7, 30 is
		// frame_20.
		tap(grid, 12);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());

		Intent editor = FirstActivityTest.nextStarted(grid);
		assertEquals(FrameActivity.class.getName(), editor.getComponent().getClassName());
		// Frame -1 makes the editor use Frame.downloadedBitmap.
		assertEquals(-1, editor.getIntExtra("frame", 0));
		assertTrue(StandIn.RECEIVED.contains(FRAMES + "frame_2.png"));
		assertArrayEquals(Files.readAllBytes(new File(Site.DATA, "www/downloads.example/android/photo/kidsframes/frame_2.png").toPath()),
				Files.readAllBytes(cached(2).toPath()));
		assertEquals(480, Frame.downloadedBitmap.getWidth());
		assertFalse(Robolectric.buildActivity(FrameActivity.class, editor).setup().get().isFinishing());
		assertNull(shadowOf(grid).getDialogById(SelectFrameActivity.DIALOG_PROGRESS));
	}

	/** A frame found in the cache opens without a request (frame_7 is not on the server). */
	@Test
	public void cachedFrameIsNotDownloadedAgain() throws Exception {
		File cache = cached(7);
		cache.getParentFile().mkdirs();
		// Any 480 x 640 image will do as the cached frame_7. frame_3's bytes are used because
		// frame_7 is not on the server.
		Files.copy(new File(Site.DATA, "www/downloads.example/android/photo/kidsframes/frame_3.png").toPath(), cache.toPath());

		Intent editor = chooseFrame(17);

		assertEquals(-1, editor.getIntExtra("frame", 0));
		assertFalse(StandIn.RECEIVED.contains(FRAMES + "frame_7.png"));
		assertEquals(640, Frame.downloadedBitmap.getHeight());
	}

	/** A frame the server does not have shows the no-connection dialog; Close removes it and the grid stays. */
	@Test
	public void failedDownloadShowsTheNoConnectionDialog() throws Exception {
		Activity grid = Robolectric.buildActivity(SelectFrameActivity.class, gridIntent()).setup().get();
		tap(grid, 30);
		// Waits until the progress dialog has been replaced by the result dialog.
		await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(grid.getString(R.string.msg_error_downloading), shadowOf(failed).getTitle());
		assertTrue(StandIn.RECEIVED.contains(FRAMES + "frame_20.png"));
		failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(failed.isShowing());
		assertFalse(grid.isFinishing());
		assertNull(shadowOf(grid).getNextStartedActivity());
	}

	/** Cancelling the progress dialog while the connection is being made drops the download: nothing fetched or opened. */
	@Test
	public void cancelBeforeTheDownloadDropsIt() throws Exception {
		Activity grid = Robolectric.buildActivity(SelectFrameActivity.class, gridIntent()).setup().get();
		final CountDownLatch cancelled = new CountDownLatch(1);
		// Holds the thread that is connecting. The array is also the monitor the two threads wait
		// and notify on.
		final Thread[] worker = { null };
		ProxySelector system = ProxySelector.getDefault();
		// A slow network: connecting to the frame server takes until the user has cancelled.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only the frame host is held; every other host connects at once.
				if (uri.getHost().equals("downloads.example")) {
					synchronized (worker) {
						worker[0] = Thread.currentThread();
						worker.notifyAll();
					}
					try {
						// Waits at most 10 s. On timeout or interrupt the connection goes ahead
						// without a proxy.
						cancelled.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			tap(grid, 13);
			// Waits until the worker is inside select, so the cancel arrives while the connection
			// is being made.
			synchronized (worker) {
				if (worker[0] == null) {
					worker.wait(10000);
				}
			}
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.cancel();
			// Runs the cancel listener before the worker is released.
			ShadowLooper.idleMainLooper();
			cancelled.countDown();
			// Joins the worker so that whatever it does after being released has finished before
			// the assertions.
			worker[0].join(10000);
		} finally {
			// Restored in finally, so later tests connect normally.
			ProxySelector.setDefault(system);
		}
		// Runs anything the worker posted to the UI thread.
		ShadowLooper.idleMainLooper();
		assertFalse(StandIn.RECEIVED.contains(FRAMES + "frame_3.png"));
		assertFalse(cached(3).exists());
		assertNull(shadowOf(grid).getNextStartedActivity());
		assertFalse(grid.isFinishing());
	}
}
