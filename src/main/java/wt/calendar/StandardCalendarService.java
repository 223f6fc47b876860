package wt.calendar;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;

public class StandardCalendarService extends StandardManager implements CalendarService, Serializable {

	private static final String RESOURCE = "wt.calendar.calendarResource";
	private static final String CLASSNAME = StandardCalendarService.class.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);
	static final long serialVersionUID = 1;

	private transient CalendarAccessProtocol cap;

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardCalendarService newStandardCalendarService() throws WTException {
		StandardCalendarService service = new StandardCalendarService();
		service.initialize();
		return service;
	}

	private CalendarAccessProtocol cap() {
		if (cap == null)
			cap = new LocalCAP();
		return cap;
	}

	private static int tz() {
		return LocalCAP.MSTZ_OFFSET;
	}

	private static GregorianCalendar day(long time) {
		GregorianCalendar day = new GregorianCalendar();
		day.setTimeInMillis(time);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	private static long dayEnd(GregorianCalendar day) {
		GregorianCalendar end = (GregorianCalendar) day.clone();
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		return end.getTimeInMillis();
	}

	private static List<GregorianCalendar> days(long start, long end) {
		List<GregorianCalendar> days = new ArrayList<GregorianCalendar>();
		for (GregorianCalendar day = day(start); day.getTimeInMillis() <= end; day.add(Calendar.DATE, 1))
			days.add((GregorianCalendar) day.clone());
		return days;
	}

	private static List<GregorianCalendar> days(List<Date> dates) {
		List<GregorianCalendar> days = new ArrayList<GregorianCalendar>();
		for (Date date : dates)
			days.add(day(date.getTime()));
		return days;
	}

	private WTCalendar calendar(WTPrincipalReference owner) throws WTException {
		return cap().readCalendar(0, owner, 0, 0, tz());
	}

	private CalendarComponent component(WTCalendar calendar, GregorianCalendar day) throws WTException {
		return cap().readComponent(calendar, day.getTimeInMillis(), dayEnd(day), tz());
	}

	private static boolean[] nonWorkDaysOfTheWeek() throws WTException {
		boolean[] nonWorking = new boolean[8];
		try {
			String days = WTProperties.getLocalProperties().getProperty("wt.calendar.nonWorkDaysOfTheWeek", "1,7");
			for (StringTokenizer tokens = new StringTokenizer(days, ","); tokens.hasMoreTokens();)
				nonWorking[Integer.parseInt(tokens.nextToken().trim())] = true;
		} catch (IOException e) {
			throw new WTException(e);
		}
		return nonWorking;
	}

	private boolean isWorkingDay(WTCalendar calendar, GregorianCalendar day, boolean[] nonWorking) throws WTException {
		CalendarComponent own = component(calendar, day);
		if (own != null)
			return own.isWorkingDay();
		if (LocalCAP.system_calendar == null)
			LocalCAP.system_calendar = LocalCAP.getSystemCalendar();
		WTCalendar system = LocalCAP.system_calendar;
		CalendarComponent general = system == null || system.equals(calendar) ? null : component(system, day);
		if (general != null)
			return general.isWorkingDay();
		return !nonWorking[day.get(Calendar.DAY_OF_WEEK)];
	}

	private WTPrincipalReference delegateOf(WTCalendar calendar, GregorianCalendar day) throws WTException {
		CalendarComponent own = component(calendar, day);
		if (own != null && own.getDelegate() != null)
			return own.getDelegate();
		Timestamp since = calendar.getDelegateIndefinitelyDate();
		if (calendar.getDelegateIndefinitelyPRef() != null && (since == null || since.getTime() <= dayEnd(day)))
			return calendar.getDelegateIndefinitelyPRef();
		return null;
	}

	private WTPrincipalReference delegateOf(WTPrincipalReference user, long start, long end) throws WTException {
		WTCalendar calendar = calendar(user);
		for (GregorianCalendar day : days(start, end)) {
			WTPrincipalReference delegate = delegateOf(calendar, day);
			if (delegate != null)
				return delegate;
		}
		return null;
	}

	private WTPrincipalReference deepestDelegate(WTPrincipalReference user, long start, long end) throws WTException {
		List<WTPrincipalReference> seen = new ArrayList<WTPrincipalReference>();
		WTPrincipalReference current = user;
		seen.add(current);
		WTPrincipalReference next;
		while ((next = delegateOf(current, start, end)) != null && !seen.contains(next)) {
			seen.add(next);
			current = next;
		}
		return current == user ? null : current;
	}

	private void checkDelegate(WTPrincipalReference forUser, WTPrincipalReference user, GregorianCalendar day) throws WTException {
		if (user == null)
			return;
		if (user.equals(forUser))
			throw new CalendarException(RESOURCE, calendarResource.CYCLIC, null);
		if (delegateOf(calendar(user), day) != null)
			throw new CalendarException(RESOURCE, calendarResource.CYCLIC, null);
		if (!isWorkingDay(calendar(user), day, nonWorkDaysOfTheWeek()))
			throw new CalendarException(RESOURCE, calendarResource.DELEGATION_TO_NON_WORKING_DAY, null);
	}

	private static boolean isPast(GregorianCalendar day) {
		return day.getTimeInMillis() < day(System.currentTimeMillis()).getTimeInMillis();
	}

	private CalendarMonth month(WTPrincipalReference user, List<GregorianCalendar> days) throws WTException {
		GregorianCalendar first = days.isEmpty() ? day(System.currentTimeMillis()) : days.get(0);
		return getCalendarMonth(user, first.get(Calendar.YEAR), first.get(Calendar.MONTH), 0);
	}

	private CalendarMonth setWorking(WTPrincipalReference forUser, List<GregorianCalendar> days, boolean working) throws WTException {
		WTCalendar calendar = calendar(forUser);
		for (GregorianCalendar day : days)
			cap().updateComponent(calendar, day.getTimeInMillis(), dayEnd(day), working, tz());
		return month(forUser, days);
	}

	private CalendarMonth setDelegated(WTPrincipalReference forUser, WTPrincipalReference user, List<GregorianCalendar> days) throws WTException {
		WTCalendar calendar = calendar(forUser);
		for (GregorianCalendar day : days) {
			if (isPast(day))
				throw new CalendarException(RESOURCE, calendarResource.DELEGATE_OLD_DATE_EXCEPTION, null);
			checkDelegate(forUser, user, day);
		}
		for (GregorianCalendar day : days)
			cap().updateComponent(calendar, day.getTimeInMillis(), dayEnd(day), user, tz());
		return month(forUser, days);
	}

	private CalendarMonth clear(WTPrincipalReference forUser, List<GregorianCalendar> days, boolean includeWorkingDays, boolean includeNonWorkingDays)
			throws WTException {
		WTCalendar calendar = calendar(forUser);
		for (GregorianCalendar day : days) {
			CalendarComponent component = component(calendar, day);
			if (component == null || !(component.isWorkingDay() ? includeWorkingDays : includeNonWorkingDays))
				continue;
			if (isPast(day))
				throw new CalendarException(RESOURCE, calendarResource.RESET_OLD_DATE_EXCEPTION, null);
			cap().deleteComponent(calendar, day.getTimeInMillis(), dayEnd(day), tz());
		}
		return month(forUser, days);
	}

	private CalendarMonth delegateIndefinitely(WTPrincipalReference forUser, WTPrincipalReference user, long start) throws WTException {
		GregorianCalendar day = day(start);
		WTCalendar calendar = calendar(forUser);
		if (user != null) {
			if (calendar.getDelegateIndefinitelyPRef() != null && !user.equals(calendar.getDelegateIndefinitelyPRef()))
				throw new CalendarException(RESOURCE, calendarResource.LONG_TERM_DELEGATION_SET,
						new Object[] { calendar.getDelegateIndefinitelyPRef().getName() });
			if (isPast(day))
				throw new CalendarException(RESOURCE, calendarResource.DELEGATE_OLD_DATE_EXCEPTION, null);
			if (user.equals(forUser) || deepestDelegate(user, start, dayEnd(day)) != null)
				throw new CalendarException(RESOURCE, calendarResource.CYCLIC, null);
		}
		cap().updateCalendar(forUser, user, day.getTimeInMillis(), tz());
		return month(forUser, Collections.singletonList(day));
	}

	private WTPrincipalReference worker(WTPrincipalReference user, long start, long end) throws WTException {
		WTPrincipalReference delegate = deepestDelegate(user, start, end);
		return delegate != null ? delegate : user;
	}

	private int workingDays(WTPrincipalReference user, long start, long end) throws WTException {
		WTCalendar calendar = calendar(worker(user, start, end));
		boolean[] nonWorking = nonWorkDaysOfTheWeek();
		int count = 0;
		for (GregorianCalendar day : days(start, end))
			if (isWorkingDay(calendar, day, nonWorking))
				count++;
		return count;
	}

	private int workingPeriods(WTPrincipalReference user, long start, long end) throws WTException {
		WTCalendar calendar = calendar(worker(user, start, end));
		boolean[] nonWorking = nonWorkDaysOfTheWeek();
		int periods = 0;
		boolean inPeriod = false;
		for (GregorianCalendar day : days(start, end)) {
			boolean working = isWorkingDay(calendar, day, nonWorking);
			if (working && !inPeriod)
				periods++;
			inPeriod = working;
		}
		return periods;
	}

	private Timestamp deadline(WTPrincipalReference user, long start, long workingDays) throws WTException {
		GregorianCalendar time = new GregorianCalendar();
		time.setTimeInMillis(start);
		if (workingDays <= 0)
			return new Timestamp(start);
		WTCalendar calendar = calendar(user);
		boolean[] nonWorking = nonWorkDaysOfTheWeek();
		long counted = 0;
		while (counted < workingDays) {
			time.add(Calendar.DATE, 1);
			if (time.getTimeInMillis() > LocalCAP.CAL_UB)
				throw new CalendarException(RESOURCE, calendarResource.DELTA_ERROR, null);
			if (isWorkingDay(calendar, day(time.getTimeInMillis()), nonWorking))
				counted++;
		}
		return new Timestamp(time.getTimeInMillis());
	}

	private static WTPrincipalReference ref(WTPrincipal user) throws WTException {
		return WTPrincipalReference.newWTPrincipalReference(user);
	}

	public CalendarMonth setWorkDays(WTPrincipalReference forUser, long start, long end, int flags) throws WTException {
		return setWorking(forUser, days(start, end), true);
	}

	public CalendarMonth setNonWorkDays(WTPrincipalReference forUser, long start, long end, int flags) throws WTException {
		return setWorking(forUser, days(start, end), false);
	}

	public CalendarMonth setDelegatedDays(WTPrincipalReference forUser, WTPrincipalReference user, long start, long end, int flags) throws WTException {
		return setDelegated(forUser, user, days(start, end));
	}

	public CalendarMonth setDelegateIndefinitely(WTPrincipalReference forUser, WTPrincipalReference user, long start, int flags) throws WTException {
		return delegateIndefinitely(forUser, user, start);
	}

	public CalendarMonth clearDays(WTPrincipalReference forUser, long start, long end, boolean includeWorkingDays, int flags) throws WTException {
		return clear(forUser, days(start, end), includeWorkingDays, true);
	}

	public CalendarMonth getCalendarMonth(WTPrincipalReference user, int year, int month, int flags) throws WTException {
		WTCalendar calendar = calendar(user);
		CalendarMonth calendarMonth = new CalendarMonth();
		GregorianCalendar day = new GregorianCalendar(year, month, 1);
		try {
			while (day.get(Calendar.MONTH) == month) {
				int date = day.get(Calendar.DATE);
				CalendarComponent component = component(calendar, day);
				if (component != null) {
					if (component.isWorkingDay())
						calendarMonth.setWorkingDay(date);
					else
						calendarMonth.setNonWorkingDay(date);
					if (component.getDelegate() != null)
						calendarMonth.setDelegatedDay(date, component.getDelegate());
				}
				day.add(Calendar.DATE, 1);
			}
			calendarMonth.setDelegateIndefinitelyDate(calendar.getDelegateIndefinitelyDate());
			calendarMonth.setDelegateIndefinitelyPRef(calendar.getDelegateIndefinitelyPRef());
		} catch (wt.util.WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return calendarMonth;
	}

	public Timestamp calculateDeadline(WTPrincipal user, long start, long workingDays) throws WTException {
		return deadline(ref(user), start, workingDays);
	}

	public Timestamp calculateDeadline(WTPrincipalReference user, long start, long workingDays) throws WTException {
		return deadline(user, start, workingDays);
	}

	public Timestamp calculateDeadline(WTPrincipal user, long start, int workingDays) throws WTException {
		return deadline(ref(user), start, workingDays);
	}

	public Timestamp calculateDeadline(WTPrincipalReference user, long start, int workingDays) throws WTException {
		return deadline(user, start, workingDays);
	}

	public int calculateWorkingDays(WTPrincipal user, long start, long end) throws WTException {
		return workingDays(ref(user), start, end);
	}

	public int calculateWorkingDays(WTPrincipalReference user, long start, long end) throws WTException {
		return workingDays(user, start, end);
	}

	public WTUser getDelegate(WTUser user, long start, long end) throws WTException {
		WTPrincipalReference delegate = deepestDelegate(ref(user), start, end);
		return delegate == null ? null : (WTUser) delegate.getPrincipal();
	}

	public WTPrincipalReference getDelegate(WTPrincipalReference user, long start, long end) throws WTException {
		return deepestDelegate(user, start, end);
	}

	public int calculateWorkingPeriods(WTPrincipal user, long start, long end) throws WTException {
		return workingPeriods(ref(user), start, end);
	}

	public int calculateWorkingPeriods(WTPrincipalReference user, long start, long end) throws WTException {
		return workingPeriods(user, start, end);
	}

	public int calculateWorkingDays(WTPrincipal user, long start, long end, int flags) throws WTException {
		return workingDays(ref(user), start, end);
	}

	public int calculateWorkingDays(WTPrincipalReference user, long start, long end, int flags) throws WTException {
		return workingDays(user, start, end);
	}

	public int calculateWorkingPeriods(WTPrincipal user, long start, long end, int flags) throws WTException {
		return workingPeriods(ref(user), start, end);
	}

	public int calculateWorkingPeriods(WTPrincipalReference user, long start, long end, int flags) throws WTException {
		return workingPeriods(user, start, end);
	}

	public Timestamp calculateDeadline(WTPrincipal user, long start, long workingDays, int flags) throws WTException {
		return deadline(ref(user), start, workingDays);
	}

	public Timestamp calculateDeadline(WTPrincipalReference user, long start, long workingDays, int flags) throws WTException {
		return deadline(user, start, workingDays);
	}

	public Timestamp calculateDeadline(WTPrincipal user, long start, int workingDays, int flags) throws WTException {
		return deadline(ref(user), start, workingDays);
	}

	public Timestamp calculateDeadline(WTPrincipalReference user, long start, int workingDays, int flags) throws WTException {
		return deadline(user, start, workingDays);
	}

	public boolean checkIndefiniteDelegate(WTPrincipalReference user, long start, long end, int flags) throws WTException {
		List<WTPrincipalReference> seen = new ArrayList<WTPrincipalReference>();
		WTPrincipalReference current = user;
		while (current != null && !seen.contains(current)) {
			seen.add(current);
			WTCalendar calendar = calendar(current);
			Timestamp since = calendar.getDelegateIndefinitelyDate();
			if (calendar.getDelegateIndefinitelyPRef() != null && (since == null || since.getTime() <= end))
				return true;
			current = delegateOf(current, start, end);
		}
		return false;
	}

	public CalendarMonth setDelegatedDays(WTPrincipalReference forUser, WTPrincipalReference user, List<Date> days, int flags) throws WTException {
		return setDelegated(forUser, user, days(days));
	}

	public CalendarMonth clearDays(WTPrincipalReference forUser, List<Date> days, boolean includeWorkingDays, boolean includeNonWorkingDays, int flags)
			throws WTException {
		return clear(forUser, days(days), includeWorkingDays, includeNonWorkingDays);
	}

	public CalendarMonth clearDays(WTPrincipalReference forUser, Date date, boolean includeWorkingDay, boolean includeNonWorkingDay, int flags)
			throws WTException {
		return clear(forUser, days(Collections.singletonList(date)), includeWorkingDay, includeNonWorkingDay);
	}

	public CalendarMonth setWorkDays(WTPrincipalReference forUser, List<Date> workingDays, int flags) throws WTException {
		return setWorking(forUser, days(workingDays), true);
	}

	public CalendarMonth setNonWorkDays(WTPrincipalReference forUser, List<Date> nonWorkingDays, int flags) throws WTException {
		return setWorking(forUser, days(nonWorkingDays), false);
	}

	public CalendarMonth setDelegateIndefinitely(WTPrincipalReference forUser, WTPrincipalReference user, Date start, int flags) throws WTException {
		return delegateIndefinitely(forUser, user, start.getTime());
	}

	public WTPrincipalReference getSystemCalendarOwner() throws WTException {
		return LocalCAP.getSysCalOwnerRef();
	}

	public WTCollection getMostRecentUsedDelegatee(WTPrincipalReference user) throws WTException {
		WTCalendar calendar = calendar(user);
		List<CalendarComponent> components = new ArrayList<CalendarComponent>();
		for (Enumeration e = cap().getAllComponents(calendar); e.hasMoreElements();)
			components.add((CalendarComponent) e.nextElement());
		Collections.sort(components, (a, b) -> b.getStart_date().compareTo(a.getStart_date()));
		WTArrayList delegates = new WTArrayList();
		if (calendar.getDelegateIndefinitelyPRef() != null)
			delegates.add(calendar.getDelegateIndefinitelyPRef().getObject());
		for (CalendarComponent component : components)
			if (component.getDelegate() != null && !delegates.contains(component.getDelegate().getObject()))
				delegates.add(component.getDelegate().getObject());
		return delegates;
	}

	public WTCollection getMostRecentUsedCalendarUser(WTPrincipalReference user) throws WTException {
		long id = PersistenceHelper.getObjectIdentifier(user.getObject()).getId();
		WTArrayList owners = new WTArrayList();
		QuerySpec calendars = new QuerySpec(WTCalendar.class);
		calendars.appendWhere(new SearchCondition(WTCalendar.class, WTCalendar.DELEGATE_INDEFINITELY_PREF + ".key.id", SearchCondition.EQUAL, id), new int[] { 0 });
		for (QueryResult result = PersistenceServerHelper.manager.query(calendars); result.hasMoreElements();) {
			Object owner = ((WTCalendar) result.nextElement()).getOwnership().getOwner().getObject();
			if (!owners.contains(owner))
				owners.add(owner);
		}
		QuerySpec components = new QuerySpec(CalendarComponent.class);
		components.appendWhere(new SearchCondition(CalendarComponent.class, CalendarComponent.DELEGATE + ".key.id", SearchCondition.EQUAL, id), new int[] { 0 });
		for (QueryResult result = PersistenceServerHelper.manager.query(components); result.hasMoreElements();) {
			WTCalendar calendar = cap().getCalendar((CalendarComponent) result.nextElement());
			if (calendar == null)
				continue;
			Object owner = calendar.getOwnership().getOwner().getObject();
			if (!owners.contains(owner))
				owners.add(owner);
		}
		return owners;
	}

	public WTPrincipalReference getDelegate(WTPrincipalReference user, long start, long end, int flags) throws WTException {
		return deepestDelegate(user, start, end);
	}

	public String[] getAllDirectoryServiceNames() throws WTException {
		return OrganizationServicesHelper.manager.getDirectoryServiceNames();
	}

	public WTCollection findUsers(String name, String[] allDirectoryServiceNames) throws WTException {
		DirectoryContextProvider provider = OrganizationServicesHelper.manager.newDirectoryContextProvider(allDirectoryServiceNames, null);
		WTArrayList users = new WTArrayList();
		for (Enumeration e = OrganizationServicesHelper.manager.queryPrincipals(WTUser.class, name, provider); e.hasMoreElements();)
			users.add(e.nextElement());
		return users;
	}

	public WTCollection findUsers(String name) throws WTException {
		return findUsers(name, getAllDirectoryServiceNames());
	}

	public void clearAlldays(WTPrincipalReference user, boolean includeWorkingDays, boolean includeNonWorkingDays, int flags) throws WTException {
		WTCalendar calendar = calendar(user);
		List<GregorianCalendar> days = new ArrayList<GregorianCalendar>();
		for (Enumeration e = cap().getAllComponents(calendar); e.hasMoreElements();) {
			CalendarComponent component = (CalendarComponent) e.nextElement();
			GregorianCalendar day = day(component.getStart_date().getTime());
			if (!isPast(day))
				days.add(day);
		}
		if (logger.isDebugEnabled())
			logger.debug("clearing " + days.size() + " days of " + user.getName());
		clear(user, days, includeWorkingDays, includeNonWorkingDays);
	}
}
