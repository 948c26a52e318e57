package fi.taltavel.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS 1.2 client connection supporting only TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256.
 */
public final class TlsConnection {
    private static final int MAX_HANDSHAKE_BODY = 512;
    private static final int MAX_RECORD = 16384;

    private static final int TYPE_HELLO = 2;
    private static final int TYPE_CERTIFICATE = 11;
    private static final int TYPE_SERVER_KEY_EXCHANGE = 12;
    private static final int TYPE_SERVER_HELLO_DONE = 14;
    private static final int TYPE_CLIENT_KEY_EXCHANGE = 16;
    private static final int TYPE_FINISHED = 20;

    private static final int CC_ALERT = 21;
    private static final int CC_HANDSHAKE = 22;
    private static final int CC_APPLICATION = 23;

    private final StringBuffer log;
    private SocketConnection socket;
    private InputStream rawIn;
    private OutputStream out;

    private final GcmCipher clientCipher = new GcmCipher();
    private final GcmCipher serverCipher = new GcmCipher();
    private final Sha256Digest transcript = new Sha256Digest();
    private final X25519 x25519 = new X25519();

    private final byte[] clientRandom = new byte[32];
    private final byte[] serverRandom = new byte[32];
    private final byte[] serverPublicKey = new byte[32];
    private final byte[] clientPrivateKey = new byte[32];
    private final byte[] clientPublicKey = new byte[32];
    private final byte[] sharedSecret = new byte[32];
    private final byte[] masterSecret = new byte[48];
    private final byte[] keyBlock = new byte[40];
    private final byte[] clientIv = new byte[4];
    private final byte[] serverIv = new byte[4];
    private PublicKey serverKey;

    // room for the explicit nonce and the GCM tag
    private final byte[] recordBuffer = new byte[MAX_RECORD + 24];
    private final byte[] discardBuffer = new byte[128];

    private int recordRemaining;
    private long readSeq;
    private long writeSeq;
    private boolean peerClosed;
    private int readOffset;
    private int readAvailable;
    private SourceInputStream inputStream;
    private TlsOutputStream outputStream;

    /**
     * Creates a TLS client that optionally records diagnostic protocol details.
     *
     * @param log optional diagnostic log, may be {@code null}
     */
    public TlsConnection(StringBuffer log) {
        this.log = log;
    }

    /**
     * Opens the socket, completes the TLS handshake and prepares encrypted I/O.
     *
     * @param host host name used in the SNI extension
     * @param port server port
     * @throws IOException if the socket, handshake or authentication fails
     */
    public void connect(String host, int port) throws IOException {
        peerClosed = false;
        serverKey = null;
        readOffset = 0;
        readAvailable = 0;

        generateKeyPair();

        String url = "socket://" + host + ":" + port;

        log("Connecting");
        socket = (SocketConnection) Connector.open(url,
            Connector.READ_WRITE);

        rawIn = socket.openInputStream();
        out = socket.openOutputStream();

        log("TCP connected");

        transcript.reset();

        sendClientHello(host);
        readHandshake(host);
        computeSharedSecret();
        sendClientKeyExchange();
        deriveKeys();
        sendChangeCipherSpec();
        sendClientFinished();
        readServerFinished();

        log("TLS CONNECTED");
    }

    /**
     * Returns an InputStream that decrypts only TLS application-data records.
     *
     * @return lazily-created input stream
     */
    public InputStream getInputStream() {
        if (inputStream == null) {
            inputStream = new SourceInputStream(this);
        }

        return inputStream;
    }

    /**
     * Sends encrypted application data, splitting payloads into records of at
     * most 1024 plaintext bytes.
     *
     * @param data source byte array
     * @param off first byte to send
     * @param len number of bytes to send
     * @throws IOException if encryption or socket writing fails
     */
    public synchronized void write(byte[] data, int off, int len)
            throws IOException {
        while (len > 0) {
            int outLen = len;

            if (outLen > 1024) {
                outLen = 1024;
            }

            writeRecord(CC_APPLICATION, data, off, outLen);

            off += outLen;
            len -= outLen;
        }
    }

