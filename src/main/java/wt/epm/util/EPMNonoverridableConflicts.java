package wt.epm.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMErrorType;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.identity.IdentityFactory;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;

/**
 * 	EPMNonoverridableConflicts class is used to collect nonoverridable conflicts and to build the exception
 * that reports them. The nested exception classes supply the main message for each kind of operation.
 */

public class EPMNonoverridableConflicts
{

	/**
	 * Default resource bundle for the conflict messages.
	 */
	private static final String RESOURCE = EPMNonoverridableConflictsRB.class.getName();
	
	/**
	 * RB this instance working on (set in constructor)
	 */
	private String m_rb = RESOURCE;
	
	/**
	 * Map used to collect conflicts in 
	 */
	private HashMap m_conflictMap = new HashMap();
	
	/**
	 * Main Message to be used in an overall exception thrown in failure case.
	 */
	private WTMessage m_mainMsg;
	
	/**
	 * Exception class set by setExceptionClass.
	 */
	private Class m_exceptionClaz;
	
	Collection m_additionalErrors = new ArrayList();;
    
	/**
	 * @param conflictClass has to provide the static method
	 * 		static public WTMessage getMainMessage()
	 * 			which returns the main message for the conflict.
	 * 			A WTException is thrown at construction if the method cannot be invoked.
     */
    public EPMNonoverridableConflicts( Class conflictClass) throws WTException
    {
    	// The resource bundle defaults and no message key is given, so the main message comes from
    	// the static getMainMessage of conflictClass, looked up by reflection.
    	this(RESOURCE, null, conflictClass);
    }
    
    /**
     * @param messageKey if null, the main message from the conflictClass is used
     */
    public EPMNonoverridableConflicts(String messageKey, Class conflictClass) throws WTException
    {
    	this(RESOURCE, messageKey, conflictClass);
    }
    
    /**
     * @param rb resource names could be passed as null- default is used.
     */
    public EPMNonoverridableConflicts( String rb, String messageKey, Class conflictClass) throws WTException
    {
    	this(rb, messageKey, conflictClass, null);
    }

 	public EPMNonoverridableConflicts(String rb, String messageKey, Class conflictClass, Object[] args ) throws WTException
    {
    	// A null bundle name falls back to the default, so later per-object messages and key-based
    	// errors never get a null bundle.
    	if( rb == null )
    	{
    		rb = RESOURCE;
    	}
    	m_rb = rb;
    	// An explicit message key takes priority: conflictClass is then never inspected and may
    	// even lack getMainMessage. Without a key, a class without a reachable public
    	// getMainMessage fails construction with a WTException.
    	if( messageKey != null )
    	{
    		m_mainMsg = new WTMessage( m_rb, messageKey, args);
    	}
    	else
    	{
    		m_mainMsg = getMainMessageFromClass(conflictClass);
    	}
    }
    
    
    /**
     * Set the sub class of WTException for conflict exceptions.
     * 
     * @param exceptionClass a subclass of WTException
     */
    public void setExceptionClass(Class exceptionClass) throws WTException
    {
    	if( exceptionClass == null )
    	{
    		throw new WTException("Conflict Exception class was not specified");
    		
    	}
    	// The field is assigned before the type check, so a rejected class still stays stored
    	// after the exception is thrown.
    	m_exceptionClaz = exceptionClass;
    	if( !WTException.class.isAssignableFrom( m_exceptionClaz ))
    	{
    		throw new WTException("Conflict Exception class " + m_exceptionClaz.getName() + " must be enxereted from WTException");
    	}    	
    }
    
    /**
     * Add objects, usually affected to a single conflict message
     */
    public void addObjects(String messageKey, Collection objects ) throws WTException
    {
    	addObjects(messageKey, objects, null);
    }

    public void addObjects(String messageKey, Collection objects, EPMErrorType errType ) throws WTException
    {
    	// One conflict exists per message key; repeated calls with the same key merge their
    	// objects under one message.
    	ic_SingleConflict conflict = getConflictCreateIfNeeded(messageKey);
		conflict.add(objects);
		// A null type leaves the type the conflict already has, whether taken from the key or set
		// by an earlier call.
		if( errType != null )
		{
			conflict.setErrorType(errType);
		}
    }

    public void addObject(String messageKey, Object obj)
    {
    	addObject(messageKey, obj, null);
    }
    
    public void addObject(String messageKey, Object obj, EPMErrorType errType)
    {
    	ic_SingleConflict conflict = getConflictCreateIfNeeded(messageKey);
		conflict.add(obj);
		if( errType != null )
		{
			conflict.setErrorType(errType);
		}
    }

	public void addError(EPMErrorType errorType, Persistable obj, WTMessage msg)
	{
		// Errors added directly always carry a type; a null type becomes the default error type.
		if( errorType == null )
		{
			errorType = EPMErrorType.DEFAULT_ERROR_TYPE;
		}
		m_additionalErrors.add(new EPMErrorElement(errorType, obj, msg));
	}
	
	public void addError(Persistable obj, WTMessage msg)
	{
		addError(null, obj , msg);
	}

