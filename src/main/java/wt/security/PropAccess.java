package wt.security;

import java.awt.Frame;
import java.util.Properties;

public class PropAccess
{
	private static final PropAccess INSTANCE = new PropAccess();

	private String reason;

	public static PropAccess getPropAccess() {
		return INSTANCE;
	}

	public static PropAccess getPropAccess(Frame parent) {
		return INSTANCE;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getSystemProperty(String name) {
		return System.getProperty(name);
	}

	public Properties getSystemProperties() {
		return System.getProperties();
	}
}
