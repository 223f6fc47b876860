package wt.events.eventNotificationDelegates;

import com.ptc.core.richtext.RichText;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.meeting.actionitem.DiscreteActionItem;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextException;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.util.ThrowableUtils;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.forum.DiscussionPosting;

public class EventNotificationDelegateFactory implements ApplicationContextChild, Serializable {

	private static final String RESOURCE = "wt.events.eventNotificationDelegates.eventNotificationDelegatesResource";
	private static final String CLASSNAME = EventNotificationDelegateFactory.class.getName();
	private static EventNotificationDelegateFactory factory = null;
	private ApplicationContext applicationContext;

	private static final String EVENT_DELEGATE_SERVICE_CLASS = "wt.events.eventNotificationDelegates.StandardEventNotificationDelegate";

	/**
	 * This is the default event key used for standard event notification delegates.
	 */
	private static final String DEFAULT_EVENT_KEY = "DEFAULT";
	private static final String DEFAULT_OBJECT_CLASS = "java.lang.Object";


	private static final Object[] GET_ARGS = { };

	private static final String NO_GET_METHOD = "NO_GET_METHOD";

	/**
	 * Define an empty Class[] so we don't need to create a new
	 * object each time we want to use it.
	 */
	private static final Class[] DEF_CLASS_PARAMS = new Class[0];

	/**
	 * getApplicationContextServices casts this field. Any context passed to setApplicationContext
	 * must also be an ApplicationContextServices, or later lookups fail with ClassCastException.
	 */
	protected EventNotificationDelegateFactory() {
		this.applicationContext = ApplicationContextFactory.getDefaultApplicationContextServices();
	}

	public static EventNotificationDelegateFactory getInstance() {
		if (factory == null) {
			factory = new EventNotificationDelegateFactory();
		}
		return factory;
	}

	/**
	 * Accesses the service application context to determine if a service exists for
	 * the event delegate requested. Falls back to the default event key.
	 * 
	 * @param eventKey the key for the event. The event key uniquely identifies the
	 *                 type of event.
	 * @param object the event target.
	 * 
	 * @return an instance of the event's delegate.
	 * 
	 * @exception WTException
	 */
	protected StandardEventNotificationDelegate getEventNotificationDelegate(String eventKey, Object object)
			throws WTException {
		StandardEventNotificationDelegate lStandardEventNotificationDelegate = null;

		// A null key falls back to DEFAULT.
		String lEventKey = (eventKey != null) ? eventKey : DEFAULT_EVENT_KEY;

		try {
			Class lObjectClass = getObjectClass(object);
			// Looks up a delegate registered for the target's class, using the escaped event key
			// as selector.
			lStandardEventNotificationDelegate = ((StandardEventNotificationDelegate) getApplicationContextServices()
					.getService(this, lObjectClass, EVENT_DELEGATE_SERVICE_CLASS, escapedEventKey(lEventKey)));
		} catch (ApplicationContextException ae) {
			// When no delegate exists for that key, the lookup is retried with DEFAULT. If that
			// also fails, an unchecked WTRuntimeException names the class and the original key.
			try {
				Class lObjectClass = getObjectClass(object);
				lStandardEventNotificationDelegate = ((StandardEventNotificationDelegate) getApplicationContextServices()
						.getService(this, lObjectClass, EVENT_DELEGATE_SERVICE_CLASS, DEFAULT_EVENT_KEY));
			} catch (ApplicationContextException ex) {
				throw new WTRuntimeException(ex,
						"No Event Notification Delegate found for: " + getObjectClass(object) + " and selector: " + lEventKey);
			}
		}

		return lStandardEventNotificationDelegate;
	}


	/**
	 * @return the ApplicationContext for the ApplicationContextChild.
	 */
	public ApplicationContext getApplicationContext() {
		return this.applicationContext;
	}

