/*
 * Reassigns objects, container by container, from one life cycle template to another. For each
 * container in containerOIDsList, execute resolves the source and target templates and builds one
 * query. It then pages through that query with LCReassignDBHelper, running a chain of skip checks
 * on each object and reassigning it in its own transaction. A UtilityRunTimer bounds the whole
 * run; it is checked before each container, before each object and after each batch. The counter
 * fields are shared between execute and a Timer thread that prints progress reports, and the final
 * totals are logged once every container is finished or the run stops.
 */
package wt.lifecycle.utility.reassign;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.lifecycle.PhaseTemplate;
import wt.lifecycle.State;
import wt.lifecycle.utility.UtilityRunTimer;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;

public class LCReassignDoer extends LCReassignAbstractUtility {
    
    /**
     * Grows by the size of every fetched batch across all containers, so it counts rows that are
     * later skipped or fail too.
     */
    private int totalReassignEligibleObjectCount;
    /**
     * Sum of the committed objects over all batches; it is never reset between containers, so each
     * container's stats line prints the running total so far.
     */
    private int totalSuccessfulReassigns = 0;
	private long startTime;
    private int totalProcessedObjCount = 0;
	private int totalSuccessfulProcessedObjCount = 0;
	private int totalSkippedObjCount = 0;
    /**
     * Stays null unless startIntermediateReportTimer finds a positive interval.
     */
    private ScheduledTask intermediateReportTask = null;

    public LCReassignDoer(Properties props) throws Exception {
        super(props);
        totalReassignEligibleObjectCount = 0;
    }

