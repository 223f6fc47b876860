package wt.queue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.pds.PartialResultException;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class ProcessingQueue extends _ProcessingQueue implements WtQueue
{
	static final long serialVersionUID = 1;

	private static final String QUEUE_KEY = WtQueueEntry.QUEUE_REF + ".key.id";
	private static final String STATUS_CODE = WtQueueEntry.STATUS_INFO + "." + StatusInfo.CODE;

	public AdminDomainRef getDomainRef() throws WTException
	{
		AdministrativeDomain domain = AdministrativeDomainHelper.manager.getDomain(AdministrativeDomainHelper.SYSTEM_DOMAIN);
		return (domain == null) ? null : AdminDomainRef.newAdminDomainRef(domain);
	}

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

	public QueryResult getReadyEntries() throws WTException
	{
		QuerySpec query = entryQuery("READY");
		query.appendOrderBy(new OrderBy(new ClassAttribute(QueueEntry.class, WtQueueEntry.ENTRY_NUMBER), false), new int[] { 0 });
		query.setQueryLimit(WtQueueThread.EXEC_ENTRY_COUNT);
		try
		{
			return query(query);
		}
		catch (PartialResultException e)
		{
			return e.getQueryResult();
		}
	}

	public QueryResult getResetCheckExecEntries(long lastResetCheck) throws WTException
	{
		QuerySpec query = entryQuery("EXECUTING");
		query.appendAnd();
		query.appendWhere(new SearchCondition(QueueEntry.class, WtQueueEntry.START_EXEC, SearchCondition.LESS_THAN,
			new Timestamp(lastResetCheck)), new int[] { 0 });
		int queueIndex = query.appendClassList(ProcessingQueue.class, true);
		query.appendAnd();
		query.appendWhere(new SearchCondition(ProcessingQueue.class, "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL,
			Long.valueOf(PersistenceHelper.getObjectIdentifier(this).getId())), new int[] { queueIndex });
		return query(query);
	}

	private QuerySpec entryQuery(String statusCode) throws WTException
	{
		QuerySpec query = new QuerySpec(QueueEntry.class);
		query.appendWhere(new SearchCondition(QueueEntry.class, QUEUE_KEY, SearchCondition.EQUAL,
			Long.valueOf(PersistenceHelper.getObjectIdentifier(this).getId())), new int[] { 0 });
		query.appendAnd();
		query.appendWhere(new SearchCondition(QueueEntry.class, STATUS_CODE, SearchCondition.EQUAL, statusCode), new int[] { 0 });
		return query;
	}

	private QueryResult query(QuerySpec query) throws WTException
	{
		MethodContext ctx = MethodContext.getContext(Thread.currentThread());
		boolean newContext = ctx == null;
		if (newContext)
			ctx = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME + "-" + getName(), "query"));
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

	private static int count(Enumeration entries)
	{
		int count = 0;
		for (; entries.hasMoreElements(); entries.nextElement())
			count++;
		return count;
	}
}
