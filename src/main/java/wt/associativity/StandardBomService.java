/*
 * Links upstream and downstream product structures through equivalence links between iterated
 * objects and consumption links between path occurrences, which are chains of uses occurrences
 * joined by sub paths. Equivalence links are read with hand-built query specs grouped by view
 * context, filtered through navigation criteria holders and reduced to integer status codes.
 * Consumption lookups try persisted paths in the same context first, then persisted paths in sub
 * contexts, and recurse on the part of the path left over. Start-up registers listeners that vet
 * link changes, save unsaved paths, copy links onto other view versions and forward to new
 * iterations, guarded by the static CREATED_EQUIVALENCE_LINK_ID_MAP.
 */
package wt.associativity;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.vecmath.Matrix4d;

import org.apache.log4j.Logger;

import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildRule;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.navigator.relationship.LinkRelationship;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.filter.FilteredStatus;
import wt.identity.DisplayIdentification;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.navigation.cs.CSCollectedFromObj;
import wt.occurrence.OccurrenceException;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.OccurrenceableLink;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceMasterContext;
import wt.occurrence.UsesOccurrence;
import wt.occurrence.UsesOccurrenceForeignKey;
import wt.org.WTPrincipal;
import wt.part.PartPathOccurrence;
import wt.part.PartUsesOccurrence;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.part.WTPart;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartMaster;
import wt.part.WTPartStandardConfigSpec;
import wt.part.WTPartUsageLink;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.KeywordExpression;
import wt.query.NullTableExpression;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.Representable;
import wt.representation.Representation;
import wt.representation.RepresentationHelper;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.IterationIdentifier;
import wt.vc.Mastered;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.vc.config.ConfigSpec;
import wt.vc.config.OwnershipIndependentLatestConfigSpec;
import wt.vc.config.ViewConfigSpec;
import wt.vc.struct.StructHelper;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewException;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;
import wt.viewmarkup.DerivedImage;
import wt.wvs.VisualizationHelperFactory;
import wt.wvs.VisualizationHelperIfc;

/**
 * Apart from the static fields, instances hold no state of their own; every result comes from the
 * arguments, the database and the method context. The listeners that enforce the link rules exist
 * only once performStartupProcess has run on an instance.
 */
public class StandardBomService extends StandardManager implements BomService, Serializable {

	/**
	 * Bundle for localized messages; the keys used here are the numeric strings "7" and "10" to
	 * "18" and VIEW_IN_USE_BY_EQUIVALENCE_LINKS.
	 */
	private static final String RESOURCE = "wt.associativity.associativityResource";

	/**
	 * Shared by all threads and accessed only while synchronized on the set; holds ids of downstreams that are being saved
	 * during propagation so the POST_STORE listener does not propagate them again.
	 */
	public static final HashSet<ObjectIdentifier>  CREATED_EQUIVALENCE_LINK_ID_MAP = new HashSet<ObjectIdentifier>();//To Synchronize Equivalence Links between Master Context and Alternate Iterations in associated BOM groups

	/**
	 * Filled in the static block with -1 and 2. findOutOfDateEquivalence hands it to
	 * findEquivalence so one query yields both the unvalidated linked iterations (-1) and those
	 * that pass the navigation criteria (2), which it then compares.
	 */
	private static final HashSet<Integer> outOfDateProcessTypeSet = new HashSet<Integer>();

	/**
	 * Local properties, read once in the static block.
	 */
	private static WTProperties wtproperties = null;

	/**
	 * Property key read at class load; when the property is absent the flag below keeps its
	 * default of true.
	 */
	private static String update_downstream_default_rep_when_part_has_owner_link_str = "wt.associativity.UpdateDownstreamDefaultRepresentationWhenPartHasOwnerLinkedCadDocument";
	/**
	 * Read by the POST_STORE listener: when true, every copied derived image gets true as the last
	 * copyDerivedImage argument; when false, that argument becomes false for parts that have an
	 * EPMBuildRule link to a CAD document.
	 */
	private static boolean updateDownstreamDefaultRepWhenPartHasOwnerLink = true;

	private static final Logger log;

 static {
	 // Any failure while getting the logger or reading properties becomes an
	 // ExceptionInInitializerError, so the class cannot load half-initialized.
	 try {
		log = LogR.getLogger(StandardBomService.class.getName());
		// process types used to compute out-of-date equivalences
		outOfDateProcessTypeSet.add(new Integer(-1));
		outOfDateProcessTypeSet.add(new Integer(2));
		wtproperties = WTProperties.getLocalProperties();
		// The second argument is the value used when the property is missing.
		updateDownstreamDefaultRepWhenPartHasOwnerLink = wtproperties.getProperty(update_downstream_default_rep_when_part_has_owner_link_str, true);
	 } catch (Exception e) {
		 throw new ExceptionInInitializerError(e);
	 }
 }

	/**
	 * Builds the instance and runs initialize on it before returning it.
	 */
	public static StandardBomService newStandardBomService() throws WTException {
		StandardBomService instance = new StandardBomService();
		instance.initialize();
		return instance;
	}

	/**
	 * The collector helper is driven in a fixed order: holder, collection definition, feature and
	 * parent are set before callCollector, and the result is read only after it. expandResult is
	 * passed straight to retrieveQueryResult.
	 */
	@Override
	public QueryResult getChildrenFromParent(Persistable parent, NCServerHolder ncs, String collector, String featName, boolean expandResult) throws WTException {
		CollectorHelper h = new CollectorHelper();
		h.setNCServerHolder(ncs);
		h.setCollectionDefinitionName(collector);
		h.addToFeatureSet(featName);
		h.setParent(parent);
		h.callCollector();
		QueryResult qr = h.retrieveQueryResult(expandResult);
		return qr;
	}
	
	/**
	 * Same sequence as the single-feature overload, with every name in featSet added to the
	 * helper.
	 */
	@Override
	public QueryResult getChildrenFromParent(Persistable parent, NCServerHolder ncs, String collector, Set<String> featSet, boolean expandResult) throws WTException {
		CollectorHelper h = new CollectorHelper();
		h.setNCServerHolder(ncs);
		h.setCollectionDefinitionName(collector);
		h.addToFeatureSet(featSet);
		h.setParent(parent);
		h.callCollector();
		QueryResult qr = h.retrieveQueryResult(expandResult);
		return qr;
	}

	/**
	 * Uses the WTPART_WHERE_USED collection definition; getAncestors calls it with
	 * bReturnChildContext true and treats each element of the result as a WTPart.
	 */
	public QueryResult getWhereUsedPartsFromPart(WTPart aPart,
			NCServerHolder nch, boolean bReturnChildContext) throws WTException {
		CollectorHelper h = new CollectorHelper();
		h.setNCServerHolder(nch);
		h.setCollectionDefinitionName("WTPART_WHERE_USED");
		h.setParent(aPart);
		h.callCollector();
		return h.retrieveQueryResult(bReturnChildContext);

	}
 
	/**
	 * Uses the WTPART_OCCURENCE collection definition with no feature set.
	 */
	@Override
	public QueryResult getPartsFromPart(WTPart aPart, NCServerHolder nch,
			boolean bReturnChildContext) throws WTException {
		CollectorHelper h = new CollectorHelper();
		h.setNCServerHolder(nch);
		h.setCollectionDefinitionName("WTPART_OCCURENCE");
		h.setParent(aPart);
		h.callCollector();
		return h.retrieveQueryResult(bReturnChildContext);
	}

	/**
	 * Same collector as getPartsFromPart, but the filtered status is set before the call and the
	 * result is the map built by retrieveCollectedDataWithProperChildMap for aPart.
	 */
	@Override
	public Map<CSCollectedFromObj, Persistable> getPartsMapFromPart(
			WTPart aPart, NCServerHolder nch, FilteredStatus status,
			boolean bReturnChildContext) throws WTException {
		CollectorHelper h = new CollectorHelper();
		h.setNCServerHolder(nch);
		h.setCollectionDefinitionName("WTPART_OCCURENCE");
		h.setParent(aPart);
		h.setFilteredStatus(status);
		h.callCollector();
		return h.retrieveCollectedDataWithProperChildMap(aPart,
				bReturnChildContext);
	}
	
	@Override
	public ConsumptionLink createConsumptionLink(PathOccurrence upstream, PathOccurrence downstream) throws WTException {
		if( log.isDebugEnabled() ) {
			PartPathOccurrence ppo = (PartPathOccurrence) downstream;
			log.debug("in createConsumptionLink between:"+WTAssociativityHelper.dumpPathOccurrence(upstream)+" AND "+WTAssociativityHelper.dumpPathOccurrence(ppo));
			log.debug("Upstream IN :"+WTAssociativityHelper.dumpPathOccurrence(upstream));
			log.debug("Downstream IN :"+WTAssociativityHelper.dumpPathOccurrence(downstream));
		}
		// The upstream path is cut back to a node whose parent has a consumable equivalence link
		// whose downstream master appears in the downstream path (isTruncate2 false); the
		// downstream path is cut the other way (isTruncate2 true). No holder is passed, and
		// isDownstream true makes both walks read the uses occurrence of each node directly.
		PathOccurrence upPath = truncatePathToConsumableLink(upstream, null, true, downstream, false, null);
		PathOccurrence downPath = truncatePathToConsumableLink(downstream, null, true, upstream, true, null);

		if( log.isDebugEnabled() ) {
			log.debug("Truncate Upstream :"+WTAssociativityHelper.dumpPathOccurrence(upPath));
			log.debug("Truncate Downstream :"+WTAssociativityHelper.dumpPathOccurrence(downPath));
			log.debug("the path has been truncated to:"+WTAssociativityHelper.dumpPathOccurrence(upPath)+" AND "+WTAssociativityHelper.dumpPathOccurrence(downPath));
		}
		// If either end cannot be truncated, both original paths are used, so the link never pairs
		// a truncated end with an untruncated one.
		if( upPath == null || downPath == null  ) {
			upPath = upstream;
			downPath = downstream;
		}
		// Saving the returned link triggers the PRE_STORE listener registered at start-up, which
		// saves any unsaved end path first.
		return ConsumptionLink.newConsumptionLink(upPath, downPath);
	}
	
	/* (non-Javadoc)
	 * @see wt.associativity.BomService#findAllConsumptionLinkFromDownstream(wt.occurrence.PathOccurrence[], wt.associativity.NCServerHolder)
	 */
	@Override
	public Map<PathOccurrence, List<ConsumptionLink>> findAllConsumptionLinkFromDownstream(PathOccurrence[] downstreams, NCServerHolder holder) throws WTException {
		// isConsumes true: the helper navigates the upstream role of consumption links from each
		// given downstream path. The overloads without a holder pass null to the same helpers.
		return findAllConsumptionFromConsumex(downstreams, true, holder);
	}
	
	@Override
	public WTCollection findAllConsumptionLinkFromDownstream(PathOccurrence downstream, NCServerHolder holder) throws WTException {
		return findAllConsumptionFromConsumex(downstream, true, holder);
	}
	
	@Override
	public WTCollection findAllConsumptionLinkFromDownstream(PathOccurrence downstream) throws WTException {
		return findAllConsumptionFromConsumex(downstream, true, null);
	}
	
	/* (non-Javadoc)
	 * @see wt.associativity.BomService#findAllConsumptionLinkFromDownstream(wt.occurrence.PathOccurrence[])
	 */
	@Override
	public Map<PathOccurrence, List<ConsumptionLink>> findAllConsumptionLinkFromDownstream(PathOccurrence[] downstreams) throws WTException {
		return findAllConsumptionFromConsumex(downstreams, true, null);
	}
	
	/**
	 * isConsumes false: navigation follows the downstream role from each given upstream path.
	 */
	@Override
	public WTCollection findAllConsumptionLinkFromUpstream(PathOccurrence upstream, NCServerHolder holder) throws WTException {
		return findAllConsumptionFromConsumex(upstream, false, holder);
	}

	/* (non-Javadoc)
	 * @see wt.associativity.BomService#findAllConsumptionLinkFromUpstream(wt.occurrence.PathOccurrence[], wt.associativity.NCServerHolder)
	 */
	@Override
	public Map<PathOccurrence, List<ConsumptionLink>> findAllConsumptionLinkFromUpstream(PathOccurrence[] upstreams, NCServerHolder holder) throws WTException {
		return findAllConsumptionFromConsumex(upstreams, false, holder);
	}

	@Override
	public WTCollection findAllConsumptionLinkFromUpstream(PathOccurrence upstream) throws WTException {
		return findAllConsumptionFromConsumex(upstream, false, null);
	}
	
	/* (non-Javadoc)
	 * @see wt.associativity.BomService#findAllConsumptionLinkFromUpstream(wt.occurrence.PathOccurrence[])
	 */
	@Override
	public Map<PathOccurrence, List<ConsumptionLink>> findAllConsumptionLinkFromUpstream(PathOccurrence[] upstreams) throws WTException {
		return findAllConsumptionFromConsumex(upstreams, false, null);
	}

	/**
     * This method filters a QueryResult containing EquivalenceLinks
     * according to specified navigation criteria.
     *
     * @param qrs the QueryResult to be filtered.
     * @param nch contains the navigation criteria used for filtering.
     * @param rootOnly tells this method to return the Iterateds or EquivalenceLinks.
     * @param processType tells this method to return Iterateds of the valid
     * Equivalence Links, or to simply return filtered but unvalidated links.
     * @return a QueryResult containing the filtered Iterateds or EquivalenceLinks.
     **/
    private QueryResult filterEquivalenceLinks(QueryResult qrs[], NCServerHolder nch, boolean rootOnly, int processType, boolean upstream) throws WTException
    {
        // Each non-empty QueryResult becomes a WTArrayList in the same slot; null or empty slots
        // stay null, so slot positions, which stand for view contexts, are kept.
        WTCollection wtc[] = new WTCollection[qrs.length];
        for(int i = 0; i < qrs.length; i++)
            if(qrs[i] != null && qrs[i].size() != 0)
                wtc[i] = new WTArrayList(qrs[i]);

        return filterEquivalenceLinks(wtc, nch, rootOnly, processType, upstream);
    }

    /**
     * Slot order matters: once an end's master is accepted in one slot, later slots skip
     * iterations of that master (except for process type -1), so the first matching view context
     * wins. Example: slot 0 accepts part M.2 and slot 1 holds a link to M.3; M.3 is skipped. The
     * result holds Iterateds when rootOnly is set or processType is 2, otherwise references to
     * links whose end was accepted.
     */
    private QueryResult filterEquivalenceLinks(WTCollection wtc[], NCServerHolder nch, boolean rootOnly, int processType, boolean upstream) throws WTException
    {
        // First pass: inflate each collection so the links can be read as objects.
        for(int i = 0; i < wtc.length; i++)
        {
            // Collections already inflated are left as they are.
            if(wtc[i] == null || wtc[i].size() == 0
               || CollectionsHelper.isInflated(wtc[i]))
                continue;

            WTArrayList retList = new WTArrayList();
            Iterator iter = wtc[i].iterator();
            while (iter.hasNext())
            {
            	try {
	                    // Inflating one reference at a time lets a reference that fails be dropped
	                    // alone instead of failing the whole slot.
	                    WTList list = CollectionsHelper.singletonWTList(iter.next());
	                    list.inflate();
	                    retList.addAll(list);
            	} catch(Exception ce) {
            		// skip references that cannot be inflated
            	}
            }
            // The slot now holds only the references that inflated.
            wtc[i] = retList;
        }

        ObjectVector result = new ObjectVector();
        // Masters accepted so far, shared across slots; this set is what gives earlier slots
        // priority.
        WTCollection processedUpstreams = new WTHashSet();
        for(int i = 0; i < wtc.length; i++)
        {
            if(wtc[i] == null || wtc[i].size() == 0)
                continue;

            WTCollection upstreams = new WTArrayList();
            // Remembers which end came from which link, needed when links rather than Iterateds
            // are returned.
            HashMap linkToIterated = new HashMap();
            for(Iterator iter = wtc[i].persistableIterator(); iter.hasNext();)
            {
            	try
            	{
                    // A link whose end cannot be read is skipped by the catch below.
                    EquivalenceLink el = (EquivalenceLink)iter.next();
                    Iterated obj;
                    // The upstream flag selects which end of the link is validated and returned.
                    if(upstream)
                        obj = el.getUpstream();
                    else
                        obj = el.getDownstream();
                    // masters already processed are skipped, except for process type -1
                    if((processedUpstreams.contains(obj.getMasterReference()) && processType != -1))
                        continue;
                    linkToIterated.put(el, obj);
                    upstreams.add(obj);

            	} catch(Exception e) {
            		// skip links whose ends cannot be resolved
            	}
            }

            WTCollection validUpstreams = new WTArrayList();
            // With no holder, or with process type -1, every collected end counts as valid and no
            // navigation criteria are applied.
            if(nch == null || processType == -1)
                validUpstreams.addAll(upstreams);
            else
            	{
            	// The helper is called only with a non-empty collection; an empty slot falls
            	// through to the empty check below.
            	if (upstreams.size() > 0)
            		validUpstreams =  IteratedNavigationCriteriaHelper.process(upstreams, nch, processType);
            	}
            if(validUpstreams == null || validUpstreams.size() == 0)
                continue;
            // Records each accepted master, or a reference to the object itself when it is not
            // Iterated, so later slots skip it.
            for(Iterator j = validUpstreams.persistableIterator(); j.hasNext();)
            {
                Persistable o = (Persistable)j.next();
                if(o instanceof Iterated)
                    processedUpstreams.add(((Iterated)o).getMasterReference());
                else
                    processedUpstreams.add(ObjectReference.newObjectReference(o));
            }
            // Process type 2 returns Iterateds even when rootOnly is false.
            if(rootOnly || processType == 2)
            {
                for(Iterator iter = validUpstreams.iterator(); iter.hasNext();)
                    result.addElement(iter.next());

            } else
            {
                // Only links whose end survived validation are returned, as references; a HashMap
                // key set gives no fixed order.
                for(Iterator iter = linkToIterated.keySet().iterator(); iter.hasNext();)
                {
                    EquivalenceLink eq = (EquivalenceLink) iter.next();
                    if(validUpstreams.contains((Iterated) linkToIterated.get(eq)))
                        result.addElement(ObjectReference.newObjectReference(eq));
                }

            }
        }

        return new QueryResult(result);
    }
	 
    /**
     * Find all equivalent Iterateds which are valid in a NavigationCritiria.
     * @param ref The ObjectReference whose equivalents are to be found.
     * @param nch The NavigationCriteria describing the system state.
     * @param vrUpstreams The Views to be used for the upstream side of
     * the EquivalenceLink.
     * @param vrDownstreams The Views to be used for the downstream side of
     * the EquivalenceLink.
     * @param rootOnly Tells this method to return the Iterateds or
     * EquivalenceLinks.
	 * @param processTypes the process types to determine which validation should be performed
     * @return A HashMap where the key is an Integer, representing one of the
     * flags declared in IteratedNavigationCriteria, and where the values
     * is the corresponding set of filtered Iterateds or EquivalenceLinks.
     **/
	@Override
	public HashMap<Integer, QueryResult> findEquivalence(
			ObjectReference ref,
			NCServerHolder nch,
			ViewReference[] vrUpstreams,
			ViewReference vrDownstreams[],
			boolean rootOnly,
			HashSet processTypes, boolean upstream)
	throws WTException {

		// The result has one entry per process type in processTypes; an empty map comes back when
		// the lookup yields no per-context rows.
		HashMap<Integer, QueryResult> resultMap = new HashMap<Integer, QueryResult>();

		// The single list of views for the one reference becomes a one-row grid, the form the
		// grouped findEquivalent takes; null or empty lists stay null.
		ViewReference vrUpstreamsArray[][] = null;
		if (vrUpstreams != null && vrUpstreams.length > 0) {
			vrUpstreamsArray = new ViewReference[1][vrUpstreams.length];
			for (int v=0; v<vrUpstreams.length; v++) {
				vrUpstreamsArray[0][v] = vrUpstreams[v];
			}
		}
		ViewReference vrDownstreamsArray[][] = null;
		if (vrDownstreams != null && vrDownstreams.length > 0) {
			vrDownstreamsArray = new ViewReference[1][vrDownstreams.length];
			for (int v=0; v<vrDownstreams.length; v++) {
				vrDownstreamsArray[0][v] = vrDownstreams[v];
			}
		}
		// bReturnClassName false makes each row hold equivalence link references; row 0 belongs to
		// the only reference and holds one QueryResult per view context.
		QueryResult qrs[] = WTAssociativityHelper.service.findEquivalent(new ObjectReference[] {ref},vrUpstreamsArray, vrDownstreamsArray, false, upstream)[0];
		if(qrs == null || qrs.length == 0)
			return resultMap;

		for(Iterator iter = processTypes.iterator(); iter.hasNext();) {
			int processType = ((Integer)iter.next()).intValue();
			// Each process type filters the same per-context results; the end examined is the one
			// opposite the matched side, hence !upstream.
			resultMap.put(processType, filterEquivalenceLinks(qrs, nch, rootOnly, processType, !upstream));
		}

		return resultMap;
	}

