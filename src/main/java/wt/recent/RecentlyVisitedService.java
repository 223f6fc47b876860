package wt.recent;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface RecentlyVisitedService {

	Boolean getBypassRecentList() throws WTException;

	void setBypassRecentList(Boolean bypass) throws WTException;
}
