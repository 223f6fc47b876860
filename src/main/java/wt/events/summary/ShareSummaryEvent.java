package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import wt.fc.ObjectIdentifier;
import wt.fc.collections.WTHashSet;
import wt.notify.Notifiable;
import wt.util.WTException;

public class ShareSummaryEvent extends StandardSummaryEvent implements Serializable {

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

    public ShareSummaryEvent( String key ) {
        super( key );
    }

    public static ShareSummaryEvent getSummaryEvent() throws WTException {
        return (ShareSummaryEvent)StandardSummaryEvent.getSummaryEvent( ShareSummaryEvent.class );
    }

    private HashMap<ObjectIdentifier, ArrayList<String>> toFolderPathMap = new HashMap<ObjectIdentifier, ArrayList<String>>();

    public HashMap<ObjectIdentifier, ArrayList<String>> getToFolderPathMap() {
        return this.toFolderPathMap;
    }

    public void contribute( Notifiable target, String toFolderPath ) throws WTException {
        ObjectIdentifier oid = getTargetID( target );
        if ( oid == null ) {
            printErrorDebug( this, target, targetIDs, false );
            return;
        }
        ArrayList<String> paths = toFolderPathMap.get( oid );
        if ( paths == null ) {
            paths = new ArrayList<String>();
            toFolderPathMap.put( oid, paths );
        }
        if ( toFolderPath != null && !paths.contains( toFolderPath ) ) {
            paths.add( toFolderPath );
        }
        super.contribute( target, false );
    }
}
