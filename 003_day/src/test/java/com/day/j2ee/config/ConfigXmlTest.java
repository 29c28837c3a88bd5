/*
 * Round-trips full server.xml and web.xml documents through this package's reader and writer
 * classes, comparing input and output as ordered lists of element paths, texts and attributes. For
 * server.xml the tests also cover the shutdown defaults and the error message for broken input.
 * web.xml is read in the 2.3 DTD form and in the 2.4 and 2.5 schema forms. The proxy settings made
 * before the first test stay in place for all tests and are removed after the last one.
 */
package com.day.j2ee.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** server.xml and web.xml with every element, read, written, read; HTTP goes to a closed port. */
public class ConfigXmlTest {

    /**
     * Holds the input and output files of one test; names such as web.xml and out.xml are reused
     * across tests because each test gets a new folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void noNetwork() throws IOException {
        // Binding an ephemeral port and closing it leaves a proxy address that refuses
        // connections, so any HTTP request made through the default proxy during the tests, such
        // as a fetch of a DTD or schema by URL, fails at once instead of going out.
        ServerSocket s = new ServerSocket(0);
        String port = String.valueOf(s.getLocalPort());
        s.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    @AfterClass
    public static void network() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Covers listener, SSL, access constraint, web-app, connector and log-file settings, plus
     * shutdown attributes 8006 and stop that differ from the defaults.
     * malformedFileGivesParserMessage reuses everything before "<server " as its prolog.
     */
    private static final String SERVER_XML = "<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE server PUBLIC \"" + ServerXml.PUBLIC_ID + "\" \"" + ServerXml.SYSTEM_ID + "\">\n"
        + "<server port=\"8006\" command=\"stop\"><servletengine><admin><crypt>c</crypt></admin>"
        + "<container><listener><port>8080</port><host>127.0.0.1</host><buffer-size>4096</buffer-size>"
        + "<keep-alive>true</keep-alive><keep-alive-timeout>5000</keep-alive-timeout>"
        + "<ssl><keystore>etc/ks</keystore><keystore-password>sp</keystore-password>"
        + "<key-alias>cqse</key-alias><key-password>kp</key-password></ssl>"
        + "<access-constraint><deny><ip-address>10.0.*.*</ip-address><http-method>POST</http-method></deny>"
        + "<allow><ip-address>10.*.*.*</ip-address></allow></access-constraint></listener>"
        + "<web-app><context>/app</context><path>app.war</path><log-level>debug</log-level>"
        + "<run-on-startup>false</run-on-startup></web-app>"
        + "<connector><jndi-name>eis/test</jndi-name><path>t.rar</path><config-property>"
        + "<config-property-name>url</config-property-name><config-property-type>java.lang.String</config-property-type>"
        + "<config-property-value>u</config-property-value></config-property><log-level>info</log-level></connector>"
        + "<log-file><pattern>%h %r</pattern><filename>a.log</filename>"
        + "<max-backup-index>3</max-backup-index><max-file-size>1MB</max-file-size></log-file></container>"
        + "<log-level>info</log-level></servletengine>"
        + "<log-file><filename>s.log</filename></log-file><log-level>warn</log-level></server>";

    @Test
    public void serverXmlRoundTrip() throws Exception {
        File in = file("server.xml", SERVER_XML);
        File out = new File(tmp.getRoot(), "out.xml");
        ServerXmlWriter.write(ServerXmlReader.parse(in), out);
        // paths keeps document order, so this fails if the writer drops, adds or reorders any
        // element, attribute or text.
        assertEquals(paths(in), paths(out));

        ServerXml config = ServerXmlReader.parse(out);
        // The getters return raw lists, hence the casts; index 0 is the only container and the
        // only listener in SERVER_XML.
        Container container = (Container) config.getServletEngine().getContainers().get(0);
        Listener listener = (Listener) container.getListeners().get(0);
        assertEquals(8080, listener.getPort());
        assertEquals("kp", listener.getSSL().getKeyPass());
        // One deny rule and one allow rule make the two filters.
        assertEquals(2, listener.getAccessConstraint().getFilters().size());
        assertEquals(new Integer(3), container.getLogFile().getMaxBackupIndex());
    }

    @Test
    public void serverXmlNotReadWritesDefaults() throws Exception {
        File out = new File(tmp.getRoot(), "out.xml");
        // A ServerXml never filled from a file must still write a document the reader accepts;
        // reading it back yields 8005 and quit, where SERVER_XML uses 8006 and stop.
        ServerXmlWriter.write(new ServerXml(), out);
        ServerXml config = ServerXmlReader.parse(out);
        assertEquals(8005, config.getShutdownPort());
        assertEquals("quit", config.getShutdownCommand());
    }