    /**
     * Returns an OutputStream that sends encrypted application data.
     *
     * @return lazily-created output stream
     */
    public OutputStream getOutputStream() {
        if (outputStream == null) {
            outputStream = new TlsOutputStream(this);
        }

        return outputStream;
    }

    /**
     * Returns a single unsigned byte of decrypted application data.
     *
     * @return value in the range 0 to 255, or -1 after a close notify and
     *         drained record
     * @throws IOException on TLS failure
     */
    public int readOne() throws IOException {
        while (readAvailable <= 0) {
            if (peerClosed) {
                return -1;
            }

            int h = readEncryptedRecord();
            int type = recordType(h);
            int len = recordLength(h);

            if (type == CC_APPLICATION) {
                if (len == 0) {
                    continue;
                }
                readOffset = 0;
                readAvailable = len;
            } else if (type == CC_ALERT) {
                handleAlert(recordBuffer, len);
            } else if (type == CC_HANDSHAKE) {
                log("Ignored handshake record len " + len);
            } else {
                log("Ignored TLS record type " + type);
            }
        }

        int r = recordBuffer[readOffset] & 0xFF;

        ++readOffset;
        --readAvailable;

        if (readAvailable == 0) {
            readOffset = 0;
        }

        return r;
    }

    /**
     * Returns the number of decrypted bytes buffered and available without
     * decrypting another record.
     *
     * @return available byte count
     */
    public int available() {
        return readAvailable;
    }

    /**
     * Flushes the socket output stream if it is open.
     *
     * @throws IOException if flushing fails
     */
    public void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    /**
     * Bulk read of decrypted application data. It preserves any partial
     * record, returns -1 after a clean close, and skips handshake and unknown
     * records.
     *
     * @param buf destination buffer
     * @param off first destination index
     * @param len maximum byte count
     * @return bytes copied or -1 for EOF
     * @throws IOException on socket, authentication or protocol failure
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        if (buf == null) {
            throw new NullPointerException();
        }

        if (off < 0 || len < 0 || off > buf.length - len) {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0) {
            return 0;
        }

        while (readAvailable <= 0) {
            if (peerClosed) {
                return -1;
            }

            int h = readEncryptedRecord();

            int type = recordType(h);
            int rlen = recordLength(h);

            if (type == CC_APPLICATION) {
                if (rlen == 0) {
                    continue;
                }
                else {
                    readOffset = 0;
                    readAvailable = rlen;
                    break;
                }
            } else if (type == CC_ALERT) {
                handleAlert(recordBuffer, rlen);
            } else if (type == CC_HANDSHAKE) {
                log("Ignored handshake record len "
                    + rlen);
            } else {
                log("Ignored TLS record type "
                    + type);
            }
        }

        if (len > readAvailable) {
            len = readAvailable;
        }

        System.arraycopy(recordBuffer,
            readOffset, buf, off, len);

        readOffset += len;
        readAvailable -= len;

        if (readAvailable == 0) {
            readOffset = 0;
        }

        return len;
    }

    /**
     * Closes the socket and its streams. Individual cleanup failures are
     * ignored.
     */
    public void close() {
        try { rawIn.close(); } catch (Exception e) {}
        try { out.close(); } catch (Exception e) {}
        try { socket.close(); } catch (Exception e) {}
    }

