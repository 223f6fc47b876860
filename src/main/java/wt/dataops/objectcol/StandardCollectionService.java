package wt.dataops.objectcol;

import java.io.Serializable;

import wt.fc.PersistenceHelper;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardCollectionService extends StandardManager implements CollectionService, Serializable {

	private static final String CLASSNAME = StandardCollectionService.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardCollectionService newStandardCollectionService() throws WTException {
		StandardCollectionService service = new StandardCollectionService();
		service.initialize();
		return service;
	}

	public void setEnabled(CollectionCriteria criteria, boolean enabled) throws WTException {
		CollectionCriteriaMaster master = (CollectionCriteriaMaster) criteria.getMaster();
		try {
			master.setEnabled(enabled);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		PersistenceHelper.manager.modify(master);
	}
}
