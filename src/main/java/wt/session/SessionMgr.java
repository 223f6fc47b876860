package wt.session;

import wt.org.WTPrincipal;
import wt.util.WTException;

public final class SessionMgr
{
	private SessionMgr() {
	}

	public static WTPrincipal getPrincipal() throws WTException {
		return SessionHelper.manager.getPrincipal();
	}

	public static WTPrincipal setPrincipal(String name) throws WTException {
		return SessionHelper.manager.setPrincipal(name);
	}

	public static WTPrincipal setAdministrator() throws WTException {
		return SessionHelper.manager.setAdministrator();
	}
}
