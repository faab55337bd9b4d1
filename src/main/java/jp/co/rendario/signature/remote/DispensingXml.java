/*
 * Read-only view of a signed dispensing document and its signing result.
 */
package jp.co.rendario.signature.remote;

/**
 * 電子処方箋（調剤）XMLです。
 */
public interface DispensingXml {

	String toXml();

	SignStatus getSignStatus();

}
