package com.day.j2ee.config;

import org.jdom.Element;

/**
 * Configuration information for servlet mappings
 *
 */
public class ServletMapping extends DefaultSerializable {

    /** Element name: servlet-name */
    private static final String ELEMENT_SERVLET_NAME = "servlet-name";
    /** Element name: url-pattern */
    private static final String ELEMENT_URL_PATTERN = "url-pattern";

    /** The logical name of the servlet */
    private String servletName;
    /** url pattern to map */
    private String urlPattern;


    /**
     * The mapping refers to its servlet by name only; nothing here checks that a servlet with that
     * name exists.
     */
    public void read(Element element) {
        // read children
        servletName = getStringValue(element, ELEMENT_SERVLET_NAME);
        urlPattern = getStringValue(element, ELEMENT_URL_PATTERN);
    }

    public void write(Element element) {
        // write children
        setValue(element, ELEMENT_SERVLET_NAME, servletName);
        setValue(element, ELEMENT_URL_PATTERN, urlPattern);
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
}
