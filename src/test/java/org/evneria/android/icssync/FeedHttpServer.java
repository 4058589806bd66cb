package org.evneria.android.icssync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * A feed server for the tests, on 127.0.0.1 and a free port: GET answers a path's stored body (404
 * when there is none), PUT stores the request's body under its path. A path can be given a fixed
 * status instead (such as 401), and the PUTs are counted. Given a key, it is an https server.
 */
public final class FeedHttpServer implements AutoCloseable {

	private final HttpServer server;
	private final Map<String, String> bodies = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
	public final AtomicInteger puts = new AtomicInteger();
	private static KeyStore trustedKey;

	public FeedHttpServer() throws Exception {
		this(null);
	}

	/** An https server with the key: trustedKey(), or a newKey() that nothing trusts. */
	public FeedHttpServer(KeyStore key) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
		if (key == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(key, "secret".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			server = HttpsServer.create(address, 0);
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
		}
		server.createContext("/", this::handle);
		server.start();
	}

	/** A new self-signed key for 127.0.0.1, made with the JDK's keytool. */
	static KeyStore newKey() throws Exception {
		File store = File.createTempFile("feed", ".p12");
		store.delete();
		store.deleteOnExit();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "feed",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", store.getPath(), "-storepass", "secret")
				.start().waitFor();
		return KeyStore.getInstance(store, "secret".toCharArray());
	}

	/**
	 * The key whose certificate the JVM's default trust holds, as a device holds a public server's.
	 * Made on the first call, which HostStandIns.install makes before any sync of the run: the app's
	 * default https client keeps the default socket factory it first finds.
	 */
	static synchronized KeyStore trustedKey() throws Exception {
		if (trustedKey == null) {
			trustedKey = newKey();
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trustedKey);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, trust.getTrustManagers(), null);
			SSLContext.setDefault(ssl);
			HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		}
		return trustedKey;
	}

	/** The URL of the path on this server. */
	public String url(String path) {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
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
