package com.day.j2ee.servletengine;

import com.day.j2ee.config.Param;
import com.day.j2ee.config.Servlet;
import com.day.util.IteratorEnumeration;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;

/**
 * The <code>ServletRuntimeEnvironment</code> wraps a servlet configured for a
 * web application. It is responsible for creating the servlet object provided
 * by the class loader of the web application and for managing its lifecycle.
 */
class ServletRuntimeEnvironment
        implements ServletConfig, ServletWrapper {

    protected static final String JSP_FILE = "org.apache.catalina.jsp_file";
    protected static final String SERVLET_CONFIG = "org.apache.catalina.servlet_config";

    /**
     * The servlet configuration record
     */
    protected final Servlet config;

    /**
     * The wrapped servlet object.
     */
    protected javax.servlet.Servlet servlet;

    /**
     * The web application the servlet belongs to
     */
    protected final WebApplication application;

    /**
     * The log service to use
     */
    protected final Logger logger;

    /**
     * The current state of the servlet
     */
    protected int state;

    /**
     * State when servlet is not initialized
     */
    protected static final int NONE = 0;

    /**
     * State when servlet is initialized
     */
    protected static final int INITIALIZED = 1;

    /**
     * State when servlet has been destroyed
     */
    protected static final int DESTROYED = 2;

    /**
     * State when servlet could not be initialized
     */
    protected static final int UNAVAILABLE = 3;

    /**
     * The servlet is a JSP servlet, the service method then hides the JSP file
     * and servlet config request attributes while calling the servlet.
     */
    private boolean isJspServlet;

    /**
     * Creates a servlet runtime environment object wrapping the servlet
     * described by the given {@link Servlet servlet configuration}.
     *
     * @param application The parent web application
     * @param config The servlet configuration
     */
    public ServletRuntimeEnvironment(WebApplication application,
                              Servlet config) {
        // Without a servlet object, doInit creates one from the configured servlet class.
        this(application, config, null);
    }

    /**
     * Creates a servlet runtime environment object wrapping the given
     * <code>servlet</code> described by the given {@link Servlet servlet
     * configuration}.
     *
     * @param application The parent web application
     * @param config The servlet configuration
     * @param servlet The servlet object
     */
    public ServletRuntimeEnvironment(WebApplication application,
                              Servlet config,
                              javax.servlet.Servlet servlet) {

        this.application = application;
        // The application must not be null, since its logger is taken here.
        this.logger = application.getLogger();
        this.config = config;
        this.servlet = servlet;
    }

    /* (non-Javadoc)
     * @see com.day.j2ee.servletengine.ServletWrapper#init()
     */
    public synchronized void init()
            throws ServletException {
        if (this.state == NONE) {
            // Marked initialized before doInit runs, so a nested call during initialization does
            // not start it again; doInit moves the state to UNAVAILABLE if it fails.
            this.state = INITIALIZED;
            this.logger.debug("Start servlet '{}'", this.getServletName());
            this.doInit();
        }
    }

    /**
     * Actually initializes the servlet.
     *
     * @throws ServletException if an error occurrs during the initialization
     * of the servlet which leaves the servlet unusable.
     */
    protected void doInit() throws ServletException {
        ClassLoader loader = application.getLoader();
        Object cx = null;
        try {
            // enter the web application
            cx = application.enter();

            // load the servlet class, if not loaded yet (no wrapped servlet)
            if (this.servlet == null) {
                // The class comes from the web application's loader, not the engine's.
                Class servletClass = loader.loadClass(this.config.getServletClass());

                // instantiate the new object
                this.servlet = (javax.servlet.Servlet) servletClass.newInstance();
            }

            // initialize with this
            this.servlet.init(this);

        } catch (ServletException se) {
            // A failed init is final: the state is no longer NONE, so init never retries and
            // getServlet throws from now on.
            this.state = UNAVAILABLE;
            // Dropping the instance, even one given to the constructor, keeps doDestroy from
            // calling destroy on a servlet whose init failed.
            this.servlet = null;
            throw se;

        } catch (Throwable t) {
            // anything else
            this.state = UNAVAILABLE;
            this.servlet = null;
            throw new ServletException("Unable to create servlet", t);

        } finally {
            // leave the web application
            application.exit(cx);
        }
    }

    /* (non-Javadoc)
     * @see com.day.j2ee.servletengine.ServletWrapper#destroy()
     */
    public synchronized void destroy() {
        if (state == INITIALIZED) {
            // Only an initialized servlet is destroyed. NONE and UNAVAILABLE are ignored, and once
            // DESTROYED the servlet is never initialized again.
            this.state = DESTROYED;
            this.logger.debug("Stop servlet '{}'", this.getServletName());
            this.doDestroy();
        }
    }

    protected void doDestroy() {
        Object cx = null;
        try {
            cx = application.enter();
            if (servlet != null) {
                servlet.destroy();
                servlet = null;
            }
        } finally {
            // Runs even if enter threw, in which case cx is still null.
            application.exit(cx);
        }
    }

    /**
     * Returns the underlying servlet instance.
     *
     * @return the servlet instance wrapped in this environment
     * @throws ServletException If the servlet has not been properly initialized,
     *      or something else goes wrong
     */
    public synchronized javax.servlet.Servlet getServlet()
            throws ServletException {

        // The servlet is initialized lazily on first access.
        if (this.state  == NONE) {
            this.init();
        }
        // Both UNAVAILABLE and DESTROYED end up here.
        if (this.state != INITIALIZED) {
            throw new ServletException("Servlet '" + this.getServletName() + "' is not available");
        }

        return this.servlet;
    }

    public void setJspServlet(boolean jspServlet) {
        this.isJspServlet = jspServlet;
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletConfig#getServletContext()
     */
    public ServletContext getServletContext() {
        // The web application itself serves as the servlet context.
        return application;
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletConfig#getInitParameter(java.lang.String)
     */
    public String getInitParameter(String name) {
        Param ip = this.config.getInitParam(name);
        // Returns null when no init parameter has this name.
        return (ip == null) ? null : ip.getParamValue();
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletConfig#getInitParameterNames()
     */
    public Enumeration getInitParameterNames() {
        return new IteratorEnumeration(this.config.initParamNames());
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletConfig#getServletName()
     */
    public String getServletName() {
        return this.config.getServletName();
    }

    public void service(ServletRequest req, ServletResponse res)
            throws IOException, ServletException {

        Object oldJspFile = null;
        Object oldServletConfig = null;
        // The JSP servlet must not see these attributes from the enclosing request, so they are
        // cleared for the call and the old values are kept.
        if (this.isJspServlet) {
            oldJspFile = req.getAttribute(JSP_FILE);
            req.setAttribute(JSP_FILE, null);

            oldServletConfig = req.getAttribute(SERVLET_CONFIG);
            req.setAttribute(SERVLET_CONFIG, null);
        }

        try {
            // Callers must have initialized the servlet first, through init or getServlet;
            // otherwise servlet is null here.
            this.servlet.service(req, res);

        } finally {

            // Restored in the finally block so the caller sees its attributes again even if
            // service throws.
            if (this.isJspServlet) {
                req.setAttribute(SERVLET_CONFIG, oldServletConfig);
                req.setAttribute(JSP_FILE, oldJspFile);
            }
        }
    }
}
