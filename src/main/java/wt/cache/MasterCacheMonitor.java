/*
 * Keeps one shared monitor that calls get("ping") on itself on a single scheduled thread and
 * passes each reset on to every registered cache manager. getInstance returns the published
 * instance, on a server asks the local server manager for it, and otherwise builds one. The
 * constructor publishes it and starts the schedule; shutdownInstance stops the executor and clears
 * it, so a later getInstance builds a new one.
 */
package wt.cache;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import wt.jmx.core.NamedThreadFactory;
import wt.manager.RemoteServerManager;
import wt.manager.ServerManagerImpl;
import wt.util.WTContext;

/**
 * Periodically pings the master cache manager to keep its connection alive, and passes resets on
 * to the registered cache managers.
 */
public final class MasterCacheMonitor extends CacheManager implements Runnable {

	private static final long serialVersionUID = 1L;

	/**
	 * The thread group is captured once, when this class is initialised, from the group current at
	 * that moment.
	 */
	private static final ThreadFactory THREAD_FACTORY = new NamedThreadFactory(
			"MasterCacheConnectionMonitor", true) {

		/**
		 * Thread group to place the monitor thread in (determined at construction).
		 */
		private final ThreadGroup group = WTContext.currentThreadGroup();

		public final ThreadGroup getThreadGroup() {
			return group;
		}
	};

	private static volatile MasterCacheMonitor monitor;

	/**
	 * Cache managers that are reset along with this one.
	 */
	private final Collection<CacheManager> cacheManagers;
	private final ScheduledThreadPoolExecutor executor;

	public static MasterCacheMonitor getInstance() throws RemoteException {
		MasterCacheMonitor cm = monitor;
		if (cm != null) {
			return cm;
		}
		if (RemoteServerManager.ServerFlag) {
			try {
				return (MasterCacheMonitor) ServerManagerImpl
						.getLocalInstance()
						.getServer(MasterCacheMonitor.class.getName());
			} catch (RemoteException re) {
				throw re;
			} catch (Exception exc) {
				throw new RemoteException("Failed to obtain MasterCacheMonitor instance", exc);
			}
		}
		// Checked again under the class lock because the constructor assigns monitor, so a racing
		// caller reuses it instead of starting a second executor.
		synchronized (MasterCacheMonitor.class) {
			cm = monitor;
			if (cm != null) {
				return cm;
			}
			cm = new MasterCacheMonitor();
		}
		return cm;
	}

	public MasterCacheMonitor() throws RemoteException {
		cacheManagers = new ConcurrentLinkedQueue<CacheManager>();
		executor = new ScheduledThreadPoolExecutor(1, THREAD_FACTORY);
		monitor = this;
		// The first ping runs one interval after construction, and each later one runs one
		// interval after the previous run ends.
		executor.scheduleWithFixedDelay(this, MASTER_MONITOR_INTERVAL, MASTER_MONITOR_INTERVAL,
				TimeUnit.SECONDS);
	}

	void registerCacheManager(CacheManager cacheManager) throws RemoteException {
		// Skipping itself keeps reset, which walks cacheManagers, from calling back into this
		// monitor forever.
		if (cacheManager == this) {
			return;
		}
		cacheManagers.add(cacheManager);
	}

	@Override
	protected void shutdownInstance() {
		executor.shutdownNow();
		monitor = null;
	}

	@Override
	protected void replaceInstance() {
		try {
			getInstance();
		} catch (RemoteException re) {
			logger.error("Remote exception in replaceInstance()", re);
		}
	}

	@Override
	public int getDefaultSize() {
		return 1;
	}

	@Override
	public void run() {
		get("ping");
	}

	@Override
	public void reset() throws RemoteException {
		// This monitor's own entries are reset first, then each registered manager in the order
		// added; an exception from one skips the rest.
		super.reset();
		for (CacheManager cm : cacheManagers) {
			cm.reset();
		}
	}
}
