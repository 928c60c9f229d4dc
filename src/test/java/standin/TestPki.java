/*
 * Starts StandInCA once per JVM, lazily and under a lock, and gives the tests the signer's PKCS#12
 * store, its certificate and key, the encrypted TSA settings file and the sample invoice. Every
 * accessor goes through signer(), so whichever test calls first brings up the HTTP server that the
 * certificates' URLs point to.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;

import tr.com.cs.signer.cert.C_Certificate;

/**
 * The stand-in CA shared by the tests of one JVM, started once on a fixed port.
 */
public final class TestPki {

	public static final int PORT = 18089;
	public static final File DIR = new File("target/test-pki");
	private static StandInCA ca;
	private static KeyStore signer;

	public static synchronized KeyStore signer() throws Exception {
		if (ca == null) {
			ca = StandInCA.start(DIR, PORT);
			signer = SignInvoice.loadSigner(DIR);
		}
		return signer;
	}

	public static C_Certificate cert() throws Exception {
		return SignInvoice.certificate(signer());
	}

	public static PrivateKey key() throws Exception {
		return SignInvoice.key(signer());
	}

	public static InputStream tsaSettings() throws Exception {
		signer();
		return new FileInputStream(new File(DIR, StandInCA.TSA_SETTINGS));
	}

	public static byte[] invoice() throws Exception {
		return Files.readAllBytes(new File("stubs/invoice.xml").toPath());
	}

	/**
	 * Signs the invoice again on each call, so each test gets its own XAdES-BES document.
	 */
	public static byte[] signedInvoice() throws Exception {
		return SignInvoice.sign(signer(), invoice());
	}
}
