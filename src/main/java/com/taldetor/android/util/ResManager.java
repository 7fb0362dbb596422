package com.taldetor.android.util;

import android.content.Context;

import com.taldetor.android.L;

/**
 * Resource ids are looked up by name through reflection on the app's generated R inner classes, so
 * a wrong name or category yields 0 or an error at run time rather than a compile error.
 */
public class ResManager {
	public static final String DRAWABLE = "drawable";
	public static final String STRING = "string";
	private static final String TAG = "ResManager - ";
	/**
	 * Return if resource id from Resources class exist
	 * @param categoryName ("drawable" | "string" | ...)
	 */
	public static boolean isResIdExists(Context context, String categoryName, String resourceName) {
		boolean res = false;
		try {
			// Only ClassNotFoundException is caught here; a category with no R inner class returns
			// false, and an id of 0 counts as absent.
			Class r = Class.forName(context.getPackageName() + ".R$" + categoryName);
			int id = ReflectionUtils.getStaticFieldAsInteger(r, resourceName);
			res = id != 0;
		} catch (ClassNotFoundException e) {
		}
		return res;
	}

	/**
	 * Unlike the other lookups this never returns 0: a missing class, a missing field or a zero id
	 * all end in AssertionError.
	 */
	public static int getResId(Context context, String categoryName, String resourceName) {
		try {
			String packageName = context.getPackageName();
			Class r = Class.forName(packageName + ".R$" + categoryName);
			int id = ReflectionUtils.getStaticFieldAsInteger(r, resourceName);
			if (id == 0)
				throw new AssertionError();
			L.d(TAG, packageName, ".R.", categoryName, resourceName, "=", id);
			return id;
		} catch (Exception e) {
			// Any failure, including the AssertionError for a zero id above, is rethrown as a new
			// AssertionError without the cause attached.
			throw new AssertionError();
		}

	}
	
	/**
	 * Returns 0 when R$string cannot be loaded; callers must treat 0 as "not found".
	 */
	public static int getResStringId(Context context, String resourceName){
		int id = 0;
		try {
			Class r = Class.forName(context.getPackageName() + ".R$string");
			id = ReflectionUtils.getStaticFieldAsInteger(r, resourceName);
			L.d(TAG, "R.string.", resourceName, " is ", id);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			L.e(TAG, L.LOGTAG, "R.string." + resourceName, e);
		}
		return id;
	}
	
	/**
	 * Returns 0 when R$drawable cannot be loaded, and passing that 0 on to Resources.getDrawable
	 * fails there.
	 */
	public static int getResDrawableId(Context context, String resourceName){
		int id = 0;
		try {
			Class r = Class.forName(context.getPackageName() + ".R$drawable");
			id = ReflectionUtils.getStaticFieldAsInteger(r, resourceName);
			L.d(TAG, "R.drawable.", resourceName, " is ", id);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			L.e(TAG, L.LOGTAG, "R.drawable." + resourceName, e);
		}
		return id;
	}
	
	public static int getResArrayId(Context context, String resourceName){
		int id = 0;
		try {
			Class r = Class.forName(context.getPackageName() + ".R$array");
			id = ReflectionUtils.getStaticFieldAsInteger(r, resourceName);
			L.d(TAG, "R.array.", resourceName, " is ", id);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			L.e(L.LOGTAG, "R.array." + resourceName, e);
		}
		return id;
	}
	
}
