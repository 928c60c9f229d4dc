package tr.com.cs.xml.signer;

import com.objsys.asn1j.runtime.Asn1Exception;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tr.com.cs.signer.attr.value.C_TimeStampToken;
import tr.com.cs.signer.cert.C_CertUtil;
import tr.com.cs.signer.cert.C_Certificate;
import tr.com.cs.signer.cert.C_CertificateList;
import tr.com.cs.signer.der.C_DERObject;
import tr.com.cs.signer.ocsp.C_BasicOCSPResponse;
import tr.com.cs.signer.ocsp.C_OCSPResponse;
import tr.com.cs.signer.ocsp.C_Ocsp;
import tr.com.cs.signer.util.C_Pair;
import tr.com.cs.signer.xml.C_XMLSigner;
import tr.com.cs.signer.xml.SignPropsConstants;
import tr.com.cs.xml.profiles.SOAPXmlSignProfile;
import tr.com.cs.xml.profiles.XMLSignProfile;
import tr.com.cs.xml.util.AesEncryptDecrypt;
import tr.com.cs.xml.util.Base64;
import tr.com.cs.xml.util.StringUtils;
import tr.gov.tubitak.uekae.esya.api.asn.cms.ESignedData;
import tr.gov.tubitak.uekae.esya.api.asn.pkixtsp.ETSTInfo;
import tr.gov.tubitak.uekae.esya.api.asn.pkixtsp.ETimeStampResponse;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;
import tr.gov.tubitak.uekae.esya.api.crypto.util.DigestUtil;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSClient;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;

/**
 * Simple Java API for XML Signatures (XMLDsig) and XML Advanced Electronic
 * Signatures (XAdES) generator with multiple profile support (extensible)
 * providing XAdES-BES/-T/-C/-X/-X-L/-A features.
 *
 */
@SuppressWarnings("deprecation")
public class XmlSigner {

	// Prepare the static initializer for the XML Security library
	static {
		// Registers the Apache XML Security algorithms and resources once when the class loads;
		// getTimeStampBytes and addArchiveTimeStamp build Apache Transform and XMLSignature
		// objects that need this setup first.
		Init.init();
	}

	// Signer's certificate
	private C_Certificate signersCert;
	// Signer's certificate digest (hash) value
	private String signersCertMD;
	// Signer's certificate private key
	private PrivateKey signersKey;

	/**
	 * If the signing activity requires the construction of the complete set of
	 * references for certificates and revocation data and then the opulent
	 * representation of these data in the XAdES signature structure, in other
	 * words whether the XadES certificate/revocation use case handling gets
	 * engaged. Use cases like this are activated when (and only when) the
	 * signature type is one of XAdES-EPES/-C/-X/-XL/-A.
	 */
	private boolean complexXAdES = false;
	// If the signature structure will contain a timestamp
	private boolean timeStampRequired = false;

	// ISO8601 date time formatter
	private SimpleDateFormat ISO8601DateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	// //
	// Collections that are the core toolbox for handling the Complex XAdES use
	// cases

	// Certificates keyed by the Base64 SHA-256 digest of their DER encoding
	private Map<String, C_Certificate> refdCerts = new ConcurrentHashMap<String, C_Certificate>();
	/**
	 * OCSP responder certificates on the signer side, keyed by the same Base64 SHA-256 digest as
	 * refdCerts; noteCertificate skips any certificate already in here, and addCompleteCertRefs
	 * and addCertificateValues write these after the refdCerts entries.
	 */
	private Map<String, C_Certificate> ocspCerts = new ConcurrentHashMap<String, C_Certificate>();

	/**
	 * CRL bytes keyed by the Base64 SHA-256 digest of those bytes, so one CRL that serves several
	 * certificates is stored, referenced and embedded once.
	 */
	private Map<String, byte[]> refdCrlsSet = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Maps "subjectDN@issuerDN" of a checked certificate to its CRL's digest key in refdCrlsSet;
	 * getCRL uses it as a cache, and the dump reverses it to show which certificates share a CRL.
	 */
	private Map<String, String> refdCrls = new ConcurrentHashMap<String, String>();

	/**
	 * Encoded OCSP responses keyed by the Base64 SHA-256 digest of the response bytes, written out
	 * as OCSPRefs and OCSPValues.
	 */
	private Map<String, byte[]> refdOcspsSet = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Maps "subjectDN@issuerDN" of a checked certificate to the digest key of its OCSP response in
	 * refdOcspsSet; getOCSP looks here before asking the responder again.
	 */
	private Map<String, String> refdOcsps = new ConcurrentHashMap<String, String>();

	// Ones acquired from the TSA
	private Map<String, byte[]> tsaRefdCrlsSet = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Timestamp-side counterpart of refdCrls, filled when noteCRL runs with ts true.
	 */
	private Map<String, String> tsaRefdCrls = new ConcurrentHashMap<String, String>();

	/**
	 * Timestamp-side counterpart of refdOcspsSet, filled through noteOCSP with ts true.
	 */
	private Map<String, byte[]> tsaRefdOcspsSet = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Timestamp-side counterpart of refdOcsps, linking certificate keys to digests in
	 * tsaRefdOcspsSet.
	 */
	private Map<String, String> tsaRefdOcsps = new ConcurrentHashMap<String, String>();

	/**
	 * Certificates noted with ts true, chiefly the issuers on the timestamp signer's path;
	 * addSignTimeStamp embeds them in the CertificateValues of TimeStampValidationData.
	 */
	private Map<String, C_Certificate> tsaRefdCerts = new ConcurrentHashMap<String, C_Certificate>();
	/**
	 * Timestamp-side OCSP responder certificates, put here by noteOcspCertificate when ts is true.
	 */
	private Map<String, C_Certificate> tsaOcspCerts = new ConcurrentHashMap<String, C_Certificate>();
	/**
	 * Timestamp signer certificates recorded by noteTimestampAuthorityCertificate; noteCertificate
	 * and noteOcspCertificate do not add a certificate whose digest is present here to their
	 * referenced or responder maps.
	 */
	private Map<String, C_Certificate> tsaCerts = new ConcurrentHashMap<String, C_Certificate>();
	// ///

	// Name of the application
	private String application;

	// Additional property object
	private Properties prop = new Properties();

	/**
	 * Key store kept for signing; doSign synchronizes on the key store it is passed while
	 * computing the signature, so calls sharing one key store sign one at a time.
	 */
	private KeyStore keyStore;

	// Timestamp server settings
	private String tsaUrl;
	/**
	 * Timestamp service user, passed to TSSettings through new Integer, so it must be a decimal
	 * integer string; a value such as "12a" raises NumberFormatException at the first timestamp
	 * request.
	 */
	private String tsaUser;
	/**
	 * Timestamp service password, handed over as a char array in getKamuSMTimeStamp.
	 */
	private String tsaPass;
	/**
	 * Set from the constructor argument and only decides whether the constructor loads and
	 * decrypts the timestamp settings; whether a timestamp is requested depends on the signature
	 * type alone.
	 */
	private boolean isTsaRequired;

	/**
	 * Runs doXmlSign and re-throws any failure as a checked Exception whose message prefix tells
	 * RuntimeException, other Exception and Error apart while keeping the cause; failures from
	 * sign arrive already wrapped, so messages can carry several nested prefixes.
	 */
	public byte[] xmlSign(InputStream is, XMLSignProfile profile)
			throws Exception {
		try {
			return doXmlSign(is, profile);
		} catch (RuntimeException rx) {
			throw new Exception("Java runtime error (JRE libs) "
					+ "while signing XML: " + rx.getLocalizedMessage(), rx);
		} catch (Exception x) {
			throw new Exception("Error while signing XML: "
					+ x.getLocalizedMessage(), x);
		} catch (Throwable t) {
			throw new Exception("General/generic error while signing XML: "
					+ t.getLocalizedMessage(), t);
		}
	}

	/**
	 * Byte-array form of xmlSign; the array is read through a ByteArrayInputStream and failures
	 * are wrapped the same way.
	 */
	public byte[] xmlSign(byte[] data, XMLSignProfile profile) throws Exception {
		try {
			return doXmlSign(new ByteArrayInputStream(data), profile);
		} catch (RuntimeException rx) {
			throw new Exception("Java runtime error (JRE libs) "
					+ "while signing XML: " + rx.getLocalizedMessage(), rx);
		} catch (Exception x) {
			throw new Exception("Error while signing XML: "
					+ x.getLocalizedMessage(), x);
		} catch (Throwable t) {
			throw new Exception("General/generic error while signing XML: "
					+ t.getLocalizedMessage(), t);
		}
	}

	/**
	 * Prepares the document for one signature: parses it with namespaces, declares the ds, XAdES
	 * and XAdES 1.4.1 prefixes on the root as the type needs, finds or, for e-fatura, builds the
	 * insertion element, copies the profile into the property map, signs through sign and
	 * serializes the whole tree. The profile object may be changed in place.
	 */
	private byte[] doXmlSign(InputStream is, XMLSignProfile profile)
			throws SAXException, IOException {
		// e-fatura signature IDs must start with "Signature_"
		if ("e-fatura".equals(profile.getApplication())) {
			// The profile itself is updated, so a later call with the same profile finds the
			// prefix already there and leaves it; for example an ID "1" becomes "Signature_1" once
			// and stays so.
			if (!profile.getSignatureID().startsWith("Signature_")) {
				profile.setSignatureID("Signature_" + profile.getSignatureID());
			}
		}

		// Flattened profile values for the INFO log, built before any of them are used so that a
		// failing run still shows its configuration.
		String profileString = "XMLSignProfile{application="
				+ profile.getApplication() + ", extensionUri="
				+ profile.getExtensionUri() + ", extensionUriPrefix="
				+ profile.getExtensionUriPrefix() + ", basicUri="
				+ profile.getBasicUri() + ", basicUriPrefix="
				+ profile.getBasicUriPrefix() + ", signatureMethod="
				+ profile.getSignatureMethod() + ", canonicalizationMethod="
				+ profile.getCanonicalizationMethod() + ", signatureID="
				+ profile.getSignatureID() + ", signedPropID="
				+ profile.getSignedPropID() + ", dsPrefix="
				+ profile.getDsPrefix() + ", XaDESPrefix="
				+ profile.getXaDESPrefix() + ", signedInfoID="
				+ profile.getSignedInfoID() + ", referenceDigestMethod="
				+ profile.getReferenceDigestMethod() + ", claimedRole="
				+ profile.getClaimedRole() + ", signedPropertiesReferenceID="
				+ profile.getSignedPropertiesReferenceID() + ", signType="
				+ profile.getSignType() + ", signedValueID="
				+ profile.getSignedValueID() + '}';
		Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO,
				profileString);

		// Parameters object. Using a simple map structure.
		java.util.HashMap<String, String> signProps = new java.util.HashMap<String, String>();

		// Fetch the document DOM tree, making the DOM tree namespace-aware.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required: all later lookups use getElementsByTagNameNS and new
		// elements come from createElementNS, and namespace lookups find nothing on a tree parsed
		// without it.
		dbf.setNamespaceAware(true);
		// Validation stays off; the features set below take effect because they are set on the
		// factory before newDocumentBuilder creates the builder.
		dbf.setValidating(false);

