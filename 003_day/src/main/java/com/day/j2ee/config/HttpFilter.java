package com.day.j2ee.config;

import org.jdom.Element;

/**
 * JavaBeans implementation of either the allow or deny elements of an
 * application's web.xml file.
 */
public abstract class HttpFilter extends DefaultSerializable {

    /** The IP address pattern element. */
    private static final String ELEMENT_IP_ADDRESS = "ip-address";
    /** The HTTP method element. */
    private static final String ELEMENT_HTTP_METHOD = "http-method";

    /** The constraint IP address pattern. */
    private String ipAddress;
    /** The constraint HTTP method. */
    private String httpMethod;

    /**
     * Both values are optional and trimmed; a null one makes the rule match any address or any
     * method in AccessConstraint.
     */
    public void read(Element element) {
        ipAddress = getStringValue(element, ELEMENT_IP_ADDRESS);
        httpMethod = getStringValue(element, ELEMENT_HTTP_METHOD);
    }

    public void write(Element element) {
        setValue(element, ELEMENT_IP_ADDRESS, ipAddress);
        setValue(element, ELEMENT_HTTP_METHOD, httpMethod);
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Decides both the outcome of a matching rule and whether it is written as allow or deny.
     */
    public abstract boolean isAllowed();
}
