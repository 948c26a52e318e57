package fi.taltavel.net;

/**
 * The parts of a URL that its callers read.
 */
public class UrlParts {
    /** The scheme before "://", as written; "" when the URL has none. */
    public String protocol;

    public UrlParts(String url) {
        int i = url.indexOf("://");
        protocol = i < 0 ? "" : url.substring(0, i);
    }
}
