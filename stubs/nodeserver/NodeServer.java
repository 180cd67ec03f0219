/*
 * Stand-in for the app's Drupal-style node server, which can't be had here. Written for this
 * project from the app's callers; it serves http://server.example:8000 (node lists) and
 * http://appserver.example:8000 (files and images) on 127.0.0.1:8000 from the files in stubs/data:
 *
 *   POST /s/?q=client/taxonomy_term/selectNodes.json   body {"tid":"1","pager":false}
 *        the nodes stored under data/nodes/TID/, one JSON file each, as a JSON array
 *   GET  /s/sites/default/files/NAME
 *   GET  /s/sites/default/files/styles/large/public/NAME
 *        the file data/files/NAME, or 404
 *
 * Run alone from the project's root: java stubs/nodeserver/NodeServer.java [data folder]
 */
package nodeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NodeServer {
	static final String FILES = "/s/sites/default/files/";
	static final String IMAGES = FILES + "styles/large/public/";
	static final Pattern TID = Pattern.compile("\"tid\"\\s*:\\s*\"?(\\d+)");

	public static HttpServer start(File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/", exchange -> {
			try {
				handle(data, exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static void handle(File data, HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if (method.equals("POST") && path.equals("/s/")
				&& "q=client/taxonomy_term/selectNodes.json".equals(exchange.getRequestURI().getQuery())) {
			Matcher tid = TID.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!tid.find()) {
				send(exchange, 400, "text/plain", "tid missing".getBytes(StandardCharsets.UTF_8));
				return;
			}
			File[] nodes = new File(data, "nodes/" + tid.group(1)).listFiles();
			StringBuilder json = new StringBuilder("[");
			if (nodes != null) {
				Arrays.sort(nodes);
				for (File node : nodes) {
					json.append(json.length() > 1 ? "," : "").append(Files.readString(node.toPath()).trim());
				}
			}
			send(exchange, 200, "application/json; charset=utf-8", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
		} else if (method.equals("GET") && path.startsWith(FILES)) {
			String name = path.substring(path.startsWith(IMAGES) ? IMAGES.length() : FILES.length());
			File file = new File(data, "files/" + name);
			if (name.contains("/") || !file.isFile()) {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			}
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "stubs/data"));
		System.out.println("node server on 127.0.0.1:8000");
	}
}
