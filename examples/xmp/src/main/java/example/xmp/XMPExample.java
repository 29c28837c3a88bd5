/*
 * With one argument it reads a file's XMP packet through XMPFilesNComm and prints it as UTF-8
 * text; with two it reads the second file whole and writes its bytes as the first file's XMP. A
 * wrong argument count exits with 2, and read or native failures exit with 1.
 */
package example.xmp;

import com.adobe.sharedcloud.worker.xmpfiles.ncomm.XMPFilesNComm;
import com.adobe.versioncue.nativecomm.NativeCommException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * XMPExample FILE            prints the XMP packet of FILE (or says it has none)
 * XMPExample FILE XMPFILE    injects the content of XMPFILE as the XMP of FILE
 */
public class XMPExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: XMPExample FILE [XMPFILE]");
            System.exit(2);
        }
        File file = new File(args[0]);
        byte[] packet = null;
        // The packet file is read before the native object is created, so a read failure exits
        // with nothing to dispose.
        if (args.length == 2) {
            try {
                packet = Files.readAllBytes(new File(args[1]).toPath());
            } catch (IOException e) {
                System.err.println("failed: " + e);
                System.exit(1);
            }
        }
        int status = 0;
        XMPFilesNComm xmp = new XMPFilesNComm();
        try {
            if (args.length == 1) {
                packet = xmp.getXMP(file);
                // A null packet means the file has no XMP.
                System.out.println(packet != null ? new String(packet, StandardCharsets.UTF_8) : file + " has no XMP");
            } else {
                xmp.putXMP(file, packet);
                System.out.println("XMP of " + args[1] + " injected into " + file);
            }
        } catch (NativeCommException e) {
            System.err.println("failed: " + e);
            status = 1;
        } finally {
            // Being in finally, dispose runs on success and failure alike, releasing the native
            // object before System.exit ends the process.
            xmp.dispose();
        }
        System.exit(status);
    }
}
