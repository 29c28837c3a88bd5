package com.day.j2ee.servletengine;

import com.day.j2ee.config.ConfigException;
import com.day.j2ee.config.Dispatcher;
import com.day.j2ee.config.ErrorPage;
import com.day.j2ee.config.EventListener;
import com.day.j2ee.config.Filter;
import com.day.j2ee.config.FilterMapping;
import com.day.j2ee.config.MimeMapping;
import com.day.j2ee.config.Param;
import com.day.j2ee.config.ResourceRef;
import com.day.j2ee.config.ServletMapping;
import com.day.j2ee.config.WebXml;
import com.day.j2ee.config.WebXmlReader;
import com.day.j2ee.config.WelcomeFileList;
import com.day.j2ee.deploy.DeployException;
import com.day.j2ee.deploy.StartupFailedException;
import com.day.j2ee.jndi.JavaObjectFactory;
import com.day.j2ee.server.Server;
import com.day.j2ee.server.ZipExtractor;
import com.day.util.IteratorEnumeration;
import com.day.util.PatternFileFilter;
import com.day.util.Text;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.NamingException;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The web application implement the <code>ServletContext</code> interface.
 * It maintains the state and implements all methods of the context as specified
 * in the servlet specification version 2.4.
 */
public class WebApplication implements ServletContext, com.day.j2ee.deploy.WebApplication, Constants {

    /** default logger */
    private static final Logger ENGINE_LOGGER = LoggerFactory.getLogger("servletengine");

    /** WEB-INF directory name */
    private static final String WEB_INF_FOLDER_NAME = "WEB-INF";

    /** default web application config */
    private static final String DEFAULT_WEB_XML = "etc/web.xml";

    /** logger for this application */
    private Logger logger;

    /** if true log on trace level */
    private boolean trace;

    /** server container */
    private ServletContainer container;

    /** absolute web app folder (context_manager/context/WEB-INF) */
    private File webInf;

    /** the parent class loader */
    private ClassLoader parentLoader;

    /** class loader for this ServletContext only */
    private ClassLoader loader;

    /** web xml */
    private WebXml webXml;

    /** servlet map */
    private final ServletMap servletMap = new ServletMap();

    /** filter mapping */
    private final FilterMap filterMap = new FilterMap();

    /** error page status map */
    private final Map errorStatusMap = new HashMap();

    /** error page throwable map */
    private final Map errorThrowableMap = new HashMap();

    /** servlet context attributes */
    private final Map attributes = new ConcurrentHashMap();

    /** map (config => servlet wrapper) of loaded servlets */
    private final Map loadedServlets = new HashMap();

    /** map (config => servlet wrapper) of loaded filters */
    private final Map loadedFilters = new HashMap();

    /** the 'serve files' servlet */
    private final ServletWrapper fileServlet = new FileServlet();

    /** list of registered welcome files */
    String[] welcomeFiles;

    /** label for this web application */
    private String label;

    /** the context name */
    private final String context;

    /** web/war file (if any) */
    private File file;

    /** directory (expanded context_manager) */
    private File directory;

    /** temp directory (context_manager/context/tmp) */
    private File tmp;

    /** web application not (yet) started */
    private static final int NOT_STARTED = 0;

    /** web application starting */
    private static final int STARTING = 1;

    /** web application started */
    private static final int STARTED = 2;

    /** web application stopping */
    private static final int STOPPING = 3;

    /** current state */
    private int state;

    private final Object stateMonitor = new Object();

    /**
     * the config web application config.
     * this can be null if the application was not configured.
     */
    private final com.day.j2ee.config.WebApplication config;

    // whether this is an internal web application
    private boolean internal;

    // event multicaster
    private final EventMulticaster multicaster = new EventMulticaster();

    // properties for the initial context, used to register the JNDI tree
    private Properties jndiEnv;

    // the registered java: JNDI context
    private Context javaCtx;

    /**
     * default timeout
     */
    private Integer defaultTimeout;

    /**
     * Creates a new web application from a configuration object.
     *
     * @param config the configuration
     */
    WebApplication(com.day.j2ee.config.WebApplication config) {
        this(config, false);
    }

    /**
     * Constructor for internal use only.
     *
     * @param config   the configuration
     * @param internal if <code>true</code> this is an internal web application.
     */
    WebApplication(com.day.j2ee.config.WebApplication config, boolean internal) {
        this.config = config;
        this.context = config.getContext();
        this.internal = internal;
    }

    /**
     * Creates a new internal application with the default environment.
     *
     * @param context the context
     */
    public WebApplication(String context) {
        // With no configuration, init() returns early, so an empty 2.4 web.xml and the engine
        // logger are set here to keep the getters usable.
        this.config = null;
        this.context = context;
        this.logger = ENGINE_LOGGER;
        this.webXml = new WebXml(WebXml.Version.V2_4);
    }

    /**
     * Initializes this web application.
     *
     * @param parentLoader the parent classloader
     * @param container    the servlet container
     *
     * @throws IOException            if an error occurs
     * @throws ConfigException        if the web.xml is invalid
     */
    void init(ClassLoader parentLoader, ServletContainer container)
            throws IOException, ConfigException {
        this.parentLoader = parentLoader;
        this.container = container;

        // Applications built from a context string have no configuration. They get no directory,
        // WEB-INF, loader or JNDI context here, only the parent loader and container.
        if (config == null) {
            // nothing to do
            return;
        }

        // Example: context "/shop/admin" gives "_shop_admin", which is used as both the runtime
        // and temp folder name.
        String flatPath = this.context.replace('/', '_');

        // find application path/file
        File path = Server.getAbsolutePath(config.getPath()).getCanonicalFile();
        if (!path.exists()) {
            throw new IOException("web application path " + path + " not found");
        }

        // find expanded application directory
        if (path.isDirectory()) {
            // directory specified
            this.file = null;
            this.directory = path;
        } else {
            // app specified in a file
            this.file = path;
            this.directory = new File(container.getRuntimeFolder(), flatPath);
            // An extracted directory older than the WAR is stale and is removed. If removal fails,
            // a new directory named by the current time in hex is used instead, so the extraction
            // does not mix with old content.
            if (directory.exists() && directory.lastModified() < file.lastModified()) {
                // old directory, remove content
                if (!Util.rmdir(directory)) {
                    // strange & severe: generate random name
                    this.directory = new File(container.getTempFolder(),
                            Long.toHexString(System.currentTimeMillis()));
                }
            }
        }

        // make sure tmp directory exists and is empty
        this.tmp = new File(container.getTempFolder(), flatPath);
        tmp.mkdirs();
        // The temp folder name depends only on the context, so it is emptied on every init, and
        // nothing written there survives a restart.
        Util.clean(tmp);

        // check parent classloader
        if (this.parentLoader == null) {
            this.parentLoader = ClassLoader.getSystemClassLoader();
        }

        // fetch application resources from origin
        if (file != null) {
            extractWAR();
        }

        // setup other state
        this.webInf = new File(directory, WEB_INF_FOLDER_NAME);

        // setup configuration
        WebXmlReader reader = new WebXmlReader();
        // The default web.xml is read into the same reader first, and the application's web.xml is
        // then read on top of it. Internal applications see only their own web.xml.
        if (!isInternal()) {
            // read the default web.xml if no internal web app
            File defaultWebXml = Server.getAbsolutePath(DEFAULT_WEB_XML);
            if (defaultWebXml.exists()) {
                reader.read(defaultWebXml);
            }
        }
        reader.read(new File(webInf, "web.xml"));
        this.webXml = reader.getWebXml();

        // setup internals
        setupLogger();
        setupMappings();
        setupLoader();
        setupWelcomeFiles();

        // setup Java naming
        try {
            jndiEnv = ServletEngine.DEFAULT_ENVIRONMENT;
            InitialContext ctx = new InitialContext(jndiEnv);
            // The application's subtree lives under the container label. comp/env below it is
            // where registerResourceRefs() binds, and enter() pushes this context for the current
            // thread.
            javaCtx = ctx.createSubcontext(container.getLabel() + "/" + getJndiName());
            javaCtx.createSubcontext("comp").createSubcontext("env");
        } catch (NamingException e) {
            // Only the message of the NamingException is carried over into the IOException.
            throw new IOException("Unable to create JNDI subcontext: " + e.getMessage());
        }

        // setup servlet durable attributes
        attributes.put("javax.servlet.context.tempdir", tmp);
    }

