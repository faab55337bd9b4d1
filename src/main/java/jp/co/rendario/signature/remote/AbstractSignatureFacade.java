/*
 * Base class shared by the signing facades, which owns the HTTP client used for every request and
 * reads fields from CSV records. Subclasses look up a record by its first field with
 * findPrescriptionRecord, then read fields by index through getArrayElement or getInstitutionCode,
 * which return defaults instead of failing when a record is short.
 */
package jp.co.rendario.signature.remote;

import java.io.Closeable;
import java.io.IOException;

abstract class AbstractSignatureFacade implements Closeable {

	/**
	 * Owned by the facade: close() closes it even when the caller passed it in, so a shared client
	 * must not be used after any facade holding it is closed.
	 */
	protected final WebApiRequest client;

	/**
	 * コンストラクタ<br>
	 *
	 * @param client 通信クライアント。null の場合は設定情報から作成します。
	 * @param configuration 設定情報
	 * @exception RemoteSignatureException 初期化時に発生した例外
	 */
	protected AbstractSignatureFacade(final WebApiRequest client, final RemoteSignatureConfiguration configuration) throws RemoteSignatureException {
		try {
			// Any failure while building the client from the configuration, such as an IOException
			// or a GeneralSecurityException, reaches the caller only as the cause of a
			// RemoteSignatureException.
			this.client = client != null ? client : new WebApiRequest(configuration);
		} catch (final Exception e) {
			throw new RemoteSignatureException(e);
		}
	}

	/**
	 * 先頭項目がレコード番号と一致する最初の行の項目を返します。
	 *
	 * @param csv CSVデータ
	 * @param recordNo レコード番号
	 * @return 項目（末尾の空項目を含む）。無い場合は null
	 */
	protected static String[] findPrescriptionRecord(final String csv, final String recordNo) {
		// String.lines() splits on LF, CR and CR LF. The limit -1 keeps empty trailing fields, so
		// indexes stay in place. The first field must match in full, so "11" never matches "1". An
		// empty csv gives no lines and so null.
		return csv.lines()
				.map(line -> line.split(",", -1))
				.filter(fields -> fields[0].equals(recordNo))
				.findFirst()
				.orElse(null);
	}

	protected static String getArrayElement(final String[] array, final int index, final String defaultValue) {
		// Indexes past the end give defaultValue rather than an exception, so short records are
		// read without a length check.
		return index < array.length ? array[index] : defaultValue;
	}

	/**
	 * 医療機関コード（都道府県番号2桁＋点数表番号1桁＋医療機関コード7桁）を組み立てます。
	 */
	protected static String getInstitutionCode(final String[] record, final int prefecture, final int feeTable, final int code) {
		// Fields "13", "1" and "1234567" give "1311234567". A field index past the record's end
		// adds "", which shortens the code instead of throwing.
		return getArrayElement(record, prefecture, "") + getArrayElement(record, feeTable, "") + getArrayElement(record, code, "");
	}

	@Override
	public void close() throws IOException {
		// Closes the shared client, including one that was supplied to the constructor.
		this.client.close();
	}

}
