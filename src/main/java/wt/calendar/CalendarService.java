package wt.calendar;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import wt.fc.collections.WTCollection;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.util.WTException;

/**
 * Remote service interface for calendar operations.
 */
@RemoteInterface
public interface CalendarService {

    /**
     * This method is used to set the days in the calendar of the specified calendar owner, identified by the
     * <code>WTPrincipalReference</code>, to working days within the range from the given start date to the given end
     * date.
     *
     * @param forUser
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     *            <code>long</code> representation of the start date, casted to a <code>Timestamp</code>, when the
     *            method sets the days to working days.
     * @param end
     *            <code>long</code> representation of the end date, casted to a <code>Timestamp</code>, when the method
     *            sets the days to working days.
     * @param flags
     *            flags used in the update of the calendar. DRYRUN, STOPONERROR or CHECKCONFLICTS
     * @return the <code>CalendarMonth</code> of the changed calendar month, where the given <code>start</code> date is
     *         at the days in the month.
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see CalendarMonth
     */
    CalendarMonth setWorkDays(WTPrincipalReference forUser, long start, long end, int flags) throws WTException;

    /**
     * This method is used to set the days in the calendar of the specified calendar owner, identified by the
     * <code>WTPrincipalReference</code>, to non-working days within the range from the given <code>start</code> date to
     * the given <code>end</code> date.
     *
     * @param forUser
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     *            <code>long</code> representation of the start date, casted to a <code>Timestamp</code>, when the
     *            method sets the days to non-working days.
     * @param end
     *            <code>long</code> representation of the end date, casted to a <code>Timestamp</code>, when the method
     *            sets the days to non-working days.
     * @param flags
     *            flags used in the update of the calendar. DRYRUN, STOPONERROR or CHECKCONFLICTS
     * @return the <code>CalendarMonth</code> of the changed calendar month, where the given <code>start</code> date is
     *         at the days in the month.
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see CalendarMonth
     */
    CalendarMonth setNonWorkDays(WTPrincipalReference forUser, long start, long end, int flags) throws WTException;

    /**
     * This method is used to set the days in the calendar of the specified calendar owner, identified by the
     * <code>WTPrincipalReference</code>, so that in future the specified user is delegate for this calendar owner. This
     * operation is not cycle-safe. If you have set the holidays to delegate user B, it will cause an exception, when
     * setting another day to delegate user C and user C has set her own days to delegate user B.
     *
     * @param forUser
     *            the calendar owner for whose calendar this operation is called.
     * @param user
     *            user to delegate to
     * @param flags
     *            flags used in the update of the calendar. DRYRUN, STOPONERROR or CHECKCONFLICTS
     * @exception CalendarException
     *                if the <code>user</code> is the calendar owner.
     * @exception CalendarException
     *                if cycle or multi-level delegations are detected.
     * @param start
     *            <code>long</code> representation of the delegation's start date
     * @param end
     *            <code>long</code> representation of the delegation's end date
     * @return the <code>CalendarMonth</code> of the changed calendar month, where the given <code>start</code> date is
     *         at the days in the month.
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see CalendarMonth
     */
    CalendarMonth setDelegatedDays(WTPrincipalReference forUser, WTPrincipalReference user, long start, long end, int flags) throws WTException;

    /**
     * This method is used to set the days in the calendar of the specified calendar owner, identified by the
     * <code>WTPrincipalReference</code>, so that in future the specified user is delegate for this calendar owner. This
     * operation is not cycle-safe. If you have set the holidays to delegate user B, it will cause an exception, when
     * setting another day to delegate user C and user C has set her own days to delegate user B.
     *
     * @param forUser
     *            the calendar owner for whose calendar this operation is called.
     * @param user
     *            user to delegate to
     * @param start
     *            <code>long</code> representation of the delegation's start date, casted to a <code>Timestamp</code>.
     * @param flags
     *            flags used in the update of the calendar. DRYRUN, CHECKCONFLICTS
     * @exception CalendarException
     *                if the <code>user</code> is the calendar owner.
     * @exception CalendarException
     *                if cycle or multi-level delegations are detected.
     * @exception CalendarException
     *                if a long-term delegation is already set
     * @return the <code>CalendarMonth</code> of the changed calendar month, where the given <code>start</code> date is
     *         at the days in the month.
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see CalendarMonth
     */
    CalendarMonth setDelegateIndefinitely(WTPrincipalReference forUser, WTPrincipalReference user, long start, int flags)
            throws WTException;

