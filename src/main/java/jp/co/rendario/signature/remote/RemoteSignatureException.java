/*
 * Checked exception for remote signing failures; every constructor funnels into the two-argument
 * one.
 */
package jp.co.rendario.signature.remote;

@SuppressWarnings("serial")
public class RemoteSignatureException extends Exception {

	public RemoteSignatureException() {
		this(null, null);
	}

	public RemoteSignatureException(final String message) {
		this(message, null);
	}

	public RemoteSignatureException(final Throwable cause) {
		this(cause != null ? cause.getMessage() : null, cause);
	}

	public RemoteSignatureException(final String message, final Throwable cause) {
		super(message);
		// initCause runs only for a non-null cause, so otherwise the cause stays unset and can
		// still be set once later.
		if (cause != null) {
			super.initCause(cause);
		}
	}

}
