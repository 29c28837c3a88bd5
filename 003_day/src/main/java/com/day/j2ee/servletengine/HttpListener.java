package com.day.j2ee.servletengine;

import com.day.j2ee.config.AccessConstraint;
import com.day.j2ee.config.Listener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>HttpListener</code> accepts HTTP connections on its host and port
 * and serves each in a thread of its own by a {@link ServletHandlerImpl} of
 * its servlet container. Handlers are reused for later connections.
 */
public class HttpListener implements Runnable, Constants {

    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    /** default request buffer size (bytes) */
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /** default keep-alive timeout (milliseconds) */
    private static final int DEFAULT_KEEP_ALIVE_TIMEOUT = 60000;

    /** length of the queue of connections not yet accepted */
    private static final int BACKLOG = 50;

    protected int port;

    /** host name or address to bind to, all addresses if <code>null</code> */
    protected String host;

    private int bufferSize = DEFAULT_BUFFER_SIZE;

    private boolean keepAlive = true;

    private int keepAliveTimeout = DEFAULT_KEEP_ALIVE_TIMEOUT;

    private AccessConstraint accessConstraint;

    private ServletContainer container;

    private ServerSocket serverSocket;

    private Thread thread;

    /** the open client connections */
    private final Set clients = new HashSet();

    /** handlers not serving a connection */
    private final List idleHandlers = new ArrayList();

    /**
     * Takes the settings of the <code>listener</code> element.
     */
    public void loadFromConfig(Listener config) {
        port = config.getPort();
        host = config.getHost();
        if (config.getBufferSize() != null) {
            bufferSize = config.getBufferSize().intValue();
        }
        if (config.getKeepAlive() != null) {
            keepAlive = config.getKeepAlive().booleanValue();
        }
        if (config.getKeepAliveTimeout() != null) {
            keepAliveTimeout = config.getKeepAliveTimeout().intValue();
        }
        accessConstraint = config.getAccessConstraint();
    }

    void setContainer(ServletContainer container) {
        this.container = container;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Sets the time (milliseconds) a kept-alive connection waits for the
     * next request.
     */
    public void setHttpKeepAliveTimeout(int keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
    }

    /**
     * Opens the server socket and starts accepting connections.
     */
    public synchronized void start() throws IOException {
        serverSocket = createServerSocket(port, BACKLOG,
                host == null || host.length() == 0 ? null : InetAddress.getByName(host));
        thread = new Thread(this, getDescription());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Closes the server socket and the open connections.
     */
    public void stop() {
        Thread t;
        synchronized (this) {
            if (serverSocket == null) {
                return;
            }
            try {
                serverSocket.close();
            } catch (IOException e) {
                SEL.warn("Unable to close {}: {}", getDescription(), e.getMessage());
            }
            serverSocket = null;
            t = thread;
            thread = null;
        }
        try {
            t.join();
        } catch (InterruptedException e) {
            // go on
        }
        synchronized (clients) {
            Iterator iter = clients.iterator();
            while (iter.hasNext()) {
                try {
                    ((Socket) iter.next()).close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
            idleHandlers.clear();
        }
    }

    protected ServerSocket createServerSocket(int port, int backlog, InetAddress address)
            throws IOException {
        return new ServerSocket(port, backlog, address);
    }

    protected String getScheme() {
        return "http";
    }

    public String getDescription() {
        return "HTTP listener on " + (host == null ? "*" : host) + ":" + port;
    }

    /**
     * Accepts connections until the server socket is closed.
     */
    public void run() {
        ServerSocket ss = serverSocket;
        while (ss != null && !ss.isClosed()) {
            final Socket client;
            try {
                client = ss.accept();
            } catch (IOException e) {
                if (!ss.isClosed()) {
                    SEL.warn("{}: accept failed: {}", getDescription(), e.getMessage());
                }
                continue;
            }
            synchronized (clients) {
                clients.add(client);
            }
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    serve(client);
                }
            });
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Serves the connection by an idle or a new handler.
     */
    private void serve(Socket client) {
        ServletHandlerImpl handler = null;
        synchronized (clients) {
            if (!idleHandlers.isEmpty()) {
                handler = (ServletHandlerImpl) idleHandlers.remove(idleHandlers.size() - 1);
            }
        }
        if (handler == null) {
            handler = new ServletHandlerImpl(container, bufferSize, keepAlive,
                    keepAliveTimeout, getScheme(), accessConstraint);
        }
        try {
            handler.process(client);
        } finally {
            synchronized (clients) {
                clients.remove(client);
                idleHandlers.add(handler);
            }
        }
    }
}
