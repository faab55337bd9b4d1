/*
 * Turns an HttpClientConfiguration into an Apache CloseableHttpClient. build starts from
 * HttpClients.custom() and lets setSSLContext and setProxy each add settings to that one builder
 * before building the client. Either step returns early and leaves the library defaults when its
 * setting is not needed. Key-store and TLS errors from setSSLContext reach the caller as
 * GeneralSecurityException subtypes.
 */
package jp.co.rendario.signature.remote;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;

class HttpClientBuilder {

	public static CloseableHttpClient build(final HttpClientConfiguration config) throws IOException, GeneralSecurityException {
		final org.apache.http.impl.client.HttpClientBuilder builder = HttpClients.custom();
		setSSLContext(builder, config);

		setProxy(builder, config);

		return builder.build();
	}

	private static void setSSLContext(final org.apache.http.impl.client.HttpClientBuilder builder, final HttpClientConfiguration config)
			throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

		// Only URLs whose scheme starts with "https" get a custom SSL context; plain HTTP keeps
		// the client's default.
		if (!config.requiresHttps()) {
			return;
		}

		SSLContextBuilder contextBuilder = SSLContexts.custom();
		// A null protocol keeps the builder's default, "TLS".
		contextBuilder = contextBuilder.setProtocol(config.getSslProtocol());

		// With no alias, the key material is loaded without a key strategy. With an alias, the
		// strategy ignores the offered aliases and always returns the configured one.
		if (StringUtils.isNullOrEmpty(config.getKeyAlias())) {
			contextBuilder = contextBuilder.loadKeyMaterial(config.getKeyStore(), config.getKeyPasswordAsCharArray());
		} else {
			contextBuilder = contextBuilder.loadKeyMaterial(config.getKeyStore(), config.getKeyPasswordAsCharArray(),
					(aliases, socket) -> config.getKeyAlias());
		}

		// Trust material is added only when a trust store is configured. With a null TrustStrategy
		// its certificates are checked normally rather than accepted unconditionally.
		if (config.hasTrustStore()) {
			contextBuilder = contextBuilder.loadTrustMaterial(config.getTrustStore(), null);
		}

		final SSLContext sslContext = contextBuilder.build();

		builder.setSSLContext(sslContext);
	}

	private static void setProxy(final org.apache.http.impl.client.HttpClientBuilder builder, final HttpClientConfiguration config) {

		if (!config.requiresProxy()) {
			return;
		}

		final HttpHost proxy = new HttpHost(config.getProxyHost(), config.getProxyPort());
		builder.setProxy(proxy);

		if (config.requiresProxyAuth()) {
			final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			// The AuthScope is limited to the proxy's host and port, so these credentials are
			// offered only to that endpoint.
			credentialsProvider.setCredentials(
					new AuthScope(config.getProxyHost(), config.getProxyPort()),
					new UsernamePasswordCredentials(config.getProxyUser(), config.getProxyPassword()));

			builder.setDefaultCredentialsProvider(credentialsProvider);
		}
	}

	private HttpClientBuilder() {
	}

}
