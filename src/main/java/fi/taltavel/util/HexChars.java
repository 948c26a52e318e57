package fi.taltavel.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Character, byte and text helpers shared by the TLS, HTTP and UI code.
 */
public class HexChars {

    /**
     * @param value 0 to 15
     * @return the lowercase hexadecimal digit
     */
    public static char hexDigit(int value) {
        return "0123456789abcdef".charAt(value);
    }

    /** UTF-8 bytes of a string. */
    public static byte[] stringToBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /** UTF-8 text of a byte array. */
    public static String toText(byte[] bytes) {
        return decode(bytes, null);
    }

    /** Reads a stream to its end; the stream is left open. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The charset parameter of a Content-Type value, or null when there is none.
     */
    public static String charsetOf(String contentType) {
        if (contentType == null) return null;
        int i = contentType.toLowerCase().indexOf("charset=");
        if (i < 0) return null;
        String charset = contentType.substring(i + 8);
        int end = charset.indexOf(';');
        if (end >= 0) charset = charset.substring(0, end);
        charset = charset.trim();
        if (charset.startsWith("\"") && charset.endsWith("\"") && charset.length() > 1)
            charset = charset.substring(1, charset.length() - 1);
        return charset;
    }

    /**
     * Text of the bytes in the given charset; null means UTF-8.
     */
    public static String decode(byte[] bytes, String charset) {
        try {
            return new String(bytes, charset == null ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }
}
