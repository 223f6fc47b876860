/*
 * Attaches life cycle templates to objects not yet persisted, derives default next states per
 * transition from configuration, builds a query clause about phase successions, and finds and
 * checks in life cycle templates. A static initializer reads local properties once into two
 * read-only tables: the deterministic transitions, and for each transition the directive sets
 * parsed by the getTransitionDirective methods. getDefaultTransitions consults both tables. The
 * template utilities run as a chain: getAllCheckedOutLifeCycleTemplates queries latest iterations,
 * runUtility filters them into rows of name, id, container and user, and checkinUtility takes such
 * rows and checks each template in.
 */
package wt.lifecycle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.clients.lifecycle.administrator.Util;
import wt.clients.vc.CheckInOutTaskLogic;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.folder.Cabinet;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.ExistsExpression;
import wt.query.FromClause;
import wt.query.KeywordExpression;
import wt.query.NegatedExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * <code>LifeCycleHelper</code> provides life cycle specific convenience services 
 * and control over certain life cycle application values. 
 * 
 */
public class LifeCycleHelper
{

	/** The resource file name **/
	private static final String RESOURCE = "wt.lifecycle.lifecycleResource";
	/** The class name **/
	private static final String CLASSNAME = LifeCycleHelper.class.getName();

	/**
	 * The value defining ALL possible next states as default next states of a transition. 
	 * The value is final static.
	 */
	public static final String ALL = "ALL";

	/**
	 * The value defining the FIRST next state as the default next state of a transition. 
	 * The value is final static.
	 */
	public static final String FIRST = "FIRST";

	/**
	 * The value defining the LAST next state as the default next state of a transition. 
	 * The value is final static.
	 */
	public static final String LAST = "LAST";

	public static final String IGNORE_REVISE_TRANSITION = "IgnoreReviseTransition";
	public static final String APPLY_ACL_TO_NON_LATEST_ITERATION = "ApplyACLToNonLatestIter";
	
	public static final String SKIP_PHASE_WORKFLOW_INITIATION = "SkipPhaseWorkflowInitiation";
	
	public static final String SKIP_LIFECYCLEHISTORY_CREATION = "SkipLifecycleHistoryCreation";

	/**
	 * Property keys starting with this prefix name a transition in their remaining text; their
	 * values hold that transition's default-next-state directives.
	 */
	private static final String INIT_PROPERTY_PREFIX = "wt.lifecycle.transitions.default.";
	/**
	 * Read-only after class load; filled from the comma-separated
	 * wt.lifecycle.transitions.deterministic property.
	 */
	private static Set deterministicTransitions;
	/**
	 * Maps each configured Transition to a read-only set of read-only directive lists, as built by
	 * getTransitionDirectiveSet.
	 */
	private static Map transitionDirectives;

	// "PUBLIC" FIELD
	public static final LifeCycleService service =
			(LifeCycleService) ServiceFactory.getService(LifeCycleService.class);

	/**
	 * When the wt.lifecycle.verbose property is true, the static initializer raises the logger to
	 * DEBUG.
	 */
	private static boolean VERBOSE = false;

	// PRIVATE FIELD
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	/**
	 * Attribute paths used as column names in the template query conditions.
	 */
	private static final String stateInfo = "checkoutInfo.state";
	private static final String masterId = "masterReference.key.id";

	/**
	 * Runs once at class load; any failure, including a malformed default-transition property, is
	 * rethrown as ExceptionInInitializerError, so the class fails to initialize.
	 */
	static
	{
		try
		{
			WTProperties localProperties = WTProperties.getLocalProperties();

			VERBOSE = localProperties.getProperty("wt.lifecycle.verbose", false);

			deterministicTransitions = new HashSet();
			// The value is split on commas without trimming; an unset property yields a single
			// empty token, which the length check skips.
			String[] deterministicTransisionNames = localProperties.getProperty("wt.lifecycle.transitions.deterministic", "").split(",");
			for(int i = 0; i < deterministicTransisionNames.length; i++)
			{
				if(deterministicTransisionNames[i].length() > 0)
					deterministicTransitions.add(Transition.toTransition(deterministicTransisionNames[i]));
			}
			deterministicTransitions = Collections.unmodifiableSet(deterministicTransitions);

			// Parsing errors here carry the offending key=value line and offsets, raised through
			// the catch below.
			transitionDirectives = getTransitionDirectives(localProperties);

			if(VERBOSE && !logger.isDebugEnabled())
				logger.setLevel(Level.DEBUG);
		}
		catch(Throwable t)
		{
			throw new ExceptionInInitializerError(t);
		}
	}

