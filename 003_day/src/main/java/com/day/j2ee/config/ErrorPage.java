/*
 * Maps an error page entry: exactly one of a numeric error code or an exception class name, plus a
 * location. read enforces the one-of rule, while write emits each field that is non-null. The
 * setters do not check the rule, so whatever combination they leave is written as it stands.
 */
package com.day.j2ee.config;

import org.jdom.Element;

/**
 * JavaBeans implementation of the error-page element of an application's
 * web.xml file.
 */
public class ErrorPage extends DefaultSerializable {

    /** The error-code element. */
    private static final String ELEMENT_ERROR_CODE = "error-code";
    /** The exception class name element. */
    private static final String ELEMENT_EXCEPTION_TYPE = "exception-type";
    /** The location element. */
    private static final String ELEMENT_LOCATION = "location";

    /** The error code if applicable. */
    private Integer errorCode;
    /** The exception class name if applicable. */
    private String exceptionType;
    /** The location. */
    private String location;

    public void read(Element element) throws ConfigException {
        // A non-numeric error-code throws here, before the one-of check runs.
        errorCode = getIntegerValue(element, ELEMENT_ERROR_CODE);
        exceptionType = getStringValue(element, ELEMENT_EXCEPTION_TYPE);
        // For example, error-code 404 with no exception-type passes, while having both or neither
        // throws. location is optional and may stay null.
        if ((errorCode != null && exceptionType != null)
        || (errorCode == null && exceptionType == null)) {
            throw new ConfigException("error-code OR exception-type must be specified");
        }
        location = getStringValue(element, ELEMENT_LOCATION);
    }

    /**
     * Field order here sets the child order in the output: error-code, exception-type, then
     * location.
     */
    public void write(Element element) {
        setValue(element, ELEMENT_ERROR_CODE, errorCode);
        setValue(element, ELEMENT_EXCEPTION_TYPE, exceptionType);
        setValue(element, ELEMENT_LOCATION, location);
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
