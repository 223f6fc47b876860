package wt.fv.master;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fv.FileFolder;
import wt.fv.FvException;
import wt.fv.FvService;
import wt.fv.FvSurrogate;
import wt.fv.RootFolder;
import wt.fv.StandardFvService;
import wt.fv.Vault;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;

public class StandardMasterService extends StandardManager implements MasterService, Serializable {

	static final long serialVersionUID = 1;

	private static final String RESOURCE = "wt.fv.master.masterResource";

	private static final Logger logger = LogR.getLogger("wt.fv.master");

	public static StandardMasterService newStandardMasterService() throws WTException {
		StandardMasterService instance = new StandardMasterService();
		instance.initialize();
		return instance;
	}

	public Vector getRemoteVaults(Site site) throws WTException {
		Vector vaults = new Vector();
		for (Enumeration en = new FvSurrogate().doGetVaultsOfType(site, ReplicaVault.class.getName()); en.hasMoreElements();)
			vaults.addElement(en.nextElement());
		return vaults;
	}

	public Vector getFolders(Site site, ReplicaVault vault) throws WTException {
		Vector folders = new Vector();
		for (Object folder : new FvSurrogate().doGetFolders(site, vault))
			if (folder instanceof ReplicaFolder)
				folders.addElement(folder);
		return folders;
	}

	public ReplicaFolder addFolder(ReplicaVault vault, ReplicaFolder folder) throws WTException {
		return (ReplicaFolder) FvSurrogate.doAddFolder(vault, folder);
	}

	public ReplicaFolder moveFolder(ReplicaFolder folder, ReplicaVault newVault) throws WTException, WTPropertyVetoException {
		Transaction trx = new Transaction();
		try {
			trx.start();
			PersistenceServerHelper.manager.lock(folder);
			PersistenceServerHelper.manager.lock(folder.getVault());
			PersistenceServerHelper.manager.lock(newVault);
			folder.setSeqNumber(-1);
			addFolder(newVault, folder);
			trx.commit();
			trx = null;
		}
		finally {
			if (trx != null)
				trx.rollback();
		}
		return folder;
	}

