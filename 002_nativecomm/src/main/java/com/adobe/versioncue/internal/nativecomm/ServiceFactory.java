/*
 * Singleton that turns a ServiceConfig into a NativeService. It first fills in defaults on the
 * given config, then builds the service from that same config, a ConnectionFactory over it and a
 * monitor loaded by name if present. The config is changed in place, which is why ServiceBuilder
 * passes a clone.
 */
package com.adobe.versioncue.internal.nativecomm;

import com.adobe.versioncue.internal.nativecomm.io.ConnectionFactory;
import com.adobe.versioncue.nativecomm.INativeService;

import java.io.File;
import java.lang.reflect.Constructor;

public final class ServiceFactory {

    private static final ServiceFactory INSTANCE = new ServiceFactory();

    public static ServiceFactory getInstance() {
        return INSTANCE;
    }

    private ServiceFactory() {
    }

    public INativeService nativeService(ServiceConfig config) {
        applyDefaults(config);
        return new NativeService(config, new ConnectionFactory(config), getMonitor(config));
    }

    /**
     * Example: no directory and library "/a/b/lib.so" gives directory "/a/b"; command is used only
     * when library is null, and with neither the directory stays null.
     */
    private void applyDefaults(ServiceConfig config) {
        if (config.directory() == null) {
            String path = config.library();
            if (path == null) {
                path = config.command();
            }
            if (path != null) {
                config.directory(getParent(path));
            }
        }
        // Debug mode caps connections at one process's worth, allows 600000 for launch and lifts
        // the request cap; the zero check below then leaves that cap alone.
        if (config.isDebug()) {
            config.maxConnections(config.connectionsPerProcess());
            config.launchTimeout(600000);
            config.maxRequests(Integer.MAX_VALUE);
        }
        // Zero is treated as no limit.
        if (config.maxRequests() == 0) {
            config.maxRequests(Integer.MAX_VALUE);
        }
    }

    private File getParent(String path) {
        // Made absolute first so that a bare file name still has a parent, the working directory.
        return new File(path).getAbsoluteFile().getParentFile();
    }

    // The monitor implementation is optional; fall back to a no-op monitor when it cannot be loaded.
    private IMonitor getMonitor(ServiceConfig config) {
        try {
            Class<?> cl = Class.forName("com.adobe.versioncue.internal.nativecomm.JamonMonitor");
            // The class must have a public constructor taking one String, which receives the
            // service id.
            Constructor<?> c = cl.getConstructor(new Class<?>[] { String.class });
            return (IMonitor) c.newInstance(config.id());
        } catch (Throwable e) {
            return IMonitor.DUMMY;
        }
    }
}
