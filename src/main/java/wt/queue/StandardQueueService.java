package wt.queue;

import java.io.Serializable;
import java.util.Enumeration;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardQueueService extends StandardManager implements QueueService, Serializable
{
	static final long serialVersionUID = 1;
	private static final String CLASSNAME = StandardQueueService.class.getName();
	private static final String QUEUE_KEY = WtQueueEntry.QUEUE_REF + ".key.id";
	private static final String STATUS_CODE = WtQueueEntry.STATUS_INFO + "." + StatusInfo.CODE;

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static StandardQueueService newStandardQueueService() throws WTException
	{
		StandardQueueService service = new StandardQueueService();
		service.initialize();
		return service;
	}

	@Override
	protected void performStartupProcess() throws ManagerException
	{
		MethodContext ctx = MethodContext.getContext(Thread.currentThread());
		boolean newContext = ctx == null;
		if (newContext)
			ctx = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "performStartupProcess"));
		try
		{
			QuerySpec query = new QuerySpec(ProcessingQueue.class);
			query.appendWhere(new SearchCondition(ProcessingQueue.class, _ProcessingQueue.ENABLED, SearchCondition.IS_TRUE), new int[] { 0 });
			QueryResult result = PersistenceServerHelper.manager.query(query);
			while (result.hasMoreElements())
				startThread((ProcessingQueue) result.nextElement());
			query = new QuerySpec(ScheduleQueue.class);
			query.appendWhere(new SearchCondition(ScheduleQueue.class, _ScheduleQueue.ENABLED, SearchCondition.IS_TRUE), new int[] { 0 });
			result = PersistenceServerHelper.manager.query(query);
			while (result.hasMoreElements())
			{
				ScheduleQueue queue = (ScheduleQueue) result.nextElement();
				startThread(queue, queue.getInterval());
			}
		}
		catch (WTException e)
		{
			throw new ManagerException(this, e);
		}
		finally
		{
			if (newContext)
				ctx.unregister();
		}
	}

	@Override
	protected void performShutdownProcess() throws ManagerException
	{
		WtQueueThread.stopThreads();
	}

	private static void startThread(ProcessingQueue queue)
	{
		startThread(queue, queue.getInterval());
	}

	static void startThread(WtQueue queue, long interval)
	{
		WtQueueThread.startThread(interval > 0 ? new RandomAccessQueueThread(interval, queue) : new RandomAccessQueueThread(queue));
	}

	public ProcessingQueue getQueue(String name) throws WTException
	{
		return (ProcessingQueue) getQueue(name, ProcessingQueue.class);
	}

	public WtQueue getQueue(String name, Class queueClass) throws WTException
	{
		QuerySpec query = new QuerySpec(queueClass);
		query.appendWhere(new SearchCondition(queueClass, _ProcessingQueue.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(query);
		return result.hasMoreElements() ? (WtQueue) result.nextElement() : null;
	}

	public ProcessingQueue createQueue(String name) throws WTException
	{
		return createQueue(name, true);
	}

	public ProcessingQueue createQueue(String name, boolean enabled) throws WTException
	{
		ProcessingQueue queue = new ProcessingQueue();
		queue.setName(name);
		queue.setEnabled(enabled);
		queue = (ProcessingQueue) PersistenceHelper.manager.store(queue);
		if (enabled)
			startThread(queue);
		return queue;
	}

	public ScheduleQueue createScheduleQueue(String name) throws WTException
	{
		return createScheduleQueue(name, true);
	}

	public ScheduleQueue createScheduleQueue(String name, boolean enabled) throws WTException
	{
		ScheduleQueue queue = new ScheduleQueue();
		queue.setName(name);
		queue.setEnabled(enabled);
		return (ScheduleQueue) PersistenceHelper.manager.store(queue);
	}

	public boolean isActive(ProcessingQueue queue) throws WTException
	{
		return ((ProcessingQueue) PersistenceHelper.manager.refresh(queue)).isEnabled();
	}

	public void setInterval(ProcessingQueue queue, long interval) throws WTException
	{
		queue.setInterval(interval);
		PersistenceHelper.manager.modify(queue);
		WtQueueThread thread = WtQueueThread.getThread(queue.getName());
		if (thread != null)
			thread.requestRefresh();
	}

	public void startQueue(ProcessingQueue queue) throws WTException
	{
		queue.setEnabled(true);
		PersistenceHelper.manager.modify(queue);
		startThread(queue);
	}

	public Enumeration queueEntries(WtQueue queue) throws WTException
	{
		return PersistenceHelper.manager.find(entryQuery(queue));
	}

	public Enumeration queueEntries(ProcessingQueue queue, String statusCode) throws WTException
	{
		QuerySpec query = entryQuery(queue);
		query.appendAnd();
		query.appendWhere(new SearchCondition(QueueEntry.class, STATUS_CODE, SearchCondition.EQUAL, statusCode), new int[] { 0 });
		return PersistenceHelper.manager.find(query);
	}

	public void updateQueueEntry(WtQueue queue, WtQueueEntry entry) throws WTException
	{
		PersistenceHelper.manager.modify(entry);
	}

	public void deleteEntry(WtQueue queue, WtQueueEntry entry) throws WTException
	{
		PersistenceHelper.manager.delete(entry);
	}

	public void deleteEntries(WtQueue queue) throws WTException
	{
		QueryResult result = PersistenceHelper.manager.find(entryQuery(queue));
		while (result.hasMoreElements())
			PersistenceHelper.manager.delete((Persistable) result.nextElement());
	}

	private static QuerySpec entryQuery(WtQueue queue) throws WTException
	{
		Class entryClass = queue instanceof ScheduleQueue ? ScheduleQueueEntry.class : QueueEntry.class;
		QuerySpec query = new QuerySpec(entryClass);
		query.appendWhere(new SearchCondition(entryClass, QUEUE_KEY, SearchCondition.EQUAL,
			Long.valueOf(PersistenceHelper.getObjectIdentifier(queue).getId())), new int[] { 0 });
		return query;
	}
}
