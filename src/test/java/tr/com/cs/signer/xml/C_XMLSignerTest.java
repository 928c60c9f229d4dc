/*
 * Counter-signs a XAdES-BES invoice through Demo.xmlCounterSign and through XmlSigner.xmlSeriImza,
 * then reads the result back with C_XMLValidater. The tests expect the validator to list the outer
 * signature first and the counter-signature second. A change to the invoice text or to the
 * counter-signed properties must be reported against the matching reference.
 */
package tr.com.cs.signer.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestPki;
import tr.com.cs.signer.cert.C_Certificate;
import tr.com.cs.signer.util.C_Pair;
import tr.com.cs.xml.signer.Demo;
import tr.com.cs.xml.signer.XmlSigner;

class C_XMLSignerTest {

	/**
	 * Counter-signs a signed invoice through Demo.xmlCounterSign, as Demo does.
	 */
	static String counterSigned() throws Exception {
		// Index 1 becomes the suffix of the counter-signature Id, as the assertion on
		// CounterSignature1 below requires.
		return new String(Demo.xmlCounterSign(TestPki.signedInvoice(),
				new C_Pair<C_Certificate, PrivateKey>(TestPki.cert(), TestPki.key()), 1), "UTF-8");
	}

	static List<C_XMLValidateInfo> validate(String xml) throws Exception {
		return C_XMLValidater.validate(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	void countersignThenValidate() throws Exception {
		String xml = counterSigned();
		assertTrue(xml.contains("<xades:CounterSignature><ds:Signature Id=\"CounterSignature1\""), xml);
		List<C_XMLValidateInfo> infos = validate(xml);
		assertEquals(2, infos.size());
		assertEquals("Signature_TST2026000000001 [CN=Test Signer,O=Test,C=TR] VALID", infos.get(0).toString());
		assertEquals("CounterSignature1 [CN=Test Signer,O=Test,C=TR] VALID", infos.get(1).toString());
	}

	@Test
	void changedDocumentNamesTheReference() throws Exception {
		// The outer signature's whole-document reference has an empty URI, which is why the
		// message ends in "reference ". The counter-signature is expected to stay valid.
		String changed = counterSigned().replace("118.00", "999.00");
		List<C_XMLValidateInfo> infos = validate(changed);
		assertTrue(infos.get(0).toString().endsWith("INVALID: reference "), infos.toString());
		assertTrue(infos.get(1).toString().endsWith(" VALID"), infos.toString());

		String xml = counterSigned();
		// lastIndexOf picks the last ClaimedRole, which the assertion shows belongs to the
		// counter-signature. The splice replaces the 7 characters of Tedarik with Alici.
		int role = xml.lastIndexOf("Tedarik</xades:ClaimedRole>");
		String changedRole = xml.substring(0, role) + "Alici" + xml.substring(role + "Tedarik".length());
		assertTrue(validate(changedRole).get(1).toString().endsWith("INVALID: reference #CounterSignedProperties1"));
	}

	@Test
	void xmlSeriImzaWritesAValidCounterSignature(@TempDir File dir) throws Exception {
		File in = new File(dir, "signed.xml");
		File out = new File(dir, "countersigned.xml");
		Files.write(in.toPath(), TestPki.signedInvoice());
		new XmlSigner("e-fatura", TestPki.cert(), TestPki.key(), TestPki.signer(), null, false).xmlSeriImza(
				in.getPath(), new C_Pair<C_Certificate, PrivateKey>(TestPki.cert(), TestPki.key()), out.getPath());
		List<C_XMLValidateInfo> infos = C_XMLValidater.validate(new FileInputStream(out));
		assertEquals(2, infos.size());
		// xmlSeriImza names its counter-signature countersign1, unlike Demo's CounterSignature1.
		assertEquals("countersign1 [CN=Test Signer,O=Test,C=TR] VALID", infos.get(1).toString());
	}
}
