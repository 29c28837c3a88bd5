package com.adobe.versioncue.nativecomm;

/** A native service: a pool of connections to launched service processes. */
public interface INativeService {

    String id();

    int maxConnections();

    /** A new request for the given call. */
    IRequest request(String call);

    /** Closes all connections and ends the service processes. */
    void dispose();
}
