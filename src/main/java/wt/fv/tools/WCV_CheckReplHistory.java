package wt.fv.tools;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.FileFolder;
import wt.fv.StoredItem;
import wt.fv.master.ReplicaVault;
import wt.fv.master.ReplicatedItem;
import wt.fv.master.ReplicationStatus;
import wt.method.RemoteAccess;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.LightweightServiceHelper;
import wt.util.WTException;

/**
 * The -checkReplicationHistory mode of WContentVerify: reports, for each replica vault (all of them
 * when none is given), the items replicated to it with the business objects that hold them.
 */
public class WCV_CheckReplHistory implements RemoteAccess, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String CLASSNAME = WCV_CheckReplHistory.class.getName();

	protected static void doCheckReplHistory(Vector<ReplicaVault> replicaVaults, String reportArgReplicaVaults) throws WTException {
		if (replicaVaults == null || replicaVaults.isEmpty())
			replicaVaults = WCV_Util.getAllReplicaVaults();
		for (ReplicaVault vault : replicaVaults) {
			Vector<WCV_BaseInfo> infos = (Vector<WCV_BaseInfo>) LightweightServiceHelper.invoke("_server_getReplicatedItems",
					CLASSNAME, new Class[] {ReplicaVault.class}, new Object[] {vault});
			WCV_ReplHistoryInfo2XMLConverter converter = new WCV_ReplHistoryInfo2XMLConverter();
			converter.init("ReplicationHistory_" + vault.getName() + "_", WContentVerify.outputStorageDirectory);
			converter.createXML(infos, vault.getName(), null);
			converter.finalize();
		}
	}

	public static Vector<WCV_BaseInfo> _server_getReplicatedItems(ReplicaVault vault) throws WTException {
		WContentVerify._server_checkAdminUser();
		QuerySpec qs = new QuerySpec();
		int itemIdx = qs.appendClassList(ReplicatedItem.class, true);
		int folderIdx = qs.appendClassList(FileFolder.class, false);
		qs.appendWhere(new SearchCondition(ReplicatedItem.class, StoredItem.FOLDER_REFERENCE + ".key.id", FileFolder.class,
				"thePersistInfo.theObjectIdentifier.id"), new int[] {itemIdx, folderIdx});
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FileFolder.class, FileFolder.VAULT_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(vault).getId()), new int[] {folderIdx});
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ReplicatedItem.class, "replication", SearchCondition.EQUAL, ReplicationStatus.REPLICATED),
				new int[] {itemIdx});
		HashMap<String, WCV_BaseInfo> infos = new HashMap<String, WCV_BaseInfo>();
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		while (qr.hasMoreElements())
			WCV_Util._getAllRefDocs((ReplicatedItem) ((Object[]) qr.nextElement())[0], false, infos, null);
		return new Vector<WCV_BaseInfo>(infos.values());
	}
}
