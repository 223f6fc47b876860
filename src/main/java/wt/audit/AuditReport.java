package wt.audit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * In-memory audit summary keyed both ways: user to events and target to events.
 */
public class AuditReport implements Externalizable
{
	private static final String CLASSNAME = AuditReport.class.getName();

	private AuditPeriod period;

	private AuditEventType eventType;

	private HashMap targetUserMap   = new HashMap();
	private HashMap userTargetMap   = new HashMap();   

	
    static final long serialVersionUID = 1L;
    /**
     * Written first by writeExternal; readVersion dispatches on it, so it must not change without
     * adding a reader for the old value.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 5313168804739230631L;
    protected static final long OLD_FORMAT_VERSION_UID = 1923031873720551461L;

    /*
     * writeExternal should not be modified.  Bug fixes and
     * updates to the data format should be
     * made in the readVersion method
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Field order here must match the readers exactly: version, event type string, period,
        // target map, user map.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // The event type is stored as its string value and rebuilt on read, keeping the stream
        // independent of the enumerated type's own serialization.
        output.writeObject((String) (eventType == null ? null : eventType.getStringValue()));
        output.writeObject( period );
        output.writeObject( targetUserMap );
        output.writeObject( userTargetMap );
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    /**
     * Support for Serialize and externalization methods,
     * Make no changes directly to reader or writer methods, instead
     * update this method to handle versioning.  This will
     * prevent complications when reading different versions.
     **/
    protected boolean readVersion(AuditReport self, ObjectInput input,
                                  long serialVersionUID, boolean forceReSerialization,
                                  boolean blobAccess)
        throws IOException, ClassNotFoundException {
        if (serialVersionUID==EXTERNALIZATION_VERSION_UID) {
            return readVersion5313168804739230631L(input, serialVersionUID, blobAccess);
        }
        else {
            boolean rewriteObject = readOldVersion(input, serialVersionUID, forceReSerialization, blobAccess);
            // Only blob-backed reads trigger a rewrite, upgrading old-format blobs to the current
            // layout.
            if (input instanceof PDSObjectInput)  {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return rewriteObject;
        }
    }

    private boolean readOldVersion(ObjectInput input,
                                   long serialVersionUID, boolean forceReSerialization, boolean blobAccess)
        throws IOException, ClassNotFoundException {
        boolean rewriteObject = true;

        if (serialVersionUID==OLD_FORMAT_VERSION_UID) {
            String eventStr =((String)input.readObject());
            try {
                // Tries the generic enumerated form first and falls back to the AuditEventType
                // lookup if the string is not recognized.
                eventType = (AuditEventType )EnumeratedTypeUtil.toEnumeratedType(eventStr);
            } catch (WTInvalidParameterException wte) {
                eventType = AuditEventType.toAuditEventType(eventStr);
            }

            period = (AuditPeriod)input.readObject();
            targetUserMap  = (HashMap)input.readObject();
            userTargetMap  = (HashMap)input.readObject();
        }

        else {
            // Any version other than the current or the single old one is rejected instead of
            // guessed at.
            throw new InvalidClassException(CLASSNAME ,
                                            "Local class not compatible: stream classdesc " +
                                            "externalizationVersionUID=" + serialVersionUID + " " +
                                            "local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return rewriteObject;
    }

    private boolean readVersion5313168804739230631L(ObjectInput input,
                                                long serialVersionUID, boolean blobAccess)
        throws IOException, ClassNotFoundException {
        boolean rewriteObject = true;
        String eventStr =((String)input.readObject());
        try {
            eventType = (AuditEventType )EnumeratedTypeUtil.toEnumeratedType(eventStr);
        } catch (WTInvalidParameterException wte) {
            eventType = AuditEventType.toAuditEventType(eventStr);
        }

        period = (AuditPeriod)input.readObject();
        targetUserMap  = (HashMap)input.readObject();
        userTargetMap  = (HashMap)input.readObject();
        return rewriteObject;
    }

    protected AuditPeriod getPeriod() {
        return period;
    }

    protected void setPeriod(AuditPeriod period) throws WTPropertyVetoException {
        this.period = period;
    }

    protected AuditEventType getEventType() {
        return eventType;
    }

    protected void setEventType( AuditEventType eventType ) throws WTPropertyVetoException {
        this.eventType = eventType;
    }

    protected HashMap getTargetUserMap() {
        return targetUserMap;
    }

    protected void setTargetUserMap( HashMap targetUserMap ) throws WTPropertyVetoException {
        this.targetUserMap = targetUserMap;
    }

    protected HashMap getUserTargetMap() {
        return userTargetMap;
    }

    protected void setUserTargetMap( HashMap userTargetMap ) throws WTPropertyVetoException {
        this.userTargetMap = userTargetMap;
    }

    /**
     * Return an array of users who have been active on an object.
     * The object must be passed as a WTReference object.
     * Each individual in the array is passed as an AuditEventInfo
     * object.
     */
    public Object[] getActiveUsers(ObjectReference obj) {
        ArrayList list = (ArrayList)targetUserMap.get(obj);
        if(list == null) {
            return new Object[0];
        }
        else {
            return list.toArray();
        }
    }

    /**
     * Return an array of objects that have been acted on the last
     * time each user has been active.
     * Each individual in the array is passed as an AuditEventInfo
     * object.
     */
    public Object[] getAllActiveUsers() {
        ArrayList list = new ArrayList();

        Iterator iter = userTargetMap.entrySet().iterator();
        while( iter.hasNext() ) {
            Map.Entry entry = (Map.Entry)iter.next();
            ArrayList acts = (ArrayList)entry.getValue();

            AuditEventInfo last = null;
            // Keeps the event with the latest time; on equal times the earlier entry in the list
            // wins.
            if( acts.size() > 0 ) {
                last = (AuditEventInfo)acts.get(0);
                for(int i = 1;i < acts.size();i++) {
                    AuditEventInfo aei = (AuditEventInfo)acts.get(i);
                    if( last.getEventTime().before( aei.getEventTime() ) ) {
                        last = aei;
                    }
                }
                list.add(last);
            }
        }

        return list.toArray();
    }

    /**
     * Returns an array of objects that users have acted upon.  Each object is passed
     * as a WTReference object.
     */
    public Object[] getActiveObjects() {
        Set keys = targetUserMap.keySet();
        // keySet of a HashMap is never null, so the empty array comes from an empty set instead.
        if(keys == null) {
            return new Object[0];
        }
        else {
            return keys.toArray();
        }
    }

    /**
     * Return an array of the events of a certain user.
     * The user must be passed as a WTReference object.
     * Each individual in the array is passed as an AuditEventInfo
     * object.
     */
    public Object[] getUserActivity(WTPrincipalReference user) {
        ArrayList list = (ArrayList)userTargetMap.get(user);
        if(list == null) {
            return new Object[0];
        }
        else {
             return list.toArray();
        }
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        Iterator iter = userTargetMap.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            ArrayList list = (ArrayList)entry.getValue();
            for(int i = 0;i < list.size();i++) {
                Object aei = list.get(i);
                String st =  aei + "\n";
                buf.append(st);
            }
        }
        return buf.toString();
    }


    public AuditPeriod getAuditPeriod(){
        return period;
    }

    // Handle addition of events to the report
    public void addAuditEvent(AuditEvent event, boolean mergeDupEvents) throws WTException {
        Timestamp time = event.getEventTime();
        WTPrincipalReference user = event.getUserReference();
        ObjectReference target = event.getTargetReference();
        AuditEventInfo aei = new AuditEventInfo();

        try {
            // Add the event time
            aei.setEventTime( time );

            aei.setUserReference( user );
            aei.setTargetReference( target );

            ArrayList list = (ArrayList)userTargetMap.get( user );

            // The user's list and the target's list hold the same event objects, so a merged event
            // time shows up under both.
            if(list == null) {
                // Add a list of all the objects the user has acted upon
                list = new ArrayList();
                list.add( aei );
                userTargetMap.put(user, list);

                // Add the event to the list of all the users that have acted on the object
                addTargetEvent( target, aei );
            }
            else {
                // Without merging, every event is appended, even exact repeats.
                if( !mergeDupEvents ) {
                    list.add( aei );
                    addTargetEvent( target, aei );
                    return;
                }

                // Merge duplicate events
                for( int i = 0;i < list.size();i++ ) {
                    AuditEventInfo tmp = (AuditEventInfo)list.get(i);

                    // Match on user and target
                    if( user.equals( tmp.getUserReference() ) ) {
                        // Targets match when equal or when both are null, so events without a
                        // target merge together.
                        if( ( target != null && target.equals( tmp.getTargetReference() ) ) ||
                            ( target == null && tmp.getTargetReference() == null ) ) {
                            // Save latest time of event
                            if( time.after( tmp.getEventTime() ) ) {
                                tmp.setEventTime( time );
                            }

                            // The event has been merged
                            return;
                        }
                    }
                }

                // Add a new event for user
                list.add( aei );
                addTargetEvent( target, aei );
            }
        }
        catch( WTPropertyVetoException pve ) {
            throw new WTException(pve);
        }
    }

    private void addTargetEvent(ObjectReference target, AuditEventInfo aei) {
        ArrayList targetList = (ArrayList)targetUserMap.get( target );
        if(targetList == null) {
            targetList = new ArrayList();
            targetUserMap.put(target, targetList);
        }
        targetList.add( aei );
    }
}