	// Returns true if phase is a final phase
	// "PUBLIC" METHOD
	public static boolean isFinalPhase(PhaseTemplate phase) throws WTException
	{
		return phase.isFinalPhase();
	}

	// "PUBLIC" METHOD
	// Sets the LifeCycleTemplate iteration as value
	// of lifeCycleId for a LifeCycleManaged object
	public static LifeCycleManaged setLifeCycle(LifeCycleManaged lifeCycleItem, LifeCycleTemplate lifeCycle) throws LifeCycleException, WTPropertyVetoException
	{
		// Only a transient object may be given a life cycle; a persisted one fails with message
		// key 127 showing its display identity.
		if(PersistenceHelper.isPersistent(lifeCycleItem))
		{
			Object[] args =
			{ IdentityFactory.getDisplayIdentity(lifeCycleItem) };
			throw new LifeCycleException(RESOURCE, "127", args);
		}
		try
		{
			LifeCycleTemplateReference reference = null;
			// A null template becomes a null reference, which the other overload treats as no
			// template id on the new state.
			if(lifeCycle != null)
				reference = LifeCycleTemplateReference.newLifeCycleTemplateReference(lifeCycle);
			setLifeCycle(lifeCycleItem, reference);

			return lifeCycleItem;
		}
		catch(WTException e)
		{
			throw new LifeCycleException(e);
		}
	}

	// "PUBLIC" METHOD
	public static LifeCycleManaged setLifeCycle(LifeCycleManaged lifeCycleItem, LifeCycleTemplateReference lifeCycleRef) throws WTException, LifeCycleException, WTPropertyVetoException
	{
		if(PersistenceHelper.isPersistent(lifeCycleItem))
		{
			Object[] args =
			{ IdentityFactory.getDisplayIdentity(lifeCycleItem) };
			throw new LifeCycleException(RESOURCE, "127", args);
		}
		try
		{
			LifeCycleState lifeCycle = LifeCycleState.newLifeCycleState();

			if(lifeCycleRef != null)
			{
				LifeCycleTemplate lifecycle = (LifeCycleTemplate) lifeCycleRef.getReadOnlyObject();
				// An older template iteration is swapped for the latest iteration of the same
				// master, except when the item is the object stored under ixb_restore_context_key
				// in the method context; then the given iteration is kept.
				if((!VersionControlHelper.isLatestIteration(lifecycle)) && 				
				  (!lifeCycleItem.equals(MethodContext.getContext().get("ixb_restore_context_key"))))
				{
					lifeCycleRef = LifeCycleTemplateReference.newLifeCycleTemplateReference((LifeCycleTemplate) service.getLatestIteration((LifeCycleTemplateMaster) ((LifeCycleTemplate) lifeCycleRef.getReadOnlyObject()).getMaster()));
				}
				lifeCycle.setLifeCycleId(lifeCycleRef);
			}
			// A fresh LifeCycleState replaces whatever state the item held before.
			lifeCycleItem.setState(lifeCycle);
		}
		catch(WTException e)
		{
			throw new LifeCycleException(e);
		}
		if(logger.isDebugEnabled())
		{
			if(lifeCycleRef == null)
				logger.debug("*** LifeCycleHelper.setLifeCycle(LifeCycleManaged,LifeCycleTemplateReference): Null LifeCycleTemplateReference");
			else
				logger.debug("*** LifeCycleHelper.setLifeCycle(LifeCycleManaged,LifeCycleTemplateReference): LifeCycleTemplate Identity: " + lifeCycleRef.getName());
		}
		return lifeCycleItem;
	}  

	public static boolean isDeterministic(Transition transition)
	{
		return deterministicTransitions.contains(transition);
	}

