/*
 * Hands out connections to one native service, up to its maxConnections, and reuses them. pool
 * holds every connection the pool owns and freelist holds the idle subset. All state changes
 * happen under the pool's monitor, and wait/notify lets callers block in aquireConnection until a
 * connection is released or disposed. New connections come from the factory and must answer a
 * NCOMM_PING before joining the pool. Callers must return each acquired connection through
 * releaseConnection, which is also where in-use connections are disposed after dispose or reset.
 */
package com.adobe.versioncue.internal.nativecomm.io;

import com.adobe.versioncue.internal.nativecomm.IMonitor;
import com.adobe.versioncue.nativecomm.INativeService;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.io.IConnection;
import com.adobe.versioncue.nativecomm.io.IConnectionFactory;
import com.adobe.versioncue.nativecomm.msg.NCList;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.NCString;

import java.util.ArrayList;

public class ConnectionPool {

    private static final NCString NCOMM_PING = new NCString("NCOMM_PING");
    /**
     * connect gives up only when attempt equals RETRY_COUNT, so at most six attempts are made.
     */
    private static final int RETRY_COUNT = 5;

    /**
     * 2 * 20000 = 40000, passed as the timeout for both the ping write and the read of its reply.
     */
    private final int PING_TIMEOUT = 2 * 20000;

    private boolean isDisposed;
    private final INativeService service;
    private final IConnectionFactory factory;
    private final IMonitor monitor;
    private ArrayList<IConnection> pool;
    /**
     * Always a subset of pool; acquired connections are in pool but not in this list.
     */
    private ArrayList<IConnection> freelist;

    public ConnectionPool(INativeService service,
            IConnectionFactory factory,
            IMonitor monitor)
    {
        assert service != null : "service != null";
        assert factory != null : "factory != null";
        assert monitor != null : "monitor != null";

        this.service = service;
        this.factory = factory;
        this.monitor = monitor;

        int maxsize = service.maxConnections();
        this.pool = new ArrayList<IConnection>(maxsize);
        this.freelist = new ArrayList<IConnection>(maxsize);
    }

    public synchronized void dispose() {
        if (!isDisposed) {
            isDisposed = true;
            // Only idle connections are closed here. Connections in use are closed when their
            // holders release them, since isDisposed is now set.
            while (!freelist.isEmpty()) {
                // dispose connection and remove it from the free-list
                disposeConnection(freelist.get(0));
            }
        }
        // Wakes every waiter in aquireConnection; each one's next loop finds the free list empty
        // and throws via throwIfReleased.
        notifyAll();
    }

    public synchronized boolean isValid() {
        return !isDisposed;
    }

    public synchronized int poolSize() {
        return pool.size();
    }

    public IConnectionFactory factory() {
        return factory;
    }

    public synchronized IConnection aquireConnection() throws NativeCommException {
        throwIfReleased();

        while (true) {
            // retrieve an unused connection
            if (!freelist.isEmpty()) {
                // Takes the most recently released connection. One that has become invalid is
                // disposed, and the loop tries again.
                IConnection result = freelist.remove(freelist.size()-1);
                if (result.isValid()) {
                    return result;
                }
                disposeConnection(result);

            } else {
                throwIfReleased();

                // no free connection, get a new one if possible
                if (pool.size() < service.maxConnections()) {
                    // connect runs while this method holds the lock, so other callers wait until
                    // it succeeds or fails for good.
                    connect(); // new connection in the freelist now
                } else {
                    // no free connection or pool exhausted: wait for release
                    try {
                        wait();
                    } catch (InterruptedException iex) {
                        // Interruption is rethrown unchecked, because the method declares only
                        // NativeCommException.
                        throw new RuntimeException(iex.getMessage(), iex);
                    }
                }
            }
        }
    }

    public synchronized void releaseConnection(IConnection con) {
        assert pool.contains(con);
        assert !freelist.contains(con);

        // Connections returned after dispose are disposed too, so the pool does not keep them.
        if (isDisposed || !con.isValid()) {
            disposeConnection(con);
        } else {
            freelist.add(con);
            // notify wakes a single waiter, which is enough because one connection became free.
            notify();
        }
    }

    public synchronized void reset() {
        while (!freelist.isEmpty()) {
            disposeConnection(freelist.get(0));
        }
        for (IConnection con : pool) {
            // In-use connections are only marked invalid; releaseConnection then disposes them
            // instead of putting them back on the free list.
            con.invalidate();
        }
    }

    private void throwIfReleased() throws NativeCommException {
        if (isDisposed) {
            throw new NativeCommException("NativeService disposed <" + service.id() + ">");
        }
    }

    private synchronized void connect() throws NativeCommException {
        for (int attempt = 0; true; ++attempt) {
            Object mon = monitor.beginConnect();
            IConnection[] cons = null;

            try {
                // The factory may return several connections. All must answer the ping before any
                // enters the pool; if one fails, all are disposed.
                cons = factory.connect(service);

                // Send PING, wait for reply, before adding connections.
                for (int i = 0; i < cons.length; ++i) {
                    sendPing(cons[i]);
                }
                for (int i = 0; i < cons.length; ++i) {
                    addConnection(cons[i]);
                }
                monitor.didConnect(mon);
                return;

            } catch (NativeCommException ex) {
                for (int i = 0; cons != null && i < cons.length; ++i) {
                    cons[i].dispose();
                }
                monitor.failedConnect(mon, ex);
                // Trace: attempts 0 to 4 fail and retry; attempt 5 fails, the whole pool is
                // disposed, and the exception propagates.
                if (attempt < RETRY_COUNT) {
                    // retry
                } else {
                    dispose(); // trigger permanent failure
                    throw ex;
                }
            }
        }
    }

    private synchronized void addConnection(IConnection con) {
        assert !pool.contains(con);
        assert !freelist.contains(con);
        pool.add(con);
        freelist.add(con);
        notify();
    }

    private synchronized void disposeConnection(IConnection con) {
        assert pool.contains(con);
        monitor.removeConnection();
        pool.remove(con);
        freelist.remove(con);
        con.dispose();
        // Freeing a slot lets a waiting aquireConnection open a new connection.
        notify();
    }

    private void sendPing(IConnection con) throws NativeCommException {
        NCList ping = new NCList(2);
        ping.add(NCOMM_PING);
        ping.add(new NCMap());

        con.beginTransaction();
        try {
            con.write(ping, PING_TIMEOUT);
            // The reply's content is ignored, and endTransaction runs even when the write or read
            // fails.
            con.read(PING_TIMEOUT);
        } finally {
            con.endTransaction();
        }
    }
}
