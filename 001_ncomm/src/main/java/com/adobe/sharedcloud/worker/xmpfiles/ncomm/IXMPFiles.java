/*
 * Contract for reading a file's XMP as raw bytes and writing XMP bytes back into a file.
 */
package com.adobe.sharedcloud.worker.xmpfiles.ncomm;

import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.msg.BadMessageException;

import java.io.File;

public interface IXMPFiles {
    /**
     * Callers must handle null, which XMPFilesNComm returns when no XMP comes back.
     */
    byte[] getXMP(File file) throws NativeCommException, BadMessageException;

    void putXMP(File file, byte[] xmp) throws NativeCommException;
}
