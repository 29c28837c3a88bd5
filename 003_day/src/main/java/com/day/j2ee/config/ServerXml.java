package com.day.j2ee.config;

import org.jdom.Element;

/**
 * Encapsulates the server.xml configuration file
 *
 */
public class ServerXml extends DefaultSerializable {

    /** The DOCTYPE's public ID */
    public static final String PUBLIC_ID = "-//Day Software AG//DTD J2EE Server 3.0//EN";

    /** The DOCTYPE's system ID */
    public static final String SYSTEM_ID = "http://www.dtd-host.example/dtds/server_3_0.dtd";

    /** The name of the root element of the document */
    public static final String ROOT_ELEMENT = "server";

    /** Attribute name: port */
    private static final String ATTRIBUTE_PORT = "port";
    /** Attribute name: command */
    private static final String ATTRIBUTE_COMMAND = "command";
    /** Element name: servletengine */
    private static final String ELEMENT_SERVLETENGINE = "servletengine";
    /** Element name: log-file */
    private static final String ELEMENT_LOG_FILE = "log-file";
    /** Element name: log-level */
    private static final String ELEMENT_LOG_LEVEL = "log-level";

    /** Default port number to listen for shutdown command */
    private static final int DEFAULT_PORT = 8005;

    /** Default command to shut down the server */
    private static final String DEFAULT_COMMAND = "quit";

    /** the shutdown port */
    private int shutdownPort = DEFAULT_PORT;

    /** the shutdown command */
    private String shutdownCommand = DEFAULT_COMMAND;

    /** server properties */
    private ServletEngine servletEngine;

    /** contains the global log file configuration */
    private LogFile logFile;

    /** Level at which logging is performed */
    private String logLevel;


    /**
     * Replaces the port and command on every call, so a missing attribute restores the default
     * instead of keeping the earlier value. Child objects are built only when their element is
     * present.
     */
    public void read(Element element) throws ConfigException {
        // read attributes
        String tmp = element.getAttributeValue(ATTRIBUTE_PORT);
        if (tmp != null) {
            try {
                shutdownPort = Integer.parseInt(tmp);
                // A port that is out of range or not a number falls back to 8005. For example,
                // "70000" and "abc" both give 8005, while "0" is kept.
                if (shutdownPort < 0 || shutdownPort >= 65536) {
                    shutdownPort = DEFAULT_PORT;
                }
            } catch (NumberFormatException nfe) {
                // reset value to default
                shutdownPort = DEFAULT_PORT;
            }

        } else {
            shutdownPort = DEFAULT_PORT;
        }
        shutdownCommand = element.getAttributeValue(ATTRIBUTE_COMMAND);
        if (shutdownCommand == null) {
            shutdownCommand = DEFAULT_COMMAND;
        }

        // read children
        Element child = element.getChild(ELEMENT_SERVLETENGINE);
        if (child != null) {
            servletEngine = new ServletEngine();
            servletEngine.read(child);
        }
        child = element.getChild(ELEMENT_LOG_FILE);
        if (child != null) {
            logFile = new LogFile();
            logFile.read(child);
        }

        logLevel = getStringValue(element, ELEMENT_LOG_LEVEL);
    }

    /**
     * Attributes equal to their defaults are left out. read restores them, so a write followed by
     * a read gives the same port and command.
     */
    public void write(Element element) {
        // write attributes
        if (shutdownPort != DEFAULT_PORT) {
            element.setAttribute(ATTRIBUTE_PORT, String.valueOf(shutdownPort));
        }
        if (!shutdownCommand.equals(DEFAULT_COMMAND)) {
            element.setAttribute(ATTRIBUTE_COMMAND, shutdownCommand);
        }
        // write children
        setValue(element, ELEMENT_SERVLETENGINE, servletEngine);
        setValue(element, ELEMENT_LOG_FILE, logFile);
        setValue(element, ELEMENT_LOG_LEVEL, logLevel);
    }

    public int getShutdownPort() {
        return shutdownPort;
    }

    /**
     * Values outside 0 to 65535 are ignored and the current port is kept; 65536, for example,
     * leaves it unchanged.
     */
    public void setShutdownPort(int shutdownPort) {
        if (shutdownPort >= 0 && shutdownPort < 65536) {
            this.shutdownPort = shutdownPort;
        }
    }

    public String getShutdownCommand() {
        return shutdownCommand;
    }

    /**
     * Null or empty input is ignored, which keeps shutdownCommand non-null for write.
     */
    public void setShutdownCommand(String shutdownCommand) {
        if (shutdownCommand != null && shutdownCommand.length() > 0) {
            this.shutdownCommand = shutdownCommand;
        }
    }
    
    public ServletEngine getServletEngine() {
        return servletEngine;
    }
    
    public void setServletEngine(ServletEngine servletEngine) {
        this.servletEngine = servletEngine;
    }
    
    public LogFile getLogFile() {
        return logFile;
    }
    
    public void setLogFile(LogFile logFile) {
        this.logFile = logFile;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }
}
