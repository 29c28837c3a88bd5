/*
 * Creates client connections for one configured service: connect checks that the given service
 * matches the configuration, then opens socket connections through SocketConnection.
 */
package com.adobe.versioncue.internal.nativecomm.io;

import com.adobe.versioncue.internal.nativecomm.ServiceConfig;
import com.adobe.versioncue.nativecomm.INativeService;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.io.IConnection;
import com.adobe.versioncue.nativecomm.io.IConnectionFactory;

public class ConnectionFactory implements IConnectionFactory {

    private final ServiceConfig config;

    public ConnectionFactory(ServiceConfig config) {
        assert config != null : "config != null";
        this.config = config;
    }

    public IConnection[] connect(INativeService service) throws NativeCommException {
        checkService(service);
        return SocketConnection.connect(config);
    }

    private void checkService(INativeService service) throws IllegalArgumentException {
        // Rejects any service object whose id does not match the id of the configuration this
        // factory was built with.
        if (service.id() != config.id())
            throw new IllegalArgumentException("Bad service object: " + service);
    }
}
