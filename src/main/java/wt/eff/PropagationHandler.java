/*
 * Applies effectivity assignments to versioned objects inside one transaction and spreads them
 * down part structures and across the other versions of each target's master. The handler is built
 * either from ready-made assignments or from pending effectivity records, which it filters and
 * turns into ADD assignments against the changeable behind each change record. execute() runs the
 * phases in a fixed order: structural propagation down part usages (or a direct apply), sibling
 * propagation across versions, a persist of every touched target, and recursive sibling
 * propagation that limits child versions to their parents' ranges before a final persist marks the
 * pending records processed. Every phase works in chunks sized by wt.eff.propagation.chunkSize and
 * wt.eff.collectorSeedObjectsLimit. A PropagationCache keyed by assignment id holds the groups,
 * usages and version links that the phases share and is released stage by stage.
 */
package wt.eff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.change2.ChangeActivityIfc;
import wt.change2.ChangeRecordIfc;
import wt.configuration.SerialNumbered;
import wt.configuration.TraceCode;
import wt.eff.form.BlockEffForm;
import wt.eff.form.DateEffForm;
import wt.eff.form.EffForm;
import wt.eff.form.LotEffForm;
import wt.eff.form.MSNEffForm;
import wt.eff.form.SerialEffForm;
import wt.eff.format.EffFormatHelper;
import wt.eff.format.EffRangeValues;
import wt.eff.format.EffState;
import wt.eff.format.EffType;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.adminlock.AdministrativeLockHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.filter.NavigationCriteria;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.navigation.DTRequest;
import wt.navigation.DependencyHelper;
import wt.navigation.PartRequest;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.pom.Transaction;
import wt.services.ManagerService;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.UfidException;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.struct.IteratedUsageLink;
import wt.vc.struct.StructHelper;

/**
 * An instance is meant to run execute() once: after the structural phase releaseObjectsForGC sets
 * the per-container flag maps to null, so the lookup helpers that read them can only be used
 * before that point.
 */
class PropagationHandler {
	
	/**
	 * Resource bundle used for the message raised when a part structure turns out to use itself
	 * (key "160").
	 */
	private static final String RESOURCE = "wt.eff.effResource";
	
	/**
	 * Each phase logs to its own category so it can be traced alone; the timing and count lines in
	 * execute are only computed when the statistics category is at debug level.
	 */
	private static final Logger statisticsLogger = LogR.getLogger("wt.eff.statistics");
    private static final Logger propagationLogger = LogR.getLogger("wt.eff.propagation.general");
    private static final Logger structuralPropagationLogger = LogR.getLogger("wt.eff.propagation.structural");
    private static final Logger siblingPropagationLogger = LogR.getLogger("wt.eff.propagation.sibling");
    private static final Logger recursivePropagationLogger = LogR.getLogger("wt.eff.propagation.recursive");
    private static final Logger propagationChunkingLogger = LogR.getLogger("wt.eff.propagation.chunking");
    private static final Logger propagationDetailedLogging = LogR.getLogger("wt.eff.detailedPropagationLogging");
	
    /**
     * Receives a POST_UPDATE_EFF_RECORDS event for every chunk of targets written by
     * persistChanges.
     */
    private final ManagerService managerService;
	/**
	 * Processed in list order; the constructor numbers them 1..n and that id is the key under
	 * which the cache stores each assignment's targets, usages and closed groups.
	 */
	private final List<EffAssignment> listEffAssignments;
	/**
	 * Records set processed and saved by the final persistChanges(true); when assignments are
	 * given directly this is an unfiltered copy of the passed list.
	 */
	private final List<PendingEff> listPendingEffs;
	
	/**
	 * Handed to EffGroupAssistant.replaceEffVector when vectors are written; stays null when the
	 * three-argument assignment constructor is used.
	 */
	private ChangeActivityIfc authorizedBy;
	
	
	
	/**
	 * Per-container answers from the effectivity service, memoized so each container is asked once
	 * per run; all five maps are dropped after the structural phase.
	 */
	private Map<WTContainerRef, Boolean> mapSiblingPropagationEnabled = new HashMap<WTContainerRef, Boolean>();
	/**
	 * Format support depends on effectivity type, context and container together, so the key is a
	 * three-element list of those values.
	 */
	private Map<List<Object>, Boolean> mapFormatEnabled = new HashMap<List<Object>, Boolean>();
	private Map<WTContainerRef, Boolean> mapStructurePropagationEnabled = new HashMap<WTContainerRef, Boolean>();
	private Map<WTContainerRef, Boolean> mapRecursiveSiblingPropagationEnabled = new HashMap<WTContainerRef, Boolean>();
	private Map<WTContainerRef, ConfigSpec> mapConfigSpecs = new HashMap<WTContainerRef, ConfigSpec>();
	
	/**
	 * Targets gathered by structural propagation since the last flush; once it holds more than
	 * EFF_CHUNK_SIZE entries, or a level has no children, their groups are loaded and the pending
	 * seeds are applied.
	 */
	private WTArrayList targetsProcessedInABatch = new WTArrayList(10,2);
	
	
	/**
	 * Stage codes passed to releaseObjectsForGC so the cache can drop what the finished stage no
	 * longer needs.
	 */
	public static final int STRUCTURAL_BATCH_PROCESSED = 0;
	public static final int STRUCTURAL_PROPAGATION_PROCESSED = 1;
	public static final int SIBLING_BATCH_PROCESSED = 2;
	public static final int RECURSIVE_SIBLING_COMPLETED = 3;
	public static final int CALCULATE_EFFGROUP_COMPLETED = 4;
	private final PropagationCache cache = new PropagationCache();
	private long lStart ;
	/**
	 * Counters reported only through the statistics logger; they do not steer processing.
	 */
	private int versionsAffectedByRecursive;
	private int versionsAffectedByStructuralPropagation;
	private int versionsAffectedBySiblingPropagation;
	private int  versionProcessedByRecursion;
	/**
	 * Targets handled in the current recursive pass; reset for each assignment and at the start of
	 * each pass.
	 */
	private WTHashSet targetsSubjectToRecursion= new WTHashSet(10,3);
	/**
	 * Static, so one value is shared by every handler and the setters at the end of the class
	 * change it for all of them.
	 */
	private static int EFF_CHUNK_SIZE;
	private static int EFF_COLLECTOR_SEEDOBJECTS_LIMIT ;

