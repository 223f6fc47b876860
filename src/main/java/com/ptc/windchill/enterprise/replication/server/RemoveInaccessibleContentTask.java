package com.ptc.windchill.enterprise.replication.server;

import java.io.Serializable;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fv.InaccessibleContentSvrHelper;
import wt.fv.StatusListener;
import wt.fv.master.ReplicatedItem;
import wt.fv.master.ReplicationStatus;
import wt.intersvrcom.Site;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class RemoveInaccessibleContentTask implements Callable<Object>, Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogR.getLogger(RemoveInaccessibleContentTask.class.getName());

	private final Site[] sites;

	public RemoveInaccessibleContentTask(Site[] sites) {
		this.sites = sites;
	}

	public Object call() throws Exception {
		HashSet<Class> holderClasses = InaccessibleContentSvrHelper.findAllContHolderClasses(null);
		int chunkSize = WTProperties.getLocalProperties().getProperty("wt.dataops.replication.RemoveInaccessibleContent.chunkSize", 500);
		StatusListener status = message -> logger.debug(message);
		for (Site site : sites) {
			if (!site.isReplica()) {
				continue;
			}
			HashSet<Long> itemIds = InaccessibleContentSvrHelper.findInaccessibleContentAtSite(holderClasses, site, chunkSize, status, false);
			logger.info("Inaccessible replicated items at site " + site.getName() + ": " + itemIds.size());
			if (!itemIds.isEmpty()) {
				clean(itemIds);
			}
		}
		return null;
	}

	private static void clean(HashSet<Long> itemIds) throws WTException {
		long[] ids = new long[itemIds.size()];
		int index = 0;
		for (Long id : itemIds) {
			ids[index++] = id;
		}
		QuerySpec qs = new QuerySpec(ReplicatedItem.class);
		qs.appendWhere(new SearchCondition(ReplicatedItem.class, "thePersistInfo.theObjectIdentifier.id", ids), new int[] { 0 });
		QueryResult result = PersistenceServerHelper.manager.query(qs);
		WTHashSet items = new WTHashSet();
		try {
			while (result.hasMoreElements()) {
				ReplicatedItem item = (ReplicatedItem) result.nextElement();
				item.setReplication(ReplicationStatus.CLEANED);
				items.add(item);
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		PersistenceServerHelper.manager.update(items);
	}
}
