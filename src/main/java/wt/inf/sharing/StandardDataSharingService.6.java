package wt.inf.sharing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import wt.events.KeyedEvent;
import wt.events.summary.NewShareSummaryEvent;
import wt.events.summary.ShareSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.delete.DeleteManagerEvent;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderServiceEvent;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleServiceEvent;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.IOPState;
import wt.sandbox.Interoperable;
import wt.sandbox.SandboxACValidatorHelper;
import wt.sandbox.SandboxBaseline;
import wt.sandbox.SandboxCheckoutLink;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.VersionReference;
import wt.vc.baseline.BaselineMember;
import wt.vc.wip.WorkInProgressServiceEvent;

/**
 *<br> Standard implementation of the data sharing service. Registers listeners to
 *the events required by the service.
 */
public class StandardDataSharingService extends StandardManager implements DataSharingService, DataSharingServiceSvr, Serializable {

	private static final String CLASSNAME = StandardDataSharingService.class.getName();
	private static boolean ON_DEMAND;
	private static final Logger logger = LogR.getLogger(CLASSNAME);
	/**
	 * A private Object is the key into the transaction's local map, so no key from other code can
	 * collide with it. The PRE_ROLLBACK listener stores under it, and later handling in the same
	 * transaction reads it back.
	 */
	private static final Object ROLLBACK_LATEST_ITERATIONS_KEY = new Object();
	
	/**
	 * Excludes from qs the branches of the container's interoperable objects that are in the
	 * IOP_O_O state and joined to a SandboxCheckoutLink on branch id. When the query finds
	 * nothing, qs is returned unchanged.
	 */
	private QuerySpec addNotSbCheckedOutQS(long containerId, QuerySpec qs) throws WTException {
		logger.trace("Entering addNotSbCheckedOutQS ...");
		
		// interoperable objects of the container that are in the one-off state
		ClassViewExpression view = new ClassViewExpression( Interoperable.class );
			ClassAttribute cAtt = new ClassAttribute( Interoperable.class, "containerReference.key.id" );
			CompositeWhereExpression cwe = new CompositeWhereExpression();
			cwe.append( new SearchCondition( cAtt, "=", new ConstantExpression( Long.valueOf( containerId ) ) ) );
			cwe.setOperator( LogicalOperator.AND );
			cwe.append( new SearchCondition( new ClassAttribute( Interoperable.class, "interopInfo.iopState" ), "=", new ConstantExpression( IOPState.IOP_O_O ) ) );
		try {
			view.setWhere( cwe );
		} catch (WTPropertyVetoException wtpve) {
			wtpve.printStackTrace();
		}
		
		QuerySpec localQS = new QuerySpec();
		
		// The indexes returned here locate the two classes for the join below. In the int array,
		// the order { iIT, ipc } matches the left (link) and right (interoperable) attributes of
		// that condition.
		int ipc = localQS.appendFrom( view );
		int iIT = localQS.appendClassList( SandboxCheckoutLink.class, false );
		localQS.appendSelect( new ClassAttribute( SandboxCheckoutLink.class, "roleAObjectRef.key.classname" ), false );
		localQS.appendSelect( new ClassAttribute( SandboxCheckoutLink.class, "roleAObjectRef.key.id" ), false );
		appendAnd( localQS );
		localQS.appendWhere( new SearchCondition( new ClassAttribute( SandboxCheckoutLink.class, "roleBObjectRef.key.branchId" ), "=", new ClassAttribute( Interoperable.class, "iterationInfo.branchId" ) ), new int[]{ iIT, ipc } );
		
		if( logger.isDebugEnabled() ) logger.debug( "Query spec for addNotSbCheckedOutQS: " + localQS.toString() );
		
		WTHashSet diff = new WTHashSet();
		PersistenceServerHelper.manager.query( localQS, diff );
		
		if( diff.size() > 0 ) {
			if( logger.isDebugEnabled() ) logger.debug( "Found objects that are in one-off states: " + diff );

			// exclude the branches of the objects found from the share query
			WTHashSet toExclude = new WTHashSet( diff, 2 );
				ClassAttribute classAtt = new ClassAttribute( SharedContainerMap.class, "sharedVersionRef.key.branchId" );
			SearchCondition sc = new SearchCondition( classAtt, "NOT IN", new ArrayExpression( toExclude.toIdArray() ) );
			// The exclusion is joined with AND to whatever conditions qs already carries.
			appendAnd( qs );
			qs.appendWhere( sc );
		}
		return qs;
	}
	
