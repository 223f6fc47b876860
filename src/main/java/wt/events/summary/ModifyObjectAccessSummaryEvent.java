package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

import wt.fc.collections.WTHashSet;
import wt.util.WTException;
import java.util.HashMap;

import wt.fc.ObjectIdentifier;
import wt.notify.Notifiable;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class ModifyObjectAccessSummaryEvent extends StandardSummaryEvent implements Serializable {

    private ArrayList transactionStack = null;
    public ArrayList getTransactionStack() {
        return this.transactionStack;
    }
    @Override
    public void setTransactionStack( ArrayList transactionStack ) {
        this.transactionStack = transactionStack;
    }

    private WTHashSet targetIDs = new WTHashSet();
    @Override
    public WTHashSet getTargetIDs() {
        return this.targetIDs;
    }

    public ModifyObjectAccessSummaryEvent( String key ) {
        super( key );
    }

    public static ModifyObjectAccessSummaryEvent getSummaryEvent() throws WTException {
        return (ModifyObjectAccessSummaryEvent)StandardSummaryEvent.getSummaryEvent( ModifyObjectAccessSummaryEvent.class );
    }

    private HashMap<ObjectIdentifier, Boolean> isWorkingCopyMap = new HashMap<ObjectIdentifier, Boolean>();
    public HashMap<ObjectIdentifier, Boolean> getIsWorkingCopyMap() {
        return this.isWorkingCopyMap;
    }

    private HashMap<ObjectIdentifier, String> reasonMap = new HashMap<ObjectIdentifier, String>();
    public HashMap<ObjectIdentifier, String> getReasonMap() {
        return this.reasonMap;
    }

    public void contribute( Notifiable target, String reason ) throws WTException {
        ObjectIdentifier oid = getTargetID( target );
        if ( oid == null ) {
            printErrorDebug( this, target, targetIDs, false );
            return;
        }
        isWorkingCopyMap.put( oid, Boolean.valueOf( target instanceof Workable && WorkInProgressHelper.isWorkingCopy( (Workable)target ) ) );
        reasonMap.put( oid, reason );
        super.contribute( target, false );
    }
}
