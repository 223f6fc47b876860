/*
 * Walks an EPM document structure down caller-given occurrence paths, one level per pass. navigate
 * groups the paths by root and builds a query filter that keeps only member links from each seed
 * whose path id at the current level is listed. It runs one traced level through a shared
 * Navigator, marks occurrences that lie on no path as filtered, and takes the end nodes of
 * matching occurrences as the next seeds. Path and its two subclasses supply both the per-level
 * query filter and the prefix match against inflated occurrences, while the Navigator carries the
 * trace level, id counter and unfinished paths from one pass to the next.
 */
package wt.epm.navigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.navigator.query.FilterManager;
import wt.epm.navigator.query.PathOccurrence;
import wt.epm.navigator.query.RelationshipHandler;
import wt.epm.navigator.query.ResultGraph;
import wt.epm.navigator.query.Tracer;
import wt.epm.navigator.relationship.MemberLinks;
import wt.epm.occurrence.EPMPathToOccurrence;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.EPMHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.filter.FilteredStatus;
import wt.filter.NavigationFilter2;
import wt.navigation.NavigationUnit;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * Navigates along the paths specified, one path level at a time, using a filter on the path ids of each level.
 */
public class PathNavigator {
	private static EPMLogger logger = null;
	static {
		logger = EPMLogger.getLogger("wt.epm.navigator.PathNavigator");
	}

	/**
	 * Keeps the state that lets repeated one-level traces continue one another: level counts the
	 * levels already traced, and unfinishedPaths holds path occurrences left unexpanded for a
	 * later resume. The first navigate call traces and every later one resumes.
	 */
	private static class Navigator {
		/**
		 * Seed for the next Tracer's ids, set to one past the last id the previous tracer used, so
		 * ids handed out in a resumed trace start after those of earlier traces.
		 */
		private long nextAvailableId = 1L;
		private int level = 0;
		private RelationshipHandler handler;
		private FilterManager filterManager;
		/**
		 * Filled from each result's unexpanded segments; entries leave the set once
		 * getPathsToExtend pairs them with a seed.
		 */
		private Set<PathOccurrence> unfinishedPaths = new HashSet<PathOccurrence>();
		private CollectItem[] collectItems;

		protected Navigator(CollectItem... collectedItems) throws WTException {
			collectItems = collectedItems;
		}

		/**
		 * Traces endLevel levels from the seeds and returns a collector over that result. The
		 * handler is rebuilt from each call's relationship, but the filter manager is built only
		 * on the first call, from that first relationship's configuration, and is reused
		 * afterwards.
		 */
		protected StandardCollector navigate(WTCollection seeds, Relationship relationship, int endLevel)
				throws WTException {
			ResultGraph result = null;
			if (logger.isDebugEnabled()) {
				logger.debug("navigate(): level %1$d, %2$s", level, EPMLogHelper.toString(seeds));
			}

			StandardCollector collector = new StandardCollector();
			handler = constructHandler(relationship, collectItems);
			// level stays 0 until the first call finishes, so this branch runs once per Navigator.
			if (0 == level) { // if first run
				if (null == filterManager) {
					filterManager =
							new FilterManager(getNavigationFilters(relationship), CollectionsHelper.EMPTY_VALUED_MAP,
									false);
				}
				result = trace(seeds, endLevel);
			} else {
				result = resume(seeds, getPathsToExtend(seeds), endLevel);
			}
			// Advanced after tracing so the next call takes the resume branch; with endLevel 1 per
			// call, level is 3 after three calls.
			level += endLevel;
			// Unexpanded leaves are kept so getPathsToExtend can match them to the next call's
			// seeds.
			unfinishedPaths.addAll(getUnexpandedPaths(result));
			collector.addResult(result);
			return collector;
		}

		private ResultGraph trace(WTCollection seeds, int endLevel) throws WTException {
			Tracer tracer = new Tracer(handler, filterManager);
			ResultGraph result = tracer.trace(seeds, true, endLevel);
			nextAvailableId = tracer.getLatestIdInUse() + 1;
			return result;
		}

		private ResultGraph resume(WTCollection seeds, Set<Tracer.UnfinishedPath> unfinishedPaths, int endLevel)
				throws WTException {
			Tracer tracer = new Tracer(handler, filterManager, nextAvailableId);
			ResultGraph result = tracer.resume(seeds, unfinishedPaths, endLevel);
			nextAvailableId = tracer.getLatestIdInUse() + 1;
			return result;
		}

