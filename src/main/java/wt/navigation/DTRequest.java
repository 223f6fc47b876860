/*
 * Holds the settings for one serializable navigation or collection request: seeds, navigation
 * criteria, scope, recursion depth, dependency tracing, collector-cache handling, boolean
 * switches, markers and the collection requests to run. Three constructors fix the starting state,
 * and the two argument-taking ones first run the no-argument one for defaults. Several settings
 * share one map keyed by Parameter: the feature set, filter cache, input parameters and
 * collection-query parameters. Each of those entries is created lazily by the method that first
 * writes it. The unresolved-master and children-check setters keep their boolean field and a
 * matching feature string in that set in step.
 */
package wt.navigation;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.workspaces.EPMWorkspace;
import wt.fc.collections.WTCollection;
import wt.filter.FilterCache;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationFilter2;
import wt.inf.container.WTContainer;
import wt.vc.config.ConfigSpec;

/**
 * Declared abstract, so it is only instantiated through subclasses. Serializing it writes every
 * field, including the params map and the collection sets, so objects stored there are serialized
 * with it.
 */
public abstract class DTRequest implements Serializable {
	/**
	 * Null unless the seed-taking constructor ran; that constructor rejects null or empty
	 * collections.
	 */
	private WTCollection seeds;
	private NavigationCriteria navCriteria;
	/**
	 * Left at the Java default of 0 by the two constructors that do not take a depth.
	 */
	private int recursionDepth;
	/**
	 * -1 (NO_DT_LIMIT) by default.
	 */
	private int dtLimit;
	/**
	 * -1 (NO_CHUNKING) by default.
	 */
	private int chunkSize;
	private DependencyTracing dt;
	private Scope scope;
	private WTContainer container;
	private EPMWorkspace ws;
	private String pattern;
	private String cacheID;
	private String collectionComponentID; 
	private CollectorCache cache;
	private VisibleFilteredStatus visibleFilteredStatus;
    private boolean retrieveLinks;
    private boolean isRefilteringEnabled;
    private boolean isUnresolvedMasterEnabled;
    private boolean isChildrenCheckEnabled;
    private boolean isFilterCacheEnabled;
    private boolean isCentricityEnabled;
	private boolean isAccessControlWarningsEnabled;
	private boolean isLightReturnEnabled;
    private List<ConfigSpec> configSpecs;
    /**
     * Shared store whose entries appear only after the matching add or set method runs; until then
     * the typed getters for them return null, except getCollectionQueriesParameters.
     */
    private Map<Parameter, Object> params;
    /**
     * A HashSet, so adding an equal CollectionRequest twice keeps one entry.
     */
    private Set<CollectionRequest> collections;
    /**
     * Kept apart from collections and never derived from it; it stays null until
     * setCollectionsExecutionOrder is called.
     */
    private List<CollectionRequest> executionOrder;
    private NavigationMarker marker;
	private NavigationMarker preMarker;
	private NavigationMarker postMarker;
	private CollectedResultValidator crValidator;
    private Sorting sorting;
    /**
     * Null until the first addInvisibleFilter call.
     */
    private Collection<NavigationFilter2> invisibleFilters;
    /**
     * Null until the first addCollectionRuleUsageToTest call.
     */
    private Set<String> collectionRuleUsagesToTest;

	public static enum DependencyTracing {
		ALL,
		REQUIRED,
		NONE
	}

	public static enum Scope {
		PROJECT,
		PDMLINK,
		SEED_CONTAINERS,
		COLLECTOR_CACHE
	}

	public static enum CollectorCache {
		DO_NOT_USE,
		USE_AND_KEEP,
		ONLY_RELEASE
	}

	public static enum VisibleFilteredStatus {
		EXCLUDE_FILTERED,
		EXCLUDE_FILTERED_AND_RETAINED,
		ALL
	}

	public static enum Parameter {
		OCCURENCE_IDS,
		OCCURENCE_NDI,
		FILTER_CACHE,
		INCLUDED_DEP_TYPES,
		EXCLUDED_DEP_TYPES,
		FEATURES,
		COMPONENT_IDS,
		COLLECTION_QUERIES_PARAMETERS,
		INPUT_PARAMETERS
	}
	