    /**
     * Re-initialize the instance
     */
    private void reinit() {
        setupLoader();
    }

    /**
     * Setups this application's logger instance.
     */
    private void setupLogger() {
        String appName = getLabel().replace('.', '_');
        this.logger = LoggerFactory.getLogger("webapp-" + appName);
        trace = logger.isTraceEnabled();
    }

    /**
     * Adds a new servlet to this application.
     *
     * @param servlet    the servlet instance
     * @param name       the servlet name
     * @param urlPattern the url pattern
     */
    public void addServlet(Servlet servlet, String name, String urlPattern) {
        ServletMapping mapping = new ServletMapping();
        mapping.setUrlPattern(urlPattern);
        com.day.j2ee.config.Servlet config = new com.day.j2ee.config.Servlet();
        config.setServletName(name);
        // The servlet is mapped by pattern to a new config carrying only its name, and its
        // environment is stored up front so getServlet() uses the given instance.
        servletMap.put(mapping, config);
        ServletRuntimeEnvironment sre =
                new ServletRuntimeEnvironment(this, config, servlet);
        loadedServlets.put(config, sre);
    }

    /**
     * Setups the servlet-mapping (url patterns => servlet names)
     *
     * @throws IllegalArgumentException if the mapping is not valid
     */
    private void setupMappings() throws IllegalArgumentException {
        Iterator iter = webXml.getServletMappings().iterator();
        while (iter.hasNext()) {
            ServletMapping mapping = (ServletMapping) iter.next();
            com.day.j2ee.config.Servlet servlet =
                    webXml.getServlet(mapping.getServletName());
            // A mapping naming an undefined servlet or filter fails the whole init() with an
            // IllegalArgumentException.
            if (servlet == null) {
                throw new IllegalArgumentException("servlet "
                        + mapping.getServletName() + " not defined");
            }
            servletMap.put(mapping, servlet);
        }

        iter = webXml.getFilterMappings().iterator();
        while (iter.hasNext()) {
            FilterMapping mapping = (FilterMapping) iter.next();
            Filter filter =
                    webXml.getFilter(mapping.getFilterName());
            if (filter == null) {
                throw new IllegalArgumentException("filter "
                        + mapping.getFilterName() + " not defined");
            }
            filterMap.put(mapping, filter);
        }

        // error page map (html status => err page or java trhowable => err page)
        iter = webXml.getErrorPages().iterator();
        while (iter.hasNext()) {
            ErrorPage page = (ErrorPage) iter.next();
            // Pages with an error code go to the status map. All others are keyed by exception
            // class name, and a later entry for the same key replaces an earlier one.
            if (page.getErrorCode() != null) {
                errorStatusMap.put(page.getErrorCode(), page);
            } else {
                errorThrowableMap.put(page.getExceptionType(), page);
            }
        }
    }

    /**
     * Setup the loader for this web application. The classpath is
     * composed by
     * <ol>
     * <li>WEB-INF/classes
     * <li>WEB-INF/lib/*.jar
     * </ol>
     */
    private void setupLoader() {
        List urlList = new ArrayList();

        // WEB-INF/classes
        File classes = new File(webInf, "classes");
        try {
            urlList.add(classes.toURI().toURL());
        } catch (MalformedURLException e) {
            logger.warn("Unable to add WEB-INF/classes to loader", e);
        }

        // WEB-INF/lib/*.jar
        File[] libs = new File(webInf, "lib").listFiles(new PatternFileFilter("*.jar"));
        // listFiles() returns null when WEB-INF/lib is missing, and then only WEB-INF/classes is
        // used.
        if (libs != null) {
            for (int i = 0; i < libs.length; i++) {
                try {
                    urlList.add(libs[i].toURI().toURL());
                } catch (MalformedURLException e) {
                    logger.warn("Unable to add WEB-INF/lib/"
                            + libs[i], e);
                }
            }
        }

        // check class path extensions
        File mfFile = new File(directory, "META-INF/MANIFEST.MF".replace('/', File.separatorChar));
        if (mfFile.exists()) {
            try {
                populateManifestClassPath(mfFile, directory, urlList);
            } catch (IOException e) {
                logger.warn("Unable to load manifest file", e);
            }
        }

        // setup classloader
        URL[] urls = new URL[urlList.size()];
        urlList.toArray(urls);
        loader = new URLClassLoader(urls, parentLoader);

        // debug classpath
        if (logger.isInfoEnabled()) {
            logger.debug("Classpath of web application:");
            for (int i = 0; i < urls.length; i++) {
                logger.debug(" - {}", toFilename(urls[i]));
            }
        }
    }

    /**
     * Copy welcome list from web.xml to internal list
     */
    private void setupWelcomeFiles() {
        WelcomeFileList welcomeFileList = webXml.getWelcomeFileList();
        if (welcomeFileList != null) {
            List welcomeFiles = welcomeFileList.getWelcomeFiles();
            this.welcomeFiles = new String[welcomeFiles.size()];
            welcomeFiles.toArray(this.welcomeFiles);
        } else {
            this.welcomeFiles = new String[0];
        }
    }

    /**
     * Creates listener objects from FQCN and adds them to the
     * list of registered listeners
     */
    private void setupListeners() {
        // Listener classes are loaded and constructed with the application's context loader and
        // JNDI context in place. Each failing listener is logged and skipped, so the others are
        // still registered.
        Object o = null;

        try {
            o = enter();

            Iterator iter = webXml.getListeners().iterator();
            while (iter.hasNext()) {
                EventListener listener = (EventListener) iter.next();

                Class clazz = null;
                try {
                    clazz = getLoader().loadClass(listener.getListenerClass());
                } catch (ClassNotFoundException e) {
                    logger.error("Listener class not found {}", listener.getListenerClass());
                    continue;
                } catch (Throwable e) {
                    logger.error("Unexpected error while loading listener class "
                            + listener.getListenerClass(), e);
                    continue;
                }

                Object obj = null;
                try {
                    obj = clazz.newInstance();
                } catch (InstantiationException e) {
                    logger.error("Unable to instantiate listener {}: {}",
                            listener.getListenerClass(), e.getMessage());
                    continue;
                } catch (IllegalAccessException e) {
                    logger.error("Unable to access listener {}: {}",
                            listener.getListenerClass(), e.getMessage());
                    continue;
                } catch (Throwable e) {
                    logger.error("Unexpected error while instantiating listener "
                            + listener.getListenerClass(), e);
                    continue;
                }

                // register listener instance
                boolean added = multicaster.addListener(obj);
                if (!added) {
                    logger.warn("Listener {} does not expose any listener interface",
                            listener.getListenerClass());
                }
            }
        } finally {
            exit(o);
        }
    }

    /**
     * Registers a listener programmatically
     *
     * @param listener the listener
     */
    public void addEventListener(java.util.EventListener listener) {
        multicaster.addListener(listener);
    }

