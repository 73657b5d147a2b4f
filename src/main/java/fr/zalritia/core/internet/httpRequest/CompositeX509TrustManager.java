/*
 * Chains X509 trust managers: a chain passes as soon as one of them accepts it, and otherwise the
 * last rejection is thrown. getTrustManagers creates the default algorithm's managers twice, once
 * for the platform's default store and once for the given keystore. It then wraps them all in a
 * single composite.
 */
package fr.zalritia.core.internet.httpRequest;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager qui accepte un certificat dès qu'un des trust managers qu'il regroupe l'accepte :
 * ceux du système et ceux d'un keystore propre à l'application.
 */
public class CompositeX509TrustManager implements X509TrustManager {

	private final List<X509TrustManager> trustManagers;

	public CompositeX509TrustManager(List<X509TrustManager> trustManagers) {
		this.trustManagers = trustManagers;
	}

	/** Le trust manager composite du système et de keyStore, seul élément du tableau rendu. */
	public static TrustManager[] getTrustManagers(KeyStore keyStore) throws Exception {
		List<X509TrustManager> list = new ArrayList<>();
		// A null keystore makes TrustManagerFactory use the platform's default trust store; those
		// managers are tried before the keystore's.
		list.addAll(x509(null));
		list.addAll(x509(keyStore));
		return new TrustManager[]{new CompositeX509TrustManager(list)};
	}

	private static List<X509TrustManager> x509(KeyStore keyStore) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		List<X509TrustManager> list = new ArrayList<>();
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				list.add((X509TrustManager) tm);
			}
		}
		return list;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// With an empty list this initial exception is the one thrown. Otherwise each manager is
		// tried in order and the first success returns.
		CertificateException last = new CertificateException("Aucun trust manager");
		for (X509TrustManager tm : trustManagers) {
			try {
				tm.checkClientTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				last = e;
			}
		}
		throw last;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		CertificateException last = new CertificateException("Aucun trust manager");
		for (X509TrustManager tm : trustManagers) {
			try {
				tm.checkServerTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				last = e;
			}
		}
		throw last;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The issuers of all managers are joined in order, so a certificate present in both stores
		// appears twice.
		List<X509Certificate> all = new ArrayList<>();
		for (X509TrustManager tm : trustManagers) {
			for (X509Certificate c : tm.getAcceptedIssuers()) {
				all.add(c);
			}
		}
		return all.toArray(new X509Certificate[0]);
	}
}
