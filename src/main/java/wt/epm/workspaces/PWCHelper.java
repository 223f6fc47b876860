package wt.epm.workspaces;

import java.util.Iterator;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;
import wt.vc.wip.CheckoutLink;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class PWCHelper {

	private PWCHelper() {
	}

	public static WTValuedMap getOriginalToPrivateMap(EPMWorkspace workspace, WTCollection originals) throws WTException {
		WTValuedMap originalToPrivate = new WTValuedHashMap();
		WTCollection content = new WTHashSet(EPMBaselineHelper.service.getBaselineItems(workspace));
		for (Iterator it = originals.persistableIterator(); it.hasNext();) {
			Workable original = (Workable) it.next();
			QueryResult workingCopies = PersistenceHelper.manager.navigate(original, CheckoutLink.WORKING_COPY_ROLE, CheckoutLink.class, true);
			while (workingCopies.hasMoreElements()) {
				Workable workingCopy = (Workable) workingCopies.nextElement();
				if (WorkInProgressHelper.isPrivateWorkingCopy(workingCopy) && content.contains(workingCopy)) {
					originalToPrivate.put(original, workingCopy);
					break;
				}
			}
		}
		return originalToPrivate;
	}
}
