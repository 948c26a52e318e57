package fi.taltavel.crypto;

/**
 * X25519 Diffie-Hellman (RFC 7748). Field elements are 16 limbs of 16 bits, little-endian, held in
 * longs so products and sums need no carry until the end of a multiplication.
 */
public final class X25519 {

    private static final long[] A24 = {0xDB41, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // 121665

    /**
     * Writes the public value of scalar: the multiple of the base point u = 9.
     */
    public void scalarMultBase(byte[] out, int outOff, byte[] scalar, int scalarOff) {
        byte[] base = new byte[32];
        base[0] = 9;
        scalarMult(out, outOff, scalar, scalarOff, base, 0);
    }

    /**
     * Writes the 32-byte u-coordinate of scalar times the point u, clamping the scalar and masking
     * the top bit of u as RFC 7748 does.
     */
    public void scalarMult(byte[] out, int outOff, byte[] scalar, int scalarOff, byte[] point, int pointOff) {
        byte[] z = new byte[32];
        System.arraycopy(scalar, scalarOff, z, 0, 32);
        z[31] = (byte)((z[31] & 127) | 64);
        z[0] &= (byte)248;
        long[] x = unpack(point, pointOff);
        long[] a = new long[16], b = new long[16], c = new long[16], d = new long[16];
        long[] e = new long[16], f = new long[16];
        System.arraycopy(x, 0, b, 0, 16);
        a[0] = 1;
        d[0] = 1;
        // Montgomery ladder: (a:c) and (b:d) are the projective points k*u and (k+1)*u.
        for (int i = 254; i >= 0; i--) {
            int bit = (z[i >>> 3] >>> (i & 7)) & 1;
            swap(a, b, bit);
            swap(c, d, bit);
            add(e, a, c);
            sub(a, a, c);
            add(c, b, d);
            sub(b, b, d);
            mul(d, e, e);
            mul(f, a, a);
            mul(a, c, a);
            mul(c, b, e);
            add(e, a, c);
            sub(a, a, c);
            mul(b, a, a);
            sub(c, d, f);
            mul(a, c, A24);
            add(a, a, d);
            mul(c, c, a);
            mul(a, d, f);
            mul(d, b, x);
            mul(b, e, e);
            swap(a, b, bit);
            swap(c, d, bit);
        }
        invert(c);
        mul(a, a, c);
        pack(out, outOff, a);
    }

    private static long[] unpack(byte[] in, int off) {
        long[] o = new long[16];
        for (int i = 0; i < 16; i++) {
            o[i] = (in[off + 2 * i] & 0xFF) + ((long)(in[off + 2 * i + 1] & 0xFF) << 8);
        }
        o[15] &= 0x7FFF;
        return o;
    }

    private static void carry(long[] o) {
        for (int i = 0; i < 16; i++) {
            o[i] += 1L << 16;
            long c = o[i] >> 16;
            if (i < 15) {
                o[i + 1] += c - 1;
            } else {
                // 2^256 = 38 modulo 2^255 - 19
                o[0] += 38 * (c - 1);
            }
            o[i] -= c << 16;
        }
    }

    /**
     * Swaps p and q when bit is 1, without a branch on the bit.
     */
    private static void swap(long[] p, long[] q, int bit) {
        long mask = -bit;
        for (int i = 0; i < 16; i++) {
            long t = mask & (p[i] ^ q[i]);
            p[i] ^= t;
            q[i] ^= t;
        }
    }

    /**
     * Writes the fully reduced value, subtracting p = 2^255 - 19 up to twice.
     */
    private static void pack(byte[] out, int off, long[] n) {
        long[] t = new long[16];
        long[] m = new long[16];
        System.arraycopy(n, 0, t, 0, 16);
        carry(t);
        carry(t);
        carry(t);
        for (int j = 0; j < 2; j++) {
            m[0] = t[0] - 0xFFED;
            for (int i = 1; i < 15; i++) {
                m[i] = t[i] - 0xFFFF - ((m[i - 1] >> 16) & 1);
                m[i - 1] &= 0xFFFF;
            }
            m[15] = t[15] - 0x7FFF - ((m[14] >> 16) & 1);
            int borrow = (int)((m[15] >> 16) & 1);
            m[14] &= 0xFFFF;
            swap(t, m, 1 - borrow);
        }
        for (int i = 0; i < 16; i++) {
            out[off + 2 * i] = (byte)t[i];
            out[off + 2 * i + 1] = (byte)(t[i] >> 8);
        }
    }

    private static void add(long[] o, long[] a, long[] b) {
        for (int i = 0; i < 16; i++) o[i] = a[i] + b[i];
    }

    private static void sub(long[] o, long[] a, long[] b) {
        for (int i = 0; i < 16; i++) o[i] = a[i] - b[i];
    }

    private static void mul(long[] o, long[] a, long[] b) {
        long[] t = new long[31];
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                t[i + j] += a[i] * b[j];
            }
        }
        for (int i = 0; i < 15; i++) {
            t[i] += 38 * t[i + 16];
        }
        System.arraycopy(t, 0, o, 0, 16);
        carry(o);
        carry(o);
    }

    /**
     * Replaces o by its inverse, o^(p - 2).
     */
    private static void invert(long[] o) {
        long[] c = new long[16];
        System.arraycopy(o, 0, c, 0, 16);
        for (int a = 253; a >= 0; a--) {
            mul(c, c, c);
            if (a != 2 && a != 4) {
                mul(c, c, o);
            }
        }
        System.arraycopy(c, 0, o, 0, 16);
    }
}
