package wt.eff.format;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Implementation of the default date effectivity format.
 *
 */
public class DefaultDateEffFormat extends DateEffFormat implements Externalizable {

    private static final String RESOURCE = "wt.eff.format.formatResource";
    private static final String CLASSNAME = DefaultDateEffFormat.class.getName();
        
    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 6969581273819461995L;
        
    /**
     * Tolerance used by compareRangeValues when dates are stored as timestamps.
     */
    private static final int MILLISEC_IN_MINUTE = 60000;


    /* *********************** Externalizable methods ********************** */

    public void writeExternal(ObjectOutput oo) throws IOException {
        // The version is written first so that readExternal can reject an incompatible stream
        // before reading superclass state.
        oo.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(oo);
    }

    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        long local = 0, recorded = 0;
        if ((local = EXTERNALIZATION_VERSION_UID) ==
            (recorded = oi.readLong())) {
            super.readExternal(oi);
        } else {
            throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: " +
                "stream classdesc externalizationVersionUID=" + recorded +
                " local class externalizationVersionUID=" + local);
        }
    }


    /* ************ Methods from EffFormat and/or DateEffFormat ************* */

    /** Returns the display name of this format. */
    public String getDisplayName(Locale locale) {
        return WTMessage.getLocalizedMessage(RESOURCE, "DEFAULT_DATE_FORMAT_NAME", null, locale);
    }

    /** Returns the description for display to help the user identify this format. */
    public String getDisplayDescription(Locale locale) {
        return WTMessage.getLocalizedMessage(RESOURCE, "DEFAULT_DATE_FORMAT_DESCRIPTION", null, locale);
    }

    /**
     * Validates the specified rangeValue by checking whether it can be parsed
     * as a date using one of the configured effectivity date formats.
     * <p>
     * An empty value is reported as an empty start range if <code>isStart</code>
     * is true, otherwise as an empty date.
     * <p>
     * If the value is valid, the result is the empty string "".
     * If not, a localized error message is returned.
     */
    public String validateRangeValue(String rangeValue, EffState effState, Map<String,String> formatParams, boolean isStart) {
        String err = null;
        Locale locale=null;
        try{
         locale=SessionHelper.getLocale();
        }
        catch(WTException wx){
        wx.printStackTrace();
        }//end try/catch

        if (!EffFormatHelper.isEmptyOrNull(rangeValue)) {
            // Parsing uses the effectivity date locale, while the messages use the session locale.
            Date date = getParsedDate(rangeValue.trim(), EffDateFormatHelper.getLocale());
            if (date == null)
                err = WTMessage.getLocalizedMessage(RESOURCE, "INVALID_DATE", null, locale);
        }
        else if (isStart)
            err = WTMessage.getLocalizedMessage(RESOURCE, "EMPTY_START_RANGE", null, locale);
        else
            err = WTMessage.getLocalizedMessage(RESOURCE, "EMPTY_DATE", null, locale);

        return (err == null) ? "" : err;
    }

    /**
     * Compares two range values.
     * <p>@param leftValue The String representation of the long (number) value of the
     * time in milliseconds since January 1, 1970, 00:00:00 GMT marking
     * the time instance to compare to <code>rightValue</code>.
     * <p>@param rightValue The String representation of the long (number) value of the
     * time in milliseconds since January 1, 1970, 00:00:00 GMT marking
     * the time instance to compare to <code>leftValue</code>.
     * @throws EffFormatException if <code>leftValue</code> and/or
     * <code>rightValue</code> cannot be converted to long values.
     */
    public int compareRangeValues(String leftValue, String rightValue, EffState effState, Map<String,String> formatParams) throws EffFormatException {

        // Range values here are epoch milliseconds as strings, not display dates;
        // dateStringToTimestamp converts display text.
        EffFormatHelper.confirmNonNullParameter(leftValue, "leftValue");
        EffFormatHelper.confirmNonNullParameter(rightValue, "rightValue");

        final String trimmedLeft = leftValue.trim();
        final String trimmedRight = rightValue.trim();

        // Each value is checked separately so the exception names the offending value.
        confirmLongValue(trimmedLeft);
        confirmLongValue(trimmedRight);

        long diff;
        try {
            diff = Long.parseLong(trimmedLeft) - Long.parseLong(trimmedRight);
        }
        catch (NumberFormatException e) {
            throw new EffFormatException("Unable to convert \"" + trimmedLeft +  "\" and/or \"" + trimmedRight +  "\" to long (number) values. They must be a valid string representation of the time in milliseconds since January 1, 1970, 00:00:00 GMT for DateEffFormat's.");
        }
        if (EffDateFormatHelper.isEffDatesInTimestamp()) {
            // When effectivity dates are stored as timestamps, time differences
            // of up to a minute are treated as equal.
            final long absDiff = Math.abs(diff);
            // Within one minute either way counts as equal: 1000 and 60999 differ by 59999 and
            // give 0, while 1000 and 61001 differ by 60001 and give -1.
            if (absDiff <= MILLISEC_IN_MINUTE)
                return 0;
        }
        else {
            if (diff == 0) {
                return 0;
            }
        }
        // Only -1, 0 or 1 is returned, whatever the size of the difference.
        int result = (diff > 0) ? 1 : -1;
        return result;
    } // end compareRangeValues()


    /**
     * Indicates whether EffFormat.ADD_TO_RANGE_VALUE_OPERATION (using the
     * <code>addToRangeValue</code> method) operation is available for this
     * effectivity format or not.
     */
    public boolean supportsRangeArithmetic() { return true; }


    /**
     * Moves the date by the given number of days, or by the given number of
     * minutes when effectivity dates are stored as timestamps.
     *
     * @throws EffFormatException in case rangeValue cannot be interpreted as
     * a long (number) value.
     */
    public String addToRangeValue(String rangeValue, int times, EffState effState, Map<String,String> formatParams) throws EffFormatException {

        // With times 0 the input is returned as given, untrimmed and unchecked.
        EffFormatHelper.confirmNonNullParameter(rangeValue, "rangeValue");

        String result = null;
        if (times != 0) {
            String trimmedValue = rangeValue.trim();
            confirmLongValue(trimmedValue);

            // Calendar arithmetic in the effectivity time zone keeps the wall-clock time when
            // adding days, so a day step across a daylight saving change is not always 24 hours.
            final Calendar cal = Calendar.getInstance(EffDateFormatHelper.getTimeZone(), EffDateFormatHelper.getLocale());
            cal.setTime(new Timestamp(Long.parseLong(trimmedValue)));

            // The unit follows the storage mode, days for dates and minutes for timestamps,
            // matching the one-minute tolerance in compareRangeValues.
            cal.add(EffDateFormatHelper.isEffDatesInTimestamp() ? Calendar.MINUTE : Calendar.DATE, times);

            // The result is epoch milliseconds as a string, the form compareRangeValues expects.
            result = Long.toString(cal.getTime().getTime());
        }
        else
            result = rangeValue;

        return result;
    }


    /* ********************* Methods from DateEffFormat ******************** */

    /**
     * Parses the given DefaultDateEffFormat date String representation according to the given Locale
     * and returns a Timestamp representation of that value.
     * <p>
     * @param dateString The DefaultDateEffFormat effectivity date in String format
     * @param locale <code>Locale</code> of the effectivity date; if null, the effectivity date locale is used.
     * @return java.sql.Timestamp The Timestamp representation of the DefaultDateEffFormat
     * effectivity date as specified by dateString parameter value.
     */
    public Timestamp dateStringToTimestamp(String dateString, Locale locale) {
        // dateString must parse under one of the patterns; otherwise getParsedDate returns null
        // and the next line throws NullPointerException.
        if (locale == null) locale = EffDateFormatHelper.getLocale();
        Date date = getParsedDate(dateString, locale);
        return new Timestamp(date.getTime());
    } // end dateStringToTimestamp()



    /* ********************** Helper methods ******************************* */

    /*
     * Returns a <code>java.util.Date</code> parsed from the <code>dateString</code>
     * parameter value, using the first of the available date patterns that parses it.
     * @return Date for the <code>dateString</code> value if the value can be parsed into a valid
     * <code>Date</code> object using one of the supported patterns.
     * null otherwise.
     */
    protected Date getParsedDate(String dateString, Locale locale) {
        EffFormatHelper.confirmNonNullParameter(dateString, "dateString");

        final String[] dayPatterns = getDayPatterns();

        // Patterns are tried in array order and the first full match wins, so the order decides
        // ambiguous strings. An empty array yields null.
        Date date = null;
        for (int i = 0; i < dayPatterns.length; i++)
            if ((date = parseDate(dateString, dayPatterns[i], locale)) != null)
                break;

        return date;
    } // end getParsedDate()


    /**
     * Returns the date formats to check for matching while parsing or validating
     * a date String.
     * @return String[] Array of String that includes date format patterns from
     * EffDateFormatHelper.getEffDateFormats()
     */
    protected String[] getDayPatterns() {
        return EffDateFormatHelper.getEffDateFormats();
    }

    /*
     * Returns a SimpleDateFormat for the given pattern that is set to be
     * strict while parsing.
     *
     * @return DateFormat Strict SimpleDateFormat to parse the date string
     * according to the given pattern string.
     */
    protected DateFormat getStrictDateFormatInstance(String datePattern, Locale locale) {
        EffFormatHelper.confirmNonNullParameter(datePattern, "datePattern");

        // A new SimpleDateFormat per call means no instance is shared between threads, since the
        // class is not thread-safe.
        DateFormat dateFormat = null;
        if (locale != null)
            dateFormat = new SimpleDateFormat(datePattern, locale);
        else
            dateFormat = new SimpleDateFormat(datePattern); // to create with default locale

        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        dateFormat.setLenient(false);
        dateFormat.setTimeZone(EffDateFormatHelper.getTimeZone());
        return dateFormat;
    }


    /*
     * @return Date for the <code>dateString</code> value if the value can be parsed into a valid
     * <code>Date</code> object based on the date format specified by <code>datePattern</code>,
     * null otherwise.
     */
    protected Date parseDate(String dateString, String datePattern, Locale locale) {
        final DateFormat dateFormat = getStrictDateFormatInstance(datePattern, locale);
        // The ParsePosition overload returns null on failure instead of throwing ParseException.
        final ParsePosition pos = new ParsePosition(0);
        Date result = dateFormat.parse(dateString, pos);

        // The parse may succeed on only a leading part of the string; a value is only
        // accepted if the whole date string was consumed.
        if (pos.getIndex() != dateString.length())
            result = null;

        return result;
    } // end parseDate()

    
    /*
     * Throws EffFormatException if the <code>value</code> cannot be
     * interpreted as a long (number) value.
     */
    protected void confirmLongValue(String value) {
        // An optional sign is accepted but not surrounding blanks, so callers trim first.
        try {
            Long.parseLong(value);
        }
        catch (NumberFormatException e) {
            throw new EffFormatException("Unable to convert \"" + value +  "\" to a long (number) value. It must be a valid string representation of the time in milliseconds since January 1, 1970, 00:00:00 GMT for DateEffFormat's.");
        }
    }


} // end class DefaultDateEffFormat
