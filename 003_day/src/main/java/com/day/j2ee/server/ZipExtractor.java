package com.day.j2ee.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip archive (WAR, RAR) into a directory.
 */
public class ZipExtractor {

    private ZipExtractor() {
    }

    /**
     * Extracts all entries of the archive into the directory, which is
     * created if needed.
     *
     * @param src the archive
     * @param dst the destination directory
     * @throws IOException if the archive cannot be read, a file written or
     *         an entry lies outside the directory
     */
    public static void extract(File src, File dst) throws IOException {
        ZipFile zip = new ZipFile(src);
        try {
            dst.mkdirs();
            // The trailing separator stops a sibling such as /out2 from passing the prefix test
            // for /out.
            String root = dst.getCanonicalPath() + File.separator;
            byte[] buf = new byte[8192];
            Enumeration entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                File file = new File(dst, entry.getName().replace('/', File.separatorChar));
                // Canonical paths resolve ".." segments, so an entry that escapes dst is refused
                // before any file is written.
                if (!(file.getCanonicalPath() + File.separator).startsWith(root)) {
                    throw new IOException("entry " + entry.getName() + " lies outside " + dst);
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Entries may come without entries for their directories, so parents are created
                // here.
                file.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
    }
}
