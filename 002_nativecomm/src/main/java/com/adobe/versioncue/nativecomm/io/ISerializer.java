package com.adobe.versioncue.nativecomm.io;

import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.NCType;

import java.io.IOException;

/** Reads and writes NComm values on a connection's streams. */
public interface ISerializer {

    NCMap handshake();

    void handshake(NCMap handshake);

    NCType read() throws IOException;

    ISerializer write(NCType value) throws IOException;

    ISerializer flush() throws IOException;

    /** Closes the streams, first sending the shutdown message if asked to. */
    void dispose(boolean sendShutdownMessage);

    boolean isValid();
}
