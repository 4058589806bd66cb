package org.evneria.android.icssync.alienutil;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager which accepts a valid self-signed server certificate and checks longer chains
 * with the platform's default trust manager.
 */
public class EasyX509TrustManager implements X509TrustManager {

	private final X509TrustManager standardTrustManager;

	public EasyX509TrustManager(KeyStore _unused_) {
		// The delegate is resolved once here, and every check below is forwarded to it.
		this.standardTrustManager = defaultTrustManager();
	}

	/**
	 * Initialising the factory with a null KeyStore uses the platform's default trusted
	 * certificates. The first X509TrustManager found is used. Any factory failure, or finding
	 * none, throws IllegalStateException.
	 */
	private static X509TrustManager defaultTrustManager() {
		try {
			final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (final TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		standardTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A single (self-signed) certificate is accepted while it is valid; a longer chain the
		// default manager rejects surfaces as its CertificateException.
		if (chain != null && chain.length == 1)
			chain[0].checkValidity();
		else
			standardTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return standardTrustManager.getAcceptedIssuers();
	}

}
