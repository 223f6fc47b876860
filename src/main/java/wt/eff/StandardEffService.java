/*
 * Implements the server-side effectivity service: it queries, validates, formats and saves
 * effectivity statements on versioned changeables, change records and reported-against links, and
 * keeps stored Eff rows in step with version-control and persistence events. ClientEffGroup
 * objects come in from callers; saveClientEffGroups formats their ranges, runs
 * validateClientEffGroups and passes EffAssignment objects to PropagationHandler.
 * applyPendingEffectivities feeds each change activity's unprocessed PendingEff records to the
 * same handler inside one transaction. performStartupProcess registers listeners that copy, move
 * or delete Eff rows on checkout, checkin, session iterations and removals, and that schedule a
 * periodic purge of unreferenced EffChangeAudit rows. Propagation settings are read as container
 * preferences for the current user.
 */
package wt.eff;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Timestamp;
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
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.change2.ChangeActivity2;
import wt.change2.ChangeActivityIfc;
import wt.change2.ChangeHelper2;
import wt.change2.ChangeIssue;
import wt.change2.ChangeOrder2;
import wt.change2.ChangeOrderIfc;
import wt.change2.ChangeRecord2;
import wt.change2.ChangeRecordIfc;
import wt.change2.Changeable2;
import wt.change2.IncludedIn2;
import wt.change2.IncludedInIfc;
import wt.change2.ReportedAgainst;
import wt.change2.ReportedAgainstIfc;
import wt.change2.VarianceEff;
import wt.eff.form.BlockEffForm;
import wt.eff.form.DateEffForm;
import wt.eff.form.EffForm;
import wt.eff.form.LotEffForm;
import wt.eff.form.MSNEffForm;
import wt.eff.form.SerialEffForm;
import wt.eff.format.EffDateFormatHelper;
import wt.eff.format.EffFormatException;
import wt.eff.format.EffFormatHelper;
import wt.eff.format.EffRangeValues;
import wt.eff.format.EffState;
import wt.eff.format.EffType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.part.WTPartStandardConfigSpec;
import wt.pds.StatementSpec;
import wt.pom.DBProperties;
import wt.pom.ObjectLockedException;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.SubSelectExpression;
import wt.query.WhereExpression;
import wt.queue.MethodArgument;
import wt.queue.ScheduleQueueEntry;
import wt.scheduler.ScheduleItem;
import wt.scheduler.SchedulingHelper;
import wt.scheduler.StandardSchedulingService;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.StandardManagerServiceEvent;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStandardDateFormat;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.vc.config.ConfigSpec;
import wt.vc.sessioniteration.SessionIterationEvent;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.wip.WorkInProgressServiceEvent;

/**
 * Provides support for effectivity.
 */

public class StandardEffService extends StandardManager implements EffService, Serializable
{
	private static final long serialVersionUID = 1;

	/**
	 * Resource bundle for every localized message and exception key below, such as "60", which
	 * each public method raises for a null required argument.
	 */
	private static final String RESOURCE = "wt.eff.effResource";
	/**
	 * Returned by getConceptualClassname and used to name each listener registered in
	 * performStartupProcess.
	 */
	private static final String CLASSNAME = StandardEffService.class.getName();

	// Scheduler items for Effectivity audit record cleanup
	private static final String PURGE_AUDIT_QUEUE = "commonScheduleQueue";
	/**
	 * Serves both as the schedule item name and as the static method the scheduler calls;
	 * removeUnreferencedAuditPurgeScheduleItems finds existing items by this name and the queue
	 * name, so items stored under another name would no longer be matched.
	 */
	private static final String PURGE_AUDIT_METHOD = "purgeOrphanedEffAudits";
    /**
     * Period in seconds between purge runs; ensureAuditPurging adds no schedule item when this is
     * zero or negative.
     */
    private static final long PURGE_AUDIT_INTERVAL;

    static
    {
        try
        {
            // The property is read in minutes and multiplied by 60, so the default of 1440 gives
            // 86400 seconds, one day. A non-numeric value throws NumberFormatException, which
            // escapes this block and fails class initialization as well.
            PURGE_AUDIT_INTERVAL = Long.parseLong (
            		WTProperties.getLocalProperties().getProperty(
                    "wt.eff.EffChangeAudit.purgeInterval", String.valueOf(1440L))) * 60L;	// minutes -> seconds
        }
        catch (java.io.IOException e)
        {
        	// If the local properties cannot be read the class cannot initialize, and every later
        	// use of it fails.
        	throw new ExceptionInInitializerError(e);
        }
    }

	// The preference prefix
	private static final String PREF_PREFIX = "Effectivity/";

	// Part Config Spec preference settings
	private static final String PREF_PROPAGATION_CONFIG_SPEC_PREFIX = PREF_PREFIX + "StructurePropagationPartConfigSpec/";

	// Propagation preferences
	public static final String PREF_SIBLING_PROPAGATION_ENABLED = PREF_PREFIX + "siblingPropagationEnabled";
	/**
	 * These keys are read through getPreferenceValue for the given container and the current user;
	 * each of the three propagation flags reads as false when unset.
	 */
	public static final String PREF_STRUCTURE_PROPAGATION_ENABLED = PREF_PREFIX + "structurePropagationEnabled";
	public static final String PREF_RECURSIVE_SIBLING_PROPAGATION_ENABLED = PREF_PREFIX + "recursiveSiblingPropagationEnabled";

	// Propagation part configuration spec preferences
	public static final String PREF_PROPAGATION_PART_CONFIG_SPEC_STATE = PREF_PROPAGATION_CONFIG_SPEC_PREFIX + "LifecycleState";
	/**
	 * View and lifecycle state are stored as strings; getStructurePropagationConfigSpec treats a
	 * blank value the same as an unset one.
	 */
	public static final String PREF_PROPAGATION_PART_CONFIG_SPEC_VIEW = PREF_PROPAGATION_CONFIG_SPEC_PREFIX + "View";
	public static final String PREF_PROPAGATION_PART_CONFIG_SPEC_INCLUDE_WORKING = PREF_PROPAGATION_CONFIG_SPEC_PREFIX + "IncludeWorking";

    // Include time with effectivity in date format
    public static final String PREF_INCLUDE_TIME_IN_DATE_EFFECTIVITY = PREF_PREFIX + "includeTimeInDateEffectivity";

	// Logger
	private static final Logger logger = LogR.getLogger(StandardEffService.class.getName());

	public static final String PROPOSED_MAP_KEY_VERSION = "versionIdentifier";

	/**
	 * Key that maps to the current effectivity statement in the maps returned by getClientEffGroupsByVersion.
	 */
	public static final String PROPOSED_MAP_KEY_CURRENT = "currentGroup";

	/**
	 * Key that maps to the proposed/tentative effectivity statement in the maps returned by getClientEffGroupsByVersion.
	 */
	public static final String PROPOSED_MAP_KEY_PROPOSED = "proposedGroup";

	/**
	 * Key that maps to the changeable reference in the maps returned by getClientEffGroupsByVersion.
	 */
	public static final String MAP_ENTRY_KEY_CHANGEABLE_REFERENCE = "changeableReference";
	
	/**
	 * Key that maps to the current client eff group in the maps returned by getClientEffGroupsByVersion.
	 */
	public static final String MAP_ENTRY_KEY_CURRENT_GROUP = "currentGroup";
	
	/**
	 * Key that maps to the proposed client eff group in the maps returned by getClientEffGroupsByVersion.
	 */
	public static final String MAP_ENTRY_KEY_PROPOSED_GROUP = "proposedGroup";

	/**
	 * Filled by the static block below and used by getPendingChangeRecords to select change orders
	 * by lifecycle state.
	 */
	private static String [] PEND_ORDER_STATES = null;

