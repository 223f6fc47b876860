package wt.fv;

import java.rmi.RemoteException;

import wt.cache.CacheManager;
import wt.fc.ObjectReference;
import wt.fv.master.ReplicaVault;

public class VaultCache extends CacheManager {

	static final long serialVersionUID = 1;

	private static final String FORCE_CONTENT_KEY = "masterVaultForForceContent";
	private static final String SYSTEM_TARGET_KEY = "defaultSystemTarget";
	private static final String REFERENCE_PREFIX = "reference:";
	private static final String SITE_TARGET_PREFIX = "defaultTargetForSite:";
	private static final String ENABLED_SITE_TARGET_PREFIX = "enabledDefaultTargetForSite:";
	private static final String ID_PREFIX = "id:";

	public VaultCache() throws RemoteException {
		super();
	}

	public Vault getMasterVaultForForceContent() {
		return (Vault) get(FORCE_CONTENT_KEY);
	}

	public void putMasterVaultForForceContent(Vault vault) {
		put(FORCE_CONTENT_KEY, vault);
	}

	public Vault getVaultFromReferenceCache(ObjectReference ref) {
		return (Vault) get(REFERENCE_PREFIX + ref.getObjectId());
	}

	public void addVaultToCache(ObjectReference ref, Vault vault) {
		put(REFERENCE_PREFIX + ref.getObjectId(), vault);
	}

	public ReplicaVault getDefaultTargetForSite(long siteId) {
		return (ReplicaVault) get(SITE_TARGET_PREFIX + siteId);
	}

	public void putDefaultTargetForSite(long siteId, ReplicaVault vault) {
		put(SITE_TARGET_PREFIX + siteId, vault);
	}

	public ReplicaVault getEnabledDefaultTargetForSite(long siteId) {
		return (ReplicaVault) get(ENABLED_SITE_TARGET_PREFIX + siteId);
	}

	public void putEnabledDefaultTargetForSite(long siteId, ReplicaVault vault) {
		put(ENABLED_SITE_TARGET_PREFIX + siteId, vault);
	}

	public FvVault getDefaultSystemTarget() {
		return (FvVault) get(SYSTEM_TARGET_KEY);
	}

	public void putDefaultSystemTarget(FvVault vault) {
		put(SYSTEM_TARGET_KEY, vault);
	}

	public Vault getVaultById(long id) {
		return (Vault) get(ID_PREFIX + id);
	}

	public void putVaultById(long id, Vault vault) {
		put(ID_PREFIX + id, vault);
	}
}
