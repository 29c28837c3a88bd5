package com.day.j2ee.servletengine;

import com.day.j2ee.config.Dispatcher;
import com.day.j2ee.config.Filter;
import com.day.j2ee.config.FilterMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>FilterMap</code> holds the filter-mappings of a web application
 * in the order of the web.xml and finds the filters of a call: first those
 * mapped by url-pattern, then those mapped by servlet-name, each only if
 * mapped for the kind of call (dispatcher).
 */
class FilterMap {

    /** list of { mapping, filter } */
    private final List mappings = new ArrayList();

    public void put(FilterMapping mapping, Filter filter) {
        mappings.add(new Object[] { mapping, filter });
    }

    /**
     * @param path the path inside the web application, <code>null</code>
     *        for a call through a named dispatcher
     * @param servletName the name of the servlet called, may be <code>null</code>
     * @param dispatcher the kind of call
     * @return the filters or <code>null</code> if none is mapped
     */
    public Filter[] map(String path, String servletName, Dispatcher dispatcher) {
        List filters = new ArrayList();
        Iterator iter = mappings.iterator();
        while (iter.hasNext()) {
            Object[] entry = (Object[]) iter.next();
            FilterMapping mapping = (FilterMapping) entry[0];
            if (path != null && mapping.getUrlPattern() != null
                    && matches(mapping.getUrlPattern(), path)
                    && dispatches(mapping, dispatcher)) {
                filters.add(entry[1]);
            }
        }
        iter = mappings.iterator();
        while (iter.hasNext()) {
            Object[] entry = (Object[]) iter.next();
            FilterMapping mapping = (FilterMapping) entry[0];
            String name = mapping.getServletName();
            if (servletName != null && name != null
                    && (name.equals(servletName) || name.equals("*"))
                    && dispatches(mapping, dispatcher)) {
                filters.add(entry[1]);
            }
        }
        if (filters.isEmpty()) {
            return null;
        }
        return (Filter[]) filters.toArray(new Filter[filters.size()]);
    }

    private static boolean matches(String pattern, String path) {
        if (pattern.equals(path) || pattern.equals("/*")) {
            return true;
        }
        if (pattern.endsWith("/*")) {
            String prefix = pattern.substring(0, pattern.length() - 2);
            return path.startsWith(prefix) && (path.length() == prefix.length()
                    || path.charAt(prefix.length()) == '/');
        }
        if (pattern.startsWith("*.")) {
            int dot = path.lastIndexOf('.');
            return dot > path.lastIndexOf('/')
                    && path.substring(dot + 1).equals(pattern.substring(2));
        }
        return false;
    }

    private static boolean dispatches(FilterMapping mapping, Dispatcher dispatcher) {
        Dispatcher.Set dispatchers = mapping.getDispatchers();
        if (dispatchers == null) {
            return dispatcher == Dispatcher.REQUEST;
        }
        return dispatchers.contains(dispatcher);
    }
}
