/*
 * Works out which build links connect CAD documents or model items to parts. getUniqueIds gives
 * each target/source pair a build-rule ID. It tries current EPMBuildRule links first, then
 * EPMBuildHistory on every iteration of the target, then EPMBuildRuleAssociationLink, and last
 * draws a new value from a shared sequence pool. getRules runs only the first of those lookups and
 * returns the rule objects themselves. getAssociations walks a caller-built list of entries
 * through several link lookups. Each entry's processed flag is set once a link matches, so later
 * lookups skip that entry. The only shared state is the static logger and ID pool.
 */
package wt.ixb.epm.handlers.forclasses;

import java.util.ArrayList;
import java.util.Iterator;

import wt.build.BuildSource;
import wt.build.BuildTarget;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.build.EPMBuildRuleAssociationLink;
import wt.epm.build.EPMBuildRuleSequence;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.LinkUtilities;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.SequencePool;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.ixb.publicforhandlers.LogHelper;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

/**
 * Every member is static; callers share the logger and the ID pool, and no per-call state survives
 * between calls.
 */
public class ExpImpLinkHelper {
	private static final EPMLogger logger = EPMLogger.getLogger(ExpImpLinkHelper.class);
	/**
	 * Writes the message twice: to the import/export dev log with the class name as prefix, and to
	 * the EPM logger at debug level without the prefix.
	 */
	private static void printout(String string) {
		LogHelper.devLog("ExpImpLinkHelper." + string);
		logger.debug(string);
	}
	
