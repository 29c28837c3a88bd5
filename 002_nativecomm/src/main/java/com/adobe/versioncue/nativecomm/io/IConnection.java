package com.adobe.versioncue.nativecomm.io;

import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.msg.NCType;

/** A connection to a service process; timeouts in milliseconds, 0 waits forever. */
public interface IConnection {

    void beginTransaction() throws NativeCommException;

    void endTransaction();

    void write(NCType message, int timeout) throws NativeCommException;

    NCType read(int timeout) throws NativeCommException;

    boolean isValid();

    void invalidate();

    void dispose();
}
