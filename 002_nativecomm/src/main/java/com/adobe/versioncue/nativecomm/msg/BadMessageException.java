package com.adobe.versioncue.nativecomm.msg;

import com.adobe.versioncue.nativecomm.NativeCommException;

/** A message or value does not have the expected form. */
public class BadMessageException extends NativeCommException {

    private static final long serialVersionUID = 1L;

    public BadMessageException(String message) {
        super(message);
    }
}
