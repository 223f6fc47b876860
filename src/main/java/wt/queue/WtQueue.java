package wt.queue;

import java.sql.Timestamp;

import wt.fc.Persistable;
import wt.log4j.LogR;
import wt.util.WTException;

public interface WtQueue extends Persistable
{
	String getName();

	boolean isEnabled();

	default boolean queueSuspended()
	{
		return !isEnabled();
	}

	default void recordQueueStats(long start, long end) throws WTException
	{
		LogR.getLogger("wt.queue.stats").info(getName() + " processed from " + new Timestamp(start) + " for " + (end - start) + " ms");
	}

	static boolean stopProcessing(String name)
	{
		return WtQueueThread.stopProcessing(name);
	}
}
