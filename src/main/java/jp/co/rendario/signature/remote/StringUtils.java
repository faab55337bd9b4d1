/*
 * Static string helpers for Base64 and SHA-256, used to build the digests and to decode signed
 * data. The class cannot be instantiated.
 */
package jp.co.rendario.signature.remote;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

final class StringUtils {

	public static boolean isNullOrEmpty(final String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Base64文字列をデコードします。
	 *
	 * @param base64 Base64文字列
	 * @param charset デコード後の文字コード
	 * @return 文字列
	 */
	public static String fromBase64(final String base64, final Charset charset) {
		// The decoder throws IllegalArgumentException on text that is not valid Base64.
		return new String(Base64.getDecoder().decode(base64), charset);
	}

	/**
	 * 文字列のUTF-8バイト列のSHA-256ダイジェストをBase64で返します。
	 *
	 * @param value 文字列
	 * @return ダイジェスト値
	 */
	public static String toSha256Base64(final String value) throws NoSuchAlgorithmException {
		// SHA-256 always gives 32 bytes, so the result is always 44 Base64 characters ending in
		// one "=". The Java platform must support SHA-256, so the checked exception is declared
		// but does not arise there.
		final byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(digest);
	}

	private StringUtils() {
	}

}
