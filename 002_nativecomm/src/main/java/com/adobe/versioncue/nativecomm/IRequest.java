/*
 * Client-side view of one call: a call name and a parameter map, built with fluent setters and put
 * methods that return the request for chaining, then sent by execute. The listener receives the
 * progress messages that arrive before the final reply.
 */
package com.adobe.versioncue.nativecomm;

import com.adobe.versioncue.nativecomm.msg.INCExternalizable;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.NCType;

import java.nio.ByteBuffer;

/** A call to a native service with its parameters. */
public interface IRequest {

    /** Receives the progress messages the service sends while executing a request. */
    interface IListener {

        /**
         * NativeService calls this for each progress reply, on the thread running execute, with
         * the map's taskname and progress values.
         */
        void progressChanged(IRequest request, String taskname, double progress);
    }

    INativeService processPool();

    INativeService service();

    String call();

    NCMap params();

    IRequest params(NCMap params);

    int timeout();

    IRequest timeout(int timeout);

    int retries();

    /**
     * Counts extra attempts after connection failures only; NativeService never retries a failure
     * the service reports.
     */
    IRequest retries(int retries);

    IListener listener();

    IRequest listener(IListener listener);

    IResult execute() throws NativeCommException;

    IRequest put(String key, boolean value);

    IRequest put(String key, ByteBuffer value);

    IRequest put(String key, double value);

    IRequest put(String key, INCExternalizable value);

    IRequest put(String key, int value);

    IRequest put(String key, long value);

    IRequest put(String key, NCType value);

    IRequest put(String key, String value);
}
