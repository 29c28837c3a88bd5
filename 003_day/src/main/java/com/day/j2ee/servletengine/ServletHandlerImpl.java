package com.day.j2ee.servletengine;

import com.day.j2ee.config.AccessConstraint;
import com.day.j2ee.ntlm.NTLMAuthenticationHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.security.cert.X509Certificate;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>ServletHandlerImpl</code> Class implements the ServletHandler
 * interface to handle the HTTP requests on the given client Socket.
 *
 */
class ServletHandlerImpl implements Constants, ServletHandler {

    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    /**
     * Evaluated once when the class loads, so changing the log level later does not affect the
     * DEBUG-guarded messages.
     */
    private static final boolean DEBUG = SEL.isDebugEnabled();

    /* Internal states in parse */
    private static final int START = 0;
    private static final int INSIDE_METHOD = 1;
    private static final int BEFORE_FILE = 2;
    private static final int INSIDE_FILE = 3;
    private static final int BEFORE_PROTOCOL = 4;
    private static final int INSIDE_PROTOCOL = 5;
    private static final int BEFORE_CR = 6;
    private static final int BEFORE_LF = 7;
    private static final int BEFORE_CR_2 = 8;
    private static final int BEFORE_LF_2 = 9;
    private static final int BEFORE_HEADER = 10;  // currently not used
    private static final int HEADER_NAME = 11;
    private static final int HEADER_VALUE = 12;
    private static final int FINISHED = 13;

    /* Cookie States */
    private static final int UNCHECKED = 0;   // Session not yet accessed
    private static final int TRYING = 1;      // Waiting for new cookie resp.
    private static final int ACCEPTED = 2;    // Assuming accepted cookies
    private static final int NOT_ACCEPTED = 3; // Cookies not accepted

    /** 100 Continue response */
    private static final byte[] CONTINUE = ("HTTP/1.1 100 Continue\r\n\r\n").getBytes();

    /** The request, response and other helper objects. */
    private final RequestImpl req;
    private final ResponseImpl res;
    private final ServletContainer container;
    private final RequestDispatcherImpl dispatcher;

    /**
     * The access  restriction.
     */
    private final AccessConstraint accessConstraint;

    /**
     * If set, access is restricted.
     */
    private final boolean accessRestricted;

    /* -----------------------------------------------------------------------
       Per request data and state */

    /** The current socket and IO streams from/to the client */
    private Socket client;
    InputStream in;
    OutputStream out;

    /** Stuff parsed from request */
    private String method;
    private String file;	// aka URI
    private String protocol;
    private boolean http11;
    private boolean headRequest;

    /** Current session, if any */
    private HttpSessionImpl session;
    private int cookieState;
    private boolean cookieSent;

    /** request state */
    boolean expectedContinue;
    boolean sentContinue;
    boolean continueDisallowed;

    /** Read Stuff */
    byte[] dataIn;
    private char[] dataOut;
    int readptr;
    int read;

    /** Headers */
    private final Map headers = new HashMap();

    /** Request counter with keep-alive connection */
    private int keepAliveRequests;

    /** Server Name/Port */
    private String serverName;
    private int serverPort;

    /** Remote Client Data */
    private InetAddress remoteAddr;
    private int remotePort;
    private String remoteHost;

    /** Local Host Data */
    private InetAddress localAddr;
    private int localPort;
    private String localHost;

    /** The NTLM authentication handler, if the engine provides one */
    private NTLMAuthenticationHandler ntlmHandler;

    /** Whether to keep the client connection alive */
    private final boolean keepAliveEnabled;

    /** The keep-alive timeout value set on the socket */
    private final int keepAliveTimeout;

    /** HTTP Scheme, i.e. either "http" or "https" */
    private final String scheme;


