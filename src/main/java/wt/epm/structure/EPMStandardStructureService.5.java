package wt.epm.structure;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.doc.DocumentMaster;
import wt.enterprise.CopyObjectInfo;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMApplicationType;
import wt.epm.EPMContextHelper;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentHelper;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableCell;
import wt.epm.familytable.EPMFamilyTableCellContainedInLink;
import wt.epm.familytable.EPMFamilyTableCellDependency;
import wt.epm.familytable.EPMNewIterationDataContainer;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.listeners.EPMEventServiceHelper;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.BinaryLink;
import wt.fc.BinaryLinkUtilities;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectSetVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.SequencePool;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;

/**
 * Service for EPM structure links: creates derived-representation rules, copies family-table
 * contained-in links, runs the navigate and expand calls, and validates contained-in links before
 * store and modify.
 */
public class EPMStandardStructureService extends StandardManager implements EPMStructureService, EPMSrvStructureService, Serializable {

	private static SequencePool epmLinkIDPool;

	private static SequencePool epmDerivedRepRuleIDPool;

	private static final EPMLogger logger;

	
	/**
	 * The error names both documents, so the conflict can be shown against either one.
	 */
	private void createContainerMismatchError(EPMDocument document, EPMDocument baseDocument, String sMessage, Collection errors) {
		WTCollection objects = new WTHashSet();
		objects.add(document);
		objects.add(baseDocument);
		errors.add(new EPMErrorElement(objects, new WTMessage("wt.epm.util.EPMResource", sMessage,
				new Object[] { document.getDisplayIdentity(), baseDocument.getDisplayIdentity() })));
	}

	/**
	 * Replaces each copy held in the CopyObjectInfo entries with its refreshed instance, matched
	 * by object identifier. Copies missing from the refreshed collection are left as they were.
	 */
	private void refreshCopyObjects(WTCollection wtcollection, Collection<CopyObjectInfo> collection) throws WTException {
		wtcollection = CollectionsHelper.manager.refresh(wtcollection);
		Map hashmap = new HashMap();
		for (Iterator iLoop = wtcollection.persistableIterator(); iLoop.hasNext();) {
			RevisionControlled revisioncontrolled = (RevisionControlled) iLoop.next();
			hashmap.put(PersistenceHelper.getObjectIdentifier(revisioncontrolled), revisioncontrolled);
		}
		try {
			for (Iterator<CopyObjectInfo> jLoop = collection.iterator(); jLoop.hasNext();) {
				CopyObjectInfo copyobjectinfo = (CopyObjectInfo) jLoop.next();
				ObjectIdentifier objectidentifier = PersistenceHelper.getObjectIdentifier(copyobjectinfo.getCopy());
				if (hashmap.containsKey(objectidentifier))
					copyobjectinfo.setCopy((RevisionControlled)hashmap.get(objectidentifier));
			}
		} catch (WTPropertyVetoException wtpropertyvetoexception) {
			throw new WTException(wtpropertyvetoexception);
		}
	}

