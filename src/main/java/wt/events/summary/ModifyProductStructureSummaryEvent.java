/*
 * Collects, for each modified parent object, which child masters were added to, removed from or
 * changed in quantity in its usage structure during a transaction. The collection form of
 * contribute walks usage links and calls the single-object form with each link's parent and child
 * master. That form skips parents that are new in this transaction (for iterated objects, only
 * when their control branch is new too), passes the rest to the inherited contribute, and files
 * the child under the matching opcode in usedObjectMap, keyed by the parent's identifier.
 * SummaryEventFactory later reads targetIDs to attach the resolved target objects before dispatch.
 */
package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlServerHelper;
import wt.vc.struct.IteratedUsageLink;

public class ModifyProductStructureSummaryEvent extends StandardSummaryEvent implements Serializable {
    /**
     * Opcodes accepted by contribute; they are matched case-insensitively, so "add_relationship"
     * selects the same list as ADD_RELATIONSHIP.
     */
    public static final String ADD_RELATIONSHIP = "ADD_RELATIONSHIP";
    public static final String REMOVE_RELATIONSHIP = "REMOVE_RELATIONSHIP";
    public static final String CHANGE_RELATIONSHIP_QUANTITY = "CHANGE_RELATIONSHIP_QUANTITY";
    

    //Custom event properties
    private HashMap usedObjectMap = new HashMap();
    /**
     * Returns the live map, keyed by the target's ObjectIdentifier with a
     * ModifyProductStructureSummaryInfo value, so a caller holding it sees later contributions.
     */
    public HashMap getUsedObjectMap() {
        return usedObjectMap;
    }
    public void setUsedObjectMap( HashMap usedObjectMap ) {
        this.usedObjectMap = usedObjectMap;
    }

    

    private ArrayList transactionStack = new ArrayList();
    public ArrayList getTransactionStack() {
        return this.transactionStack;
    }
    public void setTransactionStack( ArrayList transactionStack ) {
        this.transactionStack = transactionStack;
    }




    //Application data variables
    private WTHashSet targetIDs = new WTHashSet();
    /**
     * SummaryEventFactory.finishTransaction resolves each identifier in this set through its
     * global target map; identifiers with no stored object there add nothing to the event's
     * targets.
     */
    public WTHashSet getTargetIDs() {
        return this.targetIDs;
    }
    public void setTargetIDs( WTHashSet targetIDs ) {
        this.targetIDs = targetIDs;
    }


    //Utility reference for logging  
    private static final Logger DEBUG_LOG = LogR.getLogger( "wt.events.summary" );



    /**
     * SummaryEventFactory creates event instances reflectively through a public constructor taking
     * one String, passing an empty key, so this signature must stay.
     */
    public ModifyProductStructureSummaryEvent( String key ) {
        super( key );
    }



    public static ModifyProductStructureSummaryEvent getSummaryEvent() throws WTException {
        ModifyProductStructureSummaryEvent mpsse = (ModifyProductStructureSummaryEvent)StandardSummaryEvent.getSummaryEvent( ModifyProductStructureSummaryEvent.class );
        return mpsse;
    }



