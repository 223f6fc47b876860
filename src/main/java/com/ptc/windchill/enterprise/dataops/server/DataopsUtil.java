package com.ptc.windchill.enterprise.dataops.server;

import wt.introspection.WTIntrospector;
import wt.util.WTException;

public final class DataopsUtil {

	private DataopsUtil() {
	}

	public static String getDisplayValueUsingIntrospection(String className) throws WTException {
		return WTIntrospector.getClassInfo(className).getDisplayName();
	}
}
