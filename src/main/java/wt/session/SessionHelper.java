package wt.session;

import java.util.Locale;

import wt.org.WTPrincipal;
import wt.services.ServiceFactory;
import wt.util.WTException;

public class SessionHelper
{
	public static final SessionManager manager = ServiceFactory.getService(SessionManager.class);

	private SessionHelper() {
	}

	public static WTPrincipal getPrincipal() throws WTException {
		return manager.getPrincipal();
	}

	public static Locale getLocale() throws WTException {
		return manager.getLocale();
	}
}
