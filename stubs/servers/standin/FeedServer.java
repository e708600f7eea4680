/*
 * Stand-in for the news sites, which this machine cannot reach: an HTTP server on this machine
 * that serves the RSS and Atom files under feeds/ on the test class path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class FeedServer {

	private final HttpServer server;

	private FeedServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feeds/", this::serve);
		server.start();
	}

	public static FeedServer start() {
		try {
			return new FeedServer();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The address of a feed file, e.g. url("world.rss"). */
	public String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/" + name;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		try (InputStream in = FeedServer.class.getResourceAsStream(path)) {
			body = in == null ? null : in.readAllBytes();
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().add("Content-Type", path.endsWith(".atom") ? "application/atom+xml" : "application/rss+xml");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
