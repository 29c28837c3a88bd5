package com.adobe.versioncue.nativecomm.host;

/** A client process connected to a host. */
public interface IClient {

    String identifier();
}
