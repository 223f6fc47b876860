package wt.epm.listeners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.build.BuildDelegateFactory;
import wt.build.BuildSource;
import wt.build.BuildTarget;
import wt.build.BuildTargetDelegate;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemMaster;
import wt.epm.structure.AssociatedObjects;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMResource;
import wt.epm.util.LinkUtilities;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.WorkspaceUndocheckoutManager;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.VersionControlHelper;
import wt.vc.VersionReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class EPMEventServiceTransactionListener implements TransactionCommitListener {

	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
	private WTSet movedObjs = new WTHashSet();
	private WTHashSet deletedObjs;

	private WTHashSet deletedHistories = new WTHashSet();

	/**
	 * EPMDerivedRepHistory objects related to the derived representations
	 * deleted in this transaction.
	 */
	private WTHashSet derivedRepHistories;

	/**
	 * Set of EPMDocument objects that are derived representations being
	 * deleted by this transaction.
	 */
	private WTHashSet deletedImages;

	private static final Object TRX_LISTENER_KEY = new Object();

	private static final EPMLogger logger = EPMLogger.getLogger(EPMEventServiceTransactionListener.class);

	/**
	 * Construct an instance of this listener. This constructor is private so
	 * clients will have to use getTransactionListener()
	 *
	 * @see #getTransactionListener()
	 */
	private EPMEventServiceTransactionListener() {
		deletedObjs = new WTHashSet();
		derivedRepHistories = new WTHashSet();
		deletedImages = new WTHashSet();
	}

	/**
	 * Gets the current EPMEventServiceTransactionListener instance associated
	 * with the current transaction. If there is no instance from a previous
	 * call within this transaction then this method will create a new instance.
	 *
	 * @return the current tx instance or a new instance if there isn't one
	 * already.
	 */
	public static EPMEventServiceTransactionListener getTransactionListener() throws WTException {
		Transaction.getCurrentTransaction();
		EPMEventServiceTransactionListener listener = null;
		// The listener is stored in the transaction's global map under a private key, so every
		// call within one transaction gets the same instance and it is registered only once.
		if (!Transaction.containsKeyInContext(TRX_LISTENER_KEY, true, false)) {
			listener = new EPMEventServiceTransactionListener();
			Transaction.addTransactionListener(listener);
			Transaction.getCurrentTransaction();
			Transaction.getGlobalMap().put(TRX_LISTENER_KEY, listener);
		} else {
			Transaction.getCurrentTransaction();
			listener = (EPMEventServiceTransactionListener) Transaction.getGlobalMap().get(TRX_LISTENER_KEY);
		}
		return listener;
	}

	/**
	 * Add the given objects to the collection of moved objects, unless their
	 * destination folder is in a personal cabinet.
	 *
	 * @param objectsToFolders
	 *            map from the moved objects to their destination folders.
	 * @exception WTException
	 */
	public void toMove(WTValuedMap objectsToFolders) throws WTException {

		// Objects moved into a personal cabinet are never recorded, so they are never checked in
		// finishTransaction.
		Iterator itr = objectsToFolders.wtKeySet().persistableIterator();
		while (itr.hasNext()) {
			Persistable key = (Persistable) itr.next();
			Folder aFolder = (Folder) objectsToFolders.getPersistable(key);
			if (!FolderHelper.inPersonalCabinet(aFolder)) {
				movedObjs.add(key);
			}
		}
	}

	/**
	 * This method adds the given objects that have been reported deleted to
	 * deletedObjs. At this point, none of these have been deleted from the
	 * database.
	 *
	 * @param objs
	 *            these are the objects reported deleted so far in the
	 *            transaction.
	 * @exception WTException
	 */
	public void toDelete(WTCollection objs) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("Enter toDelete " + objs);
		}

		/**
		 *
		 * Initialise the 'deletedObjs'
		 *
		 */
		if (!WorkspaceUndocheckoutManager.isUndoCheckoutInProgress()
				&& !EPMEventServiceHelper.isSandboxUndoCheckoutInProgress()) {
			if (objs.containsInstance(EPMDocument.class)) {
				deletedObjs.addAll(objs.subCollection(EPMDocument.class, true));
			}
			if (objs.containsInstance(ModelItem.class)) {
				deletedObjs.addAll(objs.subCollection(ModelItem.class, true));
			}
			if (objs.containsInstance(ModelItemMaster.class)) {
				deletedObjs.addAll(objs.subCollection(ModelItemMaster.class, true));
			}
			if (objs.containsInstance(WTPart.class)) {
				deletedObjs.addAll(objs.subCollection(WTPart.class, true));
			}
			if (objs.containsInstance(EPMBuildHistory.class)) {
				deletedHistories.addAll(objs.subCollection(EPMBuildHistory.class, true));
			}
		}

		/**
		 *
		 * Initialise the 'derivedRepHistories'
		 *
		 */
		if ((objs.containsInstance(EPMDocument.class)) && !WorkspaceUndocheckoutManager.isUndoCheckoutInProgress()
				&& !EPMEventServiceHelper.isSandboxUndoCheckoutInProgress()) {
			Iterator iter = objs.persistableIterator(EPMDocument.class, true);
			while (iter.hasNext()) {
				EPMDocument doc = (EPMDocument) iter.next();
				if (doc.isDerived()) {
					deletedImages.add(doc);
				}
			}

			/**
			 *
			 * deletedImages is now ready...and if it's not empty, there's more
			 * think-work to do
			 */
			if (!deletedImages.isEmpty()) {
				// deletedImages keeps every derived document reported in this transaction, so each
				// call queries histories for all of them again; getAllHistories skips building
				// documents already known.
				derivedRepHistories.addAll(getAllHistories(deletedImages));
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Exist toDelete");
		}
	}

	/**
	 * Vetoes moves of build targets whose build sources are in a personal
	 * cabinet, and otherwise validates the deletion of derived
	 * representations.
	 *
	 * @exception WTException
	 */
	@Override
	public void finishTransaction() throws WTException {
		// When any move was recorded, the derived representation check runs after the move check passes.
		if (movedObjs.size() > 0) {
			/**
			 * First step is to determine which of the moved objects are build
			 * targets.
			 */
			BuildDelegateFactory factory = new BuildDelegateFactory();
			WTHashSet buildTargets = new WTHashSet(movedObjs.subCollection(BuildTarget.class, true));
			Map bdtForTargets = factory.getBuildTargetDelegateMap(
					(BuildTarget[]) buildTargets.toArray(new BuildTarget[] {}));
			for (Iterator keys = bdtForTargets.keySet().iterator(); keys.hasNext(); ) {
				BuildTargetDelegate key = (BuildTargetDelegate) keys.next();
				Object[] objs = (Object[]) bdtForTargets.get(key);
				// Targets accepted by a delegate's filterBuildTargets are removed, so only the
				// remaining targets are checked for sources in a personal cabinet.
				buildTargets.removeAll(key.filterBuildTargets(new WTHashSet(Arrays.asList(objs))));
			}
			AssociatedObjects associatedObjsService = new AssociatedObjects();
			/**
			 * Next step is to find the build sources of these targets and
			 * walk through each of them in turn
			 */
			List buildSources = associatedObjsService.findEPMRelated(buildTargets, true);
			WTSet illicitCombinations = new WTHashSet();
			for (Iterator itr = buildSources.iterator(); itr.hasNext(); ) {
				BuildSource source = (BuildSource) itr.next();
				/**
				 * Sources outside a personal cabinet are not a problem
				 */
				Workable wtb = null;
				if (FolderHelper.inPersonalCabinet((CabinetBased) source)) {
					// A source in a personal cabinet is allowed only when it is a working copy
					// whose original lies outside a personal cabinet.
					if (WorkInProgressHelper.isWorkingCopy((Workable) source)) {
						wtb = WorkInProgressHelper.service.originalCopyOf((Workable) source);
					}
					/**
					 * A working copy is only a problem if its original copy is
					 * in a personal cabinet as well
					 */
					if (null != wtb) {
						if (FolderHelper.inPersonalCabinet((CabinetBased) wtb)) {
							illicitCombinations.add(source);
						}
					} else {
						illicitCombinations.add(source);
					}
				}
			}
			// No illicit source means the move is accepted; the derived representations are then
			// checked.
			if (illicitCombinations.size() < 1) {
				if (!derivedRepHistories.isEmpty()) {
					validateDeleteImages();
				}
				return;
			}

			/**
			 * Get some detailed messages going for each offending object
			 */
			ArrayList errors = new ArrayList();
			Iterator details = illicitCombinations.persistableIterator();
			while (details.hasNext()) {
				BuildSource source = (BuildSource) details.next();
				// Only the first target related to the source is named in the message.
				BuildTarget target = (BuildTarget) associatedObjsService
						.findEPMRelated(Arrays.asList(new Persistable[] { source }), true).get(0);
				Object[] o = new Object[] { ((WTObject) target).getDisplayIdentity(),
						((WTObject) source).getDisplayIdentity() };
				WTMessage message = new WTMessage(EPMRESOURCE, EPMResource.BUILD_TARGET_SOURCE_IN_PERSONAL_CABINET, o);
				WTHashSet context = new WTHashSet();
				context.add(target);
				errors.add(new EPMErrorElement(context, message));
			}
			throw new EPMNonOverrideableConflictException(errors,
					new WTMessage(EPMRESOURCE, EPMResource.MOVE_FAILED, null));
		} else {
			/**
			 * Checks for the deletion of derived representations
			 */
			if (!derivedRepHistories.isEmpty()) {
				validateDeleteImages();
			}
		}
	}

	/**
	 * Runs checks on the deleted objects. If there are any problems, an
	 * exception is thrown to report the error to the user.
	 *
	 * @exception wt.util.WTException
	 */
	@Override
	public void beforeCompletion() throws WTException {
		if (deletedObjs.size() > 0) {
			Collection errors = new ArrayList();
			/**
			 * First check the ModelItemMasters for referring EPMBuildRules.
			 */
			if (deletedObjs.containsInstance(ModelItemMaster.class)) {
				WTHashSet masters = new WTHashSet(deletedObjs.subCollection(ModelItemMaster.class, true));
				QuerySpec refQuery = new QuerySpec(EPMBuildRule.class);
				refQuery.appendWhere(new SearchCondition(EPMBuildRule.class,
						"modelItemMasterReference.key.id",
						masters.toArray(new long[masters.size()])), 0);
				QueryResult refs = PersistenceServerHelper.manager.query(refQuery);
				if (refs.size() != 0) {
					WTHashSet violators = new WTHashSet();
					while (refs.hasMoreElements()) {
						violators.add(((EPMBuildRule) refs.nextElement()).getModelItemMasterReference());
					}
					// connectAll joins the masters referenced by the rules with the deleted master
					// instances so that display identities can be read from them.
					violators.connectAll(masters, false);
					List violatorNames = new ArrayList();
					Iterator itr = violators.persistableIterator();
					while (itr.hasNext()) {
						violatorNames.add(((WTObject) itr.next()).getDisplayIdentity());
					}
					Object[] o = new Object[] { new LocalizableMessageCollection(violatorNames) };
					errors.add(new EPMErrorElement(violators,
							new WTMessage(EPMRESOURCE, EPMResource.MODEL_ITEM_MASTERS_IN_BUILD_RULES, o)));
				}
			}
			/**
			 * Collect the deleted parts that are latest iterations.
			 */
			WTHashSet deletedLatestParts = new WTHashSet(deletedObjs.size(), 2);
			Iterator parts = deletedObjs.persistableIterator(WTPart.class, true);
			while (parts.hasNext()) {
				WTPart part = (WTPart) parts.next();
				if (VersionControlHelper.isLatestIteration(part)) {
					deletedLatestParts.add(part);
				}
			}
			/**
			 * Set of parts which are in Role B of some EPMBuildHistory object.
			 */
			WTHashSet roleBParts = new WTHashSet(deletedObjs.size(), 2);
			/**
			 * Map from a reference object to a set of histories for which it is
			 * a role.
			 */
			WTKeyedHashMap associated = new WTKeyedHashMap();
			/**
			 * Map from deleted persistables to corresponding persisted objects.
			 */
			WTValuedHashMap referenceToTarget = new WTValuedHashMap(deletedObjs.size(), 1, 2);
			parts = deletedObjs.persistableIterator(WTPart.class, true);
			while (parts.hasNext()) {
				WTPart part = (WTPart) parts.next();
				referenceToTarget.put(part, part);
			}
			WTHashSet deletedHistorySet = new WTHashSet();
			Iterator hisiter = deletedHistories.persistableIterator();
			while (hisiter.hasNext()) {
				EPMBuildHistory history = (EPMBuildHistory) hisiter.next();
				WTReference roleAObjectRef = history.getRoleAObjectRef();
				WTReference roleBObjectRef = history.getRoleBObjectRef();
				// Only histories touching an object deleted in this transaction are cached;
				// histories whose roles both survive cannot block the deletion.
				if (deletedObjs.contains(roleAObjectRef) || deletedObjs.contains(roleBObjectRef)) {
					deletedHistorySet.add(history);
					/**
					 * Remember deleted role B parts whose role A object is not
					 * deleted, for histories with status 2.
					 */
					if (deletedObjs.contains(roleBObjectRef) && (!deletedObjs.contains(roleAObjectRef))
							&& history.getStatus() == 2) {
						// referenceToTarget maps the role B reference back to the deleted WTPart
						// instance, so roleBParts holds the same objects later iterated from
						// deletedObjs.
						roleBParts.add(referenceToTarget.getPersistable(roleBObjectRef));
					}
				}
			}
			cacheAssociations(deletedHistorySet, associated);
			/**
			 * Scan the part list, looking for parts that have dependents. The
			 * dependents are computed based upon only those roles that are not
			 * deleted in this operation.
			 */
			WTHashSet realDependents = new WTHashSet();
			Iterator iter = deletedObjs.persistableIterator(WTPart.class, true);
			while (iter.hasNext()) {
				WTPart part = (WTPart) iter.next();
				WTCollection depRefs = (WTCollection) associated.get(part);
				if (depRefs != null && !depRefs.isEmpty()) {
					Iterator deps = depRefs.persistableIterator();
					while (deps.hasNext()) {
						EPMBuildHistory dep = (EPMBuildHistory) deps.next();
						// Role A objects that are themselves deleted are skipped; their links go
						// away with them and do not count as dependents.
						if (!deletedObjs.contains(dep.getRoleAObjectRef())) {
							realDependents.add(dep.getRoleAObjectRef());
						}
					}
				}
			}
			/**
			 * If there might be dependents, fetch the build histories of those
			 * dependents and add them to the associated links.
			 */
			if (!realDependents.isEmpty()) {
				// The dependents' own build histories are fetched so the version check below can
				// see which other parts each dependent was built from.
				WTCollection allLinks = (WTCollection) EPMSrvStructureHelper.service.expand(realDependents,
						EPMBuildHistory.class, "built", null, new NavigateCollectors.LinksObjects(new WTHashSet()));
				if (!allLinks.isEmpty()) {
					cacheAssociations(allLinks, associated);
				}
			}
			/**
			 * Remove from the cache every history whose other role is a deleted
			 * object, so that the following checks ignore links that will be
			 * removed in any case. Note that this code has no effect on the
			 * stored properties of the deleted objects -- just the cache.
			 */
			Iterator associatedObjects = associated.wtKeySet().iterator();
			while (associatedObjects.hasNext()) {
				WTReference key = (WTReference) associatedObjects.next();
				WTCollection s = (WTCollection) associated.get(key);
				Iterator histories = s.persistableIterator();
				WTReference anchor = null;
				while (histories.hasNext()) {
					EPMBuildHistory his = (EPMBuildHistory) histories.next();
					WTReference roleAObjectRef = his.getRoleAObjectRef();
					WTReference roleBObjectRef = his.getRoleBObjectRef();
					// A history can be cached under both its role A and role B keys, so each key
					// picks the opposite role as the object whose deletion makes this link
					// irrelevant.
					if (key.equals(roleAObjectRef)) {
						anchor = roleBObjectRef;
					} else if (key.equals(roleBObjectRef)) {
						anchor = roleAObjectRef;
					}
					// anchor is not reset per history, so a history matching neither role reuses
					// the previous history's anchor; the removal only prunes the cache and never
					// touches stored links.
					if (anchor != null && deletedObjs.contains(anchor)) {
						histories.remove();
					}
				}
			}
			/**
			 * Now we're ready to scan the EPMDocuments and ModelItems. If there
			 * are any dependents at all we have a problem with deleting these
			 * objects.
			 */
			WTHashSet document = new WTHashSet();
			iter = deletedObjs.persistableIterator(EPMDocument.class, true);
			while (iter.hasNext()) {
				EPMDocument doc = (EPMDocument) iter.next();
				WTCollection deps = (WTCollection) associated.get(doc);
				if (deps != null && !deps.isEmpty()) {
					document.add(doc);
				}
			}
			iter = deletedObjs.persistableIterator(ModelItem.class, true);
			while (iter.hasNext()) {
				ModelItem ma = (ModelItem) iter.next();
				WTCollection deps = (WTCollection) associated.get(ma);
				if (deps != null && !deps.isEmpty()) {
					document.add(ma);
				}
			}
			/**
			 * Special case logic for parts. Latest iterations are only
			 * collected when they are in role B of a remembered history; other
			 * parts are vetoed when a dependent in role A does not also refer
			 * to another iteration of the same version.
			 */
			WTHashSet latestParts = new WTHashSet();
			iter = deletedObjs.persistableIterator(WTPart.class, true);
			while (iter.hasNext()) {
				WTPart part = (WTPart) iter.next();
				if (deletedLatestParts.contains(part)) {
					// A part counted as latest when first reported deleted is only vetoed here if
					// it is still the latest iteration and is role B of a status 2 history whose
					// role A survives; other latest parts are never checked against their
					// dependents.
					if (VersionControlHelper.isLatestIteration(part) && roleBParts.contains(part)) {
						latestParts.add(part);
					}
				} else {
					WTHashSet partReferences = new WTHashSet();
					WTCollection depRefs = (WTCollection) associated.get(part);
					if (depRefs != null && !depRefs.isEmpty()) {
						for (Iterator deps = depRefs.persistableIterator(); deps.hasNext(); ) {
							EPMBuildHistory dep = (EPMBuildHistory) deps.next();
							WTReference roleAObjectRef = dep.getRoleAObjectRef();
							WTCollection roleaList = (WTCollection) associated.get(roleAObjectRef);
							if (roleaList != null && !roleaList.isEmpty()) {
								// Collect the other role B objects of this
								// dependent
								WTHashSet rolesPre = new WTHashSet();
								for (Iterator ehis = roleaList.persistableIterator(); ehis.hasNext(); ) {
									dep = (EPMBuildHistory) ehis.next();
									rolesPre.add(dep.getRoleBObjectRef());
								}
								// The part itself is dropped from the dependent's other role B
								// objects; the part is only vetoed if none of the remaining ones
								// is the same version, so a dependent built from another iteration
								// of that version keeps the deletion allowed.
								rolesPre.remove(part);
								WTHashSet roles = new WTHashSet(rolesPre.size(), 2);
								roles.addAll(rolesPre);
								// roles is rebuilt with the version-reference flavour so that
								// contains() matches any iteration of the part's version rather
								// than the exact iteration.
								if (!roles.contains(VersionReference.newVersionReference(part))) {
									partReferences.add(roleAObjectRef);
								}
							} else {
								// A dependent with no cached histories of its own has no
								// alternative role B object, so the part is always vetoed for it.
								partReferences.add(roleAObjectRef);
							}
						}
					}
					if (!partReferences.isEmpty()) {
						document.add(part);
					}
				}
			}
			/**
			 * Report the deleted objects that still have dependents.
			 */
			if (!document.isEmpty()) {
				List context = new ArrayList();
				iter = document.persistableIterator();
				while (iter.hasNext()) {
					WTObject context_object = (WTObject) iter.next();
					context.add(context_object.getDisplayIdentity());
				}
				Object[] o = new Object[] { new LocalizableMessageCollection(context) };
				errors.add(new EPMErrorElement(document,
						new WTMessage(EPMRESOURCE, EPMResource.DELETED_OBJECTS_HAVE_DEPENDENTS, o)));
			}

			if (latestParts.size() > 0) {
				List context = new ArrayList();
				iter = latestParts.persistableIterator();
				while (iter.hasNext()) {
					context.add(((WTObject) iter.next()).getDisplayIdentity());
				}
				Object[] o = new Object[] { new LocalizableMessageCollection(context) };
				errors.add(new EPMErrorElement(latestParts,
						new WTMessage(EPMRESOURCE, EPMResource.LATEST_BUILT_PARTS_DELETED, o)));
			}
			if (!errors.isEmpty()) {
				throw new EPMNonOverrideableConflictException(errors);
			}
		}
	}

	@Override
	public void notifyCommit() {
		// Nothing to do here
	}

	@Override
	public void notifyRollback() {
		// Nothing to do here
	}

	/**
	 * Populate (update) cachedAssociations. For each role of each history in
	 * the histories, add the history to the cache. The cache is keyed by the
	 * reference associated with the role. Value of the entry is a collection
	 * (might be more than one history associated to the same object!) of the
	 * histories (could be either in role A or role B).
	 *
	 *
	 * @param histories
	 * @exception WTException
	 */
	private static void cacheAssociations(WTCollection histories, WTKeyedHashMap cachedAssociations)
			throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("Enter cacheAssociations  histories = " + histories + " cachedAssociations = "
					+ cachedAssociations);
		}
		WTCollection roleObjects;
		Iterator itr = histories.persistableIterator();
		while (itr.hasNext()) {
			EPMBuildHistory history = (EPMBuildHistory) itr.next();
			WTReference roleAObjectRef = history.getRoleAObjectRef();
			WTReference roleBObjectRef = history.getRoleBObjectRef();
			roleObjects = (WTCollection) cachedAssociations.get(roleAObjectRef);
			if (roleObjects == null) {
				roleObjects = new WTHashSet();
				cachedAssociations.put(roleAObjectRef, roleObjects);
			}
			roleObjects.add(history);
			/**
			 * Cache the history for role B as well.
			 */
			roleObjects = (WTCollection) cachedAssociations.get(roleBObjectRef);
			if (roleObjects == null) {
				roleObjects = new WTHashSet();
				cachedAssociations.put(roleBObjectRef, roleObjects);
			}
			roleObjects.add(history);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Exit cacheAssociations  cachedAssociations = " + cachedAssociations);
		}
	}

	/**
	 * Builds and returns a Set of the EPMDerivedRepHistory objects of the
	 * build rules that produced the given EPM Documents, for building
	 * documents not already known from derivedRepHistories.
	 *
	 * @return the histories found, or an empty Set.
	 * @exception WTException
	 */
	private WTCollection getAllHistories(WTCollection epmDocumentCollection) throws WTException {
		// Returns an empty set when there are no documents, no building histories, or every
		// building document is already known.
		if (!epmDocumentCollection.isEmpty()) { // Need to process only if
			// non-empty
			/**
			 * 1) From the image docs, reach through EPMDerivedRepHistory to
			 * get the building documents and build rule IDs. 2) For building
			 * documents not known yet, query all EPMDerivedRepHistory objects
			 * of those build rules.
			 */
			WTHashSet allBuiltBy = (WTHashSet) EPMSrvStructureHelper.service.expand(epmDocumentCollection,
					EPMDerivedRepHistory.class, "builtBy", null, new NavigateCollectors.LinksObjects(new WTHashSet()));
			if (!allBuiltBy.isEmpty()) {
				WTHashSet knownBuiltBys = new WTHashSet();
				/**
				 * Building documents already known from earlier calls in this
				 * transaction are skipped.
				 */
				Iterator itr = derivedRepHistories.persistableIterator(EPMDerivedRepHistory.class, true);
				while (itr.hasNext()) {
					EPMDerivedRepHistory dep = (EPMDerivedRepHistory) itr.next();
					knownBuiltBys.add(dep.getBuiltBy());
				}
				WTHashSet unresolvedBuiltBy = new WTHashSet();
				HashSet buildRuleIDs = new HashSet();
				itr = allBuiltBy.persistableIterator();

				while (itr.hasNext()) {
					EPMDerivedRepHistory deriveHis = (EPMDerivedRepHistory) itr.next();
					EPMDocument builtBy = (EPMDocument) deriveHis.getBuiltBy();
					// Building documents already known from earlier calls are skipped; their rule
					// IDs are then only queried if another unknown builder shares the rule.
					if (!knownBuiltBys.contains(builtBy)) {
						unresolvedBuiltBy.add(builtBy);
						buildRuleIDs.add(new Long(deriveHis.getBuildRuleID()));
					}
				}
				/** unresolvedBuiltBy now holds the building documents that are
				 * not known yet; fetch everything they built with these rules */

				if (!unresolvedBuiltBy.isEmpty()) {
					long[] buildRuleIDarr = new long[buildRuleIDs.size()];
					int i = 0;
					for (Iterator ids = buildRuleIDs.iterator(); ids.hasNext(); ) {
						buildRuleIDarr[i++] = ((Long) ids.next()).longValue();
					}
					QuerySpec epmHisSpec = new QuerySpec(EPMDerivedRepHistory.class);
					epmHisSpec.appendWhere(
							new SearchCondition(EPMDerivedRepHistory.class, "buildRuleID",
									buildRuleIDarr),
							0);

					// The query limits the expanded links to the collected rule IDs, so histories
					// of other rules of the same building documents are not returned.
					WTHashSet resultStructure = (WTHashSet) EPMSrvStructureHelper.service.expand(unresolvedBuiltBy,
							EPMDerivedRepHistory.class, "built", epmHisSpec,
							new NavigateCollectors.LinksObjects(new WTHashSet()));
					// The role A objects are filled from unresolvedBuiltBy so getBuiltBy does not
					// need a further fetch later.
					LinkUtilities.inflateRoleObjects(resultStructure, EPMDerivedRepHistory.class, "roleAObject",
							unresolvedBuiltBy);
					return resultStructure;
				}

			}

		}
		return new WTHashSet();
	}

	/**
	 * Runs checks on the deleted images. If there are any problems, an
	 * exception is thrown to report the error to the user.
	 *
	 * For each build rule, an error is reported when some of its derived
	 * representations survive while all images of at least one master are
	 * deleted.
	 *
	 * @exception wt.util.WTException
	 */
	private void validateDeleteImages() throws WTException {
		Collection errors = new ArrayList();
		HashMap results;
		results = new HashMap();
		WTKeyedHashMap catalogByMaster;
		WTHashSet catalogForMaster;
		EPMDerivedRepHistory drvHistory;
		EPMDocumentMaster mntX;

		/**
		 * Group the built documents by build rule ID and by master
		 */
		for (Iterator itr = derivedRepHistories.persistableIterator(EPMDerivedRepHistory.class, true); itr
				.hasNext();) {
			drvHistory = (EPMDerivedRepHistory) itr.next();
			// Build rule IDs are boxed as map keys; derived documents are grouped per rule and
			// then per master.
			catalogByMaster = (WTKeyedHashMap) results.get(drvHistory.getBuildRuleID());
			if (catalogByMaster == null) {
				catalogByMaster = new WTKeyedHashMap();
				results.put(drvHistory.getBuildRuleID(), catalogByMaster);
			}
			mntX = (EPMDocumentMaster) ((EPMDocument) drvHistory.getBuilt()).getMaster();
			catalogForMaster = (WTHashSet) catalogByMaster.get(mntX);
			if (catalogForMaster == null) {
				catalogForMaster = new WTHashSet();
				catalogByMaster.put(mntX, catalogForMaster);
			}
			catalogForMaster.add(drvHistory.getBuilt());
		}
		/**
		 * Now there's all the information to assemble an error for every
		 * build rule that would be left partially orphaned
		 */
		for (Iterator buildRuleIDs = results.keySet().iterator(); buildRuleIDs.hasNext();) {
			Long buildRuleID = (Long) buildRuleIDs.next();
			WTHashSet allComponents = new WTHashSet();
			WTHashSet survivingDocuments = new WTHashSet();
			catalogByMaster = (WTKeyedHashMap) results.get(buildRuleID);
			Iterator allParts = catalogByMaster.wtKeySet().persistableIterator(EPMDocumentMaster.class, true);
			while (allParts.hasNext()) {
				WTHashSet documents = (WTHashSet) catalogByMaster.get((EPMDocumentMaster) allParts.next());
				allComponents.addAll(documents);
				// documents is modified in place, so after this loop an empty entry means every
				// image of that master is deleted.
				documents.removeAll(deletedImages);
				if (!documents.isEmpty()) {
					survivingDocuments.addAll(documents);
				}
			}
			boolean orphans = false;
			// A rule whose images are all deleted reports nothing; only a partial deletion counts.
			// Example: rule 7 with masters M1 {a} and M2 {b}, deleting a only leaves b surviving
			// and M1 empty, so an error is raised.
			if (!survivingDocuments.isEmpty()) {
				allParts = catalogByMaster.wtKeySet().persistableIterator(EPMDocumentMaster.class, true);
				while (allParts.hasNext()) {
					WTHashSet documents = (WTHashSet) catalogByMaster.get((EPMDocumentMaster) allParts.next());
					if (documents.isEmpty()) {
						// All images of this master are deleted
						orphans = true;
						break;
					}
				}
			}
			if (orphans) {
				WTHashSet depleted = new WTHashSet(allComponents);
				depleted.removeAll(survivingDocuments);
				/**
				 * The error context is the set of deleted images
				 */
				ArrayList survivingParts = new ArrayList(survivingDocuments.size());
				Iterator thingsLeft = survivingDocuments.persistableIterator();
				while (thingsLeft.hasNext()) {
					survivingParts.add(((EPMDocument) thingsLeft.next()).getDisplayIdentity().toString());
				}
				ArrayList lostParts = new ArrayList(depleted.size());
				thingsLeft = depleted.persistableIterator();
				while (thingsLeft.hasNext()) {
					lostParts.add(((EPMDocument) thingsLeft.next()).getDisplayIdentity().toString());
				}
				Object[] o = new Object[] { survivingParts, lostParts };
				WTMessage message = new WTMessage(EPMRESOURCE, EPMResource.PARTIAL_DERIVED_REPRESENTATION_DELETE, o);
				// Every error uses the whole deletedImages set as its context, not just the images
				// of this rule.
				errors.add(new EPMErrorElement(deletedImages, message));
			}
		}
		if (!errors.isEmpty()) {
			throw new EPMNonOverrideableConflictException(errors);
		}
	}

}
