/*
 * Stand-in for Picasa Web Albums (picasaweb.google.com), the part of its data API the Picasa screen uses:
 * a user's album feed (GET /data/feed/api/user/<user>?kind=album&alt=json) and the upload of a picture into one
 * of the albums (POST /data/feed/api/user/<user>/albumid/<id>, the picture as the body, its name in the Slug
 * header; 201 Created). Users and albums come from stubs/data/picasa.json; uploads are stored as files per album
 * (in a directory of this JVM, as the tests may read them from another class loader) and counted in the feed.
 * Unknown users or albums give 404, a body that is no PNG/JPEG picture 400.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PicasaSite extends Site {

	private static final Pattern FEED = Pattern.compile("/data/feed/api/user/([^/]+)(?:/albumid/([^/]+))?");

	/** Uploaded pictures: <dir>/<user>/<albumId>/<n>. */
	private static final File UPLOADS = new File(System.getProperty("java.io.tmpdir"), "standin-picasa-" + ProcessHandle.current().pid());

	/** The pictures an album received, in order. */
	public static List<byte[]> uploads(String user, String albumId) throws IOException {
		List<byte[]> list = new ArrayList<byte[]>();
		for (int n = 1; new File(UPLOADS, user + "/" + albumId + "/" + n).isFile(); n++) {
			list.add(Files.readAllBytes(new File(UPLOADS, user + "/" + albumId + "/" + n).toPath()));
		}
		return list;
	}

	@Override
	void handle(Call call) throws Exception {
		Matcher m = FEED.matcher(call.path);
		// The feed is always answered as JSON, whatever alt says, unlike Picasa, whose data API
		// answered with Atom XML unless alt=json was asked for.
		JSONArray albums = m.matches() ? new JSONObject(ConfigSite.read("picasa.json")).optJSONArray(m.group(1)) : null;
		if (albums == null) {
			send(call, 404, "text/plain", "Unknown user.");
			return;
		}
		String user = m.group(1);
		if (m.group(2) == null) {
			JSONArray entries = new JSONArray();
			for (int i = 0; i < albums.length(); i++) {
				JSONObject album = albums.getJSONObject(i);
				entries.put(new JSONObject().put("gphoto$id", text(album.getString("id"))).put("title", text(album.getString("title")))
						.put("gphoto$numphotos", text(album.getInt("photos") + uploads(user, album.getString("id")).size())));
			}
			json(call, new JSONObject().put("feed", new JSONObject().put("title", text(user)).put("entry", entries)));
			return;
		}
		String albumId = m.group(2);
		boolean known = false;
		for (int i = 0; i < albums.length(); i++) {
			known |= albums.getJSONObject(i).getString("id").equals(albumId);
		}
		if (!known || !call.method.equals("POST")) {
			send(call, 404, "text/plain", "No album found.");
		} else if (!isPicture(call.body)) {
			send(call, 400, "text/plain", "Not an image.");
		} else {
			File file;
			synchronized (UPLOADS) {
				file = new File(UPLOADS, user + "/" + albumId + "/" + (uploads(user, albumId).size() + 1));
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), call.body);
				for (File f : new File[] { UPLOADS, file.getParentFile().getParentFile(), file.getParentFile(), file }) {
					f.deleteOnExit(); // deleted in the reverse order: the file first
				}
			}
			String slug = call.ex.getRequestHeaders().getFirst("Slug");
			// The created entry is JSON here too, where Picasa answered with an Atom entry when
			// alt=json was not asked for.
			send(call, 201, "application/json", new JSONObject().put("entry", new JSONObject()
					.put("gphoto$id", text(albumId + "-" + file.getName())).put("title", text(String.valueOf(slug)))).toString());
		}
	}

	private static boolean isPicture(byte[] b) {
		return b.length > 4 && ((b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' || (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8);
	}

	private static JSONObject text(Object value) throws Exception {
		return new JSONObject().put("$t", value);
	}
}
