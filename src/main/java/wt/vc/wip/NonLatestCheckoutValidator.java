package wt.vc.wip;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.epm.util.EPMConflictType;
import wt.epm.util.EPMResolutionType;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

public class NonLatestCheckoutValidator {

	public static final String ENABLED = "true";
	public static final String CONFLICT = "conflict";

	public static Map checkEnabled(WTCollection objects) throws WTException {
		WTArrayList enabled = new WTArrayList();
		WTArrayList conflict = new WTArrayList();
		for (Iterator iter = objects.persistableIterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (!(obj instanceof Iterated) || VersionControlHelper.isLatestIteration((Iterated) obj))
				continue;
			ResolutionType resolution = ConflictServerHelper.getResolution(obj, EPMConflictType.NONLATEST_ITERATION_CHECKOUT);
			if (EPMResolutionType.ALLOW_NONLATEST_ITERATION_CHECKOUT.equals(resolution))
				enabled.add(obj);
			else
				conflict.add(obj);
		}
		Map result = new HashMap();
		result.put(ENABLED, enabled);
		result.put(CONFLICT, conflict);
		return result;
	}
}
