package com.day.j2ee.servletengine;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>ChunkedBodyInputStream</code> allows for reading from a chunked body.
 * Chunked bodies are marked with "Transfer-Encoding: chunked".
 * Note, that there are two occurances of the chunked body:
 * <ul>
 * <li>Chunked Response body</li>
 * <li>Chunked Upload</li>
 * </ul>
 * The <code>ChunkedBodyInputStream</code> itself is an implementation
 * of the chunked transfer coding of RFC 2616.
 *
 * Please note that trailer fields are skipped resp. ignored.
 */
class ChunkedBodyInputStream extends FilterInputStream implements Constants {

    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    private static final int READ_TIMEOUT = 2000;

    /**
     * Indicates that the chunk size is being read.
     */
    private static final int SIZE = 0;
    /**
     * Indicates that a extension follows after the
     * chunk size.
     */
    private static final int EXTENSION = 1;
    /**
     * Indicates that the chunk data is to be read.
     */
    private static final int CHUNK = 2;
    /**
     * Indicates that the current chunk size and eventually the
     * extensions has been read.
     */
    private static final int CRLF_SIZE = 3;
    /**
     * Indicates that the current chunk has been read and the
     * trailing CRLF is expected.
     */
    private static final int CRLF_CHUNK = 4;
    /**
     * Indicates that last chunk (size = 0) has been read.
     */
    private static final int LAST_CHUNK_READ = 5;
    /**
     * Indicates that all trailer fields have been read
     * completely. This further indicates that
     * we are finished reading the chunked transfer body.
     */
    private static final int FINISHED = 6;

    private final RequestImpl request;

    /**
     * Flag indicating if this stream has been closed.
     */
    private boolean closed;

    /**
     * The chunk that has been read in during
     * {@link #nextChunk nextChunk} method.
     */
    private byte[] chunk = new byte[0];
    /**
     * The ptr that points to the next byte to be read.
     */
    private int chunkptr = 0;
    /**
     * Holds the current state of chunked processing.
     */
    private int state = SIZE;

    /**
     * Counts consecutive CR and LF characters, and the fourth in a row (CRLF CRLF) marks the body
     * FINISHED. After "0\r\n" the count is 2, so the final "\r\n" of the body brings it to 4.
     */
    private int crlfCnt = 0;

    /**
     * The bytes of the current chunk that have not been read yet.
     */
    private int chunksize = 0;

    /**
     * Creates a new chunked body input stream around a given delegate.
     *
     * @param in the delegate input stream
     */
    public ChunkedBodyInputStream(RequestImpl request, InputStream in) {
        super(in);
        this.request = request;
    }

    /**
     * {@inheritDoc}
     *
     * Reads the next byte from the loaded
     * chunk (or if current chunk has been read
     * up: the next chunk)
     */
    public int read() throws IOException {
        // is closed?
        if (closed) {
            return -1;
        }

        int c = -1;
        if (chunkptr < chunk.length) {
            // Masking with 0xff maps the byte to 0..255, so data is never mistaken for -1.
            c = chunk[chunkptr++] & 0xff;
        } else if (hasMoreChunks()) {
            // load next chunk
            chunk = nextChunk();
            // the last chunk is empty
            if (chunkptr < chunk.length) {
                // The last chunk comes back empty, so c stays -1 at the end of the body.
                c = chunk[chunkptr++] & 0xff;
            }
        }
        return c;
    }

    /**
     * {@inheritDoc}
     *
     * Reads at most <code>len</code> bytes from this chunked input stream.
     * One read does <b>not</b> read up the chunkend.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        // is closed?
        if (closed) {
            return -1;
        }

        int copied = 0;
        if (chunkptr < chunk.length) {
            int lenToCopy = Math.min(len, chunk.length - chunkptr);
            // copy from current chunk
            System.arraycopy(this.chunk, this.chunkptr, b, off, lenToCopy);
            this.chunkptr += lenToCopy;
            off += lenToCopy;
            len -= lenToCopy;
            copied = lenToCopy;
        } else if (len > 0) {
            // current chunk processed, load next chunk
            if (hasMoreChunks()) {
                chunk = nextChunk();
                // copy from new chunk
                int lenToCopy = Math.min(len, chunk.length - chunkptr);
                System.arraycopy(this.chunk, this.chunkptr, b, off, lenToCopy);
                this.chunkptr += lenToCopy;
                off += lenToCopy;
                len -= lenToCopy;
                copied = lenToCopy;
            }
        }
        // Returns -1 only when nothing was copied and bytes were requested, and len 0 returns 0. A
        // call copies from one chunk piece at most, so it may return fewer than len.
        return (copied == 0 && len > 0) ? -1 : copied;
    }

    /**
     * {@inheritDoc}
     *
     * Skips by reading, so that only the data of the chunks is skipped.
     */
    public long skip(long n) throws IOException {
        // An n of 0 or less allocates an empty buffer and skips nothing. Only payload bytes are
        // counted, not size lines or CRLFs.
        byte[] b = new byte[(int) Math.max(0, Math.min(n, 2048))];
        long skipped = 0;
        int readBytes;
        while (skipped < n && (readBytes = read(b, 0, (int) Math.min(b.length, n - skipped))) > 0) {
            skipped += readBytes;
        }
        return skipped;
    }

