package wt.supersede;

import java.io.Serializable;
import java.util.Iterator;

import wt.events.KeyedEvent;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.Mastered;

public class StandardSupersedeService extends StandardManager implements SupersedeService, Serializable {

	private static final String CLASSNAME = StandardSupersedeService.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardSupersedeService newStandardSupersedeService() throws WTException {
		StandardSupersedeService instance = new StandardSupersedeService();
		instance.initialize();
		return instance;
	}

	protected void performStartupProcess() throws ManagerException {
		super.performStartupProcess();
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				deleteEmptyGroups(((WTCollection) ((KeyedEvent) event).getEventTarget()).subCollection(SupersedeLink.class));
			}
		}, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_DELETE));
	}

	public WTSet findSupersedeRef(WTCollection masterReferences) throws WTException {
		WTSet groups = new WTHashSet();
		if (masterReferences.isEmpty())
			return groups;
		long[] ids = ids(masterReferences);
		QuerySpec spec = new QuerySpec(SupersedeLink.class);
		spec.appendWhere(new SearchCondition(SupersedeLink.class, "roleAObjectRef.key.id", ids), new int[] { 0 });
		spec.appendOr();
		spec.appendWhere(new SearchCondition(SupersedeLink.class, "roleBObjectRef.key.id", ids), new int[] { 0 });
		for (QueryResult found = PersistenceHelper.manager.find(spec); found.hasMoreElements();)
			groups.add(((SupersedeLink) found.nextElement()).getGroup());
		return groups;
	}

	public void populateSupersedeRoles(WTCollection groups) throws WTException {
		WTKeyedMap links = findSupersedeLinks(groups);
		for (Iterator it = groups.persistableIterator(); it.hasNext();) {
			SupersedeGroup group = (SupersedeGroup) it.next();
			group.superseded = new WTHashSet();
			group.superseding = new WTHashSet();
			for (Iterator groupLinks = ((WTSet) links.get(group)).persistableIterator(); groupLinks.hasNext();) {
				SupersedeLink link = (SupersedeLink) groupLinks.next();
				group.superseded.add(link.getSuperseded());
				group.superseding.add(link.getSuperseding());
			}
		}
	}

	public WTKeyedMap findSupersedeLinks(WTCollection groups) throws WTException {
		WTKeyedMap result = new WTKeyedHashMap();
		for (Iterator it = groups.persistableIterator(); it.hasNext();)
			result.put(it.next(), new WTHashSet());
		if (groups.isEmpty())
			return result;
		QuerySpec spec = new QuerySpec(SupersedeLink.class);
		spec.appendWhere(new SearchCondition(SupersedeLink.class, SupersedeLink.GROUP_REFERENCE + ".key.id", ids(groups)), new int[] { 0 });
		for (QueryResult found = PersistenceHelper.manager.find(spec); found.hasMoreElements();) {
			SupersedeLink link = (SupersedeLink) found.nextElement();
			((WTSet) result.get(link.getGroupReference())).add(link);
		}
		return result;
	}

	public WTSet createSupersedeLinksForGroup(SupersedeGroup group, WTCollection superseded, WTCollection superseding) throws WTException {
		WTSet links = new WTHashSet();
		for (Iterator old = superseded.persistableIterator(); old.hasNext();) {
			Persistable supersededObject = (Persistable) old.next();
			for (Iterator next = superseding.persistableIterator(); next.hasNext();)
				links.add(SupersedeLink.newSupersedeLink(group, supersededObject, (Mastered) next.next()));
		}
		return links;
	}

	private void deleteEmptyGroups(WTCollection deletedLinks) throws WTException {
		if (deletedLinks.isEmpty() || SupersedeHelper.getCurrentTransactionMap().get(SupersedeHelper.DISABLE_SUPERSEDELINK_DELETE_LISTENER) != null)
			return;
		WTSet groups = new WTHashSet();
		for (Iterator it = deletedLinks.persistableIterator(); it.hasNext();) {
			SupersedeLink link = (SupersedeLink) it.next();
			if (link.getGroupReference() != null)
				groups.add(link.getGroupReference());
		}
		WTKeyedMap remaining = findSupersedeLinks(groups);
		WTSet empty = new WTHashSet();
		for (Iterator it = groups.persistableIterator(); it.hasNext();) {
			Persistable group = (Persistable) it.next();
			if (((WTSet) remaining.get(group)).isEmpty())
				empty.add(group);
		}
		if (!empty.isEmpty())
			PersistenceHelper.manager.delete(empty);
	}

	private static long[] ids(WTCollection objects) throws WTException {
		long[] ids = new long[objects.size()];
		int i = 0;
		for (Iterator it = objects.persistableIterator(); it.hasNext();)
			ids[i++] = PersistenceHelper.getObjectIdentifier((Persistable) it.next()).getId();
		return ids;
	}
}
