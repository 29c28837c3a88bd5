package com.day.j2ee.config;

import org.jdom.Element;

/**
 * JavaBeans implementation of the listener element of a container in
 * server.xml: an HTTP listener, or an HTTPS listener if it holds an ssl
 * element. Optional values left out are <code>null</code>.
 */
public final class Listener extends DefaultSerializable {

    /** The port element. */
    private static final String ELEMENT_PORT = "port";
    /** The host element. */
    private static final String ELEMENT_HOST = "host";
    /** The buffer-size element. */
    private static final String ELEMENT_BUFFER_SIZE = "buffer-size";
    /** The keep-alive element. */
    private static final String ELEMENT_KEEP_ALIVE = "keep-alive";
    /** The keep-alive-timeout element. */
    private static final String ELEMENT_KEEP_ALIVE_TIMEOUT = "keep-alive-timeout";
    /** The ssl element. */
    private static final String ELEMENT_SSL = "ssl";
    /** The access-constraint element. */
    private static final String ELEMENT_ACCESS_CONSTRAINT = "access-constraint";

    /** The port to listen on. */
    private int port;
    /** The host name or address to bind to, all addresses if null. */
    private String host;
    /** The request buffer size in bytes. */
    private Integer bufferSize;
    /** Whether client side keep-alive is supported. */
    private Boolean keepAlive;
    /** The keep-alive timeout in milliseconds. */
    private Integer keepAliveTimeout;
    /** The SSL settings, null for plain HTTP. */
    private SSL ssl;
    /** The access restriction, null if none. */
    private AccessConstraint accessConstraint;

    public void read(Element element) throws ConfigException {
        Integer value = getIntegerValue(element, ELEMENT_PORT);
        if (value == null) {
            throw new ConfigException("The listener port must be specified.");
        }
        port = value.intValue();
        host = getStringValue(element, ELEMENT_HOST);
        bufferSize = getIntegerValue(element, ELEMENT_BUFFER_SIZE);
        keepAlive = getBooleanValue(element, ELEMENT_KEEP_ALIVE);
        keepAliveTimeout = getIntegerValue(element, ELEMENT_KEEP_ALIVE_TIMEOUT);
        Element child = element.getChild(ELEMENT_SSL);
        if (child != null) {
            ssl = new SSL();
            ssl.read(child);
        }
        child = element.getChild(ELEMENT_ACCESS_CONSTRAINT);
        if (child != null) {
            accessConstraint = new AccessConstraint();
            accessConstraint.read(child);
        }
    }

    public void write(Element element) {
        setValue(element, ELEMENT_PORT, String.valueOf(port));
        setValue(element, ELEMENT_HOST, host);
        setValue(element, ELEMENT_BUFFER_SIZE, bufferSize);
        setValue(element, ELEMENT_KEEP_ALIVE, keepAlive);
        setValue(element, ELEMENT_KEEP_ALIVE_TIMEOUT, keepAliveTimeout);
        setValue(element, ELEMENT_SSL, ssl);
        setValue(element, ELEMENT_ACCESS_CONSTRAINT, accessConstraint);
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public Integer getBufferSize() {
        return bufferSize;
    }

    public Boolean getKeepAlive() {
        return keepAlive;
    }

    public Integer getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public SSL getSSL() {
        return ssl;
    }

    public AccessConstraint getAccessConstraint() {
        return accessConstraint;
    }

    /**
     * The ssl element of a listener: the key store holding the server's key.
     */
    public static final class SSL extends DefaultSerializable {

        /** The keystore element. */
        private static final String ELEMENT_KEYSTORE = "keystore";
        /** The keystore-password element. */
        private static final String ELEMENT_KEYSTORE_PASSWORD = "keystore-password";
        /** The key-alias element. */
        private static final String ELEMENT_KEY_ALIAS = "key-alias";
        /** The key-password element. */
        private static final String ELEMENT_KEY_PASSWORD = "key-password";

        /** The key store file, relative to the server home. */
        private String keyStore;
        /** The key store password. */
        private String keyStorePass;
        /** The alias of the server key. */
        private String keyAlias;
        /** The password of the server key. */
        private String keyPass;

        public void read(Element element) {
            keyStore = getStringValue(element, ELEMENT_KEYSTORE);
            keyStorePass = getStringValue(element, ELEMENT_KEYSTORE_PASSWORD);
            keyAlias = getStringValue(element, ELEMENT_KEY_ALIAS);
            keyPass = getStringValue(element, ELEMENT_KEY_PASSWORD);
        }

        public void write(Element element) {
            setValue(element, ELEMENT_KEYSTORE, keyStore);
            setValue(element, ELEMENT_KEYSTORE_PASSWORD, keyStorePass);
            setValue(element, ELEMENT_KEY_ALIAS, keyAlias);
            setValue(element, ELEMENT_KEY_PASSWORD, keyPass);
        }

        public String getKeyStore() {
            return keyStore;
        }

        public String getKeyStorePass() {
            return keyStorePass;
        }

        public String getKeyAlias() {
            return keyAlias;
        }

        public String getKeyPass() {
            return keyPass;
        }
    }
}
