package com.adobe.versioncue.nativecomm;

/** The service executed the call and reported a failure with a reason code. */
public class ServiceCallException extends NativeCommException {

    private static final long serialVersionUID = 1L;

    private final String reasonCode;

    public ServiceCallException(String reasonCode, String message) {
        super(message);
        this.reasonCode = reasonCode;
    }

    public String reasonCode() {
        return reasonCode;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": [" + reasonCode + "] " + getMessage();
    }
}
