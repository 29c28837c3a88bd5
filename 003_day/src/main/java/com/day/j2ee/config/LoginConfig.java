package com.day.j2ee.config;

import org.jdom.Element;

/**
 * JavaBeans implementation of the login-config element of an application's
 * web.xml file.
 */
public class LoginConfig extends DefaultSerializable {

    /** The auth-method element. */
    private static final String ELEMENT_AUTH_METHOD = "auth-method";
    /** The realm-name element. */
    private static final String ELEMENT_REALM_NAME = "realm-name";
    /** The form-login-config element. */
    private static final String ELEMENT_FORM_LOGIN_CONFIG = "form-login-config";
    /** The form-login-page element. */
    private static final String ELEMENT_FORM_LOGIN_PAGE = "form-login-page";
    /** The form-error-page element. */
    private static final String ELEMENT_FORM_ERROR_PAGE = "form-error-page";

    /** BASIC, DIGEST, FORM or CLIENT-CERT. */
    private String authMethod;
    /** The realm name. */
    private String realmName;
    /** The login page of FORM authentication. */
    private String formLoginPage;
    /** The error page of FORM authentication. */
    private String formErrorPage;

    public void read(Element element) {
        authMethod = getStringValue(element, ELEMENT_AUTH_METHOD);
        realmName = getStringValue(element, ELEMENT_REALM_NAME);
        Element form = element.getChild(ELEMENT_FORM_LOGIN_CONFIG, element.getNamespace());
        if (form != null) {
            formLoginPage = getStringValue(form, ELEMENT_FORM_LOGIN_PAGE);
            formErrorPage = getStringValue(form, ELEMENT_FORM_ERROR_PAGE);
        }
    }

    public void write(Element element) {
        setValue(element, ELEMENT_AUTH_METHOD, authMethod);
        setValue(element, ELEMENT_REALM_NAME, realmName);
        if (formLoginPage != null || formErrorPage != null) {
            Element form = new Element(ELEMENT_FORM_LOGIN_CONFIG, element.getNamespace());
            setValue(form, ELEMENT_FORM_LOGIN_PAGE, formLoginPage);
            setValue(form, ELEMENT_FORM_ERROR_PAGE, formErrorPage);
            element.addContent(form);
        }
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public String getRealmName() {
        return realmName;
    }

    public String getFormLoginPage() {
        return formLoginPage;
    }

    public String getFormErrorPage() {
        return formErrorPage;
    }
}
