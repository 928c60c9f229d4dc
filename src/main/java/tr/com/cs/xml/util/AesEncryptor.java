/*
 * AES-128 in CBC mode with PKCS#5 padding through a named JCE provider, keyed by a passphrase cut
 * or zero-padded to 16 bytes. setProvider and setKey must run before Encrypt or Decrypt, and each
 * of those two builds a fresh Cipher. Encryption lets the provider choose the IV and captures it
 * through getIv; decryption uses whatever IV getIv or setIv last stored. Provider checks are
 * cached per name in two tables.
 */
package tr.com.cs.xml.util;

import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor
{
    public static final String REVISION_ID = "$Id: AesEncryptor.java,v 1.1 2018/07/09 06:33:06 devuser Exp $";

    Cipher AesCipher;
    String PlainText;
    byte[] InitializationVector;
    SecretKeySpec KeySpec;

    String _PassPhrase;

    String _ProviderName;

    public AesEncryptor() throws Exception
    {
    }

    public AesEncryptor(String PassPhrase) throws Exception
    {
        setKey(PassPhrase);
    }

    public AesEncryptor(String PassPhrase, String ProviderName) throws Exception
    {
        setProvider(ProviderName);
        setKey(PassPhrase);
    }

    /**
     * Bytes come from the platform default charset. A 5-byte passphrase fills key bytes 0 to 4 and
     * leaves 11 zeros; one longer than 16 bytes is cut to its first 16.
     */
    public void setKey(String PassPhrase)
    {
        _PassPhrase = PassPhrase;
        byte[] keyBytes = new byte[16];
        byte[] b = PassPhrase.getBytes();
        int len = b.length;
        if (len > keyBytes.length)
            len = keyBytes.length;
        System.arraycopy(b, 0, keyBytes, 0, len);

        KeySpec = new SecretKeySpec(keyBytes, "AES");
    }


    /**
     * Stores the current cipher's IV in InitializationVector as well as returning it; a cipher
     * must already exist from setProvider or Encrypt.
     */
    public byte[] getIv()
    {
        InitializationVector= AesCipher.getIV();
        return InitializationVector;
    }

    /**
     * Keeps the first 16 bytes of iv; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void setIv(byte[] iv)
    {
        InitializationVector = new byte[16];
        System.arraycopy(iv, 0, InitializationVector, 0, 16);
    }

    /**
     * The cipher is rebuilt only when the name changes; passing the current name again keeps the
     * existing Cipher.
     */
    public void setProvider(String provider)
        throws Exception
    {
        if (!provider.equals(_ProviderName))
        {
            _ProviderName = provider;
            CreateCipher();
        }
    }

    public String getProvider()
    {
        return _ProviderName;
    }

    private void CreateCipher() throws Exception
    {
        if (!VerifyJceProvider())
            throw new Exception("JCE Provider '" + _ProviderName + "' was not found.");

        AesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", _ProviderName);
    }

    public byte[] Encrypt(String PlainText)
        throws Exception
    {
        // getIv runs after encryption so that InitializationVector holds the IV chosen for this
        // ciphertext.
        byte[] CipherText = Encrypt(PlainText.getBytes());
        getIv();
        return CipherText;
    }

    public byte[] Encrypt(byte[] PlainText)
        throws Exception
    {
        // Initializing without parameters makes the provider generate the IV. Padding always adds
        // 1 to 16 bytes: 5 bytes of plaintext give 16 bytes of output, and 16 give 32.
        CreateCipher();
        AesCipher.init(Cipher.ENCRYPT_MODE, KeySpec);
        return AesCipher.doFinal(PlainText);
    }

    public String DecryptToString(byte[] CipherText)
        throws Exception
    {
        byte[] decrypted = Decrypt(CipherText);
        String PlainText = new String(decrypted);
        return PlainText;
    }

    public byte[] Decrypt(byte[] CipherText)
        throws Exception
    {
        // Needs the IV used at encryption, taken from InitializationVector; if neither setIv nor
        // getIv has run, it is null and IvParameterSpec throws NullPointerException.
        CreateCipher();
        IvParameterSpec ivSpec = new IvParameterSpec(InitializationVector);
        AesCipher.init(Cipher.DECRYPT_MODE, KeySpec, ivSpec);
            byte[] decrypted = AesCipher.doFinal(CipherText);
        return decrypted;
    }

    /**
     * Lower-case hex with two digits and a trailing space per byte: {0x0A, 0xFF} gives "0a ff ".
     */
    public static String FormatByteArray(byte[] b)
    {
        StringBuffer sb1 = new StringBuffer();
        for (int i = 0; i < b.length; i++)
        {
            if ((b[i] & 0xff) < 0x10)
                sb1.append("0");
            sb1.append(Long.toString(b[i] & 0xff, 16)).append(" ");
        }
        return (sb1.toString());
    }


    // Check for presence of JCE (required for AES)
    Hashtable<String, Boolean> CheckedJce = new Hashtable<String, Boolean>();
    /**
     * HaveJce records whether a provider is usable, and CheckedJce marks names already checked, so
     * the lookup or install attempt runs once per name on each instance.
     */
    Hashtable<String, Boolean> HaveJce = new Hashtable<String, Boolean>();

    /**
     * A provider not yet registered is installed by treating its name as a fully qualified class
     * name. A failure is cached as false and not retried on this instance.
     */
    private boolean VerifyJceProvider()
    {
        if (!CheckedJce.containsKey(_ProviderName))
        {
            if (Security.getProvider(_ProviderName) == null)
            {
                try
                {
                    // Add the JCE Provider
                    Security.addProvider((Provider) Class.forName(_ProviderName).newInstance());
                    CheckedJce.put(_ProviderName, new Boolean(true));
                    HaveJce.put(_ProviderName, new Boolean(true));
                }
                catch (Exception ex)
                {
                    // If you get here you do not have a JCE
                    System.out.println("Cannot install provider: " + ex.getMessage());
                    CheckedJce.put(_ProviderName, new Boolean(true));
                    HaveJce.put(_ProviderName, new Boolean(false));
                }
            }
            else
            {
                CheckedJce.put(_ProviderName, new Boolean(true));
                HaveJce.put(_ProviderName, new Boolean(true));
            }
        }

        // The entry always exists here because the block above fills it for any unchecked name.
        if (HaveJce.get(_ProviderName))
            return true;
            else
        return false;
    }
}
