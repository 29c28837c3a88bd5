package com.day.j2ee.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * JavaBeans implementation of a connector element found in CRXE's
 * applications.xml file.
 */
public final class Connector extends DefaultSerializable {

    /** JNDI name element. */
    private static final String ELEMENT_JNDI_NAME = "jndi-name";
    /** Path element. */
    private static final String ELEMENT_PATH = "path";
    /** Config property element. */
    private static final String ELEMENT_CONFIG_PROPERTY = "config-property";
    /** Log-level element. */
    private static final String ELEMENT_LEVEL = "log-level";

    /** Connector's JNDI name for lookup. */
    private String jndiName;
    /** The path element's value. */
    private String path;
    /**
     * The list of configuration properties.
     */
    private List properties = new ArrayList();

    /**
     * An index map of properties keyed by name, consisting of the same
     * ConfigProperty objects as the list. It is constructed lazily the first
     * time the getProperty(String) method is invoked after the list is set.
     */
    private transient Map propertyMap;

    /** The logging level. */
    private String level;

    /**
     * The constructor.
     */
    public Connector() {
    }

    /**
     * The JNDI name is checked first, so an invalid one stops the read before path or properties
     * are touched. A failing ConfigProperty also aborts, leaving the earlier properties in the
     * list.
     */
    public void read(Element element) throws ConfigException {
        jndiName = getStringValue(element, ELEMENT_JNDI_NAME);
        if (!isValidJndiName(jndiName)) {
            throw new ConfigException("The JNDI name is invalid: " + jndiName);
        }
        path = getStringValue(element, ELEMENT_PATH);
        Iterator iter = element.getChildren(ELEMENT_CONFIG_PROPERTY).iterator();
        while (iter.hasNext()) {
            ConfigProperty property = new ConfigProperty();
            property.read((Element)iter.next());
            properties.add(property);
        }
        level = getStringValue(element, ELEMENT_LEVEL);
    }

    /**
     * Properties are written in list order between path and log-level, each as a nested
     * config-property element.
     */
    public void write(Element element) {
        setValue(element, ELEMENT_JNDI_NAME, jndiName);
        setValue(element, ELEMENT_PATH, path);
        Iterator iter = properties.iterator();
        while (iter.hasNext()) {
            ConfigProperty property = (ConfigProperty)iter.next();
            setValue(element, ELEMENT_CONFIG_PROPERTY, property);
        }
        setValue(element, ELEMENT_LEVEL, level);
    }

    public void setJndiName(String jndiName) {
        // A rejected name leaves the previous value in place.
        if (isValidJndiName(jndiName)) {
            this.jndiName = jndiName;
        } else {
            throw new IllegalArgumentException("The JNDI name is invalid: " + jndiName);
        }
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public List getConfigProperties() {
        return properties;
    }

    /**
     * The map is built once from the current list, and with duplicate names the last property
     * wins. Entries added later through getConfigProperties() are not seen; only
     * setConfigProperties() clears the map.
     */
    public ConfigProperty getProperty(String name) {
        if (propertyMap == null) {
            propertyMap = new HashMap();
            Iterator iter = properties.iterator();
            while (iter.hasNext()) {
                ConfigProperty property = (ConfigProperty)iter.next();
                propertyMap.put(property.getName(), property);
            }
        }
        return (ConfigProperty)propertyMap.get(name);
    }

    public void setConfigProperties(List properties) {
        this.properties = properties;
        propertyMap = null;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Return true if the given JNDI name is valid.  A JNDI name is invalid
     * if it is empty or null, or has a leading slash character '/'.
     *
     * @param jndiName  A JNDI name.
     * @return True if the name is valid, false if not.
     */
    private static boolean isValidJndiName(String jndiName) {
        // Only a leading slash is rejected: "jdbc/db" passes, "/jdbc/db" does not.
        return jndiName != null && !jndiName.equals("") && jndiName.indexOf('/') != 0;
    }
}
