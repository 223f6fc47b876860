/*
 * Spreads lifecycle reassignment over worker threads, giving each worker one page of a lifecycle
 * query's results. initAttrs reads the selection and lifecycle settings from props. execute builds
 * the query and then, in rounds, tops up the pool of ReassignerThread workers until enough pages
 * have been handed out or the time limit passes. Each round, getNumberOfThreads tells execute
 * which previously started workers are still alive, so that only free slots receive new workers.
 */
package wt.lifecycle.utility.doer;

import java.util.ArrayList;
import java.util.Properties;

import wt.fc.PagingSessionHelper;
import wt.lifecycle.utility.helper.DBHelper;
import wt.method.RemoteMethodServer;
import wt.query.QuerySpec;
import wt.session.SessionThread;

public class ReassignDoer extends UtilityAbstractDoer{
	
	/**
	 * Standalone entry point that builds the doer from its default properties and invokes
	 * serveRemoteCall on UtilityAbstractDoer's nested Server class, passing those properties as
	 * the only argument.
	 */
	public static void main(String args[]) throws Exception{
		ReassignDoer rb = new ReassignDoer();
		Class[] argTypes = new Class[]{Properties.class};
		Object[] argVals = new Object[]{rb.getProperties()};
	    RemoteMethodServer rms = RemoteMethodServer.getDefault();
	    rms.invoke("serveRemoteCall", 
	    			  "wt.lifecycle.utility.doer.UtilityAbstractDoer$Server"
	    			, null
	    			, argTypes
	    			, argVals
	    			);
	}
	
	public ReassignDoer(Properties props) throws Exception{
		super(props);
		initAttrs();
	}

	public ReassignDoer() throws Exception{
		super();
		initAttrs();
	}

	/**
	 * Relies on props having been set by the super constructor, which both constructors call
	 * first; the organization container class is fixed here rather than read.
	 */
	public void initAttrs() throws Exception {
		objectType = getTrimmedProperty(props, "objectType");
		topContainerClass = "wt.inf.container.OrgContainer";
		organizationName = getTrimmedProperty(props, "organizationName");
		containerClass = getTrimmedProperty(props, "containerClass");
		containerName = getTrimmedProperty(props, "containerName");
						
		aLCName = getTrimmedProperty(props, "sourceLC");
		bLCName = getTrimmedProperty(props, "targetLC");
		String cleanup = getTrimmedProperty(props, "cleanup");
		// Only the text true, in any letter case, turns cleanup on; any other value leaves
		// doCleanup unchanged.
		if (cleanup.equalsIgnoreCase("true"))
			doCleanup = true;
	}

	public boolean preValidate() throws Exception {
		// Fails without logging when no properties were supplied; otherwise the base-class checks
		// decide.
		if (props == null) {
			return false;
		}
		logger.output("Validate Parameters for reassign");
		return super.preValidate();
	}

