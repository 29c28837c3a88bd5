package com.day.j2ee.config;

import org.jdom.Element;

/**
 * Encapsulates a mapping between a context and a webapp
 *
 */
public final class WebApplication extends DefaultSerializable {

    /** Element name: context */
    private static final String ELEMENT_CONTEXT = "context";
    /** Element name: path */
    private static final String ELEMENT_PATH = "path";
    /** Element name: log-level */
    private static final String ELEMENT_LEVEL = "log-level";
    /** Element name: run-on-startup */
    private static final String ELEMENT_RUN_ON_STARTUP = "run-on-startup";
    /** state: suspended */
    public static final String STATE_SUSPENDED = "suspended";

    /** the context string. must start with a slash */
    private String context;

    /** path to the web application */
    private String path;

    /** Level at which logging is performed */
    private String level;

    private String runOnStartup;

    /**
     * A missing run-on-startup becomes the string "true". The context is checked only after every
     * field has been read.
     */
    public void read(Element element) throws ConfigException {
        context = getStringValue(element, ELEMENT_CONTEXT);
        path = getStringValue(element, ELEMENT_PATH);
        level = getStringValue(element, ELEMENT_LEVEL);
        runOnStartup = getStringValue(element, ELEMENT_RUN_ON_STARTUP);
        if (runOnStartup == null) {
            runOnStartup = String.valueOf(true);
        }
        // sanity check
        if (!isValidContextPath(context)) {
            throw new ConfigException("The context path is invalid: " + context);
        }
    }

    public void write(Element element) {
        // write children
        setValue(element, ELEMENT_CONTEXT, context);
        setValue(element, ELEMENT_PATH, path);
        setValue(element, ELEMENT_LEVEL, level);
        setValue(element, ELEMENT_RUN_ON_STARTUP, runOnStartup);
    }

    /**
     * An invalid path throws and leaves the current context unchanged.
     */
    public void setContext(String context) {
        if (!isValidContextPath(context)) {
            throw new IllegalArgumentException("The context path is invalid: " + context);
        }
        this.context = context;
    }

    public String getContext() {
        return context;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Setter.
     * @param value the string value
     */
    public void setRunOnStartup(String value) {
        runOnStartup = value;
    }

    /**
     * Getter.
     * @return the current state. default when read: <i>true</i>
     */
    public String getRunOnStartup() {
        return runOnStartup;
    }

    /**
     * Accepts "/" or a path that starts but does not end with a slash. "/app" passes; "/app/",
     * "app", "" and null fail.
     */
    private static boolean isValidContextPath(String contextPath) {
        return contextPath != null && (contextPath.equals("/") || contextPath.startsWith("/") && !contextPath.endsWith("/"));
    }

}
