package com.day.j2ee.server;

import com.day.j2ee.config.ConfigException;
import com.day.j2ee.config.ServerXml;
import com.day.j2ee.config.ServerXmlReader;
import com.day.j2ee.config.ServerXmlWriter;
import com.day.j2ee.servletengine.ServletEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessControlException;
import java.text.MessageFormat;
import java.util.Random;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Server base class.
 */
public class Server implements Runnable {

    /** Default log pattern */
    private static final String DEF_SERVER_LOG_PATTERN =
        "%d{dd.MM.yyyy HH:mm:ss} *%-5p* %c{1}: %m%n";

    /** Default log max file size */
    private static final String DEF_SERVER_LOG_MAX_FILE_SIZE =
        "10MB";

    /** Default log max backup index */
    private static final int DEF_SERVER_LOG_MAX_BACKUP_INDEX =
        4;

    private static final Logger SRL = LoggerFactory.getLogger("server");

    /** Default server configuration file */
    private static final String SERVER_CONFIG = "etc/server.xml";

    private static final String CQ3_SERVER_DIR = "cq3.bootstrap.server.dir";

    final private static int STDIN_POLL_DELAY = 1000;


    private static ServerXml config;

    private static long startTime;

    private static File homeDir;

    private static File tempDir;

    private static File runtimeDir;

    private static File webappsDir;

    private static File connectorsDir;

    /** Servlet engine */
    private ServletEngine servletEngine;

    /** Root logger appender */
    private Appender appender;

    /** started the server? */
    private boolean started;

    /** Random generator to extend the read limit on the shutdown socket */
    private Random random;

    /** Shutdown thread (on shutdown hook) */
    private Thread shutdownHook;

    //------------------------------------------------------< public >---

    /** Initialize the server.
     *
     *  @throws  java.io.IOException
     *           An I/O error occurred during parsing the configuration file
     *           or during initialization of an IO entity.
     *  @throws  ConfigException
     *           The configuration file could not be parsed.
     */
    public void init(String args[])
            throws IOException, ConfigException {

        // initialize the server configuration
        initConfig();

        // remove all files underneath tmp directory
        Util.clean(getTempDirectory());

        // Runs after initConfig because it reads the log file and level from the configuration.
        // The temp directory cleaned above is resolved against the home directory set there.
        initLogger();

        // initialize the servlet engine
        if (config.getServletEngine() != null) {
            // Without a servlet engine element, no engine exists; start() and stop() then skip it.
            servletEngine = new ServletEngine(config.getServletEngine());
            // init servlet engine
            servletEngine.init(args, this, Thread.currentThread().getContextClassLoader().getParent());
        }
    }

    /** Initialize the server configuration from the specified serverHome
     *  directory or the default configuration file location.
     *  This method may be overwritten to initialize a serverHome directory
     *  already configured using a <tt>cq3.bootstrap.server.dir</tt> system
     *  property or a default configuration file here.
     */
    protected void initConfig() throws IOException, ConfigException {
        // get server home dir & canonicalize it
        homeDir = new File(
                System.getProperty(CQ3_SERVER_DIR, ".")).getCanonicalFile();

        // parse server configuration file
        loadConfig();
    }

    /** Load the configuration from the default configuration file
     *  into the provided config reference.
     */
    protected void loadConfig()
            throws IOException, ConfigException {
        // parse configuration
        File configFile = getAbsolutePath(SERVER_CONFIG);
        // The path is resolved against the home directory, so initConfig must set homeDir before
        // this runs.
        config = ServerXmlReader.parse(configFile);
    }

    /** Save the configuration to the default configuration file
     *
     */
    protected void saveConfig()
            throws IOException {
        // save configuration
        File configFile = getAbsolutePath(SERVER_CONFIG);
        ServerXmlWriter.write(config, configFile);
    }

    public static ServerXml getConfig() {
        return config;
    }

    /** Returns the servlet engine, <code>null</code> if none is configured */
    public ServletEngine getServletEngine() {
        return servletEngine;
    }

    public void configChanged() {
        try {
            saveConfig();
        } catch (IOException e) {
            SRL.error("Unable to save configuration: {}", e.getMessage());
        }
    }

    /** Start the server.
     *
     *  @throws  java.io.IOException
     *           The servlet engine could not be started.
     */
    public void start()
            throws IOException {

        SRL.debug("Server start");
        if (servletEngine != null) {
            try {
                // start servlet engine
                servletEngine.start();
                // Set only after the engine has started; without an engine startTime stays 0.
                startTime = System.currentTimeMillis();
            } catch (IOException e) {
                SRL.error("Unable to start servlet engine: {}", e.getMessage());
                throw new IOException("servlet engine not running");
            }
        }

        // mark as started so that stop() takes effect
        started = true;

        try {
            // A new thread is registered on each start. If registration throws
            // IllegalArgumentException, shutdownHook keeps its previous value.
            Thread shutdownHook = new Thread(this);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
            this.shutdownHook = shutdownHook;
        } catch (IllegalArgumentException iae) {
            // ignore
        }

        SRL.info("Server ready");
    }

