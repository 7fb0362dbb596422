package com.taldetor.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.Toast;

import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.photo.view.FrameView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Utils {

	private static final String TAG = "Utils - ";

	public static void showToastShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToastShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void showToastLong(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Sends message (put in the URL as given) to the portal service, in the background; the answer is ignored.
	 */
	public static void sendRemoteMessageAsync(Context context, String message) {
		NetUtils.getToJsonAsync(SinContext.serverUrl + "?query=message" + appParams(context) + "&message=" + message, new RequestObserver() {
			public void onSuccess(JSONObject response) {}
			public void onError(JSONObject response, Exception e) {}
		});
	}

	/**
	 * Registers the account of the preferences with the portal service; keeps the number of registered users it answers.
	 */
	public static void addUser(final Context context) {
		NetUtils.getToJsonAsync(SinContext.serverUrl + "?query=addUser" + appParams(context) + accountParams(), new RequestObserver() {
			public void onSuccess(JSONObject response) {
				// A reply without registeredUsers keeps the count already stored.
				SinPreferenceManager.registeredUsers = response.optInt("registeredUsers", SinPreferenceManager.registeredUsers);
				SinPreferenceManager.storePreferences(context);
			}
			public void onError(JSONObject response, Exception e) {}
		});
	}

	/**
	 * Makes the account a fan of this app with the portal service; the thanks or failure toast is posted through handler.
	 */
	public static void addFan(final Context context, final Handler handler) {
		NetUtils.getToJsonAsync(SinContext.serverUrl + "?query=addFan" + appParams(context) + accountParams(), new RequestObserver() {
			public void onSuccess(JSONObject response) {
				// Only status "ok" makes the account a fan; any other reply, like a failed
				// request, shows the failure toast and leaves fan unchanged.
				if ("ok".equals(response.optString("status"))) {
					SinPreferenceManager.fan = true;
					SinPreferenceManager.fanUsers = response.optInt("fanUsers", SinPreferenceManager.fanUsers);
					SinPreferenceManager.storePreferences(context);
					toast(context, handler, "msg_thanks_for_becoming_fan");
				} else {
					toast(context, handler, "msg_fail_becoming_fan");
				}
			}
			public void onError(JSONObject response, Exception e) {
				toast(context, handler, "msg_fail_becoming_fan");
			}
		});
	}

	/**
	 * The toast runs on the handler's thread; stringName names a string resource that is looked up
	 * at run time.
	 */
	private static void toast(final Context context, Handler handler, final String stringName) {
		handler.post(new Runnable() {
			public void run() {
				showToastShort(context, ResManager.getResStringId(context, stringName));
			}
		});
	}

	private static String appParams(Context context) {
		// appType and appId come from the string resources named app_type and app_name_short and
		// go into the URL without encoding.
		return "&appType=" + context.getString(ResManager.getResStringId(context, "app_type"))
				+ "&appId=" + context.getString(ResManager.getResStringId(context, "app_name_short"));
	}

	private static String accountParams() {
		// Email and name are URL-encoded with the platform default charset.
		return "&email=" + URLEncoder.encode(SinPreferenceManager.accountEmail) + "&name=" + URLEncoder.encode(SinPreferenceManager.accountName);
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Flags 0 only asks whether the package exists; NameNotFoundException means it is not
			// installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The file <sdcard>/<dir>/<fileName>; the directory is created, so that the file can be written.
	 */
	public static File getFileFromSdCard(String dirRelativeToSdcard, String fileName) {
		File file = FileUtils.getFileFromSdCard(dirRelativeToSdcard, fileName);
		// The result of mkdirs is ignored, so an existing directory is fine.
		file.getParentFile().mkdirs();
		return file;
	}

	public static byte[] generateBitstream(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// quality runs from 0 to 100; lossless formats such as PNG ignore it.
		bitmap.compress(format, quality, out);
		return out.toByteArray();
	}

	public static void setAsWallPaper(Context context, Bitmap bitmap) {
		try {
			// A failure is only logged and the caller is not told.
			context.setWallpaper(bitmap);
		} catch (IOException e) {
			L.e(TAG, "setAsWallPaper() failed", e);
		}
	}

	public static void dumpMemory() {
		FrameView.dumpMemory();
	}
}
