/*
 * Keeps user settings and install state in static fields backed by a private preferences file
 * named "sinPref_" plus the app_name_short string. loadPreferences reads the stored values and
 * compares the stored version code with the installed one to set freshInstall and updateInstall.
 * storePreferences writes the fields back with the current version code, so the next load treats
 * this version as already stored. loadPreferences also pushes the adsence_keywords string into
 * SinContext.
 */
package com.taldetor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.taldetor.android.util.ResManager;

public class SinPreferenceManager {

	public static boolean freshInstall = false;
	public static boolean updateInstall = false;	
	public static boolean isLoaded = false;
	public static int versionCode = 0;
	
	public static int appUserId = -1;
	public static int storedVersionCode = 0;
	public static boolean soundOn = true;
	public static boolean hintOn = true;
	public static boolean fan = false;
	public static String accountEmail = "none";
	public static String accountName = "guest";
	public static int registeredUsers = 0;
	public static int fanUsers = 0;
	
	public static SharedPreferences getPreference(Context context) {
		
		// Builds the same file name that loadPreferences and storePreferences build themselves.
		String pref= SinContext.PREFFERENCE_FILE_PREFIX + context.getString(ResManager.getResStringId(context, "app_name_short"));
		return context.getSharedPreferences(pref, Context.MODE_PRIVATE);
	}
	

	
	public static void loadPreferences(Context context) {
		
		Resources res = context.getResources();
		String preferenceFileName = SinContext.PREFFERENCE_FILE_PREFIX + res.getString(ResManager.getResStringId(context, "app_name_short"));
		SharedPreferences preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);

		soundOn = preferences.getBoolean("soundOn", true);
		hintOn = preferences.getBoolean("hintOn", true);
		fan = preferences.getBoolean("fan", false);
		accountEmail = preferences.getString("accountEmail", "none");
		accountName = preferences.getString("accountName", "Guest");
		registeredUsers = preferences.getInt("registeredUsers", 0);
		fanUsers = preferences.getInt("fanUsers", 0);

		// Only storePreferences writes versionCode, so every launch before the first store counts
		// as a fresh install.
		storedVersionCode = preferences.getInt("versionCode", 0);

		PackageManager pm = context.getPackageManager();
		
		try {
			
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			// Stored 0 gives freshInstall true and updateInstall false. Stored 5 with installed 7
			// gives an update. Stored 7 with installed 7 gives neither.
			freshInstall = (storedVersionCode == 0);
			versionCode = pi.versionCode;
			updateInstall = (pi.versionCode > storedVersionCode) && !freshInstall;
			
			L.i("VersionCode:" + pi.versionCode + " storeVersionCode:" + storedVersionCode + " freshInstall:" + freshInstall + " updateInstall:" + updateInstall);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// getContext(null) returns the singleton without initializing it; a later remote config
		// that names keywords replaces this value.
		SinContext.getContext(null).setKeyWords(res.getString(ResManager.getResStringId(context, "adsence_keywords")));

		// Set even when the package lookup failed and the install flags kept their previous
		// values.
		isLoaded = true;
	}
	
	public static void storePreferences(Context context) {

		Resources res = context.getResources();
		String preferenceFileName = SinContext.PREFFERENCE_FILE_PREFIX + res.getString(ResManager.getResStringId(context, "app_name_short"));
		
		SharedPreferences preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		PackageManager pm = context.getPackageManager();
		
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// If the lookup fails, versionCode is not written and the stored value stays as it
			// was.
			editor.putInt("versionCode", pi.versionCode);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		editor.putBoolean("soundOn", soundOn);
		editor.putBoolean("hintOn", hintOn);
		editor.putBoolean("fan", fan);
		editor.putString("accountEmail", accountEmail);
		editor.putString("accountName", accountName);
		editor.putInt("registeredUsers", registeredUsers);
		editor.putInt("fanUsers", fanUsers);

		// commit writes synchronously before returning.
		editor.commit();

	}
}
