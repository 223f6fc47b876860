package wt.epm.navigator;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import wt.epm.navigator.configuration.UseIterationInCache;
import wt.epm.navigator.query.FilterManager;
import wt.epm.navigator.query.PathOccurrence;
import wt.epm.navigator.query.RelationshipHandler;
import wt.epm.navigator.query.ResultGraph;
import wt.epm.navigator.query.Tracer;
import wt.epm.occurrence.EPMPathToOccurrence;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.EPMHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.util.log.EPMProfiler;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.filter.FilterCache;
import wt.filter.NavigationFilter2;
import wt.navigation.NavigationCache;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * Performs navigation queries incrementally.
 * Subsequent executions return only the results that are not returned in previous queries.
 */
public class IncrementalNavigator {
	public static enum TraversalMode {
		TRAVERSE_STRUCTURE, TRAVERSE_STRUCTURE_N_PATHS 
	}
	
	private static final EPMLogger logger = EPMLogger.getLogger(IncrementalNavigator.class);
	
	private RelationshipHandler		handler;
	private Set<Tracer.UnfinishedPath>		unfinishedPaths;
	
	private FilterManager			filterManager;
	private TraversalMode			mode;
	private long					nextAvailableId;
	private int						level;
	private boolean					esrFiltering;
	private boolean					excludeAdjoiningMembers;
	
	private Cache					cache;
	private EPMProfiler				profiler;
	private NavigationCache			collectorCache;
	
	/**
	 * Constructs an IncrementalNavigator.  The navigation state is restored from the {@link NavigationCache}
	 * when an entry exists for the relationship's class, otherwise a new entry is created and saved there.
	 * @param relationship
	 * @param mode
	 * @param collectorCache
	 * @param collectItems
	 * @throws WTException
	 */
	public IncrementalNavigator (Relationship relationship, TraversalMode mode, NavigationCache collectorCache, CollectItem... collectItems) throws WTException {
		this.collectorCache = collectorCache;
		cache = Cache.getCache(relationship, this.collectorCache);
		// An existing entry for this relationship class wins over the mode argument, so the mode
		// passed here is ignored when restoring.
		if (cache != null){						// If restoring...
			nextAvailableId = cache.nextAvailableId;
			level	= cache.level;
			this.mode = cache.mode;
			esrFiltering	= cache.esrFiltering;
			excludeAdjoiningMembers	= cache.excludeAdjoiningMembers;
			filterManager	= cache.restoreFilterManager(getNavigationFilters(relationship));
			unfinishedPaths	= cache.unfinishedPaths;
		}
		else {
			nextAvailableId = 1;
			level	= 0;
			this.mode = mode;
			esrFiltering	= true;
			excludeAdjoiningMembers	= false;
			unfinishedPaths	= new HashSet<Tracer.UnfinishedPath>();
			cache = new Cache(this);
			// The entry is saved at once, so a navigator built later with the same relationship
			// class and NavigationCache continues this one's state.
			Cache.saveCache(cache, relationship, this.collectorCache);
		}
		handler = constructHandler(relationship, collectItems);
		profiler = EPMProfiler.getProfiler();
	}
	
	/**
	 * Returns whether ESR filtering is enabled.  Default value is true.
	 * @return true when ESR filtering is enabled
	 */
	public boolean isESRFiltering(){
		return esrFiltering;
	}
	
	/**
	 * Sets whether ESR filtering is applied while tracing.  The cache entry is
	 * updated when the value changes.
	 * @param esrFiltering set to true to enable ESR filtering
	 */
	public void setESRFiltering(boolean esrFiltering) {
		if (this.esrFiltering != esrFiltering){
			this.esrFiltering = esrFiltering;
			cache.synchronize(this);
		}
	}
	
	/**
	 * Returns whether adjoining members of ESRs are excluded.
	 * @return true when adjoining members of ESRs are excluded
	 */
	public boolean areAdjoiningMembersOfESRExcluded(){
		return excludeAdjoiningMembers;
	}
	
	/**
	 * Sets whether adjoining members of ESRs are excluded.  Initial default value
	 * is false.  The cache entry is updated when the value changes.
	 * @param excludeAdjoiningMembers set to true to exclude adjoining members of ESRs
	 */
	public void excludeAdjoiningMembersOfESR(boolean excludeAdjoiningMembers) {
		if (this.excludeAdjoiningMembers != excludeAdjoiningMembers){
			this.excludeAdjoiningMembers = excludeAdjoiningMembers;
			cache.synchronize(this);
		}
	}
	
