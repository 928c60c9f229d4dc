/*
 * Checks that buildEFaturaProfile takes every signature Id suffix from the first cbc:ID of the
 * invoice and ignores later cbc:ID elements. When no cbc:ID is present, it falls back to the
 * suffix 1 with application e-fatura.
 */
package tr.com.cs.xml.profiles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XMLSignProfileTest {

	@Test
	void eFaturaIdsComeFromTheFirstCbcId() throws Exception {
		XMLSignProfile p = XMLSignProfile.buildEFaturaProfile(("<Invoice xmlns:cbc=\"urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2\">"
				+ "<cbc:UBLVersionID>2.1</cbc:UBLVersionID><cbc:ID>ABC2026000000042</cbc:ID><cbc:ID>1</cbc:ID></Invoice>").getBytes("UTF-8"));
		assertEquals("Signature_ABC2026000000042", p.getSignatureID());
		assertEquals("SignedProperties_ABC2026000000042", p.getSignedPropID());
		assertEquals("SignedInfo_ABC2026000000042", p.getSignedInfoID());
		assertEquals("SignedProperties-Reference_ABC2026000000042", p.getSignedPropertiesReferenceID());
		assertEquals("SignatureValue_ABC2026000000042", p.getSignedValueID());

		XMLSignProfile none = XMLSignProfile.buildEFaturaProfile("<Invoice/>".getBytes("UTF-8"));
		assertEquals("Signature_1", none.getSignatureID());
		assertEquals("e-fatura", none.getApplication());
	}
}
