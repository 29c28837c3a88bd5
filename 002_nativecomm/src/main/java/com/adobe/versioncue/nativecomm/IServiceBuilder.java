/*
 * Fluent configuration of a native service: each setter returns the builder so calls can be
 * chained, and create builds the service from the values set so far.
 */
package com.adobe.versioncue.nativecomm;

import java.io.File;
import java.util.Map;

/** Configures and creates a native service. */
public interface IServiceBuilder {

    INativeService create() throws NativeCommException;

    String id();

    IServiceBuilder id(String id);

    int maxConnections();

    IServiceBuilder maxConnections(int max);

    int maxRequests();

    IServiceBuilder maxRequests(int max);

    String[] arguments();

    IServiceBuilder arguments(String[] args);

    Map<String, String> environment();

    String library();

    IServiceBuilder library(String library);

    IServiceBuilder library(File library);

    File directory();

    IServiceBuilder directory(File directory);

    String command();

    IServiceBuilder command(String command);

    IServiceBuilder command(File file);

    int connectionsPerProcess();

    /**
     * SocketConnection opens this many connections to each launched process and passes the count
     * on its command line.
     */
    IServiceBuilder connectionsPerProcess(int number);

    File logDir();

    IServiceBuilder logDir(File file);

    String loggerName();

    IServiceBuilder loggerName(String logger);

    File tmpDir();

    IServiceBuilder tmpDir(File dir);

    /**
     * Clients configured with this port connect to a process already listening on it instead of
     * launching command.
     */
    int debugPort();

    IServiceBuilder debugPort(int port);

    /**
     * Milliseconds SocketConnection waits for each connection from a launched process before
     * failing.
     */
    int launchTimeout();

    IServiceBuilder launchTimeout(int timeout);

    /**
     * Milliseconds waited after the process's stdin is closed before it is forcibly killed.
     */
    int terminationTimeout();

    IServiceBuilder terminationTimeout(int timeout);
}
