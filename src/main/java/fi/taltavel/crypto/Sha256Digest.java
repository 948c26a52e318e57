/*
 * Computes SHA-256 digests incrementally. update fills a 64-byte buffer and compresses it into the
 * eight-word state each time it fills. digest pads the final block, writes the 32-byte result
 * big-endian and resets, so the instance can be reused. Between calls bufferOffset stays between 0
 * and 63, and byteCount counts every byte fed since the last reset. copyFrom and the copy
 * constructor duplicate a partial hash, so one shared prefix can be finished more than one way.
 */
package fi.taltavel.crypto;

// SHA-256 message digest

public final class Sha256Digest {

    private static final int[] ROUND_CONSTANTS = {
            0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
            0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
            0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
            0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
            0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
            0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
            0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
            0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
    };

    private final int[] state = new int[8];
    /**
     * Scratch space that each processBlock call rewrites completely before reading.
     */
    private final int[] schedule = new int[64];
    private final byte[] buffer = new byte[64];
    private int bufferOffset;
    private long byteCount;

    private static int rotateRight(int x, int n) {
        return (x >>> n) | (x << (32 - n));
    }

    /**
     * Compresses the full buffer into state. The first 16 schedule words are the buffer read
     * big-endian, and the rest are expanded from earlier words. Then 64 rounds run on copies of
     * the state, and the results are added back word by word with wrap-around int arithmetic.
     */
    private void processBlock() {
        for (int i = 0; i < 16; i++) {
            int j = i << 2;
            schedule[i] = ((buffer[j] & 0xFF) << 24) | ((buffer[j + 1] & 0xFF) << 16) | ((buffer[j + 2] & 0xFF) << 8) | (buffer[j + 3] & 0xFF);
        }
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

    public Sha256Digest(Sha256Digest base) {
        copyFrom(base);
    }

    public void reset() {
        // These are the SHA-256 initial hash values. The buffer is not cleared, because bytes are
        // always written before they are read.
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

    /**
     * Padding needs the 0x80 byte plus 8 length bytes. With 55 bytes buffered, 0x80 goes at offset
     * 55 and the length fits in the same block. With 56, the offset after 0x80 is 57, so the block
     * is zero-filled and compressed, and the length goes into a second block.
     */
    public void digest(byte[] output, int outOff) {
        long bitCount = byteCount << 3;
        buffer[bufferOffset++] = (byte)0x80;
        if (bufferOffset > 56) {
            while (bufferOffset < 64) buffer[bufferOffset++] = 0;
            processBlock();
            bufferOffset = 0;
        }
        while (bufferOffset < 56) buffer[bufferOffset++] = 0;
        // The bit count fills bytes 56 to 63, most significant byte first.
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
        // Resetting makes the next update start a new message.
        reset();
    }

    /**
     * Each pass copies at most what fills the buffer and compresses whenever it reaches 64 bytes;
     * a length of 0 does nothing.
     */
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
            if (bufferOffset == 64) {
                processBlock();
                bufferOffset = 0;
            }
        }
    }
}
