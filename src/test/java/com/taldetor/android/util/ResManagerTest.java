package com.taldetor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class ResManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Strings, drawables and arrays are found by name in the app's own resources. */
	@Test
	public void findsResourcesByName() {
		assertEquals("Kids Frames", context.getString(ResManager.getResStringId(context, "app_name")));
		assertNotNull(context.getResources().getDrawable(ResManager.getResDrawableId(context, "loading")));
		assertTrue(context.getResources().getStringArray(ResManager.getResArrayId(context, "dialog_exit")).length >= 2);
		assertTrue(ResManager.isResIdExists(context, ResManager.STRING, "app_name_short"));
		assertEquals(ResManager.getResStringId(context, "app_type"), ResManager.getResId(context, ResManager.STRING, "app_type"));
	}

	/** A name the app lacks gives 0 (or "absent"); the strict lookup fails with AssertionError. */
	@Test
	public void missingNameGivesZeroOrAssertionError() {
		assertEquals(0, ResManager.getResStringId(context, "msg_no_network_description"));
		assertEquals(0, ResManager.getResDrawableId(context, "no_such_picture"));
		assertEquals(0, ResManager.getResArrayId(context, "no_such_list"));
		assertFalse(ResManager.isResIdExists(context, ResManager.DRAWABLE, "no_such_picture"));
		assertFalse(ResManager.isResIdExists(context, "no_such_category", "app_name"));
		try {
			ResManager.getResId(context, ResManager.STRING, "no_such_text");
			fail();
		} catch (AssertionError expected) {
		}
	}
}
