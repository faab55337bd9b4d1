/*
 * Immutable connection settings, built with the Lombok builder and handed to WebApiRequest, which
 * copies each field into the HTTP client setup. Fields left unset in the builder stay null, and
 * proxyPort stays 0. The tests and the example set only url.
 */
package jp.co.rendario.signature.remote;

import java.net.URL;
import java.security.KeyStore;

import lombok.Builder;
import lombok.Getter;

/**
 * リモート署名サービスへの接続設定です。
 */
@Builder
@Getter
public class RemoteSignatureConfiguration {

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

}