	/**
	 * For the seed objects, this operation returns those objects that have children.  This 
	 * method does not populate this navigator's cache.  The relationship's configuration is
	 * cleared for the duration of the query and restored afterwards.
	 * @param objcts
	 * @return The objects in {@code objcts} that have children
	 * @throws WTException
	 */
	public WTCollection hasChildren (WTCollection objcts) throws WTException {
		Configuration config = null;
		Relationship relationship = handler.getRelationship();
		Configuration cantNavigate = relationship.getConfiguration();
		WTSet others;
		try {
			// The configuration is cleared so any iteration of a child counts, and the finally
			// block restores it even when navigation throws.
			relationship.setConfiguration(config);
			others = EPMNavigateHelper.navigate(objcts, relationship, CollectItem.SEED_ID).getResults(new WTHashSet());
		}
		finally {
			relationship.setConfiguration(cantNavigate);
		}
		// Keeps only the results that are also in objcts, so the returned set is the subset of the
		// input seeds that have children.
		others.connectAll(objcts, false);
		return others;
	}
	
	/**
	 * Executes the navigation query using the specified seeds, returning related members.
	 * This navigation only returns those related members that are not within the result set of a prior call.
	 * @param seeds
	 * @param levels
	 * @return a collector containing all related members unique from previous calls
	 * @throws WTException
	 */
	public StandardCollector navigate (WTCollection seeds, int levels) throws WTException {
		try {
			if (logger.isDebugEnabled()){
				logger.debug("");
				logger.debug("navigate(): level %1$d, %2$s, %3$s, Cache: %4$s, ESR Filtering %5$s, Adjoining Members %6$s", 
						level, EPMLogHelper.toString(seeds), mode.toString(), cache.identifier.toString(), 
						esrFiltering ? "ON" : "OFF", excludeAdjoiningMembers ? "EXCLUDED" : "INCLUDED");
				handler.getRelationship().debug(logger, "");
				
				// At level 0 the caller stack is logged in debug mode as well, so the call that
				// started the navigation can be found.
				if (logger.isTraceEnabled() || 0 == level){
					logger.debug("");
					logger.debug("Called From:");
					for (StackTraceElement element : new Exception().getStackTrace()){
						logger.debug(element);
					}
				}
			}
			
			final EPMProfiler.ProfilerOperation operation;
			if (profiler != null){
				operation = profiler.startOperation(IncrementalNavigator.class, 
						"navigate(): %1$d seed(s), level %2$d, %3$s, Cache: %4$s, ESR Filtering %5$s, Adjoining Members %6$s", 
						seeds.size(), level, mode.toString(), cache.identifier.toString(), esrFiltering ? "ON" : "OFF",
						excludeAdjoiningMembers ? "EXCLUDED" : "INCLUDED");
				operation.addComplexParameters(handler.getRelationship());
			}
			else {
				operation = null;
			}
			final StandardCollector result = _navigate(seeds, levels);
			if (operation != null){
				operation.markAsComplete();
			}
			
			return result;
		}
		catch (WTException e){
			if (logger.isDebugEnabled()){
				logException(e);
			}
			throw e;
		}
		catch (RuntimeException e){
			if (logger.isDebugEnabled()){
				logException(e);
			}
			throw e;
		}
	}
	
	private void logException (Exception caught){
		final Throwable cause = caught.getCause();
		
		final String msg;
		if (cause != null){
			msg = cause.getLocalizedMessage();
		}
		else {
			msg = "no exception message";
		}
		
		logger.debug("");
		logger.debug("Exception Thrown:");
		
		logger.debug(msg);
		logger.debug((cause != null ? cause : caught).getClass().getName());
		
		// This stack is of the logging point, not of the caught exception.
		for (StackTraceElement element : new Exception().getStackTrace()){
			logger.debug(element);
		}
	}	
	
