package com.day.j2ee.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * JavaBeans implementation of a container element found in CRXE's
 * configuration root element.
 */
public final class Container extends DefaultSerializable {

    /** Listener element. */
    private static final String ELEMENT_LISTENER = "listener";
    /** Web application element. */
    private static final String ELEMENT_WEB_APP = "web-app";
    /** Connector element. */
    private static final String ELEMENT_CONNECTOR = "connector";
    /** Log-file element. */
    private static final String ELEMENT_LOG_FILE = "log-file";

    /** The list of listeners. */
    private List listeners = new ArrayList();

    /** The list of application web contexts that belong to this container. */
    private List webapps = new ArrayList();

    /** The list of connectors. */
    private List connectors = new ArrayList();

    /** The LogFile element. */
    private LogFile logFile;

    /**
     * The constructor.
     */
    public Container() {
    }

    /**
     * Children are read group by group: all listeners, then web-apps, then connectors, then the
     * log file. Lists are appended to, not cleared. A ConfigException from any child stops the
     * read with earlier groups already filled.
     */
    public void read(Element element) throws ConfigException {
        Iterator iter = element.getChildren(ELEMENT_LISTENER).iterator();
        while (iter.hasNext()) {
            Listener listener = new Listener();
            listener.read((Element)iter.next());
            listeners.add(listener);
        }
        iter = element.getChildren(ELEMENT_WEB_APP).iterator();
        while (iter.hasNext()) {
            WebApplication webapp = new WebApplication();
            webapp.read((Element)iter.next());
            webapps.add(webapp);
        }
        iter = element.getChildren(ELEMENT_CONNECTOR).iterator();
        while (iter.hasNext()) {
            Connector connector = new Connector();
            connector.read((Element)iter.next());
            connectors.add(connector);
        }
        // Only the first log-file child is read; without one, logFile stays null.
        Element child = element.getChild(ELEMENT_LOG_FILE);
        if (child != null) {
            logFile = new LogFile();
            logFile.read(child);
        }
    }

    /**
     * Output order is fixed by group, not by the order read, so interleaved elements come back
     * regrouped. A null logFile is left out.
     */
    public void write(Element element) {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            Listener listener = (Listener)iter.next();
            setValue(element, ELEMENT_LISTENER, listener);
        }
        iter = webapps.iterator();
        while (iter.hasNext()) {
            WebApplication webapp = (WebApplication)iter.next();
            setValue(element, ELEMENT_WEB_APP, webapp);
        }
        iter = connectors.iterator();
        while (iter.hasNext()) {
            Connector connector = (Connector)iter.next();
            setValue(element, ELEMENT_CONNECTOR, connector);
        }
        setValue(element, ELEMENT_LOG_FILE, logFile);
    }

    public List getListeners() {
        return listeners;
    }

    public void setListeners(List listeners) {
        this.listeners = listeners;
    }

    public List getWebapps() {
        return webapps;
    }

    public void setWebapps(List webapps) {
        this.webapps = webapps;
    }

    /**
     * Add the given web application context to this container's list of
     * web application contexts.
     *
     * @param webapp The web application context.
     */
    public void addWebapp(WebApplication webapp) {
        this.webapps.add(webapp);
    }

    /**
     * Remove the given web application context from this container's list of
     * web application contexts.
     *
     * @param webapp The web application context.
     */
    public void removeWebapp(WebApplication webapp) {
        // List.remove drops the first entry equal to webapp and does nothing when there is none.
        this.webapps.remove(webapp);
    }

    public List getConnectors() {
        return connectors;
    }

    public void setConnectors(List connectors) {
        this.connectors = connectors;
    }

    public void addConnector(Connector connector) {
        this.connectors.add(connector);
    }

    /**
     * Connector does not override equals, so only the same instance is removed, not a clone.
     * Returns false when it is absent.
     */
    public boolean removeConnector(Connector connector) {
        return this.connectors.remove(connector);
    }

    public LogFile getLogFile() {
        return logFile;
    }

    public void setLogFile(LogFile logFile) {
        this.logFile = logFile;
    }
}
