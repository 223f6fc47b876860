package wt.fv.master;

import wt.content.ContentHolder;
import wt.fv.StandardFvService;
import wt.fv.Vault;
import wt.intersvrcom.Site;
import wt.util.WTException;

public class StandardMasterService {

	public static ReplicaVault getVaultForCaching(Site site, ContentHolder holder) throws WTException {
		Vault vault = StandardFvService.getVault(holder, site, ReplicaVault.class.getName());
		return (vault instanceof ReplicaVault) ? (ReplicaVault) vault : null;
	}
}
