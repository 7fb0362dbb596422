/*
 * Persists one JSON object or array per key as a private file in the app's internal storage, with
 * the key used as the file name. Readers load the whole file and parse it, and fall back to the
 * caller's default when the file is missing, empty or unparsable. Writers serialize as UTF-8, and
 * a null value deletes the file instead.
 */
package com.taldetor.android.util;

import android.content.Context;

import com.taldetor.android.L;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonPersister {
	
	private static final String LOG_TAG = JsonPersister.class.getSimpleName() + " - ";
	
	public JSONObject getJsonObjForKey(Context context, String key, JSONObject defaultValue) {

		JSONObject json = defaultValue;

		// Every exception, including a missing file or a JSON syntax error, is swallowed, so the
		// result stays defaultValue.
		try (FileInputStream fis = context.openFileInput(key)) {
			byte[] bytes = new byte[fis.available()];

			fis.read(bytes);
			fis.close();

			String jsonFileString = new String(bytes);

			// An empty file counts as absent and returns defaultValue instead of failing in the
			// parser.
			if (jsonFileString != null && jsonFileString.length() > 0) {
				json = new JSONObject(jsonFileString);
			} else {
				json = defaultValue;
			}

		} catch (Exception e) {
		}

		return json;
	}

	public boolean putJsonObjForKey(Context context, String key, JSONObject jsonValue) {
		
		boolean result = false;

		// Null means remove: the file is deleted and true is returned even when no file existed.
		if (jsonValue == null) {
			context.deleteFile(key);
			return true;
		}

		// MODE_PRIVATE replaces any earlier content for this key, so each put stores the whole
		// value anew.
		try (FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE)) {
			
			String stringToWrite = jsonValue.toString();
			
			fos.write(stringToWrite.getBytes("UTF-8"));
			fos.close();

			result = true;
		} catch (Exception e) {
			L.e(LOG_TAG, "putJsonForKey() failed", e);
			e.printStackTrace();
		}

		return result;
	}
	
	public JSONArray getJsonArrayForKey(Context context, String key, JSONArray defaultValue) {

		JSONArray json = defaultValue;

		try (FileInputStream fis = context.openFileInput(key)) {
			byte[] bytes = new byte[fis.available()];

			fis.read(bytes);
			fis.close();

			String jsonFileString = new String(bytes);

			if (jsonFileString != null && jsonFileString.length() > 0) {
				json = new JSONArray(jsonFileString);
			} else {
				json = defaultValue;
			}

		} catch (Exception e) {
		}

		return json;
	}

	public boolean putJsonArrayForKey(Context context, String key, JSONArray jsonValue) {
		boolean result = false;

		// Same rule as putJsonObjForKey: null deletes the stored file and reports success.
		if (jsonValue == null) {
			context.deleteFile(key);
			return true;
		}

		try (FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE)) {
			fos.write(jsonValue.toString().getBytes("UTF-8"));
			fos.close();
			result = true;
		} catch (UnsupportedEncodingException e) {
			L.e(LOG_TAG, "putJsonForKey() failed", e);
			return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
}
