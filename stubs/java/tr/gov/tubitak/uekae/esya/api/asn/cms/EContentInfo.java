/* Stand-in (stubs/) for TUBITAK's ESYA timestamp API, which no registry serves: the members the project calls, over BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.asn.cms;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.ContentInfo;

import com.objsys.asn1j.runtime.Asn1Exception;

public class EContentInfo {

	private final ContentInfo contentInfo;

	public EContentInfo(ContentInfo contentInfo) {
		this.contentInfo = contentInfo;
	}

	public byte[] getEncoded() throws Asn1Exception {
		try {
			return contentInfo.getEncoded(ASN1Encoding.DER);
		} catch (java.io.IOException x) {
			throw new Asn1Exception("ContentInfo could not be encoded", x);
		}
	}

	/**
	 * The DER of the content, for new ESignedData(..).
	 */
	public byte[] getContent() throws Asn1Exception {
		try {
			return contentInfo.getContent().toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (java.io.IOException x) {
			throw new Asn1Exception("Content could not be encoded", x);
		}
	}
}
