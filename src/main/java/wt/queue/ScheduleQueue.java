package wt.queue;

import java.sql.Timestamp;
import java.util.ArrayList;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class ScheduleQueue extends _ScheduleQueue implements WtQueue
{
	static final long serialVersionUID = 1;

	public ScheduleQueueEntry addEntry(WTPrincipal principal, String targetMethod, String targetClass, Class[] argTypes, Object[] args,
		Timestamp scheduleTime) throws WTException
	{
		ScheduleQueueEntry entry = ScheduleQueueEntry.newScheduleQueueEntry(this, principal, targetMethod, targetClass, argTypes, args,
			scheduleTime);
		entry = (ScheduleQueueEntry) PersistenceHelper.manager.store(entry);
		if (isEnabled())
			StandardQueueService.startThread(this, getInterval());
		return entry;
	}

	public void addMultiEntry(WTPrincipal principal, String targetMethod, String targetClass, Class[] argTypes, ArrayList args,
		Timestamp[] scheduleTimes) throws WTException
	{
		for (int i = 0; i < args.size(); i++)
			addEntry(principal, targetMethod, targetClass, argTypes, new Object[] { args.get(i) }, scheduleTimes[i]);
	}

	public QueryResult getReadyEntries() throws WTException
	{
		QuerySpec query = new QuerySpec(ScheduleQueueEntry.class);
		query.appendWhere(new SearchCondition(ScheduleQueueEntry.class, WtQueueEntry.QUEUE_REF + ".key.id", SearchCondition.EQUAL,
			Long.valueOf(PersistenceHelper.getObjectIdentifier(this).getId())), new int[] { 0 });
		query.appendAnd();
		query.appendWhere(new SearchCondition(ScheduleQueueEntry.class, WtQueueEntry.STATUS_INFO + "." + StatusInfo.CODE, SearchCondition.EQUAL,
			"READY"), new int[] { 0 });
		query.appendAnd();
		query.appendWhere(new SearchCondition(ScheduleQueueEntry.class, _ScheduleQueueEntry.SCHEDULE_TIME, SearchCondition.LESS_THAN_OR_EQUAL,
			new Timestamp(System.currentTimeMillis())), new int[] { 0 });
		query.appendOrderBy(new OrderBy(new ClassAttribute(ScheduleQueueEntry.class, _ScheduleQueueEntry.SCHEDULE_TIME), false), new int[] { 0 });
		MethodContext ctx = MethodContext.getContext(Thread.currentThread());
		boolean newContext = ctx == null;
		if (newContext)
			ctx = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME + "-" + getName(), "getReadyEntries"));
		try
		{
			return PersistenceServerHelper.manager.query(query);
		}
		finally
		{
			if (newContext)
				ctx.unregister();
		}
	}
}
