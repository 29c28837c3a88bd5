package com.day.j2ee.config;

import org.jdom.Element;

/**
 * JavaBeans implementation of the init-param and context-param elements of
 * an application's web.xml file.
 */
public class Param extends DefaultSerializable {

    /** The param-name element. */
    private static final String ELEMENT_PARAM_NAME = "param-name";
    /** The param-value element. */
    private static final String ELEMENT_PARAM_VALUE = "param-value";

    /** The parameter name. */
    private String paramName;
    /** The parameter value. */
    private String paramValue;

    public Param() {
    }

    public Param(String paramName, String paramValue) {
        this.paramName = paramName;
        this.paramValue = paramValue;
    }

    public void read(Element element) {
        paramName = getStringValue(element, ELEMENT_PARAM_NAME);
        paramValue = getStringValue(element, ELEMENT_PARAM_VALUE);
    }

    public void write(Element element) {
        setValue(element, ELEMENT_PARAM_NAME, paramName);
        setValue(element, ELEMENT_PARAM_VALUE, paramValue);
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamValue() {
        return paramValue;
    }
}
