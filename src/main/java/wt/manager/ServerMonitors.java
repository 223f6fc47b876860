package wt.manager;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Implementations of this interface provide monitoring services for
 * ServerManager.
 */
public interface ServerMonitors extends Remote {
    /**
     * Returns the services that have been started on this VM.
     *
     * @return Vector of started services
     */
    Vector getServicesStarted() throws RemoteException;

    /**
     * Returns statistics for the specified service name on this VM.
     *
     * @return ServiceStat a statistics object for this service
     */
    ServiceStat getServiceStats(String serviceName) throws RemoteException;
}