    /**
     * Creates new ServletHandlerImpl class with a given req and the corresponding
     * resp.
     *
     * @param container the ServletContainer servicing the requests.
     * @param bufferSize The request buffer size
     * @param keepAliveEnabled Whether to support client side keep-alive
     * @param keepAliveTimeout The keep-alive timeout
     * @param scheme The HTTP scheme
     * @param accessConstraint The access restriction or <code>null</code>
     */
    public ServletHandlerImpl(ServletContainer container,
			      int bufferSize, boolean keepAliveEnabled,
                              int keepAliveTimeout, String scheme,
                              AccessConstraint accessConstraint) {
	this.container = container;

	// Each buffer is bufferSize long. dataOut limits the length of any single method, URI,
	// protocol, header name or header value, because the write pointer is reset after each of
	// these.
	dataIn = new byte[bufferSize];
	dataOut = new char[bufferSize];
	this.keepAliveEnabled = keepAliveEnabled;
	this.keepAliveTimeout = keepAliveTimeout;
        this.scheme = scheme;

        req = new RequestImpl(this);
        res = new ResponseImpl(this);
	dispatcher = new RequestDispatcherImpl(container);

        ServletEngine engine = container.getEngine();
        if(engine != null) {
            this.ntlmHandler = engine.createNTLMHandler();
        }
        this.accessConstraint = accessConstraint;
        this.accessRestricted = accessConstraint != null;
    }

    /**
     * Attach request/response to new client
     */
    private void init(Socket client) throws IOException {
        this.client = client;
        in = client.getInputStream();
        out = client.getOutputStream();

        // init stuff
        readptr = 0;
        read = 0;
        // These fields are reset per connection, not per request. Cookie detection, the cached
        // server and host data and the NTLM state therefore carry across keep-alive requests on
        // one socket.
        cookieState = UNCHECKED;
        keepAliveRequests = 0;
        serverName = null;
        serverPort = -1;
        remoteAddr = null;
        remotePort = -1;
        remoteHost = null;
        localAddr = null;
        localPort = -1;
        localHost = null;
        if (ntlmHandler != null) {
            ntlmHandler.reset();
        }
    }

