package com.taldetor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.bramerel.kidsframes.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.widget.SinImageButton2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeManagerTest {

	private Application app;
	private ThemeManager theme;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		theme = new ThemeManager(app);
	}

	/**
	 * Pixel (1,1) lies inside the 4x4 single-colour bitmaps that themeZip writes, so any pixel
	 * shows the whole picture's colour. The cast fails if the drawable is not a BitmapDrawable.
	 */
	private static int colorOf(Drawable d) {
		return ((BitmapDrawable) d).getBitmap().getPixel(1, 1);
	}

	/** Writes a theme zip where the code looks for themes: <sdcard>/PlayGameSite/puzzle/<name>. */
	private static File themeZip(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "PlayGameSite/puzzle/" + name);
		// The folders may not exist on a fresh SD card, and FileOutputStream does not create
		// parent folders.
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		String[] entries = { "button.png", "button_pressed.png" };
		int[] colors = { Color.RED, Color.BLUE };
		for (int i = 0; i < entries.length; i++) {
			Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
			b.eraseColor(colors[i]);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// PNG is lossless, so RED and BLUE decode back exactly and colorOf can be compared
			// with assertEquals.
			b.compress(Bitmap.CompressFormat.PNG, 100, png);
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(png.toByteArray());
			zip.closeEntry();
		}
		zip.putNextEntry(new ZipEntry("colors.xml"));
		zip.write("<resources><color name=\"text\">#ffffff</color></resources>".getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		return file;
	}

	/** The default source gives the app's own drawable for a file name. */
	@Test
	public void defaultSourceResolvesDrawableByName() {
		Drawable d = theme.getDrawableByName("effect_sepia.png");
		Bitmap expected = BitmapFactory.decodeResource(app.getResources(), R.drawable.effect_sepia);
		assertTrue(((BitmapDrawable) d).getBitmap().sameAs(expected));
	}

	/** A theme zip is read by entry name and its pictures are kept once read; an entry it lacks gives null. */
	@Test
	public void themeZipEntriesAreReadAndCached() throws Exception {
		File zip = themeZip("bright.zip");
		theme.setSource("bright.zip");
		assertEquals(Color.RED, colorOf(theme.getDrawableByName("button.png")));
		assertNull(theme.getDrawableByName("missing.png"));

		// With the file gone, the second read can only come from pictures kept in memory.
		zip.delete();
		assertEquals(Color.RED, colorOf(theme.getDrawableByName("button.png")));
	}

	/** The themed button shows its normal picture, and its pressed one while pressed. */
	@Test
	public void themedButtonShowsNormalAndPressedPictures() throws Exception {
		themeZip("bright.zip");
		theme.setSource("bright.zip");
		// The button must be built while the test theme is current. The app's theme is put back
		// right after, so nothing later runs with the test theme.
		ThemeManager appTheme = SinContext.getContext().getTheme();
		SinContext.getContext().setTheme(theme);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SinImageButton2 button = new SinImageButton2(activity);
		SinContext.getContext().setTheme(appTheme);
		button.setImageResourceNormal("button.png");
		button.setImageResourcePressed("button_pressed.png");
		Canvas canvas = new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));

		// onDraw picks the picture for the current pressed state, so it runs after each state
		// change and before getDrawable is read.
		button.onDraw(canvas);
		assertEquals(Color.RED, colorOf(button.getDrawable()));
		button.setPressed(true);
		button.onDraw(canvas);
		assertEquals(Color.BLUE, colorOf(button.getDrawable()));
	}
}
