/*
 * Resets an EPM workspace so that its content matches a given frame of EPMDocument and WTPart
 * iteration identifiers. restoreFrame splits the frame by type and hands each part to a
 * comparator. The comparator reads the workspace baseline, keeps iterations that match the frame,
 * sorts the rest into delete, undo-checkout or remove sets, and resolves the frame iterations
 * still to be added. The EPMDocument comparator then applies family table rules that swap
 * checked-out members back to the iterations they were derived from. Inside one transaction, new
 * EPMDocuments to be deleted are made standalone and unlinked, and unused build rules to kept
 * parts are removed. Checkouts are then undone, new objects deleted, the rest removed from the
 * workspace and the resolved iterations added, with unresolved frame entries and undone checkouts
 * reported as warnings.
 */
package wt.epm.workspaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import wt.conflict.MessageServerHelper;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentIterationIdentifier;
import wt.epm.EPMDocumentIterationIdentifierCollection;
import wt.epm.EPMDocumentMaster;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.query.Query;
import wt.epm.query.QueryException;
import wt.epm.util.EPMOverridableActions;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pom.Transaction;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;

class EPMRestoreWorkspaceProcessor {

	/**
	 * Resource bundle name passed to every WTMessage built by the warning helpers below; the
	 * message keys come from EPMResource.
	 */
	private static final String RESOURCE = "wt.epm.util.EPMResource";

	/**
	 * Types of actions, which can be applied to object in workspace in WC creating process
	 * 
	 */

	enum REMOVE_TYPE {
		/**
		 * Chosen for iterations that carry initial-check-in data in the workspace, that is, new in
		 * workspace; processRemoveObjectsFromWorkspace deletes these from the database.
		 */
		DELETE,
		/**
		 * Chosen for working copies that are not new in the workspace;
		 * processRemoveObjectsFromWorkspace undoes their checkout through the workspace manager.
		 */
		UNDOCO,
		/**
		 * Chosen for iterations that are neither new nor working copies; they are only detached
		 * from the workspace with removeFromWorkspace.
		 */
		REMOVE
	}

	/**
	 * Attribute path of an iteration's derived-from key id; the family table queries select it as
	 * the iteration a checked-out document is replaced with when it is substituted.
	 */
	private static String DERIVED_FROM_ID = "iterationInfo.derivedFrom.key.id";

	private static final EPMLogger logger = EPMLogger.getLogger(EPMRestoreWorkspaceProcessor.class);

	/**
	 * Only static members are used, so no instance is created.
	 */
	private EPMRestoreWorkspaceProcessor() {}

	/**
	 * Method to revert WC frame before reloading workspace content
	 * 
	 * @param ws
	 *            - WC to restore
	 * @param originalFrameDocs
	 *            - original WC frame state
	 * @param manager
	 *            - EPMWorkspaceManager
	 * @throws WTException
	 */
	static void restoreFrame(	EPMWorkspace ws,
								Collection<EPMDocumentIterationIdentifier> originalFrameDocs,
								EPMWorkspaceManager manager) throws WTException {

		logger.traceEnteringMethod();
		long startTime = System.currentTimeMillis();
		// Splits the frame identifiers into one collection for EPMDocument and one for WTPart;
		// each comparator below only receives the collection for its own class.
		EPMRestoreWorkspaceDataContainer s = new EPMRestoreWorkspaceDataContainer(	manager,
																					ws,
																					originalFrameDocs);

		logger.debug("Start restoring frame for workspace %1$s. Input EPMDocument Iteration Identifiers: %2$s",
						s.ws.getName(),
						originalFrameDocs);
		if (logger.isTraceEnabled()) {
			logger.trace("Workspace contains: %1$s",
							wtCollectionToString(manager.getObjectsInWorkspace(ws,
																				EPMDocument.class)));
		}

		// The EPMDocument pass runs first with no comparison holder, so it applies its family
		// table rules to its own results; its holder is then passed to the WTPart pass, whose
		// adjustExistingList ignores it.
		DataHolder epmComp = processClass(	EPMDocument.class,
											s.ws,
											s.getDocumentIterIdentCollection(EPMDocument.class),
											null);
		DataHolder partComp = processClass(	WTPart.class,
											s.ws,
											s.getDocumentIterIdentCollection(WTPart.class),
											epmComp);

		// Only the WTPart working copies from the part pass go to the overridable validation, and
		// this call comes before the transaction opens, so it runs before anything in the
		// workspace is changed.
		WTSet undoDocs = new WTHashSet(partComp.removeMap.get(REMOVE_TYPE.UNDOCO));
		WTCollection undoParts = new WTArrayList();
		if (!undoDocs.isEmpty()) {
			for (Iterator it = undoDocs.persistableIterator(); it.hasNext();) {
				Persistable el = (Persistable) it.next();
				if (el instanceof WTPart) {
					undoParts.add(el);
				}
	
			}
		}
		EPMOverridableActions.getRestoreFrameWithWTPart().validateAction(undoParts);

		// Union of both passes per REMOVE_TYPE; each DataHolder creates a set for every type, so
		// both get calls here return a set.
		Map<REMOVE_TYPE, Set<ObjectIdentifier>> removeMap = new HashMap<REMOVE_TYPE, Set<ObjectIdentifier>>(REMOVE_TYPE.values().length);
		for (REMOVE_TYPE type : REMOVE_TYPE.values()) {
			Set<ObjectIdentifier> epmRemoveDocs = epmComp.removeMap.get(type);
			Set<ObjectIdentifier> partRemoveDocs = partComp.removeMap.get(type);
			Set<ObjectIdentifier> newSet = new HashSet<ObjectIdentifier>(	epmRemoveDocs.size()
																			+ partRemoveDocs.size());
			newSet.addAll(epmRemoveDocs);
			newSet.addAll(partRemoveDocs);
			removeMap.put(type, newSet);
		}
		// Merged frame additions, master to iteration. Every value is non-null here: null entries
		// were either filled or dropped by findDocumentsToAdd, and the family table rules only put
		// real identifiers.
		Map<ObjectIdentifier, ObjectIdentifier> addingMap = new HashMap<ObjectIdentifier, ObjectIdentifier>(epmComp.addingMaster2doc);
		addingMap.putAll(partComp.addingMaster2doc);

		Transaction trx = null;
		try {
			// All removals and additions share one transaction; trx is set to null right after
			// commit, so the finally block rolls back only when an exception left it open, and
			// that exception still reaches the caller.
			trx = new Transaction();
			trx.start();
			logger.debug("Start removing objects from workspace.");
			// Must run before processRemoveObjectsFromWorkspace deletes the new documents. It
			// takes only the EPMDocument removal sets, and its second argument holds the WTPart
			// iterations kept in the workspace, the values and not the keys of existingMaster2doc.
			stripNewObjectsToDelete(epmComp.removeMap, partComp.existingMaster2doc.values());

			processRemoveObjectsFromWorkspace(s, removeMap);

			logger.debug("Start adding objects to workspace:");
			// Additions run after all removals and in the same transaction; the values include
			// both resolved frame iterations and substitutes put by the family table rules.
			processAddObjects(addingMap.values(), s);
			trx.commit();
			trx = null;
		} finally {
			if (trx != null) {
				trx.rollback();
				logger.debug("Failed to restore Frame for workspace %1$s. Total time: %2$d milisec...",
								ws.getName(),
								System.currentTimeMillis() - startTime);
			} else {
				logger.debug("Frame for workspace %1$s restored successfully. Total time: %2$d milisec...",
								ws.getName(),
								System.currentTimeMillis() - startTime);
			}

		}
		logger.traceLeavingMethod();

	}

