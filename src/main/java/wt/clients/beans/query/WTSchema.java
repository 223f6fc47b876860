package wt.clients.beans.query;

import java.util.StringTokenizer;

import wt.introspection.WTIntrospectionException;
import wt.util.WTRuntimeException;

public class WTSchema {

	private static final String RESOURCE = "wt.clients.beans.query.BeansQueryRB";

	private WTBusinessInfo businessInfo;

	public WTSchema(String schema) {
		setSchema(schema);
	}

	public void setSchema(String schema) {
		WTBusinessInfo info = null;
		StringTokenizer entries = new StringTokenizer(schema, ";");
		while (entries.hasMoreTokens()) {
			String entry = entries.nextToken().trim();
			if (entry.startsWith("C:") && info == null) {
				try {
					info = new WTBusinessInfo(entry.substring(2).trim());
				}
				catch (WTIntrospectionException e) {
					throw new WTRuntimeException(e);
				}
			}
			else if (info == null || !(entry.startsWith("G:") || entry.startsWith("A:"))) {
				throw new WTRuntimeException(RESOURCE, BeansQueryRB.INVALID_SCHEMA_TYPE, new Object[] { schema, entry });
			}
		}
		if (info == null)
			throw new WTRuntimeException(RESOURCE, BeansQueryRB.INVALID_SCHEMA_TYPE, new Object[] { schema, "" });
		businessInfo = info;
	}

	public WTBusinessInfo getBusinessInfo() {
		return businessInfo;
	}
}
