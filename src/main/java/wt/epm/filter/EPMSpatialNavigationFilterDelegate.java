/*
 * Decides, for each child path occurrence in a CAD structure, whether its geometry lies inside or
 * outside a target volume: a user box, a user sphere, or a proximity object's bounds grown by a
 * clearance. The collection filter() sets filtered statuses on navigation units, while
 * processRule() parses a definition-rule statement and returns result rules per occurrence; both
 * run the shared eight-argument loop, which calls the geometric test. The EPMSpatialFilterCache
 * carries state between calls: absolute matrices per occurrence, bounds per iteration, and
 * proximity bounds per id sequence and clearance. Rule statements, filters and JSON are also
 * converted into one another.
 */
package wt.epm.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import wt.alternaterep.AlternateRepDefinitionRule;
import wt.alternaterep.AlternateRepResultRule;
import wt.epm.EPMBoxExtents;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentType;
import wt.epm.alternaterep.EPMAlternateRepRuleProcessor;
import wt.epm.alternaterep.EPMDefinitionRule;
import wt.epm.alternaterep.EPMDefinitionRuleType;
import wt.epm.alternaterep.EPMRepRuleType;
import wt.epm.alternaterep.EPMResultRule;
import wt.epm.alternaterep.EPMRuleActionType;
import wt.epm.alternaterep.RuleProcessorUtil;
import wt.epm.alternaterep.parser.StatementParser;
import wt.epm.alternaterep.parser.ast.ProximityCriteria;
import wt.epm.alternaterep.parser.ast.SpatialDelegateStatementInfo;
import wt.epm.occurrence.EPMPathToOccurrence;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedMap;
import wt.filter.AbstractNavigationFilterDelegate2;
import wt.filter.FilterCache;
import wt.filter.FilteredStatus;
import wt.filter.NavCriteriaContext;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationCriteriaHelper;
import wt.filter.NavigationFilter2;
import wt.filter.NavigationFilterDelegate2;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.navigation.CADRequest;
import wt.navigation.DTRequest;
import wt.navigation.DependencyHelper;
import wt.navigation.NavigationUnit;
import wt.navigation.PathFinder;
import wt.occurrence.PathReference;
import wt.occurrence.PathToOccurrence;
import wt.representation.Representation;
import wt.representation.RepresentationHelper;
import wt.sandbox.SandboxConfigSpec;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.spatial.BoxSpatialCriteria;
import wt.spatial.ProximitySpatialCriteria;
import wt.spatial.SpatialFilterDelegateType;
import wt.spatial.SpatialFilterMethod;
import wt.spatial.SpatialFilterType;
import wt.spatial.SpatialFilterValidator;
import wt.spatial.SpatialStructFilter;
import wt.spatial.SpatialStructFilterRule;
import wt.spatial.SphereSpatialCriteria;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.config.ConfigSpec;
import wt.wvs.VisualizationHelperFactory;
import wt.wvs.VisualizationHelperIfc;

/**
 * Implements the navigation filter, rule and conversion delegate roles for spatial filtering of
 * EPM structures. A parent occurrence must be processed before its children, because a child's
 * absolute matrix is built from the matrix its parent left in the cache.
 */
public class EPMSpatialNavigationFilterDelegate extends AbstractNavigationFilterDelegate2 implements NavigationFilterDelegate2, ARRuleDelegate, EPMFilterConversionDelegate {


	
	/**
	 * When set, only path occurrences whose root equals this reference are processed. It is also
	 * the root assembly that processRule uses to locate a proximity object, so it has to be set
	 * before proximity statements are processed.
	 */
	private WTReference rootAssembly = null; 
	
	private Long ruleID = null; 
	
	/**
	 * Shared representation lookup, created once in the static block and used both for batch
	 * lookups and for the single proximity object.
	 */
	private static VisualizationHelperIfc visHelper = null; 
	/**
	 * Shared identity transform for user-defined target bounds and for links without a transform.
	 * It is shared by every caller, so it must never be modified in place.
	 */
	private static final Matrix4d IDENTITY;
	private static final EPMLogger logger;
	/**
	 * Optional. When present, rule-driven proximity lookups read the structure the caller already
	 * collected instead of issuing a new CADRequest.
	 */
	private PathFinder pathFinder = null;
	