    /**
     * opcode must not be null, because it is compared with compareToIgnoreCase. A value matching
     * none of the three constants selects no list: the first call for a target stores an info with
     * no used objects, and later calls leave that info unchanged.
     */
    public void contribute( Notifiable notifiable, Mastered usedObject, String opcode ) throws WTException {

        ObjectIdentifier oid = super.getTargetID( notifiable );
        WTHashSet uncommittedTargetIDs = getTargetIDs();
        // True when the object was persisted within the current transaction; such new objects are
        // not contributed.
        boolean isNewNotifiableAsSeenByThisClient = PersistenceServerHelper.isPersistedInTransaction( oid );
        boolean alreadyRecorded = false;

        // A new iterated object only counts as new if its control branch is new as well
        if ( isNewNotifiableAsSeenByThisClient ) {
            if ( notifiable instanceof Iterated ) {
                // Example: a new iteration checked in on an existing branch is new itself, but its
                // branch is not, so it ends up false and is contributed; the first iteration of a
                // new branch stays true and is skipped.
                ObjectIdentifier controlID = super.getTargetID( VersionControlServerHelper.getControlBranch( (Iterated)notifiable ) );
                isNewNotifiableAsSeenByThisClient = PersistenceServerHelper.isPersistedInTransaction( controlID );
                DEBUG_LOG.debug( "       ... notifiable object is iterated, a new object and object's control branch's object is new: " + isNewNotifiableAsSeenByThisClient );
            } else {
                DEBUG_LOG.debug( "       ... notifiable object is not iterated" );
            }
        }
    
        // Only existing objects with a resolvable identifier are contributed; anything else goes
        // to printErrorDebug and leaves usedObjectMap untouched.
        if ( uncommittedTargetIDs != null && oid != null && !isNewNotifiableAsSeenByThisClient ) {
            if ( uncommittedTargetIDs != null && oid != null ) {
                // Read before super.contribute runs, so it reflects only earlier calls and decides
                // between creating and extending this target's info entry.
                alreadyRecorded = uncommittedTargetIDs.contains( oid );
            }
            super.contribute( notifiable, false );


            boolean addOpcode = false;
            boolean removeOpcode = false;
            boolean changeQuanOpcode = false;
            if ( opcode.compareToIgnoreCase( ADD_RELATIONSHIP ) == 0 ) {
                addOpcode = true;
            } else if ( opcode.compareToIgnoreCase( REMOVE_RELATIONSHIP ) == 0 ) {
                removeOpcode = true;
            } else if ( opcode.compareToIgnoreCase( CHANGE_RELATIONSHIP_QUANTITY ) == 0 ) {
                changeQuanOpcode = true;
            }

    
            //Contribute this event instance w/ new property values
            if ( !alreadyRecorded ) {
                // First contribution for this target: a new info whose slot for the opcode holds a
                // one-element list.
                ArrayList tempUsedObjectList = new ArrayList();
                tempUsedObjectList.add( usedObject );
                ModifyProductStructureSummaryInfo info = new ModifyProductStructureSummaryInfo();
                if ( addOpcode ) {
                    info.setUsedObjectsAdded( tempUsedObjectList );
                } else if ( removeOpcode ) {
                    info.setUsedObjectsRemoved( tempUsedObjectList );
                } else if ( changeQuanOpcode ) {
                    info.setUsedObjectsQuanChanged( tempUsedObjectList );
                }
                usedObjectMap.put( oid, info );
            } else {
                // This branch expects an entry for oid to have been put by an earlier call.
                ModifyProductStructureSummaryInfo info = (ModifyProductStructureSummaryInfo)usedObjectMap.get( oid );
                ArrayList usedObjectList = null;
                if ( addOpcode ) {
                    usedObjectList = info.getUsedObjectsAdded();
                } else if ( removeOpcode ) {
                    usedObjectList = info.getUsedObjectsRemoved();
                } else if ( changeQuanOpcode ) {
                    usedObjectList = info.getUsedObjectsQuanChanged();
                }
                // A target first seen under a different opcode has no list for this one yet, so
                // one is started here.
                if ( usedObjectList == null ) {
                    usedObjectList = new ArrayList();
                }
                // Duplicates are ignored, so contributing the same child twice under
                // ADD_RELATIONSHIP leaves one entry, though the same child may still appear under
                // two different opcodes.
                if ( !usedObjectList.contains( usedObject ) ) {
                    usedObjectList.add( usedObject );
                    if ( addOpcode ) {
                        info.setUsedObjectsAdded( usedObjectList );
                    } else if ( removeOpcode ) {
                        info.setUsedObjectsRemoved( usedObjectList );
                    } else if ( changeQuanOpcode ) {
                        info.setUsedObjectsQuanChanged( usedObjectList );
                    }
                    // Replaces the map entry for oid with the updated info.
                    usedObjectMap.remove( oid );
                    usedObjectMap.put( oid, info );
                }
            }
    
            
            DEBUG_LOG.debug( "       ...with used_object: " + usedObject );
            DEBUG_LOG.debug( "       ...and opcode: " + opcode );
        } else {
            printErrorDebug( this, notifiable, uncommittedTargetIDs, isNewNotifiableAsSeenByThisClient );
        }
    }
    


        


    /**
     * Only IteratedUsageLink elements whose parent (getUsedBy) is Notifiable are contributed, each
     * as that parent plus its child master (getUses); all other elements are skipped. A parent
     * with several changed links gets every child merged into its one entry.
     */
    public void contribute( wt.fc.collections.WTCollection objects, String opcode ) throws WTException {
        Iterator i = (Iterator)objects.persistableIterator();
        while ( i.hasNext() ) {
            Object obj = i.next();
            if ( obj instanceof IteratedUsageLink ) {
                IteratedUsageLink unl = (IteratedUsageLink)obj;
                Mastered usedObject = unl.getUses();
                Iterated usedBy = unl.getUsedBy();
                if ( usedBy instanceof Notifiable ) {
                    contribute( (Notifiable)usedBy, usedObject, opcode );
                }
            }
        }
    }








    // if ever called, these versions of the methods contribute nothing and only log a debug hint
    public void contribute( Notifiable notifiable ) throws WTException {
        // With debug logging off these overloads do nothing at all; with it on they also print a
        // stack trace to standard error.
        if ( DEBUG_LOG.isDebugEnabled() ) {
            DEBUG_LOG.debug( "    *** The contribute( Notifiable object ) method signature cannot" );
            DEBUG_LOG.debug( "        be used here because the " + getClass().getSimpleName() );
            DEBUG_LOG.debug( "        requires the following additional attributes:" );
            DEBUG_LOG.debug( "           Attribute 1: used_object (Mastered)" );
            DEBUG_LOG.debug( "           Attribute 2: opcode (String)" );
            DEBUG_LOG.debug( "        Use the following stack trace to determine where the error occurred:" );
            Thread.dumpStack();
        }
    }
    public void contribute( WTCollection objects ) throws WTException {
        if ( DEBUG_LOG.isDebugEnabled() ) {
                DEBUG_LOG.debug( "    *** The contribute( WTCollection objects ) method signature cannot" );
                DEBUG_LOG.debug( "        be used here because the " + getClass().getSimpleName() );
                DEBUG_LOG.debug( "        requires the following additional attributes:" );
                DEBUG_LOG.debug( "           Attribute 1: opcode (String)" );
                DEBUG_LOG.debug( "        Use the following stack trace to determine where the error occurred:" );
                Thread.dumpStack();
        }
    }
    
}
