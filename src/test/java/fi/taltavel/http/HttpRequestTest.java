/*
 * Runs a JDK HttpServer on a free loopback port for the whole class and sends HttpRequest calls to
 * it. The /echo handler writes back, in ISO-8859-1, the method, the X-Test header, the decoded
 * query, the Content-Type and the body, followed by an ä. /old sends a 302 to /echo. Each test
 * reads the echoed line to see what the client really sent.
 */
package fi.taltavel.http;

import static org.junit.Assert.*;

import app.net.StringSplitter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import fi.taltavel.util.HexChars;
import java.net.InetSocketAddress;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// http:// URLs aren't HttpsURLConnections, so every request here takes the ConnectionFactory way.
public class HttpRequestTest {
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Absent headers or query print as null through string concatenation, which the redirect
        // and 404 tests expect.
        server.createContext("/echo", (HttpExchange x) -> {
            String text = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Test") + " "
                    + x.getRequestURI().getQuery() + " " + x.getRequestHeaders().getFirst("Content-Type") + " "
                    + HexChars.toText(HexChars.readAll(x.getRequestBody())) + " \u00e4";
            // In ISO-8859-1 the ä is one byte, so the client only reads it back right if it uses
            // the charset named in Content-Type.
            byte[] body = text.getBytes("ISO-8859-1");
            x.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
            x.getResponseHeaders().add("X-Reply", "yes");
            // Only the exact query x=1 gets 404, with the same echo body.
            x.sendResponseHeaders("x=1".equals(x.getRequestURI().getQuery()) ? 404 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.createContext("/old", (HttpExchange x) -> {
            x.getResponseHeaders().add("Location", "/echo");
            // A length of -1 sends no body.
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void requestWithHeadersQueryAndBody() throws Exception {
        HttpRequest r = HttpRequest.open("POST", base + "/echo")
                .setHeader("X-Test", "t1").setQuery("a=1&b=two%20words").setBody(HexChars.stringToBytes("{\"k\":1}"));
        assertEquals(200, r.getStatusCode());
        assertEquals("yes", r.getHeader("x-reply"));
        // the charset named by the server is used
        assertEquals("POST t1 a=1&b=two words application/json {\"k\":1} \u00e4", r.getString());
    }

    @Test
    public void redirectKeepsMethodHeadersAndBody() throws Exception {
        HttpRequest r = HttpRequest.open("PUT", base + "/old").setHeader("X-Test", "t2")
                .setHeader("Content-Type", "text/plain").setBody(new byte[] {'b'});
        assertEquals(200, r.getStatusCode());
        // Method, headers and body survive the 302, while the query shows null because the
        // Location has none; the raw bytes read here as ISO-8859-1 give the same ä.
        assertEquals("PUT t2 null text/plain b \u00e4", new String(r.getBytes(), "ISO-8859-1"));
    }

    @Test
    public void errorStatusStillGivesTheBody() throws Exception {
        HttpRequest r = HttpRequest.open("GET", base + "/echo?x=1");
        assertEquals(404, r.getStatusCode());
        // An error status still gives the body through getString.
        assertTrue(r.getString().startsWith("GET null"));
    }

    @Test
    public void patchFailsWithTheSharedMethodError() throws Exception {
        try {
            HttpRequest.open("PATCH", base + "/echo").getStatusCode();
            fail();
        } catch (Exception e) {
            // assertSame: the very exception object kept in UrlHttpRequest.METHOD_ERROR is thrown,
            // not a new one.
            assertSame(UrlHttpRequest.METHOD_ERROR, e);
        }
    }

    @Test
    public void unsupportedSchemeIsRefused() {
        for (String url : new String[] {"ftp://127.0.0.1/x", "HTTPS://127.0.0.1/", "127.0.0.1/x"}) {
            try {
                HttpRequest.open("GET", url);
                fail(url);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("unsupported protocol"));
            }
        }
    }

    @Test
    public void splitKeepsEmptyFields() {
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringSplitter.split("a,,b,", ','));
        // An empty input gives one empty field, not an empty array.
        assertArrayEquals(new String[] {""}, StringSplitter.split("", ','));
    }
}
