package wt.build;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import wt.epm.util.log.EPMLogger;
import wt.events.KeyedEvent;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.method.MethodContext;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.UsesOccurrence;
import wt.part.PartUsesOccurrence;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigSpec;

/**
 * Runs build rules through the delegates chosen by BuildDelegateFactory. Per-build caches are
 * shared with those delegates through MethodContext.
 */
public class StandardBuildService extends StandardManager implements BuildService, Serializable {
	private static final EPMLogger logger = EPMLogger.getLogger(StandardBuildService.class);

	/**
	 * The service method for executing build rules.
	 *
	 * @param buildRules the <code>BuildRule</code> objects to execute
	 * @param br the resolver delegates passed on to the build delegates
	 * @param cs the <code>ConfigSpec</code> to build with, or null
	 * @param buildHistoryCache receives the role objects of the new build histories, may be null
	 * @return Collection of the BuildTarget objects, which are modified in the database after the build.
	 * @exception WTException
	 */
	protected WTCollection build( WTCollection buildRules, BuildResolverDelegate[] br, ConfigSpec cs, WTKeyedMap buildHistoryCache ) throws WTException {
		if ( logger.isTraceEnabled()) logger.trace("Entering build with buildRules = " + buildRules + " configSpec = " + cs + " buildResolverDelegate = " + br);

		BuildDelegateFactory bdf = new BuildDelegateFactory();

		WTHashSet buildTargets = new WTHashSet();
		Iterator buildRulesIter = buildRules.persistableIterator();
		BuildRule buildRule = null;
		while (buildRulesIter.hasNext()) {
			buildRule = (BuildRule)buildRulesIter.next();
			buildTargets.add(buildRule.getBuildTarget());
		}
		if ( logger.isDebugEnabled()) logger.debug("targets = " + buildTargets);

		HashMap builtCache = new HashMap(); // mapping of context object id to the collection of occurrences built by the application
		// Build delegates reach these tables through MethodContext under these keys during the
		// build. The same keys are removed at the end of build, so the names must match here and
		// there.
		MethodContext.getContext().put("StandardBuildService.BuiltCache", builtCache);

		java.util.Hashtable builtLinksTable = new java.util.Hashtable(); // mapping of parent key and source identification to the built links
		MethodContext.getContext().put("StandardBuildService.BuiltLinksCache", builtLinksTable);

		Hashtable builtLinksCacheParent2Child = new Hashtable(); // mapping of parent and child object ids to the built links
		MethodContext.getContext().put("StandardBuildService.BuiltLinksCacheParent2Child", builtLinksCacheParent2Child);

		Hashtable otherBuildableLinksTable = new java.util.Hashtable(); // mapping of parent and child object ids to the non-built links that participate in build
		MethodContext.getContext().put("StandardBuildService.OtherBuildableLinksCache", otherBuildableLinksTable);

		Hashtable otherNonBuildableLinksTable = new java.util.Hashtable(); // mapping of parent and child object ids to the non-built links that do not participate in build
		MethodContext.getContext().put("StandardBuildService.OtherNonBuildableLinksCache", otherNonBuildableLinksTable);

		HashMap otherBuildableOccurrencesTable = new java.util.HashMap(); // mapping of link object id to the non-built occurrences that participate in build
		MethodContext.getContext().put("StandardBuildService.OtherBuildableOccsCache", otherBuildableOccurrencesTable);

		HashMap otherNonBuildableOccurrencesTable = new java.util.HashMap(); // mapping of link object id to the non-built occurrences that do not participate in build
		MethodContext.getContext().put("StandardBuildService.OtherNonBuildableOccsCache", otherNonBuildableOccurrencesTable);

		HashMap occurrenceNames = new HashMap(); // mapping of context object id plus occurrence name to the occurrence
		MethodContext.getContext().put("StandardBuildService.OccNamesCache", occurrenceNames);

		WTKeyedHashMap occurrencesToSave = new WTKeyedHashMap(); // Collection of occurrences to be saved at the end of the build
		MethodContext.getContext().put("StandardBuildService.OccurrencesToSave", occurrencesToSave);

		WTHashSet targets = new WTHashSet();
        // The delegate map is built again before the build pass. This first pass only collects the
        // objects whose structure has to be expanded.
        for (Iterator it = bdf.getBuildDelegateMap((BuildRule[])buildRules.toArray(new BuildRule[0])).entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
			BuildDelegate buildDelegate = (BuildDelegate)entry.getKey();
			WTHashSet buildableObjects = new WTHashSet(java.util.Arrays.asList((Object[])entry.getValue()));
			targets.addAll(buildDelegate.filterTargetToBuildStructure(buildableObjects));
		}
		if ( logger.isDebugEnabled()) logger.debug("targetsToBuildStructure = " + targets);

    	WTHashSet entireStructure = new WTHashSet();
    	entireStructure.addAll(buildTargets);

		// Gather build structure for build targets
        if (!targets.isEmpty()) {

        	// Add links to the build structure and the entire structure
			WTCollection links = BuildServiceUtility.expand(targets, BuildableLink.class, "thePersistable", null, true, true );
			if ( logger.isDebugEnabled()) logger.debug("links = " + links);
			entireStructure.addAll(links);

			QuerySpec qs = new QuerySpec(UsesOccurrence.class);
			SearchCondition sc;
			// Selects every uses occurrence whose context is one of the targets to expand.
			sc = new SearchCondition(UsesOccurrence.class, "contextReference.key.id", targets.toArray(new long[targets.size()]));
			qs.appendWhere(sc, 0);

			OrderBy ob = new OrderBy(new ClassAttribute(UsesOccurrence.class, "linkReference.key.id"), false);
			qs.appendOrderBy(ob, 0);

			QueryResult occs = PersistenceHelper.manager.find(qs);
			if ( logger.isDebugEnabled()) logger.debug("usesOccurrences = " + new WTHashSet(occs));

			WTKeyedMap occurrencesData = OccurrenceHelper.service.getUsesOccurrenceData(new WTHashSet(occs));
			// Published for the delegates together with the other caches and removed at the end of
			// build.
			MethodContext.getContext().put("StandardBuildService.UsesOccurrencesData", occurrencesData);

			WTArrayList occurrenceUsesRef = new WTArrayList();
			HashSet occurrences = new HashSet();

			// Populate builtCache and occurrenceNames hashmaps
			while ( occs.hasMoreElements()) {
				UsesOccurrence occurrence = (UsesOccurrence) occs.nextElement();
				occurrenceUsesRef.add(occurrence.getLinkReference());
				if ( occurrence instanceof BuildableOccurrence ) {
					BuildableOccurrence buildableOccurrence = (BuildableOccurrence) occurrence;

					BuildReference sourceIdentification = buildableOccurrence.getSourceIdentification();
					// Only occurrences whose source carries an application tag count as built.
					// They are flagged and grouped by context id in builtCache. Untagged buildable
					// occurrences go on to the participation check.
					if ( sourceIdentification != null && sourceIdentification.getApplicationTag() != null ) {
						sourceIdentification.setBuiltByApplication(true);
						Long sourceObjectId = new Long(((ObjectIdentifier) occurrence.getContextReference().getKey()).getId());
						WTCollection builtOccurrences = (WTCollection) builtCache.get(sourceObjectId);
						if ( builtOccurrences == null ) {
							builtOccurrences = new WTHashSet();
							builtCache.put(sourceObjectId, builtOccurrences);
						}
						builtOccurrences.add(occurrence);
					} else {
						occurrences.add(buildableOccurrence);
					}
				}
				if ( occurrence.getName() != null ) {
					// The key is the context id followed directly by the name, e.g. id 1234 and
					// name "R1" give "1234R1". A later occurrence with the same key replaces the
					// earlier entry.
					occurrenceNames.put(occurrence.getContextReference().getObjectId().getId() + occurrence.getName(), occurrence);
				}
			}
			// connect the occurrences' link references to the expanded links
			links.connectAll(occurrenceUsesRef, false);

			if ( logger.isDebugEnabled()) logger.debug("occurrences = " + occurrences);
			if ( logger.isDebugEnabled()) logger.debug("builtOccurrences = "+ builtCache);
			if ( logger.isDebugEnabled()) logger.debug("occurrenceNames = " + occurrenceNames);

			// Populate builtLinksTable
			HashSet buildableLinks = new HashSet();
			Iterator linksIter = links.persistableIterator(BuildableLink.class,true);
			BuildableLink oLink = null;
			while (linksIter.hasNext()) {
				oLink = (BuildableLink)linksIter.next();
				if ( !BuildHelper.isMarkedAsBuilt(oLink)) {
					buildableLinks.add(oLink);

				} else {
					BuildReference sourceIdentification = oLink.getSourceIdentification();
					sourceIdentification.setBuiltByApplication(false);
					// Built links are grouped by role A key and source identification. Their flag
					// is cleared first, so every built link found here starts as not built by the
					// application.
					String keyValue = getKey(oLink.getRoleAObjectId(), sourceIdentification);
					WTHashSet builtLinksWithKey = (WTHashSet) builtLinksTable.get(keyValue);
					if ( builtLinksWithKey == null ) {
						builtLinksWithKey = new WTHashSet();
						builtLinksTable.put(keyValue,builtLinksWithKey);
					}
					builtLinksWithKey.add(oLink);

					Persistable child = oLink.getPersistable();
					Persistable parent = oLink.getRoleAObject();
					Long parentObjectId = new Long(PersistenceHelper.getObjectIdentifier(parent).getId());
					Long childObjectId = new Long(PersistenceHelper.getObjectIdentifier(child).getId());
					// The key is the parent id followed by the child id, e.g. 100 and 25 give
					// "10025". The loop at the end of this block builds its keys the same way, so
					// both tables can be read with one key.
					keyValue = "" + parentObjectId + childObjectId;
					builtLinksWithKey = (WTHashSet) builtLinksCacheParent2Child.get(keyValue);
					if ( builtLinksWithKey == null ) {
						builtLinksWithKey = new WTHashSet();
						builtLinksCacheParent2Child.put(keyValue,builtLinksWithKey);
					}
					builtLinksWithKey.add(oLink);
				}
			}
			if ( logger.isDebugEnabled()) logger.debug("builtLinksTable = " + builtLinksTable);
			if ( logger.isDebugEnabled()) logger.debug("buildableLinks = " + buildableLinks);


			// Get occurrences and links which do not participate in build
			HashSet allOccsAndLinks = new HashSet();
			allOccsAndLinks.addAll(occurrences);
			allOccsAndLinks.addAll(buildableLinks);

			WTHashSet objectsNotParticipatingInBuild = new WTHashSet();

			// The participation delegates are looked up only when there is something to classify.
			if ( allOccsAndLinks.size() > 0 ) {
				BuildDelegateFactory df = new BuildDelegateFactory();
				Map delegateMap = df.getParticipateInBuildDelegateMap((BuildableObject[])allOccsAndLinks.toArray(new BuildableObject[0]));
				Iterator delegateMapEntrySetIter = delegateMap.keySet().iterator();
				ParticipateInBuildDelegate participateInBuildDelegate;
				Object[] objects;
				WTCollection collectionNotParticipatingInBuild;
				while ( delegateMapEntrySetIter.hasNext()) {
					participateInBuildDelegate = (ParticipateInBuildDelegate)delegateMapEntrySetIter.next();
					objects = (Object[])delegateMap.get(participateInBuildDelegate);
					collectionNotParticipatingInBuild = participateInBuildDelegate.getObjectsNotParticipatingInBuild(new WTHashSet(java.util.Arrays.asList(objects)));
					if (collectionNotParticipatingInBuild != null && collectionNotParticipatingInBuild.size() > 0) {
						objectsNotParticipatingInBuild.addAll(collectionNotParticipatingInBuild);
					}
				}

			}
			if ( logger.isDebugEnabled()) logger.debug("objectsNotParticipatingInBuild = " + objectsNotParticipatingInBuild);

			//Populate otherBuildableOccurrencesTable and otherNonBuildableOccurrencesTable
			Iterator occurrencesIter = occurrences.iterator();
			while ( occurrencesIter.hasNext()) {
				UsesOccurrence oOccurrence = (UsesOccurrence)occurrencesIter.next();
				Long linkId = new Long(((ObjectIdentifier) oOccurrence.getLinkReference().getKey()).getId());
				// Non-participating occurrences are kept in a WTHashSet and participating ones in
				// an ObjectVector. Readers of these caches must cast to the matching type.
				if ( objectsNotParticipatingInBuild.contains(oOccurrence)) {
					WTHashSet occurrencesForLink = (WTHashSet) otherNonBuildableOccurrencesTable.get(linkId);
					if ( occurrencesForLink == null ) {
						occurrencesForLink = new WTHashSet();
						otherNonBuildableOccurrencesTable.put(linkId,occurrencesForLink);
					}
					occurrencesForLink.add(oOccurrence);
				} else {
					ObjectVector occurrencesForLink = (ObjectVector) otherBuildableOccurrencesTable.get(linkId);
					if ( occurrencesForLink == null ) {
						occurrencesForLink = new ObjectVector();
						otherBuildableOccurrencesTable.put(linkId,occurrencesForLink);
					}
					occurrencesForLink.addElement(oOccurrence);
				}
			}

			if ( logger.isDebugEnabled()) logger.debug("otherNonBuildableOccurrences = " + otherNonBuildableOccurrencesTable);
			if ( logger.isDebugEnabled()) logger.debug("otherBuildableOccurrences = " + otherBuildableOccurrencesTable);

			//Populate otherBuildableLinksTable and otherNonBuildableLinksTable
			linksIter = buildableLinks.iterator();
			while ( linksIter.hasNext()) {
				oLink = (BuildableLink)linksIter.next();
				Persistable child = oLink.getPersistable();
				long parentId = PersistenceHelper.getObjectIdentifier(oLink.getRoleAObject()).getId();
				long childId = PersistenceHelper.getObjectIdentifier(child).getId();
				String linkKey = "" + parentId + childId;
				if (objectsNotParticipatingInBuild.contains(oLink)) {
					ObjectVector linksForKey = (ObjectVector) otherNonBuildableLinksTable.get(linkKey);
					if ( linksForKey == null ) {
						linksForKey = new ObjectVector();
						otherNonBuildableLinksTable.put(linkKey,linksForKey);
					}
					linksForKey.addElement(oLink);
				} else {
					ObjectVector linksForKey = (ObjectVector) otherBuildableLinksTable.get(linkKey);
					if ( linksForKey == null ) {
						linksForKey = new ObjectVector();
						otherBuildableLinksTable.put(linkKey,linksForKey);
					}
					linksForKey.addElement(oLink);
				}

			}
			if ( logger.isDebugEnabled()) logger.debug("otherNonBuildableLinksTable = " + otherNonBuildableLinksTable);
			if ( logger.isDebugEnabled()) logger.debug("otherBuildableLinksTable = " + otherBuildableLinksTable);
		}

		// Targets and the expanded links are refreshed before old histories are removed and the
		// delegates run.
		refreshAttributeContainer(entireStructure);
		// Existing build histories of the targets are removed here. New ones are created after the
		// occurrences are saved.
		removeBuildHistories(buildTargets,buildHistoryCache);

        for (Iterator it = bdf.getBuildDelegateMap((BuildRule[])buildRules.toArray(new BuildRule[0])).entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
			BuildDelegate buildDelegate = (BuildDelegate)entry.getKey();
			WTHashSet buildableObjects = new WTHashSet(java.util.Arrays.asList((Object[])entry.getValue()));
			// A null config spec selects the delegate overload without one.
			if ( cs == null ) {
				buildDelegate.build(buildableObjects, br);
			} else {
				buildDelegate.build(buildableObjects, cs, br);
			}
		}

		// Deleting runs before the save loop because deleteUnwantedOccurrences also drops the
		// names of deleted occurrences from OccNamesCache. A name freed that way does not force
		// the temporary rename below.
		deleteUnwantedOccurrences();

		try {

			// This marker stays set only while occurrences, histories and targets are saved. The
			// finally block always clears it.
			MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");

			WTKeyedHashMap occsToSave = (WTKeyedHashMap)MethodContext.getContext().get("StandardBuildService.OccurrencesToSave");
			HashMap cachedOccNames = (HashMap)MethodContext.getContext().get("StandardBuildService.OccNamesCache");
			Random r = new Random(System.currentTimeMillis());
			java.util.ArrayList renamedOccurrences = new java.util.ArrayList();
			WTKeyedMap occsToModify = new WTKeyedHashMap();
			UsesOccurrence occ;
			WTCollection vec;
			Iterator occsToSaveIter = occsToSave.wtKeySet().persistableIterator();
			while (occsToSaveIter.hasNext()) {
				occ = (UsesOccurrence)occsToSaveIter.next();
				// Each value is an Object[] whose element 1 is the data collection saved with the
				// occurrence.
				vec = (WTCollection)((Object[])occsToSave.get(occ))[1];
				String oName = occ.getName();
				UsesOccurrence cachedOcc = null;
				if ( oName != null ) {
					Long tOccId = occ.getContextReference().getObjectId().getId();
					cachedOcc = (UsesOccurrence) cachedOccNames.get(tOccId + oName);
				}
				// another occurrence already holds this name: save under a temporary name first
				if ( cachedOcc != null && !PersistenceHelper.isEquivalent(occ, cachedOcc) ) {
					try {
						renamedOccurrences.add(new Object[]{occ,vec,oName});
						occ.setName("" + r.nextInt());
						occsToModify.put(occ,vec);
					} catch (wt.util.WTPropertyVetoException ex) {
						throw new WTException(ex);
					}
					continue;
				}
				occsToModify.put(occ,vec);
			}
			if ( logger.isDebugEnabled()) {
				logger.debug("modifiedOccurrences = " );
				if ( occsToModify.isEmpty() == false ) {
					for (Iterator iter = occsToModify.wtKeySet().persistableIterator(); iter.hasNext();) {
						PartUsesOccurrence occurrence = (PartUsesOccurrence)iter.next();
						logger.debug("occ = " + occurrence + " name = " + occurrence.getName() + " link = " +occurrence.getLink());
					}
				}

				logger.debug("renamedOccurrences = " );
				if ( renamedOccurrences.isEmpty() == false ) {
					for (int i = 0; i < renamedOccurrences.size(); i++) {
						PartUsesOccurrence renamedOcc = (PartUsesOccurrence)( (Object[])renamedOccurrences.get(i) )[0];
						logger.debug("occ = " + renamedOcc + " name = " + renamedOcc.getName() + " link = " + renamedOcc.getLink());
					}
				}
			}

			OccurrenceHelper.service.saveUsesOccurrenceAndData(occsToModify);

			// The second save runs only after every other occurrence has been saved, so the real
			// names are restored once the earlier holders are stored. The data was saved in the
			// first pass, so each map value here is null.
			if ( renamedOccurrences.size() > 0 ) {
				WTKeyedMap renamedOccurrencesMap = new WTKeyedHashMap();
				try {
					for (int i = 0; i < renamedOccurrences.size(); i++) {
						Object[] tempObjs = (Object[])renamedOccurrences.get(i);
						occ = (UsesOccurrence)tempObjs[0];
						vec = (WTCollection)tempObjs[1];
						occ.setName((String)tempObjs[2]);
						renamedOccurrencesMap.put(occ,null);
					}
				} catch (wt.util.WTPropertyVetoException ex) {
					throw new WTException(ex);
				}
				OccurrenceHelper.service.saveUsesOccurrenceAndData(renamedOccurrencesMap);
			}

			// create the new history objects
			if ( buildRules.size() > 0 ) {
				WTSet newBuildHistories = new WTHashSet();

				BuildHistoryDelegate buildHistoryDelegate;
				Map buildHistoryDelegateMap = new BuildDelegateFactory().getBuildHistoryDelegateMap((BuildRule[])buildRules.toArray(new BuildRule[0]));
				WTCollection collection;
				for (Iterator it = buildHistoryDelegateMap.keySet().iterator(); it.hasNext();) {
					buildHistoryDelegate = (BuildHistoryDelegate)it.next();
					collection = buildHistoryDelegate.getBuildHistory(new WTHashSet(java.util.Arrays.asList((Object[])buildHistoryDelegateMap.get(buildHistoryDelegate))));
					if (collection != null && collection.size() > 0) {
						newBuildHistories.addAll(collection);
					}
				}
				if ( logger.isDebugEnabled()) logger.debug("newBuildHistories = " + newBuildHistories);

				if (!newBuildHistories.isEmpty()) {
					// Histories are inserted only when at least one delegate returned some. The
					// caller's cache is filled only after the insert.
					PersistenceServerHelper.manager.insert(newBuildHistories);

					if (buildHistoryCache!=null){
						cacheBothSideRolesOnHistories(newBuildHistories, buildHistoryCache);
					}
				}
			}

			// The targets are modified last, after their occurrences and histories are stored.
			PersistenceHelper.manager.modify(buildTargets);

		} finally {
			MethodContext.getContext().remove("BuildableObjectKey");
		}

		MethodContext methodCtx = MethodContext.getContext();
		methodCtx.remove("StandardBuildService.BuiltCache");
		methodCtx.remove("StandardBuildService.BuiltLinksCache");
		methodCtx.remove("StandardBuildService.OtherBuildableLinksCache");
		methodCtx.remove("StandardBuildService.OtherNonBuildableLinksCache");
		methodCtx.remove("StandardBuildService.OtherBuildableOccsCache");
		methodCtx.remove("StandardBuildService.OtherNonBuildableOccsCache");
		methodCtx.remove("StandardBuildService.OccNamesCache");
		methodCtx.remove("StandardBuildService.OccurrencesToSave");
		methodCtx.remove("StandardBuildService.UsesOccurrencesData");


		if ( logger.isTraceEnabled()) logger.trace("targets = " + buildTargets);

		return buildTargets;
	}

