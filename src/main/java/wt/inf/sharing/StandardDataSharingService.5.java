package wt.inf.sharing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.sandbox.SandboxHelper;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.VersionReference;
import wt.vc.Versioned;

public class StandardDataSharingService extends StandardManager implements DataSharingService, DataSharingServiceSvr, Serializable {
	/**
	 * Shared index array for clauses on the single class of a query, whose only entry is position
	 * 0; its contents must never be changed.
	 */
	private static final int[] INDEX = { 0 };

	static private final int CHUNK_SIZE;

	/** A class specific logger */
	private static final Logger logger = LogR.getLogger(StandardDataSharingService.CLASSNAME);

	/**
	 * colls[0] collects object shares and colls[1] collects version shares. Each set is created
	 * only when its first reference arrives. Shares whose class is not AdHocControlled are
	 * skipped, because only such objects carry ad hoc entries.
	 */
	private void getSharedObj(int capacity, SharedContainerMap map, boolean includeShortcuts, WTCollection[] colls) {
		logger.trace("Entering getSharedObj...");
		WTReference ref = null;
		if (map.isVersionShare())
			ref = map.getSharedVersionRef();
		else if (map.getSharedObjectRef() != null)
			ref = map.getSharedObjectRef();

		if (ref != null) {
			Class objectClass = ref.getReferencedClass();
			if (AdHocControlled.class.isAssignableFrom(objectClass)) {
				if (map.isVersionShare()) {
					if (colls[1] == null)
						colls[1] = new WTHashSet(capacity, 2);
					colls[1].add(ref);
				} else {
					if (colls[0] == null)
						colls[0] = new WTHashSet();
					colls[0].add(ref);
				}
			}
		}else{
			logger.debug("ref returned null. Unable to find reference of shared object.");
		}
	}

	/**
	Checks for one-off's in the given collection. If any are found, an
	exception is thrown.
	@throws WTException one-off's found or problem occurred.
	 */
	private void checkOneOffs(WTCollection from) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("=> checkOneOffs: " + showCollection(from));

