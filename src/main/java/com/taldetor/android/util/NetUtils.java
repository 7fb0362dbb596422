package com.taldetor.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.net.RequestObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP helpers (HttpURLConnection): JSON requests, image downloads cached on the SD card, upload, and opening
 * pages.
 */
public class NetUtils {

	private static final String TAG = "NetUtils - ";
	/** SD card folder of the images downloaded with downloadImage(url, useCache). */
	public static final String CACHE_DIR = "Taldetor/.cache";

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// null when there is no active network at all.
		return info != null && info.isConnected();
	}

	/**
	 * Synchronous GET; the body as a JSON object, or null on any failure.
	 */
	public static JSONObject getToJson(String url) {
		try {
			return new JSONObject(get(url));
		} catch (Exception e) {
			L.e(TAG, "getToJson() failed url:", url, " ", e);
			return null;
		}
	}

	/**
	 * Synchronous GET; the body as a JSON array, or null on any failure.
	 */
	public static JSONArray getToJsonArray(String url) {
		try {
			return new JSONArray(get(url));
		} catch (Exception e) {
			L.e(TAG, "getToJsonArray() failed url:", url, " ", e);
			return null;
		}
	}

	/**
	 * GET on a background thread; the observer is called on that thread.
	 */
	public static void getToJsonAsync(final String url, final RequestObserver observer) {
		new Thread() {
			public void run() {
				JSONObject json;
				try {
					json = new JSONObject(get(url));
				} catch (Exception e) {
					L.e(TAG, "getToJsonAsync() failed url:", url, " ", e);
					// observer must not be null here, unlike in postToJsonAsyc; both callbacks run
					// on this worker thread.
					observer.onError(null, e);
					return;
				}
				observer.onSuccess(json);
			}
		}.start();
	}

	/**
	 * Form POST of params (null values are sent empty) on a background thread; the JSON object answered goes to
	 * the observer (if any) on that thread.
	 */
	public static void postToJsonAsyc(final String url, final HashMap<String, String> params, final RequestObserver observer) {
		new Thread() {
			public void run() {
				JSONObject json;
				try {
					StringBuilder form = new StringBuilder();
					for (Map.Entry<String, String> param : params.entrySet()) {
						// Example: {a=1, b=null} gives "a=1&b=", with pairs in HashMap iteration
						// order, not insertion order.
						if (form.length() > 0) form.append('&');
						// URLEncoder sends a space as "+", e.g. "a b" as "a+b".
						form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(param.getValue() != null ? param.getValue() : "", "UTF-8"));
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					// Closing the output ends the body before the answer is read.
					out.close();
					// An error status makes getInputStream throw, which reaches onError.
					json = new JSONObject(read(connection.getInputStream()));
				} catch (Exception e) {
					L.e(TAG, "postToJsonAsyc() failed url:", url, " ", e);
					if (observer != null) observer.onError(null, e);
					return;
				}
				if (observer != null) observer.onSuccess(json);
			}
		}.start();
	}

	public static void openUrl(Context context, String url) {
		L.d(TAG, "openUrl() ", url);
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Offers to install (or buy) the package: see TaldetorInstallAlert.
	 */
	public static void install(Activity activity, String packageName, String packageNameBuy, String message, String referrerURI, String appType, String appUid) {
		new TaldetorInstallAlert(activity, packageName, packageNameBuy, message, referrerURI, appType, appUid).show();
	}

	/**
	 * As downloadImage(url, useCache, CACHE_DIR, signature of the url).
	 */
	public static Drawable downloadImage(String url, boolean useCache) {
		// The same URL always gives the same signature, and so the same cache file.
		return downloadImage(url, useCache, CACHE_DIR, SinContext.getContext().getSigner().getSignature(url));
	}

	/**
	 * The image at address, read from <sdcard>/<cacheRoot>/<cacheFileName> when useCache and present there,
	 * else downloaded (and then kept there when useCache). null on failure.
	 */
	public static Drawable downloadImage(String address, boolean useCache, String cacheRootPathRelativeToSdcard, String cacheFileName) {
		Bitmap b = null;
		if (useCache) {
			File file = FileUtils.getFileFromSdCard(cacheRootPathRelativeToSdcard, cacheFileName);
			// Returns null for a missing or undecodable file, so a miss falls through to the
			// download.
			b = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (b != null)
				L.d(TAG, "Cache Hit - ", file.getAbsolutePath());
		}

		if (b == null) {
			L.d(TAG, "No Cache - download from - ", address);
			try {
				InputStream is = fetch(address);
				if (useCache) {
					// With the cache on, the bitmap is decoded from the written file, because
					// writeSdCard reads the stream to its end.
					File file = FileUtils.writeSdCard(cacheRootPathRelativeToSdcard, cacheFileName, is);
					if (file != null)
						b = BitmapFactory.decodeFile(file.getAbsolutePath());
					else
						b = BitmapFactory.decodeStream(is);
				} else {
					b = BitmapFactory.decodeStream(is);
				}
				is.close();
			} catch (IOException e) {
				L.e(TAG, "downloadImage() failed ", address, " ", e);
			}
		}
		// null when neither the cache nor the download gives a decodable image.
		return b != null ? new BitmapDrawable(b) : null;
	}

	/**
	 * Opens a GET of url (caches off) and returns the body stream.
	 */
	public static InputStream fetch(String url) throws MalformedURLException, IOException {
		// a space or a double quote in the query is sent as %20 / %22, as Android's HttpURLConnection does
		HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20").replace("\"", "%22")).openConnection();
		connection.setDoInput(true);
		// Each call goes to the server; no HTTP cache answers it.
		connection.setUseCaches(false);
		connection.connect();
		// For a status of 400 or more this throws instead of returning the error body.
		return connection.getInputStream();
	}

	/**
	 * Multipart POST of the stream as the file field "uploadedfile" (named <time><fileExt>) to
	 * url?upload<params>; params starts with "=1&...". Returns the response body.
	 */
	public static String doUpload(InputStream is, String url, String params, String fileExt) throws IOException {
		// Changes every millisecond; the boundary must not occur in the file bytes.
		String boundary = "----taldetor" + System.currentTimeMillis();
		HttpURLConnection connection = (HttpURLConnection) new URL((url + "?upload" + params).replace(" ", "%20")).openConnection();
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = connection.getOutputStream();
		// The file name takes a separate clock reading, so it can differ from the boundary's;
		// fileExt ".jpg" gives "<millis>.jpg".
		out.write(("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + System.currentTimeMillis() + fileExt + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// The caller's stream is closed here.
		is.close();
		// The closing delimiter, preceded by CRLF and ending in "--", ends the only part.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		String response = read(connection.getInputStream());
		L.d(TAG, "doUpload() ", url, " response:", response);
		return response;
	}

	private static String get(String url) throws IOException {
		return read(fetch(url));
	}

	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// copyInputStream closes bytes; closing a ByteArrayOutputStream has no effect, so toString
		// still works.
		FileUtils.copyInputStream(is, bytes);
		is.close();
		// Decoded as UTF-8 whatever charset the server declares.
		return bytes.toString("UTF-8");
	}
}
