package com.day.j2ee.servletengine;

import com.day.j2ee.config.Servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The <code>JspRuntimeEnvironment</code> wraps a servlet configured with a
 * <code>jsp-file</code> instead of a class: requests go to the servlet named
 * <code>jsp</code> of the web application (the JSP engine) with the JSP file
 * and this servlet configuration as request attributes.
 */
class JspRuntimeEnvironment extends ServletRuntimeEnvironment {

    /** name of the JSP engine servlet */
    private static final String JSP_SERVLET = "jsp";

    public JspRuntimeEnvironment(WebApplication application, Servlet config) {
        super(application, config);
    }

    /**
     * Takes the servlet of the JSP engine. While the web application starts
     * (load-on-startup) or if it is not available, the next call tries again.
     */
    protected void doInit() throws ServletException {
        if (!application.isStarted()) {
            state = NONE;
            return;
        }
        RequestDispatcherImpl rd = (RequestDispatcherImpl)
                application.getNamedDispatcher(JSP_SERVLET);
        if (rd == null) {
            state = NONE;
            throw new ServletException("JSP servlet '" + JSP_SERVLET + "' not available");
        }
        ServletRuntimeEnvironment jsp = (ServletRuntimeEnvironment) rd.getServletWrapper();
        jsp.setJspServlet(true);
        servlet = jsp.getServlet();
    }

    /**
     * The JSP engine servlet is destroyed by its own environment.
     */
    protected void doDestroy() {
        servlet = null;
    }

    public void service(ServletRequest req, ServletResponse res)
            throws IOException, ServletException {
        Object oldJspFile = req.getAttribute(JSP_FILE);
        Object oldServletConfig = req.getAttribute(SERVLET_CONFIG);
        req.setAttribute(JSP_FILE, config.getJspFile());
        req.setAttribute(SERVLET_CONFIG, this);
        try {
            servlet.service(req, res);
        } finally {
            req.setAttribute(SERVLET_CONFIG, oldServletConfig);
            req.setAttribute(JSP_FILE, oldJspFile);
        }
    }
}
