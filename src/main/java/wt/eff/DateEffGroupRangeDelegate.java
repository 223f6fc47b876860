package wt.eff;

import java.beans.PropertyChangeEvent;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import wt.eff.format.EffDateFormatHelper;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class DateEffGroupRangeDelegate implements EffGroupRangeDelegate {

    private static final String RESOURCE = "wt.eff.effResource";

    private Locale locale = Locale.getDefault();

    public void setLocale(Locale locale) {
        if (locale != null) {
            this.locale = locale;
        }
    }

    public EffRange pairToRange(Class rangeClass, String string1, String string2) throws WTPropertyVetoException {
        return pairToRange(rangeClass, string1, string2, true);
    }

    public EffRange pairToRange(Class rangeClass, String string1, String string2, boolean validate) throws WTPropertyVetoException {
        EffRange range;
        try {
            range = (EffRange) rangeClass.newInstance();
        } catch (InstantiationException e) {
            throw new WTRuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new WTRuntimeException(e);
        }
        Timestamp start = parse(string1);
        Timestamp end = parse(string2);
        if (validate && start != null && end != null && end.before(start)) {
            throw new WTPropertyVetoException(RESOURCE, "3", new Object[] { string1, string2 }, new PropertyChangeEvent(this, "range", string1, null));
        }
        range.setStart(start);
        range.setEnd(end);
        return range;
    }

    public String[] rangeToPair(EffRange range) {
        return new String[] { format((Date) range.getStart()), format((Date) range.getEnd()) };
    }

    public boolean isLessThan(EffRange range1, EffRange range2) {
        return ((Date) range1.getStart()).before((Date) range2.getStart());
    }

    public boolean isAdjacentTo(EffRange range1, EffRange range2) {
        if (EffDateFormatHelper.isEffDatesInTimestamp()) {
            return false;
        }
        Calendar next = Calendar.getInstance(EffDateFormatHelper.getTimeZone());
        next.setTime((Date) range1.getStart());
        next.add(Calendar.DAY_OF_MONTH, 1);
        return format(next.getTime()).equals(format((Date) range2.getStart()));
    }

    private Timestamp parse(String value) throws WTPropertyVetoException {
        if (value == null) {
            return null;
        }
        String[] patterns = EffDateFormatHelper.getEffDateFormats();
        for (int i = 0; i < patterns.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(patterns[i], locale);
            format.setTimeZone(EffDateFormatHelper.getTimeZone());
            format.setLenient(false);
            try {
                return new Timestamp(format.parse(value).getTime());
            } catch (ParseException e) {
            }
        }
        throw new WTPropertyVetoException(RESOURCE, "3", new Object[] { value, null }, new PropertyChangeEvent(this, "range", value, null));
    }

    private String format(Date value) {
        if (value == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(EffDateFormatHelper.getEffDateFormat(), locale);
        format.setTimeZone(EffDateFormatHelper.getTimeZone());
        return format.format(value);
    }
}
