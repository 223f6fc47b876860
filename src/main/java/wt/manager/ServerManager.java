/*
 * Declares a remote RMI interface for a registry of named servers: ServerLauncher creates each
 * server in its own JVM and registers it here, and callers can look servers up, report dead ones
 * and stop the manager.
 */
package wt.manager;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Allow RMI access to Windchill service.
 *
 */

public interface ServerManager extends Remote {

    /**
     * The same name ServerLauncher starts when the property wt.method.embedManager is false.
     */
    String SERVER_NAME = "ServerManager";

    /**
     * ServerLauncher calls this with a new instance of the configured class, and skips it when it
     * has no manager.
     */
    void registerServer(String name, Remote svc) throws RemoteException;

    Remote getServer(String name) throws RemoteException, Exception;

    Remote getServer(String name, int maxTransfers) throws RemoteException, Exception;

    Remote getNextServer(String name, Remote server) throws RemoteException;

    Vector getAllServers(String name) throws RemoteException;

    void reportDeadServer(String name, Remote server) throws RemoteException;

    void reportDeadServer(String name, Remote server, Exception exception) throws RemoteException;

    ServerManagerInfo getInfo() throws RemoteException;

    void ping() throws RemoteException;

    void stop() throws RemoteException;

    void stopAllServers() throws RemoteException;

    boolean isMaster() throws RemoteException;

    ServerManager getMaster(ServerManager me) throws RemoteException;

}
