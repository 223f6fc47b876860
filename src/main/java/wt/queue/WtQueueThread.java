package wt.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceServerHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.util.WTProperties;

abstract class WtQueueThread extends Thread
{
	private static final String QUEUE = "wt.queue";
	private static final Map<String, WtQueueThread> THREADS = new ConcurrentHashMap<String, WtQueueThread>();

	static final long DEFAULT_INTERVAL;
	static final int EXEC_ENTRY_COUNT;

	static
	{
		try
		{
			WTProperties props = WTProperties.getLocalProperties();
			DEFAULT_INTERVAL = props.getProperty(QUEUE + ".interval", 60);
			EXEC_ENTRY_COUNT = props.getProperty(QUEUE + ".execEntryCount", 100);
		}
		catch (Throwable t)
		{
			throw new ExceptionInInitializerError(t);
		}
	}

	protected final Logger logger;
	protected final String name;
	protected WtQueue wtqueue;
	protected long interval;
	protected volatile boolean refresh;
	protected volatile boolean exitThread;
	protected boolean highAvailabilityDisabled;
	protected boolean disableQueueStats;
	private final Object waitLock = new Object();
	private boolean stored;

	WtQueueThread(WtQueue queue, String propertyPrefix)
	{
		wtqueue = queue;
		name = queue.getName();
		logger = LogR.getLogger(propertyPrefix);
		setDaemon(true);
		try
		{
			WTProperties props = WTProperties.getLocalProperties();
			highAvailabilityDisabled = !props.getProperty(propertyPrefix + ".highAvailability", true);
			disableQueueStats = props.getProperty(propertyPrefix + ".disableQueueStats", false);
		}
		catch (Throwable t)
		{
			throw new ExceptionInInitializerError(t);
		}
	}

	static void startThread(WtQueueThread thread)
	{
		WtQueueThread running = THREADS.putIfAbsent(thread.name, thread);
		if (running == null || (running.exitThread || !running.isAlive()) && THREADS.replace(thread.name, running, thread))
			thread.start();
	}

	static WtQueueThread getThread(String name)
	{
		return THREADS.get(name);
	}

	static void stopThreads()
	{
		for (WtQueueThread thread : THREADS.values())
			thread.requestExit();
	}

	static boolean stopProcessing(String name)
	{
		WtQueueThread thread = THREADS.get(name);
		return thread == null || thread.exitThread;
	}

	void requestExit()
	{
		exitThread = true;
		wake();
	}

	void requestRefresh()
	{
		refresh = true;
		wake();
	}

	private void wake()
	{
		synchronized (waitLock)
		{
			waitLock.notifyAll();
		}
	}

	protected void processQueueThreadInit()
	{
		logger.info("Queue " + name + " processing started in " + getName());
		refreshQueue();
	}

	protected void refreshQueue()
	{
		refresh = false;
		MethodContext ctx = new MethodContext(new QueuePseudoMethodArgs(getClass().getName() + "-" + name, "refreshQueue"));
		try
		{
			wtqueue = (WtQueue) PersistenceServerHelper.manager.restore(wtqueue);
			stored = true;
			if (wtqueue instanceof ProcessingQueue && ((ProcessingQueue) wtqueue).getInterval() > 0)
				interval = ((ProcessingQueue) wtqueue).getInterval() * 1000L;
			else if (wtqueue instanceof ScheduleQueue && ((ScheduleQueue) wtqueue).getInterval() > 0)
				interval = ((ScheduleQueue) wtqueue).getInterval() * 1000L;
		}
		catch (ObjectNoLongerExistsException e)
		{
			if (stored)
			{
				logger.info("Queue " + name + " no longer exists; processing ends");
				exitThread = true;
			}
		}
		catch (WTException e)
		{
			logger.error("", e);
		}
		finally
		{
			ctx.unregister();
		}
	}

	protected boolean runnable(WtQueue queue)
	{
		return !exitThread && queue.isEnabled() && !queue.queueSuspended();
	}

	protected QueueLockHolder attainQueueLock(boolean wait)
	{
		try
		{
			QueueLockHolder held = QueueLockHolder.attain(wtqueue, wait);
			if (held == null && wait && stored)
				refresh = true;
			return held;
		}
		catch (Exception e)
		{
			logger.error("Queue " + name + " lock not attained", e);
			return null;
		}
	}

	protected void releaseLock(QueueLockHolder held)
	{
		if (held == null)
			return;
		try
		{
			held.release();
		}
		catch (Exception e)
		{
			logger.error("Queue " + name + " lock not released", e);
		}
	}

	protected void doWait()
	{
		synchronized (waitLock)
		{
			if (exitThread || refresh)
				return;
			try
			{
				waitLock.wait(interval);
			}
			catch (InterruptedException e)
			{
				exitThread = true;
			}
		}
	}
}
