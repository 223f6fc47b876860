package wt.ixb.publicforapps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import wt.ixb.publicforapps.contextData.ExpImpContextData;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.pom.concurrent.ExecutorServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;

public class MultiThreadIXHelper {
	
	public static final String MULTITHREADED_EXPORT = "wt.ixb.export.maxThreads";
	public static final String MULTITHREADED_IMPORT = "wt.ixb.import.maxThreads";
	
	/**
	 * Method that will execute the list of jobs either by exporting or importing 
	 * in a multithreaded environment.  
	 * It distributes the jobs round-robin across the number of threads specified,
	 * runs one task per thread and waits until all of them have finished.
	 * @param implExporter the Exporter or Importer doing the work
	 * @param objsListToProcess SimpleExportImportJob. A generic list of jobs to either export or import. 
	 * @param maxNumOfWorkerThreads int number of worker threads
	 * @param bImporting java.lang.Boolean passed to the import tasks
	 * @return true once all tasks have finished
	 * @throws WTException
	 */
	public static final Boolean executeJobList(ExpImporter<? extends ExpImpContextData> implExporter, 
														LinkedList<SimpleExportImportJob<Object>> objsListToProcess, 	
														int maxNumOfWorkerThreads,														
														Boolean bImporting) throws WTException {		
		
		Collection<Callable<Object>> taskList = new ArrayList<Callable<Object>>();							
		//we have something to process let's figure out how we are distributing this list to the thread pools...
		int numItem = 0;
 		List<LinkedList<SimpleExportImportJob<Object>>> processList = new LinkedList <LinkedList<SimpleExportImportJob<Object>>>();
		
		for(int ii=0; ii < objsListToProcess.size(); ii++) {
			LinkedList<SimpleExportImportJob<Object>> listWork = null; 
			if (processList.size() < (numItem +1)) {				
				listWork = new LinkedList<SimpleExportImportJob<Object>>(); 
				processList.add(listWork);
			} else {
				listWork = (LinkedList<SimpleExportImportJob<Object>>)processList.get(numItem);
			} 
			listWork.add(objsListToProcess.get(ii));
			
			numItem++;
			if (numItem > (maxNumOfWorkerThreads -1)) {
				numItem = 0;
			}
		}
		
		CountDownLatch countDownLatchRoot = new CountDownLatch(processList.size());							
		
		for(int ii =0; ii < processList.size(); ii++) {
			LinkedList<SimpleExportImportJob<Object>> jobList = processList.get(ii);
			Callable<Object> taskObj = (Callable<Object>) getTaskForIX(implExporter, jobList, countDownLatchRoot, bImporting);
			taskList.add(taskObj);
		}
		
		//start threads, have to wait for thread to finish the export before proceeding...
		ExecutorService service=null;		
		try {
			ExecutorServiceFactory execServiceFactory = ExecutorServiceFactory.getDefault();
			service = execServiceFactory.newExecutorService(taskList.size(), true);
			List<Future<Object>> futures = service.invokeAll(taskList);
			for (Future<Object> future : futures) {
				future.get();
			}

			//block and wait for all jobs to finish...
			countDownLatchRoot.await();
			
							    	
		} catch (Exception ie) {			
			throw new WTException(ie);
		} finally {
			if (service != null) {
				service.shutdown();
			}
		}				

		
		return true;
	}

	
	 /**
	    * call to return correct thread, dependendent on whether export or import
	    */
	   private static Callable<Object> getTaskForIX(ExpImporter<? extends ExpImpContextData> baseObj, 
	   				LinkedList<SimpleExportImportJob<Object>> objsToExportList, 
	   				CountDownLatch latch, 
	   				Boolean bImporting) {
		   
		   //exporters get an export task, everything else an import task
		   if(baseObj instanceof Exporter) {
			   return (Callable<Object>) new ThreadedExporter<Object>((Exporter)baseObj, objsToExportList, 
					   			latch, MethodContext.getContext());
		   }
		   else {
			   return (Callable<Object>) new ThreadedImporter<Object>((Importer)baseObj, objsToExportList, bImporting, 
			   				latch, MethodContext.getContext());
		   }
	   }
	   
	   /**
	    * Common method used to help partition the number of objects into threads for processing.
	    * @param dataStructIxPoject_node_solid LinkedList<SimpleExportImportJob<Object>> receiving the EXP/IMP jobs defined
	    * @param exportObjList List of objects to export
	    * @param countDownLatch latch each job waits on before running
	    * @param maxNumOfWorkerThreads number of threads we have set to through off the objects in exportObjList
	    * @return CountDownLatch that each thread uses to count down until execution is completed 
	    */
	   public static CountDownLatch distributeObjectsToProcess(
			   LinkedList<SimpleExportImportJob<Object>> dataStructIxPoject_node_solid,
			   LinkedList<Object> exportObjList, 
			   CountDownLatch countDownLatch, 
			   int maxNumOfWorkerThreads) {
		   
		   int numItem = 0;
		   List<LinkedList<Object>> dataStructProjectResolvedNodeList = new LinkedList<LinkedList<Object>>();
		   LinkedList<Object> dataStructProjectResolvedNodes = null;
		   
		   for(Object obj : exportObjList) {
			   dataStructProjectResolvedNodes = null;
			   if (dataStructProjectResolvedNodeList.size() < maxNumOfWorkerThreads) {				
				   dataStructProjectResolvedNodes = new LinkedList<Object>(); 
				   dataStructProjectResolvedNodeList.add(dataStructProjectResolvedNodes);
			   } else {
				   dataStructProjectResolvedNodes = (LinkedList<Object>)dataStructProjectResolvedNodeList.get(numItem);
			   } 
			   dataStructProjectResolvedNodes.add(obj);
			   
			   numItem++;
			   if (numItem == maxNumOfWorkerThreads) {
				   numItem = 0;
			   }
		   }
		   
		   CountDownLatch countDownLatchCurrent = new CountDownLatch(dataStructProjectResolvedNodeList.size());		   

		   for (LinkedList<Object> spf : dataStructProjectResolvedNodeList) {
			   dataStructIxPoject_node_solid.add(
					   new SimpleExportImportJob<Object>(countDownLatch, countDownLatchCurrent, spf));
		   }
		   
		   return countDownLatchCurrent;
	   }
	   
	   
	   /**
	    * Utility method to check if multiThreaded Import has been enabled from within the wt.properties file.
	    * @return bEnabled boolean 
	    */
	   public static boolean isMultithreadingEnabledforImport() {
		   boolean bEnabled = false;	
		   
		   try {
			   int maxNumOfWorkerThreads = WTProperties.getLocalProperties().getProperty(MULTITHREADED_IMPORT,1);
			   if(maxNumOfWorkerThreads > 1) {
				   bEnabled = true;
			   }
		   } catch (Exception e) {
			   LogHelper.devLog("Error reading " + MULTITHREADED_IMPORT + " property");		   
		   }
		   
		   return bEnabled;
	   }
	   
	   public static boolean isMultithreadingEnabledforExport() {
		   boolean bEnabled = false;	
		   
		   try {
			   int maxNumOfWorkerThreads = WTProperties.getLocalProperties().getProperty(MULTITHREADED_EXPORT,1);
			   if(maxNumOfWorkerThreads > 1) {
				   bEnabled = true;
			   }
		   } catch (Exception e) {
			   LogHelper.devLog("Error reading " + MULTITHREADED_EXPORT + " property");		   
		   }
		   
		   return bEnabled;
	   }
	   
}
