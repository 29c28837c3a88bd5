/*
 * Chained front end for assembling a service configuration and starting a service from it. Every
 * setter writes straight into one wrapped ServiceConfig, so that class's asserts apply, and every
 * getter reads back from it. create() hands the factory a clone, so the builder can be changed and
 * reused to make more services without touching the ones already made. The factory then fills in
 * defaults on that clone, not on the builder's config.
 */
package com.adobe.versioncue.internal.nativecomm;

import com.adobe.versioncue.nativecomm.INativeService;
import com.adobe.versioncue.nativecomm.IServiceBuilder;
import com.adobe.versioncue.nativecomm.NativeCommException;

import java.io.File;
import java.util.Map;

public final class ServiceBuilder implements IServiceBuilder {

    /**
     * Not copied when the builder is made, so the caller's ServiceConfig object sees every setter
     * call made here.
     */
    private final ServiceConfig config;

    public ServiceBuilder(ServiceConfig config) {
        this.config = config;
    }

    /**
     * The clone matters: ServiceFactory.applyDefaults changes the config it receives (directory,
     * maxRequests, debug overrides), and cloning keeps those changes out of the builder.
     */
    public INativeService create() throws NativeCommException {
        return ServiceFactory.getInstance().nativeService(this.config.clone());
    }

    public String id() {
        return this.config.id();
    }

    public IServiceBuilder id(String id) {
        this.config.id(id);
        return this;
    }

    public int maxConnections() {
        return this.config.maxConnections();
    }

    public IServiceBuilder maxConnections(int max) {
        this.config.maxConnections(max);
        return this;
    }

    public int maxRequests() {
        return this.config.maxRequests();
    }

    public IServiceBuilder maxRequests(int max) {
        this.config.maxRequests(max);
        return this;
    }

    /**
     * ServiceConfig returns a copy, so editing this array changes nothing; use arguments(String[])
     * to set values.
     */
    public String[] arguments() {
        return this.config.arguments();
    }

    public IServiceBuilder arguments(String[] args) {
        this.config.arguments(args);
        return this;
    }

    /**
     * Returns the config's live map, so entries added to it go into the config; there is no setter
     * for the environment.
     */
    public Map<String, String> environment() {
        return this.config.environment();
    }

    public String library() {
        return this.config.library();
    }

    public IServiceBuilder library(String library) {
        this.config.library(library);
        return this;
    }

    /**
     * Stores the absolute path, unlike command(File), which keeps the path exactly as given; a
     * null file throws NullPointerException.
     */
    public IServiceBuilder library(File library) {
        return library(library.getAbsolutePath());
    }

    public File directory() {
        return this.config.directory();
    }

    public IServiceBuilder directory(File directory) {
        this.config.directory(directory);
        return this;
    }

    public String command() {
        return this.config.command();
    }

    public IServiceBuilder command(String command) {
        this.config.command(command);
        return this;
    }

    /**
     * A relative path stays relative here; only the factory's directory default resolves it
     * against the working directory.
     */
    public IServiceBuilder command(File file) {
        this.config.command(file.getPath());
        return this;
    }

    public int connectionsPerProcess() {
        return this.config.connectionsPerProcess();
    }

    public IServiceBuilder connectionsPerProcess(int number) {
        this.config.connectionsPerProcess(number);
        return this;
    }

    public File logDir() {
        return this.config.logDir();
    }

    public IServiceBuilder logDir(File file) {
        this.config.logDir(file);
        return this;
    }

    public String loggerName() {
        return this.config.loggerName();
    }

    public IServiceBuilder loggerName(String logger) {
        this.config.loggerName(logger);
        return this;
    }

    public File tmpDir() {
        return this.config.tmpDir();
    }

    public IServiceBuilder tmpDir(File dir) {
        this.config.tmpDir(dir);
        return this;
    }

    public int debugPort() {
        return this.config.debugPort();
    }

    /**
     * Any non-zero port puts the factory into debug mode, which overrides maxConnections,
     * launchTimeout and maxRequests.
     */
    public IServiceBuilder debugPort(int port) {
        this.config.debugPort(port);
        return this;
    }

    public int launchTimeout() {
        return this.config.launchTimeout();
    }

    public IServiceBuilder launchTimeout(int timeout) {
        this.config.launchTimeout(timeout);
        return this;
    }

    public int terminationTimeout() {
        return this.config.terminationTimeout();
    }

    public IServiceBuilder terminationTimeout(int timeout) {
        this.config.terminationTimeout(timeout);
        return this;
    }

}