	static
	{
        try
        {
	        // The comma-separated list is split with surrounding spaces removed, so a value such
	        // as "OPEN, CLOSED" yields "CLOSED", which matches a stored state.
	        PEND_ORDER_STATES = WTProperties.getServerProperties().getProperty(
	        		"wt.change2.pendingOrderStates", "UNDERREVIEW,IMPLEMENTATION,OPEN").trim().split("\\s*,\\s*");		
        }
        catch (java.io.IOException e)
        {
        	throw new ExceptionInInitializerError(e);
        }
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	/**
	 * Deletes EffChangeAudit rows that no Eff, CalculatedEff, PendingEff or VarianceEff row
	 * references as its creation or deletion audit. The referenced ids are a UNION ALL over those
	 * four record classes, subtracted with MINUS from all audit ids; the outer query then loads
	 * the remaining audits by id as objects and removes them in one batch. ensureAuditPurging
	 * schedules this static method by class and method name.
	 */
	public static void purgeOrphanedEffAudits()
	throws WTException, WTPropertyVetoException
	{
        CompoundQuerySpec allCalcEffs = new CompoundQuerySpec();
        allCalcEffs.setIncludeNestedParantheses(true);
        allCalcEffs.setSetOperator(SetOperator.UNION_ALL);
		allCalcEffs.addComponent(getActiveChangeAuditQuery(Eff.class));
		allCalcEffs.addComponent(getActiveChangeAuditQuery(CalculatedEff.class));
		allCalcEffs.addComponent(getActiveChangeAuditQuery(PendingEff.class));
		allCalcEffs.addComponent(getActiveChangeAuditQuery(VarianceEff.class));
        
        // Query retrieving all change audits
        QuerySpec allAudits = new QuerySpec();
        allAudits.appendClassList(EffChangeAudit.class, false);
        allAudits.appendSelect(new ClassAttribute(EffChangeAudit.class,"thePersistInfo.theObjectIdentifier.id"), false);

        // Query specification for finding change audit records not in
        // use by any eff record.
        CompoundQuerySpec auditsToBeRemoved = new CompoundQuerySpec();
        // Component order matters for MINUS: the first component, all audit ids, is the one
        // reduced; swapping them would instead yield referenced ids that have no audit row.
        auditsToBeRemoved.setSetOperator(SetOperator.MINUS);
        auditsToBeRemoved.addComponent(allAudits);
        auditsToBeRemoved.addComponent(allCalcEffs);

        // Query specification for find actual EffChangeAudit records to be deleted,
        // use for the debug statement below.
        QuerySpec auditQuery = new QuerySpec(EffChangeAudit.class);
        auditQuery.setAdvancedQueryEnabled(true);
        // Loads the orphaned audits as full objects because the remove call at the end takes a
        // collection of persistables, not ids.
        auditQuery.appendWhere (new SearchCondition (new ClassAttribute (EffChangeAudit.class,"thePersistInfo.theObjectIdentifier.id"), SearchCondition.IN, new SubSelectExpression (auditsToBeRemoved)), new int[] { 0 } );

        // Execute the query
        QueryResult auditResult = PersistenceServerHelper.manager.query(auditQuery);
		// The set goes to a single remove call; when nothing is orphaned it is empty.
		WTSet auditsForRemove = new WTHashSet(auditResult.size());
		auditsForRemove.addAll(auditResult);

        if (logger.isDebugEnabled())
        {
    	    logger.debug("Query to purge orphan effectivity records :" + auditQuery.toString());    	
        	logger.debug("Number of orphan records removed :" + auditsForRemove.size());
        }
		PersistenceServerHelper.manager.remove(auditsForRemove);
	}

	/**
	 * Builds a UNION ALL of two single-column selects over type: the ids held in creationReference
	 * and the ids held in deletionReference. Rows whose reference id is not above 0 are filtered
	 * out, so a record lacking one of the two audits contributes only the other. Duplicates are
	 * kept, which does not change the MINUS result that consumes this query.
	 */
	private static CompoundQuerySpec getActiveChangeAuditQuery(Class type) 
	throws QueryException, WTPropertyVetoException
	{
		CompoundQuerySpec query = null;
		QuerySpec createdQuery = new QuerySpec();
		createdQuery.appendClassList(type, false);
		createdQuery.appendSelect(new ClassAttribute(type, "creationReference.key.id"), false);
		createdQuery.appendWhere(new SearchCondition(type, "creationReference.key.id", SearchCondition.GREATER_THAN, 0L), new int [] { 0 } );

		QuerySpec deletedQuery = new QuerySpec();
		deletedQuery.appendClassList(type, false);
		deletedQuery.appendSelect(new ClassAttribute(type, "deletionReference.key.id"), false);
		deletedQuery.appendWhere(new SearchCondition(type, "deletionReference.key.id", SearchCondition.GREATER_THAN, 0L), new int [] { 0 } );

		query = new CompoundQuerySpec();
		query.setIncludeNestedParantheses(true);
		query.setSetOperator(SetOperator.UNION_ALL);
		query.addComponent(createdQuery);
		query.addComponent(deletedQuery);
		return query;
	}

	/**
	 * Constructs a new instance of this service, initializes it, and returns it.
	 */
	public static StandardEffService newStandardEffService()
	throws WTException
	{
		// initialize() is called here before the instance is handed out.
		StandardEffService service = new StandardEffService();
		service.initialize();
		return service;
	}

	/**
	 * Implementation of getEffs(EffManagedVersion) required by interface.
	 */

	 public QueryResult getEffs(EffManagedVersion version)
	 throws WTException
	 {
		 // Returns the objects on the "eff" role reached through the TargetEff link;
		 // getEffectivity delegates here for EffManagedVersion objects.
		 return PersistenceHelper.manager.navigate (version, "eff", TargetEff.class);
	 }
	 
	 /**
	  * Implementation of getAllContexts() required by interface.
	  */
	 
	 public QueryResult getAllContexts()
	 throws WTException
	 {
		 QuerySpec query = new QuerySpec(EffContext.class);
		 return PersistenceHelper.manager.find(query);
	 }
	 
	 /**
	  * Looks the item up by exact name and returns null both when nothing matches and when more
	  * than one item matches, so callers cannot tell those cases apart.
	  */
	 public EffConfigurationItem getEffConfigurationItem(String name)
	 throws WTException
	 {
		 EffConfigurationItem item = null;
		 QuerySpec query = new QuerySpec(EffConfigurationItem.class);
		 query.appendWhere(new SearchCondition(EffConfigurationItem.class, "name", SearchCondition.EQUAL, name));
		 QueryResult result = PersistenceHelper.manager.find(query);
		 if (result.size() == 1)
		 {
			 item = (EffConfigurationItem)result.nextElement();
		 }
		 return item;
	 }

	 /**
	  * Implementation of getSolution(EffConfigurationItem) required by interface.
	  */

	 public ProductSolution getSolution(EffConfigurationItem item)
	 throws WTException
	 {
		 ProductSolution solution = null;
		 
		 // As with getEffConfigurationItem, null is returned unless exactly one solution is
		 // linked.
		 QueryResult result = PersistenceHelper.manager.navigate(item, "solution", ConfigItemSolution.class);
		 if (result.size() == 1)
		 {
			 solution = (ProductSolution)result.nextElement();
		 }
		 return solution;
	 }

	 /**
	  * Implementation of getInstances(EffConfigurationItem) required by interface.
	  */

	 public QueryResult getInstances(EffConfigurationItem item)
	 throws WTException
	 {
		 QueryResult result = PersistenceHelper.manager.navigate(item, "instance", ConfigItemInstance.class);
		 return result;
	 }

	/**
	 * Implementation of getEffectivities(EffManagedVersion, EffContext, Class, boolean) required by interface.
	 */
	 
	 public Eff [] getEffectivities(EffManagedVersion version, EffContext context, Class effClass, boolean includeNonCurrent)
	 throws WTException
	 {
		 // Only concrete Eff subclasses are accepted: null, non-Eff, abstract and interface
		 // classes all raise IllegalArgumentException with key "43", because the query below is
		 // built on the exact class.
		 if (effClass == null || !Eff.class.isAssignableFrom(effClass))
		 {
			 throw new IllegalArgumentException(WTMessage.getLocalizedMessage(RESOURCE, "43", new Object [] { effClass == null ? "null" : effClass.getName() }));
		 }
		 
		 int modifiers = effClass.getModifiers();
		 if (Modifier.isAbstract(modifiers) || Modifier.isInterface(modifiers))
		 {
			 throw new IllegalArgumentException(WTMessage.getLocalizedMessage(RESOURCE, "43", new Object [] { effClass.getName() }));
		 }
		 
		 QuerySpec spec = new QuerySpec(effClass);
		 try
		 {
			 // Turning off descendant queries restricts rows to effClass itself, so records stored
			 // as subclasses of effClass are not returned.
			 spec.setDescendantQuery(false);
		 }
		 catch (WTPropertyVetoException e)
		 {
			 // This should never happen.
			 throw new WTException(e);
		 }

	 	 // Matching on branch id finds records attached to the version's branch, not just to the
	 	 // single iteration object passed in.
	 	 spec.appendWhere(new SearchCondition(effClass, "targetReference.key.branchId", SearchCondition.EQUAL, version.getBranchIdentifier()), 0);
	 	 spec.appendAnd();
	 	 // A null context is searched as id 0; no wildcard is applied, so records of other
	 	 // contexts are never returned for a null argument.
	 	 spec.appendWhere(new SearchCondition(effClass, "effContextReference.key.id", SearchCondition.EQUAL, (context != null ? context.getPersistInfo().getObjectIdentifier().getId() : 0L)), 0);
	 	 
	 	 if (!includeNonCurrent)
	 	 {
	 	 	 spec.appendAnd();
	 	 	 // With includeNonCurrent false the QueryHelper current-record condition is added;
	 	 	 // with true, the records that condition would exclude come back as well.
	 	 	 spec.appendWhere(QueryHelper.newCurrentEffCondition(), 0);
	 	 }

		 // Make the query consistent
		 spec.appendOrderBy(new OrderBy(new ClassAttribute(effClass, "thePersistInfo.theObjectIdentifier.id"), false), new int [] { 0 });

		 // Execute
		 QueryResult result = PersistenceHelper.manager.find(spec);

		 // Convert the results to an array
		 Eff [] effs = new Eff[result.size()];
		 
		 // The array is sized from result.size() and filled in the order set by the object-id sort
		 // above.
		 for (int i = 0; i < effs.length; i++)
		 {
			 effs[i] = (Eff)result.nextElement();
		 }
		 
		 return effs;
	 }

	/**
	 * Implements the interface method, getting either the local or the container-specific value.
	 * 
	 * @see		wt.eff.EffService#isSiblingPropagationEnabled(WTContainerRef)
	 */
	public boolean isSiblingPropagationEnabled(WTContainerRef containerRef)
	throws WTException
	{
		// A null container reference throws key "60" before any lookup; an unset preference reads
		// as false.
		validateContainerReference(containerRef);
		Boolean value = (Boolean)getPreferenceValue(PREF_SIBLING_PROPAGATION_ENABLED, 
										 				  containerRef, 
										 				  Boolean.class);
		// A preference of the wrong type, or a failing lookup, surfaces from getPreferenceValue as
		// WTRuntimeException, not as a false result.
		if (value != null)
		{
			return value.booleanValue();
		}
		// Else, no value was set.
		return false;
	}
	
	/**
	 * Implements the interface method, getting either the local or the container-specific value.
	 * 
	 * @see		wt.eff.EffService#isStructurePropagationEnabled(WTContainerRef)
	 */
	public boolean isStructurePropagationEnabled(WTContainerRef containerRef)
	throws WTException
	{
		validateContainerReference(containerRef);
		Boolean value = (Boolean)getPreferenceValue(PREF_STRUCTURE_PROPAGATION_ENABLED, 
										 				  containerRef, 
										 				  Boolean.class);
		if (value != null)
		{
			return value.booleanValue();
		}
		// Else, no value was set.
		return false;
	}
	
	/**
	 * Implements the interface method, getting either the local or the container-specific value.
	 * 
	 * @see		wt.eff.EffService#isRecursiveSiblingPropagationEnabled(WTContainerRef)
	 */
	public boolean isRecursiveSiblingPropagationEnabled(WTContainerRef containerRef)
	throws WTException
	{
		validateContainerReference(containerRef);
		Boolean value = (Boolean)getPreferenceValue(PREF_RECURSIVE_SIBLING_PROPAGATION_ENABLED, 
										 				  containerRef, 
										 				  Boolean.class);
		if (value != null)
		{
			return value.booleanValue();
		}
		// Else, no value was set.
		return false;
	}

	/* (non-Javadoc)
	 * @see wt.eff.EffService#applyPendingEffectivities(wt.change2.ChangeOrderIfc)
	 */
	public void applyPendingEffectivities(ChangeOrderIfc changeNotice)
	throws WTException
	{
		if (changeNotice == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}
		
		// Get a mapping of ChangeActivity objects to each activity's list of pending eff records.
		Map changeActivityToPendingLists = getPendingEffectivities(changeNotice);
		assert(changeActivityToPendingLists != null);
		
		if (logger.isDebugEnabled())
		{
			logger.debug("Change notice " + LogHelper.getLogIdentifier(changeNotice) + " has " +
						 String.valueOf(changeActivityToPendingLists.size()) +
						 " change activities which have pending effectivity statements to process.");
		}

		// Iterate over the found activities and process the eff records
		Transaction transaction = null;
		// All activities are applied in one transaction: an exception from any handler leaves
		// transaction non-null, and the finally block rolls back the work of every activity,
		// including those already applied.
		try
		{
			transaction = new Transaction();
			transaction.start();
			
			// Apply the pending records of each change activity
			Set entrySet = changeActivityToPendingLists.entrySet();
			Iterator iterator = entrySet.iterator();
			Map.Entry entry = null;
			
			while (iterator.hasNext())
			{
				entry = (Map.Entry)iterator.next();
				if (logger.isDebugEnabled())
				{
                    logger.debug("Applying " + String.valueOf(((List)entry.getValue()).size()) +
                                 " pending effectivity statements for change activity " +
		                         LogHelper.getLogIdentifier((ChangeActivityIfc)entry.getKey()) + ".");
				}
                // Each handler gets one activity's PendingEff list together with that activity;
                // iteration follows the HashMap, so activities are applied in no defined order.
                new PropagationHandler(
						getManagerService(),
						(List)entry.getValue(),
						(ChangeActivityIfc)entry.getKey()).execute();	
			}
			
			transaction.commit();
			// Clearing the variable after commit is what stops the finally block from rolling back
			// a committed transaction.
			transaction = null;
		}
		finally
		{
			if (transaction != null)
			{
				transaction.rollback();
			}
		}
	}

	/* (non-Javadoc)
	 * @see wt.eff.EffService#getStructurePropagationConfigSpec(wt.inf.container.WTContainerRef)
	 */
	public ConfigSpec getStructurePropagationConfigSpec(WTContainerRef containerRef)
	throws WTException
	{
		// Builds a WTPartStandardConfigSpec from three container preferences. A missing or blank
		// view or state is passed to the factory as null, and a missing include-working flag
		// counts as false.
		validateContainerReference(containerRef);

		//	Get preference values
		//	View

		View view = null;
		String viewPreferenceName = (String)getPreferenceValue(PREF_PROPAGATION_PART_CONFIG_SPEC_VIEW,
																	 containerRef,
																	 String.class);
		if (viewPreferenceName != null && !viewPreferenceName.trim().equals(""))
		{
			view = getViewByName(viewPreferenceName);
		}

		// Lifecycle state

		State state = null;
		String statePreferenceValue = (String)getPreferenceValue(PREF_PROPAGATION_PART_CONFIG_SPEC_STATE,
																	   containerRef,
																	   String.class);
		if (statePreferenceValue != null && !statePreferenceValue.trim().equals(""))
		{
			try
			{
				// An unknown state string logs an error and throws WTRuntimeException, so a
				// misconfigured preference fails every call instead of being ignored.
				state = State.toState(statePreferenceValue);
			}
			catch (WTInvalidParameterException e)
			{
				logger.error("Invalid part config spec lifecycle state specified: " + statePreferenceValue + ".");
				throw new WTRuntimeException(e);
			}
		}

		// Include working

		Boolean includeWorkingBoxed = (Boolean)getPreferenceValue(PREF_PROPAGATION_PART_CONFIG_SPEC_INCLUDE_WORKING,
														  containerRef,
														  Boolean.class);
		if (includeWorkingBoxed == null)
		{
			includeWorkingBoxed = Boolean.FALSE;
		}

		// Build and return the config spec

		WTPartStandardConfigSpec spec = null;
		try
		{
			spec = WTPartStandardConfigSpec.newWTPartStandardConfigSpec(view, state);
		}
		catch (WTException e)
		{
			// The preference values are logged only at error level, and the original exception is
			// then rethrown unchanged.
			if (logger.isEnabledFor(Level.ERROR))
			{
				StringBuilder builder = new StringBuilder();
				builder.append("Error constructing config spec for container " + ((WTContainer)containerRef.getObject()).getContainerName() + ": ");
				builder.append("view=" + (view != null ? view.getName() : "<null>"));
				builder.append("; state=" + (state != null ? state.toString() : "<null>"));
				builder.append("; include working=" + (includeWorkingBoxed != null ? includeWorkingBoxed.toString() : "<null>"));
				logger.error(builder.toString());
			}

			throw e;
		}

		// Set after construction because the factory call takes only view and state.
		spec.setWorkingIncluded(includeWorkingBoxed);

		if (logger.isInfoEnabled())
		{
			StringBuilder builder = new StringBuilder();
			builder.append("Constructed config spec for container " + ((WTContainer)containerRef.getObject()).getContainerName() + ": ");
			builder.append("view=" + (view != null ? view.getName() : "<null>"));
			builder.append("; state=" + (state != null ? state.toString() : "<null>"));
			builder.append("; include working=" + (includeWorkingBoxed != null ? includeWorkingBoxed.toString() : "<null>"));
			logger.info(builder.toString());
		}

		return spec;
	}

	/* (non-Javadoc)
	 * @see wt.eff.EffService#getEffectableChangeRecords(wt.change2.ChangeOrderIfc)
	 */
	public List<ChangeRecordIfc> getEffectableChangeRecords(ChangeOrderIfc changeNotice)
			throws WTException
	{
		// Returns only the TRUE bucket of filterEffectableChangeRecords, the records whose
		// changeable is a valid effectivity target; the three overloads differ only in which
		// records are loaded.
		Map result = filterEffectableChangeRecords(changeNotice);
		return (List)result.get(Boolean.TRUE);
	}

	/* (non-Javadoc)
	 * @see wt.eff.EffService#getEffectableChangeRecords(java.util.List)
	 */
	public List<ChangeRecordIfc> getEffectableChangeRecords(
			List<ChangeActivityIfc> changeActivities) throws WTException
	{
		Map result = filterEffectableChangeRecords(changeActivities);
		return (List)result.get(Boolean.TRUE);
	}

	/* (non-Javadoc)
	 * @see wt.eff.EffService#getEffectableChangeRecords(wt.change2.ChangeActivityIfc, java.util.List)
	 */
	public List<ChangeRecordIfc> getEffectableChangeRecords(
			ChangeActivityIfc changeActivity, List<Changeable2> changeables)
			throws WTException
	{
		Map result = filterEffectableChangeRecords(changeActivity, changeables);
		return (List)result.get(Boolean.TRUE);
	}

	/* (non-Javadoc)
	 * @see wt.eff.EffService#getEffGroups(java.util.List)
	 */
	public Map<WTReference, List<EffGroup>> getEffGroups(
			List<WTReference> changeables) throws WTException 
	{
		// Delegates with lockObjects false, so the groups are read without locking.
		return getEffGroups(changeables, false);
	}

	/**
	 * Implementation required by the interface.  Returns a map keyed off the versioned changeable reference
	 * of the argument list mapped to the current effectivity statements for each changeable.
	 * @see wt.eff.EffService#getEffGroups(java.util.List, boolean)
	 */
	public Map<WTReference, List<EffGroup>> getEffGroups(List<WTReference> changeableReferences, boolean lockObjects)
	throws WTException
	{
		if (changeableReferences == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}

		WTArrayList proxyChangeableReferences = new WTArrayList(changeableReferences, 3);
		Map currGroupMap = EffGroupAssistant.getEffGroups(proxyChangeableReferences, lockObjects);
		Map groupsMap = new HashMap(currGroupMap.size());
		Set entrySet = currGroupMap.entrySet();
		Iterator iterator = entrySet.iterator();
		Map.Entry entry = null;
		while (iterator.hasNext())
		{
			entry = (Map.Entry)iterator.next();
			// Each value is copied into a new ArrayList, so callers receive plain lists they can
			// change without altering the assistant's collections.
			groupsMap.put(entry.getKey(), new ArrayList((Collection)entry.getValue()));
		}

		// There can be no more entries than changeable references.
		assert(groupsMap.size() <= changeableReferences.size());

		return groupsMap;
	}

	/**
	 * Returns the current groups of each changeable as ClientEffGroup objects marked not new.
	 * Every input reference ends up as a key; one with no groups maps to Collections.EMPTY_LIST,
	 * which is immutable, so callers must copy it before adding.
	 */
	public Map<WTReference, List<ClientEffGroup>> getClientEffGroups(List<WTReference> changeables)
	throws WTException
	{
		if (changeables == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}

		Map pendingGroupMap = EffGroupAssistant.getEffGroups(new WTArrayList(changeables, 3));
		Map returnMap = new HashMap(pendingGroupMap.size());

		// Convert the EffGroup objects to ClientEffGroup objects
		// and link them to the map of changeables to ClientEffGroup
		// list.

		Iterator groupIterator = pendingGroupMap.entrySet().iterator();
		List clientGroupList = null;
		while (groupIterator.hasNext())
		{
			Map.Entry entry = (Map.Entry)groupIterator.next();
			clientGroupList = new ArrayList(((Collection)entry.getValue()).size());
			Iterator innerIterator = ((Collection)entry.getValue()).iterator();
			EffGroup group = null;
			ClientEffGroup clientGroup = null;
			while (innerIterator.hasNext())
			{
				group = (EffGroup)innerIterator.next();
				
				// Groups without a range string are dropped, so a changeable whose groups all lack
				// ranges maps to an empty ArrayList rather than to EMPTY_LIST.
				if (group.getRange() != null) {
					clientGroup = new ClientEffGroup(group);
					clientGroup.setNew(false);
					clientGroupList.add(clientGroup);
				}
			}
			returnMap.put(entry.getKey(), clientGroupList);
		}
		
		// Map any changeables with no effectivity to an empty list.
		
		Iterator changeableIterator = changeables.iterator();
		while (changeableIterator.hasNext())
		{
			WTReference changeableRef = (WTReference)changeableIterator.next();
			
			// The test relies on the assistant's keys being equal to the caller's references; a
			// changeable already keyed, even with an empty list, keeps its entry.
			if (!returnMap.containsKey(changeableRef))
			{
				returnMap.put(changeableRef, Collections.EMPTY_LIST);
			}
		}

		return returnMap;
	}

	/**
	 * Saves in three steps: fill containers, format and validate, then hand all the work to one
	 * PropagationHandler. Validation runs before any assignment is built, so an EffGroupException
	 * means no handler runs. Null lists are treated as empty, and when all three are null or empty
	 * the method returns without starting a handler.
	 */
	public void saveClientEffGroups(List<ClientEffGroup> newGroups, List<ClientEffGroup> modifiedGroups, List<ClientEffGroup> deletedGroups) 
	throws EffGroupException, WTException
	{
		// Save the client groups; each group is turned into an EffAssignment that
		// the propagation handler processes.  Before saving, the ranges of the new
		// and modified groups are formatted and all groups are validated.
    	HashSet changeables = new HashSet();

		// A HashSet is used so a group listed in more than one list has its container filled once.
		if (newGroups != null)
		{
			changeables.addAll(newGroups);
		}
		if (modifiedGroups != null)
		{
			changeables.addAll(modifiedGroups);
		}
		if (deletedGroups != null)
		{
			changeables.addAll(deletedGroups);
		}

		// Populate the container references on the groups.

		EffHelper.updateContainersForClientEffGroups(changeables);

		// Attempt to format the ranges of the groups being added or modified.

		if (newGroups != null) formatRanges(newGroups);
		if (modifiedGroups != null) formatRanges(modifiedGroups);

    	validateClientEffGroups(newGroups, modifiedGroups, deletedGroups);

    	// Populate an EffAssignment object for the change operation 
    	// on each eff group.
    	
    	List assignmentList = new ArrayList();
    	// Assignments are added as ADD, then UPDATE, then DELETE, each with the record class
    	// chosen by getEffClass from the group's link type.
    	if (newGroups != null)
    	{
    		Iterator iterator = newGroups.iterator();
    		while (iterator.hasNext())
    		{
    			ClientEffGroup clientGroup = (ClientEffGroup)iterator.next();
    			assignmentList.add(new EffAssignment(clientGroup, getEffClass(clientGroup), EffAssignment.Operation.ADD));
    		}
    	}
    	if (modifiedGroups != null)
    	{
    		Iterator iterator = modifiedGroups.iterator();
    		while (iterator.hasNext())
    		{
    			ClientEffGroup clientGroup = (ClientEffGroup)iterator.next();
    			assignmentList.add(new EffAssignment(clientGroup, getEffClass(clientGroup), EffAssignment.Operation.UPDATE));
    		}
    	}
    	if (deletedGroups != null)
    	{
    		Iterator iterator = deletedGroups.iterator();
    		while (iterator.hasNext())
    		{
    			ClientEffGroup clientGroup = (ClientEffGroup)iterator.next();
    			assignmentList.add(new EffAssignment(clientGroup, getEffClass(clientGroup), EffAssignment.Operation.DELETE));
    		}
    	}

    	if (assignmentList.size() == 0)
    	{
    		// No work to do.
    		if (logger.isDebugEnabled())
    		{
    			logger.debug("No groups were passed in to process.");
    		}
    		return;
    	}
    	else
    	{
        	new PropagationHandler(getManagerService(), assignmentList, Collections.EMPTY_LIST).execute();	
    	}
	}

	/* (non-Javadoc)
	 * @see wt.eff.EffService#getClientEffGroupsByVersion(wt.fc.ObjectReference, java.lang.Class, wt.fc.WTReference)
	 */
	public List<Map> getClientEffGroupsByVersion(ObjectReference changeableReference,
										 Class<? extends EffForm> effFormClass,
										 WTReference contextReference)
	throws WTException
	{
		// Both null checks raise the same key "60", so the message does not say which argument was
		// missing.
		if (changeableReference == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}
		if (effFormClass == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}
		// The reference must point at a master rather than a version; populateByVersionResultList
		// then lists every EffManagedVersion of that master.
		if (!Mastered.class.isAssignableFrom(changeableReference.getReferencedClass()))
		{	    
			ClassInfo classInfo = WTIntrospector.getClassInfo(Mastered.class);
			throw new WTException(RESOURCE, "61", new String [] { classInfo.getDisplayName() });
		}

		Mastered mastered = (Mastered)changeableReference.getObject();

		List results = new ArrayList();
		// Each map in the result holds the changeable reference and the current group, possibly
		// null, one map per version, oldest first; this overload sets no proposed group.
		populateByVersionResultList(results, mastered, effFormClass, contextReference);
		assert(results != null);

		return results;
	}

	/* (non-Javadoc)
	 * @see wt.eff.EffService#getPendingClientEffGroupsForChangeables(java.util.Set)
	 */
	public Map<WTReference, List<ClientEffGroup>> getPendingClientEffGroupsForChangeables(Set<WTReference> changeables)
	throws WTException
	{
		// Validate the changeable set; the references must be of
		// a changeable type or a descendant of a changeable type
		if (changeables == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}
		// Every reference is checked before any query runs, so one entry that is not a Changeable2
		// rejects the whole call with key "61".
		Iterator iterator = changeables.iterator();
		WTReference ref = null;
		while(iterator.hasNext())
		{
			ref = (WTReference)iterator.next();
			if (!Changeable2.class.isAssignableFrom(ref.getReferencedClass()))
			{
				ClassInfo classInfo = WTIntrospector.getClassInfo(Changeable2.class);
				throw new WTException(RESOURCE, "61", new String [] { classInfo.getDisplayName() });
			}
		}

		// Inflate the changeables in one pass.
		WTSet changeableSet = new WTHashSet(16, 2);
		iterator = changeables.iterator();
		while (iterator.hasNext())
		{
			changeableSet.add((WTReference)iterator.next());
		}
		CollectionsHelper.inflate(changeableSet);

		// Convert the inflated changeables to ObjectReference
		// objects, which the change record query below
		// needs.
		Set newReferenceSet = new HashSet();
		iterator = changeableSet.referenceIterator();
		while (iterator.hasNext())
		{
			WTReference reference = (WTReference)iterator.next();
			assert(!(reference instanceof VersionReference) || ((VersionReference)reference).isInflated());
			// Rebuilding each reference from the inflated object gives getPendingChangeRecords an
			// ObjectReference whose getObjectId it can read, even when the caller passed version
			// references.
			newReferenceSet.add(ObjectReference.newObjectReference(reference.getObject()));
		}

		// Query for pending link objects
		Set linkSet = getPendingChangeRecords(newReferenceSet);

		// Take the set of pending link objects and use the client side
		// API to create the map object to hash the changeables to their
		// ClientEffGroup objects.

		Map changeableToGroups = new HashMap();
		// The found change-record references go to getClientEffGroups as links, which returns
		// groups keyed by link; the loop below re-keys them by each group's changeable reference,
		// so one changeable can collect groups from several change records.
		Map pendingGroups = getClientEffGroups(new ArrayList(linkSet));
		Iterator groupIterator = pendingGroups.entrySet().iterator();
		List clientGroups = null;
		while(groupIterator.hasNext())
		{
			Map.Entry entry = (Map.Entry)groupIterator.next();
			Iterator groupListIterator = ((List)entry.getValue()).iterator();
			while (groupListIterator.hasNext())
			{
				ClientEffGroup clientGroup = (ClientEffGroup)groupListIterator.next();
				clientGroups = (List)changeableToGroups.get(clientGroup.getChangeableReference());
				if (clientGroups == null)
				{
					clientGroups = new ArrayList();
					changeableToGroups.put(clientGroup.getChangeableReference(), clientGroups);
				}
				clientGroups.add(clientGroup);
			}
		}

		// Add the changeables that do not have pending
		// effectivity statements to the result map.

		Iterator changeableIterator = changeables.iterator();
		while(changeableIterator.hasNext())
		{
			ref = (WTReference)changeableIterator.next();
			// Changeables with no pending statement map to the immutable EMPTY_LIST; keys added
			// here are the caller's references, while pending keys come from each group's
			// getChangeableReference.
			if (!changeableToGroups.containsKey(ref))
			{
				changeableToGroups.put(ref, Collections.EMPTY_LIST);
			}
		}

		return changeableToGroups;
	}

	/* (non-Javadoc)
	 * @see wt.eff.EffService#getEffectableReportedAgainsts(wt.change2.ChangeIssue)
	 */
	public List<ReportedAgainstIfc> getEffectableReportedAgainsts(
			ChangeIssue changeIssue) throws WTException 
	{
		// Same TRUE-bucket pattern as getEffectableChangeRecords, applied to the issue's
		// reported-against links.
		Map result = filterEffectableReportedAgainsts(changeIssue);
		return (List)result.get(Boolean.TRUE);
	}

	/* (non-Javadoc)
	 * @see wt.eff.EffService#getEffectableReportedAgainsts(wt.change2.ChangeIssue, java.util.List)
	 */
	public List<ReportedAgainstIfc> getEffectableReportedAgainsts(ChangeIssue changeIssue, 
	                                               	List<Changeable2> changeables)
	throws WTException 
	{
		Map result = filterEffectableReportedAgainsts(changeIssue, changeables);
		return (List)result.get(Boolean.TRUE);
	}

	/**
	 * Collects the notice's change activities, skipping any result that is not a
	 * ChangeActivityIfc, and splits the records those activities hold after the change into
	 * effectable and non-effectable lists.
	 */
	public Map<Boolean, List<ChangeRecordIfc>> filterEffectableChangeRecords(ChangeOrderIfc changeNotice) 
	throws WTException
	{
		if (changeNotice == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}

		// Query for change activities that make up the input notice
		List<ChangeActivityIfc> changeActivities = new ArrayList(6);

		QueryResult changeActivityResults = ChangeHelper2.service.getChangeActivities(changeNotice);
		Object object = null;
		while (changeActivityResults.hasMoreElements()) {
			object = changeActivityResults.nextElement();
			
			if (object instanceof ChangeActivityIfc) {
			    changeActivities.add((ChangeActivityIfc)object);					
			}
		}

		Map result = null;
		try
		{
			result = filterEffectableChangeRecords(changeActivities);
		}
		catch (WTException e)
		{
			throw e;
		}

		return result;
	}

	/**
	 * Returns the records found by getEffectivity after cloneEffRecord clears the persistence
	 * identity of each; the set holds the queried instances themselves, not separate copies.
	 */
	public Set<EffRecord> cloneEffRecords(EffRecordable recordable)
			throws WTException
	{
		QueryResult result = getEffectivity(recordable);
		Set<EffRecord> theSet = new HashSet<EffRecord>();
		while (result.hasMoreElements())
		{
			theSet.add(cloneEffRecord((EffRecord) result.nextElement()));
		}
		return theSet;
	}
	
	// A version of getEffectivity() that returns the attached 
	// EffRecords rather than the targets.
	
	public QueryResult getEffectivity(EffRecordable recordable)
				throws WTException
	{
		// Non-version recordables are navigated through the link class that introspection reports
		// for the role on the other side of "eff"; EffManagedVersion objects go through getEffs
		// and its TargetEff link instead. The introspection lookup runs in both cases.
		ClassInfo classInfo = WTIntrospector.getClassInfo(recordable.getClass());
		RoleDescriptor descriptor = classInfo.getOtherSideRole("eff");
		if (!(recordable instanceof EffManagedVersion))
		{
			return PersistenceHelper.manager.navigate(recordable, "eff", 
					descriptor.getLinkInfo().getBusinessClass());
		}
		else
		{
			return getEffs((EffManagedVersion) recordable);
		}
	}

	/**
	 * Loads the post-change records of every activity with no changeable filter, then splits them
	 * into TRUE (effectable) and FALSE lists. Both keys are always present, so callers can read
	 * either without a null check.
	 */
	public Map<Boolean, List<ChangeRecordIfc>> filterEffectableChangeRecords(List<ChangeActivityIfc> changeActivities)
	throws WTException 
	{
		if (changeActivities == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}

		List changeRecords = new ArrayList();
		Iterator iterator = changeActivities.iterator();
		while (iterator.hasNext())
		{
			loadChangeRecordsIntoList((ChangeActivityIfc)iterator.next(), null, changeRecords);	
		}

		List yesResult = new ArrayList();
		List noResult = new ArrayList();
		Map returnValue = new HashMap();
		returnValue.put(Boolean.TRUE, yesResult);
		returnValue.put(Boolean.FALSE, noResult);

		filterEffectableChangeRecordResult(changeRecords, returnValue);

		return returnValue;
	}

	public Map<Boolean, List<ChangeRecordIfc>> filterEffectableChangeRecords(ChangeActivityIfc changeActivity, 
	                                         			       List<Changeable2> changeables)
	throws WTException 
	{
		if (changeActivity == null || changeables == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}

		// contains() on this set uses the changeables' equals, so a record is kept only when its
		// changeable equals one of the passed objects.
		Set changeableSet = new HashSet(changeables);
		List changeRecordList = new ArrayList();
		loadChangeRecordsIntoList(changeActivity, changeableSet, changeRecordList);

		List yesResult = new ArrayList();
		List noResult = new ArrayList();
		Map returnValue = new HashMap();
		returnValue.put(Boolean.TRUE, yesResult);
		returnValue.put(Boolean.FALSE, noResult);

		filterEffectableChangeRecordResult(changeRecordList, returnValue);

		return returnValue;
	}

	/**
	 * Same split as for change records, but over the issue's ReportedAgainst links; other link
	 * types are never loaded.
	 */
	public Map<Boolean, List<ReportedAgainstIfc>> filterEffectableReportedAgainsts(ChangeIssue changeIssue)
	throws WTException 
	{
		if (changeIssue == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}

		List reportedAgainsts = new ArrayList();
		loadReportedAgainstsIntoList(changeIssue, null, reportedAgainsts);

		Map result = new HashMap();
		result.put(Boolean.TRUE, new ArrayList());
		result.put(Boolean.FALSE, new ArrayList());

		filterEffectableReportedAgainstResult(reportedAgainsts, result);

		return result;
	}

	public Map<Boolean, List<ReportedAgainstIfc>> filterEffectableReportedAgainsts(ChangeIssue changeIssue, 
	                                                   	List<Changeable2> changeables)
	throws WTException 
	{
		if (changeIssue == null || changeables == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}

		Set changeableSet = new HashSet(changeables);
		List reportedAgainsts = new ArrayList();
		loadReportedAgainstsIntoList(changeIssue, changeableSet, reportedAgainsts);

		Map result = new HashMap();
		result.put(Boolean.TRUE, new ArrayList());
		result.put(Boolean.FALSE, new ArrayList());

		filterEffectableReportedAgainstResult(reportedAgainsts, result);

		return result;
	}

	/**
	 * Builds the per-version view for an edit of one group: each map holds a version reference,
	 * its current group and a proposed group. Proposed groups are layered in order: copies of
	 * current groups or sibling-propagation results, then pending groups from change records, then
	 * clientEffGroup itself for its own version, each later step replacing earlier ones. The
	 * passed group must reference one of the master's versions, otherwise the final put hits a
	 * null map.
	 */
	public List<Map> getClientEffGroupsByVersion(ClientEffGroup clientEffGroup)
	throws WTException
	{
		if (clientEffGroup == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}

		if (clientEffGroup.getChangeableReference() == null)
		{
			throw new WTInvalidParameterException(RESOURCE, "62", new Object [] { "changeableReference" });	
		}
		else if (!EffManagedVersion.class.isAssignableFrom(clientEffGroup.getChangeableReference().getReferencedClass()))
		{
			throw new WTInvalidParameterException(RESOURCE, "63", new Object [] { EffManagedVersion.class.getName() }); 
		}

		if (clientEffGroup.getEffFormClass() == null)
		{
			throw new WTInvalidParameterException(RESOURCE, "62", new Object [] { "formClass" });	
		}

		// Try and create the range values on the client object.

		List clientGroups = new ArrayList();
		clientGroups.add(clientEffGroup);
		// formatRanges rewrites clientEffGroup's range in place, so the caller's object carries
		// the formatted range afterwards unless formatting failed.
		formatRanges(clientGroups);

		List results = new ArrayList();
		EffManagedVersion versionInContext = (EffManagedVersion)clientEffGroup.getChangeableReference().getObject();
		Mastered mastered = versionInContext.getMaster();
		List rawVersionedList = getAllEffManagedVersionsInOrder(mastered);

		// Populate the by version map results, one map per version
		// holding the changeable reference and its current group.

		populateByVersionResultList(results, mastered, clientEffGroup.getEffFormClass(), clientEffGroup.getEffContextReference());

		// Populate the proposed groups; when the effectivity format does not support
		// range arithmetic, the current groups are returned as the proposed groups.

		List currentGroups = new ArrayList();
		Map groupsMap = null;
		Iterator iterator = results.iterator();
		while (iterator.hasNext())
		{
			groupsMap = (Map)iterator.next();
			// PROPOSED_MAP_KEY_CURRENT and MAP_ENTRY_KEY_CURRENT_GROUP are both "currentGroup", so
			// this reads the entry set by populateByVersionResultList.
			ClientEffGroup group = (ClientEffGroup)groupsMap.get(PROPOSED_MAP_KEY_CURRENT);
			if (group != null)
			{
				currentGroups.add(group);
			}
		}

		// Construct a map from the WTReference of the changeable to the map itself.

		Map referenceToMap = new HashMap();
		iterator = results.iterator();
		while (iterator.hasNext())
		{
			groupsMap = (Map)iterator.next();
			assert(groupsMap.get(MAP_ENTRY_KEY_CHANGEABLE_REFERENCE) instanceof WTReference);
			referenceToMap.put(groupsMap.get(MAP_ENTRY_KEY_CHANGEABLE_REFERENCE), groupsMap);
		}

		// Test to see if we have an operation to perform or
		// not.

		ClientEffGroup clientGroup = null;
		// A null range also takes this branch, so every version simply gets a copy of its current
		// group as its proposal.
		if (clientEffGroup.getRange() == null || !formatSupportsRangeArithmetic(clientEffGroup))
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Format does not support range arithmetic - returning current groups as proposed groups.");
			}

			// Clone the current groups list a return them as the proposed groups.

			iterator = cloneClientGroups(currentGroups).iterator();
			while (iterator.hasNext())
			{
				clientGroup = (ClientEffGroup)iterator.next();
				assert(referenceToMap.containsKey(clientGroup.getChangeableReference()));
				groupsMap = (Map)referenceToMap.get(clientGroup.getChangeableReference());
				groupsMap.put(PROPOSED_MAP_KEY_PROPOSED, clientGroup);
			}
		}
		else
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Format supports range arithmetic.");
			}

			// Clone all of the existing groups prior to processing and convert
			// them to EffGroup objects.

			cloneClientGroups(currentGroups);
			// Converts the current client groups to EffGroup objects, the form the range assistant
			// works on.
			currentGroups = convertToServerGroups(currentGroups);

			// Prepare a range assistant object in order to factor propagation values
			// in to it.

			List rangeValues = RangeFormatAssistant.getRangeValues(EffHelper.getEffRange(getEffClass(clientEffGroup)), clientEffGroup.getRange());

			// The assistant is seeded with the edited group's range values and its EffState of
			// type, context and container; applySiblingPropagation then returns a range string for
			// each other version, and a null or blank string means no proposal is set for it.
			RangeFormatAssistant rangeAssistant = new RangeFormatAssistant(rangeValues, getEffStateForClientGroup(clientEffGroup));

			// For each other version's group, apply sibling propagation.

			iterator = currentGroups.iterator();
			while (iterator.hasNext())
			{
				EffGroup effGroup = (EffGroup)iterator.next();

				// The edited version itself is skipped here; its proposal is set from
				// clientEffGroup at the end.
				if (!effGroup.getChangeableReference().equals(clientEffGroup.getChangeableReference()))
				{
					String range = rangeAssistant.applySiblingPropagation(effGroup);
					if (range != null && !range.trim().equals(""))
					{
						assert(referenceToMap.containsKey(effGroup.getChangeableReference()));
						groupsMap = (Map)referenceToMap.get(effGroup.getChangeableReference());
						clientGroup = new ClientEffGroup(effGroup);
						groupsMap.put(PROPOSED_MAP_KEY_PROPOSED, clientGroup);
					}
				}
			}
		}

		// Query for all pending effgroups and make those the proposed
		// group on the map.

		Set pendingChangeables = new HashSet(referenceToMap.keySet());
		// Pending groups are looked up for every version, and one on the same context and form
		// replaces any propagated proposal.
		Map pendingClientEffGroups = EffHelper.service.getPendingClientEffGroupsForChangeables(pendingChangeables);
		Map.Entry entry = null;
		iterator = referenceToMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			entry = (Map.Entry)iterator.next();
			clientGroup = findPendingGroup(pendingClientEffGroups, 
										   (WTReference)entry.getKey(), 
										   clientEffGroup.getEffContextReference(), 
										   clientEffGroup.getEffFormClass());
			if (clientGroup != null)
			{
				groupsMap = (Map)entry.getValue();
				groupsMap.put(PROPOSED_MAP_KEY_PROPOSED, clientGroup);
			}
		}

		// Add in the changed client group as the proposed group for
		// the selected object.

		groupsMap = (Map)referenceToMap.get(clientEffGroup.getChangeableReference());
		// Set last so the edited group always wins over propagated or pending proposals for its
		// own version.
		groupsMap.put(PROPOSED_MAP_KEY_PROPOSED, clientEffGroup);
		
		// Need to deflate all the references/groups that were inflated as a
		// result of the map population process.

		List deflateList = new ArrayList();
		// Deflation strips the objects inflated while building the maps from version and group
		// references, so the returned maps carry references only.
		iterator = referenceToMap.values().iterator();
		while (iterator.hasNext())
		{
			groupsMap = (Map)iterator.next();
			VersionReference vref = (VersionReference)groupsMap.get(MAP_ENTRY_KEY_CHANGEABLE_REFERENCE);
			vref.deflate();
			
			if (groupsMap.get(PROPOSED_MAP_KEY_CURRENT) != null)
			{
				deflateList.add((ClientEffGroup)groupsMap.get(PROPOSED_MAP_KEY_CURRENT));
			}
			if (groupsMap.get(PROPOSED_MAP_KEY_PROPOSED) != null)
			{
				deflateList.add((ClientEffGroup)groupsMap.get(PROPOSED_MAP_KEY_PROPOSED));
			}
		}
		deflate(deflateList);
		
		assert(results != null);
		assert(results.size() == rawVersionedList.size());

		return results;
	}

	/**
	 * Delegates with buildContainers false, so the groups' container references are not filled in
	 * first.
	 */
	public void validateClientEffGroups(List<ClientEffGroup> newList, 
	                                    List<ClientEffGroup> modifiedList, 
	                                    List<ClientEffGroup> deleteList)
	throws EffGroupException, WTException
	{
		validateClientEffGroups(newList, modifiedList, deleteList, false);
	}

    /**
	 * Used to validate new and modified eff groups as well as any that will be deleted.
	 * 
	 * @param newList new eff groups to test for validation
	 * @param modifiedList modified eff groups to test for validation
	 * @param deletingList eff groups that will be deleted
	 * @param buildContainers ensures that the container of recordable objects
	 * 			is populated on the eff groups objects.
	 * @exception <code>EffGroupException</code> thrown when validation errors occur.
	 */

	public void validateClientEffGroups(List<ClientEffGroup> newList, 
	                                    List<ClientEffGroup> modifiedList, 
	                                    List<ClientEffGroup> deletingList,
	                                    boolean buildContainers)
	throws EffGroupException, WTException
	{
		// Populate the container references of the groups.
		
		if (buildContainers)
		{
			List groupsList = new ArrayList();
			if (newList != null) groupsList.addAll(newList);
			if (modifiedList != null) groupsList.addAll(modifiedList);
			if (deletingList != null) groupsList.addAll(deletingList);
			EffHelper.updateContainersForClientEffGroups(groupsList);
		}
		
		// Test if validation is disabled by property.
		
		try
		{
			// Setting wt.eff.disableValidation to true skips every check, including the pending
			// and overlap stages, and returns without error; containers are still filled first
			// when requested.
			boolean validationDisabled = WTProperties.getLocalProperties().getProperty("wt.eff.disableValidation", (boolean)false);
			if (validationDisabled == true)
			{
				if (logger.isInfoEnabled()) logger.info("Validation temporarily disabled.");
				return;
			}
		}
		catch (IOException e)
		{
			throw new WTRuntimeException(e);
		}

        // Logger debug statement to the log
        
        if (logger.isDebugEnabled())
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Validating client groups: ");

            buffer.append("New groups list ");
            if (newList == null) 
            {
            	buffer.append("is null");
            }
            else if (newList.isEmpty())
            {
            	buffer.append("is empty");
            }
            else 
            {
            	buffer.append("has " + String.valueOf(newList.size()) + " group(s)");
            }

            buffer.append("; Modified groups list ");
            if (modifiedList == null) 
            {
            	buffer.append("is null");
            }
            else if (modifiedList.isEmpty())
            {
            	buffer.append("is empty");
            }
            else 
            {
            	buffer.append("has " + String.valueOf(modifiedList.size()) + " group(s)");
            }

            buffer.append("; Deleting groups list ");
            if (deletingList == null) 
            {
            	buffer.append("is null");
            }
            else if (deletingList.isEmpty())
            {
            	buffer.append("is empty");
            }
            else 
            {
            	buffer.append("has " + String.valueOf(deletingList.size()) + " group(s)");
            }

            logger.debug(buffer.toString());
        }

		// Collects erroneous groups: a group is added once per error, so it can appear several
		// times, and its messages accumulate in its own error list.
		List errorList = new ArrayList();

		// Validate each object in the new, modified and deleting lists.

		Iterator iterator = null;
		ClientEffGroup clientGroup = null;

		if (newList != null)
		{
			iterator = newList.iterator();
			while (iterator.hasNext())
			{
				clientGroup = (ClientEffGroup)iterator.next();
				// New and modified groups get every per-group rule, range rules included; deleting
				// groups below skip only the range rules.
				validateClientEffGroup(clientGroup, false, errorList);
			}
		}
		
		if (modifiedList != null)
		{
			iterator = modifiedList.iterator();
			while (iterator.hasNext())
			{
				clientGroup = (ClientEffGroup)iterator.next();
				validateClientEffGroup(clientGroup, false, errorList);
			}
		}
		if (deletingList != null)
		{
			iterator = deletingList.iterator();
			while (iterator.hasNext())
			{
				clientGroup = (ClientEffGroup)iterator.next();
				validateClientEffGroup(clientGroup, true, errorList);
			}
		}

		// For all, verify that the versions have no pending effectivity.

		List workingGroups = null;
		// The pending check runs only when the per-group rules found nothing, and the overlap
		// check only when the pending check also found nothing, so one call reports errors from a
		// single stage.
		if (errorList.size() == 0)
		{
			workingGroups = new ArrayList();
			if (newList != null)
			{
				workingGroups.addAll(newList);
			}
			if (modifiedList != null)
			{
				workingGroups.addAll(modifiedList);
			}
			assert(workingGroups != null);
			if (!workingGroups.isEmpty())
			{
				validateVersionsHaveNoPendingEffs(workingGroups, errorList);
			}
		}

		// For all, verify that for each new & modified group,
		// that the group has no overlap with another group
		// grouped under the same master.

		if (errorList.size() == 0)
		{
			// The workingGroups list might be null; this is ok.
			
			if (workingGroups == null)
			{
				// Rebuilds the working list only when the pending stage did not already do so.
				workingGroups = new ArrayList();
				if (newList != null)
				{
					workingGroups.addAll(newList);
				}
				if (modifiedList != null)
				{
					workingGroups.addAll(modifiedList);
				}
			}
			assert(workingGroups != null);
			if (!workingGroups.isEmpty())
			{
				validateVersionsHaveNoOverlap(workingGroups, errorList);
			}
		}

		// Fire an exception with all objects/errors in error list

		if (errorList.size() > 0)
		{
			logger.error("Validation found " + String.valueOf(errorList.size()) +
						 " error(s) - throwing exception.");
			// The exception carries every erroneous group; the messages themselves are attached to
			// the groups.
			throw new EffGroupException(errorList);
		}
	}

	/**
	 * Returns those of the given contexts that have PendingEff records on change records whose
	 * latest activity is included in a latest change order in a pending state. The query selects
	 * only the context's class name and id, and query fills the matching contexts into the result
	 * list.
	 */
	public WTCollection filterHasPendingEffectivities(WTCollection contextCollection)
	throws WTException
	{
		if (contextCollection == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}
		QuerySpec spec = getHasPendingSpec(contextCollection);
		WTArrayList result = new WTArrayList();
		PersistenceServerHelper.manager.query(spec, result);
		return result;
	}

	public boolean hasPendingEffectivities(EffContext context)
	throws WTException
	{
		if (context == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}
		WTCollection contextCollection = new WTArrayList(1);
		contextCollection.add(context);
		WTCollection result = filterHasPendingEffectivities(contextCollection);
		// A null or empty result means the context has no pending effectivity.
		return (result != null && result.size() > 0);
	}

	private QuerySpec getHasPendingSpec(WTCollection contextCollection)
	throws WTException
	{
		QuerySpec query = new QuerySpec();
		query.setAdvancedQueryEnabled(true);
		// The from-list indexes returned here tie each condition and join below to its table.
		int PEND = query.appendClassList(PendingEff.class, false);
		int RECORD = query.appendClassList(ChangeRecordIfc.class, false);

		int ACT = query.appendClassList(ChangeActivityIfc.class, false);

		int INCLUDED = query.appendClassList(IncludedInIfc.class, false);
		int ORDER = query.appendClassList(ChangeOrderIfc.class, false);

		query.appendSelect(new ClassAttribute(PendingEff.class, "effContextReference.key.classname"), false);
		query.appendSelect(new ClassAttribute(PendingEff.class, "effContextReference.key.id"), false);

             query.appendWhere(new SearchCondition(PendingEff.class, "effContextReference.key.id", contextCollection.toIdArray()), new int[] { PEND });

		query.appendAnd();	query.appendWhere(new SearchCondition(PendingDateEffectivity.class, "targetReference.key.id", ChangeRecordIfc.class, "thePersistInfo.theObjectIdentifier.id"), new int[] { PEND, RECORD });

		// The joins chain pending record to change record to activity to IncludedIn link to change
		// order, so only records reached through an order survive.
		query.appendJoin(RECORD, "theChangeActivityIfc", ACT);
		query.appendJoin(INCLUDED, "theChangeActivityIfc", ACT);
		query.appendJoin(INCLUDED, "theChangeOrderIfc", ORDER);

		query.appendAnd();
             // Pending states here come from the change service, whereas getPendingChangeRecords
             // uses PEND_ORDER_STATES read from server properties.
             String[] states = ChangeHelper2.service.getPendOrders();
		query.appendWhere(new SearchCondition(new ClassAttribute(ChangeOrder2.class, "state.state"), "IN", new ArrayExpression(states)), new int [] { ORDER });

		// Only the latest iteration of activity and order is considered, so the state of an older
		// iteration does not count.
		query.appendAnd();	query.appendWhere(new SearchCondition(ChangeActivity2.class, "latest", "TRUE"), new int[] { ACT });
		query.appendAnd();	query.appendWhere(new SearchCondition(ChangeOrder2.class, "latest", "TRUE"), new int[] { ORDER });

		return query;
	}

	/**
	 * Maps each changeable to the PendingEff records on the notice's effectable change records.
	 * Records are filtered through filterEffectableChangeRecords first, and any whose changeable
	 * reference comes back null is dropped. An empty map means no effectable records or no pending
	 * statements.
	 */
	public Map<WTReference, List<PendingEff>> getPendingEffRecordMap(ChangeOrderIfc changeNotice)
	throws WTException
	{
		if (changeNotice == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}

		List pendingEffects = null;

		// Inspect all the change activities in the notice

		if (logger.isDebugEnabled())
		{
			logger.debug("Querying pending effectivities for change notice " + LogHelper.getLogIdentifier(changeNotice));
		}

		Map list = new HashMap();
		Map results = null;
		try
		{
			results = filterEffectableChangeRecords(changeNotice);
		}
		catch (WTException e)
		{
			throw e;
		}
		assert(results != null);

		// Query for pending effectivity objects

		List changeables = (List)results.get(Boolean.TRUE);

		PendingEff pendingEff = null;
		QueryResult pendingEffResult = null;
		if (changeables != null && !changeables.isEmpty())
		{
			// Only the TRUE list is queried; getPendingEffRecords requires a non-empty list, which
			// the guard above ensures.
			pendingEffResult = getPendingEffRecords(changeables);
			while (pendingEffResult.hasMoreElements())
			{
				pendingEff = (PendingEff)pendingEffResult.nextElement();
				assert(pendingEff.getTarget() instanceof ChangeRecordIfc);
				WTReference changeableRef = EffHelper.getAssociatedChangeableReference(pendingEff.getTarget());
				if (changeableRef != null)
				{
					pendingEffects = (List)list.get(changeableRef);
					if (pendingEffects == null)
					{
						pendingEffects = new ArrayList(6);
						list.put(changeableRef, pendingEffects);
					}
					pendingEffects.add(pendingEff);
				}
			}
		}

		assert(list != null);

		return list;
	}

	/**
	 * Returns the current Eff records per version for the EffManagedVersion members of versions.
	 * Records are found by branch id, and the map keys are the target objects loaded from each
	 * Eff. Empty input, or input with no EffManagedVersion members, returns the immutable
	 * Collections.EMPTY_MAP.
	 */
	public Map<EffManagedVersion, Set<Eff>> getEffs(WTSet versions)
			throws WTException
	{
		if (versions == null || versions.isEmpty())
		{
			return Collections.EMPTY_MAP;
		}
		WTCollection versionCollection = versions
				.subCollection(EffManagedVersion.class);
		if (versionCollection.isEmpty())
		{
			return Collections.EMPTY_MAP;
		}
		long[] branchIds = new long[versionCollection.size()];
		int idx = 0;
		for (Iterator i = versionCollection.persistableIterator(); i.hasNext();)
		{
			EffManagedVersion version = (EffManagedVersion) i.next();
			branchIds[idx] = version.getBranchIdentifier();
			idx++;
		}
		assert branchIds[0] != 0;
		assert branchIds[branchIds.length - 1] != 0;
		QuerySpec query = new QuerySpec(Eff.class);
		query.appendWhere(
				new SearchCondition(Eff.class, "targetReference.key.branchId", branchIds), new int[] { 0 });
		query.appendAnd();
		WhereExpression currentEffCondition = QueryHelper
				.newCurrentEffCondition();
		// The current-eff condition supplies its own from-clause indexes.
		query.appendWhere(currentEffCondition,
				currentEffCondition.getFromIndicies());
		QueryResult qr = PersistenceServerHelper.manager.query(query);

		Map vsToEffs = new HashMap();
		while (qr.hasMoreElements())
		{
			Eff eff = (Eff) qr.nextElement();
			EffManagedVersion target = (EffManagedVersion) eff.getTarget();
			// Grouping uses HashMap equality, so target objects that are equal share one set.
			Set effSet = (Set) vsToEffs.get(target);
			if (effSet == null)
			{
				effSet = new HashSet();
				vsToEffs.put(target, effSet);
			}
			effSet.add(eff);
		}
		assert vsToEffs != null;
		return vsToEffs;
	}

	/**
	 * Registers the listeners that tie Eff storage to persistence, checkout and checkin, session
	 * iterations and eff-group assistant events. Each listener handles a vetoable event, so an
	 * exception it throws vetoes the operation that raised the event.
	 */
	protected void performStartupProcess() throws ManagerException
	{
		// This listener will remove Eff objects from any of the deleted classes
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					// PRE_REMOVE: Eff rows are removed only for branches whose every iteration is
					// in the deletion; contexts lose their effs, configuration items lose their
					// product instances, and product solutions are unlinked from configuration
					// items.
					public void notifyVetoableMultiObjectEvent(Object event)
							throws WTException
					{
						PersistenceManagerEvent pme = (PersistenceManagerEvent) event;
						WTCollection persistables = (WTCollection) pme
								.getEventTarget();

						// Remove the effs of versions whose whole branch
						// is being removed

						WTCollection ems = new WTHashSet(persistables
								.subCollection(EffManagedVersion.class, true), 1);
						if (!ems.isEmpty())
						{
							// getVersionsBeingRemoved compares the iterations being deleted with
							// all stored iterations of each branch, so deleting one iteration of a
							// multi-iteration branch keeps its effs.
							WTCollection deletedMasters = getVersionsBeingRemoved(ems);
							if (!deletedMasters.isEmpty())
							{
								removeEffsForEffManagedVersions(deletedMasters);
							}
						}
						WTCollection effcs = persistables.subCollection(
								EffContext.class, true);
						if (!effcs.isEmpty())
						{
							removeEffsForEffContexts(effcs);
						}

						WTCollection cis = persistables.subCollection(
								EffConfigurationItem.class, true);
						if (!cis.isEmpty())
						{
							deleteProductInstancesOfEffConfigurationItems(cis);
						}

						WTCollection soln = persistables.subCollection(
								ProductSolution.class, true);
						if (!soln.isEmpty())
						{
							deleteEffConfigurationItemSolutionRefsToProductSolutions(soln);
						}
					}
				}, PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));

		// Listen for WIP gestures meaning all effs should be copied forward
		// This is checkout
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					// POST_CHECKOUT: each checked-out EffManagedVersion is paired with the object
					// the event maps it to, and copyEffsForward inserts copies of its Eff rows
					// aimed at that mapped object.
					public void notifyVetoableMultiObjectEvent(Object event)
							throws WTException
					{
						WorkInProgressServiceEvent pme = (WorkInProgressServiceEvent) event;
						WTValuedMap vmap = pme.getTargetMap();
						WTValuedMap versions = new WTValuedHashMap(vmap.size(),
								2, 2);
						Iterator iter = vmap.wtKeySet().persistableIterator(
								EffManagedVersion.class, true);
						while (iter.hasNext())
						{
							Persistable original = (Persistable) iter.next();
							versions.put(original, vmap
									.getPersistable(original));
						}
						copyEffsForward(versions);
					}
				}, WorkInProgressServiceEvent.generateEventKey("POST_CHECKOUT"));

		// Listen for creation of a new session iteration
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					// After a session iteration is created, each new iteration is paired with its
					// predecessor as predecessor to new iteration, the reverse of the commit
					// listener below, and the predecessor's effs are copied forward.
					public void notifyVetoableMultiObjectEvent(Object event)
							throws WTException
					{
						SessionIterationEvent pme = (SessionIterationEvent) event;
						WTCollection vmap = (WTCollection) pme.getEventTarget();
						WTValuedMap versions = new WTValuedHashMap(vmap.size(),
								2, 2);
						Iterator iter = vmap.persistableIterator(
								EffManagedVersion.class, true);
						while (iter.hasNext())
						{
							Iterated ver = (Iterated) iter.next();
							Iterated predecessor = VersionControlHelper.service
									.predecessorOf(ver);
							versions.put(predecessor, ver);
						}
						copyEffsForward(versions);
					}
				}, SessionIterationEvent.generateEventKey("POST_CREATE_SESSION_ITERATION"));

		// Listen for Checkin operation
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					// PRE_CHECKIN: the map runs from each key's mapped object in the event to the
					// key itself; the history setting decides how the effs are put back.
					public void notifyVetoableMultiObjectEvent(Object event)
							throws WTException
					{
						WorkInProgressServiceEvent pme = (WorkInProgressServiceEvent) event;
						WTValuedMap vmap = pme.getTargetMap();
						WTValuedMap versions = new WTValuedHashMap(vmap.size(),
								2, 2);
						Iterator iter = vmap.wtKeySet().persistableIterator(
								EffManagedVersion.class, true);
						while (iter.hasNext())
						{
							Persistable working = (Persistable) iter.next();
							versions.put(vmap.getPersistable(working), working);
						}
						// UpdateEffsTask.isRecordHistory selects between putEffsBack, which
						// updates Eff rows in place, and putEffsBackViaGroups, which rewrites eff
						// vectors through EffGroupAssistant and then removes the old rows.
						if (!UpdateEffsTask.isRecordHistory())
						{
							putEffsBack(versions);
						} else
						{
							putEffsBackViaGroups(versions);
						}
					}
				}, WorkInProgressServiceEvent.generateEventKey("PRE_CHECKIN"));

		// Listen for an iteration, i.e. pre-commit
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object event)
							throws WTException
					{
						// PRE_COMMIT_SESSION_ITERATION: the map runs from each new iteration to
						// its predecessor, with the same history switch as checkin.
						SessionIterationEvent pme = (SessionIterationEvent) event;
						WTCollection vmap = (WTCollection) pme.getEventTarget();
						WTValuedMap versions = new WTValuedHashMap(vmap.size(),
								2, 2);
						Iterator iter = vmap.persistableIterator(
								EffManagedVersion.class, true);
						while (iter.hasNext())
						{
							Iterated ver = (Iterated) iter.next();
							Iterated predecessor = VersionControlHelper.service
									.predecessorOf(ver);
							versions.put(ver, predecessor);
						}
						if (!UpdateEffsTask.isRecordHistory())
						{
							putEffsBack(versions);
						} else
						{
							putEffsBackViaGroups(versions);
						}
					}
				}, SessionIterationEvent.generateEventKey("PRE_COMMIT_SESSION_ITERATION"));

		// Listen for undo checkout
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object event)
							throws WTException
					{
						// PRE_UNDO_CHECKOUT: removes the Eff rows found for the EffManagedVersion
						// values of the event map.
						WorkInProgressServiceEvent pme = (WorkInProgressServiceEvent) event;
						WTValuedMap vmap = pme.getTargetMap();
						WTCollection working = vmap.wtValues();
						undoCopyEffsForward(new WTHashSet(working
								.subCollection(EffManagedVersion.class, true),
								2));
					}
				}, WorkInProgressServiceEvent.generateEventKey("PRE_UNDO_CHECKOUT"));

		// Listen for undo session iteration operation
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object event)
							throws WTException
					{
						// PRE_DELETE_SESSION_ITERATION: removes the Eff rows found for the
						// EffManagedVersion iterations being deleted.
						SessionIterationEvent pme = (SessionIterationEvent) event;
						WTCollection versions = (WTCollection) pme
								.getEventTarget();
						undoCopyEffsForward(new WTHashSet(versions.subCollection(
								EffManagedVersion.class, true), 2));
					}
				}, SessionIterationEvent.generateEventKey("PRE_DELETE_SESSION_ITERATION"));

		// Verify incorporation date of product instance based on new
		// non-traceable
		// eff records.
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableEvent(Object event) throws WTException
					{
						// PRE_APPEND_EFF_GROUPS: groups whose context is a ProductInstance are
						// checked against that instance's build date; a failure throws and vetoes
						// the append.
						EffGroupAssistantEvent groupEvent = (EffGroupAssistantEvent) event;
						verifyIncorporationDates(groupEvent.getEffGroups());
					}
				},
      EffGroupAssistantEvent.generateEventKey("PRE_APPEND_EFF_GROUPS"));

		// Verify incorporation date of product instance based on new
		// non-traceable
		// eff records.
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableEvent(Object event) throws WTException
					{
						// Same build-date check, applied to the eff vectors of ProductInstance
						// recordables.
						EffGroupAssistantEvent groupEvent = (EffGroupAssistantEvent) event;
						verifyIncorporationDates(groupEvent.getEffRecordables());
					}

				},
      EffGroupAssistantEvent.generateEventKey("PRE_APPEND_EFF_VECTOR"));

		// Listener for replaced eff vectors; performs no checks.
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableEvent(Object event) throws WTException
					{
						// Only casts the event, so replacing eff vectors is never vetoed here.
						EffGroupAssistantEvent groupEvent = (EffGroupAssistantEvent) event;
					}

				},
				EffGroupAssistantEvent.generateEventKey("PRE_REPLACE_EFF_VECTOR"));
		
        // Verify the change audit records are being properly purged.  Also takes care of
        // scheduling the purge process.
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname()) {
                    public void notifyVetoableEvent(Object event) 
                    throws WTException {
                        StandardManagerServiceEvent managerEvent = (StandardManagerServiceEvent)event;
                        // Runs once all services have started; ensureAuditPurging catches its own
                        // WTExceptions, so a failure to schedule does not stop startup.
                        ensureAuditPurging();
                    }
                },
                StandardManagerServiceEvent.generateEventKey("ALL_SERVICES_STARTED"));

		// This listener will remove PendingEff and VarianceEff objects of any deleted change records and reported-against links
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object event)
							throws WTException, WTPropertyVetoException
					{
						// Removes PendingEff rows of deleted ChangeRecord2 links and VarianceEff
						// rows of deleted ReportedAgainst links while those links are being
						// removed.
						PersistenceManagerEvent pme = (PersistenceManagerEvent) event;
						WTCollection persistables = (WTCollection) pme.getEventTarget();
						WTCollection ctaList = persistables.subCollection(ChangeRecord2.class);
						WTCollection remList = persistables.subCollection(ReportedAgainst.class);
						if (!ctaList.isEmpty())
						{
							removeEffectivity(ctaList, PendingEff.class);
		    			}
						if (!remList.isEmpty())
						{
							removeEffectivity(remList, VarianceEff.class);
		    			}
					}
				}, PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));
	}

	/**
	 * The versions here are branch references from getVersionsBeingRemoved, matched against each
	 * Eff's target branch id.
	 */
	private void removeEffsForEffManagedVersions(WTCollection versions)
			throws WTException
	{
		QueryResult qr = expandFKs(versions, Eff.class, "targetReference.key.branchId");
		WTSet effset = new WTHashSet(qr.size());
		effset.addAll(qr);
		PersistenceServerHelper.manager.remove(effset);
	}

	private void removeEffsForEffContexts(WTCollection versions)
			throws WTException
	{
		QueryResult qr = expandFKs(versions, Eff.class, "effContextReference"
				+ ".key.id");
		WTCollection effcs = new WTArrayList(qr.size());
		effcs.addAll(qr);
		// Sorting by deletion id puts effs with no deletion reference, counted as 0, first.
		// Example: deletion ids 57, 0 and 12 sort to 0, 12, 57. Elements are references in the
		// list and are inflated by getObject during the compare.
		Collections.sort((WTList) effcs, new Comparator()
		{
			public int compare(Object a, Object b)
			{
				Eff aEff = (Eff) ((ObjectReference) a).getObject();
				Eff bEff = (Eff) ((ObjectReference) b).getObject();
				long aDel = (aEff.getDeletionReference() != null ? (aEff
						.getDeletionReference().getKey() != null ? ((ObjectIdentifier) aEff
						.getDeletionReference().getKey()).getId()
						: 0)
						: 0);
				long bDel = (bEff.getDeletionReference() != null ? (bEff
						.getDeletionReference().getKey() != null ? ((ObjectIdentifier) bEff
						.getDeletionReference().getKey()).getId()
						: 0)
						: 0);
				long diff = aDel - bDel;
				return (diff < 0 ? -1 : (diff == 0 ? 0 : 1));
			}
		});
		if (!effcs.isEmpty())
		{
			Eff sample = (Eff) ((WTList) effcs).getPersistable(0);
			// Only the first eff after sorting is tested with EffHelper.isCurrent; if it is
			// current, a WTException with no message vetoes the removal of the contexts.
			if (EffHelper.isCurrent(sample))
			{
				// Removing current effs when the eff contexts are deleted is
				// not allowed.
				throw new WTException();
			}
		}
		WTHashSet effset = new WTHashSet(effcs);
		PersistenceServerHelper.manager.remove((WTSet) effset);
	}

	private void deleteProductInstancesOfEffConfigurationItems(
			WTCollection versions) throws WTException
	{
		// Product instances are deleted through the regular persistence manager rather than the
		// server helper used for Eff rows.
		QueryResult qr = expandFKs(versions, ProductInstance.class,
				"configItemReference.key.id");
		WTSet instances = new WTHashSet(qr.size());
		instances.addAll(qr);
		PersistenceHelper.manager.delete(instances);
	}

	/**
	 * Clears the solution reference of every configuration item pointing at a product solution
	 * being removed, then saves them all in one modify call.
	 */
	private void deleteEffConfigurationItemSolutionRefsToProductSolutions(
			WTCollection versions) throws WTException
	{
		QueryResult qr = expandFKs(versions, EffConfigurationItem.class,
				"solutionReference.key.id");
		WTCollection ecis = new WTHashSet(qr.size());
		ecis.addAll(qr);
		for (Iterator iter = ecis.persistableIterator(); iter.hasNext();)
		{
			EffConfigurationItem eci = (EffConfigurationItem) iter.next();
			try
			{
				eci.setSolution(null);
			} catch (WTPropertyVetoException e)
			{
				throw new WTException(e);
			}
		}
		PersistenceHelper.manager.modify(ecis);
	}

	/**
	 * versions maps each source version to its target. Each source Eff is grouped under the
	 * reference of the source's mapped value, then copyEffs inserts them as new rows aimed at that
	 * target, leaving the source rows in the database.
	 */
	private void copyEffsForward(WTValuedMap versions) throws WTException
	{
		WTCollection sourceVersions = versions.wtKeySet();
		WTKeyedMap fkToSourceEffsMap = new WTKeyedHashMap(
				sourceVersions.size(), 2);
		QueryResult qr = expandFKs(sourceVersions, Eff.class, "targetReference.key.branchId");
		WTReference targetVersionRef;
		while (qr.hasMoreElements())
		{
			Eff eff = (Eff) qr.nextElement();
			// getReference on the valued map gives the reference of the value mapped to the Eff's
			// target, the version the copy will point at.
			targetVersionRef = versions.getReference(eff.getTargetReference());
			WTSet effs = (WTSet) fkToSourceEffsMap.get(targetVersionRef);
			if (effs == null)
			{
				effs = new WTHashSet();
				fkToSourceEffsMap.put(targetVersionRef, effs);
			}
			effs.add(eff);
		}

		copyEffs(fkToSourceEffsMap, qr.size());
	}

	/**
	 * Looks up Eff rows on both sides of the map. Rows whose target matches a key are regrouped
	 * under that key's mapped value and updated in place by moveEffs; every other row found is
	 * removed first.
	 */
	private void putEffsBack(WTValuedMap versions) throws WTException
	{
		WTCollection targets = versions.wtValues();
		WTCollection sources = versions.wtKeySet();
		WTKeyedMap fkToSourceEffsMap = new WTKeyedHashMap(sources.size(), 2);
		WTCollection allVersions = new WTHashSet(targets);
		allVersions.addAll(sources);
		QueryResult qr = expandFKs(allVersions, Eff.class, "targetReference.key.branchId");
		WTReference targetVersionRef;
		WTSet effs;
		WTSet orphanEffs = new WTHashSet();
		while (qr.hasMoreElements())
		{
			Eff eff = (Eff) qr.nextElement();
			targetVersionRef = versions.getReference(eff.getTargetReference());
			if (targetVersionRef != null)
			{
				effs = (WTSet) fkToSourceEffsMap.get(targetVersionRef);
				if (effs == null)
				{
					effs = new WTHashSet();
					fkToSourceEffsMap.put(targetVersionRef, effs);
				}
				effs.add(eff);
			} else
			{

				orphanEffs.add(eff);
			}
		}
		PersistenceServerHelper.manager.remove(orphanEffs);
		moveEffs(fkToSourceEffsMap, qr.size());
	}

	/**
	 * Reads Eff rows for both sides, keeps those whose target is a key, and lets
	 * WorkInProgressRecordHandler decide which eff vectors to replace and which to append. The
	 * vectors are written through EffGroupAssistant.updateEffVectorQuietly, replacements before
	 * appends, and only after that are the collected key-side rows removed.
	 */
	private void putEffsBackViaGroups(WTValuedMap versions)
			throws WTException
	{
		WTCollection sources = versions.wtValues();
		WTSet targets = versions.wtKeySet();
		WTCollection allVersions = new WTHashSet(sources);
		allVersions.addAll(targets);
		QueryResult qr = expandFKs(allVersions, Eff.class, "targetReference.key.branchId");
		WTSet effSet = new WTHashSet();
		while (qr.hasMoreElements())
		{
			Eff eff = (Eff) qr.nextElement();
			if (versions.wtKeySet().contains(eff.getTargetReference()))
			{
				effSet.add(eff);
			}
		}
		// With no rows on either side there is nothing to rebuild, so no handler is created and
		// nothing is removed.
		if (qr.size() == 0) return;
		WorkInProgressRecordHandler _recordHandler = new WorkInProgressRecordHandler(
				versions, qr);
		try
		{
			if (!_recordHandler.getEffGroupMapsToReplace().isEmpty())
			{
				// The two calls differ only in the third argument: true for replacing vectors,
				// false for appending.
				EffGroupAssistant.updateEffVectorQuietly(
						populateVectorsForGroupAssistant(_recordHandler
								.getEffGroupMapsToReplace()), null, true, true,
						true);
			}
			if (!_recordHandler.getEffGroupMapsToAppend().isEmpty())
			{
				EffGroupAssistant.updateEffVectorQuietly(
						populateVectorsForGroupAssistant(_recordHandler
								.getEffGroupMapsToAppend()), null, false,
						true, true);
			}
		} catch (WTPropertyVetoException e)
		{
			throw new WTRuntimeException(e);
		}
		PersistenceServerHelper.manager.remove(effSet);
	}

	/**
	 * Overwrites each version's eff vector with the groups mapped to its reference, creating the
	 * vector when absent, and returns those versions for the assistant to store; each version is
	 * loaded through getObject on its key.
	 */
	private WTCollection populateVectorsForGroupAssistant(Map effGroupMapsToSet)
	{
		WTCollection versionsToUpdate = new WTArrayList();
		Map.Entry eachEntry;
		VersionReference eachRef;
		EffManagedVersion eachVersion;
		try
		{

			for (Iterator initer = effGroupMapsToSet.entrySet().iterator(); initer
					.hasNext();)
			{
				eachEntry = (Map.Entry) initer.next();

				eachRef = (VersionReference) eachEntry.getKey();
				eachVersion = (EffManagedVersion) eachRef.getObject();
				if (eachVersion.getEffVector() == null)
				{
					eachVersion.setEffVector(new Vector());
				}
				eachVersion.getEffVector().clear();
				eachVersion.getEffVector().addAll(
						(List) eachEntry.getValue());
				versionsToUpdate.add(eachVersion);
			}
		} catch (WTPropertyVetoException e)
		{
			throw new WTRuntimeException(e);
		}
		return versionsToUpdate;
	}

	/**
	 * Removes every Eff row whose target branch id matches one of these versions.
	 */
	private void undoCopyEffsForward(WTCollection versions) throws WTException
	{
		QueryResult qr = expandFKs(versions, Eff.class, "targetReference.key.branchId");
		WTSet thisHalf = new WTHashSet(qr.size());
		thisHalf.addAll(qr);
		PersistenceServerHelper.manager.remove(thisHalf);
	}

	/**
	 * Queries target rows whose name attribute is one of the collection's ids, in chunks of at
	 * most DBProperties.IN_CLAUSE_BIND_LIMIT minus one values so no IN list reaches the bind
	 * limit, and appends all chunks into one QueryResult. Example: with a limit of 1000, 2500 ids
	 * run as three queries of 999, 999 and 502.
	 */
	private QueryResult expandFKs(WTCollection pfks, Class target, String name)
			throws WTException
	{
		long[] ids = new long[pfks.size()];
		ids = (long[]) pfks.toArray(ids);
		int idLength = DBProperties.IN_CLAUSE_BIND_LIMIT - 1;
		long[] idSubset = null;
		// The full-size buffer is allocated up front only when at least one full chunk exists;
		// otherwise the last-chunk branch in the loop creates it, and an empty collection runs no
		// query.
		if (ids.length >= idLength)
		{					
			idSubset = new long[idLength];
		}
		QueryResult result = new QueryResult();
		for (int ii = 0; ii < ids.length; ii += idLength)
		{
			if (ids.length - ii < idLength)
			{					        
				idSubset = new long[ids.length - ii];
			}
			// Copies idSubset.length values, so the final shorter buffer receives exactly the
			// remaining ids.
			System.arraycopy(ids, ii, idSubset, 0, idSubset.length);
			QuerySpec q = new QuerySpec(target);
			q.appendWhere(new SearchCondition(target, name, idSubset));
			result.append(PersistenceServerHelper.manager.query(q)
					.getObjectVectorIfc());
		}
		return result;
	}

	/**
	 * Clears the persistence identity of each fetched Eff, points it at the mapped target
	 * reference and inserts all of them in one call, so they are stored as new rows and the source
	 * rows stay as they were.
	 */
	private void copyEffs(WTKeyedMap fkToEffsMap, int size) throws WTException
	{
		WTSet instanceEffs = new WTHashSet(size);
		VersionReference ref;
		WTSet effs;
		Iterator iter = fkToEffsMap.wtKeySet().referenceIterator();
		while (iter.hasNext())
		{
			ref = (VersionReference) iter.next();
			effs = (WTSet) fkToEffsMap.get(ref);
			Iterator copySourceIter = effs.persistableIterator();
			while (copySourceIter.hasNext())
			{
				Eff eff = (Eff) copySourceIter.next();
				PersistenceHelper.makeNonPersistent(eff);
				try
				{
					eff.setTargetReference(ref);
				} catch (WTPropertyVetoException e)
				{
					throw new WTException(e);
				}
			}
			instanceEffs.addAll(effs);
		}

		PersistenceServerHelper.manager.insert(instanceEffs);
	}

	/**
	 * Same regrouping as copyEffs, but the Eff rows keep their identity and are updated, so they
	 * move to the new target instead of being duplicated.
	 */
	private void moveEffs(WTKeyedMap fkToEffsMap, int size) throws WTException
	{
		WTSet instanceEffs = new WTHashSet(size);
		VersionReference ref = null;
		WTSet effs = null;
		Eff eff = null;
		Iterator initer = fkToEffsMap.wtKeySet().referenceIterator();
		Iterator iterator = null;
		while (initer.hasNext())
		{
			ref = (VersionReference) initer.next();
			effs = (WTSet) fkToEffsMap.get(ref);
			iterator = effs.persistableIterator();
			while (iterator.hasNext())
			{
				eff = (Eff) iterator.next();
				try
				{
					eff.setTargetReference(ref);
				} catch (WTPropertyVetoException e)
				{
					throw new WTException(e);
				}
			}
			instanceEffs.addAll(effs);
		}

		PersistenceServerHelper.manager.update(instanceEffs);
	}

	/**
	 * Only ProductInstance recordables are checked; other objects and a null collection are
	 * ignored.
	 */
	private void verifyIncorporationDates(WTCollection recordables)
			throws WTException
	{
		if (recordables == null) return;
		Iterator iter = recordables.subCollection(ProductInstance.class, true)
				.persistableIterator();
		while (iter.hasNext())
		{
			EffRecordable recordable = (EffRecordable) iter.next();
			Vector effVector = recordable.getEffVector();
			if (effVector != null)
			{
				EffGroup[] effGroups = new EffGroup[effVector.size()];
				effVector.copyInto(effGroups);
				verifyIncorporationDates(effGroups);
			}
		}
	}

	private void verifyIncorporationDates(EffGroup[] groups)
			throws WTException
	{
		if (groups == null) return;
		for (int ii = 0; ii < groups.length; ii++)
		{
			verifyInCorporationDate(groups[ii]);
		}
	}

	private void verifyInCorporationDate(EffGroup group) throws WTException
	{
		// Only groups whose context is a ProductInstance are checked; every other group passes.
		if (group.getEffContextReference() != null
				&& group.getEffContextReference().getReferencedClass() != null
				&& ProductInstance.class.isAssignableFrom(group
						.getEffContextReference().getReferencedClass()))
		{
			ProductInstance pi = (ProductInstance) group
					.getEffContextReference().getObject();
			EffRange[] effRanges = null;
			try
			{
				effRanges = EffGroupAssistant.rangeToEffRanges(group.getEffRange(),
							group.getRange());
			} catch (WTPropertyVetoException e)
			{
				throw new WTException(e);
			}
			// A group whose range yields no EffRange has nothing to compare and passes.
			if (effRanges == null || effRanges.length == 0)
			{
				// No eff range values to check.
				return;
			}

			// A range on an instance without a build date is rejected with key "32".
			if (pi.getBuildDate() == null)
			{
				throw new WTException(RESOURCE, "32",
						new Object[] { IdentityFactory.getDisplayIdentity(pi) });
			}

			// Only the first EffRange's start is compared: if the build date falls after it, key
			// "33" is raised with the build date in the effectivity date format. Example: build
			// date on day 10 with range start on day 5 fails; start on day 12 passes.
			if (pi.getBuildDate() == null
					|| pi.getBuildDate().after(
							(Timestamp) effRanges[0].getStart()))
			{
				java.util.Date buildDate = pi.getBuildDate();
				String date = WTStandardDateFormat.format(buildDate,
						EffDateFormatHelper.getEffDateFormat());
		        throw new WTException(RESOURCE, "33",
						new Object[] { IdentityFactory.getDisplayIdentity(pi),
								date });
			}
		}
	}

	/**
	 * Ensures that the EffChangeAudit objects get purged on a periodic basis, by
	 * scheduling the method purgeOrphanedEffAudits with the schedule service.
	 */
	private void ensureAuditPurging() 
	{
        // Runs as administrator in a fresh session context; the previous context is saved here and
        // restored in the outer finally on every path.
        SessionContext privCtx = SessionContext.newContext();
        try
        {
            try
            {
                SessionHelper.manager.setAdministrator();
            }
            catch(UserNotFoundException e)
            {
        		System.err.println("Eff Service: failed to set Administrator (ok if installation)");
                return;
            }

			Transaction transaction = new Transaction();
			try
			{
				transaction.start();

                // If the lock can not be obtained, give up quietly.

                try
                {
	        		// Locking the administrator principal inside the transaction makes a
	        		// concurrent caller fail here with ObjectLockedException; it then returns and
	        		// the finally block rolls back its transaction.
	        		PersistenceServerHelper.manager.lock(SessionHelper.manager.getPrincipal());	
                }
                catch (ObjectLockedException e)
                {
                	// Don't log any exceptions
            		System.err.println("Eff Service: failed to obtain lock (ok if infrequent)");
                    return;
                }

				// Remove existing purge schedule items not referenced by a queue entry.

				removeUnreferencedAuditPurgeScheduleItems();

				// With a zero or negative interval stale items are still removed but no new item
				// is added, which turns the purge off.
				if (PURGE_AUDIT_INTERVAL > 0)
				{
					// Create schedule item for clearing
	
					ScheduleItem scheduleItem = ScheduleItem.newScheduleItem();
					// The first run is due immediately and then repeats every PURGE_AUDIT_INTERVAL
					// seconds.
					scheduleItem.setStartDate(new Timestamp(System.currentTimeMillis()));
					scheduleItem.setNextTime(new Timestamp(System.currentTimeMillis()));
					scheduleItem.setItemDescription("Removes from persistence wt.eff.EffChangeAudit objects that are no longer referenced.");
					scheduleItem.setItemName(PURGE_AUDIT_METHOD);
					scheduleItem.setMethod(getClass().getName(), PURGE_AUDIT_METHOD);
					scheduleItem.setQueueName(PURGE_AUDIT_QUEUE);
					scheduleItem.setToBeRun(-1L);
					scheduleItem.setPeriodicity(PURGE_AUDIT_INTERVAL);
					StandardSchedulingService.addItemUnique(scheduleItem, null, null);
				}

				transaction.commit();
				transaction = null;
			}
			finally
			{
				if (transaction != null)
				{
					transaction.rollback();
				}
			}
		}
		catch (WTException e)
		{
			// Any WTException is printed and swallowed, so startup continues without a schedule.
			e.printStackTrace();
		}
		finally
		{
	    	SessionContext.setContext(privCtx);
		}
	}
	
	/**
	 * Removes the audit purge schedule items that are not referenced by any
	 * schedule queue entry.  Queue entries without arguments are reported.
	 * 
	 * @throws WTException
	 */
	private void removeUnreferencedAuditPurgeScheduleItems() throws WTException
	{
		// Find the schedule items referenced by queue entries

		int [] posns = { 0 };
		// Queue entries aimed at the scheduling service mark the schedule items still in use; the
		// first argument of each is read as a MethodArgument holding an ObjectIdentifier.
		QuerySpec query = new QuerySpec(ScheduleQueueEntry.class);
		query.appendWhere (new SearchCondition (ScheduleQueueEntry.class,"targetClass", SearchCondition.EQUAL, StandardSchedulingService.class.getName()), posns);
		QueryResult result = null;
		HashSet args = new HashSet();
		ScheduleQueueEntry potentialEntry = null;

		// Execute the query

		result = PersistenceServerHelper.manager.query(query);
		while (result.hasMoreElements())
		{
			potentialEntry = (ScheduleQueueEntry)result.nextElement();
			if (potentialEntry.getArgs() != null)
			{
				args.add(potentialEntry.getArgs().elementAt(0));
			}
			else
			{
				// Entries with null arguments are only reported to standard error, and failures
				// while describing them are ignored.
				System.err.println ("WARNING: Invalid arguments for schedule queue entry (entry number = " + String.valueOf(potentialEntry.getEntryNumber()) + ").");
				try
				{
					String desc = potentialEntry.getDisplayString();
					System.err.println ("Additional information regarding queue entry:");
					System.err.println (desc);
				}
				catch (Exception e)
				{
					// Quietly ignore
				}
			}
		}

		long [] ids = new long[args.size()];
		Iterator iterator = args.iterator();
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = ((ObjectIdentifier)((MethodArgument)iterator.next()).getArg()).getId();
		}

		// Find the purge schedule items that are not among the referenced ones.

		query = new QuerySpec(ScheduleItem.class);
		posns = new int[] { 0 };
		query.appendWhere (new SearchCondition (ScheduleItem.class,"queueName", SearchCondition.EQUAL, PURGE_AUDIT_QUEUE), posns);
		query.appendAnd();
		query.appendWhere (new SearchCondition (ScheduleItem.class,"itemName", SearchCondition.EQUAL, PURGE_AUDIT_METHOD), posns);
		// With no referenced ids the id filter is omitted, so every purge item in this queue with
		// this name is removed.
		if (ids.length > 0)
		{
			query.appendAnd();
			query.appendWhere (new SearchCondition (ScheduleItem.class,"thePersistInfo.theObjectIdentifier.id", ids, true), posns);
		}

		// Execute the query and remove any found items.

		result = PersistenceServerHelper.manager.query(query);
		while (result.hasMoreElements())
		{
			// Items are removed one by one through the scheduling service.
			SchedulingHelper.service.removeItem((ScheduleItem)result.nextElement());
		}
	}

	/**
	 * Validates the container reference for the purpose of calling preference
	 * API methods.  If the value does not exists, a new WTException is thrown.
	 */
	private void validateContainerReference(WTContainerRef containerRef)
	throws WTException
	{
		if (containerRef == null)
		{
			throw new WTException(RESOURCE, "60", null);
		}
	}

	/**
	 * Maps each activity of the notice to its unprocessed, current PendingEff records on the
	 * records after the change. An activity gets an entry only when its first such record is
	 * found, so activities without one are absent.
	 */
	protected Map<ChangeActivityIfc, List<PendingEff>> getPendingEffectivities(ChangeOrderIfc changeNotice) throws WTException
	{
		assert(changeNotice != null);
		Map results = new HashMap();

		// Process all change activities in the notice

		QueryResult changeActivities = ChangeHelper2.service.getChangeActivities(changeNotice);
		assert(changeActivities != null);

		if (logger.isDebugEnabled())
		{
			logger.debug("Change notice " + LogHelper.getLogIdentifier(changeNotice) + " has " +
						 String.valueOf(changeActivities.size()) +
						 " change activities; checking these for pending effectivities now.");
		}

		while (changeActivities.hasMoreElements())
		{
			// Create a new list in which to place pending effectivity
			// objects.

			ChangeActivityIfc activity = (ChangeActivityIfc)changeActivities.nextElement();

			if (logger.isDebugEnabled())
			{
				logger.debug("Inspecting change activity " + LogHelper.getLogIdentifier(activity) + " for pending effectivity statements.");
			}

			QueryResult changeables = ChangeHelper2.service.getChangeablesAfter(activity, false);
			assert(changeables != null);
			List list = null;
			while (changeables.hasMoreElements())
			{
				ChangeRecordIfc record = (ChangeRecordIfc)changeables.nextElement();
				QueryResult pending = PersistenceHelper.manager.navigate(record, "eff", ChangeRecordPendingEff.class);
				assert(pending != null);
				while (pending.hasMoreElements())
				{
					// Validate pending effectivity record's status, i.e. processed or 
					// new.  Add to list if record has not been processed.

					PendingEff effRecord = (PendingEff)pending.nextElement();
					// isProcessed excludes records already applied, and isCurrent excludes records
					// carrying a deletion audit.
					if (!effRecord.isProcessed() && isCurrent(effRecord))
					{
						if (list == null)
						{
							list = new ArrayList(4);
							results.put(activity, list);
						}
						list.add(effRecord);

						if (logger.isDebugEnabled())
						{
							logger.debug("Found pending effectivity: " + LogHelper.getLogIdentifier(effRecord));
						}
					}
					else
					{
						if (logger.isDebugEnabled())
						{
							logger.debug("Pending effectivity statement has already been applied and will be skipped: " + LogHelper.getLogIdentifier(effRecord));
						}
					}
				}
			}
		}

		assert(results != null);

		return results;
	}

	/**
	 * Returns true unless the record has a deletion reference with a valid id.
	 */
	private boolean isCurrent(EffRecord record)
	{
		// A deletion id of 1 or more counts as deleted; a missing reference, a missing key or an
		// id below 1 counts as current.
		if (record.getDeletionReference() != null &&
			record.getDeletionReference().getKey() != null &&
			((ObjectIdentifier)record.getDeletionReference().getKey()).getId() >= 1L)
		{
			return false;
		}
		return true;
	}

	/**
	 * Records whose changeable is not a Changeable2 are placed in neither list; the rest are split
	 * by EffHelper.isValidEffTarget.
	 */
	private void filterEffectableChangeRecordResult(List<ChangeRecordIfc> changeRecords, 
	                                    	Map<Boolean, List<ChangeRecordIfc>> returnValue)
	{
		assert(changeRecords != null);
		assert(returnValue != null);
		assert(returnValue.size() == 2);
		assert(returnValue.containsKey(Boolean.TRUE));
		assert(returnValue.containsKey(Boolean.FALSE));

		// Sort each change record by whether its changeable
		// is a valid effectivity target.

		Iterator iterator = changeRecords.iterator();
		ChangeRecordIfc record = null;
		while (iterator.hasNext())
		{
			record = (ChangeRecordIfc)iterator.next();
			if (record.getChangeableIfc() instanceof Changeable2)
			{
				if (EffHelper.isValidEffTarget((Changeable2)record.getChangeableIfc()))
				{
					((List)returnValue.get(Boolean.TRUE)).add(record);
				}
				else
				{
					((List)returnValue.get(Boolean.FALSE)).add(record);
				}
			}
		}

		assert(changeRecords.size() == ((List)returnValue.get(Boolean.TRUE)).size() + ((List)returnValue.get(Boolean.FALSE)).size());
	}

	/**
	 * Method that accepts an activity and a set of valid target
	 * objects and returns a subset of the activity's changeables
	 * that are in the targets set.  If the target set is null
	 * then all changeables for the activity will be returned.

     * @param activity the activity to add change records to
     * @param changeableSet set of changeables in which to intersect and
     *          obtain change records
     * @param returnList list in which to load valid change records
     * @exception WTException thrown if an Windchill exception occurs
	 */
	
	private void loadChangeRecordsIntoList(ChangeActivityIfc activity, Set<Changeable2> changeableSet, List<ChangeRecordIfc> returnList)
	throws WTException
	{
		assert(activity != null);
		assert(returnList != null);

		QueryResult changeables = ChangeHelper2.service.getChangeablesAfter(activity, false);
		Object object = null;
		while (changeables.hasMoreElements())
		{
			object = changeables.nextElement();
			if (object instanceof ChangeRecordIfc)
			{
				// A null set keeps every change record; otherwise the record's changeable must
				// equal a member of the set. Results that are not ChangeRecordIfc are skipped.
				if (changeableSet == null || changeableSet.contains(((ChangeRecordIfc)object).getChangeableIfc()))
				{
					returnList.add((ChangeRecordIfc)object);					
				}
			}
		}
	}

	/**
	 * Only ReportedAgainst links are sorted; other ReportedAgainstIfc types are placed in neither
	 * list.
	 */
	private void filterEffectableReportedAgainstResult(List<ReportedAgainstIfc> reportedAgainsts, 
	                                    	Map<Boolean, List<ReportedAgainstIfc>> returnValue)
	{
		assert(reportedAgainsts != null);
		assert(returnValue != null);
		assert(returnValue.size() == 2);
		assert(returnValue.containsKey(Boolean.TRUE));
		assert(returnValue.get(Boolean.TRUE) != null);
		assert(returnValue.containsKey(Boolean.FALSE));
		assert(returnValue.get(Boolean.FALSE) != null);

		// Sort each reported-against link by whether its changeable
		// is a valid effectivity target.

        ReportedAgainstIfc reportedAgainst = null;
		Iterator iterator = reportedAgainsts.iterator();
		while (iterator.hasNext())
		{
			reportedAgainst = (ReportedAgainstIfc)iterator.next();
			if (reportedAgainst instanceof ReportedAgainst)
			{
				if (EffHelper.isValidEffTarget(((ReportedAgainst)reportedAgainst).getChangeable2()))
				{
					((List)returnValue.get(Boolean.TRUE)).add(reportedAgainst);
				}
				else
				{
					((List)returnValue.get(Boolean.FALSE)).add(reportedAgainst);
				}
			}
		}

		assert(reportedAgainsts.size() == ((List)returnValue.get(Boolean.TRUE)).size() + ((List)returnValue.get(Boolean.FALSE)).size());
	}

	private void loadReportedAgainstsIntoList(ChangeIssue issue, Set<Changeable2> changeableSet, List<ReportedAgainstIfc> returnList)
	throws WTException
	{
		assert(issue != null);
		assert(returnList != null);

		QueryResult changeables = ChangeHelper2.service.getChangeables(issue, false);
		Object object = null;
		while (changeables.hasMoreElements())
		{
			object = changeables.nextElement();
			if (object instanceof ReportedAgainst)
			{
				// A null set keeps every link; otherwise the link's Changeable2 must equal a
				// member of the set. Results that are not ReportedAgainst are skipped.
				if (changeableSet == null || changeableSet.contains(((ReportedAgainst)object).getChangeable2()))
				{
					returnList.add((ReportedAgainstIfc)object);					
				}
			}
		}
	}

	/**
	 * Picks the record family by link: change-record links get a PendingEff class,
	 * reported-against links a VarianceEff class, and no link or any other link an Eff class;
	 * EffHelper then chooses the class for the group's form.
	 */
	private Class getEffClass(ClientEffGroup clientGroup)
	{
		assert(clientGroup != null);

		WTReference linkRef = clientGroup.getLinkReference();
		if (linkRef != null && ChangeRecordIfc.class.isAssignableFrom(linkRef.getReferencedClass()))
		{
			return EffHelper.getEffClass(PendingEff.class, clientGroup.getEffFormClass());
		}
		else if (linkRef != null && ReportedAgainstIfc.class.isAssignableFrom(linkRef.getReferencedClass()))
		{
			return EffHelper.getEffClass(VarianceEff.class, clientGroup.getEffFormClass());
		}

		return EffHelper.getEffClass(Eff.class, clientGroup.getEffFormClass());
	}

	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null.
	 */
	private boolean areEqual(Object a, Object b)
	{
		if (a != null)
		{
			return a.equals(b);
		}
		else
		{
			return (b == null);
		}
	}

	/**
	 * Splits the groups' changeable, link and context references into version and object
	 * references, since each WTHashSet is built with its own key mask, then deflates each set in
	 * one call.
	 */
	private void deflate(List<ClientEffGroup> groups)
	{
		if (groups == null || groups.isEmpty()) return;
		Iterator iterator = groups.iterator();
		ClientEffGroup group = null;
		WTSet objectReferences = new WTHashSet(16, 1);
		WTSet versionReferences = new WTHashSet(16, 2);
		while (iterator.hasNext())
		{
			group = (ClientEffGroup)iterator.next();
			markReferenceForDeflation(versionReferences, objectReferences, group.getChangeableReference());
			markReferenceForDeflation(versionReferences, objectReferences, group.getLinkReference());
			markReferenceForDeflation(versionReferences, objectReferences, group.getEffContextReference());
		}
		objectReferences.deflate();
		versionReferences.deflate();
	}

	private void markReferenceForDeflation(WTSet versionReferences, WTSet objectReferences, WTReference reference)
	{
		assert(versionReferences != null);
		assert(versionReferences.getKeyMask() == 2);
		assert(objectReferences != null);
		assert(objectReferences.getKeyMask() == 1);
		// Only references that are currently inflated are collected; anything else, null included,
		// is ignored.
		if (reference instanceof VersionReference && ((VersionReference)reference).isInflated())
		{
			versionReferences.add(reference);
		}
		else if (reference instanceof ObjectReference && ((ObjectReference)reference).isObjectInflated())
		{
			objectReferences.add(reference);
		}
	}

	/**
	 * Flattens every group list in the map and deflates them together.
	 */
	private void deflate(Map<WTReference, List<ClientEffGroup>> map)
	{
		if (map == null || map.isEmpty()) return;
		List groups = new ArrayList();
		for (Iterator i = map.values().iterator(); i.hasNext();)
		{
			groups.addAll((List)i.next());
		}
		deflate(groups);
	}
	
	/**
	 * Reads a preference for the container and current user under the "WINDCHILL" client. Null
	 * means unset; a value that is not a clazz logs and throws WTRuntimeException with key "90",
	 * and a lookup WTException is wrapped the same way, so callers only ever see runtime
	 * exceptions.
	 */
	private Object getPreferenceValue(String key, WTContainerRef containerRef, Class clazz)
	{
		assert(key != null && !key.trim().equals(""));
		assert(containerRef != null);
		assert(clazz != null);
		
		Object result = null;
		
		try
		{
			result = PreferenceHelper.service.getValue(key, "WINDCHILL", (WTContainer)containerRef.getObject(), getCurrentUserForPreference());
			
			if (result != null)
			{
				if (!clazz.isAssignableFrom(result.getClass()))
				{
					logger.error("Invalid type for preference " + key + ": " + result.getClass().getName());
					throw new WTRuntimeException(WTMessage.getLocalizedMessage(RESOURCE, "90", null));
				}
			}
			else
			{
				if (logger.isDebugEnabled()) logger.debug("No value found for preference " + key + ".");
			}
		}
		catch (WTException e)
		{
			logger.error("Error getting preference value for preference " + key + ": " + e.getMessage());
			throw new WTRuntimeException(e);
		}
		
		return result;
	}
	
	/**
	 * Returns the session principal when it is a WTUser and null otherwise, which is then passed
	 * to the preference lookup; failing to read the principal throws WTRuntimeException.
	 */
	private WTUser getCurrentUserForPreference()
	{
		WTUser user = null;
        // get the user
        WTPrincipal prin = null;
        try
        {
        	prin = SessionHelper.manager.getPrincipal();
        	if (prin instanceof WTUser) 
        	{
        		user = (WTUser)prin;	
        	}
        	else if (logger.isDebugEnabled())
        	{
        		logger.debug("Current principal is not a WTUser; using null for preference service lookup.");
        	}

        }
        catch (WTException e)
        {
        	logger.error("Error obtaining current principal: " + e.getMessage());
        	throw new WTRuntimeException(e);
        }

		return user;
	}

	/**
	 * A blank name gives null; any exception from the view service, checked or not, is logged and
	 * rethrown as WTRuntimeException.
	 */
	private View getViewByName(String viewName)
	{
		View view = null;

		if (viewName != null && !viewName.trim().equals(""))
		{
			try
			{
				view = ViewHelper.service.getView(viewName);
			}
			catch (Exception e)
			{
				logger.error("Exception of type " + e.getClass().getName() + " thrown attempting to obtain view: " + viewName + ".");
				throw new WTRuntimeException(e);
			}
		}

		return view;
	}

    private List<Versioned> getAllEffManagedVersionsInOrder(Mastered mastered) 
    throws WTException
    {
    	assert(mastered != null);
		List versionList = new ArrayList();
		QueryResult qr = VersionControlHelper.service.allVersionsOf(mastered);
		assert(qr != null);
		Object object;
		while (qr.hasMoreElements())
		{
			object = qr.nextElement();
			// Versions of the master that are not EffManagedVersion are left out, so the list can
			// be shorter than allVersionsOf.
			if (object instanceof EffManagedVersion)
			{
				versionList.add((Versioned)object);
			}
		}
		// The query returns the newest version first; reverse the list
		// so that it starts with the earliest version.
		Collections.reverse(versionList);
    	assert(versionList != null);
		return versionList;
    }

	/**
	 * Clones each group through its own clone(); a CloneNotSupportedException becomes
	 * WTRuntimeException.
	 */
	private List<ClientEffGroup> cloneClientGroups(List<ClientEffGroup> clientGroups)
	{
		assert(clientGroups != null);
    	List cloneList = new ArrayList(clientGroups.size());
    	try
    	{
        	for (int i = 0; i < clientGroups.size(); i++)
        	{
        		cloneList.add((ClientEffGroup)clientGroups.get(i).clone());
        	}    		
    	}
    	catch (CloneNotSupportedException e)
    	{
    		logger.error("Cloning error occurred cloning client eff group objects.");
    		throw new WTRuntimeException(e);
    	}
    	assert(cloneList != null);
    	assert(cloneList.size() == clientGroups.size());

		return cloneList;
	}

	/**
	 * Builds one EffGroup per client group, keeping the order of the input list.
	 */
	private List<EffGroup> convertToServerGroups(List<ClientEffGroup> clientGroups)
	{
		assert(clientGroups != null);
		List serverGroups = new ArrayList();
		for (int i = 0; i < clientGroups.size(); i++)
		{
			serverGroups.add(makeEffGroup((ClientEffGroup)clientGroups.get(i)));
		}
		assert(serverGroups != null);
		assert(serverGroups.size() == clientGroups.size());
		return serverGroups;
	}

	/**
	 * The EffGroup's primary reference is the link when present and otherwise the changeable; the
	 * remaining fields are copied so that the group converts back to an equal ClientEffGroup, as
	 * the assertion checks.
	 */
	private EffGroup makeEffGroup(ClientEffGroup clientGroup)
	{
		assert(clientGroup != null);
		EffGroup group = null;

		try
		{
			WTReference ref = (clientGroup.getLinkReference() != null ? clientGroup.getLinkReference() : clientGroup.getChangeableReference());
			WTReference contextRef = (clientGroup.getEffContextReference() != null ? clientGroup.getEffContextReference() : null);
			
			group = new EffGroup(ref, contextRef, getEffClass(clientGroup), clientGroup.getRange());
			group.setChangeableReference((VersionReference)clientGroup.getChangeableReference());
			group.setLinkReference((ObjectReference)clientGroup.getLinkReference());
			group.setEffFormClass(clientGroup.getEffFormClass());
			group.setEffTypeModifier(clientGroup.getEffTypeModifier());
			group.setPropagateDown(clientGroup.isPropagateDown());
			group.setStopAtTraceable(clientGroup.isStopAtTraceable());
			assert(new ClientEffGroup(group).equals(clientGroup));
			
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTRuntimeException(e);
		}

		return group;
	}

	/**
	 * Combines the form's EffType, the group's context and the container that
	 * EffHelper.getContainerRef gives for the group.
	 */
	private EffState getEffStateForClientGroup(ClientEffGroup clientGroup)
	{
		assert(clientGroup != null);
		EffType type = getEffTypeForForm(clientGroup.getEffFormClass());
		ObjectReference contextRef = (ObjectReference)clientGroup.getEffContextReference();
		clientGroup.getChangeableReference();
		return new EffState(type, contextRef, EffHelper.getContainerRef(clientGroup));
	}

	/**
	 * The container is taken from the context when one is given and otherwise from the changeable;
	 * either lookup gives null when the object is not WTContained.
	 */
	public EffState getEffState(EffType effType, ObjectReference contextRef, WTReference changeableRef)
	{
		EffState state = null;

		if (contextRef == null)
		{
			state = new EffState(effType, contextRef, getContainerRef(changeableRef));
		}
		else
		{
			state = new EffState(effType, contextRef, getContainerRef(contextRef));
		}
		
		return state;
	}
	
	/**
	 * Asks the format service whether the group's type, context and container support range
	 * arithmetic; errors are logged and rethrown unchanged.
	 */
	private boolean formatSupportsRangeArithmetic(ClientEffGroup clientGroup)
	throws WTException
	{
		boolean supportsArithmetic = false;
		try
		{
			supportsArithmetic = EffFormatHelper.service.supportsRangeArithmetic(getEffStateForClientGroup(clientGroup));
		}
		catch (WTException e)
		{
			logger.error("Error occurred determining if format for working group supports range arithmetic: " + e.getMessage());
			throw e;
		}
		return supportsArithmetic;
	}

	/**
	 * Returns null when the referenced class is not WTContained; for contained objects the
	 * reference is inflated to read the container.
	 */
	private WTContainerRef getContainerRef(WTReference changeableReference)
	{
		assert(changeableReference != null);

		WTContainerRef ref = null;
		if (WTContained.class.isAssignableFrom(changeableReference.getReferencedClass()))
		{
			try
			{
				ref = WTContainerHelper.getContainerRef((WTContained)changeableReference.getObject());
			}
			catch (WTException e)
			{
				logger.error("Error obtaining container reference for recordable reference " + changeableReference.toString() + ": " + e.getMessage());
				throw new WTRuntimeException(e);
			}
		}
		return ref;
	}

	/**
	 * Matches the form class exactly against the five known forms; any other class, a subinterface
	 * included, raises WTRuntimeException.
	 */
	private EffType getEffTypeForForm(Class effFormClass)
	{
		if (SerialEffForm.class.equals(effFormClass))
		{
			return EffType.SERIAL_NUMBER;
		}
		if (LotEffForm.class.equals(effFormClass))
		{
			return EffType.LOT_NUMBER;
		}
		if (DateEffForm.class.equals(effFormClass))
		{
			return EffType.DATE;
		}
		if (BlockEffForm.class.equals(effFormClass))
		{
			return EffType.BLOCK;
		}
		if (MSNEffForm.class.equals(effFormClass))
		{
			return EffType.MANUFACTURING_SEQUENCE_NUMBER;
		}
		throw new WTRuntimeException("Unable to obtain EffType for class: " + effFormClass.getName());
	}

	/**
	 * Returns the first pending group of the changeable whose context and form class both equal
	 * the given ones, with null matching null; returns null when none match.
	 */
	private ClientEffGroup findPendingGroup(Map pendingClientEffGroups, WTReference changeableRef,
										    WTReference contextRef, Class effFormClass)
	{
		assert(pendingClientEffGroups != null);
		assert(changeableRef != null);
		assert(effFormClass != null);

		Iterator iterator = null;
		ClientEffGroup clientGroup = null;
		List groups = (List)pendingClientEffGroups.get(changeableRef);
		if (groups != null)
		{
			iterator = groups.iterator();
			while (iterator.hasNext())
			{
				clientGroup = (ClientEffGroup)iterator.next();
				if (areEqual(contextRef, clientGroup.getEffContextReference()) &&
					areEqual(effFormClass, clientGroup.getEffFormClass()))
				{
					return clientGroup;
				}
			}
		}
		return null;
	}

	/**
	 * Checks one group and records each failure on the group and in errorList; a failed rule does
	 * not throw. Rules 1 to 4 run for every group, while the range rules 5 and 6 run only when not
	 * deleting, and rule 6 only when every earlier check passed.
	 */
	private void validateClientEffGroup(ClientEffGroup clientGroup, boolean deletingGroup, List<ClientEffGroup> errorList)
	{
		assert(clientGroup != null);
        boolean validChangeableReference = false;
        boolean validFormClass = false;
        boolean validContextReference = false;
        boolean validRange = false;

		// Rule 1: A change target reference must be declared on each group, and the
		//         reference must point to an object that implements EffManagedVersion
		//         and WTContained.

		if (clientGroup.getChangeableReference() == null)
		{
			addClientGroupErrorToErrorMap(errorList, clientGroup, WTMessage.getLocalizedMessage(RESOURCE, "100", null));
		}
		else if (!EffManagedVersion.class.isAssignableFrom(clientGroup.getChangeableReference().getReferencedClass()))
		{
			addClientGroupErrorToErrorMap(errorList, clientGroup, WTMessage.getLocalizedMessage(RESOURCE, "101", null));
		}
 		else if (!WTContained.class.isAssignableFrom(clientGroup.getChangeableReference().getReferencedClass()))
		{
			addClientGroupErrorToErrorMap(errorList, clientGroup, WTMessage.getLocalizedMessage(RESOURCE, "72", null));
		}
		else
		{
			validChangeableReference = true;
		}

		// Rule 2: The form of each group must be set, and the value must
		//         be set to an interface object extending the EffForm
		//         interface; the object returned must not be EffForm
		//         itself.

		if (clientGroup.getEffFormClass() == null)
		{
			addClientGroupErrorToErrorMap(errorList, clientGroup, WTMessage.getLocalizedMessage(RESOURCE, "102", null));
		}
		else
		{
            // EffForm itself, a class rather than an interface, or a type outside EffForm fails
            // with key "103".
            if (EffForm.class.isAssignableFrom(clientGroup.getEffFormClass()) &&
                clientGroup.getEffFormClass().isInterface() && 
                (!EffForm.class.equals(clientGroup.getEffFormClass())))
            {
            	validFormClass = true;
            }
            else
            {
                addClientGroupErrorToErrorMap(errorList, clientGroup, WTMessage.getLocalizedMessage(RESOURCE, "103", null));
            }

            // Rule 3: If the effectivity form requires that an effectivity context is required,
            //		   then a valid effectivity context must be set.

            if (validFormClass && formRequiresEffContext(clientGroup.getEffFormClass()))
            {
            	if (clientGroup.getEffContextReference() == null)
            	{
            		addClientGroupErrorToErrorMap(errorList, clientGroup, WTMessage.getLocalizedMessage(RESOURCE, "104", null));
            	}
            }
		}

		// Rule 4: If the context reference is set, the item must be of
		//			type EffContext.

		if (clientGroup.getEffContextReference() == null ||
			EffContext.class.isAssignableFrom(clientGroup.getEffContextReference().getReferencedClass()))
		{
			validContextReference = true;
		}
		else
		{
			addClientGroupErrorToErrorMap(errorList, clientGroup, WTMessage.getLocalizedMessage(RESOURCE, "105", null));
		}
		
		// The range is only checked for groups that are not being deleted.

		if (!deletingGroup)
		{
			// Rule 5: Test that the effectivity range is not blank

			validRange = (clientGroup.getRange() != null && !clientGroup.getRange().trim().equals("")); 
			if (!validRange)
			{
				addClientGroupErrorToErrorMap(errorList, clientGroup, WTMessage.getLocalizedMessage(RESOURCE, "106", null));
			}

			// Rule 6: Effectivity range values must fit the effectivity
			//         format in which the effectivity of the eff form is
			//         formatted.  The EffFormatHelper will determine if
			//         the range fits the format.

			if (validChangeableReference &&
				validFormClass &&
				validContextReference &&
				validRange)
			{
				// Each range pair is formatted and validated separately; the first validation
				// message ends the check, while a format exception adds the generic key "109" and
				// moves on, so several pairs can each add one.
				EffState state = getEffStateForClientGroup(clientGroup);
				List rangeList = getEffRangeValues(clientGroup.getRange());
				Iterator iterator = rangeList.iterator();
				EffRangeValues rangeValues = null;
				try
				{
					while (iterator.hasNext())
					{
						rangeValues = (EffRangeValues)iterator.next();
						try
						{
							rangeValues = getFormattedRangeValues(rangeValues, state);
							String errorValue = EffFormatHelper.service.validateRangeValues(rangeValues, state);
							if (errorValue != null && !errorValue.trim().equals(""))
							{
								addClientGroupErrorToErrorMap(errorList, clientGroup, errorValue);
								return;	
							}
						}
						catch (EffFormatException e)
						{
							addClientGroupErrorToErrorMap(errorList, clientGroup, WTMessage.getLocalizedMessage(RESOURCE, "109", null));
							logger.error(e.getMessage());
							logger.error(e.getLocalizedMessage());
							continue;
						}
					}
				}
				catch (WTException e)
				{
					// Other WTExceptions from formatting or validation are wrapped in
					// WTRuntimeException and escape validateClientEffGroups.
					throw new WTRuntimeException(e);
				}
			}
		}
	}

	/**
	 * Formats a range pair through the format service; when the original end is blank the
	 * formatted end is dropped, so a pair with no end stays open-ended even if the formatter
	 * filled one in.
	 */
	private EffRangeValues getFormattedRangeValues(EffRangeValues effRangeValues, EffState state)
	throws WTException
	{
		assert(effRangeValues != null);
		assert(effRangeValues.getStartValue() != null);
		assert(state != null);

		EffRangeValues formattedValues = EffFormatHelper.service.formatRangeValues(effRangeValues, state);

		// Only keep the end value if the range value is actually set.

		if (EffFormatHelper.isEmptyOrNull(effRangeValues.getEndValue()))
		{
			formattedValues = new EffRangeValues(formattedValues.getStartValue(), null);
		}

		return formattedValues;
	}

	/**
	 * Appends the message to the group's own error list, creating it when absent, and adds the
	 * group to errorList on every call.
	 */
	private void addClientGroupErrorToErrorMap(List<ClientEffGroup> errorList, ClientEffGroup clientGroup, String errorMessage)
	{
		assert(clientGroup != null);
		assert(errorMessage != null && !errorMessage.trim().equals(""));
		List errors = clientGroup.getErrorMessages();
		if (errors == null)
		{
			errors = new ArrayList(8);
			clientGroup.setErrorMessages(errors);
		}
		
		if (logger.isDebugEnabled())
		{
			logger.debug("The client eff group " + LogHelper.getLogIdentifier(clientGroup) + " has errors : " + LogHelper.getLogIdentifier(clientGroup));
		}
		
		// Add the client group to the error list
		
		errorList.add(clientGroup);
		assert(errors != null);
		errors.add(errorMessage);
	}

	/**
	 * Throws WTRuntimeException if introspection cannot describe the form's effContext role.
	 */
	private boolean formRequiresEffContext(Class effFormClass)
	{
		assert(effFormClass != null);
		boolean required;

		try
		{
			RoleDescriptor roleDescriptor = WTIntrospector.getClassInfo(effFormClass).getOtherSideRole("effContext");
			required = !roleDescriptor.isOptional();
		}
		catch (WTIntrospectionException e)
		{
			logger.error("Error attempting to determine if role effContext is required for form " + effFormClass.getName() + ": " + e.getMessage());
			throw new WTRuntimeException(e);
		}

		return required;
	}

	/**
	 * Splits the range on the separator, keeping empty trailing pieces because of the -1 limit,
	 * then splits each piece at its first dash. A piece with no dash becomes a pair whose start
	 * and end are the same value, an empty piece becomes a pair of empty strings, and a null range
	 * gives an empty list.
	 */
	private List<EffRangeValues> getEffRangeValues(String effRange)
	{
		List rangeList = new ArrayList(4);
		if (effRange != null)
		{
			String [] values = effRange.split(EffGroupAssistant.getSeparator(), -1);
			String [] pairValues = null;
			for (int i = 0; i < values.length; i++)
			{
				// With several dashes the end keeps the rest after the first dash, later dashes
				// included.
				pairValues = values[i].split(EffGroupAssistant.getDash(), 2);
				if (pairValues.length == 2)
				{
					rangeList.add(new EffRangeValues(pairValues[0].trim(), pairValues[1].trim()));
				}
				else
				{
					rangeList.add(new EffRangeValues(pairValues[0].trim(), pairValues[0].trim()));
				}
			}
		}

		assert(rangeList != null);

		return rangeList;
	}

	/**
	 * For the date form the date strings become millisecond values so comparisons work on numbers;
	 * other forms are returned as parsed.
	 */
	private List<EffRangeValues> getRangeValues(ClientEffGroup clientGroup)
	{
		assert(clientGroup != null);
		List values = getEffRangeValues(clientGroup.getRange());

		// Perform date conversions if required

		EffState state = getEffStateForClientGroup(clientGroup);
		if (DateEffForm.class.equals(clientGroup.getEffFormClass()))
		{
			values = convertDateStringListToNumericCodes(values, state);
		}

		return values;
	}

	/**
	 * Converts each date to Timestamp.getTime() as a decimal string, so a date parsed to 1000 ms
	 * after the epoch becomes "1000"; blank starts and ends become null, and a parse failure
	 * throws WTRuntimeException.
	 */
	private List<EffRangeValues> convertDateStringListToNumericCodes(List<EffRangeValues> dateStringList, EffState state)
	{
		assert(dateStringList != null);
		assert(state != null);
		assert(state.getEffType().equals(EffType.DATE));

		List numericValues = new ArrayList(dateStringList.size());
		String startValue = null;
		String endValue = null;
		Timestamp timestamp = null;
		EffRangeValues rangeValues = null;
		
		try
		{
			Iterator iterator = dateStringList.iterator();
			while (iterator.hasNext())
			{
				rangeValues = (EffRangeValues)iterator.next();

				if (rangeValues.getStartValue() != null && !rangeValues.getStartValue().trim().equals(""))
				{
					timestamp = EffFormatHelper.service.dateStringToTimestamp(rangeValues.getStartValue(), 
																			   EffDateFormatHelper.getLocale(), 
																			   state);
					startValue = String.valueOf(timestamp.getTime());
				}
				else
				{
					startValue = null;
				}
				if (rangeValues.getEndValue() != null && !rangeValues.getEndValue().trim().equals(""))
				{
					timestamp = EffFormatHelper.service.dateStringToTimestamp(rangeValues.getEndValue(), 
																			   EffDateFormatHelper.getLocale(), 
																			   state);
					endValue = String.valueOf(timestamp.getTime());
				}
				else
				{
					endValue = null;
				}

				numericValues.add(new EffRangeValues(startValue, endValue));
			}
		}
		catch (WTException e)
		{
			logger.error("Error converting date strings to numeric time equivalents: " + e.getMessage());
			throw new WTRuntimeException(e);
		}

		assert(numericValues != null);
		assert(numericValues.size() == dateStringList.size());

		return numericValues;
	}

	/**
	 * Groups the working groups by master and version, then compares each version's group with the
	 * other versions' groups of the same master, form class and context. Only groups passed in
	 * this call are compared, not statements already stored; at most one error is reported per
	 * master, on the first overlapping working group found.
	 */
	private void validateVersionsHaveNoOverlap(List<ClientEffGroup> workingGroups, List<ClientEffGroup> errorList) 
	throws WTException
	{
		assert(workingGroups != null);
		assert(errorList != null);

		if (workingGroups.size() == 0) return;

        // String constants set to minimize use of string literals

        String VALUES_TAG = "clientGroup";
        String RANGE_TAG = "effRangeValues";

		// Inflate the change target objects

		WTSet changeables = new WTHashSet(workingGroups.size(), 2);
		Iterator iterator = workingGroups.iterator();
		ClientEffGroup group = null;
		
		while (iterator.hasNext())
		{
			group = (ClientEffGroup)iterator.next();
			changeables.add(group.getChangeableReference());
		}

		try
		{
			// All changeables are inflated before getObject reads their masters below.
			CollectionsHelper.inflate(changeables);
		}
		catch (WTException e)
		{
			logger.error("Error occurred inflating changeable references during validation: " + e.getMessage());
			throw new WTRuntimeException(e);
		}

		// Group the working groups by master and by version.

		Map masterMap = new HashMap();
		Map.Entry entry = null;
		EffState state = null;
		List rangeList = null;

		Map groupsMap = null;
		Map objectMap = null;
		iterator = workingGroups.iterator();
		while (iterator.hasNext())
		{
			group = (ClientEffGroup)iterator.next();

			// The change target reference in the working group must not be null,
			// and must be a versioned reference.

			assert(group.getChangeableReference() != null);
			assert(group.getChangeableReference() instanceof VersionReference);
			assert(Versioned.class.isAssignableFrom(group.getChangeableReference().getReferencedClass()));

			VersionReference changeableReference = (VersionReference)group.getChangeableReference();
			ObjectReference masterReference = ((Versioned)changeableReference.getObject()).getMasterReference();

			assert(masterReference != null);

			groupsMap = (Map)masterMap.get(masterReference);
			if (groupsMap == null)
			{
				groupsMap = new HashMap();
				masterMap.put(masterReference, groupsMap);
			}

			// Add the group to the map keyed off the version of interest,
			// i.e. the working group.

			assert(groupsMap != null);
			objectMap = (Map)groupsMap.get(changeableReference);
			if (objectMap == null)
			{
				objectMap = new HashMap();
				// Two working groups for the same version share one map, so the later one replaces
				// the earlier and only it is compared.
				groupsMap.put(changeableReference, objectMap);
			}
			assert(objectMap != null);

			// Cache the group and the effectivity range values in the map.

			objectMap.put(VALUES_TAG, group);
			// Range values are parsed once per group here rather than inside the pairwise loop.
			objectMap.put(RANGE_TAG, getRangeValues(group));
		}

		// Test for overlap of effectivity in each master set, comparing each
		// version's group against the groups of the other versions.

		Iterator entryIterator = masterMap.entrySet().iterator();
		while (entryIterator.hasNext())
		{
			entry = (Map.Entry)entryIterator.next();
			Map versionMap = (Map)entry.getValue();
			boolean overlapFound = false;

			Iterator workingIterator = versionMap.entrySet().iterator();
			while (workingIterator.hasNext() && !overlapFound)
			{
				// Get the working group, version, and range values

				Map.Entry workingEntry = (Map.Entry)workingIterator.next();
				VersionReference workingReference = (VersionReference)workingEntry.getKey();
				ClientEffGroup workingGroup = (ClientEffGroup)((Map)workingEntry.getValue()).get(VALUES_TAG);
				List workingRangeList = (List)((Map)workingEntry.getValue()).get(RANGE_TAG);
				assert(workingGroup != null);

				// The EffState object is used in EffRangeValues related methods in the
				// validation process.

				state = getEffStateForClientGroup(workingGroup);
				Class workingEffFormClass = workingGroup.getEffFormClass();
				WTReference workingEffContextRef = workingGroup.getEffContextReference();

				Iterator compareIterator = versionMap.entrySet().iterator();
				while (compareIterator.hasNext())
				{
					Map.Entry compareEntry = (Map.Entry)compareIterator.next();
					// A version is never compared with itself.
					if (workingReference.equals(compareEntry.getKey())) continue;

					group = (ClientEffGroup)((Map)compareEntry.getValue()).get(VALUES_TAG);
					rangeList = (List)((Map)compareEntry.getValue()).get(RANGE_TAG);
					assert(group != null);
					assert(rangeList != null);

					// Only test a group if it matches the effectivity form class and context reference
					// of the working group

					if (!areEqual(workingEffFormClass, group.getEffFormClass()) ||
						!areEqual(workingEffContextRef, group.getEffContextReference()) ||
						!isOverlap(state, workingRangeList, rangeList))
					{
						continue;
					}

					Versioned versioned = (Versioned)workingGroup.getChangeableReference().getObject();
					Versioned group2Version = (Versioned)group.getChangeableReference().getObject();
					assert(!PersistenceHelper.isEquivalent(versioned, group2Version));
					assert(versioned.getMasterReference().equals(group2Version.getMasterReference()));
					Mastered master = versioned.getMaster();

					// The message names both version identifiers and the master's display
					// identifier.
					addClientGroupErrorToErrorMap(errorList, workingGroup, WTMessage.getLocalizedMessage(RESOURCE, "107",
							new Object [] { EffHelper.getVersionIdentifier(versioned),
											EffHelper.getVersionIdentifier(group2Version),
											IdentityFactory.getDisplayIdentifier(master) }));

					// Stop checking this master

					overlapFound = true;
					break;
				}
			}
		}
	}

	/**
	 * Determines whether the range values of the working group overlap
	 * the range values of the comparison group.
	 *
	 * @param state the state object of the working groups
	 * @param workingRangeList the list of range values of the working group
	 * @param rangeList the list of range values of the comparison group
	 * @return true if the groups overlap; false otherwise.
     * @exception WTException thrown if an error occurs
	 */
	
	private boolean isOverlap(EffState state, List<EffRangeValues> workingRangeList, List<EffRangeValues> rangeList) 
	throws WTException
	{
		assert(state != null);
		assert(workingRangeList != null);
		assert(rangeList != null);

		// An empty list on either side never overlaps.
		if (workingRangeList.isEmpty() || rangeList.isEmpty()) return false;

		// Defaulted to false; either proven true, or remains the default.

		boolean overlapExists = false;

		// Compare working group ranges to ranges in comparison group.

		Iterator workingGroupRangeIterator = workingRangeList.iterator();
		EffRangeValues workingGroupRangeValue = null;
		EffRangeValues compareGroupRangeValue = null;
		Iterator rangeValuesIterator = null;
		boolean workingGroupOpenEnded = false;
		boolean referenceGroupOpenEnded = false;

		while (workingGroupRangeIterator.hasNext())
		{
			// Need to format the values so that the comparisons
			// can be made.

			workingGroupRangeValue = getFormattedRangeValues((EffRangeValues)workingGroupRangeIterator.next(), state);
			// An end that is null or blank after formatting makes the range open toward higher
			// values.
			workingGroupOpenEnded = (workingGroupRangeValue.getEndValue() == null || workingGroupRangeValue.getEndValue().trim().equals(""));

			// Iterate through all values to check for overlap.

			rangeValuesIterator = rangeList.iterator();
			while (rangeValuesIterator.hasNext())
			{
				compareGroupRangeValue = getFormattedRangeValues((EffRangeValues)rangeValuesIterator.next(), state);
				referenceGroupOpenEnded = (compareGroupRangeValue.getEndValue() == null || compareGroupRangeValue.getEndValue().trim().equals(""));

				try
				{
					// An open working range overlaps any open range and any closed range
					// ending at or after its start.
					if (workingGroupOpenEnded)
					{
						// Open working group: overlap when the comparison range is open or
						// ends at or after the start of the working range.

						if (referenceGroupOpenEnded ||
							EffFormatHelper.service.compareRangeValues(compareGroupRangeValue.getEndValue(),
																	   workingGroupRangeValue.getStartValue(),
																	   state) >= 0)
						{
							// Example: an open working range from 10 against a closed range 1 to 5
							// gives end 5 below start 10, so no overlap; against 1 to 12, end 12
							// is at or after 10 and they overlap.
							overlapExists = true;
							break;
						}
						continue;
					}
					else if (referenceGroupOpenEnded)
					{
						// Open comparison group: overlap when the working range ends
						// at or after the start of the comparison range.

						if (EffFormatHelper.service.compareRangeValues(workingGroupRangeValue.getEndValue(),
																	   compareGroupRangeValue.getStartValue(),
																	   state) >= 0)
						{
							overlapExists = true;
							break;
						}
						continue;
					}
					else if (EffFormatHelper.service.compareRangeValues(workingGroupRangeValue.getEndValue(),
																		compareGroupRangeValue.getStartValue(),
																		state) < 0 ||
							 EffFormatHelper.service.compareRangeValues(compareGroupRangeValue.getEndValue(),
																		workingGroupRangeValue.getStartValue(),
																		state) < 0)
					{
						// Example: working 10 to 20 against 25 to 30 is skipped because end 20 is
						// before start 25; against 15 to 30 neither test holds, so they overlap.
						// An end equal to the other range's start counts as overlap.
						continue;
					}

					// Otherwise the closed ranges overlap.

					overlapExists = true;
					break;
				}
				catch (WTException e)
				{
					logger.error("Error occurred comparing range values during validation: " + e.getMessage());
					throw new WTRuntimeException(e);
				}
			}

			if (overlapExists)
			{
				break;
			}
		}

		return overlapExists;
	}

	/**
	 * Rejects a working group when a pending group exists on the same changeable, context and form
	 * but under a different link, naming that link's change activity with key "108". Groups whose
	 * link is a reported-against are left out of the query, and if every group has such a link the
	 * check is skipped.
	 */
	private void validateVersionsHaveNoPendingEffs(List<ClientEffGroup> workingGroups, List<ClientEffGroup> errorList)
	{
		assert(workingGroups != null);
		assert(errorList != null);

		// Compute a list of all changeable objects, i.e. iterated, for which
		// effectivity will be set.

		WTSet changeables = new WTHashSet(workingGroups.size(), 2);
		ClientEffGroup group = null;
		Iterator iterator = workingGroups.iterator();
		while (iterator.hasNext())
		{
			group = (ClientEffGroup)iterator.next();
			if (group.getLinkReference() == null ||
			    !ReportedAgainstIfc.class.isAssignableFrom(group.getLinkReference().getReferencedClass()))
			{
				changeables.add(group.getChangeableReference());
			}
		}

		// If no changeable objects exist in this list, it is a set of variance
		// effectivities, which can not have pending effectivity objects applied
		// to them.

		if (changeables.isEmpty())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Effectivity is for variance - bypassing check for pending effectivity.");
			}
			return;
		}

		// Run the query for pending eff objects

		try
		{
			CollectionsHelper.inflate(changeables);
		}
		catch (WTException e)
		{
			logger.error("Error occurred inflating changeable references during validation: " + e.getMessage());
			throw new WTRuntimeException(e);
		}

		Set changeableSet = new HashSet(changeables.size());
		iterator = changeables.referenceIterator();
		while (iterator.hasNext())
		{
			changeableSet.add((WTReference)iterator.next());
		}

		Map pendingEffs = null;
		try
		{
			pendingEffs = getPendingClientEffGroupsForChangeables(changeableSet);
		}
		catch (WTException e)
		{
			logger.error("Error thrown querying for pending effectivity statements during validation: " + e.getMessage());
			throw new WTRuntimeException(e);
		}
		assert(pendingEffs != null);

		// Test that any found pending eff record
		// belongs to the same link as this group.

		Iterator groupIterator = workingGroups.iterator();
		ClientEffGroup clientGroup = null;
		ClientEffGroup compareGroup = null;
		ChangeActivityIfc activity = null;
		String activityString = null;

		while (groupIterator.hasNext())
		{
			clientGroup = (ClientEffGroup)groupIterator.next();
			compareGroup = findPendingGroup(pendingEffs, 
											clientGroup.getChangeableReference(), 
											clientGroup.getEffContextReference(), 
											clientGroup.getEffFormClass());
			// A group edited through the same change record as the pending statement is allowed.
			if (compareGroup == null || areEqual(clientGroup.getLinkReference(), compareGroup.getLinkReference()))
			{
				// No validation errors exist.

				continue;
			}

			assert(compareGroup.getLinkReference() != null);
			assert(ChangeRecordIfc.class.isAssignableFrom(compareGroup.getLinkReference().getReferencedClass()));

			// The pending group's link is read as a change record to name its activity, formatted
			// in the effectivity locale.
			activity = ((ChangeRecordIfc)compareGroup.getLinkReference().getObject()).getChangeActivityIfc();
			activityString = IdentityFactory.getDisplayIdentifier(activity).getLocalizedMessage(EffDateFormatHelper.getLocale());

			addClientGroupErrorToErrorMap(errorList, clientGroup, WTMessage.getLocalizedMessage(RESOURCE, "108", new Object [] { activityString }));
		}
	}

	/**
	 * Fills resultList with one map per EffManagedVersion, oldest first, each holding the version
	 * reference and the current group for the given form and context, or null when none exists.
	 * The same map objects are indexed by reference so the current groups can be set after one
	 * getClientEffGroups call for all versions.
	 */
	private void populateByVersionResultList(List<Map> resultList, Mastered mastered, Class<? extends EffForm> effFormClass,
											WTReference contextReference)
	throws WTException
	{
		assert(resultList != null);
		assert(resultList.isEmpty());
		assert(mastered != null);

		// Get the list of all versions of the object (oldest to newest) and
		// create a map for each that holds the changeable reference and its current group.
		
		List versionedList = getAllEffManagedVersionsInOrder(mastered);
		assert(versionedList != null);

		List changeableList = new ArrayList(versionedList.size());
		Map groupsMap = new HashMap();

		for (int i = 0; i < versionedList.size(); i++)
		{
			assert(versionedList.get(i) != null);

			// Add the changeable reference to the list
			VersionReference ref = VersionReference.newVersionReference((Versioned)versionedList.get(i));
			changeableList.add(ref);

			// Add the map which will store the reference and the client effectivity value
			Map entry = new HashMap();
			entry.put(MAP_ENTRY_KEY_CHANGEABLE_REFERENCE, ref);
			resultList.add(entry);
			
			// Map the new EffGroup Map Entry in to set via the correlating changeable reference
			groupsMap.put(ref, entry);
		}

		// Confirm the maps/lists were constructed correctly.

		assert(resultList.size() == groupsMap.size() && groupsMap.size() == versionedList.size());

		// Get the client groups of all the changeables and set the group
		// of interest on each changeable's map.

		Map clientGroups = EffHelper.service.getClientEffGroups(changeableList);
		assert(clientGroups != null);

		ClientEffGroup clientGroup = null;
		Iterator iterator = changeableList.iterator();
		Map effGroupsMap = null;
		while (iterator.hasNext())
		{
			WTReference changeableRef = (WTReference)iterator.next();
			clientGroup = findClientGroupOfInterest(clientGroups, changeableRef, effFormClass, contextReference);

			if (clientGroup != null)
			{
				// Marks the matched group as existing rather than new.
				clientGroup.setNew(false);
			}
				
			// Set the client group, possibly null, as the
			// PROPOSED_MAP_KEY_CURRENT value.
			
			effGroupsMap = (Map)groupsMap.get(changeableRef);
			assert(effGroupsMap != null);
			effGroupsMap.put(PROPOSED_MAP_KEY_CURRENT, clientGroup);
		}
	}

	/**
	 * The form class must match exactly; a null context matches only groups without one, otherwise
	 * the context references must be equal; the first match wins.
	 */
	private ClientEffGroup findClientGroupOfInterest(Map clientGroups, WTReference ref, Class<? extends EffForm> effFormClass, WTReference contextRef)
	{
		assert(clientGroups != null);
		assert(ref != null);
		assert(effFormClass != null);
		
		ClientEffGroup    clientGroup = null;
		Iterator iterator = null;
		List groups = (List)clientGroups.get(ref);
		if (groups != null)
		{
			iterator = groups.iterator();
			while (iterator.hasNext())
			{
								clientGroup = (ClientEffGroup)iterator.next();
								if (effFormClass.equals(clientGroup.getEffFormClass())) {
									if (contextRef == null) {
										if (clientGroup.getEffContextReference() == null)
											return clientGroup;
									} else {
										if (contextRef.equals(clientGroup.getEffContextReference()))
											return clientGroup;
									}
				
				}
			}
		}

		return null;
	}

	/**
	 * Queries PendingEff rows whose target id is one of the records' ids; query errors are wrapped
	 * in WTRuntimeException. Callers must pass a non-empty list.
	 */
	private QueryResult getPendingEffRecords(List<ChangeRecordIfc> returnList) 
	{
		assert(returnList != null);
		assert(!returnList.isEmpty());

		long [] ids = new long[returnList.size()];
		int index = 0;
		for (Iterator i = returnList.iterator(); i.hasNext();)
		{
            ChangeRecordIfc object = (ChangeRecordIfc)i.next();
            assert(object != null);
            assert(index < ids.length);
			ids[index] = object.getPersistInfo().getObjectIdentifier().getId();
                        index++;
		}

		assert(ids[0] != 0L &&
		       ids[ids.length - 1] != 0L);

        try {
                String attributeName = "targetReference" + 
                                ".key.id";
				QuerySpec query = new QuerySpec(PendingEff.class);
				query.appendWhere(new SearchCondition(PendingEff.class, attributeName, ids), new int[] { 0 });
				return PersistenceHelper.manager.find((StatementSpec)query);
				} catch (QueryException e) {
					throw new WTRuntimeException(e);
					} catch (WTException e) {
							throw new WTRuntimeException(e);
							}
	}

	/**
	 * Formats the range values of the given client groups.  Groups using date
	 * effectivity are left unchanged.
	 * 
	 * @param clientGroups the list of client groups to try and format.
	 */
	private void formatRanges(List<ClientEffGroup> clientGroups)
	{
		// Groups of DateEffForm or a subtype are skipped. Each other range is parsed with the eff
		// range class of its record type, each pair formatted, and the pairs rebuilt into one
		// range string. Any WTException, veto or runtime exception leaves that group's range as it
		// was and is logged at debug level only.
		assert(clientGroups != null);

		ClientEffGroup clientGroup = null;
		Iterator iterator = clientGroups.iterator();
		// One list is reused across groups and cleared for each.
		List rangeList = new ArrayList(clientGroups.size());
		while (iterator.hasNext())
		{
			clientGroup = (ClientEffGroup)iterator.next();

			// Date effectivity ranges are not formatted.

			if (!DateEffForm.class.isAssignableFrom(clientGroup.getEffFormClass()))
			{
				try
				{
					EffState effState = getEffStateForClientGroup(clientGroup);
                	Class effRangeClass = EffHelper.getEffRange(getEffClass(clientGroup));
                	Class rangeClass = EffHelper.getEffRangeType(effRangeClass);
                	List effGroupRList = RangeFormatAssistant.getRangeValues(effRangeClass, clientGroup.getRange());
                	rangeList.clear();
                	Iterator values = effGroupRList.iterator();
                	EffRangeValues theValue = null;
                	while (values.hasNext())
                	{
                		theValue = (EffRangeValues)values.next();
                		rangeList.add(getFormattedRangeValues(theValue, effState));
                	}
                	String effectivityRange = EffGroupAssistant.effRangesToRange(RangeFormatAssistant.convertToEffRanges(EffGroupAssistant.getEffGroupRangeDelegate(effRangeClass), effRangeClass, rangeClass, rangeList));
                	clientGroup.setRange(effectivityRange);
				}
				catch (WTException e)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Error formatting range values: " + e.getMessage());
					}
				}
				catch (WTPropertyVetoException e)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Error formatting range values: " + e.getMessage());
					}
				}
				catch (WTRuntimeException e)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Error formatting range values: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Finds ChangeRecord2 links whose changeable side, roleBObjectRef, has one of the given ids
	 * and whose activity belongs, through IncludedIn2, to a change order in one of
	 * PEND_ORDER_STATES. Each row's id and class name are rebuilt into an ObjectReference; an
	 * empty input returns the immutable EMPTY_SET.
	 */
	private Set<ObjectReference> getPendingChangeRecords(Set<ObjectReference> refSet) 
	throws QueryException, WTException
	{
		assert(refSet != null);

		if (refSet.isEmpty()) return Collections.EMPTY_SET;

		try {
			Set returnSet = new HashSet();
			long [] ids = new long[refSet.size()];

			// Collect the object ids of the changeable references

			Iterator iter = refSet.iterator();
			int idCount = 0;
			while (iter.hasNext()) 
			{
				assert (idCount >= 0 && idCount < ids.length);
				ObjectReference objRef = (ObjectReference)iter.next();
				assert (objRef != null);
				ids[idCount] = objRef.getObjectId().getId();
				idCount++;
			}

			assert (ids[0] != 0 && ids[ids.length - 1] != 0);

			int classOne = 0;
			int classTwo = 1;
			int classThree = 2;
			int classFour = 3;
			int j = 0;
			QuerySpec query = new QuerySpec();
			query.appendClassList(ChangeRecord2.class, false);
			query.appendClassList(ChangeActivity2.class, false);
			query.appendClassList(IncludedIn2.class, false);
			query.appendClassList(ChangeOrder2.class, false);
			query.appendSelect(new ClassAttribute(ChangeRecord2.class,"thePersistInfo.theObjectIdentifier.id"), new int[] { classOne }, false);
			query.appendSelect(new ClassAttribute(ChangeRecord2.class,"thePersistInfo.theObjectIdentifier.classname"), new int[] { classOne }, false);
			query.appendJoin(classOne, "theChangeActivity2", classTwo);
			query.appendJoin(classThree, "theChangeActivity2", classTwo);
			query.appendJoin(classThree, "theChangeOrder2", classFour);
			query.appendWhere (new SearchCondition (new ClassAttribute (ChangeRecord2.class, "roleBObjectRef.key.id"), SearchCondition.IN, new ArrayExpression (ids)), new int[] { classOne });
			query.appendAnd(); query.appendWhere (new SearchCondition (new ClassAttribute (ChangeOrder2.class, "state.state"), SearchCondition.IN, new ArrayExpression (PEND_ORDER_STATES)), new int[] { classFour });
			QueryResult result = PersistenceHelper.manager.find((StatementSpec)query);

			// Execute the query and pull out each Object [] result; always expecting the id and
			// the classname.  Use the values to create an ObjectReference and add the reference
			// to the return set.

			while (result.hasMoreElements())
			{
				Object [] objArray = (Object [])result.nextElement();
				assert (objArray.length == 2);
				assert (objArray[j] instanceof BigDecimal);
				assert (objArray[j + 1] instanceof String);
				// The id arrives as BigDecimal from the raw select; the class name must load
				// through Class.forName or the whole call fails with WTRuntimeException.
				ObjectReference objRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(Class.forName((String)objArray[j + 1]), ((BigDecimal)objArray[j]).longValue()));
				assert (!returnSet.contains(objRef));
				returnSet.add(objRef);	
			}

			assert(returnSet != null);

			return returnSet;
		}
    	catch (ClassNotFoundException e)
  		{
  			logger.error("Class not found exception: " + e.getLocalizedMessage());
  			throw new WTRuntimeException(e);
  		}
	}

	/**
	 * Clears the persistence identity of the given record and returns the same instance, not a
	 * copy.
	 */
	private EffRecord cloneEffRecord(EffRecord pend) throws WTException
	{
		PersistenceHelper.makeNonPersistent(pend);
		return pend;
	}

	/**
	 * Groups the candidates by branch id, then compares how many iterations are being removed with
	 * how many the branch holds in storage; only when the counts match is a version reference for
	 * the whole branch returned. Example: a branch holding iterations 1 to 3 with 2 and 3 being
	 * deleted gives 2 against 3 and is skipped; deleting all three returns the branch.
	 */
	private WTCollection getVersionsBeingRemoved(WTCollection allCandidates) 
	throws WTException {
		// Returns references to the branches for which all iterations
		// are being removed; branches that keep iterations are skipped.
		WTCollection result = new WTHashSet(allCandidates.size(), 2);

		Map versonedInfoMap = new HashMap();
		for (Iterator iter = allCandidates.persistableIterator(); iter
				.hasNext();)
		{
			Iterated ver = (Iterated) iter.next();

			Long branchId = new Long(VersionControlHelper
					.getBranchIdentifier(ver));

			Set oidSet = (Set) versonedInfoMap.get(branchId);
			if (oidSet == null)
			{
				oidSet = new HashSet();
				versonedInfoMap.put(branchId, oidSet);
			}
			oidSet.add(PersistenceHelper.getObjectIdentifier(ver));
		}
		Map set = getIterationIdsByBranchIdMapForBranches(versonedInfoMap
				.keySet());
		for (Iterator iter = versonedInfoMap.entrySet().iterator(); iter
				.hasNext();)
		{
			Map.Entry mapEntry = (Map.Entry) iter.next();
			Long branchId = (Long) mapEntry.getKey();
			Set removalCandidates = (Set) mapEntry.getValue();
			// The branch reference's class is taken from one candidate's class name; if it cannot
			// be loaded the branch is printed and skipped, so its effs stay.
			String classname = ((ObjectIdentifier) removalCandidates.iterator()
					.next()).getClassname();
			Class cls;
			try
			{

				cls = Class.forName(classname);
				Set existingIds = (Set) set.get(branchId);
				if (existingIds != null
						&& existingIds.size() == removalCandidates.size())
				{
					result.add(VersionReference.newVersionReference(VersionForeignKey
							.newVersionForeignKey(cls, branchId.longValue())));
				}

			} catch (ClassNotFoundException e)
			{
				System.err.println("Class not found: " + classname);
			}

		}

		return result;
	}

	/**
	 * Returns, per branch id, the object identifiers of every stored EffManagedVersion iteration
	 * on that branch, read from id, class name and branch id columns. Rows whose class cannot be
	 * loaded are printed and left out, which lowers that branch's count.
	 */
	private Map getIterationIdsByBranchIdMapForBranches(Set branchIds)
			throws WTException
	{
		Map returnValue = new HashMap();
		QuerySpec qs = new QuerySpec();
		int classPosition = qs.appendClassList(EffManagedVersion.class, false);
		qs.appendSelect(new ClassAttribute(EffManagedVersion.class,
				"thePersistInfo.theObjectIdentifier.id"), new int[] { classPosition },
				false);
		qs.appendSelect(new ClassAttribute(EffManagedVersion.class,
				"thePersistInfo.theObjectIdentifier.classname"),
				new int[] { classPosition }, false);

		qs.appendSelect(new ClassAttribute(EffManagedVersion.class,
				"iterationInfo.branchId"),
				new int[] { classPosition }, false);
		long[] array = new long[branchIds.size()];
		int idx = 0;

		for (Iterator iter = branchIds.iterator(); iter.hasNext();)
		{
			array[idx] = ((Long) iter.next()).longValue();
			idx++;
		}
		qs.appendWhere(new SearchCondition(EffManagedVersion.class,
				"iterationInfo.branchId", array),
				new int[] { classPosition });

		QueryResult rs = PersistenceHelper.manager.find(qs);
		while (rs.hasMoreElements())
		{
			Object[] objs = (Object[]) rs.nextElement();
			long id = ((BigDecimal) objs[0]).longValue();
			String classname = (String) objs[1];
			Long branchId = new Long(((BigDecimal) objs[2])
					.longValue());
			Set v = (Set) returnValue.get(branchId);
			if (v == null)
			{
				v = new HashSet(8);
				returnValue.put(branchId, v);
			}
			try
			{
				v.add(ObjectIdentifier.newObjectIdentifier(Class
						.forName(classname), id));
			} catch (ClassNotFoundException e)
			{
				System.err.println("Class not found: " + classname);
			}
		}
		return returnValue;
	}
	
	/**
	 * Deletes records of clazz whose target matches an id of table: Eff subclasses are matched on
	 * the target branch id, other record classes on the target object id. Nothing is removed when
	 * no rows match.
	 */
	private void removeEffectivity(WTCollection table, Class clazz)
	throws WTPropertyVetoException, WTException
	{
		long [] idArray = table.toIdArray();
		ArrayExpression ref = new ArrayExpression(idArray);
		String query;

		// Eff records reference their target by branch id; other
		// records reference it by object id.

		if (Eff.class.isAssignableFrom(clazz))
		{
			query = "targetReference.key.branchId";
		}
		else
		{
			query = "targetReference.key.id";
		}
		QuerySpec queryspec = new QuerySpec();
		int idx = queryspec.addClassList(clazz, true);
		ClassAttribute refattr = new ClassAttribute(clazz, query);
		SearchCondition refcondition = new SearchCondition(refattr, SearchCondition.IN, ref);
		queryspec.appendWhere(refcondition, new int[] { idx });

		WTHashSet set = new WTHashSet();
		PersistenceServerHelper.manager.query(queryspec, set);
		
		if (!set.isEmpty()) {
			PersistenceServerHelper.manager.remove(set);	
		}
	}
}
