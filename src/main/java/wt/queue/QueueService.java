package wt.queue;

import java.util.Enumeration;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface QueueService
{
	ProcessingQueue getQueue(String name) throws WTException;

	WtQueue getQueue(String name, Class queueClass) throws WTException;

	ProcessingQueue createQueue(String name) throws WTException;

	ProcessingQueue createQueue(String name, boolean enabled) throws WTException;

	ScheduleQueue createScheduleQueue(String name) throws WTException;

	ScheduleQueue createScheduleQueue(String name, boolean enabled) throws WTException;

	boolean isActive(ProcessingQueue queue) throws WTException;

	void setInterval(ProcessingQueue queue, long interval) throws WTException;

	void startQueue(ProcessingQueue queue) throws WTException;

	Enumeration queueEntries(WtQueue queue) throws WTException;

	Enumeration queueEntries(ProcessingQueue queue, String statusCode) throws WTException;

	void updateQueueEntry(WtQueue queue, WtQueueEntry entry) throws WTException;

	void deleteEntry(WtQueue queue, WtQueueEntry entry) throws WTException;

	void deleteEntries(WtQueue queue) throws WTException;
}
