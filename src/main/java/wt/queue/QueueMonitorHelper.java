package wt.queue;

import wt.fc.PersistenceHelper;
import wt.util.WTException;

public class QueueMonitorHelper
{
	public static WtQueue getWtQueue(String name, Class queueClass) throws WTException
	{
		return QueueHelper.manager.getQueue(name, queueClass);
	}

	public static WtQueue getWtQueue(WtQueue queue) throws WTException
	{
		return (WtQueue) PersistenceHelper.manager.refresh(queue);
	}

	public boolean thisQueueThisHost(String name, WtQueue queue) throws WTException
	{
		WtQueue stored = getWtQueue(name, queue.getClass());
		return stored != null && stored.isEnabled();
	}
}
