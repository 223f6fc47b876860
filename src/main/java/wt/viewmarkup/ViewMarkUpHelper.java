package wt.viewmarkup;

import wt.services.ServiceFactory;

public class ViewMarkUpHelper {

	public static final ViewMarkUpService service = ServiceFactory.getService(ViewMarkUpService.class);
}