		/**
		 * Turns the collect items into a selector and then adds the columns the tracer relies on
		 * whatever the caller asked for: a seed column (SEED_ID when neither SEED nor SEED_ID is
		 * present) and OTHERSIDE.
		 */
		private Selector constructSelector(CollectItem... collectedItems) throws EPMNavigatorException {
			Selector selector = CollectItem.toSelector(collectedItems);
			selector.markSize();
			if (!(selector.isSelected(SelectItem.SEED) || selector.isSelected(SelectItem.SEED_ID))) {
				selector.select(SelectItem.SEED_ID);
			}
			if (!selector.isSelected(SelectItem.OTHERSIDE)) {
				selector.select(SelectItem.OTHERSIDE);
			}
			return selector;
		}

		private RelationshipHandler constructHandler(Relationship relationship, CollectItem... collectedItems)
				throws WTException {
			return relationship.constructHandler(constructSelector(collectedItems));
		}

		/**
		 * Pairs each stored unfinished path with the seed it should continue from. Seeds are keyed
		 * by master reference, and a path matches when its member link's role B reference equals
		 * one of those keys. Matched paths leave unfinishedPaths, so none is resumed twice, while
		 * unmatched ones stay for a later call. With no stored paths an empty set is returned at
		 * once.
		 */
		private Set<Tracer.UnfinishedPath> getPathsToExtend(WTCollection collection) throws WTException {
			if (unfinishedPaths.isEmpty()) {
				return Collections.emptySet();
			}
			// evaluate the paths and extend them
			Map<Object, Iterated> roleBToMaster = new HashMap<Object, Iterated>();
			// If two seeds share a master, the later one in iteration order holds the map slot.
			Iterator itr = collection.persistableIterator();
			while (itr.hasNext()) {
				Iterated i = (Iterated) itr.next();
				roleBToMaster.put(i.getMasterReference(), i);
			}

			Set<Tracer.UnfinishedPath> extending = new HashSet<Tracer.UnfinishedPath>();
			itr = unfinishedPaths.iterator();
			while (itr.hasNext()) {
				PathOccurrence path = (PathOccurrence) itr.next();
				if (logger.isDebugEnabled()) {
					if (!path.getMemberLink().isObjectInflated()) {
						logger.debug("getPathsToExtend(): Unable to inflate " + EPMLogHelper.toString(path
								.getMemberLink()));
					}
				}
				// The link is read through getObject whether or not the debug check above found it
				// inflated; that check only logs.
				EPMMemberLink memberLink = (EPMMemberLink) path.getMemberLink().getObject();
				if (roleBToMaster.containsKey(memberLink.getRoleBObjectRef())) {
					extending.add(new Tracer.UnfinishedPath(path, roleBToMaster.get(memberLink.getRoleBObjectRef())));
					// Removed through the iterator so the set can change while it is walked.
					itr.remove();
				}
			}
			return extending;
		}

		/**
		 * Walks the result graph one generation of segments at a time, starting from the top-level
		 * paths, and collects the occurrence under every segment not marked expanded. The loop
		 * ends when a generation has no children.
		 */
		private Set<PathOccurrence> getUnexpandedPaths(ResultGraph graph) {
			Set<PathOccurrence> unfinished = new HashSet<PathOccurrence>();
			Set<ResultGraph.PathSegment> segments = graph.getTopLevelPaths();
			while (!segments.isEmpty()) {
				for (ResultGraph.PathSegment segment : segments) {
					if (!segment.isExpanded()) {
						unfinished.add((PathOccurrence) segment.getUnderlyingObject());
					}
				}
				segments = ResultGraph.PathSegment.getChildren(segments);
			}
			return unfinished;
		}

		private List<NavigationFilter2> getNavigationFilters(Relationship relationship) {
			Configuration config = relationship.getConfiguration();
			// A relationship without configuration gives an empty filter list.
			return null != config ? config.getNavigationFilters() : Collections.<NavigationFilter2>emptyList();
		}
	}

	/**
	 * Base class for path id (occurrence id) already generated by Windchill with relationship
	 * 
	 */
	public static abstract class Path {
		/**
		 * Reference to the document the path starts from; compared with each inflated occurrence's
		 * root in equals and used to group paths by seed.
		 */
		private WTReference root;

