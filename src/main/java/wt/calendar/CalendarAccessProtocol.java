package wt.calendar;

import java.util.Enumeration;

import wt.org.WTPrincipalReference;
import wt.util.WTException;

public interface CalendarAccessProtocol {

	WTCalendar readCalendar(int access, WTPrincipalReference pRef, long start_time, long end_time, int client_tz_offset) throws CalendarException;

	WTCalendar updateCalendar(WTPrincipalReference pRef, WTPrincipalReference delegate, long offday, int tz_off) throws CalendarException;

	CalendarComponent readComponent(WTCalendar calendar, long l_start_time, long l_end_time, int tz_off) throws CalendarException;

	CalendarComponent updateComponent(WTCalendar sr_calendar, long stmstart, long stmend, boolean working_day, int tz_offset) throws CalendarException;

	CalendarComponent updateComponent(WTCalendar st_calendar, long begin_time, long end_time, WTPrincipalReference pRef, int tz_off) throws CalendarException;

	boolean deleteComponent(WTCalendar calendar, long l_start_time, long l_end_time, int tz_off) throws CalendarException;

	Enumeration getAllComponents(WTCalendar calendar) throws WTException;

	WTCalendar getCalendar(CalendarComponent calComp) throws WTException;

	WTPrincipalReference getSystemCalOwner();
}