	/**
	 * This is the starting method for this Doer to reassign LC
	 */
    @Override
    public boolean execute() throws Exception {
        
        if(detailedLogging)
        	logger.output("Calculating Get total eligible object count ...");
        
        if(detailedLogging)
        	logger.output("Starting LC Reassignment ...");
        
        // Used only for the elapsed seconds in the final report.
        startTime = System.currentTimeMillis();

        if(detailedLogging)
        	logger.output("Starting utility timer");
        // runTime comes from the superclass; doesTimePermits is polled rather than interrupting
        // work, so an object already in progress always finishes its transaction.
        UtilityRunTimer utilityRunTimer = new UtilityRunTimer(runTime);
        utilityRunTimer.start();
        if(detailedLogging)
        	logger.output("Starting Intermediate/Progress Report Interval timer");
        // Started before the try so the outer finally can cancel it on every exit path, including
        // an exception.
        startIntermediateReportTimer();
        
        // One cleanup helper serves all containers; it is only called when the cleanup flag is set
        // and an object moves from a non-basic to a basic template.
        LCReassignCleanup lcReassignCleanup = new LCReassignCleanup(logger, detailedLogging);
        
        // Declared outside the loops so each object's finally can roll back a transaction still
        // open after a skip or failure; it is set back to null after a commit so that commit is
        // not rolled back.
        Transaction trx = null;
        boolean success = true;

        try {        
	        // A missing or failing template lookup skips only the current container with continue;
	        // other containers still run.
	        for (int i = 0; i < containerOIDsList.size(); i++) {
	        	
	        	//Checks whether utility run time permits for next context to start processing
	        	if(!utilityRunTimer.doesTimePermits()) {
	        		logger.output("Utility run time is finished, exiting.");
	        		break;
	        	}
	        	
	            WTContainerRef containerRef = (WTContainerRef)containerOIDsList.get(i);
	            LifeCycleTemplateReference targetLctRef = null;
	            try {
		            // The source reference is only checked for presence here; the query further
		            // down matches by sourceLCName.
		            LifeCycleTemplateReference sourceLctRef = LifeCycleHelper.service.getLifeCycleTemplateReference(sourceLCName, containerRef);
		            if(sourceLctRef == null) {
		            	logger.output("ERROR: The source life cycle template \"" + sourceLCName + "\" is not available in container \"" + containerRef.getName() +"\"");
		            	continue;
		            }
	            } catch (Exception ex) {
	            	logger.output("ERROR: The source life cycle template \"" + sourceLCName + "\" is not available in container \"" + containerRef.getName() +"\"");
	            	logger.output("ERROR MESSAGE: " + ex.getMessage());
	            	if(detailedLogging)
	            		ex.printStackTrace();
	            	continue;
	            }
	    		try {
	            // The target is resolved against each container, and the resulting reference is
	            // what the objects are compared with and reassigned to.
	            targetLctRef = LifeCycleHelper.service.getLifeCycleTemplateReference(targetLCName, containerRef);
	            if(targetLctRef == null) {
	            	logger.output("ERROR: The target life cycle template \"" + targetLCName + "\" is not available in container \"" + containerRef.getName() +"\"");
	            	continue;
	            }
	            } catch (Exception ex) {
	            	logger.output("ERROR: The target life cycle template \"" + targetLCName + "\" is not available in container \"" + containerRef.getName() +"\"");
	            	logger.output("ERROR MESSAGE: " + ex.getMessage());
	            	if(detailedLogging)
	            		ex.printStackTrace();
	            	continue;
	            }
				logger.output("...... START REASSIGNMENT ACTIVITY for container : \"" + containerRef.getName() +"\" .......");
	            QuerySpec selectQuery = null;
	            printPreLCReassignReport(containerRef);
	            LCReassignDBHelper queryHelper = new LCReassignDBHelper();
	            // Built once per container and reused for every batch, with only the offset
	            // changing.
	            selectQuery = queryHelper.findContainerLCManagedObjects(
	            	objectTypeClass, 
	            	containerRef, 
	            	sourceLCName, 
		            LCReassignDBHelper.LC_ALL,
		            sameSourceTarget,
		            subClass,
		        	classTypeId, includeSubType);
	            
	            QueryResult qryResult = null;
	            // prevOffset keeps the start of the batch now in hand so the next offset can be
	            // derived after processing.
	            int prevOffset = 0;
	            int currOffset = 0;
	            int skippedObjectCount = 0;
	            int currNonLatestObjCount =0;
	            int countNonLatestObjs = 0;
	            int pageCounter = 1;
	            
	            do
	            {
	                prevOffset = currOffset;
	                // Fetches the batch that starts at currOffset.
	                qryResult = LCReassignDBHelper.getQueryResultsBatch(selectQuery, qryResult, currOffset);
		            int rsltSize = qryResult.size();
		            totalReassignEligibleObjectCount += rsltSize;
		            
		            int currentObjectCount = rsltSize;
		            int processedObjsInBatch = 0;

	            	//Checks whether more elements are available in current result context
	      	        boolean hasMoreElem = LCReassignDBHelper.queryResultBatchHasMoreElems(qryResult);
		            
		            if (rsltSize > 0)
		            	logger.output("Batch " + pageCounter + ": Going to reassign " + rsltSize + " objects");
		            
		            Persistable persistable = null;
		            LifeCycleManaged lifeCycleManaged = null;
		            Iterated iterated = null;
		            Workable workable = null;
		            
		            // Runs until every object of the batch succeeded or the batch is exhausted
		            while(currentObjectCount > processedObjsInBatch)
		            {
			            try {
			                
				        	//Checks whether utility run time permits for next object to start processing
				        	if(!utilityRunTimer.doesTimePermits()) {
				        		logger.output("\nBatch " + pageCounter + ": Utility run time is finished, exiting.");
				        		// The break still runs the finally, but trx is already null here
				        		// because each earlier object either committed or was rolled back.
				        		break;
				        	}
				        	
				        	if(!qryResult.hasMoreElements()) {
				        		logger.output("\nBatch " + pageCounter + ": No more objects remaining to reassign, exiting.");
				        		break;
				        	}

			                // Each result row is an array whose first column holds the object
			                // itself.
			                Object[] pair =  (Object[])qryResult.nextElement();
			                Persistable oriPersistable = (Persistable)pair[0];
			                persistable = (Persistable)oriPersistable;
			                lifeCycleManaged = (LifeCycleManaged) oriPersistable;
			                iterated = null;
			                if(oriPersistable instanceof Iterated)
			                    iterated = (Iterated)oriPersistable;
			                workable = null;
			                if(oriPersistable instanceof Workable)
			                    workable = (Workable)oriPersistable;
			                
			                // One transaction per object, so a failure or skip rolls back only
			                // that object's work.
			                trx = new Transaction();
			                trx.start();
			                
			                // Taken from the queried copy and compared after a refresh from the
			                // database to detect a change made since the query ran.
			                int originalUpdateCount = persistable.getPersistInfo().getUpdateCount();
			                persistable = PersistenceHelper.manager.refresh(persistable.getPersistInfo().getObjectIdentifier(), true);
			                int updateCount = persistable.getPersistInfo().getUpdateCount();
			                lifeCycleManaged = (LifeCycleManaged) persistable;
			                if(persistable instanceof Iterated)
			                    iterated = (Iterated)persistable;
			                if(persistable instanceof Workable)
			                    workable = (Workable)persistable;
			                
				            logger.output("Reassigning LC for : " + persistable.toString());
			                totalProcessedObjCount++;
			                
			                //Checks if the target object is deleted
			                if(persistable.getPersistInfo().isDeleted()) {
			                    logger.output("SKIP REASSIGN: Object is deleted: " + persistable.toString());
			                    skippedObjectCount++;
			                    totalSkippedObjCount++;
			                    continue;
			                }
			                
			                //Checks if the target object is checked-out in WC
			                if(workable != null && WorkInProgressHelper.isCheckedOut(workable)) {
			                    logger.output("SKIP REASSIGN: Object is checked out: " + persistable.toString());
			                    skippedObjectCount++;
			                    totalSkippedObjCount++;
			                    continue;
			                }
			                
			                //Checks if the target object already uses the target LC template
			                if(lifeCycleManaged.getLifeCycleTemplate().equals(targetLctRef)) {
				                logger.output("SKIP REASSIGN: Object has latest iteration of LC template: " + persistable.toString());
				                skippedObjectCount++;
				                totalSkippedObjCount++;
			                    continue;
			                }
			                
			                //Checks if the target object was modified since it was queried
			                if(originalUpdateCount != updateCount) {
				                logger.output("SKIP REASSIGN: Object is stale: " + persistable.toString());
				                skippedObjectCount++;
				                totalSkippedObjCount++;
			                    continue;
			                }
			                
			                //Checks associated processes status if required
		                	if(!lifeCycleManaged.isLifeCycleBasic()) {
		                		//Checks for Open process if required
		                		if(reassignObjectHavingProcessesStatus.equalsIgnoreCase("OPEN")) {
				                	// With all false the helper returns true as soon as one
				                	// process of the object is in an open substate.
				                	if(!getAssociatedProcessesStatus(lifeCycleManaged, WfState.OPEN, null, null, null, false)) {
				                		logger.output("SKIP REASSIGN: No open process associated to object: " + persistable.toString());
						                skippedObjectCount++;
						                totalSkippedObjCount++;
				                		continue;
				                	}
			                	} else if(reassignObjectHavingProcessesStatus.equalsIgnoreCase("CLOSED")) {
			                		//Checks for Closed processes if required
				                	if(!getAssociatedProcessesStatus(lifeCycleManaged, WfState.CLOSED, null, null, null, true)) {
						                logger.output("SKIP REASSIGN: No closed process associated to object: " + persistable.toString());
						                skippedObjectCount++;
						                totalSkippedObjCount++;
				                		continue;
				                	}
			                	}
		                	}

			                //Checks target object's current state matches target state specified
			                if(targetState != null && reassignForCurrentSameAsTarget &&
			                		!targetState.equalsIgnoreCase(lifeCycleManaged.getLifeCycleState().toString())) {
				                logger.output("SKIP REASSIGN: object is not in " + targetState + " state : " + persistable.toString());
				                skippedObjectCount++;
				                totalSkippedObjCount++;
			                    continue;
			                }
			                
			                //Do cleanup here & ready for LC reassign
			                if(cleanup) {
				                //Cleanup: Iterations are synched only for the Basic target LC
				                if(!lifeCycleManaged.isLifeCycleBasic() && targetLctRef.isBasic()) {
				                    // The returned count of non-latest iterations is added to the
				                    // per-container total printed in the stats.
				                    countNonLatestObjs = lcReassignCleanup.doCleanup(lifeCycleManaged, iterated, persistable);
				                    if(detailedLogging)
				                    	logger.output("Non-Latest Iterations processed count for " + persistable.toString() + " is : " + countNonLatestObjs);
				                    currNonLatestObjCount += countNonLatestObjs;
				                }
			                }
			                
			                //Get LC State
			                State state = lifeCycleManaged.getLifeCycleState();
			                String stateString = state.toString();
			                
			                //Reassigns LC for the current object to target LC
			                if(targetState != null || (targetState == null && preserveState)) {
				                WTList persistables = new WTArrayList(0);
				                persistables.add(persistable);
				                State reassignState = null;
				                // An explicit target state takes precedence over keeping the
				                // current one.
				                if(targetState != null)
				                	reassignState = State.toState(targetState);
				                else
				                	reassignState = State.toState(stateString);
				            	// A failure here counts as a skip, not an error, and the finally
				            	// rolls the object back.
				            	try {
				            		LifeCycleHelper.service.reassign(persistables, targetLctRef, containerRef, reassignState);
				    	            logger.output("Reassigned : " + persistable.toString());
				            	}
				            	catch(Exception ex)
				            	{
				            		if(targetState != null) {
				            			logger.output("SKIP REASSIGN: Target state specified is not available in target LC for " + persistable.toString());
				            		}
				            		else {
				            			logger.output("SKIP REASSIGN: Object's current LC state is not available in target LC for " + persistable.toString());
				            		}
					            	logger.output("ERROR MESSAGE: " + ex.getMessage());
					            	if(detailedLogging)
					            		ex.printStackTrace();
		                    		skippedObjectCount++;
		                    		totalSkippedObjCount++;
				            		continue;
				            	}
			                } else {
				                persistable = LifeCycleHelper.service.reassign(lifeCycleManaged, targetLctRef);
				                logger.output("Reassigned : " + persistable.toString());
				                
				                //Reassign target object to target LC with preserve state
				                if(!stateString.equals(((LifeCycleManaged)persistable).getLifeCycleState().toString()) && preserveState) {
				                	// Restores the old state only when the target template has a
				                	// phase with that state; otherwise it only logs.
				                	if(isValidState((LifeCycleTemplate)targetLctRef.getObject(), state)) {
					                    logger.output("Preserve old State: "+ state.toString() + " for object : " + persistable.toString());
					                    persistable = LifeCycleHelper.service.setLifeCycleState((LifeCycleManaged)persistable, state);
				                	}
				                	else {
				                		logger.output("Can not Preserve old State : "+ state.toString() + " since it not available in target LC for object "
				    			                + persistable.toString());
					                }
				                }
			                }
			                // Committed only after every check and step above succeeded; trx is
			                // nulled so the finally skips the rollback.
			                trx.commit();
			                trx = null;
			                processedObjsInBatch++;
			                totalSuccessfulProcessedObjCount++;
			            }
		                catch(Exception ex) {
		                	if(persistable != null)
		                		logger.output("ERROR: While reassigning: " + persistable.toString());
		                	else
				                logger.output("ERROR: While reassigning: NULL object");
			            	logger.output("ERROR MESSAGE: " + ex.getMessage());
			            	if(detailedLogging)
			            		ex.printStackTrace();
			            	ex.printStackTrace();
		            	} finally {
			                if(trx != null) {
			                    trx.rollback();
			                    trx = null;
			                }
			            }
		            }
		            
		            totalSuccessfulReassigns += processedObjsInBatch;
		            
		            // Paging for this container ends when the helper reports no more rows or time
		            // runs out, and only then are the container stats printed.
		            if (!hasMoreElem || !utilityRunTimer.doesTimePermits()) {
		            	logger.output("\n.......... LC Reassign Processed Stats for container \"" + containerRef.getName() + "\" .............");
		            	logger.output("Total objects reassigned : " + totalSuccessfulReassigns); 
		            	logger.output("Non latest iterations updated : " + currNonLatestObjCount); 
		            	logger.output("Total objects skipped from reassignment : " + skippedObjectCount); 
		        		logger.output("..........................................................................................");
		            	break;
		            }
		            // Example: batches of 500 give offsets 0, 500, 1000, and so on.
		            currOffset = (prevOffset + rsltSize);
		            pageCounter++;
	            }
	            while (true); 
	        } //context
	        
        } catch (Exception ex) {
        	success = false;
        	logger.output("ERROR MESSAGE: " + ex.getMessage());
        	ex.printStackTrace();
        } finally {
        	stopIntermediateReportTimer();
        }

    	logger.output("\n********** LC Reassign Report **********");
    	logger.output("Total reassign eligible object count : " + totalReassignEligibleObjectCount);
    	logger.output("Total processed object count : " + totalProcessedObjCount);
		logger.output("Total successfully processed object count : " + totalSuccessfulProcessedObjCount);
		logger.output("Total skipped object count : " + totalSkippedObjCount);
    	// Integer division truncates, so 1999 ms prints as 1 second.
    	logger.output("Total Time taken = " + ((System.currentTimeMillis() - startTime)/1000) + " seconds");
		logger.output("**************************************************");
        return success;
    }
    