    /**
     * This method is used to clear all exceptions in the calendar of the specified calendar owner, identified by the
     * <code>WTPrincipalReference</code>, and reset the exception days to working days within the range from the given
     * start date to the given end date.
     *
     * @param forUser
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     *            <code>long</code> representation of the start date, casted to a <code>Timestamp</code>, when the
     *            method sets the days to working days.
     * @param end
     *            <code>long</code> representation of the end date, casted to a <code>Timestamp</code>, when the method
     *            sets the days to working days.
     * @param includeWorkingDays
     *            flag whether to include days, set to working days previously
     * @param flags
     *            flags used in the update of the calendar. DRYRUN, STOPONERROR or CHECKCONFLICTS
     * @return the <code>CalendarMonth</code> of the changed calendar month, where the given <code>start</code> date is
     *         at the days in the month.
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see CalendarMonth
     */
    CalendarMonth clearDays(WTPrincipalReference forUser, long start, long end, boolean includeWorkingDays, int flags) throws WTException;

    /**
     * This method is used to get the calendar month of the specified calendar owner. Nonexistent entries are
     * automatically created. The result of this method does not modify the database.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param year
     *            is the year of the month to be returned.
     * @param month
     *            is the number of the month to return. Starts with January = 0.
     * @param flags
     *            flags used in reading the calendar.
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see CalendarMonth
     */
    CalendarMonth getCalendarMonth(WTPrincipalReference user, int year, int month, int flags) throws WTException;

    /**
     * This method calculates the deadline for the <code>user</code> starting from <code>start</code> adding
     * <code>workingDays</code> working days.
     *
     * @param user
     *            user, for whom to calculate the deadline
     * @param start
     *            <code>long</code> representation of the date, casted to a <code>Timestamp</code>, from which on to
     *            calculate the deadline.
     * @param workingDays
     *            number of working days, counted for the deadline.
     * @return a <code>Timestamp</code> of the date of the deadline.
     */
    Timestamp calculateDeadline(WTPrincipal user, long start, long workingDays) throws WTException;

    /**
     * This method calculates the deadline for the <code>user</code> starting from <code>start</code> adding
     * <code>workingDays</code> working days.
     *
     * @param user
     *            user, for whom to calculate the deadline
     * @param start
     *            <code>long</code> representation of the date, casted to a <code>Timestamp</code>, from which on to
     *            calculate the deadline.
     * @param workingDays
     *            number of working days, counted for the deadline.
     * @return a <code>Timestamp</code> of the date of the deadline.
     */
    Timestamp calculateDeadline(WTPrincipalReference user, long start, long workingDays) throws WTException;

    /**
     * This method calculates the deadline for the <code>user</code> starting from <code>start</code> adding
     * <code>workingDays</code> working days.
     *
     * @param user
     *            user, for whom to calculate the deadline
     * @param start
     *            <code>long</code> representation of the date, casted to a <code>Timestamp</code>, from which on to
     *            calculate the deadline.
     * @param workingDays
     *            number of working days, counted for the deadline.
     * @return a <code>Timestamp</code> of the date of the deadline.
     */
    Timestamp calculateDeadline(WTPrincipal user, long start, int workingDays) throws WTException;

    /**
     * This method calculates the deadline for the <code>user</code> starting from <code>start</code> adding
     * <code>workingDays</code> working days.
     *
     * @param user
     *            user, for whom to calculate the deadline
     * @param start
     *            <code>long</code> representation of the date, casted to a <code>Timestamp</code>, from which on to
     *            calculate the deadline.
     * @param workingDays
     *            number of working days, counted for the deadline.
     * @return a <code>Timestamp</code> of the date of the deadline.
     */
    Timestamp calculateDeadline(WTPrincipalReference user, long start, int workingDays) throws WTException;

