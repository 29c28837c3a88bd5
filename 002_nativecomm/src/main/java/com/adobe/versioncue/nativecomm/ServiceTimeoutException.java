package com.adobe.versioncue.nativecomm;

/** The service did not answer in time. */
public class ServiceTimeoutException extends NativeCommException {

    private static final long serialVersionUID = 1L;

    public ServiceTimeoutException(String message) {
        super(message);
    }
}
