/*
 * Runs one Server for the whole class, built in startServer from a home folder under target
 * holding a generated server.xml, lookup.war and test.rar, and shares it with every test through
 * static fields. Tests deploy WARs and RARs through the first container's API. They then check
 * results over HTTP with get and post, in the rewritten etc/server.xml, or on the returned
 * objects. Because the server is shared and test order is not fixed, each test uses its own
 * context path or JNDI name, and the undeploy test checks that the entries from the original
 * server.xml survive.
 */
package com.day.j2ee.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.day.j2ee.config.ServerXml;
import com.day.j2ee.config.ServletMapping;
import com.day.j2ee.config.WebXml;
import com.day.j2ee.config.WebXmlReader;
import com.day.j2ee.server.Server;
import com.day.j2ee.server.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.naming.InitialContext;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts a server whose server.xml names a resource adapter and a web
 * application referring to it, and uses the deploy API of its container.
 * The servlets and the managed connection factory are classes of this test,
 * reached by the web applications and the connector through the parent
 * class loader.
 */
public class DeployTest {

    /**
     * Opening tag of a 2.4 schema web.xml; webXml appends the servlet elements and the closing
     * tag.
     */
    private static final String WEB_APP = "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" version=\"2.4\""
            + " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd\">";

    /**
     * Set once in startServer and read by all tests: the home folder, the listener port, the
     * running server and its first container.
     */
    private static File home;
    private static int port;
    private static Server server;
    private static ServletContainer container;

