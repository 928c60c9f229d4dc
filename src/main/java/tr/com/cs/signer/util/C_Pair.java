package tr.com.cs.signer.util;

/**
 * Two values carried together, e.g. a certificate and its private key.
 */
public class C_Pair<A, B> {

	/**
	 * Neither value is checked for null.
	 */
	private final A first;
	private final B second;

	public C_Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
