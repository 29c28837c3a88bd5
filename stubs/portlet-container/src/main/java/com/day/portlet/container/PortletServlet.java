/* Stand-in for Day's portlet container (com.day.portlet.container), which can't be had here:
   the servlet that com.day.j2ee.portal.Converter names for each portlet of a WAR. It runs one
   JSR-168 portlet in mode VIEW and state NORMAL, with no portal and no window decoration. */
package com.day.portlet.container;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the portlet whose class the init parameter <code>portlet-class</code> names: a GET
 * renders it, a POST calls its action and then renders it. The portlet sees this servlet,
 * its context, the request and the response through the portlet interfaces (see
 * {@link Adapter}).
 */
public class PortletServlet extends HttpServlet {

    /** Portlet methods that stand under another name on the servlet side. */
    private static final Map RENAMED = new HashMap();

    static {
        String[] names = {
            "getPortletName", "getServletName",
            "getPortletContextName", "getServletContextName",
            "getProperty", "getHeader",
            "getProperties", "getHeaders",
            "getPropertyNames", "getHeaderNames",
            "setProperty", "setHeader",
            "addProperty", "addHeader",
            "getPortletInputStream", "getInputStream",
            "getPortletOutputStream", "getOutputStream"
        };
        for (int i = 0; i < names.length; i += 2) {
            RENAMED.put(names[i], names[i + 1]);
        }
    }

    private Portlet portlet;

    public void init() throws ServletException {
        String className = getInitParameter("portlet-class");
        try {
            portlet = (Portlet) getClass().getClassLoader().loadClass(className).newInstance();
            portlet.init((PortletConfig) adapt(PortletConfig.class, ServletConfig.class, this));
        } catch (Exception e) {
            throw new ServletException("Unable to start portlet " + className, e);
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        try {
            portlet.render((RenderRequest) adapt(RenderRequest.class, HttpServletRequest.class, req),
                    (RenderResponse) adapt(RenderResponse.class, HttpServletResponse.class, res));
        } catch (PortletException e) {
            throw new ServletException(e);
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        try {
            portlet.processAction((ActionRequest) adapt(ActionRequest.class, HttpServletRequest.class, req),
                    (ActionResponse) adapt(ActionResponse.class, HttpServletResponse.class, res));
        } catch (PortletException e) {
            throw new ServletException(e);
        }
        doGet(req, res);
    }

    public void destroy() {
        portlet.destroy();
    }

    private Object adapt(Class portletType, Class servletType, Object target) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { portletType },
                new Adapter(servletType, target));
    }

    /**
     * Answers a call on a portlet interface with what this container fixes (mode, state,
     * title), or else with the method of the same name (see {@link #RENAMED}) and the same
     * parameters of the servlet interface it wraps. Any other call is unsupported.
     */
    private class Adapter implements InvocationHandler {

        private final Class type;
        private final Object target;

        Adapter(Class type, Object target) {
            this.type = type;
            this.target = target;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("getPortletMode")) {
                return PortletMode.VIEW;
            } else if (name.equals("getWindowState")) {
                return WindowState.NORMAL;
            } else if (name.equals("getPortletContext")) {
                return adapt(PortletContext.class, ServletContext.class, getServletContext());
            } else if (name.equals("getResourceBundle")) {
                // GenericPortlet takes its title from here: the portlet's name
                return new ListResourceBundle() {
                    // Every locale gets the same bundle here, holding only the title key. A
                    // JSR-168 container instead gives the resource bundle the portlet's deployment
                    // descriptor defines, for the locale asked for.
                    protected Object[][] getContents() {
                        return new Object[][] { { "javax.portlet.title", getServletName() } };
                    }
                };
            } else if (name.equals("setTitle")) {
                return null; // no window to put it on
            }
            if (RENAMED.containsKey(name)) {
                name = (String) RENAMED.get(name);
            }
            Class declaring = method.getDeclaringClass() == Object.class ? Object.class : type;
            try {
                return declaring.getMethod(name, method.getParameterTypes()).invoke(target, args);
            } catch (NoSuchMethodException e) {
                throw new UnsupportedOperationException(method + " is not supported by this portlet container");
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }
}
