/*
 * Mutable helper for chaining string edits. newInstance wraps a value, setLineFeedTo rewrites it
 * in place and returns the same instance, and toBase64 encodes the current value.
 */
package jp.co.rendario.signature.remote;

import java.nio.charset.Charset;
import java.util.Base64;

final class StringNormalizer {

	private String value;

	public static StringNormalizer newInstance(final String value) {
		return new StringNormalizer(value);
	}

	/**
	 * 改行（CR LF、CR、LF）を指定の改行に統一します。
	 *
	 * @param lineFeed 改行
	 * @return このインスタンス
	 */
	public StringNormalizer setLineFeedTo(final String lineFeed) {
		// CR LF comes first in the alternation so that it becomes one line feed, not two. For
		// example, "a\r\nb\rc" with "\n" gives "a\nb\nc".
		this.value = this.value.replaceAll("\r\n|\r|\n", lineFeed);
		return this;
	}

	public String toBase64(final Charset charset) {
		// The charset sets which bytes are encoded, so the same text gives different Base64 under
		// UTF-8 and other charsets.
		return Base64.getEncoder().encodeToString(this.value.getBytes(charset));
	}

	private StringNormalizer(final String value) {
		this.value = value;
	}

}
