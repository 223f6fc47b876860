/*
 * Validates and maintains EPM document structure and build relationships around sandbox check-in,
 * undo checkout and data sharing. Check-in validation traces dependencies, rejects dependents and
 * derived images left outside the set, then scans build histories and build rules from both the
 * built and the building side; each scan throws on a violation, so the first failing check stops
 * the operation. Sharing events are grouped by target container into version and iteration shares.
 * They are resolved against workspace checkpoint baselines, then either raised as conflicts or
 * removed from those checkpoints. Other helpers create, filter, delete and cache build-rule
 * association links and notify the build service, and several entry points switch access
 * enforcement off while they run and restore it in finally blocks.
 */
package wt.epm.structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.build.BuildHistory;
import wt.build.BuildRule;
import wt.build.BuildServiceEvent;
import wt.build.BuildSource;
import wt.build.BuildTarget;
import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ConflictServerHelper;
import wt.epm.CADNamespaceManager;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.build.EPMBuildRuleAssociationLink;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.listeners.EPMEventServiceHelper;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.modelitems.ModelItemHelper;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.navigator.Filter;
import wt.epm.navigator.relationship.LinkRelationship;
import wt.epm.util.EPMBuildDependencyException;
import wt.epm.util.EPMConflictType;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMException;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResolutionType;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.identity.DisplayIdentification;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.DataSharingServiceEvent;
import wt.inf.sharing.SharedContainerMap;
import wt.introspection.ClassInfo;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.StatementSpec;
import wt.preference.PreferenceHelper;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxCheckinLink;
import wt.sandbox.SandboxConfigSpec;
import wt.sandbox.SandboxHelper;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.services.ManagerServiceFactory;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.Versioned;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.BaselineMember;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/*  
 * Helper methods for managing EPM structure relationships during sandbox
 * check-in, undo checkout and sharing.
 */
public class StructureServiceUtility {

	/** The resource file name **/
	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

	private static final EPMLogger logger = EPMLogger.getLogger(StructureServiceUtility.class);

	/**
	 * Preference path read per container by isMissingDependentsAllowed; its value is handed to the
	 * dependency trace before check-in and, after check-in, decides whether optional dependency
	 * links to sandbox-created masters are removed.
	 */
	private static final String MISSING_DEPENDENTS_PREFERENCE =
			"/wt/epm/ProjectCheckin/isMissingDependentsAllowed";


	/**
	 * Vetoes a multi-object sandbox check-in by running checks in a fixed order: dependency trace,
	 * dependents left outside the set, derived images left outside the set, part build relations,
	 * built-by relations, then build rules of the working copies and of their originals. The first
	 * failing check throws and stops the rest. Access enforcement is off for the whole run so
	 * rules and histories the user cannot read are still checked, and the previous setting is
	 * restored in finally even when a check throws.
	 */
	public static void preMultiSBCheckin(SandboxServiceCheckinEvent event) throws WTException,
			WTPropertyVetoException {

		WTSet vetoableObjects = event.getWorkingCopies();
		// Only the document subset, descendants included, feeds the dependency trace and the
		// build-rule navigation; the full set, parts included, is what dependents and targets are
		// tested against for membership.
		WTSet vetoableObjectsDocs =
				(WTSet) vetoableObjects.subCollection(EPMDocument.class, true);

		// Use the container of the first working copy
		Iterator itWC = vetoableObjects.persistableIterator();
		// next() is called without hasNext(), so the event must carry at least one working copy;
		// that first copy's container drives both the config spec and the preference lookup.
		WTContained contained = (WTContained) itWC.next();
		WTContainerRef contRef = contained.getContainerReference();

		SandboxConfigSpec configSpec =
				SandboxConfigSpec.newSandboxConfigSpec(contRef, true, true, null);

		// Disable access enforcement
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			// traceDependencies resolves the dependents of the documents being checked in under
			// the sandbox config spec; the preference value tells it whether missing dependents
			// are acceptable.
			List allDependents =
					new DependencyGraph(configSpec).traceDependencies(vetoableObjectsDocs,
							isMissingDependentsAllowed(contRef));
			List nonMemberObjects = new ArrayList();
			for (Iterator iter = allDependents.iterator(); iter.hasNext();) {
				Object objectToCheck = iter.next();
				if (objectToCheck instanceof EPMDocument) {
					EPMDocument doc = (EPMDocument) objectToCheck;
					// Only dependents outside the container kind tested by EPMContainerHelper and
					// not being checked in are examined. A sandbox-created one is always reported;
					// any other passes only when it is still at its first iteration and not
					// checked out. Example: a sandbox-created document at iteration one that is
					// outside the set is reported, because the sandbox test runs first.
					if ((!EPMContainerHelper.inPDMLinkContainer(doc))
							&& (!vetoableObjects.contains(doc))) {
						if (EPMContainerHelper.isCreatedInSandbox(doc)) {
							nonMemberObjects.add(doc.getDisplayIdentity());
						} else if ((VersionControlHelper.service.isFirstIteration(doc))
								&& (!WorkInProgressHelper.isCheckedOut(doc))) {
							// Ok
						} else
							nonMemberObjects.add(doc.getDisplayIdentity());

					}
				}
			}
			// Every offending identity is gathered before throwing, so a single message lists all
			// dependents that must join the check-in.
			if (nonMemberObjects.size() > 0) {
				Object args[] = new Object[1];
				args[0] = nonMemberObjects;
				WTMessage[] msg = WTMessage.getMessages(EPMRESOURCE, "61", args);

				throw new WTException(msg);
			}
			WTKeyedMap docTermBuildRules = null;

			// validateAllImages returns the documents built by derived-representation histories of
			// the derived documents here that are not themselves being checked in; any such
			// document aborts the check-in with its identity listed.
			WTCollection docs = validateAllImages(vetoableObjectsDocs);
			if (docs.size() > 0) {
				Collection inValidDocs = new ArrayList();
				for (Iterator iter = docs.persistableIterator(); iter.hasNext();) {
					EPMDocument doc = (EPMDocument) iter.next();
					inValidDocs.add(doc.getDisplayIdentity());
				}
				LocalizableMessageCollection msg = new LocalizableMessageCollection(inValidDocs);
				Object args[] = new Object[1];
				args[0] = msg;
				throw new WTException(EPMRESOURCE, "327", args);

			}

			// Part-side check first: parts built from their own solution whose structure or
			// attribute build rules name objects that did not build them produce a
			// non-overrideable conflict.
			scanRelationsForPJLBuild(vetoableObjects);
			// Built-side check: anything being checked in whose builder is a sandbox working copy
			// or sandbox-created must have that builder in the same check-in.
			scanBuiltRelations(vetoableObjects);

			// Maps each document to the build rules reached through the buildTarget role; the same
			// map serves both scans below so the navigation runs once.
			docTermBuildRules = navigateBuildRules(vetoableObjectsDocs, "buildTarget", null);

			// Check for build inconsistencies.
			scanBuildRelations(vetoableObjects, docTermBuildRules, true);

			// Check for build inconsistencies between the originals of the working copies.
			scanBuildRelationsForOriginalCopies(vetoableObjects, docTermBuildRules,
					event.getWorkingCopyToOriginalCopyMap());
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	/**
	 * After a sandbox check-in, trims optional dependency links when the container allows missing
	 * dependents. Only documents matter because the links handled are member and reference links
	 * with a document on one side; with no documents the method returns before any query. The
	 * container comes from the first document among the map keys, while the documents processed
	 * are the map values.
	 */
	public static void postMultiSBCheckin(WTValuedMap itertionMap) throws WTException,
			WTPropertyVetoException {

		WTCollection vetoableObjectsDocs =
				itertionMap.wtValues().subCollection(EPMDocument.class, true);
		if (vetoableObjectsDocs.isEmpty()) {
			// only needed for EPMMemberLink & EPMReferenceLink having an EPMDocument side
			return;
		}

		// Get the container of the first EPM Document
		Iterator itWC = itertionMap.wtKeySet().persistableIterator(EPMDocument.class, true);
		EPMDocument doc = (EPMDocument) itWC.next();
		WTContainerRef contRef = WTContainerHelper.getContainerRef(doc);

		if (isMissingDependentsAllowed(contRef)) {
			removeOptionalDependencies(vetoableObjectsDocs);
		}
	}

	/**
	 * For member links and then reference links, finds the non-required links leaving the given
	 * documents; each link whose master was created in the sandbox is deleted and its document
	 * side is flagged as missing dependents. Links are deleted in one batch before the flags are
	 * written in another, and neither step runs for an empty set.
	 */
	private static void removeOptionalDependencies(WTCollection affectedDocs) throws WTException {

		WTSet deleteLinks = new WTHashSet();
		WTSet modifyDocs = new WTHashSet();
		List linkTypes = new ArrayList();
		linkTypes.add(EPMMemberLink.class);
		linkTypes.add(EPMReferenceLink.class);

		for (Iterator it = linkTypes.iterator(); it.hasNext();) {
			Class linkType = (Class) it.next();
			WTValuedMap map = getOptionalDependencies(affectedDocs, linkType);
			for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
				WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
				EPMDocumentMaster dependency = (EPMDocumentMaster) entry.getValueAsPersistable();
				if (EPMContainerHelper.isCreatedInSandbox(dependency)) {
					BinaryLink link = (BinaryLink) entry.getKeyAsPersistable();
					deleteLinks.add(link);
					// Role A of these links is the document side, as set up by
					// getOptionalDependencies, so the document that owned the deleted link is the
					// one flagged.
					modifyDocs.add(link.getRoleAObjectRef());
				}
			}
		}
		if (!deleteLinks.isEmpty()) {
			PersistenceHelper.manager.delete(deleteLinks);
		}
		if (!modifyDocs.isEmpty()) {
			modifyDocs.connectAll(affectedDocs, false);
			setMissingDependents(modifyDocs, true);
		}
	}

	/**
	 * Navigates from documents to masters over the given link class, keeping only links whose
	 * required attribute is false. Collecting the link and the other side into a valued map yields
	 * link keys with master values, which is the shape removeOptionalDependencies reads back.
	 */
	private static WTValuedMap getOptionalDependencies(WTCollection objects,
			Class<? extends BinaryLink> dependencyLinkClass) throws WTException {
		LinkRelationship dependencyRelationship =
				new LinkRelationship(EPMDocument.class, EPMDocumentMaster.class, dependencyLinkClass);
		dependencyRelationship.filterBy(new Filter(ClassAlias.LINK, "required", false));
		return EPMNavigateHelper
				.navigate(objects, dependencyRelationship,
						new CollectItem[] {
								CollectItem.LINK, CollectItem.OTHERSIDE })
				.getResults(new WTValuedHashMap());
	}


