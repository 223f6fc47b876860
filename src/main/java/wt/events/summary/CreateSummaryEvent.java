package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

import wt.fc.collections.WTHashSet;
import wt.util.WTException;
import wt.notify.Notifiable;

public class CreateSummaryEvent extends StandardSummaryEvent implements Serializable {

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

    public CreateSummaryEvent( String key ) {
        super( key );
    }

    public static CreateSummaryEvent getSummaryEvent() throws WTException {
        return (CreateSummaryEvent)StandardSummaryEvent.getSummaryEvent( CreateSummaryEvent.class );
    }

    @Override
    public void contribute( Notifiable target ) throws WTException {
        super.contribute( target, false );
    }
}