	/**
	 * Caches the respective roles on the passed build histories.
	 *
	 * @param builHistories contains the BuildHistory objects whose role objects will be cached.
	 * @param cache contains the role objects mapped to their paired objects
	 */

	private void cacheBothSideRolesOnHistories (WTCollection builHistories, WTKeyedMap cache) throws wt.util.WTException{
		Iterator histories = builHistories.persistableIterator();

		while (histories.hasNext()){
			BinaryLink next = (BinaryLink) histories.next();

			WTReference roleA = next.getRoleAObjectRef();
			WTReference roleB = next.getRoleBObjectRef();

			// Maps each role B reference to the set of role A references. Histories that share a
			// role B add to one set, and an existing set in the cache is extended rather than
			// replaced.
			WTCollection found = (WTCollection) cache.get(roleB);

			if (found==null)
				found = new WTHashSet();

			found.add(roleA);

			if (!cache.containsKey(roleB))
				cache.put(roleB, found);
		}
	}

	/**
	 * Joins the two hash codes with "&&", e.g. 5012 and -77 give "5012&&-77". Entries match
	 * whenever both hash codes are equal.
	 */
	private String getKey(QueryKey qk, BuildReference sourceId) {
		long qkhc = qk.hashCode();
		int sihc = sourceId.hashCode();

		return "" + qkhc + "&&" + sihc;
	}
	/**
	 * Deletes the built occurrences not built by this application and the candidate occurrences from persistence.
	 *
	 * @exception WTException
	 */
	public void deleteUnwantedOccurrences() throws WTException {
		if ( logger.isTraceEnabled()) logger.trace("Entering deleteUnwantedOccurrences");

		WTHashSet occurrencesToDelete = new WTHashSet();

		// collect Built occurrences (not built by this application)
		QueryResult built = BuildHelper.service.getBuiltOccurrences();
		BuildableOccurrence buildableOccurrence;
		while (built.hasMoreElements()) {
			buildableOccurrence = (BuildableOccurrence)built.nextElement();
			// Built occurrences are deleted unless their source identification is flagged as built
			// by the application.
			if ( !buildableOccurrence.getSourceIdentification().isBuiltByApplication() ) {
				occurrencesToDelete.add(buildableOccurrence);
			}
		}

		// collect unworthy occurrences
		WTHashSet candidateOccurrences = getCandidateOccurrences();
		if ( candidateOccurrences.size() > 0 ) {
			occurrencesToDelete.addAll(candidateOccurrences);
		}
		if ( logger.isDebugEnabled()) logger.debug("occurrencesToDelete = " + occurrencesToDelete);

		if ( occurrencesToDelete.size() > 0 ) {
			BuildHelper.service.deleteOccurrences(occurrencesToDelete);

			// remove deleted occurrenceNames from table
			HashMap occurrenceNames = (HashMap)MethodContext.getContext().get("StandardBuildService.OccNamesCache");
			UsesOccurrence tOccurrence;
			Iterator iter = occurrencesToDelete.persistableIterator(UsesOccurrence.class, true);
			while (iter.hasNext()) {
				tOccurrence = (UsesOccurrence)iter.next();
				if ( tOccurrence.getName() != null ) {
					occurrenceNames.remove(tOccurrence.getContextReference().getObjectId().getId() + tOccurrence.getName());
				}
			}
		}

		if ( logger.isTraceEnabled()) logger.trace("leaving deleteUnwantedOccurrences");
	}



