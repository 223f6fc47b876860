package wt.method;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.rmi.Remote;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheFactory;
import wt.cache.CacheManager;
import wt.cache.CacheServer;
import wt.log4j.LogR;
import wt.manager.RemoteServerManager;
import wt.manager.ServerManagerImpl;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * This class keeps track of all servers in the cluster.
 *
 * It allows a server to register itself with the cluster so that other servers in
 * the cluster can locate it. The following methods are supported:
 * <ul>
 * <li>getAllServers is used to access all the live servers in the cluster.</li>
 * <li>getClusterMonitorStub is used to access a remote handle to the ClusterMonitor.</li>
 * <li>putEntry is used by servers to register themselves with the cluster.</li>
 * <li>removeEntry is used to unregister a server with the cluster.</li>
 * <li>Registrar registers or unregisters the local server.</li>
 * </ul>
 */

public class ClusterMonitor extends CacheManager implements RemoteAccess
{
	private	static final long   serialVersionUID = 1;
	public static final String ALL_SERVERS_KEY = "all_servers";
	public static final String SERVER_INFO_KEY = "server_info";
	private static final String CLASSNAME = ClusterMonitor.class.getName();
	private static final Logger logger              = LogR.getLogger(CLASSNAME);
	/**
	 * These are assigned only in the static block. Any failure there is rethrown as
	 * ExceptionInInitializerError and leaves the class unusable.
	 */
	private static final boolean VERBOSE;
	private static final int CACHE_SIZE;
	private static final CacheFactory cacheFactory;

	static
	{
		try
		{
			WTProperties props = WTProperties.getLocalProperties();
			VERBOSE = props.getProperty ("wt.method.clusterMonitor.verbose", false);
			CACHE_SIZE = props.getProperty ("wt.method.clusterMonitor.size", 100);
			cacheFactory = CacheFactory.newCacheFactory(props,
                                                        "wt.cache.ClusterMonitor-internalCache.cacheFactory",
				                                        "wt.method.ClusterMonitor-internalCache",
                                                        "ClusterMonitor-internalCache");
			// The verbose property forces the logger to DEBUG even if the logging configuration is
			// set lower.
			if (VERBOSE && !logger.isDebugEnabled()) logger.setLevel(Level.DEBUG);
		}
		catch (Throwable t)
		{
			logger.error("Error initializing " + ClusterMonitor.class.getName(), t);
			throw new ExceptionInInitializerError(t);
		}
	}

    /**
     * Volatile so that a constructor or shutdown on one thread is seen by getInstance on another.
     * Readers copy it to a local before testing it for null.
     */
    private static volatile ClusterMonitor clusterMonitor;

    private final Map cache = CacheFactory.createCacheMap(cacheFactory, CACHE_SIZE);


	/**
	* Creates a ClusterMonitor object.
	**/
	public ClusterMonitor () throws java.rmi.RemoteException
	{
		super();
		Remote stub = getStub();
		// The monitor's own stub is stored under its string form, so it is always counted as a
		// cluster member.
		put (stub.toString(), stub);
        clusterMonitor = this;	//save master stub
	}

    /**
    * Called when this instance is being replaced.
    **/
    protected void shutdownInstance()
    {
        // Once cleared, getInstance on a server falls back to asking the server manager.
        clusterMonitor = null;
    }

    /**
    * Called when this instance replaces another one.
    **/
    protected void replaceInstance()
    {
        getInstance();
    }

    /**
     * Returns the single master server
     **/
    private static ClusterMonitor getInstance()
    {
        // Only server-side processes look the instance up through the server manager. Elsewhere
        // the static field is returned and may be null.
        if (RemoteServerManager.ServerFlag)
        {
            ClusterMonitor lclMonitor = clusterMonitor;
            if (lclMonitor != null)
            {
                return lclMonitor;
            }
            else
            {
            	try
            	{
		            return (ClusterMonitor)ServerManagerImpl.getLocalInstance().getServer(CLASSNAME);
                }
                catch(Exception e)
                {
                	logger.error("Failed to obtain cluster monitor", e);
                }
            }
        }
        return clusterMonitor;//return server if it exists, for subclassing
    }


	/**
	* Registers an object with a specific key for the cluster.
	*	@param key is a RemoteStub or a String key for a ClusterMonitor Entry (normally a stub).
	*	@param object is the object to store in the ClusterMonitor under the key.
	**/
	public void putEntry (Object key, Object object)
	{
		// This key is answered by getEntry from live pings, so storing a value under it would be
		// pointless.
		if(key instanceof String && key.equals(ALL_SERVERS_KEY))
		{
            // Never cache this key; its value is computed on request.
            return;
		}

		cache.put (key, object);

		if (logger.isDebugEnabled())
			logger.debug ("--- ClusterMonitor.putEntry() key: " + key + " value: " +  object);
	}


