package wt.eff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.series.MultilevelSeries;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewManageable;

/**
 * This class stores common data structures used to store information during or
 * about the propagation process.
 * 
 */
class PropagationCache {

	/**
	 * Reverses VersionReferenceComparator, so getOrderedVersionReferences lists versions in the
	 * opposite order to that comparator.
	 */
	private static Comparator verRefComparator = Collections.reverseOrder((Comparator)new VersionReferenceComparator());
	

	/**
	 * Helper class for indexing the maps of current/appending/removing effectivity groups.
	 * The key is a combination of the target reference, the effectivity context
	 * reference and the effectivity class.
	 */
	static class GroupKey {
		/**
		 * All key fields are final and the hash is computed once in the constructor, so a key
		 * never changes its hash while it sits in a HashMap.
		 */
		private final WTReference targetReference;
		private final WTReference effContextReference;
		private final Class effClass;
		private final int hashCode;
		
		public WTReference getTargetReference() {
			return targetReference;
		}
		
		public WTReference getEffContextReference() {
			return effContextReference;
		}
		
		public Class getEffClass() {
			return effClass;
		}
		
		/**
		 * Any of the three parts may be null; a null part only equals another null part.
		 */
		public GroupKey(WTReference targetReference, WTReference effContextReference,
				Class effClass) {
			// The constructor treats a context reference with a null key the same as a null
			// context. Both kinds of key then hash and compare equal.
			this.targetReference = targetReference;
			//treat references without a key as null; better than complicating set/get code
			//with more null-checks for reference key
			this.effContextReference = (effContextReference == null ||
					effContextReference.getKey() == null) ? null : effContextReference;
			this.effClass = effClass;
			// The hash comes from the concatenated toString forms, with "<null>" standing in for
			// each missing part. equals compares the fields themselves.
			this.hashCode = (((this.targetReference != null) ? this.targetReference.toString() : "<null>") + //$NON-NLS-1$
				((this.effContextReference != null) ? this.effContextReference.toString() : "<null>") + //$NON-NLS-1$
				((this.effClass != null) ? this.effClass.toString() : "<null>")).hashCode(); //$NON-NLS-1$
		}
		
		public int hashCode() {
			return hashCode;
		}
		
		/**
		 * Two GroupKeys are equal when target, context and effectivity class all match, null
		 * matching null.
		 */
		public boolean equals(Object that) {
			if (that instanceof GroupKey) {
				GroupKey thatKey = (GroupKey)that;
				return areEqual(this.targetReference, thatKey.targetReference) 
					&& areEqual(this.effContextReference, thatKey.effContextReference) 
					&& areEqual(this.effClass, thatKey.effClass);
			} else {
				// Anything that is not a GroupKey falls back to identity equality, so it never
				// equals this key.
				return super.equals(that);
			}
		}

		/**
		 * This method compares two objects for equality. It also handles null values.
		 * 
		 * @param o1 First object to be compared.
		 * @param o2 Second object to be compared.
		 * @return True if both o1 and o2 are not null and are equal or both are null;
		 * otherwise false.
		 */
		private boolean areEqual(Object o1, Object o2) {
			// Null-safe equality: null equals only null, otherwise the first object's equals
			// decides.
			if (o1 != null) {
				return o1.equals(o2);
			}
			else {
				return o2 == null;
			}
		}
	}
	
	/**
	 * A helper class used for sorting versions. 
	 */
	static class VersionData {
		
		/**
		 * Holds a version reference together with its series, so the sort can work on the series
		 * without looking it up again for each comparison.
		 */
		private final VersionReference versionReference;
		
		private final MultilevelSeries series;
		
		public VersionData(VersionReference versionReference, 
				MultilevelSeries series) {
			this.versionReference = versionReference;
			this.series = series;
		}
		
		public VersionReference getVersionReference() {
			return versionReference;
		}
		
		public MultilevelSeries getSeries() {
			return series;
		}
	}
	
	/**
	 * This class represents a key for storing version references in the cache. 
	 * It consists of the following: 
	 * master reference, view, variation 1 and variation 2.
	 */
	static class VersionMasterAndViewKey {
		/**
		 * The series is stored on the key but takes no part in equals or hashCode. Keys that
		 * differ only by series are the same key.
		 */
		private final WTReference masterReference;
		private final WTReference viewReference;
		private final Variation1 variation1;
		private final Variation2 variation2;
		private final MultilevelSeries series;
		private final int hashCode;
		
		/**
		 * Constructor of the class.
		 * @param iterated - Iterated whose data will be extracted and used for constructing
		 * a key.
		 * @throws WTException if an error occurs.
		 */
		public VersionMasterAndViewKey(Iterated iterated) throws WTException {
			// The master reference is rebuilt from the master's object identifier, so keys from
			// different Iterated objects of one master compare by that identifier.
			this.masterReference = 
				ObjectReference.newObjectReference(iterated.getMasterReference().getKey());
			// Series is set only for Versioned objects; for other Iterated objects it stays null.
			if (iterated instanceof Versioned) {
				series = VersionControlHelper.getVersionIdentifier((Versioned)iterated).getSeries();
			} else {
				series = null;
			}
			
			// View and variations apply only to ViewManageable objects. For other objects all
			// three stay null, so every iteration of the master shares one key.
			if (iterated instanceof ViewManageable) {
				this.viewReference = ((ViewManageable)iterated).getView();
				this.variation1 = ((ViewManageable)iterated).getVariation1();
				this.variation2 = ((ViewManageable)iterated).getVariation2();
			} else {
				this.viewReference = null;
				this.variation1 = null;
				this.variation2 = null;
			}
			
			// The hash comes from the concatenated toString forms of master, view and both
			// variations, with "<null>" for missing parts. The series is left out, matching
			// equals.
			this.hashCode = (((this.masterReference != null) ? this.masterReference.toString() : "<null>") + //$NON-NLS-1$
				((this.viewReference != null) ? this.viewReference.toString() : "<null>") + //$NON-NLS-1$
				((this.variation1 != null) ? this.variation1.toString() : "<null>") + //$NON-NLS-1$
				((this.variation2 != null) ? this.variation2.toString() : "<null>")).hashCode(); //$NON-NLS-1$
		}
		