    /**
     * Sends the ClientHello: cipher suite 0xC02B, null compression and the
     * server_name, supported_groups (X25519), signature_algorithms
     * (0x0403) and ec_point_formats (uncompressed) extensions.
     *
     * @param host server host name
     * @throws IOException if the buffered record cannot be written
     */
    private void sendClientHello(String host) throws IOException {
        byte[] buf = new byte[512];
        int index = 0;

        buf[index++] = CC_HANDSHAKE;
        buf[index++] = 3;
        buf[index++] = 1;
        index += 2;

        // ClientHello
        buf[index++] = 1;
        index += 3;

        buf[index++] = 3;
        buf[index++] = 3;

        TlsUtil.fillRandom(clientRandom, 0, 32);
        System.arraycopy(clientRandom, 0, buf, index, 32);
        index += 32;

        buf[index++] = 0;

        TlsUtil.writeShort(buf, index, 2);
        index += 2;
        TlsUtil.writeShort(buf, index, 0xC02B);
        index += 2;

        buf[index++] = 1;
        buf[index++] = 0;

        int extLenPos = index;
        index += 2;

        byte[] hostBytes = TlsUtil.toBytes(host);

        TlsUtil.writeShort(buf, index, 0x0000);
        index += 2;
        TlsUtil.writeShort(buf, index, hostBytes.length + 5);
        index += 2;
        TlsUtil.writeShort(buf, index, hostBytes.length + 3);
        index += 2;
        buf[index++] = 0;
        TlsUtil.writeShort(buf, index, hostBytes.length);
        index += 2;
        System.arraycopy(hostBytes, 0, buf, index, hostBytes.length);
        index += hostBytes.length;

        TlsUtil.writeShort(buf, index, 0x000A);
        index += 2;
        TlsUtil.writeShort(buf, index, 4);
        index += 2;
        TlsUtil.writeShort(buf, index, 2);
        index += 2;
        TlsUtil.writeShort(buf, index, 0x001D);
        index += 2;
        TlsUtil.writeShort(buf, index, 0x000D);
        index += 2;
        TlsUtil.writeShort(buf, index, 4);
        index += 2;
        TlsUtil.writeShort(buf, index, 2);
        index += 2;
        TlsUtil.writeShort(buf, index, 0x0403);
        index += 2;
        TlsUtil.writeShort(buf, index, 0x000B);
        index += 2;
        TlsUtil.writeShort(buf, index, 2);
        index += 2;
        buf[index++] = 1;
        buf[index++] = 0;

        TlsUtil.writeShort(buf, extLenPos, index - (extLenPos + 2));
        TlsUtil.write24(buf, 6, index - 9);
        TlsUtil.writeShort(buf, 3, index - 5);

        transcript.update(buf, 5, index - 5);
        out.write(buf, 0, index);
        out.flush();

        log("ClientHello sent");
    }

    /**
     * Reads server handshake messages until ServerHelloDone. The certificate
     * chain is checked; unknown messages are discarded without being decoded
     * but are still added to the transcript.
     *
     * @param host server host name the certificate must name
     * @throws IOException if ServerHello, Certificate or ServerKeyExchange is missing
     */
    private void readHandshake(String host) throws IOException {
        boolean deliveredServerHello = false;
        boolean deliveredCertificate = false;
        boolean deliveredServerKeyExchange = false;

        for (;;) {
            byte[] handshakeHeader = new byte[4];
            readHandshakeBytes(handshakeHeader, 0, 4);

            int type = handshakeHeader[0] & 0xFF;
            int bodyLen = ((handshakeHeader[1] & 0xFF) << 16)
                | ((handshakeHeader[2] & 0xFF) << 8)
                | (handshakeHeader[3] & 0xFF);

            log("Handshake " + type + " len " + bodyLen);

            if (type == TYPE_HELLO) {
                readServerHello(bodyLen);
                deliveredServerHello = true;
            } else if (type == TYPE_CERTIFICATE) {
                readCertificate(bodyLen, host);
                deliveredCertificate = true;
                log("Certificate verified");
            } else if (type == TYPE_SERVER_KEY_EXCHANGE) {
                readServerKeyExchange(bodyLen);
                deliveredServerKeyExchange = true;
            } else if (type == TYPE_SERVER_HELLO_DONE) {
                discardPayload(bodyLen);
                break;
            } else {
                discardPayload(bodyLen);
            }
        }

        if (!deliveredServerHello) {
            throw new IOException("Missing ServerHello");
        } else if (!deliveredCertificate) {
            throw new IOException("Missing Certificate");
        } else if (!deliveredServerKeyExchange) {
            throw new IOException("Missing ServerKeyExchange");
        }

        log("ServerHelloDone");
    }

