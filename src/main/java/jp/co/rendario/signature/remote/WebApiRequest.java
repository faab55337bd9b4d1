/*
 * Wraps an Apache HttpClient for posting JSON requests to the signing service. The constructor
 * copies every field of RemoteSignatureConfiguration into the client setup and keeps the base URL.
 * post resolves a relative path against that URL, serializes the request with Jackson, sends it,
 * and reads the body into a SignatureResponse only when the status is 200. A 200 reply can still
 * carry a non-zero StatusCode, which the caller must check through SignStatus; any other HTTP
 * status becomes an IOException. The client lives until close(), which the owning facade calls.
 */
package jp.co.rendario.signature.remote;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Posts requests as JSON to paths resolved against the configured url.
 */
class WebApiRequest implements Closeable {

	/**
	 * Shared by every instance, both to write requests and to read responses.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Base for resolving request paths.
	 */
	private final URL url;
	private final CloseableHttpClient client;

	WebApiRequest(final RemoteSignatureConfiguration configuration) throws IOException, GeneralSecurityException {
		this.url = configuration.getUrl();
		// The URL is passed here too, besides being kept in the field, so the client setup can use
		// it.
		this.client = HttpClientBuilder.build(HttpClientConfiguration.builder()
				.url(configuration.getUrl())
				.proxyHost(configuration.getProxyHost())
				.proxyPort(configuration.getProxyPort())
				.proxyUser(configuration.getProxyUser())
				.proxyPassword(configuration.getProxyPassword())
				.sslProtocol(configuration.getSslProtocol())
				.trustStore(configuration.getTrustStore())
				.keyStore(configuration.getKeyStore())
				.keyAlias(configuration.getKeyAlias())
				.keyPassword(configuration.getKeyPassword())
				.build());
	}

	/**
	 * リクエストを JSON で送信し、応答を返します。
	 *
	 * @param uri 設定の URL からの相対パス
	 * @param request リクエスト
	 * @return 応答
	 * @exception IOException 通信に失敗した場合、または HTTP ステータスが 200 以外の場合
	 */
	public SignatureResponse post(final String uri, final SignatureRequest request) throws IOException {
		final HttpPost post = new HttpPost(new URL(this.url, uri).toString());
		post.setEntity(new StringEntity(mapper.writeValueAsString(request), ContentType.APPLICATION_JSON));

		// try-with-resources closes the response on every path, including the status exception.
		try (CloseableHttpResponse response = this.client.execute(post)) {
			final int status = response.getStatusLine().getStatusCode();
			// The status is checked before the body is read, so an error page is never parsed as
			// JSON. The message carries the status code, for example "HTTP status 404 from ...".
			if (status != HttpStatus.SC_OK) {
				throw new IOException("HTTP status " + status + " from " + post.getURI());
			}
			// Errors in parsing or mapping come out as IOException from Jackson.
			return mapper.readValue(response.getEntity().getContent(), SignatureResponse.class);
		}
	}

	@Override
	public void close() throws IOException {
		// After this call, post can no longer be used.
		this.client.close();
	}

}
