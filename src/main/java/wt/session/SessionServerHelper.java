package wt.session;

import wt.services.ServiceFactory;

public class SessionServerHelper
{
	public static final SessionManagerSvr manager = ServiceFactory.getService(SessionManagerSvr.class);

	private SessionServerHelper() {
	}
}
