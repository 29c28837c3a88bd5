package com.day.j2ee.servletengine;

import com.day.j2ee.config.Servlet;
import com.day.j2ee.config.ServletMapping;

import java.util.HashMap;
import java.util.Map;

/**
 * The <code>ServletMap</code> holds the servlet-mappings of a web application
 * and maps a path to a servlet as the servlet specification says: exact
 * match first, then the longest path prefix (<code>/a/*</code>), then the
 * extension (<code>*.ext</code>), then the default servlet (<code>/</code>).
 */
class ServletMap {

    private final Map exact = new HashMap();

    /** prefix => { servlet path, servlet } */
    private final PathMap prefixes = new PathMap();

    private final Map extensions = new HashMap();

    private Servlet defaultServlet;

    public void put(ServletMapping mapping, Servlet servlet) {
        String pattern = mapping.getUrlPattern();
        if (pattern.equals("/")) {
            defaultServlet = servlet;
        } else if (pattern.startsWith("*.")) {
            extensions.put(pattern.substring(2), servlet);
        } else if (pattern.endsWith("/*")) {
            String prefix = pattern.substring(0, pattern.length() - 2);
            prefixes.insert(prefix, new Object[] { prefix, servlet });
        } else {
            exact.put(pattern, servlet);
        }
    }

    /**
     * Returns the servlet the path inside the web application maps to and
     * sets the servlet path (and so the path info) of the URL path.
     *
     * @return the servlet or <code>null</code> if no mapping matches.
     */
    public Servlet map(URLPath urlPath) {
        String path = urlPath.getRemaining();
        Servlet servlet = (Servlet) exact.get(path);
        if (servlet == null) {
            Object[] prefix = (Object[]) prefixes.map(path);
            if (prefix != null) {
                urlPath.setServletPath((String) prefix[0]);
                return (Servlet) prefix[1];
            }
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf('/')) {
                servlet = (Servlet) extensions.get(path.substring(dot + 1));
            }
        }
        if (servlet == null) {
            servlet = defaultServlet;
        }
        if (servlet != null) {
            urlPath.setServletPath(path);
        }
        return servlet;
    }
}
