package wt.content;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;

public class DefaultContentDownloadAccessDelegate implements ContentDownloadAccessDelegate {

	private static final String RESOURCE = "wt.content.contentResource";

	private WTValuedMap workingCopies;

	public void setCHtoWorkingCopyMap(WTValuedMap map) {
		workingCopies = map;
	}

	public void checkAccess(ApplicationData appData, ContentHolder[] holders, ContentHolder holder) throws WTException {
		if (!hasAccess(appData, holders, holder)) {
			throw new NotAuthorizedException(null, RESOURCE, contentResource.ACCESS_OUTSIDE_METHOD_SERVER, (Object[]) null);
		}
	}

	public boolean hasAccess(ApplicationData appData, ContentHolder[] holders, ContentHolder holder) throws WTException {
		for (ContentHolder each : holders) {
			Object checked = workingCopies != null && workingCopies.containsKey(each) ? workingCopies.getPersistable(each) : each;
			if (checked != null && !AccessControlHelper.manager.hasAccess(checked, AccessPermission.READ)) {
				return false;
			}
		}
		return true;
	}
}
