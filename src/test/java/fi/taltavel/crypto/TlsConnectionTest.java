/*
 * Tests a hand-written TLS client and its crypto parts against one JDK TLS server started for the
 * whole class on a free local port. The AES block cipher and X25519 are checked against fixed
 * known-answer vectors. A full handshake then sends a padded request and checks the echoed reply,
 * and SecureSocket is checked over the same server. Other tests cover refusal by host name or
 * trust, the random source, and a closed port. The client trusts the server only through the
 * trustStore system property that TlsTestServer sets, which one test clears and then restores.
 */
package fi.taltavel.crypto;

import static org.junit.Assert.*;

import app.net.SecureSocket;
import fi.taltavel.util.HexChars;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TlsConnectionTest {
    /**
     * Shared by every test in the class: created in start and closed in stop.
     */
    private static TlsTestServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back with getPort.
        server = new TlsTestServer(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Prefixing "1" keeps leading zero bytes: "0001" becomes 0x10001, toByteArray gives {01, 00,
     * 01}, and dropping the first byte leaves {00, 01}. The input must have an even number of
     * digits so that the prefix fills exactly the first byte.
     */
    private static byte[] hex(String s) {
        byte[] b = new BigInteger("1" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    @Test
    public void aesAndX25519MatchTheStandardVectors() {
        BlockCipher aes = new BlockCipher();
        byte[] out = new byte[16];
        aes.setKey(hex("000102030405060708090a0b0c0d0e0f"), 0);
        aes.encryptBlock(hex("00112233445566778899aabbccddeeff"), 0, out, 0);
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), out); // FIPS 197 C.1

        X25519 x = new X25519();
        // The result array is one byte longer and the output offset is 1, so the call must honour
        // its offset; only bytes 1 to 32 are compared.
        byte[] r = new byte[33];
        // RFC 7748 5.2: the scalar is clamped and the top bit of u is ignored
        x.scalarMult(r, 1, hex("a546e36bf0527c9d3b16154b82465edd62144c0ac1fc5a18506a2244ba449ac4"), 0,
                hex("e6db6867583030db3594c1a424b15f7c726624ec26b3353b10a903a6d0ab1c4c"), 0);
        assertArrayEquals(hex("c3da55379de9c6908e94ea4df28d084f32eccf03491c71f754b4075577a28552"),
                Arrays.copyOfRange(r, 1, 33));
        // RFC 7748 6.1: Alice's public key, then the shared secret from both sides
        byte[] alice = hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a");
        byte[] bob = hex("5dab087e624a8a4b79e17f8b83800ee66f3bb1292618b6fd1c2f8b27ff88e0eb");
        byte[] alicePub = new byte[32], bobPub = new byte[32], s1 = new byte[32], s2 = new byte[32];
        // Each side's public key comes from the base point, and each side's shared secret comes
        // from its own private key with the other's public key, so both secrets must match.
        x.scalarMultBase(alicePub, 0, alice, 0);
        x.scalarMultBase(bobPub, 0, bob, 0);
        assertArrayEquals(hex("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a"), alicePub);
        x.scalarMult(s1, 0, alice, 0, bobPub, 0);
        x.scalarMult(s2, 0, bob, 0, alicePub, 0);
        assertArrayEquals(hex("4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742"), s1);
        assertArrayEquals(s1, s2);
    }

    /**
     * The X-Pad header holds pad 'x' characters, and the head ends with a blank line, which is
     * where the server stops reading.
     */
    private static String request(int pad) {
        char[] filler = new char[pad];
        Arrays.fill(filler, 'x');
        return "GET / HTTP/1.1\r\nHost: localhost\r\nX-Pad: " + new String(filler) + "\r\n\r\n";
    }

    @Test
    public void handshakeAndDataBothWays() throws Exception {
        // 20000 bytes: several 1024-byte records out, two full-size records back
        String req = request(20000);
        // Collects the client's handshake progress; it serves as the failure message and is
        // searched for the Finished check.
        StringBuffer log = new StringBuffer();
        TlsConnection tls = new TlsConnection(log);
        try {
            tls.connect("localhost", server.getPort());
            tls.getOutputStream().write(HexChars.stringToBytes(req));
            InputStream in = tls.getInputStream();
            // One byte is read alone before the bulk read, so single-byte and bulk reads of the
            // decrypted stream are both covered; that is why the expected reply lacks its leading
            // H.
            assertEquals('H', in.read());
            String reply = HexChars.toText(HexChars.readAll(in));
            assertEquals("TTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\nTLS OK\r\n" + req, reply);
            // The server must have received the exact request, so the pieces the client sent were
            // reassembled in order.
            assertEquals(req, server.lastRequest);
            assertTrue(log.toString(), log.indexOf("Server Finished verified") >= 0);
        } finally {
            tls.close();
        }
    }

    @Test
    public void secureSocketIsAJ2meConnectionOverTls() throws Exception {
        SecureSocket socket = new SecureSocket("localhost", server.getPort());
        try {
            socket.openDataOutputStream().write(HexChars.stringToBytes(request(10)));
            String reply = HexChars.toText(HexChars.readAll(socket.openInputStream()));
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK") && reply.endsWith(request(10)));
        } finally {
            socket.close();
        }
    }

    /**
     * Returns null when the handshake succeeds, or the IOException message when it fails; the
     * connection is closed either way.
     */
    private static String refusal(String host) throws Exception {
        TlsConnection tls = new TlsConnection(null);
        try {
            tls.connect(host, server.getPort());
            return null;
        } catch (IOException e) {
            return e.getMessage();
        } finally {
            tls.close();
        }
    }

    @Test
    public void certificateMustBeTrustedAndNameTheHost() throws Exception {
        // The certificate names only localhost, so an IP address is refused on its name even
        // though the certificate is trusted.
        assertEquals("Certificate is not for 127.0.0.1", refusal("127.0.0.1"));
        // Without the property the self-signed certificate is no longer trusted; the finally block
        // restores the property so later tests can still connect.
        String store = System.clearProperty("javax.net.ssl.trustStore");
        try {
            String refused = refusal("localhost");
            assertTrue(refused, refused != null && refused.startsWith("Untrusted certificate"));
        } finally {
            System.setProperty("javax.net.ssl.trustStore", store);
        }
    }

    @Test
    public void randomBytesDifferEachTime() {
        byte[] a = new byte[32], b = new byte[32];
        TlsUtil.fillRandom(a, 0, 32);
        TlsUtil.fillRandom(b, 0, 32);
        // Two independent 32-byte draws should almost never be equal, so equality points to a
        // fixed or repeating generator.
        assertFalse(Arrays.equals(a, b));
    }

    @Test(expected = IOException.class)
    public void nothingListening() throws Exception {
        // A server of its own is stopped at once, so nothing listens on its port and connect must
        // throw IOException.
        TlsTestServer gone = new TlsTestServer(0);
        int port = gone.getPort();
        gone.stop();
        new TlsConnection(null).connect("localhost", port);
    }
}
