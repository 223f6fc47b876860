package wt.events;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;

import wt.events.eventNotificationDelegates.EventNotificationDelegateCollection;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.events.summary.SummarizedEvent;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.session.SessionServerHelper;
import wt.util.ThrowableUtils;
import wt.util.WTException;

/**
 * An event identified by a key built from its class name and event type.
 **/
public class KeyedEvent implements SummarizedEvent
{
	private static final String RESOURCE = "wt.events.eventsResource";

	/** Fully qualified classname for wt.events.KeyedEvent
	*/
	private static final String CLASSNAME = KeyedEvent.class.getName();

	private String eventType;
	private Object eventTarget;
	private EventNotificationDelegateCollection eventNotificationDelegates;
	private String eventKey;

	public String getEventType() {
		return eventType;
	}

	public Object getEventTarget() {
		return eventTarget;
	}

	public String getConceptualClassname(){
		return getClass().getName();
	}

	public KeyedEvent(String eventType) {
		this(eventType,null);
	}

	public KeyedEvent(String eventType, Object eventTarget) {
		this.eventType = eventType;
		this.eventTarget = eventTarget;
		this.eventNotificationDelegates = new EventNotificationDelegateCollection();
	}

	/**
	* Return the key generated for identifying the event.
	**/
	public String getEventKey() {
		// Computed once and cached; it depends only on the runtime class and eventType, which only
		// the constructor sets here.
		if (eventKey == null) {
			eventKey = generateEventKey(getConceptualClassname(), eventType);
		}
		return eventKey;
	}

	/**
	* The default implementation handles converting only WTCollections,
	* although other implementations may implement conversions for other
	* types of targets.
	**/
	public KeyedEvent[] toSingleObjectEvents() throws WTException {
		KeyedEvent[] customEvents;

		// Only a collection target can be split into an event per item
		if (!(getEventTarget() instanceof WTCollection)) {
			// Without an override, a single-object target cannot be split this way.
			throw new RuntimeException(
				"The default implementation handles converting only WTCollections.  "+
					"You must override this method.");
		}

		// Create an event (of the same type) for each event target
		customEvents = new KeyedEvent[((WTCollection)getEventTarget()).size()];

		// Get access to the new single object event constructor
		Constructor constructor = null;
		try {
			// getConstructor finds only public constructors, so a subclass needs a public (String,
			// Object) constructor or this fails.
			constructor = getClass().getConstructor(new Class[] {String.class, Object.class});
		}
		catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}

