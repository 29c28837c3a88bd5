package com.day.j2ee.servletengine;

import com.day.j2ee.config.ConfigException;
import com.day.j2ee.config.Container;
import com.day.j2ee.config.Listener;
import com.day.j2ee.deploy.DeployException;
import com.day.j2ee.deploy.NoSuchApplicationException;
import com.day.j2ee.deploy.NoSuchConnectorException;
import com.day.j2ee.deploy.StartupFailedException;
import com.day.j2ee.portal.Converter;
import com.day.j2ee.portal.Converter286;
import com.day.j2ee.server.LogFile;
import com.day.j2ee.server.Server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * A servlet container has one or multiple web applications attached to it.
 * It has facilities to deploy and undeploy web applications and therefore
 * implements the {@link com.day.j2ee.deploy.ServletContainer} interface.
 * <p>
 * It also creates its own JNDI subcontext.
 */
public class ServletContainer implements com.day.j2ee.deploy.ServletContainer,
										 Constants {

	/**
	 * The <code>servletengine</code> logger.
	 */
	private static final Logger SEL = LoggerFactory.getLogger("servletengine");

	/** Default value for accessLog MaxFileSize */
	private static final String DEF_ACCESS_LOG_MAX_FILE_SIZE = "100MB";

	/** Default value for accessLog MaxBackupIndex */
	private static final int DEF_ACCESS_LOG_MAX_BACKUP_INDEX = 1;

	/**
	 * Label that determines the next servlet container instance
	 */
	private static int nextLabel = 0;
	
	// the servlet engine this container belongs to
	private final ServletEngine engine;
	
	// the HTTP servers listening for requests on this server
	private final List listeners = new ArrayList();

	// the web applications present in this server
	private final List applications = new ArrayList();

	// the connector instances present in this server
	private final List connectors = new ArrayList();

	// the pathMap for quick url/application mapping
	private final PathMap pathMap = new PathMap();

	// the HTTP session manager
	private final HttpSessionManager sessionManager = new HttpSessionManager();

	// the log file configuration
	private LogFile lf;

	// the access logger
	private AccessLogger accessLogger;

	// the parent class loader
	private ClassLoader parentLoader;

	// the container configuration
	private final Container config;
	
	// internal container label
	private final String label;
	
	// indicates whether portlet api 2.0 is available (classpath)
	private boolean portletApi2Available;
	
	/**
	 * Constructor for servlet container.
	 */
	ServletContainer(ServletEngine engine, Container config) {
		this.engine = engine;
		this.config = config;
		// The label names this container's JNDI subcontext, temp folder and runtime folder, so it
		// must be unique per process.
		label = getNextLabel();
	}

	/**
	 * Constructor for unit testing - DO NOT USE
	 */
	public ServletContainer() {
		// With a null config, init() returns early, so this instance has no log file, JNDI
		// subcontext, applications, connectors or listeners.
		this(null, null);
	}

	/**
	 * Initialize the servlet container.
	 */
	void init(ClassLoader parentLoader) throws ConfigException, IOException {
	    // Set before the early return so that addApplication and addConnector use this loader in
	    // test instances too.
	    this.parentLoader = parentLoader;
		// if we are a testing server instance (no server)
		if (config == null) {
			return;
		}
		if (config.getLogFile() != null) {
    		// Default format, one backup and 100MB, passed together with the configured log file
    		// entry.
    		LogFile lf = new LogFile(AccessLogger.DEFAULT_FORMAT,
    				null, DEF_ACCESS_LOG_MAX_BACKUP_INDEX, DEF_ACCESS_LOG_MAX_FILE_SIZE);
    		this.lf = new LogFile(config.getLogFile(), lf);
		}
		// setup jndi subcontext for this servlet container
		try {
			// A naming failure is only logged; the container keeps initializing without the
			// subcontext.
			InitialContext ctx = new InitialContext(ServletEngine.DEFAULT_ENVIRONMENT);
			ctx.createSubcontext(getLabel());
		} catch (NamingException e) {
			// log a warning
			SEL.warn("Unable to create JNDI subcontext.", e);
		}
		// instanciate applications
		Iterator iter = config.getWebapps().iterator();
		while (iter.hasNext()) {
			// create web application
			WebApplication webapp = new WebApplication((com.day.j2ee.config.WebApplication) iter.next());
			addApplication(webapp);
		}
		// get connectors
		iter = config.getConnectors().iterator();
		while (iter.hasNext()) {
			// This local shadows the config field inside the loop only; the listener loop below
			// reads the field again.
			com.day.j2ee.config.Connector config = (com.day.j2ee.config.Connector) iter.next();
			Connector connector = new Connector(config);
			connector.init(parentLoader, this);
			connectors.add(connector);
		}
		// instanciate listeners
		iter = config.getListeners().iterator();
		while (iter.hasNext()) {
			Listener lc = (Listener) iter.next();
			HttpListener listener;
			if (lc.getSSL() != null) {
				// create HTTPS servletEngine
				listener = new HttpsListener();
				listener.loadFromConfig(lc);
			} else {
				// create HTTP servletEngine
				listener = new HttpListener();
				listener.loadFromConfig(lc);
			}
			addListener(listener);
		}
		
		// test if portlet api 2.0 is available
		Class c = null;
		try {
			// Any Exception, such as ClassNotFoundException, leaves c null and the flag false;
			// Errors are not caught here.
			c = parentLoader.loadClass("javax.portlet.ResourceRequest");
		} catch (Exception e) {
			// no portlet 2.0 api
		}
		if (c != null) {
			SEL.info("Portlet API 2.0 detected in classpath.");
			portletApi2Available = true;
		}
		
	}

	/**
	 * Adds an HTTP listener for this server.
	 *
	 * @param listener The HTTP listener.
	 */
	public void addListener(HttpListener listener) {
		listener.setContainer(this);
		listeners.add(listener);
	}

	/**
	 * Adds an application to this server using the default class loader.
	 *
	 * @param application the new application
	 * @throws ConfigException if the application configuration is not valid
	 * @throws IOException if the application cannot be loaded
	 */
	public void addApplication(WebApplication application)
				throws ConfigException, IOException {
		addApplication(application,parentLoader);
	}

	/**
	 * Adds an application to this server.
	 *
	 * @param application the new application
	 */
	public void addApplication(WebApplication application, ClassLoader parentLoader)
				throws ConfigException, IOException {
		// Init runs before the path map and list are updated, so an application whose init throws
		// is never registered.
		application.init(parentLoader, this);
		pathMap.insert(application.getContext(), application);
		applications.add(application);
	}

	/**
	 * Adds a application according to the definition in the configuration.
	 *
	 * @param webapp The web application configuration.
	 * @return the new application
	 * @throws ConfigException if the web application configuration is not valid
	 * @throws IOException if an I/O error occurs while using the file.
	 */
	public WebApplication addApplication(com.day.j2ee.config.WebApplication webapp)
				throws ConfigException, IOException {
		// create web application
		WebApplication application = new WebApplication(webapp);
		// Only the runtime state is updated; deploy() adds the config entry itself once
		// instantiation succeeded.
		addApplication(application);
		// DO NOT add application to config.
		return application;
	}

	/**
	 * Removes the given application.
	 */
	protected void removeApplication(WebApplication application) {
		// the application is removed from the path map without waiting
		// all requests finish. this may crash.
		pathMap.delete(application.getContext());
		// stop the application (destroy servlets, filters, etc.)
		if (application.isStarted()) {
			// The path map entry is removed first so no new request maps to the application while
			// it is being stopped and cleaned up.
			application.stop();
		}
		// remove temporary directories and perform other cleanups
		application.cleanup();
		// remove the entry from the config
		config.removeWebapp(application.getConfig());
		applications.remove(application);
        // set dirty flag
        configChanged();
	}

	/**
	 * Return all HTTP listeners for this server.
	 *
	 * @return an iterator of all listeners.
	 */
	public Iterator getListeners() { 
		return listeners.iterator();
	}

	/**
	 * Return an HTTP listeners for this server.
	 *
	 * @param index The index.
	 * @return The HTTP listener with the given index.
	 */
	public HttpListener getListener(int index) {
		// Throws IndexOutOfBoundsException for an index outside the listener list.
		return (HttpListener) listeners.get(index);
	}

	/**
	 * Add a connector
	 * 
	 * @param connector
	 * @throws ConfigException
	 * @throws IOException
	 */
	public void addConnector(Connector connector)
				throws ConfigException, IOException {
		// initialize connector
		connector.init(parentLoader, this);
		// add to local list
		connectors.add(connector);
		// do NOT add to persistent list
	}

	/**
	 * Remove a connector
	 * 
	 * @param connector
	 */
	protected void removeConnector(Connector connector) {
		// stop connector
		if (connector.isStarted()) {
			connector.stop();
		}
		// cleanup connector
		connector.cleanup();
		// remove entry from config
		config.removeConnector(connector.getConfig());
		connectors.remove(connector);
        // set dirty flag
        configChanged();
	}

	/**
	 * Starts all configured HTTP listeners as well as all configured
	 * web applications that have their <code>runOnStartup</code>
	 * flag set to <code>true</code>.
	 */
	void start() throws IOException {
		SEL.debug("Servlet container start");
		// Order matters: the logger and connectors come up before applications, and listeners
		// start last, once applications are running.
		startLogger();
		// start connectors
		Iterator iter = connectors.iterator();
		while (iter.hasNext()) {
			Connector connector = (Connector) iter.next();
			connector.start();
		}
		// start applications
		iter = applications.iterator();
		while (iter.hasNext()) {
			WebApplication application = (WebApplication) iter.next();
			// A failed application start is logged and the remaining applications still start.
			if ("true".equals(application.getRunOnStartup())) {
				try {
					application.start();
					pathMap.insert(application.getContext(), application);
				} catch (StartupFailedException e) {
					SEL.error("Unable to start "+application.getLabel(), e);
				}
			}
		}
		// Counts listeners that started. If none did, everything started above is torn down and
		// start() fails with an IOException.
		int runningListeners = 0;
		// start listeners
		iter = listeners.iterator();
		while (iter.hasNext()) {
			HttpListener listener = (HttpListener) iter.next();
			try {
				listener.start();
				runningListeners++;
				SEL.debug("{} started", listener.getDescription());
			} catch (IOException e) {
				SEL.error("Unable to start {}: {}", listener.getDescription(), e.getMessage());
			}
		}
		// cleanup if no listener is running
		if (runningListeners == 0) {
			SEL.debug("No listeners active, shutting down servlet container");
			iter = applications.iterator();
			while (iter.hasNext()) {
				WebApplication application = (WebApplication) iter.next();
				application.stop();
			}
			// Connectors are stopped in reverse order of their start.
			for (int i=connectors.size()-1; i>=0; --i) {
				Connector connector = (Connector) connectors.get(i);
				connector.stop();
			}
			stopLogger();
			throw new IOException("no listener running");
		}
	}

	private void startLogger()
                throws IOException {
		if (lf != null) {
			accessLogger = new AccessLogger(lf);
            accessLogger.start();
		}
	}
						 
	/**
	 * Stops and releases the access logger, if one is running.
	 */
	private void stopLogger() {
		// Clearing the field makes logAccess a no-op afterwards and makes a second call harmless.
		if (this.accessLogger != null) {
            this.accessLogger.stop();
			this.accessLogger = null;
		}
	}
	
	/**
	 * Stops this servlet container. This stops all listeners, web
	 * applications and connectors, the access logger and the session manager.
	 */
	void stop() {
		SEL.debug("Servlet container stop");
		// Listeners stop first so no new requests arrive. Applications and then connectors stop in
		// reverse order of addition, and the session manager closes last.
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			HttpListener listener = (HttpListener) iter.next();
			listener.stop();
		}
		for (int i=applications.size()-1; i>=0; --i) {
			WebApplication application = (WebApplication) applications.get(i);
			application.stop();
		}
		for (int i=connectors.size()-1; i>=0; --i) {
			Connector connector = (Connector) connectors.get(i);
			connector.stop();
		}
		stopLogger();
		sessionManager.close();
	}

	/**
	 * Maps the given URL path (context + servletPath) to a web application.
	 *
	 * @param urlPath the URL path (context + servletPath)
	 *
	 * @return the matching web application instance or
	 * <code>null</code> if no matching application is found.
	 */
	public WebApplication map(URLPath urlPath) {
		return (WebApplication) pathMap.map(urlPath);
	}

	/**
	 * Return this server's session manager.
	 *
	 * @return The http session manager.
	 */
	public HttpSessionManager getSessionManager() {
		return sessionManager;
	}

	/**
	 * Returns a subdirectory in the server's temporary directory
	 * where container specific temporary files can be stored.
	 *
	 * @return The temporary folder for this servlet container.
	 */
	protected File getTempFolder() {
		// For example label "0" gives the folder "0" inside the server temp directory.
		return new File(Server.getTempDirectory(), label);
	}

	/**
	 * Get a container specific directory in the runtime directory.
	 *
	 * @return the container data directory
	 */
	protected File getRuntimeFolder() {
		return new File(Server.getRuntimeDirectory(), label);
	}

	protected String resolvePath(String relativePath) {
		// For example label "2" and "conf/app.xml" give "2/conf/app.xml".
		return getLabel()+"/"+relativePath;
	}

	/**
	 * Log an access log message.
	 *
	 * @param requestURI The request URI.
	 * @param req The request.
	 * @param res The response.
	 */
	public void logAccess(String requestURI, RequestImpl req, ResponseImpl res) {
		// Null when no log file is configured, before start(), and after stopLogger().
		if (accessLogger != null) {
			accessLogger.logAccess(requestURI, req, res);
		}
	}

	/**
	 * @return The containers internal label
	 */
	public String getLabel() {
		return label;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.day.j2ee.deploy.ServletContainer#deploy(java.lang.String, java.io.File)
	 */
	public com.day.j2ee.deploy.WebApplication deploy(String contextPath, File filename)
			throws DeployException {
		// create servlet engine config entry
		com.day.j2ee.config.WebApplication webappConfig = new com.day.j2ee.config.WebApplication();
		try {
			webappConfig.setContext(contextPath);
		} catch (IllegalArgumentException e) {
			throw new DeployException(e.getMessage());
		}
		// map() may return an application mounted at an enclosing path, so the old application is
		// replaced only when its context equals contextPath exactly.
		WebApplication oldApp = map(new URLPath(contextPath));
		if (oldApp != null && oldApp.getContext().equals(contextPath)) {
			// remove old application
			oldApp.undeploy();
			// set dirty flag
			configChanged();
		}
		// rename uploaded file
		File dest = getUniqueFile(contextPath);
		// The existing target is deleted first because File.renameTo may fail when the destination
		// exists on some platforms.
		if (dest.exists() && !dest.delete()) {
			throw new DeployException("Unable to delete "+dest.getPath());
		}
		// The uploaded file is moved, not copied, so on success it no longer exists under its old
		// name.
		if (!filename.renameTo(dest)) {
			throw new DeployException("Unable to rename "+filename.getPath()+
					" to "+dest.getPath());
		}
		// process portlets contained in the war
		if (portletApi2Available) {
			try {
				Converter286.convert(dest);
			} catch (IOException e) {
				throw new DeployException("Unable to process WAR file containing portlets", e);
			} catch (ConfigException e) {
				throw new DeployException("Unable to process WAR file containing portlets", e);
			}
		} else {
			try {
				Converter.convert(dest);
			} catch (IOException e) {
				throw new DeployException("Unable to process WAR file containing portlets", e);
			} catch (ConfigException e) {
				throw new DeployException("Unable to process WAR file containing portlets", e);
			}
		}
		webappConfig.setPath(Server.getRelativePath(dest));
		// Stored as the string "true", which is the only value start() treats as run-on-startup.
		webappConfig.setRunOnStartup(String.valueOf(true));
		// add application to webapps instance
		try {
			// The application is initialized and registered before its entry goes into the
			// persistent config, so a failed init leaves the config untouched. A failure in
			// start() comes after config.addWebapp, so the entry stays persisted.
			WebApplication application = addApplication(webappConfig);
			// now add the application to the servlet engine config
			// (only if instanciation was also possible)
			config.addWebapp(webappConfig);
			configChanged();
			// start web application
			application.start();
			return application;
		} catch (IOException e) {
			throw new DeployException(e.getMessage());
		} catch (ConfigException e) {
			// get cause for this exception
			Throwable t = e.getCause();
			if (t == null) {
				t = e;
			}
			throw new DeployException(t.getMessage());
		} catch (RuntimeException e) {
			throw new DeployException(e.getMessage(), e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.day.j2ee.deploy.ServletContainer#getApplication(java.lang.String)
	 */
	public com.day.j2ee.deploy.WebApplication getApplication(String contextPath)
				throws NoSuchApplicationException {
		WebApplication application = map(new URLPath(contextPath));
		// The exact-context check keeps an enclosing application, such as the root one, from being
		// returned for a longer path.
		if (application != null && application.getContext().equals(contextPath)) {
			return application;
		}
		throw new NoSuchApplicationException("No web application found under '"+contextPath+"'");
	}

	/*
	 * (non-Javadoc)
	 * @see com.day.j2ee.deploy.ServletContainer#getApplications()
	 */
	public com.day.j2ee.deploy.WebApplication[] getApplications() {
		// create new array with web applications
		WebApplication[] apps = (WebApplication[]) applications.toArray(new WebApplication[0]);
		// sort the array
		Arrays.sort(apps, new Comparator() {
			public int compare(Object o1, Object o2) {
				WebApplication app1 = (WebApplication) o1;
				WebApplication app2 = (WebApplication) o2;
				return app1.getContext().compareTo(app2.getContext());
			}
		});
		return apps;
	}

	/*
	 * (non-Javadoc)
	 * @see com.day.j2ee.deploy.ServletContainer#getConnector(java.lang.String)
	 */
	public com.day.j2ee.deploy.Connector getConnector(String jndiName)
				throws NoSuchConnectorException {
		// look through local connectors array
		Iterator iter = connectors.iterator();
		while (iter.hasNext()) {
			Connector connector = (Connector) iter.next();
			if (jndiName.equals(connector.getJndiName())) {
				return connector;
			}
		}
		throw new NoSuchConnectorException("Unable to find connector with JNDI name '"+jndiName+"'");
	}

	/*
	 * (non-Javadoc)
	 * @see com.day.j2ee.deploy.ServletContainer#getConnectors()
	 */
	public com.day.j2ee.deploy.Connector[] getConnectors() {
		// create new array with connectors
		Connector[] conns = (Connector[]) connectors.toArray(new Connector[0]);
		// sort the array
		Arrays.sort(conns, new Comparator() {
			public int compare(Object o1, Object o2) {
				Connector conn1 = (Connector) o1;
				Connector conn2 = (Connector) o2;
				return conn1.getJndiName().compareTo(conn2.getJndiName());
			}
		});
		return conns;
	}

	/*
	 * (non-Javadoc)
	 * @see com.day.j2ee.deploy.ServletContainer#deployConnector(java.lang.String, java.io.File)
	 */
	public com.day.j2ee.deploy.Connector deployConnector(String jndiName, File filename)
				throws DeployException {
		// create server config entry
		com.day.j2ee.config.Connector newConfig = new com.day.j2ee.config.Connector();
		try {
			newConfig.setJndiName(jndiName);
		} catch (IllegalArgumentException e) {
			throw new DeployException(e.getMessage());
		}
		try {
			// Any connector already bound to this JNDI name is undeployed before its archive is
			// replaced.
			com.day.j2ee.deploy.Connector oldConn = getConnector(jndiName);
			oldConn.undeploy();
		} catch (NoSuchConnectorException e) {
			// there is no old connector with given jndi name.
			// proceed normally.
		}
		// move to connectors directory
		File dest = new File(Server.getConnectorsDirectory(), jndiName.replace('/', '_')+".rar");
		if (dest.exists() && !dest.delete()) {
			throw new DeployException("Unable to delete "+dest.getPath());
		}
		if (!filename.renameTo(dest)) {
			throw new DeployException("Unable to rename "+filename.getPath()+
					" to "+dest.getPath());
		}
		newConfig.setPath(Server.getRelativePath(dest));
		// now create new connector instance
		Connector connector;
		try {
			connector = new Connector(newConfig);
			connector.init(parentLoader, this);
			connector.start();
		} catch (IOException e) {
			throw new DeployException(e.getMessage());
		} catch (ConfigException e) {
			// get cause for this exception
			Throwable t = e.getCause();
			if (t == null) {
				t = e;
			}
			throw new DeployException(t.getMessage());
		}
		// only now, after it was instanciated, add it to the config
		config.addConnector(newConfig);
		configChanged();
		// and add it to local connectors list
		connectors.add(connector);
		return connector;
	}

	/**
	 * Returns the war file in the webapps directory for the given context path.
	 */
	private File getUniqueFile(String contextPath) {
		// Drops the leading character, so contextPath must not be empty. For example "/" gives
		// ROOT.war and "/shop/admin" gives shop_admin.war in the webapps directory.
		contextPath = contextPath.substring(1);
		String name;
		if (contextPath.equals("")) {
			name = "ROOT";
		} else {
			name = contextPath.replace('/', '_');
		}
		return new File(Server.getWebappsDirectory(), name+".war");
	}
	
	/**
	 * This is called whenever the servlet engine configuration is changed.
	 * This can be done while the server is running.
	 */
	public void configChanged() {
		engine.configChanged();
	}
	
	/**
	 * @return The servlet engine
	 */
	public ServletEngine getEngine() {
		return engine;
	}
	
	/**
	 * 
	 * @return Next label
	 */
	private static synchronized String getNextLabel() {
		// Synchronized so that containers created concurrently still get distinct labels: "0",
		// "1", "2" and so on.
		return String.valueOf(nextLabel++);
	}
}
