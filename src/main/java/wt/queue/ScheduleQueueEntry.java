package wt.queue;

import java.sql.Timestamp;

import wt.org.WTPrincipal;
import wt.util.WTException;

public class ScheduleQueueEntry extends _ScheduleQueueEntry
{
	static final long serialVersionUID = 1;

	public static ScheduleQueueEntry newScheduleQueueEntry(ScheduleQueue queue, WTPrincipal principal, String targetMethod,
		String targetClass, Class[] argTypes, Object[] args, Timestamp scheduleTime) throws WTException
	{
		ScheduleQueueEntry entry = new ScheduleQueueEntry();
		entry.initialize(queue, principal, targetMethod, targetClass, argTypes, args);
		entry.scheduleTime = scheduleTime;
		return entry;
	}
}
