/*
 * Encrypts and decrypts strings with one lazily created AesEncryptor, shared by all methods along
 * with the last ciphertext. Saving is a two-step sequence: doEncrypt must run first, then
 * doSaveBase64 packs the cipher's IV and that ciphertext into one Base64 string. doDecryptBase64
 * reverses this through doLoadBase64, which puts the stored IV back on the shared encryptor before
 * decrypting.
 */
package tr.com.cs.xml.util;

public class AesClient
{
    public static final String REVISION_ID = "$Id: AesClient.java,v 1.1 2018/07/09 06:33:06 devuser Exp $";

    /**
     * Created on first use by getAesEncryptor and then reused, so the cipher and IV carry over
     * from one call to the next.
     */
    AesEncryptor _AesEncryptor;

    /**
     * Raw ciphertext from the latest doEncrypt, read by doSaveBase64.
     */
    byte[] LastEncrypted;


    private AesEncryptor getAesEncryptor() throws Exception
    {
        if (_AesEncryptor == null)
        {
            _AesEncryptor = new AesEncryptor();
        }
        return _AesEncryptor;
    }

    public String doEncrypt(String arg)
    {
        try {
            AesEncryptor aes = getAesEncryptor();
            aes.setProvider("SunJCE");

            // Do not hardcode key!
            aes.setKey("AES_KEY_PLACEHOLDER");

            byte[] result = aes.Encrypt(arg);
            String encrypted = Base64.encode(result);
            LastEncrypted = result;
            return encrypted;
        }
        catch(Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Packs the IV and ciphertext left by doEncrypt. If doEncrypt has not run on this instance,
     * the encryptor has no cipher, the exception is caught, and an empty string is returned.
     */
    public String doSaveBase64(String data)
    {
        try
        {
            AesEncryptor aes = getAesEncryptor();
            byte[] iv = aes.getIv();

            CipherStore cs = new CipherStore();
            CipherData cd = new CipherData(iv, LastEncrypted);

            String encoded = cs.SaveBase64(cd);

            return encoded;
        }
        catch(Exception ex)
        {
            System.out.println("While saving, Exception: "+ex.toString()+ " " + ex.getMessage() + "\n");
            return "";
        }
    }

    public String doDecryptBase64(String encoded) throws Exception
    {
        // As a side effect, doLoadBase64 sets the IV on the shared encryptor; it returns the
        // ciphertext re-encoded as Base64, which is decoded again below.
        String data = doLoadBase64(encoded);

        AesEncryptor aes = getAesEncryptor();
        aes.setProvider("SunJCE");

        // Do not hardcode key!
        aes.setKey("AES_KEY_PLACEHOLDER");


        String decrypted = aes.DecryptToString(Base64.decode(data, true));
        return decrypted;
    }

    public String doLoadBase64(String encoded)
    {
        try
        {
            CipherStore cs = new CipherStore();
            CipherData cd = cs.LoadBase64(encoded);

            AesEncryptor aes = getAesEncryptor();
            // The IV is kept on the encryptor instead of being returned, so the next Decrypt on
            // this instance uses it.
            aes.setIv(cd.InitializationVector);

            String data = Base64.encode(cd.CipherText);

            return data;
        }
        catch(Exception ex)
        {
            // Any failure, such as input that decodes to fewer than 16 bytes, yields null instead
            // of an exception.
            return null;
        }
    }
}
