package wt.eff.format;

import wt.services.ServiceFactory;

public class EffFormatHelper {

	public static final EffFormatService service = ServiceFactory.getService(EffFormatService.class);

	public static void confirmNonNullParameter(Object parameter, String parameterName) {
		if (parameter == null)
			throw new IllegalArgumentException("The parameter \"" + parameterName + "\" may not be null.");
	}

	public static boolean isEmptyOrNull(String value) {
		return value == null || value.length() == 0;
	}
}
