package com.day.j2ee.servletengine;

/**
 * The <code>URLPath</code> is a request URL split into the parts the servlet
 * API names: request URI, context path, servlet path, path info and query
 * string (and the session id carried as path parameter). The context path
 * and the servlet path are set while the URL is mapped, first to a web
 * application, then to a servlet.
 */
public class URLPath {

    /** request URI as received, without session id and query string */
    private final String requestURI;

    /** the query string or <code>null</code> */
    private final String queryString;

    /** the session id given as <code>;jsessionid=</code> or <code>null</code> */
    private final String pathSessionId;

    /** the decoded path of the request URI */
    private final String path;

    private String contextPath = "";

    private String servletPath;

    private String pathInfo;

    /**
     * @param url the URL (path, optional path parameters and query string)
     */
    public URLPath(String url) {
        RequestURL requestURL = new RequestURL(url);
        requestURI = requestURL.getRequestURI();
        queryString = requestURL.getQueryString();
        pathSessionId = requestURL.getSessionId();
        path = requestURL.getDecodedRequestURI();
    }

    /**
     * Sets the context path of the web application the URL is mapped to.
     */
    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getContextPath() {
        return contextPath;
    }

    /**
     * Returns the path inside the web application, i.e. the path after the
     * context path.
     */
    public String getRemaining() {
        return path.startsWith(contextPath)
                ? path.substring(contextPath.length())
                : path;
    }

    /**
     * Sets the servlet path; the rest of the path inside the web application
     * becomes the path info.
     */
    public void setServletPath(String servletPath) {
        this.servletPath = servletPath;
        String rest = getRemaining().substring(servletPath.length());
        pathInfo = rest.length() > 0 ? rest : null;
    }

    public String getServletPath() {
        return servletPath;
    }

    public String getPathInfo() {
        return pathInfo;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getPathSessionId() {
        return pathSessionId;
    }
}
