package wt.fv.replica;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.FileFolder;
import wt.fv.FvFileCanNotBeStored;
import wt.fv.FvMount;
import wt.fv.FvProperties;
import wt.fv.RootFolder;
import wt.fv.StandardFvService;
import wt.fv.StoredItem;
import wt.fv.Vault;
import wt.fv.configurator.FolderDesc;
import wt.fv.configurator.RootFolderDesc;
import wt.fv.configurator.SiteDesc;
import wt.fv.configurator.VaultDesc;
import wt.fv.contentmover.FvFileStreamWriter;
import wt.fv.fvResource;
import wt.fv.uploadtocache.BackupedFile;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.wrmf.transport.httptransport.HTTPPipeAdapter;

public class StandardReplicaService extends StandardManager implements ReplicaServerService, Serializable {

	static final long serialVersionUID = 1;

	private static final Logger logger = LogR.getLogger("wt.fv.replica");

	private static final Map<String, Integer> filesInFolder = new ConcurrentHashMap<String, Integer>();

	public static StandardReplicaService newStandardReplicaService() throws WTException {
		StandardReplicaService instance = new StandardReplicaService();
		instance.initialize();
		return instance;
	}

	public FolderDesc findFolderToSaveFile(String masterURL, long vaultId) throws WTException {
		return findFolderToSaveFile(masterURL, vaultId, new Vector());
	}

	public FolderDesc findFolderToSaveFile(String masterURL, long vaultId, Vector updatedFolders) throws WTException {
		Vault vault = StandardFvService.getVaultbyId(vaultId);
		if (vault == null)
			throw new FvFileCanNotBeStored("wt.fv.fvResource", fvResource.NO_ACTIVE_FOLDER, null);
		FileFolder folder = StandardFvService.getActiveFolder(vault, true);
		while (folder != null && FvProperties.USE_FV_FILES_TRESHOLD && countOf(masterURL, folder) >= FvProperties.FV_FILES_TRESHOLD) {
			FolderDesc full = describe(folder);
			full.setReadOnly(true);
			updatedFolders.add(full);
			markFoldersReadOnlyOnMaster(updatedFolders, masterURL);
			updatedFolders.clear();
			StandardFvService.removeActiveFolderAndFileInfoFromCache(folder, vault);
			folder = StandardFvService.getActiveFolder(vault, true);
		}
		if (folder == null)
			throw new FvFileCanNotBeStored("wt.fv.fvResource", fvResource.NO_ACTIVE_FOLDER, null);
		return describe(folder);
	}

	public FolderDesc getFolderDescById(String masterURL, long folderId) throws WTException {
		FileFolder folder = StandardFvService.getFolderById(folderId);
		return folder == null ? null : describe(folder);
	}

	public static Hashtable getAllSiteDesc() throws WTException {
		Site local = InterSvrComHelper.service.getLocalSite();
		QuerySpec spec = new QuerySpec(Site.class);
		QueryResult result = PersistenceHelper.manager.find(spec);
		Hashtable siteDescs = new Hashtable();
		while (result.hasMoreElements()) {
			Site site = (Site) result.nextElement();
			if (site.isMaster() || site.isLocalMaster())
				siteDescs.put(site.getUrl(), new SiteDesc(local.getName(), site.getUrl(), local.getUrl(), local.getStatus()));
		}
		return siteDescs;
	}

