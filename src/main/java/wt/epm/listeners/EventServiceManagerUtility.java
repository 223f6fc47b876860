package wt.epm.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.build.BuildHelper;
import wt.build.BuildHistory;
import wt.build.BuildRule;
import wt.build.BuildServiceUtility;
import wt.build.BuildSource;
import wt.build.BuildTarget;
import wt.build.NoRulesToBuildException;
import wt.eff.Eff;
import wt.eff.EffHelper;
import wt.eff.EffManagedVersion;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.build.EPMBuildRuleAssociationLink;
import wt.epm.build.EPMBuildServiceUtility;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.build.EPMDerivedRepRuleSequence;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.modelitems.ModelItemHelper;
import wt.epm.occurrence.EPMOccurrenceTable;
import wt.epm.structure.EPMDescribeLink;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.structure.StructureServiceUtility;
import wt.epm.upload.EPMUploadConflictsRB;
import wt.epm.util.EPMCache;
import wt.epm.util.EPMConfigSpecFilter;
import wt.epm.util.EPMEffectivityBuildRuleConflictException;
import wt.epm.util.EPMException;
import wt.epm.util.EPMFilters;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMOwnershipHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.CopyAsStoredHelper;
import wt.epm.workspaces.EPMAsStoredHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.SequencePool;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxConfigSpec;
import wt.sandbox.SandboxHelper;
import wt.sandbox.SandboxServiceAbandonedEvent;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.series.MultilevelSeries;
import wt.series.Series;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServerHelper;
import wt.vc.wip.Workable;

/**
 * The EventServiceManagerUtility class contains utility methods that handle the direct or indirect subscription of events. Theses methods perform tasks
 * related to business logic and act as an interface between the implementation classes of the event listeners and services.
 */
public class EventServiceManagerUtility
{
    /**
     * string for resource file
     */
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

    /**
     * Used to get a client resource for CARRY_FORWARD_CONTENT_ASSOCIATION preference.
     */
    private static final String PREFERENCE_CLIENT = "WINDCHILL";

    /**
     * Used to get preference value for copying forward the content association of of CAD Document.
     */
    private static final String CARRY_FORWARD_CONTENT_ASSOCIATION = "revise.cad.only.carry.forward.content.association";

	/**
	 * Pool used to assign unique ids to copied derived representation rules.
	 */
	private static SequencePool epmDerivedRepRuleIDPool = null;

	/**
	 * Local logger.
	 */
	private static final EPMLogger logger;

