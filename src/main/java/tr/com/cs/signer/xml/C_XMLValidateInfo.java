package tr.com.cs.signer.xml;

/**
 * The outcome for one signature: its Id, the signer's subject, and VALID or INVALID with the part
 * that failed.
 */
public class C_XMLValidateInfo {

	private final String signatureId;
	private final String signer;
	/**
	 * Null means valid. The signer is null when no certificate could be read.
	 */
	private final String failure;

	C_XMLValidateInfo(String signatureId, String signer, String failure) {
		this.signatureId = signatureId;
		this.signer = signer;
		this.failure = failure;
	}

	@Override
	public String toString() {
		return signatureId + " [" + signer + "] " + (failure == null ? "VALID" : "INVALID: " + failure);
	}
}
