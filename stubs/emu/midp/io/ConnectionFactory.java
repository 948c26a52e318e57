// Stand-in for the outside ConnectionFactory: it hands each URL on to microemu's
// javax.microedition.io.Connector.open. For http URLs it opens microemu's connection class itself
// so that openInputStream gives the body of an error status too, as a MIDP HttpConnection does
// (microemu passes on java.net's exception for statuses of 400 and above).
package emu.midp.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public class ConnectionFactory {
    public static Connection open(String url) throws IOException {
        if (!url.startsWith("http:")) {
            return Connector.open(url);
        }
        return new org.microemu.cldc.http.Connection() {
            public InputStream openInputStream() throws IOException {
                InputStream error = getResponseCode() >= 400 ? ((HttpURLConnection) cn).getErrorStream() : null;
                return error != null ? error : super.openInputStream();
            }
        }.openConnection(url, Connector.READ_WRITE, false);
    }
}
