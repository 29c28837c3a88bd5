package com.day.j2ee.servletengine;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>RequestURL</code> decomposes a request URL which is the complete
 * URL, from which the query string and possible jsession parameters are
 * stripped.
 */
class RequestURL implements Constants {

    /** Default logger */
    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    private static final String JSESSIONID_PREFIX = ";jsessionid=";

    // various members, which result in constructing the original request url
    private String sessionId;
    private String queryString;

    // all other members, which are derived from the original request url

    /**
     * The file extension of the resource.
     */
    private String extension;

    /**
     * The request URI, which is the request URL minus jsessionid and query
     * string info.
     */
    private String requestURI;

    /**
     * The request URI, which is the request URL minus path parameters and
     * query string info, decoded.
     */
    private String decodedRequestURI;

    /**
     * Creates an instance of the request URL.
     */
    public RequestURL(String url) {

        decompose(url);
    }

    /**
     * Splits the URL into session ID, query string, extension and both URI forms. For
     * "/a/b.html;x=1;jsessionid=ABC?q=1", semicolon is 9 and idx is 4, so requestURI is
     * "/a/b.html;x=1", sessionId is "ABC" and queryString is "q=1".
     */
    private void decompose(String requestURL) {

        int semicolon = requestURL.indexOf(';');
        int question = requestURL.indexOf('?');
        int idx = -1;

        // A missing ';' or '?' is moved to the end of the string, so the comparisons and min below
        // treat it as never coming first.
        if (semicolon == -1) {
            semicolon = requestURL.length();
        }
        if (question == -1) {
            question = requestURL.length();
        }

        // there is a semicolon prior to question mark, there are path parameters
        if (semicolon < question) {

            // additional path parameters, the request URI keeps them
            String pathParameters = requestURL.substring(semicolon, question);

            // find session ID and claim it
            idx = pathParameters.indexOf(JSESSIONID_PREFIX);
            if (idx != -1) {
                // The session ID runs from the prefix to the '?', so any path parameters after it
                // become part of the ID.
                sessionId = decode(pathParameters.substring(idx + JSESSIONID_PREFIX.length()));
            }
        }

        // there is a question mark prior to end of URL, there are query parameters
        if (question < requestURL.length()) {
            queryString = requestURL.substring(question + 1);
        }

        // the request URI is everything up to the session ID or, if there is
        // none, up to the question mark (query parameters)
        requestURI = requestURL.substring(0,
                (idx == -1 ? question : semicolon + idx));

        // the part of the URL to be reduced min(semicolon(path parameter), question(query parameters), URL end)
        String reducedURL = requestURL.substring(0, Math.min(semicolon, question));
        int slash = reducedURL.lastIndexOf('/');

        // there is a /, look for an extension in the last path segment
        if (slash != -1) {

            // The index is relative to the last segment, so a dot in an earlier directory never
            // yields an extension. Without any '/', there is no extension at all.
            int dot = reducedURL.substring(slash).lastIndexOf('.');

            // there is a .
            if (dot != -1) {
                // The slash offset is added back to turn the relative dot index into an index into
                // reducedURL.
                extension = decode(reducedURL.substring(slash + dot + 1));
            }
        }

        // Unlike requestURI, this drops all path parameters, not just the session ID.
        decodedRequestURI = decode(reducedURL);
    }

    /**
     * Only %XX escapes are decoded; '+' stays as is. Any malformed escape returns the input
     * unchanged.
     */
    private static String decode(String str) {

        boolean needToChange = false;
        int numChars = str.length();
        StringBuffer sb = new StringBuffer(numChars > 500
                ? numChars / 2
                : numChars);
        int i = 0;
        byte[] bytes = null;

        while (i < numChars) {
            char c = str.charAt(i);
            switch (c) {
                case '%':
                    try {

                        if (bytes == null) {
                            // (numChars - i) / 3 is the most escapes that can follow the first
                            // '%'. Later runs are shorter, so the array is reused.
                            bytes = new byte[(numChars - i) / 3];
                        }
                        int pos = 0;

                        while (((i + 2) < numChars) && (c == '%')) {
                            bytes[pos++] = (byte) Integer.parseInt(
                                    str.substring(i + 1, i + 3), 16);
                            i += 3;
                            if (i < numChars) {
                                c = str.charAt(i);
                            }
                        }

                        // A trailing, incomplete byte encoding such as
                        // "%x" is logged and the string is left undecoded

                        if ((i < numChars) && (c == '%')) {
                            SEL.warn("Unable to decode: '" + str + "' because of: Incomplete trailing escape (%) pattern");
                            return str;
                        }

                        // Each run of consecutive escapes is decoded as one UTF-8 sequence, which
                        // keeps multi-byte characters intact.
                        sb.append(new String(bytes, 0, pos, "UTF-8"));

                        needToChange = true;
                    } catch (NumberFormatException e) {
                        SEL.warn("Unable to decode: '" + str + "' because of: Illegal hex characters in escape (%) pattern - " + e.getMessage());
                        return str;
                    } catch (UnsupportedEncodingException e) {
                        SEL.warn("UTF-8 unsupported, unable to decode: '" + str + "'");
                        return str;
                    }
                    break;
                default:
                    sb.append(c);
                    i++;
            }
        }

        // If nothing was escaped, the same instance is returned.
        return (needToChange ? sb.toString() : str);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getExtension() {
        return extension;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public String getDecodedRequestURI() {
        return decodedRequestURI;
    }

    /* objects overrides */

    public String toString() {
        StringBuffer sb = new StringBuffer();

        // the request URI holds the path parameters
        sb.append(requestURI);

        // output sessionID, if present
        if (this.sessionId != null) {
            // The session ID is appended decoded, so the result can differ from the URL that was
            // parsed.
            sb.append(JSESSIONID_PREFIX).append(this.sessionId);
        }

        // output query string, if present
        if (this.queryString != null) {
            sb.append('?').append(this.queryString);
        }

        return sb.toString();
    }
}
