/*
 * Holds immutable settings for the HTTP client, built through Lombok's builder, with helpers that
 * decide which optional features HttpClientBuilder turns on.
 */
package jp.co.rendario.signature.remote;

import java.net.URL;
import java.security.KeyStore;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Builder
class HttpClientConfiguration {

	private final URL url;
	private final String proxyHost;
	private final int proxyPort;
	private final String proxyUser;
	private final String proxyPassword;
	private final String sslProtocol;
	private final KeyStore trustStore;
	private final KeyStore keyStore;
	private final String keyAlias;
	private final String keyPassword;

	/**
	 * Returns a new char array on each call; a null password stays null.
	 */
	public char[] getKeyPasswordAsCharArray() {
		return this.keyPassword == null ? null : this.keyPassword.toCharArray();
	}

	public boolean requiresHttps() {
		// The scheme is lower-cased first, so "HTTPS" and "https" both count.
		return this.url.getProtocol().toLowerCase().startsWith("https");
	}

	public boolean requiresProxy() {
		return !StringUtils.isNullOrEmpty(this.proxyHost);
	}

	public boolean requiresProxyAuth() {
		// Proxy auth depends on the password alone; it is enabled when a password is set, even if
		// the user is null or empty.
		return !StringUtils.isNullOrEmpty(this.proxyPassword);
	}

	public boolean hasTrustStore() {
		return this.trustStore != null;
	}

}
