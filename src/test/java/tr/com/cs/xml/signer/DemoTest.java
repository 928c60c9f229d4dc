package tr.com.cs.xml.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestPki;

/**
 * Runs Demo as its start command does, with a SoftHSM2 token in place of the smart card
 * (SOFTHSM2_CONF is set for the test JVM by the build).
 */
class DemoTest {

	@Test
	void counterSignsTwiceOnTheToken(@TempDir File dir) throws Exception {
		TestPki.signer();
		// Builds the token from the key store in TestPki.DIR; 1234 is also the value given to Demo
		// below, so the run with 4321 must fail.
		Process token = new ProcessBuilder("bash", "stubs/softhsm-token.sh", "target/softhsm",
				TestPki.DIR.getPath(), "1234").inheritIO().start();
		assertEquals(0, token.waitFor());
		File signed = new File(dir, "signed.xml");
		Files.write(signed.toPath(), TestPki.signedInvoice());
		// The PKCS#11 library the provider loads; its path depends on the build machine.
		System.setProperty("pkcs11.library", "/usr/lib/softhsm/libsofthsm2.so");

		assertThrows(Exception.class, () -> Demo.main(new String[] { signed.getPath(), "4321" }));
		// Demo installs its provider once per run; a second run in this JVM needs the first one gone
		Security.removeProvider("SunPKCS11-Akis");

		Demo.main(new String[] { signed.getPath(), "1234" });
		// Each output is named after the input with a suffix, and each must hold two valid
		// signatures.
		XmlSignerJobsTest.assertAllValid(Files.readString(new File(dir, "signed.xml_xmlsigner_signed.xml").toPath()), 2);
		XmlSignerJobsTest.assertAllValid(Files.readString(new File(dir, "signed.xml_cssigner_signed.xml").toPath()), 2);
	}
}
