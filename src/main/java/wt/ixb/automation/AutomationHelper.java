package wt.ixb.automation;

import wt.fc.EnumeratedType;
import wt.util.WTException;

public class AutomationHelper {

	public static String exportEnum(EnumeratedType value) {
		return value == null ? null : value.toString();
	}

	public static EnumeratedType importEnum(String value, String enumClassName) throws WTException {
		return value == null ? null : EnumeratedType.toEnumeratedType(enumClassName, value);
	}
}