    /**
    * This method parses the request from the socket and passes it on to
    * the ServletDispatcher for delivery to the "target" servlet.
    * @param socket the socket to handle
    */
    public void process(Socket socket) {

        try {

	    init(socket);
            threadStateChanged("<parse>");

	    // wrap streams before loop
	    req.attach(new InputStreamWrapper());
        // The wrappers are attached once per connection. They read and write through the in, out,
        // readptr and read fields, which later requests on the same socket reuse.
        res.attach(new OutputStreamWrapper());

	    // request loop with client side keep-alive
	    do {
		req.recycle();
		res.recycle();

		// after the first request, we have to limit the socket
		// read time to the keep alive timeout now ...
		if (keepAliveRequests == 1) {
		    // The timeout is set only once, just before the second request on the connection is
		    // read. The first request uses whatever timeout the socket already had.
		    setReadTimeout(keepAliveTimeout);
		}

		// check for presence of more requests. This is not
		// indicated by a persistent request at all, so this
		// still may block as long as the request is being read ...
		boolean ok;
		try {
		    ok = this.parseRequest();
		} catch (BadRequestException e) {
		    SEL.warn("Bad request.", e);
                    try {
                        res.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    } finally {
                        res.finish();
                    }
                    // The return still runs the outer finally, which closes the socket, so a bad
                    // request always ends the connection.
                    return;
		} catch (InterruptedIOException e) {
		    // no more requests to serve: simply return
		    SEL.debug("Interrupted while reading request");
		    return;
		}

		if (!ok) {
		    // end of stream before any request data, so no more requests
                    return;
                }

		// dispatch the request to the target servlet
		try {
                    threadStateChanged(this.method + " " + this.file + " " +
                                       this.protocol);

                    // Check if access is restricted for this client
                    if (accessRestricted) {
                        String ipAddr = getRemoteAddr().getHostAddress();
                        if (!isAccessAllowed(ipAddr, method)) {
                            SEL.warn("Access is restricted: IP address {} and "
                                    + "HTTP method {} combination is not "
                                    + "allowed", ipAddr, method);
                            if (!res.isCommitted()) {
                                res.sendError(HttpServletResponse.SC_FORBIDDEN);
                            }
                            // This return is inside the try, so the finally below still finishes
                            // the request and response and logs the access before the connection
                            // is closed.
                            return;
                        }
                    }

                    // The NTLM handler may answer the request itself. The servlet is dispatched
                    // only when it reports that it did not.
                    if (!handleNTLM()) {
                        dispatcher.service(file, req, res);
                    }
                    
		} catch (ServletException e) {
                    SEL.info("Servlet threw exception: ", Util.getRootCause(e));
                    if (! res.isCommitted()) {
                        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                    return;

		} finally {
                    // If the client is waiting for 100 Continue, no Continue was sent and the
                    // connection will not be reused, this flag makes later reads through
                    // InputStreamWrapper return end of stream. This keeps req.finish() from
                    // sending a Continue just to drain a body nobody needs.
                    if (expectedContinue && !sentContinue &&
                            (req.keepAliveDisabled() || !res.isKeepAlive())) {
			continueDisallowed = true;
		    }
		    req.finish();
		    res.finish();
                    container.logAccess(file, req, res);
		}

		threadStateChanged("<wait>");
		// When this reaches 1, the next pass applies the keep-alive timeout.
		keepAliveRequests ++;

                // check for persistent request
	    } while (!req.keepAliveDisabled() && res.isKeepAlive());

        } catch (SocketException e) {
            // socket closed
            if (DEBUG) {
            	// SocketException is caught before IOException because it is a subclass. A closed
            	// socket is expected here and is logged only at debug level.
            	SEL.debug("Socket exception", e);
            }
        } catch (IOException e) {
            SEL.warn("I/O error in execution: {}", e); // possibly broken pipe
        } finally {
            threadStateChanged("<closing>");
            // Output is flushed and shut down before unread input is skipped and the socket is
            // closed.
            if (out != null) {
                finishOutput();
                out = null;
            }
            if (in != null) {
                finishInput();
                in = null;
            }
            if (client != null) {
                try {
		    client.close();
                } catch (IOException e) {
		    SEL.warn("I/O error on socket close: {}", e.getMessage());
                }
                client = null;
            }
            req.recycle();
            res.recycle();

            threadStateChanged("<closed>");
        }

    }

    /**
     * Returns true if access is allowed for the given IP address and HTTP method.
     * @param ipAddr IP address of the client, e.g. 192.168.59.12, or 192.168.*.*
     * @param httpMethod HTTP method, e.g. GET
     * @return true is operation is allowed, false otherwise
     */
    private boolean isAccessAllowed(String ipAddr, String httpMethod) {
        return accessConstraint == null || accessConstraint.isOperationAllowed(ipAddr, httpMethod);
    }

    /**
     * Sets the thread name to reflect the state of the handler.
     * @param state Description of the state change taking place.
     */
    private void threadStateChanged(String state) {
        String ipAddr = getRemoteAddr().getHostAddress();
        Thread.currentThread().setName(ipAddr + " [" + System.currentTimeMillis() + "] " + state);
    }

    /**
     * Parses the request method, url and HTTP headers.
     *
     * <p> The request data is accumulated into the <code>char[]</code>
     * data array until each datum is complete, and each complete datum
     * is then stored or routed to other private methods.
     */
    protected boolean parseRequest()
    throws BadRequestException, IOException {

        // state and pointer of the data out
        int      state;
        char[]   myData;
        int      myWriteptr = 0;

        // initialize local variables
        state    = START;
        myData   = dataOut;
        String headerName = "";

	// clear some stuff
	this.headers.clear();
	this.session = null;
	this.method = null;
	this.file = null;
	// A request line with no protocol token, such as "GET /x", keeps this default.
	this.protocol = "HTTP/0.9";
	this.cookieSent = false;
	this.continueDisallowed = false;
	this.sentContinue = false;
	this.expectedContinue = false;
	this.http11 = false;
	this.headRequest = false;

	// current character
	char c;

        // The loop ends at FINISHED or at end of stream. Every state that stores a datum resets
        // myWriteptr to 0, so each datum starts at the beginning of myData.
        loop:
	// The actual code is pretty trivial, state-of-the-art parsing
	// turns out to be normally unreadable, this is OK because
	// parseRequest is completely self-contained.
        while (state != FINISHED) {
            // fill input data buffer if necessary
            if (readptr >= read) {
                // dataIn, readptr and read are shared with InputStreamWrapper. Bytes read past the
                // end of the header stay in dataIn and are returned first as the request body.
                // Each byte becomes a char in the range 0 to 255.
                read = in.read(dataIn);
        	if (read == -1) {
                    // no more requests to serve: simply return
                    break loop;
        	}
                readptr = 0;
            }

            // data byte from input, cannot be -1 at this point
            c = (char) (dataIn[readptr++] & 0xff);

            switch (state) {
                case START:
                    // Leading whitespace and NUL bytes are skipped, for example a stray CRLF left
                    // over from a previous keep-alive request.
                    if (! Character.isWhitespace(c) && c != 0) {
                        myData[myWriteptr++] = c;
                        state = INSIDE_METHOD;
                    }
                    break;

                case INSIDE_METHOD:
                    if (c == ' ') {
                        method = new String(myData, 0, myWriteptr);
                        // The comparison is case-sensitive, so only the exact method "HEAD"
                        // counts.
                        headRequest = "HEAD".equals(method);
                        myWriteptr = 0;
                        state = BEFORE_FILE;

                    } else if (c=='\r' || c=='\n') {
                        throw new BadRequestException("no method");

                    } else {
                	checkSpace(myData, myWriteptr, "request line");
                        myData[myWriteptr++] = c;
                    }
                    break;

                case BEFORE_FILE:
                    if (c=='\r' || c=='\n') {
                        throw new BadRequestException("no file");

                    } else if (c != ' ') {
                	checkSpace(myData, myWriteptr, "request line");
                        myData[myWriteptr++] = c;
                        state = INSIDE_FILE;
                    }
                    break;

                case INSIDE_FILE:
                    if (c==' ' || c=='\r' || c=='\n') {
                        file = new String(myData, 0, myWriteptr);
                        myWriteptr = 0;

                        if (c == ' ') {
                            state = BEFORE_PROTOCOL;
                        } else if (c=='\r') {
                            state = BEFORE_LF;
                        } else if (c == '\n') {
                            state = BEFORE_CR_2;
                        }

                    } else {
                	checkSpace(myData, myWriteptr, "request line");
                        myData[myWriteptr++] = c;
                    }
                    break;

                case BEFORE_PROTOCOL:
                    if (c=='\r') {
                	state = BEFORE_LF;
                    } else if (c == '\n') {
                	state = BEFORE_CR_2;
                    } else if (c != ' ') {
                	checkSpace(myData, myWriteptr, "request line");
                        myData[myWriteptr++] = c;
                        state = INSIDE_PROTOCOL;
                    }
                    break;

                case INSIDE_PROTOCOL:
                    if (c==' ' || c=='\r' || c=='\n') {
                        protocol = new String(myData, 0, myWriteptr);
                	// Only the exact token "HTTP/1.1" enables the HTTP/1.1 rules, which are the
                	// Host requirement, Expect handling and default keep-alive.
                	http11 = "HTTP/1.1".equals(protocol);
                        myWriteptr = 0;

                        if (c == ' ') {
                            state = BEFORE_CR;
                        } else if (c=='\r') {
                            state = BEFORE_LF;
                        } else if (c == '\n') {
                            state = BEFORE_CR_2;
                        }

                    } else {
                	checkSpace(myData, myWriteptr, "request line");
                        myData[myWriteptr++] = c;
                    }
                    break;

                case BEFORE_CR:
                    if (c=='\r') {
                        state = BEFORE_LF;
                    } else if (c == '\n') {
                        state = BEFORE_CR_2;
                    }
                    break;

                case BEFORE_LF:
                    if (c == '\n') {
                        state = BEFORE_CR_2;
                    } else if (c == '\r') {
                        // special case: CR CR ends the header
                        state = FINISHED;
                    }
                    break;

                case BEFORE_CR_2:
                    if (c == '\r') {
                        state = BEFORE_LF_2;
                    } else if (c == '\n') {
                        // We've seen CR LF in the middle of the header, so
                        // this must be the end of header CR LF, and thus a
                        // GET with no post data coming
                        state = FINISHED;
                    } else {
                        // Jumping right into the middle of the first header,
                        // assume the first character is correct.
                        state = HEADER_NAME;
                        // myWriteptr is always 0 when this state is reached, because every path
                        // into it has already reset it. That is why no space check is needed
                        // before this first character.
                        myData[myWriteptr++] = c;
                    }
                    break;

                case BEFORE_LF_2:
                    if (c == '\n') {
                        state = FINISHED;
                    } else {
                        throw new BadRequestException("no second CR LF");
                    }
                    break;

                case HEADER_NAME:
                    if (c==':' || c=='\r' || c=='\n') {
			// A header line without a colon is stored as a header whose value is the empty string.
			headerName = new String(myData, 0, myWriteptr);
			String headerValue = "";
                        myWriteptr = 0;

                        if (c==':') {
			    state = HEADER_VALUE;
                        } else if (c=='\r') {
			    addHeader(headerName.trim(), headerValue.trim());
                            state = BEFORE_LF;
                        } else if (c == '\n') {
			    addHeader(headerName.trim(), headerValue.trim());
                            state = BEFORE_CR_2;
                        }
                    } else {
                	checkSpace(myData, myWriteptr, "header");
                        myData[myWriteptr++] = c;
                    }
                    break;

                case HEADER_VALUE:
                    if (c=='\r' || c=='\n') {
                        String headerValue = new String(myData, 0, myWriteptr);
                        myWriteptr = 0;
                        addHeader(headerName.trim(), headerValue.trim());

                        if (c=='\r') {
			    state = BEFORE_LF;
                        } else if (c == '\n') {
			    state = BEFORE_CR_2;
                        }
                    } else {
                	checkSpace(myData, myWriteptr, "header");
                        myData[myWriteptr++] = c;
                    }
                    break;
            }
        }

        // end of stream before any request data was read: no more requests
        if (state == START) {
            // This is reached only if the stream ended before any non-whitespace byte arrived. If
            // it ends later, the loop exits early and the checks below decide. Once the URI is
            // known, a truncated header block still returns true.
            return false;
        }

        // Check method and URI
        if (method == null || file == null) {
            throw new BadRequestException("either method or file empty");
        }

	// HTTP 1.1 requests require the Host header to be present
	if (http11 && !hasHeader("Host")) {
	    // hasHeader is case-insensitive, so a header sent as "host:" also satisfies this check.
	    throw new BadRequestException("Host header required in HTTP 1.1 requests");
	}

        return true;
    }


    private void checkSpace(char[] buf, int off, String sectionName)
    throws BadRequestException {
        // The check runs before the write. With bufferSize 8192, the 8193rd character of one datum
        // raises the exception.
        if (off == buf.length) {
            throw new BadRequestException(sectionName + " exceeds "
                                          + String.valueOf(buf.length) + " bytes");
        }
    }

    private boolean handleNTLM() {
        if(ntlmHandler != null) {
            return ntlmHandler.handle(req, res);
        }
        return false;
    }

    private void addHeader(String name, String value) {
	// lowercase name
	String key = name.toLowerCase();
	// check for Expect: 100-Continue
	if (http11 && (key.equals("expect") &&
		       "100-continue".equalsIgnoreCase(value))) {
	    // Expect: 100-continue is consumed here and is never stored. It will not appear in
	    // getHeaders or getHeaderNames. For non-1.1 requests the header is kept as an ordinary
	    // header.
	    expectedContinue = true;
	    return;
	}
        // Keys are lower-cased and repeated headers keep their arrival order.
        List list = (List) headers.get(key);
        if (list == null) {
            list = new ArrayList(10);
            headers.put(key, list);
        }
        list.add(value);
    }

    /**
     * Possibly unneccessary. See getHeader.
     */
    protected boolean hasHeader(String name) {
	return headers.containsKey(name.toLowerCase());
    }

    public List getHeaders(String name) {
        // Returns null, not an empty list, for a header that is absent.
        return (List) headers.get(name.toLowerCase());
    }

    public Iterator getHeaderNames() {
        return headers.keySet().iterator();
    }

    /**
     * Returns the header with the given <code>name</code> as string or
     * <code>null</code> if no such header is contained in the request.
     */
    protected String getHeader(String name) {
        List list = getHeaders(name);
        if(list != null) {
            // When a header is repeated, only its first value is returned.
            return (String) list.get(0);
        }
        return null;
    }

    public String getMethod() {
        return method;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isHttp11() {
        return http11;
    }

    public boolean isHeadRequest() {
        return headRequest;
    }

    public String getScheme() {
	return scheme;
    }

    public String getServerName() {
        // Cached per connection: init resets the cache but parseRequest does not, so later
        // keep-alive requests reuse the value computed first.
        if (serverName == null) {
            checkServerNameAndPort();
        }
        return serverName;
    }

    public int getServerPort() {
        if (serverPort == -1) {
            checkServerNameAndPort();
        }
        return serverPort;
    }

    private void checkServerNameAndPort() {
        // parse Host: header
        String s = getHeader("Host");
        if (s != null) {
            int fromIndex = 0;
            int length = s.length();

            // handle IPv6 IP address constants
            if (length > 0 && s.charAt(0) == '[') {
                // For "[::1]:8080", the search for the port colon starts at the ']' at index 4.
                // The name becomes "[::1]" and the port 8080.
                fromIndex = s.indexOf(']');
            }

            int toIndex = s.indexOf(':', fromIndex);
            if (toIndex == -1) {
                toIndex = length;
            }

            serverName = s.substring(0, toIndex);
            if (toIndex < length) {
                try {
                    // A non-numeric or empty port, as in "host:" or "host:abc", leaves serverPort
                    // at -1, and the default port below is used.
                    serverPort = Integer.parseInt(s.substring(toIndex + 1));
                } catch (NumberFormatException nfe) {}
            }

            if (serverPort == -1) {
                serverPort = (isSecure()) ? 443 : 80;
            }
        } else {
            // With no Host header, as in HTTP/1.0 or 0.9, the local socket address and port are
            // used instead.
            serverName = client.getLocalAddress().getHostName();
            serverPort = client.getLocalPort();
        }
    }

    public InetAddress getRemoteAddr() {
        if(remoteAddr == null) {
            remoteAddr = client.getInetAddress();
        }
        return remoteAddr;
    }

    public int getRemotePort() {
        if(remotePort == -1) {
            remotePort = client.getPort();
        }
        return remotePort;
    }

    public String getRemoteHost() {
        if(remoteHost == null) {
            remoteHost = client.getInetAddress().getHostName();
        }
        return remoteHost;
    }

    public InetAddress getLocalAddr() {
        if(localAddr == null) {
            localAddr = client.getLocalAddress();
        }
        return localAddr;
    }

    public int getLocalPort() {
        if(localPort == -1) {
            localPort = client.getLocalPort();
        }
        return localPort;
    }

    public String getLocalHost() {
        if(localHost == null) {
            localHost = client.getLocalAddress().getHostName();
        }
        return localHost;
    }

    public boolean isSecure() {
	return client instanceof SSLSocket;
    }

    public int getSSLKeyLength() {
        String cipher = getCipherSuite();

        if (cipher == null) {
            // 1 means the connection is not secure, while 0 below means a cipher suite whose key
            // length is not recognised. For example, "SSL_RSA_WITH_3DES_EDE_CBC_SHA" yields 168.
            return 1;
        }
        // cipher suite names contain the encryption key length, so derive
        // the key length from the name
        if (cipher.indexOf("_RC4_128_") > 0) {
            return 128;
        } else if (cipher.indexOf("_RC4_40_") > 0) {
            return 40;
        } else if (cipher.indexOf("_3DES_") > 0) {
            return 168;
        } else if (cipher.indexOf("_DES_") > 0) {
            return 56;
        } else if (cipher.indexOf("_DES40_") > 0) {
            return 40;
        } else {
            return 0;
        }
    }

    public String getCipherSuite() {
	if (isSecure()) {
	    return ((SSLSocket) client).getSession().getCipherSuite();
	}
        return null;
    }

    public X509Certificate[] getCertificateChain() {
	if (isSecure()) {
	    try {
		// Null is returned when the connection is not secure or when the peer presented no
		// verified chain.
		return ((SSLSocket) client).getSession().getPeerCertificateChain();
	    } catch (SSLPeerUnverifiedException | UnsupportedOperationException ignore) {
            }
        }
        return null;
    }

    public HttpServletRequest getServletRequest() {
    	return req;
    }

    public StringBuffer getRequestURL() {
    	return getServletRequest().getRequestURL();
    }

    public HttpServletResponse getServletResponse() {
    	return res;
    }

    /**
     * HTTP/1.1 connections persist unless the client sends "Connection: Close". Other protocols
     * persist only with "Connection: Keep-Alive". In both cases only the first Connection header
     * is examined.
     */
    public boolean keepConnection() {

	// check whether keep-alive is disabled altogether
	if (!keepAliveEnabled) {
	    return false;
	}

	// HTTP 1.1 is indicated by protocol
        if (http11) {
	    // Special "Close" option from client takes precedence
	    return (!"Close".equalsIgnoreCase(getHeader("Connection")));
        } else {
	    // No protocol (0.9) nor HTTP/1.0 will get keep-alive unless
	    // explicitly asked for by the client.
	    return ("Keep-Alive".equalsIgnoreCase(getHeader("Connection")));
        }
    }

    public HttpSession getSession(boolean create) {

	boolean created = false;

	// An invalidated session is dropped so that a new lookup or creation can happen within the
	// same request.
	if (session != null && !session.isValid()) {
	    session = null;
	}

	if (session == null) {
	    HttpSessionManager sessionManager = container.getSessionManager();
	    HttpSessionImpl session = null;

	    // Look for an existing session id
	    String id = req.getSessionId();
	    if (id != null) {
		session = sessionManager.getSession(id);
		if (session == null) {
		    // A session id that the manager does not know is replaced by a new session even when
		    // create is false. created stays false, so a committed response does not cause an
		    // exception for it.
		    session = sessionManager.createSession(req.getApplication());
		    SEL.debug("Unknown session with session id {}, created new id {}", id, session.getId());
		}
	    }

	    // If no existing session was found, create one
	    if (session == null && create) {
		session = sessionManager.createSession(req.getApplication());
		created = true;
	    }

	    // Check whether we are allowed to set a cookie on the client.
	    if (session != null) {
		// cookieState tracks cookie support across the requests of one connection. The first
		// session use moves it from UNCHECKED to TRYING. The next request then moves it to
		// ACCEPTED if the id came back in a cookie, or to NOT_ACCEPTED if it did not.
		if (req.isRequestedSessionIdFromCookie()) {
		    // session cookie accepted
		    cookieState = ACCEPTED;
		} else if (cookieState == TRYING) {
		    // no session cookie received
		    cookieState = NOT_ACCEPTED;	// not accepted
		} else if (cookieState == UNCHECKED && !res.isCommitted()) {
		    cookieState = TRYING;	// waiting for cookie
                }

                // check if cookie may have to be sent
		if (cookieState != NOT_ACCEPTED) {
		    // A brand-new session that cannot be announced in a cookie would be lost, so this case
		    // fails. An existing session just gets the cookie added again.
		    if (created && res.isCommitted()) {
			String msg = "Response already committed: unable to " +
	                             "send session in cookies";
                        throw new IllegalStateException(msg);
                    }
		    Cookie3 sc = new Cookie3("JSESSIONID", session.getId());
		    String scpath = req.getApplication().getContextPath();
		    // The root context has an empty context path. The cookie path must be "/" so that the
		    // cookie covers the whole server.
		    if (scpath.equals("")) {
			scpath = "/";
		    }
		    sc.setPath(scpath);
                    sc.setHttpOnly(session.getHttpOnly());
		    res.addCookie(sc);
                    cookieSent = true;
                }
            }

	    this.session = session;
        }

        return this.session;
    }

    public String encodeURL(String url) {

        HttpSession session = getSession(false);
        // While cookieState is TRYING, the id is added to URLs even after a cookie was sent,
        // because the client has not yet shown that it returns cookies.
        if (session == null || (cookieSent && cookieState != TRYING)) {
            // no session, or
            // we have sent a cookie and thus don't need the URL encoded.
            return url;
        }

        // the cookie is not (yet) known to be accepted by the client,
        // so add the session id to the URL
        RequestURL encodedURL = new RequestURL(url);
        if (encodedURL.getSessionId() == null) {
            // An id already present in the URL is kept as it is.
            encodedURL.setSessionId(session.getId());
        }

	return encodedURL.toString();
    }

    protected void finishInput() {

        int available;
        try {
            // Only bytes already available are skipped, so this never blocks on a client that is
            // still sending.
            available = in.available();
        } catch (IOException e) {
            return;
        }

        try {
            if (available > 0) {
                // skip remaining request data
                SEL.debug("additional {} bytes available", String.valueOf(available));
                in.skip(available);
            }
        } catch (IOException e) {
            // Network failure while getting stuff, so just warn this
            SEL.warn("I/O error occurred on skipping {} bytes: {}", String.valueOf(available), e.getMessage());
        }
    }

    protected void finishOutput() {

        try {
            out.flush();
        } catch (SocketException e) {
            // closed: simply log as debug
            if (DEBUG) {
		SEL.debug("Socket error on flush", e);
            }
        } catch (IOException e) {
            // bad, usually broken pipe and the like
            if (DEBUG) {
		SEL.debug("I/O error on flush", e);
            } else {
        	SEL.warn("I/O error on flush: {}", e.getMessage());
            }
        }

        try {
            // supposed to prevent dataloss on close
            if (!isSecure()) {
                // shutdownOutput is not supported on SSLSocket, so it is skipped for secure
                // connections.
                client.shutdownOutput();
            }
        } catch (IOException e) {
            // on broken pipe this happens
            SEL.warn("I/O error on shutdownOutput: {}", e.getMessage());
        }
    }

    /**
     * Serves buffered bytes left over from parseRequest first. Only when the buffer is empty does
     * it send 100 Continue and read from the socket.
     */
    class InputStreamWrapper extends InputStream {

        public int read() throws IOException {

            // Pending data in buffer?
            if (readptr < read) {
                return dataIn[readptr++] & 0xff;
            }

	    // we must wait for the first buffered call if continue was expected
	    if (expectedContinue && !sentContinue) {
		// Once the response has started or the connection is being closed, no Continue may be
		// sent, so the body is reported as ended.
		if (continueDisallowed) {
		    return -1;
		}
		sendContinue();
	    }

            // fetch from stream if any data left
            return in.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {

            // Pending data in buffer?
            if (readptr < read) {
                if (len > read - readptr) {
                    len = read - readptr;
                }
                System.arraycopy(dataIn, readptr, b, off, len);
                readptr += len;
                return len;
            }

            // In case of len 0 stop early before disallowing continue
            if (len == 0) {
                return 0;
            }

	    // we must wait for the first buffered call if continue was expected
	    if (expectedContinue && !sentContinue) {
		if (continueDisallowed) {
		    return -1;
		}
		sendContinue();
	    }

            // fetch data from input stream
            return in.read(b, off, len);
        }
    };

    class OutputStreamWrapper extends OutputStream {

        public void write(int b) throws IOException {
            // After any response byte is written, a 100 Continue can no longer be sent ahead of
            // it.
            if (continueDisallowed == false) {
                continueDisallowed = true;
            }
            out.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            if (continueDisallowed == false) {
                continueDisallowed = true;
            }
            out.write(b, off, len);
        }
    }

    /**
     * Set read timeout
     */
    void setReadTimeout(int millis)
    throws IOException {

	// set the timeout on the underlying socket
	client.setSoTimeout(millis);
    }

    /**
     * Sends back a 100 Continue response back to the client.
     */
    void sendContinue() {
        if (sentContinue == false) {
            try {
                out.write(CONTINUE);
                out.flush();
            } catch (IOException e) {
		SEL.warn("I/O error while sending back 100 Continue: "
			    + e.getMessage());
            } finally {
		// The flag is set even when the write fails, so a Continue is attempted at most once per
		// request.
		sentContinue = true;
            }
        }
    }
}
