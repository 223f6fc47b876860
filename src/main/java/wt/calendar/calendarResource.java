package wt.calendar;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.calendar.calendarResource")
public final class calendarResource extends WTListResourceBundle {

    @RBEntry("Calendar")
    public static final String CALENDAR = "1";

    @RBEntry("Error! Cyclic delegation is not allowed.")
    public static final String CYCLIC = "2";

    @RBEntry("Delegation notification of {0}")
    public static final String DELEGATION_NOTIFICATION_SUBJECT = "3";

    @RBEntry("Error! Delegation to a non-working day is not allowed.")
    public static final String DELEGATION_TO_NON_WORKING_DAY = "4";

    @RBEntry("Delegation notification")
    public static final String DELEGATION_NOTIFICATION = "5";

    @RBEntry("Note: the calendar's LocalCAP received a start_date / end_date out of range.\n To correct this error, check and modify the start, end and deadline dates of the process, project, plan, etc.")
    public static final String DELTA_ERROR = "7";

    @RBEntry("Note: calendar settings of past dates cannot be reset.")
    public static final String RESET_OLD_DATE_EXCEPTION = "8";

    @RBEntry("Note: delegation settings of past dates cannot be changed.")
    public static final String DELEGATE_OLD_DATE_EXCEPTION = "9";

    @RBEntry("Error! A long-term delegation to {0} is already set.")
    public static final String LONG_TERM_DELEGATION_SET = "10";
}
