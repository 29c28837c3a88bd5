/*
 * Boots the standalone server as its main does, from a home under target that start() writes:
 * etc/server.xml with one listener on a free port that denies DELETE from 127.*.*.*, the web
 * applications /app and /rules, and an access log. The tests speak raw HTTP/1.1 through request(),
 * get() and send(), and check mapping, filters, dispatch, sessions, error pages, chunked bodies,
 * keep-alive and the log. The checks rest on the nested servlets and filter, which print what the
 * request showed them. A thread blocks in server.await until stop() sends the shutdown command;
 * stop() then checks that the listener port is closed.
 */
package com.day.j2ee.servletengine;

import static org.junit.Assert.*;

import com.day.j2ee.server.Server;
import java.io.*;
import java.net.*;
import java.util.*;
import javax.servlet.*;
import javax.servlet.http.*;
import org.junit.*;

/**
 * The standalone server started from a server home as its main does: etc/server.xml with one
 * listener, an access constraint and two web applications, answering real HTTP requests.
 */
public class StandaloneServerTest {

    /**
     * Opening tag of a Servlet 2.4 descriptor shared by both web.xml texts; each adds its elements
     * and the closing tag.
     */
    private static final String WEB_APP = "<web-app xmlns='http://java.sun.com/xml/ns/j2ee'"
            + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' version='2.4' xsi:schemaLocation="
            + "'http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd'>";

    /**
     * Filters are declared b, a, c but mapped a, b, c, so a trail of "ab" shows that mapping order
     * wins. a has no dispatcher and so runs for requests only, b also on forwards, c only when
     * echo is included. The 5-minute session timeout comes back as 300 seconds, and both a 404 and
     * any RuntimeException lead to /error.
     */
    private static final String APP_XML = WEB_APP
            + "<filter><filter-name>b</filter-name><filter-class>" + Trail.class.getName() + "</filter-class></filter>"
            + "<filter><filter-name>a</filter-name><filter-class>" + Trail.class.getName() + "</filter-class></filter>"
            + "<filter><filter-name>c</filter-name><filter-class>" + Trail.class.getName() + "</filter-class></filter>"
            + "<filter-mapping><filter-name>a</filter-name><url-pattern>/*</url-pattern></filter-mapping>"
            + "<filter-mapping><filter-name>b</filter-name><url-pattern>/*</url-pattern>"
            + "<dispatcher>REQUEST</dispatcher><dispatcher>FORWARD</dispatcher></filter-mapping>"
            + "<filter-mapping><filter-name>c</filter-name><servlet-name>echo</servlet-name>"
            + "<dispatcher>INCLUDE</dispatcher></filter-mapping>"
            + servlet("echo", Echo.class) + servlet("dispatch", Dispatch.class) + servlet("session", Session.class)
            + servlet("error", Error.class)
            + mapping("echo", "/echo/*") + mapping("dispatch", "/dispatch") + mapping("session", "/session")
            + mapping("error", "/error")
            + servlet("binding", Binding.class) + mapping("binding", "/binding")
            + "<listener><listener-class>" + Binding.class.getName() + "</listener-class></listener>"
            + "<session-config><session-timeout>5</session-timeout></session-config>"
            + "<welcome-file-list><welcome-file>index.html</welcome-file></welcome-file-list>"
            + "<error-page><error-code>404</error-code><location>/error</location></error-page>"
            + "<error-page><exception-type>java.lang.RuntimeException</exception-type><location>/error</location></error-page>"
            + "</web-app>";

    /**
     * Every servlet here is Echo, so each response names the mapping chosen with its servlet path
     * and path info; with no filters the trail prints null.
     */
    private static final String RULES_XML = WEB_APP
            + servlet("exact", Echo.class) + servlet("prefix", Echo.class) + servlet("deeper", Echo.class)
            + servlet("ext", Echo.class) + servlet("default", Echo.class)
            + mapping("exact", "/exact") + mapping("prefix", "/prefix/*") + mapping("deeper", "/prefix/deeper/*")
            + mapping("ext", "*.do") + mapping("default", "/")
            + "</web-app>";

