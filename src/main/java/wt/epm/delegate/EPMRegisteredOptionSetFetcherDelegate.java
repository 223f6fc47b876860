/*
 * Works out which option set applies to each CAD document by combining the parent fetcher's result
 * with option sets found on parts the documents own. A document whose option set is assigned
 * through its own master, or with a null assigner, keeps that entry. Every other document is
 * navigated through active CAD-to-part associations. getAssociatedPartMap picks owning parts from
 * type 7 build links, using chooseLinkWithHighestBuildRuleId to break ties, and option sets on
 * those parts are re-keyed to the document. Entries the parent found through another assigner are
 * used only when no part supplied one.
 */
package wt.epm.delegate;

import com.ptc.windchill.option.delegate.OptionSetDelegateResult;
import com.ptc.windchill.option.delegate.OptionSetDelegateResultEntry;
import com.ptc.windchill.option.delegate.impl.RegisteredOptionSetFetcherDelegate;
import com.ptc.windchill.option.service.OptionHelper;

import java.util.ArrayList;
import java.util.Iterator;

import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.build.EPMBuildRuleAssociationLink;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.navigator.relationship.CADAssociatedParts;
import wt.epm.util.log.EPMLogger;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.part.WTPart;
import wt.util.WTException;

/**
 * This implementation accounts for the CAD object navigation to get those objects which affected by assigned option
 * set on CAD object. EPMDocument might not have option set assigned, but part object can has an option set. In this 
 * case we also consider on this option set.
 * 
 */
public class EPMRegisteredOptionSetFetcherDelegate extends RegisteredOptionSetFetcherDelegate {
    /**
     * Static so the static helper methods can log; every message is built only behind an
     * isTraceEnabled or isDebugEnabled check.
     */
    private static final EPMLogger logger = EPMLogger.getLogger(EPMRegisteredOptionSetFetcherDelegate.class);
    
