/*
 * Exposes a TlsConnection as an InputStream, passing reads and available straight to it. Closing
 * closes the connection and drops the reference. After that, ensureOpen makes reads, skip and
 * available throw IOException, and a second close does nothing.
 */
package fi.taltavel.crypto;

import java.io.IOException;
import java.io.InputStream;

public final class SourceInputStream extends InputStream {

    private boolean closed;
    private TlsConnection source;

    public SourceInputStream(TlsConnection source) {
        if (source == null) {
            throw new NullPointerException();
        }
        this.source = source;
    }

    private void ensureOpen() throws IOException {
        if (closed || source == null) {
            throw new IOException("Stream closed");
        }
    }

    @Override
    public int available() throws IOException {
        ensureOpen();
        return source.available();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            source.close();
            source = null;
        }
    }

    @Override
    public int read() throws IOException {
        ensureOpen();
        return source.readOne();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        ensureOpen();
        return source.read(buffer, offset, length);
    }

    /**
     * Skips by reading into a 128-byte scratch array, asking for at most that many bytes per read.
     * It stops when a read reports end of stream and returns how many bytes were consumed; an n of
     * zero or less skips nothing.
     */
    @Override
    public long skip(long n) throws IOException {
        ensureOpen();
        long skipped = 0;
        if (n > 0) {
            byte[] tmp = new byte[128];
            while (skipped < n) {
                int remaining = (int)Math.min(n - skipped, tmp.length);
                int read = read(tmp, 0, remaining);
                if (read < 0) {
                    break;
                }
                skipped += read;
            }
        }
        return skipped;
    }
}
