/*
 * Converts CipherData to and from one Base64 string whose decoded bytes are the 16-byte IV
 * followed by the ciphertext; FormatByteArray is a hex dump helper.
 */
package tr.com.cs.xml.util;

public class CipherStore
{
    public static final String REVISION_ID = "$Id: CipherStore.java,v 1.1 2018/07/09 06:33:06 devuser Exp $";

    /**
     * Same hex dump as AesEncryptor.FormatByteArray: two lower-case digits and a space per byte.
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
        return(sb1.toString());
    }

    /**
     * Rejects an IV whose length is not 16, then Base64-encodes the IV and the ciphertext
     * separately and joins the two strings.
     */
    public String SaveBase64(CipherData data)
    {
        if (data.InitializationVector.length != 16)
        throw new RuntimeException("Invalid IV length");

        String encoded =
          Base64.encode(data.InitializationVector) +
          Base64.encode(data.CipherText);
        return encoded;
    }

    /**
     * After decoding, bytes 0 to 15 become the IV and the rest the ciphertext: 48 decoded bytes
     * give 32 bytes of ciphertext. Fewer than 16 bytes throw ArrayIndexOutOfBoundsException, and
     * exactly 16 give an empty ciphertext.
     */
    public CipherData LoadBase64(String encoded)
            throws Exception
    {
        byte[] decodedData = Base64.decode(encoded, true);
        CipherData data=new CipherData();
        if (data.InitializationVector.length != 16)
        throw new RuntimeException("Invalid IV length");
        for (int i=0; i < 16; i++)
        data.InitializationVector[i] = decodedData[i];
        int length = decodedData.length - 16;
        data.CipherText=new byte[length];
        for (int i = 16; i < decodedData.length; i++)
        data.CipherText[i - 16] = decodedData[i];
        return data;
    }
}
