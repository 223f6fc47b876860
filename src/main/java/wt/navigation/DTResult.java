package wt.navigation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.epm.EPMDocument;
import wt.epm.structure.EPMMemberLink;
import wt.fc.Persistable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.filter.FilterCache;
import wt.log4j.LogR;
import wt.occurrence.PathToOccurrence;
import wt.part.PartUsesOccurrence;
import wt.part.WTPart;
import wt.part.WTPartUsageLink;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.struct.IteratedUsageLink;

/**
 * Read-only view over one dependency-discovery result. Lookup tables for parents, occurrence paths
 * and component IDs are derived lazily from graphs and kept, so graphs must not change after
 * construction.
 */
public class DTResult implements Serializable {
	private static final Logger log = LogR.getLogger(DTResult.class.getName());
	private Map<Persistable, Map<Integer, List<NavigatedGraph>>> graphs;
	/**
	 * Inverse of graphs, keyed by end node and then by unit type. Built once by getParents().
	 */
	private Map<Object, Map<Integer, List<NavigatedGraph>>> pgraphs;
	private Map<String, FilterCache> filters;
	/**
	 * Shared by both key kinds: String occurrence IDs and their Long form. Each kind is added
	 * once, tracked by cids.
	 */
	private Map<Object, Set<PathToOccurrence>> components;
	/**
	 * Index 0 marks the String keys of components as loaded, index 1 the Long keys.
	 */
	private boolean[] cids = {false, false};
	private Map<PathToOccurrence, NavigatedGraph> paths;
	private Map<Persistable, List> messages;
	private String[] errorMsgs;
	private WTCollection objs;
	private Collection chunkSeeds;
	private Sorting sorting;
	private Set<Persistable> parents;
	private String cacheID;
	private Boolean hasPathToOccurrence;
	private Boolean hasCycles;
	private boolean hasUnresolvedObjectsByAccessRights = false;
	private boolean isAborted = false;
	private boolean isIncompleted = false;
	private boolean wasPathToOccurrenceAlwaysRequested = false;
	/**
	 * Cached result of getCyclicDependents; null until first computed.
	 */
	private Collection[] cyclicDependents;
	private Set<Persistable> visited;
	/**
	 * Node to strong-component index, filled by dfs. Released once cyclicDependents is built.
	 */
	private Map<Persistable, Integer> id;
	/**
	 * Counter reused by both passes. In reverseDFS it is the next free post-order slot; after
	 * analyzeConnectivity it is the number of strong components.
	 */
	int cnt;
	/**
	 * Post-order of the reverse traversal, read from the end to seed the forward pass.
	 */
	Persistable[] dfsPostR;

	/**
	 * @param objs -
	 *            collected objects as a result of a dependency discovery.
	 * @param graphs -
	 *            navigated graphs as a result of a dependency discovery, keyed by the start node
	 *            and then by the navigation unit type.
	 * @param errorMsgs -
	 *            error messages reported during the dependency discovery.
	 * @param parents -
	 *            set objects (start nodes) having at least one child object found by a dependency discovery.
	 * @param cacheID -
	 *            identifier of a cache associated with this result.
	 * @param filters -
	 *            filters used for dependency discovery.
	 * @param hasUnresolvedObjectsByAccessRights -
	 *            indicates whether a dependency discovery has detected objects where the access control disables objects further
	 *            processing.
	 * @param sorting -
	 *            specifies the key definition used to sort the child objects.
	 */
	public DTResult(WTCollection objs, Map<Persistable, Map<Integer, List<NavigatedGraph>>> graphs, String[] errorMsgs, Set<Persistable> parents, String cacheID, Map<String, FilterCache> filters, boolean hasUnresolvedObjectsByAccessRights, Sorting sorting) {
		// Defaults: not aborted, complete, no chunk seeds, path to occurrence not always
		// requested, no messages.
		this(objs, graphs, errorMsgs, parents, cacheID, filters, hasUnresolvedObjectsByAccessRights, sorting, false, false, null, false, null);
	}

	public DTResult(WTCollection objs, Map<Persistable, Map<Integer, List<NavigatedGraph>>> graphs, String[] errorMsgs, Set<Persistable> parents, String cacheID, Map<String, FilterCache> filters, boolean hasUnresolvedObjectsByAccessRights, Sorting sorting,
			boolean isAborted, boolean isIncompleted, Collection chunkSeeds) {
		this(objs, graphs, errorMsgs, parents, cacheID, filters, hasUnresolvedObjectsByAccessRights, sorting, isAborted, isIncompleted, chunkSeeds, false, null);
	}

	public DTResult(WTCollection objs, Map<Persistable, Map<Integer, List<NavigatedGraph>>> graphs, String[] errorMsgs, Set<Persistable> parents, String cacheID, Map<String, FilterCache> filters, boolean hasUnresolvedObjectsByAccessRights, Sorting sorting,
			boolean isAborted, boolean isIncompleted, Collection chunkSeeds, boolean wasPathToOccurrenceAlwaysRequested) {
		this(objs, graphs, errorMsgs, parents, cacheID, filters, hasUnresolvedObjectsByAccessRights, sorting, isAborted, isIncompleted, chunkSeeds, wasPathToOccurrenceAlwaysRequested, null);
	}

	/**
	 * Stores the given references as they are, so later changes by the caller show through this
	 * result.
	 */
	public DTResult(WTCollection objs, Map<Persistable, Map<Integer, List<NavigatedGraph>>> graphs, String[] errorMsgs, Set<Persistable> parents, String cacheID, Map<String, FilterCache> filters, boolean hasUnresolvedObjectsByAccessRights, Sorting sorting,
			boolean isAborted, boolean isIncompleted, Collection chunkSeeds, boolean wasPathToOccurrenceAlwaysRequested, Map messages) {
		this.graphs = graphs;
		this.errorMsgs = errorMsgs;
		this.objs = objs;
		this.parents = parents;
		this.cacheID = cacheID;
		this.filters = filters;
		this.hasUnresolvedObjectsByAccessRights = hasUnresolvedObjectsByAccessRights;
		this.sorting = sorting;
		this.isAborted = isAborted;
		this.isIncompleted = isIncompleted;
		this.chunkSeeds = chunkSeeds;
		this.wasPathToOccurrenceAlwaysRequested = wasPathToOccurrenceAlwaysRequested;
		this.messages = messages;
	}

