package wt.fv.master;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.content.ContentHolder;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fv.FileFolder;
import wt.fv.FvException;
import wt.fv.FvService;
import wt.fv.StandardFvService;
import wt.fv.Vault;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.pom.TransactionListener;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;

public class StandardMasterService {

	private static final String RESOURCE = "wt.fv.master.masterResource";

	private static final Logger logger = LogR.getLogger("wt.fv.master");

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
		try {
			MethodInvocationDesc desc = MethodInvocationDesc.newMethodInvocationDesc();
			desc.setTargetClass("wt.fv.replica.StandardReplicaService");
			desc.setTargetMethod("createRemoteAutoFolder");
			desc.setArgTypes(new String[] { "java.lang.Long", "java.lang.Long", "java.lang.String" });
			desc.setArgs(new Serializable[] { Long.valueOf(PersistenceHelper.getObjectIdentifier(vault).getId()), Long.valueOf(rootFolderId),
					InterSvrComHelper.service.getLocalSite().getUrl() });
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
