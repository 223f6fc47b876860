package wt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class WTStandardDateFormat
{
	private static final Map<Integer, String> FORMATS = Map.of(
		3, "yyyy-MM-dd",
		4, "yyyy-MM-dd HH:mm",
		19, "yyyy-MM-dd HH:mm:ss z",
		22, "MM/dd/yyyy",
		25, "yyyy-MM-dd HH:mm:ss.S");

	private WTStandardDateFormat() {
	}

	public static String format(Date date) {
		return format(date, 19, WTContext.getContext().getLocale());
	}

	public static String format(Date date, int format, Locale locale) {
		String pattern = FORMATS.get(format);
		if (pattern == null)
			throw new IllegalArgumentException("unknown date format " + format);
		return new SimpleDateFormat(pattern, locale).format(date);
	}

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, WTContext.getContext().getLocale()).format(date);
	}

	public static Date parse(String text, int format) throws ParseException {
		String pattern = FORMATS.get(format);
		if (pattern == null)
			throw new IllegalArgumentException("unknown date format " + format);
		return parse(text, pattern);
	}

	public static Date parse(String text, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern, WTContext.getContext().getLocale());
		format.setLenient(false);
		return format.parse(text);
	}
}
