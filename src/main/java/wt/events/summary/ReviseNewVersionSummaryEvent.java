/*
 * Records target objects for a summary event, pairing each with the source object it was given,
 * stored in sourceObjectMap under the target's identifier. Only the two-argument contribute
 * records anything; the single-object and collection overloads only write a debug hint. A null
 * targetIDs set or an unresolved identifier records nothing. SummaryEventFactory later reads
 * targetIDs to attach the stored objects to the event before dispatch.
 */
package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ReviseNewVersionSummaryEvent extends StandardSummaryEvent implements Serializable {

    //Custom event properties
    private HashMap sourceObjectMap = new HashMap();
    /**
     * Returns the live map rather than a copy, so later contributions are visible to any caller
     * holding it.
     */
    public HashMap getSourceObjectMap() {
        return sourceObjectMap;
    }
    public void setSourceObjectMap( HashMap sourceObjectMap ) {
        this.sourceObjectMap = sourceObjectMap;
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
     * Read by SummaryEventFactory.finishTransaction, which turns each identifier into an object
     * through its global target map and leaves out deleted or unknown ones.
     */
    public WTHashSet getTargetIDs() {
        return this.targetIDs;
    }
    public void setTargetIDs( WTHashSet targetIDs ) throws WTPropertyVetoException {
        this.targetIDs = targetIDs;
    }


    //Utility reference for logging  
    private static final Logger DEBUG_LOG = LogR.getLogger( "wt.events.summary" );



    /**
     * SummaryEventFactory creates instances reflectively through a public String constructor,
     * passing an empty key.
     */
    public ReviseNewVersionSummaryEvent( String key ) {
        super( key );
    }



    public static ReviseNewVersionSummaryEvent getSummaryEvent() throws WTException {
        ReviseNewVersionSummaryEvent rnvse = (ReviseNewVersionSummaryEvent)StandardSummaryEvent.getSummaryEvent( ReviseNewVersionSummaryEvent.class );
        return rnvse;
    }



    /**
     * Membership in targetIDs is checked before super.contribute runs, so a target already present
     * keeps its first source. Example: contributing T with source A, then with source B, leaves A
     * mapped once T's identifier is in the set.
     */
    public void contribute( Notifiable target, Notifiable sourceObject ) throws WTException {

        WTHashSet tids = getTargetIDs();
        ObjectIdentifier oid = super.getTargetID( target );
        boolean isExistingObject = false;
        if ( tids != null && oid != null ) {
            isExistingObject = tids.contains( oid );
        }
        
        // Both the inherited contribute and the map update need a set and an identifier; otherwise
        // printErrorDebug is called with false for the newness flag.
        if ( tids != null && oid != null ) {
            super.contribute( target, false );
            if ( !isExistingObject ) {
                sourceObjectMap.put( oid, sourceObject );
            }
            DEBUG_LOG.debug( "       ...with source_object: " + sourceObject );
        } else {
            printErrorDebug( this, target, tids, false );
        }
    }
    


    // if ever called, these 2 versions of the methods contribute nothing and only log a debug hint
    public void contribute( Notifiable target ) throws WTException {
        // These overloads are silent unless debug logging is enabled, and then they also print a
        // stack trace to standard error.
        if ( DEBUG_LOG.isDebugEnabled() ) {
                DEBUG_LOG.debug( "    *** The contribute( Notifiable object ) method signature cannot" );
                DEBUG_LOG.debug( "        be used here because the " + getClass().getSimpleName() );
                DEBUG_LOG.debug( "        requires the following additional attributes:" );
                DEBUG_LOG.debug( "           Attribute 1: source_object (Notifiable)" );
                DEBUG_LOG.debug( "        Use the following stack trace to determine where the error occurred:" );
                Thread.dumpStack();
        }
    }
    public void contribute( WTCollection targets ) throws WTException {
        if ( DEBUG_LOG.isDebugEnabled() ) {
                DEBUG_LOG.debug( "    *** The contribute( WTCollection objects ) method signature cannot" );
                DEBUG_LOG.debug( "        be used here because the " + getClass().getSimpleName() );
                DEBUG_LOG.debug( "        does not have a multi-object version of this method." );
                DEBUG_LOG.debug( "        Use the following stack trace to determine where the error occurred:" );
                Thread.dumpStack();
        }
    }
    
}
