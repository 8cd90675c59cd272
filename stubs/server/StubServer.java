// Stand-in for the ad server (the splash zone's host) and the app's logging server, which can't be had here.
// Run: java stubs/server/StubServer.java [port] [ads folder]   (defaults: 80 and stubs/ads)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubServer {

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80, new File(args.length > 1 ? args[1] : "stubs/ads"));
	}

	public static HttpServer start(int port, File ads) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> answer(exchange, ads));
		server.start();
		return server;
	}

	// /<name>: the ad <ads>/<name>.json, or 204 (no ad); /logging/ad.php: a page naming the event; else 404.
	private static void answer(HttpExchange exchange, File ads) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		System.out.println("StubServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		File ad = new File(ads, path.substring(1) + ".json");
		byte[] body = new byte[0];
		int status = 404;
		if (path.equals("/logging/ad.php")) {
			String event = "";
			for (String pair : String.valueOf(query).split("&")) {
				if (pair.startsWith("event=")) {
					event = pair.substring(6);
				}
			}
			body = ("<html><body><h1>Logged " + event + "</h1><p>" + query + "</p></body></html>").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			status = 200;
		} else if (path.matches("/[^/]+")) {
			status = 204;
			if (ad.isFile()) {
				body = Files.readAllBytes(ad.toPath());
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				status = 200;
			}
		}
		exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
