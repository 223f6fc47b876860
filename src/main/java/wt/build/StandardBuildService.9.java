package wt.build;

import com.ptc.windchill.option.model.ChoiceMappableChoiceLink;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspaceManagerEvent;
import wt.events.KeyedEvent;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.value.IBAHolder;
import wt.iba.value.service.IBAValueHelper;
import wt.identity.IdentityFactory;
import wt.method.MethodContext;
import wt.option.ChoiceMappable;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * This class is the implementation of BuildService Interface. This class extends
 * General Services StandardManager.
 *
 **/

public class StandardBuildService extends StandardManager implements BuildService, Serializable {

	private static final EPMLogger logger = EPMLogger.getLogger(StandardBuildService.class);

	/**
	 * Rejects a check-in when build targets of the checked-in sources are still
	 * checked out by the current user and are not part of the same check-in.
	 */
	private void validateBuildRules(KeyedEvent event) throws WTException {
		BuildDelegateFactory factory = new BuildDelegateFactory();
		WTValuedHashMap workingToOriginalMap = new WTValuedHashMap();
		WTValuedHashMap checkinMap = new WTValuedHashMap();
		// Only PRE_CHECKIN work-in-progress events and PRE_WORKSPACE_CHECKIN workspace events are
		// validated; any other event returns without checks. Here the event target is keyed by the
		// original and valued by the working copy.
		if (event instanceof WorkInProgressServiceEvent && event.getEventType().equals("PRE_CHECKIN")) {
			WTValuedMap eventTarget = (WTValuedMap) ((WorkInProgressServiceEvent) event).getEventTarget();
			Iterator iter = eventTarget.wtKeySet().persistableIterator();
			while (iter.hasNext()) {
				Iterated original = (Iterated) iter.next();
				Iterated working = (Iterated) eventTarget.getPersistable(original);
				checkinMap.put(original, working);
				workingToOriginalMap.put(working, original);
			}
		} else {
			if (!(event instanceof EPMWorkspaceManagerEvent) || !event.getEventType().equals("PRE_WORKSPACE_CHECKIN")) {
				return;
			}
			// The workspace map runs the other way from the check-in event: it is keyed by the
			// working copy and valued by its original.
			WTValuedMap wipMap = new WTValuedHashMap(((EPMWorkspaceManagerEvent) event).getWIPMap());
			Iterator iter = wipMap.wtKeySet().persistableIterator();
			while (iter.hasNext()) {
				Iterated working = (Iterated) iter.next();
				Iterated original = (Iterated) wipMap.getPersistable(working);
				if (original != null) {
					checkinMap.put(original, working);
					workingToOriginalMap.put(working, original);
					continue;
				}
				// A null original means the object has no original yet. Such non-source objects
				// are mapped to themselves so the containsKey checks further down treat them as
				// part of this check-in. New build sources are left out.
				if (!(working instanceof BuildSource)) {
					checkinMap.put(working, working);
				}
			}
		}

		WTHashSet sourcesToExpand = new WTHashSet();
		// drop the checked-in targets that their delegates filter out
		WTHashSet checkinTargets = new WTHashSet(checkinMap.wtValues().subCollection(BuildTarget.class, true));
		Map targetDelegateMap = factory.getBuildTargetDelegateMap((BuildTarget[]) checkinTargets
				.toArray(new BuildTarget[0]));
		for (BuildTargetDelegate delegate : (Set<BuildTargetDelegate>) targetDelegateMap.keySet()) {
			Object[] targets = (Object[]) targetDelegateMap.get(delegate);
			checkinTargets.removeAll(delegate.filterBuildTargets(new WTHashSet(Arrays.asList(targets))));
		}
		WTSet targetRules = (WTSet) BuildServiceUtility.expand(checkinTargets, BuildRule.class, "buildSource", null,
				true, true);

		WTHashSet workingSources = new WTHashSet();
		Iterator targetRuleIter = targetRules.persistableIterator();
		while (targetRuleIter.hasNext()) {
			BuildSource source = ((BuildRule) targetRuleIter.next()).getBuildSource();
			// Only sources that are working copies checked out by the current principal are paired
			// with their originals.
			if (WorkInProgressHelper.isCheckedOut((Workable) source, SessionHelper.manager.getPrincipal())
					&& WorkInProgressHelper.isWorkingCopy((Workable) source)) {
				workingSources.add(source);
			}
		}
		WTValuedMap sourceWorkingToOriginal = new WTValuedHashMap();
		// The lookup is skipped when no such source exists. The map then stays empty and the loop
		// below adds nothing.
		if (workingSources.size() > 0) {
			sourceWorkingToOriginal = BuildServiceUtility.getWorkingToOriginalMap(workingSources, targetRules, true);
		}
		Iterator sourceIter = targetRules.persistableIterator();
		while (sourceIter.hasNext()) {
			BuildSource source = ((BuildRule) sourceIter.next()).getBuildSource();
			BuildSource original = (BuildSource) sourceWorkingToOriginal.getPersistable(source);
			if (original != null) {
				sourcesToExpand.add(source);
				sourcesToExpand.add(original);
				// Recording the source's original here lets the working-copy pass below find the
				// original source's targets.
				workingToOriginalMap.put(source, original);
			}
		}
		Iterator checkinIter = checkinMap.wtKeySet().persistableIterator();
		while (checkinIter.hasNext()) {
			Iterated iterated = (Iterated) checkinIter.next();
			if (iterated instanceof BuildSource) {
				BuildSource source = (BuildSource) iterated;
				sourcesToExpand.add(source);
				// Both sides of each checked-in source are expanded, the original key and its
				// working value, so rules on either copy are seen.
				sourcesToExpand.add(checkinMap.getPersistable(source));
			}
		}

		// group the rules of all involved sources by their target
		WTSet sourceRules = (WTSet) BuildServiceUtility.expand(sourcesToExpand, BuildRule.class, "buildTarget", null,
				true, true);
		WTKeyedHashMap targetToRules = new WTKeyedHashMap();
		Iterator sourceRuleIter = sourceRules.persistableIterator();
		while (sourceRuleIter.hasNext()) {
			BuildRule rule = (BuildRule) sourceRuleIter.next();
			BuildTarget target = rule.getBuildTarget();
			WTHashSet rules = (WTHashSet) targetToRules.get(target);
			if (rules == null) {
				rules = new WTHashSet();
				targetToRules.put(target, rules);
			}
			rules.add(rule);
		}
		Map ruleTargetDelegateMap = factory.getBuildTargetDelegateMap((BuildTarget[]) targetToRules.wtKeySet()
				.toArray(new BuildTarget[0]));
		for (BuildTargetDelegate delegate : (Set<BuildTargetDelegate>) ruleTargetDelegateMap.keySet()) {
			Object[] targets = (Object[]) ruleTargetDelegateMap.get(delegate);
			WTCollection filteredTargets = delegate.filterBuildTargets(new WTHashSet(Arrays.asList(targets)));
			// A null result from the delegate means no target is dropped.
			if (filteredTargets != null) {
				Iterator filteredIter = filteredTargets.persistableIterator();
				while (filteredIter.hasNext()) {
					targetToRules.remove((BuildTarget) filteredIter.next());
				}
			}
		}
		WTHashSet remainingRules = new WTHashSet();
		for (WTCollection rules : (Collection<WTCollection>) targetToRules.values()) {
			remainingRules.addAll(rules);
		}

		// split the targets by whether their source is a working copy
		WTKeyedHashMap originalSourceToTargets = new WTKeyedHashMap();
		WTKeyedHashMap workingSourceToTargets = new WTKeyedHashMap();
		Iterator remainingIter = remainingRules.persistableIterator();
		while (remainingIter.hasNext()) {
			BuildRule rule = (BuildRule) remainingIter.next();
			BuildSource source = rule.getBuildSource();
			BuildTarget target = rule.getBuildTarget();
			if (WorkInProgressHelper.isWorkingCopy((Workable) source)) {
				WTHashSet targets = (WTHashSet) workingSourceToTargets.get(source);
				if (targets == null) {
					targets = new WTHashSet();
					workingSourceToTargets.put(source, targets);
				}
				targets.add(target);
				continue;
			}
			WTHashSet targets = (WTHashSet) originalSourceToTargets.get(source);
			if (targets == null) {
				targets = new WTHashSet();
				originalSourceToTargets.put(source, targets);
			}
			targets.add(target);
		}

		// targets still linked to the working copy are not reported for the original
		Iterator workingIter = workingSourceToTargets.wtKeySet().persistableIterator();
		while (workingIter.hasNext()) {
			BuildSource source = (BuildSource) workingIter.next();
			WTHashSet workingTargets = (WTHashSet) workingSourceToTargets.get(source);
			// This lookup only finds an original for working sources recorded earlier, from the
			// check-in maps or the rule expansion. With no original, or no targets for it, nothing
			// is removed.
			WTHashSet originalTargets = (WTHashSet) originalSourceToTargets.get(workingToOriginalMap.getPersistable(source));
			if (originalTargets != null) {
				Iterator targetIter = workingTargets.persistableIterator();
				while (targetIter.hasNext()) {
					BuildTarget target = (BuildTarget) targetIter.next();
					// Targets of the original source are not working copies, so a working-copy
					// target is mapped to its original before removal. The mapping from this
					// check-in is used first; otherwise the work-in-progress service is asked.
					if (WorkInProgressHelper.isWorkingCopy((Workable) target)) {
						if (workingToOriginalMap.containsKey(target)) {
							target = (BuildTarget) workingToOriginalMap.getPersistable(target);
						} else {
							target = (BuildTarget) WorkInProgressHelper.service.originalCopyOf((Workable) target);
						}
					}
					originalTargets.remove(target);
				}
			}
		}

		if (originalSourceToTargets.size() > 0) {
			WTHashSet invalidObjects = new WTHashSet();
			Iterator originalIter = originalSourceToTargets.wtKeySet().persistableIterator();
			while (originalIter.hasNext()) {
				BuildSource source = (BuildSource) originalIter.next();
				WTHashSet targets = (WTHashSet) originalSourceToTargets.get(source);
				if (targets.size() > 0) {
					boolean hasCheckedOutTarget = false;
					Iterator targetIter = targets.persistableIterator();
					while (targetIter.hasNext()) {
						BuildTarget target = (BuildTarget) targetIter.next();
						// A target blocks the check-in only when the current principal has it
						// checked out and it is not a key of the check-in map. Keys are originals,
						// or new non-source objects mapped to themselves.
						if (WorkInProgressHelper.isCheckedOut((Workable) target, SessionHelper.manager.getPrincipal())
								&& !checkinMap.containsKey(target)) {
							invalidObjects.add(target);
							hasCheckedOutTarget = true;
						}
					}
					// The source is reported as well only when it has a blocking target, is not
					// itself being checked in, and is checked out by the current principal.
					if (hasCheckedOutTarget && !checkinMap.containsKey(source) && WorkInProgressHelper
							.isCheckedOut((Workable) source, SessionHelper.manager.getPrincipal())) {
						invalidObjects.add(source);
					}
				}
			}
			if (invalidObjects.size() > 0) {
				Object[] params = { new LocalizableMessageCollection(
						Arrays.asList(IdentityFactory.getDisplayIdentifiers(invalidObjects))) };
				// All offending targets and sources are reported together in one exception, by
				// display identifier.
				throw new WTException("wt.build.buildResource", "40", params);
			}
		}
	}

