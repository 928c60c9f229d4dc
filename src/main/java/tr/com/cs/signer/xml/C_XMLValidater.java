/*
 * Parses an XML document and validates each ds:Signature in it, nested counter-signatures
 * included, returning one C_XMLValidateInfo per signature in document order. markIds registers Id
 * attributes first so that same-document references resolve. The key comes from the
 * X509Certificate in each signature's KeyInfo: certificate() finds it, and the X509_DATA_KEY
 * selector hands it to the JSR 105 validator. C_XMLSigner also calls markIds before signing.
 */
package tr.com.cs.signer.xml;

import java.io.InputStream;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Validates every ds:Signature of a document, counter-signatures included, with the key of the
 * certificate in its KeyInfo/X509Data.
 */
public class C_XMLValidater {

	public static List<C_XMLValidateInfo> validate(InputStream xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// External entities and external DTD loading are turned off, so parsing reads only the
		// given stream.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = dbf.newDocumentBuilder().parse(xml);
		// Must run before unmarshalling, since references such as "#SignedProperties_1" are looked
		// up by DOM id.
		markIds(doc);

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		List<C_XMLValidateInfo> infos = new ArrayList<C_XMLValidateInfo>();
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		for (int i = 0; i < signatures.getLength(); i++) {
			Element el = (Element) signatures.item(i);
			String subject = null;
			String failure;
			try {
				// Each signature gets its own context, rooted at its own element.
				DOMValidateContext ctx = new DOMValidateContext(X509_DATA_KEY, el);
				XMLSignature signature = fac.unmarshalXMLSignature(ctx);
				// The subject is read before validation so that it is reported even when
				// validation fails; without a certificate this throws and the subject stays null.
				subject = certificate(signature.getKeyInfo()).getSubjectX500Principal().getName();
				// Only the first failure is recorded: when the SignatureValue fails no reference
				// is checked, and after a failing reference the rest are skipped.
				failure = signature.getSignatureValue().validate(ctx) ? null : "signature value";
				for (Object ref : signature.getSignedInfo().getReferences()) {
					if (failure == null && !((Reference) ref).validate(ctx))
						failure = "reference " + ((Reference) ref).getURI();
				}
			} catch (Exception x) {
				// Any exception, from unmarshalling to a missing certificate, becomes the failure
				// text instead of stopping the loop over the remaining signatures.
				failure = x.toString();
			}
			// getAttribute returns an empty string when the signature has no Id.
			infos.add(new C_XMLValidateInfo(el.getAttribute("Id"), subject, failure));
		}
		return infos;
	}

	/**
	 * Registers the Id, ID and wsu:Id attributes as DOM ids, so that "#id" references resolve.
	 */
	static void markIds(Document doc) {
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element el = (Element) all.item(i);
			NamedNodeMap attrs = el.getAttributes();
			for (int a = 0; a < attrs.getLength(); a++) {
				Attr attr = (Attr) attrs.item(a);
				// Attributes parsed without namespace awareness have no local name, so the full
				// name is used instead. The case-insensitive match takes Id, ID and id, and wsu:Id
				// by its local part.
				String name = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
				if (name.equalsIgnoreCase("id"))
					el.setIdAttributeNode(attr, true);
			}
		}
	}

	/**
	 * Returns the first X509Certificate found in any X509Data; other X509Data content, such as
	 * subject names, is skipped.
	 */
	private static X509Certificate certificate(KeyInfo keyInfo) throws KeySelectorException {
		if (keyInfo != null) {
			for (Object item : keyInfo.getContent()) {
				if (item instanceof X509Data) {
					for (Object data : ((X509Data) item).getContent()) {
						if (data instanceof X509Certificate)
							return (X509Certificate) data;
					}
				}
			}
		}
		throw new KeySelectorException("No certificate in KeyInfo/X509Data");
	}

	/**
	 * Returns the certificate's public key whatever the purpose or algorithm, so the certificate
	 * embedded in each signature decides the key that checks it.
	 */
	private static final KeySelector X509_DATA_KEY = new KeySelector() {
		@Override
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
				XMLCryptoContext context) throws KeySelectorException {
			Key key = certificate(keyInfo).getPublicKey();
			// KeySelectorResult has the single method getKey, so a lambda can supply it.
			return () -> key;
		}
	};
}
