package wt.build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.conflict.MessageServerHelper;
import wt.enterprise.Master;
import wt.enterprise.RevisionControlled;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.FolderHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigSpec;

/**
 * This class provides the services required to build BuildTargets from BuildSources.
 *
 * This class is the concrete service implementation of the service BuildService.
 *
 * @see wt.build.BuildService
 */

public class StandardBuildService extends StandardManager implements BuildService, Serializable {

	/** Logger for this class */
	private static final EPMLogger logger = EPMLogger.getLogger(StandardBuildService.class);

	/**
	 * Finds the rules to be built for the specified targets.
	 *
	 * @param alwaysBuild A collection of BuildTargets that are always built.
	 * @param buildIfNotAlreadyBuilt A collection of BuildTargets that are built if they are not already built.
	 * @param validate Whether a message about targets with unverified sources is reported to the user.
	 * @throws WTException
	 * @throws wt.build.NoRulesToBuildException
	 * @return The rules to be built, the targets and the targets that are not built locally.
	 */
	public static Object[] getRulesToBeBuiltForTargets(
			WTCollection alwaysBuild,
			WTCollection buildIfNotAlreadyBuilt,
			boolean validate)
			throws WTException, wt.build.NoRulesToBuildException {

		BuildDelegateFactory delegateFactory = new BuildDelegateFactory();
		List rulesBuilt = new ArrayList();

    	// Get initial targets...
		WTCollection targets = new WTHashSet();
		wt.util.WTMessage unverified = null;
		wt.util.WTMessage crossSolutionTarget = null;
	    WTHashSet duplicateSources = new WTHashSet();
		ArrayList messagesFromBuildRules = new ArrayList();
		if (alwaysBuild != null) {
			targets.connectAll(alwaysBuild.subCollection( BuildTarget.class, true));
		}
		if (buildIfNotAlreadyBuilt != null) {
			targets.connectAll(buildIfNotAlreadyBuilt.subCollection( BuildTarget.class, true));
		}
		if (logger.isDebugEnabled()) {
			logger.debug("targets = " + targets);
		}

		// Filter the selected targets...
		Map buildTargetDelegateMap = delegateFactory.getBuildTargetDelegateMap(
									(BuildTarget[]) targets.toArray( new BuildTarget[0]));
		Iterator itr = buildTargetDelegateMap.keySet().iterator();
		while (itr.hasNext()) {
			BuildTargetDelegate delegate = (BuildTargetDelegate) itr.next();
			Object[] specifiedTargets = (Object[]) buildTargetDelegateMap.get(delegate);
			WTHashSet targetSet = new WTHashSet( Arrays.asList( specifiedTargets));
			// filterBuildTargets returns the targets to drop, so only what it returns is removed
			// from the request.
			targets.removeAll( delegate.filterBuildTargets( targetSet));
		}
		if (logger.isDebugEnabled()) {
			logger.debug("targets = " + targets);
		}
		// MODIFY access is checked on the filtered targets before any validation delegate runs. A
		// denial stops the build before rules are looked up.
		AccessControlHelper.manager.checkAccess( targets, AccessPermission.MODIFY);
		Iterator targetItr = targets.persistableIterator();
		while( targetItr.hasNext()) {
			BuildTarget buildTarget = (BuildTarget) targetItr.next();
			ValidateTargetForBuildDelegate[] validateTargetDelegates = delegateFactory.
			getValidateTargetForBuildDelegates( buildTarget);
			for (int i = 0; i < validateTargetDelegates.length; i++) {
				validateTargetDelegates[i].validateTargetForBuild( buildTarget);
			}
		}

    	// Find the rules for the selected targets...
    	WTHashSet targetsBuilt = new WTHashSet();
		WTCollection newBuildRules = new WTHashSet();
		buildTargetDelegateMap = delegateFactory.getBuildTargetDelegateMap(
									(BuildTarget[]) targets.toArray( new BuildTarget[0]));
		itr = buildTargetDelegateMap.keySet().iterator();
		while (itr.hasNext()) {
			BuildTargetDelegate delegate = (BuildTargetDelegate) itr.next();
			Object[] specifiedTargets = (Object[]) buildTargetDelegateMap.get(delegate);
			WTHashSet alwaysBuildTargets = new WTHashSet();
			WTHashSet buildIfNotAlreadyBuiltTargets = new WTHashSet();
			for (int i = 0; i < specifiedTargets.length; i++) {
				BuildTarget specifiedTarget = (BuildTarget) specifiedTargets[i];
				// A target in both collections is treated as always-build, because of the else-if.
				if (alwaysBuild != null && alwaysBuild.contains( specifiedTarget)) {
					alwaysBuildTargets.add( specifiedTarget);
				} else if (buildIfNotAlreadyBuilt != null && buildIfNotAlreadyBuilt.contains( specifiedTarget)) {
					buildIfNotAlreadyBuiltTargets.add( specifiedTarget);
				}
			}
			newBuildRules.addAll(delegate.getRulesToBeBuildForTargets( alwaysBuildTargets,
											buildIfNotAlreadyBuiltTargets, true,
											duplicateSources, messagesFromBuildRules));
		}

    	// Get those targets built...
		itr = newBuildRules.persistableIterator();
		while( itr.hasNext()) {
			targetsBuilt.add( ((BuildRule)itr.next()).getBuildTarget());
		}
		// Targets with duplicate sources count as handled. They are then left out of the
		// missing-target list if no rules remain.
		targetsBuilt.addAll(duplicateSources);
        
        WTHashSet crossSolutionTargets = new WTHashSet();
        
		// get the selections...
		WTHashSet selectedSources = new WTHashSet();
		itr = newBuildRules.persistableIterator();
		while( itr.hasNext()) {
			BuildRule buildRule = (BuildRule) itr.next();
			BuildSource buildSource = buildRule.getBuildSource();
			BuildTarget buildTarget = buildRule.getBuildTarget();
			// When source and target are in different solutions, the source is not selected and
			// the target is reported. The rule stays in newBuildRules, but filterBuildRules gets
			// only the surviving sources.
			if (buildSource instanceof WTContained && buildTarget instanceof WTContained) {
			    boolean isSameSolution = EPMContainerHelper.isSameSolution(((WTContained)buildSource).getContainerReference(), ((WTContained)buildTarget).getContainerReference());
			    if (isSameSolution) {
    			    if (!selectedSources.contains(buildSource)) {
    			        selectedSources.add( buildSource);
    			    }
			    } else {
                    crossSolutionTargets.add(buildTarget);
			    }
            } else {
			    if (!selectedSources.contains(buildSource)) {
			        selectedSources.add( buildSource);
			    }
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("sources = " + selectedSources);
		}

        if (!crossSolutionTargets.isEmpty()) {
            Object[] args = new Object[]{new LocalizableMessageCollection(Arrays.asList(IdentityFactory.getDisplayIdentifiers(crossSolutionTargets)))};
            crossSolutionTarget = new wt.util.WTMessage("wt.build.buildResource", "58", args);
        }
        
		// Pare back the number of sources...
		ObjectVector v = new ObjectVector();
		itr = selectedSources.persistableIterator();
		while( itr.hasNext()) {
			BuildSource buildSource = (BuildSource) itr.next();
			PareSourceDelegate[] pareSourceDelegates = delegateFactory.getPareSourceDelegates(buildSource);
			boolean keepSource = false;
			for (int i = 0; i < pareSourceDelegates.length; i++) {
				// Every delegate sees the whole unpared selection, not what earlier sources left
				// behind. A source survives if any delegate keeps it. A source with no pare
				// delegates is dropped.
				QueryResult allSources = new QueryResult( new ObjectVector( new Vector( selectedSources)));
				boolean keep = pareSourceDelegates[i].keepSource( buildSource, allSources);
				if (keep) {
					keepSource = true;
				}
			}
			if (keepSource) {
				v.addElement( buildSource);
			}
		}
		WTHashSet sources = new WTHashSet( v.getVector());
		if (logger.isDebugEnabled()) {
			logger.debug("sources = " + sources);
		}

		// Filter the selected sources...
		WTCollection unverifiedSources = new WTHashSet();
		Map buildSourceDelegateMap = delegateFactory.getBuildSourceDelegateMap(
										(BuildSource[]) sources.toArray( new BuildSource[0]));
		itr = buildSourceDelegateMap.keySet().iterator();
		while (itr.hasNext()) {
			BuildSourceDelegate delegate = (BuildSourceDelegate) itr.next();
			Object[] specifiedSources = (Object[]) buildSourceDelegateMap.get(delegate);
			WTHashSet sourceSet = new WTHashSet( Arrays.asList( specifiedSources));
			unverifiedSources.addAll(delegate.filterBuildSources( sourceSet));
		}
		// The unverified message is built whether or not validate is set. It is only posted when
		// validate is true, but it is always included if NoRulesToBuildException is thrown.
		if (!unverifiedSources.isEmpty()) {
			sources.removeAll( unverifiedSources);
			WTHashSet unverifiedTargets = new WTHashSet();
			itr = newBuildRules.persistableIterator();
			while( itr.hasNext()) {
				BuildRule buildRule = (BuildRule) itr.next();
				if (unverifiedSources.contains( buildRule.getBuildSource())) {
					unverifiedTargets.add( buildRule.getBuildTarget());
				}
			}
			Object[] args = new Object[]{(new LocalizableMessageCollection(Arrays.asList(IdentityFactory.getDisplayIdentifiers(unverifiedTargets))))};
			unverified = new wt.util.WTMessage("wt.build.buildResource", "45", args);
			if (validate) {
				wt.conflict.MessageServerHelper.addInfoMessage(unverified, null);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("ignoring target to be built from unverified sources = " + unverifiedTargets);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("sources = " + sources);
		}

		// Sort the rules that were built so they correspond to the targets...
		buildTargetDelegateMap = delegateFactory.getBuildTargetDelegateMap(
									(BuildTarget[]) targets.toArray( new BuildTarget[0]));
		itr = buildTargetDelegateMap.keySet().iterator();
		while (itr.hasNext()) {
			BuildTargetDelegate delegate = (BuildTargetDelegate) itr.next();
			Object[] specifiedTargets = (Object[]) buildTargetDelegateMap.get(delegate);
			WTCollection rulesToFilter = new WTHashSet();
			// Guards against a delegate map entry with no target array; such a delegate gets no
			// rules to filter.
			if (specifiedTargets != null) {
				WTHashSet targetTest = new WTHashSet();
				targetTest.addAll( java.util.Arrays.asList( specifiedTargets));
				Iterator rulesItr = newBuildRules.persistableIterator();
				while (rulesItr.hasNext()) {
					BuildRule rule = (BuildRule) rulesItr.next();
					if (targetTest.contains(rule.getBuildTarget())) {
						rulesToFilter.add( rule);
					}
				}
			}
			if (!rulesToFilter.isEmpty()) {
				Iterator filteredItr = delegate.filterBuildRules( rulesToFilter, sources).persistableIterator();
				while (filteredItr.hasNext()) {
					rulesBuilt.add(filteredItr.next());
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("rules = " + rulesBuilt);
		}
		// With no rules left, nothing is built. The exception carries every message gathered so
		// far, and its argument is null when there are none.
		if (rulesBuilt.size() < 1) {
			ArrayList missingBuildNames = new ArrayList();
			itr = targets.persistableIterator();
			while(itr.hasNext()) {
				BuildTarget buildTarget = (BuildTarget) itr.next();
				if (!targetsBuilt.contains(buildTarget)) {
					missingBuildNames.add(IdentityFactory.getDisplayIdentity(buildTarget));
				}
			}
			wt.util.WTMessage noRules = null;
			if (!missingBuildNames.isEmpty()) {
				Object[] args = new Object[]{(new LocalizableMessageCollection(missingBuildNames))};
				noRules = new wt.util.WTMessage("wt.build.buildResource", "59", args);
			}
			// BEGIN:  Warning message...
			ArrayList messages = new ArrayList();
			if (noRules!=null) {
				messages.add(noRules);
			}
			if (unverified!=null) {
				messages.add(unverified);
			}
			if (crossSolutionTarget!=null) {
			    messages.add(crossSolutionTarget);
			}
			if (!messagesFromBuildRules.isEmpty()) {
				messages.addAll(messagesFromBuildRules);
			}
			Object args[] = messages.isEmpty() ? null : messages.toArray(new Object[0]);
			// END:  Warning message...
			throw new NoRulesToBuildException(args);
		}

		// make sure the user has access to all build sources
		WTHashSet sourcesForBuild = new WTHashSet();
		Iterator rulesItr = rulesBuilt.iterator();
		while (rulesItr.hasNext()) {
			BuildRule rule = (BuildRule)rulesItr.next();
			sourcesForBuild.add(rule.getBuildSource());
		}
		// READ access is required on every source that a surviving rule uses, and then on the
		// rules themselves. Either failure raises the same resource message.
		boolean hasReadAccess = AccessControlHelper.manager.hasAccess( sourcesForBuild, AccessPermission.READ );
		if (!hasReadAccess) {
			throw new WTException( "wt.build.buildResource", "7", null);
		}

		// make sure the user has access to the rules to be built
		hasReadAccess = AccessControlHelper.manager.hasAccess( rulesBuilt, AccessPermission.READ );
		if (!hasReadAccess) {
			throw new WTException( "wt.build.buildResource", "7", null);
		}

		// see if we have a local build situation...
		WTSet targetsSet = new WTHashSet();
		WTSet localBuildRequiredForTarget = new WTHashSet();
		// Each target is classified once, at its first rule. Later rules for an equivalent target
		// only add sources to it, so a target with three rules is checked once against all three
		// sources.
		for (int i=0; i<rulesBuilt.size(); i++) {
			BuildRule currentRule = (BuildRule) rulesBuilt.get(i);
			BuildTarget currentTarget = currentRule.getBuildTarget();
			if (targetsSet.contains(currentTarget) || localBuildRequiredForTarget.contains(currentTarget)) {
				// done with this target...
			} else {
				ArrayList currentTargetSources = new ArrayList();
				currentTargetSources.add(currentRule.getBuildSource());
				for (int j=i+1; j<rulesBuilt.size(); j++) {
					// loop through the unprocessed rules to get all sources for this target...
					BuildRule testRule = (BuildRule) rulesBuilt.get(j);
					BuildTarget testTarget = testRule.getBuildTarget();
					if (PersistenceHelper.isEquivalent(currentTarget, testTarget)) {
						currentTargetSources.add(testRule.getBuildSource());
					}
				}
				boolean ignoreError = false;
				for (int k=0; k<currentTargetSources.size(); k++) {
					BuildSource testSource = (BuildSource) currentTargetSources.get(k);
					ValidateSourceForBuildDelegate[] validateSourcesDelegates = delegateFactory.
						getValidateSourceForBuildDelegates(testSource);
					for (int l=0; l<validateSourcesDelegates.length; l++) {
						ValidateSourceForBuildDelegate buildSourcesDelegate = validateSourcesDelegates[l];
						buildSourcesDelegate.validateSourceForBuild( testSource);
					}
					SourceRequiresLocalBuildDelegate[] localBuildSourcesDelegates = delegateFactory.
						getSourceRequiresLocalBuildDelegates(testSource);
					for (int m=0; m<localBuildSourcesDelegates.length; m++) {
						// If any source of the target needs a local build, a failed local-build
						// check on that target is rethrown below instead of being absorbed.
						ignoreError = ignoreError
							|| localBuildSourcesDelegates[m].localBuildRequired(testSource);
					}
				}
				boolean validBuildTarget = true;
				try {
					TargetSupportsLocalBuildDelegate[] validTargetsDelegates = delegateFactory.
						getTargetSupportsLocalBuildDelegates(currentTarget);
					for (int i2=0; i2<validTargetsDelegates.length; i2++) {
						TargetSupportsLocalBuildDelegate buildTargetsDelegate = validTargetsDelegates[i2];
						buildTargetsDelegate.validateTargetForLocalBuild( currentTarget);
					}
				} catch (wt.util.WTException e) {
					if (ignoreError) {
						throw e;
					}
					validBuildTarget = false;
				}
				if (validBuildTarget) {
					localBuildRequiredForTarget.add(currentTarget);
				} else {
					targetsSet.add(currentTarget);
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("localBuildRequiredForTarget = " + localBuildRequiredForTarget);
			logger.debug("targetsSet = " + targetsSet);
		}

		// Result order is fixed: [0] the List of rules to build, [1] the filtered targets, [2] the
		// targets not built locally. buildTarget reads these by index.
		return new Object[] {rulesBuilt, targets, targetsSet};
	}

	@Override
	public WTValuedMap buildTarget(WTCollection alwaysBuild, WTCollection buildIfNotAlreadyBuilt, ConfigSpec configSpec)
			throws WTException, NoRulesToBuildException {
		// Same build without resolver delegates.
		return buildTarget(alwaysBuild, buildIfNotAlreadyBuilt, null, configSpec);
	}

	@Override
	public WTValuedMap buildTarget(WTCollection alwaysBuild, WTCollection buildIfNotAlreadyBuilt,
			BuildResolverDelegate[] buildResolverDelegates, ConfigSpec configSpec)
			throws WTException, NoRulesToBuildException {
		if (logger.isTraceEnabled()) {
			logger.trace("Entering buildTarget with alwaysBuild = " + alwaysBuild + " buildIfNotAlreadyBuilt = "
					+ buildIfNotAlreadyBuilt + "buildResolverDelegate = " + buildResolverDelegates
					+ " configSpec = " + configSpec);
		}
		new BuildDelegateFactory();
		Transaction trx = null;
		WTValuedMap resultMap;
		try {
			WTKeyedHashMap buildInfoMap = new WTKeyedHashMap();
			// validate is true here, so the unverified-source message is posted to the user.
			Object[] rulesInfo = getRulesToBeBuiltForTargets(alwaysBuild, buildIfNotAlreadyBuilt, true);
			List rulesBuilt = (List) rulesInfo[0];
			WTCollection targets = (WTCollection) rulesInfo[1];
			WTSet targetsSet = (WTSet) rulesInfo[2];
			resultMap = new WTValuedHashMap(targets.size(), targets.getKeyMask(), 1);
			// The transaction starts only after rule lookup, so NoRulesToBuildException and the
			// access failures leave nothing to roll back.
			trx = new Transaction();
			trx.start();
			dispatchPreBuildServiceEvent(rulesBuilt, configSpec);
			if (targetsSet.size() > 0) {
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("iterating targets = " + targetsSet);
					}
					// create new iterations of the targets in the folders of the originals...
					WTValuedMap newIterations = VersionControlHelper.service.newIterations(targetsSet);
					// The new iterations are placed in the folders of their originals before
					// supersede. Originals with no folder are skipped.
					WTValuedMap folderedToFolderMap = FolderHelper.service.getFolderedToFolderMap(targetsSet);
					if (folderedToFolderMap.size() > 0) {
						WTValuedMap newIterationFolders = new WTValuedHashMap();
						for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>) newIterations.entrySet()) {
							Iterated original = (Iterated) entry.getKeyAsPersistable();
							Iterated newIteration = (Iterated) entry.getValueAsPersistable();
							Object folder = folderedToFolderMap.get(original);
							if (folder != null) {
								newIterationFolders.put(newIteration, folder);
							}
						}
						FolderHelper.service.assignLocations(newIterationFolders);
					}
					WTValuedMap supersededMap;
					try {
						// The context key is set only around supersede and store, and is removed
						// in finally so it never leaks into later calls.
						MethodContext.getContext().put("BuildableObjectKey", "BuildableObjectKey");
						supersededMap = VersionControlHelper.service.supersede(newIterations);
					} finally {
						MethodContext.getContext().remove("BuildableObjectKey");
					}
					// store the new iterations with the create stamps of the originals...
					WTKeyedHashMap createStamps = new WTKeyedHashMap();
					WTSet newTargets = new WTHashSet();
					for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>) supersededMap.entrySet()) {
						Iterated original = (Iterated) entry.getKeyAsPersistable();
						Iterated newIteration = (Iterated) entry.getValueAsPersistable();
						createStamps.put(newIteration, PersistenceHelper.getCreateStamp(original));
						newTargets.add(newIteration);
					}
					// Access enforcement is off only for the store. The previous setting is
					// restored in finally, even if the store fails.
					boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
					try {
						MethodContext.getContext().put("BuildableObjectKey", "BuildableObjectKey");
						PersistenceServerHelper.store(newTargets, createStamps, null);
					} finally {
						MethodContext.getContext().remove("BuildableObjectKey");
						SessionServerHelper.manager.setAccessEnforced(accessEnforced);
					}
					if (logger.isDebugEnabled()) {
						logger.debug("targetsSet = " + newTargets);
					}
					// point the rules at the new iterations...
					for (BuildRule rule : (List<BuildRule>) rulesBuilt) {
						BuildTarget newTarget = (BuildTarget) supersededMap.getPersistable(rule.getBuildTarget());
						if (newTarget != null) {
							rule.setBuildTarget(newTarget);
						}
					}
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
			}
			WTCollection resultTargets = build(new WTHashSet(rulesBuilt), buildResolverDelegates, configSpec, buildInfoMap);
			if (logger.isDebugEnabled()) {
				logger.debug("resultTargets = " + resultTargets);
			}

			// match the built targets to the requested targets...
			HashMap iteratedObjHash = new HashMap();
			HashMap nonIteratedObjHash = new HashMap();
			Iterator resultItr = resultTargets.persistableIterator();
			while (resultItr.hasNext()) {
				Object resultTarget = resultItr.next();
				if (resultTarget instanceof Iterated) {
					iteratedObjHash.put(new Long(VersionControlHelper.getBranchIdentifier((Iterated) resultTarget)), resultTarget);
					continue;
				}
				nonIteratedObjHash.put(new Long(PersistenceHelper.getObjectIdentifier((BuildTarget) resultTarget).getId()), resultTarget);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("iteratedObjHash = " + iteratedObjHash);
				logger.debug("nonIteratedObjHash = " + nonIteratedObjHash);
			}
			Iterator targetItr = targets.persistableIterator();
			while (targetItr.hasNext()) {
				Object target = targetItr.next();
				Object builtTarget;
				if (target instanceof Iterated) {
					builtTarget = iteratedObjHash.get(new Long(VersionControlHelper.getBranchIdentifier((Iterated) target)));
				} else {
					builtTarget = nonIteratedObjHash.get(new Long(PersistenceHelper.getObjectIdentifier((BuildTarget) target).getId()));
				}
				// A requested target with no built result maps to itself, so every requested
				// target has an entry.
				if (builtTarget == null) {
					builtTarget = target;
				}
				resultMap.put(target, builtTarget);
			}

			// build the target masters...
			WTArrayList targetMastersList = new WTArrayList();
			Iterator valuesItr = resultMap.wtValues().persistableIterator();
			while (valuesItr.hasNext()) {
				// Every result value is cast to RevisionControlled; any other value type fails
				// here.
				Master master = (Master) ((RevisionControlled) valuesItr.next()).getMaster();
				if (master instanceof BuildTargetMaster) {
					targetMastersList.add(master);
				}
			}
			if (targetMastersList.size() > 0) {
				WTArrayList masterRefs = new WTArrayList();
				Iterator refsItr = resultMap.wtValues().persistableIterator();
				while (refsItr.hasNext()) {
					masterRefs.add(((RevisionControlled) refsItr.next()).getMasterReference());
				}
				masterRefs.deflate();
				masterRefs.connectAll(targetMastersList);
				if (logger.isDebugEnabled()) {
					logger.debug("targetMastersList = " + targetMastersList);
				}
				buildTargetMaster(targetMastersList);
			}
			// The post-build event fires inside the transaction, so a failure in a listener rolls
			// back the whole build.
			dispatchPostBuildServiceEvent(resultMap.wtValues(), configSpec, buildInfoMap);
			trx.commit();
			// Clearing trx marks the commit as done. The finally block rolls back only when an
			// exception left the transaction open.
			trx = null;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("leaving buildTarget with result = " + resultMap);
		}
		return resultMap;
	}

	@Override
	public QueryResult buildTargetsForSource(WTCollection alwaysBuild, WTCollection buildIfNotAlreadyBuilt, ConfigSpec configSpec)
			throws WTException, NoRulesToBuildException {
		// Same as the four-argument form with no resolver delegates.
		return buildTargetsForSource(alwaysBuild, buildIfNotAlreadyBuilt, null, configSpec);
	}

}
