package com.adobe.versioncue.nativecomm.io;

import com.adobe.versioncue.nativecomm.INativeService;
import com.adobe.versioncue.nativecomm.NativeCommException;

/** Opens the connections to a new service process. */
public interface IConnectionFactory {

    IConnection[] connect(INativeService service) throws NativeCommException;
}
