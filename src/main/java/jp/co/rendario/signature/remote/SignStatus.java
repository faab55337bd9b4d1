/*
 * Holds the status code and message of one signing response, without the signed data. The
 * constructor is package-private, so only code in this package can create it from a
 * SignatureResponse.
 */
package jp.co.rendario.signature.remote;

import lombok.Getter;

/**
 * 署名結果です。ステータスコード 0 が成功です。
 */
@Getter
public class SignStatus {

	private final int statusCode;
	private final String message;

	SignStatus(final SignatureResponse response) {
		this.statusCode = response.getStatusCode();
		this.message = response.getMessage();
	}

}