	@Override
	public WTCollection createEPMDerivedRepRules(WTValuedMap map) throws WTException {
		if (logger.isTraceEnabled())
			logger.trace("Entering createEPMDerivedRepRules with source2Images = " + map);
		WTHashSet epmDocuments = new WTHashSet();
		if (map == null || map.isEmpty())
			return epmDocuments;
		// Keys are source documents and values are their target images. An empty or null map
		// returns an empty set without any checks.
		WTSet sourcesEPMDocuments = map.wtKeySet();
		WTCollection wtcollection1 = map.wtValues();
		Collection collection = new ArrayList();
		WTCollection wtcollection2 = new WTHashSet();
		EPMDocument epmdocument = null;
		for (Iterator iLoop = sourcesEPMDocuments.persistableIterator(); iLoop.hasNext();) {
			epmdocument = (EPMDocument) iLoop.next();
			// Sources that are checked out or sit in a personal cabinet are collected and reported
			// together as error 332.
			if (WorkInProgressHelper.isCheckedOut(epmdocument) || FolderHelper.inPersonalCabinet((CabinetBased) epmdocument))
				wtcollection2.add(epmdocument);
		}
		if (!wtcollection2.isEmpty()) {
			ArrayList arraylist = new ArrayList(wtcollection2.size());
			for (Iterator iLoop = wtcollection2.persistableIterator(); iLoop.hasNext();) {
				epmdocument = (EPMDocument) iLoop.next();
				arraylist.add(epmdocument.getDisplayIdentity().toString());
			}
			Object aobj[] = { arraylist };
			WTMessage wtmessage = new WTMessage("wt.epm.util.EPMResource", "332", aobj);
			collection.add(new EPMErrorElement(sourcesEPMDocuments, wtmessage));
		}
		WTCollection wtcollection3 = new WTHashSet();
		EPMDocument epmdocument1 = null;
		for (Iterator iLoop = wtcollection1.persistableIterator(); iLoop.hasNext();) {
			epmdocument1 = (EPMDocument) iLoop.next();
			// The continue keeps out targets that are checked out or in a personal cabinet. Every
			// other target is collected and reported as error 333, so each target must be checked
			// out or personal.
			if (WorkInProgressHelper.isCheckedOut(epmdocument1) || FolderHelper.inPersonalCabinet((CabinetBased) epmdocument1))
				continue;
			wtcollection3.add(epmdocument1);
		}

		if (!wtcollection3.isEmpty()) {
			ArrayList obj1 = new ArrayList(wtcollection2.size());
			for (Iterator iLoop = wtcollection3.persistableIterator(); iLoop.hasNext();) {
				epmdocument1 = (EPMDocument) iLoop.next();
				obj1.add(epmdocument1.getDisplayIdentity().toString());
			}
			Object aobj[] = { obj1 };
			WTMessage wtmessage = new WTMessage("wt.epm.util.EPMResource", "333", aobj);
			collection.add(new EPMErrorElement(wtcollection1, wtmessage));
		}
		// Targets that already record a build history are collected. Together with the rule lookup
		// below, this reports error 334 for any target that is already derived.
		WTCollection localRelatedHist = (WTCollection) EPMSrvStructureHelper.service.expand(wtcollection1, EPMDerivedRepHistory.class, "builtBy", null, new NavigateCollectors.Links(new WTHashSet()));
		WTHashSet err = new WTHashSet();
		if (localRelatedHist.size() > 0) {
			for (Iterator iLoop = localRelatedHist.persistableIterator(); iLoop.hasNext();) {
				EPMDerivedRepHistory epmderivedrepcollection = (EPMDerivedRepHistory) iLoop.next();
				EPMDocument epmdocument2 = epmderivedrepcollection.getBuilt();
				err.add(epmdocument2);
			}

		}
		// The targets must not already be built by an existing rule either.
		localRelatedHist = (WTCollection) EPMSrvStructureHelper.service.expand(wtcollection1, EPMDerivedRepRule.class, "buildSource", null, new NavigateCollectors.Links(new WTHashSet()));
		if (localRelatedHist.size() > 0) {
			for (Iterator iLoop = localRelatedHist.persistableIterator(); iLoop.hasNext();) {
				EPMDerivedRepRule epmdocument2 = (EPMDerivedRepRule) iLoop.next();
				err.add(epmdocument2.getBuildTarget());
			}

		}
		if (!err.isEmpty()) {
			ArrayList obj1 = new ArrayList(err.size());
			for (Iterator iLoop = err.persistableIterator(); iLoop.hasNext();) {
				epmdocument1 = (EPMDocument) iLoop.next();
				obj1.add(epmdocument1.getDisplayIdentity().toString());
			}
			Object aobj[] = { obj1 };
			WTMessage wtmessage = new WTMessage("wt.epm.util.EPMResource", "334", aobj);
			collection.add(new EPMErrorElement(wtcollection1, wtmessage));
		}
		// All three checks run before anything is thrown, so one exception lists every rejected
		// document.
		if (!collection.isEmpty())
			throw new EPMNonOverrideableConflictException(collection);
		
		// Access is checked only after the conflict checks pass. Sources need only READ, and
		// targets need MODIFY because their derived flag may be set.
		AccessControlHelper.manager.checkAccess(sourcesEPMDocuments, AccessPermission.READ);
		AccessControlHelper.manager.checkAccess(wtcollection1, AccessPermission.MODIFY);
		
		WTHashSet hashset3 = new WTHashSet();
		EPMDerivedRepRule epmderivedreprule = null;
		EPMDerivedRepHistory epmderivedrephistory = null;
		Transaction transaction = null;
		for (Iterator iLoop = map.wtKeySet().persistableIterator(); iLoop.hasNext();) {
			epmdocument1 = (EPMDocument) iLoop.next();
			EPMDocument epmdocument3 = (EPMDocument) map.getPersistable(epmdocument1);
			// Pairs with a null source or target are skipped and create no rule.
			if (epmdocument1 != null && epmdocument3 != null) {
				epmderivedreprule = EPMDerivedRepRule.newEPMDerivedRepRule(epmdocument1, epmdocument3, true);
				try {
					// The rule and its history share this unique ID, which is drawn from the rule
					// pool, so the history can be matched to the rule that produced it.
					epmderivedreprule.setUniqueID(new Long(epmDerivedRepRuleIDPool.next()));
				} catch (WTPropertyVetoException wtpropertyvetoexception) {
					throw new WTException(wtpropertyvetoexception);
				}
				// The history records the source's CAD name as it is at creation time.
				epmderivedrephistory = EPMDerivedRepHistory.newEPMDerivedRepHistory(epmdocument1, epmdocument3, epmderivedreprule.getUniqueID(), true, epmdocument1.getCADName());
				epmDocuments.add(epmderivedreprule);
				epmDocuments.add(epmderivedrephistory);
				// Only targets not yet marked derived are updated. The others need no write.
				if (!epmdocument3.isDerived()) {
					try {
						epmdocument3.setDerived(true);
					} catch (WTPropertyVetoException wtpropertyvetoexception) {
						throw new WTException(wtpropertyvetoexception);
					}
					hashset3.add(epmdocument3);
				}
			}
		}
		// New rules and histories are inserted and the changed targets updated in one transaction.
		// The reference is nulled after commit, so the finally block rolls back only when an
		// exception left the transaction open.
		try {
			transaction = new Transaction();
			transaction.start();
			if (epmDocuments.size() > 0)
				PersistenceServerHelper.manager.insert(epmDocuments);
			if (!hashset3.isEmpty())
				PersistenceServerHelper.manager.update(hashset3);
			transaction.commit();
			transaction = null;
		} finally {
			if (transaction != null)
				transaction.rollback();
		}
		if (logger.isDebugEnabled())
			logger.debug("newRulesAndHistories = " + epmDocuments);
		return epmDocuments;
	}
	
