/*
 * Client for the master server manager rather than whichever manager the registry returns. It
 * keeps a plain RemoteServerManager for the same codebase, asks it for the master, and overrides
 * the acquire hooks so the held reference is replaced once it stops being the master.
 */
package wt.manager;

import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTContext;

public class RemoteMasterServerManager extends RemoteServerManager {
    private static final Logger logger = LogR.getLogger(RemoteMasterServerManager.class.getName());
    private static final RemoteMasterServerManagerFactory rmsmFactory;
    private final RemoteServerManager remoteServerManager;

    protected RemoteMasterServerManager(URL serverCodebase) {
        super(serverCodebase);
        // The delegate has its own cached registry and server manager, separate from this
        // instance's.
        remoteServerManager = wt.manager.RemoteServerManager.getInstance(serverCodebase);
    }

    public static RemoteMasterServerManager getDefault() {
        return rmsmFactory.getDefault();
    }

    public static RemoteMasterServerManager getInstance(URL serverCodebase) {
        return rmsmFactory.getInstance(serverCodebase);
    }

    static {
        rmsmFactory = new RemoteMasterServerManagerFactory();
    }

    /**
     * Instances are cached per codebase by this factory in the same way as the base class's.
     */
    private static class RemoteMasterServerManagerFactory extends AbstractRemoteServerManagerFactory<RemoteMasterServerManager> {
        @Override
        RemoteMasterServerManager createInstance(URL serverCodebase) {
            return new RemoteMasterServerManager(serverCodebase);
        }
        @Override
        String getTypeDisplayName() {
            return "remote master server manager";
        }
    }
    

    public static void main(String args[]) throws RemoteException {
        WTContext.init(args);
        mainInternal(args, RemoteMasterServerManager.getDefault());
    }

    /**
     * A different reference means another thread has already replaced it. When the caller's failed
     * reference is still current, a reference that is not a RemoteServer is replaced outright, and
     * otherwise it is replaced if it reports it is no longer master or cannot be asked.
     */
    protected boolean shouldAcquireServerManager(ServerManager serverManager) {
        if (currentServerManager == null) return true;
        if (serverManager != currentServerManager) return false;
        if (!(currentServerManager instanceof RemoteServer)) {
            return true;
        }
        try {
            return !currentServerManager.isMaster();
        } catch (RemoteException e) {
            return true;
        }
    }

    /**
     * Any failure other than SecurityException clears the field, so the next call to
     * getServerManager tries again.
     */
    protected void acquireServerManager(ServerManager serverManager) throws RemoteException {
        try {
            currentServerManager = remoteServerManager.getMaster(serverManager);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            currentServerManager = null;
        }
    }
}
