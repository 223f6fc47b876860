package wt.build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import wt.epm.build.EPMBuildHistory;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspaceManagerEvent;
import wt.events.KeyedEvent;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.pds.DatabaseInfoUtilities;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.config.ConfigSpec;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
 * Default implementation interface for Build Service  which is responsible for executing Build Rules.
 */
public class StandardBuildService
		extends StandardManager
		implements BuildService, Serializable {

	private static final EPMLogger logger = EPMLogger.getLogger(StandardBuildService.class);

	/**
	 * copy the build history of newer iteration linking the built objects.
	 *
	 * @param derivedTo The buildtarget objects which are derived to
	 * @throws WTException
	 **/
	protected void copyHistoryForward(WTCollection derivedTo) throws WTException {
		// Classify the input targets by their derivedFrom build target.
		WTValuedMap derivedFrom = WorkInProgressHelper.service.derivedFroms(derivedTo);
		Iterator newTargetItor = derivedTo.persistableIterator();
		WTKeyedMap oldToNewTargets = new WTValuedHashMap();
		ObjectVector oldTargetVector = new ObjectVector();
		WTCollection sourceTargetCollection = new WTHashSet();
		while (newTargetItor.hasNext()) {
			BuildTarget buildTarget = (BuildTarget) newTargetItor.next();
			BuildTarget oldTarget = (BuildTarget) derivedFrom.getPersistable(buildTarget);
			// A target with no derivedFrom iteration has no history to carry forward.
			if (oldTarget == null) {
				continue;
			}
			// The old-to-new mapping is recorded before the view check, so getEntry can also
			// resolve targets that were skipped for a view mismatch.
			oldToNewTargets.put(oldTarget, buildTarget);
			// Skip old targets whose view differs from the view of the new target.
			if (oldTarget instanceof ViewManageable && buildTarget instanceof ViewManageable) {
				View oldTView = ViewHelper.getView((ViewManageable) oldTarget);
				View targetView = ViewHelper.getView((ViewManageable) buildTarget);
				// Only a view mismatch where both views are non-null excludes the old target; a
				// null view on either side keeps it as a source.
				if (oldTView != null && targetView != null && !PersistenceHelper.isEquivalent(oldTView, targetView)) {
					continue;
				}
				oldTargetVector.addElement(oldTarget);
				sourceTargetCollection.add(oldTarget);
			}
			else {
				oldTargetVector.addElement(oldTarget);
				sourceTargetCollection.add(oldTarget);
			}
		}
		if(oldTargetVector.size() > 0) {
			// Let the target delegates exclude build targets whose histories are not to be notified.
			BuildDelegateFactory factory = new BuildDelegateFactory();
			// The zero-length BuildTarget array makes toArray return a typed BuildTarget[] sized
			// to the collection.
			BuildTarget[] targetArray = (BuildTarget[])sourceTargetCollection.toArray(new BuildTarget[0]);
			// The map is keyed by delegate, and each value is an Object[] of the targets that
			// delegate handles.
			Map targetMap = factory.getBuildTargetDelegateMap(targetArray);
			Iterator iter = targetMap.keySet().iterator();
			while (iter.hasNext()) {
				BuildTargetDelegate delegate = (BuildTargetDelegate)iter.next();
				Object[] objs = (Object[])targetMap.get(delegate);
				Collection targets = Arrays.asList(objs);
				WTCollection targetsToExclude = delegate.filterBuildTargets(new WTHashSet(targets));
				// Excluded targets are removed only from sourceTargetCollection, not from
				// oldTargetVector, so their histories are still copied forward below but no change
				// notification is sent for them.
				sourceTargetCollection.removeAll(targetsToExclude);
			}
			QueryResult rt = EPMSrvStructureHelper.service.expand(new QueryResult(oldTargetVector), BuildHistory.class,
					"builtBy", null,	false);
			WTValuedHashMap linkMap = new WTValuedHashMap();
			WTCollection oldHistories = new WTHashSet();
			while (rt.hasMoreElements()) {
				BuildHistory oldBuildHistory = (BuildHistory) rt.nextElement();
				// Only histories whose built target survived the delegate filtering are collected
				// for notification.
				if (sourceTargetCollection.contains(oldBuildHistory.getRoleBObject())) {
					oldHistories.add(oldBuildHistory);
				}
				WTReference ref = oldBuildHistory.getRoleBObjectRef();
				WTKeyedMap.WTEntry entry = getEntry((WTValuedHashMap) oldToNewTargets, ref);
				// Each old history is copied with its "built" role moved from the old target to
				// the new target mapped to it in oldToNewTargets.
				linkMap.put(oldBuildHistory, PersistenceServerHelper.newCopyLink(oldBuildHistory,
						((WTReference) entry.getValue()).getObject(), "built", null));
			}
			if(linkMap.size() > 0) {
				PersistenceServerHelper.manager.copyLink(linkMap);
			}
			if(!oldHistories.isEmpty()) {
				WTKeyedMap historiesToNotify = new WTKeyedHashMap();
				// historiesToNotify is filled by this call, so it is empty only if no roles were
				// cached for the old histories.
				cacheBothSideRolesOnHistories(oldHistories, historiesToNotify);

				if(!historiesToNotify.isEmpty()) {
					dispatchBuildServiceEvent("NOTIFY_CHANGE_BUILDRULE", historiesToNotify.wtKeySet(),	null, historiesToNotify);
				}
			}
		}
	}

	protected void processWorkInProgressEvent(WorkInProgressServiceEvent event) throws WTException {
    BuildServiceUtility.processBuildEvent(event);
	}

	private void processWorkspaceManagerEvent(EPMWorkspaceManagerEvent event) throws WTException {
		BuildServiceUtility.processBuildEvent(event);
	}

	/**
	 * Get the entry from WTValuedHashMap by reference;
	 * if not found then search using the value.
	 **/
	private WTKeyedMap.WTEntry getEntry(WTValuedHashMap entrySet, WTReference ref) {

		WTKeyedMap.WTEntry result = null;
		// The keys are scanned for one equal to ref, falling back to a value match; null is
		// returned if neither matches.
		for (Iterator i = entrySet.entrySet().iterator(); i.hasNext(); ) {
			WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) i.next();
			if (ref.equals(entry.getKey())) {
				result = entry;
				break;
			}
		}
		if (result == null)
			result = BuildServiceUtility.getEntryByValue(entrySet, ref);
		return result;
	}

	/**
	 * When targets are checked in, we need to check build histories referring to the checked in items
	 * and see if they would use a build source that is checked out instead of checked in.
	 */
	private void validateBuildability(WorkInProgressServiceEvent event) throws WTException {

		// Only the latest iteration of each build source is considered.

		WTValuedMap targetMap = event.getTargetMap();
		WTCollection targets = (WTCollection) ((WTValuedHashMap) targetMap).values();
		WTKeyedMap targetRefMap = BuildServiceUtility.getReferenceMap(targetMap);
		WTCollection buildTargets = targets.subCollection(BuildTarget.class);
		//  if there are no buildTargets checked in, there is nothing to validate.
		if (buildTargets.size() == 0) {
			return;
		}

		ObjectVector ov = new ObjectVector();

		// Matching on branch ids finds rules pointing at any iteration of the checked-in targets,
		// not just the given ones.
		long[] buildTargetBranchIds = EPMQueryHelper.extractBranchIds(buildTargets);
		// One query is run per concrete BuildRule class, because the valid buildSource class
		// differs per link class.
		Iterator itBuildRuleClassInfo = DatabaseInfoUtilities.getValidSubClassInfos(BuildRule.class).iterator();
		while (itBuildRuleClassInfo.hasNext()) {
			Class c1 = ((ClassInfo) itBuildRuleClassInfo.next()).getBusinessClass();
			Class c2 = WTIntrospector.getLinkInfo(c1).getRole("buildSource").getValidClass();

			QuerySpec qs = new QuerySpec();
			// Both classes are selected, so each result row is an Object[] whose order follows the
			// appendClassList calls: index 0 is the rule and index 1 is the source.
			int c1Pos = qs.appendClassList(c1, true);
			int c2Pos = qs.appendClassList(c2, true);

			// looking for rules whose build targets are iterations of buildTargets that are checked in
			qs.appendWhere(new SearchCondition(c1, "roleBObjectRef.key.branchId", buildTargetBranchIds), c1Pos);
			qs.appendAnd();
			// The rule's source side is joined by branch, and the next condition keeps only the
			// latest iteration of that source branch.
			qs.appendWhere(new SearchCondition(new ClassAttribute(c1, "roleAObjectRef.key.branchId"), "=", new ClassAttribute(c2, "iterationInfo.branchId")), c1Pos,	c2Pos);
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(c2, "iterationInfo.latest", "TRUE"), c2Pos);

			QueryResult qr = PersistenceServerHelper.manager.query(qs);
			if (qr.size() > 0) {
				ov.append(qr.getObjectVectorIfc());
			}
		}
		if (ov.size() == 0) {
			return;
		}
		
		// Conflicts found for the checked in targets.
		ArrayList errors = new ArrayList();
		
		QueryResult qr = new QueryResult(ov);
		while (qr.hasMoreElements()) {
			Object[] entry = (Object[]) qr.nextElement();
			BuildRule br = (BuildRule) entry[0];
			BuildSource bs = (BuildSource) entry[1];
			
      // The key of the matched entry is treated as the checked-in target, and the value as the
      // checked-out target.
      WTKeyedMap.WTEntry brEntry = BuildServiceUtility.getEntryByValue(targetRefMap, br.getRoleBObjectRef());
      Workable checkedOutTarget = (Workable)((WTReference)brEntry.getValue()).getObject();
      Workable checkedInTarget = (Workable)((WTReference)brEntry.getKey()).getObject();

			// the checkedOutTarget is the actual buildTarget we're checking in
			if (checkedOutTarget instanceof BuildTarget) {
			// Sources are only checked when the checked-in target itself is outside a personal
			// cabinet.
			if (!FolderHelper.inPersonalCabinet((CabinetBased) checkedInTarget)) {
				if (FolderHelper.inPersonalCabinet((CabinetBased) bs)) {
					if (WorkInProgressHelper.isWorkingCopy((Workable) bs)) {
					  // a working copy whose original copy is also in a personal cabinet is a conflict
						if (FolderHelper.inPersonalCabinet((CabinetBased) WorkInProgressHelper.service
								.originalCopyOf((Workable) bs))) {
							Object[] paramArray = {((WTObject) checkedOutTarget).getDisplayIdentity(),((WTObject) bs).getDisplayIdentity()};
							
							WTHashSet targetSet = new WTHashSet();
							targetSet.add(checkedOutTarget);
							EPMErrorElement errorElement = new EPMErrorElement(targetSet, new WTMessage("wt.epm.util.EPMResource",
															   								   "25",
																							   paramArray));							 
							errors.add(errorElement);
					  }
            else {
            	// check for old history using bs:
            	QueryResult qr2 = PersistenceHelper.manager.find(EPMBuildHistory.class,
									bs, "builtBy",
									checkedOutTarget);
            	// A working copy whose original is shared is reported with message 26 only if an
            	// EPMBuildHistory already links this source to the target.
            	if (qr2.size() > 0) {
								Object[] paramArray = {((WTObject) checkedOutTarget).getDisplayIdentity(),((WTObject) bs).getDisplayIdentity()};
								
								WTHashSet targetSet = new WTHashSet();
								targetSet.add(checkedOutTarget);
								EPMErrorElement errorElement = new EPMErrorElement(targetSet, new WTMessage("wt.epm.util.EPMResource",
																								   "26",
																								   paramArray));						 
								errors.add(errorElement);
            	}
            }
					}
					else {
						// a source in a personal cabinet that is not a working copy is a conflict
						Object[] paramArray = {((WTObject) checkedOutTarget).getDisplayIdentity(),((WTObject) bs).getDisplayIdentity()};

						WTHashSet targetSet = new WTHashSet();
						targetSet.add(checkedOutTarget);
						EPMErrorElement errorElement = new EPMErrorElement(targetSet, new WTMessage("wt.epm.util.EPMResource",
																						   "25",
																						   paramArray));
						errors.add(errorElement);
					}
        }
      }
			}
		}
		
		
		// All conflicts are collected first and reported together in one non-overrideable
		// exception, so the caller sees every offending target at once.
		if (!errors.isEmpty())
			throw new EPMNonOverrideableConflictException(errors, new WTMessage("wt.epm.util.EPMResource",
																				"158",
																				null));
		
	}

	//*******************************
	//BuildHistory Event Handling
	//*******************************
	private void processBuildHistories(WTCollection buildHistories) throws WTException {
		// Nothing is validated while isBuildInProgress is true.
		if (isBuildInProgress()) {
			return;
		}
		// Group the histories by built target; only delegates who have affected histories will validate.
		WTKeyedHashMap byTarget = new WTKeyedHashMap();
		for (Iterator i = buildHistories.persistableIterator(); i.hasNext(); ) {
			BuildHistory buildHistory = (BuildHistory) i.next();
			BuildTarget buildTarget = buildHistory.getBuilt();
			// Histories are grouped per built target, so each delegate receives only the histories
			// of the targets mapped to it.
			WTHashSet histories = (WTHashSet) byTarget.get(buildTarget);
			if (histories == null) {
				histories = new WTHashSet();
				byTarget.put(buildTarget, histories);
			}
			histories.add(buildHistory);
		}

		BuildDelegateFactory factory = new BuildDelegateFactory();
		Map targetMap = factory.getBuildHistoryDelegateMap((BuildTarget[])byTarget.wtKeySet().toArray(new BuildTarget[0]));
		Iterator iter = targetMap.keySet().iterator();
		while (iter.hasNext()) {
			BuildHistoryDelegate delegate = (BuildHistoryDelegate)iter.next();
			Object[] objs = (Object[])targetMap.get(delegate);
			
			// Delegates with no mapped targets are not called.
			if (objs != null && objs.length > 0) {
				WTHashSet filteredBuildHistories = new WTHashSet();
				for (int i = 0; i < objs.length; i++) {
					WTHashSet histories = (WTHashSet)byTarget.get(objs[i]);
					// A target returned by the factory that was not among the grouped keys
					// contributes nothing.
					if (histories != null)
						filteredBuildHistories.addAll(histories);
				}
				delegate.validateBuildSourceForBuildHistory(filteredBuildHistories);				
			}
		}
	}

	//*******************************
	//BuildRule Event Handling
	//*******************************
	private void processBuildRuleEvents(WTCollection buildRules, KeyedEvent event) throws WTException {
		// A null or empty collection means no delegate is consulted.
		if ((buildRules == null) || (buildRules.size() == 0)) {
			return;
		}
		BuildDelegateFactory factory = new BuildDelegateFactory();
		BuildRule[] brs = new BuildRule[buildRules.size()];
		brs = (BuildRule[]) buildRules.toArray(brs);
		Map targetMap = factory.getBuildRuleEventDelegateMap(brs, event);
		Iterator iter = targetMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			BuildRuleEventDelegate delegate = (BuildRuleEventDelegate) entry.getKey();
			Object[] objs = (Object[]) entry.getValue();
      // The map values are Object[], so a typed BuildRule[] is rebuilt element by element; casting
      // the Object[] directly would throw ClassCastException.
      brs = new BuildRule[objs.length];
			for(int i = 0; i<objs.length; i++) brs[i] = (BuildRule)objs[i];
			delegate.processEvent(brs, event);
		}
	}

	//***************************
	//Private Utility methods
	//***************************
	@SuppressWarnings("unchecked")
	private void removeBuildHistories(WTCollection buildTargets, WTKeyedMap buildHistoryDeleteEventMap)
			throws WTException {
		if (logger.isTraceEnabled()) logger.trace("Entering removeBuildHistories with targets = " + buildTargets);
		// The Links collector gathers the BuildHistory links themselves rather than the objects on
		// the far end; the WTHashSet cast relies on this.
		WTHashSet result = (WTHashSet) EPMSrvStructureHelper.service.expand(buildTargets, BuildHistory.class,
				"builtBy", null, new NavigateCollectors.Links(new WTHashSet()));
		if (logger.isDebugEnabled()) logger.debug("removing buildHistories = " + result);
		// Roles are cached into the event map before the histories are removed. A null map skips
		// caching, but the removal still happens.
		if (buildHistoryDeleteEventMap != null)
      cacheBothSideRolesOnHistories(result, buildHistoryDeleteEventMap);
		PersistenceServerHelper.manager.remove(result);
		if (logger.isTraceEnabled()) logger.trace("leaving removeBuildHistories");
	}

	/**
	 * Builds the targets with the config spec and without resolver delegates.
	 * @param configSpec
	 * @param targets
	 * @param buildHistoryEventMap
	 * @throws WTException
	 * @return Collection
	 **/
	protected WTCollection build(WTCollection targets, ConfigSpec configSpec, WTKeyedMap buildHistoryEventMap)
			throws WTException {
		// A null resolver-delegate argument means the build runs without resolver delegates.
		return build(targets, null, configSpec, buildHistoryEventMap);
	}
}