	/**
	 * The core methodology used to perform the navigation query.  The seeds are traced
	 * when no levels have been navigated yet, otherwise, the unfinished paths are extended.
	 * @param seeds	the starting point of the navigation query
	 * @param levels	the number of levels to extend
	 * @return	the result set of the collection
	 * @throws WTException
	 */
	private StandardCollector _navigate (WTCollection seeds, int levels) throws WTException {
		final StandardCollector collector = new StandardCollector();
		final ResultGraph graph;
		final Set<Tracer.UnfinishedPath> toExtend;
			
		// Level 0 means nothing has been traced for this cache entry yet, so the seeds start a new
		// Tracer; any later call only extends paths already recorded as unfinished.
		if (0 == level){
			toExtend = null;								//	NA
			graph = trace(seeds, levels);
		}
		else {
			toExtend = getPathsToExtend(seeds);
			graph = resume(seeds, toExtend, levels);
		}
		
		// Level advances by the requested count even when the graph is empty, so a second call
		// with the same seeds goes to resume rather than trace; for example two calls of 2 levels
		// leave level at 4.
		level += levels;
		unfinishedPaths.addAll(getUnfinishedPaths(graph));
		// The cache is updated only after level, the unfinished paths and the next id are all
		// changed, so a failure during the trace leaves the stored scalar values as they were.
		cache.synchronize(this);							//	Update the cache entry after the trace is complete
		collector.addResult(graph);
		return collector;
	}
	
	/**
	 * Executes the navigation query using the specified paths, returning related members.
	 * Only returns those related members that are not within the result set of a prior call.
	 * @param paths	the paths to extend
	 * @param levels 	the number of levels to extend
	 * @return	a collection containing all related members unique from previous calls
	 * @throws WTException
	 */
	public StandardCollector navigate (Set<? extends EPMPathToOccurrence> paths, int levels) throws WTException {
		try {
			if (logger.isDebugEnabled()){
				logger.debug("");
				logger.debug("navigate(): %1$d occurrence(s), level %2$d, %3$s, Cache: %4$s", paths != null ? paths.size() : 0, level, mode.toString(), cache.identifier.toString());
				
				// In debug mode this loop throws if paths is null, although the message above
				// allows for a null set.
				for (EPMPathToOccurrence path : paths){
					logger.debug("            %1$s", path.toString());
				}
				
				handler.getRelationship().debug(logger, "");
				
				if (logger.isTraceEnabled()){
					logger.trace("");
					logger.trace("Called From:");
					for (StackTraceElement element : new Exception().getStackTrace()){
						logger.trace(element);
					}
				}
			}
			
			final EPMProfiler.ProfilerOperation operation;
			if (profiler != null){
				operation = profiler.startOperation(IncrementalNavigator.class, "navigate(): %1$d occurrence(s), level %2$d, %3$s, Cache: %4$s", paths.size(), level, mode.toString(), cache.identifier.toString());
				operation.addComplexParameters(handler.getRelationship());
			}
			else {
				operation = null;
			}
			final StandardCollector result = _navigate(paths, levels);
			if (operation != null){
				operation.markAsComplete();
			}
			
			return result;
		}
		catch (WTException e){
			if (logger.isDebugEnabled()){
				logException(e);
			}
			throw e;
		}
		catch (RuntimeException e){
			if (logger.isDebugEnabled()){
				logException(e);
			}
			throw e;
		}
	}

	/**
	 * The core methodology of the navigation, restoring the submitted paths and then extending them.
	 * @param paths
	 * @param levels
	 * @return a collection containing all related members unique from previous calls
	 * @throws WTException
	 */
	private StandardCollector _navigate(Set<? extends EPMPathToOccurrence> paths, int levels) throws WTException {
		final StandardCollector collector = new StandardCollector();
		final Set<Tracer.UnfinishedPath> restored = restorePaths((Collection<PathOccurrence>) paths);
		// Restored paths carry their own starting points, so no seeds are passed to resume.
		final ResultGraph graph = resume(CollectionsHelper.EMPTY_COLLECTION, restored, levels);
		
		level += levels;
		unfinishedPaths.addAll(getUnfinishedPaths(graph));
		cache.synchronize(this);							//	Update the cache entry after the trace is complete
		collector.addResult(graph);
		return collector;
	}
	
