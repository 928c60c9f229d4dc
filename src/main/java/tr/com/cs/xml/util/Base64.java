package tr.com.cs.xml.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 (standard alphabet, with padding) for the signer and the cipher store.
 */
public class Base64
{
    public static String encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * With lineBreaks the output is broken into MIME lines of 76 characters.
     */
    public static String encodeToString(byte[] data, boolean lineBreaks)
    {
        return lineBreaks ? java.util.Base64.getMimeEncoder().encodeToString(data) : encode(data);
    }

    /**
     * With concatenated, the text may be several padded pieces one after another (as CipherStore
     * writes the IV and the ciphertext); they are decoded in turn and joined.
     */
    public static byte[] decode(String data, boolean concatenated)
    {
        if (!concatenated)
            return java.util.Base64.getDecoder().decode(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Splits after each run of '=' that a non-'=' character follows, e.g. "AAA=BBBB" gives
        // "AAA=" and "BBBB". A piece without padding stays joined to the next, which still decodes
        // alike because it ends on a full 4-character group.
        for (String piece : data.split("(?<==)(?=[^=])"))
            out.writeBytes(java.util.Base64.getDecoder().decode(piece));
        return out.toByteArray();
    }
}