    @Test
    public void malformedFileGivesParserMessage() throws Exception {
        // The first body is not well-formed, since log-level is never closed; the second is
        // well-formed but holds an element named unknown, so only a content check can reject it.
        String[] bodies = { "<server><log-level>warn</server>", "<server><unknown/></server>" };
        for (int i = 0; i < bodies.length; i++) {
            // The XML declaration and DOCTYPE of SERVER_XML, followed by the broken body.
            File f = file("bad.xml", SERVER_XML.substring(0, SERVER_XML.indexOf("<server ")) + bodies[i]);
            try {
                ServerXmlReader.parse(f);
                fail("no ConfigException for " + bodies[i]);
            } catch (ConfigException e) {
                // The parser's message sits two causes below the ConfigException and must be
                // repeated in its own message; with a shorter cause chain this line throws a
                // NullPointerException and the test errors.
                String parserMessage = e.getCause().getCause().getMessage();
                assertTrue(e.getMessage(), e.getMessage().indexOf(parserMessage) >= 0);
            }
        }
    }

    /** web.xml body in the order of the 2.3 DTD, with the parts that differ in 2.4. */
    private static String webXmlBody(boolean v24) {
        // The caller supplies the opening web-app tag, and this body closes it. With v24 the
        // filter mapping gets FORWARD and ERROR dispatchers and the taglib is wrapped in
        // jsp-config.
        return "<display-name>d</display-name>"
            + "<context-param><param-name>cp</param-name><param-value>cv</param-value></context-param>"
            + "<filter><filter-name>f</filter-name><filter-class>F</filter-class>"
            + "<init-param><param-name>fp</param-name><param-value>fv</param-value></init-param></filter>"
            + "<filter-mapping><filter-name>f</filter-name><url-pattern>/*</url-pattern>"
            + (v24 ? "<dispatcher>FORWARD</dispatcher><dispatcher>ERROR</dispatcher>" : "") + "</filter-mapping>"
            + "<listener><listener-class>L</listener-class></listener>"
            + "<servlet><servlet-name>s</servlet-name><servlet-class>S</servlet-class>"
            + "<init-param><param-name>sp</param-name><param-value>sv</param-value></init-param>"
            + "<load-on-startup>2</load-on-startup></servlet>"
            + "<servlet><servlet-name>j</servlet-name><jsp-file>/j.jsp</jsp-file></servlet>"
            + "<servlet-mapping><servlet-name>s</servlet-name><url-pattern>/s/*</url-pattern></servlet-mapping>"
            + "<session-config><session-timeout>7</session-timeout></session-config>"
            + "<mime-mapping><extension>txt</extension><mime-type>text/plain</mime-type></mime-mapping>"
            + "<welcome-file-list><welcome-file>index.html</welcome-file></welcome-file-list>"
            + "<error-page><error-code>404</error-code><location>/404.html</location></error-page>"
            + "<error-page><exception-type>E</exception-type><location>/e.html</location></error-page>"
            + (v24 ? "<jsp-config>" : "") + "<taglib><taglib-uri>u</taglib-uri><taglib-location>/t.tld</taglib-location></taglib>"
            + (v24 ? "</jsp-config>" : "")
            + "<resource-ref><description>r</description><res-ref-name>eis/test</res-ref-name>"
            + "<res-type>T</res-type><res-auth>Container</res-auth>"
            + "<res-sharing-scope>Shareable</res-sharing-scope></resource-ref>"
            + "<security-constraint><display-name>sc</display-name><web-resource-collection>"
            + "<web-resource-name>w</web-resource-name><url-pattern>/a/*</url-pattern><http-method>GET</http-method>"
            + "</web-resource-collection><auth-constraint><role-name>admin</role-name></auth-constraint>"
            + "<user-data-constraint><transport-guarantee>CONFIDENTIAL</transport-guarantee></user-data-constraint>"
            + "</security-constraint>"
            + "<login-config><auth-method>FORM</auth-method><realm-name>r</realm-name><form-login-config>"
            + "<form-login-page>/l.html</form-login-page><form-error-page>/le.html</form-error-page></form-login-config>"
            + "</login-config>"
            + "<security-role><role-name>admin</role-name></security-role></web-app>";
    }

    @Test
    public void webXml23() throws Exception {
        // Version 2.3 is given only by the DOCTYPE public and system ids.
        WebXml webXml = readWriteRead("<!DOCTYPE web-app PUBLIC \"" + WebXml.PUBLIC_ID_2_3 + "\" \""
                + WebXml.SYSTEM_ID_2_3 + "\">\n<web-app>" + webXmlBody(false));
        assertEquals(WebXml.Version.V2_3, webXml.getVersion());
        FilterMapping fm = (FilterMapping) webXml.getFilterMappings().get(0);
        // The 2.3 body lists no dispatcher, yet the mapping reports REQUEST.
        assertTrue(fm.getDispatchers().contains(Dispatcher.REQUEST));
    }

