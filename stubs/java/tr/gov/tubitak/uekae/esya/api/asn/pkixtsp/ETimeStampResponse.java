/* Stand-in (stubs/) for TUBITAK's ESYA timestamp API, which no registry serves: the members the project calls, over BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.asn.pkixtsp;

import org.bouncycastle.tsp.TimeStampResponse;

import tr.gov.tubitak.uekae.esya.api.asn.cms.EContentInfo;

public class ETimeStampResponse {

	private final TimeStampResponse response;

	public ETimeStampResponse(TimeStampResponse response) {
		this.response = response;
	}

	/**
	 * The token: a ContentInfo holding a SignedData.
	 */
	public EContentInfo getContentInfo() {
		return new EContentInfo(response.getTimeStampToken().toCMSSignedData().toASN1Structure());
	}

	public String getStatusString() {
		return response.getStatusString() != null ? response.getStatusString()
				: "status " + response.getStatus();
	}
}
