package wt.events.summary;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.pom.TransactionCommitListener;
import wt.services.ManagerService;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceEventListenerAdapter;
import wt.util.ThrowableUtils;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Collects one summary event instance per event class during a transaction
 * and, when the transaction finishes, adds the tracked target objects to
 * each event and dispatches every event that has targets.
 * 
 * Objects stored during the transaction are tracked through POST_STORE
 * events, deleted objects through POST_DELETE events. Deleted objects are
 * only kept as targets of delete and workflow process state change events.
 * 
 * ExportSummaryEvent and ImportSummaryEvent are the compressed event types.
 */


public class SummaryEventFactory implements TransactionCommitListener, Serializable {

    /** Class variables */

    private static final String CLASSNAME = SummaryEventFactory.class.getName();

    //Eventlistener for Windchill system events:
    //  Store  - Records stored objects in the global target map.
    //  Delete - Records deleted objects so they are left out of most events prior to dispatch.
    private EventListener instance = EventListener.eventListenerInstance;
  
    //Factory map of all global unique persistable target objects
    private HashMap<ObjectIdentifier, Object> globalTargetMap = null;
    /**
     * Created lazily, and reset to null in finishTransaction, so each transaction starts with an
     * empty map.
     */
    protected HashMap<ObjectIdentifier, Object> getGlobalTargetMap() {
        if ( globalTargetMap == null ) {
            globalTargetMap = new HashMap<ObjectIdentifier, Object>();
        }
        return globalTargetMap;
    }

    //Identifiers of objects deleted in this transaction, recorded from POST_DELETE events
    private HashSet<ObjectIdentifier> globalDeletedTargetSet = null;
    protected HashSet<ObjectIdentifier> getGlobalDeletedTargetSet() {
        if ( globalDeletedTargetSet == null ) {
            globalDeletedTargetSet = new HashSet<ObjectIdentifier>();
        }
        return globalDeletedTargetSet;
    }

    //Factory map for summary event instances of each class in the current transaction
    private HashMap<String, SummarizedEvent> summaryEventMap = null;
    protected HashMap<String, SummarizedEvent> getSummaryEventMap() {
        if ( summaryEventMap == null ) {
            summaryEventMap = new HashMap<String, SummarizedEvent>();
        }
        return summaryEventMap;
    }

    //global reference for logging  
    private static final Logger DEBUG_LOG = LogR.getLogger( "wt.events.summary" );




    /** Utilities */

    private static ManagerService ms = ManagerServiceFactory.getDefault();
    static {
        try {
            //Gather properties and loading them
            MAX_INFLATED_TARGET_OBJECTS = WTProperties.getLocalProperties().getProperty( "wt.events.summary.maxInflatedTargetObjects", 1000 );
            //Populate static field
            compressedEventsSet = new HashSet<Class>(2);
            SummaryEventFactory.compressedEventsSet.add( ExportSummaryEvent.class );
            SummaryEventFactory.compressedEventsSet.add( ImportSummaryEvent.class );
        } catch ( Throwable t ) {
            //Print and rethrow
            System.err.println( "Error initializing: " + CLASSNAME );
            t.printStackTrace( System.err );
            throw new ExceptionInInitializerError( t );
        }
    }

    private static class EventListener extends ServiceEventListenerAdapter {
    
        /**
         * Creating this instance registers the store and delete listeners with the manager
         * service, so registration happens once per class load.
         */
        static final private EventListener eventListenerInstance = new EventListener( CLASSNAME );

        private EventListener( String name ) {
            super( name );
            ms.addEventListener( this, CREATE_EVENT );
            ms.addEventListener( this, DELETE_EVENT );
        }
        