	/**
	 * Returns assemblies touched by annotated member links. Links match when a copy is the parent
	 * (role A) or when the master of a copy is the child (role B).
	 */
	private Set<Persistable> getAssembliesWithAnnotatedMemberLink(WTCollection copyEPMDocuments) throws WTException {
		WTKeyedMap mapSourceMaster2CopyDoc = new WTKeyedHashMap();
		for (Iterator iLoop = copyEPMDocuments.persistableIterator(); iLoop.hasNext();) {
			EPMDocument doc = (EPMDocument) iLoop.next();
			// Keyed by master, so when two copies share a master, the later copy replaces the
			// earlier one.
			mapSourceMaster2CopyDoc.put(doc.getMaster(), doc);
		}

		Set<Persistable> assemblyAfCopyObjects = new HashSet<>();
		try {
			QuerySpec qs = new QuerySpec(EPMMemberLink.class);
			qs.appendWhere(new SearchCondition(EPMMemberLink.class, "annotated", "TRUE"), new int[] { 0 });
			qs.appendAnd();
			qs.appendOpenParen();
			qs.appendWhere(
					EPMQueryHelper.buildExpression(EPMMemberLink.class, "roleAObjectRef.key.id",
							EPMQueryHelper.extractIds(copyEPMDocuments)), new int[] { 0 });
			qs.appendOr();
			qs.appendWhere(
					EPMQueryHelper.buildExpression(EPMMemberLink.class, "roleBObjectRef.key.id",
							EPMQueryHelper.extractIds(mapSourceMaster2CopyDoc.wtKeySet())), new int[] { 0 });
			qs.appendCloseParen();
			QueryResult result = PersistenceHelper.manager.find(qs);
			while (result.hasMoreElements()) {
				EPMMemberLink link = (EPMMemberLink) result.nextElement();
				EPMDocumentMaster master = (EPMDocumentMaster) link.getRoleBObject();
				Persistable aRole = link.getRoleAObject();
				Persistable cpAssemblyDoc = (Persistable) mapSourceMaster2CopyDoc.get(master);
				// When the child master has a copy, the copy is collected. Otherwise the parent is
				// collected. A parent that is itself a copy is also added.
				if (cpAssemblyDoc != null)
					assemblyAfCopyObjects.add(cpAssemblyDoc);
				else
					assemblyAfCopyObjects.add(aRole);
				if (mapSourceMaster2CopyDoc.containsValue(aRole))
					assemblyAfCopyObjects.add(aRole);
				if (logger.isTraceEnabled())
					logger.trace("annotated member link : " + link);
			}
		} catch (QueryException qe) {
			throw new WTException(qe);
		}
		return assemblyAfCopyObjects;
	}

