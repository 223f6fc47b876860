package wt.manager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.util.ThrowableUtils;
import wt.util.WTProperties;

/**
 * Keeps registered server objects by service name; a service with more than one instance maps to a
 * ServerSelector instead of a Remote.
 */
public class ServerTable  {
    /**
     * Read once at class load; the reaper wait below multiplies it by 1000 to get milliseconds.
     */
    private static final int STOP_TIMEOUT; // in seconds
    private static final String SERVER_MANAGER_JMX_HOOK_CLASSNAME;
    private static final Method ON_REGISTER_SERVER_JMX_CB;
    private static final Method ON_REMOVE_SERVER_JMX_CB;
    private static final String destroyOnStopTimeoutDefault;
    private static final String checkChildProcessOnStartupDefault; // defaults to "false" on Windows
    private static final long childProcessOnStartupCheckIntervalMillis;
    private static final Logger logger = LogR.getLogger(ServerTable.class.getName());
    private static final WTProperties props;

    static {
        try {
            props = WTProperties.getLocalProperties();
            STOP_TIMEOUT = props.getProperty("wt.manager.stopTimeout",60);
            SERVER_MANAGER_JMX_HOOK_CLASSNAME = props.getProperty("wt.manager.jmx.hook", "wt.manager.jmx.Hook");
            destroyOnStopTimeoutDefault = props.getProperty("wt.manager.destroyProcessOnStopTimeout", "true");
            String osName = System.getProperty("os.name");
            boolean isWindows = osName != null && osName.startsWith("Windows");
            checkChildProcessOnStartupDefault = props.getProperty("wt.manager.checkChildProcessOnStartup", isWindows ? "false" : "true");
            // The property is in seconds, so the default of 150 becomes 150000 ms; zero or less
            // turns off the child process check in waitForServer.
            childProcessOnStartupCheckIntervalMillis =
                    props.getProperty("wt.manager.checkChildProcessOnStartup.interval", 150) * 1000L;
        }
        catch ( VirtualMachineError e ) {
            // VM errors pass through unchanged rather than being wrapped as initializer errors.
            throw e;
        }
        catch ( Throwable e ) {
            logger.error("Error initializing ",e);
            throw new ExceptionInInitializerError(e);
        }

        // A missing hook class or method leaves its callback null, and the callback is then
        // skipped at every call.
        Method onRegisterServer = null;
        Method onRemoveServer = null;
        if ( SERVER_MANAGER_JMX_HOOK_CLASSNAME != null ) {
            Class clazz = null;
            try {
                clazz = Class.forName(SERVER_MANAGER_JMX_HOOK_CLASSNAME);
            } catch ( ClassNotFoundException e ) {
                // no hook class available
            }
            if ( clazz != null ) {
                try {
                    onRegisterServer = clazz.getMethod("onRegisterServer", new Class[] {  String.class,  Remote.class});
                } catch ( NoSuchMethodException e ) {
                    logger.error("No such method: onRegisterServer.", e);
                }
                try {
                    onRemoveServer = clazz.getMethod("onRemoveServer", new Class[] {  String.class,  Remote.class,  Exception.class});
                } catch ( NoSuchMethodException e ) {
                    logger.error("No such method: onRemoveServer.", e);
                }
            }
        }
        ON_REGISTER_SERVER_JMX_CB = onRegisterServer;
        ON_REMOVE_SERVER_JMX_CB = onRemoveServer;
    }

    /**
     * Values are a Remote for a single-instance service and a ServerSelector for a multi-instance
     * one; getServiceInstances decides which cast every caller uses.
     */
    private final Hashtable<String, Object> serverTable
            = new Hashtable<String, Object>();
    private final Map<String, Integer> serviceInstances = new HashMap<String, Integer>();
    
    /**
     * Weak keys let a process entry vanish once its server object is no longer referenced
     * elsewhere.
     */
    private final Map<Remote,Process> remoteToProcessMap = new WeakHashMap<Remote, Process>();

    /**
     * Object to lock onto via Object#wait() and Object#notifyAll(); notified whenever a server is removed.
     */
    public static final Object REMOVE_LOCK = new Object();

    /**
     * Process IDs registered for remote server objects, used to kill the related process when the server is removed.
     */
    private static final Map<Remote,Number> remoteToRelatedPidMap = new WeakHashMap<Remote, Number>();