	/**
	 * Prints intermediate results for longer running jobs at specified intervals.
	 * @throws Exception
	 */
    protected void printIntermediateReport() throws Exception {
    	// Runs on the Timer thread while execute may still be updating the counters.
    	logger.output("********** Intermediate/Progress Report **********");
    	logger.output("Total reassign eligible object count : " + totalReassignEligibleObjectCount);
    	logger.output("Total processed object count : " + totalProcessedObjCount);
		logger.output("Total successfully processed object count : " + totalSuccessfulProcessedObjCount);
		logger.output("Total skipped object count : " + totalSkippedObjCount);
		logger.output("**************************************************");
    }

    /**
	 * This method will check the feasibilty of state
	 * @return boolean
	 * @param lifeCycleTemplate
	 * @param state
	 */
	private boolean isValidState(LifeCycleTemplate lifeCycleTemplate, State state) throws WTException {

		// True when any phase template of the given template has a state whose string equals the
		// given state; a template with no phases gives false.
		boolean isValid = false;
		PhaseTemplate phaseTemplate = null;
		Enumeration phaseTemplates = LifeCycleHelper.service.getPhaseTemplates(lifeCycleTemplate).elements();
		while (phaseTemplates.hasMoreElements()) {
			phaseTemplate = (PhaseTemplate) phaseTemplates.nextElement();
			if (phaseTemplate.getPhaseState().toString().equals(state.toString())) {
				isValid = true;
				break;
			}
		}

		return isValid;
	}
	