    /**
     * registers resource references in the web.xml in JNDI tree.
     */
    private void registerResourceRefs() {
        Iterator iter = webXml.getResourceRefs().iterator();
        while (iter.hasNext()) {
            ResourceRef resourceRef = (ResourceRef) iter.next();
            String refName = resourceRef.getName();

            try {
                // A link is bound rather than the resource itself, so each lookup follows the link
                // to the container-wide name.
                LinkRef link = new LinkRef(container.resolvePath(refName));
                javaCtx.bind("comp/env/" + refName, link);
            } catch (NamingException e) {
                logger.warn("Unable to bind referenced resource {}: {}",
                        refName, e.getMessage());
            }
        }
    }

    /**
     * unbinds entries set up by the call to {@link #registerResourceRefs}
     */
    private void unregisterResourceRefs() {
        Iterator iter = webXml.getResourceRefs().iterator();
        while (iter.hasNext()) {
            ResourceRef resourceRef = (ResourceRef) iter.next();
            try {
                javaCtx.unbind("comp/env/" + resourceRef.getName());
            } catch (NamingException e) {
                logger.warn("Unable to unbind reference resource {}",
                        resourceRef.getName(), e);
            }
        }
    }

    /**
     * Determines the name of the JNDI subcontext of this web application,
     * derived from the context path.
     *
     * @return the unique jndi name
     */
    private String getJndiName() {
        // Example: context "/shop" gives "webapp__shop". Contexts that differ only in '/' versus
        // '_' map to the same name.
        return "webapp_" + context.replace('/', '_');
    }

    /**
     * Populates the list with the values from a class-path extension
     * defined in a MANIFEST.MF.
     *
     * @param mfFile    the manifest file.
     * @param parentDir an absolute parent path that might be used in case
     *                  the class-path extension is relative.
     * @param urlList   the URL list
     * @throws IOException if the manifest cannot be loaded
     */
    private void populateManifestClassPath(File mfFile, File parentDir, List urlList)
            throws IOException {
        Manifest mf = loadManifest(mfFile);
        Attributes attr = mf.getMainAttributes();
        String cpValue = attr.getValue(Attributes.Name.CLASS_PATH);
        if (cpValue != null) {
            // Class-Path entries are split on single spaces. Relative entries resolve against the
            // application directory, not META-INF: "lib/a.jar" becomes directory/lib/a.jar. A
            // failing entry is logged and skipped.
            String[] cpEntries = Text.split(cpValue, ' ');
            for (int i = 0; i < cpEntries.length; i++) {
                File cpEntry = new File(cpEntries[i].replace('/', File.separatorChar));
                if (!cpEntry.isAbsolute()) {
                    cpEntry = new File(parentDir, cpEntry.getPath());
                }
                try {
                    urlList.add(cpEntry.getCanonicalFile().toURI().toURL());
                } catch (IOException ex) {
                    logger.warn("Unable to add '{}' to loader", cpEntries[i], ex);
                }
            }
        }
    }

    /**
     * Returns the servlet wrapper object that wraps the servlet described
     * by the servlet-mapping s.
     *
     * @param config the servlet mapping
     * @return the wrapper object, or <code>null</code> if the servlet is
     *         not available.
     */
    private ServletWrapper getServlet(com.day.j2ee.config.Servlet config) {
        // Lazy creation and caching run under the same lock as setState(). This means a servlet is
        // never created while the application is starting or stopping, and two requests cannot
        // create the same servlet twice.
        synchronized (stateMonitor) {
            // don't load servlets if currently not started
            if (state != STARTED) {
                // Returns null during STARTING, so requests that arrive before start() finishes
                // get no servlet. Startup servlets are created by loadStartupServlets() directly,
                // not through this method.
                return null;
            }
            ServletRuntimeEnvironment sre = (ServletRuntimeEnvironment)
                    loadedServlets.get(config);
            if (sre == null) {
                // not loaded, create & init servlet
                sre = createRuntimeEnvironment(config);
                loadedServlets.put(config, sre);
            }

            try {
                // auto init
                if (sre.getServlet() == null) {
                    return null;
                }
                return sre;
            } catch (ServletException e) {
                log(MessageFormat.format("Servlet ''{0}'' threw exception",
                        config.getServletName()), e);
                return null;
            }
        }
    }

    /**
     * Creates an runtime environment object for a servlet accoring to the
     * servlet config passed as the argument. If the servlet is a JSP servit
     * will return an JSP runtime environment.
     *
     * @param config the servlet config
     * @return the runtime environment object
     */
    private ServletRuntimeEnvironment createRuntimeEnvironment(com.day.j2ee.config.Servlet config) {
        if (config.getJspFile() != null) {
            return new JspRuntimeEnvironment(this, config);
        }
        return new ServletRuntimeEnvironment(this, config);
    }

    /**
     * Returns the servlet filter for the filter config.
     *
     * @param config the filter configuration
     * @return the filter
     */
    private javax.servlet.Filter getFilter(com.day.j2ee.config.Filter config) {
        FilterRuntimeEnvironment env = (FilterRuntimeEnvironment) loadedFilters.get(config);
        return env != null ? env.getFilter(): null;
    }

    /**
     * Extracts the WAR file into the temp directory if the destination
     * does not exist or is out of date. Out of date means: the WAR file
     * has changed and the temp directory does not.
     *
     * @throws IOException if en error occurs while uncompressing
     */
    private void extractWAR() throws IOException {
        File src = file;
        File dst = directory;
        // Extraction is skipped when the directory exists and is at least as new as the WAR, so a
        // restart reuses the previous extraction.
        if (!dst.exists() || src.lastModified() > dst.lastModified()) {
            Util.clean(dst);
            ZipExtractor.extract(src, dst);
        }
    }

