/*
 * Parses an access token in JWT form and keeps the raw string together with the expiry read from
 * its payload. The constructor checks that there are three dot-separated segments and that the
 * middle one decodes to a JSON object, and it reports every failure as IllegalArgumentException.
 */
package jp.co.rendario.signature.remote;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;

/**
 * アクセストークン（JWT）です。
 */
@Getter
public class Token {

	/**
	 * Shared by all instances; Jackson's ObjectMapper can be used by several threads once it is
	 * configured.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	private final String original;

	/**
	 * ペイロードの "exp"。無い場合は null です。
	 */
	private final OffsetDateTime expiresAt;

	/**
	 * コンストラクタ<br>
	 *
	 * @param original アクセストークン（JWT）
	 * @exception IllegalArgumentException JWT ではない場合
	 */
	public Token(final String original) {
		// Limit -1 keeps an empty trailing segment, so an unsigned "header.payload." still counts
		// as three parts.
		final String[] parts = original.split("\\.", -1);
		if (parts.length != 3) {
			throw new IllegalArgumentException("token is not a JWT.");
		}
		try {
			// The URL decoder accepts payloads without padding. A payload that is not Base64url
			// makes the decoder throw IllegalArgumentException itself, which leaves the try block
			// unwrapped.
			final Map<?, ?> payload = mapper.readValue(Base64.getUrlDecoder().decode(parts[1]), Map.class);
			this.original = original;
			// Jackson gives a numeric "exp" as Integer when it fits and as Long otherwise (for
			// example 4102444800), so the raw Object is passed on.
			this.expiresAt = OffsetDateTimeUtils.ofEpochSecond(payload.get("exp"));
		} catch (final IOException e) {
			throw new IllegalArgumentException("token is not a JWT.", e);
		}
	}

}
