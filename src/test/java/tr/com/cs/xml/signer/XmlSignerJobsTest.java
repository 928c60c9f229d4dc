/*
 * Signs the sample invoice at each XAdES level from plain XMLDsig up to XAdES-A, counter-signs,
 * signs a SOAP envelope under WS-Security and an enveloped document, and checks the output with
 * C_XMLValidater or the JDK's XML signature API. sign() builds the e-fatura profile and gives
 * XmlSigner the TSA settings only for levels other than XMLDsig, BES and EPES. It then requires
 * exactly one valid signature. DemoTest also uses assertAllValid.
 */
package tr.com.cs.xml.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.TestPki;
import tr.com.cs.signer.xml.C_XMLValidateInfo;
import tr.com.cs.signer.xml.C_XMLValidater;
import tr.com.cs.signer.xml.SignPropsConstants.XMLSignType;
import tr.com.cs.signer.cert.C_CertUtil;
import tr.com.cs.signer.cert.C_Certificate;
import tr.com.cs.xml.profiles.SOAPXmlSignProfile;
import tr.com.cs.xml.profiles.XMLSignProfile;

class XmlSignerJobsTest {

	static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	static String sign(XMLSignType type) throws Exception {
		byte[] invoice = TestPki.invoice();
		XMLSignProfile profile = XMLSignProfile.buildEFaturaProfile(invoice);
		profile.setSignType(type);
		// True for T, C, X, XL and A; those signers get the TSA settings stream and true as the
		// last argument.
		boolean tsa = type != XMLSignType.XMLDsig && type != XMLSignType.XAdES_BES && type != XMLSignType.XADES_EPES;
		XmlSigner signer = new XmlSigner("e-fatura", TestPki.cert(), TestPki.key(), TestPki.signer(),
				tsa ? TestPki.tsaSettings() : null, tsa);
		String signed = new String(signer.xmlSign(invoice, profile), "UTF-8");
		assertAllValid(signed, 1);
		return signed;
	}