    /**
     * The relative paths in server.xml resolve against this home, which is why accessLogBytesSent
     * finds the log under it.
     */
    private static File home = new File("target", "StandaloneServerTest");
    private static Server server;
    /**
     * Thread blocked in server.await until the shutdown command arrives.
     */
    private static Thread await;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        write(new File(home, "webapps/app/WEB-INF/web.xml"), APP_XML);
        write(new File(home, "webapps/app/index.html"), "<p>welcome</p>");
        write(new File(home, "webapps/app/hello.txt"), "static hello");
        write(new File(home, "webapps/rules/WEB-INF/web.xml"), RULES_XML);
        // An access.log left from an earlier run could already hold the line accessLogBytesSent
        // looks for, so it is removed before starting.
        new File(home, "logs/access.log").delete();
        port = freePort();
        write(new File(home, "etc/server.xml"), "<?xml version='1.0'?>"
                + "<!DOCTYPE server PUBLIC '-//Day Software AG//DTD J2EE Server 3.0//EN' 'server_3_0.dtd'>"
                + "<server port='" + freePort() + "'><servletengine><container>"
                + "<listener><port>" + port + "</port><host>127.0.0.1</host><access-constraint>"
                + "<deny><ip-address>127.*.*.*</ip-address><http-method>DELETE</http-method></deny>"
                + "</access-constraint></listener>"
                + "<web-app><context>/app</context><path>webapps/app</path></web-app>"
                + "<web-app><context>/rules</context><path>webapps/rules</path></web-app>"
                + "<log-file><filename>logs/access.log</filename></log-file>"
                + "</container></servletengine></server>");

