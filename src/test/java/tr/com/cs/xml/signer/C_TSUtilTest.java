/*
 * Requests timestamps from StandInCA's /tsa endpoint through C_TSUtil.createTSTRequest, using the
 * customer id and password that StandInCA accepts. The tests check the token's content and the
 * refusal of a wrong password.
 */
package tr.com.cs.xml.signer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;

import standin.StandInCA;
import standin.TestPki;

class C_TSUtilTest {

	static final String TSA = "http://127.0.0.1:" + TestPki.PORT + "/tsa";

	@Test
	void tokenCarriesTheDigestOfTheBytes() throws Exception {
		// Starts the server before the request, because the TSA URL is reachable only after that.
		TestPki.signer();
		byte[] data = "stamp me".getBytes("UTF-8");
		byte[] token = C_TSUtil.createTSTRequest("ignored", data, TSA,
				String.valueOf(StandInCA.TSA_CUSTOMER_ID), StandInCA.TSA_PASSWORD);
		TimeStampToken tst = new TimeStampToken(ContentInfo.getInstance(token));
		// The imprint must equal SHA-256 of the raw bytes, so createTSTRequest hashes the data
		// itself.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data),
				tst.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		TestPki.signer();
		Exception x = assertThrows(Exception.class, () -> C_TSUtil.createTSTRequest("ignored", new byte[1], TSA,
				String.valueOf(StandInCA.TSA_CUSTOMER_ID), "wrong"));
		assertTrue(x.getMessage().contains("refused"), x.getMessage());
	}
}
