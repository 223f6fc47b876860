package wt.inf.team;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import org.apache.log4j.Logger;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTKeyedMap;
import wt.fc.delete.MarkForDeleteAccessController;
import wt.inf.container.WTContainerHelper;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.StandardOrganizationServicesManager;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pds.StandardACProcessor;
import wt.pom.ObjectIsStaleException;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.queue.StandardQueueService;
import wt.queue.StatusInfo;
import wt.queue.WtQueue;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardContainerTeamService extends StandardManager implements ContainerTeamServiceSvr, ContainerTeamService, Serializable {
	
	private static final String		CLASSNAME = StandardContainerTeamService.class.getName();
	public static StandardContainerTeamService service;

	// ==================================================================
	// ================ Management Services start here  =================
	// ==================================================================

	/**
	 * Returns the members of the group that are not in the given set of users.
	 */
	private WTPrincipal[] calculateUsersToRemove(WTGroup group, Set usersToExclude) throws WTException {
		// Every member of the expanded group is cast to WTUser. The Set drops duplicates, and an
		// empty group yields an empty array.
		Enumeration users = OrganizationServicesHelper.manager.members(group, true);
		Set users2Remove = new HashSet();

		while (users.hasMoreElements()) {
			WTUser usr = (WTUser) users.nextElement();
			if (!usersToExclude.contains(usr))
				users2Remove.add(usr);
		}

		WTPrincipal[] toRemove = new WTPrincipal[users2Remove.size()];

		int i = 0;
		for (Iterator iter = users2Remove.iterator(); iter.hasNext();) {
			toRemove[i++] = (WTPrincipal) iter.next();
		}

		return toRemove;
	}

	// ================================================================
	// ================== Schedule Service starts here ================
	// ================================================================
	private static final boolean	USE_SCHEDULED_RECOMPUTE;
	private static final int	RECOMPUTE_MEMBERSHIP_QUEUE_DAY;
	private static final String	RECOMPUTE_MEMBERSHIP_QUEUE_TIME;

	private static final boolean	USE_SCHEDULED_REFRESH_GROUPS;
	private static final String	REFRESH_GROUPS_QUEUE_TIME;

	private final static Logger	LOGGER;
	private final static Logger	LOGGER_QUEUE;

	public static void initialize(WtQueue parent) throws wt.util.WTException {

		WTException wte = null;

		// Both schedules are attempted even if the first fails. If both fail, only the recompute
		// error is thrown.
		if (USE_SCHEDULED_REFRESH_GROUPS) {
			try {
				checkUpdateScheduleEntry(parent, "processRefreshGroups", REFRESH_GROUPS_QUEUE_TIME, -1);
			} catch (Exception e) {

				wte = new wt.util.WTException(e);
			}
		}
		if (USE_SCHEDULED_RECOMPUTE) {
			try {
				checkUpdateScheduleEntry(parent, "recomputeAllCtmedObjects", RECOMPUTE_MEMBERSHIP_QUEUE_TIME, RECOMPUTE_MEMBERSHIP_QUEUE_DAY);
			} catch (Exception e) {
				wte = new wt.util.WTException(e);
			}
		}

		if (wte != null)
			throw wte;

	}

	private static void checkUpdateScheduleEntry(WtQueue parent, String methodName, String scheduleTime, int dayToRun) throws WTException {
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.checkUpdateScheduleEntry for " + parent.getName() + " check method " + methodName);

		// Lookup, deletion and creation run as the administrator, and the new entry is owned by
		// that principal. The previous principal is restored in the finally block.
		WTPrincipal oldPrincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
		try {
			List scheduledEntries = scheduledEntries(methodName);

			// With exactly one entry, an invalid one is replaced. With zero or several, invalid
			// ones are deleted, and a new entry is added only if none stays valid. An empty list
			// therefore always adds an entry.
			if (scheduledEntries.size() == 1) {

				if (!checkEntry((ScheduleQueueEntry) scheduledEntries.get(0))) {
					deleteEntries(scheduledEntries);
					addEntry(parent, methodName, scheduleTime, dayToRun);
				}
			} else {
				boolean valid = checkEntries(scheduledEntries);
				if (!valid) {
					addEntry(parent, methodName, scheduleTime, dayToRun);
				}
			}
		} finally {
			SessionContext.setEffectivePrincipal(oldPrincipal);
		}
	}

	/**
	 * @param methodName
	 * @return
	 * @throws WTException 
	 */
	private static List<ScheduleQueueEntry> scheduledEntries(String methodName) throws WTException {
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService get scheduled entries with method name: " + methodName);
		List<ScheduleQueueEntry> result = new ArrayList();
		QueryResult qr = service.findPreviousEntries(methodName);
		while (qr.hasMoreElements()) {
			result.add((ScheduleQueueEntry) qr.nextElement());
		}

		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService found " + result.size() + " scheduled entries with method name: " + methodName);
		return result;
	}

	/**
	 * Deletes the entries that are no longer valid and tells whether a valid one remains.
	 */
	private static boolean checkEntries(List<ScheduleQueueEntry> entries) throws WTException {
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.checkEntries");
		Iterator iter = entries.iterator();
		List tmp = new ArrayList();

		// Several valid entries are all kept; keeper only records that at least one exists.
		ScheduleQueueEntry keeper = null;
		while (iter.hasNext()) {
			ScheduleQueueEntry entry = (ScheduleQueueEntry) iter.next();
			if (checkEntry(entry)) {
				keeper = entry;
			} else {
				tmp.add(entry);
			}
		}
		deleteEntries(tmp);

		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.checkEntries found a valid entry ? " + (keeper != null));

		return keeper != null;
	}

	/**
	 * @param entries
	 */
	private static void deleteEntries(List<ScheduleQueueEntry> entries) {
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.deleteEntries which are failed or duplicates");

		// All removals share one transaction. On a WTException the error is logged, not thrown,
		// and the rollback in finally undoes every removal. Callers still go on to add an entry.
		Iterator iter = entries.iterator();
		Transaction trx = null;
		try {
			trx = new Transaction();
			trx.start();
			while (iter.hasNext()) {
				ScheduleQueueEntry entry = (ScheduleQueueEntry) iter.next();
				if (LOGGER_QUEUE.isDebugEnabled())
					LOGGER_QUEUE.debug("  >> deleting entry " + entry);

				PersistenceServerHelper.manager.remove(entry);
			}
			trx.commit();
			trx = null;
		} catch (WTException e) {
			LOGGER.error("=> ContainerTeamService.deleteEntries exception occurred " + e);
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	/**
	 * @param entry
	 * @return
	 * @throws WTException 
	 */
	private static boolean checkEntry(ScheduleQueueEntry entry) throws WTException {

		boolean res = false;
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.checkEntry " + entry);

		StatusInfo si = entry.getStatusInfo();
		String code = si.getCode();
		long now = System.currentTimeMillis();
		if (code.equals("READY")) {
			Timestamp jobTime = entry.getScheduleTime();
			if (jobTime != null && jobTime.getTime() > now)
				res = true;
		}
		// An entry is kept only if it will still fire. That means READY with a future schedule
		// time, or RESCHEDULE with a future reschedule time. Any other status code, or a null
		// time, makes it invalid.
		if (code.equals("RESCHEDULE")) {
			Timestamp jobTime = si.getRescheduleTime();
			if (jobTime != null && jobTime.getTime() > now)
				res = true;
		}
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.checkEntry entry is valid ? " + res);

		return res;
	}

	/**
	 * @param parent
	 * @param methodName
	 * @throws WTException 
	 */
	private static void addEntry(WtQueue parent, String methodName, String scheduleTime, int dayToRun) throws WTException {
		if (LOGGER_QUEUE.isDebugEnabled())
			LOGGER_QUEUE.debug("=> ContainerTeamService.addEntry: Queue " + parent.getName() + ", method " + methodName);

		MethodContext ctx = MethodContext.getContext(Thread.currentThread());
		WTPrincipal theUser = (WTPrincipal) ctx.getEffectivePrincipal();
		Class argType[] = {};
		Object args[] = new Object[] {};
		Timestamp next = service.calculateScheduleTime(scheduleTime, dayToRun);

		((wt.queue.ScheduleQueue) parent).addEntry(theUser, methodName, CLASSNAME, argType, args, next);
	}

	/**
	 * Find the schedule queue entries that target the given method
	 * @param methodName
	 * @return
	 * @throws WTException
	 */
	private QueryResult findPreviousEntries(String methodName) throws WTException {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("=> findPreviousEntries: " + methodName);
		QueryResult result = null;

		QuerySpec qs = new QuerySpec(ScheduleQueueEntry.class);
		// This matches on the target method name only, so entries with that name in any schedule
		// queue are counted.
		SearchCondition sc = new SearchCondition(ScheduleQueueEntry.class, "targetMethod", "=", methodName);
		qs.appendWhere(sc, 0);
		QueryResult qr = query(qs);
		result = qr;

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("   findPreviousEntries - OUT: " + result.size());

		return result;
	}

	private static void startScheduleQueue() throws WTException {

		ScheduleQueue schedule = null;
		// Access enforcement is turned off for the lookup and creation, and the original setting
		// is restored in finally.
		boolean origAccess = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			schedule = (ScheduleQueue) QueueHelper.manager.getQueue("CtScheduleQueue", ScheduleQueue.class);
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("startScheduleQueue - schedule queue: " + schedule);

			if (schedule == null) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("     Creating schedule queue: CtScheduleQueue");

				((StandardQueueService) ManagerServiceFactory.getDefault().getManager(StandardQueueService.class)).createScheduleQueue("CtScheduleQueue");
			}
		} catch (ObjectIsStaleException ex) {
			schedule = (ScheduleQueue) QueueHelper.manager.getQueue("CtScheduleQueue", ScheduleQueue.class);
		} catch (UniquenessException ex) {
			schedule = (ScheduleQueue) QueueHelper.manager.getQueue("CtScheduleQueue", ScheduleQueue.class);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(origAccess);
		}
	}

	// ================================================================
	// The Recomputation process starts here
	// ================================================================
	public static StatusInfo recomputeAllCtmedObjects() throws WTException {
		return service._recomputeAllCtmedObjects();
	}

	/*
	 * Go through all the objects which have container teams and recalculate the members
	 */
	private StatusInfo _recomputeAllCtmedObjects() throws WTException {
		QuerySpec all = new QuerySpec(ContainerTeamManaged.class);
		// Only objects not marked for delete (markForDelete = 0) are recomputed.
		all.appendSearchCondition(new SearchCondition(ContainerTeamManaged.class, "thePersistInfo" + "." + "markForDelete", "=", Long.valueOf(0)));
		QueryResult qr = PersistenceServerHelper.manager.query(all);
		long oids[] = new long[qr.size()];
		int i = 0;
		while (qr.hasMoreElements()) {
			ContainerTeamManaged wptm = (ContainerTeamManaged) qr.nextElement();
			oids[i++] = ((ObjectIdentifier) wptm.getContainerTeamReference().getKey()).getId();
			recomputeMembership(wptm);
		}

		Timestamp next = calculateScheduleTime(RECOMPUTE_MEMBERSHIP_QUEUE_TIME, RECOMPUTE_MEMBERSHIP_QUEUE_DAY);
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("ContainerTeam.recomputeAllCtmedObjects should run again at " + next);

		// Returning RESCHEDULE with the next time makes the queue run this method again on the
		// weekly slot.
		StatusInfo si = StatusInfo.newStatusInfo("RESCHEDULE");
		try {
			si.setRescheduleTime(next);
			return si;
		} catch (WTPropertyVetoException ie) {
			throw new WTException(ie);
		}
	}

	/*
	 * Go through all the groups which have the refresh flag set, and recalculate the members
	 * of the objects which have those groups.
	 */
	public static StatusInfo processRefreshGroups() throws WTException {
		return service._processRefreshGroups();
	}

	private StatusInfo _processRefreshGroups() throws WTException {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("In _processRefreshGroups");
		// Look up all the container teams flagged for refresh
		QuerySpec QTeamGroups = new QuerySpec();
		int refreshIndex = QTeamGroups.appendClassList(wt.inf.team.ContainerTeam.class, false);
		QTeamGroups.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", refreshIndex, false);
		SearchCondition scRefre = new SearchCondition(ContainerTeam.class, "refreshGroups", "TRUE");
		QTeamGroups.appendSearchCondition(scRefre);

		String ctAttName = "containerTeamManagedInfo.containerTeamId.key.id";
		// for these container teams - look up the objects that use them
		QuerySpec QDeps = new QuerySpec();
		QDeps.setAdvancedQueryEnabled(true);
		int depIndex = QDeps.appendClassList(wt.inf.team.ContainerTeamManaged.class, false);
		QDeps.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", depIndex, false);
		QDeps.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", depIndex, false);
		QDeps.appendSelectAttribute(ctAttName, depIndex, false);
		ClassAttribute ctAtts = new ClassAttribute(ContainerTeamManaged.class, ctAttName);
		SubSelectExpression refSub = new SubSelectExpression(QTeamGroups);
		// This selects the managed objects whose container team id is in the set of teams flagged
		// refreshGroups.
		QDeps.appendSearchCondition(new SearchCondition(ctAtts, "IN", refSub));

		// The mark-for-delete access processor filters out objects marked for delete.
		StandardACProcessor processor = new StandardACProcessor(MarkForDeleteAccessController.MARK_FOR_DELETE_ACCESS_CONTROLLER);
		QueryResult qr = PersistenceServerHelper.manager.query(QDeps, processor);
		long ctIDs[] = new long[qr.size()];
		int i = 0;
		while (qr.hasMoreElements()) {
			// Columns come back in the order they were appended: [0] object id, [1] class name,
			// [2] team id. The numeric columns arrive as BigDecimal.
			Object ahRes[] = (Object[]) qr.nextElement();
			String ctClass = (String) ahRes[1];
			long ctOid = ((BigDecimal) ahRes[0]).longValue();
			try {
				Class objectClass = Class.forName(ctClass);
				recomputeMembership(ObjectIdentifier.newObjectIdentifier(objectClass, ctOid), null, null);
			} catch (ClassNotFoundException e) {
				// One unloadable class name aborts the whole run, including any later rows.
				throw new WTException(e);
			}
			ctIDs[i++] = ((BigDecimal) ahRes[2]).longValue();

		}

		// Group refresh always reschedules daily.
		Timestamp next = calculateScheduleTime(REFRESH_GROUPS_QUEUE_TIME, -1);
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("ContainerTeam.recomputeAllCtmedObjects should run again at " + next);

		StatusInfo si = StatusInfo.newStatusInfo("RESCHEDULE");
		try {
			si.setRescheduleTime(next);
			return si;
		} catch (WTPropertyVetoException ie) {
			throw new WTException(ie);
		}
	}

	/**
	 * Parses "hh:mm:AM|PM", for example "02:30:PM". Any parse failure falls back to "01:00:AM": a
	 * bad hour, minute or suffix, a missing token, or a null time. The fallback is itself valid,
	 * so the recursion ends after one step. A dayToRun of -1 means daily; any other value is a
	 * Calendar DAY_OF_WEEK and means weekly.
	 */
	private Timestamp calculateScheduleTime(String time, int dayToRun) {
		long next = 0;
		try {
			StringTokenizer st = new StringTokenizer(time, ":");

			int hr = Integer.valueOf(st.nextToken()).intValue();
			int min = Integer.valueOf(st.nextToken()).intValue();
			String AmPm = st.nextToken();

			if (hr > 12 || min > 60 || (!AmPm.equalsIgnoreCase("AM") && !AmPm.equalsIgnoreCase("PM"))) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Schedule time is not in the proper format.  Setting schedule time to default");
				return calculateScheduleTime("01:00:AM", dayToRun);
			}
			int ap = 1;
			if (AmPm.equalsIgnoreCase("AM"))
				ap = 0;

			GregorianCalendar gc = new GregorianCalendar(WTContext.getContext().getTimeZone(), WTContext.getContext().getLocale());
			// This moves the date to that weekday within the current week, which may be earlier
			// than today; the check below then adds a week.
			if (dayToRun != -1)
				gc.set(GregorianCalendar.DAY_OF_WEEK, dayToRun);
			gc.set(GregorianCalendar.SECOND, 0);
			gc.set(GregorianCalendar.MINUTE, min);
			gc.set(GregorianCalendar.HOUR, hr);
			gc.set(GregorianCalendar.AM_PM, ap);
			next = gc.getTimeInMillis();

			// The calendar starts at the current moment, so a computed time already in the past is
			// pushed forward by one period. Daily example: at 16:00, "02:30:PM" gives today 14:30,
			// which has passed, so the result is tomorrow 14:30.
			if (next < System.currentTimeMillis()) {
				if (dayToRun == -1)
					next = next + (24 * 60 * 60 * 1000);
				else
					next = next + (7 * 24 * 60 * 60 * 1000);
			}

		} catch (Exception e) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Schedule time is not in the proper format.  Setting schedule time to default");
			return calculateScheduleTime("01:00:AM", dayToRun);
		}

		return new Timestamp(next);
	}

	private void fixInternalOrgGroups(WTUser wtuser, ContainerTeamManaged wptm) throws WTException {

		if (!ContainerTeamHelper.useOrgGroups()) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("   skipping fixInternalOrgGroups for: " + " user = " + wtuser.getName() + ", " + "container: " + wptm.getName());
			return;
		}

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("=> fixInternalOrgGroups: " + " user = " + wtuser.getName() + ", container: " + wptm.getName());

		WTOrganization wto = getOrganization(wtuser);

		/* get the name of the user's organization or use an empty string */

		String wptoName = ""; /* empty string is not equal to anything */
		if (wto != null) {
			wptoName = wto.getName();
		}

		boolean present = false;
		// cycle through the organization groups, add or remove the user as necessary
		WTOrganization oldOrg = null;
		// The user's previous organization is known only inside a transaction whose context holds
		// the OLD_ORGANIZATION_OF_USER map.
		if (Transaction.getCurrentTransaction() != null) {
			WTKeyedMap userOldOrgMap2 = (WTKeyedMap) Transaction.getInContext(StandardOrganizationServicesManager.OLD_ORGANIZATION_OF_USER, false, false);
			if (userOldOrgMap2 != null) {
				oldOrg = (WTOrganization) userOldOrgMap2.get(wtuser);
			}
		}

		Enumeration ctOrgGroups = findContainerTeamGroups(wptm, "orgs");

		while (ctOrgGroups.hasMoreElements()) {
			WTGroup wptg = (WTGroup) ctOrgGroups.nextElement();
			WTOrganization groupOrg = OrganizationServicesHelper.manager.getOrganization(ContainerTeamHelper.getDisplayName(wptg),
					WTContainerHelper.service.getExchangeContainer().getContextProvider());

			String groupName = ContainerTeamHelper.getDisplayName(wptg);
			// Org groups are matched by display name against the organization name.
			if (groupName.equals(wptoName)) {
				present = true;
				addUserToOrgGroup(wtuser, groupOrg, wptm, wptg);
			}
			/* otherwise remove the user from the old organization's group,
				 * or from any other group when the old organization is unknown */
			else if (oldOrg == null || groupName.equals(oldOrg.getName())) {
				removeUserFromOrgGroup(wtuser, groupOrg, wptm, wptg);
			}
		}

		// If no existing group matched, the group named by getOrgGroupName is created or fetched
		// in the container team, and the user is added to it.
		if (wto != null && !present) { /* check if group exists, if not then create it and  add user to it */

			String groupName = getOrgGroupName(wto);

			WTGroup wtg = createAndOrGetGroup(getContainerTeam(wptm), "orgs", groupName);
			addUserToOrgGroup(wtuser, wto, wptm, wtg);

		}

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("   fixInternalOrgGroups - OUT");
	}
	
}
