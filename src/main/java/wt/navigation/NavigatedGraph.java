package wt.navigation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.structure.EPMDependencyLink;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.filter.FilteredStatus;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathToOccurrence;
import wt.occurrence.UsesOccurrence;
import wt.occurrence.UsesOccurrenceForeignKey;
import wt.occurrence.UsesOccurrenceReference;
import wt.part.PartPathOccurrence;
import wt.part.PartUsesOccurrence;
import wt.part.RTPartPathOccurrence;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.series.HarvardSeries;
import wt.type.Typed;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.vc.IterationIdentifier;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.OneOffVersionIdentifier;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class NavigatedGraph implements NavigationUnit {
	private Persistable parent;
	private Persistable child;
	
	private Map<Object, Set<Object>> parents; 
	private Map<Object, Set<Object>> children; 
	
	private Set<Object> nodes;
	private Map<Object, FilteredStatus> states;
	private Map<Object, FilteredStatus> ostates;
	private Map<Object, FilteredStatusDetails> details;
	private Map<Object, Set<NavigationTag>> tags;
	private Map<Object, Set<NavigationTag>> otags;
	
	private static FilteredStatus defaultStatus = FilteredStatus.NOT_FILTERED;
	
	private static final Logger log = LogR.getLogger(NavigatedGraph.class.getName());
	private LWFilteredObjects lwFiltered;
	
   private boolean hasClonedPaths ; 
	/**
	 * Creates a NavigationUnit graph.
	 * 
	 * @param parent the start node of the graph.
	 * @param child the end node of the graph.
	 * @param children the nodes of the graph with the Map key is the parent object.
	 * and the Map value is the children Collection.
	 * @param states an optional initial FilteredStatus.
	 * The FilteredStatus is applied only to objects that are nodes of the graph; other entries are ignored.
	 * 
	 * @param details an optional initial map of FilteredStatusDetails associated with each object.
	 * @param tags an optional initial map of NavigationTags for each object; empty tag sets are ignored.
	 */
	public NavigatedGraph(Persistable parent, Persistable child, 
		Map<Object, Set<Object>> children, Map<Object, FilteredStatus> states, Map<Object, FilteredStatusDetails> details, Map<Object, Set<NavigationTag>> tags)  {
		this(parent, child, children);
		// The extra maps are copied only for objects that are nodes of the graph, so stale entries
		// for other objects are dropped.
		if (details != null || states != null || tags != null) {
			//sync states and tags with nodes
			for (Object nd : nodes) {
				if (states != null) {
					FilteredStatus fs = states.get(nd);
					if (fs != null) {
						this.states.put(nd, fs);
					}
				}
				if (details != null) {
					FilteredStatusDetails d = details.get(nd);
					if (d != null) {
						this.details.put(nd, d);
					}
				}
				if (tags != null) {
					Set<NavigationTag> ts = tags.get(nd);
					// Empty tag sets are not stored, so hasTags and getUpdatedTags treat an absent
					// and an empty set alike.
					if (ts != null && !ts.isEmpty()) {
						this.tags.put(nd, ts);
					}
				}
			}
		}
	}
	
	public NavigatedGraph() {
		
	}
	/**
	 * Creates a NavigationUnit graph.
	 * 
	 * @param parent the start node of the graph.
	 * @param child the end node of the graph.
	 * @param children the nodes of the graph with the Map key is the parent object.
	 * and the Map value is the children Collection.
	 */
	public NavigatedGraph(Persistable parent, Persistable child, 
		Map<Object, Set<Object>> children)  {
		
		validateArgument(parent, "Parent");
		validateArgument(child, "Child");
		
		this.parent = parent;
		this.child = child;
		// The caller's children map is kept by reference, not copied, so later addChild and
		// removal calls change it.
		this.children = children;
		states = new Hashtable<Object, FilteredStatus>();
		details = new Hashtable<Object, FilteredStatusDetails>();
		tags = new Hashtable<Object, Set<NavigationTag>>();
		
		nodes = new HashSet<Object>();
		nodes.add(parent);
		nodes.add(child);
		// The parents map is derived from children; every child added later must also be recorded
		// here or getParnts misses it.
		parents = new HashMap<Object, Set<Object>>();
		
		if (children != null && !children.isEmpty()) {
			for (Map.Entry<Object,Set<Object>> ntry : children.entrySet()) {
				Object pObj = ntry.getKey();
				Collection<Object> chl = ntry.getValue();
				// Keys of the children map become nodes even if they are neither start nor end
				// node.
				nodes.add(pObj); 	
				for (Object cObj : chl) {
					nodes.add(cObj);
					//build parents map
					Set<Object> prts = parents.get(cObj);
					if (prts == null) {
						prts = new HashSet<Object>();
						parents.put(cObj, prts);
					}
					prts.add(pObj);
				}
			}
		}
		// hasClonedPaths is computed once from the initial nodes; later additions only set it
		// through addPathToOccurrence and clonePaths, and removals never clear it.
		Set<VirtualRTPartPathOccurrence> vCloned = getElements (VirtualRTPartPathOccurrence.class , true);
		if (vCloned != null && ! vCloned.isEmpty())
			hasClonedPaths = true;
		else
			hasClonedPaths = false;
		
	}
	
	public boolean isEmpty () {
		
		return nodes.isEmpty();
	}
	
	/**
     * Gets the start node of this graph. 
	 */
	@Override
	public Persistable getStartNode() {
		return parent; //doFlat() does not remove parent
	}
	/**
     * Gets the end node of this graph. 
	 */
	@Override
	public Persistable getEndNode() {
		return child; //doFlat() does not remove child
	}
	
	/**
     * Checks whether this object has children in this graph. 
     * @param obj a node in this graph.
	 */
	@Override
	public boolean hasChildren(Object obj) {
		return children.containsKey(obj);
	}
	
	@Override
	public boolean hasParents(Object obj) {
		return parents.containsKey(obj);
	}
	
	/**
	 * Gets objects of the specified type and the specified filtered status.
	 * 
	 * @param clazz the object type for which this search is done.
	 * @param includeSubClasses if this parameter is true, resulting objects' type can be the specified type or any
	 * of its subtypes.  If this parameter is false, resulting objects' type must be of the specified type exactly.
	 * In either case, the Map of searched objects is not a Map of the current or the original traversal of this
	 * scope.
	 * @param fs The FilteredStatus
	 * 
	 * @return an empty Set if no objects of these criteria can be found.
	 */
	public <T> Set<T> getElementsByFilteredStatus (Class<T> clazz, boolean includeSubClasses, FilteredStatus fs) {
		
		// Passing null as the status means no rank filter is applied before the order test below.
		Set<T> result = getElements(clazz, includeSubClasses, null); //searches all nodes who match type
		if (!result.isEmpty()) { //remove nodes who don't match new filter
			int order = fs.getOrder();
			for (Iterator<T> it = result.iterator(); it.hasNext(); ) { 
				T nd = (T) it.next();
				FilteredStatus state = getFilteredStatus(nd);
				// Orders are compared rather than statuses, so any status sharing the order of fs
				// is kept.
				if (state.getOrder() != order) { 
					it.remove();
				}
			}
		}
		return result;
	}
	
	/**
	 * Gets objects of the specified type.
	 * 
	 * @param clazz the object type for which this search is done.
	 * @param includeSubClasses if this parameter is true, resulting objects' type can be the specified type or any
	 * of its subtypes.  If this parameter is false, resulting objects' type must be of the specified type exactly.
	 * In either case, the Map of searched objects is not a Map of the current or the original traversal of this
	 * scope.
	 * @return an empty Set if no objects of these criteria can be found.
	 */
	@Override
	public <T> Set<T> getElements (Class<T> clazz, boolean includeSubClasses) {
		return getElements(clazz, includeSubClasses, null);
	}
	
	/**
	 * Gets objects of the specified type and the specified filtered status.
	 * 
	 * @param clazz the object type for which this search is done.
	 * @param includeSubClasses if this parameter is true, resulting objects' type can be the specified type or any
	 * of its subtypes.  If this parameter is false, resulting objects' type must be of the specified type exactly.
	 * In either case, the Map of searched objects is not a Map of the current or the original traversal of this
	 * scope.
	 * @param fs The FilteredStatus
	 * @return an empty Set if no objects of these criteria can be found.
	 */
	@Override
	public <T> Set<T> getElements (Class<T> clazz, boolean includeSubClasses, FilteredStatus fs) {
		return getFilteredObjects(clazz, includeSubClasses, nodes, fs);
	}
	/**
	 * Changes the filtered status of the given object to the new status.  The update is only allowed if
	 * {@link #isUpdateAllowed(Object, FilteredStatus)} accepts it.
	 * @param obj The given object
	 * @param newStatus the new filtered status
	 * @param detail the details of why the object has been filtered
	 * @return true if the change is allowed, or false otherwise
	 */
	@Override
	public boolean setFilteredStatus(Object obj, FilteredStatus newStatus, FilteredStatusDetails detail) {
		validateArgument(parent, "Object");
		validateArgument(newStatus, "New status");
		boolean allowed = false;
		if (isUpdateAllowed(obj, newStatus)) {
			// The status is stored even for objects that are not nodes of the graph.
			states.put(obj, newStatus);
			if (detail != null) {
				details.put(obj, detail);
			}
			allowed = true;
		}
		return allowed;
	}

	/**
	 * Same as {@link #setFilteredStatus(Object, FilteredStatus, FilteredStatusDetails)} however without the
	 * 	initial validation.  This method will not check the ranking of the filtered status.
	 * @param obj The given object
	 * @param newStatus the new filtered status
	 * @param detail the details of why the object has been filtered
	 */
	public void resetFilteredStatus(Object obj, FilteredStatus newStatus, FilteredStatusDetails detail) {
		validateArgument(parent, "Object");
		validateArgument(newStatus, "New status");
		// No ranking check is made, so this can lower a status, for example from FILTERED back to
		// NOT_FILTERED.
		states.put(obj, newStatus);
		if (detail != null) {
			details.put(obj, detail);		
		}
	}
	
	/**
	 * Checks if the given object is a node in this graph.
	 * 
	 * @param obj the given object
	 * @return true if the object is a node, or false otherwise
	 */
	public boolean isElement(Object obj) {
		return nodes != null && !nodes.isEmpty() ? nodes.contains(obj) : false;
	}

	@Override
    public FilteredStatusDetails getFilteredStatusDetails(Object obj) {
    	return (FilteredStatusDetails)details.get(obj);
    }
	
	/**
	 * Gets the filtered status of the given object.
	 * @param obj the given object
	 * @return the FilteredStatus of the object, or NOT_FILTERED if the object cannot be found
	 */
	@Override
	public FilteredStatus getFilteredStatus(Object obj) {
		validateArgument(obj, "Object");
		// Objects without an explicit status count as NOT_FILTERED, including objects that are not
		// nodes at all.
		return states.containsKey(obj) ? (FilteredStatus)states.get(obj) : defaultStatus;  
	}
	/**
	 * Checks if the change of filtered status for the given object is allowed.
	 * A change is allowed if the order of the given status is higher than the order of the current status,
	 * and in the special case from FILTERED_RETAIN_TRAVERSE to NOT_FILTERED.
	 * @param obj The given object
	 * @param fs The filtered status for comparison
	 * @return true if the filtered status can be changed from the status of the current object to the given status, or false otherwise
	 */
	@Override
	public boolean isUpdateAllowed(Object obj, FilteredStatus fs) {
		FilteredStatus oldFs = getFilteredStatus(obj);		
		// Orders are compared numerically: a status may only move to a higher order, plus the
		// single step back from FILTERED_RETAIN_TRAVERSE to NOT_FILTERED.
		return oldFs.getOrder() < fs.getOrder() || //existing state lower precedence that provided, so ok to update
		(oldFs.equals(FilteredStatus.FILTERED_RETAIN_TRAVERSE) && fs.equals(FilteredStatus.NOT_FILTERED));//special case for de-select from retain
	}
	/**
	 * Checks if the given object is marked as traverse.
	 * 
	 * @param obj the given object.
	 * @return true if the filtered status of the object is NOT_FILTERED or FILTERED_RETAIN_TRAVERSE, or false otherwise.
	 */
	@Override
	public boolean isMarkedAsTraverse(Object obj) {
		return isNotFiltered(obj) || isFilteredRetainTraverse(obj);
	}
	/**
	 * Checks if the given object is marked as retain.
	 * 
	 * @param obj the given object.
	 * @return true if either the filtered status of the object is NOT_FILTERED, FILTERED_RETAIN_TRAVERSE or
	 * FILTERED_RETAIN, or false otherwise.
	 */
	@Override
	public boolean isMarkedAsRetain(Object obj) {
		return isNotFiltered(obj) || isFilteredRetainTraverse(obj) || isFilteredRetain(obj);
	}
	
	/**
	 * Checks if the given object is marked as filtered.
	 * 
	 * @param obj the given object.
	 * @return true if either the filtered status of the object is FILTERED_RETAIN_TRAVERSE, FILTERED_RETAIN
	 * or FILTERED, or false otherwise.
	 */
	@Override
	public boolean isMarkedAsFiltered(Object obj) {
		return isFilteredRetainTraverse(obj) || isFilteredRetain(obj) || isFiltered(obj);
	}
	
	/**
	 * Gets this graph information.
	 */
	@Override
	public String toString () {
		
		StringBuffer sb = new StringBuffer();//nodes + states + details + tags + children + lwfiltered
		
		if (log.isTraceEnabled()) {
			printChildren(parent, 0, sb);
		}
		else {
			sb.append("Start=" + getObjectInfo(parent, true) + " " + getCurrentFilteredStatus(parent) + " " + getCurrentTags(parent));
           sb.append("\nEnd=" + getObjectInfo(child, true) + " " + getCurrentFilteredStatus(child) + " " + getCurrentTags(child));
           sb.append("\nnodes=");
           for (Object nd : nodes) {
               sb.append("[" + nd + "," + getCurrentFilteredStatus(nd) + (details.containsKey(nd) ?  "," + details.get(nd).toString() : "") + getCurrentTags(nd) + "] ");
           }
           if (children != null && !children.isEmpty()) {
           	sb.append("\nchildren=" + children);	
           }
           if (lwFiltered != null) {
           	sb.append(lwFiltered);
           }  
           sb.append("\n");
		}
		return sb.toString();
	}
	
	//current status, followed by the original one if it differs
	private String getCurrentFilteredStatus(Object obj) {
		FilteredStatus fs = getFilteredStatus(obj);
       StringBuffer sb = new StringBuffer(fs.toString());
       if (ostates != null) {
       FilteredStatus oldFs = ostates.containsKey(obj) ? (FilteredStatus)ostates.get(obj) : defaultStatus;		
       if (!oldFs.equals(fs)) {
       		sb.append(" *" + oldFs.toString());
       	}
       }
       return sb.toString();
	}
	
	//current tags, followed by the original ones
	private String getCurrentTags(Object obj) {
		StringBuffer sb = new StringBuffer();
		if (tags != null) {
			Collection<NavigationTag> t = getTags(obj, NavigationTag.class, true);
			for (NavigationTag n : t) {
				sb.append(" " + n);
			}
			if (otags != null) {
				t = getTgs(obj, NavigationTag.class, true, otags);
				for (NavigationTag n : t) {
					sb.append(" *" + n);
				}
			}
		}
		return sb.toString();
	}
	//the rooted tree structure may not always be true, ie, some part could have multiple parents
	private void printChildren(Object obj, int level, StringBuffer sb) {
		for (int i = 1; i < level; i++) {
			sb.append ("  ");
		}
		if (level > 0) {
			sb.append("|");
		}
		sb.append (getObjectInfo(obj, true)  + " " + getCurrentFilteredStatus(obj) 
		+ " " + getCurrentTags(obj));
		if (obj instanceof VirtualRTPartPathOccurrence ) {
			  sb.append(" clone id="  + ((VirtualRTPartPathOccurrence) obj).getCloneID() ); 
		  }
		sb.append("\n");	
		Collection<Object> chs = getChildrn(obj, Object.class, true);
		if (chs.isEmpty() && level == 0) { //print end child
			printChildren(getEndNode(), level + 1, sb);
		}
		else {
			for (Object ch : chs) {
				printChildren(ch, level + 1, sb);
			}
		}
	}
	
	private <T> Set<T> getFilteredObjects(Class<T> clazz, boolean includeSubClasses, Set<Object> nds, FilteredStatus fs) {
		
		if (nds != null && !nds.isEmpty()) {
			Set<T> result = new HashSet<T>();			
			for (Object obj : nds) {
				Class<T> cls = (Class<T>)obj.getClass();//check Class type
				boolean passCriterion = true;
				// With includeSubClasses false the runtime class must equal clazz exactly; a null
				// clazz accepts every node.
				if (clazz != null && ((includeSubClasses && !clazz.isAssignableFrom(cls)) || (!includeSubClasses && !clazz.equals(cls)))) {
					passCriterion = false;
				}
				// With a status given, only objects whose current status could still be raised to
				// fs are returned, not objects already at fs.
				if (passCriterion && fs != null && !isUpdateAllowed(obj, fs)) {
					passCriterion = false;
				}
				if (passCriterion) {
					result.add((T) obj);
				}
			}
			return result;
		} 
		// The shared immutable empty set is returned, so callers must not add to or remove from
		// the result.
		return Collections.EMPTY_SET;
	}

	@Override
	public <T> Set<T> getParnts(Object chld, Class<T> clazz, boolean includeSubClasses) {
		return getParnts(chld, clazz, includeSubClasses, null);
	}
	
	@Override
	public <T> Set<T> getParnts(Object chld, Class<T> clazz, boolean includeSubClasses, FilteredStatus fs) {
		// A child with no recorded parents yields null here and so an empty result.
		Set<Object> nds = parents.get(chld);
		return getFilteredObjects(clazz, includeSubClasses, nds, fs);
	}

	@Override
	public <T> Set<T> getChildrn(Object parnt,  Class<T> clazz, boolean includeSubClasses) {
		return getChildrn(parnt, clazz, includeSubClasses, null);
	}
	
	@Override
	public <T> Set<T> getChildrn(Object parnt, Class<T> clazz, boolean includeSubClasses, FilteredStatus fs) {
		if (children == null || children.isEmpty()) {
			// The shared immutable empty set is returned when there is no children map, so callers
			// must not modify it.
			return Collections.EMPTY_SET;
		}
		Set<Object> nds = children.get(parnt);
		return getFilteredObjects(clazz, includeSubClasses, nds, fs);
	}

	private Set<Persistable> getFilteredObjs(Class clazz, boolean includeSubClasses, Set nds, FilteredStatus fs) {
		
		if (nds != null && !nds.isEmpty()) {
			Set<Persistable> result = new HashSet<Persistable>();			
			for (Iterator it = nds.iterator(); it.hasNext(); ) {
				Object obj = it.next();
				// Non-Persistable nodes such as tags or plain keys are skipped rather than failing
				// the cast.
				if (!(obj instanceof Persistable)) { continue; }
				Persistable nd = (Persistable) obj;
				
				Class cls = nd.getClass();//check Class type
				boolean passCriterion = true;
				if (clazz != null && ((includeSubClasses && !clazz.isAssignableFrom(cls)) || (!includeSubClasses && !clazz.equals(cls)))) {
					passCriterion = false;
				}
				//check filtered and traversal status
				if (passCriterion && fs != null && !canFilteredStatusBeUpdated(nd, fs)) {
					passCriterion = false;
				}
				if (passCriterion) {
					result.add(nd);
				}
			}
			return result;
		} 
		return Collections.EMPTY_SET;
	}
	  
	/**
	 * @return an empty Set if no objects of these criteria can be found.
	 */
	public Set<Persistable> getNodes () {
		return getNodes (Persistable.class, true);
	}
	
	/**
	 * Gets objects of the specified type.
	 * 
	 * @param clazz the object type for which this search is done.
	 * @param includeSubClasses if this parameter is true, resulting objects' type can be the specified type or any
	 * of its subtypes.  If this parameter is false, resulting objects' type must be of the specified type exactly.
	 * In either case, the Map of searched objects is not a Map of the current or the original traversal of this
	 * scope.
	 * @return an empty Set if no objects of these criteria can be found.
	 */
	public Set<Persistable> getNodes (Class clazz, boolean includeSubClasses) {
		return getNodes(clazz, includeSubClasses, null);
	}
	
	/**
	 * Gets objects of the specified type and the filtered status.
	 * 
	 * @param clazz the object type for which this search is done.
	 * @param includeSubClasses if this parameter is true, resulting objects' type can be the specified type or any
	 * of its subtypes.  If this parameter is false, resulting objects' type must be of the specified type exactly.
	 * In either case, the Map of searched objects is not a Map of the current or the original traversal of this
	 * scope.
	 * @param fs The filteredStatus.
	 * @return an empty Set if no objects of these criteria can be found.
	 */
	public Set<Persistable> getNodes (Class clazz, boolean includeSubClasses, FilteredStatus fs) {
		return getFilteredObjs(clazz, includeSubClasses, nodes, fs);
	}
	  
	/**
     * Gets the parents of this Persistable. 
     * 
     * @param chld a Persistable child.
	 * @return an empty Set if no objects of these criteria can be found.
	 */
	public Set<Persistable> getParents (Persistable chld) {
		return getParents(chld, null, true, null);
	}
	
	/**
	 * Gets parents of the specified type.
	 * @param chld a Persistable child
	 * @param clazz the object type for which this search is done
	 * @param includeSubClasses if this parameter is true, resulting objects' type can be the specified type or any
	 * of its subtypes.  If this parameter is false, resulting objects' type must be of the specified type exactly.
	 * @return an empty Set if no objects of these criteria can be found.
	 */
	public Set<Persistable> getParents (Persistable chld, Class clazz, boolean includeSubClasses) {
		return getParents(chld, clazz, includeSubClasses, null);
	}
	
	
	/**
	 * Gets parents of the specified type and the filtered status.
	 * @param chld a Persistable child
	 * @param clazz the object type for which this search is done
	 * @param includeSubClasses if this parameter is true, resulting objects' type can be the specified type or any
	 * of its subtypes.  If this parameter is false, resulting objects' type must be of the specified type exactly.
	 * @param fs The filteredStatus
	 * @return an empty Set if no objects of these criteria can be found.
	 */
	public Set<Persistable> getParents (Persistable chld, Class clazz, boolean includeSubClasses, FilteredStatus fs) {
		Set<Object> nds = parents.get(chld);
		return getFilteredObjs(clazz, includeSubClasses, nds, fs);
	}

	/**
     * Gets the children of this Persistable. 
     * 
     * @param parnt a Persistable parent.
	 * @return an empty Set if no objects of these criteria can be found.
	 */
	public Set<Persistable> getChildren (Persistable parnt) {
		return getChildren(parnt, null, true, null);
	}
	
	public Set<Persistable> getChildren (Persistable parnt,  Class clazz, boolean includeSubClasses) {
		return getChildren(parnt, clazz, includeSubClasses, null);
	}
	
	/**
	 * Gets children of the specified type.
	 * @param parnt a Persistable parent
	 * @param clazz the object type for which this search is done
	 * @param includeSubClasses if this parameter is true, resulting objects' type can be the specified type or any
	 * of its subtypes.  If this parameter is false, resulting objects' type must be of the specified type exactly.
	 * @param fs The filteredStatus
	 * @return an empty Set if no objects of these criteria can be found.
	 */
	public Set<Persistable> getChildren (Persistable parnt, Class clazz, boolean includeSubClasses, FilteredStatus fs) {
		if (children == null || children.isEmpty()) { 
			return Collections.EMPTY_SET;
		}
		Set<Object> nds = children.get(parnt);
		return getFilteredObjs(clazz, includeSubClasses, nds, fs);
	}
	
	/**
	 * Changes the filtered status of the given object to the new status.
	 * 
	 * @param p a Persistable
	 * @param newStatus the new filtered status
	 */
	public void setFilteredStatus(Persistable p, FilteredStatus newStatus) {
		// The update is silently dropped when the new order is not higher than the current one;
		// callers get no result to check.
		if (canFilteredStatusBeUpdated(p, newStatus)) {
			states.put(p, newStatus);
		}
	}
	
	/**
	 * Checks if the given object is a node in this graph.
	 * 
	 * @param obj the given object
	 * @return true if the object is a node, or false otherwise
	 */
	public boolean hasNode (Persistable obj) {
		return nodes != null && !nodes.isEmpty() ? nodes.contains(obj) : false;
	}
	
	/**
	 * Gets the filtered status of the given object.
	 * 
	 * @param obj the given object
	 * @return the FilteredStatus of the object, or NOT_FILTERED if the object cannot be found
	 */
    public FilteredStatus getFilteredStatus(Persistable obj) {
    	return states.containsKey(obj)? (FilteredStatus)states.get(obj) : defaultStatus;
    }
    /**
     * Checks if the given object can be updated to the new filtered status.
     * 
     * @param obj the given object
     * @param fs the new filtered status
     * @return true if the FilteredStatus of the object can be changed, or false otherwise
     */
    public boolean canFilteredStatusBeUpdated(Persistable obj, FilteredStatus fs) {
    	FilteredStatus existing = getFilteredStatus(obj);		
    	// Unlike isUpdateAllowed, this check has no FILTERED_RETAIN_TRAVERSE to NOT_FILTERED
    	// exception, so the Persistable overloads cannot de-select a retained node.
    	return existing.getOrder() < fs.getOrder(); //existing state lower precedence that provided, so ok to update
    }
	    
    /**
     * Checks if the filtered status of the given object is FILTERED_RETAIN_TRAVERSE.
     * 
     * @param obj the given object
     * @return true if the FilteredStatus of the object is FILTERED_RETAIN_TRAVERSE, and false otherwise
     */
    public boolean isFilteredRetainTraverse(Object obj) {
    	return getFilteredStatus(obj).equals(FilteredStatus.FILTERED_RETAIN_TRAVERSE);
    }
    
    /**
     * Checks if the filtered status of the given object is FILTERED_RETAIN.
     * 
     * @param obj the given object
     * @return true if the FilteredStatus of the object is FILTERED_RETAIN, and false otherwise
     */
    public boolean isFilteredRetain(Object obj) {
    	return getFilteredStatus(obj).equals(FilteredStatus.FILTERED_RETAIN);
    }
    
    /**
     * Checks if the filtered status of the given object is FILTERED.
     * 
     * @param obj the given object
     * @return true if the FilteredStatus of the object is FILTERED, and false otherwise
     */
    public boolean isFiltered(Object obj) {
    	return getFilteredStatus(obj).equals(FilteredStatus.FILTERED);
    }
    
    /**
     * Checks if the filtered status of the given object is NOT_FILTERED.
     * 
     * @param obj the given object
     * @return true if the FilteredStatus of the object is NOT_FILTERED, and false otherwise
     */
    public boolean isNotFiltered(Object obj) {
    	return getFilteredStatus(obj).equals(FilteredStatus.NOT_FILTERED);
    }
    
    /**
     * Gets the filtered status details map.
     * 
     * @return a Map of FilteredStatusDetails of all nodes.
     */
    public Map<Object, FilteredStatusDetails> getDetails() {
    	return details;
    }
    
    /**
     * Gets all the nodes and their tags.
     * 
     * @return a Map of tags or null if has no tags.
     */	
	public Map<Object, Set<NavigationTag>> getAllTags () {
		if (tags == null) {
			return null;
		}
		Map<Object, Set<NavigationTag>> ntags = new HashMap<Object, Set<NavigationTag>>();
		ntags.putAll(tags);
		return ntags;
	}
	
	/**
	 * Gets a Map of all objects in this NavigatedGraph and their filtered status.
	 * 
	 * @return a Map of FilteredStatus on the objects.
	 */
	public Map<Object, FilteredStatus> getStates() {
		return states;
	}
	
	public Map<Object, Set<Object>> getChildren () {
		return children;
	}
    
    static String getObjectInfo(Object foundObj, boolean sort) {
    	String nm = getName(foundObj);
    	String version = null;
    	String state = null;
    	String key = null;
       String typ = null;
    	WTContainerRef cr = null;
    	try {
    	   if (foundObj instanceof Iterated) {
    	       version = getVersionDisplay((Iterated)foundObj) + (sort ? "" : ("*" + ((Iterated)foundObj).getBranchIdentifier()));
    		   key = ((Iterated)foundObj).getMasterReference().getKey().toString();
    		}
    		if (foundObj instanceof Workable) state = WorkInProgressHelper.getState((Workable)foundObj).toString();
    		if (foundObj instanceof WTContained) cr = ((WTContained)foundObj).getContainerReference();
    		if (foundObj instanceof WTPart) {
    		Typed typed = (Typed) foundObj;
           typ = TypedUtility.getExternalTypeIdentifier(typed);
    		}
    	}
    	catch (Exception e) {
    		log.error(e, e);
    	}
    	return  (nm == null ? "" : nm) + (version == null ? "" : " " + version)  
    	+ (state == null ? "" : " " + state) + " " + foundObj +
       (typ ==null ? "" :  " " + typ ) +
    		(sort ? "" : ((key == null ? "" : " " + key) + (cr == null ? "" : " " + cr)));
    }
    
    static String getName(Object obj) {
    	String name = null;
    	if( obj instanceof EPMDocument) {
    		name = ((EPMDocument)obj).getCADName();
    	}else if(obj instanceof EPMDocumentMaster ){
    		name = ((EPMDocumentMaster)obj).getCADName();
    	}else if( obj instanceof WTPart) {
    		name = ((WTPart)obj).getName();
    	}else if(obj instanceof WTPartMaster ){
    		name = ((WTPartMaster)obj).getName();
    	}else if( obj instanceof WTDocument) {
    		name = ((WTDocument)obj).getName();
    	}else if(obj instanceof WTDocumentMaster){
    		name = ((WTDocumentMaster)obj).getName();
    	}else if (obj instanceof UsesOccurrence) {
	   		name = ((UsesOccurrence)obj).getName() + " " +
          ((UsesOccurrence) obj).getUsesOccurrenceIdentifier() + " " +
               PersistenceHelper.getObjectIdentifier((UsesOccurrence) obj);
    	}else if (obj instanceof PartPathOccurrence) {
           name = ((PartPathOccurrence) obj).getSubPathReference() + " " +
              PersistenceHelper.getObjectIdentifier((PathOccurrence) obj);
       }else if(obj instanceof Iterated ){
    		name = ((Iterated)obj).getIdentity();
    	}
    	return name;
    }
    
    static String getVersionDisplay (Iterated iter) {
    	IterationIdentifier iterId = null;
        String version = null;
        
        try {
        	if( iter instanceof RevisionControlled) {
        		VersionIdentifier vId = VersionControlHelper.getVersionIdentifier((Versioned) iter);
        		version = vId.getValue();
        		if( iter instanceof OneOffVersioned ) {
        			if( VersionControlHelper.isAOneOff( (OneOffVersioned) iter)) {
                	    OneOffVersionIdentifier ooId = ((OneOffVersioned)iter).getOneOffVersionIdentifier();
                        version = version + "-" + ooId.getValue();        				        				
        			}
        		}	
        		if (version != null) version = version + HarvardSeries.getDelimiter();
        		iterId = VersionControlHelper.getIterationIdentifier(iter);
        		version = version + iterId.getValue();   
        	}
        	else {
        		iterId = VersionControlHelper.getIterationIdentifier(iter);
        		version = iterId.getValue();
        	}
        } catch (Exception e) {
           version = "";
        }
        return version;
    }

    /**
     * Adds a link object between the start node and the end node of this graph.
     * If the end node is Iterated, the link is also connected to its master.
     * @param link the link to add; ignored unless it is an ObjectToObjectLink.
    */
	public void addLink (Object link) {
		
		// For a link, three edges are made: start to link, link to end, and the parent entry of
		// the end node; a non-link argument is ignored.
		if (link instanceof ObjectToObjectLink) {
			addChild(parent, link, children);
			addChild(link, child, children);
			addChild(child, link, parents);
	        // An Iterated end node also hangs its master under the link so navigation can reach
	        // either the iteration or the master.
	        if (child instanceof Iterated) {
                Mastered mastered = (Mastered)((Iterated)child).getMaster();
      	   	addChild(link, mastered, children);
      	    addChild(mastered, link, parents);
	        }
		}
	}
	
	/**
	 * Adds a new child to this graph.
	 * 
	 * @param parnt the parent of this child.
	 * @param chld the child of this parent.
	 */
	public void addChild (Object parnt, Object chld) {
		if (!nodes.contains(chld)) {
			nodes.add(chld);
		}
		// A new parent that was not yet a node is treated as a link and attached between start and
		// end; addLink ignores it if it is not an ObjectToObjectLink.
		if (!nodes.contains(parnt)) {
			nodes.add(parnt);
			addLink(parnt);
		} else if (chld instanceof ObjectToObjectLink) {
			addLink(chld);
		}
		// Both the parents and children maps are updated so the two directions stay in step.
		addChild(chld, parnt, parents);
		addChild(parnt, chld, children);
	}
	
	/**
	 * Adds a new child to this graph.
	 * 
	 * @param par a parent of this graph.
	 * @param chld the new child of this parent.
	 * @param cmap children or parents Map.
	 */
	public void addChild (Object par, Object chld, Map cmap) {
		// Works on either map: keys are parents for the children map and children for the parents
		// map; the set is created on first use.
		Set<Object> chps = (Set<Object>)cmap.get(par);
		if (chps == null) {
			chps = new HashSet<Object>();
			cmap.put(par, chps);
		} 
		chps.add(chld);//update {parent, children} items
	}
	
    @Override
	public boolean hasTags(Object obj) {
    	if (tags == null) { return false; }
    	Set<NavigationTag> ntags = (Set<NavigationTag>)tags.get(obj);
    	return ntags != null && !ntags.isEmpty();
	}

	@Override
	public <T extends NavigationTag> Set<T> getTags (Object obj, Class<T> clazz, boolean subtypes) {
		return getTgs(obj, clazz, subtypes, this.tags);
	}

    /**
	  * Gets the tags.
	  */
    private <T extends NavigationTag> Set<T> getTgs (Object obj, Class<T> clazz, boolean subtypes, Map tgs) {
    	Set<NavigationTag> tgbag = tgs == null ? null : (Set<NavigationTag>) tgs.get(obj);
    	if (tgbag == null) {
    		return Collections.EMPTY_SET;
    	}
    	Set<T> result = new HashSet<T>();
    	for (NavigationTag nt : tgbag) {
    		// With subtypes false only isInstance applies, which still accepts subclasses, so both
    		// settings behave alike here.
    		if (clazz.isInstance(nt) || (clazz.isAssignableFrom(nt.getClass()) && subtypes)) {
    			result.add((T) nt);
    		}
    	}
    	return result;
    }

	@Override
	public boolean addTag(Object obj, NavigationTag tag) {
		
		// Tags are only stored for objects that are already nodes; the return value tells whether
		// the tag was taken.
		boolean exists = nodes.contains(obj);
		if (exists) {		
			// Tags may have been nulled elsewhere; a concurrent map is created then, while the
			// constructor uses a Hashtable.
			if (this.tags == null) {
				this.tags = new ConcurrentHashMap<Object, Set<NavigationTag>>();
			}
			Set<NavigationTag> gt = this.tags.get(obj);
			if (gt == null) { 
				gt = new HashSet<NavigationTag>(); 
				this.tags.put(obj, gt);
			}
			gt.add(tag);
		}
		return exists;
	}

	
	@Override
	public boolean removeTag(Object obj, NavigationTag tag) {
		boolean exists = nodes.contains(obj);
		if (exists) {		
			Set<NavigationTag> gt = this.tags == null ? null : (Set<NavigationTag>) this.tags.get(obj);
			if (gt != null) {
				gt.remove(tag);
				// An emptied tag set is dropped so that hasTags stays false and tag comparison
				// sees no entry.
				if (gt.isEmpty()) {
					this.tags.remove(obj);
				}
			}
		}
		return exists;
	}

	public Map getOccurrences() {
		return getOccurrences(null, true);
	}

	public Map getOccurrences (Collection<PathToOccurrence> occsts, boolean subtypes) {
		// An EPMDocument start node selects the CAD link view; any other start node selects the
		// part usage view.
		if (parent instanceof EPMDocument) {
			return getCadOccurrences(occsts, subtypes);
		}
		return getPartOccurrences(occsts, subtypes);
	}
	
	public Map<ObjectToObjectLink, Map<PartUsesOccurrence, Collection<PathToOccurrence>>> getPartOccurrences() {
		return getPartOccurrences(null, true);
	}
	
	public Map<ObjectToObjectLink, Map<PartUsesOccurrence, Collection<PathToOccurrence>>> getPartOccurrences(Collection<PathToOccurrence> occsts, boolean subtypes) {
		
		Map<ObjectToObjectLink, Map<PartUsesOccurrence, Collection<PathToOccurrence>>> plinks = Collections.EMPTY_MAP;
		Set<ObjectToObjectLink> links = getElements(ObjectToObjectLink.class, true);
		if (!links.isEmpty()) {
			plinks = new HashMap<ObjectToObjectLink, Map<PartUsesOccurrence, Collection<PathToOccurrence>>>();
			for (ObjectToObjectLink lk : links) {
				Map<PartUsesOccurrence, Collection<PathToOccurrence>> usages = Collections.EMPTY_MAP;
				Set<PartUsesOccurrence> uos = getChildrn(lk, PartUsesOccurrence.class, true);
				if (!uos.isEmpty()) {
					usages = new HashMap<PartUsesOccurrence, Collection<PathToOccurrence>>();
					for (PartUsesOccurrence uo : uos) {
						Collection<PathToOccurrence> occs = Collections.EMPTY_SET;
						Set<PathToOccurrence> paths = getChildrn(uo, PathToOccurrence.class, true);
						// Paths are filtered in place in the set returned by getChildrn before
						// being copied.
						filterOccurrences(occsts, paths, subtypes);
						if (!paths.isEmpty()) {
							occs = new HashSet<PathToOccurrence>();
							for(PathToOccurrence pto : paths ) {
								occs.add(pto);
							}
						}
						usages.put(uo, occs);
					}
				}
				plinks.put(lk, usages);
			}
		}
		return plinks;
	}
	
	public Map<EPMDependencyLink, Collection<PathToOccurrence>> getCadOccurrences() {
		return getCadOccurrences (null, true);
	}
	
	public Map<EPMDependencyLink, Collection<PathToOccurrence>> getCadOccurrences(Collection<PathToOccurrence> occsts, boolean subtypes) {
		
		Map<EPMDependencyLink, Collection<PathToOccurrence>> plinks = Collections.EMPTY_MAP;
		Set<EPMDependencyLink> links = getElements(EPMDependencyLink.class, true);
		if (!links.isEmpty()) {
			plinks = new HashMap<EPMDependencyLink, Collection<PathToOccurrence>>();
			for (EPMDependencyLink lk : links) {
				Collection<PathToOccurrence> occs = Collections.EMPTY_SET;
				Set<PathToOccurrence> paths = getChildrn(lk, PathToOccurrence.class, true);
				filterOccurrences(occsts, paths, subtypes);
				if (!paths.isEmpty()) {
					occs = new HashSet<PathToOccurrence>();
					for(PathToOccurrence pto : paths ) {
						occs.add(pto);
					}
				}
				plinks.put(lk, occs);
			}
		}
		return plinks;
	}	
	
	private void filterOccurrences(Collection<PathToOccurrence> ptos, Collection<PathToOccurrence> result, boolean subtypes) {

		if (result == null || result.isEmpty()) { return; }
		for (Iterator it = result.iterator(); it.hasNext(); ) {
			PathToOccurrence pto = (PathToOccurrence) it.next();
			pto = pto.getSubPathToOccurrence();
			// With no selection every path passes; with subtypes set, a path with no sub path also
			// passes.
			boolean pass = (subtypes && pto == null ) || ptos == null || ptos.isEmpty(); //no selections or implied non path selection
			boolean match = false;
			if (!pass) {
				for (PathToOccurrence p : ptos) {
					// A path that is not passed is kept only if its sub path equals one of the
					// selected paths.
					if (pto != null && pto.equals(p)) { 
						match = true; 
					break;
					}
				}					
				if (!match) {
					it.remove();
				}
			}
		}
	}
	
	//include to/from and paths
	@Override
	public boolean equals (Object obj) {
		boolean eq = false;
		if (obj instanceof NavigatedGraph) {
			NavigatedGraph sg = (NavigatedGraph) obj;
		    // Equality compares start node, end node, node count and the link children of the
		    // start node; node identities, states and tags beyond that are not compared.
		    eq = getStartNode().equals(sg.getStartNode());
		    if (eq) {
		    	eq = getEndNode().equals(sg.getEndNode());
		    }
	  	    if (eq) {
	  	    	Set allCh = sg.getElements(Object.class, true);
	    	    // Only the sizes of the node sets are compared here, not their members.
	    	    eq =  nodes.size() == allCh.size(); 
	  	    }
	  	   if (eq) {
	  	    	Set<ObjectToObjectLink> links = getChildrn(getStartNode(), ObjectToObjectLink.class, true);
	  	    	Set<ObjectToObjectLink> links2 = sg.getChildrn(sg.getStartNode(), ObjectToObjectLink.class, true);
	  	    	if (links == null || links2 == null) {
	  	    		eq = links == null && links2 == null;
	  	    	} else {
	  	    	  eq = links.size() == links2.size(); 
	  	    	  if (eq) {
	  	    		for(Object lk : links) {
	  	    		   if (!links2.contains(lk) ) {
	  	    			  eq = false;
	  	    			  break;
	  	    		   }
	  	    		}
	  	    	  }
	  	    	}
	  	    }
		}
	    return eq;
	 }

    @Override
    public int hashCode() {
    	
    	// Hash is built only from the object ids of the start and end nodes, so graphs that are
    	// equal under equals() always share it; the long sum is truncated to int, so ids 3 and 5
    	// give 8.
    	return new Long(PersistenceHelper.getObjectIdentifier(parent).getId() + PersistenceHelper.getObjectIdentifier(child).getId()).intValue();
    }
    /**
     * replace a node (eg EPMDocument master) with a more recent version (eg EPMDocument latest iter) 
     * @param old
     * @param nw
     */
    public void replace (Object old, Object nw) {
    	
    	if (nw == null || old == null || old.equals(nw)) return;
    	//preserve state
    	if (nodes.contains(old)) {
    		// The old status is read before edges move, because addChild and removeChild do not
    		// carry status across.
    		FilteredStatus fs = states.get(old);
    		// Parent entries of the old node are not removed here; only the children sets of its
    		// parents lose it.
    		Collection<Object> chs = getParnts(old, Object.class, true);
    		for(Object ch : chs) {
    			addChild(ch, nw);
    			removeChild(ch, old);
    		}
    		chs = getChildrn(old, Object.class, true);
    		for(Object ch: chs) {
    			addChild(nw, ch);
    			removeChild(old, ch);
    		}
    		if (fs != null) {
        		states.put(nw, fs);
    		}
    		// The end node follows the replacement; the start node is never replaced.
    		if (child.equals(old)) {
    			child = (Persistable) nw; 
    		}
    		nodes.remove(old);
    	}
    }
    
    public void doFlat() {
		
     // remove chidren nodes from parent/children maps and their member nodes
		for (Iterator it = nodes.iterator(); it.hasNext(); ) {
			Object itm = it.next();
			// Start and end nodes always survive flattening, matching getStartNode and getEndNode.
			if (itm.equals(parent) || itm.equals(child)) { continue; }
			// Only the start node's children set is updated; other parents still list the removed
			// node in their sets.
			removeChild(parent, itm); //throw away this link
			if (parents != null) parents.remove(itm);
			if (children != null) children.remove(itm);
			if (states != null) states.remove(itm);
			if (details != null) details.remove(itm);
			if (tags != null) tags.remove(itm);
			if (otags != null) otags.remove(itm);
			// Removal goes through the iterator so the nodes set can shrink while it is walked.
			it.remove();
		}
	}
	
	private void removeChild(Object parnt, Object chld) {

		//remove from children map		
		Set<Object> sch = (Set<Object>)children.get(parnt);
		if (sch != null) {
		   sch.remove(chld);
		}
	}
		
	public LWFilteredObjects getLWFilteredObjects() {
		return this.lwFiltered;
	}
	
	public void setLWFilteredObjects(LWFilteredObjects filtered) {
		this.lwFiltered = filtered;
	}
	
	public int getCountOfFilteredPartUsesOccurrences (WTPartUsageLink link) {
		return lwFiltered == null ? 0 : lwFiltered.getCountOfPartUsesOccurrence(link);
	}

	public void validateArgument (Object arg, String msg) {
		if (arg == null) {
			throw new IllegalArgumentException(msg + " is null");
		}
	}	
	
	
	/**
	 * Keeps a copy of the current filtered statuses and tags, unless a copy is already kept,
	 * so that later changes can be found.
	 */
	public void keepOriginalStatusAndTags () {

		
		// An existing copy is never overwritten, so repeated calls keep the first snapshot until
		// removeOriginalStatusAndTags clears it.
		if (otags == null) {
			otags = new HashMap<Object, Set<NavigationTag>>();
			if (tags != null && !tags.isEmpty()) 
			for  (Map.Entry<Object, Set<NavigationTag>> ntry : tags.entrySet()) {
				// Each tag set is copied so later addTag or removeTag calls do not change the
				// snapshot.
				otags.put(ntry.getKey(), new HashSet<NavigationTag>(ntry.getValue()));
			}
		}
		
		if (ostates == null) {
			ostates = new HashMap<Object, FilteredStatus>();
			if (states != null && !states.isEmpty()) {
				for (Map.Entry<Object, FilteredStatus> ntry : states.entrySet()) {
					ostates.put(ntry.getKey(), ntry.getValue());
				}
			}
		}
	}
	
	public void removeOriginalStatusAndTags () {
		otags = null;
		ostates = null;
	}
	
	/**
	 * Gets the objects whose tags have changed.
	 * 
	 * @return a Set of objects with changed tags, or an empty Set.
	 * Note: both tags and otags can be empty.
	 */	
	public Set getUpdatedTags () {
		
		Set ts = new HashSet(); 
		if (tags == null) {
			if (otags != null && !otags.isEmpty()) {
				ts.addAll(otags.keySet());
			}
		}
		else if (otags == null) { 
			if (!tags.isEmpty()) {
			  ts.addAll(tags.keySet());
			}
		}
		else {
			// The copy of otags is consumed by the first pass: matched entries are removed so the
			// second pass only sees objects that lost their tags.
			Map otgs = new HashMap(otags);
			boolean isDeleted = false;
			addUpdatedTags(tags, otgs, ts, isDeleted); //updated, deleted
			// The second pass runs with deleted true, so it only adds objects and leaves the maps
			// unchanged.
			addUpdatedTags(otgs, tags, ts, !isDeleted);
		}
		return ts;
	}
	
	private void addUpdatedTags (Map<Object, Set<NavigationTag>> ntgs, Map<Object, Set<NavigationTag>> otgs, Set ts, boolean deleted) {
		
		for (Map.Entry<Object, Set<NavigationTag>> ntry : ntgs.entrySet()) {
			
			Object obj = ntry.getKey();
			Set<NavigationTag> ntg = otgs.get(obj);
			Set<NavigationTag> otg = new HashSet(ntry.getValue());
			if (ntg != null) {
				ntg = new HashSet<NavigationTag>(ntg);
				for (Iterator it = ntg.iterator(); it.hasNext(); ) {
					NavigationTag tag = (NavigationTag) it.next();
					if (tag instanceof QuestionMarkTag  || tag instanceof UpdatePathTag) {
						it.remove();
					}
				}
			}
			if (otg != null && !otg.isEmpty()) {
				for (Iterator it = otg.iterator(); it.hasNext(); ) {
					NavigationTag tag = (NavigationTag) it.next();
					// QuestionMarkTag and UpdatePathTag are ignored, so changes made only of them
					// are not reported.
					if (tag instanceof QuestionMarkTag  || tag instanceof UpdatePathTag) {
						it.remove();
						continue;
					}
				}
			}
			if (otg == null || ntg == null) { //handle one null and one non-null
				if (otg != null && !otg.isEmpty()) {
				  ts.add(obj);
				}
				if (ntg != null && !deleted) {
				  otgs.remove(obj);
				}
			}
			else if (ntg.size() != otg.size()) {
				ts.add(obj);
				if (!deleted) {
				  otgs.remove(obj);
				}
			}
			else {
				for (NavigationTag tg : otg) {
					if (!ntg.contains(tg)) {
						ts.add(obj);
						if (!deleted) {
						  otgs.remove(obj);
						}
						break;
					}						
				}
			}
			
		}
	}
	/**
	 * Gets excluded objects with changed filtered status from NOT EXCLUDED to EXCLUDED.
	 * 
	 * @return a Set of excluded objects with changed status, or an empty Set.
	 * The Set is empty if ostates is null. 
	 */	
	public Set getNewExcludedElements () {
		Set objs = new HashSet();
		if (ostates != null) {
			for (Object obj : nodes) {
				
				FilteredStatus fs = getFilteredStatus(obj);
				FilteredStatus ofs = ostates.containsKey(obj)?
				  (FilteredStatus) ostates.get(obj) : defaultStatus;
				  // Excluded means FILTERED_RETAIN_TRAVERSE or FILTERED; objects missing from the
				  // snapshot count as NOT_FILTERED.
				  if (!fs.equals(ofs) && isExcluded(fs) && !isExcluded(ofs) ) {
					  objs.add(obj);
				  }
				}
			}
		return objs;
	}

	/**
	 * Gets excluded objects with changed filtered status from EXCLUDED to NOT EXCLUDED.
	 * 
	 * @return a Set of changed objects with changed status, or an empty Set.
	 * The Set is empty if ostates is null. 
	 */	
	public Set getNewIncludedElements () {
		Set objs = new HashSet();
		if (ostates != null) {
			for (Object obj : nodes) {
				
				FilteredStatus fs = getFilteredStatus(obj);
				FilteredStatus ofs = ostates.containsKey(obj)?
				  (FilteredStatus) ostates.get(obj) : defaultStatus;
				  if (!fs.equals(ofs) && !isExcluded(fs) && isExcluded(ofs) ) {
					  objs.add(obj);
				  }
			  }
		}
		return objs;
	}

	private boolean isExcluded (FilteredStatus fs){
		return fs.equals(FilteredStatus.FILTERED_RETAIN_TRAVERSE) || fs.equals(FilteredStatus.FILTERED);
	}
	/**
	 * Remove cloned elements from the whole graph. 
	 * Removes the virtual PartUsesOccurrences and then all
	 * VirtualRTPartPathOccurrences.
	 */	
	public void removeClonedElements (){
		
		if (hasClonedPath()) {
			if (log.isDebugEnabled()) {
				log.debug("Before removing of cloned elements:\n" + toString());
			}
			Collection<Object> toBeRemovedCD = new HashSet<Object>();
			// Virtual uses occurrences go first with their edges, then any remaining virtual path
			// occurrences are removed.
			Set<PartUsesOccurrence> vpuo = getVirtualPartUsesOccurrences();
			if (vpuo != null && !vpuo.isEmpty()) {					
				toBeRemovedCD.addAll(vpuo);					
			}
			if (!toBeRemovedCD.isEmpty()) {		
				removeElementWithChildren(toBeRemovedCD);
				toBeRemovedCD = new HashSet<Object>();
			}
			Set<VirtualRTPartPathOccurrence> vrpo = getElements(VirtualRTPartPathOccurrence.class, true);
			if (vrpo != null && !vrpo.isEmpty()) {					
				toBeRemovedCD.addAll(vrpo);					
			}
			if (!toBeRemovedCD.isEmpty()) {		
				removeElementWithChildren(toBeRemovedCD);
			}
			if (log.isDebugEnabled()) {
				log.debug("After removing of cloned elements:\n" + toString());
			}
		}
	}


	private Set<PartUsesOccurrence> getVirtualPartUsesOccurrences() {

		Set<PartUsesOccurrence> result = getElements(PartUsesOccurrence.class, true);
		if (!result.isEmpty()) {
			for (Iterator it = result.iterator(); it.hasNext(); ) {
				PartUsesOccurrence po = (PartUsesOccurrence) it.next();
			
				if(!isVirtualPartUsesOccurrence(po)) {
						it.remove();
				}	
			}
		}
		return result;
	}
	
	public static boolean isVirtualPartUsesOccurrence(PartUsesOccurrence po){
		// A negative object id marks an occurrence that has not been persisted, which is taken as
		// virtual.
		return PersistenceHelper.getObjectIdentifier(po).getId()<0;
	}

	public static boolean isValidType(Typed t , String type) {
		String ti = TypedUtility.getExternalTypeIdentifier(t);
		// Only the part after the last "|" is compared; for "a|b|C" the name compared is "C".
		if(ti!=null && ti.lastIndexOf("|")>0 )
			ti = ti.substring(ti.lastIndexOf("|") + 1 , ti.length());
		return ti != null ? ti.equals(type) : false;
	}

	public boolean hasClonedPath () {
		
		return hasClonedPaths;
	}

	
	public Collection<RTPartPathOccurrence> addPathToOccurrence (RTPartPathOccurrence rootPath, String filterLabel , PathToOccurrenceIdProvider pathToOccIdProvider) throws WTException {
		
		Collection<RTPartPathOccurrence> pathIups = null;
		Collection<PartUsesOccurrence> puos =	getElements(PartUsesOccurrence.class, true);
		for (PartUsesOccurrence puo : puos) {
			if (getFilteredStatus(puo).equals(FilteredStatus.NOT_FILTERED)) {
            			
				Set<RTPartPathOccurrence> paths = getChildrn(puo, RTPartPathOccurrence.class, true);
                    if (paths != null && !paths.isEmpty()){
					RTPartPathOccurrence rpo = null;
					for (RTPartPathOccurrence  pt: paths) {
						// Only the first NOT_FILTERED path found is used; set order decides which
						// one that is.
						if (getFilteredStatus(pt).equals(FilteredStatus.NOT_FILTERED)) { //take first not excluded
							rpo = pt;
							break;
						}
					}
                        if (rpo != null) {	                           
						UsesOccurrenceForeignKey fk  = UsesOccurrenceForeignKey.newUsesOccurrenceForeignKey(PartUsesOccurrence.class, puo.getUsesOccurrenceIdentifier());	                           
						UsesOccurrenceReference ref = UsesOccurrenceReference.newUsesOccurrenceReference(fk);
						VirtualRTPartPathOccurrence  rop = new VirtualRTPartPathOccurrence ( null, ref,  rootPath, 
                                 pathToOccIdProvider.getRunTimePathToOccurrenceID(), puo.toMatrix4d(), filterLabel);
                           // The new path hangs under the uses occurrence; since puo is already a
                           // node, addChild does not treat it as a link.
                           addChild(puo, rop); //parent : usesoccurrence
                           	if (pathIups == null) pathIups = new HashSet<RTPartPathOccurrence>();
       	                    pathIups.add(rop);
                					hasClonedPaths = true;
					}
				 }
			}
		}
		// Returns null, not an empty collection, when no path was added.
		return pathIups;
	}
	
	public Collection<RTPartPathOccurrence> clonePaths (PartUsesOccurrence puo, 
        PartUsesOccurrence clonepuo, String label , PathToOccurrenceIdProvider pathToOccIdProvider) throws WTException {
		Collection<RTPartPathOccurrence> pathIups = null;
                    
		try {
            Set<RTPartPathOccurrence> paths = getChildrn(puo, RTPartPathOccurrence.class, true);
                if (paths != null && !paths.isEmpty()) {        		      
			UsesOccurrenceForeignKey fk  = UsesOccurrenceForeignKey.newUsesOccurrenceForeignKey( PartUsesOccurrence.class, clonepuo.getUsesOccurrenceIdentifier());	                           
			UsesOccurrenceReference ref = UsesOccurrenceReference.newUsesOccurrenceReference(fk);
                    for (RTPartPathOccurrence  pt: paths) {
				//mirror puo's path
			UsesOccurrenceForeignKey fk2  = UsesOccurrenceForeignKey.newUsesOccurrenceForeignKey( PartUsesOccurrence.class, clonepuo.getUsesOccurrenceIdentifier());	                           
			UsesOccurrenceReference ref2 = UsesOccurrenceReference.newUsesOccurrenceReference(fk2);
				VirtualRTPartPathOccurrence rClone  = new VirtualRTPartPathOccurrence ( null, ref2, (RTPartPathOccurrence) null,
                             pathToOccIdProvider.getRunTimePathToOccurrenceID(), clonepuo.toMatrix4d(), label);
                            // Each clone reuses the sub path of the source path, so the clone
                            // mirrors it under clonepuo.
                            rClone.setSubPathToOccurrence(pt.getSubPathToOccurrence()); //link
					//link to its n-1 node
					addChild(clonepuo, rClone);//parent, child
                                if (pathIups == null) pathIups = new HashSet<RTPartPathOccurrence>();
					pathIups.add(rClone);
                        hasClonedPaths = true;
					}
				}
		} catch (Exception e) {
			e.getStackTrace();
			// Any failure is rethrown as a WTException without the original cause.
			throw new WTException ();
		}
		
		// Returns null when puo has no path children.
		return pathIups;
	}

        // remove the given nodes from the graph and from their parents' children
     public void removeElementWithChildren (Collection nds) {
          for (Object nd : nds) {
               Set<Object> parnts = parents.get(nd);//update children map
               nodes.remove(nd);
               // The removed node's own children stay as nodes; only the node and its parent edges
               // are dropped.
               children.remove(nd);
              parents.remove(nd);
               if (parnts != null && !parnts.isEmpty()) {
                    for (Object parnt : parnts) {
                         Set<Object> chldrn = children.get(parnt);
                         if (chldrn != null) {
                              chldrn.remove(nd);
                         }
                    }
               } //else is root
      
          }
     }
    @Override
    public NavigatedGraph clone () {
    	Map<Object, Set<Object>> chs = new HashMap<Object, Set<Object>>();
    	for (Map.Entry<Object, Set<Object>> ntry : children.entrySet()){
    		Set<Object> chis = new HashSet<Object>(ntry.getValue());
    		chs.put(ntry.getKey(), chis);
    	}
    	// Children sets and the state, detail and tag maps are copied shallowly; tag sets and the
    	// objects themselves are shared with this graph.
    	NavigatedGraph ng = new NavigatedGraph(parent, child, chs, new HashMap(this.states), new HashMap(this.details), new HashMap(this.tags));
    	  	
    	return ng;
    }
} //NavigatedGraph
