/*
 * Read-only view of a signed prescription document and its signing result.
 */
package jp.co.rendario.signature.remote;

/**
 * 電子処方箋（処方）XMLです。
 */
public interface PrescriptionXml {

	String toXml();

	SignStatus getSignStatus();

}
