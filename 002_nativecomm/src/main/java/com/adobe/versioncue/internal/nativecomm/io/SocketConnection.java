package com.adobe.versioncue.internal.nativecomm.io;

import com.adobe.versioncue.internal.nativecomm.ServiceConfig;
import com.adobe.versioncue.internal.nativecomm.TimeOut;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.ServiceTimeoutException;
import com.adobe.versioncue.nativecomm.host.INCommHost;
import com.adobe.versioncue.nativecomm.io.IConnection;
import com.adobe.versioncue.nativecomm.io.ISerializer;
import com.adobe.versioncue.nativecomm.msg.NCType;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * A connection over a loopback socket.
 *
 * <p>How a launched process and its client find each other: the client listens on
 * 127.0.0.1 (free port) and launches the command with its arguments followed by
 * <code>-ncommport &lt;port&gt; -ncommconnections &lt;n&gt;</code>; the process opens n
 * connections to that port and serves them until its stdin is closed, which the client
 * does when the last connection to it is disposed. A service started by hand with
 * <code>-ncommlisten &lt;port&gt;</code> listens on 127.0.0.1:port instead; clients
 * configured with that debugPort connect to it without launching anything.
 * {@link #serve(INCommHost, String[])} is the process side of both.
 */
public final class SocketConnection implements IConnection {

    private final Socket socket;
    private final ISerializer serializer;
    private final Proc process; // null when connected to a debug port
    private final int maxRequests;
    private int transactions;
    private boolean isValid = true;
    private boolean isDisposed;

    private SocketConnection(Socket socket, Proc process, ServiceConfig config) throws NativeCommException, IOException {
        this.socket = socket;
        this.process = process;
        this.maxRequests = config.maxRequests();
        this.serializer = SerializerFactory.getInstance().serializer(socket.getInputStream(), socket.getOutputStream());
    }

    public static IConnection[] connect(ServiceConfig config) throws NativeCommException {
        int n = config.connectionsPerProcess();
        IConnection[] result = new IConnection[n];
        InetAddress loopback = InetAddress.getLoopbackAddress();
        Proc proc = null;
        try {
            if (config.isDebug()) {
                for (int i = 0; i < n; ++i) {
                    result[i] = new SocketConnection(new Socket(loopback, config.debugPort()), null, config);
                }
                return result;
            }
            try (ServerSocket server = new ServerSocket(0, n, loopback)) {
                server.setSoTimeout(config.launchTimeout());
                proc = new Proc(launch(config, server.getLocalPort()), n, config.terminationTimeout());
                for (int i = 0; i < n; ++i) {
                    result[i] = new SocketConnection(server.accept(), proc, config);
                }
            }
            return result;
        } catch (IOException ioex) {
            for (IConnection con : result) {
                if (con != null)
                    con.dispose();
            }
            if (proc != null)
                proc.process.destroyForcibly();
            throw new NativeCommException("Cannot connect to service <" + config.id() + ">: " + ioex, ioex);
        }
    }

    private static Process launch(ServiceConfig config, int port) throws IOException {
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(config.command());
        cmd.addAll(Arrays.asList(config.arguments()));
        cmd.addAll(Arrays.asList("-ncommport", String.valueOf(port),
                "-ncommconnections", String.valueOf(config.connectionsPerProcess())));

        ProcessBuilder pb = new ProcessBuilder(cmd).directory(config.directory());
        pb.environment().putAll(config.environment());
        if (config.logDir() != null) {
            pb.redirectErrorStream(true).redirectOutput(
                    ProcessBuilder.Redirect.appendTo(new File(config.logDir(), config.id() + ".log")));
        } else {
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT);
        }
        return pb.start();
    }

    /**
     * Process side: with -ncommport/-ncommconnections (as launched by connect) connects to the
     * client and returns when the client is done; with -ncommlisten serves every client
     * connecting to that port, forever. Other arguments are ignored.
     */
    public static void serve(INCommHost host, String[] args) throws IOException, NativeCommException {
        int port = 0, connections = 1, listen = 0;
        for (int i = 0; i + 1 < args.length; ++i) {
            if (args[i].equals("-ncommport"))
                port = Integer.parseInt(args[++i]);
            else if (args[i].equals("-ncommconnections"))
                connections = Integer.parseInt(args[++i]);
            else if (args[i].equals("-ncommlisten"))
                listen = Integer.parseInt(args[++i]);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (listen != 0) {
            try (ServerSocket server = new ServerSocket(listen, 50, loopback)) {
                while (true) {
                    Socket s = server.accept();
                    try {
                        host.addConnection(s.getInputStream(), s.getOutputStream());
                    } catch (NativeCommException ex) { // failed handshake: drop that client only
                        s.close();
                    }
                }
            }
        }
        if (port == 0)
            throw new IllegalArgumentException("usage: -ncommport <port> [-ncommconnections <n>] | -ncommlisten <port>");
        for (int i = 0; i < connections; ++i) {
            Socket s = new Socket(loopback, port);
            host.addConnection(s.getInputStream(), s.getOutputStream());
        }
        while (System.in.read() != -1) {
            // the client closes our stdin when it is done with this process
        }
    }

    public void beginTransaction() throws NativeCommException {
        if (!isValid())
            throw new NativeCommException("Connection invalid: " + socket);
    }

    // The pool's PING is the first transaction, so requests are transactions - 1.
    public synchronized void endTransaction() {
        if (++transactions > maxRequests)
            isValid = false;
    }

    public void write(final NCType message, int timeout) throws NativeCommException {
        timed(new IO<Object>() {
            public Object run() throws IOException {
                serializer.write(message).flush();
                return null;
            }
        }, timeout);
    }

    public NCType read(int timeout) throws NativeCommException {
        return timed(new IO<NCType>() {
            public NCType run() throws IOException {
                return serializer.read();
            }
        }, timeout);
    }

    public synchronized boolean isValid() {
        return isValid && serializer.isValid();
    }

    public synchronized void invalidate() {
        isValid = false;
    }

    public void dispose() {
        synchronized (this) {
            if (isDisposed)
                return;
            isDisposed = true;
            isValid = false;
        }
        serializer.dispose(true);
        close();
        if (process != null)
            process.release();
    }

    @Override
    public String toString() {
        return "SocketConnection " + socket;
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // NOP
        }
    }

    private interface IO<V> {
        V run() throws IOException;
    }

    // Runs io; on timeout the socket is closed and the connection is invalid.
    private <V> V timed(final IO<V> io, final int timeout) throws NativeCommException {
        try {
            return TimeOut.execute(new TimeOut.ITarget<V>() {
                private volatile boolean fired;

                public V call() throws NativeCommException {
                    try {
                        return io.run();
                    } catch (IOException ioex) {
                        invalidate();
                        // closed by timeout() while the guard may still be cancelled
                        if (fired)
                            throw new ServiceTimeoutException("No reply within " + timeout + " ms on " + SocketConnection.this);
                        throw new NativeCommException("I/O error on " + SocketConnection.this, ioex);
                    }
                }

                public void timeout() {
                    fired = true;
                    invalidate();
                    close();
                }
            }, timeout);
        } catch (TimeOut.TimeoutException toex) {
            throw new ServiceTimeoutException("No reply within " + timeout + " ms on " + this);
        }
    }

    /** A launched process and the number of its connections not yet disposed. */
    private static final class Proc {

        final Process process;
        private int open;
        private final int terminationTimeout;

        Proc(Process process, int open, int terminationTimeout) {
            this.process = process;
            this.open = open;
            this.terminationTimeout = terminationTimeout;
        }

        // The last connection ends the process: close its stdin, then wait, then kill.
        synchronized void release() {
            if (--open != 0)
                return;
            try {
                process.getOutputStream().close();
                if (!process.waitFor(terminationTimeout, TimeUnit.MILLISECONDS))
                    process.destroyForcibly();
            } catch (Exception ex) {
                process.destroyForcibly();
            }
        }
    }
}
