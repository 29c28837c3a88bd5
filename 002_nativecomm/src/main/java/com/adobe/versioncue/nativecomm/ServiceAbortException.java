package com.adobe.versioncue.nativecomm;

/** The client went away while the service was executing its request. */
public class ServiceAbortException extends NativeCommException {

    private static final long serialVersionUID = 1L;

    public ServiceAbortException(String message) {
        super(message);
    }
}
