package wt.vc.baseline;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedHashMap;
import wt.pom.Transaction;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardBaselineService extends StandardManager implements BaselineService, BaselineServiceSvr, Serializable {

	static final long serialVersionUID = 1;

	private static final String CLASSNAME = StandardBaselineService.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardBaselineService newStandardBaselineService() throws WTException {
		StandardBaselineService instance = new StandardBaselineService();
		instance.initialize();
		return instance;
	}

	public Baseline addToBaseline(WTCollection items, Baseline baseline) throws WTException {
		WTCollection added = new WTArrayList();
		WTValuedHashMap replaced = new WTValuedHashMap();
		Transaction trx = new Transaction();
		try {
			trx.start();
			boolean strict = !(baseline instanceof NonStrictBaseline);
			Map byMaster = new HashMap();
			for (QueryResult links = PersistenceHelper.manager.navigate(baseline, BaselineMember.BASELINEABLE_ROLE, BaselineMember.class, false); links
					.hasMoreElements();) {
				BaselineMember link = (BaselineMember) links.nextElement();
				byMaster.put(key((Baselineable) link.getRoleBObject(), strict), link);
			}
			for (Iterator iter = items.persistableIterator(); iter.hasNext();) {
				Baselineable item = (Baselineable) iter.next();
				BaselineMember sameMaster = (BaselineMember) byMaster.get(key(item, strict));
				if (sameMaster != null && PersistenceHelper.isEquivalent(sameMaster.getRoleBObject(), item))
					continue;
				if (sameMaster != null) {
					replaced.put(sameMaster.getRoleBObjectRef(), item);
					PersistenceServerHelper.manager.remove(sameMaster);
				}
				else
					added.add(item);
				BaselineMember link = BaselineMember.newBaselineMember(baseline, item);
				PersistenceServerHelper.manager.insert(link);
				byMaster.put(key(item, strict), link);
			}
			if (!added.isEmpty())
				dispatch(new BaselineServiceEvent(BaselineServiceEvent.POST_ADD_BASELINE, baseline, added));
			if (!replaced.isEmpty())
				dispatch(new BaselineServiceEvent(BaselineServiceEvent.POST_REPLACE_BASELINE, baseline, replaced));
			trx.commit();
			trx = null;
		}
		finally {
			if (trx != null)
				trx.rollback();
		}
		return baseline;
	}

	public Baseline removeFromBaseline(WTCollection items, Baseline baseline) throws WTException {
		WTCollection removed = new WTArrayList();
		WTHashSet links = new WTHashSet();
		for (Iterator iter = items.persistableIterator(); iter.hasNext();) {
			Persistable item = (Persistable) iter.next();
			QueryResult found = PersistenceHelper.manager.find(BaselineMember.class, baseline, BaselineMember.BASELINE_ROLE, item);
			if (found.hasMoreElements()) {
				removed.add(item);
				while (found.hasMoreElements())
					links.add((Persistable) found.nextElement());
			}
		}
		if (removed.isEmpty())
			return baseline;
		Transaction trx = new Transaction();
		try {
			trx.start();
			dispatch(new BaselineServiceEvent(BaselineServiceEvent.PRE_REMOVE_BASELINE, baseline, removed));
			for (Iterator iter = links.persistableIterator(); iter.hasNext();)
				PersistenceServerHelper.manager.remove((Persistable) iter.next());
			dispatch(new BaselineServiceEvent(BaselineServiceEvent.POST_REMOVE_BASELINE, baseline, removed));
			trx.commit();
			trx = null;
		}
		finally {
			if (trx != null)
				trx.rollback();
		}
		return baseline;
	}

	public boolean isInBaseline(Baselineable item, Baseline baseline) throws WTException {
		return PersistenceHelper.manager.find(BaselineMember.class, baseline, BaselineMember.BASELINE_ROLE, item).hasMoreElements();
	}

	public QueryResult getBaselineItems(Baseline baseline) throws WTException {
		return PersistenceHelper.manager.navigate(baseline, BaselineMember.BASELINEABLE_ROLE, BaselineMember.class, true);
	}

	public Baseline addMembers(WTCollection members) throws WTException {
		Baseline baseline = null;
		WTCollection added = new WTArrayList();
		for (Iterator iter = members.persistableIterator(); iter.hasNext();) {
			BinaryLink link = (BinaryLink) iter.next();
			baseline = (Baseline) link.getRoleAObject();
			added.add(link.getRoleBObjectRef());
		}
		if (baseline == null)
			return null;
		Transaction trx = new Transaction();
		try {
			trx.start();
			PersistenceServerHelper.manager.insert(members);
			dispatch(new BaselineServiceEvent(BaselineServiceEvent.POST_ADD_BASELINE, baseline, added));
			trx.commit();
			trx = null;
		}
		finally {
			if (trx != null)
				trx.rollback();
		}
		return baseline;
	}

	private static Object key(Baselineable item, boolean byMaster) {
		return byMaster ? item.getMasterReference().getKey() : PersistenceHelper.getObjectIdentifier(item);
	}

	private void dispatch(BaselineServiceEvent event) throws WTException {
		getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
	}
}