    /**
     * This method calculates how many working days the <code>user</code> has within the range from <code>start</code>
     * to <code>end</code>. The deepest level of delegation is used in the evaluation.
     *
     * @param user
     *            <code>WTPrincipal</code>, for whom to calculate how many working days he has within the given range
     * @param start
     *            <code>long</code> representation of the start date for the range
     * @param end
     *            <code>long</code> representation of the end date for the range
     * @return the number of working days the <code>user</code> has within the range.
     * @see #calculateWorkingDays(WTPrincipalReference,long,long,int)
     * @see #getDelegate(WTUser,long,long)
     * @see #calculateWorkingPeriods
     */
    int calculateWorkingDays(WTPrincipal user, long start, long end) throws WTException;

    /**
     * This method calculates how many working days the <code>user</code> has within the range from <code>start</code>
     * to <code>end</code>. The deepest level of delegation is used in the evaluation.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     *            <code>long</code> representation of the start date for the range
     * @param end
     *            <code>long</code> representation of the end date for the range
     * @return the number of working days the <code>user</code> has within the range.
     * @see #calculateWorkingDays(WTPrincipalReference,long,long,int)
     * @see #getDelegate(WTUser,long,long)
     * @see #calculateWorkingPeriods
     */
    int calculateWorkingDays(WTPrincipalReference user, long start, long end) throws WTException;

    /**
     * This method returns the user, who is the delegate of the specified user within the given date range from
     * <code>start</code> date to <code>end</code> date.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     *            the start date of the range to analyse
     * @param end
     *            the end date of the range to analyse
     * @return the user, who is the delegate for the given date range.
     * @see #calculateWorkingDays(WTPrincipal,long,long)
     * @see #calculateWorkingDays(WTPrincipalReference,long,long)
     * @see #calculateWorkingDays
     * @see #calculateWorkingDays(WTPrincipalReference,long,long,int)
     * @see #calculateWorkingPeriods
     */
    WTUser getDelegate(WTUser user, long start, long end) throws WTException;

    /**
     * This method returns the user, who is the delegate of the specified user within the given date range from
     * <code>start</code> date to <code>end</code> date.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     *            the start date of the range to analyse
     * @param end
     *            the end date of the range to analyse
     * @return the user, who is the delegate for the given date range.
     * @see #calculateWorkingDays(WTPrincipal,long,long)
     * @see #calculateWorkingDays(WTPrincipalReference,long,long)
     * @see #calculateWorkingDays
     * @see #calculateWorkingDays(WTPrincipalReference,long,long,int)
     * @see #calculateWorkingPeriods
     */
    WTPrincipalReference getDelegate(WTPrincipalReference user, long start, long end) throws WTException;

    /**
     * This method calculates how many periods the <code>user</code> has within the range from <code>start</code> to
     * <code>end</code>. Example: A user has work days from a-b and c-d (a<b<c<d), and has ten working days within the
     * range from a-d. This method will return 2, while the method calculateWorkingDays will return 10 for this example.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     *            <code>long</code> representation of the start date for the range
     * @param end
     *            <code>long</code> representation of the end date for the range
     * @return the number of working periods the <code>user</code> has within the range.
     * @see #calculateWorkingDays
     */
    int calculateWorkingPeriods(WTPrincipal user, long start, long end) throws WTException;

    /**
     * This method calculates how many periods the <code>user</code> has within the range from <code>start</code> to
     * <code>end</code>. Example: A user has work days from a-b and c-d (a<b<c<d), and has ten working days within the
     * range from a-d. This method will return 2, while the method calculateWorkingDays will return 10 for this example.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     *            <code>long</code> representation of the start date for the range
     * @param end
     *            <code>long</code> representation of the end date for the range
     * @return the number of working periods the <code>user</code> has within the range.
     * @see #calculateWorkingDays
     */
    int calculateWorkingPeriods(WTPrincipalReference user, long start, long end) throws WTException;

