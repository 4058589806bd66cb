/*
 * Fetches and stores iCalendar data over HTTP(S) with Apache HttpClient and over FTP(S) with
 * Commons Net, and parses what it fetches into ical4j Calendar objects. On the HTTP path,
 * getIcsByHttp calls getUrlContent, which runs the request through executeMethod and
 * executeMethodEasy and unpacks gzip; putUrlContent sends a PUT the same way. On the FTP path,
 * computeFtpConfig splits the feed URL with a regex and getLoggedInFtpClient connects and logs in
 * before the file is read or written. Each path records a short status code on the SyncFeed when
 * it fails.
 */
package org.evneria.android.icssync.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.evneria.android.icssync.Constants;
import org.evneria.android.icssync.Syncer;
import org.evneria.android.icssync.alienutil.EasySSLSocketFactory;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.progress.ProgressMonitor;

/**
 * Utilities for getting/writing ICS form HTTP, HTTPS or FTP(S)
 */
public class HttpClientUtil {

	private static final String GZIP = "gzip";

	private static final String TAG = "HttpClientUtil";

	private static final String PROTOCOL_HTTPS = "https";

	private static final String PROTOCOL_HTTP = "http";

	/** allowed protocols. */
	static List<String> allowedProtocols = new ArrayList<String>(Arrays.asList(new String[] {PROTOCOL_HTTP, PROTOCOL_HTTPS}));

	static class CalendarStandardValues {

		@Deprecated
		static String defaultTimeZone = "GMT";

		/**
		 * Used when the HTTP response names no charset, and for every FTP download.
		 */
		static String defaultCharSet = "UTF-8";
	}

	/**
	 * Holds the parts computeFtpConfig cuts from the feed URL; port is -1 when the URL gives no
	 * digits.
	 */
	public static class FTPConfig {
		public String protocol;
		public String host;
		public int port;
		public String ftpFileName;
	}

	/**
	 * Set as the response entity in getUrlContent when the server answers with a gzip
	 * Content-Encoding, so callers read plain bytes.
	 */
	static class GzipDecompressingEntity extends HttpEntityWrapper {
		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException {

			// the wrapped entity's getContent() decides about repeatability
			InputStream wrappedin = wrappedEntity.getContent();

			// GZIPInputStream reads the gzip header when it is built, so a body that is not gzip
			// fails here with an IOException.
			return new GZIPInputStream(wrappedin);
		}

		/**
		 * Callers must not size buffers from the length: the wrapped length is the compressed
		 * size, and the decompressed size is unknown until the stream is read.
		 */
		@Override
		public long getContentLength() {
			// length of ungzipped content is not known
			return -1;
		}
	}

	/**
	 * The caller owns inputStream and must close it. charSet is null when the Content-Type carries
	 * no charset parameter.
	 */
	public static class URLContent {
		public InputStream inputStream;
		public String charSet;
	}

	/**
	 * Get Calendar data from the Feed's URL.
	 * Supports HTTP(S).
	 * @param monitor the danual progressmonitor used to report process to UI.
	 * @param context the current android UI context.
	 * @param syncFeed the feed with information about the External URL.
	 * @return the parsed, internal Calendar.
	 */
	public static Calendar getIcsByHttp(ProgressMonitor monitor, Context context, SyncFeed syncFeed) {
		// Six units of work are declared: fetching reports 3, and done() closes the task after
		// parsing.
		monitor.beginTask("getCalendarFromIcsFile: getting and converting ics file", 6);

		long cBegH1 = System.currentTimeMillis();

		monitor.setTaskDescription("getCalendarFromIcsFile: Getting remote ics file");
		URLContent urlContent = getUrlContent(syncFeed);
		long cFinishH1 = System.currentTimeMillis();

		monitor.worked(3);
		if (urlContent == null || urlContent.inputStream == null) {
			monitor.error("getCalendarFromIcsFile: getFeedStream returned null");
			throw new IllegalStateException("Getting urlContent did just return null!");
		}

		long cBegH2 = System.currentTimeMillis();
		Calendar retVal;
		try {
			CalendarBuilder builder = new CalendarBuilder();
			Reader reader;
			// Prefers the charset the server sent and falls back to UTF-8; decoding with the wrong
			// charset would corrupt non-ASCII text in the events.
			if (urlContent.charSet != null) {
				reader = new InputStreamReader(urlContent.inputStream, urlContent.charSet);
			} else {
				reader = new InputStreamReader(urlContent.inputStream, CalendarStandardValues.defaultCharSet);
			}

			retVal = builder.build(new CalCorrectionReader(reader));
			reader.close();
		} catch (Exception ex) {
			// Appends to any status already recorded, so an earlier HTTP code set by executeMethod
			// stays in front of this marker.
			syncFeed.setLastSyncStatus((syncFeed.getLastSyncStatus() != null ? syncFeed.getLastSyncStatus() : "").concat("get:20"));
			throw new RuntimeException(ex);
		}finally {
			if (urlContent != null && urlContent.inputStream != null) {
				try {
					if (urlContent != null && urlContent.inputStream != null) urlContent.inputStream.close();
				} catch (IOException e) {
					Log.e(Syncer.class.getSimpleName(),"getCalendarFromIcs: Failed to close the url-stream");
					return null;
				}
			}
		}

		long cFinishH2 = System.currentTimeMillis();
		Log.v(TAG, "getCalendarFromIcsFile: Getting remote ics file took " + (cFinishH1 - cBegH1) + "msec; charset=" + urlContent.charSet + "; Parsing remote ics file took " + (cFinishH2 - cBegH2) + "msec.");
		monitor.done();
		return retVal;
	}

