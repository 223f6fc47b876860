package wt.ownership;

import java.io.Serializable;
import java.util.Iterator;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;

public class StandardOwnershipService extends StandardManager implements OwnershipService, OwnershipServiceSvr, Serializable {

	private static final String CLASSNAME = StandardOwnershipService.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardOwnershipService newStandardOwnershipService() throws WTException {
		StandardOwnershipService service = new StandardOwnershipService();
		service.initialize();
		return service;
	}

	public Ownable takeOwnership(Ownable object) throws WTException {
		return changeOwner(object, SessionHelper.manager.getPrincipal(), true);
	}

	public WTCollection takeOwnership(WTCollection objects) throws WTException {
		return changeOwnership(objects, SessionHelper.manager.getPrincipal(), true);
	}

	public Ownable releaseOwnership(Ownable object) throws WTException {
		return changeOwner(object, null, true);
	}

	public Ownable releaseOwnership(Ownable object, boolean useCOIForThisOperation) throws WTException {
		return releaseOwnership(object);
	}

	public WTCollection releaseOwnership(WTCollection objects) throws WTException {
		return changeOwnership(objects, null, true);
	}

	public WTCollection assignOwnership(WTCollection objects, WTPrincipal owner) throws WTException {
		return changeOwnership(objects, owner, true);
	}

	public Ownable assignOwnership(Ownable object, WTPrincipalReference owner, boolean useCOIForThisOperation) throws WTException {
		return changeOwner(object, owner == null ? null : owner.getPrincipal(), true);
	}

	public Ownable changeOwner(Ownable object, WTPrincipal owner, boolean persist) throws WTException {
		WTCollection objects = new WTArrayList();
		objects.add(object);
		changeOwnership(objects, owner, persist);
		return object;
	}

	public WTCollection changeOwnership(WTCollection objects, WTPrincipal owner, boolean persist) throws WTException {
		if (objects == null || objects.isEmpty()) {
			return objects;
		}
		Ownership ownership = owner == null ? null : Ownership.newOwnership(owner);
		dispatch(OwnershipServiceEvent.PRE_CHANGEOWNER, objects, ownership);
		WTCollection stored = new WTArrayList();
		for (Iterator i = objects.persistableIterator(); i.hasNext();) {
			Ownable ownable = (Ownable) i.next();
			ownable.setOwnership(ownership == null ? null : Ownership.newOwnership(ownership.getOwner()));
			if (persist && PersistenceHelper.isPersistent(ownable)) {
				stored.add(ownable);
			}
		}
		if (!stored.isEmpty()) {
			PersistenceServerHelper.manager.update(stored);
		}
		dispatch(OwnershipServiceEvent.POST_CHANGEOWNER, objects, ownership);
		return objects;
	}

	public void replaceOwnership(Ownable target, Ownable source, boolean persist) throws WTException {
		changeOwner(target, OwnershipHelper.getOwner(source), persist);
	}

	private void dispatch(String eventType, WTCollection objects, Ownership ownership) throws WTException {
		OwnershipServiceEvent event = new OwnershipServiceEvent(eventType, objects, ownership);
		getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
	}
}