	/**
	 * For build targets which are not the latest iterations,
	 * notify the BuildRules whose source is the latest iteration to process the event.
	 *
	 * @param buildTargetCollection <code>WTCollection</code> that contains build target objects.
	 * @param event <code>KeyedEvent</code> which needs to be processed.
	 * @exception WTException
	 */
	protected void processBuildTargetForNonLatestCheckout(WTCollection buildTargetCollection, KeyedEvent event)
	throws WTException
	{
		BuildTarget buildTarget = null;
		BuildRule[] rules      = null;

		Iterator iterator		= null;
		BuildTargetEventDelegate buildTargetEventDelegate	= null;
		Object[] objs			= null;
		BuildRule[] objsa		= null;
		Iterated iterated		= null;

		WTHashSet trimmedTargetSet	= null;
		WTCollection gatherSourceRules		= null;

        trimmedTargetSet = new WTHashSet();
        iterator = buildTargetCollection.persistableIterator();
        while ( iterator.hasNext() ) {
        	buildTarget = (BuildTarget)iterator.next();
        	iterated	= (Iterated)buildTarget;

        	// Only targets that are not the latest iteration are handled. When none are left,
        	// nothing is dispatched.
        	if ( !iterated.isLatestIteration() ) {
				trimmedTargetSet.add( buildTarget );
        	}
        }

        if ( trimmedTargetSet.size() == 0 ) {
			return;  // this method is completed
        }

        // Finds the rules whose build source is the latest iteration of each trimmed target.
        gatherSourceRules = BuildServiceUtility.expand(VersionControlHelper.service.getLatestIterations(trimmedTargetSet, false).wtValues(), BuildRule.class, "buildSource", null, true, true);

        if ( gatherSourceRules.size() == 0 ) {
        	return;   // this method is completed
        }

        rules = new BuildRule[ gatherSourceRules.size() ];
        rules = (BuildRule[])gatherSourceRules.toArray( rules );

        Map delegateMap   = new BuildDelegateFactory().getBuildTargetEventDelegateMap( rules, event );

        Map.Entry aDelegateItem = null;
        Iterator it = delegateMap.entrySet().iterator();
        while ( it.hasNext() ) {
        	aDelegateItem = (Map.Entry)it.next();
        	buildTargetEventDelegate = (BuildTargetEventDelegate)aDelegateItem.getKey();
        	objs	= (Object[])aDelegateItem.getValue();
        	// The map values are plain Object arrays, so they are copied into a BuildRule array
        	// for the delegate.
        	objsa	= new BuildRule[ objs.length ];

        	for ( int i=0; i<objs.length; i++ ) {
        		objsa[i] = (BuildRule)objs[i];
        	}

			buildTargetEventDelegate.processEvent( objsa, event );
        }

	}
}
