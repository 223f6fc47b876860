package wt.fc;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import java.beans.PropertyVetoException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.httpgw.URLFactory;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.pds.PDSObjectInput;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.services.applicationcontext.implementation.UnableToLoadServiceProperties;
import wt.util.IconSelector;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * <code>IconDelegateFactory</code> creates instances of IconDelegates. The delegates are
 * looked up through the application context, so context-specific IconDelegates
 * (which may have different icons depending on the current state of an iterated object, for example)
 * can be provided by registering them in the application context.
 */
public class IconDelegateFactory implements ApplicationContextChild, Externalizable 
{

  /** The name of the resource bundle for this package */
  private static final String RESOURCE = "wt.fc.fcResource";

  /** The name of this class */
  private static final String CLASSNAME = IconDelegateFactory.class.getName(); // wt.fc.IconDelegateFactory
  
  /**
   * Field initializers and the instance block run before any constructor body, so every instance,
   * including the one built through the public no-arg constructor during deserialization, starts
   * with the default context. readExternal then replaces it with the context from the stream.
   */
  private ApplicationContext applicationContext = null;
  // set default context
    {
        applicationContext = ApplicationContextFactory.getDefaultApplicationContextServices();
    }

  /**
   * Indicates to the RMI subsystem that this object is Serializable.
   * This field is one of the conventions set by RMI for implementing Serializable.
   */
  static final long serialVersionUID = 1L;

  /** 
   * REQUIRED.  The value of EXTERNALIZATION_VERSION_UID uniquely indentifies the version of this object.
   * You must change the value of this field anytime you change the serilized form of this or an inherited object.
   */
  public static final long EXTERNALIZATION_VERSION_UID = -5727352146206780103L;

  /** 
   * Version identifier of the old externalized format, still accepted when reading.
   */
  protected static final long OLD_FORMAT_VERSION_UID = 971028730068437826L;

  /**
   * Logger for this class
   */
  private static final Logger log = LogR.getLogger(CLASSNAME);

  /**
   * Controls whether class based lookup of icon delegates is enabled.  If set to false
   * the default IconDelegate implementation is used for class based requests.
   */
  private static final boolean ENABLE_CLASS_BASED_LOOKUP;
  
  /**
   * Static initializers run in textual order, so log is already set when this block runs. A
   * missing property gives true, and so does any failure while reading the server properties.
   */
  static 
  {
    boolean isEnabled = true;
    try 
    {
      WTProperties wtProperties = WTProperties.getServerProperties();
      isEnabled = wtProperties.getProperty (CLASSNAME + ".enableClassLookup", true);
    } 
    catch (Exception e) 
    {
      log.debug ("Unable to look up class based lookup, setting to false", e);
    }
    ENABLE_CLASS_BASED_LOOKUP = isEnabled;
  }
  
  /**
   * Attribute type identifier for lookup up icon attribute on a type instance.
   */
  private static final AttributeTypeIdentifier ICON_ATI = (AttributeTypeIdentifier)
    IconDelegate.getIdentifier ("objectIcon", "wt.fc.Persistable"); 
  
  /**
   * Attribute type identifier for looking up tooltip on a type instance.
   */
  private static final AttributeTypeIdentifier TOOLTIP_ATI = (AttributeTypeIdentifier)
    IconDelegate.getIdentifier ("objectTooltip", "wt.fc.Persistable");
  
  /**
   * Instance holder class.
   */
  private static final class Singleton
  {
    /**
     * Holder idiom: the factory is created on the first access to Singleton, not when this class
     * loads. If construction fails, the ExceptionInInitializerError leaves Singleton unusable, and
     * later accesses fail with NoClassDefFoundError.
     */
    private static final IconDelegateFactory instance;
    static 
    {
      try 
      {
        instance = new IconDelegateFactory();
      } 
      catch (Exception e) 
      {
        final ExceptionInInitializerError eie = 
          new ExceptionInInitializerError ("Unable to create factory instance");
        eie.initCause (e);
        throw eie;
      }
    }
  }
  
  public void writeExternal (java.io.ObjectOutput output)
    throws IOException
  {
    // The layout is the version id followed by the context object. readExternal reads in the same
    // order, so the two must change together, and EXTERNALIZATION_VERSION_UID must change with
    // them.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeObject (applicationContext);
  }

  public void readExternal(java.io.ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    long version = input.readLong();
    readVersion (this, input, version, false, false);
  }

