package com.day.j2ee.servletengine;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A <code>ServletWrapper</code> is what a request is mapped to in a web
 * application: a configured servlet or the application's file servlet.
 */
interface ServletWrapper {

    /**
     * Returns the name of the servlet, <code>null</code> if it has none.
     */
    String getServletName();

    /**
     * Lets the servlet handle the request.
     */
    void service(ServletRequest req, ServletResponse res)
            throws IOException, ServletException;
}