	/**
	* Returns filtered equivalent structures grouped by the specified objects.
	* convenience method when performing searches.
	* @param refs The objects whose equivalents are to be found beyond the current config spec(s)
	* @param nch The navigation criteria used to filter the results
	* @param sourceContextInfo  A view reference refVal that are parallel to the references array indicates the grouping context used on the firstParts or roleA of the equivalence links
	* @param otherSideContextInfo A view reference refVal that are parallel to the references array indicates the grouping context used on the equivalents or roleB of the equivalence links
	* @param returnFilteredEquivalentsOnly The returnFilteredEquivalentsOnly input tells the method to return the Iterateds of the valid Equivalence Links,
    * or to simply return filtered but unvalidated links.  This allows a one step process of finding and filtering with some level of performance improvements.
	* @exception WTException Thrown if a problem is encountered executing the query.
	* @see IteratedNavigationCriteria
	* @return A parallel QueryResult array holding the filtered collection of equivalent structures that satisfy the specified filter and the irregardless of config-spec
	*/
	@Override
	public QueryResult[] findAndFilterEquivalent
	(
		ObjectReference[] refs,
		NCServerHolder nch,
		ViewReference[][] sourceContextInfo,
		ViewReference[][] otherSideContextInfo,
		boolean returnFilteredEquivalentsOnly,
		int processType,
		boolean searchPredecessors,
		boolean upstream
		)
	throws WTException
	{
		// Result slots follow refs, and a reference with no equivalent gets an empty QueryResult
		// rather than null. A view-managed reference that finds nothing under its own iteration
		// can be resolved through its predecessors in the same view and variations when
		// searchPredecessors is set.
		HashMap<ObjectReference, QueryResult> filteredEquivalents = new HashMap<ObjectReference, QueryResult>();
		QueryResult[][] unfilteredEquivalentsGroupedByViewReferences = null;
		try
		{
			// Returns, per reference, one QueryResult per view context; these rows feed
			// filterEquivalenceLinks directly.
			unfilteredEquivalentsGroupedByViewReferences = WTAssociativityHelper.service.findEquivalent(refs, sourceContextInfo, otherSideContextInfo, false, upstream);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Indexes into refs of references that found nothing but are view managed; only these are
		// tried again through predecessors.
		ArrayList<Integer> referencesNotResolvedByOriginalContext = new ArrayList<Integer>();

		if (unfilteredEquivalentsGroupedByViewReferences != null)
		{
			for (int i = 0; i < refs.length ; i++)
			{
				try
				{
					QueryResult resultSet = filterEquivalenceLinks(unfilteredEquivalentsGroupedByViewReferences[i], nch, returnFilteredEquivalentsOnly, processType, !upstream);

					// A hit is stored under the reference itself; misses are recorded by index.
					if ( resultSet != null && resultSet.hasMoreElements() )
					{
						filteredEquivalents.put(refs[i], resultSet);
					}
					else if ( ViewManageable.class.isAssignableFrom(refs[i].getReferencedClass()) )
					{
						referencesNotResolvedByOriginalContext.add(Integer.valueOf(i));
					}

				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

			}//for

		}

		// The predecessor search runs only when asked for and when something is left unresolved.
		if ( searchPredecessors && !referencesNotResolvedByOriginalContext.isEmpty() )
		{
			ArrayList<ObjectReference> referencesToResolveOverAPredecessorContext = new ArrayList<ObjectReference>();
			for (Integer referenceToResolveIndex : referencesNotResolvedByOriginalContext)
			{
				referencesToResolveOverAPredecessorContext.add(refs[referenceToResolveIndex.intValue()]);
			}

			QueryResult[] equivContextInfoAP = null;
			try
			{
				// Returns one QueryResult of predecessor references per entry of the list, in the
				// same order.
				equivContextInfoAP = WTAssociativityHelper.getAllPredecessorsInSameViewVariations(referencesToResolveOverAPredecessorContext );
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			WTArrayList referencesFromAllPredecessors = new WTArrayList();
			List<ViewReference[]> sourceContextsToUse = new ArrayList<ViewReference[]>();
			List<ViewReference[]> otherSideContextsToUse = new ArrayList<ViewReference[]>();
			// Flattens all predecessors into one list for a single grouped query, repeating the
			// view contexts of the reference they came from. Example: unresolved refs[3] with
			// predecessors P1 and P2 adds P1 and P2, each paired with row 3 of both context grids.
			for (int i=0; i< referencesToResolveOverAPredecessorContext.size(); i++)
			{
				// Position back in refs, needed to pick that reference's own context row.
				int postMasterToResolveIndex = referencesNotResolvedByOriginalContext.get(i);
				ViewReference[] vrUp = null;
				if (sourceContextInfo != null)
					vrUp = sourceContextInfo[postMasterToResolveIndex];
				ViewReference[] vrDwn = null;
				if (otherSideContextInfo != null)
					vrDwn = otherSideContextInfo[postMasterToResolveIndex];

				// this will fill all other parallel arrays
				if (equivContextInfoAP!= null && equivContextInfoAP.length > 0)
					{
						while (equivContextInfoAP[i].hasMoreElements())
						{
							referencesFromAllPredecessors.add(equivContextInfoAP[i].nextElement());

							sourceContextsToUse.add(vrUp);
							otherSideContextsToUse.add(vrDwn);
						}
					// The predecessor results are read again further down, so they are reset after
					// this pass.
					equivContextInfoAP[i].reset();
					}
			}

			// we have the all the predecessorsReferences - we have a parallel context array - let's check if we can find an equivalent
			QueryResult[][] unfilteredEquivalentsGroupedByViewReferencesForPredecessors= null;
			// No predecessors at all means no second query; those result slots stay empty.
			if (!referencesFromAllPredecessors.isEmpty())
			{
				unfilteredEquivalentsGroupedByViewReferencesForPredecessors = WTAssociativityHelper.service.findEquivalent( (ObjectReference[]) referencesFromAllPredecessors.toArray(new ObjectReference[referencesFromAllPredecessors.size()]),
						sourceContextsToUse.toArray(new ViewReference[sourceContextsToUse.size()][]),
						otherSideContextsToUse.toArray(new ViewReference[otherSideContextsToUse.size()][]),
						false, upstream);
			}
			if (unfilteredEquivalentsGroupedByViewReferencesForPredecessors != null)
			{
				// Predecessor reference to its per-context equivalence rows, so each predecessor
				// can be looked up while walking the predecessors of one reference.
				HashMap<ObjectReference,QueryResult[]> mapOfAllEquivalentsForAllPreds = new HashMap<ObjectReference,QueryResult[]>();
				for (int i=0 ; i < referencesFromAllPredecessors.size(); i++)
				{

					mapOfAllEquivalentsForAllPreds.put((ObjectReference) referencesFromAllPredecessors.get(i),
													   unfilteredEquivalentsGroupedByViewReferencesForPredecessors[i]);
				}

				// referencesToResolveOverAPredecessorContext and equivContextInfoAP both are part of a parallel arrays.
				for (int i=0 ; i < referencesToResolveOverAPredecessorContext.size(); i++)
				{
					// Predecessors are tried in the order returned; the first one whose filtered
					// result is non-empty supplies the equivalents for the original reference.
					QueryResult resultSetContainingAPredecessors = equivContextInfoAP[i];
					if (resultSetContainingAPredecessors.size() == 0)
					{
						continue;
					}
					QueryResult resultSetContainingEquivalentsOfAPredecessors = null;
					// Loops until a filter gives a non-empty result or the predecessors run out.
					while (resultSetContainingEquivalentsOfAPredecessors == null || (resultSetContainingEquivalentsOfAPredecessors != null && resultSetContainingEquivalentsOfAPredecessors.size() == 0))
					{
						ObjectReference ors = null;
						if (resultSetContainingAPredecessors.hasMoreElements())
						{
							ors = (ObjectReference)resultSetContainingAPredecessors.nextElement();
						}
						else
						{
							break;
						}


						QueryResult[] unfilteredEquivalentsGroupedByViewReferencesForAPredecessor = null;
						if (ors != null)
						{
							unfilteredEquivalentsGroupedByViewReferencesForAPredecessor = mapOfAllEquivalentsForAllPreds.get(ors);
						}
						try
						{
							resultSetContainingEquivalentsOfAPredecessors = filterEquivalenceLinks(unfilteredEquivalentsGroupedByViewReferencesForAPredecessor,
																								   nch,
																								   returnFilteredEquivalentsOnly,
																								   processType,
																								   !upstream);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}

					 } // end of while
					 if (resultSetContainingEquivalentsOfAPredecessors != null && resultSetContainingEquivalentsOfAPredecessors.hasMoreElements())
					 {
						// The result is stored under the original reference, not under the
						// predecessor.
						filteredEquivalents.put(refs[referencesNotResolvedByOriginalContext.get(i)], resultSetContainingEquivalentsOfAPredecessors);
					 }
				}

			}
		}
		//conver filteredEquivalence map to array with respective slots
		QueryResult resultSetArray [] = new QueryResult[refs.length];
		// Turns the map into an array parallel to refs, filling gaps with empty results.
		for (int i = 0; i <refs.length; i++){
			QueryResult resultSet = filteredEquivalents.get(refs[i]);
			if (resultSet == null) resultSet = new QueryResult();
			resultSetArray[i] = resultSet;
		}

		return  resultSetArray;
	}

	/*
	 * the out of date is based on comparing all upstream versions in the config spec(s)
	 *    e.g. upstreams A.1 A.2 A.4
	 *         if two links were created linking A.1 -> B AND A.2 -> B
	 *         returned out-of-date will be A.4
	 */
	@Override
	public WTCollection findOutOfDateEquivalence(ObjectReference ref,
												 NCServerHolder nch,
												 ViewReference[] vrUpstreams,
												 ViewReference[] vrDownstreams,
												 boolean upstream
												 ) throws WTException
	{
		// The result holds the process-type 2 entries (iterations valid under the criteria) that
		// are absent from the process-type -1 entries (all iterations already linked); rootOnly
		// true makes both hold Iterateds.
		WTCollection result = new WTArrayList();
		HashMap<Integer, QueryResult> equivalenceInfoMap = findEquivalence(ref, nch, vrUpstreams, vrDownstreams, true, outOfDateProcessTypeSet, upstream);

		if (equivalenceInfoMap == null)
		{
			return result;
		}

		QueryResult filteredEquivalence = null;
		QueryResult outOfDateEquivalence = null;
		if (equivalenceInfoMap.containsKey(-1))
		{
			outOfDateEquivalence = equivalenceInfoMap.get(-1);
		}
		if (equivalenceInfoMap.containsKey(2))
		{
			filteredEquivalence = equivalenceInfoMap.get(2);
		}

		// The comparison runs only when linked iterations exist and the type 2 entry is present;
		// otherwise the fallback below returns the filtered equivalents instead.
		if (outOfDateEquivalence != null && outOfDateEquivalence.hasMoreElements() && (filteredEquivalence != null ) )
		{
			// Membership is checked against the ObjectVector behind the -1 result.
			ObjectVector resVector = (ObjectVector)outOfDateEquivalence.getObjectVectorIfc();
			while (filteredEquivalence.hasMoreElements())
			{
				Object eqEl = filteredEquivalence.nextElement();
				if ( !(resVector.contains(eqEl)) )
				{
					result.add(eqEl);
				}
			}
		}
		else
		{
			// Fallback: one-row grids for this single reference and a filtered search of type 2
			// that may also go through predecessors.
			ViewReference vrUpstreamsArray[][] = null;
			if (vrUpstreams != null && vrUpstreams.length > 0)
			{
				vrUpstreamsArray = new ViewReference[1][vrUpstreams.length];
				for (int v=0; v<vrUpstreams.length; v++)
				{
					vrUpstreamsArray[0][v] = vrUpstreams[v];
				}
			}
			ViewReference vrDownstreamsArray[][] = null;
			if (vrDownstreams != null && vrDownstreams.length > 0)
			{
				vrDownstreamsArray = new ViewReference[1][vrDownstreams.length];
				for (int v=0; v<vrDownstreams.length; v++)
				{
					vrDownstreamsArray[0][v] = vrDownstreams[v];
				}
			}
			// returnFilteredEquivalentsOnly true gives Iterateds, and searchPredecessors true
			// allows the predecessor lookup.
			QueryResult[] qr = findAndFilterEquivalent(new ObjectReference[] {ref}, nch, vrUpstreamsArray, vrDownstreamsArray, true, 2, true, upstream);
			if (qr != null && qr[0] != null)
			{
				result.addAll(qr[0]);
			}
		}


		return result;
	}

	/**
	 * the equivalent in the lowerOrderSubSystem (EQ to the firstPart)
	 */
	@Override
	public QueryResult findDownstreamEquivalent(Iterated part) throws WTException {
		// Navigates equivalence links from part and returns the objects at the downstream role.
		QueryResult qr = PersistenceHelper.manager.navigate(part,
				"downstream", EquivalenceLink.class);
		return qr;
	}

	   
	/**
	 * Runs one query for references that share the same two view contexts. Column 0 is the id of
	 * the matched role (role A when back, role B otherwise); with bReturnClassName false column 1
	 * is the link id, else columns 1 and 2 are the id and class name of the opposite role. Result
	 * slots follow refs. Example: refs with ids 10 and 20 and rows (10, 100) and (10, 101) give
	 * [{link 100, link 101}, {}].
	 */
	private QueryResult[] findEquivalent(ObjectReference[] refs,
			ViewReference vrUpstreams, ViewReference vrDownstreams, boolean bReturnClassName, boolean back) throws WTException {
		// Returns null, not an empty array, when there are no references.
		if( refs == null || refs.length == 0 ) return null;

		// our results
		QueryResult[] result = null;
		try {
			QuerySpec qspec = new QuerySpec();

			// Each reference key is assumed to be an ObjectIdentifier; a different key type fails
			// the cast and the catch below rethrows it as a WTException.
			long[] roleAId = new long[refs.length];
			for (int i = 0; i < refs.length; i++) {
				ObjectIdentifier oid = (ObjectIdentifier) refs[i].getKey();
				roleAId[i] = oid.getId();
			}

			// Only EquivalenceLink rows, without subclasses; the class itself is not selected,
			// only the columns appended below.
			int elIndex = qspec.appendClassList(EquivalenceLink.class, false);
			int elArray[] = new int[1];
			elArray[0] = elIndex;
			qspec.setDescendantsIncluded(false, elIndex);

			// Column 0: the id of the role matched against refs, used to group the rows.
			if (back)
			{
				ClassAttribute ca_roleId = new ClassAttribute(
					EquivalenceLink.class, "roleAObjectRef.key.id");
				qspec.appendSelect(ca_roleId, elArray, false);
			}
			else
			{
				ClassAttribute ca_roleId = new ClassAttribute(
					EquivalenceLink.class, "roleBObjectRef.key.id");
				qspec.appendSelect(ca_roleId, elArray, false);
			}

			// Column 1, and column 2 with class names: either the link id or the opposite role's
			// id and class name.
			if( !bReturnClassName ) {
				ClassAttribute ca2_roleId = new ClassAttribute(
						 EquivalenceLink.class, "thePersistInfo.theObjectIdentifier.id");
				qspec.appendSelect(ca2_roleId, elArray, false);
			}
			else {
				if (!back)
				{
					ClassAttribute ca2_roleId = new ClassAttribute(
							 EquivalenceLink.class, "roleAObjectRef.key.id");
					qspec.appendSelect(ca2_roleId, elArray, false);

					ClassAttribute ca2_roleIdName = new ClassAttribute(
							 EquivalenceLink.class,
							 "roleAObjectRef.key.classname");
					qspec.appendSelect(ca2_roleIdName, elArray, false);
				}
				else
				{
					ClassAttribute ca2_roleId = new ClassAttribute(
							 EquivalenceLink.class, "roleBObjectRef.key.id");
					qspec.appendSelect(ca2_roleId, elArray, false);

					ClassAttribute ca2_roleIdName = new ClassAttribute(
							 EquivalenceLink.class,
							 "roleBObjectRef.key.classname");
					qspec.appendSelect(ca2_roleIdName, elArray, false);
				}

			}

			// The same role as column 0 is matched against the reference ids.
			if (back)
			{
				SearchCondition sc = new SearchCondition(
					new ClassAttribute(EquivalenceLink.class,
									   "roleAObjectRef.key.id"),
					"IN", new ArrayExpression(roleAId));
				qspec.appendWhere(sc, elArray);
			}
			else
			{
				SearchCondition sc = new SearchCondition(
					new ClassAttribute(EquivalenceLink.class,
									   "roleBObjectRef.key.id"),
					"IN", new ArrayExpression(roleAId));
				qspec.appendWhere(sc, elArray);
			}
			// vrUpstreams constrains the context of the matched side: the upstream context when
			// back, the downstream context otherwise.
			if (vrUpstreams != null) {
				qspec.appendAnd();
				if (back)
				{
					SearchCondition sc = new SearchCondition(
						 EquivalenceLink.class, "upstreamContextRef.key.id",
						 "=",
						 ((ObjectIdentifier) vrUpstreams.getKey()).getId());
					qspec.appendWhere(sc, elArray);
				}
				else
				{
					SearchCondition sc = new SearchCondition(
						 EquivalenceLink.class, "downstreamContextRef.key.id",
						 "=",
						 ((ObjectIdentifier) vrUpstreams.getKey()).getId());
					qspec.appendWhere(sc, elArray);
				}
			}

			// vrDownstreams constrains the context of the opposite side.
			if (vrDownstreams != null) {
				qspec.appendAnd();
				if (back)
				{
					SearchCondition sc = new SearchCondition(
						EquivalenceLink.class, "downstreamContextRef.key.id",
						"=",
						((ObjectIdentifier) vrDownstreams.getKey()).getId());
					qspec.appendWhere(sc, elArray);
				}
				else
				{
					SearchCondition sc = new SearchCondition(
						EquivalenceLink.class, "upstreamContextRef.key.id",
						"=",
						((ObjectIdentifier) vrDownstreams.getKey()).getId());
					qspec.appendWhere(sc, elArray);
				}
			}

			QueryResult qr = PersistenceServerHelper.manager.query((StatementSpec) qspec);
			// Groups rows by the value of column 0, one vector of references per matched object.
			Map<Object, ObjectVector> usageMap = new HashMap<>();
			while (qr.hasMoreElements()) {
				Object[] obj = (Object[]) qr.nextElement();

				ObjectVector usageVector = (ObjectVector) usageMap.get(obj[0]);
				if( usageVector == null ) usageVector = new ObjectVector();

				// Class.forName loads the class named in column 2 so the reference points to the
				// right type; a class that cannot be loaded ends in the WTException below.
				if( bReturnClassName ) {
					ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(
							 Class.forName( (String)obj[2] ),
							 ((Number) obj[1]).longValue());
					ObjectReference ref = ObjectReference.newObjectReference(oid);
					usageVector.addElement(ref);
				}
				else
				{
					// Without class names the references point to the links themselves.
					ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(
							 EquivalenceLink.class,((Number) obj[1]).longValue());
					ObjectReference ref = ObjectReference.newObjectReference(oid);
					usageVector.addElement(ref);
				}

				// Putting the vector back is needed for vectors created just above; for existing
				// ones it replaces the entry with itself.
				usageMap.put(obj[0], usageVector);
			}

			ArrayList<QueryResult> qrs = new ArrayList<QueryResult>(refs.length);
			for (int i = 0; i < refs.length; i++) {
				ObjectIdentifier oid = (ObjectIdentifier) refs[i].getKey();

				// The map is read with a BigDecimal built from the id, so matches depend on column
				// 0 coming back as BigDecimal, as getPartUsageLinksFromPartUsesOccurrences also
				// assumes for its columns.
				ObjectVector usageVector = (ObjectVector) usageMap
						.get(new BigDecimal(oid.getId()));

				QueryResult qrs2 = new QueryResult();
				if (usageVector != null) {
					qrs2.append(usageVector);
				}
				qrs.add(qrs2);
			}

			// One QueryResult per reference, empty when no row matched.
			result  = (QueryResult[]) qrs.toArray(new QueryResult[qrs.size()]);

		} catch (Exception ex) {
				ex.printStackTrace();
				throw new WTException(ex);
		}

		return  result;
	}

	/**
	 * Returns the downstream paths consuming the given upstream path.
	 *
     * @param  part the path to match.
     * @return a Collection containing the matching PathOccurrences.
	 * @throws WTException
	 */
	@Override
	public WTCollection findDownstreamFromUpstream(PathOccurrence part) throws WTException {
		// isConsumes false navigates towards the downstream role, returning the downstream paths
		// of links that pass the path check.
		return findConsumexFromConsumex(part, false);
	}

	/**
	 * Single-path form of the array overload: a null root or a root with no match gives an empty
	 * collection, otherwise all matches are copied into a new list.
	 */
	@Override
	public WTCollection findPersistedPath(PathOccurrence root, boolean useSubContext) throws WTException {
		if( log.isDebugEnabled() )
			log.debug("inside findPersistedPath:"+WTAssociativityHelper.dumpPathOccurrence(root));
		try {
			WTArrayList result = new WTArrayList();
			if( root == null ) { return result; }

			Map mapv = findPersistedPath(new PathOccurrence[]{root}, useSubContext);
			if( mapv == null || !mapv.containsKey(root) ) return result;
			Object obj = mapv.get(root);
			if( obj == null ) return result;
			result.addAll((Collection)obj);

			return result;

		} catch (QueryException ex) {
			ex.printStackTrace();
			throw new WTException(ex);
		}
	}

	/**
	 * Maps each non-null root to the persisted paths found for it, or to null. Without
	 * useSubContext a persistent root maps to itself, and an unsaved one is searched by uses id
	 * and context and compared with isEquivalent. With useSubContext every root contributes its
	 * uses id, contexts come from the master contexts found on all sub paths, and matches are
	 * compared with isContained2. One query serves all roots.
	 */
	@Override
	public Map<PathOccurrence, List<PathOccurrence>> findPersistedPath(PathOccurrence[] roots, boolean useSubContext) throws WTException {
		if( log.isDebugEnabled() ) {
			log.debug("findPersistedPath(PathOccurrence[] paths ...): [Start]");
			log.debug("Finding persisted paths for below paths: ");
			for(PathOccurrence o : roots) {
				log.debug(WTAssociativityHelper.dumpPathOccurrence(o));
			}
			log.debug("useSubContext: " + useSubContext);
		}

		Map<PathOccurrence, List<PathOccurrence>> result = new HashMap<>();

		// Null roots are dropped and never appear as keys.
		List<PathOccurrence> rootList = new ArrayList<>();
		for( PathOccurrence o : roots ) {
			if(o != null )
				rootList.add(o);
		}

		if( rootList.isEmpty() ) return result;

		roots = rootList.toArray(new PathOccurrence[rootList.size()]);

		// Ids of uses occurrences and contexts gathered from all roots; the query matches every
		// pairing of the two sets, which is why each row is checked against each root later.
		Set<Long> setUsesOccurrenceId = new HashSet<>();
		// Store all context object identifier of paths
		Set<ObjectIdentifier> setContextId = new HashSet<>();
		try {


			if( !useSubContext ) {
				log.debug("look for a path but in same context");
				for( int i = 0; i < roots.length; i++ ) {
					PathOccurrence root = roots[i];
					// Only unsaved roots need a search in the same context.
					if( !PersistenceHelper.isPersistent(root) ) {
						if( root.getUsesReference().getKey() != null ) {
							setUsesOccurrenceId.add(((UsesOccurrenceForeignKey)root.getUsesReference().getKey()).getUsesId());
							setContextId.add((ObjectIdentifier) root.getContextReference().getKey());
						}
						// Placeholder: null means no persisted path was found yet; a match found
						// below replaces it.
						result.put(root, null);
						continue;
					}
					// A saved root is its own persisted path, with no query needed.
					List<PathOccurrence> paths = new ArrayList<>();
					paths.add(root);
					result.put(root, paths);
				}
			} else {
				log.debug("look for a path but with a different context (sub context)");
				for( int i = 0; i < roots.length; i++ ) {
					PathOccurrence root = roots[i];
					// A root without a uses key adds no id but can still receive matches.
					if( root.getUsesReference().getKey() != null ) {
						setUsesOccurrenceId.add(((UsesOccurrenceForeignKey)root.getUsesReference().getKey()).getUsesId());
					}
				}
				// Master contexts from every level of every root's sub paths; see
				// getSubMasterContext.
				WTCollection coll = getSubMasterContext(roots);
				if( log.isDebugEnabled() ) {
					log.debug("the original path contains "+coll.size()+ " sub context");
				}

				// loop on every sub-context and store their id.
				for( ObjectReference  wtreference : (Iterable<ObjectReference>) coll) {
					setContextId.add((ObjectIdentifier) wtreference.getKey());
				}
			}


			// With nothing to match on, roots keep their placeholders; persistent roots in
			// same-context mode are already mapped.
			if( setUsesOccurrenceId.isEmpty() || setContextId.isEmpty() ) {
				return result; // all set to null
			}

			long[] uosLong = new long[setUsesOccurrenceId.size()];
			Iterator<Long> itId = setUsesOccurrenceId.iterator();
			int iterator = 0;

			while( itId.hasNext() ) {
				uosLong[iterator++] = itId.next().longValue();
			}

			long[] contextLong = new long[setContextId.size()];
			Iterator<ObjectIdentifier> itContextId = setContextId.iterator();
			iterator = 0;

			while( itContextId.hasNext() ) {
				ObjectIdentifier contextIdentifier = itContextId.next();
				contextLong[iterator++] = contextIdentifier.getId();
			}

			// find out the class type
			Class<? extends PathOccurrence> classPath = null;
			// The query class is the class of the first root, so all roots are searched in that
			// one table.
			for(PathOccurrence pathOccurrence : roots) {
				if( pathOccurrence == null )
					continue;
				classPath = pathOccurrence.getClass();
				break;
			}

			if( classPath == null ) {
				return result;
			}

			// For all context ref we look for every same uses occurrence id
			QuerySpec spec = new QuerySpec(classPath);
			// Bind variables for the long IN lists.
			spec.setUseBind(true);

			// Context id within the collected contexts and uses id within the collected uses ids,
			// both on the class at index 0.
			spec.appendWhere(new SearchCondition(PathOccurrence.class,"contextReference.key.id", contextLong,false),new int[]{0});
			spec.appendAnd();
			spec.appendWhere(new SearchCondition(PathOccurrence.class,"usesReference.key.usesId", uosLong,false),new int[]{0});

			if( log.isDebugEnabled() )
				log.debug("performing query to find path with all these context:"+spec);

			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);
			while (qr.hasMoreElements()) {
				PathOccurrence toCompare = (PathOccurrence) qr.nextElement();

				// for every object, Is considered same path?
				for(PathOccurrence o : roots) {
					// The comparison depends on the mode: equivalence of paths in the same
					// context, containment in sub-context mode.
					boolean same = false;
					if( !useSubContext ) {
						same = WTAssociativityHelper.isEquivalent(o, toCompare);
					} else {
						same = WTAssociativityHelper.isContained2(o, toCompare);
					}

					if( same ) {
						if( log.isDebugEnabled() )
							log.debug("found the following path:"+WTAssociativityHelper.dumpPathOccurrence(toCompare));

						// A root can collect several persisted paths; the null placeholder is
						// replaced by a list at its first match.
						List<PathOccurrence> resultPath = result.get(o);
						if( resultPath == null ) {
							resultPath = new ArrayList<>();
							result.put(o, resultPath);
						}

						resultPath.add(toCompare);
					}
				}
			}

		} catch (QueryException ex) {
			log.error("Exception while finding persisted paths", ex);
			throw new WTException(ex);
		} catch (WTPropertyVetoException e) {
			log.error("Exception while finding persisted paths", e);
			throw new WTException(e);
		}

		if( log.isDebugEnabled() ) {
			log.debug("findPersistedPath(PathOccurrence[] paths ...): [End]");
		}
		return result;
	}

	/**
	 * iterateds Upstream linked with the current firstPart2
	 * equivalence Link have only one downstream object associated
	 */
	@Override
	public QueryResult findUpstreamEquivalent(Iterated part) throws WTException {
		// Navigates equivalence links from part to the objects at the upstream role; the last
		// argument true asks for those objects rather than the links.
		QueryResult qr = PersistenceHelper.manager.navigate(part,
				"upstream", EquivalenceLink.class,true);
		return qr;
	}
   	
	/**
	 * Groups references by the pair of view contexts they are searched in, so each distinct pair
	 * costs one query. The grid has one row per reference and as many columns as the longest
	 * context list, at least one. Example: ref0 with upstream views [V1, V2] and downstream [W1]
	 * gives pairs (V1, W1) and (V2, null); ref1 with [V1] and [W1] joins the (V1, W1) group; two
	 * queries fill a 2x2 grid and cell [1][1] stays null.
	 */
	@Override
	public QueryResult[][] findEquivalent(ObjectReference[] refs, 
			ViewReference[][] vrUpstreamsArray,
			ViewReference[][] vrDownstreamsArray, boolean bReturnClassName, boolean back) throws WTException
	{
		if (refs == null) return null;
		//create defaults, if not provided; 
		if (vrUpstreamsArray == null) vrUpstreamsArray =  new ViewReference[refs.length][1];
		// A missing context grid becomes one null view per reference, putting every reference in
		// the (null, null) group.
		if (vrDownstreamsArray == null) vrDownstreamsArray =  new ViewReference[refs.length][1];
		//bail out if parallel arrays are not of consistent size
		if (vrUpstreamsArray.length != refs.length && vrDownstreamsArray.length != refs.length) return null;
   		
		HashMap<ContextViewReferences, ArrayList<ObjectReferenceAndIndexes>> referenceGroupingsHash = new HashMap<ContextViewReferences, ArrayList<ObjectReferenceAndIndexes>>();
		// Width of the result grid: the longest context list seen, at least one.
		int numberOfContexts = 1;
		for (int r=0; r<refs.length; r++) {
			int numberOfUpstreams = 0;
			int numberOfDownstreams = 0;
			if (vrDownstreamsArray[r] != null && vrDownstreamsArray[r].length > 0) {
				numberOfDownstreams = vrDownstreamsArray[r].length;
			}
			if (vrUpstreamsArray[r] != null && vrUpstreamsArray[r].length > 0) {
				numberOfUpstreams = vrUpstreamsArray[r].length;
			
			}
			// A reference uses as many context pairs as its longer list; the shorter list
			// contributes null past its end.
			int numberOfContextsToUse = numberOfUpstreams;
			if (numberOfDownstreams > numberOfUpstreams) {
				numberOfContextsToUse = numberOfDownstreams;
			}
			if (numberOfContextsToUse > numberOfContexts) {
				numberOfContexts = numberOfContextsToUse;
				
			}
			// group refs based on their contexts that are going to be used  
			//this will help us reduce number of queries to Windchill
			if (numberOfContextsToUse == 0) {
				// References without any contexts share the (null, null) group and land in column
				// 0.
				ContextViewReferences refKey = null;
				refKey = new ContextViewReferences(null, null);
				ArrayList<ObjectReferenceAndIndexes> existingEntry = referenceGroupingsHash.get(refKey);
				if (existingEntry == null ) {
					existingEntry = new ArrayList<ObjectReferenceAndIndexes>();
					referenceGroupingsHash.put(refKey,existingEntry);
				}
				existingEntry.add(new ObjectReferenceAndIndexes(refs[r],r,0));
			} else {
				for (int c=0; c<numberOfContextsToUse; c++) {
					ContextViewReferences refKey = null;
					ViewReference upstreamVR = null;
					ViewReference downstreamVR = null;
					if (numberOfDownstreams > c && vrDownstreamsArray[r] != null && vrDownstreamsArray[r][c] != null) {
						downstreamVR = vrDownstreamsArray[r][c];
					}
					if (numberOfUpstreams > c && vrUpstreamsArray[r] != null && vrUpstreamsArray[r][c] != null) {
						upstreamVR = vrUpstreamsArray[r][c];
					}
					
					// Pairs are compared by value through ContextViewReferences.equals and
					// hashCode, so equal view pairs from different references share one query.
					refKey = new ContextViewReferences(upstreamVR,downstreamVR);
					ArrayList<ObjectReferenceAndIndexes> existingEntry = referenceGroupingsHash.get(refKey);
					if (existingEntry == null ) {
						existingEntry = new ArrayList<ObjectReferenceAndIndexes>();
					}
					existingEntry.add(new ObjectReferenceAndIndexes(refs[r],r,c));
					referenceGroupingsHash.put(refKey,existingEntry);
				}//end of for (int c=0; c<numberOfContextsToUse; c++) 
			}
		}//end of for (int r=0; r<refs.length; r++) 
		// Cells that no group fills stay null.
		QueryResult[][] resultSet = new QueryResult[refs.length][numberOfContexts];
		Iterator<ContextViewReferences>  groupingKeys = referenceGroupingsHash.keySet().iterator();
		while (groupingKeys.hasNext()) {
			ContextViewReferences key = groupingKeys.next();
			ArrayList<ObjectReferenceAndIndexes> dVirtuals = referenceGroupingsHash.get(key);
			
			ObjectReference[] findOnObjectSet = new ObjectReference[dVirtuals.size()];
			for (int a=0; a<dVirtuals.size(); a++) {
				findOnObjectSet[a] = dVirtuals.get(a).objectReference;
			}
			// one query per group of references sharing the same view contexts
			QueryResult[] resultSetFromDB = findEquivalent(findOnObjectSet, key.sourceViewReference, key.otherSideViewReference, bReturnClassName, back);
			
			for (int i=0; i< dVirtuals.size(); i++) {
				// Answer i of the group's query goes to the row and column recorded for that
				// reference and context.
				resultSet[dVirtuals.get(i).objectReferenceIndex][dVirtuals.get(i).viewIndex] = resultSetFromDB[i];
			}
		}
		return resultSet;
	}
	
	/**
	 * Hash key for one pair of view contexts; a null side matches only a null side, otherwise both
	 * sides must be equal.
	 */
	private class ContextViewReferences {
		ViewReference sourceViewReference = null;
		ViewReference otherSideViewReference = null;
		
		public ContextViewReferences(ViewReference upstream, ViewReference downstream) {
			sourceViewReference = upstream;
			otherSideViewReference = downstream;
		}
		
		@Override
		public boolean equals(Object obj) {
			if ((((ContextViewReferences)obj).sourceViewReference == null && sourceViewReference != null)||
					(((ContextViewReferences)obj).sourceViewReference != null && sourceViewReference == null) ||
							(((ContextViewReferences)obj).otherSideViewReference == null && otherSideViewReference != null) ||
									(((ContextViewReferences)obj).otherSideViewReference != null && otherSideViewReference == null))
			{
				return false;
			}
			if ( (((ContextViewReferences)obj).sourceViewReference == null && sourceViewReference == null) ||
					((ContextViewReferences)obj).sourceViewReference.equals(sourceViewReference) )
			{
				if ((((ContextViewReferences)obj).otherSideViewReference == null && otherSideViewReference == null) ||
					((ContextViewReferences)obj).otherSideViewReference.equals(otherSideViewReference) ) 
				{
					return true;
				}
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// Builds the hash from the two keys' string forms joined by "-", with empty text for a
			// null side, so equal pairs hash equally.
			String hashCodeStr = "";
			if (sourceViewReference != null) {
				hashCodeStr += sourceViewReference.getKey().toString();
			}
			hashCodeStr += "-";
			if (otherSideViewReference != null) {
				hashCodeStr += otherSideViewReference.getKey().toString();
			}
			return hashCodeStr.hashCode();
		}
	}
	
	/**
	 * Records where a reference's query answer goes in the result grid: its row in refs and the
	 * column of its context pair.
	 */
	private class ObjectReferenceAndIndexes {
		ObjectReference objectReference = null;
		int objectReferenceIndex = 0;
		int viewIndex = 0;
		
		public ObjectReferenceAndIndexes( ObjectReference reference, int oIndex, int vIndex ) {
			objectReference = reference;
			objectReferenceIndex = oIndex;
			viewIndex = vIndex;
		}
		
	}
	
	/**
	 * Returns the upstream paths consumed by the given downstream path.
	 */
	@Override
	public WTCollection findUpstreamFromDownstream(PathOccurrence part) throws WTException {
		// isConsumes true navigates towards the upstream role, returning the upstream paths of
		// links that pass the path check.
		return findConsumexFromConsumex(part, true);
	}


	/**
	 * Keys are component ids of the usage links from part's uses navigation; when two links share
	 * a component id the later one replaces the earlier, and no links gives an empty map.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, WTPartUsageLink> getAssemblyUsages(WTPart part) throws WTException {

		HashMap<String, WTPartUsageLink> hm = new HashMap<String, WTPartUsageLink>();
		QueryResult qr = StructHelper.service.navigateUses(part, false);
		if( qr == null || qr.size() <= 0 ) return hm;

		while (qr.hasMoreElements()) {
			WTPartUsageLink usage = (WTPartUsageLink) qr.nextElement();
			hm.put(usage.getComponentId(), usage);
		}

		return hm;
	}

	@Override
	public WTPart getCommonParent(final List<WTPart> parts, final NCServerHolder ncs) throws WTException {
		// Intersects the ancestor lists of all parts; the first list keeps its order, so the
		// answer is the earliest entry of the first part's ancestors that every other part shares.
		// Example: A with [A, P, R] and B with [B, P, R] leave [P, R] and return P. A single part
		// returns itself; an empty list returns null.
		List<WTPart> commonParents = null;
		for (WTPart part : parts) {
			final List<WTPart> parents = getAncestors(part, ncs);
			if ( commonParents == null )
			{
				commonParents = new ArrayList<WTPart>();
				commonParents.addAll(parents);
			}
			else
			{
				commonParents.retainAll(parents);
			}
			// Stops at the first part that shares nothing with the parts before it.
			if ( commonParents.isEmpty() )
			{
				return null;
			}
		}
		if ( commonParents != null && !commonParents.isEmpty() )
		{
			return commonParents.get(0);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Depth-first list starting with the part itself, then each where-used parent followed by that
	 * parent's own ancestors; a part reached through several parents appears more than once.
	 */
	private List<WTPart> getAncestors(WTPart part, NCServerHolder ncs) throws WTException {

		List<WTPart> ancestors = new ArrayList<WTPart>();
		ancestors.add(part);
		final QueryResult usageResults = getWhereUsedPartsFromPart(part, ncs, true);
		if ( usageResults != null && usageResults.size() != 0)
		{
			final List<WTPart> ancestorUsageParts = new ArrayList<WTPart>();
			while(usageResults.hasMoreElements())
			{
				ancestorUsageParts.add((WTPart)usageResults.nextElement() );
			}
			if ( ancestorUsageParts.isEmpty() )
			{
				return ancestors;
			}
			for (WTPart ancestorUsagePart : ancestorUsageParts) {
				ancestors.addAll(getAncestors(ancestorUsagePart, ncs));
			}

		}
		return ancestors;
	}
	
	/**
	 * @return
	 * 0=UNCONSUMED
	 * 1=PARTIALLY_CONSUMED
	 * 2=CONSUMED 
	 */
	@Override
	public int getDownstreamConsumptionStatus( PathOccurrence downstream, boolean bSkipCCSpecs, NCServerHolder ncs) throws WTException {
		// Passes isUpstream false, so the path's consumption links are found by navigating their
		// downstream role; codes as listed above.
		return getConsumptionStatus(downstream,false, bSkipCCSpecs, ncs);
	}
  	   
	/**
	 * One status per element, in the collection's iteration order, each computed with bSkipCCSpecs
	 * false and its own queries; the elapsed time is logged at debug level.
	 */
	@Override
	public int[] getDownstreamConsumptionStatus( WTCollection firstParts, NCServerHolder ncs) throws WTException {
  		long start = System.currentTimeMillis();
		int[] cstatus = new int[firstParts.size()];
		Iterator iter = firstParts.persistableIterator();
		int k=0;
		while( iter.hasNext() ) {
			cstatus[k]= getDownstreamConsumptionStatus((PathOccurrence) iter.next(), false, ncs);
			k++;
		}

  		long stop = System.currentTimeMillis();
		log.debug("in multiple getConsumptionUpstreamStatus time passed is:"+(stop-start));
		return cstatus;
	}

	/**
	 * Reorders the holders for getEquivalentStatus; back false makes the references match role B
	 * of the links.
	 */
	@Override
	public int[] getUpstreamEquivalentStatus(ObjectReference[] upstreamParts, NCServerHolder ncsDown, NCServerHolder ncsUp) throws WTException {
  			return getEquivalentStatus(upstreamParts, ncsUp, ncsDown, false);
	}

	/**
	 * back true makes the references match role A of the links.
	 */
	@Override
	public int[] getDownstreamEquivalentStatus(ObjectReference[] downstreamParts, NCServerHolder ncsUp, NCServerHolder ncsDown) throws WTException {
  			return getEquivalentStatus(downstreamParts, ncsUp, ncsDown, true);
	}
 
	/**
	 * @return one status per reference:
	 * 0=UPDATED_EQUIVALENT
	 * 1=NO_EQUIVALENT
	 * 2=no equivalent matching the config spec
	 * 3=SAME_EQUIVALENT
	 * 4=SAME_OUT_OF_SYNCH_EQUIVALENT
	 */
	@Override
	public int[] getEquivalentStatus(ObjectReference[] upstreamParts, NCServerHolder ncsUp, NCServerHolder ncsDown, boolean back) throws WTException {
		// Each reference is searched under the views of ncsUp on its own side and ncsDown on the
		// other, then rated by the private overload. A reference rated -1, meaning no linked
		// master, is retried through its predecessors in the same view and variations, in order:
		// an updated equivalent (0) found through a predecessor is reported as 1, and a reference
		// still unresolved ends as 2.
		if( upstreamParts == null || upstreamParts.length == 0 ) return null;

  		// Views from the expansion criteria of ncsDown, copied into every row so each reference is
  		// searched under the same views.
  		ViewReference[] vrDownstreams = WTAssociativityHelper.convertViewsToViewReferences(IteratedNavigationCriteriaHelper.service.getExpansionCriteriaViews(ncsDown));
		if( log.isDebugEnabled() )
			log.debug("inside getEquivalentStatus, verify if have an existing link on that iterated");

		ViewReference vrDownstreamsArray[][] = null;
		if (vrDownstreams != null && vrDownstreams.length > 0) {
			vrDownstreamsArray = new ViewReference[upstreamParts.length][vrDownstreams.length];
			for (int i=0; i<upstreamParts.length; i++) {
				for (int v=0; v<vrDownstreams.length; v++) {
					vrDownstreamsArray[i][v] = vrDownstreams[v];
				}
			}
		}
  		
  		ViewReference[] vrUpstreams = WTAssociativityHelper.convertViewsToViewReferences(IteratedNavigationCriteriaHelper.service.getExpansionCriteriaViews(ncsUp));
		if( log.isDebugEnabled() )
			log.debug("inside getEquivalentStatus, verify if have an existing link on that iterated");
		ViewReference vrUpstreamsArray[][] = null;
		if (vrUpstreams != null && vrUpstreams.length > 0) {
			vrUpstreamsArray = new ViewReference[upstreamParts.length][vrUpstreams.length];
			for (int i=0; i<upstreamParts.length; i++) {
				for (int v=0; v<vrUpstreams.length; v++)
				{
					vrUpstreamsArray[i][v] = vrUpstreams[v];
				}
			}
		}
		
		// One grouped query for all references.
		QueryResult[][] candidateSet = findEquivalent(upstreamParts, vrUpstreamsArray, vrDownstreamsArray, false, back);

		int[] equivalentStatus = new int[candidateSet.length];
		ArrayList<ObjectReference> failedContextsNeedToBeExpanded = new ArrayList<ObjectReference>();
		for (int i = 0; i < candidateSet.length ; i++)
		{
			// -1 is an internal value: every slot holding it is rewritten below, so it never
			// leaves this method.
			equivalentStatus[i] = getEquivalentStatus(upstreamParts[i], candidateSet[i], ncsDown, back);
			if (equivalentStatus[i] == -1)
			{
				failedContextsNeedToBeExpanded.add(upstreamParts[i]);
			}
		}

		if ( failedContextsNeedToBeExpanded.isEmpty() )
		{
			return equivalentStatus;
		}

		// One predecessor result per failed reference, in the order of the list.
		QueryResult[] predecessorsResultSet = WTAssociativityHelper.getAllPredecessorsInSameViewVariations(failedContextsNeedToBeExpanded);
		HashMap<ObjectReference, QueryResult> mapOringalOrSpecialPredecessor = new HashMap<ObjectReference, QueryResult> ();
		if (predecessorsResultSet != null)
		{

			for (int i=0; i<predecessorsResultSet.length ; i++)
			{
				mapOringalOrSpecialPredecessor.put(failedContextsNeedToBeExpanded.get(i), predecessorsResultSet[i]);
			}
		}

		for (int i = 0; i < candidateSet.length ; i++)
		{
			if (equivalentStatus[i] != -1)
			{
				continue;
			}
			else
			{
				QueryResult alternateUpstreamPartsResultSet = mapOringalOrSpecialPredecessor.get(upstreamParts[i]);
				// No predecessors at all: no equivalent matching the criteria (2).
				if ( alternateUpstreamPartsResultSet != null && !alternateUpstreamPartsResultSet.hasMoreElements() )
				{
					equivalentStatus[i] = 2;
				}
				else
				{
					// The failed reference's own context rows, turned into one-row grids for the
					// per-predecessor queries.
					ViewReference[][] vrUpstreamItemPredecessorsArray = null;
					if (vrUpstreamsArray != null && vrUpstreamsArray.length > 0) {
						vrUpstreamItemPredecessorsArray = new ViewReference[1][vrUpstreamsArray[i].length];
						for (int v=0; v<vrUpstreamsArray[i].length; v++)
						{
							vrUpstreamItemPredecessorsArray[0][v] = vrUpstreamsArray[i][v];
						}
					}
					ViewReference[][] vrDownstreamPartsPredecessorsArray = null;
					if (vrDownstreamsArray != null && vrDownstreamsArray.length > 0) {
						vrDownstreamPartsPredecessorsArray = new ViewReference[1][vrDownstreamsArray[i].length];
						for (int v=0; v<vrDownstreamsArray[i].length; v++)
						{
							vrDownstreamPartsPredecessorsArray[0][v] = vrDownstreamsArray[i][v];
						}
					}


					// could happen that original upstream equivalence link doesn't exit, but a special predecessor does
					while (alternateUpstreamPartsResultSet != null && alternateUpstreamPartsResultSet.hasMoreElements() )
					{
						ObjectReference orUpstreamPartPredecessor = (ObjectReference)alternateUpstreamPartsResultSet.nextElement();
						QueryResult[][] orUpstreamPartPredecessorCandidateSetQr =  findEquivalent(new ObjectReference[]{orUpstreamPartPredecessor},
																				 vrUpstreamItemPredecessorsArray, vrDownstreamPartsPredecessorsArray, false, back);
						// A null answer is replaced by an empty grid, so the private overload
						// returns -1 and the next predecessor is tried.
						if (orUpstreamPartPredecessorCandidateSetQr == null)
						{
							orUpstreamPartPredecessorCandidateSetQr = new QueryResult[1][1];
						}
						equivalentStatus[i] = getEquivalentStatus(orUpstreamPartPredecessor, orUpstreamPartPredecessorCandidateSetQr[0], ncsDown, back);
						// An up-to-date link found only on an older iteration is reported as 1
						// rather than 0.
						if (equivalentStatus[i] == 0)
						{
							equivalentStatus[i] = 1;
						}
						// -1 moves on to the next predecessor; any other status ends the search.
						if (equivalentStatus[i] == -1)// this means that the predecessor is out of date in a particular context
						{
							continue;
						}
						else
						{
							break;
						}

					}
					// Predecessors exhausted without a linked master.
					if (equivalentStatus[i] == -1)
					{
						equivalentStatus[i] = 2;
					}
				}
			}
		}
		return equivalentStatus;
	}

	/**
	 * Returns -1 when there is nothing to rate or no link end could be read. Otherwise takes the
	 * ends on the side chosen by back, keeps those valid under ncsDown (type 2) and compares them
	 * with all linked ends: 2 when no master has a valid iteration, 1 when some valid iteration is
	 * unlinked and none equals firstPart, 4 when both, 3 when only firstPart matches, else 0.
	 * Example: linked X.1 with valid X.2 gives 1; linked and valid X.1 gives 0.
	 */
	private int getEquivalentStatus(WTReference firstPart, QueryResult[] candidateSet, NCServerHolder ncsDown, boolean back) throws WTException
	{
		if( candidateSet == null || candidateSet.length == 0 || firstPart == null) return -1;

		// Inflates each context slot one reference at a time so a failing reference is skipped
		// alone.
		WTCollection[] wtc = new WTCollection[candidateSet.length];
		for(int i = 0; i < candidateSet.length; i++)
			if(candidateSet[i] != null && candidateSet[i].size() != 0) {
				wtc[i] = new WTArrayList();
				while(candidateSet[i].hasMoreElements()) {
					try {
						WTList wtlist = CollectionsHelper.singletonWTList(candidateSet[i].nextElement());
						wtlist.inflate();
						wtc[i].addAll(wtlist);
					} catch(Exception ce) {
						// skip references that cannot be inflated
					}
				}
			 }


		// Masters of all linked ends, used only to tell whether anything is linked at all.
		WTCollection allDownStreamMasters = new WTHashSet();
		WTArrayList allDownstreams = new WTArrayList();
		for(int i = 0; i < wtc.length; i++)
		{
			WTCollection validLinks = wtc[i];
			if(validLinks == null || validLinks.size() == 0) {
				continue;
			}

			Iterator iter = validLinks.persistableIterator();
			while (iter.hasNext()) {
				try {
					EquivalenceLink el = (EquivalenceLink) iter.next();
					Iterated linked = null;
					if (back)
						linked = el.getDownstream();
					else
						linked = el.getUpstream();

					// References of every linked end, compared later with the valid ends.
					allDownstreams.add(ObjectReference.newObjectReference(
							linked));
					if (!allDownStreamMasters.contains(linked.getMasterReference()))
						allDownStreamMasters.add(linked.getMasterReference());
				} catch(Exception ce){
					// skip links whose ends cannot be resolved
				 }
			}
		}

		if (allDownStreamMasters.isEmpty())
		{
			return -1;
		}

		// rootOnly true and type 2 give the valid Iterateds; the side flag is !back so the same
		// end as above is examined.
		QueryResult contextResult = filterEquivalenceLinks(wtc, ncsDown, true, 2, !back);
		WTArrayList contextDownstream = new WTArrayList();

		if (contextResult != null) {
			contextDownstream.addAll(contextResult);
		}

		Iterator contextDownstreamIterator = contextDownstream.persistableIterator();
		WTCollection contextDownstreamMasters = new WTHashSet();
		while (contextDownstreamIterator.hasNext()) {
			Iterated iterated = (Iterated) contextDownstreamIterator.next();

			if (!contextDownstreamMasters.contains(iterated.getMasterReference()))
				contextDownstreamMasters.add(iterated.getMasterReference());
		}

		// Something is linked, but no linked master has an iteration valid under ncsDown.
		if (contextDownstreamMasters.isEmpty()) {
			log.debug("DS: None of masters have an iteration that matches config spec ... returning NO_EQUIVALENT");
			return 2;
		}

		boolean othersPresent = false;
		boolean selfPresent = false;
		// othersPresent: a valid iteration that is not itself a linked end; selfPresent: a valid
		// iteration equal to firstPart.
		for (ObjectReference downstreamContext : (Iterable<ObjectReference>) contextDownstream) {
			if (!allDownstreams.contains(downstreamContext)) {
				othersPresent = true;
			}
			if (downstreamContext.equals(firstPart)) {
				selfPresent = true;
			}
		}
		if (othersPresent && !selfPresent) {
		  if( log.isDebugEnabled() )
			  log.debug("DS: Not all config spec itr present on links ... returning NO_EQUIVALENT");
		  return 1;
	 	} else if (othersPresent && selfPresent) {
		  if( log.isDebugEnabled() )
			  log.debug("DS: Not all config spec itr present on links, and with Same... returning SAME_OUT_OF_SYNCH_EQUIVALENT");
		  return 4;
		}else if (selfPresent) {
		  if( log.isDebugEnabled() )
			  log.debug("DS: returning SAME_EQUIVALENT");
		  return 3;
	 	}

		if( log.isDebugEnabled() )
			log.debug("DS: returning UPDATED_EQUIVALENT");
		return 0;
	}

	/**
	 * @return
	 * 0=UNCONSUMED
	 * 1=PARTIALLY_CONSUMED
	 * 2=CONSUMED 
	 */
	@Override
	public int getUpstreamConsumptionStatus(PathOccurrence upstream, boolean bSkipCCSpecs, NCServerHolder ncs)
		throws WTException
	{
		// isUpstream true: links are found by navigating their upstream role.
		return getConsumptionStatus(upstream, true, bSkipCCSpecs, ncs);
	}

	/**
	 * Same as the downstream batch form, with isUpstream true.
	 */
	@Override
	public int[] getUpstreamConsumptionStatus(WTCollection firstParts, NCServerHolder ncs) throws WTException {
  		long start = System.currentTimeMillis();
		int[] cstatus = new int[firstParts.size()];
		Iterator iter = firstParts.persistableIterator();
		int k=0;
		while( iter.hasNext() ) {
			cstatus[k]= getUpstreamConsumptionStatus((PathOccurrence) iter.next(), false, ncs);
			k++;
		}

  		long stop = System.currentTimeMillis();
		log.debug("in multiple getConsumptionUpstreamStatus time passed is:"+(stop-start));
		return cstatus;

	}

   
	/**
	 * Registers seven vetoable listeners on the manager service after the superclass start-up: the
	 * POST_STORE, PRE_STORE, PRE_DELETE, POST_DELETE, PRE_INSERT and PRE_MODIFY persistence events
	 * and the NEW_ITERATION version-control event. Each returns early when the event collection
	 * holds none of the classes it handles.
	 */
	@Override
	protected synchronized void performStartupProcess() throws ManagerException {
		super.performStartupProcess();
		log.debug("Starting BomServices...");

		/**** BUILD NOTE: Post store of an equivalence link listener ****/
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
			// Handles stored equivalence and consumption links in one event: each equivalence link
			// is first copied onto other view versions, then the upstream's representation is
			// copied to the downstream when it has no matching one; consumption links then get
			// their transformation matrices propagated as a batch.
			@Override
			public void notifyVetoableMultiObjectEvent(Object obj) throws WTException, ClassNotFoundException, IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException{
				log.debug("in notifyVetoableMultiObjectEvent for event POST_STORE");
				PersistenceManagerEvent pm = (PersistenceManagerEvent) obj;
				WTCollection coll = (WTCollection) pm.getEventTarget();
				if( (!coll.containsInstance(EquivalenceLink.class) ) && (!coll.containsInstance(ConsumptionLink.class) ) )
					 return;
				Iterator iter = coll.persistableIterator(EquivalenceLink.class, true);
				while( iter.hasNext() ) 
				{
					EquivalenceLink eq = (EquivalenceLink) iter.next();
					
					//BUILD NOTE: Propogate EquivalenceLink to Alternate Iterations in associated BOM group
					try {
						// Saving a copied link fires this listener again; the shared id set makes
						// that nested call return at once.
						propagateEquivalenceLinkToBOMGroup(eq); 
					} catch (WTPropertyVetoException e) {
						throw new WTException(e);	
					}
					
					//to handle VisualizationImage associations
					Iterated parent = eq.getUpstream();
					Iterated child = eq.getDownstream();
					// Both ends must be Representable for a representation copy.
					if(parent instanceof Representable && child instanceof Representable){
						
						VisualizationHelperIfc helper = new VisualizationHelperFactory().getHelper();
						// The upstream representation chosen by the visualization helper; nothing
						// is copied when it returns null.
						Representation image = helper.getRepresentation(parent);
						if(image != null && child instanceof Representable){
							
							QueryResult reps =  RepresentationHelper.service.getRepresentations((Representable)child);
							if(reps != null){
								// add turns true when the downstream already has a matching
								// representation, which stops the copy.
								boolean add = false;
								String imageName = image.getName().trim();
								while(reps.hasMoreElements()){
									Representation rep = (Representation) reps.nextElement();
									// Two derived images match when both carry a derived-from
									// reference with a key and those references are equal; any
									// other pair matches by trimmed name, ignoring case.
									if ((image instanceof DerivedImage) && (rep instanceof DerivedImage)){
										if ((((DerivedImage)image).getDerivedFromReference() != null) && (((DerivedImage)rep).getDerivedFromReference()!= null) && (((DerivedImage)image).getDerivedFromReference().getKey() != null) && (((DerivedImage)rep).getDerivedFromReference().getKey()!= null)){
											if ((((DerivedImage)image).getDerivedFromReference().equals(((DerivedImage)rep).getDerivedFromReference()))){
												//In addition to the representation name, we should also check for equality of DerivedImage. For example:two parts have respective child pdfs within a same EPM document, they should get respective pdf genereated derivedImages in the 3D cad model
												add = true;
												break;
											}
										}
									}else{
                                         if((rep.getName().trim()).equalsIgnoreCase(imageName)){
										add = true;
										break;
									 }
                                     }
										
								}
								// No match found: the image is copied to the downstream.
								if(!add){
									if(updateDownstreamDefaultRepWhenPartHasOwnerLink){
                                    	helper.copyDerivedImage((DerivedImage)image,(Representable)child,false,false,false,null,true);
									}else{
										WTArrayList root = new WTArrayList();
										root.add(child);
										// Navigates from the part to CAD documents through
										// EPMBuildRule links, collecting seed ids and links; a
										// non-empty set for the part means it has such a link.
										WTKeyedMap map = EPMNavigateHelper.navigate(root,new LinkRelationship(WTPart.class, EPMDocument.class, EPMBuildRule.class),new CollectItem[]{CollectItem.SEED_ID, CollectItem.LINK}).getResults(new WTKeyedHashMap());
										if (map != null && map.containsKey(child) && map.get(child) instanceof WTHashSet
												&& !((WTHashSet) map.get(child)).isEmpty()) {
											//the part is owned by an EPM Document
											//hence, we will not re-assign its default representation
											helper.copyDerivedImage((DerivedImage)image,(Representable)child,false,false,false,null,false);
										}else{
											helper.copyDerivedImage((DerivedImage)image,(Representable)child,false,false,false,null,true);
										}	
								 
									}
								}
								
							}		
						}
					}
										
				}
				// Consumption links in the same event, handled as one batch.
				WTCollection consumels = coll.subCollection(ConsumptionLink.class, true);
				if( !consumels.isEmpty() ) {
					Collection links = consumels.persistableCollection();
					// The holders come from the method context under these two keys; when either
					// is missing the list form of propagateTransformationMatrix returns at once.
					MethodContext ctxt = MethodContext.getContext();
					NCServerHolder ucx = (NCServerHolder) ctxt.get("upstream_nc_server_holder");
					NCServerHolder dcx = (NCServerHolder) ctxt.get("downstream_nc_server_holder");
					propagateTransformationMatrix(new ArrayList(links), ucx, dcx);
				}
						
			}
		}
		,PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_STORE));

		/**** BUILD NOTE: Pre store a consumption link listener ****/
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
			// Before a consumption link is stored, each unsaved end path is saved together with
			// its sub paths and the link is pointed at the saved result, so the stored link refers
			// to saved paths.
			@Override
			public void notifyVetoableMultiObjectEvent(Object obj)throws WTException	{
				PersistenceManagerEvent pm = (PersistenceManagerEvent) obj;
				WTCollection coll = (WTCollection) pm.getEventTarget();
				if( (!coll.containsInstance(ConsumptionLink.class) ) ) 
					 return;
				Iterator iter = coll.persistableIterator(ConsumptionLink.class, true);
				while( iter.hasNext() ) 
				{
					ConsumptionLink cl = (ConsumptionLink) iter.next();
					log.debug("in notifyVetoableMultiObjectEvent for event PRE_STORE");
					
					PathOccurrence upo = cl.getUpstream();
					if( !PersistenceHelper.isPersistent(upo) ) {
						try {
							cl.setUpstream(WTAssociativityHelper.savePathOccurrenceRecursively(upo, true));
						} catch (WTPropertyVetoException e) {
							throw new WTException(e);
						}
					}
					PathOccurrence dpo = cl.getDownstream();
					if( !PersistenceHelper.isPersistent(dpo) ) {
						try {
							cl.setDownstream(WTAssociativityHelper.savePathOccurrenceRecursively(dpo, true));
						} catch (WTPropertyVetoException e) {
							throw new WTException(e);
						}
					}
				}
			}
		}
		,PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_STORE));  

		/**** BUILD NOTE: Pre delete an equivalence link listener ****/
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
			// The delegate is chosen by the type of the link's downstream object; any exception it
			// throws stops the delete.
			@Override
			public void notifyVetoableMultiObjectEvent(Object obj) throws WTException{
				PersistenceManagerEvent pm = (PersistenceManagerEvent) obj;
				WTCollection coll = (WTCollection) pm.getEventTarget();
				if( (!coll.containsInstance(EquivalenceLink.class) ) ) 
					 return;
				Iterator iter = coll.persistableIterator(EquivalenceLink.class, true);
				while( iter.hasNext() ) 
				{
					log.debug("in notifyVetoableMultiObjectEvent for event PRE_DELETE");
					EquivalenceLink eq = (EquivalenceLink) iter.next();
					new BomDelegateFactory().getEquivalenceBasicControlDelegate(eq.getDownstream()).canBeDeleted(eq);
				}
			}
		}
		, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_DELETE));

		/**** BUILD NOTE: Post deleted a view link listener ****/
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
			// Rejects removing a view that equivalence links still use as upstream or downstream
			// context, by throwing ViewException from the listener.
			@Override
			public void notifyVetoableMultiObjectEvent(Object obj) throws WTException{
				PersistenceManagerEvent pm = (PersistenceManagerEvent) obj;
				WTCollection coll = (WTCollection) pm.getEventTarget();
				if( (!coll.containsInstance(View.class) ) ) {
					 return;
				}
				for (ViewReference myRef : (Iterable<ViewReference>) coll.subCollection(View.class, true))
				{
					//don't delete view, if equivalence are defined
					View myView = (View)myRef.getObject();

					long[] oids = { myView.getPersistInfo().getObjectIdentifier().getId()};

					// Outer query selects a constant from no table, filtered by EXISTS on the
					// inner query, so it yields a row only if some link uses the view, without
					// reading any link.
					QuerySpec h = new QuerySpec();
					h.setAdvancedQueryEnabled(true);
					h.appendSelect(new ConstantExpression(Boolean.TRUE), false);
					h.setSelect(h.appendFrom(new NullTableExpression()), false);
					// Inner query: any equivalence link whose upstream or downstream context id
					// equals the view id.
					QuerySpec f = new QuerySpec();
					int clidx = f.appendClassList(EquivalenceLink.class,false);
					f.appendSelect(KeywordExpression.NULL,true);
					f.appendWhere(new SearchCondition(EquivalenceLink.class, "upstreamContextRef.key.id", oids), new int[] {clidx});
					f.appendOr();
					f.appendWhere(new SearchCondition(EquivalenceLink.class, "downstreamContextRef.key.id", oids), new int[] {clidx});

					h.appendWhere(new ExistsExpression(f), new int[0]);

					QueryResult qr = PersistenceServerHelper.manager.query(h);
					if( qr.hasMoreElements() ) {
						throw new ViewException(RESOURCE, "VIEW_IN_USE_BY_EQUIVALENCE_LINKS",
								new Object[] {myView.getName()});
					}
				}

			}
		}
		, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_DELETE));

		/**** BUILD NOTE: Pre insert a equivalence link listener ****/
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
			// The delegate for the downstream object's type vets creation; any exception it throws
			// stops the insert.
			@Override
			public void notifyVetoableMultiObjectEvent(Object obj)throws WTException	{
				PersistenceManagerEvent pm = (PersistenceManagerEvent) obj;
				WTCollection coll = (WTCollection) pm.getEventTarget();
				if( (!coll.containsInstance(EquivalenceLink.class) ) ) 
					 return;
				Iterator iter = coll.persistableIterator(EquivalenceLink.class, true);
				while( iter.hasNext() ) 
				{
					log.debug("in notifyVetoableMultiObjectEvent for event PRE_INSERT");
					EquivalenceLink eq = (EquivalenceLink) iter.next();
					
					new BomDelegateFactory().getEquivalenceBasicControlDelegate(eq.getDownstream()).canBeCreated(eq);
				}
			}
		}, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_INSERT));  

		/**** BUILD NOTE: Pre modify Equivalence link listener ****/
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
			// Same as the insert check, but through canBeUpdated.
			@Override
			public void notifyVetoableMultiObjectEvent(Object obj)throws WTException	{
				PersistenceManagerEvent pm = (PersistenceManagerEvent) obj;
				WTCollection coll = (WTCollection) pm.getEventTarget();
				if( (!coll.containsInstance(EquivalenceLink.class) ) ) 
					 return;
				Iterator iter = coll.persistableIterator(EquivalenceLink.class, true);
				while( iter.hasNext() ) 
				{
					log.debug("in notifyVetoableMultiObjectEvent for event PRE_MODIFY");
					EquivalenceLink eq = (EquivalenceLink) iter.next();
					
					new BomDelegateFactory().getEquivalenceBasicControlDelegate(eq.getDownstream()).canBeUpdated(eq);
				}
			}
		}, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_MODIFY));  

	// BUILD NOTE:  B -> NEW_ITERATION of the upstreamPart copy the Equivalence links to downstream parts
	getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){

		// For each new WTPart iteration, finds its predecessor in the same view and variations and
		// asks a delegate to copy equivalence links forward from it, but only when the two count
		// as one branch: a real branch match, a one-off, a working copy, or a new version that
		// repeats the predecessor's first iteration id.
		@Override
		public void notifyVetoableMultiObjectEvent(Object obj) throws WTException{
			VersionControlServiceEvent vce = (VersionControlServiceEvent) obj;
			WTCollection coll = (WTCollection)vce.getEventTarget();
			// Only WTPart objects in the event are handled.
			WTCollection wtparts = coll.subCollection(WTPart.class, true);
			Iterator eventArgColl = wtparts.iterator();
			ArrayList al = new ArrayList(wtparts.size());
			//we have a list of newly created iterations for which we want to find the previous ones.
			while (eventArgColl.hasNext())
			{
				al.add((ObjectReference)eventArgColl.next());
			}
			// One predecessor result per new part, in the order of al.
			QueryResult[] result = WTAssociativityHelper.getAllPredecessorsInSameViewVariations(al);

			if (result != null && result.length != 0 && result[0].hasMoreElements())
			{
				List<Iterated> previousIterationsColl = new ArrayList<Iterated>();

				for (int i=0; i< result.length; i++)
				{
					if (result[i].hasMoreElements())
					{
						// The first predecessor in each result is used; parts with none get null
						// so positions stay aligned.
						previousIterationsColl.add((Iterated)((ObjectReference)result[i].nextElement()).getObject());
					}
					else
					{
						previousIterationsColl.add(null);
					}
				}

				Iterator newObjects = wtparts.persistableIterator();
				Iterator oldObjects = previousIterationsColl.iterator();
				// New parts and predecessors are paired by position, which relies on
				// persistableIterator visiting wtparts in the same order as iterator did when al
				// was built.
				while(newObjects.hasNext() && oldObjects.hasNext()){
					log.debug("in notifyVetoableMultiObjectEvent for event NEW_ITERATION");
					Iterated item = (Iterated) newObjects.next();	//B.last
					Iterated lastPrevious = (Iterated) oldObjects.next();  //B.NEW_ITERATION -1
					
					// A part with no predecessor is skipped.
					if (lastPrevious == null) // no need to proceed further
					{
						continue;
					}

					boolean inSameBranch =  false;
					if( VersionControlHelper.inSameBranch(item, lastPrevious ))
					{
						inSameBranch = true;
					}
					if (!inSameBranch) // add workaround for one offs.
					{
						if (item instanceof OneOffVersioned)
						{
							if (VersionControlHelper.isAOneOff((OneOffVersioned)item))
							{
								inSameBranch =  true;
							}
						}
					}
					// if it's a workingCopy, just link them as you would do for a one off.
					if (!inSameBranch) {
						if( (item instanceof Workable)
							&& WorkInProgressHelper.isWorkingCopy(((Workable)item)))
						{
							inSameBranch = true;
						}
					}

					//possible to have both versions and one off on the same iterated.
					// if item is in the same branch of lastPrevious we known that an iteration is requested
					// else this means that a version is requested.
					if (!inSameBranch)
					{
						if ((item instanceof Versioned )
								&&  (lastPrevious instanceof Versioned ))
						{

							try
							{
								// Version of the predecessor and its first iteration id, compared
								// with the new part's version and iteration id.
								VersionIdentifier itemVid = VersionControlHelper.getVersionIdentifier((Versioned)lastPrevious);

								IterationIdentifier itemIid = VersionControlHelper.firstIterationId(lastPrevious);

								VersionIdentifier vid = VersionControlHelper.getVersionIdentifier((Versioned)item);
								IterationIdentifier iid = VersionControlHelper.getIterationIdentifier(item);

								// Different versions count as one branch only when the new
								// iteration id equals the predecessor's first iteration id.
								if (! itemVid.getValue().equals(vid.getValue()))
								{
									// look also if they have the same iteration
									// this means that the new version is just the full release
									// of a RESTRICTED / REVIEW or PRERELEASE state.
									if (iid.getValue().equals(itemIid.getValue()))
									{
										inSameBranch = true;
									}
								}
							} catch (WTPropertyVetoException e) {
								throw new WTException(e);
							}
						}
					}
					if( inSameBranch )
					{
						// The delegate is chosen by the new part's type; it copies links from
						// lastPrevious to item with null and false for the remaining arguments.
						CopyEquivalenceLinkForwardDelegate del = new BomDelegateFactory().getCopyEquivalenceLinkForwardDelegate(item);
						log.debug("forwarding event to the following delagator:"+del.getClass().getName());
						del.copyEquivalenceLinkForward(lastPrevious, item, null,false, false);
					}
				}
			}
	}
	},VersionControlServiceEvent.generateEventKey(VersionControlServiceEvent.NEW_ITERATION));
	}

	/**
	 * Sets each occurrence's transform so that, relative to orig, it reproduces the absolute
	 * placement of the matching path: local = inverse(abs(orig)) x abs(paths[i]), with identity
	 * for a null orig. Example with pure translations: orig at (1,0,0) and a path at (3,0,0) give
	 * (2,0,0). paths and occurrences are parallel; null occurrences are skipped, unchanged ones
	 * are not saved, and each changed one is saved alone. Failures are printed, not thrown.
	 */
	@Override
	public void propagateTransformationMatrix(LightWeightPath[] paths, UsesOccurrence[] occurrences, LightWeightPath orig) throws WTException{
		try {
			Matrix4d origMatrix = null;
			if( orig == null ) { 
				origMatrix = new Matrix4d();
				origMatrix.setIdentity();
			} else {
				origMatrix = getAbsoluteTransformationMatrix(orig);
			}
			for(int i=0; i<paths.length; i++) {
				// Works on a copy, since invert changes the matrix in place and origMatrix is
				// reused for every path.
				Matrix4d matrix = (Matrix4d) origMatrix.clone();
				
				// occurrences may be null: skip them
				PartUsesOccurrence occurrence = (PartUsesOccurrence) occurrences[i];
				if (occurrence == null) {
					continue;
				}
				Matrix4d otherSide = getAbsoluteTransformationMatrix(paths[i]);
				matrix.invert();
				matrix.mul(otherSide);
				// Equal matrices mean no save.
				if( occurrence.toMatrix4d().equals(matrix) ) continue;
				
				occurrence.setTransform(matrix);
				WTKeyedMap map = new WTKeyedHashMap();
				map.put(occurrence, null);
				// Validation is switched off just for this save; the finally block switches it
				// back on.
				OccurrenceHelper.service.setSkipValidation(true);
				OccurrenceHelper.service.saveUsesOccurrenceAndData(map);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}finally {
			// Validation is switched back on whether or not the loop failed.
			try {
				OccurrenceHelper.service.setSkipValidation(false);
			} catch (WTException e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Sets the downstream uses occurrence so its absolute placement under its parent path equals
     * the upstream's absolute placement: local = inverse(abs(parent of equivalentPart)) x
     * abs(part), each resolved under its own holder. Nothing happens when no downstream occurrence
     * is found or the matrix is already equal; errors are printed.
     */
    @Override
    public void propagateTransformationMatrix(PathOccurrence part, PathOccurrence equivalentPart, 
    																							NCServerHolder upstream_nch, NCServerHolder downstream_nch) throws WTException{
    	try {
      	PartUsesOccurrence downstream = null;
      	// The downstream uses occurrence valid under downstream_nch; without one there is nothing
      	// to set.
      	downstream = (PartUsesOccurrence) WTAssociativityHelper.getUsesOccurrenceFromPartPathOccurrence(equivalentPart, downstream_nch);
      	if( downstream == null ) return;
      	Matrix4d upstreamMatrix = getAbsoluteTransformationMatrix(part, upstream_nch);
      	
      	Matrix4d matrix = null;
		if (equivalentPart == null) {
			matrix = new Matrix4d();
			matrix.setIdentity();
		} else {
			matrix = getAbsoluteTransformationMatrix(equivalentPart.getSubPath(), downstream_nch);
		}
      
      	// Example with pure translations: parent at (5,0,0) and upstream at (7,0,0) give a local
      	// translation of (2,0,0).
      	matrix.invert();
      	matrix.mul(upstreamMatrix);
      	// update equivalent    	
      	if( downstream.toMatrix4d().equals(matrix) ) return;
      	
      	downstream.setTransform(matrix);
      	WTKeyedMap map = new WTKeyedHashMap();
      	map.put(downstream, null);
      	// Validation is skipped only for this save; the finally block turns it back on.
      	OccurrenceHelper.service.setSkipValidation(true);
      	OccurrenceHelper.service.saveUsesOccurrenceAndData(map);
    	} catch(Exception e) {
    		e.printStackTrace();
      	}finally {
      		try {
				OccurrenceHelper.service.setSkipValidation(false);
			} catch (WTException e) {
				e.printStackTrace();
			}
		}
    }


   
	/**
	 * Batch form: the two path lists are parallel, entry i of both coming from the same link, and
	 * the maps hold uses occurrences resolved up front. All changed occurrences are saved in one
	 * call; pairs without a downstream occurrence or with an unchanged matrix are skipped.
	 */
	private void propagateTransformationMatrix(List<PathOccurrence> allConsumedPaths,
			List<PathOccurrence> allConsumerPaths, Map<PathOccurrence, UsesOccurrence> allConsumedULinks,
			Map<PathOccurrence, UsesOccurrence> allConsumerULinks, NCServerHolder upstream_nch,
			NCServerHolder downstream_nch) throws WTException{
		try {
			if( allConsumerULinks != null && !allConsumerULinks.isEmpty() ){
				WTKeyedMap usesOccurrenceMap = new WTKeyedHashMap();
				for( int i = 0 ; i < allConsumedPaths.size(); i++  ) {
					Matrix4d upstreamMatrix = null;
					PathOccurrence upstream = allConsumedPaths.get(i);
					PathOccurrence downstream = allConsumerPaths.get(i);
					PartUsesOccurrence downstreamUses = (PartUsesOccurrence) allConsumerULinks.get(downstream);
					if( downstreamUses == null ) {
						continue;
					}
					// Only the path's own occurrence comes from the map; the rest of its chain is
					// resolved again under the holder.
					upstreamMatrix = getAbsoluteTransformationMatrix(upstream, allConsumedULinks, upstream_nch);
					
			      	Matrix4d matrix = null;
					if (downstream == null) {
						matrix = new Matrix4d();
						matrix.setIdentity();
					} else {
						matrix = getAbsoluteTransformationMatrix(downstream.getSubPath(), allConsumerULinks, downstream_nch);
					}
					
					matrix.invert();
					matrix.mul(upstreamMatrix);
					if( downstreamUses.toMatrix4d().equals(matrix) ) {
						continue;
					}
					
					downstreamUses.setTransform(matrix);
					usesOccurrenceMap.put(downstreamUses, null);
				}
				// The save and the validation switch happen only when something changed.
				if (!usesOccurrenceMap.isEmpty()) {
					OccurrenceHelper.service.setSkipValidation(true);
					OccurrenceHelper.service.saveUsesOccurrenceAndData(usesOccurrenceMap);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				OccurrenceHelper.service.setSkipValidation(false);
			} catch (WTException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Returns without doing anything when either end, either uses reference or either holder is
     * missing.
     */
    @Override
    public void propagateTransformationMatrix(ConsumptionLink link, NCServerHolder upstream_nch, NCServerHolder downstream_nch) throws WTException {
    	if( link.getUpstream() == null || link.getDownstream() == null ||
    			link.getUpstream().getUsesReference() == null || link.getDownstream().getUsesReference() == null ||
    			upstream_nch == null || downstream_nch == null)
    		return;
    	
    	propagateTransformationMatrix(link.getUpstream(), link.getDownstream(),upstream_nch,downstream_nch);
    	
    }

    /**
     * Collects every sub path of both ends so their uses occurrences are resolved in two batch
     * calls instead of one per node. Links with a missing end or uses reference are left out,
     * which keeps the two path lists parallel.
     */
    @Override
	public void propagateTransformationMatrix(List<ConsumptionLink> links, NCServerHolder upstream_nch, NCServerHolder downstream_nch) throws WTException {
    	// Without both holders nothing is propagated; the POST_STORE listener reaches this case
    	// when the method context lacks them.
    	if( links == null || links.isEmpty() || upstream_nch == null || downstream_nch == null ) return;
    	Set<PathOccurrence> allConsumedSubPaths = new HashSet<PathOccurrence>(links.size());
    	Set<PathOccurrence> allConsumerSubPaths = new HashSet<PathOccurrence>(links.size());
    	
    	List<PathOccurrence> allConsumedPaths = new ArrayList<PathOccurrence>(links.size());
    	List<PathOccurrence> allConsumerPaths = new ArrayList<PathOccurrence>(links.size());

    	for( ConsumptionLink link : links ) {
    		if( link.getUpstream() == null || link.getDownstream() == null ||
    				link.getUpstream().getUsesReference() == null || link.getDownstream().getUsesReference() == null )
    			continue;
    		PathOccurrence pConsumed = link.getUpstream();
    		PathOccurrence pConsumer = link.getDownstream();
    		allConsumedPaths.add(pConsumed);
    		allConsumerPaths.add(pConsumer);
    		allConsumedSubPaths.addAll(WTAssociativityHelper.getAllSubPaths(pConsumed));
    		allConsumerSubPaths.addAll(WTAssociativityHelper.getAllSubPaths(pConsumer));
    	}
    	
    	Map<PathOccurrence, UsesOccurrence> upstreamPathUsesOccurrenceMap = 
    			WTAssociativityHelper.getUsesOccurrenceFromPartPathOccurrence(new ArrayList(allConsumedSubPaths), upstream_nch);
    	Map<PathOccurrence, UsesOccurrence> downstreamPathUsesOccurrenceMap = 
    			WTAssociativityHelper.getUsesOccurrenceFromPartPathOccurrence(new ArrayList(allConsumerSubPaths), downstream_nch);
    	
    	propagateTransformationMatrix(allConsumedPaths, allConsumerPaths, upstreamPathUsesOccurrenceMap,
    			downstreamPathUsesOccurrenceMap, upstream_nch, downstream_nch);
    }
    
/**
 * Splits a usage link in two links.
 *
 * @param supplyQuantity quantity kept on the given link
 * @param link the usage link to split
 * @param alteredUses uses occurrences kept on the given link
 * @return the new usage link
 * @throws WTException
 */
	@Override
	public WTPartUsageLink splitUsageLink(double supplyQuantity, WTPartUsageLink link, WTArrayList alteredUses) throws WTException{
		// Moves part of a usage link's quantity to a new link between the same two objects, in one
		// transaction. Checks run in order: link present (14), part checked out (10), every
		// altered occurrence on this link (15), something to move (11), less than the whole
		// quantity (12), whole numbers for EA (13). With altered occurrences their count replaces
		// supplyQuantity. Example: 5 EA with supply 2: the new link gets 3 and the first three
		// occurrences, the original keeps 2.
		Transaction tx = null;
		WTPartUsageLink newLink = null;
		WTKeyedMap linkToSave = new WTKeyedHashMap();
		int alteredUsesSize = 0;
		
		try{
			tx = new Transaction();
			tx.start();
			if(link==null)
				throw new WTException(RESOURCE, "14", null);
			
			// The master on the uses side and the part on the usedBy side; the new link joins the
			// same two objects.
			WTPartMaster master = (WTPartMaster) link.getUses();
			WTPart child = (WTPart) link.getUsedBy();
			 
			Object[] objs = new Object[] { child.getName() };
			// The part on the usedBy side must be checked out, otherwise error 10.
			if (!WorkInProgressHelper.isCheckedOut(child))
				throw new WTException(RESOURCE, "10", objs);
			
			double oldQty = link.getQuantity().getAmount();
			QuantityUnit unit = link.getQuantity().getUnit();
			
			if(alteredUses!=null && !alteredUses.isEmpty())
			{
				alteredUsesSize = alteredUses.size();
				try{
					for(int i=0; i<alteredUses.size(); i++)
					{
						// An occurrence belongs to this link when the text of its link reference
						// equals the text of the link; any failure while checking is also reported
						// as error 15.
						boolean isSameLink  = ((PartUsesOccurrence) ((ObjectReference) alteredUses.get(i)).getObject()).getLinkReference().toString().equals(link.toString());

						if(isSameLink==false)
							throw new WTException(RESOURCE, "15", null);
					}
				}catch(Exception e){
					throw new WTException(RESOURCE, "15", null);
				}
			}
			
			// Nothing to move: neither a positive quantity nor any altered occurrence.
			if(supplyQuantity<=0 && alteredUsesSize==0)
				throw new WTException(RESOURCE, "11", null);
			
			// Moving the whole quantity or more is refused, for the count of altered occurrences
			// as well. Example: quantity 3 with three altered occurrences fails.
			if(supplyQuantity>=oldQty || alteredUsesSize >= oldQty)
				throw new WTException(RESOURCE, "12", null);
			
			// For EA units supplyQuantity must be a whole number; see hasDecimalPart.
			if(unit.equals(QuantityUnit.EA) && hasDecimalPart(supplyQuantity))
				throw new WTException(RESOURCE, "13", null);
			
			// The new link takes the remainder; the original keeps the moved amount's complement,
			// set below.
			newLink = WTPartUsageLink.newWTPartUsageLink(child, master);
			if (alteredUsesSize > 0){
				newLink.setQuantity(Quantity.newQuantity(oldQty - alteredUsesSize, unit));	//new link qty
				// From here on supplyQuantity is the number of altered occurrences, so the
				// original link ends with that quantity.
				supplyQuantity = alteredUsesSize;
			}
			else{
				newLink.setQuantity(Quantity.newQuantity(oldQty - supplyQuantity, unit));	//new link qty
			}
			PersistenceHelper.manager.save(newLink);

			// Occurrences are moved only for EA units.
			if(unit.equals(QuantityUnit.EA)){
				QueryResult qrOcc = OccurrenceHelper.service.getUsesOccurrences(link);
				
				int j = 0;
				
				// j counts how many occurrences still have to move to the new link.
				if (alteredUsesSize > 0)
					j = (int) (oldQty-alteredUsesSize);
				else
					j = (int) (oldQty-supplyQuantity);
				
				if(qrOcc.size()!=0 ){
					while(qrOcc.hasMoreElements()) {
						PartUsesOccurrence occ = (PartUsesOccurrence) qrOcc.nextElement();
							
						// With altered occurrences, every occurrence not in the list moves and j
						// is not decremented, so the loop visits them all; without them,
						// occurrences move in result order until j reaches zero.
						if(alteredUsesSize>0){
							if(!alteredUses.contains(occ)){
								occ.setLink(newLink);
								linkToSave.put(occ, null);
							}
						}
						else{
							occ.setLink(newLink);
							linkToSave.put(occ, null);
							j--;
						}
						if(j==0)
							break;
					}
				}
			}
			
			// Moved occurrences are saved together; nothing is saved when none moved.
			if (!linkToSave.isEmpty())
				OccurrenceHelper.service.saveUsesOccurrenceAndData(linkToSave);
			
			// The original link is saved after the new link and the occurrences, all in the same
			// transaction.
			link.setQuantity(Quantity.newQuantity(supplyQuantity, unit));
			PersistenceHelper.manager.save(link);

			tx.commit();
			return newLink;
		}catch(WTPropertyVetoException e) {
			if( tx != null ) tx.rollback();
			throw new WTException(e);
		}catch(Exception e) {
			// Any other failure, including the checks above, rolls the transaction back and is
			// rethrown wrapped.
			tx.rollback();
			throw new WTException(e);
		}
	}
		
	/**
	 * Casts the shared implementation's result; see _truncatePathToConsumableLink.
	 */
	@Override
	public PathOccurrence truncatePathToConsumableLink(final PathOccurrence pathOccurrence,
											final NCServerHolder nch,
							   				final boolean isDownstream,
											final PathOccurrence pathOccurrence2,
											final boolean isTruncate2,
											LinkedList<PathOccurrence> truncatedPath) throws WTException
	{
		return (PathOccurrence) _truncatePathToConsumableLink(pathOccurrence, nch, isDownstream, pathOccurrence2, isTruncate2, truncatedPath);
	}

	/**
	 * Same search with a part as the other side; containMastered compares a part by its master.
	 */
	@Override
	public Persistable truncatePathToConsumableLink(final PathOccurrence pathOccurrence,
											final  NCServerHolder nch,
							   				final boolean isDownstream,
							   				final WTPart firstPartInRelationship,
											final boolean isTruncate2,
											LinkedList<PathOccurrence> truncatedPath) throws WTException
	{
		return _truncatePathToConsumableLink(pathOccurrence, nch, isDownstream, firstPartInRelationship, isTruncate2, truncatedPath);
	}

	/**
	 * Moves an equivalence link to the latest iteration of the latest version of its upstream or,
	 * when newOccurrence is true, saves a new link from that iteration to the same downstream with
	 * the same downstream context and leaves the original in place. A link already on that
	 * iteration is returned unchanged.
	 */
	@Override
	public EquivalenceLink updateLink(EquivalenceLink forLink, boolean newOccurrence) throws WTException
	{
		if( log.isDebugEnabled() )
			log.debug("in updateLink");
		// For view-managed objects the latest is taken within the upstream's own view.
		Iterated latestIL = getLatestIterationOfLatestVersion(forLink.getUpstream());
		if(  PersistenceHelper.isEquivalent(latestIL,forLink.getUpstream())) {
			return forLink;
		}
		try
		{
			if(newOccurrence == true)
			{
				EquivalenceLink el = EquivalenceLink.newEquivalenceLink(latestIL, forLink.getDownstream());
				el.setDownstreamContext(forLink.getDownstreamContext());
				PersistenceHelper.manager.save(el);
				return el;
			}
			// Repoints the existing link; it is saved below.
			forLink.setUpstream(latestIL);
		} catch (WTPropertyVetoException e) {
			e.printStackTrace();
			throw new WTException(e);
		}
		PersistenceHelper.manager.save(forLink);
		return forLink;
	}

	/**
	 * Returns message 16, naming the master used by usesPo, when one of usesPo's consumption links
	 * ends in a downstream root whose uses occurrence under navCritirea belongs to a usage link
	 * whose parent part is in usesParentParts; null otherwise. The first such link found decides.
	 */
	@Override
	public String validateSameOccurrenceLink(PathOccurrence usesPo, Vector<WTPart> usesParentParts,
	NCServerHolder navCritirea, Locale locHost) throws WTException
	{
		Iterator iter = findAllConsumptionLinkFromUpstream(usesPo).persistableIterator();
		while (iter.hasNext()) {
			ConsumptionLink cl = (ConsumptionLink) iter.next();
			// getRoot follows sub paths to the last node of the downstream chain.
			PathOccurrence downStreamUsages = getRoot(cl.getDownstream());	//downstream/creator root
			UsesOccurrence downUO = WTAssociativityHelper
					.getUsesOccurrenceFromPartPathOccurrence(
							downStreamUsages, navCritirea);
			WTPart downParent = null;
			if(downUO != null)
				downParent = (WTPart) ((WTPartUsageLink) downUO.getLink())
						.getRoleAObject();

			if (downParent != null && usesParentParts.contains(downParent)) {

				// The message names the master at role B of the usage link behind the first uses
				// occurrence of usesPo.
				WTPartMaster usesParentMaster = (WTPartMaster)((WTPartUsageLink) ((UsesOccurrence) OccurrenceHelper.service
					.getUsesOccurrences(usesPo).nextElement()).getLink())
					.getRoleBObject();
				return WTMessage.getLocalizedMessage(RESOURCE,
					"16", new String[] { usesParentMaster.getName(), usesParentMaster.getNumber() }, locHost);
			}
		}
		return null;
	}


	/**
	 * Batch form: null paths are skipped, all consumption links are fetched and validated in one
	 * pass under navCritirea, and the downstream roots' uses occurrences are resolved in one call.
	 * The first offending link in map iteration order decides; the map is a HashMap, so that order
	 * is not fixed.
	 */
	@Override
	public String validateSameOccurrenceLink(PathOccurrence[] usesPos, Vector<WTPart> usesParentParts,
			NCServerHolder navCritirea, Locale locHost) throws WTException {

		if( usesPos == null ) {
			return null;
		}

		List<PathOccurrence> rootPath = new ArrayList<>();
		for( PathOccurrence  path : usesPos ) {
			if( path != null ) {
				rootPath.add(path);
			}
		}

		if( rootPath.isEmpty() ) return null;

		final Map<PathOccurrence, List<ConsumptionLink>> map = findAllConsumptionLinkFromUpstream(rootPath.toArray(new PathOccurrence[rootPath.size()]),navCritirea);
		final List<PathOccurrence> downStreamRoots = new ArrayList<PathOccurrence>();

		for( List<ConsumptionLink> links : map.values() ) {
			for( ConsumptionLink cl : links ) {
				PathOccurrence downStreamUsages = getRoot(cl.getDownstream());	//downstream/creator root
				downStreamRoots.add(downStreamUsages);
			}
		}
		Map<PathOccurrence, UsesOccurrence>  downUU;
		downUU = new HashMap<>();
		// Without any roots the lookup is skipped and no link below finds a uses occurrence.
		if( !downStreamRoots.isEmpty() ) {
			downUU = WTAssociativityHelper.getUsesOccurrenceFromPartPathOccurrence(downStreamRoots, navCritirea);
		}

		for( Map.Entry<PathOccurrence, List<ConsumptionLink>> entry : map.entrySet() ) {
			PathOccurrence po = entry.getKey();
			for( ConsumptionLink cl : entry.getValue() ) {
				UsesOccurrence usesOccurrence = downUU.get(getRoot(cl.getDownstream()));
				WTPart downParent = null;
				if( usesOccurrence != null ) {
					downParent = (WTPart) ((WTPartUsageLink) usesOccurrence.getLink())
						.getRoleAObject();
				}

				if (downParent != null && usesParentParts.contains(downParent)) {

					WTPartMaster usesParentMaster = (WTPartMaster)((WTPartUsageLink) ((UsesOccurrence) 
					OccurrenceHelper.service
						.getUsesOccurrences(po).nextElement()).getLink())
						.getRoleBObject();
					return WTMessage.getLocalizedMessage(RESOURCE,
						"16", new String[] { usesParentMaster.getName(), usesParentMaster.getNumber() }, locHost);
				}
			}
		}

		return null;
	}


	/**
	 * Returns null when the lookup fails, after printing the error. For view-managed objects all
	 * iterations of the master are narrowed by a view config spec on the object's view, with
	 * parent views included, then by the ownership-independent latest config spec, and the first
	 * remaining one is taken; other objects take the first iteration returned by allIterationsOf.
	 */
	private Iterated getLatestIterationOfLatestVersion(final Iterated iterated) {
		if( log.isDebugEnabled() ) {
			log.debug("in getLatestIterationOfLatestVersion");
			if( iterated instanceof DisplayIdentification) {
				log.debug("working with:"+ ((DisplayIdentification) iterated).getDisplayIdentifier().getLocalizedMessage(Locale.getDefault()));
			}
		}
		try {
			if (iterated instanceof ViewManageable) {
				final ViewManageable vManageable = (ViewManageable) iterated;
				final QueryResult results = VersionControlHelper.service.allIterationsOf(iterated.getMaster());
				ViewConfigSpec latestVersion = null;
				// No view on the object: the config spec is built with a null view.
				if (vManageable.getView() == null) {
					latestVersion = ViewConfigSpec.newViewConfigSpec(null);
					}
					else
					{
						latestVersion = ViewConfigSpec.newViewConfigSpec((View)vManageable.getView().getObject());
					}
				latestVersion.setParentIncluded(true);
				QueryResult pcps = latestVersion.process(results);

				final OwnershipIndependentLatestConfigSpec ownshipIndependentLatestConfigSpec = new OwnershipIndependentLatestConfigSpec();
				QueryResult latestIterations = ownshipIndependentLatestConfigSpec.process(pcps);
				return (Iterated)latestIterations.nextElement();
			}
			return (Iterated)VersionControlHelper.service.allIterationsOf(iterated.getMaster()).nextElement();
		} catch (WTPropertyVetoException e) {
			e.printStackTrace();
		} catch (WTException e) {
			e.printStackTrace();
		}
		return null;
	}

	   
	/**
	 * Collects master contexts found on the sub paths of the given paths, level by level: each
	 * level takes the sub paths of the previous one, drops those seen before, and the walk stops
	 * when a level adds nothing new. The roots themselves are not included. Example: a chain R,
	 * S1, S2 collects S1 and S2, and the references getRoleBRefsFromPathOccurrences returns for
	 * them are kept when they point to PathOccurrenceMasterContext objects.
	 */
	private WTCollection getSubMasterContext(PathOccurrence[] po) throws WTException {
		WTCollection result = new WTArrayList();

		List<PathOccurrence> subContexts = new ArrayList<>(po.length);

		List<PathOccurrence> listByLevel = Arrays.asList(po);
		while( !listByLevel.isEmpty() ) {
			List<PathOccurrence> nextLevel = new ArrayList<>(po.length);
			for( int i = 0; i < listByLevel.size(); i++ ) {
				PathOccurrence occ = listByLevel.get(i);
				if( occ == null ) continue;
				ObjectReference sub = occ.getSubPathReference();
				// Only sub paths that resolve to an object go on to the next level.
				if( sub != null && sub.getObject() != null ) {
					// tie the next level
					nextLevel.add((PathOccurrence) sub.getObject());
				}
			}
			
			// No more sub navigation
			if( nextLevel.isEmpty() ) break;
			
			// Duplicates are removed after the loop, since removing them from nextLevel while
			// iterating it would break the iteration.
			List<PathOccurrence> removeNext = new ArrayList<>();
			for( PathOccurrence occ : nextLevel ) {
				// if already registered, just remove it from the list, there's no need to look-up the context since it is identical
				if( subContexts.contains(occ)) {
					removeNext.add(occ);
					continue;
				}
				
				subContexts.add(occ);
			}
			
			// remove every subcontexts duplicated path from the list
			nextLevel.removeAll(removeNext);

			// No more navigation
			if( nextLevel.isEmpty() ) break;

			listByLevel = nextLevel;
		}

		// verify every Sub Context from the latest segments
		if( !subContexts.isEmpty() ) {
			for (Iterator iter = WTAssociativityHelper.getRoleBRefsFromPathOccurrences(subContexts).iterator(); iter.hasNext();) {
				ObjectReference wtreference = (ObjectReference) iter.next();
				if (PathOccurrenceMasterContext.class
							.isAssignableFrom(wtreference
									.getReferencedClass()))
					result.add(wtreference);
			}
		}
		return result;
	}

	/**
	 * Same as the full form with no holder.
	 */
	private int getConsumptionStatus(PathOccurrence aPath,
			boolean isConsumes, boolean bSkipCCSpecs) throws WTException {
		return this.getConsumptionStatus(aPath, isConsumes, bSkipCCSpecs, null);
	}

	/**
	 * Returns 0, 1 or 2. First looks for a persisted path equal to aPath in the same context; a
	 * valid link on it gives 2, or 1 when bSkipCCSpecs is set. Then tries persisted paths in sub
	 * contexts: a valid link there makes the status depend on the part of aPath left over, 2 only
	 * when that part is fully consumed too, otherwise 1. Checking a link can delete it; see
	 * validateConsumptionLinkPath.
	 */
	private int getConsumptionStatus(PathOccurrence aPath,
			boolean isUpstream, boolean bSkipCCSpecs, NCServerHolder svrCx) throws WTException {

		// Also reached by recursion when the leftover part of a path is empty.
		if (aPath == null) {
			// there is no consumption in a null path: UNCONSUMED
			return 0;
		}

		if( log.isDebugEnabled() )
			log.debug("in getConsumptionStatus with:"+WTAssociativityHelper.dumpPathOccurrence(aPath) + ","+isUpstream);

		QueryResult qr = null;
		PathOccurrence verifiedPath = null;

		Iterator iter = null;
		if (!PersistenceHelper.isPersistent(aPath)) {
		// loockup for a path that is identical, but in the different context ...
			log.debug("this path is not persisted, look for one");
			// Only the first persisted match is used.
			WTCollection col = findPersistedPath(aPath, false);
			iter = col.persistableIterator();
			log.debug("should always be less or equal to 1=:"+col.size());
			if (iter.hasNext()) {
				log
						.debug("found a persisted path");
				verifiedPath = (PathOccurrence) iter.next();
			}
		} else {
			verifiedPath = aPath; // already persistent
		}

		if (verifiedPath != null) {
			log.debug("found a path, look for a link");
			if (isUpstream) {
				qr = PersistenceHelper.manager.navigate(verifiedPath,
						"upstream",
						ConsumptionLink.class, false);
			} else {
				qr = PersistenceHelper.manager.navigate(verifiedPath,
						"downstream",
						ConsumptionLink.class, false);
			}

			if (qr != null) {
				ConsumptionLink consumpuaLink = null;
				while (qr.hasMoreElements()) {
					consumpuaLink = (ConsumptionLink) qr.nextElement();

					// Both checks must pass; the path check deletes links whose occurrences are
					// gone.
					if (validateConsumptionLinkPath(consumpuaLink, isUpstream)
								&&
					    validateConsumptionLinkConfigSpec(consumpuaLink, isUpstream, svrCx)) {

						if (bSkipCCSpecs ) {
							log.debug("return PARTIALLY_CONSUMED");
							return 1;
						}				
						else {
							log.debug("return CONSUMED");
							return 2;
						}					
					}
				}
			}
		}

		log.debug("found nothing, look for a path with a different context");

		// Sub-context search, also reached when a same-context path exists but none of its links
		// is valid.
		WTCollection col = findPersistedPath(aPath, true);
		iter = col.persistableIterator();
		log.debug("found:"+col.size());
		if (iter != null) {
			while (iter.hasNext()) {
				PathOccurrence subP = (PathOccurrence) iter.next();
				if( log.isDebugEnabled() )
					log.debug("check if this path have a link:" +WTAssociativityHelper.dumpPathOccurrence(subP));
				qr = null;
				if (isUpstream) {
					qr = PersistenceHelper.manager.navigate(subP,
							"upstream",
							ConsumptionLink.class, false);
				} else {
					qr = PersistenceHelper.manager.navigate(subP,
							"downstream",
							ConsumptionLink.class, false);
				}

				if (qr != null) {
					ConsumptionLink consumpuaLink = null;
					while (qr.hasMoreElements()) {
						consumpuaLink = (ConsumptionLink) qr.nextElement();

						if(validateConsumptionLinkPath(consumpuaLink, isUpstream)
									&&
									validateConsumptionLinkConfigSpec(consumpuaLink,
																	  isUpstream, svrCx)) {

							// only the master structure is validated: the remaining part of the
							// path below the persisted sub path decides the status
							PathOccurrence underLink = subtract(aPath, subP);
							
							// Status of the part of aPath not covered by subP, computed the same
							// way.
							int status = getConsumptionStatus(underLink,
									isUpstream, bSkipCCSpecs, svrCx);
							
							log 
									.debug("we have a found an itermediate path, and master of this subpath is himself havinf the folloeing status with the parent:"+status);
							// A fully consumed leftover with bSkipCCSpecs gives 1, as in the
							// same-context case.
							if (status == 2) {
								if (bSkipCCSpecs) {
									log.debug("return PARTIALLY_CONSUMED");
									return 1;
								}				
								else {
									log.debug("link found, return CONSUMED");
									return 2;
								}					
							
							} else {		
								log.debug("return PARTIALLY_CONSUMED");
								return 1;
							}
						}
					} // end of while result
				}
			}
		}
		log.debug("return NOT_CONSUMED");
		return 0;
	}

	
	/**
	 * Batch status for many paths: both persisted-path searches run once for all paths, then each
	 * requested direction is computed by getConsumptionStatusWithPersistedPath. Row 0 holds
	 * upstream codes and row 1 downstream codes, each parallel to paths; a row not requested stays
	 * null. partialPaths must be parallel to paths, and a true entry caps that path's code at 1.
	 */
	@Override
	public int[][] getConsumptionStatus(PathOccurrence[] paths, boolean[] partialPaths, boolean isComputeUpstream, boolean isComputeDownstream, 
			final NCServerHolder upstream_nch, final NCServerHolder downstream_nch) throws WTException {
		log.debug("getConsumptionStatus(PathOccurrence[] paths ...): [Start]");
		if( paths == null ) {
			return null; // no paths
		}

		if( log.isDebugEnabled() ) {
			log.debug("PathOccurrence[] paths : ");
			for(PathOccurrence o : paths) {
				log.debug(WTAssociativityHelper.dumpPathOccurrence(o));
			}
			log.debug("booelan[] partialPaths: " + Arrays.toString(partialPaths));
			log.debug("booelan isComputeUpstream: " + isComputeUpstream);
			log.debug("booelan isComputeDownstream: " + isComputeDownstream);
			log.debug("NCServerHolder upstream_nch: " + upstream_nch);
			log.debug("NCServerHolder downstream_nch: " + downstream_nch);
		}
		
		log.debug("Find persisted paths in same context");
		// Same-context and sub-context matches are both needed, so both searches run regardless of
		// results.
		Map<PathOccurrence, List<PathOccurrence>> paths2 = findPersistedPath(paths, false);
		Map<PathOccurrence, List<PathOccurrence>> paths3 = findPersistedPath(paths, true);
		// Every match from the sub-context search; a path matched through one of these counts as
		// fully consumed only when its leftover part is consumed too.
		Set<PathOccurrence> pathsSet3 = new HashSet<>();

		PathOccurrence[][] persistedPaths = new PathOccurrence[paths.length][];
		for(int i = 0; i < paths.length; i++) {
			PathOccurrence path = paths[i];
			// Matches from both searches for one path, merged without duplicates.
			Set<PathOccurrence> loop = new HashSet<>(); //the order doesn't mater here, since we have to unconsumme one and validate if this one is partially consumed.
			List<PathOccurrence> loop2 = paths2.get(path);
			if( loop2 != null ) loop.addAll(loop2);
			List<PathOccurrence> loop3 = paths3.get(path);
			if( loop3 != null ) {
				loop.addAll(loop3);
				pathsSet3.addAll(loop3);
			}

			persistedPaths[i] = null;
			// Paths with no match get null and end with code 0.
			if( !loop.isEmpty() ) {
				persistedPaths[i] = loop.toArray(new PathOccurrence[loop.size()]);
			}
		}
		
		int[][] result = new int[2][];
		if( isComputeUpstream ) {
			log.debug("Compute upstream consumption status");
			result[0] = getConsumptionStatusWithPersistedPath(paths, persistedPaths, pathsSet3, true, partialPaths, upstream_nch);
		}

		if( isComputeDownstream ) {
			log.debug("Compute downstream consumption status");
			result[1] = getConsumptionStatusWithPersistedPath(paths, persistedPaths, pathsSet3, false, partialPaths, downstream_nch);
		}
		
		log.debug("getConsumptionStatus(PathOccurrence[] paths ...): [End]");
		return result;
	}
	
	/**
	 * Starts every path at 0. Links of all persisted paths are read and validated once. A path
	 * takes its code from the first of its persisted paths with a valid link: a path in the set
	 * passed as sameContextPaths (the sub-context matches) gives 2 only when the leftover path is
	 * fully consumed and the path is not partial, else 1; any other path gives 2, or 1 when
	 * partialPaths marks it. Leftovers are rated by one recursive batch call.
	 */
	private int[] getConsumptionStatusWithPersistedPath(final PathOccurrence[] paths, PathOccurrence[][] persistedPaths, final Set<PathOccurrence> sameContextPaths, final boolean isConsumes, boolean[] partialPaths, final NCServerHolder ncs) throws WTException {
		if( log.isDebugEnabled() )
			log.debug("getConsumptionStatusWithPersistedPath(PathOccurrence[] paths ...): [Start]");
		int[] result = new int[paths.length];
		
		for(int i = 0; i < paths.length ; i++ ) {
			result[i] = 0;
		}

		if( persistedPaths == null ) {
			return result;
		}

		// Map from each persisted path to its consumption links, navigated on the role for this
		// direction.
		WTKeyedMap usePersList = queryConsumptionLinks(persistedPaths, isConsumes);
		if( usePersList == null || usePersList.isEmpty() ) return result;

		
		// Validate every consumption links
		Map<ConsumptionLink, Boolean> usePImap = validateConsumptionLinks(usePersList.values(), isConsumes, ncs);
		// Get all valid consumed paths which must be computed for incomplete occurrences.
		List<PathOccurrence> validOccurrences = new ArrayList<>();
		// Leftover paths and their partial flags, kept parallel for the recursive call.
		List<Boolean> validPartialPath = new ArrayList<>();
		for( int i = 0; i < paths.length; i++ ) {
			PathOccurrence[] pG = persistedPaths[i];
			PathOccurrence path = paths[i];
			if( path == null || pG == null ) continue;
			
			// One leftover per path at most: the first persisted path in the set that has a valid
			// link.
			for( int j = 0; j < pG.length; j++) {
				PathOccurrence p = pG[j];

				// Different context paths are prior.
				if( sameContextPaths.contains(p)  ) {
					
					WTCollection usePList = (WTCollection) usePersList.get(p);
					boolean found = false;
					if( usePList != null ) {
						for( Iterator iterator = usePList.persistableIterator(); iterator.hasNext(); ) {
							ConsumptionLink uLink = (ConsumptionLink) iterator.next();
							// Every queried link has an entry, since the validation map is built
							// from the same links.
							if( usePImap.get(uLink).booleanValue() ) { // valid Link?
								validOccurrences.add(subtract(path, p));
								validPartialPath.add(partialPaths[i]);
								found = true;
								break;
							}
						}
					}
					
					if( found ) {
						break; // look for another persisted path
					}
				}
			}
		}
		
		Map<PathOccurrence, Integer> validOccurrencesMap = null;
		// We have subPaths consumed so we have to recall recursively consumption
		// status with booleans = false
		if( !validOccurrences.isEmpty() ) {
			PathOccurrence[] validO = validOccurrences.toArray(new PathOccurrence[validOccurrences.size()]);
			boolean[] vPP = new boolean[validPartialPath.size()];
			for(int i = 0; i < validPartialPath.size(); i++) {
				vPP[i] = validPartialPath.get(i).booleanValue();
			}
			// Rates the leftovers in this direction only, with ncs used for both holders.
			int[][] validSPStatus = getConsumptionStatus(validO, vPP, isConsumes, !isConsumes, ncs, ncs);
			int[] subStatus = null;

			// Picks the row that was computed.
			if( isConsumes )
				subStatus = validSPStatus[0];
			else
				subStatus = validSPStatus[1];
			
			validOccurrencesMap = new HashMap<>();
			for( int i = 0; i < validO.length ; i++ ) {
				validOccurrencesMap.put(validO[i], subStatus[i]);
			}
		}
		for( int i = 0; i < paths.length; i++ ) {
			PathOccurrence[] pG = persistedPaths[i];
			PathOccurrence path = paths[i];
			if( path == null || pG == null ) continue;
			if( log.isDebugEnabled() )
				log.debug("processing orignal path: "+WTAssociativityHelper.dumpPathOccurrence(path));

			for( int j = 0; j < pG.length; j++) {
				PathOccurrence p = pG[j];
				WTCollection usePList = (WTCollection) usePersList.get(p);
				if( log.isDebugEnabled() ){
					log.debug("processing persisted path: "+WTAssociativityHelper.dumpPathOccurrence(p));
					log.debug("processing : "+ (usePList == null ? null : (usePList.size() + " consumption links for above perisisted path")));
				}
				if( usePList == null  ) continue;
				boolean found = false;

				for( Iterator iterator = usePList.persistableIterator(); iterator.hasNext(); ) {
					ConsumptionLink uLink = (ConsumptionLink) iterator.next();
					if( log.isDebugEnabled() ){
						log.debug("processing consumption link : "+ uLink);
					}
					if( usePImap.get(uLink).booleanValue() ) { // valid Link?
						found = true;
						
						// Different context paths are prior.
						if( sameContextPaths.contains(p)  ) {
							// found a partially consumed link
							// this could mean an intermediate path found on:
							// same occurrence & sub-master-context, same occurrence but different-master-context, different occurrence
							if( log.isDebugEnabled() ){
								log.debug("link is in different context");
							}

							// The first pass recorded this same leftover for this path, because
							// the first persisted path with a valid link is the same in both
							// passes.
							int subPathStatus = validOccurrencesMap.get(subtract(path, p)).intValue();
							log 
									.debug("we have a found an itermediate path, and master of this subpath is itself having the following status with the parent:"+subPathStatus);
							// Full consumption needs both a fully consumed leftover and a path not
							// flagged partial.
							if (subPathStatus == 2 && !partialPaths[i]) {
								log.debug("link found, return CONSUMED");
								
								result[i] = 2;
							} else {
								log.debug("return PARTIALLY_CONSUMED");
								result[i] = 1;
								
							}
						} else {
							// found a valid link in same context not sub path
							if( log.isDebugEnabled() ){
								log.debug("link is in same context");
							}
							// A direct match consumes the path, unless partialPaths marks it.
							if (partialPaths[i]) {
								log.debug("return PARTIALLY_CONSUMED");
								result[i] = 1;
							} else {
								log.debug("return CONSUMED");
								result[i] = 2;
							} 
						}
						break;
					}
				}
				
				// Only the first persisted path with a valid link counts.
				if( found ) {
					break; // only one per path contained in persisted path
				}
			}
		}
		
		if( log.isDebugEnabled() )
			log.debug("getConsumptionStatusWithPersistedPath(PathOccurrence[] paths ...): [End]");
		return result;
	}

	/**
	 * Flattens the non-null persisted paths of all rows and navigates their consumption links in
	 * one call, on the upstream role for consumers and the downstream role otherwise. The map
	 * values are collections of links; the map is empty when there is nothing to navigate.
	 */
	private WTKeyedMap queryConsumptionLinks(PathOccurrence[][] persistedPaths, final boolean isConsumes) throws WTException {
		if( log.isDebugEnabled() ) {
			log.debug("queryConsumptionLinks(PathOccurrence[][] persistedPaths ...): [Start]");
			log.debug("isConsumes: " + isConsumes);
		}
		
		// Find all valid usage
		WTCollection validPaths = new WTArrayList(persistedPaths.length);
		for(int i = 0 ; i<persistedPaths.length;i++) {
			if( persistedPaths[i] == null ) continue;
			for( int j = 0; j<persistedPaths[i].length;j++) {
				PathOccurrence o = persistedPaths[i][j];
				if( o == null ) continue;
				validPaths.add(o);
			}
		}
		
		WTKeyedMap allConsumptionLinks = new WTKeyedHashMap();
		if( !validPaths.isEmpty() ) {
			final String role;
			if( isConsumes ) { 
				role = "upstream";	
			} else {
				role = "downstream";	
			}
			// get all ConsumptionLinks for validPaths
			allConsumptionLinks = WTAssociativityHelper.navigateLinks(validPaths, role, ConsumptionLink.class, false, true);
		}
		
		if( log.isDebugEnabled() ) {
			if( allConsumptionLinks != null ) {
				log.debug("found consumption links: " + allConsumptionLinks.size());
			}
			log.debug("queryConsumptionLinks(PathOccurrence[][] persistedPaths ...): [End]");
		}
		
		return allConsumptionLinks;
	}
	
	/**
	 * Flattens every link collection in the map values into one list for a single validation call.
	 */
	private Map<ConsumptionLink, Boolean> validateConsumptionLinks(final Collection usePersListColl, final boolean isConsumes, final NCServerHolder ncs) throws WTException {
		// Get every Consumption link from value set
		List<ConsumptionLink> allCLinkList = new ArrayList<>();
		for(Object usePersListObj : usePersListColl) {
			WTCollection usePersList = (WTCollection) usePersListObj;
			for (Iterator iterator2 = usePersList.persistableIterator(); iterator2.hasNext(); ) {
				allCLinkList.add((ConsumptionLink) iterator2.next());
			}
		}
		
		return validateConsumptionLinkConfigSpec(allCLinkList, isConsumes, ncs);
	}
	

	/**
	 * Returns the part of the parent path which lies below the given persisted path.
	 */
	private PathOccurrence subtract(PathOccurrence parent, PathOccurrence direct) {
		// Skips one more hop of parent than direct has sub paths. Example: parent P0, P1, P2, P3
		// and direct D0, D1 give P2; null means nothing is left over.
		PathOccurrence result = parent.getSubPath();
		while( direct.getSubPath() != null ) {
			direct = direct.getSubPath(); 
			result = result.getSubPath();
		}
		return result;
	}
	
	/**
	 * append a list of paths to a root of a path
	 */
	private PathOccurrence addPath(PathOccurrence child, PathOccurrence root) {
		// Can't add the path if the root navigates froma different entity
		// e.g. Part, Document
		try {
			// OccurrenceableLink
			ObjectReference partRef = (ObjectReference) ((OccurrenceableLink) WTAssociativityHelper.getUsesOccurrence(child).getLinkReference().getObject()).getRoleBObjectRef();
			// first part
			WTPart rootPart = (WTPart) ((OccurrenceableLink) WTAssociativityHelper.getUsesOccurrence(getRoot(root)).getLinkReference().getObject()).getRoleAObject();
			
			// The child's used master must be the master of the part at role A of the root's last
			// node; otherwise, or when any lookup fails, root is returned unchanged.
			if(!partRef.equals(rootPart.getMasterReference())) {
				return root;
			}
		} catch( Exception e ) {
			return root;
		}
		
		try {
			// Put a copy of the root for the child context
			PathOccurrence newRoot = clonePath(root, child.getContext());
			// change temporary the root of the child
			getRoot(newRoot).setSubPath(child);
			// Returns the copy of root with child set as sub path of the last node reached from
			// it; a failure returns null.
			return newRoot;
		} catch (WTPropertyVetoException e) {
			e.printStackTrace();
		} catch (WTException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Follows sub paths to the last node; path must not be null.
	 */
	private PathOccurrence getRoot(PathOccurrence path) {
		PathOccurrence ctx = path;
		PathOccurrence n = ctx.getSubPath();
		while (n != null) {
			ctx = n;
			n = ctx.getSubPath();
		}
		return ctx;
	}

	/**
	 * True when master is the object itself (an Iterated compared by its master) or, for a path,
	 * the master of the role A object of some node's usage link along the sub-path chain. Errors
	 * are printed and give false.
	 */
	private boolean containMastered(Persistable potentialPart, Mastered master) {
		try {
			if (potentialPart instanceof Iterated)
				potentialPart = ((Iterated) potentialPart).getMaster();

			// Objects that are not paths are compared directly with equals.
			if (!(potentialPart instanceof PathOccurrence))
				return potentialPart.equals(master);

			PathOccurrence path = (PathOccurrence) potentialPart;
			UsesOccurrence used = WTAssociativityHelper.getUsesOccurrence(path);
			if (used == null)
				return false;
			if (PersistenceHelper.isEquivalent(master,
				((Iterated)((OccurrenceableLink) used.getLinkReference().getObject()).getRoleAObject()).getMaster()))
				return true;

			PathOccurrence child = path.getSubPath();
			if (child == null)
				return false;

			// Checks the next node of the chain.
			return containMastered(child, master);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns a non-persistent copy of the root occurrence of the path,
	 * using the given context when it is not null.
	 */
	private PathOccurrence clonePath(PathOccurrence source, PathOccurrenceMasterContext context) {
		// Each pass creates a node of the source's class through its no-argument constructor,
		// copies context (or the given one), uses, sub-path reference and persist info, and marks
		// it non-persistent. Only the first node is returned, its sub-path reference being the one
		// copied from the source. Errors are printed and give null.
		try {
			PathOccurrence destRoot = null;
			PathOccurrence dest = null;

			while( source != null ) {

				dest = (PathOccurrence) source.getClass().newInstance();
				if( context != null ) dest.setContext(context);
				else
					dest.setContextReference(source.getContextReference());
				dest.setUses(source.getUses());
				dest.setUsesReference(source.getUsesReference());
				dest.setSubPathReference(source.getSubPathReference());
				dest.setPersistInfo(source.getPersistInfo());
				PersistenceHelper.makeNonPersistent(dest);
				if( destRoot == null ) {
					destRoot = dest;					
				}
				source = source.getSubPath();
			}
			
			return destRoot;
		} catch( Exception e) {
			e.printStackTrace();
		}
		return null;
	}

		/**
		 * Returns the valid consumption links found for one path: links on persisted paths in the
		 * same context first, and only if none passes both the path check and the config-spec
		 * check are persisted paths in sub contexts tried. Checking a link can delete it.
		 */
		private WTCollection findAllConsumptionFromConsumex(PathOccurrence rootPath,
			final boolean isConsumes,  NCServerHolder ncs) throws WTException {
		log.debug("in findAllConsumptionFromConsumex");
		WTArrayList result = new WTArrayList();
		QueryResult qr = null;

		// find persisted path in same context
		WTCollection col = findPersistedPath(rootPath, false);
		Iterator iter = col.persistableIterator();
		log.debug("look for a pesisted path:"+col.size());
		while (iter.hasNext()) {
			PathOccurrence  subP = (PathOccurrence) iter.next();
			qr = null;
			// isConsumes navigates the upstream role, otherwise the downstream role.
			if (isConsumes) {
				qr = PersistenceHelper.manager.navigate(subP,
						"upstream",
						ConsumptionLink.class, false);
				// for each consumption link
				while( qr.hasMoreElements() ) {
					ConsumptionLink cl = (ConsumptionLink) qr.nextElement();

					// validate that every path are pointing to an existing Uses and Parent Link
					if( validateConsumptionLinkPath(cl, isConsumes) ) {
						if( validateConsumptionLinkConfigSpec(cl, isConsumes, ncs) ) {
							result.add(cl);
						}
					}
				}
			} else {
				qr = PersistenceHelper.manager.navigate(subP,
						"downstream",
						ConsumptionLink.class, false);
				// for each consumption link
				while( qr.hasMoreElements() ) {
					ConsumptionLink cl = (ConsumptionLink) qr.nextElement();

					// validate that every path are pointing to an existing Uses and Parent Link
					if( validateConsumptionLinkPath(cl, isConsumes) ) {
						if( validateConsumptionLinkConfigSpec(cl, isConsumes, ncs) ) {
							result.add(cl);
						}
					}
				}

			}
		}

		// We found something in the same context
		if( result.size() > 0 ) {
			log.debug("found something:"+result.size());
			return result;
		}
		
		// loockup for consumptionlink in different context
		col = findPersistedPath(rootPath, true);
		// Sub-context matches; their links get the same two checks.
		Iterator diffIter = col.persistableIterator();
		log.debug("look for a pesisted path:"+col.size());
		while (diffIter.hasNext()) {
			PathOccurrence  subP = (PathOccurrence) diffIter.next();
			qr = null;
			if (isConsumes) {
				log.debug("navigating upstream:"+subP.getPersistInfo().getObjectIdentifier());
				qr = PersistenceHelper.manager.navigate(subP,
						"upstream",
						ConsumptionLink.class, false);

				// for each consumption link
				while( qr.hasMoreElements() ) {
					ConsumptionLink cl = (ConsumptionLink) qr.nextElement();

					// validate that every path are pointing to an existing Uses and Parent Link
					if( validateConsumptionLinkPath(cl, isConsumes) ) {
						if( validateConsumptionLinkConfigSpec(cl, isConsumes, ncs) ) {
							result.add(cl);
						}
					}
				}
			} else {
				log.debug("navigating downstream:"+subP.getPersistInfo().getObjectIdentifier());
				qr = PersistenceHelper.manager.navigate(subP,
						"downstream",
						ConsumptionLink.class, false);
				// for each consumption link
				while( qr.hasMoreElements() ) {
					ConsumptionLink cl = (ConsumptionLink) qr.nextElement();

					// validate that every path are pointing to an existing Uses and Parent Link
						if( validateConsumptionLinkPath(cl, isConsumes) ) {
							if( validateConsumptionLinkConfigSpec(cl, isConsumes, ncs) ) {
								result.add(cl);
							}
						}
				}
			}
		}
		log.debug("found :"+result.size());
		return result;
	}

	/**
	 * Batch form: same-context matches are found for all roots, and one sub-context search for all
	 * roots runs when any root found none. Each root uses its same-context list if it has one,
	 * else its sub-context list. Links are read and validated once for everything; roots without a
	 * valid link are absent from the result rather than mapped to an empty list.
	 */
	private Map<PathOccurrence, List<ConsumptionLink>> findAllConsumptionFromConsumex(PathOccurrence[] rootPath,
			final boolean isConsumes,  NCServerHolder ncs) throws WTException {
		log.debug("in findAllConsumptionFromConsumex");

		// find persisted path in same context
		log.debug("Find persisted paths in same context");
		Map<PathOccurrence, List<PathOccurrence>> paths = findPersistedPath(rootPath, false);

		// Roots mapped to null: unsaved roots with no same-context match.
		List<PathOccurrence> diffPaths = new ArrayList(rootPath.length);
		for( PathOccurrence path : paths.keySet() ) {
			if( paths.get(path) == null ) {
				diffPaths.add(path);
			}
		}
		Map<PathOccurrence, List<PathOccurrence>> paths2 = null;
		if (!diffPaths.isEmpty()) {
			// loockup for consumptionlink in different context
			log.debug("Find persisted paths with different context");
			paths2 = findPersistedPath(rootPath, true);
		}
		
		PathOccurrence[][] persistedPaths = new PathOccurrence[rootPath.length][];
		for(int i = 0; i < rootPath.length; i++) {
			PathOccurrence path = rootPath[i];
			List<PathOccurrence> pathList = paths.get(path);
			// A root with a same-context list never uses the sub-context one.
			if( pathList == null && paths2 != null ) {
				pathList = paths2.get(path);
			}
			if( pathList != null ) {
				persistedPaths[i] = pathList.toArray(new PathOccurrence[pathList.size()]);
			}
		}
		
		Map<PathOccurrence, List<ConsumptionLink>> result = new HashMap<>();
		
		WTKeyedMap usePersListMap = queryConsumptionLinks(persistedPaths, isConsumes);
		if( usePersListMap == null || usePersListMap.isEmpty() ) return result;
		
		Map<ConsumptionLink, Boolean> usePImap = validateConsumptionLinks(usePersListMap.values(), isConsumes, ncs);

		// Groups the valid links per root, across all of its persisted paths.
		for(int i=0; i<rootPath.length; i++) {
			PathOccurrence roo = rootPath[i];
			PathOccurrence[] persPaths = persistedPaths[i];
			if( roo == null || persPaths == null ) continue;
			
			for( PathOccurrence pp : persPaths ) {
				WTCollection usePersList = (WTCollection) usePersListMap.get(pp);
				if( usePersList == null ) continue;
				for (Iterator iterator2 = usePersList.persistableIterator(); iterator2.hasNext(); ) {
					ConsumptionLink cl = (ConsumptionLink) iterator2.next();
					if( usePImap.get(cl).booleanValue() ) { // valid Link?
						List<ConsumptionLink> result2 = result.get(roo);
						if( result2 == null ) {
							result2 = new ArrayList<>();
							result.put(roo, result2);
						}
						result2.add(cl);
					}
				}
			}
		}
		log.debug("found :"+result.size());
		return result;
	}

	/**
	 * With no config specs in the holder every link passes. Otherwise each node of the chosen
	 * end's chain must have a uses occurrence valid under ncs, and the first node without one
	 * fails the link.
	 */
	private boolean validateConsumptionLinkConfigSpec(ConsumptionLink cl, boolean isConsumes, NCServerHolder ncs) {
		if( !NCServerHolder.doesNavigationCriteriaContainConfigSpecs(ncs) ) return true;
		
		PathOccurrence path = null;
		if (isConsumes) {
			path = cl.getUpstream();
		} else {
			path = cl.getDownstream();
		}

		while (path != null) {
			UsesOccurrence uses = WTAssociativityHelper.getUsesOccurrenceFromPartPathOccurrence(path, ncs);
			if( uses == null ) {
				return false;
			}
			path = path.getSubPath();
		}
		return true;
	}
	
	/**
	 * Batch form: gathers each distinct node of every chosen end once, resolves them in one call,
	 * then marks a link valid only when all its nodes resolved. Example: a chain P0, P1 with only
	 * P0 resolved gives false. Without config specs every link maps to true.
	 */
	private Map<ConsumptionLink, Boolean> validateConsumptionLinkConfigSpec(final List<ConsumptionLink> allCLinkList,
			final boolean isConsumes, final NCServerHolder ncs) {

		if( log.isDebugEnabled() ) {
			log.debug("validateConsumptionLinkConfigSpec(List<ConsumptionLink> allCLinkList ...): [Start]");
			log.debug("validating for " + allCLinkList.size() + " paths");
			log.debug("isConsumes: " + isConsumes);
		}
		
		Map<ConsumptionLink, Boolean> usePImap = new HashMap<>();
		if( !NCServerHolder.doesNavigationCriteriaContainConfigSpecs(ncs) ) {
			for( ConsumptionLink cl : allCLinkList ) {
				usePImap.put(cl, Boolean.TRUE); // persisted are valid by default
			}
			return usePImap;
		}

			
		Iterator<ConsumptionLink> iter3 = allCLinkList.iterator();
		List<PathOccurrence> allPaths = new ArrayList<>(allCLinkList.size());

		while( iter3.hasNext() ) {
			ConsumptionLink cl = iter3.next();
			PathOccurrence path = null;
			if (isConsumes) {
				path = cl.getUpstream();
			} else {
				path = cl.getDownstream();
			}
			while (path != null) {
				// List.contains keeps the node list free of duplicates, at a linear cost per
				// check.
				if( !allPaths.contains(path) ) {
					allPaths.add(path);
				}
				path = path.getSubPath();
			}
		}
		
		// Map of all Uses based on path, containing only the elements valid in the criteria
		Map<PathOccurrence, UsesOccurrence> uses = WTAssociativityHelper.getUsesOccurrenceFromPartPathOccurrence(allPaths, ncs);

		Iterator<ConsumptionLink> iter4 = allCLinkList.iterator();
		while( iter4.hasNext() ) {
			ConsumptionLink cl = iter4.next();
			PathOccurrence path = null;
			if (isConsumes) {
				path = cl.getUpstream();
			} else {
				path = cl.getDownstream();
			}

			if( log.isDebugEnabled() ) {
				log.debug("validating for link: "+ WTAssociativityHelper.dumpPathOccurrence(path));
			}
			
			boolean valid = true;
			while (path != null) {
				if( uses.get(path) == null ) {
					if( log.isDebugEnabled() ) {
						log.debug("found a invalid occurrence. setting false for path: " + WTAssociativityHelper.dumpPathOccurrence(path));
					}
					// This path is invalid. set false for the consumption link and stop path navigation
					valid = false;
					break;
				}
				path = path.getSubPath();
			}
			
			usePImap.put(cl, Boolean.valueOf(valid));
		}

		log.debug("validateConsumptionLinkConfigSpec(List<ConsumptionLink> allCLinkList ...): [End]");
		return usePImap;
	}
	
	/**
	 * Check that every path is pointing to an existing Uses and Parent Link.
	 * Consumption links that fail the check are deleted.
	 */
	private boolean validateConsumptionLinkPath(ConsumptionLink cl, boolean isConsumes) {
		PathOccurrence path = null;
		if (isConsumes) {
			path = cl.getUpstream();
		} else {
			path = cl.getDownstream();
		}

		try {
			while (path != null) {
					QueryResult qrO = OccurrenceHelper.service
							.getUsesOccurrences(path);
					if( qrO == null || qrO.size() == 0) {
						// No uses occurrence: invalid
						PersistenceHelper.manager.delete(cl);
						return false;
					} else {
						// For every occurrences, if there is no link delete the
						// consumption link
						while( qrO.hasMoreElements() ) {
							PartUsesOccurrence occ = (PartUsesOccurrence) qrO
									.nextElement();
							if (occ == null) {
								PersistenceHelper.manager.delete(cl);
								return false;
							}
							if (occ.getLink() == null) {
								PersistenceHelper.manager.delete(cl);
								return false;
							}
					}
				}
				path = path.getSubPath();
			}
			return true;
		} catch (OccurrenceException e) {
			e.printStackTrace();
		} catch (WTException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the paths at the other end of valid consumption links (upstream ends when
	 * isConsumes), without a config-spec check. Same-context matches are tried first. Otherwise,
	 * for each sub-context match with a link, the leftover part of the path is rated; when at
	 * least partly consumed, the leftover's own ends are found recursively and joined to each
	 * link's end with addPath.
	 */
	private WTCollection findConsumexFromConsumex(PathOccurrence part,
			boolean isConsumes) throws WTException {
		log.debug("in findConsumexFromConsumex");
		WTArrayList result = new WTArrayList();
		QueryResult qr = null;

		// find persisted path in same context
		WTCollection col = findPersistedPath(part, false);
		Iterator iter = col.persistableIterator();
		log.debug("look for a pesisted path:"+col.size());
		while (iter.hasNext()) {
			PathOccurrence  subP = (PathOccurrence) iter.next();
			qr = null;
			if (isConsumes) {
				qr = PersistenceHelper.manager.navigate(subP,
						"upstream",
						ConsumptionLink.class, false);
				// for each consumption link
				while( qr.hasMoreElements() ) {
					ConsumptionLink cl = (ConsumptionLink) qr.nextElement();

					// validate that every path are pointing to an existing Uses and Parent Link
					if( validateConsumptionLinkPath(cl, isConsumes) ) {
						result.add(cl.getUpstream());
					}
				}
			} else {
				qr = PersistenceHelper.manager.navigate(subP,
						"downstream",
						ConsumptionLink.class, false);
				// for each consumption link
				while( qr.hasMoreElements() ) {
					ConsumptionLink cl = (ConsumptionLink) qr.nextElement();

					// validate that every path are pointing to an existing Uses and Parent Link
					if( validateConsumptionLinkPath(cl, isConsumes) ) {
						result.add(cl.getDownstream());
					}
				}

			}
		}

		if( result.size() > 0 ) {
			log.debug("found something:"+result.size());
			return result;
		}

		// Nothing hve been found, look if maybe we can find something with
		// composition
		log.debug("found nothing, let's look if we have a path by composition");
		// Sub-context matches, tried only when the same-context search gave nothing.
		Iterator parts = findPersistedPath(part, true).persistableIterator();

		if (parts != null) {
			while (parts.hasNext()) {
				PathOccurrence  subP = (PathOccurrence) parts.next();
				qr = null;
				// This navigation only checks that links exist; the links are read again below.
				if (isConsumes) {
					qr = PersistenceHelper.manager.navigate(subP,
							"upstream",
							ConsumptionLink.class);
				} else {
					qr = PersistenceHelper.manager.navigate(subP,
							"downstream",
							ConsumptionLink.class);
				}

				// found something?
				if (qr.hasMoreElements()) {
					PathOccurrence partChild = subtract(part, subP);

					// Rated without a holder and with bSkipCCSpecs true, so a consumed leftover
					// gives 1.
					int consumed = getConsumptionStatus(partChild, isConsumes, true);
					if (consumed == 1 || consumed == 2) {
						// the current part has one or more subpath consumed
						// return all consumption linked to the leaf
						WTCollection partsList = findConsumexFromConsumex(partChild, isConsumes);
						
						// Loop on every consumption link of the main root
						if (isConsumes) {
							// The argument false returns the links themselves, needed to reach
							// their end paths.
							qr = PersistenceHelper.manager.navigate(subP,
									"upstream",
									ConsumptionLink.class, false);
						} else {
							qr = PersistenceHelper.manager.navigate(subP,
									"downstream",
									ConsumptionLink.class, false);
						}
						while (qr.hasMoreElements()) {
							ConsumptionLink link = (ConsumptionLink) qr
									.nextElement();
							// for each links of the path, add every children
							// of the leaf under this path
							Iterator partsIter = partsList.persistableIterator();
							while (partsIter.hasNext()) {
								PathOccurrence pL = (PathOccurrence) partsIter.next();
								log
									.debug("found something");
								
								// addPath returns the link's end unchanged when the leftover path
								// does not belong under it.
								if (isConsumes)
									result.add(addPath(pL, link.getUpstream()));
								else
									result.add(addPath(pL, link.getDownstream()));
							}
						}
					}
				}
			}
		}
		return result; // return empty result, no match
	}

	/**
	 * Walks the path node by node along its sub paths. For each node it takes the parent object at
	 * role A of the node's usage link and looks for a consumable equivalence link on that parent
	 * (as downstream end when isTruncate2, else as upstream end) whose other end's master appears
	 * in otherSide. At the first hit the nodes walked so far are rebuilt with the parent's master
	 * as context. Returns null when no node qualifies or a uses occurrence is missing.
	 */
	private Persistable _truncatePathToConsumableLink(PathOccurrence pathOccurrence,
			NCServerHolder nch,
			boolean isDownstream,
			Persistable otherSide,
			boolean isTruncate2,
			LinkedList<PathOccurrence> truncatedPath) throws WTException
	{
		log.debug("in truncateToNearestConsumable");
		// Callers may pass a list; the nodes walked are appended to it.
		if (truncatedPath == null) {
			truncatedPath = new LinkedList<>();
		}
		PathOccurrenceMasterContext context = null;
		try {
			UsesOccurrence uses = null;
			// A downstream path reads its uses occurrence directly; otherwise it is resolved under
			// nch.
			if (isDownstream) {
				uses = WTAssociativityHelper.getUsesOccurrence(pathOccurrence);
			} else {
				uses = WTAssociativityHelper.getUsesOccurrenceFromPartPathOccurrence(pathOccurrence, nch);
			}
			if (uses != null) {
				Iterated parent = (Iterated) ((OccurrenceableLink) uses.getLinkReference().getObject()).getRoleAObject();
				QueryResult links = getEquivalenceLinks(parent, isTruncate2);
				boolean nothingFound = true;
				while (links.hasMoreElements()) {
					EquivalenceLink link = (EquivalenceLink) links.nextElement();
					// Only consumable links can truncate a path.
					if (!link.getIsConsumable()) {
						continue;
					}
					log.debug("the link is consumable");
					boolean common = false;
					if (isTruncate2) {
						common = containMastered(otherSide, link.getUpstream().getMaster());
					} else {
						common = containMastered(otherSide, link.getDownstream().getMaster());
					}
					if (!common) {
						log.debug("but is not common");
						continue;
					}
					log.debug("and is common");
					truncatedPath.add(pathOccurrence);
					// The parent's master becomes the context of the rebuilt path, so the cast
					// requires it to be a PathOccurrenceMasterContext.
					context = (PathOccurrenceMasterContext) parent.getMaster();
					nothingFound = false;
					break;
				}
				if (nothingFound) {
					log.debug("we have found nothing yet, verify a subpath (if any)");
					ObjectReference subRef = pathOccurrence.getSubPathReference();
					PathOccurrence subPath = null;
					if (subRef != null) {
						subPath = (PathOccurrence) subRef.getObject();
					}
					// The current node stays in the list and the search moves to the next node
					// with the same list.
					if (subPath != null) {
						truncatedPath.add(pathOccurrence);
						Persistable truncated = _truncatePathToConsumableLink(subPath, nch, isDownstream, otherSide,
								isTruncate2, truncatedPath);
						if (truncated != null) {
							return truncated;
						}
					} else {
						log.debug("no more subpath, and we have found nothing...");
						// Dead end: the list is emptied, and with no context the rebuild below
						// returns null.
						truncatedPath.clear();
					}
				}
			}
		} catch (WTPropertyVetoException e) {
			e.printStackTrace();
			throw new WTException(e);
		} catch (OccurrenceException e) {
			e.printStackTrace();
			throw new WTException(e);
		} catch (QueryException e) {
			e.printStackTrace();
			throw new WTException(e);
		}
		PathOccurrence result = constructTruncatedPath(context, truncatedPath);
		if (log.isDebugEnabled()) {
			if (result instanceof PathOccurrence) {
				log.debug("returning the following path:" + WTAssociativityHelper.dumpPathOccurrence(result));
			} else {
				log.debug("returning the following path:" + result);
			}
		}
		return result;
	}

	// equivalence links having the given iterated as downstream (isTruncate2) or upstream end
	private QueryResult getEquivalenceLinks(Iterated iterated, boolean isTruncate2) throws WTException, WTPropertyVetoException
	{
		QuerySpec spec = new QuerySpec(EquivalenceLink.class);
		spec.setUseBind(true);
		spec.appendOpenParen();
		SearchCondition condition = null;
		if (isTruncate2) {
			condition = new SearchCondition(EquivalenceLink.class, "roleBObjectRef.key", "=",
					(ObjectIdentifier) ObjectReference.newObjectReference(iterated).getKey());
		} else {
			condition = new SearchCondition(EquivalenceLink.class, "roleAObjectRef.key", "=",
					(ObjectIdentifier) ObjectReference.newObjectReference(iterated).getKey());
		}
		spec.appendWhere(condition, new int[]{0});
		spec.appendCloseParen();
		if (log.isDebugEnabled()) {
			log.debug("about to perform the following query: " + spec);
		}
		// Returns the links themselves; an iterated with no link gives an empty result.
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);
		log.debug("number of result returned:" + qr.size());
		return qr;
	}

	// rebuilds the collected path occurrences under the new context, the first element being the root
	private PathOccurrence constructTruncatedPath(PathOccurrenceMasterContext context, List<PathOccurrence> truncatedPath) throws WTException
	{
		// Nothing to rebuild without a context or nodes.
		if (context == null) {
			return null;
		}
		if (truncatedPath.isEmpty()) {
			return null;
		}
		log.debug("we have found something, let's dynamically build a path, with that new context");
		PathOccurrence first = truncatedPath.get(0);
		// When the first node already lies in the new context it is returned as is, with its own
		// sub path.
		if (PersistenceHelper.isEquivalent(first.getContextReference().getObject(), context)) {
			return first;
		}
		PathOccurrence result = null;
		// Clones are built from the last node to the first, each taking the previous clone as its
		// sub path. Example: [N0, N1] gives N1', then N0' with sub path N1', and N0' is returned.
		for (int i = truncatedPath.size() - 1; i >= 0; i--) {
			try {
				PathOccurrence occurrence = cloneOccurrenceWithNewContext(truncatedPath.get(i), context);
				if (result != null) {
					occurrence.setSubPath(result);
				}
				result = occurrence;
			} catch (WTPropertyVetoException e) {
				e.printStackTrace();
				throw new WTException(e);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new WTException(e);
			} catch (InstantiationException e) {
				e.printStackTrace();
				throw new WTException(e);
			}
		}
		return result;
	}
	
	private PathOccurrence cloneOccurrenceWithNewContext(
		PathOccurrence currentOccurrence,
		PathOccurrenceMasterContext newContext)
	throws InstantiationException, IllegalAccessException,
	WTPropertyVetoException, WTException
{
	// New node of the same class through the no-argument constructor; only the uses reference and
	// the new context are set, and the sub path is left to the caller.
	PathOccurrence newOccurrence = (PathOccurrence) currentOccurrence.getClass().newInstance();
	newOccurrence.setUsesReference(currentOccurrence.getUsesReference());
	newOccurrence.setContextReference(ObjectReference.newObjectReference(newContext));

	return newOccurrence;
}

	/**
	 * Multiplies the occurrence matrices from the last element to the first, so the result is
	 * M[n-1] x ... x M[0]; nulls are skipped and occurrences without a transform count as
	 * identity. Example: [leaf, parent] gives parent x leaf.
	 */
	private Matrix4d getAbsoluteTransformationMatrix( LightWeightPath path ) {
		Matrix4d result = new Matrix4d();
		result.setIdentity();
		// Reverse to get context first and latest occurrence, last
		for( int i = path.size()-1; i >= 0; i-- ) {
			PartUsesOccurrence o = (PartUsesOccurrence) path.get(i);
			if (o != null) {
				Matrix4d l = new Matrix4d();
				if( !o.isHasTransform() ) {
					l.setIdentity();
				} else {
					l = o.toMatrix4d();
				}
				result.mul(l);
			}
		}
		return result;
	}
	
       
	/**
	 * Recursive: abs(path) = abs(sub path) x local(path), where local is the transform of the
	 * path's uses occurrence under ncs, or identity when it has none or none is found. A null sub
	 * path is not a PartPathOccurrence, so the recursion ends there with identity.
	 */
	private Matrix4d getAbsoluteTransformationMatrix(PathOccurrence path, NCServerHolder ncs) throws WTException, OccurrenceException {
  	Matrix4d result = new Matrix4d();
  	result.setIdentity();
		
  	if( !(path instanceof PartPathOccurrence) ) {
  		return result;
  	}
  	
		PartUsesOccurrence uses = (PartUsesOccurrence) WTAssociativityHelper.getUsesOccurrenceFromPartPathOccurrence(path, ncs);
		if( uses != null ) {
			Matrix4d l= new Matrix4d();
			if( !uses.isHasTransform() ) {
				l.setIdentity();
			} else {
				l = uses.toMatrix4d();
			}
			result = l;
		}
		
		// sub.mul(result) puts the parent chain on the left, so the node's own transform is
		// applied first.
		Matrix4d sub = getAbsoluteTransformationMatrix(path.getSubPath(), ncs);
		sub.mul(result);
		
  	return sub;
  }

	       
	/**
	 * Like the holder form, but the node's own occurrence comes from the given map; its sub path
	 * is resolved through the holder form.
	 */
	private Matrix4d getAbsoluteTransformationMatrix(PathOccurrence path, Map<PathOccurrence, UsesOccurrence> uses, NCServerHolder ncs) throws WTException, OccurrenceException {
  	Matrix4d result = new Matrix4d();
  	result.setIdentity();
		
  	if( !(path instanceof PartPathOccurrence) ) {
  		return result;
  	}
  	
		PartUsesOccurrence u = (PartUsesOccurrence) uses.get(path);
		if( u != null ) {
			Matrix4d l= new Matrix4d();
			if( !u.isHasTransform() ) {
				l.setIdentity();
			} else {
				l = u.toMatrix4d();
			}
			result = l;
		}
		
		Matrix4d sub = getAbsoluteTransformationMatrix(path.getSubPath(), ncs);
		sub.mul(result);
		
  	return sub;
  }

	/**
	 * True when the fractional part exceeds 0.00001. Example: 2.5 leaves 0.5 and gives true;
	 * 3.000001 gives false.
	 */
	private boolean hasDecimalPart(double value) {
		if (value%1 > 0.00001) {
			return true; //has decimal value
		}
		
		return false;
	}

	/**
	 * Only view-managed downstream objects are propagated; a downstream whose id is in the shared
	 * set is being saved by adjustDownstreamEquivalenceLink, so its link is not copied again.
	 */
	private void propagateEquivalenceLinkToBOMGroup(EquivalenceLink link)
			throws WTException, WTPropertyVetoException {

		Iterated downstream = link.getDownstream();

		if (downstream instanceof ViewManageable)
		{
			boolean alreadyCreated;
			// The set is read under its own lock, as everywhere it is used.
			synchronized (CREATED_EQUIVALENCE_LINK_ID_MAP) {
				alreadyCreated = CREATED_EQUIVALENCE_LINK_ID_MAP.contains(PersistenceHelper.getObjectIdentifier(link.getDownstream()));
			}
			if (alreadyCreated)
			{
				return;
			}

			adjustDownstreamEquivalenceLink((ViewManageable) downstream, link);
		}
	}

	/**
	 * Copies link onto the latest iteration of each other view and variation version in the
	 * downstream's group, except versions that already have an equivalent from the same upstream
	 * in the same contexts. A version checked out by the current user gets the copy on its working
	 * copy; one checked out by someone else raises error 18.
	 */
	private void adjustDownstreamEquivalenceLink(ViewManageable downstream, EquivalenceLink link)
					throws WTException, WTPropertyVetoException {
		// One object per combination of view and variations; see
		// getAllAlternateIterationsInBOMGroup.
		WTCollection allViewVersions = getAllAlternateIterationsInBOMGroup(downstream.getClass(),
				downstream.getMaster(), downstream.getView(),
				downstream.getVariation1(), downstream.getVariation2(), true);
		Iterator viewVersions = allViewVersions.persistableIterator();

		// The link's own contexts, so existing equivalents are looked up in the same pair.
		ViewReference upstreamContextVR[][] = new ViewReference[1][1];
		upstreamContextVR[0][0] = ViewReference.newViewReference(link.getUpstreamContext());
		ViewReference downstreamContextVR[][] = new ViewReference[1][1];
		downstreamContextVR[0][0] = ViewReference.newViewReference(link.getDownstreamContext());

		ObjectReference orUpstream = ObjectReference.newObjectReference(link.getUpstream());
		// bReturnClassName true and back true give the objects at role B of links whose role A is
		// the upstream; row 0, column 0 is the only cell.
		QueryResult existingUpstreamEquivalencesqr = WTAssociativityHelper.convertObjectReferenceToPersistableQueryResult(
				WTAssociativityHelper.service.findEquivalent( new ObjectReference[]{orUpstream}, upstreamContextVR,
				downstreamContextVR, true, true))[0][0];
		HashSet<Iterated> equivalentItrUpstream = new HashSet<Iterated>();
		while(existingUpstreamEquivalencesqr.hasMoreElements()) {
			Iterated item = (Iterated) existingUpstreamEquivalencesqr.nextElement();
			// Checked-out objects and those being checked in are left out of the exclusion set.
			if (item instanceof Workable) {
				WorkInProgressState iterState = ((Workable)item).getCheckoutInfo().getState();
				if (iterState.equals(WorkInProgressState.CHECKED_OUT) ||
						iterState.equals(WorkInProgressState.TO_CHECKED_IN)) {
					continue;
				}
			}
			equivalentItrUpstream.add(item);
		}

		WTPrincipal user = null;
		while (viewVersions.hasNext()) {
			Iterated item = (Iterated)viewVersions.next();
			// Versions already linked, and the upstream itself, are skipped.
			if (equivalentItrUpstream.contains(item) || item.equals(link.getUpstream())) {
				continue;
			}
			if (item instanceof Workable) {
				WorkInProgressState iterState = ((Workable)item).getCheckoutInfo().getState();
				if (iterState.equals(WorkInProgressState.CHECKED_OUT) ||
						iterState.equals(WorkInProgressState.TO_CHECKED_IN)) {
					// The session principal is read once, at the first checked-out version.
					if (user == null) // check if the user is the checkout owner
					{
						user = SessionHelper.getPrincipal();
					}
					if (user != null && !WorkInProgressHelper.isCheckedOut((Workable)item, user) ) {
						Object[] args = {((WTObject)item).getDisplayIdentity()};
						throw new WTException(RESOURCE,
								"18", args);
					}

					// Only the working copy receives the link; a version with none is skipped.
					Workable workingCopy = WorkInProgressHelper.service.workingCopyOf((Workable)item);
					if (workingCopy == null) {//No need to propogate workingcopy links
						continue;
					}

					if (equivalentItrUpstream.contains(workingCopy) ) {
						continue;
					}
					item = workingCopy;
				}

			}
			// The copy starts as a duplicate of link, and only its downstream end is changed here.
			EquivalenceLink newEquivalenceLink = (EquivalenceLink) link.duplicate();
			newEquivalenceLink.setDownstream(item);
			try {
				// The item's id sits in the set only while its save runs, so the POST_STORE
				// listener fired by that save skips it; finally removes it even when the save
				// fails.
				synchronized (CREATED_EQUIVALENCE_LINK_ID_MAP) {
					CREATED_EQUIVALENCE_LINK_ID_MAP.add(PersistenceHelper.getObjectIdentifier(item));
				}
				PersistenceHelper.manager.save(newEquivalenceLink);
			} finally {
				synchronized (CREATED_EQUIVALENCE_LINK_ID_MAP) {
					CREATED_EQUIVALENCE_LINK_ID_MAP.remove(PersistenceHelper.getObjectIdentifier(item));
				}
			}
		}
	}

   	
	/**
	 * Returns one object per combination of view, variation 1 and variation 2 among the rows for
	 * master that pass the view and variation conditions and, with isLatest, the latest-iteration
	 * condition. Rows are ordered by version sort id with descending false; a later row for the
	 * same combination replaces an earlier one, so each keeps the last row in that order.
	 */
	private WTCollection getAllAlternateIterationsInBOMGroup(Class objectType,
			Mastered master, ViewReference view,
			Variation1 variation1,
			Variation2 variation2,
			boolean isLatest) throws WTException, WTPropertyVetoException {
		QuerySpec qs = new QuerySpec();
		int[] fromIndicies =
		{
			qs.appendClassList(objectType, true)
		};

		// Only objectType itself, not subclasses.
		qs.setDescendantsIncluded(false, fromIndicies[0]);

		ColumnExpression sortColumn = null;
		// Only versioned types get a sort column; without it the row order, and so which row wins
		// per key, is not set here.
		if (Versioned.class.isAssignableFrom(objectType) ) {
			sortColumn  = (ColumnExpression) new ClassAttribute(
				objectType, "versionInfo.identifier.versionSortId");
			sortColumn.setColumnAlias("sortId");
			qs.appendSelect(sortColumn,fromIndicies,true);
		}

		qs.appendWhere(VersionControlHelper.getSearchCondition(
			objectType, master),
			fromIndicies);
		qs = (QuerySpec) ViewHelper.appendWhereView(qs, objectType,
		 fromIndicies, view, false);
		qs = (QuerySpec) ViewHelper.appendWhereVariation(qs, objectType,
		  fromIndicies, Variation1.class, variation1, false);
		qs = (QuerySpec) ViewHelper.appendWhereVariation(qs, objectType,
		fromIndicies, Variation2.class, variation2, true);

		if (isLatest){
			qs.appendAnd();
			qs.appendWhere(VersionControlHelper.getSearchCondition(
				objectType, true), fromIndicies);
		}

		if (sortColumn != null) {
			qs.appendOrderBy(new OrderBy(sortColumn,false),new int[] { 0});
		}

		QueryResult result = PersistenceServerHelper.manager.query((StatementSpec) qs);

		HashMap<String, Persistable> latestViewVersionsMap = new HashMap<String, Persistable>();
		while (result.hasMoreElements()) {
			Object[] o = (Object[]) result.nextElement();
			Object masterPart = o[0];
			if (masterPart instanceof ViewManageable)
			{
				// Key built from the string forms of view, variation 1 and variation 2.
				latestViewVersionsMap.put(((ViewManageable)masterPart).getView() + "-" +
							((ViewManageable)masterPart).getVariation1() + "-" +
							((ViewManageable)masterPart).getVariation2() , (Persistable)masterPart);
			}
		}

		WTCollection viewVersionIterations = new WTHashSet(result.size());
		Iterator latestViewVersionsMapItr = latestViewVersionsMap.values().iterator();

		while (latestViewVersionsMapItr.hasNext()) {
			viewVersionIterations.add(latestViewVersionsMapItr.next());
		}

		return viewVersionIterations;
	}



	/**
	 * Creates one consumable equivalence link for every downstream and upstream pair not already
	 * linked, with each part's view as context, after removing duplicates from both arrays. When
	 * no link is created, a single pair raises error 7 naming both parts, otherwise error 17.
	 * Example: downstream D and upstreams U1 and U2, with D already linked to U1, creates only the
	 * D to U2 link.
	 */
	@Override
	public void createEquivalenceLinks(WTPart[] downstreamParts, WTPart[] upStreamParts) throws WTException, WTPropertyVetoException
	{				
		ArrayList<WTPart> equivalentItrUpstream = new ArrayList<WTPart>();
		boolean unableToLinkPart = true;
		
		QueryResult existingUpstreamEquivalences = null;
		WTPart existingUpstreamEquivalence = null;
		EquivalenceLink newEquivalenceLink = null;

		WTPart downstreamPartsTmp [] = removeDuplicate(downstreamParts);
		WTPart upStreamPartsTmp [] = removeDuplicate(upStreamParts);
		
		int downstreamPartsLength = downstreamPartsTmp.length;
		int upstreamPartsLength = upStreamPartsTmp.length;
		
		for (int i = 0; i < downstreamPartsLength; i++) {
			// Existing upstream equivalents of this downstream, gathered fresh for each downstream
			// and cleared at the end of its pass.
			existingUpstreamEquivalences = WTAssociativityHelper.service.findUpstreamEquivalent(downstreamPartsTmp[i]);
			while (existingUpstreamEquivalences.hasMoreElements()) {
				existingUpstreamEquivalence = (WTPart) existingUpstreamEquivalences.nextElement();
				equivalentItrUpstream.add(existingUpstreamEquivalence);
			}
			
			for (int j = 0; j < upstreamPartsLength; j++) {
				if (equivalentItrUpstream.contains(upStreamPartsTmp[j])) {
					continue;
				}
				newEquivalenceLink = EquivalenceLink.newEquivalenceLink(upStreamPartsTmp[j], downstreamPartsTmp[i]);
				newEquivalenceLink.setIsConsumable(true);	
				newEquivalenceLink.setUpstreamContextRef(upStreamPartsTmp[j].getView());
				newEquivalenceLink.setDownstreamContextRef(downstreamPartsTmp[i].getView()) ;
				newEquivalenceLink =   (EquivalenceLink) PersistenceHelper.manager.save(newEquivalenceLink);
				if (log.isDebugEnabled())
					log.debug("Created Equivalence Link between Upstream Part " + upStreamPartsTmp[j].getName() + ","+  upStreamPartsTmp[j].getNumber() + 
							" and Downstream Part " + downstreamPartsTmp[i].getName() + ", "+ downstreamPartsTmp[i].getNumber());
				unableToLinkPart = false;
			}
			equivalentItrUpstream.clear();
		}
		
		if (unableToLinkPart) 
		{
			if (downstreamPartsTmp.length == 1 && upStreamPartsTmp.length == 1)
			{
				Object[] objs = new Object[] { downstreamPartsTmp[0].getIdentity() + "->" + upStreamPartsTmp[0].getIdentity() };
				throw new WTException(RESOURCE, "7", objs);

			}
			else
			{
				throw new WTException(RESOURCE, "17", null);
			}
		}
	}
	
	/**
	 * Removes duplicates through a WTHashSet, so the output follows the set's order, not the
	 * input's.
	 */
	private WTPart[] removeDuplicate(WTPart[] inputArray)
	{
	    List<WTPart> myList = Arrays.asList(inputArray);
	    WTHashSet hashSet = new WTHashSet(myList);
	    WTPart[] outputArray = new WTPart[hashSet.size()];
	    hashSet.toArray(outputArray);
	    return outputArray;
	}
	
	/**
	 * A list of parts from tail at index 0 to root at the last index; both accessors return null
	 * for an empty list.
	 */
	class PartPath
	{
		private List<WTPart> path;
		
		public PartPath( List<WTPart> path )
		{
			this.path = path;
		}
		
		public List<WTPart> getPath()
		{
			return path;
		}
		
		public WTPart getTail()
		{
			if (path.size()==0)
			{
				return null;
			}
			return path.get(0);
		}
		
		public WTPart getRoot()
		{
			if (path.size()==0)
			{
				return null;
			}
			return path.get(path.size()-1);
		}

		@Override
		public String toString()
		{
			return path.toString();
		}
	}
	
	/**
	 * Path form: paths are reduced to one per tail, the first one kept. For each tail pair not yet
	 * linked, the contexts come from getCommonEquivalenceContexts and a consumable link is
	 * created. Errors 7 and 17 follow the same rule as the array form.
	 */
	@Override
	public void createEquivalenceLinks(List<List<WTPart>> downstreamPath, List<List<WTPart>> upStreamPath, 
			NCServerHolder downstreamNCS, NCServerHolder upstreamNCS) throws WTException, WTPropertyVetoException
	{
		boolean unableToLinkPart = true;
		
		
		// Remove duplicates and build list for targets to be later used 
		Map<WTPart, PartPath> downstreamMap = removeDuplicatePathsAndConstructMap(downstreamPath);
		Map<WTPart, PartPath> upstreamMap = removeDuplicatePathsAndConstructMap(upStreamPath);
		
		
		for (WTPart downstreamTail : downstreamMap.keySet()) {
			QueryResult existingUpstreamQR = WTAssociativityHelper.service.findUpstreamEquivalent(downstreamTail);
			List<WTPart> equivalentItrUpstream = new ArrayList<WTPart>();
			while (existingUpstreamQR.hasMoreElements())
			{
				equivalentItrUpstream.add( (WTPart) existingUpstreamQR.nextElement());
			}
			for (WTPart upstreamTail : upstreamMap.keySet()) {
				if (equivalentItrUpstream.contains(upstreamTail) ) {
					continue;
				}
				
				// find context to use
				CommonEquivalenceContext commons = getCommonEquivalenceContexts(downstreamMap.get(downstreamTail), upstreamMap.get(upstreamTail), downstreamNCS, upstreamNCS);
				
				createEquivalenceLink(downstreamTail, upstreamTail, commons.downstreamContext, commons.upstreamContext);
				unableToLinkPart = false;
			}
		}
		
		if (unableToLinkPart) 
		{
			if (downstreamMap.size() == 1 && upstreamMap.size() == 1)
			{
				WTPart firstDownstream = downstreamMap.keySet().iterator().next();
				WTPart firstUpstream = upstreamMap.keySet().iterator().next();
				Object[] objs = new Object[] { firstDownstream.getIdentity() + "->" + firstUpstream.getIdentity() };
				throw new WTException(RESOURCE, "7", objs);

			}
			else
			{
				throw new WTException(RESOURCE, "17", null);
			}
		}
	}
	
	/**
	 * Builds a consumable link with view references made from the two contexts and saves it.
	 */
	private void createEquivalenceLink(WTPart downstream, WTPart upstream, View downstreamContext, View upstreamContext) throws WTException, WTPropertyVetoException
	{
		EquivalenceLink newEquivalenceLink = EquivalenceLink.newEquivalenceLink(upstream, downstream);
		newEquivalenceLink.setIsConsumable(true);	
		newEquivalenceLink.setDownstreamContextRef(ViewReference.newViewReference(downstreamContext)) ;
		newEquivalenceLink.setUpstreamContextRef(ViewReference.newViewReference(upstreamContext));
		newEquivalenceLink =   (EquivalenceLink) PersistenceHelper.manager.save(newEquivalenceLink);
	}
	
	/**
	 * Keyed by tail; null or empty paths and null tails are skipped, and the first path for a tail
	 * wins.
	 */
	private Map<WTPart, PartPath> removeDuplicatePathsAndConstructMap(List<List<WTPart>> inputArray)
	{
		Map<WTPart, PartPath> map = new HashMap<>();
		for (List<WTPart> path : inputArray) {
			if (path == null || path.size()<=0) {
				continue;
			}
			
			WTPart tail = path.get(0);
			
			if (tail != null && !map.containsKey(tail)) {
				map.put(tail, new PartPath(path));
			}
		}
	    return map;
	}
	
	@Override
	public List<CommonEquivalenceContext> getCommonEquivalenceContextsMulti(List<List<WTPart>> downstreamPath, List<WTPart> upstreamPath, NCServerHolder downstreamNCS, List<NCServerHolder> upstreamNCSs) throws WTException
	{
		List<PartPath> paths = new ArrayList<PartPath>(downstreamPath.size());
		for (List<WTPart> path : downstreamPath)
		{
			paths.add(new PartPath(path));
		}
		// The result list is parallel to downstreamPath; upstreamNCSs is read by index for paths
		// that fall back to config specs.
		List<CommonEquivalenceContext> commons = getCommonEquivalenceContextsMulti(paths, new PartPath(upstreamPath), downstreamNCS, upstreamNCSs);
		return commons;
	}
	
	@Override
	public CommonEquivalenceContext getCommonEquivalenceContexts(List<WTPart> downstreamPath, List<WTPart> upstreamPath, NCServerHolder downstreamNCS, NCServerHolder upstreamNCS) throws WTException
	{
		return getCommonEquivalenceContexts(new PartPath(downstreamPath), new PartPath(upstreamPath), downstreamNCS, upstreamNCS);
	}
	
	/**
	 * Tries every downstream part against every upstream part, in path order, for an existing
	 * consumable link with both contexts set; the first one found supplies the contexts and the
	 * link. Otherwise each side uses its tail's view, or the first view from its holder's config
	 * specs, and the link stays null.
	 */
	private CommonEquivalenceContext getCommonEquivalenceContexts(PartPath downstreamPath, PartPath upstreamPath, NCServerHolder downstreamNCS, NCServerHolder upstreamNCS) throws WTException
	{
		// rather than returning a single context pair, we search and match all existing 
		// parts on both paths to return the context where we have
		// if none was found we will fall back on existing behavior
		for ( WTPart downstream : downstreamPath.getPath() ) {
			for (WTPart upstream : upstreamPath.getPath()) {
				// One equivalence query per pair; a part paired with itself gives null.
				EquivalenceLink link = getConsumableEquivalenceLink(downstream, upstream);
				if (link != null && link.getUpstreamContext() != null && link.getDownstreamContext() != null)
				{
					CommonEquivalenceContext common = new CommonEquivalenceContext(link.getUpstreamContext(), link.getDownstreamContext(), link);
					return common;
				}
			}
		}
		CommonEquivalenceContext commons = new CommonEquivalenceContext(null, null, null);
		
		WTPart upstreamTail =  upstreamPath.getTail();
		if (upstreamTail != null && upstreamTail.getView() != null )
		{
			commons.upstreamContext = (View) upstreamTail.getView().getObject();
		}
		else
		{
			commons.upstreamContext = getFirstValidViewFromConfigSpecs(upstreamNCS);
		}
		
		WTPart downstreamTail = downstreamPath.getTail();

		if ( downstreamTail != null && downstreamTail.getView() != null )
		{
			commons.downstreamContext = (View) downstreamTail.getView().getObject();
		}
		else
		{
			commons.downstreamContext = getFirstValidViewFromConfigSpecs(downstreamNCS);
		}
		

		return commons;
	}
	
	// a lot of duplicate code from getCommonEquivalenceContexts
	private List<CommonEquivalenceContext> getCommonEquivalenceContextsMulti(List<PartPath> downstreamPaths, PartPath upstreamPath, NCServerHolder downstreamNCS, List<NCServerHolder> upstreamNCSs) throws WTException
	{		
		QueryResult[] equivalentResultSet = null;
		
		List<WTPart> upstreamPartList = upstreamPath.getPath();
		ObjectReference[] upstreamPartQueryResult = new ObjectReference[upstreamPartList.size()];
		for (int i = 0; i < upstreamPartList.size(); i++ )
		{
			upstreamPartQueryResult[i] = ObjectReference.newObjectReference(upstreamPartList.get(i));
		}
		
		Map<WTPart, List<EquivalenceLink>> upstreamEquivalentMap = new HashMap<>();
		// No holder, no contexts, process type -1 and no predecessor search: raw links per part,
		// in slots parallel to upstreamPartList.
		equivalentResultSet = findAndFilterEquivalent(upstreamPartQueryResult, null, null, null, false, -1, false, false);
		
		if ( equivalentResultSet != null && equivalentResultSet.length > 0 ) {
			for (int i = 0; i < equivalentResultSet.length; i++) {
				List<EquivalenceLink> links = new ArrayList<>();
				QueryResult result = equivalentResultSet[i];
				if (result != null) {
					WTCollection collection = new WTArrayList(result);					
					for (Iterator iterator = collection.persistableIterator(); iterator.hasNext();) {
						EquivalenceLink link = (EquivalenceLink) iterator.next();
						links.add(link);
					}
				}
				upstreamEquivalentMap.put(upstreamPartList.get(i), links);
			}
		}
		List<CommonEquivalenceContext> commonsList = new ArrayList<CommonEquivalenceContext>();
		
		for ( int i = 0; i < downstreamPaths.size(); i++ ) {
			PartPath downstreamPath = downstreamPaths.get(i);
			boolean foundCommonEquivalenceContext = false;
			
			// rather than returning a single context pair, we search and match all existing 
			// parts on both paths to return the context where we have
			// if none was found we will fall back on existing behavior
			downstream: for ( WTPart downstream : upstreamPath.getPath() ) {
				// Every part of upstreamPath has an entry, possibly empty, since the map was
				// filled by index.
				List<EquivalenceLink> downEquivalentLinks = upstreamEquivalentMap.get(downstream);//equivalent links to downstream part
				for (WTPart upstream : downstreamPath.getPath()) {//upstream Part
					for (EquivalenceLink link : downEquivalentLinks) {
						// The first qualifying link ends the search for this downstream path.
						if ( link.getUpstream().equals(upstream) && link.getIsConsumable() && link.getUpstreamContext() != null && link.getDownstreamContext() != null) {
							CommonEquivalenceContext commons = new CommonEquivalenceContext(link.getUpstreamContext(), link.getDownstreamContext(), link);
							commonsList.add(commons);
							foundCommonEquivalenceContext = true;
							break downstream;
						}
					}
				}
			}
			
			if (!foundCommonEquivalenceContext)
			{
				CommonEquivalenceContext commons = new CommonEquivalenceContext(null, null, null);
				
				WTPart upstreamTail =  downstreamPath.getTail();
				if (upstreamTail != null && upstreamTail.getView() != null )
				{
					commons.upstreamContext = (View) upstreamTail.getView().getObject();
				}
				else
				{
					// upstreamNCSs needs an entry at index i whenever this fallback is taken.
					commons.upstreamContext = getFirstValidViewFromConfigSpecs(upstreamNCSs.get(i));
				}
				
				WTPart downstreamTail = upstreamPath.getTail();

				if ( downstreamTail != null && downstreamTail.getView() != null )
				{
					commons.downstreamContext = (View) downstreamTail.getView().getObject();
				}
				else
				{
					commons.downstreamContext = getFirstValidViewFromConfigSpecs(downstreamNCS);
				}
				

				commonsList.add(commons);
			}
		}
		return commonsList;
	}

	/**
	 * Returns the first consumable link from upstream to downstream, searched among all links of
	 * downstream without navigation criteria; null for the same part or when no link qualifies.
	 */
	private EquivalenceLink getConsumableEquivalenceLink(WTPart downstream, WTPart upstream) throws WTException
	{
		if ( (upstream.equals(downstream)) )
		{
			return null;
		}
		
		WTCollection filteredEquivalentEquivalents =  new WTArrayList();
		
		// upstream false matches downstream at role B of the links.
		QueryResult[] equivalentResultSet = WTAssociativityHelper.service.findAndFilterEquivalent( new ObjectReference[]{ObjectReference.newObjectReference(downstream)},
				null, null, null,
				false, -1, false, false);
		
		if ( equivalentResultSet != null && equivalentResultSet.length > 0 ) {
			if (equivalentResultSet[0].hasMoreElements()) {
				filteredEquivalentEquivalents.addAll(equivalentResultSet[0]);
			}
		}
		
		Iterator equivalentEquivalents = filteredEquivalentEquivalents.persistableIterator();
		while (equivalentEquivalents.hasNext())
		{
			EquivalenceLink eq = (EquivalenceLink) equivalentEquivalents.next();
			if ( eq.getUpstream().equals(upstream) && eq.getIsConsumable() )  
			{
				return eq;
			}
		}
		return null;
	}
	
	/**
	 * Returns the view of the first WTPartStandardConfigSpec, or of the standard spec inside the
	 * first WTPartConfigSpec that has one, in the holder's order; null when there are no config
	 * specs or none of these kinds. The view found may itself be null.
	 */
	private View getFirstValidViewFromConfigSpecs(NCServerHolder nch)
	{
		if (!NCServerHolder.doesNavigationCriteriaContainConfigSpecs(nch))
		{
			return null;
		}

		for (ConfigSpec spec : nch.getNavigationCriteria().getConfigSpecs()) {
			if (spec instanceof WTPartStandardConfigSpec) {
				return ((WTPartStandardConfigSpec)spec).getView();
			}
			if (spec instanceof WTPartConfigSpec) {
				if (((WTPartConfigSpec)spec).getStandard() != null)
				{
					return ((WTPartConfigSpec)spec).getStandard().getView();
				}
			}
		}
		return null;
	}

	
	/**
	 * Replaces each PartUsesOccurrence reference in every path with the reference of its usage
	 * link, using one batch query for all paths; other references keep their place. When no path
	 * holds an occurrence the original collection is returned as is; otherwise a new set of new
	 * lists.
	 */
	@Override
	public Collection<WTList> convertOccurrencePathsToUsagePaths(Collection<WTList> originalPaths) throws WTException {
		WTCollection allUsesOccurrenceRefs = new WTArrayList();
		for (WTList path : originalPaths) {
			for (ObjectReference ref : (Iterable<ObjectReference>) path) {
				if ( PartUsesOccurrence.class.isAssignableFrom(ref.getReferencedClass()) )
				{
					allUsesOccurrenceRefs.add(ref);
				}
			}
		}
		
		if (!allUsesOccurrenceRefs.isEmpty() ) {
			Collection<WTList> replacementPaths = new HashSet<>(originalPaths.size());

			Map<ObjectReference, ObjectReference> partUsesOccurrenceToPartUsageLinkMapping = getPartUsageLinksFromPartUsesOccurrences(allUsesOccurrenceRefs);
			for (WTList path : originalPaths) {
				WTList replacementPath = new WTArrayList();
				for ( ObjectReference refToBeReplaced : (Iterable<ObjectReference>) path) {
					if ( PartUsesOccurrence.class.isAssignableFrom(refToBeReplaced.getReferencedClass()) )
					{
						// An occurrence the query did not find maps to null.
						replacementPath.add((WTReference) partUsesOccurrenceToPartUsageLinkMapping.get(refToBeReplaced));
					}
					else
					{
						replacementPath.add(refToBeReplaced);
					}
				}
				replacementPaths.add(replacementPath);
			}

			return replacementPaths;
		}
		return originalPaths;
	}
	
	/**
	 * One query selects the occurrence id and its link id for all given references; the map goes
	 * from occurrence reference to usage-link reference, both rebuilt from ids with fixed classes.
	 * References not found are absent.
	 */
	@Override
	public Map<ObjectReference, ObjectReference> getPartUsageLinksFromPartUsesOccurrences( WTCollection usesOccurrenceRefs ) throws WTException {
		Iterator itr = usesOccurrenceRefs.iterator();

		// Each reference's key must be an ObjectIdentifier.
		long[] objectIds = new long[usesOccurrenceRefs.size()];
		int i = 0;
		while (itr.hasNext()) {
			WTReference wr = (WTReference)itr.next();
			ObjectIdentifier oid = (ObjectIdentifier) wr.getKey();
			objectIds[i++] = oid.getId();
		}

		QuerySpec qs = new QuerySpec();
		qs.appendClassList(PartUsesOccurrence.class, false);

		ClassAttribute usesOccurrenceIdClassAttribute = new ClassAttribute( PartUsesOccurrence.class, "thePersistInfo.theObjectIdentifier.id" );
		ClassAttribute usesOccurrenceLinkIdClassAttribute = new ClassAttribute( PartUsesOccurrence.class, "linkReference.key.id");

		qs.appendSelect(usesOccurrenceIdClassAttribute, false);
		qs.appendSelect(usesOccurrenceLinkIdClassAttribute, false);

		qs.appendWhere(new SearchCondition(usesOccurrenceIdClassAttribute,
			"IN",
			new ArrayExpression(objectIds)), new int[] { 0 });

		if( (log.isDebugEnabled()) ){
			log.debug("In getUsageLinksFromUsesOccurrences... querySpec SQL = " +
			qs.toString() );
		}

		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		Map<ObjectReference, ObjectReference> mapping = new HashMap<>(usesOccurrenceRefs.size());

		while (qr.hasMoreElements())
		{
			Object o[] = (Object[]) qr.nextElement();
			// Both columns are read as BigDecimal.
			mapping.put(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(PartUsesOccurrence.class, ((BigDecimal)o[0]).longValue())),
				    ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(WTPartUsageLink.class, ((BigDecimal)o[1]).longValue())));
		}
		
		return mapping;
	}
	
}
