package fi.taltavel.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * A JDK TLS 1.2 server on 127.0.0.1 with a self-signed ECDSA P-256 key, offering only
 * TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 and choosing x25519 (the JDK's first group). Each
 * connection gets "HTTP/1.1 200 OK", then "TLS OK", then the request head it sent, and is closed.
 */
public class TlsTestServer {
    static {
        // TlsConnection names only x25519 in supported_groups; the JDK would then refuse a P-256
        // certificate, so the server ignores that extension. Read once, at the first server
        // handshake in the JVM (or give it with -D).
        if (System.getProperty("jdk.tls.server.disableExtensions") == null)
            System.setProperty("jdk.tls.server.disableExtensions", "supported_groups");
        // Robolectric puts Conscrypt first among the JVM's providers, and the JDK's TLS classes
        // fail to initialise over its EC parameters: they are initialised once without it.
        java.security.Provider[] providers = java.security.Security.getProviders();
        try {
            if (providers[0].getName().equals("Conscrypt")) java.security.Security.removeProvider("Conscrypt");
            Class.forName("sun.security.ssl.SSLSessionImpl");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            if (java.security.Security.getProvider(providers[0].getName()) == null)
                java.security.Security.insertProviderAt(providers[0], 1);
        }
    }

    private static SSLContext context;
    private final SSLServerSocket server;
    /** The request head of the last connection. */
    public volatile String lastRequest;

    /** Port 0 picks a free one. */
    public TlsTestServer(int port) throws Exception {
        server = (SSLServerSocket) context().getServerSocketFactory()
                .createServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        server.setEnabledProtocols(new String[] {"TLSv1.2"});
        server.setEnabledCipherSuites(new String[] {"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"});
        Thread t = new Thread(this::serve, "tls-test-server");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws Exception {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                int b;
                while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (b = in.read()) >= 0) head.write(b);
                lastRequest = head.toString("UTF-8");
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\nTLS OK\r\n"
                        + lastRequest).getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                // the client went away, or the server was stopped
            }
        }
    }

    /** The key pair and certificate are made once per JVM with keytool. */
    private static synchronized SSLContext context() throws Exception {
        if (context == null) {
            File ks = File.createTempFile("tls-test", ".p12");
            ks.delete();
            ks.deleteOnExit();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "tls", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,dns:discord.com",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                    "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            // TlsConnection checks the chain with the platform's trust manager: this JVM trusts the certificate
            System.setProperty("javax.net.ssl.trustStore", ks.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                store.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(store, "changeit".toCharArray());
            SSLContext c = SSLContext.getInstance("TLSv1.2", "SunJSSE");
            c.init(kmf.getKeyManagers(), null, null);
            context = c;
        }
        return context;
    }
}
