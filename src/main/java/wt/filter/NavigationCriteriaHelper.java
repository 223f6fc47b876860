package wt.filter;

import wt.services.ServiceFactory;

public class NavigationCriteriaHelper {

	public static final NavigationCriteriaService service = ServiceFactory.getService(NavigationCriteriaService.class);
}
