package wt.build;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedMap;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.occurrence.OccurrenceableLink;
import wt.occurrence.UsesOccurrence;
import wt.occurrence.UsesOccurrenceContext;
import wt.part.PartUsesOccurrence;
import wt.part.WTPartHelper;
import wt.services.StandardManager;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTStringUtilities;
import wt.vc.config.ConfigSpec;

public class StandardBuildService extends StandardManager implements BuildService, Serializable { 

    private static final String RESOURCE = "wt.build.buildResource";
    private static final String CLASSNAME = StandardBuildService.class.getName();
    public static final String KEY_ID_SEPARATOR = "&&";

    public static final String ITERATION_ON_BRANCH_CHECKEDOUT = 
                                          "StandardBuildService.IterationOnBranchCheckedOut"; 
                                           
    /**
     * These caches live in the current MethodContext, not in fields of this service, so they are
     * scoped to that context and the lookups below depend on them having been filled first.
     */
    private static final String BUILTCACHE = "StandardBuildService.BuiltCache";  // a key into the method context
    private static final String BUILTLINKSCACHE = "StandardBuildService.BuiltLinksCache";  //  "
    private static final String BUILTLINKSCACHE_PARENT2CHILD = "StandardBuildService.BuiltLinksCacheParent2Child";  //  "

    private static final String OTHERBUILDABLELINKSCACHE = "StandardBuildService.OtherBuildableLinksCache";
    private static final String OTHERNONBUILDABLELINKSCACHE = "StandardBuildService.OtherNonBuildableLinksCache";
    private static final String OTHERBUILDABLEOCCSCACHE = "StandardBuildService.OtherBuildableOccsCache"; // cache of buildable occs under individual links 
    private static final String OTHERNONBUILDABLEOCCSCACHE = "StandardBuildService.OtherNonBuildableOccsCache";

    private static final String OCCNAMESSCACHE = "StandardBuildService.OccNamesCache";
    
    private static final String OCCURRENCESTOSAVE = "StandardBuildService.OccurrencesToSave";   // cache for method contexts 
    

    private static final String USESOCCURRENCESDATA = "StandardBuildService.UsesOccurrencesData";   // cache for method contexts    

    private static final EPMLogger logger = EPMLogger.getLogger( StandardBuildService.class );
    
    /**
     * Get the class name of this implementation.
     *
     * @return the className of this implementation
    **/
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Constructs a new <code>StandardBuildService</code> object and initializes
     * it.
     *
     * @return the new <code>StandardBuildService</code> object
     * @exception WTException
    **/
    public static StandardBuildService newStandardBuildService() throws WTException {
        // initialize runs before the instance is returned, so callers get a service that is ready
        // to use.
        StandardBuildService instance = new StandardBuildService();
        instance.initialize();
        return instance;
    }

    /**
     * Get the collection of <code>BuildTarget</code> objects that <code>source</code>
     * references.
     *
     * @param source the build source
     * @return a <code>QueryResult</code> of <code>BuildTarget</code> objects
     * @exception WTException
     * @exception NoRulesToBuildException
    **/
    public QueryResult buildTargetsForSource(BuildSource source) throws WTException, NoRulesToBuildException {
        // Only this one-argument overload rejects a null source; the overload taking a ConfigSpec
        // passes it on unchecked.
        if (source == null)
        {
            Object args[] = new Object[]{"source"};
            throw new WTException(RESOURCE, "0", args);
        }
        return buildTargetsForSource(source, null);
    }

    /**
     * Get the collection of <code>BuildTarget</code> objects that <code>source</code>
     * references.
     *
     * @param source the build source
     * @param configSpec reference to the configuration specification
     * @return a <code>QueryResult</code> of <code>BuildTarget</code> objects
     * @exception WTException
     * @exception NoRulesToBuildException
    **/
    public QueryResult buildTargetsForSource(BuildSource source, ConfigSpec configSpec) throws
                                                                                WTException,
                                                                                NoRulesToBuildException {
        // The single source is wrapped in a one-element array so both overloads share the
        // array-based build path.
        return buildTargetsForSource(new BuildSource[] {source}, configSpec);
    }