    /**
     * This overload of calculateWorkingDays takes flags that control whether the delegation of the calendar owner is
     * considered for determining working days.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     * @param end
     * @param flags
     * @return int number of working days
     * @exception WTException
     */
    int calculateWorkingDays(WTPrincipal user, long start, long end, int flags) throws WTException;

    /**
     * This overload of calculateWorkingDays takes flags that control whether the delegation of the calendar owner is
     * considered for determining working days.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     * @param end
     * @param flags
     * @return int number of working days
     * @exception WTException
     */
    int calculateWorkingDays(WTPrincipalReference user, long start, long end, int flags) throws WTException;

    /**
     * This overload of calculateWorkingPeriods takes flags that control whether the delegation of the calendar owner
     * is considered for determining working days.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     * @param end
     * @param flags
     * @return int
     * @exception WTException
     */
    int calculateWorkingPeriods(WTPrincipal user, long start, long end, int flags) throws WTException;

    /**
     * This overload of calculateWorkingPeriods takes flags that control whether the delegation of the calendar owner
     * is considered for determining working days.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     * @param end
     * @param flags
     * @return int
     * @exception WTException
     */
    int calculateWorkingPeriods(WTPrincipalReference user, long start, long end, int flags) throws WTException;

    /**
     * This overload of calculateDeadline takes flags that control whether the delegation of the calendar owner is
     * considered for determining working days.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     * @param workingDays
     * @param flags
     * @return Timestamp
     * @exception WTException
     */
    Timestamp calculateDeadline(WTPrincipal user, long start, long workingDays, int flags) throws WTException;

    /**
     * This overload of calculateDeadline takes flags that control whether the delegation of the calendar owner is
     * considered for determining working days.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     * @param workingDays
     * @param flags
     * @return Timestamp
     * @exception WTException
     */
    Timestamp calculateDeadline(WTPrincipalReference user, long start, long workingDays, int flags) throws WTException;

    /**
     * This overload of calculateDeadline takes flags that control whether the delegation of the calendar owner is
     * considered for determining working days.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     * @param workingDays
     * @param flags
     * @return Timestamp
     * @exception WTException
     */
    Timestamp calculateDeadline(WTPrincipal user, long start, int workingDays, int flags) throws WTException;

    /**
     * This overload of calculateDeadline takes flags that control whether the delegation of the calendar owner is
     * considered for determining working days.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     * @param workingDays
     * @param flags
     * @return Timestamp
     * @exception WTException
     */
    Timestamp calculateDeadline(WTPrincipalReference user, long start, int workingDays, int flags) throws WTException;

    /**
     * check, whether the delegate is indefinitely delegate. It is cycle-safe.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     *            start of the range in which to check the indefinite delegate
     * @param end
     *            end of the range in which to check the indefinite delegate
     * @param flags
     * @return <code>true</code> if indefinite delegate within the range
     * @exception WTException
     */
    boolean checkIndefiniteDelegate(WTPrincipalReference user, long start, long end, int flags) throws WTException;

    /**
     * This method is used to set given days in the calendar of the specified calendar owner, identified by the
     * <code>WTPrincipalReference</code>, so that the specified user is delegate for this calendar owner on these days.
     *
     * @param forUser
     *            the calendar owner for whose calendar this operation is called.
     * @param user
     *            user to delegate to
     * @param days
     *            the days to delegate
     * @param flags
     *            flags used in the update of the calendar. CHECKCONFLICTS, DRYRUN, or STOPONERROR
     * @return the <code>CalendarMonth</code> of the changed calendar month.
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see CalendarMonth
     */
    CalendarMonth setDelegatedDays(WTPrincipalReference forUser, WTPrincipalReference user, List<Date> days, int flags) throws WTException;

