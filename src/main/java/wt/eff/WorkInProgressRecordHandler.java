package wt.eff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.QueryResult;
import wt.fc.collections.WTValuedMap;
import wt.log4j.LogR;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionReference;

/**
 * Provides the ability to take a query result of effectivity related to a
 * number of target version objects, that includes relationships between the
 * "original" objects and their corresponding "working" objects and return
 * a map of either new effectivity or updated effectivity based on what is
 * contained in the "working" objects and represent this as an effectivity
 * group that is then targeted at the "original" object.
 */
class WorkInProgressRecordHandler {

    /**
     * Collaborator helper object responsible for interpreting otherwise
     * ambiguous effectivity group maps. This helper provides lookup maps
     * that associate original target references to "working" target
     * references. It also provides structural maps that basically enable
     * the lookup of a specific target version objects records -- either
     * working or original.
     */
    private class LogicalEffGroupCollaborator {

        /**
         * WIP relationship map having the working version (as a version
         * reference) as the key and the original version (also a version
         * reference) as the value.
         */
        private final Map mapWorkingToOriginalReferences = new HashMap();

        /**
         * WIP relationship map having the original version (as a version
         * reference) as the key and the working version (also a version
         * reference) as the value.
         */
        private final Map mapOriginalToWorkingReferences = new HashMap();

        //
        // These are the raw source maps. They are available to the
        // enclosing class for examination and navigation. The outer
        // map keys are version references and the inner ones are
        // effectivity group keys which are keys unique to a specific
        // effectivity context and eff class.
        //

        /**
         * This structure has VersionReferences corresponding to the
         * "original" objects as keys and effectivity group key strings
         * as keys to the inner maps, whose values are lists of Effs.
         */
        private Map mapOriginal = new HashMap();

        /**
         * This structure has VersionReferences corresponding to the
         * "working" objects as keys and effectivity group key strings
         * as keys to the inner maps, whose values are lists of Effs.
         */
        private Map mapWorking = new HashMap();

        //
        // These maps are populated with information that the collaborator
        // logic determines by analyzing the raw information that is
        // available. They represent where EffGroups exist as targets;
        // what you do with that information is the enclosing class's job.
        //

        /**
         * Map of objects (as version references) to the keys of EffGroups that
         * need to be appended to the "original" object and represent
         * effectivity that was added to the "working" object.
         */
        private Map mapEffsToAddByGroup = new HashMap();

        /**
         * Map of working objects (as version references) to the keys of
         * EffGroups whose effectivity differs between the "working" and the
         * "original" object.
         */
        private Map mapEffsToUpdateByGroup = new HashMap();

        /**
         * Map of working objects (as version references) to the keys of
         * EffGroups that exist on the "original" object but no longer
         * exist on the "working" object.
         */
        private Map mapEffsToRemoveByGroup = new HashMap();


        //
        // Constructors
        //

