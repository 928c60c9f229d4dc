package tr.com.cs.signer.xml;

/**
 * Holds the signature type enum shared by the profiles and the signer.
 */
public class SignPropsConstants {

	/**
	 * The signature forms, from plain XMLDsig up to XAdES-A.
	 */
	public enum XMLSignType {
		/**
		 * countersign treats only XMLDsig differently; every other value adds XAdES signed
		 * properties.
		 */
		XMLDsig, XAdES_BES, XADES_EPES, XAdES_T, XAdES_C, XAdES_X, XAdES_XL, XAdES_A
	}
}