	/**
	* Get information using the key.
	*	@param key is a CacheServer stub or one of the String keys SERVER_INFO_KEY or ALL_SERVERS_KEY.
	*	@return the server information, the list of all servers, or null for an unknown key.
	**/
	public Object getEntry ( Object key )
	{
		if (logger.isDebugEnabled()) logger.debug ("--- ClusterMonitor.getEntry() key: " + key);

		// If the requested object is a stub, then pass the request on from the ClusterMonitor to the appropriate CacheServer
		if (key instanceof wt.cache.CacheServer)
		{
			try
			{
				// Identity comparison with the own stub answers locally instead of making a remote
				// call back to this same server.
				if (key == getStub()) //for local access only
				{ return getInfo(); }

				try
				{
					CacheServer remoteServer = (CacheServer) key;
					return remoteServer.getEntry (SERVER_INFO_KEY);
				}
				catch (java.rmi.RemoteException e)
				{
					// A RemoteException marks the stub as dead, so it is purged before null is
					// returned.
					remove (key);  //dead remote stub, purge and return null
					return null;
				}
			}
			catch(Exception e)
			{
				logger.error("Unable to getEntry.", e);
				return null;
			}
		}

		// String keys request the local server info or the list of all servers
		else if (key instanceof String && key.equals (SERVER_INFO_KEY))
		{
			return getInfo();
		}
		else if ( key instanceof String && key.equals (ALL_SERVERS_KEY) )
		{
			return getAllServersInternal();
		}
		else
		{
			logger.debug("Unknown key - returning null");
			return null;
		}
	}

    /*
    * removes an entry.
    **/
    public void removeEntry(Object key)
    {
        cache.remove(key);
		if (logger.isDebugEnabled()) logger.debug ("ClusterMonitor.removeEntry() key: " + key);
    }

    /*
     * resets the cache.
     **/
    public void reset() throws RemoteException
    {
        cache.clear();
        logger.debug("ClusterMonitor.reset()");
        Remote stub = getStub();
        put (stub.toString(), stub);
        super.reset();
    }

    public void ping()
    {
        logger.debug("ClusterMonitor.ping(): ping received");

        super.ping();
    }

	/**
	 * Returns the default maximum size for the cache.
	 **/
	public int getDefaultSize()
	{
		return CACHE_SIZE;
	}

	/**
	 * Gather system information about a method/cluster server.
	 *
	 * @return an object containing system information on this server, or null on failure
	 **/
	public Object getInfo()
	{
		Object info = null;

		try
		{
			if (wt.method.RemoteMethodServer.ServerFlag)
			{
				info = wt.method.MethodServerImpl.getLocalInfo();
			}
			else
			{
				info = wt.manager.RemoteServerManager.getDefault().getInfo();
			}
		}
		catch (java.rmi.RemoteException e)
		{
			logger.error("Unable to getInfo", e);
		}

		return info;
	}


	/**
	 * Test the method RemoteStub to see if it is still alive.
	 * <p>
	 * Pings the remote CacheServer.
	 *
	 * @return boolean true == remote stub is available
	 **/
	private static boolean isAlive (Remote rMethod)
	{
		try
		{
			CacheServer remoteServer = (CacheServer) rMethod;
			remoteServer.ping();
			return true;
		}
		catch (java.rmi.RemoteException e)
		{
			return false;
		}
	}


	/**
	 * Forces server information collection
	 * <p>
	 * Pings all servers and gathers system information.
	 *
	 * @return an HashMap object mapping each server stub to its system information
	 **/
	public static HashMap getAllInfos()
	{
		// Gather system stats for all servers
		Vector allServers = getAllServers();

		HashMap allInfos = new HashMap();
		if (allServers == null) return allInfos;
		Enumeration enumeration = allServers.elements();

		while (enumeration.hasMoreElements())
		{
			Remote rStub = (Remote) enumeration.nextElement();

			try
			{
				allInfos.put (rStub, ((CacheServer) rStub).getEntry(rStub));
			}
			catch (java.rmi.RemoteException e)
			{
				logger.error("Unable to get RemotesStubs entry.", e);
			}
		}

		return allInfos;
	}


	/**
	 * Returns the servers currently registered in the cluster.
	 * <p>
	 * Pings each server and removes ones that fail.
	 *
	 * @return a Vector object containing references to all alive servers currently
	 * in the cluster, or null if no ClusterMonitor instance is available.
	 *
	 **/
	public static Vector getAllServers()
	{
        logger.debug("ClusterMonitor.getAllServers");
		ClusterMonitor monitor = ClusterMonitor.getInstance();
        if (monitor == null)
        {
            logger.error("ClusterMonitor.getAllServers: getInstance returned null");
            return null;
		}
        else
        {
            return monitor.getAllServersInternal();
        }
    }

