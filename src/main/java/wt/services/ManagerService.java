package wt.services;

import wt.events.KeyedEventListener;
import wt.util.WTException;

public interface ManagerService
{
	public void startup() throws WTException;

	public void shutdown();

	public Manager getManager(Class systemService);

	public Manager getManager(Class systemService, Object platform);

	public void addEventBranch(String eventKey, String eventClassname, String eventType);

	public void addEventListener(KeyedEventListener listener, String eventKey);

	public void removeEventListener(KeyedEventListener listener, String eventKey);

	public void dispatchEvent(Object event, String eventKey);

	public void dispatchVetoableEvent(Object event, String eventKey) throws WTException;

	public void dispatchVetoableMultiObjectEvent(Object event, String eventKey) throws WTException;
}
