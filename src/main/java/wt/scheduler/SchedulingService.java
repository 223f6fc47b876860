package wt.scheduler;

import java.util.Enumeration;

import wt.query.QuerySpec;
import wt.util.WTException;

public interface SchedulingService
{
	ScheduleItem addItem(ScheduleItem item, ScheduleMethodArg[] args) throws WTException;

	ScheduleItem modifyItem(ScheduleItem item) throws WTException;

	void cancelItem(ScheduleItem item) throws WTException;

	Enumeration getScheduleItems(QuerySpec query) throws WTException;

	Enumeration getItemHistories(ScheduleItem item) throws WTException;

	Enumeration getItemMethodArgs(ScheduleItem item) throws WTException;
}