	/**
	 * Use this method to retrieve all collected objects during dependency discovery.
	 * To obtain the collected objects only of particular type use {@link #getNavigationUnits(wt.fc.Persistable)}
	 * and for each start node extract child/end nodes.
	 */
	public WTCollection getCollectedObjects() {
		// Returns objs itself when there is no sorting or fewer than two objects; otherwise
		// returns a new sorted list.
		return getSortedObjects(objs);
	}

	/**
	 * Get all EPMMemberLink or WTPartUsageLink objects associated with a full path of occurrence component IDs.
	 *
	 * @param componentIds - the path of component IDs
	 * @return List of member links found for the occurrences matching the path.
	 */
	public List getMemberLinksByComponentIds(long[] componentIds) {
		// Links come back flat, in path order, and one path can add several links, so list
		// positions need not line up with componentIds.
		List linksByPathToOccurrence = getLinksByPathToOccurrence(getPathToOccurrenceByComponentIds(componentIds));
		if (log.isTraceEnabled()) {
			for (int i = 0; i < linksByPathToOccurrence.size(); i++) {
				log.trace((i < componentIds.length ? String.valueOf(componentIds[i]) : "-") + "=" + linksByPathToOccurrence.get(i));
			}
		}
		return linksByPathToOccurrence;
	}

	/**
	 * Get member links for a given path of NDIds.
	 *
	 * @param ndIds - path of occurrence NDIds.
	 * @return List of member links found for the occurrences matching the path.
	 */
	public List getMemberLinksByNDIds(String[] ndIds) {
		List linksByPathToOccurrence = getLinksByPathToOccurrence(getPathToOccurrenceByNDIds(ndIds));
		if (log.isTraceEnabled()) {
			for (int i = 0; i < linksByPathToOccurrence.size(); i++) {
				log.trace((i < ndIds.length ? ndIds[i] : "-") + "=" + linksByPathToOccurrence.get(i));
			}
		}
		return linksByPathToOccurrence;
	}

	/**
	 * For each path, EPMMemberLink parents are used first. Only when that lookup returns null does
	 * it go through PartUsesOccurrence to the WTPartUsageLink of the first such occurrence. An
	 * empty, non-null EPM result does not fall back.
	 */
	private List getLinksByPathToOccurrence(List<PathToOccurrence> list) {
		List links = new ArrayList();
		for (PathToOccurrence path : list) {
			// Expects every given path to be in getPaths(); a path with no owning unit yields null
			// here.
			NavigationUnit navigationUnit = getNavigationUnitByPathToOccurrence(path);
			Set parnts = navigationUnit.getParnts(path, EPMMemberLink.class, true);
			if (parnts == null) {
				parnts = navigationUnit.getParnts(path, PartUsesOccurrence.class, true);
				if (parnts != null && !parnts.isEmpty()) {
					parnts = navigationUnit.getParnts(parnts.iterator().next(), WTPartUsageLink.class, true);
				}
			}
			if (parnts != null && !parnts.isEmpty()) {
				links.addAll(parnts);
			}
		}
		return links;
	}

	/**
	 * @param startIterated (!=null)
	 * @param endIterated (may be null)
	 * @return collection of IteratedUsageLink objects between pairs (start iterated, end iterated); empty if none found
	 */
	public WTCollection getIteratedUsageLinks(Iterated startIterated, Iterated endIterated) {
		// Created only when a link is found, so the shared empty collection is returned otherwise;
		// callers must not add to that.
		WTCollection iteratedLinks = null;
		if (startIterated != null) {
			NavigationUnit[] navigationUnits;
			// With no end node, every unit starting at startIterated is searched. Otherwise only
			// the single start/end unit is searched, which may be null.
			if (endIterated == null) {
				navigationUnits = getNavigationUnits(startIterated);
			} else {
				navigationUnits = new NavigationUnit[]{getNavigationUnit(startIterated, endIterated)};
			}
			if (navigationUnits != null) {
				for (int i = 0; i < navigationUnits.length; i++) {
					if (navigationUnits[i] != null) {
						Set childrn = navigationUnits[i].getChildrn(startIterated, IteratedUsageLink.class, true);
						if (childrn != null && !childrn.isEmpty()) {
							if (iteratedLinks == null) {
								iteratedLinks = new WTHashSet();
							}
							iteratedLinks.addAll(childrn);
						}
					}
				}
			}
		}
		return iteratedLinks == null ? CollectionsHelper.EMPTY_COLLECTION : iteratedLinks;
	}

