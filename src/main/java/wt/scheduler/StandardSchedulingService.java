package wt.scheduler;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;

public class StandardSchedulingService extends StandardManager implements SchedulingService, Serializable
{
	static final long serialVersionUID = 1;
	private static final String CLASSNAME = StandardSchedulingService.class.getName();
	private static final int MONTHS = 4;
	private static final long[] UNIT_MILLIS = { 1000L, 60000L, 3600000L, 86400000L };
	private static final String ITEM_KEY = ScheduleMethodArg.SCHEDULE_ITEM_REFERENCE + ".key.id";
	private static final String EXECUTE_METHOD = "executeItem";

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static StandardSchedulingService newStandardSchedulingService() throws WTException
	{
		StandardSchedulingService service = new StandardSchedulingService();
		service.initialize();
		return service;
	}

	public ScheduleItem addItem(ScheduleItem item, ScheduleMethodArg[] args) throws WTException
	{
		item.nextTime = computeNextTime(item, System.currentTimeMillis());
		item.cancelled = false;
		Transaction transaction = new Transaction();
		try
		{
			transaction.start();
			item = (ScheduleItem) PersistenceHelper.manager.store(item);
			if (args != null)
			{
				ObjectReference reference = ObjectReference.newObjectReference(item);
				for (int i = 0; i < args.length; i++)
				{
					args[i].scheduleItemReference = reference;
					PersistenceHelper.manager.store(args[i]);
				}
			}
			queueItem(item);
			transaction.commit();
			transaction = null;
		}
		finally
		{
			if (transaction != null)
				transaction.rollback();
		}
		return item;
	}

	public ScheduleItem modifyItem(ScheduleItem item) throws WTException
	{
		item.nextTime = computeNextTime(item, System.currentTimeMillis());
		item.cancelled = false;
		item = (ScheduleItem) PersistenceHelper.manager.modify(item);
		removeQueueEntries(item);
		queueItem(item);
		return item;
	}

	public void cancelItem(ScheduleItem item) throws WTException
	{
		item.cancelled = true;
		PersistenceHelper.manager.modify(item);
		removeQueueEntries(item);
	}

	public void removeItem(ScheduleItem item) throws WTException
	{
		Transaction transaction = new Transaction();
		try
		{
			transaction.start();
			removeQueueEntries(item);
			for (Class each : new Class[] { PersistantArg.class, PrimitiveArg.class, ScheduleHistory.class })
			{
				QueryResult result = PersistenceHelper.manager.find(itemQuery(each, item));
				while (result.hasMoreElements())
					PersistenceHelper.manager.delete((Persistable) result.nextElement());
			}
			PersistenceHelper.manager.delete(item);
			transaction.commit();
			transaction = null;
		}
		finally
		{
			if (transaction != null)
				transaction.rollback();
		}
	}

	public boolean isQueueEntryActive(ScheduleItem item) throws WTException
	{
		if (!PersistenceHelper.isPersistent(item))
			return false;
		ScheduleItem stored = (ScheduleItem) PersistenceHelper.manager.refresh(item);
		return !stored.cancelled && (stored.toBeRun < 0 || stored.runCount < stored.toBeRun);
	}

	public Enumeration getScheduleItems(QuerySpec query) throws WTException
	{
		return PersistenceHelper.manager.find(query);
	}

	public Enumeration getItemHistories(ScheduleItem item) throws WTException
	{
		QuerySpec query = itemQuery(ScheduleHistory.class, item);
		query.appendOrderBy(new OrderBy(new ClassAttribute(ScheduleHistory.class, "thePersistInfo.theObjectIdentifier.id"), false));
		return PersistenceHelper.manager.find(query);
	}

