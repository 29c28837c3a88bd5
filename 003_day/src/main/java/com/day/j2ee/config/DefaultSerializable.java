/*
 * Supplies the read and write helpers shared by the config classes. Getters find one child by name
 * in the parent's own namespace and return its trimmed text, converted, or null when that child is
 * absent. Setters add a new child in that namespace only for a non-null value.
 */
package com.day.j2ee.config;

import org.jdom.Element;

/**
 * Base class with helpers for reading and writing child elements.
 */
abstract class DefaultSerializable implements Serializable, Cloneable {

    /**
     * Which overload runs depends on the argument's static type, so a value typed as Object is
     * written as String.valueOf text even if it is a Serializable.
     */
    protected void setValue(Element parent, String name, Object value) {
        if (value != null) {
            Element child = new Element(name, parent.getNamespace());
            child.setText(String.valueOf(value));
            parent.addContent(child);
        }
    }

    protected void setValue(Element parent, String name, Serializable value) {
        if (value != null) {
            Element child = new Element(name, parent.getNamespace());
            value.write(child);
            parent.addContent(child);
        }
    }

    /**
     * An empty or non-numeric child, e.g. error-code with text abc, ends in a ConfigException
     * naming the element and the value.
     */
    protected Integer getIntegerValue(Element element, String name)
    throws ConfigException {
        String value = element.getChildTextTrim(name, element.getNamespace());
        if (value != null) {
            try {
                return Integer.valueOf(value);
            } catch (RuntimeException e) {
                throw new ConfigException("Bad '" + name + "' value: " + value);
            }
        }

        return null;
    }

    protected Boolean getBooleanValue(Element element, String name) {
        return getBooleanValue(element, name, null);
    }

    protected Boolean getBooleanValue(Element element, String name, Boolean defaultValue) {
        String value = element.getChildTextTrim(name, element.getNamespace());
        if (value != null) {
            // True only for "true" in any letter case; any other text that is present, such as
            // "yes" or an empty element, gives false rather than the default.
            return Boolean.valueOf(value);
        }
        return defaultValue;
    }

    protected String getStringValue(Element element, String name) {
        return element.getChildTextTrim(name, element.getNamespace());
    }

    /**
     * Object.clone copies shallowly, so lists and nested objects are shared with the original.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError("clone not supported");
        }
    }
}
