/*
 * Holds the reply to one native call: the service that ran it, the call name and a result map.
 * Each typed getter passes the key straight to the matching NCMap getter, so type checks, missing
 * keys and the BadMessageException they declare all come from the map. toString prints the service
 * id, call and results in the same layout as a request.
 */
package com.adobe.versioncue.internal.nativecomm;

import com.adobe.versioncue.nativecomm.INativeService;
import com.adobe.versioncue.nativecomm.IResult;
import com.adobe.versioncue.nativecomm.msg.BadMessageException;
import com.adobe.versioncue.nativecomm.msg.NCList;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.NCType;

import java.nio.ByteBuffer;

class Result implements IResult {

    private final NativeService service;
    private final String call;
    /**
     * Unlike service and call, this is not checked; if it is null every getter throws
     * NullPointerException.
     */
    private final NCMap results;

    public Result(NativeService service, String call, NCMap results) {
        assert service != null : "service!= null";
        assert call != null : "call != null";

        this.service = service;
        this.call = call;
        this.results = results;
    }

    /**
     * Returns the same object as service().
     */
    public INativeService processPool() {
        return this.service;
    }

    public INativeService service() {
        return this.service;
    }

    public String call() {
        return this.call;
    }

    public NCMap results() {
        return this.results;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[NComm Result id: <");
        sb.append(this.service.id()).append('>');
        sb.append(" call: '").append(this.call).append('\'');
        sb.append(" results: ").append(this.results);
        sb.append(']');
        return sb.toString();
    }

    /**
     * Returns the raw value with no type conversion; what an absent key yields is decided by
     * NCMap.
     */
    public NCType get(String key) {
        return this.results.get(key);
    }

    /**
     * The typed getters below declare BadMessageException because they forward to NCMap getters
     * that declare it.
     */
    public boolean getBool(String key) throws BadMessageException {
        return this.results.getBool(key);
    }

    public byte[] getByteArray(String key) throws BadMessageException {
        return this.results.getByteArray(key);
    }

    public ByteBuffer getBytes(String key) throws BadMessageException {
        return this.results.getBytes(key);
    }

    public double getDouble(String key) throws BadMessageException {
        return this.results.getDouble(key);
    }

    public int getInt(String key) throws BadMessageException {
        return this.results.getInt(key);
    }

    public NCList getList(String key) throws BadMessageException {
        return this.results.getList(key);
    }

    public long getLong(String key) throws BadMessageException {
        return this.results.getLong(key);
    }

    public NCMap getMap(String key) throws BadMessageException {
        return this.results.getMap(key);
    }

    public String getString(String key) throws BadMessageException {
        return this.results.getString(key);
    }

}
