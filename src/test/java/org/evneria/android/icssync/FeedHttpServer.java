package org.evneria.android.icssync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A feed server for the tests, on 127.0.0.1 and a free port: GET answers a path's stored body (404
 * when there is none), PUT stores the request's body under its path. A path can be given a fixed
 * status instead (such as 401), and the PUTs are counted.
 */
public final class FeedHttpServer implements AutoCloseable {

	private final HttpServer server;
	private final Map<String, String> bodies = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
	public final AtomicInteger puts = new AtomicInteger();

	public FeedHttpServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The URL of the path on this server. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void put(String path, String body) {
		bodies.put(path, body);
	}

	public String get(String path) {
		return bodies.get(path);
	}

	public void status(String path, int status) {
		statuses.put(path, status);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] answer = new byte[0];
		int status = statuses.containsKey(path) ? statuses.get(path) : 200;
		if (status == 200 && "PUT".equals(exchange.getRequestMethod())) {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			bodies.put(path, body.toString(StandardCharsets.UTF_8));
			puts.incrementAndGet();
		} else if (status == 200) {
			String body = bodies.get(path);
			if (body == null)
				status = 404;
			else
				answer = body.getBytes(StandardCharsets.UTF_8);
		}
		if (status == 401)
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"feeds\"");
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