		// Tree instance
		Document doc = null;
		try {
			// No external entities or DTDs are resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// SAXException and IOException from parsing propagate to the caller; a
			// ParserConfigurationException is only logged and leaves doc null, so the namespace
			// declaration after the catch then fails with a NullPointerException that xmlSign
			// reports as a runtime error.
			doc = dbf.newDocumentBuilder().parse(is);
		} catch (ParserConfigurationException ex) {
			Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE, null,
					ex);
		}

		// Declares the ds prefix for the XMLDsig namespace on the root element, so elements
		// created later with that prefix have a binding visible throughout the document.
		doc.getDocumentElement().setAttributeNS(
				"http://www.w3.org/2000/xmlns/",
				"xmlns:" + profile.getDsPrefix(),
				"http://www.w3.org/2000/09/xmldsig#");

		// Every type other than plain XMLDsig also binds the profile's XAdES prefix to the 1.3.2
		// namespace used by QualifyingProperties and the unsigned properties.
		if (profile.getSignType() != SignPropsConstants.XMLSignType.XMLDsig) {
			doc.getDocumentElement().setAttributeNS(
					"http://www.w3.org/2000/xmlns/",
					"xmlns:" + profile.getXaDESPrefix(),
					"http://uri.etsi.org/01903/v1.3.2#");
			
			// Types beyond XAdES-BES, EPES included, also get the fixed xades141 prefix, which
			// addSignTimeStamp and addArchiveTimeStamp use for TimeStampValidationData and
			// ArchiveTimeStamp.
			if (profile.getSignType() != SignPropsConstants.XMLSignType.XAdES_BES) {								
				doc.getDocumentElement().setAttributeNS(
						"http://www.w3.org/2000/xmlns/", "xmlns:xades141",
						"http://uri.etsi.org/01903/v1.4.1#");
			}
		}

		// Signature position in XML, as represented by a node.
		NodeList signPositionInXML = doc.getElementsByTagNameNS(
				profile.getExtensionUri(), profile.getExtensionUriPrefix());

		// The profile's extension URI and its "prefix" value, used here as a local name, select
		// the element that will contain the signature. When none exists only e-fatura builds one;
		// other applications go on with the empty list, and item(0) then hands null to sign.
		if (signPositionInXML.getLength() == 0) {
			if (("e-fatura".equals(profile.getApplication()))) {
				// For e-fatura the missing extension structure is appended
				// to the XML
				doc.getDocumentElement().setAttributeNS(
						"http://www.w3.org/2000/xmlns/", "xmlns:ext",
						profile.getExtensionUri());

				// An existing UBLExtensions element is reused and its first UBLExtension filled;
				// new elements are created only where missing.
				NodeList ublExts = doc.getElementsByTagNameNS(
						profile.getExtensionUri(), "UBLExtensions");
				Element ublExtsElmnt = null;
				if (ublExts.getLength() == 0) {
					ublExtsElmnt = doc.createElementNS(
							profile.getExtensionUri(), "ext:UBLExtensions");
					// A new UBLExtensions goes in as the root's first child, before any other
					// content.
					doc.getDocumentElement().insertBefore(ublExtsElmnt,
							doc.getDocumentElement().getFirstChild());
				} else {
					ublExtsElmnt = (Element) ublExts.item(0);
				}

				NodeList ublExt = ublExtsElmnt.getElementsByTagNameNS(
						profile.getExtensionUri(), "UBLExtension");
				Element ublExtElmnt = null;
				if (ublExt.getLength() == 0) {
					ublExtElmnt = doc.createElementNS(profile.getExtensionUri(),
							"ext:UBLExtension");
					ublExtsElmnt.appendChild(ublExtElmnt);
				} else {
					ublExtElmnt = (Element) ublExt.item(0);
				}

				// A fresh ExtensionContent is appended to the chosen UBLExtension each time this
				// branch runs; the query below finds it when the profile's prefix value is
				// "ExtensionContent".
				Element extensionContent = doc.createElementNS(profile.getExtensionUri(),
						"ext:ExtensionContent");
				ublExtElmnt.appendChild(extensionContent);

				// Try again
				signPositionInXML = doc.getElementsByTagNameNS(
						profile.getExtensionUri(), profile.getExtensionUriPrefix());
				
				Logger.getLogger(XmlSigner.class.getName()).log(
						Level.INFO,
						"Missing node ({0}) and related XMLNS ({1}) appended to"
								+ " XML for application {2}",
						new Object[] { profile.getExtensionUriPrefix(),
								profile.getExtensionUri() ,
								profile.getApplication() });
			}
		}

		// Populate the parameter object
		signProps.put("signatureMethod", profile.getSignatureMethod());
		signProps.put("canonicalizationMethod", profile
				.getCanonicalizationMethod());
		signProps.put("signatureID", profile.getSignatureID());
		signProps.put("signedPropID", profile.getSignedPropID());
		signProps.put("dsPrefix", profile.getDsPrefix());
		signProps.put("XaDESPrefix", profile.getXaDESPrefix());
		// The XAdES 1.4.1 prefix is fixed here, matching the namespace declaration placed on the
		// root above.
		signProps.put("XaDES141Prefix", "xades141");
		signProps.put("signedInfoID", profile.getSignedInfoID());
		signProps.put("referenceDigestMethod", profile
				.getReferenceDigestMethod());
		signProps.put("claimedRole", profile.getClaimedRole());
		signProps.put("signedPropertiesReferenceID", profile
				.getSignedPropertiesReferenceID());
		// A null SignedValueID leaves the key absent, so checkInitSignProps later fills in its
		// default "id1".
		if (profile.getSignedValueID() != null) {
			signProps.put("signatureValueId", profile.getSignedValueID());
		}

		// Requires signersCert, which the constructor sets from its certificate argument.
		Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO,
				"Signing for {0}", new Object[] { signersCert.getSubjectName() });

		// Add the signature (with the selected signature method) over a
		// selected signature
		// insert location in the XML into the DOM tree object
		ByteArrayOutputStream baos = null;
		try {
			// sign runs doSign with the instance key store and changes the document in place. Any
			// failure is logged and rethrown unchecked, since this method declares only
			// SAXException and IOException.
			sign(keyStore, doc, signPositionInXML.item(0),
					profile.getSignType(), profile, signProps);
		} catch (Exception t) {
			Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE,
					"XMLDigSig", t);
			throw new RuntimeException(t);
		}

		// Do the serialization and output
		try {
			// A new Transformer per call, with default settings apart from the two properties
			// chosen below; the whole document is serialized, not just the signed node.
			baos = new ByteArrayOutputStream();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer trans = tf.newTransformer();
			// The e-fatura output goes without the XML declaration
			if (!"e-fatura".equals(profile.getApplication())) {
				trans.setOutputProperty(OutputKeys.METHOD, "xml");
				trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			} else {
				trans.setOutputProperty(OutputKeys.METHOD, "xml");
				trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			}
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(baos);
			trans.transform(source, result);
		} catch (Exception e) {
			Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE,
					"XMLDigSig", e);
			throw new RuntimeException(e);
		}

		// Returns the serialized document in the transformer's default output encoding, which for
		// the xml method is UTF-8 unless set otherwise.
		return baos.toByteArray();
	}

	/**
	 * Conversion service method
	 * 
	 * @param c
	 *            A certificate object
	 * @return A X509 certificate (Java standard) corresponding to the
	 *         parameter.
	 */
	private X509Certificate toX509Certificate(C_Certificate c) {

		ByteArrayInputStream inStream = null;

		try {
			// get a stream from certificate data
			inStream = new ByteArrayInputStream(c.encodeDER());

			// materialize the certificate
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Re-parses the DER encoding through the platform X.509 CertificateFactory, giving a
			// standard certificate for subject, issuer, serial and key-usage reads.
			X509Certificate cert = (X509Certificate) cf
					.generateCertificate(inStream);

			// Close the stream
			inStream.close();

			// Done
			return cert;

		} catch (Throwable t) {
			Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE,
					"Trouble converting certificate '" + c.getSubjectName()
							+ "' to X509", t);
			// Any failure, including one thrown by encodeDER, is logged with the subject name and
			// null is returned instead of an exception.
			return null;
		}
	}

	/**
	 * Conversion service method
	 * 
	 * @param crlData
	 *            The encoded CRL
	 * @return A X509 CRL corresponding to the parameter.
	 */
	private X509CRL toX509CRL(byte[] crlData) {

		ByteArrayInputStream inStream = null;

		try {
			// get a stream from CRL data
			inStream = new ByteArrayInputStream(crlData);

			// materialize the CRL
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Parses the encoded CRL with the platform X.509 factory so its issuer and thisUpdate
			// can be read.
			X509CRL crl = (X509CRL) cf.generateCRL(inStream);

			// Close the stream
			inStream.close();

			// Done
			return crl;

		} catch (Throwable t) {
			Logger.getLogger(XmlSigner.class.getName()).log(
					Level.SEVERE,
					"Trouble converting CRL '"
							+ Arrays.toString(crlData).substring(0, 10)
							+ "...' to X509", t);
			return null;
		}
	}

	/**
	 * Complex XAdES use case supporting service method that notes a
	 * certificate (and, when it is not enlisted itself, its issuers) as
	 * referenced. For the signing certificate the revocation data of the
	 * issuers is acquired as well.
	 * 
	 * @param ts
	 *            Whether the certificate belongs to the timestamp side.
	 * @param c
	 *            The certificate to note.
	 */
	private void noteCertificate(boolean ts, C_Certificate c) {

		// Do nothing if not complexXAdES
		if (!complexXAdES)
			return;

		// Note (maybe) the active certificate to the structure
		Map<String, C_Certificate> certsList = ts ? tsaRefdCerts : refdCerts;
		// Keys are Base64 of SHA-256 over the DER encoding; the equality test against
		// signersCertMD relies on getHash in the constructor producing the same digest for the
		// signer's certificate.
		try {
			// Calculate the digest hash for the container of "Cert"
			// symbolization
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] derBytes = c.encodeDER();

			String derHash = Base64.encodeToString(md.digest(derBytes), false);

			// Remark: No need to treat signers certificate or TSA certificates
			// in
			// the container here.
			boolean signingCert = signersCertMD.equals(derHash);
			// The certificate goes into the side's map unless it is the signer's certificate or is
			// already recorded in tsaCerts or in ocspCerts.
			if (!signingCert && !tsaCerts.containsKey(derHash)
					&& !ocspCerts.containsKey(derHash)) {
				certsList.put(derHash, c);
			}

			// Enumerate and process the certificates in the path
			if (!certsList.containsKey(derHash)) {
				// Reached when the key is still absent after the step above, which happens for the
				// signer's certificate or one found in tsaCerts or ocspCerts; for those the
				// issuers on the path are enlisted instead. Example: a timestamp signer passed in
				// by noteTimestampAuthorityCertificate lands here with ts true, so its issuers go
				// into tsaRefdCerts.
				List<C_Certificate> path = new ArrayList<C_Certificate>();
				c.getCertPath(path);
				// Walks from the last path entry down to index 1, so entry 0 is left out; for a
				// three-entry path the issuers at 2 and then 1 are handled.
				for (int idx = path.size() - 1; idx > 0; idx--) {
					// For the signer's certificate each issuer also gets a revocation lookup
					// through getOCSP, which may come back into noteOcspCertificate and
					// noteCertificate for responder certificates.
					C_Certificate issuer = path.get(idx);
					// digest() has already reset the MessageDigest; the explicit reset keeps each
					// issuer hash independent of earlier input either way.
					md.reset();
					derHash = Base64.encodeToString(md.digest(issuer
							.encodeDER()), false);
					// Enlist
					if (!signersCertMD.equals(derHash)
							&& !tsaCerts.containsKey(derHash)
							&& !ocspCerts.containsKey(derHash)) {
						// Same exclusions as for the certificate itself, so certificates matching
						// signersCertMD, tsaCerts or ocspCerts are not added as referenced
						// issuers.
						certsList.put(derHash, issuer);
					}

					// If signing cert
					if (signingCert) {
						// Get the revocation data for the issuer
						getOCSP(ts, issuer);
					}
				}
			}
		} catch (Exception ex) {
			// Failures are logged and swallowed, so signing continues with whatever has been noted
			// so far.
			Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE,
					"Trouble noting use of certificate for '" + c.getSubjectName()
							+ "', references and values may be missing in "
							+ "the final XAdES structure.", ex);
		}
	}

	/**
	 * Complex XAdES use case supporting service method that notes an OCSP
	 * responder certificate.
	 * 
	 * @param ts
	 *            Whether the certificate belongs to the timestamp side.
	 * @param c
	 *            The OCSP responder certificate.
	 */
	private void noteOcspCertificate(boolean ts, C_Certificate c) {

		// Do nothing if not complexXAdES
		if (!complexXAdES)
			return;

		// Note the active certificate to the structure
		Map<String, C_Certificate> ocspList = ts ? tsaOcspCerts : ocspCerts;
		try {
			// Calculate the digest hash for the container of "Cert"
			// symbolization
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] derBytes = c.encodeDER();
			String derHash = Base64.encodeToString(md.digest(derBytes), false);

			// Only the timestamp side records the responder in its OCSP map; on the signer side
			// nothing is added to ocspCerts here.
			if (!signersCertMD.equals(derHash) && !tsaCerts.containsKey(derHash)) {
				/*
				 * Remark: No need to treat signer's certificate or TSA
				 * certificates in the container here.
				 */
				// Enlist
				if (ts)
					ocspList.put(derHash, c);
			}

			// The responder's digest is dropped from refdCerts on both sides, and noteCertificate
			// then adds it to the side's referenced map unless it is the signer, a TSA signer or
			// in ocspCerts; on the signer side it therefore ends up back in refdCerts.
			refdCerts.remove(derHash);

			// The general section will handle it
			noteCertificate(ts, c);
		} catch (Exception ex) {
			Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE,
					"Trouble noting use of certificate for '" + c.getSubjectName()
							+ "', references and values may be missing in "
							+ "the final XAdES structure.", ex);
		}
	}

	/**
	 * Stores CRL bytes once per SHA-256 digest and links the certificate key forIssuer to them;
	 * does nothing unless complexXAdES is set, and failures are only logged.
	 */
	private void noteCRL(boolean ts, String forIssuer, byte[] crlData) {
		// Do nothing if not complexXAdES
		if (!complexXAdES)
			return;

		// ts picks the timestamp-side or signer-side pair of maps: the set holding bytes and the
		// list linking certificate keys to digests.
		Map<String, byte[]> crlSet = ts ? tsaRefdCrlsSet : refdCrlsSet;
		Map<String, String> crlList = ts ? tsaRefdCrls : refdCrls;

		// Note the active CRL to the structure
		try {
			// Calculate the digest hash for the container
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] derBytes = crlData;

			String derHash = Base64.encodeToString(md.digest(derBytes), false);

			// The first bytes stored under a digest are kept; an identical CRL arriving for
			// another issuer only adds a link.
			if (!crlSet.containsKey(derHash)) {
				crlSet.put(derHash, crlData);
			}

			// Make the connection for later reverse lookup
			crlList.put(forIssuer, derHash);

		} catch (Exception ex) {
			Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE,
					"Trouble noting use of CRL, references and values may be"
							+ " missing in the final XAdES structure.", ex);
		}
	}

	/**
	 * Returns CRL bytes for a certificate without an OCSP URL, downloading from its http
	 * distribution point unless cached bytes are linked to the certificate's key. Returns null for
	 * certificates with an OCSP URL, for roots and for those without an http CRL URL.
	 */
	private byte[] getCRL(boolean ts, C_Certificate certificate) throws Exception {

		// Convert to X509
		X509Certificate x509 = toX509Certificate(certificate);
		// The cache key joins subject and issuer DN, e.g. "CN=Leaf@CN=Issuing CA", so the same
		// subject under two issuers gets two entries.
		String certIssuerDN = x509.getSubjectDN().toString() + "@"
				+ x509.getIssuerDN().toString();

		// In case the certificate has a RespURL referenced OCSP function
		if (certHasUrlForOCSP(certificate)) {
			// Leave its list if it is there
			refdCrls.remove(certIssuerDN);

			// nothing more to do
			return null;
		}

		byte[] crlData = null;

		// fetch the key usage of the certificate being inspected
		boolean digitalSignatureKeyUsage = false;
		boolean[] certKeyUsage = x509.getKeyUsage();
		if (certKeyUsage != null) {
			// getKeyUsage is null when the extension is absent; index 0 holds the digitalSignature
			// bit.
			digitalSignatureKeyUsage = certKeyUsage[0];
		}

		// Skip root certificates
		if (certificate.isRoot()) {
			return null;
		}

		String crlUrl = null;
		try {
			// Any Throwable while reading the http CRL URL counts as having no URL and is logged
			// at INFO.
			crlUrl = certificate.getCRL_URL("http");
		} catch (Throwable x) {
			Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO,
					"No CRL URL found for "
							+ toX509Certificate(certificate).getSubjectDN());
		}

		if (crlUrl == null) {
			return null;
		}

		// Prepare the index
		Map<String, byte[]> crlSet = ts ? tsaRefdCrlsSet : refdCrlsSet;
		Map<String, String> crlList = ts ? tsaRefdCrls : refdCrls;

		// do it
		String derHash = crlList.get(certIssuerDN);
		if (derHash != null)
			crlData = crlSet.get(derHash);
		if (crlData == null) {
			// Get the certificate CRL from it's prescribed public repository
			java.io.InputStream is = new URL(crlUrl).openStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int nread;
			// read blocks until data arrives and returns -1 at end of stream; with a 4096-byte
			// buffer it does not return 0, so the loop ends only at end of stream.
			do {
				nread = is.read(buffer);
				if (nread > 0) {
					baos.write(buffer, 0, nread);
				}
			} while (nread > 0);
			is.close();
			baos.close();

			crlData = baos.toByteArray();

			// just a little disassembly for logging, nothing more
			C_CertificateList ccl = new C_CertificateList(new C_DERObject(
					crlData));
			Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO,
					"CRL #{0}, list ({1} entries)",
					new Object[] { ccl.getCRLNumber().getValue(),
							ccl.getNumberOfRevokedCerts() });

			// note and return
			noteCRL(ts, certIssuerDN, crlData);
		}

		// Return the acquired or noted data
		return crlData;
	}

	/**
	 * OCSP counterpart of noteCRL: stores the encoded response once per digest and links the
	 * certificate key to it, only for the complex types, logging failures.
	 */
	private void noteOCSP(boolean ts, String forCert, byte[] ocspData) {

		// Do nothing if not complexXAdES
		if (!complexXAdES)
			return;

		Map<String, byte[]> ocspSet = ts ? tsaRefdOcspsSet : refdOcspsSet;
		Map<String, String> ocspList = ts ? tsaRefdOcsps : refdOcsps;

		// Note the active OCSP to the structure
		try {
			// Calculate the digest hash for the container
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] derBytes = ocspData;

			// Adopt hash value as the 'id' for the container
			String derHash = Base64.encodeToString(md.digest(derBytes), false);

			// Identical response bytes for several certificates are stored once.
			if (!ocspSet.containsKey(derHash)) {
				ocspSet.put(derHash, ocspData);
			}

			// A repeated call for the same certificate key points it at the newer response; the
			// older bytes stay in the set and are still written by the value and reference
			// builders.
			ocspList.put(forCert, derHash);

		} catch (Exception ex) {
			Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE,
					"Trouble noting use of OCSP, references and values may be"
							+ " missing in the final XAdES structure.", ex);
		}
	}

	/**
	 * Records revocation data for a certificate: certificates without an OCSP URL go to getCRL,
	 * others get an OCSP request unless a response is cached under their key, and responder
	 * certificates in a fresh response are noted while checking the signer's certificate. A
	 * freshly fetched response is only noted, so the result is non-null only for a cached one; the
	 * callers here ignore it.
	 */
	private byte[] getOCSP(boolean ts, C_Certificate certificate) throws Exception {

		byte[] ocspData = null;

		// Calculate the certificate digest
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] derBytes = certificate.encodeDER();

		// Adopt the hash value as id
		String derHash = Base64.encodeToString(md.digest(derBytes), false);
		// Marks whether the certificate under check is the signer's own, which decides below
		// whether responder certificates are noted.
		boolean signingCert = signersCertMD.equals(derHash);

		// fetch the certificate being inspected for OCSP
		boolean digitalSignatureKeyUsage = false;
		X509Certificate x509 = toX509Certificate(certificate);
		boolean[] certKeyUsage = x509.getKeyUsage();
		if (certKeyUsage != null) {
			digitalSignatureKeyUsage = certKeyUsage[0];
		}

		// Skip root certificates
		if (certificate.isRoot()) {
			return null;
		}

		// Get the CRL (noted or new)
		if (!certHasUrlForOCSP(certificate)) {
			// Without an OCSP URL the CRL route is taken; its result is not returned, so the
			// caller gets null.
			getCRL(ts, certificate);
			return null;
		}

		// Prepare the index
		String certSubjectDN = x509.getSubjectDN().toString() + "@"
				+ x509.getIssuerDN().toString();

		// Maybe already processed
		derHash = refdOcsps.get(certSubjectDN);
		if (derHash != null)
			ocspData = refdOcspsSet.get(derHash);

		// Process
		if (ocspData == null) {
			// Prepare and get the response
			C_Ocsp ocsp = new C_Ocsp(certificate);
			C_OCSPResponse oCSPResponse = ocsp.askStatus();

			// Enlist
			noteOCSP(ts, certSubjectDN, oCSPResponse.encodeDER());

			// Extract the responder certificates as well
			C_BasicOCSPResponse bocspr = new C_BasicOCSPResponse(
					new C_DERObject(oCSPResponse.getResponseBytes()
							.getResponse().getValue()));
			for (C_Certificate cert : bocspr.getCerts()) {
				// Only certificates carrying the OCSP signing extension are treated as responders,
				// and only while checking the signer's own certificate.
				if (cert.hasOCSPSignExtension()) {
					if (signingCert) {
						noteOcspCertificate(ts, cert);					
					}
				}
			}
		}

		// Return the noted data
		return ocspData;
	}

	/**
	 * True exactly when getOCSP_URL("http") returns a non-null value without throwing; a thrown
	 * Throwable is logged and counted as no URL.
	 */
	private boolean certHasUrlForOCSP(C_Certificate certificate) {
		String ocspUrl = null;
		try {
			ocspUrl = certificate.getOCSP_URL("http");
		} catch (Throwable x) {
			Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO,
					"No OCSP URL found for "
							+ toX509Certificate(certificate).getSubjectDN());
		}

		if (ocspUrl == null) {
			return false;
		}

		return true;
	}

	/**
	 * Records a timestamp signer: it goes into tsaCerts first, so noteCertificate then skips
	 * enlisting it and walks its path into tsaRefdCerts. Nothing is recorded unless complexXAdES
	 * is set.
	 */
	private void noteTimestampAuthorityCertificate(C_Certificate c) {
		if (!complexXAdES)
			return;
		// Note the active certificate to the structure
		try {
			// Calculate the digest hash for the container of "Cert"
			// symbolization
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] derBytes = c.encodeDER();

			String der64 = Base64.encodeToString(md.digest(derBytes), false);
			tsaCerts.put(der64, c);

			// A TSA signer noted earlier as a signer-side certificate is removed from refdCerts so
			// it is not referenced among the signer's certificates.
			refdCerts.remove(der64);

			// The general section will handle it
			noteCertificate(true, c);
		} catch (Exception ex) {
			Logger.getLogger(XmlSigner.class.getName()).log(
					Level.SEVERE,
					"Trouble noting use of TSA certificate for '"
							+ c.getSubjectName() + "', extra references and "
							+ "values may be present in the final XAdES structure.",
					ex);
		}
	}

	/**
	 * Canonicalizes node n with the given algorithm, hashes the result with SHA-256 and requests a
	 * timestamp token for that digest.
	 */
	private byte[] getTimeStampBytes(Node n, String tsCanonicalizationMethod) throws Exception {
		// Fails early on a malformed TSA URL
		new URL(tsaUrl);

		// XMLSignatureInput to be transformed for timestamp tokening
		XMLSignatureInput xmlSigIn = new XMLSignatureInput(n);

		// Prepare XML Security library transform instance
		org.apache.xml.security.transforms.Transform.registerDefaultAlgorithms();
		// The Transform is built on n's document with the canonicalization URI as algorithm; with
		// the default "#WithComments" c14n, comments inside the node are hashed too.
		org.apache.xml.security.transforms.Transform t = new org.apache.xml.security.transforms.Transform(
				n.getOwnerDocument(), tsCanonicalizationMethod);

		// Do the transform
		byte[] canon = t.performTransform(xmlSigIn, true).getBytes();

		// Calculate the digest value of the input
		byte[] digest = DigestUtil.digestStream(DigestAlg.SHA256,new ByteArrayInputStream(canon));

		// The returned bytes are the token's whole encoded ContentInfo, which the callers Base64
		// into EncapsulatedTimeStamp.
		return getKamuSMTimeStamp(digest);
	}

	/**
	 * Sends a digest to the timestamp service at tsaUrl with the decrypted user and password and
	 * returns the encoded response ContentInfo; the request is declared as SHA-256, matching the
	 * digests the callers compute.
	 */
	private byte[] getKamuSMTimeStamp(byte[] digest) throws Asn1Exception,ESYAException {
		TSClient tsClient = new TSClient();
		// tsaUser is parsed as a decimal Integer here, so a null or non-numeric setting fails at
		// the first timestamp rather than in the constructor; a null tsaPass fails at toCharArray.
		TSSettings settings = new TSSettings(tsaUrl,
				new Integer(tsaUser),
				tsaPass.toCharArray(), DigestAlg.SHA256);

		ETimeStampResponse response = tsClient.timestamp(digest, settings);
		byte[] timeStampBytes = response.getContentInfo().getEncoded();
		// The signed data is unpacked to its TSTInfo only to log the time the service stamped.
		ESignedData sd = new ESignedData(response.getContentInfo().getContent());
		ETSTInfo tstInfo = new ETSTInfo(sd.getEncapsulatedContentInfo()
				.getContent());
		Logger.getLogger(XmlSigner.class.getName()).log(
				Level.INFO,
				"Time Stamp Time: " + tstInfo.getTime().getTime());
		// Status text of the response, logged as received.
		Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO,
				response.getStatusString());
		return timeStampBytes;
	}

	/**
	 * Public entry for signing an already parsed document at tbsNode; wraps doSign failures the
	 * same way xmlSign does.
	 */
	public void sign(KeyStore keyStore, Document doc, Node tbsNode,
			SignPropsConstants.XMLSignType signType,
			XMLSignProfile profile, Map<String, String> signProps)
			throws Exception {

		try {
			doSign(keyStore, doc, tbsNode, signType, profile, signProps);
		} catch (RuntimeException rx) {
			throw new Exception("Java runtime error (JRE libs) "
					+ "while signing XML: " + rx.getLocalizedMessage(), rx);
		} catch (Exception x) {
			throw new Exception("Error while signing XML: "
					+ x.getLocalizedMessage(), x);
		} catch (Throwable t) {
			throw new Exception("General/generic error while signing XML: "
					+ t.getLocalizedMessage(), t);
		}
	}

	/**
	 * Keeps the signer's certificate, private key and key store, plus the application name read by
	 * createXAdES_Obj. When isTSARequired is true it loads XML properties from configStream and
	 * decrypts the three timestamp settings; with false the stream is not read and those settings
	 * stay null.
	 */
	public XmlSigner(String app, C_Certificate c, PrivateKey prvk,
			KeyStore keystore, InputStream configStream,
			boolean isTSARequired) throws Exception {

		application = app;
		signersCert = c;
		signersKey = prvk;
		// The signer's digest is the reference value the note methods compare against; it must be
		// Base64 of SHA-256 in the same form they compute.
		signersCertMD = Base64.encodeToString(c.getHash("SHA-256"), false);
		keyStore = keystore;
		
		isTsaRequired = isTSARequired;
		
		// Assure that DateFormatter's time zone is UTC
		ISO8601DateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		if (isTsaRequired) {

			// Load the timestamp service configuration attributes
			InputStream is = configStream;
			// Properties.loadFromXML reads the XML properties format and closes the stream when it
			// returns.
			try {
				// Load the configuration properties
				prop.loadFromXML(is);
			} catch (FileNotFoundException ex) {
				Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE,
						"Trouble reading config file", ex);
				// FileNotFoundException is an IOException, so both branches log and rethrow alike.
				throw ex;
			} catch (IOException ex) {
				Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE,
						"Trouble reading config file", ex);
				throw ex;
			}

			// Log which of the settings are present
			Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO, "_0xae5fxa: " + (prop.getProperty("_0xae5fxa") != null ? "set" : "missing"));
			Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO, "_0xae5fxb: " + (prop.getProperty("_0xae5fxb") != null ? "set" : "missing"));
			Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO, "_0xae5fxc: " + (prop.getProperty("_0xae5fxc") != null ? "set" : "missing"));
			
			// Now decrypt
			tsaUrl = AesEncryptDecrypt.aesDecryptBase64(prop.getProperty("_0xae5fxa"));
			tsaUser = AesEncryptDecrypt.aesDecryptBase64(prop.getProperty("_0xae5fxb"));
			tsaPass = AesEncryptDecrypt.aesDecryptBase64(prop.getProperty("_0xae5fxc"));
			
			// An empty setting is logged as SEVERE but the exception is not thrown, so
			// construction succeeds and the problem shows at the first timestamp request.
			if (StringUtils.checkStringEmpty(tsaUrl)) {
				Exception ex = new Exception("Trouble reading tsaUrl config");
				Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE,"Trouble reading tsaUrl config", ex);
			} else {
				Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO,"Successfully read tsaUrl config");
			}
			if (StringUtils.checkStringEmpty(tsaUser)) {
				Exception ex = new Exception("Trouble reading tsaUser config");
				Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE,"Trouble reading tsaUser config", ex);
			} else {
				Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO,"Successfully read tsaUser config");
			}
			if (StringUtils.checkStringEmpty(tsaPass)) {
				Exception ex = new Exception("Trouble reading tsaPass config");
				Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE,"Trouble reading tsaPass config", ex);
			} else {
				Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO,"Successfully read tsaPass config");
			}
		}
	}

	/**
	 * Reflects the type of the last doSign call, true for XAdES-T, C, X, XL and A; false before
	 * any signing.
	 */
	public boolean isTimeStampRequired() {
		return timeStampRequired;
	}

	/**
	 * Signs with the JSR 105 API through the provider class named by the system property
	 * jsr105Provider, by default the JDK's reference implementation, loaded by reflection. Order:
	 * set complexXAdES and timeStampRequired, mark ID attributes, build references and SignedInfo,
	 * KeyInfo and the XAdES object, sign, then add unsigned properties stage by stage. Each later
	 * stage reads DOM elements created by earlier ones.
	 */
	public void doSign(KeyStore keyStore, Document doc, Node tbsNode,
			SignPropsConstants.XMLSignType signType,
			XMLSignProfile profile, Map<String, String> signProps)
			throws Exception {

		// Setting the system property dump.intermediate.xml to any value logs the document before
		// each stage.
		if (System.getProperty("dump.intermediate.xml") != null) {
			dumpXml(doc);
		}

		// Fill in defaults for the missing parameters
		checkInitSignProps(signProps);

		// A yet global value (for use by the other stuff in the afterwards)
		complexXAdES = signType == SignPropsConstants.XMLSignType.XADES_EPES
				|| signType == SignPropsConstants.XMLSignType.XAdES_C
				|| signType == SignPropsConstants.XMLSignType.XAdES_X
				|| signType == SignPropsConstants.XMLSignType.XAdES_XL
				|| signType == SignPropsConstants.XMLSignType.XAdES_A;
		// The two flags differ: XAdES-T needs a timestamp but is not complex, XADES_EPES is
		// complex but gets no timestamp; C, X, XL and A set both.
		timeStampRequired = signType == SignPropsConstants.XMLSignType.XAdES_T
				|| signType == SignPropsConstants.XMLSignType.XAdES_C
				|| signType == SignPropsConstants.XMLSignType.XAdES_X
				|| signType == SignPropsConstants.XMLSignType.XAdES_XL
				|| signType == SignPropsConstants.XMLSignType.XAdES_A;

		// Add the signers certificate to the list
		if (complexXAdES) {

			// Note/record the signers cert just like any other
			noteCertificate(false, signersCert);
		}

		// Mark the ID attributes in the document
		NodeList nl = doc.getElementsByTagName("*");
		// Attributes whose local name is id in any case become DOM ID attributes, so "#"
		// references and getElementById calls below resolve.
		marksIdsWithTypeID(nl);

		// Sign with the selected method
		String providerName = System.getProperty("jsr105Provider",
				"org.jcp.xml.dsig.internal.dom.XMLDSigRI");

		// List for the objects
		List<XMLObject> objects = new ArrayList<XMLObject>();

		// Create the factory for the XMLDSig signatures
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance(
				"DOM", (Provider) Class.forName(providerName).newInstance());

		// Referenced URI list
		List<Reference> refs = new ArrayList<Reference>();

		boolean signingSOAP = false;
		SOAPXmlSignProfile sxsp = null;
		// A SOAPXmlSignProfile switches to WS-Security: references to its ref IDs and a
		// SecurityTokenReference KeyInfo instead of an enveloped signature.
		if (profile instanceof SOAPXmlSignProfile) {
			sxsp = (SOAPXmlSignProfile) profile;
			signingSOAP = true;
		}

		// si is assigned in both branches; the SOAP branch reads methods and IDs from signProps,
		// the other branch mostly from the profile, with only the uri from signProps.
		SignedInfo si;
		if (signingSOAP) {
			// For SOAP body and security header

			// Get the SOAP prefix
			NodeList nl1 = doc.getElementsByTagNameNS(
					"http://www.w3.org/2003/05/soap-envelope", "Envelope");
			// The SOAP 1.2 envelope and the WS-Security header must both exist; item(0) is null
			// otherwise and getPrefix fails.
			String soapPrefix = nl1.item(0).getPrefix();

			// Get the security WSSE prefix
			nl1 = doc
					.getElementsByTagNameNS(
							"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
							"Security");
			String wssePrefix = nl1.item(0).getPrefix();

			// One Reference per ref ID, each with exclusive canonicalization whose
			// InclusiveNamespaces PrefixList names the two prefixes, e.g. "env wsse".
			for (String refId : sxsp.getRefIds()) {

				List<javax.xml.crypto.dsig.Transform> xforms = new ArrayList<javax.xml.crypto.dsig.Transform>();

				Element element = doc
						.createElementNS(
								"http://www.w3.org/2001/10/xml-exc-c14n#",
								"InclusiveNamespaces");

				element.setAttribute("PrefixList", soapPrefix + " "
						+ wssePrefix);

				xforms.add(fac.newTransform(
						"http://www.w3.org/2001/10/xml-exc-c14n#",
						new DOMStructure(element)));

				// "#" plus the ID points at an element in this document; it resolves because
				// matching attributes were marked as IDs above.
				Reference ref = fac.newReference("#" + refId, fac
						.newDigestMethod(signProps.get("referenceDigestMethod"),
								null), xforms, null, null);

				refs.add(ref);
			}

			// Get soap and wsse prefixes from soapBody and wsseSecurity
			// elements
			nl = doc.getElementsByTagNameNS(
					"http://www.w3.org/2003/05/soap-envelope", "Envelope");
			// The prefixes are read again from the same elements for the SignedInfo's
			// canonicalization parameters.
			soapPrefix = nl.item(0).getPrefix();

			nl = doc
					.getElementsByTagNameNS(
							"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
							"Security");
			wssePrefix = nl.item(0).getPrefix();

			Element inclusiveNS = doc.createElementNS(
					"http://www.w3.org/2001/10/xml-exc-c14n#",
					"InclusiveNamespaces");

			inclusiveNS.setAttribute("PrefixList", soapPrefix + " "
					+ wssePrefix);

			// The SignedInfo canonicalization gets the same InclusiveNamespaces list as its
			// parameter.
			si = fac.newSignedInfo(fac.newCanonicalizationMethod(signProps
					.get("canonicalizationMethod"), new DOMStructure(
					inclusiveNS)), fac.newSignatureMethod(signProps
					.get("signatureMethod"), null), refs, signProps
					.get("signedInfoID"));
		} else {

			// The document reference uses signProps "uri", "" by default meaning the whole
			// document; the enveloped-signature transform leaves the Signature element itself out
			// of the digest.
			Reference ref1 = fac
					.newReference(
							signProps.get("uri"),
							fac
									.newDigestMethod(
											profile
													.getReferenceDigestMethod(),
											null),
							Collections
									.singletonList(fac
											.newTransform(
													"http://www.w3.org/2000/09/xmldsig#enveloped-signature",
													(TransformParameterSpec) null)),
							null, null);

			refs.add(ref1);

			// XAdES types add a second reference, typed as SignedProperties; its target ID has to
			// equal the Id that createXAdES_Obj sets from signProps signedPropID.
			if (signType != SignPropsConstants.XMLSignType.XMLDsig) {
				Reference ref2 = fac
						.newReference(
								"#" + profile.getSignedPropID(),
								fac
										.newDigestMethod(
												profile
														.getReferenceDigestMethod(),
												null),
								null,
								"http://uri.etsi.org/01903/v1.3.2#SignedProperties",
								profile.getSignedPropertiesReferenceID());
				refs.add(ref2);
			}

			si = fac.newSignedInfo(fac.newCanonicalizationMethod(profile
					.getCanonicalizationMethod(),
					(C14NMethodParameterSpec) null), fac
					.newSignatureMethod(profile.getSignatureMethod(), null),
					refs, profile.getSignedInfoID());
		}

		// Get an instance of the appropriate certificate for signing
		X509Certificate x509Certificate = C_CertUtil.createFrom(signersCert);
		// Thumbprint for CertDigest: certTPDigestMethod names the JCA algorithm, "SHA-256" by
		// default, while certDigestMethod gives the URI written beside it, so the two must name
		// the same algorithm.
		String thumbprint = getThumbPrint(x509Certificate.getEncoded(),
				signProps.get("certTPDigestMethod"));

		// Create the KeyInfo
		KeyInfo ki = signingSOAP ? createSOAPKeyInfo(doc, x509Certificate, fac)
				: createKeyInfo(x509Certificate, fac);

		// Create the context
		DOMSignContext dsc = new DOMSignContext(signersKey, tbsNode);
		// Maps the XMLDsig namespace to the configured prefix, "ds" by default, for the marshalled
		// Signature.
		dsc.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", signProps.get("dsPrefix"));

		// Create the needed XAdES object(s)
		if (signType != SignPropsConstants.XMLSignType.XMLDsig) {
			// The QualifyingProperties element goes into a ds:Object, where the second reference
			// finds its SignedProperties during signing.
			List<DOMStructure> xmlObj = createXAdES_Obj(doc, signProps,
					x509Certificate, thumbprint);
			XMLObject object = fac.newXMLObject(xmlObj, null, null, null);
			objects.add(object);
		}

		// Create XMLSignature
		XMLSignature signature = fac.newXMLSignature(si, ki, objects, signProps
				.get("signatureID"), signProps.get("signatureValueId"));

		// Apply digest and sign, serialized over the key store
		synchronized (keyStore) {
			// Digesting and signing run under the lock of the keyStore argument, not the field; a
			// null key store fails here.
			signature.sign(dsc);
		}

		// Xades C / X / XL / A unsigned signature properties
		if (complexXAdES) {
			// After signing, the signer's certificate gets its signer-side revocation lookup,
			// through OCSP or the CRL route.
			getOCSP(false, signersCert);
		}

		// certs holds the certificates whose paths addRevocationValues checks; the SigAndRefs
		// stage adds the timestamp signer to it.
		List<C_Certificate> certs = new ArrayList<C_Certificate>();
		certs.add(signersCert);

		// Do SignatureTimeStamp
		if (signType != SignPropsConstants.XMLSignType.XADES_EPES
				&& signType != SignPropsConstants.XMLSignType.XAdES_BES
				&& signType != SignPropsConstants.XMLSignType.XMLDsig) {
			// Creates the UnsignedProperties structure the later stages look up, so it must run
			// first; for complex types it also writes CompleteCertificateRefs and
			// CompleteRevocationRefs.
			addSignTimeStamp(doc, signProps, certs);
		}

		// CompleteCertificateRefs / CompleteRevocationRefs
		if (signType == SignPropsConstants.XMLSignType.XAdES_C
				|| signType == SignPropsConstants.XMLSignType.XAdES_X
				|| signType == SignPropsConstants.XMLSignType.XAdES_XL
				|| signType == SignPropsConstants.XMLSignType.XAdES_A) {
			// (Added within addSignTimeStamp)
		}

		// Do SigAndRefsTimeStamp
		if (signType == SignPropsConstants.XMLSignType.XAdES_X
				|| signType == SignPropsConstants.XMLSignType.XAdES_XL
				|| signType == SignPropsConstants.XMLSignType.XAdES_A) {
			// Timestamps the SignatureValue, SignatureTimeStamp and both reference lists, which
			// exist here because X, XL and A are complex types.
			addXadesXType1TimeStamp(doc, signProps, certs);
		}

		// Do CertificateValues / RevocationValues
		if (signType == SignPropsConstants.XMLSignType.XAdES_XL
				|| signType == SignPropsConstants.XMLSignType.XAdES_A) {
			// The values come after the SigAndRefs timestamp, which therefore does not cover them.
			addCertificateValues(doc, signProps, certs);
			addRevocationValues(doc, signProps, certs);
		}

		// Do ArchiveTimeStamp
		if (signType == SignPropsConstants.XMLSignType.XAdES_A) {
			// Last stage, so the archive timestamp covers every unsigned property added above.
			addArchiveTimeStamp(doc, signProps);
		}

		// DUMP IT
		dumpNotedSecurityStructs();
	}

	/**
	 * Builds an ArchiveTimeStamp over the signature's references, SignedInfo, SignatureValue,
	 * KeyInfo and each existing unsigned signature property, and appends it to
	 * UnsignedSignatureProperties.
	 */
	private void addArchiveTimeStamp(Document doc, Map<String, String> signProps)
			throws Exception {

		if (System.getProperty("dump.intermediate.xml") != null) {
			dumpXml(doc);
		}

		// Any Throwable in this stage becomes an IOException that keeps the cause.
		try {
			// Prepare the encoding of the DigestInput on which to calculate the
			// digest to
			// use as timestamp request input
			String canonAlgUri = signProps.get("tsCanonicalizationMethod");
			// Collects nodes and references in call order and canonicalizes them with the given
			// algorithm for hashing.
			C_TimeStampDigestInput tsDigestInput = new C_TimeStampDigestInput(
					canonAlgUri);

			// Prepare XMLSignature object over it
			Element signatureEl = doc
					.getElementById(signProps.get("signatureID"));
			// Reparses the signature found by signatureID through the Apache library, with an
			// empty base URI, to read its SignedInfo and KeyInfo.
			org.apache.xml.security.signature.XMLSignature xmlSig = new org.apache.xml.security.signature.XMLSignature(
					signatureEl, "");

			org.apache.xml.security.signature.SignedInfo signedInfo = xmlSig
					.getSignedInfo();
			// References are added in their SignedInfo order.
			for (int i = 0; i < signedInfo.getLength(); i++) {
				// Add the references
				tsDigestInput.addReference(signedInfo.item(i));
			}

			// Append the SignedInfo, SignatureValue and KeyInfo elements
			tsDigestInput.addNode(signedInfo.getElement());

			tsDigestInput.addNode(signatureEl.getElementsByTagNameNS(
					"http://www.w3.org/2000/09/xmldsig#", "SignatureValue")
					.item(0));

			// KeyInfo is optional and skipped when absent.
			org.apache.xml.security.keys.KeyInfo ki = xmlSig.getKeyInfo();
			if (ki != null)
				tsDigestInput.addNode(ki.getElement());

			// Append the unsigned signature properties
			Node unsignedSignaturePropertiesNode = doc
					.getElementsByTagNameNS(
							"http://uri.etsi.org/01903/v1.3.2#",
							"UnsignedSignatureProperties").item(0);
			// Taken from the first UnsignedSignatureProperties in the document.
			NodeList unsignedProperties = unsignedSignaturePropertiesNode
					.getChildNodes();
			for (int j = 0; j < unsignedProperties.getLength(); j++) {
				// Only element children count; whitespace text between them is skipped. The
				// ArchiveTimeStamp itself is appended afterwards, so it is not part of its own
				// input.
				if (unsignedProperties.item(j).getNodeType() == Node.ELEMENT_NODE) {
					Element unsignedProperty = (Element) unsignedProperties
							.item(j);
					tsDigestInput.addNode(unsignedProperty);
				}
			}

			// Log this step (for 'why-debugging') if enabled
			if (System.getProperty("dump.intermediate.xml") != null) {
				Logger.getLogger(XmlSigner.class.getName()).log(
						Level.INFO,
						"DigestContent for TS: -----BEGIN-----\n{0}"
								+ "\n-----END-----",
						new String(tsDigestInput.getBytes()));
			}

			// Calculate the digest value of the input
			byte[] digest = DigestUtil.digestStream(DigestAlg.SHA256,
					new ByteArrayInputStream(tsDigestInput.getBytes()));

			// Time Stamp reply output
			byte[] timeStampBytes = getKamuSMTimeStamp(digest);

			// ArchiveTimeStamp element and the "UnsignedProperties" content
			Element signatureTSEl = createElement(doc, "ArchiveTimeStamp",
					signProps.get("XaDES141Prefix"),
					"http://uri.etsi.org/01903/v1.4.1#");

			// Attach the attribute "Id" to this element
			signatureTSEl.setAttributeNS(null, "Id", "ArchiveTimeStamp-"
					+ signProps.get("signatureID"));

			// Records the canonicalization used for the input, so the same bytes can be rebuilt
			// for checking.
			Element tsCanonMethodEl = createElement(doc,
					"CanonicalizationMethod", signProps.get("dsPrefix"),
					"http://www.w3.org/2000/09/xmldsig#");

			tsCanonMethodEl.setAttribute("Algorithm",
					signProps.get("tsCanonicalizationMethod"));

			Element encapsulatedTSEl = createElement(doc,
					"EncapsulatedTimeStamp", signProps.get("XaDESPrefix"),
					"http://uri.etsi.org/01903/v1.3.2#");

			// Attach the Base64 formatted timestamp token
			encapsulatedTSEl
					.appendChild(doc.createTextNode(Base64.encodeToString(
							timeStampBytes, false)));

			// Attach all elements
			signatureTSEl.appendChild(tsCanonMethodEl);
			signatureTSEl.appendChild(encapsulatedTSEl);
			// Appended as the last unsigned signature property.
			unsignedSignaturePropertiesNode.appendChild(signatureTSEl);
		} catch (Throwable e) {
			throw new IOException(
					"Error when computing and acquiring archive timestamp", e);
		}
	}

	/**
	 * Writes CertificateValues with the Base64 DER of each referenced certificate except the
	 * signer's, first refdCerts then ocspCerts. Order inside each map follows ConcurrentHashMap
	 * iteration, which is not guaranteed to be stable.
	 */
	private void addCertificateValues(Document doc,
			Map<String, String> signProps, List<C_Certificate> certs)
			throws Exception {

		if (System.getProperty("dump.intermediate.xml") != null) {
			dumpXml(doc);
		}

		// Dump it here for just in case
		dumpNotedSecurityStructs();

		// Locate the UnsignedSignatureProperties node
		Node unsignedSigPropsEl = doc.getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#",
				"UnsignedSignatureProperties").item(0);

		// Make and mount the CertificateValues element
		Element certValsEl = createElement(doc, "CertificateValues", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		// Add all the acquired certificates here
		for (C_Certificate cert : refdCerts.values()) {

			// compareTo returning zero identifies the signer's certificate, which is skipped.
			if (cert.compareTo(signersCert) == 0)
				continue;

			// Converts through C_CertUtil to a standard X509Certificate to get its encoding.
			X509Certificate x509Cert = C_CertUtil
					.createFrom(cert);

			Element encapsulatedX509CertEl = createElement(doc,
					"EncapsulatedX509Certificate", signProps.get("XaDESPrefix"),
					"http://uri.etsi.org/01903/v1.3.2#");

			encapsulatedX509CertEl.appendChild(doc
					.createTextNode(Base64.encodeToString(x509Cert
							.getEncoded(), false)));

			certValsEl.appendChild(encapsulatedX509CertEl);
		}

		// Signer-side OCSP responder certificates get the same treatment.
		for (C_Certificate cert : ocspCerts.values()) {
			if (cert.compareTo(signersCert) == 0)
				continue;

			X509Certificate x509Cert = C_CertUtil
					.createFrom(cert);

			Element encapsulatedX509CertEl = createElement(doc,
					"EncapsulatedX509Certificate", signProps.get("XaDESPrefix"),
					"http://uri.etsi.org/01903/v1.3.2#");

			encapsulatedX509CertEl.appendChild(doc
					.createTextNode(Base64.encodeToString(x509Cert
							.getEncoded(), false)));

			certValsEl.appendChild(encapsulatedX509CertEl);

		}

		// Appended after the properties already present.
		unsignedSigPropsEl.appendChild(certValsEl);
	}

	/**
	 * Writes RevocationValues with one EncapsulatedCRLValue per stored signer-side CRL and one
	 * EncapsulatedOCSPValue per stored OCSP response; CRLValues and OCSPValues are present even
	 * when empty.
	 */
	private void addRevocationValues(Document doc,
			Map<String, String> signProps, List<C_Certificate> certs)
			throws Exception {

		if (System.getProperty("dump.intermediate.xml") != null) {
			dumpXml(doc);
		}

		// Dump it here for just in case
		dumpNotedSecurityStructs();

		// Locate the UnsignedSignatureProperties node
		Node unsignedSigPropsEl = doc.getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#",
				"UnsignedSignatureProperties").item(0);

		Element revocationValsEl = createElement(doc, "RevocationValues",
				signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");

		// Before the CRLs are written, each certificate in certs must have a root at the end of
		// its path; otherwise addCertificateRefsFor throws and XL or A signing stops.
		Element crlValsEl = createElement(doc, "CRLValues", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		// Checks that the given certificates have a path to a trusted root
		addCertificateRefsFor(certs.toArray(new C_Certificate[certs.size()]));

		// -- Next assemble the CRLs's
		for (byte[] crlData : refdCrlsSet.values()) {

			// Just make an element on DOM and add the data as Base64 coded
			// text
			Element encapsulatedCRLValEl = createElement(doc,
					"EncapsulatedCRLValue", signProps.get("XaDESPrefix"),
					"http://uri.etsi.org/01903/v1.3.2#");

			// Each distinct CRL digest appears once, however many certificates share it.
			encapsulatedCRLValEl.setTextContent(Base64.encodeToString(crlData,
					false));

			crlValsEl.appendChild(encapsulatedCRLValEl);
		}

		revocationValsEl.appendChild(crlValsEl);

		// -- Next assemble the OCSPs's
		Element ocspValsEl = createElement(doc, "OCSPValues", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		// Each stored OCSPResponse is embedded whole, in the order the map yields them.
		for (byte[] ocspData : refdOcspsSet.values()) {

			// Just make an element on DOM and add the data as Base64 coded
			// text
			Element encapsulatedOCSPValEl = createElement(doc,
					"EncapsulatedOCSPValue", signProps.get("XaDESPrefix"),
					"http://uri.etsi.org/01903/v1.3.2#");

			encapsulatedOCSPValEl.setTextContent(Base64.encodeToString(
					ocspData, false));

			ocspValsEl.appendChild(encapsulatedOCSPValEl);
		}

		revocationValsEl.appendChild(ocspValsEl);

		// Attach to the DOM tree
		unsignedSigPropsEl.appendChild(revocationValsEl);
	}

	/**
	 * Walks each certificate's path, rejects one whose last entry is not a root, and returns the
	 * entries between the first and the last, without duplicates.
	 */
	private List<C_Certificate> addCertificateRefsFor(C_Certificate... certs)
			throws Exception {
		// The same certPathAll list is passed to getCertPath for every certificate in the loop.
		List<C_Certificate> certPathAll = new LinkedList<C_Certificate>();
		List<C_Certificate> certPath = new LinkedList<C_Certificate>();

		for (C_Certificate certificate : certs) {

			// get the path up to the root
			certificate.getCertPath(certPathAll);

			// check for trust
			C_Certificate root = certPathAll.get(certPathAll.size() - 1);
			// The last path entry must be a root; otherwise the exception names the certificate's
			// subject.
			if (!root.isRoot())
				throw new Exception(certificate.getSubjectName()
						+ ": no path to a trusted root certificate.");

			// Collect the certificates on the path to the root, add them to the
			// need list
			// if not added yet
			for (int cidx = 1; cidx < certPathAll.size() - 1; cidx++) {
				// Indices 1 to size-2 only; for a four-entry path leaf, intermediate,
				// intermediate, root, the entries at 1 and 2 are collected.
				C_Certificate cert = certPathAll.get(cidx);

				cert.getOtherCertID();

				// contains uses equals, so a certificate reached from two paths is listed once.
				if (!certPath.contains(cert)) {
					certPath.add(cert);
				}

				Logger.getLogger(XmlSigner.class.getName()).log(
						Level.INFO,
						"(+)   '" + cert.getSubjectName()
								+ "' will be referenced.");
			}
		}
		return certPath;
	}

	/**
	 * Writes CompleteCertificateRefs: one Cert per referenced certificate, refdCerts first then
	 * ocspCerts, each with a CertDigest and an IssuerSerial.
	 */
	private void addCompleteCertRefs(Document doc,
			Map<String, String> signProps, List<C_Certificate> certs)
			throws Exception {
		if (System.getProperty("dump.intermediate.xml") != null) {
			dumpXml(doc);
		}

		// Dump it here for just in case
		dumpNotedSecurityStructs();

		// Prepare DOM structures UnsignedSignatureProperties and its
		// encapsulating node
		Node unsignedSigPropsEl = doc.getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#",
				"UnsignedSignatureProperties").item(0);

		Element completeCertRefsEl = createElement(doc,
				"CompleteCertificateRefs", signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");

		Element certRefsEl = createElement(doc, "CertRefs", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		// Enlist all referenced certificates (collected)
		for (C_Certificate cert : refdCerts.values()) {

			// The standard X509 form supplies the serial number and issuer name.
			X509Certificate x509 = toX509Certificate(cert);

			Element certEl = createElement(doc, "Cert", signProps
					.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

			Element certDigestEl = createElement(doc, "CertDigest", signProps
					.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
			Element digestMethodEl = createElement(doc, "DigestMethod",
					signProps.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
			Element digestValEl = createElement(doc, "DigestValue",
					signProps.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");

			Element issuerSerialEl = createElement(doc, "IssuerSerial",
					signProps.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
			Element x509IssuerNameEl = createElement(doc, "X509IssuerName",
					signProps.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
			Element x509SerialNumEl = createElement(doc, "X509SerialNumber",
					signProps.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");

			// The serial is written in decimal, e.g. 255 as "255".
			x509SerialNumEl.setTextContent(x509.getSerialNumber().toString());
			// The issuer text comes from getIssuerDN().toString(), whose exact format depends on
			// the security provider.
			x509IssuerNameEl.setTextContent(x509.getIssuerDN().toString());

			// Digest over the certificate's DER with the JCA name in certTPDigestMethod, while the
			// Algorithm attribute takes the URI in certDigestMethod; the defaults pair "SHA-256"
			// with the xmlenc sha256 URI.
			String thumbPrint = getThumbPrint(cert.encodeDER(), signProps
					.get("certTPDigestMethod"));

			digestValEl.setTextContent(thumbPrint);
			digestMethodEl.setAttributeNS(null, "Algorithm", signProps
					.get("certDigestMethod"));

			issuerSerialEl.appendChild(x509IssuerNameEl);
			issuerSerialEl.appendChild(x509SerialNumEl);

			certDigestEl.appendChild(digestMethodEl);
			certDigestEl.appendChild(digestValEl);

			// Inside Cert, CertDigest comes before IssuerSerial.
			certEl.appendChild(certDigestEl);
			certEl.appendChild(issuerSerialEl);

			certRefsEl.appendChild(certEl);
		}

		// OCSP responder certificates follow, built the same way.
		for (C_Certificate cert : ocspCerts.values()) {
			X509Certificate x509 = toX509Certificate(cert);

			Element certEl = createElement(doc, "Cert", signProps
					.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

			Element certDigestEl = createElement(doc, "CertDigest", signProps
					.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
			Element digestMethodEl = createElement(doc, "DigestMethod",
					signProps.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
			Element digestValEl = createElement(doc, "DigestValue",
					signProps.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");

			Element issuerSerialEl = createElement(doc, "IssuerSerial",
					signProps.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
			Element x509IssuerNameEl = createElement(doc, "X509IssuerName",
					signProps.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
			Element x509SerialNumEl = createElement(doc, "X509SerialNumber",
					signProps.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");

			x509SerialNumEl.setTextContent(x509.getSerialNumber().toString());
			x509IssuerNameEl.setTextContent(x509.getIssuerDN().toString());

			String thumbPrint = getThumbPrint(cert.encodeDER(), signProps
					.get("certTPDigestMethod"));

			digestValEl.setTextContent(thumbPrint);
			digestMethodEl.setAttributeNS(null, "Algorithm", signProps
					.get("certDigestMethod"));

			issuerSerialEl.appendChild(x509IssuerNameEl);
			issuerSerialEl.appendChild(x509SerialNumEl);

			certDigestEl.appendChild(digestMethodEl);
			certDigestEl.appendChild(digestValEl);

			certEl.appendChild(certDigestEl);
			certEl.appendChild(issuerSerialEl);

			certRefsEl.appendChild(certEl);
		}

		completeCertRefsEl.appendChild(certRefsEl);
		// Appended after the elements already in UnsignedSignatureProperties.
		unsignedSigPropsEl.appendChild(completeCertRefsEl);
	}

	/**
	 * Writes CompleteRevocationRefs with one CRLRef per stored signer-side CRL and one OCSPRef per
	 * stored OCSP response, CRLRefs before OCSPRefs; both lists appear even when empty.
	 */
	private void addCompleteRevocationRefs(Document doc,
			Map<String, String> signProps, List<C_Certificate> certs)
			throws Exception {
		if (System.getProperty("dump.intermediate.xml") != null) {
			dumpXml(doc);
		}

		// Dump it here for just in case
		dumpNotedSecurityStructs();

		// Prepare DOM structures UnsignedSignatureProperties and its
		// encapsulating node
		Node unsignedSigPropsEl = doc.getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#",
				"UnsignedSignatureProperties").item(0);

		Element completeRevocationRefsEl = createElement(doc,
				"CompleteRevocationRefs", signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");
		Element crlRefsEl = createElement(doc, "CRLRefs", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
		Element ocspRefsEl = createElement(doc, "OCSPRefs", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		// Referenced CRLs
		// Enlist all CRLs
		for (byte[] crlData : refdCrlsSet.values()) {

			// Each stored CRL is decoded again to read its CRL number.
			C_CertificateList crl = new C_CertificateList(
					new C_DERObject(crlData));

			// Add the CRL reference
			addCRLRefFor(doc, signProps, crlRefsEl, crl, crlData);
		}

		// Referenced OCSPs
		// Enlist all OCSPs
		for (byte[] ocspData : refdOcspsSet.values()) {

			// The outer OCSPResponse is unwrapped to its BasicOCSPResponse for responder ID and
			// production time; the digest is taken later over the outer bytes.
			C_OCSPResponse ocspr = new C_OCSPResponse(new C_DERObject(ocspData));
			C_BasicOCSPResponse ocsp = new C_BasicOCSPResponse(
					new C_DERObject(ocspr.getResponseBytes().getResponse()
							.getValue()));

			// Add the OCSP reference
			addOCSPRefFor(doc, signProps, ocspRefsEl, ocsp, ocspData);
		}

		// Assembly
		completeRevocationRefsEl.appendChild(crlRefsEl);
		completeRevocationRefsEl.appendChild(ocspRefsEl);
		unsignedSigPropsEl.appendChild(completeRevocationRefsEl);
	}

	/**
	 * Builds one OCSPRef: OCSPIdentifier with ResponderID/ByName and ProducedAt, then
	 * DigestAlgAndValue over the encoded response.
	 */
	private void addOCSPRefFor(Document doc, Map<String, String> signProps,
			Element ocspRefsEl, C_BasicOCSPResponse ocsp, byte[] ocspData)
			throws NoSuchAlgorithmException, CertificateEncodingException,
			Exception {
		Element ocspRefEl;
		Element ocspIdEl;

		// Add the OCSP reference
		ocspRefEl = createElement(doc, "OCSPRef", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
		ocspIdEl = createElement(doc, "OCSPIdentifier", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
		Element responderIdEl = createElement(doc, "ResponderID", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		Element byNameEl = createElement(doc, "ByName", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		// The responder ID becomes name text by flattening its DER leaves through getASN1Name.
		String byName = getASN1Name(new C_DERObject(ocsp
				.getTbsResponseData().getResponderID().encodeDER()));
		byNameEl.setTextContent(byName);
		responderIdEl.appendChild(byNameEl);
		ocspIdEl.appendChild(responderIdEl);

		Element producedAtEl = createElement(doc, "ProducedAt", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
		// ProducedAt in UTC ISO 8601 with milliseconds, pattern yyyy-MM-dd'T'HH:mm:ss.SSSXXX.
		producedAtEl.setTextContent(ISO8601DateFormatter.format(ocsp
				.getTbsResponseData().getProducedAt().getValue()));
		ocspIdEl.appendChild(producedAtEl);

		ocspRefEl.appendChild(ocspIdEl);

		Element digestAlgValEl = createElement(doc, "DigestAlgAndValue",
				signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");

		Element digestMethodEl = createElement(doc, "DigestMethod", signProps
				.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
		Element digestValEl = createElement(doc, "DigestValue", signProps
				.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
		digestMethodEl
				.setAttributeNS(null, "Algorithm", signProps
						.get("certDigestMethod"));
		// The digest covers the whole stored OCSPResponse bytes, not only the basic response.
		digestValEl.setTextContent(getThumbPrint(ocspData, signProps
				.get("certTPDigestMethod")));

		digestAlgValEl.appendChild(digestMethodEl);
		digestAlgValEl.appendChild(digestValEl);

		ocspRefEl.appendChild(digestAlgValEl);

		ocspRefsEl.appendChild(ocspRefEl);
	}

	private String objectName(String tagVal) {
		String[][] tagVals = { { "2.5.4.10", "O" }, { "2.5.4.6", "C" },
				{ "2.5.4.3", "CN" }, { "2.5.4.7", "L" }, { "2.5.4.11", "OU" },
				{ "2.5.4.8", "ST" } };
		for (int i = 0; i < tagVals.length; i++) {
			if (tagVals[i][0].equals(tagVal))
				return tagVals[i][1];
		}
		return tagVal;
	}

	private String getASN1Name(C_DERObject responderDer) {
		LinkedList<String> idList = new LinkedList<String>();
		getASN1Name(responderDer, idList);
		String respId = "";
		for (int i = idList.size() / 2 - 1; i >= 0; i--) {
			respId += objectName(idList.get(i * 2)) + "="
					+ idList.get(i * 2 + 1);
			if (i > 0)
				respId += ",";
		}
		return respId;
	}

	/**
	 * Depth-first collection of every node without children; a null node adds nothing and each
	 * leaf's value is added as its toString text.
	 */
	private void getASN1Name(C_DERObject der, LinkedList<String> collect) {
		if (der == null)
			return;
		if (der.getChildren() == null || der.getChildren().size() < 1) {
			collect.add(der.getValue().toString());
		} else {
			for (C_DERObject child : der.getChildren()) {
				getASN1Name(child, collect);
			}
		}
	}

	/**
	 * Builds one CRLRef: DigestAlgAndValue first, then CRLIdentifier holding Issuer, IssueTime and
	 * Number in that order.
	 */
	private void addCRLRefFor(Document doc, Map<String, String> signProps,
			Element crlRefsEl, C_CertificateList crlCertList, byte[] crlData)
			throws NoSuchAlgorithmException, CertificateEncodingException,
			Exception {
		Element digestMethodEl;
		Element digestValEl;

		Element issuerEl = createElement(doc, "Issuer", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		Element issueTimeEl = createElement(doc, "IssueTime", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		Element numEl = createElement(doc, "Number", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		Element digestAlgValEl = createElement(doc, "DigestAlgAndValue",
				signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");

		Element crlIdEl = createElement(doc, "CRLIdentifier", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		Element crlRefEl = createElement(doc, "CRLRef", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		// The CRL is parsed by the platform factory for its issuer and thisUpdate, and by
		// C_CertificateList for its number.
		issuerEl.setTextContent(toX509CRL(crlData).getIssuerDN().toString());

		// IssueTime is the CRL's thisUpdate in UTC, same pattern as SigningTime.
		issueTimeEl.appendChild(doc.createTextNode(ISO8601DateFormatter
				.format(toX509CRL(crlData).getThisUpdate().getTime())));

		numEl.setTextContent(String.valueOf(crlCertList.getCRLNumber()
				.getValue()));

		digestMethodEl = createElement(doc, "DigestMethod", signProps
				.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");

		digestValEl = createElement(doc, "DigestValue", signProps
				.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");

		digestMethodEl
				.setAttributeNS(null, "Algorithm", signProps
						.get("certDigestMethod"));
		// Digest over the raw CRL bytes, with the same algorithm pairing as the certificate
		// references.
		digestValEl.setTextContent(getThumbPrint(crlData, signProps
				.get("certTPDigestMethod")));

		digestAlgValEl.appendChild(digestMethodEl);
		digestAlgValEl.appendChild(digestValEl);

		crlIdEl.appendChild(issuerEl);
		crlIdEl.appendChild(issueTimeEl);
		crlIdEl.appendChild(numEl);

		crlRefEl.appendChild(digestAlgValEl);
		crlRefEl.appendChild(crlIdEl);

		crlRefsEl.appendChild(crlRefEl);
	}

	/**
	 * Adds SignatureTimeStamp over the SignatureValue; for complex types it then notes the
	 * timestamp signer, runs revocation lookups and writes both reference lists, and it ends with
	 * TimeStampValidationData holding the timestamp side's certificates and CRLs. Returns the
	 * timestamp signer's certificate.
	 */
	private C_Certificate addSignTimeStamp(Document doc,
			Map<String, String> signProps, List<C_Certificate> certs)
			throws Exception {

		if (System.getProperty("dump.intermediate.xml") != null) {
			dumpXml(doc);
		}

		// Uses the first QualifyingProperties in the document; new UnsignedProperties and
		// UnsignedSignatureProperties are created here, so this must run before any other
		// unsigned-property stage.
		Node qPEl = doc.getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#",
				"QualifyingProperties").item(0);

		Element unsignedSigPropsEl = createElement(doc,
				"UnsignedSignatureProperties", signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");
		Element unsignedPropsEl = createElement(doc, "UnsignedProperties",
				signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");

		// Link the UnsignedSignatureProperties element to
		// UnsignedProperties, then
		// UnsignedProperties to QualifyingProperties
		unsignedPropsEl.appendChild(unsignedSigPropsEl);
		qPEl.appendChild(unsignedPropsEl);

		// The signature being built must be the first ds:Signature in document order, since that
		// one's SignatureValue is the one stamped.
		Element sigNode = (Element) doc.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);

		// The SignatureValue of the signature
		Node signValEl = sigNode.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0);

		Element signatureTSEl = createElement(doc, "SignatureTimeStamp",
				signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");

		Element tsCanonMethodEl = createElement(doc, "CanonicalizationMethod",
				signProps.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
		tsCanonMethodEl.setAttribute("Algorithm", signProps
				.get("tsCanonicalizationMethod"));

		Element encapsulatedTSEl = createElement(doc, "EncapsulatedTimeStamp",
				signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");

		// The SignatureValue is the input to the timestamp; the work is done
		// inside getTimeStampBytes()
		byte[] timeStampBytes = getTimeStampBytes(signValEl, signProps
				.get("tsCanonicalizationMethod"));
		String encoded = Base64.encodeToString(timeStampBytes, false);
		// Append the Base64 encoded time stamp value
		encapsulatedTSEl.appendChild(doc.createTextNode(encoded));

		// Id is "SignTimeStamp-" plus the signature ID, e.g. "SignTimeStamp-Signature_1", which
		// the TimeStampValidationData URI points to.
		signatureTSEl.setAttributeNS(null, "Id", "SignTimeStamp-"
				+ signProps.get("signatureID"));
		signatureTSEl.appendChild(tsCanonMethodEl);
		signatureTSEl.appendChild(encapsulatedTSEl);

		unsignedSigPropsEl.appendChild(signatureTSEl);

		// Do the general obligations and get the OCSP interactions for
		// the TS cert
		C_TimeStampToken timeStampToken = new C_TimeStampToken(
				"1.2.840.113549.1.9.16.2.27", new C_DERObject(timeStampBytes));

		// Order matters: the timestamp signer goes into tsaCerts before its revocation lookups,
		// and both reference lists are written only after all noting is done.
		if (complexXAdES) {

			// Enlist the TS certificates received
			noteTimestampAuthorityCertificate(timeStampToken
					.getTimeStampSignerCertificate());
			// Timestamp-side lookup for the timestamp signer, then the signer-side lookup for the
			// signer's certificate again; an OCSP response already cached is reused.
			getOCSP(true, timeStampToken.getTimeStampSignerCertificate());
			getOCSP(false, signersCert);

			addCompleteCertRefs(doc, signProps, certs);
			addCompleteRevocationRefs(doc, signProps, certs);
		}

		// Add the TimeStampValidationData (XAdES 1.4.1 feature)
		Element tsValidationDataEl = createElement(doc,
				"TimeStampValidationData", signProps.get("XaDES141Prefix"),
				"http://uri.etsi.org/01903/v1.4.1#");

		// This block is added for every type that reaches here, XAdES-T included, whose
		// timestamp-side maps stay empty on a fresh instance because nothing is noted without
		// complexXAdES.
		tsValidationDataEl.setAttributeNS(null, "URI", "#SignTimeStamp-"
				+ signProps.get("signatureID"));

		// Certificate values and revocation values
		Element certValsEl = createElement(doc, "CertificateValues", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		// Timestamp-side issuer certificates, noted through noteTimestampAuthorityCertificate.
		for (C_Certificate cert : tsaRefdCerts.values()) {

			X509Certificate x509Cert = toX509Certificate(cert);

			Element encapsulatedX509CertEl = createElement(doc,
					"EncapsulatedX509Certificate", signProps.get("XaDESPrefix"),
					"http://uri.etsi.org/01903/v1.3.2#");

			encapsulatedX509CertEl.appendChild(doc
					.createTextNode(Base64.encodeToString(x509Cert
							.getEncoded(), false)));

			certValsEl.appendChild(encapsulatedX509CertEl);
		}

		// Finally put CRLs in right place
		Element revocationValsEl = createElement(doc, "RevocationValues",
				signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");

		// CRLs noted for the TSA certificates
		Element crlValsEl = createElement(doc, "CRLValues", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		// crlValsEl is appended inside the loop; DOM moves a node that is already a child, so
		// RevocationValues ends with one CRLValues holding all CRLs, and with none when there are
		// no timestamp-side CRLs.
		for (byte[] crl : tsaRefdCrlsSet.values()) {

			Element encapsulatedCRLValEl = createElement(doc,
					"EncapsulatedCRLValue", signProps.get("XaDESPrefix"),
					"http://uri.etsi.org/01903/v1.3.2#");

			encapsulatedCRLValEl.appendChild(doc
					.createTextNode(Base64.encodeToString(crl, false)));

			crlValsEl.appendChild(encapsulatedCRLValEl);
			// Attach to the DOM tree
			revocationValsEl.appendChild(crlValsEl);
		}

		tsValidationDataEl.appendChild(certValsEl);
		tsValidationDataEl.appendChild(revocationValsEl);

		unsignedSigPropsEl.appendChild(tsValidationDataEl);

		// doSign discards this result.
		return timeStampToken.getTimeStampSignerCertificate();
	}

	/**
	 * Builds SigAndRefsTimeStamp over four nodes of this signature and appends it to
	 * UnsignedSignatureProperties.
	 */
	private void addXadesXType1TimeStamp(Document doc,
			Map<String, String> signProps, List<C_Certificate> certs)
			throws Exception {
		if (System.getProperty("dump.intermediate.xml") != null) {
			dumpXml(doc);
		}

		// getElementById needs the Signature's Id attribute registered as an ID; the searches
		// below stay inside that Signature.
		Element signature = doc
				.getElementById(signProps.get("signatureID"));

		Node signValNode = signature.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "SignatureValue")
				.item(0);
		Node signatureTimeStampNode = signature.getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#", "SignatureTimeStamp")
				.item(0);
		Node completeCertificateRefsNode = signature.getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#",
				"CompleteCertificateRefs").item(0);
		Node completeRevocationRefsNode = signature.getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#",
				"CompleteRevocationRefs").item(0);

		Node unsignedSigPropsEl = signature.getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#",
				"UnsignedSignatureProperties").item(0);

		Element signRefsTSEl = createElement(doc, "SigAndRefsTimeStamp",
				signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");
		signRefsTSEl.setAttributeNS(null, "Id", "SigAndRefsTimeStamp-"
				+ signProps.get("signatureID"));

		Element tsCanonMethodEl = createElement(doc, "CanonicalizationMethod",
				signProps.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
		tsCanonMethodEl.setAttribute("Algorithm", signProps
				.get("tsCanonicalizationMethod"));

		Element encapsulatedTSEl = createElement(doc, "EncapsulatedTimeStamp",
				signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");

		// SignatureValue, SignatureTimeStamp, CompleteCertificateRefs and
		// CompleteRevocationRefs form the input to the timestamp
		String canonAlgUri = signProps.get("tsCanonicalizationMethod");
		// Input order is SignatureValue, SignatureTimeStamp, CompleteCertificateRefs,
		// CompleteRevocationRefs; the digest depends on this order and on earlier stages having
		// created all four.
		C_TimeStampDigestInput tsDigestInput = new C_TimeStampDigestInput(
				canonAlgUri);
		tsDigestInput.addNode(signValNode);
		tsDigestInput.addNode(signatureTimeStampNode);
		tsDigestInput.addNode(completeCertificateRefsNode);
		tsDigestInput.addNode(completeRevocationRefsNode);
		// The canonical bytes are hashed with SHA-256 before the request.
		byte[] data2timestamp = tsDigestInput.getBytes();
		if (System.getProperty("dump.intermediate.xml") != null) {
			Logger.getLogger(XmlSigner.class.getName()).log(
					Level.INFO,
					"Transformed ({0}):\n####\n####\n{1}\n#" + "###\n####\n",
					new Object[] { canonAlgUri,
							new String(data2timestamp, "utf-8") });
		}

		// Calculate the digest value of the input
		byte[] digest = DigestUtil.digestStream(DigestAlg.SHA256,new ByteArrayInputStream(data2timestamp));

		// Time Stamp reply output
		byte[] timeStampBytes = getKamuSMTimeStamp(digest);

		// Note the TS signer certificate
		C_TimeStampToken timeStampToken = new C_TimeStampToken(
				"1.2.840.113549.1.9.16.2.27", new C_DERObject(timeStampBytes));
		// The timestamp signer joins certs, so addRevocationValues checks its path to a root as
		// well.
		certs.add(timeStampToken.getTimeStampSignerCertificate());

		encapsulatedTSEl.setTextContent(Base64
				.encodeToString(timeStampBytes, false));

		signRefsTSEl.appendChild(tsCanonMethodEl);
		signRefsTSEl.appendChild(encapsulatedTSEl);

		unsignedSigPropsEl.appendChild(signRefsTSEl);
	}

	/**
	 * KeyInfo for the enveloped case: a KeyValue with the public key, then X509Data holding the
	 * subject name string and the certificate.
	 */
	@SuppressWarnings("unchecked")
	private KeyInfo createKeyInfo(X509Certificate x509Certificate,
			XMLSignatureFactory fac) throws KeyException {

		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// Create and add the KeyValue section
		KeyValue kv = kif.newKeyValue(x509Certificate.getPublicKey());

		// Create and add the X509Data section
		@SuppressWarnings("rawtypes")
		java.util.List x509Content = new java.util.ArrayList();
		// getName gives the RFC 2253 form of the subject, e.g. "CN=Signer,O=Org".
		x509Content.add(x509Certificate.getSubjectX500Principal().getName());
		x509Content.add(x509Certificate);
		X509Data x509d = kif.newX509Data(x509Content);

		List<XMLStructure> keyInfoItems = new ArrayList<XMLStructure>();
		keyInfoItems.add(kv);
		keyInfoItems.add(x509d);
		KeyInfo ki = kif.newKeyInfo(keyInfoItems);
		return ki;
	}

	/**
	 * KeyInfo for WS-Security: the certificate goes into a BinarySecurityToken in the Security
	 * header, and KeyInfo holds a SecurityTokenReference pointing at it by "#binary_token".
	 */
	@SuppressWarnings("unchecked")
	private KeyInfo createSOAPKeyInfo(Document dom,
			X509Certificate x509Certificate, XMLSignatureFactory fac)
			throws KeyException {

		KeyInfoFactory kif = fac.getKeyInfoFactory();

		// Create element for BinarySecurityToken
		// wsse:BinarySecurityToken EncodingType="...#Base64Binary"
		// ValueType="...#X509v3" wsu:Id=""
		Element bst = dom
				.createElementNS(
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
						"BinarySecurityToken");

		// Set attributes
		bst
				.setAttribute("EncodingType",
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
		bst
				.setAttribute("ValueType",
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
		// The token's wsu Id is the fixed value binary_token, which the Reference URI below names.
		bst
				.setAttributeNS(
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
						"Id", "binary_token");

		// An encoding failure is logged and the token stays without content.
		try {
			// Set value of bst equal to base64 encoded of cert
			bst.setTextContent(Base64.encodeToString(x509Certificate
					.getEncoded(), false));
		} catch (CertificateEncodingException ex) {
			Logger
					.getLogger(XmlSigner.class.getName())
					.log(
							Level.SEVERE,
							"Problem encoding the X509n certificate into WSSE BinarySecurityToken",
							ex);
		}

		NodeList nl = dom
				.getElementsByTagNameNS(
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
						"Security");
		// The token is attached to the first Security header when one exists; otherwise it is not
		// placed in the document.
		if (nl.getLength() > 0) {
			Element sec = (Element) nl.item(0);
			sec.appendChild(bst);
		}

		Element e = dom
				.createElementNS(
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
						"SecurityTokenReference");

		Element ref = dom
				.createElementNS(
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
						"Reference");

		ref.setAttribute("URI", "#binary_token");
		ref
				.setAttribute("ValueType",
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");

		// Append e ref to SecurityTokenReference
		e.appendChild(ref);

		List<XMLStructure> items = new ArrayList<XMLStructure>();

		items.add(new DOMStructure(e));

		KeyInfo ki = kif.newKeyInfo(items);
		return ki;
	}

	/*
	 * Create the XAdES objects with the XAdES-BES elements and their child
	 * elements
	 */
	private List<DOMStructure> createXAdES_Obj(Document doc,
			Map<String, String> signProps,
			X509Certificate x509Certificate, String thumbprint)
			throws Exception {

		// Construct the XAdES Elements
		Element QPElement = createElement(doc, "QualifyingProperties",
				signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");

		// Target points back at the enclosing Signature, e.g. "#Signature_1".
		QPElement.setAttributeNS(null, "Target", "#"
				+ signProps.get("signatureID"));

		Element SPElement = createElement(doc, "SignedProperties",
				signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");

		// The Id is set and registered as a DOM ID unless signedPropID is empty, so the
		// SignedProperties reference can be resolved during signing.
		if (!"".equals(signProps.get("signedPropID"))) {
			SPElement.setAttributeNS(null, "Id", signProps.get("signedPropID"));

			SPElement.setIdAttribute("Id", true);
		}

		Element SSPElement = createElement(doc, "SignedSignatureProperties",
				signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");
		Element STElement = createElement(doc, "SigningTime", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
		Element SCElement = createElement(doc, "SigningCertificate",
				signProps.get("XaDESPrefix"),
				"http://uri.etsi.org/01903/v1.3.2#");
		Element SRElement = createElement(doc, "SignerRole", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
		Element CertElement = createElement(doc, "Cert", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
		Element CDElement = createElement(doc, "CertDigest", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
		Element DMElement = createElement(doc, "DigestMethod", signProps
				.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
		Element DVElement = createElement(doc, "DigestValue", signProps
				.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
		Element ISElement = createElement(doc, "IssuerSerial", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
		Element INElement = createElement(doc, "X509IssuerName", signProps
				.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
		Element SNElement = createElement(doc, "X509SerialNumber", signProps
				.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
		Element CRsElement = createElement(doc, "ClaimedRoles", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
		Element CRElement = createElement(doc, "ClaimedRole", signProps
				.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

		// Construct the values for the Elements (signing time one minute back)
		String signingTime = ISO8601DateFormatter.format(new Date(Calendar
				.getInstance().getTime().getTime() - 60000));

		// SigningTime is the current time minus 60000 ms, one minute, formatted in UTC by the
		// shared formatter.
		STElement.appendChild(doc.createTextNode(signingTime));
		// Issuer DN and decimal serial identify the signer's certificate in IssuerSerial.
		INElement.appendChild(doc.createTextNode(x509Certificate
				.getIssuerDN().toString()));
		SNElement.appendChild(doc.createTextNode(x509Certificate
				.getSerialNumber().toString()));

		// Algorithm URI and thumbprint value come from the separate properties certDigestMethod
		// and certTPDigestMethod.
		DMElement.setAttributeNS(null, "Algorithm", signProps
				.get("certDigestMethod"));
		DVElement.appendChild(doc.createTextNode(thumbprint));
		// Claimed role text, "Tedarik" when the map had none.
		CRElement.appendChild(doc.createTextNode(signProps.get("claimedRole")));

		// Connect all together
		CDElement.appendChild(DMElement);
		CDElement.appendChild(DVElement);

		ISElement.appendChild(INElement);
		ISElement.appendChild(SNElement);

		CertElement.appendChild(CDElement);
		CertElement.appendChild(ISElement);

		SCElement.appendChild(CertElement);

		// Child order: SigningTime, SigningCertificate, then SignaturePolicyIdentifier for complex
		// types, with SignerRole appended last.
		SSPElement.appendChild(STElement);
		SSPElement.appendChild(SCElement);

		// XAdES EPES extension (Explicit Policy Based mode)
		if (complexXAdES) {

			// SignaturePolicyIdentifier contains the signature policy reference
			// of the specification defined values
			Element policyElement = createElement(doc,
					"SignaturePolicyIdentifier", signProps.get("XaDESPrefix"),
					"http://uri.etsi.org/01903/v1.3.2#");

			SSPElement.appendChild(policyElement);

			// Policy selection by application (not used)
			String app = "";
			// app becomes "kep" or "nokep" by a case-insensitive match on the application name;
			// application must not be null here.
			if (!application.equalsIgnoreCase("kep")) {
				app = "nokep";
			} else {
				app = "kep";
			}

			String url = null;
			String hash = null;
			String organization = null;
			String notice = null;
			// The explicit SignaturePolicyId is built only when url, hash, organization and notice
			// are all non-null; otherwise SignaturePolicyImplied is written.
			if (!(url == null || hash == null || organization == null || notice == null)) {

				Element policyID = createElement(doc, "SignaturePolicyId",
						signProps.get("XaDESPrefix"),
						"http://uri.etsi.org/01903/v1.3.2#");

				policyElement.appendChild(policyID);

				Element pID = createElement(doc, "SigPolicyId", signProps
						.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");

				policyID.appendChild(pID);

				Element transforms = createElement(doc, "Transforms", signProps
						.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
				policyID.appendChild(transforms);

				Element policyHash = createElement(doc, "SigPolicyHash",
						signProps.get("XaDESPrefix"),
						"http://uri.etsi.org/01903/v1.3.2#");

				policyID.appendChild(policyHash);

				Element qualifiers = createElement(doc, "SigPolicyQualifiers",
						signProps.get("XaDESPrefix"),
						"http://uri.etsi.org/01903/v1.3.2#");

				policyID.appendChild(qualifiers);

				Element ident = createElement(doc, "Identifier", signProps
						.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
				pID.appendChild(ident);
				ident.setTextContent("urn:oid:2.16.792.1.61.0.1.5070.3.3.1");

				Element desc = createElement(doc, "Description", signProps
						.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
				pID.appendChild(desc);
				desc.setTextContent("Elektronik DoPolitikas\u0131");

				Element docRef = createElement(doc,
						"DocumentationReferences",
						signProps.get("XaDESPrefix"),
						"http://uri.etsi.org/01903/v1.3.2#");
				pID.appendChild(docRef);

				Element transform = createElement(doc, "Transform", signProps
						.get("dsPrefix"), "http://www.w3.org/2000/09/xmldsig#");
				// The Transform's Algorithm attribute is placed in the XMLDsig namespace rather
				// than left unqualified.
				transform
						.setAttributeNS(
								"http://www.w3.org/2000/09/xmldsig#",
								"Algorithm",
								"http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
				transforms.appendChild(transform);

				Element digestMethodEl = createElement(doc, "DigestMethod",
						signProps.get("dsPrefix"),
						"http://www.w3.org/2000/09/xmldsig#");
				// The policy hash method is SHA-256, given by URI.
				digestMethodEl.setAttributeNS(null, "Algorithm",
						"http://www.w3.org/2001/04/xmlenc#sha256");
				policyHash.appendChild(digestMethodEl);

				Element digestValEl = createElement(doc, "DigestValue",
						signProps.get("dsPrefix"),
						"http://www.w3.org/2000/09/xmldsig#");
				digestValEl.setTextContent(hash);
				policyHash.appendChild(digestValEl);

				Element qualifier = createElement(doc, "SigPolicyQualifier",
						signProps.get("XaDESPrefix"),
						"http://uri.etsi.org/01903/v1.3.2#");
				qualifiers.appendChild(qualifier);

				Element spuri = createElement(doc, "SPURI", signProps
						.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
				qualifier.appendChild(spuri);
				spuri.setTextContent(url);

				Element spunotice = createElement(doc, "SPUserNotice",
						signProps.get("XaDESPrefix"),
						"http://uri.etsi.org/01903/v1.3.2#");
				qualifier.appendChild(spunotice);

				Element noticeRef = createElement(doc, "NoticeRef", signProps
						.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
				spunotice.appendChild(noticeRef);

				Element org1 = createElement(doc, "Organization", signProps
						.get("XaDESPrefix"), "http://uri.etsi.org/01903/v1.3.2#");
				noticeRef.appendChild(org1);
				org1.setTextContent(organization);

				Element noticeNos = createElement(doc, "NoticeNumbers",
						signProps.get("XaDESPrefix"),
						"http://uri.etsi.org/01903/v1.3.2#");
				noticeRef.appendChild(noticeNos);

				Element explicitText = createElement(doc, "ExplicitText",
						signProps.get("XaDESPrefix"),
						"http://uri.etsi.org/01903/v1.3.2#");
				spunotice.appendChild(explicitText);

				explicitText.setTextContent(notice);
			} else {
				// Implied policy when the policy settings are not present
				Element impliedPolicy = createElement(doc,
						"SignaturePolicyImplied",
						signProps.get("XaDESPrefix"),
						"http://uri.etsi.org/01903/v1.3.2#");
				// SignaturePolicyImplied stays empty.
				policyElement.appendChild(impliedPolicy);
			}
		}

		CRsElement.appendChild(CRElement);
		SRElement.appendChild(CRsElement);
		SSPElement.appendChild(SRElement);

		SPElement.appendChild(SSPElement);
		QPElement.appendChild(SPElement);

		// The single QualifyingProperties tree is wrapped for fac.newXMLObject.
		DOMStructure qualifPropStruct = new DOMStructure(QPElement);
		List<DOMStructure> xmlObj = new ArrayList<DOMStructure>();
		xmlObj.add(qualifPropStruct);

		return xmlObj;
	}

	// //

	private byte[] doCounterSign(InputStream is,
			SignPropsConstants.XMLSignType signType,
			XMLSignProfile profile) throws Exception {

		// Fetch the document DOM tree, making the DOM tree namespace-aware.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace-aware parsing with external entities and DTD loading switched off, as in
		// doXmlSign.
		dbf.setNamespaceAware(true);
		// No external entities or DTDs are resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// Tree instance
		Document doc = dbf.newDocumentBuilder().parse(is);

		// Number the signature
		String CounterSignature_id = "Cntr_"
				+ (doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#",
						"CounterSignature").getLength() + 1);

		// Parameters object. Using a simple map structure.
		Map<String, String> signProps = new HashMap<String, String>();
		signProps.put("signatureMethod", profile.getSignatureMethod());
		signProps.put("canonicalizationMethod", profile
				.getCanonicalizationMethod());
		// IDs get a "Cntr_n" prefix, n being one more than the CounterSignature elements already
		// present; with two present and signatureID "Signature_1" the result is
		// "Cntr_3Signature_1".
		signProps.put("signatureID", CounterSignature_id
				+ profile.getSignatureID());
		signProps.put("signedPropID", CounterSignature_id
				+ profile.getSignedPropID());
		signProps.put("dsPrefix", profile.getDsPrefix());
		signProps.put("XaDESPrefix", profile.getXaDESPrefix());
		signProps.put("XaDES141Prefix", "xades141");
		signProps.put("signedInfoID", CounterSignature_id
				+ profile.getSignedInfoID());
		signProps.put("referenceDigestMethod", profile
				.getReferenceDigestMethod());
		signProps.put("claimedRole", profile.getClaimedRole());
		signProps.put("signedPropertiesReferenceID",
				CounterSignature_id
						+ profile.getSignedPropertiesReferenceID());

		// Fill in defaults for the missing parameters
		checkInitSignProps(signProps);

		// Mark the ID attributes in the document
		NodeList nl = doc.getElementsByTagName("*");
		// ID marking lets "#" references to the countersigned SignatureValue and the new
		// SignedProperties resolve.
		marksIdsWithTypeID(nl);

		// Pick up the node which represents the signature to be counter
		// signed
		nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
				"Signature");
		// The first ds:Signature in the document is the one countersigned.
		Element signatureEl = (Element) nl.item(0);
		// Its SignatureValue must carry an Id attribute; getNamedItem returns null otherwise and
		// the next statement fails.
		Node signVal = signatureEl.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0);

		// Fill in the reference to the signed value of that signature.
		signProps.put("signatureValueId", signVal.getAttributes().getNamedItem(
				"Id").getTextContent());

		// This map does not set validForSignControl, so checkInitSignProps fills "true" and the
		// signer's certificate is checked against the current date.
		if (signProps.get("validForSignControl").equals("true")) {
			try {
				if (!signersCert.validForSign(new Date()))
					throw new Exception("Signer's certificate is not valid for signing now");
			} catch (Exception e) {
				Logger
						.getLogger(XmlSigner.class.getName())
						.log(
								Level.SEVERE,
								"Error validating certificate now. Check expiration date.",
								e);
				// The validity failure is logged and rethrown unchanged.
				throw e;
			}
		}

		// Sign with the selected method
		List<XMLObject> objects = null;
		String providerName = System.getProperty("jsr105Provider",
				"org.jcp.xml.dsig.internal.dom.XMLDSigRI");
		// Provider chosen the same way as in doSign.
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM",
				(Provider) Class.forName(providerName).newInstance());

		// Referenced URI list
		List<Reference> refs = new ArrayList<Reference>();

		// The first reference targets the countersigned SignatureValue by its Id, with the
		// canonicalization method as its only transform.
		Reference ref1 = fac
				.newReference(
						"#" + signProps.get("signatureValueId"),
						fac
								.newDigestMethod(signProps
										.get("referenceDigestMethod"), null),
						Collections.singletonList(fac.newTransform(signProps
								.get("canonicalizationMethod"),
								(TransformParameterSpec) null)), null, null);

		// Reference to the counter signed SignatureValue
		refs.add(ref1);

		// Second reference, to the countersignature's own SignedProperties.
		Reference ref2 = fac.newReference("#" + signProps.get("signedPropID"),
				fac.newDigestMethod(
						signProps.get("referenceDigestMethod"), null),
				null, "http://uri.etsi.org/01903/v1.3.2#SignedProperties",
				signProps.get("signedPropertiesReferenceID"));
		refs.add(ref2);

		// Create sign info using above datas
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(
				signProps.get("canonicalizationMethod"),
				(C14NMethodParameterSpec) null), fac
				.newSignatureMethod(
						signProps.get("signatureMethod"), null),
				refs, signProps
						.get("signedInfoID"));

		// Get an instance of the appropriate certificate for signing
		X509Certificate x509Certificate = C_CertUtil
				.createFrom(signersCert);
		String thumbprint = getThumbPrint(x509Certificate.getEncoded(), signProps
				.get("certTPDigestMethod"));

		// Create the KeyInfo
		KeyInfo ki = createKeyInfo(x509Certificate, fac);

		// Construct the XAdES Elements
		Node object = doc.getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties")
				.item(0);
		// The document must already hold XAdES QualifyingProperties; the first one found is used.
		if (object == null) {
			throw new Exception(
					"Can't find XAdES Xades Qyualifiying Properties item");
		}

		Node unsignedPropsElement = doc.getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties")
				.item(0);

		Node unsignedSignaturePropsElement = doc.getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#",
				"UnsignedSignatureProperties").item(0);

		Node counterSignatureElement = doc.getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#", "CounterSignature")
				.item(0);
		// Without a CounterSignature yet, one is made and placed in the existing
		// UnsignedSignatureProperties, or in new UnsignedSignatureProperties and
		// UnsignedProperties added under QualifyingProperties.
		if (counterSignatureElement == null) {
			counterSignatureElement = createElement(doc, "CounterSignature",
					signProps.get("XaDESPrefix"),
					"http://uri.etsi.org/01903/v1.3.2#");
			if (unsignedSignaturePropsElement == null) {
				unsignedSignaturePropsElement = createElement(doc,
						"UnsignedSignatureProperties",
						signProps.get("XaDESPrefix"),
						"http://uri.etsi.org/01903/v1.3.2#");
			}

			unsignedSignaturePropsElement.appendChild(counterSignatureElement);

			if (unsignedPropsElement == null) {
				unsignedPropsElement = createElement(doc,
						"UnsignedProperties", signProps.get("XaDESPrefix"),
						"http://uri.etsi.org/01903/v1.3.2#");
				unsignedPropsElement
						.appendChild(unsignedSignaturePropsElement);
				object.appendChild(unsignedPropsElement);
			}
		}

		// The new Signature is appended as the last child of CounterSignature, which is where the
		// timestamp stage below finds it.
		DOMSignContext dsc = new DOMSignContext(signersKey,
				counterSignatureElement);
		dsc.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#",
				signProps.get("dsPrefix"));
		// A base URI of "." is given to the sign context for resolving reference URIs.
		dsc.setBaseURI(".");

		// createXAdES_Obj reads complexXAdES, which this method does not set; it keeps the value
		// of the last doSign on this instance, false on a fresh one.
		List<DOMStructure> xmlObj = createXAdES_Obj(doc, signProps,
				x509Certificate, thumbprint);

		XMLObject counterObject = fac.newXMLObject(xmlObj, null, null, null);
		// Add the XAdES-BES object here
		objects = Collections.singletonList(counterObject);

		// Create XMLSignature
		XMLSignature signature = fac.newXMLSignature(si, ki, objects, signProps
				.get("signatureID"), signProps.get("counterSignValueId"));
		// The SignatureValue Id comes from counterSignValueId, "csid1" by default.
		signature.sign(dsc);

		if (signType == SignPropsConstants.XMLSignType.XAdES_T) {
			// Sign Time Stamp
			// The new counter-signature, the last child of CounterSignature, is timestamped
			// over its own SignatureValue, into its own QualifyingProperties.
			Element counterSigEl = (Element) counterSignatureElement.getLastChild();
			Node qPEl = counterSigEl.getElementsByTagNameNS(
					"http://uri.etsi.org/01903/v1.3.2#",
					"QualifyingProperties").item(0);
			Node signValEl = counterSigEl.getElementsByTagNameNS(
					"http://www.w3.org/2000/09/xmldsig#", "SignatureValue")
					.item(0);

			Element signatureTSEl = createElement(doc,
					"SignatureTimeStamp", signProps.get("XaDESPrefix"),
					"http://uri.etsi.org/01903/v1.3.2#");

			Element tsCanonMethodEl = createElement(doc,
					"CanonicalizationMethod", signProps.get("dsPrefix"),
					"http://www.w3.org/2000/09/xmldsig#");
			tsCanonMethodEl.setAttribute("Algorithm", signProps
					.get("tsCanonicalizationMethod"));

			Element encapsulatedTSEl = createElement(doc,
					"EncapsulatedTimeStamp", signProps.get("XaDESPrefix"),
					"http://uri.etsi.org/01903/v1.3.2#");

			// The timestamp goes into new UnsignedProperties inside the countersignature's own
			// QualifyingProperties.
			Element unsignedSigPropsEl = createElement(doc,
					"UnsignedSignatureProperties",
					signProps.get("XaDESPrefix"),
					"http://uri.etsi.org/01903/v1.3.2#");

			Element unsignedPropsEl = createElement(doc,
					"UnsignedProperties", signProps.get("XaDESPrefix"),
					"http://uri.etsi.org/01903/v1.3.2#");

			// Add SignatureValue as input and do the work inside
			// getTimeStampBytes()
			byte[] timeStampBytes = getTimeStampBytes(signValEl, signProps
					.get("tsCanonicalizationMethod"));

			encapsulatedTSEl.appendChild(doc
					.createTextNode(Base64.encodeToString(timeStampBytes, false)));
			signatureTSEl.appendChild(tsCanonMethodEl);
			signatureTSEl.appendChild(encapsulatedTSEl);
			unsignedSigPropsEl.appendChild(signatureTSEl);
			unsignedPropsEl.appendChild(unsignedSigPropsEl);
			qPEl.appendChild(unsignedPropsEl);
		}

		// Serialized with default transformer settings, so the XML declaration is kept.
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(os);

		trans.transform(source, result);
		os.close();

		return os.toByteArray();
	}

	/**
	 * Fills defaults only for absent keys; a key present with a null value stays null. For example
	 * xmlImzaEnvoloping puts signatureValueId as null, so it is not replaced by "id1".
	 */
	private void checkInitSignProps(Map<String, String> signProps) throws Exception {

		if (signProps != null) {
			if (!signProps.containsKey("signatureMethod")) {
				signProps.put("signatureMethod",
						"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
			}
			if (!signProps.containsKey("canonicalizationMethod")) {
				signProps.put("canonicalizationMethod",
						"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
			}
			if (!signProps.containsKey("signedPropID")) {
				signProps.put("signedPropID", "SignedProperties");
			}
			if (!signProps.containsKey("dsPrefix")) {
				signProps.put("dsPrefix", "ds");
			}
			if (!signProps.containsKey("XaDESPrefix")) {
				signProps.put("XaDESPrefix", "xades");
			}
			if (!signProps.containsKey("signatureID")) {
				signProps.put("signatureID", "Signature");
			}
			if (!signProps.containsKey("signedInfoID")) {
				signProps.put("signedInfoID", "SignedInfo");
			}
			if (!signProps.containsKey("referenceDigestMethod")) {
				signProps.put("referenceDigestMethod",
						"http://www.w3.org/2001/04/xmlenc#sha256");
			}
			if (!signProps.containsKey("claimedRole")) {
				signProps.put("claimedRole", "Tedarik");
			}
			if (!signProps.containsKey("certDigestMethod")) {
				signProps.put("certDigestMethod",
						"http://www.w3.org/2001/04/xmlenc#sha256");
			} if (!signProps.containsKey("certTPDigestMethod")) {
				signProps.put("certTPDigestMethod", "SHA-256");
			} if (!signProps.containsKey("signedPropertiesReferenceID")) {
				signProps.put("signedPropertiesReferenceID",
						"SignedProperties-Reference");
			} if (!signProps.containsKey("signatureValueId")) {
				// "id1" and "csid1" become the Id attributes of the SignatureValue elements.
				signProps.put("signatureValueId", "id1");
			} if (!signProps.containsKey("counterSignValueId")) {
				signProps.put("counterSignValueId", "csid1");
			} if (!signProps.containsKey("validForSignControl")) {
				signProps.put("validForSignControl", "true");
			} if (!signProps.containsKey("uri")) {
				// An empty uri makes the main reference cover the whole document.
				signProps.put("uri", "");
			} if (!signProps.containsKey("tsCanonicalizationMethod")) {
				signProps
						.put(
								"tsCanonicalizationMethod",
								"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
			}
		} else {
			// A null map is rejected.
			throw new Exception("Sign properties can't be null");
		}
	}

	/**
	 * Counter-signs the first signature in the given bytes with the profile's signature type;
	 * failures are wrapped like xmlSign's.
	 */
	public byte[] counterSign(byte[] data, XMLSignProfile profile) throws Exception {
		try {
			return doCounterSign(new ByteArrayInputStream(data), profile.getSignType(), profile);
		} catch (RuntimeException rx) {
			throw new Exception("Java runtime error (JRE libs) "
					+ "while signing XML: " + rx.getLocalizedMessage(), rx);
		} catch (Exception x) {
			throw new Exception("Error while signing XML: "
					+ x.getLocalizedMessage(), x);
		} catch (Throwable t) {
			throw new Exception("General/generic error while signing XML: "
					+ t.getLocalizedMessage(), t);
		}
	}

	// //

	public byte[] counterSign(InputStream is, XMLSignProfile profile) throws Exception {
		// Stream form of counterSign, with the same wrapping.
		try {
			return doCounterSign(is, profile.getSignType(), profile);
		} catch (RuntimeException rx) {
			throw new Exception("Java runtime error (JRE libs) "
					+ "while signing XML: " + rx.getLocalizedMessage(), rx);
		} catch (Exception x) {
			throw new Exception("Error while signing XML: "
					+ x.getLocalizedMessage(), x);
		} catch (Throwable t) {
			throw new Exception("General/generic error while signing XML: "
					+ t.getLocalizedMessage(), t);
		}
	}

	// //

	public void xmlSeriImza(String xmlDosya, C_Pair<C_Certificate, PrivateKey> ckPair,
			String cSignedXMLFile) throws Exception {

		// Parameters object. Using a simple map structure.
		HashMap<String, String> signProps = new HashMap<String, String>();

		// Fetch the document DOM tree, making the DOM tree namespace-aware.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// No external entities or DTDs are resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// parse(String) treats the argument as the URI of the input document.
		Document doc = dbf.newDocumentBuilder().parse(xmlDosya);

		/*
		 * Fill in the master signature element and values to be referenced
		 */
		NodeList nl = doc.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "Signature");
		Element signatureEl = (Element) nl.item(0);
		Node signVal = signatureEl.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0);

		// Fixed ID for the countersignature.
		signProps.put("signatureID", "countersign1");
		// The master SignatureValue must have an Id attribute, which the countersignature
		// references.
		signProps.put("signatureValueId", signVal.getAttributes()
				.getNamedItem("Id").getTextContent());

		checkInitSignProps(signProps);
		// The countersigning itself is done by C_XMLSigner with the given certificate and key
		// pair, always as XAdES-BES.
		C_XMLSigner.countersign(doc, ckPair, SignPropsConstants.XMLSignType.XAdES_BES, signProps);

		// The output file is opened only after signing succeeded and is closed in finally even if
		// serialization fails.
		OutputStream os = new FileOutputStream(cSignedXMLFile);

		// Serialization and output
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		DOMSource source = new DOMSource(doc);

		StreamResult result = new StreamResult(os);
		try {
			trans.transform(source, result);
		} finally {
			os.close();
		}
	}

	private void xmlImza(KeyStore keyStore, String xmlDosya, String signedXMLFile) throws Exception {

		// Parameters object. Using a simple map structure.
		HashMap<String, String> signProps = new HashMap<String, String>();

		// Fetch the document DOM tree, making the DOM tree namespace-aware.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// No external entities or DTDs are resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = dbf.newDocumentBuilder().parse(xmlDosya);
		// Matches the qualified name literally, so the element must use the prefix "edefter";
		// another prefix for the same namespace is not found.
		NodeList l = doc.getElementsByTagName("edefter:berat");

		// Only the second entry is used, giving IDs such as "Signature_1" and "SignedInfo_1".
		String[] uriStrs = { "AAA", "1" };

		// Populate the parameter object
		signProps.put("signatureMethod",
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		signProps.put("canonicalizationMethod",
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
		signProps.put("signatureID", "Signature_" + uriStrs[1]);
		signProps.put("signedPropID", "SignedProperties_" + uriStrs[1]);
		signProps.put("dsPrefix", "ds");
		signProps.put("XaDESPrefix", "xades");
		signProps.put("XaDES141Prefix", "xades141");
		signProps.put("signedInfoID", "SignedInfo_" + uriStrs[1]);
		signProps.put("referenceDigestMethod",
				"http://www.w3.org/2001/04/xmlenc#sha256");
		signProps.put("claimedRole", "Tedarik");
		signProps.put("certDigestMethod",
				"http://www.w3.org/2001/04/xmlenc#sha256");
		signProps.put("certTPDigestMethod", "SHA-256");
		signProps.put("signedPropertiesReferenceID",
				"SignedProperties-Reference_" + uriStrs[1]);

		// Add the signature (with the selected signature method) over a
		// selected signature insert location in the XML into the DOM tree
		// object
		sign(keyStore, doc, l.item(0), SignPropsConstants.XMLSignType.XAdES_BES,
				new XMLSignProfile(), signProps);

		// Buffered file output, closed in finally.
		BufferedOutputStream os = new BufferedOutputStream(
				new FileOutputStream(signedXMLFile), 1024);

		// Serialization and output
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();

		// Keep the XML declaration
		trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(os);
		try {
			trans.transform(source, result);
		} finally {
			os.close();
		}
	}

	// Signs at the first SOAP security "Signature" element of the input file
	// and writes the result to the output file.
	public void xmlImzaEnvoloping(KeyStore keyStore, String xmlDosya, String signedXMLFile) throws Exception {

		// Parameters object. Using a simple map structure.
		HashMap<String, String> signProps = new HashMap<String, String>();

		// Fetch the document DOM tree, making the DOM tree namespace-aware.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// No external entities or DTDs are resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = dbf.newDocumentBuilder().parse(xmlDosya);
		// The signature position is the first Signature element in the SOAP security namespace
		// given here.
		NodeList l = doc.getElementsByTagNameNS(
				"http://schemas.xmlsoap.org/soap/security/2000-12", "Signature");

		// Populate the parameter object
		signProps.put("signatureMethod",
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		signProps.put("canonicalizationMethod",
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
		signProps.put("signatureID", "Signature_1");
		signProps.put("signedPropID", "SignedProperties_1");
		signProps.put("dsPrefix", "ds");
		signProps.put("XaDESPrefix", "xades");
		signProps.put("XaDES141Prefix", "xades141");
		signProps.put("signedInfoID", "SignedInfo_1");
		signProps.put("referenceDigestMethod",
				"http://www.w3.org/2001/04/xmlenc#sha256");
		// An empty claimed role is written as an empty ClaimedRole element.
		signProps.put("claimedRole", "");
		signProps.put("certDigestMethod",
				"http://www.w3.org/2001/04/xmlenc#sha256");
		signProps.put("certTPDigestMethod", "SHA-256");
		signProps.put("signedPropertiesReferenceID", "SignedProperties-Reference_1");
		// "#root" references an element whose id-named attribute has the value root; ID marking in
		// doSign makes it resolvable.
		signProps.put("uri", "#root");
		// null stays null through checkInitSignProps, so the SignatureValue gets no Id attribute.
		signProps.put("signatureValueId", null);
		signProps.put("tsCanonicalizationMethod",
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");

		// Add the signature (with the selected signature method) over a
		// selected signature insert location in the XML into the DOM tree
		// object
		sign(keyStore, doc, l.item(0), SignPropsConstants.XMLSignType.XAdES_BES,
				new XMLSignProfile(), signProps);

		BufferedOutputStream os = new BufferedOutputStream(
				new FileOutputStream(signedXMLFile), 1024);

		// Serialization and output
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();

		// Keep the XML declaration
		trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(os);
		try {
			trans.transform(source, result);
		} finally {
			os.close();
		}

	}
	// //

	private String getThumbPrint(byte[] der, String digestMethod)
			throws NoSuchAlgorithmException, CertificateEncodingException {

		// digestMethod is a JCA name such as "SHA-256"; an XML URI here throws
		// NoSuchAlgorithmException. A 32-byte SHA-256 digest encodes to 44 standard Base64
		// characters.
		MessageDigest md = MessageDigest.getInstance(digestMethod);
		md.update(der);
		byte[] digest = md.digest();

		String digestAsString = Base64.encodeToString(digest, false);
		return digestAsString;
	}

	private Element createElement(Document doc, String tag, String prefix,
			String nsURI) {
		// "xades" and "Cert" give "xades:Cert"; a null prefix leaves the bare tag in the given
		// namespace.
		String qName = (prefix == null) ? tag : prefix + ":" + tag;
		return doc.createElementNS(nsURI, qName);
	}

	@SuppressWarnings("unused")
	private String getCurrentTime(String format) {
		// Formats the current time in the default time zone, unlike the UTC formatter field.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(Calendar.getInstance().getTime());
	}

	/**
	 * Registers as a DOM ID each attribute whose local part is "id" in any case, e.g. "Id", "ID"
	 * or "wsu:Id".
	 */
	private void marksIdsWithTypeID(NodeList nl) {
		String attrName;
		String[] attrParts;
		String localName;
		for (int i = 0; i < nl.getLength(); i++) {
			// Non-element nodes are skipped.
			if (!(nl.item(i) instanceof Element)) {
				continue;
			}
			Element el = (Element) nl.item(i);
			NamedNodeMap nnm = el.getAttributes();
			for (int atx = 0; atx < nnm.getLength(); atx++) {
				attrName = nnm.item(atx).getNodeName();
				attrParts = attrName.split(":");
				// The part after the first colon is taken: "wsu:Id" gives "Id", and a name without
				// a colon stays whole.
				localName = attrParts.length > 1 ? attrParts[1] : attrName;
				if (localName.equalsIgnoreCase("id")) {
					// Marked by the qualified name as it appears; with duplicate values, DOM
					// leaves the result of getElementById undefined.
					el.setIdAttribute(attrName, true);
				}
			}
		}
	}

	/**
	 * Logs the indented document together with the calling method's stack frame; failures are
	 * logged at INFO and ignored.
	 */
	private void dumpXml(Document doc) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer trans = tf.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty(OutputKeys.METHOD, "xml");
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(baos);
			trans.transform(source, result);

			Exception ex = new Exception();
			// trace[0] is this method and trace[1] its caller, which the log shows as the
			// location.
			StackTraceElement[] trace = ex.getStackTrace();

			Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO,
					"XML at {0} : {1}", new Object[] { trace[1], baos.toString("utf-8") });
		} catch (Throwable t) {
			Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO,
					"Dumping of intermediate XML failed.", t);
		}
	}

	/**
	 * Logs every noted map in one INFO message, with CRL and OCSP entries showing the certificate
	 * keys linked to them.
	 */
	private void dumpNotedSecurityStructs() {
		try {
			// Format the dump to display it on the log text grid
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);

			pw.println(); // (for alignment on the grid)

			// Get the thread call stack
			Exception ex = new Exception();
			StackTraceElement[] trace = ex.getStackTrace();
			pw.println(trace[1]); // (the caller)

			pw
					.println("_ ACCUMULATED SECURITY STRUCTURES "
							+ "________________________________");

			pw
					.println("_ Certificates "
							+ "___________________________________________________");
			for (String key : refdCerts.keySet()) {
				pw.println("#(" + key + ") : '"
						+ toX509Certificate(refdCerts.get(key)).getSubjectDN()
						+ "'");
			}

			pw
					.println("_ Certificates (OCSP signers) "
							+ "____________________________________");
			for (String key : ocspCerts.keySet()) {
				pw.println("#(" + key + ") : '"
						+ toX509Certificate(ocspCerts.get(key)).getSubjectDN()
						+ "'");
			}

			pw
					.println("_ Certificate Revocation Lists "
							+ "___________________________________");
			for (String key : refdCrlsSet.keySet()) {
				List<String> byCerts = new ArrayList<String>();
				// Reverse lookup: all "subject@issuer" keys whose link points at this digest.
				for (Map.Entry<String, String> e : refdCrls.entrySet()) {
					if (key.equals(e.getValue()))
						byCerts.add(e.getKey());
				}
				pw.println("#(" + key + ") : " + refdCrlsSet.get(key).length
						+ " bytes long, by " + byCerts);
			}

			pw
					.println("_ Online Certificate Status responses "
							+ "____________________________");
			for (String key : refdOcspsSet.keySet()) {
				List<String> forCerts = new ArrayList<String>();
				for (Map.Entry<String, String> e : refdOcsps.entrySet()) {
					if (key.equals(e.getValue()))
						forCerts.add(e.getKey());
				}
				pw.println("#(" + key + ") : " + refdOcspsSet.get(key).length
						+ " bytes long, for " + forCerts);
			}

			pw
					.println("_ Timestamp Authority Certificates "
							+ "_______________________________");
			for (String key : tsaCerts.keySet()) {
				pw.println("#(" + key + ") : '"
						+ toX509Certificate(tsaCerts.get(key)).getSubjectDN()
						+ "'");
			}

			pw
					.println("_ Timestamp Authority OCSP Signer Certificates "
							+ "___________________");
			for (String key : tsaOcspCerts.keySet()) {
				pw.println("#(" + key + ") : '"
						+ toX509Certificate(tsaOcspCerts.get(key))
								.getSubjectDN() + "'");
			}

			pw
					.println("_ Timestamp Authority Referenced Certificates "
							+ "____________________");
			for (String key : tsaRefdCerts.keySet()) {
				pw.println("#(" + key + ") : '"
						+ toX509Certificate(tsaRefdCerts.get(key)).getSubjectDN()
						+ "'");
			}

			pw
					.println("_ Timestamp Authority Certificate Revocation Lists"
							+ " _______________");
			for (String key : tsaRefdCrlsSet.keySet()) {
				List<String> byCerts = new ArrayList<String>();
				for (Map.Entry<String, String> e : tsaRefdCrls.entrySet()) {
					if (key.equals(e.getValue()))
						byCerts.add(e.getKey());
				}
				pw.println("#(" + key + ") : " + tsaRefdCrlsSet.get(key).length
						+ " bytes long, by " + byCerts);
			}

			pw
					.println("_ Timestamp Authority OCSP responses "
							+ "_____________________________");
			for (String key : tsaRefdOcspsSet.keySet()) {
				List<String> forCerts = new ArrayList<String>();
				for (Map.Entry<String, String> e : tsaRefdOcsps.entrySet()) {
					if (key.equals(e.getValue()))
						forCerts.add(e.getKey());
				}
				pw.println("#(" + key + ") : " + tsaRefdOcspsSet.get(key).length
						+ " bytes long, for " + forCerts);
			}

			pw.println("__________________________________________________"
					+ "________________");

			// Closing the PrintWriter flushes its buffer into baos; reading baos before that would
			// miss text.
			pw.close();
			baos.close();

			// Log it
			Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO,
					baos.toString("UTF-8"));

		} catch (Exception ex) {
			// Any failure here is logged and does not affect signing.
			Logger.getLogger(XmlSigner.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

}
