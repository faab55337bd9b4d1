/*
 * Signs dispensing CSV through a remote web API and returns the result as a DispensingXml. sign
 * normalises line endings and Base64-encodes the CSV into a DispensingElement, then reads its
 * digest. It posts the token, digest and the pharmacy's institution data to a fixed endpoint. The
 * response status and any decoded signed XML are stored on that same element, and any failure
 * after the input check is rethrown as RemoteSignatureException.
 */
package jp.co.rendario.signature.remote;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureDispensingFacade extends AbstractSignatureFacade implements Closeable {

	private final static Logger log = LoggerFactory.getLogger(SignatureDispensingFacade.class);

	/**
	 * Relative endpoint path passed to client.post on every signing call.
	 */
	private final String SignatureMethodUri = "v1/Signature/Dispensing/Sign";

	/**
	 * コンストラクタ<br>
	 *
	 * @param configuration 設定情報
	 * @exception RemoteSignatureException 初期化時に発生した例外
	 */
	public SignatureDispensingFacade(final RemoteSignatureConfiguration configuration) throws RemoteSignatureException {
		this(null, configuration);
	}

	/**
	 * Package-private, so code in this package can supply its own WebApiRequest; the public
	 * constructor passes null.
	 */
	SignatureDispensingFacade(final WebApiRequest client, final RemoteSignatureConfiguration configuration) throws RemoteSignatureException {
		super(client, configuration);
	}

	/**
	 * 電子処方箋（調剤）XMLを作成します。
	 *
	 * @param token トークン
	 * @param dispensingCsv 調剤データ
	 * @return DispensingXml
	 * @exception RemoteSignatureException 電子署名処理中に発生した例外
	 */
	public DispensingXml sign(final Token token, final String dispensingCsv) throws RemoteSignatureException {
		return sign(token, dispensingCsv, null);
	}

	/**
	 * 電子処方箋（調剤）XMLを作成します。
	 *
	 * @param token トークン
	 * @param dispensingCsv 調剤データ
	 * @param prescriptionXml 電子処方箋
	 * @return DispensingXml
	 * @exception RemoteSignatureException 電子署名処理中に発生した例外
	 */
	public DispensingXml sign(final Token token, final String dispensingCsv, final String prescriptionXml) throws RemoteSignatureException {

		log.info("【電子処方箋（調剤）XML作成_開始】");
		// Only a mask and the expiry are logged, never the token value itself.
		log.debug("【電子処方箋（調剤）XML作成_引数】\nトークン：{}\n有効期限：{}\n調剤データ：{}\n電子処方箋：{}",
				(token == null ? null : "****"),
				(token == null ? null : token.getExpiresAt()),
				dispensingCsv,
				prescriptionXml);

		// This is checked before the try block, so an empty CSV reports its own
		// IllegalArgumentException message instead of "sign failed.".
		if (StringUtils.isNullOrEmpty(dispensingCsv)) {
			throw new RemoteSignatureException(new IllegalArgumentException("dispensingCsv is null or empty."));
		}

		try {
			// Base64でエンコードするために改行を「LF」に統一する。
			final String dispensingData = StringNormalizer.newInstance(dispensingCsv)
					.setLineFeedTo("\n")
					.toBase64(StandardCharsets.UTF_8);

			final DispensingElement xml = new DispensingElement();
			xml.setDispensingData(dispensingData);
			xml.setReferencePrescription(prescriptionXml);

			// The digest is read only after both the data and the reference prescription are set
			// on the element.
			final String digest = xml.getDispensingDigestValue();

			// A null token fails here with a NullPointerException, which the catch below wraps as
			// "sign failed.".
			final SignatureRequest request = SignatureRequest.builder()
					.token(token.getOriginal())
					.digest(digest)
					.build();

			fillInstitute(request, dispensingCsv);

			final SignatureResponse res = client.post(SignatureMethodUri, request);
			// The status is recorded for every response. The signed XML is decoded from Base64 as
			// UTF-8 only when the response carries one.
			xml.setSignStatus(new SignStatus(res));
			if (!StringUtils.isNullOrEmpty(res.getSignedXmlData())) {
				final String signedXml = StringUtils.fromBase64(res.getSignedXmlData(), StandardCharsets.UTF_8);
				xml.setDispensingSign(signedXml);
			}

			log.info("【電子処方箋（調剤）XML作成_終了】");

			return xml;
		} catch (final Exception e) {
			log.debug("【電子処方箋（調剤）XML作成_エラー】", e);
			throw new RemoteSignatureException("sign failed.", e);
		}
	}

	/**
	 * Takes the record tagged "11": the name comes from field 1 and the code from fields 2, 3 and
	 * 4. If there is no such record, both stay unset and only a warning is logged.
	 */
	protected void fillInstitute(final SignatureRequest request, final String csv) throws IOException {
		// 薬局の医療機関情報はレコード "11" から取り出す
		final String[] record = findPrescriptionRecord(csv, "11");
		if (record == null) {
			log.warn("薬局医療機関情報が取得出来ませんでした");
			return;
		}
		request.setInstitutionName(getArrayElement(record, 1, ""));
		request.setInstitutionCode(getInstitutionCode(record, 2, 3, 4));
	}

}
