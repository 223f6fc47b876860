package wt.dataops.objectcol;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface CollectionService {

	/**
	 * Enables or disables a rule: the flag is kept on its master, so it holds for every iteration.
	 */
	void setEnabled(CollectionCriteria criteria, boolean enabled) throws WTException;
}
