/*
 * Selects the replicated items of one replica vault in batches with one reusable query, oldest
 * access first, and marks the chosen ones CLEANED so later passes no longer match them. Two
 * phases, tracked by sizeLimitExceeded and timelimitExceeded, decide selection. First, items are
 * taken regardless of age until their summed size reaches the fill size. After that, only items
 * older than the retention period are taken. Each batch is logged, persisted, and its size and
 * folder ids are added to the AutoVaultCleanupMaster passed in, which is returned.
 */
package wt.fv.master;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.clients.filevault.AutoVaultCleanupMaster;
import wt.content.ApplicationData;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fv.StoredItem;
import wt.log4j.LogR;
import wt.pds.PartialResultException;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * This class manages Replicated Files for the given replica vault
 */

public class ReplicaSizeManager {

	/**
	 * Inside the method a parameter named logger shadows this field, so the method reaches it as
	 * ReplicaSizeManager.logger.
	 */
	static final private Logger logger = LogR.getLogger("wt.fv.master");
	
	static {
	    if (MasterProperties.VERBOSE)
	        logger.setLevel(Level.ALL);
	}
	
	/**
	 * Dereferences the replicated items of the given replica vault, least recently
	 * accessed first. Items are taken until the given fill size is reached and then
	 * while they are older than the retention period. The selected items are marked
	 * CLEANED, their folder ids are added to the unreferencedFilesFolderIds of the
	 * AutoVaultCleanupMaster and the dereferenced size is added per vault.
	 */

