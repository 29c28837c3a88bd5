package com.day.j2ee.config;

import org.jdom.Element;

/**
 * JavaBeans implementation of the resource-ref element of an application's
 * web.xml file.
 */
public class ResourceRef extends DefaultSerializable {

    /** The description element. */
    private static final String ELEMENT_DESCRIPTION = "description";
    /** The res-ref-name element. */
    private static final String ELEMENT_RES_REF_NAME = "res-ref-name";
    /** The res-type element. */
    private static final String ELEMENT_RES_TYPE = "res-type";
    /** The res-auth element. */
    private static final String ELEMENT_RES_AUTH = "res-auth";
    /** The res-sharing-scope element. */
    private static final String ELEMENT_RES_SHARING_SCOPE = "res-sharing-scope";

    /** The description. */
    private String description;
    /** The name the resource is looked up under in java:comp/env. */
    private String name;
    /** The resource's Java type. */
    private String type;
    /** Application or Container. */
    private String auth;
    /** Shareable or Unshareable. */
    private String sharingScope;

    public void read(Element element) {
        description = getStringValue(element, ELEMENT_DESCRIPTION);
        name = getStringValue(element, ELEMENT_RES_REF_NAME);
        type = getStringValue(element, ELEMENT_RES_TYPE);
        auth = getStringValue(element, ELEMENT_RES_AUTH);
        sharingScope = getStringValue(element, ELEMENT_RES_SHARING_SCOPE);
    }

    public void write(Element element) {
        setValue(element, ELEMENT_DESCRIPTION, description);
        setValue(element, ELEMENT_RES_REF_NAME, name);
        setValue(element, ELEMENT_RES_TYPE, type);
        setValue(element, ELEMENT_RES_AUTH, auth);
        setValue(element, ELEMENT_RES_SHARING_SCOPE, sharingScope);
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getAuth() {
        return auth;
    }

    public String getSharingScope() {
        return sharingScope;
    }
}
