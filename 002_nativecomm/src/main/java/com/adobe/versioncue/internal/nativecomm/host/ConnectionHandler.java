/*
 * Serves one incoming connection on its own thread. run registers the handler with the Host, which
 * reads the handshake stored on the serializer and assigns a Client, and then loops: it reads a
 * request, has the Host execute it and writes back a two-element reply list. Progress updates from
 * a running request go out through the same writeOut as the final reply, so they reach the peer
 * first. A null message from the peer ends the loop. Any exception is passed to the Host, and in
 * every case the handler deregisters itself and closes its serializer.
 */
package com.adobe.versioncue.internal.nativecomm.host;

import com.adobe.versioncue.internal.nativecomm.IConstants;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.host.IRequest;
import com.adobe.versioncue.nativecomm.io.ISerializer;
import com.adobe.versioncue.nativecomm.msg.BadMessageException;
import com.adobe.versioncue.nativecomm.msg.NCList;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.NCNull;
import com.adobe.versioncue.nativecomm.msg.NCType;

import java.io.IOException;

final class ConnectionHandler implements Runnable, IConstants {

    private final Host host;
    private final ISerializer serializer;
    private Client client;
    private int requestCount;

    ConnectionHandler(Host host, ISerializer serializer) {
        this.host = host;
        this.serializer = serializer;
    }

    public void run() {
        try {
            // addConnection must run before the rename, because toString uses the client
            // identifier and falls back to the default text while client is null.
            client = host.addConnection(this);
            Thread.currentThread().setName(toString());

            while (handleRequest()) {
            } // execute requests until the terminate signal arrives

        } catch (Exception ex) {
            // Host hands the exception to its delegate's ncommError, so the thread's own uncaught
            // handler is not involved.
            host.uncaughtException(Thread.currentThread(), ex);
            // do not rethrow ...
        } finally {
            host.removeConnection(this);
            // false means no null shutdown message is sent; the streams are only closed.
            serializer.dispose(false);
        }
    }

    void terminate() {
        // Called by Host.dispose from another thread. Closing the streams makes the pending read
        // in handleRequest fail, so run exits through its catch and finally blocks.
        serializer.dispose(false);
    }

    ISerializer serializer() {
        return serializer;
    }

    Client client() {
        return client;
    }

    void sendProgressUpdate(String taskname, double progress) throws IOException {
        NCMap info = new NCMap();
        info.put(KEY_TASKNAME, taskname);
        info.put(KEY_PROGRESS, progress);
        NCList msg = new NCList(2);
        msg.add(REPLY_PROGRESS);
        msg.add(info);
        writeOut(msg);
    }

    @Override
    public String toString() {
        if (client != null)
            return "ConnectionHandler-" + client.identifier();

        return super.toString();
    }

    /**
     * Handles a client request.
     *
     * @return this method will return <code>true</code> if it handles
     *         a request or <code>false</code> if this handler should
     *         terminate.
     */
    private boolean handleRequest() throws NativeCommException, IOException {
        NCType ncObject = serializer.read();

        // A request is a list of the call name and a parameter map. The reply is REPLY_SUCCESS or
        // REPLY_FAILURE followed by results, which after fail holds only the error keys.
        if (ncObject instanceof NCList) {
            IRequest request = buildRequest((NCList)ncObject);
            host.execute(request);

            boolean success = request.succeeded();
            NCList response = new NCList(2);
            response.add(success ? REPLY_SUCCESS : REPLY_FAILURE);
            response.add(request.results());
            writeOut(response);
            requestCount++;

        } else if (ncObject instanceof NCNull) {
            return false; // terminate signal
        } else {
            throw new BadMessageException("Invalid request: " + ncObject);
        }

        return true;
    }

    /**
     * getString(0) and getMap(1) throw BadMessageException when those slots do not hold a string
     * and a map; the exception propagates out of run.
     */
    IRequest buildRequest(NCList msg) throws BadMessageException {
        String call = msg.getString(0);
        NCMap params = msg.getMap(1);
        return new RequestImpl(this, call, params);
    }

    /**
     * Writes the given object to this handler's stream.
     */
    void writeOut(NCType message) throws IOException {
        // Flushing after every message makes each progress update and reply visible to the peer at
        // once.
        this.serializer.write(message);
        this.serializer.flush();
    }
}
