/*
 * Stand-in for the remote signature service, which can't be had here; it is no part of the library.
 * It listens on loopback only and answers the two sign requests, signing the received digest with
 * an RSA key pair made at start. Run: java stubs/RemoteSignatureServer.java [port]
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class RemoteSignatureServer {

	public static void main(final String[] args) throws Exception {
		final HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("RemoteSignatureServer listening on " + server.getAddress());
	}

	/**
	 * Starts the stand-in on loopback; port 0 takes a free one.
	 */
	public static HttpServer start(final int port) throws IOException, GeneralSecurityException {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final KeyPair keyPair = generator.generateKeyPair();
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/Signature/Prescription/Sign", exchange -> handle(exchange, keyPair, "#PrescriptionDocument"));
		server.createContext("/v1/Signature/Dispensing/Sign", exchange -> handle(exchange, keyPair, "#Dispensing"));
		server.start();
		return server;
	}

	private static void handle(final HttpExchange exchange, final KeyPair keyPair, final String reference) throws IOException {
		final String json = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		final String digest = field(json, "Digest");
		System.out.println(exchange.getRequestURI().getPath() + " " + field(json, "InstitutionCode") + " "
				+ field(json, "InstitutionName") + " " + digest);
		if (digest == null) {
			send(exchange, 400, "{\"Message\":\"Digest is missing\"}");
			return;
		}
		final String refusal = checkToken(field(json, "Token"));
		if (refusal != null) {
			send(exchange, 200, "{\"StatusCode\":1,\"Message\":\"" + refusal + "\"}");
			return;
		}
		final String signedInfo = "<SignedInfo><SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"
				+ "<Reference URI=\"" + reference + "\"><DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>"
				+ "<DigestValue>" + digest + "</DigestValue></Reference></SignedInfo>";
		final Base64.Encoder base64 = Base64.getEncoder();
		try {
			final Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(keyPair.getPrivate());
			signer.update(signedInfo.getBytes(UTF_8));
			final String signature = "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">" + signedInfo
					+ "<SignatureValue>" + base64.encodeToString(signer.sign()) + "</SignatureValue>"
					+ "<KeyInfo><DEREncodedKeyValue xmlns=\"http://www.w3.org/2009/xmldsig11#\">"
					+ base64.encodeToString(keyPair.getPublic().getEncoded()) + "</DEREncodedKeyValue></KeyInfo></Signature>";
			send(exchange, 200, "{\"StatusCode\":0,\"Message\":\"OK\",\"SignedXmlData\":\"" + base64.encodeToString(signature.getBytes(UTF_8)) + "\"}");
		} catch (final GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Returns why the token is refused, or null when it is a JWT whose "exp", if any, is not past.
	 */
	private static String checkToken(final String token) {
		final String[] parts = token == null ? new String[0] : token.split("\\.", -1);
		String payload = "";
		try {
			payload = parts.length == 3 ? new String(Base64.getUrlDecoder().decode(parts[1]), UTF_8).trim() : "";
		} catch (final IllegalArgumentException e) {
			// not Base64url: refused below
		}
		if (!payload.startsWith("{")) {
			return "Token is not a JWT";
		}
		final Matcher exp = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)").matcher(payload);
		return exp.find() && Long.parseLong(exp.group(1)) < System.currentTimeMillis() / 1000 ? "Token has expired" : null;
	}

	private static String field(final String json, final String name) {
		final Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {
		final byte[] bytes = body.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

}