	@Override
	public QueryResult expand(QueryResult qr, Class linkClass, String role, QuerySpec spec) throws WTException {
		// The last argument is true here and in the other expand methods, and false in navigate.
		List links = (List) EPMNavigateUtility.navigate(new WTArrayList(qr.getObjectVectorIfc().getVector()), new Relationship(linkClass, role), spec,
				(new NavigateCollectors.LinksObjects(new ArrayList())), true);
		// Each row holds two entries: the link and the object at the requested role.
		Vector results = new Vector(links.size());
		for (Iterator iLoop = links.iterator(); iLoop.hasNext();) {
			BinaryLink binarylink = (BinaryLink) iLoop.next();
			results.add((Persistable[]) new Persistable[] { 
				binarylink, (Persistable) BinaryLinkUtilities.getRoleObject(binarylink, role) 
			});
		}

		return new QueryResult(new ObjectSetVector(results));
	}

	@Override
	public QueryResult expand(QueryResult qr, Class linkClass, String role, QuerySpec spec, boolean bInclWIPIteration) throws WTException {
		return (QueryResult) EPMNavigateUtility.navigate(new WTArrayList(qr.getObjectVectorIfc().getVector()), new Relationship(linkClass, role), spec,
				new EPMNavigateUtility.QueryResultProcessor(bInclWIPIteration), true);
	}
	
	
	// Copies a contained-in link onto the given family table and document, together with its family table cells.
    @Override
	public EPMContainedIn copyContainedInLink(EPMContainedIn displacedLink, EPMDocument copiedOfDisplacedEPMDocument,EPMFamilyTable copiedFamilyTable) throws WTException {

		// The contained-in link and all its cells are copied in one transaction. Cells are
		// re-created against the copied link, not the displaced one.
		Transaction transaction = null;
		try {
			transaction = new Transaction();
			transaction.start();
			EPMContainedIn localExistingLink = (EPMContainedIn) PersistenceServerHelper.manager.copyLink(displacedLink, copiedFamilyTable,
					"containedIn", copiedOfDisplacedEPMDocument);

			QueryResult qr = PersistenceHelper.manager.navigate(displacedLink, "cell",
					EPMFamilyTableCellContainedInLink.class, true);
			EPMFamilyTableCellDependency copyCellDepLink;
			EPMFamilyTableCell cellCopy;
			EPMFamilyTableCell oldCell;
			while (qr.hasMoreElements()) {
				oldCell = (EPMFamilyTableCell) qr.nextElement();
				cellCopy = null;
				if (oldCell instanceof EPMFamilyTableCellDependency) {
					EPMFamilyTableCellDependency oldCellDependency = (EPMFamilyTableCellDependency) oldCell;
					// Dependency cells keep their unique ID, suppressed flag and child name. Plain
					// cells carry over only inherited, defined-here and column.
					copyCellDepLink = EPMFamilyTableCellDependency.newEPMFamilyTableCellDependency(oldCellDependency.isInherited(), 
							oldCellDependency.isDefinedHere(), oldCell.getColumn(), localExistingLink);
					try {
						copyCellDepLink.setUniqueId(oldCellDependency.getUniqueId());
						copyCellDepLink.setSuppressed(oldCellDependency.isSuppressed());
						copyCellDepLink.setChildName(oldCellDependency.getChildName());	
						cellCopy=copyCellDepLink;
					}catch (WTPropertyVetoException wtpropertyvetoexception) {
						throw new WTException(wtpropertyvetoexception);
					}
				} else {
					cellCopy = EPMFamilyTableCell.newEPMFamilyTableCell(oldCell.isInherited(), 
							oldCell.isDefinedHere(), oldCell.getColumn(), localExistingLink);
				}
				EPMFamilyTableCell savedCell = (EPMFamilyTableCell) PersistenceHelper.manager.save(cellCopy);
			}

			EPMContainedIn savedLink = (EPMContainedIn) PersistenceHelper.manager.save(localExistingLink);
			transaction.commit();
			transaction = null;
			return savedLink;

		} finally {
			if (transaction != null)
				transaction.rollback();
		}
	}