    /**
     * Loads a manifest from a manifest file. this method does the same
     * as <code>new Manifest(new FileInputStream(file))</code> but makes sure
     * that the stream instance is closed in case of an error.
     *
     * @param mfFile the manifest file
     * @return the <code>Manifest</code> instance
     * @throws IOException if the manifest cannot be loaded.
     */
    private Manifest loadManifest(File mfFile) throws IOException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(mfFile));
            return new Manifest(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Creates a request dispatcher for this context.
     *
     * @param relativePath path relative to the context's path
     * @return the new <code>RequestDispatcher</code> instance for this
     *         context.
     *
     * @see ServletContext#getRequestDispatcher(String)
     */
    public RequestDispatcherImpl createRequestDispatcher(String relativePath) {
        // prepend context path to path
        String fullPath = getContextPath() + relativePath;
        // Example: context "/shop" and path "/cart" give "/shop/cart", while the root context
        // gives "/cart".
        return new RequestDispatcherImpl(container, fullPath);
    }

    /**
     * Starts the web application and invokes the context initialization listener.
     */
    public void start() throws StartupFailedException {
        synchronized (this) {
            // already started ?
            if (!setState(NOT_STARTED, STARTING)) {
                return;
            }


            // starting failed -> back to not yet started
            int newState = NOT_STARTED;
            try {
                logger.debug("Start web application");

                // check if there are servlets to be initialized
                Iterator iter = loadedServlets.values().iterator();
                while (iter.hasNext()) {
                    ServletRuntimeEnvironment sre = (ServletRuntimeEnvironment) iter.next();
                    try {
                        sre.init();
                    } catch (ServletException e) {
                        log(MessageFormat.format("Servlet ''{0}'' threw exception",
                                sre.getServletName()), e);
                    }
                }

                // check if full application is supposed to be started
                if (webInf != null) {
                    // stop() sets the loader to null, so every start builds a fresh class loader
                    // from WEB-INF before any listener, filter or startup servlet is loaded.
                    reinit();


                    // register referenced resources
                    registerResourceRefs();

                    // register event listeners passed in web.xml
                    setupListeners();

                    // signal application start
                    try {
                        contextInitialized(new ServletContextEvent(this));
                    } catch (RuntimeException e) {
                        throw new StartupFailedException("A context listener threw an unchecked exception.", e);
                    }

                    // load filters
                    loadFilters();

                    // load startup servlets
                    loadStartupServlets();
                }

            } catch (Throwable e) {
                // drop the listeners and references of this start, a retry sets them up again
                multicaster.clear();
                if (webInf != null) {
                    unregisterResourceRefs();
                }
                // A failed start returns the state to NOT_STARTED rather than leaving it STARTING,
                // so start() can be called again. The listeners and references were cleared above,
                // so a retry registers them only once.
                setState(STARTING, newState);
                throw e;
            }
            newState = STARTED;
            setState(STARTING, newState);
        }

    }

    /**
     * Instantiates and starts the filters configured in the web.xml.
     */
    private void loadFilters() {
        Iterator iter = webXml.getFilters().iterator();
        while (iter.hasNext()) {
            com.day.j2ee.config.Filter config = (com.day.j2ee.config.Filter) iter.next();
            try {
                FilterRuntimeEnvironment env =
                        new FilterRuntimeEnvironment(this, config);
                env.start();
                loadedFilters.put(config, env);
            } catch (ServletException e) {
                log(MessageFormat.format("Filter ''{0}'' threw exception",
                        config.getFilterName()), e);
            }
        }
    }

    /**
     * Instantiates the servlets configured to be loaded on startup.
     */
    private void loadStartupServlets() {
        // The TreeMap orders load-on-startup levels ascending, while servlets of equal level keep
        // their web.xml order. Absent or negative levels are skipped here and loaded lazily on
        // first request.
        TreeMap startupServlets = new TreeMap();
        {
            // gather servlets configured to be loaded on startup
            Iterator iter = webXml.getServlets().iterator();
            while (iter.hasNext()) {
                com.day.j2ee.config.Servlet servlet =
                        (com.day.j2ee.config.Servlet) iter.next();
                Integer level = servlet.getLoadOnStartupInt();
                if (level != null && level.intValue() >= 0) {
                    List levelServlets = (List) startupServlets.get(level);
                    if (levelServlets == null) {
                        levelServlets = new ArrayList();
                        startupServlets.put(level, levelServlets);
                    }
                    levelServlets.add(servlet);
                }
            }
        }

        // load servlets ordered by startup level
        Iterator iter = startupServlets.values().iterator();
        while (iter.hasNext()) {
            List levelServlets = (List) iter.next();
            Iterator iter2 = levelServlets.iterator();
            while (iter2.hasNext()) {
                com.day.j2ee.config.Servlet servlet =
                        (com.day.j2ee.config.Servlet) iter2.next();
                try {
                    // create servlet instance
                    ServletRuntimeEnvironment env = createRuntimeEnvironment(servlet);
                    // Stored before init, so even when init throws, a later getServlet() finds
                    // this environment instead of creating a second one.
                    loadedServlets.put(servlet, env);
                    // init servlet
                    env.init();
                } catch (ServletException e) {
                    log("Startup servlet unavailable: "
                            + servlet.getServletName(), e);
                }
            }
        }
    }

    /**
     * Stops the web application and all servlets. This withstands actions
     * of the <code>destroy()</code> methods of the servlets but afterwards
     * invalidates all sessions and the servlet context, clears all attributes
     * but the temp dir.
     * sets up the application for reinitialization.
     */
    public void stop() {
        // already stopped ?
        if (!setState(STARTED, STOPPING)) {
            return;
        }

        try {
            synchronized (this) {
                logger.debug("Stop + application");

                // servlets are always destroyed.
                Iterator iter = loadedServlets.values().iterator();
                while (iter.hasNext()) {
                    ServletRuntimeEnvironment sre = (ServletRuntimeEnvironment) iter.next();
                    sre.destroy();
                }

                iter = loadedFilters.values().iterator();
                while (iter.hasNext()) {
                    FilterRuntimeEnvironment fre = (FilterRuntimeEnvironment) iter.next();
                    fre.stop();
                }

                // invalidate sessions
                container.getSessionManager().invalidateSessions(this);

                // signal application shutdown
                contextDestroyed(new ServletContextEvent(this));

                // clear attributes, but the durable temp dir
                attributes.clear();
                if (tmp != null) {
                    attributes.put("javax.servlet.context.tempdir", tmp);
                }

                // clear old state
                WeakReference ref = new WeakReference(loader);
                loadedServlets.clear();
                loadedFilters.clear();
                multicaster.clear();
                loader = null;

                // wait a bit to allow thread stop
                Thread.yield();
                // and dereference to prevent ocassional memory leaks
                System.gc();

                // The weak reference was taken before the strong references were dropped. After
                // the gc hint, a non-null value means something still holds the old loader. Only
                // then is it worth scanning threads whose context loader is that loader.
                ClassLoader loader = (ClassLoader) ref.get();
                if (loader != null && !isInternal()) {
                    // check if there are still active threads
                    String[] activeThreads = getActiveThreads(loader);
                    for (int i = 0; i < activeThreads.length; i++) {
                        logger.warn("Thread still active after stop request: '"
                                + activeThreads[i] + "'");
                    }
                }

                // unregister referenced resources
                if (webInf != null) {
                    unregisterResourceRefs();
                }
            }
        } finally {
            setState(STOPPING, NOT_STARTED);
        }
    }

    /**
     * Sets the application state.
     *
     * @param oldState the current state. must be equal to <code>state</code>
     *                 otherwise the state will not be set.
     * @param newState the new state to be assumed.
     * @return <code>true</code> if the change succeeded.
     */
    private boolean setState(int oldState, int newState) {
        synchronized (stateMonitor) {
            if (this.state != oldState) {
                return false;
            }
            this.state = newState;
            return true;
        }
    }

    /**
     * Returns the names of all alive threads whose context class loader
     * is the given class loader.
     *
     * @param cl the known class loader
     * @return array of Strings
     */
    private static String[] getActiveThreads(ClassLoader cl) {
        ArrayList list = new ArrayList();
        // get system root thread group
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        while (g.getParent() != null) {
            g = g.getParent();
        }
        // activeCount() is only an estimate, and enumerate() silently drops threads that do not
        // fit. Doubling the array leaves room for threads started between the two calls.
        Thread[] threads = new Thread[g.activeCount() * 2];
        int activeCount = g.enumerate(threads);
        for (int i = 0; i < activeCount; i++) {
            Thread thread = threads[i];
            if (thread.getContextClassLoader() == cl && thread.isAlive()) {
                list.add(thread.getName());
            }
        }
        String[] result = new String[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Sets whether this application is started at startup
     *
     * @param runOnStartup true or false
     */
    public void setRunOnStartup(String runOnStartup) {
        config.setRunOnStartup(runOnStartup);
    }

    /**
     * Returns the label for this web application based on the given
     * context path.
     *
     * @return label for this web application
     */
    public String getLabel() {
        // Cached on first call. init() reads web.xml before setupLogger() asks, so a display-name
        // wins; otherwise "/shop" gives "shop". setupLogger() then turns "my.app" into the logger
        // name "webapp-my_app".
        if (label == null) {
            if (webXml != null && webXml.getDisplayName() != null) {
                label = webXml.getDisplayName();
            } else {
                label = context;
                if (label.startsWith("/")) {
                    label = label.substring(1);
                }
            }
        }
        return label;
    }

    /**
     * Returns the context path that was used to define this web application
     * when it was created.
     *
     * @return the context path
     */
    public String getContext() {
        return context;
    }

    /**
     * Returns flag determining if this is an internal application.
     *
     * @return <code>true</code> if this is an internal application;
     *         <code>false</code> otherwise.
     */
    public boolean isInternal() {
        return internal;
    }

    /**
     * Returns true if the web application is started
     *
     * @return true if the web application is started
     */
    public boolean isStarted() {
        return state == STARTED;
    }

    /**
     * Returns whether this application has the runOnStartup flag set to
     * <em>true</em>.
     *
     * @return the value of the runOnStartup flag
     */
    String getRunOnStartup() {
        // Applications without a configuration always report "true".
        return config == null ? "true" : config.getRunOnStartup();
    }

    /**
     * Undeploys this web application.
     *
     * @throws DeployException if the application cannot be undeployed.
     */
    public void undeploy() throws DeployException {
        if (isInternal()) {
            throw new DeployException("Internal applications may not be undeployed.");
        }
        container.removeApplication(this);
    }

    /**
     * Triggers a configuration save.
     */
    public void saveConfig() {
        configChanged();
    }

    /**
     * Informs the container that this web application's configuration has
     * been modified.
     */
    public void configChanged() {
        container.configChanged();
    }

    /**
     * Cleans up the expanded directory when the application is removed.
     */
    void cleanup() {
        // only remove extracted content if application was loaded from
        // a war file.
        if (file != null && directory.exists()) {
            // Extracted content is removed only for WAR-based applications. A directory given
            // directly is never deleted.
            long lastModified = directory.lastModified();
            if (!Util.rmdir(directory)) {
                logger.warn("Unable to remove all files in: " + directory);
                // Deleting entries changes the directory's timestamp. Restoring it keeps the
                // comparison with the WAR file in init() and extractWAR() based on the time of
                // extraction.
                directory.setLastModified(lastModified);
            }
        }

        // unregister JNDI tree
        if (javaCtx != null) {
            try {
                InitialContext ctx = new InitialContext(jndiEnv);
                ctx.destroySubcontext(container.getLabel() + "/" + getJndiName());
            } catch (NamingException e) {
                logger.warn("Unable to destroy subcontext: " + e.getMessage());
            }
        }
    }

    /////////////////////////////////////////////////////// [ ServletMapping ] //

    /**
     * map a URI to a servlet
     */
    public ServletWrapper map(URLPath urlPath) {
        com.day.j2ee.config.Servlet config = servletMap.map(urlPath);
        if (config != null) {
            // A mapped servlet that is unavailable, or an application not started, yields null
            // here rather than falling back to file serving.
            return getServlet(config);
        }
        // file serving
        urlPath.setServletPath(urlPath.getRemaining());

        return fileServlet;
    }

    /**
     * {@inheritDoc}
     */
    public String getContextPath() {
        // The root context "/" is reported as "", so that prefixing it to a path that starts with
        // "/" does not produce "//x".
        return this.context.equals("/") ? "" : this.context;
    }
    
    ////////////////////////////////////////////////////// [ ServletContext ] //
    

    /**
     * Returns a <code>ServletContext</code> object that corresponds to a
     * specified local path on the server.
     */
    public ServletContext getContext(String uripath) {
        if (trace) {
            logger.trace("getContext({})", uripath);
        }
        return container.map(new URLPath(uripath));
    }

    /**
     * Returns the major version of the Java Servlet API that this servlet
     * container supports. All implementations that comply with Version 2.4
     * must have this method return the integer 2.
     *
     * @return 2
     */
    public int getMajorVersion() {
        return 2;
    }

    /**
     * Returns the minor version of the Java Servlet API that this servlet
     * container supports. All implementations that comply with Version 2.4
     * must have this method return the integer 4.
     *
     * @return 4
     */
    public int getMinorVersion() {
        return 4;
    }

    /**
     * Returns the MIME type of the specified file.
     */
    public String getMimeType(String file) {
        if (trace) {
            logger.trace("getMimeType({})", file);
        }
        String mimeType = null;

        // get extension
        int index = file.lastIndexOf('.');
        if (index != -1) {
            // Only the text after the last dot counts: "a.tar.gz" looks up "gz". A name without a
            // dot yields null.
            String extension = file.substring(index + 1);
            // lookup mime mapping
            MimeMapping mapping = webXml.getMimeMapping(extension);
            if (mapping != null) {
                mimeType = mapping.getMimeType();
            }
        }
        return mimeType;
    }

    /**
     * Returns a URL to the resource that is mapped to a specified path.
     */
    public URL getResource(String path)
            throws MalformedURLException {
        if (trace) {
            logger.trace("getResource({})", path);
        }
        File resource = getFileResource(path, true);
        if (resource == null) {
            // all the screening already done, so no file
            return null;
        }
        // return the url
        return fileToURL(resource);
    }

    /**
     * Returns a <code>File</code> to the resource that is mapped to a
     * specified path.
     *
     * @param path path to the resource
     * @param includeWebInf if <code>true</code> files in the WEB-INF folder
     * can be accessed.
     */
    File getFileResource(String path, boolean includeWebInf)
            throws MalformedURLException {
        // preprocess path (normalize, convert etc.)
        path = path.replace(File.separatorChar, '/');
        if (!path.startsWith("/")) {
            throw new MalformedURLException("path must begin with a '/'");
        }

        // get absolute filename relative to webapp directory
        String osPath = path.substring(1).replace('/', File.separatorChar);
        File resource;
        try {
            // Canonicalising resolves ".." segments and links before the ancestor checks below, so
            // "/a/../../x" is tested by where it really points.
            resource = new File(directory, osPath).getCanonicalFile();
        } catch (IOException e) {
            // ignore - canonical always succeeds, only theoretically possible
            // that if resource is not in tree, this throws an IOException
            logger.warn("Unable to get canonical file for {}", path, e);
            return null;
        }

        // get pointer to resource and do some tests
        if (!resource.exists()) {
            logger.debug("Resource {} does not exist", resource.getPath());
            return null;
        }
        if (!resource.isFile()) {
            logger.debug("Resource {} is not a file", resource.getPath());
            return null;
        }
        if (!resource.canRead()) {
            logger.debug("Resource {} is not readable", resource.getPath());
            return null;
        }
        // the following check should be useless any more
        if (!isAncestorOf(directory, resource)) {
            logger.debug("Resource {} lies outside document root", resource.getPath());
            return null;
        }
        // warning: there is actually a slight chance that WEB-INF is not
        // set and leads to a NPE... normally doesn't happen
        if (!includeWebInf && isAncestorOf(webInf, resource)) {
            logger.debug("Resource {} lies inside WEB-INF folder", resource.getPath());
            return null;
        }
        return resource;
    }

    /**
     * Converts a file into an url (Util method).
     *
     * @param file the file
     *
     * @return file url
     *
     * @throws MalformedURLException if the url cannot be created
     */
    static URL fileToURL(File file)
            throws MalformedURLException {
        URL u = file.toURI().toURL();
        // The URL is rebuilt with ResourceURLStreamHandler, so opening it goes through that
        // handler rather than the default file handler.
        return new URL("file", null, -1, u.getFile(), new ResourceURLStreamHandler());
    }

    /**
     * Checks whether the given file object lies somewhere beneath the
     * given directory (Util method).
     *
     * @param directory the directory
     * @param file      the file
     *
     * @return <code>true</code> if the file lies beneath the directory;
     *         <code>false</code> otherwise.
     */
    private static boolean isAncestorOf(File directory, File file) {
        // browse up the tree and look for the directory
        for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile()) {
            // File.equals compares path names, not file identity, so this only matches when the
            // directory is given in the same form as the canonical file.
            if (directory.equals(parent)) {
                // we reached the directory -> it is an ancestor
                return true;
            }
        }
        // dir is not an ancestor of file
        return false;
    }

    /**
     * Returns a <code>ByteStream</code> object of <code>ServletInputStream</code>
     * object that has the named resource content.
     *
     * @param path resource path
     * @return <code>InputStream</code> object filled with the resource content.
     */
    public InputStream getResourceAsStream(String path) {
        if (trace) {
            logger.trace("getResourceAsStream({})", path);
        }
        path = path.replace(File.separatorChar, '/');
        try {
            // Any failure to build the URL or open the stream is swallowed and reported as null,
            // the same as a missing resource.
            URL url = getResource(path);
            if (url == null) {
                return null;
            }
            return url.openStream();
        } catch (MalformedURLException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        }
        return null;
    }

    /**
     * Returns a directory-like listing of all the paths to resources
     * within the web application whose longest sub-path matches the
     * supplied path argument. Paths indicating subdirectory paths
     * end with a '/'
     *
     * @param path partial path used to match the resources
     * @return a set containing all the paths to resources and directories
     *         which match the specified path
     */
    public Set getResourcePaths(String path) {
        if (trace) {
            logger.trace("getResourcePaths({})", path);
        }

        if (!path.startsWith("/")) {
            logger.warn("path not starting with a '/', ignored");
            return null;
        }
        if (!path.endsWith("/")) {
            // Example: "/WEB-INF" becomes "/WEB-INF/" and yields entries such as "/WEB-INF/lib/"
            // and "/WEB-INF/web.xml".
            path += "/";
        }
        String osPath = path.substring(1).replace('/', File.separatorChar);
        File parent = new File(directory, osPath);
        String[] names = parent.list();
        // list() returns null for a missing path or a plain file, and such paths yield an empty
        // set. Only a path without a leading "/" yields null.
        if (names == null) {
            names = new String[0];
        }
        Set entries = new HashSet();
        for (int i = 0; i < names.length; i++) {
            if (new File(parent, names[i]).isDirectory()) {
                entries.add(path + names[i] + '/');
            } else {
                entries.add(path + names[i]);
            }
        }
        return entries;
    }

    /**
     * Returns a <code>RequestDispatcher</code> object that acts as a
     * wrapper for the resource located at the given path.
     *
     * @param relativePath relative path to the resource
     * @return RequestDispatcher
     * @see ServletContext#getRequestDispatcher(String)
     */
    public RequestDispatcher getRequestDispatcher(String relativePath) {
        if (trace) {
            logger.trace("getRequestDispatcher({})", relativePath);
        }
        return createRequestDispatcher(relativePath);
    }

    /**
     * Returns a <code>RequestDispatcher</code> object that acts as a
     * wrapper for the named servlet.
     *
     * @param name name of the servlet
     * @return RequestDispatcher object
     * @see ServletContext#getNamedDispatcher(java.lang.String)
     */
    public RequestDispatcher getNamedDispatcher(String name) {
        if (trace) {
            logger.trace("getNamedDispatcher({})", name);
        }

        // HTTP specific
        com.day.j2ee.config.Servlet config = webXml.getServlet(name);
        if (config == null) {
            return null;
        }

        ServletWrapper servlet = getServlet(config);
        if (servlet == null) {
            return null;
        }

        return new RequestDispatcherImpl(container, this, servlet);
    }

    /**
     * Not implemented.
     *
     * @param name the servlet name, ignored
     * @return <code>null</code>
     * @throws ServletException never
     * @see javax.servlet.ServletContext#getServlet(String)
     * the servlet specification prohibits to implement this feature.
     */
    public Servlet getServlet(String name)
            throws ServletException {
        if (trace) {
            logger.trace("getServlet({})", name);
        }
        return null;
    }

    /**
     * Not implemented. the servlet specification prohibits to implement
     * this feature.
     *
     * @return an empty enumeration
     * @see javax.servlet.ServletContext#getServlets()
     */
    public Enumeration getServlets() {
        if (trace) {
            logger.trace("getServlets");
        }
        return new Vector().elements();
    }

    /**
     * Not implemented. the servlet specification prohibits to implement this
     * feature.
     *
     * @return an empty enumeration
     * @see javax.servlet.ServletContext#getServletNames()
     */
    public Enumeration getServletNames() {
        if (trace) {
            logger.trace("getServletNames");
        }
        return new Vector().elements();
    }

    /**
     * Returns the name of this web application corresponding to what is
     * assigned in the <code>web.xml</code> as display name.
     */
    public String getServletContextName() {
        if (trace) {
            logger.trace("getServletContextName");
        }
        return webXml.getDisplayName();
    }

    /**
     * Writes a message to the servlet log.
     *
     * @param msg the message
     */
    public void log(String msg) {
        logger.info("log({})", msg);
    }

    /**
     * Writes a servlet exception stack trace and an additional message to the
     * servlet log.
     *
     * @param exception the exception to be logged.
     * @param msg       the message
     */
    public void log(Exception exception, String msg) {
        log(msg, exception);
    }

    /**
     * Writes an exception stack trace and an additional message to the
     * servlet log.
     *
     * @param message   the message
     * @param throwable the throable to be logged.
     */
    public void log(String message, Throwable throwable) {
        if (trace) {
            logger.trace("log({},{})", message, throwable);
        }
        logger.error(message, throwable);

        // if we have a ServletException we log each root cause
        while (throwable instanceof ServletException) {
            throwable = ((ServletException) throwable).getRootCause();
            if (throwable == null) {
                break;
            }
            logger.error("Root cause", throwable);
        }
    }

    /**
     * Returns the absolute local filesystem path.
     *
     * @param path path to the resource
     * @return real path
     */
    public String getRealPath(String path) {
        if (trace) {
            logger.trace("getRealPath({})", path);
        }
        // convert to OS dependent path
        String osPath = path.replace('/', File.separatorChar);
        // Example: "/a/b" resolves to directory/a/b. The path is not canonicalised or checked for
        // existence.
        if (osPath.startsWith(File.separator)) {
            osPath = osPath.substring(1);
        }
        return new File(directory, osPath).getPath();
    }

    /**
     * Returns the name and version of the servlet container that serves
     * this servlet context.
     *
     * @return server info
     */
    public String getServerInfo() {
        if (trace) {
            logger.trace("getServerInfo");
        }
        return ServletEngine.getVersion().getServerHeader();
    }

    /**
     * Returns a <code>String</code> object containing the value of the
     * named context-wide initialization parameter, or <code>null</code> if the
     * parameter does not exist.
     *
     * @param name parameter name
     * @return initialization param value
     */
    public String getInitParameter(String name) {
        if (trace) {
            logger.trace("getInitParameter({})", name);
        }
        Param contextParam = webXml.getContextParam(name);
        if (contextParam != null) {
            return contextParam.getParamValue();
        }
        return null;
    }

    /**
     * Returns the names of the context's initialization parameters as an
     * <code>Enumeration</code> of <code>String</code> objects, or an empty
     * <code>Enumeration</code> if the context has no initialization parameters.
     *
     * @return an enumeration of the context parameter names
     */
    public Enumeration getInitParameterNames() {
        if (trace) {
            logger.trace("getInitParameterNames");
        }
        return new IteratorEnumeration(webXml.contextParamNames());
    }

    /**
     * Returns the servlet container attribute with the given name, or null
     * if there is no attribute by that name. An attribute allows a servlet
     * container to give the servlet additional information not already provided
     * by this interface.
     *
     * @param name name of the attribute
     * @return attribute object or <code>null</code> if it doesnot exist
     */
    public Object getAttribute(String name) {
        if (trace) {
            logger.trace("getAttribute({})", name);
        }
        return attributes.get(name);
    }

    /**
     * Returns an Enumeration containing the attribute names available
     * within this servlet context. Use the {@link #getAttribute} method with
     * an attribute name to get the value of an attribute.
     *
     * @return an enumeration of attribute names
     */
    public Enumeration getAttributeNames() {
        if (trace) {
            logger.trace("getAttributeNames");
        }
        return new IteratorEnumeration(attributes.keySet().iterator());
    }

    /**
     * Binds an object to a given attribute name in this servlet context.
     * If the name specified is already used for an attribute, this method
     * will remove the old attribute and bind the name to the new attribute.
     * Containers do not need to pass information in attributes to other servlet
     * containers within a Distributed Servlet container. Attributes cannot be
     * placed into the <code>ServletContext</code> from a <code>RequestDispatcher</code> call
     * @param name  a <code>String</code> specifying the name of the attribute
     * @param value an <code>Object</code> representing the attribute to be bound
     */
    public void setAttribute(String name, Object value) {
        if (trace) {
            logger.trace("setAttribute({},{})", name, value);
        }

        // check for special attributes
        if (name.equals("javax.servlet.context.tempdir")) {
            logger.warn("attribute setting of '{}' ignored", name);
            return;
        }

        // check for null value
        if (value == null) {
            removeAttribute(name);
        } else {
            // A null value was already diverted to removeAttribute() above, because
            // ConcurrentHashMap rejects null values. On replacement the event carries the old
            // value, as the servlet specification defines for attributeReplaced.
            Object old = attributes.put(name, value);
            if (old != null) {
                contextAttributeReplaced(new ServletContextAttributeEvent(this, name, old));
            } else {
                contextAttributeAdded(new ServletContextAttributeEvent(this, name, value));
            }
        }
    }

    /**
     * Removes the attribute with the given name from
     * the servlet context. After removal, subsequent calls to
     * {@link #getAttribute} to retrieve the attribute's value
     * will return <code>null</code>.
     * <p/>
     * If listeners are configured on the <code>ServletContext</code> the
     * container notifies them accordingly.
     *
     * @param name a <code>String</code> specifying the name of the attribute
     */
    public void removeAttribute(String name) {
        if (trace) {
            logger.trace("removeAttribute({})", name);
        }

        // check for special attributes
        if (name.equals("javax.servlet.context.tempdir")) {
            logger.warn("attribute removal of '{}' ignored", name);
            return;
        }

        // Remove the attribute from the servlet context
        Object value = attributes.remove(name);
        if (value != null) {
            // Notify the listeners
            ServletContextAttributeEvent event =
                    new ServletContextAttributeEvent(this, name, value);
            contextAttributeRemoved(event);
        }
    }

    /**
     * Returns the default timeout for a session.
     * @return session timeout
     */
    public Integer getDefaultTimeout() {
        // Cached after the first lookup, so later web.xml changes do not apply.
        // setDefaultTimeout() replaces the cached value, and the result stays null without a
        // session-config.
        if (defaultTimeout == null) {
            if (webXml.getSessionConfig() != null) {
                defaultTimeout = webXml.getSessionConfig().getSessionTimeout();
            }
        }
        return defaultTimeout;
    }

    /**
     * Sets the default timeout for all sessions. this method
     * temporarily overrides the timeout flag set in the web.xml
     *
     * @param defaultTimeout session timeout
     */
    public void setDefaultTimeout(int defaultTimeout) {
        this.defaultTimeout = new Integer(defaultTimeout);
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean getHttpOnlyFlag() {
        if (webXml.getSessionConfig() != null && 
                webXml.getSessionConfig().getCookieConfig() != null) {            
            Boolean val = webXml.getSessionConfig().getCookieConfig().getHttpOnly();
            // HttpOnly defaults to true when no session-config, cookie-config or http-only value
            // is given.
            return val == null ? true : val.booleanValue();
        }
        return true;
    }
    

    ///////////////////////////////////////////////////// [ Listener Methods ] //

    /**
     * This method must be called right after the web application is started.
     *
     * @param event the event
     */
    public void contextInitialized(ServletContextEvent event) {
        Object o = null;

        // Each dispatch runs listener code with this application's class loader and JNDI context.
        // The finally block restores the caller's context even when a listener throws.
        try {
            o = enter();
            multicaster.contextInitialized(event);
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called right before the context is going to be
     * destroyed.
     *
     * @param event the event
     */
    public void contextDestroyed(ServletContextEvent event) {
        Object o = null;

        try {
            o = enter();
            multicaster.contextDestroyed(event);
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called when an attribute of the context is
     * set for the frist time.
     *
     * @param event the event
     */
    public void contextAttributeAdded(ServletContextAttributeEvent event) {
        Object o = null;

        try {
            o = enter();
            multicaster.attributeAdded(event);
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called when an attribute of the context is replaced.
     *
     * @param event the event
     */
    public void contextAttributeReplaced(ServletContextAttributeEvent event) {
        Object o = null;

        try {
            o = enter();
            multicaster.attributeReplaced(event);
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called when an attribute of the context is removed.
     *
     * @param event the event
     */
    public void contextAttributeRemoved(ServletContextAttributeEvent event) {
        Object o = null;

        try {
            o = enter();
            multicaster.attributeRemoved(event);
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called when a session is created.
     *
     * @param event the event
     */
    public void sessionCreated(HttpSessionEvent event) {
        Object o = null;

        try {
            o = enter();
            multicaster.sessionCreated(event);
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called when a session is destroyed
     *
     * @param event the event
     */
    public void sessionDestroyed(HttpSessionEvent event) {
        Object o = null;

        try {
            o = enter();
            multicaster.sessionDestroyed(event);
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called when an attribute is added to the session.
     *
     * @param event the event
     */
    public void sessionAttributeAdded(HttpSessionBindingEvent event) {
        Object o = null;

        try {
            o = enter();
            multicaster.attributeAdded(event);
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called when an attribute is replaced in the session.
     *
     * @param event the event
     */
    public void sessionAttributeReplaced(HttpSessionBindingEvent event) {
        Object o = null;

        try {
            o = enter();
            multicaster.attributeReplaced(event);
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called when an attribute is removed from the session.
     *
     * @param event the event
     */
    public void sessionAttributeRemoved(HttpSessionBindingEvent event) {
        Object o = null;

        try {
            o = enter();
            multicaster.attributeRemoved(event);
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called when a request is initialized.
     *
     * @param request the request
     */
    public void requestInitialized(ServletRequest request) {
        Object o = null;

        try {
            o = enter();
            multicaster.requestInitialized(new ServletRequestEvent(this, request));
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called when a request is destroyed.
     *
     * @param request the request
     */
    public void requestDestroyed(ServletRequest request) {
        Object o = null;

        try {
            o = enter();
            multicaster.requestDestroyed(new ServletRequestEvent(this, request));
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called when an attribute is added to a request.
     *
     * @param event the event
     */
    public void requestAttributeAdded(ServletRequestAttributeEvent event) {
        Object o = null;

        try {
            o = enter();
            multicaster.attributeAdded(event);
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called when an attribute is replaced in a request.
     *
     * @param event the event
     */
    public void requestAttributeReplaced(ServletRequestAttributeEvent event) {
        Object o = null;

        try {
            o = enter();
            multicaster.attributeReplaced(event);
        } finally {
            exit(o);
        }
    }

    /**
     * This method must be called when an attribute is removed from a request.
     *
     * @param event the event
     */
    public void requestAttributeRemoved(ServletRequestAttributeEvent event) {
        Object o = null;

        try {
            o = enter();
            multicaster.attributeRemoved(event);
        } finally {
            exit(o);
        }
    }

    //---------------------------------------------------( support methods )--

    /**
     * Translates an URL object to its implementation-dependant filename.
     * <p/>
     * <b>Implementation specific.</b>
     *
     * @param url the url
     * @return the file name
     */
    private static final String toFilename(URL url) {
        String filename = url.getFile();
        filename = filename.replace('/', File.separatorChar);
        // Example on Windows: "/C:/app/lib" becomes "\C:\app\lib" and then "C:\app\lib". Where the
        // separator is '/', the leading slash stays.
        if (filename.startsWith("\\")) {
            filename = filename.substring(1);
        }
        return filename;
    }

    /**
     * Returns the log.
     *
     * @return log
     */
    Logger getLogger() {
        return logger;
    }

    /**
     * Returns the loader.
     *
     * @return loader
     */
    ClassLoader getLoader() {
        return loader;
    }

    /**
     * Returns the configuration object for this web application.
     *
     * @return configuration object
     */
    com.day.j2ee.config.WebApplication getConfig() {
        return config;
    }

    /**
     * Sets the thread context classloader for this web application when entering this application.
     * This method must be called before accessing the application code/classes.
     * The object returned by this method must be passed to {@link #exit} to reset
     * the thread context classloader.
     * <p/>
     * If there is no loader defined this method is a no-op.
     *
     * @return the previous context classloader, this application if the thread had none, or
     *         <code>null</code> if this method has been called on a web application without loader.
     */
    Object enter() {
        // The loader is null before setupLoader() and after stop(). In that case neither the
        // thread loader nor the JNDI context is switched, and exit() must receive this null so
        // that it pops nothing.
        if (loader == null) {
            // not loaded
            return null;
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        // add context to JNDI tree
        JavaObjectFactory.pushContext(javaCtx);
        return (cl != null ? cl : this);
    }

    /**
     * reset the context classloader.
     *
     * @param o object returned by {@link #enter}
     */
    void exit(Object o) {
        // A null value means enter() pushed nothing, so nothing is popped. Every non-null value
        // must be passed here exactly once, or the JNDI context stack gets out of step.
        if (o == null) {
            return;
        }
        // JNDI tree
        JavaObjectFactory.popContext();
        
        // classloader, none if enter() returned this application
        ClassLoader cl = (o == this ? null : (ClassLoader) o);
        Thread.currentThread().setContextClassLoader(cl);
    }

    /**
     * creates the appropriate filter chain factory
     */
    FilterChain createFilterChain(String path, String servletName,
                                  FilterChain last, Dispatcher dispatcher) {
        Filter[] configs = filterMap.map(path, servletName, dispatcher);
        if (configs == null) {
            return null;
        }

        // Filters whose environment failed to start have no instance and are skipped. The array
        // may be longer than needed, so the count of usable entries is passed along, and null is
        // returned when none remain.
        javax.servlet.Filter[] filters = new javax.servlet.Filter[configs.length];
        int length = 0;
        for (int i = 0; i < configs.length; i++) {
            javax.servlet.Filter filter = getFilter(configs[i]);
            if (filter != null) {
                filters[length++] = filter;
            }
        }

        if (length == 0) {
            return null;
        }

        return new FilterChainImpl(filters, length, last);
    }

    /**
     * Returns the error page identified for the code passed in.
     *
     * @param error the http error code
     * @return the error page if there is one, <code>null</code> otherwise.
     */
    public ErrorPage getErrorPage(int error) {
        if (errorStatusMap.isEmpty()) {
            return null;
        }
        return (ErrorPage) errorStatusMap.get(new Integer(error));
    }

    /**
     * Returns the error page identified for exception passed in or one of its
     * ancestors.
     *
     * @param t the throwable
     * @return the erro page, if any, <code>null</code> otherwise.
     */
    public ErrorPage getErrorPage(Throwable t) {
        // handle potentially easy case
        if (errorThrowableMap.isEmpty()) {
            return null;
        }

        // search exception hierarchy for matching error page entry
        Class c = t.getClass();
        // Only the superclass chain is searched, not interfaces, and Object itself is never looked
        // up. For example, FileNotFoundException checks java.io.FileNotFoundException, then
        // IOException, then Exception, then Throwable.
        do {
            String name = c.getName();
            ErrorPage errorPage = (ErrorPage) errorThrowableMap.get(name);
            if (errorPage != null) {
                return errorPage;
            }
            // next up the hierarchy
            c = c.getSuperclass();
        } while (c != null && !c.equals(Object.class));

        // no custom error page to return
        return null;
    }

    //---------------------------------------------------( inner classes )--

    /**
     * The 'serve files' servlet.
     */
    class FileServlet implements ServletWrapper, Constants {

        /**
         * base implementation, do not call
         */
        public String getServletName() {
            return null;
        }

        /**
         * Serves the requested file, or forwards to a welcome file if the
         * path denotes a directory.
         *
         * @param req the http request
         * @param res the http response
         * @throws IOException if an I/O error occurs
         * @throws ServletException if forwarding fails
         */
        protected void service(HttpServletRequest req, HttpServletResponse res)
                throws ServletException, IOException {
            String path = getServletPath(req);
            if (path != null) {
                // check if path denotes a directory in which case
                // we check the welcome file list (if any)
                if (path.endsWith("/") && welcomeFiles != null) {
                    for (int i = 0; i < welcomeFiles.length; i++) {
                        String welcomeFile = path + welcomeFiles[i];
                        if (getFileResource(welcomeFile, false) != null) {
                            // welcome file found -> forward request
                            RequestDispatcher dispatcher = req.getRequestDispatcher(welcomeFile);
                            dispatcher.forward(req, res);
                            return;
                        }
                    }
                }
                File resource = getFileResource(path, false);
                if (resource != null) {
                    spool(fileToURL(resource), res);
                    return;
                }
            }
            // sendError() on a committed response throws IllegalStateException, so a response
            // already partly written is left as it is.
            if (!res.isCommitted()) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }

        /**
         * Returns the 'effective' servlet path from an http request.
         *
         * @param req the http request
         * @return the servlet path
         */
        private String getServletPath(HttpServletRequest req) {
            // During an include the request keeps the outer servlet path. The include attributes
            // hold the path of the included target, and request_uri being set marks an include.
            if (req.getAttribute("javax.servlet.include.request_uri") != null) {
                return (String) req.getAttribute("javax.servlet.include.servlet_path");
            } else {
                return req.getServletPath();
            }
        }

        /**
         * serves spooling
         */
        private void spool(URL url, HttpServletResponse resp)
                throws IOException {
            URLConnection connection = url.openConnection();
            // ok, got it, now stream to response:
            InputStream in = null;
            try {
                int contentLength = connection.getContentLength();
                // -1 means the length is unknown, and then no Content-Length is set.
                if (contentLength != -1) {
                    resp.setContentLength(contentLength);
                }
                // A web.xml mime-mapping takes precedence over the type guessed by the URL
                // connection.
                String contentType = getMimeType(url.getFile());
                // can we set the content type ourselves
                if (contentType == null) {
                    // no, take the one the connection suggests
                    contentType = connection.getContentType();
                }
                if (contentType != null) {
                    resp.setContentType(contentType);
                }
                in = connection.getInputStream();
                // getOutputStream() throws IllegalStateException when the caller already took the
                // writer, as can happen when this servlet is included. The fallback then copies
                // characters through an InputStreamReader, which decodes with the platform default
                // charset.
                try {
                    // try using  raw byte stream
                    Util.spool(in, resp.getOutputStream());
                } catch (IllegalStateException e) {
                    // getOutputStream() not allowed, try writer
                    Util.spool(new InputStreamReader(in), resp.getWriter());
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        /**
         * Verifies and forwards to HTTP method.
         */
        public void service(ServletRequest req, ServletResponse res)
                throws IOException, ServletException {
            HttpServletRequest request;
            HttpServletResponse response;

            try {
                request = (HttpServletRequest) req;
                response = (HttpServletResponse) res;
            } catch (ClassCastException e) {
                // Only HTTP requests are served; anything else fails with a ServletException.
                throw new ServletException("non-HTTP request or response");
            }
            service(request, response);
        }
    }
}
