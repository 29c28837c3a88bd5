package com.adobe.versioncue.internal.nativecomm;

import com.adobe.versioncue.nativecomm.NativeCommException;

/** Observes the connections of a service (see ServiceFactory). */
public interface IMonitor {

    IMonitor DUMMY = new IMonitor() {

        public Object beginConnect() {
            return null;
        }

        public void didConnect(Object token) {
        }

        public void failedConnect(Object token, NativeCommException ex) {
        }

        public void removeConnection() {
        }
    };

    /** @return a token passed to didConnect or failedConnect */
    Object beginConnect();

    void didConnect(Object token);

    void failedConnect(Object token, NativeCommException ex);

    void removeConnection();
}