		// check for one offs
		WTSet oneOffs =
				(WTSet) SandboxHelper.service.getSandboxWorkingCopySubset(from, false);
		if (logger.isDebugEnabled())
			logger.debug("   oneOffs: " + showCollection(oneOffs));
		if (oneOffs.size() > 0) {
			StringBuffer msg =
					new StringBuffer();
			for (Iterator i = oneOffs.persistableIterator(); i.hasNext();) {
				WTObject obj = (WTObject) i.next();
				msg.append(obj.getDisplayIdentifier());
				if (i.hasNext())
					msg.append(", ");
			}
			Object[] msgparam = { msg.toString() };
			throw new WTException("wt.inf.sharing.sharingResource", "12",
					msgparam);
		}
		logger.trace("   checkOneOffs - OUT: no one offs");
	}

	/**
	 * Looks for another iteration of the same master on any branch but targetBranchId. With no
	 * source state it takes the latest iterations; otherwise it takes those in that state. The
	 * greatest and latest of the matches is returned, or whatever the helper gives for an empty
	 * result.
	 */
	private Iterated getSelectedIteration(Iterated iterated, State sourceState,
			VersionIdentifier targetBranchId) throws WTException {
		if (logger.isTraceEnabled())
			logger.trace("=> getSelectedIteration: "
					+ getOid(iterated)
					+ ", state = "
					+ sourceState);

		Iterated obj =
				null;
		// Access checks are turned off so that iterations the user cannot read still count. The
		// previous setting is restored in the finally block, including on failure.
		boolean revokeSuprv = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			Class objClass = iterated.getClass();
			QuerySpec qs =
					new QuerySpec(objClass);
			SearchCondition sc =
					new SearchCondition(objClass, "masterReference.key", "=",
							(ObjectIdentifier) iterated.getMasterReference().getKey());
			qs.appendWhere(sc, new int[] { 0 });

			if (iterated instanceof Versioned && targetBranchId != null) {
				qs.appendAnd();
				SearchCondition scNot =
						new SearchCondition(objClass, "versionInfo.identifier.versionId", "<>", targetBranchId.getValue());
				qs.appendWhere(scNot, INDEX);
			}

			if (sourceState == null) {
				qs.appendAnd();
				qs.appendWhere(VersionControlHelper.getSearchCondition(objClass, true), INDEX);
			} else {
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(objClass, "state.state", "=", sourceState), INDEX);
			}

			QueryResult qr =
					PersistenceHelper.manager.find((StatementSpec) qs);
			if (logger.isTraceEnabled())
				logger.trace("   qr.size = " + qr.size());
			obj = DataSharingHelper.getGreatestAndLatest(qr);

			if (logger.isTraceEnabled())
				logger.trace("   getSelectedIteration - OUT: " + getOid(obj));
		} finally {
			SessionServerHelper.manager.setAccessEnforced(revokeSuprv);
		}

		return obj;
	}

	/**
	Returns SharedContainerMap's whose target folder id is one of the given ids.
	 */
	private QueryResult getFolderMapChunk(long[] folderIds)
			throws WTException {
		QuerySpec qs =
				new QuerySpec(SharedContainerMap.class);
		ClassAttribute idAttr =
				new ClassAttribute(SharedContainerMap.class, "targetFolderRef.key.id");
		SearchCondition sc =
				new SearchCondition(idAttr, "IN", new ArrayExpression(folderIds));
		qs.appendWhere(sc, INDEX);
		return PersistenceHelper.manager.find((StatementSpec) qs);
	}

	private QueryResult getSharesWithKeys(long[] shareKeys)
			throws WTException {
		QuerySpec qs =
				new QuerySpec(SharedContainerMap.class);
		ClassAttribute idAttr =
				new ClassAttribute(SharedContainerMap.class, "shareKey");
		SearchCondition sc =
				new SearchCondition(idAttr, "IN", new ArrayExpression(shareKeys));

		qs.appendWhere(sc, INDEX);
		return PersistenceHelper.manager.find((StatementSpec) qs);
	}

	/**
	 * Creates the union on first use and otherwise returns the given one unchanged. A veto on the
	 * set operator is rethrown as a WTException.
	 */
	private CompoundQuerySpec getCqs(CompoundQuerySpec cqs)
			throws WTException {
		if (cqs == null) {
			cqs =
					new CompoundQuerySpec();
			try {
				cqs.setSetOperator(SetOperator.UNION_ALL);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}
		return cqs;
	}

	/**
	Returns SharedContainerMap's with any of the given shared versionIds OR
	the given shared objectIds OR the given shared masterIds. Shares are
	restricted to a particular source container (or null for all), a particular
	target container (or null for all) and enabled status (0 - don't care,
	1 - enabled only, otherwise disabled only).
	 */
	private QueryResult getMapChunk(long[] versionIds, long[] objectIds, long[] masterIds,
			ObjectIdentifier sourceRef, WTContainerRef targetRef, int enabledState)
			throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("=> getMapChunk: source container = "
					+ sourceRef
					+ ", target = "
					+ targetRef
					+ ", enabled status = "
					+ enabledState
					+ "\n   version = "
					+ showIds(versionIds)
					+ ", object = "
					+ showIds(objectIds)
					+ ", revision = "
					+ showIds(masterIds));
		}

		CompoundQuerySpec cqs =
				null;
		QuerySpec qs =
				null;
		ClassAttribute attr;
		SearchCondition sc;
		QueryResult qr =
				null;

		// get shares on objects
		if (objectIds != null && objectIds.length > 0) {
			qs =
					new QuerySpec(SharedContainerMap.class);
			if (sourceRef != null) {
				sc =
						new SearchCondition(SharedContainerMap.class, "sourceContainerRef.key", "=", sourceRef);
				qs.appendWhere(sc, new int[] { 0 });
			}
			if (targetRef != null) {
				appendAnd(qs);
				sc =
						new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=", getOid(targetRef));
				qs.appendWhere(sc, new int[] { 0 });
			}
			if (enabledState != 0) {
				appendAnd(qs);
				sc =
						new SearchCondition(SharedContainerMap.class, "enabled",
								(enabledState == 1 ? "TRUE" : "FALSE"));
				qs.appendWhere(sc, new int[] { 0 });
			}
			appendAnd(qs);
			// The id list is parenthesised so it stays one term after the preceding AND clauses.
			qs.appendOpenParen();
			attr =
					new ClassAttribute(SharedContainerMap.class, "sharedObjectRef.key.id");
			sc =
					new SearchCondition(attr, "IN", new ArrayExpression(objectIds));
			qs.appendWhere(sc, new int[] { 0 });
			qs.appendCloseParen();
		}

		// get shares on versions
		if (versionIds != null && versionIds.length > 0) {
			// A previous group's spec goes into the union before qs is replaced by the next
			// group's spec.
			if (qs != null) {
				cqs =
						getCqs(cqs);
				cqs.addComponent(qs);
			}
			qs =
					new QuerySpec(SharedContainerMap.class);
			if (sourceRef != null) {
				sc =
						new SearchCondition(SharedContainerMap.class, "sourceContainerRef.key", "=", sourceRef);
				qs.appendWhere(sc, new int[] { 0 });
			}
			if (targetRef != null) {
				appendAnd(qs);
				sc =
						new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=", getOid(targetRef));
				qs.appendWhere(sc, new int[] { 0 });
			}
			if (enabledState != 0) {
				appendAnd(qs);
				sc =
						new SearchCondition(SharedContainerMap.class, "enabled",
								(enabledState == 1 ? "TRUE" : "FALSE"));
				qs.appendWhere(sc, new int[] { 0 });
			}
			appendAnd(qs);
			qs.appendOpenParen();
			attr =
					new ClassAttribute(SharedContainerMap.class, "sharedVersionRef.key.branchId");
			sc =
					new SearchCondition(attr, "IN", new ArrayExpression(versionIds));
			qs.appendWhere(sc, new int[] { 0 });
			qs.appendCloseParen();

			// exclude shares already matched by their object id
			if (objectIds != null && objectIds.length > 0) {
				appendAnd(qs);
				qs.appendOpenParen();
				attr =
						new ClassAttribute(SharedContainerMap.class, "sharedObjectRef.key.id");
				sc =
						new SearchCondition(attr, "NOT IN", new ArrayExpression(objectIds));
				qs.appendWhere(sc, INDEX);
				qs.appendCloseParen();
				cqs.addComponent(qs);
			}
		}

		// get shares on masters
		if (masterIds != null && masterIds.length > 0) {
			if (qs != null) {
				cqs =
						getCqs(cqs);
				cqs.addComponent(qs);
			}
			qs =
					new QuerySpec(SharedContainerMap.class);
			if (sourceRef != null) {
				sc =
						new SearchCondition(SharedContainerMap.class, "sourceContainerRef.key", "=", sourceRef);
				qs.appendWhere(sc, INDEX);
			}
			if (targetRef != null) {
				appendAnd(qs);
				sc =
						new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=", getOid(targetRef));
				qs.appendWhere(sc, INDEX);
			}
			if (enabledState != 0) {
				appendAnd(qs);
				sc =
						new SearchCondition(SharedContainerMap.class, "enabled",
								(enabledState == 1 ? "TRUE" : "FALSE"));
				qs.appendWhere(sc, INDEX);
			}
			appendAnd(qs);
			qs.appendOpenParen();
			attr =
					new ClassAttribute(SharedContainerMap.class, "sharedMasterRef.key.id");
			sc =
					new SearchCondition(attr, "IN", new ArrayExpression(masterIds));
			qs.appendWhere(sc, INDEX);
			qs.appendCloseParen();
		}

		if (cqs != null) {
			if (logger.isTraceEnabled())
				logger.trace("   cqs: " + cqs);
			qr =
					PersistenceHelper.manager.find(cqs);
		} else {
			if (logger.isTraceEnabled())
				logger.trace("   qs: " + qs);
			qr =
					PersistenceHelper.manager.find((StatementSpec) qs);
		}
		if (logger.isTraceEnabled())
			logger.trace("   getMapChunk - OUT: " + qr.size());
		return qr;
	}

	/** Returns chunks of ids for calls to getMapChunk. */
	private long[] getChunkedIds(long[] arr, int nbrChunks, int indexChunk) {
		if (indexChunk >= nbrChunks)
			return null;

		long[] retArr =
				null;

		int mod =
				arr.length % CHUNK_SIZE;
		// The remainder sizes the last chunk only when the length is not an exact multiple;
		// otherwise every chunk is full.
		if (mod != 0 && indexChunk >= nbrChunks - 1)
			retArr =
					new long[mod];
		else
			retArr =
					new long[CHUNK_SIZE];

		for (int i = 0; i < retArr.length; i++) {
			retArr[i] =
					arr[indexChunk * CHUNK_SIZE + i];
		}
		return retArr;
	}

	/** Adds the shares sharing a share key with any non-single share of the given collection. */
	private WTSet includeFolderShares(WTCollection src) throws WTException {
		logger.trace("Entering includeFolderShares ...");
		long start = System.currentTimeMillis();
		WTSet result = new WTHashSet(src);
		if (src == null || src.size() == 0)
			return result;

		final boolean enforceMode = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			// Share keys are gathered in a set so that each key appears only once in the IN list.
			Set folderShares = new HashSet();
			SharedContainerMap map = null;
			Iterator i = src.persistableIterator();
			while (i.hasNext()) {
				map = (SharedContainerMap) i.next();
				if (map.getShareType() != 1) {
					final long shareKey = map.getShareKey();
					folderShares.add(shareKey);
					logger.debug("Found a non-single share with share key of " + shareKey);
				}
			}
			if (folderShares.size() == 0) {
				logger.debug("All shares are Singles");
				return result;
			}

			final long[] shareKeys = new long[folderShares.size()];
			int int_index = 0;
			for (Iterator iter = folderShares.iterator(); iter.hasNext(); int_index++) {
				shareKeys[int_index] = ((Long) iter.next()).longValue();
			}
			final QueryResult qr = getSharesWithKeys(shareKeys);
			logger.debug("Found number of new shares: " + qr.size());
			result.addAll(qr);
			if (logger.isTraceEnabled()) {
				final long end = System.currentTimeMillis();
				logger.trace("includeFolderShares: method finished in [" + (end - start) + "] ms");
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforceMode);
		}
		return result;
	}

	/**
	Removes old SharedContainerMap's and copies new ones in response to a
	folder change of the given objects.
	 */
	private void processFolderChangeMaps(WTValuedMap folderMap, List<SharedContainerMap> thisCopy,
			WTArrayList newMaps, WTArrayList maps2Delete) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("=> processFolderChangeMaps: "
					+ showCollection(folderMap.wtKeySet())
					+ "\n      folder refs = "
					+ showCollection(folderMap.wtValues()));

		// collect the existing maps that are to be removed
		final WTCollection srcFolders =
				folderMap.wtKeySet();
		QueryResult qr =
						DataSharingHelper.service.getAllShareMaps(srcFolders, null, 0);
		SharedContainerMap objMap =
				null;
		for (Iterator i =
				qr.persistableIterator(); i.hasNext();) {
			objMap =
					(SharedContainerMap) i.next();
			if (logger.isDebugEnabled())
				logger.debug("   object map = " + objMap);

			// A type 3 share whose key differs from its own id was created from another share. It
			// is always removed, whatever the target.
			if (objMap.getShareType() == 3 && objMap.getShareKey() != getId(objMap)) {
				if (logger.isDebugEnabled())
					logger.debug("      delete map (shared source)");
				maps2Delete.add(objMap);

			} else if (thisCopy != null) {
				int size = thisCopy.size();
				SharedContainerMap compMap =
						null;
				for (int j =
						0; j < size; j++) {
					compMap =
							(SharedContainerMap) thisCopy.get(j);
					if (logger.isDebugEnabled())
						logger.debug("   dest map = " + compMap);

					// same target container as one of the given maps
					if (objMap.getTargetContainerRef().equals(compMap.getTargetContainerRef())) {
						// remove its own shares (new shares are added below)
						if (logger.isDebugEnabled())
							logger.debug("      delete object map (shared destination)");
						maps2Delete.add(objMap);
						break;
					}
				}
			}
		}

		// copy the given folder shares for each object
		if (thisCopy != null) {
			Persistable obj =
					null;
			for (Iterator i =
					srcFolders.persistableIterator(); i.hasNext();) {
				obj =
						(Persistable) i.next();
				newMaps.addAll(copyFolderShares(thisCopy, obj, (ObjectReference) folderMap.get(obj)));
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("   processFolderChangeMaps - OUT:\n      added = "
					+ showCollection(newMaps)
					+ "\n      removed = "
					+ showCollection(maps2Delete));
	}

	/** Updates the object's container entries from the added and removed maps. */
	private void processDefaultAccessControl(Persistable obj, Folder folder, WTArrayList newMaps, WTArrayList deadMaps)
			throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("=> processDefaultAccessControl: object = "
					+ obj
					+ ", folder = "
					+ folder
					+ "\n      added maps = "
					+ newMaps
					+ ", removed maps = "
					+ deadMaps);

		// remove existing ACE's based on the removed maps
		List<WTContainerRef> foldersList =
				new ArrayList<WTContainerRef>(deadMaps.size());
		SharedContainerMap map =
				null;
		Iterator iter =
				deadMaps.persistableIterator();
		while (iter.hasNext()) {
			map =
					(SharedContainerMap) iter.next();
			if (!map.isShortcut())
				foldersList.add(map.getTargetContainerRef());
		}
		if (foldersList.size() > 0) {
			removeContainerEntries((AdHocControlled) obj, foldersList);
		}

		// add new ACE's based on the added maps
		foldersList =
				new ArrayList<WTContainerRef>(newMaps.size());
		iter =
				newMaps.persistableIterator();
		while (iter.hasNext()) {
			map =
					(SharedContainerMap) iter.next();
			if (!map.isShortcut())
				foldersList.add(map.getTargetContainerRef());
		}
		if (foldersList.size() > 0) {
			addContainerEntries((AdHocControlled) obj, (AdHocControlled) folder, foldersList);
		}
		if (logger.isTraceEnabled())
			logger.trace("   processDefaultAccessControl - OUT");
	}

	/**
	 * Copies every field except the iteration id, then repoints the copy at the given object.
	 * Exactly one of the version and object references is set afterwards. A null object leaves the
	 * copy pointing where share0 points.
	 */
	private static SharedContainerMap copy(SharedContainerMap share0, Persistable iterated)
			throws WTException {
		SharedContainerMap share =
				(SharedContainerMap) SharedContainerMap.newSharedContainerMap();
		share.setCreatorRef(share0.getCreatorRef());
		share.setEnabled(share0.isEnabled());
		share.setShareKey(share0.getShareKey());
		share.setSharedObjectRef(share0.getSharedObjectRef());
		share.setSharedVersionRef(share0.getSharedVersionRef());
		share.setSourceContainerRef(share0.getSourceContainerRef());
		share.setTargetContainerRef(share0.getTargetContainerRef());
		share.setTargetFolderRef(share0.getTargetFolderRef());
		share.setShareType(share0.getShareType());

		// point the copy at the given object, if any
		if (iterated != null) {
			if (iterated instanceof Iterated) {
				share.setSharedVersionRef(VersionReference.newVersionReference((Iterated) iterated));
				share.setSharedObjectRef(null);
				share.setIterationId(((Iterated) iterated).getIterationInfo().getIdentifier());
			} else {
				share.setSharedObjectRef(ObjectReference.newObjectReference(iterated));
				share.setSharedVersionRef(null);
				share.setIterationId(null);
			}
		}
		return share;
	}

	/** Move acl entries from one AdHocControlled object to another. */
	private void moveAclEntries(AdHocControlled from, Persistable to, long shareKey)
			throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("=> moveAclEntries: "
					+ getOidString(from)
					+ ", to "
					+ getOidString(to)
					+ ", id = "
					+ shareKey);

		// The source and target are locked and updated in one transaction. Permissions are copied
		// before they are removed from the source, so a failure rolls back both steps.
		Transaction trs =
				new Transaction();
		try {
			trs.start();
			from =
					(AdHocControlled) DataSharingServerHelper.lock(from);

			// if the target is AdHocControlled, add entries to it
			if (to instanceof AdHocControlled) {
				Persistable other =
						DataSharingServerHelper.lock(to);
				AccessControlHelper.manager.copyPermissions(from, (AdHocControlled) other,
						AdHocAccessKey.WNC_SHARING, shareKey);
				PersistenceServerHelper.manager.update(other);
			}
			AccessControlHelper.manager.removePermissions(from, AdHocAccessKey.WNC_SHARING,
					shareKey);
			PersistenceServerHelper.manager.update(from);
			trs.commit();
			// Clearing the transaction after commit keeps the finally block from rolling it back.
			trs =
					null;
			logger.trace("   moveAclEntries - OUT");
		} finally {
			if (trs != null)
				trs.rollback();
		}
	}

	/**
	 * An enableState of 0 adds no clause, 1 matches enabled shares, and any other value matches
	 * disabled shares.
	 */
	private void addEnabledClause(QuerySpec qs, int enableState, int index)
			throws WTException {
		if (enableState == 0) {
			return;
		}
		appendAnd(qs);
		final SearchCondition enabledSc =
				new SearchCondition(SharedContainerMap.class, "enabled",
						(enableState == 1 ? "TRUE" : "FALSE"));
		qs.appendWhere(enabledSc, new int[] { index });
	}

	private void addShareKeyClause(QuerySpec qs, long id)
			throws WTException {
		appendAnd(qs);
		final SearchCondition scKey =
				new SearchCondition(SharedContainerMap.class, "shareKey", "=",
						id);
		qs.appendWhere(scKey, new int[] { 0 });
	}

	private void addTargetContainerClause(QuerySpec qs, WTContainerRef containerRef, int index)
			throws WTException {
		if (containerRef == null) {
			return;
		}
		appendAnd(qs);
		final SearchCondition containerSc =
				new SearchCondition(SharedContainerMap.class, "targetContainerRef.key", "=", getOid(containerRef));
		qs.appendWhere(containerSc, new int[] { index });
	}

	private void addSourceContainerClause(QuerySpec qs, WTContainerRef containerRef)
			throws WTException {
		if (containerRef == null) {
			return;
		}
		appendAnd(qs);
		final SearchCondition containerSc =
				new SearchCondition(SharedContainerMap.class, "sourceContainerRef.key", "=", getOid(containerRef));
		qs.appendWhere(containerSc, new int[] { 0 });
	}

	/**
	 * An ObjectIdentifier matches by object id and a Long matches by version branch id. A
	 * Persistable that is not Iterated matches by object id. An Iterated matches its object,
	 * branch or master, and the parentheses keep that OR from binding with the earlier AND terms.
	 * Any other type throws.
	 */
	private void addObjectClause(QuerySpec qs, Object object)
			throws WTException {
		appendAnd(qs);
		if (object instanceof ObjectIdentifier) {
			qs.appendWhere(getObjSc((ObjectIdentifier) object), new int[] { 0 });
		} else if (object instanceof Long) {
			qs.appendWhere(getVerSc(((Long) object).longValue()), new int[] { 0 });
		} else if (object instanceof Persistable) {
			if (!(object instanceof Iterated)) {
				qs.appendWhere(getObjSc(getOid(object)), new int[] { 0 });
			} else {
				qs.appendOpenParen();
				qs.appendWhere(getObjSc(getOid(object)), new int[] { 0 });
				qs.appendOr();
				qs.appendWhere(getVerSc(VersionControlHelper.getBranchIdentifier(((Iterated) object))),
						new int[] { 0 });
				qs.appendOr();
				qs.appendWhere(getRevSc((Iterated) object), new int[] { 0 });
				qs.appendCloseParen();
			}
		} else {
			throw new WTRuntimeException("Class not handled in addObjectClause: " + object.getClass().getName());
		}
	}
}