	public Enumeration getItemMethodArgs(ScheduleItem item) throws WTException
	{
		Vector args = new Vector();
		for (Class each : new Class[] { PersistantArg.class, PrimitiveArg.class })
		{
			QueryResult result = PersistenceHelper.manager.find(itemQuery(each, item));
			while (result.hasMoreElements())
				args.addElement(result.nextElement());
		}
		args.sort(Comparator.comparingInt(arg -> ((ScheduleMethodArg) arg).getSequenceNumber()));
		return new QueryResult(new ObjectVector(args));
	}

	public static void executeItem(ObjectIdentifier itemId) throws WTException
	{
		ScheduleItem item = (ScheduleItem) PersistenceHelper.manager.refresh(itemId);
		if (item.cancelled || item.toBeRun >= 0 && item.runCount >= item.toBeRun)
			return;
		ScheduleHistory history = null;
		Vector methodArgs = new Vector();
		for (Enumeration args = SchedulingHelper.service.getItemMethodArgs(item); args.hasMoreElements();)
		{
			MethodArgument arg = ((ScheduleMethodArg) args.nextElement()).getMethodArgument();
			if (history == null && arg.getArg() instanceof ScheduleHistory)
				history = (ScheduleHistory) arg.getArg();
			methodArgs.addElement(arg);
		}
		ScheduleHistory given = history;
		if (history == null)
			history = new ScheduleHistory();
		history.scheduleItemReference = ObjectReference.newObjectReference(item);
		history.executionStartTime = new Timestamp(System.currentTimeMillis());
		if (history.submissionTime == null)
			history.submissionTime = history.executionStartTime;
		history.instanceStatus = SchedStatusInfo.newSchedStatusInfo("EXECUTING");
		history = (ScheduleHistory) PersistenceHelper.manager.store(history);
		Class[] types = new Class[methodArgs.size()];
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++)
		{
			MethodArgument arg = (MethodArgument) methodArgs.elementAt(i);
			types[i] = arg.getArgClass();
			values[i] = arg.getArg() == given ? history : arg.getArg();
		}
		String code = "COMPLETED";
		try
		{
			Class.forName(item.targetClass).getMethod(item.targetMethod, types).invoke(null, values);
		}
		catch (InvocationTargetException e)
		{
			LogR.getLogger(CLASSNAME).error(item.itemName + ": " + item.targetClass + "." + item.targetMethod + " failed", e.getTargetException());
			code = "FAILED";
		}
		catch (ReflectiveOperationException e)
		{
			LogR.getLogger(CLASSNAME).error(item.itemName + ": " + item.targetClass + "." + item.targetMethod + " not run", e);
			code = "FAILED";
		}
		history = (ScheduleHistory) PersistenceHelper.manager.refresh(history);
		if (history.instanceStatus == null || "EXECUTING".equals(history.instanceStatus.getCode()))
			history.instanceStatus = SchedStatusInfo.newSchedStatusInfo(code);
		if (history.completionTime == null)
			history.completionTime = new Timestamp(System.currentTimeMillis());
		PersistenceHelper.manager.modify(history);
		item = (ScheduleItem) PersistenceHelper.manager.refresh(item);
		item.runCount++;
		boolean again = !item.cancelled && item.periodicity > 0 && (item.toBeRun < 0 || item.runCount < item.toBeRun);
		if (again)
			item.nextTime = computeNextTime(item, System.currentTimeMillis() + 1);
		item = (ScheduleItem) PersistenceHelper.manager.modify(item);
		if (again)
			queueItem(item);
	}

	private static void queueItem(ScheduleItem item) throws WTException
	{
		ScheduleQueue queue = (ScheduleQueue) QueueHelper.manager.getQueue(item.queueName, ScheduleQueue.class);
		if (queue == null)
			queue = QueueHelper.manager.createScheduleQueue(item.queueName);
		queue.addEntry(item.principalRef != null ? item.principalRef.getPrincipal() : SessionHelper.manager.getAdministrator(), EXECUTE_METHOD,
			CLASSNAME, new Class[] { ObjectIdentifier.class }, new Object[] { PersistenceHelper.getObjectIdentifier(item) }, item.nextTime);
	}

	private static void removeQueueEntries(ScheduleItem item) throws WTException
	{
		QuerySpec query = new QuerySpec(ScheduleQueueEntry.class);
		query.appendWhere(new SearchCondition(ScheduleQueueEntry.class, ScheduleQueueEntry.TARGET_CLASS, SearchCondition.EQUAL, CLASSNAME), new int[] { 0 });
		ObjectIdentifier id = PersistenceHelper.getObjectIdentifier(item);
		QueryResult result = PersistenceHelper.manager.find(query);
		while (result.hasMoreElements())
		{
			ScheduleQueueEntry entry = (ScheduleQueueEntry) result.nextElement();
			if (entry.getArgs() != null && id.equals(((MethodArgument) entry.getArgs().elementAt(0)).getArg())
				&& "READY".equals(entry.getStatusInfo().getCode()))
				PersistenceHelper.manager.delete(entry);
		}
	}

	static Timestamp computeNextTime(ScheduleItem item, long now)
	{
		if (item.immediateMode && item.nextTime == null)
			return new Timestamp(now);
		Timestamp base = item.nextTime != null ? item.nextTime : item.startDate;
		if (base == null)
			return new Timestamp(now);
		long next = base.getTime();
		if (item.measurementUnit == MONTHS)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(next);
			while (item.periodicity > 0 && calendar.getTimeInMillis() < now)
				calendar.add(Calendar.MONTH, (int) item.periodicity);
			return new Timestamp(calendar.getTimeInMillis());
		}
		long period = item.periodicity * UNIT_MILLIS[item.measurementUnit];
		if (period > 0 && next < now)
			next += ((now - next + period - 1) / period) * period;
		return new Timestamp(next);
	}

	public static ScheduleItem addItemUnique(ScheduleItem item, ScheduleMethodArg[] args, QuerySpec match) throws WTException
	{
		QuerySpec query = match;
		if (query == null)
		{
			query = new QuerySpec(ScheduleItem.class);
			query.appendWhere(new SearchCondition(ScheduleItem.class, ScheduleItem.ITEM_NAME, SearchCondition.EQUAL, item.getItemName()), new int[] { 0 });
			query.appendAnd();
			query.appendWhere(new SearchCondition(ScheduleItem.class, ScheduleItem.QUEUE_NAME, SearchCondition.EQUAL, item.getQueueName()), new int[] { 0 });
		}
		QueryResult found = PersistenceHelper.manager.find(query);
		while (found.hasMoreElements())
		{
			ScheduleItem existing = (ScheduleItem) found.nextElement();
			if (!existing.cancelled)
				return existing;
		}
		return SchedulingHelper.service.addItem(item, args);
	}

	public static ScheduleItem retrieveScheduleItem(String itemName, String queueName) throws WTException
	{
		QuerySpec query = new QuerySpec(ScheduleItem.class);
		query.appendWhere(new SearchCondition(ScheduleItem.class, ScheduleItem.ITEM_NAME, SearchCondition.EQUAL, itemName), new int[] { 0 });
		query.appendAnd();
		query.appendWhere(new SearchCondition(ScheduleItem.class, ScheduleItem.QUEUE_NAME, SearchCondition.EQUAL, queueName), new int[] { 0 });
		QueryResult found = PersistenceHelper.manager.find(query);
		return found.hasMoreElements() ? (ScheduleItem) found.nextElement() : null;
	}

	private static QuerySpec itemQuery(Class target, ScheduleItem item) throws WTException
	{
		QuerySpec query = new QuerySpec(target);
		query.appendWhere(new SearchCondition(target, ITEM_KEY, SearchCondition.EQUAL,
			Long.valueOf(PersistenceHelper.getObjectIdentifier(item).getId())), new int[] { 0 });
		return query;
	}
}
