package com.day.j2ee.servletengine;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * The response body stream. Data goes to the buffer of the response; it is
 * dropped while the response is suspended (after sendError or sendRedirect)
 * and after the stream has been closed.
 */
class ServletOutputStreamImpl extends ServletOutputStream {

    private final ResponseImpl response;

    /**
     * <code>true</code> if this is the stream given to the servlet, whose
     * flush commits the response. The stream below a writer does not: its
     * writer commits.
     */
    private final boolean flushCommits;

    private boolean closed;

    public ServletOutputStreamImpl(ResponseImpl response, boolean flushCommits) {
        this.response = response;
        this.flushCommits = flushCommits;
    }

    public void write(int b) throws IOException {
        if (!closed && !response.isSuspended()) {
            response.write(b);
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (!closed && !response.isSuspended()) {
            response.write(b, off, len);
        }
    }

    public void flush() throws IOException {
        if (flushCommits && !closed && !response.isSuspended()) {
            response.flushBuffer();
        }
    }

    /**
     * Closes the stream. An included servlet cannot close the response.
     */
    public void close() throws IOException {
        if (!response.isIncluded()) {
            closed = true;
        }
    }

    boolean isClosed() {
        return closed;
    }
}
