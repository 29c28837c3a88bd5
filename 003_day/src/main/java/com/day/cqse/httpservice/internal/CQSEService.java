/*
 * Runs the CQSE servlet engine on its own thread for the Felix http service and rebuilds it
 * whenever the configuration changes. start registers a ManagedService factory and launches the
 * thread, whose run loop starts the engine, waits, then stops it. Both updated and stop interrupt
 * the thread, and the shared running flag decides whether the loop rebuilds the engine or exits.
 * Each build mounts the shared dispatcher servlet and event listener in one web application and
 * publishes the resulting service properties to the controller.
 */
package com.day.cqse.httpservice.internal;

import com.day.j2ee.servletengine.HttpListener;
import com.day.j2ee.servletengine.HttpsListener;
import com.day.j2ee.servletengine.ServletContainer;
import com.day.j2ee.servletengine.ServletEngine;
import com.day.j2ee.servletengine.WebApplication;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.felix.http.base.internal.DispatcherServlet;
import org.apache.felix.http.base.internal.EventDispatcher;
import org.apache.felix.http.base.internal.HttpServiceController;
import org.apache.felix.http.base.internal.logger.SystemLogger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Runs the CQSE servlet engine for the http service and restarts it on configuration changes.
 */
public class CQSEService implements Runnable {

    /** Service pid. */
    public static final String PID = "org.apache.felix.http";

    /** CQSE server. */
    private ServletEngine server;

    /** Version of CQSE. */
    private static final String version = "4.x";

    /** Keep track if we should restart due to a new configuration */
    private volatile boolean running;

    /** The thread running the service. */
    private Thread thread;

    /** Dispatcher servlet. */
    private final DispatcherServlet dispatcher;

    /** Event dispatcher. */
    private final EventDispatcher eventDispatcher;

    /** The http service controller. */
    private final HttpServiceController controller;

    /** Bundle context. */
    private final BundleContext context;

    /** Configuration. */
    private final CQSEConfig config;

    /** Default configuration. */
    private final CQSEConfig defaultConfig;

    /** The service registration of the managed service. */
    private ServiceRegistration configServiceReg;

    /**
     * Constructor for Felix.
     */
    public CQSEService(BundleContext context, DispatcherServlet dispatcher,
            EventDispatcher eventDispatcher,
            HttpServiceController controller) {
        this.context = context;

        // Two instances are read from the bundle context. config is the one passed to update and
        // drives the engine, while defaultConfig is never updated here and only supplies the
        // metatype defaults.
        this.config = new CQSEConfig(this.context);
        this.defaultConfig = new CQSEConfig(this.context);
        
        this.dispatcher = dispatcher;
        this.eventDispatcher = eventDispatcher;
        this.controller = controller;
    }
    
    /**
     * Start service.
     * @throws Exception
     */
    public void start() throws Exception {
        final Properties props = new Properties();
        // The pid tells Configuration Admin which configuration to deliver to the registered
        // ManagedService.
        props.put("service.pid", PID);

        // register configuration service
        this.configServiceReg = this.context.registerService("org.osgi.service.cm.ManagedService",                          
                new ServiceFactory() {
                    public void ungetService(Bundle bundle,
                            ServiceRegistration registration, Object service) {
                    }

                    // Each bundle that gets the service receives its own CQSEConfigHandler, and
                    // all of them forward to this service.
                    public Object getService(Bundle bundle,
                            ServiceRegistration registration) {
                        return new CQSEConfigHandler(CQSEService.this);
                    }
                }, props);

        // set before the thread runs, so that an early stop() is not undone
        running = true;
        this.thread = new Thread(this, "CQSE HTTP Service");
        this.thread.start();
    }

