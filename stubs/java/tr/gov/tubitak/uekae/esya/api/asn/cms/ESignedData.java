/* Stand-in (stubs/) for TUBITAK's ESYA timestamp API, which no registry serves: the members the project calls, over BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.asn.cms;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.SignedData;

import com.objsys.asn1j.runtime.Asn1Exception;

public class ESignedData {

	private final SignedData signedData;

	public ESignedData(byte[] der) throws Asn1Exception {
		try {
			signedData = SignedData.getInstance(der);
		} catch (RuntimeException x) {
			throw new Asn1Exception("Not a SignedData", x);
		}
	}

	public EncapsulatedContentInfo getEncapsulatedContentInfo() {
		return new EncapsulatedContentInfo();
	}

	public class EncapsulatedContentInfo {

		/**
		 * The octets of the encapsulated content (a TSTInfo in a timestamp token).
		 */
		public byte[] getContent() {
			return ASN1OctetString.getInstance(signedData.getEncapContentInfo().getContent()).getOctets();
		}
	}
}
