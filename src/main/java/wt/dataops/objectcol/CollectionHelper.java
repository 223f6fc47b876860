package wt.dataops.objectcol;

import wt.fc.PersistenceHelper;
import wt.services.ServiceFactory;
import wt.util.WTException;

public final class CollectionHelper {

	public static final CollectionService service = ServiceFactory.getService(CollectionService.class);

	private CollectionHelper() {
	}

	public static CollectionCriteria storeCollectionCriteria(CollectionCriteria criteria) throws WTException {
		return (CollectionCriteria) PersistenceHelper.manager.store(criteria);
	}
}
