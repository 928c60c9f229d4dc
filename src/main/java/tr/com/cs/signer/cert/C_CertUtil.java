/*
 * Bridges JCA X509Certificate and C_Certificate both ways, reaching the wrapper's package-private
 * constructor and accessor.
 */
package tr.com.cs.signer.cert;

import java.security.cert.X509Certificate;

public class C_CertUtil {

	public static C_Certificate createFrom(X509Certificate x509) {
		return new C_Certificate(x509);
	}

	public static X509Certificate createFrom(C_Certificate certificate) {
		return certificate.getX509();
	}
}