    /**
     * Build <code>target</code>.
     *
     * @param target the build target
     * @return the <code>BuildTarget</code> object
     * @exception WTException
    **/
    public BuildTarget buildTarget(BuildTarget target) throws WTException, NoRulesToBuildException {
        if (target == null)
        {
            Object args[] = new Object[]{"target"};
            throw new WTException(RESOURCE, "0", args);
        }
        return buildTarget(target, null);
    }

    /**
     * Build <code>target</code>.
     *
     * @param target the build target
     * @param configSpec reference to the configuration specification
     * @return the <code>BuildTarget</code> object
     * @exception WTException
    **/
    public BuildTarget buildTarget(BuildTarget target, ConfigSpec configSpec) throws
                                                                              WTException,
                                                                              NoRulesToBuildException {
        // The single target is wrapped in a one-element array and only the first element of the
        // result is returned.
        return (BuildTarget)buildTarget( new BuildTarget[] { target }, configSpec).nextElement();
    }

    /**
     * Create and return a reference to a new <code>BuildableLink</code> object.
     *
     * @param linkClass the persistent class of the <code>BuildableLink</code>
     * @param buildTarget the <code>roleA</code> object for the new <code>BuildableLink
     *   </code>; cannot be <code>null</code>
     * @param buildableObject the <code>roleB</code> object for the new <code>BuildableLink
     *   </code>; cannot be <code>null</code>
     * @param buildReference an identification of the source of the new <code>
     *   BuildableLink</code>; cannot be <code>null</code>
     * @return reference to a <code>BuildableLink</code> object
     * @exception WTException
    **/
    public BuildableLink newBuildableLink(Class linkClass, BuildTarget buildTarget,
	    Persistable buildableObject, BuildReference buildReference) throws WTException {
        // The arguments are checked in order and only the first null one is reported, by name,
        // with message key "0".
        if ( linkClass == null ) {
            Object args[] = new Object[]{ "linkClass" };
            throw new WTException(RESOURCE, "0", args);
        } else if ( buildTarget == null ) {
            Object args[] = new Object[]{ "buildTargetRoleObject" };
            throw new WTException(RESOURCE, "0", args);
        } else if ( buildableObject == null ) {
            Object args[] = new Object[]{ "persistableRoleObject" };
            throw new WTException(RESOURCE, "0", args);
        } else if ( buildReference == null ) {
            Object args[] = new Object[]{ "buildReference" };
            throw new WTException(RESOURCE, "0", args);
        } 
        BuildableLink bl = null;
        
        if (bl == null || (bl != null && !linkClass.getName().equals(bl.getConceptualClassname()))) {
            java.lang.reflect.Method m;
            LinkInfo li = WTIntrospector.getLinkInfo(linkClass);

            Class[] paramTypes = { li.getRoleA().getValidClass(), li.getRoleB().getValidClass() };
            Object[] paramValues = { buildTarget, buildableObject };

            // the link class is expected to have a static factory named "new" + its simple name
            try {
                // Reflection looks up a static factory named "new" plus the simple class name,
                // taking the role A and role B valid classes; for a link class a.b.FooLink that is
                // newFooLink(RoleA, RoleB). A link class without that exact signature fails here
                // with a wrapped NoSuchMethodException.
                m = linkClass.getMethod("new" + WTStringUtilities.tail(linkClass.getName(), '.'),
                        paramTypes);
            } catch (NoSuchMethodException nsme) {
                throw new WTException(nsme);
            } catch (java.lang.SecurityException se) {
                throw new WTException(se);
            }

            try {
                // The factory is static, so it is invoked with a null target; any failure inside
                // it comes back wrapped as a WTException around the InvocationTargetException.
                bl = (BuildableLink) m.invoke(null, paramValues);
            } catch (IllegalAccessException iae) {
                throw new WTException(iae);
            } catch (IllegalArgumentException iae) {
                 throw new WTException(iae);
            } catch (java.lang.reflect.InvocationTargetException ite) {
                throw new WTException(ite);
            }

            try {
            	bl.setSourceIdentification(buildReference);
            	
            	//reference the stock defined Uses link type, if there is one.
            	TypeDefinitionReference tdr = WTPartHelper.service.getValidUsageLinkType((BuildTarget)buildTarget);
            	if (tdr!= null){
            		((Typed)bl).setTypeDefinitionReference(tdr);
            	}
            } catch (wt.util.WTPropertyVetoException pve) {
                throw new WTException(pve);
            } 
        } 
        return bl;
  
    } 
    
