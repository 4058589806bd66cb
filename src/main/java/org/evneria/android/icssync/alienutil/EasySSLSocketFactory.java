/*
 * Supplies TLS sockets to the HTTP client for one scheme. Plain creation, connecting with the
 * timeouts from HttpParams, and layering over an existing socket all draw from one SSLContext,
 * which each instance builds on first use and then reuses. A failure while building that context
 * surfaces as an IOException, the checked exception the socket methods declare.
 */
package org.evneria.android.icssync.alienutil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory for the https scheme of feeds that allow untrusted certificates: its sockets come
 * from an SSLContext whose trust manager is {@link EasyX509TrustManager}.
 */
public class EasySSLSocketFactory implements SocketFactory, LayeredSocketFactory {

	private SSLContext sslcontext = null;

	/**
	 * The null key managers and the null random source leave the TLS defaults in place for client
	 * keys and randomness.
	 */
	private static SSLContext createEasySSLContext() throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new EasyX509TrustManager(null) }, null);
			return context;
		} catch (Exception e) {
			// Wrapping keeps the cause while fitting the IOException signatures of the callers.
			throw new IOException(e.getMessage(), e);
		}
	}

	private SSLContext getSSLContext() throws IOException {
		if (this.sslcontext == null) {
			this.sslcontext = createEasySSLContext();
		}
		return this.sslcontext;
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
			int localPort, HttpParams params) throws IOException {
		Socket sslsock = (sock != null) ? sock : createSocket();
		// Binds only when a local address or a positive port is asked for; a negative port becomes
		// 0, so an address with port -1 binds to that address on a port the system picks.
		if (localAddress != null || localPort > 0) {
			sslsock.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		// The connection timeout bounds the connect, then the socket timeout bounds each later
		// read; a value of 0 from the params means no limit.
		sslsock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslsock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return sslsock;
	}

	@Override
	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	@Override
	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		// Every socket from this factory is reported secure, without the socket passed in being
		// looked at.
		return true;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Wraps an already connected socket, such as a tunnel through a proxy, in TLS for the
		// given host and port; autoClose decides whether closing the TLS socket also closes the
		// underlying one.
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