    @Test
    public void webXml24() throws Exception {
        WebXml webXml = readWriteRead(webAppRoot("http://java.sun.com/xml/ns/j2ee", "2.4") + webXmlBody(true));
        assertEquals(WebXml.Version.V2_4, webXml.getVersion());
        FilterMapping fm = (FilterMapping) webXml.getFilterMappings().get(0);
        assertTrue(fm.getDispatchers().contains(Dispatcher.FORWARD));
        // With explicit dispatchers REQUEST is not added, so it appears only when none are listed.
        assertFalse(fm.getDispatchers().contains(Dispatcher.REQUEST));
    }

    @Test
    public void webXml25KeepsJspConfig() throws Exception {
        WebXml webXml = readWriteRead(webAppRoot("http://java.sun.com/xml/ns/javaee", "2.5") + webXmlBody(true));
        assertEquals(WebXml.Version.V2_5, webXml.getVersion());
        // written once more, the taglib is still in jsp-config
        File out = new File(tmp.getRoot(), "out2.xml");
        WebXmlWriter.write(webXml, out);
        assertEquals(paths(new File(tmp.getRoot(), "web.xml")), paths(out));
    }

    /** The root of a schema-based web.xml of the given namespace and version. */
    private static String webAppRoot(String ns, String version) {
        return "<web-app xmlns=\"" + ns + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " id=\"WebApp_ID\" version=\"" + version + "\" xsi:schemaLocation=\"" + ns + " " + ns
                + "/web-app_" + version.replace('.', '_') + ".xsd\">";
    }

    /** Reads web.xml, checks beans, writes it, compares and reads the output again. */
    private WebXml readWriteRead(String xml) throws Exception {
        // Stored as web.xml in the test's folder; webXml25KeepsJspConfig reads this file again for
        // its second comparison.
        File in = file("web.xml", "<?xml version=\"1.0\"?>\n" + xml);
        WebXml webXml = WebXmlReader.parse(in);
        // Lookups by name and typed values check that the reader maps text into beans, not only
        // that the writer echoes it; session-timeout 7 comes back as an Integer.
        assertEquals("sv", webXml.getServlet("s").getInitParam("sp").getParamValue());
        assertEquals("cv", webXml.getContextParam("cp").getParamValue());
        assertEquals("text/plain", webXml.getMimeMapping("txt").getMimeType());
        assertEquals("eis/test", ((ResourceRef) webXml.getResourceRefs().get(0)).getName());
        assertEquals("/le.html", webXml.getLoginConfig().getFormErrorPage());
        assertEquals("CONFIDENTIAL",
                ((SecurityConstraint) webXml.getSecurityConstraints().get(0)).getTransportGuarantee());
        assertEquals(new Integer(7), webXml.getSessionConfig().getSessionTimeout());

        File out = new File(tmp.getRoot(), "out.xml");
        WebXmlWriter.write(webXml, out);
        assertEquals(paths(in), paths(out));
        // Returns a fresh parse of the output, so callers check what the writer produced.
        return WebXmlReader.parse(out);
    }

    private File file(String name, String content) throws IOException {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        // UTF-8 matches the encoding that XML assumes for a declaration with no encoding
        // attribute.
        out.write(content.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** Every element path and attribute with its text, in document order. */
    private static List paths(File file) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        // Turning off this parser feature keeps the DOCTYPE's DTD from being loaded, so the
        // comparison needs no network and looks only at content.
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        List list = new ArrayList();
        addPaths(builder.build(file).getRootElement(), "", list);
        return list;
    }

    private static void addPaths(Element element, String parent, List list) {
        // For SERVER_XML the root gives "/server=" (no text of its own) and then
        // "/server@port=8006"; the listener port gives
        // "/server/servletengine/container/listener/port=8080".
        String path = parent + "/" + element.getName();
        // getTextTrim drops surrounding whitespace, so indentation added by the writer does not
        // count as a difference.
        list.add(path + "=" + element.getTextTrim());
        for (Iterator iter = element.getAttributes().iterator(); iter.hasNext();) {
            Attribute attr = (Attribute) iter.next();
            // JDOM's getName is the local name, so xsi:schemaLocation is listed as
            // @schemaLocation.
            list.add(path + "@" + attr.getName() + "=" + attr.getValue());
        }
        for (Iterator iter = element.getChildren().iterator(); iter.hasNext();) {
            addPaths((Element) iter.next(), path, list);
        }
    }
}
