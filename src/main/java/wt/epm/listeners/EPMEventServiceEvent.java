package wt.epm.listeners;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import wt.events.KeyedEvent;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

/**
 * A <code>KeyedEvent</code> carrying the objects of an EPM event service operation and a config spec.
 */
public class EPMEventServiceEvent extends KeyedEvent implements Serializable {

    private static final String RESOURCE = "wt.epm.listeners.listenersResource";
    private static final String CLASSNAME = EPMEventServiceEvent.class.getName();

    private ConfigSpec configSpec = null;

    public static final String CHECKIN_COMPLETE = "CHECKIN_COMPLETE";

    public ConfigSpec getConfigSpec() {
        return configSpec;
    }

    // This method is necessary to create an unique identifier
    // for the listeners
    public static String generateEventKey(String eventType) {
        // The key combines this class name with the event type, so listeners subscribe to one
        // event type of this class.
        return generateEventKey(EPMEventServiceEvent.class.getName(), eventType);
    }

    /**
     * Constructor for an event whose target is a Vector of checked-in objects.
     *
     * @param eventType
     *            - String - The type of the event being thrown.
     * @param checkedinobjects
     *            - Vector - the objects being checked in.
     * @param cs
     *            - ConfigSpec - the config spec of the operation.
     */
    public EPMEventServiceEvent(String eventType, java.util.Vector checkedinobjects, ConfigSpec cs) throws WTException {
        super(eventType, checkedinobjects);
        this.configSpec = cs;
    }

    public java.util.Vector getCheckedInObjects() {
        java.util.Vector checkedInDocs = null;

        // The target is either a WTCollection of references, whose objects are resolved here into
        // a new Vector, or a Vector, which is returned as the same instance.
        if (getEventTarget() instanceof WTCollection) {
            WTCollection collection = (WTCollection) getEventTarget();
            Iterator it = collection.iterator();
            checkedInDocs = new java.util.Vector();
            while (it.hasNext()) {
                Object o = ((WTReference) it.next()).getObject();
                checkedInDocs.add(o);
            }
        } else {
            // Any other target type throws ClassCastException.
            checkedInDocs = (java.util.Vector) getEventTarget();
        }

        return checkedInDocs;
    }

    /**
     * Constructor for an event whose target is a WTCollection of checked-in objects.
     *
     * @param eventType
     *            - String - The type of the event being thrown.
     * @param checkedinobjects
     *            - WTCollection - the objects being checked in.
     * @param cs
     *            - ConfigSpec - the config spec of the operation.
     */
    public EPMEventServiceEvent(String eventType, WTCollection checkedinobjects, ConfigSpec cs) {
        super(eventType, checkedinobjects);
        this.configSpec = cs;
    }

    /**
     * Converts the WTCollection target into a single event whose target is a Vector holding all of
     * the referenced objects.
     */
    public KeyedEvent[] toSingleObjectEvents() throws WTException {

        KeyedEvent[] outgoing;

        // The target must be a WTCollection of WTReference; a Vector target throws
        // ClassCastException. Despite the name, exactly one event is returned, and it holds all
        // resolved objects.
        WTCollection docs = (WTCollection) getEventTarget();

        outgoing = new KeyedEvent[1];
        Iterator iterator = docs.iterator();
        Vector vec = new Vector();
        while (iterator.hasNext()) {
            Object eci = ((WTReference) iterator.next()).getObject();
            vec.add(eci);
        }
        outgoing[0] = new EPMEventServiceEvent(this.getEventType(), vec, getConfigSpec());
        return outgoing;
    }

    public KeyedEvent toMultiObjectEvent() {
        KeyedEvent outgoing;
        WTCollection toAdd = new WTArrayList();
        // The target must be a Collection. Its elements are added to a new WTArrayList, so the new
        // event does not share the original container.
        toAdd.addAll((Collection) getEventTarget());
        outgoing = new EPMEventServiceEvent(this.getEventType(), toAdd, getConfigSpec());
        return outgoing;
    }

}
