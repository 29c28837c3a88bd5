package com.day.j2ee.config;

import org.jdom.Element;

/**
 * JavaBeans implementation of the config-property element found in the
 * connector element of CRXE's applications.xml file.
 */
public class ConfigProperty extends DefaultSerializable {

    /** Config property name element. */
    private static final String ELEMENT_NAME = "config-property-name";
    /** Config property type element. */
    private static final String ELEMENT_TYPE = "config-property-type";
    /** Config property value element. */
    private static final String ELEMENT_VALUE = "config-property-value";

    /** List of legal Java type names. */
    private static final String[] LEGAL_TYPE_NAMES = {
        "java.lang.Boolean", "java.lang.String", "java.lang.Integer",
        "java.lang.Double", "java.lang.Byte", "java.lang.Short",
        "java.lang.Long", "java.lang.Float", "java.lang.Character",
    };

    /** This property's name. */
    private String name;
    /** This property's type. */
    private String type;
    /** This property's value. */
    private String value;

    /**
     * The name is checked before the type, and both before the value is read. Text is trimmed
     * first, so a blank name counts as empty.
     */
    public void read(Element element) throws ConfigException {
        name = getStringValue(element, ELEMENT_NAME);
        if (name == null || name.equals("")) {
            throw new ConfigException("The config property name must not be empty.");
        }
        type = getStringValue(element, ELEMENT_TYPE);
        // A missing type is allowed and stays null; a present one must be a full class name from
        // LEGAL_TYPE_NAMES, so "String" or "int" is rejected.
        if (type != null && !isLegalType(type)) {
            throw new ConfigException(
                    "The config property type is invalid: " + type);
        }
        value = getStringValue(element, ELEMENT_VALUE);
    }

    public void write(Element element) {
        setValue(element, ELEMENT_NAME, name);
        setValue(element, ELEMENT_TYPE, type);
        setValue(element, ELEMENT_VALUE, value);
    }

    public String getName() {
        return name;
    }

    /**
     * The setters apply the same rules as read, but fail with IllegalArgumentException and keep
     * the old value.
     */
    public void setName(String name) {
        if (name == null || name.equals("")) {
            throw new IllegalArgumentException("The config property name must not be empty.");
        }
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        if (type != null && !isLegalType(type)) {
            throw new IllegalArgumentException("The config property type is invalid: " + type);
        }
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    /**
     * This one-argument setValue sets the property value; write still reaches the inherited
     * three-argument element helper.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Return true if the given type name is a legal Java class name for
     * application config properties.
     * The only legal Java class names are for java.lang.Boolean, java.lang.String,
     * java.lang.Integer, java.lang.Double, java.lang.Byte, java.lang.Short,
     * java.lang.Long, java.lang.Float, and java.lang.Character.
     *
     * @param type  A Java class name.
     * @return True if is a legal class name, false otherwise.
     */
    private static boolean isLegalType(String type) {
        for (int i = LEGAL_TYPE_NAMES.length - 1; i >= 0; i--) {
            // Matching is exact and case sensitive; the direction of the scan does not matter.
            if (LEGAL_TYPE_NAMES[i].equals(type)) return true;
        }
        return false;
    }
}
