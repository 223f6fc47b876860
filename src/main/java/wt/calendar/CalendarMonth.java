/*
 * Stores one month's calendar state: two masks for working and non-working days, a table of
 * per-day delegates, and an indefinite-delegate date and principal. The protected setDay, unsetDay
 * and isDaySet helpers turn a day number into its bit through day_bits. The set and unset wrappers
 * write the new mask back through the public setters. Externalization writes a version id followed
 * by the delegate table and the two masks; reading dispatches on that id, so an older id with the
 * same layout is still accepted.
 */
package wt.calendar;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.Hashtable;

import wt.fc.EvolvableHelper;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.util.WTPropertyVetoException;

/** Contains status information for a month.
 *
 * <p> This structure contains information about all the days within a month.
 * The workingDays and nonWorkingDays variables are 32 bit ints, each
 * bit representing a separate day. Delegates for individual days are
 * kept in a Hashtable keyed by date.
 * 
 */
public class CalendarMonth implements Externalizable
    {

    private static final String RESOURCE = "wt.calendar.calendarResource";
    /**
     * Used as the class name in the incompatible-version exception.
     */
    private static final String CLASSNAME = CalendarMonth.class.getName();
    // Integer bit array denoting which days are working.
    private int workingDays;
    // Integer bit array denoting which days are non-working.
    private int nonWorkingDays;
    // Hashtable holding those days that have been delegated for date/person
    // Keys are date Integers and values are principal references
    private Hashtable delegatedDays;
    /**
     * Standard serialization id; the stream content itself is versioned by
     * EXTERNALIZATION_VERSION_UID.
     */
    static final long serialVersionUID = 1;
    /**
     * Written first by writeExternal; readVersion compares the incoming id against it.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 5057150797127667599L;
    /**
     * Older id whose stream layout matches the current one; readOldVersion accepts it.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 7139127860120212378L;
    /**
     * Neither written by writeExternal nor read back, so these do not survive externalization;
     * they are set only through package-private setters.
     */
    private Timestamp delegateIndefinitelyDate;
    private WTPrincipalReference delegateIndefinitelyPRef;
    /**
     * Copied once at class initialization, so later changes to WTCalendar.VERBOSE are not seen
     * here.
     */
    private static boolean VERBOSE = WTCalendar.VERBOSE;
    /**
     * Entry n is 2 to the power n-1, so day 1 is 1 and day 31 is 1073741824 (bit 30). Index 0
     * holds 0 and is never reached, because callers require dates 1 to 31. The sign bit is never
     * used, which is why the helpers reject negative masks.
     */
    private final static int[] day_bits =
        {
        0,1,2,4,8,16,32,64,128,256,512,1024,2048,4096,8192,16384,
        32768,65536,131072,262144,524288,1048576,2097152,4194304,
        8388608,16777216,33554432,67108864,134217728,268435456,
        536870912,1073741824
        };
    private final static int ALL_DAYS_SET = 0x7fffffff;

    /**
     * Public no-arg constructor required by Externalizable; it leaves both masks at 0 and
     * delegatedDays null, unlike the static factory.
     */
    public CalendarMonth()
        {
        }

    /**
     * The order must match readVersion5057150797127667599L: version, delegate table, non-working
     * mask, then working mask.
     */
    public void writeExternal(ObjectOutput out) throws IOException
        {
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        out.writeObject(delegatedDays);
        out.writeInt(nonWorkingDays);
        out.writeInt(workingDays);
        }

    /**
     * The version long must be read first so that readVersion can pick the layout.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
        long version = in.readLong();
        readVersion(this, in, version, false, false);
        }

    /**
     * The current id goes straight to readVersion5057150797127667599L; any other id goes to
     * readOldVersion, which throws unless it is OLD_FORMAT_VERSION_UID. When old data came from a
     * PDSObjectInput, EvolvableHelper.requestRewriteOfEvolvedBlobbedObject is called after a
     * successful read.
     */
    protected boolean readVersion(CalendarMonth a_CalMonth, ObjectInput in,
        long version, boolean directlyFromDB, boolean checkBounds) throws IOException, ClassNotFoundException
        {
        if(version == EXTERNALIZATION_VERSION_UID)
            {
            return readVersion5057150797127667599L(in, version, checkBounds);
            }
        else
            {
            boolean result = readOldVersion(in, version, directlyFromDB, checkBounds);
            if (in instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            return result;
            }
        }


    /**
     * The exception message carries both ids for diagnosis.
     */
    private boolean readOldVersion(ObjectInput in,
        long version, boolean directlyFromDB, boolean checkBounds) throws IOException, ClassNotFoundException
        {
        if(version == OLD_FORMAT_VERSION_UID)
            {
            delegatedDays = (Hashtable)in.readObject();
            nonWorkingDays = in.readInt();
            workingDays = in.readInt();
			return true;
            }
        else
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

    public int getWorkingDays()
        {
        return workingDays;
        }

    /**
     * Stores the mask as given, with no range check; nothing here raises the declared veto.
     */
    public void setWorkingDays(int wDays) throws WTPropertyVetoException
        {
        workingDays = wDays;
        }

    public int getNonWorkingDays()
        {
        return nonWorkingDays;
        }

    public void setNonWorkingDays(int nwDays) throws WTPropertyVetoException
        {
        nonWorkingDays = nwDays;
        }

    /**
     * Returns the live table, so a caller that changes it changes this month.
     */
    public Hashtable getDelegatedDays()
        {
        if (VERBOSE)
            {
            if (delegatedDays != null)
                System.out.println("===>CalendarMonth.delegatedDays: "+delegatedDays.size());
            else
                System.out.println("===>CalendarMonth.delegatedDays: null");
            }
        return delegatedDays;
        }

    public void setDelegatedDays(Hashtable a_DelegatedDays) throws WTPropertyVetoException
        {
        if (VERBOSE)
            {
            if (a_DelegatedDays != null)
                System.out.println("===>CalendarMonth.a_DelegatedDays: "+a_DelegatedDays.size());
            else
                System.out.println("===>CalendarMonth.a_DelegatedDays: null");
            }
        delegatedDays = a_DelegatedDays;
        }

    /** Determines if a date is working.
     * Returns true if the date is specified as a working date for this month,
     * false otherwise.
     */
    public boolean isWorking(int date)
        {
        return(isDaySet(date, getWorkingDays()));
        }

    /** Determines if a date is non-working.
     * Returns true if the date is specified as a non-working date for this month,
     * false otherwise.
     */
    public boolean isNonWorking(int date)
        {
        return (isDaySet(date, getNonWorkingDays()));
        }

    /** Returns the principal delegated for the given day of this month.
     * This principal represents the person to whom work for the given
     * day has been delegated to.
     * @param date Integer specifying the date.
     * @return WTPrincipalReference of the delegate's, or null if no one has been
     * delegated for the given date.
     */
    public WTPrincipalReference getDelegate(int date)
        {
        // Keys are Integer objects matched by value, the same form setDelegatedDay stores; an
        // absent day or a null table gives null.
        Integer intDate = new Integer(date);
        WTPrincipalReference pRef = null;
        Hashtable h = getDelegatedDays();
        if (h != null)
            {
            if (h.containsKey(intDate))
                {
                pRef = (WTPrincipalReference)h.get(intDate);
                }
            if (VERBOSE)
                {
                System.out.println("===>CalendarMonth.getDelegate h: "+h.size());
                if (pRef != null)
                    System.out.println("===>CalendarMonth.getDelegate h returning: "+pRef.getClass());
                else
                    System.out.println("===>CalendarMonth.getDelegate h returning null pRef");
                }

            }
        else
            {
            if (VERBOSE)
                System.out.println("===>CalendarMonth.getDelegate h: null");
            }
        return pRef;
        }

    /**
     * checkBounds and version are not used; the fields are read in writeExternal's order.
     */
    private boolean readVersion5057150797127667599L(ObjectInput in,
        long version, boolean checkBounds) throws IOException, ClassNotFoundException
        {

        delegatedDays = (Hashtable)in.readObject();
        nonWorkingDays = in.readInt();
        workingDays = in.readInt();
        return true;
        }

    // Private utility methods
    private int setBit(int bits, int bit_to_turn_on)
        {
        // The |= only changes the local copy, and the returned value is the union: bits 5 (days 1
        // and 3) with bit 2 (day 2) gives 7.
        return bits |= bit_to_turn_on;
        }


    /**
     * Returns 0, not the input mask, when the date is outside 1..31 or bits is negative. For
     * example, date 4 with bits 1 uses day_bits[4] = 8 and gives 9 (days 1 and 4).
     */
    protected int setDay(int date, int bits)
        {
        int result = 0;
        if (date >= 1 && date <= 31 && bits >= 0)
            {
            result = setBit(bits, day_bits[date]);
            if (VERBOSE)
                {
                System.out.println("CalendarMonth.setDay");
                System.out.println("   day::> "+date);
                System.out.println("   day_bit::> "+day_bits[date]);
                System.out.println("   bits::> "+bits);
                System.out.println("   ORed::> "+result);
                }
            }
        return result;
        }

    private int clearBit(int bits, int bit_to_turn_off)
        {
        // AND with the complement clears the bit, leaving an unset day unset.
        return bits & ~bit_to_turn_off;
        }

    /**
     * Same range rule as setDay: bits 9 with date 4 gives 1, and a day that is already clear
     * leaves the mask unchanged.
     */
    protected int unsetDay(int date, int bits)
        {
        int result = 0;
        if (date >= 1 && date <= 31 && bits >= 0)
            {
            result = clearBit(bits, day_bits[date]);
            if (VERBOSE)
                {
                System.out.println("CalendarMonth.unsetDay");
                System.out.println("   day::> "+date);
                System.out.println("   day_bit::> "+day_bits[date]);
                System.out.println("   bits::> "+bits);
                System.out.println("   XORed::> "+result);
                }

            }
        return result;
        }

    private int checkBit(int bits, int bit_to_check)
        { // test bit_to_check
        // Nonzero only when that bit is present in bits.
        return bits & bit_to_check;
        }

    /**
     * False for dates outside 1..31 or a negative mask; otherwise true when the day's bit is set,
     * e.g. bits 9 with date 4 gives 8, which equals day_bits[4].
     */
    protected boolean isDaySet(int date, int bits)
        {
        boolean result = false;
        int temp = 0;
        if (date >= 1 && date <= 31 && bits >= 0)
            {
            temp = checkBit(bits, day_bits[date]);
            if (temp == day_bits[date])
                result = true;
            if (VERBOSE)
                {
                System.out.println("CalendarMonth.isDaySet");
                System.out.println("   day::> "+date);
                System.out.println("   day_bit::> "+day_bits[date]);
                System.out.println("   bits::> "+bits);
                System.out.println("   ANDed::> "+temp);
                }
            }

        return result;
        }

    /**
     * A null table is replaced by a new one, and the table is always stored back through
     * setDelegatedDays, so the first delegate attaches it. A null pRef removes the day instead.
     */
    protected void setDelegatedDay(int date, WTPrincipalReference pRef) throws WTPropertyVetoException
        {
        Hashtable h = getDelegatedDays();
        Integer intDate = new Integer(date);
        if (h != null)
            {
            if (VERBOSE) System.out.println("===>CalendarMonth.setDelegated h: "+h.size());
            }
        else
            {
            h = new Hashtable();
            if (VERBOSE) System.out.println("===>CalendarMonth.setDelegated h: null");
            }
        // if principal is null, then simply remove this entry from hashtable
        if (pRef == null)
            h.remove(intDate);
        else
            h.put(intDate, pRef);
        setDelegatedDays(h);
        }

    /**
     * The working and non-working masks are updated independently, so setting one does not clear
     * the other and a day can be in both; the veto exception is ignored.
     */
    protected void setWorkingDay(int date)
        {
        int temp = setDay(date, getWorkingDays());
        try
            {
            setWorkingDays(temp);
            }
        catch (WTPropertyVetoException wte)
            {
            }
        }

    protected void unsetWorkingDay(int date)
        {
        int temp = unsetDay(date, getWorkingDays());
        try
            {
            setWorkingDays(temp);
            }
        catch (WTPropertyVetoException wte)
            {
            }
        }

    protected void setNonWorkingDay(int date)
        {
        int temp = setDay(date, getNonWorkingDays());
        try
            {
            if (VERBOSE) System.out.println("CM.setNonWorkingDay: "+temp);
            setNonWorkingDays(temp);
            }
        catch (WTPropertyVetoException wte)
            {
            }
        }

    protected void unsetNonWorkingDay(int date)
        {
        int temp = unsetDay(date, getNonWorkingDays());
        try
            {
            setNonWorkingDays(temp);
            }
        catch (WTPropertyVetoException wte)
            {
            }
        }
        
    /** Month factory.
     * Creates a CalendarMonth object with no working or non-working days
     * specified and no delegates to cover any days.
     * @return Empty CalendarMonth object.
     */
    public static CalendarMonth CalendarMonth()
        {
        // Unlike the no-arg constructor, this gives an empty delegate table rather than null.
        CalendarMonth month = new CalendarMonth();
        month.delegatedDays = new Hashtable();
        month.workingDays = 0;
        month.nonWorkingDays = 0;
        return(month);
        }

    /**
     * A day counts as changed if it is in either mask or has a delegate.
     */
    public boolean isChanged(int day)
        {
        return ((isWorking(day) || isNonWorking(day) || getDelegate(day) != null) ? true : false);
        }

    public Timestamp getDelegateIndefinitelyDate()
        {
        return delegateIndefinitelyDate;
        }

    /**
     * Package-private, so only classes in wt.calendar can set it.
     */
    void setDelegateIndefinitelyDate(Timestamp indefinitelyDate)
        {
        delegateIndefinitelyDate = indefinitelyDate;
        }

    public WTPrincipalReference getDelegateIndefinitelyPRef()
        {
        return delegateIndefinitelyPRef;
        }

    void setDelegateIndefinitelyPRef(WTPrincipalReference indefinitelyPRef)
        {
        delegateIndefinitelyPRef = indefinitelyPRef;
        }
    }