	/**
	 * Each of these three constants is -1.
	 */
	public static int UNLIMITED_TRACING = -1;
    public static int NO_CHUNKING = -1;
    public static int NO_DT_LIMIT = -1;

    /**
     * Seeds, navigation criteria, config specs and execution order stay null here, and
     * recursionDepth stays 0. No feature is recorded, so getFeatures returns null after this
     * constructor alone.
     */
    public DTRequest(){
    	this.dtLimit = NO_DT_LIMIT;
    	this.chunkSize = NO_CHUNKING;
    	this.dt = DependencyTracing.NONE;
    	this.scope = Scope.PDMLINK;
    	this.container = null;
    	this.ws = null;
    	this.pattern = "Upload";
    	this.cacheID = null;
    	this.collectionComponentID = null;
    	this.cache = CollectorCache.DO_NOT_USE;
    	this.visibleFilteredStatus = VisibleFilteredStatus.EXCLUDE_FILTERED;
		this.retrieveLinks = false;
		this.isRefilteringEnabled = false;
		this.isUnresolvedMasterEnabled = false;
		this.isChildrenCheckEnabled = false;
		this.isFilterCacheEnabled = false;
		this.isCentricityEnabled = false;
		this.isAccessControlWarningsEnabled = false;
		this.isLightReturnEnabled = false;
    	this.params = new HashMap<Parameter, Object>();
        this.collections = new HashSet<CollectionRequest>();
        this.marker = null;
        this.preMarker = null;
        this.postMarker = null;
        this.crValidator = null;
        this.sorting = null;
	}

    /**
     * Creates a request that only releases the collector cache with the given id
     * ({@link CollectorCache#ONLY_RELEASE}).
     * @param cacheID id of the cache to release, must not be null
     */
	public DTRequest(String cacheID){
		// Runs the defaults first so the two assignments below override only cacheID and the cache
		// mode.
		this();
		if (cacheID == null) {
            throw new IllegalArgumentException("Cache release requires not null collectorID");
        }
        this.cacheID = cacheID;
        this.cache = CollectorCache.ONLY_RELEASE;
	}
	
    /**
     * Only seeds is checked; navCriteria, scope and dt are stored as given, overwriting the
     * defaults from this().
     */
    public DTRequest(WTCollection seeds,
                     NavigationCriteria navCriteria,
                     Scope scope,
                     int recursionDepth,
                     DependencyTracing dt) {
		this();
        if (seeds == null || seeds.isEmpty()) {
            throw new IllegalArgumentException("Input parameters are invalid");
        }

        this.seeds = seeds;
        this.navCriteria = navCriteria;
        this.scope = scope;
        this.recursionDepth = recursionDepth;
        this.dt = dt;
        this.pattern = this.pattern;
        // These calls go through the setters, not the fields, so the feature set is written. The
        // first adds "do_not_check_children". The second tries to remove "include_masters" from a
        // set that holds only that one entry. Afterwards getFeatures() is
        // {"do_not_check_children"}.
        this.setChildrenCheckEnabled(false);
        this.setUnresolvedMasterEnabled(false);
    }

    public DependencyTracing getDependencyTracing() {
        return dt;
    }

    public VisibleFilteredStatus getVisibleFilteredStatus() {
        return visibleFilteredStatus;
    }

    public int getRecursionDepth() {
        return recursionDepth;
    }

    public WTCollection getSeeds() {
        return seeds;
    }

    public EPMWorkspace getWorkspace() {
        return ws;
    }

    public WTContainer getContainer() {
        return container;
    }

    public Scope getScope() {
        return scope;
    }

    public String getCacheID() {
        return cacheID;
    }

    public CollectorCache getCollectorCache() {
        return cache;
    }

    public NavigationCriteria getNavigationCriteria() {
        return navCriteria;
    }

    public String getPattern() {
        return pattern;
    }