		public int hashCode() {
			return hashCode;
		}
		
		public MultilevelSeries getSeries() {
			return series;
		}
		
		/**
		 * Keys are equal when master, view, variation1 and variation2 all match, null matching
		 * null.
		 */
		public boolean equals(Object that) {
			if (that instanceof VersionMasterAndViewKey) {
				VersionMasterAndViewKey thatKey = (VersionMasterAndViewKey)that;
				return areEqual(this.masterReference, thatKey.masterReference)
					&& areEqual(this.viewReference, thatKey.viewReference)
					&& areEqual(this.variation1, thatKey.variation1)
					&& areEqual(this.variation2, thatKey.variation2);
			} else {
				// A non-key argument falls back to identity equality.
				return super.equals(that);
			}
		}
		
		/**
		 * This methods compares two objects for equality. This also handles for handling null
		 * cases.
		 * 
		 * @param o1 First object to be compared.
		 * @param o2 Second object to be compared.
		 * @return True if both o1 and o2 are not null and are equal or both are null;
		 * otherwise false.
		 */
		private boolean areEqual(Object o1, Object o2) {
			// Null-safe equality: null equals only null, otherwise the first object's equals
			// decides.
			if (o1 != null) {
				return o1.equals(o2);
			}
			else {
				return o2 == null;
			}
		}
		
		public String toString() {
			// Shows only the hash, so two unequal keys with the same hash look alike in logs.
			return "VersionMasterAndViewKey - " + hashCode();  //$NON-NLS-1$
		}
	}
	
	/**
	 * Map used for caching the children used for part propagation during effectivity recalculation.
	 * This map is indexed by the level of propagation.
	 * Each value is a map storing, for a given part reference, the set of the usage
	 * propagation references.
	 */
	private Map<Integer, WTKeyedHashMap> mapStructurePropagationChildren = 
		new HashMap<Integer, WTKeyedHashMap>();
	
	/**
	 * Map of caching the set of target references associated with the level of the
	 * structure. This map is used for storing the subset of propagation usages
	 * that have effectivity contexts (which in turn make them targets).
	 * 
	 */
	private Map<Integer, WTHashSet> mapTargetReferences = new HashMap<Integer, WTHashSet>();
	
	/** Map of storing the versions associated with master and view combinations.
	 * 
	 */
	private Map<VersionMasterAndViewKey, WTArrayList> mapMasterVersions = 
		new HashMap<VersionMasterAndViewKey, WTArrayList>();
	
	/** Map of storing which master and view combinations have ordered versions.
	 * 
	 */
	private Set<VersionMasterAndViewKey> setOrderedVersionViewKeys = 
		new HashSet<VersionMasterAndViewKey>();
	
	/**
	 * Map from version references to their master/variation1/variation2/view data
	 * key.  Used to support version sorting.
	 */
	private WTKeyedHashMap VersionViewKeysMap = new WTKeyedHashMap(10, 2);
	
	/** Map of caching the references to targets marked as sibling closed groups,
	 * indexed by the level of propagation.
	 */
	private Map<Integer, WTArrayList> assignmentsToSiblingClosedGroupsMap = 
		new HashMap<Integer, WTArrayList>();
	
	/** Map of storing the versions associated with parent references.
	 * 
	 */
	private WTKeyedHashMap mapChildVersions = new WTKeyedHashMap(10, 3);
	
	/** Map of storing the versions associated with child references.
	 * 
	 */
	private WTKeyedHashMap mapParentVersions = new WTKeyedHashMap(10, 3);

	/** Map of storing the mapping between version references and master references.
	 * 
	 */
	private WTKeyedHashMap versiontoMasterMap = new WTKeyedHashMap(10, 3);
	
	
	/** Set of storing the list of targets to be propagated
	 */
	private WTHashSet setTargetReferences = new WTHashSet(10, 3);
	
	/**
	 * Cached current pre-propagation effectivity groups, indexed by group key.
	 */
	private Map<GroupKey, EffGroup> mapCurrentGroupsByKey = new HashMap<GroupKey, EffGroup>();
	
	/**
	 * Cached current pre-propagation effectivity groups, indexed by target reference.
	 */
	private WTKeyedHashMap mapCurrentGroupsByRef = new WTKeyedHashMap(10, 3);
	
	/**
	 * Cached pre-propagation appending effectivity groups, indexed by group key.
	 */
	private Map<GroupKey, EffGroup> mapAppendingGroupsByKey = new HashMap<GroupKey, EffGroup>();
	
	/**
	 * Cached pre-propagation appending effectivity groups, indexed by target reference.
	 */
	private WTKeyedHashMap mapAppendingGroupsByRef = new WTKeyedHashMap(10, 3);
	
