/*
 * Adapts a TLS connection to the Java ME SecureConnection interface. The constructor connects at
 * once and wraps the connection's input and output streams in Data streams. Each open*Stream
 * method returns one of those two wrappers, so repeated calls share one stream pair.
 */
package app.net;

import fi.taltavel.crypto.TlsConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SecureConnection;
import javax.microedition.io.SecurityInfo;

public class SecureSocket implements SecureConnection {

	private TlsConnection conn = new TlsConnection(null);

	private DataInputStream input;
	private DataOutputStream output;

	/**
	 * Connects before wrapping the streams, so a SecureSocket exists only once connect has
	 * returned; if connect throws IOException, no object is built.
	 */
	public SecureSocket(String host, int port) throws IOException {
		conn.connect(host, port);
		input = new DataInputStream(conn.getInputStream());
		output = new DataOutputStream(conn.getOutputStream());
	}

	@Override
	public void close() {
		// Closes only the underlying connection; the Data wrappers are not closed themselves.
		conn.close();
	}

	@Override
	public String getAddress() {
		throw new RuntimeException("Not supported yet.");
	}

	@Override
	public String getLocalAddress() {
		throw new RuntimeException("Not supported yet.");
	}

	@Override
	public int getLocalPort() {
		throw new RuntimeException("Not supported yet.");
	}

	@Override
	public int getPort() {
		throw new RuntimeException("Not supported yet.");
	}

	@Override
	public SecurityInfo getSecurityInfo() {
		throw new RuntimeException("Not supported yet.");
	}

	@Override
	public int getSocketOption(byte option) {
		throw new RuntimeException("Not supported yet.");
	}

	@Override
	public DataInputStream openDataInputStream() {
		return input;
	}

	@Override
	public DataOutputStream openDataOutputStream() {
		return output;
	}

	@Override
	public InputStream openInputStream() {
		// Returns the same object as openDataInputStream, so reads through either advance one
		// shared stream.
		return input;
	}

	@Override
	public OutputStream openOutputStream() {
		// Returns the same wrapper as openDataOutputStream, so writes through either go to one
		// stream.
		return output;
	}

	@Override
	public void setSocketOption(byte option, int value) {
	}
}
