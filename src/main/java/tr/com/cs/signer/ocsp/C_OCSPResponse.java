/*
 * Parses an OCSPResponse from DER, gives its integer status to this package, and gives its
 * responseBytes through nested wrappers. C_OctetString wraps the response OCTET STRING so that
 * getValue returns its raw bytes, which hold the BasicOCSPResponse.
 */
package tr.com.cs.signer.ocsp;

import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponseBytes;

import tr.com.cs.signer.der.C_DERObject;

/**
 * An OCSP response (RFC 6960) with its status and response bytes.
 */
public class C_OCSPResponse {

	private final OCSPResponse response;

	public C_OCSPResponse(C_DERObject der) throws Exception {
		response = OCSPResponse.getInstance(der.encodeDER());
	}

	public byte[] encodeDER() throws Exception {
		return response.getEncoded();
	}

	/**
	 * Package-private; C_Ocsp compares it with OCSPResp.SUCCESSFUL before returning a response.
	 */
	int getResponseStatus() {
		return response.getResponseStatus().getIntValue();
	}

	public C_ResponseBytes getResponseBytes() {
		return new C_ResponseBytes(response.getResponseBytes());
	}

	public static class C_ResponseBytes {

		private final ResponseBytes bytes;

		C_ResponseBytes(ResponseBytes bytes) {
			this.bytes = bytes;
		}

		/**
		 * The response OCTET STRING, a BasicOCSPResponse for id-pkix-ocsp-basic.
		 */
		public C_OctetString getResponse() {
			return new C_OctetString(bytes);
		}
	}

	public static class C_OctetString extends C_DERObject {

		C_OctetString(ResponseBytes bytes) {
			super(bytes.getResponse());
		}

		@Override
		public byte[] getValue() {
			// The cast holds because the wrapped element is the ResponseBytes OCTET STRING, for
			// which C_DERObject.getValue returns the octets.
			return (byte[]) super.getValue();
		}
	}
}
