package com.taldetor.android.util;

import android.os.Build;

/**
 * Reads public static fields by name, so that constants missing on old API levels (e.g. Build.VERSION.SDK_INT
 * before API 4) can be asked for without failing.
 */
public class ReflectionUtils {

	/**
	 * 0 when the field is missing.
	 */
	public static Integer getStaticFieldAsInteger(Class clazz, String fieldName) {
		// getInt(null) reads a static int field; a missing field, a field of another type or an
		// instance field all throw and give 0.
		try {
			return clazz.getField(fieldName).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getStaticFieldAsString(Class clazz, String fieldName) {
		Object value = getStaticFieldValue(clazz, fieldName);
		return value != null ? value.toString() : null;
	}

	/**
	 * null when the field is missing.
	 */
	public static Object getStaticFieldValue(Class clazz, String fieldName) {
		try {
			return clazz.getField(fieldName).get(null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Where SDK_INT does not exist this returns 0, so isApiMoreThan4 is false there.
	 */
	public static int getSdkInt() {
		return getStaticFieldAsInteger(Build.VERSION.class, "SDK_INT");
	}

	public static boolean isApiMoreThan4() {
		return getSdkInt() > 4;
	}
}