	static {
        // A failure while creating the helper or the logger is rethrown as
        // ExceptionInInitializerError, so the class fails to load instead of running with null
        // static fields.
        IDENTITY = new Matrix4d();
        try {
            IDENTITY.setIdentity();
            VisualizationHelperFactory factory = new VisualizationHelperFactory() ;
            visHelper = factory.getHelper(); 
            logger = EPMLogger.getLogger(EPMSpatialNavigationFilterDelegate.class); 
        }
        catch(Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
	
	/**
	 * Wraps the single unit in a list so that one unit goes through the same validation,
	 * enablement check and proximity setup as a batch.
	 */
	public void filter(NavigationUnit nu, NavigationFilter2 filter, FilterCache cache, String resistor) throws WTException {
       
        if (logger.isTraceEnabled())  logger.trace("In wt.epm.filter.EPMSpatialNavigationFilterDelegate.filter(navigationUnit, ...)");
        
        List<NavigationUnit> nus = new ArrayList<>();
        nus.add(nu);
        
        filter(nus, filter, cache, resistor);
    }
    
	 /**
	  * Checks the filter and cache types and whether spatial filtering is enabled, sets up
	  * proximity bounds when needed, builds the target bounds and runs the status-setting loop.
	  * For FULLY_IN the loop runs with isFully false and inBounds false, so a part is excluded
	  * when the target does not contain it and an assembly when the target does not intersect it.
	  * Any other method runs with isFully true, which excludes only what does not intersect the
	  * target.
	  */
	 public <T extends NavigationUnit> void filter(final Collection<T> nus,
            final NavigationFilter2 filter, final FilterCache cache, final String resistor) throws WTException {
		 
		// txn holds the timing start only when time debugging is enabled. It is read again at the
		// end to add this call's time to the cache's cumulative total.
		long txn = 0; 
		if(logger.isTimeDebugEnabled())
			txn = logger.starttiming("filter "+ nus.size() + " units" );
		
		// An empty collection returns without touching any status.
		if(nus == null || nus.isEmpty()) {
			return; 
		}
		
		if(logger.isDebugEnabled()){ 
			logger.debug("********************************************************************************************");
			logger.debug("Start processing spatial filter number of navigation units = "+nus.size());
		}
		
		// Only SpatialStructFilter carries the spatial rule read below, so any other filter type
		// is rejected.
		if (!(filter instanceof SpatialStructFilter)) {
			throw new WTException("EPMSpatialStructFilterDelegate requires its NavigationFilter2 to be a SpatialStructFilter");
		}
		
		// Proximity bounds, matrices and representations are kept in this specific cache type, so
		// any other cache is rejected.
		if (!(cache instanceof EPMSpatialFilterCache)) {
			throw new WTException("EPMSpatialStructFilterDelegate requires its FilterCache to be a EPMSpatialFilterCache");
		}
		
		SpatialStructFilter spatialFilter = (SpatialStructFilter) filter;
		SpatialStructFilterRule spatialStructFilterRule = getSpatialStructFilterRule(spatialFilter);
		EPMSpatialFilterCache spatialFilterCache = (EPMSpatialFilterCache) cache ;
		
		
		// Enablement is judged from the start node of the first unit only. The container found is
		// stored in the cache, so later calls skip the lookup.
		if (!isSpatialFilterEnabled(spatialFilterCache, nus.iterator().next().getStartNode())) {
			// Spatial Filter is disabled. Returning...
			if(logger.isDebugEnabled())
				logger.debug("spatial filtering is disabled, returning");
			return ;
		}

		// The rule is checked only after the enablement check, so a disabled container returns
		// quietly even when the filter has no rule.
		if(spatialStructFilterRule == null)
			throw new WTException("Spatial struct rule on filter can not be null"); 
		
		/*
		 * Collecting Information required for processing proximity
		 */
		if(SpatialFilterType.PROXIMITY.equals(spatialStructFilterRule.getSpatialType())) {
			// Proximity needs the object's path reference and clearance before any target bounds
			// can exist. They are computed into the cache, and getBounds later reads them back.
			ProximitySpatialCriteria proxCriteria = spatialStructFilterRule.getProximity(); 
			PathReference ref = proxCriteria.getPathReference(); 
			double clearance = proxCriteria.getClearance();
			String[] proximityCompIDSequence = ref.getOccurrenceIdSequence();
			
			if(logger.isDebugEnabled()) { 
				logger.debug("filter :: processing PROXIMITY spatial filter"); 
				logger.debug("filter :: proximity clearance :: " + clearance); 
				logger.debug("filter :: proximity object uniqueNdIdSequence :: " + Arrays.toString(proximityCompIDSequence)); 
			}
			
			// Copy the navigation criteria without its filters
			NavigationCriteria navCriteria = spatialFilter.getNavCriteria();
			
			// The structure request for the proximity object uses a deep copy of the criteria with
			// all filters removed. The lookup therefore sees the unfiltered structure under the
			// same config specs, and the caller's criteria stay unchanged.
			NavigationCriteria newNavCriteria = null;
			try {
			      newNavCriteria = NavigationCriteriaHelper.service.getDeepCopy(navCriteria);
			      newNavCriteria.setFilters(CollectionsHelper.EMPTY_LIST);
			}
			catch(WTPropertyVetoException wpve) {
				throw new WTException(wpve);
			}
			
			// Only the first unit's path occurrences are used to find the root assembly. The units
			// in one call are taken to share that root.
			Set<EPMPathToOccurrence> epmPathToOccurrences = nus.iterator().next().getElements(EPMPathToOccurrence.class, true); 
			
			// No path occurrences: the unit is the root assembly, nothing to filter
			if(epmPathToOccurrences.isEmpty() ) {
				if(logger.isDebugEnabled()) logger.debug("filter :: filter processing navigation unit from CAR - RootAsm, filter not process this NU, returning.");
				return; 
			}	
			
			WTReference rootAssemblyRef = null;
			// The first occurrence's root becomes the root assembly. It anchors both the structure
			// request and the root-marker case in setProximityBounds.
			EPMPathToOccurrence rootOccurrence  = epmPathToOccurrences.iterator().next();  
			
			if(rootOccurrence != null) {
				rootAssemblyRef = rootOccurrence.getRoot();
				if(logger.isDebugEnabled())  
					logger.debug("filter :: Root assembly set for poximity processing :: "+((EPMDocument)rootAssemblyRef.getObject()).getCADName());
			}
			
			// False makes setProximityBounds collect the structure with its own CADRequest rather
			// than the path finder.
			boolean isRuleProcessing = false;
			setProximityBounds( clearance, proximityCompIDSequence,  spatialFilterCache,  rootAssemblyRef, newNavCriteria,  isRuleProcessing);
		}
		
		// Null when the spatial type is none of box, sphere or proximity, in which case no status
		// is set at all.
		BoundsWithOctree targetBounds = getBounds(spatialStructFilterRule, spatialFilterCache);
		
		if (targetBounds != null) {
			
			if (logger.isTraceEnabled())
				logger.trace("filter :: Target Bounds before reposition :: " + targetBounds);
			// The geometric test always uses the bounds returned by reposition(), not targetBounds
			// itself.
			BoundsWithOctree repositionedTargetBounds = targetBounds.reposition();
			
			if (logger.isTraceEnabled())
				logger.trace("filter :: Target Bounds after reposition :: " + repositionedTargetBounds);
			
			// Only FULLY_IN sets isFully. The negated value is what reaches the loop, as traced in
			// the method comment above.
			boolean isFully = false;
			if (spatialStructFilterRule.getSpatialMethod().equals(SpatialFilterMethod.FULLY_IN)) {
				isFully = true;
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("filter :: spatial filtering method :: " + spatialStructFilterRule.getSpatialMethod());
				logger.debug("filter :: isFully :: " + (!isFully));
				logger.debug(isFully?"filter :: exclude which are fully out" : "filter :: exclude which are fully or partially out") ; 
			}
			
			filter(nus, repositionedTargetBounds, spatialFilterCache, resistor, !isFully);
		}
			
		// The cumulative time is kept on the cache, so it sums across every filter call that
		// shares this cache.
		if(logger.isTimeDebugEnabled()) {
				logger.elapsedTime("Time taken by filter to filter NUs :: "+ nus.size(), txn);
				((EPMSpatialFilterCache)cache).addCumulativeTimeInFilter(System.currentTimeMillis()-txn);
				 logger.timedebug("Filter Cumulative Elapsed time: "+((EPMSpatialFilterCache)cache).getCumulativeTimeInFilter());
		 }
		
		if(logger.isDebugEnabled()) { 
			logger.debug("End processing spatial filter number of navigation units = "+nus.size());
			logger.debug("********************************************************************************************\n");
		}
    }

	/**
	 * Recomputes only when the cache is uninitialized, the id sequence differs or the clearance
	 * differs. A change in clearance alone keeps the cached original bounds and only expands them
	 * again. For example, with sequence A cached at clearance 5, a call with A and 10 skips the
	 * structure lookup and expands the stored box by 10. When isRuleProcessing is true and
	 * newNavCriteria is null, the fallback request builds fresh criteria from the root assembly's
	 * container.
	 */
	private void setProximityBounds(double clearance, String[] proximityCompIDSequence, EPMSpatialFilterCache cache,
			WTReference rootAssemblyRef, NavigationCriteria newNavCriteria, boolean isRuleProcessing) throws WTException {
		// check if cache contains all required details  
		if(!cache.isInitialized() || 
				!Arrays.equals(cache.getUniqueNdIdSeq(), proximityCompIDSequence)|| 
					cache.getClearance() != clearance) {
			
			// Separates a change of object from a change of clearance, because only a new object
			// requires locating the occurrence and its bounds again.
			boolean isSequenceChanged = false; 
			if(cache.isInitialized() && !Arrays.equals(cache.getUniqueNdIdSeq(), proximityCompIDSequence))
				isSequenceChanged = true; 
			
			// Without a path finder, fall back to collecting the structure with a new request
			if(isRuleProcessing && pathFinder == null) {
				// With no path finder the rule path falls back to a CADRequest, which is why
				// processRule can pass null criteria here.
				logger.debug(" setProximityBounds :: isRuleProcessing :: "+isRuleProcessing +" but cache comes to us is null :: "+pathFinder);
				isRuleProcessing = false; 
			}
				
			// The clearance is stored before the lookup. If the lookup then fails, initialized is
			// set to false, so the next call retries instead of trusting partial state.
			cache.setClearance(clearance);
			DependencyHelper dH = null;
			
			// get Iteration corresponding to unique ID sequence 
			PathToOccurrence pathToOccurrence = null;
			// Locating the object and its transform is done only for a new or changed sequence.
			if(!cache.isInitialized() || isSequenceChanged) {  
				
				// An empty sequence is rejected here because its first element is read just below.
				if(proximityCompIDSequence.length == 0) {
					throw new WTException("UniqueND ID Seq is not available"); 
				}
				// The full sequence is stored, including any root marker, before the marker is
				// stripped. The check at the top then compares equal against the caller's raw
				// sequence on the next call.
				cache.setUniqueNdIdSeq(proximityCompIDSequence);
				Persistable persistableRep = null;
				
				// Starts as all zeros, and each branch below must replace it: with identity for
				// the root, or with the product of link transforms.
				Matrix4d identityMatrix = new Matrix4d(); 
				identityMatrix.setIdentity();
				// This matrix is set to the identity when the proximity object is the root node, as
				// the root case never reaches the transform collection below.
				Matrix4d originToObjectTransform  = new Matrix4d(); // by default initialized to zeros inside matrix
				boolean isRootNode = false; 
				
				// A sequence made of the root marker alone names the root assembly itself, so the
				// root assembly is the object and its transform is identity. Otherwise the marker
				// is dropped, for example [marker, "a", "b"] becomes ["a", "b"], because the
				// occurrence lookups and the exact match below use the sequence without it.
				if(proximityCompIDSequence[0].equals(RuleProcessorUtil.ROOTNODEPATH)) {
					
					if(proximityCompIDSequence.length == 1 && proximityCompIDSequence[0].equals(RuleProcessorUtil.ROOTNODEPATH)) {
						persistableRep = rootAssemblyRef.getObject();
						isRootNode = true; 
						originToObjectTransform = identityMatrix;
					}
					
					if(!isRootNode) 
						proximityCompIDSequence = Arrays.copyOfRange(proximityCompIDSequence, 1, proximityCompIDSequence.length);
					
					if(logger.isDebugEnabled()) {
						logger.debug("setProximityBounds :: -1 identified in UniqueNDId seq .. Removing -1 from componantIDSequence");
						logger.debug("setProximityBounds :: UniqueNDId seq of proximity object is :: "+ Arrays.toString(proximityCompIDSequence));
					}
				}
				
				if(!isRootNode) {
					List<PathToOccurrence> pathToOccList = null ;
					NavigationUnit[] navUnits = null; 
					NavigationUnit nu = null;
					
					// The path finder answers from structure already collected by the caller, so
					// no new request is issued.
					if(isRuleProcessing) { 
						pathToOccList = pathFinder.getPathToOccurrenceByOccurrenceIdentifier(proximityCompIDSequence, true); 
						logger.debug("PathOccurrence set returned from collector cache using pathFinder :: "+pathToOccList);
					} else {
						 // The scope defaults to PDMLINK. It becomes PROJECT when newly built
						 // criteria belong to a root in a project container, when an
						 // EPMDocConfigSpec has an active sandbox, or when a SandboxConfigSpec is
						 // present.
						 DTRequest.Scope scope = DTRequest.Scope.PDMLINK; 
						 EPMDocConfigSpec configSpec; 
						 
						 // Null criteria arrive only from processRule after the fallback from a
						 // missing path finder. In that case plain new criteria are built, and
						 // only the root's container decides the scope.
						 if(newNavCriteria == null) { 
							 logger.debug("setProximityBounds :: navigation criteria comes to us is null creating new NC ");
							 EPMDocument document = (EPMDocument)rootAssemblyRef.getObject(); 
							 
							 if(EPMContainerHelper.isProject(document.getContainerReference())) {
								 scope = DTRequest.Scope.PROJECT; 
							 } 
							 newNavCriteria = NavigationCriteria.newNavigationCriteria();
						 } else {
							 List<ConfigSpec> configSpecs = newNavCriteria.getConfigSpecs();
							 if(logger.isTraceEnabled())  logger.trace("Config Spec from NC :: "+configSpecs);  
							 if(configSpecs != null && !configSpecs.isEmpty()) {
								 for(ConfigSpec config : configSpecs) {
									 if(config instanceof EPMDocConfigSpec) {
										 configSpec = (EPMDocConfigSpec)config; 
										 if(configSpec.isSandboxActive()) {
											 logger.debug("setProximityBounds :: Scope set to Project");
											 scope = DTRequest.Scope.PROJECT; 
										 }
									 } else if(config instanceof SandboxConfigSpec) {
										 logger.debug("Scope set to Project as SandBoxConfigSpec revived");
										 scope = DTRequest.Scope.PROJECT; 
									 }
								 }
							 }
						 }
						 CADRequest request = null;
						final CADRequest.Links DEFAULT_LINKS = CADRequest.Links.MEMBER_LINKS;
						final int DEFAULT_TRAVERSE_LEVELS = -1;
						
						long trnx = 0;
						if(logger.isTimeDebugEnabled()) { 
							trnx = logger.starttiming("Start calling CADRequest for unique id sequence :: "+proximityCompIDSequence);
						}
						
						// The request starts at the root assembly, collects member links and path
						// occurrences, and is narrowed by setOccurrenceNDI to the proximity
						// sequence. DependencyHelper runs it, and its collected units are reused
						// below to walk the links.
						request = new CADRequest(CollectionsHelper.singletonWTList(rootAssemblyRef), newNavCriteria, scope, DEFAULT_TRAVERSE_LEVELS, DTRequest.DependencyTracing.ALL);
						request.setRetrieveLinks(true); 
						request.setTraversalMode(CADRequest.TraversalMode.STRUCTURE_AND_PATH_OCCURRENCES);
						request.setOccurrenceNDI(proximityCompIDSequence); // similar to PathReference
						request.setLinks(DEFAULT_LINKS);
						
						CADRequest navRequest = (CADRequest)request;
		 
						dH = new DependencyHelper(navRequest); 
						pathToOccList = dH.getPathToOccurrencesByNDIdentifiers(proximityCompIDSequence);
						
						if(logger.isTimeDebugEnabled()) {
							logger.elapsedTime("End CADRequest for unique id sequence :: "+proximityCompIDSequence, trnx);
						}
					}
					
					
					// When the object is not found, the cache is marked uninitialized and no
					// target bounds are recomputed for this call.
					if(pathToOccList == null || pathToOccList.isEmpty()) {
						logger.warn("proximity object is not found");
						cache.setInitialized(false);
						return;
					}
					/* Pick the path occurrence whose unique ND id sequence matches exactly,
					 * then collect the transforms of the member links along its path.
					 * */
					for(PathToOccurrence pto : pathToOccList) {
						// The lookup may return several occurrences, so only the one whose
						// sequence matches exactly is used.
						if(Arrays.equals(((EPMPathToOccurrence)pto).getUniqueNDIdSequence(), proximityCompIDSequence)) {
							pathToOccurrence = pto;
							break; 
						}
					}
						
					// Walks from the object's occurrence through each sub path, which is the
					// parent occurrence, and collects each parent link's transform. Path root→A→B
					// with links T1 (root to A) and T2 (A to B) gives the list [I, T2, T1].
					// Reversed, this is [T1, T2, I], and the product is T1·T2, the
					// origin-to-object transform.
					if(pathToOccurrence != null) {
						List<Matrix4d> transformList = new ArrayList<>();
						transformList.add(identityMatrix); // initialize with identity matrix;  
						EPMMemberLink epmMemberLink = null;  
						PathToOccurrence childToOccurrence = pathToOccurrence;  
						Matrix4d currentMatrix = null; 
						if(!isRuleProcessing) { 
							// These are the units DependencyHelper collected. Each step of the
							// walk searches them for the unit that holds the current occurrence as
							// a child.
							navUnits = dH.getCollectedNavigationUnits(); 
						}
						
						do {
							
							if(!isRuleProcessing) { 
								for(NavigationUnit navUnit : navUnits) { 
									// The first unit with this occurrence as a child is taken. nu
									// keeps its earlier value if no unit matches.
									if(navUnit.hasParents(childToOccurrence)) {
										nu = navUnit; 
										break;
									}
								}  
							}else { 
								nu = pathFinder.getNavigationUnitByPathToOccurrence(childToOccurrence); 
							}
							
							Collection<EPMMemberLink> links = nu.getParnts(childToOccurrence, EPMMemberLink.class, true); 
							
							// Only the first parent link is used for each step of the path.
							epmMemberLink = links.iterator().next();
							if(epmMemberLink.hasTransform()) {
								transformList.add(epmMemberLink.getTransform().toMatrix4d());
							}
							// Set on the first step only, from the unit directly holding the
							// object's occurrence, so its end node is the proximity object's
							// document.
							if(persistableRep == null) 
								persistableRep = nu.getEndNode();
							
							childToOccurrence = childToOccurrence.getSubPathToOccurrence(); 
						
						} while(childToOccurrence != null);
					
						// The list was collected from the object up toward the root. Reversing it
						// lets the products run from the root down.
						Collections.reverse(transformList); 
							 
						Iterator<Matrix4d> iter = transformList.iterator();   			
						// currentMatrix is the first list element itself and is multiplied in
						// place. Each mul(t) sets it to currentMatrix·t.
						currentMatrix = iter.next(); 
						while(iter.hasNext()) {     				 
							Matrix4d transform = iter.next();
							currentMatrix.mul(transform);
						}
						
						originToObjectTransform = currentMatrix;
							
					} else { 
						// A non-empty lookup with no exact match counts as a wrong sequence and,
						// like a failed lookup, leaves the cache uninitialized.
						logger.warn("windchill ID Sequence for the proximity object is wrongly specified");
						cache.setInitialized(false);
						return; 
					}
				}
				
				if(logger.isDebugEnabled())
					logger.debug("setProximityBounds :: Proximity Object : "+ ((EPMDocument)persistableRep).getCADName());

				// Cache component Information.
				
				Representation origRepresentation = visHelper.getRepresentation((Persistable)persistableRep);
				
				// Without a representation, the bounds come from the document's box extents and
				// there is no octree. A representation without a box object still supplies its
				// octree, while the box falls back to the extents.
				if(origRepresentation == null) { 
					BoundingBox boundingBox = getBoundingBox((EPMDocument)persistableRep);
					cache.setOrigenalProximityBounds(boundingBox, null, originToObjectTransform);
				} else {  
					BoundingBox boundingBoxObj = origRepresentation.getBoundingBoxObject();
					if(boundingBoxObj == null) { 
						boundingBoxObj = getBoundingBox((EPMDocument)persistableRep); 
					}
						
					cache.setOrigenalProximityBounds(boundingBoxObj, origRepresentation.getOctree(), originToObjectTransform);
				}
			}
			
			// get the original object bounds
			BoundsWithOctree origProxBoundsWithOctree = cache.getOrigenalProximityBounds();
			
			// expand bounds by proximity clearance
			BoundingBox expanded =  expand((BoundingBox)origProxBoundsWithOctree.getBounds(), clearance);
			// Each octree cell grows by the same clearance as the outer box. A missing octree
			// stays null.
			BoundingBox[] expandedOct = expand(origProxBoundsWithOctree.getOctree(), clearance);  
			
			// The transform is carried over unchanged from the original bounds, so only the
			// extents are widened.
			cache.setExpandedProximityBounds( expanded, expandedOct, origProxBoundsWithOctree.getTransform());
			// Marks the cache usable, so later calls with the same sequence and clearance skip all
			// of the work above.
			cache.setInitialized(true);
		}
		
	}

	/**
	 * Returns the filter's rule or null. Callers must handle the null.
	 */
	private SpatialStructFilterRule getSpatialStructFilterRule(SpatialStructFilter spatialFilter) throws WTException {
		SpatialStructFilterRule spatialFilterRule = spatialFilter.getRule();
		
		if(spatialFilterRule != null){
			return spatialFilterRule;
		} else {
			return null;
		}
	}
	
	public void setRootAssembly(final WTReference rootAssembly) {
		this.rootAssembly = rootAssembly ; 
	}
	
	public void setRuleID(final Long ruleID) {
		this.ruleID = ruleID ; 
	}

	/**
	 * Parses a definition rule whose type is SPACE into a spatial filter marked CAD. Non-EPM rules
	 * give null. A statement marked fully is stored as PARTIALLY_IN and any other as FULLY_IN;
	 * getRuleFromFilter writes "SPACE FULLY NOT IN" for every method except FULLY_IN. Converting
	 * in both directions therefore keeps either of those two methods.
	 */
	public NavigationFilter2 getFilterFromRule(AlternateRepDefinitionRule epmRule) throws WTException {
		
		if(!(epmRule instanceof EPMDefinitionRule)) {
			return null;
		}
		
		// A rule without a statement has no type and is rejected before parsing.
		String type = EPMAlternateRepRuleProcessor.getDefinitionRuleType((EPMDefinitionRule)epmRule);
		if(type == null) {
			throw new WTException("Cannot create spatial filter from a definition rule having no statement");
		}
		
		if(!type.equals("SPACE")) {
			throw new WTException("Cannot create spatial filter as the definition rule is not spatial");
		}
		
		String statement = ((EPMDefinitionRule) epmRule).getStatement();
		StatementParser parser = StatementParser.createParser(statement);
		SpatialDelegateStatementInfo spatialDelegateStatementInfo = null;
		try {
				// Parse failures of any kind are wrapped as WTException.
				spatialDelegateStatementInfo = (SpatialDelegateStatementInfo) parser.parse().value;
		} catch (Exception e) {
				throw new WTException(e);
		}
		
		if(logger.isDebugEnabled()) { 
			logger.debug("getFilterFromRule :: processing statement :: "+spatialDelegateStatementInfo);
		}
		
	    SpatialStructFilter spatialStructFilter = SpatialStructFilter.newSpatialStructFilter();
	    
		try {
				final SpatialStructFilterRule structFilterRule = spatialStructFilter.getRule();
				
				spatialStructFilter.setSpatialDelegateType(SpatialFilterDelegateType.CAD);
				
				if(!type.equals("SPACE"))
					return spatialStructFilter ; 
				
				Bounds userBounds = spatialDelegateStatementInfo.getUserBounds();
				ProximityCriteria proximityCriteria = spatialDelegateStatementInfo.getProximityCriteria(); 
				// A statement with neither bounds nor proximity gives null with a warning rather
				// than an exception.
				if(userBounds == null && spatialDelegateStatementInfo.getProximityCriteria() == null) {
						logger.warn("Returning from getFilterFromRule() as neighter targetBounds nor proximityCriteria is found");
						return null;
				}
				else {
					// A box statement is copied corner by corner: upper gives the max values and
					// lower the min values on each axis.
					if(proximityCriteria == null && userBounds instanceof BoundingBox) {
						BoundingBox tempBox = (BoundingBox) userBounds;
						final Point3d max = new Point3d();
						tempBox.getUpper(max);
						final Point3d min = new Point3d();
						tempBox.getLower(min);
						BoxSpatialCriteria boxSpatialCriteria = BoxSpatialCriteria.newBoxSpatialCriteria();
						boxSpatialCriteria.setXMax(max.getX());
						boxSpatialCriteria.setXMin(min.getX());
						boxSpatialCriteria.setYMax(max.getY());
						boxSpatialCriteria.setYMin(min.getY());
						boxSpatialCriteria.setZMax(max.getZ());
						boxSpatialCriteria.setZMin(min.getZ());
						structFilterRule.setBox(boxSpatialCriteria);
						structFilterRule.setSpatialType(SpatialFilterType.BOX);
						
						if(logger.isDebugEnabled()) { 
							logger.debug("getFilterFromRule ::  created box spatial filter");
						}
					}
					else if(proximityCriteria == null && userBounds instanceof BoundingSphere) {
						// A sphere statement is copied as its center and radius.
						BoundingSphere tempSphere = (BoundingSphere)userBounds;
						final Point3d center = new Point3d();
						tempSphere.getCenter(center);
						SphereSpatialCriteria sphereSpatialCriteria = SphereSpatialCriteria.newSphereSpatialCriteria();
						sphereSpatialCriteria.setRadius(tempSphere.getRadius());
						sphereSpatialCriteria.setXCenter(center.getX());
						sphereSpatialCriteria.setYCenter(center.getY());
						sphereSpatialCriteria.setZCenter(center.getZ());
						structFilterRule.setSphere(sphereSpatialCriteria);
						structFilterRule.setSpatialType(SpatialFilterType.SPHERE);
						
						if(logger.isDebugEnabled()) { 
							logger.debug("getFilterFromRule ::  created sphere spatial filter");
						}
					}
					else if(userBounds == null && spatialDelegateStatementInfo.isProximity()) {
						// Proximity is used only when the statement has no bounds and reports
						// itself as proximity. The path reference carries just the id sequence.
						final String[] ndSequenceID = proximityCriteria.getUniqueIdSeq();
						final PathReference ref = PathReference.newPathReference(ndSequenceID, null);
						final double clearance = proximityCriteria.getClearence();
						ProximitySpatialCriteria proximitySpatialCriteria = ProximitySpatialCriteria.newProximitySpatialCriteria();
						proximitySpatialCriteria.setPathReference(ref);
						proximitySpatialCriteria.setClearance(clearance);
						structFilterRule.setProximity(proximitySpatialCriteria);
						structFilterRule.setSpatialType(SpatialFilterType.PROXIMITY);
						
						if(logger.isDebugEnabled()) { 
							logger.debug("getFilterFromRule ::  created proximity spatial filter");
						}
					}
					else {
						// Reached, for example, when bounds and proximity are both present, or
						// when there is proximity criteria that the statement does not flag as
						// proximity.
						throw new WTException("Cannot create spatialFilter");
					}
					if(spatialDelegateStatementInfo.isFullyMethod()) {
						spatialStructFilter.getRule().setSpatialMethod(SpatialFilterMethod.PARTIALLY_IN);
						
						if(logger.isDebugEnabled()) logger.debug("getFilterFromRule ::  spatial method :: "+SpatialFilterMethod.PARTIALLY_IN);
					}
					else {
						spatialStructFilter.getRule().setSpatialMethod(SpatialFilterMethod.FULLY_IN);
						if(logger.isDebugEnabled()) logger.debug("getFilterFromRule ::  spatial method :: "+SpatialFilterMethod.FULLY_IN);
					}
				}
				
	    } catch (WTPropertyVetoException e) {
 			throw new WTException(e); 
 		}
		
	    return spatialStructFilter;
	}
	
	
	/* Example:-
	 * SPACE NOT IN BOX [-1400,-1200],[100,300],[-59,411] 
	 * SPACE FULLY NOT IN SPHERE [1,-455,651]3000 
	 *   */
	public AlternateRepDefinitionRule getRuleFromFilter(NavigationFilter2 filter) throws WTException {
		// A null filter yields a null rule, not an exception.
		if (filter == null)
			return null; 
		
		if (!(filter instanceof SpatialStructFilter)) {
			throw new WTException("Cannot create definition rule as the passed filter is not SpatialStructFilter");
		}

		SpatialStructFilter spatialFilter = (SpatialStructFilter) filter;
		EPMDefinitionRule def = null; 			  
		
		String type = "";
		SpatialFilterMethod filterMethod = spatialFilter.getRule().getSpatialMethod();
		
		// Every method other than FULLY_IN is written with FULLY, which getFilterFromRule reads
		// back as PARTIALLY_IN.
		if (filterMethod != SpatialFilterMethod.FULLY_IN) {
		      type = "SPACE FULLY NOT IN ";  
	    } else {
	    	  type = "SPACE NOT IN ";			
		}

		SpatialStructFilterRule structFilterRule = getSpatialStructFilterRule(spatialFilter) ;
		 	  
		if ( structFilterRule == null){
			throw new WTException("Cannot create definition rule for spatial filter as StructFilterRule not found.");
		} else {
			String spatialCriteria = ""; 
			if(structFilterRule.getSpatialType()==SpatialFilterType.BOX){
				
				spatialCriteria = type + "BOX ";
				
				BoxSpatialCriteria box = structFilterRule.getBox(); 
				spatialCriteria += "[" + box.getXMin() + "," + box.getXMax() + "]" + "," + "[" + box.getYMin() + "," + box.getYMax() + "]" + "," + "[" + box.getZMin() + "," + box.getZMax() + "]";
				
			} else if (structFilterRule.getSpatialType()==SpatialFilterType.SPHERE){
				
				spatialCriteria =  type + "SPHERE ";
				SphereSpatialCriteria sphere = structFilterRule.getSphere();			
				// The radius follows the closing bracket with no separator, so center 1, -455, 651
				// and radius 3000 give "[1.0,-455.0,651.0]3000.0".
				spatialCriteria += "[" + sphere.getXCenter() + "," +  sphere.getYCenter() + "," + sphere.getZCenter() + "]" + ""  + sphere.getRadius() + "" ;
			 
			} else if (structFilterRule.getSpatialType()==SpatialFilterType.PROXIMITY){
				 
				spatialCriteria = type + "PROXIMITY ";
				
				ProximitySpatialCriteria proximityCriteria = structFilterRule.getProximity(); 
				
				 if(proximityCriteria != null ) { 
					 String compIdSeq[] = proximityCriteria.getPathReference().getOccurrenceIdSequence();
					 
					 if(compIdSeq.length > 0){
						 // Each quote inside an id is escaped with a backslash, so it cannot close
						 // the quoted id list that the parser reads back.
						 spatialCriteria += "\"" + compIdSeq[0].replace("\"", "\\\"");				
						 for(int i = 1; i<compIdSeq.length ; i++) {
							 spatialCriteria += "|" + compIdSeq[i].replace("\"", "\\\"") ;
						}
					 } 
					 else 
						 throw new WTException("Can not create a defination rule as uniquend id sequence is not set properlly in PathRefrence"); 
					 
					 // The closing quote is followed directly by the clearance.
					 spatialCriteria += "\"" + proximityCriteria.getClearance();
				 } else { 
					 throw new WTException("Can not create a defination rule as proximity criteria is not properly set");
				 }		
			} else {
				throw new WTException("Cannot create definition rule for spatial filter having StructFilterRule of type - " + structFilterRule.getSpatialType());
			} 
			  
			try {
			 def =  EPMDefinitionRule.newEPMDefinitionRule(EPMRuleActionType.toEPMRuleActionType("EXCLUDE"),
					 EPMRepRuleType.toEPMRepRuleType(null), new String[]{EPMMarkerUtility.ROOTNODEPATH},
					 	-1, spatialCriteria, 0);
			 def.setRuleType(EPMDefinitionRuleType.toEPMDefinitionRuleType("FILTER")); 
			 
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
			
			if(logger.isDebugEnabled())
				logger.debug("getRuleFromFilter :: created filter type of definition with statement as :: "+spatialCriteria);
		}
		return (AlternateRepDefinitionRule) def; 
	}
	
	
	/**
	 * Returns result rules keyed by path occurrence. The map is empty for a non-EPM rule or for a
	 * statement with neither bounds nor proximity. With no user bounds the statement is treated as
	 * proximity around an object located from rootAssembly, so setRootAssembly must have been
	 * called. Setting the path finder first avoids a new structure request.
	 */
	public Map<PathToOccurrence, AlternateRepResultRule> processRule(Collection<NavigationUnit> nus, AlternateRepDefinitionRule rule, FilterCache cache) throws WTException {
		
		Map<PathToOccurrence, AlternateRepResultRule> path2Rule = new HashMap<>() ;
		
		if(!(rule instanceof EPMDefinitionRule))
			return path2Rule;
		
		EPMDefinitionRule epmDefinitionRule = (EPMDefinitionRule) rule ;
		long txn = 0;
		
		if(logger.isTimeDebugEnabled()) {
			txn = logger.starttiming("processRule :: "+epmDefinitionRule.getStatement()+" for "+nus.size()+" units");
		}
		
		if(logger.isDebugEnabled()) { 
			logger.debug("****** Start processing processrule() for spatial rule ******");
		}
		
		// Rule processing keeps matrices and proximity bounds in the same specialised cache as
		// filtering does.
		if (!(cache instanceof EPMSpatialFilterCache))
			throw new WTException("EPMSpatialNavigationFilterDelegate requires its FilterCache to be a EPMSpatialFilterCache");
		
		if (epmDefinitionRule.getStatement()==null)
			throw new WTException("EPMSpatialNavigationFilterDelegate can only process spatial definition rules.");
		
		 StatementParser parser = StatementParser.createParser(epmDefinitionRule.getStatement());
		 
		 SpatialDelegateStatementInfo spatialDelegateStatementInfo = null;
		 
		try {                
				spatialDelegateStatementInfo = (SpatialDelegateStatementInfo) parser.parse().value;
		} catch (Exception e) {
				throw new WTException(e);
		}
		
		Bounds userBounds = spatialDelegateStatementInfo.getUserBounds();
		// inBounds and isFully come from the statement itself, not from a filter method.
		boolean inBounds = spatialDelegateStatementInfo.getInBounds();
		BoundsWithOctree targetBounds = null; 
		
		boolean isFully = spatialDelegateStatementInfo.isFullyMethod();
		
		if(userBounds == null) { 
			// Without user bounds the statement is processed as a proximity statement
			ProximityCriteria proximityCriteria = spatialDelegateStatementInfo.getProximityCriteria();
			
			if(proximityCriteria == null )
				return path2Rule;  
			else { 
				if(logger.isDebugEnabled())
					logger.debug("ProcessRule :: Processing for proximity :: Root node :: "+((EPMDocument)rootAssembly.getObject()).getCADName());
				
				String[] compIdSeq = proximityCriteria.getUniqueIdSeq(); 
				
				// Null criteria and true ask for the path finder. Without a path finder,
				// setProximityBounds builds its own criteria from the root assembly.
				setProximityBounds(proximityCriteria.getClearence(), compIdSeq, (EPMSpatialFilterCache)cache, rootAssembly, null, true);
				targetBounds = getProximitryBoundingBox((EPMSpatialFilterCache) cache);
			}
		} else { 
			// User bounds have no octree and are taken as already in the root frame.
			targetBounds = new BoundsWithOctree(userBounds, null, IDENTITY);
		}
		
		if(targetBounds != null) {
			if(logger.isDebugEnabled()) 
				logger.debug("processing rule :: inBounds = "+inBounds); 
			
			if (logger.isTraceEnabled())
				logger.trace("Target Bounds before reposition :: " + targetBounds);
			
			BoundsWithOctree repositionedTargetBounds = targetBounds.reposition();
			
			if (logger.isTraceEnabled())
				logger.trace("Target Bounds after reposition :: " + repositionedTargetBounds);
			
			// No resistor is passed. The rule and map switch the loop into result-rule mode.
			filter(nus, repositionedTargetBounds, inBounds, (EPMSpatialFilterCache) cache, null, epmDefinitionRule, path2Rule, isFully);
			
			if(logger.isTimeDebugEnabled()) {
				logger.elapsedTime("processRule "+epmDefinitionRule.getStatement()+" for "+nus.size()+" units", txn);
			
				 ((EPMSpatialFilterCache)cache).addCumulativeTimeInFilter(System.currentTimeMillis()-txn);
				 logger.timedebug("processRule Cumulative Elapsed time: "+((EPMSpatialFilterCache)cache).getCumulativeTimeInFilter());
			}
		}
		
		if(logger.isDebugEnabled()) { 
			logger.debug("processrule :: returning path2Rule :: "+path2Rule);
			logger.debug("****** End processing processrule() for spatial rule ******");
		}
		
		return path2Rule;
	}
	
	
	/**
	 * The container is looked up only when the cache has none, and the one found is stored for
	 * later calls.
	 */
	private boolean isSpatialFilterEnabled(EPMSpatialFilterCache cache, Persistable persistable) throws WTException {
		
		WTContainerRef containerRef = cache.getContext();
		if (containerRef == null && persistable instanceof WTContained) {
			containerRef = WTContainerHelper.getContainerRef((WTContained) persistable);
			cache.setContext(containerRef);
		}
		return SpatialFilterValidator.isSpatialFilterEnabled(containerRef);
		
	}
	
	<T extends NavigationUnit> void filter(
            final Collection<T> nus, final BoundsWithOctree targetBounds,
            final EPMSpatialFilterCache spatialFilterCache, final String res, boolean isFully) throws WTException {
		// Status-setting mode: inBounds false, no rule and no result map, so the action defaults
		// to EXCLUDE.
		filter(nus, targetBounds, false, spatialFilterCache, res, null, null, isFully );
	}
	
	// This filtering is utilized by all filtering and processRule()
	<T extends NavigationUnit> void filter(
            final Collection<T> nus, final BoundsWithOctree targetBounds, final boolean inBounds, 
            final EPMSpatialFilterCache spatialFilterCache, final String res, final EPMDefinitionRule epmDefinitionRule, 
            final Map<PathToOccurrence, AlternateRepResultRule> path2Rule, final boolean isFully ) throws WTException {
		
		boolean isRuleProcess = false; 
		// Without a rule the action is EXCLUDE, so the geometric test reports excluded occurrences
		// as FILTERED.
		EPMRuleActionType actionType = EPMRuleActionType.toEPMRuleActionType("EXCLUDE");
		// Rule processing takes the action type from the definition rule
		if(epmDefinitionRule != null) {
			isRuleProcess = true; 
			actionType  = epmDefinitionRule.getActionType();
		}
		
		// Collect iterations used by all NUs and get their representations
		WTCollection preLoadingChildren = getChildIterations(nus);
		// Representations are fetched in one batch for every end node before the loop, so the
		// per-occurrence lookups below read the map or the cache.
		Map<Iterated, Representation> objectRep1 = getIteratedToRepresentationsMap(preLoadingChildren, spatialFilterCache);
		 
		 
		for(final NavigationUnit nu : nus){
				 
				 Collection<EPMMemberLink> links = nu.getElements(EPMMemberLink.class, true);
				 
				 for(EPMMemberLink epmMemberLink:links) {
					  
					  // Substitute links are never tested. In status mode their occurrences under
					  // the root are marked NOT_FILTERED, so they stay. In rule mode they get no
					  // result rule and no cached matrix.
					  if(epmMemberLink.isSubstitute()) {
						  if (logger.isDebugEnabled()){
								logger.debug("skipping creation of result rule/filtering for substitute memberlink : "+ epmMemberLink );
							}
						  if(!isRuleProcess) { 
							  Collection<EPMPathToOccurrence> ptos = nu.getChildrn(epmMemberLink, EPMPathToOccurrence.class, true) ;
							  for(EPMPathToOccurrence pto : ptos) {
								  if(rootAssembly == null || pto.getRoot().equals(rootAssembly))
									  setFilteredStatus(nu,pto,FilteredStatus.NOT_FILTERED);
							  }
						  }
						   
						  continue; 
					  } 
					
					  // A link without a transform contributes identity to the child's absolute
					  // matrix.
					  Matrix4d linkToNodeMatrix = IDENTITY;
					  if( epmMemberLink.hasTransform())
						  linkToNodeMatrix = epmMemberLink.getTransform().toMatrix4d();
						
					  Collection<EPMPathToOccurrence> childrenPathToOccurrences = nu.getChildrn(epmMemberLink, EPMPathToOccurrence.class, true);
					  
					  for(EPMPathToOccurrence pathToOccurrence : childrenPathToOccurrences){
						  if (logger.isDebugEnabled())
								logger.debug("------- Start Processing Path -------");
						  
						 // With rootAssembly set, occurrences under other roots are skipped
						 // entirely: no status, rule or matrix.
						 if(rootAssembly == null || pathToOccurrence.getRoot().equals(rootAssembly)) { 
							 
							 // Get Absolute matrix
							 Matrix4d childAbsoluteMatrix = spatialFilterCache.get(pathToOccurrence);							
							 // A cached matrix wins. Otherwise it is the parent's cached matrix
							 // times the link transform: multiply(L, P) returns P·L. When the
							 // parent has no cached matrix, the occurrence is skipped with a
							 // warning and no status, which is why parents must be processed
							 // earlier.
							 if(childAbsoluteMatrix==null){
								 PathToOccurrence subPathToOccurrence = (PathToOccurrence) pathToOccurrence.getSubPathToOccurrence();								 
								 Matrix4d childMatrix = spatialFilterCache.get((EPMPathToOccurrence) subPathToOccurrence);								 
								 if(childMatrix==null) {
									 logger.warn("No transformation matrix infomation, so skipping filtering");
									 continue;
								 }
								 childAbsoluteMatrix = multiply(linkToNodeMatrix,childMatrix);
							 }		
							
							 if (logger.isTraceEnabled())
									logger.trace("childAbsoluteMatrix :: " + childAbsoluteMatrix);
							 
							 // The end node is the same for every occurrence under this unit, so
							 // each of them is tested with the same geometry placed at its own
							 // matrix.
							 Iterated leaf = (Iterated)nu.getEndNode();
							 
							 boolean isAssembly = false; 
							 
							 // The assembly type changes the test: in the partial cases assemblies
							 // need containment or a missing intersection, while parts use the
							 // opposite check.
							 if(((EPMDocument)leaf).getDocType()== EPMDocumentType.toEPMDocumentType("CADASSEMBLY")) {
									isAssembly = true;
									if (logger.isDebugEnabled())
											logger.debug("processing CAD Assembly");
							 }
							// Take Parent Node Transform Info before Child transform info 
						    BoundsWithOctree child = getBoudingInformation(leaf, objectRep1, childAbsoluteMatrix, spatialFilterCache);
						    
						    // The rule's scope without its first element must be a prefix of the
						    // occurrence's sequence. Scope [r, "10", "20"] becomes ["10", "20"]:
						    // an occurrence ["10", "20", "30"] is tested, while ["10", "21"] is
						    // not.
						    String[] remainingRulePathForOcc = null;
						    if(isRuleProcess) {
								String[] rulePathOcc = epmDefinitionRule.getScope(); 
								remainingRulePathForOcc = Arrays.copyOfRange(rulePathOcc, 1, rulePathOcc.length);
						    }
							// Check if we have to process filtering:
							// 		a) remainingRulePathForOcc is not set or empty
							// 		b) OR it is a prefix of the path occurrence's unique ND id sequence
						    if( remainingRulePathForOcc == null || remainingRulePathForOcc.length == 0 ||
						    				(remainingRulePathForOcc.length <= pathToOccurrence.getUniqueNDIdSequence().length &&
						    					Arrays.equals(remainingRulePathForOcc , 
						    							Arrays.copyOfRange( pathToOccurrence.getUniqueNDIdSequence(), 0, remainingRulePathForOcc.length)))) 
							{ 
								FilteredStatus status  = filter(targetBounds, child, isFully, inBounds, isAssembly, actionType, isRuleProcess);
								
								if (logger.isDebugEnabled())
									  logger.debug("Iteration "+ ((EPMDocument)leaf).getCADName() +" Filter Status : "+status);
								
							    
								try {
									// In status mode only NOT_FILTERED occurrences store their
									// matrix. Children of a filtered occurrence then find no
									// parent matrix and are skipped.
									if(!isRuleProcess) {
										setFilteredStatus(nu,(EPMPathToOccurrence)pathToOccurrence, status);
										if(status == FilteredStatus.NOT_FILTERED)
											spatialFilterCache.put( (EPMPathToOccurrence)pathToOccurrence, childAbsoluteMatrix);
									}
									else { 
										
										EPMResultRule resultRule = null; 
										boolean isCreateRule = false; 
										
											// A result rule is made only when status and action
											// agree: EXCLUDE with FILTERED, or INCLUDE or
											// INCLUDE_THIS_ONLY with NOT_FILTERED.
											if(actionType == EPMRuleActionType.toEPMRuleActionType("EXCLUDE") && status == FilteredStatus.FILTERED) {
												isCreateRule = true; 
											} else if(actionType == EPMRuleActionType.toEPMRuleActionType("INCLUDE") || actionType == EPMRuleActionType.toEPMRuleActionType("INCLUDE_THIS_ONLY")) {
												if(status == FilteredStatus.NOT_FILTERED) {
													isCreateRule = true;
												}
										}
										if(isCreateRule) {
												if (logger.isDebugEnabled()){
														logger.debug("creating rule as, action type :: "+actionType +" and filter status :: "
																+ status+ " are matching");
												}
											// A part gets a plain copy of the definition. An
											// assembly under an include action gets an
											// include-this-only, assembly-only rule. An assembly
											// under EXCLUDE gets a plain copy.
											if (!isAssembly) {
												resultRule = EPMMarkerUtility.createResultRuleFromDefinition(epmDefinitionRule, null, null, null);
											} 
											else if (actionType == EPMRuleActionType.toEPMRuleActionType("INCLUDE") ||
													actionType == EPMRuleActionType.toEPMRuleActionType("INCLUDE_THIS_ONLY"))  { 
												 
												 // Assemblies get an "include this only" assembly-only result rule
												 
												resultRule = EPMMarkerUtility.createResultRuleFromDefinition(epmDefinitionRule, null, null, null); 
												resultRule.setActionType( EPMRuleActionType.toEPMRuleActionType("INCLUDE_THIS_ONLY") );
												resultRule.setRepresentationType(EPMRepRuleType.toEPMRepRuleType("ASSEMBLY_ONLY_REP"));
												
												if (logger.isDebugEnabled()){
													logger.debug("Creating ITO rule, as processing non leaf rule and definition rule action type is :: "+actionType);
												}
											}
											else  if(actionType == EPMRuleActionType.toEPMRuleActionType("EXCLUDE")) {
												resultRule = EPMMarkerUtility.createResultRuleFromDefinition(epmDefinitionRule, null, null, null);
											}
										}
										if (resultRule != null) {
											
											// The result rule names its occurrence by component id
											// and unique ND id, in the identifier space of the
											// link that holds it.
											resultRule.setComponentID(EPMMarkerUtility.getComponentID(pathToOccurrence));
											resultRule.setUniqueNDID(pathToOccurrence.getUniqueNDId());
											resultRule.setIdentifierSpaceName(epmMemberLink.getIdentifierSpaceName());
											
											path2Rule.put(pathToOccurrence, resultRule);
										}
									}
									 
								} catch (WTPropertyVetoException e) {
									throw new WTException(e);
								}
							}
						    
						    // In rule mode the matrix is cached for every processed occurrence,
						    // whatever its status or scope, so descendants can still compute
						    // theirs.
						    if(isRuleProcess)
									spatialFilterCache.put( (EPMPathToOccurrence)pathToOccurrence, childAbsoluteMatrix);
							
							if (logger.isDebugEnabled())
									logger.debug("------- End Processing Path ------- \n");
						 }
					}
			}
		}
	}
	
	/**
	 * Maps a geometric outcome to a status through the action. Include actions return NOT_FILTERED
	 * for a hit and FILTERED otherwise, EXCLUDE does the reverse, and any other action returns
	 * null. A hit depends on the flags: partial in is containment for assemblies and intersection
	 * for parts; partial not-in is no intersection for assemblies and no containment for parts;
	 * fully in is containment; fully not-in is no intersection.
	 */
	FilteredStatus filter(BoundsWithOctree targetBounds, BoundsWithOctree child, boolean isFully, boolean inBounds,
			boolean isAssembly, EPMRuleActionType actionType, boolean isRuleProcess) throws WTException {
		
		FilteredStatus exclude = null, intermediate = null;
		if(actionType == EPMRuleActionType.toEPMRuleActionType("INCLUDE") || actionType == EPMRuleActionType.toEPMRuleActionType("INCLUDE_THIS_ONLY")) {
			exclude = FilteredStatus.NOT_FILTERED;
			intermediate = FilteredStatus.FILTERED;
		}
		else if(actionType == EPMRuleActionType.toEPMRuleActionType("EXCLUDE")) {
			exclude = FilteredStatus.FILTERED;
			intermediate = FilteredStatus.NOT_FILTERED; 
		}
		
		if(!isFully) {
			if(inBounds) {
				if (logger.isDebugEnabled())
					logger.debug("Processing Partial IN case");
				if(isAssembly) {
					if (logger.isDebugEnabled())
						logger.debug("Currently processing assm. Finding targetBounds are contains childBounds");
					// Example: EXCLUDE, partial, inBounds and an assembly lying wholly inside the
					// target returns FILTERED. One that is only crossed by the target returns
					// NOT_FILTERED.
					if(targetBounds.contains(child)){
						return exclude;
					}	
				}
				else {						
					if (logger.isDebugEnabled())
						logger.debug("Currently processing not assm. Finding targetBounds are intersecting childBounds");
					if(targetBounds.intersects(child) ){
						return exclude;
					}	
				} 
			} else {
				if (logger.isDebugEnabled())
					logger.debug("Processing Partial NOT IN case");
				if(isAssembly) {
					if (logger.isDebugEnabled())
						logger.debug("Processing for assembly");
					if(!targetBounds.intersects(child)){
						return exclude;
					}
				}
				else if(!targetBounds.contains(child)){
					return exclude;
				}
			}
		}
		else{
			if(inBounds) {
				 if (logger.isDebugEnabled()){
					 logger.debug("Processing Fully IN");
					 logger.debug("Checking if target bounds contains childBounds");
				 }
				 if(targetBounds.contains(child)) {
					 return exclude;
				 }
			} else {
				if (logger.isDebugEnabled()){
					 logger.debug("processing for FULLY NOT case");
					 logger.debug("Checking if target bounds not intersect childBounds");
				}
				 // With fully not-in, anything touching the target survives an EXCLUDE, and only
				 // geometry wholly outside is filtered.
				 if(!targetBounds.intersects(child)) {
					 return exclude;
				 }
			} 
		}
		return intermediate;
	}
	
	void setFilteredStatus(NavigationUnit nu, EPMPathToOccurrence pathToOccurrence, FilteredStatus fs) throws WTException {
		 if (logger.isDebugEnabled())
					logger.debug("pathToOccurrence :: "+pathToOccurrence.toString()+" status :: "+fs);
		// The third argument is always null from this delegate.
		nu.setFilteredStatus(pathToOccurrence, fs, null);
	}
	
	/**
	 * Returns a new matrix m2·m1 and leaves both inputs unchanged, so IDENTITY and cached matrices
	 * are not altered.
	 */
	Matrix4d multiply(Matrix4d m1, Matrix4d m2) {
		final Matrix4d product = new Matrix4d();
		product.mul(m2, m1);
		return product;
	}
	
	// Collects the end node iterations of all navigation units
	<T extends NavigationUnit> WTCollection getChildIterations(final Collection<T> nodes) throws WTException {
	
	    // A set, so an end node shared by several units is queried once.
	    WTCollection iterations = new WTHashSet();
	    for(final NavigationUnit node : nodes) {
	        final Iterated iterated = (Iterated) node.getEndNode();
	        iterations.add(iterated);
	    }
	    return iterations;
	}
	
	/**
	 * Queries only iterations the cache has no representation record for, then records which ones
	 * came back without a representation so they are not queried again. When the helper returns
	 * null, every queried iteration is recorded as having none. The returned map may be null, and
	 * callers fall back to the cache.
	 */
	Map<Iterated, Representation> getIteratedToRepresentationsMap(WTCollection iterations, EPMSpatialFilterCache spatialFilterCache)
	        throws WTException {
	
		    WTValuedMap iteratedToRepMap = null;
	       
	        if(iterations != null && iterations.size() > 0) { 
				 
		        //get the iterations that need to fetch representation information
		        iterations = spatialFilterCache.getIterationsWithNoRepInfo(iterations);
		        
		        long time = 0; 
		        if(logger.isTimeDebugEnabled()) { 
		        	time = logger.starttiming("Start calling VisualizationHelperIfc.getRepresentation()");
		        }
	        	iteratedToRepMap = visHelper.getRepresentation(iterations);

	        	if(logger.isTimeDebugEnabled()) { 
		        	logger.elapsedTime("End calling VisualizationHelperIfc.getRepresentation()", time);
		        }
	        	if(logger.isDebugEnabled()) { 
	        		logger.debug("visHelper.getRepresentation returns "+ (iteratedToRepMap != null ? iteratedToRepMap.size() : "null"));
	        	}
	        }
	        
	        if (iteratedToRepMap != null) {
	            ((WTCollection) iteratedToRepMap.values()).inflate();
	            spatialFilterCache.setNoRepInfo(iteratedToRepMap.keySet(), iterations);
	        } else if (iteratedToRepMap == null || iteratedToRepMap.isEmpty()) {
	           
	            if (!iterations.isEmpty()) {
	                spatialFilterCache.setNoRepInfo(new WTHashSet(), iterations);
	            }
	        }
	        
	        return iteratedToRepMap;
	        
	  }
	
	/**
	 * Uses the document's box extents, with vectors a and b as the two corners and each holding
	 * three Double coordinates. Returns null for non-EPM iterations or when there are no extents.
	 */
	BoundingBox getBoundingBox(final Iterated iterated) throws WTException {
		
		if (logger.isDebugEnabled())
			logger.debug("getting Box events from EPMDocument");
		
		if(iterated instanceof EPMDocument) { 
			
			final EPMDocument epmDocument = (EPMDocument)iterated ; 
			
			EPMBoxExtents epmBoxExtents =  epmDocument.getBoxExtents();
			
			if(epmBoxExtents != null) {
		        Vector a = epmBoxExtents.getAxyz();
		        Vector b = epmBoxExtents.getBxyz();
		        return new BoundingBox(new Point3d(((Double)a.elementAt(0)).doubleValue(),((Double)a.elementAt(1)).doubleValue(),((Double)a.elementAt(2)).doubleValue()),
		        		new Point3d(((Double)b.elementAt(0)).doubleValue(),((Double)b.elementAt(1)).doubleValue(),((Double)b.elementAt(2)).doubleValue()));		        
		        
			} else { 
				if (logger.isDebugEnabled())
					logger.debug("getBoundingBox - Box Extent is null");
			}
		}
        return null;
	}
	
	/**
	 * Prefers the batch map, whose value may be a reference or the representation itself, and
	 * caches the resulting bounds for the iteration. Otherwise it reuses the cached bounds and
	 * sets their transform to matrixp. That object is shared, so it carries the transform of the
	 * latest call. As a last resort it uses the box extents with no octree.
	 */
	BoundsWithOctree getBoudingInformation(final Iterated iterated, final Map<Iterated, Representation> objectRep1, Matrix4d matrixp, EPMSpatialFilterCache spatialFilterCache ) throws WTException{

		//check whether this iteration's bounding box got collected in last step
		if (objectRep1 != null && objectRep1.get(iterated) != null) {
			 Representation r = null;
			 if (objectRep1.get(iterated) instanceof ObjectReference) {
		         r = (Representation) (((ObjectReference) objectRep1.get(iterated)).getObject());
		     } else if (objectRep1.get(iterated) instanceof Persistable) {
		         r = (Representation) objectRep1.get(iterated);
		     }
			 // A representation without a float box falls back to the document extents but keeps
			 // its octree.
			 float[] floatBox = r.getBoundingBox();
			BoundingBox boundingBox = null;
			if(floatBox != null) {
				boundingBox = RepresentationHelper.newBoundingBox(floatBox);
			}
			else {
				boundingBox = getBoundingBox(iterated);
			}
			BoundsWithOctree b = new BoundsWithOctree(boundingBox, r.getOctree(), matrixp);
	        
			// Cached because later batches skip iterations that already have records, so their
			// bounds must then come from here.
			spatialFilterCache.addItr2Rep(iterated, b);			
			return b;
		} else {
			if (logger.isDebugEnabled()){
				logger.debug("Information for representation is already cached picking it from cache");
			}
			BoundsWithOctree b = spatialFilterCache.getRepresentation(iterated);
			if(b!=null){
				b.setTransform(matrixp);
				return b;
			}	
		}
		
		return new BoundsWithOctree(getBoundingBox(iterated), null, matrixp);
	}

	
	/**
	 * Box and sphere are built from the rule. Proximity reads the expanded bounds that
	 * setProximityBounds left in the cache. Any other type yields null.
	 */
	BoundsWithOctree getBounds(SpatialStructFilterRule spatialStructFilterRule, EPMSpatialFilterCache cache) {
		BoundsWithOctree targetBounds = null;
		if(spatialStructFilterRule.getSpatialType()==SpatialFilterType.BOX){
			targetBounds = getBoundingBox(spatialStructFilterRule);
		}else if(spatialStructFilterRule.getSpatialType()==SpatialFilterType.SPHERE){
			targetBounds = getBoundingSphere(spatialStructFilterRule);
		} else if (spatialStructFilterRule.getSpatialType()==SpatialFilterType.PROXIMITY){
			targetBounds = getProximitryBoundingBox(cache);
		}
		return targetBounds;
	}

	private BoundsWithOctree getProximitryBoundingBox(EPMSpatialFilterCache cache) {
		return cache.getExpandedProximityBounds();
	}
	
	/**
	 * Returns a new box grown by u_n_i_t on every side, leaving b unchanged. Box
	 * [0,0,0]-[10,10,10] with 2 becomes [-2,-2,-2]-[12,12,12]. A negative value shrinks the box.
	 */
	BoundingBox expand(final BoundingBox b, final double u_n_i_t) {
		
		final BoundingBox result = new BoundingBox(b);
		final Point3d min = new Point3d(), max = new Point3d();
		final Point3d uni = new Point3d(u_n_i_t, u_n_i_t, u_n_i_t);
		
		result.getLower(min);
		result.getUpper(max);
		min.sub(uni);
		max.add(uni);
		result.setLower(min);
		result.setUpper(max);
		
		return result;
		
	}
	
	/**
	 * Expands each octree cell the same way and keeps the order of the cells.
	 */
	BoundingBox[] expand(BoundingBox[] octree, double u_n_i_t) {
		
		if(octree == null)
			return null; 
		
		List<BoundingBox> list = new ArrayList<>(octree.length);
		
		for(BoundingBox obj : octree) {
		
			list.add(expand(obj, u_n_i_t));
		}
		
		BoundingBox[] result = list.toArray(new BoundingBox[0]); 
		return result;
	}
	
	private BoundsWithOctree getBoundingBox(
			SpatialStructFilterRule spatialStructFilterRule) {
		BoxSpatialCriteria b = spatialStructFilterRule.getBox(); 
		Point3d minPoint = new Point3d(b.getXMin(), b.getYMin(), b.getZMin());
		Point3d maxPoint = new Point3d(b.getXMax(), b.getYMax(), b.getZMax());
		// User boxes get no octree and the shared identity transform.
		BoundsWithOctree boundsWithOctree = new BoundsWithOctree(new BoundingBox(minPoint, maxPoint), null, IDENTITY); 
	    return boundsWithOctree;
	}

	BoundsWithOctree getBoundingSphere(SpatialStructFilterRule spatialStructFilterRule) {
		SphereSpatialCriteria sphereSpatialCriteria = spatialStructFilterRule.getSphere(); 
		Point3d center = new Point3d(sphereSpatialCriteria.getXCenter(), sphereSpatialCriteria.getYCenter(), sphereSpatialCriteria.getZCenter());
		BoundingSphere boundingSphere = new BoundingSphere(center, sphereSpatialCriteria.getRadius());
		// User spheres likewise get no octree and the identity transform.
		BoundsWithOctree boundsWithOctree = new BoundsWithOctree(boundingSphere, null, IDENTITY); 
		return boundsWithOctree;
	}
	

	/**
	 * No default filter is provided.
	 * 
	 * @see wt.filter.NavigationFilterDelegate2#getDefaultFilter(wt.fc.collections.WTCollection,
	 *      wt.filter.NavCriteriaContext)
	 **/
	public NavigationFilter2 getDefaultFilter(final WTCollection persistables, final NavCriteriaContext context) throws WTException {
		return null;
	}
	
	/**
	 * Unmarshals the JSON through the part spatial filter delegate and marks a resulting spatial filter as CAD.
	 * 
	 * @see wt.filter.NavigationFilterDelegate2#getFilterFromJSON(java.lang.String)
	 **/
	@Override
	public NavigationFilter2 getFilterFromJSON(String json) throws WTException {
		// The part delegate is looked up by its selector on every call, and this delegate only
		// retags the filter it returns.
		NavigationFilterDelegate2 delegate1 = (NavigationFilterDelegate2) DefaultServiceProvider
	            .getService(NavigationFilterDelegate2.class, "wt.spatial.SpatialFilterDelegateType.PART",null);
		NavigationFilter2 filter1 = delegate1.getFilterFromJSON(json);
		
	    try {
		    	if (filter1 instanceof SpatialStructFilter) {
		    		((SpatialStructFilter)filter1).setSpatialDelegateType(SpatialFilterDelegateType.CAD);
		    	}
	    } catch (WTPropertyVetoException e) {
			throw new WTException(e); 
		}
	    return filter1;
	}
	
	/**
	 * Marshals the filter to a JSON string through the part spatial filter delegate.
	 * 
	 * @see wt.filter.NavigationFilterDelegate2#getJSONFromFilter(wt.filter.NavigationFilter2)
	 **/
	public String getJSONFromFilter(NavigationFilter2 filter1) throws WTException {
		NavigationFilterDelegate2 delegate1 = (NavigationFilterDelegate2) DefaultServiceProvider
	            .getService(NavigationFilterDelegate2.class, "wt.spatial.SpatialFilterDelegateType.PART",null);
		// The filter is passed through unchanged, so the JSON carries whatever delegate type the
		// filter holds.
		String json = delegate1.getJSONFromFilter(filter1);
	    return json;
	}
	
	/**
	 * Updates the filter from JSON through the part spatial filter delegate and marks a resulting spatial filter as CAD.
	 * 
	 * @see wt.filter.NavigationFilterDelegate2#updateFilterFromJSON(wt.filter.NavigationFilter2, java.lang.String)
	 **/
	public NavigationFilter2 updateFilterFromJSON(NavigationFilter2 oldFilter, String json) throws WTException {
		NavigationFilterDelegate2 delegate1 = (NavigationFilterDelegate2) DefaultServiceProvider
	            .getService(NavigationFilterDelegate2.class, "wt.spatial.SpatialFilterDelegateType.PART",null);
		NavigationFilter2 filter1 = delegate1.updateFilterFromJSON(oldFilter, json);
		
	    try {
		    	if (filter1 instanceof SpatialStructFilter) {
		    		((SpatialStructFilter)filter1).setSpatialDelegateType(SpatialFilterDelegateType.CAD);
		    	}
	    } catch (WTPropertyVetoException e) {
			throw new WTException(e); 
		}
	    return filter1;
	}
	
	
	/**
	 * Names the collection modifier types that have to be carried with the NavigationUnit.
	 * 
	 * @see wt.filter.NavigationFilterDelegate2#getRequiredCollectionModifiers()
	 **/
	public String[] getRequiredCollectionModifiers() {
		// The loop reads member links and path occurrences from each unit, so both must be
		// collected with it.
		return new String[]{EPMMemberLink.class.getName(), EPMPathToOccurrence.class.getName()};
	}
	
	/**
	 * Creates the spatial filter cache used by this delegate.
	 * 
	 * @see wt.filter.NavigationFilterDelegate2#newFilterCache()
	 **/
	
	public FilterCache newFilterCache() {
		// filter() and processRule() reject any other cache type, so this is the cache the
		// framework must pass back.
		return new EPMSpatialFilterCache();
	}
	
    /**
     * No look-ahead nodes are requested.
     */
    public Collection<NavigationUnit> getLookAheadNodes() throws WTException {
		return Collections.emptyList();
	}

	@Override
	public void setPathFinder(PathFinder pathFinder) {
		this.pathFinder = pathFinder;
	}
	
}