	/**
	 * For newly submitted <code>seeds</code> a Tracer is created in order to collect the identified
	 * number of <code>levels</code> of structure.  This method should only be executed for the 
	 * initial call.
	 * @param seeds	A collection of EPMObjects
	 * @param levels the number of levels to extend
	 * @return a graph containing the results of this query
	 * @throws WTException
	 */
	private ResultGraph trace (WTCollection seeds, int levels) throws WTException {
		final boolean nPaths = TraversalMode.TRAVERSE_STRUCTURE_N_PATHS == mode; 
		Tracer tracer = new Tracer(handler);
		tracer.setESRFiltering(esrFiltering);
		tracer.excludeAdjoiningMembersOfESR(excludeAdjoiningMembers);
		ResultGraph graph = tracer.trace(seeds, nPaths, levels);
		// The tracer's manager is kept so that resume reuses the same filter state instead of
		// filtering from scratch.
		filterManager = tracer.getFilterManager();
		// Ids handed out by later resumes start after the last one used here, keeping path ids
		// unique across calls; with 12 as latest id the next tracer starts at 13.
		nextAvailableId = tracer.getLatestIdInUse() + 1;
		return graph;
	}
	
	/**
	 * For the previously processed <code>seeds</code> the <code>unfinishedPaths</code> are extended
	 * by the given number of <code>levels</code>.
	 * @param seeds	A collection of EPMObjects
	 * @param unfinishedPaths	the paths to extend
	 * @param levels	the number of levels to extend
	 * @return a graph containing the results of this query
	 * @throws WTException
	 */
	private ResultGraph resume (WTCollection seeds, Set<Tracer.UnfinishedPath> unfinishedPaths, int levels) throws WTException {
		final Tracer tracer = new Tracer(handler, filterManager, nextAvailableId);
		tracer.setESRFiltering(esrFiltering);
		tracer.excludeAdjoiningMembersOfESR(excludeAdjoiningMembers);
		final ResultGraph results = tracer.resume(seeds, unfinishedPaths, levels);
		// Same id rule as in trace: the next resume continues after the highest id this tracer
		// used.
		nextAvailableId = tracer.getLatestIdInUse() + 1;
		return results;
	}
	
	private Selector constructSelector (CollectItem... collectItems) throws EPMNavigatorException {
		final Selector selector = CollectItem.toSelector(collectItems);
		selector.markSize();
		
		// Seed identity and the other side are always selected because tracing needs them to link
		// results, whatever the caller asked to collect.
		if (!(selector.isSelected(SelectItem.SEED) || selector.isSelected(SelectItem.SEED_ID))){
			selector.select(SelectItem.SEED_ID);
		}
		if (!selector.isSelected(SelectItem.OTHERSIDE)){
			selector.select(SelectItem.OTHERSIDE);
		}
		
		selector.setCache(new Selector.Cache(){
			@Override
			public boolean contains (ObjectIdentifier key){
				// An entry counts only when it is both cached and inflated, so the selector never
				// receives a key without a loaded object.
				return collectorCache.isCached(key) && collectorCache.isInflated(key);
			}

			@Override
			public Persistable getObject (ObjectIdentifier key)
			{
				Collection objs = collectorCache.getCachedObjects(Collections.singleton(key));
				// Assumes a non-null result holds at least one element for the single key; an
				// empty collection would throw here.
				return objs != null ? (Persistable) (objs.iterator().next()) : null;
			}
			
		});
		
		return selector;
	}
	
	private RelationshipHandler constructHandler (Relationship relationship, CollectItem... collectItems) throws WTException {
		final Selector selector = constructSelector(collectItems);
		final Configuration config = relationship.getConfiguration();
		
		// Only a configuration that has rules is copied; the caller's relationship is left
		// untouched, and the prepended rule makes iterations already in the navigation cache win
		// over the other rules.
		if (config != null && !config.getRules().isEmpty()){
			Relationship copy = relationship.duplicate();
			final Configuration copyConfig = copy.getConfiguration();
			copyConfig.prependRules(new UseIterationInCache(new IterationCacheAdapter(collectorCache)));
			relationship = copy;
		}
		return relationship.constructHandler(selector);
	}
	
