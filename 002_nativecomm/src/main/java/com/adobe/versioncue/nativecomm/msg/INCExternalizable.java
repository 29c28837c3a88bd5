package com.adobe.versioncue.nativecomm.msg;

/** An object that can be sent as an NComm value. */
public interface INCExternalizable {

    NCType externalize();
}
