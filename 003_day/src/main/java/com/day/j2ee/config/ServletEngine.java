/*
 * Holds the servlet engine part of the configuration: an optional admin block, any number of
 * containers and a log level. read builds an Admin and one Container per child element, in
 * document order, and lets each read its own element. write emits them back in the same order:
 * admin, then containers, then log-level.
 */
package com.day.j2ee.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Configuration information for a servlet engine
 *
 */
public final class ServletEngine extends DefaultSerializable {

    /** Element name: admin */
    private static final String ELEMENT_ADMIN = "admin";
    /** Element name: container */
    private static final String ELEMENT_CONTAINER = "container";
    /** Element name: log-level */
    private static final String ELEMENT_LOG_LEVEL = "log-level";

    /** administration configuration */
    private Admin admin;

    /** list of servlet container */
    private List containers = new ArrayList();

    /** Level at which logging is performed */
    private String logLevel;


    public void read(Element element) throws ConfigException {
        // read children
        Element child = element.getChild(ELEMENT_ADMIN);
        if (child != null) {
            admin = new Admin();
            admin.read(child);
        }
        // Containers are appended to the list already held, so reading into an instance that has
        // entries keeps the old ones ahead of the new.
        Iterator iter = element.getChildren(ELEMENT_CONTAINER).iterator();
        while (iter.hasNext()) {
            Container container = new Container();
            container.read((Element)iter.next());
            containers.add(container);
        }

        logLevel = getStringValue(element, ELEMENT_LOG_LEVEL);
    }

    public void write(Element element) {
        // write children
        setValue(element, ELEMENT_ADMIN, admin);

        Iterator iter = containers.iterator();
        while (iter.hasNext()) {
            Container container = (Container)iter.next();
            setValue(element, ELEMENT_CONTAINER, container);
        }

        setValue(element, ELEMENT_LOG_LEVEL, logLevel);
    }

    /**
     * Returns the live list, so changes made by callers show up in the next write.
     */
    public List getContainers() {
        return containers;
    }

    public void setContainers(List containers) {
        this.containers = containers;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public Admin getAdmin() {
        return admin;
    }
    
    public void setAdmin(Admin admin) {
        this.admin = admin;
    }
}