    public List<ConfigSpec> getConfigSpecs() {
        return configSpecs;
    }

    public boolean getRetrieveLinks() {
        return retrieveLinks;
    }

    public boolean getRefilteringEnabled() {
        return isRefilteringEnabled;
    }

    public boolean getUnresolvedMasterEnabled() {
        return isUnresolvedMasterEnabled;
    }

	public boolean getAccessControlWarningsEnabled() {
		return isAccessControlWarningsEnabled;
	}

	public boolean getChildrenCheckEnabled() {
        return isChildrenCheckEnabled;
    }

    public boolean getFilterCacheEnabled() {
        return isFilterCacheEnabled;
    }

	public boolean getCentricityEnabled() {
		return isCentricityEnabled;
	}

	public int getChunkSize() {
        return chunkSize;
    }

	public int getDependencyTracingLimit() {
		return dtLimit;
	}

	/**
	 * Returns null until setFilterCache is called; the value is stored under FILTER_CACHE in
	 * params.
	 */
	public Map getFilterCache() {
        return (Map)params.get(Parameter.FILTER_CACHE);
    }

    /**
     * Returns the live map, so a caller's changes alter this request and what toString prints.
     */
    public Map<Parameter, Object> getParameters() {
        return params;
    }

    /**
     * Creates the map on first call and stores it back in params. Later calls return the same
     * instance, so entries a caller puts into it persist in the request.
     */
    public Map<String, Object> getCollectionQueriesParameters() {
        Map cqParameters = (Map)params.get(Parameter.COLLECTION_QUERIES_PARAMETERS);
        if (cqParameters == null) {
            cqParameters = new HashMap<String, Object>();
            params.put(Parameter.COLLECTION_QUERIES_PARAMETERS, cqParameters);
        }
        return cqParameters;
    }

    public NavigationMarker getNavigationMarker() {
        return marker;
    }
    
    public CollectedResultValidator getCollectedResultValidator(){
    	return crValidator;
    }

    public void setCollectedResultValidator(CollectedResultValidator crValidator){
    	this.crValidator = crValidator;
    }

    public NavigationMarker getPreNavigationMarker() {
    	return preMarker;
	}

	public NavigationMarker getPostNavigationMarker() {
		return postMarker;
	}

	public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setWorkspace(EPMWorkspace ws) {
        this.ws = ws;
    }

    public void setContainer(WTContainer container) {
        this.container = container;
    }

    public void setCacheID(String cacheID) {
        this.cacheID = cacheID;
    }

    public void setRetrieveLinks(boolean retrieveLinks) {
        this.retrieveLinks = retrieveLinks;
    }

    public void setConfigSpecs(List<ConfigSpec> configSpecs) {
        this.configSpecs = configSpecs;
    }

    public void setVisibleFilteredStatus(VisibleFilteredStatus visibleFilteredStatus) {
        this.visibleFilteredStatus = visibleFilteredStatus;
    }

    public void setCollectorCache(CollectorCache cache) {
        this.cache = cache;
    }

    public void setRefilteringEnabled(boolean isRefilteringEnabled) {
        this.isRefilteringEnabled = isRefilteringEnabled;
    }

    public void setFilterCacheEnabled(boolean isFilterCacheEnabled) {
        this.isFilterCacheEnabled = isFilterCacheEnabled;
    }

    public void setCentricityEnabled(boolean isCentricityEnabled) {
        this.isCentricityEnabled = isCentricityEnabled;
    }

    public void setAccessControlWarningsEnabled(boolean isAccessControlWarningsEnabled) {
        this.isAccessControlWarningsEnabled = isAccessControlWarningsEnabled;
    }

    /**
     * Keeps the flag and the "include_masters" feature in step: true adds it, false removes it.
     * Calling addFeature or removeFeature directly with that string changes the set without
     * touching this field.
     */
    public void setUnresolvedMasterEnabled(boolean isUnresolvedMasterEnabled) {
        this.isUnresolvedMasterEnabled = isUnresolvedMasterEnabled;
        if (isUnresolvedMasterEnabled) {
            addFeature("include_masters");
        } else {
            removeFeature("include_masters");
        }
    }

