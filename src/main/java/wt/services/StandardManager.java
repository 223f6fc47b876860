package wt.services;

import java.io.Serializable;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTException;

public class StandardManager implements Manager, Serializable
{
	static final long serialVersionUID = 1;

	private static final Logger logger = LogR.getLogger(StandardManager.class.getName());

	public static final int STARTUP_NOT_STARTED = 0;
	public static final int STARTUP_STARTED = 1;
	public static final int STARTUP_FAILED = 2;
	public static final int STARTUP_SHUTDOWN = 3;

	private transient ManagerService managerService;
	private transient volatile int managerStatus = STARTUP_NOT_STARTED;

	protected StandardManager() {
	}

	protected void initialize() throws WTException {
	}

	public String getName() {
		return getConceptualClassname();
	}

	public String getConceptualClassname() {
		return getClass().getName();
	}

	public ManagerService getManagerService() {
		ManagerService service = managerService;
		return service != null ? service : ManagerServiceFactory.getDefault();
	}

	void setManagerService(ManagerService managerService) {
		this.managerService = managerService;
	}

	public int getManagerStatus() {
		return managerStatus;
	}

	public void registerEvents(ManagerService managerService) {
	}

	public synchronized void startup() throws ManagerException {
		if (managerStatus == STARTUP_STARTED) {
			return;
		}
		try {
			performStartupProcess();
			managerStatus = STARTUP_STARTED;
		}
		catch (ManagerException e) {
			managerStatus = STARTUP_FAILED;
			throw e;
		}
		catch (RuntimeException e) {
			managerStatus = STARTUP_FAILED;
			throw new ManagerException(this, e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Started " + getName());
		}
	}

	public synchronized void shutdown() throws ManagerException {
		if (managerStatus != STARTUP_STARTED) {
			return;
		}
		managerStatus = STARTUP_SHUTDOWN;
		performShutdownProcess();
	}

	protected void performStartupProcess() throws ManagerException {
	}

	protected void performShutdownProcess() throws ManagerException {
	}

	@Override
	public String toString() {
		return getName();
	}
}
