package com.day.xml;

import com.day.util.HandleExpander;
import com.day.util.URLExpander;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <code>XmlIncludeStream</code> is an input stream that replaces
 * <code>&lt;?include name?&gt;</code> processing instructions with the
 * contents of the resolved entities.
 */
public class XmlIncludeStream extends InputStream {

    private static final Logger log = LoggerFactory.getLogger(XmlIncludeStream.class);

    private static final int NONE = 0;
    private static final int CDATA_OR_COMMENT = 1;
    private static final int LT = 2;
    public static final int PUSHBACK_BUFFER_SIZE = 128;
    public static final String INCLUDE = "include";

    /**
     * Holds the streams to resume, most recent on top. Each one is popped when the stream read
     * before it is exhausted.
     */
    private final Stack includedFiles = new Stack();

    private InputStream current;

    private int state;

    /**
     * Has no start string: everything after "<?" up to "?>" belongs to the instruction.
     */
    private final ParseState matchPI = new ParseState("", "?>");
    /**
     * The state machine has already consumed "<!-", so only the second '-' is left to match as the
     * start.
     */
    private final ParseState matchComment = new ParseState("-", "-->");
    /**
     * Starts matching after "<![" has been consumed.
     */
    private final ParseState matchCDATA = new ParseState("CDATA[", "]]>");

    private ParseState matcher;

    private EntityResolver entityResolver = new URLEntityResolver();

    private HandleExpander handleExpander = new URLExpander();

    /**
     * Creates a new XmlIncludeStream from the specified input stream.
     * @param delegatee the original input stream to read from
     */
    public XmlIncludeStream(InputStream delegatee) {
        if (!delegatee.markSupported()) {
            // wrap with buffered stream since we do rewind
            delegatee = new BufferedInputStream(delegatee, PUSHBACK_BUFFER_SIZE);
        }
        // Every stream assigned to current supports mark/reset, because include streams are
        // wrapped the same way. read() relies on this to rewind after a '<'.
        this.current = delegatee;
    }

    /**
     * Creates a new XmlIncludeStream from the specified input stream and the
     * specified entity resolver.
     * @param delegatee the original input stream to read from
     * @param entityResolver the entity resolver for resolving xml includes
     */
    public XmlIncludeStream(InputStream delegatee, EntityResolver entityResolver) {
        this(delegatee);
        setEntityResolver(entityResolver);
    }

    /**
     * Sets the entity resolver for this xml include stream. The entity resolver
     * is used for resolving xml includes to actual input streams.
     * @param entityResolver the entity resolver
     */
    public void setEntityResolver(EntityResolver entityResolver) {
        if (entityResolver == null) {
            throw new IllegalArgumentException("entityResolver == null");
        }
        this.entityResolver = entityResolver;
    }

    /**
     * Sets the handle expander for this xml include stream.
     * @param handleExpander the handle expander
     */
    public void setHandleExpander(HandleExpander handleExpander) {
        if (handleExpander == null) {
            throw new IllegalArgumentException("handleExpander == null");
        }
        this.handleExpander = handleExpander;
    }