	private SearchCondition getObjSc( ObjectIdentifier oid ) throws WTException {
		return new SearchCondition( SharedContainerMap.class, "sharedObjectRef.key", "=", oid );
	}
	
	private SearchCondition getVerSc( long branchId ) throws WTException {
		return new SearchCondition( SharedContainerMap.class, "sharedVersionRef.key.branchId", "=", branchId );
	}
	
	
	private SearchCondition getRevSc( Iterated iterated ) throws WTException {
		return new SearchCondition( SharedContainerMap.class, "sharedMasterRef.key", "=", (ObjectIdentifier)iterated.getMasterReference().getKey() ); 
	}
	
	
	/**
	 * Groups master ids by container id, skipping anything that is not both Iterated and
	 * WTContained. Duplicates are kept. For example, masters 10 and 11 in container A and master
	 * 12 in container B give {A=[10, 11], B=[12]}. An empty collection gives an empty map.
	 */
	private HashMap<ObjectIdentifier,long[]> toRevisionIdMap( WTCollection collect ) throws WTException {
		// group the master ids of the iterated objects by container
		HashMap<ObjectIdentifier,ArrayList<Long>> objectMap = new HashMap<ObjectIdentifier,ArrayList<Long>>();
		Persistable tmp;
		for( Iterator itr=collect.persistableIterator(); itr.hasNext(); ) {
			tmp = (Persistable)itr.next();
			if( ! ( tmp instanceof Iterated && tmp instanceof WTContained ) ) continue;
				ObjectIdentifier containerId = (ObjectIdentifier)((WTContained)tmp).getContainerReference().getKey();
			ArrayList<Long> revisionIds = objectMap.get( containerId );
			if( revisionIds == null ) {
				revisionIds = new ArrayList<Long>();
				objectMap.put( containerId, revisionIds );
			}
			revisionIds.add( getId( ((Iterated)tmp).getMasterReference() ) ); 
		}
		return toArrayMap( objectMap );
	}
	
	
	/**
	 * Copies each list into a long[] of the same length, keeping the order of the ids.
	 */
	private HashMap<ObjectIdentifier,long[]> toArrayMap( HashMap<ObjectIdentifier,ArrayList<Long>> tmpMap ) {
		
		HashMap<ObjectIdentifier,long[]> objectMap = new HashMap<ObjectIdentifier,long[]>();
		ObjectIdentifier container;
		for( Map.Entry entry : tmpMap.entrySet() ) {
			container = (ObjectIdentifier)entry.getKey();
			ArrayList<Long> revisionIds = tmpMap.get( container );
			long[] revisionIdsArray = new long[ revisionIds.size() ];
			int i=0;
			for (int lcv=revisionIds.size(); i<lcv; i++ )
				revisionIdsArray[ i ] = revisionIds.get( i ).longValue();
			objectMap.put( container, revisionIdsArray );
		}
		if( logger.isDebugEnabled() ) logger.trace( "   map = " + objectMap ); 
		return objectMap;
	}
	
	
	/**
	 * Used for logging only. Any type other than 1 to 4 gives "UNKNOWN".
	 */
	private String showShareType( int type ) {
		if( type == 1 ) return "SINGLE";
		if( type == 2 ) return "COLLECTIVE";
		if( type == 3 ) return "FOLDER";
		if( type == 4 ) return "STRUCTURE";
		return "UNKNOWN";
	}
	
	
	/**
	 * Adds the shared object to the share summary and, for a new share,
	 * to the new share summary.
	 * @param persist The object to be added to the summary,
	 * @param folder The recipient folder to be added to the summary.
	 * @param isNewShare Whether the object is also added to the new share summary.
	 * @throws WTException If it cannot add the folder name.
	 */
	private void addToSummary( Persistable persist, Folder folder, boolean isNewShare ) throws WTException {
		
		logger.trace( "Entering addToSummary..." );
		// With no folder, nothing is recorded, even for a new share.
		if( folder == null ) return;
		
		// Access enforcement is switched off so the folder path can be read without rights on the
		// folder. The finally block restores the previous setting even when an exception is
		// thrown. Only Notifiable objects contribute to the summaries.
		boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced( false );
			
		try {
			if( persist instanceof Notifiable ) {
				Notifiable notifiable = (Notifiable)persist;
				String folderPath = FolderHelper.getFolderPath( folder );
	
				ShareSummaryEvent se = ShareSummaryEvent.getSummaryEvent();
				se.contribute( notifiable, folderPath );
	
				if( isNewShare ) addToNewShareSummary( notifiable, folder );
			}
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced( oldAccessEnforced );
		}
	}
	
  
	private void addToNewShareSummary( Notifiable notifiable, Folder folder ) throws WTException {
		// This saves and restores the state on its own. When called from addToSummary it sees
		// false and restores false, and the caller then restores the original setting.
		boolean oldState = SessionServerHelper.manager.setAccessEnforced( false );
		try {
			NewShareSummaryEvent nse = NewShareSummaryEvent.getSummaryEvent();
			if( logger.isDebugEnabled() ) logger.debug( "addToNewShareSummary Shared " + notifiable + " folder " + folder ); 
			nse.contribute( notifiable, folder );
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced( oldState );
		}
	}
	
