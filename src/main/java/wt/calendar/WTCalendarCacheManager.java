package wt.calendar;

public class WTCalendarCacheManager {

	private static final WTCalendarCache cache = new WTCalendarCache();

	private WTCalendarCacheManager() {
	}

	public static WTCalendarCache getWTCalendarCache() {
		return cache;
	}
}
