/*
 * Wraps one X.509 certificate together with its DER encoding, which is taken once at construction
 * and then used for hashing, ordering, equality and BouncyCastle parsing of extensions. The
 * extension readers find CRL and OCSP URIs filtered by scheme. getCertPath walks caIssuers http
 * URIs, downloading each issuer and accepting it through isSignedBy, until it reaches a
 * self-signed root. Fitness for signing, the OCSP signing purpose and the ESS OtherCertID are read
 * from the JCA certificate.
 */
package tr.com.cs.signer.cert;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * One X.509 certificate; ordered and equal by its DER encoding.
 */
public class C_Certificate implements Comparable<C_Certificate> {

	private final X509Certificate x509;
	/**
	 * Encoded once and never handed out directly: encodeDER returns a copy, so callers cannot
	 * change the bytes that equals, hashCode and compareTo depend on.
	 */
	private final byte[] der;

	C_Certificate(X509Certificate x509) {
		this.x509 = x509;
		try {
			// An encoding failure is rethrown as an unchecked IllegalArgumentException, so the
			// constructor declares no checked exception.
			this.der = x509.getEncoded();
		} catch (CertificateEncodingException x) {
			throw new IllegalArgumentException(x);
		}
	}

	X509Certificate getX509() {
		return x509;
	}

	public byte[] encodeDER() {
		return der.clone();
	}

	public String getSubjectName() {
		return x509.getSubjectX500Principal().getName();
	}

	/**
	 * jcaDigest is a JCA algorithm name such as SHA-256, and the hash covers the whole DER
	 * certificate; the XAdES CertDigest and getOtherCertID both use it.
	 */
	public byte[] getHash(String jcaDigest) throws Exception {
		return MessageDigest.getInstance(jcaDigest).digest(der);
	}

	/**
	 * Self-signed: its own key verifies it.
	 */
	public boolean isRoot() {
		return isSignedBy(this);
	}

	/**
	 * Both checks must pass: the signature verifies under the issuer's key, and the issuer name
	 * equals the issuer's subject name. Any exception, such as a wrong key, yields false.
	 */
	private boolean isSignedBy(C_Certificate issuer) {
		try {
			x509.verify(issuer.x509.getPublicKey());
			return x509.getIssuerX500Principal().equals(issuer.x509.getSubjectX500Principal());
		} catch (Exception x) {
			return false;
		}
	}

	/**
	 * The first CRL distribution point URI with that scheme, or null.
	 */
	public String getCRL_URL(String scheme) throws Exception {
		// Each call re-parses der through holder(); null means the certificate has no CRL
		// distribution points extension.
		CRLDistPoint points = CRLDistPoint.fromExtensions(holder().getExtensions());
		if (points == null)
			return null;
		for (DistributionPoint dp : points.getDistributionPoints()) {
			DistributionPointName name = dp.getDistributionPoint();
			// Only fullName points carry GeneralNames, so points given relative to the CRL issuer
			// are skipped.
			if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
				String url = firstUri(GeneralNames.getInstance(name.getName()).getNames(), scheme);
				if (url != null)
					return url;
			}
		}
		return null;
	}

	/**
	 * The first authority information access OCSP URI with that scheme, or null.
	 */
	public String getOCSP_URL(String scheme) throws Exception {
		return accessUri(AccessDescription.id_ad_ocsp, scheme);
	}

	private String accessUri(ASN1ObjectIdentifier method, String scheme) throws Exception {
		AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(holder().getExtensions());
		if (aia == null)
			return null;
		for (AccessDescription ad : aia.getAccessDescriptions()) {
			if (ad.getAccessMethod().equals(method)) {
				// An access location is a single GeneralName, wrapped in an array so that
				// firstUri's scheme filter can be reused.
				String url = firstUri(new GeneralName[] { ad.getAccessLocation() }, scheme);
				if (url != null)
					return url;
			}
		}
		return null;
	}

	private static String firstUri(GeneralName[] names, String scheme) {
		for (GeneralName gn : names) {
			if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
				String uri = DERIA5String.getInstance(gn.getName()).getString();
				// The scheme match is case-insensitive and needs the colon right after it, e.g.
				// scheme http matches a URI starting with HTTP: but not one starting with https:.
				if (uri.toLowerCase().startsWith(scheme.toLowerCase() + ":"))
					return uri;
			}
		}
		return null;
	}

	public boolean hasOCSPSignExtension() throws CertificateException {
		List<String> eku = x509.getExtendedKeyUsage();
		// getExtendedKeyUsage returns dotted OID strings, hence the comparison with getId(); null
		// means the certificate has no EKU extension.
		return eku != null && eku.contains(KeyPurposeId.id_kp_OCSPSigning.getId());
	}

	/**
	 * Appends this certificate and then each issuer up to a self-signed root, fetching each
	 * issuer from its caIssuers http URI; an issuer whose key does not verify the certificate
	 * below it is not taken and the path ends there.
	 */
	public void getCertPath(List<C_Certificate> path) throws Exception {
		C_Certificate current = this;
		// start marks where this call's entries begin, so the cycle check below looks only at this
		// path and not at entries the caller already had in the list.
		int start = path.size();
		path.add(current);
		while (!current.isRoot()) {
			String url = current.accessUri(AccessDescription.id_ad_caIssuers, "http");
			// Without an http caIssuers URI the path ends at the current certificate, which may be
			// short of a root.
			if (url == null)
				return;
			C_Certificate issuer;
			try (InputStream in = new URL(url).openStream()) {
				issuer = new C_Certificate((X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(in));
			}
			// Stops on an issuer that does not verify current, or on one already in this path, so
			// certificates that name each other cannot loop forever.
			if (!current.isSignedBy(issuer) || path.subList(start, path.size()).contains(issuer))
				return;
			path.add(issuer);
			current = issuer;
		}
	}

	/**
	 * The date lies in the validity period and key usage, when present, allows
	 * digitalSignature or nonRepudiation.
	 */
	public boolean validForSign(Date date) {
		try {
			x509.checkValidity(date);
		} catch (CertificateException x) {
			return false;
		}
		boolean[] usage = x509.getKeyUsage();
		// In KeyUsage bit order, index 0 is digitalSignature and index 1 is nonRepudiation; a null
		// array means there is no KeyUsage extension, and that is accepted.
		return usage == null || usage[0] || usage[1];
	}

	/**
	 * The ESS OtherCertID (SHA-256 hash, issuer and serial), DER encoded.
	 */
	public byte[] getOtherCertID() throws Exception {
		// The issuer's own DER is parsed into an X500Name so that the IssuerSerial carries the
		// name exactly as encoded.
		X500Name issuer = X500Name.getInstance(x509.getIssuerX500Principal().getEncoded());
		IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(issuer)),
				x509.getSerialNumber());
		return new OtherCertID(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
				getHash("SHA-256"), issuerSerial).getEncoded(ASN1Encoding.DER);
	}

	/**
	 * Built fresh from der on each call; only the extension lookups use it.
	 */
	private X509CertificateHolder holder() throws Exception {
		return new X509CertificateHolder(der);
	}

	@Override
	public int compareTo(C_Certificate other) {
		// Lexicographic comparison of signed bytes, with a shorter prefix first; it is consistent
		// with equals and hashCode, which use the same array.
		return Arrays.compare(der, other.der);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof C_Certificate && Arrays.equals(der, ((C_Certificate) other).der);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(der);
	}
}
