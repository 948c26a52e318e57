package fi.taltavel.crypto;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Minimal J2ME OutputStream wrapping a TlsConnection.
 */
public final class TlsOutputStream extends OutputStream {
    private final byte[] singleByte;
    private TlsConnection connection;
    private boolean closed;

    /**
     * Creates a wrapper for the given TLS connection.
     *
     * @param connection application-data connection to write to
     */
    public TlsOutputStream(TlsConnection connection) {
        this.singleByte = new byte[1];
        if (connection == null) {
            throw new NullPointerException();
        }
        this.connection = connection;
    }

    private void ensureOpen() throws IOException {
        if (closed || connection == null) {
            throw new IOException("Stream closed");
        }
    }

    /**
     * Closes this stream. The underlying TLS connection is also closed.
     */
    public void close() {
        if (!closed) {
            closed = true;
            connection.close();
            connection = null;
        }
    }

    /**
     * Flushes the underlying connection.
     */
    public void flush() throws IOException {
        ensureOpen();
        connection.flush();
    }

    /**
     * Writes one unsigned byte value.
     */
    public void write(int b) throws IOException {
        ensureOpen();
        singleByte[0] = (byte) b;
        connection.write(singleByte, 0, 1);
    }

    /**
     * Writes an array of bytes.
     */
    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    /**
     * Writes a range of bytes.
     */
    public void write(byte[] buf, int off, int len) throws IOException {
        ensureOpen();
        connection.write(buf, off, len);
    }
}