	/**
	 * Method will itterate theough existing workspace objects to classify them. After iteration aggregated information will be adjusted if another WC
	 * frame was passed
	 * 
	 * @param docClass
	 *            - class of document
	 * @param ws
	 *            - WC to restore
	 * @param docsToAdd
	 *            - frame objects of particular class
	 * @return Object with classified data
	 * @throws WTException
	 */
	private static DataHolder processClass(	Class docClass,
											EPMWorkspace ws,
											EPMDocumentIterationIdentifierCollection docsToAdd,
											DataHolder epmDocCompare) throws WTException {

		// getDataComparator picks the WTPart or the EPMDocument comparator; its DataHolder starts
		// with every frame master of that class mapped to null in addingMaster2doc.
		FrameAndWorkspaceObjectsDataComparator comparator = getDataComparator(	docClass,
																				docsToAdd);
		DataHolder mainHolder = comparator.getDataHolder();
		// Classifies every iteration of this class in the workspace baseline as kept or as one of
		// the removal types, and drops kept masters from addingMaster2doc; the returned holder is
		// the same object getDataHolder gave.
		mainHolder = comparator.initialAnalisysOfWorkspaceObjects(ws);

		// Resolves each still-null frame master to a stored iteration id; masters that cannot be
		// resolved are taken out of addingMaster2doc and returned here.
		Set<ObjectIdentifier> unfound = comparator.findDocumentsToAdd(mainHolder.addingMaster2doc);

		if (!unfound.isEmpty()) {
			// Issues one warning per unresolved master, telling a missing master apart from a
			// master whose iteration is missing.
			processNotFound(unfound, docClass.getName(), mainHolder.frameDocs);
		}

		// For WTPart the comparator's adjustExistingList does nothing. For EPMDocument
		// epmDocCompare is null, so the family table rules run on the holder just built.
		if (epmDocCompare != null) {
			comparator.adjustExistingList(epmDocCompare, ws);
		} else {
			comparator.adjustExistingList(mainHolder, ws);
		}
		return mainHolder;

	}

	/**
	 * Removes existings workspace objects from workspace or delete them, if they were newly added
	 * 
	 * @param s
	 *            - Workspace proxy data container
	 * @param removeMap
	 *            - map with objects scheduled to remove
	 * @throws WTException
	 */
	private static void processRemoveObjectsFromWorkspace(EPMRestoreWorkspaceDataContainer s,
															Map<REMOVE_TYPE, Set<ObjectIdentifier>> removeMap) throws WTException {
		logger.traceEnteringMethod();
		// Undo checkout, delete and remove run in that order, each only when its set is non-empty;
		// startTime is taken once, so every debug timing is cumulative from the start of this
		// method.
		long startTime = System.currentTimeMillis();
		// Undo checkout of objects
		WTSet undoList = new WTHashSet(removeMap.get(REMOVE_TYPE.UNDOCO));
		if (logger.isTraceEnabled()) {
			logger.trace("Documents to Undo checkout: %1$s", wtCollectionToString(undoList));
		}
		if (!undoList.isEmpty()) {
			// The warning is queued before the undo call and carries the objects whose checkouts
			// are undone.
			createUndoCheckoutWarning(undoList);
			s.manager.undoCheckout(s.ws, undoList);

			if (logger.isDebugEnabled()) {
				logger.debug("Undone checkout for %1$d checkedout documents. Documents: %2$s.  %3$d milisec...",
								undoList.size(),
								wtCollectionToString(undoList),
								System.currentTimeMillis() - startTime);
			}
		}

		// Delete objects
		WTSet deleteList = new WTHashSet(removeMap.get(REMOVE_TYPE.DELETE));
		if (logger.isTraceEnabled()) {
			logger.trace("Documents to delete: %1$s", wtCollectionToString(deleteList));
		}
		if (!deleteList.isEmpty()) {
			// Deletes iterations that were new in the workspace; EPMDocuments among them were
			// already made standalone and stripped of structure links by stripNewObjectsToDelete.
			PersistenceHelper.manager.delete(deleteList);
			if (logger.isDebugEnabled()) {
				logger.debug("Deleted %1$d new documents. Documents: %2$s.  %3$d milisec...",
								deleteList.size(),
								wtCollectionToString(deleteList),
								System.currentTimeMillis() - startTime);
			}
		}

		// Remove objects from ws
		WTSet removeList = new WTHashSet(removeMap.get(REMOVE_TYPE.REMOVE));
		if (logger.isTraceEnabled()) {
			logger.trace("Documents to remove: %1$s", wtCollectionToString(removeList));
		}

		if (!removeList.isEmpty()) {
			// Iterations that are neither new nor working copies are only detached from the
			// workspace and stay in the database.
			s.manager.removeFromWorkspace(s.ws, removeList);
			if (logger.isDebugEnabled()) {
				logger.debug("Removed %1$d checkedin documents from workspace. Documents: %2$s. %3$d milisec...",
								removeList.size(),
								wtCollectionToString(removeList),
								System.currentTimeMillis() - startTime,
								System.currentTimeMillis());
			}

		}

		logger.traceLeavingMethod();
	}

