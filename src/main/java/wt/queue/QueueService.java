package wt.queue;

import java.util.Enumeration;

import wt.util.WTException;

public interface QueueService
{
	ProcessingQueue getQueue(String name) throws WTException;

	ProcessingQueue createQueue(String name) throws WTException;

	boolean isActive(ProcessingQueue queue) throws WTException;

	void setInterval(ProcessingQueue queue, long interval) throws WTException;

	void startQueue(ProcessingQueue queue) throws WTException;

	Enumeration queueEntries(ProcessingQueue queue, String statusCode) throws WTException;
}
