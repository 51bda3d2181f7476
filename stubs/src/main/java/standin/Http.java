/*
 * Part of the stand-ins for the Dropbox web site and Facebook's Graph API (see DropboxServer and
 * FacebookServer): the small HTTP helpers both servers share, on the JDK's own HTTP server.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class Http {

	/** One part of a multipart/form-data body; fileName is null for a plain field. */
	static class Part {
		String name;
		String fileName;
		byte[] data;
	}

	/** A server on the loopback address; port 0 takes a free port. */
	static HttpServer server(int port) throws IOException {
		return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	}

	static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		return out.toByteArray();
	}

	/** The fields of a query string or of a form-encoded body. */
	static Map<String, String> form(String text) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		if (text == null)
			return fields;
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		return fields;
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		return form(new String(body(exchange), "UTF-8"));
	}

	static List<Part> multipart(HttpExchange exchange) throws IOException {
		List<Part> parts = new ArrayList<Part>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary="))
			return parts;
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		// ISO-8859-1 keeps every byte as one char, so the file bytes come back unchanged
		String body = new String(body(exchange), "ISO-8859-1");
		for (String chunk : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = chunk.indexOf("\r\n\r\n");
			if (headerEnd < 0)
				continue;
			String headers = chunk.substring(0, headerEnd);
			Part part = new Part();
			part.name = attribute(headers, "name");
			part.fileName = attribute(headers, "filename");
			String data = chunk.substring(headerEnd + 4);
			if (data.endsWith("\r\n"))
				data = data.substring(0, data.length() - 2);
			part.data = data.getBytes("ISO-8859-1");
			parts.add(part);
		}
		return parts;
	}

	private static String attribute(String headers, String name) {
		int start = headers.indexOf(" " + name + "=\"");
		if (start < 0)
			start = headers.indexOf(";" + name + "=\"");
		if (start < 0)
			return null;
		start += name.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	static String cookie(HttpExchange exchange, String name) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		if (header == null)
			return null;
		for (String cookie : header.split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equals(name))
				return pair[1];
		}
		return null;
	}

	static String json(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\')
				quoted.append('\\').append(c);
			else if (c < 0x20)
				quoted.append(String.format("\\u%04x", (int) c));
			else
				quoted.append(c);
		}
		return quoted.append('"').toString();
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static void send(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, "text/plain; charset=UTF-8", text.getBytes("UTF-8"));
	}
}
