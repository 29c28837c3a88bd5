package com.day.j2ee.config;

import org.jdom.Element;

/**
 * JavaBeans implementation of CRXE's web.xml admin-specific element.
 */
public class Admin extends DefaultSerializable {

    /** The crypt element. */
    private static final String ELEMENT_CRYPT = "crypt";

    /** The crypt string. */
    private String crypt;

    /**
     * A missing crypt element leaves crypt null, and write then omits it, so absence survives a
     * round trip.
     */
    public void read(Element element) {
        crypt = getStringValue(element, ELEMENT_CRYPT);
    }

    public void write(Element element) {
        setValue(element, ELEMENT_CRYPT, crypt);
    }

    public String getCrypt() {
        return crypt;
    }
    public void setCrypt(String crypt) {
        this.crypt = crypt;
    }
}
