package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

import wt.fc.collections.WTHashSet;
import wt.util.WTException;
import java.util.HashMap;

import wt.fc.ObjectIdentifier;
import wt.notify.Notifiable;

public class ChangeIdentitySummaryEvent extends StandardSummaryEvent implements Serializable {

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

    public ChangeIdentitySummaryEvent( String key ) {
        super( key );
    }

    public static ChangeIdentitySummaryEvent getSummaryEvent() throws WTException {
        return (ChangeIdentitySummaryEvent)StandardSummaryEvent.getSummaryEvent( ChangeIdentitySummaryEvent.class );
    }

    private HashMap<ObjectIdentifier, Notifiable> sourceObjectMap = new HashMap<ObjectIdentifier, Notifiable>();
    public HashMap<ObjectIdentifier, Notifiable> getSourceObjectMap() {
        return this.sourceObjectMap;
    }

    public void contribute( Notifiable target, Notifiable before ) throws WTException {
        ObjectIdentifier oid = getTargetID( target );
        if ( oid == null ) {
            printErrorDebug( this, target, targetIDs, false );
            return;
        }
        if ( !targetIDs.contains( oid ) ) {
            sourceObjectMap.put( oid, before );
        }
        super.contribute( target, false );
    }
}
