/*
 * Runs both facades end to end against a local HTTP server from stubs.RemoteSignatureServer, which
 * is started once on a free port and shared by every test. The tests parse the XML that is
 * returned and check the Base64 of the CSV data, the digests against the exact serialized element,
 * the status codes, the wrapping of errors in RemoteSignatureException, the reading of CSV fields
 * through the package-visible fillInstitute, and the parsing of Token expiry.
 */
package jp.co.rendario.signature.remote;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import stubs.RemoteSignatureServer;

class SignatureFacadeTest {

	/**
	 * Its exp must be later than the current time for the server's expiry check to pass.
	 */
	private static final Token TOKEN = new Token(jwt("{\"exp\":4102444800}"));

	private static HttpServer server;
	private static RemoteSignatureConfiguration configuration;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system choose a free port. The configuration is built afterwards because
		// it reads the bound port from the server.
		server = RemoteSignatureServer.start(0);
		configuration = configuration("/");
	}

	@AfterAll
	static void stop() {
		// A delay of 0 stops the server at once.
		server.stop(0);
	}

	@Test
	void prescriptionIsSigned() throws Exception {
		try (SignaturePrescriptionFacade facade = new SignaturePrescriptionFacade(configuration)) {
			final PrescriptionXml xml = facade.sign(TOKEN, read("prescription.csv"));
			final Document document = parse(xml.toXml());

			// Expects the CSV with CR LF turned into LF and Base64-encoded as UTF-8 to be the text
			// of PrescriptionDocument.
			assertEquals(read("prescription.csv").replace("\r\n", "\n"), StringUtils.fromBase64(text(document, "PrescriptionDocument"), UTF_8));
			// Recomputes SHA-256 over the element as it is written and compares it with the
			// DigestValue returned inside the signature.
			assertEquals(digestOf(xml.toXml(), "PrescriptionDocument"), text(document, "DigestValue"));
			assertEquals(0, xml.getSignStatus().getStatusCode());
		}
	}

	@Test
	void dispensingIsSignedWithItsReferencePrescription() throws Exception {
		try (SignaturePrescriptionFacade prescription = new SignaturePrescriptionFacade(configuration);
				SignatureDispensingFacade facade = new SignatureDispensingFacade(configuration)) {
			final String prescriptionXml = prescription.sign(TOKEN, read("prescription.csv")).toXml();
			final DispensingXml xml = facade.sign(TOKEN, read("dispensing.csv"), prescriptionXml);
			final Document document = parse(xml.toXml());

			assertEquals(read("dispensing.csv").replace("\r\n", "\n"), StringUtils.fromBase64(text(document, "DispensingDocument"), UTF_8));
			// ReferencePrescription holds the whole prescription document without its declaration,
			// so its text matches that of the parsed prescription's root element.
			assertEquals(parse(prescriptionXml).getDocumentElement().getTextContent(), text(document, "ReferencePrescription"));
			// Item 1 is used because the embedded prescription's own signature supplies the first
			// DigestValue in document order.
			assertEquals(digestOf(xml.toXml(), "Dispensing"), document.getElementsByTagName("DigestValue").item(1).getTextContent());
			assertEquals(0, xml.getSignStatus().getStatusCode());
		}
	}

	@Test
	void expiredTokenIsRefused() throws Exception {
		try (SignaturePrescriptionFacade facade = new SignaturePrescriptionFacade(configuration)) {
			// Its exp is expected to lie in the past, so the server replies 200 with StatusCode 1,
			// and no signature is added.
			final PrescriptionXml xml = facade.sign(new Token(jwt("{\"exp\":1700000000}")), read("prescription.csv"));

			assertEquals(1, xml.getSignStatus().getStatusCode());
			assertFalse(xml.toXml().contains("PrescriptionSign"));
		}
	}

	@Test
	void unservedPathFails() throws Exception {
		// With base /other/ the requests land outside the paths the server serves, so it answers
		// 404, and post throws an IOException whose message carries that status.
		try (SignatureDispensingFacade facade = new SignatureDispensingFacade(configuration("/other/"))) {
			final RemoteSignatureException e = assertThrows(RemoteSignatureException.class, () -> facade.sign(TOKEN, read("dispensing.csv")));

			assertEquals("sign failed.", e.getMessage());
			assertTrue(e.getCause().getMessage().contains("404"));
		}
	}

	@Test
	void emptyCsvIsRejected() throws Exception {
		try (SignaturePrescriptionFacade prescription = new SignaturePrescriptionFacade(configuration);
				SignatureDispensingFacade dispensing = new SignatureDispensingFacade(configuration)) {
			// An empty CSV has no record to read, and both facades are expected to report this as
			// a RemoteSignatureException caused by IllegalArgumentException.
			assertInstanceOf(IllegalArgumentException.class, assertThrows(RemoteSignatureException.class, () -> prescription.sign(TOKEN, "")).getCause());
			assertInstanceOf(IllegalArgumentException.class, assertThrows(RemoteSignatureException.class, () -> dispensing.sign(TOKEN, "")).getCause());
		}
	}

	@Test
	void institutionIsReadFromEachRecordLayout() throws Exception {
		try (SignaturePrescriptionFacade prescription = new SignaturePrescriptionFacade(configuration);
				SignatureDispensingFacade dispensing = new SignatureDispensingFacade(configuration)) {
			final SignatureRequest request = SignatureRequest.builder().build();
			prescription.fillInstitute(request, read("prescription.csv"));
			assertEquals("テスト病院", request.getInstitutionName());
			// The prefecture, fee table and institution code fields are joined, for example "13" +
			// "1" + "1234567".
			assertEquals("1311234567", request.getInstitutionCode());

			dispensing.fillInstitute(request, read("dispensing.csv"));
			assertEquals("テスト薬局", request.getInstitutionName());
			assertEquals("1341234567", request.getInstitutionCode());

			// Record "11" is no record "1".
			final SignatureRequest withoutRecord = SignatureRequest.builder().build();
			// The record is looked up by an exact match on its first field, so no row matches, and
			// both values stay null.
			prescription.fillInstitute(withoutRecord, read("dispensing.csv"));
			assertNull(withoutRecord.getInstitutionName());
			assertNull(withoutRecord.getInstitutionCode());

			// Elements past the end of a short record count as "".
			final SignatureRequest shortRecord = SignatureRequest.builder().build();
			// The record has only three fields, so indexes past the end add "". The code is built
			// from whichever of its three indexes fall inside the record, giving "11234567".
			prescription.fillInstitute(shortRecord, "1,1,1234567");
			assertEquals("", shortRecord.getInstitutionName());
			assertEquals("11234567", shortRecord.getInstitutionCode());
		}
	}

	@Test
	void tokenExpiryIsReadFromJwt() {
		assertEquals(1700000000L, new Token(jwt("{\"exp\":1700000000}")).getExpiresAt().toEpochSecond());
		assertEquals(4102444800L, TOKEN.getExpiresAt().toEpochSecond());
		// A payload without "exp" gives a null expiry rather than an error.
		assertNull(new Token(jwt("{}")).getExpiresAt());
		// Without dots there is a single part, so the part-count check throws.
		assertThrows(IllegalArgumentException.class, () -> new Token("no JWT"));
	}

	private static RemoteSignatureConfiguration configuration(final String path) throws Exception {
		return RemoteSignatureConfiguration.builder()
				.url(new URL("http://localhost:" + server.getAddress().getPort() + path))
				.build();
	}

	private static String jwt(final String payload) {
		// A fixed header segment, the payload in Base64url without padding, and an empty third
		// segment that the split with limit -1 still counts.
		return "eyJhbGciOiJub25lIn0." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(UTF_8)) + ".";
	}

	private static String read(final String name) throws Exception {
		return new String(SignatureFacadeTest.class.getResourceAsStream("/" + name).readAllBytes(), UTF_8);
	}

	private static Document parse(final String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF_8)));
	}

	private static String text(final Document document, final String tagName) {
		// Takes the first element with this tag. If the tag is missing, item(0) is null and the
		// test fails with a NullPointerException.
		return document.getElementsByTagName(tagName).item(0).getTextContent();
	}

	/**
	 * Base64 SHA-256 of the element as it stands in the document.
	 */
	private static String digestOf(final String xml, final String element) throws Exception {
		// Greedy and not DOTALL: the match runs from "<Dispensing id=" to the last closing tag on
		// the line, and the space before "id=" keeps "<DispensingDocument" from matching.
		final Matcher matcher = Pattern.compile("<" + element + " id=.*</" + element + ">").matcher(xml);
		assertTrue(matcher.find());
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(matcher.group().getBytes(UTF_8)));
	}

}