	/**
	 * Constructs a new SharedContainerMap object with all of its attributes
	 * set appropriately to situate it in the proper context.
	 * 
	 * @param persistable The object to be shared.
	 * @param container The context to which the object is to be shared.
	 * @param folder The parent folder of the share.
	 * @param key The share key.
	 * @param target The type of the share.
	 * @param kind Whether to interpret the object as pure object or iterated.
	 * @param isShortcut Whether the share is a shortcut.
	 * @param targetFolder The target folder of the share.
	 */
	private SharedContainerMap sharePersistable(
			Persistable persistable, 
			WTContainerRef container, 
			Folder folder, 
			long key, 
			int target,
			ShareKind kind,
			boolean isShortcut,
			Folder targetFolder )
				throws WTException {
		
		// tx is reset to null right after commit. The finally block therefore rolls back only when
		// something failed before the commit.
		Transaction tx = null;
		
		if( logger.isDebugEnabled() ) logger.debug( "=> sharePersistable: " + persistable + ", container = " + container.getName() + ", parent folder = " + folder + ", target folder = " + targetFolder + ", key = " + key + ", shortcut = " + isShortcut + ", kind = " + kind + ", type = " + showShareType( target ) );
		
		// The access check runs before the transaction starts, so a denied share never opens one.
		SandboxACValidatorHelper.checkAccessForShareOperation( persistable, targetFolder );
		
		try {
			Object[] tmp = new Object[] { container.getName() };
			tx = new Transaction( new WTMessage( "wt.inf.sharing.sharingResource", "SHARING_OBJECT", tmp ) );
			tx.start();
		
			SharedContainerMap map = SharedContainerMap.newSharedContainerMap();
			// An OBJECT share, or any non-Iterated object, references the object itself and has no
			// iteration id. Otherwise the iteration id comes from the object passed in, while the
			// version reference comes from the latest iteration of its branch.
			if( kind.equals( ShareKind.OBJECT ) || ! ( persistable instanceof Iterated ) ) {
				map.setIterationId( null );
				map.setSharedObjectRef( ObjectReference.newObjectReference( persistable ) );
			}
			else {
				map.setIterationId( ( (Iterated)persistable ).getIterationInfo().getIdentifier() );
				Persistable tmp2 = persistable;
				if( ! VersionControlHelper.isLatestIteration( (Iterated)tmp2 ) )
					tmp2 = VersionControlHelper.getLatestIteration( (Iterated)tmp2, false );

				// the version reference is built from the latest iteration
				map.setSharedVersionRef( VersionReference.newVersionReference( (Iterated)tmp2 ) );
			}
			
			map.setShortcut( isShortcut );
			// populateAttributes returns the map to keep, and the reassignment uses that returned
			// instance.
			map = populateAttributes( map, persistable, container, folder, key, target, targetFolder );
			
			// The summary is filled inside the transaction, so a failure there rolls back the
			// share as well.
			addToSummary( persistable, folder, true );
			tx.commit();
			tx = null;
			
			if( logger.isDebugEnabled() ) logger.debug( "   sharePersistable - OUT: " + getOid( map ) + ", key = " + map.getShareKey() );
			
			return map;
		}
		finally {
			if( tx != null ) tx.rollback();
		}
	}

