/*
 * Static helper that decrypts a stored Base64 string through a fresh AesClient, logging and
 * returning null on any failure; main decrypts three stored values and prints them with TSA
 * labels.
 */
package tr.com.cs.xml.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import tr.com.cs.xml.signer.XmlSigner;

public class AesEncryptDecrypt {

    /**
     * A new client per call means no IV or ciphertext left over from earlier calls takes part.
     */
    public static String aesDecryptBase64(String encoded){

        try
        {
            AesClient client = new AesClient();
            String result = client.doDecryptBase64(encoded);
            return result;
        }catch(Exception e){

            Logger
                    .getLogger(XmlSigner.class.getName())
                    .log(Level.SEVERE, "Trouble decrypting the field", e);

            return null;
        }

    }

    public static void main(String[] args) {
        System.out.println("TSA URL: " + aesDecryptBase64("d59QWWZbP0r3Yaq/QZn8qA==UVcS3ZXfl/OMlks2VcMznfFXj5eApTX63tkg14ul2JQ="));
        System.out.println("TSA User: " + aesDecryptBase64("Q/m1MQl8ambUuTbih53zgA==RzE9oxjOztu9EYHFTbR3oQ=="));
        System.out.println("TSA Pass: " + aesDecryptBase64("BwrWIF0CCYMSJbiiSi3BUA==5cLIvbGyVedRA8R4jLpotA=="));
    }
}