    /**
     * The first call for a name caches the configured instance count, and for counts above one
     * installs the selector, so this must run before any serverTable access for that name.
     */
    public synchronized int getServiceInstances(String name) throws RemoteException {
        Integer instances = (Integer)serviceInstances.get(name);
        
        if(instances == null) {
            // a value greater than one tells that the service will start up with more than one instance
            instances = props.getProperty("wt.manager.monitor.start." + name, 1);
            serviceInstances.put(name, instances);

            // load a server selector if multiple instances are supported.
            if(instances > 1) {
                installServerSelector(name);
            }
        }
        
        return instances.intValue();
        
    }


    /**
     * installServerSelector will instanciate a ServerSelector and store it the ServerTable map with
     * key name (the server name). No ServerSelector will be installed for a serve with a single instance of the server.
     **/
    private void installServerSelector(String name) throws RemoteException {
        String serverSelectorClassName = null;
        ServerSelector ss = null;

        // see if the user has specified a specific ServerSelector class for this server.
        serverSelectorClassName = props.getProperty("wt.manager.serverSelector." + name, "wt.manager.StandardServerSelector");

        // Try and create a ServerSelector based on information from the properties.
        try {
            // Any failure, including a class that is not a ServerSelector, is reported to the
            // caller as a RemoteException.
            ss = (ServerSelector) Class.forName(serverSelectorClassName).newInstance();
        } catch (Exception e) {
            logger.error( "New ServerSelector is unable to be created." , e);
            throw new RemoteException(e.toString());
        }
        
        serverTable.put(name, ss);
    }

    /**
     * Register a server with the service manager.
     *
     * @exception RemoteException if the server cannot be registered
     */
    public synchronized void registerServer(String name, Remote cmdServer) throws RemoteException {
        // check the number of instances of this service that are to be loaded.
        if (getServiceInstances(name) == 1) {
            // A different object already registered under a single-instance name is removed first,
            // so a re-registration replaces the old server.
            Remote old = getServer(name);
            if (old != null && !old.equals(cmdServer)) removeServer(name, old);
            serverTable.put(name, cmdServer);
        } else {
            ((ServerSelector)serverTable.get(name)).registerServer(name, cmdServer);
        }
        registerServerJmxCallback(name, cmdServer);
        // Wakes threads blocked in waitForServer, which waits on this table.
        notifyAll();
    }