	/**
	 * Retrieves only the unfinished paths that end at a member of <code>seeds</code>.
	 * The returned paths are inflated and removed from the set of unfinished paths.
	 * @param seeds The list of members to retrieve the corresponding unfinished paths
	 * @return the paths to extend
	 * @throws WTException
	 */
	private Set<Tracer.UnfinishedPath> getPathsToExtend (WTCollection seeds) throws WTException {
		// Returns an empty set when there is nothing pending, skipping the endsAt lookup and
		// inflation.
		if (unfinishedPaths.isEmpty()){
			return Collections.emptySet();
		}
		
		Set<Tracer.UnfinishedPath> paths = Tracer.UnfinishedPath.endsAt(unfinishedPaths, seeds);
		Tracer.UnfinishedPath.inflate(paths, collectorCache);
		// Paths being extended are taken out of the pending set; those that stay unexpanded after
		// the resume are added back by _navigate from the new graph.
		unfinishedPaths.removeAll(paths);
		return paths;
	}
	
	/**
	 * Collects the unexpanded, expandable path segments of the result graph, level by level,
	 * as unfinished paths.
	 * @param graph the result graph containing the result of the query
	 * @return a set of unfinished paths
	 */
	private Set<Tracer.UnfinishedPath> getUnfinishedPaths (ResultGraph graph){
		Set<Tracer.UnfinishedPath> toBeCached = new HashSet<Tracer.UnfinishedPath>();
		Set<ResultGraph.PathSegment> level = graph.getTopLevelPaths();
		
		// Walks the graph one depth at a time until a level has no children; only segments not yet
		// expanded are kept, so fully expanded parts are never revisited.
		while (!level.isEmpty()){
			for (ResultGraph.PathSegment segment : level){
				if (!segment.isExpanded() && isExpandable(segment)){
					toBeCached.add(new Tracer.UnfinishedPath(segment));
				}
			}
			level = ResultGraph.PathSegment.getChildren(level);
		}
		return toBeCached;
	}
	
	private boolean isExpandable (ResultGraph.PathSegment segment){
		// A segment ending at a master has no iteration to navigate from, so it is never stored as
		// unfinished.
		return !(segment.getChildNode().getUnderlyingObject() instanceof Mastered);
	}
	
	/**
	 * Creates an unfinished path for each occurrence, paired with the cached
	 * iteration of the master referenced by the occurrence's member link.
	 * @param occurrences	the occurrences previously collected
	 * @return the paths to be extended
	 * @throws WTException
	 */	
	private Set<Tracer.UnfinishedPath> restorePaths (Collection<PathOccurrence> occurrences) throws WTException {
		// An empty input returns at once without touching the cache.
		if (occurrences.isEmpty()){
			return Collections.emptySet();
		}
		
		PathOccurrence.inflate(occurrences, collectorCache);
		
		Set<ObjectIdentifier> nextKeys = new HashSet<ObjectIdentifier>(occurrences.size());
		for (PathOccurrence occurrence : occurrences){
			EPMMemberLink link = (EPMMemberLink) occurrence.getMemberLink().getObject();
			nextKeys.add((ObjectIdentifier) link.getRoleBObjectRef().getKey());
		}
		// All role-B objects are fetched in one cache call and indexed by master, so each
		// occurrence below is paired with its iteration by key; a key not in the cache gives a
		// null iteration.
		Map latestByMaster = EPMHelper.indexByMaster(collectorCache.getCachedObjects(nextKeys));
		
		Set<Tracer.UnfinishedPath> paths = new HashSet<Tracer.UnfinishedPath>(occurrences.size());
		for (PathOccurrence occurrence : occurrences){
			EPMMemberLink link = (EPMMemberLink) occurrence.getMemberLink().getObject();
			paths.add(new Tracer.UnfinishedPath(occurrence, (Iterated) latestByMaster.get(link.getRoleBObjectRef().getKey())));
		}
		
		return paths;
	}
	
	private List<NavigationFilter2> getNavigationFilters (Relationship relationship){
		final Configuration config = relationship.getConfiguration();
		return config != null ? config.getNavigationFilters() : Collections.<NavigationFilter2>emptyList();
	}
	
	public static class Cache implements FilterCache {
		private transient FilterManager		filterManager;
		private Map<String, FilterCache>	filterClassToCache;
		private Set<Tracer.UnfinishedPath>	unfinishedPaths;
		private TraversalMode				mode;
		private boolean						esrFiltering;
		private boolean						excludeAdjoiningMembers;
		private long						nextAvailableId;
		private int							level;
		private UUID						identifier;
		
		/**
		 * Public no-argument constructor needed so the externalizable entry can be recreated
		 * before readExternal fills it.
		 */
		public Cache (){									//	Required for externalizable
			super();
		}
		
