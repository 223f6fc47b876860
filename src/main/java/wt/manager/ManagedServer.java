package wt.manager;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ManagedServer extends Remote {

    void ping() throws RemoteException;

    void stop() throws RemoteException;
}
