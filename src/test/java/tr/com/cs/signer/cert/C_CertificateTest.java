/*
 * Checks C_Certificate against StandInCA's certificates and against a forged one, covering path
 * building up to the root, choosing CRL and OCSP URLs by scheme, and an OCSP query answered by the
 * responder on TestPki.PORT. forged() builds a certificate whose issuer name equals the root's but
 * whose signature comes from its own new key, so only the name links it to the root.
 */
package tr.com.cs.signer.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import standin.TestPki;
import tr.com.cs.signer.der.C_DERObject;
import tr.com.cs.signer.ocsp.C_BasicOCSPResponse;
import tr.com.cs.signer.ocsp.C_OCSPResponse;
import tr.com.cs.signer.ocsp.C_Ocsp;

class C_CertificateTest {

	static final String BASE = "http://127.0.0.1:" + TestPki.PORT;

	/**
	 * A certificate that names the stand-in root as its issuer but is signed by another key.
	 */
	static C_Certificate forged() throws Exception {
		// Starts the server first, since the forged certificate's issuer and CRL URLs point at it.
		TestPki.signer();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair keys = gen.generateKeyPair();
		long now = System.currentTimeMillis();
		// The certificate has serial 10 and is valid from one minute ago for one hour. Its CRL
		// points list ldap before http, so the http lookup must pass over the first entry.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("C=TR,O=Test,CN=Test Root"),
				BigInteger.TEN, new Date(now - 60000), new Date(now + 3600000), new X500Name("CN=Forged"),
				keys.getPublic());
		b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
				AccessDescription.id_ad_caIssuers, uri(BASE + "/root.cer")));
		b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
				point("ldap://127.0.0.1/cn=Test%20Root?certificateRevocationList"), point(BASE + "/root.crl") }));
		return C_CertUtil.createFrom(new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()))));
	}

	static DistributionPoint point(String url) {
		return new DistributionPoint(new DistributionPointName(new GeneralNames(uri(url))), null, null);
	}

	static GeneralName uri(String url) {
		return new GeneralName(GeneralName.uniformResourceIdentifier, url);
	}

	@Test
	void pathGoesUpToTheRootAndSkipsAnIssuerThatDoesNotVerify() throws Exception {
		List<C_Certificate> path = new ArrayList<C_Certificate>();
		TestPki.cert().getCertPath(path);
		assertEquals(2, path.size());
		assertEquals("CN=Test Root,O=Test,C=TR", path.get(1).getSubjectName());
		assertTrue(path.get(1).isRoot());

		path.clear();
		C_Certificate forged = forged();
		// The root's key does not verify the forged signature, so the path holds only the forged
		// certificate itself.
		forged.getCertPath(path);
		assertEquals(List.of(forged), path);
	}

	@Test
	void crlAndOcspUrlsBySchema() throws Exception {
		C_Certificate forged = forged();
		assertEquals(BASE + "/root.crl", forged.getCRL_URL("http"));
		assertTrue(forged.getCRL_URL("ldap").startsWith("ldap://"));
		// The forged certificate has only a caIssuers access description, so it has no OCSP URL.
		// The signer's certificate from StandInCA has an OCSP URL but no CRL distribution point,
		// which is why the last lookup gives null.
		assertNull(forged.getOCSP_URL("http"));
		assertEquals(BASE + "/ocsp", TestPki.cert().getOCSP_URL("http"));
		assertNull(TestPki.cert().getCRL_URL("http"));
	}

	@Test
	void askStatusAtTheStandInResponder() throws Exception {
		C_OCSPResponse response = new C_Ocsp(TestPki.cert()).askStatus();
		// The project's response is read again with BouncyCastle. The status is GOOD because
		// StandInCA's CRL is empty and the signer is issued by its root.
		BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(response.encodeDER()).getResponseObject();
		assertEquals(CertificateStatus.GOOD, basic.getResponses()[0].getCertStatus());

		C_BasicOCSPResponse parsed = new C_BasicOCSPResponse(
				new C_DERObject(response.getResponseBytes().getResponse().getValue()));
		// The responder puts its own certificate in the response, and that certificate carries the
		// OCSP-signing extended key usage.
		assertTrue(parsed.getCerts().get(0).hasOCSPSignExtension());
		assertTrue(parsed.getTbsResponseData().getProducedAt().getValue() instanceof Date);
	}
}
