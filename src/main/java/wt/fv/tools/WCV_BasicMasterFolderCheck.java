package wt.fv.tools;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.HolderToContent;
import wt.content.StreamData;
import wt.content.Streamed;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.FileFolder;
import wt.fv.FvFolder;
import wt.fv.FvItem;
import wt.fv.FvMount;
import wt.fv.StandardFvService;
import wt.fv.StoredItem;
import wt.fv.master.ReplicaFolder;
import wt.fv.master.ReplicatedItem;
import wt.intersvrcom.InterSvrComHelper;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.LightweightServiceHelper;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * The basic check of WContentVerify: for each file vault folder and replica folder, every stored
 * item of the folder is looked up in the folder's mount on this host (missing file, size differing
 * from its content items', checksum differing from the original's for a replicated file) and every
 * content item holding it is matched to its business object (missing business object, content item
 * without a stored file). The folders are checked one by one on the method server, batchSize items
 * a query.
 */
public class WCV_BasicMasterFolderCheck implements RemoteAccess, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String CLASSNAME = WCV_BasicMasterFolderCheck.class.getName();
	private static final String ID = "thePersistInfo.theObjectIdentifier.id";
	private static Logger logger = LogR.getLogger("wt.fv.tools");

	protected static void doBasicChecks(Vector<FvFolder> fvFolders, Vector<ReplicaFolder> replicaFolders, boolean onlyReportLatest,
			boolean fileExistOnly, boolean checkFilesCorrupt, WCV_ReportSummary summary, int batchSize) throws WTException {
		Vector<FileFolder> folders = new Vector<FileFolder>(fvFolders);
		folders.addAll(replicaFolders);
		for (FileFolder folder : folders) {
			WCV_PerFolderStats stats = (WCV_PerFolderStats) LightweightServiceHelper.invoke("_server_checkFolder", CLASSNAME,
					new Class[] {FileFolder.class, Boolean.class, Boolean.class, Boolean.class, Integer.class},
					new Object[] {folder, onlyReportLatest, fileExistOnly, checkFilesCorrupt && folder instanceof ReplicaFolder, batchSize});
			if (stats != null)
				summary.addFolderStatsToSummary(stats);
		}
	}

	/**
	 * Returns null for a folder that has no mount on this host and belongs to another site; a
	 * folder of this site must be mounted.
	 */
	public static WCV_PerFolderStats _server_checkFolder(FileFolder folder, Boolean onlyReportLatest, Boolean fileExistOnly,
			Boolean checkFilesCorrupt, Integer batchSize) throws WTException {
		WContentVerify._server_checkAdminUser();
		FvMount mount = StandardFvService.getLocalMount(folder);
		if (mount == null) {
			if (PersistenceHelper.isEquivalent(folder.getVault().getSite(), InterSvrComHelper.service.getLocalSite()))
				throw new WTException("Folder[" + folder.getName() + "] is not mounted on host[" + StandardFvService.getMyFvHost().getHostName() + "]");
			logger.info("Folder[" + folder.getName() + "] is not mounted on this host, skipped");
			return null;
		}
		WCV_PerFolderStats stats = WContentVerify.createWCV_PerFolderStats(folder);
		boolean replica = folder instanceof ReplicaFolder;
		Class itemClass = replica ? ReplicatedItem.class : FvItem.class;
		HashMap<String, WCV_BaseInfo> infos = new HashMap<String, WCV_BaseInfo>();
		int limit = batchSize == null || batchSize.intValue() < 1 ? 9999 : batchSize.intValue();
		long lastId = 0;
		while (true) {
			QuerySpec qs = new QuerySpec(itemClass);
			qs.appendWhere(new SearchCondition(itemClass, StoredItem.FOLDER_REFERENCE + ".key.id", SearchCondition.EQUAL,
					PersistenceHelper.getObjectIdentifier(folder).getId()), new int[] {0});
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(itemClass, ID, SearchCondition.GREATER_THAN, lastId), new int[] {0});
			qs.appendOrderBy(new OrderBy(new ClassAttribute(itemClass, ID), false), 0);
			qs.setQueryLimit(limit);
			QueryResult items = PersistenceHelper.manager.find((StatementSpec) qs);
			int count = items.size();
			while (items.hasMoreElements()) {
				StoredItem item = (StoredItem) items.nextElement();
				lastId = PersistenceHelper.getObjectIdentifier(item).getId();
				checkItem(item, mount.getPath(), stats, infos, onlyReportLatest.booleanValue(), fileExistOnly.booleanValue(),
						checkFilesCorrupt.booleanValue());
			}
			if (count < limit)
				break;
		}
		if (checkFilesCorrupt.booleanValue())
			WCV_CheckCorrupt._server_doPendingMasterChecksums(infos);
		stats.setInfos(new Vector(infos.values()));
		if (replica)
			WContentVerify._server_fixDocInfosForRepl(stats);
		return stats;
	}

	private static void checkItem(StoredItem item, String path, WCV_PerFolderStats stats, HashMap<String, WCV_BaseInfo> infos,
			boolean onlyReportLatest, boolean fileExistOnly, boolean checkFilesCorrupt) throws WTException {
		File file = new File(path, StoredItem.buildFileName(item.getUniqueSequenceNumber()));
		boolean missing = !file.exists();
		QuerySpec qs = new QuerySpec(ApplicationData.class);
		qs.appendWhere(new SearchCondition(ApplicationData.class, "streamId", SearchCondition.EQUAL, item.getStreamId()), new int[] {0});
		QueryResult appDatas = PersistenceHelper.manager.find((StatementSpec) qs);
		if (!appDatas.hasMoreElements()) {
			stats.incrementLinkMissing();
			return;
		}
		Long replicaChecksum = null;
		boolean corrupt = false;
		boolean checksumPending = false;
		if (checkFilesCorrupt && !missing && item instanceof ReplicatedItem) {
			replicaChecksum = WCV_CheckCorrupt.getCheckSumFromFileAndPathOnReplica(file.getName(), path);
			Streamed original = findOriginal(item.getStreamId());
			if (original instanceof StoredItem && !(original instanceof StreamData)
					&& !((StoredItem) original).getFolder().getVault().getSite().isLocalMaster())
				checksumPending = true;
			else if (original != null)
				corrupt = !replicaChecksum.equals(WCV_CheckCorrupt.getCheckSumFromMaster(original));
		}
		boolean counted = false;
		while (appDatas.hasMoreElements()) {
			ApplicationData appData = (ApplicationData) appDatas.nextElement();
			boolean wrongSize = !fileExistOnly && !missing && file.length() != appData.getFileSize();
			ArrayList<ContentHolder> holders = new ArrayList<ContentHolder>();
			QueryResult qr = PersistenceHelper.manager.navigate(appData, HolderToContent.CONTENT_HOLDER_ROLE, HolderToContent.class);
			while (qr.hasMoreElements())
				holders.add((ContentHolder) qr.nextElement());
			boolean docMissing = holders.isEmpty();
			if (docMissing) {
				stats.incrementDocsMissing();
				holders.add(null);
			}
			if (!(missing || wrongSize || corrupt || docMissing || checksumPending))
				continue;
			if (!counted) {
				counted = true;
				if (missing)
					stats.incrementFilesMissing();
				if (wrongSize)
					stats.incrementFilesWrongSize();
				if (corrupt)
					stats.incrementFilesCorrupt();
			}
			for (ContentHolder holder : holders) {
				if (onlyReportLatest && holder instanceof Iterated && !((Iterated) holder).isLatestIteration())
					continue;
				WCV_BaseInfo info;
				if (item instanceof ReplicatedItem) {
					WCV_ReplInfo replInfo = checksumPending
							? new WCV_CorruptCheckReplInfo(holder, appData, (ReplicatedItem) item, null, replicaChecksum)
							: new WCV_ReplInfo(holder, appData, (ReplicatedItem) item, null);
					if (!missing) {
						replInfo.setActualFileSize(file.length());
						replInfo.setActualTimeStamp(file.lastModified());
					}
					info = replInfo;
				}
				else {
					WCV_Info wcvInfo = WContentVerify.createWCVInfo(holder, appData, null, null);
					if (!missing) {
						wcvInfo.getContentInfo().setActualFileSize(file.length());
						wcvInfo.getContentInfo().setActualTimeStamp(file.lastModified());
					}
					info = wcvInfo;
					WTUser modifier = modifierOf(holder);
					if (modifier != null)
						stats.addUserInfo(modifier, wcvInfo);
				}
				info.setContentMissing(missing);
				info.setFileSizeMismatch(wrongSize);
				info.setChecksumMismatch(corrupt);
				info.setDocMissing(docMissing);
				WContentVerify.putInfoInMap(infos, info);
			}
		}
	}

	private static Streamed findOriginal(long streamId) throws WTException {
		for (Class streamClass : new Class[] {FvItem.class, StreamData.class}) {
			QuerySpec qs = new QuerySpec(streamClass);
			qs.appendWhere(new SearchCondition(streamClass, "streamId", SearchCondition.EQUAL, streamId), new int[] {0});
			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
			if (qr.hasMoreElements())
				return (Streamed) qr.nextElement();
		}
		return null;
	}

	private static WTUser modifierOf(ContentHolder holder) {
		if (!(holder instanceof Iterated) || ((Iterated) holder).getModifier() == null)
			return null;
		WTPrincipal principal = (WTPrincipal) ((Iterated) holder).getModifier().getObject();
		return principal instanceof WTUser ? (WTUser) principal : null;
	}
}
