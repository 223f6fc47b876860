/*
 * Pings a managed server on its own thread, retrying up to five times while the call fails with
 * marshalling errors, and records the result in volatile fields. A thread waiting on this object's
 * monitor is woken because run sets done and calls notifyAll in its finally block; alive and ex
 * then describe the outcome.
 */
package wt.manager;

import java.rmi.MarshalException;
import java.rmi.UnmarshalException;

/**
 *  Pings a managed server and records whether it answered.
 */
class Pinger implements Runnable {
    private final ManagedServer server;
    volatile boolean done, alive;
    volatile Exception ex;


    Pinger(ManagedServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        try {
            for (int i = 0; i < 5; i++) {
                if (Thread.interrupted()) {
                    break;
                }
                try {
                    server.ping();
                    alive = true;
                    break;
                } catch (MarshalException | UnmarshalException e) {
                    ex = e;
                } catch (Exception e) {
                    ex = e;
                    break;
                }
            }
        } catch (VirtualMachineError e) {
            throw e;
        } catch (Throwable t) {
            // any other failure only ends the ping attempt
        } finally {
            done = true;
            synchronized (this) { notifyAll(); }
        }
    }

}