	static void assertAllValid(String xml, int count) throws Exception {
		List<C_XMLValidateInfo> infos = C_XMLValidater.validate(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals(count, infos.size(), infos.toString());
		for (C_XMLValidateInfo info : infos)
			assertTrue(info.toString().endsWith(" VALID"), info.toString());
	}

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups below; without it,
		// local names are null and nothing matches.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	@Test
	void xmldsigAndBes() throws Exception {
		assertFalse(sign(XMLSignType.XMLDsig).contains("QualifyingProperties"));
		String bes = sign(XMLSignType.XAdES_BES);
		// TST2026000000001 is the sample invoice's first cbc:ID, used as the Id suffix in the way
		// XMLSignProfileTest checks.
		assertTrue(bes.contains("Id=\"SignatureValue_TST2026000000001\""), bes);
		assertTrue(bes.contains("SignedProperties_TST2026000000001"), bes);
	}

	@Test
	void xadesT() throws Exception {
		assertTrue(sign(XMLSignType.XAdES_T).contains("SignatureTimeStamp"));
	}

	@Test
	void xadesEpes() throws Exception {
		assertTrue(sign(XMLSignType.XADES_EPES).contains("SignaturePolicyImplied"));
	}

	@Test
	void xadesC() throws Exception {
		String c = sign(XMLSignType.XAdES_C);
		assertTrue(c.contains("CompleteCertificateRefs"), c);
		// The subject of StandInCA's OCSP responder appears by name among the certificate
		// references.
		assertTrue(c.contains("ByName>CN=Test OCSP,O=Test,C=TR<"), c);
	}

	@Test
	void xadesX() throws Exception {
		assertTrue(sign(XMLSignType.XAdES_X).contains("SigAndRefsTimeStamp"));
	}

	@Test
	void xadesXlAndA() throws Exception {
		String xl = sign(XMLSignType.XAdES_XL);
		// Among StandInCA's certificates, only the TSA's carries a CRL distribution point; the
		// signer's has only an OCSP URL.
		assertTrue(xl.contains("EncapsulatedOCSPValue") && xl.contains("EncapsulatedCRLValue"), xl);
		assertTrue(sign(XMLSignType.XAdES_A).contains("ArchiveTimeStamp"));
	}

	@Test
	void counterSignBesAndT() throws Exception {
		byte[] signed = TestPki.signedInvoice();
		// The profile is built from the document that is already signed and is then reused.
		// Setting XAdES_T on it asks for a timestamped counter-signature.
		XMLSignProfile profile = XMLSignProfile.buildEFaturaProfile(signed);
		XmlSigner bes = new XmlSigner("e-fatura", TestPki.cert(), TestPki.key(), TestPki.signer(), null, false);
		assertAllValid(new String(bes.counterSign(signed, profile), "UTF-8"), 2);

		profile.setSignType(XMLSignType.XAdES_T);
		XmlSigner t = new XmlSigner("e-fatura", TestPki.cert(), TestPki.key(), TestPki.signer(),
				TestPki.tsaSettings(), true);
		// This call uses the InputStream form of counterSign.
		String counterT = new String(t.counterSign(new ByteArrayInputStream(signed), profile), "UTF-8");
		assertAllValid(counterT, 2);
		// The timestamp belongs to the new counter-signature; the first signature keeps one UnsignedProperties.
		Document doc = parse(counterT.getBytes("UTF-8"));
		// Walks up from the first SignatureTimeStamp to its enclosing Signature and requires that
		// Signature to sit inside a CounterSignature.
		Node owner = doc.getElementsByTagNameNS(XADES, "SignatureTimeStamp").item(0);
		while (!"Signature".equals(owner.getLocalName()))
			owner = owner.getParentNode();
		assertEquals("CounterSignature", owner.getParentNode().getLocalName(), counterT);
		// The first QualifyingProperties in document order is the outer signature's. Only its
		// direct children are counted, so a second UnsignedProperties added beside the first would
		// fail the check.
		Element firstQp = (Element) doc.getElementsByTagNameNS(XADES, "QualifyingProperties").item(0);
		int unsigned = 0;
		for (Node n = firstQp.getFirstChild(); n != null; n = n.getNextSibling())
			if ("UnsignedProperties".equals(n.getLocalName()))
				unsigned++;
		assertEquals(1, unsigned, counterT);
	}

	@Test
	void counterSignNeedsQualifyingProperties() throws Exception {
		// Plain XMLDsig output has no QualifyingProperties, so counter-signing it is expected to
		// fail with the message checked below, spelled as the code writes it.
		byte[] dsig = sign(XMLSignType.XMLDsig).getBytes("UTF-8");
		XmlSigner signer = new XmlSigner("e-fatura", TestPki.cert(), TestPki.key(), TestPki.signer(), null, false);
		Exception x = assertThrows(Exception.class,
				() -> signer.counterSign(dsig, XMLSignProfile.buildEFaturaProfile(dsig)));
		assertTrue(x.getMessage().contains("Can't find XAdES Xades Qyualifiying Properties item"), x.getMessage());
	}

	@Test
	void counterSignNeedsCertificateValidForSigning() throws Exception {
		byte[] signed = TestPki.signedInvoice();
		// The root certificate's key usage allows only certificate and CRL signing
		C_Certificate root = C_CertUtil.createFrom((X509Certificate) TestPki.signer().getCertificateChain("signer")[1]);
		XmlSigner signer = new XmlSigner("e-fatura", root, TestPki.key(), TestPki.signer(), null, false);
		Exception x = assertThrows(Exception.class,
				() -> signer.counterSign(signed, XMLSignProfile.buildEFaturaProfile(signed)));
		assertTrue(x.getMessage().contains("not valid for signing"), x.getMessage());
	}

	@Test
	void soapWithWsSecurity() throws Exception {
		String envelope = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
				+ " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
				+ " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
				+ "<soap:Header><wsse:Security/></soap:Header>"
				+ "<soap:Body wsu:Id=\"body-1\"><m:ping xmlns:m=\"urn:test\">hi</m:ping></soap:Body></soap:Envelope>";
		XmlSigner signer = new XmlSigner("soap", TestPki.cert(), TestPki.key(), TestPki.signer(), null, false);
		// SOAPXmlSignProfile is given the body's wsu:Id value as the target of its reference.
		byte[] signed = signer.xmlSign(envelope.getBytes("UTF-8"), new SOAPXmlSignProfile("body-1"));

		Document doc = parse(signed);
		Element body = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Body").item(0);
		// A DOM parsed without a schema does not treat wsu:Id as an ID, so it is registered by
		// hand; otherwise the reference to #body-1 would not resolve during validation.
		body.setIdAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
				"Id", true);
		Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		assertEquals("Security", signature.getParentNode().getLocalName());
		assertEquals("BinarySecurityToken", signature.getPreviousSibling().getLocalName());
		// Validation here uses the JDK's XML signature API with the signer's public key,
		// independent of C_XMLValidater.
		DOMValidateContext ctx = new DOMValidateContext(
				KeySelector.singletonKeySelector(C_CertUtil.createFrom(TestPki.cert()).getPublicKey()), signature);
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
	}

	@Test
	void envelopingAtSoapSecuritySignature(@TempDir File dir) throws Exception {
		File in = new File(dir, "in.xml");
		File out = new File(dir, "out.xml");
		// The input carries an empty Signature element in a SOAP security namespace and an Id of
		// root on the document element. The test expects a reference to #root and one valid
		// signature.
		Files.writeString(in.toPath(), "<doc Id=\"root\"><data>x</data>"
				+ "<sec:Signature xmlns:sec=\"http://schemas.xmlsoap.org/soap/security/2000-12\"/></doc>");
		KeyStore ks = TestPki.signer();
		new XmlSigner("e-fatura", TestPki.cert(), TestPki.key(), ks, null, false)
				.xmlImzaEnvoloping(ks, in.getPath(), out.getPath());
		String signed = Files.readString(out.toPath());
		assertTrue(signed.contains("<ds:Reference URI=\"#root\">"), signed);
		assertAllValid(signed, 1);
		// The signing certificate's SHA-256 digest, Base64 encoded, must equal the DigestValue
		// under CertDigest. trim removes any white space around the element text.
		byte[] certDigest = MessageDigest.getInstance("SHA-256")
				.digest(C_CertUtil.createFrom(TestPki.cert()).getEncoded());
		Element certDigestEl = (Element) parse(signed.getBytes("UTF-8")).getElementsByTagNameNS(XADES, "CertDigest").item(0);
		Node digestValue = certDigestEl.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestValue").item(0);
		assertEquals(Base64.getEncoder().encodeToString(certDigest), digestValue.getTextContent().trim());
	}
}
