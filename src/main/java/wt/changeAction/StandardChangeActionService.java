/*
 * Keeps candidate links (ChangeActionCandidates) between change actions and part masters, and
 * works out which part fulfils a change action. The links can be created, queried, given a new
 * intent and deleted. At startup it registers a pre-delete listener. When WTPartUsageLink or
 * Impacts objects are deleted, that listener deletes the candidate links that depend on them.
 * Every query builds a QuerySpec over ChangeActionCandidates, with optional filters on role A (the
 * change action), role B (the part master) and intent. Finding the fulfilled part depends on the
 * CI-to-DS connection pattern: under CILODS the linked master is followed through its latest
 * iteration's uses to a further part.
 */
package wt.changeAction;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.change2.ChangeAction;
import wt.change2.ChangeHelper2;
import wt.change2.Impacts;
import wt.change2.WTChangeDirective;
import wt.cids.CIDSService;
import wt.cids.CItoDSconnectionPattern;
import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.ServiceFactory;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlServerHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.struct.StructHelper;

public class StandardChangeActionService
extends StandardManager
implements ChangeActionService, Serializable
{
    private static final long serialVersionUID = -5742641937179622099L;
    /**
     * The logger is obtained for ChangeActionHelper rather than this class, so that logger's
     * configured level controls all the debug output here.
     */
    private final static Logger LOGGER = Logger.getLogger(ChangeActionHelper.class);
    /**
     * Used as the name of the event listener registered at startup.
     */
    private static final String CLASSNAME = StandardChangeActionService.class.getName();

    /**
     * Service factory method
     */
    public static StandardChangeActionService newStandardChangeActionService() throws WTException
    {
        // The instance is initialized before it is returned, so callers of the factory get a
        // manager that has already gone through initialize().
        final StandardChangeActionService instance = new StandardChangeActionService();
        instance.initialize();
        return instance;
    }

    @Override
    protected synchronized void performStartupProcess() throws ManagerException
    {
        // The anonymous adapter forwards each vetoable multi-object PRE_DELETE event to
        // doPreDelete. A WTException thrown there propagates out of the listener instead of being
        // caught.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME)
        {
            @Override
            public void notifyVetoableMultiObjectEvent(Object obj) throws WTException
            {
                doPreDelete(obj);
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
    }

    /**
     * The event target is a collection that may hold usage links, Impacts, both or neither. Each
     * kind is handled in its own independent block, and each block issues its own delete.
     */
    private void doPreDelete(Object obj) throws WTException
    {
        KeyedEvent keyedEvent = (KeyedEvent) obj;
        WTCollection collection = (WTCollection) keyedEvent.getEventTarget();
        // subCollection narrows the target to usage links only, and its iterator yields
        // ObjectReference entries that are resolved with getObject().
        WTCollection wtPartUsageLinks = collection.subCollection(WTPartUsageLink.class);
        if (!wtPartUsageLinks.isEmpty())
        {
            LOGGER.debug("doPreDelete has been called with WTPartUsageLinks");

            WTHashSet toDelete = new WTHashSet();
            Iterator iterator = wtPartUsageLinks.iterator();
            while (iterator.hasNext())
            {
                ObjectReference objRef = (ObjectReference) iterator.next();
                WTPartUsageLink wtPartUsageLink = (WTPartUsageLink) objRef.getObject();
                // Role A is cast to WTPart and role B to WTPartMaster, so a usage link whose roles
                // are other types would fail with a ClassCastException.
                Persistable obA = wtPartUsageLink.getRoleAObject();
                Persistable obB = wtPartUsageLink.getRoleBObject();
                WTPartMaster linkMaster = (WTPartMaster) ((WTPart) obA).getMaster();
                // Fetches every candidate link whose part side is the used master, whatever its
                // change action and intent. The loop below then keeps only some of them.
                QueryResult candidateLinks = getCandidateLinks(null, (WTPartMaster) obB, null);

                while (candidateLinks.hasMoreElements())
                {
                    ChangeActionCandidates link = (ChangeActionCandidates) candidateLinks.nextElement();

                    // Links already deleted earlier in this operation are skipped and only logged,
                    // so they are not passed to delete a second time.
                    if (!PersistenceHelper.isDeleted(link))
                    {
                        // A candidate link is kept only if its change action addresses the using
                        // part's master. For example, deleting a usage link from part P (master
                        // PM) to child master C removes C's candidate links for actions addressing
                        // PM. A link to C from an action addressing some other master survives.
                        if (link.getChangeAction().getAddressedPartMaster().equals(linkMaster))
                        {
                            LOGGER.debug("Adding candidateLink to set for deletion: " + link + " from CI: " + linkMaster + " (" + linkMaster.getName() + ") and Candidate Part: " + (WTPartMaster) obB + " (" + ((WTPartMaster) obB).getName() + ")");

                            toDelete.add(link);
                        }
                    }
                    else
                    {
                        LOGGER.debug("Skipping deleting candidateLink since it is already marked for delete: " + link + " from CI: " + linkMaster + " (" + linkMaster.getName() + ") and Candidate Part: " + (WTPartMaster) obB + " (" + ((WTPartMaster) obB).getName() + ")");
                    }
                }
            }

            // All matches are deleted in one collection call, which runs even when the set is
            // empty.
            PersistenceHelper.manager.delete(toDelete);
        }

        WTCollection wtImpacts = collection.subCollection(Impacts.class);

        if (!wtImpacts.isEmpty())
        {
            LOGGER.debug("doPreDelete has been called with Impacts");

            WTHashSet toDelete = new WTHashSet();
            Iterator iterator = wtImpacts.iterator();

            while (iterator.hasNext())
            {
                ObjectReference objRef = (ObjectReference) iterator.next();
                Impacts impacts = (Impacts) objRef.getObject();

                // For each Impacts being deleted, the impacted master and its change directive
                // select which change actions are affected.
                WTPartMaster impactedPartMaster = impacts.getImpactedPartMaster();
                WTChangeDirective changeDirective = impacts.getChangeDirective();
                QueryResult candidateLinks = null;

                // Returns the directive's actions that address the impacted master. Every
                // candidate link of those actions is then removed, regardless of its part side or
                // intent.
                QueryResult actions = ChangeHelper2.service.getActionsAddressedBy(changeDirective, impactedPartMaster);

                while (actions.hasMoreElements())
                {
                    candidateLinks = getCandidateLinks((ChangeAction) actions.nextElement(), null, null);

                    // Adding into a WTHashSet removes duplicates when two Impacts lead to the same
                    // action and its links.
                    toDelete.addAll(candidateLinks);
                }
            }

            PersistenceHelper.manager.delete(toDelete);
        }
    }

    /**
     * @param changeAction The changeAction side of the link.
     * @param linkedPart The linkedPart side of the link.
     * @param intent The link intent
     * @return The stored link
     */

    @Override
    public ChangeActionCandidates createCandidateLink(ChangeAction changeAction, WTPartMaster linkedPart,
    		ChangeActionIntent intent )
    		throws WTException, WTPropertyVetoException
    {
		// Builds the link with the change action on role A and the part master on role B. When
		// intent is null, the link keeps whatever intent newChangeActionLink gives it.
		ChangeActionCandidates link = ChangeActionCandidates.newChangeActionLink(changeAction, linkedPart);

        if (intent != null)
			link.setIntent( intent );

		// Callers should use the returned stored object rather than the link built above.
		return (ChangeActionCandidates) PersistenceHelper.manager.store(link);
    }

    /**
     * @param changeAction The changeAction side of the link. Specify null to return all changeActionLink object involving the linkedPart.
     * @param linkedPart The linkedPart side of the link. Specify null to return all changeActionLink object involving the changeAction.
     * @throw  WTException
     */

    @Override
	public void deleteCandidateLinks(ChangeAction changeAction, WTPartMaster linkedPart)
        throws WTException
    {
        // Nulls widen the match. With both arguments null, getCandidateLinks adds no condition at
        // all, so every candidate link is deleted.
        QueryResult qr = getCandidateLinks(changeAction, linkedPart, null);
        WTHashSet hs = new WTHashSet(qr);
        PersistenceHelper.manager.delete(hs);
    }

    @Override
    public void setCandidateLinkIntent(ChangeActionCandidates link, ChangeActionIntent intent)
    	throws WTPropertyVetoException, WTException
    {
		link.setIntent( intent );
		// Only this one link is changed and saved.
		PersistenceHelper.manager.save(link);
	}

    @Override
    public void setCandidateLinksIntent(ChangeAction changeAction, WTPartMaster linkedPart,
    		ChangeActionIntent intent)
    throws WTException, WTPropertyVetoException
    {
    	// The same null-widening rules as deleteCandidateLinks apply, and each matching link is
    	// saved in its own call.
    	QueryResult qr = getCandidateLinks(changeAction, linkedPart, null);
        while (qr.hasMoreElements())
        {
        	ChangeActionCandidates link = (ChangeActionCandidates) qr.nextElement();
    		link.setIntent( intent );
    		PersistenceHelper.manager.save(link);
        }
    }

    /**
     * @param changeAction The changeAction side of the link. Specify null to return all changeActionLink object involving the linkedPart.
     * @param linkedPart The linkedPart side of the link. Specify null to return all changeActionLink object involving the changeAction.
     * @param intent The link intent or null
     * @return  A QueryResult containing zero or more ChangeActionCandidates objects.
     */

    @Override
    public QueryResult getCandidateLinks(ChangeAction changeAction, WTPartMaster linkedPart, ChangeActionIntent intent)
        throws WTException
    {
        QuerySpec qs = new QuerySpec();
        // The true flag makes ChangeActionCandidates the selected class, and idx is the index that
        // the conditions below refer to.
        int idx = qs.addClassList(ChangeActionCandidates.class, true);
        if (changeAction != null)
        {
            // Matches on the stored object identifier of role A, so changeAction must already be
            // persisted.
            qs.appendWhere(new SearchCondition(ChangeActionCandidates.class, "roleAObjectRef.key", "=", changeAction.getPersistInfo().getObjectIdentifier()), new int[]{idx});
        }
        // An AND is appended only between two conditions that are actually present. For example,
        // with changeAction null and linkedPart and intent set, the WHERE clause becomes roleB =
        // part AND Intent = intent.
        if (linkedPart != null && changeAction != null)
            qs.appendAnd();
        if (linkedPart != null)
        {
            qs.appendWhere(new SearchCondition(ChangeActionCandidates.class, "roleBObjectRef.key", "=", linkedPart.getPersistInfo().getObjectIdentifier()), new int[]{idx});
        }
        // Needed only when intent follows at least one role condition. With both roles null, the
        // intent condition stands alone.
        if ((linkedPart != null || changeAction != null) && intent != null)
            qs.appendAnd();
        if (intent != null)
        {
            qs.appendWhere(new SearchCondition(ChangeActionCandidates.class, "Intent", "=", intent), new int[]{idx});
        }
        try
        {
			// A property veto from these setters is only logged, and the query still runs with
			// whatever settings were accepted.
			qs.setQuerySet(false);
            qs.setDistinct(true);
        } catch (WTPropertyVetoException e)
        {
           LOGGER.error(e.getMessage(), e);
        }
        // With no argument set, the query has no WHERE clause and returns every candidate link.
        return PersistenceHelper.manager.find((StatementSpec) qs);
    }

    @Override
    public WTList getCandidateLinksFromCA(WTCollection changeNoticeCollection) throws WTException
    {
    	return getCandidateLinksFromCA(changeNoticeCollection, null);
    }

    @SuppressWarnings("unchecked")
	@Override
    public WTList getCandidateLinksFromCA( WTCollection changeNoticeCollection, ChangeActionIntent intent )
    throws WTException
    {
    	QueryResult result=null;
        WTList candidateLinks = new WTArrayList();
        QuerySpec qs = new QuerySpec();
        int idx = qs.addClassList(ChangeActionCandidates.class, true);
        // ChangeAction is added to the FROM list without being selected, so rows still hold only
        // ChangeActionCandidates. setDistinct below collapses the repeats that the extra, unjoined
        // class can produce.
        int inx = qs.addClassList(ChangeAction.class, false);
        WTHashSet objIds = new WTHashSet(changeNoticeCollection, 1);
        // The collection's numeric object ids feed an IN condition on the role A id, so all listed
        // actions are fetched in one query.
        long[] objIdArray = objIds.toIdArray();
        SearchCondition sc = new SearchCondition( new ClassAttribute(ChangeActionCandidates.class,
    			"roleAObjectRef.key.id"), "IN", new ArrayExpression(objIdArray) );
        qs.appendWhere(sc, new int[]{ idx, inx } );
        // Without an intent, links of every intent are returned for the given actions.
        if( intent != null )
        {
        	qs.appendAnd();
            qs.appendWhere(new SearchCondition(ChangeActionCandidates.class, "Intent", "=", intent), new int[]{idx});
        }

        try
        {
			qs.setQuerySet(false);
            qs.setDistinct(true);
        } catch (WTPropertyVetoException e)
        {
           LOGGER.error(e.getMessage(), e);
        }

		result = PersistenceHelper.manager.find((StatementSpec) qs);
		// Results are copied into a WTArrayList so callers get a list rather than a one-pass
		// QueryResult.
		while (result.hasMoreElements()) {
			ChangeActionCandidates link = (ChangeActionCandidates) result.nextElement();
			candidateLinks.add(link);
		}

        return candidateLinks;
    }

    @Override
	@SuppressWarnings("unchecked")
	public WTList getCandidateLinksFromParts(WTCollection partMasterCollection) throws WTException
    {
    	QueryResult result=null;
        WTList candidateLinks = new WTArrayList();
        QuerySpec qs = new QuerySpec();
        int idx = qs.addClassList(ChangeActionCandidates.class, true);
        // Mirrors getCandidateLinksFromCA, but the IN condition is on the role B (part master) id,
        // and WTPartMaster is the extra unselected class.
        int inx = qs.addClassList(WTPartMaster.class, false);
        WTHashSet objIds = new WTHashSet(partMasterCollection, 1);
        long[] objIdArray = objIds.toIdArray();
        SearchCondition sc = new SearchCondition( new ClassAttribute(ChangeActionCandidates.class,
    			"roleBObjectRef.key.id"), "IN", new ArrayExpression(objIdArray) );
        qs.appendWhere(sc, new int[]{ idx, inx } );
        try
        {
			qs.setQuerySet(false);
            qs.setDistinct(true);
        } catch (WTPropertyVetoException e)
        {
           LOGGER.error(e.getMessage(), e);
        }

		// No intent filter is applied here, so links of every intent are returned.
		result = PersistenceHelper.manager.find((StatementSpec) qs);
		while (result.hasMoreElements()) {
			ChangeActionCandidates link = (ChangeActionCandidates) result.nextElement();
			candidateLinks.add(link);
		}
        return candidateLinks;
    }

    /**
     *
     * API to get fulfilled design solution part master
     *
     * @param changeAction for which we are looking for fulfilled design solution part master
     * @return WTPartMaster of design solution which fulfills the changeAction
     * @throws WTException
     */
    @Override
	public WTPartMaster getSatisfyDSPartMaster(ChangeAction changeAction)throws WTException{

    	// Only FULFILL links are considered. No ordering is set on the query, so when several
    	// exist, which one is used below is not fixed.
    	QueryResult connectedSolutions = getCandidateLinks(changeAction, null, ChangeActionIntent.FULFILL);
    	if (LOGGER.isDebugEnabled()){
    		LOGGER.debug("Number of candidate links " + connectedSolutions.size());
    	}
    	CIDSService cidsService = ServiceFactory.getService(CIDSService.class);
		// The pattern is looked up even when there are no links, in which case the method still
		// returns null.
		CItoDSconnectionPattern cidsConnectionpattern = cidsService.getConnectionPattern(changeAction);
		WTPartMaster fulfilledPart=null;
		if (connectedSolutions.size() > 0){
			ChangeActionCandidates candidateLink = (ChangeActionCandidates) connectedSolutions.nextElement();
			WTPartMaster wtPartMaster = (WTPartMaster)candidateLink.getRoleBObject();
			// Under CILODS, the linked master's latest iteration is found, and the first master it
			// uses becomes the result. For any other pattern, the linked master itself is
			// returned.
			if( cidsConnectionpattern == CItoDSconnectionPattern.CILODS){
				QueryResult loIterations = ConfigHelper.service.filteredIterationsOf(wtPartMaster, new LatestConfigSpec());
				if (LOGGER.isDebugEnabled()){
					LOGGER.debug("Uses CI-LO-DS pattern");
					if (loIterations.size()>1){
						LOGGER.debug("latest iteration for LO master should return only 1 " + loIterations.size());
					}
				}
				// If the master has no latest iteration, or that iteration uses nothing,
				// fulfilledPart stays null.
				if (loIterations.size() > 0) {
					WTPart loPart = (WTPart)loIterations.nextElement();
					QueryResult dsMasters = StructHelper.service.navigateUses(loPart);
					if (LOGGER.isDebugEnabled()){
						if (dsMasters.size()>1){
							LOGGER.debug("Design Solution returned " + dsMasters.size());
						}
					}
					if (dsMasters.size() > 0){
						fulfilledPart = (WTPartMaster)dsMasters.nextElement();
					}
				}
			}else{
				fulfilledPart = wtPartMaster;
			}
		}

		if (LOGGER.isDebugEnabled()){
			LOGGER.debug("fulfilledPart = " + fulfilledPart);
		}
		return fulfilledPart;
    }


    /**
     * API to get fulfilled design solution(or solved element) iteration
     * or Fulfilled WTPart(any uses pattern)
     *
     * @param changeActionCollection - change action list for which we need to find the fulfilled object
     * @param returnDS - if consider uses is CI-LO-DS and returnDS is true then we return Design solution iteration
     *                    otherwise returns LO Iteration(changeNotice solved element)
     * @return Map<ChangeAction, WTPart>
     * @throws WTException
     */
    @Override
	public WTKeyedHashMap getSatisfyPart(WTCollection changeActionCollection, boolean returnDS)throws WTException{
    	WTKeyedHashMap satisfyPartMap = new WTKeyedHashMap();

    	// Fetches the FULFILL links for all given actions in a single query.
    	WTList satisfyingParts = getCandidateLinksFromCA(changeActionCollection, ChangeActionIntent.FULFILL);

		ObjectVector partMasters = new ObjectVector();
		CIDSService cidsService = ServiceFactory.getService(CIDSService.class);
		CItoDSconnectionPattern cidsConnectionpattern = null;
		Iterator iterator = satisfyingParts.persistableIterator();
		while (iterator.hasNext()) {
			ChangeActionCandidates changeActionCandidate = (ChangeActionCandidates) iterator.next();
			WTPartMaster wtPartMaster = changeActionCandidate.getWTPartMaster();
			ChangeAction changeAction = changeActionCandidate.getChangeAction();
			// The pattern is read from the first link's change action only, and that one value is
			// then applied to every action in the collection.
			if (cidsConnectionpattern == null){
				cidsConnectionpattern = cidsService.getConnectionPattern( changeAction );
			}
			partMasters.addElement(wtPartMaster);
		}
		if (LOGGER.isDebugEnabled()){
			LOGGER.debug("Uses pattern : " + cidsConnectionpattern);
			LOGGER.debug("returnDS :" + returnDS);
			LOGGER.debug("number of Change Actions :"  + (changeActionCollection!=null?changeActionCollection.size():0));
			LOGGER.debug("los :" + partMasters.size());
		}
		// With no fulfil links, the method returns an empty map and makes no further queries.
		if (partMasters.isEmpty()){
			return satisfyPartMap;
		}
		// Latest iterations of all linked masters are fetched in one batch. mapByMaster then
		// groups them by master for the lookup in the second loop.
		QueryResult wtParts = ConfigHelper.service.filteredIterationsOf( new QueryResult(partMasters), new LatestConfigSpec());
		WTHashSet parts = new WTHashSet(wtParts);
		WTKeyedMap lobyloMap = VersionControlServerHelper.mapByMaster(parts);
		WTKeyedMap lobydsMap = null;
		//if CI-LO-DS pattern and returnDS is true then we return design solution instance
		if (cidsConnectionpattern == CItoDSconnectionPattern.CILODS && returnDS){
			// The uses navigation to latest iterations is done in bulk and only when it will be
			// used, namely with CILODS and returnDS true. Otherwise lobydsMap stays null.
			lobydsMap = StructHelper.service.navigateUsesToIteration(parts, new ConfigSpec[]{new LatestConfigSpec()});
		}
		if (LOGGER.isDebugEnabled()){
			LOGGER.debug("number of lobydsMap entries :" + (lobydsMap!=null?lobydsMap.size():0));
		}
		// The link list is walked a second time, now that the iterations and the uses map are
		// ready.
		iterator = satisfyingParts.persistableIterator();

		while (iterator.hasNext()) {
			ChangeActionCandidates changeActionCandidate = (ChangeActionCandidates) iterator.next();
			WTPartMaster wtPartMaster = changeActionCandidate.getWTPartMaster();
			ChangeAction changeAction = changeActionCandidate.getChangeAction();

			WTCollection partCollection = (WTCollection)lobyloMap.get(wtPartMaster);
			// Assumes every linked master has a latest iteration. The first iteration in the
			// master's collection is taken.
			WTPart iPart = (WTPart)partCollection.persistableIterator().next();
			if (cidsConnectionpattern == CItoDSconnectionPattern.CILODS && returnDS){
				// this part is the LO object, try and get the design solution
				QueryResult dsResult = (QueryResult)lobydsMap.get(iPart);
				WTHashSet dspartIteration = dsResult != null ? new WTHashSet(dsResult) : null;
				// When CILODS navigation finds no used iteration, the action is left out of the
				// map instead of being mapped to null.
				if (dspartIteration != null && dspartIteration.size()>0){
					WTPart fulfilledPart = (WTPart)dspartIteration.persistableIterator().next();
					satisfyPartMap.put(changeAction, fulfilledPart);
					if (LOGGER.isDebugEnabled()){
						LOGGER.debug("CI-LO-DS pattern" + " fulfilledPart for ChangeAction "+ changeAction.getNumber() + " is : " + fulfilledPart);
					}
				}
			}else{
				if (LOGGER.isDebugEnabled()){
					LOGGER.debug("CI-LO-DS pattern" + " fulfilledPart for ChangeAction "+ changeAction.getNumber() + " is : " + iPart);
				}
				//Non CI-LO-DS pattern or CI-LO-DS with returnDS false then return the actual satisfying part
				satisfyPartMap.put(changeAction, iPart);
			}

		}
		// An action with several fulfil links is mapped to the one processed last, because each
		// put replaces the earlier entry.
		return satisfyPartMap;
    }

}
