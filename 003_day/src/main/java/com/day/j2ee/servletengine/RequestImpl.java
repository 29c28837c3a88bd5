/*
 * Presents one HTTP request to servlets, taking the method, headers, addresses, session and TLS
 * data from the handler and the path parts from a URLPath. Cookies, character encoding, content
 * length, session id, locales, parameters, server name and port are worked out on first use and
 * cached behind flag or sentinel fields; recycle clears these caches so the instance can be reused
 * for the handler's next request. The body is read through one filtering stream chosen lazily: a
 * chunked decoder when Transfer-Encoding mentions chunked, otherwise a stream bounded by
 * Content-Length. getInputStream and getReader exclude each other, and parsing a POST form
 * consumes the body. finish closes whatever streams were opened, and pushParameters/popParameters
 * swap the parameter map around includes and forwards.
 */
package com.day.j2ee.servletengine;

import com.day.util.IteratorEnumeration;
import com.day.util.Text;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestImpl implements HttpServletRequest, Constants {

    /**
     * servletengine logger instance
     */
    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    /** the maximum number of parameters that's allowed to be set */
    private static final int MAX_PARAMETER_COUNT = 10000;

    /** an empty input stream */
    private static final InputStream EMPTY_INPUT_STREAM = new InputStream() {
        // Reports end of stream on the first read, so a body with no usable Content-Length reads
        // as empty instead of blocking on the raw connection.
        public int read() { return -1; }
    };

    /** the associated handler */
    private final ServletHandlerImpl handler;

    /** request attributes */
    private final Map attributes = new HashMap();

    /** parameters */
    private Map parameters;

    /** language tags */
    private Util.LanguageTag[] languageTags;

    /** locale */
    private Locale locale;

    /** locales */
    private Locale[] locales;

    /** pushed parameter stack */
    private final Stack paramStack = new Stack();

    /** cookies */
    private final List cookies = new ArrayList();

    /** input stream */
    private InputStream in;

    /** filtering inputstream (bounded or chunked) */
    private InputStream filterIn;

    /** servlet inputstream */
    private ServletInputStream servletIn;

    /** servlet reader */
    private BufferedReader reader;

    /** true if session id is inside request parameters */
    private boolean sessionIdInsideParameters;

    /** true if session id is inside request cookies */
    private boolean sessionIdInsideCookies;

    /** set to true once the request session id has been checked */
    private boolean sessionIdChecked;

    /** session id */
    private String sessionId;

    /** character encoding */
    private String characterEncoding;

    /** set to true once the character encoding has been checked */
    private boolean characterEncodingChecked;

    /** the content length */
    private long contentLength;

    /** set to true once the content length has been checked */
    private boolean contentLengthChecked;

    /** the parsed url path */
    private URLPath urlPath;

    /** auth type */
    private String authType;

    /** user principal */
    private Principal userPrincipal;

    /** the servlet context of this request */
    private WebApplication application;

    /** disables the use of keep-alive in response */
    private boolean keepAliveDisabled;

    /** the application specific logger */
    private Logger logger;

    /** trace logger enabled */
    private boolean trace;

    /** true if request is secure (https) */
    private boolean isSecureRequest;

    /** server name used for getRequestURL(); */
    private String serverName;

    /** server port used for getRequestURL(); */
    private int serverPort;

    /**
     * Creates a new request instance
     * @param handler the handler
     */
    public RequestImpl(ServletHandlerImpl handler) {
        // The handler is fixed for the life of the instance; recycle pulls the per-request TLS
        // state from it each time.
        this.handler = handler;
    }

    /**
     * Attaches the request to the given input stream
     * @param in the input stream
     * @throws IOException if an io error occurrs
     */
    public void attach(InputStream in) throws IOException {
        // Only stores the raw stream; no filtering stream is built here, that happens lazily in
        // getInputStream, getReader, getFormData or finish.
        this.in = in;
    }

    /**
     * @param urlPath the local url path
     */
    public void setURLPath(URLPath urlPath) {
        // Must be set before any path, query, session id or dispatcher call, as those dereference
        // urlPath without a null check.
        this.urlPath = urlPath;
    }

    /**
     * @return the servlet context of this request
     */
    public WebApplication getApplication() {
        return application;
    }

    /**
     * @param application the servlet context of this request
     */
    public void setApplication(WebApplication application) {
        // Must be called before the traced accessors and before any attribute change with
        // notification, since both use the application or its logger without null checks.
        this.application = application;
        this.logger = application.getLogger();
        // The trace level is sampled once here, so a later change to the logger's level only takes
        // effect on the next setApplication.
        this.trace = logger.isTraceEnabled();
    }

    /**
     * Finishes this request
     */
    protected void finish() {
        // create filtering stream
        if (filterIn == null) {
            // Builds the filter even when the servlet never touched the body, so the close below
            // also covers an unread chunked or length-delimited body. Unlike getInputStream, a
            // zero, negative or missing Content-Length creates no stream here.
            if (hasChunkedBody()) {
                filterIn = new ChunkedBodyInputStream(this, in);
            } else {
                long contentLength = getContentLengthLong();
                if (contentLength > 0) {
                    filterIn = new BoundedInputStream(this, in, contentLength);
                }
            }
        }

        // close streams, if any
        if (servletIn != null) {
            // Closes the servlet stream, then the reader, then the filter; close failures are
            // ignored so one failure does not stop the rest, and each field is nulled so nothing
            // is closed twice.
            try { servletIn.close(); } catch (IOException ignore) {}
            servletIn = null;
        }
        if (reader != null) {
            try { reader.close(); } catch (IOException ignore) {}
            reader = null;
        }
        if (filterIn != null) {
            try { filterIn.close(); } catch (IOException ignore) {}
            filterIn = null;
        }
    }

    /**
     * Recycles the request
     */
    public void recycle() {
        // Clears the per-request caches; the sessionId value itself stays but is recomputed
        // because sessionIdChecked is reset.
        attributes.clear();
        cookies.clear();
        parameters = null;
        locales = null;
        locale = null;
        languageTags = null;
        characterEncodingChecked = false;
        contentLengthChecked = false;
        sessionIdChecked = false;
        sessionIdInsideParameters = false;
        sessionIdInsideCookies = false;
        keepAliveDisabled = false;
        authType = null;
        userPrincipal = null;

        serverName = null;
        // -1 is the "not yet fetched" sentinel that getServerPort tests for.
        serverPort = -1;

        // TLS attributes are set with notify false, so no listener events are fired and no
        // application needs to be attached yet.
        isSecureRequest = handler.isSecure();
        if (isSecureRequest) {
            setAttribute("javax.servlet.request.cipher_suite",
                    handler.getCipherSuite(), false);
            setAttribute("javax.servlet.request.key_size",
                    new Integer(handler.getSSLKeyLength()), false);
            Object chain = handler.getCertificateChain();
            // The certificate attribute is only present when the handler reports a chain; cipher
            // suite and key size are always set for secure requests.
            if (chain != null) {
                setAttribute("javax.servlet.request.X509Certificate", chain, false);
            }
        }
    }

    /**
     * resets the request
     */
    public void reset() {
    }

    /**
     * Push parameter data to be read in the next include or forward
     * @param queryString query string whose parameters are added, may be <code>null</code>
     */
    public void pushParameters(String queryString) {
        // make sure current parameters are loaded
        if (parameters == null) {
            // Current parameters must exist before they are pushed; the charset comes from
            // Content-Type or setCharacterEncoding, falling back to ISO-8859-1 (Java name 8859_1).
            String encoding = getCharacterEncoding(); // this is a hack to get to the
            if (encoding == null) {                       // content type parameter
                encoding = "8859_1";
            }
            parameters = processParameters(encoding);
        }
        // The current map is saved as is; a matching popParameters restores this exact object.
        paramStack.push(parameters);
        if (queryString != null) {
            // processParameters returns a LinkedHashMap, a HashMap subclass, so the cast holds and
            // the shallow clone keeps insertion order; merging into the clone leaves the pushed
            // map's entries unchanged. With a null query string the same map stays current.
            parameters = (Map)((HashMap)parameters).clone();
            combineParameters(queryString, parameters);
        }
    }

    /**
     * Pop previous parameter data
     */
    public void popParameters() {
        // An extra pop with an empty stack is ignored, leaving the current parameters in place.
        if (!paramStack.isEmpty()) {
            parameters = (Map)paramStack.pop();
        }
    }

    // ---- javax.servlet.http.HttpServletRequest ----------------------------

    /*
     * @see javax.servlet.http.HttpServletRequest#getAuthType()
     */
    public String getAuthType() {
        // Each accessor logs its own name only when trace was enabled at setApplication, avoiding
        // message formatting otherwise.
        if (trace) {
            logger.trace("getAuthType");
        }
        return authType;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getCookies()
     */
    public Cookie[] getCookies() {
        if (trace) {
            logger.trace("getCookies");
        }

        // Cookies are parsed from every Cookie header only while the list is empty, so a request
        // without cookies rereads the headers on each call.
        if (cookies.size() == 0) {
            List values = handler.getHeaders("cookie");
            // process cookies
            if (values != null) {
                for (int i = 0; i < values.size(); i++) {
                    String cookieString = (String) values.get(i);
                    try {
                        // Header text is turned back into bytes one per character with ISO-8859-1,
                        // since Util.parseCookies works on bytes.
                        byte[] data = cookieString.getBytes("8859_1");
                        Util.parseCookies(data, cookies);
                    } catch (UnsupportedEncodingException uee) {
                        // A failure in one Cookie header is logged and the loop carries on with
                        // the remaining headers.
                        SEL.error("Unable to parse request cookie string: ISO-8859-1 encoding unsupported");
                    } catch (IllegalArgumentException iae) {
                        SEL.error("Unable to parse request cookie string: {}", iae.getMessage());
                    }
                }
            }
        }

        if (cookies.size() > 0) {
            // A new array is built on every call; null rather than an empty array is returned when
            // there are no cookies.
            Cookie[] result = new Cookie[cookies.size()];
            cookies.toArray(result);
            return result;
        }

        return null;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getDateHeader(java.lang.String)
     */
    public long getDateHeader(String name) {
        if (trace) {
            logger.trace("getDateHeader({})", name);
        }
        String value = getHeader(name);
        if (value != null) {
            // Returns the parsed date in milliseconds since the epoch; -1 means the header is
            // absent.
            return Util.parse(value).getTime();
        }
        return -1;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getHeader(java.lang.String)
     */
    public String getHeader(String name) {
        if (trace) {
            logger.trace("getHeader({})", name);
        }
        List list = handler.getHeaders(name);
        if (list != null) {
            // With several headers of the same name only the first value is returned.
            return (String) list.get(0);
        }
        return null;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getHeaders(java.lang.String)
     */
    public Enumeration getHeaders(String name) {
        if (trace) {
            logger.trace("getHeaders({})", name);
        }
        List list = handler.getHeaders(name);
        if (list != null) {
            return Collections.enumeration(list);
        } else {
            // An absent header yields an empty enumeration, never null.
            return Collections.enumeration(Collections.EMPTY_LIST);
        }
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getHeaderNames()
     */
    public Enumeration getHeaderNames() {
        if (trace) {
            logger.trace("getHeaderNames");
        }
        return new IteratorEnumeration(handler.getHeaderNames());
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getIntHeader(java.lang.String)
     */
    public int getIntHeader(String name) {
        if (trace) {
            logger.trace("getIntHeader({})", name);
        }
        String value = getHeader(name);
        if (value != null) {
            // A non-numeric value such as "abc" makes Integer.parseInt throw
            // NumberFormatException; only an absent header gives -1.
            return Integer.parseInt(value);
        }
        return -1;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getMethod()
     */
    public String getMethod() {
        if (trace) {
            logger.trace("getMethod");
        }
        return handler.getMethod();
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getPathInfo()
     */
    public String getPathInfo() {
        if (trace) {
            logger.trace("getPathInfo");
        }
        return urlPath.getPathInfo();
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getPathTranslated()
     */
    public String getPathTranslated() {
        if (trace) {
            logger.trace("getPathTranslated");
        }
        String pathInfo = getPathInfo();
        // Without path info null is returned at once, without asking the application.
        if (pathInfo == null) {
            return pathInfo;
        }
        return application.getRealPath(pathInfo);
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getContextPath()
     */
    public String getContextPath() {
        if (trace) {
            logger.trace("getContextPath");
        }
        return urlPath.getContextPath();
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getQueryString()
     */
    public String getQueryString() {
        if (trace) {
            logger.trace("getQueryString");
        }
        return urlPath.getQueryString();
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getRemoteUser()
     */
    public String getRemoteUser() {
        if (trace) {
            logger.trace("getRemoteUser");
        }
        // The remote user is just the principal's name, so it is null whenever setUserPrincipal
        // has not been called since the last recycle.
        return (userPrincipal != null) ? userPrincipal.getName() : null;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#isUserInRole(java.lang.String)
     */
    public boolean isUserInRole(String role) {
        if (trace) {
            logger.trace("isUserInRole({})", role);
        }
        // TODO HttpServletRequest.isUserInRole()
        return false;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getUserPrincipal()
     */
    public Principal getUserPrincipal() {
        if (trace) {
            logger.trace("getUserPrincipal");
        }
        return userPrincipal;
    }

    /**
     * Sets the principal and authorization type
     * @param userPrincipal the user principal
     * @param authType the authorization type
     */
    public void setUserPrincipal(Principal userPrincipal, String authType) {
        // Principal and auth type are always set together and both cleared by recycle.
        this.userPrincipal = userPrincipal;
        this.authType = authType;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getRequestedSessionId()
     */
    public String getRequestedSessionId() {
        if (trace) {
            logger.trace("getRequestedSessionId");
        }
        // Goes through the cached lookup, so cookie and URL sources are checked only once per
        // request.
        return getSessionId();
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getRequestURI()
     */
    public String getRequestURI() {
        if (trace) {
            logger.trace("getRequestURI");
        }
        return urlPath.getRequestURI();
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getRequestURL()
     */
    public StringBuffer getRequestURL() {
        if (trace) {
            logger.trace("getRequestURL");
        }
        String scheme = getScheme();
        int port = getServerPort();
        StringBuffer b = new StringBuffer(256);
        b.append(scheme);
        b.append("://");
        b.append(getServerName());
        if ((scheme.equals("http") && port != 80) ||
            (scheme.equals("https") && port != 443)) {
            b.append(':');
            b.append(port);
        }
        b.append(getRequestURI());
        return b;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getServletPath()
     */
    public String getServletPath() {
        if (trace) {
            logger.trace("getServletPath");
        }
        return urlPath.getServletPath();
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getSession(boolean)
     */
    public HttpSession getSession(boolean create) {
        if (trace) {
            logger.trace("getSession({})", new Boolean(create));
        }
        // Creation and lookup are left entirely to the handler; with create false the result may
        // be null.
        return handler.getSession(create);
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#getSession()
     */
    public HttpSession getSession() {
        if (trace) {
            logger.trace("getSession");
        }
        return getSession(true);
    }

    /**
     * Returns the session id (checks cookie and path info)
     * @return the session id, or <code>null</code> if no session id.
     */
    public String getSessionId() {
        // The JSESSIONID cookie wins over a session id in the URL path, and the first matching
        // cookie is taken. The result, including null, is cached until recycle.
        if (!sessionIdChecked) {
            String sessionId = null;

            Cookie[] cookies = getCookies();
            if (cookies != null) {
                for (int i=0; i < cookies.length; i++) {
                    Cookie cookie = cookies[i];
                    if (cookie.getName().equals("JSESSIONID")) {
                        sessionId = cookie.getValue();
                        sessionIdInsideCookies = true;
                        break;
                    }
                }
            }

            if (sessionId == null) {
                // The path session id only counts when no cookie matched; it sets the flag read by
                // isRequestedSessionIdFromURL.
                sessionId = urlPath.getPathSessionId();
                if (sessionId != null) {
                    sessionIdInsideParameters = true;
                }
            }

            this.sessionId = sessionId;
            sessionIdChecked = true;
        }
        return sessionId;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdValid()
     */
    public boolean isRequestedSessionIdValid() {
        if (trace) {
            logger.trace("isRequestedSessionIdValid");
        }
        // Validity is judged from the session the handler returns rather than by comparing ids; a
        // session whose getId throws IllegalStateException counts as invalid.
        HttpSession session = getSession(false);
        if (session != null) {
            try {
                return session.getId() != null;
            } catch (IllegalStateException e) {
                return false;
            }
        }
        return false;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromCookie()
     */
    public boolean isRequestedSessionIdFromCookie() {
        if (trace) {
            logger.trace("isRequestedSessionIdFromCookie");
        }
        // make sure session id is extract
        getSessionId();
        // At most one of the two source flags can be true, because the path is only consulted when
        // no cookie matched.
        return sessionIdInsideCookies;
    }

    /*
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromURL()
     */
    public boolean isRequestedSessionIdFromURL() {
        if (trace) {
            logger.trace("isRequestedSessionIdFromURL");
        }
        // make sure session id is extract
        getSessionId();
        return sessionIdInsideParameters;
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromUrl()
     */
    public boolean isRequestedSessionIdFromUrl() {
        if (trace) {
            logger.trace("isRequestedSessionIdFromUrl");
        }
        // Older spelling of isRequestedSessionIdFromURL; it delegates so both give the same
        // answer.
        return isRequestedSessionIdFromURL();
    }

    // ---- javax.servlet.ServletRequest -------------------------------------

    /*
     * @see javax.servlet.ServletRequest#getAttribute(java.lang.String)
     */
    public Object getAttribute(String name) {
        if (trace) {
            logger.trace("getAttribute({})", name);
        }
        return attributes.get(name);
    }

    /*
     * @see javax.servlet.ServletRequest#getAttributeNames()
     */
    public Enumeration getAttributeNames() {
        if (trace) {
            logger.trace("getAttributeNames");
        }
        // The enumeration is backed by the live key set, so changing attributes while enumerating
        // can make the HashMap iterator throw ConcurrentModificationException.
        return Collections.enumeration(attributes.keySet());
    }

    /*
     * @see javax.servlet.ServletRequest#getCharacterEncoding()
     */
    public String getCharacterEncoding() {
        if (trace) {
            logger.trace("getCharacterEncoding");
        }
        // Takes the text after the first "charset=" up to the next ';' or the end, trimmed; e.g.
        // "text/html; charset=UTF-8; x=y" gives "UTF-8". The match is case-sensitive, quotes are
        // kept, and a null result is cached too.
        if (!characterEncodingChecked) {
            characterEncoding = null;

            String contentType = getContentType();
            if (contentType != null) {
                final String CHARSET = "charset=";
                int start = contentType.indexOf(CHARSET);
                if (start != -1) {
                    start += CHARSET.length();
                    int end = contentType.indexOf(";", start);
                    if (end == -1) {
                        end = contentType.length();
                    }
                    characterEncoding = contentType.substring(start, end).trim();
                }
            }

            characterEncodingChecked = true;
        }
        return characterEncoding;
    }


    /*
     * @see javax.servlet.ServletRequest#setCharacterEncoding(java.lang.String)
     */
    public void setCharacterEncoding(String enc)
            throws UnsupportedEncodingException {
        if (trace) {
            logger.trace("setCharacterEncoding({})", enc);
        }
        // Decoding one byte throws UnsupportedEncodingException for an unknown name before any
        // field changes. Parameters or a reader created earlier keep their old encoding.
        new String(new byte[] { (byte) 'X' }, enc); // check encoding
        characterEncoding = enc;
        characterEncodingChecked = true;
    }

    /*
     * @see javax.servlet.ServletRequest#getContentLength()
     */
    public int getContentLength() {
        if (trace) {
            logger.trace("getContentLength");
        }
        long cl = getContentLengthLong();
        // Missing, unparseable, negative or oversized lengths all map to -1; e.g. 3000000000
        // exceeds Integer.MAX_VALUE and gives -1.
        if (cl < 0 || cl > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) cl;
    }

    private long getContentLengthLong() {
        // Parsed once per request; -1 stands for a missing or unparseable header, while a negative
        // header value is stored as parsed.
        if (!contentLengthChecked) {
            contentLength = -1;
            String contentLength = getHeader("Content-Length");
            if (contentLength != null) {
                try {
                    this.contentLength = Long.parseLong(contentLength);
                } catch (RuntimeException re) {
                    // don't care
                }
            }
            contentLengthChecked = true;
        }
        return contentLength;
    }

    /*
     * @see javax.servlet.ServletRequest#getContentType()
     */
    public String getContentType() {
        if (trace) {
            logger.trace("getContentType");
        }
        // Returns the full header, parameters included; callers strip the charset themselves.
        return getHeader("Content-Type");
    }

    /*
     * @see javax.servlet.ServletRequest#getInputStream()
     */
    public ServletInputStream getInputStream()
            throws IOException {
        if (trace) {
            logger.trace("getInputStream");
        }

        // Once created, the same stream is returned on every call.
        if (servletIn == null) {
            // check for reader
            if (reader != null) {
                // The body can be consumed only one way, so a prior getReader forbids the byte
                // stream, as getReader mirrors.
                throw new IllegalStateException("getReader() already called");
            }

            // A filter already built by getFormData is reused, so after form parameters were
            // parsed the body is already consumed.
            if (filterIn == null) {
                // Chunked encoding is checked first, so Transfer-Encoding wins over a
                // Content-Length header.
                if (hasChunkedBody()) {
                    filterIn = new ChunkedBodyInputStream(this, in);
                } else {
                    long contentLength = getContentLengthLong();
                    // Only -1, meaning no or an unparseable header, gives the empty stream; any
                    // other value is passed to the bounded stream.
                    if (contentLength == -1) {
                        filterIn = EMPTY_INPUT_STREAM;
                    } else {
                        filterIn = new BoundedInputStream(this, in, contentLength);
                    }
                }
            }
            servletIn = new ServletInputStreamImpl(new BufferedInputStream(filterIn));
        }
        return servletIn;
    }

    /**
     * Returns the complete binary form data
     * @return form data or <code>null</code> if no data exists
     * @throws IOException if an IO error occurrs
     * @throws IllegalArgumentException if content length too big
     */
    private byte[] getFormData()
            throws IOException, IllegalArgumentException {
        // A chunked body is decoded in full; filterIn is replaced unconditionally so later body
        // reads see this consumed stream.
        if (hasChunkedBody()) {
            filterIn = new ChunkedBodyInputStream(this, in);
            return ((ChunkedBodyInputStream) filterIn).getData();
        } else {
            long cl = getContentLengthLong();
            // Without a usable Content-Length there is no form data, and the body is left unread.
            if (cl == -1) {
                return null;
            }
            // sanity check
            if (cl > Integer.MAX_VALUE) {
                String msg = "Content length too big: " + cl;
                throw new IllegalArgumentException(msg);
            }

            int len = (int)cl;
            filterIn = new BoundedInputStream(this, in, len);

            // Capacity is capped at 8192 so a large declared length does not allocate up front.
            ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(len, 8192));
            byte[] buffer = new byte[8192];
            for (int read = 0; read < len; ) {
                // Never asks for more than what is left; e.g. a length of 20000 reads 8192, 8192
                // and then 3616 bytes.
                int i = filterIn.read(buffer, 0, Math.min(buffer.length, len-read));
                if (i == -1) {
                    // A short body ends the loop early, so fewer bytes than Content-Length can be
                    // returned.
                    break;
                }
                data.write(buffer, 0, i);
                read += i;
            }
            return data.toByteArray();
        }
    }

    /**
     * Processes all parameters
     */
    protected Map processParameters(String encoding) {
        // Insertion order is kept, so query string parameters come before body parameters.
        Map parameters = new LinkedHashMap();

        try {
            // query string
            String queryString = getQueryString();
            if (queryString != null) {
                // The query string is turned back into bytes one per character, then decoded by
                // Util.parseQueryString with the request encoding; no parameter cap is passed for
                // it (-1).
                byte[] data = queryString.getBytes("8859_1");
                Util.parseQueryString(data, encoding, parameters, false, -1);
            }

            String method = getMethod();
            String contentType = getContentType();
            if (contentType != null) {
                // Strips content type parameters, e.g. "application/x-www-form-urlencoded;
                // charset=UTF-8" becomes "application/x-www-form-urlencoded"; the comparisons
                // below are case-sensitive.
                int index = contentType.indexOf(';');
                if (index != -1) {
                    contentType = contentType.substring(0, index).trim();
                }
            }

            // process data
            if (method.equals("POST") && "application/x-www-form-urlencoded".equals(contentType)) {
                byte[] data = getFormData();
                if (data != null) {
                    Util.parseQueryString(data, encoding, parameters, false, MAX_PARAMETER_COUNT);
                }
            } else if (method.equals("POST") && "multipart/form-data".equals(contentType)) {
                // a multipart request, not supported
            }
        } catch (UnsupportedEncodingException uee) {
            // Failures are logged and whatever was parsed so far is returned, so the map may hold
            // only the query string parameters.
            SEL.error("Unable to parse process parameters: ISO-8859-1 encoding unsupported");
        } catch (IOException ioe) {
            SEL.error("Unable to process parameters: {}", ioe.getMessage());
        } catch (IllegalArgumentException iae) {
            SEL.error("Unable to process parameters: {}", iae.getMessage());
        }

        return parameters;
    }

    /**
     * Adds additional parameters from the given query string
     * @param queryString
     */
    protected void combineParameters(String queryString, Map parameters) {
        try {
            // Extra query strings are always decoded as ISO-8859-1, whatever the request's
            // character encoding.
            byte[] data = queryString.getBytes("8859_1");
            Util.parseQueryString(data, "8859_1", parameters, true, -1);
        } catch (UnsupportedEncodingException uee) {
            SEL.error("Unable to process query string '{}': ISO-8859-1 unsupported", queryString);
        }
    }

    /*
     * @see javax.servlet.ServletRequest#getParameter(java.lang.String)
     */
    public String getParameter(String name) {
        if (trace) {
            logger.trace("getParameter({})", name);
        }

        // Each parameter accessor loads the map the same way on first use, so whichever is called
        // first reads the form body.
        if (parameters == null) {
            String encoding = getCharacterEncoding(); // this is a hack to get to the
            if (encoding == null) {                       // content type parameter
                encoding = "8859_1";
            }
            parameters = processParameters(encoding);
        }

        String[] values = getParameterValues(name);
        if (values != null) {
            // With repeated names only the first value is returned.
            return values[0];
        }

        return null;
    }

    /*
     * @see javax.servlet.ServletRequest#getParameterMap()
     */
    public Map getParameterMap() {
        if (trace) {
            logger.trace("getParameterMap");
        }

        if (parameters == null) {
            String encoding = getCharacterEncoding(); // this is a hack to get to the
            if (encoding == null) {                       // content type parameter
                encoding = "8859_1";
            }
            parameters = processParameters(encoding);
        }

        // The read-only wrapper is bound to the current map object, so after a later push or pop
        // it still shows the old map.
        return Collections.unmodifiableMap(parameters);
    }

    public Enumeration getParameterNames() {
        if (trace) {
            logger.trace("getParameterNames");
        }

        if (parameters == null) {
            String encoding = getCharacterEncoding(); // this is a hack to get to the
            if (encoding == null) {                       // content type parameter
                encoding = "8859_1";
            }
            parameters = processParameters(encoding);
        }

        // Keys enumerate in insertion order from the LinkedHashMap.
        return Collections.enumeration(parameters.keySet());
    }

    /*
     * @see javax.servlet.ServletRequest#getParameterValues(java.lang.String)
     */
    public String[] getParameterValues(String name) {
        if (trace) {
            logger.trace("getParameterValues({})", name);
        }

        if (parameters == null) {
            String encoding = getCharacterEncoding(); // this is a hack to get to the
            if (encoding == null) {                       // content type parameter
                encoding = "8859_1";
            }
            parameters = processParameters(encoding);
        }

        // The map's own array is returned, not a copy; null means no such parameter.
        return (String[]) parameters.get(name);
    }

    /*
     * @see javax.servlet.ServletRequest#getProtocol()
     */
    public String getProtocol() {
        if (trace) {
            logger.trace("getProtocol");
        }
        // Protocol and scheme come straight from the handler without caching.
        return handler.getProtocol();
    }

    /*
     * @see javax.servlet.ServletRequest#getScheme()
     */
    public String getScheme() {
        if (trace) {
            logger.trace("getScheme");
        }
        return handler.getScheme();
    }

    /*
     * @see javax.servlet.ServletRequest#getServerName()
     */
    public String getServerName() {
        if (trace) {
            logger.trace("getServerName");
        }
        // Fetched from the handler once per request and cleared by recycle.
        if (serverName == null) {
            serverName = handler.getServerName();
        }
        return serverName;
    }

    /*
     * @see javax.servlet.ServletRequest#getServerPort()
     */
    public int getServerPort() {
        if (trace) {
            logger.trace("getServerPort");
        }
        if (serverPort == -1) {
            // Cached against the -1 sentinel, so a handler returning -1 is asked again on each
            // call.
            serverPort = handler.getServerPort();
        }
        return serverPort;
    }

    /*
     * @see javax.servlet.ServletRequest#getReader()
     */
    public BufferedReader getReader()
            throws UnsupportedEncodingException, IllegalStateException,
            IOException {
        if (trace) {
            logger.trace("getReader");
        }
        // Once created, the same reader is returned; a prior getInputStream forbids it.
        if (reader == null) {
            // check for input stream
            if (servletIn != null) {
                throw new IllegalStateException("getInputStream() already called");
            }

            // Builds the same filter as getInputStream, reusing one that getFormData already
            // created.
            if (filterIn == null) {
                if (hasChunkedBody()) {
                    filterIn = new ChunkedBodyInputStream(this, in);
                } else {
                    long contentLength = getContentLengthLong();
                    if (contentLength == -1) {
                        filterIn = EMPTY_INPUT_STREAM;
                    } else {
                        filterIn = new BoundedInputStream(this, in, contentLength);
                    }
                }
            }

            String encoding = getCharacterEncoding(); // this is a hack to get to the
            if (encoding == null) {                       // content type parameter
                encoding = "8859_1";
            }
            // The reader decodes filterIn directly, bypassing ServletInputStreamImpl; an unknown
            // charset from Content-Type makes InputStreamReader throw
            // UnsupportedEncodingException.
            reader = new BufferedReader(new InputStreamReader(filterIn, encoding));
        }
        return reader;
    }

    /**
     * Returns the internet address of the remote client
     * @return the remote internet address
     */
    public InetAddress getRemoteInetAddress() {
        // Gives the address object itself, for callers that need more than the text form.
        return handler.getRemoteAddr();
    }

    /*
     * @see javax.servlet.ServletRequest#getRemoteAddr()
     */
    public String getRemoteAddr() {
        if (trace) {
            logger.trace("getRemoteAddr");
        }
        // Text form of the handler's remote address, with no DNS lookup involved.
        return handler.getRemoteAddr().getHostAddress();
    }

    /*
     * @see javax.servlet.ServletRequest#getRemoteHost()
     */
    public String getRemoteHost() {
        if (trace) {
            logger.trace("getRemoteHost");
        }
        return handler.getRemoteHost();
    }

    /*
     * @see javax.servlet.ServletRequest#setAttribute(java.lang.String, java.lang.Object)
     */
    public void setAttribute(String name, Object value) {
        // Public calls always notify the application's attribute listeners.
        setAttribute(name, value, true);
    }

    /**
     * Set an attribute.
     * If the value is <code>null</code> it is removed,
     * otherwise it is added.
     * @param name The attribute name.
     * @param value The attribute value.
     * @param notify If <code>true</code> the context is notified.
     */
    void setAttribute(String name, Object value, boolean notify) {
        // A null value means removal, with the removal event when notify is set.
        if (value == null) {
            removeAttribute(name, notify);
        } else {
            Object old = attributes.put(name, value);
            if (notify) {
                if (old != null) {
                    // A replace event carries the old value and an add event the new one; the
                    // application must be set whenever notify is true.
                    application.requestAttributeReplaced(new ServletRequestAttributeEvent(application, this, name, old));
                } else {
                    application.requestAttributeAdded(new ServletRequestAttributeEvent(application, this, name, value));
                }
            }
        }
    }

    /*
     * @see javax.servlet.ServletRequest#removeAttribute(java.lang.String)
     */
    public void removeAttribute(String name) {
        removeAttribute(name, true);
    }

    /**
     * Removes an attribute
     * @param name the name of the attribute
     * @param notify if <code>true</code>, any listeners are notified
     */
    void removeAttribute(String name, boolean notify) {
        // Nothing is fired when the attribute was not present.
        Object o = attributes.remove(name);
        if (o != null && notify) {
            application.requestAttributeRemoved(new ServletRequestAttributeEvent(application, this, name, o));
        }
    }

    /*
     * @see javax.servlet.ServletRequest#getLocale()
     */
    public Locale getLocale() {
        // Uses the first parsed Accept-Language tag, or the JVM default locale when there is none;
        // the tags are parsed once and shared with getLocales.
        if (locale == null) {
            if (languageTags == null) {
                languageTags = getLanguageTags();
            }
            if (languageTags.length == 0) {
                locale = Locale.getDefault();
            } else {
                locale = new Locale(languageTags[0].primary, languageTags[0].subtag);
            }
        }
        return locale;
    }

    /*
     * @see javax.servlet.ServletRequest#getLocales()
     */
    public Enumeration getLocales() {
        if (locales == null) {
            if (languageTags == null) {
                languageTags = getLanguageTags();
            }
            if (languageTags.length == 0) {
                // add default
                locales = new Locale[] { Locale.getDefault() };
            } else {
                // Builds one locale per tag, in the order Util.parseAcceptLanguage returned them.
                locales = new Locale[languageTags.length];
                for (int i=0; i<languageTags.length; i++) {
                    locales[i] = new Locale(languageTags[i].primary, languageTags[i].subtag);
                }
            }
        }
        // The locale array is cached, but each call wraps it in a new list and enumeration.
        return Collections.enumeration(Arrays.asList(locales));
    }

    /**
     * Parses the <i>accept-language</i> header and returns an array of language tags.
     * @return an array of language tags
     */
    private Util.LanguageTag[] getLanguageTags() {
        String s = getHeader("Accept-Language");
        if (s != null) {
            try {
                return Util.parseAcceptLanguage(s);
            } catch (IllegalArgumentException iae) {
                // A malformed header is logged as a warning and treated like an absent one.
                logger.warn("Unable to parse accept language header: {}", iae.getMessage());
            }
        }
        return new Util.LanguageTag[0];
    }

    /*
     * @see javax.servlet.ServletRequest#isSecure()
     */
    public boolean isSecure() {
        // Captured from the handler in recycle, not asked again here.
        return isSecureRequest;
    }

    /*
     * @see javax.servlet.ServletRequest#getRequestDispatcher(java.lang.String)
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        if (trace) {
            logger.trace("getRequestDispatcher({})", path);
        }
        // The path is resolved against the current servlet path with Text.fullPath before the
        // application builds the dispatcher.
        path = Text.fullPath(urlPath.getServletPath(), path);
        return application.createRequestDispatcher(path);
    }

    /**
     * The local and remote address accessors delegate straight to the handler without trace
     * logging.
     */
    public String getLocalAddr() {
        return handler.getLocalAddr().getHostAddress();
    }

    public String getLocalName() {
        return handler.getLocalHost();
    }

    public int getLocalPort() {
        return handler.getLocalPort();
    }

    public int getRemotePort() {
        return handler.getRemotePort();
    }

    public String getRealPath(String path) {
        if (trace) {
            logger.trace("getRealPath({})", path);
        }
        // Mapping to a file system path is left to the application.
        return application.getRealPath(path);
    }

    //--------------------------< private methods >-----------------------------

    void setReadTimeout(int millis) throws IOException {
        // Changes the handler's read timeout for later reads from the connection.
        handler.setReadTimeout(millis);
    }

    boolean keepAliveDisabled() {
        // Set by disableKeepAlive and cleared again by recycle.
        return keepAliveDisabled;
    }

    void disableKeepAlive() {
        keepAliveDisabled = true;
    }

    private boolean hasChunkedBody() {
        // Case-insensitive substring match on the first Transfer-Encoding header only; e.g. "gzip,
        // Chunked" counts as chunked.
        String tEncoding = getHeader("Transfer-Encoding");
        return tEncoding != null && tEncoding.toLowerCase().indexOf("chunked") >= 0;
    }
}
