package wt.services;

public abstract class ManagerServiceFactory implements ManagerService
{
	private static ManagerServiceFactory defaultService;

	protected ManagerServiceFactory() {
	}

	public static synchronized ManagerServiceFactory getDefault() {
		if (defaultService == null) {
			defaultService = new StandardManagerService();
		}
		return defaultService;
	}

	public static synchronized void setDefault(ManagerServiceFactory managerService) {
		defaultService = managerService;
	}
}
