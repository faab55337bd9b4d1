/*
 * Builds the Prescription XML and hashes only its PrescriptionDocument element for signing. The
 * digest and toXml share getPrescriptionDocument, so the hashed text matches what the document
 * contains byte for byte. The Prescription wrapper and PrescriptionSign lie outside the hash.
 */
package jp.co.rendario.signature.remote;

import java.security.NoSuchAlgorithmException;

import lombok.Getter;
import lombok.Setter;

/**
 * PrescriptionSign is written only once a signed XML is set.
 */
@Setter
class PrescriptionElement implements PrescriptionXml {

	/**
	 * Inserted without escaping, so it must already be valid XML content.
	 */
	private String prescriptionData;
	private String prescriptionSign;
	@Getter
	private SignStatus signStatus;

	/**
	 * The single source of the digested text; toXml must keep embedding this exact string.
	 */
	private String getPrescriptionDocument() {
		return "<PrescriptionDocument id=\"PrescriptionDocument\">" + this.prescriptionData + "</PrescriptionDocument>";
	}

	/**
	 * 処方箋文書要素のダイジェスト値を返します。
	 *
	 * @return SHA-256ダイジェスト値（Base64）
	 */
	public String getPrescriptionDocumentDigestValue() throws NoSuchAlgorithmException {
		return StringUtils.toSha256Base64(getPrescriptionDocument());
	}

	@Override
	public String toXml() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document><Prescription>" + getPrescriptionDocument() + "</Prescription>"
				+ (this.prescriptionSign == null ? "" : "<PrescriptionSign>" + this.prescriptionSign + "</PrescriptionSign>")
				+ "</Document>";
	}

}
