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
}