        public LogicalEffGroupCollaborator(WTValuedMap targetRefMap, QueryResult effQueryResult) {
            // The WIP map is keyed by the working reference, and its value is the original
            // reference.
            super();

            //
            // Sanity checks
            //
            assert targetRefMap != null : "Work-in-progress target map passed in is null.";
            assert effQueryResult != null : "Effectivity query result passed in is null.";
            // With no effectivity, even the lookup maps stay empty. All result maps are then
            // empty, and lookups by reference would fail their assertions.
            if (effQueryResult.size() == 0) {
                return;
            }

            //
            // Constructor code
            //

            // The WIP map has working version references as keys and the
            // associated original version references as values. Both
            // lookup directions are recorded.
            //
            Iterator targetRefEntryIterator = targetRefMap.entrySet().iterator();
            while (targetRefEntryIterator.hasNext()) {
                Map.Entry curEntry = (Entry) targetRefEntryIterator.next();
                VersionReference workingRef = (VersionReference) curEntry.getKey();
                VersionReference originalRef = (VersionReference) curEntry.getValue();

                assert originalRef != null : "Value of map entry for key " + workingRef.toString() + " is null.";
                assert !mapWorkingToOriginalReferences.containsKey(workingRef) : "Working reference already added to original reference lookup map.";
                assert !mapOriginalToWorkingReferences.containsKey(originalRef) : "Original reference already added to working reference lookup map.";

                mapWorkingToOriginalReferences.put(workingRef, originalRef);
                // Both directions are kept so either side of a WIP pair can be resolved in
                // constant time.
                mapOriginalToWorkingReferences.put(originalRef, workingRef);
            }

            //
            // Now sort the elements and place them in the correct map. These
            // may become new effectivity, updated effectivity or deleted
            // effectivity. There can also be circumstances where there are
            // no added, updated or deleted effectivity groups.
            //
            effQueryResult.reset();
            while (effQueryResult.hasMoreElements()) {
                Eff curEff = (Eff) effQueryResult.nextElement();
                // Only current Effs take part; historical rows are ignored for the comparison.
                if (EffHelper.isCurrent(curEff)) {
                    assert curEff.getTargetReference() != null : "Effectivity encountered with target reference being null.";
                    assert curEff.getTargetReference() instanceof VersionReference : "Effectivtiy target reference is not a version reference.";

                    // A reference found on the original side is filed as original even if it also
                    // appears as a working key.
                    if (isOriginalTarget((VersionReference) curEff.getTargetReference())) {
                        addEffToMap(mapOriginal, curEff);
                    } else {
                        //
                        // Only if the target reference in the effectivity
                        // is not one of the original objects should we expect
                        // it to be one of the working objects.
                        //
                        assert isWorkingTarget((VersionReference) curEff.getTargetReference()) : "Effectivity target " +
                            curEff.getTargetReference().toString() +
                            " not found (as either original or working) in WIP map.";
                        addEffToMap(mapWorking, curEff);
                    }
                }
            }

            // Do the computational work of figuring out which groups were
            // new, which were completely deleted and which were updated. This
            // method represents the bulk of this private, inner class.
            //
            this.computeAndLoadDifferences();
        }

