package fi.taltavel.crypto;

public final class Pbkdf2 {
    
    // The TLS 1.2 PRF with SHA-256: expands the secret into outLen bytes, each block being
    // HMAC(secret, A(i) + label + seed), with A(1) = HMAC(secret, label + seed) and
    // A(i + 1) = HMAC(secret, A(i)).
    public static void prf(byte[] secret, int offset, int length, String label, byte[] seed, int seedOff, int seedLen, byte[] output, int outOff, int outLen) {
        // The input that follows the first HMAC is the label bytes followed by the seed bytes.
        byte[] labelBytes = TlsUtil.toBytes(label);
        byte[] labelSeed = new byte[labelBytes.length + seedLen];
        System.arraycopy(labelBytes, 0, labelSeed, 0, labelBytes.length);
        System.arraycopy(seed, seedOff, labelSeed, labelBytes.length, seedLen);
        byte[] a = new byte[32];
        byte[] result = new byte[32];

        // A length of 0 for the second part means only labelSeed is hashed to form A(1).
        hmacSha256(secret, offset, length, labelSeed, 0, labelSeed.length, labelSeed, 0, 0, a, 0);
        while (outLen > 0) {
            // Each block yields 32 bytes; for outLen 48 the loop runs twice, copying 32 and then
            // 16 bytes.
            hmacSha256(secret, offset, length, a, 0, a.length, labelSeed, 0, labelSeed.length, result, 0);
            int copyLen;
            if (outLen > 32) copyLen = 32;
            else copyLen = outLen;
            System.arraycopy(result, 0, output, outOff, copyLen);
            outOff += copyLen;
            outLen -= copyLen;
            hmacSha256(secret, offset, length, a, 0, a.length, a, 0, 0, result, 0);
            System.arraycopy(result, 0, a, 0, a.length);
        }
    }

    /**
     * HMAC-SHA256 over a1 followed by a2, writing 32 bytes to dst; either part may be empty by
     * passing length 0.
     */
    public static void hmacSha256(byte[] key, int offset, int length, byte[] a1, int a1off, int a1len, byte[] a2, int a2off, int a2len, byte[] dst, int dstOff) {
        byte[] blockKey = new byte[64];
        byte[] outerBuf = new byte[32];
        // Keys longer than 64 bytes are first hashed to 32 bytes; shorter keys are zero-padded to
        // 64.
        if (length > 64) {
            Sha256Digest sha = new Sha256Digest();
            sha.update(key, offset, length);
            sha.digest(blockKey, 0);
        } else {
            System.arraycopy(key, offset, blockKey, 0, length);
        }
        Sha256Digest hasher = new Sha256Digest();
        for (int i = 0; i < 64; i++) {
            blockKey[i] ^= 0x36;
        }
        hasher.update(blockKey, 0, 64);
        if (a1len != 0) {
            hasher.update(a1, a1off, a1len);
        }
        if (a2len != 0) {
            hasher.update(a2, a2off, a2len);
        }
        // digest resets the hasher, so the same object can compute the outer hash.
        hasher.digest(outerBuf, 0);
        // XOR with 0x36 ^ 0x5C turns the inner pad into the outer pad in place.
        for (int i = 0; i < 64; i++) {
            blockKey[i] ^= (byte)(0x36 ^ 0x5C);
        }
        hasher.update(blockKey, 0, 64);
        hasher.update(outerBuf, 0, 32);
        hasher.digest(dst, dstOff);
    }
}
