/* Stand-in (stubs/) for TUBITAK's ESYA timestamp API, which no registry serves: the members the project calls, over BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.asn.pkixtsp;

import java.util.Calendar;

import org.bouncycastle.asn1.tsp.TSTInfo;

import com.objsys.asn1j.runtime.Asn1Exception;

public class ETSTInfo {

	private final TSTInfo info;

	public ETSTInfo(byte[] der) throws Asn1Exception {
		try {
			info = TSTInfo.getInstance(der);
		} catch (RuntimeException x) {
			throw new Asn1Exception("Not a TSTInfo", x);
		}
	}

	public Calendar getTime() throws Asn1Exception {
		try {
			Calendar time = Calendar.getInstance();
			time.setTime(info.getGenTime().getDate());
			return time;
		} catch (java.text.ParseException x) {
			throw new Asn1Exception("Malformed genTime", x);
		}
	}
}