    /**
     * Requires TLS 1.2, cipher suite 0xC02B and no compression, then stores
     * the server random. The session id and any extensions are skipped.
     *
     * @param len ServerHello body length
     * @throws IOException if an unsupported or malformed message is received
     */
    private void readServerHello(int len) throws IOException {
        if (len > MAX_HANDSHAKE_BODY) {
            throw new IOException("ServerHello too large");
        }

        byte[] h = new byte[len];
        readHandshakeBytes(h, 0, len);

        if (len < 38) {
            throw new IOException("ServerHello too short");
        }

        int o = 0;

        int major = h[o++] & 0xFF;
        int minor = h[o++] & 0xFF;

        if (major != 3 || minor != 3) {
            throw new IOException("Not TLS 1.2");
        }

        System.arraycopy(h, o, serverRandom, 0, 32);
        o += 32;

        int sessionIdLen = h[o++] & 0xFF;

        if (o + sessionIdLen + 3 > len) {
            throw new IOException("Bad ServerHello");
        }

        o += sessionIdLen;

        int cipher = ((h[o++] & 0xFF) << 8) | (h[o++] & 0xFF);

        if (cipher != 0xC02B) {
            throw new IOException("Cipher 0x"
                + TlsUtil.toHex4(cipher));
        }

        int compression = h[o++] & 0xFF;

        if (compression != 0) {
            throw new IOException("Compression enabled");
        }

        log("ServerHello C02B");
    }