    /**
     * Stop the service
     * @throws Exception
     */
    public void stop() throws Exception {

        if (this.configServiceReg != null) {
            this.configServiceReg.unregister();
        }

        // Cleared before the interrupt, so the woken loop stops the engine and then exits instead
        // of restarting it.
        running = false;

        this.thread.interrupt();

        try {
            // Waits at most 3000 ms for the engine to stop; if stopping takes longer, stop returns
            // while the thread is still finishing.
            this.thread.join(3000);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Update properties.
     * @param props Configuration properties
     */
    public void updated(Dictionary props) {
        // The live config changes immediately, but the running engine keeps its old settings until
        // the thread wakes and rebuilds it.
        this.config.update(props);
       
        // notify thread
        if (running && thread != null) {
            // Before start or after stop, only the stored values change.
            this.thread.interrupt();
        }
    }

    /**
     * Returns the default configuration.
     */
    public CQSEConfig getDefaultConfig() {
        return this.defaultConfig;
    }
    
    // ---------- Runnable interface -------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void run() {
        // Each pass builds the engine from the current config, blocks until an interrupt, and then
        // tears the engine down; the running check decides between a rebuild and an exit.
        while (running) {
            startCQSE();
            synchronized (this) {
                try {
                    // The interrupts from updated and stop end this wait. An interrupt that
                    // arrives while startCQSE is still running leaves the interrupt flag set,
                    // which makes wait throw at once, so that update is not lost.
                    this.wait();
                } catch (InterruptedException ie) {
                    // don't care, we were just kicked
                }
            }
            stopCQSE();
        }
    }

    /**
     * Start the CQSE service.
     */
    private void startCQSE() {
        try {
            initializeCQSE();
        } catch (Exception e) {
            // A failed start is only logged. The thread still waits, and the next update or stop
            // retries the start or ends the loop.
            SystemLogger.error("Exception while initializing CQSE.", e);
        }
    }

    /**
     * Stop the CQSE service.
     */
    private void stopCQSE() {
        if (server != null) {
            try {
                server.stop();
                // Cleared only after a successful stop; if stop throws, the reference is kept.
                server = null;
            } catch (Exception e) {
                SystemLogger.error("Exception while stopping CQSE.", e);
            }
        }

    }

    /**
     * Initialize CQSE.
     * @throws Exception 
     */
    private void initializeCQSE() throws Exception {
        // With both protocols off no engine is built, but the properties are still published so
        // the controller sees the current settings.
        if (!config.isUseHttp() && !config.isUseHttps()) {
            SystemLogger.info("CQSE not started (HTTP and HTTPS disabled)");
            // still publish service properties
            publishServiceProperties();
            return;
        }

        StringBuffer message = new StringBuffer();
        // For example, with only HTTP on port 8080 and the context path /, the log reads "Started
        // CQSE 4.x at port(s) HTTP:8080 on context path /".
        message.append("Started CQSE ").append(version).append(" at port(s)");
        
        // setup servlet container in server
        ServletContainer container = new ServletContainer();
        if (config.isUseHttp()) {
            initializeHttp(container);
            message.append(" HTTP:").append(config.getHttpPort());
        }
        if (config.isUseHttps()) {
            initializeHttps(container);
            message.append(" HTTPS:").append(config.getHttpsPort());
        }
        
        // setup application (cqse only supplies a single application)
        final WebApplication webapp = new WebApplication(config.getContextPath());
        message.append(" on context path ").append(config.getContextPath());

        // setup servlet
        webapp.addServlet(this.dispatcher, "dispatcher", "/*");
        
        // register event listener
        webapp.addEventListener(this.eventDispatcher);
        
        // setup server
        webapp.setDefaultTimeout(config.getSessionTimeout());
        container.addApplication(webapp);
        // Assigned before start, so a start that fails still leaves a server for stopCQSE to stop.
        server = new ServletEngine();
        server.addContainer(container);

        server.start();
        SystemLogger.info(message.toString());
        publishServiceProperties();
    }
    
    /**
     * Initialize the http listener.
     */
    private void initializeHttp(ServletContainer container) throws Exception {
        // Both listeners share the host and keep-alive timeout settings and differ only in port
        // and key material.
        HttpListener httpListener = new HttpListener();
        httpListener.setPort(config.getHttpPort());
        httpListener.setHost(config.getHost());
        httpListener.setHttpKeepAliveTimeout(config.getHttpTimeout());
        
        container.addListener(httpListener);
    }

    /**
     * Initialize the https listener.
     */
    private void initializeHttps(ServletContainer container) throws Exception {
        HttpsListener httpsListener = new HttpsListener();
        httpsListener.setPort(config.getHttpsPort());
        httpsListener.setHost(config.getHost());
        httpsListener.setHttpKeepAliveTimeout(config.getHttpTimeout());

        // Each key store setting is applied only when it is configured; a null value leaves that
        // setter uncalled.
        if (config.getKeystore() != null) {
            httpsListener.setKeyStore(config.getKeystore());
        }

        if (config.getPassword() != null) {
            httpsListener.setKeyStorePass(config.getPassword());
        }

        if (config.getKeyAlias() != null) {
            httpsListener.setKeyAlias(config.getKeyAlias());
        }

        if (config.getKeyPassword() != null) {
            httpsListener.setKeyPass(config.getKeyPassword());
        }
        
        container.addListener(httpsListener);
    }

    private void publishServiceProperties() {
        // The config writes its values into this table, and the controller receives the table as
        // the http service properties.
        final Hashtable<String, Object> props = new Hashtable<String, Object>();
        this.config.setServiceProperties(props);
        this.controller.setProperties(props);
    }
}
