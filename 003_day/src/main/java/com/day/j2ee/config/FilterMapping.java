/*
 * Represents a filter mapping: a filter name with a servlet name and URL pattern, none of them
 * required, plus the set of dispatchers the mapping applies to. When there are no dispatcher
 * children, read stores the shared DEFAULT_DISPATCHERS instance, which holds only REQUEST. write
 * recognises that instance by identity and emits no dispatcher elements, so such a mapping is
 * written back as it was read.
 */
package com.day.j2ee.config;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * JavaBeans implementation of the filter-mapping element of an application's
 * web.xml file.
 */
public class FilterMapping extends DefaultSerializable {

    /** The filter name element. */
    private static final String ELEMENT_FILTER_NAME = "filter-name";
    /** The servlet name element. */
    private static final String ELEMENT_SERVLET_NAME = "servlet-name";
    /** The url pattern element. */
    private static final String ELEMENT_URL_PATTERN = "url-pattern";
    /** The dispatcher element. */
    private static final String ELEMENT_DISPATCHER = "dispatcher";
    /** The default dispatchers upon absence of a dispatcher element. */
    private static final Dispatcher.Set DEFAULT_DISPATCHERS;
    static {
        // Built once and shared by every mapping read without dispatcher elements, so changing it
        // through getDispatchers would affect all of those mappings.
        DEFAULT_DISPATCHERS = new Dispatcher.Set();
        DEFAULT_DISPATCHERS.add(Dispatcher.REQUEST);
    }

    /** The filter name. */
    private String filterName;
    /** The servlet name. */
    private String servletName;
    /** The url pattern. */
    private String urlPattern;
    /** The set of dispatchers. */
    private Dispatcher.Set dispatchers;

    public void read(Element element) throws ConfigException {
        Namespace ns = element.getNamespace();
        filterName = getStringValue(element, ELEMENT_FILTER_NAME);
        servletName = getStringValue(element, ELEMENT_SERVLET_NAME);
        urlPattern = getStringValue(element, ELEMENT_URL_PATTERN);
        // Children are looked up in the element's own namespace, and an empty result selects the
        // default set.
        List list = element.getChildren(ELEMENT_DISPATCHER, ns);
        if (list.isEmpty()) {
            dispatchers = DEFAULT_DISPATCHERS;
        } else {
            dispatchers = new Dispatcher.Set();
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Element child = (Element)iter.next();
                // Each dispatcher's trimmed text is handed to Dispatcher.valueOf and added to a
                // fresh set for this mapping.
                dispatchers.add(Dispatcher.valueOf(child.getTextTrim()));
            }
        }
    }

    public void write(Element element) {
        setValue(element, ELEMENT_FILTER_NAME, filterName);
        setValue(element, ELEMENT_SERVLET_NAME, servletName);
        setValue(element, ELEMENT_URL_PATTERN, urlPattern);
        // A different set with the same contents as the default is still written in full, and a
        // null set writes nothing.
        if (dispatchers != null && dispatchers != DEFAULT_DISPATCHERS) {
            Iterator iter = dispatchers.iterator();
            while (iter.hasNext()) {
                // iter.next() is typed Object, so the text overload of setValue runs and each
                // dispatcher is written as its String.valueOf text.
                setValue(element, ELEMENT_DISPATCHER, iter.next());
            }
        }
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getServletName() {
        return servletName;
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    /**
     * When no dispatcher elements were read, this returns the shared default instance.
     */
    public Dispatcher.Set getDispatchers() {
        return dispatchers;
    }

    public void setDispatchers(Dispatcher.Set dispatchers) {
        this.dispatchers = dispatchers;
    }
}
