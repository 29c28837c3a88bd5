package com.day.j2ee.servletengine;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The <code>ResourceURLStreamHandler</code> opens the <code>file:</code> URLs
 * the web applications hand out for their resources.
 */
class ResourceURLStreamHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL u) throws IOException {
        return new URL("file", null, -1, u.getFile()).openConnection();
    }
}