	static
	{
		try
		{
			epmDerivedRepRuleIDPool = new SequencePool(EPMDerivedRepRuleSequence.class);
			logger = EPMLogger.getLogger(EventServiceManagerUtility.class);
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

    /**
     * Performs the processing necessary to support build rules and derived representation rules when a new version of a workable item is checked in. The
     * processing also supports the saving of the config spec on the derived from item.
     * 
     * @param doWoNamedUpdateBOs
     *            the collection that contains new versions of workable items
     * @throws wt.util.WTException
     *             if an internal service or persistence API call fails during processing
     * @throws wt.util.WTPropertyVetoException
     *             if a property update is prohibited for the current session
     */
    protected static void processNewVersionEvent(WTCollection doWoNamedUpdateBOs) throws WTException, WTPropertyVetoException
    {
        // nothing to do while a sandbox checkout or checkin is in progress
		if (EPMEventServiceHelper.isSandboxCheckoutInProgress() || EPMEventServiceHelper.isSandboxCheckinInProgress()) return;

        // Working copies are skipped: only checked-in new versions take part in build rule and
        // as-stored processing.
        WTHashSet doWs = new WTHashSet();
        Iterator biterator = doWoNamedUpdateBOs.subCollection(BuildSource.class, true).persistableIterator();
		while (biterator.hasNext())
		{
            BuildSource buildSource = (BuildSource) biterator.next();
            if ( (buildSource instanceof Workable) && WorkInProgressHelper.isWorkingCopy((Workable) buildSource)) continue;
            doWs.add(buildSource);
		}

		// The map is keyed by the derived-from version with the new version as value, the reverse
		// of what the work-in-progress service returns.
		WTValuedMap derFromMap = getDerivedFroms(doWs);

		// derived-from version of each build source mapped to its new version
		WTValuedHashMap buildSourceBuildTargetMap = new WTValuedHashMap(derFromMap.size() + 1, 2);
		Iterator derFromIter = derFromMap.wtKeySet().persistableIterator();
		while (derFromIter.hasNext())
		{
		    EPMDocument checkedin = (EPMDocument) derFromIter.next();
			buildSourceBuildTargetMap.put(checkedin, (EPMDocument) derFromMap.getPersistable(checkedin));
		}
		WTCollection buildTargets = doWoNamedUpdateBOs.subCollection(BuildTarget.class, true);
		// The returned map is keyed by the new build targets, but its rule lists belong to their
		// derived-from versions.
		WTKeyedHashMap rulesMap = (WTKeyedHashMap) processForBuildRules(buildTargets, buildSourceBuildTargetMap);
		if (!rulesMap.isEmpty())
		{
			// validate the folders of the revised sources
			validateReviseFolders(rulesMap, derFromMap);

			WTValuedHashMap copiedLinksMap = new WTValuedHashMap();
			Iterator buildIter = rulesMap.wtKeySet().persistableIterator();
			while (buildIter.hasNext())
			{
			    BuildTarget buildTarget = (BuildTarget) buildIter.next();
			    Iterator ruleIter = ((WTList) rulesMap.get(buildTarget)).persistableIterator();
				while (ruleIter.hasNext())
				{
				    BuildRule buildRule = (BuildRule) ruleIter.next();
					BuildSource buildSource = buildRule.getBuildSource();
					// A rule whose source was also revised is copied with both roles moved to the
					// new source and target; otherwise only the target moves and the old source is
					// kept.
					if (buildSourceBuildTargetMap.containsKey(buildSource))
					{
						copiedLinksMap.put(buildRule, PersistenceServerHelper.newCopyLink(buildRule, (EPMDocument) buildSourceBuildTargetMap
								.getPersistable(buildSource), "buildSource", buildTarget));
					}
					else
					{
						copiedLinksMap.put(buildRule, PersistenceServerHelper.newCopyLink(buildRule, buildTarget, "buildTarget", null));
					}
				}
			}

			// refresh roles cache for changed build rules
			WTKeyedMap buildRuleChangeCacheMap = new WTKeyedHashMap();
			// Role caches are collected before the copy so the change notification can report the
			// changed rules.
			EPMBuildServiceUtility.cacheRolesFromBinaryLinks(copiedLinksMap.wtKeySet(), buildRuleChangeCacheMap);
			if (!buildRuleChangeCacheMap.isEmpty())
			{
				EPMBuildServiceUtility.dispatchBuildServiceEvent("NOTIFY_CHANGE_BUILDRULE", buildRuleChangeCacheMap.wtKeySet(),
						null, buildRuleChangeCacheMap);
			}

			WTHashSet copiedBuildHistories = new WTHashSet();
			WTKeyedMap historiesMap = getBuildHistories(rulesMap.wtKeySet());
			Iterator histIter = historiesMap.wtKeySet().persistableIterator();
			while (histIter.hasNext())
			{
			    Iterator histories = ((WTHashSet) historiesMap.get((BuildTarget) histIter.next())).persistableIterator();
				while (histories.hasNext())
				{
					BuildHistory history = (BuildHistory) histories.next();
					BuildSource builtBy = history.getBuiltBy();
					// A history built by a revised source is pointed at that source's new version
					// before being updated.
					if (derFromMap.containsKey(builtBy))
					{
						history.setBuiltBy((EPMDocument) derFromMap.getPersistable(builtBy));
					}
					copiedBuildHistories.add(history);
				}
			}

			//Map for storing old derived rep rule Keys to the newly generated primary keys
			HashMap derivedRepRuleIdMap = new HashMap();

			Iterator ruleIterator = copiedLinksMap.wtValues().subCollection(EPMDerivedRepRule.class,true).persistableIterator();
			while (ruleIterator.hasNext())
			{
				EPMDerivedRepRule rule = (EPMDerivedRepRule)ruleIterator.next();
				Long oldId= Long.valueOf(rule.getUniqueID());
				//do not add to the map if already added
				if (derivedRepRuleIdMap.get(oldId)==null) derivedRepRuleIdMap.put(oldId,Long.valueOf(epmDerivedRepRuleIDPool.next()));
			}

			// This second pass must follow the id map being fully built, because the histories
			// below look up the same old ids; a history whose rule id has no entry in the map
			// would fail on unboxing null.
			ruleIterator = copiedLinksMap.wtValues().subCollection(EPMDerivedRepRule.class,true).persistableIterator();
			//Assigning new primary key to derived rep rules
			while (ruleIterator.hasNext())
			{
				EPMDerivedRepRule rule = (EPMDerivedRepRule)ruleIterator.next();
				long oldId = rule.getUniqueID();
				rule.setUniqueID(((Long)derivedRepRuleIdMap.get(Long.valueOf(oldId))).longValue());
			}

			// Only derived representation histories carry a rule id, so only they are renumbered;
			// plain build histories keep theirs.
			Iterator histIterator = copiedBuildHistories.subCollection(EPMDerivedRepHistory.class,true).persistableIterator();
			//Assigning newly generated primary key fro derived rep rules to derived rep Histories
			while (histIterator.hasNext())
			{
				EPMDerivedRepHistory history = (EPMDerivedRepHistory) histIterator.next();
				long oldId = history.getBuildRuleID();
				history.setBuildRuleID(((Long)derivedRepRuleIdMap.get(Long.valueOf(oldId))).longValue());
			}

			// Links are copied and histories updated only after every rule id has been reassigned,
			// so the copies are persisted with the new ids.
			if (copiedLinksMap.size() > 0)
			{
				PersistenceServerHelper.manager.copyLink(copiedLinksMap);
			}
			if (copiedBuildHistories.size() > 0)
			{
				PersistenceServerHelper.manager.update(copiedBuildHistories);
			}
		}

		// validate derived representation rules of the derived CAD documents
		processForDerivedRepRules(buildTargets.subCollection(EPMDocument.class, true));

		// As-stored configurations are created from the derived-from pairs; the collection is then
		// refreshed because that step updates its objects.
		if (derFromMap.size() > 0)
		{
			CopyAsStoredHelper.createAsStored(derFromMap);
			// re-pulling objects as they have been updated
			doWoNamedUpdateBOs = CollectionsHelper.manager.refresh(doWoNamedUpdateBOs);
		}

		// Describe links are carried forward only when at least one revised object is a CAD
		// document.
		if ( derFromMap.wtKeySet().containsInstance(EPMDocument.class) )
		{
			WTHashSet doPs = new WTHashSet();
			Iterator iter = doWoNamedUpdateBOs.subCollection(WTPart.class, true).persistableIterator();
			while (iter.hasNext())
			{
				WTPart part = (WTPart) iter.next();
				if ( !WorkInProgressHelper.isWorkingCopy(part) )
				{
					doPs.add(part);
				}
			}
			copyForwardEPMDescribeLinks(derFromMap, doPs);
		}
	}

	/**
	 * Copies the EPMDescribeLinks of the derived-from CAD documents to their new revisions, for linked parts that are latest revisions
	 * and for the one-off versions of those parts.
	 *
	 * @param derivedFromSources - WTValuedMap of derivedFrom EPMDocs (keys) and new revised EPMDoc values.
	 * @param revisedWTParts - Parts whose masters restrict the links to copy.
	 * @throws wt.util.WTException if an internal service or persistence API call fails during processing.
	 */
	private static void copyForwardEPMDescribeLinks(WTValuedMap derivedFromSources, WTCollection revisedWTParts) throws WTException
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("Entering copyForwardEPMDescribeLinks with derivedFromSources = " + derivedFromSources + " revisedWTParts = " + revisedWTParts);
		}

		//check preference to determine if EPMDocs get their links forwarded
		WTHashSet contentLinkToCopyforward= new WTHashSet();
		Iterator iter = derivedFromSources.wtKeySet().subCollection(EPMDocument.class).persistableIterator();
		while( iter.hasNext() )
		{
			EPMDocument oldSource = ( EPMDocument )iter.next();
			EPMDocument newSource = ( EPMDocument ) derivedFromSources.getPersistable( oldSource );
			if ( newSource instanceof Workable && WorkInProgressHelper.isWorkingCopy( newSource ) )
			{
				continue;
			}
			else
			{
				//if preference set - copy the forward the content association.
				OrgContainer container =WTContainerHelper.service.getOrgContainer( oldSource );
				// The preference is read per organization container of the old document, so
				// documents from different organizations may be treated differently.
				Boolean copyContentLinks = ( Boolean )PreferenceHelper.service.
					getValue( CARRY_FORWARD_CONTENT_ASSOCIATION, PREFERENCE_CLIENT, container );
				if (copyContentLinks.booleanValue()){
					contentLinkToCopyforward.add( oldSource );
				}
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("contentLinkToCopyforward = " + contentLinkToCopyforward);
		}

		if ( !contentLinkToCopyforward.isEmpty() )
		{
			// Access enforcement is switched off for the query and link copy, and the previous
			// setting is restored in the finally block even on failure.
			boolean isFilteringEnabled = SessionServerHelper.manager.setAccessEnforced(false);
			try
			{
				WTHashSet revisedPartsMasters = new WTHashSet();
				Iterator revisedPartsIter = revisedWTParts.persistableIterator();
				while( revisedPartsIter.hasNext() )
				{
					revisedPartsMasters.add( ( ( WTPart ) revisedPartsIter.next() ).getMaster() );
				}
				if (logger.isDebugEnabled())
				{
					logger.debug("revisedPartsMasters = " + revisedPartsMasters);
				}

				QuerySpec querySpec = new QuerySpec( WTPart.class );
				SearchCondition searchCondition = VersionControlHelper.getSearchCondition( WTPart.class, true );
				querySpec.appendWhere( searchCondition );

				// restrict the linked parts to the masters of the revised WTParts
				if ( !revisedPartsMasters.isEmpty() )
				{
					querySpec.appendAnd();
					querySpec.appendWhere( new SearchCondition( WTPart.class, "masterReference.key.id", revisedPartsMasters.toIdArray(), true ) );
				}
				WTKeyedMap oldDocToOldPartsMap = ( WTKeyedMap )
					EPMSrvStructureHelper.service.expand( contentLinkToCopyforward, EPMDescribeLink.class, "describes", querySpec,
					new NavigateCollectors.LinksObjects( new WTKeyedHashMap(), false ) );
				WTHashSet oldPartsToCheck = new WTHashSet();
				WTHashSet oneOffVersions= new WTHashSet();

				//Local map required, in order to copy over links on one off versions which were originally linked to now latest object.
				WTKeyedMap part2LinkMap = new WTKeyedHashMap();

				Iterator iterator = oldDocToOldPartsMap.wtKeySet().referenceIterator();
				while (iterator.hasNext())
				{
					WTReference reference = (WTReference) iterator.next();
					WTCollection associatedEPMDescribeLinks = (WTCollection) oldDocToOldPartsMap.get(reference);
					Iterator describeIter = associatedEPMDescribeLinks.persistableIterator();
					while( describeIter.hasNext() )
					{
						EPMDescribeLink part2EPMLink = ( EPMDescribeLink ) describeIter.next();
						WTPart part = part2EPMLink.getDescribes();

						//create map of parts to their describe links
						WTCollection cachedEpmLink = (WTCollection) part2LinkMap.get(part);
						if(cachedEpmLink == null)
						{
							cachedEpmLink  = new WTArrayList();
							part2LinkMap.put(part, cachedEpmLink);
						}
						cachedEpmLink.add(part2EPMLink);
						// One-off parts are kept apart: they get copied links only when the latest
						// revision of the same master, view and series was linked.
						if(VersionControlHelper.isAOneOff(part))
						{
							oneOffVersions.add(part);
						}
						else
						{
							oldPartsToCheck.add( part );
						}
					}
				}
				if (logger.isDebugEnabled())
				{
					logger.debug("associatedParts = " + oldPartsToCheck);
					logger.debug("part2Links = " + part2LinkMap);
					logger.debug("oneOffVersions = " + oneOffVersions);
				}

				// first find all latest parts
				WTKeyedMap latestWTPartMap = (WTKeyedMap) VersionControlHelper.service.checkLatestRevisions(oldPartsToCheck, true);

				WTSet latestParts = new WTHashSet();
				WTValuedHashMap linksToCopy = new WTValuedHashMap();
				WTValuedMap viewHolderToPartValueMap = new WTValuedHashMap(); //parts NOT in a view
				WTKeyedHashMap masterToViewMap=new WTKeyedHashMap();//maps masters to view variations

				Iterator latestPartIter = latestWTPartMap.wtKeySet().persistableIterator();
				while( latestPartIter.hasNext() )
				{
					WTPart latestWTPart = (WTPart) latestPartIter.next();
					// ignore any that are not latest revisions
					if ( ((Boolean) latestWTPartMap.get( latestWTPart )).booleanValue() == true )
					{
						latestParts.add(latestWTPart);
						ViewReference viewRef=latestWTPart.getView();
						if (viewRef==null)
						{
							// Parts without a view are keyed by master alone; parts with a view
							// are keyed by master and then view, so a one-off is matched against
							// the latest part in its own view variation.
							viewHolderToPartValueMap.put(latestWTPart.getMasterReference(), latestWTPart);
						}
						else
						{
							WTValuedMap map=(WTValuedMap)(masterToViewMap.get(latestWTPart.getMasterReference()));
							if (map == null)
							{
								map=new WTValuedHashMap();
								masterToViewMap.put(latestWTPart.getMasterReference(), map);
							}
							map.put(viewRef, latestWTPart);
						}

						//create links for latest part
						WTCollection describeLinks = (WTCollection) part2LinkMap.get(latestWTPart);
						// Every latest part came from part2LinkMap, so its link list is never null
						// here.
						Iterator lnkIter = describeLinks.persistableIterator();
						while (lnkIter.hasNext())
						{
							EPMDescribeLink link = ( EPMDescribeLink ) lnkIter.next();
							EPMDocument newSource = (EPMDocument) derivedFromSources.getPersistable( link.getRoleBObjectRef() );
							linksToCopy.put( link, PersistenceServerHelper.newCopyLink( link, newSource, "describedBy", null ) );
							if (logger.isDebugEnabled())
							{
								logger.debug("copying link between doc = " + newSource
										+ " and part " + latestWTPart);
							}
						}
					}
				}
				if (logger.isDebugEnabled())
				{
					logger.debug("latestRevisions = " + latestParts);
					logger.debug("copyLinkMap = " + linksToCopy);
				}

				//create links for Oneoffs - only to ones where the latest was already linked.
				if (!oneOffVersions.isEmpty())
				{
					iterator=oneOffVersions.persistableIterator();
					while (iterator.hasNext())
					{
						WTPart oneOffPart=(WTPart)iterator.next();
						// Only one-offs that are not applicable to a sandbox or are sandbox
						// working copies are considered.
						if (SandboxHelper.isObjectNotApplicable(oneOffPart)||SandboxHelper.isSandboxWorkingCopyNoDBHack(oneOffPart))
						{
							WTPart latestPart=null;
							ViewReference viewRef=oneOffPart.getView();
							if (viewRef==null)
							{
								latestPart=(WTPart)viewHolderToPartValueMap.getPersistable(oneOffPart.getMasterReference());
							}
							else
							{
								WTValuedMap map=null;
								map=(WTValuedMap)(masterToViewMap.get(oneOffPart.getMasterReference()));
								if (map!=null)
								{
									latestPart=(WTPart)map.getPersistable(viewRef);
								}
							}
							if (latestPart==null)
							{
								continue;
							}

							// A one-off of a different revision series than the latest part is
							// skipped, even if the master matches.
							boolean isOneOff=isOneOffOfSuppliedRevision(latestPart,oneOffPart);
							if (!isOneOff)
							{
								continue;
							}
							WTCollection oneOffDescribeLinks = (WTCollection) part2LinkMap.get(oneOffPart);
							if (oneOffDescribeLinks == null)
							{
								continue;
							}
							Iterator oneOffLinkIter=oneOffDescribeLinks.persistableIterator();
							while (oneOffLinkIter.hasNext())
							{
								EPMDescribeLink link = ( EPMDescribeLink ) oneOffLinkIter.next();
								EPMDocument newSource = (EPMDocument) derivedFromSources.getPersistable( link.getRoleBObjectRef() );
								linksToCopy.put( link, PersistenceServerHelper.newCopyLink( link, newSource, "describedBy", null ) );
								if (logger.isDebugEnabled())
								{
									logger.debug("copying link between doc = " + newSource
											+ " and part " + oneOffPart);
								}
							}
						}
					}
					if (logger.isDebugEnabled())
					{
						logger.debug("copyLinkMap after oneOff processing = " + linksToCopy);
					}
				}
				if (linksToCopy.size() > 0)
				{
					PersistenceServerHelper.manager.copyLink( linksToCopy );
				}
			}
			finally
			{
				SessionServerHelper.manager.setAccessEnforced(isFilteringEnabled);
			}
		}

		if (logger.isTraceEnabled())
		{
			logger.trace("Leaving copyForwardEPMDescribeLinks ");
		}
	}

	/**
	 * Checks whether oneOff is a one-off version of the same master, view variation and series as latestPart.
	 *
	 * @param latestPart	part that must not be a one-off
	 * @param oneOff		part which should be a one off of latestPart.
	 */
	private static boolean isOneOffOfSuppliedRevision(Versioned latestPart, Versioned oneOff) throws VersionControlException
	{
		//masters
		Mastered partMaster=latestPart.getMaster();
		Mastered oneOffMaster=oneOff.getMaster();

		// Different or missing masters can never make a one-off relation.
		if (partMaster==null || oneOffMaster==null || !partMaster.equals(oneOffMaster))
		{
			return false;
		}

		if (VersionControlHelper.isAOneOff((OneOffVersioned)latestPart))
		{
			return false;
		}

		if (!VersionControlHelper.isAOneOff((OneOffVersioned)oneOff))
		{
			return false;
		}

		//view
		if (latestPart instanceof ViewManageable && oneOff instanceof ViewManageable)
		{
			boolean viewVariationsDifferent=ViewHelper.areViewVariationsDifferent((ViewManageable)latestPart, (ViewManageable)oneOff);
			if (viewVariationsDifferent)
			{
				return false;
			}
		}

		//series
		Series partV=latestPart.getVersionIdentifier().getSeries();
		MultilevelSeries oneOffV=oneOff.getVersionIdentifier().getSeries();

		// Only a matching series returns true; a null series on either side gives false.
		if (partV!=null && oneOffV!=null)
		{
			if (partV.equals(oneOffV))
			{
			    return true;
			}
		}
		return false;
	}

    /**
     * For the derived-from versions of the specified build targets, gets their build rules. Rules whose source is a working copy of the current
     * user whose original is in derFromMap are left out.
     * 
     * @param buildTargets
     *            collection of build targets whose destination is built by one or more build sources
     * @param derFromMap
     *            a map of eligible derived from pairs
     * @return a map of the build targets and the build rules of their derived-from versions
     * @throws wt.util.WTException
     *             if an internal service or persistence API call fails during processing
     */
	private static WTKeyedMap processForBuildRules(WTCollection buildTargets, WTValuedHashMap derFromMap) throws WTException
	{
	    WTHashSet doWs = new WTHashSet();
        Iterator iterator = buildTargets.persistableIterator();
		while (iterator.hasNext())
		{
		    BuildTarget buildTarget = (BuildTarget) iterator.next();
            // Working-copy targets are skipped in both passes so the same objects are looked up
            // and mapped back.
            if ( (buildTarget instanceof Workable) && WorkInProgressHelper.isWorkingCopy((Workable) buildTarget)) continue;
            doWs.add(buildTarget);
		}
		WTValuedMap derFromMap2 = WorkInProgressHelper.service.derivedFroms(doWs);
		WTValuedHashMap switchDerFromMap = new WTValuedHashMap();
        WTCollection newReqTargets = new WTHashSet();
        iterator = buildTargets.persistableIterator();
		while (iterator.hasNext())
		{
		    BuildTarget buildTarget = (BuildTarget) iterator.next();
            if ( (buildTarget instanceof Workable) && WorkInProgressHelper.isWorkingCopy((Workable) buildTarget)) continue;

			BuildTarget derivedTarget = (BuildTarget) derFromMap2.getPersistable(buildTarget);
			if (derivedTarget != null)
			{
				// The reverse map lets rules found on the derived-from target be keyed by the new
				// target on return.
				switchDerFromMap.put(derivedTarget, buildTarget);
				if (derivedTarget instanceof ViewManageable && buildTarget instanceof ViewManageable)
				{
					View view1 = ViewHelper.getView((ViewManageable) derivedTarget);
					View view2 = ViewHelper.getView((ViewManageable) buildTarget);
					// A derived-from target in a different view from its new version contributes
					// no rules; a null view on either side is not treated as a difference.
					if (view1 != null && view2 != null && !PersistenceHelper.isEquivalent(view1, view2))
					{
						continue;
					}
					newReqTargets.add(derivedTarget);
				}
				else
				{
					newReqTargets.add(derivedTarget);
				}
			}

		}

		// With no derived-from targets the result is empty and no rule query is made.
		if (newReqTargets.size() < 1)
		{
			return new WTKeyedHashMap();
		}

		// now look for build rules associated to the buildTargets
        WTKeyedHashMap reqRules = new WTKeyedHashMap();
        WTKeyedMap allRules = getBuildRules(newReqTargets);
		WTHashSet co_sources = new WTHashSet();
		WTHashSet p_co_sources = new WTHashSet();

        Iterator buildRulesIter = allRules.wtKeySet().persistableIterator();
		while (buildRulesIter.hasNext())
		{
		    Iterator rules = ((WTHashSet) allRules.get((BuildTarget) buildRulesIter.next())).persistableIterator();
			while (rules.hasNext())
			{
			    BuildSource buildSource = ((BuildRule) rules.next()).getBuildSource();
                if ( (buildSource instanceof Workable) && WorkInProgressHelper.isWorkingCopy((Workable) buildSource))
				{
                    // Working-copy sources are split into the current user's checkouts and their
                    // owned private working copies, since each needs its own original lookup.
                    if(WorkInProgressHelper.isCheckedOut( (Workable)buildSource, SessionHelper.manager.getPrincipal()) )
                    {
						co_sources.add(buildSource);
						continue;
					}
					if ( WorkInProgressHelper.isPrivateWorkingCopy( (Workable)buildSource )
							&& OwnershipHelper.isOwnedBy( (Ownable) buildSource, SessionHelper.manager.getPrincipal() ) )
					{
						p_co_sources.add(buildSource);
					}
				}
			}
		}
        WTValuedMap coOriginalMap = new WTValuedHashMap();
		if (!co_sources.isEmpty())
		{
			coOriginalMap = WorkInProgressHelper.service.getWorkingToOriginalMap(co_sources);
		}
		WTValuedMap p_coOriginalMap = new WTValuedHashMap();
		if (!p_co_sources.isEmpty())
		{
			p_coOriginalMap = WorkInProgressHelper.service.getWorkingToOriginalMapIncludeOnlyRequestedPrivateCheckouts(p_co_sources);
		}

        buildRulesIter = allRules.wtKeySet().persistableIterator();
		while (buildRulesIter.hasNext())
		{
		    BuildTarget buildTarget = (BuildTarget) buildRulesIter.next();
            WTArrayList validPersistables = new WTArrayList();
            Iterator rules = ((WTHashSet) allRules.get(buildTarget)).persistableIterator();
			while (rules.hasNext())
			{
			    BuildRule buildRule = (BuildRule) rules.next();
                BuildSource buildSource = buildRule.getBuildSource();
                if (buildSource instanceof Workable)
				{
                    if(WorkInProgressHelper.isWorkingCopy( (Workable)buildSource ))
                    {
                        if(WorkInProgressHelper.isCheckedOut( (Workable)buildSource, SessionHelper.manager.getPrincipal()) )
						{
							// A rule from a checked-out source is kept only when the source's
							// original is not being revised in this event, so it is not copied
							// twice.
							if (!derFromMap.containsKey((BuildSource) coOriginalMap.getPersistable(buildSource)))
                            {
                                validPersistables.addElement(buildRule);
                            }
                        }
                        else
                        {
							if ( WorkInProgressHelper.isPrivateWorkingCopy( (Workable)buildSource )
									&& OwnershipHelper.isOwnedBy( (Ownable) buildSource, SessionHelper.manager.getPrincipal() ) )
							{
								if (!derFromMap.containsKey((BuildSource) p_coOriginalMap.getPersistable(buildSource)))
								{
                                    validPersistables.addElement(buildRule);
								}
							}
                        }
                    }
                    else
                    {
						// Sources that are not working copies always keep their rule; working
						// copies of other users are dropped.
						validPersistables.addElement(buildRule);
                    }
				}
                else
                {
					validPersistables.addElement(buildRule);
				}
			}
			// Rules are stored under the new version of the target, taken from the reverse map
			// built above.
			reqRules.put((BuildTarget) switchDerFromMap.getPersistable(buildTarget), validPersistables);
		}
		return reqRules;
	}

	/**
	 * For the derived CAD documents, checks that every document built by the derived representation histories of their derived-from
	 * versions is among those derived-from versions.
	 *
	 * @param persistables collection of persistables for which validation is performed.
	 * @throws wt.util.WTException if an internal service or persistence API call fails during processing
	 */
	private static void processForDerivedRepRules(WTCollection persistables) throws WTException
	{
	    WTHashSet objects = new WTHashSet();
        Iterator iterator = persistables.persistableIterator();
		while (iterator.hasNext())
		{
			EPMDocument epmDoc = (EPMDocument) iterator.next();
			// Only derived, checked-in CAD documents are validated.
			if (epmDoc.isDerived() && !WorkInProgressHelper.isWorkingCopy(epmDoc))
			{
	            objects.add(epmDoc);
			}
		}

	    WTCollection derivedFroms = WorkInProgressHelper.service.derivedFroms(objects).wtValues();
		if (derivedFroms.size() > 0)
		{
			// now look for an existing derivedRepHistory
	        WTHashSet drepHistories = StructureServiceUtility.getDerivedRepHistoriesInSet(derivedFroms);

	        WTHashSet builtFrom = new WTHashSet();
			Iterator drhIter = drepHistories.persistableIterator();
			while (drhIter.hasNext())
			{
				builtFrom.add(((EPMDerivedRepHistory) drhIter.next()).getBuilt());
			}
	        WTHashSet missingDoc = new WTHashSet();
			iterator = builtFrom.persistableIterator();
			while (iterator.hasNext())
			{
			    EPMDocument epmDoc=(EPMDocument) iterator.next();
				// Every document built by these histories must itself be among the derived-from
				// versions; any other document makes the revise fail with all names listed.
				if (!derivedFroms.contains(epmDoc))
				{
					missingDoc.add(epmDoc);
				}
			}
			if (missingDoc.size() > 0)
			{
				List parms = new ArrayList();
				iterator = missingDoc.persistableIterator();
				while (iterator.hasNext())
				{
					parms.add(((EPMDocument) iterator.next()).getDisplayIdentity());
				}
				Object[] vars = new Object[]{new LocalizableMessageCollection(parms)};
				throw new WTException(EPMRESOURCE, EPMResource.DERIVED_REPRESENTATIONS_NOT_REVISED, vars);
			}
		}
	}

    /**
     * Gets the build rules of the given build targets: EPMBuildRules for parts and EPMDerivedRepRules for CAD documents.
     * 
     * @param objects
     *            the build targets
     * @return a map of build targets and build rules
     * @throws wt.util.WTException
     *             if an internal service or persistence API call fails during processing
     */
	private static WTKeyedMap getBuildRules(WTCollection objects) throws WTException
	{
        WTKeyedHashMap result = new WTKeyedHashMap(3, 2);
        WTCollection epmDocs = objects.subCollection(EPMDocument.class, true);
        WTCollection wtParts = objects.subCollection(WTPart.class, true);
		if (wtParts.size() > 0)
		{
	        WTKeyedMap reqRules = (WTKeyedMap) EPMSrvStructureHelper.service.navigate(wtParts, EPMBuildRule.class, "buildSource",
					null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(3, 2), false));
	        result.putAll(reqRules);
		}
		if (epmDocs.size() > 0)
		{
	        WTKeyedMap reqRules = (WTKeyedMap) EPMSrvStructureHelper.service.navigate(epmDocs, EPMDerivedRepRule.class, "buildSource",
					null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(3, 2), false));
	        result.putAll(reqRules);
		}
		return result;
	}

    /**
     * Gets the build histories of the given build targets: EPMBuildHistories for parts and EPMDerivedRepHistories for CAD documents.
     * 
     * @param objects
     *            the build targets
     * @return a map of build targets and their build histories
     * @throws wt.util.WTException
     *             if an internal service or persistence API call fails during processing
     */
	private static WTKeyedMap getBuildHistories(WTCollection objects) throws WTException
	{
        WTKeyedHashMap result = new WTKeyedHashMap();
        WTCollection epmDocs = objects.subCollection(EPMDocument.class, true);
        WTCollection wtParts = objects.subCollection(WTPart.class, true);
		if (wtParts.size() > 0)
		{
	        WTKeyedMap history = (WTKeyedMap) EPMSrvStructureHelper.service.navigate(wtParts, EPMBuildHistory.class, "builtBy", null,
					new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));
	        result.putAll(history);
		}

		if (epmDocs.size() > 0)
		{
	        WTKeyedMap drepHistory = (WTKeyedMap) EPMSrvStructureHelper.service.navigate(epmDocs, EPMDerivedRepHistory.class, "builtBy", null,
					new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));
	        result.putAll(drepHistory);
		}

		return result;
	}

	/**
	 * Checks that no build target outside a personal cabinet gets a revised source located in a personal cabinet.
	 * rulesMap - all suggested build rules targets and sources
	 * derFromMap - map of sources that will be revised
	 */
	private static void validateReviseFolders(WTKeyedHashMap rulesMap, WTValuedMap derFromMap) throws WTException
	{
		WTCollection candudes = new WTHashSet();

		//build_rules targets located in pvt cabinet are always OK
		WTCollection okPvtTargets = FolderHelper.getObjsInPersonalCabinets(rulesMap.wtKeySet());

		// Targets in personal cabinets are removed first, since they may use sources in personal
		// cabinets.
		WTCollection targets = new WTHashSet(rulesMap.wtKeySet());
		targets.removeAll(okPvtTargets);

		Iterator bTargets = targets.persistableIterator();
		while (bTargets.hasNext())
		{
		    BuildTarget buildTarget = (BuildTarget) bTargets.next();
		    Iterator rules = ((WTList) rulesMap.get(buildTarget)).persistableIterator();
			while (rules.hasNext())
			{
				BuildSource source1 = ((BuildRule) rules.next()).getBuildSource();
				if (derFromMap.containsKey(source1))
				{
					candudes.add((EPMDocument) derFromMap.getPersistable(source1));
				}
			}
		}

		// Personal-cabinet membership is looked up for all candidates at once, before the per-rule
		// check.
		WTCollection okPvtCandudes = FolderHelper.getObjsInPersonalCabinets(candudes);

		bTargets = targets.persistableIterator();
		while (bTargets.hasNext())
		{
		    BuildTarget target = (BuildTarget) bTargets.next();
		    Iterator rules = ((WTList) rulesMap.get(target)).persistableIterator();
			while (rules.hasNext())
			{
			    BuildSource source = ((BuildRule) rules.next()).getBuildSource();
				if (derFromMap.containsKey(source))
				{
					BuildSource candude = (BuildSource) derFromMap.getPersistable(source);
					// The first shared target whose revised source sits in a personal cabinet
					// stops processing with both folder paths in the message.
					if (okPvtCandudes.contains(candude))
					{
						Folder revisingSourceFolder = FolderHelper.getFolder((FolderEntry) target);
						Folder workingCandudeFolder = FolderHelper.getFolder((FolderEntry) candude);
						String revisingSourceFolderPath = FolderHelper.getFolderPath(revisingSourceFolder);
						String workingCandudeFolderPath = FolderHelper.getFolderPath(workingCandudeFolder);
                        Object[] vars = new Object[]{revisingSourceFolderPath, workingCandudeFolderPath};
						throw new EPMException(EPMRESOURCE, EPMResource.REVISED_SOURCE_IN_PERSONAL_CABINET, vars);
					}
				}
			}
		}

	}

    /**
     * Handles the pre-store event: checks new build rules and effectivities for conflicts and stores the occurrence tables of the new CAD
     * document masters.
     * 
     * @param collection
     *            collection of objects to be stored in the database
     * @throws wt.util.WTException
     *             if an internal service or persistence API call fails during processing
     */
	protected static void processPreStoreEvent(WTCollection collection) throws WTException
	{
        WTCollection rules = collection.subCollection(EPMBuildRule.class, true);
        // Build rules are checked before effectivities, so a store holding both fails on the rule
        // check first.
        processBuildRulesInPreStoreEvent(rules);

        WTCollection effs = collection.subCollection(Eff.class, true);
        processEffsInPreStoreEvent(effs);

        WTCollection masters = collection.subCollection(EPMDocumentMaster.class, true);
        if (masters.size() > 0)
        {
            // The occurrence-table references are inflated together so each master's table is
            // loaded in one pass rather than one by one.
            WTArrayList refs = new WTArrayList();
            Iterator iterator = masters.persistableIterator();
            while (iterator.hasNext())
            {
                EPMDocumentMaster master = (EPMDocumentMaster) iterator.next();
                if (master.getOccurrenceTableReference() != null)
                {
                    refs.add(master.getOccurrenceTableReference());
                }
            }
            // Inflate the refs collection
            refs.inflate();

            WTArrayList tables = new WTArrayList();
            iterator = masters.persistableIterator();
            while (iterator.hasNext())
            {
                tables.add(((EPMDocumentMaster) iterator.next()).getOccurrenceTable());
            }
            // Tables are stored before the masters, and each master is then given back its stored
            // table, matched by its reference key.
            WTCollection storedTables = PersistenceHelper.manager.store(tables);
            try
            {
                EPMCache.ObjectCache cache = new EPMCache.ObjectCache(storedTables);
                iterator = masters.persistableIterator();
                while (iterator.hasNext())
                {
                    EPMDocumentMaster master = (EPMDocumentMaster) iterator.next();
                    master.setOccurrenceTable((EPMOccurrenceTable) cache.get((ObjectIdentifier) master.getOccurrenceTableReference().getKey()));
                }
            }
            catch (WTPropertyVetoException ve)
            {
                throw new WTException(ve);
            }
        }
    }

	private static void processBuildRulesInPreStoreEvent(WTCollection rules) throws WTException
	{
        if (rules.size() > 0)
        {
            WTHashSet targets = new WTHashSet(rules.size(), 2);
            Iterator ruleIter = rules.persistableIterator();
            while (ruleIter.hasNext())
            {
                // Targets are gathered as references and inflated together before effectivities
                // are read.
                targets.add(((EPMBuildRule) ruleIter.next()).getRoleAObjectRef());
            }
            targets.inflate();
            Map buildTargetEffMap = EffHelper.service.getEffs(targets);
            // A build rule cannot be stored for a target that already has an effectivity.
            if (buildTargetEffMap.size() > 0)
            {
                Object[] targetIDs = buildTargetEffMap.keySet().toArray();
                throw new EPMEffectivityBuildRuleConflictException(EPMRESOURCE, EPMResource.EFFECTIVITY_BUILD_RULE_CONFLICT, targetIDs);
            }
        }
	}

    private static void processEffsInPreStoreEvent(WTCollection effs) throws WTException
    {
        if (effs.size() > 0)
        {
            WTHashSet targets = new WTHashSet();
            Iterator effIter = effs.persistableIterator();
            while (effIter.hasNext())
            {
                EffManagedVersion target = (EffManagedVersion) ((Eff) effIter.next()).getTarget();
                // Only effectivities on CAD documents are checked against build rules.
                if (target instanceof EPMDocument)
                {
                    targets.add(target);
                }
            }

            if (targets.size() > 0)
            {
                WTKeyedHashMap epmDocTargetWithRulesMap = (WTKeyedHashMap) EPMSrvStructureHelper.service.expand(targets, EPMBuildRule.class, "buildTarget", null,
                        new NavigateCollectors.Links(new WTKeyedHashMap(targets.size(), 2), false));
                // An effectivity cannot be stored for a CAD document that is already the target of
                // a build rule.
                if (epmDocTargetWithRulesMap.size() > 0)
                {
                    Persistable[] targetIDs = (Persistable[]) epmDocTargetWithRulesMap.wtKeySet().toArray(new EPMDocument[epmDocTargetWithRulesMap.size()]);
                    throw new EPMEffectivityBuildRuleConflictException(EPMRESOURCE, EPMResource.EFFECTIVITY_BUILD_RULE_CONFLICT, targetIDs);
                }
            }
        }
    }

    /**
     * Handles the pre-modify event: saves the occurrence tables of the modified CAD document masters, with access enforcement switched off
     * for the current session.
     * 
     * @param collection
     *            collection of objects to be modified
     * @throws wt.util.WTException
     *             if an internal service or persistence API call fails during processing
     */
	protected static void processPreModifyEvent(WTCollection collection) throws WTException
	{
		// Access enforcement is off while occurrence tables are modified, and the previous setting
		// is restored in the finally block.
		boolean enforcementSetting = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			WTCollection masters = collection.subCollection(EPMDocumentMaster.class);
			if (masters.size() > 0)
			{
				WTArrayList refs = new WTArrayList();
				Iterator masterIterator = masters.persistableIterator();
				while (masterIterator.hasNext())
				{
					EPMDocumentMaster master = (EPMDocumentMaster) masterIterator.next();
					if (master.getOccurrenceTableReference() != null)
					{
						refs.add(master.getOccurrenceTableReference());
					}
				}

				refs.inflate();
				WTArrayList tables = new WTArrayList();

				masterIterator = masters.persistableIterator();
				while (masterIterator.hasNext())
				{
					tables.add(((EPMDocumentMaster) masterIterator.next()).getOccurrenceTable());
				}

				// Tables are modified in bulk, then re-set on each master from the result, matched
				// by reference key.
				WTCollection storedTables = PersistenceHelper.manager.modify(tables);
				try
				{
					EPMCache.ObjectCache cache = new EPMCache.ObjectCache(storedTables);
					masterIterator = masters.persistableIterator();
					while (masterIterator.hasNext())
					{
						EPMDocumentMaster master = (EPMDocumentMaster) masterIterator.next();
						master
								.setOccurrenceTable((EPMOccurrenceTable) cache.get((ObjectIdentifier) master.getOccurrenceTableReference().getKey()));
					}
				}
				catch (WTPropertyVetoException ve)
				{
					throw new WTException(ve);
				}
			}
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforcementSetting);
		}
    }

    /**
     * Performs the structure processing needed before a sandbox checkin.
     * 
     * @param multiSBCheckinEvent
     *            the SandboxServiceCheckinEvent object fired from a background checkin action.
     * @throws wt.util.WTException
     *             if an internal service or persistence API call fails during processing
     */
	protected static void processPreMultiSBCheckinEvent(SandboxServiceCheckinEvent multiSBCheckinEvent) throws WTException
	{
		try
		{
			StructureServiceUtility.preMultiSBCheckin(multiSBCheckinEvent);
		}
		catch (WTPropertyVetoException ve)
		{
			throw new WTException(ve);
		}
	}

	/**
	 * Processes background EPM checkin.
	 *
	 * @param multiSBCheckinEvent the SandboxServiceCheckinEvent object fired from a background checkin action.
	 * @throws wt.util.WTException if an internal service or persistence API call fails during processing.
	 */
	protected static void processPostMultiSBCheckinEvent(SandboxServiceCheckinEvent multiSBCheckinEvent) throws WTException
	{
		WTValuedMap initialCheckinWorkingCopyToNewData = multiSBCheckinEvent.getWorkingCopyToCheckedInCopyMap();
		try
		{
			StructureServiceUtility.postMultiSBCheckin(initialCheckinWorkingCopyToNewData);

			// Builds targets, creates as-stored configurations and moves derived representation histories to checked in objects.
			postMultiSBCheckin(multiSBCheckinEvent);
		}
		catch (WTPropertyVetoException ve)
		{
			throw new WTException(ve);
		}
	}

	/**
	 * Builds the targets of the checked in CAD documents, removes obsolete build rule association links, creates as-stored
	 * configurations and moves derived representation histories from the working copies to the checked in copies.
	 *
	 * @param multiSBCheckinEvent the SandboxServiceCheckinEvent object fired from a background checkin action.
	 * @throws wt.util.WTException if an internal service or persistence API call fails during processing.
	 * @throws wt.util.WTPropertyVetoException if a property update is prohibited for the current session.
	 */
	private static void postMultiSBCheckin(SandboxServiceCheckinEvent multiSBCheckinEvent) throws WTException, WTPropertyVetoException
	{
		/* working copies mapped to their checked in copies */
		Map initialCheckinWorkingCopyToUpdatedMap = multiSBCheckinEvent.getWorkingCopyToCheckedInCopyMap();

		// With nothing checked in, or no CAD document among the working copies, no post-checkin
		// work is done.
		if (initialCheckinWorkingCopyToUpdatedMap.size() == 0)
		{
			return;
		}

		/* determine context from an arbitrary checked in document */
		List allCheckedInDocWCs = EPMHelper.filterObjects(initialCheckinWorkingCopyToUpdatedMap.keySet(), EPMDocument.class);
		if (allCheckedInDocWCs.size() == 0)
		{
			return;
		}
		// The first checked-in document's container defines the sandbox config spec used for
		// building all targets.
		EPMDocument doc = (EPMDocument) allCheckedInDocWCs.get(0);
		WTContainerRef docContainerRef = doc.getContainerReference();
		SandboxConfigSpec sbConfigSpec = SandboxConfigSpec.newSandboxConfigSpec(docContainerRef, true, false, null,
				new EPMConfigSpecFilter(EPMDocConfigSpec.newEPMDocConfigSpec(), EPMFilters.NO_WORKING));

		/* checked in CAD documents and parts */
		List allCheckedInDocs = EPMHelper.filterObjects(initialCheckinWorkingCopyToUpdatedMap.values(), EPMDocument.class);

		Set docsToDeleteRules = new HashSet(allCheckedInDocs);

		List allCheckedInParts = EPMHelper.filterObjects(initialCheckinWorkingCopyToUpdatedMap.values(), WTPart.class);

		/* sources whose build targets were built */
		WTHashSet reqTargets = new WTHashSet();
		Transaction txatn = null;
		try
		{
			// Building targets runs in its own transaction; if anything throws before commit, the
			// finally block rolls it back.
			txatn = new Transaction();
			txatn.start();

			// The checked-in parts are registered for modify validation and temporarily owned by
			// this session so the build can update them.
			WorkInProgressServerHelper.putInTxMapForValidateModifiable(new WTHashSet(allCheckedInParts));

			WTValuedMap ownershipMap = EPMOwnershipHelper.takeOwnership(new WTArrayList(allCheckedInParts));

			if (!docsToDeleteRules.isEmpty())
			{
				WTHashSet sources = new WTHashSet();
				sources.addAll(docsToDeleteRules);

				try
				{
					BuildHelper.service.buildTargetsForSource(sources, new WTHashSet(), sbConfigSpec);
					// Sources are recorded as built only when the build succeeded; with no rules
					// to build the set stays empty.
					reqTargets.addAll(sources);
				}
				catch (NoRulesToBuildException nr)
				{
					// nothing to build
				}
			}
			// Ownership is restored inside the transaction, before commit.
			if (ownershipMap != null)
			{
				EPMOwnershipHelper.restoreOwnership(ownershipMap);
			}

			txatn.commit();
			txatn = null;
		}
		finally
		{
			if (txatn != null)
			{
				txatn.rollback();
			}
		}

		// Association links are removed outside the transaction, only for sources whose targets
		// were built.
		deleteEPMBuildRuleAssociationLink(reqTargets);

		/* create AsStored */
		EPMAsStoredHelper.createEPMAsStoredConfig(docsToDeleteRules, SandboxConfigSpec.newSandboxConfigSpec(docContainerRef), true);

		/* move derived representation histories built by working copies to the checked in copies */
		WTValuedMap workingCopyToCheckedInCopyMap = multiSBCheckinEvent.getWorkingCopyToCheckedInCopyMap();
		WTKeyedMap initialCheckinWorkingCopyToDataMap = multiSBCheckinEvent.getInitialCheckinWorkingCopyToDataMap();
		WTHashSet drepHistories = (WTHashSet) EPMSrvStructureHelper.service.navigate(workingCopyToCheckedInCopyMap.wtValues(),
				EPMDerivedRepHistory.class, "builtBy", null, new NavigateCollectors.LinksObjects(new WTHashSet()));
		if (drepHistories.size() > 0)
		{
			WTHashSet historiesToRemove = new WTHashSet();
			WTValuedHashMap copiedHistoriesMap = new WTValuedHashMap();
			Iterator histIter = drepHistories.persistableIterator();
			while (histIter.hasNext())
			{
				EPMDerivedRepHistory history = (EPMDerivedRepHistory) histIter.next();
				EPMDocument builtBy = (EPMDocument) history.getBuiltBy();
				// The AND binds first: a history moves when its builder is a sandbox working copy
				// in the checkin map, or when it is in the initial checkin data map.
				if (SandboxHelper.service.isWorkingCopy(builtBy) && workingCopyToCheckedInCopyMap.containsKey(builtBy)
						|| initialCheckinWorkingCopyToDataMap.containsKey(builtBy))
				{
					copiedHistoriesMap.put(history, PersistenceServerHelper.newCopyLink(history,
							(EPMDocument) workingCopyToCheckedInCopyMap.getPersistable(builtBy), "builtBy", null));
					historiesToRemove.add(history);
				}
			}
			// Histories are copied to the checked-in copy before the originals are removed.
			if (copiedHistoriesMap.size() > 0)
			{
				PersistenceServerHelper.manager.copyLink(copiedHistoriesMap);
				PersistenceServerHelper.manager.remove(historiesToRemove);
			}
		}
	}

	/**
	 * Removes the EPMBuildRules of the build sources and build targets whose sandbox checkout was abandoned.
	 *
	 * @param multiSBAbandonedEvent the SandboxServiceAbandonedEvent object fired when a sandbox checkout is abandoned.
	 * @throws wt.util.WTException if an internal service or persistence API call fails during processing.
	 */
	protected static void processPostMultiSBAbandonedEvent(SandboxServiceAbandonedEvent multiSBAbandonedEvent) throws WTException
	{
		WTSet rulesToRemove = new WTHashSet();
		Object eventTarget = multiSBAbandonedEvent.getEventTarget();
		// With no event target nothing is removed.
		if (eventTarget != null)
		{
			List sources = EPMHelper.filterObjects((WTCollection) eventTarget, BuildSource.class);
			WTArrayList sourceList = new WTArrayList(sources);
			List targets = EPMHelper.filterObjects((WTCollection) eventTarget, BuildTarget.class);
			WTArrayList targetList = new WTArrayList(targets);

			// Rules are collected from both sides, so a rule touching any abandoned object is
			// removed; the set keeps a rule found from both sides only once.
			Iterator sourceRules = BuildServiceUtility.expand(sourceList, EPMBuildRule.class, "buildTarget", null, false, false)
					.persistableIterator();
			while (sourceRules.hasNext())
			{
				rulesToRemove.add((EPMBuildRule) sourceRules.next());
			}
			Iterator targetRules = BuildServiceUtility.expand(targetList, EPMBuildRule.class, "buildSource", null, false, false)
					.persistableIterator();
			while (targetRules.hasNext())
			{
				rulesToRemove.add((EPMBuildRule) targetRules.next());
			}
			if (rulesToRemove.size() > 0)
			{
				PersistenceServerHelper.manager.remove(rulesToRemove);
			}
		}
	}

	/**
	 * Checks that CAD documents with derived representation histories are marked derived, and that derived ones have such histories.
	 *
	 * @param collection collection of objects to check.
	 * @throws wt.util.WTException if a document's derived status does not match its histories, or if an internal service call fails.
	 */
	protected static void checkForDerivedStatus(WTCollection collection) throws WTException
	{
		ArrayList conflicts = new ArrayList();
		WTCollection epmDocs = collection.subCollection(EPMDocument.class, true);
		if (epmDocs.size() > 0)
		{
			WTKeyedHashMap historiesMap = (WTKeyedHashMap) EPMSrvStructureHelper.service.expand(epmDocs,
					EPMDerivedRepHistory.class, "builtBy", null,
					new NavigateCollectors.Links(new WTKeyedHashMap(), false));

			Iterator iterator = epmDocs.persistableIterator();
			while (iterator.hasNext())
			{
				EPMDocument epmDoc = (EPMDocument) iterator.next();
				// Both directions are checked and all conflicts gathered before one exception, so
				// every mismatch is reported together.
				if (historiesMap.get(epmDoc) != null && !epmDoc.isDerived())
				{
					Object[] vars = new Object[]{IdentityFactory.getDisplayIdentity(epmDoc)};
					WTMessage message = new WTMessage(EPMUploadConflictsRB.class.getName(), EPMUploadConflictsRB.DERIVED_HISTORIES_NOT_DERIVED, vars);
					conflicts.add(new EPMErrorElement(epmDoc, message));
				}
			}

			iterator = epmDocs.persistableIterator();
			while (iterator.hasNext())
			{
				EPMDocument epmDoc = (EPMDocument) iterator.next();
				if (historiesMap.get(epmDoc) == null && epmDoc.isDerived())
				{
					Object[] vars = new Object[]{IdentityFactory.getDisplayIdentity(epmDoc)};
					WTMessage message = new WTMessage(EPMUploadConflictsRB.class.getName(), EPMUploadConflictsRB.DERIVED_WITHOUT_HISTORIES, vars);
					conflicts.add(new EPMErrorElement(epmDoc, message));
				}
			}

			if (!conflicts.isEmpty())
			{
				throw new EPMNonOverrideableConflictException(conflicts);
			}
		}
	}

	/**
	 * Maps the version each object was derived from to the object itself.
	 *
	 * @param objects the new versions.
	 * @return a map of derived-from versions (keys) and the new versions (values).
	 * @throws wt.util.WTException if an internal service call fails.
	 */
	private static WTValuedMap getDerivedFroms(WTCollection objects) throws WTException
	{
		WTValuedMap newToDerivedFromMap = WorkInProgressHelper.service.derivedFroms(objects);
		WTValuedHashMap derivedFromToNewMap = new WTValuedHashMap();
		Iterator iterator = newToDerivedFromMap.wtKeySet().persistableIterator();
		while (iterator.hasNext())
		{
			Persistable newVersion = (Persistable) iterator.next();
			// If two new versions share a derived-from version, the later one in iteration order
			// wins.
			derivedFromToNewMap.put(newToDerivedFromMap.getPersistable(newVersion), newVersion);
		}
		return derivedFromToNewMap;
	}

	/**
	 * Deletes the EPMBuildRuleAssociationLinks whose buildTarget, taken from the build sources and their model items, has an
	 * EPMBuildHistory.
	 * @param targets the build sources whose targets were built
	 * @throws WTException
	 */
	private static void deleteEPMBuildRuleAssociationLink(WTCollection targets) throws WTException
	{
		// get all model items of the build sources
		WTCollection reqBuildSources = targets.subCollection(BuildSource.class, true);
		WTKeyedMap modelItemMap = ModelItemHelper.manager.getModelItems(reqBuildSources);

		WTHashSet modelItemsToCheck = new WTHashSet();
		// The build sources themselves are checked together with their model items.
		modelItemsToCheck.addAll(reqBuildSources);
		Iterator iterator = modelItemMap.wtKeySet().persistableIterator();
		while (iterator.hasNext())
		{
			modelItemsToCheck.addAll((WTSet) modelItemMap.get((EPMDocument) iterator.next()));
		}

		WTHashSet epmBuildRuleAssocLinks = (WTHashSet) EPMSrvStructureHelper.service.expand(modelItemsToCheck, EPMBuildRuleAssociationLink.class, "buildTarget", null, new NavigateCollectors.Links(new WTHashSet()));
		// can now iterate through the epmBuildRuleAssocLinks to see if must be deleted.
		if (epmBuildRuleAssocLinks.size() > 0)
		{
			//now go get EPMBuildHistories to see if they relationship with the current build targets
			WTHashSet reqHistory = (WTHashSet) EPMSrvStructureHelper.service.expand(modelItemsToCheck, EPMBuildHistory.class, "built", null, new NavigateCollectors.OtherSideObjects(new WTHashSet(targets.size())));
			// for each epmbuildrulelink, find the buildtarget and needs to be deleted.
			WTHashSet deleteEpmBuildRuleLinks = new WTHashSet();
			Iterator buildRuleLinks = epmBuildRuleAssocLinks.persistableIterator();
			while (buildRuleLinks.hasNext())
			{
				EPMBuildRuleAssociationLink buildRuleLink = (EPMBuildRuleAssociationLink) buildRuleLinks.next();
				// A link is deleted only when its build target appears among the built objects of
				// build histories of those sources and model items.
				if (reqHistory.contains(buildRuleLink.getBuildTarget()))
				{
					deleteEpmBuildRuleLinks.add(buildRuleLink);
				}
			}
			// process if anything has to deleted
			if (deleteEpmBuildRuleLinks.size() > 0)
			{
				PersistenceServerHelper.manager.remove(deleteEpmBuildRuleLinks);
			}
		}
	}

}
