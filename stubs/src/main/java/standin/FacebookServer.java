/*
 * Stand-in for Facebook's Graph API and its sign-in, which cannot be had here. A small HTTP server
 * that answers in the Graph API's shapes from a data file the user writes and from what is posted
 * to it. Start it with a port and the data file (java standin.FacebookServer 8082 facebook.txt);
 * Facebook and FacebookData use it when the system property facebook.url points at it
 * (-Dfacebook.url=http://localhost:8082).
 *
 * Data file lines: "user <id> <name...>", "friend <id> <id>", "album <id> <owner id> <name...>".
 * Sign-in signs in as the file's first user. A picture posted to a user goes to that user's album
 * "Wall Photos"; its "source" is an address on this server.
 */
package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class FacebookServer implements HttpHandler {

	private static final String WALL_ALBUM = "Wall Photos";

	private static class Album {
		String id;
		String owner;
		String name;
		List<Photo> photos = new ArrayList<Photo>();
	}

	private static class Photo {
		String id;
		String name;
		byte[] data;
	}

	private final Map<String, String> users = new LinkedHashMap<String, String>();
	private final Map<String, List<String>> friends = new HashMap<String, List<String>>();
	private final Map<String, Album> albums = new LinkedHashMap<String, Album>();
	private final Map<String, Photo> photos = new HashMap<String, Photo>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private int lastId = 0;

	public FacebookServer(String dataFile) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(dataFile));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+", 4);
			if (words[0].equals("user") && words.length >= 3) {
				users.put(words[1], line.trim().split("\\s+", 3)[2]);
				friends.put(words[1], new ArrayList<String>());
			} else if (words[0].equals("friend") && words.length == 3) {
				friends.get(words[1]).add(words[2]);
				friends.get(words[2]).add(words[1]);
			} else if (words[0].equals("album") && words.length == 4) {
				addAlbum(words[1], words[2], words[3]);
			}
		}
		in.close();
	}

	/** Starts a stand-in on the loopback address; port 0 takes a free port. */
	public static HttpServer start(int port, String dataFile) throws IOException {
		HttpServer server = Http.server(port);
		server.createContext("/", new FacebookServer(dataFile));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("FacebookServer [port] [data file]");
			return;
		}
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Facebook stand-in on http://localhost:" + server.getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = Http.form(exchange.getRequestURI().getRawQuery());

		if (path.equals("/oauth/authorize")) {
			String code = UUID.randomUUID().toString();
			codes.put(code, users.keySet().iterator().next());
			exchange.getResponseHeaders().set("Location", params.get("redirect_uri") + "?code=" + code);
			Http.send(exchange, 302, "");
		} else if (path.equals("/oauth/access_token")) {
			String user = codes.remove(params.get("code"));
			if (user == null) {
				error(exchange, "Invalid verification code.");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, user);
			Http.send(exchange, 200, "access_token=" + token + "&expires=5183999");
		} else if (path.startsWith("/picture/")) {
			Photo photo = photos.get(path.substring(9));
			if (photo == null)
				Http.send(exchange, 404, "not found");
			else
				Http.send(exchange, 200, "image/jpeg", photo.data);
		} else {
			graph(exchange, path, params);
		}
	}

	private void graph(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		Http.Part picture = null;
		if (exchange.getRequestMethod().equals("POST")) {
			for (Http.Part part : Http.multipart(exchange)) {
				if (part.fileName != null)
					picture = part;
				else
					params.put(part.name, new String(part.data, "UTF-8"));
			}
		}
		String me = tokens.get(params.get("access_token"));
		if (me == null) {
			error(exchange, "Invalid OAuth access token.");
			return;
		}
		String[] parts = path.substring(1).split("/");
		String id = parts[0].equals("me") ? me : parts[0];
		String connection = parts.length > 1 ? parts[1] : "";
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");

		String json = "false";
		if (connection.isEmpty() && users.containsKey(id)) {
			json = "{\"id\":" + Http.json(id) + ",\"name\":" + Http.json(users.get(id)) + "}";
		} else if (connection.equals("friends") && users.containsKey(id)) {
			List<String> entries = new ArrayList<String>();
			for (String friend : friends.get(id))
				entries.add("{\"id\":" + Http.json(friend) + ",\"name\":" + Http.json(users.get(friend)) + "}");
			json = data(entries);
		} else if (connection.equals("albums") && users.containsKey(id)) {
			List<String> entries = new ArrayList<String>();
			for (Album album : albums.values()) {
				if (album.owner.equals(id))
					entries.add("{\"id\":" + Http.json(album.id) + ",\"name\":" + Http.json(album.name) + "}");
			}
			json = data(entries);
		} else if (connection.equals("photos") && picture != null) {
			json = post(id, params.get("name"), picture.data);
		} else if (connection.equals("photos") && albums.containsKey(id)) {
			List<String> entries = new ArrayList<String>();
			for (Photo photo : albums.get(id).photos)
				entries.add("{\"id\":" + Http.json(photo.id) + ",\"name\":" + Http.json(photo.name) + ",\"source\":"
						+ Http.json(host + "/picture/" + photo.id) + "}");
			json = data(entries);
		}
		Http.send(exchange, 200, "application/json; charset=UTF-8", json.getBytes("UTF-8"));
	}

	/** Keeps a picture in the album, or in the user's wall album; answers the new id or false. */
	private String post(String target, String name, byte[] data) {
		Album album = albums.get(target);
		if (album == null && users.containsKey(target)) {
			for (Album candidate : albums.values()) {
				if (candidate.owner.equals(target) && candidate.name.equals(WALL_ALBUM))
					album = candidate;
			}
			if (album == null)
				album = addAlbum("album-" + (++lastId), target, WALL_ALBUM);
		}
		if (album == null)
			return "false";
		Photo photo = new Photo();
		photo.id = "photo-" + (++lastId);
		photo.name = name == null ? "" : name;
		photo.data = data;
		album.photos.add(photo);
		photos.put(photo.id, photo);
		return "{\"id\":" + Http.json(photo.id) + "}";
	}

	private Album addAlbum(String id, String owner, String name) {
		Album album = new Album();
		album.id = id;
		album.owner = owner;
		album.name = name;
		albums.put(id, album);
		return album;
	}

	private static String data(List<String> entries) {
		StringBuilder json = new StringBuilder("{\"data\":[");
		for (int i = 0; i < entries.size(); i++)
			json.append(i == 0 ? "" : ",").append(entries.get(i));
		return json.append("]}").toString();
	}

	private static void error(HttpExchange exchange, String message) throws IOException {
		Http.send(exchange, 400, "application/json; charset=UTF-8",
				("{\"error\":{\"type\":\"OAuthException\",\"message\":" + Http.json(message) + "}}").getBytes("UTF-8"));
	}
}
