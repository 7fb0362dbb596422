package com.taldetor.android.photo;

import static com.taldetor.android.promo.PromoActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.photo.kidsframes.FirstActivityTest;
import com.taldetor.android.ui.share.SaveExportActivity;

import standin.StandIn;
import standin.StartApp;

/**
 * The editor, reached from the start screen: gallery photo, frame 6 (blue, built in).
 * The photo and the frame are both 480x640, so a point of the photo and of the frame share coordinates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameActivityTest {

	private static final int RED = Color.RED;

	@Before
	public void device() {
		StandIn.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Idling the main looper runs the posted layout and drawing work before any pixels are read.
	 */
	private static Activity openEditor() throws Exception {
		Activity editor = Robolectric.buildActivity(FrameActivity.class, SelectFrameActivityTest.chooseFrame(5)).setup().get();
		ShadowLooper.idleMainLooper();
		return editor;
	}

	/** Picks an effect in SelectEffectActivity (list position) and returns to the editor with it. */
	private static void effect(Activity editor, int position) {
		editor.findViewById(R.id.button_effects_id).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivity();
		Activity list = Robolectric.buildActivity(SelectEffectActivity.class, pick).setup().get();
		((ListView) list.findViewById(R.id.effectsList)).performItemClick(null, position, position);
		assertTrue(list.isFinishing());
		shadowOf(editor).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** Moves the effect's slider as the user would. */
	private static void slide(Activity editor, int progress) {
		// The effect's slider is the first child of the seek panel.
		ViewGroup panel = (ViewGroup) editor.findViewById(R.id.seek_panel_id);
		((SeekBar) panel.getChildAt(0)).setProgress(progress);
	}

	private static View frameView(Activity editor) {
		return ((ViewGroup) editor.findViewById(R.id.framePanelId)).getChildAt(0);
	}

	/** The size the editor shows the frame (and photo) at: it fits the screen less 50 px. */
	private static float scale() {
		// Example: a 1080 x 1330 screen gives min(1080/480 = 2.25, 1280/640 = 2.0) = 2.0.
		return Math.min(SinContext.getContext().getScreenWidth() / 480f, (SinContext.getContext().getScreenHeight() - 50) / 640f);
	}

	/** The colour the editor shows at point (x, y) of the photo (and frame). */
	private static int pixel(Activity editor, int x, int y) {
		int sw = SinContext.getContext().getScreenWidth(), sh = SinContext.getContext().getScreenHeight() - 50;
		float f = scale();
		// The bitmap spans the whole screen height (sh + 50), so the centred frame always fits
		// inside it.
		Bitmap shown = Bitmap.createBitmap(sw, sh + 50, Bitmap.Config.ARGB_8888);
		frameView(editor).draw(new Canvas(shown));
		return shown.getPixel((sw - (int) (480 * f)) / 2 + (int) (x * f), (sh - (int) (640 * f)) / 2 + (int) (y * f));
	}

	private static int centre(Activity editor) {
		return pixel(editor, 240, 320);
	}

	private static void assertGrey(int c) {
		// Grey means equal red, green and blue, which is what Black & White leaves.
		assertTrue(Integer.toHexString(c), Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
	}

	/** Colours: every colour effect changes the photo, undo takes the last one back, Original clears them. */
	@Test
	public void effectsRecolourThePhotoUndoAndOriginalRestoreIt() throws Exception {
		Activity editor = openEditor();
		// (240, 320) is red: the sun covers only x 50..170, y 60..180, and the grass starts at y
		// 520.
		assertEquals(RED, centre(editor));

		effect(editor, 5);
		assertEquals("Black & White", ((TextView) editor.findViewById(R.id.effect_text_id)).getText().toString());
		assertGrey(centre(editor));
		editor.findViewById(R.id.button_undo_id).performClick();
		assertEquals(RED, centre(editor));

		effect(editor, 7);
		int inverted = centre(editor);
		assertTrue(Integer.toHexString(inverted), Color.red(inverted) == 0 && Color.green(inverted) > 150 && Color.blue(inverted) > 200);
		effect(editor, 9);
		assertNotEquals(inverted, centre(editor));
		effect(editor, 10);
		// Position 10 clears every effect and returns the unedited red.
		assertEquals(RED, centre(editor));

		// Saturation, brightness, contrast, hue, colorize: the slider changes the photo, undo restores it.
		for (int position : new int[] { 2, 3, 4, 6, 8 }) {
			effect(editor, position);
			slide(editor, 20);
			// The effect's title is the assertion message, so a failure names the effect.
			assertNotEquals(Effects.titles[position], RED, centre(editor));
			editor.findViewById(R.id.button_undo_id).performClick();
			assertEquals(Effects.titles[position], RED, centre(editor));
		}
	}

	/** Geometry: the zoom slider, the photo dragged by touch under the frame, rotation by 10 degrees. */
	@Test
	public void photoZoomsMovesAndRotatesUnderTheFrame() throws Exception {
		Activity editor = openEditor();
		assertEquals("Zoom", ((TextView) editor.findViewById(R.id.effect_text_id)).getText().toString());
		assertEquals(RED, pixel(editor, 80, 300));
		slide(editor, 25);
		// At slider 25 the photo no longer reaches (80, 300), and the pixel there is fully
		// transparent (0).
		assertEquals(0, pixel(editor, 80, 300));
		slide(editor, 50);
		// 50 is the slider value at which the photo is back at its starting size.
		assertEquals(RED, pixel(editor, 80, 300));

		// The sun (110, 120) follows the finger: 61 x 91 photo pixels right and down.
		assertEquals(RED, pixel(editor, 171, 211));
		View photo = frameView(editor);
		long now = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// The finger moves in screen pixels; multiplying by scale() makes the move 61 x 91 photo
		// pixels.
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100 + 61 * scale(), 200 + 91 * scale(), 0));
		assertEquals(Color.YELLOW, pixel(editor, 171, 211));

		effect(editor, 1);
		int before = pixel(editor, 171, 211);
		editor.findViewById(R.id.reduButtonId).performClick();
		editor.findViewById(R.id.reduButtonId).performClick();
		// Two presses of reduButtonId turn the photo far enough to move the sun off the point. Two
		// undos must bring back exactly the same pixel.
		assertNotEquals(before, pixel(editor, 171, 211));
		editor.findViewById(R.id.undoButtonId).performClick();
		editor.findViewById(R.id.undoButtonId).performClick();
		assertEquals(before, pixel(editor, 171, 211));
	}

	/** Preview composes frame over the edited photo at the frame's size; Share and Save open the share screen with it. */
	@Test
	public void previewShowsTheCompositeAndShareOpensTheShareScreen() throws Exception {
		Activity editor = openEditor();
		effect(editor, 6);
		// Saves a screenshot of the editor, to the path in the "editor.file" property or to
		// target/editor.png.
		StartApp.shoot(editor.getWindow().getDecorView(), new File(System.getProperty("editor.file", "target/editor.png")));
		int hue = centre(editor);

		editor.findViewById(R.id.button_preview_id).performClick();
		assertTrue(FrameActivity.isOpenPreviewDialog);
		View body = editor.findViewById(R.id.preview_window_body_id);
		// The preview body becomes visible only once the composite has been written.
		await(() -> body.getVisibility() == View.VISIBLE);
		Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.img)).getDrawable()).getBitmap();
		File composite = new File(PhotoContext.getContext().getRecentImagePath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "KidsFrames/recent"), composite.getParentFile());
		assertTrue(composite.getName().endsWith(".png"));
		Bitmap saved = BitmapFactory.decodeFile(composite.getPath());
		assertTrue(saved.sameAs(shown));
		assertEquals(480, saved.getWidth());
		assertEquals(640, saved.getHeight());
		// (10, 10) lies on the frame, opaque blue, drawn over the photo.
		assertEquals(0xFF1E88E5, saved.getPixel(10, 10));
		int c = saved.getPixel(240, 320);
		// The composite is at 1:1 while the screen shows the photo scaled, so each channel may
		// differ by up to 3.
		assertTrue(Integer.toHexString(c) + " " + Integer.toHexString(hue), Math.abs(Color.red(c) - Color.red(hue)) < 4
				&& Math.abs(Color.green(c) - Color.green(hue)) < 4 && Math.abs(Color.blue(c) - Color.blue(hue)) < 4);

		editor.findViewById(R.id.shareButtonId).performClick();
		assertFalse(FrameActivity.isOpenPreviewDialog);
		Intent share = shadowOf(editor).getNextStartedActivity();
		assertEquals(SaveExportActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(composite.getPath(), share.getData().getPath());
		for (String extra : new String[] { "fApiKey", "fApiSecret", "fbAppId", "fbAppName" }) {
			// The share screen gets Flickr and Facebook credentials, and each of them must be
			// non-empty.
			assertTrue(extra, share.getStringExtra(extra).length() > 0);
		}

		editor.findViewById(R.id.button_save_id).performClick();
		// Save starts the share screen later, so nextStarted waits for it.
		share = FirstActivityTest.nextStarted(editor);
		assertEquals(SaveExportActivity.class.getName(), share.getComponent().getClassName());
		assertTrue(new File(share.getData().getPath()).isFile());
	}

	/** A screen bigger than the frame (shown at more than 1:1): the composite still has the photo at the frame's scale. */
	@Test
	public void compositeFromAScreenBiggerThanTheFrame() throws Exception {
		Intent open = SelectFrameActivityTest.chooseFrame(5);
		// SinContext keeps the screen size it read at the app's start; this device is 800 x 1330.
		SinContext sin = SinContext.getContext();
		int width = sin.getScreenWidth(), height = sin.getScreenHeight();
		// On 800 x 1330 the scale is min(800/480 ≈ 1.67, 1280/640 = 2.0) ≈ 1.67, which is more
		// than 1:1.
		sin.setScreenWidth(800);
		sin.setScreenHeight(1330);
		try {
			Activity editor = Robolectric.buildActivity(FrameActivity.class, open).setup().get();
			editor.findViewById(R.id.button_save_id).performClick();
			FirstActivityTest.nextStarted(editor);
		} finally {
			sin.setScreenWidth(width);
			sin.setScreenHeight(height);
		}
		Bitmap saved = BitmapFactory.decodeFile(PhotoContext.getContext().getRecentImagePath());
		// The sun stays at (110, 120), in photo coordinates, so the screen scale does not leak
		// into the composite.
		assertEquals(Color.YELLOW, saved.getPixel(110, 120));
		assertEquals(RED, saved.getPixel(240, 320));
		assertEquals(0xFF1E88E5, saved.getPixel(10, 10));
	}
}
