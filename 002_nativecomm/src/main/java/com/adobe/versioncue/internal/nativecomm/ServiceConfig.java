/*
 * Mutable settings for one native service: how to launch it (command or library, directory,
 * arguments, environment), pool limits, timeouts, logging and a debug port. Setters return this
 * for chaining and check ranges with assert, so out-of-range values get through when assertions
 * are disabled. clone() copies the argument array and environment map, which lets ServiceBuilder
 * give the factory a separate copy that the factory then adjusts in place.
 */
package com.adobe.versioncue.internal.nativecomm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class ServiceConfig implements Cloneable {

    private String id;
    /**
     * Must stay positive; in debug mode the factory overwrites it with connectionsPerProcess.
     */
    private int maxConnections = 1;
    private String command;
    private String library;
    private File directory;
    private String[] arguments = new String[0];
    private HashMap<String, String> environment = new HashMap<String, String>();
    /**
     * Zero means unset: the factory turns 0 into Integer.MAX_VALUE before the service is built.
     */
    private int maxRequests;
    private int connectionsPerProcess = 1;

    private File tmpdir;
    private File logdir;
    private String loggerName;

    /**
     * Launch 5000 and termination 3000 by default; the factory raises launch to 600000 in debug
     * mode.
     */
    private int launchTimeout = 5000;
    /**
     * Request timeout and retries are copied into each new Request as its starting values.
     */
    private int requestTimeout = 0;
    private int requestRetries = 0;
    private int terminationTimeout = 3000;

    /**
     * Zero means debugging is off; see isDebug.
     */
    private int debugPort;

    public ServiceConfig(String id) {
        id(id);
    }

    public String id() {
        return this.id;
    }

    public ServiceConfig id(String id) {
        // The check runs only with assertions enabled, and then a null id fails with
        // NullPointerException rather than AssertionError.
        assert id.length() != 0 : "id.length() != 0";
        this.id = id;
        return this;
    }

    public int maxConnections() {
        return this.maxConnections;
    }

    public ServiceConfig maxConnections(int maxPoolSize) {
        assert maxPoolSize > 0 : "maxPoolSize > 0";
        this.maxConnections = maxPoolSize;
        return this;
    }

    public int maxRequests() {
        return this.maxRequests;
    }

    public ServiceConfig maxRequests(int max) {
        assert max >= 0 : "maxRequests >= 0";
        this.maxRequests = max;
        return this;
    }

    public String[] arguments() {
        // Copied on the way out and on the way in, so no caller shares the stored array.
        return arguments.clone();
    }

    public ServiceConfig arguments(String[] args) {
        // A null array throws NullPointerException.
        this.arguments = args.clone();
        return this;
    }

    public Map<String, String> environment() {
        // Unlike arguments, the live map is returned; this is the only way the class offers to add
        // environment entries.
        return this.environment;
    }

    public String library() {
        return library;
    }

    public ServiceConfig library(String library) {
        this.library = library;
        return this;
    }

    public File directory() {
        return directory;
    }

    public ServiceConfig directory(File directory) {
        this.directory = directory;
        return this;
    }

    public String command() {
        return command;
    }

    public ServiceConfig command(String command) {
        this.command = command;
        return this;
    }

    public int connectionsPerProcess() {
        return this.connectionsPerProcess;
    }

    public ServiceConfig connectionsPerProcess(int number) {
        assert number >= 1 : "connectionsPerProcess >= 1";
        this.connectionsPerProcess = number;
        return this;
    }

    public File logDir() {
        return this.logdir;
    }

    public ServiceConfig logDir(File file) {
        this.logdir = file;
        return this;
    }

    public String loggerName() {
        return this.loggerName;
    }

    public ServiceConfig loggerName(String logger) {
        this.loggerName = logger;
        return this;
    }

    public File tmpDir() {
        return this.tmpdir;
    }

    public ServiceConfig tmpDir(File dir) {
        this.tmpdir = dir;
        return this;
    }

    public int launchTimeout() {
        return this.launchTimeout;
    }

    public ServiceConfig launchTimeout(int timeout) {
        assert timeout > 0 : "timeout > 0";
        this.launchTimeout = timeout;
        return this;
    }

    public int requestTimeout() {
        return this.requestTimeout;
    }

    public ServiceConfig requestTimeout(int timeout) {
        assert timeout >= 0 : "timeout >= 0";
        this.requestTimeout = timeout;
        return this;
    }

    public int requestRetries() {
        return this.requestRetries;
    }

    public ServiceConfig requestRetries(int retries) {
        assert retries >= 0 : "retries >= 0";
        this.requestRetries = retries;
        return this;
    }

    public int terminationTimeout() {
        return this.terminationTimeout;
    }

    public ServiceConfig terminationTimeout(int timeout) {
        assert timeout > 0 : "timeout > 0";
        this.terminationTimeout = timeout;
        return this;
    }

    public int debugPort() {
        return this.debugPort;
    }

    public ServiceConfig debugPort(int port) {
        // Limits the value to the TCP port range; 0 keeps debugging off.
        assert port >= 0 && port < 65536 : "port >= 0 && port < 65536";
        this.debugPort = port;
        return this;
    }

    /**
     * True for any non-zero port; the factory uses it to switch on its debug overrides.
     */
    public boolean isDebug() {
        if (this.debugPort != 0) {
            return true;
        }
        return false;
    }

    @Override
    public ServiceConfig clone() {
        try {
            // super.clone copies fields shallowly, so the array and map are copied again below to
            // keep the clone independent; File and String values are immutable and can be shared.
            ServiceConfig result = (ServiceConfig) super.clone();
            result.arguments = arguments.clone();
            result.environment = new HashMap<String, String>(environment);
            return result;
        } catch (CloneNotSupportedException clo) {
            // Cannot happen because the class implements Cloneable; wrapping it means clone needs
            // no throws clause.
            throw new RuntimeException(clo);
        }
    }
}
