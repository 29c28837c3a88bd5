package com.day.j2ee.config;

import org.jdom.Element;

/**
 * JavaBeans implementation of the cookie configuration element.
 */
public class CookieConfig extends DefaultSerializable {

    /** Element to set session cookie's httponly attribute. */
    private static final String ELEMENT_HTTP_ONLY = "http-only";

    /**
     * Null means the element was absent; write then omits it, keeping unset apart from false.
     */
    private Boolean httpOnly;

    public void read(Element element) {
        // Any text other than "true", in any case, reads as false.
        httpOnly = getBooleanValue(element, ELEMENT_HTTP_ONLY);
    }

    public void write(Element element) {
        setValue(element, ELEMENT_HTTP_ONLY, httpOnly);
    }

    public Boolean getHttpOnly() {
        return httpOnly;
    }

    public void setHttpOnly(Boolean httpOnly) {
        this.httpOnly = httpOnly;
    }
}