		/**
		 * The factories pick the id kind: component ids as long values or unique ND ids as
		 * strings. Each rejects an empty id list, and the EPMDocument forms reject a null root and
		 * wrap it in an ObjectReference.
		 */
		public static Path newComponentIdPath(WTReference root, long... componentIdPath) {
			return new ComponentIdPath(root, componentIdPath);
		}

		public static Path newComponentIdPath(EPMDocument root, long... componentIdPath) throws WTException {
			return new ComponentIdPath(root, componentIdPath);
		}

		public static Path newUniqueNDIdPath(WTReference root, String... uniqueNDIdPath) {
			return new UniqueNDIdPath(root, uniqueNDIdPath);
		}

		public static Path newUniqueNDIdPath(EPMDocument root, String... uniqueNDIdPath) throws WTException {
			return new UniqueNDIdPath(root, uniqueNDIdPath);
		}

		/**
		 * Keeps paths that have an id at the given level; a path with 3 ids is kept for levels 0
		 * to 2 and dropped at level 3.
		 */
		private static List<Path> getValidPathObjects(Collection<Path> paths, int levels) {
			List<Path> pathList = new ArrayList<Path>();
			for (Path o : paths) {
				if (o.isValidPathLevel(levels)) {
					pathList.add(o);
				}
			}
			return pathList;
		}

		/**
		 * Builds the condition for one seed: member links whose role A id is the seed's id AND
		 * whose path column matches the listed ids at this level. The subclass builder is chosen
		 * from the first path's class, which relies on navigate refusing mixed path types.
		 */
		private static Filter build(ObjectIdentifier root, Collection<Path> paths, int levels) {
			boolean componentIds = ComponentIdPath.class.equals(paths.iterator().next().getClass());

			Filter rootFilter =
					new Filter(ClassAlias.LINK, "roleAObjectRef.key.id", Filter.Comparison.EQUAL, root.getId());
			Filter pathFilter = null;
			if (componentIds) {
				pathFilter = ComponentIdPath.build(paths, levels);
			} else {
				pathFilter = UniqueNDIdPath.build(paths, levels);
			}
			return new Filter(rootFilter, Filter.LogicalCondition.AND, pathFilter);
		}

		/**
		 * ORs together one per-seed condition for each seed that still has a path with an id at
		 * this level. Seeds whose paths are all shorter add nothing, and when no seed adds a
		 * condition the result is null, which navigate treats as the end of the walk.
		 */
		public static Filter build(WTKeyedMap seedPathMap, int levels) {
			Filter filter = null;
			for (@SuppressWarnings("unchecked")
			Iterator<WTKeyedMap.WTEntry> itr = seedPathMap.entrySet().iterator(); itr.hasNext();) {
				WTKeyedMap.WTEntry entry = itr.next();
				Collection<Path> paths = (Collection<Path>) entry.getValue();
				List<Path> valid = getValidPathObjects(paths, levels);
				if (valid.size() > 0) {
					Filter filterPerPath =
							build((ObjectIdentifier) entry.getKeyAsQueryKey(), (Collection<Path>) valid, levels);
					filter =
							null == filter ? filterPerPath : new Filter(filter, Filter.LogicalCondition.OR,
									filterPerPath);
				}
			}
			return filter;
		}

		protected abstract int getPathLevels();

		protected abstract boolean equals(EPMPathToOccurrence inflated) throws WTException;

		protected Path(EPMDocument root) throws WTException {
			if (root == null) {
				throw new IllegalArgumentException("Root cannot be null");
			}
			this.root = ObjectReference.newObjectReference(root);
		}

		protected Path(WTReference root) {
			this.root = root;
		}

		public WTReference getRoot() {
			return root;
		}

		/**
		 * True while level is a valid index into the ids, so getPathId(level) stays within the
		 * array.
		 */
		private boolean isValidPathLevel(int level) {
			return level < getPathLevels();
		}
	}

	private static class ComponentIdPath extends Path {
		private static final String PATH_NAME = "identifier";

		long[] path;

		/**
		 * Gathers each path's id at this level into one array; a single id yields an equality test
		 * and several yield an IN list. Ids shared by paths with a common prefix appear in the
		 * list once per path.
		 */
		protected static Filter build(Collection<Path> paths, int levels) {
			long[] pathIds = new long[paths.size()];
			Iterator itr = paths.iterator();
			for (int idx = 0; idx < paths.size(); idx++) {
				ComponentIdPath path = (ComponentIdPath) itr.next();
				pathIds[idx] = path.getPathId(levels);
			}
			if (pathIds.length == 0) {
				return null;
			}

			if (pathIds.length == 1) {
				return new Filter(ClassAlias.LINK, PATH_NAME, Filter.Comparison.EQUAL, pathIds[0]);
			}
			return new Filter(ClassAlias.LINK, PATH_NAME, Filter.Membership.IN, pathIds);
		}

