package tr.com.cs.xml.profiles;

import tr.com.cs.signer.xml.SignPropsConstants;

/**
 * WS-Security profile: an XMLDsig signature in the wsse:Security header over the elements whose
 * ids are given (e.g. the soap:Body's wsu:Id), with exclusive canonicalisation.
 */
public class SOAPXmlSignProfile extends XMLSignProfile {

	private final String[] refIds;

	public SOAPXmlSignProfile(String... refIds) {
		// The signature's parent is wsse:Security, given as extensionUri and extensionUriPrefix.
		super("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
				"Security", "http://www.w3.org/2001/10/xml-exc-c14n#",
				SignPropsConstants.XMLSignType.XMLDsig);
		// The array is kept as passed, and getRefIds returns the same array.
		this.refIds = refIds;
	}

	public String[] getRefIds() {
		return refIds;
	}
}
