package wt.epm.supportingdata;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import wt.epm.EPMApplicationType;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMLinkModificationException;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.locks.Lockable;
import wt.query.ClassTableExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlServiceEvent;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;

/**
 * Class used to support CAD documents supporting data.
 *
 */

public class StandardEPMSupportingDataService extends StandardManager
	implements EPMSupportingDataService, Serializable {

	private static final String RESOURCE = "wt.epm.supportingdata.supportingdataResource";
	private static final String CLASSNAME = StandardEPMSupportingDataService.class.getName();
	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

	/**
	 *
	 * @see wt.epm.supportingdata.EPMSupportingDataService#getConceptualClassname()
	 **/
	 public String getConceptualClassname() {
	   return CLASSNAME;
	 }


	/**
	  *  Registers listener's interest in a service event.
	  **/
	  public void registerEvents( ManagerService service ) {
	  }




	  /**
	   *  Dispatches an event for local service listeners
	   **/
	   protected void dispatchVetoableEvent( String aConceptualClassname, Lockable target ) throws WTException,
	   WTPropertyVetoException {
	   }



	   /**
	    * Startup phase where the instance should initialize listeners
	    **/
	    protected void performStartupProcess() throws ManagerException {
	      // Each listener below is vetoable, so any WTException thrown from a handler stops the
	      // store, modify, delete, undo checkout or new iteration that raised the event.
	      ManagerService manager = getManagerService();

	      manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
	                public void notifyVetoableMultiObjectEvent(Object o) throws WTException {
	                  PersistenceManagerEvent pme = (PersistenceManagerEvent)o;
	                  // The event target is cast to WTCollection, so the whole batch is checked in
	                  // one pass instead of per object.
	                  processPreStoreEvent((WTCollection)pme.getEventTarget());
	                }
	        }, PersistenceManagerEvent.generateEventKey("PRE_STORE"));

	      manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
	                public void notifyVetoableMultiObjectEvent(Object o) throws WTException {
	                  PersistenceManagerEvent pme = (PersistenceManagerEvent)o;
	                  processPreModifyEvent((WTCollection)pme.getEventTarget());
	                }
	      }, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

	      manager.addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
	                public void notifyVetoableMultiObjectEvent(Object o) throws WTException {
	                  PersistenceManagerEvent pme = (PersistenceManagerEvent)o;
	                  processPreDeleteEvent((WTCollection)pme.getEventTarget()); 
	                }
	        }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
	        
	        /**
			 * What we want to happen for an UNDO CHECKED OUT
			 */
			manager.addEventListener(new ServiceEventListenerAdapter ( getConceptualClassname() ){
			public void notifyVetoableMultiObjectEvent(Object obj)
			throws wt.util.WTException {
			WorkInProgressServiceEvent event = (WorkInProgressServiceEvent)obj;
			// For PRE_UNDO_CHECKOUT the target is a map; only its values are used as the holders
			// whose supporting data is removed.
			processPreUndoCheckoutEvent ( (WTValuedMap)event.getEventTarget());
			}
			} , WorkInProgressServiceEvent.generateEventKey (
			WorkInProgressServiceEvent.PRE_UNDO_CHECKOUT ));
			
	        
	         /**
			 * What we want to happen for a NEW WORKING COPY
			 * (new iteration)
			 *
			 */
			  manager.addEventListener(new ServiceEventListenerAdapter ( getConceptualClassname() ){
			    public void notifyVetoableMultiObjectEvent(Object obj)
			    throws wt.util.WTException {
			    VersionControlServiceEvent event = (VersionControlServiceEvent)obj;
			    // Each new iteration receives copies of the supporting data of the object it was
			    // derived from.
			    processNewIterationEvent ( (WTCollection)event.getEventTarget());
			    }
				},
				VersionControlServiceEvent.generateEventKey(
				VersionControlServiceEvent.NEW_ITERATION ));
	   }



	   /**
	     *  Initializes this Service
	    **/
	    protected void initialize() throws WTException {
	      super.initialize();
	    }


	public static StandardEPMSupportingDataService newStandardEPMSupportingDataService()
	        throws WTException {
	  // Construct and initialize together so callers never get an instance that has skipped
	  // StandardManager setup.
	  StandardEPMSupportingDataService instance = new StandardEPMSupportingDataService();
	  instance.initialize();
	  return instance;
	}


	public QueryResult getSupportingData(EPMSupportingDataHolder epmSupportingDataHolder) throws WTException
	{
		// Returns every supporting data linked to the holder through the HolderSupportingData
		// link, with no name or application filter.
		QueryResult queryResult = PersistenceHelper.manager.navigate(epmSupportingDataHolder,"supportingData",HolderSupportingData.class);
		return(queryResult);

	}

	/**
	 *  Returns the supporting data of the holder with the given name and owner
	 *  application, or null if there is none.
	 **/
	 public EPMSupportingData getSupportingData(EPMSupportingDataHolder epmSupportingDataHolder,
	                                                                EPMApplicationType type,
	                                                                String name) throws WTException
	 {
		QuerySpec qs = new QuerySpec(EPMSupportingData.class, HolderSupportingData.class);
		SearchCondition sc = new SearchCondition(EPMSupportingData.class,EPMSupportingData.NAME,SearchCondition.EQUAL,name);
		// Index 0 is the EPMSupportingData class in this spec; -1 leaves the condition unbound to
		// a join index.
		qs.appendWhere(sc, 0, -1);
		qs.appendAnd();
			sc 	= new SearchCondition(EPMSupportingData.class,EPMSupportingData.OWNER_APPLICATION,SearchCondition.EQUAL,type);

		  qs.appendWhere(sc, 0, -1);


		QueryResult queryResult = PersistenceHelper.manager.navigate(epmSupportingDataHolder,"supportingData",qs);
		EPMSupportingData epmSupportingData = null;
		// If several rows match name and application, only the first returned is kept; an empty
		// result yields null.
		if(queryResult.hasMoreElements())
			epmSupportingData = (EPMSupportingData)(queryResult.nextElement());
		return(epmSupportingData);

	}




	/**
	 * Returns a collection of cross-linked EPMSupportingData objects
	 * for the given collection of EPMSupportingDataHolder objects.
	 */
	public WTKeyedMap getSupportingData(WTCollection holders)
	throws WTException {

		// The result is keyed by holder reference, with the supporting data on the other side of
		// each link as values.
		return (WTKeyedMap) EPMSrvStructureHelper.service.navigate(
				holders, HolderSupportingData.class,
				"supportingData", null,
				new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(),  false));
	}




         private void processPreStoreEvent(WTCollection objectsToBeStored)
                    throws WTException {

            // Storing supporting data requires modification rights on its holder

            Class supportDataClass = EPMSupportingData.class;

            // Permissions are only checked when the batch holds supporting data; other stored
            // objects pass through untouched.
            if (objectsToBeStored.containsInstance(supportDataClass)) {
                checkPermissions(objectsToBeStored);
            }
	}



	private void processPreModifyEvent(WTCollection objectsToBeModified)
	        throws WTException {

	    // Disallow modification of HolderSupportingData objects
	    Class dataClass = HolderSupportingData.class;
	    // The link itself is never modified; any HolderSupportingData in the batch vetoes the
	    // whole modification.
	    if (objectsToBeModified.containsInstance(dataClass)) {
		Object[] msgargs = {dataClass};
		throw new EPMLinkModificationException(EPMRESOURCE, EPMResource.HOLDER_SUPPORTING_DATA_NOT_MODIFIABLE, msgargs);
	    }

	    // Modifying supporting data requires modification rights on its holder
	    Class eDataClass = EPMSupportingData.class;
	    // The link check comes first, so a batch holding both links and supporting data fails
	    // before rights are checked.
	    if (objectsToBeModified.containsInstance(eDataClass)) {
		checkPermissions(objectsToBeModified);
	    }
	}




	private void processPreDeleteEvent(WTCollection objectsToBeDeleted)
	        throws WTException {

            // Disallow deletion of HolderSupportingData objects
	    Class dataClass = HolderSupportingData.class;
	    // Links are never deleted directly; any HolderSupportingData in the batch vetoes the whole
	    // deletion.
	    if (objectsToBeDeleted.containsInstance(dataClass)) {
		Object[] msgargs = {dataClass};
		throw new EPMLinkModificationException(EPMRESOURCE, EPMResource.HOLDER_SUPPORTING_DATA_NOT_MODIFIABLE, msgargs);
	    }


            // Deleting supporting data requires modification rights on its holder
            Class supportDataClass = EPMSupportingData.class;

	    if (objectsToBeDeleted.containsInstance(supportDataClass)) {
		checkPermissions(objectsToBeDeleted);
	    }
	}




         /**
	 * Process PRE_UNDO_CHECKOUT wip event.
	 * @param wipParametersMap map whose values are the holders whose supporting data is removed
	 **/
	 private void processPreUndoCheckoutEvent(WTValuedMap wipParametersMap)
	 throws WTException {

		// Only values that are EPMSupportingDataHolder instances are passed on; other working
		// copies are ignored.
		WTCollection holders = wipParametersMap.wtValues();

		Class holderClass = EPMSupportingDataHolder.class;
		if ( holders.containsInstance (holderClass) ) {
			// Delete the supporting data of these holders.
			//
			removeSupportingData( holders.subCollection (holderClass) );
		}
	}


	/**
	 * Process NEW_ITERATION event.
	 * @param newCOs list of new iterations
	 **/
	private void processNewIterationEvent(WTCollection newCOs)
		throws WTException {

      Class holderClass = EPMSupportingDataHolder.class;
      if ( newCOs.containsInstance (holderClass) ) {
          // Copy forward the supporting data from the original
          //
          copyForwardSupportingData( newCOs.subCollection (holderClass) );
      }
	}




	     /**
	      * Checks if all the objects to store or modify have the correct rights
	      * @param epmDataCollection a collection of EPMSupportingData objects
	      **/
	      private void checkPermissions(WTCollection epmDataCollection) throws WTException {
	         WTSet set = new WTHashSet();
	         // The iterator keeps only EPMSupportingData instances, so other objects in the mixed
	         // batch are skipped.
	         Iterator iter = epmDataCollection.persistableIterator(EPMSupportingData.class, true);

	         // A set collapses duplicate holders, so a holder with several supporting data is
	         // prepared for modification only once.
	         while(iter.hasNext())
	            set.add(((EPMSupportingData)iter.next()).getHolderReference());
	         // An empty set is skipped so prepareForModification is never called with nothing to
	         // check.
	         if(set.size() > 0)
	            PersistenceHelper.manager.prepareForModification(set);
		}






	/**
	 * Copies the supporting data of the objects the given holders were
	 * derived from onto the given holders and inserts the copies.
	 *
	 * @param objects
	 * @throws WTException
	 */
	private void copyForwardSupportingData(WTCollection objects) throws WTException
	       {

		// Each new iteration is mapped to the object it was derived from; with no such pairs there
		// is nothing to copy.
		WTValuedMap derivedFroms = WorkInProgressHelper.service.derivedFroms(objects);
		if ( derivedFroms.isEmpty() )
			return;

		// Supporting data is looked up on the originals, keyed by their references, so it can be
		// matched per new holder below.
		WTKeyedMap epmDataByHolderReference = (WTKeyedMap)EPMSrvStructureHelper.service.expand( derivedFroms.wtValues(), HolderSupportingData.class,
		                    "supportingData", null,
		                    new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(),  false) );
		if ( epmDataByHolderReference.isEmpty() )
	   {
		    // No supporting data to copy.
			return;
	   }

		WTCollection dataToInsert = new WTArrayList();

		Set holders = derivedFroms.entrySet();
		Iterator iter = holders.iterator();

		while( iter.hasNext() ) {
		   WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();

		   // The key is the new iteration and becomes the holder of the copies.
		   Persistable holder = entry.getKeyAsPersistable();

		   // Supporting data of the object this holder was derived from
		   //
		   WTCollection epmDataList = (WTCollection) epmDataByHolderReference.get( entry.getValueAsReference() );

		   // An original with no supporting data has no entry, so its new iteration gets no
		   // copies.
		   if ( epmDataList != null ) {
	         // Turn each supporting data into a new object attached to the new holder.
	         //
	         Iterator iterator = epmDataList.persistableIterator();

	         while( iterator.hasNext() ) {
	            EPMSupportingData epmData = (EPMSupportingData) iterator.next();

	            // A fresh PersistInfo makes insert treat the object as new rather than as the
	            // original row, leaving the original attached to its own holder.
	            epmData.setPersistInfo( PersistInfo.newPersistInfo());
	            try {
	               epmData.setHolder( (EPMSupportingDataHolder)holder );
	            }
	            catch (WTPropertyVetoException pve ) {
	               throw new WTException( pve );
	            }

	            dataToInsert.add( epmData );
	         }
		   } // only add not null to insert
		} // while iterator

		// All copies are inserted in one batch after the loop; if any holder assignment was
		// vetoed, none are inserted.
		PersistenceServerHelper.manager.insert( dataToInsert );
	}






	private void removeSupportingData(WTCollection holders)
	        throws WTException {
		try {
	         // A single bulk delete by holder id removes all supporting data of these holders
	         // without loading the objects.
	         DeleteBatchSpec dbs = new DeleteBatchSpec(new ClassTableExpression(EPMSupportingData.class),
	                                            new SearchCondition(EPMSupportingData.class, "holderReference.key.id",
	                                                                EPMQueryHelper.extractIds(holders)));
	         PersistenceServerHelper.manager.execute(dbs);
		}
		catch (WTPropertyVetoException pve ) {
	         throw new WTException( pve );
      	}
	}





}