    /**
     * This method is used to clear all exceptions in the calendar of the specified calendar owner, identified by the
     * <code>WTPrincipalReference</code>, and reset the exception days to working days. Parameter list of days must be
     * not null. If includeWorkingDays is true, then listed days, set to working days previously, are returned to
     * non-working days. All other listed days, set to non-working previously, are just reset to default days. If
     * includeWorkingDays is false listed days, set to working previously, are untouched.
     *
     * @param forUser
     *            the calendar owner for whose calendar this operation is called.
     * @param days
     *            the days to reset
     * @param includeWorkingDays
     *            flag whether to include days, set to working days previously
     * @param includeNonWorkingDays
     *            flag whether to include days, set to non-working days previously
     * @param flags
     *            flags used in the update of the calendar. CHECKCONFLICTS, DRYRUN, or STOPONERROR
     * @return the <code>CalendarMonth</code> of the changed calendar month.
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see CalendarMonth
     */
    CalendarMonth clearDays(WTPrincipalReference forUser, List<Date> days, boolean includeWorkingDays, boolean includeNonWorkingDays, int flags) throws WTException;

    /**
     * This method is used to reset the given day in the calendar of the specified calendar owner, identified by the
     * <code>WTPrincipalReference</code>. If the flag includeWorkingDay is true, then the day, set to working day
     * previously, is returned to non-working days. If the flag includeNonWorkingDay is true, then the day, set to
     * non-working day previously, is just reset to default days. If at least one flag is true, according days are
     * reset. If both flags are false, nothing is reset.
     *
     * @param forUser
     *            the calendar owner for whose calendar this operation is called.
     * @param date
     *            - the date to reset
     * @param includeWorkingDay
     *            flag whether to include day, set to working day previously
     * @param includeNonWorkingDay
     *            flag whether to include day, set to non-working day previously
     * @param flags
     *            flags used in the update of the calendar. CHECKCONFLICTS, DRYRUN, or STOPONERROR
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see CalendarMonth
     */
    CalendarMonth clearDays(WTPrincipalReference forUser, Date date, boolean includeWorkingDay, boolean includeNonWorkingDay, int flags) throws WTException;

    /**
     * This method is used to set given days in the calendar of the specified calendar owner, identified by the
     * <code>WTPrincipalReference</code>, to working days.
     *
     * @param forUser
     *            the calendar owner for whose calendar this operation is called.
     * @param workingDays
     *            the days to set to working days
     * @param flags
     *            flags used in the update of the calendar. CHECKCONFLICTS, DRYRUN, or STOPONERROR
     * @return the <code>CalendarMonth</code> of the changed calendar month.
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see CalendarMonth
     */
    CalendarMonth setWorkDays(WTPrincipalReference forUser, List<Date> workingDays, int flags) throws WTException;

    /**
     * This method is used to set given days in the calendar of the specified calendar owner, identified by the
     * <code>WTPrincipalReference</code>, to non-working days.
     *
     * @param forUser
     *            the calendar owner for whose calendar this operation is called.
     * @param nonWorkingDays
     *            the days to set to non-working days
     * @param flags
     *            flags used in the update of the calendar. CHECKCONFLICTS, DRYRUN, or STOPONERROR
     * @return the <code>CalendarMonth</code> of the changed calendar month.
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see CalendarMonth
     */
    CalendarMonth setNonWorkDays(WTPrincipalReference forUser, List<Date> nonWorkingDays, int flags) throws WTException;

