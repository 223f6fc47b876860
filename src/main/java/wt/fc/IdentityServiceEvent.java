package wt.fc;

import java.util.Iterator;
import java.util.Map;

import wt.access.AccessPermission;
import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The standard service event generated from an IdentityService.
 * @see wt.fc.IdentityService
 */
public class IdentityServiceEvent extends KeyedEvent
    implements java.io.Serializable
{
 
	/**
	 * Serialized along with the event, because the class is Serializable.
	 */
	private IdentityService service; 
        private IdentificationObject identity;	
        /**
           * <code>PRE_CHANGE_IDENTITY</code> indicates that the
           * event is generated prior to a <code>updateIdentity</code> call.
           */
        public static final  java.lang.String PRE_CHANGE_IDENTITY = "PRE_CHANGE_IDENTITY";
        /**
           * <code>POST_CHANGE_IDENTITY</code> indicates that the
           * event is generated after a <code>updateIdentity</code> call.
           */
        public static final java.lang.String POST_CHANGE_IDENTITY = "POST_CHANGE_IDENTITY";
        public IdentityService getService() {
                return service;
        }
        public void setService(IdentityService service) throws WTPropertyVetoException{
                 this.service = service;
        }
        public IdentificationObject getIdentity() {
                return this.identity;
        }
        public void setIdentity(IdentificationObject idObject) throws WTPropertyVetoException {
                 this.identity = idObject;
        }

	/**
	 * Constructs an <code>IdentityServiceEvent</code> with a
	 * specified event type, keyed to an <code>Identified</code>
	 * target object, and having a new IdentificationObject
	 */
    public       IdentityServiceEvent( IdentityService service, String eventType, Identified target, IdentificationObject idObj )
    {
		super( eventType, target );
                this.service = service;
                this.identity = idObj;
    }
    /**
    * Constructs an <code>IdentityServiceEvent</code> with a
    * specified event type, keyed to a <code>WTKeyedMap</code>
    * representing a multi-object target
    */
    public IdentityServiceEvent(String eventType, WTKeyedMap eventTarget){
      // Multi-object form: the target is a WTKeyedMap and identity stays null. The service is
      // taken from IdentityHelper, not passed in.
      super(eventType, eventTarget);
      service = IdentityHelper.service;
    }
    /**
    * Generate a key for an IdentityServiceEvent. This returns the
    * string
    * "wt.fc.IdentityServiceEvent." with the specified string appended
    * to it to indicate the sub-class of this event.
    *
    * @param subClass  Identifies sub-class of this event
    *
    * @return  A key for this event.
    */
    public static String generateEventKey(String subClass)
    {
      String cn = IdentityServiceEvent.class.getName();
      return KeyedEvent.generateEventKey(cn, subClass);
    }
 
	/*
	 * Splits this multi-object event into one event per target object.
	 */
    
    public KeyedEvent[] toSingleObjectEvents() throws WTException {
    IdentityService theService = this.getService();
    String theEventType = this.getEventType();
    WTKeyedMap theEventTarget = (WTKeyedMap)this.getEventTarget();
    // This only works on a multi-object event; a single-object target fails the cast above. The
    // array holds exactly one event per map entry.
    KeyedEvent[] events = new KeyedEvent[theEventTarget.size()];
    int i = 0;
    for (Iterator iter = theEventTarget.entrySet().iterator(); iter.hasNext();) {
      WTKeyedHashMap.WTEntry stuff = (WTKeyedMap.WTEntry)iter.next();
      // Keys must be Identified and values IdentificationObject. The split events carry no
      // permission map.
      events[i] = new IdentityServiceEvent(theService, theEventType, (Identified)stuff.getKeyAsPersistable(), (IdentificationObject)stuff.getValue());
      i++;
    }
    return events;
  }
    /*
     * Wraps this single-object event into a multi-object event.
     */
    public KeyedEvent toMultiObjectEvent(){
      // The map is sized for the single entry. The target must be Identified. The new event takes
      // its service from IdentityHelper and has no permission map.
      WTKeyedMap myMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(1));	
      myMap.put((Identified)this.getEventTarget(), this.getIdentity());
      return new IdentityServiceEvent(this.getEventType(),myMap);
  }
    private Map<AccessPermission,WTCollection> permissionToIdentifiedMap = null;  
    /**
    * Constructs an <code>IdentityServiceEvent</code> with a
    * specified event type, keyed to a <code>WTKeyedMap</code>
    * representing a multi-object target
    */
    public IdentityServiceEvent(String eventType, WTKeyedMap eventTarget, Map<AccessPermission,WTCollection> permissionToIdentifiedMap)
    {
		super( eventType, eventTarget );
                this.service = IdentityHelper.service;
                // The map is held by reference, not copied.
                this.permissionToIdentifiedMap = permissionToIdentifiedMap;
	}
    /**
    * This is the get method for permissionToIdentifiedMap.
    * <ul>
    * <li> <b>IS Supported API: </b>false
    * </ul>
    *
    */
    public Map<AccessPermission,WTCollection> getPermissionToIdentifiedMap(){
	return permissionToIdentifiedMap;
	}

}
