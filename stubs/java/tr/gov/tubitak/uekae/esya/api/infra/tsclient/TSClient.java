/* Stand-in (stubs/) for TUBITAK's ESYA timestamp API, which no registry serves: the members the project calls, over BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.infra.tsclient;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

import tr.gov.tubitak.uekae.esya.api.asn.pkixtsp.ETimeStampResponse;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

/**
 * RFC 3161 client: the customer id and password go along as HTTP basic authorisation.
 */
public class TSClient {

	public ETimeStampResponse timestamp(byte[] digest, TSSettings settings) throws ESYAException {
		try {
			TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
			generator.setCertReq(true);
			TimeStampRequest request = generator.generate(settings.digestAlg.getOID(), digest,
					new BigInteger(64, new SecureRandom()));

			HttpURLConnection con = (HttpURLConnection) new URL(settings.url).openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/timestamp-query");
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(settings.customerId + ":" + settings.password).getBytes(StandardCharsets.UTF_8)));
			try (OutputStream out = con.getOutputStream()) {
				out.write(request.getEncoded());
			}
			TimeStampResponse response;
			try (InputStream in = con.getInputStream()) {
				response = new TimeStampResponse(in);
			}
			if (response.getTimeStampToken() == null)
				throw new ESYAException("TSA refused the request: " + response.getStatusString());
			response.validate(request);
			return new ETimeStampResponse(response);
		} catch (ESYAException x) {
			throw x;
		} catch (Exception x) {
			throw new ESYAException("Timestamp request failed: " + x.getMessage(), x);
		}
	}
}
