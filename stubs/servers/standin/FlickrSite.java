/*
 * Stand-in for Flickr's REST and upload addresses and its photo hosts, speaking the frob/token API that flickrj 1.1
 * (com.aetrion.flickr) calls, in Flickr's own XML: /services/rest/ (auth.getFrob, auth.getToken, auth.checkToken,
 * photosets.getList, photosets.getPhotos, photos.getNotInSet), /services/upload/ and the sign-in page /services/auth/
 * on www/api/m.flickr.com, and the photos' pictures on static.flickr.com and farm<N>.static.flickr.com
 * (/<server>/<id>_<secret>[_s|_t|_m|_b].jpg). It holds the registered apps (key -> secret), one account, its photos and
 * sets (stubs/data/flickr.json) and the photos uploaded to it; calls must be signed with the app's secret.
 * Sign-in is a plain stand-in: the page the app opens is not rebuilt; loading the auth address (as the user does in the
 * app's WebView) authorises its frob for the account with the permission asked, and auth.getToken then gives the token.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class FlickrSite extends Site {

	private static final Pattern IMAGE = Pattern.compile("/(\\w+)/(\\d+)_(\\w+?)(?:_([stmbo]))?\\.jpg");
	private static final List<String> PERMS = java.util.Arrays.asList("read", "write", "delete");

	private JSONObject data;
	/** Every photo of the account, held and uploaded (JSON as in the data file; uploads carry their bytes). */
	private final List<JSONObject> photos = new ArrayList<JSONObject>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	/** frob -> permission granted on the auth page ("" until then); frob -> token given; token -> permission. */
	private final Map<String, String> frobs = new HashMap<String, String>();
	private final Map<String, String> frobTokens = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private long serial = System.currentTimeMillis() % 1000000;

	@Override
	synchronized void handle(Call call) throws Exception {
		if (data == null) {
			data = new JSONObject(ConfigSite.read("flickr.json"));
			for (int i = 0; i < data.getJSONArray("photos").length(); i++) {
				photos.add(data.getJSONArray("photos").getJSONObject(i));
			}
		}
		if (call.host.endsWith("static.flickr.com")) {
			picture(call);
		} else if (call.path.equals("/services/rest/")) {
			// Unlike Flickr, which answers calls that need no sign-in when they carry only an
			// api_key, this stub rejects every unsigned call with an error.
			String error = unsigned(call);
			xml(call, error != null ? error : rest(call, call.param("method")));
		} else if (call.path.equals("/services/upload/") && call.method.equals("POST")) {
			String error = unsigned(call);
			xml(call, error != null ? error : upload(call));
		} else if (call.path.equals("/services/auth/")) {
			String error = unsigned(call);
			String perms = call.param("perms");
			if (error == null && frobs.containsKey(call.param("frob")) && PERMS.contains(perms)) {
				frobs.put(call.param("frob"), perms);
				send(call, 200, "text/html", "<html><body><p>You have authorised this application to " + perms
						+ " your Flickr account, " + escape(user().getString("username")) + ". You can close this window.</p></body></html>");
			} else {
				send(call, 400, "text/html", "<html><body><p>Sorry, this sign-in link is not valid.</p></body></html>");
			}
		} else {
			send(call, 404, "text/plain", "not found");
		}
	}

	private String rest(Call call, String method) throws Exception {
		String token = call.param("auth_token");
		if ("flickr.auth.getFrob".equals(method)) {
			String frob = "72157" + (++serial) + "-" + md5(method + serial).substring(0, 16) + "-" + serial % 1000;
			frobs.put(frob, "");
			return ok("<frob>" + frob + "</frob>");
		} else if ("flickr.auth.getToken".equals(method)) {
			String frob = call.param("frob");
			if (frobs.get(frob) == null || frobs.get(frob).isEmpty()) {
				return fail(108, "Invalid frob");
			}
			if (!frobTokens.containsKey(frob)) {
				frobTokens.put(frob, (++serial) + "-" + md5(frob).substring(0, 16));
				tokens.put(frobTokens.get(frob), frobs.get(frob));
			}
			return ok(auth(frobTokens.get(frob)));
		} else if ("flickr.auth.checkToken".equals(method)) {
			return tokens.containsKey(token) ? ok(auth(token)) : fail(98, "Invalid auth token");
		} else if ("flickr.photosets.getList".equals(method)) {
			String userId = call.param("user_id") != null ? call.param("user_id") : tokens.containsKey(token) ? nsid() : null;
			if (!nsid().equals(userId)) {
				return fail(1, "User not found");
			}
			StringBuilder sets = new StringBuilder("<photosets>");
			for (int i = 0; i < data.getJSONArray("sets").length(); i++) {
				JSONObject set = data.getJSONArray("sets").getJSONObject(i);
				JSONObject primary = photo(set.getJSONArray("photos").getString(0));
				sets.append("<photoset id=\"").append(set.getString("id")).append("\" primary=\"").append(primary.getString("id"))
						.append("\" secret=\"").append(primary.getString("secret")).append("\" server=\"").append(primary.getString("server"))
						.append("\" farm=\"").append(primary.getString("farm")).append("\" photos=\"").append(set.getJSONArray("photos").length())
						.append("\"><title>").append(escape(set.getString("title"))).append("</title><description/></photoset>");
			}
			return ok(sets.append("</photosets>").toString());
		} else if ("flickr.photosets.getPhotos".equals(method)) {
			for (int i = 0; i < data.getJSONArray("sets").length(); i++) {
				JSONObject set = data.getJSONArray("sets").getJSONObject(i);
				if (set.getString("id").equals(call.param("photoset_id"))) {
					JSONArray ids = set.getJSONArray("photos");
					List<JSONObject> list = new ArrayList<JSONObject>();
					for (int j = 0; j < ids.length(); j++) {
						list.add(photo(ids.getString(j)));
					}
					return ok(page(call, "photoset id=\"" + set.getString("id") + "\" primary=\"" + ids.getString(0) + "\" owner=\"" + nsid()
							+ "\" ownername=\"" + escape(user().getString("username")) + "\" per_page", list, 500));
				}
			}
			return fail(1, "Photoset not found");
		} else if ("flickr.photos.getNotInSet".equals(method)) {
			if (!tokens.containsKey(token)) {
				return fail(99, "Insufficient permissions. Method requires read privileges; none granted.");
			}
			List<JSONObject> list = new ArrayList<JSONObject>(photos);
			for (int i = 0; i < data.getJSONArray("sets").length(); i++) {
				JSONArray ids = data.getJSONArray("sets").getJSONObject(i).getJSONArray("photos");
				for (int j = 0; j < ids.length(); j++) {
					list.remove(photo(ids.getString(j)));
				}
			}
			return ok(page(call, "photos perpage", list, 100));
		}
		return fail(112, "Method \"" + method + "\" not found");
	}

	/** An upload: the signed-in account with write permission sends one picture (field "photo"); answers its new id. */
	private String upload(Call call) throws Exception {
		String perms = tokens.get(call.param("auth_token"));
		if (perms == null) {
			return fail(98, "Invalid auth token");
		} else if (perms.equals("read")) {
			return fail(99, "Insufficient permissions");
		}
		// Only the picture and its title are kept; Flickr also reads the description, tags and
		// privacy flags, which this stub ignores.
		byte[] picture = call.files.get("photo");
		if (picture == null) {
			return fail(2, "No photo specified");
		} else if (picture.length == 0) {
			return fail(4, "Filesize was zero");
		} else if (javax.imageio.ImageIO.read(new ByteArrayInputStream(picture)) == null) {
			return fail(5, "Filetype was not recognised");
		}
		String id = String.valueOf(5210000 + photos.size() + 1);
		photos.add(new JSONObject().put("id", id).put("secret", md5(id).substring(0, 10)).put("server", "1107").put("farm", "1")
				.put("title", call.params.containsKey("title") ? call.param("title") : ""));
		uploads.put(id, picture);
		return ok("<photoid>" + id + "</photoid>");
	}

	/** A photo's picture: an upload as it was sent, a held photo as a picture of its colour in the size asked for. */
	private void picture(Call call) throws Exception {
		Matcher m = IMAGE.matcher(call.path);
		JSONObject photo = m.matches() ? photo(m.group(2)) : null;
		if (photo == null || !photo.getString("secret").equals(m.group(3)) || !photo.getString("server").equals(m.group(1))
				|| !call.host.matches("(farm" + photo.getString("farm") + "\\.)?static\\.flickr\\.com")) {
			send(call, 404, "text/plain", "not found");
		} else if (uploads.containsKey(photo.getString("id"))) {
			send(call.ex, 200, "image/jpeg", uploads.get(photo.getString("id")));
		} else {
			String size = m.group(4) == null ? "" : m.group(4);
			int width = size.equals("s") ? 75 : size.equals("t") ? 100 : size.equals("m") ? 240 : size.equals("b") ? 1024 : 500;
			// Held photos always come out 4:3 (75 square for _s), and _o gives the 500 size.
			// Flickr keeps each photo's own shape and serves originals under a separate secret.
			image(call, width, size.equals("s") ? 75 : width * 3 / 4, Integer.parseInt(photo.getString("colour"), 16));
		}
	}

	/** Error 100/97/96 unless the call carries a known api_key and its api_sig (MD5 of secret + sorted names and values). */
	private String unsigned(Call call) throws Exception {
		String secret = data.getJSONObject("apps").optString(String.valueOf(call.param("api_key")), null);
		if (secret == null) {
			return fail(100, "Invalid API Key (Key not found)");
		} else if (call.param("api_sig") == null) {
			return fail(97, "Missing signature");
		}
		StringBuilder signed = new StringBuilder(secret);
		for (Map.Entry<String, String> p : new TreeMap<String, String>(call.params).entrySet()) {
			if (!p.getKey().equals("api_sig")) {
				signed.append(p.getKey()).append(p.getValue());
			}
		}
		return md5(signed.toString()).equalsIgnoreCase(call.param("api_sig")) ? null : fail(96, "Invalid signature");
	}

	/** One page (page, per_page from the call) of photos under the list element opened by head (ending in its per-page name). */
	private static String page(Call call, String head, List<JSONObject> list, int perPageDefault) {
		// This stub takes any per_page, while Flickr caps it at 500.
		int perPage = call.param("per_page") != null ? Integer.parseInt(call.param("per_page")) : perPageDefault;
		int page = call.param("page") != null ? Integer.parseInt(call.param("page")) : 1;
		String tag = head.substring(0, head.indexOf(' '));
		StringBuilder xml = new StringBuilder("<").append(head).append("=\"").append(perPage).append("\" page=\"").append(page)
				.append("\" pages=\"").append(Math.max(1, (list.size() + perPage - 1) / perPage)).append("\" total=\"").append(list.size()).append("\">");
		for (JSONObject p : list.subList(Math.min(list.size(), (page - 1) * perPage), Math.min(list.size(), page * perPage))) {
			xml.append("<photo id=\"").append(p.optString("id")).append("\" secret=\"").append(p.optString("secret"))
					.append("\" server=\"").append(p.optString("server")).append("\" farm=\"").append(p.optString("farm"))
					.append("\" title=\"").append(escape(p.optString("title"))).append("\" ispublic=\"1\" isfriend=\"0\" isfamily=\"0\"/>");
		}
		return xml.append("</").append(tag).append(">").toString();
	}

	private String auth(String token) throws Exception {
		JSONObject user = user();
		return "<auth><token>" + token + "</token><perms>" + tokens.get(token) + "</perms><user nsid=\"" + nsid() + "\" username=\""
				+ escape(user.getString("username")) + "\" fullname=\"" + escape(user.getString("fullname")) + "\"/></auth>";
	}

	private JSONObject photo(String id) {
		for (JSONObject p : photos) {
			if (p.optString("id").equals(id)) {
				return p;
			}
		}
		return null;
	}

	private JSONObject user() throws Exception {
		return data.getJSONObject("user");
	}

	private String nsid() throws Exception {
		return user().getString("nsid");
	}

	private static String ok(String payload) {
		return "<rsp stat=\"ok\">" + payload + "</rsp>";
	}

	private static String fail(int code, String message) {
		return "<rsp stat=\"fail\"><err code=\"" + code + "\" msg=\"" + escape(message) + "\"/></rsp>";
	}

	private static void xml(Call call, String body) throws Exception {
		send(call, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" + body);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
