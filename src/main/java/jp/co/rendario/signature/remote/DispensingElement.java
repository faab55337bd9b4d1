/*
 * Builds the Dispensing XML from its parts and hashes the Dispensing element for signing. Both
 * getDispensingDigestValue and toXml build that element through getDispensing, so the hashed text
 * and the text written into the document are always the same string. The setters fill the parts
 * first; once a signature has been obtained, dispensingSign and signStatus are set.
 */
package jp.co.rendario.signature.remote;

import java.security.NoSuchAlgorithmException;

import lombok.Getter;
import lombok.Setter;

/**
 * The digest covers the whole Dispensing element, the reference prescription included.
 * ReferencePrescription is written only where one is given, DispensingSign only once a signed XML
 * is set.
 */
@Setter
class DispensingElement implements DispensingXml {

	/**
	 * Inserted without escaping, so it must already be valid XML content.
	 */
	private String dispensingData;
	/**
	 * A complete XML document or null. It is nested inside the element and counts toward its
	 * digest.
	 */
	private String referencePrescription;
	/**
	 * Inserted as is after the Dispensing element, outside the digested text.
	 */
	private String dispensingSign;
	@Getter
	private SignStatus signStatus;

	/**
	 * The regex drops only leading whitespace and a declaration at the very start, since a
	 * declaration cannot appear inside another document. Input without a declaration passes
	 * through unchanged.
	 */
	private String getDispensing() {
		// 参照する処方箋は XML 宣言を除いて埋め込む
		return "<Dispensing id=\"Dispensing\"><DispensingDocument id=\"DispensingDocument\">" + this.dispensingData + "</DispensingDocument>"
				+ (this.referencePrescription == null ? ""
						: "<ReferencePrescription>" + this.referencePrescription.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</ReferencePrescription>")
				+ "</Dispensing>";
	}

	/**
	 * 調剤要素のダイジェスト値を返します。
	 *
	 * @return SHA-256ダイジェスト値（Base64）
	 */
	public String getDispensingDigestValue() throws NoSuchAlgorithmException {
		// Hashes the UTF-8 bytes of the exact string that toXml embeds, so any change to the
		// markup changes the digest.
		return StringUtils.toSha256Base64(getDispensing());
	}

	@Override
	public String toXml() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document>" + getDispensing()
				+ (this.dispensingSign == null ? "" : "<DispensingSign>" + this.dispensingSign + "</DispensingSign>")
				+ "</Document>";
	}

}