	/**
	 * Adding objects to workspace
	 * 
	 * @param docsToAdd
	 *            - colllections of objects to add
	 * @param s
	 *            - Workspace proxy data container
	 * @throws WTException
	 */
	private static void processAddObjects(	Collection<ObjectIdentifier> docsToAdd,
											EPMRestoreWorkspaceDataContainer s) throws WTException {

		// Nothing is added when no frame iteration was resolved or substituted; otherwise all
		// additions go to the workspace manager in a single addToWorkspace call.
		if (!docsToAdd.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("The following %1$d documents are added to workspace. Documents: %2$s",
								docsToAdd.size(),
								wtCollectionToString(new WTArrayList(docsToAdd)));
			}
			// The identifiers are wrapped in a WTArrayList because addToWorkspace takes a
			// WTCollection.
			s.manager.addToWorkspace(s.ws, new WTArrayList(docsToAdd));
		}
	}

	/**
	 * Stripping from workspace objects which will be deleted from workspace related objects
	 * 
	 * @param removeMap
	 *            - colllections containing objects to delete
	 * @param existingMasters
	 *            - objects which stay in workspace
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	private static void stripNewObjectsToDelete(Map<REMOVE_TYPE, Set<ObjectIdentifier>> removeMap,
												Collection<ObjectIdentifier> existingMasters) throws WTException {

		// Only the DELETE set of the map passed in is used; restoreFrame passes the EPMDocument
		// map, so new WTParts to delete are not handled here.
		WTSet deleteList = new WTHashSet(removeMap.get(REMOVE_TYPE.DELETE));
		HashSet<ObjectIdentifier> mastersToDelete;
		StringBuffer sb;
		Query q;
		List<Object[]> res;
		if (!deleteList.isEmpty()) {
			// Step 1: mark object as standalone
			// we should explicitly mark object as standalone, to avoid database integrity violations
			{
				mastersToDelete = new HashSet<ObjectIdentifier>(deleteList.size());
				// Only EPMDocument entries are iterated; each generic document has its generic
				// flag cleared before makeStandalone is applied to the whole delete set.
				for (Iterator it = deleteList.persistableIterator(EPMDocument.class, false); it.hasNext();) {
					EPMDocument doc = (EPMDocument) it.next();
					if (doc.isGeneric()) {
						try {
							doc.setGeneric(false);
						} catch (WTPropertyVetoException e) {
							throw new WTException(e);
						}
					}
					// The master keys collected here are the parameter of the link query in Step
					// 2.
					mastersToDelete.add(doc.getMasterReference().getKey());
				}
				EPMFamilyTableHelper.manager.makeStandalone(deleteList);
			}
			// Step 2: remove all structure links
			{
				// Selects class name and id of every EPMMemberLink and EPMReferenceLink whose bid
				// is one of the masters being deleted; UNION ALL returns both link types in one
				// result.
				sb = new StringBuffer(500);
				sb.append("SELECT link.class, link.id  ");
				sb.append("  FROM wt.epm.structure.EPMMemberLink link ");
				sb.append("WHERE link.bid in (:mastersToDelete) ");
				sb.append("UNION ALL ");
				sb.append("SELECT link.class, link.id  ");
				sb.append("  FROM wt.epm.structure.EPMReferenceLink link ");
				sb.append("WHERE link.bid in (:mastersToDelete) ");

				q = new Query(sb.toString());
				q.setParam("mastersToDelete", mastersToDelete);
				List<Object[]> results = q.executeList();
				if (!results.isEmpty()) {
					Iterator<Object[]> it = results.iterator();
					WTHashSet data = new WTHashSet(results.size());
					Object[] row;
					while (it.hasNext()) {
						row = it.next();
						try {
							// Each row is rebuilt into an ObjectIdentifier from its class name and
							// numeric id; a class name that cannot be loaded aborts the restore
							// with a WTException, which rolls back the transaction.
							data.add(ObjectIdentifier.newObjectIdentifier(	Class.forName((String) row[0]),
																			((Number) row[1]).longValue()));
						} catch (ClassNotFoundException e) {
							throw new WTException(e);
						}
					}
					PersistenceHelper.manager.delete(new WTHashSet(data));
				}
			}

		}

		WTSet undoDocs = new WTHashSet(removeMap.get(REMOVE_TYPE.UNDOCO));
		// Step 3 runs only when some EPMDocument is to be deleted or undone and at least one
		// WTPart iteration stays in the workspace.
		if ((!undoDocs.isEmpty() || !deleteList.isEmpty()) && !existingMasters.isEmpty()) {
			{
				// Step 3: Removing Build Rules with no Build History for existing parts, if
				// document with which build rule was associated marked to delete or to undo
				// checkout
				WTSet toDelAndUncheckout = new WTHashSet(deleteList);
				toDelAndUncheckout.addAll(undoDocs);

				sb = new StringBuffer(500);
				// Finds build rules whose abid is the branch of a document being deleted or undone
				// and whose bbid is the branch of a kept part, leaving out rules that have an
				// EPMBuildHistory row for that rule and part.
				sb.append("SELECT rule ");
				sb.append(" FROM wt.epm.EPMDocument doc ");
				sb.append("       , wt.part.WTPart part ");
				sb.append("       , wt.epm.build.EPMBuildRule rule ");
				sb.append("WHERE doc in (:toDelAndUncheckout) ");
				sb.append("       AND part in (:existingParts) ");
				sb.append("       AND doc.iterationInfo.branchId = rule.abid ");
				sb.append("       AND part.iterationInfo.branchId = rule.bbid ");
				sb.append("       AND NOT EXISTS ( ");
				sb.append("               SELECT 1 FROM wt.epm.build.EPMBuildHistory hist ");
				sb.append("               WHERE hist.buildRuleID = rule.id ");
				sb.append("                       AND hist.bid = part.id) ");

				q = new Query(sb.toString());
				q.setParam("toDelAndUncheckout", toDelAndUncheckout);
				q.setParam("existingParts", existingMasters);
				res = q.executeList("rule");

				if (!res.isEmpty()) {
					// The rules found are removed through PersistenceServerHelper rather than
					// through PersistenceHelper.
					PersistenceServerHelper.manager.remove(new WTHashSet(res));
				}
			}
		}

	}

	/**
	 * Reports frame masters that could not be resolved. Example: unfound holds masters 10 and 11
	 * and only 10 exists; master 10 gets the iteration-not-found warning, 11 stays in the set and
	 * gets the master-not-found warning. The caller's set is changed in place.
	 */
	protected static void processNotFound(	Set<ObjectIdentifier> unfound,
											String className,
											EPMDocumentIterationIdentifierCollection frameDocs) throws WTException {
		// The master class name is the document class name with Master appended, for example
		// wt.part.WTPart gives wt.part.WTPartMaster.
		StringBuffer sb = new StringBuffer("Select master.id FROM ").append(className).append("Master master WHERE master in (:masters) ");
		Query q = new Query(sb.toString());
		q.setParam("masters", unfound);
		Collection<Number> res = q.executeList("master.id");
		if (!res.isEmpty()) {
			Set<Long> foundIds = new HashSet<Long>(res.size());
			for (Number l : res) {
				// Looks the frame identifier up by numeric master id, using the long overload of
				// the collection's get.
				createNoIterationIdentifierWarning(frameDocs.get(l.longValue()));
				foundIds.add(l.longValue());
			}
			// masters that exist are reported above, drop them from the unfound set
			for (Iterator<ObjectIdentifier> it = unfound.iterator(); it.hasNext();) {
				if (foundIds.contains(it.next().getId())) {
					it.remove();
				}
			}
		}
		// Whatever is left has no master row at all.
		if (!unfound.isEmpty()) {
			for (ObjectIdentifier oid : unfound) {
				createNoMasterWarning(frameDocs.get(oid));
			}
		}
	}

	/**
	 * Warns that a frame master does not exist; no objects are attached to the message.
	 */
	private static void createNoMasterWarning(EPMDocumentIterationIdentifier iterationIdentifier) throws WTException {
		MessageServerHelper.addWarningMessage(new WTMessage(RESOURCE,
															EPMResource.RESTORE_MASTER_NOT_FOUND,
															new Object[] { iterationIdentifier }),
												null);
	}

	/**
	 * Warns that the master exists but no stored iteration matched the frame's version and
	 * iteration.
	 */
	private static void createNoIterationIdentifierWarning(EPMDocumentIterationIdentifier iterationIdentifier) throws WTException {
		MessageServerHelper.addWarningMessage(new WTMessage(RESOURCE,
															EPMResource.RESTORE_ITERATION_NOT_FOUND,
															new Object[] { iterationIdentifier }),
												null);
	}

	/**
	 * Builds a warning about one document and attaches that document through an anonymous
	 * WTArrayList whose instance initializer adds it.
	 */
	@SuppressWarnings({ "unused", "serial" })
	private static void createIncompartibleDocWarning(final ObjectIdentifier offendingDoc) throws WTException {
		MessageServerHelper.addWarningMessage(new WTMessage(RESOURCE,
															EPMResource.RESTORE_INCOMPATIBLE_DOCUMENT,
															new Object[] { offendingDoc }),
												new WTArrayList() {

													{
														add(offendingDoc);
													}
												});
	}

	/**
	 * Queues one warning without message arguments and attaches the whole collection of objects
	 * whose checkout is undone.
	 */
	private static void createUndoCheckoutWarning(WTCollection headers) throws WTException {
		MessageServerHelper.addWarningMessage(new WTMessage(RESOURCE,
															EPMResource.RESTORE_CHECKOUTS_UNDONE,
															null),

												headers);
	}

	/**
	 * Turns a collection into English display identifiers for log output; a null collection gives
	 * an empty list. Every call in this class sits behind an isTraceEnabled or isDebugEnabled
	 * check, so the lookup only runs when the text is logged.
	 */
	@SuppressWarnings("unchecked")
	private static Collection<String> wtCollectionToString(WTCollection collection) throws WTException {
		if (collection == null) {
			return Collections.EMPTY_LIST;
		}
		Collection<String> ret = new ArrayList<String>(collection.size());
		LocalizableMessage[] messages = IdentityFactory.getDisplayIdentifiers(collection);
		for (int i = 0; i < messages.length; i++) {
			ret.add(messages[i].getLocalizedMessage(Locale.ENGLISH));
		}
		return ret;
	}

	/**
	 * Factory method for comparator object
	 * 
	 * @param docClass
	 *            - document type
	 * @param docsToAdd
	 *            - frame objects of particular class
	 * @return Comparator object
	 */
	private static FrameAndWorkspaceObjectsDataComparator getDataComparator(Class docClass,
																			EPMDocumentIterationIdentifierCollection docsToAdd) {
		// Any class other than WTPart gets the EPMDocument comparator; restoreFrame only passes
		// these two classes.
		if (docClass.equals(WTPart.class)) {
			return new FrameAndWorkspaceObjectsDataComparatorWTPart(WTPart.class,
																	WTPartMaster.class,
																	docsToAdd);
		} else {
			return new FrameAndWorkspaceObjectsDataComparatorEPMDocuments(	EPMDocument.class,
																			EPMDocumentMaster.class,
																			docsToAdd);
		}
	}

	/**
	 * Workspace proxy data container
	 * 
	 * 
	 */
	private static class EPMRestoreWorkspaceDataContainer {
		/**
		 * Manager and workspace are read directly by the remove and add steps of restoreFrame.
		 */
		EPMWorkspaceManager manager = null;
		EPMWorkspace ws = null;
		EPMDocumentIterationIdentifierCollection documents = null;
		/**
		 * Frame identifiers keyed by EPMDocument.class or WTPart.class, filled once in init.
		 */
		private Map<Class, EPMDocumentIterationIdentifierCollection> frameDocs = null;

		/**
		 * Init method
		 * 
		 * @param manager
		 *            - EPMWorkspaceManager instance
		 * @param ws
		 *            - Workspace to restore
		 * @param frameDocs
		 *            - Frame documents
		 */
		public EPMRestoreWorkspaceDataContainer(EPMWorkspaceManager manager,
												EPMWorkspace ws,
												Collection<EPMDocumentIterationIdentifier> frameDocs) {
			init(manager, ws, frameDocs);
		}

		@SuppressWarnings("unchecked")
		private void init(	EPMWorkspaceManager manager,
							EPMWorkspace ws,
							Collection<EPMDocumentIterationIdentifier> frameDocs) {
			this.manager = manager;
			this.ws = ws;
			this.frameDocs = new HashMap<Class, EPMDocumentIterationIdentifierCollection>();
			// The full frame collection is given to the collection constructor together with each
			// of the two types, and the result is stored under that type.
			for (Class type : new Class[] { EPMDocument.class, WTPart.class }) {
				EPMDocumentIterationIdentifierCollection collection = new EPMDocumentIterationIdentifierCollection(frameDocs,
																													type);
				this.frameDocs.put(type, collection);
			}
		}

		/**
		 * Return collection of frame documents for given particular class
		 * 
		 * @param docType
		 *            - type of document
		 * @return collection of frame documents for given particular class
		 */
		public EPMDocumentIterationIdentifierCollection getDocumentIterIdentCollection(Class docType) {
			return this.frameDocs.get(docType);
		}

		/**
		 * Get EPMDocumentIterationIdentifier coresponding to given document master of particular type
		 * 
		 * @param docType
		 * @param masterOid
		 * @return
		 * @throws WTException
		 */
		public EPMDocumentIterationIdentifier get(Class docType, ObjectIdentifier masterOid) throws WTException {
			EPMDocumentIterationIdentifierCollection collection = getDocumentIterIdentCollection(docType);
			// Returns null for any class other than the two registered in init.
			return collection == null	? null
										: collection.get(masterOid);
		}

		/**
		 * Get EPMDocumentIterationIdentifier coresponding to given document master of particular type
		 * 
		 * @param docType
		 * @param masterId
		 * @return
		 * @throws WTException
		 */
		public EPMDocumentIterationIdentifier get(Class docType, long masterId) throws WTException {
			EPMDocumentIterationIdentifierCollection collection = getDocumentIterIdentCollection(docType);
			return collection == null	? null
										: collection.get(masterId);
		}

	}

	/**
	 * Comparator class, used for comparison of existing WC objects, to make desision, which object should be removed or undocheckedout
	 * 
	 * 
	 */
	private static abstract class FrameAndWorkspaceObjectsDataComparator {

		/**
		 * docClass and masterClass are the classes used to build identifiers from the numeric ids
		 * the queries return.
		 */
		Class docClass;
		Class masterClass;

		/**
		 * Identifiers of workspace iterations that have initial-check-in data, filled by
		 * registerWorkspaceObject.
		 */
		Set<ObjectIdentifier> newInWS;

		/**
		 * Classification results; the EPMDocument subclass replaces this reference in
		 * adjustExistingList with the holder it is given.
		 */
		DataHolder holder;

		public FrameAndWorkspaceObjectsDataComparator(	Class docClass,
														Class masterClass,
														EPMDocumentIterationIdentifierCollection docsToAdd) {
			this.docClass = docClass;
			this.masterClass = masterClass;
			this.holder = new DataHolder(docsToAdd);
			this.newInWS = new HashSet<ObjectIdentifier>();

		}

		/**
		 * Method will itterate theough existing workspace objects to classify them, according to DataComparator implementation. Additional adjustments
		 * to aggregated information will be done later
		 * 
		 * @param ws
		 *            - WC to restore
		 * @return Object with classified data
		 * @throws WTException
		 */
		@SuppressWarnings({ "unchecked" })
		public DataHolder initialAnalisysOfWorkspaceObjects(EPMWorkspace ws) throws WTException {
			// Runs the subclass's baseline query once and registers every row; the returned holder
			// is then split into kept iterations, removal sets and the frame masters still to be
			// added.
			long startTime = System.currentTimeMillis();
			// return tuples ObjectIdentifier of EPMDocument;mid ObjectIdentifier of EPMDocumentMaster

			Query q = createInitialQuery(ws);
			List<Object[]> res = q.executeList();
			logger.debug("Querying workspace for existing documents finished. %1$d milisec...",
							System.currentTimeMillis() - startTime);

			for (Object[] row : res) {
				registerWorkspaceObject(row);
			}

			return this.holder;
		}

		protected abstract Query createInitialQuery(EPMWorkspace ws) throws QueryException;

		protected abstract boolean isNeedToCheckIterationIteration(Object[] row);

		public abstract void adjustExistingList(DataHolder epmDocCompare, EPMWorkspace ws) throws WTException;

		public abstract Set<ObjectIdentifier> findDocumentsToAdd(Map<ObjectIdentifier, ObjectIdentifier> addingMap) throws WTException;

		protected final void registerWorkspaceObject(Object[] row) throws WTException {
			// Row layout of createInitialQuery: 0 iteration id, 1 frame flag, 2 master id, 3
			// version string, 4 iteration string, 5 checkout state, 6 initial-check-in data id or
			// null.
			Number id = (Number) row[0];
			Number mid = (Number) row[2];
			// A non-null column 6 marks the iteration as new in the workspace, which makes any
			// later removal a DELETE.
			boolean newInWS = row[6] != null;
			ObjectIdentifier oiD = ObjectIdentifier.newObjectIdentifier(docClass,
																		id.longValue());
			ObjectIdentifier oiM = ObjectIdentifier.newObjectIdentifier(masterClass,
																		mid.longValue());

			if (newInWS) {
				this.newInWS.add(oiD);
			}

			// Column 5 holds the stored checkout state text, turned back into a
			// WorkInProgressState to test for a working copy.
			boolean isWorking = WorkInProgressHelper.isWorkingCopy(WorkInProgressState.toWorkInProgressState(row[5].toString()));
			String ver = row[3].toString();
			String iter = row[4].toString();

			// Only rows whose master belongs to the frame are compared; every other workspace
			// iteration is scheduled for removal.
			boolean compareTransientState = isNeedToCheckIterationIteration(row);
			if (compareTransientState) {
				// Column 1 is set only for frame masters, so frameDocs holds an entry for oiM
				// here. A match records the iteration as kept and takes the master out of
				// addingMaster2doc, so findDocumentsToAdd does not resolve it again.
				if (isFrameDocAndWsDocEqual(this.holder.frameDocs.get(oiM),
											oiD,
											oiM,
											ver,
											iter,
											isWorking)) {
					// keep it
					this.holder.existingMaster2doc.put(oiM, oiD);
					this.holder.addingMaster2doc.remove(oiM);
				} else {
					setForRemove(oiD, isWorking, newInWS);
				}
			} else {
				setForRemove(oiD, isWorking, newInWS);
			}

		}

		/**
		 * Compares master, version string and iteration string exactly; a working-copy frame entry
		 * accepts either state in the workspace. Example: a checked-in frame entry B.2 against a
		 * workspace B.2 working copy gives false, so that working copy goes to UNDOCO.
		 */
		private boolean isFrameDocAndWsDocEqual(EPMDocumentIterationIdentifier frameDoc,
												ObjectIdentifier wsOidD,
												ObjectIdentifier wsOidM,
												String wsVer,
												String wsIter,
												boolean wsIsWorking) {

			if (!frameDoc.getMaster().equals(wsOidM)) {
				return false;
			}
			if (!frameDoc.getVersion().equals(wsVer)) {
				return false;
			}
			if (!frameDoc.getIteration().equals(wsIter)) {
				return false;
			}

			if (!frameDoc.isWorkingCopy() && wsIsWorking) {
				return false;
			}
			return true;
		}

		/**
		 * Decides how a non-kept iteration leaves the workspace, and new-in-workspace wins over
		 * working copy: a new working copy is deleted, not undone.
		 */
		public void setForRemove(ObjectIdentifier oid, boolean isWorking, boolean newInWS) {
			// Determine what should be removed and how whould it be done
			REMOVE_TYPE rt = null;
			if (newInWS) {
				rt = REMOVE_TYPE.DELETE;
			} else if (isWorking) {
				// workingCopy
				rt = REMOVE_TYPE.UNDOCO;
			} else { // Sort of invalid case, but who knows...
				rt = REMOVE_TYPE.REMOVE;
			}
			this.holder.removeMap.get(rt).add(oid);
		}

		public DataHolder getDataHolder() {
			return this.holder;
		}

		/**
		 * Moves an iteration chosen by a family table rule from kept to removed: DELETE when new
		 * in workspace, otherwise UNDOCO; REMOVE is never used here. Example: master 7 kept with
		 * working copy 70 derived from 69; with newInWS false, 70 goes to UNDOCO and master 7 is
		 * mapped to EPMDocument 69 for adding.
		 */
		protected void removeDocFromExistingList(	ObjectIdentifier masterOid,
													ObjectIdentifier docOid,
													boolean newInWS,
													Number origDocId) {
			// Decide what should be done

			REMOVE_TYPE rt = (newInWS)	? REMOVE_TYPE.DELETE
										: REMOVE_TYPE.UNDOCO;
			this.holder.removeMap.get(rt).add(docOid);

			// The substitute is put only when the master was still in the kept map, so a second
			// call for the same master adds no second substitute.
			if (this.holder.existingMaster2doc.remove(masterOid) != null) {
				if (!newInWS) {
					// Sort of substitution, we should replace document which was in workspace before
					// checkout
					this.holder.addingMaster2doc.put(	masterOid,
														new ObjectIdentifier(	EPMDocument.class,
																				origDocId.longValue()));
				}
			}

		}
	}

	private static class FrameAndWorkspaceObjectsDataComparatorEPMDocuments extends FrameAndWorkspaceObjectsDataComparator {

		public FrameAndWorkspaceObjectsDataComparatorEPMDocuments(	Class docClass,
																	Class masterClass,
																	EPMDocumentIterationIdentifierCollection docsToAdd) {
			super(docClass, masterClass, docsToAdd);
		}

		/**
		 * @param ws
		 * @return
		 * @throws QueryException
		 */
		@Override
		protected Query createInitialQuery(EPMWorkspace ws) throws QueryException {
			StringBuffer sb;
			// With an empty frame the second column is the constant 2, which
			// isNeedToCheckIterationIteration rejects, so every EPMDocument in the workspace is
			// scheduled for removal.
			if (this.holder.frameDocs.isEmpty()) {
				sb = new StringBuffer("SELECT d.id, ");
				sb.append("       2, ");
				sb.append("       d.mid, ");
				sb.append("       d.versionInfo.identifier.versionId, ");
				sb.append("       d.iterationInfo.identifier.iterationId, ");
				sb.append("       d.checkoutInfo.state, ");
				sb.append("       init.id   ");
				sb.append("FROM wt.vc.baseline.BaselineMember no descendants b, ");
				sb.append("         wt.epm.EPMDocument d, ");
				sb.append("      +(wt.epm.workspaces.EPMInitialCheckinData init, wt.epm.workspaces.NewObjectDataLink initLink, d)  ");
				sb.append("WHERE (b.aid = :wsblID) and (d.id=b.bid)");

			} else {
				sb = new StringBuffer("SELECT d.id, ");
				// Column 1 is 1 when the iteration's master is one of the frame masters; for other
				// masters it is null.
				sb.append("       (select 1 where d.mid in (:mastersID)) inWS, ");
				sb.append("       d.mid, ");
				// Version string: the version id alone when the one-off id is null, otherwise
				// version id, a dash and the one-off id, so version B with one-off 3 gives B-3, in
				// the same form as the frame's version.
				sb.append("       DECODE(");
				sb.append("              NULL_VALUE(d.oneOffVersionInfo.identifier.oneOffVersionId, '++++'), ");
				sb.append("                '++++', d.versionInfo.identifier.versionId, ");
				sb
						.append("                        CONCAT(d.versionInfo.identifier.versionId, CONCAT('-', d.oneOffVersionInfo.identifier.oneOffVersionId)) ");
				sb.append("        ), ");
				sb.append("       d.iterationInfo.identifier.iterationId, ");
				sb.append("       d.checkoutInfo.state, ");
				sb.append("       init.id    ");
				sb.append("FROM wt.vc.baseline.BaselineMember no descendants b, ");
				sb.append("        wt.epm.EPMDocument d, ");
				sb.append("       +(wt.epm.workspaces.EPMInitialCheckinData init, wt.epm.workspaces.NewObjectDataLink initLink, d)  ");
				sb.append("WHERE (b.aid = :wsblID) and (d.id=b.bid)");
			}
			Query q = new Query(sb.toString());
			// The workspace checkpoint reference is the baseline whose members make up the
			// workspace content.
			q.setParam("wsblID", ws.getCheckpointReference());
			if (!this.holder.frameDocs.isEmpty()) {
				q.setParam("mastersID", this.holder.frameDocs.getMasterIDs());
			}
			return q;
		}

		/**
		 * True only for rows of a frame master from the non-empty-frame query; both the constant 2
		 * of the empty-frame query and a null flag mean no comparison.
		 */
		@Override
		protected boolean isNeedToCheckIterationIteration(Object[] row) {
			// original frame doc should be in workspace and should have expected iteration and id
			return row[1] != null && ((Number) row[1]).longValue() != 2;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see wt.epm.workspaces.EPMRestoreWorkspaceProcessor.FrameAndWorkspaceObjectsDataComparator#findDocumentsToAdd(java.util.Map)
		 */
		@Override
		public Set<ObjectIdentifier> findDocumentsToAdd(Map<ObjectIdentifier, ObjectIdentifier> addingMap) throws WTException {
			// For every frame master still mapped to null, looks up one stored EPMDocument with
			// the same master, iteration and version string; a found id replaces the null, and
			// masters without a match are returned and dropped from the map.
			Set<ObjectIdentifier> unfound = new HashSet<ObjectIdentifier>();
			Iterator it = addingMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<ObjectIdentifier, ObjectIdentifier> entry = (Map.Entry<ObjectIdentifier, ObjectIdentifier>) it.next();
				ObjectIdentifier masterOID = entry.getKey();
				if (entry.getValue() == null) {

					EPMDocumentIterationIdentifier frameDoc = this.holder.frameDocs.get(masterOID);
					StringBuilder sb = new StringBuilder(1000);
					sb.append("SELECT d.id ");
					sb.append(" FROM wt.epm.EPMDocument d ");
					sb.append("WHERE d.mid = :mastersID ");
					// A checked-in frame entry must not resolve to a working copy, so WORKING and
					// PRIVATE_WORKING rows are excluded; a working-copy frame entry accepts any
					// state.
					if (!frameDoc.isWorkingCopy()) {
						// Step 1: Original document should not be in WC
						sb.append("  AND d.checkoutInfo.state <>  '").append(WorkInProgressState.WORKING).append("' ");
						sb.append("  AND d.checkoutInfo.state <>  '").append(WorkInProgressState.PRIVATE_WORKING).append("' ");
					}
					sb.append("    AND d.iterationInfo.identifier.iterationId = :iteration ");
					sb.append("    AND DECODE( ");
					sb.append("            NULL_VALUE(d.oneOffVersionInfo.identifier.oneOffVersionId, '++++'), ");
					sb.append("                '++++', d.versionInfo.identifier.versionId, ");
					sb
							.append("                CONCAT(d.versionInfo.identifier.versionId, CONCAT('-', d.oneOffVersionInfo.identifier.oneOffVersionId)) ");
					sb.append("        ) = :version ");

					Query q = new Query(sb.toString());
					q.setParam("mastersID", frameDoc.getMaster());
					q.setParam("version", frameDoc.getVersion());
					q.setParam("iteration", frameDoc.getIteration());

					// findFirstObject returns only the first id when several rows match.
					Number id = (Number) q.findFirstObject();
					if (id != null) {
						addingMap.put(masterOID, ObjectIdentifier.newObjectIdentifier(docClass, id.longValue()));
					} else {
						unfound.add(masterOID);
						// Entries are dropped through the iterator so the map can shrink while it
						// is walked; the put above only replaces the value of an existing key.
						it.remove();
					}
				}
			}
			return unfound;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see wt.epm.workspaces.EPMRestoreWorkspaceProcessor.FrameAndWorkspaceObjectsDataComparator#adjustExistingList(wt.epm.workspaces.EPMRestoreWorkspaceProcessor.DataHolder,
		 *      wt.epm.workspaces.EPMWorkspace)
		 */
		@Override
		public void adjustExistingList(DataHolder epmDocCompare, EPMWorkspace ws) throws WTException {

			// Replaces this comparator's holder with the given one so the rules below work on it;
			// restoreFrame gives the comparator its own holder.
			this.holder = epmDocCompare;
			adjustExistingList(ws);

		}

		/**
		 * @param ws
		 * @throws WTException
		 */
		private void adjustExistingList(EPMWorkspace ws) throws WTException {
			// All rules only act on documents still kept, so nothing happens when no frame
			// iteration was kept.
			if (!this.holder.existingMaster2doc.isEmpty()) {
				// Cosider several rules to define, which checked out document instances should be
				// substituted with documents from baseline

				// Rule 0: In ws exists Family Table with subst for working copy
				// criteria: In ws we have family table with family members, which can be
				// check-out, but belongs to family table witch was removed from workspace
				// (checked out or new added to ws)
				WorkspaceFamilyDataHolder sftDataHolder = new WorkspaceFamilyDataHolder();
				sftDataHolder.populate(ws, this.holder);

				// Rule 0 needs at least one such family table and some EPMDocument to delete or
				// undo.
				if (!sftDataHolder.isEmpty()
						&& (!this.holder.removeMap.get(REMOVE_TYPE.DELETE).isEmpty() || !this.holder.removeMap.get(REMOVE_TYPE.UNDOCO)
								.isEmpty())) {
					// Returns ids of those family tables that contain a document being deleted or
					// undone; for each, every working-copy or new member is moved out of the kept
					// map, and the table is dropped so Rule 1 does not handle it again.
					Query q = createRule0Query(sftDataHolder.getFamilyIds());
					List ftIds = q.executeList(0);
					for (Object fti : ftIds) {
						Collection<EPMRestoreWorkspaceProcessor.FrameAndWorkspaceObjectsDataComparatorEPMDocuments.FamilyMemberLight> col = sftDataHolder
								.getMembers((Number) fti);
						if (col != null) {
							for (FamilyMemberLight fml : col) {
								if (fml.isSubstitutable()) {
									removeDocFromExistingList(	fml.getDocMasterOID(),
																fml.getDocOID(),
																fml.newInWs,
																fml.docOriginal);
								}
							}
							sftDataHolder.removeFt((Number) fti);
						}
					}
				}
				// Rule 1: In ws exists Family Table with subst for working copy of doc, whith added
				// document to ws
				// criteria: In ws we have family table with family members, which can be
				// check-out, but belongs to family table witch was removed from workspace
				// (checked out or new added to ws)
				if (!sftDataHolder.isEmpty() && !this.holder.addingMaster2doc.isEmpty()) {
					// Returns names of family tables that contain a document to be added that is
					// not itself a member of a workspace family table; a workspace table with the
					// same name then has its substitutable members moved out.
					Query q = createRule1Query(sftDataHolder.getAllMembers());
					List<Object> ftIds = q.executeList(0);
					for (Object fti : ftIds) {
						String sfti = fti.toString();
						Collection<EPMRestoreWorkspaceProcessor.FrameAndWorkspaceObjectsDataComparatorEPMDocuments.FamilyMemberLight> col = sftDataHolder
								.getMembers(sfti);
						if (col != null) {
							for (FamilyMemberLight fml : col) {
								if (fml.isSubstitutable()) {
									removeDocFromExistingList(	fml.getDocMasterOID(),
																fml.getDocOID(),
																fml.newInWs,
																fml.docOriginal);
								}
							}
							sftDataHolder.removeFt(sfti);
						}
					}
				}
				// Rule 2: new standalone "migrated instance" for checked out document, which was
				// removed from WS
				if (!this.holder.existingMaster2doc.isEmpty() && !this.holder.addingMaster2doc.isEmpty()) {

					Query q = createCheckedOutStandalonesAndMigratedInstancesToBeRemovedFromWSQuery(ws);
					List<Object[]> res = q.executeList();

					Set<ObjectIdentifier> substitutableDocOIDs = new HashSet<ObjectIdentifier>(res.size());
					for (Object[] row : res) {
						ObjectIdentifier mOID = new ObjectIdentifier(masterClass, ((Number) row[0]).longValue());
						ObjectIdentifier dOID = new ObjectIdentifier(docClass, ((Number) row[1]).longValue());
						// Rule 2 rows are checked-out kept documents; passing false makes each an
						// UNDOCO and, if still kept, substitutes the iteration from column 2, the
						// one it was derived from.
						this.removeDocFromExistingList(	mOID,
														dOID,
														false,
														(Number) row[2]);
						substitutableDocOIDs.add(dOID);

					}

					// Rule 3: family members of family table which should be excluded from workspace
					if (!this.holder.existingMaster2doc.isEmpty() && !substitutableDocOIDs.isEmpty()) {
						// Checkout family table's family members
						q = createCheckedOutMembersOfFTsToBeRemovedFromWSQuery(ws, substitutableDocOIDs);
						// Rule 3 finds further checked-out kept documents that belong to a family
						// table containing a Rule 2 document, and moves them out the same way.
						res = q.executeList();

						for (Object[] row : res) {
							ObjectIdentifier mOID = new ObjectIdentifier(masterClass, ((Number) row[0]).longValue());
							ObjectIdentifier dOID = new ObjectIdentifier(docClass, ((Number) row[1]).longValue());
							this.removeDocFromExistingList(	mOID,
															dOID,
															false,
															(Number) row[2]);
						}
					}

				}
			}

		}

		/**
		 * @param ftsInWS
		 * @return
		 * @throws QueryException
		 */
		private Query createRule0Query(Collection<Number> ftsInWS) throws QueryException {

			// Documents being undone or deleted, matched through EPMContainedIn against the
			// workspace family table ids collected by populate.
			Collection<ObjectIdentifier> docsToDel = new ArrayList<ObjectIdentifier>();
			docsToDel.addAll(this.holder.removeMap.get(REMOVE_TYPE.UNDOCO));
			docsToDel.addAll(this.holder.removeMap.get(REMOVE_TYPE.DELETE));

			StringBuffer sb = new StringBuffer(2000);
			sb.append("SELECT ws_ci.bid ");
			sb.append("  FROM wt.epm.structure.EPMContainedIn ws_ci ");
			sb.append("WHERE ws_ci.aid in (:toDelete) ");
			sb.append("      AND ws_ci.bid  in (:ftsOfInterest) ");

			Query q = new Query(sb.toString());

			q.setParam("toDelete", docsToDel);
			q.setParam("ftsOfInterest", ftsInWS);
			return q;
		}

		/**
		 * @param allMembersOfWSFamilies
		 * @return
		 * @throws QueryException
		 */
		private Query createRule1Query(Collection<Number> allMembersOfWSFamilies) throws QueryException {
			StringBuffer sb = new StringBuffer(2000);
			// Only the first column, the family table master name, is read by executeList(0) in
			// adjustExistingList.
			sb.append("SELECT add_ftm.name ");
			sb.append("  FROM  ");
			sb.append("       wt.epm.structure.EPMContainedIn add_ci ");
			sb.append("       , wt.epm.familytable.EPMSepFamilyTable add_ft ");
			sb.append("       , wt.epm.familytable.EPMSepFamilyTableMaster add_ftm ");
			sb.append("       , (, add_ci, add_ft) ");

			// checkported doc in added family table
			sb.append("WHERE  add_ft.mid = add_ftm.id ");
			sb.append("       AND add_ci.aid in (:addingDocs) ");
			// where that checkported doc is not in ws family tables
			sb.append("       AND add_ci.aid NOT IN (:allMembersOfWSFamilies) ");

			Query q = new Query(sb.toString());
			q.setParam("addingDocs", this.holder.addingMaster2doc.values());
			q.setParam("allMembersOfWSFamilies", allMembersOfWSFamilies);
			return q;
		}

		private Query createCheckedOutStandalonesAndMigratedInstancesToBeRemovedFromWSQuery(EPMWorkspace ws) throws QueryException {
			// join doc that is already in ws and checked out with migrated doc

			StringBuffer sb = new StringBuffer(2000);
			// Columns are master id, iteration id and derived-from id of each kept working copy
			// whose derived-from iteration is contained in the same family table as a document to
			// be added.
			sb.append("SELECT wsDoc.mid, wsDoc.id, wsDoc.").append(DERIVED_FROM_ID).append(" ");
			sb.append("  FROM  ");
			sb.append("       wt.epm.structure.EPMContainedIn add_ci ");
			sb.append("       , wt.epm.familytable.EPMSepFamilyTable add_ft ");
			sb.append("       , wt.epm.familytable.EPMSepFamilyTableMaster add_ftm ");
			sb.append("       , (, add_ci, add_ft) ");
			sb.append("       , wt.epm.EPMDocument wsDoc ");
			sb.append("       , wt.epm.EPMDocument wsDoc_orig ");
			sb.append("       , (wsDoc_orig, wt.epm.structure.EPMContainedIn wsDoc_orig_ci, add_ft) ");
			sb.append("WHERE wsDoc in (:existingDocs) " );
			sb.append("       AND ( wsDoc.checkoutInfo.state = '").append(WorkInProgressState.WORKING).append("' ");
			sb.append("       OR wsDoc.checkoutInfo.state = '").append(WorkInProgressState.PRIVATE_WORKING).append("' ) ");
			sb.append("       AND add_ci.aid in (:addingDocs) ");
			sb.append("       AND wsDoc_orig.id = wsDoc.").append(DERIVED_FROM_ID).append(" ");
			sb.append("       AND add_ft.mid = add_ftm.id ");
			// exclude case when standalone has the same family table description
			sb.append("       AND ((wsDoc.familyTableStatus = 0 OR wsDoc.familyTableStatus IS NULL) ");
			// or workspace doc belongs to family table which will be removed
			sb.append("               OR EXISTS ( ");
			// Besides standalone working copies, this EXISTS branch accepts working copies that
			// belong to a family table named differently from the added one.
			sb.append("               SELECT 1 FROM (, wt.epm.structure.EPMContainedIn wsDoc_ci, wt.epm.familytable.EPMSepFamilyTable ws_ft), wt.epm.familytable.EPMSepFamilyTableMaster ws_ftm ");
			sb.append("               WHERE ws_ft.mid = ws_ftm.id ");
			sb.append("                     AND  wsDoc_ci.aid = wsDoc.id ");
			sb.append("                     AND  ws_ftm.name <> add_ftm.name)) ");

			Query q = new Query(sb.toString());
			q.setParam("addingDocs", this.holder.addingMaster2doc.values());
			q.setParam("existingDocs", this.holder.existingMaster2doc.values());

			return q;

		}

		private Query createCheckedOutMembersOfFTsToBeRemovedFromWSQuery(	EPMWorkspace ws,
																			Set<ObjectIdentifier> newlyDetectedCheckedOutDocs) throws QueryException {
			StringBuffer sb = new StringBuffer(2000);
			// Same three columns as the Rule 2 query, for kept working copies that are members of
			// a family table containing one of the given documents.
			sb.append("SELECT wsDoc.mid, wsDoc.id, wsDoc.").append(DERIVED_FROM_ID).append(" ");
			sb.append("  FROM  ");
			sb.append("       wt.epm.familytable.EPMSepFamilyTable ws_ft ");
			sb.append("       , wt.epm.structure.EPMContainedIn ws_ci ");
			sb.append("       , wt.epm.EPMDocument wsDoc ");
			sb.append("       , (wsDoc, ws_ci, ws_ft) ");
			sb.append("WHERE " );
			sb.append("       ( wsDoc.checkoutInfo.state = '").append(WorkInProgressState.WORKING).append("' ");
			sb.append("       OR wsDoc.checkoutInfo.state = '").append(WorkInProgressState.PRIVATE_WORKING).append("' ) ");
			sb.append("       AND wsDoc in (:existingDocs) ");
			sb.append("       AND ws_ft.id IN ( ");
			sb.append("               SELECT ci.bid FROM wt.epm.structure.EPMContainedIn ci ");
			sb.append("               WHERE ci.aid in (:removedDocs) )");


			Query q = new Query(sb.toString());
			q.setParam("existingDocs", this.holder.existingMaster2doc.values());
			q.setParam("removedDocs", newlyDetectedCheckedOutDocs);

			return q;
		}

		private static class FamilyMemberLight {
			/**
			 * docOriginal holds the derived-from iteration id that removeDocFromExistingList uses
			 * as the substitute.
			 */
			Number docId, masterId, docOriginal;
			boolean workingCopy, newInWs;

			public FamilyMemberLight(	Number docId,
										Number masterId,
										Number docOriginal,
										boolean workingCopy,
										boolean newInWs) {
				this.docId = docId;
				this.masterId = masterId;
				this.docOriginal = docOriginal;
				this.workingCopy = workingCopy;
				this.newInWs = newInWs;
			}

			public ObjectIdentifier getDocOID() {
				return new ObjectIdentifier(EPMDocument.class, docId.longValue());
			}

			public ObjectIdentifier getDocMasterOID() {
				return new ObjectIdentifier(EPMDocumentMaster.class, masterId.longValue());
			}

			/**
			 * Working copies and new iterations are the only members the family rules move out of
			 * the kept map.
			 */
			public boolean isSubstitutable() {
				return (workingCopy || newInWs);
			}

		}

		private static class WorkspaceFamilyDataHolder {
			/**
			 * Three views of the same tables, id to name, name to id and id to members, which
			 * removeFt keeps in step; populate must run before any other method because it creates
			 * the maps.
			 */
			Map<Number, String> ftId2Name;
			Map<String, Number> ftName2id;
			Map<Number, Collection<FamilyMemberLight>> ft2members;

			/**
			 * Rebuilds the maps on each call; a table name that appears again with another id
			 * replaces the earlier name-to-id entry.
			 */
			public void populate(EPMWorkspace ws, DataHolder holder) throws QueryException {
				this.ftId2Name = new HashMap<Number, String>();
				this.ftName2id = new HashMap<String, Number>();
				this.ft2members = new HashMap<Number, Collection<FamilyMemberLight>>();
				StringBuffer sb = new StringBuffer(2000);
				sb
						.append("SELECT ws_ftm.name, ws_ft.id, wsDoc.id, wsDoc.mid, wsDoc.").append(DERIVED_FROM_ID).append(", wsDoc.checkoutInfo.state, init.id ");
				sb.append("  FROM  ");
				sb.append("       wt.epm.familytable.EPMSepFamilyTable ws_ft ");
				sb.append("       , wt.epm.structure.EPMContainedIn ci ");
				sb.append("       , wt.epm.EPMDocument wsDoc ");
				sb.append("       , (wsDoc, ci, ws_ft) ");
				sb.append("       , wt.epm.familytable.EPMSepFamilyTableMaster ws_ftm ");
				sb.append("       , wt.epm.structure.EPMContainedIn ws_ci ");
				sb.append("       , wt.vc.baseline.BaselineMember no descendants baseline ");
				sb.append("       , +(wt.epm.workspaces.EPMInitialCheckinData init, wt.epm.workspaces.NewObjectDataLink initLink, wsDoc) ");
				sb.append(" WHERE ws_ft.mid = ws_ftm.id ");
				sb.append("       AND (baseline.aid = :wsblID) AND (baseline.bid = ws_ft.id)");
				sb.append("       AND ( ws_ft.checkoutInfo.state = '").append(WorkInProgressState.WORKING).append("' ");
				sb.append("       OR ws_ft.checkoutInfo.state = '").append(WorkInProgressState.PRIVATE_WORKING).append("' ) ");
				sb.append("       AND ws_ci.bid = ws_ft.id ");
				sb.append("       AND ws_ci.aid in (:existing) ");

				Query q = new Query(sb.toString());
				q.setParam("wsblID", ws.getCheckpointReference());
				q.setParam("existing", holder.existingMaster2doc.values());

				List<Object[]> res = q.executeList();

				// Row columns: 0 table master name, 1 table id, 2 member id, 3 member master id, 4
				// derived-from id, 5 member checkout state, 6 initial-check-in data id or null.
				for (Object[] row : res) {
					String ftName = row[0].toString();
					Number ftId = (Number) row[1];
					this.ftId2Name.put(ftId, ftName);
					this.ftName2id.put(ftName, ftId);
					FamilyMemberLight fml = new FamilyMemberLight((Number) row[2],
																	(Number) row[3],
																	(Number) row[4],
																	WorkInProgressHelper.isWorkingCopy(WorkInProgressState.toWorkInProgressState(row[5].toString())),
																	row[6] != null);

					Collection<FamilyMemberLight> col = this.ft2members.get(ftId);
					if (col == null) {
						col = new ArrayList<FamilyMemberLight>();
						this.ft2members.put(ftId, col);
					}
					col.add(fml);
				}

			}

			/**
			 * Returns the derived-from iterations of a table's members as EPMDocument identifiers,
			 * or an empty set for an unknown id.
			 */
			public Collection<ObjectIdentifier> getSubstitutes(Number ftId) {
				Collection<FamilyMemberLight> col = this.ft2members.get(ftId);
				Collection<ObjectIdentifier> ret = Collections.emptySet();
				if (col != null) {
					ret = new HashSet<ObjectIdentifier>(col.size());
					for (FamilyMemberLight fml : col) {
						ret.add(new ObjectIdentifier(EPMDocument.class, fml.docOriginal.longValue()));
					}
				} else {
					ret = Collections.emptySet();
				}
				return ret;
			}

			/**
			 * Empty when no table is left, either because none was found or because removeFt
			 * dropped them all.
			 */
			public boolean isEmpty() {
				return this.ftId2Name.isEmpty();
			}

			public Collection<Number> getFamilyIds() {
				return this.ftId2Name.keySet();
			}

			public Collection<String> getFamilyNames() {
				return this.ftName2id.keySet();
			}

			public Collection<ObjectIdentifier> getSubstitutes(String ftName) {
				return getSubstitutes(this.ftName2id.get(ftName));
			}

			/**
			 * An unknown id gives a null name, and the three removes then find no entry.
			 */
			public void removeFt(Number ftId) {
				String ftName = this.ftId2Name.get(ftId);
				this.ftName2id.remove(ftName);
				this.ft2members.remove(ftId);
				this.ftId2Name.remove(ftId);
			}

			/**
			 * The name is resolved through ftName2id; an unknown name ends in removeFt(null).
			 */
			public void removeFt(String ftName) {
				removeFt(this.ftName2id.get(ftName));
			}

			public Collection<FamilyMemberLight> getMembers(Number ftId) {
				return this.ft2members.get(ftId);
			}

			public Collection<FamilyMemberLight> getMembers(String ftName) {
				return getMembers(this.ftName2id.get(ftName));
			}

			/**
			 * Member iteration ids of every remaining table, used by the Rule 1 query to leave out
			 * added documents that are already family members.
			 */
			public Collection<Number> getAllMembers() {
				Collection<Number> ret = new ArrayList<Number>();
				for (Collection<FamilyMemberLight> col : this.ft2members.values()) {
					for (FamilyMemberLight fml : col) {
						ret.add(fml.docId);
					}
				}
				return ret;
			}

		}

	}

	/**
	 * Uses the same baseline and resolution queries as the EPMDocument comparator, run over
	 * WTPart, and makes no family table adjustment.
	 */
	private static class FrameAndWorkspaceObjectsDataComparatorWTPart extends FrameAndWorkspaceObjectsDataComparator {

		public FrameAndWorkspaceObjectsDataComparatorWTPart(Class docType,
															Class masterType,
															EPMDocumentIterationIdentifierCollection docsToAdd) {
			super(docType, masterType, docsToAdd);
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see wt.epm.workspaces.EPMRestoreWorkspaceProcessor.FrameAndWorkspaceObjectsDataComparator#adjustExistingList(wt.epm.workspaces.EPMRestoreWorkspaceProcessor.DataHolder,
		 *      wt.epm.workspaces.EPMWorkspace)
		 */
		@Override
		public void adjustExistingList(DataHolder epmDocCompare, EPMWorkspace ws) throws WTException {
			// Nothing to adjust for parts
		}

		/**
		 * @param ws
		 * @return
		 * @throws QueryException
		 */
		@Override
		protected Query createInitialQuery(EPMWorkspace ws) throws QueryException {
			StringBuffer sb;
			// With an empty frame the constant 2 in column 1 puts every WTPart in the workspace up
			// for removal.
			if (this.holder.frameDocs.isEmpty()) {
				sb = new StringBuffer("SELECT d.id, ");
				sb.append("       2, ");
				sb.append("       d.mid, ");
				sb.append("       d.versionInfo.identifier.versionId, ");
				sb.append("       d.iterationInfo.identifier.iterationId, ");
				sb.append("       d.checkoutInfo.state, ");
				sb.append("       init.id   ");
				sb.append("FROM wt.vc.baseline.BaselineMember no descendants b, ");
				sb.append("         wt.part.WTPart d, ");
				sb.append("      +(wt.epm.workspaces.EPMInitialCheckinData init, wt.epm.workspaces.NewObjectDataLink initLink, d)  ");
				sb.append("WHERE (b.aid = :wsblID) and (d.id=b.bid)");

			} else {
				sb = new StringBuffer("SELECT d.id, ");
				sb.append("       (select 1 where d.mid in (:mastersID)) inWS, ");
				sb.append("       d.mid, ");
				sb.append("       DECODE(");
				sb.append("              NULL_VALUE(d.oneOffVersionInfo.identifier.oneOffVersionId, '++++'), ");
				sb.append("                '++++', d.versionInfo.identifier.versionId, ");
				sb
						.append("                        CONCAT(d.versionInfo.identifier.versionId, CONCAT('-', d.oneOffVersionInfo.identifier.oneOffVersionId)) ");
				sb.append("        ), ");
				sb.append("       d.iterationInfo.identifier.iterationId, ");
				sb.append("       d.checkoutInfo.state, ");
				sb.append("       init.id    ");
				sb.append("FROM wt.vc.baseline.BaselineMember no descendants b, ");
				sb.append("        wt.part.WTPart d, ");
				sb.append("       +(wt.epm.workspaces.EPMInitialCheckinData init, wt.epm.workspaces.NewObjectDataLink initLink, d)  ");
				sb.append("WHERE (b.aid = :wsblID) and (d.id=b.bid)");
			}
			Query q = new Query(sb.toString());
			q.setParam("wsblID", ws.getCheckpointReference());
			if (!this.holder.frameDocs.isEmpty()) {
				q.setParam("mastersID", this.holder.frameDocs.getMasterIDs());
			}
			return q;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see wt.epm.workspaces.EPMRestoreWorkspaceProcessor.FrameAndWorkspaceObjectsDataComparator#findDocumentsToAdd(java.util.Map)
		 */
		@Override
		public Set<ObjectIdentifier> findDocumentsToAdd(Map<ObjectIdentifier, ObjectIdentifier> addingMap) throws WTException {
			// Resolves null frame masters to WTPart iterations the same way the EPMDocument
			// version does, returning the masters without a match.
			Set<ObjectIdentifier> unfound = new HashSet<ObjectIdentifier>();
			Iterator it = addingMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<ObjectIdentifier, ObjectIdentifier> entry = (Map.Entry<ObjectIdentifier, ObjectIdentifier>) it.next();
				ObjectIdentifier masterOID = entry.getKey();
				if (entry.getValue() == null) {

					EPMDocumentIterationIdentifier frameDoc = this.holder.frameDocs.get(masterOID);
					StringBuilder sb = new StringBuilder(1000);
					sb.append("SELECT d.id ");
					sb.append(" FROM wt.part.WTPart d ");
					sb.append("WHERE d.mid = :mastersID ");
					// As in the EPMDocument version, both WORKING and PRIVATE_WORKING are
					// excluded here.
					if (!frameDoc.isWorkingCopy()) {
						// Step 1: Original document should not be in WC
						sb.append("  AND d.checkoutInfo.state <>  '").append(WorkInProgressState.WORKING).append("' ");
						sb.append("  AND d.checkoutInfo.state <>  '").append(WorkInProgressState.PRIVATE_WORKING).append("' ");
					}
					sb.append("    AND d.iterationInfo.identifier.iterationId = :iteration ");
					sb.append("    AND DECODE( ");
					sb.append("            NULL_VALUE(d.oneOffVersionInfo.identifier.oneOffVersionId, '++++'), ");
					sb.append("                '++++', d.versionInfo.identifier.versionId, ");
					sb
							.append("                CONCAT(d.versionInfo.identifier.versionId, CONCAT('-', d.oneOffVersionInfo.identifier.oneOffVersionId)) ");
					sb.append("        ) = :version ");

					Query q = new Query(sb.toString());
					q.setParam("mastersID", frameDoc.getMaster());
					q.setParam("version", frameDoc.getVersion());
					q.setParam("iteration", frameDoc.getIteration());

					Number id = (Number) q.findFirstObject();
					if (id != null) {
						addingMap.put(masterOID, ObjectIdentifier.newObjectIdentifier(docClass, id.longValue()));
					} else {
						unfound.add(masterOID);
						it.remove();
					}
				}
			}
			return unfound;
		}

		/**
		 * @param row
		 * @return
		 */
		@Override
		protected boolean isNeedToCheckIterationIteration(Object[] row) {
					// original frame doc should be in workspace and should have expected iteration and id
			return row[1] != null && ((Number) row[1]).longValue() != 2;
		}

	}

	private static class DataHolder {

		/**
		 * One set per REMOVE_TYPE exists from construction on, so get(type) never returns null.
		 */
		Map<REMOVE_TYPE, Set<ObjectIdentifier>> removeMap;
		/**
		 * Frame master to the iteration to add; a null value means the master is not yet resolved.
		 */
		Map<ObjectIdentifier, ObjectIdentifier> addingMaster2doc;
		/**
		 * Frame master to the workspace iteration that stays in the workspace.
		 */
		Map<ObjectIdentifier, ObjectIdentifier> existingMaster2doc;

		EPMDocumentIterationIdentifierCollection frameDocs;

		public DataHolder(EPMDocumentIterationIdentifierCollection docsToAdd) {
			this.frameDocs = docsToAdd;

			this.removeMap = new HashMap<REMOVE_TYPE, Set<ObjectIdentifier>>(REMOVE_TYPE.values().length);
			for (REMOVE_TYPE type : REMOVE_TYPE.values()) {
				Set<ObjectIdentifier> set = new HashSet<ObjectIdentifier>();
				this.removeMap.put(type, set);
			}

			this.addingMaster2doc = new HashMap<ObjectIdentifier, ObjectIdentifier>(docsToAdd.size());
			this.existingMaster2doc = new HashMap<ObjectIdentifier, ObjectIdentifier>(docsToAdd.size());
			// Every frame master starts in addingMaster2doc with a null value until it is matched
			// or resolved.
			for (ObjectIdentifier oid : docsToAdd.getMastersOids()) {
				this.addingMaster2doc.put(	oid,
											null);
			}
		}
	}

}