    /**
     * Checks the Certificate message's chain against the platform's trusted
     * certificates and the host name, and keeps the leaf's public key for the
     * ServerKeyExchange signature.
     *
     * @param len Certificate body length
     * @param host server host name
     * @throws IOException if the chain is malformed, untrusted or for another host
     */
    private void readCertificate(int len, String host) throws IOException {
        byte[] h = new byte[len];
        readHandshakeBytes(h, 0, len);

        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Vector certs = new Vector();

            for (int o = 3; o + 3 <= len; ) {
                int certLen = ((h[o] & 0xFF) << 16)
                    | ((h[o + 1] & 0xFF) << 8)
                    | (h[o + 2] & 0xFF);
                o += 3;

                certs.addElement(factory.generateCertificate(
                    new ByteArrayInputStream(h, o, certLen)));
                o += certLen;
            }

            X509Certificate[] chain = new X509Certificate[certs.size()];
            certs.copyInto(chain);

            TrustManagerFactory trust = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            trust.init((KeyStore) null);
            ((X509TrustManager) trust.getTrustManagers()[0])
                .checkServerTrusted(chain, "ECDHE_ECDSA");

            if (!namesHost(chain[0], host)) {
                throw new IOException("Certificate is not for " + host);
            }

            serverKey = chain[0].getPublicKey();
        } catch (GeneralSecurityException e) {
            throw new IOException("Untrusted certificate: " + e.getMessage());
        }
    }

    /**
     * Tells whether a DNS or IP subject alternative name of the certificate
     * is the host; a wildcard stands for one whole left-most label.
     *
     * @param cert server certificate
     * @param host server host name
     * @return {@code true} if the certificate names the host
     * @throws CertificateParsingException if the names cannot be decoded
     */
    private static boolean namesHost(X509Certificate cert, String host)
            throws CertificateParsingException {
        Collection names = cert.getSubjectAlternativeNames();

        if (names == null) {
            return false;
        }

        host = host.toLowerCase();

        for (Iterator i = names.iterator(); i.hasNext(); ) {
            List entry = (List) i.next();
            int kind = ((Integer) entry.get(0)).intValue();

            if (kind != 2 && kind != 7) {
                continue;
            }

            String name = ((String) entry.get(1)).toLowerCase();

            if (name.equals(host)
                    || (name.startsWith("*.")
                        && host.endsWith(name.substring(1))
                        && host.indexOf('.') == host.length() - name.length() + 1)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts one named-curve (type 3) X25519 public value of 32 bytes and
     * verifies the server's ecdsa_secp256r1_sha256 signature over both
     * randoms and that value with the certificate's key.
     *
     * @param len ServerKeyExchange body length
     * @throws IOException if the key share is malformed, not X25519 or not
     *         signed by the certificate's key
     */
    private void readServerKeyExchange(int len) throws IOException {
        if (len < 36) {
            throw new IOException("Short ServerKeyExchange");
        }

        byte[] h = new byte[36];
        readHandshakeBytes(h, 0, 36);

        int o = 0;

        int curveType = h[o++] & 0xFF;

        if (curveType != 3) {
            throw new IOException(
                "Unsupported curve type");
        }

        int namedCurve = ((h[o++] & 0xFF) << 8)
            | (h[o++] & 0xFF);

        if (namedCurve != 0x001D) {
            throw new IOException("Not X25519");
        }

        int pointLen = h[o++] & 0xFF;

        if (pointLen != 32) {
            throw new IOException("Bad X25519 key");
        }

        System.arraycopy(h, o, serverPublicKey, 0, 32);
        o += 32;

        byte[] s = new byte[len - o];
        readHandshakeBytes(s, 0, s.length);

        // Algorithm 0x0403 and a signature filling the rest of the message
        if (s.length < 4 || (((s[0] & 0xFF) << 8) | (s[1] & 0xFF)) != 0x0403
                || (((s[2] & 0xFF) << 8) | (s[3] & 0xFF)) != s.length - 4) {
            throw new IOException("Bad ServerKeyExchange signature");
        }

        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(serverKey);
            verifier.update(clientRandom);
            verifier.update(serverRandom);
            verifier.update(h, 0, 36);

            if (!verifier.verify(s, 4, s.length - 4)) {
                throw new IOException("Bad ServerKeyExchange signature");
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Bad ServerKeyExchange signature: " + e.getMessage());
        }

        log("Server X25519 received");
    }

    /**
     * Reads exactly len handshake bytes and updates the full transcript.
     */
    private void readHandshakeBytes(byte[] b, int off, int len)
            throws IOException {
        readRecordBytes(b, off, len);
        transcript.update(b, off, len);
    }

    /**
     * Discards len unused handshake bytes while continuing to update the
     * transcript. Bounded chunks keep allocation fixed even for certificates.
     *
     * @param len byte count to discard
     * @throws IOException if the stream ends early
     */
    private void discardPayload(int len) throws IOException {
        while (len > 0) {
            int n = len;

            if (n > discardBuffer.length) {
                n = discardBuffer.length;
            }

            readRecordBytes(discardBuffer, 0, n);
            transcript.update(discardBuffer, 0, n);
            len -= n;
        }
    }

    /**
     * Reads bytes from plaintext handshake records, reading a new record
     * header whenever the current record is used up. The transcript is not
     * updated here.
     *
     * @param b destination byte array
     * @param off first destination index
     * @param len byte count to fill
     * @throws IOException if the stream ends early
     */
    private void readRecordBytes(byte[] b, int off, int len)
            throws IOException {
        while (len > 0) {
            if (recordRemaining == 0) {
                readRecordHeader();
            }

            int n = len;

            if (n > recordRemaining) {
                n = recordRemaining;
            }

            TlsUtil.readFully(rawIn, b, off, n);

            off += n;
            len -= n;
            recordRemaining -= n;
        }
    }

    /**
     * Consumes the five-byte header of a plaintext handshake record and sets
     * the remaining byte count. An alert record is drained and reported as an
     * exception.
     *
     * @throws IOException if an alert or unexpected record type is seen
     */
    private void readRecordHeader() throws IOException {
        int type = TlsUtil.readByte(rawIn);
        int vMajor = TlsUtil.readByte(rawIn);
        TlsUtil.readByte(rawIn);
        int recordLen = TlsUtil.readUnsignedShort(rawIn);

        if (type == CC_ALERT) {
            if (recordLen < 2) {
                throw new IOException("Malformed TLS alert");
            }

            int level = TlsUtil.readByte(rawIn);
            int description = TlsUtil.readByte(rawIn);

            int remaining = recordLen - 2;

            while (remaining > 0) {
                int n = remaining;

                if (n > discardBuffer.length) {
                    n = discardBuffer.length;
                }

                TlsUtil.readFully(rawIn, discardBuffer, 0, n);
                remaining -= n;
            }

            throw new IOException("TLS alert " + level + "/" + description);
        }

        if (type != CC_HANDSHAKE) {
            throw new IOException("Expected handshake record, got " + type);
        }

        if (vMajor != 3) {
            throw new IOException("Bad TLS record version");
        }

        recordRemaining = recordLen;
    }

    /**
     * Generates a clamped X25519 private scalar from TlsUtil.fillRandom and
     * the matching public key.
     */
    private void generateKeyPair() {
        TlsUtil.fillRandom(clientPrivateKey, 0, 32);

        clientPrivateKey[0] &= 0xF8;
        clientPrivateKey[31] &= 0x7F;
        clientPrivateKey[31] |= 0x40;

        x25519.scalarMultBase(clientPublicKey, 0,
            clientPrivateKey, 0);
    }

    /**
     * Completes the ECDHE exchange and rejects an all-zero shared secret,
     * which a low-order peer public value would produce.
     *
     * @throws IOException if the peer value is non-contributory
     */
    private void computeSharedSecret() throws IOException {
        x25519.scalarMult(
            sharedSecret, 0,
            clientPrivateKey, 0,
            serverPublicKey, 0);

        if (TlsUtil.isZero(sharedSecret, 0, 32)) {
            throw new IOException("Zero X25519 secret");
        }

        log("X25519 complete");
    }

    /**
     * Sends the client public share and updates the transcript with its
     * handshake bytes.
     *
     * @throws IOException if the record cannot be written
     */
    private void sendClientKeyExchange() throws IOException {
        byte[] buf = new byte[42];

        buf[0] = CC_HANDSHAKE;
        buf[1] = 3;
        buf[2] = 3;
        TlsUtil.writeShort(buf, 3, 37);

        buf[5] = TYPE_CLIENT_KEY_EXCHANGE;
        TlsUtil.write24(buf, 6, 33);
        buf[9] = 32;
        System.arraycopy(clientPublicKey, 0, buf, 10, 32);

        transcript.update(buf, 5, 37);
        out.write(buf, 0, 42);
        out.flush();

        log("ClientKeyExchange sent");
    }

    /**
     * Derives the 48-byte master secret, the key block, the AES-GCM write keys
     * and the implicit nonce prefixes, and resets both sequence numbers.
     */
    private void deriveKeys() {
        byte[] seed = new byte[64];

        System.arraycopy(clientRandom, 0, seed, 0, 32);
        System.arraycopy(serverRandom, 0, seed, 32, 32);

        Pbkdf2.prf(
            sharedSecret, 0, 32,
            "master secret",
            seed, 0, 64,
            masterSecret, 0, 48);

        log("Master secret derived");

        System.arraycopy(serverRandom, 0, seed, 0, 32);
        System.arraycopy(clientRandom, 0, seed, 32, 32);

        Pbkdf2.prf(
            masterSecret, 0, 48,
            "key expansion",
            seed, 0, 64,
            keyBlock, 0, 40);

        log("Key block derived");

        Sha256Digest hashCopy = new Sha256Digest(transcript);
        byte[] transcriptHash = new byte[32];

        hashCopy.digest(transcriptHash, 0);
        TlsUtil.appendHex(log, "Handshake hash", transcriptHash, 0, 32);

        clientCipher.setKey(keyBlock, 0);
        serverCipher.setKey(keyBlock, 16);

        System.arraycopy(keyBlock, 32, clientIv, 0, 4);
        System.arraycopy(keyBlock, 36, serverIv, 0, 4);

        writeSeq = 0;
        readSeq = 0;

        log("AES-GCM initialized");
    }

    /**
     * Sends the plaintext ChangeCipherSpec and flushes it.
     *
     * @throws IOException if the record cannot be written
     */
    private void sendChangeCipherSpec() throws IOException {
        byte[] ccs = {
            20, 3, 3, 0, 1, 1
        };

        out.write(ccs);
        out.flush();

        log("Client CCS sent");
    }

    /**
     * Computes the client Finished verify_data from the current transcript and
     * sends it through the freshly-installed AES-GCM encryptor.
     *
     * @throws IOException if encryption or I/O fails
     */
    private void sendClientFinished() throws IOException {
        byte[] verifyData = new byte[12];

        computeVerifyData("client finished", verifyData);
        TlsUtil.appendHex(log, "Client verify",
            verifyData, 0, 12);

        byte[] finished = new byte[16];

        finished[0] = TYPE_FINISHED;
        TlsUtil.write24(finished, 1, 12);

        System.arraycopy(verifyData, 0, finished, 4, 12);

        writeRecord(CC_HANDSHAKE, finished, 0, 16);
        transcript.update(finished, 0, 16);

        log("Client Finished sent");
    }

    /**
     * Computes
     * VerifyData = PRF(master_secret, label, SHA-256(transcript))[0:12]
     * from a non-destructive snapshot of the transcript.
     *
     * @param label verify-data label
     * @param out destination for the twelve-byte value
     */
    private void computeVerifyData(String label, byte[] out) {
        Sha256Digest hashCopy = new Sha256Digest(transcript);
        byte[] transcriptHash = new byte[32];

        hashCopy.digest(transcriptHash, 0);

        Pbkdf2.prf(
            masterSecret, 0, 48,
            label,
            transcriptHash, 0, 32,
            out, 0, 12);
    }

    /**
     * Reads the server's plaintext ChangeCipherSpec and then its encrypted
     * Finished. The length checks ensure the complete 16-byte handshake, not
     * oversized plaintext, is added to the transcript before verify_data is
     * accepted.
     *
     * @throws IOException if either CCS or Finished is unexpected or invalid
     */
    private void readServerFinished() throws IOException {
        int type = TlsUtil.readByte(rawIn);
        int vMajor = TlsUtil.readByte(rawIn);
        int vMinor = TlsUtil.readByte(rawIn);
        int recordLen = TlsUtil.readUnsignedShort(rawIn);

        if (type != 20 || vMajor != 3 || vMinor != 3
                || recordLen != 1) {
            throw new IOException(
                "Expected server CCS");
        }

        if (TlsUtil.readByte(rawIn) != 1) {
            throw new IOException("Bad server CCS");
        }

        log("Server CCS received");

        int h = readEncryptedRecord();
        int contentType = recordType(h);
        int len = recordLength(h);

        if (contentType != CC_HANDSHAKE) {
            throw new IOException(
                "Expected server Finished");
        }

        log("Server Finished decrypted");

        verifyServerFinished(recordBuffer, 0, len);
    }

    /**
     * Receives and authenticates one TLS 1.2 AEAD record.
     *
     * @return packed record type and plaintext length
     * @throws IOException if the version, length or GCM tag is invalid
     */
    private int readEncryptedRecord() throws IOException {
        int type = TlsUtil.readByte(rawIn);
        int vMajor = TlsUtil.readByte(rawIn);
        int vMinor = TlsUtil.readByte(rawIn);
        int recordLen = TlsUtil.readUnsignedShort(rawIn);

        if (vMajor != 3 || vMinor != 3) {
            throw new IOException(
                "Bad protected record version");
        }

        if (recordLen < 8 + 16) {
            throw new IOException(
                "Protected record too short");
        }

        if (recordLen > recordBuffer.length) {
            throw new IOException(
                "Protected record too large: "
                    + recordLen);
        }

        TlsUtil.readFully(rawIn, recordBuffer, 0, recordLen);

        int plainLen = recordLen - 8 - 16;

        byte[] nonce = new byte[12];
        System.arraycopy(serverIv, 0, nonce, 0, 4);
        System.arraycopy(recordBuffer, 0, nonce, 4, 8);

        byte[] aad = new byte[13];
        TlsUtil.writeLong(aad, 0, readSeq);
        aad[8] = (byte) type;
        aad[9] = 3;
        aad[10] = 3;
        TlsUtil.writeShort(aad, 11, plainLen);

        if (!serverCipher.decryptVerify(nonce, 0, aad, 0, 13, recordBuffer, 8, plainLen, recordBuffer, plainLen + 8)) {
            throw new IOException(
                "Bad GCM tag seq " + readSeq);
        }

        ++readSeq;

        System.arraycopy(recordBuffer, 8, recordBuffer, 0, plainLen);
        return (type << 24) | plainLen;
    }

    /**
     * Returns the content type of one packed encrypted-record descriptor.
     *
     * @param header packed type and length
     * @return TLS record type
     */
    private static int recordType(int header) {
        return (header >>> 24) & 0xFF;
    }

    /**
     * Returns the plaintext length of one packed encrypted-record descriptor.
     *
     * @param header packed type and length
     * @return plaintext byte count
     */
    private static int recordLength(int header) {
        return header & 0x00FFFFFF;
    }

    /**
     * Builds an AEAD nonce/AAD pair from the running sequence number and sends
     * the ciphertext plus tag as one protected TLS record. The sequence number
     * advances only after the complete record write succeeds.
     *
     * @param type TLS content type
     * @param data source byte array
     * @param off first plaintext byte
     * @param len plaintext byte count
     * @throws IOException if write or flush fails
     */
    private void writeRecord(int type, byte[] data, int off, int len)
            throws IOException {
        byte[] nonce = new byte[12];
        byte[] aad = new byte[13];

        System.arraycopy(clientIv, 0, nonce, 0, 4);
        TlsUtil.writeLong(nonce, 4, writeSeq);

        TlsUtil.writeLong(aad, 0, writeSeq);
        aad[8] = (byte) type;
        aad[9] = 3;
        aad[10] = 3;
        TlsUtil.writeShort(aad, 11, len);

        byte[] rec = new byte[len + 13 + 16];

        rec[0] = (byte) type;
        rec[1] = 3;
        rec[2] = 3;
        TlsUtil.writeShort(rec, 3,
            len + 8 + 16);
        TlsUtil.writeLong(rec, 5, writeSeq);

        System.arraycopy(data, off, rec, 13, len);

        byte[] tag = new byte[16];

        clientCipher.encrypt(nonce, 0, aad, 0, 13, rec, 13, len, tag, 0);

        System.arraycopy(tag, 0, rec, 13 + len, 16);

        out.write(rec, 0, len + 13 + 16);
        out.flush();

        ++writeSeq;
    }

    /**
     * Interprets a decrypted alert record: only close_notify (description 0)
     * marks the TLS session closed. Every other alert is propagated as an I/O
     * failure.
     *
     * @param data plaintext alert bytes
     * @param len number of bytes received
     * @throws IOException if the alert terminates usable protocol
     */
    private void handleAlert(byte[] data, int len) throws IOException {
        if (len < 2) {
            throw new IOException("Short TLS alert");
        }

        int level = data[0] & 0xFF;
        int desc = data[1] & 0xFF;

        if (desc == 0) {
            log("TLS close_notify");
            peerClosed = true;
        } else {
            log("TLS alert " + level
                + "/" + desc);

            throw new IOException("TLS alert "
                + level + "/" + desc);
        }
    }

    /**
     * Compares the expected twelve-byte verify_data in constant time as nonzero
     * differences are accumulated instead of returning at the first mismatch.
     * On success the message is added to the transcript.
     *
     * @param buf decrypted Finished message
     * @param off first message byte
     * @param len message byte count
     * @throws IOException if the message is malformed or forged
     */
    private void verifyServerFinished(byte[] buf, int off, int len)
            throws IOException {
        if (len != 16) {
            throw new IOException("Bad server Finished length "
                + len);
        }

        if ((buf[off] & 0xFF) != TYPE_FINISHED) {
            throw new IOException("Not server Finished");
        }

        int bodyLen = ((buf[off + 1] & 0xFF) << 16)
            | ((buf[off + 2] & 0xFF) << 8)
            | (buf[off + 3] & 0xFF);

        if (bodyLen != 12) {
            throw new IOException("Bad Finished body");
        }

        byte[] expected = new byte[12];
        computeVerifyData("server finished", expected);

        int diff = 0;

        for (int i = 0; i < 12; ++i) {
            diff |= (expected[i] ^ buf[off + 4 + i]) & 0xFF;
        }

        if (diff != 0) {
            TlsUtil.appendHex(log,
                "Expected server verify",
                expected, 0, 12);

            TlsUtil.appendHex(log,
                "Received server verify",
                buf, off + 4, 12);

            throw new IOException(
                "Bad server Finished");
        }

        transcript.update(buf, off, len);

        log("Server Finished verified");
    }

    /**
     * Writes a diagnostic line through TlsUtil's runaway-log guard.
     *
     * @param text message to append
     */
    private void log(String text) {
        TlsUtil.appendLine(log, text);
    }
}
