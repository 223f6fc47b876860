package wt.queue;

import wt.org.WTPrincipal;
import wt.util.WTException;

public class QueueEntry extends _QueueEntry
{
	static final long serialVersionUID = 1;

	public static QueueEntry newQueueEntry(ProcessingQueue queue, WTPrincipal principal, String targetMethod, String targetClass,
		Class[] argTypes, Object[] args) throws WTException
	{
		QueueEntry entry = new QueueEntry();
		entry.initialize(queue, principal, targetMethod, targetClass, argTypes, args);
		return entry;
	}
}
