package wt.recent;

import java.io.Serializable;

import wt.method.MethodContext;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardRecentlyVisitedService extends StandardManager implements RecentlyVisitedService, Serializable {

	private static final String CLASSNAME = StandardRecentlyVisitedService.class.getName();
	private static final String BYPASS_KEY = CLASSNAME + ".bypassRecentList";

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardRecentlyVisitedService newStandardRecentlyVisitedService() throws WTException {
		StandardRecentlyVisitedService service = new StandardRecentlyVisitedService();
		service.initialize();
		return service;
	}

	public Boolean getBypassRecentList() throws WTException {
		Object bypass = MethodContext.getContext().get(BYPASS_KEY);
		return bypass == null ? Boolean.FALSE : (Boolean) bypass;
	}

	public void setBypassRecentList(Boolean bypass) throws WTException {
		if (bypass == null || !bypass.booleanValue())
			MethodContext.getContext().remove(BYPASS_KEY);
		else
			MethodContext.getContext().put(BYPASS_KEY, Boolean.TRUE);
	}
}