    /**
     * This method is used to set the days in the calendar of the specified calendar owner, identified by the
     * <code>WTPrincipalReference</code>, so that in future the specified user is delegate for this calendar owner. This
     * operation is not cycle-safe. If you have set the holidays to delegate user B, it will cause an exception, when
     * setting another day to delegate user C and user C has set her own days to delegate user B.
     *
     * @param forUser
     *            the calendar owner for whose calendar this operation is called.
     * @param user
     *            user to delegate to
     * @param start
     *            start date of the delegation.
     * @param flags
     *            flags used in the update of the calendar. CHECKCONFLICTS, DRYRUN, or STOPONERROR
     * @exception CalendarException
     *                if the <code>user</code> is the calendar owner.
     * @exception CalendarException
     *                if cycle or multi-level delegations are detected.
     * @exception CalendarException
     *                if a long-term delegation is already set
     * @return the <code>CalendarMonth</code> of the changed calendar month, where the given <code>start</code> date is
     *         at the days in the month.
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see CalendarMonth
     */
    CalendarMonth setDelegateIndefinitely(WTPrincipalReference forUser, WTPrincipalReference user, Date start, int flags)
            throws WTException;

    /**
     * This method returns the system calendar owner. This user owns all holidays, for example Christmas.
     *
     * @return <code>WTPrincipalReference</code> of the system calendar owner.
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see wt.org.WTPrincipalReference
     */
    WTPrincipalReference getSystemCalendarOwner() throws WTException;

    /**
     * This method returns the most recently used delegates of the <code>WTPrincipalReference</code> user.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @return recently used delegate users
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see wt.org.WTPrincipalReference
     */
    WTCollection getMostRecentUsedDelegatee(WTPrincipalReference user) throws WTException;

    /**
     * This method returns the most recently used calendar users of the <code>WTPrincipalReference</code> user, i.e.
     * users who already set calendar entries for or by <code>user</code>.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @return recently used calendar users
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see wt.org.WTPrincipalReference
     */
    WTCollection getMostRecentUsedCalendarUser(WTPrincipalReference user) throws WTException;

    /**
     * This method returns the user, who is the delegate of the specified user within the given date range from
     * <code>start</code> date to <code>end</code> date.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param start
     *            the start date of the range to analyse
     * @param end
     *            the end date of the range to analyse
     * @param flags
     *            flags used in the evaluation
     * @return the user, who is the delegate for the given date range.
     */
    WTPrincipalReference getDelegate(WTPrincipalReference user, long start, long end, int flags) throws WTException;

    /**
     * This method returns the Directory Service Names of all Available Directory Services.
     * If there is not Directory Service defined, then this method returns a String Array with length 1 with an empty element.
     */
    String[] getAllDirectoryServiceNames() throws WTException;

    /**
     * This method is used to find all users on all defined Directory Services starting at
     * db search and followed by all available Directory Services. A caller must provide
     * a String name of a user to lookup by user's login ID, first name, or last name
     *
     * @param name identification to lookup a user
     * @param allDirectoryServiceNames String Array with all defined directory service names
     * @return WTCollection containing WTPrincipalReference Objects of all found users
     */
    WTCollection findUsers(String name, String[] allDirectoryServiceNames) throws WTException;

    /**
     * This method searches for and returns users or groups from the local database using search criteria provided by
     * the caller.
     *
     * @param name The search name provided by the caller for lookup.
     * @return A collection of WTPrincipalReference objects that represents the users or groups in the local database that matched
     * the provided search string.
     */
    WTCollection findUsers(String name) throws WTException;

    /**
     * This method is used to clear all exceptions in the calendar of the specified calendar owner, identified by the
     * <code>WTPrincipalReference</code>, and reset the exception days to working days.
     *
     * @param user
     *            the calendar owner for whose calendar this operation is called.
     * @param includeWorkingDays
     *            flag whether to include days, set to working days previously
     * @param includeNonWorkingDays
     *            flag whether to include days, set to non-working days previously
     * @param flags
     *            flags used in the update of the calendar. CHECKCONFLICTS, DRYRUN, or STOPONERROR.
     * @exception wt.util.WTException
     *                forwards the {@linkplain Exception} <i>ex</i> as a {@linkplain WTException exception} or throws it
     *                directly, if <i>ex</i> is a {@linkplain WTException exception} itself, if an internal error is
     *                occurring.
     * @see CalendarMonth
     */
    void clearAlldays(WTPrincipalReference user, boolean includeWorkingDays, boolean includeNonWorkingDays, int flags)
            throws WTException;
}
