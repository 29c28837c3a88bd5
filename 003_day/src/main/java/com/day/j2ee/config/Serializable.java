package com.day.j2ee.config;

import org.jdom.Element;

/**
 * A configuration bean that reads itself from and writes itself to an element.
 */
public interface Serializable {

    /**
     * Reads the bean's values from the given element.
     */
    void read(Element element) throws ConfigException;

    /**
     * Writes the bean's values as children (or attributes) of the given element.
     */
    void write(Element element);
}