    /**
     * Create and return a reference to a new <code>BuildableLink</code> object.
     *
     * @param linkClass the persistent class of the <code>BuildableLink</code>
     * @param buildTarget the <code>roleA</code> object for the new <code>BuildableLink
     *   </code>; cannot be <code>null</code>
     * @param buildableObject the <code>roleB</code> object for the new <code>BuildableLink
     *   </code>; cannot be <code>null</code>
     * @param buildReference an identification of the source of the new <code>
     *   BuildableLink</code>; cannot be <code>null</code>
     * @param fromCreateUses not used by this implementation
     * @return reference to a <code>BuildableLink</code> object
     * @exception WTException
    **/
    public BuildableLink newBuildableLink(Class linkClass, BuildTarget buildTarget,
	    Persistable buildableObject, BuildReference buildReference, boolean fromCreateUses) throws WTException {
        // Same checks and same link construction as the four-argument overload; fromCreateUses
        // does not change the result.
        if ( linkClass == null ) {
            Object args[] = new Object[]{ "linkClass" };
            throw new WTException(RESOURCE, "0", args);
        } else if ( buildTarget == null ) {
            Object args[] = new Object[]{ "buildTargetRoleObject" };
            throw new WTException(RESOURCE, "0", args);
        } else if ( buildableObject == null ) {
            Object args[] = new Object[]{ "persistableRoleObject" };
            throw new WTException(RESOURCE, "0", args);
        } else if ( buildReference == null ) {
            Object args[] = new Object[]{ "buildReference" };
            throw new WTException(RESOURCE, "0", args);
        } 
        BuildableLink bl = null;
        
        if (bl == null || (bl != null && !linkClass.getName().equals(bl.getConceptualClassname()))) {
            java.lang.reflect.Method m;
            LinkInfo li = WTIntrospector.getLinkInfo(linkClass);

            Class[] paramTypes = { li.getRoleA().getValidClass(), li.getRoleB().getValidClass() };
            Object[] paramValues = { buildTarget, buildableObject };

            // the link class is expected to have a static factory named "new" + its simple name
            try {
                m = linkClass.getMethod("new" + WTStringUtilities.tail(linkClass.getName(), '.'),
                        paramTypes);
            } catch (NoSuchMethodException nsme) {
                throw new WTException(nsme);
            } catch (java.lang.SecurityException se) {
                throw new WTException(se);
            }

            try {
                bl = (BuildableLink) m.invoke(null, paramValues);
            } catch (IllegalAccessException iae) {
                throw new WTException(iae);
            } catch (IllegalArgumentException iae) {
                 throw new WTException(iae);
            } catch (java.lang.reflect.InvocationTargetException ite) {
                throw new WTException(ite);
            }

            try {
            	bl.setSourceIdentification(buildReference);
            	
            	//reference the stock defined Uses link type, if there is one.
            	TypeDefinitionReference tdr = WTPartHelper.service.getValidUsageLinkType((BuildTarget)buildTarget);
            	if (tdr!= null){
            		((Typed)bl).setTypeDefinitionReference(tdr);
            	}
            } catch (wt.util.WTPropertyVetoException pve) {
                throw new WTException(pve);
            } 
        } 
        return bl;
  
    } 
    