  /**
   * readVersion contains all logic to read all previous versions of this class.
   * <B> Supported API: false </B>
   * @param object - Target object
   * @param input - ObjectInput
   * @param version - long, the version to read
   * @param superCalled - boolean
   * @param calledFromPDS - boolean, whether PDS read this persistable or not.
   * @return whether this version requires a PDS update
   *
   */
  protected boolean readVersion(IconDelegateFactory object, java.io.ObjectInput input,
                                long version, boolean superCalled, boolean calledFromPDS)
                         throws java.io.IOException, ClassNotFoundException
  {
    // needUpdateToLatestVersion is never cleared, so this method always returns true whatever
    // version was read.
    boolean needUpdateToLatestVersion = true;
    boolean thisLevelPDSUpdateNeeded = true;
    if (version == EXTERNALIZATION_VERSION_UID)
    {
      thisLevelPDSUpdateNeeded = readVersion_5727352146206780103L ( input, version, calledFromPDS);
    }
    else
    {
      // Any id other than the current one goes through readOldVersion, which throws for unknown
      // ids. When an old-format object is read from a PDS input, a rewrite in the current format
      // is requested.
      thisLevelPDSUpdateNeeded =
        readOldVersion ( input, version, superCalled, calledFromPDS);
      if (input instanceof PDSObjectInput)
      {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
    }
    return ( needUpdateToLatestVersion || thisLevelPDSUpdateNeeded);
  }

  private boolean readOldVersion( ObjectInput input, long version, boolean superCalled,
       boolean calledFromPDS ) throws java.io.IOException, ClassNotFoundException
  {
   boolean thisLevelPDSUpdateNeeded = true;
   // The old format has the same body as the current one: a single ApplicationContext object.
   if( version == OLD_FORMAT_VERSION_UID ) {
     applicationContext= (ApplicationContext) input.readObject();
   }
   else
   {
    throw new InvalidClassException( CLASSNAME,
    "Local class not compatible: stream classdesc externalizationVersionUID="
      + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
   }
   return thisLevelPDSUpdateNeeded;
  }    
  
  /**
   * Retrieve an iconDelegate for the given WTObject.
   * This method does not support actions.
   * 
   * @param obj the object for which to retrieve an iconDelegate
   */
  public IconDelegate getIconDelegate(WTObject obj) 
    throws WTException, PropertyVetoException 
  {
    return getIconDelegate(obj, null);
  }
  
  /**
   * Retrieve an iconDelegate for the given WTObject and the specified action.
   *
   * @param obj the object for which to retrieve an iconDelegate.
   * @param action the action for which to retrieve an iconDelegate, or <code>null</code> if an
   * action-based Delegate is not required.
   */
  public IconDelegate getIconDelegate(WTObject obj, String action) 
    throws WTException, PropertyVetoException 
  {
    // The service is looked up for this object and action in the application context. obj must be
    // non-null, because its runtime class becomes the target class.
    IconDelegate delegate =
      (IconDelegate) getApplContextServices().getService(this, obj, "wt.fc.IconDelegate", action);
    delegate.setFactory(this);
    delegate.setObject(obj);
    delegate.setTargetClass(obj.getClass());
    // Only action-aware delegates receive the action; for the others it is ignored.
    if (delegate instanceof ActionIconDelegate) {
      ((ActionIconDelegate)delegate).setAction(action);
     }
     if (log.isTraceEnabled()) {
       log.trace("For object: " + obj + " and action: " + action + " Got delegate: " + delegate);
      }
      return delegate;
     }

  /**
   * Retrieve an iconDelegate for the specified class.
   * This method does not support actions.
   * 
   * @param c the class for which to retrieve an iconDelegate.
   */
  public IconDelegate getIconDelegate(Class c) 
    throws WTException, PropertyVetoException 
  {
    return getIconDelegate(c, null);
  }

  /**
   * Retrieve an iconDelegate for the specified TypeInstance.
   * This method does not support actions.
   * 
   * @param instance the typeInstance  for which to retrieve an iconDelegate.
   */
  public IconDelegate getIconDelegate (TypeInstance instance) 
    throws WTException, PropertyVetoException 
  {
    return getIconDelegate(instance, null);
  }
    
  /**
   * Retrieve an iconDelegate for the specified TypeInstance and the specified action.
   *
   * @param instance the instance for which to retrieve an iconDelegate.
   * @param action the action for which to retrieve an iconDelegate, or <code>null</code> if an
   * action-based Delegate is not required.
   */
  public IconDelegate getIconDelegate (TypeInstance instance, String action) 
    throws WTException, PropertyVetoException 
  {
    // Attempt to resolve the class referenced by this type instance.
    // Note: If we can't resolve the class based on a reference object then
    // we'll fall back to the classname supplied in the type identifier.
    // this will only work if the class is being acted upon client side
    // or if the class is on the app server.
    final Class referencedClass = getReferencedClass ((TypeInstanceIdentifier) instance.getIdentifier());
    Class iconDelegateClass = null;
    // Fallback order: the class of the persisted reference first, then the class named by the type
    // identifier. If neither resolves, a plain IconDelegate is used with no target class set.
    if (referencedClass == null)
    {
      // If we can't find the reference object resort to using the class name.
      final String classname = ((WCTypeIdentifier)instance.getIdentifier().getDefinitionIdentifier()).getClassnameFromTypename();
      try 
      {
        iconDelegateClass = Class.forName (classname);
      } 
      catch (ClassNotFoundException cnfe) 
      {
        log.error ("Class not found using default icon delegate");
      }
    }
    else
    {
      iconDelegateClass = referencedClass;
    }
    final IconDelegate delegate;
    if (iconDelegateClass == null) 
    {
      delegate = new IconDelegate();
    } 
    else
    {
      // This call already configures the delegate and sets the target class. Line 300 applies the
      // factory and action to the fallback delegate too.
      delegate = getIconDelegate (iconDelegateClass, action);
      delegate.setTargetClass (iconDelegateClass);
    }
    configureDelegate (delegate, action);
    // Set last, so the delegate carries the type instance whichever branch produced it.
    delegate.setTypeInstanceObject (instance);
    return delegate;    
  }
  
  
  /**
   * A convenience method for getting the image href for a delegate.
   * 
   * @param delegate the iconDelegate for which to retrieve image hrefs.
   */
  public static String getOpenIconResource (final IconDelegate delegate)
    throws WTException, PropertyVetoException, IllegalAccessException,
           InvocationTargetException 
  {
    return getOpenIconResource (delegate, Boolean.valueOf (true));
  }
  
  /**
   * A convenience method for getting the image href for a delegate.
   * 
   * @param delegate the iconDelegate for which to retrieve image hrefs.
   */
  public static String getIconResource (final IconDelegate delegate)
    throws WTException, PropertyVetoException, IllegalAccessException,
           InvocationTargetException 
  {
    return getIconResource (delegate, Boolean.valueOf (true));
  }

  /**
   * A convenience method to get the tooltip for a delegate.
   * 
   * @param delegate the iconDelegate for which to retrieve a tooltip.
   */
  public static String getIconTooltip (final IconDelegate delegate)
    throws WTException
  {
    // A null delegate gives a null tooltip rather than an exception.
    String tip = null;
    if (delegate != null)
    {
      tip = delegate.getToolTip();
    }
    return tip;
  }
  
  /**
   * Convenience method to get the tooltip string for a delegate and a given locale.
   */
  public static String getIconTooltip (final IconDelegate delegate, final Locale locale)
    throws WTException
  {
    String tip = null;
    if (delegate != null)
    {
      tip = delegate.getToolTip (locale);
    }
    return tip;
  }

  /**
   * A convenience method to retrieve an IconDelegate for the given object from the
   * factory instance.
   * 
   * @param obj the object for which to retrieve an iconDelegate.
   */
  public static IconDelegate getIconDelegate (final Object obj)
    throws WTException, PropertyVetoException
  {
    final IconDelegate delegate;
    // The dispatch covers WTObject, Class, TypeInstance and TypeIdentifier. Any other argument,
    // including null, returns null. A TypeIdentifier that is not a WCTypeIdentifier also returns
    // null.
    if (obj instanceof WTObject)
    {
      delegate = Singleton.instance.getIconDelegate ((WTObject) obj);
    } 
    else if (obj instanceof Class)
    {
      delegate = Singleton.instance.getIconDelegate ((Class)obj);
    } 
    else if (obj instanceof TypeInstance)
    {
      delegate = Singleton.instance.getIconDelegate ((TypeInstance)obj);
    } 
    else if (obj instanceof TypeIdentifier)
    {
      delegate = Singleton.instance.getIconDelegate ((TypeIdentifier)obj);
    } 
    else 
    {
      delegate = null;
    }
    return delegate;
  }
  

  /**
   * A convenience method for getting the image href for a delegate.
   * 
   * @param delegate the iconDelegate for which to retrieve image hrefs.
   * @param absolute Boolean indicator, whether the URL should be in absolute format.
   */
  public static String getIconResource (IconDelegate delegate, final Boolean absolute)
    throws WTException, PropertyVetoException, IllegalAccessException,
           InvocationTargetException 
  {
    String iconHREFString = null;
    if (delegate != null) 
    {
      IconSelector sel = delegate.getStandardIconSelector();
      // Each non-resource selector is resolved into another delegate, and its selector is checked
      // again. The loop ends only when resolveSelector yields a delegate whose standard selector
      // is a resource key.
      while (!sel.isResourceKey()) 
      {
        if (log.isTraceEnabled()) 
        {
          log.trace ("Selector wasn't resource key. Looping...");
        }
        delegate = delegate.resolveSelector (sel);
        sel = delegate.getStandardIconSelector();
        if (log.isTraceEnabled()) 
        {
          log.trace ("New delegate: " + delegate + " New selector: " + sel);
        }
      }
      // absolute must be non-null; it is unboxed here.
      iconHREFString = getURLFactory().getHREF(sel.getIconKey(), absolute.booleanValue());
    }
    log.trace ("Got icon resource: " + iconHREFString);
    return iconHREFString;
  }

  public static String getOpenIconResource (IconDelegate delegate, final Boolean absolute)
    throws WTException, PropertyVetoException, IllegalAccessException,
          InvocationTargetException 
  {
    String iconHREFString = null;
    if (delegate != null) 
    {
      IconSelector sel = delegate.getOpenIconSelector();
      // Same resolution loop as getIconResource, but it follows the open-icon selector at each
      // step.
      while (!sel.isResourceKey()) 
      {
       if (log.isTraceEnabled()) 
        {
          log.trace ("Selector wasn't resource key. Looping...");
        }
        delegate = delegate.resolveSelector (sel);
        sel = delegate.getOpenIconSelector();
        if (log.isTraceEnabled()) 
        {
          log.trace ("New delegate: " + delegate + " New selector: " + sel);
        }
      }
      iconHREFString = getURLFactory().getHREF(sel.getIconKey(), absolute.booleanValue());
    }
    log.trace ("Got icon resource: " + iconHREFString);
    return iconHREFString;
  }

  /**
   * Constructs an <code>IconDelegateFactory</code> using the default <code>ApplicationContext</code>.
   */
  public IconDelegateFactory() throws UnableToLoadServiceProperties {
  }

  /**
   * Access the application context in which this IconDelegateFactory was started.
   *
   * @return the application context.
   */
  public ApplicationContext getApplicationContext() {
    return applicationContext;
  }

  /**
   * Registers the <code>ApplicationContext</code> in which this <code>IconDelegateFactory</code> was started.
   *
   * @param applicationcontext the application context.
   */
  public void setApplicationContext(ApplicationContext applicationcontext)
      throws WTPropertyVetoException {
    // Replaces the context used for every later service lookup and for serialization.
    applicationContext =  applicationcontext;
  }

  /**
   * This method is called by readVersion to restore version 5727352146206780103.
   *
   * <B> Supported API:</B> false
   * 
   * @param input java.io.ObjectInput instance used for reading from externalized form
   * @param version the version unique identifier
   * @param calledFromPDS boolean determines if the read is within a PDS blob read
   * @return <code>true</code>
   */
  private boolean readVersion_5727352146206780103L( java.io.ObjectInput input, long version,
     boolean calledFromPDS ) throws java.io.IOException, ClassNotFoundException {
    applicationContext = (ApplicationContext) input.readObject();
    return true;
  }

  public ApplicationContextServices getApplContextServices() {
    // The context must implement ApplicationContextServices; any other context fails here with a
    // ClassCastException.
    return (ApplicationContextServices) applicationContext;
  }
  
  /**
   * Static method to access the singleton instance of the <code>IconDelegateFactory</code>.
   *
   * @return IconDelegateFactory the singleton instance
   */
  public static final IconDelegateFactory getInstance ()
  {
    return Singleton.instance;
  }

  /**
   * Returns the IconDelegate instance configured for this factory for the specified
   * class and action.
   * 
   * @param targetClass the Class (assumed to be a Persistable) to retrieve the IconDelegate for.
   * @param action the action of the resulting IconDelegate or <code>null</code> if no action is required.
   * @return the IconDelegate configured for the specified class and action.
   */
  public IconDelegate getIconDelegate (final Class targetClass, final String action)
    throws WTException, PropertyVetoException
  {
    final IconDelegate delegate;
    // The flag is read once, when the class loads, so a property change takes effect only after a
    // restart. When the flag is off, every class gets the default delegate, still configured with
    // this factory and the target class.
    if (ENABLE_CLASS_BASED_LOOKUP)
    {
      // Class based lookup through the application context
      delegate = (IconDelegate) getApplContextServices().getService(this, targetClass, "wt.fc.IconDelegate", action);
    }
    else
    {
      // Class based lookup is disabled, so just return
      // the default IconDelegate implementation.
      delegate = new IconDelegate();
    }
    configureDelegate (delegate, action);
    delegate.setTargetClass (targetClass);
    return delegate;
  }
  
  /**
   * Retrieves an IconDelegate for the class named by the specified type identifier.
   * Returns <code>null</code> if the identifier is not a <code>WCTypeIdentifier</code>.
   * 
   * @param instance the type identifier for which to retrieve an IconDelegate.
   */
  public IconDelegate getIconDelegate (final TypeIdentifier instance)
    throws WTException, PropertyVetoException
  {
    IconDelegate delegate = null;
    if (instance instanceof WCTypeIdentifier)
    {
      final Class iconDelegateClass;
      try
      {
        WCTypeIdentifier ident = (WCTypeIdentifier) instance;
        final String classname = ident.getClassnameFromTypename();
        // Any failure resolving the class, not only ClassNotFoundException, is reported as a
        // WTException. No action is passed on.
        iconDelegateClass = Class.forName (classname);
      } 
      catch (Exception e)
      {
        throw new WTException (e, "Unable to find persisted class for type: " + instance);
      }
      delegate = getIconDelegate (iconDelegateClass, null);
    }
    return delegate;
  }
  
  private void configureDelegate (final IconDelegate delegate, final String action)
    throws WTException, PropertyVetoException
  {
    // Every delegate handed out by this factory is bound back to it.
    delegate.setFactory (this);
    if (delegate instanceof ActionIconDelegate)
    {
      ((ActionIconDelegate)delegate).setAction (action);
    }
  }

  // Returns the URLFactory cached in the method context, creating one if needed.
  protected final static URLFactory getURLFactory() throws WTException 
  {
    URLFactory factory = null;
    try 
    {
      // One URLFactory is shared per method context under the key "URLFactory". Without a method
      // context a new, uncached one is built on every call.
      MethodContext context = MethodContext.getContext();
      factory = (URLFactory) context.get("URLFactory");
      if (factory == null) 
      {
        factory = new URLFactory();
        context.put("URLFactory", factory);
      }
    } 
    catch (MethodServerException ex) 
    {
      factory = new URLFactory();
    }
    return factory;
  }
  
  // Returns the class referenced by the identifier, or null if it can't be resolved.
  static final Class getReferencedClass (final TypeInstanceIdentifier tii)
  {
    Class c = null;
    // getReference returns null on any failure, so an unresolvable identifier yields null here
    // rather than an exception.
    final WTReference ref = getReference (tii);
    if (ref != null)
    {
      c = ref.getReferencedClass();
    }
    return c;
  }
  
  // Wraps the reference factory lookup with a try catch and log statement, returns
  // null if the reference obj can't be found.
  static final WTReference getReference (final TypeInstanceIdentifier tii)
  {
    WTReference ref = null;
    try 
    {
      // Every exception is swallowed and logged only at debug, so callers see a plain null.
      ref = new ReferenceFactory().getReference (tii.getPersistenceIdentifier());
    } 
    catch (Exception e)
    {
      log.debug ("Unable to get WTReference for TypeInstanceIdentifier: " + tii, e);
    }    
    return ref;
  }
  
  /**
   * Convenience method to get icon resource from a type instance.
   */
  public static final String getIconResource (final TypeInstance instance)
  {
    // The objectIcon attribute value must be a String, or this cast fails.
    return (String) instance.get (ICON_ATI);
  }
  
  /**
   * Convenience method to get tooltip from a type instance.
   */
  public static final String getIconTooltip (final TypeInstance instance)
  {
    // The objectTooltip attribute value must be a String, or this cast fails.
    return (String) instance.get (TOOLTIP_ATI);
  }
}
