/*
 * Deploys a resource adapter as a connector. init resolves the configured path, unpacks an archive
 * into a working folder when needed, reads META-INF/ra.xml and builds a logger and a class loader
 * over that folder, and it must run before start. start creates the adapter's managed connection
 * factory through that loader, applies its config properties and binds the resulting connection
 * factory in JNDI. stop destroys the tracked connections, unbinds the factory and drops the
 * loader. The class is also the ConnectionManager handed to the factory, so each allocated
 * connection is recorded in a shared list and destroyed when its listener reports a close or an
 * error.
 */
package com.day.j2ee.servletengine;

import com.day.j2ee.config.ConfigException;
import com.day.j2ee.config.ConfigProperty;
import com.day.j2ee.config.ResourceAdapterXml;
import com.day.j2ee.config.ResourceAdapterXmlReader;
import com.day.j2ee.deploy.DeployException;
import com.day.j2ee.server.Server;
import com.day.j2ee.server.ZipExtractor;
import com.day.util.PatternFileFilter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Connector implements com.day.j2ee.deploy.Connector, ConnectionManager {

    private static final String CONNECTOR = "connector";

    /**
     * Assigned by setupLogger during init and null before that; start, stop, the log writer and
     * the connection paths all write to it.
     */
    Logger logger;

    private ClassLoader parentLoader;

    private ServletContainer container;

    private ClassLoader loader;

    private ResourceAdapterXml raXml;

    private File file;

    private File directory;

    private boolean started;

    private final com.day.j2ee.config.Connector config;

    private String label;

    /**
     * Managed connections handed out by allocateConnection and not yet destroyed; changed only
     * while holding this object's lock, so stop and the connection listener agree on which of them
     * destroys each one.
     */
    private List connections = new LinkedList();

    public Connector(com.day.j2ee.config.Connector config) {
        this.config = config;
    }

    public void init(ClassLoader parentLoader, ServletContainer container) throws IOException, ConfigException {
        this.parentLoader = parentLoader;
        this.container = container;

        // Working folder name for an archive: slashes in the JNDI name become underscores, so
        // eis/db unpacks into a folder eis_db under the runtime folder.
        String flatPath = config.getJndiName().replace('/', '_');
        File path = Server.getAbsolutePath(config.getPath());
        if (!path.exists()) {
            throw new IOException("connector " + path + " not found");
        } else if (path.isDirectory()) {
            file = null;
            directory = path;
        } else {
            file = path;
            // unpack connector if necessary
            directory = new File(container.getRuntimeFolder(), flatPath);
            // A folder older than the archive is stale and is removed; if removal fails, a fresh
            // folder under the temp folder, named by the current time in hex, is used so the stale
            // files are not read.
            if (directory.exists() && directory.lastModified() < file.lastModified()) {
                if (!com.day.j2ee.server.Util.rmdir(directory)) {
                    directory = new File(container.getTempFolder(), Long.toHexString(System.currentTimeMillis()));
                }
            }
        }
        if (file != null) {
            extractRAR();
        }
        ResourceAdapterXmlReader reader = new ResourceAdapterXmlReader();
        reader.read(new File(directory, "META-INF/ra.xml"));
        raXml = reader.getRaXml();

        // The logger name comes from getLabel, which caches its first answer, so this has to
        // follow reading ra.xml for the display name to be used.
        setupLogger();
        setupLoader(parentLoader);
    }

    /**
     * setupLoader does nothing while a loader exists; stop clears it, so each start after a stop
     * gets a new class loader.
     */
    private void reinit() {
        setupLoader(parentLoader);
    }

    private void setupLogger() {
        String name = getLabel().replace('.', '_');
        logger = LoggerFactory.getLogger(CONNECTOR + "-" + name);
    }

    /**
     * The classpath is the connector folder itself followed by each .jar file found directly
     * inside it, delegating to the given parent. A URL that cannot be formed is logged and left
     * out instead of failing init.
     */
    private void setupLoader(ClassLoader parentLoader) {
        if (loader == null) {
            // build classpath
            List urlList = new ArrayList();

            // required root folder
            try {
                urlList.add(directory.toURL());
            } catch (MalformedURLException e) {
                logger.warn("Unable to add root folder to loader", e);
            }

            // optional lib folder
            File[] libs = directory.listFiles(new PatternFileFilter("*.jar"));
            if (libs != null) {
                for (int i = 0; i < libs.length; i++) {
                    try {
                        urlList.add(libs[i].toURL());
                    } catch (MalformedURLException e) {
                        logger.warn("Unable to add library " + libs[i], e);
                    }
                }
            }

            // convert to url array
            URL[] urls = new URL[urlList.size()];
            urlList.toArray(urls);

            // build class loader
            loader = new URLClassLoader(urls, parentLoader);

            if (logger.isInfoEnabled()) {
                logger.debug("Classpath of connector:");
                for (int i = 0; i < urls.length; i++) {
                    logger.debug(" - {}", toFilename(urls[i]));
                }
            }
        }
    }

    /**
     * Turns a file URL into a path for logging: on Windows /C:/ra/x.jar becomes \C:\ra\x.jar after
     * the separator swap and then C:\ra\x.jar; where the separator is a slash the path stays
     * unchanged.
     */
    private static final String toFilename(URL url) {
        String filename = url.getFile();
        filename = filename.replace('/', File.separatorChar);
        if (filename.startsWith("\\")) {
            filename = filename.substring(1);
        }
        return filename;
    }

    private void extractRAR() throws IOException {
        File src = file;
        File dst = directory;

        // Unpacks only when the folder is missing or older than the archive, clearing it first so
        // files dropped from the archive do not linger.
        if (!dst.exists() || src.lastModified() > dst.lastModified()) {
            com.day.j2ee.server.Util.clean(dst);
            ZipExtractor.extract(src, dst);
        }
    }

    /**
     * Has no effect while started. started becomes true only after the factory is both created and
     * bound, so a failure at either step leaves the connector stopped and start can be called
     * again.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        logger.debug("Start connector");
        reinit();

        Object cf;
        ClassLoader cl = null;
        try {
            // The adapter's classes are created with the connector loader as thread context
            // loader, and the previous loader is put back in finally even when creation fails.
            cl = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(loader);
            cf = createConnectionFactory();
        } catch (Throwable e) {
            log("Connector unavailable", e);
            return;
        } finally {
            if (cl != null) {
                Thread.currentThread().setContextClassLoader(cl);
            }
        }

        // bind factory

        try {
            InitialContext initCtx = new InitialContext(ServletEngine.DEFAULT_ENVIRONMENT);
            Context ctx = (Context) initCtx.lookup(container.getLabel());
            ctx.bind(getJndiName(), cf);
        } catch (NamingException e) {
            logger.error("Unable to bind connector: {}", e.getMessage());
            return;
        }

        started = true;
    }

    /**
     * Loads the managed connection factory class named in ra.xml through the connector loader and
     * builds it with its no-argument constructor. Each config property from ra.xml is then set,
     * with a runtime configuration property of the same name overriding its value; a property left
     * without a value is skipped. Failures are rethrown as a ResourceException that links the
     * cause.
     */
    private Object createConnectionFactory() throws ResourceException {
        // create managed connection factory
        ManagedConnectionFactory mcf;
        String mcfClassName = raXml.getResourceAdapter().getMcfClass();
        try {
            Class mcfClass = loader.loadClass(mcfClassName);
            mcf = (ManagedConnectionFactory) mcfClass.newInstance();
        } catch (Exception e) {
            ResourceException re =
                new ResourceException("Unable to instantiate managed connection factory class: " + mcfClassName);
            re.setLinkedException(e);
            throw re;
        }

        mcf.setLogWriter(new PrintWriter(new LogWriter(), true));

        // set configuration properties

        try {
            for (Iterator iter = raXml.getResourceAdapter().getConfigProperties().iterator(); iter.hasNext();) {
                ConfigProperty property = (ConfigProperty) iter.next();
                String name = property.getName();
                String type = property.getType();
                String value = property.getValue();

                ConfigProperty runtime = config.getProperty(property.getName());
                if (runtime != null) {
                    value = runtime.getValue();
                }

                if (value != null) {
                    setProperty(mcf, name, type, value);
                }
            }
        } catch (IllegalArgumentException e) {
            ResourceException re =
                new ResourceException("Error while setting properties on managed connection factory class: "
                    + mcfClassName);
            re.setLinkedException(e);
            throw re;
        }

        // create connection factory

        return mcf.createConnectionFactory(this);
    }

    /**
     * Calls the public setter built from the property name: name serverName, type
     * java.lang.Integer and value 5432 lead to setServerName(Integer.valueOf("5432")). The setter
     * must declare exactly the loaded type as its parameter for getMethod to find it, and lookup,
     * access or invocation failures become IllegalArgumentException.
     */
    private static void setProperty(Object target, String name, String type, String value)
            throws IllegalArgumentException {
        String methodName = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);

        Class parameterType;
        try {
            parameterType = Class.forName(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unable to find config property class: " + type);
        }
        Object arg = valueOf(parameterType, value);

        try {
            Method method = target.getClass().getMethod(methodName, new Class[] { parameterType });
            method.invoke(target, new Object[] { arg });
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Unable to access method: " + methodName);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Method does not exist: " + methodName);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Error while invoking " + methodName + ": " + e.getMessage());
        }
    }

    /**
     * Strings pass through unchanged, a Character takes the first char of the value, and any other
     * type needs a public static valueOf(String), so Boolean with true yields Boolean.TRUE.
     */
    private static Object valueOf(Class clazz, String s) {
        if (clazz == String.class) {
            return s;
        } else if (clazz == Character.class) {
            return new Character(s.charAt(0));
        } else {
            try {
                Method method = clazz.getMethod("valueOf", new Class[] { String.class });
                return method.invoke(null, new Object[] { s });
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Unable to access method: " + clazz.getName() + ".valueOf");
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("Method does not exist: " + clazz.getName() + ".valueOf");
            } catch (InvocationTargetException e) {
                throw new IllegalArgumentException("Error while invoking " + clazz.getName() + ".valueOf"
                        + ":" + e.getMessage());
            }
        }
    }

    /**
     * Has no effect when not started. Connections are destroyed first, then the factory is unbound
     * and the loader dropped; an unbind failure is only logged and the connector is still marked
     * stopped.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        logger.debug("Stop connector");

        // disconnect all connections

        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            ManagedConnection mc = (ManagedConnection) iter.next();
            // Removing before destroying means the listener, which destroys only connections it
            // can still remove from the list, will not destroy this one a second time.
            iter.remove();
            destroy(mc);
        }

        // unbind factory

        try {
            InitialContext initCtx = new InitialContext(ServletEngine.DEFAULT_ENVIRONMENT);
            Context ctx = (Context) initCtx.lookup(container.getLabel());
            ctx.unbind(getJndiName());
        } catch (NamingException e) {
            logger.error("Unable to unbind connector: {}", e.getMessage());
        }

        // reset other values

        loader = null;

        started = false;

        System.gc();
    }

    /**
     * The first call fixes the label: the ra.xml display name when one has been read, otherwise
     * the JNDI name.
     */
    public String getLabel() {
        if (label == null) {
            if (raXml != null && raXml.getDisplayName() != null) {
                label = raXml.getDisplayName();
            } else {
                label = config.getJndiName();
            }
        }
        return label;
    }

    public String getJndiName() {
        return config.getJndiName();
    }

    public boolean isStarted() {
        return started;
    }

    public void undeploy() throws DeployException {
        container.removeConnector(this);
    }

    com.day.j2ee.config.Connector getConfig() {
        return config;
    }

    void cleanup() {
        // Only a folder unpacked from an archive is deleted; a connector deployed as a directory
        // is left in place.
        if (file != null && !com.day.j2ee.server.Util.rmdir(directory)) {
            logger.warn("Unable to remove all files in: " + directory);
        }
    }

    /**
     * Logs the error, then follows linked exceptions through ResourceException wrappers, logging
     * each link as a root cause until one is null or not a ResourceException.
     */
    private void log(String message, Throwable throwable) {
        logger.error(message, throwable);
        while (throwable instanceof ResourceException) {
            throwable = ((ResourceException) throwable).getLinkedException();
            if (throwable != null) {
                logger.error("Root cause", throwable);
            } else {
                break;
            }
        }
    }

    /**
     * Logs each written chunk as one info message; once closed, later writes are dropped, and
     * flush has nothing to do.
     */
    class LogWriter extends Writer {

        private boolean closed;

        public void write(char[] cbuf, int off, int len) throws IOException {
            if (!closed) {
                logger.info(new String(cbuf, off, len));
            }
        }

        public void flush() throws IOException {
        }

        public void close() throws IOException {
            if (!closed) {
                closed = true;
            }
        }
    }

    /**
     * Creates a managed connection with no security subject, registers a listener that destroys it
     * on close or error, records it in the list for stop, and returns the connection handle it
     * gives for the request.
     */
    public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info)
            throws ResourceException {
        ManagedConnection mc = mcf.createManagedConnection(null, info);
        mc.addConnectionEventListener(new ConnectionListener());
        synchronized (this) {
            connections.add(mc);
        }
        return mc.getConnection(null, info);
    }

    /**
     * Destroys a managed connection, logging a failure.
     */
    private void destroy(ManagedConnection mc) {
        try {
            mc.destroy();
        } catch (ResourceException e) {
            logger.warn("Unable to destroy connection {}: {}", mc, e.getMessage());
        }
    }

    /**
     * Destroys a managed connection when its connection is closed or fails.
     */
    class ConnectionListener implements ConnectionEventListener {

        public void connectionClosed(ConnectionEvent event) {
            release((ManagedConnection) event.getSource());
        }

        public void connectionErrorOccurred(ConnectionEvent event) {
            release((ManagedConnection) event.getSource());
        }

        public void localTransactionStarted(ConnectionEvent event) {
        }

        public void localTransactionCommitted(ConnectionEvent event) {
        }

        public void localTransactionRolledback(ConnectionEvent event) {
        }

        /**
         * Close and error events both end here. If stop already removed the connection, stop has
         * destroyed it and nothing more is done; otherwise it is removed under the lock and
         * destroyed outside it.
         */
        private void release(ManagedConnection mc) {
            synchronized (Connector.this) {
                if (!connections.remove(mc)) {
                    // already destroyed by stop
                    return;
                }
            }
            destroy(mc);
        }
    }

}