	/**
	 * Maps every configured transition to the set of states its directives select from the ordered
	 * list; defaultNextStateIndex only names the state in the error raised when a deterministic
	 * transition selects more than one state. Example: states [A, B, C] with value FIRST,LAST give
	 * {A, C}, and message 185 if that transition is deterministic.
	 */
	public static Map getDefaultTransitions(List states, int defaultNextStateIndex) throws LifeCycleException
	{
		Set stateSet = new HashSet(states);
		// A set smaller than the list means some state appears twice, which is rejected with
		// message 184.
		if (stateSet.size() < states.size())
		{
			throw new LifeCycleException(RESOURCE, "184", new Object[]{states});
		}
		ArrayList gStates = null;
		// The helpers need indexed access, so other list types are copied; an ArrayList argument
		// is used directly and is not modified.
		if (states instanceof ArrayList)
		{
			gStates = (ArrayList) states;
		}
		else
		{
			gStates = new ArrayList(states.size());
			gStates.addAll(states);
		}
		// Capacity lets all configured transitions fit under the 0.75 load factor without
		// rehashing; for 3 transitions it is 3 / 0.75 + 2 = 6.
		Map results = new HashMap((int) (transitionDirectives.size() / 0.75) + 2, 0.75f);
		for (Iterator iterator = transitionDirectives.keySet().iterator(); iterator.hasNext();)
		{
			Transition transition = (Transition) iterator.next();
			Set directives = (Set) transitionDirectives.get(transition);
			Set transitions = getDefaultTransitions(stateSet, gStates, defaultNextStateIndex, directives);
			if (transitions.size() > 1 && isDeterministic(transition))
			{
				throw new LifeCycleException(RESOURCE, "185", new Object[]{transition, gStates.get(defaultNextStateIndex), transitions});
			}
			results.put(transition, transitions);
		}
		return results;
	}

	/**
	 * Builds a NOT EXISTS clause that is true when the life cycle template at linkIndex in the
	 * outer query has no phase with a succession whose name differs from Transition.NEXT.
	 */
	static WhereExpression noTransition(FromClause fromClause, int linkIndex) throws QueryException
	{
		QuerySpec subquery = new QuerySpec();
		FromClause fc = subquery.getFromClause();
		try
		{
			// The subquery alias prefix is the character after the outer one, so A becomes B and
			// the subquery's table aliases cannot collide with the outer query's.
			fc.setAliasPrefix(String.valueOf(
				(char) (fromClause.getAliasPrefix().charAt(0) + 1)));
		}
		catch(WTPropertyVetoException e)
		{
			throw new WTRuntimeException(e);
		}
		int l_idx = subquery.appendClassList(PhaseLink.class, false);
		int t_idx = subquery.appendClassList(PhaseTemplate.class, false);
		int s_idx = subquery.appendClassList(PhaseSuccession.class, false);
		subquery.appendSelect(KeywordExpression.COLUMN_WILDCARD,
			new int[]{s_idx},
			false);

		// These paired arrays let the first condition compare the outer query's LifeCycleTemplate
		// with the subquery's PhaseLink, correlating the subquery to each outer row.
		TableExpression[] currentTE = new TableExpression[2];
		String[] currentAlias = new String[2];
		currentTE[0] = fromClause.getTableExpressionAt(linkIndex);
		currentTE[1] = fc.getTableExpressionAt(l_idx);
		currentAlias[0] = fromClause.getAliasAt(linkIndex);
		currentAlias[1] = fc.getAliasAt(l_idx);

		subquery.appendWhere(
			new SearchCondition(LifeCycleTemplate.class, "thePersistInfo.theObjectIdentifier.id",
			PhaseLink.class, "roleAObjectRef.key.id"),
			currentTE, currentAlias);
		subquery.appendAnd();
		// The chain runs template to phase link, link to phase template, and phase template to its
		// successions as role A.
		subquery.appendWhere(
			new SearchCondition(PhaseLink.class, "roleBObjectRef.key.id",
			PhaseTemplate.class, "thePersistInfo.theObjectIdentifier.id"),
			new int[]{l_idx, t_idx});
		subquery.appendAnd();
		subquery.appendWhere(
			new SearchCondition(PhaseTemplate.class, "thePersistInfo.theObjectIdentifier.id",
			PhaseSuccession.class, "roleAObjectRef.key.id"),
			new int[]{t_idx, s_idx});
		subquery.appendAnd();
		// Only successions not named NEXT count, so a template whose phases are linked only by
		// NEXT still satisfies the negated clause.
		subquery.appendWhere(
			new SearchCondition(PhaseSuccession.class, "name",
			"<>",
			Transition.NEXT),
			new int[]{s_idx});

		return new NegatedExpression(new ExistsExpression(subquery));
	}

