/*
 * Carries one call from a peer while the Host delegate executes it. The call name and params come
 * from the request list, results collects the reply payload, and succeeded stays true until fail
 * is called. ConnectionHandler reads succeeded and results after execution to build the reply. In
 * the meantime setProgress sends throttled progress messages through the same handler.
 */
package com.adobe.versioncue.internal.nativecomm.host;

import com.adobe.versioncue.internal.nativecomm.IConstants;
import com.adobe.versioncue.nativecomm.ServiceAbortException;
import com.adobe.versioncue.nativecomm.host.IClient;
import com.adobe.versioncue.nativecomm.host.IRequest;
import com.adobe.versioncue.nativecomm.msg.NCMap;

import java.io.IOException;

final class RequestImpl implements IRequest, IConstants {

    private final ConnectionHandler handler;
    private final String call;
    private final NCMap params;
    private final NCMap results;
    private boolean succeeded;
    /**
     * Starts at 0, so the first setProgress call always sends.
     */
    private long lastProgressUpdate;

    RequestImpl(ConnectionHandler handler, String method, NCMap params) {
        assert handler != null : "handler != null";
        assert method != null : "method != null";
        assert params != null : "params != null";
        this.results = new NCMap();
        this.succeeded = true;
        this.handler = handler;
        this.call = method;
        this.params = params;
    }

    public NCMap params() {
        return params;
    }

    public String call() {
        return call;
    }

    public NCMap results() {
        return results;
    }

    public IClient client() {
        return handler.client();
    }

    public boolean succeeded() {
        return succeeded;
    }

    public void fail(String reasonCode, String errMessage) {
        this.succeeded = false;
        // Clearing drops any partial results, so a failed reply carries only the reason and, if
        // given, the message.
        results.clear();
        results.put(KEY_ERR_REASON, reasonCode);

        if (errMessage != null)
            results.put(KEY_ERR_WHY, errMessage);
    }

    public void setProgress(String taskname, double progress) throws ServiceAbortException {
        try {
            long now = System.currentTimeMillis();
            // Throttles output to at most one message per 300 ms. For example, calls at 1000, 1200
            // and 1300 ms send at 1000 and 1300 and skip 1200.
            if (now - lastProgressUpdate >= 300) {
                lastProgressUpdate = now;
                handler.sendProgressUpdate(taskname, progress);
            }
        } catch (IOException ioex) {
            // A failed write reaches the caller of setProgress as ServiceAbortException instead of
            // IOException.
            throw new ServiceAbortException("Request aborted: " + this);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("NComm.Request: ").append(call).append(' ');
        if (succeeded) {
            result.append("Succeded");
        } else {
            result.append("Failed (err='").append(results.get(KEY_ERR_REASON));
            result.append("' msg='").append(results.get(KEY_ERR_WHY)).append('\'');
        }
        return result.toString();
    }
}