	/**
	 * Executes the given {@link HttpUriRequest}.
	 * @param request the {@link HttpUriRequest}.
	 * @return result the {@link HttpResponse} from the call.
	 */
	public static HttpResponse executeMethod(SyncFeed syncFeed, HttpUriRequest request) {
		HttpResponse response = executeMethodEasy(syncFeed, request);
		// A null response, which executeMethodEasy returns when execute throws, is not thrown
		// here; only the status is set, and the caller decides (getUrlContent turns it into an
		// IOException).
		if (response == null || response.getStatusLine() == null) {
			syncFeed.setLastSyncStatus("get:1");
			return response;
		}

		// Any code outside 200-299 throws. A GET replaces the feed status with "get:" plus the
		// code, while other requests append ";put:" plus the code to what is already there.
		if (!isHttpOK(response.getStatusLine().getStatusCode())) {
			String msg;
			if (request instanceof HttpGet) {
				syncFeed.setLastSyncStatus("get:" + response.getStatusLine().getStatusCode());
				msg = "executeMethod could not GET content! (date: " + new Date() + ")";
			} else {
				msg = "executeMethod could not PUT content! (date: " + new Date() + ")";
				int putStatus = response.getStatusLine().getStatusCode();
				syncFeed.setLastSyncStatus((syncFeed.getLastSyncStatus() != null ? syncFeed.getLastSyncStatus() : "").concat(";put:" + putStatus));
			}
			throw new IllegalStateException(msg);
		}

		return response;
	}

