package com.day.j2ee.servletengine;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>ResponseImpl</code> implements the (http servlet) response
 * interface.
 */
public class ResponseImpl
        implements HttpServletResponse, Constants {

    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    /**
     * default buffer size (32 KB)
     */
    private static final int BUFFER_SIZE = 32 * 1024;

    /**
     * default encoding
     */
    private static final String DEFAULT_ENC = "ISO-8859-1";

    /**
     * CR and LF as bytes
     */
    private static final byte[] CR_LF = "\r\n".getBytes();

    /**
     * The regular last chunk in chunked transfer encoding
     */
    private static final byte[] LAST_CHUNK = "0\r\n\r\n".getBytes();

    /**
     * reason phrases for status codes, keyed by the status number.
     */
    private static ResourceBundle bundle;

    static {
        try {
            bundle = ResourceBundle.getBundle(
                    "com.day.j2ee.servletengine.Resource");
        } catch (MissingResourceException e) {}
    }

    /**
     * internal buffer
     */
    private byte[] buffer = new byte[BUFFER_SIZE];

    /**
     * number of bytes queued in buffer
     */
    private int bufferCount;

    /**
     * the servlet handler
     */
    private final ServletHandler handler;

    /**
     * response headers, names ignore case
     */
    private final Map headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    /**
     * cookies
     */
    private final List cookies = new ArrayList();

    /**
     * back stream
     */
    private OutputStream out;

    /**
     * servlet output stream
     */
    private ServletOutputStreamImpl stream;

    /**
     * servlet writer
     */
    private PrintWriter writer;

    /**
     * status for replying
     */
    private int status = SC_OK;

    /**
     * message to reply
     */
    private String message;

    /**
     * content length to reply
     */
    private int contentLength = -1;

    /**
     * content type to reply
     */
    private String contentType = null;

    /**
     * character encoding
     */
    private String characterEncoding;

    /**
     * Whether to use chunked transfer encoding or not
     */
    private boolean chunked;

    /**
     * If set to a non-zero value, the response is operating in include mode.
     * The counter is incremented every time it gets included and decremented
     * every time it gets unincluded. This DOES NOT reflect the RequestDispatcher
     * an included request was resulted from. It may have been that the response
     * hasn't been included but only forwarded and the request itself included
     * for example.
     */
    private int includeLevel;

    /**
     * <code>true</code> if the connection may be kept alive
     */
    private boolean keepConnection;

    /**
     * <code>true</code> if the keep connection flag has alrady been checked.
     */
    private boolean connectionChecked;

    /**
     * <code>true</code> if the CLOSE header has been set
     */
    private boolean closeConnection;

    /**
     * the default server name
     */
    private String defaultServerName;

    /**
     * the server name to use in header
     */
    private String serverName;

    /**
     * response headers sent with this response
     */
    private final CharArrayWriter responseHeaders =
            new CharArrayWriter(BUFFER_SIZE);

    /**
     * web application logging facility
     */
    private Logger logger;

    /**
     * debug log active
     */
    private boolean debug;

    /**
     * trace log active
     */
    private boolean trace;

    /**
     * debug helper, records where the stream or writer was obtained
     */
    private Throwable caller;

    /**
     * written bytes
     */
    private int written;

    /**
     * transmitted bytes
     */
    private int transmitted;

    /**
     * is error status set
     */
    private boolean error;

    /**
     * Creates a new <code>ResponseImpl</code>.
     *
     * @param handler the servlet handler
     */
    public ResponseImpl(ServletHandler handler) {
        this.handler = handler;
        this.defaultServerName = ServletEngine.getVersion().getServerHeader();
    }

    /**
     * Sets the backsteam.
     */
    public void attach(OutputStream out) {
        this.out = out;
    }

    /**
     * Finishes this servlet response. This has to be called before recycling.
     */
    public void finish() {
        // if no error sent back and no content length set, set content length
        // only if no error is set and status >= 200.
        if (status < SC_BAD_REQUEST
                && stream == null
                && contentLength == -1
                && status >= SC_OK) {
            setContentLength(0);
        }

        // do we have to send an error message
        if (!isCommitted()
                && stream == null
                && status >= SC_BAD_REQUEST
                && written == 0) {
            // sendError() and sendRedirect() set the suspend flag. It is cleared here before the
            // default page is written.
            suspended = false;
            try {
                setContentType("text/html");
                PrintWriter writer = getWriter();
                writer.println("<html><head><title>");
                writer.println(String.valueOf(status));
                writer.println(" ");
                writer.println(reasonPhrase(status));
                writer.println("</title></head><body><h1>");
                writer.println(reasonPhrase(status));
                writer.println("</h1>");
                if (message != null) {
                    writer.println("<p>");
                    // The message passed to sendError() is escaped before it is put into the page.
                    writer.println(escapeHtml(message));
                    writer.println("</p>");
                }
                writer.println("</body></html>");
            } catch (IOException e) {
                SEL.debug("I/O error on sending a default error message: {}",
                        e.getMessage());
            } catch (Throwable t) {
                SEL.warn("Unexpected error on sending a default error message: {}",
                        t.getMessage());
            }
        }

        // make sure stream has been used & closed
        if (stream == null) {
            // This runs only when neither stream nor writer was taken, because getWriter() also
            // sets the stream field. So it never throws. It makes sure there is a stream to close
            // below.
            getOutputStream();
        }

        // close stream
        if (writer != null) {
            // The writer wraps the stream, so closing the writer pushes its encoded characters
            // through before the stream ends.
            writer.close();
        } else {
            try {
                stream.close();
            } catch (IOException e) {
                SEL.debug("I/O error on closing: {}", e.getMessage());
            }
        }
        try {
            // Sends the headers if they are still pending, then any buffered body. Failures are
            // only logged, because finish() must reach recycle-ready state.
            flushBuffer();
        } catch (IOException e) {
            SEL.debug("I/O error on flushing: {}", e.getMessage());
        }
        try {
            if (chunked) {
                // In chunked mode a zero length writes the terminating "0\r\n\r\n". The null array
                // is never read on that path.
                internalWrite(null, 0, 0);
            }
        } catch (IOException e) {
            SEL.info("Unable to send back last chunk: {}", e.getMessage());
        }
    }

    /**
     * Recycles this response.
     */
    public void recycle() {
        headers.clear();
        cookies.clear();
        contentType = null;
        characterEncoding = null;
        includeLevel = 0;
        contentLength = -1;
        bufferCount = 0;
        // The buffer is reallocated only when setBufferSize() changed its size. Otherwise the 32
        // KB array is reused across requests.
        if (buffer.length != BUFFER_SIZE) {
            buffer = new byte[BUFFER_SIZE];
        }
        written = 0;
        transmitted = 0;
        committed = false;
        suspended = false;
        // Clearing the flag makes the next isKeepAlive() call recompute keepConnection, so the
        // stale value is never returned.
        connectionChecked = false;
        closeConnection = false;
        chunked = false;
        error = false;
        // A Server header set during the request lasts only until here, where the engine default
        // comes back.
        serverName = defaultServerName;
        responseHeaders.reset();
        status = SC_OK;
        message = null;
        stream = null;
        writer = null;
    }

    // finishing state

    /**
     * <code>true</code> if the servlet has been executed and this reponse is
     * suspended
     */
    private boolean suspended;

    /**
     * Set the suspend flag of this response.
     *
     * @param suspended suspend flag
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Test suspend state of this reponse.
     *
     * @return <code>true</code> if suspended
     */
    public boolean isSuspended() {
        return suspended;
    }

    // optional request support

    /**
     * Sets app specific content.
     */
    public void setApplication(WebApplication application) {
        // Until this is called, debug and trace stay false, so the logger field is never used
        // while it is null.
        this.logger = application.getLogger();
        this.debug = application.getLogger().isDebugEnabled();
        this.trace = application.getLogger().isTraceEnabled();
    }

    // enters include mode
    protected void beforeInclude() {
        // Every beforeInclude() needs a matching afterInclude(). While the level is above zero,
        // status, headers, cookies, content type, length and encoding changes are ignored.
        includeLevel++;
    }

    // counter part to beforeInclude()
    protected void afterInclude() {
        includeLevel--;
    }

    // ---------- HttpServletResponse interface ------------------------------

    /**
     * Adds the specified cookie to the response. This method can be called
     * multiple times to set more than one cookie.
     *
     * @param cookie the Cookie to return to the client
     */
    public void addCookie(Cookie cookie) {
        if (trace) {
            logger.trace("addCookie({})", cookie);
        }
        // Cookies added by an included servlet are dropped.
        if (isIncluded()) {
            return;
        }

        cookies.add(cookie);
    }

    /**
     * Returns a boolean indicating whether the named response header has already
     * been set.
     *
     * @param name the header name
     * @return <code>true</code> if it has already been set;
     * <code>false</code> otherwise
     */
    public boolean containsHeader(String name) {
        if (trace) {
            logger.trace("containsHeader({})", name);
        }
        if (headers != null) {
            // Only the generic header map is checked. Content-Type, Content-Length, Connection and
            // Server are held in fields, so they are reported as absent here even when set.
            return headers.containsKey(name);
        }
        return false;
    }

    /**
     * Encodes the specified URL by including the session ID in it, or, if
     * encoding is not needed, returns the URL unchanged. The implementation
     * of this method includes the logic to determine whether the session ID
     * needs to be encoded in the URL. For example, if the browser supports
     * cookies, or session tracking is turned off, URL encoding is unnecessary.
     * <p/>
     * <p/> All URLs emitted by a Servlet should be run through this method.
     * Otherwise, URL rewriting cannot be used with browsers which do not
     * support cookies.
     *
     * @param url the URL to be encoded.
     * @return the encoded URL if encoding is needed; the unchanged URL
     * otherwise.
     */
    public String encodeURL(String url) {
        if (trace) {
            logger.trace("encodeURL({})", url);
        }
        // we have to forward to the servlet handler because
        // only that one has info about a (new) session, etc
        return handler.encodeURL(url);
    }

    /**
     * Encodes the specified URL for use in the sendRedirect method or, if
     * encoding is not needed, returns the URL unchanged. The implementation
     * of this method includes the logic to determine whether the session ID
     * needs to be encoded in the URL. Because the rules for making this
     * determination can differ from those used to decide whether to encode a
     * normal link, this method is separated from the encodeURL method.
     * <p/>
     * <p/> All URLs sent to the HttpServletResponse.sendRedirect method should be
     * run through this method. Otherwise, URL rewriting cannot be used with
     * browsers which do not support cookies.
     *
     * @param url the URL to be encoded.
     * @return the encoded URL if encoding is needed; the unchanged URL
     * otherwise.
     */
    public String encodeRedirectURL(String url) {
        if (trace) {
            logger.trace("encodeRedirectURL({})", url);
        }
        return encodeURL(url);
    }

    /**
     * Encodes the specified URL by including the session ID in it, or, if
     * encoding is not needed, returns the URL unchanged. The implementation
     * of this method includes the logic to determine whether the session ID
     * needs to be encoded in the URL. For example, if the browser supports
     * cookies, or session tracking is turned off, URL encoding is unnecessary.
     * <p/>
     * <p/> All URLs emitted by a Servlet should be run through this method.
     * Otherwise, URL rewriting cannot be used with browsers which do not
     * support cookies.
     *
     * @param url the URL to be encoded.
     * @return the encoded URL if encoding is needed; the unchanged URL
     * otherwise.
     * @deprecated replaced by
     * @see #encodeURL(String) encodeURL
     */
    public String encodeUrl(String url) {
        if (trace) {
            logger.trace("encodeUrl({})", url);
        }
        return encodeURL(url);
    }

    /**
     * Encodes the specified URL for use in the sendRedirect method or, if
     * encoding is not needed, returns the URL unchanged. The implementation
     * of this method includes the logic to determine whether the session ID
     * needs to be encoded in the URL. Because the rules for making this
     * determination can differ from those used to decide whether to encode a
     * normal link, this method is separated from the encodeURL method.
     * <p/>
     * <p/> All URLs sent to the HttpServletResponse.sendRedirect method should be
     * run through this method. Otherwise, URL rewriting cannot be used with
     * browsers which do not support cookies.
     *
     * @param url the URL to be encoded.
     * @return the encoded URL if encoding is needed; the unchanged URL
     * otherwise.
     * @deprecated replaced by
     * @see #encodeRedirectURL(String) encodeRedirectURL
     */
    public String encodeRedirectUrl(String url) {
        if (trace) {
            logger.trace("encodeRedirectUrl({})", url);
        }
        return encodeRedirectURL(url);
    }

    /**
     * Sends an error response to the client using the specified status code
     * and clears the buffer.
     * <p/>
     * <p/>If the response has already been committed, this method throws an
     * IllegalStateException.  After using this method, the response should
     * be considered to be committed and should not be written to.
     *
     * @param status the error status code
     * @throws java.lang.IllegalStateException If the response was committed
     * @throws java.io.IOException             If an input or output exception occurs
     */
    public void sendError(int status)
            throws IllegalStateException, IOException {
        if (trace) {
            logger.trace("sendError({})", String.valueOf(status));
        }
        sendError(status, null);
    }

    /**
     * Sends an error response to the client using the specified status
     * code and descriptive message, and clears the buffer.
     * <p/>
     * <p/>If the response has already been committed, this method throws
     * an IllegalStateException. After using this method, the response
     * should be considered to be committed and should not be written to.
     *
     * @param status  the error status code
     * @param message the descriptive message
     * @throws java.lang.IllegalStateException If the response was committed
     * @throws java.io.IOException             If an input or output exception occurs
     */
    public void sendError(int status, String message)
            throws IllegalStateException, IOException {
        if (trace) {
            logger.trace("sendError({},{})", String.valueOf(status), message);
        }
        // The committed check comes before the include check, so an included servlet still gets
        // the exception once headers are out.
        if (committed) {
            throw new IllegalStateException("response already committed");
        }
        if (isIncluded()) {
            return;
        }
        // explicitely set error flag
        setError();
        this.status = status;
        this.message = message;
        // reset buffer and suspend to send error
        resetBuffer();
        setSuspended(true);
    }

    /**
     * explicitely set error status
     */
    public void setError() {
        this.error = true;
    }

    /**
     * returns <code>true</code> if error flag has been set
     */
    public boolean isError() {
        return this.error;
    }

    /**
     * Sends a temporary redirect response to the client using the specified
     * redirect location URL.
     * <p/>
     * <p/> If the response has already been committed, this method throws an
     * IllegalStateException.  After using this method, the response should be
     * considered to be committed and should not be written to.
     *
     * @param location the redirect location URL
     * @throws java.io.IOException  If an input or output exception occurs
     * @throws IllegalStateException If the response was committed or if a partial URL is
     *                              given and cannot be converted into a valid URL
     */
    public void sendRedirect(String location)
            throws IOException, IllegalStateException {
        if (trace) {
            logger.trace("sendRedirect({})", location);
        }
        if (committed) {
            throw new IllegalStateException("response already committed");
        }
        if (isIncluded()) {
            return;
        }

        URL redirectURL;
        try {
            // A relative location is resolved against the request URL. A location that cannot be
            // parsed is reported as IllegalStateException, as the method contract declares.
            URL contextURL = new URL(handler.getRequestURL().toString());
            redirectURL = new URL(contextURL, location);
        } catch (MalformedURLException e) {
            String msg = "Malformed redirect URL '" + location +
                    "' from request: " + handler.getRequestURL().toString();
            throw new IllegalStateException(msg);
        }

        String redirectLocation;
        if (location.toLowerCase().startsWith("http")) {
            redirectLocation = redirectURL.toExternalForm();
        } else {
            redirectLocation = redirectURL.getFile();
            if (redirectURL.getRef() != null) {
                redirectLocation += "#" + redirectURL.getRef();
            }
        }

        // reset buffer, set headers and suspend
        resetBuffer();
        setStatus(SC_MOVED_TEMPORARILY);
        setHeader("Location", redirectLocation);
        setSuspended(true);
    }

    /**
     * Sets a response header with the given name and date-value.
     *
     * @param name the name of the header to set
     * @param date the assigned date value
     */
    public void setDateHeader(String name, long date) {
        if (trace) {
            logger.trace("setDateHeader({},{})", name, String.valueOf(date));
        }
        setHeader(name, Util.dateToString(new Date(date)));
    }

    /**
     * Adds a response header with the given name and date-value. This method
     * allows response headers to have multiple values.
     *
     * @param name the name of the header to set
     * @param date the assigned date value
     */
    public void addDateHeader(String name, long date) {
        if (trace) {
            logger.trace("addDateHeader({},{})", name, String.valueOf(date));
        }
        addHeader(name, Util.dateToString(new Date(date)));
    }

    /**
     * Sets a response header with the given name and value. If the header had
     * already been set, the new value overwrites the previous one. The
     * containsHeader method can be used to test for the presence of a header
     * before setting its value.
     *
     * @param name  the name of the header
     * @param value the header value
     */
    public void setHeader(String name, String value) {
        if (trace) {
            logger.trace("setHeader({},{})", name, value);
        }
        setHeader(name, value, false);
    }

    /**
     * Adds a response header with the given name and value. This method allows
     * response headers to have multiple values.
     *
     * @param name  the name of the header
     * @param value the additional header value
     */
    public void addHeader(String name, String value) {
        if (trace) {
            logger.trace("addHeader({},{})", name, value);
        }
        setHeader(name, value, true);
    }

    /**
     * Sets a response header with the given name and integer value. If the
     * header had already been set, the new value overwrites the previous one.
     * The containsHeader method can be used to test for the presence of a
     * header before setting its value.
     *
     * @param name  the name of the header
     * @param value the assigned integer value
     */
    public void setIntHeader(String name, int value) {
        if (trace) {
            logger.trace("setIntHeader({},{})", name, String.valueOf(value));
        }
        setHeader(name, String.valueOf(value));
    }

    /**
     * Adds a response header with the given name and integer value. This
     * method allows response headers to have multiple values.
     *
     * @param name  the name of the header
     * @param value the assigned integer value
     */
    public void addIntHeader(String name, int value) {
        if (trace) {
            logger.trace("addIntHeader({},{})", name, String.valueOf(value));
        }
        addHeader(name, String.valueOf(value));
    }

    /**
     * Sets a header. A header may be a multi-valued.
     */
    protected void setHeader(String name, String value, boolean add) {
        if (isIncluded()) {
            return;
        }

        // Names that map onto fields are intercepted and never stored in the header map, so they
        // are written once, by sendHeaders(), from those fields.
        String nameCaseless = name.toLowerCase();

        if (nameCaseless.equals("content-length")) {
            try {
                // A non-numeric Content-Length is logged and ignored, and the previous length
                // stays in place.
                setContentLength(Integer.parseInt(value));
            } catch (RuntimeException re) {
                SEL.warn("Bad content length specified: {}", value);
            }
        } else if (nameCaseless.equals("content-type")) {
            setContentType(value);
        } else if (nameCaseless.equals("connection")) {
            // Any value other than "close" clears the close flag again.
            closeConnection = value.equalsIgnoreCase("close");
        } else if (nameCaseless.equals("server")) {
            serverName = value;
        } else if (nameCaseless.equals("transfer-encoding")) {
            // ignore
            if (value.equalsIgnoreCase("chunked")) {
            }
        } else {
            // The map ignores case, so "X-A" and "x-a" share one list. The spelling from the first
            // call is the one written out. An add appends to the list, and a set replaces all
            // earlier values.
            List list = (List) headers.get(name);
            if (list == null) {
                list = new ArrayList();
                headers.put(name, list);
            } else if (!add) {
                list.clear();
            }
            list.add(value);
        }
    }

    /**
     * Returns the value of a header.
     */
    public String getHeader(String name) {
        String nameCaseless = name.toLowerCase();
        if (nameCaseless.equals("content-length")) {
            // When no length is set, this branch falls through to null.
            if (contentLength != -1) {
                return String.valueOf(contentLength);
            }
        } else if (nameCaseless.equals("content-type")) {
            return getContentType();
        } else if (nameCaseless.equals("connection")) {
            // This computes and caches the keep-alive decision.
            return (isKeepAlive() ? "Keep-Alive" : "Close");
        } else if (nameCaseless.equals("server")) {
            return serverName;
        } else {
            List values = (List) headers.get(name);
            if (values != null) {
                // Only the first value of a multi-valued header is returned.
                return (String) values.get(0);
            }
        }
        return null;
    }

    /**
     * Sets the status code for this response.
     * <p/>
     * This method is used to set the return status code when there is no error (e.g. for the status codes SC_OK or SC_MOVED_TEMPORARILY).
     * If there is an error, and the caller wishes to invoke an error-page defined in the web application, the sendError method should be used instead.
     *
     * @param sc - the status code
     */
    public void setStatus(int sc) {
        if (trace) {
            logger.trace("setStatus({})", String.valueOf(sc));
        }
        if (isIncluded()) {
            return;
        }
        this.status = sc;
    }

    /**
     * status accessor
     */
    protected int getStatus() {
        return status;
    }

    /**
     * message accessor
     */
    protected String getMessage() {
        return message;
    }

    /**
     * Sets the status code for this response. The status message is ignored.
     *
     * @param sc - the status code
     * @param sm - the status message
     */
    public void setStatus(int sc, String sm) {
        if (trace) {
            logger.trace("setStatus({},{})", String.valueOf(sc), sm);
        }
        // ignore message
        setStatus(sc);
    }

    /**
     * Returns the name of the character encoding used in the body of this response.
     * <p/>
     * The character encoding may have been specified explicitly using setCharacterEncoding or setContentType.
     * If no character encoding has been specified, "ISO-8859-1" is returned.
     *
     * @return A String specifying the name of the charset
     */
    public String getCharacterEncoding() {
        if (trace) {
            logger.trace("getCharacterEncoding()");
        }
        // When no encoding was set, ISO-8859-1 is reported. It is also the charset getWriter()
        // uses then.
        return (characterEncoding == null) ? DEFAULT_ENC : characterEncoding;
    }

    /**
     * Returns a ServletOutputStream suitable for writing binary data in the response.
     * The servlet container does not encode the binary data. Calling flush() on the ServletOutputStream commits the response.
     * Either this method or getWriter may be called to write the body, not both.
     *
     * @return a ServletOutputStream for writing binary data
     *
     * @throws IllegalStateException - if the getWriter method has been called on this response
     * @see ServletOutputStream
     */
    public ServletOutputStream getOutputStream()
            throws IllegalStateException {
        if (trace) {
            logger.trace("getOutputStream()");
        }
        if (writer != null) {
            if (debug) {
                // The recorded stack trace shows where the conflicting writer was first obtained.
                logger.debug("Writer already obtained by: ", caller);
            }
            throw new IllegalStateException("writer already obtained");
        }
        if (debug) {
            // In debug mode, the place where the body was first opened is remembered for the
            // message above.
            caller = new Exception("Stack trace");
        }
        // Repeated calls return the same stream.
        if (stream == null) {
            stream = new ServletOutputStreamImpl(this, true);
        }
        return stream;
    }

    /**
     * Returns a PrintWriter object that can send character text to the client. The PrintWriter uses the character encoding returned by getCharacterEncoding.
     * <p/>
     * Calling flush() on the PrintWriter commits the response.
     * <p/>
     * Either this method or getOutputStream may be called to write the body, not both.
     *
     * @return a PrintWriter object that can return character data to the client
     *
     * @throws UnsupportedEncodingException - if the character encoding is not supported
     * @throws IllegalStateException - if the getOutputStream method has already been called for this response object
     */
    public PrintWriter getWriter()
            throws UnsupportedEncodingException, IllegalStateException {
        if (trace) {
            logger.trace("getWriter()");
        }
        if (writer != null) {
            return writer;
        }
        if (stream != null) {
            if (debug) {
                logger.debug("OutputStream already obtained by: ", caller);
            }
            throw new IllegalStateException("output stream already obtained");
        }
        if (debug) {
            caller = new Exception("Stack trace");
        }
        ServletOutputStreamImpl stream = new ServletOutputStreamImpl(this, false);
        // The encoding is fixed when the writer is created. Calls to setCharacterEncoding() or
        // setContentType() made afterwards do not change how the writer encodes.
        OutputStreamWriter osr = new OutputStreamWriter(stream, getCharacterEncoding());
        writer = new ServletPrintWriter(this, osr, stream);
        // The stream field is set too, so a later getOutputStream() throws and finish() closes the
        // writer's stream.
        this.stream = stream;
        return writer;
    }

    /**
     * Sets the length of the content body in the response. In HTTP servlets, this method sets the HTTP Content-Length header.
     *
     * @param len - the length of the content
     */
    public void setContentLength(int len) {
        if (trace) {
            logger.trace("setContentLength({})", String.valueOf(len));
        }

        if (committed) {
            return;
        }
        if (isIncluded()) {
            return;
        }

        // A value of -1 means no length. Any other value is sent verbatim as Content-Length.
        contentLength = len;
    }

    /**
     * content length accessor
     */
    protected int getContentLength() {
        return contentLength;
    }

    /**
     * written bytes accessor: the size of the body, without the headers
     */
    protected int getWritten() {
        return written;
    }

    /**
     * Sets the content type of the response being sent to the client, if the response has not been committed yet.
     * The given content type may include a character encoding specification, for example,
     * <code>text/html;charset=UTF-8</code>. A charset given in the type sets the response's character encoding
     * and is removed from the stored content type.
     * <p/>
     * This method has no effect if called after the response has been committed or while the response is included.
     *
     * @param type - a String specifying the MIME type of the content (may include character encoding)
     */
    public void setContentType(String type) {
        if (trace) {
            logger.trace("setContentType({})", type);
        }

        if (committed) {
            return;
        }
        if (isIncluded()) {
            return;
        }

        if (type != null) {
            // if there is no charset specified in the given type, the
            // encoding is not set
            int idx = type.indexOf(';');
            if (idx >= 0) {
                // Only a lower-case "charset=" after the first ';' is found. A type without it is
                // stored as given and leaves any earlier encoding in place.
                int charsetStart = type.indexOf("charset=", idx);
                if (charsetStart != -1) {
                    int charsetEnd = type.indexOf(';', charsetStart + 1);
                    if (charsetEnd == -1) {
                        charsetEnd = type.length();
                    }
                    characterEncoding = type.substring(charsetStart + "charset=".length(), charsetEnd);
                    // Cuts out the charset parameter together with the ';' before it. For example,
                    // "text/html; charset=UTF-8;level=1" becomes encoding "UTF-8" and type
                    // "text/html;level=1".
                    type = type.substring(0, type.lastIndexOf(';', charsetStart)) + type.substring(charsetEnd);
                }
            }
        }
        contentType = type;
    }

    /**
     * whether to keep this connection alive
     */
    protected boolean isKeepAlive() {
        if (!connectionChecked) {
            // The connection is kept only for statuses below 400 or exactly 401, only when the
            // body is framed by a length or by chunking, and only when no "Connection: close" was
            // set and the handler agrees. The answer is cached until recycle(), so an early call
            // (getHeader("Connection") is one) fixes it before sendHeaders() has decided on
            // chunking.
            keepConnection = (status < SC_BAD_REQUEST || status == SC_UNAUTHORIZED)
                    && (contentLength != -1 || chunked)
                    && !closeConnection
                    && handler.keepConnection();
            connectionChecked = true;
        }
        return keepConnection;
    }

    /**
     * Sets the buffer size for the body of the response. The actual buffer size used can be found using getBufferSize.
     * <p/>
     * This method must be called before any response body content is written;
     * if content has been written, this method throws an IllegalStateException.
     *
     * @param size - the preferred buffer size
     */
    public void setBufferSize(int size) {
        if (trace) {
            logger.trace("setBufferSize({})", String.valueOf(size));
        }
        // The size can change only before commit and while the buffer is empty. A size of 0 turns
        // buffering off, and then every byte goes straight to the client. A negative size fails in
        // the array allocation.
        if (!isCommitted() && bufferCount <= 0) {
            this.buffer = new byte[size];
        } else {
            throw new IllegalStateException("content already written");
        }
    }

    /**
     * Returns the actual buffer size used for the response.
     *
     * @return size - the actual buffer size
     */
    public int getBufferSize() {
        return buffer.length;
    }

    /**
     * Forces any content in the buffer to be written to the client. A call to this method automatically commits the response,
     * meaning the status code and headers will be written.
     *
     * @throws IOException - if an input/ouput error occurs
     * @see ServletResponse#setBufferSize
     * @see ServletResponse#getBufferSize
     * @see ServletResponse#isCommitted
     * @see ServletResponse#reset
     */
    public void flushBuffer()
            throws IOException {
        if (trace) {
            logger.trace("flushBuffer()");
        }
        if (!committed) {
            // The first flush commits the response, because the status line and headers have to
            // precede any body byte.
            sendHeaders();
        }
        if (bufferCount > 0) {
            try {
                internalWrite(buffer, 0, bufferCount);
                // transmitted counts header and body bytes that reached the back stream. written
                // counts body bytes only.
                transmitted += bufferCount;
            } finally {
                // The count is reset even when the write fails, so the same bytes are never sent
                // twice.
                bufferCount = 0;
            }
        }
    }

    /**
     * Returns a boolean indicating if the response has been committed. A commited response has already had its status code and headers written.
     */
    public boolean isCommitted() {
        if (trace) {
            logger.trace("isCommitted()");
        }
        return committed;
    }

    /**
     * <code>true</code> once the status code and headers have been sent.
     */
    private boolean committed;

    /**
     * Clears any data that exists in the buffer as well as the status code and headers.
     * If the response has been committed, this method throws an IllegalStateException.
     *
     * @throws IllegalStateException - if the response has already been committed
     */
    public void reset() {
        if (trace) {
            logger.trace("reset()");
        }
        if (committed) {
            throw new IllegalStateException("response already committed");
        }
        if (isIncluded()) {
            return;
        }

        // The character encoding, the server name, the connection flag and the error flag are
        // kept. Only body, length, type, cookies, headers, message and status are cleared.
        bufferCount = 0;
        contentLength = -1;
        contentType = null;
        cookies.clear();
        headers.clear();
        message = null;
        status = SC_OK;
    }

    /**
     * Clears the content of the underlying buffer in the response without clearing headers or status code.
     * If the response has been committed, this method throws an IllegalStateException.
     *
     * @throws IllegalStateException - if the response has already been committed
     */
    public void resetBuffer()
            throws IllegalStateException {
        if (trace) {
            logger.trace("resetBuffer()");
        }
        if (committed) {
            throw new IllegalStateException("response already committed");
        }
        // While included, buffered output of the including servlet is kept.
        if (!isIncluded()) {
            bufferCount = 0;
            written = 0;
        }
    }

    /**
     * note that the locale is not supported yet.
     */
    public void setLocale(Locale loc) {
        if (trace) {
            logger.trace("setLocale({})", loc);
        }
        if (!isIncluded()) {
            // ignore silently
        }
    }

    /**
     * note that this will always return null
     */
    public Locale getLocale() {
        if (trace) {
            logger.trace("getLocale()");
        }
        return null;
    }

    /**
     * Returns the content type used for the MIME body sent in this response.
     * If no content type has been specified, this method returns null.
     * If a content type and a character encoding have been specified,
     * the charset parameter is included in the string returned. If no character encoding has been specified,
     * the charset parameter is omitted.
     *
     * @return a String specifying the content type, for example, text/html;charset=UTF-8, or null
     */
    public String getContentType() {
        // only return concatenated contentType and characterEncoding if both
        // are available
        if (contentType != null && characterEncoding != null) {
            // The charset is appended only when both parts are known. For example, "text/html"
            // with "UTF-8" gives "text/html;charset=UTF-8".
            StringBuffer buf = new StringBuffer(contentType);
            buf.append(";charset=");
            buf.append(characterEncoding);
            return buf.toString();
        }
        return contentType;
    }

    /**
     * Returns the content type used for the MIME wiothout any charset. To support
     * servlet 2.1 correctly the content type is not appended with the charset.
     * So this encoding must be set explicitely on the output stream.
     */
    String getRawContentType() {
        return contentType;
    }

    /**
     * Overrides the name of the character encoding used in the body of this response.
     * This method has no effect when called after the response has been committed or while it is included.
     */
    public void setCharacterEncoding(String encoding) {
        if (committed) {
            return;
        }
        if (isIncluded()) {
            return;
        }
        characterEncoding = encoding;
    }

    /**
     * Returns the standard "Reason-Phrase" for the given status.
     */
    protected static final String reasonPhrase(int status) {
        // Common codes are answered without the bundle. Other codes come from the bundle, or
        // become "Code N" when it is missing or lacks the key. For example, 418 gives "Code 418".
        switch (status) {
            case SC_OK:
                return "OK";
            case SC_NO_CONTENT:
                return "No Content";
            case SC_NOT_MODIFIED:
                return "Not Modified";
            case SC_NOT_FOUND:
                return "Not Found";
            case SC_UNAUTHORIZED:
                return "Unauthorized";
            case SC_INTERNAL_SERVER_ERROR:
                return "Internal Server Error";
            case SC_METHOD_NOT_ALLOWED:
                return "Method Not Allowed";
            default:
                if (bundle != null) {
                    try {
                        return bundle.getString(String.valueOf(status));
                    } catch (MissingResourceException mre) {
                        // not there
                    }
                }
                return "Code " + String.valueOf(status);
        }
    }

    /**
     * sends the headers
     */
    protected void sendHeaders()
            throws IOException {
        if (!committed) {
            // Settles how the body is framed before any header is written. A closed stream means
            // the whole body sits in the buffer, so its size becomes the Content-Length. An open
            // stream on HTTP/1.1 switches to chunked encoding. Otherwise neither is set and
            // isKeepAlive() answers false, so the connection closes after the response.
            if (contentLength == -1 && stream != null) {
                if (stream.isClosed()) {
                    // The stream is already closed, so all body bytes are in the buffer and
                    // written equals the body size.
                    contentLength = written;
                } else if (handler.isHttp11()) {
                    chunked = true;
                }
            }

            // initial response text
            responseHeaders.write("HTTP/1.1 ");
            responseHeaders.write(String.valueOf(status));
            responseHeaders.write(" ");
            responseHeaders.write(reasonPhrase(status));
            responseHeaders.write("\r\n");

            // connection header. without a content length or chunking the
            // connection is closed after returning.
            responseHeaders.write("Connection: ");
            responseHeaders.write(isKeepAlive() ? "Keep-Alive" : "Close");
            responseHeaders.write("\r\n");

            // server header
            responseHeaders.write("Server: ");
            responseHeaders.write(serverName);
            responseHeaders.write("\r\n");

            // type
            String contentType = getContentType();
            if (contentType != null) {
                responseHeaders.write("Content-Type: ");
                // Control characters are turned into blanks so that a CR or LF inside a value
                // cannot end the header line early.
                responseHeaders.write(replaceControlCharacters(contentType));
                responseHeaders.write("\r\n");
            }
            // content length
            if (contentLength != -1) {
                responseHeaders.write("Content-Length: ");
                responseHeaders.write(String.valueOf(contentLength));
                responseHeaders.write("\r\n");
            }
            // other known headers
            // add date header only if not already added
            if (!containsHeader("Date")) {
                responseHeaders.write("Date: ");
                responseHeaders.write(Util.dateToString(new Date()));
                responseHeaders.write("\r\n");
            }

            if (chunked) {
                responseHeaders.write("Transfer-Encoding: chunked\r\n");
            }

            // user defined headers
            for (Iterator headers = this.headers.keySet().iterator(); headers.hasNext();) {
                String name = (String) headers.next();
                List values = (List) this.headers.get(name);
                for (int i = 0; i < values.size(); i++) {
                    String value = (String) values.get(i);
                    // Null values in a header list are skipped.
                    if (value != null) {
                        responseHeaders.write(name);
                        responseHeaders.write(": ");
                        responseHeaders.write(replaceControlCharacters(value));
                        responseHeaders.write("\r\n");
                    }
                }
            }

            // set cookies
            for (Iterator cookies = this.cookies.iterator(); cookies.hasNext();) {
                Cookie cookie = (Cookie) cookies.next();
                String name = Util.getCookieHeaderName(cookie);
                String value = Util.getCookieHeaderValue(cookie);
                responseHeaders.write(name);
                responseHeaders.write(": ");
                responseHeaders.write(replaceControlCharacters(value));
                // HttpOnly is appended after the cookie value has been filtered.
                if (Util.cookieIsHttpOnly(cookie)) {
                    responseHeaders.write("; ");
                    responseHeaders.write("HttpOnly");
                }

                responseHeaders.write("\r\n");
            }

            // end of headers
            responseHeaders.write("\r\n");

            // convert and send off
            byte[] headerData = responseHeaders.toString().getBytes("8859_1");
            out.write(headerData);
            out.flush();
            transmitted += headerData.length;

            // The response counts as committed only after the header bytes were written and
            // flushed. A failure leaves it uncommitted.
            committed = true;
        }
    }

    /**
     * writes a single character
     */
    protected void write(int b)
            throws IOException {

        // With a zero-length buffer this calls flushBuffer() on every byte, which commits the
        // headers before the first byte is sent directly.
        if (bufferCount >= buffer.length) {
            flushBuffer();
        }

        if (buffer.length == 0) {
            internalWrite(b);
        } else {
            buffer[bufferCount++] = (byte) b;
        }

        written++;
    }

    /**
     * writes a byte array
     */
    protected void write(byte[] b, int off, int len)
            throws IOException {
        // data not smaller than the buffer is sent directly after
        // flushing the current content, otherwise it is buffered,
        // flushing first if it does not fit

        if (len >= buffer.length) {
            flushBuffer();
            internalWrite(b, off, len);
            transmitted += len;
            written += len;
            return;
        }

        if (len > buffer.length - bufferCount) {
            flushBuffer();
        }
        System.arraycopy(b, off, buffer, bufferCount, len);
        bufferCount += len;
        written += len;
    }

    private void internalWrite(int b)
            throws IOException {
        // For HEAD requests body bytes are counted but never sent.
        if (handler.isHeadRequest()) {
            return;
        }
        if (!chunked) {
            out.write(b);
        } else {
            // A single byte is sent as its own chunk, with size "0001" in hex.
            byte[] hexLen = "0001".getBytes();
            out.write(hexLen, 0, hexLen.length);
            out.write(CR_LF, 0, CR_LF.length);
            out.write(b);
            out.write(CR_LF, 0, CR_LF.length);
        }
    }

    private void internalWrite(byte[] b, int off, int len)
            throws IOException {
        if (handler.isHeadRequest()) {
            return;
        }
        if (!chunked) {
            out.write(b, off, len);
        } else if (len == 0) {
            out.write(LAST_CHUNK, 0, LAST_CHUNK.length);
        } else {
            // The chunk size line is the length in lower-case hex. For example, 32768 bytes give
            // "8000".
            byte[] hexLen = Integer.toHexString(len).getBytes();
            out.write(hexLen, 0, hexLen.length);
            out.write(CR_LF, 0, CR_LF.length);
            out.write(b, off, len);
            out.write(CR_LF, 0, CR_LF.length);
        }
    }

    /**
     * returns <code>true</code> if this response is included.
     */
    protected final boolean isIncluded() {
        return includeLevel > 0;
    }

    /**
     * provides some debugging stuff
     */
    public String toString() {
        StringBuffer b = new StringBuffer(super.toString());
        b.append("(buf.length=");
        b.append(String.valueOf(buffer.length));
        b.append(",count=");
        b.append(String.valueOf(bufferCount));
        b.append(",written=");
        b.append(String.valueOf(written));
        b.append(",transmitted=");
        b.append(String.valueOf(transmitted));
        b.append(",stream=");
        b.append(String.valueOf(stream != null));
        b.append(",writer=");
        b.append(String.valueOf(writer != null));
        b.append(",status=");
        b.append(String.valueOf(status));
        b.append(",contentLength=");
        b.append(String.valueOf(contentLength));
        b.append(")");
        return b.toString();
    }

    /**
     * Escapes the five HTML special characters.
     */
    private static String escapeHtml(String s) {
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '&':
                    buf.append("&amp;");
                    break;
                case '"':
                    buf.append("&quot;");
                    break;
                case '\'':
                    buf.append("&#39;");
                    break;
                default:
                    buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Replaces all control characters except TAB, as well as DEL, by blanks
     * before returning the string.
     *
     * @param s the string to be checked.
     * @return the string with replaced characters.
     */
    private static String replaceControlCharacters(String s) {
        char[] input = s.toCharArray();
        char[] output = new char[input.length];
        for (int i = 0; i < input.length; i++) {
            // Each character maps to exactly one character, so the length stays the same. For
            // example, "a\r\nb" becomes "a  b". TAB (0x09) is kept, and DEL (0x7F) becomes a
            // blank.
            if (input[i] <= 0x1F && input[i] != 0x9) {
                // convert control characters except TAB to blank
                output[i] = 0x20;
            } else if (input[i] == 0x7f) {
                // convert DEL to blank
                output[i] = 0x20;
            } else {
                // leave as is
                output[i] = input[i];
            }
        }
        return new String(output);
    }
}
