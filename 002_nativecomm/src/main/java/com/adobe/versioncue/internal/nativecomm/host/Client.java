package com.adobe.versioncue.internal.nativecomm.host;

import com.adobe.versioncue.nativecomm.host.IClient;

/** A client process of the host, with the number of connections it holds. */
final class Client implements IClient {

    private static int unknownCount;

    private final String identifier;
    private final int pid;
    private int connections = 1;

    /** A client that did not identify itself in the handshake. */
    Client() {
        this(nextUnknown(), 0);
    }

    Client(String identifier, int pid) {
        this.identifier = identifier;
        this.pid = pid;
    }

    private static synchronized String nextUnknown() {
        return "unknown-" + (++unknownCount);
    }

    public String identifier() {
        return identifier;
    }

    synchronized void addConnection() {
        connections++;
    }

    /** @return true when this was the client's last connection */
    synchronized boolean removeConnection() {
        return --connections == 0;
    }

    @Override
    public String toString() {
        return "Client " + identifier + " (pid " + pid + ")";
    }
}