		protected ComponentIdPath(WTReference root, long[] path) {
			super(root);
			if (path.length == 0) {
				throw new IllegalArgumentException("Path is not specified");
			}
			this.path = path;
		}

		protected ComponentIdPath(EPMDocument root, long[] path) throws WTException {
			super(root);
			if (path.length == 0) {
				throw new IllegalArgumentException("Path is not specified");
			}
			this.path = path;
		}

		@Override
		public int getPathLevels() {
			return path.length;
		}

		public long getPathId(int level) {
			return path[level];
		}

		@Override
		public boolean equals(EPMPathToOccurrence inflated) throws WTException {
			if (!getRoot().equals(inflated.getRoot())) {
				return false;
			}

			long[] componentIdPath = inflated.getComponentIdSequence();
			if (componentIdPath.length > path.length) {
				return false;
			}
			for (int idx = 0; idx < componentIdPath.length; idx++) {
				if (path[idx] != componentIdPath[idx]) {
					return false;
				}
			}
			return true;
		}

		@Override
		public String toString() {
			return Arrays.toString(path);
		}
	}

	private static class UniqueNDIdPath extends Path {
		private static final String PATH_NAME = "uniqueNDId";
		String[] path;

		/**
		 * Same as the component id builder but with string ids; each path's id at this level
		 * becomes one EQUAL or IN value.
		 */
		protected static Filter build(Collection<Path> paths, int levels) {
			String[] pathIds = new String[paths.size()];
			Iterator itr = paths.iterator();
			for (int idx = 0; idx < pathIds.length; idx++) {
				UniqueNDIdPath pathObject = (UniqueNDIdPath) itr.next();
				pathIds[idx] = pathObject.getPathId(levels);
			}
			if (pathIds.length == 1) {
				return new Filter(ClassAlias.LINK, PATH_NAME, Filter.Comparison.EQUAL, pathIds[0]);
			}
			return new Filter(ClassAlias.LINK, PATH_NAME, Filter.Membership.IN, pathIds);
		}

		protected UniqueNDIdPath(WTReference root, String... path) {
			super(root);
			if (path.length == 0) {
				throw new IllegalArgumentException("Path is not specified");
			}
			this.path = path;
		}

		protected UniqueNDIdPath(EPMDocument root, String... path) throws WTException {
			super(root);
			if (path.length == 0) {
				throw new IllegalArgumentException("Path is not specified");
			}
			this.path = path;
		}

		public String getPathId(int level) {
			return path[level];
		}

