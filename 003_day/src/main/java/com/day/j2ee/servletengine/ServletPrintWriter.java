package com.day.j2ee.servletengine;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * The writer handed to servlets: flushing it commits the response, closing
 * it closes the response stream unless the response is included.
 */
class ServletPrintWriter extends PrintWriter {

    private final ResponseImpl response;

    private final ServletOutputStreamImpl stream;

    public ServletPrintWriter(ResponseImpl response, Writer out,
                              ServletOutputStreamImpl stream) {
        super(out);
        this.response = response;
        this.stream = stream;
    }

    public void flush() {
        super.flush();
        if (!stream.isClosed() && !response.isSuspended()) {
            try {
                response.flushBuffer();
            } catch (IOException e) {
                setError();
            }
        }
    }

    public void close() {
        if (response.isIncluded()) {
            super.flush();
        } else {
            super.close();
        }
    }
}
