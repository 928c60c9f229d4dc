/* Stand-in (stubs/) for TUBITAK's ESYA timestamp API, which no registry serves: the members the project calls, over BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.infra.tsclient;

import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;

/**
 * Where the TSA is, the customer id and password it knows the caller by, and the digest
 * algorithm of the data to stamp.
 */
public class TSSettings {

	final String url;
	final int customerId;
	final String password;
	final DigestAlg digestAlg;

	public TSSettings(String url, int customerId, String password, DigestAlg digestAlg) {
		this.url = url;
		this.customerId = customerId;
		this.password = password;
		this.digestAlg = digestAlg;
	}

	public TSSettings(String url, int customerId, char[] password, DigestAlg digestAlg) {
		this(url, customerId, new String(password), digestAlg);
	}
}