    /**
     * Convert source objects to target objects.
     *
     * @param sources the build sources
     * @param linkClass the class of the link.
     * @return the build targets
     * @exception WTException
     */
    public QueryResult getTargetsForSources(QueryResult sources, Class linkClass) throws WTException {
        // The delegate that maps sources to targets is chosen by linkClass, so different link
        // classes may convert sources differently.
        return new BuildDelegateFactory().getTargetsForSourcesDelegate(linkClass).getTargetsForSources(sources, linkClass);
    }
    
    /**
     * Sets the built-by-application flag on the object's source identification, which is what the
     * built quantity and count methods filter on.
     */
    public void markAsNeeded(BuildableObject buildableObject) throws WTException {
        buildableObject.getSourceIdentification().setBuiltByApplication(true);
    }
    
   
   /**
     * Get the candidate occurrences eligible for building under <code>link</code>. 
     * This method will return a filtered collection of those 
     * occurrences that have not been built.
     *
     * @param link the <code>OccurrenceableLink</code> from which
     *   the collection is derived; cannot be <code>null</code>
     * @return a <code>QueryResult</code> of <code>BuildableOccurrence</code> objects
     * @exception WTException
    **/
    public QueryResult getCandidateOccurrences(OccurrenceableLink link) throws WTException  {
        if (logger.isTraceEnabled())
            logger.trace("Entering getCandidateOccurrences with link = " + link);
        // The result is built fresh on every call, so it is empty whenever the link is not
        // persistent or has no cache entry.
        wt.fc.ObjectVector candidateOccurrences = new  wt.fc.ObjectVector();

        if ( wt.fc.PersistenceHelper.isPersistent(link)) {
            Long linkId = new Long( wt.fc.PersistenceHelper.getObjectIdentifier(link).getId());
            // The cache map must already be in the current MethodContext under this key, because
            // the result of get is dereferenced without a check. Entries are keyed by the link's
            // object id as a Long.
            HashMap candidateOccsCache = (HashMap)MethodContext.getContext().get(OTHERBUILDABLEOCCSCACHE);
            Object obj = candidateOccsCache.get(linkId);
            if ( obj != null ) {
                ObjectVectorIfc ov =  (ObjectVectorIfc)obj;
                Iterator i = ov.getVector().listIterator(); 
                while ( i.hasNext() ){
                    BuildableOccurrence bo = (BuildableOccurrence)i.next();
                    // Occurrences already marked as built are dropped on every call, so the
                    // candidate set shrinks as building proceeds while the cached vector itself
                    // stays unchanged.
                    if ( !BuildHelper.isMarkedAsBuilt(bo) ) {
                        candidateOccurrences.addElement(bo);
                    }
                }
            }
        }
        if (logger.isTraceEnabled())
            logger.trace("Leaving getCandidateOccurrences with candidateOccurrences " + candidateOccurrences.getVector());
        return new QueryResult(candidateOccurrences);

    }

