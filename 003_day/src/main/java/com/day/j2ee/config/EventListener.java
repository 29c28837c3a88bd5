package com.day.j2ee.config;

import org.jdom.Element;

/**
 * JavaBeans implementation of the listener element of an application's
 * web.xml file.
 */
public class EventListener extends DefaultSerializable {

    /** The listener-class element. */
    private static final String ELEMENT_LISTENER_CLASS = "listener-class";

    /** This listener's class name. */
    private String listenerClass;

    /**
     * An absent listener-class leaves the field null, and write then omits it, so absence survives
     * a round trip.
     */
    public void read(Element element) {
        listenerClass = getStringValue(element, ELEMENT_LISTENER_CLASS);
    }

    public void write(Element element) {
        setValue(element, ELEMENT_LISTENER_CLASS, listenerClass);
    }

    public String getListenerClass() {
        return listenerClass;
    }

    public void setListenerClass(String listenerClass) {
        this.listenerClass = listenerClass;
    }
}
