/*
 * Runs the server-side build service, which turns build sources into build targets by finding
 * build rules and handing them to per-type delegates obtained from BuildDelegateFactory. A build
 * request first resolves targets and rules through getTargetsToBuildForSources and
 * getRulesToBeBuiltForTargets. buildTarget then opens a transaction, fires PRE_BUILD and creates
 * new iterations where needed, and calls build. build loads the existing links and occurrences
 * into method-context caches, which the delegates read and update through the public cache methods
 * here, then saves the results and removes the caches. The "BuildableObjectKey" method-context
 * entry marks build writes, and several listeners registered at start-up skip their checks while
 * it is present.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.conflict.MessageServerHelper;
import wt.enterprise.Master;
import wt.enterprise.RevisionControlled;
import wt.epm.util.EPMContainerHelper;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.FolderHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.pom.Transaction;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessageCollection;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.epm.util.EPMHelper;
import wt.util.LocalizableMessage;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import java.util.Collection;
import java.util.Hashtable;
import wt.fc.ObjectIdentifier;
import wt.iba.value.IBAHolder;
import wt.introspection.ClassInfo;
import wt.pds.DatabaseInfoUtilities;
import wt.vc.Versioned;
import java.util.Enumeration;
import com.ptc.windchill.option.model.ChoiceMappableChoiceLink;
import wt.epm.workspaces.BaselineServiceUtility;
import wt.epm.workspaces.EPMWorkspaceManagerEvent;
import wt.events.KeyedEvent;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryKey;
import wt.fc.collections.WTList;
import wt.occurrence.OccurrenceEvent;
import wt.occurrence.UsesOccurrenceUserIBAs;
import wt.part.WTPartUsageLink;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.vc.VersionControlServiceEvent;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.epm.build.EPMBuildHistory;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTKeyedMap;
import wt.folder.CabinetBased;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.vc.views.View;
import java.util.HashSet;
import java.util.Random;
import wt.fc.BinaryLink;
import wt.occurrence.OccurrenceHelper;
import wt.query.OrderBy;
import java.rmi.RemoteException;
import wt.iba.value.service.IBAValueHelper;
import wt.option.ChoiceMappable;
import wt.session.SessionHelper;
import wt.vc.wip.WorkInProgressState;

/**
 * Holds no per-build state in instance fields: every cache accessor looks its table up in
 * MethodContext.getContext() under a fixed string key. The state therefore belongs to the current
 * method context, and the accessors return useful data only between the point where build creates
 * the tables and the point where it removes them.
 */
public class StandardBuildService extends StandardManager implements BuildService, Serializable { 

    /**
     * Bundle name used by the null-argument errors in the first group of methods; later methods
     * pass the same bundle name as a literal string, so both spellings refer to one bundle.
     */
    private static final String RESOURCE = "wt.build.buildResource";
    /**
     * Returned by getConceptualClassname, which is also passed as the identifier of every listener
     * adapter registered in performStartupProcess.
     */
    private static final String CLASSNAME = StandardBuildService.class.getName();
    /**
     * getKey joins its two hash codes with the same two characters, written there as a literal
     * rather than through this constant.
     */
    public static final String KEY_ID_SEPARATOR = "&&";

    /**
     * Same text as the literal method-context key under which getTargetsToBuildForSources places
     * the locked target iterations while pare-target delegates run; a finally block removes that
     * entry again.
     */
    public static final String ITERATION_ON_BRANCH_CHECKEDOUT = 
                                          "StandardBuildService.IterationOnBranchCheckedOut"; 
                                           
    /**
     * Key of a HashMap from a context object id (Long) to the WTCollection of tagged occurrences
     * that build loaded for that context; build and the other methods use the same text as a
     * literal rather than this constant.
     */
    private static final String BUILTCACHE = "StandardBuildService.BuiltCache";  // a key into the method context
    /**
     * Key of a Hashtable from getKey(parent id, build reference) to a WTHashSet of links that
     * already carried a built mark when build loaded them, or that were cached as built later.
     */
    private static final String BUILTLINKSCACHE = "StandardBuildService.BuiltLinksCache";  //  "
    /**
     * Key of a Hashtable whose keys are the parent object id followed directly by the child object
     * id, as one string, and whose values are WTHashSets of built links between that pair.
     */
    private static final String BUILTLINKSCACHE_PARENT2CHILD = "StandardBuildService.BuiltLinksCacheParent2Child";  //  "

    /**
     * Key of a Hashtable from the same parent-and-child string to an ObjectVector of unbuilt links
     * that the participation delegates did not exclude; getCandidateLinks and
     * getUnusedBuildableLinks read it.
     */
    private static final String OTHERBUILDABLELINKSCACHE = "StandardBuildService.OtherBuildableLinksCache";
    /**
     * Same shape as the table above, but it holds unbuilt links that the participation delegates
     * excluded from the build; getNonBuildableLinks reads it.
     */
    private static final String OTHERNONBUILDABLELINKSCACHE = "StandardBuildService.OtherNonBuildableLinksCache";
    /**
     * Key of a HashMap from a link object id (Long) to an ObjectVector of untagged buildable
     * occurrences that take part in the build; getCandidateOccurrences reads and filters it.
     */
    private static final String OTHERBUILDABLEOCCSCACHE = "StandardBuildService.OtherBuildableOccsCache"; // cache of buildable occs under individual links 
    /**
     * Key of a HashMap from a link object id to a WTHashSet, not an ObjectVector, of occurrences
     * excluded from the build; each reader casts the value to the type its table holds.
     */
    private static final String OTHERNONBUILDABLEOCCSCACHE = "StandardBuildService.OtherNonBuildableOccsCache";

    /**
     * Key of a HashMap from the context id followed by the occurrence name to the occurrence; the
     * save step at the end of build uses it to detect two occurrences claiming one name in a
     * context.
     */
    private static final String OCCNAMESSCACHE = "StandardBuildService.OccNamesCache";
    
    /**
     * Key of a WTKeyedHashMap from each occurrence to an Object[] holding the occurrence at index
     * 0 and its data collection at index 1, filled by saveUsesOccurrenceAndData and written out at
     * the end of build.
     */
    private static final String OCCURRENCESTOSAVE = "StandardBuildService.OccurrencesToSave";   // cache for method contexts 
    

    /**
     * Key of a WTKeyedMap from each occurrence to its data collection; build puts it only when
     * some target's structure is loaded, and saveUsesOccurrenceAndData replaces entries in it.
     */
    private static final String USESOCCURRENCESDATA = "StandardBuildService.UsesOccurrencesData";   // cache for method contexts    

