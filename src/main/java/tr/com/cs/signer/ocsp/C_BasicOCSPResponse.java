/*
 * Parses a BasicOCSPResponse from DER and exposes its embedded certificates as C_Certificate, and
 * its ResponseData through a nested wrapper. getCerts re-encodes each certificate, parses it with
 * a JCA CertificateFactory and wraps the result through C_CertUtil. C_ResponseData hands out the
 * responder id and the production time as C_DERObject values.
 */
package tr.com.cs.signer.ocsp;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponseData;

import tr.com.cs.signer.cert.C_CertUtil;
import tr.com.cs.signer.cert.C_Certificate;
import tr.com.cs.signer.der.C_DERObject;

/**
 * A BasicOCSPResponse: the signed response data and the certificates that come with it.
 */
public class C_BasicOCSPResponse {

	private final BasicOCSPResponse response;

	public C_BasicOCSPResponse(C_DERObject der) throws Exception {
		response = BasicOCSPResponse.getInstance(der.encodeDER());
	}

	public List<C_Certificate> getCerts() throws Exception {
		List<C_Certificate> certs = new ArrayList<C_Certificate>();
		// The certs field is optional; when it is absent the result is an empty list rather than
		// null.
		if (response.getCerts() != null) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (ASN1Encodable cert : response.getCerts()) {
				certs.add(C_CertUtil.createFrom((X509Certificate) cf.generateCertificate(
						new ByteArrayInputStream(cert.toASN1Primitive().getEncoded()))));
			}
		}
		return certs;
	}

	/**
	 * Returns a new wrapper on each call, over the same parsed ResponseData.
	 */
	public C_ResponseData getTbsResponseData() {
		return new C_ResponseData(response.getTbsResponseData());
	}

	public static class C_ResponseData {

		private final ResponseData data;

		C_ResponseData(ResponseData data) {
			this.data = data;
		}

		public C_DERObject getResponderID() {
			return new C_DERObject(data.getResponderID());
		}

		/**
		 * A GeneralizedTime; its value is a Date.
		 */
		public C_DERObject getProducedAt() {
			return new C_DERObject(data.getProducedAt());
		}
	}
}
