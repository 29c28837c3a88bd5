/*
 * Tests the client library end to end against TestHost. Before each test a Host runs in this JVM
 * and accepts loopback sockets on a daemon thread, and the service is built with that debug port,
 * so it connects to the host and launches nothing. One test instead launches TestHost as a child
 * JVM to check process reuse and replacement, and one test speaks the wire protocol directly
 * through a serializer.
 */
package com.adobe.versioncue.internal.nativecomm;

import static org.junit.Assert.*;

import com.adobe.versioncue.internal.nativecomm.host.Host;
import com.adobe.versioncue.internal.nativecomm.io.ConnectionFactory;
import com.adobe.versioncue.internal.nativecomm.io.ConnectionPool;
import com.adobe.versioncue.internal.nativecomm.io.SerializerFactory;
import com.adobe.versioncue.nativecomm.INativeService;
import com.adobe.versioncue.nativecomm.IRequest;
import com.adobe.versioncue.nativecomm.IResult;
import com.adobe.versioncue.nativecomm.NativeComm;
import com.adobe.versioncue.nativecomm.ServiceCallException;
import com.adobe.versioncue.nativecomm.ServiceTimeoutException;
import com.adobe.versioncue.nativecomm.io.IConnection;
import com.adobe.versioncue.nativecomm.io.ISerializer;
import com.adobe.versioncue.nativecomm.msg.NCList;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.NCNull;
import com.adobe.versioncue.nativecomm.msg.NCString;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NCommTest {

    /**
     * JUnit makes a new test instance for each test, so events and slowCalls always start empty.
     */
    private TestHost delegate = new TestHost();
    private INativeService service;

    private ServerSocket server;

    // an in-process host, for clients with a debug port
    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, and the service learns it through debugPort below.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Host host = new Host(delegate);
        // Any exception ends the accept loop quietly; closing the server socket in tearDown is
        // what makes accept throw and ends this thread.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    host.addConnection(s.getInputStream(), s.getOutputStream());
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a loop still blocked in accept cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
        service = NativeComm.serviceBuilder("debug").debugPort(server.getLocalPort()).create();
    }

    @After
    public void tearDown() throws Exception {
        service.dispose();
        server.close();
    }

    @Test
    public void launchedProcessIsReplacedAfterMaxRequestsAndEndedByDispose() throws Exception {
        // The java binary of the running JVM, plus its class path, lets the child load TestHost,
        // whose main serves the port that launch passes to it.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        INativeService launched = NativeComm.serviceBuilder("launched").command(java)
                .arguments(new String[] { "-cp", System.getProperty("java.class.path"), TestHost.class.getName() })
                .maxRequests(2).create();
        try {
            IResult first = launched.request("echo").put("text", "hello").execute();
            assertEquals("hello", first.getString("text"));
            long pid = first.getLong("pid");
            // A pid other than this JVM's proves that the echo was run in the launched child.
            assertNotEquals(ProcessHandle.current().pid(), pid);
            // The same pid shows that the second request reused the first process.
            assertEquals(pid, launched.request("echo").put("text", "").execute().getLong("pid"));
            assertFalse(alive(pid));

            long next = launched.request("echo").put("text", "").execute().getLong("pid");
            assertNotEquals(pid, next);
            launched.dispose();
            assertFalse(alive(next));
        } finally {
            // This also runs after a failed assertion, so the child is ended in every case; on
            // success dispose is thus called twice.
            launched.dispose();
        }
    }

    /**
     * ProcessHandle.of is empty for a pid with no process, which counts here as not alive.
     */
    private static boolean alive(long pid) {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    @Test
    public void errorReplyBecomesServiceCallException() throws Exception {
        try {
            // TestHost throws ServiceCallException for this call; its reason code and message must
            // reach the client unchanged.
            service.request("fail").execute();
            fail();
        } catch (ServiceCallException e) {
            assertEquals("testReason", e.reasonCode());
            assertEquals("failed on purpose", e.getMessage());
        }
    }

    @Test
    public void progressReachesListenerBeforeResult() throws Exception {
        final List<String> progress = new ArrayList<String>();
        service.request("progress").listener(new IRequest.IListener() {
            public void progressChanged(IRequest request, String taskname, double value) {
                progress.add(taskname + " " + value);
            }
        }).execute();
        // Exactly one entry, recorded while execute runs, because the host sends the progress
        // reply before the final result.
        assertEquals(Arrays.asList("task 0.5"), progress);
    }

    @Test
    public void timeoutThenRetry() throws Exception {
        // The first slow call takes the count from 1 to 0 and sleeps 2000 ms, well past the 300 ms
        // timeout.
        delegate.slowCalls = 1;
        try {
            service.request("slow").timeout(300).execute();
            fail();
        } catch (ServiceTimeoutException expected) {
        }
        // Set to 1 again so the first attempt times out once more; that attempt brings the count
        // to 0, so the single retry returns at once and execute succeeds.
        delegate.slowCalls = 1;
        service.request("slow").timeout(300).retries(1).execute();
    }

    /**
     * The time limit turns a pool that blocks forever on its only slot into a failure instead of a
     * hung build.
     */
    @Test(timeout = 10000)
    public void invalidFreeConnectionIsDisposedAndReplaced() throws Exception {
        // The cast gives access to config, so a pool can be built directly on the debug service.
        NativeService debug = (NativeService) service; // one connection at most
        ConnectionPool pool = new ConnectionPool(debug, new ConnectionFactory(debug.config()), IMonitor.DUMMY);
        try {
            IConnection first = pool.aquireConnection();
            pool.releaseConnection(first);
            // The connection is made invalid while it sits free in the pool; the next acquire must
            // hand out a new one and still report a pool size of 1, so the invalid connection was
            // dropped and not kept.
            first.invalidate(); // as a timeout guard does that fires while the reply arrives
            IConnection second = pool.aquireConnection();
            assertNotSame(first, second);
            assertEquals(1, pool.poolSize());
            pool.releaseConnection(second);
        } finally {
            pool.dispose();
        }
    }

    @Test
    public void hostAnswersPingItselfAndReportsFailures() throws Exception {
        // A raw socket with no pool or request layer, so the test can check the exact replies of
        // the host.
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        ISerializer client = SerializerFactory.getInstance().serializer(socket.getInputStream(), socket.getOutputStream());

        // A request is the list [call, params]; the host answers PING by itself with [0, empty
        // map], and the delegate never sees it, since events below holds no ping.
        client.write(new NCList(2).add(new NCString("NCOMM_PING")).add(new NCMap())).flush();
        assertEquals(new NCList(2).add(0).add(new NCMap()), client.read());

        // TestHost throws NativeCommException for an unknown call; the reply [1, map] carries the
        // exception class name as errReason and its message as errWhy.
        client.write(new NCList(2).add(new NCString("nosuch")).add(new NCMap())).flush();
        NCMap failure = new NCMap().put("errReason", "com.adobe.versioncue.nativecomm.NativeCommException")
                .put("errWhy", "unknown call nosuch");
        assertEquals(new NCList(2).add(1).add(failure), client.read());

        // A null value ends the connection; the disconnect event comes on a host thread, so the
        // test polls for up to 50 times 20 ms for all three events.
        client.write(NCNull.INSTANCE).flush();
        for (int i = 0; i < 50 && delegate.events.size() < 3; ++i)
            Thread.sleep(20);
        assertEquals(Arrays.asList("connected", "nosuch", "disconnected"), delegate.events);
    }
}