	/**
	 * Source of fresh build-rule IDs, used only in the last phase of getUniqueIds for sources that
	 * no existing rule, history or association link covers.
	 */
	private static final SequencePool epmBuildRuleIDPool;
	static {
		// A failure to create the pool is rethrown as ExceptionInInitializerError, so the class
		// fails to load and any later use of it fails as well.
		try {
		epmBuildRuleIDPool = new SequencePool(EPMBuildRuleSequence.class);
		} catch (Exception ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}
	
	/**
	 * Input maps each BuildTarget to a collection of BuildSources, which are EPMDocuments or
	 * ModelItems. Returns {target -> (document -> ID), target -> (model item master -> ID)}.
	 * Example: target P has sources D and M. If a rule from a same-branch iteration of D exists, D
	 * gets that rule's unique ID. If M has no rule, history or association link, M gets
	 * epmBuildRuleIDPool.next(). A source of any other type matches no branch and gets no ID.
	 */
	public static Object[] getUniqueIds(WTKeyedMap target2Sources) throws WTException
	{
		if (logger.isTraceEnabled()) {
			logger.trace("Entering getUniqueIds with target2Sources "+target2Sources);
		}
		// Both result maps are sized by the number of targets, since each target gets at most one
		// inner map.
		WTKeyedHashMap idsForDocs = new WTKeyedHashMap(target2Sources.wtKeySet().size(),2);
		WTKeyedHashMap idsForModelItems = new WTKeyedHashMap(target2Sources.wtKeySet().size(),2);
try( ProfilePoint parameters = ProfilePoint.profileAction("ProfAction_ExpImpLinkHelper_getUniqueIds")) { 
		// Working copy of the input, with each source collection copied into a new WTHashSet. Each
		// later phase rebuilds this map instead of editing the caller's collections.
		WTKeyedMap orig = new WTKeyedHashMap(target2Sources.wtKeySet().size()+1, 2);

		for (Iterator it = target2Sources.wtKeySet().persistableIterator(); it.hasNext();){
			BuildTarget target = (BuildTarget) it.next();
			WTHashSet orig_sources = (WTHashSet) orig.get(target);
			if (orig_sources == null) {
				orig_sources = new WTHashSet();
				orig.put(target, orig_sources);
			}
			orig_sources.addAll((WTCollection)target2Sources.get(target));
		}

		// An empty input skips every query, so the method returns two empty maps without touching
		// the database or the pool.
		if(!orig.isEmpty()) {
			// The targets become the start set for expand; the rules' sources are reached from
			// them along the buildSource role.
			WTHashSet temp_store = new WTHashSet(orig.wtKeySet().size(),2);
			temp_store.addAll(orig.wtKeySet());
			temp_store.deflate();
			WTHashSet resultStandardBuildRules =
				(WTHashSet) EPMSrvStructureHelper.service.expand(temp_store, EPMBuildRule.class, "buildSource", null, new NavigateCollectors.LinksObjects(new WTHashSet()));
			// Fills the rules' role-B objects from orig's own keys before getBuildTarget is read
			// below, so the orig.get(target) lookup uses those objects.
			LinkUtilities.inflateRoleObjects(resultStandardBuildRules, EPMBuildRule.class, "roleBObject", orig.wtKeySet());
			if (logger.isDebugEnabled()) {
				logger.debug("buildRules = "+resultStandardBuildRules);
			}
			for (Iterator it = resultStandardBuildRules.persistableIterator(); it.hasNext();){
				EPMBuildRule buildRule = (EPMBuildRule) it.next();
				BuildTarget target = buildRule.getBuildTarget();
				BuildSource source = buildRule.getBuildSource();
				if (logger.isDebugEnabled()) {
					logger.debug("Processing build rule = "+buildRule+" tagret = "+target+" source = "+source);
				}
				
				// The rule was reached from one of orig's keys, so its target has an entry here.
				WTCollection orig_sources = (WTCollection) orig.get(target);
				
				// Scans the caller's sources for the first one that this rule fits. The break
				// after a match lets one rule give its ID to at most one source.
				for (Iterator ite = orig_sources.persistableIterator(); ite.hasNext();){
					BuildSource orig_bs = (BuildSource) ite.next();
					if (orig_bs instanceof EPMDocument) {
						EPMDocument orig_doc = (EPMDocument) orig_bs;
						WTKeyedHashMap historyBySource = (WTKeyedHashMap) idsForDocs.get(target);
						// A source that already has an ID is left alone, so the first rule met in
						// iteration order wins for that source.
						if (historyBySource != null && historyBySource.containsKey(orig_doc)) {
							continue;
						}
						// Documents match by branch identifier rather than by identity. Iterations
						// on the same branch share the identifier, so a rule recorded against an
						// earlier iteration still matches the current one.
						if (source instanceof EPMDocument) {
							long branchId1 = VersionControlHelper.getBranchIdentifier((EPMDocument)source);
							long branchId2 = VersionControlHelper.getBranchIdentifier(orig_doc);
							if (branchId1 == branchId2) {
								if(historyBySource == null) {
									historyBySource = new WTKeyedHashMap(orig_sources.size()+1, 2);
									idsForDocs.put(target, historyBySource);
								}
								// The rule's own unique ID is stored, so an existing rule keeps
								// its ID.
								historyBySource.put(orig_doc, buildRule.getUniqueID());
								break;
							}
						}
					} else if (orig_bs instanceof ModelItem) {
						ModelItem origMI = (ModelItem) orig_bs;
						WTKeyedHashMap historyByModelItem = (WTKeyedHashMap) idsForModelItems.get(target);
						// Model items are keyed by master, so every iteration of one model item
						// shares a single ID per target.
						if (historyByModelItem != null && historyByModelItem.containsKey(origMI.getMaster())) {
							continue;
						}
						// A model item matches through the rule's model item master, not through
						// the rule's build source.
						if (PersistenceHelper.isEquivalent(buildRule.getModelItemMaster(), origMI.getMaster())) {
							if(historyByModelItem == null) {
								historyByModelItem = new WTKeyedHashMap();
								idsForModelItems.put(target, historyByModelItem);
							}
							historyByModelItem.put(origMI.getMaster(), buildRule.getUniqueID());
							break;
						}						
					}
				}
			}
			//remove unmatched items	
			WTKeyedMap previous = orig;		
			// Rebuilds orig with only the sources that are still unmatched; a target whose sources
			// all matched drops out. Example: P:{D, M} with D matched becomes P:{M}, so the next
			// phase queries only P.
			orig = new WTKeyedHashMap(previous.wtKeySet().size()+1, 2);
			for (Iterator it = previous.wtKeySet().persistableIterator(); it.hasNext();){
				BuildTarget target = (BuildTarget) it.next();
				WTCollection orig_sources = (WTCollection) previous.get(target);
				for (Iterator itt = orig_sources.persistableIterator(); itt.hasNext();){
					BuildSource put_bs = (BuildSource) itt.next();
					boolean found = false;
					if (put_bs instanceof EPMDocument) {
						EPMDocument put_doc = (EPMDocument) put_bs;
						WTKeyedMap historyBySource = (WTKeyedMap) idsForDocs.get(target);
						if (historyBySource != null && historyBySource.containsKey(put_doc)) {
							found = true;
						}
					}else if (put_bs instanceof ModelItem) {
						ModelItem put_mi = (ModelItem) put_bs;
						WTKeyedMap historyByModelItem = (WTKeyedMap) idsForModelItems.get(target);
						if (historyByModelItem != null && historyByModelItem.containsKey(put_mi.getMaster())) {
							found = true;
						}
					}
					if (!found) {
						WTHashSet oo = (WTHashSet) orig.get(target);
							if(oo == null) {
								oo = new WTHashSet();
								orig.put(target, oo);
							}
							oo.add(put_bs);	
					}
				}
			}

		}
		if (logger.isDebugEnabled()) {
			logger.debug("t2s = "+orig);
		}
		//find build history
		if(!orig.isEmpty()) {
			// Collects, in the caller's key order, the targets that still have unmatched sources.
			WTHashSet orig_old = new WTHashSet();
			for (Iterator it = target2Sources.wtKeySet().persistableIterator(); it.hasNext();){
				BuildTarget target = (BuildTarget) it.next();
				if (orig.containsKey(target)) {
					orig_old.add(target);
				}
			}
			// Every iteration of those targets is fetched, so history recorded against an older
			// iteration of the part is also found.
			QueryResult qr = VersionControlHelper.service.iterationsOf(orig_old, Iterated.class, true); 
			WTHashSet targetIterations = new WTHashSet();
			targetIterations.addAll(qr.getObjectVectorIfc().getVector());
			// Collects the EPMBuildHistory links reached from those iterations along the builtBy
			// role.
			WTHashSet resultBuildHistory =
				(WTHashSet) EPMSrvStructureHelper.service.expand(targetIterations, EPMBuildHistory.class, "builtBy", null, new NavigateCollectors.LinksObjects(new WTHashSet()));
			LinkUtilities.inflateRoleObjects(resultBuildHistory, EPMBuildHistory.class, "roleBObject", targetIterations);
			if (logger.isDebugEnabled()) {
				logger.debug("buildHistories = "+resultBuildHistory);
			}
			for (Iterator it = resultBuildHistory.persistableIterator(); it.hasNext();){
				EPMBuildHistory buildHistory = (EPMBuildHistory) it.next();
				BuildTarget target = buildHistory.getBuilt();
				BuildSource source = buildHistory.getBuiltBy();
				if (logger.isDebugEnabled()) {
					logger.debug("Processing build history = "+buildHistory+" tagret = "+target+" source = "+source);
				}
				// The history's built side is the target key used to find the sources that are
				// still unmatched.
				WTCollection orig_sources = (WTCollection) orig.get(target);
				for (Iterator ite = orig_sources.persistableIterator(); ite.hasNext();){
					BuildSource orig_bs = (BuildSource) ite.next();
					if (orig_bs instanceof EPMDocument) {
						EPMDocument orig_doc = (EPMDocument) orig_bs;
						WTKeyedHashMap historyBySource = (WTKeyedHashMap) idsForDocs.get(target);
						// Sources matched by a current rule in the first phase are no longer in
						// orig; this check skips sources already matched by an earlier history
						// link in this loop.
						if (historyBySource != null && historyBySource.containsKey(orig_doc)) {
							continue;
						}
						if (source instanceof EPMDocument) {
							long branchId1 = VersionControlHelper.getBranchIdentifier((EPMDocument)source);
							long branchId2 = VersionControlHelper.getBranchIdentifier(orig_doc);
							if (branchId1 == branchId2) {
								if(historyBySource == null) {
									historyBySource = new WTKeyedHashMap(orig_sources.size()+1, 2);
									idsForDocs.put(target, historyBySource);
								}
								// A history link holds the rule's ID rather than its own, so a
								// source keeps the ID of the rule that once built it.
								historyBySource.put(orig_doc, buildHistory.getBuildRuleID());
								break;
							}
						}
					} else if (orig_bs instanceof ModelItem) {
						ModelItem origMI = (ModelItem) orig_bs;
						WTKeyedHashMap historyByModelItem = (WTKeyedHashMap) idsForModelItems.get(target);
						if (historyByModelItem != null && historyByModelItem.containsKey(origMI.getMaster())) {
							continue;
						}
						// Unlike the rule phase, the model item is matched through the master of
						// the history's builtBy source, which must itself be a ModelItem.
						if (source instanceof ModelItem) {
							ModelItem origMIforBuildHistory = (ModelItem) source;
							if (PersistenceHelper.isEquivalent(origMIforBuildHistory.getMaster(), origMI.getMaster())) {
								if(historyByModelItem == null) {
									historyByModelItem = new WTKeyedHashMap();
									idsForModelItems.put(target, historyByModelItem);
								}
								historyByModelItem.put(origMI.getMaster(), buildHistory.getBuildRuleID() );
								break;
							}
						}						
					}
				}
			}

			//remove unmatched items	
			WTKeyedMap previous = orig;		
			// Same filtering as after the rule phase: only sources that neither rules nor
			// histories matched go on to the association-link phase.
			orig = new WTKeyedHashMap(previous.wtKeySet().size()+1, 2);
			for (Iterator it = previous.wtKeySet().persistableIterator(); it.hasNext();){
				BuildTarget target = (BuildTarget) it.next();
				WTCollection orig_sources = (WTCollection) previous.get(target);
				for (Iterator itt = orig_sources.persistableIterator(); itt.hasNext();){
					BuildSource put_bs = (BuildSource) itt.next();
					boolean found = false;
					if (put_bs instanceof EPMDocument) {
						EPMDocument put_doc = (EPMDocument) put_bs;
						WTKeyedMap historyBySource = (WTKeyedMap) idsForDocs.get(target);
						if (historyBySource != null && historyBySource.containsKey(put_doc)) {
							found = true;
						}
					}else if (put_bs instanceof ModelItem) {
						ModelItem put_mi = (ModelItem) put_bs;
						WTKeyedMap historyByModelItem = (WTKeyedMap) idsForModelItems.get(target);
						if (historyByModelItem != null && historyByModelItem.containsKey(put_mi.getMaster())) {
							found = true;
						}
					}
					if (!found) {
						WTHashSet oo = (WTHashSet) orig.get(target);
							if(oo == null) {
								oo = new WTHashSet();
								orig.put(target, oo);
							}
							oo.add(put_bs);	
					}
				}
			}

		}
		if (logger.isDebugEnabled()) {
			logger.debug("t2s = "+orig);
		}
		//find build rule association links
		if(!orig.isEmpty()) {
			// Targets still holding unmatched sources after the history phase; their iterations
			// are queried again for association links.
			WTHashSet orig_old = new WTHashSet();
			for (Iterator it = target2Sources.wtKeySet().persistableIterator(); it.hasNext();){
				BuildTarget target = (BuildTarget) it.next();
				if (orig.containsKey(target)) {
					orig_old.add(target);
				}
			}
			QueryResult qr = VersionControlHelper.service.iterationsOf(orig_old, Iterated.class, true); 
			WTHashSet targetIterations = new WTHashSet();
			targetIterations.addAll(qr.getObjectVectorIfc().getVector());
			// Collects EPMBuildRuleAssociationLink objects reached from the target iterations
			// along the buildSource role.
			WTHashSet resultAssociationLinks =
				(WTHashSet) EPMSrvStructureHelper.service.expand(targetIterations, EPMBuildRuleAssociationLink.class, "buildSource", null, new NavigateCollectors.LinksObjects(new WTHashSet()));
			LinkUtilities.inflateRoleObjects(resultAssociationLinks, EPMBuildRuleAssociationLink.class, "roleBObject", targetIterations);
			if (logger.isDebugEnabled()) {
				logger.debug("associationLinks = "+resultAssociationLinks);
			}
			for (Iterator it = resultAssociationLinks.persistableIterator(); it.hasNext();){
				EPMBuildRuleAssociationLink associationLink = (EPMBuildRuleAssociationLink) it.next();
				// Role B is read as the target and role A as the source, matching the role that
				// was inflated just above.
				BuildTarget target = (BuildTarget) associationLink.getRoleBObject();
				BuildSource source = (BuildSource) associationLink.getRoleAObject();
				if (logger.isDebugEnabled()) {
					logger.debug("Processing build rule association link = "+associationLink+" tagret = "+target+" source = "+source);
				}
				WTCollection orig_sources = (WTCollection) orig.get(target);
				for (Iterator ite = orig_sources.persistableIterator(); ite.hasNext();){
					BuildSource orig_bs = (BuildSource) ite.next();
					if (orig_bs instanceof EPMDocument) {
						EPMDocument orig_doc = (EPMDocument) orig_bs;
						WTKeyedHashMap historyBySource = (WTKeyedHashMap) idsForDocs.get(target);
						if (historyBySource != null && historyBySource.containsKey(orig_doc)) {
							continue;
						}
						// Document matching uses the same branch-identifier rule as the two
						// earlier phases.
						if (source instanceof EPMDocument) {
							long branchId1 = VersionControlHelper.getBranchIdentifier((EPMDocument)source);
							long branchId2 = VersionControlHelper.getBranchIdentifier(orig_doc);
							if (branchId1 == branchId2) {
								if(historyBySource == null) {
									historyBySource = new WTKeyedHashMap(orig_sources.size()+1, 2);
									idsForDocs.put(target, historyBySource);
								}
								// The link's stored build-rule ID is reused as the source's ID.
								historyBySource.put(orig_doc, associationLink.getBuildRuleID());
								break;
							}
						}
					} else if (orig_bs instanceof ModelItem) {
						ModelItem origMI = (ModelItem) orig_bs;
						WTKeyedHashMap historyByModelItem = (WTKeyedHashMap) idsForModelItems.get(target);
						if (historyByModelItem != null && historyByModelItem.containsKey(origMI.getMaster())) {
							continue;
						}
						if (source instanceof ModelItem) {
							ModelItem origMIsource = (ModelItem) source;
							if (PersistenceHelper.isEquivalent(origMIsource.getMaster(), origMI.getMaster())) {
								if(historyByModelItem == null) {
									historyByModelItem = new WTKeyedHashMap();
									idsForModelItems.put(target, historyByModelItem);
								}
								// Model item IDs from association links are keyed by the item's
								// master, as in the earlier phases.
								historyByModelItem.put(origMI.getMaster(), associationLink.getBuildRuleID() );
								break;
							}
						}						
					}
				}
			}
			//generate for new items	
			for (Iterator it = orig.wtKeySet().persistableIterator(); it.hasNext();){
				BuildTarget target = (BuildTarget) it.next();
				WTCollection orig_sources = (WTCollection) orig.get(target);
				for (Iterator itt = orig_sources.persistableIterator(); itt.hasNext();){
					BuildSource put_bs = (BuildSource) itt.next();
					
					if (put_bs instanceof EPMDocument) {
						EPMDocument put_doc = (EPMDocument) put_bs;
						WTKeyedMap historyBySource = (WTKeyedMap) idsForDocs.get(target);
						if(historyBySource == null) {
							// Creates the inner map on demand for a target whose documents matched
							// nothing in any phase.
							historyBySource = new WTKeyedHashMap(orig_sources.size()+1, 2);
							idsForDocs.put(target, historyBySource);
						}
						if (!historyBySource.containsKey(put_doc)) {
							if (logger.isDebugEnabled()) {
								logger.debug("Generating new id for source = "+put_doc+" target = "+target);
							}
							// Each call consumes one value from the shared pool; a target/source
							// pair gets a new value only when all three lookups failed.
							historyBySource.put(put_doc, epmBuildRuleIDPool.next());
						}
					}else if (put_bs instanceof ModelItem) {
						ModelItem put_mi = (ModelItem) put_bs;
						WTKeyedMap historyByModelItem = (WTKeyedMap) idsForModelItems.get(target);
						if(historyByModelItem == null) {
							historyByModelItem = new WTKeyedHashMap();
							idsForModelItems.put(target, historyByModelItem);
						}
						// Keyed by master, so two iterations of one model item under the same
						// target get one new ID, not two.
						if(! historyByModelItem.containsKey(put_mi.getMaster() ) ) {
							if (logger.isDebugEnabled()) {
								logger.debug("Generating new id for source = "+put_mi.getMaster()+" target = "+target);
							}
						historyByModelItem.put(put_mi.getMaster(), epmBuildRuleIDPool.next());
						}
					}
				}
			}
		}
		
	   // Deflates the key set of every inner map and then of each outer map before the results are
	   // returned.
	   for (Iterator it = idsForDocs.wtKeySet().persistableIterator(); it.hasNext();){
			WTKeyedMap inside = (WTKeyedMap)idsForDocs.get((BuildTarget) it.next());
			inside.wtKeySet().deflate();
	   }
	   idsForDocs.wtKeySet().deflate();
	   for (Iterator it = idsForModelItems.wtKeySet().persistableIterator(); it.hasNext();){
			WTKeyedMap inside = (WTKeyedMap)idsForModelItems.get((BuildTarget) it.next());
			inside.wtKeySet().deflate();
	   }
	   idsForModelItems.wtKeySet().deflate();
	   }
		if (logger.isDebugEnabled()) {
			logger.debug("idsForDocs = "+idsForDocs);
			logger.debug("idsForModelItems = "+idsForModelItems);
		}
				
		if (logger.isTraceEnabled()) {
			logger.trace("Leaving getUniqueIds");
		}
		// Index 0 holds the document IDs and index 1 the model-item IDs; callers must cast each
		// element back to its map.
		return new Object[]{idsForDocs,idsForModelItems};
	}
	
	/**
	 * Runs only the current-rule lookup from getUniqueIds and stores the EPMBuildRule itself
	 * instead of its ID. Returns {target -> (document -> rule), target -> (model item master ->
	 * rule)}. Sources without a current rule are absent from the result, with no history lookup,
	 * association lookup or ID generation.
	 */
	public static Object[] getRules(WTKeyedMap target2Sources) throws WTException
	{
		WTKeyedHashMap rulesForDocs = new WTKeyedHashMap(target2Sources.wtKeySet().size(),2);
		// The model-item map is created with no size hint, unlike the document map.
		WTKeyedHashMap rulesForModelItems = new WTKeyedHashMap();
		if (logger.isTraceEnabled()) {
			logger.trace("Entering getRules with target2Sources = "+target2Sources);
		}
try( ProfilePoint parameters = ProfilePoint.profileAction("ProfAction_ExpImpLinkHelper_getRules")) { 
		// Working copy with copied source sets, built the same way as in getUniqueIds.
		WTKeyedMap orig = new WTKeyedHashMap(target2Sources.wtKeySet().size()+1, 2);

		for (Iterator it = target2Sources.wtKeySet().persistableIterator(); it.hasNext();){
			BuildTarget target = (BuildTarget) it.next();
			WTHashSet orig_sources = (WTHashSet) orig.get(target);
			if (orig_sources == null) {
				orig_sources = new WTHashSet();
				orig.put(target, orig_sources);
			}
			orig_sources.addAll((WTCollection)target2Sources.get(target));
		}

		if(!orig.isEmpty()) {
			WTHashSet temp_store = new WTHashSet(orig.wtKeySet().size(),2);
			temp_store.addAll(orig.wtKeySet());
			temp_store.deflate();
			// Rules are reached from the targets along the buildSource role, then their role-B
			// objects are filled from orig's keys before getBuildTarget is read.
			WTHashSet resultStandardBuildRules =
				(WTHashSet) EPMSrvStructureHelper.service.expand(temp_store, EPMBuildRule.class, "buildSource", null, new NavigateCollectors.LinksObjects(new WTHashSet()));
			LinkUtilities.inflateRoleObjects(resultStandardBuildRules, EPMBuildRule.class, "roleBObject", orig.wtKeySet());
			if (logger.isDebugEnabled()) {
				logger.debug("buildRules = "+resultStandardBuildRules);
			}
			for (Iterator it = resultStandardBuildRules.persistableIterator(); it.hasNext();){
				EPMBuildRule buildRule = (EPMBuildRule) it.next();
				BuildTarget target = buildRule.getBuildTarget();
				BuildSource source = buildRule.getBuildSource();
				if (logger.isDebugEnabled()) {
					logger.debug("Processing build rule = "+buildRule+" tagret = "+target+" source = "+source);
				}
				// The rule source's branch is computed once per rule instead of once per candidate
				// source. It stays null when the rule's source is not an EPMDocument.
				Long branchIdsource = null;
				if (source instanceof EPMDocument) {
					branchIdsource = VersionControlHelper.getBranchIdentifier((EPMDocument)source);
				}
				WTCollection orig_sources = (WTCollection) orig.get(target);
				for (Iterator ite = orig_sources.persistableIterator(); ite.hasNext();){
					BuildSource orig_bs = (BuildSource) ite.next();
					if (orig_bs instanceof EPMDocument) {
						EPMDocument orig_doc = (EPMDocument) orig_bs;
						WTKeyedHashMap historyBySource = (WTKeyedHashMap) rulesForDocs.get(target);
						if (historyBySource != null && historyBySource.containsKey(orig_doc)) {
							continue;
						}
						// A rule whose source is not a document cannot match any document source,
						// so document candidates are skipped for it.
						if(branchIdsource == null) {
							continue;
						}
						long branchId2 = VersionControlHelper.getBranchIdentifier(orig_doc);
						// The Long is unboxed and compared by value with the long, so matching
						// branch numbers compare equal.
						if (branchIdsource == branchId2) {
							if(historyBySource == null) {
								historyBySource = new WTKeyedHashMap(orig_sources.size()+1, 2);
								rulesForDocs.put(target, historyBySource);
							}
							// The first unmatched same-branch document gets this rule, and the
							// break stops one rule from filling several documents.
							historyBySource.put(orig_doc, buildRule);
							break;
						}
						
					} else if (orig_bs instanceof ModelItem) {
						ModelItem origMI = (ModelItem) orig_bs;
						WTKeyedHashMap historyByModelItem = (WTKeyedHashMap) rulesForModelItems.get(target);
						if (historyByModelItem != null && historyByModelItem.containsKey(origMI.getMaster() ) ) {
							continue;
						}
						// Model items match through the rule's model item master, as in
						// getUniqueIds.
						if (PersistenceHelper.isEquivalent(buildRule.getModelItemMaster(), origMI.getMaster())) {
							if(historyByModelItem == null) {
								historyByModelItem = new WTKeyedHashMap();
								rulesForModelItems.put(target, historyByModelItem);
							}
							historyByModelItem.put(origMI.getMaster(), buildRule);
							break;
						}						
					}
				}
			}
			
		}
	   }
		if (logger.isDebugEnabled()) {
			logger.debug("rulesForDocs = "+rulesForDocs);
			logger.debug("rulesForModelItems = "+rulesForModelItems);
		}
				
		if (logger.isTraceEnabled()) {
			logger.trace("Leaving getRules ");
		}
		return new Object[]{rulesForDocs,rulesForModelItems};
	}
	
	/**
	 * Each entry array must have at least four slots, and slot 3 must hold a non-null Boolean,
	 * because it is unboxed with a cast. Returns a map from each entry's slot 0 to the set of
	 * links that tie it to the part master in slot 2. Slot 3 of the caller's arrays is set to true
	 * on a match, so the list is changed in place. Passes run in order: whole-document masters,
	 * then documents with a model item master, then model items. Later passes skip flagged
	 * entries.
	 */
	public static WTKeyedMap getAssociations(ArrayList<Object[]> childDocs) throws WTException{
		WTKeyedMap associationByDoc = new WTKeyedHashMap();
		if (logger.isTraceEnabled()) {
			// The description string is built only when trace is on, because joining every entry
			// costs time for large lists.
			String printStr = "[";
			for(int i = 0; i < childDocs.size();i++) {
				Object[] collection = childDocs.get(i);
				printStr += "[";
				for(int j = 0; j < collection.length;j++) {
					printStr+="  "+collection[j];
				}
				printStr+="]";
			}
			printStr+="]";
			logger.trace("Entering getAssociations with childDocs = "+printStr);
		}
try( ProfilePoint parameters = ProfilePoint.profileAction("ProfAction_ExpImpLinkHelper_getAssociations")) { 
		// each entry: {document master, document or model item; model item master; part master; processed flag}
		WTHashSet masters = new WTHashSet();
		// First group: entries with a document master in slot 0 and nothing in slot 1, meaning the
		// whole document is linked to the part.
		for(int i = 0; i < childDocs.size();i++) {
			Object[] docChildParts = childDocs.get(i);
			Object doc = docChildParts[0];
			Object part = docChildParts[1];
			if(doc instanceof EPMDocumentMaster && part == null) {
				masters.add(doc);
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("masters = "+masters);
		}
		if(!masters.isEmpty()) {
			// Rules on any version of the masters are considered, not only the latest.
			QueryResult result = VersionControlHelper.service.allVersionsOf(masters, Versioned.class); 
			WTHashSet allIterations = new WTHashSet();
			allIterations.addAll(result);
			WTHashSet resultStandardBuildRules =
				(WTHashSet) EPMSrvStructureHelper.service.expand(allIterations, EPMBuildRule.class, "buildTarget", null, new NavigateCollectors.LinksObjects(new WTHashSet()));
			// Fills the rules' role-A objects from the versions already loaded before
			// getBuildSource is read below.
			LinkUtilities.inflateRoleObjects(resultStandardBuildRules, EPMBuildRule.class, "roleAObject", allIterations);
			if (logger.isDebugEnabled()) {
				logger.debug("allBuildRules = "+resultStandardBuildRules);
			}
			WTKeyedHashMap buildRulesByDoc = new WTKeyedHashMap();
			// The filtered iterator yields only EPMBuildRule objects from the collected links.
			for (Iterator it = resultStandardBuildRules.persistableIterator(EPMBuildRule.class, true); it.hasNext();){
				EPMBuildRule buildRule = (EPMBuildRule) it.next();
				EPMDocument source = (EPMDocument) buildRule.getBuildSource();
				EPMDocumentMaster sourceMaster = (EPMDocumentMaster) source.getMaster();
				if (logger.isDebugEnabled()) {
					logger.debug("Processing build rule = "+buildRule+" sourceMaster = "+sourceMaster+" source = "+source);
				}
				// Rules tied to a model item master are skipped here; they are handled by the
				// document-with-model-item pass further down.
				if(buildRule.getModelItemMasterReference() != null && buildRule.getModelItemMasterReference().getKey() != null) {
					continue;
				}
				// Rules are grouped by the source's master because the entries hold masters, not
				// iterations.
				WTHashSet buildRules = (WTHashSet) buildRulesByDoc.get(sourceMaster);
				if(buildRules == null) {
					buildRules = new WTHashSet();
					buildRulesByDoc.put(sourceMaster,buildRules);
				}
				buildRules.add(buildRule);
			}
			if (!buildRulesByDoc.isEmpty()) {				
				for(int i = 0; i < childDocs.size();i++) {
					Object[] docChildParts = childDocs.get(i);
					Object doc = docChildParts[0];
					Object part = docChildParts[1];
					Persistable masterRef = (Persistable) docChildParts[2];
					
					if(doc instanceof EPMDocumentMaster && part == null) {
						WTCollection buildRules = (WTCollection) buildRulesByDoc.get(doc);
						if(buildRules != null) {
							for(Iterator itt=buildRules.persistableIterator(); itt.hasNext(); ) {
								EPMBuildRule buildRule  = (EPMBuildRule) itt.next();
								// The rule's target is cast to WTPart, and its master is compared
								// with the part master in slot 2.
								WTPartMaster buildRuleMaster = (WTPartMaster) ((WTPart)buildRule.getBuildTarget()).getMaster();
								if(PersistenceHelper.isEquivalent(masterRef, buildRuleMaster)) {
									WTHashSet buildRules1 = (WTHashSet) associationByDoc.get(doc);
									if(buildRules1 == null) {
										buildRules1 = new WTHashSet();
										associationByDoc.put(doc,buildRules1);
									}
									buildRules1.add(buildRule);
									// No break follows, so every matching rule for this entry is
									// collected. The flag then keeps the entry out of the history
									// and association passes.
									docChildParts[3] = true;
								}
							}							
						}
					}
				}
			}
		}
		
		// Gathers the whole-document masters that no current rule matched, for the build-history
		// pass.
		WTHashSet docMasters = new WTHashSet();
		for(int i = 0; i < childDocs.size();i++) {
			Object[] docChildParts = childDocs.get(i);
			Object doc = docChildParts[0];
			Object part = docChildParts[1];
			boolean isProcessed = (boolean) docChildParts[3];
			if(isProcessed) {
				continue;
			}
			if(doc instanceof EPMDocumentMaster && part == null) {
				docMasters.add(doc);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("masters = "+docMasters);
		}
		WTHashSet docsToLookUp = new WTHashSet();
		if(!docMasters.isEmpty()) {
			// docsToLookUp is kept outside this block and reused by the association-link pass,
			// which saves a second iteration query.
			docsToLookUp.addAll(VersionControlHelper.service.allIterationsOf(docMasters, false));
			WTHashSet noVersionbuildRules =
				(WTHashSet) EPMSrvStructureHelper.service.expand(docsToLookUp, EPMBuildHistory.class, "built", null, new NavigateCollectors.LinksObjects(new WTHashSet()));
			LinkUtilities.inflateRoleObjects(noVersionbuildRules, EPMBuildHistory.class, "roleAObject", docsToLookUp);
			if (logger.isDebugEnabled()) {
				logger.debug("histories = "+noVersionbuildRules);
			}
			WTKeyedHashMap buildRulesByDoc = new WTKeyedHashMap();
			// History links are grouped by the master of their builtBy document, mirroring the
			// rule pass above.
			for (Iterator it = noVersionbuildRules.persistableIterator(EPMBuildHistory.class, true); it.hasNext();){
				EPMBuildHistory buildRule = (EPMBuildHistory) it.next();
				EPMDocument source = (EPMDocument) buildRule.getBuiltBy();
				EPMDocumentMaster sourceMaster = (EPMDocumentMaster) source.getMaster();
				if (logger.isDebugEnabled()) {
					logger.debug("Processing build history = "+buildRule+" sourceMaster = "+sourceMaster+" source = "+source);
				}
				WTHashSet buildRules = (WTHashSet) buildRulesByDoc.get(sourceMaster);
				if(buildRules == null) {
					buildRules = new WTHashSet();
					buildRulesByDoc.put(sourceMaster,buildRules);
				}
				buildRules.add(buildRule);

			}
			if (!buildRulesByDoc.isEmpty()) {				
				for(int i = 0; i < childDocs.size();i++) {
					Object[] docChildParts = childDocs.get(i);
					Object doc = docChildParts[0];
					Object part = docChildParts[1];
					Persistable masterRef = (Persistable) docChildParts[2];
					
					if(doc instanceof EPMDocumentMaster && part == null) {
						WTCollection buildRules = (WTCollection) buildRulesByDoc.get(doc);
						if(buildRules != null) {
							for(Iterator itt=buildRules.persistableIterator(); itt.hasNext(); ) {
								EPMBuildHistory buildRule  = (EPMBuildHistory) itt.next();
								// The history's built side must be a WTPart whose master equals
								// slot 2 for the history to count.
								WTPartMaster buildRuleMaster = (WTPartMaster) ((WTPart)buildRule.getBuilt()).getMaster();
								if(PersistenceHelper.isEquivalent(masterRef, buildRuleMaster)) {
									WTHashSet buildRules1 = (WTHashSet) associationByDoc.get(doc);
									if(buildRules1 == null) {
										buildRules1 = new WTHashSet();
										associationByDoc.put(doc,buildRules1);
									}
									buildRules1.add(buildRule);
									docChildParts[3] = true;
								}
							}							
						}
					}
				}
			}
		}
		// Masters still unmatched after rules and histories go on to the association-link lookup.
		WTHashSet docMasters1 = new WTHashSet();
		for(int i = 0; i < childDocs.size();i++) {
			Object[] docChildParts = childDocs.get(i);
			Object doc = docChildParts[0];
			Object part = docChildParts[1];
			boolean isProcessed = (boolean) docChildParts[3];
			if(isProcessed) {
				continue;
			}
			if(doc instanceof EPMDocumentMaster && part == null) {
				docMasters1.add(doc);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("masters = "+docMasters1);
		}
		// docMasters1 is a subset of docMasters, so whenever this block runs, docsToLookUp was
		// filled by the history pass.
		if(!docMasters1.isEmpty()) {
			WTHashSet docsNoVersion = new WTHashSet();
			// Narrows the loaded iterations to those whose master is still unmatched instead of
			// querying the versions again.
			for (Iterator it=docsToLookUp.persistableIterator(); it.hasNext(); ) {
				EPMDocument docc = (EPMDocument) it.next();
				if(docMasters1.contains(docc.getMaster())  ) {
					docsNoVersion.add(docc);				
				}
			}
				
			if(!docsNoVersion.isEmpty()) {

				WTHashSet resultAssociationLinks =
					(WTHashSet) EPMSrvStructureHelper.service.expand(docsNoVersion, EPMBuildRuleAssociationLink.class, "buildTarget", null, new NavigateCollectors.LinksObjects(new WTHashSet()));
				LinkUtilities.inflateRoleObjects(resultAssociationLinks, EPMBuildRuleAssociationLink.class, "roleAObject", docsNoVersion);
				if (logger.isDebugEnabled()) {
					logger.debug("assocLinks = "+resultAssociationLinks);
				}
				WTKeyedHashMap assocLinksByDoc = new WTKeyedHashMap();
				// Association links are grouped by the master of their build-source document.
				for (Iterator it = resultAssociationLinks.persistableIterator(EPMBuildRuleAssociationLink.class, true); it.hasNext();){
					EPMBuildRuleAssociationLink buildRule = (EPMBuildRuleAssociationLink) it.next();
					EPMDocument source = (EPMDocument) buildRule.getBuildSource();
					EPMDocumentMaster sourceMaster = (EPMDocumentMaster) source.getMaster();
					if (logger.isDebugEnabled()) {
						logger.debug("Processing build rule association link= "+buildRule+" sourceMaster = "+sourceMaster+" source = "+source);
					}

					WTHashSet buildRules = (WTHashSet) assocLinksByDoc.get(sourceMaster);
					if(buildRules == null) {
						buildRules = new WTHashSet();
						assocLinksByDoc.put(sourceMaster,buildRules);
					}
					buildRules.add(buildRule);
				}
				if (!assocLinksByDoc.isEmpty()) {				
					for(int i = 0; i < childDocs.size();i++) {
						Object[] docChildParts = childDocs.get(i);
						Object doc = docChildParts[0];
						Object part = docChildParts[1];
						Persistable masterRef = (Persistable) docChildParts[2];
						
						if(doc instanceof EPMDocumentMaster && part == null) {
							WTCollection buildRules = (WTCollection) assocLinksByDoc.get(doc);
							if(buildRules != null) {
								for(Iterator itt=buildRules.persistableIterator(); itt.hasNext(); ) {
									EPMBuildRuleAssociationLink buildRule  = (EPMBuildRuleAssociationLink) itt.next();
									// Association link targets are read through
									// getBuildTarget().getMaster() without a WTPart cast, unlike
									// rules and histories.
									WTPartMaster buildRuleMaster = (WTPartMaster) buildRule.getBuildTarget().getMaster();
									if(PersistenceHelper.isEquivalent(masterRef, buildRuleMaster)) {
										WTHashSet buildRules1 = (WTHashSet) associationByDoc.get(doc);
										if(buildRules1 == null) {
											buildRules1 = new WTHashSet();
											associationByDoc.put(doc,buildRules1);
										}
										buildRules1.add(buildRule);
										docChildParts[3] = true;
									}
								}							
							}
						}
					}
				}
			}
		}
		// Second group: entries with a document iteration in slot 0 and a model item master in
		// slot 1, linked through a model item of that document.
		WTHashSet docs = new WTHashSet();
		for(int i = 0; i < childDocs.size();i++) {
			Object[] docChildParts = childDocs.get(i);
			Object doc = docChildParts[0];
			Object part = docChildParts[1];
			boolean isProcessed = (boolean) docChildParts[3];
			if(isProcessed) {
				continue;
			}
			if(doc instanceof EPMDocument && part != null) {
				docs.add(doc);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("docs = "+docs);
		}
		if(!docs.isEmpty()) {
			
			WTHashSet orig_old = new WTHashSet(docs.size(),2);
			orig_old.addAll(docs);
			orig_old.deflate();
			// The keyed-map collector returns the rules grouped under each starting document, so
			// each entry looks up its own document directly.
			WTKeyedMap resultStandardBuildRules =
				(WTKeyedMap) EPMSrvStructureHelper.service.expand(orig_old, EPMBuildRule.class, "buildTarget", null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(orig_old.size(), 2), false));
			if (logger.isDebugEnabled()) {
				logger.debug("doc2Rules = "+resultStandardBuildRules);
			}
			if (!resultStandardBuildRules.isEmpty()) {				
				for(int i = 0; i < childDocs.size();i++) {
					Object[] docChildParts = childDocs.get(i);
					Object doc = docChildParts[0];
					Persistable part = (Persistable) docChildParts[1];
					Persistable masterRef = (Persistable) docChildParts[2];
					
					if(doc instanceof EPMDocument && part != null) {
						
						WTCollection buildRules = (WTCollection) resultStandardBuildRules.get(doc);
						for(Iterator itt=buildRules.persistableIterator(EPMBuildRule.class, true); itt.hasNext(); ) {
							EPMBuildRule buildRule  = (EPMBuildRule) itt.next();
							// Only rules that carry a model item master apply here; whole-document
							// rules were handled in the first group.
							if(buildRule.getModelItemMasterReference() == null || buildRule.getModelItemMasterReference().getKey() == null ) {
								continue;
							}
							// Both must hold: the rule's model item master equals slot 1, and the
							// rule's target part master equals slot 2.
							if(PersistenceHelper.isEquivalent(part, buildRule.getModelItemMaster())) {
								WTPartMaster buildRuleMaster = (WTPartMaster) ((WTPart)buildRule.getBuildTarget()).getMaster();
								if(PersistenceHelper.isEquivalent(masterRef, buildRuleMaster)) {
									WTHashSet buildRules1 = (WTHashSet) associationByDoc.get(doc);
									if(buildRules1 == null) {
										buildRules1 = new WTHashSet();
										associationByDoc.put(doc,buildRules1);
									}
									buildRules1.add(buildRule);
									docChildParts[3] = true;
								}
							}
						}							
						
					}
				}
			}
		}
		// Document entries that no model-item rule matched go on to the history lookup of their
		// model items.
		WTHashSet docs1 = new WTHashSet();
		for(int i = 0; i < childDocs.size();i++) {
			Object[] docChildParts = childDocs.get(i);
			Object doc = docChildParts[0];
			Object part = docChildParts[1];
			boolean isProcessed = (boolean) docChildParts[3];
			if(isProcessed) {
				continue;
			}
			if(doc instanceof EPMDocument && part != null) {
				docs1.add(doc);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("docs = "+docs1);
		}
		WTKeyedMap mItemsByDoc = new WTKeyedHashMap();
		WTKeyedMap containerByMi = new WTKeyedHashMap();
		WTKeyedHashMap alltypes = new WTKeyedHashMap();
		if(!docs1.isEmpty()) {
			// Finds the model items each document contains, grouped under the document.
			mItemsByDoc = (WTKeyedMap) EPMSrvStructureHelper.service.expand(docs1, ModelItemContainedIn.class, "container", null, new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), true));
			if (logger.isDebugEnabled()) {
				logger.debug("container2ModelItem = "+mItemsByDoc);
			}
			// Builds the inverse map from model item to containing document, used below to tie
			// each history back to the right entry.
			for( Iterator it = mItemsByDoc.wtKeySet().persistableIterator(); it.hasNext(); ) {
				EPMDocument docx = (EPMDocument) it.next();
				for (Iterator itt = ((WTCollection) mItemsByDoc.get(docx)).persistableIterator(); itt.hasNext();) {
					containerByMi.put((ModelItem) itt.next(), docx);
				}
			}			
			WTHashSet allMi = new WTHashSet();
			// alltypes maps each model item master to all matching model items across every
			// entry's document. It can therefore hold items from other documents, which the
			// container check below filters out.
			for(int i = 0; i < childDocs.size();i++) {
				Object[] docChildParts = childDocs.get(i);
				Object doc = docChildParts[0];
				Persistable masterRef = (Persistable) docChildParts[1];
				
				if(doc instanceof EPMDocument && masterRef != null) {
					WTCollection mis = (WTCollection) mItemsByDoc.get(doc);
					if(mis != null) {
						for( Iterator it = mis.persistableIterator(); it.hasNext(); ){
							ModelItem mi = (ModelItem) it.next();
							if(PersistenceHelper.isEquivalent(mi.getMaster(), masterRef)) {
								allMi.add(mi);
								WTCollection infused = (WTCollection) alltypes.get(mi.getMaster());
									if(infused == null) {
										infused = new WTHashSet();
										alltypes.put(mi.getMaster(),infused);
									}
									infused.add(mi);
							}
						}
					}
				}
			}
		
			if(!allMi.isEmpty()) {
				// Collects the build histories of the selected model items, grouped under each
				// model item.
				WTKeyedMap mItem2BuildHistories =
					(WTKeyedMap) EPMSrvStructureHelper.service.expand(allMi, EPMBuildHistory.class, "built", null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));
				if (logger.isDebugEnabled()) {
					logger.debug("mi2history = "+mItem2BuildHistories);
				}
				for(int i = 0; i < childDocs.size();i++) {
					Object[] docChildParts = childDocs.get(i);
					Persistable doc = (Persistable) docChildParts[0];
					Persistable masterRef = (Persistable) docChildParts[1];
					Persistable part = (Persistable) docChildParts[2];
					
					if(doc instanceof EPMDocument && masterRef != null) {
						WTCollection mis = ((WTCollection)alltypes.get(masterRef));
						if(mis == null) {
							continue;
						}
						for( Iterator itt = mis.persistableIterator(); itt.hasNext(); ){
							ModelItem mi = (ModelItem) itt.next();
							WTCollection buildRules= (WTCollection) mItem2BuildHistories.get(mi);
							EPMDocument container = (EPMDocument) containerByMi.get(mi);
							// A history counts only if the model item lies in this entry's own
							// document, since alltypes mixes items from different documents with
							// the same master.
							if(buildRules == null || ! PersistenceHelper.isEquivalent(container, doc)) {
								continue;
							}
							for(Iterator itt2=buildRules.persistableIterator(EPMBuildHistory.class, true); itt2.hasNext(); ) {
								EPMBuildHistory buildRule  = (EPMBuildHistory) itt2.next();
								WTPartMaster buildRuleMaster = (WTPartMaster) ((WTPart)buildRule.getBuilt()).getMaster();
								// The history's built part master must equal slot 2, the part this
								// entry is looking for.
								if(PersistenceHelper.isEquivalent(part, buildRuleMaster)) {
									WTHashSet buildRules1 = (WTHashSet) associationByDoc.get(doc);
									if(buildRules1 == null) {
										buildRules1 = new WTHashSet();
										associationByDoc.put(doc,buildRules1);
									}
									buildRules1.add(buildRule);
									docChildParts[3] = true;
								}
							}										
						}				
					}
				}
			}
		}
		
		// Document entries still unmatched after the rule and history lookups go on to the
		// association-link lookup.
		WTHashSet docs2 = new WTHashSet();
		for(int i = 0; i < childDocs.size();i++) {
			Object[] docChildParts = childDocs.get(i);
			Object doc = docChildParts[0];
			Object part = docChildParts[1];
			boolean isProcessed = (boolean) docChildParts[3];
			if(isProcessed) {
				continue;
			}
			if(doc instanceof EPMDocument && part != null) {
				docs2.add(doc);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("docs = "+docs2);
		}
		
		if(!docs2.isEmpty()) {
			
			// Model items are gathered again from mItemsByDoc, but only for the entries that
			// remain unprocessed.
			WTHashSet orig_old = new WTHashSet();
			for(int i = 0; i < childDocs.size();i++) {
				Object[] docChildParts = childDocs.get(i);
				Object doc = docChildParts[0];
				Persistable masterRef = (Persistable) docChildParts[1];
				boolean isProcessed = (boolean) docChildParts[3];
				if(isProcessed) {
					continue;
				}
				if(doc instanceof EPMDocument && masterRef != null) {
					// docs2 is a subset of docs1, so mItemsByDoc was already filled by the history
					// pass when this runs.
					WTCollection mis = (WTCollection) mItemsByDoc.get(doc);
					if(mis != null) {
						for( Iterator it = mis.persistableIterator(); it.hasNext(); ){
							ModelItem mi = (ModelItem) it.next();
							if(PersistenceHelper.isEquivalent(mi.getMaster(), masterRef)) {
								orig_old.add(mi);
							}
						}
					}
					
				}
			}
			
			if(!orig_old.isEmpty()) {
				// Association links of the model items, grouped under each model item for direct
				// lookup.
				WTKeyedMap mItem2BuildRules =
					(WTKeyedMap) EPMSrvStructureHelper.service.expand(orig_old, EPMBuildRuleAssociationLink.class, "buildTarget", null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));
				if (logger.isDebugEnabled()) {
					logger.debug("mi2AssocLink = "+mItem2BuildRules);
				}
				for(int i = 0; i < childDocs.size();i++) {
					Object[] docChildParts = childDocs.get(i);
					Persistable doc = (Persistable) docChildParts[0];
					Persistable masterRef = (Persistable) docChildParts[1];
					Persistable part = (Persistable) docChildParts[2];
					
					if(doc instanceof EPMDocument && masterRef != null) {
						WTCollection mis = ((WTCollection)alltypes.get(masterRef));
						if(mis == null) {
							continue;
						}
						for( Iterator itt = mis.persistableIterator(); itt.hasNext(); ){
							ModelItem mi = (ModelItem) itt.next();
							WTCollection buildRules= (WTCollection) mItem2BuildRules.get(mi);
							EPMDocument container = (EPMDocument) containerByMi.get(mi);
							// The same container check as in the history pass stops a link on
							// another document's model item from matching.
							if(buildRules == null || ! PersistenceHelper.isEquivalent(container, doc)) {
								continue;
							}
							for(Iterator itt2=buildRules.persistableIterator(EPMBuildRuleAssociationLink.class, true); itt2.hasNext(); ) {
								EPMBuildRuleAssociationLink buildRule  = (EPMBuildRuleAssociationLink) itt2.next();
								WTPartMaster buildRuleMaster = (WTPartMaster) buildRule.getBuildTarget().getMaster();
								if(PersistenceHelper.isEquivalent(part, buildRuleMaster)) {
									WTHashSet buildRules1 = (WTHashSet) associationByDoc.get(doc);
									if(buildRules1 == null) {
										buildRules1 = new WTHashSet();
										associationByDoc.put(doc,buildRules1);
									}
									buildRules1.add(buildRule);
									docChildParts[3] = true;
								}
							}										
						}				
					}
				}
			}
		}
		
		// Third group: entries whose slot 0 is a model item and whose slot 1 is its master.
		WTHashSet modelItems = new WTHashSet();
		for(int i = 0; i < childDocs.size();i++) {
			Object[] docChildParts = childDocs.get(i);
			Object doc = docChildParts[0];
			Object masterRef = docChildParts[1];
			boolean isProcessed = (boolean) docChildParts[3];
			if(isProcessed) {
				continue;
			}
			if(doc instanceof ModelItem && masterRef != null) {
				modelItems.add(doc);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("modelItems = "+modelItems);
		}
		
		WTKeyedMap containerForModelItem = new WTKeyedHashMap();
		WTKeyedHashMap contains = new WTKeyedHashMap();
		if(!modelItems.isEmpty()) {
			// Finds each model item's containing document; the result is keyed by document with
			// the contained items as values.
			containerForModelItem = (WTKeyedMap) EPMSrvStructureHelper.service.expand(modelItems, ModelItemContainedIn.class, "container", null, new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), true));
			if (logger.isDebugEnabled()) {
				logger.debug("containerForModelItem = "+containerForModelItem);
			}
 
			WTHashSet docMast = new WTHashSet();
			for( Iterator it = containerForModelItem.wtKeySet().persistableIterator(); it.hasNext(); ) {
				EPMDocument docx = (EPMDocument) it.next();
				docMast.add(docx.getMaster());
				for (Iterator itt = ((WTCollection) containerForModelItem.get(docx)).persistableIterator(); itt.hasNext();) {
					// contains maps each model item back to its document, so each entry can reach
					// the rules on its container.
					contains.put((ModelItem) itt.next(), docx);
				}
			}			

			// Rules on any version of the containing documents' masters are collected, grouped
			// under each version.
			QueryResult result = VersionControlHelper.service.allVersionsOf(docMast, Versioned.class); 
			WTHashSet allIterations = new WTHashSet();
			allIterations.addAll(result);
			WTKeyedMap resultStandardBuildRules =
				(WTKeyedMap) EPMSrvStructureHelper.service.expand(allIterations, EPMBuildRule.class, "buildTarget", null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(allIterations.size(), 2), false));
			if (logger.isDebugEnabled()) {
				logger.debug("doc2Rules = "+resultStandardBuildRules);
			}
			if (!resultStandardBuildRules.isEmpty()) {				
				for(int i = 0; i < childDocs.size();i++) {
					Object[] docChildParts = childDocs.get(i);
					Persistable doc = (Persistable) docChildParts[0];
					Persistable masterRef = (Persistable) docChildParts[1];
					Persistable part = (Persistable) docChildParts[2];
					boolean isProcessed = (boolean) docChildParts[3];
					
					if(!isProcessed && doc instanceof ModelItem && masterRef != null) {
						// The entry's own container document selects the rule group; an entry
						// whose container has no rules is skipped by the null check.
						EPMDocument parent = (EPMDocument) contains.get(doc);
						WTCollection buildRules = (WTCollection) resultStandardBuildRules.get(parent);
						if(buildRules != null) {
							// only the first matching rule is taken
							for(Iterator itt=buildRules.persistableIterator(EPMBuildRule.class, true); itt.hasNext(); ) {
								EPMBuildRule buildRule  = (EPMBuildRule) itt.next();
								// The rule's model item master must equal slot 1 and its target
								// part master must equal slot 2.
								if(PersistenceHelper.isEquivalent(masterRef, buildRule.getModelItemMaster())) {
									WTPartMaster buildRuleMaster = (WTPartMaster) ((WTPart)buildRule.getBuildTarget()).getMaster();
									if(PersistenceHelper.isEquivalent(part, buildRuleMaster)) {
										WTHashSet buildRules1 = (WTHashSet) associationByDoc.get(doc);
										if(buildRules1 == null) {
											buildRules1 = new WTHashSet();
											associationByDoc.put(doc,buildRules1);
										}
										buildRules1.add(buildRule);
										docChildParts[3] = true;
										break;
									}
								}
							}							
						}
					}
				}
			}
		}
		// mis1 holds the containers of the still-unmatched model item entries; it only decides
		// whether the history pass runs.
		WTHashSet mis1 = new WTHashSet();
		for(int i = 0; i < childDocs.size();i++) {
			Object[] docChildParts = childDocs.get(i);
			Object doc = docChildParts[0];
			Object masterRef = docChildParts[1];
			boolean isProcessed = (boolean) docChildParts[3];
			if(isProcessed) {
				continue;
			}
			if(doc instanceof ModelItem && masterRef != null) {
				EPMDocument parent = (EPMDocument) contains.get(doc);
				mis1.add(parent);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("containers = "+mis1);
		}
		
		if(!mis1.isEmpty()) {
			
			// Collects the model items in each container whose master matches the entry's slot 1;
			// these are the start set for the history lookup.
			WTHashSet orig_old = new WTHashSet();
			for(int i = 0; i < childDocs.size();i++) {
				Object[] docChildParts = childDocs.get(i);
				Object doc = docChildParts[0];
				Persistable masterRef = (Persistable) docChildParts[1];
				boolean isProcessed = (boolean) docChildParts[3];
				if(isProcessed) {
					continue;
				}
				if(doc instanceof ModelItem && masterRef != null) {
					// containerForModelItem is keyed by document, so the item's containing document
					// is looked up first.
					WTCollection mis = (WTCollection) containerForModelItem.get(contains.get(doc));
					if(mis != null) {
						for ( Iterator it = mis.persistableIterator(); it.hasNext(); ){
							ModelItem mi = (ModelItem)it.next();
							if(PersistenceHelper.isEquivalent(mi.getMaster(), masterRef)) {
								orig_old.add(mi);
							}
						}
					}
				}
			}
			
			if(!orig_old.isEmpty()) {
				WTKeyedMap mItem2BuildRules =
					(WTKeyedMap) EPMSrvStructureHelper.service.expand(orig_old, EPMBuildHistory.class, "built", null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));
				if (logger.isDebugEnabled()) {
					logger.debug("mi2history = "+mItem2BuildRules);
				}
				for(int i = 0; i < childDocs.size();i++) {
					Object[] docChildParts = childDocs.get(i);
					Persistable doc = (Persistable) docChildParts[0];
					Persistable masterRef = (Persistable) docChildParts[1];
					Persistable part = (Persistable) docChildParts[2];
					
					// The containsKey check skips entries whose model item has no history, so the
					// get below never returns null.
					if(doc instanceof ModelItem && masterRef != null && mItem2BuildRules.containsKey(doc)) {
						WTCollection buildRules= (WTCollection) mItem2BuildRules.get(doc);
							for(Iterator itt=buildRules.persistableIterator(EPMBuildHistory.class, true); itt.hasNext(); ) {
								EPMBuildHistory buildRule  = (EPMBuildHistory) itt.next();
								// The history's built WTPart master must equal slot 2 for the link
								// to be added.
								WTPartMaster buildRuleMaster = (WTPartMaster) ((WTPart)buildRule.getBuilt()).getMaster();
								if(PersistenceHelper.isEquivalent(part, buildRuleMaster)) {
									WTHashSet buildRules1 = (WTHashSet) associationByDoc.get(doc);
									if(buildRules1 == null) {
										buildRules1 = new WTHashSet();
										associationByDoc.put(doc,buildRules1);
									}
									buildRules1.add(buildRule);
									docChildParts[3] = true;
								}
							}										
					}
				}
			}
		}
		
		// Model item entries that neither rules nor histories matched go on to the
		// association-link lookup.
		WTHashSet mis2 = new WTHashSet();
		for(int i = 0; i < childDocs.size();i++) {
			Object[] docChildParts = childDocs.get(i);
			Object doc = docChildParts[0];
			Object masterRef = docChildParts[1];
			boolean isProcessed = (boolean) docChildParts[3];
			if(isProcessed) {
				continue;
			}
			if(doc instanceof ModelItem && masterRef != null) {
				EPMDocument parent = (EPMDocument) contains.get(doc);
				mis2.add(parent);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("containers = "+mis2);
		}
		if(!mis2.isEmpty()) {

			// Rebuilt from the still-unmatched entries, so model items matched by history are not
			// queried again.
			WTHashSet orig_old = new WTHashSet();
			for(int i = 0; i < childDocs.size();i++) {
				Object[] docChildParts = childDocs.get(i);
				Object doc = docChildParts[0];
				Persistable masterRef = (Persistable) docChildParts[1];
				boolean isProcessed = (boolean) docChildParts[3];
				if(isProcessed) {
					continue;
				}
				if(doc instanceof ModelItem && masterRef != null) {
					WTCollection mis = (WTCollection) containerForModelItem.get(contains.get(doc));
					if(mis != null) {
						for ( Iterator it = mis.persistableIterator(); it.hasNext(); ){
							ModelItem mi = (ModelItem)it.next();
							if(PersistenceHelper.isEquivalent(mi.getMaster(), masterRef)) {
								orig_old.add(mi);
							}
						}
					}
				}
			}
			
			if(!orig_old.isEmpty()) {
				// Collects the association links of those model items, grouped under each model
				// item.
				WTKeyedMap mItem2BuildRules =
					(WTKeyedMap) EPMSrvStructureHelper.service.expand(orig_old, EPMBuildRuleAssociationLink.class, "buildTarget", null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));
				if (logger.isDebugEnabled()) {
					logger.debug("mi2AssocLink = "+mItem2BuildRules);
				}
				for(int i = 0; i < childDocs.size();i++) {
					Object[] docChildParts = childDocs.get(i);
					Persistable doc = (Persistable) docChildParts[0];
					Persistable masterRef = (Persistable) docChildParts[1];
					Persistable part = (Persistable) docChildParts[2];
					
					if(doc instanceof ModelItem && masterRef != null && mItem2BuildRules.containsKey(doc)) {
						WTCollection buildRules= (WTCollection) mItem2BuildRules.get(doc);
							for(Iterator itt=buildRules.persistableIterator(EPMBuildRuleAssociationLink.class, true); itt.hasNext(); ) {
								EPMBuildRuleAssociationLink buildRule  = (EPMBuildRuleAssociationLink) itt.next();
								// Association link targets are read without a WTPart cast, as in
								// the other association passes.
								WTPartMaster buildRuleMaster = (WTPartMaster) buildRule.getBuildTarget().getMaster();
								if(PersistenceHelper.isEquivalent(part, buildRuleMaster)) {
									WTHashSet buildRules1 = (WTHashSet) associationByDoc.get(doc);
									if(buildRules1 == null) {
										buildRules1 = new WTHashSet();
										associationByDoc.put(doc,buildRules1);
									}
									buildRules1.add(buildRule);
									docChildParts[3] = true;
								}
							}										
					}
				}
			}
			}
			
	   }
				
		if (logger.isTraceEnabled()) {
			logger.trace("Entering getAssociations with result = "+associationByDoc);
		}
		// Keys are the slot-0 objects: document masters, document iterations or model items.
		// Entries that matched nothing are absent, and their flags stay false.
		return associationByDoc;
	}


}
