package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

import wt.fc.collections.WTHashSet;
import wt.util.WTException;
import java.util.HashMap;

import wt.fc.ObjectIdentifier;
import wt.folder.Folder;
import wt.notify.Notifiable;

public class MoveSummaryEvent extends StandardSummaryEvent implements Serializable {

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

    public MoveSummaryEvent( String key ) {
        super( key );
    }

    public static MoveSummaryEvent getSummaryEvent() throws WTException {
        return (MoveSummaryEvent)StandardSummaryEvent.getSummaryEvent( MoveSummaryEvent.class );
    }

    private HashMap<ObjectIdentifier, Folder> toFolderMap = new HashMap<ObjectIdentifier, Folder>();
    public HashMap<ObjectIdentifier, Folder> getToFolderMap() {
        return this.toFolderMap;
    }

    private HashMap<ObjectIdentifier, Folder> fromFolderMap = new HashMap<ObjectIdentifier, Folder>();
    public HashMap<ObjectIdentifier, Folder> getFromFolderMap() {
        return this.fromFolderMap;
    }

    public void contribute( Notifiable target, Folder toFolder, Folder fromFolder ) throws WTException {
        ObjectIdentifier oid = getTargetID( target );
        if ( oid == null ) {
            printErrorDebug( this, target, targetIDs, false );
            return;
        }
        if ( !fromFolderMap.containsKey( oid ) ) {
            fromFolderMap.put( oid, fromFolder );
        }
        toFolderMap.put( oid, toFolder );
        super.contribute( target, false );
    }
}
