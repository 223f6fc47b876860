package wt.fv;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.clients.filevault.AutoVaultCleanupMaster;
import wt.fv.master.ReplicaVault;
import wt.intersvrcom.Site;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface FvService {

	FileFolder addFolder(Vault vault, FileFolder folder) throws WTException;

	FvMount mountFolder(FvHost host, FileFolder folder, String path, boolean isLocal) throws WTPropertyVetoException, WTException;

	void unmountFolder(FvHost host, FileFolder folder) throws WTException;

	void unmountFolder(FvHost host, FileFolder folder, boolean allowClusterNode) throws WTException;

	FvFolder moveFolder(FvFolder folder, FvVault newVault) throws WTException, WTPropertyVetoException;

	void updateFolderSeqNumbers(Vault vault, Vector folders) throws WTException, WTPropertyVetoException;

	int validateRelatedFvMounts(Vault vault, boolean isSelective, boolean createFolders) throws WTException;

	int validateRelatedFvMounts(FileFolder folder, boolean isSelective, boolean createFolders) throws WTException;

	Enumeration getAllHosts(Site site) throws WTException;

	Vector getLocalVaults(Site currSite) throws WTException;

	Vector getAllFolders(Site site, Vault vault) throws WTException;

	FvHost addHostToSite(Site site, FvHost host) throws WTException;

	Vault addVaultToSite(Site site, Vault vault) throws WTException;

	Vector getSiteMounts(Site site) throws WTException;

	int validateRelatedFvMounts(FvHost fvHost, boolean userFullSearchFolder, boolean notify) throws WTException;

	int validateRelatedFvMounts(FvMount mount, boolean userFullSearchFolder, boolean notify) throws WTException;

	int validateRelMounts(Vector objects, boolean userFullSearchFolder, boolean notify) throws WTException;

	int validateRelatedFvMounts(Site site, boolean userFullSearchFolder, boolean notify) throws WTException;

	Collection getRootFolders(Vault vault) throws WTException;

	RootMount mountRootFolder(FvHost fvHost, RootFolder rootFolder, String absoluteHostPath, boolean managedRootFolder) throws WTException;

	RootMount mountRootFolder(FvHost fvHost, RootFolder rootFolder, String absoluteHostPath, boolean managedRootFolder, boolean inWTClient) throws WTException;

	RootFolder createRootFolder(Vault vault, FvHost rootHost, String hostLocation) throws WTException;

	RootFolder createRootFolder(Vault vault) throws WTException;

	Vector getSiteRootMounts(Site site) throws WTException;

	RootFolder addRootFolder(Vault vault, RootFolder rootFolder, boolean appendSuffix) throws WTException;

	void updateRootMount(RootMount rootMount, String absoluteHostPath) throws WTPropertyVetoException, WTException;

	void unmountRootFolder(FvHost host, RootFolder folder) throws WTException;

	RootFolder updateRootFolder(RootFolder rootFolder, boolean enabled, boolean readOnly) throws WTException;

	String unsetOldDefaultTargetForSite(Site site) throws WTException;

	ReplicaVault getDefaultTargetForSite(Site site) throws WTException;

	String unsetOldDefaultSysTarget() throws WTException;

	FvVault getDefaultSysTarget() throws WTException;

	int validateRelatedFvMounts(RootFolder rootFolder) throws WTException;

	void deleteAutoCleanupRuleAndSchedule(String siteName) throws WTException;

	void updateMount(FvMount mount, String path) throws WTException;

	FvMount mountFolderOnCluster(FvHost host, FileFolder folder, String path, boolean readOnly) throws WTPropertyVetoException, WTException;

	RootMount mountRootFolderOnCluster(FvHost host, RootFolder rootFolder, String path, boolean protect) throws WTException;

	void updateMountOnCluster(FvMount mount, String path) throws WTException;

	void updateRootMountOnCluster(RootMount fvMount, String path) throws WTPropertyVetoException, WTException;

	void unmountFolderOnCluster(FvHost host, FileFolder folder) throws WTException;

	void unmountRootFolderOnCluster(FvHost host, RootFolder rootFolder) throws WTException;

	DeletedFilesStatistics cleanUpFolder(FvFolder folder) throws WTException;

	DeletedFilesStatistics cleanUpFolders(FvVault vault) throws WTException;

	FvPolicyRule addPolicyRule(FvPolicyRule rule) throws WTException;

	FvPolicyRule updateFvPolicyRule(FvPolicyRule fvPolicyRule) throws WTException;

	void repopulateFvPolicyRules() throws WTException;

	Enumeration getLocalFolders(Site currSite, Vault vault) throws WTException;

	Vector getAllRevaultableItems(Vault vault, Vector queryInfo, int maxItems) throws WTException, WTPropertyVetoException;

	String[] getFileLists(FvMount mount) throws WTException;

	Hashtable findAllContHolderClasses(Class domain) throws WTException;

	VaultCleanupAuditLogs getVaultCleanupAuditLogs(String siteName);

	FvHost saveHost(FvHost host) throws WTException;

	AutoVaultCleanupMaster getAutoCleanupRuleAndSchedule(AutoVaultCleanupMaster master) throws WTException;

	void runAutoVaultCleanupImmediately(AutoVaultCleanupMaster clientPref) throws WTException;

	void createAutoCleanupRuleAndSchedule(AutoVaultCleanupMaster clientPrefTemp) throws WTException;

	void editAutoCleanupRuleAndSchedule(AutoVaultCleanupMaster clientPrefTemp) throws WTException;
}