	/**
	 * Get a path of occurrences for a full path of occurrence IDs.
	 * For each element, only the first occurrence whose path has the element's depth is checked against the input path.
	 *
	 * @param componentIds full path of occurrence component IDs.
	 * @return list of occurrences sharing the leading part of the input <code>componentIds</code> path.
	 */
	public List<PathToOccurrence> getPathToOccurrenceByComponentIds(long[] componentIds) {
		// Element i of componentIds is matched only against paths of depth i+1. For {10, 20},
		// index 0 needs a path [10] and index 1 needs a path [10, 20].
		List list = new ArrayList();
		next:
		for (int i = 0; i < componentIds.length; i++) {
			// A long is boxed to Long here, so it hits the Long-keyed entries of components.
			Set pathToOccurrenceByComponentId = getPathToOccurrenceByComponentId(componentIds[i]);
			if (pathToOccurrenceByComponentId == null || pathToOccurrenceByComponentId.isEmpty()) {
				continue;
			}
			Iterator iterator = pathToOccurrenceByComponentId.iterator();
			while (iterator.hasNext()) {
				PathToOccurrence path = (PathToOccurrence)iterator.next();
				long[] ids = DependencyHelper.convert(path);

				// The first path of the right depth decides this element whether it matches or
				// not; other paths with the same ID are not tried.
				if (ids.length == i + 1) {
					boolean match = true;
					for (int j = 0; j < ids.length && match; j++) {
						match = ids[j] == componentIds[j];
					}
					if (match) {
						list.add(path);
					}
					// Moves to the next element after the first path of matching depth, matched or
					// not.
					continue next;
				}
			}
		}
		// Entries skipped by continue shift list positions, so the traced ID need not belong to
		// the traced path.
		if (log.isTraceEnabled()) {
			for (int i = 0; i < list.size(); i++) {
				log.trace(componentIds[i] + "=" + list.get(i));
			}
		}
		return list;
	}

	/**
	 * Get a path of occurrences for a full path of NDIds.
	 *
	 * @param ndIds full path of NDIds
	 * @return list of occurrences which have the same leading NDIds path as the input parameter.
	 */
	public List<PathToOccurrence> getPathToOccurrenceByNDIds(String[] ndIds) {
		// Unlike the component-ID variant, every path of depth i+1 is checked, so one element can
		// add several paths.
		List list = new ArrayList();
		for (int i = 0; i < ndIds.length; i++) {
			Set pathToOccurrenceByComponentId = getPathToOccurrenceByComponentId(ndIds[i]);
			if (pathToOccurrenceByComponentId == null || pathToOccurrenceByComponentId.isEmpty()) {
				continue;
			}
			Iterator iterator = pathToOccurrenceByComponentId.iterator();
			while (iterator.hasNext()) {
				PathToOccurrence path = (PathToOccurrence)iterator.next();
				String[] ids = path.getOccIDSequence();

				if (ids.length == i + 1) {
					boolean match = true;
					for (int j = 0; j < ids.length && match; j++) {
						// Compares by equals, so NDIds match by content and case.
						match = ids[j].equals(ndIds[j]);
					}
					if (match) {
						list.add(path);
					}
				}
			}
		}
		if (log.isTraceEnabled()) {
			for (int i = 0; i < list.size(); i++) {
				log.trace((i < ndIds.length ? ndIds[i] : "-") + "=" + list.get(i));
			}
		}
		return list;
	}

	/**
	 * @param componentId the ID of component (aka as occurrence ID); a String is looked up as NDId
	 * @return set of occurrences associated with the componentId; or null if there is no such components within expected dependencies.
	 */
	public Set<PathToOccurrence> getPathToOccurrenceByComponentId(Object componentId) {
		// The runtime type of componentId selects the key kind: a String is matched against String
		// IDs, any other object against Long IDs. An Integer therefore never matches.
		return getComponents(componentId instanceof String).get(componentId);
	}

