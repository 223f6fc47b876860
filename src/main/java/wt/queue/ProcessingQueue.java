package wt.queue;

import wt.fc.PersistenceHelper;
import wt.org.WTPrincipal;
import wt.util.WTException;

public class ProcessingQueue extends _ProcessingQueue
{
	static final long serialVersionUID = 1;

	public QueueEntry addEntry(WTPrincipal principal, String targetMethod, String targetClass, Class[] argTypes, Object[] args)
		throws WTException
	{
		QueueEntry entry = QueueEntry.newQueueEntry(this, principal, targetMethod, targetClass, argTypes, args);
		return (QueueEntry) PersistenceHelper.manager.store(entry);
	}
}
