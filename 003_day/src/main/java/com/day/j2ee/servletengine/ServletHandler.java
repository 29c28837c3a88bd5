package com.day.j2ee.servletengine;

/**
 * The <code>ServletHandler</code> handles the HTTP requests of one client
 * connection. The response asks it about the connection and the request.
 */
interface ServletHandler {

    /**
     * Adds the session id to the URL if the client is not known to accept
     * the session cookie.
     */
    String encodeURL(String url);

    /** Returns the URL of the current request. */
    StringBuffer getRequestURL();

    /** Returns <code>true</code> if the connection may be kept open. */
    boolean keepConnection();

    /** Returns <code>true</code> for an HTTP/1.1 request. */
    boolean isHttp11();

    /** Returns <code>true</code> for a HEAD request, which gets no body. */
    boolean isHeadRequest();
}
