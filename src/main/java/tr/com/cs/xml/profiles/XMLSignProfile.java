/*
 * Holds the settings an XML signer reads for a kind of document: the namespace and local name of
 * the element that receives the signature, the algorithm URIs, the ds and XAdES prefixes, the
 * claimed role, the signature type and the ids given to the signature's parts. The public
 * constructor keeps the field defaults. The protected one lets subclasses set placement,
 * canonicalization and type. buildEFaturaProfile fills in the UBL placement and derives the ids
 * from the document. Only signatureID and signType have setters.
 */
package tr.com.cs.xml.profiles;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import tr.com.cs.signer.xml.SignPropsConstants;

/**
 * What XmlSigner needs to know about a kind of document: where the signature goes, the
 * algorithms, the prefixes, the ids of the signature parts and the signature type.
 */
public class XMLSignProfile {

	private String application;
	/**
	 * Namespace of the element that receives the signature; extensionUriPrefix holds that
	 * element's local name, e.g. ExtensionContent for e-fatura.
	 */
	private String extensionUri;
	private String extensionUriPrefix;
	/**
	 * Namespace and local name of the element whose text names the ids in buildEFaturaProfile;
	 * both stay null in other profiles.
	 */
	private String basicUri;
	private String basicUriPrefix;
	private String signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	/**
	 * Inclusive canonicalization with comments by default; the protected constructor replaces it.
	 */
	private String canonicalizationMethod = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
	private String referenceDigestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
	private String dsPrefix = "ds";
	private String XaDESPrefix = "xades";
	private String claimedRole = "Tedarik";
	private SignPropsConstants.XMLSignType signType = SignPropsConstants.XMLSignType.XAdES_BES;
	/**
	 * Defaults used when no document id is found; the e-fatura builder replaces the _1 suffix with
	 * the document's ID text.
	 */
	private String signatureID = "Signature_1";
	private String signedPropID = "SignedProperties_1";
	private String signedInfoID = "SignedInfo_1";
	private String signedPropertiesReferenceID = "SignedProperties-Reference_1";
	/**
	 * Has no default and stays null unless buildEFaturaProfile finds an ID element.
	 */
	private String signedValueID;

	/**
	 * For subclasses: where the signature goes (the namespace and local name of its parent) and
	 * how SignedInfo is canonicalised.
	 */
	protected XMLSignProfile(String extensionUri, String extensionUriPrefix,
			String canonicalizationMethod, SignPropsConstants.XMLSignType signType) {
		// Fields not set here keep their declared defaults, such as the rsa-sha256 signature
		// method and the ids ending in _1.
		this.extensionUri = extensionUri;
		this.extensionUriPrefix = extensionUriPrefix;
		this.canonicalizationMethod = canonicalizationMethod;
		this.signType = signType;
	}

	public XMLSignProfile() {
	}

	/**
	 * The e-fatura (UBL) profile: the signature goes into ext:ExtensionContent and the ids are
	 * named after the first cbc:ID of the document; the defaults stand when it has none.
	 */
	public static XMLSignProfile buildEFaturaProfile(byte[] xml) throws Exception {
		// Starts from the defaults, so the algorithms, the prefixes and the XAdES_BES type stay as
		// declared.
		XMLSignProfile profile = new XMLSignProfile();
		profile.application = "e-fatura";
		profile.extensionUri = "urn:oasis:names:specification:ubl:schema:xsd:CommonExtensionComponents-2";
		profile.extensionUriPrefix = "ExtensionContent";
		profile.basicUri = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";
		profile.basicUriPrefix = "ID";

		// Parsed with external entities and external DTD loading off, only to find the id element.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		// Takes the first element in document order with that namespace and local name, however
		// deeply it is nested.
		Node id = doc.getElementsByTagNameNS(profile.basicUri, profile.basicUriPrefix).item(0);
		// Without such an element the _1 defaults remain and signedValueID stays null.
		if (id != null) {
			// Trimmed text is appended, e.g. ID text " INV1 " gives Signature_INV1,
			// SignedProperties_INV1, SignedInfo_INV1, SignedProperties-Reference_INV1 and
			// SignatureValue_INV1.
			String value = id.getTextContent().trim();
			profile.signatureID = "Signature_" + value;
			profile.signedPropID = "SignedProperties_" + value;
			profile.signedInfoID = "SignedInfo_" + value;
			profile.signedPropertiesReferenceID = "SignedProperties-Reference_" + value;
			profile.signedValueID = "SignatureValue_" + value;
		}
		return profile;
	}

	public String getApplication() {
		return application;
	}

	public String getExtensionUri() {
		return extensionUri;
	}

	public String getExtensionUriPrefix() {
		return extensionUriPrefix;
	}

	public String getBasicUri() {
		return basicUri;
	}

	public String getBasicUriPrefix() {
		return basicUriPrefix;
	}

	public String getSignatureMethod() {
		return signatureMethod;
	}

	public String getCanonicalizationMethod() {
		return canonicalizationMethod;
	}

	public String getSignatureID() {
		return signatureID;
	}

	public void setSignatureID(String signatureID) {
		this.signatureID = signatureID;
	}

	public String getSignedPropID() {
		return signedPropID;
	}

	public String getDsPrefix() {
		return dsPrefix;
	}

	public String getXaDESPrefix() {
		return XaDESPrefix;
	}

	public String getSignedInfoID() {
		return signedInfoID;
	}

	public String getReferenceDigestMethod() {
		return referenceDigestMethod;
	}

	public String getClaimedRole() {
		return claimedRole;
	}

	public String getSignedPropertiesReferenceID() {
		return signedPropertiesReferenceID;
	}

	public SignPropsConstants.XMLSignType getSignType() {
		return signType;
	}

	public void setSignType(SignPropsConstants.XMLSignType signType) {
		this.signType = signType;
	}

	public String getSignedValueID() {
		return signedValueID;
	}
}