	public boolean execute()  throws Exception {
		long ms = System.currentTimeMillis();
		// The deadline is fixed once, and ms is refreshed only after each sleep, so a round that
		// has begun always finishes launching its threads.
		long msLimit = ms + (maxTimeInMinutes*60*1000); // limit reassignments to max time
		Long pagingSid = 0L;
		int current_number_of_reassigns = 0;
		try{
			DBHelper dbh = new DBHelper();
			QuerySpec qs = null;
			logger.output("...........START REASSIGNMENT ACTIVITY.............................. for " + reassignCount + "Objects");
			if (this.useContainerSpec){
				qs = dbh.findContainerLCManagedObjects(otClass, 
											   containerRef,
											   aLCName,
											   DBHelper.LC_ALL, this.sameSourceTarget);
			}
			else{
				qs = new DBHelper().prepQSForLCManagedObjects(otClass, 
						   this.aLCName, 
						   DBHelper.LC_ALL,
						   c2Class, 
						   containerName,
						   tcClass, organizationName, this.sameSourceTarget);
			}
			// This first page query is run to obtain a paging session id; the finally block closes
			// that session whether the loop succeeds or fails.
			pagingSid = DBHelper.getPagedQueryResults(qs, pageSize, 0).getSessionId(); //keep session alive
			int threadCount = 0;
			long [] threadIdArray =  new long[maxNumberOfThreads];
			while (reassignCount>current_number_of_reassigns &&  
					ms < msLimit) {
				timeRemaining (msLimit);
				Object[] threadList = getNumberOfThreads(threadIdArray);
				int numberOfThreadsToStart = maxNumberOfThreads - threadList.length;
				logger.output(".Active Thread Count: " + threadList.length);
				logger.output("..numberOfThreadsToStart: " + numberOfThreadsToStart);
				// Surviving worker ids are packed at the end of the rebuilt array while new ids
				// fill from index 0; with N alive, new workers use indices 0 to max-N-1, so the
				// two ranges never overlap.
				threadIdArray =  new long[maxNumberOfThreads];
				for (int k=0; k<threadList.length; k++){
					logger.output(k + "..Thread Detail: " +((Long)threadList[k]).longValue());
					threadIdArray[maxNumberOfThreads-k-1] = ((Long)threadList[k]).longValue();
				}
				int tc = 0;
				while (tc < numberOfThreadsToStart && 
								(reassignCount>current_number_of_reassigns)) {
					logger.output("...........numberOfReassigns before START: " + (current_number_of_reassigns));
					threadCount++;
					ReassignerThread rt = new ReassignerThread(props, this);
					//get a paging query session to pass
					if (threadList.length == 0) {
						// With no worker alive, each new thread gets its own page at offset
						// (threadCount-1)*pageSize, e.g. offsets 0, 100 and 200 for the first
						// three threads when pageSize is 100; otherwise threads share the session
						// opened above.
						rt.setPagingQueryResult(DBHelper.getPagedQueryResults(qs, pageSize, (threadCount-1)*pageSize));
					} else {
						rt.setPagingSessionId(pagingSid);
					}
					rt.setQuerySpec(qs);
					rt.setName("ReassignerThread" + "-" + threadCount);
					rt.setMNumber(threadCount);
					SessionThread st = new SessionThread(rt);
					st.setName("ReassignerThread" + "-" + threadCount);
					logger.output("...........START REASSIGNMENT THREAD.............................. " + st.getName() + "...." + st.getId());
					st.start();
					logger.output("Thread Id: " + st.getId());
					threadIdArray[tc] = st.getId();
					tc++;
					// Counts objects handed out, not objects finished: with reassignCount 250 and
					// pageSize 100, launching stops after three threads because 300 is not below
					// 250.
					current_number_of_reassigns += pageSize;
				}
				// With pageSize 100 this sleeps 5000 ms per round; the loop ends without joining
				// the workers.
				long sleepInMs = pageSize*50; //allow 50 ms per object
				Thread.currentThread().sleep(sleepInMs);
				ms = System.currentTimeMillis();
			}
			logger.output(".........................................");
			logger.output("Please run utility in report mode to verify reassign status.");
			logger.output(".........................................");

		} catch(Exception e){
		  logger.output("ERROR While reassigning!!");
    	  e.printStackTrace();
    	  return false;
		}
		finally {
			if (pagingSid > 0) {
				PagingSessionHelper.closePagingSession(pagingSid.longValue());
			}
		}	

	  return true;
	}

	/**
	 * Scans the current thread group and returns, as Long values, the ids of threads listed in
	 * threadIdArray that are still alive; unused zero slots never match because Java thread ids
	 * are positive.
	 */
	public Object[] getNumberOfThreads(long[] threadIdArray){
		ArrayList<Long>threadList = new ArrayList<Long>();
        Thread[] tArray;
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        int size = tg.activeCount();
        // Doubling leaves room for threads created after activeCount() was read, since enumerate
        // silently drops threads that do not fit.
        tArray = new Thread[size*2];
        int n = tg.enumerate(tArray);
        // only the first n entries were filled; threads may have ended since activeCount()
        for (int i=0; i<n; i++){
            boolean statusFlag = false;
            Thread t = tArray[i];
        	long tId = t.getId();
        	for (int j=0; j<threadIdArray.length; j++){
        		if ((threadIdArray[j] == tId) && t.isAlive()){
        			statusFlag = true;
        		}
        	}
        	if (statusFlag){
            	threadList.add(new Long(t.getId()));
        	}
        }
        return threadList.toArray();
	}
	
	@Override
	public boolean postValidate() {
		return true;
	}
}
