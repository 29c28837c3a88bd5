package com.day.j2ee.servletengine;

import static org.junit.Assert.*;

import com.day.smb.*;
import com.day.smb.ntlm.*;
import java.io.*;
import java.net.*;
import javax.servlet.http.*;
import org.junit.*;

/** NTLM over HTTP. The container is made with its engine, as the standalone engine makes them. */
public class NTLMHandshakeTest {

    private static ServletEngine engine;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 lets the system pick a free port; it is read and the socket closed so the
        // listener can take it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        engine = new ServletEngine();
        ServletContainer container = new ServletContainer(engine, null);
        HttpListener listener = new HttpListener();
        listener.setPort(port);
        listener.setHost("127.0.0.1");
        container.addListener(listener);
        WebApplication webapp = new WebApplication("/");
        webapp.addServlet(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                // With no authentication both values are null, giving the body "null null" that
                // ignoredMessages expects.
                byte[] body = (req.getRemoteUser() + " " + req.getAuthType()).getBytes("UTF-8");
                res.setContentLength(body.length);
                res.getOutputStream().write(body);
            }
        }, "who", "/*");
        container.addApplication(webapp);
        engine.addContainer(container);
        engine.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        engine.stop();
    }

    @Test
    public void handshake() throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        String[] r = get(s, ntlm(new Type1Message()));
        assertEquals("401", r[0]);
        // The header value is "NTLM " plus base64 of the SMB-encoded Type2; the Header is read
        // first so the stream stands at the message itself.
        SmbInput in = new SmbInput(Base64.decode(r[1].substring("NTLM ".length())));
        new Header().read(in);
        Type2Message challenge = new Type2Message();
        challenge.read(in);
        assertEquals(8, challenge.getChallenge().length);
        // The Type3 follows the Type1 on the same socket; no WWW-Authenticate comes back, and the
        // servlet sees user alice with auth type NTLM.
        assertArrayEquals(new String[] {"200", null, "alice NTLM"}, get(s, ntlm(alice())));
        s.close();
    }

    /** A malformed header and a Type3 without a challenge before it are ignored. */
    @Test
    public void ignoredMessages() throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        String[] none = {"200", null, "null null"};
        assertArrayEquals(none, get(s, "NTLM %%not-base64"));
        assertArrayEquals(none, get(s, "NTLM " + Base64.encode("not an NTLM message".getBytes())));
        // A well-formed Type3 on a connection that never got a challenge leaves the request
        // unauthenticated.
        assertArrayEquals(none, get(s, ntlm(alice())));
        s.close();
    }

    private static Type3Message alice() {
        Type3Message m = new Type3Message(true);
        m.setUserName("alice");
        // The NT response is only given its 24-byte length; the handshake test expects the user
        // name to be taken from the message.
        m.setNtlmResponse(new byte[24]);
        return m;
    }

    private static String ntlm(Message m) {
        SmbOutput out = new SmbOutput();
        m.write(out);
        return "NTLM " + Base64.encode(out.toByteArray());
    }

    /** Sends a GET, returns status, WWW-Authenticate and body of the response. */
    private static String[] get(Socket s, String authorization) throws Exception {
        OutputStream out = s.getOutputStream();
        // No Connection: close, so the socket stays open for the next step of the handshake.
        out.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nAuthorization: " + authorization + "\r\n\r\n").getBytes("ISO-8859-1"));
        out.flush();
        InputStream in = s.getInputStream();
        String[] r = {line(in).split(" ")[1], null, null};
        int length = -1;
        boolean chunked = false;
        for (String h = line(in); h.length() > 0; h = line(in)) {
            // The value starts two characters after the colon, which assumes exactly one space
            // after it.
            String name = h.substring(0, h.indexOf(':')).toLowerCase(), value = h.substring(h.indexOf(':') + 2);
            if (name.equals("www-authenticate")) r[1] = value;
            if (name.equals("content-length")) length = Integer.parseInt(value);
            if (name.equals("transfer-encoding")) chunked = value.equalsIgnoreCase("chunked");
        }
        StringBuffer body = new StringBuffer();
        if (chunked) {
            // Each size line is hex; the line() after a chunk eats the CRLF ending its data, and
            // after the zero chunk one more line() eats the blank line ending the body.
            for (int n; (n = Integer.parseInt(line(in).trim(), 16)) > 0; line(in)) {
                body.append(new String(in.readNBytes(n), "UTF-8"));
            }
            line(in);
        } else if (length > 0) {
            body.append(new String(in.readNBytes(length), "UTF-8"));
        }
        r[2] = body.toString();
        return r;
    }

    /**
     * Reads up to LF or end of stream, drops CR and maps each byte to one char.
     */
    private static String line(InputStream in) throws Exception {
        StringBuffer b = new StringBuffer();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }
}
