package com.taldetor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.Environment;

import com.bramerel.kidsframes.R;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	/** On a new device, drawables packed into <sdcard>/puzzle/<pref>-<tiles>-0.zip are counted and the zip is valid; more can be added to it. */
	@Test
	public void packCountValidateAndAddDrawables() throws Exception {
		ZipUtils.packDrawablesToZip(context, "cat", "4", new int[] { R.drawable.frame_1, R.drawable.frame_2 });
		// Counting goes by file suffix. Drawables are stored as .jpg, so asking for .png finds
		// none.
		assertEquals(2, ZipUtils.numberOfFilesInZip("cat-4-0.zip", ".jpg"));
		assertEquals(0, ZipUtils.numberOfFilesInZip("cat-4-0.zip", ".png"));
		assertTrue(ZipUtils.isZipValid("puzzle/", "cat-4-0.zip"));

		// This adds to the same cat-4-0.zip: the count goes from 2 to 3, and the first entries
		// stay.
		ZipUtils.addDrawablesToZip2(context, "cat", "4", new int[] { R.drawable.frame_3 });
		assertEquals(3, ZipUtils.numberOfFilesInZip("cat-4-0.zip", ".jpg"));
		ZipFile zip = new ZipFile(new File(Environment.getExternalStorageDirectory(), "puzzle/cat-4-0.zip"));
		assertNotNull(zip.getEntry("frame_1.jpg"));
		// The entry holds as many bytes as the raw resource stream reports available, so the
		// resource goes in unchanged.
		assertEquals(context.getResources().openRawResource(R.drawable.frame_3).available(), zip.getEntry("frame_3.jpg").getSize());
		zip.close();
	}

	/** An archive without entries, or no archive at all, is not valid and counts nothing. */
	@Test
	public void emptyOrMissingZipIsInvalid() throws Exception {
		// Closing a ZipOutputStream that was given no entries writes an archive with zero entries.
		new ZipOutputStream(new FileOutputStream(Utils.getFileFromSdCard("puzzle/", "empty.zip"))).close();
		assertFalse(ZipUtils.isZipValid("puzzle/", "empty.zip"));
		assertEquals(0, ZipUtils.numberOfFilesInZip("empty.zip", ".jpg"));
		// none.zip is never written.
		assertFalse(ZipUtils.isZipValid("puzzle/", "none.zip"));
	}
}
