package wt.associativity;

import wt.services.ServiceFactory;

public class IteratedNavigationCriteriaHelper {

	public static final IteratedNavigationCriteriaService service = ServiceFactory.getService(IteratedNavigationCriteriaService.class);
}
