package wt.intersvrcom;

import wt.services.ServiceFactory;

public final class InterSvrComHelper {

	public static final InterSvrComService service = ServiceFactory.getService(InterSvrComService.class);

	private InterSvrComHelper() {
	}
}
