package wt.fv;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;

public final class ReplicaCleanUp {

	private static final Logger logger = LogR.getLogger("wt.fv");

	private static final long DAY = 24L * 60 * 60 * 1000;

	public static String logFileName;

	private ReplicaCleanUp() {
	}

	public static synchronized RemoteSiteCleanUpStatistics serverSide_cleanUpRemoteFolder(FileFolder folder, int keepDays) throws WTException {
		RemoteSiteCleanUpStatistics stat = new RemoteSiteCleanUpStatistics();
		FvMount mount = StandardFvService.getLocalMount(folder);
		try {
			File log = File.createTempFile("ReplicaCleanUp", ".log", new File(WTProperties.getLocalProperties().getProperty("wt.temp", System.getProperty("java.io.tmpdir"))));
			logFileName = log.getAbsolutePath();
			try (PrintWriter out = new PrintWriter(new FileWriter(log))) {
				if (mount == null) {
					out.println("No local mount for folder " + folder.getName());
					stat.setStatus(RemoteSiteCleanUpStatistics.FAILED);
					return stat;
				}
				File directory = new File(mount.getPath());
				File[] files = directory.listFiles();
				if (files == null) {
					out.println("Cannot list " + directory);
					stat.setStatus(RemoteSiteCleanUpStatistics.FAILED);
					return stat;
				}
				Set<String> referenced = referencedNames(folder);
				long before = System.currentTimeMillis() - keepDays * DAY;
				for (File file : files) {
					if (!file.isFile() || referenced.contains(file.getName()) || file.lastModified() > before)
						continue;
					if (file.delete()) {
						stat.getDeletedFiles().updateDeletedNum();
						out.println("Removed " + file.getAbsolutePath());
					} else {
						stat.getDeletedFiles().updateUndeletedNum();
						out.println("Could not remove " + file.getAbsolutePath());
					}
				}
				out.println("Removed " + stat.getDeletedFiles().getDeletedNum() + ", not removed " + stat.getDeletedFiles().getUndeletedNum());
				if (stat.getDeletedFiles().getUndeletedNum() > 0)
					stat.setStatus(RemoteSiteCleanUpStatistics.FAILED);
			}
		}
		catch (IOException e) {
			logger.error(e.getLocalizedMessage(), e);
			throw new WTException(e);
		}
		return stat;
	}

	public static void serverRequestor_createRemoteSiteCleanUpTask(FileFolder folder, int keepDays) throws WTException {
		requestCleanUp(FileFolder.class, folder, keepDays);
	}

	public static void serverRequestor_createRemoteSiteCleanUpTask(Vault vault, int keepDays) throws WTException {
		requestCleanUp(Vault.class, vault, keepDays);
	}

	private static void requestCleanUp(Class<?> type, Persistable target, int keepDays) throws WTException {
		if (!RemoteMethodServer.ServerFlag) {
			try {
				RemoteMethodServer.getDefault().invoke("serverRequestor_createRemoteSiteCleanUpTask", ReplicaCleanUp.class.getName(), null,
						new Class[] { type, int.class }, new Object[] { target, Integer.valueOf(keepDays) });
			}
			catch (InvocationTargetException e) {
				throw e.getTargetException() instanceof WTException ? (WTException) e.getTargetException() : new WTException(e.getTargetException());
			}
			catch (RemoteException e) {
				throw new WTException(e);
			}
			return;
		}
		Vector folders = new Vector();
		if (target instanceof Vault)
			folders = FvHelper.service.getAllFolders(((Vault) target).getSite(), (Vault) target);
		else
			folders.addElement(target);
		try {
			for (Object each : folders) {
				FileFolder folder = (FileFolder) each;
				MethodInvocationDesc desc = MethodInvocationDesc.newMethodInvocationDesc();
				desc.setTargetClass(ReplicaCleanUp.class.getName());
				desc.setTargetMethod("serverSide_cleanUpRemoteFolder");
				desc.setArgTypes(new String[] { FileFolder.class.getName(), "int" });
				desc.setArgs(new Serializable[] { folder, Integer.valueOf(keepDays) });
				ActionShippingItem item = ShippingHelper.service.createActionShippingItem();
				item.setDesc(desc);
				SiteAddress address = SiteAddress.newSiteAddress();
				address.setAddress(folder.getVault().getSite().getUrl());
				TransportType transport = TransportType.newTransportType();
				transport.setTransportType("HttpPipe");
				ShippingHelper.service.sendImmediateItem(item, address, transport);
			}
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	private static Set<String> referencedNames(FileFolder folder) throws WTException {
		QuerySpec spec = new QuerySpec(StoredItem.class);
		spec.appendWhere(new SearchCondition(StoredItem.class, StoredItem.FOLDER_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(folder).getId()), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(spec);
		Set<String> names = new HashSet<String>();
		while (result.hasMoreElements())
			names.add(((StoredItem) result.nextElement()).getName());
		return names;
	}
}
