package wt.filter;

import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTCollection;
import wt.pom.Transaction;
import wt.services.ServiceEventListenerAdapter;
import wt.util.WTException;

class NavigationCriteriaServicePersistenceEventListener extends ServiceEventListenerAdapter {

	static final String SAVE_NAV_CRITERIA_KEY = "NavigationCriteriaService.SAVE_NAV_CRITERIA";
	static final String DELETE_NAV_CRITERIA_KEY = "NavigationCriteriaService.DELETE_NAV_CRITERIA";

	private final NavCriteriaPersistenceHelper persistenceHelper = new NavCriteriaPersistenceHelper();

	NavigationCriteriaServicePersistenceEventListener(String serviceId) {
		super(serviceId);
	}

	@Override
	public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
		PersistenceManagerEvent pme = (PersistenceManagerEvent) event;
		WTCollection targets = (WTCollection) pme.getEventTarget();
		String type = pme.getEventType();
		if (PersistenceManagerEvent.PRE_DELETE.equals(type)) {
			WTCollection owners = targets.subCollection(NavigationCriteriaOwner.class);
			if (!owners.isEmpty()) {
				persistenceHelper.deleteOwnedNavigationCriterias(owners);
			}
			WTCollection criterias = targets.subCollection(NavigationCriteria.class);
			if (!criterias.isEmpty() && !Transaction.getGlobalMap().containsKey(DELETE_NAV_CRITERIA_KEY)) {
				persistenceHelper.deleteConfigSpecs(criterias);
				persistenceHelper.deleteFilters(criterias);
			}
			return;
		}
		WTCollection criterias = targets.subCollection(NavigationCriteria.class);
		if (criterias.isEmpty() || Transaction.getGlobalMap().containsKey(SAVE_NAV_CRITERIA_KEY)) {
			return;
		}
		if (PersistenceManagerEvent.PRE_STORE.equals(type) || PersistenceManagerEvent.PRE_MODIFY.equals(type)) {
			persistenceHelper.populateOwners(criterias);
		} else {
			persistenceHelper.saveRelatedData(criterias);
		}
	}
}