	public Vector getAlternativeURLs(ApplicationData data, ContentHolder holder, boolean sign) throws WTException {
		try {
			return RedirectDownload.getAlternativeURLs(data, holder, false, sign, (String) null);
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}

	public void purgeReplicatedItems(Site site, ReplicaVault vault, boolean all) throws WTException {
		Vector vaults = new Vector();
		if (vault != null)
			vaults.addElement(vault);
		else
			vaults = getRemoteVaults(site);
		for (Object each : vaults) {
			for (Object folder : getFolders(site, (ReplicaVault) each)) {
				QuerySpec qs = new QuerySpec(ReplicatedItem.class);
				qs.appendWhere(new SearchCondition(ReplicatedItem.class, ReplicatedItem.FOLDER_REFERENCE + ".key.id", SearchCondition.EQUAL,
						PersistenceHelper.getObjectIdentifier((Persistable) folder).getId()), new int[] { 0 });
				if (!all) {
					qs.appendAnd();
					qs.appendWhere(new SearchCondition(ReplicatedItem.class, ReplicatedItem.REPLICATION, SearchCondition.EQUAL,
							ReplicationStatus.toReplicationStatus("IN_TRANSIT").toString()), new int[] { 0 });
				}
				for (QueryResult items = PersistenceServerHelper.manager.query(qs); items.hasMoreElements();)
					PersistenceServerHelper.manager.remove((Persistable) items.nextElement());
			}
		}
	}

	public void broadcastConfig(Site site) throws WTException {
		Site local = InterSvrComHelper.service.getLocalSite();
		if (PersistenceHelper.isEquivalent(site, local))
			return;
		logger.debug("Sending the vault configuration of master " + local.getUrl() + " to site " + site.getName());
		sendToSite(site, "refreshConfig", new String[] { "java.lang.String" }, new Serializable[] { local.getUrl() });
	}

	private static void sendToSite(Site site, String method, String[] argTypes, Serializable[] args) throws WTException {
		try {
			MethodInvocationDesc desc = MethodInvocationDesc.newMethodInvocationDesc();
			desc.setTargetClass("wt.fv.replica.StandardReplicaService");
			desc.setTargetMethod(method);
			desc.setArgTypes(argTypes);
			desc.setArgs(args);
			ActionShippingItem item = ShippingHelper.service.createActionShippingItem();
			item.setDesc(desc);
			SiteAddress address = SiteAddress.newSiteAddress();
			address.setAddress(site.getUrl());
			TransportType transport = TransportType.newTransportType();
			transport.setTransportType("HttpPipe");
			ShippingHelper.service.sendImmediateItem(item, address, transport);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	public static void markFolderReadOnly(long[] folderIds, long[] rootFolderIds) throws WTException {
		for (long id : folderIds) {
			FileFolder folder = StandardFvService.getFolderById(id);
			if (folder != null && !folder.isReadOnly()) {
				folder.setReadOnly(true);
				PersistenceHelper.manager.save(folder);
			}
		}
		for (long id : rootFolderIds) {
			RootFolder root = (RootFolder) PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(RootFolder.class, id));
			if (!root.isReadOnly()) {
				try {
					root.setReadOnly(true);
				}
				catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				PersistenceHelper.manager.save(root);
			}
		}
	}

	public static ReplicaVault getVaultForCaching(Site site, ContentHolder holder) throws WTException {
		Vault vault = StandardFvService.getVault(holder, site, ReplicaVault.class.getName());
		return (vault instanceof ReplicaVault) ? (ReplicaVault) vault : null;
	}

	public static WTKeyedMap checkSitePrincipalAccess(Site site, WTCollection holders, boolean throwWhenDenied) throws WTException {
		WTKeyedHashMap access = new WTKeyedHashMap();
		WTPrincipal principal = site.getPrincipal();
		for (Iterator it = holders.persistableIterator(); it.hasNext();) {
			Persistable holder = (Persistable) it.next();
			boolean allowed = principal == null || AccessControlHelper.manager.hasAccess(principal, holder, AccessPermission.DOWNLOAD);
			if (!allowed && throwWhenDenied)
				throw new FvException(RESOURCE, masterResource.ACCESS_DENIED_SITE_PRINCIPAL, new Object[0]);
			access.put(holder, Boolean.valueOf(allowed));
		}
		return access;
	}

	public static boolean checkSitePrincipalAccess(Site site, ContentHolder holder, boolean throwWhenDenied) throws WTException {
		WTArrayList holders = new WTArrayList();
		holders.add(holder);
		return ((Boolean) checkSitePrincipalAccess(site, holders, throwWhenDenied).get(holder)).booleanValue();
	}

	public static void checkAccessForUpload(long vaultId, WTCollection holders) throws WTException {
		if (holders == null)
			return;
		AccessControlHelper.manager.checkAccess(holders, AccessPermission.MODIFY_CONTENT);
		if (vaultId == -1L)
			return;
		Vault vault = StandardFvService.getVaultbyId(vaultId);
		if (vault instanceof ReplicaVault)
			checkSitePrincipalAccess(vault.getSite(), holders, true);
	}

	public static void addRemoteAutoFolder(Vault vault, long rootFolderId) throws WTException {
		Site site = vault.getSite();
		logger.debug("Asking site " + site.getName() + " to create a folder for vault " + vault.getName() + ", root folder " + rootFolderId);
		sendToSite(site, "createRemoteAutoFolder", new String[] { "java.lang.Long", "java.lang.Long", "java.lang.String" },
				new Serializable[] { Long.valueOf(PersistenceHelper.getObjectIdentifier(vault).getId()), Long.valueOf(rootFolderId),
						InterSvrComHelper.service.getLocalSite().getUrl() });
	}

	public static class ReplicaOverflowListener implements TransactionListener {

		private final FileFolder folder;

		public ReplicaOverflowListener(FileFolder folder) {
			this.folder = folder;
		}

		public void notifyCommit() {
			try {
				((StandardFvService) ManagerServiceFactory.getDefault().getManager(FvService.class)).onSaveFailure(folder);
			}
			catch (WTException | WTPropertyVetoException e) {
				logger.error("Overflow of replica folder " + folder.getName() + " could not be handled", e);
			}
		}

		public void notifyRollback() {
		}
	}
}
