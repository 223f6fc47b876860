package wt.dataops.objectcol;

import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.services.ServiceFactory;
import wt.util.WTException;

public final class CollectionHelper {

	public static final CollectionService service = ServiceFactory.getService(CollectionService.class);

	private CollectionHelper() {
	}

	/**
	 * Stores a rule; one not yet filed goes into the System cabinet of its container.
	 */
	public static CollectionCriteria storeCollectionCriteria(CollectionCriteria criteria) throws WTException {
		if (criteria.getCabinet() == null && criteria.getContainerReference() != null)
			FolderHelper.assignLocation(criteria, "/" + WTContainerHelper.SYSTEM_CABINET_NAME, criteria.getContainerReference());
		return (CollectionCriteria) PersistenceHelper.manager.store(criteria);
	}
}