	public static synchronized AutoVaultCleanupMaster deleteOldReplicatedItems(
			Long retentionDays, Long vaultId, Double vaultFillSize,
			AutoVaultCleanupMaster avm, AutoVaultCleanupLogger logger)
			throws WTException {
		try {
			
			ReplicaSizeManager.logger.debug("deleteOldReplicaItems started ");
			WTProperties props = null;
			try {
				props = WTProperties.getServerProperties();
			} catch (Throwable e) {
				throw new WTException(e);
			}
			// Zero or less, including the default -1, leaves the query without a row limit.
			int queryLimit = props.getProperty("wt.fv.master.replicaCleanupQueryLimit",-1);
			
			boolean fetchMoreData = true;
			QueryResult qResult = null;
			long totalSize = 0;
			Set folderIds = new HashSet();
			ReplicatedItem replitem = null;
			QuerySpec query = new QuerySpec();
			// Only the whole ReplicatedItem and the fileSize of its ApplicationData are selected,
			// so each row is the item at idx_rep followed by the size at index 1. Items are joined
			// to their folder by id and to content by streamId.
			int idx_rep = query.addClassList(ReplicatedItem.class, true);
			int idx_appData = query.addClassList(ApplicationData.class, false);
			int idx_folder = query.addClassList(ReplicaFolder.class, false);
			query.appendSelectAttribute("fileSize", idx_appData, false);
			query.appendWhere(new SearchCondition(ReplicatedItem.class,
					"folderReference.key.id", ReplicaFolder.class,
					"thePersistInfo.theObjectIdentifier.id"), new int[] {
					idx_rep, idx_folder });
			query.appendAnd();
			query.appendWhere(new SearchCondition(ReplicaFolder.class,
					"vaultReference.key.id", "=", vaultId),
					new int[] { idx_folder });
			query.appendAnd();
			query.appendWhere(new SearchCondition(ReplicatedItem.class,
					"replication", "=", ReplicationStatus.REPLICATED),
					new int[] { idx_rep });
			query.appendAnd();
			query.appendWhere(new SearchCondition(ReplicatedItem.class,
					"streamId", ApplicationData.class, "streamId"), new int[] {
					idx_rep, idx_appData });
			// Ascending last access time puts the least recently used items first, which both
			// selection phases depend on.
			query.appendOrderBy(new OrderBy(new ClassAttribute(
					ReplicatedItem.class, "lastAccessedTimeInMilli"), false),new int[]{idx_rep});
			if(queryLimit > 0 )
				query.setQueryLimit(queryLimit);
			
			// With no positive fill size only the age rule applies, so it is pushed into the
			// query. Example: retentionDays 30 gives 30*86,400,000 = 2,592,000,000 ms before now,
			// computed in long because the operand is a Long.
			if (!(vaultFillSize > 0.0)) {
				Long timeInMilli = System.currentTimeMillis()
						- ((retentionDays) * 24 * 60 * 60 * 1000);
				query.appendAnd();
				query
						.appendWhere(new SearchCondition(
								ReplicatedItem.class,
								"lastAccessedTimeInMilli", "<", timeInMilli),
								new int[] { idx_rep });
			}
			// A non-positive fill size skips the size phase. A negative retention period takes
			// nothing by age, so selection stops once the fill size is reached.
			boolean sizeLimitExceeded = false;
			if (vaultFillSize.doubleValue() <= 0)
				sizeLimitExceeded = true;
			boolean timelimitExceeded = false;
			if (retentionDays.longValue() < 0)
				timelimitExceeded = true;
			
			int batchNumber = 0;
			logger.writeLine(" ");
			logger.writeLine("Dereferencing following files for replica vault "+(String)avm.getVaultIdToNameMap().get(vaultId)+":");
			// Each pass reruns the same query; persisted CLEANED items no longer match the
			// REPLICATED condition, so the next pass sees the following rows.
			while (fetchMoreData) {
				batchNumber++;
				long batchSize = 0;				
				
				Set foldersToDelete = new HashSet();
				Set fileDetails = new HashSet();
				logger.writeLine("Logging begins for batch number : "+batchNumber);
				
				try {
					qResult = PersistenceServerHelper.manager.query(query);
				} catch (PartialResultException e) {
					qResult = e.getQueryResult();
				}
				// A batch smaller than the limit is the last one.
				if (qResult != null && qResult.size() == 0 || qResult.size() < queryLimit)
					fetchMoreData = false;
				WTSet resultSet = new WTHashSet();
				while (qResult != null && qResult.size() > 0
						&& qResult.hasMoreElements()) {
					replitem = null;
					Object[] o = (Object[]) qResult.nextElement();
					long fileSize = ((java.math.BigDecimal) o[1])
							.longValue();
					replitem = (ReplicatedItem) o[idx_rep];
					// Every fetched item is set CLEANED in memory, but only items added to
					// resultSet are persisted below.
					replitem.setReplication(ReplicationStatus.CLEANED);
					if (!sizeLimitExceeded) {
						foldersToDelete.add(replitem.getUniqueSequenceNumber());						
						folderIds.add(replitem
								.getFolderReference().getObject().getPersistInfo()
								.getObjectIdentifier().getId());
						resultSet.add(replitem);
						Long lastAccessedTime = null;
						if (replitem.lastAccessedTimeInMilli == null)
							lastAccessedTime = replitem.getModifyTimestamp()
									.getTime();
						else
							lastAccessedTime = new Long(replitem
									.getLastAccessedTimeInMilli());
						fileDetails.add(StoredItem.buildFileName(replitem.getUniqueSequenceNumber())
											+"  "+ new Date(lastAccessedTime.longValue()).toString()+
											"  "+avm.convertVaultSizeToMB(fileSize)+"MB");
						totalSize += fileSize;
						batchSize += fileSize;
						// Example: fill size 1000 and items of 400, 400 and 300 give totals 400,
						// 800 and 1100, so the third item is still taken and later items go to the
						// age phase.
						if (totalSize >= vaultFillSize) {
							sizeLimitExceeded = true;

						}
					}
					// This phase does not run for the item that just crossed the fill size. That
					// item is already in resultSet and already counted in batchSize.
					else if (sizeLimitExceeded && !timelimitExceeded) {
						Long lastAccessedTime = null;
						if (replitem.lastAccessedTimeInMilli == null)
							lastAccessedTime = replitem.getModifyTimestamp()
									.getTime();
						else
							lastAccessedTime = new Long(replitem
									.getLastAccessedTimeInMilli());
						Long timeLimit = System.currentTimeMillis()
								- ((retentionDays) * 24 * 60 * 60 * 1000);
						// The first item accessed within the retention period ends the age phase;
						// it and the items after it are not taken.
						if (lastAccessedTime.longValue() >= timeLimit.longValue())
							timelimitExceeded = true;
						else {
							foldersToDelete.add(replitem.getUniqueSequenceNumber());							
							folderIds.add(replitem
									.getFolderReference().getObject()
									.getPersistInfo().getObjectIdentifier()
									.getId());
							resultSet.add(replitem);
							fileDetails.add(StoredItem.buildFileName(replitem.getUniqueSequenceNumber())
									+"  "+ new Date(lastAccessedTime.longValue()).toString()+
									"  "+avm.convertVaultSizeToMB(fileSize)+"MB");
							batchSize+=fileSize;
						}
					}

					// Once both phases are over no further batch is fetched; remaining rows are
					// walked but none is selected.
					if (sizeLimitExceeded && timelimitExceeded) {
						fetchMoreData = false;
					}
				}
				// folderIds accumulates over all batches, so each pass re-adds the ids of earlier
				// ones.
				if(folderIds.size()>0)
					avm.getUnreferencedFilesFolderIds().addAll(folderIds);
				if(resultSet.size()>0)
				{
					logger.writeLine("File Details getting dereferenced:");
					logger.writeLine("File Name \t\t Last Accessed Time \t\t File Size");
					logger.writeLine("------------------------------------------------------------------------------------------------");
					Iterator itr = fileDetails.iterator();
					while(itr.hasNext())
						logger.writeLine((String)itr.next());
					// Persists the CLEANED status only for the selected items, after their details
					// are logged.
					PersistenceServerHelper.manager.update(resultSet);
					logger.writeLine("All content in this batch successfully dereferenced. Total content " +
							"size dereferenced="+avm.convertVaultSizeToMB(batchSize)+" MB");
					// The per-vault total grows across batches and across calls sharing this
					// cleanup master; a missing entry starts at zero.
					Long totalSizeInMap = (Long)avm.getVaultIdToUnrefItemsSizeMap().get(vaultId);
					if(totalSizeInMap == null)
						totalSizeInMap=new Long(0);					
					totalSizeInMap+=batchSize;
					avm.getVaultIdToUnrefItemsSizeMap().put(vaultId,totalSizeInMap);
					
				}

			}

			ReplicaSizeManager.logger.debug(" deleteOldReplicaItems ended");
			return avm;
		}

		catch (Exception e) {
			// Any failure, including one from the update, goes to the open cleanup log and is
			// rethrown as a WTException.
			logger.logExceptionWhenLogFileOpen(e, "Exception occurred trying to dereference Replicated Items");
			throw new wt.util.WTException(e);
		}
	}

}
