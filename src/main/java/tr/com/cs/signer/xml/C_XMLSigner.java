/*
 * Adds a counter-signature to an existing XML signature in a DOM, driven by a map of names such as
 * prefixes, algorithm URIs and element ids. countersign registers ids, then finds or creates the
 * XAdES UnsignedSignatureProperties path under the first ds:Signature. It builds a JSR 105
 * signature that references the counter-signed SignatureValue. For types other than XMLDsig it
 * also embeds a new QualifyingProperties built by qualifyingProperties. The append helpers create
 * prefixed elements in the XAdES or XMLDsig namespace, and child reuses an existing XAdES element
 * before creating one.
 */
package tr.com.cs.signer.xml;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tr.com.cs.signer.cert.C_CertUtil;
import tr.com.cs.signer.cert.C_Certificate;
import tr.com.cs.signer.util.C_Pair;

/**
 * Counter-signs an XAdES signature inside a DOM.
 */
public class C_XMLSigner {

	/**
	 * XAdES 1.3.2 namespace; every element made by append or found by child is in it.
	 */
	static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	/**
	 * Counter-signs the first ds:Signature of doc in place. The new signature goes into a
	 * xades:CounterSignature under that signature's UnsignedSignatureProperties and references
	 * the counter-signed SignatureValue (and, unless XMLDsig, its own SignedProperties).
	 */
	public static void countersign(Document doc, C_Pair<C_Certificate, PrivateKey> pair,
			SignPropsConstants.XMLSignType type, Map<String, String> props) throws Exception {
		// Ids are registered before signing so that the "#" references to SignatureValue and
		// SignedProperties resolve through the DOM.
		C_XMLValidater.markIds(doc);
		// Takes the first ds:Signature in document order, which comes before any counter-signature
		// nested inside it.
		Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		if (signature == null)
			throw new Exception("No ds:Signature to counter-sign");
		Element signatureValue = (Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS,
				"SignatureValue").item(0);
		// An existing Id is kept; otherwise the signatureValueId entry is set and registered as an
		// id, so that the first reference below can point to it.
		if (!signatureValue.hasAttribute("Id")) {
			signatureValue.setAttributeNS(null, "Id", props.get("signatureValueId"));
			signatureValue.setIdAttributeNS(null, "Id", true);
		}
		Element qualifying = (Element) signature.getElementsByTagNameNS(XADES, "QualifyingProperties").item(0);
		if (qualifying == null)
			throw new Exception("No QualifyingProperties in the signature to counter-sign");
		String xades = props.get("XaDESPrefix");
		// Both levels are reused when present and created with the XaDESPrefix prefix otherwise,
		// so a later counter-signature lands beside an earlier one.
		Element unsignedProps = child(qualifying, "UnsignedProperties", xades);
		Element unsignedSigProps = child(unsignedProps, "UnsignedSignatureProperties", xades);
		// A new CounterSignature is always appended; the DOMSignContext below makes it the parent
		// of the new signature.
		Element counterSignature = append(unsignedSigProps, "CounterSignature", xades, null);

		X509Certificate x509 = C_CertUtil.createFrom(pair.getFirst());
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		List<Reference> refs = new ArrayList<Reference>();
		// The first reference covers the counter-signed SignatureValue, and the canonicalization
		// method also serves as its only transform.
		refs.add(fac.newReference("#" + signatureValue.getAttribute("Id"),
				fac.newDigestMethod(props.get("referenceDigestMethod"), null),
				Collections.singletonList(fac.newTransform(props.get("canonicalizationMethod"),
						(TransformParameterSpec) null)), null, null));
		List<XMLObject> objects = new ArrayList<XMLObject>();
		// Plain XMLDsig gets only the SignatureValue reference and no Object. Other types add a
		// reference to SignedProperties, typed as XAdES SignedProperties, and carry the
		// QualifyingProperties in an Object.
		if (type != SignPropsConstants.XMLSignType.XMLDsig) {
			refs.add(fac.newReference("#" + props.get("signedPropID"),
					fac.newDigestMethod(props.get("referenceDigestMethod"), null), null,
					XADES + "SignedProperties", props.get("signedPropertiesReferenceID")));
			objects.add(fac.newXMLObject(Collections.singletonList(
					new DOMStructure(qualifyingProperties(doc, props, x509))), null, null, null));
		}
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(
				props.get("canonicalizationMethod"), (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(props.get("signatureMethod"), null), refs, props.get("signedInfoID"));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The KeyInfo carries the signer certificate, which C_XMLValidater later reads to
		// validate. signatureID becomes the Id of the ds:Signature and counterSignValueId the Id
		// of its SignatureValue.
		XMLSignature counter = fac.newXMLSignature(si,
				kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(x509)))),
				objects, props.get("signatureID"), props.get("counterSignValueId"));
		// The signature is marshalled as the last child of counterSignature and signed there, so
		// its references resolve against the live document.
		DOMSignContext dsc = new DOMSignContext(pair.getSecond(), counterSignature);
		// Sets the prefix used for XMLDsig elements, e.g. "ds" gives ds:Signature and
		// ds:SignedInfo.
		dsc.putNamespacePrefix(XMLSignature.XMLNS, props.get("dsPrefix"));
		counter.sign(dsc);
	}

	/**
	 * Builds a QualifyingProperties element not yet placed in the document, pointing at the new
	 * signature through Target. It holds the signing time, a signing certificate digest with
	 * issuer and serial number, and one claimed role.
	 */
	private static Element qualifyingProperties(Document doc, Map<String, String> props,
			X509Certificate x509) throws Exception {
		String xades = props.get("XaDESPrefix");
		String ds = props.get("dsPrefix");
		Element qp = doc.createElementNS(XADES, xades + ":QualifyingProperties");
		// Binds the XAdES prefix with an explicit xmlns attribute on this element itself.
		qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + xades, XADES);
		qp.setAttributeNS(null, "Target", "#" + props.get("signatureID"));
		Element signedProps = append(qp, "SignedProperties", xades, null);
		signedProps.setAttributeNS(null, "Id", props.get("signedPropID"));
		// Registered as an id here because markIds ran before this element existed, and the
		// SignedProperties reference must resolve it during signing.
		signedProps.setIdAttributeNS(null, "Id", true);
		Element ssp = append(signedProps, "SignedSignatureProperties", xades, null);
		// The current UTC instant cut to whole seconds, so toString gives an ISO-8601 value ending
		// in Z with no fraction of a second.
		append(ssp, "SigningTime", xades, Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
		Element cert = append(append(ssp, "SigningCertificate", xades, null), "Cert", xades, null);
		Element certDigest = append(cert, "CertDigest", xades, null);
		// The Algorithm attribute comes from certDigestMethod, while the DigestValue is computed
		// with the JCA name in certTPDigestMethod; the two entries must name the same algorithm
		// for the digest to match.
		Element digestMethod = appendDs(certDigest, "DigestMethod", ds, null);
		digestMethod.setAttributeNS(null, "Algorithm", props.get("certDigestMethod"));
		appendDs(certDigest, "DigestValue", ds, Base64.getEncoder().encodeToString(
				C_CertUtil.createFrom(x509).getHash(props.get("certTPDigestMethod"))));
		Element issuerSerial = append(cert, "IssuerSerial", xades, null);
		// getName gives the issuer name in RFC 2253 string form.
		appendDs(issuerSerial, "X509IssuerName", ds, x509.getIssuerX500Principal().getName());
		appendDs(issuerSerial, "X509SerialNumber", ds, x509.getSerialNumber().toString());
		Element roles = append(append(ssp, "SignerRole", xades, null), "ClaimedRoles", xades, null);
		// When claimedRole is missing, the ClaimedRole element is created with no text.
		append(roles, "ClaimedRole", xades, props.get("claimedRole"));
		return qp;
	}

	/**
	 * The first XAdES child of parent with that local name, made and appended when missing.
	 */
	private static Element child(Element parent, String localName, String prefix) {
		// Scans direct children only, matching by namespace and local name, so an element with any
		// prefix matches.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (XADES.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))
				return (Element) n;
		}
		return append(parent, localName, prefix, null);
	}

	private static Element append(Node parent, String localName, String prefix, String text) {
		return appendNS(parent, XADES, prefix, localName, text);
	}

	private static Element appendDs(Node parent, String localName, String prefix, String text) {
		return appendNS(parent, XMLSignature.XMLNS, prefix, localName, text);
	}

	/**
	 * Creates the element through the parent's owner document, so the parent must already belong
	 * to a Document; text is set only when it is non-null.
	 */
	private static Element appendNS(Node parent, String ns, String prefix, String localName, String text) {
		Element e = parent.getOwnerDocument().createElementNS(ns, prefix + ":" + localName);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}
}