	/**
	 * Cached pre-propagation removing effectivity groups, indexed by group key.
	 */
	private Map<GroupKey, EffGroup> mapRemovingGroupsByKey = new HashMap<GroupKey, EffGroup>();
	
	/**
	 * Cached pre-propagation removing effectivity groups indexed by target reference.
	 */
	private WTKeyedHashMap mapRemovingGroupsByRef = new WTKeyedHashMap(10, 3);
	
	/**
	 * Add a usage reference for a part propagated at the given level. This will be
	 * later retrieved when recalculating effectivity at that level.
	 */
	public void addPropagationPartUsage(int level, WTReference partRef, WTReference usageRef) {
		// Levels start at 1; each level gets its own map of part reference to usage references,
		// created on first use.
		assert (level > 0);
		assert (partRef != null);
		assert (usageRef != null);
		Integer levelKey = new Integer(level);
		WTKeyedHashMap mapPartRefs = mapStructurePropagationChildren.get(levelKey);
		if (mapPartRefs == null) {
			mapPartRefs = new WTKeyedHashMap(10, 3);
			mapStructurePropagationChildren.put(levelKey, mapPartRefs);
		}
		WTHashSet usageRefs = (WTHashSet)mapPartRefs.get(partRef);
		if (usageRefs == null) {
			usageRefs = new WTHashSet(10, 3);
			mapPartRefs.put(partRef, usageRefs);
		}
		// The set would ignore a duplicate anyway; this check only skips the add call.
		if (!usageRefs.contains(usageRef)) {
			usageRefs.add(usageRef);
		}
	}
	
	/**
	 * Get the usages for the part reference and level.
	 */
	public WTSet getPartPropagationUsages(int level, WTReference partRef) {
		// Levels start at 1.
		assert (level > 0);
		assert (partRef != null);
		WTSet result = new WTHashSet(10, 3);
		Integer levelKey = new Integer(level);
		WTKeyedHashMap mapPartRefs = mapStructurePropagationChildren.get(levelKey);
		if (mapPartRefs == null) {
			// An unseen level gives a fresh empty set; a known level with an unseen part gives the
			// shared EMPTY_SET.
			return result;
		}
		WTSet usages = (WTSet)mapPartRefs.get(partRef);
		if (usages == null) {
			result = CollectionsHelper.EMPTY_SET;
		} else {
			// The result wraps the cached set unmodifiably, so callers cannot add usages through
			// it.
			result = CollectionsHelper.unmodifiableWTSet(usages);
		}
		return result;
	}
	/**
	 * This method adds the objects of interest, i.e., object with effectivity contexts
	 * associated.
	 * @param level - Level of recursive propagation.
	 * @param ref - Reference to the object with effectivity contexts associated.
	 */
	public void addToTargetReferencesMap(int level, WTReference ref) {
		// Sets are created on first use per level; adding the same reference twice keeps one
		// entry.
		Integer levelKey = new Integer(level);
		WTHashSet valueSet = mapTargetReferences.get(levelKey);
		if(valueSet == null) {
			valueSet = new WTHashSet(10,3);
			mapTargetReferences.put(levelKey, valueSet);
		}
		valueSet.add(ref);
	}
	/**
	 * This method adds the objects of interest, i.e., object with effectivity contexts
	 * associated.
	 * @param level - Level of recursive propagation.
	 * @param refs - References to the objects with effectivity contexts associated.
	 */
	public void addToTargetReferencesMap(int level, Collection<WTReference> refs) {
		// Same as the single-reference overload, for many references at once.
		Integer levelKey = new Integer(level);
		WTHashSet valueSet = mapTargetReferences.get(levelKey);
		if(valueSet == null) {
			valueSet = new WTHashSet(10,3);
			mapTargetReferences.put(levelKey, valueSet);
		}
		valueSet.addAll(refs);
	}
	/**
	 * This method retrieves the references to the objects with effectivity contexts
	 * at a given level of propagation.  
	 * @param level - Level associated with the set of data. 
	 * @return Set of references to the objects with effectivity contexts associated.
	 */
	public WTSet getTargetReferences(int level) {
		// A level with no targets gives a new empty set, which is not stored. A known level gives
		// the cached set itself, and changes to it affect the cache.
		assert (level > 0);
		Integer levelKey = new Integer(level);
		WTHashSet targetRefs = mapTargetReferences.get(levelKey);
		if (targetRefs == null) {
			targetRefs = new WTHashSet(); 
		}
		return targetRefs;
	}
	
	/**
	 * This method caches references to the objects with effectivity context regardless
	 * of the levels.
	 * @param refs List of objects to be cached.
	 */
	public void addToTargetReferenceList(WTCollection refs) {
		// Targets collected here are not split by level; releaseObjectsForGC(2) clears them.
		assert (refs != null);
		setTargetReferences.addAll(refs);
	}
	
	/**
	 * Check if the current effectivity groups for the target have been cached before.
	 * 
	 * @param targetRef Reference to the object for which the check is made.
	 * @return True if current groups have already been loaded; false otherwise.
	 */
	public boolean isCurrentEffGroupsLoaded(WTReference targetRef) {
		assert (targetRef != null);
		// Targets must be EffRecordable. Only current groups are checked here, not appending or
		// removing ones.
		assert (EffRecordable.class.isAssignableFrom(targetRef.getReferencedClass()));
		
    WTKeyedMap mapGroupsByRef = mapCurrentGroupsByRef;
     
		return mapGroupsByRef.containsKey(targetRef);
	}
	
