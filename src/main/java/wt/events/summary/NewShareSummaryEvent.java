package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

import wt.fc.collections.WTHashSet;
import wt.util.WTException;
import java.util.HashMap;

import wt.fc.ObjectIdentifier;
import wt.folder.Folder;
import wt.notify.Notifiable;

public class NewShareSummaryEvent extends StandardSummaryEvent implements Serializable {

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

    public NewShareSummaryEvent( String key ) {
        super( key );
    }

    public static NewShareSummaryEvent getSummaryEvent() throws WTException {
        return (NewShareSummaryEvent)StandardSummaryEvent.getSummaryEvent( NewShareSummaryEvent.class );
    }

    private HashMap<ObjectIdentifier, ArrayList<Folder>> toFolderMap = new HashMap<ObjectIdentifier, ArrayList<Folder>>();
    public HashMap<ObjectIdentifier, ArrayList<Folder>> getToFolderMap() {
        return this.toFolderMap;
    }

    public void contribute( Notifiable target, Folder toFolder ) throws WTException {
        ObjectIdentifier oid = getTargetID( target );
        if ( oid == null ) {
            printErrorDebug( this, target, targetIDs, false );
            return;
        }
        ArrayList<Folder> folders = toFolderMap.get( oid );
        if ( folders == null ) {
            folders = new ArrayList<Folder>();
            toFolderMap.put( oid, folders );
        }
        if ( toFolder != null && !folders.contains( toFolder ) ) {
            folders.add( toFolder );
        }
        super.contribute( target, false );
    }
}
