/* Stand-in (stubs/) for TUBITAK's ESYA timestamp API, which no registry serves: the members the project calls, over BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.crypto.alg;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

public enum DigestAlg {
	SHA256("SHA-256", NISTObjectIdentifiers.id_sha256);

	private final String jcaName;
	private final ASN1ObjectIdentifier oid;

	DigestAlg(String jcaName, ASN1ObjectIdentifier oid) {
		this.jcaName = jcaName;
		this.oid = oid;
	}

	public String getJcaName() {
		return jcaName;
	}

	public ASN1ObjectIdentifier getOID() {
		return oid;
	}
}
