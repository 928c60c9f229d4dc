/*
 * Command-line demo that counter-signs one XML file with the first key on a PKCS#11 token using
 * two different signers, then validates both results. main loads the token through the SunPKCS11
 * provider with args[1] as PIN and reads the file named by args[0] into memory. It makes one
 * counter-signed copy through xmlCounterSign (DOM parse, C_XMLSigner.countersign, serialize) and
 * another through XmlSigner with an e-invoice profile. It writes them beside the input with
 * _cssigner_signed.xml and _xmlsigner_signed.xml suffixes and prints every validation entry for
 * each. The two paths share only the input bytes, certificate and private key.
 */
package tr.com.cs.xml.signer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import tr.com.cs.signer.cert.C_CertUtil;
import tr.com.cs.signer.cert.C_Certificate;
import tr.com.cs.signer.util.C_Pair;
import tr.com.cs.signer.xml.C_XMLSigner;
import tr.com.cs.signer.xml.C_XMLValidateInfo;
import tr.com.cs.signer.xml.C_XMLValidater;
import tr.com.cs.signer.xml.SignPropsConstants;
import tr.com.cs.xml.profiles.XMLSignProfile;

public class Demo {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, ParserConfigurationException, SAXException, Exception {

        // Inline SunPKCS11 configuration: the native library path comes from the pkcs11.library
        // system property, with a Windows default, and slot list index 0 is always used.
        String config = "name=Akis\n"
                + "library=" + System.getProperty("pkcs11.library", "C:\\Windows\\System32\\akisp11.dll") + "\n"
                + "slotListIndex=0\n"
                + "showInfo=true";

        // The leading "--" makes configure treat the argument as configuration text rather than a
        // file path; the configured provider it returns has to be registered before the key store
        // can use it.
        final Provider providerPKCS11 = Security.getProvider("SunPKCS11").configure("--" + config);
        Security.addProvider(providerPKCS11);

        KeyStore keyStore = KeyStore.getInstance("PKCS11", providerPKCS11);
        // A PKCS#11 key store takes no input stream, and the PIN in args[1] logs in to the token,
        // so at least two arguments are required or this throws ArrayIndexOutOfBoundsException.
        keyStore.load(null, args[1].toCharArray());

        // Only the first alias the provider lists is used; on a token with no entries nextElement
        // throws NoSuchElementException.
        String alias = keyStore.aliases().nextElement();
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
        C_Certificate c_cert = C_CertUtil.createFrom(cert);
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, args[1].toCharArray());
        cert.getPublicKey();
        String[] tsa_params = {"http://tzd.kamusm.gov.tr", "USER_CODE", "PASSWORD"};

        byte[] input = fileToByteArray(args[0]);

        C_Pair<C_Certificate, PrivateKey> pair = new C_Pair<C_Certificate, PrivateKey>(c_cert, privateKey);
        // Index 1 makes every generated ID end in 1, for example CounterSignature1 and
        // CounterSignedInfo1.
        byte[] signed_counter = xmlCounterSign(input, pair, 1);

        // The profile is built from the same unsigned input bytes, so each output counter-signs
        // the original document on its own rather than one signing on top of the other.
        XMLSignProfile profile = XMLSignProfile.buildEFaturaProfile(input);
        profile.setSignType(SignPropsConstants.XMLSignType.XAdES_BES);
        XmlSigner xs = new XmlSigner(profile.getApplication(), c_cert, privateKey, keyStore, null, false);
        byte[] xmlSignerSigned = xs.counterSign(input, profile);

        FileOutputStream xmlSignerOut = new FileOutputStream(args[0] + "_xmlsigner_signed.xml");
        xmlSignerOut.write(xmlSignerSigned);
        xmlSignerOut.close();

        FileOutputStream csSignerOut = new FileOutputStream(args[0] + "_cssigner_signed.xml");
        csSignerOut.write(signed_counter);
        csSignerOut.close();

        //Doogrulama icin
        List<C_XMLValidateInfo> list = C_XMLValidater.validate(new FileInputStream(args[0] + "_xmlsigner_signed.xml"));
        // The list comes from re-reading the file just written, so validation checks the bytes on
        // disk; each entry is printed through its toString.
        for (C_XMLValidateInfo a : list) {
            System.out.println(a.toString());
        }

        System.out.println("*************************************************");

        // Same validation for the second signer's output, after a separator line.
        list = C_XMLValidater.validate(new FileInputStream(args[0] + "_cssigner_signed.xml"));
        for (C_XMLValidateInfo a : list) {
            System.out.println(a.toString());
        }
    }

    /**
     * Reads the whole file into memory; an IOException is logged and thrown on.
     */
    private static byte[] fileToByteArray(String fileName) throws IOException {
        try {
            InputStream is = new FileInputStream(fileName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buf = new byte[1024 * 1024];
            int n;
            // read returns -1 at end of file, and with a 1 MiB buffer it returns a positive count
            // until then, so stopping once n is not positive reads the whole file.
            do {
                n = is.read(buf);
                if (n > 0) {
                    baos.write(buf, 0, n);
                }
            } while (n > 0);
            is.close();
            baos.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            Logger.getLogger(Demo.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    /**
     * Fills the string properties that C_XMLSigner.countersign reads. Every ID gets the index
     * appended, so different indexes give distinct IDs: index 2 gives CounterSignedInfo2 and
     * CounterSignedProperties-Reference2. Reference and certificate digests use SHA-256.
     */
    private static void fillSignPropsForCounterSign(HashMap<String, String> signProps, int index) {
        signProps.put("canonicalizationMethod", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
        signProps.put("signatureID", "CounterSignature" + index);
        signProps.put("signedPropID", "CounterSignedProperties" + index);
        signProps.put("dsPrefix", "ds");
        signProps.put("XaDESPrefix", "xades");
        signProps.put("signedInfoID", "CounterSignedInfo" + index);
        signProps.put("referenceDigestMethod", "http://www.w3.org/2001/04/xmlenc#sha256");
        signProps.put("claimedRole", "Tedarik");
        signProps.put("certDigestMethod", "http://www.w3.org/2001/04/xmlenc#sha256");
        signProps.put("certTPDigestMethod", "SHA-256");
        signProps.put("signedPropertiesReferenceID", "CounterSignedProperties-Reference" + index);
        signProps.put("signatureValueId", "CounterSignatureValueId" + index);
        signProps.put("counterSignValueId", "CounterCounterSignValueId" + index);
    }

    public static byte[] xmlCounterSign(byte[] tbsXMLFile, C_Pair<C_Certificate, PrivateKey> ckPair, int index) throws Exception {

        HashMap<String, String> signProps = new HashMap<String, String>();
        fillSignPropsForCounterSign(signProps, index);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps element namespaces in the DOM that the signer edits.
        dbf.setNamespaceAware(true);
        // Do not resolve external entities or DTDs from the input document
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc;

        doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(tbsXMLFile));

        // The RSA-SHA256 signature method is added here rather than in
        // fillSignPropsForCounterSign, so the key in ckPair has to be an RSA key.
        signProps.put("signatureMethod", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        // countersign changes doc in place, and the returned bytes come from serializing that same
        // DOM.
        C_XMLSigner.countersign(doc, ckPair, SignPropsConstants.XMLSignType.XAdES_BES, signProps);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        // The serialized bytes begin directly with the root element, with no XML declaration.
        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        trans.transform(new DOMSource(doc), new StreamResult(baos));
        baos.close();
        return baos.toByteArray();
    }

}