    /**
     * Finishes this input stream by reading
     * up the number of bytes that remains.
     */
    private void finish() {
        SEL.debug("Finishing up unread bytes.");
        int skipped;
        try {
            // Bounds the wait for the rest of the body. Any error below disables keep-alive, since
            // the position in the stream is then unknown.
            request.setReadTimeout(READ_TIMEOUT);
        } catch (IOException e) {
            SEL.warn("I/O error while setting timeout to {} ms: {}", String.valueOf(READ_TIMEOUT), e.getMessage());
            request.disableKeepAlive();
            return;
        }
        try {
            skipped = 0;
            // current chunk wasn't processed completely?
            if (chunkptr < this.chunk.length) {
                // Bytes already loaded but not yet read count as skipped without any I/O.
                skipped = this.chunk.length - chunkptr;
            }
            // skip the remaining chunks
            while (hasMoreChunks()) {
                this.chunk = nextChunk();
                skipped += this.chunk.length;
            }
            // skip Trailers
            skipped += skipTrailers();
            SEL.debug("Skipped {} bytes.", String.valueOf(skipped));
        } catch (SocketException e) {
            SEL.warn("socket error while finishing input: {}", e.getMessage());
            request.disableKeepAlive();
        } catch (InterruptedIOException e) {
            SEL.warn("socket timeout while finishing input after {} ms", String.valueOf(READ_TIMEOUT));
            request.disableKeepAlive();
        } catch (IOException e) {
            SEL.warn("I/O error while finishing input: {}", e.getMessage());
            request.disableKeepAlive();
        } finally {
            try {
                request.setReadTimeout(0);
            } catch (IOException e) {
                SEL.warn("I/O error while resetting timeout back: {}", e.getMessage());
                request.disableKeepAlive();
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * Closes this chunked input stream by marking
     * as finished (all trailers have been read) and closes
     * the delegate stream.
     */
    public void close() {
        // The body is consumed once, then the delegate is closed, and errors from closing are
        // ignored. Later calls do nothing.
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
    /**
     * Gets the content of the chunked body.
     * Note that all chunks are put together and returned
     * as a byte array.
     *
     * @return the complete content in a byte array.
     * @throws IOException if an I/O error occurs
     */
    public byte[] getData() throws IOException {
        // holds all data read
        int length = 0;
        byte[] data = new byte[0];
        // store chunks until complete body is available.
        ArrayList chunks = new ArrayList();
        // Collects only chunks loaded from here on. Unread bytes still in the current chunk buffer
        // are not included.
        while (hasMoreChunks()) {
            byte[] chunk = nextChunk();
            chunks.add(chunk);
            length += chunk.length;
        }
        if (length > 0) {
            data = new byte[length];
            int pos = 0;
            for (Iterator it = chunks.iterator(); it.hasNext(); ) {
                byte[] c = (byte[]) it.next();
                System.arraycopy(c, 0, data, pos, c.length);
                pos += c.length;
            }
        }
        // returns complete chunked body
        return data;
    }
    /**
     * Gets the next chunk in the chunked transfer stream.
     */
    private byte[] nextChunk() throws IOException {
        byte[] data = new byte[0];
        StringBuffer sizeBuff = new StringBuffer();
        char c;
        boolean chunkRead = false;
        while (state != LAST_CHUNK_READ && state != FINISHED && !chunkRead) {
            // current byte / char.
            int next = -1;
            // process stream only if state is not CHUNK
            // (we just want to use a buffer instead a byte read)
            if (state != CHUNK) {
                next = in.read();
                // check if end of file reached?
                if (next == -1) {
                    // Every error sets FINISHED first, so hasMoreChunks() turns false and no
                    // further bytes are read.
                    this.state = FINISHED;
                    String msg = "Unexpected end of file while processing chunk stream.";
                    throw new IOException(msg);
                }
            }
            // In CHUNK state no byte is read here, so c is (char) -1. controlCRLF then sees a
            // character that is not CR or LF and resets crlfCnt.
            c = (char) next;
            controlCRLF(c);
            switch (state) {
                case SIZE:
                    // extracted chunk size?
                    if (c == ';' || c == '\r') {
                        try {
                            // decode hex
                            String hexStr = sizeBuff.toString().trim();
                            // The size line is hex, e.g. "1a" is 26. A size above
                            // Integer.MAX_VALUE fails to parse and ends the stream with an
                            // IOException.
                            chunksize = Integer.parseInt(hexStr, 16);
                            // parseInt accepts a leading minus sign, so negative sizes such as
                            // "-5" are rejected here.
                            if (chunksize < 0) {
                                throw new NumberFormatException("For input string: \"" + hexStr + "\"");
                            }
                            sizeBuff = new StringBuffer();
                            if (c == ';') {
                                state = EXTENSION;
                            } else {
                                state = CRLF_SIZE;
                            }
                        } catch (NumberFormatException e) {
                            state = FINISHED;
                            String msg = "Invalid or missing chunk size: " + e.getMessage();
                            throw new IOException(msg);
                        }
                    } else {
                        // still a part of chunk size
                        sizeBuff.append(c);
                    }
                    break;
                case EXTENSION:
                    // extensions are ignored, wait for CR
                    if (c == '\r') {
                        state = CRLF_SIZE;
                    }
                    break;
                case CRLF_SIZE:
                    // checks LF after chunk size
                    if (c == '\n') {
                        // check if last chunk (size=0?)
                        if (chunksize == 0) {
                            // Trailers after the last chunk are left in the stream for
                            // skipTrailers.
                            state = LAST_CHUNK_READ;
                        } else {
                            state = CHUNK;
                        }
                    } else {
                        state = FINISHED;
                        String msg = "CRLF expected after chunk-size and optional extensions.";
                        throw new IOException(msg);
                    }
                    break;
                case CHUNK:
                    // hand on the data actually received, at most a buffer
                    // of it, the rest of the chunk on the next calls
                    byte[] buf = new byte[Math.min(chunksize, 2048)];
                    // A chunk is handed out in pieces of at most 2048 bytes. For example, 5000
                    // bytes come as 2048, 2048 and 904 when the delegate fills each read. The
                    // trailing CRLF is consumed within the call that returns the last piece.
                    int readBytes = in.read(buf, 0, buf.length);
                    if (readBytes <= 0) {
                        state = FINISHED;
                        String msg = "Unable to finish reading complete chunk consisting of " + chunksize + " bytes";
                        throw new IOException(msg);
                    }
                    chunksize -= readBytes;
                    data = Arrays.copyOf(buf, readBytes);
                    // While bytes of the chunk remain, this piece is returned and the state stays
                    // CHUNK for the next call.
                    if (chunksize > 0) {
                        chunkRead = true;
                    } else {
                        state = CRLF_CHUNK;
                    }
                    break;
                case CRLF_CHUNK:
                    // checks chunked-body CR
                    if (c == '\r') {
                        // we are fine
                        state = CRLF_CHUNK;
                    } else if (c == '\n') {
                        // continue for next chunk
                        chunkRead = true;
                        state = SIZE;
                    } else {
                        state = FINISHED;
                        String msg = "CRLF expected after chunk.";
                        throw new IOException(msg);
                    }
                    break;
                case FINISHED:
                    // hopefully this won't happen
                    SEL.warn("Unexpected second CRLF encountered before 0-sized chunk was reached.");
                    break;
            }
        }
        // Each returned piece is read from its start.
        chunkptr = 0;
        return data;
    }

    /**
     * indicates that another chunk is available.
     *
     * @return <code>true</code> if another chunk is available, otherwise
     *         <code>false</code>
     */
    private boolean hasMoreChunks() {
        return (state != LAST_CHUNK_READ && state != FINISHED);
    }

    /**
     * Checks two CRLF sequences permitted after the last chunk.
     * If they appear changes the state to <code>FINISHED</code>.
     *
     * @param c the char to check
     */
    private void controlCRLF(char c) {
        // CR is expected at even counts and LF at odd ones. A deviation only produces a warning
        // and is not rejected.
        if (c == '\r' || c == '\n') {
            if (c == '\r' && crlfCnt % 2 != 0) {
                SEL.warn("Invalid chunked body: Expected LF after CR");
            }
            if (c == '\n' && crlfCnt % 2 != 1) {
                SEL.warn("Invalid chunked body: Expecting CR or data after LF, additional LF is not allowed.");
            }
            this.crlfCnt++;
            // This is also reached from nextChunk before its switch, which then takes the FINISHED
            // branch.
            if (crlfCnt == 4) {
                this.state = FINISHED;
            }
        } else {
            this.crlfCnt = 0;
        }
    }
    /**
     * Skips the trailers (if present).
     *
     * @return the number of skipped bytes.
     * @throws IOException if an I/O error occurs
     */
    private int skipTrailers() throws IOException {
        int skipped = 0;
        int readBytes = 0;
        // holds a data buffer to wipe up remaining trailer data, a byte at a
        // time, as what follows the body belongs to the next request
        byte[] b = new byte[1];
        char c;
        int ptr = 0;

        // Stops at the closing CRLF CRLF recognised by controlCRLF, or at end of stream.
        while (this.state != FINISHED) {
            if (ptr < readBytes) {
                c = (char) b[ptr++];
                controlCRLF(c);
            } else {
                /*
                    current buffer read completely
                */
                skipped += ptr;
                ptr = 0;
                // buffer read up, read next data
                readBytes = in.read(b);
                // End of stream also ends trailer skipping, without an error.
                if (readBytes <= 0) {
                    state = FINISHED;
                }
            }
        }
        skipped += ptr;
        return skipped;
    }
}
