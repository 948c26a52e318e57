/*
 * Carries out an HttpRequest through HttpsURLConnection first and, if that throws for any reason,
 * again through a connection from ConnectionFactory. Both paths send the stored method, headers
 * and body and follow up to five redirects by hand. Both fill statusCode and responseHeaders,
 * storing header names in lowercase, and return the body stream. The open connection is kept in a
 * field so disconnect can release it later.
 */
package fi.taltavel.http;

import android.os.Build;

import emu.midp.io.ConnectionFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.microedition.io.HttpConnection;
import javax.net.ssl.HttpsURLConnection;

public class UrlHttpRequest extends HttpRequest {
	
    /**
     * A single shared instance, thrown when a connection rejects the method name.
     */
    public static final Exception METHOD_ERROR = new Exception();
	
	// One of the following connection types will be used:
	private HttpsURLConnection httpsConnection;
	/**
	 * Set only when openFallback succeeds; disconnect closes whichever of the two connections is
	 * set.
	 */
	private HttpConnection httpConnection;
	
	public UrlHttpRequest(String method, String url) {
		super(method, url);
	}
	
    /**
     * Redirects are followed here by hand, at most 5 requests, keeping the same method, headers
     * and body on each hop; more redirects than that end with an IOException.
     */
    private InputStream openHttps() throws Exception {
		String url = this.url;
		String method = this.method;

        for (int r = 0; r < 5; r++) {

            // create
            URL connectionUrl = new URL(url);
            httpsConnection = (HttpsURLConnection)connectionUrl.openConnection();
            // On API levels 16 to 19 the socket factory is replaced so TLSv1.1 and TLSv1.2 are
            // enabled.
            if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
                httpsConnection.setSSLSocketFactory(new TlsSocketFactory());
            }
            // Automatic redirects are off so this loop can resend the headers and body on each
            // hop.
            httpsConnection.setInstanceFollowRedirects(false);
            try {
                httpsConnection.setRequestMethod(method);
            }
            catch (Exception e) {
                throw METHOD_ERROR;
            }

            // set request properties
            String key;
            for(Enumeration<String> e = requestHeaders.keys(); e.hasMoreElements(); ) {
                key = e.nextElement();
                String value = requestHeaders.get(key);
                httpsConnection.setRequestProperty(key, value);
            }

            if (body != null) {
                httpsConnection.setDoOutput(true);

                // Stream the body with a fixed length
                httpsConnection.setFixedLengthStreamingMode(body.length);
                OutputStream out = httpsConnection.getOutputStream();
                out.write(body);
                out.close();
            }
            statusCode = httpsConnection.getResponseCode();
            responseHeaders.clear();
            int i = 0;
            // Index 0 can be the status line with a null key, and it is not stored. The scan stops
            // only when both key and value are null.
            while (true) {
                key = httpsConnection.getHeaderFieldKey(i);
                String value = httpsConnection.getHeaderField(i);
                if (key == null && value == null) {
                    break;
                }
                if (key != null) {
                    responseHeaders.put(key.toLowerCase(), value);
                }
                i++;
            }
            // A status outside 300 to 399 ends the loop. A 3xx response without a location header
            // also ends it and is returned like any other response.
            if (statusCode < 300 || statusCode >= 400) {
                break;
            }
            String redirectUrl = responseHeaders.get("location");
            httpsConnection.disconnect();
            if (redirectUrl == null) {
                break;
            }
            url = new URL(connectionUrl, redirectUrl).toString();
        }
        // The loop ran out on a redirect it was to follow
        if (statusCode >= 300 && statusCode < 400 && responseHeaders.get("location") != null) {
            throw new IOException("too many redirects");
        }
		this.url = url;
		this.method = method;

		// Error handling: return error stream in error cases
		if (statusCode >= 400) {
			InputStream errorStream = httpsConnection.getErrorStream();                

			if (errorStream == null) {
                try {
                    errorStream = httpsConnection.getInputStream();
                }
                catch (IOException e) {
                    errorStream = new ByteArrayInputStream(new byte[0]);
                }
                
                if (errorStream == null) {
                    errorStream = new ByteArrayInputStream(new byte[0]);
                }
			}
			return errorStream;
		}
		else {
			return httpsConnection.getInputStream();
		}
	}
	
    private InputStream openFallback() throws Exception {
		String url = this.url;
		
        for(int r = 0; r < 5; r++) {
			// create
			HttpConnection c = (HttpConnection)ConnectionFactory.open(url);
            // Any failure closes this connection before rethrowing, so only the connection stored
            // in httpConnection stays open.
            try {
                try {
                    c.setRequestMethod(this.method);
                }
                catch (Exception e) {
                    throw METHOD_ERROR;
                }

                // set request properties
                String key;
                for (Enumeration<String> e = requestHeaders.keys(); e.hasMoreElements(); ) {
                    key = e.nextElement();
                    c.setRequestProperty(key, requestHeaders.get(key));
                }

                if (body != null) {
                    OutputStream output = c.openOutputStream();
                    output.write(body);
                    output.close();
                }

                statusCode = c.getResponseCode();
                responseHeaders.clear();

                for (int i = 0; true; i++) {
                    key = c.getHeaderFieldKey(i);
                    String value = c.getHeaderField(i);
                    if (key == null && value == null) {
                        break;
                    }
                    if (key != null) {
                        responseHeaders.put(key.toLowerCase(), value);
                    }
                }

                String location = null;
                if (statusCode >= 300 && statusCode < 400) {
                    location = c.getHeaderField("Location");
                }

                if (location != null) {
                    c.close();
                    url = new URL(new URL(url), location).toString();
                } else {
                    // Kept so disconnect can close it later; each redirect hop was closed before
                    // the next request.
                    httpConnection = c;
                    this.url = url;
                    return c.openInputStream();
                }

            }
            catch(Exception e) {
                try { c.close(); }
                catch(Exception ex) {}
                throw e;
            }
        }
        // Reached only when all five requests were redirects that carried a Location.
        throw new IOException("too many redirects");
	}
	
	/**
	 * Any exception from the first path, including too many redirects or a rejected method, leads
	 * to a second attempt. disconnect runs first so the HTTPS connection is not left open, and an
	 * exception from the fallback reaches the caller.
	 */
	@Override
	protected InputStream openStream() throws Exception {
		InputStream in;
		
		try {
			// Try the Android https impl first
			in = openHttps();
		}
		catch (Exception e) {
			// If that fails, try the generic impl. 
			// (but make sure that the https connection is closed first)
			disconnect();

			in = openFallback();
		}
		
		return in;
	}
	
	@Override
	protected void disconnect() {
		if(httpsConnection != null) {
			httpsConnection.disconnect();
			httpsConnection = null;
		}
		if(httpConnection != null) {
			try { httpConnection.close(); }
			catch(IOException e) {}
			httpConnection = null;
		}
	}
	
}
