/*
 * Root of the NComm exceptions; ServiceCallException, ServiceTimeoutException,
 * ServiceAbortException and BadMessageException extend it, so catching it covers them all.
 */
package com.adobe.versioncue.nativecomm;

/** Base of all NComm failures. */
public class NativeCommException extends Exception {

    private static final long serialVersionUID = 1L;

    public NativeCommException(String message) {
        super(message);
    }

    public NativeCommException(String message, Throwable cause) {
        super(message, cause);
    }
}
