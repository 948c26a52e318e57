/*
 * Encrypts or decrypts a buffer in place in Galois/Counter Mode and produces or checks a 16-byte
 * tag. setKey must run first, because it loads the key into aes and derives hashKey. Each call
 * builds the initial counter block from a 12-byte nonce and XORs keystream from the following
 * counter values into the data. It then runs GHASH over the AAD, the ciphertext and a lengths
 * block. The tag is that hash XORed with the encrypted initial counter. All working buffers are
 * shared fields, so one instance cannot serve two calls at once.
 */
package fi.taltavel.crypto;

public final class GcmCipher {

    private final BlockCipher aes = new BlockCipher();
    /**
     * Hash subkey, the block cipher's encryption of an all-zero block, which setKey sets and
     * gfMultiply reads.
     */
    private final byte[] hashKey = new byte[16];
    private final byte[] ghashState = new byte[16];
    private final byte[] counterBlock = new byte[16];
    private final byte[] keystream = new byte[16];
    private final byte[] block = new byte[16];
    private final byte[] iv = new byte[16];

    /**
     * Replaces target with target times hashKey in GF(2^128), in GCM bit order, where bit 0 is the
     * top bit of byte 0. For each set bit of target, the current multiple of hashKey is XORed into
     * result, and the multiple is then shifted one place right, which multiplies it by x.
     */
    private void gfMultiply(byte[] target) {
        byte[] result = new byte[16];
        byte[] shifted = new byte[16];
        System.arraycopy(hashKey, 0, shifted, 0, 16);
        for (int i = 0; i < 128; i++) {
            if (((target[i >>> 3] >>> (7 - (i & 7))) & 1) != 0) {
                for (int j = 0; j < 16; j++) {
                    result[j] ^= shifted[j];
                }
            }
            int lowBit = shifted[15] & 1;
            shiftRight(shifted);
            if (lowBit != 0) {
                // The GCM reduction constant, applied when a set bit is shifted out of the right
                // end.
                shifted[0] ^= (byte) 0xE1;
            }
        }
        System.arraycopy(result, 0, target, 0, 16);
    }

    /**
     * Absorbs input 16 bytes at a time, and a short last chunk is zero-padded. For example, 20
     * bytes give one full block and then 4 bytes plus 12 zeros.
     */
    private void ghashUpdate(byte[] input, int off, int len) {
        int chunk;
        while (len > 0) {
            if (len > 16) {
                chunk = 16;
            } else {
                chunk = len;
            }
            for (int i = 0; i < 16; i++) block[i] = 0;
            for (int i = 0; i < chunk; i++) block[i] = input[off + i];
            xorBlock(ghashState, block);
            gfMultiply(ghashState);
            off += chunk;
            len -= chunk;
        }
    }

    /**
     * AAD and text are padded separately, so the text always starts on a fresh block. The bit
     * lengths then go in as two big-endian 64-bit values.
     */
    private void ghashFinish(byte[] aad, int aadOff, int aadLen, byte[] text, int textOff, int len) {
        for (int i = 0; i < 16; i++) ghashState[i] = 0;
        ghashUpdate(aad, aadOff, aadLen);
        ghashUpdate(text, textOff, len);
        for (int i = 0; i < 16; i++) block[i] = 0;
        // The length is widened to long before shifting so large lengths do not overflow; 13 AAD
        // bytes give 104.
        putLong(block, 0, ((long)aadLen << 3));
        putLong(block, 8, ((long)len << 3));
        xorBlock(ghashState, block);
        gfMultiply(ghashState);
    }

    private static void putLong(byte[] dest, int off, long val) {
        for (int i = 7; i >= 0; i--) {
            dest[off + i] = (byte)val;
            val >>>= 8;
        }
    }

    private static void xorBlock(byte[] a, byte[] b) {
        for (int i = 0; i < 16; i++) {
            a[i] ^= b[i];
        }
    }

