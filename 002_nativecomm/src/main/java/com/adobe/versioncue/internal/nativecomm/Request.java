/*
 * Represents one call to a native service: a call name plus a parameter map, filled in through the
 * chained put overloads and setters and then run by the owning service's execute. Timeout and
 * retry counts are copied from the service configuration at construction and can be overridden per
 * request. externalize packs the request for the wire as the call name followed by the parameters.
 * The listener starts as a no-op and a null argument restores it, so listener() never returns
 * null.
 */
package com.adobe.versioncue.internal.nativecomm;

import com.adobe.versioncue.nativecomm.INativeService;
import com.adobe.versioncue.nativecomm.IRequest;
import com.adobe.versioncue.nativecomm.IResult;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.msg.INCExternalizable;
import com.adobe.versioncue.nativecomm.msg.NCList;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.NCString;
import com.adobe.versioncue.nativecomm.msg.NCType;

import java.nio.ByteBuffer;

class Request implements IRequest, INCExternalizable {

    /**
     * Shared no-op listener that ignores progress, used whenever no real listener is set.
     */
    private static IRequest.IListener NULL_LISTENER = new IRequest.IListener() {

        public void progressChanged(IRequest request, String taskname, double progress) {
        }
    };

    private final NativeService service;
    private final String call;
    /**
     * Starts empty and can be replaced whole by params(NCMap); the put overloads write into
     * whichever map is current, so values put before a replacement are dropped.
     */
    private NCMap params = new NCMap();

    private int timeout;
    private int retries;

    private IRequest.IListener listener = NULL_LISTENER;

    public Request(NativeService service, String call) {
        assert service != null : "service!= null";
        assert call != null : "call != null";

        this.service = service;
        this.call = call;

        // Values are copied from the config when the request is built, so later config changes do
        // not reach this request.
        ServiceConfig c = service.config();

        this.retries = c.requestRetries();
        this.timeout = c.requestTimeout();
    }

    public INativeService processPool() {
        return this.service;
    }

    public INativeService service() {
        return this.service;
    }

    public String call() {
        return this.call;
    }

    public NCMap params() {
        return this.params;
    }

    /**
     * Replaces rather than merges the map; null is rejected only when assertions are enabled.
     */
    public IRequest params(NCMap params) {
        assert params != null : "params != null";
        this.params = params;
        return this;
    }

    public int timeout() {
        return this.timeout;
    }

    public IRequest timeout(int timeout) {
        // Zero is accepted; negative values fail only under enabled assertions.
        assert timeout >= 0 : "timeout >= 0";
        this.timeout = timeout;
        return this;
    }

    public int retries() {
        return this.retries;
    }

    public IRequest retries(int retries) {
        assert retries >= 0 : "retries >= 0";
        this.retries = retries;
        return this;
    }

    public IListener listener() {
        return this.listener;
    }

    public IRequest listener(IListener listener) {
        this.listener = (listener != null) ? listener : NULL_LISTENER;
        return this;
    }

    /**
     * Passes the timeout as it stands at call time, so setting it after execute has started has no
     * effect on that run.
     */
    public IResult execute() throws NativeCommException {
        return this.service.execute(this, this.timeout);
    }

    /**
     * Example: service id "svc" and call "open" give "[NComm Request id: <svc> call: 'open'
     * params: ...]" with the map's own text at the end.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[NComm Request id: <");
        sb.append(this.service.id()).append('>');
        sb.append(" call: '").append(this.call).append('\'');
        sb.append(" params: ").append(this.params);
        sb.append(']');
        return sb.toString();
    }

    /**
     * Each put overload writes into the current params map and returns this for chaining; a
     * repeated key behaves as NCMap handles it.
     */
    public IRequest put(String key, boolean value) {
        this.params.put(key, value);
        return this;
    }

    public IRequest put(String key, ByteBuffer value) {
        this.params.put(key, value);
        return this;
    }

    public IRequest put(String key, double value) {
        this.params.put(key, value);
        return this;
    }

    public IRequest put(String key, INCExternalizable value) {
        this.params.put(key, value);
        return this;
    }

    public IRequest put(String key, int value) {
        this.params.put(key, value);
        return this;
    }

    public IRequest put(String key, long value) {
        this.params.put(key, value);
        return this;
    }

    public IRequest put(String key, NCType value) {
        this.params.put(key, value);
        return this;
    }

    public IRequest put(String key, String value) {
        this.params.put(key, value);
        return this;
    }

    /**
     * Wire form is a two-element list with the call name as an NCString at index 0 and the
     * parameter map at index 1; the reading side depends on that order.
     */
    public NCType externalize() {
        NCList outgoing = new NCList(2);
        outgoing.add(new NCString(this.call));
        outgoing.add(this.params);
        return outgoing;
    }

}
