/*
 * Stand-in for the Graph API of Facebook (graph.facebook.com) and the app's wall-post upload address (photosite.example).
 *
 * graph.facebook.com answers from the social graph in stubs/data/graph.json (a signed-in user, friends, albums, photos,
 * tagged photos, a news feed, likes), loaded once and then kept in memory with what is added:
 *  - POST /oauth/access_token {client_id, scope} issues a new token; POST /oauth/logout {access_token} withdraws it.
 *  - GET <id>, me, me|<id>/friends|albums|photos|likes|home|feed (access_token); with no token only GET <id> is open
 *    (the public profile, e.g. ?fields=picture). A token never issued or logged out gets "Invalid access token.".
 *  - me/photos pages by {limit, until} (created_time before until), paging.next on every non-empty page.
 *  - POST me/feed {picture, message} keeps the post (at most feedLimit per token, then "limit reached");
 *    POST me/albums {name, message} makes an album; POST <albumId>/photos {source (file), message} adds a photo.
 *  - /pics/<id>_<size>.<ext>: the object's picture (generated in its colour, or the bytes uploaded); sizes q, s, n.
 * photosite.example: POST /android/fbWallPost/uploadImage.php?upload=1&appName=X with the picture in multipart field
 * "uploadedfile" keeps it and answers {"status":"ok","imageUrl":name} (not a picture: {"status":"error"}); it is then
 * served at /android/fbWallPost/uploaded/X/name.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class GraphSite extends Site {

	private static final String GRAPH = "https://graph.facebook.com/";

	private JSONObject graph;
	private JSONObject objects;
	private final Set<String> tokens = new HashSet<String>();
	private final Map<String, Integer> posts = new HashMap<String, Integer>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private int nextId = 9001;

	@Override
	synchronized void handle(Call call) throws Exception {
		if (graph == null) {
			graph = new JSONObject(ConfigSite.read("graph.json"));
			objects = graph.getJSONObject("objects");
		}
		if (call.host.equals("photosite.example")) {
			photosite(call);
			return;
		}
		String path = call.path.substring(1);
		if (path.startsWith("pics/")) {
			picture(call, path.substring(5));
			return;
		}
		if (path.equals("oauth/access_token")) {
			// Only client_id is checked before a token is issued, unlike the Graph API, whose
			// access_token endpoint also requires client_secret together with a code or a
			// grant_type.
			if (call.param("client_id") == null) {
				error(call, "OAuthException", "Missing client_id parameter.");
				return;
			}
			byte[] random = new byte[16];
			new SecureRandom().nextBytes(random);
			String token = new java.math.BigInteger(1, random).toString(16);
			tokens.add(token);
			json(call, new JSONObject().put("access_token", token).put("expires_in", 0));
			return;
		}
		String token = call.param("access_token");
		if (path.equals("oauth/logout")) {
			tokens.remove(token);
			json(call, new JSONObject().put("success", true));
			return;
		}
		String[] parts = path.split("/");
		if (token != null && !tokens.contains(token)) {
			error(call, "OAuthException", "Invalid access token.");
			return;
		}
		if (token == null && (parts.length > 1 || parts[0].equals("me"))) {
			error(call, "OAuthException", "An active access token must be used to query information about the current user.");
			return;
		}
		String id = parts[0].equals("me") ? graph.getString("me") : parts[0];
		JSONObject object = objects.optJSONObject(id);
		if (object == null || parts.length > 2) {
			send(call, 404, "application/json", "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported request.\"}}");
		} else if (parts.length == 1) {
			JSONObject out = describe(id);
			if (call.param("fields") != null) {
				JSONObject some = new JSONObject().put("id", id);
				for (String field : call.param("fields").split(",")) {
					some.putOpt(field, out.opt(field));
				}
				out = some;
			}
			json(call, out);
		} else if (call.method.equals("POST")) {
			post(call, id, object, parts[1], token);
		} else {
			connection(call, id, object, parts[1], token);
		}
	}

	/** GET <id>/<connection>. */
	private void connection(Call call, String id, JSONObject object, String connection, String token) throws Exception {
		JSONArray data = new JSONArray();
		JSONObject out = new JSONObject().put("data", data);
		if (connection.equals("friends") || connection.equals("albums") || connection.equals("likes")) {
			JSONArray ids = object.optJSONArray(connection);
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject item = describe(ids.getString(i));
				if (connection.equals("friends")) {
					item = new JSONObject().put("id", item.get("id")).put("name", item.get("name"));
				}
				data.put(item);
			}
		} else if (connection.equals("photos") && object.getString("type").equals("album")) {
			JSONArray ids = object.getJSONArray("photos");
			for (int i = 0; i < ids.length(); i++) {
				data.put(describe(ids.getString(i)));
			}
		} else if (connection.equals("photos")) {
			// the photos the user is tagged in, newest first, a page of `limit` created before `until`
			List<String> tagged = new ArrayList<String>();
			for (java.util.Iterator<String> keys = objects.keys(); keys.hasNext();) {
				String key = keys.next();
				JSONArray tags = objects.getJSONObject(key).optJSONArray("tags");
				if (tags != null && tags.toString().contains("\"" + id + "\"")) {
					tagged.add(key);
				}
			}
			tagged.sort((a, b) -> Long.compare(time(b), time(a)));
			String limitParam = call.param("limit"), untilParam = call.param("until");
			int limit = limitParam == null || limitParam.isEmpty() ? graph.getInt("pageSize") : Integer.parseInt(limitParam);
			long until = untilParam == null || untilParam.isEmpty() ? Long.MAX_VALUE : Long.parseLong(untilParam);
			long last = 0;
			for (String key : tagged) {
				if (time(key) < until && data.length() < limit) {
					data.put(describe(key));
					last = time(key);
				}
			}
			if (data.length() > 0) {
				out.put("paging", new JSONObject().put("next",
						GRAPH + "me/photos?access_token=" + token + "&limit=" + limit + "&until=" + last));
			}
		} else if (connection.equals("home") || connection.equals("feed")) {
			JSONArray ids = connection.equals("home") ? graph.getJSONArray("home") : object.optJSONArray("feed");
			int limit = call.param("limit") == null ? 25 : Integer.parseInt(call.param("limit"));
			for (int i = 0; ids != null && i < ids.length() && i < limit; i++) {
				data.put(describe(ids.getString(i)));
			}
		} else {
			send(call, 404, "application/json", "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unknown connection.\"}}");
			return;
		}
		json(call, out);
	}

	/** POST me/feed, me/albums, <albumId>/photos: keeps what is sent and answers its new id. */
	private void post(Call call, String id, JSONObject object, String connection, String token) throws Exception {
		String newId = String.valueOf(nextId++);
		if (connection.equals("feed")) {
			int count = posts.containsKey(token) ? posts.get(token) : 0;
			if (count >= graph.getInt("feedLimit")) {
				error(call, "OAuthException", "(#341) Feed action request limit reached");
				return;
			}
			posts.put(token, count + 1);
			JSONObject post = new JSONObject().put("type", "post").put("kind", "link").put("from", id)
					.put("message", call.param("message") == null ? "" : call.param("message"))
					.putOpt("link_picture", call.param("picture"));
			objects.put(newId, post);
			add(object, "feed", newId);
			newId = id + "_" + newId;
		} else if (connection.equals("albums") && call.param("name") != null && !call.param("name").isEmpty()) {
			objects.put(newId, new JSONObject().put("type", "album").put("name", call.param("name"))
					.put("description", call.param("message")).put("owner", id).put("photos", new JSONArray()));
			add(object, "albums", newId);
		} else if (connection.equals("photos") && object.getString("type").equals("album")
				&& object.getString("owner").equals(graph.getString("me")) && call.files.containsKey("source")) {
			uploads.put(newId, call.files.get("source"));
			objects.put(newId, new JSONObject().put("type", "photo").put("name", call.param("message"))
					.put("created_time", System.currentTimeMillis() / 1000).put("tags", new JSONArray()));
			add(object, "photos", newId);
		} else {
			error(call, "OAuthException", "(#100) Invalid parameters for " + connection);
			return;
		}
		json(call, new JSONObject().put("id", newId));
	}

	/** An object as the Graph shows it. */
	private JSONObject describe(String id) throws Exception {
		JSONObject o = objects.getJSONObject(id);
		JSONObject out = new JSONObject().put("id", id).putOpt("name", o.opt("name"));
		switch (o.getString("type")) {
			case "user":
				return out.put("link", "https://www.facebook.com/profile.php?id=" + id).put("picture", picture(id, "q"));
			case "page":
				return out.put("category", o.get("category"));
			case "album":
				return out.put("link", "https://www.facebook.com/album.php?aid=" + id)
						.put("count", o.getJSONArray("photos").length()).putOpt("description", o.opt("description"));
			case "photo":
				return out.put("picture", picture(id, "s")).put("source", picture(id, "n"))
						.put("created_time", iso(time(id)));
			default:
				String from = o.getString("from");
				out = new JSONObject().put("id", from + "_" + id).put("type", o.getString("kind"))
						.put("from", new JSONObject().put("id", from).put("name", objects.getJSONObject(from).get("name")))
						.put("message", o.getString("message"));
				return out.putOpt("picture", o.has("color") ? picture(id, "s") : o.opt("link_picture"));
		}
	}

	private static String picture(String id, String size) {
		return GRAPH + "pics/" + id + "_" + size + ".jpg";
	}

	/** /pics/<id>_<size>.<ext>: the uploaded bytes, or a picture drawn in the object's colour. */
	private void picture(Call call, String name) throws Exception {
		int underscore = name.indexOf('_'), dot = name.lastIndexOf('.');
		String id = underscore < 0 ? name : name.substring(0, underscore);
		JSONObject o = objects.optJSONObject(id);
		if (uploads.containsKey(id)) {
			send(call.ex, 200, "image/jpeg", uploads.get(id));
		} else if (o == null || !o.has("color") || dot < underscore) {
			send(call, 404, "text/plain", "not found");
		} else {
			String size = name.substring(underscore + 1, dot);
			int w = size.equals("n") ? 480 : size.equals("s") ? 130 : 100;
			image(call, w, size.equals("n") ? 360 : size.equals("s") ? 98 : 100, Integer.parseInt(o.getString("color"), 16));
		}
	}

	private void photosite(Call call) throws Exception {
		String prefix = "/android/fbWallPost/";
		if (call.path.equals(prefix + "uploadImage.php")) {
			byte[] file = call.files.get("uploadedfile");
			if (file == null || call.param("appName") == null || ImageIO.read(new ByteArrayInputStream(file)) == null) {
				json(call, new JSONObject().put("status", "error").put("message", "no picture uploaded"));
				return;
			}
			String name = (nextId++) + ".jpg";
			uploads.put(prefix + "uploaded/" + call.param("appName") + "/" + name, file);
			json(call, new JSONObject().put("status", "ok").put("imageUrl", name));
		} else if (uploads.containsKey(call.path)) {
			send(call.ex, 200, "image/jpeg", uploads.get(call.path));
		} else {
			send(call, 404, "text/plain", "not found");
		}
	}

	private long time(String id) {
		return objects.optJSONObject(id).optLong("created_time");
	}

	private static String iso(long seconds) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(seconds * 1000));
	}

	private static void add(JSONObject object, String list, String id) throws Exception {
		if (!object.has(list)) {
			object.put(list, new JSONArray());
		}
		object.getJSONArray(list).put(id);
	}

	private static void error(Call call, String type, String message) throws Exception {
		send(call, 400, "application/json",
				new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString());
	}
}