	/**
	 * Looks up the WfProcess rows whose business object reference equals the target's reference
	 * string and reports whether they meet the state rule selected by all.
	 */
	private static boolean getAssociatedProcessesStatus(Persistable target,	WfState state, String identity, String precedence, String coordinator, boolean all) throws WTException {
		int conditionCount = 0;
	    QuerySpec qSpec = new QuerySpec(WfProcess.class);

	    try{
	    	// Restricts the query to WfProcess itself; a veto is only printed and the query still
	    	// runs.
	    	qSpec.setDescendantQuery(false);
		}
		catch(WTPropertyVetoException wtve){
			wtve.printStackTrace();
		}
		
	    //Check if specific object is provided
	    if(target != null) {
	    	// With a null target no condition is added and every process is matched.
	    	String tName = new ReferenceFactory().getReferenceString(target);
	    	SearchCondition sc = new SearchCondition(WfProcess.class, "businessObjReference", SearchCondition.EQUAL, tName);
	    	qSpec.appendWhere(sc, new int[0]);
	    	conditionCount = 1;
	    }
	    
	    //check if state is provided
		if (state != null && !all) {
			if (conditionCount > 0) {
				qSpec.appendAnd();
			}
			qSpec.appendOpenParen();
			Enumeration substates = state.getSubstates();
			WfState includedState = (WfState) substates.nextElement();
			SearchCondition sc = new SearchCondition(WfProcess.class, "state",	SearchCondition.EQUAL, includedState);
			qSpec.appendWhere(sc, new int[0]);
			while (substates.hasMoreElements()) {
				qSpec.appendOr();
				includedState = (WfState) substates.nextElement();
				sc = new SearchCondition(WfProcess.class, "state",	SearchCondition.EQUAL, includedState);
				qSpec.appendWhere(sc, new int[0]);
			}
			qSpec.appendCloseParen();
		}
		
	    // With all true the query carries no state condition, and the state is checked in Java
	    // below.
	    QueryResult qResult = PersistenceHelper.manager.find(qSpec);
	    boolean noWFAssociated = true;
	    
	    boolean allMustMatch = false;
	    // With all false the first row settles the answer as true; with all true every process
	    // must satisfy state.includes, and the first one that does not ends the loop with false.
	    while (qResult.hasMoreElements()) {
	    	noWFAssociated = false;
	        if(!all) {
	       	    allMustMatch = true;
	    	    break;
	        } else {
	            WfProcess proc = (WfProcess)qResult.nextElement();
	            if(state.includes(proc.getState())) {
	            	allMustMatch = true;
	            } else {
	            	allMustMatch = false;
	            	break;
	            }
	        }
	    }
	    
       // With all true and no processes found, the result is true, so CLOSED mode passes objects
       // that have no process at all.
       if(all) {
    	   if(noWFAssociated) 
    		   return noWFAssociated;
    	   else
    		   return allMustMatch;
       }
       else
    	   return allMustMatch;
	}

	private void startIntermediateReportTimer() {
		if(intermediateReportInterval > 0) {
			// Converts minutes to milliseconds: 5 becomes 300000.
			int interval = intermediateReportInterval * 60 * 1000;
			intermediateReportTask = new ScheduledTask(interval);
		}
	}
	
	private void stopIntermediateReportTimer() {
		if(intermediateReportInterval > 0) {
			// Uses the same condition as the start method, so the task is only cancelled when one
			// was created.
			intermediateReportTask.cancel();
		}
	}

	/**
	 * Schedules itself on construction; cancel stops both the task and the timer's thread.
	 */
	class ScheduledTask extends Timer {
		public ScheduledTask(long interval) {
			// The first report runs at once, then again every interval.
			schedule(new Task(), new Date(), interval);
		} // scheduled every interval
	}

	class Task extends TimerTask {
		@Override
		public void run() {
			try {
				// Exceptions are swallowed so a failing report does not end the Timer thread and
				// stop later reports.
				printIntermediateReport();
			} catch (Exception e) {
			}
		}
	} // end of Task class
}
