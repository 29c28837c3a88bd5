/*
 * Binds the CQSE engine to the Felix http base lifecycle: the service is built from the base's
 * dispatcher, event dispatcher and controller after the base starts, and is stopped before the
 * base stops.
 */
package com.day.cqse.httpservice.internal;

import org.apache.felix.http.base.internal.AbstractHttpActivator;

/**
 * Activator for CQSE http service.
 */
public class CQSEActivator extends AbstractHttpActivator {
    
    /** The CQSE service. */
    private CQSEService cqse;

    /**
     * {@inheritDoc}
     */
    protected void doStart() throws Exception {
        super.doStart();
        cqse = new CQSEService(getBundleContext(), getDispatcherServlet(),
                getEventDispatcher(),
                getHttpServiceController());
        cqse.start();
    }

    /**
     * {@inheritDoc}
     */
    protected void doStop() throws Exception {
        if (cqse != null) {
            cqse.stop();
        }
        super.doStop();
    }
}
