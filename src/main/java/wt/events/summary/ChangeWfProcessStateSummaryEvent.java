package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

import wt.fc.collections.WTHashSet;
import wt.util.WTException;

public class ChangeWfProcessStateSummaryEvent extends StandardSummaryEvent implements Serializable {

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

    public ChangeWfProcessStateSummaryEvent( String key ) {
        super( key );
    }

    public static ChangeWfProcessStateSummaryEvent getSummaryEvent() throws WTException {
        return (ChangeWfProcessStateSummaryEvent)StandardSummaryEvent.getSummaryEvent( ChangeWfProcessStateSummaryEvent.class );
    }
}
