package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

import wt.fc.collections.WTHashSet;
import wt.util.WTException;
import java.util.HashMap;

import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.notify.Notifiable;

public class SourceUpdatedSummaryEvent extends StandardSummaryEvent implements Serializable {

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

    public SourceUpdatedSummaryEvent( String key ) {
        super( key );
    }

    public static SourceUpdatedSummaryEvent getSummaryEvent() throws WTException {
        return (SourceUpdatedSummaryEvent)StandardSummaryEvent.getSummaryEvent( SourceUpdatedSummaryEvent.class );
    }

    private HashMap<Notifiable, WTCollection> targetSourceMap = new HashMap<Notifiable, WTCollection>();
    public HashMap<Notifiable, WTCollection> getTargetSourceMap() {
        return this.targetSourceMap;
    }

    public void contribute( Notifiable target, Notifiable source ) throws WTException {
        if ( getTargetID( target ) == null ) {
            printErrorDebug( this, target, targetIDs, false );
            return;
        }
        WTCollection sources = targetSourceMap.get( target );
        if ( sources == null ) {
            sources = new WTArrayList();
            targetSourceMap.put( target, sources );
        }
        if ( source != null && !sources.contains( source ) ) {
            sources.add( source );
        }
        super.contribute( target, false );
    }
}
