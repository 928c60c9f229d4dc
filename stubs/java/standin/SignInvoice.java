/*
 * Stand-in helper (stubs/): makes Demo's input, an e-fatura that already carries a XAdES-BES
 * signature, with XmlSigner and the stand-in CA's signer key.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import tr.com.cs.signer.cert.C_CertUtil;
import tr.com.cs.signer.cert.C_Certificate;
import tr.com.cs.signer.xml.SignPropsConstants;
import tr.com.cs.xml.profiles.XMLSignProfile;
import tr.com.cs.xml.signer.XmlSigner;

public class SignInvoice {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: SignInvoice <stand-in CA folder> <invoice.xml> <signed output.xml>");
			System.exit(2);
		}
		byte[] signed = sign(loadSigner(new File(args[0])), Files.readAllBytes(new File(args[1]).toPath()));
		Files.write(new File(args[2]).toPath(), signed);
		System.out.println("Signed (XAdES-BES) " + args[1] + " into " + args[2]);
	}

	/**
	 * The signer's PKCS#12 key store that StandInCA wrote into its folder.
	 */
	public static KeyStore loadSigner(File caDir) throws Exception {
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(caDir, StandInCA.SIGNER_P12))) {
			p12.load(in, StandInCA.P12_PASSWORD.toCharArray());
		}
		return p12;
	}

	public static C_Certificate certificate(KeyStore signer) throws Exception {
		return C_CertUtil.createFrom((X509Certificate) signer.getCertificate("signer"));
	}

	public static PrivateKey key(KeyStore signer) throws Exception {
		return (PrivateKey) signer.getKey("signer", StandInCA.P12_PASSWORD.toCharArray());
	}

	public static byte[] sign(KeyStore signer, byte[] invoice) throws Exception {
		XMLSignProfile profile = XMLSignProfile.buildEFaturaProfile(invoice);
		profile.setSignType(SignPropsConstants.XMLSignType.XAdES_BES);
		return new XmlSigner(profile.getApplication(), certificate(signer), key(signer), signer, null, false)
				.xmlSign(invoice, profile);
	}
}