        // //////////////////////////////////////////////////////////////////////
        // Private methods; computational methods
        // //////////////////////////////////////////////////////////////////////
        private void computeAndLoadDifferences() {
            assert mapOriginal != null : "Original eff map has not been initialized.";
            assert mapWorking != null : "Working eff map has not been initialized.";
            assert mapEffsToAddByGroup != null : "Group map to append has not been initialized..";
            assert mapEffsToUpdateByGroup != null : "Group map to replace has not been initialized.";

            //
            // Work with the working map: find out which groups are new and
            // which groups have effectivity that needs to be updated.
            //
            Iterator workingObjIter = mapWorking.entrySet().iterator();
            while (workingObjIter.hasNext()) {
                Entry curWorkingObjEntry = (Entry) workingObjIter.next();
                Map curWorkingGroups = (Map) curWorkingObjEntry.getValue();
                VersionReference curWorkingRef = (VersionReference) curWorkingObjEntry.getKey();
                VersionReference origRef = getOriginalReference(curWorkingRef);

                assert origRef != null : "Original reference was not found in lookup.";

                Map origGroups = (Map) mapOriginal.get(origRef);
                if (origGroups == null) {
                    origGroups = Collections.EMPTY_MAP;
                }

                Iterator curGroupEntryIterator = curWorkingGroups.entrySet().iterator();
                while (curGroupEntryIterator.hasNext()) {
                    Entry curEntry = (Entry) curGroupEntryIterator.next();
                    List workingEffectivity = (List) curEntry.getValue();
                    List origEffectivity = (List) origGroups.get(curEntry.getKey());
                    if (origEffectivity == null) {
                        // so this group does not exist on the original
                        // This requires an append operation. All of these
                        // entries will need to be reassigned to the original
                        // object.
                        //
                        for (int i = 0; i < workingEffectivity.size(); i++) {
                            addEffGroupKeyToMap(mapEffsToAddByGroup, curWorkingRef, curEntry.getKey());
                        }
                    } else {
                        //
                        // Now, if the key in question is in both the original
                        // and working groups, the working and original effectivity
                        // lists have to be compared. If they are different,
                        // these will need to become replace operations.
                        //
                        boolean updateNeeded = workingEffectivity.size() != origEffectivity.size();
                        int curWorkingIndex = 0;

                        //
                        // Iterate over the working effectivity looking for
                        // entries that dont exist in the original effectivity.
                        //
                        while (curWorkingIndex < workingEffectivity.size() && !updateNeeded) {
                            Eff curWorkingEff = (Eff) workingEffectivity.get(curWorkingIndex);
                            if (!this.inList(origEffectivity, curWorkingEff)) {
                                updateNeeded = true;
                            }
                            curWorkingIndex++;
                        }

                        if (updateNeeded) {
                            //
                            // Some differences were found, so the whole
                            // working group is marked as updated.
                            //
                            for (int i = 0; i < workingEffectivity.size(); i++) {
                                addEffGroupKeyToMap(mapEffsToUpdateByGroup, curWorkingRef, curEntry.getKey());
                            }
                        }
                    }
                }
            }

            //
            // Groups that exist in the original but dont exist in the
            // working object are marked as being removed.
            //
            Iterator origObjIter = mapOriginal.entrySet().iterator();
            while (origObjIter.hasNext()) {
                Entry curOrigObjEntry = (Entry) origObjIter.next();
                Map curOrigGroups = (Map) curOrigObjEntry.getValue();
                VersionReference curOrigRef = (VersionReference) curOrigObjEntry.getKey();
                VersionReference workingRef = getWorkingReference(curOrigRef);

                assert workingRef != null : "Working reference was not found in lookup.";

                Map workingGroups = (Map) mapWorking.get(workingRef);
                if (workingGroups == null) {
                    workingGroups = Collections.EMPTY_MAP;
                }

                Iterator curGroupEntryIterator = curOrigGroups.entrySet().iterator();
                while (curGroupEntryIterator.hasNext()) {
                    Entry curEntry = (Entry) curGroupEntryIterator.next();
                    List origEffectivity = (List) curEntry.getValue();
                    if (!workingGroups.containsKey(curEntry.getKey())) {
                        // so this group does not exist on the working object
                        // This requires a remove group operation. All of these
                        // entries will be targeted at the working object.
                        //
                        for (int i = 0; i < origEffectivity.size(); i++) {
                            // Keyed by the working reference, so getEffGroupMapsToReplace() can
                            // merge removals with updates for the same pair.
                            addEffGroupKeyToMap(mapEffsToRemoveByGroup, workingRef, curEntry.getKey());
                        }
                    }
                }
            }
        }

        // //////////////////////////////////////////////////////////////////////
        // Private utility methods
        // //////////////////////////////////////////////////////////////////////

        /**
         * Tests to see if Eff is in List based only on logical properties
         * (the range start and end) used in the determination
         * of whether an effectivity record has changed and details like
         * target or eff id are ignored.
         */
        private boolean inList(List list, Eff eff) {
            //
            // Sanity
            //
            assert list != null : "Effectivity list parameter passed in is null";
            assert eff != null : "Eff parameter passed in is null";

            for (int i = 0; i < list.size(); i++) {
                if (areLogicallyIdentical(eff, (Eff) list.get(i)))
                    return true;
            }
            return false;
        }

