/*
 * Stand-in for the app maker's own servers: remote settings (ads.example/android/settings.php), the in-house ad
 * banner (ads.example/android/banner.php, a picture), the promo list
 * (promo.example/android/promo/index.php) and its images (market.example/android/market/<package>/...), the market's
 * list of a catalog's apps (market.example/market/market_json.php, from stubs/data/market.json), the frame
 * files (downloads.example, served from stubs/data/www), the portal's service (the accounts and fans of each app,
 * kept while it runs) and the fire-and-forget referrer, tracker and analytics pings (answered; StandIn.RECEIVED keeps
 * what was sent).
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConfigSite extends Site {

	/** The portal's accounts (e-mail -> name) and fans (e-mails), per app ("appType/appId"). */
	private final Map<String, Map<String, String>> accounts = new HashMap<String, Map<String, String>>();
	private final Map<String, Set<String>> fans = new HashMap<String, Set<String>>();

	@Override
	void handle(Call call) throws Exception {
		if (call.path.endsWith("/settings.php")) {
			settings(call);
		} else if (call.path.equals("/android/banner.php")) {
			image(call, 320, 50, 0xFFB300);
		} else if (call.host.equals("promo.example")) {
			JSONObject promo = new JSONObject(read("promo.json"));
			json(call, promo.has(call.param("appType")) ? promo.getJSONArray(call.param("appType")) : new JSONArray());
		} else if (call.path.equals("/market/market_json.php")) {
			JSONArray apps = new JSONObject(read("market.json")).optJSONArray(String.valueOf(call.param("catalog")));
			json(call, new JSONObject().put("data", apps != null ? apps : new JSONArray()));
		} else if (call.host.equals("market.example") && call.path.startsWith("/android/market/")) {
			image(call, call.path.endsWith("icon.png") ? 48 : 320, call.path.endsWith("icon.png") ? 48 : 240,
					0x3366CC ^ (call.path.hashCode() & 0x7F7F7F));
		} else if (call.host.equals("portal.example") && "getUsers".equals(call.param("query"))) {
			users(call);
		} else if (call.host.equals("portal.example") && "addUser".equals(call.param("query"))) {
			addUser(call);
		} else if (call.host.equals("portal.example") && "addFan".equals(call.param("query"))) {
			addFan(call);
		} else if (new File(DATA, "www/" + call.host + call.path).isFile()) {
			file(call);
		} else if (call.host.equals("downloads.example")) {
			send(call, 404, "text/plain", "not found");
		} else {
			json(call, new JSONObject().put("status", "ok"));
		}
	}

	/** The settings of the app asked for (appType, appId) from stubs/data/settings.json; 404 for an app it doesn't know. */
	private void settings(Call call) throws Exception {
		JSONArray apps = new JSONArray(read("settings.json"));
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			if (app.getString("appType").equals(call.param("appType")) && app.getString("appId").equals(call.param("appId"))) {
				json(call, app.getJSONObject("config"));
				return;
			}
		}
		send(call, 404, "text/plain", "unknown app");
	}

	/** The portal's addUser: keeps the account (email, name) with the app; answers how many accounts the app has. */
	private synchronized void addUser(Call call) throws Exception {
		Map<String, String> app = accounts.computeIfAbsent(app(call), a -> new HashMap<String, String>());
		app.put(call.param("email"), call.param("name"));
		json(call, new JSONObject().put("status", "ok").put("registeredUsers", app.size()));
	}

	/** The portal's addFan: the account (email) becomes a fan of the app; answers how many fans the app has. */
	private synchronized void addFan(Call call) throws Exception {
		Set<String> app = fans.computeIfAbsent(app(call), a -> new HashSet<String>());
		app.add(call.param("email"));
		json(call, new JSONObject().put("status", "ok").put("fanUsers", app.size()));
	}

	private static String app(Call call) {
		return call.param("appType") + "/" + call.param("appId");
	}

	/** The portal's getUsers: those of the e-mails sent (data={"emails":[...]}) that it keeps an account of, in any app. */
	private synchronized void users(Call call) throws Exception {
		JSONArray emails = new JSONObject(call.param("data")).getJSONArray("emails");
		JSONArray users = new JSONArray();
		for (int i = 0; i < emails.length(); i++) {
			for (Map<String, String> app : accounts.values()) {
				if (app.containsKey(emails.getString(i))) {
					users.put(new JSONObject().put("email", emails.getString(i)).put("name", app.get(emails.getString(i))));
					break;
				}
			}
		}
		json(call, new JSONObject().put("status", "ok").put("users", users));
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
	}
}
