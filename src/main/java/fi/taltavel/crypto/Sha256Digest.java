package fi.taltavel.crypto;

// SHA-256 message digest

public final class Sha256Digest {

    /**
     * SHA-256 round constants, one per round.
     */
    private static final int[] ROUND_CONSTANTS = {1116352408, 1899447441, -1245643825, -373957723, 961987163,
            1508970993, -1841331548, -1424204075, -670586216, 310598401, 607225278, 1426881987, 1925078388,
            -2132889090, -1680079193, -1046744716, -459576895, -272742522, 264347078, 604807628, 770255983,
            1249150122, 1555081692, 1996064986, -1740746414, -1473132947, -1341970488, -1084653625, -958395405,
            -710438585, 113926993, 338241895, 666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051,
            -2117940946, -1838011259, -1564481375, -1474664885, -1035236496, -949202525, -778901479, -694614492,
            -200395387, 275423344, 430227734, 506948616, 659060556, 883997877, 958139571, 1322822218, 1537002063,
            1747873779, 1955562222, 2024104815, -2067236844, -1933114872, -1866530822, -1538233109, -1090935817,
            -965641998};

    private final int[] state = new int[8];
    private final int[] schedule = new int[64];
    private final byte[] buffer = new byte[64];
    private int bufferOffset;
    /**
     * The total is counted in bytes and converted to bits in digest.
     */
    private long byteCount;

    private static int rotateRight(int x, int n) {
        return (x >>> n) | (x << (32 - n));
    }

    private void processBlock() {
        for (int i = 0; i < 16; i++) {
            int j = i << 2;
            schedule[i] = ((buffer[j] & 0xFF) << 24) | ((buffer[j + 1] & 0xFF) << 16) | ((buffer[j + 2] & 0xFF) << 8) | (buffer[j + 3] & 0xFF);
        }
        // Message schedule expansion; arithmetic wraps mod 2^32 as SHA-256 requires.
        for (int i = 16; i < 64; i++) {
            int t = schedule[i - 15];
            int s0 = (t >>> 3) ^ rotateRight(t, 7) ^ rotateRight(t, 18);
            t = schedule[i - 2];
            int s1 = (t >>> 10) ^ rotateRight(t, 17) ^ rotateRight(t, 19);
            schedule[i] = s0 + schedule[i - 16] + schedule[i - 7] + s1;
        }
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];
        int e = state[4];
        int f = state[5];
        int g = state[6];
        int h = state[7];
        for (int round = 0; round < 64; round++) {
            int t1 = h + (rotateRight(e, 6) ^ rotateRight(e, 11) ^ rotateRight(e, 25)) + ((e & f) ^ (~e & g)) + ROUND_CONSTANTS[round] + schedule[round];
            int t2 = (a & b) ^ (a & c) ^ (b & c);
            int t3 = (rotateRight(a, 2) ^ rotateRight(a, 13) ^ rotateRight(a, 22)) + t2;
            h = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t3;
        }
        state[0] = a + state[0];
        state[1] = b + state[1];
        state[2] = c + state[2];
        state[3] = d + state[3];
        state[4] = e + state[4];
        state[5] = f + state[5];
        state[6] = g + state[6];
        state[7] = h + state[7];
    }

    public Sha256Digest() {
        reset();
    }

    /**
     * Copies a running state so a shared prefix can be hashed once and finished in several ways.
     */
    public Sha256Digest(Sha256Digest base) {
        copyFrom(base);
    }

    public void reset() {
        state[0] = 0x6a09e667;
        state[1] = 0xbb67ae85;
        state[2] = 0x3c6ef372;
        state[3] = 0xa54ff53a;
        state[4] = 0x510e527f;
        state[5] = 0x9b05688c;
        state[6] = 0x1f83d9ab;
        state[7] = 0x5be0cd19;
        bufferOffset = 0;
        byteCount = 0L;
    }

    /**
     * The schedule is not copied because processBlock rebuilds it for every block.
     */
    public void copyFrom(Sha256Digest other) {
        for (int i = 0; i < 8; i++) {
            state[i] = other.state[i];
        }
        for (int i = 0; i < 64; i++) {
            buffer[i] = other.buffer[i];
        }
        bufferOffset = other.bufferOffset;
        byteCount = other.byteCount;
    }

    public void digest(byte[] output, int outOff) {
        long bitCount = byteCount << 3;
        buffer[bufferOffset++] = (byte)0x80;
        // The 8-byte length needs bytes 56 to 63; with 56 bytes buffered the 0x80 takes byte 56,
        // so an extra zero-padded block is processed first.
        if (bufferOffset > 56) {
            while (bufferOffset < 64) buffer[bufferOffset++] = 0;
            processBlock();
            bufferOffset = 0;
        }
        while (bufferOffset < 56) buffer[bufferOffset++] = 0;
        // The bit count is written big-endian; for example 3 bytes of input end the block with
        // 0x...0018.
        for (int i = 7; i >= 0; i--) {
            buffer[bufferOffset++] = (byte)(bitCount >>> (i * 8));
        }
        processBlock();
        for (int i = 0; i < 8; i++) {
            int v = state[i];
            output[outOff++] = (byte)(v >>> 24);
            output[outOff++] = (byte)(v >>> 16);
            output[outOff++] = (byte)(v >>> 8);
            output[outOff++] = (byte)v;
        }
        // The digest resets the state, so the same object can hash a new message right away.
        reset();
    }

    public void update(byte[] input, int offset, int length) {
        int copyLen;
        while (length > 0) {
            copyLen = 64 - bufferOffset;
            if (copyLen > length) {
                copyLen = length;
            }
            System.arraycopy(input, offset, buffer, bufferOffset, copyLen);
            bufferOffset += copyLen;
            byteCount += copyLen;
            offset += copyLen;
            length -= copyLen;
            // A block is processed as soon as the buffer fills, so bufferOffset stays below 64
            // between calls and digest can always append the 0x80 byte.
            if (bufferOffset == 64) {
                processBlock();
                bufferOffset = 0;
            }
        }
    }
}