	static {
        try {
        	WTProperties props3 = WTProperties.getLocalProperties();
        	// Defaults to 10000 and 5000 when the properties are absent; a failure reading local
        	// properties makes class initialisation fail.
        	EFF_CHUNK_SIZE = props3.getProperty("wt.eff.propagation.chunkSize", 10000);
        	EFF_COLLECTOR_SEEDOBJECTS_LIMIT = props3.getProperty("wt.eff.collectorSeedObjectsLimit", 5000);
        	
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

	
	/**
	 * listPendingEffs must not be null, since it is copied first. When listEffAssignments is null,
	 * the assignments are derived from the pending records: filter, build eff groups, find each
	 * group's changeable, then create one ADD assignment per group.
	 */
	public PropagationHandler(ManagerService managerService, List<EffAssignment> listEffAssignments, List <PendingEff> listPendingEffs) {
		List<PendingEff> listFilteredEffs = new ArrayList<PendingEff>(listPendingEffs);
        if (listEffAssignments == null && listFilteredEffs != null) {
            try {
                listEffAssignments = new ArrayList<EffAssignment>();
                // Drops records without an EffManagedVersion target or that are blocked by
                // administrative or remote locks; only the surviving records become groups and,
                // later, get marked processed.
                listFilteredEffs = applyIxbFilters(listFilteredEffs);
                // 1) Construct effectivity groups from pending effectivity records:
                final WTHashSet setEffRecords = new WTHashSet(listFilteredEffs);
                Map<WTReference, Collection<EffGroup>> mapEffGroups = null;
                               
                // 2) Discover content-holder for each:
                mapEffGroups = EffGroupAssistant.constructEffGroups(setEffRecords, false);
                // Maps each group to the versioned changeable of its change record; that
                // changeable, not the change record, becomes the assignment target.
                final Map<EffGroup, WTReference> mapTargets = getEventualEffTargets(mapEffGroups);

                // 3) Construct EffAssignment objects:
                for (final EffGroup group : mapTargets.keySet()) {
                	
                	final WTReference refEffTarget = mapTargets.get(group);
                	
                	// The product effectivity class is derived from the pending group's form
                	// class, so the assignment carries the type later compared against stored
                	// groups.
                	EffAssignment effAssignement =
                        new EffAssignment(group, EffHelper.getProductEffClassForPending(group.getEffFormClass()),
                            refEffTarget,EffAssignment.Operation.ADD );
                
                    listEffAssignments.add(effAssignement);
                  }
                // Fills in the container information on each new assignment before any
                // container-based lookup in execute.
                EffHelper.updateContainersForAssignments(listEffAssignments);
                
            } catch (WTException e) {
                // A failure while building is logged and rethrown, so the handler does not go on
                // with a partial set of assignments.
                propagationLogger.error(e.getMessage(), e);
                throw new WTRuntimeException(e);
            }
        }

        // Ids are positions plus one, e.g. three assignments get ids 1, 2 and 3; the cache keys
        // all per-assignment data by these ids.
        this.listEffAssignments = listEffAssignments;
        for (int i = 0; i < this.listEffAssignments.size(); i++) {
            listEffAssignments.get(i).setId(i + 1);
        }
        
        this.managerService = managerService;
        this.listPendingEffs = listFilteredEffs;
		
	}

	/**
	 * Flattens the groups of all keys into one list, loads their target references in one bulk
	 * call, then maps each group to the version reference of its associated changeable; a group
	 * met under two keys keeps one entry.
	 */
	private HashMap <EffGroup, WTReference> getEventualEffTargets(Map<WTReference, Collection<EffGroup>> effGroups) throws WTException {
		HashMap <EffGroup, WTReference> targets = new HashMap <EffGroup, WTReference>();
		
		 List <EffGroup> listEffRecords =  new ArrayList<EffGroup>();
		 WTArrayList changeableTargets = new WTArrayList(10, 2);
		 WTArrayList changeRecordTargets = new WTArrayList(10, 3);
		 for (final WTReference reference : effGroups.keySet()){
			
			 Collection<EffGroup> groups = effGroups.get(reference);
			 if (groups != null && groups.size() > 0){
				 for (final EffGroup group : groups){
				     listEffRecords.add(group);
					 changeRecordTargets.add(group.getTargetReference());
				 }
			 }
		 }
		 // Bulk-inflates the target references before the loop below reads each group's target.
		 changeRecordTargets.inflate();
		 for (EffGroup obj: listEffRecords){
			 VersionReference changeObj = EffHelper.getAssociatedChangeableReference(obj.getTarget());
			 changeableTargets.add(changeObj);
			 targets.put(obj, changeObj);
		 }
		 changeableTargets.deflate();
		 // Deflating releases the objects loaded for the lookups; only the returned map is kept.
		 changeRecordTargets.deflate();
		 return targets;
	}
	/**
	 * Builds the assignments from the pending records and keeps the change activity that
	 * authorises the vector replacement in persistChanges.
	 */
	public PropagationHandler(ManagerService managerService, List <PendingEff> listPendingEffs, ChangeActivityIfc caInput) {
		this(managerService, null, listPendingEffs);
		this.authorizedBy = caInput;
    }
	
    /**
     * Returns the changeable behind the record's change record, or null with an error logged when
     * that changeable is not an EffManagedVersion; applyIxbFilters drops records for which this
     * yields null.
     */
    private EffManagedVersion getEventualEffTarget(PendingEff pendingEff) {
        final ChangeRecordIfc crEffTarget = (ChangeRecordIfc)pendingEff.getTarget();
        
        Class classChangeable = crEffTarget.getChangeableIfc().getClass();
        if (!EffManagedVersion.class.isAssignableFrom(classChangeable)) {
            propagationLogger.error("Pending effectivity statement was assigned to change record with a non-EffManagedVersion changeable (class=" + classChangeable.getName() + ").");
            return null;
        }

        return (EffManagedVersion)crEffTarget.getChangeableIfc();
    }
	/**
	
	 * @param ref the reference to the object whose container reference is desired.
	 * @return the reference to the container of the specified object, or <code>null</code> if the specified object is not contained in a container. 
	 */
	private WTContainerRef getContainerRef(final WTReference reference) {
		// Returns null for targets whose class is not WTContained; for contained ones the object
		// is loaded to read its container, and a lookup failure becomes a runtime exception.
		assert reference != null;
		// Determine whether or not the eventual target object is contained within a container:
		final Class refMasterClass = reference.getReferencedClass();
		WTContainerRef ref = null;
		if (WTContained.class.isAssignableFrom(refMasterClass)) {
			try {
				WTContained contained = (WTContained)reference.getObject();
				ref = WTContainerHelper.getContainerRef(contained);
			} catch (WTException e) {
				propagationLogger.error("Error obtaining container reference for recordable reference " + reference.toString() + ": " + e.getMessage());
				throw new WTRuntimeException(e);
			}
		}
		return ref;
	}
	
	/**
	 * @param ref the reference to the container for which to obtain its structure propagation config spec.
	 * @return the structure propagation config spec as established for the specified container, cached per container. 
	 * This method will never return <code>null</code>; it will throw a <code>WTRuntimeException</code> if an error occurs.
	 */
	private ConfigSpec getConfigSpec(final WTContainerRef ref) {
		// Asks the service once per container and reuses the answer for every later assignment in
		// the same container.
		assert ref != null;
		ConfigSpec configSpec = mapConfigSpecs.get(ref);
		if (configSpec == null) {
			try {
				configSpec = EffHelper.service.getStructurePropagationConfigSpec(ref);
				assert configSpec != null;
			} catch (WTException e) {
				propagationLogger.error("Error obtaining structure propagation config spec for container " + LogHelper.getLogIdentifier(ref) + ": " + e.getMessage());
				throw new WTRuntimeException(e);
			}
			mapConfigSpecs.put(ref, configSpec);
		}
		assert configSpec != null;
		return configSpec;
	}
	
	/**
     * @return <code>true</code> or <code>false</code> if format-based effectivity is enabled (respectively) for the specified effectivity assignment.
     */
    private boolean isFormatEnabled(final EffAssignment effAssignment) {
        // Example key: a date effectivity without context in container C is cached under [DATE,
        // null, C]; getEffTypeForForm throws for a form class it does not map, which aborts the
        // run.
        final WTContainerRef refContainer = EffHelper.getContainerRef(effAssignment);
        final EffState effState = new EffState(
            getEffTypeForForm(effAssignment.getEffFormClass()),
            (ObjectReference)effAssignment.getEffContextReference(),
            refContainer);
        final List<Object> stateKey = Arrays.<Object>asList(effState.getEffType(), effState.getContextObjRef(), refContainer);
        Boolean boolFormatEnabled = mapFormatEnabled.get(stateKey);
        if (boolFormatEnabled == null) {
            try {
            	boolFormatEnabled = EffFormatHelper.service.supportsRangeArithmetic(effState);
            } catch (WTException e) {
                propagationLogger.error("Error looking up format preference for container " + LogHelper.getLogIdentifier(refContainer) + ": " + e.getMessage());
                throw new WTRuntimeException(e);
            }
            mapFormatEnabled.put(stateKey, boolFormatEnabled);
        }
        return boolFormatEnabled.booleanValue();
    }
    
    /**
     * @return <code>true</code> or <code>false</code> if sibling propagation is enabled (respectively) for the specified container.
     */
    private boolean isSiblingPropagationEnabled(final WTContainerRef refContainer) {
        // Same memoize-or-ask pattern as the other flag lookups: the first call per container goes
        // to the service, a failure is logged and rethrown unchecked.
        Boolean boolSiblingPropagationEnabled = (Boolean)mapSiblingPropagationEnabled.get(refContainer);
        if (boolSiblingPropagationEnabled == null) {
        	
            try {
            	boolSiblingPropagationEnabled = EffHelper.service.isSiblingPropagationEnabled(refContainer);
            } catch (WTException e) {
                propagationLogger.error("Error looking up sibling propagation flag for container " + LogHelper.getLogIdentifier(refContainer) + ": " + e.getMessage());
                throw new WTRuntimeException(e);
            }
            mapSiblingPropagationEnabled.put(refContainer, boolSiblingPropagationEnabled);
        }
        return boolSiblingPropagationEnabled.booleanValue();
    }
    
    private boolean isStructurePropagationEnabled(final WTContainerRef refContainer) {
        Boolean isStructPropagationEnabled =  mapStructurePropagationEnabled.get(refContainer);
        if (isStructPropagationEnabled == null) {
            try {
            	isStructPropagationEnabled= EffHelper.service.isStructurePropagationEnabled(refContainer);
            } catch (WTException e) {
                propagationLogger.error("Error looking up structure propagation flag for container " + LogHelper.getLogIdentifier(refContainer) + ": " + e.getMessage());
                throw new WTRuntimeException(e);
            }
            mapStructurePropagationEnabled.put(refContainer, isStructPropagationEnabled);
        }
        return isStructPropagationEnabled.booleanValue();
    }
    
    	
    /**
     * Consulted in execute only when sibling propagation is already on for the assignment.
     */
    private boolean isRecursiveSiblingPropagationEnabled(final WTContainerRef refContainer){
    	Boolean isRecursiveSiblingPropEnabled = mapRecursiveSiblingPropagationEnabled.get(refContainer);
    	if (isRecursiveSiblingPropEnabled == null) {
            try {
            	isRecursiveSiblingPropEnabled = EffHelper.service.isRecursiveSiblingPropagationEnabled(refContainer);
            } catch (WTException e) {
                propagationLogger.error("Error looking up recursive sibling propagation flag for container " + LogHelper.getLogIdentifier(refContainer) + ": " + e.getMessage());
                throw new WTRuntimeException(e);
            }
            mapRecursiveSiblingPropagationEnabled.put(refContainer, isRecursiveSiblingPropEnabled);
        }
        return isRecursiveSiblingPropEnabled.booleanValue();
    }
    
    
	/**
	 * Runs all phases in one transaction; intermediate persists inside it are not committed until
	 * the very end, and any failure rolls all of them back.
	 */
	public void execute() throws WTException {
			
    	Transaction trx = null;
        try {           
        	// lStart stays 0 unless statistics debugging is on, which is the case the asserts
        	// below rely on.
        	lStart = 0;
        	
        	if (statisticsLogger.isDebugEnabled()){
    			lStart = System.currentTimeMillis();
    		}
        
        	trx = new Transaction();
            trx.start();
                 	
        	for (final EffAssignment effAssignment : listEffAssignments){
        	
        	  if (propagationLogger.isDebugEnabled()) {
                  propagationLogger.debug("Processing EffAssignment " + LogHelper.getLogIdentifier(effAssignment));
              }
        	  
        	  // May be null for targets that are not contained; the flag lookups then get a null
        	  // container.
        	  final WTContainerRef refContainer = getContainerRef(effAssignment.getTargetReference());
        	  final boolean isEffManagedVersion = EffManagedVersion.class.isAssignableFrom(effAssignment.getTargetReference().getReferencedClass());
        	  // The && chains make the service lookups only for EffManagedVersion targets, and
        	  // recursive sibling propagation can only be on when sibling propagation is.
        	  final boolean  isSiblingPropagateEnabled = isEffManagedVersion && isSiblingPropagationEnabled(refContainer) && isFormatEnabled(effAssignment);
        	  final boolean  isStructurePropagate = isEffManagedVersion && effAssignment.isPropagateDown() && isStructurePropagationEnabled(refContainer);
        	  final boolean   isRecursiveSiblingPropagate = isSiblingPropagateEnabled && isRecursiveSiblingPropagationEnabled(refContainer);
        	   
        	  // The flags are stored on the assignment because the later phases read them from
        	  // there after the per-container maps are released.
        	  effAssignment.setSiblingPropagte(isSiblingPropagateEnabled);
        	  effAssignment.setRecursiveSiblingPropagte(isRecursiveSiblingPropagate);
        	  
        	  
        	  if (propagationLogger.isDebugEnabled()) {
                  propagationLogger.debug("***********************************************\n");
                  propagationLogger.debug("isStructurePropagate : " + isStructurePropagate);
                  propagationLogger.debug("isSiblingPropagate : " + isSiblingPropagateEnabled);
                  propagationLogger.debug("isRecursiveSiblingPropagate : " + isRecursiveSiblingPropagate);
                 }
        	 
        	  // Registers the original target under the assignment id so the sibling phase
        	  // includes it among the assignment's targets.
        	  cache.addToTargetReferencesMap(effAssignment.getId(), effAssignment.getTargetReference());
        	  
        	  // Only WTPart targets with propagate-down and container structure propagation go
        	  // down the structure; all others load their existing groups first, because update
        	  // and delete look up the current group in the cache.
        	  if ((isStructurePropagationSupported(effAssignment) && isStructurePropagate)){
        	     applyStructuralPropagation(effAssignment,refContainer);
        	}
        	  else {
        		WTHashSet targets = new WTHashSet(10,3); 
        		targets.add(effAssignment.getTargetReference());
        		cacheEffGroups(targets);
        	    applyAssignment(effAssignment);
        	 }
        	 
          }
        	
        	if (statisticsLogger.isDebugEnabled()){
        		
        		  assert lStart != 0; 
     			  long lEnd = System.currentTimeMillis();
     			  // Times are cumulative from lStart, so each later report includes the earlier
     			  // phases.
     			  long lTimeTaken = (lEnd - lStart)/1000;
     			  statisticsLogger.debug("Total Time for Structural Calculation" + String.valueOf(lTimeTaken) + " sec ");
     			  statisticsLogger.debug("Parts that was processed in Structural Propagation : " + versionsAffectedByStructuralPropagation);
     			 
     		}
        	
        	// From here on the per-container flag maps are null; the phases below rely only on
        	// flags stored on the assignments.
        	releaseObjectsForGC(STRUCTURAL_PROPAGATION_PROCESSED);
        	
        	applySiblingPropagation();
        	
        	if (statisticsLogger.isDebugEnabled()){
         		assert lStart != 0; 
     			long lEnd = System.currentTimeMillis();
     			long lTimeTaken = (lEnd - lStart)/1000;
     			statisticsLogger.debug("Total Time for Sibling Propagation Calculation" + String.valueOf(lTimeTaken) + " sec ");
     			statisticsLogger.debug("Parts that was processed in Sibling Propagation : " + versionsAffectedBySiblingPropagation);
          	}
        	
        	// Writes structural and sibling results without marking pending records; the final
        	// persist in applyRecursiveSiblingPropagation passes true.
        	persistChanges(false);
          
        	if (statisticsLogger.isDebugEnabled()){
         		assert lStart != 0; 
     			long lEnd = System.currentTimeMillis();
     			long lTimeTaken = (lEnd - lStart)/1000;
     			statisticsLogger.debug("Total Time for Commiting the effectivity affected by Structural & Sibling Persistence" + String.valueOf(lTimeTaken) + " sec ");
          	}
        	
        	applyRecursiveSiblingPropagation();
          
            if (statisticsLogger.isDebugEnabled()){
         		assert lStart != 0; 
            	long lEnd1 = System.currentTimeMillis();
     			long lTimeTaken = (lEnd1 - lStart)/1000;
     			
     			statisticsLogger.debug("Total time to apply effectivities affected by Recursive : " + String.valueOf(lTimeTaken) + " sec ");
				statisticsLogger.debug("Total number of versions processed by recursion : : " + versionProcessedByRecursion );
				statisticsLogger.debug("Total number of versions affected by recursion : : " + versionsAffectedByRecursive );
				statisticsLogger.debug("************************************** " + lEnd1 + " ****************************************** ");
				
          	}
            // Clearing trx after commit keeps the finally block from rolling back a committed
            // transaction.
            trx.commit();
            trx = null;
        }
        catch (Exception e) {
        	e.printStackTrace();
            propagationLogger.error(e.getMessage());
            // Every exception, checked or runtime, leaves as a WTException after logging.
            throw new WTException (e);
        }
        finally {
            if (trx != null) {
            	trx.rollback();
            }
        }
	}
	/**
	 * True only for assignments whose target reference is a WTPart.
	 */
	private boolean isStructurePropagationSupported(EffAssignment assignment){
		boolean isSupported = false;
		if (WTPart.class.isAssignableFrom(assignment.getTargetReference().getReferencedClass())){
			return true;
		}
	  return isSupported;
	}
	/**
	 * Entry for one assignment: seeds the level walk with its target and hands it the container's
	 * structure configuration spec.
	 */
	private void applyStructuralPropagation(final EffAssignment effAssignment, WTContainerRef refContainer) throws WTException {
		assert effAssignment != null;
		final WTReference refEffTarget = effAssignment.getTargetReference();
	       
		if (!WTPart.class.isAssignableFrom(refEffTarget.getReferencedClass())) {
            return;
        }
		
		if (structuralPropagationLogger.isDebugEnabled()){
			  structuralPropagationLogger.debug("********* STARTED STRUCTURAL PROPAGATION FOR TARGET : <<<" + refEffTarget + ">>>**************************************\n");
		}
		WTKeyedHashMap chainedUsageLinks = new WTKeyedHashMap(10,2);
    	// The root is mapped to no usage link, so a walk up the chain in isRecursiveStructure
    	// stops at it.
    	chainedUsageLinks.put(refEffTarget, null);
    	
        // The first flush applies the assignment starting from this seed, which then reaches the
        // children recorded under it.
        WTHashSet newSeedObjects = new WTHashSet (Arrays.asList(new WTReference[] {  effAssignment.getTargetReference()}),2);
        WTList parentObjects = new WTArrayList(Arrays.asList(new WTReference[] {  effAssignment.getTargetReference()}),2);
        cache.addToTargetReferencesMap(effAssignment.getId(), refEffTarget);
    	// Counted in the batch so its groups are loaded before the first flush applies anything.
    	targetsProcessedInABatch.add(refEffTarget);
    	
    	applyStructuralPropagation(parentObjects, effAssignment, getConfigSpec(refContainer), chainedUsageLinks, newSeedObjects);
        
    	if (structuralPropagationLogger.isDebugEnabled()){
			  structuralPropagationLogger.debug("********* COMPLETED STARTED STRUCTURAL PROPAGATION FOR TARGET : <<<" + refEffTarget + ">>>**************************************\n");
		}
		}
	
	/**
	 * Walks the structure one level per call: gathers children of every parent in this level,
	 * records them, flushes when the batch is full or the level is empty, then recurses with the
	 * children. Recursion depth equals the depth of the structure.
	 */
	private void applyStructuralPropagation(final WTList parentParts, final EffAssignment effAssignment, final ConfigSpec configSpec, final WTKeyedMap chainedUsagesMap,WTHashSet newSeedObjects ) throws WTException {
        if (structuralPropagationLogger.isDebugEnabled()){
			  structuralPropagationLogger.debug("Applying Structural Propagation for EffAssignment : " + LogHelper.getLogIdentifier(effAssignment));
			  structuralPropagationLogger.debug("Number of the parent" + parentParts.size());
		}
		
		long lStart = 0;
		if (propagationLogger.isDebugEnabled()) {
		    lStart = System.currentTimeMillis();
		}
		if (parentParts == null) {
			throw new NullPointerException();
		}
		// An empty level ends the walk; this is how the call after a leaf level returns.
		if (parentParts.size() == 0){
			return;
		}
			 	
			 	WTArrayList usageChilds = new WTArrayList(10,2);
			    boolean moreObjectsRemain = true;
			    int startPos = 0;

			    // Example with limit 5000 and 12000 parents: chunks 0-4999, 5000-9999 and
			    // 10000-11999, the last holding 2000 < 5000 ends the loop. With exactly 10000
			    // parents a third, empty chunk is taken and its size 0 ends the loop.
			    while(moreObjectsRemain) {
			        WTList nextChunk = getNextChunk(parentParts, EFF_COLLECTOR_SEEDOBJECTS_LIMIT, startPos);
			        int chunkSize = nextChunk.size();
			        if(chunkSize > 0) {
			        	usageChilds.addAll(gatherChildren(nextChunk, effAssignment, configSpec, chainedUsagesMap)); 
			            startPos += EFF_COLLECTOR_SEEDOBJECTS_LIMIT;
			        	
			        }
			        if(chunkSize < EFF_COLLECTOR_SEEDOBJECTS_LIMIT) {
			            moreObjectsRemain = false;
			        }
			    }
			    if (structuralPropagationLogger.isDebugEnabled()){
					  structuralPropagationLogger.debug("Number of children gathered "+ usageChilds.size());
				}
			    // Children become targets of the assignment, so the sibling phase later processes
			    // them as well.
			    cache.addToTargetReferencesMap(effAssignment.getId(), usageChilds);
			    targetsProcessedInABatch.addAll(usageChilds);
			    
			    // Children become seeds only right after a flush emptied the seed set; seeds are
			    // the tops from which the next flush walks down through recorded usages.
			    if (usageChilds.size() > 0 && newSeedObjects.isEmpty()) {
			    	newSeedObjects.addAll(usageChilds);
			    	if (structuralPropagationLogger.isDebugEnabled()){
			 			 structuralPropagationLogger.debug("New seed objects populated for Structural propagation : "+ newSeedObjects.size());
			 		}
			    }
			    // Flushing loads groups for the whole batch before applying, so each apply finds
			    // existing groups in the cache; then batch and seeds restart empty and the cache
			    // drops the batch stage.
			    if (targetsProcessedInABatch.size() > EFF_CHUNK_SIZE || usageChilds.size() == 0) {
			    	cacheEffGroups(targetsProcessedInABatch);
			    	Iterator iteratorNewSeedObjects = newSeedObjects.referenceIterator();
			    	while(iteratorNewSeedObjects.hasNext()){
			    		WTReference tempRef = (WTReference)iteratorNewSeedObjects.next();
			    		EffAssignment each = new EffAssignment(effAssignment, tempRef);
			    		applyStructurePropagation(each);
				    }
			    	targetsProcessedInABatch = new WTArrayList(10, 2);
			    	newSeedObjects = new WTHashSet(10,2);
			    	releaseObjectsForGC(STRUCTURAL_BATCH_PROCESSED);
			    }
			    // Recurses with this level's children as parents, passing the possibly new seed
			    // set.
			    applyStructuralPropagation( usageChilds,  effAssignment, configSpec, chainedUsagesMap,newSeedObjects);
		        
		        if (propagationLogger.isDebugEnabled()) {
				    long lEnd = System.currentTimeMillis();
				    long lTimeTaken = (lEnd - lStart)/1000;
				    propagationLogger.debug("Total Time for gathering and calculating the data for batch of size in applyStructuralAndSiblingPropagation - " + usageChilds.size() + " is : " + String.valueOf(lTimeTaken) + " sec ");
		        }
			}		
		           
	/**
	 * Makes one bulk navigation for the chunk with the given config spec, skips non-part children,
	 * fails on a cyclic structure, and records each candidate child under its parent for the
	 * assignment.
	 */
	private WTArrayList gatherChildren(final WTList parentParts, final EffAssignment originalEffAssignment, ConfigSpec configSpec, WTKeyedMap chainedUsagesMap) throws WTException{
		 WTArrayList childUsageLinkParts = new WTArrayList(10,2);
	        // Map from each parent object to the query result of its (usage link, child) pairs:
	     WTKeyedMap collectChildren = new WTKeyedHashMap(10,3);
	    	collectChildren.putAll(StructHelper.service.navigateUsesToIteration(parentParts, false, new ConfigSpec[]{configSpec}));
	    	
	    	Iterator parentObjects = parentParts.referenceIterator();
	    

	        while (parentObjects.hasNext()) {
	            WTReference parentObject = (WTReference)parentObjects.next();
	            QueryResult childParts = (QueryResult)collectChildren.get(parentObject);
	 
	            if (childParts != null && childParts.size() > 0) {

	                while(childParts.hasMoreElements()) {
	                     
	                    // Each element is a two-element array: the usage link first, the child
	                    // iteration second.
	                    Persistable[] childPartsValue = (Persistable [])(Persistable [])childParts.nextElement();
	                    IteratedUsageLink usageLink = (IteratedUsageLink)childPartsValue[0];
	                    Persistable child = childPartsValue[1];

	                    if (!WTPart.class.isAssignableFrom(child.getClass())) {
	                        // Only parts are expected from the query.
	                        if (structuralPropagationLogger.isDebugEnabled()) {
	                            structuralPropagationLogger.debug("Unknown object returned in config spec query: " + (child != null ? (LogHelper.getDefaultLogIdentifier(child)) : "<null>"));
	                        }
	                        continue;
	                    }

	                    WTPartUsageLink childUsageLink = (WTPartUsageLink) usageLink;
	                    WTPart childPart = (WTPart) child;
	                    WTPartMaster childPartMaster = (WTPartMaster) childPart.getMaster();
	                    // Runs before the candidate check and records the link for the child, so
	                    // deeper levels can walk the chain even through parts that are not
	                    // candidates.
	                    if(isRecursiveStructure(chainedUsagesMap,childPart,childUsageLink))
	                	{
	                		StringBuffer childPartIdentity = new StringBuffer(1000);
	                		
	                		childPartIdentity.append(IdentityFactory.getDisplayIdentity(childPart));
	                		
	                		Object[] args = {childPartIdentity};
	                		// A cycle aborts the whole run through execute's rollback; the message
	                		// names the child part.
	                		throw new WTException(RESOURCE,"160",args);
	                	}
	                    if (isCandidateForPropagation(childPart, childPartMaster, originalEffAssignment)) {
	                        // Record the usage and add the child to the list so its eff groups can be loaded in bulk.
	                         
	                        WTReference refChild = EffHelper.getWTReference(childPart);
	                         
	                        if (structuralPropagationLogger.isDebugEnabled()) {
	                            structuralPropagationLogger.debug("Part " + LogHelper.getLogIdentifier(childPart) + " [Master - " + LogHelper.getLogIdentifier(childPartMaster) + " ]  child of parent part " + LogHelper.getDefaultLogIdentifier(parentObject) + "is being marked to receive effectivity statement via propagation.");
	                        }
	                        
	                        // Recorded under the assignment id; applyStructurePropagation reads
	                        // these usages back to walk down from each seed.
	                        cache.addPropagationPartUsage(originalEffAssignment.getId(), parentObject, refChild);
	                    
	                        childUsageLinkParts.add(childPart);
	                    }
	                     
	                
	                }
	              
	            }
	        }

	       
	        childUsageLinkParts.deflate();
		return childUsageLinkParts ;
	
	}
	
	/**
	 * Applies the assignment to its target, then repeats depth-first for each child recorded under
	 * that target, using a copy of the assignment retargeted to the child. A child recorded under
	 * several parents is applied once per such parent; duplicate appending groups for one target
	 * are merged in persistChanges.
	 */
	protected void applyStructurePropagation(final EffAssignment effAssignment) throws WTException{
		versionsAffectedByStructuralPropagation =  versionsAffectedByStructuralPropagation + 1;
		if (structuralPropagationLogger.isDebugEnabled()){
			  structuralPropagationLogger.debug("Applying Structural Propagation for EffAssignment : " + LogHelper.getLogIdentifier(effAssignment));
		}
		
		assert effAssignment != null;
		assert EffManagedVersion.class.isAssignableFrom(effAssignment.getTargetReference().getReferencedClass());
				
		applyAssignment(effAssignment);

		final WTReference refEffTarget = (WTReference)effAssignment.getTargetReference();
			
        if (WTPart.class.isAssignableFrom(refEffTarget.getReferencedClass())) {
            // Apply structure propagation to children.
        	WTSet partsUsedByVersion = cache.getPartPropagationUsages(effAssignment.getId(), effAssignment.getTargetReference());
           
            if (structuralPropagationLogger.isDebugEnabled()){
				 structuralPropagationLogger.debug("New seed objects populated for Structural propagation : "+ partsUsedByVersion.size());
			}
            
            Iterator partsUsedByVersionRefIter = partsUsedByVersion.referenceIterator();
            WTReference tempPartsUsed;
            EffAssignment temp;
            while(partsUsedByVersionRefIter.hasNext()){
            	 tempPartsUsed = (WTReference)partsUsedByVersionRefIter.next();
            	 temp = new EffAssignment(effAssignment, tempPartsUsed );
            	
            	 applyStructurePropagation(temp);
          
            }
        }
        
	}
	
	/**
	 * ADD builds a new group into the appending list; UPDATE and DELETE need the target's current
	 * group already loaded in the cache, and without one only a warning is logged. Any other
	 * operation does nothing.
	 */
	protected void applyAssignment(final EffAssignment
			effAssignment) {
		assert effAssignment != null;
				
		if (effAssignment.isAddOperation()) {
			final EffGroup pendingGroup = effAssignment.makeEffGroup();
			cache.addAppendingEffGroup(pendingGroup);
		}
		else if (effAssignment.isUpdateOperation()) {
			final EffGroup existingGroup = getEffGroupForAssignment(effAssignment);
            if (existingGroup == null) {
                if (propagationLogger.isEnabledFor(Level.WARN)) {
                    propagationLogger.warn("Client eff group passed in updated list for which no eff exists.");
                }
            }
            else {
            	// Changes the cached group object itself; persistChanges writes a target's current
            	// groups only when one of them reports isDirty().
            	existingGroup.setPropagateDown(effAssignment.isPropagateDown());
            	existingGroup.setStopAtTraceable(effAssignment.isStopAtTraceable());
            	
            	try {
    				existingGroup.setEffTypeModifier(effAssignment.getEffTypeModifier());
    				existingGroup.setRange(effAssignment.getRange());
    			} catch (WTPropertyVetoException e) {
    				// The veto is rethrown unchecked because this method declares no checked
    				// exceptions.
    				throw new WTRuntimeException(e);
    			}
            }
        }
        else if (effAssignment.isDeleteOperation()) {
            EffGroup existingGroup = getEffGroupForAssignment(effAssignment);
            if (existingGroup == null) {
                if (propagationLogger.isEnabledFor(Level.WARN)) {
                    propagationLogger.warn("Client eff group passed in deletion list for which no eff exists.");
                }
            }
            else {
                // Queued for removal; persistChanges drops every stored group of the same type and
                // context from the target's vector.
                cache.addRemovingEffGroup(existingGroup);
     
            }            
        }
		
	}
	
	/**
	 * Splits sibling-enabled assignments by target count: those with at least EFF_CHUNK_SIZE
	 * targets are processed alone in chunks, smaller ones are batched together so siblings for
	 * many assignments are loaded in one pass.
	 */
	private void applySiblingPropagation() throws WTException {
        if (siblingPropagationLogger.isDebugEnabled()){
			  siblingPropagationLogger.debug("#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$");
			  siblingPropagationLogger.debug("Start of applying Sibling Propagation");
			
		}
       
        List<EffAssignment> listEffAssignementsTowardsURL = new ArrayList <EffAssignment>();
        List<EffAssignment> listEffAssignementsTowardsWTPart = new ArrayList <EffAssignment>();
        for (final EffAssignment effAssignment : listEffAssignments) {
        	if (effAssignment.isSiblingPropagate()){
        		if (cache.getTargetReferences(effAssignment.getId()).size() >= EFF_CHUNK_SIZE)
        	        listEffAssignementsTowardsURL.add(effAssignment);
        		else
        			listEffAssignementsTowardsWTPart.add(effAssignment);
        	}
        }
        
        if (siblingPropagationLogger.isDebugEnabled()){
			  siblingPropagationLogger.debug("Applying Sibling Propagation Large Assignments  : " + listEffAssignementsTowardsURL.size());
			  siblingPropagationLogger.debug("Applying Sibling Propagation Small Assignments  : " + listEffAssignementsTowardsWTPart.size());
         }
        
        WTHashSet batchTargetReferences = new WTHashSet(10,2);
        List <EffAssignment> batchListEffAssignements = new ArrayList<EffAssignment>();
        
        // Example with chunk size 10000 and assignments of 4000, 5000 and 3000 targets: the union
        // reaches 9000, not above 10000, then 12000, which sends all three as one batch.
        // Overlapping targets count once because the set unions them.
        for (final EffAssignment effAssignment : listEffAssignementsTowardsWTPart){
        	batchListEffAssignements.add(effAssignment);
        	batchTargetReferences.addAll(cache.getTargetReferences(effAssignment.getId()));
         	// The check follows the add, so a batch can exceed the chunk size by at most one small
         	// assignment's targets.
         	if (batchTargetReferences.size() > EFF_CHUNK_SIZE ){
        		applySiblingPropagation(batchListEffAssignements, batchTargetReferences);
        		batchListEffAssignements = new ArrayList<EffAssignment>();
        		batchTargetReferences = new WTHashSet(10,2);
        	}
        }
       // Sends the remaining batch that never crossed the threshold.
       if (batchTargetReferences.size() > 0)
    	   applySiblingPropagation(batchListEffAssignements, batchTargetReferences); 
       
       for (final EffAssignment effAssignment : listEffAssignementsTowardsURL){
       	applySiblingPropagation(effAssignment, cache.getTargetReferences(effAssignment.getId()));
       }
      
       
        if (siblingPropagationLogger.isDebugEnabled()){
			  siblingPropagationLogger.debug("End of applying Sibling Propagation");
			  siblingPropagationLogger.debug("#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$#$$");
			}
    }

	/**
	 * Loads all sibling groups for the batch once, then applies each assignment to every one of
	 * its targets, each through a retargeted copy.
	 */
	private void applySiblingPropagation(List<EffAssignment> ListEffAssigments, final WTSet batchTargetReferences ) throws WTException {
		gatherDataForSiblingPropagation(batchTargetReferences);
		
		for (final EffAssignment effAssignment : ListEffAssigments) {
			
			if(siblingPropagationLogger.isDebugEnabled()){
				 siblingPropagationLogger.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				 siblingPropagationLogger.debug("Start of applying Sibling Propagation for Assignment  : " + LogHelper.getLogIdentifier(effAssignment) );
			 }
			WTSet itemReferences = cache.getTargetReferences(effAssignment.getId());
			Iterator iterItemReferences = itemReferences.referenceIterator();
			while (iterItemReferences.hasNext()){
			   WTReference item = (WTReference)iterItemReferences.next();
			   EffAssignment itemEffAssignement = new EffAssignment(effAssignment, item); 
			   applySiblingPropagation(itemEffAssignement);
			}
			if(siblingPropagationLogger.isDebugEnabled()){
				 siblingPropagationLogger.debug("End of applying Sibling Propagation for Assignment  : " + LogHelper.getLogIdentifier(effAssignment) );
				 siblingPropagationLogger.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			}
		}
		WTHashSet emptyObjects = new WTHashSet();
		
		// Released after each batch so sibling data does not pile up across batches.
		releaseObjectsForGC(SIBLING_BATCH_PROCESSED);
		if (siblingPropagationLogger.isDebugEnabled()){
			 siblingPropagationLogger.debug("Memory released for Sibling Propagation  ");
			}
	}

	/**
	 * Handles one large assignment in slices of EFF_CHUNK_SIZE targets; e.g. 25000 targets give
	 * slices of 10000, 10000 and 5000, each loaded, applied and released before the next.
	 */
	private void applySiblingPropagation(EffAssignment effAssignement, WTSet TargetReferences) throws WTException {
		 boolean moreObjectsRemain = true;
		 int startPos = 0;
		 
		 WTArrayList targetRefList = new WTArrayList(TargetReferences, 2);
		 
		 if (siblingPropagationLogger.isDebugEnabled()){
			  siblingPropagationLogger.debug("Number of targets processed for sibling propagation : " + TargetReferences.size());
		 }
		 while(moreObjectsRemain) {
	        WTList nextChunk = getNextChunk(targetRefList, EFF_CHUNK_SIZE, startPos);
	        int chunkSize = nextChunk.size();
	        if(chunkSize > 0) {    
		      WTHashSet batchTargetReferences = new WTHashSet(chunkSize,2);
		      batchTargetReferences.addAll(nextChunk);
		      
		      gatherDataForSiblingPropagation(batchTargetReferences);
		      Iterator itrbatchTargetReferences = batchTargetReferences.referenceIterator();
			  while (itrbatchTargetReferences.hasNext()){
				   WTReference item = (WTReference)itrbatchTargetReferences.next();
				   EffAssignment itemEffAssignement = new EffAssignment(effAssignement, item); 
				   applySiblingPropagation(itemEffAssignement);
				   }
			  // Advancing by the slice size; a slice shorter than EFF_CHUNK_SIZE is the last one.
			  startPos += chunkSize;
			  releaseObjectsForGC(SIBLING_BATCH_PROCESSED);
		      
	        	}
	        if(chunkSize < EFF_CHUNK_SIZE) {
	            moreObjectsRemain = false;
	        	}
		     }
		 
	}
   
	/**
	 * Ignores targets that are not EffManagedVersion; otherwise finds the matching group of every
	 * other version of the target's master and adjusts each against the assignment.
	 */
	protected void applySiblingPropagation(final EffAssignment effAssignment) {
		assert effAssignment != null;
		if (siblingPropagationLogger.isDebugEnabled()){
			  siblingPropagationLogger.debug("Applying Sibling Propagation to Assignment : " + LogHelper.getLogIdentifier(effAssignment));
		}
		
        if (!EffManagedVersion.class.isAssignableFrom(effAssignment.getTargetReference().getReferencedClass())) {
            return;
        }
        
        Map<VersionReference, EffGroup> groupsByVersion = getVersionGroupMap(effAssignment);
        if (siblingPropagationLogger.isDebugEnabled()){
			  siblingPropagationLogger.debug("Number of effGroups by version for target: " + groupsByVersion.size());
		}
      
        	 try {
				for (final Map.Entry<VersionReference, EffGroup> entry : groupsByVersion.entrySet()) {
					// The target's own version is skipped; only its siblings are adjusted, and
					// each one counts as affected.
					if (!effAssignment.getTargetReference().equals(entry.getKey())) {
					    applySiblingPropagation(effAssignment, entry.getValue());
					    versionsAffectedBySiblingPropagation++;
					 }
				    }
				
			} catch (WTException e) {
				// Checked failures are rethrown unchecked since this method declares none.
				throw new WTRuntimeException(e);
			}
		}

	protected void applySiblingPropagation(final EffAssignment effAssignment, final EffGroup effGroup) throws WTException{
		assert effAssignment != null;
		assert effGroup != null;
		assert isGroupForAssignment(effGroup, effAssignment);
		
      
        // The range arithmetic lives in RangeFormatAssistant, which gets the assignment and the
        // shared cache and adjusts the sibling's group.
        RangeFormatAssistant cal = new RangeFormatAssistant(effAssignment, cache);
        cal.applySiblingPropagation(effGroup);
        
        if (siblingPropagationLogger.isDebugEnabled()){
			  siblingPropagationLogger.debug("The effGroup after sibling propagation: " + LogHelper.getLogIdentifier(effGroup));
		}
       
	}

	/**
	 * Loads groups only for the other versions of the batch targets' masters, so cacheEffGroups is
	 * not asked again for the targets themselves.
	 */
	private void gatherDataForSiblingPropagation(WTSet batchTargetReferences) throws WTException{
		// gather siblings
		WTSet siblings = gatherVersiondForSiblingPropagation(batchTargetReferences);
		//This is important as the gathered versions include all target versions as well. 	
		siblings.removeAll(batchTargetReferences);
		
		//gather effs for the siblings gathered
	    cacheEffGroups(siblings);
		
	}
	/**
	 * Inflates the targets to read their masters, collects each master once, and queries all
	 * EffManagedVersion versions of those masters in one call. Each version reference is also
	 * recorded in the cache; an empty batch skips the query and returns an empty set.
	 */
	private WTSet gatherVersiondForSiblingPropagation(WTSet batchTargetReferences) throws WTException {
		WTSet versions = new WTHashSet(batchTargetReferences.size(),2);
		long t1 = 0;
		 if (siblingPropagationLogger.isDebugEnabled()){
			  t1 = System.currentTimeMillis();
			  siblingPropagationLogger.debug("Total Number of eff recordables for which versions to be loaded "+ batchTargetReferences.size());
		 }
 		
		if (batchTargetReferences.size() > 0){
		            
		    CollectionsHelper.inflate(batchTargetReferences);
		    
		    // Use a key hash set so each master is only queried once:
		    final WTSet keyset = new WTHashSet(batchTargetReferences.size(), 3);
		    
		    Iterator iterBatchTargetReferences = batchTargetReferences.persistableIterator();
		    Versioned tempBatchTargetReference;
		    while(iterBatchTargetReferences.hasNext()){
		    	tempBatchTargetReference = (Versioned)iterBatchTargetReferences.next();
		    	keyset.add(tempBatchTargetReference.getMasterReference());
		    }
		    
		    QueryResult allVersionllall = VersionControlHelper.service.allVersionsOf(keyset, EffManagedVersion.class);
		    keyset.deflate();
		    // Deflating after the query releases the loaded target objects; only references are
		    // kept from here.
		    batchTargetReferences.deflate();

			while (allVersionllall.hasMoreElements()) {
				Versioned persistable = (Versioned) allVersionllall.nextElement();
				final VersionReference refVersion = (VersionReference) EffHelper.getWTReference(persistable);
				
				versions.add(refVersion);
				cache.addVersionReference(persistable, refVersion);
				if (siblingPropagationLogger.isDebugEnabled()){
					siblingPropagationLogger.debug("Version gathered for Sibling Propagation --- Part : " + LogHelper.getLogIdentifier(persistable) + "  - Version Reference " + refVersion);
				}
				
			}	
	    }
		if (siblingPropagationLogger.isDebugEnabled()){
			long t2 = System.currentTimeMillis();
			long t =	(t2 -t1)/1000;
		    siblingPropagationLogger.debug("Total Number of versions gathered  " + versions.size() + "took "+ String.valueOf(t) + " sec ");
		}    
		return versions;
	}
	
		
	/**
	 * Copies the input into a new set, so duplicates collapse and the caller's collection is
	 * untouched, then loads the groups in bulk and adds them to the cache as current groups. An
	 * empty collection loads nothing.
	 */
	private void cacheEffGroups(final WTCollection objects) throws WTException {
        
		long  startTime = 0 ;
		if (propagationLogger.isDebugEnabled() ){
			  startTime = System.currentTimeMillis();
			  propagationLogger.debug("Total Number of eff recordables for which effs to be loaded : "+ objects.size());
		}
        if (objects.size() > 0) {
        	final WTHashSet cloned = new WTHashSet(objects.size(), 3);
	        cloned.addAll(objects);
	 
	       Map<WTReference, Collection<EffGroup>> effGroups = EffGroupAssistant.getEffGroups(cloned);
	       
	       if (propagationLogger.isDebugEnabled()){
  			  // This counts targets that have groups, not the groups themselves.
  			  propagationLogger.debug("Number of EffGroups added to the cache : "+ effGroups.size());
	       }
            // Add effectivity groups found to map of current groups:
            cache.addCurrentEffGroups(effGroups);
            
            // Flattens the groups of all targets so their containers are updated in one call.
            Set <EffGroup> allGroups = new HashSet <EffGroup>();
            for ( WTReference ref : effGroups.keySet()){
            	allGroups.addAll(effGroups.get(ref));
            }
            EffHelper.updateContainersForEffGroups(allGroups);
           
        }
             	
    	if (propagationLogger.isDebugEnabled() ){
		  long endTime = System.currentTimeMillis();
		  long timeTaken =(endTime -startTime)/1000;
		   propagationLogger.debug("Total Time to cache eff groups "+ String.valueOf(timeTaken) + " sec ");		 
		}
	}


	/**
	 * For each assignment with recursive sibling propagation, takes the targets whose groups were
	 * closed by sibling propagation and pushes the limits down their structures in passes of up to
	 * getBatchSizeForRecursivePropagation() targets, then persists a last time with pending
	 * records marked processed.
	 */
	protected void applyRecursiveSiblingPropagation() throws WTException {
		long lStart1 = 0;
		if (recursivePropagationLogger.isDebugEnabled()){
			lStart1 = System.currentTimeMillis();
			 recursivePropagationLogger.debug("**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%");
			 recursivePropagationLogger.debug("Start of Recursive Sibling Propagation ");
		}
		int counter = 0;
		// Example: chunk size 10000 gives batches of 2000; with 4500 closed targets the passes
		// take 2000, 2000 and then 500, and the short pass ends the loop.
		int batchSizeForRecursivePropagation = getBatchSizeForRecursivePropagation();
		for (final EffAssignment effAssignment: listEffAssignments){
			targetsSubjectToRecursion  = new WTHashSet(10,3);
			
			boolean moreObjectsRemain = true;
			int startPos = 0;
			
			if(effAssignment.isRecursiveSiblingPropagate()) {
			
				  // Copied into a list so handled targets can be removed between passes without
				  // touching the cache's set.
				  WTArrayList items = new WTArrayList(cache.getSiblingClosedGroupTargets(effAssignment.getId()), 2);
				  
				  if (recursivePropagationLogger.isDebugEnabled()){
					     recursivePropagationLogger.debug("Number of closed Groups to be processed for Recursive Sibling Propagation " + items.size() );
				  }
				  
				  // Each pass removes the targets already handled and restarts at position 0, so
				  // the list shrinks until a pass takes fewer items than the batch size. Each
				  // handled target is added to targetsSubjectToRecursion after its chunk is
				  // applied.
				  while(moreObjectsRemain) {
					
					   // Targets already handled by recursion are dropped, so every pass starts from the beginning.
					   items.removeAll(targetsSubjectToRecursion );
					   // This set also receives the child versions handled by
					   // applyEffectivtyToChildren, so closed targets already reached as children
					   // are skipped in the next pass.
					   targetsSubjectToRecursion  = new WTHashSet(10,3);
					   startPos = 0;
					   // startPos is always 0 here because handled targets are removed from the
					   // list instead of skipped over.
					   WTList nextChunk = getNextChunk(items, batchSizeForRecursivePropagation, startPos);
					  
				       int chunkSize = nextChunk.size();
				       
				       if(chunkSize > 0) {
			        	  WTList batchToRecursivelyApplyEffectivity = new WTArrayList(chunkSize,2);
			           	  batchToRecursivelyApplyEffectivity.addAll(nextChunk);
			           	  
				          applyEffectivityRecursively(effAssignment, nextChunk);
				          targetsSubjectToRecursion.addAll(nextChunk);
				          startPos += chunkSize;
				            
			              if(counter > batchSizeForRecursivePropagation) {
			            	  persistChanges(false);
							  releaseObjectsForGC(RECURSIVE_SIBLING_COMPLETED);
							  counter = 0;
			              }
				       }
				       if(chunkSize < batchSizeForRecursivePropagation) {
			                moreObjectsRemain = false;
				        }
					 }
			  }
			 
		  }
		   
		   // The last persist marks the pending records processed, and only here.
		   persistChanges(true);
		   if (recursivePropagationLogger.isDebugEnabled()){
		       long lEnd = System.currentTimeMillis();
			    long timeTaken =(lEnd -lStart1)/1000;
			    recursivePropagationLogger.debug("End of Recursive Sibling Propagation took "+ String.valueOf(timeTaken) + " sec ");
			    recursivePropagationLogger.debug("**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%**%");
         }
	}
	
/**
 * This API applies effectivity recursively
 * @param effAssignment : The associated EffAssignementInstance
 * @param batchGroupsForRecursivePropagation: list to which effectivity needs to be applied for target version and all its children parts. 
 * @throws WTException 
 */
	private void applyEffectivityRecursively(EffAssignment effAssignment, WTList batchGroupsForRecursivePropagation) throws WTException{
		if (batchGroupsForRecursivePropagation == null) {
			throw new NullPointerException();
		}
		if(batchGroupsForRecursivePropagation.size() == 0 ){
			return;
		}
	
		WTArrayList parentChunk = new WTArrayList(10,2);
		parentChunk.addAll(gatherChildrenAndApplyEffectivty(batchGroupsForRecursivePropagation, effAssignment ));
		applyEffectivityRecursively(effAssignment, parentChunk );
	}
	
	/**
	 * Loads the effectivity for all versions involved in recursive sibling propagation whose effs are not yet cached. 
	 */
	private void loadEffsForAllVersionsForRecursivePropagation() throws WTException  {
		WTHashSet parentVersionsWithoutEffCache = cache.getAllVersionsForRecursivePropagation();
		WTHashSet cachedVersions = new WTHashSet(parentVersionsWithoutEffCache.size(),2);
		Iterator itrParentVersions = parentVersionsWithoutEffCache.referenceIterator();
		WTReference tempParentVersions ;
		while(itrParentVersions.hasNext()){
			tempParentVersions =  (WTReference)itrParentVersions.next();
			if (!cache.isCurrentEffGroupsLoaded(tempParentVersions)){
				cachedVersions.add(tempParentVersions);
			}	
		}
		cacheEffGroups(cachedVersions);
	}
	/**
	 * This applies effectivity to the children in batch
	 * @param effAssignment
	 * @param listOfChildVersions
	 * @throws WTException
	 */
	private void applyEffectivtyToChildren(EffAssignment effAssignment,List<WTReference> listOfChildVersions ) throws WTException{
		WTHashSet listOfChildVersionsAsWTSet = new WTHashSet(10,2);
		listOfChildVersionsAsWTSet.addAll(listOfChildVersions);
		if (recursivePropagationLogger.isDebugEnabled()){
			recursivePropagationLogger.debug("--------Start of apply effectivity recursively to children ---------");
			printObjectsBeingAffected(listOfChildVersionsAsWTSet, recursivePropagationLogger);
		}
				
		Iterator itrListOfChildVersions = listOfChildVersions.iterator();
		WTReference childVersion;
		while(itrListOfChildVersions.hasNext()){
			childVersion = (WTReference)itrListOfChildVersions.next();
			recursiveSiblingClosure(childVersion, effAssignment.getEffContextReference(), effAssignment.getEffClass() );
			targetsSubjectToRecursion.add(childVersion);
		}
		
		// Writing per slice keeps memory bounded: each slice's changes are stored before its cache
		// data is dropped.
		persistChanges(false);
		cache.releaseObjectsForGC(RECURSIVE_SIBLING_COMPLETED);
		if (recursivePropagationLogger.isDebugEnabled()){
			recursivePropagationLogger.debug("Memory Released for recursive propagation " );
			recursivePropagationLogger.debug("--------end of apply effectivity recursively to children ---------");
		}
				
		
	}
	
	/**
	 * Prints one line per reference with a 1-based counter; callers check the logger level first.
	 */
	private void printObjectsBeingAffected(WTCollection collection, Logger loggerToPrint ){
		Iterator itrCollection = collection.referenceIterator();
 		int counter = 0;
		while(itrCollection.hasNext()){
			counter++;
			WTReference item = (WTReference) itrCollection.next();
			loggerToPrint.debug(counter+",  - "+item);
		}
	   counter = 0;
	}
	
	/**
	 * This method populates the parent versions for the given masters, navigating the used-by relation in bulk. 
	 * @param objectToGatherParents
	 */
	private void gatherParentsForRecursion(WTCollection objectToGatherParents){
		WTArrayList targets = new WTArrayList(10,3);
 		targets.addAll(objectToGatherParents);
 		try{
	 		if(targets.size() == 0) {
				return;
		    }
		    int startPos = 0;
		    boolean moreObjectsRemain = true;
		    while(moreObjectsRemain) {
		    	
	            WTList nextChunk = getNextChunk(targets, EFF_CHUNK_SIZE, startPos);
	            int chunkSize = nextChunk.size();
	            WTKeyedMap result = new WTKeyedHashMap(10,3);
	            if(chunkSize > 0) {
	            	// One bulk navigation per slice; the result maps each master reference to the
	            	// collection of versions that use it.
	            	result.putAll( StructHelper.service.navigateUsedBy( nextChunk, IteratedUsageLink.class, true ));
	            	Iterator refItrChildren = nextChunk.referenceIterator();
	            	while(refItrChildren.hasNext()){
	            		WTReference refChild = (WTReference) refItrChildren.next();
	                    if(result.containsKey(refChild)) {	                      
	                        WTCollection parentVersions = (WTCollection)result.get(refChild);
	                        if(parentVersions != null && parentVersions.size() > 0) {
	                            Iterator parentVersionsItr = parentVersions.persistableIterator();
	                            while(parentVersionsItr.hasNext()) {
	                            	 
	                                Versioned parentVersion = (Versioned)parentVersionsItr.next();
	                                WTReference refVersion = EffHelper.getWTReference(parentVersion);
	                                cache.addParentVersion(refChild , refVersion);
	                                cache.addtoVersion_MasterMap(refVersion, EffHelper.getWTReference(parentVersion.getMaster()));
	                                if (recursivePropagationLogger.isDebugEnabled()){
		                            	recursivePropagationLogger.debug("*********************************************************");
		                            	recursivePropagationLogger.debug("Child Master  - "+ refChild);
		                        		recursivePropagationLogger.debug("Parent Version  - "+ LogHelper.getLogIdentifier(parentVersion) + " - Version Reference - " + refVersion );
	                                    recursivePropagationLogger.debug("*******************************************************");
	                            	}
	                                 
	                            }
	                        }
	                        else{
	                        	cache.addEmptyParent(refChild);
	                        }
	                    }
	                    else{
	                    	cache.addEmptyParent(refChild);	
	                    }
	            	}
	                
	                startPos += chunkSize;
	            }
	            if(chunkSize < EFF_CHUNK_SIZE) {
	                moreObjectsRemain = false;
	            }
		    }
		}
		catch(WTException wte){
			propagationLogger.error(wte.getMessage(),wte);
			throw new WTRuntimeException(wte);
		}
		
	}
	
	
	
	/**
	 * For each slice of parent versions: finds candidate child masters through latest iterations,
	 * links every version of those masters to each parent, loads parents and groups for all
	 * masters involved, then limits the child versions. Returns every child version handled, which
	 * the caller treats as the next level.
	 */
	private WTHashSet gatherChildrenAndApplyEffectivty(WTCollection parentsPopulatedWithEffForRecursivePropagation , EffAssignment effAssignment) throws WTException {
		WTHashSet processedObjects = new WTHashSet(100,2);
		if(parentsPopulatedWithEffForRecursivePropagation.size() == 0 ){
			return processedObjects;
		}
		WTArrayList parentObjects = new WTArrayList(100,2);
	    parentObjects.addAll(parentsPopulatedWithEffForRecursivePropagation);
	
	    boolean moreObjectsRemain = true;
	    int startPos = 0;

	    while(moreObjectsRemain) {
	        WTList parentChunk = getNextChunk(parentObjects, EFF_CHUNK_SIZE, startPos);
	        int parentChunkSize = parentChunk.size();
	        if(parentChunkSize > 0) {
	        	if (recursivePropagationLogger.isDebugEnabled()){
	        	   recursivePropagationLogger.debug("^^^^^^^^^^^^start of applying recursively for the batch "+parentChunkSize+"^^^^^^^^^^^^^ ");
	        	   printObjectsBeingAffected(parentObjects, recursivePropagationLogger);
	        	   recursivePropagationLogger.debug("^^^^^^^^^^^^ end of applying recursively for the batch ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ ");
	        	}
	        	// Yields child masters, not versions; cacheAllChildVersions expands them into
	        	// versions.
	        	WTHashSet listOfChildVersions =  cacheLatestChildVersion(parentChunk, effAssignment);
	        	WTHashSet listOfChildVersionsAndApplyEffectivity = cacheAllChildVersions(listOfChildVersions, parentChunk);
	        	if(listOfChildVersionsAndApplyEffectivity.size() > 0){
	        		// Parents of all masters are gathered before limiting, because a child's limit
	        		// is the union of all its parents' ranges, not only those in this slice.
	        		gatherParentsForRecursion(cache.getAllMastersForRecursivePropagation());
	    			loadEffsForAllVersionsForRecursivePropagation();
	    			WTArrayList listOfChildVersionsAndApplyEffectivityAsList = new WTArrayList(listOfChildVersionsAndApplyEffectivity,2);	
	    			applyEffectivtyToChildren(effAssignment, listOfChildVersionsAndApplyEffectivityAsList);
	    		}
	    		processedObjects.addAll(listOfChildVersionsAndApplyEffectivity);
	        	startPos += parentChunkSize;
	        }
	        if(parentChunkSize < EFF_CHUNK_SIZE) {
	            moreObjectsRemain = false;
	        }
	      }
	  return  processedObjects;
		
	}

   /**
    * Queries all versions of the candidate masters in one call, grouped by master, then links
    * every version to every parent recorded for its master. Example: master M with versions A.1
    * and B.1 and parents P1 and P2 gives four links and returns A.1 and B.1.
    */
   private WTHashSet cacheAllChildVersions(WTHashSet listOfChildrenWithLatest, WTCollection listOfActiveVersions) throws WTException{
	   WTHashSet listOfVersionsWithEffApplied = new WTHashSet(100,2);
	   
	   if(listOfChildrenWithLatest.size() > 0){
		   WTHashSet allVersions = new WTHashSet();
		   QueryResult allVersionsList = VersionControlHelper.service.allVersionsOf(listOfChildrenWithLatest, Versioned.class);
		   allVersions.addAll(allVersionsList);
		   WTKeyedMap childVersionsByMaster = VersionControlServerHelper.mapByMaster(allVersions);	 
		   Iterator refItrChildrenWithEffGroup = listOfChildrenWithLatest.referenceIterator();
      	   while(refItrChildrenWithEffGroup.hasNext()){
      		   WTReference refChildMasterWithEffGroup = (WTReference) refItrChildrenWithEffGroup.next();
      		   
      		   //populate this data in cache for parent version.
               WTSet childContexts = cache.getParents(refChildMasterWithEffGroup);
               // A master with no recorded parent has no range to inherit and is skipped.
               if ( childContexts == null || childContexts.size() == 0){
            	   continue;
               }
               
               WTCollection listChildVersions = (WTCollection) childVersionsByMaster.get(refChildMasterWithEffGroup);
              	   
               Iterator childContextsItr = childContexts.referenceIterator();
               WTReference  childContext;
               while(childContextsItr.hasNext()) {
                   childContext = (WTReference)childContextsItr.next();
                   
                   Iterator itrListChildVersions = listChildVersions.persistableIterator();
                   Versioned childVersion = null;
                   Mastered childMaster = null ;
                   WTReference refChildversion = null;
                   WTReference refChildMaster = null;
                   while (itrListChildVersions.hasNext()){
                	   childVersion = (Versioned) itrListChildVersions.next();
                	   childMaster = childVersion.getMaster();
                	   refChildversion = EffHelper.getWTReference(childVersion);
                	   refChildMaster = EffHelper.getWTReference(childMaster);
                	   cache.addChildVersion(childContext, refChildversion);
                	   cache.addtoVersion_MasterMap(refChildversion, refChildMaster);
                	   listOfVersionsWithEffApplied.add(refChildversion);
                	   if (recursivePropagationLogger.isDebugEnabled()){
                		   recursivePropagationLogger.debug("*********************************************************");
                       	   recursivePropagationLogger.debug("Parent Version  - "+ childContext);
                       	   recursivePropagationLogger.debug("Child  Version  - "+ LogHelper.getLogIdentifier(childVersion) + "  - Version Ref " + refChildversion );
                		   recursivePropagationLogger.debug("Child Master  - "+ refChildMaster);
                           recursivePropagationLogger.debug("*******************************************************");
                       	}
                	   }                	   
               	 }
      	   }
	   }
	   return listOfVersionsWithEffApplied;
   }
           
   /**
    * Navigates each parent's uses with a latest configuration spec; parents without children are
    * recorded as empty, and each candidate's master is recorded with the parent and returned.
    */
   private WTHashSet cacheLatestChildVersion(WTCollection parentChunk, EffAssignment effAssignment) throws WTException{
	   WTHashSet recursiveLatests = new WTHashSet(10,3);
       WTKeyedMap children = new WTKeyedHashMap(10,3);
       ConfigSpec latest = new LatestConfigSpec();
       children.putAll(StructHelper.service.navigateUsesToIteration(parentChunk, new ConfigSpec[]{latest}));
       Iterator itrParentChunk = parentChunk.referenceIterator();
       while(itrParentChunk.hasNext()){
    	   
    	   WTReference refParent = (WTReference)itrParentChunk.next();
    	   QueryResult childrenOfaParent = (QueryResult) children.get(refParent);
    	   
    	   if(childrenOfaParent == null || childrenOfaParent.size() <= 0 ) {
    	            cache.addEmptyChild(refParent);
    	            continue;
    	   }
    	   
    	   while (childrenOfaParent.hasMoreElements()){   
    		   Versioned parent = (Versioned) childrenOfaParent.nextElement();
    		   Mastered partMaster = parent.getMaster();
    	    		 
    	        // The same candidate rules as structural propagation apply, so stopped, traceable
    	        // or locked children are not limited.
    	        if (isCandidateForPropagation(parent, partMaster, effAssignment)) {
    	                        // Record the master so its versions can be gathered in bulk.
    	                         
    	             WTReference partMasterRef = EffHelper.getWTReference(partMaster);
    	             cache.addParentVersion(partMasterRef, refParent);
    	             recursiveLatests.add(partMaster);
    	              
    	        }
    	   }
       }
       return recursiveLatests;
   }

   /**
    * Reads the version's current group and the union of its parents' ranges; if a group exists it
    * is limited to those ranges and counted as affected when it ends up dirty. A version without a
    * matching group is left alone.
    */
   private void recursiveSiblingClosure(WTReference version, WTReference effContextRef, Class effClass) {
	   assert version != null;
	   EffGroup childEffGroup = cache.getCurrentEffGroup(version, effContextRef, effClass);
       List <EffRangeValues> parentEff = getParentEffectivity(version, effContextRef, effClass);
       versionProcessedByRecursion++;
       if (recursivePropagationLogger.isDebugEnabled()){
		   recursivePropagationLogger.debug("Parent  Effectivity of "+ LogHelper.getDefaultLogIdentifier(version) + "is : " + "\n" + parentEff);
		   String childEffGroupstr = (childEffGroup != null ? LogHelper.getLogIdentifier(childEffGroup) : "<null>");
		   recursivePropagationLogger.debug("Current Eff Group " + childEffGroupstr);
	   }
       if(childEffGroup != null ) {
	       RangeFormatAssistant rfc = new RangeFormatAssistant(cache);
	       
	       try {
	                      
	    	   rfc.limitEffectivityToRanges(parentEff, childEffGroup);
	    	   if (childEffGroup.isDirty() ){
	    		   versionsAffectedByRecursive++;
	    	  }
	        }
	      catch(WTException wte) {
	    	   propagationLogger.error("Error limiting effectivity range during recursive sibling propagation: " + wte.getMessage());
	           throw new WTRuntimeException(wte);
	       }
       } 
       else{
    	   if (recursivePropagationLogger.isDebugEnabled()){
    		      recursivePropagationLogger.debug("Recursive Sibling did not affect Did not process Parent  Effectivity of " + LogHelper.getDefaultLogIdentifier(version));
    	        }
      } 
       }

	/**
	 * This API returns the parent effectivity
	 * @param version
	 * @param effContextRef
	 * @param effClass
	 * @return
	 */
	private List<EffRangeValues> getParentEffectivity(WTReference version, WTReference effContextRef, Class effClass){
		List<EffRangeValues> allParentsEffectivity = new ArrayList<EffRangeValues>();
		Iterator itrParentVersion = cache.getParents(version).referenceIterator();
    	int counter = 0;
    	if (propagationDetailedLogging.isDebugEnabled()){
    		propagationDetailedLogging.debug("Gathering parents for "+LogHelper.getDefaultLogIdentifier(version));
    		Iterator itrCacheGagetParents = cache.getParents(version).referenceIterator();
    		while(itrCacheGagetParents.hasNext()){
    			counter++;
    			 WTReference item = (WTReference) itrCacheGagetParents.next();
    			 propagationDetailedLogging.debug(counter+" ,  = "+LogHelper.getDefaultLogIdentifier(item));
    		 }
    	   counter = 0;
     	}
    	
    	while (itrParentVersion.hasNext()){    		
    		VersionReference parentVerison = (VersionReference)itrParentVersion.next();    	  	    		   	    	
    	    EffGroup removingGroupparent = cache.getRemovingEffGroup(parentVerison, effContextRef, effClass);
    	
    	    if (removingGroupparent == null ){
    	    	EffGroup appendingGroup = cache.getAppendingEffGroup(parentVerison, effContextRef, effClass);
    	    	if(appendingGroup != null){
    	    		
    	    		allParentsEffectivity.addAll(RangeFormatAssistant.getRangeValues(appendingGroup));
    	    	}
    	    	EffGroup currentEffGroup = cache.getCurrentEffGroup(parentVerison, effContextRef, effClass);
    	    	
    	    	if(currentEffGroup != null){
	    	    		allParentsEffectivity.addAll(RangeFormatAssistant.getRangeValues(currentEffGroup));
        		}
        		
    	    }
    	}
		
		return allParentsEffectivity;
	}
	
	/**
	 * Chooses the targets to rewrite: all with removed groups, all with appended groups and those
	 * whose current groups contain at least one dirty group. Each gets current groups minus
	 * removed ones plus merged appended ones, written in slices with an event per slice. With
	 * isLastBatch the pending records are then marked processed even when nothing was written.
	 */
	protected void persistChanges(boolean isLastBatch) throws WTException { 
		long  startTime = 0 ;
		if (propagationLogger.isDebugEnabled() ){
			  startTime = System.currentTimeMillis();
			  propagationLogger.debug("===================================================== persistChanges START =============================================");
			  propagationLogger.debug("process collection of size " + cache.getCurrentEffGroups().size());
							
		}
                   
		WTHashSet completedGroups  = new WTHashSet(10,3);
		WTHashSet bulkFetchedSet = new WTHashSet(10,3);
		WTHashSet updatedSet = new WTHashSet(10,3);
		WTHashSet addedSet = new WTHashSet(10,3);
		Iterator groups;
	         
		bulkFetchedSet.addAll(cache.getRemovingEffGroups().keySet());
		updatedSet.addAll(cache.getCurrentEffGroups().keySet());
		addedSet.addAll(cache.getAppendingEffGroups().keySet());
		completedGroups.addAll(cache.getRemovingEffGroups().keySet());
		
		groups = cache.getCurrentEffGroups().keySet().iterator();
		       
		// A target whose current groups are all clean is not rewritten unless it also has removed
		// or appended groups.
		while(groups.hasNext()) {
			WTReference objReference = (WTReference)groups.next();
			Collection<EffGroup> effGroups =  (Collection<EffGroup>)cache.getCurrentEffGroups().get(objReference);
			boolean isDirty = false;
			for (EffGroup eff : effGroups){
				if (eff.isDirty()){
					isDirty = true;
					break;
				}
			}
			if (isDirty){
				completedGroups.add(objReference);
			}	

		}
		       
		completedGroups.addAll(cache.getAppendingEffGroups().keySet());
		
		final WTKeyedHashMap mapEffRecordableContent = new WTKeyedHashMap(10, 3);
		
		if (completedGroups.size() > 0) {
		Iterator groupReferenceIterator = completedGroups.referenceIterator();
		Vector groupskeepList;
		
		// Build the resulting eff vector for each affected recordable
		while(groupReferenceIterator.hasNext()) {
				WTReference currentEffGroupVersionRef = (WTReference)groupReferenceIterator.next();
				groupskeepList = new Vector();
			
				// The vector starts from the groups currently stored for the target, so unchanged
				// groups survive the replacement.
				Set<EffGroup> effGroupsInStorage = cache.getCurrentEffGroups(currentEffGroupVersionRef);
				if (effGroupsInStorage != null){
					groupskeepList.addAll(effGroupsInStorage);
				}
			 
			List deletionList = cache.getRemovingEffGroups(currentEffGroupVersionRef);
			if ( deletionList != null){
				removeGroupsFromVector(groupskeepList, deletionList);
			}
			
				List appendificList = cache.getAppendingEffGroups(currentEffGroupVersionRef); 
				if ( appendificList != null){
					// The merged groups, not the original appending list, go into the vector.
					groupskeepList.addAll(combineAppendingGroups(appendificList));
				}
				
			mapEffRecordableContent.put(currentEffGroupVersionRef, groupskeepList);
		
		}
			      
				 
		// Runs after all vectors are built because they are read from the cache; the vectors keep
		// their own references to the groups.
		releaseObjectsForGC(CALCULATE_EFFGROUP_COMPLETED);
				    
		int size = mapEffRecordableContent.size();
		WTArrayList effRecordableItems = new WTArrayList(size,3);
		effRecordableItems.addAll(mapEffRecordableContent.keySet());
		boolean moreObjectsRemain = true;
		int startPos = 0;
									 
		while(moreObjectsRemain) {
		   WTList nextChunk = getNextChunk(effRecordableItems, EFF_CHUNK_SIZE, startPos);
	      
		   int chunkSize = nextChunk.size();
		   
		   if(chunkSize > 0) {
			   // Each slice is inflated to set vectors on the objects, then deflated after
			   // replacement so memory stays bounded by the slice size.
			   CollectionsHelper.inflate(nextChunk);
											    

			   for (int index = 0; index < nextChunk.size(); index++){
					WTReference currentEffGroupVersionRef = nextChunk.getReference(index);
					EffRecordable currentEffGroupVersion = (EffRecordable)nextChunk.getPersistable(index);

					Vector eff = (Vector)mapEffRecordableContent.get(currentEffGroupVersionRef);
					// A target without a built vector gets an empty one, which writes no groups.
					if (eff == null){
						eff = new Vector();
					}
					
					try {
						currentEffGroupVersion.setEffVector(eff);
					} catch (WTPropertyVetoException e) {
						throw new WTException(e);
					}
						
			   }
			   // The change activity given to the constructor, or null, is passed along as the
			   // authorisation.
			   EffGroupAssistant.replaceEffVector(nextChunk, authorizedBy);
			   nextChunk.deflate();							    
			   
			   if ( nextChunk.size() > 0){
				   assert managerService != null;
				   // Listeners get the slice's entries as a plain set after the slice has been
				   // written.
				   EffServiceEvent event = new EffServiceEvent("POST_UPDATE_EFF_RECORDS", new HashSet<WTReference>(nextChunk));
				   this.managerService.dispatchEvent(event, event.getEventKey());
				   }
		   startPos += chunkSize;
		   }
											   
    	if(chunkSize < EFF_CHUNK_SIZE) {
    		moreObjectsRemain = false;
    	 	}
		}
										   
		if (propagationLogger.isDebugEnabled() ){
		    long endTime = System.currentTimeMillis();
		    long timeTaken =(endTime -startTime)/1000; 
	        propagationLogger.debug("Total Time for persisting effs of batch size: "+ size +" : "+ String.valueOf(timeTaken) + " sec ");
		    propagationLogger.debug("************************************** " + endTime + " ****************************************** ");

        }
		}

		// Mark collection of pending effectivity statements as applied
		if (isLastBatch && !listPendingEffs.isEmpty()) {
			markPendingEffectivitiesAsApplied(listPendingEffs);
		}
	}
	
/**
 * This is to get the next chunk of data to be applied to chunk
 * @param items : The list of items from where subset needs to get extracted.
 * @param chunkSize : The size of subset , which in this case is the  Batch Size
 * @param startPosition : The position from where subset has to get extracted out of the main set. 
 * @return: The subset returned
 */
	public WTList getNextChunk(final WTList items, int chunkSize, int startPosition) {
		if(items.size() < chunkSize) {
			return items;
		}
		WTArrayList WTList  = new  WTArrayList(chunkSize,3);
		int endPos = startPosition + Math.min(chunkSize, (items.size() -
			startPosition));
		
		WTList.addAll(items.subList(startPosition,endPos));
	    
	    propagationChunkingLogger.debug("processing next chunk of size : " + WTList.size() + "for effRecordables : " + items.size() + "from index : " + startPosition + "to index : " + endPos);
	    return WTList;
	}
	
	/**
	 * The structural stage also drops the handler's per-container maps; every stage is forwarded
	 * to the cache.
	 */
	private void releaseObjectsForGC(int processStage){
		  if (processStage == STRUCTURAL_PROPAGATION_PROCESSED){
			  mapSiblingPropagationEnabled = null;
			  mapFormatEnabled = null;
			  mapStructurePropagationEnabled = null;
			  mapRecursiveSiblingPropagationEnabled = null;
			  mapConfigSpecs = null;
			  cache.releaseObjectsForGC(processStage);
		  }
		  else{
			   cache.releaseObjectsForGC(processStage);
		 }     
	}

	/**
	 * Removes from the vector every group with the same type and context as each removed group;
	 * the index runs backwards so removals do not shift entries still to be checked.
	 */
	private void removeGroupsFromVector( final Vector targetGroups, List removeGroups) {
		assert targetGroups != null;
		assert removeGroups != null;

		for (final Iterator iter = removeGroups.iterator(); iter.hasNext();) {
			final EffGroup effGroup = (EffGroup)iter.next();
			for (int i = targetGroups.size() - 1; i >= 0; i--) {
				assert 0 <= i && i < targetGroups.size();
				final EffGroup effGroup2 = (EffGroup)targetGroups.get(i);
				assert effGroup2.getTargetReference().equals(effGroup.getTargetReference());
				if (effGroup2.getType().equals(effGroup.getType()) &&
						referencesAreEqual(effGroup2.getEffContextReference(),
											effGroup.getEffContextReference())) {
					targetGroups.remove(i);
				}
			}
		}
	}
	
	/**
	 * A null reference and a reference with a null key both mean no context, and two such values
	 * are equal; e.g. null and a key-less reference compare as equal.
	 */
	private boolean referencesAreEqual(final WTReference ref1, final WTReference ref2) {
		boolean referencesEqual;
		if (ref1 != null && ref1.getKey() != null) {
			referencesEqual = ref1.equals(ref2);
		}
		else {
			referencesEqual = ref2 == null || ref2.getKey() == null;
		}
		return referencesEqual;
	}
	
	/**
	 * Keeps records in input order, dropping those without a usable target, those locked
	 * themselves and context-free ones whose target is locked. Records with a context are grouped
	 * by it so that all records of a remotely owned EffContext can be dropped together; a failed
	 * remote check is logged and keeps them.
	 */
	private List<PendingEff> applyIxbFilters(List <PendingEff> listPendingEffs) {
		
		List <PendingEff> listFilteredPendingEffs =  new ArrayList<PendingEff>();
		HashMap <ObjectReference, List <PendingEff>> effContextmap = new HashMap<ObjectReference, List<PendingEff>>();
		
		for (PendingEff pEff : listPendingEffs){
	       final EffManagedVersion effTarget = getEventualEffTarget(pEff);
	  		final ObjectReference pEffContextReference = pEff.getEffContextReference();
	  		
	  		if (effTarget == null) {
                if (propagationLogger.isEnabledFor(Level.WARN)) {
                    propagationLogger.warn("Propagation cannot occurr for this effectivity since it's target object is null!: " + LogHelper.getLogIdentifier(pEff));
                }
            }
	  		else if (isAdminLocked(pEff)) {
                    if (propagationLogger.isEnabledFor(Level.WARN)) {
                        propagationLogger.warn("Propagation cannot occurr for this effectivity since it is administratively locked: " + LogHelper.getLogIdentifier(pEff));
                    }
             }
	  		else if (EffHelper.isReferenceNull(pEffContextReference) && isAdminLocked(effTarget)) {
                if (propagationLogger.isEnabledFor(Level.WARN)) {
                    propagationLogger.warn("Propagation cannot occurr for this effectivity since it's context object is not set and it's target object is administratively locked: " + LogHelper.getLogIdentifier(pEff));
                }
            }
	  		else if (!EffHelper.isReferenceNull(pEffContextReference)) {
	  			
                  // One list per context lets the remote-ownership check run once for all distinct
                  // contexts.
                  List <PendingEff> contextSpecificEffs = effContextmap.get(pEffContextReference);
                  if (contextSpecificEffs == null) {
                    contextSpecificEffs = new ArrayList<PendingEff>();
                    effContextmap.put(pEffContextReference, contextSpecificEffs);                  
                   }
                  contextSpecificEffs.add(pEff);
                  listFilteredPendingEffs.add(pEff);
           }
	  		else{
	  		listFilteredPendingEffs.add(pEff);
	  		}
			    
	}
		
		// Filter out the eff context-specific effs whose context object is under remote admin lock:
        if (!effContextmap.isEmpty()) {
        	WTCollection remotePDPs = null;
            try {
                final WTCollection effContextRefs = new WTHashSet(effContextmap.keySet());
                remotePDPs = FederatableServerHelper.getRemotelyOwnedAmong(effContextRefs);
                if (remotePDPs != null && !remotePDPs.isEmpty()) {
                    final Iterator iterRemotePDPs = remotePDPs.referenceIterator();
                    while (iterRemotePDPs.hasNext()) {
                        final Object nextRef = iterRemotePDPs.next();
                        if (nextRef instanceof WTReference && ((WTReference)nextRef).getObject() instanceof EffContext) {
                            final List ixbGroups = (List)effContextmap.get(nextRef);
                            for (Iterator iterIxbGroups = ixbGroups.iterator(); iterIxbGroups.hasNext();) {
                                PendingEff nextGroup = (PendingEff)iterIxbGroups.next();
                                if (propagationLogger.isEnabledFor(Level.WARN)) {
                                    propagationLogger.warn("Propagation cannot occurr for this effectivity since it's context object is administratively locked: " + LogHelper.getLogIdentifier(nextGroup));
                                }
                            }
                        
                             // Removes the whole context's records from the result at once.
                             listFilteredPendingEffs.removeAll(ixbGroups);
                        }
                    }
                }
                
            }catch (WTException e){
            	propagationLogger.error(e.getMessage(), e);
            }
    }
		
		return listFilteredPendingEffs;
	}


	/**
	 * The first failing rule wins and logs why: not a valid target, traceable with
	 * stop-at-traceable, master marked as stop, or admin-locked without a context. A null version
	 * is never a candidate; the version must be an EffManagedVersion for the cast.
	 */
	private boolean isCandidateForPropagation(Versioned refVersion, Mastered refMaster, EffAssignment originalEffAssignment) throws WTException {
				
		boolean isCandidate = false;
		final Versioned version = (Versioned) refVersion;
		
		if(version != null) {
			if(!EffHelper.isValidEffTarget((EffManagedVersion)version)){
				if (propagationLogger.isEnabledFor(Level.WARN)) {
		            propagationLogger.warn("The following part is marked to not receive effectivity through propagation: " + LogHelper.getLogIdentifier(version));
		         }
			}
			else if( isTraceable(version) && originalEffAssignment.isStopAtTraceable()){
			  if ( propagationLogger.isEnabledFor(Level.WARN)){
			      propagationLogger.warn("The following part will not receive effectivity assignment because it is a traceable part and stop at traceable is true: " + LogHelper.getLogIdentifier(version));
			   }
			}
			else if ( isEFfPropagationStop(refMaster)){
				  if ( propagationLogger.isEnabledFor(Level.WARN)) {
				      propagationLogger.warn("The following part will not receive effectivity assignment because it is marked as an effectivity propagation stoppage part: " + LogHelper.getLogIdentifier(version));
				  }
				}
			else if (EffHelper.isReferenceNull(originalEffAssignment.getEffContextReference()) && isAdminLocked(version)) {
		   		 if ( propagationLogger.isEnabledFor(Level.WARN)) {
				      propagationLogger.warn("The following part will not receive effectivity assignment because it is administratively locked and the effectivity's context object is not set: " + LogHelper.getLogIdentifier(version));
				  }
			}
			else{
				  isCandidate = true;
			}
		}
		return isCandidate;
 }
	
	/**
	 * Reads the default trace code from the version, or from its master when only that is serial
	 * numbered; no code means untraced, and any code other than UNTRACED counts as traceable.
	 */
	private boolean isTraceable(final Versioned target) {
		TraceCode tc = null;
		if (target instanceof SerialNumbered) {
			tc = ((SerialNumbered)target).getDefaultTraceCode();
		}
		else if (target.getMaster() instanceof SerialNumbered) {
			tc = ((SerialNumbered)target.getMaster()).getDefaultTraceCode();
		}
                
		if(tc == null)
		{
			return false;
		}
		else
		{
			return !TraceCode.UNTRACED.equals(tc);
		}
		
	}
	
	/**
	 * Only part masters carry the stop flag; other masters never stop propagation here.
	 */
	private boolean isEFfPropagationStop(final Mastered targetMaster) {
		final WTPartMaster partMaster = (targetMaster instanceof WTPartMaster)? (WTPartMaster)targetMaster: null;
		return partMaster != null && partMaster.isEffPropagationStop();
	}
	
	/**
	 * Sets every record processed, warning about ones already processed, and saves them in a
	 * single call; failures become runtime exceptions.
	 */
	private void markPendingEffectivitiesAsApplied(final List <PendingEff> listPendingEffs) {
        assert listPendingEffs != null;
        if (!listPendingEffs.isEmpty()) {
            if (propagationLogger.isDebugEnabled()) {
                propagationLogger.debug("Marking pending effectivity statements as applied.");
            }
            try {
                for (Iterator iter = listPendingEffs.iterator(); iter.hasNext();) {
                    final PendingEff pendingEff = (PendingEff)iter.next();
                    if (propagationLogger.isEnabledFor(Level.WARN) && pendingEff.isProcessed()) {
                        propagationLogger.warn("Marking a pending effectivity statement as applied which was already applied; statement may have been processed more than once: " + LogHelper.getLogIdentifier(pendingEff));
                    }
                    pendingEff.setProcessed(true);
                }
                WTHashSet setPendingEffs = new WTHashSet(listPendingEffs.size(), 1);
                setPendingEffs.addAll(listPendingEffs);
                PersistenceHelper.manager.save(setPendingEffs);
            }
            catch (WTException e) {
                propagationLogger.error("Error occurred marking pending effectivity statements as applied: " + e.getMessage());
                throw new WTRuntimeException(e);
            }
            catch (WTPropertyVetoException e) {
                propagationLogger.error("Error occurred marking pending effectivity statements as applied: " + e.getMessage());
                throw new WTRuntimeException(e);
            }
        }
    }
	
	/**
     * @param collection a collection of "appending" groups.
     * @return the groups, with all groups sharing the same target, context and type combined into a single group.
     */
	static Collection<EffGroup> combineAppendingGroups(final Collection<EffGroup> collection) {
		final Map<PropagationCache.GroupKey, List<EffGroup>> collectionMap = new HashMap<PropagationCache.GroupKey, List<EffGroup>> ();
        for (Iterator collectionIter = collection.iterator(); collectionIter.hasNext();) {
            final EffGroup groupCurr = (EffGroup)collectionIter.next();
            final PropagationCache.GroupKey key = new PropagationCache.GroupKey(
                groupCurr.getTargetReference(),
                groupCurr.getEffContextReference(),
                groupCurr.getType());
            List<EffGroup> listGroups = collectionMap.get(key);
            if (listGroups == null) {
                listGroups = new ArrayList<EffGroup>(4);
                collectionMap.put(key, listGroups);
            }
            assert listGroups != null;
            listGroups.add(groupCurr);
        }
        final Collection<EffGroup> collectionResult = new ArrayList<EffGroup>(collection.size());
        for (final Iterator iter = collectionMap.entrySet().iterator(); iter.hasNext();) {
            final Map.Entry entry = (Map.Entry)iter.next();

            if (((List)entry.getValue()).size() > 1) {
                collectionResult.add(getCombinedEffGroup((List)entry.getValue()));
            }
            else {
                collectionResult.add((EffGroup)((List)entry.getValue()).get(0));
            }
        }
        return collectionResult;
	}
	/**
     * @param listCombine a list of "appending" groups that are all being appending to the same target Change Record.
     * @return a single eff group that represents a single/combined a group consisting of the contents of all of the eff groups passed in.
     */
	static EffGroup getCombinedEffGroup(final List<EffGroup> listCombine) {
        EffGroup groupResult = null;
        try {
            assert listCombine != null;
            assert !listCombine.isEmpty();
            groupResult = listCombine.get(0);

            final Class classFormat = groupResult.getEffRange();
            if (propagationLogger.isDebugEnabled()) {
                propagationLogger.debug("Combining " + String.valueOf(listCombine.size()) + " groups, all of which are being appended to target: " + groupResult.getTargetReference().toString());
            }
            final EffRange[][] arrayOfEffRanges = new EffRange[listCombine.size()][];
            int i = 0;
            for (final Iterator iter = listCombine.iterator(); iter.hasNext(); i++) {
                final EffGroup groupCurr = (EffGroup)iter.next();
                // All groups being merged are expected to share one range format, since every
                // range is parsed with the first group's format class.
                assert classFormat.equals(groupCurr.getEffRange());
                arrayOfEffRanges[i] = EffGroupAssistant.rangeToEffRanges(classFormat, groupCurr.getRange());
                if (propagationLogger.isDebugEnabled()) {
                    propagationLogger.debug("Group at index " + String.valueOf(i) + " was split into " + String.valueOf(arrayOfEffRanges[i].length) + " range objects.");
                }
            }
            int nTotalRanges = 0;
            for(int x = 0; x < arrayOfEffRanges.length; x++) {
                nTotalRanges += arrayOfEffRanges[x].length;
            }
            int nIndex = 0;
            final EffRange[] arrayOfRanges = new EffRange[nTotalRanges];
            for(int x = 0; x < arrayOfEffRanges.length; x++) {
                for(int y = 0; y < arrayOfEffRanges[x].length; y++){
                    arrayOfRanges[nIndex] = arrayOfEffRanges[x][y];
                    if (propagationLogger.isDebugEnabled()) {
                        final StringBuilder builderDescription = new StringBuilder();
                        builderDescription
                            .append("Range \"")
                            .append(arrayOfRanges[nIndex].getStart().toString().trim());
                        if (!arrayOfRanges[nIndex].getStart().equals(arrayOfRanges[nIndex].getEnd())) {
                            builderDescription
                                .append(EffGroupAssistant.getDash())
                                .append(
                                    arrayOfRanges[nIndex].getEnd() ==
                                        null ? "<null>"
                                            : arrayOfRanges[nIndex].getEnd().toString().trim());
                        }
                        builderDescription.append("\" is being combined.");
                        propagationLogger.debug(builderDescription.toString());
                    }
                    nIndex++;
                }
            }
            groupResult.setRange(
                EffGroupAssistant.effRangesToRange(
                    RangeFormatAssistant.sortAndTruncateRanges(
                        RangeFormatAssistant.constructEffState(groupResult), arrayOfRanges)));

            if (propagationLogger.isDebugEnabled()) {
                propagationLogger.debug("Combined " + String.valueOf(nTotalRanges) + " range objects into combined range of " + groupResult.getRange() + ".");
            }
        }
        catch (WTException e) {
            propagationLogger.error("Error combining appending groups: " + e.getMessage());
            throw new WTRuntimeException(e);
        }
        catch (WTPropertyVetoException e) {
            propagationLogger.error("Error combining appending groups: " + e.getMessage());
            throw new WTRuntimeException(e);
        }
        return groupResult;
    }
	
	/**
	 * A lockable object counts as locked only under a product design package lock; a federatable
	 * one counts as locked when not held in the local repository. A failed federation lookup is
	 * logged and treated as not locked.
	 */
	private boolean isAdminLocked(final Object target) {
        if (target instanceof AdministrativelyLockable) {
            return AdministrativeLockType.PRODUCT_DESIGN_PACKAGE.equals(AdministrativeLockHelper.getAdministrativeLock((AdministrativelyLockable)target));
        }
        else if (target instanceof Federatable) {
		    try {
		        return !FederatableServerHelper.isLocalRepository(((Federatable)target).getFederatableInfo().getUfid());
		    }
		    catch (UfidException e) {
		        propagationLogger.error(e.getMessage(), e);
		    }
        }
		return false;
	}
	
	/**
	 * Builds a dependency request one level deep within the PDMLink scope, with all dependency
	 * tracing, links retrieved, unresolved masters allowed and the children check off.
	 */
	private DependencyHelper invokePartRequest(final WTList listParts, final  NavigationCriteria criteria) {
		PartRequest request = new PartRequest(
				listParts,
				criteria,
				DTRequest.Scope.PDMLINK,
				1,
				DTRequest.DependencyTracing.ALL);
		request.setChildrenCheckEnabled(false);
        request.setUnresolvedMasterEnabled(true);
        request.setRetrieveLinks(true);
	    return new DependencyHelper(request);
	}
	
	/**
     * @param formClass the class that defines the effectivity format, such as {@link wt.eff.form.DateEffForm} or {@link wt.eff.form.SerialEffForm}.
     * @return the equivalent effectivity type for the specified format class, which must be one of the supported effectivity formats.
     * @throw WTRuntimeException if an effectivity type object cannot be obtained for the specified format class (or if an invalid one is specified, such as EffForm.class).
     */
    protected EffType getEffTypeForForm(final Class<? extends EffForm> formClass) {
        if (SerialEffForm.class.equals(formClass)) {
            return EffType.SERIAL_NUMBER;
        }
        else if (LotEffForm.class.equals(formClass)) {
            return EffType.LOT_NUMBER;
        }
        else if (DateEffForm.class.equals(formClass)) {
            return EffType.DATE;
        }
        else if (BlockEffForm.class.equals(formClass)) {
            return EffType.BLOCK;
        }
        else if (MSNEffForm.class.equals(formClass)) {
            return EffType.MANUFACTURING_SEQUENCE_NUMBER;
        }
        throw new WTRuntimeException("Unable to obtain EffType for class: " + formClass.getName());
    }
    
	/**
	 * Returns the cached current group matching the target, context and effectivity class, or null
	 * when none is loaded.
	 */
	private EffGroup getEffGroupForAssignment(final EffAssignment effAssignment) {
		assert effAssignment != null;
		final EffGroup effGroup = cache.getCurrentEffGroup(effAssignment.getTargetReference(), effAssignment.getEffContextReference(), effAssignment.getEffClass());
		return effGroup;
	}
	
    /**
     * For each version of the target's master in the cache's order, keeps the first current group
     * that matches the assignment; versions without a match are left out, and a failure is logged
     * and returns the entries found so far.
     */
    private Map<VersionReference, EffGroup> getVersionGroupMap(final EffAssignment effAssignment) {
        assert effAssignment != null;
        assert Versioned.class.isAssignableFrom(effAssignment.getTargetReference().getReferencedClass());
        final Map<VersionReference, EffGroup> versionGroupMap = new HashMap<VersionReference, EffGroup>();
        try {
	            final List<VersionReference> listTargetVersionRefs = cache.getOrderedVersionReferences((VersionReference)effAssignment.getTargetReference());
	            assert listTargetVersionRefs != null;
	            for(final VersionReference refVersion: listTargetVersionRefs) {
	                final Set<EffGroup> listGroups = cache.getCurrentEffGroups(refVersion);
	                if (listGroups != null) {
	                    for(final EffGroup effGroup: listGroups) {
	                        if (isGroupForAssignment(effGroup, effAssignment)) {
	                            versionGroupMap.put(refVersion, effGroup);
	                            break;
	                        }
	                    }
	                }
	            }
        }
	        catch(WTRuntimeException wtre) {
	            propagationLogger.error(wtre.getMessage(), wtre);
	        }
	        catch(WTException wtre) {
	            propagationLogger.error(wtre.getMessage(), wtre);
	        }
	        return versionGroupMap;
    	}
    
    /**
     * Matches on effectivity class; with a context set on the assignment the group must have the
     * same context, and without one the group must have none either.
     */
    private boolean isGroupForAssignment(EffGroup effGroup, EffAssignment effAssignment) {
        assert effGroup != null;
        assert effAssignment != null;
        final Class classContextObject = effAssignment.getEffContextReference() != null ? 
            effAssignment.getEffContextReference().getReferencedClass() : null;
        return effAssignment.getEffClass().equals(effGroup.getType()) && 
            (!EffHelper.isReferenceNull(effAssignment.getEffContextReference()) ? 
                effAssignment.getEffContextReference().equals(effGroup.getEffContextReference()) :
                    EffHelper.isReferenceNull(effGroup.getEffContextReference()));
    }
    
    /**
     * Returns true at once for a direct self-use without recording the link; otherwise walks up
     * the recorded chain and records this link for the part. Example: with A uses B, B uses C and
     * C uses A, the walk from C passes B and reaches A. Each part keeps only its latest recorded
     * link.
     */
    protected boolean isRecursiveStructure(WTKeyedMap chainedUsagesMap,WTPart part, WTPartUsageLink link) {
		boolean isRecursive = false;
		WTPart parent = (WTPart) link.getRoleAObject();
		if(parent.equals(part))
			return true;
		while(chainedUsagesMap.get(parent)!= null){
			parent = (WTPart) ((WTPartUsageLink)chainedUsagesMap.get(parent)).getRoleAObject();
			if(parent.equals(part))
			{
				isRecursive = true;
				break;
			}
		}
		chainedUsagesMap.put(part, link);
		return isRecursive;
	}
    
    /**
     * Changes the chunk size for every handler, including ones already running.
     */
    public static void set_eff_chunk_size(int i){
		EFF_CHUNK_SIZE = i;
	}
	
    public static void set_collector_seed_limit(int i){
		EFF_COLLECTOR_SEEDOBJECTS_LIMIT = i;
	}
	
    /**
     * Caps the recursive batch at 2000: a chunk size of 10000 gives 2000, while 500 gives 500.
     */
    public static int getBatchSizeForRecursivePropagation(){
		 if (EFF_CHUNK_SIZE >= 2000) {
			 return 2000;
		 }
		 else{
			 return EFF_CHUNK_SIZE;
		 }
			
	}
   
	
}
