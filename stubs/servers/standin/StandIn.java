/*
 * Stand-in servers for the fixed addresses the app's code calls (its makers' servers and outside services, none of
 * which can be reached here). stubs/hosts points those names at 127.0.0.1; this class answers them there: http on :80,
 * https on :443 (key made by build/standin-keys.sh), dispatching each request by its Host header to one Site per
 * server. Each Site answers from what it is sent and what it holds (data files in stubs/data/).
 * Started once per JVM by the tests and by the start command (standin.StartApp).
 */
package standin;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StandIn {

	/** Every request received, as "METHOD host/path?query", in order (fire-and-forget pings are checked here). */
	public static final List<String> RECEIVED = received();

	private static final Map<String, Site> SITES = new HashMap<String, Site>();

	static {
		Site config = new ConfigSite();
		for (String host : new String[] { "ads.example", "promo.example", "market.example", "downloads.example",
				"referrer.example", "tracker.example", "analytics.example", "adturns.com", "portal.example", "frames.example" }) {
			SITES.put(host, config);
		}
		Site graph = new GraphSite();
		SITES.put("graph.facebook.com", graph);
		SITES.put("photosite.example", graph);
		Site flickr = new FlickrSite();
		for (String host : new String[] { "www.flickr.com", "api.flickr.com", "m.flickr.com", "static.flickr.com",
				"farm1.static.flickr.com", "farm2.static.flickr.com", "farm3.static.flickr.com", "farm4.static.flickr.com",
				"farm5.static.flickr.com" }) {
			SITES.put(host, flickr);
		}
		Site game = new GameSite();
		SITES.put("games.example", game);
		SITES.put("server.example", game);
		SITES.put("service.example", new ServiceSite());
		SITES.put("picasaweb.google.com", new PicasaSite());
	}

	private StandIn() {
	}

	/** One list per JVM: each Robolectric sandbox loads its own StandIn, the servers run in the first one. */
	@SuppressWarnings("unchecked")
	private static List<String> received() {
		synchronized (System.getProperties()) {
			if (!System.getProperties().containsKey("standin.received")) {
				System.getProperties().put("standin.received", Collections.synchronizedList(new ArrayList<String>()));
			}
			return (List<String>) System.getProperties().get("standin.received");
		}
	}

	/** How many of the requests received start with prefix. */
	public static int count(String prefix) {
		int n = 0;
		synchronized (RECEIVED) {
			for (String r : RECEIVED) {
				n += r.startsWith(prefix) ? 1 : 0;
			}
		}
		return n;
	}

	/** Starts the servers once per JVM (a system property marks them running across class loaders). */
	public static synchronized void start() {
		if (System.getProperty("standin.running") != null) {
			return;
		}
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", StandIn::dispatch);
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "standin-http");
				t.setDaemon(true);
				return t;
			}));
			http.start();

			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", StandIn::dispatch);
			https.setExecutor(http.getExecutor());
			https.start();
			System.setProperty("standin.running", "true");
		} catch (Exception e) {
			throw new IllegalStateException("stand-in servers did not start", e);
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	private static void dispatch(HttpExchange ex) {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			RECEIVED.add(ex.getRequestMethod() + " " + host + ex.getRequestURI());
			Site site = SITES.get(host);
			if (site == null) {
				Site.send(ex, 404, "text/plain", "no such host".getBytes());
			} else {
				site.handle(new Site.Call(ex, host));
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				Site.send(ex, 500, "text/plain", String.valueOf(t).getBytes());
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}
}