    /**
     * Inverse of the unresolved-master pair: false adds "do_not_check_children" and true removes
     * it. Thus the default of false leaves that feature present after the seed constructor.
     */
    public void setChildrenCheckEnabled(boolean isChildrenCheckEnabled) {
        this.isChildrenCheckEnabled = isChildrenCheckEnabled;
        if (!isChildrenCheckEnabled) {
            addFeature("do_not_check_children");
        } else {
            removeFeature("do_not_check_children");
        }
    }

    public void setNavigationMarker(NavigationMarker marker) {
        this.marker = marker;
    }

    public void setPreMarker(NavigationMarker marker) {
        this.preMarker = marker;
    }

	public void setPostMarker(NavigationMarker marker) {
		this.postMarker = marker;
	}

	public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

	public void setDependencyTracingLimit(int dtLimit) {
		this.dtLimit = dtLimit;
	}

	/**
	 * Iterates the argument, so a null set throws NullPointerException.
	 */
	public void addFeatures(Set<String> features) {
        for (String feature : features) {
            addFeature(feature);
        }
    }

    /**
     * The set is created and stored on first use. Being a HashSet, adding the same string twice
     * keeps one entry.
     */
    public void addFeature(String feature) {
        Set<String> features = (Set)params.get(Parameter.FEATURES);
        if (features == null) {
            features = new HashSet<>();
            params.put(Parameter.FEATURES, features);
        }

        features.add(feature);
    }

    /**
     * A second call with the same name replaces the earlier value.
     */
    public void addInputParameter(String name, Object value) {
        Map inputParamaters = (Map)params.get(Parameter.INPUT_PARAMETERS);
        if (inputParamaters == null) {
        	inputParamaters = new HashMap<String, Object>();
            params.put(Parameter.INPUT_PARAMETERS, inputParamaters);
        }
        inputParamaters.put(name, value);
    }

    /**
     * Unlike getCollectionQueriesParameters, this does not create the map; it returns null before
     * the first addInputParameter.
     */
    public Map getInputParameters() {
        return (Map)params.get(Parameter.INPUT_PARAMETERS);
    }
    /**
     * Iterates the argument, so a null set throws NullPointerException.
     */
    public void removeFeatures(Set<String> features) {
        for (String feature : features) {
            removeFeature(feature);
        }
    }

    /**
     * Does nothing when no feature set exists yet or the string is absent.
     */
    public void removeFeature(String feature) {
        Set<String> features = (Set)params.get(Parameter.FEATURES);
        if ((features == null) || features.isEmpty()) {
            return;
        }

        features.remove(feature);
    }

    public Set<String> getFeatures() {
        return (Set)params.get(Parameter.FEATURES);
    }

    /**
     * Shares params with the other parameters, so the map also shows up in getParameters() and in
     * toString's parameters line.
     */
    public void setFilterCache(Map<String, FilterCache> filterCache) {
        params.put(Parameter.FILTER_CACHE, filterCache);
    }

    public void addCollection(CollectionRequest collectionRequest) {
        collections.add(collectionRequest);
    }

    /**
     * Stores the given list reference as is; the collections set is not checked or changed.
     */
    public void setCollectionsExecutionOrder(final List<CollectionRequest> executionOrder) {
        this.executionOrder = executionOrder;
    }

    /**
     * Builds a fresh CollectionRequest from the id and removes whatever compares equal to it. A
     * stored request is removed only if CollectionRequest's equality matches on that id.
     */
    public void removeCollection(int reqId) {
        collections.remove(new CollectionRequest(reqId));
    }

    /**
     * Created on first add. Filters that compare equal collapse into one entry.
     */
    public void addInvisibleFilter(NavigationFilter2 f) {
        if (invisibleFilters == null) {
            invisibleFilters = new HashSet<NavigationFilter2>();
        }
        invisibleFilters.add(f);
    }