	/**
	 * Sets the missing-dependents flag on each document and persists only those whose flag
	 * actually changed. Example: three documents, one already flagged, set to true, give two
	 * modified documents and one batch modify; if none change, nothing is written. A property veto
	 * from the setter is rethrown as WTException.
	 */
	private static void setMissingDependents(WTCollection affectedDocs, boolean dependentsMissing)
			throws WTException {
		try {
			WTSet modifiedDocs = new WTHashSet(affectedDocs.size());
			for (Iterator it = affectedDocs.persistableIterator(); it.hasNext();) {
				EPMDocument affectedDoc = (EPMDocument) it.next();
				if (affectedDoc.isMissingDependents() != dependentsMissing) {
					affectedDoc.setMissingDependents(dependentsMissing);
					modifiedDocs.add(affectedDoc);
				}
			}

			if (!modifiedDocs.isEmpty()) {
				modifiedDocs.connectAll(affectedDocs, false);
				PersistenceHelper.manager.modify(modifiedDocs);
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	/**
	 * Reads the missing-dependents preference for the given container and logs it at debug level;
	 * the Boolean is unboxed on return.
	 */
	private static boolean isMissingDependentsAllowed(WTContainerRef pdmLinkContainer)
			throws WTException {
		// Preference deciding whether check-in may proceed with missing dependents.
		Boolean value =
				(Boolean) PreferenceHelper.service.getValue(pdmLinkContainer,
						MISSING_DEPENDENTS_PREFERENCE, "Windchill", null);
		if (logger.isDebugEnabled()) {
			logger.debug("Missing dependents preference for container " + pdmLinkContainer.getName()
					+ " is " + value);
		}
		return value;
	}

	/**
	 * Before undo checkout, runs only the build-rule scan, with the check-in flag false so pairs
	 * of first-iteration documents are tolerated. Non-document keys stay in the membership set but
	 * get no rules navigated. Access enforcement is switched off and restored in finally.
	 */
	public static void preMultiSBUndoCheckout(WTValuedMap vetoableMap) throws WTException,
			WTPropertyVetoException {

		WTSet vetoableObjects = vetoableMap.wtKeySet();

		// Disable access enforcement
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			WTSet vetoableObjectsDocs =
					(WTSet) vetoableObjects.subCollection(EPMDocument.class, true);
			WTKeyedMap docTermBuild = null;
			docTermBuild =
					navigateBuildRules(vetoableObjectsDocs, "buildTarget", null);
			scanBuildRelations(vetoableObjects, docTermBuild, false);
		} finally {
			// Restore access enforcement
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	/**
	 * Hands the documents whose checkout was undone to the namespace manager, with the flag saying
	 * whether iteration local state is restored; nothing is called when the set holds no EPM
	 * documents.
	 */
	public static void postMultiSBUndoCheckout(WTSet onCancelCheckoutDoneOnGivenDocsCol,
			boolean restoreIterationLocalState) throws WTException, WTPropertyVetoException {
		WTCollection epmObjects =
				onCancelCheckoutDoneOnGivenDocsCol.subCollection(EPMDocument.class, true);
		WTList epmDocuments = new WTArrayList(epmObjects);
		if (!epmDocuments.isEmpty()) {
			CADNamespaceManager.processPostUndoSBCheckoutEvent(epmDocuments,
					restoreIterationLocalState);
		}

	}

	/**
	 * Reacts to a sharing event by finding workspaces in the target container whose checkpoints
	 * still hold shared documents or parts. Shared objects are grouped by target container and
	 * split into version shares and iteration shares; version shares are resolved by branch and
	 * iteration shares by exact iteration. If any held object lacks the remove-from-workspace
	 * resolution, a ConflictException lists them; otherwise the objects are removed from those
	 * checkpoints. Other event types leave the groups empty, so nothing is removed.
	 */
	public static void handleShare(DataSharingServiceEvent event) throws WTException,
			WTPropertyVetoException {
		WTKeyedMap versionServiceMap = null;
		WTKeyedMap iterationServiceMap = null;
		String event_type = event.getEventType();
		versionServiceMap = new WTKeyedHashMap();
		iterationServiceMap = new WTKeyedHashMap();
		// For a switch the event target is a List of share maps, while the other event types
		// deliver a WTCollection; either way the maps are inflated first so their shared object,
		// target container and share kind can be read.
		if ("SWITCH_SHARE".equals(event_type)) {
			List eventTarget = (List) event.getEventTarget();
			WTCollection newSharedObjects = new WTArrayList(eventTarget);
			DataSharingHelper.service.inflateSharedObjects(newSharedObjects);
			for (Iterator iter = newSharedObjects.persistableIterator(); iter.hasNext();) {
				SharedContainerMap sharedObjectMap = (SharedContainerMap) iter.next();
				Persistable newShared = sharedObjectMap.getShared();
				// Objects other than documents and parts are ignored; each kept object goes into a
				// set keyed by its target container, created on first use.
				if (newShared instanceof EPMDocument || newShared instanceof WTPart) {
					boolean isVersionSharing = sharedObjectMap.isVersionShare();
					WTContainerRef targetCR = sharedObjectMap.getTargetContainerRef();
					if (isVersionSharing) {
						WTSet target = (WTSet) versionServiceMap.get(targetCR);
						if (target == null) {
							target = new WTHashSet();
							versionServiceMap.put(targetCR, target);
						}
						target.add(newShared);
					} else {
						WTSet target = (WTSet) iterationServiceMap.get(targetCR);
						if (target == null) {
							target = new WTHashSet();
							iterationServiceMap.put(targetCR, target);
						}
						target.add(newShared);
					}
				}
			}
		} else if ("REMOVE_SHARE".equals(event_type)
				|| "ENABLE_SHARE".equals(event_type)
				|| "DISABLE_SHARE".equals(event_type)) {
			WTCollection sharedObjectMapCollection = (WTCollection) event.getEventTarget();
			DataSharingHelper.service.inflateSharedObjects(sharedObjectMapCollection);
			for (Iterator iter = sharedObjectMapCollection.persistableIterator(); iter.hasNext();) {
				SharedContainerMap sharedObjectMap = (SharedContainerMap) iter.next();
				Persistable target = sharedObjectMap.getShared();
				if (target instanceof EPMDocument || target instanceof WTPart) {
					WTContainerRef sharedWithCR = sharedObjectMap.getTargetContainerRef();
					if (sharedObjectMap.isVersionShare()) {
						WTSet sharedTo = (WTSet) versionServiceMap.get(sharedWithCR);
						if (sharedTo == null) {
							sharedTo = new WTHashSet();
							versionServiceMap.put(sharedWithCR, sharedTo);
						}
						sharedTo.add(target);
					} else {
						WTSet sharedTo = (WTSet) iterationServiceMap.get(sharedWithCR);
						if (sharedTo == null) {
							sharedTo = new WTHashSet();
							iterationServiceMap.put(sharedWithCR, sharedTo);
						}
						sharedTo.add(target);
					}
				}
			}
		}

		// Accumulators shared across all target containers. The array order, workspace-delete map
		// first and checkpoint-remove map second, matches what lookupBranch and lookupCheckpoint
		// return and what addMapEntries reads.
		WTKeyedMap oWSVersionDeleteMap = new WTKeyedHashMap();
		WTKeyedHashMap checkpointRemoveMap = new WTKeyedHashMap();
		WTKeyedMap[] wtKeyedMaps =
				new WTKeyedMap[] {
						oWSVersionDeleteMap, checkpointRemoveMap };

		if (versionServiceMap.size() > 0) {
			// Version shares are looked up by branch, so a workspace holding any iteration of the
			// shared version, or of its sandbox counterpart, counts.
			for (Iterator iter = versionServiceMap.wtKeySet().referenceIterator(); iter.hasNext();) {
				WTContainerRef wtcr = (WTContainerRef) iter.next();
				WTSet values = (WTSet) versionServiceMap.get(wtcr);
				if (values.size() > 0) {
					WTKeyedMap[] nonSharedIFMaps = lookupBranch(values, wtcr);
					addMapEntries(wtKeyedMaps, nonSharedIFMaps);
				}
			}
		}
		if (iterationServiceMap.size() > 0) {
			// Iteration shares are looked up by object id, so only workspaces holding that exact
			// iteration count.
			for (Iterator iter = iterationServiceMap.wtKeySet().referenceIterator(); iter
					.hasNext();) {
				WTContainerRef wtcr = (WTContainerRef) iter.next();
				WTSet values = (WTSet) iterationServiceMap.get(wtcr);
				if (values.size() > 0) {
					WTKeyedMap[] nonSharedIFMaps = lookupCheckpoint(values, wtcr);
					addMapEntries(wtKeyedMaps, nonSharedIFMaps);
				}
			}
		}
		WTKeyedMap workspaceDeleteMap = oWSVersionDeleteMap;
		// A non-empty map means at least one shared object sits in the checkpoint of a workspace
		// in its target container, which needs the user's consent.
		if (workspaceDeleteMap.size() > 0) {
			List messageLinks = new ArrayList();
			WTCollection epmDocsCol =
					workspaceDeleteMap.wtKeySet().subCollection(EPMDocument.class);
			if (epmDocsCol != null && epmDocsCol.size() > 0) {
				// Workspace deletion rules are checked for the documents up front; this call may
				// throw before any conflict is built.
				EPMOperationWrapper.checkDeleteInWorkspaceAllowed(epmDocsCol);
			}
			for (Iterator iter = workspaceDeleteMap.wtKeySet().persistableIterator(); iter
					.hasNext();) {
				Iterated officialObjectCO = (Iterated) iter.next();
				WTSet workspaces = (WTSet) workspaceDeleteMap.get(officialObjectCO);
				// An object passes only when its conflict was already resolved with
				// remove-from-workspace-and-remove-share; a missing or different resolution yields
				// a conflict element offering that one resolution as both sole candidate and
				// default. Example: two objects, one already resolved, give one conflict element.
				EPMResolutionType resolutionType =
						(EPMResolutionType) ConflictServerHelper.getResolution(officialObjectCO,
								EPMConflictType.SHARED_OBJECT_IN_PROJECT_WORKSPACE);

				boolean deleteInWorkspace = false;
				if (resolutionType != null
						&& resolutionType.equals(EPMResolutionType.REMOVE_FROM_WORKSPACE_AND_REMOVE_SHARE)) {
					deleteInWorkspace = true;
				}

				if (!deleteInWorkspace) {
					String rule = "wt.epm.util.EPMResource";
					String key = "159";
					Object[] tokens;
					tokens = new Object[2];
					tokens[0] = ((DisplayIdentification) officialObjectCO).getDisplayIdentity();
					tokens[1] = getWorkspaceNames(workspaces);
					EPMResolutionType[] candidateResolutions = new EPMResolutionType[1];
					candidateResolutions[0] = EPMResolutionType.REMOVE_FROM_WORKSPACE_AND_REMOVE_SHARE;
					EPMResolutionType defaultResolution =
							EPMResolutionType.REMOVE_FROM_WORKSPACE_AND_REMOVE_SHARE;
					// The message tokens are the object's identity and the names of every
					// workspace holding it.
					WTMessage msg = new WTMessage(rule, key, tokens);
					ConflictElement link =
							new ConflictElement(EPMConflictType.SHARED_OBJECT_IN_PROJECT_WORKSPACE,
									candidateResolutions, defaultResolution, msg, officialObjectCO);
					messageLinks.add(link);
				}
			}
			if (!messageLinks.isEmpty()) {
				ConflictElement[] links =
						(ConflictElement[]) messageLinks.toArray(new ConflictElement[0]);
				// Throwing here comes before checkpoint removal, so no checkpoint changes until
				// every conflicting object carries the resolution.
				throw new ConflictException(links);
			}
		}
		// Reached only with no unresolved conflicts; each workspace's collected objects leave its
		// checkpoint baseline.
		removeObjectsFromCheckpoints(checkpointRemoveMap);
	}

	/**
	 * Merges one container's pair of result maps into the shared accumulators, adding workspaces
	 * into the set of a key already present. The merge runs only when the incoming
	 * workspace-delete map has entries; when it is empty its checkpoint entries are not merged
	 * either, and its possibly null checkpoint map is never read. A set stored on first put is the
	 * same set later results are added into.
	 */
	private static void addMapEntries(WTKeyedMap[] wtKeyedMaps, WTKeyedMap[] nonSharedIFMaps) {
		WTKeyedMap oWSVersionDeleteMap = wtKeyedMaps[0];
		WTKeyedMap checkpointRemoveMap = wtKeyedMaps[1];
		WTKeyedMap oWSVersionDeleteMapNonSharedIF = nonSharedIFMaps[0];
		WTKeyedMap checkpointRemoveMapNonSharedIF = nonSharedIFMaps[1];
		if (oWSVersionDeleteMapNonSharedIF.size() == 0) {
			return;
		}
		for (Iterator iter = oWSVersionDeleteMapNonSharedIF.wtKeySet().iterator(); iter.hasNext();) {
			Object key = iter.next();
			WTSet nonSharedIFWorkspaces = (WTSet) oWSVersionDeleteMapNonSharedIF.get(key);
			WTSet existingWorkspaces = (WTSet) oWSVersionDeleteMap.get(key);
			if (existingWorkspaces == null) {
				oWSVersionDeleteMap.put(key, nonSharedIFWorkspaces);
			} else {
				existingWorkspaces.addAll(nonSharedIFWorkspaces);
			}
		}
		for (Iterator iter = checkpointRemoveMapNonSharedIF.wtKeySet().iterator(); iter.hasNext();) {
			Object key = iter.next();
			WTSet nonSharedIFWorkspaces = (WTSet) checkpointRemoveMapNonSharedIF.get(key);
			WTSet existingWorkspaces = (WTSet) checkpointRemoveMap.get(key);
			if (existingWorkspaces == null) {
				checkpointRemoveMap.put(key, nonSharedIFWorkspaces);
			} else {
				existingWorkspaces.addAll(nonSharedIFWorkspaces);
			}
		}
	}

	/**
	 * Turns each workspace into its display identity and wraps the list so it can be a localizable
	 * token of the conflict message.
	 */
	private static LocalizableMessageCollection getWorkspaceNames(WTSet workspaces)
			throws WTException {
		Collection workspaceNames = new ArrayList(workspaces.size());
		for (Iterator iterator = workspaces.persistableIterator(); iterator.hasNext();) {
			EPMWorkspace workspace = (EPMWorkspace) iterator.next();
			workspaceNames.add(IdentityFactory.getDisplayIdentity(workspace));
		}
		return new LocalizableMessageCollection(workspaceNames);
	}

	/**
	 * Keys must be workspaces and values the objects to drop; each value set is removed from the
	 * baseline of that workspace's checkpoint. An empty map does nothing.
	 */
	private static void removeObjectsFromCheckpoints(WTKeyedMap baslineMap) throws WTException {
		for (Iterator checkpintIterator = baslineMap.wtKeySet().persistableIterator(); checkpintIterator
				.hasNext();) {
			EPMWorkspace workspace = (EPMWorkspace) checkpintIterator.next();
			WTSet checkedInOrCancledVersions = (WTSet) baslineMap.get(workspace);
			BaselineHelper.service.removeFromBaseline(checkedInOrCancledVersions,
					workspace.getCheckpoint());
		}
	}

	/**
	 * Reports whether the in-memory object lags the stored one by comparing update counts with a
	 * freshly refreshed copy. Example: memory count 3 and stored count 4 give true. Objects that
	 * are not yet persistent return false without a query.
	 */
	public static boolean isStale(Persistable persistable) throws WTException {
		boolean isStale = false;
		if (!PersistenceHelper.isPersistent(persistable)) {
			return false;
		}
		ObjectIdentifier objID = PersistenceHelper.getObjectIdentifier(persistable);
		Persistable refreshed = PersistenceHelper.manager.refresh(objID);
		long updateCount = refreshed.getPersistInfo().getUpdateCount();
		long compareCount = persistable.getPersistInfo().getUpdateCount();
		if (updateCount != compareCount) {
			isStale = true;
		}
		return isStale;
	}

	/**
	 * Before a contained-in link is removed, rejects the deletion when the family-table side is a
	 * document and both sides are working copies living in different containers. The family-table
	 * side counts if it is a sandbox working copy or a checked-out copy of one; the document side
	 * counts if it is a sandbox working copy or any checked-out working copy. Both container
	 * references must be known and unequal for the exception.
	 */
	public static void preDeleteEPMContainedIn(EPMContainedIn epmContainedIn) throws WTException {
		boolean differentWorkspace = false;
		EPMFamilyTable contained = epmContainedIn.getContainedIn();
		EPMDocument container = epmContainedIn.getContains();

		if (contained instanceof EPMDocument) {

			boolean ContainerIsWorkingCopy = SandboxHelper.service.isWorkingCopy(container);
			boolean ContainedInIsWorkingCopy =
					SandboxHelper.service.isWorkingCopy((EPMDocument) contained);
			// A checked-out copy is not itself a sandbox working copy, so its original is tested
			// instead; only when that test passes is the container reference taken, otherwise it
			// stays null and no mismatch can be found.
			if ((!ContainedInIsWorkingCopy)
					&& WorkInProgressHelper.isWorkingCopy((EPMDocument) contained)) {
				EPMDocument containedInOriginal =
						(EPMDocument) WorkInProgressHelper.service
								.originalCopyOf((EPMDocument) contained);
				ContainedInIsWorkingCopy =
						SandboxHelper.service.isWorkingCopy(containedInOriginal);
			}
			WTContainerRef containedInContainerRef = null;
			if (ContainedInIsWorkingCopy) {
				containedInContainerRef = ((EPMDocument) contained).getContainerReference();
			}

			// Both branches compare the same two references; they differ only in how the document
			// side qualifies as a working copy.
			if (ContainerIsWorkingCopy) {
				WTContainerRef containerContainerRef = container.getContainerReference();
				if ((containedInContainerRef != null) && (containerContainerRef != null)
						&& (!containedInContainerRef.equals(containerContainerRef))) {
					differentWorkspace = true;
				}
			} else if ((!ContainerIsWorkingCopy)
					&& WorkInProgressHelper.isWorkingCopy(container)) {
				WTContainerRef containerContainerRef = container.getContainerReference();
				if ((containedInContainerRef != null) && (containerContainerRef != null)
						&& (!containedInContainerRef.equals(containerContainerRef))) {
					differentWorkspace = true;
				}
			}
			if (differentWorkspace) {
				Object[] args =
						new Object[] { container.getDisplayIdentity(),
								((EPMDocument) epmContainedIn.getContainedIn())
										.getDisplayIdentity() };
				throw new EPMException(EPMRESOURCE, "80", args);
			}
		}
	}

	/**
	 * Returns the documents built by derived-representation histories of the derived documents in
	 * the collection that are not themselves in it. A null collection, or one with no derived
	 * documents, yields an empty set without querying.
	 */
	public static WTCollection validateAllImages(WTCollection vetoableObjects)
			throws WTException {

		WTHashSet desreps = new WTHashSet();
		if (vetoableObjects != null) {
			WTSet specifiedDocs = new WTHashSet();
			for (Iterator iter = vetoableObjects.persistableIterator(EPMDocument.class, true); iter
					.hasNext();) {
				EPMDocument doc = (EPMDocument) iter.next();
				if (doc.isDerived()) {
					specifiedDocs.add(doc);
				}
			}
			if (specifiedDocs.size() > 0) {
				WTSet desRepHist = getDerivedRepHistoriesInSet(specifiedDocs);
				// The cast holds because validateAllImagesInHistories always returns a WTHashSet.
				desreps = (WTHashSet) validateAllImagesInHistories(vetoableObjects, desRepHist);
			}
		}
		return desreps;
	}

	/**
	 * Collects the built side of each history into a set, so a document built by several histories
	 * appears once, and keeps those missing from the given collection. A null history collection
	 * yields an empty set.
	 */
	public static WTCollection validateAllImagesInHistories(WTCollection vetoableObjects,
			WTCollection devHistories) throws WTException {

		WTSet docs = new WTHashSet();
		if (devHistories != null) {
			WTSet partDocs = new WTHashSet();
			for (Iterator iter = devHistories.persistableIterator(); iter.hasNext();) {
				EPMDerivedRepHistory history = (EPMDerivedRepHistory) iter.next();
				partDocs.add(history.getBuilt());
			}
			for (Iterator iter = partDocs.persistableIterator(); iter.hasNext();) {
				EPMDocument doc = (EPMDocument) iter.next();
				if (!vetoableObjects.contains(doc)) {
					docs.add(doc);
				}
			}
		}
		return docs;
	}

	/**
	 * Builds association links for a list of build rules and stores them through
	 * storeEPMBuildRuleAssociationLinks, returning the links actually inserted or an empty set.
	 * Rules without a model item give a document-to-part link; model-item rules give a
	 * model-item-to-part link once the sources' model items are loaded. Optional maps replace a
	 * rule's source or target, keyed by the rule's 1-based list position. Example: the rule at
	 * index 2 takes its overrides from key 3. Access enforcement is off while links are built and
	 * stored.
	 */
	public static WTCollection createEPMBuildRuleAssociationLinks(List<?> buildRules,
			Map<?, ?>... actualSourceandTargets) throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("Entering createEPMBuildRuleAssociationLinks with buildRules = "
					+ buildRules + " actualSourceAndTargets = " + actualSourceandTargets);
		}

		boolean enforceState = SessionServerHelper.manager.setAccessEnforced(false);
		try {

			// keys of the source and target maps are 1-based rule positions
			Map<Integer, EPMDocument> rule2Source = new HashMap<Integer, EPMDocument>();
			Map<Integer, WTPart> rule2Target = new HashMap<Integer, WTPart>();
			// Zero maps leave both overrides empty; one map supplies sources only; two supply
			// sources then targets; any other count is ignored and both stay empty.
			if (actualSourceandTargets.length == 1) {
				rule2Source = (Map<Integer, EPMDocument>) actualSourceandTargets[0];
			} else if (actualSourceandTargets.length == 2) {
				rule2Target = (Map<Integer, WTPart>) actualSourceandTargets[1];
				rule2Source = (Map<Integer, EPMDocument>) actualSourceandTargets[0];
			}

			if (logger.isDebugEnabled()) {
				logger.debug(" rule2Source = " + rule2Source);
				logger.debug(" rule2Target = " + rule2Target);
			}

			if (buildRules.size() > 0) {
				WTSet associationLinks = new WTHashSet();
				WTSet targetRules = new WTHashSet();
				WTSet sourceSet = new WTHashSet();
				for (int index = 0; index < buildRules.size(); index++) {

					Object obj = buildRules.get(index);
					// Entries that are not EPMBuildRule are skipped but still use up their
					// position, so override keys keep matching list positions.
					if (obj instanceof EPMBuildRule) {
						EPMBuildRule buildRule = (EPMBuildRule) obj;
						boolean isModelItemRelated = false;
						if (buildRule.getModelItemMasterReference() != null
								&& buildRule.getModelItemMasterReference().getKey() != null) {
							isModelItemRelated = true;
						}
						// Model-item rules are set aside with their sources so all model items
						// load in one call below.
						if (isModelItemRelated) {
							targetRules.add(buildRule);
							EPMDocument doc;
							if (rule2Source.get(index + 1) == null) {
								doc = (EPMDocument) buildRule.getBuildSource();
							} else {
								doc = rule2Source.get(index + 1);
							}
							sourceSet.add(doc);
						} else {
							WTPart part;
							if (rule2Target.get(index + 1) == null) {
								part = (WTPart) buildRule.getBuildTarget();
							} else {
								part = rule2Target.get(index + 1);
							}
							EPMDocument doc;
							if (rule2Source.get(index + 1) == null) {
								doc = (EPMDocument) buildRule.getBuildSource();
							} else {
								doc = rule2Source.get(index + 1);
							}

							if (logger.isDebugEnabled()) {
								logger.debug("doc = " + doc + " part = " + part);
							}
							// A side counts as in the sandbox when it is a working copy, or when
							// it is not checked out and lives in a personal cabinet; a link is
							// built only when neither side qualifies.
							boolean docIsInSandbox = WorkInProgressHelper.isWorkingCopy(doc)
									|| (!WorkInProgressHelper.isCheckedOut(doc)
									&& FolderHelper.inPersonalCabinet((CabinetBased) doc));
							boolean partIsInSandbox = WorkInProgressHelper.isWorkingCopy(part)
									|| (!WorkInProgressHelper.isCheckedOut(part)
									&& FolderHelper.inPersonalCabinet((CabinetBased) part));
							if ((!docIsInSandbox) && (!partIsInSandbox)) {
								EPMBuildRuleAssociationLink associationLink =
										EPMBuildRuleAssociationLink
												.newEPMBuildRuleAssociationLink(doc, part,
														buildRule.getUniqueID(),
														buildRule.getBuildType());
								if (logger.isDebugEnabled()) {
									logger.debug("adding association link");
								}
								associationLinks.add(associationLink);
							}
						}

					}

				}
				if (logger.isDebugEnabled()) {
					logger.debug("associationLinks =  " + associationLinks);
				}

				if (targetRules.size() > 0) {

					// getModelItems gives each source document its model items; the loop reshapes
					// this into document to (model-item master to model item), so each rule's
					// master reference can pick the item of its own source.
					WTKeyedMap sources = ModelItemHelper.manager.getModelItems(sourceSet);
					if (sources.size() > 0) {
						WTKeyedMap source2MasterKeyedMap = new WTKeyedHashMap();
						Iterator iter = sources.wtKeySet().persistableIterator();
						while (iter.hasNext()) {
							EPMDocument doc = (EPMDocument) iter.next();
							WTSet modelItems = (WTSet) sources.get(doc);
							WTKeyedMap modelItemMasterMapForDoc =
									(WTKeyedMap) source2MasterKeyedMap.get(doc);
							if (modelItemMasterMapForDoc == null) {
								modelItemMasterMapForDoc = new WTKeyedHashMap();
								source2MasterKeyedMap.put(doc, modelItemMasterMapForDoc);
							}

							Iterator modelItemIter = modelItems.persistableIterator();
							while (modelItemIter.hasNext()) {
								ModelItem modelItem = (ModelItem) modelItemIter.next();
								modelItemMasterMapForDoc.put(modelItem.getMaster(), modelItem);
							}
						}

						Iterator rulesIter = targetRules.persistableIterator();
						while (rulesIter.hasNext()) {
							EPMBuildRule buildRule = (EPMBuildRule) rulesIter.next();
							if (logger.isDebugEnabled()) {
								logger.debug("rule = " + buildRule);
							}

							// targetRules is a set, so the position for the override maps is
							// recovered with indexOf, which returns the first matching entry in
							// the list.
							int ruleIndex = buildRules.indexOf(buildRule);
							WTPart part;
							if (rule2Target.get(ruleIndex + 1) == null) {
								part = (WTPart) buildRule.getBuildTarget();
							} else {
								part = rule2Target.get(ruleIndex + 1);
							}
							EPMDocument doc;
							if (rule2Source.get(ruleIndex + 1) == null) {
								doc = (EPMDocument) buildRule.getBuildSource();
							} else {
								doc = rule2Source.get(ruleIndex + 1);
							}

							// A source with no model items has no inner map, and its rules give no
							// link.
							WTKeyedMap modelItemMap = (WTKeyedMap) source2MasterKeyedMap.get(doc);
							if (logger.isDebugEnabled()) {
								logger.debug("container = " + doc + " part = " + part
										+ " modelItemMapForcontainer = " + modelItemMap);
							}
							if (modelItemMap != null) {
								ModelItem modelItem =
										(ModelItem) modelItemMap.get(buildRule
												.getModelItemMasterReference());
								if (logger.isDebugEnabled()) {
									logger.debug("modelItem = " + modelItem);
								}

								boolean partIsInSandbox = WorkInProgressHelper.isWorkingCopy(part)
										|| (!WorkInProgressHelper.isCheckedOut(part)
										&& FolderHelper.inPersonalCabinet((CabinetBased) part));

								// Only the part side gets the sandbox test here, and a link is
								// built only when the source has the item named by the rule's
								// master.
								if ((modelItem != null) && (!partIsInSandbox)) {

									if (logger.isDebugEnabled()) {
										logger.debug("adding association link");
									}
									EPMBuildRuleAssociationLink associationLink =
											EPMBuildRuleAssociationLink
													.newEPMBuildRuleAssociationLink(modelItem, part,
															buildRule.getUniqueID(),
															buildRule.getBuildType());
									associationLinks.add(associationLink);
								}

							}
						}
					}

				}
				if (associationLinks.size() > 0) {
					if (logger.isDebugEnabled()) {
						logger.debug("storing assocation links");
					}
					WTCollection insertedLinks = storeEPMBuildRuleAssociationLinks(associationLinks);
					if (logger.isTraceEnabled()) {
						logger.trace("Leaving createEPMBuildRuleAssociationLinks with result = "
								+ insertedLinks);
					}
					return insertedLinks;
				}
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforceState);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Leaving createEPMBuildRuleAssociationLinks ");
		}
		// Reached when the list is empty or no link survived the filters.
		return (new WTHashSet());
	}

	/**
	 * Inserts only those new association links whose part is not already built by the source
	 * through a build history and not already linked from that source by an association link, then
	 * tells the build service which targets changed. Example: a link from document D to part P is
	 * dropped when D already has a build history that built P. Returns the links inserted,
	 * possibly empty.
	 */
	public static WTCollection storeEPMBuildRuleAssociationLinks(WTCollection links)
			throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("Entering storeEPMBuildRuleAssociationLinks with links = " + links);
		}

		WTSet sourceSet = new WTHashSet();
		WTSet targetSet = new WTHashSet();

		for (Iterator iterator = links.persistableIterator(); iterator.hasNext();) {
			EPMBuildRuleAssociationLink link = (EPMBuildRuleAssociationLink) iterator.next();
			sourceSet.add(link.getBuildSource());
			targetSet.add(link.getBuildTarget());
		}

		// Sources mapped to the objects they built through build histories, navigated once for all
		// links.
		WTKeyedMap sourceToTargetMap = (WTKeyedMap) EPMSrvStructureHelper.service.expand(sourceSet,
				EPMBuildHistory.class, "built", null, new NavigateCollectors.OtherSideObjects(
						new WTKeyedHashMap(), false));
		// Targets mapped to the sources already tied to them by association links, so existing
		// links are not duplicated.
		WTKeyedMap targetToSourceMap = (WTKeyedMap) EPMSrvStructureHelper.service.expand(targetSet,
				EPMBuildRuleAssociationLink.class, "buildSource", null,
				new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), false));

		WTSet links2Persist = new WTHashSet();
		for (Iterator iterator = links.persistableIterator(); iterator.hasNext();) {
			EPMBuildRuleAssociationLink link = (EPMBuildRuleAssociationLink) iterator.next();
			BuildSource source = link.getBuildSource();
			WTPart part = link.getBuildTarget();
			if (logger.isDebugEnabled()) {
				logger.debug("link = " + link + " source = " + source + " target = " + part);
			}
			// A source or target with no entry is treated as having no associations.
			WTCollection associatedObjects2 = (WTCollection) targetToSourceMap.get(part);
			if (associatedObjects2 == null) {
				associatedObjects2 = new WTHashSet();
			}
			WTCollection associatedParts = (WTCollection) sourceToTargetMap.get(source);
			if (associatedParts == null) {
				associatedParts = new WTHashSet();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("associatedObjects2 = " + associatedObjects2 + " associatedParts = "
						+ associatedParts);
			}

			if ((!associatedParts.contains(part)) && (!associatedObjects2.contains(source))) {
				if (logger.isDebugEnabled()) {
					logger.debug("adding association link to set of links to persist");
				}
				links2Persist.add(link);
			}
		}
		if (!links2Persist.isEmpty()) {
			// The event is dispatched after the insert, with each target mapped to its new sources
			// through cacheRolesFromBinaryLinks.
			PersistenceServerHelper.manager.insert(links2Persist);
			// cache associated objects and notify build service
			WTKeyedMap targetToSourcesMap = new WTKeyedHashMap();
			cacheRolesFromBinaryLinks(links2Persist, targetToSourcesMap);
			if (!targetToSourcesMap.isEmpty()) {
				dispatchBuildServiceEvent("NOTIFY_CHANGE_BUILDRULE",
						targetToSourcesMap.wtKeySet(), null, targetToSourcesMap);
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Leaving storeEPMBuildRuleAssociationLinks with links2Persist = "
					+ links2Persist);
		}
		return links2Persist;
	}


	/**
	 * For every part and document in the set, finds what built it; if any builder is a sandbox
	 * working copy or sandbox-created and is not in the same set, throws a build dependency
	 * exception naming both. Builders come from build histories; only when an object has none are
	 * the sources of its build rules used, and then only sources created in the sandbox. Example:
	 * part P built by document D, where D is a sandbox working copy not being checked in, fails.
	 */
	protected static void scanBuiltRelations(WTSet vetoableObjects) throws WTException {

		WTSet objSet = new WTHashSet();
		objSet.addAll(vetoableObjects.subCollection(WTPart.class, true));
		objSet.addAll(vetoableObjects.subCollection(EPMDocument.class, true));
		WTKeyedMap itemToBuildRules = navigateBuildRules(objSet, "buildSource", null);
		WTKeyedMap itemToBuildHistories = navigateBuildHistories(objSet, "builtBy", null);

		for (Iterator builtIterator = objSet.persistableIterator(); builtIterator.hasNext();) {
			Versioned built = (Versioned) builtIterator.next();

			WTCollection builtBy = new WTHashSet();
			WTCollection buildHistories = (WTCollection) itemToBuildHistories.get(built);
			if (buildHistories != null) {
				for (Iterator buildIterator = buildHistories.persistableIterator(); buildIterator
						.hasNext();) {
					BuildHistory buildHistory = (BuildHistory) buildIterator.next();
					builtBy.add(buildHistory.getBuiltBy());
				}
			}

			// if there are no build histories, check the build rules to
			// see if we should look at those.
			if (builtBy == null || builtBy.size() <= 0) {
				// Reached when no history recorded a builder, so build-rule sources stand in for
				// them.
				builtBy = new WTHashSet();
				WTCollection buildRules = (WTCollection) itemToBuildRules.get(built);
				if (buildRules != null) {
					for (Iterator buildIterator = buildRules.persistableIterator(); buildIterator
							.hasNext();) {
						BuildRule buildRule = (BuildRule) buildIterator.next();
						Versioned buildSource = (Versioned) buildRule.getBuildSource();
						if (EPMContainerHelper.isCreatedInSandbox((WTContained) buildSource)) {
							// Interested only if the source is part of the sandbox.
							builtBy.add(buildSource);
						}
					}
				}
			}
			if (builtBy != null) {
				for (Iterator iterator = builtBy.persistableIterator(); iterator.hasNext();) {
					Object obj = iterator.next();
					// Builders that are not Versioned are skipped.
					if (obj instanceof Versioned) {
						Versioned builtByObj = (Versioned) obj;
						boolean builtByIsWorkingCopy = SandboxHelper.service.isWorkingCopy(builtByObj);
						
						boolean isCreatedInSandbox = EPMContainerHelper.isCreatedInSandbox((WTContained)builtByObj);
						boolean isBuiltByNotInSet = !vetoableObjects.contains(builtByObj);

						if ((isBuiltByNotInSet) && (builtByIsWorkingCopy || isCreatedInSandbox)) {

							Object[] args =
									new Object[] {
											((WTObject) built).getDisplayIdentity(),
											((WTObject) builtByObj).getDisplayIdentity() };
							throw new EPMBuildDependencyException(EPMRESOURCE, "111", args);

						}
					}
				}
			}
		}
	}

	/**
	 * For each part being checked in that was built from its own solution, collects the objects
	 * its structure or attribute build rules name that did not build it; every such part adds one
	 * error element, and a single non-overrideable conflict exception carries them all. Parts with
	 * no offending objects add nothing, and the method returns quietly when the list stays empty.
	 */
	protected static void scanRelationsForPJLBuild(WTSet sandboxWorkingCopies) throws WTException {
		WTCollection vetoableObjectsParts =
				sandboxWorkingCopies.subCollection(WTPart.class, true);
		if (logger.isTraceEnabled()) {
			logger.trace("Entering scanRelationsForPJLBuild with parts = " + vetoableObjectsParts
					+ ", sandbox working copies = " + sandboxWorkingCopies);
		}

		// The histories map feeds both the solution test and the builder lookup; the rules map
		// gives each part's build rules. Both are navigated once for all parts.
		WTKeyedMap itemToBuildHistories =
				navigateBuildHistories(vetoableObjectsParts, "builtBy", null);
		WTKeyedMap target2BuildRules =
				navigateBuildRules(vetoableObjectsParts, "buildSource", null);
		WTKeyedMap affectsCHK_IN_OF_DEP_MAP = new WTKeyedHashMap();
		WTPart prt = null;
		for (Iterator builtIterator = vetoableObjectsParts.persistableIterator(); builtIterator
				.hasNext();) {
			prt = (WTPart) builtIterator.next();
			if (logger.isDebugEnabled()) {
				logger.debug("Processing prt = " + prt);
			}

			if (isPartBuiltInPJL(prt, itemToBuildHistories)) {
				WTCollection unassociatedObjects =
						isPartBuiltFromLatest(prt, itemToBuildHistories, target2BuildRules);
				if (!unassociatedObjects.isEmpty()) {
					affectsCHK_IN_OF_DEP_MAP.put(prt, unassociatedObjects);
				}
			}

		}
		EPMNonOverrideableConflictException ex = null;
		List errorList = new ArrayList();
		if (!affectsCHK_IN_OF_DEP_MAP.isEmpty()) {
			for (Iterator builtIterator = affectsCHK_IN_OF_DEP_MAP.wtKeySet()
					.persistableIterator(); builtIterator.hasNext();) {
				WTPart part = (WTPart) builtIterator.next();
				WTCollection unassociatedObjects =
						(WTCollection) affectsCHK_IN_OF_DEP_MAP.get(part);
				Object[] args =
						new Object[] {
								IdentityFactory.getDisplayIdentifier(part),
								new LocalizableMessageCollection(Arrays
										.asList(IdentityFactory
												.getDisplayIdentifiers((unassociatedObjects)))) };
				WTMessage message = new WTMessage(EPMRESOURCE, "365", args);
				errorList.add(new EPMErrorElement(part, message));
			}
		}
		if (!errorList.isEmpty()) {
			ex = new EPMNonOverrideableConflictException(errorList);
		}
		if (ex != null) {
			throw ex;
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Leaving scanRelationsForPJLBuild ");
		}
	}

	/**
	 * Returns the objects named by the part's structure or attribute build rules that are not
	 * builders in the part's histories with status 0. A rule without a model item names its build
	 * source document; a model-item rule names the source's model item whose master matches the
	 * rule's. Sources that are private working copies are skipped. An empty result means every
	 * such rule is covered by a recorded builder.
	 */
	private static WTCollection isPartBuiltFromLatest(WTPart part, WTKeyedMap itemToBuildHistories,
			WTKeyedMap target2BuildRules) throws WTException {

		WTSet creates = new WTHashSet();
		WTSet ownCreatedModelItems = new WTHashSet();

		WTCollection builtByObjects = (WTCollection) itemToBuildHistories.get(part);
		if (builtByObjects != null) {
			for (Iterator iterator = builtByObjects.persistableIterator(); iterator.hasNext();) {
				EPMBuildHistory buildHistory = (EPMBuildHistory) iterator.next();
				if (buildHistory.getStatus() == 0) {
					ownCreatedModelItems.add(buildHistory.getBuiltBy());
				}
			}
		}

		// Now process the build rules

		WTCollection ourBuildRules = (WTCollection) target2BuildRules.get(part);

		if (ourBuildRules != null) {
			WTSet modelItemsSourceSet = new WTHashSet();
			// First pass gathers the sources of model-item rules so their model items load in one
			// expand.
			for (Iterator iterator = ourBuildRules.persistableIterator(EPMBuildRule.class,
					true); iterator.hasNext();) {
				EPMBuildRule buildRule = (EPMBuildRule) iterator.next();
				if ((buildRule.isBuildStructureRole() || buildRule.isBuildAttributesRole())
						&& buildRule.getModelItemMasterReference() != null
						&& buildRule.getModelItemMasterReference().getKey() != null) {
					modelItemsSourceSet.add(buildRule.getBuildSource());
				}
			}

			WTKeyedMap source2ModelItems =
					(WTKeyedMap) EPMSrvStructureHelper.service.expand(modelItemsSourceSet,
							ModelItemContainedIn.class, "item", null,
							new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), false));

			for (Iterator iterator = ourBuildRules.persistableIterator(EPMBuildRule.class,
					true); iterator.hasNext();) {
				EPMBuildRule buildRule = (EPMBuildRule) iterator.next();
				BuildSource buildSource;
				// Rules in neither the structure nor the attributes role are ignored.
				if (!buildRule.isBuildStructureRole() && !(buildRule.isBuildAttributesRole())) {
					continue;
				}

				buildSource = buildRule.getBuildSource();

				if (buildRule.getModelItemMasterReference() == null
						|| buildRule.getModelItemMasterReference().getKey() == null) {
					if (!ownCreatedModelItems.contains(buildSource)
							&& (!WorkInProgressHelper.isPrivateWorkingCopy((Workable) buildSource))) {
						creates.add(buildSource);
					}
					continue;
				}
				// Ok this is a model item role.
				WTCollection modelItems = (WTCollection) source2ModelItems.get(buildSource);
				if (modelItems != null) {
					// ok lets find the model item that applies to the pjl
					ModelItem item = null;
					// The model item is matched by master equivalence; if none matches, the rule
					// adds nothing.
					for (Iterator itr = modelItems.persistableIterator(); itr.hasNext();) {
						ModelItem localItem = (ModelItem) itr.next();
						if (PersistenceHelper.isEquivalent(localItem.getMaster(),
								buildRule.getModelItemMaster())) {
							item = localItem;
							break;
						}
					}
					if (item != null) {
						if (ownCreatedModelItems.contains(item)) {
							// if this model item was created by part its fine
							continue;
						} else if (WorkInProgressHelper.isPrivateWorkingCopy((Workable) buildSource)) {
							// private working copies are skipped
							continue;
						}
						creates.add(item);
					}
				}
			}
		}
		return creates;
	}

	/**
	 * True when any document that built the part, or the container document of any model item that
	 * built it, is in the same solution as the part's container. Builder documents are checked
	 * first; the model-item expand runs only if none of them matched. A part with no histories
	 * returns false.
	 */
	private static boolean isPartBuiltInPJL(WTPart part, WTKeyedMap itemToBuildHistories)
			throws WTException {
		WTCollection builtByObjects = (WTCollection) itemToBuildHistories.get(part);
		if (builtByObjects != null) {
			WTSet contextSet = new WTHashSet();
			WTSet partBuilders = new WTHashSet();
			for (Iterator iterator = builtByObjects.persistableIterator(); iterator.hasNext();) {

				EPMBuildHistory buildHistory = (EPMBuildHistory) iterator.next();
				BuildSource builtByObject = buildHistory.getBuiltBy();
				if (builtByObject instanceof EPMDocument) {
					contextSet.add(builtByObject);
				} else if (builtByObject instanceof ModelItem) {
					partBuilders.add(builtByObject);
				}

			}
			for (Iterator iterator = contextSet.persistableIterator(); iterator.hasNext();) {
				EPMDocument doc = (EPMDocument) iterator.next();
				WTContainerRef docCntrRef = doc.getContainerReference();
				WTContainerRef partCntrRef = part.getContainerReference();
				if (EPMContainerHelper.isSameSolution(docCntrRef, partCntrRef)) {
					return true;
				}
			}
			if (!partBuilders.isEmpty()) {
				WTSet containers =
						(WTSet) EPMSrvStructureHelper.service.expand(partBuilders,
								ModelItemContainedIn.class, "container", null,
								new NavigateCollectors.OtherSideObjects(new WTHashSet()));
				for (Iterator iterator = containers.persistableIterator(); iterator.hasNext();) {
					EPMDocument doc = (EPMDocument) iterator.next();
					WTContainerRef docCntrRef = doc.getContainerReference();
					WTContainerRef partCntrRef = part.getContainerReference();
					if (EPMContainerHelper.isSameSolution(docCntrRef, partCntrRef)) {
						return true;
					}
				}
			}

		}
		return false;
	}

	/**
	 * For each document in the set and each build rule reached from it, checks the rule's target.
	 * The target must be in the same set when it is a sandbox working copy, when the document was
	 * created in the sandbox, when the target was created in the sandbox, or when the rule is a
	 * derived-representation rule with a sandbox-created target. During check-in any such case
	 * fails; during undo checkout it fails only if document or target is past its first iteration,
	 * or in the derived-representation case. Example: undo checkout with both at iteration one and
	 * an ordinary rule passes.
	 */
	protected static void scanBuildRelations(WTSet vetoableObjects, WTKeyedMap docToTerminalBuildRules, boolean isChkIn)
			throws WTException {

		for (Iterator iterator = vetoableObjects.persistableIterator(EPMDocument.class, true); iterator
				.hasNext();) {
			EPMDocument checkedInDoc = (EPMDocument) iterator.next();
			boolean isCreatedInSandbox = EPMContainerHelper.isCreatedInSandbox(checkedInDoc);
			WTCollection buildRules = (WTCollection) docToTerminalBuildRules.get(checkedInDoc);
			if (buildRules != null && buildRules.size() > 0) {
				for (Iterator iterator1 = buildRules.persistableIterator(); iterator1.hasNext();) {
					BuildRule buildRule = (BuildRule) iterator1.next();
					Versioned targetDoc = (Versioned) buildRule.getBuildTarget();
					boolean targetDocisInSandbox =
							SandboxHelper.service.isWorkingCopy(targetDoc);
					boolean isTargetCreatedInSandbox=false;
					// While a sandbox undo checkout is in progress, the target's sandbox creation
					// is not tested and the flag stays false.
					if(!EPMEventServiceHelper.isSandboxUndoCheckoutInProgress())
					{
					 isTargetCreatedInSandbox = EPMContainerHelper.isCreatedInSandbox((WTContained)targetDoc);
					}
					boolean isCheckedInIsOneIter =
							VersionControlHelper.service.isFirstIteration(checkedInDoc);
					boolean isTargetDocOneIter =
							VersionControlHelper.service.isFirstIteration(targetDoc);

					boolean isCreatedByDevrep = false;
					if (buildRule instanceof EPMDerivedRepRule) {
						if (EPMContainerHelper.isCreatedInSandbox((WTContained) targetDoc))
							isCreatedByDevrep = true;
					}
					if ((!vetoableObjects.contains(targetDoc))
							&& (targetDocisInSandbox || isCreatedInSandbox||isTargetCreatedInSandbox || isCreatedByDevrep)) {
						if (isChkIn || (!isCheckedInIsOneIter)
								|| (!isTargetDocOneIter) || isCreatedByDevrep) {
							Object[] args =
									new Object[] {
											checkedInDoc.getDisplayIdentity(),
											((WTObject) targetDoc).getDisplayIdentity() };
							

							throw new EPMBuildDependencyException(EPMRESOURCE, "110", args);
						}
					}
				}
			}
		}
	}


	/**
	 * Compares each checked-in working copy's build rules with those of its original. Targets of
	 * the original's rules are mapped to their working copies in the checked-in document's
	 * container; any such working copy the document no longer reaches through its own rules, and
	 * that is not in the set, throws. Example: original O built T, its working copy W has no rule
	 * to T's working copy T2, and T2 is not being checked in, so the check-in fails.
	 */
	protected static void scanBuildRelationsForOriginalCopies(WTSet vetoableObjects, WTKeyedMap docToTerminalBuildRules, WTValuedMap copiesMap)
			throws WTException {

		WTCollection docSet2 = copiesMap.wtValues();

		WTKeyedMap originalToTermBuildRules =
				navigateBuildRules(docSet2, "buildTarget", null);

		for (Iterator iterator = vetoableObjects.persistableIterator(EPMDocument.class, true); iterator
				.hasNext();) {
			EPMDocument checkedInDoc = (EPMDocument) iterator.next();
			WTContainerRef partCntrRef = checkedInDoc.getContainerReference();
			// Documents without an original in the map are skipped.
			EPMDocument currentVersionInRep = (EPMDocument) copiesMap.getPersistable(checkedInDoc);
			if (currentVersionInRep != null) {
				WTCollection originalTermBuildRules =
						(WTCollection) originalToTermBuildRules.get(currentVersionInRep);
				// Map the targets of the original's build rules to their sandbox working copies.
				if (originalTermBuildRules != null) {
					if (originalTermBuildRules.size() > 0) {
						WTSet actualTermDocSet = new WTHashSet(originalTermBuildRules.size(), 2);
						for (Iterator iterator1 = originalTermBuildRules.persistableIterator(); iterator1
								.hasNext();) {
							BuildRule buildRule = (BuildRule) iterator1.next();
							BuildTarget buildTarget = buildRule.getBuildTarget();
							BuildTarget sandboxCopyOfOriginalTarget =
									(BuildTarget) SandboxHelper.service.getWorkingCopyOf(
											(Versioned) buildTarget, partCntrRef);
							// Targets with no working copy in this container are not required.
							if (sandboxCopyOfOriginalTarget != null) {
								actualTermDocSet.add(sandboxCopyOfOriginalTarget);
							}
						}

						WTSet builtTermDocSet = new WTHashSet(10, 2);
						WTCollection buildRules = (WTCollection) docToTerminalBuildRules.get(checkedInDoc);
						if (buildRules != null) {
							if (buildRules.size() > 0) {
								for (Iterator iterator1 = buildRules.persistableIterator(); iterator1
										.hasNext();) {
									BuildRule buildRule = (BuildRule) iterator1.next();
									builtTermDocSet.add(buildRule.getBuildTarget());
								}
							}
						}
						// What remains are the original's targets that the working copy no longer
						// builds.
						actualTermDocSet.removeAll(builtTermDocSet);
						if (actualTermDocSet.size() > 0) {
							for (Iterator iterator1 = actualTermDocSet.persistableIterator(); iterator1
									.hasNext();) {
								BuildTarget mv = (BuildTarget) iterator1.next();
								if (!vetoableObjects.contains(mv)) {
									Object[] args =
											new Object[] {
													checkedInDoc.getDisplayIdentity(),
													((WTObject) mv).getDisplayIdentity() };
									throw new EPMBuildDependencyException(EPMRESOURCE, "128", args);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Iteration-level lookup for a sharing change. Returns a pair of maps: each input object to
	 * the workspaces in the given container whose checkpoints hold that exact iteration, and each
	 * such workspace to the input objects it holds. Empty input or no matches give two empty maps.
	 */
	protected static WTKeyedMap[] lookupCheckpoint(WTCollection vetoableObjects,
			WTContainerRef context) throws WTException, WTPropertyVetoException {

		WTKeyedMap oWSVersionDeleteMap = new WTKeyedHashMap();
		WTKeyedMap checkpointRemoveMap = new WTKeyedHashMap();
		WTKeyedMap[] wtKeyedMaps = {
				oWSVersionDeleteMap, checkpointRemoveMap
		};

		int vetoableSize = vetoableObjects.size();
		if (vetoableSize == 0) {
			return wtKeyedMaps;
		}

		// The query reports baselined objects by id, so the inputs are indexed by id to map hits
		// back to them.
		Map<Long, Persistable> byIdsMap = new HashMap<Long, Persistable>(vetoableSize);

		Object key = null;

		Persistable deletedAffectedObject = null;

		long objectID = 0;
		for (Iterator objectsIterator = vetoableObjects.persistableIterator(); objectsIterator
				.hasNext();) {

			Persistable persistable = (Persistable) objectsIterator.next();
			ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(persistable);
			objectID = oid.getId();
			byIdsMap.put(new Long(objectID), persistable);
		}

		Map validObjectsMap = getWorkspacesAssociatedToIterations(vetoableObjects, context);

		int size = validObjectsMap.size();
		if (size == 0) {
			return wtKeyedMaps;
		}

		WTSet workspacesSet = null;
		WTSet validVersionsSet = null;

		Iterator keyIterator = validObjectsMap.keySet().iterator();

		Persistable versionToBaseline = null;
		Persistable baselineValidVersion = null;

		while (keyIterator.hasNext()) {
			long baselinedVersionID = ((Long) keyIterator.next()).longValue();
			versionToBaseline = (Persistable) byIdsMap.get(new Long(baselinedVersionID));
			// Each returned id should come from the inputs, since the query is limited to their
			// ids; any other id is treated as an error.
			if (versionToBaseline == null)
				throw new NullPointerException();
			workspacesSet = (WTSet) validObjectsMap.get(new Long(baselinedVersionID));
			validVersionsSet = (WTSet) oWSVersionDeleteMap.get(versionToBaseline);
			if (validVersionsSet == null) {
				oWSVersionDeleteMap.put(versionToBaseline, workspacesSet);
			} else {
				validVersionsSet.addAll(workspacesSet);
			}
		}

		Object vo = null;

		// Inverts the first map. Example: object A held in workspaces W1 and W2 gives W1 to {A}
		// and W2 to {A}.
		for (Iterator workspaceIterator = oWSVersionDeleteMap.wtKeySet().iterator(); workspaceIterator
				.hasNext();) {
			vo = workspaceIterator.next();
			Iterator wsIterator = ((WTSet) oWSVersionDeleteMap.get(vo)).persistableIterator();
			while (wsIterator.hasNext()) {
				baselineValidVersion = (Persistable) wsIterator.next();
				validVersionsSet = (WTSet) checkpointRemoveMap.get(baselineValidVersion);
				if (validVersionsSet == null) {
					validVersionsSet = new WTHashSet();
					validVersionsSet.add(vo);
					checkpointRemoveMap.put(baselineValidVersion, validVersionsSet);
				} else {
					validVersionsSet.add(vo);
				}
			}
		}
		return wtKeyedMaps;

	}

	/**
	 * For each concrete class among the inputs, one self-join query finds pairs joined by a
	 * SandboxCheckinLink: the first copy's branch id is among the ids of the inputs, the link's
	 * role B is the first copy and its role A a second copy in the given container. Each row maps
	 * the second copy's branch key to the first copy's branch key. Descendant classes are excluded
	 * so each query matches its exact class. Empty input returns an empty map.
	 */
	protected static WTValuedMap getSandboxCopies(WTSet validObjects,
			 WTContainerRef wsContext) throws WTException,
			WTPropertyVetoException {

		WTValuedMap sandboxMap = new WTValuedHashMap(validObjects.size(), 2, 2);
		if (validObjects.isEmpty()) {
			return sandboxMap;
		}

		for (Iterator classItr = validObjects.classIterator(); classItr.hasNext();) {
			Class classInterface = (Class) classItr.next();
			WTSet classObjects = (WTSet) validObjects.subCollection(classInterface, false);

			QuerySpec sandboxQuerySpec = new QuerySpec();
			int sandboxClassIndex = 0;
			int sandboxClassIndex2 = 0;
			sandboxClassIndex = sandboxQuerySpec.appendClassList(classInterface, false);
			sandboxClassIndex2 = sandboxQuerySpec.appendClassList(classInterface, false);
			int sandboxClassIndex3 =
					sandboxQuerySpec.appendClassList(SandboxCheckinLink.class, false);
			int firstCopyAlias[] = new int[] { sandboxClassIndex };
			int secondCopyAlias[] = new int[] { sandboxClassIndex3, sandboxClassIndex };
			int thirdCopyAlias[] = new int[] { sandboxClassIndex3, sandboxClassIndex2 };
			int fourthCopyAlias[] = new int[] { sandboxClassIndex2 };

			sandboxQuerySpec.setDescendantsIncluded(false, sandboxClassIndex);
			sandboxQuerySpec.setDescendantsIncluded(false, sandboxClassIndex2);

			// Select order fixes the row layout: element 0 is the first copy's branch id, element
			// 1 the second copy's.
			sandboxQuerySpec.appendSelectAttribute("iterationInfo.branchId", sandboxClassIndex,
					false);
			sandboxQuerySpec.appendSelectAttribute("iterationInfo.branchId", sandboxClassIndex2,
					false);

			sandboxQuerySpec.appendWhere(EPMQueryHelper.buildExpression(classInterface,
					"iterationInfo.branchId", classObjects.toIdArray()), firstCopyAlias);
			sandboxQuerySpec.appendAnd();
			sandboxQuerySpec.appendWhere(new SearchCondition(new ClassAttribute(SandboxCheckinLink.class,
					"roleBObjectRef.key.id"), "=", new ClassAttribute(classInterface,
					"thePersistInfo.theObjectIdentifier.id")), secondCopyAlias);
			sandboxQuerySpec.appendAnd();
			sandboxQuerySpec.appendWhere(new SearchCondition(new ClassAttribute(SandboxCheckinLink.class,
					"roleAObjectRef.key.id"), "=", new ClassAttribute(classInterface,
					"thePersistInfo.theObjectIdentifier.id")), thirdCopyAlias);
			sandboxQuerySpec.appendAnd();
			sandboxQuerySpec.appendWhere(new SearchCondition(classInterface,
					"containerReference.key.id", "=", ((ObjectIdentifier) wsContext
							.getKey()).getId()), fourthCopyAlias);

			QueryResult result = PersistenceHelper.manager.find((StatementSpec) sandboxQuerySpec);
			if (result.size() == 0) {
				continue;
			}	
			
			Object[] tmpObj;
			while (result.hasMoreElements()) {
				tmpObj = (Object[]) result.nextElement();
				sandboxMap.put(VersionForeignKey.newVersionForeignKey(classInterface, ((Number) tmpObj[1])
						.longValue()), VersionForeignKey.newVersionForeignKey(classInterface, ((Number) tmpObj[0])
						.longValue()));
			}
		}
		return sandboxMap;
	}

	/**
	 * Branch-level lookup for a version share. Each input is keyed by its class and branch id; the
	 * sandbox counterparts found by getSandboxCopies are added so workspaces holding them also
	 * count. Each branch hit is mapped back to its input, directly or through the sandbox map, and
	 * its workspaces are merged per input. The second returned map comes from
	 * getWorkspacesAssociatedToBranches; with empty input it is returned null.
	 */
	protected static WTKeyedMap[] lookupBranch(WTCollection vetoableObjects,
			WTContainerRef context) throws WTException, WTPropertyVetoException {

		WTKeyedMap oWSVersionDeleteMap = new WTKeyedHashMap();
		WTKeyedMap checkpointRemoveMap = null;
		WTKeyedMap[] maps = {
				oWSVersionDeleteMap, checkpointRemoveMap
		};

		int vetoableSize = vetoableObjects.size();
		if (vetoableSize == 0) {
			return maps;
		}
		WTSet vetoableVersionedObjects = new WTHashSet(vetoableSize, 2);
		Map<Object, Persistable> byBranchIDsMap = new HashMap<Object, Persistable>(vetoableSize);

		QueryKey qkey = null;
		long branchID = 0;
		for (Iterator objectsIterator = vetoableObjects.persistableIterator(); objectsIterator
				.hasNext();) {

			Persistable iteration = (Persistable) objectsIterator.next();
			branchID = VersionControlHelper.getBranchIdentifier((Iterated) iteration);
			qkey = VersionForeignKey.newVersionForeignKey(iteration.getClass(), branchID);
			byBranchIDsMap.put(qkey, iteration);
			vetoableVersionedObjects.add(iteration);
		}

		WTValuedMap sandboxMap = getSandboxCopies(vetoableVersionedObjects, context);

		// The query set now holds both the input iterations and the branch keys of their sandbox
		// counterparts.
		vetoableVersionedObjects.addAll(sandboxMap.wtKeySet());

		WTKeyedMap[] workspaceMaps =
				getWorkspacesAssociatedToBranches(vetoableVersionedObjects, context);

		WTKeyedMap branchWorkspacesMap = workspaceMaps[0];
		maps[1] = workspaceMaps[1];

		int size = branchWorkspacesMap.size();
		if (size == 0) {
			return maps;
		}

		WTSet workspacesSet = null;
		WTSet branchVersions = null;

		Iterator keyIterator = branchWorkspacesMap.wtKeySet().queryKeyIterator();

		Object branchedObject = null;
		Object baselinedVersion = null;

		while (keyIterator.hasNext()) {
			baselinedVersion = keyIterator.next();
			workspacesSet = (WTSet) branchWorkspacesMap.get(baselinedVersion);
			// A hit on a sandbox counterpart is translated back to the input branch key; a hit on
			// an input branch has no entry and is looked up directly.
			QueryKey newBaselinedVersion = sandboxMap.getQueryKey((QueryKey) baselinedVersion);
			if (newBaselinedVersion == null) {
				branchedObject = byBranchIDsMap.get(baselinedVersion);
			} else {
				branchedObject = byBranchIDsMap.get(newBaselinedVersion);
			}
			// Each hit is expected to map to an input; anything else is treated as an error.
			if (branchedObject == null) {
				throw new NullPointerException();
			}
			branchVersions = (WTSet) oWSVersionDeleteMap.get(branchedObject);
			if (branchVersions == null) {
				oWSVersionDeleteMap.put(branchedObject, workspacesSet);
			} else {
				branchVersions.addAll(workspacesSet);
			}

		}

		return maps;
	}

	/**
	 * For each concrete class, joins baseline members to objects of that class whose branch id is
	 * among the given ids and to workspaces of the given container whose checkpoint owns the
	 * baseline. Returns two maps: branch key to workspaces, and workspace to baselined iterations.
	 * Classes with no rows add nothing.
	 */
	protected static WTKeyedMap[] getWorkspacesAssociatedToBranches(WTSet validObjects,
			WTContainerRef context) throws WTException, WTPropertyVetoException {

		WTKeyedMap vWSMap = new WTKeyedHashMap(validObjects.size(), 2);
		WTKeyedMap vVersieMap = new WTKeyedHashMap(validObjects.size());
		WTKeyedMap[] maps = {
				vWSMap, vVersieMap
		};
		for (Iterator classItr = validObjects.classIterator(); classItr.hasNext();) {
			Class classInterface = (Class) classItr.next();
			WTSet classObjects = (WTSet) validObjects.subCollection(classInterface, false);

			// Find workspaces associated to these object iterations
			QuerySpec querySpec = new QuerySpec();
			querySpec.setDescendantQuery(false);
			int baselineClassIndex = querySpec.appendClassList(BaselineMember.class, false);
			// Row layout follows the select order: the workspace, then the baselined object, then
			// its branch id.
			int workspaceClassIndex = querySpec.appendClassList(EPMWorkspace.class, true);
			int versionClassIndex = querySpec.appendClassList(classInterface, true);

			int baselineClassAliasIndices1[] = new int[] { versionClassIndex };
			int baselineClassAliasIndices2[] = new int[] { baselineClassIndex, versionClassIndex };
			int baselineClassAliasIndices3[] = new int[] { baselineClassIndex, workspaceClassIndex };
			int baselineClassAliasIndices4[] = new int[] { workspaceClassIndex };

			querySpec.appendSelectAttribute("iterationInfo.branchId", versionClassIndex, false);
			querySpec.appendWhere(new SearchCondition(classInterface, "iterationInfo.branchId",
					classObjects.toIdArray()), baselineClassAliasIndices1);
			querySpec.appendAnd();
			querySpec.appendWhere(new SearchCondition(BaselineMember.class,
					"roleBObjectRef.key.id", classInterface, "thePersistInfo.theObjectIdentifier.id"),
					baselineClassAliasIndices2);
			querySpec.appendAnd();
			querySpec.appendWhere(new SearchCondition(BaselineMember.class,
					"roleAObjectRef.key.id", EPMWorkspace.class, "checkpointReference.key.id"),
					baselineClassAliasIndices3);
			querySpec.appendAnd();
			querySpec.appendWhere(new SearchCondition(EPMWorkspace.class,
					"containerReference.key.id", "=", ((ObjectIdentifier) context
							.getKey()).getId()), baselineClassAliasIndices4);

			QueryResult result = PersistenceHelper.manager.find((StatementSpec) querySpec);

			if (!result.hasMoreElements()) {
				continue;
			}

			Object[] tmpObj;
			while (result.hasMoreElements()) {
				tmpObj = (Object[]) result.nextElement();
				EPMWorkspace ws = (EPMWorkspace) tmpObj[0];

				// object baselined in the workspace
				Object baselinedobj = tmpObj[1];
				VersionForeignKey vfk =
						VersionForeignKey.newVersionForeignKey(classInterface, ((Number) tmpObj[2])
								.longValue());

				// map the version with all the affected workspaces
				WTSet workspacesSet = (WTSet) vWSMap.get(vfk);

				if (workspacesSet == null) {
					workspacesSet = new WTHashSet();
					vWSMap.put(vfk, workspacesSet);
				}
				workspacesSet.add(ws);

				workspacesSet = (WTSet) vVersieMap.get(ws);
				if (workspacesSet == null) {
					workspacesSet = new WTHashSet();
					vVersieMap.put(ws, workspacesSet);
				}
				workspacesSet.add(baselinedobj);
			}
		}
		return maps;
	}

	/**
	 * Single query over baseline members whose role B id is among the inputs' ids, joined to
	 * workspaces of the given container whose checkpoint is role A. Returns each baselined id,
	 * boxed as Long, mapped to the set of its workspaces; no rows give an empty map.
	 */
	protected static Map<Long, WTSet> getWorkspacesAssociatedToIterations(
			WTCollection validObjects, WTContainerRef cntReference) throws WTException,
			WTPropertyVetoException {

		Map vWSMap = new HashMap();

		// Find workspaces associated to these object iterations
		QuerySpec querySpec = new QuerySpec();
		querySpec.setDescendantQuery(false);
		int baselineClassIndex = querySpec.appendClassList(BaselineMember.class, false);
		int workspaceClassIndex = querySpec.appendClassList(EPMWorkspace.class, true);

		int baselineClassAliasIndices1[] = new int[] { baselineClassIndex };
		int baselineClassAliasIndices2[] = new int[] { baselineClassIndex, workspaceClassIndex };
		int baselineClassAliasIndices3[] = new int[] { workspaceClassIndex };

		querySpec.appendSelectAttribute("roleBObjectRef.key.id", baselineClassIndex, false);
		querySpec.appendWhere(new SearchCondition(BaselineMember.class, "roleBObjectRef.key.id",
				validObjects.toIdArray()), baselineClassAliasIndices1);
		querySpec.appendAnd();
		querySpec.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id",
				EPMWorkspace.class, "checkpointReference.key.id"), baselineClassAliasIndices2);
		querySpec.appendAnd();
		querySpec.appendWhere(new SearchCondition(EPMWorkspace.class, "containerReference.key.id",
				"=", ((ObjectIdentifier) cntReference.getKey()).getId()),
				baselineClassAliasIndices3);

		QueryResult result = PersistenceHelper.manager.find((StatementSpec) querySpec);
		if (!result.hasMoreElements()) {
			return vWSMap;
		}

		Object[] tmpObj;
		while (result.hasMoreElements()) {
			tmpObj = (Object[]) result.nextElement();
			EPMWorkspace ws = (EPMWorkspace) tmpObj[0];

			// map the version with all the affected workspaces
			Long versionID = new Long(((Number) tmpObj[1]).longValue());
			WTSet workspacesSet = (WTSet) vWSMap.get(versionID);

			if (workspacesSet == null) {
				workspacesSet = new WTHashSet();
				vWSMap.put(versionID, workspacesSet);
			}
			workspacesSet.add(ws);

		}

		return vWSMap;
	}


	public static void listEventMap(Map<?, ?> eventMap) throws WTException {
	}

	/**
	 * Delegates to EPMNavigateUtility with the CONTAINS_OLD relationship and no query; the
	 * processor decides what is returned.
	 */
	public static Object navigateOldContainsForMigrator(WTCollection from, NavigateResultProcessor np)
	throws WTException {
		return EPMNavigateUtility.navigate(from, Relationship.CONTAINS_OLD, null, np, true);
	}

	/**
	 * Same as the method above but following CONTAINED_IN_OLD.
	 */
	public static Object navigateOldContainedInForMigrator(WTCollection from,
			NavigateResultProcessor np) throws WTException {
		return EPMNavigateUtility.navigate(from, Relationship.CONTAINED_IN_OLD, null, np, true);
	}

	/**
	 * Convenience form that passes false for allDerivedReps.
	 */
	public static WTHashSet getDerivedRepHistoriesInSet(WTCollection binaryDocuments)
	throws WTException {
		return (WTHashSet) getDerivedRepHistoriesInSet(binaryDocuments, false);
	}

	/**
	 * Gathers derived-representation histories for the derived documents in the collection, plus
	 * histories of the same build rules not yet collected. Extra histories are dropped when their
	 * built document, or the original of a working copy checked out by the current user, is
	 * already covered; of the rest one per built and builder branch pair is kept, and working-copy
	 * entries are then pruned. The survivors are added to the first set. Input with no derived
	 * documents, or derived documents with no histories, give an empty set.
	 */
	public static WTSet getDerivedRepHistoriesInSet(WTCollection binaryDocuments,
			boolean allDerivedReps) throws WTException {
		WTSet derivedReps = new WTHashSet();

		WTSet derivedDocs = new WTHashSet();
		Iterator iterator = binaryDocuments.persistableIterator();
		while (iterator.hasNext()) {
			EPMDocument doc = (EPMDocument) iterator.next();
			if (doc.isDerived()) {
				derivedDocs.add(doc);
			}
		}
		if (derivedDocs.size() > 0) {
			derivedReps = (WTSet) EPMSrvStructureHelper.service.expand(derivedDocs,
					EPMDerivedRepHistory.class, "builtBy", null,
					new NavigateCollectors.LinksObjects(new WTHashSet()));
		}

		// start processing only if there are derived reps
		if (derivedReps.size() > 0) {
			WTSet derivedDocSet = new WTHashSet();
			Set buildRuleIdSet = new HashSet();
			for (Iterator iterator1 = derivedReps.persistableIterator(); iterator1.hasNext();) {
				EPMDerivedRepHistory derivedRepHist = (EPMDerivedRepHistory) iterator1.next();
				// remove duplicates not needed, since set
				derivedDocSet.add((EPMDocument) derivedRepHist.getBuilt());
				buildRuleIdSet.add(new Long(derivedRepHist.getBuildRuleID()));
			}

			// Create Array from the Set
			long buildRuleIds[] = new long[buildRuleIdSet.size()];
			int counter = 0;
			for (Iterator iter = buildRuleIdSet.iterator(); iter.hasNext();) {
				Long buildRuleId = (Long) iter.next();
				buildRuleIds[counter++] = buildRuleId.longValue();
			}

			// Check if derivedDocSet is already built
			// against the same build Rule ID
			QuerySpec tempQuerySpec = new QuerySpec(EPMDerivedRepHistory.class);
			// The second expand below is limited to histories sharing a build rule id with those
			// already found, and the ones already found are then removed from its result.
			tempQuerySpec.appendWhere(new SearchCondition(EPMDerivedRepHistory.class,
					"buildRuleID", buildRuleIds), new int[] { 0 });

			WTSet allDerivedBuildHistories =
					(WTSet) EPMSrvStructureHelper.service.expand(derivedDocSet,
							EPMDerivedRepHistory.class, "built", tempQuerySpec,
							new NavigateCollectors.LinksObjects(new WTHashSet()));
			allDerivedBuildHistories.removeAll(derivedReps);

			// The current principal decides which working copies count as the caller's own
			// checkouts.
			WTPrincipal principal = SessionHelper.manager.getPrincipal();
			WTSet builtObjs = new WTHashSet(derivedReps.size(), 2);
			for (Iterator iterator1 = derivedReps.persistableIterator(); iterator1.hasNext();) {
				EPMDerivedRepHistory history = (EPMDerivedRepHistory) iterator1.next();
				EPMDocument builtDoc = (EPMDocument) history.getBuilt();
				builtObjs.add(builtDoc);
				if (WorkInProgressHelper.isWorkingCopy(builtDoc)
						&& WorkInProgressHelper.isCheckedOut(builtDoc, principal)) {
					EPMDocument original =
							(EPMDocument) WorkInProgressHelper.service.originalCopyOf(builtDoc);
					builtObjs.add(original);
				}
			}
			for (Iterator iter = allDerivedBuildHistories.persistableIterator(); iter.hasNext();) {
				EPMDerivedRepHistory history = (EPMDerivedRepHistory) iter.next();
				EPMDocument rep = (EPMDocument) history.getBuilt();
				// drop histories whose reps are already collected
				if (builtObjs.contains(rep)) {
					iter.remove();
				} else if (WorkInProgressHelper.isWorkingCopy(rep)
						&& WorkInProgressHelper.isCheckedOut(rep, principal)) {
					EPMDocument original =
							(EPMDocument) WorkInProgressHelper.service.originalCopyOf(rep);
					if (builtObjs.contains(original)) {
						// reiteration
						iter.remove();
					}
				}
			}

			// keep only the latest history per built/builtBy branch pair
			Map builtObjMap = new HashMap();
			// Keyed by a string formed from the built and builder branch ids. The first history
			// seen is stored; a later one replaces it only when its built iteration series is
			// higher. Example: stored iteration 2 and incoming 3, so 3 is kept.
			for (Iterator iter = allDerivedBuildHistories.persistableIterator(); iter.hasNext();) {
				EPMDerivedRepHistory history = (EPMDerivedRepHistory) iter.next();
				EPMDocument built = (EPMDocument) history.getBuilt();
				EPMDocument builtBy = (EPMDocument) history.getBuiltBy();
				Long docBranchIdLong = new Long(built.getBranchIdentifier());
				Long builtByDocBranchIdLong = new Long(builtBy.getBranchIdentifier());
				EPMDerivedRepHistory existingRepHistory =
						(EPMDerivedRepHistory) builtObjMap.get(""+docBranchIdLong
								+builtByDocBranchIdLong);
				EPMDocument existingRep = null;
				if (existingRepHistory == null) {
					builtObjMap.put(""+docBranchIdLong+builtByDocBranchIdLong,
							history);
				} else {
					existingRep = (EPMDocument) existingRepHistory.getBuilt();
				}
				if (existingRep != null
						&& existingRep.getIterationIdentifier().getSeries().lessThan(
								built.getIterationIdentifier().getSeries())) {
					builtObjMap.put(""+docBranchIdLong+builtByDocBranchIdLong,
							history);
				}
			}

			WTKeyedMap derivedToRepHist = new WTKeyedHashMap(builtObjMap.values().size(), 2);
			for (Iterator iter = builtObjMap.values().iterator(); iter.hasNext();) {
				EPMDerivedRepHistory history = (EPMDerivedRepHistory) iter.next();
				EPMDocument built = (EPMDocument) history.getBuilt();
				derivedToRepHist.put(built, history);
			}
			

				// For a surviving working copy checked out by the current user, the entry for its
				// original is removed when allDerivedReps is false, otherwise the working copy's
				// own entry; a working copy checked out by someone else is always removed.
				for (Iterator iter = builtObjMap.values().iterator(); iter.hasNext();) {
					EPMDerivedRepHistory history = (EPMDerivedRepHistory) iter.next();
					EPMDocument built = (EPMDocument) history.getBuilt();
					if (WorkInProgressHelper.isWorkingCopy(built)) {
						if (WorkInProgressHelper.isCheckedOut(built, principal)) {
							if (!allDerivedReps) {
								EPMDocument original =
										(EPMDocument) WorkInProgressHelper.service
												.originalCopyOf(built);
								derivedToRepHist.remove(original);
							} else {
								derivedToRepHist.remove(built);
							}
						} else {
							derivedToRepHist.remove(built);
						}
					}
				}
		

			derivedReps.addAll(derivedToRepHist.values());
		}
		return derivedReps;
	}

	/**
	 * Expands the roots over every valid concrete BuildRule subclass from DatabaseInfoUtilities
	 * and merges the per-subclass results into one map of root to rule set. Null or empty roots
	 * give an empty map without querying.
	 */
	private static WTKeyedMap navigateBuildRules(WTCollection roots, String roleName,
			QuerySpec qs) throws WTException {
		final WTKeyedMap collection = new WTKeyedHashMap();
		if (roots != null && roots.size() > 0) {
            final Collection validSubClasses = DatabaseInfoUtilities.getValidSubClassInfos(BuildRule.class);
            NavigateCollectors.LinksObjects objects = new NavigateCollectors.LinksObjects(new WTKeyedHashMap(roots.size(), 2), false);           
            for (Iterator it = validSubClasses.iterator(); it.hasNext();)
            {
                ClassInfo classInfo = (ClassInfo) it.next();
                Class activableClass=classInfo.getBusinessClass();
    			final WTKeyedMap temp =
                        (WTKeyedMap) EPMSrvStructureHelper.service.expand(roots, activableClass, roleName, qs, objects);
                for (Iterator itr = temp.wtKeySet().persistableIterator(); itr.hasNext();)
                {
                    final Persistable key = (Persistable) itr.next();
                    WTCollection value = (WTCollection) temp.get(key);
                    WTCollection existingValue = (WTCollection) collection.get(key);
                    if (existingValue == null)
                    {
                        existingValue = new WTHashSet();
                        collection.put(key, existingValue);
                    }     
                    // Values are merged into a fresh set per key, so results from several
                    // subclasses combine and repeats collapse.
                    existingValue.addAll(value);
                }
            }
        }

		return collection;
	}

	/**
	 * Same as navigateBuildRules but across BuildHistory subclasses.
	 */
	private static WTKeyedMap navigateBuildHistories(WTCollection roots, String roleName,
			QuerySpec qs) throws WTException {

		final WTKeyedMap collection = new WTKeyedHashMap();
		if (roots != null && roots.size() > 0) {
            final Collection validSubClasses = DatabaseInfoUtilities.getValidSubClassInfos(BuildHistory.class);
            NavigateCollectors.LinksObjects objects = new NavigateCollectors.LinksObjects(new WTKeyedHashMap(roots.size()), false);
           
            for (Iterator it = validSubClasses.iterator(); it.hasNext();)
            {
                ClassInfo classInfo = (ClassInfo) it.next();
                Class activableClass=classInfo.getBusinessClass();
                final WTKeyedMap temp =
                        (WTKeyedMap) EPMSrvStructureHelper.service.expand(roots, activableClass, roleName, qs, objects);
                for (Iterator itr = temp.wtKeySet().persistableIterator(); itr.hasNext();)
                {
                    final Persistable key = (Persistable) itr.next();
                    WTCollection value = (WTCollection) temp.get(key);
                    WTCollection existingValue = (WTCollection) collection.get(key);
                    if (existingValue == null)
                    {
                        existingValue = new WTHashSet();
                        collection.put(key, existingValue);
                    }     
                    existingValue.addAll(value);
                }
            }
        }
		return collection;
	}

	/**
	 * For the documents given, removes association links that mirror their model-item build rules:
	 * a link is removed when its source is the document's model item named by a rule's master and
	 * its target is that rule's part. Rules without a model item, and rules whose part or document
	 * is terminal, are skipped. The build service is notified before removal with each target
	 * mapped to its sources.
	 */
	public static void deleteUnwantedEPMBuildRuleAssociationLinks(WTCollection docIterations)
			throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("Entering deleteUnwantedEPMBuildRuleAssociationLinks with iterations = "
					+ docIterations);
		}

		WTCollection docs = docIterations.subCollection(EPMDocument.class, true);

		if (docs.size() > 0) {
		// Each document mapped to its EPMBuildRule links reached through the buildTarget role.
		final WTKeyedMap docToTarget2BuildRules =
				(WTKeyedMap) EPMSrvStructureHelper.service.expand(docs, EPMBuildRule.class,
						"buildTarget", null, new NavigateCollectors.Links(
								new WTKeyedHashMap(docs.size(), 2), false));

		if (docToTarget2BuildRules.size() > 0) {
			// Model items of the documents, reshaped into document to (master to item), with all
			// items gathered for one association-link expand.
			final WTKeyedMap associationFilesToBuildModelItems =
					ModelItemHelper.manager.getModelItems(docs);
			WTKeyedMap modelItemIdToModelItemMap = new WTKeyedHashMap();
			WTSet allModelItemLinks = new WTHashSet();
			if (associationFilesToBuildModelItems.size() > 0) {

				for (Iterator iterator = associationFilesToBuildModelItems.wtKeySet()
						.persistableIterator(); iterator.hasNext();) {
					EPMDocument iteration = (EPMDocument) iterator.next();
					WTSet modelItems =
							(WTSet) associationFilesToBuildModelItems.get(iteration);
					WTKeyedMap map = (WTKeyedMap) modelItemIdToModelItemMap.get(iteration);
					if (map == null) {
						map = new WTKeyedHashMap();
						modelItemIdToModelItemMap.put(iteration, map);
					}
					for (Iterator modelItemsIter = modelItems.persistableIterator(); modelItemsIter
							.hasNext();) {
						ModelItem mItem = (ModelItem) modelItemsIter.next();
						map.put(mItem.getMaster(), mItem);
						allModelItemLinks.add(mItem);
					}
				}
			}
			// Model items mapped to their association links.
			WTKeyedMap build2TargetLinks = (WTKeyedMap) EPMSrvStructureHelper.service.expand(
					allModelItemLinks, EPMBuildRuleAssociationLink.class,
					"buildTarget", null,
					new NavigateCollectors.Links(new WTKeyedHashMap(), false));

			WTSet linksToDelete = new WTHashSet();
			for (Iterator iterator = docs.persistableIterator(); iterator.hasNext();) {
				EPMDocument doc = (EPMDocument) iterator.next();
				WTCollection targetlessLinks = (WTCollection) docToTarget2BuildRules.get(doc);
				if (logger.isDebugEnabled()) {
					logger.debug("doc = " + doc + " rules = " + targetlessLinks);
				}

				if (targetlessLinks != null) {
					for (Iterator iterator2 = targetlessLinks.persistableIterator(); iterator2
							.hasNext();) {
						EPMBuildRule rule = (EPMBuildRule) iterator2.next();
						if (logger.isDebugEnabled()) {
							logger.debug("rule = " + rule);
						}
						if (rule.getModelItemMasterReference() != null
								&& rule.getModelItemMasterReference().getKey() != null) {
							WTPart part = (WTPart) rule.getBuildTarget();
							if (logger.isDebugEnabled()) {
								logger.debug("part = " + part);
							}

							if (!SandboxHelper.isObjectTerminal(part)
									&& !SandboxHelper.isObjectTerminal(doc)) {
								WTKeyedMap modelItemLookUpMap =
										(WTKeyedMap) modelItemIdToModelItemMap.get(doc);
								if (modelItemLookUpMap != null) {

									ModelItem mItem =
											(ModelItem) modelItemLookUpMap.get(rule
													.getModelItemMasterReference());
									if (logger.isDebugEnabled()) {
										logger.debug("modelItem = " + mItem);
									}
									if (mItem != null) {
										WTCollection links = (WTCollection) build2TargetLinks.get(mItem);
										if (logger.isDebugEnabled()) {
											logger.debug("associationLinks = " + links);
										}
										if (links != null) {
											for (Iterator linksIter = links.persistableIterator(); linksIter
													.hasNext();) {
												EPMBuildRuleAssociationLink assoc =
														(EPMBuildRuleAssociationLink) linksIter.next();
												// Both roles must match, since a model item can be
												// linked to several parts.
												if (PersistenceHelper.isEquivalent(mItem, assoc
														.getBuildSource())
														&& PersistenceHelper.isEquivalent(part,
																assoc.getBuildTarget())) {
													linksToDelete.add(assoc);
												}
											}
										}
									}
								}
							} else {
								if (logger.isDebugEnabled()) {
									logger
											.debug("ignoring build rule created for terminal copies");
								}
							}
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("ignoring rule for model item");
							}
						}
					}
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("links2Delete = " + linksToDelete);
			}
			if (linksToDelete.size() > 0) {
				WTKeyedMap objectToItsParentsMap = new WTKeyedHashMap();
				cacheRolesFromBinaryLinks(linksToDelete, objectToItsParentsMap);
				if (!objectToItsParentsMap.isEmpty()) {
					dispatchBuildServiceEvent("NOTIFY_CHANGE_BUILDRULE",
							objectToItsParentsMap.wtKeySet(), null, objectToItsParentsMap);
				}
				// The event is dispatched before the remove, so listeners run while the links
				// still exist.
				PersistenceServerHelper.manager.remove(linksToDelete);
			}
		}
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Leaving deleteUnwantedEPMBuildRuleAssociationLinks ");
		}
	}

	/**
	 * Groups role A objects under their role B object, adding to an existing set in place and
	 * putting a new set only when the key is absent. Example: links A1 to B and A2 to B give B to
	 * {A1, A2}.
	 */
	private static void cacheRolesFromBinaryLinks(WTCollection binaryLinks,
			WTKeyedMap targetToSourcesMap) throws WTException {
		for (Iterator iterator = binaryLinks.persistableIterator(); iterator.hasNext();) {
			BinaryLink link = (BinaryLink) iterator.next();
			Persistable roleAObject = link.getRoleAObject();
			Persistable roleBObject = link.getRoleBObject();
			WTCollection sources = (WTCollection) targetToSourcesMap.get(roleBObject);
			if (sources == null) {
				sources = new WTHashSet();
			}
			sources.add(roleAObject);
			if (!targetToSourcesMap.containsKey(roleBObject)) {
				targetToSourcesMap.put(roleBObject, sources);
			}
		}
	}

	/**
	 * Wraps the targets, config spec and parent map into a build service event and dispatches it
	 * as vetoable under the key built from the event type.
	 */
	private static void dispatchBuildServiceEvent(String realEventType, WTCollection targets,
			ConfigSpec configSpec, WTKeyedMap objectToItsParentsMap) throws WTException {
		BuildServiceEvent event =
				new BuildServiceEvent(realEventType, targets, configSpec, objectToItsParentsMap);
		ManagerServiceFactory
				.getDefault()
				.dispatchVetoableEvent(event, BuildServiceEvent.generateEventKey(realEventType));
	}

	/**
	 * Records every build rule reached from the given iterations through the buildSource role,
	 * then removes those rules. Returns two maps: target to (source to [unique id, build type])
	 * for plain rules, and target to (source to (model-item master reference to [unique id, build
	 * type])) for model-item rules. Recording comes before removal so the data outlives the rules.
	 * Empty input returns two empty maps and removes nothing.
	 */
	public static Object[] collectObjectsToCache(WTSet itersToBeCheckedOut) throws WTException
	{
		WTKeyedMap targetToRoles = new WTKeyedHashMap(itersToBeCheckedOut.size() + 1, 2);
		WTKeyedMap targetToRoles2 = new WTKeyedHashMap(itersToBeCheckedOut.size() + 1, 2);
		if (!itersToBeCheckedOut.isEmpty())
		{
			QuerySpec objectsToCache_queryspec = null;
			WTSet buildRules = (WTSet) EPMSrvStructureHelper.service.expand(
				itersToBeCheckedOut,
				EPMBuildRule.class,
				"buildSource",
				objectsToCache_queryspec,
				new NavigateCollectors.LinksObjects(new WTHashSet()));

			for (Iterator iterator = buildRules.persistableIterator();
				iterator.hasNext();
				)
			{
				EPMBuildRule buildRule = (EPMBuildRule) iterator.next();
				BuildSource source = buildRule.getBuildSource();
				BuildTarget target = buildRule.getBuildTarget();
				if (buildRule.getModelItemMasterReference() != null
					&& buildRule.getModelItemMasterReference().getKey() != null)
				{
					WTKeyedMap targetToRoles2Map =
						(WTKeyedMap) targetToRoles2.get(target);
					if (targetToRoles2Map == null)
					{
						targetToRoles2Map =
							new WTKeyedHashMap(itersToBeCheckedOut.size() + 1, 2);
						targetToRoles2.put(target, targetToRoles2Map);
					}

					WTKeyedMap roleMap = (WTKeyedMap) targetToRoles2Map.get(source);
					if (roleMap == null)
					{
						roleMap = new WTKeyedHashMap(itersToBeCheckedOut.size() + 1);
						targetToRoles2Map.put(source, roleMap);
					}
					roleMap.put(
						buildRule.getModelItemMasterReference(),
						new Object[] {
							(new Long(buildRule.getUniqueID())),
							(new Integer(buildRule.getBuildType())) });
				}
				else
				{
					WTKeyedMap targetToRolesMap =
						(WTKeyedMap) targetToRoles.get(target);
					if (targetToRolesMap == null)
					{
						targetToRolesMap =
							new WTKeyedHashMap(itersToBeCheckedOut.size() + 1, 2);
						targetToRoles.put(target, targetToRolesMap);
					}
					targetToRolesMap.put(
						source,
						new Object[] {
							(new Long(buildRule.getUniqueID())),
							(new Integer(buildRule.getBuildType())) });
				}
			}

			// Removal runs only when rules were found, and then covers all of them, model-item
			// rules included.
			if (!buildRules.isEmpty())
				PersistenceServerHelper.manager.remove(buildRules);
		}

		return  new Object[] { targetToRoles, targetToRoles2 };
	}

}
