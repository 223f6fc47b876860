package wt.services;

public interface Manager
{
	public String getName();

	public String getConceptualClassname();

	public ManagerService getManagerService();

	public void registerEvents(ManagerService managerService);

	public void startup() throws ManagerException;

	public void shutdown() throws ManagerException;
}