	/**
	 * Collects the member links of all occurrences having the given component ID.
	 * To analyze objects per component path use getMemberLinksByComponentIds or getMemberLinksByNDIds.
	 *
	 * @param componentId the NDId of occurrence or the occurrence ID
	 * @return set of member links associated with the <code>componentId</code>; or null if no occurrence was found.
	 */
	public Set getMemberLinkByOccurrenceIdentifier(Object componentId) {
		// Stays null, not empty, when no occurrence has this ID.
		Set links = null;
		Set sPath = getPathToOccurrenceByComponentId(componentId);
		if (sPath != null && !sPath.isEmpty()) {
			links = new HashSet();
			Iterator iterator = sPath.iterator();
			while (iterator.hasNext()) {
				PathToOccurrence path = (PathToOccurrence)iterator.next();
				NavigationUnit navigationUnit = getNavigationUnitByPathToOccurrence(path);
				// Same EPM-first, then part-usage fallback as getLinksByPathToOccurrence.
				Set parnts = navigationUnit.getParnts(path, EPMMemberLink.class, true);
				if (parnts == null) {
					parnts = navigationUnit.getParnts(path, PartUsesOccurrence.class, true);
					if (parnts != null && !parnts.isEmpty()) {
						parnts = navigationUnit.getParnts(parnts.iterator().next(), WTPartUsageLink.class, true);
					}
				}
				if (parnts != null && !parnts.isEmpty()) {
					links.addAll(parnts);
				}
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("Member links with componentId=" + componentId + " :\n" + links);
		}
		return links;
	}

	/**
	 * Check if full path of occurrence is retrieved.
	 * @return <code>true</code> - every node of the path is retrieved; <code>false</code> -
	 * at least one node of the input path was not reached.
	 */
	public boolean isPathRetrieved(long[] componentIds) {
		// Checks only that each ID occurs somewhere in the result, not that the IDs form one
		// chain. An empty array counts as retrieved.
		boolean retrieved = true;
		for (int i = 0; i < componentIds.length && retrieved; i++) {
			Set pathToOccurrenceByComponentId = getPathToOccurrenceByComponentId(componentIds[i]);
			retrieved = pathToOccurrenceByComponentId != null && !pathToOccurrenceByComponentId.isEmpty();
		}
		return retrieved;
	}

	/**
	 * Check if full path of occurrence is retrieved.
	 * @return <code>true</code> - every node of the path is retrieved; <code>false</code> -
	 * at least one node of the input path was not reached.
	 */
	public boolean isPathRetrieved(String[] ndIds) {
		boolean retrieved = true;
		for (int i = 0; i < ndIds.length && retrieved; i++) {
			Set pathToOccurrenceByComponentId = getPathToOccurrenceByComponentId(ndIds[i]);
			retrieved = pathToOccurrenceByComponentId != null && !pathToOccurrenceByComponentId.isEmpty();
		}
		return retrieved;
	}

	/**
	 * Get the drawings associated with EPMDocument
	 *
	 * @param document EPMDocument
	 * @return WTCollection of the drawings.
	 */
	public WTCollection getDrawings(EPMDocument document) {
		return getChildrenByType("Drawings", CollectionRequest.CAD_RELATED_DRAWINGS, document);
	}

	/**
	 * Get the associated objects (EPMDocument for WTPart and WTPart for EPMDocument).
	 *
	 * @param document EPMDocument or WTPart
	 * @return WTCollection of the associated objects.
	 */
	public WTCollection getAssociated(Iterated document) {
		// Any Iterated that is not an EPMDocument is treated as a WTPart.
		return getChildrenByType("Associated", document instanceof EPMDocument ? CollectionRequest.CAD_RELATED_WTPARTS : CollectionRequest.WTPART_RELATED_CADS, document);
	}

	/**
	 * Get the family members of a specified EPMDocument.
	 *
	 * @param document EPMDocument
	 * @return WTCollection of the family members.
	 */
	public WTCollection getFamilyMembers(EPMDocument document) {
		WTCollection family = CollectionsHelper.EMPTY_COLLECTION;
		// Documents that are neither instance nor generic have no family, so the shared empty
		// collection is returned.
		if (document.isInstance() || document.isGeneric()) {
			EPMDocument topGeneric = document.isTopGeneric() ? document : null;
			if (topGeneric == null) {
				// try to get top generic
				WTCollection parents = getChildrenByType("Family", CollectionRequest.FAMILY, document);
				if (parents != null && !parents.isEmpty()) {
					try {
						topGeneric = (EPMDocument)parents.persistableIterator().next();
					} catch (WTException e) {
						e.printStackTrace();
					}
				}
			}
			if (topGeneric != null) {
				family = new WTHashSet();
				family.add(topGeneric);
				// Family members are the start nodes of FAMILY units that end at the top generic,
				// so the inverse map is used here.
				family.addAll(getParentsByType("Family", CollectionRequest.FAMILY, topGeneric));
			}
		}
		return family;
	}

	/**
	 * Get the chain of generics of an instance EPMDocument.
	 *
	 * @param document EPMDocument
	 * @return WTCollection of the generics; empty if the document is not an instance.
	 */
	public WTCollection getGenerics(EPMDocument document) {
		// Only instances have generics to walk up to.
		if (!document.isInstance()) {
			return CollectionsHelper.EMPTY_COLLECTION;
		}
		WTCollection generics = new WTArrayList();
		EPMDocument parent = document;
		// Follows the first FAMILY_GENERICS child at each level until a non-instance is reached.
		// Every child of every level is added, not just the one followed.
		while (parent != null && parent.isInstance()) {
			WTCollection parents = getChildrenByType("Generics", CollectionRequest.FAMILY_GENERICS, parent);
			if (parents != null && !parents.isEmpty()) {
				generics.addAll(parents);
				try {
					parent = (EPMDocument)parents.persistableIterator().next();
				} catch (WTException e) {
					// A failed read ends the walk; generics found so far are still returned.
					parent = null;
					log.error(e, e);
				}
			} else {
				parent = null;
			}
		}
		return generics;
	}

	/**
	 * As required and optional CAD members together.
	 *
	 * @param document EPMDocument
	 * @return WTCollection of the CAD members.
	 */
	public WTCollection getCADMembers(EPMDocument document) {
		WTCollection cadMembers = new WTHashSet();
		// A set, so a document that is both required and optional appears once.
		cadMembers.addAll(getRequiredCADMembers(document));
		cadMembers.addAll(getOptionalCADMembers(document));
		return cadMembers;
	}

	/**
	 * Get the required CAD members.
	 *
	 * @param document EPMDocument
	 * @return WTCollection of required CAD members.
	 */
	public WTCollection getRequiredCADMembers(EPMDocument document) {
		return getChildrenByType("Required members", CollectionRequest.REQUIRED_MEMBER_DEPENDENTS, document);
	}

	/**
	 * Get the optional CAD members.
	 *
	 * @param document EPMDocument
	 * @return WTCollection of optional CAD members.
	 */
	public WTCollection getOptionalCADMembers(EPMDocument document) {
		return getChildrenByType("Optional members", CollectionRequest.OPTIONAL_MEMBER_DEPENDENTS, document);
	}

	/**
	 * Required and optional CAD references together.
	 *
	 * @param document EPMDocument
	 * @return WTCollection of the CAD references.
	 */
	public WTCollection getCADReferences(EPMDocument document) {
		WTCollection cadReferences = new WTHashSet();
		// A set, so a reference that is both required and optional appears once.
		cadReferences.addAll(getRequiredCADReferences(document));
		cadReferences.addAll(getOptionalCADReferences(document));
		return cadReferences;
	}
/*-----------------------*
Part related WTDocuments
-------------------------*/
	 /**
     * Get part related WTDocuments.
     *
     * @param part WTPart
     * @return WTCollection of related WTDocuments.
     */
    public WTCollection getPartRelatedWTDocuments(WTPart part) {
    	return getChildrenByType("Part related WTDocuments", CollectionRequest.WTPART_RELATED_WTDOCUMENTS, part);
    }
	/**
	 * Get the required CAD references.
	 *
	 * @param document EPMDocument
	 * @return WTCollection of required CAD references.
	 */
	public WTCollection getRequiredCADReferences(EPMDocument document) {
		return getChildrenByType("Required references", CollectionRequest.REQUIRED_REF_DEPENDENTS, document);
	}

	/**
	 * Get the optional CAD references.
	 *
	 * @param document EPMDocument
	 * @return WTCollection of optional CAD references.
	 */
	public WTCollection getOptionalCADReferences(EPMDocument document) {
		return getChildrenByType("Optional references", CollectionRequest.OPTIONAL_REF_DEPENDENTS, document);
	}

	/**
	 * Get the part members.
	 *
	 * @param part WTPart
	 * @return WTCollection of the part members.
	 */
	public WTCollection getPartMembers(WTPart part) {
		return getChildrenByType("Members", CollectionRequest.WTPART_MEMBERS, part);
	}

	/**
	 * Get the child navigation units.
	 * @param part
	 * @return navigation units with specified start node.
	 */
	public NavigationUnit[] getChildren(Iterated part) {
		// The typed empty array makes toArray return a NavigationUnit[]. An empty list leaves a
		// zero-length array rather than null.
		NavigationUnit[] children = new NavigationUnit[0];
		List list = getChildren(null, part);
		if (list != null && !list.isEmpty()) {
			children = (NavigationUnit[])list.toArray(children);
		}
		if (log.isTraceEnabled()) {
			log.trace("Children of " + part + ":\n");
			for (int i = 0; i < children.length; i++) {
				log.trace((i + 1) + "." + children[i]);
			}
		}
		return children;
	}

	/**
	 * @param node
	 * @return the parents navigation units.
	 */
	public NavigationUnit[] getParents(Iterated node) {
		NavigationUnit[] parents = new NavigationUnit[0];
		List list = getParents(null, node);
		if (list != null && !list.isEmpty()) {
			parents = (NavigationUnit[])list.toArray(parents);
		}
		if (log.isTraceEnabled()) {
			log.trace("Parents of " + NavigatedGraph.getObjectInfo(node, true) + ":\n");
			for (int i = 0; i < parents.length; i++) {
				log.trace((i + 1) + "." + parents[i]);
			}
		}
		return parents;
	}

	/**
	 * @param persistable - object to query the navigation units.
	 * @return the navigation units for the specified object.
	 */
	public NavigationUnit[] getNavigationUnits(Persistable persistable) {
		// The cast relies on the array created in getNavigatedGraphs being
		// NavigationUnit-compatible.
		return (NavigationUnit[])getNavigatedGraphs(persistable, null);
	}

	/**
	 * @param persistable - iterated to query the navigation units.
	 * @param type - navigation unit type to filter.
	 * @return the navigation units with the type and specified start node.
	 */
	public NavigationUnit[] getNavigationUnitsByType(Persistable persistable, int type) {
		return (NavigationUnit[])getNavigatedGraphs(persistable, type);
	}

	/**
	 * @param startNode
	 * @param endNode - iterated to query the link.
	 * @return navigation unit with specified start and end object.
	 */
	public NavigationUnit getNavigationUnit(Persistable startNode, Persistable endNode) {
		return getNavigatedGraph(startNode, endNode);
	}

	/**
	 * @return the collected navigation units.
	 */
	public NavigationUnit[] getCollectedNavigationUnits() {
		return (NavigationUnit[])getCollectedNavigatedGraphs(null);
	}

	/**
	 * @param type navigation unit type to filter
	 * @return the collected navigation units.
	 */
	public NavigationUnit[] getCollectedNavigationUnits(int type) {
		return (NavigationUnit[])getCollectedNavigatedGraphs(type);
	}

	public NavigatedGraph[] getNavigatedGraphs(Persistable persistable) {
		return getNavigatedGraphs(persistable, null);
	}

	public NavigatedGraph[] getNavigatedGraphs(Persistable persistable, Integer type) {
		if (log.isTraceEnabled()) {
			log.trace("Navigation units for " + NavigatedGraph.getObjectInfo(persistable, true) + " :");
		}
		NavigatedGraph[] units = new NavigatedGraph[0];
		// Iterated nodes are looked up as start nodes in graphs. Other persistables are found by
		// scanning every unit for the node anywhere in it.
		if (persistable instanceof Iterated) {
			List list = getChildren(type, persistable);
			if (list != null && !list.isEmpty()) {
				units = (NavigatedGraph[])list.toArray(units);
			}
		} else if (graphs != null && !graphs.isEmpty()) {
			Set set = new HashSet();
			for (Map map : graphs.values()) {
				Iterator it1 = map.entrySet().iterator();
				while (it1.hasNext()) {
					Map.Entry entry = (Map.Entry)it1.next();
					if (type == null || type.equals(entry.getKey())) {
						Iterator it2 = ((List)entry.getValue()).iterator();
						while (it2.hasNext()) {
							NavigatedGraph graph = (NavigatedGraph)it2.next();
							if (graph.hasNode(persistable)) {
								set.add(graph);
							}
						}
					}
				}
			}
			if (!set.isEmpty()) {
				// Built from a set, so the order is arbitrary and no sorting is applied.
				units = (NavigatedGraph[])new ArrayList(set).toArray(units);
			}
		}
		if (log.isTraceEnabled()) {
			for (int i = 0; i < units.length; i++) {
				log.trace((i + 1) + "." + units[i]);
			}
		}
		return units;
	}

	public NavigatedGraph getNavigatedGraph(Persistable startNode, Persistable endChild) {
		NavigatedGraph link = null;
		// Both nodes must be among the collected objects; otherwise null is returned without
		// looking at graphs.
		if (objs != null && !objs.isEmpty() && objs.contains(startNode) && objs.contains(endChild)) {
			NavigatedGraph[] links = getNavigatedGraphs(startNode, null);
			// Returns the first unit whose end node equals endChild, in the sorted order of
			// getNavigatedGraphs.
			for (int i = 0; i < links.length && link == null; i++) {
				if (links[i].getEndNode().equals(endChild)) {
					link = links[i];
				}
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("Navigation unit for [" + NavigatedGraph.getObjectInfo(startNode, true) + "," + NavigatedGraph.getObjectInfo(endChild, true) + "]\n" + link);
		}
		return link;
	}

	/**
	 * A null type collects all types. Requires graphs to be non-null. The order is arbitrary
	 * because of the set.
	 */
	public NavigatedGraph[] getCollectedNavigatedGraphs(Integer type) {
		Set units = new HashSet();
		Iterator it = graphs.values().iterator();
		while (it.hasNext()) {
			Map map = (Map)it.next();
			Iterator it1 = map.entrySet().iterator();
			while (it1.hasNext()) {
				Map.Entry entry = (Map.Entry)it1.next();
				if (type == null || type.equals(entry.getKey())) {
					units.addAll((Collection)entry.getValue());
				}
			}
		}
		return (NavigatedGraph[])new ArrayList(units).toArray(new NavigatedGraph[0]);
	}

	/**
	 * @return Error messages.
	 */
	public String[] getErrorMessages() {
		return errorMsgs;
	}

	public List getMessages(Persistable persistable) {
		// Null when the result has no message map or no messages for this object.
		return messages == null ? null : (List) messages.get(persistable);
	}

	/**
	 * By cache id an external client can track cache creation and deletion in time.
	 *
	 * @return cacheID.
	 */
	public String getCacheID() {
		return cacheID;
	}

	/**
	 * This flag indicates whether the checked object has any children from the
	 * objects of defined dependencies.
	 *
	 * @param object - object to check
	 *
	 * @return true - some children found; <code>false</code> - the object does not have any child from dependencies.
	 */
	public boolean isParent(Persistable object) {
		// Null parents is treated as no children.
		boolean parent = parents == null ? false : parents.contains(object);
		if (log.isTraceEnabled()) {
			log.trace("Has " + object + " children=" + parent);
		}
		return parent;
	}

	/**
	 * Indicates an absence of some dependent objects
	 * related to the caller-based user access rights.
	 *
	 * @return <code>true</code> some dependent objects are not accessible by the caller-based user access rights.
	 */
	public boolean hasUnresolvedObjectsByAccessRights() {
		return hasUnresolvedObjectsByAccessRights;
	}

	public boolean isIncompleted() {
		return isIncompleted;
	}

	public boolean isAborted() {
		return isAborted;
	}

	public NavigationUnit getNavigationUnitByPathToOccurrence(PathToOccurrence path) {
		// Null when the path is not inside any collected unit.
		NavigationUnit navigationUnit = getPaths().get(path);
		if (log.isTraceEnabled()) {
			log.trace("Path " + path + " found in " + navigationUnit);
		}
		return navigationUnit;
	}

	public Collection getChunkSeeds() {
		return chunkSeeds;
	}

	public String toString() {
		return "cacheID=" + cacheID +
		"\nobjs=" + objs +
		"\nchunkSeeds=" + chunkSeeds +
		"\ngraphs=" + graphs +
		"\nerrosrs=" + errorMsgs +
		"\nparents=" + parents +
		"\nsorting=" + sorting +
		"\nhasUnresolvedObjectsByAccessRights=" + hasUnresolvedObjectsByAccessRights +
		"\nfilters=" + filters +
		"\nisAborted=" + isAborted +
		"\nisIncomplete=" + isIncompleted +
		"\nmessages=" + messages;
	}

/*-------------------------*
		private methods
-------------------------*/

	private List<NavigationUnit> getChildren(Integer type, Persistable startNode) {
		// Requires graphs to be non-null.
		Map map = graphs.get(startNode);
		if (map == null || map.isEmpty()) {
			return Collections.EMPTY_LIST;
		}

		// With a type, the stored list itself is used and may be null when no unit of that type
		// exists. Without a type, all types are merged into a new list.
		List list = type == null ? new ArrayList() : (List)map.get(type);
		if (type == null) {
			for (List value : (Collection<List>)map.values()) {
				list.addAll(value);
			}
		}
		// true groups and sorts by end node.
		return getSortedUnits(list, true);
	}

	private List<NavigationUnit> getParents(Integer type, Persistable node) {
		Map map = (Map)getParents().get(node);
		if (map == null || map.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		// Same rule as getChildren: the list for a type may be null and is then returned as null.
		List list = type == null ? new ArrayList() : (List)map.get(type);
		if (type == null) {
			for (List value : (Collection<List>)map.values()) {
				list.addAll(value);
			}
		}
		// false groups and sorts by start node, since these units lead into the node.
		return getSortedUnits(list, false);
	}

	private WTCollection getSortedObjects(WTCollection objs) {
		if (objs == null || objs.size() < 2 || sorting == null) {
			return objs;
		}
		return new WTArrayList(sorting.sort(objs.persistableCollection()));
	}

	/**
	 * Lists of fewer than two units come back as the same instance, so callers must not change
	 * them. Without sorting, duplicates are removed and order is lost.
	 */
	private List getSortedUnits(List<NavigationUnit> units, boolean end) {
		if (units == null || units.size() < 2) return units;
		if (sorting == null) {
			Set set = new HashSet(units);
			return new ArrayList(set);
		}

		// Units are grouped by the node being sorted, so units sharing that node stay together in
		// the output.
		Map map = new HashMap();
		for (NavigationUnit unit : units) {
			Persistable obj = end ? unit.getEndNode() : unit.getStartNode();
			Set set = (Set)map.get(obj);
			if (set == null) {
				set = new HashSet();
				map.put(obj, set);
			}
			set.add(unit);
		}

		// Nodes are ordered by the sorting key; units inside one group keep set order.
		List sorted = sorting.sort(map.keySet());
		List list = new ArrayList();
		for (int i = 0; i < sorted.size(); i++) {
			list.addAll((Collection)map.get(sorted.get(i)));
		}

		return list;
	}

	/**
	 * Inverts graphs once: each unit is filed under its end node and its type. Later changes to
	 * graphs are not reflected.
	 */
	private Map getParents() {
		if (pgraphs == null) {
			pgraphs = new HashMap();
			if (graphs != null && !graphs.isEmpty()) {
				for (Map.Entry entry : graphs.entrySet()) {
					Persistable node = (Persistable)entry.getKey();
					Map map = (Map)entry.getValue();
					Iterator it = map.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry entry1 = (Map.Entry)it.next();
						Integer type = (Integer)entry1.getKey();
						List units = (List)entry1.getValue();
						Iterator it1 = units.iterator();
						while (it1.hasNext()) {
							NavigatedGraph graph = (NavigatedGraph)it1.next();
							Persistable parent = graph.getEndNode();
							Map pmap = (Map)pgraphs.get(parent);
							if (pmap == null) {
								pmap = new HashMap();
								pgraphs.put(parent, pmap);
							}
							List list = (List)pmap.get(type);
							if (list == null) {
								list = new ArrayList();
								pmap.put(type, list);
							}
							list.add(graph);
						}
					}
				}
			}
		}
		return pgraphs;
	}

	private WTCollection getChildrenByType(String title, Integer type, Iterated startNode) {
		if (log.isTraceEnabled()) {
			log.trace(title + " " + NavigatedGraph.getObjectInfo(startNode, true) + " :");
		}
		List list = getChildren(type, startNode);
		if (list == null || list.isEmpty()) {
			// Returns the shared empty collection; callers must not add to it.
			return CollectionsHelper.EMPTY_COLLECTION;
		}
		WTCollection children = new WTHashSet();
		for (NavigationUnit unit : (List<NavigationUnit>)list) {
			// A set of end nodes, so two units ending at the same child give one entry.
			Persistable child = unit.getEndNode();
			children.add(child);
			if (log.isTraceEnabled()) {
				log.trace("\t" + NavigatedGraph.getObjectInfo(child, true));
			}
		}
		return children;
	}

	private WTCollection getParentsByType(String title, Integer type, Iterated startNode) {
		if (log.isTraceEnabled()) {
			log.trace(title + " " + NavigatedGraph.getObjectInfo(startNode, true) + " :");
		}
		List list = getParents(type, startNode);
		if (list == null || list.isEmpty()) {
			return CollectionsHelper.EMPTY_COLLECTION;
		}
		WTCollection parents = new WTHashSet();
		for (NavigationUnit unit : (List<NavigationUnit>)list) {
			// Collects start nodes, that is the parents of startNode.
			Persistable child = unit.getStartNode();
			parents.add(child);
			if (log.isTraceEnabled()) {
				log.trace("\t" + NavigatedGraph.getObjectInfo(child, true));
			}
		}
		return parents;
	}

	/**
	 * Maps each occurrence path to the unit that holds it. If several units hold the same path,
	 * the last one visited wins.
	 */
	private Map<PathToOccurrence, NavigatedGraph> getPaths() {
		if (paths == null) {
			paths = new HashMap<PathToOccurrence, NavigatedGraph>();
			Iterator it = graphs.values().iterator();
			while (it.hasNext()) {
				Map map = (Map)it.next();
				Iterator it1 = map.values().iterator();
				while (it1.hasNext()) {
					Iterator it2 = ((List)it1.next()).iterator();
					while (it2.hasNext()) {
						NavigatedGraph graph = (NavigatedGraph)it2.next();
						// This local shadows the paths field, which is why this.paths is used
						// below.
						Set paths = graph.getElements(PathToOccurrence.class, true);
						if (paths != null && !paths.isEmpty()) {
							Iterator it3 = paths.iterator();
							while (it3.hasNext()) {
								PathToOccurrence path = (PathToOccurrence)it3.next();
								this.paths.put(path, graph);
							}
						}

					}
				}
			}
		}
		return paths;
	}

	/**
	 * Loads only the requested key kind on the first call; the other kind is added when it is
	 * first asked for.
	 */
	private Map<Object, Set<PathToOccurrence>> getComponents(boolean isString) {
		int i = isString ? 0 : 1;
		if (cids[i] == false) {
			cids[i] = true;
			if (components == null) {
				components = new HashMap<Object, Set<PathToOccurrence>>();
			}
			Iterator it = graphs.values().iterator();
			while (it.hasNext()) {
				Map map = (Map)it.next();
				Iterator it1 = map.values().iterator();
				while (it1.hasNext()) {
					Iterator it2 = ((List)it1.next()).iterator();
					while (it2.hasNext()) {
						NavigatedGraph graph = (NavigatedGraph)it2.next();
						Set paths = graph.getElements(PathToOccurrence.class, true);
						if (paths != null && !paths.isEmpty()) {
							Iterator it3 = paths.iterator();
							while (it3.hasNext()) {
								PathToOccurrence path = (PathToOccurrence)it3.next();
								if (isString) {
									addEntry(path.getOccID(), components, path);
								} else {
									// Long key built from the occurrence ID, so numeric lookups
									// hit the same paths as the String lookups.
									addEntry(Long.valueOf(path.getOccID()), components, path);
								}
							}
						}
					}
				}
			}
		}
		return components;
	}

	private void addEntry(Object componentId, Map map, PathToOccurrence path) {
		// Writes to the components field; the map argument is not used.
		Set paths = (Set)components.get(componentId);
		if (paths == null) {
			paths = new HashSet();
			components.put(componentId, paths);
		}
		paths.add(path);
	}

	public boolean hasPathToOccurrence() {
		if (hasPathToOccurrence == null) {
			long startTime = System.currentTimeMillis();
			// Cached as FALSE before the scan, so the scan runs only once.
			hasPathToOccurrence = Boolean.FALSE;
			Iterator it = graphs.values().iterator();
			// Stops at the first unit that holds any path.
			while (it.hasNext() && !hasPathToOccurrence) {
				Iterator types = ((Map)it.next()).values().iterator();
				while (types.hasNext() && !hasPathToOccurrence) {
					Iterator it1 = ((Collection)types.next()).iterator();
					while (it1.hasNext()) {
						NavigatedGraph graph = (NavigatedGraph)it1.next();
						Set elements = graph.getElements(PathToOccurrence.class, true);
						// Assumes getElements returns non-null here.
						if (!elements.isEmpty()) {
							hasPathToOccurrence = Boolean.TRUE;
							break;
						}
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("hasPathToOccurrence[" + hasPathToOccurrence + "]=" + (System.currentTimeMillis() - startTime) + "ms");
			}
		}
		return hasPathToOccurrence.booleanValue();
	}

	public boolean wasPathToOccurrenceAlwaysRequested() {
		return wasPathToOccurrenceAlwaysRequested;
	}

	/**
	 * The argument only guards against an empty request. The answer is about all parents of this
	 * result and is cached.
	 */
	public boolean hasCycles(Collection parentsSet) {
		if (parentsSet == null || parentsSet.isEmpty()) return false;
		if (hasCycles == null) {
			hasCycles = getCyclicDependents().length > 0 ? Boolean.TRUE : Boolean.FALSE;
		}
		return hasCycles.booleanValue();
	}

	/**
	 * The returned array contains objects having the same strong connectivity component ID.
	 *
	 * @return array of collections of objects such that objects in each collection belong to the same strong connectivity
	 * component; only components with at least two objects are returned.
	 */
	public Collection[] getCyclicDependents() {
		// With no parents there are no edges to form a cycle, and nothing is cached.
		if (parents == null || parents.isEmpty()) return new Collection[0];
		if (cyclicDependents == null) {
			long startTime = System.currentTimeMillis();
			analyzeConnectivity();
			// When every node forms its own component there can be no cycle. For example, 3
			// parents with no loop give cnt = 3.
			if (cnt == parents.size()) {
				cyclicDependents = new Collection[0];;
			} else {
				// One bucket per component index. For A->B->A plus C, cnt = 2 and the buckets are
				// {A, B} and {C}.
				List list = new ArrayList(cnt);
				for (int i = 0; i < cnt; i++) {
					list.add(new HashSet());
				}
				Iterator it = id.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();
					Set set = (Set)list.get(((Integer)entry.getValue()).intValue());
					set.add(entry.getKey());
				}

				it = list.iterator();
				while (it.hasNext()) {
					Collection objects = (Collection)it.next();
					// Components of one node are dropped, so only loops of two or more nodes
					// remain.
					if (objects.size() < 2) { // not a cycle
						it.remove();
					}
				}

				cyclicDependents = (Collection[])list.toArray(new Collection[0]);
				if (log.isDebugEnabled()) {
					for (int i = 0; i < cyclicDependents.length; i++) {
						log.debug((i + 1) + " cycle#" + cyclicDependents[i].size());
						Iterator iterator = cyclicDependents[i].iterator();
						while (iterator.hasNext()) {
							log.debug("\t" + NavigatedGraph.getObjectInfo(iterator.next(), true));
						}
					}
					log.debug("getCyclicDependents[" + cyclicDependents.length + "]=" + (System.currentTimeMillis() - startTime) + "ms");
				}
			}
			// The mapping is only needed to fill the buckets; the cached array is kept instead.
			id = null;
		}
		return cyclicDependents;
	}

	// strongly connected components:
	// step 1. compute reverse DFS of G and set up inverse order from DFS ID
	// step 2. compute DFS of G' using the node order of the first step
	// NOTE: The graph contains only nodes coming from this DTResult
	private void analyzeConnectivity() {
		log.debug("Strong connectivity analysis for " + parents.size() + " parents...");
		long startTime = System.currentTimeMillis();

		if (!parents.isEmpty()) {
			// revrese DFS
			visited = new HashSet(parents.size());
			cnt = 0;
			// Sized by parents, so the reverse traversal must only reach nodes that are in
			// parents.
			dfsPostR = new Persistable[parents.size()];
			Iterator it = parents.iterator();
			while (it.hasNext()) {
				Persistable node = (Persistable)it.next();
				if (!visited.contains(node)) {
					reverseDFS(node);
				}
			}

			cnt = 0;
			visited = new HashSet(parents.size());
			id = new HashMap(parents.size());
			// Taking nodes in reverse post-order makes each dfs call stay inside one component.
			for (int i = dfsPostR.length - 1; i >= 0; i--) {
				Persistable node = dfsPostR[i];//get vertex by inverse traversal order index
				if (!visited.contains(node)) {
					dfs(node);
					cnt++; // new strong component
				}
			}
			dfsPostR = null;
			visited = null;
		}
		if (log.isDebugEnabled()) {
			log.debug("... completed " + (System.currentTimeMillis() - startTime) + " ms, found strongly connected components: " + cnt);
		}
	}

	// step 1 traversal order computation
	private void reverseDFS(Persistable node) {
		// Marked before recursing, so a cycle does not loop forever. Recursion depth grows with
		// the longest parent chain.
		visited.add(node);
		if (node instanceof Iterated) {
			NavigationUnit[] parents = getParents((Iterated)node);
			for (int i = 0; i < parents.length; i++) {
				NavigationUnit unit = parents[i];
				Persistable parent = unit.getStartNode();
				if (!visited.contains(parent)) reverseDFS(parent);
			}
		}
		// Post-order: a node is stored only after all of its ancestors.
		dfsPostR[cnt++] = node; //add for post-order
	}

	// step 2
	private void dfs(Persistable node) {
		// Every node reached in this call gets the current component index.
		id.put(node, cnt);
		visited.add(node);
		if (node instanceof Iterated) {
			NavigationUnit[] children = getChildren((Iterated)node);
			for (int i = 0; i < children.length; i++) {
				NavigationUnit unit = children[i];
				Persistable child = unit.getEndNode();
				// Children outside parents have no children of their own here and cannot be part
				// of a cycle, so they are skipped.
				if (!visited.contains(child) && parents.contains(child)) {
					dfs(child);
				}
			}
		}
	}
}