	private void registerAsListener() throws ManagerException {
		
		getManagerService().addEventListener(
      			new ServiceEventListenerAdapter( getConceptualClassname() ) {
   						public void notifyVetoableEvent( Object obj ) throws WTException {
							// Every listener gated on noShares() does nothing when noShares() is
							// true. Only container deletions are handled here, and other targets
							// are ignored.
							if( noShares() ) return;
      				
   							DeleteManagerEvent dme = (DeleteManagerEvent)obj;
          			
							Object tmp = dme.getEventTarget();
           			
							if( tmp instanceof WTContainer )
								markSharesForDelete( (WTContainer)tmp );
   						}
			}, 
			DeleteManagerEvent.generateEventKey( "POST_MARK_FOR_DELETE" ) );
      
		getManagerService().addEventListener(
      			new ServiceEventListenerAdapter( getConceptualClassname() ) {
   						public void notifyVetoableEvent( Object obj ) throws WTException {
   							if( noShares() ) return;
      				
   							DeleteManagerEvent dme = (DeleteManagerEvent)obj;
          			
   							Object tmp = dme.getEventTarget();
           			
							// This is the counterpart of the POST_MARK_FOR_DELETE listener. It
							// restores the shares of a container whose delete mark is removed.
							if( tmp instanceof WTContainer )
								restoreShares( (WTContainer)tmp );
   						}
			}, DeleteManagerEvent.generateEventKey( "POST_RESTORE_MARK_FOR_DELETE" ) );
		
		
		getManagerService().addEventListener(
      			new ServiceEventListenerAdapter( getConceptualClassname() ) {
   						public void notifyVetoableMultiObjectEvent( Object obj ) throws WTException {
   							if( noShares() ) return;
   							processFolderChangeEvent( (FolderServiceEvent)obj );
   						}
			}, FolderServiceEvent.generateEventKey( "POST_CHANGE_FOLDER" ) ); 

		getManagerService().addEventListener(
      			new ServiceEventListenerAdapter( getConceptualClassname() ) { 
   						public void notifyVetoableMultiObjectEvent( Object event ) throws WTException {
          			
   							if( logger.isTraceEnabled() ) logger.trace( "...caught event: " + ( (KeyedEvent)event ).getEventType() );
  							if( noShares() ) return;
  							
  							PersistenceManagerEvent pme = (PersistenceManagerEvent)event; 
  							processCreateObjectEvent( (WTCollection)pme.getEventTarget() );
  							
   						}
      		}, PersistenceManagerEvent.generateEventKey( "POST_STORE" ) );
		
		getManagerService().addEventListener( 
      			new ServiceEventListenerAdapter( getConceptualClassname() ) { 
   						public void notifyVetoableMultiObjectEvent( Object event ) throws WTException {
          			
   							if( logger.isTraceEnabled() ) logger.trace( "...caught event: " + ( (KeyedEvent)event ).getEventType() );
   							if( noShares() ) return;
          			
   							PersistenceManagerEvent pme = (PersistenceManagerEvent)event;

							WTArrayList objs = new WTArrayList();
							WTArrayList masters = new WTArrayList();
							
   							// The objects are handled first, then the masters, then the shares
   							// collected for them.
   							boolean isDelete = ( pme.getEventType() == "PRE_DELETE" );
   							WTCollection mapsToProcess = getMapsToProcess( (WTCollection)pme.getEventTarget(), objs, masters, isDelete );
   							
   							if( ! objs.isEmpty() ) processDeleteObjectEvent( objs );
   							
   							if( ! masters.isEmpty() ) processDeleteMasterObjectEvent( masters );
   							
   							if( ! mapsToProcess.isEmpty() ) deleteAssociatedShares( mapsToProcess );
   						}
   					}, PersistenceManagerEvent.generateEventKey( "PRE_DELETE" ) );
      	
      	
		getManagerService().addEventListener(
      			new ServiceEventListenerAdapter( getConceptualClassname() ) {
   						public void notifyVetoableMultiObjectEvent( Object obj ) throws WTException {
   							if( logger.isTraceEnabled() ) logger.trace( "...caught event: " + ( (KeyedEvent)obj ).getEventType() );
   							if( noShares() ) return;
          			
   							WorkInProgressServiceEvent wpse = (WorkInProgressServiceEvent)obj;
    
   							processCheckInEvent( (WTKeyedMap)wpse.getEventTarget() );
   						}
   					}, WorkInProgressServiceEvent.generateEventKey( "POST_CHECKIN" ) );

	// This listener and the PRE_MODIFY one are gated by ON_DEMAND, not by noShares(). Only
	// collections that contain SharedContainerMap objects are validated, and only that subset is
	// passed on.
	getManagerService().addEventListener(
  			new ServiceEventListenerAdapter( getConceptualClassname() )
  					{
			public void notifyVetoableMultiObjectEvent( Object obj ) throws WTException 
			{
				if (logger.isTraceEnabled()) logger.trace("...caught event: " +                ((KeyedEvent) obj).getEventType());
				if (!ON_DEMAND) return;
				PersistenceManagerEvent pme = (PersistenceManagerEvent) obj;
				Object target = pme.getEventTarget();
				if (target instanceof WTCollection &&
				  collectionContainsMaps((WTCollection) target)) {
				  validateOrgBoundaries(((WTCollection) target).subCollection(SharedContainerMap.class));
				}
          		}
      }
    ,PersistenceManagerEvent.generateEventKey( "PRE_STORE" ) );

  getManagerService().addEventListener(
            new ServiceEventListenerAdapter( getConceptualClassname() ) {
                public void notifyVetoableMultiObjectEvent(Object obj) throws WTException {
                	if (logger.isTraceEnabled()) logger.trace("...caught event: " +                    ((KeyedEvent) obj).getEventType());
                	if (!ON_DEMAND)
                		return;
                	PersistenceManagerEvent pme = (PersistenceManagerEvent) obj;
                	Object target = pme.getEventTarget();
                	if (target instanceof WTCollection &&
                	  collectionContainsMaps((WTCollection) target))
                	  validateOrgBoundaries(((WTCollection) target).subCollection(SharedContainerMap.class));
                	}
                }
            ,PersistenceManagerEvent.generateEventKey( "PRE_MODIFY" ) );

 // The event class is resolved by name at registration. A missing class, field or method throws
 // WTRuntimeException, so listener registration fails instead of going on without the
 // container-move listener.
 String COPP_EVENT_KEY=null;
    try {
      Class ev= Class.forName("wt.dataops.containermove.ContainerMoveEvent");
        String POST_CONTAINER_MOVE=(String) (ev.getField("POST_CONTAINER_MOVE").get(null));
    	COPP_EVENT_KEY=(String)ev.getMethod("generateEventKey", new Class[] {String.class}).invoke(null, new Object[] {POST_CONTAINER_MOVE});
    	}catch(Exception e){
    		throw new WTRuntimeException(e,"Unable to generate event key via reflection");
    	}

   	getManagerService().addEventListener( 
      			new ServiceEventListenerAdapter( getConceptualClassname() ) { 
   						public void notifyVetoableMultiObjectEvent( Object ev ) throws WTException {
          			
   							if( noShares() ) return;
   							
   							KeyedEvent ke = (KeyedEvent)ev;
   							processContainerMoveEvent( (WTCollection)ke.getEventTarget() );
   						}
   					}, COPP_EVENT_KEY);
			
	getManagerService().addEventListener(
    			new ServiceEventListenerAdapter( getConceptualClassname() )
    			{
				public void notifyVetoableMultiObjectEvent( Object obj ) throws WTException 
				{
					if( logger.isTraceEnabled() ) logger.trace( "...caught event: " + ( (KeyedEvent)obj ).getEventType() );
					if( noShares() ) return;
					
    					VersionControlServiceEvent vcse = (VersionControlServiceEvent)obj;
    					processNewVersionEvent( (WTCollection)vcse.getEventTarget() );
    				}
    	     }, VersionControlServiceEvent.generateEventKey( "NEW_VERSION" ) );
	
	
	
	// This is the second listener on POST_CHECKIN. processCheckInEvent is registered on the same
	// key above, so both run for every check-in.
	getManagerService().addEventListener(
    			new ServiceEventListenerAdapter( getConceptualClassname() )
    			{
       				public void notifyVetoableMultiObjectEvent( Object obj )  throws WTException 
       				{
       					if( logger.isTraceEnabled() ) logger.trace( "...caught event: " + ( (KeyedEvent)obj ).getEventType() );
       					if( noShares() ) return;
       					
          			
       					WorkInProgressServiceEvent wpse = (WorkInProgressServiceEvent)obj;
        
       					processNewIterationEvent( (WTKeyedMap)wpse.getEventTarget() );
       				}
       		}, WorkInProgressServiceEvent.generateEventKey( "POST_CHECKIN" ) );
       	
	
       	getManagerService().addEventListener(
       			new ServiceEventListenerAdapter( getConceptualClassname() ) {
       						public void notifyVetoableMultiObjectEvent( Object obj ) throws WTException {
       							if( logger.isTraceEnabled() ) logger.trace( "...caught event: " + ( (KeyedEvent)obj ).getEventType() );
       							if( noShares() ) return;
       							
       							LifeCycleServiceEvent lcse = (LifeCycleServiceEvent)obj;
       							processLifeCycleEvent( (WTCollection)lcse.getEventTarget() );
       						}
       		}, LifeCycleServiceEvent.generateEventKey( "STATE_CHANGE" ) );
       	
       	// Keep the latest of the rolled back iterations in the transaction's local map
       	getManagerService().addEventListener(
               		new ServiceEventListenerAdapter( getConceptualClassname() ) {
               					// This runs before the rollback. Any rolled-back iteration that is
               					// still the latest is mapped to the auxiliary event data, which is
               					// the iteration that will be latest afterwards. Nothing is stored
               					// when no rolled-back iteration is latest.
               					public void notifyVetoableEvent( Object obj ) throws WTException {
               						if( noShares() ) return;

               						VersionControlServiceEvent vcse = (VersionControlServiceEvent)obj;
               							Vector iterations = (Vector)vcse.getEventTarget();
               							Iterated recentLatestIteration = (Iterated)vcse.getAuxEventData();
               						WTValuedHashMap latestMap = new WTValuedHashMap();
               						Iterator itr = iterations.iterator();
               						Iterated iteration;
               						while( itr.hasNext() ) {
               							iteration = (Iterated)itr.next();
               							if( VersionControlHelper.isLatestIteration( iteration ) ) {
               								latestMap.put( iteration, recentLatestIteration );
               							}
               						}
               						if( ! latestMap.isEmpty() )
               		    				Transaction.getCurrentTransaction().getLocalMap().put( ROLLBACK_LATEST_ITERATIONS_KEY, latestMap );
               					}
               		}, VersionControlServiceEvent.generateEventKey( "PRE_ROLLBACK" ) );
		
		// process removed baseline members of sandbox baselines
		getManagerService().addEventListener(
                new ServiceEventListenerAdapter( CLASSNAME )
                {
					// This listener has no noShares() gate and is registered under CLASSNAME. It
					// keeps baseline members whose role A class is SandboxBaseline or one of its
					// supertypes, and calls the handler only if at least one member is kept.
					public void notifyVetoableMultiObjectEvent(Object event) throws WTException
					{
						WTCollection target = (WTCollection)( (PersistenceManagerEvent)event ).getEventTarget();
						WTCollection sbMembers = new WTHashSet();
						Iterator itr = target.subCollection( BaselineMember.class ).persistableIterator();
						while( itr.hasNext() ) {
							BaselineMember member = (BaselineMember)itr.next();
							if( member.getRoleAObjectRef().getReferencedClass().isAssignableFrom( SandboxBaseline.class ) )
								sbMembers.add( member );
						}
						
						if( ! sbMembers.isEmpty() ) processRemoveEventOnBaselineMembers( sbMembers );
					}
                },
		PersistenceManagerEvent.generateEventKey( "REMOVE" )) ;
	}
}
