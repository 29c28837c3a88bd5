package com.day.j2ee.servletengine;

import com.day.j2ee.config.ConfigException;
import com.day.j2ee.config.Container;
import com.day.j2ee.ntlm.NTLMAuthenticationHandler;
import com.day.j2ee.ntlm.NTLMAuthenticator;
import com.day.j2ee.server.Server;
import com.day.smb.netbios.NBException;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The servlet engine runs the servlet containers configured in the
 * <code>servletengine</code> element of server.xml, or the containers added
 * to it.
 */
public class ServletEngine implements Constants {

    /**
     * Loggers with the same name are shared, so the level set on the log4j logger "servletengine"
     * in init also applies here.
     */
    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    /**
     * The JNDI environment of the in-memory naming provider the containers,
     * web applications and connectors bind their objects in.
     */
    public static final Properties DEFAULT_ENVIRONMENT = new Properties();

    static {
        DEFAULT_ENVIRONMENT.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.day.j2ee.jndi.MemoryContextFactory");
    }

    private static final Version VERSION = new Version("Day-Servlet-Engine", "4.1");

    /** the configuration, <code>null</code> if the containers are added */
    private final com.day.j2ee.config.ServletEngine config;

    /** the servlet containers */
    private final List containers = new ArrayList();

    /** the server, saving the configuration */
    private Server server;

    /** the NTLM authenticator the handlers of all requests are built from */
    private NTLMAuthenticator authenticator;

    /** <code>true</code> once the authenticator could not be created */
    private boolean ntlmUnavailable;

    /**
     * A null config means the containers come only from addContainer and init creates none.
     */
    public ServletEngine(com.day.j2ee.config.ServletEngine config) {
        this.config = config;
    }

    /**
     * Creates an engine without configuration, whose containers are added
     * with {@link #addContainer}.
     */
    public ServletEngine() {
        this(null);
    }

    /**
     * Creates the containers of the configuration and applies the command
     * line arguments: <code>-l</code> log level of the servlet engine,
     * <code>-a</code> address and <code>-p</code> port of the first listener,
     * <code>-c</code> directory of a web application served under
     * <code>/</code>, and files (directories or WAR files) served as web
     * applications under their names (ROOT under <code>/</code>).
     *
     * @param args the command line arguments
     * @param server the server, saving the configuration
     * @param parent the parent class loader of the web applications
     */
    public void init(String[] args, Server server, ClassLoader parent)
            throws ConfigException, IOException {
        this.server = server;
        CommandLineArgs cla = CommandLineArgs.parseArgs(args);

        // A -l argument wins over the configured level. Without a configuration, only -l counts,
        // and a null level leaves the log level as it is.
        String level = cla.getLogLevel() != null || config == null ? cla.getLogLevel() : config.getLogLevel();
        if (level != null) {
            org.apache.log4j.Logger.getLogger("servletengine").setLevel(Level.toLevel(level));
        }

        // Containers added before init stay in the list ahead of the configured ones.
        Iterator iter = config != null ? config.getContainers().iterator() : Collections.EMPTY_LIST.iterator();
        while (iter.hasNext()) {
            ServletContainer container = new ServletContainer(this, (Container) iter.next());
            container.init(parent);
            addContainer(container);
        }
        // Without any container there is nothing to apply -a, -p, -c or the files to.
        if (containers.isEmpty()) {
            return;
        }

        // The command line only affects the first container in the list. That may be one added
        // with addContainer before init rather than a configured one.
        ServletContainer container = (ServletContainer) containers.get(0);
        if (container.getListeners().hasNext()) {
            HttpListener listener = container.getListener(0);
            if (cla.getAddress() != null) {
                listener.setHost(cla.getAddress());
            }
            // A port of 0 means -p was not given, so the configured port is kept.
            if (cla.getPort() != 0) {
                listener.setPort(cla.getPort());
            }
        }
        // The -c application is added before the files. A file named ROOT then also asks for "/",
        // and the container decides what happens.
        if (cla.getContextDir() != null) {
            addApplication(container, "/", new File(cla.getContextDir()));
        }
        File[] files = cla.getFiles();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            // "shop.war" and a directory "shop" both map to "/shop". "ROOT.war" and "ROOT" map to
            // "/".
            if (name.endsWith(".war")) {
                name = name.substring(0, name.length() - 4);
            }
            addApplication(container, name.equals("ROOT") ? "/" : "/" + name, files[i]);
        }
    }

    /**
     * Adds a web application to the container, not to the configuration.
     */
    private void addApplication(ServletContainer container, String context, File path)
            throws ConfigException, IOException {
        com.day.j2ee.config.WebApplication webapp = new com.day.j2ee.config.WebApplication();
        webapp.setContext(context);
        // The path is stored absolute, so a relative argument is resolved against the working
        // directory at init.
        webapp.setPath(path.getAbsolutePath());
        webapp.setRunOnStartup(String.valueOf(true));
        container.addApplication(webapp);
    }

    public void addContainer(ServletContainer container) {
        containers.add(container);
    }

    /**
     * Returns the servlet containers of this engine.
     */
    public ServletContainer[] getContainers() {
        // The array is a snapshot, so changing it does not change the engine's containers.
        return (ServletContainer[]) containers.toArray(new ServletContainer[containers.size()]);
    }

    /**
     * Starts the containers.
     *
     * @throws IOException if a container cannot be started
     */
    public void start() throws IOException {
        Iterator iter = containers.iterator();
        while (iter.hasNext()) {
            ((ServletContainer) iter.next()).start();
        }
    }

    /**
     * Stops the containers.
     */
    public void stop() {
        Iterator iter = containers.iterator();
        while (iter.hasNext()) {
            ((ServletContainer) iter.next()).stop();
        }
        // The authenticator is closed only after every container has stopped. This runs under the
        // same lock as createNTLMHandler, so no handler is built from a closed authenticator. A
        // later createNTLMHandler creates a new one.
        synchronized (this) {
            if (authenticator != null) {
                authenticator.close();
                authenticator = null;
            }
        }
    }

    /**
     * Saves the changed configuration (server.xml) through the server.
     */
    public void configChanged() {
        if (server != null) {
            server.configChanged();
        }
    }

    /**
     * Creates the NTLM authentication handler of a client connection, built
     * from the one authenticator of this engine.
     *
     * @return the handler or <code>null</code> if NTLM is not available.
     */
    public synchronized NTLMAuthenticationHandler createNTLMHandler() {
        // A failure is remembered for the life of the engine. Later calls return null without
        // retrying or logging again. The flag is never reset, not even by stop.
        if (authenticator == null && !ntlmUnavailable) {
            try {
                authenticator = new NTLMAuthenticator();
            } catch (NBException e) {
                SEL.warn("NTLM authentication not available: {}", e.getMessage());
                ntlmUnavailable = true;
            } catch (UnknownHostException e) {
                SEL.warn("NTLM authentication not available: {}", e.getMessage());
                ntlmUnavailable = true;
            }
        }
        return authenticator == null ? null : authenticator.createHandler();
    }

    public static Version getVersion() {
        return VERSION;
    }

    /**
     * Name and version of the servlet engine.
     */
    public static class Version {

        private final String name;

        private final String version;

        Version(String name, String version) {
            this.name = name;
            this.version = version;
        }

        /**
         * Returns the value of the Server response header, also the
         * server info of the servlet contexts.
         */
        public String getServerHeader() {
            // For example, name "X" and version "4.1" give "X/4.1".
            return name + "/" + version;
        }
    }
}