		// Temporarily turn off access enforcement while constructing the events
		boolean accessState = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			int i = 0;
			// Slots are filled in persistableIterator order; an empty collection yields an empty
			// array.
			for (Iterator it = ((WTCollection)getEventTarget()).persistableIterator(); it.hasNext(); ) {
				try {
					customEvents[i++] = (KeyedEvent)constructor.newInstance(new Object[] {getEventType(), it.next()});
				}
				catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				catch (InstantiationException e) {
					throw new RuntimeException(e);
				}
				/*
				 * Thrown when the constructor itself fails; virtual machine
				 * errors in the cause are rethrown as they are.
				 */
				catch (InvocationTargetException e) {
					throw new RuntimeException(
						ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e)
					);
				}
			}
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(accessState);
		}

		return customEvents;
	}

	/**
	* The default implementation handles converting only singlular events,
	* although other implementations may implement conversions for other
	* types of targets.
	**/
	public KeyedEvent toMultiObjectEvent() {
		WTArrayList list = new WTArrayList(1);
		// The target must be a Persistable, or this cast throws before any event is built.
		list.add((Persistable)getEventTarget());

		KeyedEvent multiObjectEvent;
		try {
			// Builds an event of the same runtime class and type, whose target is a one-element
			// list.
			multiObjectEvent = (KeyedEvent)getClass().getConstructor(new Class[] {String.class, Object.class})
				.newInstance(new Object[] {getEventType(), list});
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
		catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
		/*
		 * Thrown when the constructor itself fails; virtual machine
		 * errors in the cause are rethrown as they are.
		 */
		catch (InvocationTargetException e) {
			throw new RuntimeException(
				ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e)
			);
		}

		return multiObjectEvent;
	}

	@Override
	public String toString() {
		// CLASSNAME is always KeyedEvent; the real subclass name is carried in the event key.
		return CLASSNAME + ": " + getEventKey();
	}

	/**
	* Generate an event key for the event target and event type.
	**/
	public static String generateEventKey(Class clazz, String eventType) {
		return generateEventKey(clazz.getName(), eventType);
	}

	protected static String generateEventKey(String conceptualClassname, String eventType) {
		String[] keyParts;
		// With no event type, the key is built from the class name alone, so it differs from any
		// typed key of the same class.
		if (eventType == null) {
			keyParts = new String[] {conceptualClassname};
		}
		else {
			keyParts = new String[] {conceptualClassname, eventType};
		}

		// Subclasses get distinct keys because the runtime class name is passed in, not
		// KeyedEvent's.
		return StandardKeyedEventDispatcher.generateEventKey(keyParts);
	}

	/**
	* Get the event notification delegate configured for the listener and the
	* target.
	**/
	public StandardEventNotificationDelegate getEventNotificationDelegate(
		Object eventTarget)
	throws WTException
	{
		return getEventNotificationDelegate(eventTarget, (StandardEventNotificationDelegate.DelegateInitializeOperation) null);
	}

	/**
	* Get the event notification delegate configured for the listener and the
	* target.
	**/
	public StandardEventNotificationDelegate getEventNotificationDelegate(
		Object eventTarget,
		StandardEventNotificationDelegate.DelegateInitializeOperation props)
	throws WTException
	{
		return eventNotificationDelegates.getDelegate(
			this,
			eventTarget,
			props);
	}

	/**
	* Get the event notification delegates configured for the listeners and the
	* targets.
	**/
	public WTKeyedMap getEventNotificationDelegates(
		WTCollection eventTargets,
		StandardEventNotificationDelegate.DelegateInitializeOperation props)
	throws WTException
	{
		// A null or empty target collection returns a fresh empty map and never consults the
		// delegate collection.
		if (eventTargets == null || eventTargets.isEmpty()) {
			// No targets: return an empty map
			return new WTValuedHashMap();
		}
		else {
			return eventNotificationDelegates.getDelegates(
				this,
				eventTargets,
				props);
		}
	}

	/**
	* Return all the event notification delegates registered in this event.
	**/
	public Collection<StandardEventNotificationDelegate> getAllEventNotificationDelegates()
	throws WTException {
		return eventNotificationDelegates.getAllDelegates();
	}

	/**
	 * Get notification listener data (if any) for this event.
	 */
	public Object getEventNotificationDelegateData(Object delegateID) {
		return eventNotificationDelegates.getDelegateData(delegateID);
	}

	/**
	 * Set notification listener data for this event.
	 */
	public void putEventNotificationDelegateData(Object delegateID, Object data)
	throws WTException {
		eventNotificationDelegates.putDelegateData(delegateID, data);
	}

	/**
	* A set of the local IDs of objects that are part of the event.
	* The default implementation returns null.
	**/
	@Override
	public WTHashSet getTargetIDs() {
		return null;
	}

	/**
	* Get the standard delegates for the specified operation index.
	**/
	public StandardEventNotificationDelegate getEventNotificationDelegate(
		Object eventTarget,
		int operationIndex)
	throws WTException
	{
		StandardEventNotificationDelegate.DelegateInitializeOperation props;
		// Indexes 0, 1 and 2 select the all, notify and audit attribute sets.
		switch( operationIndex )
		{
			case 0:
				props = StandardEventNotificationDelegate.DelegateInitializeOperation.SET_ALL_ATTRS;
				break;
			case 1:
				props = StandardEventNotificationDelegate.DelegateInitializeOperation.SET_NOTIFY_ATTRS;
				break;
			case 2:
				props = StandardEventNotificationDelegate.DelegateInitializeOperation.SET_AUDIT_ATTRS;
				break;
			default:
				// Any other index passes null props, the same as the two-argument overload.
				props = null;
				break;
		}

		return getEventNotificationDelegate(
			eventTarget,
			props);
	}
}