        /**
         * Determines if two effectivity records have identical properties
         * used to determine their logical difference. Only the range start
         * and end values are compared; identifiers, target reference and
         * eff context reference values are ignored.
         */
        private boolean areLogicallyIdentical(Eff eff1, Eff eff2) {
            //
            // Sanity
            //
            assert eff1 != null : "First effectivity parameter passed in is null.";
            assert eff2 != null : "Second effectivity parameter passed in is null.";

            // A null range and a range with null bounds compare the same, because both give null
            // start and end.
            Serializable startRevEff1 = (eff1.getRange() != null) ? eff1.getRange().getStart() : null;
            Serializable startRevEff2 = (eff2.getRange() != null) ? eff2.getRange().getStart() : null;
            Serializable endRevEff1 = (eff1.getRange() != null) ? eff1.getRange().getEnd() : null;
            Serializable endRevEff2 = (eff2.getRange() != null) ? eff2.getRange().getEnd() : null;

            // Null-safe equality: two null bounds are equal, and one null bound is never equal to
            // a set one.
            return ((startRevEff1 != null) ? startRevEff1.equals(startRevEff2) : startRevEff2 == null) &&
                ((endRevEff1 != null) ? endRevEff1.equals(endRevEff2) : endRevEff2 == null);
        }

        /**
         * Groups an Eff under its target reference, then under its group key. A new list is
         * created on first use.
         */
        private void addEffToMap(Map map, Eff e) {
            VersionReference targetRef = null;

            assert e.getTargetReference() != null : "Eff passed in does not have a target assigned.";
            assert (e.getTargetReference() instanceof VersionReference) : "Eff target reference is not a version reference.";

            targetRef = (VersionReference) e.getTargetReference();

            Map effSetMap = (Map) map.get(targetRef);
            if (effSetMap == null) {
                // Inner map of effectivity group keys to Eff lists for
                // this target.
                //
                effSetMap = new HashMap(8);
                map.put(targetRef, effSetMap);
            }
            Object effSetKey = this.getEffSetMapKey(e);
            List effSetList = (List) effSetMap.get(effSetKey);
            if (effSetList == null) {
                // Eff records are tied to an eff set key which group them
                // all together. These lists are typically small. Start at
                // a very small size.
                //
                effSetList = new ArrayList(4);
                effSetMap.put(effSetKey, effSetList);
            }

            // Finally add the eff object to the list of effectivity tied to
            // the object and eff key.
            //
            effSetList.add(e);
        }

        /**
         * Returns a key string for the eff set map. This string is made
         * up from the eff class type (class name) and the eff context reference
         * value.
         */
        private Object getEffSetMapKey(Eff eff) {
            StringBuffer sb = new StringBuffer();
            sb.append(eff.getClass().getName());
            sb.append((eff.getEffContextReference() != null) && (eff.getEffContextReference().getKey() != null) ? eff.getEffContextReference().toString() : "<null>");

            return sb.toString();
        }

        /**
         * The set holds each group key once per target, however often it is added.
         */
        private void addEffGroupKeyToMap(Map m, VersionReference targetRef,
                                         Object effGroupKey) {
            Set curSet = null;

            //
            // Sanity
            //
            assert m != null : "Map parameter passed in is null.";
            assert targetRef != null : "Target reference parameter passed in is null.";
            assert effGroupKey != null : "Eff group key parameter passed in is null.";

            curSet = (Set) m.get(targetRef);
            if (curSet == null) {
                // Usually few effectivity groups per object.
                //
                curSet = new HashSet(4);
                m.put(targetRef, curSet);
            }
            curSet.add(effGroupKey);
        }


        // //////////////////////////////////////////////////////////////////////
        // Public methods
        //
        // This is where the API is exposed.
        // //////////////////////////////////////////////////////////////////////
        public boolean isOriginalTarget(VersionReference targetRef) {
            //
            // Sanity
            //
            assert targetRef != null : "Version reference passed in is null.";
            assert mapOriginalToWorkingReferences != null : "Working reference lookup map has not been initialized.";

            return mapOriginalToWorkingReferences.containsKey(targetRef);
        }

        public boolean isWorkingTarget(VersionReference targetRef) {
            //
            // Sanity
            //
            assert targetRef != null : "Version reference passed in is null.";
            assert mapWorkingToOriginalReferences != null : "Original reference lookup map has not been initialized.";

            return mapWorkingToOriginalReferences.containsKey(targetRef);
        }