	/**
	 * Scans every property whose trimmed key starts with the prefix; a transition that is not
	 * selectable is rejected with message 186 quoting the whole key=value line.
	 */
	private static Map getTransitionDirectives(WTProperties properties) throws LifeCycleException
	{
		Map results = new HashMap();
		for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			String tranKey = key.trim();
			if (tranKey.startsWith(INIT_PROPERTY_PREFIX))
			{
				Transition transition = Transition.toTransition(tranKey.substring(INIT_PROPERTY_PREFIX.length()));
				String value = properties.getProperty(tranKey);
				if (!transition.isSelectable())
				{
					throw new LifeCycleException(RESOURCE, "186", new Object[]{tranKey.substring(INIT_PROPERTY_PREFIX.length()), tranKey + "=" + value});
				}
				try
				{
					results.put(transition, getTransitionDirectiveSet(value.trim()));
				}
				catch (LifeCycleException exception)
				{
					// The exception message is searched for in the key=value line so message 187
					// can report start and end offsets; for K=FIRST|BAD with message BAD, start is
					// 8 and end 11.
					String line = tranKey + "=" + value;
					int start = line.indexOf(exception.getMessage());
					throw new LifeCycleException((Exception) exception.getNestedThrowable(), RESOURCE, "187", new Object[]{new Integer(start), new Integer(start + exception.getMessage().length()), line});
				}
			}
		}
		return Collections.unmodifiableMap(results);
	}

	/**
	 * Commas separate alternatives, each parsed into an ordered fallback list; duplicate
	 * alternatives collapse into one set entry, and all alternatives are later merged.
	 */
	private static Set getTransitionDirectiveSet(String directives) throws LifeCycleException
	{
		Set results = new HashSet();
		String[] sets = directives.split(",");
		for(int index = 0; index < sets.length; index++)
		{
			results.add(getTransitionDirectiveList(sets[index]));
		}
		return Collections.unmodifiableSet(results);
	}

	/**
	 * Pipe-separated directives form a fallback chain tried in order; empty entries, as in
	 * FIRST||LAST, are dropped.
	 */
	private static List getTransitionDirectiveList(String directives) throws LifeCycleException
	{
		List results = new LinkedList();
		String[] directiveArray = directives.split("\\|");
		for(int dindex = 0; dindex < directiveArray.length; dindex++)
		{
			Object directive = getTransitionDirective(directiveArray[dindex]);
			if(directive != null)
				results.add(directive);
		}
		return Collections.unmodifiableList(results);
	}

	/**
	 * Turns one token into a State when it is in double quotes, or into FIRST, LAST or ALL matched
	 * case-insensitively and returned in upper case; anything else throws a LifeCycleException
	 * carrying the token.
	 */
	private static Object getTransitionDirective(String directive) throws LifeCycleException
	{
		// Gap in the Array
		if(directive.length() == 0)
			return null;

		// State Object
		if(directive.startsWith("\""))
		{
			try
			{
				String sname = directive.substring(1);
				int quote = sname.indexOf("\"");
				// The first quote after the opening one must be the final character, so an
				// unclosed name or text after the closing quote falls through to the exception at
				// the end.
				if((quote == sname.length() - 1))
					return State.toState(sname.substring(0, sname.length() - 1));
			}
			catch(WTInvalidParameterException e)
			{
				throw new LifeCycleException(e, directive);
			}
		}
		else
		{
			// FIRST, LAST, ALL
			directive = directive.toUpperCase();
			if(directive.equals(FIRST) ||
			    directive.equals(LAST) ||
			    directive.equals(ALL))
			{
				return directive;
			}
		}
		throw new LifeCycleException(directive);
	}

	/**
	 * Unions the selections of all alternatives, so FIRST,LAST over [A, B, C] gives {A, C}.
	 */
	private static Set getDefaultTransitions(Set stateSet, ArrayList states, int defaultNextStateIndex, Set directiveSets)
	{
		Set results = new HashSet();
		for (Iterator iterator = directiveSets.iterator(); iterator.hasNext();)
		{
			List tdsets = (List) iterator.next();
			results.addAll(getDefaultTransitions(stateSet, states, defaultNextStateIndex, tdsets));
		}
		return results;
	}

	/**
	 * Returns the first non-empty selection in list order; "X"|LAST over [A, B, C] yields {C} when
	 * X is not a listed state. If every directive selects nothing, the shared immutable empty set
	 * is returned.
	 */
	private static Set getDefaultTransitions(Set stateSet, ArrayList states, int defaultNextStateIndex, List directives)
	{
		Set results = Collections.EMPTY_SET;
		for (Iterator iterator = directives.iterator(); iterator.hasNext();)
		{
			Object directive = iterator.next();
			results = getDefaultTransitions(stateSet, states, defaultNextStateIndex, directive);
			if (!results.isEmpty())
				break;
		}
		return results;
	}

	/**
	 * A State is chosen only if it is one of the given states; FIRST and LAST pick the ends of the
	 * ordered list, and any other directive, which after parsing can only be ALL, picks every
	 * state. An empty state list selects nothing.
	 */
	private static Set getDefaultTransitions(Set stateSet, ArrayList states, int defaultNextStateIndex, Object directive)
	{
		Set results = new HashSet();
		if (directive instanceof State)
		{
			if (stateSet.contains(directive))
				results.add(directive);
		}
		else if (!states.isEmpty())
		{
			if (directive.equals(FIRST))
				results.add(states.get(0));
			else if (directive.equals(LAST))
				results.add(states.get(states.size() - 1));
			else
				results.addAll(states);
		}
		return results;
	}







	/**
	 * Finds latest template iterations in working or checked-in state; each row is an Object[] of
	 * the template, its master name and its master enabled flag, in select order. An empty name
	 * disables the name filter, while a null name throws.
	 */
	public static Vector<Object[]> getAllCheckedOutLifeCycleTemplates(String lifecycleName)throws QueryException,WTException,WTPropertyVetoException{

        long start_time = System.currentTimeMillis();
        
        if (logger.isDebugEnabled())
            logger.debug("getAllCheckedOutDisabledLifeCycleTemplates : IN...");
        Vector<Object[]> vAllLifecycleTemplate = new Vector<Object[]>();
        
        QuerySpec query_spec = new QuerySpec();
    	query_spec.setAdvancedQueryEnabled(true);
    	
    	int lifeCycleMasterIndex = query_spec.appendClassList(LifeCycleTemplateMaster.class,false);
    	// Only the template is selected as a whole object; the master is joined for its name and
    	// enabled columns.
    	int lifeCycleTemplateIndex = query_spec.appendClassList(LifeCycleTemplate.class,true);
      		
  		ColumnExpression masstername = new ClassAttribute(LifeCycleTemplateMaster.class, "name");
  		masstername.setColumnAlias("Name");
  		query_spec.appendSelect(masstername,new int[] { lifeCycleMasterIndex }, false);
   		
  		
  		ColumnExpression isEnable = new ClassAttribute(LifeCycleTemplateMaster.class, "enabled");
  		isEnable.setColumnAlias("Enable");
  		query_spec.appendSelect(isEnable,new int[] { lifeCycleMasterIndex }, false);
  		
  		
  		
  		query_spec.appendWhere(new SearchCondition(new ClassAttribute(LifeCycleTemplate.class, masterId), "=",
				new ClassAttribute(LifeCycleTemplateMaster.class,"thePersistInfo.theObjectIdentifier.id")),new int[] {lifeCycleTemplateIndex, lifeCycleMasterIndex});
		query_spec.appendAnd();
  		
  		query_spec.appendWhere(new SearchCondition(LifeCycleTemplate.class,"iterationInfo.latest","TRUE"),new int[] { lifeCycleTemplateIndex, -1 });
		query_spec.appendAnd();
		// The parentheses keep the two state alternatives from binding with the surrounding AND
		// conditions.
		query_spec.appendOpenParen();
		query_spec.appendWhere(new SearchCondition(LifeCycleTemplate.class,stateInfo,"=",WorkInProgressState.WORKING),new int[] { lifeCycleTemplateIndex, -1 });
		query_spec.appendOr();
		query_spec.appendWhere(new SearchCondition(LifeCycleTemplate.class,stateInfo,"=",WorkInProgressState.CHECKED_IN),new int[] { lifeCycleTemplateIndex, -1 });
		query_spec.appendCloseParen();
		
		if(!lifecycleName.equals(""))
		{
		query_spec.appendAnd();	
		query_spec.appendWhere(new SearchCondition(LifeCycleTemplateMaster.class,"name","=",lifecycleName),new int []{lifeCycleMasterIndex,-1});
		}
		
		
		QueryResult qr=PersistenceHelper.manager.find(query_spec);
		
		if (logger.isDebugEnabled())
		{
			logger.debug("Lifecycle Query Spec is::"+query_spec);
			logger.debug("Result Size :: "+qr.size());
		}
			   
		 while(qr.hasMoreElements())
		 {
			 vAllLifecycleTemplate.add((Object[]) qr.nextElement());
		 }
		
		
		if (logger.isDebugEnabled())
		{
		logger.debug("getAllCheckedOutDisabledLifeCycleTemplates : OUT...");
		logger.debug("\n Time taken to execute method: "+ (System.currentTimeMillis() - start_time)+" ms");
		}
		return vAllLifecycleTemplate;
      		
	}
    
    
    /**
     * Turns query rows into rows of template name, template id, container as type:name, and a user
     * name, for templates that are working copies, sit in a personal cabinet, or whose cabinet the
     * caller cannot read. Checked-in templates report their creator; working ones report who
     * checked out the original copy and are dropped if no one is found. Failures outside the
     * per-template block are wrapped in WTException.
     */
    public static Vector<Object[]> runUtility(String lifecycleName) throws WTException
	{

		Vector<Object[]> workingVector = new Vector<Object[]>();
		
		try
		{

		
		Vector<Object[]> lifecycleVector = getAllCheckedOutLifeCycleTemplates(lifecycleName);
		
		for (int i = 0; i < lifecycleVector.size(); i++) 
			{
			
			Object[] eachDetail=lifecycleVector.get(i);			
			LifeCycleTemplate finalLifeCycleTemplate=(LifeCycleTemplate) eachDetail[0];			
			Long lifecycleTemplateId =finalLifeCycleTemplate.getPersistInfo().getObjectIdentifier().getId();			
			String template_name = (String) eachDetail[1];			
			// Row positions follow the query's select order: 0 is the template, 1 the master name,
			// 2 the enabled flag as a BigDecimal.
			int objectType=((BigDecimal)eachDetail[2]).intValue();			
			Long Master_Id1 = finalLifeCycleTemplate.getMasterReference().getObjectId().getId();
			
			Boolean working_copy=false;
			boolean isPersonalCabinet=false;
			
			try
			{
				// Templates whose cabinet the caller cannot read are flagged without checking
				// their working-copy status or cabinet type.
				if(AccessControlHelper.manager.hasAccess(finalLifeCycleTemplate.getCabinetReference(),
						AccessPermission.READ))
					{
					isPersonalCabinet= ((Cabinet)finalLifeCycleTemplate.getCabinetReference().getObject()).isPersonalCabinet();					
					if(WorkInProgressHelper.isWorkingCopy(finalLifeCycleTemplate)||isPersonalCabinet)
					{
					if (logger.isDebugEnabled())
						logger.debug(" In If::working_copy::"+working_copy);
					
					working_copy=true;
					}
					}
				else
				{
					if (logger.isDebugEnabled())
						logger.debug(" In else::");
					
					working_copy=true;
				}
				
				if(working_copy)
				{
					
				if (logger.isDebugEnabled())
					{
					logger.debug(" isPersonalCabinet ::"+isPersonalCabinet);
					logger.debug(" LifeCycle Template Name :: "+template_name);
					logger.debug(" LifeCycle Template Id :: "+lifecycleTemplateId);
					logger.debug(" LifeCycle Template Master Id :: "+Master_Id1);
					logger.debug(" working_copy:: "+working_copy);
					}
				String container = finalLifeCycleTemplate.getContainer().getType()+":"+finalLifeCycleTemplate.getContainer().getName();
				
				
				// Checked-in state reports the creator; working state resolves the original copy
				// to find who checked it out.
				if(finalLifeCycleTemplate.getCheckoutInfo().getState() == WorkInProgressState.CHECKED_IN)
					{
					logger.debug(" IN checked in ");
					Object[] contentDetails = { template_name, lifecycleTemplateId,container,finalLifeCycleTemplate.getCreatorName()};
					workingVector.add(contentDetails);
					}
				else if(finalLifeCycleTemplate.getCheckoutInfo().getState() == WorkInProgressState.WORKING)
					{
					logger.debug(" IN Working ");
					LifeCycleTemplate originalTemplate=(LifeCycleTemplate)WorkInProgressHelper.service.originalCopyOf(finalLifeCycleTemplate);
					logger.debug(" Final originalTemplate:: "+originalTemplate);
					WTPrincipal checkoutUser = CheckInOutTaskLogic.getCheckedOutBy(originalTemplate);
					logger.debug(" Final checkoutUser:: "+(checkoutUser != null ? checkoutUser.getName() : null));
					
					// Without a checkout user, the working template adds no row.
					if(checkoutUser!=null)
					{
					Object[] contentDetails = { template_name, lifecycleTemplateId,container ,checkoutUser.getName() };
					workingVector.add(contentDetails);
					}
					
					
					
					}
				
				}
				
			}
			catch(Exception e)
			{
			// templates that cannot be inspected are skipped
			}
			
			
		
			}
		
		}
		catch(Exception e)
		
		{
			throw new WTException(e);
		}

		
	
	
		if(workingVector !=null)
		{
		logger.debug("workingCopies size"+workingVector.size());
		}
	return workingVector;
	} 

	
	/**
	 * Checks in each template named by a row shaped like runUtility's output, reading only element
	 * 1, the template id, to build an object reference string. A working copy goes through the
	 * work-in-progress service; a checked-in template goes through CheckInOutTaskLogic with its
	 * container's user system folder. Failures inside the try are logged and the loop continues,
	 * but a reference that cannot be resolved ends the whole call.
	 */
	public static void checkinUtility(Vector<Object[]> allTemplates) throws WTException
	{

		Workable workingCopy = null;
		LifeCycleTemplate lifecycleTemplate=null;
		
		for (int i = 0; i < allTemplates.size(); i++) 
		{
			
			Object[] eachDetail=allTemplates.get(i);
			
			ReferenceFactory rf = new ReferenceFactory(); 
			WTReference ref = (WTReference)rf.getReference("OR:wt.lifecycle.LifeCycleTemplate:"+eachDetail[1]);
			logger.debug("Template Id to be checkin ::"+eachDetail[1]);
			try
			{
				
				LifeCycleTemplate lifecycle = (LifeCycleTemplate)ref.getObject();
				if(WorkInProgressHelper.isWorkingCopy(lifecycle))
				{
				
					workingCopy = WorkInProgressHelper.service.
							checkin(lifecycle, "checked in by administrator by LifecycleTemplateCheckin Utility");
				
				}
				else if(lifecycle.getCheckoutInfo().getState() == WorkInProgressState.CHECKED_IN)
				{
			
					workingCopy = CheckInOutTaskLogic.checkInObject(lifecycle, Util.getUserSystemFolder(lifecycle.getContainerReference()), 
						"checked in by administrator by LifecycleTemplateCheckin Utility");
				}
				lifecycleTemplate = (LifeCycleTemplate)workingCopy;
				logger.debug(" Checked in life cycle template <" +lifecycleTemplate.getName() + "> in context <"+ lifecycleTemplate.getContainer().getName()+"> ");
			
			}
			catch(Exception e)
			{
			logger.error("Exception in utility",e);
			}
		
		
	
	}
	}
	
	
}
