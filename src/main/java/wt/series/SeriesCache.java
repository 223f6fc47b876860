package wt.series;

import wt.util.WTProperties;

public class SeriesCache {

	public static final boolean ALLOW_ALIAS_NAMES;

	static {
		boolean allow = false;
		try {
			allow = WTProperties.getLocalProperties().getProperty("wt.series.allowAliasNames", false);
		}
		catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
		ALLOW_ALIAS_NAMES = allow;
	}
}