        /**
         * Assertions require the reference to be a known working reference. With assertions
         * disabled, an unknown one returns null.
         */
        public VersionReference getOriginalReference(VersionReference workingRef) {
            //
            // Sanity
            //
            assert workingRef != null : "Version reference passed in is null.";
            assert mapWorkingToOriginalReferences != null : "Original reference lookup map has not been initialized.";
            assert mapWorkingToOriginalReferences.containsKey(workingRef) : "Working reference not found in original reference lookup map.";
            assert mapWorkingToOriginalReferences.get(workingRef) != null : "Original reference not found in original reference lookup map.";

            return (VersionReference) mapWorkingToOriginalReferences.get(workingRef);
        }

        public VersionReference getWorkingReference(VersionReference originalRef) {
            //
            // Sanity
            //
            assert originalRef != null : "Version reference passed in is null.";
            assert mapOriginalToWorkingReferences != null : "Working reference lookup map has not been initialized.";
            assert mapOriginalToWorkingReferences.containsKey(originalRef) : "Original reference not found in working reference lookup map.";
            assert mapOriginalToWorkingReferences.get(originalRef) != null : "Working reference not found in working reference lookup map.";

            return (VersionReference) mapOriginalToWorkingReferences.get(originalRef);
        }

    } // private class LogicalEffGroupCollaborator

    private Logger logger;
    private final LogicalEffGroupCollaborator groupHelper;

    /**
     * Creates a collaborator object and populates the original and working
     * effectivity maps required.
     */
    public WorkInProgressRecordHandler(WTValuedMap targetRefMap, QueryResult effQueryResult) {
        super();
        logger = LogR.getLogger(WorkInProgressRecordHandler.class.getName());
        groupHelper = new LogicalEffGroupCollaborator(targetRefMap, effQueryResult);
    }

    /**
     * Groups new on the working object, built from its Effs but retargeted to the original and
     * keyed by the original reference.
     */
    public Map getEffGroupMapsToAppend() {
        return this.getEffGroupMaps(groupHelper.mapEffsToAddByGroup);
    }

