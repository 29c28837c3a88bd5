/*
 * Passes every read, available and close straight to the wrapped request stream, so the servlet
 * sees exactly its bytes and end of stream.
 */
package com.day.j2ee.servletengine;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * The request body as handed to the servlet.
 */
class ServletInputStreamImpl extends ServletInputStream {

    private final InputStream in;

    public ServletInputStreamImpl(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public int available() throws IOException {
        return in.available();
    }

    /**
     * Closing also closes the wrapped stream.
     */
    public void close() throws IOException {
        in.close();
    }
}
