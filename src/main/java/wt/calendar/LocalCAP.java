/*
 * Stores and reads per-principal calendars and their day components through the persistence layer,
 * around one shared system calendar that marks the configured non-working weekdays. Calendars are
 * found by owner, created on demand and cached under start/end/id keys. Components are fetched
 * through a de-duplicating sub-select and cached the same way, and each update or delete evicts
 * the calendar's cache entries after commit. Client times are shifted into server time by the
 * server's raw zone offset minus the client offset before any lookup or insert. Range methods cut
 * an interval into granularity slices and call the single-slice methods once per slice, after a
 * check against a date window fixed from configuration. System-calendar days are either stored
 * ahead by the fill methods or, in calculate-defaults mode, computed in memory.
 */
package wt.calendar;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import wt.admin.AdministrativeDomainHelper;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.org.OrganizationServicesHelper;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.OwnershipHelper;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.query.AttributeRange;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Implements the calendar access protocol against the local database; externalizes only a version
 * number, because all state it works with is static or stored in the database.
 */
public class LocalCAP implements CalendarAccessProtocol,
        Externalizable {
    private static final String RESOURCE = "wt.calendar.calendarResource";
    /**
     * Used as the class name in the InvalidClassException raised for an unknown stream version.
     */
    private static final String CLASSNAME = LocalCAP.class.getName();
    static final long serialVersionUID = 1;
    /**
     * Written by writeExternal as the only datum; when it comes back on read, nothing further is
     * read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * Stream version still accepted on read; such a stream carries no further data, and when it
     * comes through the persistence layer's stream the stored blob is flagged for rewrite.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -8835716519286080703L;
    /**
     * Shared across all instances and filled lazily: createCalendar, deleteComponent,
     * deleteComponents and calcComponents assign it from getSystemCalendar the first time they
     * find it null, and nothing here clears it.
     */
    public static WTCalendar system_calendar;
    /**
     * Switches on the IN/OUT trace lines; DEBUG adds further detail on top of it at levels above
     * 0, 1 and 2.
     */
    protected static boolean VERBOSE = false;
    protected static int DEBUG = 0;
    /**
     * Stays true until getSystemCalendar has found or built a system calendar; while true,
     * getSystemCalendar queries again instead of returning the shared instance.
     */
    protected static boolean initSysCal = true;
    /**
     * Read from wt.method.timezone but only printed by printInterestingInfo; every time shift in
     * this class uses MSTZ_OFFSET instead.
     */
    protected static String MS_TIMEZONE = null;
    /**
     * The JVM default time zone, taken from TimeZone.getDefault rather than from the configured
     * name above.
     */
    protected static TimeZone MSTZ = null;
    /**
     * Raw offset in milliseconds, so daylight saving never enters the client-to-server shift
     * computed as MSTZ_OFFSET minus the client offset.
     */
    protected static int MSTZ_OFFSET = 0;
    /**
     * Number of years added to and taken from the current year to form the allowed window;
     * getDelta parses it on every use.
     */
    protected static String DELTA = null;
    /**
     * When true, an out-of-window date prints DELTA_ERROR instead of throwing; the update and
     * range methods then also pull the end date back to the window's maximum, while
     * createComponent keeps the date as given.
     */
    protected static boolean PROM_MODE = false;
    /**
     * Upper and lower ends of the allowed window in milliseconds; calculateMaxCalDate and
     * calculateMinCalDate overwrite them each time they run.
     */
    protected static long CAL_UB = 0;
    protected static long CAL_LB = 0;
    /**
     * When true, the system calendar's non-working days are computed by calcComponents instead of
     * stored, so initSystemCalendar and deleteComponent(s) leave the system calendar's rows alone,
     * and the working-day updateComponent only reads, for any calendar.
     */
    public static boolean CALC_DEFAULTS;
    /**
     * Comma-separated Calendar.DAY_OF_WEEK numbers (1 is Sunday, 7 is Saturday) read once at class
     * load; only calcComponents uses this copy, while the two fill methods read the property
     * again.
     */
    private static String NON_WORK_DAYS_OF_THE_WEEK = "";
    /**
     * Banner thrown, or printed in promiscuous mode, whenever a start or end date falls outside
     * CAL_LB..CAL_UB.
     */
    protected static String DELTA_ERROR;
    static {
        DELTA_ERROR = "\n\n\n" + ">>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<" + "\n" +
                ">              !!!Warning!!!              <" + "\n" +
                "> The Calendar's LocalCAP has received a  <" + "\n" +
                "> start_date end_date that is out of      <" + "\n" +
                "> range.  To correct this error, please   <" + "\n" +
                "> check and modify your process, project, <" + "\n" +
                "> plan, etc. start, end, and deadline     <" + "\n" +
                "> dates.  Alternatively, check value of   <" + "\n" +
                "> the wt.calendar.delta entry in your     <" + "\n" +
                "> wt.properties file.  The default value  <" + "\n" +
                "> is 10.  Valid values are 1 to 100,      <" + "\n" +
                "> inclusive.                              <" + "\n" +
                ">>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<" + "\n\n\n\n";
        // Any failure in this block is rethrown as ExceptionInInitializerError, which leaves the
        // class unusable for the rest of the JVM's life.
        try {
            WTProperties props = WTProperties.getLocalProperties();
            VERBOSE = props.getProperty(
                    "wt.calendar.cap.verbose", false);
            DEBUG = props.getProperty("wt.calendar.debug", 0);
            MS_TIMEZONE = props.getProperty("wt.method.timezone", "GMT");
            DELTA = props.getProperty("wt.calendar.delta", "10");
            PROM_MODE = props.getProperty("wt.calendar.promiscuousMode", false);
            MSTZ = TimeZone.getDefault();
            MSTZ_OFFSET = MSTZ.getRawOffset();
            // Both calls also assign CAL_UB and CAL_LB themselves and parse DELTA, which is why
            // DELTA is read above first; a non-numeric delta makes them throw and so fails class
            // loading.
            CAL_UB = calculateMaxCalDate();
            CAL_LB = calculateMinCalDate();
            CALC_DEFAULTS = props.getProperty("wt.calendar.calculateDefaults", false);
            // The default 1,7 marks Sunday and Saturday as non-working.
            NON_WORK_DAYS_OF_THE_WEEK = props.getProperty(
                    "wt.calendar.nonWorkDaysOfTheWeek", "1,7");
        } catch (Throwable ex) {
            System.err.println("Error getting system calendar.");
            ex.printStackTrace(System.err);
            throw new ExceptionInInitializerError(ex);
        }
    }
    /**
     * Only the version long is written; everything else lives in static fields and the database.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }
    public void readExternal(ObjectInput input) throws IOException,
            ClassNotFoundException {
        // The first long decides the format, and readVersion must consume whatever follows it for
        // that format.
        long readSerialVersionUID = input.readLong();
        readVersion(this, input, readSerialVersionUID, false, false);
    }
    /**
     * Dispatches on the version read: the current version goes to readVersion957977401221134810L,
     * any other value to readOldVersion, which throws unless it is the old format.
     */
    protected boolean readVersion(LocalCAP localCAP, ObjectInput input,
                                  long readSerialVersionUID, boolean oldForm,
                                  boolean skipHeader) throws IOException, ClassNotFoundException {
        boolean result = true;
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            result = readVersion957977401221134810L(input,
                    readSerialVersionUID, skipHeader);
        } else {
            result = readOldVersion(input, readSerialVersionUID, oldForm,
                    skipHeader);
            // Reading the old format from the persistence layer's own stream asks EvolvableHelper
            // to request a rewrite of the stored blob.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return result;
    }
    private boolean readOldVersion(ObjectInput input,
                                   long readSerialVersionUID, boolean oldForm,
                                   boolean skipHeader) throws IOException, ClassNotFoundException {
        boolean result = true;
        // The old format has nothing after the version, so there is nothing more to read.
        if (readSerialVersionUID == OLD_FORMAT_VERSION_UID) {
            return result;
        } else {
            // Any other version is incompatible; the message carries both the stream value and the
            // local value.
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible:"
                            + " stream classdesc " + "externalizationVersionUID="
                            + readSerialVersionUID + " local class "
                            + "externalizationVersionUID="
                            + EXTERNALIZATION_VERSION_UID);
        }
    }
    /**
     * Returns the principal's stored calendar if the owner query finds one, otherwise creates one
     * from the owner and the system calendar inside its own transaction. Synchronized on this
     * instance, so two calls on the same LocalCAP cannot both find no calendar and both create
     * one; calls through different instances are not ordered by this lock.
     */
    public synchronized WTCalendar createCalendar(WTPrincipalReference pRef,
                                                  long start_time_
            , long end_time_, int offset) throws CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.createCalendar - IN: " +
                    pRef.getName());
        }
        WTCalendar calendar = null;
        // The system calendar is fetched before the lookup because a new calendar is built from
        // it.
        if (system_calendar == null) {
            if (VERBOSE) {
                System.out.println(
                        "LocalCAP.createCalendar - system_calendar was null ");
            }
            system_calendar = getSystemCalendar();
        }
        QueryResult result = null;
        try {
            // The owner query can match more than one calendar; the loop below keeps the last one
            // the result returns.
            QuerySpec qs = buildOwnerQuery((WTPrincipal) pRef.getObject());
            result = PersistenceServerHelper.manager.query(qs);
        } catch (WTException wte) {
            if (VERBOSE) {
                wte.printStackTrace();
            }
            throw new CalendarException(wte);
        }
        while (result.hasMoreElements()) {
            calendar = (WTCalendar) result.nextElement();
        }
        if (calendar != null) {
            if (VERBOSE) {
                System.out.println(
                        "LocalCAP.createCalendar - Requested calendar is already present in db, returning.");
            }
            return calendar;
        } else {
            // txn is set to null only after commit, so the finally block rolls back exactly when
            // creation or commit failed.
            Transaction txn = new Transaction();
            try {
                if (VERBOSE) {
                    System.out.println(
                            "LocalCAP.createCalendar - creating new calendar for " +
                                    pRef.getName());
                }
                txn.start();
                calendar = WTCalendar.newWTCalendar(pRef, system_calendar);
                txn.commit();
                txn = null;
                if (VERBOSE) {
                    System.out.println("LocalCAP.createCalendar - OUT: " +
                            pRef.getName());
                }
            } catch (WTException wte) {
                if (VERBOSE) {
                    wte.printStackTrace();
                }
                throw new CalendarException(wte);
            } finally {
                if (txn != null) {
                    txn.rollback();
                }
            }
            return calendar;
        }
    }
    /**
     * Cache-first lookup keyed on start, end and the principal's object id, so the readCalendar(0,
     * ref, 0, 0, ...) calls in the update and delete methods always hit the same entry. On a miss
     * it queries by owner and falls back to createCalendar, then caches whatever calendar it ends
     * with.
     */
    public WTCalendar readCalendar(int access,
                                   WTPrincipalReference pRef_,
                                   long start_time_
            , long end_time_, int client_tz_offset) throws
            CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.readCalendar - IN: pRef. = " +
                    ((WTPrincipal) pRef_.getObject()).getName());
        }
        WTCalendar calendar = null;
        Vector caldayVect = new Vector();
        QueryResult result = null;
        WTPrincipal principal = (WTPrincipal) pRef_.getObject();
        WTCalendarCache cache = WTCalendarCacheManager.getWTCalendarCache();
        // The CALENDAR kind keeps this entry apart from CALENDAR_COMPONENTS entries built from the
        // same start, end and id numbers.
        StartEndKey key = new StartEndKey(start_time_, end_time_,
                ((ObjectIdentifier) pRef_.getKey()).getId(), StartEndKey.CALENDAR);
        try {
            calendar = (WTCalendar) cache.get(key);
            if (calendar != null) {
                return calendar;
            }
            QuerySpec qs = buildOwnerQuery(principal);
            result = PersistenceServerHelper.manager.query(qs);
        } catch (WTException wte) {
            if (VERBOSE) {
                wte.printStackTrace();
            }
            throw new CalendarException(wte);
        }
        // If the owner has several calendars, the last one returned wins.
        while (result.hasMoreElements()) {
            calendar = (WTCalendar) result.nextElement();
        }
        if (calendar == null) {
            // A missing calendar is created rather than reported; createCalendar runs the owner
            // query again before it creates.
            calendar = createCalendar(pRef_, start_time_, end_time_, client_tz_offset);
        }
        if (cache != null) {
            cache.put(key, calendar);
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.readCalendar - OUT");
        }
        return calendar;
    }
    /**
     * Sets or clears indefinite delegation on a principal's calendar in one transaction. A
     * non-null delegate stores offday shifted from client to server time; a null delegate clears
     * both the delegate and its date. The system calendar owner is skipped and null is returned
     * for it.
     */
    public WTCalendar updateCalendar(WTPrincipalReference pRef,
                                     WTPrincipalReference delegate,
                                     long offday, int tz_off) throws CalendarException {
        int return_val = 1;
        java.sql.Timestamp d_stamp = null;
        if (VERBOSE) {
            System.out.println("LocalCAP.updateCalendar - IN: " +
                    pRef.getName());
        }
        WTCalendar calendar = null;
        // Example: a server raw offset of 0 and a client offset of -18,000,000 give diff
        // 18,000,000, so the stored date is offday minus five hours.
        int diff = this.MSTZ_OFFSET - tz_off;
        // Compares references by identity, so only the exact SYS_CAL_OWNER object is skipped; an
        // equal but separate reference is processed.
        if (pRef != WTCalendar.SYS_CAL_OWNER) {
            Transaction txn = new Transaction();
            try {
                txn.start();
                // Going through readCalendar means a principal without a calendar gets one created
                // first.
                calendar = readCalendar(0, pRef, 0, 0, tz_off);
                calendar.setDelegateIndefinitelyPRef(delegate);
                if (delegate != null) {
                    calendar.setDelegateIndefinitelyDate(new Timestamp(offday - diff));
                } else {
                    calendar.setDelegateIndefinitelyDate(d_stamp);
                }
                PersistenceServerHelper.manager.update(calendar);
                txn.commit();
                txn = null;
                if (VERBOSE) {
                    System.out.println("LocalCAP.updateCalendar - OUT: " +
                            pRef.getName());
                }
            } catch (WTPropertyVetoException pve) {
                throw new CalendarException(pve);
            } catch (WTException wte) {
                throw new CalendarException(wte);
            } finally {
                // Rollback happens only when commit was not reached; the cache entry is evicted
                // only after a successful commit, so a failed update leaves it as it was.
                if (txn != null) {
                    txn.rollback();
                    return_val = 0;
                } else {
                    try {
                        removeFromCache(calendar);
                    } catch (WTException wte) {
                        throw new CalendarException(wte);
                    }
                }
            }
        }
        return calendar;
    }
    /**
     * Removes the principal's calendar in one transaction and evicts it from the cache; for the
     * system calendar owner nothing happens and true is returned. Because readCalendar runs first,
     * a principal without a calendar gets one created and then removed.
     */
    public boolean deleteCalendar(WTPrincipalReference ref, int tz_off) throws
            CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.deleteCalendar - IN: " +
                    ref.getName());
        }
        boolean return_val = true;
        WTCalendar calendar = null;
        if (ref != WTCalendar.SYS_CAL_OWNER) {
            Transaction txn = new Transaction();
            try {
                try {
                    txn.start();
                    calendar = readCalendar(0, ref, 0, 0, tz_off);
                    PersistenceServerHelper.manager.remove(calendar);
                    txn.commit();
                    txn = null;
                    if (VERBOSE) {
                        System.out.println(
                                "LocalCAP.deleteCalendar - OUT: " + ref.getName());
                    }
                } catch (WTException wte) {
                    throw new CalendarException(wte);
                }
            } finally {
                // On failure the transaction is rolled back before the CalendarException leaves
                // the method; cache eviction only follows a commit.
                if (txn != null) {
                    txn.rollback();
                    return_val = false;
                } else {
                    try {
                        removeFromCache(calendar);
                    } catch (WTException wte) {
                        throw new CalendarException(wte);
                    }
                }
            }
        }
        return return_val;
    }
    /**
     * Returns the component readComponent finds for the exact slice, unchanged even if
     * working_day_ or pRef differ; otherwise inserts a new component and its link to the calendar
     * in one transaction. The dates arrive as client times and are shifted to server time before
     * they are stored.
     */
    public CalendarComponent createComponent(WTCalendar calendar,
                                             long start_date_,
                                             long end_date_,
                                             WTPrincipalReference pRef,
                                             boolean working_day_,
                                             int clientTZOffset) throws
            CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.createComponent - IN: " +
                    start_date_ + " :: " + end_date_ + " :: " + clientTZOffset);
        }
        // Unlike the update methods, promiscuous mode here only prints the warning and keeps the
        // original end date.
        if (start_date_ < CAL_LB || end_date_ > CAL_UB) {
            if (!PROM_MODE) {
                throw new CalendarException(DELTA_ERROR);
            } else {
                System.out.println(DELTA_ERROR);
            }
        }
        CalendarComponent comp = null;
        Timestamp s_stamp = null;
        Timestamp e_stamp = null;
        // readComponent applies the same shift, so the lookup and the stored dates use identical
        // server-time values.
        int diff = this.MSTZ_OFFSET - clientTZOffset;
        Transaction txn = new Transaction();
        // When a component already exists, the transaction is never started and the try block with
        // its finally is not entered.
        if ((comp = readComponent(calendar, start_date_, end_date_,
                clientTZOffset)) == null) {
            try {
                txn.start();
                if (VERBOSE && DEBUG > 0) {
                    System.out.println("--- createComponent ---");
                    System.out.println("MS Timezone: " + MSTZ_OFFSET);
                    System.out.println("MS Timezone: " + clientTZOffset);
                    System.out.println();
                }
                s_stamp = new Timestamp(start_date_ - diff);
                e_stamp = new Timestamp(end_date_ - diff);
                comp = CalendarComponent.newCalendarComponent();
                comp.setStart_date(s_stamp);
                comp.setEnd_date(e_stamp);
                comp.checkStartEnd();
                comp.setWorkingDay(working_day_);
                comp.setDelegate(pRef);
                PersistenceServerHelper.manager.insert(comp);
                // The link ties the component to the calendar; getComponent and getAllComponents
                // reach components only by navigating this link from the calendar.
                PersistenceServerHelper.manager.insert(ComponentLink.newComponentLink(
                        comp, calendar));
                txn.commit();
                txn = null;
                if (VERBOSE) {
                    System.out.println("LocalCAP.createComponent - OUT");
                }
            } catch (WTPropertyVetoException pve) {
                throw new CalendarException(pve);
            } catch (WTException wte) {
                throw new CalendarException(wte);
            } finally {
                if (txn != null) {
                    txn.rollback();
                }
            }
        }
        return comp;
    }
    /**
     * Looks up a single component for the slice after shifting both client times by MSTZ_OFFSET
     * minus tz_off. A WTException is printed and swallowed, so callers see null and treat the
     * slice as absent, which makes the create paths insert a new one.
     */
    public CalendarComponent readComponent(WTCalendar calendar,
                                           long l_start_time,
                                           long l_end_time,
                                           int tz_off) throws
            CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.readComponent - IN");
            if (DEBUG > 0) {
                System.out.println("                  : " +
                        new Timestamp(l_start_time) + " :: " + new Timestamp(
                        l_end_time) + " :: " + tz_off);
            }
        }
        Enumeration result = null;
        CalendarComponent group_component = null;
        int diff = this.MSTZ_OFFSET - tz_off;
        try {
            if (VERBOSE && DEBUG > 0) {
                System.out.println("--- readComponent -558- ---");
                System.out.println("Client: " +
                        calendar.getOwnership().getOwner().getName());
                System.out.println("Client Timezone: " + tz_off);
                System.out.println();
            }
            // Example: with a server offset of 0 and tz_off 3,600,000, diff is -3,600,000, so both
            // bounds move one hour later before the query.
            result = getComponent(calendar, l_start_time - diff,
                    l_end_time - diff);
        } catch (WTException wte) {
            wte.printStackTrace();
        }
        // Only the first element of getComponent's start_date ordering is returned; an empty or
        // failed lookup yields null.
        if (result != null && result.hasMoreElements()) {
            group_component = (CalendarComponent) result.nextElement();
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.readComponent - OUT");
        }
        return group_component;
    }
    /**
     * Sets delegate and working flag on the slice's component, creating it when absent, and evicts
     * the calendar from the cache after commit. WTException and WTPropertyVetoException are
     * rethrown as a CalendarException without the cause.
     */
    public CalendarComponent updateComponent(WTCalendar sr_calendar,
                                             long start,
                                             long end,
                                             WTPrincipalReference delegate_,
                                             boolean workingDay_,
                                             int tz_offset) throws
            CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.updateComponent - in: " +
                    start + " :: " + end);
        }
        if (start < CAL_LB || end > CAL_UB) {
            if (!PROM_MODE) {
                throw new CalendarException(DELTA_ERROR);
            } else {
                System.out.println(DELTA_ERROR);
                // calculateMaxCalDate also reassigns CAL_UB as a side effect; the start date is
                // left as given.
                end = calculateMaxCalDate();
            }
        }
        WTCalendar sys_calendar = null;
        CalendarComponent comp = null;
        Transaction txn = new Transaction();
        try {
            txn.start();
            // readComponent and createComponent both run inside this transaction; createComponent
            // starts a Transaction object of its own as well.
            comp = readComponent(sr_calendar, start, end, tz_offset);
            if (comp == null) {
                if (VERBOSE) {
                    System.out.println(
                            "updateComponent::readComponent counldn't be found...creating: ");
                }
                // A newly created component already carries the delegate and working flag, so no
                // update call follows.
                comp = createComponent(sr_calendar, start, end, delegate_,
                        workingDay_, tz_offset);
            } else {
                comp.setDelegate(delegate_);
                comp.setWorkingDay(workingDay_);
                PersistenceServerHelper.manager.update(comp);
            }
            txn.commit();
            txn = null;
            if (VERBOSE) {
                System.out.println("LocalCAP.updateComponent - OUT");
            }
        } catch (WTPropertyVetoException pve) {
            throw new CalendarException();
        } catch (WTException wte) {
            throw new CalendarException();
        } finally {
            if (txn != null) {
                txn.rollback();
            } else {
                try {
                    removeFromCache(sr_calendar);
                } catch (WTException wte) {
                    throw new CalendarException(wte);
                }
            }
        }
        return comp;
    }
    /**
     * Working-flag-only update. In calculate-defaults mode it only reads and may return null,
     * never writing or evicting. Otherwise a new component gets a null delegate, and an existing
     * component keeps its delegate while its working flag changes.
     */
    public CalendarComponent updateComponent(WTCalendar sr_calendar, long stmstart,
                                             long stmend, boolean working_day,
                                             int tz_offset) throws CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.updateComponent - IN: " +
                    stmstart + " :: " + stmend + " :: " + tz_offset);
        }
        if (stmstart < CAL_LB || stmend > CAL_UB) {
            if (!PROM_MODE) {
                throw new CalendarException(DELTA_ERROR);
            } else {
                System.out.println(DELTA_ERROR);
                stmend = calculateMaxCalDate();
            }
        }
        WTCalendar sys_calendar = null;
        CalendarComponent comp = null;
        // No transaction is opened in this mode because nothing is written.
        if (CALC_DEFAULTS) {
            comp = readComponent(sr_calendar, stmstart, stmend, tz_offset);
        } else {
            Transaction txn = new Transaction();
            try {
                txn.start();
                comp = readComponent(sr_calendar, stmstart, stmend, tz_offset);
                if (comp == null) {
                    if (VERBOSE) {
                        System.out.println(
                                "updateComponent::readComponent counldn't be found...creating: ");
                    }
                    comp = createComponent(sr_calendar, stmstart, stmend, null,
                            working_day, tz_offset);
                } else {
                    comp.setWorkingDay(working_day);
                    PersistenceServerHelper.manager.update(comp);
                }
                txn.commit();
                txn = null;
                if (VERBOSE) {
                    System.out.println("LocalCAP.updateComponent - OUT");
                }
            } catch (WTPropertyVetoException pve) {
                throw new CalendarException();
            } catch (WTException wte) {
                throw new CalendarException();
            } finally {
                if (txn != null) {
                    txn.rollback();
                } else {
                    try {
                        removeFromCache(sr_calendar);
                    } catch (WTException wte) {
                        throw new CalendarException(wte);
                    }
                }
            }
        }
        return comp;
    }
    /**
     * Delegate-only update. A new component takes its working flag from the system calendar's
     * component for the same slice, defaulting to working when none exists, since the system fill
     * methods store only non-working days. An existing component keeps its working flag and only
     * its delegate changes.
     */
    public CalendarComponent updateComponent(WTCalendar st_calendar, long begin_time,
                                             long end_time,
                                             WTPrincipalReference pRef,
                                             int tz_off) throws
            CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.updateComponent - OUT: " +
                    begin_time + " :: " + end_time);
        }
        if (begin_time < CAL_LB || end_time > CAL_UB) {
            if (!PROM_MODE) {
                throw new CalendarException(DELTA_ERROR);
            } else {
                System.out.println(DELTA_ERROR);
                end_time = calculateMaxCalDate();
            }
        }
        WTCalendar system = null;
        WTCalendar update_cal = null;
        CalendarComponent sr_calday = null;
        CalendarComponent ref_calday = null;
        boolean get_outta_here = true;
        Transaction txn = new Transaction();
        try {
            txn.start();
            // The system calendar is read through readCalendar and its cache; readCalendar calls
            // getObject on SYS_CAL_OWNER, so that reference has to be set before this runs.
            system = readCalendar(0, WTCalendar.SYS_CAL_OWNER, 0, 0, tz_off);
            sr_calday = readComponent(st_calendar, begin_time, end_time, tz_off);
            ref_calday = readComponent(system, begin_time, end_time, tz_off);
            // With no system component for the slice, get_outta_here stays true, which means a
            // working day.
            if (ref_calday != null) {
                get_outta_here = ref_calday.isWorkingDay();
            }
            if (sr_calday == null) {
                if (VERBOSE) {
                    System.out.println(
                            "updateComponent::readComponent counldn't be found...creating: ");
                }
                sr_calday = createComponent(st_calendar, begin_time, end_time,
                        pRef, get_outta_here, tz_off);
            } else {
                sr_calday.setDelegate(pRef);
                PersistenceServerHelper.manager.update(sr_calday);
            }
            txn.commit();
            txn = null;
            if (VERBOSE) {
                System.out.println("LocalCAP.updateComponent - OUT");
            }
        } catch (WTPropertyVetoException pve) {
            throw new CalendarException();
        } catch (WTException wte) {
            throw new CalendarException();
        } finally {
            if (txn != null) {
                txn.rollback();
            } else {
                try {
                    removeFromCache(st_calendar);
                } catch (WTException wte) {
                    throw new CalendarException(wte);
                }
            }
        }
        return sr_calday;
    }
    /**
     * Removes the first component found for the slice, or nothing if none is found, and returns
     * true once committed; a miss is not an error. The system calendar is skipped in
     * calculate-defaults mode, where its days come from calcComponents instead of stored rows.
     */
    public boolean deleteComponent(WTCalendar calendar, long l_start_time,
                                   long l_end_time, int tz_off) throws
            CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.deleteComponent - IN: " +
                    l_start_time + " :: " + l_end_time);
        }
        int count = 0;
        boolean rval = true;
        CalendarComponent component = null;
        if (system_calendar == null) {
            system_calendar = getSystemCalendar();
        }
        // Both conditions must hold to skip; any other calendar, and the system calendar outside
        // that mode, is processed.
        if (!(CALC_DEFAULTS && calendar.equals(system_calendar))) {
            Transaction txn = new Transaction();
            try {
                try {
                    txn.start();
                    component = readComponent(calendar, l_start_time, l_end_time,
                            tz_off);
                    if (component == null) {
                        if (VERBOSE) {
                            System.out.println(
                                    "deleteComponent::readComponent counldn't be found...nothing to delete!");
                        }
                    } else {
                        PersistenceServerHelper.manager.remove(component);
                    }
                    txn.commit();
                    txn = null;
                } catch (WTException wte) {
                    throw new CalendarException();
                }
                if (VERBOSE) {
                    System.out.println(
                            "LocalCAP.deleteComponent - OUT, count: " + count);
                }
            } finally {
                if (txn != null) {
                    rval = false;
                    txn.rollback();
                } else {
                    try {
                        removeFromCache(calendar);
                    } catch (WTException wte) {
                        throw new CalendarException(wte);
                    }
                }
            }
        }
        return rval;
    }
    /**
     * Creates one component per granularity slice of the range with the same delegate and working
     * flag, returning them in slice order. Slices that already exist come back as stored, because
     * createComponent returns an existing slice unchanged.
     */
    public Vector createComponents(WTCalendar calendar, long begin_time,
                                   long end_time, WTPrincipalReference reference,
                                   boolean working_day, int tz_offset) throws
            CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.createComponents - in: " +
                    begin_time + " :: " + end_time + " :: " + tz_offset);
        }
        if (begin_time < CAL_LB || end_time > CAL_UB) {
            if (!PROM_MODE) {
                throw new CalendarException(DELTA_ERROR);
            } else {
                System.out.println(DELTA_ERROR);
                end_time = calculateMaxCalDate();
            }
        }
        int count = 0;
        // Integer division drops any remainder: a range of 2.5 granularities gives 2 slices, and a
        // range shorter than one granularity gives none. A granularity of zero throws
        // ArithmeticException.
        int units = (int) ((end_time - begin_time) /
                calendar.getAllowedGranularity());
        Vector ro_vect = new Vector(units);
        // Each new slice starts one second after the previous slice ends. Example with begin 0 and
        // granularity 86,400,000: the slices are 0..86,400,000, 86,401,000..172,801,000 and
        // 172,802,000..259,202,000.
        long gap = 1000L;
        long a_resolution = calendar.getAllowedGranularity();
        long tmp_start = begin_time;
        long tmp_end = tmp_start + a_resolution;
        SearchCondition sc = null;
        // No transaction spans this loop; each slice goes through createComponent on its own.
        for (int i = 0; i < units; i++) {
            ro_vect.addElement(createComponent(calendar, tmp_start, tmp_end,
                    reference, working_day, tz_offset));
            count++;
            tmp_start = tmp_end + gap;
            tmp_end = tmp_start + a_resolution;
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.createComponents - OUT: " + count +
                    " of " + units);
        }
        return ro_vect;
    }
    /**
     * Returns every component linked to the calendar whose start lies in the shifted range,
     * de-duplicated by getComponents; order is whatever the query returns, since getComponents
     * adds no ORDER BY. Null elements are skipped.
     */
    public Vector readComponents(WTCalendar calendar, long l_begin,
                                 long l_end, int tz_off) throws CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.readComponents - IN: " +
                    calendar.getOwnership().getOwner().getName());
            System.out.println("                              " +
                    l_begin + " :: " + l_end);
        }
        Vector ro_vect = new Vector();
        Enumeration result = null;
        // Same client-to-server shift as readComponent; for example, diff 0 leaves both bounds as
        // given.
        int diff = this.MSTZ_OFFSET - tz_off;
        try {
            if (VERBOSE && DEBUG > 1) {
                System.out.println("                         :" +
                        new Timestamp(l_begin) + " :: " + new Timestamp(l_end) +
                        " :: " + diff);
            }
            result = getComponents(calendar, l_begin - diff, l_end - diff);
            while (result.hasMoreElements()) {
                CalendarComponent comp =
                        (CalendarComponent) result.nextElement();
                if (VERBOSE && DEBUG > 0) {
                    System.out.println(comp.toString());
                }
                if (comp != null) {
                    ro_vect.addElement(comp);
                }
            }
            if (VERBOSE && DEBUG > 0) {
                System.out.println(
                        "Got days back from big query? " +
                                (ro_vect.size() > 0 ? "true" : "false"));
            }
        } catch (WTException wte) {
            throw new CalendarException(wte);
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.readComponents - OUT");
        }
        return ro_vect;
    }
    /**
     * Applies delegate and working flag to every granularity slice of the range, using the same
     * slicing and one-second gap as createComponents. Each slice is its own updateComponent call,
     * with its own transaction and cache eviction.
     */
    public Vector updateComponents(WTCalendar st_calendar, long wk_begin,
                                   long wk_end,
                                   WTPrincipalReference delegate_,
                                   boolean working_day_, int tz_off) throws
            CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.updateComponents dw - IN: " +
                    wk_begin + " :: " + wk_end);
        }
        if (wk_begin < CAL_LB || wk_end > CAL_UB) {
            if (!PROM_MODE) {
                throw new CalendarException(DELTA_ERROR);
            } else {
                System.out.println(DELTA_ERROR);
                wk_end = calculateMaxCalDate();
            }
        }
        int count = 0;
        long range = wk_end - wk_begin;
        long a_resolution = st_calendar.getAllowedGranularity();
        // Computed after the window check, so an end date pulled back in promiscuous mode also
        // shortens the slice count.
        int units = (int) ((wk_end - wk_begin) /
                st_calendar.getAllowedGranularity());
        Vector ro_vect = new Vector(units);
        long gap = 1000L;
        long loop_resolution = st_calendar.getAllowedGranularity();
        long tmp_start = wk_begin;
        long tmp_end = tmp_start + loop_resolution;
        CalendarComponent sr_calday = null;
        if (VERBOSE && DEBUG > 0) {
            System.out.println("updateComponent - in: " + wk_begin + " :: " +
                    wk_end);
            System.out.println("  allowedGranularity: " + a_resolution);
            System.out.println("               units: " + units);
            System.out.println("           tmp_start: " + tmp_start);
            System.out.println("             tmp_end: " + tmp_end);
        }
        for (int i = 0; i < units; i++) {
            sr_calday = updateComponent(st_calendar, tmp_start, tmp_end,
                    delegate_, working_day_, tz_off);
            ro_vect.addElement(sr_calday);
            count++;
            if (VERBOSE && DEBUG > 0 && sr_calday != null) {
                System.out.println("updatedComponent - ");
                System.out.println("      start: " +
                        sr_calday.getStart_date());
                System.out.println("        end: " + sr_calday.getEnd_date());
                System.out.println("    working: " +
                        sr_calday.isWorkingDay());
                System.out.println("   delegate: " + sr_calday.getDelegate());
            }
            tmp_start = tmp_end + gap;
            tmp_end = tmp_start + loop_resolution;
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.updateComponents - OUT " + count +
                    " of " + units);
        }
        return ro_vect;
    }
    /**
     * Delegate-only range update: a null delegate deletes each slice's component instead, and only
     * updated slices are collected, so the returned vector is empty in that case.
     */
    public Vector updateComponents(WTCalendar st_calendar, long wk_begin,
                                   long wk_end, WTPrincipalReference delegate_,
                                   int tz_off) throws CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.updateComponents d - IN: " +
                    wk_begin + " :: " + wk_end);
        }
        if (wk_begin < CAL_LB || wk_end > CAL_UB) {
            if (!PROM_MODE) {
                throw new CalendarException(DELTA_ERROR);
            } else {
                System.out.println(DELTA_ERROR);
                wk_end = calculateMaxCalDate();
            }
        }
        int count = 0;
        long range = wk_end - wk_begin;
        long a_resolution = st_calendar.getAllowedGranularity();
        int units = (int) ((wk_end - wk_begin) /
                st_calendar.getAllowedGranularity());
        Vector ro_vect = new Vector(units);
        long gap = 1000L;
        long loop_resolution = st_calendar.getAllowedGranularity();
        long tmp_start = wk_begin;
        long tmp_end = tmp_start + loop_resolution;
        CalendarComponent sr_calday = null;
        StartEndKey key = new StartEndKey(wk_begin, wk_end,
                st_calendar.getPersistInfo().getObjectIdentifier().getId(), StartEndKey.CALENDAR_COMPONENTS);
        if (VERBOSE && DEBUG > 0) {
            System.out.println("updateComponents d - in: " + wk_begin + " :: " + wk_end);
            System.out.println("  allowedGranularity: " + a_resolution);
            System.out.println("               units: " + units);
            System.out.println("           tmp_start: " + tmp_start);
            System.out.println("             tmp_end: " + tmp_end);
        }
        for (int i = 0; i < units; i++) {
            // deleteComponent returns early for the system calendar in calculate-defaults mode, so
            // nothing is deleted there.
            if (delegate_ == null) {
                deleteComponent(st_calendar, tmp_start, tmp_end, tz_off);
            } else {
                sr_calday = updateComponent(st_calendar, tmp_start, tmp_end,
                        delegate_, tz_off);
                ro_vect.addElement(sr_calday);
                count++;
            }
            if (VERBOSE && DEBUG > 0 && sr_calday != null) {
                System.out.println("updatedComponents d - ");
                System.out.println("      start: " +
                        sr_calday.getStart_date());
                System.out.println("        end: " + sr_calday.getEnd_date());
                System.out.println("    working: " +
                        sr_calday.isWorkingDay());
                System.out.println("   delegate: " + sr_calday.getDelegate());
            }
            tmp_start = tmp_end + gap;
            tmp_end = tmp_start + loop_resolution;
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.updateComponents - OUT " +
                    count + " of " + units);
        }
        return ro_vect;
    }
    /**
     * Working-flag-only range update; each slice goes through the working-day updateComponent, so
     * in calculate-defaults mode the vector holds whatever the reads returned, nulls included.
     */
    public Vector updateComponents(WTCalendar st_calendar, long wk_begin,
                                   long wk_end, boolean working_day,
                                   int tz_offset) throws CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.updateComponents - IN: " +
                    wk_begin + " :: " + wk_end + " :: " + tz_offset);
        }
        if (wk_begin < CAL_LB || wk_end > CAL_UB) {
            if (!PROM_MODE) {
                throw new CalendarException(DELTA_ERROR);
            } else {
                System.out.println(DELTA_ERROR);
                wk_end = calculateMaxCalDate();
            }
        }
        int count = 0;
        long range = wk_end - wk_begin;
        long a_resolution = st_calendar.getAllowedGranularity();
        int units = (int) ((wk_end - wk_begin) /
                st_calendar.getAllowedGranularity());
        Vector ro_vect = new Vector(units);
        long gap = 1000L;
        long loop_resolution = st_calendar.getAllowedGranularity();
        long tmp_start = wk_begin;
        long tmp_end = tmp_start + loop_resolution;
        CalendarComponent sr_calday = null;
        if (VERBOSE && DEBUG > 0) {
            System.out.println("updateComponent: " + wk_begin + " :: " +
                    wk_end);
            System.out.println("  allowedGranularity: " + a_resolution);
            System.out.println("               units: " + units);
            System.out.println("           tmp_start: " + tmp_start);
            System.out.println("             tmp_end: " + tmp_end);
        }
        for (int i = 0; i < units; i++) {
            sr_calday = updateComponent(st_calendar, tmp_start, tmp_end,
                    working_day, tz_offset);
            ro_vect.addElement(sr_calday);
            count++;
            if (VERBOSE && DEBUG > 0 && sr_calday != null) {
                System.out.println("updatedComponent:");
                System.out.println("      start: " +
                        sr_calday.getStart_date());
                System.out.println("        end: " + sr_calday.getEnd_date());
                System.out.println("    working: " +
                        sr_calday.isWorkingDay());
                System.out.println("   delegate: " + sr_calday.getDelegate());
            }
            tmp_start = tmp_end + gap;
            tmp_end = tmp_start + loop_resolution;
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.updateComponents - OUT: " + count +
                    " of " + units);
        }
        return ro_vect;
    }
    /**
     * Deletes components of a calendar in one transaction and evicts the calendar from the cache
     * after commit. Start and end both 0 select every linked component regardless of date;
     * otherwise only those readComponents finds in the shifted range. The system calendar in
     * calculate-defaults mode is left alone and true is returned.
     */
    public boolean deleteComponents(WTCalendar calendar, long l_start_time,
                                    long l_end_time, int tz_off) throws
            CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.deleteComponents - IN: " +
                    l_start_time + " :: " + l_end_time);
        }
        int count = 0;
        boolean rval = true;
        CalendarComponent component = null;
        Vector ru_vect = null;
        if (system_calendar == null) {
            system_calendar = getSystemCalendar();
        }
        if (CALC_DEFAULTS && calendar.equals(system_calendar)) {
            return rval;
        }
        Transaction txn = new Transaction();
        try {
            try {
                txn.start();
                // Only both bounds at 0 select everything; a range with just one bound at 0 is
                // treated as a normal range.
                if (l_start_time == 0 && l_end_time == 0) {
                    Enumeration en = getAllComponents(calendar);
                    while (en.hasMoreElements()) {
                        CalendarComponent cal_comp = (CalendarComponent) en.
                                nextElement();
                        PersistenceServerHelper.manager.remove(cal_comp);
                    }
                } else {
                    // readComponents goes through the component cache, so a cached result for this
                    // range decides what gets removed.
                    ru_vect = readComponents(calendar, l_start_time, l_end_time,
                            tz_off);
                    if (ru_vect != null) {
                        count = ru_vect.size();
                    }
                    for (int i = 0; i < count; i++) {
                        CalendarComponent cal_comp =
                                (CalendarComponent) ru_vect.elementAt(i);
                        PersistenceServerHelper.manager.remove(cal_comp);
                    }
                }
                txn.commit();
                txn = null;
                if (VERBOSE) {
                    System.out.println(
                            "LocalCAP.deleteComponent - OUT: " + count);
                }
            } catch (WTException wte) {
                if (VERBOSE) {
                    wte.printStackTrace(System.out);
                }
                throw new CalendarException();
            }
        } finally {
            if (txn != null) {
                rval = false;
                txn.rollback();
            } else {
                try {
                    removeFromCache(calendar);
                } catch (WTException wte) {
                    throw new CalendarException(wte);
                }
            }
        }
        return rval;
    }
    /**
     * The current format has no data after the version long, so nothing more is read.
     */
    private boolean readVersion957977401221134810L(ObjectInput input,
            long readSerialVersionUID, boolean skipHeader
            ) throws IOException, ClassNotFoundException {
        boolean result = true;
        return result;
    }
    /**
     * Navigates from the calendar along the component role of ComponentLink, with no date filter
     * and no cache.
     */
    public Enumeration getAllComponents(WTCalendar calendar) throws WTException {
        return PersistenceServerHelper.manager.expand(calendar, "component",
                ComponentLink.class, true);
    }
    /**
     * Reads the calendar side straight from the link object.
     */
    public WTCalendar getCalendar(ComponentLink comp_link) throws WTException {
        if (VERBOSE) {
            System.out.println(">>>LocalCAP.getCalendar from compLink: " +
                    comp_link);
        }
        return comp_link.getCalendar();
    }
    /**
     * Queries ComponentLink rows whose role A key equals the component's identifier, so the
     * component is the role A side of the link; returns the first link's calendar, or null when
     * the component is not linked.
     */
    public WTCalendar getCalendar(CalendarComponent calComp) throws
            WTException {
        if (VERBOSE) {
            System.out.println(">>>LocalCAP.getCalendar from component: " +
                    calComp);
        }
        long calComp_id = calComp.getPersistInfo().getObjectIdentifier().getId();
        ObjectReference calComp_ref = ObjectReference.newObjectReference(calComp);
        QuerySpec querySpec = new QuerySpec(ComponentLink.class);
        querySpec.appendWhere(new SearchCondition(ComponentLink.class,
                "roleAObjectRef.key", "=", getId((Object) calComp)));
        SearchCondition sc_zeit = null;
        QueryResult aResult = PersistenceServerHelper.manager.query(querySpec);
        if (!aResult.hasMoreElements()) {
            return null;
        }
        ComponentLink compLink = (ComponentLink) aResult.nextElement();
        return compLink.getCalendar();
    }
    /**
     * Returns the calendar's components whose start_date lies in [l_begin, l_end] in server time,
     * ordered by start_date. A sub-select keeps only the lowest id among rows agreeing on start,
     * end, working flag, delegate and update stamp, so exact duplicates collapse to one row.
     * Results are cached per calendar id and range.
     */
    public Enumeration getComponent(WTCalendar calendar, long l_begin,
                                    long l_end) throws WTException {
        QueryResult result = null;
        if (VERBOSE && DEBUG > 0) {
            System.out.println("*-> LocalCAP.getComponent - IN: start - end = " + l_begin + " - " + l_end);
        }
        WTCalendarCache cache = WTCalendarCacheManager.getWTCalendarCache();
        StartEndKey key = new StartEndKey(l_begin, l_end,
                calendar.getPersistInfo().getObjectIdentifier().getId(), StartEndKey.CALENDAR_COMPONENTS);
        result = (QueryResult) cache.get(key);
        if (result != null) {
            if (VERBOSE && DEBUG > 0) {
                System.out.println("*-> LocalCAP.getComponent - OUT: returning" +
                        "from cache.");
            }
            // On a hit the cached result is reset and each caller gets a new QueryResult built on
            // the cached object vector to enumerate.
            result.reset();
            return new QueryResult(result.getObjectVectorIfc()).getEnumeration();
        }
        int[] return_col = {0};
        Timestamp s_stamp = new Timestamp(l_begin);
        Timestamp e_stamp = new Timestamp(l_end);
        // Only a start strictly after the end is rejected; equal bounds are allowed and select
        // rows starting at that instant.
        if (s_stamp.after(e_stamp)) {
            throw new CalendarException("Start date is greater than or equal to End date.");
        }
        QuerySpec subquery = new QuerySpec();
        subquery.appendClassList(CalendarComponent.class, false);
        // MIN of the object id per group picks one representative row; grouping on the update
        // stamp as well keeps rows that differ only in that stamp apart.
        subquery.appendSelect(SQLFunction.newSQLFunction(new String("MIN"),
                new ClassAttribute(CalendarComponent.class,
                        "thePersistInfo.theObjectIdentifier.id")), return_col, true);
        // The range tests start_date only, so a component that starts inside the range is returned
        // even if it ends after l_end.
        subquery.appendWhere(new SearchCondition(CalendarComponent.class,
                "start_date",
                true,
                new AttributeRange(s_stamp, e_stamp)), return_col);
        subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                "start_date"), return_col, false);
        subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                "end_date"), return_col, false);
        subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                "workingDay"), return_col, false);
        subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                "delegate.key.id"), return_col, false);
        subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                "thePersistInfo.updateStamp"), return_col, false);
        QuerySpec st_query = new QuerySpec(CalendarComponent.class,
                ComponentLink.class);
        st_query.setAdvancedQueryEnabled(true);
        // The outer query keeps only the representative ids; expand then narrows them to
        // components linked to this calendar.
        st_query.appendWhere(new SearchCondition(new ClassAttribute(CalendarComponent.class,
                "thePersistInfo.theObjectIdentifier.id"),
                "IN",
                new SubSelectExpression(subquery)),
                return_col);
        st_query.appendOrderBy(new OrderBy(new ClassAttribute(CalendarComponent.class,
                "start_date"), false),
                return_col);
        if (VERBOSE && DEBUG > 0) {
            System.out.println("*-> LocalCAP.getComponent - OUT: stamps, " +
                    " start - end = " + s_stamp + " - " + e_stamp);
        }
        result = PersistenceServerHelper.manager.expand(calendar, "component",
                st_query, true);
        // Empty results are not cached, so a range with no components queries the database on
        // every call.
        if (result != null && result.hasMoreElements()) {
            cache.put(key, result);
            result.reset();
        }
        return result.getEnumeration();
    }
    /**
     * Same query as getComponent without the ordering, under the same cache keys, so whichever of
     * the two runs first for a calendar and range fills the entry the other then reads.
     */
    public Enumeration getComponents(WTCalendar calendar, long l_begin,
                                     long l_end) throws WTException {
        QueryResult result = null;
        if (VERBOSE && DEBUG > 0) {
            System.out.println("*-> LocalCAP.getComponents - IN: start - end = " + l_begin + " - " + l_end);
        }
        WTCalendarCache cache = WTCalendarCacheManager.getWTCalendarCache();
        StartEndKey key = new StartEndKey(l_begin, l_end,
                calendar.getPersistInfo().getObjectIdentifier().getId(), StartEndKey.CALENDAR_COMPONENTS);
        result = (QueryResult) cache.get(key);
        if (result != null) {
            result.reset();
            if (VERBOSE && DEBUG > 0) {
                System.out.println("*-> LocalCAP.getComponents - OUT: returning" +
                        "from cache.");
            }
            return new QueryResult(result.getObjectVectorIfc()).getEnumeration();
        }
        int[] return_col = {0};
        Timestamp s_stamp = new Timestamp(l_begin);
        Timestamp e_stamp = new Timestamp(l_end);
        if (s_stamp.after(e_stamp)) {
            throw new CalendarException("Start date is greater than or equal to End date.");
        }
        QuerySpec subquery = new QuerySpec();
        subquery.appendClassList(CalendarComponent.class, false);
        subquery.appendSelect(SQLFunction.newSQLFunction(new String("MIN"),
                new ClassAttribute(CalendarComponent.class,
                        "thePersistInfo.theObjectIdentifier.id")), return_col, true);
        subquery.appendWhere(new SearchCondition(CalendarComponent.class,
                "start_date",
                true,
                new AttributeRange(s_stamp, e_stamp)), return_col);
        subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                "start_date"), return_col, false);
        subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                "end_date"), return_col, false);
        subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                "workingDay"), return_col, false);
        subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                "delegate.key.id"), return_col, false);
        subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                "thePersistInfo.updateStamp"), return_col, false);
        QuerySpec st_query = new QuerySpec(CalendarComponent.class,
                ComponentLink.class);
        st_query.setAdvancedQueryEnabled(true);
        st_query.appendWhere(new SearchCondition(new ClassAttribute(CalendarComponent.class,
                "thePersistInfo.theObjectIdentifier.id"),
                "IN",
                new SubSelectExpression(subquery)),
                return_col);
        if (VERBOSE && DEBUG > 0) {
            System.out.println("*-> LocalCAP.getComponents - OUT: stamps, " +
                    "start - end = " + s_stamp + " - " + e_stamp);
        }
        result = PersistenceServerHelper.manager.expand(calendar, "component",
                st_query, true);
        if (result != null && result.hasMoreElements()) {
            cache.put(key, result);
            result.reset();
        }
        return result.getEnumeration();
    }
    /**
     * Navigates along the parent role of ParentChildLink from this calendar.
     */
    public Enumeration getParentCalendar(WTCalendar calendar) throws
            WTException {
        return PersistenceServerHelper.manager.expand(calendar, "parent",
                ParentChildLink.class, true);
    }
    /**
     * The parentheses keep the ownership condition grouped as one term in the WHERE clause.
     */
    private QuerySpec buildOwnerQuery(WTPrincipal who) throws WTException {
        QuerySpec qs = new QuerySpec(WTCalendar.class);
        SearchCondition sc_owner = onOwner(who);
        qs.appendOpenParen();
        qs.appendWhere(sc_owner);
        qs.appendCloseParen();
        return qs;
    }
    /**
     * Condition built by OwnershipHelper that matches calendars owned by who.
     */
    private SearchCondition onOwner(WTPrincipal who) throws WTException {
        SearchCondition sc = OwnershipHelper.getSearchCondition(WTCalendar.class,
                who,
                true);
        return sc;
    }
    /**
     * Matches a calendar by its object identifier value, tracing the id when verbose.
     */
    private SearchCondition onCalOid(long theCalOid) throws WTException {
        if (VERBOSE) {
            System.out.println("onCalOid :: " + theCalOid);
        }
        return new SearchCondition(WTCalendar.class,
                "thePersistInfo.theObjectIdentifier", "=", theCalOid);
    }
    /**
     * Uses SYS_CAL_OWNER when it is set; otherwise looks up the administrative group principal by
     * its name and service.
     */
    protected static WTPrincipalReference getSysCalOwnerRef() throws
            WTException {
        if (WTCalendar.SYS_CAL_OWNER == null) {
            return OrganizationServicesHelper.manager.getPrincipalReference(
                    AdministrativeDomainHelper.ADMIN_GROUP_NAME,
                    AdministrativeDomainHelper.ADMIN_GROUP_SERVICE);
        } else {
            return WTCalendar.SYS_CAL_OWNER;
        }
    }
    /**
     * Finds or builds the calendar owned by the system principal. Once a calendar has been found,
     * initSysCal is false and the shared instance is returned at once; this method does not assign
     * system_calendar itself, its callers do. Static and synchronized, so concurrent first calls
     * are ordered on the class lock.
     */
    protected static synchronized WTCalendar getSystemCalendar() throws
            CalendarException {
        WTCalendar sys_calendar = null;
        WTPrincipalReference aRef = null;
        WTPrincipal sys_user = null;
        WTCalendar calendar = null;
        try {
            if (VERBOSE) {
                System.out.println("=> LocalCAP.getSystemCalendar IN.");
            }
            if (!initSysCal && system_calendar != null) {
                return system_calendar;
            }
            // Owner resolution order: SYS_CAL_OWNER if set, else the administrative group
            // principal, else the session administrator.
            if (WTCalendar.SYS_CAL_OWNER == null) {
                aRef = getSysCalOwnerRef();
                if (aRef != null) {
                    sys_user = (WTPrincipal) aRef.getPrincipal();
                }
                if (sys_user == null) {
                    sys_user = SessionHelper.manager.getAdministrator();
                }
            } else {
                sys_user = (WTPrincipal) WTCalendar.SYS_CAL_OWNER.getObject();
            }
            // A missing system principal only prints a note here, and it is then passed as null to
            // the ownership condition below.
            if (sys_user == null) {
                System.out.println("No System Calendar - OK if Installation");
            }
            if (VERBOSE && DEBUG > 0) {
                System.out.println(
                        "=> LocalCAP.getSystemCalendar admin: " + sys_user.getName());
            }
            QuerySpec queryspec = new QuerySpec(WTCalendar.class);
            SearchCondition swhereanalysiswt = OwnershipHelper.getSearchCondition(
                    WTCalendar.class,
                    sys_user,
                    true);
            queryspec.appendOpenParen();
            queryspec.appendWhere(swhereanalysiswt);
            queryspec.appendCloseParen();
            QueryResult queryresult = PersistenceServerHelper.manager.query(queryspec);
            Enumeration enumeration = queryresult.getEnumeration();
            // The last matching calendar wins.
            while (enumeration.hasMoreElements()) {
                calendar = (WTCalendar) enumeration.nextElement();
            }
            // Only a calendar that did not exist yet is given initSystemCalendar's year of
            // non-working days.
            if (calendar == null) {
                calendar = WTCalendar.newWTCalendar(WTPrincipalReference.
                        newWTPrincipalReference(sys_user), null);
                if (VERBOSE && DEBUG > 0) {
                    System.out.println("getSystemCalendar - admin: " +
                            sys_user.getName());
                    System.out.println("   persisted admin's calendar");
                }
                if (calendar != null) {
                    calendar = initSystemCalendar(calendar);
                    initSysCal = false;
                }
            }
        } catch (UserNotFoundException unfe) {
            unfe.printStackTrace();
            System.err.println("LocalCAP Service: failed to get Administrator.");
            throw new CalendarException(
                    "LocalCAP Service: failed to get Administrator.");
        } catch (WTException wte) {
            wte.printStackTrace();
            System.err.println("LocalCAP Service: failed to get Administrator.");
            throw new CalendarException();
        }
        if (calendar != null) {
            initSysCal = false;
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.getSystemCalendar - OUT");
        }
        return (WTCalendar) calendar;
    }
    /**
     * Fills the system calendar with one stored non-working component per configured weekday over
     * 365 consecutive days, starting on the first of the month that holds the latest stored
     * component end, or of the current month when nothing is stored. Each day is inserted in its
     * own transaction, so a failure keeps the days already committed. Ends by refreshing the cache
     * entry for the filled range.
     */
    protected static WTCalendar initSystemCalendar(WTCalendar sysCalendar) throws
            CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.initSystemCalendar - IN");
        }
        // In calculate-defaults mode no stored rows are needed, so the system calendar is returned
        // unfilled. getSystemCalendar is re-entered here from inside it, which the static lock
        // allows because it is reentrant for the same thread.
        if (CALC_DEFAULTS && sysCalendar == getSystemCalendar()) {
            return sysCalendar;
        }
        long millis_count = 0;
        long day_end = 0;
        Vector initDayVector = new Vector();
        WTPrincipal sys_user = null;
        String calendar_name = null;
        Timestamp a_stamp = new Timestamp(0);
        Timestamp s_stamp = new Timestamp(0);
        long start_time = 0;
        long end_time = 0;
        long client_tz_offset = 0;
        long tz_offset = 0;
        long date_count = 0;
        // indexed by Calendar.DAY_OF_WEEK; true marks a non-working day
        boolean work_day[] = {false, false, false, false, false, false, false,
                false};
        QueryResult result = null;
        Calendar cal_p_day = Calendar.getInstance();
        Calendar p_day = Calendar.getInstance();
        Calendar pp_final_day = Calendar.getInstance();
        int the_year = 0;
        int the_month = 0;
        int lastDayOfMonth = 0;
        Transaction txn = null;
        Transaction txn2 = null;
        try {
            if (VERBOSE && DEBUG > 0) {
                Properties props = System.getProperties();
                System.out.println("---System Properties---");
                System.out.println("---user.timezone: " +
                        props.getProperty("user.timezone") + " ---");
                System.out.println("---wt.method.timezone: " +
                        MSTZ.getID() + " ---");
                System.out.println("---wt.method.timezone offset: " +
                        MSTZ_OFFSET + " ---");
                System.out.println("---WTContext timezone: " +
                        WTContext.getContext().getTimeZone().getID() + " ---");
                System.out.println("---System Properties---");
            }
            long endMillis = calculateMaxCalDate();
            long max_date_db = getMaxDBEndDate();
            date_count = (endMillis - max_date_db) / 86400000L;
            // With no stored components max_date_db is 0 and cal_p_day keeps the current time.
            if (max_date_db > 0) {
                cal_p_day = convert_long_ToCalendar(max_date_db);
            }
            WTProperties props = WTProperties.getLocalProperties();
            String work_days_of_the_week =
                    props.getProperty("wt.calendar.nonWorkDaysOfTheWeek", "1,7");
            the_year = cal_p_day.get(Calendar.YEAR);
            the_month = cal_p_day.get(Calendar.MONTH);
            // Example: a latest end on the 20th of a month moves the start back to the 1st of that
            // month at 00:00:00 local time.
            int the_date = 1;
            cal_p_day.clear();
            cal_p_day.set(the_year, the_month, the_date, 0, 0, 0);
            long start_date = cal_p_day.getTime().getTime();
            StringTokenizer tokenizer = new StringTokenizer(work_days_of_the_week,
                    ",");
            // Each token is a Calendar.DAY_OF_WEEK number from 1 to 7; a non-numeric token or one
            // with spaces throws NumberFormatException, which is not caught here, and a number
            // above 7 throws ArrayIndexOutOfBoundsException.
            while (tokenizer.hasMoreTokens()) {
                work_day[(new Integer(tokenizer.
                        nextToken())).intValue()] = true;
            }
            p_day.clear();
            p_day.set(cal_p_day.get(Calendar.YEAR), cal_p_day.get(Calendar.MONTH),
                    cal_p_day.get(Calendar.DATE), 0, 0, 0);
            // The loop length is fixed at 365 days; with the default 1,7 that stores 104 or 105
            // rows, depending on the weekday it starts on.
            for (int i = 0; i < 365; i++) {
                if (work_day[p_day.get(Calendar.DAY_OF_WEEK)]) {
                    pp_final_day.clear();
                    // Each stored row spans 00:00:00 to 23:59:59 of its day in the JVM default
                    // zone.
                    pp_final_day.set(p_day.get(Calendar.YEAR), p_day.get(
                            Calendar.MONTH),
                            p_day.get(Calendar.DATE), 23, 59, 59);
                    txn = new Transaction();
                    try {
                        txn.start();
                        if (VERBOSE && DEBUG > 0) {
                            System.out.println(
                                    "---init system calendar--------------------------");
                            printInterestingInfo(p_day);
                            System.out.println(
                                    "-------------------------------------------------");
                        }
                        s_stamp = new Timestamp(p_day.getTime().getTime());
                        a_stamp = new Timestamp(pp_final_day.getTime().getTime());
                        CalendarComponent sr_calday = CalendarComponent.
                                newCalendarComponent();
                        sr_calday.setStart_date(s_stamp);
                        sr_calday.setEnd_date(a_stamp);
                        sr_calday.checkStartEnd();
                        sr_calday.setWorkingDay(false);
                        sr_calday.setDelegate(null);
                        PersistenceServerHelper.manager.insert(sr_calday);
                        PersistenceServerHelper.manager.insert(ComponentLink.
                                newComponentLink(sr_calday, sysCalendar));
                        txn.commit();
                        // txn is set to null after commit and again in finally, so the next day
                        // always starts a new Transaction.
                        txn = null;
                    } catch (WTPropertyVetoException pve) {
                        throw new CalendarException(pve);
                    } catch (WTException wte) {
                        throw new CalendarException(wte);
                    } finally {
                        if (txn != null) {
                            txn.rollback();
                        }
                        txn = null;
                    }
                }
                p_day.add(Calendar.DAY_OF_YEAR, 1);
            }
            // The cache range runs from the first-of-month start to the end of the last
            // non-working day handled by the loop.
            updateCache(sysCalendar, start_date, pp_final_day.getTime().getTime());
        } catch (WTException wte) {
            wte.printStackTrace();
            System.err.println("LocalCAP.initSystemCalendar: failed to get Administrator.");
            throw new CalendarException(wte);
        } catch (IOException ioe) {
            throw new CalendarException(ioe);
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.initSystemCalendar - OUT");
        }
        return sysCalendar;
    }
    /**
     * Returns SYS_CAL_OWNER as it stands, which may be null.
     */
    public WTPrincipalReference getSystemCalOwner() {
        return WTCalendar.SYS_CAL_OWNER;
    }
    /**
     * Extends the system calendar's stored non-working days so that they cover the given month,
     * zero-based as in Calendar.MONTH and passed before the year. A month whose first day precedes
     * the earliest stored start extends backward; otherwise rows are added forward from the day
     * after the latest stored end, never past the allowed window. Each day is checked before it is
     * inserted, so repeated calls do not duplicate rows.
     */
    protected WTCalendar propagateSystemCalendar(int the_month, int the_year) throws
            CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.propagateSystemCalendar - IN");
            System.out.println("   the_year = " + the_year);
            System.out.println("   the_month = " + the_month);
        }
        WTCalendar sys_calendar = null;
        WTPrincipal sys_user = null;
        Vector initDayVector = new Vector();
        String calendar_name = null;
        Timestamp a_stamp = new Timestamp(0);
        Timestamp s_stamp = new Timestamp(0);
        long start_time = 0;
        long end_time = 0;
        long tz_offset = 0;
        long date_count = 0;
        long max_date = 0;
        long min_date = 0;
        long max_date_db = 0;
        long min_date_cal = 0;
        long min_stamp_cal = 0;
        long min_date_db = 0;
        long min_stamp_db = 0;
        long after_dst = 0;
        // indexed by Calendar.DAY_OF_WEEK; true marks a non-working day
        boolean work_day[] = {false, false, false, false, false, false, false,
                false};
        QueryResult result = null;
        Calendar cal_p_day = Calendar.getInstance();
        Calendar p_day = Calendar.getInstance();
        Calendar pp_final_day = Calendar.getInstance();
        GregorianCalendar p_day_stamp = new GregorianCalendar();
        int c_the_year = 0;
        int c_the_month = 0;
        int c_the_date = 0;
        int p_day_date = 0;
        int lastDayOfMonth = 0;
        int zone_offset = 0;
        int dst_offset = 0;
        Transaction txn = null;
        Transaction txn2 = null;
        try {
            c_the_year = cal_p_day.get(Calendar.YEAR);
            c_the_month = cal_p_day.get(Calendar.MONTH);
            p_day_stamp.clear();
            p_day_stamp.set(the_year, the_month, 1, 0, 0, 0);
            min_date_db = getMinDBStartDate();
            // Backward case: the month's first day comes before every stored start.
            if (p_day_stamp.getTimeInMillis() < min_date_db) {
                c_the_date = 1;
                min_date_cal = calculateMinCalDate();
                min_stamp_cal = convertCalendarTo_long(p_day_stamp);
                min_stamp_db = min_date_db;
                // min_date is the earlier of the month start and the stored minimum; max_date here
                // holds the window's lower bound.
                min_date = min_stamp_cal < min_stamp_db ?
                        min_stamp_cal : min_stamp_db;
                max_date = min_date_cal;
                // Example: a month start inside the window and 30 days before the stored minimum
                // gives date_count 30, beginning on the day before the month start.
                if (min_date > max_date) {
                    if (VERBOSE && DEBUG > 1) {
                        System.out.println(
                                "days to prop base on proposedMin");
                        System.out.println("proposedMin = " + min_date);
                    }
                    // One millisecond before a midnight start falls on the previous day.
                    cal_p_day = convert_long_ToCalendar(min_date - 1);
                    date_count = (min_stamp_db - min_date) / 86400000L;
                } else {
                    // A month start earlier than the window's lower bound propagates nothing.
                    if (min_date < max_date) {
                        date_count = 0;
                    } else {
                        if (VERBOSE && DEBUG > 1) {
                            System.out.println(
                                    "days to prop base on propagationMin");
                            System.out.println("propagationMin = " + max_date);
                        }
                        // When the month start equals the lower bound, counting starts on the day
                        // before it.
                        cal_p_day = convert_long_ToCalendar(max_date - 1);
                        date_count = (min_stamp_db - max_date) / 86400000L;
                    }
                    if (VERBOSE && DEBUG > 1) {
                        System.out.println("p_day = " + p_day_stamp);
                        System.out.println("minDBStart =      " + min_stamp_db);
                        System.out.println("minPropStart =    " + min_stamp_cal);
                        System.out.println("minCalStart =     " + min_date_cal);
                        System.out.println("proposedMin =     " + min_date);
                        System.out.println("propagationMin =  " + max_date);
                        System.out.println(
                                "daysToPropagate = " + date_count);
                    }
                }
                // The start is cut back to midnight of the chosen day.
                the_year = cal_p_day.get(Calendar.YEAR);
                the_month = cal_p_day.get(Calendar.MONTH);
                c_the_date = cal_p_day.get(Calendar.DATE);
                cal_p_day.clear();
                cal_p_day.set(the_year, the_month, c_the_date, 0, 0, 0);
                start_time = cal_p_day.getTime().getTime();
            } else {
                // Forward case: the proposed span is measured from the last second of the month's
                // final day.
                c_the_date = p_day_stamp.getActualMaximum(Calendar.DATE);
                if (VERBOSE && DEBUG > 1) {
                    System.out.println(
                            "Actual max day of this " + the_month +
                                    " is " + c_the_date);
                }
                p_day_stamp.clear();
                p_day_stamp.set(the_year, the_month, c_the_date, 23, 59, 59);
                max_date_db = getMaxDBEndDate();
                max_date = convertCalendarTo_long(p_day_stamp);
                if (VERBOSE && DEBUG > 1) {
                    System.out.println("p_day = " + p_day_stamp);
                    System.out.println("maxDBEnd = " + max_date_db);
                    System.out.println("maxPropEnd = " + max_date);
                }
                // Example: a stored maximum at 23:59:59 on some day and a month ending 40 days
                // later gives 3,456,000,000 ms, so date_count is 40 when that is below the window
                // limit.
                max_date = max_date > max_date_db ?
                        max_date - max_date_db : 0;
                long endMillis = calculateMaxCalDate();
                if (VERBOSE && DEBUG > 1) {
                    System.out.println("maxCalEnd = " + endMillis);
                }
                // Days still available before the window's upper bound; the smaller of this and
                // the proposed span decides date_count.
                long propagationMax = endMillis - max_date_db;
                cal_p_day = convert_long_ToCalendar(max_date_db);
                if (max_date < propagationMax) {
                    if (VERBOSE && DEBUG > 1) {
                        System.out.println(
                                "days to prop base on proposedMax");
                        System.out.println("proposedMax = " + max_date);
                    }
                    date_count = max_date / 86400000L;
                } else {
                    if (VERBOSE && DEBUG > 1) {
                        System.out.println(
                                "days to prop base on propagationMax");
                        System.out.println("propagationMax = " +
                                propagationMax);
                    }
                    date_count = propagationMax / 86400000L;
                }
                if (VERBOSE && DEBUG > 1) {
                    System.out.println(
                            "daysToPropagate = " + date_count);
                }
                // Propagation starts on the day after the stored maximum; with nothing stored,
                // max_date_db is 0 and the start stays at the calendar for time 0.
                if (max_date_db > 0) {
                    cal_p_day = convert_long_ToCalendar(
                            max_date_db + 86400000L);
                }
                the_year = cal_p_day.get(Calendar.YEAR);
                the_month = cal_p_day.get(Calendar.MONTH);
                c_the_date = cal_p_day.get(Calendar.DATE);
                cal_p_day.clear();
                cal_p_day.set(the_year, the_month, c_the_date, 0, 0, 0);
                p_day_date = c_the_date;
                start_time = cal_p_day.getTime().getTime();
            }
            // getSystemCalendar may create and fill the system calendar if none exists yet.
            sys_calendar = getSystemCalendar();
            WTProperties props = WTProperties.getLocalProperties();
            String work_days_of_the_week =
                    props.getProperty("wt.calendar.nonWorkDaysOfTheWeek", "1,7");
            StringTokenizer tokenizer = new StringTokenizer(work_days_of_the_week,
                    ",");
            while (tokenizer.hasMoreTokens()) {
                work_day[(new Integer(tokenizer.
                        nextToken())).intValue()] = true;
            }
            if (VERBOSE && DEBUG > 1) {
                System.out.println(">>>daysToPropagate = " + date_count);
            }
            p_day.clear();
            p_day.set(cal_p_day.get(Calendar.YEAR), cal_p_day.get(
                    Calendar.MONTH),
                    cal_p_day.get(Calendar.DATE), 0, 0, 0);
            // The loop steps one calendar day at a time through add, which follows daylight-saving
            // changes, unlike adding 86,400,000 ms.
            for (int i = 0; i < date_count; i++) {
                if (VERBOSE && DEBUG > 1) {
                    System.out.println(">>>Very Top of propagate loop - i= " +
                            i);
                }
                // Only configured non-working weekdays get rows; readComponent is given
                // MSTZ_OFFSET, so its shift is zero and the day's own bounds are looked up.
                if (work_day[p_day.get(Calendar.DAY_OF_WEEK)]) {
                    if (VERBOSE && DEBUG > 1) {
                        System.out.println(">>>Top of propagate loop: " +
                                cal_p_day.get(Calendar.DAY_OF_WEEK));
                    }
                    pp_final_day.clear();
                    pp_final_day.set(p_day.get(Calendar.YEAR),
                            p_day.get(Calendar.MONTH),
                            p_day.get(Calendar.DATE), 23, 59, 59);
                    long day_start = p_day.getTime().getTime();
                    end_time = pp_final_day.getTime().getTime();
                    CalendarComponent sr_calday =
                            readComponent(sys_calendar,
                                    day_start,
                                    end_time, MSTZ_OFFSET);
                    // A row is inserted only when the day is missing, so overlapping propagations
                    // do not create duplicates.
                    if (sr_calday == null) {
                        s_stamp = new Timestamp(day_start);
                        a_stamp = new Timestamp(end_time);
                        txn = new Transaction();
                        try {
                            txn.start();
                            after_dst = 0;
                            if (VERBOSE && DEBUG > 0) {
                                System.out.println("---propagate system calendar---------------------");
                                printInterestingInfo(p_day);
                                System.out.println("-------------------------------------------------");
                            }
                            sr_calday = CalendarComponent.
                                    newCalendarComponent();
                            sr_calday.setStart_date(s_stamp);
                            sr_calday.setEnd_date(a_stamp);
                            sr_calday.checkStartEnd();
                            sr_calday.setWorkingDay(false);
                            sr_calday.setDelegate(null);
                            PersistenceServerHelper.manager.insert(sr_calday);
                            PersistenceServerHelper.manager.insert(ComponentLink.
                                    newComponentLink(
                                            sr_calday,
                                            sys_calendar
                                    ));
                            txn.commit();
                            txn = null;
                        } catch (WTPropertyVetoException pve) {
                            throw new CalendarException(pve);
                        } catch (WTException wte) {
                            throw new CalendarException(wte);
                        } finally {
                            if (txn != null) {
                                txn.rollback();
                            }
                            txn = null;
                        }
                    }
                    if (VERBOSE && DEBUG > 1) {
                        System.out.println(">>>Bottom of propagate loop: " +
                                cal_p_day.get(Calendar.DAY_OF_WEEK));
                    }
                }
                p_day.add(Calendar.DAY_OF_YEAR, 1);
            }
            if (VERBOSE && DEBUG > 1) {
                System.out.println("sys_cal " +
                        (sys_calendar == null ? "is" : "is not") + " null.");
            }
            // end_time stays 0 when no non-working day was visited, and the cache is then left
            // untouched.
            if (end_time > 0) {
                updateCache(sys_calendar, start_time, end_time);
            }
        } catch (WTException wte) {
            wte.printStackTrace();
            System.err.println("LocalCAP Service: failed to get Administrator.");
            throw new CalendarException(wte);
        } catch (IOException ioe) {
            throw new CalendarException(ioe);
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.propagateSystemCalendar - OUT");
        }
        return sys_calendar;
    }
    /**
     * Passes the calendar's object id to the cache's remove; the update and delete methods call
     * this only after their transaction commits, and a rollback skips it.
     */
    private void removeFromCache(WTCalendar pCalendar) throws WTException {
        long cal_id = pCalendar.getPersistInfo().getObjectIdentifier().getId();
        WTCalendarCache cache = WTCalendarCacheManager.getWTCalendarCache();
        cache.remove(cal_id);
    }
    public static GregorianCalendar convertTimestampToCalendar(Timestamp stamp) {
        GregorianCalendar gc = new GregorianCalendar();
        // Timestamp.getTime already includes the whole milliseconds, so it is used as is.
        gc.setTime(new Date(stamp.getTime()));
        return gc;
    }
    public static GregorianCalendar convert_long_ToCalendar(long setting) {
        // A negative millisecond value gives a time before the epoch.
        GregorianCalendar aCal = new GregorianCalendar();
        aCal.clear();
        // setTime fixes the instant; the fields are then read in the JVM default zone.
        aCal.setTime(new Date(setting));
        return aCal;
    }
    /**
     * Rebuilds the calendar's wall-clock fields as a Timestamp through the deprecated field
     * constructor, which reads them in the JVM default zone, so a calendar set to another zone
     * gives a different instant. The year is passed minus 1900 and milliseconds become
     * nanoseconds: 250 ms gives 250,000,000 ns.
     */
    public static Timestamp convertCalendarToTimestamp(Calendar cal) {
        int year = cal.get(Calendar.YEAR) - 1900;
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int millis = cal.get(Calendar.MILLISECOND) * 1000000;
        Timestamp stamp = new Timestamp(year, month, date,
                hour, minute, second, millis);
        if (VERBOSE && DEBUG > 0) {
            System.out.println("convertCalendarToTimestamp:");
            System.out.println("   calendar: " + cal);
            System.out.println("       year: " + (year + 1900));
            System.out.println("      month: " + month);
            System.out.println("       date: " + date);
        }
        return stamp;
    }
    public static long convertTimestampTo_long(Timestamp stamp) {
        return stamp.getTime();
    }
    public static Timestamp convert_longToTimestamp(long setting) {
        return new Timestamp(setting);
    }
    /**
     * Goes through a Timestamp, so the result follows convertCalendarToTimestamp's default-zone
     * reading of the fields.
     */
    public static long convertCalendarTo_long(Calendar aCal) {
        Timestamp gc_stamp = convertCalendarToTimestamp(aCal);
        return convertTimestampTo_long(gc_stamp);
    }
    /**
     * Parses DELTA on each call; a non-numeric value throws NumberFormatException, which both
     * window calculators turn into a CalendarException.
     */
    public static int getDelta() {
        int deltaInt = Integer.valueOf(DELTA);
        return deltaInt;
    }
    /**
     * Computes the allowed upper bound, the last day of the current month delta years ahead at
     * 23:59:59, and stores it in CAL_UB as well as returning it. Example with delta 10: ten years
     * after the current year, same month, on that month's final day.
     */
    public static long calculateMaxCalDate() throws CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.calculateMaxCalDate - IN");
        }
        GregorianCalendar max_cal = null;
        GregorianCalendar server_cal = new GregorianCalendar();
        int cal_year = 0;
        int cal_month = 0;
        int cal_day = 0;
        int max_year = 0;
        int delta = 0;
        try {
            cal_year = server_cal.get(Calendar.YEAR);
            delta = getDelta();
            max_year = cal_year + delta;
            // Accepts a delta of 0..100 here, the same range calculateMinCalDate accepts.
            // The warning text describes the valid range as 1 to 100.
            if (delta >= 0 && delta <= 100) {
                max_cal = new GregorianCalendar(max_year,
                        server_cal.get(Calendar.MONTH), 1);
                int m = max_cal.get(Calendar.MONTH);
                // The day count is taken after building day 1 of the target month, so it reflects
                // the target year, and a leap-year February ends on its 29th.
                int d = max_cal.getActualMaximum(Calendar.DATE);
                max_cal.clear();
                max_cal.set(max_year, m, d, 23, 59, 59);
            } else {
                // Out-of-range delta: fifty years ahead in the same month, using the current
                // month's day count and time 00:00:00 from the three-argument constructor.
                max_cal = new GregorianCalendar(server_cal.get(Calendar.YEAR) + 50,
                        server_cal.get(Calendar.MONTH),
                        server_cal.getActualMaximum(
                                Calendar.DATE));
            }
        } catch (NumberFormatException nfe) {
            if (VERBOSE) {
                nfe.printStackTrace();
            }
            throw new CalendarException(nfe);
        }
        CAL_UB = convertCalendarTo_long(max_cal);
        if (VERBOSE && DEBUG > 0) {
            System.out.println("calculateMaxCalDate.year = " +
                    max_cal.get(Calendar.YEAR));
            System.out.println("calculateMaxCalDate.month = " +
                    max_cal.get(Calendar.MONTH));
            System.out.println("calculateMaxCalDate.day = " +
                    max_cal.get(Calendar.DATE));
            System.out.println("calculateMaxCalDate.upper_bound = " + delta);
            System.out.println("calculateMaxCalDate.max_year = " + max_year);
            System.out.println("calculateMaxCalDate max Date = " + CAL_UB);
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.calculateMaxCalDate - OUT");
        }
        return CAL_UB;
    }
    /**
     * Computes the allowed lower bound, the first day of the current month delta years back at
     * 00:00:00, with an out-of-range delta replaced by 10; stores it in CAL_LB and returns it.
     */
    public static long calculateMinCalDate() throws CalendarException {
        if (VERBOSE) {
            System.out.println("LocalCAP.calculateMinCalDate - IN");
        }
        GregorianCalendar min_cal = null;
        GregorianCalendar server_cal = new GregorianCalendar();
        int cal_year = 0;
        int cal_month = 0;
        int cal_day = 0;
        int min_year = 0;
        int delta = 0;
        try {
            cal_year = server_cal.get(Calendar.YEAR);
            delta = getDelta();
            if (delta < 0 || delta > 100) {
                delta = 10;
            }
            min_year = cal_year - delta;
            min_cal = new GregorianCalendar(min_year,
                    server_cal.get(Calendar.MONTH), 1, 0, 0, 0);
        } catch (NumberFormatException nfe) {
            if (VERBOSE) {
                nfe.printStackTrace();
            }
            throw new CalendarException(nfe);
        }
        CAL_LB = convertCalendarTo_long(min_cal);
        if (VERBOSE && DEBUG > 0) {
            System.out.println("calculateMinCalDate.year = " +
                    min_cal.get(Calendar.YEAR));
            System.out.println("calculateMinCalDate.month = " +
                    min_cal.get(Calendar.MONTH));
            System.out.println("calculateMinCalDate.day = " +
                    min_cal.get(Calendar.DATE));
            System.out.println("calculateMinCalDate.lower_bound = " + delta);
            System.out.println("calculateMinCalDate.min_year = " + min_year);
            System.out.println("calculateMinCalDate min Date = " + CAL_LB);
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.calculateMinCalDate - OUT");
        }
        return CAL_LB;
    }
    /**
     * Latest end_date over all CalendarComponent rows of every calendar, not only the system
     * calendar; returns 0 when there are no rows, the aggregate is null, or the query fails, in
     * which case the failure is printed, not thrown.
     */
    public static long getMaxDBEndDate() {
        long rval = 0;
        QuerySpec query = null;
        QueryResult results = null;
        ClassAttribute ca = null;
        SQLFunction sqlfc = null;
        Date d = null;
        if (VERBOSE) {
            System.out.println("LocalCAP.getMaxDBEndDate - IN");
        }
        try {
            ca = new ClassAttribute(CalendarComponent.class,
                    "end_date");
            query = new QuerySpec();
            query.appendClassList(CalendarComponent.class, false);
            query.setAdvancedQueryEnabled(true);
            sqlfc = SQLFunction.newSQLFunction("MAX",
                    ca);
            query.appendSelect(sqlfc, 0, false);
            if (VERBOSE && DEBUG > 0) {
                System.out.println(">>> getMaxDBEndDate func is: " + sqlfc.toString());
                System.out.println(">>> getMaxDBEndDate SQL is: " + query.toString());
            }
            results = PersistenceServerHelper.manager.query(query);
            if (!results.hasMoreElements()) {
                if (VERBOSE) {
                    System.out.println("The calendar component is empty!");
                    System.out.println(">>> getMaxDBEndDate - OUT");
                }
                return 0;
            }
            // The aggregate query yields one Object[] row whose first column holds the MAX value
            // as a Date.
            Object[] a_row = (Object[]) results.getEnumeration().nextElement();
            d = (Date) a_row[0];
            if (VERBOSE) {
                if (d != null) {
                    System.out.println("The max calendar component end date is: " + d);
                    System.out.println("   d.getTime() = " + d.getTime());
                } else {
                    System.out.println("The max calendar component is null!");
                }
            }
        } catch (QueryException qe) {
            qe.printStackTrace();
        } catch (WTException wte) {
            wte.printStackTrace();
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.getMaxDBEndDate - OUT");
        }
        return d != null ? d.getTime() : 0;
    }
    /**
     * Earliest start_date over all components of every calendar, with the same fallbacks to 0 as
     * getMaxDBEndDate.
     */
    public static long getMinDBStartDate() {
        long rval = 0;
        QuerySpec query = null;
        QueryResult results = null;
        ClassAttribute ca = null;
        SQLFunction sqlfc = null;
        Date d = null;
        if (VERBOSE) {
            System.out.println("LocalCAP.getMinDBStartDate - IN");
        }
        try {
            ca = new ClassAttribute(CalendarComponent.class,
                    "start_date");
            query = new QuerySpec();
            query.appendClassList(CalendarComponent.class, false);
            query.setAdvancedQueryEnabled(true);
            sqlfc = SQLFunction.newSQLFunction("MIN",
                    ca);
            query.appendSelect(sqlfc, 0, false);
            if (VERBOSE && DEBUG > 0) {
                System.out.println(">>> getMinDBStartDate func is: " + sqlfc.toString());
                System.out.println(">>> getMinDBStartDate SQL is: " + query.toString());
            }
            results = PersistenceServerHelper.manager.query(query);
            if (!results.hasMoreElements()) {
                if (VERBOSE) {
                    System.out.println("The calendar component is empty!");
                    System.out.println(">>> getMinDBStartDate - OUT");
                }
                return 0;
            }
            Object a_row[] = (Object[]) results.getEnumeration().nextElement();
            d = (Date) a_row[0];
            if (VERBOSE) {
                if (d != null) {
                    System.out.println("The min calendar component end date is: " + d);
                    System.out.println("   d.getTime() = " + d.getTime());
                } else {
                    System.out.println("The min calendar component is null!");
                }
            }
        } catch (QueryException qe) {
            qe.printStackTrace();
        } catch (WTException wte) {
            wte.printStackTrace();
        }
        if (VERBOSE) {
            System.out.println("LocalCAP.getMinDBStartDate - OUT");
        }
        return d != null ? d.getTime() : 0;
    }
    /**
     * Debug dump of a calendar's fields; zone and DST offsets are divided into whole hours with
     * truncation, so an offset of 5.5 hours prints 5, and the final line always prints 0.
     */
    public static void printInterestingInfo(Calendar calendar) {
        System.out.println("MS Timezone: " + MS_TIMEZONE);
        System.out.println("ERA: " + calendar.get(Calendar.ERA));
        System.out.println("YEAR: " + calendar.get(Calendar.YEAR));
        System.out.println("MONTH: " + calendar.get(Calendar.MONTH));
        System.out.println("WEEK_OF_YEAR: " + calendar.get(Calendar.WEEK_OF_YEAR));
        System.out.println("WEEK_OF_MONTH: " + calendar.get(Calendar.WEEK_OF_MONTH));
        System.out.println("DATE: " + calendar.get(Calendar.DATE));
        System.out.println("DAY_OF_MONTH: " + calendar.get(Calendar.DAY_OF_MONTH));
        System.out.println("DAY_OF_YEAR: " + calendar.get(Calendar.DAY_OF_YEAR));
        System.out.println("DAY_OF_WEEK: " + calendar.get(Calendar.DAY_OF_WEEK));
        System.out.println("DAY_OF_WEEK_IN_MONTH: " + calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH));
        System.out.println("AM_PM: " + calendar.get(Calendar.AM_PM));
        System.out.println("HOUR: " + calendar.get(Calendar.HOUR));
        System.out.println("HOUR_OF_DAY: " + calendar.get(Calendar.HOUR_OF_DAY));
        System.out.println("MINUTE: " + calendar.get(Calendar.MINUTE));
        System.out.println("SECOND: " + calendar.get(Calendar.SECOND));
        System.out.println("MILLISECOND: " + calendar.get(Calendar.MILLISECOND));
        System.out.println("ZONE_OFFSET: " + (calendar.get(Calendar.ZONE_OFFSET) / (60 * 60 * 1000)));
        System.out.println("DST_OFFSET: " + (calendar.get(Calendar.DST_OFFSET) / (60 * 60 * 1000)));
        System.out.println("creation ZONE_OFFSET: " +
                (0 / (60 * 60 * 1000)));
    }
    /**
     * Drops and re-runs the cached component query for a calendar and range, storing the new
     * result when it is non-empty. Unlike getComponent it groups without the update stamp and adds
     * no ordering, so rows differing only in update stamp collapse to one. WTExceptions are
     * printed and swallowed.
     */
    protected static Enumeration updateCache(WTCalendar calendar,
                                             long l_begin,
                                             long l_end) throws
            WTException {
        QueryResult result = null;
        try {
            if (VERBOSE && DEBUG > 0) {
                System.out.println("*-> LocalCAP.updateCache - IN: start - end = " +
                        l_begin + " - " +
                        l_end);
            }
            WTCalendarCache cache = WTCalendarCacheManager.getWTCalendarCache();
            StartEndKey key = new StartEndKey(l_begin, l_end,
                    calendar.getPersistInfo().getObjectIdentifier().getId(), StartEndKey.CALENDAR_COMPONENTS);
            // Removing first means that an empty re-query leaves no old entry behind for this key.
            cache.remove(key);
            int[] return_col = {0};
            Timestamp s_stamp = new Timestamp(l_begin);
            Timestamp e_stamp = new Timestamp(l_end);
            if (s_stamp.after(e_stamp)) {
                throw new CalendarException("Start date is greater than or equal to End date.");
            }
            QuerySpec subquery = new QuerySpec();
            subquery.appendClassList(CalendarComponent.class, false);
            subquery.appendSelect(SQLFunction.newSQLFunction(new String("MIN"),
                    new ClassAttribute(CalendarComponent.class, "thePersistInfo.theObjectIdentifier.id")),
                    return_col,
                    true);
            subquery.appendWhere(new SearchCondition(CalendarComponent.class,
                    "start_date",
                    true,
                    new AttributeRange(s_stamp, e_stamp)),
                    return_col);
            subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                    "start_date"),
                    return_col,
                    false);
            subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                    "end_date"),
                    return_col,
                    false);
            subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                    "workingDay"),
                    return_col,
                    false);
            subquery.appendGroupBy(new ClassAttribute(CalendarComponent.class,
                    "delegate.key.id"),
                    return_col,
                    false);
            QuerySpec st_query = new QuerySpec(CalendarComponent.class,
                    ComponentLink.class);
            st_query.setAdvancedQueryEnabled(true);
            st_query.appendWhere(new SearchCondition(new ClassAttribute(CalendarComponent.class,
                    "thePersistInfo.theObjectIdentifier.id"),
                    "IN",
                    new SubSelectExpression(subquery)),
                    return_col);
            if (VERBOSE && DEBUG > 0) {
                System.out.println("*-> LocalCAP.updateCache - OUT: stamps, " +
                        "start - end = " +
                        s_stamp + " - " +
                        e_stamp);
            }
            result = PersistenceServerHelper.manager.expand(calendar,
                    "component",
                    st_query,
                    true);
            if (result != null && result.hasMoreElements()) {
                cache.put(key, result);
                result.reset();
            }
        } catch (WTException e) {
            e.printStackTrace();
        }
        return result.getEnumeration();
    }
    /**
     * Computes the system calendar's non-working days for a range in memory, without stored rows:
     * one unsaved component per configured non-working weekday, 00:00:00 to 23:59:59 and marked
     * non-working, with nothing for working days. The result is cached under the system calendar's
     * id and the range, like the stored-component queries.
     */
    public Enumeration calcComponents(long l_begin,
                                      long l_end) throws WTException {
        if (VERBOSE && DEBUG > 0) {
            System.out.println("*-> LocalCAP.calcComponents - IN: start - end = " +
                    new Timestamp(l_begin) + " - " + new Timestamp(l_end));
        }
        if (l_begin > l_end) {
            throw new CalendarException("Start date is greater than or equal to End date.");
        }
        QueryResult result = null;
        WTCalendarCache cache = WTCalendarCacheManager.getWTCalendarCache();
        // The system calendar is needed here only for its id in the cache key.
        if (system_calendar == null) {
            system_calendar = getSystemCalendar();
        }
        StartEndKey key = new StartEndKey(l_begin, l_end,
                system_calendar.getPersistInfo().getObjectIdentifier().getId(), StartEndKey.CALENDAR_COMPONENTS);
        result = (QueryResult) cache.get(key);
        if (result != null) {
            result.reset();
            if (VERBOSE && DEBUG > 0) {
                System.out.println("*-> LocalCAP.calcComponents - OUT: returning" +
                        "from cache.");
            }
            return new QueryResult(result.getObjectVectorIfc()).getEnumeration();
        }
        // convert_long_ToCalendar converts a negative time to a date before the epoch; it is
        // not rejected.
        GregorianCalendar gc_start = convert_long_ToCalendar(l_begin);
        GregorianCalendar gc_end = convert_long_ToCalendar(l_end);
        int s_year = gc_start.get(Calendar.YEAR);
        int s_month = gc_start.get(Calendar.MONTH);
        int s_day = gc_start.get(Calendar.DATE);
        int finishYear = gc_end.get(Calendar.YEAR);
        int finishMonth = gc_end.get(Calendar.MONTH);
        int finishDay = gc_end.get(Calendar.DATE);
        Vector components = new Vector();
        // bit (DAY_OF_WEEK - 1) set for each configured non-working day
        byte nonWorkDays = 0;
        CalendarComponent calDay = null;
        // Iteration starts at midnight of l_begin's local date, so a begin time late in a day
        // still includes that day.
        GregorianCalendar gCal = new GregorianCalendar(s_year, s_month,
                s_day, 0, 0, 0);
        GregorianCalendar preEmbarkationGCal = null;
        try {
            if (VERBOSE && DEBUG > 1) {
                System.out.println("SCS.calcComponents gCal: " + gCal);
            }
            StringTokenizer workDayTokenizer =
                    new StringTokenizer(NON_WORK_DAYS_OF_THE_WEEK, ",");
            while (workDayTokenizer.hasMoreTokens()) {
                // Subtraction binds before the shift, so token n sets bit n-1. Example: the
                // default 1,7 sets bits 0 and 6, a mask of 65.
                nonWorkDays |= 1 << Integer.parseInt(workDayTokenizer.nextToken()) - 1;
            }
            byte checkDayOff = 0;
            // The do-while runs at least once, so equal begin and end still yield their day, and
            // it stops once gCal reaches gc_end. Example: from one Monday midnight to the next it
            // visits seven days and emits the Saturday and the Sunday.
            do {
                calDay = new CalendarComponent();
                // Deprecated field constructor: the year is passed minus 1900 and the fields are
                // read in the JVM default zone.
                calDay.setStart_date(new Timestamp(gCal.get(Calendar.YEAR) - 1900,
                        gCal.get(Calendar.MONTH),
                        gCal.get(Calendar.DATE),
                        0,
                        0,
                        0,
                        0));
                calDay.setEnd_date(new Timestamp(gCal.get(Calendar.YEAR) - 1900,
                        gCal.get(Calendar.MONTH),
                        gCal.get(Calendar.DATE),
                        23,
                        59,
                        59,
                        0));
                checkDayOff = (byte) (1 <<
                        gCal.get(Calendar.DAY_OF_WEEK) - 1);
                if (VERBOSE && DEBUG > 2) {
                    System.out.println(">>>Checking day " +
                            gCal.get(Calendar.DAY_OF_WEEK));
                }
                if ((nonWorkDays & checkDayOff) != 0) {
                    if (VERBOSE && DEBUG > 2) {
                        System.out.println(">>>sysDaysOff: " + nonWorkDays);
                        System.out.println(">>>checkDayOff: " + checkDayOff);
                        System.out.println(">>>ANDed: " + (nonWorkDays &
                                checkDayOff));
                    }
                    calDay.setWorkingDay(false);
                    components.addElement(calDay);
                    if (VERBOSE && DEBUG > 0) {
                        System.out.println("   set day " +
                                gCal.get(Calendar.DAY_OF_WEEK) +
                                " non-working.");
                    }
                }
                preEmbarkationGCal = null;
                gCal.add(Calendar.DATE, 1);
            }
            while (gCal.before(gc_end));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        } catch (WTPropertyVetoException pve) {
            pve.printStackTrace();
        }
        if (l_begin > l_end) {
            throw new CalendarException("Start date is greater than or equal to End date.");
        }
        if (VERBOSE && DEBUG > 0) {
            System.out.println("*-> LocalCAP.calcComponents - OUT: stamps, " +
                    "start - end = " +
                    new Timestamp(l_begin) + " - " +
                    new Timestamp(l_end));
        }
        // Empty results are not cached, so a range with no non-working days is computed again on
        // each call.
        result = new QueryResult(new ObjectVector(components));
        if (result != null && result.hasMoreElements()) {
            cache.put(key, result);
            result.reset();
        }
        return result.getEnumeration();
    }
    /**
     * Null stays null; any other object must be Persistable, or the cast throws
     * ClassCastException.
     */
    private ObjectIdentifier getId(Object obj) {
        return obj == null ? null : PersistenceHelper.getObjectIdentifier((
                Persistable) obj);
    }
}