	public static Vector<VaultDesc> getAllVaultsForSite(String masterURL) throws WTException {
		Site local = InterSvrComHelper.service.getLocalSite();
		QuerySpec spec = new QuerySpec(Vault.class);
		spec.appendWhere(new SearchCondition(Vault.class, Vault.SITE_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(local).getId()), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(spec);
		Vector<VaultDesc> vaultDescs = new Vector<VaultDesc>();
		while (result.hasMoreElements())
			vaultDescs.add(describe((Vault) result.nextElement()));
		return vaultDescs;
	}

	public static FolderDesc findActiveFolder(VaultDesc vaultDesc) throws WTException {
		Vault vault = StandardFvService.getVaultbyId(vaultDesc.getId());
		FileFolder folder = vault == null ? null : StandardFvService.findAndGetActiveFolder(vault);
		return folder == null ? null : describe(folder);
	}

	public static void updateNoOfFilesCount(String masterURL, long folderId, int added) throws WTException {
		FileFolder folder = StandardFvService.getFolderById(folderId);
		if (folder != null) {
			countOf(masterURL, folder);
			filesInFolder.merge(masterURL + "|" + folderId, Integer.valueOf(added), Integer::sum);
		}
	}

	public static void refreshConfig(String masterURL) {
		filesInFolder.keySet().removeIf(key -> key.startsWith(masterURL + "|"));
		logger.debug("configuration of master " + masterURL + " refreshed");
	}

	public static void markFoldersReadOnlyOnMaster(Vector updatedFolders, String masterURL) throws WTException {
		for (Object element : updatedFolders) {
			FolderDesc desc = (FolderDesc) element;
			if (!desc.isReadOnly())
				continue;
			FileFolder folder = StandardFvService.getFolderById(desc.getId());
			if (folder == null)
				continue;
			folder.setReadOnly(true);
			PersistenceHelper.manager.save(folder);
			RootFolderDesc rootDesc = desc.getRootFolderDesc();
			RootFolder root = folder.getRootFolder();
			if (rootDesc != null && rootDesc.isReadOnly() && root != null && !root.isReadOnly()) {
				try {
					root.setReadOnly(true);
				}
				catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				PersistenceHelper.manager.save(root);
			}
			logger.debug("marked read-only for " + masterURL + ": " + desc);
		}
	}

	public static String getFolderPathFromCache(String masterURL, long folderId) throws WTException {
		FileFolder folder = StandardFvService.getFileFolderFromCache(ObjectIdentifier.newObjectIdentifier(FileFolder.class, folderId));
		if (folder == null)
			folder = StandardFvService.getFolderById(folderId);
		if (folder == null)
			throw new FvFileCanNotBeStored("wt.fv.fvResource", fvResource.NO_ACTIVE_FOLDER, null);
		FvMount mount = StandardFvService.getLocalMount(folder);
		if (mount == null)
			throw new FvFileCanNotBeStored("wt.fv.fvResource", fvResource.NO_ACTIVE_FOLDER, null);
		return mount.getPath();
	}

	public static InputStream pullStream(String url, String query, String itemId, boolean isDirect) throws WTException {
		String pipeClass = parameter(query, "mk");
		if (pipeClass == null)
			throw new WTException("Incorrect source item url - pipe missing - " + url + query);
		String method = HTTPPipeAdapter.RECONN_SUPPORTED ? "performPullWithResumption" : "performPullIS";
		String source = url + "/" + pipeClass + "/" + method + query;
		logger.debug("pulling " + (isDirect ? "item " + itemId : "file") + " from " + source);
		try {
			return HTTPPipeAdapter.pullInPartial(source, null);
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}

	public static Object[] storeStreamOnReplicaInternal2(Long contentId, Long folderId, String masterURL, Boolean allowRemoveOfOldFile,
			InputStream inputStream) throws WTException {
		Vector updatedFolders = new Vector();
		FolderDesc folderDesc = ReplicaServerHelper.service.getFolderDescById(masterURL, folderId.longValue());
		if (folderDesc == null)
			throw new FvFileCanNotBeStored("wt.fv.fvResource", fvResource.NO_ACTIVE_FOLDER, null);
		if (folderDesc.isReadOnly())
			folderDesc = ReplicaServerHelper.service.findFolderToSaveFile(masterURL, folderDesc.getVaultDesc().getId(), updatedFolders);
		String fileName = contentId.toString();
		BackupedFile file = new BackupedFile(getFolderPathFromCache(masterURL, folderDesc.getId()), fileName);
		FvFileStreamWriter writer = new FvFileStreamWriter();
		long size;
		try {
			size = writer.storeStream(inputStream, file, fileName, -1, allowRemoveOfOldFile.booleanValue());
		}
		catch (FvFileCanNotBeStored e) {
			if (writer.isWriteException()) {
				folderDesc.setReadOnly(true);
				if (folderDesc.getRootFolderDesc() != null)
					folderDesc.getRootFolderDesc().setReadOnly(true);
				updatedFolders.add(folderDesc);
				markFoldersReadOnlyOnMaster(updatedFolders, masterURL);
			}
			throw e;
		}
		return new Object[] { folderDesc, Long.valueOf(size), updatedFolders };
	}

	public static void notifyMasterAdHocSaveComplete(String contentId, FolderDesc folderDesc, Long contentItemId, Vector updatedFolders,
			String masterURL) throws WTException {
		updateNoOfFilesCount(masterURL, folderDesc.getId(), 1);
		markFoldersReadOnlyOnMaster(updatedFolders, masterURL);
		logger.debug("ad hoc save of " + contentId + " for item " + contentItemId + " complete in " + folderDesc);
	}

	private static int countOf(String masterURL, FileFolder folder) throws WTException {
		long id = PersistenceHelper.getObjectIdentifier(folder).getId();
		Integer count = filesInFolder.get(masterURL + "|" + id);
		if (count == null) {
			QuerySpec spec = new QuerySpec(StoredItem.class);
			spec.appendWhere(new SearchCondition(StoredItem.class, StoredItem.FOLDER_REFERENCE + ".key.id", SearchCondition.EQUAL, id),
					new int[] { 0 });
			count = Integer.valueOf(PersistenceHelper.manager.find(spec).size());
			Integer counted = filesInFolder.putIfAbsent(masterURL + "|" + id, count);
			if (counted != null)
				count = counted;
		}
		return count.intValue();
	}

	private static String parameter(String query, String name) {
		for (String pair : query.substring(query.startsWith("?") ? 1 : 0).split("&")) {
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		}
		return null;
	}

	private static VaultDesc describe(Vault vault) {
		return new VaultDesc(PersistenceHelper.getObjectIdentifier(vault).getId(), vault.getName(), vault.isReadOnly());
	}

	private static FolderDesc describe(FileFolder folder) throws WTException {
		RootFolder root = folder.getRootFolder();
		RootFolderDesc rootDesc = root == null ? null
				: new RootFolderDesc(PersistenceHelper.getObjectIdentifier(root).getId(), root.getName(), root.isReadOnly());
		FvMount mount = StandardFvService.getLocalMount(folder);
		return new FolderDesc(PersistenceHelper.getObjectIdentifier(folder).getId(), folder.getName(), folder.getSeqNumber(),
				describe(folder.getVault()), rootDesc, mount == null ? null : mount.getPath(), mount == null ? null : mount.getStatus(),
				folder.isReadOnly());
	}
}
