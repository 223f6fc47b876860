package com.ptc.windchill.enterprise.replication.server;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.content.StreamData;
import wt.dataops.objectcol.CollectionCriteria;
import wt.dataops.objectcol.CriteriaSupportDataLink;
import wt.dataops.objectcol.CriterionObject;
import wt.dataops.objectcol.DateRangeValueObject;
import wt.dataops.objectcol.InputValue;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fv.FileFolder;
import wt.fv.FvItem;
import wt.fv.StoredItem;
import wt.fv.master.ReplicaVault;
import wt.fv.master.ReplicatedItem;
import wt.fv.master.ReplicationStatus;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Finds the content still to be replicated to a replica vault: the replicated items of its folders
 * that are in transit, with the copy they are to be made from (the original content, or a copy
 * already replicated to another replica vault), and cleans up the predictive caching rules (rules
 * with a creation date range) whose range has ended.
 */
public class ReplicationCollectionHelper {

	private static final Logger logger = LogR.getLogger(ReplicationCollectionHelper.class.getName());

	private static final String ID = "thePersistInfo.theObjectIdentifier.id";

	public static final String CREATE_DATE = "create-date";

	/**
	 * The original content (file vault items and database streams) of the items in transit to the
	 * vault that were queued at or before the given time; at most limit of them (-1: all).
	 */
	public static Collection findFromOrigContentItems(ReplicaVault vault, int limit, long time) throws WTException {
		WTCollection result = new WTHashSet();
		for (ReplicatedItem pending : findInTransit(vault, time)) {
			if (limit >= 0 && result.size() >= limit)
				break;
			if (findOtherReplica(pending) != null)
				continue;
			StoredItem original = findOriginal(FvItem.class, pending.getStreamId());
			if (original == null)
				original = findOriginal(StreamData.class, pending.getStreamId());
			if (original != null)
				result.add(original);
		}
		return result;
	}

	/**
	 * The copies in other replica vaults of the items in transit to the vault that were queued at or
	 * before the given time; at most limit of them (-1: all).
	 */
	public static Collection findFromOtherRemoteVaultItems(ReplicaVault vault, int limit, long time) throws WTException {
		WTCollection result = new WTHashSet();
		for (ReplicatedItem pending : findInTransit(vault, time)) {
			if (limit >= 0 && result.size() >= limit)
				break;
			ReplicatedItem other = findOtherReplica(pending);
			if (other != null)
				result.add(other);
		}
		return result;
	}

	/**
	 * Removes the links of the predictive caching rules whose creation date range has ended.
	 */
	public static void cleanUpPredictiveCachingRules() throws WTException {
		long now = System.currentTimeMillis();
		QueryResult links = PersistenceHelper.manager.find((StatementSpec) new QuerySpec(CriteriaSupportDataLink.class));
		while (links.hasMoreElements()) {
			CriteriaSupportDataLink link = (CriteriaSupportDataLink) links.nextElement();
			if (isExpiredPredictiveRule(link.getCollectionCriteria(), now)) {
				logger.debug("Removing expired predictive caching rule " + link.getCollectionCriteria().getName());
				PersistenceHelper.manager.delete(link);
			}
		}
	}

	/**
	 * The end of the rule's creation date range, or null when it has none (not a predictive rule).
	 */
	public static Timestamp getPredictiveRuleEnd(CollectionCriteria criteria) {
		Timestamp end = null;
		for (CriterionObject criterion : criteria.getCriterionObjects()) {
			for (InputValue input : criterion.getInputs()) {
				if (!CREATE_DATE.equalsIgnoreCase(input.getName()))
					continue;
				for (Iterator it = input.getValueObjectList().iterator(); it.hasNext();) {
					Object value = it.next();
					if (value instanceof DateRangeValueObject) {
						Timestamp valueEnd = ((DateRangeValueObject) value).getEndDate();
						if (valueEnd != null && (end == null || valueEnd.after(end)))
							end = valueEnd;
					}
				}
			}
		}
		return end;
	}

	public static boolean isExpiredPredictiveRule(CollectionCriteria criteria, long time) {
		Timestamp end = getPredictiveRuleEnd(criteria);
		return end != null && end.getTime() < time;
	}

	private static ArrayList<ReplicatedItem> findInTransit(ReplicaVault vault, long time) throws WTException {
		QuerySpec qs = new QuerySpec();
		int itemIdx = qs.appendClassList(ReplicatedItem.class, true);
		int folderIdx = qs.appendClassList(FileFolder.class, false);
		qs.appendWhere(new SearchCondition(ReplicatedItem.class, StoredItem.FOLDER_REFERENCE + ".key.id", FileFolder.class, ID),
				new int[] { itemIdx, folderIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FileFolder.class, FileFolder.VAULT_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(vault).getId()), new int[] { folderIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ReplicatedItem.class, "replication", SearchCondition.EQUAL, ReplicationStatus.IN_TRANSIT),
				new int[] { itemIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ReplicatedItem.class, "thePersistInfo.createStamp", SearchCondition.LESS_THAN_OR_EQUAL,
				new Timestamp(time)), new int[] { itemIdx });
		ArrayList<ReplicatedItem> items = new ArrayList<ReplicatedItem>();
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		while (qr.hasMoreElements())
			items.add((ReplicatedItem) ((Object[]) qr.nextElement())[0]);
		return items;
	}

	private static ReplicatedItem findOtherReplica(ReplicatedItem pending) throws WTException {
		QuerySpec qs = new QuerySpec(ReplicatedItem.class);
		qs.appendWhere(new SearchCondition(ReplicatedItem.class, "streamId", SearchCondition.EQUAL, pending.getStreamId()), new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ReplicatedItem.class, "replication", SearchCondition.EQUAL, ReplicationStatus.REPLICATED),
				new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		return qr.hasMoreElements() ? (ReplicatedItem) qr.nextElement() : null;
	}

	private static StoredItem findOriginal(Class streamClass, long streamId) throws WTException {
		QuerySpec qs = new QuerySpec(streamClass);
		qs.appendWhere(new SearchCondition(streamClass, "streamId", SearchCondition.EQUAL, streamId), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		return qr.hasMoreElements() ? (StoredItem) qr.nextElement() : null;
	}
}
