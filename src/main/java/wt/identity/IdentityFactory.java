/*
 * Works out how an object is shown to users: its display identity, type and identifier, either one
 * at a time or for a whole collection. Each answer comes from a display-identification delegate
 * found through an application-context service lookup. A plain object delegate stands in when none
 * is configured, and a secured delegate is used when the caller lacks read access. On a server
 * with translation enabled, _getDisplayIdentity first loads translated text attribute values into
 * a standard delegate, and falls back to the ordinary delegate if that path is skipped or fails. A
 * flag in the current method context can turn the translated path off; getDisplayType clears it
 * around its own lookup and then restores it.
 */
package wt.identity;

import com.ptc.core.meta.common.AttributeDefinitionReadViewInterface;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.DisplayOperationIdentifier;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.TypeDefinitionServiceInterface;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.server.ModeledTypeDefInitializationManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.AccessControlException;
import wt.access.AccessControlHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.fc.EvolvableHelper;
import wt.fc.IconDelegate;
import wt.fc.IconDelegateFactory;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.folder.Cabinet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.ReflectionHelper;
import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.method.MethodContext;
import wt.method.MethodLocalMap;
import wt.method.RemoteMethodServer;
import wt.org.UserNotFoundException;
import wt.pds.PDSObjectInput;
import wt.preference.PreferenceHelper;
import wt.services.ServiceFactory;
import wt.services.ServiceProviderHelper;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.services.applicationcontext.UnableToCreateServiceException;
import wt.session.SessionHelper;
import wt.translate.TranslatableHelper;
import wt.type.TypedUtility;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.OneOffVersionIdentifier;
import wt.vc.OneOffVersioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * Instances hold only an application context, and all public behavior is static. The shared
 * instance in factory is passed as the requesting child to the service lookup, and its context is
 * what gets externalized.
 */
public class IdentityFactory implements ApplicationContextChild,  Externalizable {
  private static final String RESOURCE = "wt.identity.identityResource";
    private static final String CLASSNAME = IdentityFactory.class.getName();
    private static final Logger LOGGER = LogR.getLogger(CLASSNAME);

  private static final String SERVICE_NAME = "wt.identity.DisplayIdentification";
  /**
   * Passed as the selector to every delegate lookup, so the lookup is keyed on the service name
   * and the object alone.
   */
  private static final String SERVICE_SELECTOR = null;
  /**
   * Created on the first delegate lookup by getIdentityIssuer and then reused by every static
   * call.
   */
  private static IdentityFactory factory;
  private ApplicationContext applicationContext;

  static final long serialVersionUID = 1L;
  /**
   * Written first by writeExternal; on read, it selects the current-format reader.
   */
  public static final long EXTERNALIZATION_VERSION_UID = -5727352146206780103L;
  /**
   * Accepted only when reading; writeExternal never writes it.
   */
  protected static final long OLD_FORMAT_VERSION_UID = -3260948422925138365L;
  /**
   * Key in the method context map under which a Boolean turns the translated-value calculation on
   * or off.
   */
  static final String TRANSLATED_VALUE_CALCULATION = "TRANSLATED_VALUE_CALCULATION";
  private static final boolean VERBOSE;

  /**
   * The type definition service and identifierFactory are looked up once during class
   * initialization and shared by every call.
   */
  private static final TypeDefinitionServiceInterface TYPE_DEFINITION_SERVICE;
  static final IdentifierFactory identifierFactory;
 /**
  * Maps a type identifier to whether its type definition is translatable, so that
  * isTranslatableObject asks the type definition service once for each type held here.
  */
 private static final MethodLocalMap<TypeIdentifier, Boolean> translatableTypeCache;


 static {
  // All four final statics are assigned in this block. Any throwable is printed and rethrown as
  // ExceptionInInitializerError, so the class fails to load instead of running with unset statics.
  try {
    // Defaults to false. When true, most public methods print a trace line to standard output.
    VERBOSE = WTProperties.getLocalProperties().getProperty("wt.identity.verboseFactory", false);
    identifierFactory = (IdentifierFactory) ServiceProviderHelper.getService(IdentifierFactory.class, "logical");
    TYPE_DEFINITION_SERVICE =  ServiceFactory.getService(TypeDefinitionServiceInterface.class);
    translatableTypeCache = new MethodLocalMap<TypeIdentifier, Boolean>();
  } catch (Throwable e) {
    System.err.println(CLASSNAME + ": Error reading wt.identity.verboseFactory property");
    e.printStackTrace(System.err);
    throw new ExceptionInInitializerError(e);
  }
  }