        // the engine gets the parent of the context class loader, which must see the servlet
        // API (-Xbootclasspath/a in the README's start command) and here the servlets below
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        // An empty URLClassLoader whose parent is the test's loader, so the parent handed to the
        // engine sees the servlet API and the nested servlet classes.
        t.setContextClassLoader(new URLClassLoader(new URL[0], StandaloneServerTest.class.getClassLoader()));
        // The server finds its home through this property; it and the context loader are reset in
        // the finally, after start, so neither outlasts startup.
        System.setProperty("cq3.bootstrap.server.dir", home.getPath());
        try {
            server = new Server();
            server.init(new String[0]);
            server.start();
        } finally {
            t.setContextClassLoader(old);
            System.clearProperty("cq3.bootstrap.server.dir");
        }
        // await blocks, so it runs on its own thread; "-X shutdown:Socket" makes it wait for the
        // shutdown command on a socket.
        await = new Thread() {
            public void run() {
                server.await(new String[] {"-X", "shutdown:Socket"});
            }
        };
        await.start();
    }

    /** Server stop: the shutdown command on the socket ends the wait, then the listener closes. */
    @AfterClass
    public static void stop() throws Exception {
        // Up to 50 rounds of about 100 ms each: shutdown() is refused until the await thread
        // listens, so it is retried until the thread ends.
        for (int i = 0; await.isAlive() && i < 50; i++) {
            try {
                server.shutdown();
            } catch (ConnectException e) {
                Thread.sleep(100); // not listening yet
            }
            await.join(100);
        }
        assertFalse(await.isAlive());
        // After the wait ends, stop closes the listener, which the connect below checks by
        // expecting ConnectException.
        server.stop();
        try {
            new Socket("127.0.0.1", port).close();
            fail("still listening");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void servesWebApplications() throws Exception {
        // Filters a and b run on the request, giving trail "ab"; servlet path /echo, path info /x.
        assertResponse(200, "echo /echo /x ab", get("/app/echo/x"));
        assertResponse(200, "static hello", get("/app/hello.txt"));
        assertEquals("text/plain", get("/app/hello.txt").header("content-type"));
        // A directory is served from its welcome file, while /app without a slash answers with a
        // Location of /app/.
        assertResponse(200, "<p>welcome</p>", get("/app/"));
        assertEquals("/app/", get("/app").header("location"));
        assertEquals(404, get("/none").status);
    }

    @Test
    public void servletPathMapping() throws Exception {
        // An exact mapping matches the whole path only: /exact/more falls to the default servlet,
        // whose servlet path is the full path and path info null.
        assertResponse(200, "exact /exact null null", get("/rules/exact"));
        assertResponse(200, "default /exact/more null null", get("/rules/exact/more"));
        assertResponse(200, "prefix /prefix null null", get("/rules/prefix"));
        // A path mapping wins over *.do; the rest after /prefix becomes path info.
        assertResponse(200, "prefix /prefix /a.do null", get("/rules/prefix/a.do"));
        // Of two matching prefixes the longer, /prefix/deeper, is chosen.
        assertResponse(200, "deeper /prefix/deeper /x null", get("/rules/prefix/deeper/x"));
        assertResponse(200, "ext /a/b.do null null", get("/rules/a/b.do"));
        assertResponse(200, "default /prefixed null null", get("/rules/prefixed"));
    }

    /** Filters run in the order of their mappings, each only for the dispatchers it is mapped for. */
    @Test
    public void filterOrderAndDispatcher() throws Exception {
        // Forward: a and b run on the request to dispatch, b again on the forward, giving "abb",
        // and the target sees /echo and /f. Include: c joins for the include only, giving "abc",
        // while the included servlet still sees the caller's path /dispatch with null path info,
        // inside the brackets Dispatch writes.
        assertResponse(200, "echo /echo /x ab", get("/app/echo/x"));
        assertResponse(200, "echo /echo /f abb", get("/app/dispatch?forward=/echo/f"));
        assertResponse(200, "[echo /dispatch null abc]", get("/app/dispatch?include=/echo/i"));
    }

    @Test
    public void sessionCookieAndExpiry() throws Exception {
        Response first = get("/app/session");
        String cookie = first.header("set-cookie");
        // The (?i) applies from that point, so only the Path attribute is matched without case;
        // the cookie must be scoped to /app.
        assertTrue(cookie, cookie.matches("JSESSIONID=[^;]+;.*(?i)path=/app.*"));
        String id = cookie.substring("JSESSIONID=".length(), cookie.indexOf(';'));
        // Count 1, and the configured 5 minutes as 300 seconds.
        assertResponse(200, id + " 1 300", first);
        String sent = "Cookie: JSESSIONID=" + id + "\r\n";
        // The cookie finds the same session, so count 2; ttl=1 is set before printing, so the new
        // interval 1 shows.
        assertResponse(200, id + " 2 1", request("GET", "/app/session?ttl=1", sent, null));
        // 1.5 s exceeds the 1 s interval, so the next request gets a fresh session: another id,
        // count 1 and the default 300 again.
        Thread.sleep(1500);
        Response expired = request("GET", "/app/session", sent, null);
        assertFalse(expired.body.startsWith(id));
        assertTrue(expired.body, expired.body.endsWith(" 1 300"));
    }

    /** A bound value hears valueBound, a replaced one valueUnbound; the replaced event has the old value. */
    @Test
    public void sessionBindingEvents() throws Exception {
        // Setting a binds it (bound, added); setting b binds b, unbinds a and reports replaced
        // with the old value a; removing unbinds b and reports removed with b.
        assertResponse(200, "bound:a added:a bound:b unbound:a replaced:a unbound:b removed:b", get("/app/binding"));
    }

    /** A servlet whose init failed, or that was destroyed, is not available: getServlet throws. */
    @Test
    public void unavailableServlet() throws Exception {
        // Environments built straight on a web application that no container holds.
        WebApplication app = new WebApplication("/unavailable");
        com.day.j2ee.config.Servlet config = new com.day.j2ee.config.Servlet();
        config.setServletName("s");
        ServletRuntimeEnvironment failed = new ServletRuntimeEnvironment(app, config, new HttpServlet() {
            public void init() throws ServletException {
                throw new ServletException("init failed");
            }
        });
        ServletRuntimeEnvironment destroyed = new ServletRuntimeEnvironment(app, config, new Echo());
        assertNotNull(destroyed.getServlet());
        destroyed.destroy();
        // failed is tried twice, so a failed init keeps failing on later calls.
        ServletRuntimeEnvironment[] envs = {failed, failed, destroyed};
        for (int i = 0; i < envs.length; i++) {
            try {
                envs[i].getServlet();
                fail("servlet " + i);
            } catch (ServletException expected) {
            }
        }
    }

    @Test
    public void errorPages() throws Exception {
        // A missing static file and sendError(404) both reach /error; with no exception its type
        // prints null.
        assertResponse(404, "404 null", get("/app/missing.txt"));
        assertResponse(404, "404 null", get("/app/echo/x?status=404"));
        // 409 has no error page, so that status goes out as is.
        assertEquals(409, get("/app/echo/x?status=409").status);
        // by exception type, found by a super class
        assertResponse(500, "500 class java.lang.IllegalStateException", get("/app/echo/x?throw=state"));
        // none for it: a plain 500, also for an IOException of the servlet
        Response none = get("/app/echo/x?throw=io");
        // IOException is not a RuntimeException, so no page matches and the body lacks the /error
        // text.
        assertEquals(500, none.status);
        assertFalse(none.body.contains("500 class"));
    }

    @Test
    public void accessConstraint() throws Exception {
        // POST is not in the deny rule; the empty body still needs its length.
        assertEquals(200, request("POST", "/app/echo/x", "Content-Length: 0\r\n", "").status);
        // Echo has no doDelete, so without the constraint HttpServlet would answer 405, not 403.
        assertEquals(403, request("DELETE", "/app/echo/x", "", null).status);
    }

    /** A chunked body is read to its end, so the next request on the kept-alive connection is served. */
    @Test
    public void chunkedBodyAndKeepAlive() throws Exception {
        // All requests share one socket; each send reads just one response, so anything written
        // beyond a request waits on the connection.
        Socket s = new Socket("127.0.0.1", port);
        try {
            assertResponse(200, "echo /echo /x ab", send(s, "GET /app/echo/x HTTP/1.1\r\nHost: localhost\r\n\r\n"));
            // Chunks of 6, 8 and 5 bytes, the second with an extension to be skipped, end at the
            // zero chunk; doPost reads to the end and echoes "hello chunked world".
            assertResponse(200, "hello chunked world", send(s, "POST /app/echo/x HTTP/1.1\r\nHost: localhost\r\n"
                    + "Transfer-Encoding: chunked\r\n\r\n6\r\nhello \r\n8;ext=1\r\nchunked \r\n5\r\nworld\r\n0\r\n\r\n"));
            // the next request sent along with the body
            assertResponse(200, "hello", send(s, "POST /app/echo/x HTTP/1.1\r\nHost: localhost\r\n"
                    + "Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\nGET /app/echo/z HTTP/1.1\r\n"
                    + "Host: localhost\r\n\r\n"));
            // Nothing is written: this reads the response to the GET sent after the last body,
            // which the server reaches only if it read that body to its end.
            assertResponse(200, "echo /echo /z ab", send(s, ""));
            assertResponse(200, "echo /echo /y ab", send(s, "GET /app/echo/y HTTP/1.1\r\nHost: localhost\r\n"
                    + "Connection: close\r\n\r\n"));
            // Connection: close makes the server close after this response, so the stream ends.
            assertEquals(-1, s.getInputStream().read());
        } finally {
            s.close();
        }
    }

    /**
     * The servlet gets a chunk as it arrives, not once all of it is in memory; a body that the client
     * stops sending is left after the read timeout and its connection closed, not read as requests.
     */
    @Test
    public void stalledBodyClosesConnection() throws Exception {
        Socket chunked = new Socket("127.0.0.1", port);
        Socket sized = new Socket("127.0.0.1", port);
        try {
            String post = "POST /app/echo/x?read=5 HTTP/1.1\r\nHost: localhost\r\n";
            // Announces a chunk of 0x100000 bytes but sends only 5, and its response is not read
            // yet.
            chunked.getOutputStream().write((post + "Transfer-Encoding: chunked\r\n\r\n100000\r\nhello").getBytes());
            // Content-Length 20 but only 5 bytes: read=5 lets Echo answer, then the other 15 never
            // come and the connection is closed.
            assertResponse(200, "hello", send(sized, post + "Content-Length: 20\r\n\r\nhello"));
            assertEquals(-1, sized.getInputStream().read());
            // The stalled chunked request was answered from the 5 bytes at hand, and its
            // connection then closed as well.
            assertResponse(200, "hello", send(chunked, ""));
            assertEquals(-1, chunked.getInputStream().read());
        } finally {
            chunked.close();
            sized.close();
        }
    }

    /** %b of the access log is the size of the response body. */
    @Test
    public void accessLogBytesSent() throws Exception {
        assertResponse(200, "static hello", get("/app/hello.txt"));
        File log = new File(home, "logs/access.log");
        String lines = "";
        // The log line may be written after the response, so the file is polled up to 50 times
        // every 100 ms.
        for (int i = 0; i < 50 && !lines.contains("/app/hello.txt"); i++) {
            Thread.sleep(100);
            lines = log.exists() ? new String(java.nio.file.Files.readAllBytes(log.toPath())) : "";
        }
        // 12 is the byte length of "static hello", the body size that %b logs.
        assertTrue(lines, lines.contains("\"GET /app/hello.txt HTTP/1.1\" 200 12 "));
    }

    /** "-X" takes a value, a lone "-" is skipped, all after "--" are web applications. */
    @Test
    public void commandLineArgs() throws Exception {
        // -X takes shutdown:Socket as its value, a lone "-" is dropped, and after "--" even "-b"
        // counts as a file.
        File[] files = CommandLineArgs.parseArgs(new String[] {"-X", "shutdown:Socket", "-", "--", "-b", "c.war"}).getFiles();
        assertEquals(Arrays.asList(new File("-b"), new File("c.war")), Arrays.asList(files));
        new ServletEngine().init(new String[0], null, null); // containers added, not configured
    }

    //--------------------------------------------------< the web applications >---

    /** Adds its filter name to the request attribute trail. */
    public static class Trail implements Filter {
        /**
         * Filter name from its config, appended to the trail on each pass.
         */
        private String name;

        public void init(FilterConfig config) {
            name = config.getFilterName();
        }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                throws IOException, ServletException {
            Object trail = req.getAttribute("trail");
            // The attribute lives on the request, so a forward or include adds to the same trail,
            // as in "abb".
            req.setAttribute("trail", trail == null ? name : trail + name);
            chain.doFilter(req, res);
        }

        public void destroy() {
        }
    }

    /** Tells its name, servlet path, path info and filter trail; echoes a POST body (its first bytes: read). */
    public static class Echo extends HttpServlet {
        /**
         * status sends that error and writes nothing; throw picks a RuntimeException subclass or
         * an IOException for errorPages.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
            if (req.getParameter("status") != null) {
                res.sendError(Integer.parseInt(req.getParameter("status")));
                return;
            }
            if ("state".equals(req.getParameter("throw"))) {
                throw new IllegalStateException("thrown");
            }
            if ("io".equals(req.getParameter("throw"))) {
                throw new IOException("thrown");
            }
            res.getWriter().print(getServletName() + " " + req.getServletPath() + " " + req.getPathInfo()
                    + " " + req.getAttribute("trail"));
        }

        protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
            String read = req.getParameter("read");
            // readNBytes blocks until that many bytes or the end of the body, so read=5 answers
            // after 5 bytes without waiting for the rest.
            byte[] body = read == null ? req.getInputStream().readAllBytes()
                    : req.getInputStream().readNBytes(Integer.parseInt(read));
            res.getOutputStream().write(body);
        }
    }

    /** Forwards to or includes the path given. */
    public static class Dispatch extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
            if (req.getParameter("forward") != null) {
                req.getRequestDispatcher(req.getParameter("forward")).forward(req, res);
            } else {
                // The brackets mark where the included output lands inside the caller's response.
                res.getWriter().print("[");
                req.getRequestDispatcher(req.getParameter("include")).include(req, res);
                res.getWriter().print("]");
            }
        }
    }

    /** Counts the requests of the session, tells id, count and timeout. */
    public static class Session extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            HttpSession session = req.getSession();
            // Stored as an Integer; null on a new session starts the count at 1.
            Integer count = (Integer) session.getAttribute("count");
            count = count == null ? 1 : count + 1;
            session.setAttribute("count", count);
            if (req.getParameter("ttl") != null) {
                session.setMaxInactiveInterval(Integer.parseInt(req.getParameter("ttl")));
            }
            res.getWriter().print(session.getId() + " " + count + " " + session.getMaxInactiveInterval());
        }
    }

    /** Binds, replaces and removes a session attribute and tells the binding and attribute events. */
    public static class Binding extends HttpServlet implements HttpSessionAttributeListener {
        /**
         * Static so the servlet instance, the listener instance and Bound values all write to one
         * buffer; each GET clears it first.
         */
        static final StringBuffer EVENTS = new StringBuffer();

        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            EVENTS.setLength(0);
            req.getSession().setAttribute("bound", new Bound("a"));
            req.getSession().setAttribute("bound", new Bound("b"));
            req.getSession().removeAttribute("bound");
            // trim drops the space left after the last event.
            res.getWriter().print(EVENTS.toString().trim());
        }

        public void attributeAdded(HttpSessionBindingEvent e) {
            event("added", e);
        }

        public void attributeReplaced(HttpSessionBindingEvent e) {
            event("replaced", e);
        }

        public void attributeRemoved(HttpSessionBindingEvent e) {
            event("removed", e);
        }

        static void event(String what, HttpSessionBindingEvent e) {
            // Only the "bound" attribute is recorded, so other session attributes never show up.
            if (e.getName().equals("bound")) {
                EVENTS.append(what).append(':').append(e.getValue()).append(' ');
            }
        }
    }

    /**
     * Session value that reports its own bind and unbind into the same buffer; toString gives the
     * name printed as the event value.
     */
    static class Bound implements HttpSessionBindingListener {
        private final String name;

        Bound(String name) {
            this.name = name;
        }

        public void valueBound(HttpSessionBindingEvent e) {
            Binding.event("bound", e);
        }

        public void valueUnbound(HttpSessionBindingEvent e) {
            Binding.event("unbound", e);
        }

        public String toString() {
            return name;
        }
    }

    /** The error page: status and exception type. */
    public static class Error extends HttpServlet {
        /**
         * service covers every method; after sendError the exception type is null, after an
         * exception it prints as "class " plus the class name.
         */
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.getWriter().print(req.getAttribute("javax.servlet.error.status_code") + " "
                    + req.getAttribute("javax.servlet.error.exception_type"));
        }
    }

    //---------------------------------------------------------------< helpers >---

    private static String servlet(String name, Class c) {
        return "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>" + c.getName()
                + "</servlet-class></servlet>";
    }

    private static String mapping(String name, String pattern) {
        return "<servlet-mapping><servlet-name>" + name + "</servlet-name><url-pattern>" + pattern
                + "</url-pattern></servlet-mapping>";
    }

    /**
     * Creates missing parent directories; the UTF-8 text replaces any earlier file.
     */
    private static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        w.write(content);
        w.close();
    }

    /**
     * Port 0 takes a free port; after close getLocalPort still returns it, so the server can bind
     * it.
     */
    private static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    /**
     * Body first, so when both differ the failure shows the text the server sent.
     */
    private static void assertResponse(int status, String body, Response r) {
        assertEquals(body, r.body);
        assertEquals(status, r.status);
    }

    private static Response get(String path) throws IOException {
        return request("GET", path, "", null);
    }

    /** One request on a connection of its own. */
    private static Response request(String method, String path, String headers, String body) throws IOException {
        // Own socket and Connection: close; each header in headers must end in CRLF, then the
        // blank line and any body follow.
        Socket s = new Socket("127.0.0.1", port);
        try {
            return send(s, method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
                    + headers + "\r\n" + (body == null ? "" : body));
        } finally {
            s.close();
        }
    }

    /**
     * Header names are kept lowercased; a repeated header keeps its last value.
     */
    static class Response {
        int status;
        Map headers = new HashMap();
        String body;

        String header(String name) {
            return (String) headers.get(name);
        }
    }

    /** Sends the request and reads the response, its body by length, by chunks or to the end. */
    private static Response send(Socket s, String request) throws IOException {
        // 10 s read timeout: a missing response ends in SocketTimeoutException rather than a hang.
        s.setSoTimeout(10000);
        s.getOutputStream().write(request.getBytes("ISO-8859-1"));
        InputStream in = s.getInputStream();
        Response r = new Response();
        r.status = Integer.parseInt(line(in).split(" ")[1]);
        for (String h = line(in); h.length() > 0; h = line(in)) {
            r.headers.put(h.substring(0, h.indexOf(':')).toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Chunked is read by hex size lines, with a line() after each chunk and one after the zero
        // chunk; else by Content-Length, else to end of stream only if the server said close, else
        // the body is empty.
        if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
            for (int n; (n = Integer.parseInt(line(in).trim(), 16)) > 0; line(in)) {
                body.write(in.readNBytes(n));
            }
            line(in);
        } else if (r.header("content-length") != null) {
            body.write(in.readNBytes(Integer.parseInt(r.header("content-length"))));
        } else if ("close".equalsIgnoreCase(r.header("connection"))) {
            body.write(in.readAllBytes());
        }
        r.body = body.toString("UTF-8");
        return r;
    }

    /**
     * Reads to LF or end of stream, dropping CR; at end of stream it returns what it has, possibly
     * empty.
     */
    private static String line(InputStream in) throws IOException {
        StringBuffer b = new StringBuffer();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }
}
