package wt.index;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.services.ServiceEventListenerAdapter;
import wt.util.WTException;

class DomainListener extends ServiceEventListenerAdapter {

	private static final Logger indexLogger = LogR.getLogger(DomainListener.class.getName());

	private final StandardIndexPolicyManager manager;

	DomainListener(String name, StandardIndexPolicyManager manager) {
		super(name);
		this.manager = manager;
	}

	public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
		if (!(event instanceof KeyedEvent)) {
			return;
		}
		KeyedEvent keyedEvent = (KeyedEvent) event;
		String eventType = keyedEvent.getEventType();
		Iterator iter = ((WTCollection) keyedEvent.getEventTarget()).persistableIterator();
		while (iter.hasNext()) {
			Object target = iter.next();
			if (target instanceof AdministrativeDomain) {
				AdminDomainRef domainRef = AdminDomainRef.newAdminDomainRef((AdministrativeDomain) target);
				indexLogger.debug("DomainListener: " + eventType + " " + domainRef);
				if (eventType.equals("POST_DELETE")) {
					manager.deleteIndexPolicyLists(domainRef);
				} else if (eventType.equals("POST_CHANGE_DOMAIN")) {
					manager.updateIndexPolicyLists(domainRef);
				}
			}
		}
	}
}
