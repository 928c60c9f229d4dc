package tr.com.cs.signer.attr.value;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

import tr.com.cs.signer.cert.C_CertUtil;
import tr.com.cs.signer.cert.C_Certificate;
import tr.com.cs.signer.der.C_DERObject;

/**
 * A timestamp token (a CMS SignedData over a TSTInfo) held as the value of an attribute.
 */
public class C_TimeStampToken {

	private final String attributeOid;
	private final CMSSignedData token;

	public C_TimeStampToken(String attributeOid, C_DERObject token) throws Exception {
		this.attributeOid = attributeOid;
		// Parsing happens here, so a token that is not CMS SignedData fails at construction and
		// not at the signer lookup.
		this.token = new CMSSignedData(token.encodeDER());
	}

	/**
	 * The certificate in the token that matches its signer.
	 */
	@SuppressWarnings("unchecked")
	public C_Certificate getTimeStampSignerCertificate() throws Exception {
		// Returns the first certificate that matches a signer's SID, checking signers in order.
		// Later signers and further matches are never looked at.
		for (SignerInformation signer : token.getSignerInfos().getSigners()) {
			for (Object holder : token.getCertificates().getMatches(signer.getSID())) {
				return C_CertUtil.createFrom(new JcaX509CertificateConverter()
						.getCertificate((X509CertificateHolder) holder));
			}
		}
		// The attribute OID is used only to label this error.
		throw new Exception("No signer certificate in the timestamp token (" + attributeOid + ")");
	}
}
