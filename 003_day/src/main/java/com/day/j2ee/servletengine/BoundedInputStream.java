package com.day.j2ee.servletengine;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>BoundedInputStream</code> allows for reading from the delegate input
 * stream up to a given amount of bytes and ensure that the delegate is finished
 * ({@link #finish finish}).
 * This is useful for reusing the same input stream beyond this stream instance.
 */
class BoundedInputStream extends FilterInputStream implements Constants {

    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    private static final int READ_TIMEOUT = 2000;

    private final RequestImpl request;

    /**
     * Holds the number of bytes to read.
     */
    private long limit;

    /**
     * Flag indicating if this stream has been closed.
     */
    private boolean closed;

    /**
     * Creates a new bounded input stream around a given delegate.
     *
     * @param in the delegate input stream
     * @param limit the maximum amount of bytes to read
     */
    public BoundedInputStream(RequestImpl request, InputStream in, long limit) {
        super(in);
        // A limit of 0 is allowed and makes every read return -1.
        if (limit < 0) {
            throw new IllegalArgumentException("0 >= " + String.valueOf(limit));
        }
        this.limit = limit;
        this.request = request;
    }

    /**
     * {@inheritDoc}
     *
     * Reads the next byte from this bounded input stream.
     */
    public int read() throws IOException {
        // is closed?
        if (closed) {
            return -1;
        }
        int c = -1;
        // bytes to read
        if (limit > 0) {
            // At the limit the delegate is not touched, so bytes beyond it stay unread, such as
            // the next request on the connection.
            c = in.read();
            if (c != -1) {
                --limit;
            }
        }
        return c;
    }

    /**
     * {@inheritDoc}
     *
     * Reads at most <code>len</code> bytes from this bounded input stream.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        // is closed?
        if (closed) {
            return -1;
        }
        int read = -1;
        // bytes to read
        if (limit > 0) {
            // restrict read length to INT range
            int nlimit = Integer.MAX_VALUE;
            // Clamps long limits to int. For example, a remaining 5000000000 reads at most
            // Integer.MAX_VALUE bytes per call.
            if (limit < Integer.MAX_VALUE) {
                nlimit = (int) limit;
            }
            // restrict len to the number of bytes to read
            int readMax = Math.min(len, nlimit);
            int chunkLen = in.read(b, off, readMax);
            // A -1 from the delegate leaves limit unchanged and is passed on to the caller.
            if (chunkLen > 0) {
                limit -= chunkLen;
            }
            read = chunkLen;
        }
        return read;
    }

    /**
     * {@inheritDoc}
     *
     * Skips at most the bytes left in this bounded input stream.
     */
    public long skip(long n) throws IOException {
        // is closed?
        if (closed || limit <= 0) {
            return 0;
        }
        // Never skips past the limit.
        long skipped = in.skip(Math.min(n, limit));
        if (skipped > 0) {
            limit -= skipped;
        }
        return skipped;
    }

    /**
     * Finishes this input stream by reading
     * up the number of bytes that remains.
     */
    private void finish() {
        // anything to finish?
        if (limit > 0) {
            SEL.debug("Finishing up {} unread bytes", String.valueOf(limit));
            // set a read timeout so that skipping the rest cannot block forever
            long skipped = 0;
            try {
                // Bounds the skipping of the unread rest, so a client that sends less than it
                // declared cannot block close() indefinitely.
                request.setReadTimeout(READ_TIMEOUT);
            } catch (IOException e) {
                SEL.warn("I/O error while setting timeout to {} ms: {}", String.valueOf(READ_TIMEOUT), e.getMessage());
                request.disableKeepAlive();
                return;
            }
            try {
                // A short skip or any error below disables keep-alive, because the stream position
                // for a next request is then unknown.
                skipped = in.skip(limit);
                // check if we could skip everything
                if (skipped != limit) {
                    SEL.debug("Skipped {} bytes only, {} expected", skipped == -1 ? String.valueOf(0) : String.valueOf(skipped), String.valueOf(limit));
                    request.disableKeepAlive();
                }
            } catch (SocketException e) {
                SEL.debug("socket error while finishing input: {}", e.getMessage());
                request.disableKeepAlive();
            } catch (InterruptedIOException e) {
                SEL.warn("socket timeout while finishing input after {} ms", String.valueOf(READ_TIMEOUT));
                request.disableKeepAlive();
            } catch (IOException e) {
                SEL.warn("I/O error while finishing input: {}", e.getMessage());
                request.disableKeepAlive();
            } finally {
                try {
                    // Runs after both success and failure, so the timeout applies only while
                    // finishing.
                    request.setReadTimeout(0);
                } catch (IOException e) {
                    SEL.warn("I/O error while resetting timeout back: {}", e.getMessage());
                    request.disableKeepAlive();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * Closes this bounded input stream.
     * Note that this behaviour ensures that the input stream is finished: i.e.
     * it will read up the bytes that should/must be read but haven't been read.
     */
    public void close() {
        // The remaining bytes are consumed once, then the delegate is closed, and errors from
        // closing are ignored. Later calls do nothing.
        if (!closed) {
            finish();
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
            closed = true;
        }
    }
}
