package com.ptc.windchill.enterprise.dataops.server;

import java.io.IOException;

import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTProperties;

public final class DataopsUtil {

	private DataopsUtil() {
	}

	public static String getDisplayValueUsingIntrospection(String className) throws WTException {
		return WTIntrospector.getClassInfo(className).getDisplayName();
	}

	public static String getTaskEventConsoleUrl(Persistable object) throws WTException {
		try {
			return WTProperties.getLocalProperties().getProperty("wt.server.codebase") + "?oid=" + new ReferenceFactory().getReferenceString(object);
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}
}
