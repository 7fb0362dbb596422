// Stand-in for the old Facebook Android SDK's Util (the SDK itself cannot be had):
// plain HTTP(S) calls and reading of Graph replies.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public final class Util {

	/**
	 * Sends params form-encoded (in the query for GET, as the body for POST; a POST carrying a
	 * byte[], e.g. a photo's "source", goes as multipart/form-data with the bytes as a file) and
	 * returns the reply body as it is, also for an HTTP error status (Graph errors come as JSON bodies).
	 */
	public static String openUrl(String url, String method, Bundle params)
			throws MalformedURLException, IOException {
		String query = encode(params);
		boolean post = "POST".equals(method);
		if (!post && query.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(post ? "POST" : "GET");
		if (post) {
			conn.setDoOutput(true);
			// Plain fields go form-encoded; the SDK sends every POST as multipart.
			String boundary = hasBytes(params) ? "----fbstandin" + System.currentTimeMillis() : null;
			conn.setRequestProperty("Content-Type", boundary == null ? "application/x-www-form-urlencoded"
					: "multipart/form-data; boundary=" + boundary);
			OutputStream os = conn.getOutputStream();
			if (boundary == null) {
				os.write(query.getBytes("UTF-8"));
			} else {
				for (String key : params.keySet()) {
					Object value = params.get(key);
					if (value == null) {
						continue;
					}
					boolean file = value instanceof byte[];
					os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\""
							+ (file ? "; filename=\"" + key + "\"\r\nContent-Type: application/octet-stream" : "")
							+ "\r\n\r\n").getBytes("UTF-8"));
					os.write(file ? (byte[]) value : value.toString().getBytes("UTF-8"));
					os.write("\r\n".getBytes("UTF-8"));
				}
				os.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			}
			os.close();
		}
		InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (is == null) {
			throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		is.close();
		conn.disconnect();
		return out.toString("UTF-8");
	}

	private static boolean hasBytes(Bundle params) {
		if (params != null) {
			for (String key : params.keySet()) {
				if (params.get(key) instanceof byte[]) {
					return true;
				}
			}
		}
		return false;
	}

	static String encode(Bundle params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value == null || value instanceof byte[]) {
					continue;
				}
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
						.append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	/**
	 * Parses a Graph reply; a reply carrying {"error":{"message":...}} throws FacebookError with
	 * that message.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// A bare "false" or "true" reply fails to parse here; the SDK turns them into a
		// FacebookError and a value object.
		JSONObject json = new JSONObject(response);
		JSONObject error = json.optJSONObject("error");
		if (error != null) {
			throw new FacebookError(error.optString("message", error.toString()));
		}
		return json;
	}

	/** Forgets the cookies of any Facebook page the WebView kept. */
	public static void clearCookies(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
	}
}