    /**
     * Every trace and debug call below is guarded by the matching level check, so the string
     * concatenation in the messages runs only when that level is enabled.
     */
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
        // The null check sits here because the two-argument overload wraps source in a one-element
        // array without checking it, so a null would only surface later inside the collection
        // code.
        if (source == null)
        {
            Object args[] = new Object[]{"source"};
            throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, args);
        }
        // A null config spec travels all the way down to build, where it selects the delegate
        // build call that takes no config spec.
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
        // The array form turns the sources into a WTHashSet and passes them on as always-build
        // sources, with nothing in the build-if-not-built collection.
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
        // Same guard as for sources: the two-argument overload does not check target itself before
        // wrapping it.
        if (target == null)
        {
            Object args[] = new Object[]{"target"};
            throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, args);
        }
        // Passing null for the config spec leads build to call each delegate without a config
        // spec.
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
        // The array overload returns built targets in input order, so the first element is the
        // result for target: the iteration built on its branch when one was found, otherwise
        // target itself.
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
        // The checks run in parameter order, so only the first null argument is named in the
        // exception; for the two role objects the name in the message is a role name, not the
        // parameter name.
        if ( linkClass == null ) {
            Object args[] = new Object[]{ "linkClass" };
            throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, args);
        } else if ( buildTarget == null ) {
            Object args[] = new Object[]{ "buildTargetRoleObject" };
            throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, args);
        } else if ( buildableObject == null ) {
            Object args[] = new Object[]{ "persistableRoleObject" };
            throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, args);
        } else if ( buildReference == null ) {
            Object args[] = new Object[]{ "buildReference" };
            throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, args);
        } 
        BuildableLink bl = null;
        
        if (bl == null || (bl != null && !linkClass.getName().equals(bl.getConceptualClassname()))) {
            java.lang.reflect.Method m;
            // The factory is looked up by the classes declared for role A and role B in the link's
            // introspection info, not by the runtime classes of the arguments, so arguments that
            // are subclasses of the declared role classes still find the method.
            LinkInfo li = WTIntrospector.getLinkInfo(linkClass);

            Class[] paramTypes = { li.getRoleA().getValidClass(), li.getRoleB().getValidClass() };
            Object[] paramValues = { buildTarget, buildableObject };

            // the link class is expected to have a static factory named "new" + its simple name
            try {
                // For a link class named wt.x.SampleLink, tail after the last dot yields
                // SampleLink, so the public method searched for is newSampleLink(roleAClass,
                // roleBClass).
                m = linkClass.getMethod("new" + WTStringUtilities.tail(linkClass.getName(), '.'),
                        paramTypes);
            } catch (NoSuchMethodException nsme) {
                throw new WTException(nsme);
            } catch (java.lang.SecurityException se) {
                throw new WTException(se);
            }

            try {
                // Invoking with a null receiver calls the static factory; every reflection
                // failure, including an exception thrown inside the factory itself, is rethrown
                // wrapped in a WTException.
                bl = (BuildableLink) m.invoke(null, paramValues);
            } catch (IllegalAccessException iae) {
                throw new WTException(iae);
            } catch (IllegalArgumentException iae) {
                 throw new WTException(iae);
            } catch (java.lang.reflect.InvocationTargetException ite) {
                throw new WTException(ite);
            }

            try {
            	// Both setters may veto; either veto is rethrown as a WTException, so the caller
            	// never receives a link from a failed call.
            	bl.setSourceIdentification(buildReference);
            	
            	//reference the stock defined Uses link type, if there is one.
            	TypeDefinitionReference tdr = WTPartHelper.service.getValidUsageLinkType((BuildTarget)buildTarget);
            	// When the usage link service returns no type for this target, the link keeps the
            	// type its factory gave it.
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
        // Performs exactly the same steps as the four-argument overload, so the two return
        // equivalent links for equal input; a change to one body has to be repeated in the other
        // to keep them in line.
        if ( linkClass == null ) {
            Object args[] = new Object[]{ "linkClass" };
            throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, args);
        } else if ( buildTarget == null ) {
            Object args[] = new Object[]{ "buildTargetRoleObject" };
            throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, args);
        } else if ( buildableObject == null ) {
            Object args[] = new Object[]{ "persistableRoleObject" };
            throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, args);
        } else if ( buildReference == null ) {
            Object args[] = new Object[]{ "buildReference" };
            throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, args);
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
        // The factory picks the delegate by link class, and the same link class is passed on to
        // the delegate's conversion call.
        return new BuildDelegateFactory().getTargetsForSourcesDelegate(linkClass).getTargetsForSources(sources, linkClass);
    }
    
    public void markAsNeeded(BuildableObject buildableObject) throws WTException {
        // This flag on the source identification is what getBuiltQuantity, getBuiltOccurrenceCount
        // and deleteUnwantedOccurrences test. Since build clears it on every tagged occurrence it
        // loads, a loaded occurrence is deleted at the end of the build unless a delegate sets the
        // flag again through this method or another path.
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
        // A non-persistent link has no object id to look up, so it always yields an empty result.
        wt.fc.ObjectVector candidateOccurrences = new  wt.fc.ObjectVector();

        if ( wt.fc.PersistenceHelper.isPersistent(link)) {
            Long linkId = new Long( wt.fc.PersistenceHelper.getObjectIdentifier(link).getId());
            // The table exists only while build runs: it is created near the start of build and
            // removed at its end, so this lookup works for delegates called from inside that
            // window.
            HashMap candidateOccsCache = (HashMap)MethodContext.getContext().get(OTHERBUILDABLEOCCSCACHE);
            Object obj = candidateOccsCache.get(linkId);
            if ( obj != null ) {
                ObjectVectorIfc ov =  (ObjectVectorIfc)obj;
                Iterator i = ov.getVector().listIterator(); 
                while ( i.hasNext() ){
                    BuildableOccurrence bo = (BuildableOccurrence)i.next();
                    // Occurrences can remain in the cached vector after they were marked built, so
                    // the filter here, rather than removal from the vector, keeps them out of the
                    // result.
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
            // Each PartUsesOccurrence adds its quantity amount and any other occurrence adds 1;
            // for example, candidates with amounts 2.0 and 0.5 plus one non-part occurrence give
            // 3.5.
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
        // Stays null for a non-persistent link or for a link with no excluded occurrences, and the
        // return turns null into an empty set.
        WTCollection occurrences = null;
        if ( wt.fc.PersistenceHelper.isPersistent(link)) {
            Long linkId = new Long( wt.fc.PersistenceHelper.getObjectIdentifier(link).getId());
            occurrences = (WTCollection)((HashMap)MethodContext.getContext().get(OTHERNONBUILDABLEOCCSCACHE)).get(linkId);
        }
        if (logger.isTraceEnabled())
            logger.trace("Leaving getNonBuildableOccurrences with occurrences " + occurrences);
	// The result is always a new WTHashSet, so callers can add or remove members without altering
	// the cached set.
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

        // Uses the same weighting as getToBeBuiltQuantity: the quantity amount for a
        // PartUsesOccurrence and 1 for anything else.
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
	// Counts members, not quantities: three excluded part occurrences with an amount of 4.0 each
	// give 3 here but 12.0 from getNonBuildableQuantity.
	WTCollection nonBuiltOccs = getNonBuildableOccurrences(link);
    if (logger.isTraceEnabled())
              logger.trace("Leaving getNonBuiltOccurrenceCount with " +nonBuiltOccs.size());
    	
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
	
	
        WTHashSet builtOccs = new WTHashSet();
        // The link's role A object is taken as the occurrence context, so the whole built-cache
        // entry of the parent is read and then narrowed to occurrences of this one link.
        QueryResult buItems = getBuiltOccurrences((UsesOccurrenceContext)link.getRoleAObject());
        while ( buItems.hasMoreElements() ) {
            UsesOccurrence uo = (UsesOccurrence)buItems.nextElement();
            if (logger.isDebugEnabled())
            	logger.debug("uo =  "+uo +" link = "+uo.getLink());
            // An occurrence without a link cannot belong to this link and is passed over.
            if ( uo.getLink() == null ) {
                continue;
            }
            // Persistent occurrences are matched to the link by persistent identity through
            // isEquivalent, while new ones are compared with the link object itself through
            // equals.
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
	    // build clears this flag on every tagged occurrence it loads, so only occurrences marked
	    // again during the current build are counted; an occurrence of amount 3.0 left unmarked
	    // adds nothing.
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
	    // Same filter as getBuiltQuantity, but each flagged occurrence counts once whatever its
	    // quantity.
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
        
        // The table is keyed by the context's object id and exists only during build.
        HashMap builtCache = (HashMap)MethodContext.getContext().get(BUILTCACHE);
        Vector builtOccs = new Vector();     
        WTCollection occs = (WTCollection)builtCache.get(new Long( wt.fc.PersistenceHelper.getObjectIdentifier(buildTarget).getId()));

        // A context with no tagged occurrences yields an empty QueryResult rather than null.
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
        
        // Stays null when no built occurrence under the link carries a matching build reference.
        BuildableOccurrence builtOcc = null;
        
        Iterator e = getBuiltOccurrences(link).persistableIterator();
        while ( e.hasNext() ) {
            BuildableOccurrence bo = (BuildableOccurrence)e.next();
            // The first match in the set's iteration order is returned; BuildReference.equals
            // decides what matches.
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
        if (targets == null)
        {
            Object args[] = new Object[]{"targets"};
            throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, args);
        }
        // Every target becomes an always-build target, because the build-if-not-built collection
        // passed on is empty.
        return buildTarget(targets, new WTHashSet(), spec);
    }


	/**
	 * Finds the rules to be built for the specified targets.
	 *
	 * @param alwaysBuild A collection of BuildTargets that are always built.
	 * @param buildIfNotAlreadyBuilt A collection of BuildTargets that are built if they are not already built.
	 * @param validate Whether a message about targets with unverified sources is reported to the user.
	 * @throws WTException
	 * @throws wt.build.NoRulesToBuildException
	 * @return The rules to be built, the targets and the targets that are not built locally.
	 */
	public static Object[] getRulesToBeBuiltForTargets(
			WTCollection alwaysBuild,
			WTCollection buildIfNotAlreadyBuilt,
			boolean validate)
			throws WTException, wt.build.NoRulesToBuildException {

		// One factory per call supplies every delegate used below: target filters, validators,
		// rule finders, pare delegates, source filters and local-build checks.
		BuildDelegateFactory delegateFactory = new BuildDelegateFactory();
		List rulesBuilt = new ArrayList();

    	// Get initial targets...
		WTCollection targets = new WTHashSet();
		// The unverified, cross-solution and delegate messages gathered below reach the user
		// together only through NoRulesToBuildException when no rule remains; otherwise only the
		// unverified message may be posted, as an info message.
		wt.util.WTMessage unverified = null;
		wt.util.WTMessage crossSolutionTarget = null;
	    WTHashSet duplicateSources = new WTHashSet();
		ArrayList messagesFromBuildRules = new ArrayList();
		// Only BuildTarget members of each input are taken; other objects in the collections play
		// no part in this method.
		if (alwaysBuild != null) {
			targets.connectAll(alwaysBuild.subCollection( BuildTarget.class, true));
		}
		if (buildIfNotAlreadyBuilt != null) {
			targets.connectAll(buildIfNotAlreadyBuilt.subCollection( BuildTarget.class, true));
		}
		if (logger.isDebugEnabled()) {
			logger.debug("targets = " + targets);
		}

		// Filter the selected targets...
		Map buildTargetDelegateMap = delegateFactory.getBuildTargetDelegateMap(
									(BuildTarget[]) targets.toArray( new BuildTarget[0]));
		// Each target delegate sees only the targets mapped to it and returns the ones to drop,
		// which are removed from the shared set.
		Iterator itr = buildTargetDelegateMap.keySet().iterator();
		while (itr.hasNext()) {
			BuildTargetDelegate delegate = (BuildTargetDelegate) itr.next();
			Object[] specifiedTargets = (Object[]) buildTargetDelegateMap.get(delegate);
			WTHashSet targetSet = new WTHashSet( Arrays.asList( specifiedTargets));
			targets.removeAll( delegate.filterBuildTargets( targetSet));
		}
		if (logger.isDebugEnabled()) {
			logger.debug("targets = " + targets);
		}
		// Modify access is checked on every remaining target before any validation delegate runs
		// or any rule is looked up.
		AccessControlHelper.manager.checkAccess( targets, AccessPermission.MODIFY);
		Iterator targetItr = targets.persistableIterator();
		while( targetItr.hasNext()) {
			BuildTarget buildTarget = (BuildTarget) targetItr.next();
			// Validation delegates report a problem by throwing, which ends the whole call before
			// any rule is looked up.
			ValidateTargetForBuildDelegate[] validateTargetDelegates = delegateFactory.
			getValidateTargetForBuildDelegates( buildTarget);
			for (int i = 0; i < validateTargetDelegates.length; i++) {
				validateTargetDelegates[i].validateTargetForBuild( buildTarget);
			}
		}

    	// Find the rules for the selected targets...
    	WTHashSet targetsBuilt = new WTHashSet();
		WTCollection newBuildRules = new WTHashSet();
		// The delegate map is computed again because the filter above may have removed targets
		// since the first mapping.
		buildTargetDelegateMap = delegateFactory.getBuildTargetDelegateMap(
									(BuildTarget[]) targets.toArray( new BuildTarget[0]));
		itr = buildTargetDelegateMap.keySet().iterator();
		while (itr.hasNext()) {
			BuildTargetDelegate delegate = (BuildTargetDelegate) itr.next();
			Object[] specifiedTargets = (Object[]) buildTargetDelegateMap.get(delegate);
			WTHashSet alwaysBuildTargets = new WTHashSet();
			WTHashSet buildIfNotAlreadyBuiltTargets = new WTHashSet();
			// A target found in both inputs is treated as always-build, because the always-build
			// collection is tested first.
			for (int i = 0; i < specifiedTargets.length; i++) {
				BuildTarget specifiedTarget = (BuildTarget) specifiedTargets[i];
				if (alwaysBuild != null && alwaysBuild.contains( specifiedTarget)) {
					alwaysBuildTargets.add( specifiedTarget);
				} else if (buildIfNotAlreadyBuilt != null && buildIfNotAlreadyBuilt.contains( specifiedTarget)) {
					buildIfNotAlreadyBuiltTargets.add( specifiedTarget);
				}
			}
			// The true flag and both collectors are handed to the delegate: delegates add targets
			// with duplicate sources to duplicateSources and their own messages to
			// messagesFromBuildRules.
			newBuildRules.addAll(delegate.getRulesToBeBuildForTargets( alwaysBuildTargets,
											buildIfNotAlreadyBuiltTargets, true,
											duplicateSources, messagesFromBuildRules));
		}

    	// Get those targets built...
		itr = newBuildRules.persistableIterator();
		while( itr.hasNext()) {
			targetsBuilt.add( ((BuildRule)itr.next()).getBuildTarget());
		}
		targetsBuilt.addAll(duplicateSources);
        
        WTHashSet crossSolutionTargets = new WTHashSet();
        
		// get the selections...
		WTHashSet selectedSources = new WTHashSet();
		// Each rule's source is selected once; when both ends are contained but in different
		// solutions, the target goes on the cross-solution list and the source is left out.
		itr = newBuildRules.persistableIterator();
		while( itr.hasNext()) {
			BuildRule buildRule = (BuildRule) itr.next();
			BuildSource buildSource = buildRule.getBuildSource();
			BuildTarget buildTarget = buildRule.getBuildTarget();
			if (buildSource instanceof WTContained && buildTarget instanceof WTContained) {
			    boolean isSameSolution = EPMContainerHelper.isSameSolution(((WTContained)buildSource).getContainerReference(), ((WTContained)buildTarget).getContainerReference());
			    if (isSameSolution) {
    			    if (!selectedSources.contains(buildSource)) {
    			        selectedSources.add( buildSource);
    			    }
			    } else {
                    // The rule stays in newBuildRules; only its source is missing from the sources
                    // later passed to filterBuildRules.
                    crossSolutionTargets.add(buildTarget);
			    }
            } else {
			    if (!selectedSources.contains(buildSource)) {
			        selectedSources.add( buildSource);
			    }
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("sources = " + selectedSources);
		}

        // The cross-solution message is only built here; it is reported solely through the
        // no-rules exception below.
        if (!crossSolutionTargets.isEmpty()) {
            Object[] args = new Object[]{new LocalizableMessageCollection(Arrays.asList(IdentityFactory.getDisplayIdentifiers(crossSolutionTargets)))};
            crossSolutionTarget = new wt.util.WTMessage("wt.build.buildResource", buildResource.SOURCE_TARGET_IN_DIFFERENT_SOLUTION, args);
        }
        
		// Pare back the number of sources...
		ObjectVector v = new ObjectVector();
		itr = selectedSources.persistableIterator();
		while( itr.hasNext()) {
			BuildSource buildSource = (BuildSource) itr.next();
			PareSourceDelegate[] pareSourceDelegates = delegateFactory.getPareSourceDelegates(buildSource);
			// A source survives only if at least one of its pare delegates keeps it; with no pare
			// delegates keepSource stays false and the source is dropped.
			boolean keepSource = false;
			for (int i = 0; i < pareSourceDelegates.length; i++) {
				// A new QueryResult over all selected sources, including those another delegate
				// may drop, is made for each delegate call, so each delegate starts reading from
				// the first element.
				QueryResult allSources = new QueryResult( new ObjectVector( new Vector( selectedSources)));
				boolean keep = pareSourceDelegates[i].keepSource( buildSource, allSources);
				if (keep) {
					keepSource = true;
				}
			}
			if (keepSource) {
				v.addElement( buildSource);
			}
		}
		WTHashSet sources = new WTHashSet( v.getVector());
		if (logger.isDebugEnabled()) {
			logger.debug("sources = " + sources);
		}

		// Filter the selected sources...
		WTCollection unverifiedSources = new WTHashSet();
		// Source delegates return the sources they cannot verify; these are collected across all
		// delegates before anything is removed from the source set.
		Map buildSourceDelegateMap = delegateFactory.getBuildSourceDelegateMap(
										(BuildSource[]) sources.toArray( new BuildSource[0]));
		itr = buildSourceDelegateMap.keySet().iterator();
		while (itr.hasNext()) {
			BuildSourceDelegate delegate = (BuildSourceDelegate) itr.next();
			Object[] specifiedSources = (Object[]) buildSourceDelegateMap.get(delegate);
			WTHashSet sourceSet = new WTHashSet( Arrays.asList( specifiedSources));
			unverifiedSources.addAll(delegate.filterBuildSources( sourceSet));
		}
		if (!unverifiedSources.isEmpty()) {
			sources.removeAll( unverifiedSources);
			WTHashSet unverifiedTargets = new WTHashSet();
			// A target is listed as unverified when any rule leads to it from an unverified
			// source, even if another rule gives it a verified source.
			itr = newBuildRules.persistableIterator();
			while( itr.hasNext()) {
				BuildRule buildRule = (BuildRule) itr.next();
				if (unverifiedSources.contains( buildRule.getBuildSource())) {
					unverifiedTargets.add( buildRule.getBuildTarget());
				}
			}
			Object[] args = new Object[]{(new LocalizableMessageCollection(Arrays.asList(IdentityFactory.getDisplayIdentifiers(unverifiedTargets))))};
			unverified = new wt.util.WTMessage("wt.build.buildResource", buildResource.UNVERIFIED_SOURCES_FOR_TARGETS, args);
			// The info message is posted only when validate is true; either way it is kept for the
			// no-rules exception.
			if (validate) {
				wt.conflict.MessageServerHelper.addInfoMessage(unverified, null);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("ignoring target to be built from unverified sources = " + unverifiedTargets);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("sources = " + sources);
		}

		// Sort the rules that were built so they correspond to the targets...
		buildTargetDelegateMap = delegateFactory.getBuildTargetDelegateMap(
									(BuildTarget[]) targets.toArray( new BuildTarget[0]));
		// Rules are regrouped per target delegate, using a delegate map computed once more from
		// the filtered targets.
		itr = buildTargetDelegateMap.keySet().iterator();
		while (itr.hasNext()) {
			BuildTargetDelegate delegate = (BuildTargetDelegate) itr.next();
			Object[] specifiedTargets = (Object[]) buildTargetDelegateMap.get(delegate);
			WTCollection rulesToFilter = new WTHashSet();
			// Each delegate receives only the rules whose target is in its own group, along with
			// the sources left after paring and verification.
			if (specifiedTargets != null) {
				WTHashSet targetTest = new WTHashSet();
				targetTest.addAll( java.util.Arrays.asList( specifiedTargets));
				Iterator rulesItr = newBuildRules.persistableIterator();
				while (rulesItr.hasNext()) {
					BuildRule rule = (BuildRule) rulesItr.next();
					if (targetTest.contains(rule.getBuildTarget())) {
						rulesToFilter.add( rule);
					}
				}
			}
			if (!rulesToFilter.isEmpty()) {
				// Filtered rules are appended in delegate order, which decides the order of the
				// local-build pass below.
				Iterator filteredItr = delegate.filterBuildRules( rulesToFilter, sources).persistableIterator();
				while (filteredItr.hasNext()) {
					rulesBuilt.add(filteredItr.next());
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("rules = " + rulesBuilt);
		}
		// With no rule left the call fails; the exception carries every message gathered above, or
		// null arguments when there are none.
		if (rulesBuilt.size() < 1) {
			ArrayList missingBuildNames = new ArrayList();
			// A target with a rule that was later filtered out is in targetsBuilt, so it is not
			// named as lacking an association.
			itr = targets.persistableIterator();
			while(itr.hasNext()) {
				BuildTarget buildTarget = (BuildTarget) itr.next();
				if (!targetsBuilt.contains(buildTarget)) {
					missingBuildNames.add(IdentityFactory.getDisplayIdentity(buildTarget));
				}
			}
			wt.util.WTMessage noRules = null;
			if (!missingBuildNames.isEmpty()) {
				Object[] args = new Object[]{(new LocalizableMessageCollection(missingBuildNames))};
				noRules = new wt.util.WTMessage("wt.build.buildResource", buildResource.NO_ASSOCIATION, args);
			}
			// BEGIN:  Warning message...
			ArrayList messages = new ArrayList();
			if (noRules!=null) {
				messages.add(noRules);
			}
			if (unverified!=null) {
				messages.add(unverified);
			}
			if (crossSolutionTarget!=null) {
			    messages.add(crossSolutionTarget);
			}
			if (!messagesFromBuildRules.isEmpty()) {
				messages.addAll(messagesFromBuildRules);
			}
			Object args[] = messages.isEmpty() ? null : messages.toArray(new Object[0]);
			// END:  Warning message...
			throw new NoRulesToBuildException(args);
		}

		// make sure the user has access to all build sources
		WTHashSet sourcesForBuild = new WTHashSet();
		// Read access is checked on the sources and then on the rules; either failure gives the
		// same ACCESS_FAILURE error without naming the objects.
		Iterator rulesItr = rulesBuilt.iterator();
		while (rulesItr.hasNext()) {
			BuildRule rule = (BuildRule)rulesItr.next();
			sourcesForBuild.add(rule.getBuildSource());
		}
		boolean hasReadAccess = AccessControlHelper.manager.hasAccess( sourcesForBuild, AccessPermission.READ );
		if (!hasReadAccess) {
			throw new WTException( "wt.build.buildResource", buildResource.ACCESS_FAILURE, null);
		}

		// make sure the user has access to the rules to be built
		hasReadAccess = AccessControlHelper.manager.hasAccess( rulesBuilt, AccessPermission.READ );
		if (!hasReadAccess) {
			throw new WTException( "wt.build.buildResource", buildResource.ACCESS_FAILURE, null);
		}

		// see if we have a local build situation...
		WTSet targetsSet = new WTHashSet();
		// Each target that passes ends in exactly one set: localBuildRequiredForTarget when its
		// local-build check passes, targetsSet when the check fails and no source requires a local
		// build; the remaining case throws.
		WTSet localBuildRequiredForTarget = new WTHashSet();
		for (int i=0; i<rulesBuilt.size(); i++) {
			BuildRule currentRule = (BuildRule) rulesBuilt.get(i);
			BuildTarget currentTarget = currentRule.getBuildTarget();
			// The first rule seen for a target triggers the check for all of that target's rules;
			// later rules for an already decided target are skipped.
			if (targetsSet.contains(currentTarget) || localBuildRequiredForTarget.contains(currentTarget)) {
				// done with this target...
			} else {
				ArrayList currentTargetSources = new ArrayList();
				currentTargetSources.add(currentRule.getBuildSource());
				// Later rules with an equivalent target add their sources; for rules T1/S1, T2/S2
				// and T1/S3, the first pass checks T1 with S1 and S3, the second checks T2 with
				// S2, and the third is skipped.
				for (int j=i+1; j<rulesBuilt.size(); j++) {
					// loop through the unprocessed rules to get all sources for this target...
					BuildRule testRule = (BuildRule) rulesBuilt.get(j);
					BuildTarget testTarget = testRule.getBuildTarget();
					if (PersistenceHelper.isEquivalent(currentTarget, testTarget)) {
						currentTargetSources.add(testRule.getBuildSource());
					}
				}
				boolean ignoreError = false;
				for (int k=0; k<currentTargetSources.size(); k++) {
					BuildSource testSource = (BuildSource) currentTargetSources.get(k);
					ValidateSourceForBuildDelegate[] validateSourcesDelegates = delegateFactory.
						getValidateSourceForBuildDelegates(testSource);
					for (int l=0; l<validateSourcesDelegates.length; l++) {
						ValidateSourceForBuildDelegate buildSourcesDelegate = validateSourcesDelegates[l];
						buildSourcesDelegate.validateSourceForBuild( testSource);
					}
					// ignoreError becomes true when any local-build delegate of any source of this
					// target says a local build is required.
					SourceRequiresLocalBuildDelegate[] localBuildSourcesDelegates = delegateFactory.
						getSourceRequiresLocalBuildDelegates(testSource);
					for (int m=0; m<localBuildSourcesDelegates.length; m++) {
						ignoreError = ignoreError
							|| localBuildSourcesDelegates[m].localBuildRequired(testSource);
					}
				}
				boolean validBuildTarget = true;
				// When a target delegate throws, the exception is rethrown if ignoreError is true;
				// otherwise the target is recorded as not supporting a local build.
				try {
					TargetSupportsLocalBuildDelegate[] validTargetsDelegates = delegateFactory.
						getTargetSupportsLocalBuildDelegates(currentTarget);
					for (int i2=0; i2<validTargetsDelegates.length; i2++) {
						TargetSupportsLocalBuildDelegate buildTargetsDelegate = validTargetsDelegates[i2];
						buildTargetsDelegate.validateTargetForLocalBuild( currentTarget);
					}
				} catch (wt.util.WTException e) {
					if (ignoreError) {
						throw e;
					}
					validBuildTarget = false;
				}
				if (validBuildTarget) {
					localBuildRequiredForTarget.add(currentTarget);
				} else {
					targetsSet.add(currentTarget);
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("localBuildRequiredForTarget = " + localBuildRequiredForTarget);
			logger.debug("targetsSet = " + targetsSet);
		}

		// Returned in this order: the filtered rules as a List, the filtered targets, and the
		// targets that buildTarget iterates before building.
		return new Object[] {rulesBuilt, targets, targetsSet};
	}


	@Override
	public WTValuedMap buildTarget(WTCollection alwaysBuild, WTCollection buildIfNotAlreadyBuilt, ConfigSpec configSpec)
			throws WTException, NoRulesToBuildException {
		// Passing null resolver delegates leads each build delegate to run without them.
		return buildTarget(alwaysBuild, buildIfNotAlreadyBuilt, null, configSpec);
	}


	@Override
	public WTValuedMap buildTarget(WTCollection alwaysBuild, WTCollection buildIfNotAlreadyBuilt,
			BuildResolverDelegate[] buildResolverDelegates, ConfigSpec configSpec)
			throws WTException, NoRulesToBuildException {
		if (logger.isTraceEnabled()) {
			logger.trace("Entering buildTarget with alwaysBuild = " + alwaysBuild + " buildIfNotAlreadyBuilt = "
					+ buildIfNotAlreadyBuilt + "buildResolverDelegate = " + buildResolverDelegates
					+ " configSpec = " + configSpec);
		}
		new BuildDelegateFactory();
		Transaction trx = null;
		WTValuedMap resultMap;
		try {
			WTKeyedHashMap buildInfoMap = new WTKeyedHashMap();
			// Rules are gathered before the transaction starts, so a NoRulesToBuildException here
			// leaves nothing to roll back.
			Object[] rulesInfo = getRulesToBeBuiltForTargets(alwaysBuild, buildIfNotAlreadyBuilt, true);
			List rulesBuilt = (List) rulesInfo[0];
			WTCollection targets = (WTCollection) rulesInfo[1];
			WTSet targetsSet = (WTSet) rulesInfo[2];
			// The result map gets room for one entry per requested target and the same key mask as
			// the target collection.
			resultMap = new WTValuedHashMap(targets.size(), targets.getKeyMask(), 1);
			// From here until commit all writes belong to one transaction; the finally block rolls
			// it back on any exception, because trx is set to null only after commit succeeds.
			trx = new Transaction();
			trx.start();
			// PRE_BUILD is vetoable and fires before any new iteration exists, with the targets
			// the rules currently point at; a listener that throws stops the build and rolls back.
			dispatchPreBuildServiceEvent(rulesBuilt, configSpec);
			// Only targets whose local-build validation failed are iterated here; targets that
			// passed are built as they are.
			if (targetsSet.size() > 0) {
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("iterating targets = " + targetsSet);
					}
					// create new iterations of the targets in the folders of the originals...
					WTValuedMap newIterations = VersionControlHelper.service.newIterations(targetsSet);
					WTValuedMap folderedToFolderMap = FolderHelper.service.getFolderedToFolderMap(targetsSet);
					// Each new iteration is assigned the folder of the iteration it came from;
					// originals with no folder entry are skipped.
					if (folderedToFolderMap.size() > 0) {
						WTValuedMap newIterationFolders = new WTValuedHashMap();
						for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>) newIterations.entrySet()) {
							Iterated original = (Iterated) entry.getKeyAsPersistable();
							Iterated newIteration = (Iterated) entry.getValueAsPersistable();
							Object folder = folderedToFolderMap.get(original);
							if (folder != null) {
								newIterationFolders.put(newIteration, folder);
							}
						}
						FolderHelper.service.assignLocations(newIterationFolders);
					}
					WTValuedMap supersededMap;
					try {
						// The key marks a build write in progress for the duration of supersede,
						// so this class's listeners that test isBuildInProgress skip their checks;
						// finally removes it even when supersede fails.
						MethodContext.getContext().put("BuildableObjectKey", "BuildableObjectKey");
						supersededMap = VersionControlHelper.service.supersede(newIterations);
					} finally {
						MethodContext.getContext().remove("BuildableObjectKey");
					}
					// store the new iterations with the create stamps of the originals...
					WTKeyedHashMap createStamps = new WTKeyedHashMap();
					WTSet newTargets = new WTHashSet();
					for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>) supersededMap.entrySet()) {
						Iterated original = (Iterated) entry.getKeyAsPersistable();
						Iterated newIteration = (Iterated) entry.getValueAsPersistable();
						createStamps.put(newIteration, PersistenceHelper.getCreateStamp(original));
						newTargets.add(newIteration);
					}
					// Access enforcement is switched off only for the store and restored to its
					// previous value in finally, even when the store throws.
					boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
					try {
						MethodContext.getContext().put("BuildableObjectKey", "BuildableObjectKey");
						PersistenceServerHelper.store(newTargets, createStamps, null);
					} finally {
						MethodContext.getContext().remove("BuildableObjectKey");
						SessionServerHelper.manager.setAccessEnforced(accessEnforced);
					}
					if (logger.isDebugEnabled()) {
						logger.debug("targetsSet = " + newTargets);
					}
					// point the rules at the new iterations...
					for (BuildRule rule : (List<BuildRule>) rulesBuilt) {
						// A rule whose target was not superseded gets null here and keeps its
						// original target; the others now point at the new iteration.
						BuildTarget newTarget = (BuildTarget) supersededMap.getPersistable(rule.getBuildTarget());
						if (newTarget != null) {
							rule.setBuildTarget(newTarget);
						}
					}
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
			}
			// build receives the rules as a set; buildInfoMap collects the history role references
			// that POST_BUILD carries.
			WTCollection resultTargets = build(new WTHashSet(rulesBuilt), buildResolverDelegates, configSpec, buildInfoMap);
			if (logger.isDebugEnabled()) {
				logger.debug("resultTargets = " + resultTargets);
			}

			// match the built targets to the requested targets...
			HashMap iteratedObjHash = new HashMap();
			// Iterated results are keyed by branch id so that a requested iteration finds the new
			// iteration on its branch; non-iterated results are keyed by object id.
			HashMap nonIteratedObjHash = new HashMap();
			Iterator resultItr = resultTargets.persistableIterator();
			while (resultItr.hasNext()) {
				Object resultTarget = resultItr.next();
				if (resultTarget instanceof Iterated) {
					iteratedObjHash.put(new Long(VersionControlHelper.getBranchIdentifier((Iterated) resultTarget)), resultTarget);
					continue;
				}
				nonIteratedObjHash.put(new Long(PersistenceHelper.getObjectIdentifier((BuildTarget) resultTarget).getId()), resultTarget);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("iteratedObjHash = " + iteratedObjHash);
				logger.debug("nonIteratedObjHash = " + nonIteratedObjHash);
			}
			Iterator targetItr = targets.persistableIterator();
			while (targetItr.hasNext()) {
				Object target = targetItr.next();
				Object builtTarget;
				if (target instanceof Iterated) {
					// For a requested A.1 iterated into A.2 on the same branch, the branch id
					// lookup finds A.2 and the map records A.1 to A.2.
					builtTarget = iteratedObjHash.get(new Long(VersionControlHelper.getBranchIdentifier((Iterated) target)));
				} else {
					builtTarget = nonIteratedObjHash.get(new Long(PersistenceHelper.getObjectIdentifier((BuildTarget) target).getId()));
				}
				// A requested target with no built counterpart maps to itself, so every requested
				// target has an entry.
				if (builtTarget == null) {
					builtTarget = target;
				}
				resultMap.put(target, builtTarget);
			}

			// build the target masters...
			WTArrayList targetMastersList = new WTArrayList();
			// Every result value is cast to RevisionControlled, so all values reaching this step
			// have to be revision controlled.
			Iterator valuesItr = resultMap.wtValues().persistableIterator();
			while (valuesItr.hasNext()) {
				Master master = (Master) ((RevisionControlled) valuesItr.next()).getMaster();
				if (master instanceof BuildTargetMaster) {
					targetMastersList.add(master);
				}
			}
			// Target masters are built only when at least one result master is a
			// BuildTargetMaster.
			if (targetMastersList.size() > 0) {
				WTArrayList masterRefs = new WTArrayList();
				Iterator refsItr = resultMap.wtValues().persistableIterator();
				while (refsItr.hasNext()) {
					masterRefs.add(((RevisionControlled) refsItr.next()).getMasterReference());
				}
				masterRefs.deflate();
				masterRefs.connectAll(targetMastersList);
				if (logger.isDebugEnabled()) {
					logger.debug("targetMastersList = " + targetMastersList);
				}
				// buildTargetMaster starts its own transaction while this one is still open.
				buildTargetMaster(targetMastersList);
			}
			// POST_BUILD carries the built values and the history role map; being vetoable, a
			// listener can still roll the whole build back before commit.
			dispatchPostBuildServiceEvent(resultMap.wtValues(), configSpec, buildInfoMap);
			trx.commit();
			trx = null;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("leaving buildTarget with result = " + resultMap);
		}
		return resultMap;
	}


	@Override
	public QueryResult buildTargetsForSource(WTCollection alwaysBuild, WTCollection buildIfNotAlreadyBuilt, ConfigSpec configSpec)
			throws WTException, NoRulesToBuildException {
		return buildTargetsForSource(alwaysBuild, buildIfNotAlreadyBuilt, null, configSpec);
	}


  @Override
  public QueryResult buildTargetsForSource( WTCollection alwaysBuildObjs , WTCollection buildIfNotAlreadyBuiltObjs , BuildResolverDelegate [ ] buildResolverDelegate , ConfigSpec configSpec ) throws WTException , NoRulesToBuildException {
    if ( logger .isTraceEnabled() ) {
      logger .trace( "Entering buildTargetsForSource with alwaysBuildObjs = " + alwaysBuildObjs + " buildIfNotAlreadyBuiltObjs = " + buildIfNotAlreadyBuiltObjs + " buildResolverDelegate = " + buildResolverDelegate + " and configSpec = " + configSpec );
    }

    // true lets source resolution post its info messages to the user.
    WTCollection [ ] args = getTargetsToBuildForSources( alwaysBuildObjs , buildIfNotAlreadyBuiltObjs , true );

    WTCollection alwaysBuildTargets = args [ 0 ];
    WTCollection buildIfNotAlreadyBuildTargets = args [ 1 ];

    QueryResult result = new QueryResult();

    // Both sets can come back empty when paring or access filtering removed every target; the call
    // then returns an empty result rather than throwing.
    if ( ( !alwaysBuildTargets.isEmpty() ) || ( !buildIfNotAlreadyBuildTargets.isEmpty() ) ) {
      WTValuedMap tempResult = buildTarget( alwaysBuildTargets , buildIfNotAlreadyBuildTargets , buildResolverDelegate , configSpec );

      WTCollection c = tempResult.wtValues();

      // The result lists the built versions taken from the map values, not the targets that were
      // requested.
      result = EPMHelper.toQueryResult( c );
    }

    if ( logger .isTraceEnabled() ) {
      logger .trace( "leaving buildTargetsForSource with result = " + new WTHashSet( result ) );
    }

    return result;
  }


  /**
   * Resolves the requested sources and targets into two sets: the targets to always build
   * and the targets to build only if not already built.
   */
  private static WTCollection [ ] getTargetsToBuildForSources( WTCollection alwaysBuildObjs , WTCollection buildIfNotAlreadyBuiltObjs , boolean addMessages ) throws WTException {
    // Resolves in stages: targets given directly, then verified sources, their rules and
    // validation, solution checks, paring, access and local-build checks, and finally sorting the
    // targets into the two returned sets.
    BuildDelegateFactory buildDelegateFactory = new BuildDelegateFactory();

    // Targets given directly in either input are taken as they are, subject only to their
    // delegates' filters.
    WTHashSet alwaysBuildTargets = new WTHashSet();
    if ( ( alwaysBuildObjs != null ) && ( !alwaysBuildObjs.isEmpty() ) ) {
      WTCollection userWants = alwaysBuildObjs.subCollection( BuildTarget.class , true );
      alwaysBuildTargets.addAll( userWants );
    }

    WTHashSet buildIfNotAlreadyBuildTargets = new WTHashSet();
    if ( ( buildIfNotAlreadyBuiltObjs != null ) && ( !buildIfNotAlreadyBuiltObjs.isEmpty() ) ) {
      WTCollection userWants = buildIfNotAlreadyBuiltObjs.subCollection( BuildTarget.class , true );
      buildIfNotAlreadyBuildTargets.addAll( userWants );
    }

    if ( ( !alwaysBuildTargets.isEmpty() ) || ( !buildIfNotAlreadyBuildTargets.isEmpty() ) ) {
      WTHashSet requestedTargets = new WTHashSet();
      requestedTargets.connectAll( alwaysBuildTargets );
      requestedTargets.connectAll( buildIfNotAlreadyBuildTargets );

      BuildTarget [ ] buildTargets = (BuildTarget[]) requestedTargets .toArray( new BuildTarget [ 0 ] );
      Map buildTargetDelegateMap = buildDelegateFactory.getBuildTargetDelegateMap( buildTargets );

      for ( BuildTargetDelegate buildTargetDelegate : (Set<BuildTargetDelegate>) buildTargetDelegateMap.keySet() ) {
        Object [ ] buildTargetsPerDelegate = (Object[]) buildTargetDelegateMap.get( buildTargetDelegate );

        // A target dropped by its delegate is removed from both sets, whichever one it was in.
        WTCollection ignoredTargets = buildTargetDelegate.filterBuildTargets( new WTHashSet( Arrays .asList( buildTargetsPerDelegate ) ) );
        alwaysBuildTargets.removeAll( ignoredTargets );
        buildIfNotAlreadyBuildTargets.removeAll( ignoredTargets );
      }
    }

    // Both collectors are filled by source delegates and used only when the no-rules exception is
    // built.
    WTHashSet unresolvedTargets = new WTHashSet();
    ArrayList dataErrors = new ArrayList();

    WTMessage message = null;
    WTMessage messageTwo = null;
    Object [ ] args = null;

    WTCollection ignoredSources = new WTHashSet();

    // Sources are split by the input they came from; a source in both inputs sits in both sets
    // until rules are requested.
    WTHashSet alwaysBuildSources = new WTHashSet();
    if ( alwaysBuildObjs != null ) {
      alwaysBuildSources.addAll( alwaysBuildObjs.subCollection( BuildSource.class , true ) );
    }

    WTHashSet buildIfNotAlreadyBuiltSources = new WTHashSet();
    if ( buildIfNotAlreadyBuiltObjs != null ) {
      buildIfNotAlreadyBuiltSources.addAll( buildIfNotAlreadyBuiltObjs.subCollection( BuildSource.class , true ) );
    }

    if ( ( !alwaysBuildSources.isEmpty() ) || ( !buildIfNotAlreadyBuiltSources.isEmpty() ) ) {
      WTHashSet requestedSources = new WTHashSet();
      requestedSources.addAll( alwaysBuildSources );
      requestedSources.addAll( buildIfNotAlreadyBuiltSources );

      BuildSource [ ] buildSources = (BuildSource[]) requestedSources .toArray( new BuildSource [ 0 ] );
      Map buildSourceDelegateMap = buildDelegateFactory.getBuildSourceDelegateMap( buildSources );

      for ( BuildSourceDelegate buildSourceDelegate : (Set<BuildSourceDelegate>) buildSourceDelegateMap.keySet() ) {
        Object [ ] args2 = (Object[]) buildSourceDelegateMap.get( buildSourceDelegate );

        // Unverified sources from every delegate are collected first and then removed from both
        // sets together.
        ignoredSources.addAll( buildSourceDelegate.filterBuildSources( new WTHashSet( Arrays .asList( args2 ) ) ) );
      }

      if ( !ignoredSources.isEmpty() ) {
        buildIfNotAlreadyBuiltSources.removeAll( ignoredSources );

        alwaysBuildSources.removeAll( ignoredSources );
        LocalizableMessage displayIdentifiers = new LocalizableMessageCollection( Arrays .asList( IdentityFactory .getDisplayIdentifiers( ignoredSources ) ) );

        args = new Object [ ] { displayIdentifiers };
        message = new WTMessage( "wt.build.buildResource" , buildResource.UNVERIFIED_SOURCES , args );
        // Posting is optional, but the message is also kept for the no-rules exception.
        if ( addMessages ) {
          MessageServerHelper .addInfoMessage( message , null );
        }
        if ( logger .isDebugEnabled() ) {
          logger .debug( "ignoring unverified sources = " + ignoredSources );
        }
      }
    }
    WTCollection buildRules = new WTHashSet();
    if ( ( !alwaysBuildSources.isEmpty() ) || ( !buildIfNotAlreadyBuiltSources.isEmpty() ) ) {
      WTHashSet requestedSources = new WTHashSet();
      requestedSources.addAll( alwaysBuildSources );
      requestedSources.addAll( buildIfNotAlreadyBuiltSources );

      BuildSource [ ] buildSources = (BuildSource[]) requestedSources .toArray( new BuildSource [ 0 ] );
      // The delegate map is computed again because unverified sources may have been removed since
      // the first mapping.
      Map buildSourceDelegateMap = buildDelegateFactory.getBuildSourceDelegateMap( buildSources );

      for ( BuildSourceDelegate buildSourceDelegate : (Set<BuildSourceDelegate>) buildSourceDelegateMap.keySet() ) {
        Object [ ] buildSourcesPerDelegate = (Object[]) buildSourceDelegateMap.get( buildSourceDelegate );

        WTHashSet alwaysBuildSourcesPerDelegate = new WTHashSet();
        WTHashSet buildIfNotAlreadyBuiltSourcesPerDelegate = new WTHashSet();

        for ( int i = 0; i < buildSourcesPerDelegate.length; i++ ) {
          BuildSource buildSource = (BuildSource) buildSourcesPerDelegate[i];

          // A source in both inputs is treated as always-build, because alwaysBuildSources is
          // tested first.
          if ( alwaysBuildSources.contains( buildSource ) ) {
            alwaysBuildSourcesPerDelegate.add( buildSource );
          }
          else if ( buildIfNotAlreadyBuiltSources.contains( buildSource ) ) {
            buildIfNotAlreadyBuiltSourcesPerDelegate.add( buildSource );
          }

        }

        // Delegates add targets they could not resolve to unresolvedTargets and data problems to
        // dataErrors.
        WTCollection rulesPerDelegate = buildSourceDelegate.getRulesToBeBuildForSources( alwaysBuildSourcesPerDelegate , buildIfNotAlreadyBuiltSourcesPerDelegate , true , unresolvedTargets , dataErrors );

        buildRules.addAll( rulesPerDelegate );
      }
    }

    WTHashSet targetsToBuild = new WTHashSet();
    // buildLocally holds entries for sources and, later, for targets, all keyed by object id, with
    // true meaning a local build is required.
    HashMap buildLocally = new HashMap( buildRules.size() );
    WTKeyedHashMap targetSources = null;

    WTHashSet sourcesToBuild = new WTHashSet();

    Iterator iterator = buildRules.persistableIterator();
    while ( iterator.hasNext() ) {
      BuildRule buildRule = (BuildRule) iterator.next();

      sourcesToBuild.add( buildRule.getBuildSource() );
    }

    if ( logger .isDebugEnabled() ) {
      logger .debug( "filteredSources = " + sourcesToBuild );
    }

    iterator = sourcesToBuild.persistableIterator();

    ValidateSourceForBuildDelegate [ ] validateSourceForBuildDelegates = null;
    SourceRequiresLocalBuildDelegate [ ] sourceLocalBuildDelegates = null;
    boolean sourceLocalBuild = false;

    // Each source that has a rule is validated; any validation delegate can stop the whole call by
    // throwing.
    while ( iterator.hasNext() ) {
      BuildSource buildSource = (BuildSource) iterator.next();

      validateSourceForBuildDelegates = buildDelegateFactory.getValidateSourceForBuildDelegates( buildSource );
      for ( int i = 0; i < validateSourceForBuildDelegates.length; i++ ) {
        validateSourceForBuildDelegates[i].validateSourceForBuild( buildSource );
      }

      sourceLocalBuildDelegates = buildDelegateFactory.getSourceRequiresLocalBuildDelegates( buildSource );
      // The flag is reset for each source and becomes true when any of its local-build delegates
      // requires a local build.
      sourceLocalBuild = false;
      for ( int i = 0; i < sourceLocalBuildDelegates.length; i++ ) {
        sourceLocalBuild = ( ( sourceLocalBuild ) || ( sourceLocalBuildDelegates[i].localBuildRequired( buildSource ) ) );
      }

      buildLocally .put( new Long( PersistenceHelper .getObjectIdentifier( buildSource ) .getId() ) , new Boolean( sourceLocalBuild ) );
    }

    if ( logger .isDebugEnabled() ) {
      logger .debug( "buildLocally = " + buildLocally );
    }

    args = null;

    WTHashSet sourcesInDifferentSolution = new WTHashSet();

    // targetSources maps each target to the sources of its same-solution rules; a target whose
    // only rules cross solutions never enters targetsToBuild.
    targetSources = new WTKeyedHashMap();
    iterator = buildRules.persistableIterator();
    while ( iterator.hasNext() ) {
      BuildRule buildRule = (BuildRule) iterator.next();
      BuildSource source = buildRule.getBuildSource();
      BuildTarget target = buildRule.getBuildTarget();

      // A rule is set aside only when both ends are contained and isSameSolution returns false;
      // rules with an uncontained end are always kept.
      if ( ( ( source instanceof WTContained ) ) && ( ( target instanceof WTContained ) ) && ( !EPMContainerHelper .isSameSolution( ((WTContained) source) .getContainerReference(), ((WTContained) target) .getContainerReference() ) ) )
      {
        sourcesInDifferentSolution.add( source );
      }
      else {
        WTCollection sources = (WTCollection) targetSources .get( target );

        // The first same-solution rule for a target creates its source set and adds the target to
        // targetsToBuild.
        if ( sources == null ) {
          sources = new WTHashSet();
          targetSources .put( target , sources );
          targetsToBuild.add( target );
        }

        sources.add( source );
      }
    }

    // The cross-solution message is only kept for the no-rules exception; it is not posted here.
    if ( !sourcesInDifferentSolution.isEmpty() ) {
      LocalizableMessage wtmc = new LocalizableMessageCollection( Arrays .asList( IdentityFactory .getDisplayIdentifiers( sourcesInDifferentSolution ) ) );

      args = new Object [ ] { wtmc };
      messageTwo = new WTMessage( "wt.build.buildResource" , buildResource.SOURCE_TARGET_IN_DIFFERENT_SOLUTION , args );
    }

    iterator = targetsToBuild.persistableIterator( BuildTarget.class , true );
    while ( iterator.hasNext() ) {
      BuildTarget buildTarget = (BuildTarget) iterator.next();
      boolean shouldBuildLocally = false;

      // A target needs a local build when any of its sources does; sources S1 false and S2 true
      // give the target true, and the loop stops at the first true.
      Iterator sourceIter = ((WTCollection) targetSources .get( buildTarget )).persistableIterator( BuildSource.class , true );
      while ( sourceIter.hasNext() ) {
        BuildSource source = (BuildSource) sourceIter.next();

        // Every source here came from buildRules and was examined above, so the map has an entry
        // and the unboxing finds a value.
        Boolean sourceLocal = (Boolean) buildLocally .get( new Long( PersistenceHelper .getObjectIdentifier( source ) .getId() ) );

        if ( sourceLocal .booleanValue() ) {
          shouldBuildLocally = true;
          break;
        }
      }

      buildLocally .put( new Long( PersistenceHelper .getObjectIdentifier( buildTarget ) .getId() ) , new Boolean( shouldBuildLocally ) );
    }

    if ( logger .isDebugEnabled() ) {
      logger .debug( "buildLocally = " + buildLocally );
      logger .debug( "targetsToBuild = " + targetsToBuild );
    }

    args = null;

    // The exception is thrown only when no target was reached from the sources and none was given
    // directly.
    if ( ( targetsToBuild.size() < 1 ) && ( alwaysBuildTargets.isEmpty() ) && ( buildIfNotAlreadyBuildTargets.isEmpty() ) ) {
      WTHashSet resolvedSources = new WTHashSet();

      iterator = buildRules.persistableIterator();
      while ( iterator.hasNext() ) {
        BuildRule buildRule = (BuildRule) iterator.next();

        resolvedSources.add( buildRule.getBuildSource() );
      }

      // Sources with rules, ignored sources and unresolved entries all count as handled; any
      // requested object that is none of these is named as lacking an association.
      resolvedSources.addAll( ignoredSources );
      resolvedSources.addAll( unresolvedTargets );

      WTHashSet requestedSources = new WTHashSet();
      if ( alwaysBuildObjs != null ) {
        requestedSources.addAll( alwaysBuildObjs );
      }
      if ( buildIfNotAlreadyBuiltObjs != null ) {
        requestedSources.addAll( buildIfNotAlreadyBuiltObjs );
      }

      ArrayList v = new ArrayList();
      iterator = requestedSources.persistableIterator();
      while ( iterator.hasNext() ) {
        BuildSource buildSource = (BuildSource) iterator.next();
        if ( !resolvedSources.contains( buildSource ) ) {
          v.add( IdentityFactory .getDisplayIdentity( buildSource ) );
        }
      }

      WTMessage noRulesMessage = null;
      if ( !v.isEmpty() ) {
        args = new Object [ ] { new LocalizableMessageCollection( v ) };
        noRulesMessage = new WTMessage( "wt.build.buildResource" , buildResource.NO_ASSOCIATION , args );
      }

      ArrayList messages = new ArrayList();
      if ( noRulesMessage != null )
        messages.add( noRulesMessage );
      if ( message != null )
        messages.add( message );
      if ( messageTwo != null )
        messages.add( messageTwo );
      if ( !dataErrors.isEmpty() ) {
        messages.addAll( dataErrors );
      }
      args = null;
      // args stays null when no message was gathered.
      if ( !messages.isEmpty() ) {
        args = messages.toArray( new Object [ 0 ] );
      }

      throw new NoRulesToBuildException( args );
    }

    // Only latest iterations that are not checked out are looked up for locks.
    WTHashSet notCheckedOutIterations = new WTHashSet();

    iterator = targetsToBuild.persistableIterator();
    while ( iterator.hasNext() ) {
      BuildTarget buildTarget = (BuildTarget) iterator.next();
      if ( ( VersionControlHelper .isLatestIteration( (Iterated) buildTarget ) ) && ( !WorkInProgressHelper .isCheckedOut( (Workable) buildTarget ) ) ) {
        notCheckedOutIterations.add( buildTarget );
      }

    }

    // The locked iterations are made available in the method context while the pare delegates run
    WTCollection checkedOutObjects = null;
    // The locked objects among them are placed in the method context for the pare delegates, and
    // the finally block removes the entry again whether paring succeeds or not.
    if ( notCheckedOutIterations .size() > 0 ) {
      checkedOutObjects = WorkInProgressHelper.service.getLocked( notCheckedOutIterations );

      MethodContext.getContext().put( "StandardBuildService.IterationOnBranchCheckedOut", checkedOutObjects );
    }

    if ( logger .isDebugEnabled() ) {
      logger .debug( "notCheckedOutTargets = " + notCheckedOutIterations );
    }
    try
    {
      // A target is kept only if at least one of its pare delegates keeps it; with no pare
      // delegates it is pared away.
      WTHashSet pareTargets = new WTHashSet();

      // One QueryResult of all targets is shared by every pare delegate call in the loop below.
      QueryResult allTargets = EPMHelper.toQueryResult( targetsToBuild );

      iterator = targetsToBuild.persistableIterator();
      while ( iterator.hasNext() ) {
        BuildTarget buildTarget = (BuildTarget) iterator.next();
        PareTargetDelegate [ ] pareTargetDelegates = buildDelegateFactory.getPareTargetDelegates( buildTarget );
        boolean keepTarget = false;
        for ( int i = 0; i < pareTargetDelegates.length; i++ ) {
          if ( pareTargetDelegates[i].keepTarget( buildTarget , allTargets ) ) {
            keepTarget = true;
          }
        }
        if ( !keepTarget ) {
          pareTargets.add( buildTarget );
        }
      }

      // Removal waits until every target has been judged, so each delegate saw the full set.
      iterator = pareTargets.persistableIterator();
      while ( iterator.hasNext() ) {
        targetsToBuild.remove( (BuildTarget) iterator.next() );
      }
    }
    finally {
      if ( notCheckedOutIterations .size() > 0 ) {
        MethodContext.getContext().remove( "StandardBuildService.IterationOnBranchCheckedOut" );
      }
    }
    if ( logger .isDebugEnabled() ) {
      logger .debug( "targetsToBuild = " + targetsToBuild );
    }

    // When modify access is missing on some target, filterObjects' result is taken out of
    // targetsToBuild and the targets left over are treated as the ones without access.
    if ( !AccessControlHelper .manager.hasAccess( targetsToBuild , AccessPermission.MODIFY ) ) {
      QueryResult qr = AccessControlHelper .manager.filterObjects( EPMHelper.toQueryResult( targetsToBuild ) , AccessPermission.MODIFY );

      while ( qr.hasMoreElements() ) {
        BuildTarget target = (BuildTarget) qr.nextElement();
        targetsToBuild.remove( target );
      }
      // The sources whose rules lead to those remaining targets are the ones named in the access
      // error.
      WTHashSet deniedSources = new WTHashSet();

      Iterator i = buildRules.persistableIterator();
      while ( i.hasNext() ) {
        BuildRule buildRule = (BuildRule) i.next();
        BuildSource source = buildRule.getBuildSource();
        BuildTarget target = buildRule.getBuildTarget();
        if ( targetsToBuild.contains( target ) ) {
          deniedSources.add( source );
        }
      }

      LocalizableMessage lm = new LocalizableMessageCollection( Arrays .asList( IdentityFactory .getDisplayIdentifiers( deniedSources ) ) );

      args = new Object [ ] { lm };
      throw new WTException( "wt.build.buildResource" , buildResource.CANNOT_BUILD_DONOT_HAVE_ACCESS_TO_PART , args );
    }

    // Every remaining target is validated, and targets flagged in buildLocally must also pass the
    // local-build support check of their delegates.
    iterator = targetsToBuild.persistableIterator();
    ValidateTargetForBuildDelegate [ ] validateTargetForBuildDelegates = null;
    while ( iterator.hasNext() ) {
      BuildTarget target = (BuildTarget) iterator.next();

      validateTargetForBuildDelegates = buildDelegateFactory.getValidateTargetForBuildDelegates( target );
      for ( int i = 0; i < validateTargetForBuildDelegates.length; i++ ) {
        validateTargetForBuildDelegates[i].validateTargetForBuild( target );
      }

      // Each target in targetsToBuild received an entry in buildLocally when its sources were
      // examined, so the unboxing finds a value.
      if ( ((Boolean)buildLocally . get( new Long( PersistenceHelper .getObjectIdentifier( target ) .getId() ) )).booleanValue() ) {
        TargetSupportsLocalBuildDelegate [ ] targetSupportsLocalBuildDelegates = buildDelegateFactory.getTargetSupportsLocalBuildDelegates( target );

        for ( int i = 0; i < targetSupportsLocalBuildDelegates.length; i++ ) {
          targetSupportsLocalBuildDelegates[i].validateTargetForLocalBuild( target );
        }
      }
    }
    // Targets found through sources are now sorted: those reached by a rule from an always-build
    // source become always-build, the rest build-if-not-built.
    if ( targetsToBuild.size() > 0 ) {
      WTHashSet alwaysBuildTargetsPerDelegate = new WTHashSet();

      if ( ( alwaysBuildObjs != null ) && ( !alwaysBuildObjs.isEmpty() ) ) {
        WTHashSet alwaysBuildSourcesPerDelegate = new WTHashSet();
        alwaysBuildSourcesPerDelegate.addAll( alwaysBuildObjs.subCollection( BuildSource.class , true ) );

        if ( !alwaysBuildSourcesPerDelegate.isEmpty() ) {
          BuildSource [ ] buildSources = (BuildSource[]) alwaysBuildSourcesPerDelegate .toArray( new BuildSource [ 0 ] );
          Map buildSourceDelegateMap = buildDelegateFactory.getBuildSourceDelegateMap( buildSources );

          for ( BuildSourceDelegate buildSourceDelegate : (Set<BuildSourceDelegate>) buildSourceDelegateMap.keySet() ) {
            Object [ ] buildSourcesPerDelegate = (Object[]) buildSourceDelegateMap.get( buildSourceDelegate );

            // getBuildRuleForSources picks, from the rules already found, those belonging to this
            // delegate's always-build sources; their targets accumulate across all delegates.
            WTCollection rulesPerDelegate = buildSourceDelegate.getBuildRuleForSources( new WTHashSet( Arrays .asList( buildSourcesPerDelegate ) ) , buildRules );

            Iterator iterator4 = rulesPerDelegate.persistableIterator();
            while ( iterator4.hasNext() ) {
              BuildRule buildRule = (BuildRule) iterator4.next();

              alwaysBuildTargetsPerDelegate.add( buildRule.getBuildTarget() );
            }
          }
        }
      }
      iterator = buildRules.persistableIterator();
      while ( iterator.hasNext() ) {
        BuildRule buildRule = (BuildRule) iterator.next();

        BuildTarget buildTarget = buildRule.getBuildTarget();

        // With always-build source S1 having rule S1 to T1, and other source S2 having rules S2 to
        // T1 and S2 to T2, T1 ends up always-build and T2 build-if-not-built.
        if ( targetsToBuild.contains( buildTarget ) ) {
          if ( alwaysBuildTargetsPerDelegate.contains( buildTarget ) ) {
            alwaysBuildTargets.add( buildTarget );
          }
          else {
            buildIfNotAlreadyBuildTargets.add( buildTarget );
          }
        }

      }

      if ( logger .isDebugEnabled() ) {
        logger .debug( "alwaysBuildTargets = " + alwaysBuildTargets );

        logger .debug( "buildIfNotAlreadyBuildTargets = " + buildIfNotAlreadyBuildTargets );
      }
    }

    // Index 0 holds the always-build targets and index 1 the build-if-not-built targets; both
    // callers read them in that order.
    return new WTCollection [ ] { alwaysBuildTargets, buildIfNotAlreadyBuildTargets };
  }

  @Override
  public QueryResult buildTargetsForSource( WTCollection buildObjs , ConfigSpec configSpec ) throws WTException , NoRulesToBuildException {
    if ( buildObjs == null ) {
      Object [ ] args = new Object [ ] { "sources" };

      throw new WTException( "wt.build.buildResource" , buildResource.NULL_ARGUMENT , args );
    }

    // Every object passed is treated as always-build.
    return buildTargetsForSource( buildObjs , new WTHashSet() , configSpec );
  }

  @Override
  public QueryResult buildTargetMaster( BuildTargetMaster [ ] targetMasters ) throws WTException {
    if ( targetMasters == null ) {
      Object [ ] args = new Object [ ] { "targetMasters" };

      throw new WTException( "wt.build.buildResource" , buildResource.NULL_ARGUMENT , args );
    }

    // The array is wrapped in a list so the collection form does the work; its results are copied
    // into the QueryResult in iteration order.
    WTCollection buildTargets = buildTargetMaster( new WTArrayList( Arrays .asList( targetMasters ) ) );

    QueryResult qr = new QueryResult();

    Iterator iterator = buildTargets.persistableIterator();

    while ( iterator.hasNext() ) {
      qr.getObjectVectorIfc().addElement( iterator.next() );
    }

    return qr;
  }



    @Override
    public WTCollection buildTargetMaster(WTCollection targetMasters)
        throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace("Entering buildTargetMaster with targetMasters = " + targetMasters);
        }

        if (targetMasters == null) {
            throw new WTException("wt.build.buildResource",
                                  buildResource.NULL_ARGUMENT,
                                  new Object[] { "targetMasters" });
        }

        // results groups the rules by the build delegate that handles them, so each delegate is
        // called once.
        HashMap results = new HashMap();
        for (Iterator it = targetMasters.persistableIterator();
             it.hasNext(); ) {
            Object obj = it.next();

            // Every element is checked before any query runs, so a single non-master or
            // non-IBAHolder rejects the whole call.
            if (!(obj instanceof Master)) {
                throw new WTException("wt.build.buildResource",
                                      buildResource.BUILD_TARGET_MASTER_MUST_BE_MASTER,
                                      null);
            }

            if (!(obj instanceof IBAHolder)) {
                throw new WTException("wt.build.buildResource",
                                      buildResource.BUILD_TARGET_MASTER_MUST_BE_IBAHOLDER,
                                      null);
            }
        }

        BuildDelegateFactory factory = new BuildDelegateFactory();
        // Every valid subclass of BuildRule is queried in turn, each through its own expand call.
        Collection clinfo = DatabaseInfoUtilities.getValidSubClassInfos(BuildRule.class);
        QueryResult qr = new QueryResult();
        WTSet targetMasterSet = new WTHashSet(targetMasters);
        // Rules are found through all versions of the masters, not only their latest ones.
        QueryResult qrvo2 = VersionControlHelper.service.allVersionsOf(targetMasterSet,
                Versioned.class);

        if (logger.isDebugEnabled()) {
            logger.debug("allVersionsOfTargets = "
                         + (new WTHashSet(qrvo2)));
        }


        for ( Iterator it = clinfo.iterator(); it.hasNext(); ) {
            ClassInfo ci = (ClassInfo) it.next();
            Class cls = ci.getBusinessClass();
            // The version set is rebuilt from the same query result for each rule class.
            WTSet links = new WTHashSet(qrvo2.getObjectVectorIfc().getVector());
            QueryResult qr_temp = EPMHelper.toQueryResult(BuildServiceUtility.expand(links,
                                                        cls,
                                                        "buildSource",
                                                        null,true,true));
            qr.getObjectVectorIfc().append(qr_temp.getObjectVectorIfc());
        }

        // With no rule across all rule classes the call fails before any transaction is opened.
        if(qr.size() < 1) {
            throw new WTException("wt.build.buildResource",
                                  buildResource.NO_BUILD_RULE_FOR_BUILDTARGETMASTER,
                                  null);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("allBuildRules = " + new WTHashSet(qr));
        }
        
        for (; qr.hasMoreElements();) {
            BuildRule br = (BuildRule) qr.nextElement();
            BuildDelegate bd = factory.getBuildDelegate(br);
            // A delegate shared by several rules receives all of them in one buildTargetMaster
            // call.
            Vector v = (Vector) results.get(bd);
            if (v == null) {
                v = new Vector();
                results.put(bd, v);
            }
            v.addElement(br);
        }

        WTCollection retvals = new WTHashSet();
        Transaction tr = null;
        try {
            // All delegate builds and the final modify run in one transaction, rolled back in
            // finally unless commit was reached.
            tr = new Transaction();
            tr.start();
            for (Iterator it = results.keySet().iterator(); it.hasNext(); ) {
                BuildDelegate result_bd = (BuildDelegate) it.next();
                Vector v = (Vector) results.get(result_bd);
                QueryResult delegate_result =
                        result_bd.buildTargetMaster((BuildRule[]) v.toArray(new BuildRule[] {}));    
                // The results of all delegates are merged into one set before the modify.
                retvals.addAll(delegate_result.getObjectVectorIfc().getVector());
            }
            targetMasters.connectAll(retvals, false);
            try
            {
                // The key marks the modify as a build write, so the listeners that test
                // isBuildInProgress skip their checks; finally removes it.
                MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");
                PersistenceHelper.manager.modify(retvals);
            }
            finally
            {
                MethodContext.getContext().remove("BuildableObjectKey");
            }
            tr.commit();
            tr = null;
        }
        finally {
            if (tr != null) {
                tr.rollback();
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("leaving buildTargetMaster with result = " + retvals);
        }

        return retvals;
    }



    @Override
    public QueryResult buildTargetMasterForSourceMaster(BuildSourceMaster[] sourceMasters)
        throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("Entering buildTargetMasterForSourceMaster with sourceMasters = " + sourceMasters);
        }

        if (sourceMasters == null) {
            throw new WTException("wt.build.buildResource",
                                  buildResource.NULL_ARGUMENT,
                                  new Object[] { "sourceMasters" });
        }

        // Every source master is checked for being a Master and an IBAHolder before any query
        // runs.
        for (int i = 0; i < sourceMasters.length; i++) {
            BuildSourceMaster ss = sourceMasters[i];

            if (!(ss instanceof Master)) {
                throw new WTException("wt.build.buildResource",
                                      buildResource.BUILD_SOURCE_MASTER_MUST_BE_MASTER,
                                      null);
            }
            if (!(ss instanceof IBAHolder)) {
                throw new WTException("wt.build.buildResource",
                                      buildResource.BUILD_SOURCE_MASTER_MUST_BE_IBAHOLDER,
                                      null);
            }
        }

        WTSet bldSources = new WTHashSet(Arrays.asList(sourceMasters));
        QueryResult qrvo2 = VersionControlHelper.service.allVersionsOf(bldSources,
                                                                      Versioned.class);

        if (logger.isDebugEnabled()) {
            logger.debug("allVersionsOfSource = " + qrvo2);

        }

        // Rules are found through every valid rule class, expanding from all versions of the
        // source masters along the buildTarget role.
        Collection clinfo = DatabaseInfoUtilities.getValidSubClassInfos(BuildRule.class);
        QueryResult qr = new QueryResult();
        for (Iterator it = clinfo.iterator(); it.hasNext();) {
            ClassInfo ci = (ClassInfo) it.next();
            Class cls = ci.getBusinessClass();
            WTSet links = new WTHashSet(qrvo2.getObjectVectorIfc().getVector());
            QueryResult qr_temp = EPMHelper.toQueryResult(BuildServiceUtility.expand(links,
                                                         cls,
                                                         "buildTarget",
                                                         null,true, false));
            qr.getObjectVectorIfc().append(qr_temp.getObjectVectorIfc());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("allBuildRules = " + (new WTHashSet(qr)));
        }
        BuildDelegateFactory factory = new BuildDelegateFactory();
        WTSet tempBldTarget = new WTHashSet();

        // Targets of all rules are gathered first so their delegates can filter them as one batch.
        for (; qr.hasMoreElements(); ) {
            BuildRule br = (BuildRule) qr.nextElement();
            tempBldTarget.add(br.getBuildTarget());
        }
        // The loop above consumed the result, so it is reset before the rules are read a second
        // time.
        qr.reset();

        if (logger.isDebugEnabled()) {
            logger.debug("BuildTargets = " + tempBldTarget);
        }

        if (!tempBldTarget.isEmpty()) {
            Map bldtrgtdel = factory.getBuildTargetDelegateMap((BuildTarget[]) tempBldTarget.toArray(new BuildTarget[] {}));
            for (Iterator it = bldtrgtdel.keySet().iterator(); it.hasNext(); ) {
                BuildTargetDelegate bd = (BuildTargetDelegate) it.next();
                Object[] filterobjs = (Object[]) bldtrgtdel.get(bd);
                // Targets a delegate filters out take their rules out of the build too.
                tempBldTarget.removeAll(bd.filterBuildTargets(new WTHashSet(Arrays.asList(filterobjs))));
            }

        }
        if (logger.isDebugEnabled()) {
            logger.debug("BuildTargets after filtering = " + tempBldTarget);
        }
        // now filter out the rules not containing buildtargets from tempBldTarget
        QueryResult buildRules = new QueryResult();
        for (; qr.hasMoreElements(); ) {
            BuildRule br = (BuildRule) qr.nextElement();
            if (tempBldTarget.contains(br.getBuildTarget())) {
                buildRules.getObjectVectorIfc().addElement(br);
            }
        }

        // If filtering removed every rule the call fails.
        if(buildRules.size() < 1) {
            throw new WTException("wt.build.buildResource",
                                  buildResource.NO_BUILD_RULE_FOR_BUILDSOURCEMASTER,
                                  null);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("buildRules = " + new WTHashSet(buildRules));
        }

        // buildRules is a queryresult containing build target rules. Get the masters of the build targets
        HashMap targetMasters = new HashMap();
        // Masters are keyed by object id, so a master reached through several rules or versions is
        // built once; masters that are not BuildTargetMaster are skipped.
        for (; buildRules.hasMoreElements(); ) {
            BuildRule br = (BuildRule) buildRules.nextElement();
            RevisionControlled rc = (RevisionControlled) br.getBuildTarget();
            Master mast = (Master) rc.getMaster();
            if (mast instanceof BuildTargetMaster) {
                Long id = new Long(PersistenceHelper.getObjectIdentifier(mast).getId());
                targetMasters.put(id, mast);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("targetMasters = " + targetMasters);
        }

        // The collected masters go through the array form, which validates them and runs the build
        // transaction.
        QueryResult result = buildTargetMaster((BuildTargetMaster[]) targetMasters.values().toArray(new BuildTargetMaster[] {}));

        if (logger.isTraceEnabled()) {
            logger.trace("leaving buildTargetMasterForSourceMaster with result = " + new WTHashSet(result));
        }

        return result;
    }



    @Override
    public QueryResult buildTargetMasterForSourceMaster(BuildSourceMaster sourceMaster)
        throws WTException {

        if (sourceMaster == null) {
            throw new WTException("wt.build.buildResource",
                                  buildResource.NULL_ARGUMENT,
                                  new Object[] { "sourceMaster" });
        }

        return buildTargetMasterForSourceMaster(new BuildSourceMaster[] { sourceMaster });
    }



    @Override
    public QueryResult getBuiltOccurrences()
        throws WTException {

        // Flattens every context's entry of the built cache into one result; the table exists only
        // during build.
        Vector v = new Vector();
        HashMap ht = (HashMap) MethodContext.getContext().
                get("StandardBuildService.BuiltCache");
        for (Iterator it = ht.values().iterator();
             it.hasNext(); ) {
            WTCollection coll = (WTCollection) it.next();
            for (Iterator i = coll.persistableIterator();
                 i.hasNext(); ) {
                v.addElement(i.next());
            }
        }

        QueryResult qr = new QueryResult(new ObjectVector(v));
        return qr;
    }



    @Override
    public WTSet deleteOccurrences(WTSet occurrences)
        throws WTException {

        HashMap ht = (HashMap) MethodContext.getContext().
                get("StandardBuildService.BuiltCache");
        HashMap otherOccurTable = (HashMap) MethodContext.getContext().
                get("StandardBuildService.OtherBuildableOccsCache");
        // Occurrences whose source identification carries an application tag are taken out of the
        // built-cache entry of their context.
        for (Iterator it = occurrences.persistableIterator();
             it.hasNext(); ) {
            BuildableOccurrence bo = (BuildableOccurrence) it.next();
            BuildReference sourceIdentification = bo.getSourceIdentification();
            // occurrences with an application tag are tracked in the built cache by context id

            if ((sourceIdentification != null) &&
                (sourceIdentification.getApplicationTag()) != null) {

                UsesOccurrence uo = (UsesOccurrence) bo;
                Long id = new Long(((ObjectIdentifier) uo.getContextReference().getKey()).getId());
                ((WTCollection) ht.get(id)).remove(uo);
            }
            else {
                // For any other UsesOccurrence the whole candidate vector of its link is removed
                // from the cache, so other cached candidates under that link leave the cache with
                // it.
                if (bo instanceof UsesOccurrence) {
                    UsesOccurrence uo = (UsesOccurrence) bo;
                    Long id = new Long(((ObjectIdentifier) uo.getLinkReference().getKey()).getId());
                    otherOccurTable.remove(id);
                }

            }
        }
        try
        {
            // The key marks the delete as a build write for its duration; the same set passed in
            // is returned after deleting.
            MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");
            PersistenceHelper.manager.delete(occurrences);
            return occurrences;
        }
        finally
        {
            MethodContext.getContext().remove("BuildableObjectKey");
        }
    }



    @Override
    public BuildableLink updateBuiltReference(BuildableLink link,
                                              BuildReference ref)
        throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" Entering updateBuiltReference with " + link +
                         " and build reference " + ref);
        }

        if (link == null) {
            throw new WTException("wt.build.buildResource",
                                  buildResource.NULL_ARGUMENT,
                                  new Object[] { "link" });
        }

        Hashtable linksTable = (Hashtable) MethodContext.getContext().
                get("StandardBuildService.BuiltLinksCache");
        // The old key is computed from the link's current build reference, before the reference is
        // replaced, so the link can still be found in its old bucket.
        String key =
                getKey(link.getRoleAObjectId(), link.getSourceIdentification());
        WTHashSet set = (WTHashSet) linksTable.get(key);

        // The link moves from its old bucket to the bucket of the new reference, and an emptied
        // old bucket is removed from the table.
        if (set != null) {
            set.remove(link);
            if (set.isEmpty()) {
                linksTable.remove(key);
            }
        }

        // Only the key table changes; the parent-to-child table is keyed by object ids, which the
        // build reference does not affect.
        String newKey = getKey(link.getRoleAObjectId(), ref);
        WTHashSet s = (WTHashSet) linksTable.get(newKey);

        if (s == null) {
            s = new WTHashSet();
            linksTable.put(newKey, s);
        }
        s.add(link);
        // A veto from the setter is rethrown as a WTException.
        try {
            link.setSourceIdentification(ref);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return link;
    }



    @Override
    public WTCollection storeBuildableLinks(WTCollection links)
        throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" Entering storeBuildableLinks with " + links);
        }
        if (links == null) {
            throw new WTException("wt.build.buildResource",
                                  buildResource.NULL_ARGUMENT,
                                  new Object[] { "links" });
        }

        // Every link must already carry a built mark; the first one without it fails the call
        // before anything is saved.
        for (Iterator it = links.persistableIterator();
             it.hasNext(); ) {

            BuildableLink link = (BuildableLink) it.next();
            if (!BuildHelper.isMarkedAsBuilt(link)) {
                throw new WTException("wt.build.buildResource",
                                      buildResource.MUST_PROVIDE_IDENTIFIER,
                                      null);
            }
        }

        try
        {
            // The key marks the save as a build write so this class's listeners skip their checks;
            // finally removes it.
            MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");
            WTCollection coll = PersistenceHelper.manager.save(links);
            // The collection returned by save is the one cached and returned.
            cacheAsBuildableLink(coll);

            return coll;
        }
        finally
        {
            MethodContext.getContext().remove("BuildableObjectKey");
        }
    }



    void cacheAsBuildableLink(WTCollection links)
        throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" Entering cacheAsBuildableLink with " + links);
        }

        // All four tables come from the method context, so this works only while build has them in
        // place.
        Hashtable linksTable =
                (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCache");

        Hashtable linksTableParent2Child =
                (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCacheParent2Child");

        Hashtable otherLinks =
                (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherBuildableLinksCache");

        Hashtable otherNonBuildableLinks =
                (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherNonBuildableLinksCache");

        // place the links in the built links table
        for (Iterator it = links.persistableIterator();
             it.hasNext(); ) {

            // The first pass marks each link as built by the application and files it in both
            // built tables.
            BuildableLink link = (BuildableLink) it.next();

            // mark it as built by the application
            link.getSourceIdentification().setBuiltByApplication(true);

            // The key combines the link's parent id with its build reference, so links with the
            // same parent and reference share a bucket.
            String key =
                    getKey(link.getRoleAObjectId(),
                            link.getSourceIdentification());

            WTHashSet set = (WTHashSet) linksTable.get(key);
            if (set == null) {
                set = new WTHashSet();
                linksTable.put(key, set);
            }
            set.add(link);

            Persistable persistableBO = link.getPersistable();
            Persistable pERoleA = link.getRoleAObject();
            Long idA = new Long(PersistenceHelper.getObjectIdentifier(pERoleA).getId());
            Long idB = new Long(PersistenceHelper.getObjectIdentifier(persistableBO).getId());
            
            // The pair key is the parent id followed directly by the child id; ids 100 and 2005
            // give "1002005".
            String longId = "" + idA + idB;
                    
            WTHashSet plset = (WTHashSet) linksTableParent2Child.get(longId);
            if (plset == null) {
            	plset = new WTHashSet();
            	linksTableParent2Child.put(longId, plset);
            }
            plset.add(link);
        }

        // The second pass takes each link out of both unbuilt vectors of its pair, so it is not
        // listed as built and unbuilt at once; emptied vectors stay in place.
        for (Iterator it = links.persistableIterator();
             it.hasNext(); ) {
            BuildableLink link = (BuildableLink) it.next();

            Persistable persistableBO = link.getPersistable();
            Persistable pERoleA = link.getRoleAObject();
            Long idA = new Long(PersistenceHelper.getObjectIdentifier(pERoleA).getId());
            Long idB = new Long(PersistenceHelper.getObjectIdentifier(persistableBO).getId());
            String longId = "" + idA + idB;
            
            ObjectVectorIfc objIfc = (ObjectVectorIfc) otherLinks.get(longId);
            if (objIfc != null) {
                objIfc.removeElement(link);
            }
            objIfc = (ObjectVectorIfc) otherNonBuildableLinks.get(longId);
            if (objIfc != null) {
                objIfc.removeElement(link);
            }
        }

        if(logger.isDebugEnabled()) {
            logger.debug("builtLinksTable = " + linksTable);
            logger.debug("builtLinksTableParent2Child = " + linksTableParent2Child);
            logger.debug("otherLinksTable = " + otherLinks);
            logger.debug("otherNonBuildableLinksTable = " + otherNonBuildableLinks);
        }

        if(logger.isTraceEnabled()) {
            logger.trace("leaving cacheAsBuildableLink");
        }
    }



    @Override
    public void storeLinks(WTCollection buildableLinks,
                           WTCollection nonbuildableLinks)
            throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" Entering storeLinks with buildableLinks" + buildableLinks +
                        " nonBuildableLinks = " + nonbuildableLinks);
        }

        // Both collections are saved in one call and only then cached.
        WTHashSet hashset = new WTHashSet();
        hashset.connectAll(buildableLinks);
        hashset.connectAll(nonbuildableLinks);

        try
        {
            MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");
            PersistenceHelper.manager.save(hashset);
            // Buildable links are cached first; cacheAsNonBuildableLink then takes any link
            // present in both collections out of the built tables again.
            cacheAsBuildableLink(buildableLinks);
            cacheAsNonBuildableLink(nonbuildableLinks);
        }
        finally
        {
            MethodContext.getContext().remove("BuildableObjectKey");
        }

        if(logger.isTraceEnabled()) {
            logger.trace(" Leaving storeLinks");
        }
    }



    @Override
    public void deleteLinks(WTSet links)
        throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" Entering deleteLinks with " + links);
        }

        if (links == null) {
            throw new WTException("wt.build.buildResource",
                                  buildResource.NULL_ARGUMENT,
                                  new Object[] { "links" });
        }
        try
        {
            // The key is set before the caches are touched and stays until after the delete, so
            // listeners fired by the delete see a build write in progress.
            MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");

            Hashtable linksTable = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCache");

            Hashtable linksTableParent2Child =
                    (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCacheParent2Child");

            Hashtable otherLinks =
                    (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherBuildableLinksCache");

            Hashtable otherNonBuildableLinks =
                    (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherNonBuildableLinksCache");


            for (Iterator it = links.persistableIterator();
                 it.hasNext(); ) {

                BuildableLink link = (BuildableLink) it.next();
                // Only links with a built mark are in the built tables, so only they are removed
                // from both.
                if (BuildHelper.isMarkedAsBuilt(link)) {

                    String key = getKey(link.getRoleAObjectId(), link.getSourceIdentification());
                    WTHashSet set = (WTHashSet) linksTable.get(key);
                    if ((set != null) && (set.isEmpty() == false)) {
                        set.remove(link);
                        if (set.isEmpty()) {
                            linksTable.remove(key);
                        }
                    }
                    
                    Persistable persistableBO = link.getPersistable();
                    Persistable pERoleA = link.getRoleAObject();
                    Long idA = new Long(PersistenceHelper.getObjectIdentifier(pERoleA).getId());
                    Long idB = new Long(PersistenceHelper.getObjectIdentifier(persistableBO).getId());
                    String longId = "" + idA + idB;
                    
                    WTHashSet plset = (WTHashSet) linksTableParent2Child.get(longId);
                    if ((plset != null) && (plset.isEmpty() == false)) {
                        plset.remove(link);
                        if (plset.isEmpty()) {
                            linksTableParent2Child.remove(longId);
                        }
                    }
                    
                }
                // Also delete it from otherLinks and otherNonBuildableLinks tables
                Persistable persistableBO = link.getPersistable();
                // Every link, built or not, is removed from both unbuilt vectors of its pair, and
                // emptied vectors are dropped.
                Persistable pERoleA = link.getRoleAObject();
                Long idA = new Long(PersistenceHelper.getObjectIdentifier(pERoleA).getId());
                Long idB = new Long(PersistenceHelper.getObjectIdentifier(persistableBO).getId());
                String longId = "" + idA + idB;
            
                ObjectVectorIfc objIfc = (ObjectVectorIfc) otherLinks.get(longId);
                if ((objIfc != null) && (objIfc.isEmpty() == false)) {
                    objIfc.removeElement(link);
                    if (objIfc.isEmpty()) {
                        otherLinks.remove(longId);
                    }
                }
                objIfc = (ObjectVectorIfc) otherNonBuildableLinks.get(longId);
                if ((objIfc != null) && (objIfc.isEmpty() == false)) {
                    objIfc.removeElement(link);
                    if (objIfc.isEmpty()) {
                        otherNonBuildableLinks.remove(longId);
                    }
                }

            }

            // The delete runs after all cache entries for the links were removed.
            PersistenceHelper.manager.delete(links);

            if(logger.isTraceEnabled()) {
                logger.trace("leaving deleteLinks");
            }
        }
        finally
        {
            MethodContext.getContext().remove("BuildableObjectKey");
        }
    }



    @Override
    public WTCollection storeAsNonBuildableLinks(WTCollection links)
        throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" Entering storeNonBuildableLinks with " + links);
        }

        if (links == null) {
            throw new WTException("wt.build.buildResource",
                                  buildResource.NULL_ARGUMENT,
                                  new Object[] { "links" });
        }
        
        try
        {
            // Same pattern as storeBuildableLinks, but the links need no built mark and are cached
            // as non-buildable.
            MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");
            WTCollection col = PersistenceHelper.manager.save(links);
            cacheAsNonBuildableLink(col);
            return col;
        }
        finally
        {
            MethodContext.getContext().remove("BuildableObjectKey");
        }
    }

    
    /**
     * For the given collection of non-bulk BuildableLinks, add each link to the various
     * caches necessary to flag the BuildableLink as nonbuildable.
     * @param nonBulkBuildableLinks WTCollection
     */
    void cacheAsNonBuildableLink(WTCollection nonBulkBuildableLinks) throws WTException {
        if(logger.isTraceEnabled())
            logger.trace(" Entering cacheAsNonBuildableLink with " + nonBulkBuildableLinks);
        
        // All four tables come from the method context, so this works only during build.
        Hashtable builtLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCache");
        Hashtable builtLinksCacheParent2Child = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCacheParent2Child");
        Hashtable otherBuildableLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherBuildableLinksCache");
        Hashtable otherLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherNonBuildableLinksCache");
        
        Iterator iterator = nonBulkBuildableLinks.persistableIterator();
        while(iterator.hasNext()) {
            BuildableLink buildableLink = (BuildableLink) iterator.next();
            
            Persistable child = buildableLink.getPersistable();
            Persistable parent = buildableLink.getRoleAObject();
            BuildReference nonBulkItemTarget = buildableLink.getSourceIdentification();
            // A link without a build reference cannot be in the key table, so that step is skipped
            // for it.
            if(nonBulkItemTarget != null) {
                // The key is computed while the reference is still on the link, before markAsBuilt
                // clears it.
                String cachedLinksKey = getKey(buildableLink.getRoleAObjectId(), nonBulkItemTarget);
                WTHashSet cachedLinks = (WTHashSet) builtLinksCache.get(cachedLinksKey);
                if(cachedLinks != null) {
                    cachedLinks.remove(buildableLink);
                    if(cachedLinks.isEmpty()) {
                        builtLinksCache.remove(cachedLinksKey);
                    }
                }
                // Clear the built mark on this link.
                BuildHelper.markAsBuilt((BuildableLink)buildableLink, null);
            }
            
            Long parentObjectId = new Long(PersistenceHelper.getObjectIdentifier(parent).getId());
            Long childObjectId  = new Long(PersistenceHelper.getObjectIdentifier(child).getId());
            String parentChildId = "" + parentObjectId + childObjectId;
            // The link also leaves the candidate vector and the built parent-to-child set of its
            // pair; an emptied candidate vector stays, an emptied built set is removed.
            ObjectVectorIfc otherBuildableLinks = (ObjectVectorIfc) otherBuildableLinksCache.get(parentChildId);
            if(otherBuildableLinks != null)
                otherBuildableLinks.removeElement(buildableLink);
            
            WTCollection builtLinks = (WTHashSet) builtLinksCacheParent2Child.get(parentChildId);
            if(builtLinks != null) {
                builtLinks.remove(buildableLink);
                if(builtLinks.isEmpty()) {
                    builtLinksCacheParent2Child.remove(parentChildId);
                }
            }
        }

        // A second pass appends every link to the non-buildable vector of its pair, creating the
        // vector on first use.
        iterator = nonBulkBuildableLinks.persistableIterator();
        while(iterator.hasNext()) {
            BuildableLink buildableLink = (BuildableLink) iterator.next();

            Persistable child = (Persistable) buildableLink.getPersistable();
            Persistable parent = (Persistable) buildableLink.getRoleAObject();

            Long parentObjectId = new Long(PersistenceHelper.getObjectIdentifier(parent).getId());
            Long childObjectId  = new Long(PersistenceHelper.getObjectIdentifier(child).getId());
            String parentChildId = "" + parentObjectId + childObjectId;
            ObjectVectorIfc otherNonBuildableLinks = (ObjectVectorIfc) otherLinksCache.get(parentChildId);
            if(otherNonBuildableLinks == null) {
                otherNonBuildableLinks = new ObjectVector();
                otherLinksCache.put(parentChildId, otherNonBuildableLinks);
            }
            otherNonBuildableLinks.addElement((BuildableLink) buildableLink);
        }

        if(logger.isDebugEnabled()) {
            logger.debug("builtLinksTable = " + builtLinksCache);
            logger.debug("otherLinksTable = " + otherBuildableLinksCache);
            logger.debug("otherNonBuildableLinksTable = " + otherLinksCache);
        }

        if(logger.isTraceEnabled())
            logger.trace("leaving cacheAsNonBuildableLink");
    }

    
    /**
     * Query for a collection of BuildableLinks that have not been marked to indicate that they were
     * built by either this application or another.
     * @return A collection of BuildableLinks that have not been built.
     */
    @Override
    public WTCollection getUnusedBuildableLinks() throws WTException {
        if(logger.isTraceEnabled())
            logger.trace("Entering getUnusedBuildableLinks");
        
        // Links in the built table had their flag cleared when build loaded them, so those still
        // unflagged were not reused during this build.
        Hashtable builtLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCache");
        Enumeration e = builtLinksCache.elements();
        WTCollection unusedLinks = new WTHashSet();
        while(e.hasMoreElements()) {
            WTHashSet links = (WTHashSet) e.nextElement();
            for(Iterator iterator = links.persistableIterator(); iterator.hasNext(); ) {
                BuildableLink tempLink = (BuildableLink) iterator.next();
                if(!tempLink.getSourceIdentification().isBuiltByApplication())
                    unusedLinks.add(tempLink);
            }
        }
        
        // Candidate links count as unused unless they have since been marked built.
        Hashtable otherBuildableLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherBuildableLinksCache");
        e = otherBuildableLinksCache.elements();
        while(e.hasMoreElements()) {
            ObjectVector otherLinks = (ObjectVector) e.nextElement();
            
            for(Iterator iterator = otherLinks.getVector().listIterator(); iterator.hasNext(); ) {
                BuildableLink tempLink = (BuildableLink) iterator.next();
                if(!BuildHelper.isMarkedAsBuilt(tempLink))
                    unusedLinks.add(tempLink);
            }
        }
        
        if(logger.isTraceEnabled())
            logger.trace("leaving getUnusedBuildableLinks with unusedLinks = " + unusedLinks);
        
        return unusedLinks;
    }


    /**
     * Query for a collection of BuildableLinks between a parent and a child BuildableObject that
     * have been marked as built.  Only links deemed to be marked as built are returned in the result.
     * @param parent BuildableObject containing the link in the roleA position.
     * @param child BuildableObject containing the link in the roleB position.
     * @return A collection of BuildableLink objects that have been marked as built.
     * @throws WTException
     */
    @Override
    public QueryResult getBuiltLinks(Persistable parent, Persistable child) throws WTException {
        if(logger.isTraceEnabled())
            logger.trace("Entering getBuiltLinks with parent = " + parent + " child = " + child);
        
        // The pair key is the parent id followed by the child id, matching how build and
        // cacheAsBuildableLink fill the table.
        Long parentObjectId = new Long(PersistenceHelper.getObjectIdentifier(parent).getId());
        Long childObjectId = new Long(PersistenceHelper.getObjectIdentifier(child).getId());
        String parentChildId = "" + parentObjectId + childObjectId;
        
        ObjectVector result = new ObjectVector();
        Hashtable builtLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCacheParent2Child");
        WTCollection builtLinks = (WTHashSet) builtLinksCache.get(parentChildId);
        
        if(builtLinks != null) {
            Iterator iterator = builtLinks.persistableIterator();
            while(iterator.hasNext()) {
                BuildableLink link = (BuildableLink) iterator.next();
                // A link whose mark was cleared after caching stays in the set but is left out
                // here.
                if(BuildHelper.isMarkedAsBuilt(link))
                    result.addElement(link);
            }
        }
        
        if(logger.isTraceEnabled())
            logger.trace("Leaving getBuiltLinks with result = " + result);
        
        return new QueryResult(result);
    }

    
    /**
     * Query for a collection of BuildableLinks between a parent and a child that have not been
     * marked as built.
     * @param parent BuildableObject containing the link in the roleA position.
     * @param child BuildableObject containing the link in the roleB position.
     * @return A collection of BuildableLink objects that have not been marked as built.
     * @throws WTException
     */
    @Override
    public QueryResult getCandidateLinks(Persistable parent, Persistable child) throws WTException {
        // Reads the candidate vector of the parent and child pair and skips links marked built
        // since; an unknown pair gives an empty result.
        ObjectVector result = new ObjectVector();
        
        Long parentObjectId = new Long(PersistenceHelper.getObjectIdentifier(parent).getId());
        Long childObjectId = new Long(PersistenceHelper.getObjectIdentifier(child).getId());
        String parentChildId = "" + parentObjectId + childObjectId;
        
        Hashtable otherBuildableLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherBuildableLinksCache");
        ObjectVectorIfc internalResults = (ObjectVectorIfc) otherBuildableLinksCache.get(parentChildId);
        if(internalResults != null) {
            for(Iterator iterator = internalResults.getVector().listIterator(); iterator.hasNext(); ) {
                BuildableLink link = (BuildableLink) iterator.next();
                if(!BuildHelper.isMarkedAsBuilt(link))
                    result.addElement(link);
            }
        }
        
        return new QueryResult(result);
    }


    /**
     * Query for a collection of BuildableLinks between a parent and a child that were cached as
     * non-buildable and have not been marked as built.
     *    
     * @param parent BuildableObject containing the link in the roleA position.
     * @param child BuildableObject containing the link in the roleB position.
     * @return A collection of BuildableLinks that are not for this application.
     * @throws WTException
     */
    @Override
    public QueryResult getNonBuildableLinks(Persistable parent, Persistable child) throws WTException {
        // Reads the non-buildable vector of the pair and skips links marked built since; an
        // unknown pair gives an empty result.
        ObjectVector result = new ObjectVector();
        
        Long parentObjectId = new Long(PersistenceHelper.getObjectIdentifier(parent).getId());
        Long childObjectId = new Long(PersistenceHelper.getObjectIdentifier(child).getId());
        String parentChildId = "" + parentObjectId + childObjectId;
        
        Hashtable otherNonBuildableLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherNonBuildableLinksCache");
        ObjectVectorIfc internalResults = (ObjectVectorIfc) otherNonBuildableLinksCache.get(parentChildId);
        if(internalResults != null) {
            for(Iterator iterator = internalResults.getVector().listIterator(); iterator.hasNext(); ) {
                BuildableLink link = (BuildableLink) iterator.next();
                if(!BuildHelper.isMarkedAsBuilt(link))
                    result.addElement(link);
            }
        }
        
        return new QueryResult(result);
    }

    
    /**
     * Build a collection of BuildTarget objects.
     * @param targets BuildTarget[]
     * @param configSpec The Configuration Specification for which to find applicable rules.
     * @return QueryResult containing results in the same order as input targets
     * @throws NoRulesToBuildException
     * @throws WTException
     */
    @Override
    public QueryResult buildTarget(BuildTarget[] targets, ConfigSpec configSpec) 
                                          throws WTException, NoRulesToBuildException {
        
        // WTArrayList keeps the input order, and each target is then looked up in the result map,
        // so position i of the result belongs to targets[i].
        WTValuedMap valuedMap = buildTarget(
                        new WTArrayList(Arrays.asList(targets)), configSpec);
        Vector unsortedTargets = new Vector();
        for (int i = 0; i < targets.length; i++) {
            unsortedTargets.addElement(valuedMap.getPersistable(targets[i]));
        }
        
        // A target listed twice appears twice in the result.
        return new QueryResult(new ObjectVector(unsortedTargets));
    }

    
    /**
     * Build all BuildTargets for the given collection of BuildSource objects.
     * @param sources BuildSource[]
     * @param configSpec The Configuration Specification for which to find applicable rules.
     * @return QueryResult containing BuildTargets that are built using input sources.
     * @throws NoRulesToBuildException
     * @throws WTException
     */
    @Override
    public QueryResult buildTargetsForSource(BuildSource[] sources, ConfigSpec configSpec) 
                                          throws WTException, NoRulesToBuildException {
        
        // The set removes duplicate sources before they are resolved.
        WTSet sourceSetOfBuildSource = new WTHashSet(Arrays.asList(sources));
        return buildTargetsForSource(sourceSetOfBuildSource, configSpec);
    }

    
    /**
     * For the specified targetParent and buildReference, retrieve the specified BuildableLink.
     * @param targetParent BuildTarget
     * @param buildReference BuildReference
     * @return BuildableLink 
     */
    @Override
    public BuildableLink getBuiltLink(BuildTarget targetParent, BuildReference buildReference) 
                                                                       throws WTException {
        if(logger.isTraceEnabled())
            logger.trace("Entering getBuiltLink with targetParent = " + targetParent +
                            " buildReference = " + buildReference);
        
        // Stays null outside a build, when the table is absent, or when no link is cached under
        // the key.
        BuildableLink result = null;
        Hashtable builtLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCache");
        
        if(builtLinksCache != null) {
            ObjectIdentifier targetParentId = PersistenceHelper.getObjectIdentifier(targetParent);
            String cachedLinksKey = getKey(targetParentId, buildReference);
            WTHashSet cachedLinks = (WTHashSet) builtLinksCache.get(cachedLinksKey);
            
            if(logger.isDebugEnabled())
                logger.debug("builtLinks = " + cachedLinks);
            
            if(cachedLinks != null) {
                // With one cached link it is returned directly; with several, the preference is a
                // link not built by the application and without built occurrences, then any link
                // not built by the application, then the first link.
                if(cachedLinks.size() == 1) 
                    result = (BuildableLink) cachedLinks.persistableIterator().next();
                else {
                    // More than one link is cached; prefer one not built by the application.
                    
                    // First, see if there are any without an occurrence.
                    for(Iterator iterator = cachedLinks.persistableIterator(); iterator.hasNext(); ) {
                        // Example: L1 built by the application, L2 not built by it but with a
                        // built occurrence, and L3 with neither give L3; without L3 the result is
                        // L2.
                        BuildableLink tempLink = (BuildableLink) iterator.next();
                        if(!BuildHelper.isBuiltByApplication(tempLink)) {
                            if(getBuiltOccurrences((OccurrenceableLink) tempLink).isEmpty()) {
                                result = tempLink;
                                break;
                            }
                        }
                    }
                    
                    // If this fails, take any link not built by the application.
                    if(result == null) {
                        for(Iterator iterator = cachedLinks.persistableIterator(); iterator.hasNext(); ) {
                            BuildableLink tempLink = (BuildableLink) iterator.next();
                            if(!BuildHelper.isBuiltByApplication(tempLink)) {
                                result = tempLink;
                                break;
                            }
                        }
                    }
                    
                    // Otherwise fall back to the first cached link.
                    if(result == null)
                        result = (BuildableLink) cachedLinks.persistableIterator().next();
                }
            }
        }
        if(logger.isTraceEnabled())
            logger.trace("Leaving getBuiltLink with buildableLink = " + result);
            
        return result;
    }

    
    /**
     * For the specified targetParent and buildReference, retrieve the BuildableLink that is or is not
     * for a bulk association.
     * @param targetParent BuildTarget
     * @param buildReference BuildReference
     * @param isBulkAssociation boolean - true means to get the link for bulk association.
     * @return BuildableLink 
     */
    @Override
    public BuildableLink getBuiltLink(BuildTarget targetParent, BuildReference buildReference,
                                             boolean isBulkAssociation) throws WTException {

        if(logger.isTraceEnabled())
            logger.trace("Entering getBuiltLink with targetParent = " + targetParent +
                            " buildReference = " + buildReference + " bulkItem = " + isBulkAssociation);
        
        // Returns the first cached link whose bulk-item state equals isBulkAssociation, or null;
        // iteration order decides among several matches.
        WTCollection cachedLinks;
        BuildableLink result = null;
        Hashtable builtLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCache");
        
        if(builtLinksCache != null) {
            ObjectIdentifier targetParentId = PersistenceHelper.getObjectIdentifier(targetParent);
            String cachedLinksKey = getKey(targetParentId, buildReference);
            cachedLinks = (WTHashSet) builtLinksCache.get(cachedLinksKey);
            if(logger.isDebugEnabled())
                logger.debug("key = " + cachedLinksKey + " builtLinks = " + cachedLinks);
            
            if(cachedLinks != null) {
                for(Iterator iterator = cachedLinks.persistableIterator(); iterator.hasNext(); ) {
                    OccurrenceableLink tempLink = (OccurrenceableLink) iterator.next();
                    if(isBulkAssociation) {
                        if(BuildServiceUtility.isLinkForBulkItem(tempLink)) {
                            result = (BuildableLink) tempLink;
                            break;
                        }
                    } else {
                        if(!BuildServiceUtility.isLinkForBulkItem(tempLink)) {
                            result = (BuildableLink) tempLink;
                            break;
                        }
                    }
                }
            }
        }

        if(logger.isTraceEnabled())
            logger.trace("Leaving getBuiltLink with buildableLink = " + result);
        
        return result;
    }

    
    @Override
    public QueryResult saveUsesOccurrenceAndData(UsesOccurrence occ, WTCollection occData) throws WTException {
        if(logger.isTraceEnabled())
            logger.trace("Entering saveUsesOccurrenceAndData with occurrence = " + occ +
                            " occurrenceData = " + occData);
        
        // All tables come from the method context, so this method works only during build.
        HashMap builtOccsMap = (HashMap) MethodContext.getContext().get("StandardBuildService.BuiltCache");
        HashMap otherBuildableOccsMap = (HashMap) MethodContext.getContext().get("StandardBuildService.OtherBuildableOccsCache");
        HashMap otherNonBuildableOccsMap = (HashMap) MethodContext.getContext().get("StandardBuildService.OtherNonBuildableOccsCache");
        
        if(logger.isDebugEnabled()) {
            logger.debug("builtOccurrences = " + builtOccsMap);
            logger.debug("otherBuildableOccurrences = " + otherBuildableOccsMap);
            logger.debug("otherNonBuildableOccurrences = " + otherNonBuildableOccsMap);
        }
        
        // First, put a non-persistent occurrence in the builtOccurrences.
        if(!PersistenceHelper.isPersistent(occ) && occ instanceof BuildableOccurrence) {
            // A new buildable occurrence goes straight into the built cache of its context, keyed
            // by the context's object id.
            Long proxyId = new Long(((ObjectIdentifier) occ.getContextReference().getKey()).getId());
            WTCollection builtOccurrences = (WTCollection) builtOccsMap.get(proxyId);
            if(builtOccurrences == null) {
                builtOccurrences = new WTHashSet();
                builtOccsMap.put(proxyId, builtOccurrences);
            }
            builtOccurrences.add(occ);
            
            if(logger.isDebugEnabled())
	        logger.debug("parentId = " + proxyId + " occs = " + builtOccurrences);
        }
        
        // Now, remove the occurrence from the otherBuildableOccurrences, if it's there.
        boolean found = false;
        if(logger.isDebugEnabled())
            logger.debug("removing occurrence from OTHERBUILDABLEOCCSCACHE");
            
        // A stored occurrence counts as built only if it is found in the candidate vector of its
        // link; it then moves from that vector to the built cache of its context.
        if(PersistenceHelper.isPersistent(occ) && occ instanceof BuildableOccurrence) {
            Long oid = new Long(PersistenceHelper.getObjectIdentifier(occ.getLink()).getId());
            ObjectVectorIfc occurrencesVector = (ObjectVectorIfc) otherBuildableOccsMap.get(oid);
            
            if(logger.isDebugEnabled())
                logger.debug("oid = " + oid);
            
            if(occurrencesVector != null) {
                if(logger.isDebugEnabled())
                    logger.debug(" occurrencesVector = " + occurrencesVector.getVector());
                
                for(Iterator iterator = occurrencesVector.getVector().listIterator(); iterator.hasNext();) {
                    BuildableOccurrence bo = (BuildableOccurrence) iterator.next();
                    
                    if(logger.isDebugEnabled())
                        logger.debug("bo = " + bo);
                    
                    // Matching is by persistent identity, and removal goes through the cached
                    // vector's own iterator, so the cached vector itself shrinks.
                    if(PersistenceHelper.isEquivalent(bo, occ)) {
                        iterator.remove();
                        found = true;
                        break;
                    }
                }
                
                
                // If we found the occurrence, then put it in the builtCache.
                if(found) {
                    Long proxyId = new Long(((ObjectIdentifier) occ.getContextReference().getKey()).getId());
                    WTCollection builtOccurrences = (WTCollection) builtOccsMap.get(proxyId);
                    if(builtOccurrences == null) {
                        builtOccurrences = new WTHashSet();
                        builtOccsMap.put(proxyId, builtOccurrences);
                    }
                    builtOccurrences.add(occ);
                    
                    if(logger.isDebugEnabled())
                        logger.debug("parentId = " + proxyId + " occs = " + builtOccurrences);
                }
            } 
        }
        
        // Now, remove the occurrence from the otherNonBuildableOccurrences, if it's there.
        found = false;
        if(logger.isDebugEnabled())
            logger.debug("removing occurrence from OTHERNONBUILDABLEOCCSCACHE");
            
        // The same move is tried from the non-buildable set of the link; an occurrence found in
        // neither table is not added to the built cache.
        if(PersistenceHelper.isPersistent(occ) && occ instanceof BuildableOccurrence) {
            Long oid = new Long(PersistenceHelper.getObjectIdentifier(occ.getLink()).getId());
            WTCollection subsumableOccurrences = (WTHashSet) otherNonBuildableOccsMap.get(oid);
            if(logger.isDebugEnabled())
                logger.debug("oid = " + oid + " subsumableOccurrences = " + subsumableOccurrences);
            
            if(subsumableOccurrences != null) {
                for(Iterator iterator = subsumableOccurrences.persistableIterator(); iterator.hasNext();) {
                    BuildableOccurrence bo = (BuildableOccurrence) iterator.next();
                    
                    if(logger.isDebugEnabled())
                        logger.debug("bo = " + bo);
                    
                    if(PersistenceHelper.isEquivalent(bo, occ)) {
                        iterator.remove();
                        found = true;
                        break;
                    }
                }
                
                // If we found the occurrence, then put it in the builtCache.
                if(found) {
                    Long proxyId = new Long(((ObjectIdentifier) occ.getContextReference().getKey()).getId());
                    WTCollection builtOccurrences = (WTCollection) builtOccsMap.get(proxyId);
                    if(builtOccurrences == null) {
                        builtOccurrences = new WTHashSet();
                        builtOccsMap.put(proxyId, builtOccurrences);
                    }
                    builtOccurrences.add(occ);
                    
                    if(logger.isDebugEnabled())
                        logger.debug("parentId = " + proxyId + " occs = " + builtOccurrences);
                }
            }
        }

        // Now, remove the occurrence from the occurrencesToSave (if it's there) and add it in again with new data.
        WTKeyedHashMap occurrencesToSaveMap = (WTKeyedHashMap) MethodContext.getContext().get("StandardBuildService.OccurrencesToSave");
        // Any earlier entry for the occurrence is removed before the new pair and data are put, so
        // the data of the last call wins.
        occurrencesToSaveMap.remove(occ);
        WTKeyedHashMap usesOccurrencesDataMap = (WTKeyedHashMap) MethodContext.getContext().get("StandardBuildService.UsesOccurrencesData");
        usesOccurrencesDataMap.remove(occ);
        
        // The pair is what build reads at the end: index 0 the occurrence, index 1 its data.
        Object pair[] = new Object[] {occ, occData};
        occurrencesToSaveMap.put(occ, pair);
        usesOccurrencesDataMap.put(occ, occData);
        
        if(logger.isDebugEnabled())
            logger.debug("occurrencesToSave = " + occurrencesToSaveMap);
        
        // The result holds only the occurrence passed in.
        QueryResult qr = new QueryResult();
        qr.getObjectVectorIfc().addElement(occ);
        return qr;
    }

    
    /**
     * Get the WTCollection of data objects that corresponds to a UsesOccurrence.
     * @param occ UsesOccurrence
     */
    @Override
    public WTCollection getUsesOccurrenceData(UsesOccurrence occ) throws WTException {
        // Returns null when the occurrence was never registered or no data table is in place.
        WTKeyedHashMap occurrencesDataToSave = (WTKeyedHashMap) MethodContext.getContext().get("StandardBuildService.UsesOccurrencesData");
        return (WTCollection) occurrencesDataToSave.get(occ);
    }


    /**
     * Register listeners.
     **/
    @Override
    protected void performStartupProcess() throws ManagerException {
        // PRE_MODIFY listener for mixed collections: built occurrences are checked first, then
        // participating buildable objects, build histories, IBA holders and choice links, in that
        // order.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        PersistenceManagerEvent persistenceManagerEvent = (PersistenceManagerEvent) objectEvent;
                        Object eventObject = persistenceManagerEvent.getEventTarget();
                        // Only events whose target is a WTCollection are handled; other targets
                        // pass through untouched.
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildHistoryCollection = ((WTCollection) eventObject).subCollection(BuildHistory.class);
                            WTCollection occurrences = ((WTCollection) eventObject).subCollection(
                                    BuildableOccurrence.class);
                            if (occurrences.size() > 0) {
                                processPreModifyOccurrences(occurrences, persistenceManagerEvent);
                            }
                            WTCollection buildableObjects = ((WTCollection) eventObject).subCollection(
                                    BuildableObject.class);
                            // Buildable objects are narrowed to those taking part in the build
                            // before their delegates see them.
                            if (buildableObjects.size() > 0) {
                                processBuildableObjects(getObjectsParticipatingInBuild(buildableObjects),
                                        persistenceManagerEvent);
                            }
                            // Any build history in the collection makes the whole modify fail.
                            if (buildHistoryCollection.size() > 0) {
                                vetoBuildHistoryAction(buildHistoryCollection);
                            }
                            final WTCollection ibaHolders = ((WTCollection) eventObject).subCollection(
                                    IBAHolder.class, true);
                            if (ibaHolders.size() > 0) {
                                processIBAHolders(ibaHolders, persistenceManagerEvent);
                            }
                            final WTCollection choiceLinks = ((WTCollection) eventObject).subCollection(ChoiceMappableChoiceLink.class);
                            // The early return skips only the choice-link step, which comes last.
                            if (choiceLinks.isEmpty()) {
                                return;
                            }
                            processChoiceMappableChoiceLink(choiceLinks, persistenceManagerEvent);
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

        // PRE_DELETE listener: buildable objects and histories first, then the rules attached to
        // deleted sources and targets, and finally choice links.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        PersistenceManagerEvent persistenceManagerEvent = (PersistenceManagerEvent) objectEvent;
                        Object eventObject = persistenceManagerEvent.getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildHistoryCollection = ((WTCollection) eventObject).subCollection(BuildHistory.class);
                            WTCollection buildSourceCollection = ((WTCollection) eventObject).subCollection(
                                    BuildSource.class);
                            WTCollection buildTargetCollection = ((WTCollection) eventObject).subCollection(
                                    BuildTarget.class);
                            WTCollection buildableObjects = ((WTCollection) eventObject).subCollection(
                                    BuildableObject.class);
                            if (buildableObjects.size() > 0) {
                                processBuildableObjects(getObjectsParticipatingInBuild(buildableObjects),
                                        persistenceManagerEvent);
                            }
                            if (buildHistoryCollection.size() > 0) {
                                vetoBuildHistoryAction(buildHistoryCollection);
                            }
                            // Deleted sources and targets are passed to the event delegates of the
                            // rules that reference them.
                            if (buildSourceCollection.size() > 0) {
                                processBuildSourceEvent(buildSourceCollection, persistenceManagerEvent);
                            }
                            if (buildTargetCollection.size() > 0) {
                                processBuildTargetEvent(buildTargetCollection, persistenceManagerEvent);
                            }
                            WTCollection collection = ((WTCollection) eventObject).subCollection(ChoiceMappableChoiceLink.class);
                            if (collection.isEmpty()) {
                                return;
                            }
                            processChoiceMappableChoiceLink(collection, persistenceManagerEvent);
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        // PRE_STORE listener: user IBAs of occurrences, histories, rules, new buildable objects
        // and choice links.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        PersistenceManagerEvent persistenceManagerEvent = (PersistenceManagerEvent) objectEvent;
                        Object eventObject = persistenceManagerEvent.getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildRuleCollection = ((WTCollection) eventObject).subCollection(BuildRule.class);
                            WTCollection buildHistoryCollection = ((WTCollection) eventObject).subCollection(BuildHistory.class);
                            // Only UsesOccurrenceUserIBAs holders are handled on store, while the
                            // modify listener above handles every IBAHolder.
                            WTCollection ibaHolders = ((WTCollection) eventObject).subCollection(
                                    UsesOccurrenceUserIBAs.class, true);
                            if (ibaHolders.size() > 0) {
                                processIBAHolders(ibaHolders, persistenceManagerEvent);
                            }
                            if (buildHistoryCollection.size() > 0) {
                                vetoBuildHistoryAction(buildHistoryCollection);
                            }
                            if (buildRuleCollection.size() > 0) {
                                processBuildRuleEvents(buildRuleCollection, persistenceManagerEvent);
                            }
                            WTCollection buildableObjects = ((WTCollection) eventObject).subCollection(
                                    BuildableObject.class);
                            if (buildableObjects.size() > 0) {
                                processPreSaveBuildableObjects(buildableObjects, persistenceManagerEvent);
                            }
                            final WTCollection collection = ((WTCollection) eventObject).subCollection(ChoiceMappableChoiceLink.class);
                            if (collection.isEmpty()) {
                                return;
                            }
                            processChoiceMappableChoiceLink(collection, persistenceManagerEvent);
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("PRE_STORE"));

        // A second PRE_MODIFY listener passes modified build rules to their event delegates.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        PersistenceManagerEvent persistenceManagerEvent = (PersistenceManagerEvent) objectEvent;
                        Object eventObject = persistenceManagerEvent.getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildRuleCollection = ((WTCollection) eventObject).subCollection(BuildRule.class);
                            if (buildRuleCollection.size() > 0) {
                                processBuildRuleEvents(buildRuleCollection, persistenceManagerEvent);
                            }
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

        // INSERT listener: inserted histories are validated by their history delegates unless a
        // build is running.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        Object eventObject = ((PersistenceManagerEvent) objectEvent).getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildHistoryCollection = ((WTCollection) eventObject).subCollection(BuildHistory.class);
                            if (buildHistoryCollection.size() > 0) {
                                processBuildHistories(buildHistoryCollection);
                            }
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("INSERT"));

        // Rule deletes reach the rule event delegates both before the delete and, through the next
        // listener, after it.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        PersistenceManagerEvent persistenceManagerEvent = (PersistenceManagerEvent) objectEvent;
                        Object eventObject = persistenceManagerEvent.getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildRuleCollection = ((WTCollection) eventObject).subCollection(BuildRule.class);
                            if (buildRuleCollection.size() > 0) {
                                processBuildRuleEvents(buildRuleCollection, persistenceManagerEvent);
                            }
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        PersistenceManagerEvent persistenceManagerEvent = (PersistenceManagerEvent) objectEvent;
                        Object eventObject = persistenceManagerEvent.getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildRuleCollection = ((WTCollection) eventObject).subCollection(BuildRule.class);
                            if (buildRuleCollection.size() > 0) {
                                processBuildRuleEvents(buildRuleCollection, persistenceManagerEvent);
                            }
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("POST_DELETE"));


        // NEW_ITERATION: the build histories of each build target's previous iteration are copied
        // to the new one.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        Object eventObject = ((VersionControlServiceEvent) objectEvent).getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildTargetCollection = ((WTCollection) eventObject).subCollection(BuildTarget.class);
                            if (buildTargetCollection.size() > 0) {
                                copyHistoryForward(buildTargetCollection);
                            }
                        }
                    }
                },
                VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));

        // POST_CHECKOUT, POST_CONVERT_CHECKOUT and PRE_UNDO_CHECKOUT all end in
        // BuildServiceUtility.processBuildEvent.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        WorkInProgressServiceEvent workInProgressServiceEvent = (WorkInProgressServiceEvent) objectEvent;
                        processWorkInProgressEvent((WorkInProgressServiceEvent) objectEvent);
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("POST_CHECKOUT"));

        // Before a checkout is converted, the rules of the converted build sources are removed
        // unless the new state is private working.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        if (objectEvent instanceof WorkInProgressServiceEvent) {
                            deleteBuildRulesForPreConvert((WorkInProgressServiceEvent) objectEvent);
                        }
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("PRE_CONVERT_CHECKOUT"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        processWorkInProgressEvent((WorkInProgressServiceEvent) objectEvent);
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("POST_CONVERT_CHECKOUT"));

        // PRE_CHECKOUT: for targets that are not the latest iteration, the rules of their latest
        // iterations receive the event.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        WorkInProgressServiceEvent workInProgressServiceEvent = (WorkInProgressServiceEvent) objectEvent;
                        Object eventObject = workInProgressServiceEvent.getEventTarget();
                        if (eventObject instanceof WTCollection) {
                            WTCollection buildTargets = ((WTCollection) eventObject).subCollection(BuildTarget.class);
                            if (buildTargets.size() > 0) {
                                processBuildTargetForNonLatestCheckout(buildTargets, workInProgressServiceEvent);
                            }
                        }
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("PRE_CHECKOUT"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        WorkInProgressServiceEvent workInProgressServiceEvent = (WorkInProgressServiceEvent) objectEvent;
                        processWorkInProgressEvent((WorkInProgressServiceEvent) objectEvent);
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("PRE_UNDO_CHECKOUT"));

        // Workspace check-in validates rules before passing the event on.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        EPMWorkspaceManagerEvent managerEvent = (EPMWorkspaceManagerEvent) objectEvent;
                        validateBuildRules(managerEvent);
                        processWorkspaceManagerEvent(managerEvent);
                    }
                },
                EPMWorkspaceManagerEvent.generateEventKey("PRE_WORKSPACE_CHECKIN"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        WorkInProgressServiceEvent workInProgressServiceEvent = (WorkInProgressServiceEvent) objectEvent;
                        // Rule validation is skipped while a baseline check-in or move is running;
                        // the build event is processed either way.
                        if (!BaselineServiceUtility.isCheckinOrMoveInProgress()) {
                            validateBuildRules(workInProgressServiceEvent);
                        }
                        processWorkInProgressEvent(workInProgressServiceEvent);
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("PRE_CHECKIN"));

        // After check-in, conflicts between checked-in targets and build sources in personal
        // cabinets are reported.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname() /* identifier */) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object objectEvent) throws WTException {
                        WorkInProgressServiceEvent workInProgressServiceEvent = (WorkInProgressServiceEvent) objectEvent;
                        validateBuildability(workInProgressServiceEvent);
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("POST_CHECKIN"));

        // COPY_USES_OCCURRENCE: a copied buildable occurrence loses its built mark when its
        // context lies in a different view from the copy's context.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname()

                ) {

                    @Override
                    public void notifyVetoableMultiObjectEvent(Object eventObject) throws WTException {
                        final OccurrenceEvent event = (OccurrenceEvent) eventObject;
                        final WTValuedHashMap usageMap = (WTValuedHashMap) event.getEventTarget();
                        Iterator itr;
                        // The contexts of both sides are gathered and inflated together before the
                        // loop below reads them.
                        final WTArrayList list = new WTArrayList();
                        itr = usageMap.wtKeySet().persistableIterator();
                        UsesOccurrence occurrence;
                        UsesOccurrence copy;
                        while (itr.hasNext()) {
                            occurrence = (UsesOccurrence) itr.next();
                            copy = (UsesOccurrence) usageMap.getPersistable(occurrence);
                            if (occurrence instanceof BuildableOccurrence) {
                                list.add(occurrence.getContextReference());
                                list.add(copy.getContextReference());
                            }
                        }
                        list.inflate();

                        final WTHashSet occurrencesToUpdate = new WTHashSet();
                        itr = usageMap.wtKeySet().persistableIterator();
                        while (itr.hasNext()) {
                            occurrence = (UsesOccurrence) itr.next();
                            copy = (UsesOccurrence) usageMap.getPersistable(occurrence);

                            if (occurrence instanceof BuildableOccurrence) {
                                ViewManageable specificContext = (ViewManageable) occurrence.getContext();
                                ViewManageable copyContext = (ViewManageable) copy.getContext();
                                // Only occurrences whose own context has a view are examined; for
                                // those the two views are compared by persistent identity.
                                if (specificContext.getView() != null
                                        && !PersistenceHelper.isEquivalent(ViewHelper.getView(specificContext),
                                        ViewHelper.getView(copyContext))) {
                                    // Marks are cleared in memory and all affected occurrences are
                                    // written in one update call below.
                                    BuildHelper.markAsBuilt((BuildableOccurrence) occurrence, null);
                                    occurrencesToUpdate.add(occurrence);
                                }
                            }
                        }
                        if (occurrencesToUpdate.size() > 0) {
                            PersistenceServerHelper.manager.update(occurrencesToUpdate);
                        }
                    }
                },
                OccurrenceEvent.generateEventKey("COPY_USES_OCCURRENCE"));
    }


    /**
     * Throws unconditionally, so any build history in a store, modify or delete event aborts that
     * operation, whether or not a build is running.
     */
    protected void vetoBuildHistoryAction(WTCollection objects) throws WTException {
        // Build history objects may not be changed directly
        throw new WTException("wt.build.buildResource", buildResource.CAN_NOT_CHANGE_HISTORY, null);
    }


    /**
     * Only the presence of the key matters; its value is never read.
     */
    private boolean isBuildInProgress() {
        final MethodContext mcontext = MethodContext.getContext();
        return mcontext.containsKey("BuildableObjectKey");
    }


    private WTList getBuiltObjects(WTCollection objects) throws WTException {
        final WTList buildables = new WTArrayList();
        Iterator itr = objects.persistableIterator();
        BuildableObject buildable;
        while (itr.hasNext()) {
            buildable = (BuildableObject) itr.next();
            // Unmarked objects are left out; each kept one is connected to the source collection.
            if (BuildHelper.isMarkedAsBuilt(buildable)) {
                buildables.connect((Persistable) buildable, objects);
            }
        }
        return buildables;
    }


    private WTValuedMap getDatabaseCopies(WTCollection objects) throws WTException {
        final WTValuedMap map = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(objects.size()));
        Iterator itr = objects.persistableIterator();
        while (itr.hasNext()) {
            Persistable persistable = (Persistable) itr.next();
            // Each object is mapped to its own identifier; inflating the values then reads each
            // object by that identifier, giving the stored state to compare with the changed one
            // in memory.
            map.put(persistable, persistable.getPersistInfo().getObjectIdentifier());
        }
        map.wtValues().inflate();
        return map;
    }


    protected void processPreModifyOccurrences(WTCollection occurrences, KeyedEvent persistenceManagerEvent)
            throws WTException {
        // Writes made by a build are not checked.
        if (isBuildInProgress()) {
            return;
        }
        final WTList built = getBuiltObjects(occurrences);
        if (built.isEmpty()) {
            // None of the occurrences is marked as built.
            return;
        }
        // Only built occurrences need their stored copy.
        final WTValuedMap databaseCopies = getDatabaseCopies(built);

        // A built occurrence must keep its usage link; an exception is thrown
        // if the link differs from the database copy.
        Iterator iter = built.persistableIterator();
        while (iter.hasNext()) {
            final BuildableOccurrence bo = (BuildableOccurrence) iter.next();
            // Every built occurrence here is cast to PartUsesOccurrence, so the check handles only
            // that occurrence type.
            final BuildableOccurrence copy = (BuildableOccurrence) databaseCopies.getPersistable(bo);
            final QueryKey uses = ((PartUsesOccurrence) bo).getLinkReference().getKey();

            final QueryKey databaseUses = ((PartUsesOccurrence) copy).getLinkReference().getKey();
            // The usage link is compared by query key; any change of link on a built occurrence
            // fails the modify and names the occurrence and its link's parent.
            if (!databaseUses.equals(uses)) {
                final PartUsesOccurrence occurrence = (PartUsesOccurrence) bo;
                final WTPartUsageLink usesLink = (WTPartUsageLink) occurrence.getLink();
                final Object[] params = {IdentityFactory.getDisplayIdentity(bo),
                        IdentityFactory.getDisplayIdentity(usesLink.getUsedBy())};
                throw new WTException("wt.build.buildResource", buildResource.CANNOT_CHANGE_BUILDABLE_OCCURRENCE, params);
            }
        }
    }


    protected void processBuildSourceEvent(final WTCollection buildSources, final KeyedEvent event)
            throws WTException {
        // Only iterated sources are followed to their rules.
        WTCollection contexts = buildSources.subCollection(Iterated.class, true);
        contexts = BuildServiceUtility.expand(contexts, BuildRule.class, "buildTarget", null, false, true);
        if (contexts.size() == 0) {
            return;
        }
        // The delegate map returns Object arrays, so each group is copied into a BuildRule array
        // before processEvent.
        BuildRule[] br = (BuildRule[]) contexts.toArray(new BuildRule[contexts.size()]);
        Map delegateMap = new BuildDelegateFactory().getBuildSourceEventDelegateMap(br, event);
        for (Iterator iter = delegateMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            BuildSourceEventDelegate bsed = (BuildSourceEventDelegate) entry.getKey();
            Object[] objs = (Object[]) entry.getValue();
            br = new BuildRule[objs.length];
            for (int i = 0; i < objs.length; i++) {
                br[i] = (BuildRule) objs[i];
            }
            bsed.processEvent(br, event);
        }
    }


    /**
     * Same flow as for sources, but every target is followed, iterated or not.
     */
    protected void processBuildTargetEvent(final WTCollection buildTargets, final KeyedEvent event) throws WTException {
        WTCollection contexts = BuildServiceUtility.expand(buildTargets, BuildRule.class, "buildSource", null,
                false, true);
        if (contexts.size() == 0) {
            return;
        }
        BuildRule[] br = (BuildRule[]) contexts.toArray(new BuildRule[contexts.size()]);
        Map delegateMap = new BuildDelegateFactory().getBuildTargetEventDelegateMap(br, event);
        for (Iterator iter = delegateMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            BuildTargetEventDelegate btd = (BuildTargetEventDelegate) entry.getKey();
            Object[] objs = (Object[]) entry.getValue();
            br = new BuildRule[objs.length];
            for (int i = 0; i < objs.length; i++) {
                br[i] = (BuildRule) objs[i];
            }
            btd.processEvent(br, event);
        }
    }


	/**
	 * copy the build history of newer iteration linking the built objects.
	 *
	 * @param derivedTo The buildtarget objects which are derived to
	 * @throws WTException
	 **/
	protected void copyHistoryForward(WTCollection derivedTo) throws WTException {
		// Classify the input targets by their derivedFrom build target.
		WTValuedMap derivedFrom = WorkInProgressHelper.service.derivedFroms(derivedTo);
		// For each new target, the old iteration it derives from supplies the histories to copy.
		Iterator newTargetItor = derivedTo.persistableIterator();
		WTKeyedMap oldToNewTargets = new WTValuedHashMap();
		ObjectVector oldTargetVector = new ObjectVector();
		WTCollection sourceTargetCollection = new WTHashSet();
		while (newTargetItor.hasNext()) {
			BuildTarget buildTarget = (BuildTarget) newTargetItor.next();
			BuildTarget oldTarget = (BuildTarget) derivedFrom.getPersistable(buildTarget);
			// A target with no derived-from iteration has no history to carry and is skipped.
			if (oldTarget == null) {
				continue;
			}
			// The old-to-new mapping is recorded before the view test, so getEntry can resolve
			// histories of every old target.
			oldToNewTargets.put(oldTarget, buildTarget);
			// Skip old targets whose view differs from the view of the new target.
			if (oldTarget instanceof ViewManageable && buildTarget instanceof ViewManageable) {
				View oldTView = ViewHelper.getView((ViewManageable) oldTarget);
				View targetView = ViewHelper.getView((ViewManageable) buildTarget);
				// An old target in a different view from the new one is skipped; a null view on
				// either side counts as no difference.
				if (oldTView != null && targetView != null && !PersistenceHelper.isEquivalent(oldTView, targetView)) {
					continue;
				}
				oldTargetVector.addElement(oldTarget);
				sourceTargetCollection.add(oldTarget);
			}
			else {
				oldTargetVector.addElement(oldTarget);
				sourceTargetCollection.add(oldTarget);
			}
		}
		if(oldTargetVector.size() > 0) {
			// Let the target delegates exclude build targets whose histories are not to be notified.
			BuildDelegateFactory factory = new BuildDelegateFactory();
			BuildTarget[] targetArray = (BuildTarget[])sourceTargetCollection.toArray(new BuildTarget[0]);
			Map targetMap = factory.getBuildTargetDelegateMap(targetArray);
			Iterator iter = targetMap.keySet().iterator();
			while (iter.hasNext()) {
				BuildTargetDelegate delegate = (BuildTargetDelegate)iter.next();
				Object[] objs = (Object[])targetMap.get(delegate);
				Collection targets = Arrays.asList(objs);
				// Delegates exclude targets whose histories are still copied but not notified.
				WTCollection targetsToExclude = delegate.filterBuildTargets(new WTHashSet(targets));
				sourceTargetCollection.removeAll(targetsToExclude);
			}
			QueryResult rt = EPMSrvStructureHelper.service.expand(new QueryResult(oldTargetVector), BuildHistory.class,
					"builtBy", null,	false);
			WTValuedHashMap linkMap = new WTValuedHashMap();
			WTCollection oldHistories = new WTHashSet();
			while (rt.hasMoreElements()) {
				BuildHistory oldBuildHistory = (BuildHistory) rt.nextElement();
				// Copying covers every history of the kept old targets; only histories whose built
				// target survived the filter are collected for notification.
				if (sourceTargetCollection.contains(oldBuildHistory.getRoleBObject())) {
					oldHistories.add(oldBuildHistory);
				}
				WTReference ref = oldBuildHistory.getRoleBObjectRef();
				WTKeyedMap.WTEntry entry = getEntry((WTValuedHashMap) oldToNewTargets, ref);
				// Each copy points its "built" role at the new target found through getEntry.
				linkMap.put(oldBuildHistory, PersistenceServerHelper.newCopyLink(oldBuildHistory,
						((WTReference) entry.getValue()).getObject(), "built", null));
			}
			if(linkMap.size() > 0) {
				PersistenceServerHelper.manager.copyLink(linkMap);
			}
			if(!oldHistories.isEmpty()) {
				WTKeyedMap historiesToNotify = new WTKeyedHashMap();
				cacheBothSideRolesOnHistories(oldHistories, historiesToNotify);

				if(!historiesToNotify.isEmpty()) {
					// The event carries the collected histories keyed by their role B references,
					// each with the set of role A references.
					dispatchBuildServiceEvent("NOTIFY_CHANGE_BUILDRULE", historiesToNotify.wtKeySet(),	null, historiesToNotify);
				}
			}
		}
	}


	protected void processWorkInProgressEvent(WorkInProgressServiceEvent event) throws WTException {
    BuildServiceUtility.processBuildEvent(event);
	}


	private void processWorkspaceManagerEvent(EPMWorkspaceManagerEvent event) throws WTException {
		BuildServiceUtility.processBuildEvent(event);
	}


	/**
	 * Get the entry from WTValuedHashMap by reference;
	 * if not found then search using the value.
	 **/
	private WTKeyedMap.WTEntry getEntry(WTValuedHashMap entrySet, WTReference ref) {

		// Keys are compared with equals first; only when none matches is the map searched by
		// value.
		WTKeyedMap.WTEntry result = null;
		for (Iterator i = entrySet.entrySet().iterator(); i.hasNext(); ) {
			WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) i.next();
			if (ref.equals(entry.getKey())) {
				result = entry;
				break;
			}
		}
		if (result == null)
			result = BuildServiceUtility.getEntryByValue(entrySet, ref);
		return result;
	}


	/**
	 * When targets are checked in, we need to check build histories referring to the checked in items
	 * and see if they would use a build source that is checked out instead of checked in.
	 */
	private void validateBuildability(WorkInProgressServiceEvent event) throws WTException {

		// Only the latest iteration of each build source is considered.

		WTValuedMap targetMap = event.getTargetMap();
		// The checked-in objects are the values of the event's target map; the reference map keeps
		// each key and value pair as references.
		WTCollection targets = (WTCollection) ((WTValuedHashMap) targetMap).values();
		WTKeyedMap targetRefMap = BuildServiceUtility.getReferenceMap(targetMap);
		WTCollection buildTargets = targets.subCollection(BuildTarget.class);
		//  if there are no buildTargets checked in, there is nothing to validate.
		if (buildTargets.size() == 0) {
			return;
		}

		ObjectVector ov = new ObjectVector();

		// Rules are found by target branch id, so rules pointing at any iteration on a checked-in
		// target's branch count.
		long[] buildTargetBranchIds = EPMQueryHelper.extractBranchIds(buildTargets);
		Iterator itBuildRuleClassInfo = DatabaseInfoUtilities.getValidSubClassInfos(BuildRule.class).iterator();
		while (itBuildRuleClassInfo.hasNext()) {
			Class c1 = ((ClassInfo) itBuildRuleClassInfo.next()).getBusinessClass();
			// The source class comes from the rule's buildSource role, so each rule class is
			// joined with its own source class.
			Class c2 = WTIntrospector.getLinkInfo(c1).getRole("buildSource").getValidClass();

			QuerySpec qs = new QuerySpec();
			int c1Pos = qs.appendClassList(c1, true);
			int c2Pos = qs.appendClassList(c2, true);

			// looking for rules whose build targets are iterations of buildTargets that are checked in
			qs.appendWhere(new SearchCondition(c1, "roleBObjectRef.key.branchId", buildTargetBranchIds), c1Pos);
			qs.appendAnd();
			// The join keeps rows whose source is the latest iteration on the rule's source
			// branch; each row is an array of rule and source.
			qs.appendWhere(new SearchCondition(new ClassAttribute(c1, "roleAObjectRef.key.branchId"), "=", new ClassAttribute(c2, "iterationInfo.branchId")), c1Pos,	c2Pos);
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(c2, "iterationInfo.latest", "TRUE"), c2Pos);

			QueryResult qr = PersistenceServerHelper.manager.query(qs);
			if (qr.size() > 0) {
				ov.append(qr.getObjectVectorIfc());
			}
		}
		if (ov.size() == 0) {
			return;
		}
		
		// Conflicts found for the checked in targets.
		ArrayList errors = new ArrayList();
		
		QueryResult qr = new QueryResult(ov);
		while (qr.hasMoreElements()) {
			Object[] entry = (Object[]) qr.nextElement();
			BuildRule br = (BuildRule) entry[0];
			BuildSource bs = (BuildSource) entry[1];
			
      // The rule's target reference is looked up among the values of the reference map; the value
      // side is used as the target being checked in and the key side as its counterpart.
      WTKeyedMap.WTEntry brEntry = BuildServiceUtility.getEntryByValue(targetRefMap, br.getRoleBObjectRef());
      Workable checkedOutTarget = (Workable)((WTReference)brEntry.getValue()).getObject();
      Workable checkedInTarget = (Workable)((WTReference)brEntry.getKey()).getObject();

			// the checkedOutTarget is the actual buildTarget we're checking in
			if (checkedOutTarget instanceof BuildTarget) {
			// Only targets outside a personal cabinet are checked, and only against sources inside
			// one.
			if (!FolderHelper.inPersonalCabinet((CabinetBased) checkedInTarget)) {
				if (FolderHelper.inPersonalCabinet((CabinetBased) bs)) {
					// A working-copy source whose original is also in a personal cabinet is a
					// conflict; otherwise it is one only if an EPMBuildHistory already links that
					// source to the target.
					if (WorkInProgressHelper.isWorkingCopy((Workable) bs)) {
					  // a working copy whose original copy is also in a personal cabinet is a conflict
						if (FolderHelper.inPersonalCabinet((CabinetBased) WorkInProgressHelper.service
								.originalCopyOf((Workable) bs))) {
							Object[] paramArray = {((WTObject) checkedOutTarget).getDisplayIdentity(),((WTObject) bs).getDisplayIdentity()};
							
							WTHashSet targetSet = new WTHashSet();
							targetSet.add(checkedOutTarget);
							EPMErrorElement errorElement = new EPMErrorElement(targetSet, new WTMessage("wt.epm.util.EPMResource",
															   								   EPMResource.BUILD_SOURCE_IN_PERSONAL_CABINET,
																							   paramArray));							 
							errors.add(errorElement);
					  }
            else {
            	// check for old history using bs:
            	QueryResult qr2 = PersistenceHelper.manager.find(EPMBuildHistory.class,
									bs, "builtBy",
									checkedOutTarget);
            	if (qr2.size() > 0) {
								Object[] paramArray = {((WTObject) checkedOutTarget).getDisplayIdentity(),((WTObject) bs).getDisplayIdentity()};
								
								WTHashSet targetSet = new WTHashSet();
								targetSet.add(checkedOutTarget);
								EPMErrorElement errorElement = new EPMErrorElement(targetSet, new WTMessage("wt.epm.util.EPMResource",
																								   EPMResource.BUILD_SOURCE_ALREADY_BUILT,
																								   paramArray));						 
								errors.add(errorElement);
            	}
            }
					}
					else {
						// a source in a personal cabinet that is not a working copy is a conflict
						Object[] paramArray = {((WTObject) checkedOutTarget).getDisplayIdentity(),((WTObject) bs).getDisplayIdentity()};

						WTHashSet targetSet = new WTHashSet();
						targetSet.add(checkedOutTarget);
						EPMErrorElement errorElement = new EPMErrorElement(targetSet, new WTMessage("wt.epm.util.EPMResource",
																						   EPMResource.BUILD_SOURCE_IN_PERSONAL_CABINET,
																						   paramArray));
						errors.add(errorElement);
					}
        }
      }
			}
		}
		
		
		// All conflicts are gathered first and thrown together as one exception that cannot be
		// overridden.
		if (!errors.isEmpty())
			throw new EPMNonOverrideableConflictException(errors, new WTMessage("wt.epm.util.EPMResource",
																				EPMResource.BUILD_CONFLICTS,
																				null));
		
	}


	//*******************************
	//BuildHistory Event Handling
	//*******************************
	private void processBuildHistories(WTCollection buildHistories) throws WTException {
		// Histories inserted by a build itself are not validated.
		if (isBuildInProgress()) {
			return;
		}
		// Group the histories by built target; only delegates who have affected histories will validate.
		WTKeyedHashMap byTarget = new WTKeyedHashMap();
		// Histories are grouped by built target so each delegate receives only the histories of
		// targets mapped to it.
		for (Iterator i = buildHistories.persistableIterator(); i.hasNext(); ) {
			BuildHistory buildHistory = (BuildHistory) i.next();
			BuildTarget buildTarget = buildHistory.getBuilt();
			WTHashSet histories = (WTHashSet) byTarget.get(buildTarget);
			if (histories == null) {
				histories = new WTHashSet();
				byTarget.put(buildTarget, histories);
			}
			histories.add(buildHistory);
		}

		BuildDelegateFactory factory = new BuildDelegateFactory();
		Map targetMap = factory.getBuildHistoryDelegateMap((BuildTarget[])byTarget.wtKeySet().toArray(new BuildTarget[0]));
		Iterator iter = targetMap.keySet().iterator();
		while (iter.hasNext()) {
			BuildHistoryDelegate delegate = (BuildHistoryDelegate)iter.next();
			Object[] objs = (Object[])targetMap.get(delegate);
			
			if (objs != null && objs.length > 0) {
				WTHashSet filteredBuildHistories = new WTHashSet();
				for (int i = 0; i < objs.length; i++) {
					WTHashSet histories = (WTHashSet)byTarget.get(objs[i]);
					if (histories != null)
						filteredBuildHistories.addAll(histories);
				}
				delegate.validateBuildSourceForBuildHistory(filteredBuildHistories);				
			}
		}
	}


	//*******************************
	//BuildRule Event Handling
	//*******************************
	private void processBuildRuleEvents(WTCollection buildRules, KeyedEvent event) throws WTException {
		// Nothing happens for a null or empty collection; otherwise rules are grouped per event
		// delegate.
		if ((buildRules == null) || (buildRules.size() == 0)) {
			return;
		}
		BuildDelegateFactory factory = new BuildDelegateFactory();
		BuildRule[] brs = new BuildRule[buildRules.size()];
		brs = (BuildRule[]) buildRules.toArray(brs);
		Map targetMap = factory.getBuildRuleEventDelegateMap(brs, event);
		Iterator iter = targetMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			BuildRuleEventDelegate delegate = (BuildRuleEventDelegate) entry.getKey();
			Object[] objs = (Object[]) entry.getValue();
      brs = new BuildRule[objs.length];
			for(int i = 0; i<objs.length; i++) brs[i] = (BuildRule)objs[i];
			delegate.processEvent(brs, event);
		}
	}


	//***************************
	//Private Utility methods
	//***************************
	@SuppressWarnings("unchecked")
	private void removeBuildHistories(WTCollection buildTargets, WTKeyedMap buildHistoryDeleteEventMap)
			throws WTException {
		if (logger.isTraceEnabled()) logger.trace("Entering removeBuildHistories with targets = " + buildTargets);
		// All histories reached through the builtBy role of the targets are removed; when a map is
		// given their roles are recorded before removal.
		WTHashSet result = (WTHashSet) EPMSrvStructureHelper.service.expand(buildTargets, BuildHistory.class,
				"builtBy", null, new NavigateCollectors.Links(new WTHashSet()));
		if (logger.isDebugEnabled()) logger.debug("removing buildHistories = " + result);
		if (buildHistoryDeleteEventMap != null)
      cacheBothSideRolesOnHistories(result, buildHistoryDeleteEventMap);
		PersistenceServerHelper.manager.remove(result);
		if (logger.isTraceEnabled()) logger.trace("leaving removeBuildHistories");
	}


	/**
	 * Builds the targets with the config spec and without resolver delegates.
	 * @param configSpec
	 * @param targets
	 * @param buildHistoryEventMap
	 * @throws WTException
	 * @return Collection
	 **/
	protected WTCollection build(WTCollection targets, ConfigSpec configSpec, WTKeyedMap buildHistoryEventMap)
			throws WTException {
		// Passing null resolver delegates leads each build delegate to run without them.
		return build(targets, null, configSpec, buildHistoryEventMap);
	}


	/**
	 * The service method for executing build rules.
	 *
	 * @param buildRules the <code>BuildRule</code> objects to execute
	 * @param br the resolver delegates passed on to the build delegates
	 * @param cs the <code>ConfigSpec</code> to build with, or null
	 * @param buildHistoryCache receives the role objects of the new build histories, may be null
	 * @return Collection of the BuildTarget objects, which are modified in the database after the build.
	 * @exception WTException
	 */
	protected WTCollection build( WTCollection buildRules, BuildResolverDelegate[] br, ConfigSpec cs, WTKeyedMap buildHistoryCache ) throws WTException {
		if ( logger.isTraceEnabled()) logger.trace("Entering build with buildRules = " + buildRules + " configSpec = " + cs + " buildResolverDelegate = " + br);

		BuildDelegateFactory bdf = new BuildDelegateFactory();

		// buildTargets are the targets of all rules; they are modified at the end and returned.
		WTHashSet buildTargets = new WTHashSet();
		Iterator buildRulesIter = buildRules.persistableIterator();
		BuildRule buildRule = null;
		while (buildRulesIter.hasNext()) {
			buildRule = (BuildRule)buildRulesIter.next();
			buildTargets.add(buildRule.getBuildTarget());
		}
		if ( logger.isDebugEnabled()) logger.debug("targets = " + buildTargets);

		// Each table is new for this call and replaces any table of the same name in the method
		// context; all are removed after the save step.
		HashMap builtCache = new HashMap(); // mapping of context object id to the collection of occurrences built by the application
		MethodContext.getContext().put("StandardBuildService.BuiltCache", builtCache);

		java.util.Hashtable builtLinksTable = new java.util.Hashtable(); // mapping of parent key and source identification to the built links
		MethodContext.getContext().put("StandardBuildService.BuiltLinksCache", builtLinksTable);

		Hashtable builtLinksCacheParent2Child = new Hashtable(); // mapping of parent and child object ids to the built links
		MethodContext.getContext().put("StandardBuildService.BuiltLinksCacheParent2Child", builtLinksCacheParent2Child);

		Hashtable otherBuildableLinksTable = new java.util.Hashtable(); // mapping of parent and child object ids to the non-built links that participate in build
		MethodContext.getContext().put("StandardBuildService.OtherBuildableLinksCache", otherBuildableLinksTable);

		Hashtable otherNonBuildableLinksTable = new java.util.Hashtable(); // mapping of parent and child object ids to the non-built links that do not participate in build
		MethodContext.getContext().put("StandardBuildService.OtherNonBuildableLinksCache", otherNonBuildableLinksTable);

		HashMap otherBuildableOccurrencesTable = new java.util.HashMap(); // mapping of link object id to the non-built occurrences that participate in build
		MethodContext.getContext().put("StandardBuildService.OtherBuildableOccsCache", otherBuildableOccurrencesTable);

		HashMap otherNonBuildableOccurrencesTable = new java.util.HashMap(); // mapping of link object id to the non-built occurrences that do not participate in build
		MethodContext.getContext().put("StandardBuildService.OtherNonBuildableOccsCache", otherNonBuildableOccurrencesTable);

		HashMap occurrenceNames = new HashMap(); // mapping of context object id plus occurrence name to the occurrence
		MethodContext.getContext().put("StandardBuildService.OccNamesCache", occurrenceNames);

		WTKeyedHashMap occurrencesToSave = new WTKeyedHashMap(); // Collection of occurrences to be saved at the end of the build
		MethodContext.getContext().put("StandardBuildService.OccurrencesToSave", occurrencesToSave);

		// targets holds only the targets whose structure the build delegates want loaded; the rest
		// are built without cached structure.
		WTHashSet targets = new WTHashSet();
        for (Iterator it = bdf.getBuildDelegateMap((BuildRule[])buildRules.toArray(new BuildRule[0])).entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
			BuildDelegate buildDelegate = (BuildDelegate)entry.getKey();
			WTHashSet buildableObjects = new WTHashSet(java.util.Arrays.asList((Object[])entry.getValue()));
			targets.addAll(buildDelegate.filterTargetToBuildStructure(buildableObjects));
		}
		if ( logger.isDebugEnabled()) logger.debug("targetsToBuildStructure = " + targets);

    	// entireStructure collects targets and their links for the IBA refresh below.
    	WTHashSet entireStructure = new WTHashSet();
    	entireStructure.addAll(buildTargets);

		// Gather build structure for build targets
        if (!targets.isEmpty()) {

        	// Add links to the build structure and the entire structure
			WTCollection links = BuildServiceUtility.expand(targets, BuildableLink.class, "thePersistable", null, true, true );
			// The links found from the structure targets join the structure used for the IBA
			// refresh.
			if ( logger.isDebugEnabled()) logger.debug("links = " + links);
			entireStructure.addAll(links);

			// Every occurrence whose context is a structure target is read in one query, ordered
			// by link id.
			QuerySpec qs = new QuerySpec(UsesOccurrence.class);
			SearchCondition sc;
			sc = new SearchCondition(UsesOccurrence.class, "contextReference.key.id", targets.toArray(new long[targets.size()]));
			qs.appendWhere(sc, 0);

			OrderBy ob = new OrderBy(new ClassAttribute(UsesOccurrence.class, "linkReference.key.id"), false);
			qs.appendOrderBy(ob, 0);

			QueryResult occs = PersistenceHelper.manager.find(qs);
			if ( logger.isDebugEnabled()) logger.debug("usesOccurrences = " + new WTHashSet(occs));

			// The data of all those occurrences is read in one call and kept for
			// getUsesOccurrenceData.
			WTKeyedMap occurrencesData = OccurrenceHelper.service.getUsesOccurrenceData(new WTHashSet(occs));
			MethodContext.getContext().put("StandardBuildService.UsesOccurrencesData", occurrencesData);

			WTArrayList occurrenceUsesRef = new WTArrayList();
			HashSet occurrences = new HashSet();

			// Populate builtCache and occurrenceNames hashmaps
			while ( occs.hasMoreElements()) {
				UsesOccurrence occurrence = (UsesOccurrence) occs.nextElement();
				occurrenceUsesRef.add(occurrence.getLinkReference());
				// Only BuildableOccurrence instances are sorted into the built cache or the
				// candidate set; every occurrence still has its link reference gathered and its
				// name recorded.
				if ( occurrence instanceof BuildableOccurrence ) {
					BuildableOccurrence buildableOccurrence = (BuildableOccurrence) occurrence;

					BuildReference sourceIdentification = buildableOccurrence.getSourceIdentification();
					// Only occurrences whose source carries an application tag count as built.
					// Their flag is cleared and they are grouped by context id in builtCache. Untagged buildable
					// occurrences go on to the participation check.
					if ( sourceIdentification != null && sourceIdentification.getApplicationTag() != null ) {
						// Clearing the flag makes every loaded built occurrence unwanted until a
						// delegate marks it again; deleteUnwantedOccurrences deletes those left
						// unmarked.
						sourceIdentification.setBuiltByApplication(false);
						Long sourceObjectId = new Long(((ObjectIdentifier) occurrence.getContextReference().getKey()).getId());
						WTCollection builtOccurrences = (WTCollection) builtCache.get(sourceObjectId);
						if ( builtOccurrences == null ) {
							builtOccurrences = new WTHashSet();
							builtCache.put(sourceObjectId, builtOccurrences);
						}
						builtOccurrences.add(occurrence);
					} else {
						occurrences.add(buildableOccurrence);
					}
				}
				if ( occurrence.getName() != null ) {
					// The name key is the context id followed directly by the name; context 500
					// and name R1 give "500R1".
					occurrenceNames.put(occurrence.getContextReference().getObjectId().getId() + occurrence.getName(), occurrence);
				}
			}
			// connect the occurrences' link references to the expanded links
			links.connectAll(occurrenceUsesRef, false);

			if ( logger.isDebugEnabled()) logger.debug("occurrences = " + occurrences);
			if ( logger.isDebugEnabled()) logger.debug("builtOccurrences = "+ builtCache);
			if ( logger.isDebugEnabled()) logger.debug("occurrenceNames = " + occurrenceNames);

			// Populate builtLinksTable
			HashSet buildableLinks = new HashSet();
			// Links without a built mark become candidates; built links have their flag cleared
			// and are filed in both built tables.
			Iterator linksIter = links.persistableIterator(BuildableLink.class,true);
			BuildableLink oLink = null;
			while (linksIter.hasNext()) {
				oLink = (BuildableLink)linksIter.next();
				if ( !BuildHelper.isMarkedAsBuilt(oLink)) {
					buildableLinks.add(oLink);

				} else {
					BuildReference sourceIdentification = oLink.getSourceIdentification();
					sourceIdentification.setBuiltByApplication(false);
					String keyValue = getKey(oLink.getRoleAObjectId(), sourceIdentification);
					WTHashSet builtLinksWithKey = (WTHashSet) builtLinksTable.get(keyValue);
					if ( builtLinksWithKey == null ) {
						builtLinksWithKey = new WTHashSet();
						builtLinksTable.put(keyValue,builtLinksWithKey);
					}
					builtLinksWithKey.add(oLink);

					Persistable child = oLink.getPersistable();
					Persistable parent = oLink.getRoleAObject();
					Long parentObjectId = new Long(PersistenceHelper.getObjectIdentifier(parent).getId());
					Long childObjectId = new Long(PersistenceHelper.getObjectIdentifier(child).getId());
					// The pair key joins the two ids without a separator; parent 12 and child 34
					// give "1234".
					keyValue = "" + parentObjectId + childObjectId;
					builtLinksWithKey = (WTHashSet) builtLinksCacheParent2Child.get(keyValue);
					if ( builtLinksWithKey == null ) {
						builtLinksWithKey = new WTHashSet();
						builtLinksCacheParent2Child.put(keyValue,builtLinksWithKey);
					}
					builtLinksWithKey.add(oLink);
				}
			}
			if ( logger.isDebugEnabled()) logger.debug("builtLinksTable = " + builtLinksTable);
			if ( logger.isDebugEnabled()) logger.debug("buildableLinks = " + buildableLinks);


			// Get occurrences and links which do not participate in build
			HashSet allOccsAndLinks = new HashSet();
			// Candidate occurrences and links are passed together, so each participation delegate
			// sees its whole group in one call.
			allOccsAndLinks.addAll(occurrences);
			allOccsAndLinks.addAll(buildableLinks);

			WTHashSet objectsNotParticipatingInBuild = new WTHashSet();

			if ( allOccsAndLinks.size() > 0 ) {
				BuildDelegateFactory df = new BuildDelegateFactory();
				Map delegateMap = df.getParticipateInBuildDelegateMap((BuildableObject[])allOccsAndLinks.toArray(new BuildableObject[0]));
				Iterator delegateMapEntrySetIter = delegateMap.keySet().iterator();
				ParticipateInBuildDelegate participateInBuildDelegate;
				Object[] objects;
				WTCollection collectionNotParticipatingInBuild;
				while ( delegateMapEntrySetIter.hasNext()) {
					participateInBuildDelegate = (ParticipateInBuildDelegate)delegateMapEntrySetIter.next();
					objects = (Object[])delegateMap.get(participateInBuildDelegate);
					collectionNotParticipatingInBuild = participateInBuildDelegate.getObjectsNotParticipatingInBuild(new WTHashSet(java.util.Arrays.asList(objects)));
					if (collectionNotParticipatingInBuild != null && collectionNotParticipatingInBuild.size() > 0) {
						objectsNotParticipatingInBuild.addAll(collectionNotParticipatingInBuild);
					}
				}

			}
			if ( logger.isDebugEnabled()) logger.debug("objectsNotParticipatingInBuild = " + objectsNotParticipatingInBuild);

			//Populate otherBuildableOccurrencesTable and otherNonBuildableOccurrencesTable
			Iterator occurrencesIter = occurrences.iterator();
			while ( occurrencesIter.hasNext()) {
				UsesOccurrence oOccurrence = (UsesOccurrence)occurrencesIter.next();
				// Candidates are filed by link id into the non-buildable sets or the buildable
				// vectors, according to the delegates' answer.
				Long linkId = new Long(((ObjectIdentifier) oOccurrence.getLinkReference().getKey()).getId());
				if ( objectsNotParticipatingInBuild.contains(oOccurrence)) {
					WTHashSet occurrencesForLink = (WTHashSet) otherNonBuildableOccurrencesTable.get(linkId);
					if ( occurrencesForLink == null ) {
						occurrencesForLink = new WTHashSet();
						otherNonBuildableOccurrencesTable.put(linkId,occurrencesForLink);
					}
					occurrencesForLink.add(oOccurrence);
				} else {
					ObjectVector occurrencesForLink = (ObjectVector) otherBuildableOccurrencesTable.get(linkId);
					if ( occurrencesForLink == null ) {
						occurrencesForLink = new ObjectVector();
						otherBuildableOccurrencesTable.put(linkId,occurrencesForLink);
					}
					occurrencesForLink.addElement(oOccurrence);
				}
			}

			if ( logger.isDebugEnabled()) logger.debug("otherNonBuildableOccurrences = " + otherNonBuildableOccurrencesTable);
			if ( logger.isDebugEnabled()) logger.debug("otherBuildableOccurrences = " + otherBuildableOccurrencesTable);

			//Populate otherBuildableLinksTable and otherNonBuildableLinksTable
			linksIter = buildableLinks.iterator();
			while ( linksIter.hasNext()) {
				oLink = (BuildableLink)linksIter.next();
				Persistable child = oLink.getPersistable();
				long parentId = PersistenceHelper.getObjectIdentifier(oLink.getRoleAObject()).getId();
				long childId = PersistenceHelper.getObjectIdentifier(child).getId();
				// Candidate links are filed the same way, keyed by parent and child id.
				String linkKey = "" + parentId + childId;
				if (objectsNotParticipatingInBuild.contains(oLink)) {
					ObjectVector linksForKey = (ObjectVector) otherNonBuildableLinksTable.get(linkKey);
					if ( linksForKey == null ) {
						linksForKey = new ObjectVector();
						otherNonBuildableLinksTable.put(linkKey,linksForKey);
					}
					linksForKey.addElement(oLink);
				} else {
					ObjectVector linksForKey = (ObjectVector) otherBuildableLinksTable.get(linkKey);
					if ( linksForKey == null ) {
						linksForKey = new ObjectVector();
						otherBuildableLinksTable.put(linkKey,linksForKey);
					}
					linksForKey.addElement(oLink);
				}

			}
			if ( logger.isDebugEnabled()) logger.debug("otherNonBuildableLinksTable = " + otherNonBuildableLinksTable);
			if ( logger.isDebugEnabled()) logger.debug("otherBuildableLinksTable = " + otherBuildableLinksTable);
		}

		// IBA containers are refreshed before the delegates run, only for holders with none
		// loaded.
		refreshAttributeContainer(entireStructure);
		// Old histories are removed before building; their roles go into the caller's map when one
		// is given.
		removeBuildHistories(buildTargets,buildHistoryCache);

        // The delegate map is computed from the rules again; a null config spec selects the build
        // call without one.
        for (Iterator it = bdf.getBuildDelegateMap((BuildRule[])buildRules.toArray(new BuildRule[0])).entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
			BuildDelegate buildDelegate = (BuildDelegate)entry.getKey();
			WTHashSet buildableObjects = new WTHashSet(java.util.Arrays.asList((Object[])entry.getValue()));
			if ( cs == null ) {
				buildDelegate.build(buildableObjects, br);
			} else {
				buildDelegate.build(buildableObjects, cs, br);
			}
		}

		// Runs after all delegates, so only occurrences that no delegate marked or claimed are
		// deleted.
		deleteUnwantedOccurrences();

		try {

			// The key covers the occurrence saves, history inserts and target modify that follow.
			MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");

			WTKeyedHashMap occsToSave = (WTKeyedHashMap)MethodContext.getContext().get("StandardBuildService.OccurrencesToSave");
			HashMap cachedOccNames = (HashMap)MethodContext.getContext().get("StandardBuildService.OccNamesCache");
			// The generator only supplies temporary names while a name clash is resolved.
			Random r = new Random(System.currentTimeMillis());
			java.util.ArrayList renamedOccurrences = new java.util.ArrayList();
			WTKeyedMap occsToModify = new WTKeyedHashMap();
			UsesOccurrence occ;
			WTCollection vec;
			Iterator occsToSaveIter = occsToSave.wtKeySet().persistableIterator();
			while (occsToSaveIter.hasNext()) {
				occ = (UsesOccurrence)occsToSaveIter.next();
				vec = (WTCollection)((Object[])occsToSave.get(occ))[1];
				String oName = occ.getName();
				UsesOccurrence cachedOcc = null;
				// The lookup uses the same key form as when names were cached: the context id
				// followed by the name.
				if ( oName != null ) {
					Long tOccId = occ.getContextReference().getObjectId().getId();
					cachedOcc = (UsesOccurrence) cachedOccNames.get(tOccId + oName);
				}
				// another occurrence already holds this name: save under a temporary name first
				if ( cachedOcc != null && !PersistenceHelper.isEquivalent(occ, cachedOcc) ) {
					try {
						renamedOccurrences.add(new Object[]{occ,vec,oName});
						// When a different occurrence in the same context holds the name, this one
						// is saved under a random number first and its real name is restored in a
						// second save after the first batch is written.
						occ.setName("" + r.nextInt());
						occsToModify.put(occ,vec);
					} catch (wt.util.WTPropertyVetoException ex) {
						throw new WTException(ex);
					}
					continue;
				}
				occsToModify.put(occ,vec);
			}
			if ( logger.isDebugEnabled()) {
				logger.debug("modifiedOccurrences = " );
				if ( occsToModify.isEmpty() == false ) {
					for (Iterator iter = occsToModify.wtKeySet().persistableIterator(); iter.hasNext();) {
						PartUsesOccurrence occurrence = (PartUsesOccurrence)iter.next();
						logger.debug("occ = " + occurrence + " name = " + occurrence.getName() + " link = " +occurrence.getLink());
					}
				}

				logger.debug("renamedOccurrences = " );
				if ( renamedOccurrences.isEmpty() == false ) {
					for (int i = 0; i < renamedOccurrences.size(); i++) {
						PartUsesOccurrence renamedOcc = (PartUsesOccurrence)( (Object[])renamedOccurrences.get(i) )[0];
						logger.debug("occ = " + renamedOcc + " name = " + renamedOcc.getName() + " link = " + renamedOcc.getLink());
					}
				}
			}

			// All occurrences and their data go out in one call.
			OccurrenceHelper.service.saveUsesOccurrenceAndData(occsToModify);

			if ( renamedOccurrences.size() > 0 ) {
				WTKeyedMap renamedOccurrencesMap = new WTKeyedHashMap();
				try {
					for (int i = 0; i < renamedOccurrences.size(); i++) {
						Object[] tempObjs = (Object[])renamedOccurrences.get(i);
						occ = (UsesOccurrence)tempObjs[0];
						vec = (WTCollection)tempObjs[1];
						occ.setName((String)tempObjs[2]);
						// The second save passes null data, since the data was already written
						// with the first save.
						renamedOccurrencesMap.put(occ,null);
					}
				} catch (wt.util.WTPropertyVetoException ex) {
					throw new WTException(ex);
				}
				OccurrenceHelper.service.saveUsesOccurrenceAndData(renamedOccurrencesMap);
			}

			// create the new history objects
			if ( buildRules.size() > 0 ) {
				WTSet newBuildHistories = new WTHashSet();

				BuildHistoryDelegate buildHistoryDelegate;
				// History delegates create the new histories for their rules, and the non-empty
				// results are inserted together.
				Map buildHistoryDelegateMap = new BuildDelegateFactory().getBuildHistoryDelegateMap((BuildRule[])buildRules.toArray(new BuildRule[0]));
				WTCollection collection;
				for (Iterator it = buildHistoryDelegateMap.keySet().iterator(); it.hasNext();) {
					buildHistoryDelegate = (BuildHistoryDelegate)it.next();
					collection = buildHistoryDelegate.getBuildHistory(new WTHashSet(java.util.Arrays.asList((Object[])buildHistoryDelegateMap.get(buildHistoryDelegate))));
					if (collection != null && collection.size() > 0) {
						newBuildHistories.addAll(collection);
					}
				}
				if ( logger.isDebugEnabled()) logger.debug("newBuildHistories = " + newBuildHistories);

				if (!newBuildHistories.isEmpty()) {
					PersistenceServerHelper.manager.insert(newBuildHistories);

					// The new histories' roles are recorded for the POST_BUILD event when the
					// caller gave a map.
					if (buildHistoryCache!=null){
						cacheBothSideRolesOnHistories(newBuildHistories, buildHistoryCache);
					}
				}
			}

			// Targets are modified last, after the occurrences and histories.
			PersistenceHelper.manager.modify(buildTargets);

		} finally {
			MethodContext.getContext().remove("BuildableObjectKey");
		}

		// The caches are removed here, after the build key has been cleared.
		MethodContext methodCtx = MethodContext.getContext();
		methodCtx.remove("StandardBuildService.BuiltCache");
		methodCtx.remove("StandardBuildService.BuiltLinksCache");
		methodCtx.remove("StandardBuildService.BuiltLinksCacheParent2Child");
		methodCtx.remove("StandardBuildService.OtherBuildableLinksCache");
		methodCtx.remove("StandardBuildService.OtherNonBuildableLinksCache");
		methodCtx.remove("StandardBuildService.OtherBuildableOccsCache");
		methodCtx.remove("StandardBuildService.OtherNonBuildableOccsCache");
		methodCtx.remove("StandardBuildService.OccNamesCache");
		methodCtx.remove("StandardBuildService.OccurrencesToSave");
		methodCtx.remove("StandardBuildService.UsesOccurrencesData");


		if ( logger.isTraceEnabled()) logger.trace("targets = " + buildTargets);

		// When buildTarget repointed rules, these are the new iterations rather than the requested
		// ones.
		return buildTargets;
	}


	/**
	 * Caches the respective roles on the passed build histories.
	 *
	 * @param builHistories contains the BuildHistory objects whose role objects will be cached.
	 * @param cache contains the role objects mapped to their paired objects
	 */

	private void cacheBothSideRolesOnHistories (WTCollection builHistories, WTKeyedMap cache) throws wt.util.WTException{
		Iterator histories = builHistories.persistableIterator();

		while (histories.hasNext()){
			BinaryLink next = (BinaryLink) histories.next();

			WTReference roleA = next.getRoleAObjectRef();
			WTReference roleB = next.getRoleBObjectRef();

			// Role B references are the keys, and each set collects the role A references of all
			// histories sharing that key.
			WTCollection found = (WTCollection) cache.get(roleB);

			if (found==null)
				found = new WTHashSet();

			found.add(roleA);

			// An existing set is updated in place, so only a new set needs to be put.
			if (!cache.containsKey(roleB))
				cache.put(roleB, found);
		}
	}


	private String getKey(QueryKey qk, BuildReference sourceId) {
		// The key depends only on the two hash codes; a query-key hash of 12345 and a reference
		// hash of -67 give "12345&&-67".
		long qkhc = qk.hashCode();
		int sihc = sourceId.hashCode();

		return "" + qkhc + "&&" + sihc;
	}

	/**
	 * Deletes the built occurrences not built by this application and the candidate occurrences from persistence.
	 *
	 * @exception WTException
	 */
	public void deleteUnwantedOccurrences() throws WTException {
		if ( logger.isTraceEnabled()) logger.trace("Entering deleteUnwantedOccurrences");

		WTHashSet occurrencesToDelete = new WTHashSet();

		// collect Built occurrences (not built by this application)
		QueryResult built = BuildHelper.service.getBuiltOccurrences();
		BuildableOccurrence buildableOccurrence;
		while (built.hasMoreElements()) {
			buildableOccurrence = (BuildableOccurrence)built.nextElement();
			// Built occurrences whose flag nobody set again during this build are deleted.
			if ( !buildableOccurrence.getSourceIdentification().isBuiltByApplication() ) {
				occurrencesToDelete.add(buildableOccurrence);
			}
		}

		// collect unworthy occurrences
		WTHashSet candidateOccurrences = getCandidateOccurrences();
		// Candidates not marked built are deleted too.
		if ( candidateOccurrences.size() > 0 ) {
			occurrencesToDelete.addAll(candidateOccurrences);
		}
		if ( logger.isDebugEnabled()) logger.debug("occurrencesToDelete = " + occurrencesToDelete);

		if ( occurrencesToDelete.size() > 0 ) {
			// Deletion goes through BuildHelper.service.deleteOccurrences rather than through this
			// instance directly.
			BuildHelper.service.deleteOccurrences(occurrencesToDelete);

			// remove deleted occurrenceNames from table
			HashMap occurrenceNames = (HashMap)MethodContext.getContext().get("StandardBuildService.OccNamesCache");
			UsesOccurrence tOccurrence;
			// Deleted occurrences leave the name table, so the later name-clash check does not see
			// them.
			Iterator iter = occurrencesToDelete.persistableIterator(UsesOccurrence.class, true);
			while (iter.hasNext()) {
				tOccurrence = (UsesOccurrence)iter.next();
				if ( tOccurrence.getName() != null ) {
					occurrenceNames.remove(tOccurrence.getContextReference().getObjectId().getId() + tOccurrence.getName());
				}
			}
		}

		if ( logger.isTraceEnabled()) logger.trace("leaving deleteUnwantedOccurrences");
	}




	/**
	 * For build targets which are not the latest iterations,
	 * notify the BuildRules whose source is the latest iteration to process the event.
	 *
	 * @param buildTargetCollection <code>WTCollection</code> that contains build target objects.
	 * @param event <code>KeyedEvent</code> which needs to be processed.
	 * @exception WTException
	 */
	protected void processBuildTargetForNonLatestCheckout(WTCollection buildTargetCollection, KeyedEvent event)
	throws WTException
	{
		BuildTarget buildTarget = null;
		BuildRule[] rules      = null;

		Iterator iterator		= null;
		BuildTargetEventDelegate buildTargetEventDelegate	= null;
		Object[] objs			= null;
		BuildRule[] objsa		= null;
		Iterated iterated		= null;

		WTHashSet trimmedTargetSet	= null;
		WTCollection gatherSourceRules		= null;

        // Only targets that are not the latest iteration are handled; the rest are ignored.
        trimmedTargetSet = new WTHashSet();
        iterator = buildTargetCollection.persistableIterator();
        while ( iterator.hasNext() ) {
        	buildTarget = (BuildTarget)iterator.next();
        	iterated	= (Iterated)buildTarget;

        	if ( !iterated.isLatestIteration() ) {
				trimmedTargetSet.add( buildTarget );
        	}
        }

        if ( trimmedTargetSet.size() == 0 ) {
			return;  // this method is completed
        }

        // Rules are found from the latest iterations of those targets through the buildSource
        // role.
        gatherSourceRules = BuildServiceUtility.expand(VersionControlHelper.service.getLatestIterations(trimmedTargetSet, false).wtValues(), BuildRule.class, "buildSource", null, true, true);

        if ( gatherSourceRules.size() == 0 ) {
        	return;   // this method is completed
        }

        rules = new BuildRule[ gatherSourceRules.size() ];
        rules = (BuildRule[])gatherSourceRules.toArray( rules );

        Map delegateMap   = new BuildDelegateFactory().getBuildTargetEventDelegateMap( rules, event );

        Map.Entry aDelegateItem = null;
        Iterator it = delegateMap.entrySet().iterator();
        while ( it.hasNext() ) {
        	aDelegateItem = (Map.Entry)it.next();
        	buildTargetEventDelegate = (BuildTargetEventDelegate)aDelegateItem.getKey();
        	objs	= (Object[])aDelegateItem.getValue();
        	// The delegate map returns Object arrays, so each group is copied into a BuildRule
        	// array.
        	objsa	= new BuildRule[ objs.length ];

        	for ( int i=0; i<objs.length; i++ ) {
        		objsa[i] = (BuildRule)objs[i];
        	}

			buildTargetEventDelegate.processEvent( objsa, event );
        }

	}


	/**
	 * Rejects a check-in when build targets of the checked-in sources are still
	 * checked out by the current user and are not part of the same check-in.
	 */
	private void validateBuildRules(KeyedEvent event) throws WTException {
		BuildDelegateFactory factory = new BuildDelegateFactory();
		WTValuedHashMap workingToOriginalMap = new WTValuedHashMap();
		WTValuedHashMap checkinMap = new WTValuedHashMap();
		// For a plain check-in the event maps originals to working copies; both directions are
		// recorded.
		if (event instanceof WorkInProgressServiceEvent && event.getEventType().equals("PRE_CHECKIN")) {
			WTValuedMap eventTarget = (WTValuedMap) ((WorkInProgressServiceEvent) event).getEventTarget();
			Iterator iter = eventTarget.wtKeySet().persistableIterator();
			while (iter.hasNext()) {
				Iterated original = (Iterated) iter.next();
				Iterated working = (Iterated) eventTarget.getPersistable(original);
				checkinMap.put(original, working);
				workingToOriginalMap.put(working, original);
			}
		} else {
			// Any other event type ends the check without validation.
			if (!(event instanceof EPMWorkspaceManagerEvent) || !event.getEventType().equals("PRE_WORKSPACE_CHECKIN")) {
				return;
			}
			WTValuedMap wipMap = new WTValuedHashMap(((EPMWorkspaceManagerEvent) event).getWIPMap());
			Iterator iter = wipMap.wtKeySet().persistableIterator();
			while (iter.hasNext()) {
				Iterated working = (Iterated) iter.next();
				Iterated original = (Iterated) wipMap.getPersistable(working);
				// Workspace entries without an original that are not build sources are mapped to
				// themselves.
				if (original != null) {
					checkinMap.put(original, working);
					workingToOriginalMap.put(working, original);
					continue;
				}
				if (!(working instanceof BuildSource)) {
					checkinMap.put(working, working);
				}
			}
		}

		WTHashSet sourcesToExpand = new WTHashSet();
		// drop the checked-in targets that their delegates filter out
		WTHashSet checkinTargets = new WTHashSet(checkinMap.wtValues().subCollection(BuildTarget.class, true));
		// Checked-in targets that their delegates filter out are not validated.
		Map targetDelegateMap = factory.getBuildTargetDelegateMap((BuildTarget[]) checkinTargets
				.toArray(new BuildTarget[0]));
		for (BuildTargetDelegate delegate : (Set<BuildTargetDelegate>) targetDelegateMap.keySet()) {
			Object[] targets = (Object[]) targetDelegateMap.get(delegate);
			checkinTargets.removeAll(delegate.filterBuildTargets(new WTHashSet(Arrays.asList(targets))));
		}
		WTSet targetRules = (WTSet) BuildServiceUtility.expand(checkinTargets, BuildRule.class, "buildSource", null,
				true, true);

		WTHashSet workingSources = new WTHashSet();
		Iterator targetRuleIter = targetRules.persistableIterator();
		while (targetRuleIter.hasNext()) {
			BuildSource source = ((BuildRule) targetRuleIter.next()).getBuildSource();
			// A rule's source counts as a working source when it is a working copy checked out by
			// the current user.
			if (WorkInProgressHelper.isCheckedOut((Workable) source, SessionHelper.manager.getPrincipal())
					&& WorkInProgressHelper.isWorkingCopy((Workable) source)) {
				workingSources.add(source);
			}
		}
		WTValuedMap sourceWorkingToOriginal = new WTValuedHashMap();
		if (workingSources.size() > 0) {
			sourceWorkingToOriginal = BuildServiceUtility.getWorkingToOriginalMap(workingSources, targetRules, true);
		}
		Iterator sourceIter = targetRules.persistableIterator();
		while (sourceIter.hasNext()) {
			BuildSource source = ((BuildRule) sourceIter.next()).getBuildSource();
			BuildSource original = (BuildSource) sourceWorkingToOriginal.getPersistable(source);
			// Such a source and its original are both expanded, and the working-to-original map is
			// extended with them.
			if (original != null) {
				sourcesToExpand.add(source);
				sourcesToExpand.add(original);
				workingToOriginalMap.put(source, original);
			}
		}
		// Every checked-in build source is expanded along with its working copy.
		Iterator checkinIter = checkinMap.wtKeySet().persistableIterator();
		while (checkinIter.hasNext()) {
			Iterated iterated = (Iterated) checkinIter.next();
			if (iterated instanceof BuildSource) {
				BuildSource source = (BuildSource) iterated;
				sourcesToExpand.add(source);
				sourcesToExpand.add(checkinMap.getPersistable(source));
			}
		}

		// group the rules of all involved sources by their target
		WTSet sourceRules = (WTSet) BuildServiceUtility.expand(sourcesToExpand, BuildRule.class, "buildTarget", null,
				true, true);
		WTKeyedHashMap targetToRules = new WTKeyedHashMap();
		Iterator sourceRuleIter = sourceRules.persistableIterator();
		while (sourceRuleIter.hasNext()) {
			BuildRule rule = (BuildRule) sourceRuleIter.next();
			BuildTarget target = rule.getBuildTarget();
			WTHashSet rules = (WTHashSet) targetToRules.get(target);
			if (rules == null) {
				rules = new WTHashSet();
				targetToRules.put(target, rules);
			}
			rules.add(rule);
		}
		// Targets that their delegates filter out lose all their rules here.
		Map ruleTargetDelegateMap = factory.getBuildTargetDelegateMap((BuildTarget[]) targetToRules.wtKeySet()
				.toArray(new BuildTarget[0]));
		for (BuildTargetDelegate delegate : (Set<BuildTargetDelegate>) ruleTargetDelegateMap.keySet()) {
			Object[] targets = (Object[]) ruleTargetDelegateMap.get(delegate);
			WTCollection filteredTargets = delegate.filterBuildTargets(new WTHashSet(Arrays.asList(targets)));
			if (filteredTargets != null) {
				Iterator filteredIter = filteredTargets.persistableIterator();
				while (filteredIter.hasNext()) {
					targetToRules.remove((BuildTarget) filteredIter.next());
				}
			}
		}
		WTHashSet remainingRules = new WTHashSet();
		for (WTCollection rules : (Collection<WTCollection>) targetToRules.values()) {
			remainingRules.addAll(rules);
		}

		// split the targets by whether their source is a working copy
		WTKeyedHashMap originalSourceToTargets = new WTKeyedHashMap();
		WTKeyedHashMap workingSourceToTargets = new WTKeyedHashMap();
		Iterator remainingIter = remainingRules.persistableIterator();
		while (remainingIter.hasNext()) {
			BuildRule rule = (BuildRule) remainingIter.next();
			BuildSource source = rule.getBuildSource();
			BuildTarget target = rule.getBuildTarget();
			// Targets are split by whether the rule's source is a working copy.
			if (WorkInProgressHelper.isWorkingCopy((Workable) source)) {
				WTHashSet targets = (WTHashSet) workingSourceToTargets.get(source);
				if (targets == null) {
					targets = new WTHashSet();
					workingSourceToTargets.put(source, targets);
				}
				targets.add(target);
				continue;
			}
			WTHashSet targets = (WTHashSet) originalSourceToTargets.get(source);
			if (targets == null) {
				targets = new WTHashSet();
				originalSourceToTargets.put(source, targets);
			}
			targets.add(target);
		}

		// targets still linked to the working copy are not reported for the original
		Iterator workingIter = workingSourceToTargets.wtKeySet().persistableIterator();
		// A target reached through a working copy is not reported for the source's original; a
		// working-copy target is first mapped back to its original.
		while (workingIter.hasNext()) {
			BuildSource source = (BuildSource) workingIter.next();
			WTHashSet workingTargets = (WTHashSet) workingSourceToTargets.get(source);
			WTHashSet originalTargets = (WTHashSet) originalSourceToTargets.get(workingToOriginalMap.getPersistable(source));
			if (originalTargets != null) {
				Iterator targetIter = workingTargets.persistableIterator();
				while (targetIter.hasNext()) {
					BuildTarget target = (BuildTarget) targetIter.next();
					if (WorkInProgressHelper.isWorkingCopy((Workable) target)) {
						if (workingToOriginalMap.containsKey(target)) {
							target = (BuildTarget) workingToOriginalMap.getPersistable(target);
						} else {
							target = (BuildTarget) WorkInProgressHelper.service.originalCopyOf((Workable) target);
						}
					}
					originalTargets.remove(target);
				}
			}
		}

		// A target is invalid when it is checked out by the current user but not checked in now;
		// its source is invalid too if also checked out by the user and left out.
		if (originalSourceToTargets.size() > 0) {
			WTHashSet invalidObjects = new WTHashSet();
			Iterator originalIter = originalSourceToTargets.wtKeySet().persistableIterator();
			while (originalIter.hasNext()) {
				BuildSource source = (BuildSource) originalIter.next();
				WTHashSet targets = (WTHashSet) originalSourceToTargets.get(source);
				if (targets.size() > 0) {
					boolean hasCheckedOutTarget = false;
					Iterator targetIter = targets.persistableIterator();
					while (targetIter.hasNext()) {
						BuildTarget target = (BuildTarget) targetIter.next();
						if (WorkInProgressHelper.isCheckedOut((Workable) target, SessionHelper.manager.getPrincipal())
								&& !checkinMap.containsKey(target)) {
							invalidObjects.add(target);
							hasCheckedOutTarget = true;
						}
					}
					if (hasCheckedOutTarget && !checkinMap.containsKey(source) && WorkInProgressHelper
							.isCheckedOut((Workable) source, SessionHelper.manager.getPrincipal())) {
						invalidObjects.add(source);
					}
				}
			}
			// All invalid objects are named in one error.
			if (invalidObjects.size() > 0) {
				Object[] params = { new LocalizableMessageCollection(
						Arrays.asList(IdentityFactory.getDisplayIdentifiers(invalidObjects))) };
				throw new WTException("wt.build.buildResource", buildResource.CANNOT_CHECKIN_WITHOUT_ASSOCIATED_PART_DOC, params);
			}
		}
	}


	protected WTCollection getObjectsParticipatingInBuild(WTCollection buildables) throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("Entering getObjectsParticipatingInBuild with buildables = " + buildables);
		}
		// Starts from every input object, so objects that are not BuildableObject stay in the
		// result.
		WTCollection results = new WTHashSet();
		results.addAll(buildables);
		WTCollection objectsNotParticipatingInBuild = new WTHashSet();

		// get all of the BuildableObjects
		Set<BuildableObject> buildableObjects = new HashSet<BuildableObject>();
		Iterator<Persistable> persistableIter = buildables.persistableIterator(BuildableObject.class, true);
		while (persistableIter.hasNext()) {
			buildableObjects.add((BuildableObject) persistableIter.next());
		}

		BuildDelegateFactory factory = new BuildDelegateFactory();
		Map<ParticipateInBuildDelegate, Object[]> participateInBuildDelegateMap = factory
				.getParticipateInBuildDelegateMap(buildableObjects.toArray(new BuildableObject[0]));

		for (ParticipateInBuildDelegate participateInBuildDelegate : participateInBuildDelegateMap.keySet()) {
			Object[] objects = participateInBuildDelegateMap.get(participateInBuildDelegate);
			WTCollection nonParticipatingObjects = participateInBuildDelegate
					.getObjectsNotParticipatingInBuild(new WTHashSet(Arrays.asList(objects)));

			if ((nonParticipatingObjects != null) && (nonParticipatingObjects.size() > 0)) {
				objectsNotParticipatingInBuild.addAll(nonParticipatingObjects);
			}
		}
		results.removeAll(objectsNotParticipatingInBuild);

		if (logger.isTraceEnabled()) {
			logger.trace("leaving getObjectsParticipatingInBuild with result = " + results);
		}
		return results;
	}


	protected void processChoiceMappableChoiceLink(WTCollection choices, KeyedEvent event) throws WTException {
		// Choice changes made by a build are not handled.
		if (isBuildInProgress()) {
			// cannot modify any of the choices if a build is being performed
			return;
		}
		if ((choices == null) || (choices.isEmpty())) {
			return;
		}

		WTKeyedHashMap choiceMap = new WTKeyedHashMap();
		Iterator<Persistable> iter = choices.persistableIterator();
		while (iter.hasNext()) {
			ChoiceMappableChoiceLink mapping = (ChoiceMappableChoiceLink) iter.next();
			// Mappings count on modify and delete, and on store only when not yet persistent.
			if (!(event.getEventType().equals("PRE_MODIFY") || event.getEventType().equals("PRE_DELETE")
					|| (!PersistenceHelper.isPersistent(mapping) && event.getEventType().equals("PRE_STORE")))) {
				continue;
			}
			ChoiceMappable cmbl = mapping.getChoiceMappable();
			WTHashSet associatedMappings = null;

			// Mappings are grouped by their target, or for a link by the link's parent; other
			// choice-mappable kinds are left out.
			if (cmbl instanceof BuildTarget) {
				associatedMappings = (WTHashSet) choiceMap.get(cmbl);
				if (associatedMappings == null) {
					associatedMappings = new WTHashSet();
					choiceMap.put(cmbl, associatedMappings);
				}
				associatedMappings.add(mapping);
			} else if (cmbl instanceof BuildableLink) {
				associatedMappings = (WTHashSet) choiceMap.get(((BuildableLink) cmbl).getRoleAObject());
				if (associatedMappings == null) {
					associatedMappings = new WTHashSet();
					choiceMap.put(((BuildableLink) cmbl).getRoleAObject(), associatedMappings);
				}
				associatedMappings.add(mapping);
			}
		}
		ChoiceMappable[] choiceMappables = new ChoiceMappable[choiceMap.wtKeySet().size()];
		Iterator<Persistable> iterator = choiceMap.wtKeySet().persistableIterator();
		int count = 0;
		while (iterator.hasNext()) {
			choiceMappables[count++] = (ChoiceMappable) iterator.next();
		}

		BuildDelegateFactory factory = new BuildDelegateFactory();
		Map<BuildableObjectDelegate, Object[]> buildableObjectDelegateMap = factory
				.getBuildableObjectDelegateMap(choiceMappables, event);
		for (BuildableObjectDelegate buildableObjectDelegate : buildableObjectDelegateMap.keySet()) {
			WTHashSet allobjects = new WTHashSet();
			Object[] buildables = buildableObjectDelegateMap.get(buildableObjectDelegate);
			for (int i = 0; i < buildables.length; i++) {
				// Each delegate receives all mappings of all its objects in one call.
				allobjects.addAll((WTHashSet) choiceMap.get(buildables[i]));
			}
			buildableObjectDelegate.processChoices(allobjects, event);
		}
	}


	protected void processBuildableObjects(WTCollection postStored, KeyedEvent event) throws WTException {
		// Buildable objects written by a build are not handled.
		if (isBuildInProgress()) {
			// cannot modify any of the buildables if a build is being performed
			return;
		}
		if ((postStored == null) || (postStored.size() <= 0)) {
			return;
		}

		WTHashSet persistableObjects = new WTHashSet(postStored);
		if (persistableObjects.size() > 0) {
			BuildableObject[] persistableBuildableArray = new BuildableObject[persistableObjects.size()];
			int listInd = 0;
			Iterator<Persistable> iteratePersistables = persistableObjects.persistableIterator();
			while (iteratePersistables.hasNext()) {
				persistableBuildableArray[listInd++] = (BuildableObject) iteratePersistables.next();
			}

			BuildDelegateFactory factory = new BuildDelegateFactory();
			Map<BuildableObjectDelegate, Object[]> buildableObjectDelegateMap = factory
					.getBuildableObjectDelegateMap(persistableBuildableArray, event);
			for (BuildableObjectDelegate buildableObjectDelegate : buildableObjectDelegateMap.keySet()) {
				Object[] buildables = buildableObjectDelegateMap.get(buildableObjectDelegate);
				WTCollection c = buildableObjectDelegate
						.processBuildableObjects(new WTHashSet(Arrays.asList(buildables)), event);
				persistableObjects.connectAll(c);
			}
		}
	}


	protected void processIBAHolders(WTCollection postStored, KeyedEvent event) throws WTException {
		// Same flow as processBuildableObjects, with IBA holder delegates.
		if (isBuildInProgress()) {
			// cannot modify any of the buildables if a build is being performed
			return;
		}
		if ((postStored == null) || (postStored.size() <= 0)) {
			return;
		}

		WTHashSet persistableObjects = new WTHashSet(postStored);
		if (persistableObjects.size() > 0) {
			IBAHolder[] persistableBuildableArray = new IBAHolder[persistableObjects.size()];
			int listInd = 0;
			Iterator<Persistable> iteratePersistables = persistableObjects.persistableIterator();
			while (iteratePersistables.hasNext()) {
				persistableBuildableArray[listInd++] = (IBAHolder) iteratePersistables.next();
			}

			BuildDelegateFactory factory = new BuildDelegateFactory();
			Map<BuildableObjectDelegate, Object[]> buildableObjectDelegateMap = factory
					.getIBAHoldersDelegateMap(persistableBuildableArray, event);
			for (BuildableObjectDelegate buildableObjectDelegate : buildableObjectDelegateMap.keySet()) {
				Object[] buildables = buildableObjectDelegateMap.get(buildableObjectDelegate);
				WTCollection c = buildableObjectDelegate.processIBAHolders(new WTHashSet(Arrays.asList(buildables)),
						event);
				persistableObjects.connectAll(c);
			}
		}
	}


	protected void processPreSaveBuildableObjects(WTCollection preStore, KeyedEvent event) throws WTException {
		if (isBuildInProgress()) {
			// cannot do anything if a build is being performed
			return;
		}
		if ((preStore == null) || (preStore.size() <= 0)) {
			return;
		}

		// Objects not participating in the build are removed before the buildable delegates run.
		Set<BuildableObject> buildableObjects = new HashSet<BuildableObject>();
		buildableObjects.addAll(preStore.persistableCollection());

		WTCollection objectsNotParticipatingInBuild = new WTHashSet();
		BuildDelegateFactory factory = new BuildDelegateFactory();
		Map<ParticipateInBuildDelegate, Object[]> participateInBuildDelegateMap = factory
				.getParticipateInBuildDelegateMap(buildableObjects.toArray(new BuildableObject[0]));

		for (ParticipateInBuildDelegate participateInBuildDelegate : participateInBuildDelegateMap.keySet()) {
			Object[] objects = participateInBuildDelegateMap.get(participateInBuildDelegate);
			WTCollection nonParticipatingObjects = participateInBuildDelegate
					.getObjectsNotParticipatingInBuild(new WTHashSet(Arrays.asList(objects)));

			if ((nonParticipatingObjects != null) && (nonParticipatingObjects.size() > 0)) {
				objectsNotParticipatingInBuild.addAll(nonParticipatingObjects);
			}
		}

		buildableObjects.removeAll(objectsNotParticipatingInBuild);

		if (buildableObjects.size() > 0) {
			processBuildableObjects(new WTHashSet(buildableObjects), event);
		}
	}


	// collects the cached buildable occurrences that are not yet marked as built
	public WTHashSet getCandidateOccurrences() throws WTException {
		WTHashSet result = new WTHashSet();
		// Flattens every candidate vector and keeps occurrences not yet marked built; the table
		// exists only during build.
		HashMap cache = (HashMap) MethodContext.getContext().get("StandardBuildService.OtherBuildableOccsCache");
		for (Object key : cache.keySet()) {
			ObjectVector occvec = (ObjectVector) cache.get(key);
			Iterator it = occvec.getVector().listIterator();
			while (it.hasNext()) {
				BuildableOccurrence tempOcc = (BuildableOccurrence) it.next();
				if (!BuildHelper.isMarkedAsBuilt(tempOcc)) {
					result.add(tempOcc);
				}
			}
		}
		return result;
	}


	private void dispatchPreBuildServiceEvent(List buildRules, ConfigSpec cs) throws WTException {
		// Targets are taken from the rules, which at this point still point at the targets before
		// iteration.
		WTHashSet targets = new WTHashSet();
		for (int i = 0; i < buildRules.size(); i++) {
			BuildRule oneBuildRule = (BuildRule) buildRules.get(i);
			targets.add(oneBuildRule.getBuildTarget());
		}
		getManagerService().dispatchVetoableEvent(new BuildServiceEvent("PRE_BUILD", targets, cs),
				BuildServiceEvent.generateEventKey("PRE_BUILD"));
	}


	private void dispatchPostBuildServiceEvent(WTCollection results, ConfigSpec cs, WTKeyedMap targetsToSourcesMap)
			throws WTException {
		// POST_BUILD carries the history role map as its last argument.
		getManagerService().dispatchVetoableEvent(
				new BuildServiceEvent("POST_BUILD", results, cs, targetsToSourcesMap),
				BuildServiceEvent.generateEventKey("POST_BUILD"));
	}


	@Override
	public WTCollection getRulesToBeBuiltForSources(WTCollection buildables, WTCollection collector, boolean bForBOMOnly)
			throws WTException {
		// bForBOMOnly is passed as both addMessages and validate, so it also decides whether info
		// messages are posted.
		WTCollection[] targets = getTargetsToBuildForSources(buildables, collector, bForBOMOnly);
		Object[] preRules = getRulesToBeBuiltForTargets(targets[0], targets[1], bForBOMOnly);
		List buildRules = (List) preRules[0];
		// The rule list is returned as a set.
		return new WTHashSet(buildRules);
	}


	private void deleteBuildRulesForPreConvert(WorkInProgressServiceEvent event) throws WTException {
		// A conversion into private working keeps the rules.
		if (event.getWipState() == WorkInProgressState.PRIVATE_WORKING) {
			if (logger.isDebugEnabled()) {
				logger.debug("converting from regular to private working thus no deletion of rule require, returning...");
			}
			return;
		}

		Object eventTarget = event.getEventTarget();
		if (eventTarget instanceof WTCollection) {
			// delete the build rules of the converted build sources
			WTCollection buildSources = ((WTCollection) eventTarget).subCollection(BuildSource.class);
			@SuppressWarnings("unchecked")
			WTSet involvedBuildRules = (WTSet) BuildServiceUtility.expand(buildSources, BuildRule.class, "buildTarget", null,
					true, true);
			// All rules of the converted sources are removed.
			PersistenceServerHelper.manager.remove(involvedBuildRules);
		}
	}


	private void dispatchBuildServiceEvent(String eventName, WTCollection results, ConfigSpec cs,
			WTKeyedMap targetsToSourcesMap) throws WTException {
		getManagerService().dispatchVetoableEvent(
				new BuildServiceEvent(eventName, results, cs, targetsToSourcesMap), BuildServiceEvent.generateEventKey(eventName));
	}


	private void refreshAttributeContainer(WTCollection collector) throws WTException {
		try {
			WTCollection ibaholders = collector.subCollection(IBAHolder.class);
			if (ibaholders.size() > 0) {
				WTCollection ibatoRefresh = new WTHashSet();
				Iterator iter = ibaholders.persistableIterator();
				while (iter.hasNext()) {
					IBAHolder holder = (IBAHolder) iter.next();
					// Only holders with no loaded attribute container are refreshed, in one call.
					if (holder.getAttributeContainer() == null) {
						ibatoRefresh.connect((Persistable) holder, ibaholders);
					}
				}
				if (ibatoRefresh.size() > 0) {
					IBAValueHelper.service.refreshAttributeContainer(ibatoRefresh);
				}
			}
		} catch (RemoteException ex) {
			// A RemoteException from the refresh is rethrown as a WTException.
			throw new WTException(ex);
		}
	}

}