	protected WTCollection getObjectsParticipatingInBuild(WTCollection buildables) throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("Entering getObjectsParticipatingInBuild with buildables = " + buildables);
		}
		WTCollection results = new WTHashSet();
		results.addAll(buildables);
		WTCollection objectsNotParticipatingInBuild = new WTHashSet();

		// get all of the BuildableObjects
		Set<BuildableObject> buildableObjects = new HashSet<BuildableObject>();
		Iterator<Persistable> persistableIter = buildables.persistableIterator(BuildableObject.class, true);
		while (persistableIter.hasNext()) {
			buildableObjects.add((BuildableObject) persistableIter.next());
		}

		BuildDelegateFactory factory = new BuildDelegateFactory();
		Map<ParticipateInBuildDelegate, Object[]> participateInBuildDelegateMap = factory
				.getParticipateInBuildDelegateMap(buildableObjects.toArray(new BuildableObject[0]));

		for (ParticipateInBuildDelegate participateInBuildDelegate : participateInBuildDelegateMap.keySet()) {
			Object[] objects = participateInBuildDelegateMap.get(participateInBuildDelegate);
			WTCollection nonParticipatingObjects = participateInBuildDelegate
					.getObjectsNotParticipatingInBuild(new WTHashSet(Arrays.asList(objects)));

			if ((nonParticipatingObjects != null) && (nonParticipatingObjects.size() > 0)) {
				objectsNotParticipatingInBuild.addAll(nonParticipatingObjects);
			}
		}
		// Objects that are not BuildableObject never reach a delegate, so they stay in the result
		// unchanged.
		results.removeAll(objectsNotParticipatingInBuild);

		if (logger.isTraceEnabled()) {
			logger.trace("leaving getObjectsParticipatingInBuild with result = " + results);
		}
		return results;
	}

	protected void processChoiceMappableChoiceLink(WTCollection choices, KeyedEvent event) throws WTException {
		if (isBuildInProgress()) {
			// cannot modify any of the choices if a build is being performed
			return;
		}
		if ((choices == null) || (choices.isEmpty())) {
			return;
		}

		WTKeyedHashMap choiceMap = new WTKeyedHashMap();
		Iterator<Persistable> iter = choices.persistableIterator();
		while (iter.hasNext()) {
			ChoiceMappableChoiceLink mapping = (ChoiceMappableChoiceLink) iter.next();
			// Links are handled on PRE_MODIFY and PRE_DELETE, and on PRE_STORE only while not yet
			// persistent; every other event skips the link.
			if (!(event.getEventType().equals("PRE_MODIFY") || event.getEventType().equals("PRE_DELETE")
					|| (!PersistenceHelper.isPersistent(mapping) && event.getEventType().equals("PRE_STORE")))) {
				continue;
			}
			ChoiceMappable cmbl = mapping.getChoiceMappable();
			WTHashSet associatedMappings = null;

			// Links are grouped under the build target itself, or under role A of a buildable
			// link. Links to any other ChoiceMappable are ignored.
			if (cmbl instanceof BuildTarget) {
				associatedMappings = (WTHashSet) choiceMap.get(cmbl);
				if (associatedMappings == null) {
					associatedMappings = new WTHashSet();
					choiceMap.put(cmbl, associatedMappings);
				}
				associatedMappings.add(mapping);
			} else if (cmbl instanceof BuildableLink) {
				associatedMappings = (WTHashSet) choiceMap.get(((BuildableLink) cmbl).getRoleAObject());
				if (associatedMappings == null) {
					associatedMappings = new WTHashSet();
					choiceMap.put(((BuildableLink) cmbl).getRoleAObject(), associatedMappings);
				}
				associatedMappings.add(mapping);
			}
		}
		ChoiceMappable[] choiceMappables = new ChoiceMappable[choiceMap.wtKeySet().size()];
		Iterator<Persistable> iterator = choiceMap.wtKeySet().persistableIterator();
		int count = 0;
		while (iterator.hasNext()) {
			choiceMappables[count++] = (ChoiceMappable) iterator.next();
		}

		BuildDelegateFactory factory = new BuildDelegateFactory();
		Map<BuildableObjectDelegate, Object[]> buildableObjectDelegateMap = factory
				.getBuildableObjectDelegateMap(choiceMappables, event);
		for (BuildableObjectDelegate buildableObjectDelegate : buildableObjectDelegateMap.keySet()) {
			WTHashSet allobjects = new WTHashSet();
			Object[] buildables = buildableObjectDelegateMap.get(buildableObjectDelegate);
			for (int i = 0; i < buildables.length; i++) {
				// Each object the factory returns must be one of the keys passed in, or this
				// lookup yields null.
				allobjects.addAll((WTHashSet) choiceMap.get(buildables[i]));
			}
			buildableObjectDelegate.processChoices(allobjects, event);
		}
	}

	protected void processBuildableObjects(WTCollection postStored, KeyedEvent event) throws WTException {
		if (isBuildInProgress()) {
			// cannot modify any of the buildables if a build is being performed
			return;
		}
		if ((postStored == null) || (postStored.size() <= 0)) {
			return;
		}

		WTHashSet persistableObjects = new WTHashSet(postStored);
		if (persistableObjects.size() > 0) {
			// Every element must be a BuildableObject; any other type fails the cast.
			BuildableObject[] persistableBuildableArray = new BuildableObject[persistableObjects.size()];
			int listInd = 0;
			Iterator<Persistable> iteratePersistables = persistableObjects.persistableIterator();
			while (iteratePersistables.hasNext()) {
				persistableBuildableArray[listInd++] = (BuildableObject) iteratePersistables.next();
			}

			BuildDelegateFactory factory = new BuildDelegateFactory();
			Map<BuildableObjectDelegate, Object[]> buildableObjectDelegateMap = factory
					.getBuildableObjectDelegateMap(persistableBuildableArray, event);
			for (BuildableObjectDelegate buildableObjectDelegate : buildableObjectDelegateMap.keySet()) {
				Object[] buildables = buildableObjectDelegateMap.get(buildableObjectDelegate);
				WTCollection c = buildableObjectDelegate
						.processBuildableObjects(new WTHashSet(Arrays.asList(buildables)), event);
				persistableObjects.connectAll(c);
			}
		}
	}

	protected void processIBAHolders(WTCollection postStored, KeyedEvent event) throws WTException {
		if (isBuildInProgress()) {
			// cannot modify any of the buildables if a build is being performed
			return;
		}
		if ((postStored == null) || (postStored.size() <= 0)) {
			return;
		}

		WTHashSet persistableObjects = new WTHashSet(postStored);
		if (persistableObjects.size() > 0) {
			// Every element must be an IBAHolder; any other type fails the cast.
			IBAHolder[] persistableBuildableArray = new IBAHolder[persistableObjects.size()];
			int listInd = 0;
			Iterator<Persistable> iteratePersistables = persistableObjects.persistableIterator();
			while (iteratePersistables.hasNext()) {
				persistableBuildableArray[listInd++] = (IBAHolder) iteratePersistables.next();
			}

			BuildDelegateFactory factory = new BuildDelegateFactory();
			Map<BuildableObjectDelegate, Object[]> buildableObjectDelegateMap = factory
					.getIBAHoldersDelegateMap(persistableBuildableArray, event);
			for (BuildableObjectDelegate buildableObjectDelegate : buildableObjectDelegateMap.keySet()) {
				Object[] buildables = buildableObjectDelegateMap.get(buildableObjectDelegate);
				WTCollection c = buildableObjectDelegate.processIBAHolders(new WTHashSet(Arrays.asList(buildables)),
						event);
				persistableObjects.connectAll(c);
			}
		}
	}

	protected void processPreSaveBuildableObjects(WTCollection preStore, KeyedEvent event) throws WTException {
		if (isBuildInProgress()) {
			// cannot do anything if a build is being performed
			return;
		}
		if ((preStore == null) || (preStore.size() <= 0)) {
			return;
		}

		Set<BuildableObject> buildableObjects = new HashSet<BuildableObject>();
		// The raw collection is copied into a set typed for BuildableObject without a check. Other
		// types fail later, at the array conversion.
		buildableObjects.addAll(preStore.persistableCollection());

		WTCollection objectsNotParticipatingInBuild = new WTHashSet();
		BuildDelegateFactory factory = new BuildDelegateFactory();
		Map<ParticipateInBuildDelegate, Object[]> participateInBuildDelegateMap = factory
				.getParticipateInBuildDelegateMap(buildableObjects.toArray(new BuildableObject[0]));

		for (ParticipateInBuildDelegate participateInBuildDelegate : participateInBuildDelegateMap.keySet()) {
			Object[] objects = participateInBuildDelegateMap.get(participateInBuildDelegate);
			WTCollection nonParticipatingObjects = participateInBuildDelegate
					.getObjectsNotParticipatingInBuild(new WTHashSet(Arrays.asList(objects)));

			if ((nonParticipatingObjects != null) && (nonParticipatingObjects.size() > 0)) {
				objectsNotParticipatingInBuild.addAll(nonParticipatingObjects);
			}
		}

		// Only participating objects go on to processBuildableObjects, which checks
		// isBuildInProgress again.
		buildableObjects.removeAll(objectsNotParticipatingInBuild);

		if (buildableObjects.size() > 0) {
			// The set is wrapped as a WTHashSet because processBuildableObjects takes a
			// WTCollection.
			processBuildableObjects(new WTHashSet(buildableObjects), event);
		}
	}

	// collects the cached buildable occurrences that are not yet marked as built
	public WTHashSet getCandidateOccurrences() throws WTException {
		WTHashSet result = new WTHashSet();
		// The cache must already be in the current method context. If it is absent, keySet fails
		// with a NullPointerException. Each value is an ObjectVector of BuildableOccurrence.
		HashMap cache = (HashMap) MethodContext.getContext().get("StandardBuildService.OtherBuildableOccsCache");
		for (Object key : cache.keySet()) {
			ObjectVector occvec = (ObjectVector) cache.get(key);
			Iterator it = occvec.getVector().listIterator();
			while (it.hasNext()) {
				BuildableOccurrence tempOcc = (BuildableOccurrence) it.next();
				if (!BuildHelper.isMarkedAsBuilt(tempOcc)) {
					result.add(tempOcc);
				}
			}
		}
		return result;
	}

	private void dispatchPreBuildServiceEvent(List buildRules, ConfigSpec cs) throws WTException {
		WTHashSet targets = new WTHashSet();
		// Targets are collected in a set, so a target shared by several rules appears once in the
		// event.
		for (int i = 0; i < buildRules.size(); i++) {
			BuildRule oneBuildRule = (BuildRule) buildRules.get(i);
			targets.add(oneBuildRule.getBuildTarget());
		}
		// The event is vetoable, so a listener can stop the build by throwing.
		getManagerService().dispatchVetoableEvent(new BuildServiceEvent("PRE_BUILD", targets, cs),
				BuildServiceEvent.generateEventKey("PRE_BUILD"));
	}

	private void dispatchPostBuildServiceEvent(WTCollection results, ConfigSpec cs, WTKeyedMap targetsToSourcesMap)
			throws WTException {
		getManagerService().dispatchVetoableEvent(
				new BuildServiceEvent("POST_BUILD", results, cs, targetsToSourcesMap),
				BuildServiceEvent.generateEventKey("POST_BUILD"));
	}

	@Override
	public WTCollection getRulesToBeBuiltForSources(WTCollection buildables, WTCollection collector, boolean bForBOMOnly)
			throws WTException {
		// The first two collections from the target lookup are passed on. Only the first element
		// of the rule result, a List of rules, is returned, as a set without duplicates.
		WTCollection[] targets = getTargetsToBuildForSources(buildables, collector, bForBOMOnly);
		Object[] preRules = getRulesToBeBuiltForTargets(targets[0], targets[1], bForBOMOnly);
		List buildRules = (List) preRules[0];
		return new WTHashSet(buildRules);
	}

	private void deleteBuildRulesForPreConvert(WorkInProgressServiceEvent event) throws WTException {
		// Converting to a private working copy keeps the build rules; any other conversion state
		// deletes them.
		if (event.getWipState() == WorkInProgressState.PRIVATE_WORKING) {
			if (logger.isDebugEnabled()) {
				logger.debug("converting from regular to private working thus no deletion of rule require, returning...");
			}
			return;
		}

		Object eventTarget = event.getEventTarget();
		// A target that is not a WTCollection is ignored, and only its BuildSource members have
		// rules removed.
		if (eventTarget instanceof WTCollection) {
			// delete the build rules of the converted build sources
			WTCollection buildSources = ((WTCollection) eventTarget).subCollection(BuildSource.class);
			@SuppressWarnings("unchecked")
			WTSet involvedBuildRules = (WTSet) BuildServiceUtility.expand(buildSources, BuildRule.class, "buildTarget", null,
					true, true);
			PersistenceServerHelper.manager.remove(involvedBuildRules);
		}
	}

	private void dispatchBuildServiceEvent(String eventName, WTCollection results, ConfigSpec cs,
			WTKeyedMap targetsToSourcesMap) throws WTException {
		getManagerService().dispatchVetoableEvent(
				new BuildServiceEvent(eventName, results, cs, targetsToSourcesMap), BuildServiceEvent.generateEventKey(eventName));
	}

	private void refreshAttributeContainer(WTCollection collector) throws WTException {
		try {
			WTCollection ibaholders = collector.subCollection(IBAHolder.class);
			if (ibaholders.size() > 0) {
				WTCollection ibatoRefresh = new WTHashSet();
				Iterator iter = ibaholders.persistableIterator();
				while (iter.hasNext()) {
					IBAHolder holder = (IBAHolder) iter.next();
					// Only holders without a loaded attribute container are refreshed, all in one
					// call.
					if (holder.getAttributeContainer() == null) {
						ibatoRefresh.connect((Persistable) holder, ibaholders);
					}
				}
				if (ibatoRefresh.size() > 0) {
					IBAValueHelper.service.refreshAttributeContainer(ibatoRefresh);
				}
			}
		} catch (RemoteException ex) {
			// The RemoteException from the IBA service is rethrown wrapped, so callers see only
			// WTException.
			throw new WTException(ex);
		}
	}
}
