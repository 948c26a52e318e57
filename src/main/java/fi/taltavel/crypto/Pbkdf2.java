package fi.taltavel.crypto;

public final class Pbkdf2 {
    
    // Expands the key into outLen bytes: each block is HMAC(key, A(i) + salt + rounds), with
    // A(1) = HMAC(key, salt + rounds) and A(i + 1) = HMAC(key, A(i)).
    public static void pbkdf2(byte[] password, int offset, int length, String salt, byte[] rounds, int roundsOff, int roundsLen, byte[] output, int outOff, int outLen) {
        // The input that follows the first HMAC is the salt bytes followed by the rounds bytes.
        byte[] saltBytes = TlsUtil.toBytes(salt);
        byte[] u = new byte[saltBytes.length + roundsLen];
        System.arraycopy(saltBytes, 0, u, 0, saltBytes.length);
        System.arraycopy(rounds, roundsOff, u, saltBytes.length, roundsLen);
        byte[] temp = new byte[32];
        byte[] result = new byte[32];

        // A length of 0 for the second part means only u is hashed to form A(1).
        hmacSha256(password, offset, length, u, 0, u.length, u, 0, 0, temp, 0);
        while (outLen > 0) {
            // Each block yields 32 bytes; for outLen 48 the loop runs twice, copying 32 and then
            // 16 bytes.
            hmacSha256(password, offset, length, temp, 0, temp.length, u, 0, u.length, result, 0);
            int copyLen;
            if (outLen > 32) copyLen = 32;
            else copyLen = outLen;
            System.arraycopy(result, 0, output, outOff, copyLen);
            outOff += copyLen;
            outLen -= copyLen;
            hmacSha256(password, offset, length, temp, 0, temp.length, temp, 0, 0, result, 0);
            System.arraycopy(result, 0, temp, 0, temp.length);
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
