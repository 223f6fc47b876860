package wt.events.summary;

import java.io.Serializable;
import java.util.HashMap;

import wt.fc.ObjectIdentifier;
import wt.notify.Notifiable;
import wt.util.WTException;

public class ModifySecurityLabelsSummaryEvent extends StandardSummaryEvent implements Serializable {

    private final HashMap<ObjectIdentifier, String> previousLabels = new HashMap<ObjectIdentifier, String>();

    public ModifySecurityLabelsSummaryEvent( String key ) {
        super( key );
    }

    public static ModifySecurityLabelsSummaryEvent getSummaryEvent() throws WTException {
        return (ModifySecurityLabelsSummaryEvent)StandardSummaryEvent.getSummaryEvent( ModifySecurityLabelsSummaryEvent.class );
    }

    public HashMap<ObjectIdentifier, String> getPreviousLabels() {
        return this.previousLabels;
    }

    public void contribute( Notifiable target, String previousLabels ) throws WTException {
        ObjectIdentifier oid = getTargetID( target );
        if ( oid == null ) {
            printErrorDebug( this, target, getTargetIDs(), false );
            return;
        }
        if ( !this.previousLabels.containsKey( oid ) )
            this.previousLabels.put( oid, previousLabels );
        super.contribute( target, false );
    }
}
