package com.taldetor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class JsonPersisterTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final JsonPersister persister = new JsonPersister();

	/** An object and an array are kept under their keys and read back; null removes them. */
	@Test
	public void putGetAndDeleteObjectAndArray() throws Exception {
		JSONObject fallback = new JSONObject();
		assertSame(fallback, persister.getJsonObjForKey(context, "settings", fallback));

		assertTrue(persister.putJsonObjForKey(context, "settings", new JSONObject("{\"name\":\"Ünal\",\"n\":3}")));
		assertTrue(persister.putJsonArrayForKey(context, "apps", new JSONArray("[{\"app_uid\":\"a\"},2]")));
		assertEquals("Ünal", persister.getJsonObjForKey(context, "settings", null).getString("name"));
		assertEquals(3, persister.getJsonObjForKey(context, "settings", null).getInt("n"));
		assertEquals("a", persister.getJsonArrayForKey(context, "apps", null).getJSONObject(0).getString("app_uid"));

		assertTrue(persister.putJsonObjForKey(context, "settings", null));
		assertTrue(persister.putJsonArrayForKey(context, "apps", null));
		assertNull(persister.getJsonObjForKey(context, "settings", null));
		assertNull(persister.getJsonArrayForKey(context, "apps", null));
	}

	/** A write that cannot be made is reported as failed, for objects and arrays alike. */
	@Test
	public void failedWriteReturnsFalse() throws Exception {
		new File(context.getFilesDir(), "blocked").mkdirs();
		assertFalse(persister.putJsonObjForKey(context, "blocked", new JSONObject()));
		assertFalse(persister.putJsonArrayForKey(context, "blocked", new JSONArray()));
	}

	/** JSON turns into nested maps and lists (JSON null into null), and a map back into JSON. */
	@Test
	public void mapAndJsonConvert() throws Exception {
		HashMap map = JsonUtils.toMapWithThrows(new JSONObject("{\"a\":{\"b\":[1,{\"c\":null}]},\"d\":\"e\"}"));
		ArrayList list = (ArrayList) ((HashMap) map.get("a")).get("b");
		assertEquals(1, list.get(0));
		assertTrue(((HashMap) list.get(1)).containsKey("c"));
		assertNull(((HashMap) list.get(1)).get("c"));

		assertEquals("e", JsonUtils.toJson(map).getString("d"));
		assertEquals(1, JsonUtils.toJson(map).getJSONObject("a").getJSONArray("b").getInt(0));
	}
}
