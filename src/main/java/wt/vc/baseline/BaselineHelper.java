package wt.vc.baseline;

import wt.services.ServiceFactory;

public class BaselineHelper {

	public static final BaselineService service = ServiceFactory.getService(BaselineService.class);

	private BaselineHelper() {
	}
}
