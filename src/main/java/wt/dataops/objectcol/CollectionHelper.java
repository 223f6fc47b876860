package wt.dataops.objectcol;

import wt.fc.PersistenceHelper;
import wt.util.WTException;

public final class CollectionHelper {

	private CollectionHelper() {
	}

	public static CollectionCriteria storeCollectionCriteria(CollectionCriteria criteria) throws WTException {
		return (CollectionCriteria) PersistenceHelper.manager.store(criteria);
	}
}