    /**
     * Shuts down the server by stopping the servlet engine.
     */
    public void stop() {
        // The flag is tested and cleared under the lock, so when main and the shutdown hook both
        // call stop(), only one of them stops the engine.
        synchronized (this) {
            if (!started) {
                SRL.debug("Server already terminated");
                return;
            }
            started = false;
        }

        SRL.debug("Server stop");
        if (shutdownHook != null) {
            try {
                // Removing the hook fails once the VM is already shutting down; that case is
                // ignored.
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (Exception e) {
            }
        }
        if (servletEngine != null) {
            servletEngine.stop();
        }

        SRL.info("Server terminated");
    }

    //---------------------------------------< Runnable interface >---

    /**
     * execute terminating instance on shutdown
     */
    public void run() {
        // Cleared first so that stop(), called from inside the running hook, does not try to
        // remove that hook.
        shutdownHook = null;
        SRL.debug("Shutting down on shutdown hook");
        // on shutdown hook, instance is still running
        stop();
    }

    //-------------------------------------------< shutdown >---

    /**
     * Waits in a logical loop reading from the given
     * server socket for a shutdown command.
     */
    public void awaitSocket() {

        ServerSocket serverSocket = null;
        try {
            // Bound to the loopback address with a requested backlog of 1, so only local processes
            // can connect.
            serverSocket = new ServerSocket(config.getShutdownPort(), 1,
                    InetAddress.getByName("127.0.0.1"));

        } catch (IOException e) {
            SRL.error(new StringBuffer()
                .append("Server.awaitSocket: create[")
                .append(config.getShutdownPort())
                .append("]: ").toString(), e);

            // The shutdown socket could not be created, so the VM exits with status 1.
            System.exit(1);
        }

        while (true) {

            Socket socket = null;
            InputStream stream = null;
            try {
                socket = serverSocket.accept();
                // A client that connects but sends nothing is cut off after 10 seconds instead of
                // blocking the only listening thread.
                socket.setSoTimeout(10 * 1000);
                stream = socket.getInputStream();
            } catch (AccessControlException ace) {
                SRL.warn(new StringBuffer()
                    .append("Server.awaitSocket: accept security exception: ")
                    .append(ace.getMessage()).toString(), ace);

                continue;
            } catch (IOException e) {
                SRL.error("Server.awaitSocket: accept: ", e);
                // Any other accept failure exits the VM with status 1. The security exception
                // above only skips that connection.
                System.exit(1);
            }

            // Read a set of characters from the socket
            StringBuffer command = new StringBuffer();
            int expected = 1024; // Cut off to avoid DoS attack

            // The read limit starts at 1024 characters and grows by random steps of 0 to 1023 only
            // while the configured command is longer. For example, a 1500-character command ends
            // with a limit between 1500 and 2522. The Random is created once and kept for later
            // connections.
            while (expected < config.getShutdownCommand().length()) {
                if (random == null) {
                    random = new Random(System.currentTimeMillis());
                }
                // extend the limit until the shutdown command fits
                expected += random.nextInt(1024);
            }

            while (expected > 0) {
                int ch = -1;
                try {
                    ch = stream.read();
                } catch (IOException e) {
                    SRL.warn("Server.awaitSocket: read: ", e);
                    ch = -1;
                }

                // Any byte below 32 ends the command. So do EOF (-1) and read errors, including
                // the 10-second timeout. So "cmd\n" matches "cmd", and a command containing
                // control characters can never match.
                if (ch < 32) { // Control character or EOF terminates loop
                    break;
                }

                command.append((char) ch);
                expected--;
            }

            // Close the socket now that we are done with it
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }

            // check for shutdown command
            boolean match = command.toString().equals(
                    config.getShutdownCommand());
            // Only an exact, case-sensitive match ends the wait. Anything else is logged and the
            // next connection is accepted.
            if (match) {
                // close the server socket and return
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    // ignore
                }
                SRL.debug("Shutting down on quit from socket");
                return;
            } else {
                SRL.warn(new StringBuffer()
                    .append("Server.awaitSocket: Invalid command '")
                    .append(command.toString())
                    .append("' received").toString());
            }
        }
    }

    /**
     * Waits in a logical loop reading from the standard
     * input stream for a quit command.
     */
    public void awaitStdIn() {
        try {
            while (true) {
                try {
                    Thread.sleep(STDIN_POLL_DELAY);
                }
                catch (InterruptedException ie) {
                }

                // read is called only when bytes are already waiting, so the loop wakes once per
                // STDIN_POLL_DELAY milliseconds.
                if (System.in.available() > 0) {
                    byte buf[] = new byte[256];
                    int len = System.in.read(buf);
                    // Any input whose first four bytes spell quit in any case matches, so "Quit"
                    // and "quitting" both stop the server. Other input is discarded.
                    if (len >= 4
                            && (buf[0] == 'q' || buf[0] == 'Q')
                            && (buf[1] == 'u' || buf[1] == 'U')
                            && (buf[2] == 'i' || buf[2] == 'I')
                            && (buf[3] == 't' || buf[3] == 'T')) {
                        SRL.debug("Shutting down on quit from stdin");
                        return;
                    }
                }
            }
        }
        catch (IOException ioe) {
            // stdin cannot be read: wait until notified instead
            synchronized (this) {
                while (true) {
                    try {
                        // Returns only when wait() ends without interruption. Interrupts are
                        // swallowed and the wait resumes.
                        wait();
                        return;
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Takes parameters from command line and decides which method to start
     * to wait on shutdown. The following parameter combinations are valid:
     *
     * <pre>
     * -X shutdown:Socket   listens on the shutdown port for a shutdown command
     * -X shutdown:StdIn    listens on standard input for quit or Ctrl^c
     * 
     * </pre>
     * If no method is given, standard input is used.
     *
     * @param args command line arguments
     */
    public void await(String[] args) {

        boolean shutdownSocket = false;

        for (int i = 0; i < args.length; ) {
            String arg = args[i++];
            // "-X" consumes the following argument. A trailing "-X" and unknown values are
            // ignored, and the last shutdown option given wins.
            if ("-X".equals(arg) && i < args.length) {
                String parm = args[i++];
                if ("shutdown:Socket".equals(parm)) {
                    shutdownSocket = true;
                } else if ("shutdown:StdIn".equals(parm)) {
                    shutdownSocket = false;
                }
            }
         }

        /*
         * Listen to the server socket if requested, otherwise
         * to standard input.
         */
        if (shutdownSocket) {
            SRL.debug("Listening for shutdown command on configured port");
            awaitSocket();
        } else {
            SRL.debug("Listening for shutdown command on StdIn");
            awaitStdIn();
        }

    }

     /** Execute a shutdown on a server which is listening on
     *  a socket for the shutdown code.
     */
    public void shutdown()
            throws IOException {
        // open server socket
        Socket socket = new Socket("127.0.0.1",config.getShutdownPort());
        try {
            OutputStream stream = socket.getOutputStream();
            final String shutdown = config.getShutdownCommand();
            // and write shutdown command to stream
            for (int i = 0; i < shutdown.length(); i++) {
                // Each char is written as one byte holding its low 8 bits, so only characters 32
                // to 255 round-trip through awaitSocket. No terminator is sent; the reader stops
                // at EOF once this stream is closed.
                stream.write(shutdown.charAt(i));
            }
            stream.flush();
            stream.close();
        } finally {
            socket.close();
        }
    }


    //---------------------------------------------------< logging >---

    /** Set up the server log file and console/file logging.
     */
    protected void initLogger() throws IOException {

        // The defaults have a null file name, which means console output unless the configuration
        // names a log file.
        LogFile lf = new LogFile(DEF_SERVER_LOG_PATTERN, null, DEF_SERVER_LOG_MAX_BACKUP_INDEX, DEF_SERVER_LOG_MAX_FILE_SIZE);

        // get config values to initialize LogFile object or defaults
        if (config.getLogFile() != null) {
            lf = new LogFile(config.getLogFile(), lf);
        }

        String logFilename = lf.getFilename();

        // verify the log file name
        if (logFilename == null) {
            appender = new ConsoleAppender(lf.getLayout());
        } else {
            // file log output
            appender = createFileAppender(lf);
        }

        // get root logger and add appender
        org.apache.log4j.Logger root = LogManager.getRootLogger();
        // A missing or unrecognised configured level falls back to WARN.
        root.addAppender(appender);

        // finally configure the root logger
        root.setLevel(Level.toLevel(config.getLogLevel(), Level.WARN));
    }

    /** Create a log file appender
     */
    private final RollingFileAppender createFileAppender(LogFile lf)
            throws IOException {
        RollingFileAppender logAppender = null;
        File logFile = getAbsolutePath(lf.getFilename());
        // Creates the log directory if needed. The appender opens the file in append mode, keeping
        // earlier content.
        logFile.getParentFile().mkdirs();

        try {
            logAppender = new RollingFileAppender(
                    new PatternLayout(lf.getPattern()),
                    logFile.getPath(), true);
        } catch (IOException e) {
            // reinitialize exception with path and message
            throw new IOException(MessageFormat.format(
                    "unable to open log file {0}: {1}", logFile.getPath(),
                    e.getMessage()));
        }

        logAppender.setMaxBackupIndex(lf.getMaxBackupIndex());
        logAppender.setMaxFileSize(lf.getMaxFileSize());

        return logAppender;
    }

    //---------------------------------------------------< main >---

    private static void doShutdown(String[] args)
            throws IOException, ConfigException {
        // Only a lone "stop" argument is a stop request. It reads the configuration for port and
        // command, signals the running instance and exits with 0 before main starts a server.
        if (args.length == 1 && "stop".equals(args[0])) {
            Server server = new Server();
            // need to read configuration to find out the
            // shutdown port and code received on it
            server.initConfig();
            server.shutdown();
            // successful
            System.exit(0);
        }
    }

    public static void main(String[] args) {
        try {
            // check for stop on another instance
            doShutdown(args);

            // create server & initialize config on first run.
            // this has no effect if this is a restart operation
            // since this object is disposed immediately after
            // the server was shutdown
            Server server = new Server();
            server.init(args);
            server.start();
            server.await(args);
            // await returns only after a shutdown request. stop() removes the shutdown hook before
            // the VM exits.
            server.stop();
            SRL.debug("Exiting VM now");
            System.exit(0);
        }
        catch (FileNotFoundException e) {
             System.err.println("Unable to start or stop server: file not found: " + e.getMessage());
        }
        catch (IOException e) {
             System.err.println("Unable to start or stop server: I/O error: " + e.getMessage());
        }
        catch (IllegalArgumentException e) {
             System.err.println("Unable to start server: " + e.getMessage());
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //-------------------------< utilities >---

    public static File getHomeDirectory() {
        return homeDir;
    }

    public static void setHomeDirectory(File homeDir) {
        // Only the first non-null value is kept. initConfig assigns homeDir directly and bypasses
        // this check.
        if (Server.homeDir == null) {
            Server.homeDir = homeDir;
        }
    }

    public static File getTempDirectory() {
        if (tempDir == null) {
            // Resolved once and cached, with "server.tmp" defaulting to "tmp". If homeDir is still
            // null on the first call, the path stays relative to the working directory.
            tempDir = getAbsolutePath(System
                    .getProperty("server.tmp", "tmp"));
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
        }
        return tempDir;
    }

    public static File getRuntimeDirectory() {
        if (runtimeDir == null) {
            runtimeDir = getAbsolutePath("runtime");
            if (!runtimeDir.exists()) {
                runtimeDir.mkdirs();
            }
        }
        return runtimeDir;
    }

    public static File getWebappsDirectory() {
        if (webappsDir == null) {

            webappsDir = getAbsolutePath("webapps");
            if (!webappsDir.exists()) {
                webappsDir.mkdirs();
            }
        }
        return webappsDir;
    }


    public static File getConnectorsDirectory() {
        if (connectorsDir == null) {
            connectorsDir = getAbsolutePath("connectors");
            if (!connectorsDir.exists()) {
                connectorsDir.mkdirs();
            }
        }
        return connectorsDir;
    }

    /**
     * Returns an absolute file, interpreting <code>path</code> relative to
     * the home of this server if it is not yet absolute.
     */
    public static File getAbsolutePath(String path) {
        // replace URL separator character with system specific separator
        File file = new File(path.replace('/', File.separatorChar));

        if (!file.isAbsolute()) {
            // Example: home /srv/app and "etc/server.xml" give /srv/app/etc/server.xml.
            file = new File(getHomeDirectory(), file.getPath());
        }

        return file;
    }

    /**
     * Returns the path of a file, relative to the home of this server
     * if it is an absolute file somewhere beneath the home directory.
     *
     * @param file the file of which to return the relative path
     * @return the file's relative path
     */
    public static String getRelativePath(File file) {
        String relPath = file.getPath();

        // only an absolute path needs to be made relative,
        // a relative one is returned as is
        if (file.isAbsolute()) {
            String homeDir = getHomeDirectory().getAbsolutePath();
            String filePath = file.getAbsolutePath();
            // The separator is appended so a sibling such as /srv/app2 is not taken as lying under
            // /srv/app. Example: /srv/app/logs/a.log gives "logs/a.log". Paths outside the home
            // are returned whole, always with '/' separators.
            if (filePath.startsWith(homeDir + File.separator)) {
                relPath = filePath.substring(homeDir.length());
                // skip leading delimiter
                if (relPath.startsWith(File.separator)) {
                    relPath = relPath.substring(1);
                }
            }
        }

        return relPath.replace(File.separatorChar, '/');
    }

    /** Returns the time the servlet engine was started */
    public static long getStartTime() {
        return startTime;
    }
}
