/*
 * The service used by the tests, running either as a child JVM through main or inside NCommTest
 * through a Host. execute chooses its behaviour by call name and records each call in events,
 * together with connect and disconnect, so the tests can check which calls reached the delegate
 * and in what order.
 */
package com.adobe.versioncue.internal.nativecomm;

import com.adobe.versioncue.internal.nativecomm.host.Host;
import com.adobe.versioncue.internal.nativecomm.io.SocketConnection;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.ServiceCallException;
import com.adobe.versioncue.nativecomm.host.IClient;
import com.adobe.versioncue.nativecomm.host.IHostDelegate;
import com.adobe.versioncue.nativecomm.host.INCommHost;
import com.adobe.versioncue.nativecomm.host.IRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The service of the tests: a process (see main) or an in-process host. */
public class TestHost implements IHostDelegate {

    /**
     * Host threads add to this list while the test thread reads it, which is why it is
     * synchronized.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set by the test thread and read by host threads, which is why it is volatile; it holds the
     * number of slow calls still to sleep.
     */
    volatile int slowCalls;

    public static void main(String[] args) throws Exception {
        // serve reads the -ncommport and -ncommconnections arguments from the launching client and
        // returns when that client closes stdin.
        SocketConnection.serve(new Host(new TestHost()), args);
    }

    public void execute(INCommHost host, IRequest request) throws NativeCommException {
        String call = request.call();
        events.add(call);
        if (call.equals("echo")) {
            // The pid goes back with the text, so a test can tell which process answered.
            request.results().put("text", request.params().getString("text"));
            request.results().put("pid", ProcessHandle.current().pid());
        } else if (call.equals("fail")) {
            // Thrown and not set through fail, so the tests see how the host turns an exception
            // into a failure reply.
            throw new ServiceCallException("testReason", "failed on purpose");
        } else if (call.equals("progress")) {
            request.setProgress("task", 0.5);
        } else if (call.equals("slow")) {
            // The count is compared before it is decremented, so a count of 1 gives one sleep and
            // then 0; later calls make it negative and return at once.
            if (slowCalls-- > 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
            }
        } else {
            // This message comes back to the client as errWhy, for example "unknown call nosuch".
            throw new NativeCommException("unknown call " + call);
        }
    }

    public void clientConnected(INCommHost host, IClient client) {
        events.add("connected");
    }

    public void clientDisconnected(INCommHost host, IClient client) {
        events.add("disconnected");
    }

    /**
     * Errors are ignored; the tests check events and replies instead.
     */
    public void ncommError(INCommHost host, Throwable error) {
    }
}
