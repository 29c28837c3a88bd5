/*
 * Tests XMPFilesNComm against real files: reading the packet out of a file, rewriting it in place,
 * appending one to a file that has none, disposing and reusing an instance, and reporting a
 * missing file. One shared instance is created before the first test and disposed after the last,
 * while each test writes its input files into its own fresh temporary folder.
 */
package com.adobe.sharedcloud.worker.xmpfiles.ncomm;

import static org.junit.Assert.*;

import com.adobe.versioncue.nativecomm.NativeCommException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMPFilesNCommTest {

    /**
     * A minimal packet with an empty root element; the assertions compare exact bytes and strings,
     * so any change here must still be valid input for the service.
     */
    private static final String PACKET = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
            + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/><?xpacket end=\"w\"?>";

    /**
     * Static so that one service serves every test in the class; start creates it and stop
     * disposes it.
     */
    private static XMPFilesNComm xmp;

    /**
     * A new folder for each test, deleted after it, so files from one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        xmp = new XMPFilesNComm(); // launches the XMPFilesProcessor stand-in
    }

    @AfterClass
    public static void stop() {
        xmp.dispose();
    }

    /**
     * Writes the text as UTF-8 into a new uniquely named file, which gives the service a file with
     * known bytes.
     */
    private File file(String content) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String content(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void readsReplacesAndAppendsXMP() throws Exception {
        File withXmp = file("head" + PACKET + "tail");
        // Expects only the packet back, without the surrounding head and tail bytes.
        assertEquals(PACKET, new String(xmp.getXMP(withXmp), StandardCharsets.UTF_8));

        // The packet has one self-closing tag, so replace turns the root into an open element with
        // an empty child, which makes a longer packet; the next assertion therefore checks that a
        // packet of a different length is written between the unchanged head and tail.
        String other = PACKET.replace("/>", "><rdf:RDF/></x:xmpmeta>");
        xmp.putXMP(withXmp, other.getBytes(StandardCharsets.UTF_8));
        assertEquals("head" + other + "tail", content(withXmp));

        // With no packet, getXMP gives null and putXMP adds the packet at the end of the file.
        File without = file("no packet");
        assertNull(xmp.getXMP(without));
        xmp.putXMP(without, PACKET.getBytes(StandardCharsets.UTF_8));
        assertEquals("no packet" + PACKET, content(without));
    }

    @Test
    public void disposeBeforeAnyRequestAndServeAfterDispose() throws Exception {
        // A separate instance, so its disposals never touch the shared one; dispose must work
        // before any request, and a request after dispose must still be answered.
        XMPFilesNComm other = new XMPFilesNComm();
        other.dispose(); // no service launched yet
        File withXmp = file(PACKET);
        assertArrayEquals(PACKET.getBytes(StandardCharsets.UTF_8), other.getXMP(withXmp));
        other.dispose();
        assertArrayEquals(PACKET.getBytes(StandardCharsets.UTF_8), other.getXMP(withXmp)); // a new service
        other.dispose();
    }

    @Test
    public void missingFileReachesCaller() throws Exception {
        // The file is never created, so getXMP must fail with a NativeCommException whose message
        // contains the file name.
        File missing = new File(tmp.getRoot(), "missing.jpg");
        try {
            xmp.getXMP(missing);
            fail();
        } catch (NativeCommException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing.jpg"));
        }
    }
}