    //---------------------------------------< overriding InputStream methods >
    /**
     * {@inheritDoc}
     */
    public int available() throws IOException {
        // Reports only the current stream, not any stacked ones.
        return current.available();
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws IOException {
        // close all files on stack
        while (!includedFiles.isEmpty()) {
            // A failure on a stacked stream is logged and ignored. Only the failure from closing
            // current propagates.
            try {
                ((InputStream) includedFiles.pop()).close();
            } catch (IOException ioe) {
                // ignore
                log.info("close: Problem closing included stream {}", ioe.toString());
            }
        }
        current.close();
    }

    /**
     * {@inheritDoc}
     */
    public int read() throws IOException {
        int c = current.read();
        // Loops so that an empty included stream is skipped straight away. The outermost stream is
        // never closed here, only in close().
        while (c == -1) {
            if (includedFiles.isEmpty()) {
                return -1;
            }
            // switch to next
            current.close();
            current = (InputStream) includedFiles.pop();
            c = current.read();
        }

        // A false result also comes on the closing character, for example the '>' of "?>". That
        // character then goes through the NONE case and is returned normally. Includes inside
        // comments, CDATA sections and other instructions are therefore never expanded.
        if (matcher != null) {
            // matching a start or end string, e.g. within a CDATA section
            if (matcher.match(c)) {
                // return partially matched character
                return c;
            } else {
                // no match, reset and fall through
                state = NONE;
                matcher = null;
            }
        }

        boolean doReturn = true;

        switch (state) {
            case LT:
                if (c == '?') {
                    matcher = matchPI;
                } else if (c == '!') {
                    state = CDATA_OR_COMMENT;
                } else {
                    state = NONE;
                    break;
                }
                // return partially matched character
                break;

            case CDATA_OR_COMMENT:
                if (c == '-') {
                    matcher = matchComment;
                } else if (c == '[') {
                    matcher = matchCDATA;
                } else {
                    state = NONE;
                    break;
                }
                // return partially matched character
                break;

            case NONE:
                if (c == '<') {
                    // check for processing instruction
                    current.mark(PUSHBACK_BUFFER_SIZE);
                    final int next = current.read();
                    if (next == '?') {
                        if (matchInclude()) {
                            // continue at the top of the stream
                            doReturn = false;
                        } else {
                            // matchInclude has consumed the '?' and up to seven more characters,
                            // all within the mark limit. Rewinding to just after '<' lets the LT
                            // state see '?' again, so an ordinary processing instruction is passed
                            // through unchanged.
                            current.reset();
                            state = LT;
                        }
                    } else {
                        current.reset();
                        state = LT;
                    }
                }
                // return actual character
                break;

            default:
                state = NONE;
                // return actual character
                break;
        }

        if (doReturn) {
            return c;
        } else {
            // The '<' and the whole include instruction are dropped. Reading continues from the
            // first included stream, or from the outer stream if nothing was resolved.
            return read();
        }
    }

    /**
     * {@inheritDoc}
     */
    public long skip(long n) throws IOException {
        // Skipped bytes bypass include processing and the matcher state.
        return current.skip(n);
    }

    /**
     * {@inheritDoc}
     */
    public int read(byte[] b, int pos, int len) throws IOException {
        int cnt = 0;
        while (cnt < len) {
            int bb = read();
            if (bb == -1) {
                break;
            }
            b[pos + cnt] = (byte) bb;
            cnt++;
        }
        // Returns -1 only when nothing was read and len > 0; a len of 0 returns 0.
        return cnt == 0 && len > 0 ? -1 : cnt;
    }

    /**
     * Matches the <code>include</code> tag. This method is invoked when a
     * <code>&lt;?</code> sequence was encountered while reading from the
     * stream. If the following characters are &quot;include&quot;, the
     * entity name up to the closing <code>?&gt;</code> is read, expanded
     * and each resolved entity stream is pushed as the current stream.
     *
     * @return <code>true</code> on match, <code>false</code> otherwise
     */
    protected boolean matchInclude() throws IOException {
        if (matchString(INCLUDE)) {
            // got include, parse entity name ...
            StringBuffer entBuf = new StringBuffer();
            // The name is read directly from current, so an end of stream before '?' ends the
            // name.
            int c = current.read();
            while (c != -1) {
                if (c == '?') {
                    // ignore, expect '>'
                    current.read();
                    break;
                } else {
                    entBuf.append((char) c);
                }
                c = current.read();
            }

            // resolve entity name ...
            String entityName = entBuf.toString().trim();

            // An empty result pushes nothing, and the include is simply removed from the output.
            String[] handles = handleExpander.expand(entityName);

            // the last handle is pushed first, so the first one is read first
            for (int i = handles.length - 1; i >= 0; i--) {
                String handle = handles[i];
                try {
                    // fake system id
                    InputSource src = entityResolver.resolveEntity("", "cq:" + handle);
                    if (src == null) {
                        log.warn("Unable to resolve entity: {}", handle);
                        continue;
                    }

                    // try to get hold of inputstream
                    InputStream stm = src.getByteStream();
                    // current is pushed only when a replacement stream exists, so the stack and
                    // current stay consistent when a handle fails.
                    if (stm != null) {
                        // preserve current input stream
                        includedFiles.push(current);
                        // and switch to included stream
                        if (!stm.markSupported()) {
                            // wrap with buffered stream
                            stm = new BufferedInputStream(stm, PUSHBACK_BUFFER_SIZE);
                        }
                        current = stm;
                    } else {
                        log.warn("no input stream available: {}", handle);
                    }
                } catch (SAXException e) {
                    // ignore
                    log.warn("Unable to resolve entity: {}", handle, e);
                }
            }
            // successfully matched include
            return true;
        } else {
            // not recognized
            return false;
        }
    }

    protected boolean matchString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            int c = current.read();
            if (c == -1 || c != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private final class ParseState {
        private final char[] start;
        private final char[] end;
        private int idxStart;
        private int idxEnd;

        public ParseState(String start, String end) {
            this.start = start.toCharArray();
            this.end = end.toCharArray();
        }

        /**
         * Returns true while the character still belongs to the construct. Returns false on a
         * mismatch of the start string, or once the end string is complete. Both cases reset the
         * indices so the instance can be reused for the next construct.
         */
        public final boolean match(int c) {
            if (idxStart < start.length) {
                if (start[idxStart++] == c) {
                    return true;
                } else {
                    // no match
                    idxStart = 0;
                    return false;
                }
            }

            if (end[idxEnd] == c) {
                idxEnd++;
                if (idxEnd == end.length) {
                    // reached end, parse string is finished
                    idxEnd = 0;
                    idxStart = 0;
                    return false;
                } else {
                    // end string not complete yet
                    return true;
                }
            } else {
                // character does not continue the end string, restart it
                idxEnd = (c == end[0]) ? idxEnd : 0; // unless it repeats the first one, e.g. "]]]>"
                return true;
            }
        }
    }
}