	public void addErrors(WTCollection objs, WTMessage msg)
	{
		addErrors(null, objs, msg );
	}


	public void addErrors(EPMErrorType errorType, WTCollection objs, WTMessage msg)
	{
		if( errorType == null )
		{
			errorType = EPMErrorType.DEFAULT_ERROR_TYPE;
		}
		m_additionalErrors.add(new EPMErrorElement( errorType, objs, msg));
	}
	
	public void addErrors(WTCollection objs, String messageKey, Object[] args) 
	{
		// The message is built from this instance's bundle, so the key must exist in the bundle
		// chosen at construction.
		addErrors(objs, new WTMessage( m_rb, messageKey, args));
	}

	public void addError(Persistable obj, String messageKey, Object[] args) 
	{
		addError( obj, new WTMessage( m_rb, messageKey, args));
	}

	/**
	 * @return true if any conflict errors were found
	 */
	public boolean isConflicts()
	{
		// True when either source holds something; a conflict key is counted even when its object
		// collection was empty.
		return !m_conflictMap.isEmpty() || !m_additionalErrors.isEmpty();
	}
	
	/**
	 * @return the collected exception from this service
	 * @throws WTException if any systems exceptions are thrown
	 * 
	 */
	public WTException getException() throws WTException
	{
		// The exception is built, not thrown, so a caller can attach it or throw it later. The
		// errors are read from the conflicts at this point.
		WTException exc = null;
		Collection errors = getErrors();
		exc = new EPMNonOverrideableConflictException( errors, m_mainMsg );
			
		return exc;
	}

	/**
	 * Throws the exception built from the collected errors.
	 */
	public void throwException() throws WTException
	{
		WTException exc = getException();
		throw exc;
	}

	/**
	 * @return all collected error elements
	 */
	private Collection getErrors() throws WTException
	{
//		errors added directly
    	ArrayList errors = new ArrayList();
    	// Directly added errors come first in the list; per-key errors follow in the iteration
    	// order of the HashMap, which is unspecified.
    	if( m_additionalErrors != null && !m_additionalErrors.isEmpty() )
    	{
    		errors.addAll( m_additionalErrors);
    	}
//	errors collected per message key
		for( ic_SingleConflict sc : (Collection<ic_SingleConflict>)m_conflictMap.values() )
		{
			errors.addAll(sc.getErrorElements());
		}
		return errors;	
	}


	/**
	 * Local class to represent an error with it's message
	 */
	private class ic_SingleConflict
	{
		String m_rbKey;
		
		EPMErrorType m_errType = null;	
		Collection m_errorElements = new ArrayList();

		WTCollection m_objects = new WTArrayList();
		
		/**
		 * If the key also names an error type, that type is used; any other key leaves the type
		 * null until setErrorType is called.
		 */
		ic_SingleConflict(String rbKey)
		{
			m_rbKey = rbKey;
			try
			{
				m_errType = EPMErrorType.toEPMErrorType(rbKey);
			}
			catch( WTInvalidParameterException e )
			{
				//  ignore this, just try to set the type if we can
			}
		}
		
		void setErrorType( EPMErrorType errorType )
		{
			// Null is ignored here, so a type already set is never cleared.
			if( errorType != null )
			{
				m_errType = errorType;
			}			
		}
		
		void add( Object obj)
		{
			m_objects.add(obj);			
		}
		
		void add( Collection objs ) throws WTException
		{
			m_objects.addAll(objs);			
		}

		Collection getErrorElements() throws WTException
		{
			// Pending objects become error elements and are then cleared, while the built elements
			// are kept. Calling this again therefore does not duplicate them, and objects added
			// later are appended. Each message receives the object's display identity as its only
			// argument, for example {0} in the bundle text.
			if( !m_objects.isEmpty() )
			{
				for(Iterator iter = m_objects.persistableIterator(); iter.hasNext();)
				{
					EPMErrorElement eErrorElem = null;
					// Every added object must be Persistable; anything else makes this cast fail.
					Persistable obj = (Persistable)iter.next();
					WTMessage msg =
		        		new WTMessage( m_rb, m_rbKey, new Object[] { IdentityFactory.getDisplayIdentity(obj) });
					if( m_errType != null )
					{
		        		eErrorElem = new EPMErrorElement( m_errType, obj, msg);
					}
					else
					{
						eErrorElem = new EPMErrorElement( obj, msg);
					}
		    		m_errorElements.add(eErrorElem);
				}
				m_objects.clear();
			}
			
			return m_errorElements;
		}
	}
	
	private WTMessage getMainMessageFromClass( Class conflictClass ) throws WTException
	{
		return getMainMessageFromClass(conflictClass, new Object[0]);
	}
	
	private WTMessage getMainMessageFromClass( Class conflictClass, Object[] args) throws WTException
	{
		WTException exc = null;
		Method m = null;
		try
		{
			// Only a public no-argument method is found. It is invoked as static with a null
			// target, so an instance method would fail with an exception other than the three
			// caught below.
			m = conflictClass.getMethod("getMainMessage");
			return (WTMessage)m.invoke(null, args);  //no args, none are needed for getting main message
		}
		catch (NoSuchMethodException nsme)
		{
			exc = new WTException(nsme);
		}
		catch (IllegalAccessException iae)
		{
			exc = new WTException( iae);
		}
		catch (InvocationTargetException ite)
		{
			exc = new WTException( ite );
		}
		// Every reflective failure is wrapped in a WTException, so construction reports a single
		// exception type.
		throw exc;
	}
	
