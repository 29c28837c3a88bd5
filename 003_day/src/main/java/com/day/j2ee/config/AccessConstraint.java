package com.day.j2ee.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * JavaBeans implementation of the access-constraint element of an application's
 * web.xml file.
 */
public final class AccessConstraint extends DefaultSerializable {

    /** Constraint to allow a certain request. */
    private static final String ELEMENT_ALLOW = "allow";
    /** Constraint to deny a certain request. */
    private static final String ELEMENT_DENY = "deny";

    /** The list of filters. */
    private List filters = new ArrayList();

    /**
     * Only allow and deny children are kept, in document order, since that order decides which
     * rule matches first; any other child is skipped.
     */
    public void read(Element element) {
        Iterator iter = element.getChildren().iterator();
        while (iter.hasNext()) {
            Element child = (Element)iter.next();
            HttpFilter filter = null;
            if (child.getName().equals(ELEMENT_ALLOW)) {
                filter = new Allow();
            } else if (child.getName().equals(ELEMENT_DENY)) {
                filter = new Deny();
            }
            if (filter != null) {
                filter.read(child);
                filters.add(filter);
            }
        }
    }

    /**
     * The element name comes from isAllowed, so each rule is written back as allow or deny in its
     * list position.
     */
    public void write(Element element) {
        Iterator iter = filters.iterator();
        while (iter.hasNext()) {
            HttpFilter filter = (HttpFilter)iter.next();
            if (filter.isAllowed()) {
                setValue(element, ELEMENT_ALLOW, filter);
            } else {
                setValue (element, ELEMENT_DENY, filter);
            }
        }
    }

    public List getFilters() {
        return filters;
    }

    public void setFilters(List filters) {
        this.filters = filters;
    }

    /**
     * Returns true if a request from the given address with the given method
     * is allowed. The allow and deny rules are tried in their order, the first
     * one that matches decides; a rule without ip-address or http-method
     * matches any. If none matches, the request is allowed unless there are
     * allow rules.
     * @param ipAddr IP address of the client, e.g. 192.168.59.12
     * @param httpMethod HTTP method, e.g. GET
     */
    public boolean isOperationAllowed(String ipAddr, String httpMethod) {
        boolean hasAllow = false;
        Iterator iter = filters.iterator();
        while (iter.hasNext()) {
            HttpFilter filter = (HttpFilter)iter.next();
            // A rule with a method never matches a null httpMethod. Once a rule has an address
            // pattern, ipAddr must not be null.
            if (matchesAddress(filter.getIPAddress(), ipAddr)
                    && (filter.getHttpMethod() == null
                        || filter.getHttpMethod().equalsIgnoreCase(httpMethod))) {
                return filter.isAllowed();
            }
            hasAllow |= filter.isAllowed();
        }
        return !hasAllow;
    }

    /**
     * Returns true if the address matches the pattern, whose dot separated
     * parts are either equal to those of the address or '*', e.g. 192.168.*.*
     */
    private static boolean matchesAddress(String pattern, String ipAddr) {
        if (pattern == null || pattern.equals(ipAddr)) {
            return true;
        }
        // Split takes a regular expression, so the dot is escaped. A '*' stands for one whole part
        // only: "19*" is literal, and 192.168.* never matches a four-part address.
        String[] p = pattern.split("\\.");
        String[] a = ipAddr.split("\\.");
        if (p.length != a.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!p[i].equals("*") && !p[i].equals(a[i])) {
                return false;
            }
        }
        return true;
    }
}