    /**
     * Shifts the 16 bytes right by one bit as one big-endian 128-bit value. The bit leaving byte
     * 15 is dropped, so gfMultiply reads it first.
     */
    private static void shiftRight(byte[] b) {
        int carry = 0;
        for (int i = 0; i < 16; i++) {
            int nextCarry = b[i] & 0xFF;
            b[i] = (byte)((carry << 7) | (nextCarry >>> 1));
            carry = nextCarry & 1;
        }
    }

    /**
     * The initial counter block is the 12 nonce bytes followed by a big-endian 32-bit value of 1.
     * The field iv keeps it for masking the tag, while counterBlock is stepped for the keystream.
     */
    private void setIv(byte[] nonce, int off) {
        for (int i = 0; i < 12; i++) {
            iv[i] = nonce[off + i];
        }
        iv[12] = 0;
        iv[13] = 0;
        iv[14] = 0;
        iv[15] = 1;
        System.arraycopy(iv, 0, counterBlock, 0, 16);
    }

    /**
     * Adds one to the last four bytes as a big-endian counter, carrying only on wrap to zero. The
     * nonce bytes are never touched, so the counter wraps modulo 2^32.
     */
    private static void incrementCounter(byte[] counter) {
        for (int i = 15; i >= 12; i--) {
            counter[i]++;
            if (counter[i] != 0) {
                break;
            }
        }
    }

    public void setKey(byte[] key, int off) {
        aes.setKey(key, off);
        for (int i = 0; i < 16; i++) block[i] = 0;
        aes.encryptBlock(block, 0, hashKey, 0);
    }

    public void encrypt(byte[] iv, int iv_offset, byte[] aad, int aad_offset, int aad_len, byte[] plaintext, int offset, int len, byte[] auth_tag, int tag_offset) {
        setIv(iv, iv_offset);
        incrementCounter(counterBlock);
        int chunk;
        int remaining = len, offset2 = offset;

        while (remaining > 0) {
            aes.encryptBlock(counterBlock, 0, keystream, 0);
            if (remaining > 16) {
                chunk = 16;
            } else {
                chunk = remaining;
            }
            for (int i = 0; i < chunk; i++) {
                plaintext[offset2 + i] ^= keystream[i];
            }
            remaining -= chunk;
            incrementCounter(counterBlock);
            offset2 += chunk;
        }
        // The loop has already overwritten the plaintext with ciphertext, so GHASH reads
        // ciphertext from the same range.
        ghashFinish(aad, aad_offset, aad_len, plaintext, offset, len);
        // this.iv is the field holding the initial counter block, not the nonce parameter.
        aes.encryptBlock(this.iv, 0, keystream, 0);
        for (int i = 0; i < 16; i++) {
            auth_tag[tag_offset + i] = (byte)(keystream[i] ^ ghashState[i]);
        }
    }

    public boolean decryptVerify(byte[] iv, int iv_offset, byte[] aad, int aad_offset, int aad_len, byte[] ciphertext, int offset, int len, byte[] auth_tag, int tag_offset) {
        setIv(iv, iv_offset);
        // The tag is checked over the ciphertext before any byte is decrypted, so on failure the
        // buffer is left unchanged.
        ghashFinish(aad, aad_offset, aad_len, ciphertext, offset, len);
        aes.encryptBlock(this.iv, 0, keystream, 0);
        int diff = 0;
        // Differences are ORed over all 16 bytes with no early exit.
        for (int i = 0; i < 16; i++) {
            diff |= (keystream[i] ^ ghashState[i] ^ auth_tag[tag_offset + i]) & 0xFF;
        }
        if (diff != 0) {
            return false;
        }
        incrementCounter(counterBlock);
        int chunk;
        while (len > 0) {
            aes.encryptBlock(counterBlock, 0, keystream, 0);

            if (len > 16) chunk = 16;
            else chunk = len;

            for (int i = 0; i < chunk; i++) {
                ciphertext[offset + i] ^= keystream[i];
            }
            offset += chunk;
            len -= chunk;
            incrementCounter(counterBlock);
        }
        return true;
    }
}
