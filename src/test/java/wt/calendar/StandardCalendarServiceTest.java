package wt.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTPrincipalReference;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM and marks a Wednesday three weeks ahead as the
 * administrator's day off through the calendar service: the week then has four working days in two periods, a
 * deadline of two working days from Monday falls on Thursday, and delegating to oneself is refused.
 */
public class StandardCalendarServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static void delete(WTCalendar calendar) throws Exception {
		QueryResult links = PersistenceHelper.manager.navigate(calendar, ComponentLink.COMPONENT_ROLE, ComponentLink.class, false);
		while (links.hasMoreElements()) {
			ComponentLink link = (ComponentLink) links.nextElement();
			PersistenceHelper.manager.delete(link);
			PersistenceHelper.manager.delete(link.getComponent());
		}
		links = PersistenceHelper.manager.navigate(calendar, ParentChildLink.PARENT_ROLE, ParentChildLink.class, false);
		while (links.hasMoreElements())
			PersistenceHelper.manager.delete((ParentChildLink) links.nextElement());
		links = PersistenceHelper.manager.navigate(calendar, ParentChildLink.CHILD_ROLE, ParentChildLink.class, false);
		while (links.hasMoreElements())
			PersistenceHelper.manager.delete((ParentChildLink) links.nextElement());
		PersistenceHelper.manager.delete(calendar);
	}

	@Test
	public void dayOffShortensTheWeekAndMovesTheDeadline() throws Exception {
		CalendarService service = ServiceFactory.getService(CalendarService.class);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTPrincipalReference admin = WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal());
			GregorianCalendar monday = new GregorianCalendar();
			monday.add(Calendar.DATE, 21);
			monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			monday.set(Calendar.HOUR_OF_DAY, 9);
			GregorianCalendar wednesday = (GregorianCalendar) monday.clone();
			wednesday.add(Calendar.DATE, 2);
			GregorianCalendar sunday = (GregorianCalendar) monday.clone();
			sunday.add(Calendar.DATE, 6);
			try {
				CalendarMonth month = service.setNonWorkDays(admin, wednesday.getTimeInMillis(), wednesday.getTimeInMillis(), 0);
				if (wednesday.get(Calendar.MONTH) == monday.get(Calendar.MONTH))
					assertTrue(month.isNonWorking(wednesday.get(Calendar.DATE)));
				assertTrue(service.getCalendarMonth(admin, wednesday.get(Calendar.YEAR), wednesday.get(Calendar.MONTH), 0)
						.isNonWorking(wednesday.get(Calendar.DATE)));
				assertEquals(4, service.calculateWorkingDays(admin, monday.getTimeInMillis(), sunday.getTimeInMillis()));
				assertEquals(2, service.calculateWorkingPeriods(admin, monday.getTimeInMillis(), sunday.getTimeInMillis()));
				GregorianCalendar deadline = new GregorianCalendar();
				deadline.setTime(service.calculateDeadline(admin, monday.getTimeInMillis(), 2));
				assertEquals(Calendar.THURSDAY, deadline.get(Calendar.DAY_OF_WEEK));
				try {
					service.setDelegatedDays(admin, admin, monday.getTimeInMillis(), monday.getTimeInMillis(), 0);
					fail("delegated to the calendar owner");
				} catch (CalendarException expected) {
				}
			} finally {
				LocalCAP cap = new LocalCAP();
				delete(cap.readCalendar(0, admin, 0, 0, LocalCAP.MSTZ_OFFSET));
				delete(cap.readCalendar(0, service.getSystemCalendarOwner(), 0, 0, LocalCAP.MSTZ_OFFSET));
				LocalCAP.system_calendar = null;
				LocalCAP.initSysCal = true;
				WTCalendarCacheManager.getWTCalendarCache().clear();
			}
		}
	}

	@Test
	public void unsettingADayThatIsNotSetLeavesItUnset() {
		CalendarMonth month = CalendarMonth.CalendarMonth();
		month.unsetWorkingDay(5);
		month.unsetNonWorkingDay(5);
		assertFalse(month.isWorking(5));
		assertFalse(month.isNonWorking(5));
	}

	@Test
	public void timestampKeepsItsMilliseconds() {
		Timestamp stamp = new Timestamp(1000000500L);
		assertEquals(stamp.getTime(), LocalCAP.convertTimestampToCalendar(stamp).getTimeInMillis());
	}
}
