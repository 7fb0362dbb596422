package com.taldetor.android;

import android.util.Log;

/**
 * Logger of the whole library: all parts of a call are joined into one message logged under LOGTAG.
 * A trailing Throwable is logged as the exception. d and i log only while debugLogEnabled.
 */
public class L {

	public static String LOGTAG = "taldetor";
	public static boolean debugLogEnabled = false;

	public static void d(Object... parts) {
		if (debugLogEnabled) {
			Log.d(LOGTAG, message(parts), throwable(parts));
		}
	}

	public static void i(Object... parts) {
		if (debugLogEnabled) {
			Log.i(LOGTAG, message(parts), throwable(parts));
		}
	}

	/**
	 * w and e ignore debugLogEnabled and always log.
	 */
	public static void w(Object... parts) {
		Log.w(LOGTAG, message(parts), throwable(parts));
	}

	public static void e(Object... parts) {
		Log.e(LOGTAG, message(parts), throwable(parts));
	}

	private static Throwable throwable(Object[] parts) {
		// Only the last part is checked; a Throwable earlier in the list is appended as text.
		if (parts.length > 0 && parts[parts.length - 1] instanceof Throwable) {
			return (Throwable) parts[parts.length - 1];
		}
		return null;
	}

	private static String message(Object[] parts) {
		// No separators are added: d("a", 1, ex) logs "a1" with ex attached.
		int count = throwable(parts) != null ? parts.length - 1 : parts.length;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
