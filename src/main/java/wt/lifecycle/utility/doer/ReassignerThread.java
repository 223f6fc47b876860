/*
 * Reassigns the lifecycle template of the objects on one page of a paged query, as a Runnable
 * worker. A ReassignDoer's settings are copied in through the constructor, and setters supply the
 * page number, thread name and either a paging session id or an already fetched page before run is
 * called. run walks the page and refreshes each object. It skips objects that fail the deleted,
 * checkout, template, staleness, process or state filters, optionally strips team data when the
 * target template is basic, then reassigns and commits one transaction per object. The cleanup
 * helpers each open their own transaction and report success as a boolean.
 */
package wt.lifecycle.utility.doer;

import java.util.Enumeration;
import java.util.Properties;

import wt.access.AccessControlHelper;
import wt.access.AdHocAccessKey;
import wt.fc.PagingQueryResult;
import wt.fc.PagingSessionHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.PhaseTemplate;
import wt.lifecycle.State;
import wt.method.RemoteMethodServer;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.team.RolePrincipalMap;
import wt.team.Team;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;

/**
 * An instance keeps its progress counters local to run, so its fields hold only configuration and
 * the page to work on.
 */
public class ReassignerThread extends UtilityAbstractDoer implements
	Runnable {

    QuerySpec pqs = null;
    String mName = "";
    /**
     * One-based page number: page 1 starts at offset 0.
     */
    int mNumber = 0;
    long pagingSessionId = 0;
    /**
     * When set, run uses this page as given and ignores pagingSessionId.
     */
    PagingQueryResult pagingQueryResult = null;
    
    
    public void setPagingSessionId(long pagingSessionId) {
        this.pagingSessionId = pagingSessionId;
    }
        
    public void setPagingQueryResult(PagingQueryResult pagingQueryResult) {
        this.pagingQueryResult = pagingQueryResult;
    }

    /**
     * Builds a ReassignDoer only to obtain its properties, then calls the static serveRemoteCall
     * of the nested Server class on the default method server with those properties as its single
     * argument.
     */
    public static void main(String args[]) throws Exception {
        UtilityAbstractDoer tSC = new ReassignDoer();
        Class cpa[] = { Properties.class };
        Object oa[] = { tSC.getProperties() };
        RemoteMethodServer rMS = RemoteMethodServer.getDefault();
        rMS.invoke("serveRemoteCall", "wt.lifecycle.utility.doer.UtilityAbstractDoer$Server",
                null, cpa, oa);
    }
    
    /**
     * Takes every resolved setting from the doer instead of reading properties again, so threads
     * built from one doer share the same template references, container references and limits.
     */
    public ReassignerThread(Properties _props, ReassignDoer doer) throws Exception {
        super(_props, doer.logger);
        logger = doer.logger;
        objectType = doer.objectType;
        topContainerClass = doer.topContainerClass;
        organizationName = doer.organizationName;
        containerClass = doer.containerClass;
        containerName = doer.containerName;
        aLCName = doer.aLCName;
        bLCName = doer.bLCName;
        reassignObjectHavingProcessesStatus = doer.reassignObjectHavingProcessesStatus;
        TargetState = doer.TargetState;
        reassignForCurrentSameAsTarget = doer.reassignForCurrentSameAsTarget;
        otClass = doer.otClass;
        c2Class = doer.c2Class;
        tcClass = doer.tcClass;
        sameSourceTarget = doer.sameSourceTarget;
        orgRef = doer.orgRef;
        siteRef = doer.siteRef;
        containerRef = doer.containerRef;
        doCleanup = doer.doCleanup;
        targetLCT = doer.targetLCT;
        sourceLCT = doer.sourceLCT;
        useContainerSpec = doer.useContainerSpec;
        preserveState = doer.preserveState;
        maxTimeInMinutes = doer.maxTimeInMinutes;
        pageSize = doer.pageSize;
        sLCAdvIterCount =  doer.sLCAdvIterCount;       
    }

    public ReassignerThread() throws Exception {
	initAttrs();

    }
    
    public void setQuerySpec(QuerySpec qs) {
        pqs = qs;
    }

    public void setMNumber(int aNumber) {
        mNumber = aNumber;
    }

    /**
     * Reads the basic selection settings from props. topContainerClass is fixed to the
     * organization container class whatever the properties say.
     */
    public void initAttrs() throws Exception {
        objectType = getTrimmedProperty(props, "objectType");

        topContainerClass = "wt.inf.container.OrgContainer";
        organizationName = getTrimmedProperty(props, "organizationName");
        containerClass = getTrimmedProperty(props, "containerClass");
        containerName = getTrimmedProperty(props, "containerName");
        aLCName = getTrimmedProperty(props, "sourceLC");
        bLCName = getTrimmedProperty(props, "targetLC");

        // doCleanup is only ever switched on here; any value other than true, in any letter case,
        // leaves it as it was.
        if ((getTrimmedProperty(props, "cleanup")).equalsIgnoreCase("true"))
            doCleanup = true;
    }

    public void setName(String name) {
	mName = name;
    }

    @Override
    public boolean preValidate() throws Exception {
	// Fails only when no properties were supplied; no individual parameter is checked.
	if (props == null)
	    return false;

	logger.output("Validate Parameters for reassigner thread");

	return true;
    }

    @Override
    public void run() {
	// Deadline is checked before each object, so the loop stops once it has passed.
	// Example: maxTimeInMinutes 30 gives now + 1,800,000 ms.
	long maxTime = System.currentTimeMillis() + (maxTimeInMinutes * 60 * 1000);

	try {
	    // Example: mNumber 3 with pageSize 500 gives offset 1000, so this thread fetches rows 1000
	    // to 1499 of the session.
	    int offSet = ((mNumber - 1) * pageSize);

	    logger.output(mName
		    + " : ...........START REASSIGNMENT..............................with offset"
		    + offSet);
            logger.output(mName + " : pagingQueryResult:" + pagingQueryResult + ", pagingSessionId: " + pagingSessionId );
            PagingQueryResult pqr = pagingQueryResult==null? PagingSessionHelper.fetchPagingSession(offSet,
                    pageSize, pagingSessionId) : pagingQueryResult;
	    // Taken once, before the loop; the exit check below compares it against objects handled so
	    // far.
	    int numberOfElements = pqr.size();
	    Persistable pEach = null;
	    // i counts objects reassigned and committed, j counts objects skipped by a filter, k
	    // counts non-latest iterations whose team was cleared.
	    int i = 0, j = 0, k = 0;
            Persistable eachElement;
            while (true) {
                // Reset on every pass so the finally block can only roll back the transaction
                // opened for the current object.
                Transaction tx = null;
                if (pqr.size() == 0) {
                    logger.output(mName + " : No objects to reassign, exiting.");
                    break;
                }
                // A maxTimeInMinutes of zero or less turns the deadline off.
                if (maxTimeInMinutes > 0 && System.currentTimeMillis() > maxTime) {
                    logger.output(mName + " : Maximum time reached, exiting.");
                    break;
                }
                try {
                    // Example: with 500 elements, 480 reassigned and 20 skipped, 500 - 480 - 20 =
                    // 0 and the thread stops. Objects that failed with an exception are counted in
                    // neither i nor j, so in that case the hasMoreElements check below ends the
                    // loop.
                    if ((numberOfElements - i - j) <= 0) {
                        logger.output(mName
                                + " : No more objects to reassign in current thread.");
                        break;
                    }

                    if (!pqr.hasMoreElements()) {
                        logger.output(mName
                                + " : No more objects to reassign in this thread.");
                        break;
                    }

                    // Each row of the paging result is an Object array whose first column is the
                    // object. The casts that follow throw ClassCastException for objects that are
                    // not lifecycle managed, iterated and workable, and the inner catch handles
                    // that object as an error.
                    eachElement = (Persistable)((Object[]) pqr.nextElement())[0];

                    pEach = (Persistable) eachElement;
                    LifeCycleManaged lcmo = (LifeCycleManaged) eachElement;
                    Iterated itd = (Iterated) eachElement;
                    Workable eachObject = (Workable) eachElement;

                    logger.output(mName + " : Ready to reassign: " + pEach.toString());

                    // The transaction opens before the refresh. Every skip below leaves through
                    // continue with tx still set, so the finally block rolls it back and nothing
                    // from a skipped object is kept.
                    tx = new Transaction();
                    tx.start();
                    logger.output(mName + " : Number of objects to be reassigned: "
                            + (numberOfElements - i));

                    // The update count from the query result is compared with the one after
                    // refresh to detect objects changed since the page was fetched.
                    int uC1 = pEach.getPersistInfo().getUpdateCount();
                    pEach = (Persistable) PersistenceHelper.manager.refresh(
                            pEach.getPersistInfo().getObjectIdentifier(), true);

                    int uC2 = pEach.getPersistInfo().getUpdateCount();

                    // The casts are redone on the refreshed object so every check and the
                    // reassignment work on current data.
                    lcmo = (LifeCycleManaged) pEach;
                    itd = (Iterated) pEach;
                    eachObject = (Workable) pEach;

                    if (pEach.getPersistInfo().isDeleted()) {
                        // object deleted so skipped
                        logger.output(mName + " : SKIP REASSIGN: Object is deleted: "
                                + pEach.toString());
                        j++;
                        continue;
                    }

                    if (WorkInProgressHelper.isCheckedOut(eachObject)) {
                        // could be checked out now
                        logger.output(mName + " : SKIP REASSIGN: Object is checked out: "
                                + pEach.toString());
                        j++;
                        continue;
                    }

                    // Compares the object's template reference with the target, so objects already
                    // on the target template are not reassigned twice.
                    if (lcmo.getLifeCycleTemplate().equals(targetLCT)) {
                        // already in target LC !
                        logger.output(mName + " : SKIP REASSIGN: Object has latest iteration of LC template: "
                                + pEach.toString());
                        j++;
                        continue;
                    }

                    if (uC1 != uC2) {
                        // object was modified since it was fetched
                        logger.output(mName + " : SKIP REASSIGN: Object is stale: "
                                + pEach.toString());
                        j++;
                        continue;
                    }

                    // Process filtering applies only to objects with a full, non-basic lifecycle.
                    // Any status setting other than OPEN or CLOSED skips the filter.
                    if (!lcmo.isLifeCycleBasic()) {
                        if (reassignObjectHavingProcessesStatus.equalsIgnoreCase("OPEN")) {
                            // Passes when at least one associated process is in a substate of
                            // OPEN.
                            if (!getAssociatedProcessesStatus(lcmo, WfState.OPEN, null, null, null,
                                    false)) {
                                // had no open process
                                logger.output(mName + " : SKIP REASSIGN: No open process associated to object: "
                                        + pEach.toString());
                                j++;
                                continue;
                            } else {
                                logger.output(mName + " : Has open process associated to object: "
                                        + pEach.toString());
                            }
                        } else if (reassignObjectHavingProcessesStatus.equalsIgnoreCase("CLOSED")) {
                            // With the last argument true, this passes when the object has no
                            // associated process at all, or when every associated process is in a
                            // CLOSED state.
                            if (!getAssociatedProcessesStatus(lcmo, WfState.CLOSED, null, null,
                                    null, true)) {
                                // had no closed process
                                logger.output(mName + " : SKIP REASSIGN: No closed process associated to object: "
                                        + pEach.toString());
                                j++;
                                continue;
                            } else {
                                logger.output(mName + " : Has closed process associated to object: "
                                        + pEach.toString());
                            }
                        }

                    }

                    // When reassignForCurrentSameAsTarget is set, only objects already in the
                    // target state, compared by name and ignoring case, are reassigned.
                    if ((TargetState != null)
                            && (reassignForCurrentSameAsTarget)
                            && (!lcmo.getLifeCycleState().toString()
                            .equalsIgnoreCase(TargetState))) {
                        // if not in same state as target, skip it
                        logger.output(mName + " : SKIP REASSIGN: object is not in "
                                + TargetState + " state: " + pEach.toString());
                        j++;
                        continue;
                    }

		    // Cleanup only runs when moving an object from a full lifecycle to a basic template,
		    // because a basic template has no team.
		    if (doCleanup && !lcmo.isLifeCycleBasic() && targetLCT.isBasic()) {
                        logger.output(mName + " : Doing cleanup..");
                        // The team is read before anything is removed, since the helpers below
                        // need it and deleteTeam removes it last.
                        Team team = (Team) lcmo.getTeamId().getObject();

                        /* remove WTAcl entries for the team */
                        removeWTAclForTeam(team);

                        /* remove WTAcl entries for all other iterations */
                        QueryResult qr = VersionControlHelper.service.allIterationsFrom(itd);

                        // Clears team and lifecycle permissions on every earlier iteration; the
                        // latest iteration keeps them until the reassignment below.
                        while (qr.hasMoreElements()) {
                            Iterated itr = (Iterated) (qr.nextElement());

                            if (itr.isLatestIteration()) // keeping entry for latest one
                                continue;

                            boolean b = removeWTAclForObjectIteration((LifeCycleManaged) itr);

                            // removeWTAclForObjectIteration returns true only when the iteration
                            // still had a team and all steps succeeded, so k counts only
                            // iterations that were actually changed.
                            if (b)
                                k++;
                        }

                        // delete associated RolePrincipalMap
                        deleteRolePrincipalMaps(team);

                        // remove association with workflow processes
                        if (!updateWfProcesses(pEach)) {
                            // Only a failed process update aborts the object. Throwing here sends
                            // control to the inner catch, and the finally block rolls back the
                            // object's transaction. The other cleanup helpers report failure only
                            // through their return value and a stack trace.
                            throw new WTException("Could not update workflow processes for: "
                                    + pEach.toString());
                        }

                        // remove team
                        deleteTeam(team);
                    }
                    logger.output(mName + " : Reassigning LC.");
                    State sOld = lcmo.getLifeCycleState();
                    String ss = sOld.toString();

                    // A fixed target state or preserveState selects the list form of reassign,
                    // which takes the container and the state to set. Otherwise the template's own
                    // initial handling applies.
                    if ((TargetState != null) || preserveState) {
                        WTList lt = new WTArrayList(0);
                        WTContainerRef cr = ((WTContained) pEach).getContainerReference();
                        lt.add(pEach);
                        State s = null;

                        // A configured target state wins over preserving: the old state name is
                        // used only when TargetState is null.
                        if (TargetState != null) {
                            s = State.toState(TargetState);
                        } else
                            s = State.toState(ss);

                        LifeCycleHelper.service.reassign(lt, targetLCT, cr, s);

                        logger.output(mName + " : Reassigned.. ");

                    } else {
                        // The single-object reassign returns the updated object, which replaces
                        // pEach.
                        pEach = LifeCycleHelper.service.reassign((LifeCycleManaged) lcmo,
                                targetLCT);

                        logger.output(mName + " : Reassigned.. ");

                        if (!ss.equals(((LifeCycleManaged) pEach).getLifeCycleState().toString())
                                && preserveState) {
                            if (isValidState((LifeCycleTemplate) targetLCT.getObject(), sOld)) {
                                logger.output(mName + " : Preserve old State: "
                                        + sOld.toString());
                                // take care of state
                                pEach = LifeCycleHelper.service.setLifeCycleState(
                                        (LifeCycleManaged) pEach, sOld);
                            } else {
                                logger.output(mName + " : Can not Preserve old State: "
                                        + sOld.toString() + " since it not available in target LC");
                            }
                        }
                    }

		    // Clearing tx after commit stops the finally block from rolling back a committed
		    // object.
		    tx.commit();
		    tx = null;

                    i++;
                } catch (Exception ex) {
                    // Logs and continues with the next element. A failed object is not counted in
                    // i or j, and its transaction is rolled back in finally.
                    if (pEach != null) {
                        logger.output(mName + " : ERROR While reassigning: "
                                + pEach.toString());

                    } else {
                        logger.output(mName + " : ERROR While reassigning: NULL object");
                    }

                    ex.printStackTrace();
                } finally {

                    if (tx != null) {
                        tx.rollback();
                    }
                }
            }
            // Totals are logged only when the loop ends normally; an exception outside the loop
            // skips them.
            logger.output(mName + " : .........................................");
            logger.output(mName + " : Total objects reassigned in this thread: "
                    + i);
            logger.output(mName
                    + " : Non latest iterations updated in this thread: " + k);
            logger.output(mName + " : .........................................");

	} catch (Exception e) {
	    // Reached when fetching the page or logging fails; the thread then ends without processing
	    // any objects.
	    e.printStackTrace();
	}

    }

    @Override
    public boolean postValidate() {

	// No checks are made after a run.
	return true;

    }

    /**
     * Removing WTAcl entries for One Team
     */
    public boolean removeWTAclForTeam(Team teamObjParam) {
        // Runs in its own transaction and removes the team's ad hoc permissions under the team
        // access key. Returns false when removal throws.
        Transaction tx = new Transaction();
        boolean res = true;

        try {
            tx.start();
            AccessControlHelper.manager.removePermissions(teamObjParam, AdHocAccessKey.WNC_TEAM);
            tx.commit();
            tx = null;
        }
        catch (Exception ex) {
            res = false;
            ex.printStackTrace();
            return res;
        }
        finally {

            if (tx != null) {
                tx.rollback();
                // Reached only after an exception, because a normal path clears tx. The rollback
                // happens before the method returns false.
                return res;
            }
        }

        return res;
    }    
    
    /**
     * Clears the team of an iteration and removes its WTAcl entries
     */
    public boolean removeWTAclForObjectIteration(LifeCycleManaged itr) {
    	// Refreshes the iteration, clears its team, saves it, and removes its ad hoc permissions
    	// under the lifecycle key, all in one transaction. Returns false when the team was already
    	// null or a step threw, so the caller does not count that iteration.
    	Transaction tx = new Transaction();
    	boolean res = true;
    	try {
    		logger.output(mName + " : Setting null Team on: " + itr.toString());
    		// The refreshed copy replaces the parameter so the team check and update work on
    		// current data rather than on the iteration from the query result.
    		itr = (LifeCycleManaged)PersistenceHelper.manager.refresh(itr);
    		if (itr.getTeamId() != null) {
	    		itr.setTeamId(null);
		        PersistenceServerHelper.manager.update(itr, false);
		        logger.output(mName + " : Removing WTAcl entries for non latest iteration");
		        AccessControlHelper.manager.removePermissions(itr,AdHocAccessKey.WNC_LIFECYCLE);
    		}else {
    			logger.output(mName + " : Team is already set to null for: " + itr.toString());
    			res = false;
    		}
    		tx.commit();
    		tx = null;
    	}catch (Exception ex) {
    		res = false;
    		ex.printStackTrace();
    		return res;
		}finally {
            if (tx != null) {
                    tx.rollback();
                    return res;
            }
    	}
    	return res;
    }
    
    /**
     * DeleteRolePrincipalMap Objects associated with Team
     */
    private boolean deleteRolePrincipalMaps(Team teamObjParam)
            throws Exception {
	logger.output(mName + " : Delete RolePrincipalMap associated with team.");

        Transaction tx = new Transaction();
        boolean res = true;
        try {
            // Selects every role-to-principal map whose second role-holder reference has the
            // team's object id, then deletes them all in one call inside this method's
            // transaction.
            QuerySpec qs = new QuerySpec(RolePrincipalMap.class);
            qs.appendWhere(new SearchCondition(RolePrincipalMap.class,
                    "theWTRoleHolder2Reference.key.id", "=",
                    teamObjParam.getPersistInfo().getObjectIdentifier().getId()));

            QueryResult qr = PersistenceHelper.manager.find(qs);		
            logger.output(mName + " : Removing RolePrincipalMap entries, size: " + qr.size());
            WTSet set = new WTHashSet();            
            // An empty result gives an empty set, and the delete call then has nothing to remove.
            set.addAll(qr);
            PersistenceHelper.manager.delete(set);
            tx.commit();
            tx = null;		
        }
        catch (Exception ex) {
            res = false;
            ex.printStackTrace();
            return res;
        }
	finally  {
            if (tx != null) {
                tx.rollback();
            }
        }
        return res;
    }

    /**
     * Clears team and team template on the WF Processes associated with the object
     */
    private boolean updateWfProcesses(Persistable lcmr) throws Exception {
	logger.output(mName + " : Update associated WF Processes.");

        Transaction tx = new Transaction();
        boolean res = true;
        try {
            // Null filters take all processes associated with the object. Each process loses its
            // team and team template references and is saved, so none still points at the team
            // that is deleted afterwards.
            Enumeration processis = WfEngineHelper.service
                    .getAssociatedProcesses(lcmr, null, null);

            WfProcess process = null;

            while (processis.hasMoreElements()) {
                process = (WfProcess) processis.nextElement();
                process.setTeamId(null);
                process.setTeamTemplateId(null);
                PersistenceServerHelper.manager.update(process, false);
            }

            // All process updates commit together. Any failure rolls back every update, and the
            // method returns false.
            tx.commit();
            tx = null;
        }
        catch (Exception ex) {
            res = false;
            ex.printStackTrace();
            return res;
        }
	finally  {
            if (tx != null) {
                tx.rollback();
            }
        }
        return res;
    }

    private boolean deleteTeam(Team team) throws Exception {
        Transaction tx = new Transaction();
        boolean res = true;
        try {
            logger.output(mName + " : Removing Team: " + team.getName());
            // Removes the team row in its own transaction. Returns false if the removal throws.
            PersistenceServerHelper.manager.remove(team);
            tx.commit();
            tx = null;
        }
        catch (Exception ex) {
            res = false;
            ex.printStackTrace();
            return res;
        }
	finally  {
            if (tx != null) {
                tx.rollback();
            }
        }
        return res;
    }

    /**
     * Returns true when any phase of the template has a state with the same name as the given
     * state; the comparison is by name, not by object identity.
     */
    private boolean isValidState(LifeCycleTemplate lctemplate, State state)
            throws WTException {
        boolean res = false;
        Enumeration phaseTemplateEnum = null;

        phaseTemplateEnum = LifeCycleHelper.service.getPhaseTemplates(
                lctemplate).elements();
        PhaseTemplate phaseTemplate = null;

        while (phaseTemplateEnum.hasMoreElements()) {
            phaseTemplate = (PhaseTemplate) phaseTemplateEnum.nextElement();

            if (phaseTemplate.getPhaseState().toString()
                    .equals(state.toString())) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Answers whether processes whose business object is the given object match the given state.
     * When hasSmallExistence is false, the query itself keeps only processes in a substate of
     * process_state, and any row means true. When it is true, all processes are loaded, and the
     * result is true when there are none or when every one is in process_state. Example: one
     * running and one completed process with CLOSED gives false.
     */
    private static boolean getAssociatedProcessesStatus(Persistable primaryBusinessObject,
            WfState process_state, String openHasVariable,
            String openHasVariableVal, String closedHasVariable,
            boolean hasSmallExistence) throws WTException {
        boolean isState = false;
        WfProcess wfProcess = null;
        int i = 0;

        QuerySpec qs = new QuerySpec(WfProcess.class);

        try
        {
            // Restricts the query to WfProcess itself and leaves out its subclasses.
            qs.setDescendantQuery(false);
        } catch (wt.util.WTPropertyVetoException interr) {
            interr.printStackTrace();
        }

        // With a null object, no business-object condition is added and i stays 0, so the state
        // clause below starts without an AND.
        if (primaryBusinessObject != null) {
            ReferenceFactory rf = new ReferenceFactory();
            String busObjRef = rf.getReferenceString(primaryBusinessObject);
            qs.appendWhere(new SearchCondition(WfProcess.class,
                    "businessObjReference", SearchCondition.EQUAL, busObjRef),
                    new int[] {});
            i = 1;
        }

        // restrict to the substates of the given process state
        if (process_state != null && !hasSmallExistence) {
            // i records whether a condition already exists and so whether an AND is needed.
            if (i != 0) {
                qs.appendAnd();
            }

            qs.appendOpenParen();

            // The first substate becomes the first condition without an OR, so process_state must
            // have at least one substate.
            Enumeration theEnum = process_state.getSubstates();
            WfState theState = null;
            theState = (WfState) theEnum.nextElement();
            qs.appendWhere(new SearchCondition(WfProcess.class, "state",
                    SearchCondition.EQUAL, theState), new int[] {});

	        while (theEnum.hasMoreElements()) {

	                qs.appendOr();
	                theState = (WfState) theEnum.nextElement();
	                    qs.appendWhere(new SearchCondition(WfProcess.class,
	                            "state", SearchCondition.EQUAL, theState), new int[] {});
	            }
            qs.appendCloseParen();
        }

        QueryResult qr = PersistenceHelper.manager.find(qs);
        boolean isAnyProcess = true;
        boolean isWfProcess = false;

        // In the existence mode the loop stops at the first row without reading it. In the
        // all-match mode it stops at the first process outside the state.
        while (qr.hasMoreElements()) {
            isAnyProcess = false;

            if (!hasSmallExistence) {
                isWfProcess = true;
                break;
            } else {
                wfProcess = (WfProcess) qr.nextElement();
                isState = process_state.includes(wfProcess.getState());

                if (!isState) {
                    isWfProcess = false;
                    break;
                } else
                    isWfProcess = true;
            }
        }
        // isAnyProcess stays true only when the query returned no rows, which the all-match mode
        // counts as a match.
        if (hasSmallExistence) {
            return (isAnyProcess) ? isAnyProcess : isWfProcess;
        } else {
            return isWfProcess;
        }

    }
}
