package wt.ixb.publicforapps;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import wt.fc.collections.WTHashSet;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.util.WTException;

public class ThreadedExporter<D> implements Callable {

	private final Exporter implExporter;
	private final LinkedList<SimpleExportImportJob<D>> objsToExportList;
	private final CountDownLatch countDownLatch;
	private final Map<Object, Object> mcMap;
	
	public ThreadedExporter(Exporter exporter, LinkedList<SimpleExportImportJob<D>> objs, CountDownLatch countDownLatch, 
	   				Map<Object, Object> mcMap) {
		this.implExporter = exporter;
		this.objsToExportList = objs;
		this.countDownLatch = countDownLatch;
		this.mcMap = mcMap;
	}

	
	@Override
	public Object call() throws WTException {
		boolean encounteredException = false;
		boolean bSuc = false;
		
		//copy the method context from the parent thread into this method context
		copyMethodContext();
		int objsToExportListSize = 0;
		Iterator<SimpleExportImportJob<D>> itz = objsToExportList.iterator();
		
		try {			 				
			
			threadLog("Starting export");
			
			while(itz.hasNext()) {
				SimpleExportImportJob<D> objs = itz.next();										
				processExportJob(objs);
			}
			
			bSuc = true;						
			
		} finally {			
			// After a failed job, the latches of this thread's remaining jobs are counted down, so
			// no other thread waits for them.
			while (!bSuc && itz.hasNext()) {
				SimpleExportImportJob<D> rest = itz.next();
				if (rest.getCurrentLatch() != null) {
					rest.getCurrentLatch().countDown();
				}
			}
			LogHelper.finishIxbLogEnvironment(encounteredException);
			countDownLatch.countDown();
		}				

		return bSuc;
	}	

	
	/**
	 * Get the method context from the parent thread and copy to the child thread
	 */
	private void copyMethodContext() {
      MethodContext.getContext().putAll(mcMap);
	}		
	
	/**
	 * Process the current export job
	 * @param objs
	 * @throws WTException
	 */
	private void processExportJob(SimpleExportImportJob<D> objs) throws WTException {
		WTHashSet childObjectSet = null;
		
        try {
			//Wait here in case of all jobs being started in parallel or not enough Worker Threads have been defined, 
			if(objs.getWaitLatch() != null) {
				objs.getWaitLatch().await();
			}
			
			childObjectSet = new WTHashSet(objs.getJobs());
			implExporter.prepareAndExport(childObjectSet);
	        
		} catch (InterruptedException e) {
			throw new WTException(e);
		} finally {
			if (objs.getCurrentLatch() != null) {
				objs.getCurrentLatch().countDown();
			}
		}	
        
        threadLog("  Number of object/s processed = " + objs.getJobs().size());
	}
	
	/**
	* Common method that is used to fill in the details of the prefix for logging.
	* @param message String
	*/
	private static void threadLog(String message) {
    	LogHelper.threadLog(ThreadedExporter.class.getSimpleName() + ": " + Thread.currentThread().getId() + ":" + Thread.currentThread().getName() + ":\t" + message);
	}
}
