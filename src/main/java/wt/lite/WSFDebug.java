package wt.lite;

import wt.util.WTProperties;

public class WSFDebug {

	public static final boolean IBA_CONSTRAINT_MUTABILITY = isOn("wt.lite.debug.ibaConstraintMutability");

	private static boolean isOn(String property) {
		try {
			return WTProperties.getLocalProperties().getProperty(property, false);
		}
		catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
	}
}
