/*
 * Holds the HTTP and HTTPS settings of the http service: enable flags, NIO choice, ports, host,
 * context path, timeouts and key store values. The constructor calls update with null, so every
 * field has a value before any configuration arrives; each later update call rereads all fields at
 * once. Each value is looked up first in the given dictionary, then among the bundle context's
 * framework properties, then taken from a built-in default, with numbers and booleans parsed from
 * the text form. setServiceProperties publishes only the ports and enable flags, as strings.
 */
package com.day.cqse.httpservice.internal;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

/**
 * Configuration of the CQSE http service. The defaults come from the
 * framework properties, the configuration of the managed service
 * (PID <code>org.apache.felix.http</code>) overrides them; the property
 * names are those of Apache Felix's http service.
 */
public class CQSEConfig {

    private static final String HTTP_PORT = "org.osgi.service.http.port";
    private static final String HTTPS_PORT = "org.osgi.service.http.port.secure";
    private static final String HTTP_ENABLE = "org.apache.felix.http.enable";
    private static final String HTTPS_ENABLE = "org.apache.felix.https.enable";
    private static final String HTTP_NIO = "org.apache.felix.http.nio";
    private static final String HTTPS_NIO = "org.apache.felix.https.nio";
    private static final String HTTP_HOST = "org.apache.felix.http.host";
    private static final String HTTP_CONTEXT_PATH = "org.apache.felix.http.context_path";
    private static final String HTTP_TIMEOUT = "org.apache.felix.http.timeout";
    private static final String HTTP_DEBUG = "org.apache.felix.http.debug";
    private static final String SESSION_TIMEOUT = "org.apache.felix.http.session.timeout";
    private static final String KEYSTORE = "org.apache.felix.https.keystore";
    private static final String KEYSTORE_PASSWORD = "org.apache.felix.https.keystore.password";
    private static final String KEY_ALIAS = "org.apache.felix.https.keystore.key";
    private static final String KEY_PASSWORD = "org.apache.felix.https.keystore.key.password";
    private static final String CLIENT_CERT = "org.apache.felix.https.clientcertificate";

    private final BundleContext context;

    private boolean useHttp;
    private boolean useHttps;
    private boolean useHttpNio;
    private boolean useHttpsNio;
    private int httpPort;
    private int httpsPort;
    private String host;
    private String contextPath;
    /** keep-alive timeout of connections in milliseconds */
    private int httpTimeout;
    /** session timeout in minutes, 0 for sessions that do not expire */
    private int sessionTimeout;
    private boolean debug;
    private String keystore;
    private String password;
    private String keyAlias;
    private String keyPassword;
    private String clientcert;

    public CQSEConfig(BundleContext context) {
        this.context = context;
        // Sets every field from framework properties or built-in defaults, so the getters have
        // values before the first configuration.
        update(null);
    }

    /**
     * Takes the values of the given configuration, and the defaults for
     * the values it leaves out.
     *
     * @param props the configuration, <code>null</code> for the defaults
     */
    public void update(Dictionary props) {
        // An empty dictionary makes each lookup fall through to the framework property and then
        // the default.
        if (props == null) {
            props = new Hashtable();
        }
        useHttp = getBoolean(props, HTTP_ENABLE, true);
        useHttps = getBoolean(props, HTTPS_ENABLE, false);
        useHttpNio = getBoolean(props, HTTP_NIO, true);
        // The HTTPS NIO default is the HTTP NIO value just read, so this line must stay after the
        // one above; http.nio false with no https.nio gives false for both.
        useHttpsNio = getBoolean(props, HTTPS_NIO, useHttpNio);
        httpPort = getInt(props, HTTP_PORT, 8080);
        httpsPort = getInt(props, HTTPS_PORT, 8443);
        host = getString(props, HTTP_HOST, null);
        contextPath = getString(props, HTTP_CONTEXT_PATH, "/");
        httpTimeout = getInt(props, HTTP_TIMEOUT, 60000);
        sessionTimeout = getInt(props, SESSION_TIMEOUT, 0);
        debug = getBoolean(props, HTTP_DEBUG, false);
        keystore = getString(props, KEYSTORE, null);
        password = getString(props, KEYSTORE_PASSWORD, null);
        keyAlias = getString(props, KEY_ALIAS, null);
        keyPassword = getString(props, KEY_PASSWORD, null);
        clientcert = getString(props, CLIENT_CERT, "none");
    }

    /**
     * Puts the ports and enabled protocols into the properties of the
     * http service.
     */
    public void setServiceProperties(Hashtable<String, Object> props) {
        // Values go in as strings, port 8080 as 8080 text; existing entries under these keys are
        // replaced.
        props.put(HTTP_PORT, String.valueOf(httpPort));
        props.put(HTTPS_PORT, String.valueOf(httpsPort));
        props.put(HTTP_ENABLE, String.valueOf(useHttp));
        props.put(HTTPS_ENABLE, String.valueOf(useHttps));
    }

    private String getString(Dictionary props, String name, String defValue) {
        // A configuration value wins over a framework property of the same name; the bundle
        // context is asked only when the dictionary lacks the key.
        Object value = props.get(name);
        if (value == null) {
            value = context.getProperty(name);
        }
        // Non-string values become text through String.valueOf, so an Integer 8443 in the
        // dictionary reads as 8443.
        return value != null ? String.valueOf(value) : defValue;
    }

    private int getInt(Dictionary props, String name, int defValue) {
        String value = getString(props, name, null);
        if (value != null) {
            try {
                // Whitespace is trimmed first, so " 80 " parses as 80, while 80a or a number
                // beyond the int range falls back to the default.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // take the default
            }
        }
        return defValue;
    }

    private boolean getBoolean(Dictionary props, String name, boolean defValue) {
        String value = getString(props, name, null);
        // Boolean.valueOf is true only for true in any letter case, so a present value such as yes
        // or 1 gives false, not the default.
        return value != null ? Boolean.valueOf(value.trim()).booleanValue() : defValue;
    }

    public boolean isUseHttp() {
        return useHttp;
    }

    public boolean isUseHttps() {
        return useHttps;
    }

    public boolean isUseHttpNio() {
        return useHttpNio;
    }

    public boolean isUseHttpsNio() {
        return useHttpsNio;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public String getHost() {
        return host;
    }

    public String getContextPath() {
        return contextPath;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getKeystore() {
        return keystore;
    }

    public String getPassword() {
        return password;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    /**
     * Is none when neither the dictionary nor the framework properties name a client certificate
     * mode.
     */
    public String getClientcert() {
        return clientcert;
    }
}