    public Collection getInvisibleFilters() {
        return invisibleFilters;
    }

    public Set<CollectionRequest> getCollections() {
        return collections;
    }

    public List<CollectionRequest> getCollectionsExecutionOrder() {
        return executionOrder;
    }

    /**
     * Only records the id; nothing is added to the collections set.
     */
    public void addCollectionsByCollectionComponentId(String collectionComponentID){
        this.collectionComponentID = collectionComponentID;
    }

    public String getCollectionComponentId() {
        return collectionComponentID;
    }

    public Sorting getSorting() {
        return sorting;
    }

    public void setSorting(Sorting sorting) {
        this.sorting = sorting;
    }

	public void setLightReturnEnabled(boolean isLightReturnEnabled){
        this.isLightReturnEnabled = isLightReturnEnabled;
    }

    public boolean isLightReturnEnabled() {
        return isLightReturnEnabled;
    }

	public Set getCollectionRuleUsagesToTest() {
		return collectionRuleUsagesToTest;
	}

	/**
	 * The set is created on first add, and repeated rule names are kept once.
	 */
	public void addCollectionRuleUsageToTest(String ruleName) {
		if (collectionRuleUsagesToTest == null) {
			collectionRuleUsagesToTest = new HashSet<String>();
		}
		collectionRuleUsagesToTest.add(ruleName);
	}

    @Override
    public String toString() {
        // Joins one name=value pair per line. Seeds are printed as their count, or "null", not
        // their contents. The filter cache appears twice, once inside the parameters map and once
        // on its own line.
        return "cacheID=" + getCacheID() + "\n" +
               "cache=" + getCollectorCache() + "\n" +
               "retrieveLinks=" + getRetrieveLinks() + "\n" +
               "isRefilteringEnabled=" + getRefilteringEnabled() + "\n" +
               "isChildrenCheckEnabled=" + getChildrenCheckEnabled() + "\n" +
               "isUnresolvedMasterEnabled=" + getUnresolvedMasterEnabled() + "\n" +
               "isFilterCacheEnabled=" + getFilterCacheEnabled() + "\n" +
			   "isAccessControlWarningsEnabled=" + getAccessControlWarningsEnabled() + "\n" +
			   "isCentricityEnabled=" + getCentricityEnabled() + "\n" +
               "workspace=" + getWorkspace() + "\n" +
               "container=" + getContainer() + "\n" +
               "scope=" + getScope() + "\n" +
               "pattern=" + getPattern() + "\n" +
               "parameters=" + getParameters() + "\n" +
               "filter cache=" + getFilterCache() + "\n" +
               "recursion depth=" + getRecursionDepth() + "\n" +
               "dependency tracing=" + getDependencyTracing() + "\n" +
               "config specs=" + getConfigSpecs() + "\n" +
               "navigation criteria=" + getNavigationCriteria() + "\n" +
               "visibleFilteredStatus=" + getVisibleFilteredStatus() + "\n" +
               "navigation marker=" + getNavigationMarker() + "\n" +
			   "pre-navigation marker=" + getPreNavigationMarker() + "\n" +
			   "post-navigation marker=" + getPostNavigationMarker() + "\n" +
               "features=" + getFeatures() + "\n" +
               "collections=" + getCollections() + "\n" +
               "collections execution order=" + getCollectionsExecutionOrder() + "\n" +
               "seeds=" + (seeds == null ? "null" : String.valueOf(seeds.size())) + "\n" +
               "sorting=" + getSorting() + "\n" +
               "collectionComponentID=" + getCollectionComponentId() + "\n" +
               "collectionRuleUsagesToTest=" + getCollectionRuleUsagesToTest() + "\n" +
               "chunk size=" + getChunkSize() + "\n" +
			   "dependency tracing limit=" + getDependencyTracingLimit() + "\n" +
			   "invisible filters=" + getInvisibleFilters() + "\n" +
			   "isLightReturnEnabled=" + isLightReturnEnabled() + "\n" +
			   "collected result validator=" + getCollectedResultValidator();
    }
}