        //Dispatch management
        public void notifyVetoableMultiObjectEvent( Object occurred ) throws WTException {
            KeyedEvent event = (KeyedEvent)occurred;
            String eventType = event.getEventType();
            // Only Notifiable targets are tracked; the flag asks subCollection to include
            // subclasses of Notifiable.
            Iterator targets = ((WTCollection)event.getEventTarget()).subCollection( Notifiable.class, true ).persistableIterator();
            while ( targets.hasNext() ) {
                Notifiable target = (Notifiable)targets.next();
                if ( target instanceof Persistable ) {
                    ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier( (Persistable)target );
                    if ( eventType.equals( "POST_DELETE" ) ) {
                        // Deletions are only marked here; the objects are filtered out of most
                        // events later in finishTransaction.
                        StandardSummaryEvent.addToGlobalDeletedTargetMap( oid );
                    } else if ( eventType.equals( "POST_STORE" ) ) {
                        StandardSummaryEvent.addToGlobalTargetMap( oid, target );
                    }
                }
            }
        }
    }

    /**
     * Read by the listener constructor, so these must be set before eventListenerInstance is
     * created through the instance field.
     */
    static final String CREATE_EVENT = PersistenceManagerEvent.generateEventKey( "POST_STORE" );
    static final String DELETE_EVENT = PersistenceManagerEvent.generateEventKey( "POST_DELETE" );

  
  
  

    /** Constants */

    //Maximum number of inflated target objects, read from wt.events.summary.maxInflatedTargetObjects (default 1000)
    final static int MAX_INFLATED_TARGET_OBJECTS;
    public static int getMaxInflatedTargetObjects() {
        return MAX_INFLATED_TARGET_OBJECTS;
    }

    //Compressed event types
    final static HashSet<Class> compressedEventsSet;


    /** Returns true if the given event class is one of the compressed event types. */
    static boolean isCompressedEventType( Class clazz ) {
        return compressedEventsSet.contains( clazz );
    }



      

    /** Methods */

    /** Retrieve singleton instances of summary events based on class */
    protected SummarizedEvent getSummaryEvent( Class clazz ) throws WTException {

        //Retrieve summary event instances for this transaction: create an empty map if it doesn't exist, or retrieve it if it does.
        HashMap sem = getSummaryEventMap();
        String eventClassName = clazz.getName();
        // One event instance per class per transaction; later calls return the same object until
        // finishTransaction clears the map.
        SummarizedEvent eventKey = (SummarizedEvent)sem.get( eventClassName );
        
        //Add an instance of this event class if it doesn't exist in the summaryEventMap
        if ( eventKey == null ) {
            Class[] types = new Class[]{ String.class };
            // Every summary event class needs a public constructor taking one String, since it is
            // built by reflection with an empty key.
            Object[] args = new Object[]{ "" };
            try {
                //Create a new event instance
                eventKey = (SummarizedEvent) clazz.getConstructor( types ).newInstance( args );
                if ( DEBUG_LOG.isInfoEnabled() ) {
                    DEBUG_LOG.info( "*** New Summary Event instance: " + ((KeyedEvent)eventKey).getEventKey() );
                }
                //Add the empty event to the map using the event class name as key
                sem.put( eventClassName, eventKey );
            } catch ( NoSuchMethodException nsme ) {
                throw new WTException( nsme );
            } catch ( InvocationTargetException ite ) {
                // Virtual machine errors raised by the constructor are rethrown as they are; other
                // causes are wrapped in WTException.
                throw new WTException( ThrowableUtils.unwrapAndRethrowVirtualMachineErrors( ite ) );
            } catch ( InstantiationException ie ) {
                throw new WTException( ie );
            } catch ( IllegalAccessException iae ) {
                throw new WTException( iae );
            }
        }
        return eventKey;
    }



    /** Interface method: nothing to do before completion */

    @Override
    public void beforeCompletion() throws WTException {
        ;
    }




    /** Interface method: fire events upon commiting any changes */

