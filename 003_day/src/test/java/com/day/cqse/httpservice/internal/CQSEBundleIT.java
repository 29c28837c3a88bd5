/*
 * Boots an embedded Felix framework and installs every jar found in target/felix/bundle, plus a
 * client bundle packed at run time from this class's own nested classes. Over HTTP it checks that
 * the servlet the client registers is served on the port given in the framework properties. It
 * then drops a configuration file into the folder that File Install polls, naming a second port,
 * and expects the servlet to move there and the first port to stop accepting connections. The
 * framework is kept in a field so that the @After method can stop it whether the test passes or
 * fails.
 */
package com.day.cqse.httpservice.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts Felix with the bundles that the build copies to target/felix/bundle
 * (003_day, configadmin, metatype, fileinstall) and a client bundle that
 * registers a servlet with the http service; the framework properties and a
 * File Install configuration set the port.
 */
public class CQSEBundleIT {

    /**
     * Gives each run a fresh bundle cache, a fresh File Install folder and a place for hello.jar,
     * all deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Null until the test has created it; stopFramework checks for that, so a failure before
     * creation adds no second error.
     */
    private Framework framework;

    @Test
    public void servesRegisteredServletAndMovesToConfiguredPort() throws Exception {
        File load = tmp.newFolder("load");
        // Both ports come from freePort, which releases the port before returning, so each number
        // was free only at the moment it was picked.
        int port = freePort();
        Map<String, String> props = new HashMap<String, String>();
        props.put("org.osgi.framework.storage", tmp.newFolder("cache").getPath());
        props.put("felix.fileinstall.dir", load.getPath());
        // File Install rescans the load folder every 100 ms, so the configuration written later is
        // picked up quickly.
        props.put("felix.fileinstall.poll", "100");
        props.put("org.osgi.service.http.port", String.valueOf(port));
        props.put("org.apache.felix.http.host", "127.0.0.1");
        framework = new FrameworkFactory().newFramework(props);
        framework.start();

        BundleContext context = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<Bundle>();
        for (File jar : new File("target/felix/bundle").listFiles()) {
            bundles.add(context.installBundle(jar.toURI().toString()));
        }
        bundles.add(context.installBundle(helloBundle().toURI().toString()));
        // Every bundle is installed before any is started, so resolution at start time sees all of
        // them whatever order listFiles returned the jars in.
        for (Bundle bundle : bundles) {
            bundle.start();
        }
        // First request on the initial port; HelloServlet prints "hello " plus the request URI.
        assertEquals("hello /hello", get(port));

        int newPort = freePort();
        // File Install takes the configuration's identity from the file name without .cfg; only
        // the port is set, as one properties line in ISO-8859-1.
        Files.write(new File(load, "org.apache.felix.http.cfg").toPath(),
                ("org.osgi.service.http.port=" + newPort + "\n").getBytes("ISO-8859-1"));
        assertEquals("hello /hello", get(newPort));
        // Checked only after the new port answered, so the engine has already restarted; a refused
        // connection on the old port shows that the old listener is gone.
        try {
            new Socket("127.0.0.1", port).close();
            fail("still listening on " + port);
        } catch (ConnectException expected) {
        }
    }

    @After
    public void stopFramework() throws Exception {
        if (framework != null) {
            framework.stop();
            // The wait is bounded at 10 seconds, so a shutdown that hangs cannot stall the build.
            framework.waitForStop(10000);
        }
    }

    /** Client bundle: registers {@link HelloServlet} with every http service. */
    public static class Hello implements BundleActivator {
        public void start(BundleContext context) {
            // addingService runs for services already present when open is called and for those
            // registered later; returning the service keeps it tracked. The checked exception of
            // registerServlet is rethrown unchecked because addingService cannot declare it.
            new ServiceTracker(context, HttpService.class.getName(), null) {
                public Object addingService(ServiceReference reference) {
                    HttpService http = (HttpService) context.getService(reference);
                    try {
                        http.registerServlet("/hello", new HelloServlet(), null, null);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return http;
                }
            }.open();
        }

        public void stop(BundleContext context) {
        }
    }

    public static class HelloServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // For GET /hello the URI is "/hello", giving the body "hello /hello" that the test
            // expects.
            res.getWriter().print("hello " + req.getRequestURI());
        }
    }

    /** Packs the client bundle from the compiled test classes. */
    private File helloBundle() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "hello");
        // The activator is a nested class, so Felix loads it by its binary name with the $
        // separator from the jar.
        manifest.getMainAttributes().putValue("Bundle-Activator", Hello.class.getName());
        // The client imports these packages instead of carrying them, so its classes link against
        // the servlet and OSGi APIs that the framework and the installed bundles export.
        manifest.getMainAttributes().putValue("Import-Package", "javax.servlet,javax.servlet.http,"
                + "org.osgi.framework,org.osgi.service.http,org.osgi.util.tracker");
        File jar = tmp.newFile("hello.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        try {
            // The three classes the client needs: the activator, the anonymous ServiceTracker
            // subclass in its start method, and the servlet. Each is copied from the test class
            // path under its binary name, e.g.
            // com/day/cqse/httpservice/internal/CQSEBundleIT$Hello.class.
            for (String name : new String[] {"$Hello", "$Hello$1", "$HelloServlet"}) {
                String entry = getClass().getName().replace('.', '/') + name + ".class";
                out.putNextEntry(new JarEntry(entry));
                InputStream in = getClass().getClassLoader().getResourceAsStream(entry);
                out.write(in.readAllBytes());
                in.close();
            }
        } finally {
            out.close();
        }
        return jar;
    }

    /** The body of GET /hello once it answers 200 (the engine starts and restarts in a thread of its own). */
    private static String get(int port) throws Exception {
        // Retries every 100 ms for up to 20 seconds. Before the deadline, a refused connection or
        // a non-200 answer is retried; after it, an IOException is rethrown and any other outcome
        // fails the test.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/hello").openConnection();
                if (conn.getResponseCode() == 200) {
                    InputStream in = conn.getInputStream();
                    try {
                        // ISO-8859-1 maps each byte to one char, so the ASCII body compares
                        // exactly.
                        return new String(in.readAllBytes(), "ISO-8859-1");
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                fail("no servlet on port " + port);
            }
            Thread.sleep(100);
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS pick an unused port; the socket is closed at once so the http service
        // can bind that port.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
