package wt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WTStandardDateFormat
{
	private WTStandardDateFormat() {
	}

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, WTContext.getContext().getLocale()).format(date);
	}

	public static Date parse(String text, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern, WTContext.getContext().getLocale());
		format.setLenient(false);
		return format.parse(text);
	}
}
