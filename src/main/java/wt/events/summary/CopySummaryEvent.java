package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

import wt.fc.collections.WTHashSet;
import wt.util.WTException;
import java.util.HashMap;

import wt.fc.ObjectIdentifier;
import wt.notify.Notifiable;

public class CopySummaryEvent extends StandardSummaryEvent implements Serializable {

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

    public CopySummaryEvent( String key ) {
        super( key );
    }

    public static CopySummaryEvent getSummaryEvent() throws WTException {
        return (CopySummaryEvent)StandardSummaryEvent.getSummaryEvent( CopySummaryEvent.class );
    }

    private HashMap<ObjectIdentifier, Notifiable> sourceObjectMap = new HashMap<ObjectIdentifier, Notifiable>();
    public HashMap<ObjectIdentifier, Notifiable> getSourceObjectMap() {
        return this.sourceObjectMap;
    }

    public void contribute( Notifiable original, Notifiable copy ) throws WTException {
        ObjectIdentifier oid = getTargetID( copy );
        if ( oid == null ) {
            printErrorDebug( this, copy, targetIDs, false );
            return;
        }
        if ( !targetIDs.contains( oid ) ) {
            sourceObjectMap.put( oid, original );
        }
        super.contribute( copy, false );
    }
}