    private Vector getAllServersInternal()
    {
		if(logger.isDebugEnabled()) logger.debug("ClusterMonitor.getAllServersInternal");
        // A non-master cache first asks the master. A null reply falls through to computing the
        // list from the local entries.
        if(!isMasterCache())
        {
			if(logger.isDebugEnabled()) logger.debug("Calling master cache for entries: " + this);
			Vector v = (Vector)get(ALL_SERVERS_KEY);
			if(v != null) return v;
        }

        Object[] servObj;
        // The values are copied under the lock. The pings below run unlocked because a hung remote
        // server would otherwise block every user of the cache.
        synchronized (cache)
        {
            servObj = cache.values().toArray();
        }
        Vector servers = new Vector(servObj.length);

        /* The verification for each server needs to be done outside of the
         * synchronized block, because we do network calls to them, and that could hang
         */
        boolean lclDebugEnabled = logger.isDebugEnabled();
        for(int i=0, len=servObj.length; i<len; i++)
        {
            // Every cached value must be a RemoteStub. Any other value stored through putEntry
            // would fail this cast.
            Remote stub = (Remote)servObj[i];
            if( !isAlive(stub) )
            {
                if(lclDebugEnabled)
                {
                    logger.debug("ClusterMonitor.getAllServersInternal: " + stub
                        + " is dead");
                }
                // Dead servers are dropped here, so one call both lists and prunes the cluster.
                remove( stub );
            }
            else
            {
                servers.addElement(stub);

                if(lclDebugEnabled)
                {
                    logger.debug("ClusterMonitor.getAllServersInternal: Adding " +
                        stub);
                }
            }
        }

        return servers;
	}


	/**
	* Obtain a remote stub for the local server's ClusterMonitor.
	*	@return the RemoteStub, or null if no ClusterMonitor instance is available.
	**/
	static Remote getClusterMonitorStub()
	{
		ClusterMonitor monitor = ClusterMonitor.getInstance();
        if(monitor != null) return monitor.getStub();
        return null;
	}


	/**
	* This method allows a server to register and unregister itself from the cluster.
	* @param register is a flag to indicate whether to register or unregister.
	* @return a RemoteStub refering to the local ClusterMonitor, or null if no instance is available.
	**/
	static Remote Registrar(Boolean register)
	{
		boolean doRegister = register.booleanValue();
		ClusterMonitor cm = ClusterMonitor.getInstance();
        if(cm == null)
		{
			logger.error("ClusterMonitor.Registrar: getInstance() returned null");
			return null;
        }
        Remote localMethod = cm.getStub();

		Vector servers = getAllServers();

		boolean sentinel = false;

		// The loop only detects whether the local stub is already among the live servers.
		for (int j = 0; j < servers.size(); j++)
		{
			Remote serverMethod = (Remote) servers.elementAt (j);

			if (serverMethod.equals (localMethod))
			{ sentinel = true; }
		}

		if (sentinel)
		{
			if(doRegister)
			{
				if(logger.isDebugEnabled())
				{ logger.debug("ClusterMonitor.Registrar: Already registered: " + localMethod); }
			}
			else
			{
				if ( logger.isDebugEnabled() )
				{ logger.debug ("ClusterMonitor.Registrar: unregistering " + localMethod); }
				// Unregistering happens only when the stub was found alive. Otherwise nothing is
				// removed.
				cm.remove(localMethod);
			}
		}
		else
		{
			if (doRegister)
			{
				if ( logger.isDebugEnabled() )
				{ logger.debug ("ClusterMonitor.Registrar: registering " + localMethod); }
				// The stub is used as both key and value, matching what getAllServersInternal
				// reads back.
				cm.put (localMethod, localMethod);
                return localMethod;
            }
            else
            {
				if ( logger.isDebugEnabled() )
				{ logger.debug ("ClusterMonitor.Registrar: not registered " + localMethod); }
            }
        }
        return localMethod;
    }

    public static void main (String[] args)
    {
        wt.util.WTContext.init(args);
        Vector servers = null;

        try
        {
            wt.session.SessionHelper.manager.setAdministrator();
            RemoteMethodServer s = RemoteMethodServer.getDefault();
            Class[] noSig = null;
            Object[] noArgs = null;

            // Runs getAllServers on the method server as administrator, so the list reflects the
            // server's view, not this client's.
            servers = (Vector)s.invoke("getAllServers",
                                   ClusterMonitor.class.getName(),
                                   null, noSig, noArgs);
        }
        catch(InvocationTargetException | RemoteException | WTException e)
        {
            logger.error("getAllServers call failed", e);
        }

        if(servers != null)
        {
            for(Enumeration e=servers.elements(); e.hasMoreElements(); )
            {
                System.out.println(e.nextElement());
            }
        }

        // Exits explicitly because RMI threads may otherwise keep the JVM alive.
        System.exit(0);
   }
}
