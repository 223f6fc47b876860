package wt.queue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionHelper;

class QueueRunnable implements Runnable
{
	private final WtQueue queue;
	private final WtQueueEntry entry;
	private final Object capacity;
	private Logger logger;

	QueueRunnable(WtQueue queue, WtQueueEntry entry, Object capacity)
	{
		this.queue = queue;
		this.entry = entry;
		this.capacity = capacity;
	}

	void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	public void run()
	{
		MethodContext ctx = new MethodContext(new QueuePseudoMethodArgs(entry.getTargetClass(), entry.getTargetMethod()));
		SessionContext previous = SessionContext.newContext();
		try
		{
			Transaction trx = new Transaction();
			try
			{
				trx.start();
				if (entry.getPrincipalRef() != null)
					SessionHelper.manager.setPrincipal(entry.getPrincipalRef().getName());
				invoke();
				PersistenceServerHelper.manager.remove(entry);
				trx.commit();
				trx = null;
				if (logger.isDebugEnabled())
					logger.debug(">> QueueEntry # " + entry.getEntryNumber() + " completed");
			}
			finally
			{
				if (trx != null)
					trx.rollback();
			}
		}
		catch (Throwable t)
		{
			if (t instanceof InvocationTargetException)
				t = ((InvocationTargetException) t).getTargetException();
			logger.error("QueueEntry # " + entry.getEntryNumber() + " failed: " + entry.getDisplayString(), t);
			failed();
		}
		finally
		{
			SessionContext.setContext(previous);
			ctx.unregister();
			synchronized (capacity)
			{
				capacity.notifyAll();
			}
		}
	}

	private void invoke() throws Exception
	{
		Vector args = entry.getArgs();
		Class[] types = new Class[args.size()];
		Object[] values = new Object[args.size()];
		for (int i = 0; i < types.length; i++)
		{
			MethodArgument arg = (MethodArgument) args.elementAt(i);
			types[i] = arg.getArgClass();
			values[i] = arg.getArg();
		}
		Method method = Class.forName(entry.getTargetClass()).getMethod(entry.getTargetMethod(), types);
		method.invoke(null, values);
	}

	private void failed()
	{
		try
		{
			if (queue instanceof ProcessingQueue && ((ProcessingQueue) queue).isRemoveFailedEntires())
			{
				PersistenceServerHelper.manager.remove(entry);
			}
			else
			{
				entry.setStatusInfo(StatusInfo.newStatusInfo("FAILED"));
				entry.update();
			}
		}
		catch (Exception e)
		{
			logger.error("QueueEntry # " + entry.getEntryNumber() + " status not saved", e);
		}
	}
}
