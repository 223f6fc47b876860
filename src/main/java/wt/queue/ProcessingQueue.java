package wt.queue;

import java.util.ArrayList;
import java.util.Enumeration;

import wt.fc.PersistenceHelper;
import wt.org.WTPrincipal;
import wt.util.WTException;

public class ProcessingQueue extends _ProcessingQueue implements WtQueue
{
	static final long serialVersionUID = 1;

	public QueueEntry addEntry(WTPrincipal principal, String targetMethod, String targetClass, Class[] argTypes, Object[] args)
		throws WTException
	{
		QueueEntry entry = QueueEntry.newQueueEntry(this, principal, targetMethod, targetClass, argTypes, args);
		return (QueueEntry) PersistenceHelper.manager.store(entry);
	}

	public void addMultiEntry(WTPrincipal principal, String targetMethod, String targetClass, Class[] argTypes, ArrayList args)
		throws WTException
	{
		for (Object arg : args)
			addEntry(principal, targetMethod, targetClass, argTypes, new Object[] { arg });
	}

	public int getTotalEntryCount() throws WTException
	{
		return count(QueueHelper.manager.queueEntries(this));
	}

	public int getWaitingEntryCount() throws WTException
	{
		return count(QueueHelper.manager.queueEntries(this, "READY"));
	}

	private static int count(Enumeration entries)
	{
		int count = 0;
		for (; entries.hasMoreElements(); entries.nextElement())
			count++;
		return count;
	}
}