    /**
     * Returns the option sets assigned to the given collection of EPMDocument references.
     * @param optionSetAssignees the collection of managed object references of type EPMDocument
     */
    public OptionSetDelegateResult getAssignedOptionSets(WTCollection optionSetAssignees ) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entered getAssignedOptionSets with optionSetAssignees = " + optionSetAssignees);
        }
        
        OptionSetDelegateResult results         = new OptionSetDelegateResult();
        // The parent's result is looked up per input reference below, so it must contain an entry
        // keyed by each document reference that has an option set.
        OptionSetDelegateResult docOptionSets    = super.getAssignedOptionSets(optionSetAssignees);
       
        WTHashSet docRefsForNavigation          = new WTHashSet();
        ArrayList docOptionSetFromContainers    = new ArrayList();
        
        // Each reference lands in one of three cases: direct assignment goes straight to results;
        // assignment by some other object is held back and also navigated; no entry or a null
        // option set is navigated only.
        for (Iterator iter = optionSetAssignees.referenceIterator(); iter.hasNext();) {
            WTReference docRef = (WTReference)iter.next();
            OptionSetDelegateResultEntry resultEntryForDoc = docOptionSets.getResultEntry(docRef);
            if (logger.isTraceEnabled()) {
                logger.trace("OptionSetDelegateResultEntry being fetched for docRef = " + docRef);
                if (resultEntryForDoc != null) {
                    logger.trace("resultEntryForDoc.getContextObject() = " + resultEntryForDoc.getContextObject());
                    logger.trace("resultEntryForDoc.getOptionSet() = " + resultEntryForDoc.getOptionSet());
                    logger.trace("resultEntryForDoc.getOptionSetMaster() = " + resultEntryForDoc.getOptionSetMaster());
                    logger.trace("resultEntryForDoc.getAssignedBy() = " + resultEntryForDoc.getAssignedBy());
                }
            }
            if(resultEntryForDoc != null && resultEntryForDoc.getOptionSet() != null) {
                // Example: if the assigner equals the document's own master reference the entry is
                // direct and kept. If it is any other reference, the entry is saved in
                // docOptionSetFromContainers so that an owning part's option set can take priority
                // later. A null assigner counts as direct.
                if(resultEntryForDoc.getAssignedBy() != null && 
                        !resultEntryForDoc.getAssignedBy().equals(((EPMDocument)docRef.getObject()).getMasterReference())) {
                    docOptionSetFromContainers.add(resultEntryForDoc);
                    docRefsForNavigation.add(docRef);
                }
                else {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Option set directly assigned to docRef = " + docRef);
                    }
                    results.addResultEntry(resultEntryForDoc);
                }
            }
            else {
                docRefsForNavigation.add(docRef);
            }
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("docRefsForNavigation = " + docRefsForNavigation);
            logger.debug("docOptionSetFromContainers = " + docOptionSetFromContainers);
        }
        
        // Only held-back and unassigned documents are navigated, so documents with direct
        // assignments never reach the part lookup.
        WTKeyedMap docs2AssociatedLinks = getAssociatedLinksMap(docRefsForNavigation);
        if (logger.isDebugEnabled()) {
            logger.debug("docs2AssociatedLinks = " + docs2AssociatedLinks);
        }
        
        // Keys are owning parts and values are the document references they were reached from, so
        // the part loop below can map each option set back to its document.
        WTValuedMap part2Doc = getAssociatedPartMap(docRefsForNavigation, docs2AssociatedLinks);
        if (logger.isDebugEnabled()) {
            logger.debug("part2Doc = " + part2Doc);
        }
        
        // A single batched call resolves option sets for all owning parts at once, rather than one
        // call per part.
        OptionSetDelegateResult partOptionSets = OptionHelper.service.getAssignedOptionSets(part2Doc.wtKeySet());
        
        for (Iterator iter = part2Doc.wtKeySet().referenceIterator(); iter.hasNext();) {
            ObjectReference assocPartRef = (ObjectReference)iter.next();
            OptionSetDelegateResultEntry resultEntryForPart = partOptionSets.getResultEntry(assocPartRef);
            if( resultEntryForPart != null && resultEntryForPart.getOptionSet() != null ) {
                ObjectReference docRef = (ObjectReference) part2Doc.getReference(assocPartRef);
                if (logger.isTraceEnabled()) {
                    logger.trace("Option set assigned on associated part/container for docRef = " + docRef);
                    logger.trace("assocPartRef = " + assocPartRef);
                    logger.trace("resultEntryForPart.getOptionSet() = " + resultEntryForPart.getOptionSet());
                    logger.trace("resultEntryForPart.getOptionSetMaster() = " + resultEntryForPart.getOptionSetMaster());
                    logger.trace("resultEntryForPart.getAssignedBy() = " + resultEntryForPart.getAssignedBy());
                    logger.trace("resultEntryForPart.isOptionSetOverridden() = " + resultEntryForPart.isOptionSetOverridden());
                }

                // The part's option set, master, assigner and overridden flag are copied into a
                // new entry keyed by the document reference, so callers look it up by document as
                // they would a direct assignment.
                OptionSetDelegateResultEntry docResultEntryForNav = 
                    new OptionSetDelegateResultEntry(docRef, resultEntryForPart.getOptionSet(),
                            resultEntryForPart.getOptionSetMaster(), resultEntryForPart.getAssignedBy(), resultEntryForPart.isOptionSetOverridden());
                results.addResultEntry(docResultEntryForNav);
            }
        }
        
        // This loop runs after the part loop, so when a document got an option set from its owning
        // part, that entry is already in results and the held-back entry is skipped.
        for(Iterator iter = docOptionSetFromContainers.iterator(); iter.hasNext(); ) {
            OptionSetDelegateResultEntry entry = (OptionSetDelegateResultEntry)iter.next();
            
            //only add the entry for docOptionSetFromContainers if its owner did not already have an option set assigned
            WTReference contextOfOwner = entry.getContextObject();
            if(results.getResultEntry(contextOfOwner) == null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Option set assigned on document container for docRef = " + contextOfOwner);
                }
                results.addResultEntry(entry);
            }
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Leaving getAssignedOptionSets with result = " + results);
        }
        
        return results;
    }
    
    /**
     * Navigates active CAD-associated-part relationships and collects seed and link items into a
     * map from each document reference to a collection of its links. A null or empty input skips
     * navigation and returns an empty map, which leaves getAssociatedPartMap with no links to
     * read.
     */
    private static WTKeyedMap getAssociatedLinksMap(WTCollection docRefsWithoutDirectOptionSet) throws WTException {
        WTKeyedMap docs2AssociatedLinks = new WTKeyedHashMap();

        if(docRefsWithoutDirectOptionSet != null && !docRefsWithoutDirectOptionSet.isEmpty()) {
            CADAssociatedParts nav = new CADAssociatedParts();
            nav.setTypes(CADAssociatedParts.Type.ACTIVE);

            docs2AssociatedLinks = EPMNavigateHelper.navigate(docRefsWithoutDirectOptionSet, nav, 
                    new CollectItem[] {CollectItem.SEED_ID, CollectItem.LINK}).getResults(new WTKeyedHashMap());
        }

        return docs2AssociatedLinks;
    }

    /**
     * For each document, owner links are searched in priority order: EPMBuildRule of build type 7
     * first, and every such rule is recorded. Then one EPMBuildHistory of type 7, then one
     * EPMBuildRuleAssociationLink of type 7. A lower tier is tried only when the tier above found
     * nothing. Because the map is keyed by part, a part reached from two documents keeps the
     * document put last.
     */
    private static WTValuedMap getAssociatedPartMap(WTCollection docRefsWithoutDirectOptionSet, WTKeyedMap docs2AssociatedLinks) throws WTException {
        WTValuedMap part2Doc = new WTValuedHashMap();

        // Parts found through build rules are held here by reference so they can be inflated in
        // one batch before being moved into part2Doc.
        WTValuedMap docs2TempPart = new WTValuedHashMap(docRefsWithoutDirectOptionSet.size(),2,1);
        for(Iterator iter = docRefsWithoutDirectOptionSet.referenceIterator(); iter.hasNext(); ) {
            ObjectReference docRef = (ObjectReference)iter.next();
            if (logger.isTraceEnabled()) {
                logger.trace("Processing for document " + docRef);
            }
            // Null when navigation returned no links for this document; the document then gets no
            // part entry.
            WTCollection associatedLinks = (WTCollection)docs2AssociatedLinks.get(docRef);
            if (logger.isTraceEnabled()) {
                logger.trace("No. of associated links " + (associatedLinks == null ? 0 : associatedLinks.size()));
            }
            boolean found = false;

            //first check for owner EPMBuildRules (build type 7)
            if(associatedLinks != null) {
                // All matching rules are recorded, so a document with two type 7 rules contributes
                // two parts.
                for(Iterator iter2 = associatedLinks.subCollection(EPMBuildRule.class).persistableIterator(); iter2.hasNext(); ) {
                    EPMBuildRule build = (EPMBuildRule)iter2.next();
                    if(build.getBuildType() == 7) {
                        docs2TempPart.put(build.getRoleBObjectRef(), docRef);
                        found = true;
                        if (logger.isTraceEnabled()) {
                            logger.trace("Found Owner EPMBuildRule " + build);
                        }
                    }
                }
            
                //if no owner EPMBuildRule then check for owner EPMBuildHistory
                if(!found) {
                    ArrayList histories = new ArrayList();
                    for(Iterator iter2 = associatedLinks.subCollection(EPMBuildHistory.class).persistableIterator(); iter2.hasNext(); ) {
                        EPMBuildHistory build = (EPMBuildHistory)iter2.next();
                        if(build.getBuildType() == 7) {
                            histories.add(build);
                        }
                    }
                    if (logger.isTraceEnabled()) {
                        logger.trace("No. of owner EPMBuildHistories found = " + histories.size());
                    }
                    // Example: a single history is used as is; with histories whose build rule ids
                    // are 4 and 9, the one with id 9 is chosen.
                    if(!histories.isEmpty()) {
                        EPMBuildHistory lastOwnerHistory = null;
                        if(histories.size() == 1) {
                            lastOwnerHistory = (EPMBuildHistory)(histories.iterator().next());
                        }
                        else {
                            // The cast is safe because the helper returns an element of the list
                            // it is given, and this list holds only histories.
                            lastOwnerHistory = (EPMBuildHistory)chooseLinkWithHighestBuildRuleId(histories);
                        }

                        part2Doc.put(lastOwnerHistory.getRoleBObjectRef(), docRef);
                        found = true;
                        if (logger.isTraceEnabled()) {
                            logger.trace("Found Owner EPMBuildHistory " + lastOwnerHistory);
                        }
                    }
                    //if no owner EPMBuildHistory then check for owner EPMBuildRuleAssociationLink
                    if(!found) {
                        ArrayList ruleLinks = new ArrayList();
                        for(Iterator iter2 = associatedLinks.subCollection(EPMBuildRuleAssociationLink.class).persistableIterator(); iter2.hasNext(); ) {
                            EPMBuildRuleAssociationLink ruleLink = (EPMBuildRuleAssociationLink)iter2.next();
                            if(ruleLink.getBuildType() == 7) {
                                ruleLinks.add(ruleLink);
                            }
                        }
                        if (logger.isTraceEnabled()) {
                            logger.trace("No. of owner EPMBuildRuleAssociationLinks found = " + ruleLinks.size());
                        }
                        if(!ruleLinks.isEmpty()) {
                            EPMBuildRuleAssociationLink lastOwnerRuleLink = null;
                            if(ruleLinks.size() == 1) {
                                lastOwnerRuleLink = (EPMBuildRuleAssociationLink)(ruleLinks.iterator().next());
                            }
                            else {
                                // Same tie-break as for histories, applied to the rule association
                                // links.
                                lastOwnerRuleLink = (EPMBuildRuleAssociationLink)chooseLinkWithHighestBuildRuleId(ruleLinks);
                            }

                            part2Doc.put(lastOwnerRuleLink.getRoleBObjectRef(), docRef);
                            found = true;
                            if (logger.isTraceEnabled()) {
                                logger.trace("Found Owner EPMBuildRuleAssociationLink " + lastOwnerRuleLink);
                            }
                        }
                    }
                }
            }
            
        }

        if(!docs2TempPart.isEmpty()) {
            //inflate the owned parts so they can be added to part2Doc as persistables
            docs2TempPart.wtKeySet().inflate();

            // Each inflated part becomes a persistable key whose value is the document reference.
            // A part already placed from a history or rule link is overwritten here.
            for(Iterator iter3 = docs2TempPart.entrySet().iterator(); iter3.hasNext(); ) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)iter3.next();
                WTPart part = (WTPart)entry.getKeyAsPersistable();

                part2Doc.put(part, entry.getValueAsReference());
            }
        }

        return part2Doc;
    }

    /**
     * Scans the links and keeps the one with the largest build rule id, read from EPMBuildHistory
     * or EPMBuildRuleAssociationLink. Because the comparison is strict, the first link wins a tie:
     * ids 5, 9, 9 give the first 9. An empty list returns null. Any other link class throws
     * WTException, which propagates to getAssignedOptionSets.
     */
    private static BinaryLink chooseLinkWithHighestBuildRuleId(ArrayList links) throws WTException {
        BinaryLink linkWithHighestBuildRule = null;

        if (!links.isEmpty()) {
            long highestBuildRuleId = -1;
            for (Iterator iter = links.iterator(); iter.hasNext(); ) {
                BinaryLink link = (BinaryLink)iter.next();
                long currentBuildRuleId = -1;
                if(link instanceof EPMBuildHistory) {
                    currentBuildRuleId = ((EPMBuildHistory)link).getBuildRuleID();
                }
                else if(link instanceof EPMBuildRuleAssociationLink) {
                    currentBuildRuleId = ((EPMBuildRuleAssociationLink)link).getBuildRuleID();
                }
                else {
                    throw new WTException("Unexpected link " + link + " of class " + link.getClass());
                }

                if (currentBuildRuleId > highestBuildRuleId) {
                    highestBuildRuleId = currentBuildRuleId;
                    linkWithHighestBuildRule = link;
                }
            }

        }
        return linkWithHighestBuildRule;
    }
}
