package wt.vc.baseline;

import wt.services.ServiceFactory;

public class BaselineSvrHelper {

	public static final BaselineServiceSvr service = ServiceFactory.getService(BaselineServiceSvr.class);

	private BaselineSvrHelper() {
	}
}