		@Override
		public boolean equals(EPMPathToOccurrence inflated) throws WTException {
			if (!getRoot().equals(inflated.getRoot())) {
				return false;
			}

			String[] uniqueNDIdPath = inflated.getUniqueNDIdSequence();
			if (uniqueNDIdPath.length > path.length) {
				return false;
			}
			for (int idx = 0; idx < uniqueNDIdPath.length; idx++) {
				if (!path[idx].equals(uniqueNDIdPath[idx])) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int getPathLevels() {
			return path.length;
		}

		@Override
		public String toString() {
			return Arrays.toString(path);
		}
	}

	// Helper methods
	/**
	 * Creates a map that has path objects stored by their root.
	 */
	private static WTKeyedMap getSeedsToNavigate(Collection<Path> paths) {
		// Keys are the path roots, so several paths from one root share a list and that root
		// becomes a single seed.
		WTKeyedMap result = new WTKeyedHashMap(paths.size());
		for (Path path : paths) {
			result = addToMap(result, path.getRoot(), path);
		}
		return result;
	}

	/**
	 * Appends the path to the list stored under key, creating the list on first use; the same map
	 * is returned so callers can reassign it.
	 */
	private static WTKeyedMap addToMap(WTKeyedMap map, Object key, Path path) {
		Collection<Path> paths = (Collection<Path>) map.get(key);
		if (null == paths) {
			paths = new ArrayList<Path>();
			map.put(key, paths);
		}
		paths.add(path);
		return map;
	}

	protected static List<Path> collectPaths(Collection<Collection<Path>> collectionOfPathCollection) {
		List<Path> paths = new ArrayList<Path>();
		for (Collection<Path> pathCollection : collectionOfPathCollection) {
			paths.addAll(pathCollection);
		}
		return paths;
	}

	/**
	 * Gets the new roots (the end nodes of the units) for each occurrence that matches a path.
	 */
	private static WTKeyedMap getSeedsToNavigate(List<NavigationUnit> units, Collection<Path> paths)
			throws WTException {
		// A path is filed under the unit's end node for each occurrence it prefix-matches, so that
		// end node becomes a next-level seed carrying the paths that pass through it. A path
		// matched by two occurrences of one unit is filed twice.
		WTKeyedMap result = new WTKeyedHashMap();
		for (NavigationUnit unit : units) {
			Set<EPMPathToOccurrence> occurrences = unit.getElements(EPMPathToOccurrence.class, true);
			for (EPMPathToOccurrence occurrence : occurrences) {
				for (Path path : paths) {
					if (path.equals(occurrence)) {
						result = addToMap(result, unit.getEndNode(), path);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Filters the occurrences in units that do not match any of the paths provided.
	 */
	private static List<NavigationUnit> filter(List<NavigationUnit> units, Collection<Path> paths) throws WTException {
		// Marks as FILTERED every occurrence that no path prefix-matches; units are changed in
		// place and the same list is returned.
		for (NavigationUnit unit : units) {
			Set<EPMPathToOccurrence> occurrences = unit.getElements(EPMPathToOccurrence.class, true);
			for (EPMPathToOccurrence occurrence : occurrences) {
				boolean found = false;
				for (Path path : paths) {
					if (path.equals(occurrence)) {
						found = true;
						break;
					}
				}
				if (!found) {
					unit.setFilteredStatus(occurrence, FilteredStatus.FILTERED, null);
				}
			}
		}
		return units;
	}

	// Public Methods

	/**
	 * Navigates along the paths specified. Only one type of path may be used; ComponentIdPath cannot be mixed with
	 * UniqueNDIdPath.
	 */
	public static List<NavigationUnit> navigate(Collection<Path> paths, Configuration configuration)
			throws WTException {
		// An empty collection and a mix of ComponentIdPath and UniqueNDIdPath are both refused
		// before any query runs.
		if (paths.size() == 0) {
			throw new IllegalArgumentException("No path to navigate");
		}
		if (EPMHelper.sortByClass(paths).size() > 1) {
			throw new IllegalArgumentException("Unable to navigate more than one type of Path.");
		}
		List<NavigationUnit> updated = new ArrayList<NavigationUnit>();
		Navigator navigator = new Navigator(CollectItem.LINK, CollectItem.OTHERSIDE);

		WTKeyedMap seedsToNavigate = getSeedsToNavigate(paths);
		int pahtLevel = 0;
		// Each pass handles one path level. For paths [10, 20] and [10, 30] under one root, pass 0
		// asks for links from the root with id 10, pass 1 asks from those links' end nodes for ids
		// 20 or 30, and pass 2 finds no path with a third id, so the filter is null and the loop
		// stops.
		while (seedsToNavigate.size() > 0) {
			Filter filter = Path.build(seedsToNavigate, pahtLevel);
			if (null == filter) {
				break;
			}

			// A fresh relationship per pass carries only this level's filter; the navigator keeps
			// its filter manager and level across passes.
			Relationship relationship = new MemberLinks(configuration, false);
			relationship.filterBy(filter);

			// Traces exactly one level; the shared navigator resumes paths left unfinished by the
			// previous pass from these seeds.
			List<NavigationUnit> units =
					navigator.navigate(seedsToNavigate.wtKeySet(), relationship, 1).getNavigationUnits();
			// No links matched, so the walk ends with the units gathered so far.
			if (units.size() == 0) {
				break;
			}

			// setup for next level by finding valid occurrences in the returned units
			List<Path> pathToApplyOnUnits = collectPaths(seedsToNavigate.values());

			units = filter(units, pathToApplyOnUnits);

			// Units are kept with their non-matching occurrences still present, marked rather than
			// removed.
			updated.addAll(units);

			// get list of roleBMaster where there is valid path
			seedsToNavigate = getSeedsToNavigate(units, pathToApplyOnUnits);
			pahtLevel++;
		}
		return updated;
	}
}
