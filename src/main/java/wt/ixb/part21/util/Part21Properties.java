package wt.ixb.part21.util;

import java.io.IOException;

import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public class Part21Properties {

	public static String getProperty(String name) {
		try {
			return WTProperties.getLocalProperties().getProperty(name);
		}
		catch (IOException e) {
			throw new WTRuntimeException(e);
		}
	}
}
