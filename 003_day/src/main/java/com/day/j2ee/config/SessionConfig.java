/*
 * Maps a session configuration element to a timeout and an optional cookie configuration, and
 * reads and writes them in that order.
 */
package com.day.j2ee.config;

import org.jdom.Element;

/**
 * Configuration information for session management
 *
 */
public class SessionConfig extends DefaultSerializable {

    /** Element name: session-timeout */
    private static final String ELEMENT_SESSION_TIMEOUT = "session-timeout";
    /** Element name: cookie-config */
    private static final String ELEMENT_COOKIE_CONFIG = "cookie-config";
    
    /** Session timeout */
    private Integer sessionTimeout;
    /** Config for session cookie */
    private CookieConfig cookieConfig;
    

    public void read(Element element) throws ConfigException {
        // read children
        sessionTimeout = getIntegerValue(element, ELEMENT_SESSION_TIMEOUT);
        // The cookie-config child is looked up in the parent's namespace. When it is absent,
        // cookieConfig keeps its current value, which is null on a new instance.
        Element child = element.getChild(ELEMENT_COOKIE_CONFIG, element.getNamespace());
        if (child != null) {
            cookieConfig = new CookieConfig();
            cookieConfig.read(child);
        }
    }

    public void write(Element element) {
        // write children
        setValue(element, ELEMENT_SESSION_TIMEOUT, sessionTimeout);
        setValue(element, ELEMENT_COOKIE_CONFIG, cookieConfig);
    }
    
    /**
     * No setter exists, so this is whatever the last read produced.
     */
    public CookieConfig getCookieConfig() {
        return cookieConfig;
    }

    public Integer getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(Integer sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
}
