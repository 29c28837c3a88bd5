/*
 * Turns a Request into one exchange over a pooled connection and returns the reply as a Result.
 * execute repeats executeOnce while connection failures leave retries; executeOnce takes a
 * connection from the ConnectionPool, writes the externalized request, then reads [code, map]
 * lists until a success or failure code arrives, passing progress maps to the request's listener
 * along the way. A failure the service reports becomes a ServiceCallException and is never
 * retried. Nested finally blocks end the transaction and then release the connection to the pool,
 * whether the exchange returns or throws.
 */
package com.adobe.versioncue.internal.nativecomm;

import com.adobe.versioncue.internal.nativecomm.io.ConnectionPool;
import com.adobe.versioncue.nativecomm.INativeService;
import com.adobe.versioncue.nativecomm.IRequest;
import com.adobe.versioncue.nativecomm.IResult;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.ServiceCallException;
import com.adobe.versioncue.nativecomm.io.IConnection;
import com.adobe.versioncue.nativecomm.io.IConnectionFactory;
import com.adobe.versioncue.nativecomm.msg.BadMessageException;
import com.adobe.versioncue.nativecomm.msg.NCList;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.NCString;
import com.adobe.versioncue.nativecomm.msg.NCType;

public final class NativeService implements INativeService, IConstants {

    private final ServiceConfig config;
    private final ConnectionPool pool;

    public NativeService(ServiceConfig config, IConnectionFactory factory, IMonitor monitor) {
        this.config = config;
        this.pool = new ConnectionPool(this, factory, monitor);
    }

    public String id() {
        return config.id();
    }

    public ServiceConfig config() {
        return config;
    }

    public int maxConnections() {
        return config.maxConnections();
    }

    public IRequest request(String call) {
        return new Request(this, call);
    }

    public void dispose() {
        pool.dispose();
    }

    /**
     * Sends the request and waits for its reply; a failure of the connection
     * (not a failure the service reports) is retried request.retries() times.
     */
    IResult execute(Request request, int timeout) throws NativeCommException {
        // The loop ends only by return or throw. With retries() = 2, attempts 0, 1 and 2 run, and
        // when attempt 2 fails the check 2 >= 2 rethrows, so the request is sent at most three
        // times.
        for (int attempt = 0; true; ++attempt) {
            try {
                return executeOnce(request, timeout);
            } catch (ServiceCallException scex) {
                // ServiceCallException is a NativeCommException, so it must be caught here first
                // or the next clause would retry it.
                throw scex;
            } catch (NativeCommException ex) {
                // Once the pool reports it is no longer valid, retrying stops at once, even if
                // retries remain.
                if (attempt >= request.retries() || !pool.isValid()) {
                    throw ex;
                }
            }
        }
    }

    // Each message (progress or reply) must arrive within the timeout.
    private IResult executeOnce(Request request, int timeout) throws NativeCommException {
        IConnection con = pool.aquireConnection();
        try {
            con.beginTransaction();
            try {
                con.write(request.externalize(), timeout);
                while (true) {
                    NCType msg = con.read(timeout);
                    // The connection is invalidated before throwing because its place in the
                    // message stream is no longer known.
                    if (!(msg instanceof NCList)) {
                        con.invalidate();
                        throw new BadMessageException("Invalid reply: " + msg);
                    }
                    NCList reply = (NCList) msg;
                    // The map is taken before switching on the code, so every reply kind,
                    // including progress, must carry a map at index 1.
                    NCMap map = reply.getMap(1);

                    switch (reply.getInt(0)) {
                    case REPLY_SUCCESS:
                        return new Result(this, request.call(), map);
                    case REPLY_FAILURE:
                        NCType why = map.get(KEY_ERR_WHY);
                        // errWhy is optional: it is used as the message only when it is a string
                        // value, otherwise the message is null.
                        throw new ServiceCallException(map.getString(KEY_ERR_REASON),
                                (why instanceof NCString) ? ((NCString) why).string() : null);
                    case REPLY_PROGRESS:
                        request.listener().progressChanged(request, map.getString(KEY_TASKNAME),
                                map.getDouble(KEY_PROGRESS));
                        // break leaves the switch, not the loop, so the next read waits again for
                        // up to the full timeout.
                        break;
                    default:
                        con.invalidate();
                        throw new BadMessageException("Invalid reply: " + msg);
                    }
                }
            } finally {
                // The transaction ends before the connection is released, so the connection's
                // request count is updated before the pool has it back.
                con.endTransaction();
            }
        } finally {
            pool.releaseConnection(con);
        }
    }

    @Override
    public String toString() {
        return "[NativeService id: <" + id() + ">]";
    }
}
