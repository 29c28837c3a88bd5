/*
 * Models a web resource collection: a name, a description and lists of URL patterns and HTTP
 * methods. read collects every url-pattern and http-method child in the element's namespace as
 * trimmed text. write emits the name, the description, all patterns and then all methods, so
 * interleaved children in the input come out grouped. The lists hold Strings, and the getters hand
 * them out live.
 */
package com.day.j2ee.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Represents a web resource collection
 *
 */
public class WebResourceCollection extends DefaultSerializable {

    /** Element name: web-resource-name */
    private static final String ELEMENT_WEB_RESOURCE_NAME = "web-resource-name";
    /** Element name: description */
    private static final String ELEMENT_DESCRIPTION = "description";
    /** Element name: url-pattern */
    private static final String ELEMENT_URL_PATTERN = "url-pattern";
    /** Element name: http-method */
    private static final String ELEMENT_HTTP_METHOD = "http-method";

    /** Name of the web resource */
    private String webResourceName;

    /** Description */
    private String description;

    /** List of URL patterns */
    private List urlPatterns = new ArrayList();

    /** List of HTTP methods */
    private List httpMethods = new ArrayList();


    public void read(Element element) {
        // The namespace is used for matching the repeated url-pattern and http-method children
        // below.
        Namespace ns = element.getNamespace();

        webResourceName = getStringValue(element, ELEMENT_WEB_RESOURCE_NAME);
        description = getStringValue(element, ELEMENT_DESCRIPTION);
        // read url patterns
        Iterator iter = element.getChildren(ELEMENT_URL_PATTERN, ns).iterator();
        while (iter.hasNext()) {
            Element urlPattern = (Element)iter.next();
            // Text is trimmed, so surrounding whitespace and line breaks in the source are
            // dropped. Entries are appended to the existing list in document order.
            urlPatterns.add(urlPattern.getTextTrim());
        }
        // read http methods
        iter = element.getChildren(ELEMENT_HTTP_METHOD, ns).iterator();
        while (iter.hasNext()) {
            Element httpMethod = (Element)iter.next();
            httpMethods.add(httpMethod.getTextTrim());
        }
    }

    public void write(Element element) {
        // write children
        setValue(element, ELEMENT_WEB_RESOURCE_NAME, webResourceName);
        setValue(element, ELEMENT_DESCRIPTION, description);
        // write url patterns
        Iterator iter = urlPatterns.iterator();
        while (iter.hasNext()) {
            // Each entry is cast to String, so a list set from outside must hold only Strings or
            // write throws ClassCastException.
            String urlPattern = (String)iter.next();
            setValue(element, ELEMENT_URL_PATTERN, urlPattern);
        }
        // write http methods
        iter = httpMethods.iterator();
        while (iter.hasNext()) {
            String httpMethod = (String)iter.next();
            setValue(element, ELEMENT_HTTP_METHOD, httpMethod);
        }
    }

    public String getWebResourceName() {
        return webResourceName;
    }

    public void setWebResourceName(String webResourceName) {
        this.webResourceName = webResourceName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * True when at least one pattern is held, whether it came from read, the setter or changes to
     * the live list.
     */
    public boolean hasURLPatterns() {
        return urlPatterns.size() > 0;
    }

    public List getURLPatterns() {
        return urlPatterns;
    }

    public void setURLPatterns(List urlPatterns) {
        this.urlPatterns = urlPatterns;
    }

    public boolean hasHttpMethods() {
        return httpMethods.size() > 0;
    }

    public List getHttpMethods() {
        return httpMethods;
    }

    public void setHttpMethods(List httpMethods) {
        this.httpMethods = httpMethods;
    }
}
