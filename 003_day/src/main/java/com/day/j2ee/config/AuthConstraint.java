/*
 * Holds an optional description and an ordered list of role names, filled from child elements by
 * read and written back by write in the same order. Both rely on the inherited helpers, which find
 * and create children in the parent element's namespace.
 */
package com.day.j2ee.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * JavaBeans implementation of the auth-constraint element of an application's
 * web.xml file.
 */
public class AuthConstraint extends DefaultSerializable {

    /** The description element. */
    private static final String ELEMENT_DESCRIPTION = "description";
    /** The role name element. */
    private static final String ELEMENT_ROLE_NAME = "role-name";

    /** The description. */
    private String description;
    /** The list of role names. */
    private List roleNames = new ArrayList();

    /**
     * Appends to the names already in the list, so calling read twice on one instance keeps the
     * earlier names as well.
     */
    public void read(Element element) {
        Namespace ns = element.getNamespace();
        description = getStringValue(element, ELEMENT_DESCRIPTION);
        Iterator iter = element.getChildren(ELEMENT_ROLE_NAME, ns).iterator();
        while (iter.hasNext()) {
            Element roleName = (Element)iter.next();
            roleNames.add(roleName.getTextTrim());
        }
    }

    public void write(Element element) {
        setValue(element, ELEMENT_DESCRIPTION, description);
        Iterator iter = roleNames.iterator();
        while (iter.hasNext()) {
            String roleName = (String)iter.next();
            // A String goes to the plain-text overload of setValue, so each name becomes one
            // role-name child; null entries are skipped.
            setValue(element, ELEMENT_ROLE_NAME, roleName);
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live list, so a caller's changes show up in the next write.
     */
    public List getRoleNames() {
        return roleNames;
    }

    public void setRoleNames(List roleNames) {
        this.roleNames = roleNames;
    }
}