		/**
		 * Constructs the Cache
		 * @param navigator
		 */
		protected Cache (IncrementalNavigator navigator){
			identifier = UUID.randomUUID();
			
			synchronize(navigator);
		}
		
		protected void synchronize (IncrementalNavigator navigator){
			this.filterManager	= navigator.filterManager;
			// The set is shared by reference, not copied, so later additions and removals on the
			// navigator's set are seen by the cache even before the next synchronize; the scalar
			// fields only change here.
			this.unfinishedPaths	= navigator.unfinishedPaths;
			this.esrFiltering		= navigator.esrFiltering;	
			this.excludeAdjoiningMembers = navigator.excludeAdjoiningMembers;
			this.mode = navigator.mode;
			this.nextAvailableId	= navigator.nextAvailableId;
			this.level	= navigator.level;
		}
		
		protected static Cache getCache (Relationship relationship, NavigationCache cache){
			return (Cache) cache.getFilterCache(relationship.getClass().getName());
		}
		
		protected static void saveCache (Cache cache, Relationship relationship, NavigationCache collectorCache){
			collectorCache.setFilterCache(relationship.getClass().getName(), cache);
		}
		
		/**
		 * Restores the FilterManager from the cache
		 * @param filters
		 * @return the restored filter manager
		 */
		private FilterManager restoreFilterManager (List<NavigationFilter2> filters){
			if (null == filterManager){
				filterManager = FilterManager.restoreManager(filters, filterClassToCache);
			}
			return filterManager;
		}

		/* (non-Javadoc)
		 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
		 */
		@Override
		public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
			// Fields must be read in exactly the order writeExternal writes them; changing either
			// method alone corrupts every stored entry.
			this.filterClassToCache	= (Map<String, FilterCache>) input.readObject();
			this.unfinishedPaths	= (Set<Tracer.UnfinishedPath>) input.readObject();
			this.mode				= (TraversalMode) input.readObject();
			this.esrFiltering		= input.readBoolean();
			this.excludeAdjoiningMembers = input.readBoolean();
			this.nextAvailableId	= input.readLong();
			this.level				= input.readInt();
			this.identifier			= (UUID) input.readObject();
		}
		
		/* (non-Javadoc)
		 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
		 */
		@Override
		public void writeExternal(ObjectOutput output) throws IOException {
			if (filterManager != null){
				// The manager holds live filter state and is transient, so its caches are
				// flattened into filterClassToCache just before writing; readExternal leaves
				// filterManager null and restoreFilterManager rebuilds it lazily from that map.
				filterClassToCache = filterManager.serializeFilterCaches(); 
			}
			
			output.writeObject(filterClassToCache);
			output.writeObject(unfinishedPaths);
			output.writeObject(mode);
			output.writeBoolean(esrFiltering);
			output.writeBoolean(excludeAdjoiningMembers);
			output.writeLong(nextAvailableId);
			output.writeInt(level);
			output.writeObject(identifier);
		}
	}
	
	private static class IterationCacheAdapter implements UseIterationInCache.IterationCache {
		private NavigationCache collectorCache;
		
		public IterationCacheAdapter (NavigationCache collectorCache){
			this.collectorCache = collectorCache;
		}
		
		/* (non-Javadoc)
		 * @see wt.epm.navigator.configuration.UseIterationInCache.IterationCache#getIterations(wt.fc.collections.WTCollection)
		 */
		@Override
		public WTSet getIterations(WTCollection masters)
		{
			Set<ObjectIdentifier> cached = new HashSet<ObjectIdentifier>(masters.size());
			Iterator iterator = masters.queryKeyIterator();
			while (iterator.hasNext()){
				Object key = iterator.next();
				if (collectorCache.isCached((ObjectIdentifier) key)){
					cached.add((ObjectIdentifier) key);
				}
			}
			// Returns the shared empty set when none of the masters is cached, so callers must not
			// add to the result.
			if (cached.isEmpty()){
				return CollectionsHelper.EMPTY_SET;
			}
			
			WTSet iterations = new WTHashSet(cached.size());
			for (Object cachedObj : collectorCache.getCachedObjects(cached)){
				// Only cached iterations are returned; other cached objects for the same keys are
				// skipped.
				if (cachedObj instanceof Iterated){
					iterations.add((Iterated) cachedObj);
				}
			}
			return iterations;
		}
		
	}
}
