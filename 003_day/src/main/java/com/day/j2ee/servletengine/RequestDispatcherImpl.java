package com.day.j2ee.servletengine;

import com.day.j2ee.config.Dispatcher;
import com.day.j2ee.config.ErrorPage;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>RequestDispatcherImpl</code> dispatches requests to the servlets
 * of the web applications of a servlet container: the requests coming from
 * the clients ({@link #service}), forwards and includes to a path, and
 * forwards and includes to a named servlet. It applies the filters mapped
 * for the kind of call and shows the error pages of the web application.
 */
class RequestDispatcherImpl implements RequestDispatcher, Constants {

    /**
     * Set on the first forward only, so after a chain of forwards they still hold the client's
     * request.
     */
    private static final String[] FORWARD_ATTRIBUTES = {
        "javax.servlet.forward.request_uri", "javax.servlet.forward.context_path",
        "javax.servlet.forward.servlet_path", "javax.servlet.forward.path_info",
        "javax.servlet.forward.query_string"
    };

    /**
     * Set for one include and restored afterwards, so nested includes each see their own target.
     */
    private static final String[] INCLUDE_ATTRIBUTES = {
        "javax.servlet.include.request_uri", "javax.servlet.include.context_path",
        "javax.servlet.include.servlet_path", "javax.servlet.include.path_info",
        "javax.servlet.include.query_string"
    };

    private final ServletContainer container;

    /** the path (context path, path and query) or <code>null</code> */
    private final String path;

    /** the web application of a named dispatcher */
    private final WebApplication application;

    /** the servlet of a named dispatcher */
    private final ServletWrapper servlet;

    /**
     * Creates the dispatcher of the requests of the clients.
     */
    public RequestDispatcherImpl(ServletContainer container) {
        this(container, null, null, null);
    }

    /**
     * Creates a dispatcher to a path (context path and path inside the web
     * application, with optional query string).
     */
    public RequestDispatcherImpl(ServletContainer container, String path) {
        this(container, path, null, null);
    }

    /**
     * Creates a dispatcher to a named servlet.
     */
    public RequestDispatcherImpl(ServletContainer container,
                                 WebApplication application, ServletWrapper servlet) {
        this(container, null, application, servlet);
    }

    private RequestDispatcherImpl(ServletContainer container, String path,
                                  WebApplication application, ServletWrapper servlet) {
        this.container = container;
        this.path = path;
        this.application = application;
        this.servlet = servlet;
    }

    /**
     * Returns the servlet of a named dispatcher.
     */
    ServletWrapper getServletWrapper() {
        return servlet;
    }

    /**
     * Serves a request of a client: maps the request URI to a web application
     * and a servlet and calls the servlet through the filters mapped for
     * requests. Shows the error page of the web application for an error
     * status or an exception.
     *
     * @param file the request URI as given in the request line
     */
    public void service(String file, RequestImpl req, ResponseImpl res)
            throws IOException, ServletException {
        URLPath urlPath = new URLPath(file);
        WebApplication app = container.map(urlPath);
        // An application that is not started answers 404, like one that does not exist.
        if (app == null || !app.isStarted()) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        urlPath.setContextPath(app.getContextPath());
        req.setURLPath(urlPath);
        req.setApplication(app);
        res.setApplication(app);

        // the context root is addressed with a trailing slash
        if (urlPath.getRemaining().length() == 0) {
            // For /app?a=1 this redirects to /app/?a=1.
            String query = urlPath.getQueryString();
            res.sendRedirect(urlPath.getRequestURI() + "/"
                    + (query == null ? "" : "?" + query));
            return;
        }

        ServletWrapper target = null;
        try {
            // Called inside the try, so requestDestroyed runs even when the listeners or the
            // servlet throw.
            app.requestInitialized(req);
            target = app.map(urlPath);
            dispatch(app, target, urlPath, req, res, Dispatcher.REQUEST);
            // An error status gets its error page only while the response can still be replaced.
            if (res.isError() && !res.isCommitted()) {
                ErrorPage page = app.getErrorPage(res.getStatus());
                if (page != null) {
                    showErrorPage(app, page, target, null, req, res);
                }
            }
        } catch (Throwable t) {
            // target is still null when mapping threw, and the error page then has no servlet
            // name.
            handleException(app, target, t, req, res);
        } finally {
            app.requestDestroyed(req);
        }
    }

    /**
     * Shows the error page for the exception or, if there is none, throws it on.
     */
    private void handleException(WebApplication app, ServletWrapper target,
                                 Throwable t, RequestImpl req, ResponseImpl res)
            throws IOException, ServletException {
        Throwable cause = t;
        ErrorPage page = app.getErrorPage(t);
        // A ServletException without its own page is matched by its root cause, and the page then
        // reports that cause.
        if (page == null && t instanceof ServletException) {
            cause = Util.getRootCause(t);
            page = app.getErrorPage(cause);
        }
        // A committed response cannot be replaced, so the exception is thrown on instead.
        if (page != null && !res.isCommitted()) {
            // Discards all the servlet wrote before the page sets its own output.
            res.reset();
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            showErrorPage(app, page, target, cause, req, res);
            return;
        }
        if (t instanceof ServletException) {
            throw (ServletException) t;
        }
        // Runtime exceptions and errors are wrapped, since only IOException and ServletException
        // may be thrown.
        throw new ServletException(t);
    }

    /**
     * Forwards to the error page with the error attributes set.
     */
    private void showErrorPage(WebApplication app, ErrorPage page, ServletWrapper target, Throwable t,
                               RequestImpl req, ResponseImpl res)
            throws IOException, ServletException {
        req.setAttribute("javax.servlet.error.status_code", new Integer(res.getStatus()));
        req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
        if (target != null) {
            req.setAttribute("javax.servlet.error.servlet_name", target.getServletName());
        }
        if (t != null) {
            req.setAttribute("javax.servlet.error.exception", t);
            req.setAttribute("javax.servlet.error.exception_type", t.getClass());
            req.setAttribute("javax.servlet.error.message", t.getMessage());
        } else {
            req.setAttribute("javax.servlet.error.message", res.getMessage());
        }
        // The error page must be able to write: the response is unsuspended and its buffer
        // emptied.
        res.setSuspended(false);
        res.resetBuffer();
        // The location is relative to the application: /app plus /error.jsp gives /app/error.jsp.
        String location = app.getContextPath() + page.getLocation();
        // Dispatched as ERROR, so no forward attributes are set and the filters mapped for errors
        // apply.
        forward(location, req, res, req, res, Dispatcher.ERROR);
    }

    /**
     * Forwards the request to the path or the named servlet of this dispatcher.
     */
    public void forward(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        RequestImpl req = unwrap(request);
        ResponseImpl res = unwrap(response);
        // A forward needs an uncommitted response, and output already buffered is discarded.
        if (res.isCommitted()) {
            throw new IllegalStateException("response already committed");
        }
        res.resetBuffer();
        if (servlet != null) {
            // A named servlet is called with no path, and the request keeps its own path.
            invoke(application, servlet, null, request, response, Dispatcher.FORWARD);
        } else {
            forward(path, request, response, req, res, Dispatcher.FORWARD);
        }
    }

    /**
     * Forwards to the path: the request gets the path and the parameters of
     * the query string; the forward attributes hold the original path.
     */
    private void forward(String path, ServletRequest request, ServletResponse response,
                         RequestImpl req, ResponseImpl res, Dispatcher dispatcher)
            throws ServletException, IOException {
        URLPath urlPath = new URLPath(path);
        WebApplication app = container.map(urlPath);
        // Unlike include, a forward to an unknown application answers 404 instead of throwing.
        if (app == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        urlPath.setContextPath(app.getContextPath());
        ServletWrapper target = app.map(urlPath);

        if (dispatcher == Dispatcher.FORWARD
                && req.getAttribute(FORWARD_ATTRIBUTES[0]) == null) {
            setAttributes(req, FORWARD_ATTRIBUTES, new Object[] {
                req.getRequestURI(), req.getContextPath(), req.getServletPath(),
                req.getPathInfo(), req.getQueryString() });
        }
        // The request is switched to the target and is not switched back after the dispatch.
        req.setURLPath(urlPath);
        req.setApplication(app);
        res.setApplication(app);
        // The query string's parameters apply only during the dispatch and are removed in the
        // finally.
        req.pushParameters(urlPath.getQueryString());
        try {
            dispatch(app, target, urlPath, request, response, dispatcher);
        } finally {
            req.popParameters();
        }
    }

    /**
     * Includes the path or the named servlet of this dispatcher: the response
     * cannot be changed but written to, the include attributes hold the path
     * included.
     */
    public void include(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        RequestImpl req = unwrap(request);
        ResponseImpl res = unwrap(response);
        // Paired with afterInclude in the outer finally, also for a named servlet or a failed
        // mapping.
        res.beforeInclude();
        try {
            if (servlet != null) {
                invoke(application, servlet, null, request, response, Dispatcher.INCLUDE);
                return;
            }
            URLPath urlPath = new URLPath(path);
            WebApplication app = container.map(urlPath);
            if (app == null) {
                throw new ServletException("No web application for " + path);
            }
            urlPath.setContextPath(app.getContextPath());
            ServletWrapper target = app.map(urlPath);
            if (target == null) {
                throw new UnavailableException("Servlet for " + path + " unavailable");
            }
            // Saves the attributes of an enclosing include for the finally; they are null for the
            // outermost include.
            Object[] old = new Object[INCLUDE_ATTRIBUTES.length];
            for (int i = 0; i < old.length; i++) {
                old[i] = req.getAttribute(INCLUDE_ATTRIBUTES[i]);
            }
            // Unlike a forward, the request keeps its own path, and only these attributes describe
            // the target.
            setAttributes(req, INCLUDE_ATTRIBUTES, new Object[] {
                urlPath.getRequestURI(), urlPath.getContextPath(), urlPath.getServletPath(),
                urlPath.getPathInfo(), urlPath.getQueryString() });
            req.pushParameters(urlPath.getQueryString());
            try {
                invoke(app, target, urlPath.getRemaining(), request, response,
                        Dispatcher.INCLUDE);
            } finally {
                req.popParameters();
                setAttributes(req, INCLUDE_ATTRIBUTES, old);
            }
        } finally {
            res.afterInclude();
        }
    }

    /**
     * Calls the servlet mapped, or answers 503 if it is unavailable.
     */
    private static void dispatch(WebApplication app, ServletWrapper target, URLPath urlPath,
                                 ServletRequest request, ServletResponse response,
                                 Dispatcher dispatcher)
            throws IOException, ServletException {
        if (target == null) {
            ((HttpServletResponse) response).sendError(
                    HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        invoke(app, target, urlPath.getRemaining(), request, response, dispatcher);
    }

    /**
     * Calls the servlet through the filters mapped for the path or the
     * servlet name and the kind of call, inside the web application.
     */
    private static void invoke(WebApplication app, final ServletWrapper target,
                               String path, ServletRequest request,
                               ServletResponse response, Dispatcher dispatcher)
            throws IOException, ServletException {
        // Last link of the chain: the servlet itself, called after all filters.
        FilterChain chain = new FilterChain() {
            public void doFilter(ServletRequest req, ServletResponse res)
                    throws IOException, ServletException {
                target.service(req, res);
            }
        };
        // Null when no filter applies; the servlet is then called directly.
        FilterChain filters = app.createFilterChain(path, target.getServletName(),
                chain, dispatcher);
        // The value from enter is handed back to exit, also when the call throws.
        Object o = app.enter();
        try {
            (filters != null ? filters : chain).doFilter(request, response);
        } finally {
            app.exit(o);
        }
    }

    /**
     * Pairs values with names by index, so values must have at least names.length elements.
     */
    private static void setAttributes(RequestImpl req, String[] names, Object[] values) {
        for (int i = 0; i < names.length; i++) {
            req.setAttribute(names[i], values[i]);
        }
    }

    /**
     * Strips the application's wrappers to reach the container's request; any other request fails
     * the cast.
     */
    private static RequestImpl unwrap(ServletRequest request) {
        while (request instanceof ServletRequestWrapper) {
            request = ((ServletRequestWrapper) request).getRequest();
        }
        return (RequestImpl) request;
    }

    private static ResponseImpl unwrap(ServletResponse response) {
        while (response instanceof ServletResponseWrapper) {
            response = ((ServletResponseWrapper) response).getResponse();
        }
        return (ResponseImpl) response;
    }
}
