package com.adobe.versioncue.nativecomm.host;

import com.adobe.versioncue.nativecomm.NativeCommException;

import java.io.InputStream;
import java.io.OutputStream;

/** Serves NComm clients over the connections added to it. */
public interface INCommHost {

    void addConnection(InputStream in, OutputStream out) throws NativeCommException;

    int activeClients();

    void dispose();
}