	/**
	 * Sets the ApplicationContext for the ApplicationContextChild.
	 * 
	 * @param applicationContext
	 *            application context.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws WTPropertyVetoException {
		this.applicationContext = applicationContext;
	}

	private ApplicationContextServices getApplicationContextServices() {
		return (ApplicationContextServices) this.applicationContext;
	}

	private Class getObjectClass(Object object) throws wt.util.WTException {

		try {
			Class objectClass = null;

			// The class comes from the identifier's class name, the reference's class, or the
			// runtime class. A null target resolves to java.lang.Object.
			if (object instanceof ObjectIdentifier)
				objectClass = Class.forName(((ObjectIdentifier) object).getClassname());
			else if (object instanceof ObjectReference)
				objectClass = ((ObjectReference) object).getReferencedClass();
			else if (object != null) {
				objectClass = object.getClass();
			} else
				objectClass = Class.forName(DEFAULT_OBJECT_CLASS);

			return objectClass;
		} catch (ClassNotFoundException cne) {
			throw new wt.util.WTException(cne);
		}

	}
	
	/**
	 * Caches getName lookups per class. Classes without such a method are not cached, so the
	 * lookup repeats on every call.
	 */
	private Map<Class, Method> getNameMethodsMap = new ConcurrentHashMap<>();
	private static final Object getNameMethodsMapLock = new Object();
	/**
	 * DiscreteActionItem and DiscussionPosting use their own accessors. Other objects need a
	 * public no-argument getName, and any failure gives "". A null identity reaches
	 * identity.getClass() and throws NullPointerException.
	 */
	public final String getObjectName(Object identity) throws wt.util.WTException {
		String name = "";
		// Need to do this as some objects like discreteActionitem would not implement getName
		// Also DiscussionPosting does not impoement getName returns subject as name.
		if (identity instanceof DiscreteActionItem) {
			DiscreteActionItem il = (DiscreteActionItem)identity;
  		name = il.getItemName();
  	} else if (identity instanceof DiscussionPosting) {
  		DiscussionPosting discussPosting = (DiscussionPosting)identity;
  		name = discussPosting.getSubject();
		} else {
  		Method method = null;
  		Class  ownerClass = identity.getClass();
  	
  		method = (Method) getNameMethodsMap.get(ownerClass);
  		if (method == null) {
  			try {
  				method = ownerClass.getMethod("getName", DEF_CLASS_PARAMS);
  				synchronized (getNameMethodsMapLock) {
  					getNameMethodsMap.put(ownerClass, method);
  				}
  			} catch (Throwable t) {
  				name = "";
  			}
  		}
  		if (method != null) {
  			try {
  				// A non-String result raises ClassCastException here, which is caught and gives
  				// "".
  				name = (String) method.invoke(identity, GET_ARGS);
  			} catch (Throwable t) {
  				// Virtual machine errors are rethrown; anything else is swallowed.
  				t = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
  				name = "";
  			}
  		}
		} 
  	
  	return name;
	}
	
	private Map<Class, Method>  getNumberMethodsMap = new ConcurrentHashMap<>();
	private static final Object getNumberMethodsMapLock = new Object();
	public final String getObjectNumber(Object identity) throws wt.util.WTException {
		String number = "";
		// Need to do this as some objects like DiscreteActionitem would not implement getNumber
		if (identity instanceof DiscreteActionItem) {
	    DiscreteActionItem il = (DiscreteActionItem)identity;
	    number = il.getItemNumber();
		} else if (!(identity instanceof DiscussionPosting)) {
	    Method method = null;
	    Class  ownerClass = identity.getClass();
	    
	    method = (Method) getNumberMethodsMap.get(ownerClass);
	    if (method == null) {
	      try {
	        method = ownerClass.getMethod("getNumber", DEF_CLASS_PARAMS);
	        synchronized (getNumberMethodsMapLock) {
	          getNumberMethodsMap.put(ownerClass, method);
	        }
	      } catch (Throwable t) {
	        number = "";
	      }
	    }
	    if (method != null) {
	      try {
	        Object obj = method.invoke(identity, GET_ARGS);
	        // Only String and Long results are used; any other type leaves "".
	        if (obj instanceof String)
	          number = (String) obj;
	        else if (obj instanceof Long)
	          number = obj.toString();
	      } catch (Throwable t) {
	        t = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
	        number = "";
	      }
	    }
		}
		return number;
	}
	
	public final String getObjectDescription(Object identity) throws wt.util.WTException {
		String description = "";
		try
		{
				//populate the value from description
				Class<?> cls = identity.getClass();
				// Unlike name and number, a failing getDescription call raises WTException instead
				// of returning "". Results that are neither String nor RichText give "".
				Method sm = cls.getMethod("getDescription", (Class[])null);
				if (Modifier.isPublic(sm.getModifiers()))
				{
					//do not populate the value if the method doesn't get accessible
					Object obj = sm.invoke(identity, (Object[])null);
						if (obj instanceof String)
							description = (String) obj;
						else if (obj instanceof RichText)
						{	
							//store text value of the rich text in the description.							
							RichText rt = (RichText) obj;
							description = rt.getPlainText();
						}
				}
		}
		catch (NoSuchMethodException e) 
		{
			//if the event target is DiscreteActionItem then populate the description with item description
			if (identity instanceof DiscreteActionItem) 
			{
				DiscreteActionItem il = (DiscreteActionItem)identity;
				description = il.getItemDescription();
			//leave blank if there is no getter method found in the event target  
			} else 
			{
				description="";
			}
		}
		catch (IllegalAccessException e)
		{
			throw new WTException(e);
		}
		catch (InvocationTargetException e) 
		{
			Throwable t = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
			throw new WTException(t);
		}		
		return description;
	}
	
	private String escapedEventKey(String eventKey) {
		// For example, "a/b*" becomes "a%2Fb%2A". DEFAULT contains neither character, so the
		// fallback lookup passes it unescaped.
		return eventKey.replace("*", "%2A").replace("/", "%2F");
	}

}
