package wt.eff.format;

import java.util.Locale;
import java.util.TimeZone;

import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;

public class EffDateFormatHelper {

	private static final String DATE_FORMATS_PROPERTY = "wt.eff.dateFormats";
	private static final String TIMESTAMP_PROPERTY = "wt.eff.datesInTimestamp";
	private static final String DEFAULT_DATE_FORMATS = "yyyy-MM-dd,yyyy/MM/dd,MM/dd/yyyy";
	private static final String TIMESTAMP_DATE_FORMATS = "yyyy-MM-dd HH:mm,yyyy/MM/dd HH:mm,MM/dd/yyyy HH:mm";

	private static final boolean EFF_DATES_IN_TIMESTAMP;
	private static final String[] EFF_DATE_FORMATS;

	static {
		try {
			WTProperties properties = WTProperties.getLocalProperties();
			EFF_DATES_IN_TIMESTAMP = properties.getProperty(TIMESTAMP_PROPERTY, false);
			String formats = properties.getProperty(DATE_FORMATS_PROPERTY, EFF_DATES_IN_TIMESTAMP ? TIMESTAMP_DATE_FORMATS : DEFAULT_DATE_FORMATS);
			EFF_DATE_FORMATS = formats.split("\\s*,\\s*");
		}
		catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
	}

	public static boolean isEffDatesInTimestamp() {
		return EFF_DATES_IN_TIMESTAMP;
	}

	public static String[] getEffDateFormats() {
		return EFF_DATE_FORMATS.clone();
	}

	public static String getEffDateFormat() {
		return EFF_DATE_FORMATS[0];
	}

	public static Locale getLocale() {
		try {
			return SessionHelper.getLocale();
		}
		catch (WTException e) {
			return WTContext.getContext().getLocale();
		}
	}

	public static TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}
}
