package wt.iba.value;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Locale;

import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.FloatValueDefaultView;
import wt.iba.value.litevalue.TimestampValueDefaultView;

public class IBAValueUtility {

    public static String getLocalizedIBAValueDisplayString(AbstractValueView value, Locale locale) {
        if (value instanceof TimestampValueDefaultView && ((TimestampValueDefaultView) value).getValue() != null) {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).format(((TimestampValueDefaultView) value).getValue());
        }
        if (value instanceof FloatValueDefaultView) {
            return NumberFormat.getInstance(locale).format(((FloatValueDefaultView) value).getValue());
        }
        return value.getLocalizedDisplayString();
    }
}
