package tr.com.cs.xml.util;

public class StringUtils
{
    /**
     * True for null, empty or white space only.
     */
    public static boolean checkStringEmpty(String value)
    {
        // trim() drops only characters up to U+0020, so a string holding just a non-breaking space
        // counts as not empty.
        return value == null || value.trim().isEmpty();
    }
}
