/*
 * Command-line example that signs one prescription or dispensing CSV against the given service URL
 * and token. The first argument picks the facade, and any value other than "prescription" takes
 * the dispensing path. Each facade is closed before the status is printed, and the result's XML
 * goes to standard output and its status to standard error.
 */
package example;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import jp.co.rendario.signature.remote.DispensingXml;
import jp.co.rendario.signature.remote.PrescriptionXml;
import jp.co.rendario.signature.remote.RemoteSignatureConfiguration;
import jp.co.rendario.signature.remote.SignStatus;
import jp.co.rendario.signature.remote.SignatureDispensingFacade;
import jp.co.rendario.signature.remote.SignaturePrescriptionFacade;
import jp.co.rendario.signature.remote.Token;

/**
 * 呼び出し側の使用例です。署名した XML を標準出力に、署名結果を標準エラー出力に書きます。<br>
 * 引数：prescription|dispensing URL TOKEN CSV-FILE [PRESCRIPTION-XML-FILE]
 */
public class SignExample {

	public static void main(final String[] args) throws Exception {
		// Only the URL is set, so the remaining connection settings stay unset.
		final RemoteSignatureConfiguration configuration = RemoteSignatureConfiguration.builder()
				.url(new URL(args[1]))
				.build();
		// Parsed before any connection is made, so a token that is not a JWT fails at once with
		// IllegalArgumentException.
		final Token token = new Token(args[2]);
		// Files.readString decodes the file as UTF-8 and throws on malformed bytes.
		final String csv = Files.readString(Path.of(args[3]));

		final SignStatus status;
		if ("prescription".equals(args[0])) {
			try (SignaturePrescriptionFacade facade = new SignaturePrescriptionFacade(configuration)) {
				final PrescriptionXml xml = facade.sign(token, csv);
				System.out.println(xml.toXml());
				status = xml.getSignStatus();
			}
		} else {
			// Null when the fifth argument is absent.
			final String prescriptionXml = args.length > 4 ? Files.readString(Path.of(args[4])) : null;
			try (SignatureDispensingFacade facade = new SignatureDispensingFacade(configuration)) {
				final DispensingXml xml = facade.sign(token, csv, prescriptionXml);
				System.out.println(xml.toXml());
				status = xml.getSignStatus();
			}
		}
		// Both branches assign status, which the compiler requires of the final variable before
		// this use.
		System.err.println("StatusCode: " + status.getStatusCode() + ", Message: " + status.getMessage());
	}

}
