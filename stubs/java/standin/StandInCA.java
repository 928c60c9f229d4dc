/*
 * Stand-in (stubs/) for the servers that can't be had here: a test certificate authority on
 * 127.0.0.1 with its TSA (RFC 3161), OCSP responder, CRL and issuer-certificate repository.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tr.com.cs.xml.util.AesClient;

public class StandInCA {

	public static final String SIGNER_P12 = "signer.p12";
	public static final String P12_PASSWORD = "changeit";
	public static final String TSA_SETTINGS = "tsa-settings.xml";
	public static final int TSA_CUSTOMER_ID = 1001;
	public static final String TSA_PASSWORD = "stand-in";
	private static final String SIGNATURE_ALG = "SHA256withRSA";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final String base;
	/**
	 * Every start makes new RSA keys and certificates and rewrites the folder's files. Unlike a CA
	 * that keeps its keys, nothing signed against an earlier run chains to the current root.
	 */
	private final KeyPair rootKeys = rsa(), signerKeys = rsa(), tsaKeys = rsa(), ocspKeys = rsa();
	private final X509CertificateHolder root, signer, tsa, ocsp;
	private final X509CRLHolder crl;
	private final AtomicLong serials = new AtomicLong(1);

	private StandInCA(File dir, int port) throws Exception {
		base = "http://127.0.0.1:" + port;
		X500Name rootName = new X500Name("C=TR,O=Test,CN=Test Root");
		JcaX509v3CertificateBuilder rb = builder(rootName, rootName, rootKeys);
		rb.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		rb.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		root = rb.build(contentSigner(rootKeys.getPrivate()));

		JcaX509v3CertificateBuilder sb = issued("C=TR,O=Test,CN=Test Signer", signerKeys);
		sb.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		sb.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
				new AccessDescription(AccessDescription.id_ad_ocsp, uri("/ocsp")),
				new AccessDescription(AccessDescription.id_ad_caIssuers, uri("/root.cer")) }));
		signer = sb.build(contentSigner(rootKeys.getPrivate()));

		JcaX509v3CertificateBuilder tb = issued("C=TR,O=Test,CN=Test TSA", tsaKeys);
		tb.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
		tb.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		tb.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
				new DistributionPoint(new DistributionPointName(new GeneralNames(uri("/root.crl"))), null, null) }));
		tb.addExtension(Extension.authorityInfoAccess, false, caIssuers());
		tsa = tb.build(contentSigner(rootKeys.getPrivate()));

		JcaX509v3CertificateBuilder ob = issued("C=TR,O=Test,CN=Test OCSP", ocspKeys);
		ob.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
		ob.addExtension(Extension.authorityInfoAccess, false, caIssuers());
		ocsp = ob.build(contentSigner(rootKeys.getPrivate()));

		// The CRL is built with no entries, so getRevokedCertificate below returns null for every
		// serial. The responder answers GOOD for each certificate whose issuer matches the root,
		// whereas a CA's real list would name any revoked certificates.
		X509v2CRLBuilder cb = new X509v2CRLBuilder(rootName, new Date());
		cb.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		cb.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE));
		crl = cb.build(contentSigner(rootKeys.getPrivate()));

		writeFiles(dir);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/root.cer", ex -> reply(ex, "application/pkix-cert", root::getEncoded));
		server.createContext("/root.crl", ex -> reply(ex, "application/pkix-crl", crl::getEncoded));
		server.createContext("/ocsp", ex -> reply(ex, "application/ocsp-response", () -> ocspReply(ex)));
		server.createContext("/tsa", ex -> reply(ex, "application/timestamp-reply", () -> tsaReply(ex)));
		server.start();
	}

	/**
	 * Makes the PKI in dir and serves it on 127.0.0.1:port while the JVM runs.
	 */
	public static StandInCA start(File dir, int port) throws Exception {
		return new StandInCA(dir, port);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: StandInCA <folder> [port, default 8089]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
		start(new File(args[0]), port);
		System.out.println("Stand-in CA on http://127.0.0.1:" + port + " (/tsa /ocsp /root.crl /root.cer); "
				+ SIGNER_P12 + " and " + TSA_SETTINGS + " in " + args[0]);
	}

	/**
	 * The signer's key and chain as PKCS#12, and the TSA settings encrypted by the project's
	 * own AesClient.
	 */
	private void writeFiles(File dir) throws Exception {
		dir.mkdirs();
		JcaX509CertificateConverter conv = new JcaX509CertificateConverter();
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setKeyEntry("signer", signerKeys.getPrivate(), P12_PASSWORD.toCharArray(),
				new X509Certificate[] { conv.getCertificate(signer), conv.getCertificate(root) });
		try (OutputStream out = new FileOutputStream(new File(dir, SIGNER_P12))) {
			p12.store(out, P12_PASSWORD.toCharArray());
		}
		Properties settings = new Properties();
		AesClient aes = new AesClient();
		String[][] values = { { "_0xae5fxa", base + "/tsa" }, { "_0xae5fxb", String.valueOf(TSA_CUSTOMER_ID) },
				{ "_0xae5fxc", TSA_PASSWORD } };
		for (String[] kv : values) {
			settings.setProperty(kv[0], aes.doSaveBase64(aes.doEncrypt(kv[1])));
		}
		try (OutputStream out = new FileOutputStream(new File(dir, TSA_SETTINGS))) {
			settings.storeToXML(out, "Stand-in TSA settings");
		}
	}

	private byte[] ocspReply(HttpExchange ex) throws Exception {
		OCSPReq request = new OCSPReq(ex.getRequestBody().readAllBytes());
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(ocsp.getSubject()));
		for (Req req : request.getRequestList()) {
			CertificateID id = req.getCertID();
			X509CRLEntryHolder entry = crl.getRevokedCertificate(id.getSerialNumber());
			CertificateStatus status = !id.matchesIssuer(root, digests) ? new UnknownStatus()
					: entry != null ? new RevokedStatus(entry.getRevocationDate(), 0) : CertificateStatus.GOOD;
			builder.addResponse(id, status);
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
				contentSigner(ocspKeys.getPrivate()), new X509CertificateHolder[] { ocsp }, new Date())).getEncoded();
	}

	private byte[] tsaReply(HttpExchange ex) throws Exception {
		TimeStampRequest request = new TimeStampRequest(ex.getRequestBody().readAllBytes());
		String expected = "Basic " + Base64.getEncoder().encodeToString(
				(TSA_CUSTOMER_ID + ":" + TSA_PASSWORD).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			return new TimeStampResponseGenerator(null, null).generateFailResponse(PKIStatus.REJECTION,
					PKIFailureInfo.badRequest, "Unknown customer or wrong password").getEncoded();
		}
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build(SIGNATURE_ALG, tsaKeys.getPrivate(),
						new JcaX509CertificateConverter().getCertificate(tsa)),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.3.4.1"));
		tokens.addCertificates(new JcaCertStore(List.of(tsa)));
		return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
				.generate(request, BigInteger.valueOf(serials.getAndIncrement()), new Date()).getEncoded();
	}

	private interface Body {
		byte[] get() throws Exception;
	}

	/**
	 * Sends the body, or status 400 when the request could not be answered.
	 */
	private static void reply(HttpExchange ex, String type, Body body) throws IOException {
		byte[] data;
		int status = 200;
		try {
			data = body.get();
			ex.getResponseHeaders().set("Content-Type", type);
		} catch (Exception x) {
			data = x.toString().getBytes(StandardCharsets.UTF_8);
			status = 400;
		}
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private JcaX509v3CertificateBuilder issued(String subject, KeyPair keys) {
		return builder(root.getSubject(), new X500Name(subject), keys);
	}

	private JcaX509v3CertificateBuilder builder(X500Name issuer, X500Name subject, KeyPair keys) {
		long now = System.currentTimeMillis();
		return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now).add(BigInteger.valueOf(serials.getAndIncrement())),
				new Date(now - DAY), new Date(now + 365 * DAY), subject, keys.getPublic());
	}

	private AuthorityInformationAccess caIssuers() {
		return new AuthorityInformationAccess(AccessDescription.id_ad_caIssuers, uri("/root.cer"));
	}

	private GeneralName uri(String path) {
		return new GeneralName(GeneralName.uniformResourceIdentifier, base + path);
	}

	private static ContentSigner contentSigner(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder(SIGNATURE_ALG).build(key);
	}

	private static KeyPair rsa() {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			return gen.generateKeyPair();
		} catch (Exception x) {
			throw new IllegalStateException(x);
		}
	}
}
