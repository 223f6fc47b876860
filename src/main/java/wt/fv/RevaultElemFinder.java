package wt.fv;

import java.util.Vector;

import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.HolderToContent;
import wt.content.StreamData;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.pds.PartialResultException;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class RevaultElemFinder {

	private static final Logger logger = LogR.getLogger(RevaultElemFinder.class.getName());

	private static final String ID = "thePersistInfo.theObjectIdentifier.id";

	private interface Target {
		boolean accept(Vault policyVault);
	}

	public QueryResult findVaultToPDSItems(final FvVault vault, long sessionId, Vector holderClasses) throws WTException {
		return find(FvItem.class, vault, Boolean.TRUE, sessionId, holderClasses, new Target() {
			public boolean accept(Vault target) {
				return target == null || (target.isDefaultTargetForSystemObjects() && !PersistenceHelper.isEquivalent(target, vault));
			}
		});
	}

	public QueryResult findForceToSingleVaultItems(FvVault vault, long sessionId, Vector holderClasses) throws WTException {
		QueryResult result = find(StreamData.class, vault, null, sessionId, holderClasses, null);
		if (result.size() < FvProperties.REVAULT_QUERY_SIZE)
			result.append(find(FvItem.class, vault, Boolean.FALSE, sessionId, holderClasses, null).getObjectVectorIfc());
		return result;
	}

	public QueryResult findOtherVaultsToCurVaultItems(final FvVault vault, long sessionId, Vector holderClasses) throws WTException {
		return find(FvItem.class, vault, Boolean.FALSE, sessionId, holderClasses, new Target() {
			public boolean accept(Vault target) {
				return target != null && PersistenceHelper.isEquivalent(target, vault);
			}
		});
	}

	public QueryResult findCurVaultToOtherVaultsItems(final FvVault vault, long sessionId, Vector holderClasses) throws WTException {
		return find(FvItem.class, vault, Boolean.TRUE, sessionId, holderClasses, new Target() {
			public boolean accept(Vault target) {
				return target != null && !PersistenceHelper.isEquivalent(target, vault);
			}
		});
	}

	public QueryResult findPDSToVaultItems(final FvVault vault, long sessionId, Vector holderClasses) throws WTException {
		return find(StreamData.class, vault, null, sessionId, holderClasses, new Target() {
			public boolean accept(Vault target) {
				return target != null && PersistenceHelper.isEquivalent(target, vault);
			}
		});
	}

	public QueryResult findPDSToTargetForSiteVault(FvVault vault, long sessionId, Vector holderClasses) throws WTException {
		return find(StreamData.class, vault, null, sessionId, holderClasses, null);
	}

	private QueryResult find(Class streamClass, FvVault vault, Boolean inVault, long sessionId, Vector holderClasses,
			Target target) throws WTException {
		int limit = FvProperties.REVAULT_QUERY_SIZE;
		ObjectVector rows = new ObjectVector();
		long lastId = 0;
		while (rows.size() < limit) {
			QueryResult candidates;
			try {
				candidates = PersistenceServerHelper.manager.query(candidates(streamClass, vault, inVault, sessionId, lastId, limit));
			}
			catch (PartialResultException e) {
				candidates = e.getQueryResult();
			}
			int fetched = candidates.size();
			while (candidates.hasMoreElements() && rows.size() < limit) {
				Object[] row = (Object[]) candidates.nextElement();
				lastId = ((Number) row[0]).longValue();
				if (holderClasses == null && target == null) {
					rows.addElement(row);
					continue;
				}
				ApplicationData data = (ApplicationData) PersistenceHelper.manager.refresh(
						ObjectIdentifier.newObjectIdentifier(ApplicationData.class, lastId));
				ContentHolder holder = holderOf(data);
				if (holder == null)
					continue;
				if (holderClasses != null && !holderClasses.contains(holder.getClass().getName()))
					continue;
				if (target == null || target.accept(StandardFvService.getVault(holder, null, FvVault.class.getName())))
					rows.addElement(row);
			}
			if (fetched < limit)
				break;
		}
		logger.debug("Revault finder found " + rows.size() + " items of " + streamClass.getName() + " for vault " + vault.getName());
		return new QueryResult(rows);
	}

	private static QuerySpec candidates(Class streamClass, FvVault vault, Boolean inVault, long sessionId, long lastId, int limit)
			throws WTException {
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		int dataIdx = qs.appendClassList(ApplicationData.class, false);
		int streamIdx = qs.appendClassList(streamClass, false);
		qs.appendSelectAttribute(ID, dataIdx, true);
		qs.appendWhere(new SearchCondition(ApplicationData.class, "streamData.key.id", streamClass, ID), new int[] { dataIdx, streamIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(streamClass, StoredItem.REVAULT_SESSION_ID, SearchCondition.LESS_THAN, sessionId),
				new int[] { streamIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ApplicationData.class, ID, SearchCondition.GREATER_THAN, lastId), new int[] { dataIdx });
		if (inVault != null) {
			int folderIdx = qs.appendClassList(FileFolder.class, false);
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(streamClass, StoredItem.FOLDER_REFERENCE + ".key.id", FileFolder.class, ID),
					new int[] { streamIdx, folderIdx });
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(FileFolder.class, FileFolder.VAULT_REFERENCE + ".key.id",
					inVault.booleanValue() ? SearchCondition.EQUAL : SearchCondition.NOT_EQUAL,
					PersistenceHelper.getObjectIdentifier(vault).getId()), new int[] { folderIdx });
		}
		qs.appendOrderBy(new OrderBy(new ClassAttribute(ApplicationData.class, ID), false), dataIdx);
		qs.setQueryLimit(limit);
		return qs;
	}

	private static ContentHolder holderOf(ApplicationData data) throws WTException {
		QueryResult result = PersistenceHelper.manager.navigate(data, "theContentHolder", HolderToContent.class);
		return result.hasMoreElements() ? (ContentHolder) result.nextElement() : null;
	}
}
