/*
 * Stand-in for the Dropbox web site, which cannot be reached here. A small HTTP server that does
 * the work of the site's forms that DropboxStorage drives, in memory: accounts, a session cookie,
 * a token per session, and the files of each account, whose /Public files are served at
 * /u/<uid>/<name>. Start it with a port (java standin.DropboxServer 8081); DropboxStorage uses it
 * when the system property dropbox.url points at it (-Ddropbox.url=http://localhost:8081).
 */
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DropboxServer implements HttpHandler {

	private static class Account {
		String email;
		String password;
		String uid;
		Map<String, byte[]> files = new HashMap<String, byte[]>();
	}

	private static class Session {
		Account account;
		String token = UUID.randomUUID().toString();
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private int lastUid = 0;

	/** Starts a stand-in on the loopback address; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = Http.server(port);
		server.createContext("/", new DropboxServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println("Dropbox stand-in on http://localhost:" + server.getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Session session = sessions.get(Http.cookie(exchange, "session"));

		if (method.equals("POST") && path.equals("/register")) {
			register(exchange);
		} else if (method.equals("POST") && path.equals("/login")) {
			login(exchange);
		} else if (path.equals("/logout")) {
			sessions.remove(Http.cookie(exchange, "session"));
			Http.send(exchange, 200, "signed out");
		} else if (path.startsWith("/u/")) {
			publicFile(exchange, path.substring(3));
		} else if (session == null) {
			Http.send(exchange, 403, "not signed in");
		} else if (path.equals("/home")) {
			Http.send(exchange, 200, "text/html; charset=UTF-8", ("<html><script>\nvar Constants = {\n    TOKEN: '" + session.token
					+ "',\n    uid: '" + session.account.uid + "',\n};\n</script></html>").getBytes("UTF-8"));
		} else if (method.equals("POST") && path.equals("/upload")) {
			upload(exchange, session);
		} else if (method.equals("POST") && path.equals("/cmd/delete")) {
			Map<String, String> form = Http.form(exchange);
			if (!session.token.equals(form.get("t")))
				Http.send(exchange, 403, "bad token");
			else if (session.account.files.remove(form.get("file")) == null)
				Http.send(exchange, 404, "no such file");
			else
				Http.send(exchange, 200, "deleted");
		} else if (path.equals("/account/delete")) {
			deleteAccount(exchange, session);
		} else {
			Http.send(exchange, 404, "not found");
		}
	}

	private void register(HttpExchange exchange) throws IOException {
		Map<String, String> form = Http.form(exchange);
		String email = form.get("email");
		if (email == null || email.isEmpty() || form.get("password") == null) {
			Http.send(exchange, 400, "email and password are needed");
		} else if (accounts.containsKey(email)) {
			Http.send(exchange, 409, "email already taken");
		} else {
			Account account = new Account();
			account.email = email;
			account.password = form.get("password");
			account.uid = String.valueOf(++lastUid);
			accounts.put(email, account);
			Http.send(exchange, 200, "account created");
		}
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = Http.form(exchange);
		Account account = accounts.get(form.get("login_email"));
		if (account == null || !account.password.equals(form.get("login_password"))) {
			Http.send(exchange, 403, "wrong email or password");
			return;
		}
		Session session = new Session();
		session.account = account;
		String cookie = UUID.randomUUID().toString();
		sessions.put(cookie, session);
		exchange.getResponseHeaders().add("Set-Cookie", "session=" + cookie + "; Path=/");
		Http.send(exchange, 200, "signed in");
	}

	private void upload(HttpExchange exchange, Session session) throws IOException {
		String token = null, dest = null;
		Http.Part file = null;
		for (Http.Part part : Http.multipart(exchange)) {
			if ("t".equals(part.name))
				token = new String(part.data, "UTF-8");
			else if ("dest".equals(part.name))
				dest = new String(part.data, "UTF-8");
			else if (part.fileName != null)
				file = part;
		}
		if (!session.token.equals(token)) {
			Http.send(exchange, 403, "bad token");
		} else if (dest == null || file == null) {
			Http.send(exchange, 400, "dest and file are needed");
		} else {
			session.account.files.put(dest + "/" + file.fileName, file.data);
			Http.send(exchange, 200, "uploaded");
		}
	}

	private void publicFile(HttpExchange exchange, String uidAndName) throws IOException {
		String[] parts = uidAndName.split("/", 2);
		for (Account account : accounts.values()) {
			if (parts.length == 2 && account.uid.equals(parts[0]) && account.files.containsKey("/Public/" + parts[1])) {
				Http.send(exchange, 200, "application/octet-stream", account.files.get("/Public/" + parts[1]));
				return;
			}
		}
		Http.send(exchange, 404, "not found");
	}

	private void deleteAccount(HttpExchange exchange, Session session) throws IOException {
		if (exchange.getRequestMethod().equals("GET")) {
			Http.send(exchange, 200, "text/html; charset=UTF-8", "<html><form method='post'></form></html>".getBytes("UTF-8"));
			return;
		}
		Map<String, String> form = Http.form(exchange);
		Account account = session.account;
		if (!session.token.equals(form.get("t")) || !account.email.equals(form.get("email")) || !account.password.equals(form.get("password"))) {
			Http.send(exchange, 403, "wrong token, email or password");
			return;
		}
		accounts.remove(account.email);
		for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
			if (it.next().account == account)
				it.remove();
		}
		Http.send(exchange, 200, "account deleted");
	}
}
