package fi.taltavel.http;

import fi.taltavel.util.HexChars;
import fi.taltavel.net.UrlParts;

import java.io.InputStream;
import java.util.Hashtable;

/*
 * Unified HTTP requests API.
 * 
 * Requests are created with the open() static method.
 * 
 * Various request parameters can be set using setter methods, after which getter methods will be used to retrieve
 * the response headers and data. The connection is opened on the first getter call.
 * 
 * Example usage:
 * HttpRequest c = HttpRequest.open("POST", "url");
 * c.setHeader("header", "value");
 * if(c.getStatusCode() >= 300) { error }
 * InputStream myStream = c.getStream();
 * c.close()
 */

public abstract class HttpRequest {
    
    /**
     * Request state is read by the subclass when the connection opens, so setters called after the
     * first getter have no effect on the request already sent.
     */
    protected String method;
    protected String url;
    protected Hashtable<String, String> requestHeaders;   // header name/value pairs
    protected Hashtable<String, String> responseHeaders;  // header name/value pairs

    protected int statusCode;
    protected byte[] body;
    protected byte[] responseBody;
    protected InputStream inputStream;
    private boolean connected;
    
    // Methods that need to be extended:
    // - openStream()
    /** 
     * @return response body as an InputStream
     */
    protected abstract InputStream openStream() throws Exception;
    
    // - disconnect();
    /**
     * Closes the connection internally but does not close response body stream.
     */
    protected abstract void disconnect();
    
    /**
     * Default headers are stored first so that setHeader or addHeaders with the same name replaces
     * them.
     */
    protected HttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
        
        requestHeaders = new Hashtable<String, String>();
        responseHeaders = new Hashtable<String, String>();

        // Headers that will be set in all requests unless overridden with set methods
        requestHeaders.put("Accept", "*/*");
        requestHeaders.put("User-Agent", "Discord-Android/262205;RNA");
    }

    /**
     * Only the scheme is validated here; the URL string itself is passed on unchanged.
     */
    public static HttpRequest open(String method, String url) throws Exception {
        UrlParts parsed = new UrlParts(url);
        String protocol = parsed.protocol;
        
        // The comparison is case-sensitive, so a scheme such as "HTTPS" is rejected.
        if(!protocol.equals("http") && !protocol.equals("https")) {
            throw new Exception("unsupported protocol '" + protocol + "'");
        }
        return create(method, url);
    }

    private static HttpRequest create(String method, String url) {
        return new UrlHttpRequest(method, url);
    }

    /**
     * The encoded query is appended to the URL, after any query it already has; a null query is
     * ignored.
     */
    public HttpRequest setQuery(String query) {
        if (query != null) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + (query.startsWith("?") ? query.substring(1) : query);
        }
        return this;
    }

    /**
     * A null table is ignored, so the call is a no-op that still returns this for chaining.
     */
    public HttpRequest addHeaders(Hashtable<String, String> headers) {
        if(headers != null) {
            requestHeaders.putAll(headers);
        }
        return this;
    }

    /**
     * Adds a request body. If no Content-Type header is specified, application/json will be added by default.
     */
    public HttpRequest setBody(byte[] body) {
        this.body = body;

        // Content-Length is kept in step with the body, so calling setBody(null) after a body was
        // set removes the stale length.
        if (body != null) {
            requestHeaders.put("Content-Length", String.valueOf(this.body.length));
        }
        else {
            requestHeaders.remove("Content-Length"); 
        }
        // The default is added even when body is null, and a Content-Type set later with setHeader
        // still replaces it.
        if (!requestHeaders.containsKey("Content-Type")) {
            requestHeaders.put("Content-Type", "application/json");
        }

        return this;
    }

    public HttpRequest setHeader(String header, String value) {
        requestHeaders.put(header, value);
        return this;
    }

    public String getHeader(String header) throws Exception {
        ensureConnected();
        return responseHeaders.get(header);
    }

    /**
     * The flag is set only after openStream returns, so if opening throws, the next getter tries
     * to connect again.
     */
    protected void ensureConnected() throws Exception {
        if (!connected) {
            inputStream = openStream();
			connected = true;
        }
    }

    public int getStatusCode() throws Exception {
        ensureConnected();
        return statusCode;
    }

    public InputStream getStream() throws Exception {
        ensureConnected();
        return inputStream;
    }

    /**
     * The request is always closed here, even on failure, so getBytes can be called only once and
     * getStream is unusable afterwards.
     */
    public byte[] getBytes() throws Exception {
        try {
            ensureConnected();

            byte[] result = responseBody;

            // responseBody is used when the subclass has already filled it; otherwise the stream
            // is read to its end.
            if (result == null) {
                result = HexChars.readAll(inputStream);
            }

            return result;
        }
        finally {
            close();
        }
    }
    
    public String getString() throws Exception {
        // The header is read before getBytes because getBytes closes the request.
        String contentType = HexChars.charsetOf(getHeader("content-type"));
        return HexChars.decode(getBytes(), contentType);
    }

    public void close() {
        disconnect();

        // Any failure while closing is ignored, including when no stream was ever opened and
        // inputStream is still null.
        try {
            inputStream.close();
        }
        catch(Exception e) {}
    }
    
}
