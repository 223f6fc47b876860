package wt.fv.master;

import wt.facade.dataops.objectcol.CriteriaSupportData;
import wt.fv.Vault;
import wt.util.WTException;

public class ReplicaVault extends Vault implements CriteriaSupportData {

	static final long serialVersionUID = 1;

	public static ReplicaVault newReplicaVault() throws WTException {
		ReplicaVault instance = new ReplicaVault();
		instance.initialize();
		return instance;
	}

	public String getConceptualClassname() {
		return ReplicaVault.class.getName();
	}
}
