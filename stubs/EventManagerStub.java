/*
 * Stand-in for the event manager, the server that tells each node where events go. It is not that
 * server: a small working replacement so that the library, its example and its tests can run here.
 *
 * Start: java stubs/EventManagerStub.java <port> <subscriptions file>
 *
 * The subscriptions file has a line per subscription: node code, sourceID, eventType, plugin class,
 * separated by blanks; blank lines and lines starting with # are skipped. It is read on each request.
 * A POST of the form nodeCode=<node> is answered with
 * {"success":true,"node":{KEY:[every node subscribed]},"event":{KEY:[the plugins of that node]}},
 * KEY being sourceID + eventType.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.stream.Collectors;

public class EventManagerStub {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path subscriptions = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String nodeCode = null;
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				if (pair.startsWith("nodeCode=")) {
					nodeCode = URLDecoder.decode(pair.substring("nodeCode=".length()), StandardCharsets.UTF_8);
				}
			}
			Map<String, Collection<String>> nodes = new LinkedHashMap<>();
			Map<String, Collection<String>> plugins = new LinkedHashMap<>();
			for (String line : Files.readAllLines(subscriptions, StandardCharsets.UTF_8)) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length < 4 || fields[0].startsWith("#")) {
					continue;
				}
				String key = fields[1] + fields[2];
				nodes.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(fields[0]);
				if (fields[0].equals(nodeCode)) {
					plugins.computeIfAbsent(key, k -> new ArrayList<>()).add(fields[3]);
				}
			}
			byte[] body = ("{\"success\":true,\"node\":" + toJson(nodes) + ",\"event\":" + toJson(plugins) + "}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("event manager stand-in on http://127.0.0.1:" + port + "/ reading " + subscriptions);
	}

	private static String toJson(Map<String, Collection<String>> map) {
		return map.entrySet().stream()
				.map(entry -> quote(entry.getKey()) + ":"
						+ entry.getValue().stream().map(EventManagerStub::quote).collect(Collectors.joining(",", "[", "]")))
				.collect(Collectors.joining(",", "{", "}"));
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
