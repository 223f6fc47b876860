/*
 * Records modified objects for a summary event, passing each one to the inherited contribute
 * unless it was created in the current transaction. For an iterated object, newness is judged by
 * its control branch, so a new iteration of an existing branch still counts as a modification.
 * SummaryEventFactory later reads targetIDs to attach the matching stored objects before dispatch.
 */
package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlServerHelper;

public class ModifySummaryEvent extends StandardSummaryEvent implements Serializable {

    private ArrayList transactionStack = new ArrayList();
    public ArrayList getTransactionStack() {
        return this.transactionStack;
    }
    public void setTransactionStack( ArrayList transactionStack ) {
        this.transactionStack = transactionStack;
    }




    //Application data variables
    private WTHashSet targetIDs = new WTHashSet();
    public WTHashSet getTargetIDs() {
        return this.targetIDs;
    }
    public void setTargetIDs( WTHashSet targetIDs ) {
        this.targetIDs = targetIDs;
    }


    //Utility reference for logging  
    private static final Logger DEBUG_LOG = LogR.getLogger( "wt.events.summary" );



    /**
     * SummaryEventFactory instantiates this class reflectively through a public String constructor
     * with an empty key.
     */
    public ModifySummaryEvent( String key ) {
        super( key );
    }



    public static ModifySummaryEvent getSummaryEvent() throws WTException {
        ModifySummaryEvent mse = (ModifySummaryEvent)StandardSummaryEvent.getSummaryEvent( ModifySummaryEvent.class );
        return mse;
    }



    public void contribute( Notifiable notifiable ) throws WTException {
        // True when the object was persisted within the current transaction.
        boolean isNewNotifiableAsSeenByThisClient = PersistenceServerHelper.isPersistedInTransaction( super.getTargetID( notifiable ) );

        // A new iterated object only counts as new if its control branch is new as well
        if ( isNewNotifiableAsSeenByThisClient ) {
            if ( notifiable instanceof Iterated ) {
                // Example: a new iteration on an existing branch yields false here and is
                // contributed; a first iteration on a new branch stays true and is skipped.
                ObjectIdentifier controlID = super.getTargetID( VersionControlServerHelper.getControlBranch( (Iterated)notifiable ) );
                isNewNotifiableAsSeenByThisClient = PersistenceServerHelper.isPersistedInTransaction( controlID );
                DEBUG_LOG.debug( "       ... notifiable object is iterated, a new object and object's control branch's object is new: " + isNewNotifiableAsSeenByThisClient );
            } else {
                DEBUG_LOG.debug( "       ... notifiable object is not iterated" );
            }
        }
    
        // Unlike the product structure event, there is no null check on targetIDs or the
        // identifier before contributing.
        if ( !isNewNotifiableAsSeenByThisClient ) {
            super.contribute( notifiable, false );
        } else {
            // New objects are not recorded; they are handed to printErrorDebug along with the
            // current targetIDs.
            printErrorDebug( this, notifiable, targetIDs, isNewNotifiableAsSeenByThisClient );
        }
    }
    
    
}