  public IdentityFactory() {
  }

  /**
   * Writes the persistent fields of this Object to the ObjectOutputStream output.
   *
   *
   * @param output the stream to write the object to.
   * @exception IOException Includes any I/O exceptions that may occur.
   * @see java.io.Externalizable
   * @see java.io.ObjectOutput
   */
  public void writeExternal(ObjectOutput output) throws IOException {
    // The version marker must come before the context, because readExternal reads it first to
    // choose the format.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeObject(applicationContext);
  }

  /**
   * Reads the object state from the ObjectInputStream input.
   * The object state includes the persistent fields of any objects which this object references,
   * as long as those objects are serializable, either as instances of Serializable or of Externalizable.
   * @param input the stream read the object from.
   * @exception IOException Includes any I/O exceptions that may occur.
   * @exception ClassNotFoundException If the class for an object being restored cannot be found.
   * @see java.io.Externalizable
   * @see java.io.ObjectInput
   */
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long ver = input.readLong();
    // Called with both flags false, so the current format is read.
    readVersion(this, input, ver, false, false);
  }

  /**
   * A current-format marker reads the context directly. Any other marker goes to readOldVersion,
   * which accepts only OLD_FORMAT_VERSION_UID and throws InvalidClassException otherwise. Both
   * formats read the same single object, the application context.
   */
  protected boolean readVersion(IdentityFactory obj, ObjectInput input, long ver, boolean oldFormat, boolean onlyOne)
      throws IOException, ClassNotFoundException {
    boolean result;
    if (ver == EXTERNALIZATION_VERSION_UID) {
      return readVersion_5727352146206780103L(input, ver, onlyOne);
    }
    else {
      result =  readOldVersion(input, ver, oldFormat, onlyOne);
      // Old versions read from the persistence layer are scheduled to be rewritten in the current format.
      if (input instanceof PDSObjectInput) {
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
    }
    return result;
  }

  private boolean readOldVersion(ObjectInput input, long ver, boolean oldFormat, boolean onlyOne)
      throws IOException, ClassNotFoundException {
    boolean success = true;
    if( ver == OLD_FORMAT_VERSION_UID ){
      applicationContext = (ApplicationContext)input.readObject();
      return success;
    } else {
      // Reached for any marker other than the two known ones; the message includes the stream's
      // marker and the local one.
      throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible:" +
                                              " stream classdesc externalizationVersionUID=" + ver +
                                              " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
  }

  /**
   * Same as the two-argument form with displayIdentifier false, so the translated path can still
   * apply and the fallback delegate is initialized.
   */
  public static DisplayIdentity getDisplayIdentity(Object obj) {
    if (VERBOSE)
      System.out.println("IdentityFactory: getDisplayIdentity ");
    return getDisplayIdentity(obj, false);
  }

  /**
   * Returns true only on a server where type initialization is complete and translation is
   * enabled, and only when the object's type definition is marked translatable. Any exception
   * along the way is swallowed and gives false.
   */
  static boolean isTranslatableObject(Object obj) {

  boolean result = false;
  if (RemoteMethodServer.ServerFlag && ModeledTypeDefInitializationManager.isInitializationComplete() &&
      TranslatableHelper.isEnabled()) {
    try {
      TypeIdentifier typeIdentifier = TypedUtility.getTypeIdentifier(obj);
      Boolean cachedObj = translatableTypeCache.get(typeIdentifier);
      Boolean isTranslatable;
      // A null entry means this type has not been looked up yet. After the first lookup for a
      // type, later calls read the stored Boolean instead of asking the service again.
      if (cachedObj == null) {
        isTranslatable = TYPE_DEFINITION_SERVICE.getTypeDefView(typeIdentifier).isTranslatable();
        translatableTypeCache.put(typeIdentifier, isTranslatable);
      } else {
        isTranslatable = cachedObj;
      }
      if (isTranslatable) {
        result = true;
      }
    } catch (Exception e) {}
  }
    return result;
  }
  
  /**
   * Narrows isTranslatableObject: at least one of the delegate's attributes must also have a
   * translated text counterpart. Example: with attributes {"name","number"} where only "name" has
   * a translated attribute, the list gets one entry and the result stays true; with no
   * counterparts it becomes false. Unlike the base check, exceptions propagate here.
   */
  static boolean isTranslatableObject2(Object obj) throws WTException {
    boolean result = isTranslatableObject(obj);

    if (result) {
      // Fetched uninitialized (init false), since only its attribute names are read.
      DisplayIdentificationDelegate delegate =
        getDisplayIdentityDelegate(obj, false, false);

      TypeIdentifier typeIdentifier = TypedUtility.getTypeIdentifier(obj);
      String[] attributes = delegate.getAttributes();
      List<AttributeTypeIdentifier> list = new ArrayList<AttributeTypeIdentifier>();
      // A null or empty attribute array leaves the list empty, which turns the result to false.
      if (attributes != null && attributes.length > 0) {
        for (int i = 0; i < attributes.length; i++) {
          String attributeName = attributes[i];

          AttributeTypeIdentifier translatableAttributeIdentifier =
            getTranslatedTextAttrId(attributeName, typeIdentifier);
          if (null != translatableAttributeIdentifier) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Translated text attribute present for source text attribute ::" +
                           attributeName);
            }
            list.add(translatableAttributeIdentifier);
          }
        }
      }
      if (list.isEmpty()) {
        result = false;
      }
    }
    return result;
  }

  /**
   * Builds the attribute identifier for the name within the given type, then asks that attribute's
   * definition for its translated text attribute. Returns that attribute's identifier, or null
   * when none is defined.
   */
  static AttributeTypeIdentifier getTranslatedTextAttrId(String attributeName, TypeIdentifier typeIdentifier) throws WTException {
    AttributeTypeIdentifier identifier =
      (AttributeTypeIdentifier)identifierFactory.get(attributeName,
                                                     typeIdentifier);
    AttributeDefinitionReadViewInterface translatedTextDef =
      TYPE_DEFINITION_SERVICE.getAttributeDefView(identifier).getTranslatedTextAttribute();
    if (null != translatedTextDef) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Translated text attribute present for source text attribute ::" +
                     attributeName);

      }
      return translatedTextDef.getAttributeTypeIdentifier();
    }
    return null;
  }

  /**
   * The translated path runs only when translate is true, the object is translatable and the
   * method context flag allows it, and it produces a result only for a
   * DisplayIdentificationStandardDelegate. Any exception there is logged and the ordinary delegate
   * path below is used, initialized according to init and displayIdentifier.
   */
  static DisplayIdentity _getDisplayIdentity(Object obj, boolean init, boolean displayIdentifier,
                                             boolean translate) {

    DisplayIdentity displayIdentity = null;
    try {

      boolean calcTranslatedValues = IdentityFactory.getCalculateTranslatedValue();

      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug("Should translated values be calculated"+ calcTranslatedValues);
      }

    // translate is tested first, so a false value skips the type lookups in isTranslatableObject.
    if ( translate && isTranslatableObject(obj) && calcTranslatedValues) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Translated text attributes present as the isTranslatableObject function has returned true and dontCalculateTranslatedValues is false");
      }
      // init is false because the delegate is initialized below, either from its cache or from the
      // prepared translated values.
      DisplayIdentificationDelegate d =
        getDisplayIdentityDelegate(obj, false, displayIdentifier);

      if (d instanceof DisplayIdentificationStandardDelegate) {
        // When the delegate can initialize itself from its cache, the type-instance preparation is
        // skipped and its identity is read straight away.
        if (!((DisplayIdentificationStandardDelegate) d).intializeFromCache(obj)) {
          TypeIdentifier typeIdentifier = TypedUtility.getTypeIdentifier(obj);
          Map<String, AttributeTypeIdentifier> attributeNamesToAITMap = new HashMap<String, AttributeTypeIdentifier>();
          List<AttributeTypeIdentifier> translatedIdentifierList =
            new ArrayList<AttributeTypeIdentifier>();
          List<AttributeTypeIdentifier> sourceIdentifierList =
            new ArrayList<AttributeTypeIdentifier>();
          String[] attributes = d.getAttributes();
          if (attributes != null && attributes.length > 0) {
            // For each attribute name, the map records the translated identifier if one exists and
            // the source identifier otherwise. Example: {"name": translated name id, "number":
            // number id}.
            for (int i = 0; i < attributes.length; i++) {
              String attributeName = attributes[i];
              AttributeTypeIdentifier translatableAttributeIdentifier =
                getTranslatedTextAttrId(attributeName, typeIdentifier);
              if (null != translatableAttributeIdentifier) {
                translatedIdentifierList.add(translatableAttributeIdentifier);
              } else {
                AttributeTypeIdentifier attributeIdentifier =
                  (AttributeTypeIdentifier)identifierFactory.get(attributeName,
                                                                 typeIdentifier);
                sourceIdentifierList.add(attributeIdentifier);
                translatableAttributeIdentifier = attributeIdentifier;
              }
              attributeNamesToAITMap.put(attributeName,
                                         translatableAttributeIdentifier);

            }

            // Source identifiers are appended only when some translated identifier exists, so that
            // all values come from one prepare call. With none, the list stays empty and the plain
            // initialize branch runs.
            if (!translatedIdentifierList.isEmpty()) {
              translatedIdentifierList.addAll(sourceIdentifierList);
            }

          }
          if (!translatedIdentifierList.isEmpty()) {
            AttributeTypeIdentifier[] identifiers =
              translatedIdentifierList.toArray(new AttributeTypeIdentifier[translatedIdentifierList.size()]);
            TypeInstanceIdentifier typeInstanceIdentifier =
              TypedUtility.getTypeInstanceIdentifier(obj);

            java.util.Locale locale = SessionHelper.getLocale();
            // Loads the values of every listed identifier into one type instance for a display
            // operation in the session locale.
            TypeInstance typeInstance =
              TypedUtility.prepare(typeInstanceIdentifier, identifiers,
                                   new DisplayOperationIdentifier(), locale,
                                   true, true);

            Map<String, Object> tValues = new HashMap<String, Object>();
            for (int i = 0; i < attributes.length; i++) {
              String attributeName = attributes[i];
              AttributeTypeIdentifier translatableIdentifier =
                attributeNamesToAITMap.get(attributeName);
              if (translatableIdentifier == null) {
                translatableIdentifier =
                  (AttributeTypeIdentifier)identifierFactory.get(attributeName,
                                                                 typeIdentifier);
              }
              // Values are stored under the source attribute name, so the delegate finds
              // translated text under the original name, e.g. tValues {"name": translated value,
              // "number": plain value}.
              Object value = typeInstance.get(translatableIdentifier);
              tValues.put(attributeName, value);
            }
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("list :: "+translatedIdentifierList);
              LOGGER.debug("Delegate :: "+d);
              LOGGER.debug("tValues :: "+tValues);
            }
            ((DisplayIdentificationStandardDelegate) d).initialize(obj,
                                                                   tValues,
                                                                   Boolean.valueOf(displayIdentifier));
          } else {
            ((DisplayIdentificationStandardDelegate) d).initialize(obj,
                                                                   Boolean.valueOf(displayIdentifier));
          }

        }
        // Both the cache case and the freshly initialized case read the identity here. A
        // non-standard delegate leaves displayIdentity null, which sends it to the fallback.
        displayIdentity = d.getDisplayIdentity();
      }
    }

  } catch (Exception e) {
    LOGGER.error("Exception while calculating translated identity ", e);
  }
    // Reached when the translated path was not taken, threw, or did not give a result; builds a
    // normal delegate using the caller's init flag.
    if (null == displayIdentity) {
      DisplayIdentificationDelegate id =
        getDisplayIdentityDelegate(obj, init, displayIdentifier);
      displayIdentity = id.getDisplayIdentity();
    }
    return displayIdentity;
}

  /**
   * Always attempts the translated path (translate true) and initializes the fallback delegate.
   */
  public static DisplayIdentity getDisplayIdentity(Object obj,
                                                   boolean displayIdentifier) {
    if (VERBOSE)
      System.out.println("IdentityFactory: getDisplayIdentity ");
    return _getDisplayIdentity(obj, true, displayIdentifier,
                               true);
  }
  public static DisplayIdentity getDisplayIdentity(Object obj,
                                                   boolean displayIdentifier,
                                                   boolean translate) {
    if (VERBOSE)
      System.out.println("IdentityFactory: getDisplayIdentity ");
    return _getDisplayIdentity(obj, true, displayIdentifier, translate);
  }


  /**
   * Translated value calculation is turned off in the method context while the delegate builds the
   * type, and the previous setting is restored afterwards. Later calls in the same context then use
   * that setting again.
   */
  public static LocalizableMessage getDisplayType(Object obj) {
    if (VERBOSE)
      System.out.println("IdentityFactory: getDisplayType ");
    DisplayIdentity displayIdentity = null;
    // hadFlag is also false off the server or when no method context is active;
    // setCalculateTranslatedValue and removeCalculateTranslatedValue do nothing under those same
    // conditions. Example: a previous TRUE is put back as TRUE, and an absent key is removed
    // again.
    boolean hadFlag = RemoteMethodServer.ServerFlag && MethodContext.getActiveCount() >= 1 &&
      MethodContext.getContext().containsKey(TRANSLATED_VALUE_CALCULATION);
    Object previous = hadFlag ? MethodContext.getContext().get(TRANSLATED_VALUE_CALCULATION) : null;
    IdentityFactory.setCalculateTranslatedValue(false);
    try {
    DisplayIdentificationDelegate dispDel =
      getDisplayIdentityDelegate(obj, true, false);
    displayIdentity = dispDel.getDisplayIdentity();
    LocalizableMessage msg = displayIdentity.getDisplayType();
    return msg;
    } finally {
      if (hadFlag) {
        MethodContext.getContext().put(TRANSLATED_VALUE_CALCULATION, previous);
      } else {
        IdentityFactory.removeCalculateTranslatedValue();
      }
    }
  }

  /**
   * Goes through getDisplayIdentity, so translated values can apply. The two-argument overload
   * instead reads the identifier from a directly initialized delegate without translation.
   */
  public static LocalizableMessage getDisplayIdentifier(Object obj) {
    if (VERBOSE)
      System.out.println("IdentityFactory: getDisplayIdentifier ");
    return getDisplayIdentity(obj).getDisplayIdentifier();
  }

  public static LocalizableMessage getDisplayIdentifier(Object obj,
                                                        boolean displayIdentifier) {
    if (VERBOSE)
      System.out.println("IdentityFactory: getDisplayIdentifier ");
    DisplayIdentificationDelegate dispDel =
      getDisplayIdentityDelegate(obj, true, displayIdentifier);
    return dispDel.getDisplayIdentifier();
  }


  /**
   * Passes displayIdentifier false; the overload catches WTException itself and returns null in
   * that case.
   */
  public static DisplayIdentity[] getDisplayIdentities(WTCollection coll) throws WTException {
    return getDisplayIdentities(coll, false);
  }

   /**
    * The result array has coll.size() slots, filled in the order persistableIterator gives. The
    * false branch uses the one-argument form, which behaves like passing false. An empty
    * collection gives a zero-length array; a WTException is printed and null is returned.
    */
   public static DisplayIdentity[] getDisplayIdentities(WTCollection coll, boolean displayIdentifier) {
    if (VERBOSE)
      System.out.println("IdentityFactory: getDisplayIdentities ");
    try {

      DisplayIdentity[] names = new DisplayIdentity[coll.size()];

      java.util.Iterator iterator = coll.persistableIterator();
      if (displayIdentifier) {
        int i = 0;
        while (iterator.hasNext()) {
          names[i] = getDisplayIdentity(iterator.next(), displayIdentifier);
          i++;
        }
      } else {
        int i = 0;
        while (iterator.hasNext()) {
          names[i] = getDisplayIdentity(iterator.next());
          i++;
        }

      }

      return names;
    }
    catch (WTException wte) {
      wte.printStackTrace();
    }
    return null;
   }


  /**
   * Unlike the identity and identifier variants, a WTException here reaches the caller. Each
   * element saves and restores the translation flag on its own through getDisplayType.
   */
  public static LocalizableMessage[] getDisplayTypes(WTCollection coll) throws WTException {
    if (VERBOSE)
      System.out.println("IdentityFactory: getDisplayTypes ");
    LocalizableMessage[] types = new LocalizableMessage[coll.size()];

    java.util.Iterator iterator = coll.persistableIterator();
    int i = 0;
    while (iterator.hasNext()) {
      types[i] = getDisplayType(iterator.next());
      i++;
    }
    return types;
  }

  public static LocalizableMessage[] getDisplayIdentifiers(WTCollection coll) throws WTException {
    if (VERBOSE)
      System.out.println("IdentityFactory: getDisplayTypes ");
    // Uses the non-displayIdentifier form for each element.
    return getDisplayIdentifiers(coll, false);
  }

    /**
     * In the true branch each identifier is read directly from the delegate; in the false branch
     * the one-argument getDisplayIdentifier goes through the full display identity. A WTException
     * is printed and null is returned.
     */
    public static LocalizableMessage[] getDisplayIdentifiers(WTCollection coll, boolean displayIdentifier) {
    try {
      LocalizableMessage[] identifiers = new LocalizableMessage[coll.size()];
      java.util.Iterator iterator = coll.persistableIterator();
      if (displayIdentifier) {
        int i = 0;
        while (iterator.hasNext()) {
          identifiers[i] = getDisplayIdentifier(iterator.next(), displayIdentifier);
          i++;
        }
      } else {
        int i = 0;
        while (iterator.hasNext()) {
          identifiers[i] = getDisplayIdentifier(iterator.next());
          i++;
        }

      }
      return identifiers;
    }
    catch (WTException wte) {
      wte.printStackTrace();
    }
    return null;
  }


  public ApplicationContext getApplicationContext() {
    return applicationContext;
  }


  /**
   * Accepts any value; getApplicationContextServices later casts it to ApplicationContextServices.
   */
  public void setApplicationContext(ApplicationContext applicationContext) throws
      WTPropertyVetoException {
    this.applicationContext = applicationContext;
  }

  /**
   * Reader for the current format: reads the single context object and returns true.
   */
  private boolean readVersion_5727352146206780103L(ObjectInput input, long ver, boolean onlyOne)
      throws IOException, ClassNotFoundException {
    boolean success = true;
        applicationContext = (ApplicationContext)input.readObject();
        return success;
  }

  /**
   * On the first call this creates the shared instance with the default application context
   * services; every later call returns that same instance.
   */
  private static IdentityFactory getIdentityIssuer() {
    if (factory == null) {
      IdentityFactory newFactory = new IdentityFactory();
      newFactory.applicationContext =
          ApplicationContextFactory.getDefaultApplicationContextServices();
      factory = newFactory;
    }

    return factory;
  }

  private static DisplayIdentificationDelegate getDisplayIdentityDelegate(Object obj) {
    return getDisplayIdentityDelegate(obj, true, false);
  }

  /**
   * The access check comes first, so a caller without READ access gets a
   * SecuredIdentificationDelegate whatever is configured. Otherwise the delegate is looked up by
   * SERVICE_NAME for obj. With init true, standard delegates are initialized with
   * displayIdentifier and other delegates with obj alone.
   */
  public static DisplayIdentificationDelegate getDisplayIdentityDelegate(Object obj, boolean init, boolean displayIdentifier) {
    if (VERBOSE)
      System.out.println("IdentifyFactory: getDisplayIdentityDelegate");
    if (factory == null)
      factory = getIdentityIssuer();
    DisplayIdentificationDelegate delegate = null;
    if (hasAccess(obj)) {
      try {
        delegate = (DisplayIdentificationDelegate) factory.getApplicationContextServices().
            getService(factory, obj, IdentityFactory.SERVICE_NAME,
                       IdentityFactory.SERVICE_SELECTOR);
      }
      catch (UnableToCreateServiceException unableToCreateServiceException) {
        // Falls back to DisplayIdentificationObjectDelegate only when both hold: instantiation
        // failed and the failing implementation name equals the service name. Any other lookup
        // failure is rethrown unchecked, since this method declares no checked exceptions.
        if (unableToCreateServiceException.getNestedThrowable() instanceof InstantiationException &&
            unableToCreateServiceException.getServiceImplementationName().equals(IdentityFactory.SERVICE_NAME)) {
          if (VERBOSE)
            System.out.println("IdentifyFactory: No delegate configured for " +
                               IdentityFactory.SERVICE_SELECTOR +
                               " and object class " + obj.getClass().getName() + " using DisplayIdentificationObjectDelegate.");
          delegate = new DisplayIdentificationObjectDelegate();
        } else {
          throw unableToCreateServiceException;
        }
      }
    }
    else {
      delegate = new SecuredIdentificationDelegate();
    }
    // With init false the caller must initialize the delegate itself, as _getDisplayIdentity and
    // isTranslatableObject2 rely on.
    if (init) {
      if (delegate instanceof DisplayIdentificationStandardDelegate) {
      ( (DisplayIdentificationStandardDelegate) delegate).
          initialize(obj, Boolean.valueOf(displayIdentifier));
      } else {
        delegate.initialize(obj);
      }
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug( "getDisplayIdentityDelegate - object ::" + obj + "\t delegate :: " +delegate);
    }
    return delegate;
  }

  /**
   * Stores the value only on a server with an active method context; elsewhere it does nothing.
   */
  public static void setCalculateTranslatedValue(boolean value) {
    if (RemoteMethodServer.ServerFlag && MethodContext.getActiveCount() >= 1) {
      MethodContext.getContext().put(TRANSLATED_VALUE_CALCULATION, value);
    }
  }

  /**
   * On a server with translation enabled the default is true, and only an explicit Boolean.FALSE
   * in the context turns it off: an absent key gives true, TRUE gives true, FALSE gives false. Off
   * the server or with translation disabled it returns false.
   */
  public static boolean getCalculateTranslatedValue() {
    if (RemoteMethodServer.ServerFlag && TranslatableHelper.isEnabled()) {
      boolean value = true;
      if (MethodContext.getActiveCount() >= 1 &&
          MethodContext.getContext().containsKey(TRANSLATED_VALUE_CALCULATION) &&
          Boolean.FALSE.equals(MethodContext.getContext().get(TRANSLATED_VALUE_CALCULATION))) {
        value = false;
      }
      return value;
    } else {
      return false;
    }
  }

  /**
   * Removing the key brings back the default true from getCalculateTranslatedValue.
   */
  public static void removeCalculateTranslatedValue() {
    if (RemoteMethodServer.ServerFlag && MethodContext.getActiveCount() >= 1) {
      MethodContext.getContext().remove(TRANSLATED_VALUE_CALCULATION);
    }
  }

  /**
   * Objects that are not access-controlled, or not persistent, count as readable. Otherwise READ
   * permission is checked. Authentication, unknown-user and access-control failures give false, so
   * the caller gets the secured delegate; any other WTException is wrapped in WTRuntimeException.
   */
  private static boolean hasAccess(Object obj) {
    if (! (obj instanceof AccessControlled)) {
      return true;
    }
    if (!PersistenceHelper.isPersistent(obj)) {
      return true;
    }
    try {
      return AccessControlHelper.manager.hasAccess(obj,
          AccessPermission.READ);
    }
    catch (AuthenticationException authenticationException) {
      return false;
    }
    catch (UserNotFoundException userNotFoundException) {
      return false;
    }
    catch (AccessControlException accessControlException) {
      return false;
    }
    catch (WTException wtException) {
      throw new WTRuntimeException(wtException);
    }
  }

  /**
   * Works with the default services set by getIdentityIssuer; any other context type would fail
   * this cast.
   */
  private ApplicationContextServices getApplicationContextServices() {
    return (ApplicationContextServices) applicationContext;
  }

  /**
   * A missing preference counts as on. When it is on, the result is the icon image tag, a space
   * and the display identifier; for a cabinet, the identifier is that of its container. When it is
   * off, the result is the display identity's text. Any exception, including a failed Persistable
   * cast, is printed and null is returned.
   */
  public static String getDisplayIdentityUsesTypePref( Object obj) {
    try {
       WorkInProgressState workingCopy = null;
       OneOffVersionIdentifier oneOffVersionID = null;
       // Stays null and is passed through unchanged to the icon tag call.
       java.util.Locale locale = null;
       WTContainerRef contextRef = null;

       Boolean showIcon = (Boolean) PreferenceHelper.service.getValue("Display_Type_Icon", "WINDCHILL");
       if (showIcon == null)
             showIcon =true;
       if (showIcon) {
           if(OneOffVersioned.class.isAssignableFrom(obj.getClass()))
             oneOffVersionID = ((OneOffVersioned)obj).getOneOffVersionIdentifier();

         if( obj instanceof Workable )
                workingCopy = WorkInProgressHelper.getState((Workable)obj);

         if( WTContained.class.isAssignableFrom(obj.getClass()))
                contextRef =  ((WTContained)obj).getContainerReference();

         // The reference is passed to the icon tag helper and, for objects other than cabinets,
         // supplies the class used to find the icon URL.
         ReferenceFactory rf = new ReferenceFactory();
         WTReference reference = rf.getReference((Persistable)obj);
         String iconURLString = null;

         // A cabinet's icon is looked up from the object itself, and any other object's from its
         // class. On failure the trace is printed and the URL stays null, but the tag is still
         // built.
         try {
               if (obj instanceof Cabinet)
                iconURLString = getIconURL((WTObject)obj);
               else
                 iconURLString = getIconURL(reference.getReferencedClass());
          } catch (WTException wte) {
             wte.printStackTrace();
         }
        //get image tag
         String objectIconImageTag = (String)ReflectionHelper.dynamicInvoke("com.ptc.core.foundation.persistable.server.impl.ObjectIconHelper", "getObjectIconImgTag", new Class[]{WTReference.class, WTContainerRef.class, WorkInProgressState.class, Object.class,String.class, WTContainerRef.class, java.util.Locale.class}, new Object[]{reference, null, workingCopy, oneOffVersionID,iconURLString, contextRef, locale});

         // Computed only after the icon tag, and joined to it with a single space.
         String typeName = null;
        if (obj instanceof Cabinet) {
            typeName = IdentityFactory.getDisplayIdentifier(((Cabinet)obj).getContainer()).toString();
          }else
         typeName = IdentityFactory.getDisplayIdentifier(obj).toString();

        return objectIconImageTag + " " + typeName;

      } else
          return IdentityFactory.getDisplayIdentity(obj).toString();

    } catch ( Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * A missing preference counts as on. When it is on and the object is Persistable, only the icon
   * image tag is returned, with no type text. Otherwise the display type is localized with a null
   * locale. Exceptions are printed and null is returned.
   */
  public static String getDisplayTypeUsesPref( Object obj) {
    try {
      Boolean showIcon = (Boolean) PreferenceHelper.service.getValue("Display_Type_Icon", "WINDCHILL");
      if (showIcon == null) showIcon =true;
      if (showIcon && obj instanceof Persistable) {
        ReferenceFactory rf = new ReferenceFactory();
        WTReference reference = rf.getReference((Persistable)obj);
        String iconURLString = null;
        try {
               // The icon URL comes from the object the reference resolves to, cast to WTObject;
               // on failure the trace is printed and the URL stays null.
               iconURLString = getIconURL((WTObject)reference.getObject());
        }catch (WTException wte) {
             wte.printStackTrace();
        }
        // Only the reference and the icon URL are passed; all other arguments are null.
        String objectIcon = (String)ReflectionHelper.dynamicInvoke("com.ptc.core.foundation.persistable.server.impl.ObjectIconHelper", "getObjectIconImgTag", new Class[]{WTReference.class, WTContainerRef.class, WorkInProgressState.class, Object.class, String.class, WTContainerRef.class, java.util.Locale.class}, new Object[]{reference, null, null, null, iconURLString, null, null});

        return objectIcon;
      } else
          return IdentityFactory.getDisplayType(obj).getLocalizedMessage(null);

    } catch ( Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  /**
   * Uses the class to choose the icon delegate, for callers that have no instance to hand.
   */
  private static String getIconURL( Class objectClass) throws WTException {
    String imageURLString = null;
    imageURLString = getIconURLHelper(objectClass);
    return imageURLString;
  }

  /**
   * Uses the instance to choose the icon delegate, so the object's own state can affect the icon.
   */
  private static String getIconURL( WTObject object) throws WTException {
    String imageURLString = null;
    imageURLString = getIconURLHelper(object);
    return imageURLString;
  }

 /**
  * An argument that is neither a WTObject nor a Class leaves the delegate null, and that null is
  * passed to getIconResource. A WTException is rethrown unchanged and any other exception is
  * wrapped in a WTException.
  */
 private static String getIconURLHelper( Object object) throws WTException {
    String imageURLString = null;

    try  {
      IconDelegateFactory iconDelegateFactory = IconDelegateFactory.getInstance();
      IconDelegate delegate = null;
      if (object instanceof WTObject)
          delegate = iconDelegateFactory.getIconDelegate((WTObject)object);
      else if (object instanceof Class)
          delegate = iconDelegateFactory.getIconDelegate((Class)object);
      imageURLString = IconDelegateFactory.getIconResource(delegate);
    } catch (Exception e) {
      if (e instanceof WTException)
        throw (WTException) e;
      else
        throw new WTException(e);
    }
    return imageURLString;
    }
}
