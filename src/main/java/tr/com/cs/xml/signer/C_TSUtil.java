/*
 * Obtains a time-stamp token for a block of bytes. The bytes are hashed with SHA-256 and sent to a
 * time-stamp server with a numeric user code and a password, and the token's encoded ContentInfo
 * is returned. createTSTRequest only converts the user name to an int and delegates to
 * getZDFromTUBITAK. That method performs the request, unpacks the token to log its time, and
 * returns the DER bytes.
 */
package tr.com.cs.xml.signer;

import java.util.logging.Level;
import java.util.logging.Logger;

import tr.gov.tubitak.uekae.esya.api.asn.cms.ESignedData;
import tr.gov.tubitak.uekae.esya.api.asn.pkixtsp.ETSTInfo;
import tr.gov.tubitak.uekae.esya.api.asn.pkixtsp.ETimeStampResponse;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;
import tr.gov.tubitak.uekae.esya.api.crypto.util.DigestUtil;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSClient;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;

class C_TSUtil {

    /**
     * Property keys under which time-stamp settings can be looked up; nothing in this class reads
     * them.
     */
    public static final String tsaUseTubitakApi = "tsa.use.tubitak.api";
    public static final String tsaUrl = "tsa.url";
    public static final String tsaUsername = "tsa.username";
    public static final String tsaPassword = "tsa.password";

    /**
     * The username must parse as a decimal integer, or Integer.valueOf throws
     * NumberFormatException before any network call; for example "1234" becomes 1234.
     */
    public static byte[] createTSTRequest(String tsType, byte[] digest, String tsUrl, String username, String password) throws Exception {
        final byte[] timeStampBytes = getZDFromTUBITAK(digest, tsUrl, Integer.valueOf(username), password);
        return timeStampBytes;
    }

    public static byte[] getZDFromTUBITAK(byte[] bytesToStamp, String url, int username, String password) throws Exception {
        // The server stamps this SHA-256 hash of the input rather than the input itself, and the
        // same algorithm is named in the settings so the request matches it.
        byte[] dataTbs = DigestUtil.digest(DigestAlg.SHA256, bytesToStamp);

        TSSettings tsSettings = new TSSettings(url, username, password, DigestAlg.SHA256);
        TSClient tsClient = new TSClient();

        ETimeStampResponse tsResponse = tsClient.timestamp(dataTbs, tsSettings);

        // The response's ContentInfo wraps a CMS SignedData whose encapsulated content is the
        // TSTInfo; both are unpacked only to read the stamp time for the log.
        ESignedData sd = new ESignedData(tsResponse.getContentInfo().getContent());
        ETSTInfo tstInfo = new ETSTInfo(sd.getEncapsulatedContentInfo().getContent());

        Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO, "Timestamp time: " + tstInfo.getTime().getTime());
        Logger.getLogger(XmlSigner.class.getName()).log(Level.INFO, "Timestamp status: " + tsResponse.getStatusString());

        // The token's ContentInfo is returned rather than the whole response with its status.
        return tsResponse.getContentInfo().getEncoded();
    }

}