	/**
	 * Executes the given {@link HttpUriRequest}.
	 * @param method the {@link HttpUriRequest}.
	 * @return result the {@link HttpResponse} from the call.
	 */
	private static HttpResponse executeMethodEasy(SyncFeed syncFeed, HttpUriRequest method) {

		URL url;
		int statusCode = -1;
		try {
			url = new URL(syncFeed.getUrl());
		} catch (MalformedURLException e) {
			Log.e(TAG,"MalformedURLException: ", e);
			syncFeed.setLastSyncStatus("get:2");
			throw new RuntimeException(e);
		}

		HttpContext localContext = new BasicHttpContext();
		CredentialsProvider credProvider = new BasicCredentialsProvider();
		// Credentials are scoped to the URL's host on any port, so the client only answers an
		// authentication challenge from that host.
		credProvider.setCredentials(
				new AuthScope(url.getHost(),AuthScope.ANY_PORT),
				new UsernamePasswordCredentials(syncFeed.getUsername(), syncFeed.getPassword()));
		localContext.setAttribute( ClientContext.CREDS_PROVIDER, credProvider );

		int port = -1;
		// An explicit port wins; otherwise the protocol default is used, for example 443 for an
		// https URL without a port.
		if (url.getPort() != -1) {
			port = url.getPort();
		} else {
			port = url.getDefaultPort();
		}

		if (url.getProtocol() == null || !allowedProtocols.contains(url.getProtocol())) {
			syncFeed.setLastSyncStatus("get:4");
			throw new IllegalArgumentException("Protocoll " + url.getProtocol() + " is not allowed!");
		}

		DefaultHttpClient mClient = null;
		// This branch builds a client limited to one connection in total and per route.
		// Expect-continue is turned off so a PUT body is sent without waiting for a 100 reply.
		if (syncFeed.isAllowUntrustedCertificates()) {

			final HttpParams mParams = new BasicHttpParams(); 
			final ConnPerRouteBean mConnPerRoute = new ConnPerRouteBean(1); 
			mParams.setParameter("http.conn-manager.max-total", 1); 
			mParams.setParameter("http.conn-manager.max-per-route", mConnPerRoute); 
			mParams.setParameter("http.protocol.expect-continue", false); 
			HttpProtocolParams.setVersion(mParams,HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(mParams,"utf8");

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Only the URL's own scheme is registered, with the computed port as its default port,
			// so this client cannot follow a redirect to the other scheme.
			if (url.getProtocol().equals(PROTOCOL_HTTP)) {
				schemeRegistry.register(new Scheme(PROTOCOL_HTTP, PlainSocketFactory.getSocketFactory(), port));
			} else {
				schemeRegistry.register(new Scheme(PROTOCOL_HTTPS, new EasySSLSocketFactory(), port));
			}
			ThreadSafeClientConnManager mConMgr = new ThreadSafeClientConnManager(mParams, schemeRegistry);
			mClient = new DefaultHttpClient(mConMgr, mParams);

		} else {
			mClient = new DefaultHttpClient();

		}

		// Headers are added before execution, and only those the caller has not already set.
		if (method instanceof HttpGet) setHttpHeader4Get(method, url.getHost());
		if (method instanceof HttpPut) setHttpHeader4Put(method, syncFeed.getContentEncoding());
		HttpResponse response = null;
		try {
			// If execute throws, response stays null and is returned after logging; if it returns,
			// the status is read at once for the log line.
			response = mClient.execute(method,localContext);
			statusCode = response.getStatusLine().getStatusCode();
			if (response != null) {
				Log.d(TAG,"executeMethodEasy: success! status=" + statusCode + "; " + response.toString() + "; ContentLength=" + (response.getEntity() != null ? response.getEntity().getContentLength() : ""));
			}
		} catch (Exception exc) {
			int status = response != null && response.getStatusLine() != null ?
					response.getStatusLine().getStatusCode() : -1;
			Log.e(TAG,"executeMethodEasy: " + ( status != -1 ? "(status=" + status + ")" : "(no-status)") + "; " + exc.getMessage());
		}

		return response;
	}

	private static void setHttpHeader4Get(HttpUriRequest method, String hostHeader) {
		if (!(method instanceof HttpGet)) throw new IllegalArgumentException();

		// The q-values rank text/calendar (0.9) above text/plain (0.7), any text (0.4) and
		// anything else (0.1), so a server that cannot send a calendar type may still answer.
		if (!method.containsHeader("Accept")) {
			// here we allow "text/calendar" and "text/plain" as fallback. As fallback for not
			// conform servers we will accept text or whatever.
			method.addHeader("Accept","text/calendar;q=0.9");
			method.addHeader("Accept","text/plain;q=0.7");
			method.addHeader("Accept","text/*;q=0.4");
			method.addHeader("Accept","*/*;q=0.1");
		}
		if (!method.containsHeader("Accept-Encoding")) {
			// Asking for gzip is what lets getUrlContent later wrap the body in
			// GzipDecompressingEntity.
			method.addHeader("Accept-Encoding",GZIP);
		}
		if (!method.containsHeader("Accept-Charset")) {
			method.addHeader("Accept-Charset","utf-8");
		}
	}

	private static void setHttpHeader4Put(HttpUriRequest method, String serverSupportedContentEncodings) {
		if (!(method instanceof HttpPut)) throw new IllegalArgumentException();
		// A Content-Type the caller sets is kept; otherwise the calendar MIME type from Constants
		// is sent.
		if (!method.containsHeader("Content-Type")) {
			method.addHeader("Content-Type",Constants.MIMETYPE_TEXT_CALENDAR);
		}
	}

	/**
	 * Gets a URLContent with a stream and an inverstigated charset. 
	 * @return a URLContent with a stream and an inverstigated charset.
	 */
	public static URLContent getUrlContent(SyncFeed syncFeed) {
		try {
			// Rejects a null feed, a null URL or a URL shorter than 11 characters before any
			// network access, recording the status only when the feed exists.
			if (syncFeed == null || syncFeed.getUrl() == null || syncFeed.getUrl().length() < 11)  {
				if (syncFeed != null) syncFeed.setLastSyncStatus("get:2");
				throw new IllegalArgumentException("getUrlContent: syncFeed object was null or url was unset/too short! (date: " + new Date() + ")");
			}

			URLContent urlContent = new URLContent();

			HttpGet method = new HttpGet(syncFeed.getUrl());
			HttpResponse response = HttpClientUtil.executeMethod(syncFeed, method);

			if (response == null) throw new IOException("HttpClientUtil: HttpResponse was null!");

			// executeMethod has already thrown for non-2xx codes; here a failing response body is
			// copied into the log and the exception message.
			if (response.getStatusLine() == null || !isHttpOK(response.getStatusLine().getStatusCode())) {
				ByteArrayOutputStream outBA = new ByteArrayOutputStream();
				response.getEntity().writeTo(outBA);
				Log.e(TAG,outBA.toString());
				throw new IOException(
						"HttpClientUtil: Failed getting remote ics!\n"
								+ outBA.toString());
			}

			// Each Content-Encoding element is checked in turn. For "deflate, gzip", element 0 is
			// not gzip and not the last, so the loop goes on and wraps the entity at element 1. If
			// no element is gzip, only the last pass logs the error, and the body is passed on
			// still encoded.
			if (response.getEntity() != null && response.getEntity().getContentEncoding() != null
					&& response.getEntity().getContentEncoding().getElements().length > 0) {
				// only gzip is decompressed; other codecs are just logged
				HeaderElement[] codecs = response.getEntity().getContentEncoding().getElements();
				for (int i=0; i<codecs.length; i++) {
					if (codecs[i].getName().equalsIgnoreCase(GZIP)) {
						Log.v(TAG,"getUrlContent: content received '" + GZIP + "' compressed.");
						response.setEntity(new GzipDecompressingEntity(response.getEntity()));
						// Records on the feed that the server used gzip.
						syncFeed.setContentEncoding(GZIP);
						break;
					} else if (i == codecs.length - 1){
						Log.e(TAG,"getUrlContent: content compressed, but codec not supported. codecs[i].getName()=" + codecs[i].getName());
					}
				}
			} else {
				Log.v(TAG,"getUrlContent: content was NOT compressed.");
			}

			urlContent.inputStream = response.getEntity().getContent();
			// Read after any gzip wrapping; the charset comes from the Content-Type header, not
			// from the encoding.
			urlContent.charSet = EntityUtils.getContentCharSet(response.getEntity());

			return urlContent;
		} catch (IOException e) {
			// The IOException leaves undeclared as itself; the throw keyword only tells the
			// compiler the path ends here.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Puts the internal ics content via HTTP to the remote syncFeed.url.
	 * @param syncFeed the {@link SyncFeed} source with target-settings
	 * @param outBA the {@link ByteArrayOutputStream} from the internal ics-generation.
	 */
	public static void putUrlContent(SyncFeed syncFeed, ByteArrayOutputStream outBA) {
		// The whole generated calendar is sent at once as a byte-array entity.
		HttpPut method = new HttpPut(syncFeed.getUrl());

		method.setEntity(new ByteArrayEntity(outBA.toByteArray()));
		HttpResponse putResponse = HttpClientUtil.executeMethod(syncFeed, method);
		int putStatus = putResponse.getStatusLine().getStatusCode();
		// The PUT status code is appended to the status the GET left, so the feed keeps both
		// results.
		syncFeed.setLastSyncStatus((syncFeed.getLastSyncStatus() != null ? syncFeed.getLastSyncStatus() : "").concat(";put:" + putStatus));

		// On a non-2xx code the response body is only logged, and a failure to read it becomes a
		// RuntimeException.
		if (! isHttpOK(putStatus)) {

			HttpEntity http = putResponse.getEntity();
			if (http != null) {
				try {
					ByteArrayOutputStream outBAResponse = new ByteArrayOutputStream();
					http.writeTo(outBAResponse);
					Log.e(TAG, outBAResponse.toString());
				} catch (IOException e) {
					Log.w(TAG,"Failed putting remote ics file: " + putResponse.getStatusLine().getStatusCode() + ": " + putResponse.getStatusLine().getReasonPhrase());
					throw new RuntimeException(e);
				}
			}
		}
	}

	private static boolean isHttpOK(int status) {
		// Only 200 through 299 count as success: 204 passes, while 304 or 404 fail and are logged
		// as warnings.
		boolean ok = status >= 200 && status < 300;
		if (!ok) {
			Log.w(TAG, "isHttpOK==false: status='" + status + "'");
		}
		return ok;
	}

	private static FTPConfig computeFtpConfig (SyncFeed syncFeed) {
		// Group 1 is a 3-4 letter scheme, group 3 a host of at least four letters, digits, dots,
		// underscores or dashes, group 5 up to five port digits after an optional colon, and group
		// 6 the rest, so the file name keeps its leading slash.
		Pattern p = Pattern.compile( "(\\w{3,4})(://)([a-zA-Z0-9\\._-]{4,})(:?)(\\d{0,5})(.*)" );
		Matcher m = p.matcher( syncFeed.getUrl());
		FTPConfig config = new FTPConfig();
		if( m.matches()) {
			config.protocol = m.group(1);
			config.host = m.group(3);
			try {
				// Group 5 can match the empty string, so its length decides: digits "2121" give
				// port 2121, and no digits give -1.
				if (m.group(5) != null && m.group(5).length()  > 0) {
					config.port = Integer.valueOf( m.group(5) );
				} else {
					config.port = -1;
				}

			} catch (Exception exc) {
				syncFeed.setLastSyncStatus("get:2");
				throw new IllegalArgumentException("Could not excerpt the ftp/ftps URI! Check Port (e.g. \":22\")");
			}
			config.ftpFileName = m.group(6);
		} else {
			syncFeed.setLastSyncStatus("get:2");
			throw new IllegalArgumentException("Could not excerpt the ftp/ftps URI!!!");
		}
		Log.i(TAG,"computeFtpConfig: protocol="+config.protocol +"; host="+ config.host +"; port="+ config.port +"; ftpFileName="+config.ftpFileName);

		// The match may leave the file name empty (nothing after the host), which is rejected
		// here.
		if (config.protocol == null || config.protocol.length() <= 0 ||
				config.host == null || config.host.length() <= 0 ||
				(config.ftpFileName == null || config.ftpFileName.length() <= 0) ) {

			throw new IllegalArgumentException("Could not excerpt the ftp/ftps URI! Invalid parts (protocol, host, ftpFileName)!");
		}

		return config;
	}

	public static Calendar getFTPContent(ProgressMonitor monitor, Context context, SyncFeed syncFeed) {
		monitor.beginTask("getting ics file via FTP", 6);
		FTPConfig config = null;
		FTPClient ftp = null;
		String ftpStatus = null;
		try {
			config = computeFtpConfig(syncFeed);
			ftp = getLoggedInFtpClient(syncFeed, config);

			// The string is built before the transfer so it can be added to the exception message
			// if a later step fails.
			ftpStatus =
					"getFTPContent: ftp.: Status=" + ftp.getStatus()
					+ ", isConnected=" + ftp.isConnected()
					+ ", hasFeature(\"AUTH SSL\")=" + ftp.hasFeature("AUTH SSL")
					+ ", hasFeature(\"AUTH TLS\")=" + ftp.hasFeature("AUTH TLS")
					+ ", ModificationTime=" + ftp.getModificationTime(config.ftpFileName);
			Log.d(TAG, ftpStatus);
			// The status commands above are sent before the transfer opens, so their replies stay in step.
			InputStream ftps = ftp.retrieveFileStream(config.ftpFileName);

			CalendarBuilder builder = new CalendarBuilder();
			Reader reader = new InputStreamReader(ftps, CalendarStandardValues.defaultCharSet);
			Calendar retVal = builder.build(new CalCorrectionReader(reader));
			// Closing the open channels!
			reader.close();
			ftps.close();
			// Commons Net requires completePendingCommand after a stream transfer to read the
			// server's final reply; it must follow closing the stream, or it waits for a transfer
			// that has not ended.
			ftp.completePendingCommand();
			ftp.logout();
			monitor.done();
			return retVal;
		} catch (Exception exc) {
			Log.e(TAG, "getFTPContent: Exception occured on getting/building calendar! ", exc);
			// Any failure here, including parse errors, records "get:6" and replaces any status
			// set by the helpers.
			syncFeed.setLastSyncStatus("get:6");
			throw new RuntimeException(ftpStatus == null ? exc.getMessage() : ftpStatus + "\n" + exc.getMessage());
		} finally {
			// Disconnect runs on success and on failure, so the control connection is closed even
			// after logout.
			if (ftp != null) {
				try {
					ftp.disconnect();
				} catch (IOException e) {
					Log.e(TAG,"Error on closing ftp-connection.", e);
				}
			}
		}
	}

	private static FTPClient getLoggedInFtpClient(SyncFeed syncFeed, FTPConfig config) {
		FTPClient ftp;

		// Any scheme that starts with "ftps" in any case gets an FTPSClient; the accept-all trust
		// manager is set only when the feed allows untrusted certificates.
		if( config.protocol.toLowerCase().startsWith( "ftps" )  ) {
			ftp = new FTPSClient();
			if (syncFeed.isAllowUntrustedCertificates()) {
				((FTPSClient)ftp).setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
			}
		} else {
			ftp = new FTPClient();
		}

		// The port must be set before connect, because connect(InetAddress) uses the client's
		// default port.
		if (config.port != -1) {
			Log.i(TAG,"getLoggedInFtpClient: ftp.defaultPort=" + ftp.getDefaultPort() + " will be set to manually defined port " + config.port + "!");
			ftp.setDefaultPort(config.port);
		}

		try {
			ftp.connect(InetAddress.getByName(config.host));

			// passive mode against firewall-issues of ftp(s):
			ftp.enterLocalPassiveMode();

			// The login result is only logged; the method goes on to return the client either way.
			boolean isLoggedIn = ftp.login(syncFeed.getUsername(), syncFeed.getPassword());
			// check after log-in
			ftp.setFileType( FTP.BINARY_FILE_TYPE );
			Log.d(TAG,"getLoggedInFtpClient: isLoggedIn: " + isLoggedIn);
			return ftp;
		} catch (Exception exc) {
			// Connection and login failures record "get:5" and are rethrown with the message only;
			// the status log is best-effort because the client may not be connected.
			syncFeed.setLastSyncStatus("get:5");
			try {
				Log.e(TAG,"getLoggedInFtpClient: ftp.Status=" + ftp.getStatus());
			} catch (Exception e) {
				Log.e(TAG,"no status");
			}
			throw new RuntimeException(exc.getMessage());
		}
	}

	public static void storeFTPContent(SyncFeed syncFeed, ByteArrayOutputStream iCalOutputStream) {
		// A read-only feed is refused before any connection is opened.
		if(syncFeed.isReadOnly()) {
			throw new IllegalStateException("storeFTPContent: isReadOnly!!!!");
		}

		// Unlike the download, config and login errors here are thrown before the try, so they
		// skip the "put:7" status and the finally block.
		FTPConfig config = computeFtpConfig(syncFeed);
		FTPClient ftp = getLoggedInFtpClient(syncFeed, config);
		Log.d(TAG,"storeFTPContent: config.ftpFileName=" + config.ftpFileName);
		try {
			OutputStream ftos = ftp.storeFileStream(config.ftpFileName);
			// Copies the whole buffered calendar into the upload stream; closing it ends the data
			// transfer before completePendingCommand reads the reply.
			iCalOutputStream.writeTo(ftos);
			ftos.close();
			ftp.completePendingCommand();
		} catch (Exception exc) {
			syncFeed.setLastSyncStatus("put:7");
			try {
				Log.e(TAG,"ftp.Status=" + ftp.getStatus() + ", ftp.ReplyString=" + ftp.getReplyString() + ", ftp.ReplyCode=" + ftp.getReplyCode());
			} catch (Exception e) {
				Log.e(TAG,"no status");
			}

			throw new RuntimeException(exc);
		} finally {
			try {
				if (ftp != null) ftp.disconnect();
				// The caller's buffer is closed here too; for a ByteArrayOutputStream that has no
				// effect on its contents.
				if (iCalOutputStream != null) iCalOutputStream.close();
			} catch (IOException e) {
				Log.e(TAG,"Error on closing ftp-connection and OutputStream.",e);
			}
		}
		Log.d(TAG,"storeFTPContent: finished!");
	}

	/** Rethrows the given throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at run time, and T is inferred as RuntimeException at the
		// call site, so the original checked exception propagates unchanged without a throws
		// clause.
		throw (T) thrown;
	}
}
