package com.day.j2ee.config;

import org.jdom.Element;

/**
 * JavaBeans implementation of the security-role element of an application's
 * web.xml file.
 */
public class SecurityRole extends DefaultSerializable {

    /** The description element. */
    private static final String ELEMENT_DESCRIPTION = "description";
    /** The role-name element. */
    private static final String ELEMENT_ROLE_NAME = "role-name";

    /** The description. */
    private String description;
    /** The role name. */
    private String roleName;

    public void read(Element element) {
        description = getStringValue(element, ELEMENT_DESCRIPTION);
        roleName = getStringValue(element, ELEMENT_ROLE_NAME);
    }

    public void write(Element element) {
        setValue(element, ELEMENT_DESCRIPTION, description);
        setValue(element, ELEMENT_ROLE_NAME, roleName);
    }

    public String getDescription() {
        return description;
    }

    public String getRoleName() {
        return roleName;
    }
}