	@Override
	public Object navigate(WTCollection paramWTCollection, Class paramClass, String paramString, QuerySpec paramQuerySpec,
			NavigateResultProcessor paramNavigateResultProcessor) throws WTException {
		return EPMNavigateUtility.navigate(paramWTCollection, new Relationship(paramClass, paramString), paramQuerySpec,
				paramNavigateResultProcessor, false);
	}

	@Override
	public Object expand(WTCollection paramWTCollection, Class paramClass, String paramString, QuerySpec paramQuerySpec,
			NavigateResultProcessor paramNavigateResultProcessor) throws WTException {
		return EPMNavigateUtility.navigate(paramWTCollection, new Relationship(paramClass, paramString), paramQuerySpec,
				paramNavigateResultProcessor, true);
	}

	public static long getNextEPMLinkSequence() throws WTException {
		return epmLinkIDPool.next();
	}

	protected void validatePreStore(WTCollection wtcollection) throws WTException {
		// The two arrays are parallel. Index j holds the document (role A) and the family table
		// (role B) of the same link.
		ObjectIdentifier aobjectidentifier[] = new ObjectIdentifier[wtcollection.size()];
		ObjectIdentifier aobjectidentifier1[] = new ObjectIdentifier[wtcollection.size()];
		Iterator iterator = wtcollection.persistableIterator();

		EPMContainedIn epmcontainedin = null;
		for (int j = 0; iterator.hasNext(); j++) {
			epmcontainedin = (EPMContainedIn) iterator.next();
			aobjectidentifier[j] = (ObjectIdentifier) epmcontainedin.getRoleAObjectId();
			aobjectidentifier1[j] = (ObjectIdentifier) epmcontainedin.getRoleBObjectId();
		}

		// Under the Intralink gateway, the document is prepared for modification first. If that
		// throws, its family table is prepared instead.
		if (EPMApplicationType.toEPMApplicationType("PROINTRALINKGATEWAY").equals(EPMContextHelper.getApplication())) {
			for (int i = 0; i < aobjectidentifier.length; i++) {
				EPMDocument epmdocument = (EPMDocument) PersistenceHelper.manager.refresh(aobjectidentifier[i]);
				EPMSepFamilyTable saturn10familytable = (EPMSepFamilyTable) PersistenceHelper.manager.refresh(aobjectidentifier1[i]);
				try {
					PersistenceHelper.manager.prepareForModification(epmdocument);
				} catch (WTException wtexception) {
					PersistenceHelper.manager.prepareForModification(saturn10familytable);
				}
			}
		} else if (!EPMWorkspaceHelper.isNonlatestCheckoutInProgress()) {

			// Not checked while an import restore is running.
			if (MethodContext.getContext() == null || MethodContext.getContext().get("ixb_restore_context_key") == null) {
				WTArrayList wtarraylist = new WTArrayList(Arrays.asList(aobjectidentifier));
				// Outside the gateway, only the role-A documents are prepared. This is skipped
				// while a non-latest checkout is in progress.
				PersistenceHelper.manager.prepareForModification(wtarraylist);
			}
		}
	}

	/**
	 * Prepares the role-B objects of the modified links for modification. The whole check is
	 * skipped during a sandbox checkout.
	 */
	protected void validatePreModify(WTCollection wtcollection) throws WTException {
		if (!EPMEventServiceHelper.isSandboxCheckoutInProgress()) {
			WTCollection wtcollection1 = new WTHashSet();
			Iterator iterator = wtcollection.persistableIterator();
			EPMContainedIn epmcontainedin = null;

			for (int i = 0; iterator.hasNext(); i++) {
				epmcontainedin = (EPMContainedIn) iterator.next();
				wtcollection1.add((ObjectIdentifier) epmcontainedin.getRoleBObjectId());
			}

			PersistenceHelper.manager.prepareForModification(wtcollection1);
		}
	}