    private void registerServerJmxCallback(String name, Remote cmdServer) {
        if ( ON_REGISTER_SERVER_JMX_CB != null ) {
            try {
                ON_REGISTER_SERVER_JMX_CB.invoke(null,new Object[] { name,cmdServer });
            }
            catch ( IllegalAccessException e ) {
                logger.error("Exception in registerServerJmxCallback()",ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e));
            }
            catch ( InvocationTargetException e ) {
                logger.error("Exception in registerServerJmxCallback()",ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e));
            }
        }
    }

    /**
     * Return a reference to the specified server,
     * or null if no server by that name is registered.
     */
    public synchronized Remote getServer(String name) throws RemoteException {
        // check if we want an object or a ServerSelector
        if (getServiceInstances(name) == 1) {
            return (Remote) serverTable.get(name);
        } else {
            // This throws NullPointerException if the selector was never installed for a
            // multi-instance name.
            return ((ServerSelector)serverTable.get(name)).getServer(name);
        }
    }

    /**
     * Return a reference to the server following the current one, as chosen
     * by the server selector; for a single instance, the only registered server.
     **/
    public synchronized Remote getNextServer(String name, Remote currentServer) throws RemoteException {
        // check if we want an object or a ServerSelector
        if (getServiceInstances(name) == 1) {
            return (Remote) serverTable.get(name);
        } else {
            return ((ServerSelector)serverTable.get(name)).getNextServer(name, currentServer);
        }
    }

     /**
     * Return a list of all servers with a specific name. No check is made to understand if the server is or not
     * alive.
     *
     * @param name String Name of the server
     *
     * @return Vector with a list of servers.
     * @exception RemoteException
     */
    public synchronized Vector getAllServers(String name) throws RemoteException {
        // check if we want an object or a ServerSelector
        if (getServiceInstances(name) == 1) {
            // create a vector of only the one object.
            Vector v = new Vector();
            Object o = serverTable.get(name);
            if (o != null) {
                v.addElement(o);
            }

            return v;
        } else {
            return ((ServerSelector)serverTable.get(name)).getAllServers();
        }
    }

    /**
     * Returns the registered object only when it equals o; a lookup by name alone is not enough.
     */
    public synchronized Remote getServer(String name, Remote o) throws RemoteException {
        Remote found;
        // check if we want an object or a ServerSelector
        if (getServiceInstances(name) == 1) {
            found = (Remote) serverTable.get(name);
        } else {
            found = ((ServerSelector)serverTable.get(name)).get(name, o);
        }

        // return the found object if it matches the input parameter
        // otherwise return null to signal that the object was not found.
        if ((found != null) && (found.equals(o))) {
            return found;
        } else {
            return null;
        }
    }

    /**
     * Never forces removal, so a RemoteServer entry is left in place by this path.
     */
    public void removeServer(String name, Remote cmd, Exception e) throws RemoteException {
        removeServer( name, cmd, e, false );
    }

    /**
     * Register the given PID as the PID of the process that died when the given remote server object later reported
     * its death.
     * @param remote the remote server object reporting its death some time after the OS process it represented has
     * died.
     * @param pid the PID of the process that died shortly before the remote object is reporting its death.
     */
    public static void registerRelatedPid(Remote remote, Number pid) {
        synchronized(remoteToRelatedPidMap) {
            remoteToRelatedPidMap.put(remote, pid);
        }
    }

    /**
     * The table update runs under this lock, but the reaper wait and the process kill run outside
     * it, so a slow stop does not block other table calls.
     */
    void removeServer(String name, Remote cmd, Exception e, boolean forceRemoval) throws RemoteException {
        Remote found = null;

        Process process;
        synchronized (this) {
            removeServerJmxCallback(name, cmd, e);
            // check if we want an object or a ServerSelector
            if (getServiceInstances(name) == 1) {
                found = ( Remote ) serverTable.get(name);
            } else {
                found = ( (ServerSelector) serverTable.get( name ) ).get( name, cmd );
            }

            // remove the found object if it matches the input parameter
            // otherwise set the found object to null to signal that the
            // remove object wasn't found.
            if ((found != null) && (found.equals(cmd)) && ( forceRemoval || ! ( found instanceof RemoteServer ) )) {
                // remove server from one of the mechanism available
                if (getServiceInstances(name) == 1) {
                    serverTable.remove(name);
                } else {
                    ((ServerSelector)serverTable.get(name)).remove(name, cmd);
                }
            } else {
                found = null;
            }

            // clean up other stuff as well
            if ( found != null ) {
                process = remoteToProcessMap.remove(found);
            } else {
                process = null;
            }
        }

        if (found != null) {
            if ( e != null ) {
                String clientHost = null;
                try {
                    // Gives the reporting host only when called inside an RMI call; elsewhere it
                    // throws and the host is left out of the message.
                    clientHost = UnicastRemoteObject.getClientHost();
                } catch ( Exception e1 ) {
                    // ignored
                }
                logger.error("Dead " + name + " reported" + (clientHost != null ? " by " + clientHost : "") + "; reported exception:"
                        + "\t" + e.toString());
            }

            final Number relatedPid;
            synchronized ( remoteToRelatedPidMap ) {
                relatedPid = remoteToRelatedPidMap.remove(found);
            }


            if ( found instanceof ManagedServer ) {
                Reaper reaper = new Reaper( name, ( ManagedServer ) found );
                Thread t = new Thread( reaper, name + "Reaper" );
                t.start();
    
                // Wait for the reaper thread to terminate.
                long tMax = System.currentTimeMillis() + STOP_TIMEOUT * 1000L;
                synchronized ( reaper ) {
                    // Loops again after an early or spurious wake-up and recomputes the time left,
                    // so the total wait stays within tMax.
                    while ( !reaper.done && t.isAlive() ) {
                        long t0 = System.currentTimeMillis();
                        if ( t0 >= tMax ) {
                            break;
                        }
                        try {
                            reaper.wait( tMax - t0 );
                        } catch ( InterruptedException e1 ) {
                            // Ignored
                        }
                    }
                }
    
                if ( ( !reaper.done ) && t.isAlive() ) {
                    logger.error( "Stop of " + name + " timed out." );
                    t.interrupt();
                }

                // The child process of the removed server may still be running; destroy it if configured to.
                if ( process != null && "true".equals( MBeanUtilities.getProperties().getProperty(
                        "wt.manager.cmd." + name + ".destroyProcessOnStopTimeout",
                        destroyOnStopTimeoutDefault )) ) {
                    BaseServerLauncher.killProcess(process, relatedPid, logger, name);
                }
            }

            // Wakes any thread waiting on REMOVE_LOCK, but only when a server was actually
            // removed.
            synchronized ( REMOVE_LOCK ) {
                REMOVE_LOCK.notifyAll();
            }
        }
    }


    private void removeServerJmxCallback(String name, Remote cmd, Exception e) {
        if ( ON_REMOVE_SERVER_JMX_CB != null ) {
            try {
                ON_REMOVE_SERVER_JMX_CB.invoke(null,new Object[] { name, cmd, e });
            }
            catch ( IllegalAccessException e1 ) {
                logger.error("Exception in removeServerJmxCallback()",ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e1));
            }
            catch ( InvocationTargetException e1 ) {
                logger.error("Exception in removeServerJmxCallback()",ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e1));
            }
        }
    }

    public void removeServer(String name, Remote cmd) throws RemoteException {
        removeServer(name, cmd, (Exception) null);
    }

    /**
     * Removing an entry changes the table, so the key enumeration is restarted whenever the size
     * changes; names already handled are no longer present.
     */
    public synchronized void removeAll() throws RemoteException {
        Enumeration e = serverTable.keys();
        String name;
        int size = serverTable.size();
        while (e.hasMoreElements()) {
            name = (String) e.nextElement();
            if (getServiceInstances(name) == 1) {
                removeServer(name, (Remote) serverTable.get(name));
            } else {
                Remote o;
                // Drains every instance held by the selector one at a time until it reports none.
                while ((o = ((ServerSelector)serverTable.get(name)).getAnyServer()) != null) {
                    removeServer(name, o, null, true);
                }
            }
            
            // reset the elements if the size of the table changed.
            if (serverTable.size() != size) {
                e = serverTable.keys();
                size = serverTable.size();
            }
        }
    }

    /**
     * Waits for the specified server to be registered, or until it's clear
     * that it isn't going to be registered, or until <code>timeout</code>
     * seconds have elapsed.
     * <p>
     * If the parameter <code>exclude</code> is non-null, then wait until a registration
     * occurs on an Remote object that is not in this Vector (to avoid race conditions
     * where an old Remote object hasn't been removed).
     * <p>
     * An (optional) <code>process</code> parameter is provided such
     * that this procedure can detect the case that the specified server
     * terminates without registering, at which point it returns immediately.
     * Pass null if process termination checking is not desired.
     *
     * @return The newly registered server object, or null if the server
     *         failed to register.
     *
     * @exception InterruptedException If interrupted while waiting.
     */
    synchronized Remote waitForServer( String name, int timeout, Vector exclude, Process process)
            throws InterruptedException, RemoteException {

        // Returns at once if a suitable server is already registered, without waiting.
        Remote cmd = checkRegistration(name, exclude);
        if ( cmd != null ) {
            return cmd;
        }

        // To detect unexpected server termination earlier, check during waiting
        // and stop before the deadline if the child process has terminated.

        boolean isActiveChildProcessCheck;
        boolean isConfiguredChildProcessCheck;
        isActiveChildProcessCheck = process != null && childProcessOnStartupCheckIntervalMillis > 0L;
        isConfiguredChildProcessCheck = isActiveChildProcessCheck && "true".equals( MBeanUtilities.getProperties().getProperty(
                "wt.manager.cmd." + name + ".checkChildProcessOnStartup", checkChildProcessOnStartupDefault) );
        
        long t0 = System.currentTimeMillis();
        long tMax = t0 + timeout * 1000L;
        while ( t0 < tMax ) {
            // With the check on, the wait is cut into intervals no longer than the check interval,
            // so a dead child is noticed within that interval and not only at the deadline.
            wait(isConfiguredChildProcessCheck ? Math.min(tMax-t0, childProcessOnStartupCheckIntervalMillis) : 
                                                 tMax-t0);
            cmd = checkRegistration(name, exclude);
            if ( cmd != null ) {
                return cmd;
            }
            if ( isConfiguredChildProcessCheck && ! isAlive(process) )
                return null;
            t0 = System.currentTimeMillis();
        }
        // Reached only after the timeout, when cmd is still null.
        return cmd;
    }

    private static boolean isAlive(Process process) {
        try {
            // exitValue throws while the process is still running, so a returned value means it
            // has exited.
            process.exitValue();
            return false;
        } catch ( IllegalThreadStateException e ) {
            return true;
        }
    }

    synchronized void registerProcess(Remote cmd, Process process) {
        remoteToProcessMap.put(cmd, process);
    }


    private Remote checkRegistration( String name, Vector exclude ) throws RemoteException {
        Remote cmd = null;
        if ( getServiceInstances( name ) == 1) {
            cmd = (Remote) serverTable.get(name);
            if ( exclude != null && exclude.contains( cmd ) ) {
                cmd = null;
            }
        } else {
            // With an exclude list, the first server not in it is returned, which skips old
            // objects still awaiting removal.
            Vector servers = getAllServers( name );
            if(exclude != null) {
                for(int i = 0; i < servers.size(); i++) {
                    if(exclude.indexOf(servers.elementAt(i)) < 0) {
                        return (Remote) servers.elementAt( i );
                    }
                }
            } else if(servers.size() > 0) {
                cmd = (Remote) servers.firstElement();
            }
        }

        return cmd;
    }
}
