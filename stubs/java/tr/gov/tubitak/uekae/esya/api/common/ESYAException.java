/* Stand-in (stubs/) for TUBITAK's ESYA timestamp API, which no registry serves: the members the project calls, over BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.common;

public class ESYAException extends Exception {

	public ESYAException(String message) {
		super(message);
	}

	public ESYAException(String message, Throwable cause) {
		super(message, cause);
	}
}