	/**
	 * Create a conflict of this type if it doesn't exist yet- return the conflict
	 */
	private ic_SingleConflict getConflictCreateIfNeeded( String rbKey )
	{
		// The key is used exactly as given, so keys that differ only in case are kept as separate
		// conflicts.
		ic_SingleConflict conflict = (ic_SingleConflict )m_conflictMap.get(rbKey);
		if( conflict == null )
		{
			conflict = new ic_SingleConflict(rbKey);
			m_conflictMap.put(rbKey, conflict);
		}
		return conflict;
	}
	
	public static abstract class HasMainMessageException extends WTException
	{
		public HasMainMessageException(WTMessage aMessage, Object[] sourceArguments )
		{
			super(aMessage, sourceArguments);
		}
		
		/**
	     * Subclasses provide their own main message; this one must not be called.
	     */
	    public static WTMessage getMainMessage() throws RuntimeException
		{
	    	// The static method is only shadowed in subclasses, never overridden. Passing this
	    	// base class itself to the constructor therefore throws, and the failure arrives
	    	// wrapped from the reflective call.
	    	throw new RuntimeException("Abstract method- should never be called directly");
		}
	}
	
	/**
	 * Default Conflict Exception
	 */
	public static class DefaultException extends HasMainMessageException
	{
		public DefaultException(WTMessage aMessage, Object[] sourceArguments )
		{
			super(aMessage, sourceArguments);
		}
		
		/**
	     * Returns the main message for this conflict type.
	     */
	    public static WTMessage getMainMessage() throws RuntimeException
		{
			return new WTMessage( RESOURCE, "0", null);
		}
	}

	public static class AddToWorkspaceException extends HasMainMessageException
	{
		public AddToWorkspaceException(WTMessage aMessage, Object[] sourceArguments )
		{
			super(aMessage, sourceArguments);
		}
		
	    public static WTMessage getMainMessage() throws RuntimeException
		{
			return new WTMessage(RESOURCE, "10", null);
		}
	}

	public static class CheckinException extends HasMainMessageException
	{
		public CheckinException(WTMessage aMessage, Object[] sourceArguments )
		{
			super(aMessage, sourceArguments);
		}
		
	    public static WTMessage getMainMessage() throws RuntimeException
		{
			return new WTMessage(RESOURCE, "30", null);
		}
	}

	public static class CheckoutException extends HasMainMessageException
	{
		public CheckoutException(WTMessage aMessage, Object[] sourceArguments )
		{
			super(aMessage, sourceArguments);
		}
		
	    public static WTMessage getMainMessage() throws RuntimeException
		{
			return new WTMessage(RESOURCE, "20", null);
		}
	}
	
	public static class UndoCheckoutException extends HasMainMessageException
	{
		public UndoCheckoutException(WTMessage aMessage, Object[] sourceArguments )
		{
			super(aMessage, sourceArguments);
		}
		
	    public static WTMessage getMainMessage() throws RuntimeException
		{
			return new WTMessage(RESOURCE, "40", null);
		}
	}
	
	public static class DeleteException extends HasMainMessageException
	{
		public DeleteException(WTMessage aMessage, Object[] sourceArguments )
		{
			super(aMessage, sourceArguments);
		}
		
	    public static WTMessage getMainMessage() throws RuntimeException
		{
			return new WTMessage(RESOURCE, "90", null);
		}
	}

	public static class ValidationException extends HasMainMessageException
	{
		public ValidationException(WTMessage aMessage, Object[] sourceArguments )
		{
			super(aMessage, sourceArguments);
		}
		
	    public static WTMessage getMainMessage() throws RuntimeException
		{
			return new WTMessage(RESOURCE, "95", null);
		}
	}

	public static class UploadException extends HasMainMessageException
	{
		public UploadException(WTMessage aMessage, Object[] sourceArguments )
		{
			super(aMessage, sourceArguments);
		}
		
	    public static WTMessage getMainMessage() throws RuntimeException
		{
			return new WTMessage(RESOURCE, "50", null);
		}
	}

	public static class SandboxCheckinException extends HasMainMessageException
	{
		public SandboxCheckinException(WTMessage aMessage, Object[] sourceArguments )
		{
			super(aMessage, sourceArguments);
		}
		
	    public static WTMessage getMainMessage() throws RuntimeException
		{
			return new WTMessage(RESOURCE, "70", null);
		}
	}

	public static class SandboxUndoCheckoutException extends HasMainMessageException
	{
		public SandboxUndoCheckoutException(WTMessage aMessage, Object[] sourceArguments )
		{
			super(aMessage, sourceArguments);
		}
		
	    public static WTMessage getMainMessage() throws RuntimeException
		{
			// Both sandbox operations use the same main message key.
			return new WTMessage(RESOURCE, "70", null);
		}
	}

}
