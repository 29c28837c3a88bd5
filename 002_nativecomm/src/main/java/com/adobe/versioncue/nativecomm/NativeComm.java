/*
 * Entry point: serviceBuilder wraps a new ServiceConfig for the given id in a ServiceBuilder, and
 * the OS enum detects the platform once, when the class is initialised, from the os.name property.
 */
package com.adobe.versioncue.nativecomm;

import com.adobe.versioncue.internal.nativecomm.ServiceBuilder;
import com.adobe.versioncue.internal.nativecomm.ServiceConfig;

/** Entry point of NComm. */
public final class NativeComm {

    public enum OS {
        win32, linux, solaris, macosx, unknown;

        /** The OS this VM runs on. */
        public static final OS current = detect(System.getProperty("os.name", ""));

        /**
         * Matches by prefix, so "Windows 10" gives win32 and "Mac OS X" gives macosx; an empty or
         * unrecognised name gives unknown.
         */
        private static OS detect(String name) {
            if (name.startsWith("Windows"))
                return win32;
            if (name.startsWith("Linux"))
                return linux;
            if (name.startsWith("SunOS") || name.startsWith("Solaris"))
                return solaris;
            if (name.startsWith("Mac"))
                return macosx;
            return unknown;
        }
    }

    public static IServiceBuilder serviceBuilder(String id) {
        return new ServiceBuilder(new ServiceConfig(id));
    }

    private NativeComm() {
    }
}
