package wt.query;

import java.beans.PropertyChangeEvent;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTPropertyVetoException;

public class DateHelper {

    private static final String RESOURCE = "wt.query.dateHelperResource";

    private final Date date;

    public DateHelper(String value) throws WTPropertyVetoException {
        Date parsed = null;
        ResourceBundle bundle = bundle();
        for (Enumeration<String> keys = bundle.getKeys(); parsed == null && keys.hasMoreElements(); ) {
            parsed = parse(value, bundle.getStringArray(keys.nextElement()));
        }
        date = checked(parsed, value);
    }

    public DateHelper(String value, String precision) throws WTPropertyVetoException {
        date = checked(parse(value, bundle().getStringArray(precision)), value);
    }

    public Date getDate() {
        return date;
    }

    private static ResourceBundle bundle() {
        return ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
    }

    private static Date parse(String value, String[] patterns) {
        String text = value.trim();
        Locale locale = WTContext.getContext().getLocale();
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(text, position);
            if (parsed != null && position.getIndex() == text.length())
                return parsed;
        }
        return null;
    }

    private Date checked(Date parsed, String value) throws WTPropertyVetoException {
        if (parsed == null)
            throw new WTPropertyVetoException("Not a date: " + value, new PropertyChangeEvent(this, "date", null, value));
        return parsed;
    }
}
