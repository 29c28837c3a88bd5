/*
 * Holds one configured servlet filter and acts as its FilterConfig, answering init parameters from
 * the filter configuration and giving the web application as servlet context. start loads the
 * filter class through the application's class loader, creates it and calls init with this object,
 * all between application.enter and exit. Any failure clears the filter and surfaces as a
 * ServletException, with other throwables wrapped. stop calls destroy in the same way and clears
 * the filter, so getFilter returns null before start, after a failed start and after stop.
 */
package com.day.j2ee.servletengine;

import com.day.j2ee.config.Filter;
import com.day.j2ee.config.Param;
import com.day.util.IteratorEnumeration;

import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.slf4j.Logger;

class FilterRuntimeEnvironment implements FilterConfig {

    private final Filter config;

    private javax.servlet.Filter filter;

    private final WebApplication application;

    private final Logger logger;

    public FilterRuntimeEnvironment(WebApplication application, Filter config) {
        this.application = application;
        this.logger = application.getLogger();
        this.config = config;
    }

    public void start() throws ServletException {
        logger.debug("Start Filter '{}'", getFilterName());
        ClassLoader loader = application.getLoader();

        Object state = null;
        try {
            state = application.enter();

            Class filterClass = loader.loadClass(config.getFilterClass());
            filter = (javax.servlet.Filter) filterClass.newInstance();

            filter.init(this);
        } catch (ServletException e) {
            filter = null;
            throw e;
        } catch (Throwable e) {
            filter = null;
            throw new ServletException("Unable to create filter", e);

        } finally {
            // exit receives whatever enter returned, or null if enter itself threw.
            application.exit(state);
        }
    }

    public void stop() {
        logger.debug("Stop filter '{}'", getFilterName());

        Object state = null;
        try {
            state = application.enter();

            // A filter that failed to start or was already stopped is not destroyed again.
            if (filter != null) {
                filter.destroy();
                filter = null;
            }
        } finally {
            application.exit(state);
        }
    }

    public javax.servlet.Filter getFilter() {
        return filter;
    }

    // implementation of javax.servlet.FilterConfig interface

    public ServletContext getServletContext() {
        return application;
    }

    public String getInitParameter(String name) {
        Param initParam = config.getInitParam(name);
        return initParam != null ? initParam.getParamValue() : null;
    }

    public Enumeration getInitParameterNames() {
        return new IteratorEnumeration(config.initParamNames());
    }

    public String getFilterName() {
        return config.getFilterName();
    }

}