    /**
     * Returns, keyed by original reference, the full group list for each pair with an updated or
     * removed group. Removed groups are left out, updated groups are built from working Effs, and
     * unchanged groups from original Effs. A pair whose groups were all removed maps to an empty
     * list.
     */
    public Map getEffGroupMapsToReplace() {
        Map usmToReturn = new HashMap();
        Set updateDeleteRefs = new HashSet();
        updateDeleteRefs.addAll(groupHelper.mapEffsToUpdateByGroup.keySet());
        if (logger.isDebugEnabled()) {
            logger.debug("There are " + String.valueOf(groupHelper.mapEffsToUpdateByGroup.keySet().size()) + " groups marked as being updated.");
        }
        updateDeleteRefs.addAll(groupHelper.mapEffsToRemoveByGroup.keySet());
        if (logger.isDebugEnabled()) {
            logger.debug("There are " + String.valueOf(groupHelper.mapEffsToRemoveByGroup.keySet().size()) + " groups marked as being removed.");
        }
        Iterator refIter = updateDeleteRefs.iterator();

        while (refIter.hasNext()) {
            VersionReference workingRef = (VersionReference) refIter.next();
            VersionReference originalRef = groupHelper.getOriginalReference(workingRef);
            if (logger.isTraceEnabled()) {
                logger.trace("Processing WIP pair: original = " + originalRef.toString() + "; working = " + workingRef.toString());
            }

            //
            // eff keys for groups marked for deletion
            //
            Set deleteGroups = (Set) groupHelper.mapEffsToRemoveByGroup.get(workingRef);
            if (deleteGroups == null) {
                deleteGroups = Collections.EMPTY_SET;
            }

            //
            // Work with group keys for groups marked for update
            //
            Set updateGroups = (Set) groupHelper.mapEffsToUpdateByGroup.get(workingRef);
            if (updateGroups == null) {
                updateGroups = Collections.EMPTY_SET;
            }

            //
            // Find all groups for the original object and construct
            // new EffGroups based on what they contain.
            //
            Map origObjMap = (Map) groupHelper.mapOriginal.get(originalRef);

            // Updated and removed keys come only from groups present on the original, so an
            // original entry must exist here.
            assert origObjMap != null : "Original map should not be null for group marked as either updated or deleted.";

            Set origGroupKeys = origObjMap.keySet();
            if (logger.isTraceEnabled()) {
                logger.trace("There are " + String.valueOf(origGroupKeys.size()) + " group keys in the original effectivity group for this target.");
            }

            //
            // Basically, this assumes that for the given original object
            // , there is an entry that will result within the working object
            // map.
            //
            Map workingObjMap = (Map) groupHelper.mapWorking.get(workingRef);
            if (workingObjMap == null) {
                workingObjMap = Collections.EMPTY_MAP;
            }
            Iterator origGroupIter = origGroupKeys.iterator();
            while (origGroupIter.hasNext()) {
                Object curGroupKey = origGroupIter.next();
                if (deleteGroups.contains(curGroupKey)) {
                    //
                    // This group does not exist in the working list. It is
                    // simply not referenced in the map this method is
                    // ultimately returning. However, a list for the original
                    // object is still created so that the object is part
                    // of the result even if all its groups were removed.
                    //
                    this.ensureListInMap(usmToReturn, originalRef);
                } else {
                    //
                    // These go into the returned map and contain EffGroup
                    // objects.
                    //
                    EffGroup newEffGroup = null;

                    if (logger.isTraceEnabled()) {
                        logger.trace("This effectivity group is not in the removed list: " + curGroupKey.toString());
                    }
                    if (updateGroups.contains(curGroupKey)) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("This effectivity group is in the updated list (constructing group from modified effectivity): " + curGroupKey.toString());
                        }
                        //
                        // There is a list for the given group key, this will
                        // represent the updated effectivity.
                        //
                        List workingEffs = (List) workingObjMap.get(curGroupKey);

                        assert workingEffs != null : "Working effectivity list not found.";
                        assert !workingEffs.isEmpty() : "Working effectivity list was found but is empty.";

                        // The working Effs are retargeted to the original in place by
                        // constructEffGroup().
                        newEffGroup = this.constructEffGroup(workingEffs, originalRef);
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace("This effectivity group is not in removed or updated list (constructing group from original effectivity): " + curGroupKey.toString());
                        }

                        //
                        // Unchanged group, the original effectivity is kept.
                        //
                        List origEffs = (List) origObjMap.get(curGroupKey);

                        assert origEffs != null : "Original effectivity list not found.";
                        assert !origEffs.isEmpty() : "Original effectivity list was found but is empty.";

                        newEffGroup = this.constructEffGroup(origEffs, originalRef);
                    }

                    addGroupToMap(usmToReturn, originalRef, newEffGroup);
                }
            }
        }
        assert usmToReturn != null : "Result map being returned is null.";

        return usmToReturn;
    }

    private List getListInMap(Map m, VersionReference curRef) {
        //
        // Sanity checks
        //
        assert m != null : "Map parameter passed in is null.";
        assert curRef != null : "Target reference parameter passed in is null.";

        //
        // Method body
        //
        List toReturn = (List) m.get(curRef);
        if (toReturn == null) {
            toReturn = new ArrayList(8);
            m.put(curRef, toReturn);
        }
        return toReturn;
    }

    private void ensureListInMap(Map m, VersionReference curRef) {
        Object obj = getListInMap(m, curRef);
        assert obj != null;
    }

    private void addGroupToMap(Map m, VersionReference curRef, EffGroup eg) {
        //
        // Sanity checks
        //
        assert eg != null : "Effectivity group parameter passed in is null.";

        //
        // Method body
        //
        List curList = getListInMap(m, curRef);

        curList.add(eg);
    }

    /**
     * Keys of the source map are working references. Each is translated to its original, and the
     * groups are built from the working object's Effs.
     */
    private Map getEffGroupMaps(Map m) {
        Map usmToReturn = new HashMap();
        //
        // Sanity checks
        //
        assert m != null : "Source group helper map parameter passed in is null.";

        //
        // Method body
        //
        Iterator topIter = m.entrySet().iterator();
        while (topIter.hasNext()) {
            Entry curEntry = (Entry) topIter.next();
            VersionReference curOrigRef = (VersionReference) curEntry.getKey();
            VersionReference testRef = null;

            if (groupHelper.isWorkingTarget(curOrigRef)) {
                testRef = groupHelper.getOriginalReference(curOrigRef);

                assert testRef != null : "Original reference not found in lookup.";

            } else {
                testRef = curOrigRef;
            }
            // The working map is looked up with the working key, while testRef is the original the
            // new groups will target.
            List effGroupList = this.constructEffGroups((Map) groupHelper.mapWorking.get(curOrigRef), curEntry, testRef);
            this.addEffGroupsToResult(usmToReturn, testRef, effGroupList);
        }

        assert usmToReturn != null : "Map being returned is null.";

        return usmToReturn;
    }

    /**
     *
     * @param m
     * @param curEntry
     * @return The list "toReturn" is a list of EffGroup objects.
     */
    private List constructEffGroups(Map m, Map.Entry curEntry, VersionReference assignTargetRef) {

        //
        // Sanity Checks
        //
        assert m != null : "Effectivity lookup map parameter passed in is null.";
        assert curEntry != null : "Map entry parameter passed in is null.";
        assert assignTargetRef != null : "Target reassigment reference parameter passed in is null.";

        List toReturn = new ArrayList(8);
        //
        // The map holds lists of Eff objects keyed by effectivity group
        // key; the entry value is the set of group keys to build groups for.
        //
        Iterator listIter = ((Set) curEntry.getValue()).iterator();
        while (listIter.hasNext()) {
            Object curKey = listIter.next();
            List indivEffList = (List) m.get(curKey);

            if (indivEffList != null) {
                toReturn.add(this.constructEffGroup(indivEffList, assignTargetRef));
            }
        }
        assert toReturn != null : "List being returned is null.";

        return toReturn;
    }

    /**
     * This changes the target reference of the given Eff objects themselves. They are not copied,
     * so callers holding these Effs see the new target.
     */
    private EffGroup constructEffGroup(List indivEffList, VersionReference targetRef) {
        //
        // Sanity
        //
        assert indivEffList != null : "Effectivity list parameter passed in is null.";
        assert !indivEffList.isEmpty() : "Effectivity list parameter passed in is empty.";
        assert targetRef != null : "Target reassignment reference passed in is null.";

        try {
            for (int i = 0; i < indivEffList.size(); ++i) {
                Eff tempEff = (Eff) indivEffList.get(i);
                if (!targetRef.equals(tempEff.getTargetReference())) {
                    tempEff.setTargetReference(targetRef);
                }
            }
            EffGroup newGroup = new EffGroup((Eff[]) indivEffList.toArray(new Eff[indivEffList.size()]));
            return newGroup;
        } catch (WTPropertyVetoException e) {
            // A vetoed target change is rethrown unchecked, since the public getters declare no
            // checked exceptions.
            throw new WTRuntimeException(e);
        }
    }

    private void addEffGroupsToResult(Map m, VersionReference targetRef,
                                      List effGroupList) {
        //
        // Sanity checks
        //
        assert m != null : "Result map parameter passed in is null.";
        assert targetRef != null : "Target reference parameter passed in is null.";
        assert effGroupList != null : "Effectivity group list parameter passed in is null.";

        List curList = (List) m.get(targetRef);
        if (curList == null) {
            curList = new ArrayList(8);
            m.put(targetRef, curList);
        }
        // Appends, so groups from several sources for one original accumulate in one list.
        curList.addAll(effGroupList);
    }
}
