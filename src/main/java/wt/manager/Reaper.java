/*
 * Stops a managed server on its own thread, logging the service name first and retrying stop up to
 * five times while it fails with marshalling errors. Any other failure ends the attempt silently.
 * The finally block sets done and calls notifyAll, so a thread waiting on this object's monitor
 * wakes even when stopping failed.
 */
package wt.manager;

import java.rmi.MarshalException;
import java.rmi.UnmarshalException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

class Reaper implements Runnable {
    private static final Logger logger = LogR.getLogger(Reaper.class.getName());
    private final String serviceName;
    private final ManagedServer server;
    volatile boolean done;

    Reaper(String serviceName, ManagedServer server) {
        this.serviceName = serviceName;
        this.server = server;
    }

    @Override
    public void run() {
        try {
            if (logger.isInfoEnabled()) {
                logger.info("Stopping " + serviceName);
            }
            for (int i=5; i-- > 0; ) {
                if (Thread.interrupted()) {
                    break;
                }
                try {
                    server.stop();
                    break;
                } catch (UnmarshalException | MarshalException e) {
                }
            }
        } catch (Throwable t) {
            // failures while stopping are ignored
        } finally {
            done = true;
            synchronized (this) { notifyAll(); }
        }
    }
}
