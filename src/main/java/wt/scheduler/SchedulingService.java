package wt.scheduler;

import java.util.Enumeration;

import wt.method.RemoteInterface;
import wt.query.QuerySpec;
import wt.util.WTException;

@RemoteInterface
public interface SchedulingService
{
	ScheduleItem addItem(ScheduleItem item, ScheduleMethodArg[] args) throws WTException;

	ScheduleItem modifyItem(ScheduleItem item) throws WTException;

	void cancelItem(ScheduleItem item) throws WTException;

	void removeItem(ScheduleItem item) throws WTException;

	boolean isQueueEntryActive(ScheduleItem item) throws WTException;

	Enumeration getScheduleItems(QuerySpec query) throws WTException;

	Enumeration getItemHistories(ScheduleItem item) throws WTException;

	Enumeration getItemMethodArgs(ScheduleItem item) throws WTException;
}
