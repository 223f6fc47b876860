package wt.content;

import wt.fc.collections.WTValuedMap;
import wt.util.WTException;

public interface ContentDownloadAccessDelegate {

	void setCHtoWorkingCopyMap(WTValuedMap map);

	void checkAccess(ApplicationData appData, ContentHolder[] holders, ContentHolder holder) throws WTException;

	boolean hasAccess(ApplicationData appData, ContentHolder[] holders, ContentHolder holder) throws WTException;
}
