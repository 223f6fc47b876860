package wt.queue;

import java.sql.Timestamp;
import java.util.ArrayList;

import wt.fc.PersistenceHelper;
import wt.org.WTPrincipal;
import wt.util.WTException;

public class ScheduleQueue extends _ScheduleQueue implements WtQueue
{
	static final long serialVersionUID = 1;

	public ScheduleQueueEntry addEntry(WTPrincipal principal, String targetMethod, String targetClass, Class[] argTypes, Object[] args,
		Timestamp scheduleTime) throws WTException
	{
		ScheduleQueueEntry entry = ScheduleQueueEntry.newScheduleQueueEntry(this, principal, targetMethod, targetClass, argTypes, args,
			scheduleTime);
		return (ScheduleQueueEntry) PersistenceHelper.manager.store(entry);
	}

	public void addMultiEntry(WTPrincipal principal, String targetMethod, String targetClass, Class[] argTypes, ArrayList args,
		Timestamp[] scheduleTimes) throws WTException
	{
		for (int i = 0; i < args.size(); i++)
			addEntry(principal, targetMethod, targetClass, argTypes, new Object[] { args.get(i) }, scheduleTimes[i]);
	}
}
