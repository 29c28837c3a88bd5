/*
 * Checks that an XmlIncludeStream replaces each include instruction in an XML byte stream with the
 * content its name resolves to. Each test writes its parts into a fresh temporary folder with
 * file(), puts their paths into the markup, and compares the expanded text that read() or
 * readAllBytes returns.
 */
package com.day.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlIncludeStreamTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String file(String name, String content) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f.getPath();
    }

    private static String read(String xml) throws IOException {
        InputStream in = new XmlIncludeStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 7-byte buffer makes read return the expanded output in several chunks, e.g. at least
        // two calls for the 11 bytes of "<a><b/></a>".
        byte[] buf = new byte[7];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void includesFile() throws IOException {
        String part = file("part.xml", "<b/>");
        assertEquals("<a><b/></a>", read("<a><?include " + part + "?></a>"));
    }

    @Test
    public void leavesIncludesInCommentsAndCdata() throws IOException {
        String part = file("part.xml", "<b/>");
        // The comment and the CDATA section must come back byte for byte, with the instruction
        // inside them left unexpanded.
        String comment = "<!-- <?include " + part + "?> -->";
        String cdata = "<![CDATA[ <?include " + part + "?> ]]]>";
        // after the CDATA section ends (here on "]]]>"), includes count again
        assertEquals(comment + cdata + "<b/>", read(comment + cdata + "<?include " + part + "?>"));
    }

    @Test
    public void expandsNestedIncludes() throws IOException {
        String inner = file("inner.xml", "<c/>");
        // The inner part is named by a file: URI while the outer include uses a plain path, so
        // both forms of name must resolve.
        String outer = file("outer.xml", "<b><?include " + new File(inner).toURI() + "?></b>");
        assertEquals("<a><b><c/></b>x</a>", read("<a><?include " + outer + "?>x</a>"));
    }

    @Test
    public void readsHandlesOfOneIncludeInOrder() throws IOException {
        String one = file("one.xml", "<b/>");
        String two = file("two.xml", "<c/>");
        XmlIncludeStream in = new XmlIncludeStream(new ByteArrayInputStream(
                ("<a><?include " + one + "," + two + "?></a>").getBytes("UTF-8")));
        // With an expander that splits on commas, the one instruction stands for two handles, and
        // their contents follow in the order the expander returns them.
        in.setHandleExpander(name -> name.split(","));
        assertEquals("<a><b/><c/></a>", new String(in.readAllBytes(), "UTF-8"));
    }

    @Test
    public void dropsUnresolvableIncludeAndGoesOn() throws IOException {
        String part = file("part.xml", "<b/>");
        // missing.xml is never created, so this include cannot be resolved; the expected output
        // shows it yields nothing and the later include is still expanded.
        String missing = new File(tmp.getRoot(), "missing.xml").getPath();
        assertEquals("<a>x<b/></a>", read("<a><?include " + missing + "?>x<?include " + part + "?></a>"));
    }
}
