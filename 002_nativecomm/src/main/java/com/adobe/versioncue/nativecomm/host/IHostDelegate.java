package com.adobe.versioncue.nativecomm.host;

import com.adobe.versioncue.nativecomm.NativeCommException;

/** Does the work of a host: executes the requests of its clients. */
public interface IHostDelegate {

    void execute(INCommHost host, IRequest request) throws NativeCommException;

    void clientConnected(INCommHost host, IClient client);

    void clientDisconnected(INCommHost host, IClient client);

    void ncommError(INCommHost host, Throwable error);
}
