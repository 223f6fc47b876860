package wt.util;

import java.util.Locale;

public class WTStandardBooleanFormat
{
	public static final int TRUEFALSE_STANDARD_BOOLEAN_FORMAT = 0;

	private static final String RESOURCE = "wt.util.utilResource";

	private WTStandardBooleanFormat() {
	}

	public static String format(Boolean value, int format, Locale locale) {
		if (format != TRUEFALSE_STANDARD_BOOLEAN_FORMAT)
			throw new IllegalArgumentException("unknown boolean format " + format);
		return WTMessage.getLocalizedMessage(RESOURCE, value.booleanValue() ? utilResource.BOOLEAN_TRUE : utilResource.BOOLEAN_FALSE, null, locale);
	}
}