	protected void validateMasterDelete(DocumentMaster documentmaster) throws WTException {
		try {
			String s = WTProperties.getLocalProperties().getProperty("wt.epm.validate.delete");
			// A missing property yields a null string, and Boolean reads null as false.
			Boolean boolean1 = new Boolean(s);

			if ((boolean1).booleanValue()) {
				return;
			}
		} catch (Exception exception) {
			throw new WTException(exception);
		}
	}

	/**
	 * During a sandbox checkout, sandbox checkin or family revise this check is skipped. Otherwise
	 * any new workspace object that is a derived-from source and not checked out raises
	 * non-overridable error 175 with message 63.
	 */
	private void processNewVersionEvent(WTCollection wtcollection) throws WTException {
		if (!EPMEventServiceHelper.isSandboxCheckoutInProgress() && !EPMDocumentHelper.isEPMFamilyReviseInProgress()
				&& !EPMEventServiceHelper.isSandboxCheckinInProgress()) {
			WTValuedMap wtvaluedmap = WorkInProgressHelper.service.derivedFroms(wtcollection);
			WTSet wtset = EPMWorkspaceHelper.manager.getNewObjects(wtvaluedmap.wtValues());
			if (wtset != null && !wtset.isEmpty()) {
				wtset.removeAll(WorkInProgressHelper.getCheckedOut(wtset));
				if (!wtset.isEmpty()) {
					EPMNonoverridableConflicts nonoverridableconflicts = new EPMNonoverridableConflicts(EPMResource.class.getName(),
							"175", WTException.class);
					nonoverridableconflicts.addErrors(wtset, new WTMessage(EPMResource.class.getName(),
							"63", null));
					nonoverridableconflicts.throwException();
				}
			}
		}
	}

	/**
	 * Null or empty input returns at once. MethodContext.getContext() is dereferenced without a
	 * null check, so a method context must exist.
	 */
	private void processNewIterationFamilyTableEvent(WTCollection iterations) throws WTException {
		if (iterations == null || iterations.size() <= 0) {
			return;
		}
		WTValuedMap newIterationSource2Target = WorkInProgressHelper.service.derivedFroms(iterations);

		if (!newIterationSource2Target.isEmpty())
			newIterationSource2Target.wtValues().inflate(); // preload the source documents

		EPMNewIterationDataContainer containerRequiresCreate = null;
		EPMNewIterationDataContainer containerRequiresCopy = null;
		// A container already on the method context stack takes the new targets; documents it
		// rejects go to a separate container that copies their family tables.
		Stack containerStack = (Stack) MethodContext.getContext().get(EPMNewIterationDataContainer.class);
		EPMNewIterationDataContainer currentContainer = null;
		if (containerStack != null && containerStack.size() > 0) currentContainer = (EPMNewIterationDataContainer) containerStack.peek();

		// With no container on the stack, one container is built over all new targets, and no
		// family-table copy runs.
		if (currentContainer == null) {
			containerRequiresCreate = new EPMNewIterationDataContainer(newIterationSource2Target.wtValues(), null, -1);

			for (Iterator iter = newIterationSource2Target.entrySet().iterator(); iter.hasNext(); ) {
				WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
				EPMDocument source = (EPMDocument) entry.getKeyAsPersistable();
				EPMDocument target = (EPMDocument) entry.getValueAsPersistable();
				containerRequiresCreate.setTargetDocument(target, source);
			}
		} else {
			for (Iterator iter = iterations.persistableIterator(); iter.hasNext(); ) {
				EPMDocument source = (EPMDocument) iter.next();
				EPMDocument target = (EPMDocument) newIterationSource2Target.getPersistable(source);
				try {
					currentContainer.setTargetDocument(target, source);
				} catch (WTException wte) {
					if (containerRequiresCopy == null) {
						containerRequiresCopy = new EPMNewIterationDataContainer(null, null, -1);
					}
					containerRequiresCopy.addDocument(target);
					containerRequiresCopy.setTargetDocument(target, source);
				}
			}
		}
		// The copy runs only when at least one target was rejected and the container reports that
		// family tables or variant links need copying.
		if (containerRequiresCopy != null && containerRequiresCopy.isNeedToCopyFamilyTablesOrVariantLinks()) {
			containerRequiresCopy.copyFamilyTablesWithVariantLinks();
		}
	}
}
