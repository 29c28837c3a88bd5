package com.day.j2ee.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Creates a zip archive (WAR) from the content of a directory.
 */
public class ZipCreator {

    private ZipCreator() {
    }

    /**
     * Writes all files underneath the directory into the archive, replacing
     * the archive if it exists. Entry names are relative to the directory.
     *
     * @param src the directory
     * @param dst the archive
     * @throws IOException if a file cannot be read or the archive written
     */
    public static void create(File src, File dst) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dst));
        try {
            add(out, src, "", new byte[8192]);
        } finally {
            out.close();
        }
    }

    private static void add(ZipOutputStream out, File dir, String prefix, byte[] buf)
            throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            String name = prefix + files[i].getName();
            if (files[i].isDirectory()) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                add(out, files[i], name + "/", buf);
                continue;
            }
            out.putNextEntry(new ZipEntry(name));
            InputStream in = new FileInputStream(files[i]);
            try {
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }
}