    /**
     * Get the total quantity of candiate occurrences still to be built.
     *
     * @param link the <code>OccurrenceableLink</code> from which the occurrences 
     *      are derived; cannot be <code>null</code>
     * @return the total quantity of candiate occurrences
     * @exception WTException
    **/
    public double getToBeBuiltQuantity(OccurrenceableLink link) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering getToBeBuiltQuantity with link = " + link);
	    double qty = 0.0;
        QueryResult candidateOccurrencesQR = getCandidateOccurrences(link);
        while (candidateOccurrencesQR.hasMoreElements())
        {
            BuildableOccurrence bo = (BuildableOccurrence)candidateOccurrencesQR.nextElement();
            // Part occurrences contribute their quantity amount and any other occurrence counts as
            // 1. For example, part occurrences of 2.5 and 1.0 plus one other occurrence give 4.5.
            if ( bo instanceof PartUsesOccurrence ){
                qty += ((PartUsesOccurrence)bo).getQuantity().getAmount();
            } else {
		        qty += 1.0;
            }
        }
        if (logger.isTraceEnabled())
            logger.trace("Leaving getToBeBuiltQuantity with qty " + qty);
	return qty;
    }

    /**
     * Get the set of <code>BuildableOccurrence</code> objects per <code>link</code>  
     * that are marked as non-buildable.
     *
     * @param link the <code>OccurrenceableLink</code> from which the
     *   set of <code>BuildableOccurrence</code> objects is derived; cannot be <code>null</code>
     * @return a <code>WTCollection</code> of non-buildable <code>Persistable</code> objects
     *      cannot return <code>null</code>
     * @exception WTException
    **/
    public WTCollection getNonBuildableOccurrences(OccurrenceableLink link) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering getNonBuildableOccurrences with link = " + link);
        WTCollection occurrences = null;
        if ( wt.fc.PersistenceHelper.isPersistent(link)) {
            Long linkId = new Long( wt.fc.PersistenceHelper.getObjectIdentifier(link).getId());
            // This lookup also requires the non-buildable cache map in the MethodContext. A link
            // that is not persistent has no id, so it always yields an empty set.
            occurrences = (WTCollection)((HashMap)MethodContext.getContext().get(OTHERNONBUILDABLEOCCSCACHE)).get(linkId);
        }
        if (logger.isTraceEnabled())
            logger.trace("Leaving getNonBuildableOccurrences with occurrences " + occurrences);
	// A new set is returned in both branches, so callers may add to or remove from it without
	// altering the cached collection.
	return occurrences == null ? new WTHashSet() : new WTHashSet(occurrences);
    }

    /**
     * Get the total quantity of quantitatively based non-buildable occurrences.
     *
     * @param link the <code>OccurrenceableLink</code> from which the occurrences
     *      are derived; cannot be <code>null</code>
     * @return the total quantity of quantitatively based non-buildable occurrences
     * @exception WTException
    **/
    public double getNonBuildableQuantity(OccurrenceableLink link) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering getNonBuildableQuantity with link = " + link);
	double qty = 0.0;

        // Uses the copy from getNonBuildableOccurrences, so a link that is not persistent sums to
        // 0.0.
        Iterator iterator = getNonBuildableOccurrences(link).persistableIterator();
        while (iterator.hasNext()) {
            BuildableOccurrence bo = (BuildableOccurrence)iterator.next();
            if ( bo instanceof PartUsesOccurrence ) {
                qty += ((PartUsesOccurrence)bo).getQuantity().getAmount();
            } else {
                qty += 1.0;
            }
        }
        if (logger.isTraceEnabled())
            logger.trace("Leaving getNonBuildableQuantity with qty = " + qty);
	return qty;
    }
    
    
      /**
     * Get the total number of non-buildable occurrences.
     *
     * @param link the <code>OccurrenceableLink</code> from which the occurrences
     *      are derived; cannot be <code>null</code>
     * @return the total number of non-buildable occurrences
     * @exception WTException
    **/
    public long getNonBuiltOccurrenceCount(OccurrenceableLink link) throws WTException {
      if (logger.isTraceEnabled())
             logger.trace("Entering getNonBuiltOccurrenceCount with link = " + link);
	WTCollection nonBuiltOccs = getNonBuildableOccurrences(link);
    if (logger.isTraceEnabled())
              logger.trace("Leaving getNonBuiltOccurrenceCount with " +nonBuiltOccs.size());
    	
	// This is a count of distinct non-buildable occurrences, not their summed quantity;
	// getNonBuildableQuantity gives the quantity.
	return nonBuiltOccs.size();
    }    
        
    /**
     * Get the occurrence objects per <code>link</code> that have been marked as
     * built by the application. 
     *
     * @param link the <code>OccurrenceableLink</code> from which 
     * the built occurrences are derived; cannot be <code>null</code>
     * @return a <code>WTCollection</code> of <code>Occurrence</code> objects
     * @exception WTException
    **/
    public WTCollection getBuiltOccurrences(OccurrenceableLink link) throws WTException {
      	if (logger.isTraceEnabled())
             logger.trace("Entering getBuiltOccurrences with link = " + link);
	
	
        // A hash set is used, so an occurrence reached more than once from the built cache is
        // counted once.
        WTHashSet builtOccs = new WTHashSet();
        // The link's role A object must be a UsesOccurrenceContext. Built occurrences are cached
        // per target, so this narrows them down to the ones that hang under this one link.
        QueryResult buItems = getBuiltOccurrences((UsesOccurrenceContext)link.getRoleAObject());
        while ( buItems.hasMoreElements() ) {
            UsesOccurrence uo = (UsesOccurrence)buItems.nextElement();
            if (logger.isDebugEnabled())
            	logger.debug("uo =  "+uo +" link = "+uo.getLink());
            // An occurrence with no link can belong to no link, so it is skipped before either
            // comparison.
            if ( uo.getLink() == null ) {
                continue;
            }
            // Persistent occurrences are matched by persistent identity through isEquivalent;
            // unsaved ones cannot be, so they fall back to equals on the link.
            if ( wt.fc.PersistenceHelper.isPersistent(uo)){
                if ( wt.fc.PersistenceHelper.isEquivalent(link, uo.getLink())) {
                    builtOccs.add(uo);
                }
            }else if ( uo.getLink().equals(link)) {
	            builtOccs.add(uo);
	         }

            
        }
	if (logger.isTraceEnabled())
          logger.trace("Leaving  getBuiltOccurrences with " +builtOccs);
    	
	return builtOccs;
    }
    
    /**
     * Get the total quantity of occurrences that have been marked as
     * built by the application.
     *
     * @param link the <code>OccurrenceableLink</code> from which 
     * the built occurrences are derived; cannot be <code>null</code>
     * @return the total quantity of built quantitatively based occurrences
     * @exception WTException
    **/
    public double getBuiltQuantity(OccurrenceableLink link) throws WTException {
       	if (logger.isTraceEnabled())
             logger.trace("Entering getBuiltQuantity with link = " + link);
	
	
	double qty = 0.0;
        WTCollection builtOccurrences = getBuiltOccurrences(link);
	for (Iterator iterator = builtOccurrences.persistableIterator(); iterator.hasNext();) {
	    BuildableObject o = (BuildableObject)iterator.next();
	    // Only occurrences whose source identification carries the built-by-application flag count
	    // toward the quantity; markAsNeeded is what sets that flag. Quantities follow the same
	    // rule as the to-be-built total.
	    if (o.getSourceIdentification().isBuiltByApplication()) {
                if ( o instanceof PartUsesOccurrence ) {
                    qty += ((PartUsesOccurrence)o).getQuantity().getAmount();
                } else {
                    qty += 1.0;
                }
            }
	}
	if (logger.isTraceEnabled())
           logger.trace("Leaving  getBuiltQuantity with qty = " + qty);
    	
	return qty;
    }
    
    /**
     * Get the total number of buildable occurrences that have bee marked as
     * built by the application.
     *
     * @param link the <code>OccurrenceableLink</code> from which the occurrences
     *      are derived; cannot be <code>null</code>
     * @return the total number of built occurrences
     * @exception WTException
    **/
    public long getBuiltOccurrenceCount(OccurrenceableLink link) throws WTException {
      	if (logger.isTraceEnabled())
              logger.trace("Entering getBuiltOccurrenceCount with link = " + link);
	
	
        long count = 0;
        WTCollection builtOccurrences = getBuiltOccurrences(link);
	for (Iterator iterator = builtOccurrences.persistableIterator(); iterator.hasNext();) {
	    BuildableObject o = (BuildableObject)iterator.next();
	    // The count uses the same built-by-application filter as getBuiltQuantity, but every
	    // occurrence counts as 1 whatever its quantity.
	    if (o.getSourceIdentification().isBuiltByApplication()) {
                count++;
            }
	}
	if (logger.isTraceEnabled())
           logger.trace("Leaving  getBuiltOccurrenceCount with count = " + count);
    	
	return count;
    }
    

    /**
     * Get the <code>UsesOccurrence</code> objects cached as built for 
     * <code>buildTarget</code>.
     *
     * @param buildTarget the <code>UsesOccurrenceContext</code>
     * @return a <code>QueryResult</code> of <code>UsesOccurrence</code> objects
     * @exception WTException
    **/
    public QueryResult getBuiltOccurrences(UsesOccurrenceContext buildTarget) throws WTException {
        if (logger.isTraceEnabled())
               logger.trace("Entering getBuiltOccurrences with buildTarget = " + buildTarget);
        
        // The built cache map must be present in the current MethodContext. It is keyed by the
        // target's object id as a Long, so the target is expected to be persistent.
        HashMap builtCache = (HashMap)MethodContext.getContext().get(BUILTCACHE);
        Vector builtOccs = new Vector();     
        WTCollection occs = (WTCollection)builtCache.get(new Long( wt.fc.PersistenceHelper.getObjectIdentifier(buildTarget).getId()));

        // A target with no cache entry yields an empty result rather than null.
        if ( occs != null  ) {
            for ( Iterator i = occs.persistableIterator(); i.hasNext(); ){
                builtOccs.addElement((UsesOccurrence)i.next());
            }
        }     
        if (logger.isTraceEnabled())
              logger.trace("Leaving getBuiltOccurrences with result = " + builtOccs);
    
        
        return new QueryResult(new ObjectVector(builtOccs));

    }
    
    

    
    /**
     * Get the <code>BuildableOccurrence</code> object from under <code>link</code> that 
     * has been marked as built by the application.
     *
     * @param link the <code>OccurrenceableLink</code> that holds 
     * the <code>BuildableOccurrence</code> objects
     * @param sourceRef the <code>BuildReference</code> that is on 
     * the <code>BuildableOccurrence</code> object
     * @return the matching <code>BuildableOccurrence</code>, or <code>null</code> if none matches
     * @exception WTException
    **/
    public BuildableOccurrence getBuiltOccurrence(OccurrenceableLink link, 
                                                          BuildReference sourceRef) 
                                                     throws WTException {
        if (logger.isTraceEnabled())
             logger.trace("Entering getBuiltOccurrence with link = " + link + " buildReference = " + sourceRef);
        
        BuildableOccurrence builtOcc = null;
        
        Iterator e = getBuiltOccurrences(link).persistableIterator();
        while ( e.hasNext() ) {
            BuildableOccurrence bo = (BuildableOccurrence)e.next();
            // The first occurrence whose source identification equals sourceRef wins; null is
            // returned when none matches or when the link has no built occurrences.
            if ( bo.getSourceIdentification().equals(sourceRef)) {
                builtOcc =  bo;
                break;
            } 
        }
        if (logger.isTraceEnabled())
        	logger.trace("Leaving getBuiltOccurrence with builtOccurrence = " + builtOcc);

        return builtOcc;
    }

    /**
     * Builds the collection of build targets.
     *
     * @param targets the build targets.
     * @exception WTException
     * @return collection of results
     * @exception NoRulesToBuildException
     * @see WTValuedMap
    **/
    public WTValuedMap buildTarget(WTCollection targets, ConfigSpec spec) throws WTException, NoRulesToBuildException {
        // A null collection is rejected here before it reaches the build path.
        if (targets == null)
        {
            Object args[] = new Object[]{"targets"};
            throw new WTException(RESOURCE, "0", args);
        }
        return buildTarget(targets, new WTHashSet(), spec);
    }

}
