package fi.taltavel.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Random;

import fi.taltavel.util.HexChars;

/**
 * Small byte and diagnostic helpers shared by TLS classes.
 */
public final class TlsUtil {
    /**
     * Reads one byte or fails if the stream has ended.
     *
     * @param in stream to read
     * @return unsigned byte value
     * @throws IOException if no byte can be read
     */
    public static int readByte(InputStream in) throws IOException {
        int b = in.read();

        if (b < 0) {
            throw new IOException("Unexpected EOF");
        }

        return b;
    }

    /**
     * Formats the low 16 bits as four hexadecimal digits.
     *
     * @param value value to format
     * @return four-character hexadecimal string
     */
    public static String toHex4(int value) {
        char[] out = new char[4];
        out[0] = HexChars.hexDigit((value >>> 12) & 0x0F);
        out[1] = HexChars.hexDigit((value >>> 8) & 0x0F);
        out[2] = HexChars.hexDigit((value >>> 4) & 0x0F);
        out[3] = HexChars.hexDigit(value & 0x0F);
        return new String(out);
    }

    /**
     * Accumulates partial InputStream reads until the requested byte count
     * is present.
     *
     * @param input stream to read from
     * @param buf destination array
     * @param off destination offset
     * @param len number of bytes required
     * @throws IOException if the stream ends early
     */
    public static void readFully(InputStream input, byte[] buf,
            int off, int len) throws IOException {
        while (len > 0) {
            int n = input.read(buf, off, len);

            if (n < 0) {
                throw new IOException("Unexpected EOF");
            }
            if (n == 0) {
                continue;
            }

            off += n;
            len -= n;
        }
    }

    /**
     * Appends one diagnostic line without letting handshake traces grow without
     * bound.
     *
     * @param log optional log buffer
     * @param text log line to append
     */
    public static void appendLine(StringBuffer log, String text) {
        if (log != null && log.length() <= 4096) {
            log.append(text);
            log.append('\n');
        }
    }

    /**
     * Appends one byte range as hex.
     *
     * @param log optional log buffer
     * @param name label to print before the value
     * @param buf source byte array
     * @param off first byte to format
     * @param len number of bytes to format
     */
    public static void appendHex(StringBuffer log, String name, byte[] buf,
            int off, int len) {
        if (log == null || log.length() > 4096) {
            return;
        }

        log.append(name);
        log.append(": ");

        for (int i = 0; i < len; ++i) {
            int b = buf[off + i] & 0xFF;

            log.append(HexChars.hexDigit((b >>> 4) & 0x0F));
            log.append(HexChars.hexDigit(b & 0x0F));
        }

        log.append('\n');
    }

    /**
     * Stores one unsigned 16-bit value in big-endian order.
     *
     * @param buf destination array
     * @param off destination offset
     * @param v value to write
     */
    public static void writeShort(byte[] buf, int off, int v) {
        buf[off] = (byte) (v >>> 8);
        buf[off + 1] = (byte) v;
    }

    /**
     * Stores one 64-bit value in big-endian order. TLS uses this form for both
     * the explicit GCM nonce and the implicit sequence number in AAD.
     *
     * @param buf destination array
     * @param off destination offset
     * @param vv value to write
     */
    public static void writeLong(byte[] buf, int off, long vv) {
        for (int i = 7; i >= 0; --i) {
            buf[off + i] = (byte) vv;
            vv >>>= 8;
        }
    }

    /**
     * Converts each character to its low byte.
     *
     * @param s ASCII server name
     * @return byte representation of the name
     */
    public static byte[] toBytes(String s) {
        byte[] out = new byte[s.length()];

        for (int i = 0; i < out.length; ++i) {
            out[i] = (byte) s.charAt(i);
        }

        return out;
    }

    /**
     * Reads one unsigned 16-bit value from a stream.
     *
     * @param input stream to read
     * @return value in the range 0 to 65535
     * @throws IOException if either byte cannot be read
     */
    public static int readUnsignedShort(InputStream input) throws IOException {
        int a1 = readByte(input);
        int a0 = readByte(input);

        return (a1 << 8) | a0;
    }

    /**
     * Stores one 24-bit TLS length in big-endian order.
     *
     * @param buf destination array
     * @param off destination offset
     * @param v value to write
     */
    public static void write24(byte[] buf, int off, int v) {
        buf[off] = (byte) (v >>> 16);
        buf[off + 1] = (byte) (v >>> 8);
        buf[off + 2] = (byte) v;
    }

    /**
     * Fills a range with cryptographically strong random bytes from
     * SecureRandom.
     *
     * @param buf destination array
     * @param off first byte to fill
     * @param len number of bytes to fill
     */
    public static void fillRandom(byte[] buf, int off, int len) {
        int bits = 0;
        Random random = new SecureRandom();

        for (int i = 0; i < len; ++i) {
            if ((i & 3) == 0) {
                bits = random.nextInt();
            }

            buf[off + i] = (byte) bits;
            bits >>>= 8;
        }
    }

    /**
     * Checks the complete byte range without branching on secret values. The
     * result accumulates nonzero bytes instead of returning at the first one.
     *
     * @param buf array containing the secret
     * @param off first byte to inspect
     * @param len number of bytes to inspect
     * @return {@code true} when all inspected bytes are zero
     */
    public static boolean isZero(byte[] buf, int off, int len) {
        int r = 0;

        for (int i = 0; i < len; ++i) {
            r |= buf[off + i] & 0xFF;
        }

        return r == 0;
    }
}
