/*
 * Signs prescription CSV through a remote web API and returns it as a PrescriptionXml. The flow
 * mirrors the dispensing facade: normalise line endings, Base64-encode into a PrescriptionElement,
 * read its document digest, then post the token, digest and the clinic's institution data. It then
 * records the response status and any decoded signed XML, and rethrows failures after the input
 * check as RemoteSignatureException, logged at error level.
 */
package jp.co.rendario.signature.remote;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignaturePrescriptionFacade extends AbstractSignatureFacade implements Closeable {

	private final static Logger log = LoggerFactory.getLogger(SignaturePrescriptionFacade.class);

	/**
	 * Endpoint path for prescription signing, posted through client.post.
	 */
	private final String SignatureMethodUri = "v1/Signature/Prescription/Sign";

	/**
	 * コンストラクタ<br>
	 *
	 * @param configuration 設定情報
	 * @exception RemoteSignatureException 初期化時に発生した例外
	 */
	public SignaturePrescriptionFacade(final RemoteSignatureConfiguration configuration) throws RemoteSignatureException {
		this(null, configuration);
	}

	SignaturePrescriptionFacade(final WebApiRequest client, final RemoteSignatureConfiguration configuration) throws RemoteSignatureException {
		super(client, configuration);
	}

	/**
	 * 電子処方箋（処方）XMLを作成します。
	 *
	 * @param token トークン
	 * @param prescriptionCsv 処方箋データ
	 * @return PrescriptionXml
	 * @exception RemoteSignatureException 電子署名処理中に発生した例外
	 */
	public PrescriptionXml sign(final Token token, final String prescriptionCsv) throws RemoteSignatureException {
		log.info("【電子処方箋（処方）XML作成_開始】");
		log.debug("【電子処方箋（処方）XML作成_引数】\nトークン：{}\n有効期限：{}\n処方箋データ：{}",
				(token == null ? null : "****"),
				(token == null ? null : token.getExpiresAt()),
				prescriptionCsv);

		// Checked outside the try, so this message is not replaced by "sign failed.".
		if (StringUtils.isNullOrEmpty(prescriptionCsv)) {
			throw new RemoteSignatureException(new IllegalArgumentException("prescriptionCsv is null or empty."));
		}

		try {
			//Base64でエンコードするために改行を「LF」に統一する。
			final String prescriptionData = StringNormalizer.newInstance(prescriptionCsv)
					.setLineFeedTo("\n")
					.toBase64(StandardCharsets.UTF_8);
			
			final PrescriptionElement xml = new PrescriptionElement();
			xml.setPrescriptionData(prescriptionData);

			final String digest = xml.getPrescriptionDocumentDigestValue();

			// A null token throws a NullPointerException here, which ends up wrapped as "sign
			// failed.".
			final SignatureRequest request = SignatureRequest.builder()
					.token(token.getOriginal())
					.digest(digest)
					.build();
			
			// Runs after build because token and digest are final, while the institution fields
			// are set through setters.
			fillInstitute(request, prescriptionCsv);

			final SignatureResponse res = client.post(SignatureMethodUri, request);
			xml.setSignStatus(new SignStatus(res));
			if (!StringUtils.isNullOrEmpty(res.getSignedXmlData())) {
				final String signedXml = StringUtils.fromBase64(res.getSignedXmlData(), StandardCharsets.UTF_8);
				xml.setPrescriptionSign(signedXml);
			}

			log.info("【電子処方箋（処方）XML作成_終了】");

			return xml;
		} catch (final Exception e) {
			log.error("【電子処方箋（処方）XML作成_エラー】", e);
			throw new RemoteSignatureException("sign failed.", e);
		}
	}

	/**
	 * Uses record "1": the name comes from field 4 and the code from fields 3, 1 and 2, in that
	 * order. A missing record leaves both fields unset with only a warning.
	 */
	protected void fillInstitute(final SignatureRequest request, final String csv) throws IOException {
		//【注意】
		//病院_クリニックレコードは 医療機関情報 レコードから取り出す
		final String[] record = findPrescriptionRecord(csv, "1");
		if (record == null) {
			log.warn("病院・クリニック（処方）の医療機関情報が取得出来ませんでした");
			return;
		}
		request.setInstitutionName(getArrayElement(record, 4, ""));
		request.setInstitutionCode(getInstitutionCode(record, 3, 1, 2));
	}

}
