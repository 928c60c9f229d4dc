/* Stand-in (stubs/) for TUBITAK's ESYA timestamp API, which no registry serves: the members the project calls, over BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.crypto.util;

import java.io.InputStream;
import java.security.MessageDigest;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;

public class DigestUtil {

	public static byte[] digest(DigestAlg alg, byte[] data) throws ESYAException {
		try {
			return MessageDigest.getInstance(alg.getJcaName()).digest(data);
		} catch (Exception x) {
			throw new ESYAException("Digest failed", x);
		}
	}

	public static byte[] digestStream(DigestAlg alg, InputStream in) throws ESYAException {
		try {
			return digest(alg, in.readAllBytes());
		} catch (java.io.IOException x) {
			throw new ESYAException("Digest input could not be read", x);
		}
	}
}
