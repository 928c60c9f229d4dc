/*
 * Queries the OCSP responder named in a certificate's authority information access for that
 * certificate's status. askStatus builds the issuer chain with getCertPath to find the issuer, and
 * forms a SHA-1 CertificateID from that issuer and the certificate's serial number. It then POSTs
 * the encoded request over HTTP and parses the reply into a C_OCSPResponse, throwing unless the
 * status is successful.
 */
package tr.com.cs.signer.ocsp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import tr.com.cs.signer.cert.C_CertUtil;
import tr.com.cs.signer.cert.C_Certificate;
import tr.com.cs.signer.der.C_DERObject;

/**
 * Asks the OCSP responder that a certificate names for its status.
 */
public class C_Ocsp {

	private final C_Certificate certificate;

	public C_Ocsp(C_Certificate certificate) {
		this.certificate = certificate;
	}

	/**
	 * POSTs a request for the certificate (its issuer taken from its path) to its http OCSP URI;
	 * a response status other than successful throws.
	 */
	public C_OCSPResponse askStatus() throws Exception {
		List<C_Certificate> path = new ArrayList<C_Certificate>();
		certificate.getCertPath(path);
		// getCertPath puts the certificate itself at index 0 and its issuer at index 1. A
		// self-signed certificate, or one whose issuer cannot be fetched or does not verify,
		// leaves only one entry.
		if (path.size() < 2)
			throw new Exception("No issuer found for " + certificate.getSubjectName());
		// The CertificateID hashes the issuer name and public key with SHA-1 and carries the
		// subject certificate's serial number.
		CertificateID id = new CertificateID(
				new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new X509CertificateHolder(path.get(1).encodeDER()),
				C_CertUtil.createFrom(certificate).getSerialNumber());
		byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();

		// getOCSP_URL returns null when there is no http OCSP URI, and the URL constructor then
		// throws.
		HttpURLConnection con = (HttpURLConnection) new URL(certificate.getOCSP_URL("http")).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/ocsp-request");
		try (OutputStream out = con.getOutputStream()) {
			out.write(request);
		}
		byte[] reply;
		// Reading the reply completes the exchange; an HTTP error status makes getInputStream
		// throw IOException before any parsing.
		try (InputStream in = con.getInputStream()) {
			reply = in.readAllBytes();
		}
		C_OCSPResponse response = new C_OCSPResponse(new C_DERObject(reply));
		// Other statuses, such as tryLater or unauthorized, are reported by their integer value.
		if (response.getResponseStatus() != OCSPResp.SUCCESSFUL)
			throw new Exception("OCSP responder refused the request, status "
					+ response.getResponseStatus());
		return response;
	}
}