	/**
	 * Cache an effectivity group in the map of current effectivity groups. Use the group key
	 * also in the map of current groups for later retrieving the group based on this key. 
	 * 
	 * @param group Effectivity group to be added.
	 */
	public void addCurrentEffGroup(EffGroup group) {
		assert (group != null);
    // The group key (target, context, type) is used as the map key. A later group with the same
    // key replaces the earlier one in the by-key map.
    GroupKey groupKey = getGroupKey(group);
    mapCurrentGroupsByKey.put(groupKey, group);
    
    // The by-target index keeps a HashSet of groups per target, so adding the same group object
    // twice leaves one entry.
    HashSet groupVec = (HashSet)mapCurrentGroupsByRef.get(group.getTargetReference());
    if (groupVec == null) {
    	groupVec = new HashSet();
    	mapCurrentGroupsByRef.put(group.getTargetReference(), groupVec);
    }
    
    groupVec.add(group);
	}
	
	/**
	 * Add all the effectivity groups in the map of current effectivity groups.
	 * 
	 * @param groups Effectivity group to be added.
	 */
	public void addCurrentEffGroups(Map<WTReference, Collection<EffGroup>> groups) {
		assert (groups != null);
		// Map keys are ignored; each group is indexed by its own target reference.
		Iterator iterator = groups.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Collection<EffGroup> thisCollection = (Collection<EffGroup>)entry.getValue();
			for (Iterator iter = thisCollection.iterator(); iter.hasNext();) {
				addCurrentEffGroup((EffGroup) iter.next());
			}
		}
	}
	/**
	 * Get a current effectivity group given the effectivity context reference and
	 * effectivity class. The target reference is necessary to properly identify the group.
	 * <p>
	 * 
	 * @param targetRef Reference of the target whose effectivity is recalculated.
	 * @param effContextRef Reference of the effectivity context for the target; may be null.
	 * @param effClass Effectivity class of the group.
	 * @return An effectivity group matching the key, or null if no such group is cached.
	 */
	public EffGroup getCurrentEffGroup(WTReference targetRef,
			WTReference effContextRef, Class effClass) {
		assert (targetRef != null);
		assert (EffRecordable.class.isAssignableFrom(targetRef.getReferencedClass()));
    //note the actual effGroup could be null
    assert(effClass != null);
    // Builds the key the same way as getGroupKey, so a keyless context finds groups stored with a
    // null context.
    GroupKey groupKey = new GroupKey(targetRef, effContextRef, effClass);
    EffGroup group = mapCurrentGroupsByKey.get(groupKey);
    return group;
	}
	
	/**
	 * Get all current effectivity groups for the target. The target is the object which 
	 * is recalculated in the overall recursive recalculation process. The map is indexed
	 * by the target reference.
	 * 
	 * @param targetRef Reference of the target object.
	 * @return Set of groups for the target.
	 */
	public Set<EffGroup> getCurrentEffGroups(WTReference targetRef) {
		assert(targetRef != null);
		assert(EffRecordable.class.isAssignableFrom(targetRef.getReferencedClass()));
    // Returns the cached set itself when present, so changes to it affect the cache. An unknown
    // target gives an immutable empty set.
    Set<EffGroup> myResult = (HashSet)mapCurrentGroupsByRef.get(targetRef);
    if (myResult == null) {
    	myResult = Collections.emptySet();
    }
    return myResult;
	}
	
	/**
	 * get all current Effgroups mapped by targetRef
	 * 
	 * @return WTKeyedMap< targetRef , Set of EffGroup >
	 */
	public WTKeyedMap getCurrentEffGroups() {
		// Returns the live map, not a copy; clearing it with releaseObjectsForGC(4) replaces it,
		// and a map taken earlier keeps the old contents.
		return mapCurrentGroupsByRef;
	}
	
	/**
	 * Add a new appending effectivity group to the map of groups indexed by key
	 * as well as the one indexed by target reference. The latter is a convenience
	 * for navigating the map later on.
	 * 
	 * @param group New effectivity group to be added.
	 */
	public void addAppendingEffGroup(EffGroup group) {
		assert (group != null);
    // Unlike the HashSet used for current groups, the by-target index here is a list, so adding
    // the same group twice lists it twice.
    GroupKey groupKey = getGroupKey(group);
    
    mapAppendingGroupsByKey.put(groupKey, group);
    
    ArrayList mapEffs = (ArrayList)mapAppendingGroupsByRef.get(group.getTargetReference());
    if (mapEffs == null) {
    	mapEffs = new ArrayList();
    	mapAppendingGroupsByRef.put(group.getTargetReference(), mapEffs);
    }
    
    mapEffs.add(group);
	}
	
	/**
	 * Get the appending effectivity groups map.
	 * @return Unmodifiable map of target references to lists of appending EffGroup objects.
	 */
	public WTKeyedMap getAppendingEffGroups() {
		// The wrapper stops changes to the map, but the lists inside it are the cached ones.
		return CollectionsHelper.unmodifiableWTKeyedMap(mapAppendingGroupsByRef);
	}
	
	/**
	 * This retrieves on the basis of target ref a list holding EffGroup objects
	 */
	public List<EffGroup> getAppendingEffGroups(WTReference targetRef) {		
    //get the effGroups for particular target
    List<EffGroup> myResult = (List)mapAppendingGroupsByRef.get(targetRef);
    
    // Unknown targets give an immutable empty list instead of null.
    if (myResult != null) {
    	myResult = Collections.unmodifiableList(myResult);
    } else {
    	myResult = Collections.emptyList();
    }
    return myResult;
	}
	
	/**
	 * Get an appending effectivity group. 
	 * 
	 * @param targetRef Reference of the target object; must be EffRecordable.
	 * @param effContextRef Reference of the effectivity context for which the group should
	 * be added; may be null.
	 * @param effClass Class of the effectivity group; e.g., ApprovalEff.
	 * @return The existing appending group.
	 */
	public EffGroup getAppendingEffGroup(WTReference targetRef,
			WTReference effContextRef, Class effClass) {
		assert (targetRef != null);
		assert (EffRecordable.class.isAssignableFrom(targetRef.getReferencedClass()));
		assert(effClass != null);
		// Returns null when no appending group is cached for the key.
		GroupKey groupKey = new GroupKey(targetRef, effContextRef, effClass);
		EffGroup myResult = mapAppendingGroupsByKey.get( groupKey );
		return myResult;
	}
	
	/**
	 * Add a removing effectivity group to the map of removing effectivity groups.
	 * 
	 * @param group Removing effectivity group to be added.
	 */
	public void addRemovingEffGroup(EffGroup group) {
		assert (group != null);
    // The by-target index is a list, so adding the same group twice lists it twice; the by-key map
    // keeps only the last group per key.
    GroupKey groupKey = getGroupKey(group);
    mapRemovingGroupsByKey.put(groupKey, group);
    
    ArrayList mapEffs = (ArrayList)mapRemovingGroupsByRef.get(group.getTargetReference());
    if (mapEffs == null) {
    	mapEffs = new ArrayList();
    	mapRemovingGroupsByRef.put(group.getTargetReference(), mapEffs);
    }
    
    mapEffs.add(group);
	}
	
	/**
	 * Get all the removing effectivity groups stored for a given target.
	 * 
	 * @param targetRef Reference of the target.
	 * @return The list of removing effectivity groups associated with the target.
	 */
	public List<EffGroup> getRemovingEffGroups(WTReference targetRef) {
		assert (targetRef != null);
		assert (EffRecordable.class.isAssignableFrom(targetRef.getReferencedClass()));
		// Targets must be EffRecordable; unknown targets give an immutable empty list.
		List<EffGroup> myResult = (ArrayList)mapRemovingGroupsByRef.get(targetRef);
		if (myResult != null) {
			myResult = Collections.unmodifiableList(myResult);
		} else {
			myResult = Collections.emptyList();
		}
		return myResult;
	}
	
	/**
	 * Get the removing effectivity group given its key.
	 * 
	 * @param targetRef Reference of the target object; must be EffRecordable.
	 * @param effContextRef Reference of the effectivity context for which the group should
	 * be added; may be null.
	 * @param effClass Class of the effectivity group; e.g., ApprovalEff.
	 * @return The existing removing effectivity group.
	 */
	public EffGroup getRemovingEffGroup(WTReference targetRef,
			WTReference effContextRef, Class effClass) {
		assert (targetRef != null);
		assert (EffRecordable.class.isAssignableFrom(targetRef.getReferencedClass()));
		assert(effClass != null);
    // Returns null when no removing group is cached for the key.
    GroupKey groupKey = new GroupKey(targetRef, effContextRef, effClass);
    EffGroup myResult = mapRemovingGroupsByKey.get( groupKey );
		return myResult;
	}
	
	/**
	 * Get the removing effectivity group map.
	 * @return Removing effectivity group map.
	 */
	public WTKeyedMap getRemovingEffGroups() {
	  // The wrapper stops changes to the map, but the lists inside it are the cached ones.
	  return CollectionsHelper.unmodifiableWTKeyedMap(mapRemovingGroupsByRef);
	}
	
	/**
	 * Add a new version reference, for a given master and view pair, to the cached
	 * versions map.
	 * @param iterated - Iterated with the reference to be obtained and used in the key
	 * computation.
	 * @param versionRef - Reference of the version.
	 */
	public void addVersionReference(Iterated iterated, VersionReference versionRef) {
		assert (iterated != null);
		assert (versionRef != null);
		assert (Versioned.class.isAssignableFrom(versionRef.getReferencedClass()));
		// The first call for a version reference builds the key from the Iterated and remembers
		// it. Later calls reuse the stored key whatever Iterated is passed.
		VersionMasterAndViewKey key = getVersionMasterAndViewKey(iterated, versionRef);
		if (key == null) {
			return;
		}
		
		WTArrayList vec = mapMasterVersions.get(key);
		if (vec == null) {
			vec = new WTArrayList(10, 2);
			mapMasterVersions.put(key, vec);
		}
		// Lists allow duplicates, so adding the same version twice for a key stores it twice.
		vec.add(versionRef);
	}
	
	/**
	 * Get the cached versions map.
	 * @return Map of master/views paired with versions.
	 */
	public Map<VersionMasterAndViewKey, WTArrayList> getMapMasterVersions() {
		// Returns the live map; setMapMasterVersions replaces it outright.
		return mapMasterVersions;
	}
	
	/**
	 * Set the cached versions map.
	 * @param mapMasterVersions Map of master/views paired with versions.
	 */
	public void setMapMasterVersions(Map<VersionMasterAndViewKey, WTArrayList> mapMasterVersions) {
		this.mapMasterVersions = mapMasterVersions;
	}
	
	/**
	 * Get the ordered list of versions for a given version and its master-view pair.
	 * @param versionRef - Reference of the version.
	 * @return List of versions for the given version and its master-view pair.
	 * @throws WTException if an error occurs.
	 */
	public List<VersionReference> getOrderedVersionReferences(VersionReference versionRef) throws WTException {
		// The key is found only through a version reference earlier passed to addVersionReference.
		// Otherwise key is null and the lookup below uses a null key.
		VersionMasterAndViewKey key = getVersionMasterAndViewKey(versionRef);
		ArrayList<VersionData> orderedList = buildVersionDataList(versionRef, key);
		
		if (orderedList != null) {
			// sort the version data objects only if not previously done
			if (!setOrderedVersionViewKeys.contains(key)) {
				Collections.sort(orderedList, verRefComparator);
				mapMasterVersions.put(key, convertToVersionRefs(orderedList));
				setOrderedVersionViewKeys.add(key);
			}
			// Returns an unmodifiable list built fresh from the version data list.
			return Collections.unmodifiableList(convertToVersionRefs(orderedList));
		} else {
			// Versions with no cached list give an immutable empty list.
			return Collections.EMPTY_LIST;
		}
	}
	
	/**
	 * Get the cached set of master-view keys whose versions have been ordered.
	 * @return Set of keys with ordered versions.
	 */
	public Set<VersionMasterAndViewKey> getSetOrderedVersionViewKeys() {
		// Returns the live set; setSetOrderedVersionViewKeys replaces it outright.
		return setOrderedVersionViewKeys;
	}
	
	/**
	 * Set the cached set of master-view keys whose versions have been ordered.
	 * @param setOrderedVersionViewKeys Set of keys with ordered versions.
	 */
	public void setSetOrderedVersionViewKeys(Set<VersionMasterAndViewKey> setOrderedVersionViewKeys) {
		this.setOrderedVersionViewKeys = setOrderedVersionViewKeys;
	}
	
	/**
	 * This method retrieves the versions for a given version and master-view pair
	 * and build a list of version data objects.
	 * @param versionRef - Reference of the version.
	 * @param key - Key representing the master-view pair.
	 * @return List of version data objects, or null if no versions are cached for the key.
	 */
	private ArrayList<VersionData> buildVersionDataList(VersionReference versionRef, VersionMasterAndViewKey key) {
		// Returns null rather than an empty list so the caller can tell that no versions were
		// cached for the key.
		WTArrayList vec = mapMasterVersions.get(key);
		if (vec == null) {
			return null;
		}
		ArrayList<VersionData> result = new ArrayList<VersionData>();
		for (Iterator versionRefIter = vec.referenceIterator(); versionRefIter.hasNext();) {
			VersionReference listedVersionRef = (VersionReference) versionRefIter.next();
			// Each version's series comes from the key stored for that version, which holds it;
			// the shared master/view key is not used for this.
			VersionMasterAndViewKey listedVersionKey = getVersionMasterAndViewKey(listedVersionRef);
			result.add(new VersionData(listedVersionRef, listedVersionKey.getSeries()));
		}
		return result;
	}
	
	/**
	 * This method converts and builds the list of version data objects into a list of
	 * version references.
	 * @param versionDataList - List of version data objects.
	 * @return A list of version references.
	 */
	private WTArrayList convertToVersionRefs(ArrayList<VersionData> versionDataList) {
		// Keeps the order of the version data list.
		WTArrayList result = new WTArrayList(100, 2);
		for (VersionData data : versionDataList) {
			result.add(data.getVersionReference());
		}
		return result;
	}
	
	/**
	 * Build an identifier for the current group, used for caching groups later on.
	 * @param group Effectivity group whose identifier is built.
	 * @return Key built from the group's target reference, effectivity context
	 * reference and type.
	 */
	
	private GroupKey getGroupKey(EffGroup group) {
		assert (group != null);
		// The group's type serves as the effectivity class in the key, matching how the getters
		// build their keys.
		GroupKey key = new GroupKey(group.getTargetReference(), 
                    group.getEffContextReference(), group.getType());
		return key;
	}

	/**
	 * Get the composite key of the given iterated and version reference pair.
	 * @param iterated - Iterated to be used in constructing the key.
	 * @param versionRef - Version reference to be used in constructing the key.
	 * @return Key for the given iterated and version reference pair.
	 */
	private VersionMasterAndViewKey getVersionMasterAndViewKey(Iterated iterated, VersionReference versionRef) {
		assert (iterated != null);
		
		try {
			// Returns the stored key when there is one; a new key is built and stored only the
			// first time.
			VersionMasterAndViewKey key = getVersionMasterAndViewKey(versionRef);
			if (key == null) {
				key = new VersionMasterAndViewKey(iterated);
				VersionViewKeysMap.put(versionRef, key);
			}
			return key;	
		} catch (WTException e) {
			e.printStackTrace();
		} 
		// Returns null when building the key throws WTException.
		return null;
	}
	
	/**
	 * Get the composite key of the given version reference.
	 * @param versionRef - Version reference to be used in getting the key.
	 * @return Key for the given version reference.
	 */
	private VersionMasterAndViewKey getVersionMasterAndViewKey(VersionReference versionRef) {
		// Returns null for a version reference never registered through addVersionReference.
		return (VersionMasterAndViewKey)VersionViewKeysMap.get(versionRef);
	}
	
	/**
	 * Mark the target as a result of assignment as a closed group.
	 * @param level - Current level of recursive propagation where the
	 * target was assigned.
	 * @param target - Target to be cached.
	 */
	public void markSiblingClosedTargets(int level, WTReference target) {
		// Targets must be EffRecordable and levels start at 1.
		assert target != null; 
		assert (EffRecordable.class.isAssignableFrom(target.getReferencedClass()));
		assert level > 0;
		
		Integer levelKey = new Integer(level);
		// Each level keeps a list, so marking the same target twice lists it twice.
		WTArrayList levelTargets = assignmentsToSiblingClosedGroupsMap.get(levelKey);
		if (levelTargets == null) {
			levelTargets = new WTArrayList(10, 3);
			assignmentsToSiblingClosedGroupsMap.put(levelKey, levelTargets);
		}
		levelTargets.add(target);
	}
	
	/**
	 * Get all assignments as targets of siblings to the current propagation usage which
	 * are closed groups.
	 * @param level - Current level of recursive propagation.
	 * @return Vector of targets cached for the current level.
	 */
	public WTCollection getSiblingClosedGroupTargets(int level) {
		assert level > 0;
		
		Integer levelKey = new Integer(level);
		WTArrayList levelTargets = assignmentsToSiblingClosedGroupsMap.get(levelKey);
		if (levelTargets != null) {
			// Callers get an unmodifiable list; a level with no marks gives the shared empty list.
			return CollectionsHelper.unmodifiableWTList(levelTargets);
		} else {
			return CollectionsHelper.EMPTY_LIST;
		}
	}
	
	/**
	 * Add the children reference data for the given parent reference.
	 * @param parentRef - Parent reference.
	 * @param childRef - Child reference.
	 */
	public void addChildVersion(WTReference parentRef, WTReference childRef) {
		assert (parentRef != null);
		assert (childRef != null);
		// Parent entries are created on first use; a child added twice is stored once.
		WTHashSet childRefSet = (WTHashSet)mapChildVersions.get(parentRef);
		if (childRefSet == null) {
			childRefSet = new WTHashSet(10, 3);
			mapChildVersions.put(parentRef, childRefSet);
		}
		childRefSet.add(childRef);
	}
	/**
	 * Add an empty entry for the children references for the given parent reference.
	 * @param parentRef - Parent reference.
	 */
	public void addEmptyChild(WTReference parentRef) {
		// Stores an empty set so that hasCachedChildren reports the parent as done even when it
		// has no children.
		WTHashSet childRefSet = (WTHashSet)mapChildVersions.get(parentRef);
		if (childRefSet == null) {
			childRefSet = new WTHashSet(10, 3);
			mapChildVersions.put(parentRef, childRefSet);
		}
	}
	/**
	 * Check to see if references to children or no children are already cached 
	 * for the given parent.
	 * @param parentRef - Parent reference.
	 * @return True if references to children or no children are already cached;
	 *  false otherwise.
	 */
	public boolean hasCachedChildren(WTReference parentRef) {
		// True both for parents with children and for parents recorded through addEmptyChild.
		return mapChildVersions.containsKey(parentRef);
	}
	/**
	 * Cached references to parents of versions that have children associated.
	 * @return Set of parent references.
	 */
	public WTSet getAllParents() {
		// Includes parents recorded with no children.
		return mapChildVersions.wtKeySet();
	}
	/**
	 * Get the children reference data for the given parent reference.
	 * @param parentRef - Parent reference.
	 * @return List of children references, if any; empty list of no references are cached.
	 */
	public WTSet getChildren(WTReference parentRef) {
		assert (parentRef != null);
		// Parents not seen before give the shared empty set.
		WTHashSet childRefSet = (WTHashSet)mapChildVersions.get(parentRef);
		if (childRefSet != null) {
			return CollectionsHelper.unmodifiableWTSet(childRefSet);
		} else {
			return CollectionsHelper.EMPTY_SET;
		}
	}
	
	/**
	 * Add the parent reference data for the given child reference.
	 * @param childRef - Child reference.
	 * @param parentRef - Parent reference.
	 */
	public void addParentVersion(WTReference childRef, WTReference parentRef) {
		assert (parentRef != null);
		assert (childRef != null);
		// Child entries are created on first use; a parent added twice is stored once.
		WTHashSet parentRefSet = (WTHashSet)mapParentVersions.get(childRef);
		if (parentRefSet == null) {
			parentRefSet = new WTHashSet(10, 3);
			mapParentVersions.put(childRef, parentRefSet);
		}
		parentRefSet.add(parentRef);
	}
	/**
	 * Add a version reference and its master reference to the version-master map.
	 * @param versionRef - Version reference.
	 * @param masterRef - Master reference.
	 */
	public void addtoVersion_MasterMap(WTReference versionRef, WTReference masterRef) {
		// A later call for the same version replaces its master.
		versiontoMasterMap.put(versionRef, masterRef);
	}
	
	/**
	 * Get the master reference for the given version reference.
	 * @param versionRef - Version reference.
	 * @return Master reference for the given version reference.
	 */
	public WTReference getMaster(WTReference versionRef){
		return (WTReference)versiontoMasterMap.get(versionRef);
	}
	
	/**
	 * Get a set of master references from the cached version-master map.
	 * @return Set of master references from the cached version-master map.
	 */
	public WTHashSet getAllMastersForRecursivePropagation(){
		// Builds a new set each call, so several versions with one master give that master once.
		return (new WTHashSet(versiontoMasterMap.values()));
	}
	
	/**
	 * Get a set of version references from the cached version-master map.
	 * @return Set of version references.
	 */
	public WTHashSet getAllVersionsForRecursivePropagation(){
		// Builds a new set each call; changes to it do not reach the cache.
		return (new WTHashSet(versiontoMasterMap.keySet()));
	}
	
	/**
	 * Add the version-master map to the version-master cache.
	 * @param versionTOMasterVector Version-master map.
	 */
	public void addtoVersion_MasterMap(Map versionTOMasterVector){
		// Entries in the given map replace existing entries for the same version references.
		versiontoMasterMap.putAll(versionTOMasterVector);
	}
	
	/**
	 * Add an empty entry for the parent references for the given child reference.
	 * @param childRef - Child reference.
	 */
	public void addEmptyParent(WTReference childRef) {
		// Stores an empty set so that hasCachedParents reports the child as done even when
		// it has no parents.
		WTHashSet parentRefSet = (WTHashSet)mapParentVersions.get(childRef);
		if (parentRefSet == null) {
			mapParentVersions.put(childRef, new WTHashSet(10, 3));
		}
	}
	/**
	 * Check to see if references to parent or no parent are already cached 
	 * for the given child.
	 * @param childRef - Child reference.
	 * @return True if references to parent or no parent are already cached;
	 *  false otherwise.
	 */
	public boolean hasCachedParents(WTReference childRef) {
		// True both for children with parents and for children recorded through addEmptyParent.
		return mapParentVersions.containsKey(childRef);
	}

	/**
	 * Get all parent references cached for the given version or master reference.
	 * A version reference is resolved to its master first.
	 * @param ref - Version or master reference.
	 * @return Set of parent references
	 */
	public WTSet getParents(WTReference ref) {
		// Parents are looked up by master. A version is first mapped to its master through the
		// version-master map; other reference types leave the key null.
		WTReference effectiveRef = null;
		if(Versioned.class.isAssignableFrom(ref.getReferencedClass())) {
			effectiveRef = (WTReference)versiontoMasterMap.get(ref);
		} else if(Mastered.class.isAssignableFrom(ref.getReferencedClass())){
			effectiveRef = ref;
		}
		WTSet parentRefSet = (WTSet)mapParentVersions.get(effectiveRef);
		if (parentRefSet != null) {
			return CollectionsHelper.unmodifiableWTSet(parentRefSet);
		} else {
			return CollectionsHelper.EMPTY_SET;
		}
	}
	
	/**
	 * Release the collection or map data for the given collection type.
	 * @param collectionType - Type of collection to be released.
	 */
	public void releaseObjectsForGC(int collectionType) {
		// Each code clears one group of caches: SIBLING_BATCH_PROCESSED clears targets and version
		// ordering data, STRUCTURAL_BATCH_PROCESSED structure usages, RECURSIVE_SIBLING_COMPLETED
		// parent/child and version-master data, CALCULATE_EFFGROUP_COMPLETED all effectivity
		// groups. Any other value changes nothing.
		if (collectionType == PropagationHandler.SIBLING_BATCH_PROCESSED) {
			setTargetReferences = new WTHashSet(10, 3);
			mapMasterVersions = new HashMap<VersionMasterAndViewKey, WTArrayList>();
			setOrderedVersionViewKeys = new HashSet<VersionMasterAndViewKey>();
			// The per-version keys are cleared together with the master/version lists and the
			// ordered set, so no stored key is left without its list.
			VersionViewKeysMap = new WTKeyedHashMap(10, 2);
		} else if (collectionType == PropagationHandler.STRUCTURAL_BATCH_PROCESSED) {
			mapStructurePropagationChildren = new HashMap<Integer, WTKeyedHashMap>();
		} else if (collectionType == PropagationHandler.RECURSIVE_SIBLING_COMPLETED) {
			mapChildVersions = new WTKeyedHashMap(10, 3);
			mapParentVersions = new WTKeyedHashMap(10, 3);
			versiontoMasterMap = new WTKeyedHashMap(10, 3);
		} else if (collectionType == PropagationHandler.CALCULATE_EFFGROUP_COMPLETED) {
			// Cache of current effectivity groups.
			mapCurrentGroupsByKey = new HashMap<GroupKey, EffGroup>();
	    // Each key map is cleared together with its by-target map, so the two indexes of a group
	    // kind stay in step.
	    mapCurrentGroupsByRef = new WTKeyedHashMap(10, 3);
	    
	    // Cache of appending effectivity groups.
			mapAppendingGroupsByKey = new HashMap<GroupKey, EffGroup>();
	    mapAppendingGroupsByRef = new WTKeyedHashMap(10, 3);
	    
	    // Cache of removing effectivity groups.
			mapRemovingGroupsByKey = new HashMap<GroupKey, EffGroup>();
	    mapRemovingGroupsByRef = new WTKeyedHashMap(10, 3);
		}
	}

  /**
   * Add the given children references for the given parent reference.
   * @param parentRef - Parent reference.
   * @param childRefs - Child references.
   */
  public void addChildVersion(WTReference parentRef, WTCollection childRefs) {
    // Same as the single-child overload; the parent entry is created even when childRefs is empty,
    // so hasCachedChildren then reports the parent.
    assert (parentRef != null);
    assert (childRefs != null);
    WTHashSet childRefSet = (WTHashSet)mapChildVersions.get(parentRef);
    if (childRefSet == null) {
      childRefSet = new WTHashSet(10, 3);
      mapChildVersions.put(parentRef, childRefSet);
    }
    childRefSet.addAll(childRefs);
  }
}