    public static class TextServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // Answers with the init parameter text, which war sets to the value the test expects
            // back.
            res.getWriter().print(getInitParameter("text"));
        }
    }

    public static class LookupServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            try {
                // eis/Test is declared as a resource-ref in lookup.war and bound by the connector
                // of the same name; the bound object is the String from
                // TestMCF.createConnectionFactory.
                res.getWriter().print(new InitialContext().lookup("java:comp/env/eis/Test"));
            } catch (Exception e) {
                // The exception goes into the body, so a failed lookup shows its text in the
                // assertion message.
                res.getWriter().print(e);
            }
        }
    }

    /** Rendered by the portlet container that the conversion adds to the WAR. */
    public static class WeatherPortlet extends GenericPortlet {
        public void processAction(ActionRequest req, ActionResponse res) {
            // Set on the action request; the POST assertion in portletConversion needs it to be
            // visible when doView renders the same request.
            req.setAttribute("forecast", "rain in " + req.getParameter("city"));
        }
        protected void doView(RenderRequest req, RenderResponse res) throws IOException {
            res.getWriter().print(getPortletName() + " " + req.getParameter("city") + " " + req.getAttribute("forecast"));
        }
    }

    /**
     * Configured through its greeting bean property by the config-property named greeting; the
     * factory it creates is just the text "factory " plus that greeting.
     */
    public static class TestMCF implements ManagedConnectionFactory {
        private String greeting;
        private PrintWriter log;
        public void setGreeting(String greeting) { this.greeting = greeting; }
        public Object createConnectionFactory(ConnectionManager cm) { return "factory " + greeting; }
        public Object createConnectionFactory() { return createConnectionFactory(null); }
        /**
         * Returns null here; connectorDestroysConnections overrides it with a proxy.
         */
        public ManagedConnection createManagedConnection(Subject s, ConnectionRequestInfo i) { return null; }
        public ManagedConnection matchManagedConnections(Set c, Subject s, ConnectionRequestInfo i) { return null; }
        public void setLogWriter(PrintWriter out) { log = out; }
        public PrintWriter getLogWriter() { return log; }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Removed and recreated so that deployments and server.xml edits from an earlier run don't
        // carry over; later file names in this folder rely on it being empty.
        home = new File("target", "DeployTest");
        Util.rmdir(home);
        home.mkdirs();
        // The listener port is picked by binding port 0 and closing the socket, then written into
        // server.xml.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        // The resource-ref goes before the closing tag of the generated web.xml and declares
        // eis/Test as a container-managed java.lang.String.
        zip(new File(home, "lookup.war"), "WEB-INF/web.xml", webXml(LookupServlet.class, "", "/lookup")
                .replace("</web-app>", "<resource-ref><res-ref-name>eis/Test</res-ref-name>"
                        + "<res-type>java.lang.String</res-type><res-auth>Container</res-auth></resource-ref></web-app>"));
        zip(new File(home, "test.rar"), "META-INF/ra.xml", rarXml());
        new File(home, "etc").mkdirs();
        // Here the connector's greeting is "from server.xml", while ra.xml says "from ra.xml";
        // connectorLookupFromServlet shows which one wins.
        write(new File(home, "etc/server.xml"), "<!DOCTYPE server PUBLIC \"" + ServerXml.PUBLIC_ID + "\" \""
                + ServerXml.SYSTEM_ID + "\">\n<server><servletengine><container>"
                + "<listener><port>" + port + "</port><host>127.0.0.1</host></listener>"
                + "<web-app><context>/lookup</context><path>lookup.war</path><run-on-startup>true</run-on-startup></web-app>"
                + "<connector><jndi-name>eis/Test</jndi-name><path>test.rar</path><config-property>"
                + "<config-property-name>greeting</config-property-name><config-property-value>from server.xml"
                + "</config-property-value></config-property></connector></container></servletengine></server>");
        // Points the server at home, the folder that holds etc/server.xml and the archives it
        // names.
        System.setProperty("cq3.bootstrap.server.dir", home.getPath());
        // Server.init hands the parent of the context class loader to the web applications
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // An empty URLClassLoader whose parent is the test's loader, so the web applications and
        // the connector can load TestMCF, the servlets and the portlet.
        thread.setContextClassLoader(new URLClassLoader(new URL[0], DeployTest.class.getClassLoader()));
        try {
            server = new Server();
            server.init(new String[0]);
            server.start();
        } finally {
            // Restored even if startup fails, so later code in this thread sees its usual loader.
            thread.setContextClassLoader(old);
        }
        // server.xml defines a single container, and all tests use it.
        container = server.getServletEngine().getContainers()[0];
    }

    @AfterClass
    public static void stopServer() {
        // Null when startup failed before the server was created.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void deployAndRequest() throws Exception {
        // The WAR maps TextServlet with text hello to /hello, so under context /app it answers at
        // /app/hello.
        container.deploy("/app", war("hello", "/hello"));
        assertEquals("200 hello", get("/app/hello"));
    }

    @Test
    public void portletConversion() throws Exception {
        File war = new File(home, "portlet.war");
        zip(war, "WEB-INF/portlet.xml", "<portlet-app><portlet><portlet-name>Weather</portlet-name>"
                + "<portlet-class>" + WeatherPortlet.class.getName() + "</portlet-class></portlet></portlet-app>");
        // The WAR holds only portlet.xml; after deploy, the test reads the web.xml inside
        // portal.war in the webapps directory.
        container.deploy("/portal", war);
        File webXmlFile = new File(home, "web.xml");
        ZipFile zip = new ZipFile(new File(Server.getWebappsDirectory(), "portal.war"));
        try (InputStream in = zip.getInputStream(zip.getEntry("WEB-INF/web.xml"))) {
            // The entry is copied out because WebXmlReader.parse reads a File; Files.copy refuses
            // an existing target, and home is emptied in startServer, so this works once per
            // server start.
            Files.copy(in, webXmlFile.toPath());
        } finally {
            zip.close();
        }
        WebXml webXml = WebXmlReader.parse(webXmlFile);
        assertEquals("com.day.portlet.container.PortletServlet", webXml.getServlet("Weather").getServletClass());
        assertEquals(WeatherPortlet.class.getName(),
                webXml.getServlet("Weather").getInitParam("portlet-class").getParamValue());
        assertEquals("/Weather/*", ((ServletMapping) webXml.getServletMappings().get(0)).getUrlPattern());
        // rendered; a POST runs the action first
        assertEquals("200 Weather Basel null", get("/portal/Weather/now?city=Basel"));
        // The form city=Bern reaches processAction, which sets forecast to "rain in Bern", and
        // doView then prints "Weather Bern rain in Bern"; the GET above skips the action, so its
        // forecast is null.
        assertEquals("200 Weather Bern rain in Bern", post("/portal/Weather/now", "city=Bern"));
    }

    @Test
    public void connectorLookupFromServlet() throws Exception {
        // the value in server.xml overrides the one of ra.xml
        assertEquals("200 factory from server.xml", get("/lookup/lookup"));
    }

    @Test
    public void undeploy() throws Exception {
        container.deploy("/gone", war("gone", "/x"));
        File rar = new File(home, "other.rar");
        zip(rar, "META-INF/ra.xml", rarXml());
        // deployConnector binds the RAR under the given JNDI name and records it in server.xml, as
        // the next asserts check.
        container.deployConnector("eis/Other", rar);
        assertTrue(serverXml().contains("<context>/gone</context>"));
        assertTrue(serverXml().contains("<jndi-name>eis/Other</jndi-name>"));

        // Undeploy goes through the objects the lookups return; afterwards both lookups throw and
        // server.xml loses both entries.
        container.getApplication("/gone").undeploy();
        container.getConnector("eis/Other").undeploy();
        // post returns only the status for non-200 answers, so a removed context reads as "404".
        assertTrue(get("/gone/x").startsWith("404"));
        try {
            container.getApplication("/gone");
            fail();
        } catch (NoSuchApplicationException e) {
            // expected
        }
        try {
            container.getConnector("eis/Other");
            fail();
        } catch (NoSuchConnectorException e) {
            // expected
        }
        assertFalse(serverXml().contains("/gone"));
        assertFalse(serverXml().contains("eis/Other"));
        // The /lookup entry of the original server.xml must survive the rewrite.
        assertTrue(serverXml().contains("<context>/lookup</context>"));
    }

    @Test
    public void deployOverExistingContext() throws Exception {
        container.deploy("/again", war("one", "/t"));
        // A second deploy to the same context replaces the first, so the response comes from the
        // WAR with text two.
        container.deploy("/again", war("two", "/t"));
        assertEquals("200 two", get("/again/t"));
        assertEquals("/again", container.getApplication("/again").getContext());
        String xml = serverXml();
        // Equal first and last positions mean that the context appears at most once in server.xml.
        assertEquals(xml.indexOf("<context>/again</context>"), xml.lastIndexOf("<context>/again</context>"));
    }

    /** The temp dir attribute is still there after a stop and a start. */
    @Test
    public void restartKeepsTempDir() throws Exception {
        container.deploy("/restart", war("restart", "/t"));
        WebApplication app = container.getApplication("/restart");
        app.stop();
        app.start();
        // The application object is also its ServletContext; after the restart the tempdir
        // attribute must still hold a File.
        assertTrue(((ServletContext) app).getAttribute("javax.servlet.context.tempdir") instanceof File);
    }

    /** An entry naming parent folders is not written outside the folder that the WAR is unpacked to. */
    @Test
    public void deployKeepsEntriesInFolder() throws Exception {
        File war = new File(home, "slip.war");
        // The single entry's name climbs two folders up; its content is the XML prolog plus
        // "outside", as zip writes for every entry.
        zip(war, "../../slip.txt", "outside");
        try {
            container.deploy("/slip", war);
            fail();
        } catch (DeployException expected) {
        }
        // Besides failing, deploy must leave no file in the runtime directory.
        assertFalse(new File(Server.getRuntimeDirectory(), "slip.txt").exists());
    }

    /** A managed connection is destroyed when its connection is closed, or else when the connector stops. */
    @Test
    public void connectorDestroysConnections() throws Exception {
        File rar = new File(home, "pool.rar");
        zip(rar, "META-INF/ra.xml", rarXml());
        Connector connector = container.deployConnector("eis/Pool", rar);
        // Filled by the proxy below: each registered listener, and a count of destroy calls kept
        // in a one-element array so the lambda can change it.
        final List listeners = new ArrayList();
        final int[] destroyed = new int[1];
        final ManagedConnection mc = (ManagedConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ManagedConnection.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("addConnectionEventListener")) {
                        listeners.add(args[0]);
                    } else if (name.equals("destroy")) {
                        destroyed[0]++;
                    } else if (name.equals("equals")) {
                        return proxy == args[0];
                    } else if (name.equals("hashCode")) {
                        return 0;
                    }
                    return name.equals("getConnection") ? "handle" : null;
                });
        // Every allocation gets the same proxy instance.
        TestMCF mcf = new TestMCF() {
            public ManagedConnection createManagedConnection(Subject s, ConnectionRequestInfo i) {
                return mc;
            }
        };
        // The connector itself is the ConnectionManager that allocates connections.
        ConnectionManager cm = (ConnectionManager) connector;
        assertEquals("handle", cm.allocateConnection(mcf, null));
        cm.allocateConnection(mcf, null);
        // Two allocations lead to two listener registrations, although both use the same managed
        // connection.
        assertEquals(2, listeners.size());
        ((ConnectionEventListener) listeners.get(0)).connectionClosed(new ConnectionEvent(mc, ConnectionEvent.CONNECTION_CLOSED));
        // Closing through the first listener destroys one connection at once; the other stays
        // until undeploy, which brings the count to 2.
        assertEquals(1, destroyed[0]);
        connector.undeploy();
        assertEquals(2, destroyed[0]);
    }

    private static String webXml(Class servlet, String param, String pattern) {
        // param goes inside the servlet element after servlet-class and may be empty, as for
        // lookup.war.
        return WEB_APP + "<servlet><servlet-name>s</servlet-name><servlet-class>" + servlet.getName()
                + "</servlet-class>" + param + "</servlet><servlet-mapping><servlet-name>s</servlet-name>"
                + "<url-pattern>" + pattern + "</url-pattern></servlet-mapping></web-app>";
    }

    /** A WAR whose servlet answers the given text under the given pattern. */
    private static File war(String text, String pattern) throws IOException {
        // createTempFile gives each WAR a new name in home, so repeated deploys never overwrite an
        // archive.
        File war = File.createTempFile("upload", ".war", home);
        zip(war, "WEB-INF/web.xml", webXml(TextServlet.class,
                "<init-param><param-name>text</param-name><param-value>" + text + "</param-value></init-param>", pattern));
        return war;
    }

    private static String rarXml() {
        // Describes TestMCF as the managed connection factory, with greeting "from ra.xml", the
        // value that server.xml overrides for eis/Test.
        return "<connector><display-name>Test</display-name><resourceadapter><outbound-resourceadapter>"
                + "<connection-definition><managedconnectionfactory-class>" + TestMCF.class.getName()
                + "</managedconnectionfactory-class><config-property><config-property-name>greeting"
                + "</config-property-name><config-property-type>java.lang.String</config-property-type>"
                + "<config-property-value>from ra.xml</config-property-value></config-property>"
                + "</connection-definition></outbound-resourceadapter></resourceadapter></connector>";
    }

    private static String serverXml() throws IOException {
        return new String(Files.readAllBytes(new File(home, "etc/server.xml").toPath()), "UTF-8");
    }

    private static String get(String path) throws IOException {
        // A null form makes post send a plain GET.
        return post(path, null);
    }

    /** Requests path, with a POST of the form when there is one. */
    private static String post(String path, String form) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (form != null) {
            // Asking for output makes HttpURLConnection send a POST with the form as its body.
            con.setDoOutput(true);
            con.getOutputStream().write(form.getBytes("UTF-8"));
        }
        int status = con.getResponseCode();
        // Non-200 answers come back as the status alone, e.g. "404", since getInputStream throws
        // for error statuses.
        if (status != 200) {
            return String.valueOf(status);
        }
        try (InputStream in = con.getInputStream()) {
            // Successful answers come back as "200 " plus the body.
            return status + " " + new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static void zip(File file, String name, String content) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(name));
            // The XML prolog is prefixed to every entry, including non-XML entries such as
            // slip.txt.
            out.write(("<?xml version=\"1.0\"?>\n" + content).getBytes("UTF-8"));
        }
    }

    private static void write(File file, String content) throws IOException {
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n" + content).getBytes("UTF-8"));
    }
}
