/*
 * Stand-in for the game-social SDK's game server (games.example, server.example): the SDK's service
 * (games.example/android/sdk/service.php, GET "query=..." and the setAchievements form POST), the gallery
 * (games.example/android/gallery/index.php and the pictures uploaded there), the catalogue icons
 * (server.example/android/taldetor/images/<catalog>.png) and the session controller
 * (server.example/android_apps_test/controller.php: a POSTed JSON envelope {id, method, action, data}, plain
 * "application/json" or AES "x-application/sjson" with an app's appSignature as key and IV).
 * It keeps what it is sent (users, profiles, players and fans, friends, achievements, gifts) in memory, seeded from
 * stubs/data/games.json, and answers in the shapes the SDK's factories read; wire names keep their spellings.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class GameSite extends Site {

	private static final String DATE = "yyyy-MM-dd HH:mm:ss";
	private static final String GIFT_URL = "http://games.example/android/gallery/galleryUploaded/";

	private JSONObject db;
	private final Map<Integer, byte[]> pictures = new HashMap<Integer, byte[]>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();

	@Override
	synchronized void handle(Call call) throws Exception {
		if (db == null) {
			db = new JSONObject(ConfigSite.read("games.json"));
		}
		if (call.path.equals("/android/sdk/service.php")) {
			json(call, service(call, call.param("query")));
		} else if (call.path.equals("/android/gallery/index.php")) {
			json(call, gallery(call));
		} else if (call.path.startsWith("/android/gallery/galleryUploaded/")) {
			byte[] png = pictures.get(Integer.valueOf(call.path.replaceAll("\\D", "")));
			if (png == null) {
				image(call, 200, 150, 0x66BB6A);
			} else {
				send(call.ex, 200, "image/png", png);
			}
		} else if (call.path.startsWith("/android/taldetor/images/")) {
			image(call, 48, 48, call.path.contains("photo") ? 0x42A5F5 : 0xFFA726);
		} else if (call.path.equals("/android_apps_test/controller.php")) {
			controller(call);
		} else {
			send(call, 404, "text/plain", "not found");
		}
	}

	// ---- service.php

	private Object service(Call c, String query) throws Exception {
		if ("addUser".equals(query) || "registerUser".equals(query)) {
			JSONObject user = find("users", "email", c.param("email"));
			if (user == null) {
				user = add("users", "id", new JSONObject().put("email", c.param("email")));
				add("profiles", "id", profile(user.getInt("id"), c.param("name"), "nopic"));
			}
			JSONObject app = app(c.param("appUID"), c.param("appPackage"), c.param("appType"));
			if ("registerUser".equals(query)) {
				return new JSONObject().put("status", "ok").put("User", userJson(user));
			}
			JSONObject player = player(user.getInt("id"), app.getString("appUID"));
			JSONObject chosen = find("profiles", "id", c.param("profileId"));
			if (chosen != null && chosen.getInt("userId") == user.getInt("id")) {
				player.put("profileId", chosen.getInt("id"));
			}
			player.put("totalPlays", player.optInt("totalPlays") + 1);
			JSONObject reply = new JSONObject().put("App", appJson(app)).put("User", userJson(user))
					.put("Player", playerJson(player)).put("AppCatalog", catalog(c.param("appType"), c.param("appUID")));
			List<JSONObject> done = achievements(app.getString("appUID"), c.param("subAppUID"), c.param("appMode"), player.getInt("profileId"));
			if (!done.isEmpty()) {
				reply.put("lastAchievment", achievementJson(done.get(done.size() - 1)));
			}
			if (app.has("config")) {
				reply.put("AppConfig", app.getJSONObject("config"));
			}
			return reply;
		}
		if ("addProfile".equals(query)) {
			if (find("users", "id", c.param("userId")) == null) {
				return new JSONObject().put("status", "nok");
			}
			add("profiles", "id", profile(Integer.parseInt(c.param("userId")), c.param("profileName"), c.param("picUrl")));
			return profiles(c, "ok");
		}
		if ("updateUserProfileName".equals(query)) {
			JSONObject p = userProfile(c);
			for (JSONObject other : all("profiles", "userId", c.param("userId"))) {
				if (other != p && other.getString("name").equals(c.param("profileName"))) {
					return new JSONObject().put("status", "nok");
				}
			}
			p.put("name", c.param("profileName"));
			JSONObject user = find("users", "id", c.param("userId"));
			if (c.param("email") != null) {
				user.put("email", c.param("email"));
			}
			if (c.param("password") != null) {
				user.put("password", c.param("password"));
			}
			return profiles(c, "ok");
		}
		if ("uploadUserProfilePic".equals(query)) {
			userProfile(c).put("pic", c.param("picUrl"));
			return profiles(c, "ok");
		}
		if ("deleteProfile".equals(query)) {
			db.getJSONArray("profiles").remove(indexOf("profiles", userProfile(c)));
			return profiles(c, "ok");
		}
		if ("suggestFriend".equals(query)) {
			JSONArray known = new JSONArray();
			for (String email : c.param("emailsStr").split(",")) {
				if (find("users", "email", email) != null) {
					known.put(email);
				}
			}
			return new JSONObject().put("emails", known);
		}
		if ("addFriend".equals(query)) {
			if (find("profiles", "id", c.param("fromUserProfileId")) == null || find("profiles", "id", c.param("toUserProfileId")) == null) {
				return new JSONObject().put("status", "nok");
			}
			db.getJSONArray("friends").put(new JSONObject().put("fromUserProfileId", Integer.parseInt(c.param("fromUserProfileId")))
					.put("toUserProfileId", Integer.parseInt(c.param("toUserProfileId"))).put("dateCreated", now()));
			return new JSONObject().put("status", "ok");
		}
		if ("getFriends".equals(query)) {
			JSONArray friends = new JSONArray();
			for (JSONObject f : all("friends", "fromUserProfileId", c.param("userProfileId"))) {
				JSONObject from = find("profiles", "id", f.getString("fromUserProfileId"));
				JSONObject to = find("profiles", "id", f.getString("toUserProfileId"));
				if (from != null && to != null) {
					friends.put(new JSONObject().put("fromUserId", from.getInt("userId")).put("fromUserProfileId", from.getInt("id"))
							.put("toUserId", to.getInt("userId")).put("toUserProfileId", to.getInt("id")).put("toUserProfileName", to.getString("name"))
							.put("toUserProfilePic", to.getString("pic")).put("dateCreated", f.getString("dateCreated")));
				}
			}
			return friends;
		}
		if ("getAchievements".equals(query)) {
			JSONArray list = new JSONArray();
			for (JSONObject a : achievements(c)) {
				list.put(achievementJson(a));
			}
			return list;
		}
		if ("getHighestAchievement".equals(query)) {
			List<JSONObject> list = achievements(c);
			return list.isEmpty() ? new JSONObject() : achievementJson(list.get(list.size() - 1));
		}
		if ("setAchievements".equals(query)) {
			// the client posts its whole list: it replaces what is held, keeping the date of unchanged entries
			List<JSONObject> old = achievements(c);
			removeAll(old);
			JSONArray posted = new JSONArray(c.param("achievements"));
			for (int i = 0; i < posted.length(); i++) {
				JSONObject a = posted.getJSONObject(i);
				String date = now();
				for (JSONObject o : old) {
					if (o.getInt("level") == a.optInt("level") && o.getLong("time") == a.optLong("time")) {
						date = o.getString("createDate");
					}
				}
				db.getJSONArray("achievements").put(new JSONObject().put("appUID", c.param("appUID")).put("subAppUID", sub(c))
						.put("appMode", mode(c.param("appMode"))).put("profileId", Integer.parseInt(c.param("profileId")))
						.put("level", a.optInt("level")).put("time", a.optLong("time")).put("prop1", a.optInt("prop1"))
						.put("prop2", a.optInt("prop2")).put("stats", a.optJSONObject("stats")).put("createDate", date));
			}
			return new JSONObject().put("status", "ok");
		}
		if ("resetAchievements".equals(query)) {
			removeAll(achievements(c));
			return new JSONObject().put("status", "ok");
		}
		if ("getPlayer".equals(query)) {
			JSONObject player = find("players", "playerId", c.param("playerId"));
			return player == null ? new JSONObject().put("status", "nok") : new JSONObject().put("Player", playerJson(player));
		}
		if ("addFan".equals(query)) {
			JSONObject player = find("players", "playerId", c.param("playerId"));
			if (player == null) {
				return new JSONObject().put("status", "nok");
			}
			player.put("fan", 1);
			return new JSONObject().put("status", "ok");
		}
		if ("getAppCatalog".equals(query)) {
			return catalog(c.param("appType"), c.param("appUID"));
		}
		if ("getLeaderboad".equals(query)) {
			return new JSONObject().put("leaderboard", leaderboard(c));
		}
		return new JSONObject().put("status", "nok").put("message", "unknown query " + query);
	}

	/** The app registered under appUID; an app not known yet is registered with the package and type it reports. */
	private JSONObject app(String appUID, String appPackage, String type) throws Exception {
		JSONObject app = find("apps", "appUID", appUID);
		if (app == null) {
			app = add("apps", "appId", new JSONObject().put("appUID", appUID).put("package", appPackage).put("type", type)
					.put("name", appUID).put("iconUrl", ""));
		}
		return app;
	}

	private JSONObject player(int userId, String appUID) throws Exception {
		for (JSONObject p : all("players", "userId", String.valueOf(userId))) {
			if (p.getString("appUID").equals(appUID)) {
				return p;
			}
		}
		int profileId = all("profiles", "userId", String.valueOf(userId)).get(0).getInt("id");
		return add("players", "playerId", new JSONObject().put("userId", userId).put("appUID", appUID).put("profileId", profileId)
				.put("totalPlays", 0).put("fan", 0));
	}

	/** Sub-catalogues with the apps of the asked type ("any" = all), leaving out the asking app ("all" = none left out). */
	private JSONArray catalog(String appType, String appUID) throws Exception {
		JSONArray catalog = new JSONArray();
		JSONArray subs = db.getJSONArray("catalog");
		for (int i = 0; i < subs.length(); i++) {
			JSONObject sub = subs.getJSONObject(i);
			JSONArray apps = new JSONArray();
			for (int j = 0; j < sub.getJSONArray("apps").length(); j++) {
				JSONObject app = find("apps", "appUID", sub.getJSONArray("apps").getString(j));
				if (app != null && ("any".equals(appType) || app.getString("type").equals(appType)) && !app.getString("appUID").equals(appUID)) {
					apps.put(appJson(app));
				}
			}
			catalog.put(new JSONObject().put("catalogName", sub.getString("catalogName")).put("catalog", sub.getString("catalog"))
					.put("marketQuery", sub.getString("marketQuery")).put("apps", apps));
		}
		return catalog;
	}

	/**
	 * Each profile's best achievement (highest level, then lowest time) of the app, sub-app and mode, ranked;
	 * "weekly" counts achievements of the last 7 days, "friends" the asking profile and its friends.
	 */
	private JSONObject leaderboard(Call c) throws Exception {
		String type = c.param("leaderBoadType");
		int me = Integer.parseInt(c.param("profileId"));
		List<Integer> friends = new ArrayList<Integer>();
		friends.add(me);
		for (JSONObject f : all("friends", "fromUserProfileId", String.valueOf(me))) {
			friends.add(f.getInt("toUserProfileId"));
		}
		String weekAgo = new SimpleDateFormat(DATE).format(new Date(System.currentTimeMillis() - 7L * 24 * 3600 * 1000));
		Map<Integer, JSONObject> best = new HashMap<Integer, JSONObject>();
		JSONArray all = db.getJSONArray("achievements");
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			int profileId = a.getInt("profileId");
			if (!same(a, c.param("appUID"), sub(c), c.param("appMode")) || find("profiles", "id", String.valueOf(profileId)) == null
					|| "weekly".equals(type) && a.getString("createDate").compareTo(weekAgo) < 0
					|| "friends".equals(type) && !friends.contains(profileId)) {
				continue;
			}
			JSONObject b = best.get(profileId);
			if (b == null || compare(a, b) < 0) {
				best.put(profileId, a);
			}
		}
		List<JSONObject> ranked = new ArrayList<JSONObject>(best.values());
		Collections.sort(ranked, (a, b) -> compare(a, b));
		JSONArray top = new JSONArray();
		for (int i = 0; i < ranked.size() && i < Integer.parseInt(c.param("limit")); i++) {
			top.put(leader(ranked.get(i), c.param("appUID")));
		}
		JSONObject board = best.containsKey(me) ? leader(best.get(me), c.param("appUID"))
				: new JSONObject().put("achievement", new JSONObject()).put("fan", false).put("playerId", 0);
		return board.put("position", ranked.indexOf(best.get(me)) + 1).put("achievements", top);
	}

	private JSONObject leader(JSONObject a, String appUID) throws Exception {
		JSONObject profile = find("profiles", "id", a.getString("profileId"));
		JSONObject player = null;
		for (JSONObject p : all("players", "userId", profile.getString("userId"))) {
			if (p.getString("appUID").equals(appUID)) {
				player = p;
			}
		}
		JSONObject achievement = achievementJson(a).put("userProfile", profileJson(profile));
		return new JSONObject().put("achievement", achievement).put("fan", player != null && player.getInt("fan") == 1)
				.put("playerId", player == null ? 0 : player.getInt("playerId"));
	}

	private static int compare(JSONObject a, JSONObject b) {
		int byLevel = Integer.compare(b.optInt("level"), a.optInt("level"));
		return byLevel != 0 ? byLevel : Long.compare(a.optLong("time"), b.optLong("time"));
	}

	private List<JSONObject> achievements(Call c) throws Exception {
		return achievements(c.param("appUID"), sub(c), c.param("appMode"), Integer.parseInt(c.param("profileId")));
	}

	/** The achievements held for app, sub-app (null = the app itself), mode and profile, by level. */
	private List<JSONObject> achievements(String appUID, String subAppUID, String appMode, int profileId) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = db.getJSONArray("achievements");
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			if (same(a, appUID, subAppUID == null ? appUID : subAppUID, appMode) && a.getInt("profileId") == profileId) {
				list.add(a);
			}
		}
		Collections.sort(list, (a, b) -> Integer.compare(a.optInt("level"), b.optInt("level")));
		return list;
	}

	private static boolean same(JSONObject a, String appUID, String subAppUID, String appMode) throws Exception {
		return a.getString("appUID").equals(appUID) && a.getString("subAppUID").equals(subAppUID)
				&& a.getString("appMode").equals(mode(appMode));
	}

	/** No mode comes as "null" in the GET queries and empty in the setAchievements form: both mean none. */
	private static String mode(String appMode) {
		return appMode == null || appMode.isEmpty() ? "null" : appMode;
	}

	private static String sub(Call c) {
		return c.param("subAppUID") != null ? c.param("subAppUID") : c.param("appUID");
	}

	private void removeAll(List<JSONObject> items) throws Exception {
		JSONArray all = db.getJSONArray("achievements");
		for (int i = all.length() - 1; i >= 0; i--) {
			if (items.contains(all.get(i))) {
				all.remove(i);
			}
		}
	}

	// ---- gallery index.php

	private JSONObject gallery(Call c) throws Exception {
		String query = c.param("upload") != null ? "upload" : c.param("query");
		JSONArray gifts = db.getJSONArray("gifts");
		if ("loadgifts".equals(query)) {
			JSONArray uploaded = new JSONArray();
			JSONArray received = new JSONArray();
			int profileId = Integer.parseInt(c.param("profileId"));
			for (int i = 0; i < gifts.length(); i++) {
				JSONObject g = gifts.getJSONObject(i);
				if (!g.getString("giftCategory").equals(c.param("category"))) {
					continue;
				}
				if (g.getInt("giftSenderId") == profileId) {
					uploaded.put(giftJson(g));
				} else if (g.getInt("giftReceiverId") == profileId) {
					received.put(giftJson(g));
				}
			}
			return new JSONObject().put("gifts", new JSONObject().put("uploaded", uploaded).put("received", received));
		}
		if ("loadgallery".equals(query)) {
			List<JSONObject> shown = new ArrayList<JSONObject>();
			for (int i = gifts.length() - 1; i >= 0; i--) {
				JSONObject g = gifts.getJSONObject(i);
				if (g.getInt("isPublic") == 1 && g.getString("giftCategory").equals(c.param("category"))) {
					shown.add(g);
				}
			}
			int page = Math.max(1, Integer.parseInt(c.param("page")));
			int limit = Integer.parseInt(c.param("limit"));
			JSONArray list = new JSONArray();
			for (int i = (page - 1) * limit; i < shown.size() && i < page * limit; i++) {
				list.put(giftJson(shown.get(i)));
			}
			return new JSONObject().put("gallery", list).put("page", page).put("total", shown.size());
		}
		String url;
		if ("sendgift".equals(query)) {
			JSONObject sent = find("gifts", "giftId", c.param("giftId"));
			url = sent == null ? null : sent.getString("giftUrl");
		} else if ("copygift".equals(query)) {
			url = c.param("giftUrl");
		} else if ("upload".equals(query)) {
			url = c.files.isEmpty() ? null : "";
		} else {
			return new JSONObject().put("status", "nok").put("message", "unknown query " + query);
		}
		JSONObject from = find("profiles", "id", c.param("fromProfileId"));
		JSONObject to = find("profiles", "id", c.param("toProfileId"));
		if (url == null || from == null || to == null) {
			return new JSONObject().put("status", "nok");
		}
		JSONObject gift = add("gifts", "giftId", new JSONObject().put("giftDescription", c.param("giftDesctiption"))
				.put("giftCategory", c.param("giftCategory")).put("giftSenderId", from.getInt("id")).put("giftReceiverId", to.getInt("id"))
				.put("giftSenderName", from.getString("name")).put("giftReceiverName", to.getString("name"))
				.put("isPublic", "1".equals(c.param("isPublic")) ? 1 : 0));
		if ("upload".equals(query)) {
			pictures.put(gift.getInt("giftId"), c.files.values().iterator().next());
			url = GIFT_URL + gift.getInt("giftId") + ".png";
			gift.put("fbProfileUrl", c.param("fbProfileUrl")).put("fbName", c.param("fbName"));
		}
		gift.put("giftUrl", url);
		return new JSONObject().put("status", "ok").put("giftId", gift.getInt("giftId")).put("giftUrl", url);
	}

	// ---- controller.php (session layer)

	private void controller(Call c) throws Exception {
		String type = String.valueOf(c.ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] key = null;
		String text = new String(c.body, StandardCharsets.UTF_8);
		if (type.startsWith("x-application/sjson")) {
			JSONArray apps = db.getJSONArray("apps");
			for (int i = 0; i < apps.length() && key == null; i++) {
				byte[] k = apps.getJSONObject(i).optString("appSignature").getBytes(StandardCharsets.UTF_8);
				try {
					String plain = new String(aes(Cipher.DECRYPT_MODE, k, c.body), StandardCharsets.UTF_8);
					new JSONObject(plain);
					text = plain;
					key = k;
				} catch (Exception notThisKey) {
				}
			}
			if (key == null) {
				send(c, 400, "text/plain", "undecodable");
				return;
			}
		}
		JSONObject envelope = new JSONObject(text);
		String action = envelope.getString("action");
		Object reply;
		if (action.equals("/service/session") && envelope.getString("method").equals("POST")) {
			JSONObject who = envelope.getJSONObject("data").getJSONObject("user");
			JSONObject user = who.has("id") ? find("users", "id", who.getString("id")) : find("users", "email", who.optString("email"));
			if (user == null && who.optString("email").contains("@")) {
				user = add("users", "id", new JSONObject().put("email", who.getString("email")));
				add("profiles", "id", profile(user.getInt("id"), who.getString("email").replaceFirst("@.*", ""), "nopic"));
			}
			if (user == null) {
				send(c, 403, "text/plain", "unknown user");
				return;
			}
			String sid = UUID.randomUUID().toString();
			sessions.put(sid, user.getInt("id"));
			c.ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
			reply = new JSONObject().put("user", userJson(user)).put("device", envelope.getJSONObject("data").opt("device"));
		} else {
			String cookie = String.valueOf(c.ex.getRequestHeaders().getFirst("Cookie"));
			Integer sessionUser = cookie.startsWith("sid=") ? sessions.get(cookie.substring(4).split(";")[0]) : null;
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("/service(?:/games/([^/]+))?/users/(\\d+)").matcher(action);
			if (sessionUser == null) {
				send(c, 401, "text/plain", "not logged in");
				return;
			}
			JSONObject user = m.matches() ? find("users", "id", m.group(2)) : null;
			if (user == null) {
				send(c, 404, "text/plain", "not found");
				return;
			}
			JSONObject u = userJson(user);
			for (JSONObject p : all("players", "userId", user.getString("id"))) {
				if (p.getString("appUID").equals(m.group(1))) {
					u.put("player", playerJson(p));
				}
			}
			reply = u;
		}
		byte[] out = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
		send(c.ex, 200, key == null ? "application/json" : "x-application/sjson", key == null ? out : aes(Cipher.ENCRYPT_MODE, key, out));
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
		return cipher.doFinal(data);
	}

	// ---- shapes

	private JSONObject appJson(JSONObject app) throws Exception {
		int users = 0;
		int fans = 0;
		for (JSONObject p : all("players", "appUID", app.getString("appUID"))) {
			users++;
			fans += p.getInt("fan");
		}
		return new JSONObject().put("appId", app.getInt("appId")).put("appUID", app.getString("appUID")).put("package", app.getString("package"))
				.put("name", app.getString("name")).put("type", app.getString("type")).put("iconUrl", app.getString("iconUrl"))
				.put("numUsers", users).put("numFans", fans);
	}

	private JSONObject userJson(JSONObject user) throws Exception {
		JSONArray profiles = new JSONArray();
		for (JSONObject p : all("profiles", "userId", user.getString("id"))) {
			profiles.put(profileJson(p));
		}
		return new JSONObject().put("id", user.getInt("id")).put("email", user.getString("email")).put("userProfiles", profiles);
	}

	private JSONObject profiles(Call c, String status) throws Exception {
		return userJson(find("users", "id", c.param("userId"))).put("status", status);
	}

	private JSONObject userProfile(Call c) throws Exception {
		JSONObject p = find("profiles", "id", c.param("profileId"));
		if (p == null || !p.getString("userId").equals(c.param("userId"))) {
			throw new IllegalArgumentException("no profile " + c.param("profileId") + " of user " + c.param("userId"));
		}
		return p;
	}

	private static JSONObject profile(int userId, String name, String pic) throws Exception {
		return new JSONObject().put("userId", userId).put("name", name).put("pic", pic);
	}

	private static JSONObject profileJson(JSONObject p) throws Exception {
		return new JSONObject().put("id", p.getInt("id")).put("userId", p.getInt("userId")).put("name", p.getString("name"))
				.put("pic", p.getString("pic"));
	}

	/** A player: its profile, the friends of that profile who play the app or are its fans, the apps its user plays. */
	private JSONObject playerJson(JSONObject player) throws Exception {
		JSONArray played = new JSONArray();
		JSONArray fans = new JSONArray();
		for (JSONObject f : all("friends", "fromUserProfileId", player.getString("profileId"))) {
			JSONObject friend = find("profiles", "id", f.getString("toUserProfileId"));
			for (JSONObject p : friend == null ? new ArrayList<JSONObject>() : all("players", "userId", friend.getString("userId"))) {
				if (p.getString("appUID").equals(player.getString("appUID"))) {
					played.put(profileJson(friend));
					if (p.getInt("fan") == 1) {
						fans.put(profileJson(friend));
					}
				}
			}
		}
		JSONArray games = new JSONArray();
		for (JSONObject p : all("players", "userId", player.getString("userId"))) {
			games.put(appJson(find("apps", "appUID", p.getString("appUID"))));
		}
		return new JSONObject().put("playerId", player.getInt("playerId")).put("totalPlays", player.getInt("totalPlays"))
				.put("fan", player.getInt("fan")).put("userProfile", profileJson(find("profiles", "id", player.getString("profileId"))))
				.put("friendPlayed", played).put("friendsFans", fans).put("gamesPlayed", games);
	}

	private static JSONObject achievementJson(JSONObject a) throws Exception {
		return new JSONObject().put("level", a.getInt("level")).put("time", a.getLong("time")).put("prop1", a.optInt("prop1"))
				.put("prop2", a.optInt("prop2")).put("appMode", a.getString("appMode")).put("stats", a.optJSONObject("stats"))
				.put("createDate", a.getString("createDate"));
	}

	private static JSONObject giftJson(JSONObject g) throws Exception {
		JSONObject json = new JSONObject();
		for (String key : new String[] { "giftId", "giftUrl", "giftDescription", "giftCategory", "giftSenderId", "giftReceiverId",
				"giftSenderName", "giftReceiverName" }) {
			json.put(key, g.get(key));
		}
		return json;
	}

	// ---- store

	private JSONObject find(String list, String key, String value) throws Exception {
		List<JSONObject> found = all(list, key, value);
		return found.isEmpty() ? null : found.get(0);
	}

	private List<JSONObject> all(String list, String key, String value) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray items = db.getJSONArray(list);
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).optString(key).equals(value)) {
				found.add(items.getJSONObject(i));
			}
		}
		return found;
	}

	private int indexOf(String list, JSONObject item) throws Exception {
		JSONArray items = db.getJSONArray(list);
		for (int i = 0; i < items.length(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** Appends the item with the next free id under idKey. */
	private JSONObject add(String list, String idKey, JSONObject item) throws Exception {
		JSONArray items = db.getJSONArray(list);
		int id = 0;
		for (int i = 0; i < items.length(); i++) {
			id = Math.max(id, items.getJSONObject(i).getInt(idKey));
		}
		items.put(item.put(idKey, id + 1));
		return item;
	}

	private static String now() {
		return new SimpleDateFormat(DATE).format(new Date());
	}
}
