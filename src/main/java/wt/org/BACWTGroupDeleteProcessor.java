/*
 * Deletes the profiles of the groups passed to delete. Null and disabled groups are filtered out
 * first, and the profile facade is called only when some groups remain, so an empty or
 * all-disabled collection makes no call.
 */
package wt.org;

import com.ptc.windchill.bac.delegate.BACDeleteProcessor;

import java.util.Iterator;

import wt.facade.netmarkets.ProfileHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class BACWTGroupDeleteProcessor implements BACDeleteProcessor {

	@Override
	public void delete(WTCollection collection) throws WTException {
		 
		WTCollection groups = removeDisabledGroups(collection);
		if (!groups.isEmpty())
			ProfileHelper.getFacade().deleteProfiles(groups);
	}

	/**
	 * Remove any null or disabled groups
	 * @param collection the groups to filter
	 * @return the enabled groups
	 * @throws WTException
	 */
	private WTCollection removeDisabledGroups(WTCollection collection)
			throws WTException {
		WTArrayList toReturn = new WTArrayList();
		for (Iterator groups = collection.persistableIterator(); groups.hasNext();) {
			// Each element is cast to WTGroup, so any other persistable in the collection throws
			// ClassCastException.
			WTGroup group = (WTGroup) groups.next();
			if (group != null && !group.isDisabled()) {
				toReturn.add(group);
			}
		}
		return toReturn;
	}
}
