/*
 * Accepts connections from native clients and tracks them per client id. addConnection(in, out)
 * performs the stream handshake and starts a daemon ConnectionHandler thread. That thread calls
 * back into the package-private addConnection, which maps the handshake's client-id to a Client,
 * and into removeConnection when it ends. All bookkeeping synchronizes on the host, and dispose
 * waits on the same monitor until removeConnection has emptied the connection set. Requests from
 * every handler reach the delegate through execute, which turns service exceptions into failed
 * replies.
 */
package com.adobe.versioncue.internal.nativecomm.host;

import com.adobe.versioncue.internal.nativecomm.io.SerializerFactory;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.ServiceCallException;
import com.adobe.versioncue.nativecomm.host.IHostDelegate;
import com.adobe.versioncue.nativecomm.host.INCommHost;
import com.adobe.versioncue.nativecomm.host.IRequest;
import com.adobe.versioncue.nativecomm.io.ISerializer;
import com.adobe.versioncue.nativecomm.msg.BadMessageException;
import com.adobe.versioncue.nativecomm.msg.NCMap;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;

public final class Host implements INCommHost, Thread.UncaughtExceptionHandler {

    private final IHostDelegate delegate;
    /**
     * Keyed by the handshake's client-id, so several connections from one client share a single
     * Client.
     */
    private final HashMap<String, Client> clients;
    /**
     * Live handlers; dispose waits until this set is empty.
     */
    private final HashSet<ConnectionHandler> connections;
    private boolean isValid;

    public Host(IHostDelegate delegate) {
        this.delegate = delegate;
        this.clients = new HashMap<String, Client>();
        this.connections = new HashSet<ConnectionHandler>();
        this.isValid = true;
    }

    public synchronized void addConnection(InputStream in, OutputStream out) throws NativeCommException {
        checkValid();

        // Blocks until the prefix exchange and handshake finish or time out, and the host lock is
        // held the whole time.
        ISerializer serializer = SerializerFactory.getInstance().serializer(in, out);
        Thread thread = new Thread(new ConnectionHandler(this, serializer));
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(this);
        thread.start();
    }

    public synchronized int activeClients() {
        return clients != null ? clients.size() : 0;
    }

    public synchronized void dispose() {
        this.isValid = false;

        // removeConnection is synchronized and cannot run while this loop holds the lock, so the
        // set does not change during iteration. The wait below releases the lock so the handlers
        // can remove themselves.
        for (ConnectionHandler handler : connections)
            handler.terminate();

        try {
            while (!connections.isEmpty())
                wait();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    public void uncaughtException(Thread t, Throwable e) {
        delegate.ncommError(this, e);
    }

    synchronized Client addConnection(ConnectionHandler handler) {
        connections.add(handler);

        try {
            NCMap handshake = handler.serializer().handshake();
            // The handshake map was stored on the serializer by SerializerFactory. A client-id or
            // pid that cannot be read raises BadMessageException and leads to the dummy client
            // below.
            String clientid = handshake.getString("client-id");
            Client client = clients.get(clientid);

            if (client != null) {
                client.addConnection();
                return client;
            } else {
                int pid = handshake.getInt("pid");
                client = new Client(clientid, pid);
                clients.put(clientid, client);
                delegate.clientConnected(this, client);
                return client;
            }
        } catch (BadMessageException ignored) {
            // fall through to the dummy client
        }

        // create a dummy client for those which do not pass the handshake
        Client unknown = new Client();
        // The dummy client is registered under its own identifier, so removeConnection can drop it
        // like any other client.
        clients.put(unknown.identifier(), unknown);
        delegate.clientConnected(this, unknown);
        return unknown;
    }

    synchronized void removeConnection(ConnectionHandler handler) {
        Client client = handler.client();

        if (client != null) {
            // Only when the Client reports true is it dropped from the map and the delegate told
            // of the disconnect.
            if (client.removeConnection()) {
                clients.remove(client.identifier());
                delegate.clientDisconnected(this, client);
            }
        }

        connections.remove(handler);

        // Wakes dispose, which is waiting for the set to empty.
        if (connections.isEmpty())
            notifyAll();
    }

    void execute(IRequest request) {
        // Keepalive pings skip the delegate and leave the request succeeded with empty results, so
        // the peer gets a success reply.
        try {
            // Silently eat the keepalive ...
            if (!"NCOMM_PING".equals(request.call()))
                delegate.execute(this, request);

        } catch (ServiceCallException e) {
            request.fail(e.reasonCode(), e.getMessage());

        } catch (NativeCommException e) {
            // Any other NativeCommException is reported with its class name as the reason code.
            request.fail(e.getClass().getName(), e.getMessage());
        }
    }

    private void checkValid() {
        if (!isValid)
            throw new IllegalStateException("NativeComm host terminated");
    }
}
