package fi.taltavel.crypto;

/**
 * AES-128 block encryption (FIPS 197); only the forward direction, which GCM needs.
 */
public final class BlockCipher {

    private static final byte[] SBOX = new byte[256];

    static {
        // Walks GF(2^8) with the generator 3: p runs over all nonzero elements and q over their
        // inverses, and the affine transform of q gives the S-box entry for p.
        int p = 1, q = 1;
        do {
            p = (p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
            q ^= q << 1;
            q ^= q << 2;
            q ^= q << 4;
            q &= 0xFF;
            if ((q & 0x80) != 0) q ^= 0x09;
            int x = q ^ rotateLeft(q, 1) ^ rotateLeft(q, 2) ^ rotateLeft(q, 3) ^ rotateLeft(q, 4);
            SBOX[p] = (byte)(x ^ 0x63);
        } while (p != 1);
        SBOX[0] = 0x63;
    }

    private final byte[] roundKeys = new byte[176];
    private final byte[] state = new byte[16];
    private final byte[] shifted = new byte[16];

    private static int rotateLeft(int x, int n) {
        return ((x << n) | (x >>> (8 - n))) & 0xFF;
    }

    private static int xtime(int x) {
        return ((x << 1) ^ ((x & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
    }

    /**
     * Expands a 16-byte key into the 11 round keys.
     */
    public void setKey(byte[] key, int off) {
        System.arraycopy(key, off, roundKeys, 0, 16);
        int rcon = 1;
        for (int i = 16; i < 176; i += 4) {
            int t0 = roundKeys[i - 4] & 0xFF, t1 = roundKeys[i - 3] & 0xFF;
            int t2 = roundKeys[i - 2] & 0xFF, t3 = roundKeys[i - 1] & 0xFF;
            if ((i & 15) == 0) {
                // RotWord, SubWord and the round constant
                int first = t0;
                t0 = (SBOX[t1] & 0xFF) ^ rcon;
                t1 = SBOX[t2] & 0xFF;
                t2 = SBOX[t3] & 0xFF;
                t3 = SBOX[first] & 0xFF;
                rcon = xtime(rcon);
            }
            roundKeys[i] = (byte)(roundKeys[i - 16] ^ t0);
            roundKeys[i + 1] = (byte)(roundKeys[i - 15] ^ t1);
            roundKeys[i + 2] = (byte)(roundKeys[i - 14] ^ t2);
            roundKeys[i + 3] = (byte)(roundKeys[i - 13] ^ t3);
        }
    }

    /**
     * Encrypts one 16-byte block; input and output may be the same range.
     */
    public void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        for (int i = 0; i < 16; i++) {
            state[i] = (byte)(in[inOff + i] ^ roundKeys[i]);
        }
        for (int round = 1; round <= 10; round++) {
            // SubBytes and ShiftRows; byte i is row i & 3 of column i >> 2, and row r moves left
            // by r columns.
            for (int i = 0; i < 16; i++) {
                shifted[i] = SBOX[state[(i + 4 * (i & 3)) & 15] & 0xFF];
            }
            for (int c = 0; c < 16; c += 4) {
                int a0 = shifted[c] & 0xFF, a1 = shifted[c + 1] & 0xFF;
                int a2 = shifted[c + 2] & 0xFF, a3 = shifted[c + 3] & 0xFF;
                if (round == 10) {
                    // the last round has no MixColumns
                    state[c] = (byte)a0;
                    state[c + 1] = (byte)a1;
                    state[c + 2] = (byte)a2;
                    state[c + 3] = (byte)a3;
                } else {
                    int all = a0 ^ a1 ^ a2 ^ a3;
                    state[c] = (byte)(a0 ^ all ^ xtime(a0 ^ a1));
                    state[c + 1] = (byte)(a1 ^ all ^ xtime(a1 ^ a2));
                    state[c + 2] = (byte)(a2 ^ all ^ xtime(a2 ^ a3));
                    state[c + 3] = (byte)(a3 ^ all ^ xtime(a3 ^ a0));
                }
            }
            for (int i = 0; i < 16; i++) {
                state[i] ^= roundKeys[16 * round + i];
            }
        }
        System.arraycopy(state, 0, out, outOff, 16);
    }
}
