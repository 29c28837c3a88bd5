/*
 * Holds one portlet's name and class name as PortletXml reads them; either is null when the
 * descriptor omits it.
 */
package com.day.j2ee.portal;

/**
 * A <code>portlet</code> entry of a <code>portlet.xml</code>.
 */
public class Portlet {

    private final String portletName;

    private final String portletClass;

    Portlet(String portletName, String portletClass) {
        this.portletName = portletName;
        this.portletClass = portletClass;
    }

    public String getPortletName() {
        return portletName;
    }

    public String getPortletClass() {
        return portletClass;
    }
}
