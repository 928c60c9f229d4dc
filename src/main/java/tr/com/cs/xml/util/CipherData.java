/*
 * Holds a 16-byte IV and a ciphertext as public fields, passed between AesClient and CipherStore.
 */
package tr.com.cs.xml.util;

public class CipherData
{
    public static final String REVISION_ID = "$Id: CipherData.java,v 1.1 2018/07/09 06:33:06 devuser Exp $";

    public byte[] InitializationVector;
    public byte[] CipherText;

    public CipherData()
    {
        InitializationVector = new byte[16];
    }

    public CipherData(int length)
    {
        InitializationVector = new byte[16];
        CipherText = new byte[length];
    }

    /**
     * Copies the first 16 bytes of iv and all of data into new arrays; an iv shorter than 16 bytes
     * throws.
     */
    public CipherData(byte[] iv, byte[] data)
    {
        InitializationVector = new byte[16];
        System.arraycopy(iv, 0, InitializationVector, 0, 16);
        CipherText = new byte[data.length];
        System.arraycopy(data, 0, CipherText, 0, data.length);
    }
}
