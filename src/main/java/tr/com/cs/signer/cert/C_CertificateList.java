/*
 * Parses a CRL from a C_DERObject's DER into BouncyCastle's CertificateList and reads its
 * cRLNumber and its count of revoked entries.
 */
package tr.com.cs.signer.cert;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.Extension;

import tr.com.cs.signer.der.C_DERObject;

/**
 * An X.509 CRL.
 */
public class C_CertificateList {

	private final CertificateList crl;

	public C_CertificateList(C_DERObject crl) throws Exception {
		this.crl = CertificateList.getInstance(crl.encodeDER());
	}

	/**
	 * The cRLNumber extension (an INTEGER), or null when the list has none.
	 */
	public C_DERObject getCRLNumber() {
		// The null check covers a CRL without extensions; the number is re-wrapped as a
		// C_DERObject whose getValue gives a BigInteger.
		Extension ext = crl.getTBSCertList().getExtensions() == null ? null
				: crl.getTBSCertList().getExtensions().getExtension(Extension.cRLNumber);
		return ext == null ? null : new C_DERObject(ASN1Integer.getInstance(ext.getParsedValue()));
	}

	public int getNumberOfRevokedCerts() {
		return crl.getRevokedCertificates().length;
	}
}