    @Override
    public void finishTransaction() throws WTException {
        DEBUG_LOG.info( "*** SummaryEventFactory.finishTransaction -- IN" );
    
        //Retrieve events and object references from the factory
        HashMap sem = getSummaryEventMap();
        HashMap temp_gtm = getGlobalTargetMap();
        HashSet temp_gdts = getGlobalDeletedTargetSet();
    
        Iterator e = sem.entrySet().iterator();
        Map.Entry entry = null;
        Object value = null;
        
        //Add each tracked target object to its summary event and dispatch the events that have targets
        try {
            while ( e.hasNext() ) {
                entry = (Map.Entry)e.next();
                value = entry.getValue();
    
                StandardSummaryEvent sse = (StandardSummaryEvent)value;
                String eventName = sse.getClass().getSimpleName();
                // Only identifiers are collected during the transaction; the objects themselves
                // are looked up from the global target map here.
                WTHashSet temp_tids = ((SummarizedEvent)value).getTargetIDs();
                WTCollection temp_targetCollection = (WTCollection)sse.getEventTarget();
                
                if ( DEBUG_LOG.isInfoEnabled() ) {
                    DEBUG_LOG.info( "*** Proccessing " + eventName + " -- IN" );
                }
    
                if ( DEBUG_LOG.isDebugEnabled() && temp_tids != null ) {
                    DEBUG_LOG.debug( "    " + eventName + " targetIDs: " + temp_tids );
                }
    
                if ( temp_tids != null && temp_gtm != null ) {
                    
                    boolean nonempty_collectionFlag = false;
                    // Checked once up front so the contains lookup can be skipped while the
                    // collection starts out empty.
                    if ( !temp_targetCollection.isEmpty() ) {
                        nonempty_collectionFlag = true;
                    }
    
                    Iterator qki = temp_tids.queryKeyIterator();
                    while ( qki.hasNext() ) {
                        ObjectIdentifier oid = (ObjectIdentifier)qki.next();
    
                        //Skip deleted target objects, except for delete and workflow process state change events
                        if ( sse instanceof DeleteSummaryEvent || sse instanceof ChangeWfProcessStateSummaryEvent || !temp_gdts.contains( oid ) ) {
                            
                            // Identifiers with no stored object in the map return null and are
                            // skipped.
                            Object obj = temp_gtm.get( oid );
    
                            //We get the object and ensure it is not added multiple times to the collection.
                            if ( obj != null ) {
                                // Avoids adding the same object twice when the collection already
                                // held targets before this loop.
                                if ( !nonempty_collectionFlag || !temp_targetCollection.contains( obj ) ) {
                                    temp_targetCollection.add( obj );
                                }
                            }
                        }
                    }
                }
                
                //Dispatch the summary event only if it's got non-zero targets.
                if ( !temp_targetCollection.isEmpty() ) {
                    //Dispatch the multi-object summary event with its collected targets
                    ms.dispatchVetoableMultiObjectEvent( sse, sse.getEventKey() );
                    if ( DEBUG_LOG.isDebugEnabled() ) {
                        StandardSummaryEvent.printTargetObjects( sse, null, "Target object(s) of the" );
                        DEBUG_LOG.debug( "    Dispatched event: " + sse.getEventKey() );
                    }
                } else {
                    if ( DEBUG_LOG.isDebugEnabled() ) {
                        DEBUG_LOG.debug( "    *** DID NOT dispatch " + eventName + " because there were no targets." );
                    }
                }
    
                if ( DEBUG_LOG.isInfoEnabled() ) {
                    DEBUG_LOG.info( "*** Proccessing " + eventName + " -- OUT" );
                }
            }
        } finally {
            //Release the per-transaction state
            summaryEventMap = null;
            globalTargetMap = null;
            globalDeletedTargetSet = null;
        }
    
        DEBUG_LOG.info( "*** SummaryEventFactory.finishTransaction -- OUT" );
    }
    




    /** Interface methods: unused in this implementation */

    @Override
    public void notifyCommit() {
        ; //If the Windchill transaction commits, do nothing.
    }


    @Override
    public void notifyRollback() {
        ; //If the Windchill transaction rolls back, do nothing.
    }




}
