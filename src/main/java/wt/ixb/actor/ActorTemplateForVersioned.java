package wt.ixb.actor;

import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForVersionedObject;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.Versioned;

public class ActorTemplateForVersioned extends ActorTemplateForPersistable {

	public void saveTheMaster(Mastered mastered, IxbElement element, Importer importer, boolean isDirty, boolean isMasterNew, boolean mustUpdateMasters)
			throws WTException {
		if ((isDirty || mustUpdateMasters) && PersistenceHelper.isPersistent(mastered)) {
			PersistenceHelper.manager.save(mastered);
		}
	}

	public void saveTheMasters(ExpImpForVersionedObject exporterImporter, List<ElementObjectPair> elementObjectPairs, Importer importer)
			throws WTException {
		WTArrayList masters = new WTArrayList();
		int size = elementObjectPairs == null ? 0 : elementObjectPairs.size();
		for (int i = 0; i < size; i++) {
			ElementObjectPair pair = elementObjectPairs.get(i);
			Mastered master = ((Versioned) pair.object).getMaster();
			if (PersistenceHelper.isPersistent(master) && !masters.contains(master)
					&& (exporterImporter.isMasterNew(master) || exporterImporter.isUpdateObject(pair.object))) {
				masters.add(master);
			}
		}
		if (!masters.isEmpty()) {
			PersistenceHelper.manager.save(masters);
		}
	}

	public void postStoreMaster(Mastered master, IxbElement element, Importer importer, boolean existing) throws WTException {
	}
}
