package com.ptc.windchill.enterprise.replication.server;

import wt.dataops.objectcol.CollectionCriteria;
import wt.dataops.objectcol.CriteriaSupportDataLink;
import wt.fc.PersistenceHelper;
import wt.fv.master.ReplicaVault;
import wt.util.WTException;

public final class ReplicationHelper {

	private ReplicationHelper() {
	}

	public static CriteriaSupportDataLink storeVaultCriteria(ReplicaVault vault, CollectionCriteria criteria) throws WTException {
		return (CriteriaSupportDataLink) PersistenceHelper.manager.store(CriteriaSupportDataLink.newCriteriaSupportDataLink(vault, criteria));
	}
}
