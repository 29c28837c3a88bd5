package com.day.j2ee.server;

import java.io.File;

/**
 * File utilities of the server.
 */
public class Util {

    private Util() {
    }

    /**
     * Removes all files and folders underneath the given directory, leaving
     * the directory itself in place.
     *
     * @param dir the directory to clean
     * @return <code>true</code> if everything underneath could be removed
     */
    public static boolean clean(File dir) {
        boolean success = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    success &= rmdir(files[i]);
                } else {
                    success &= files[i].delete();
                }
            }
        }
        return success;
    }

    /**
     * Removes the given directory with all its content.
     *
     * @param dir the directory to remove
     * @return <code>true</code> if the directory could be removed completely
     */
    public static boolean rmdir(File dir) {
        return clean(dir) && (dir.delete() || !dir.exists());
    }
}
