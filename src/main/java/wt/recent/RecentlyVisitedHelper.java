package wt.recent;

import wt.services.ServiceFactory;

public final class RecentlyVisitedHelper {

	public static final RecentlyVisitedService service = ServiceFactory.getService(RecentlyVisitedService.class);

	private RecentlyVisitedHelper() {
	}
}
