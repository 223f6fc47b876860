package wt.fc;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.DefinitionIdentifier;
import com.ptc.core.meta.common.Identifier;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptor;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptorFactory;
import com.ptc.core.meta.type.common.TypeInstance;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.content.ContentItem;
import wt.content.DataFormatReference;
import wt.content.FormatContentHolder;
import wt.folder.SubFolder;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.projmgmt.admin.Project2;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionHelper;
import wt.type.ClientTypedUtility;
import wt.type.Typed;
import wt.util.IconSelector;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class IconDelegate implements Externalizable {
  /**
   * Resource file name.
   */
  private final static String RESOURCE = "wt.fc.fcResource";

  /**
   * Class name for messaging.
   */
  private final static String CLASSNAME = IconDelegate.class.getName();

  /**
   * The factory which made this IconDelegate
   */
  private IconDelegateFactory factory;

  /**
   * The object whose icon we're delegating
   */
  private WTObject object;

  /**
   * Target class of the object whose icon we're delegating. Set from the TypeInstance by
   * {@link #setTypeInstanceObject(TypeInstance)} when not already set.
   */
  private Class targetClass;

  /**
   * The TypeInstance for the object, used when the object itself is not inflated.
   * <p>
   * Access should be handled via {@link #getTypeInstanceObject} and
   * {@link #setTypeInstanceObject(TypeInstance)}.
   */
  private TypeInstance typeInstanceObj;

  /**
   * Shared-from action types.
   */
  public static enum SharedFromAction {
    display_shared_from_glyph,
    no_shared_from_glyph,
    compute_shared_from_glyph
  }

  /**
   * Shared-to action types.
   */
  public static enum SharedToAction {
    display_shared_to_glyph,
    no_shared_to_glyph,
    compute_shared_to_glyph
  }

  /**
   * String value for display shared-from glyph action.
   */
  public static final String DISPLAY_SHARED_FROM_GLYPH = SharedFromAction.display_shared_from_glyph.toString();

  /**
   * String value for no display shared-from glyph action.
   */
  public static final String NO_SHARED_FROM_GLYPH = SharedFromAction.no_shared_from_glyph.toString();

  /**
   * String value for compute shared-from glyph action.
   */
  public static final String COMPUTE_SHARED_FROM_GLYPH = SharedFromAction.compute_shared_from_glyph.toString();

  /**
   * String value for display shared-to glyph action.
   */
  public static final String DISPLAY_SHARED_TO_GLYPH = SharedToAction.display_shared_to_glyph.toString();

  /**
   * String value for no display shared-to glyph action.
   */
  public static final String NO_SHARED_TO_GLYPH = SharedToAction.no_shared_to_glyph.toString();

  /**
   * String value for compute shared-to glyph action.
   */
  public static final String COMPUTE_SHARED_TO_GLYPH = SharedToAction.compute_shared_to_glyph.toString();

  /**
   * String value for shared-to display.
   */
  public static final String SHARED_TO = "shared_to";

  /**
   * String value for shared-from display.
   */
  public static final String SHARED_FROM = "shared_from";

  /**
   * Shared-from display glyph action.
   */
  private transient SharedFromAction sharedFromGlyph = SharedFromAction.no_shared_from_glyph;

  /**
   * Shared-to display glyph action.
   */
  private transient SharedToAction sharedToGlyph = SharedToAction.no_shared_to_glyph;

  /**
   * Container reference used for shared computation.
   */
  private transient WTContainerRef contextContainerRef;
  /**
   * Serialization version; externalization uses {@link #EXTERNALIZATION_VERSION_UID} instead.
   */
  static final long serialVersionUID = 1;

  /**
   * This <code>Externalizable</code>'s evolution version UID, written at the start of the stream.
   * @see #readVersion
   */
  public static final long EXTERNALIZATION_VERSION_UID = -2915488210975858222L;

  /**
   * This <code>Externalizable</code>'s original evolution version UID, still accepted when reading.
   * @see #readVersion
   */
  protected static final long OLD_FORMAT_VERSION_UID = -7348681135437923611L;

  /**
   * Whether ProjectLink is installed; shared glyphs are only shown if it is.
   */
  private static boolean projectLinkInstalled = InstalledProperties.isInstalled("Windchill.ProjectLink");

  /**
   * Logger
   */
  private static Logger log = LogR.getLogger(CLASSNAME);

  /**
   * Cache for class descriptors. Keyed by type (full class, interface, or TypeInstance definition
   * identifier).
   *
   * @see #lookupDescriptor(DefinitionIdentifier)
   */
  private static Map<DefinitionIdentifier, DefinitionDescriptor> descriptorCache = new ConcurrentHashMap<DefinitionIdentifier, DefinitionDescriptor>();
  /**
   * Logical identifier factory; null if the service lookup failed, in which case every identifier
   * field below is left null too.
   */
  protected static final IdentifierFactory IDENTIFIER_FACTORY;
  private static final DefinitionDescriptorFactory DESCRIPTOR_FACTORY;
  private static Set<AttributeTypeIdentifier> ATTRIBUTES;
  private static AttributeTypeIdentifier[] FORMAT_NAME_ATIS;
  protected static AttributeTypeIdentifier CONTAINER_REFERENCE_ATI;

  static {
    DefinitionDescriptorFactory df = null;
    try {
      df = (DefinitionDescriptorFactory) DefaultServiceProvider.getService(DefinitionDescriptorFactory.class, "default");
    } catch (Exception ex) {
      log.error("Unable to look up descriptor factory", ex);
    }
    DESCRIPTOR_FACTORY = df;

    IdentifierFactory idf = null;
    try {
      idf = (IdentifierFactory) DefaultServiceProvider.getService(IdentifierFactory.class, "logical");
    } catch (Exception ex) {
      log.error("Unable to look up identifier factory", ex);
    }
    IDENTIFIER_FACTORY = idf;

    // if we can't get the factory, then these attributes are not
    // available
    if (IDENTIFIER_FACTORY == null) {
      FORMAT_NAME_ATIS = null;
      CONTAINER_REFERENCE_ATI = null;
      ATTRIBUTES = null;
      WTCONTAINED_TID = null;
    } else {
      // Order matters: getFormatName(TypeInstance) checks ContentItem's format.name before
      // FormatContentHolder's and stops at the first non-null value.
      FORMAT_NAME_ATIS = new AttributeTypeIdentifier[] {
          (AttributeTypeIdentifier) getIdentifier("format.name", "wt.content.ContentItem"),
          (AttributeTypeIdentifier) getIdentifier("format.name", "wt.content.FormatContentHolder") };

      CONTAINER_REFERENCE_ATI = (AttributeTypeIdentifier) getIdentifier("containerReference",
          "wt.inf.container.WTContained");

      // Base attribute set copied by getAttributes(); it holds both format-name identifiers and
      // the container reference.
      Set set = new HashSet();
      set.add(FORMAT_NAME_ATIS[0]);
      set.add(FORMAT_NAME_ATIS[1]);
      set.add(CONTAINER_REFERENCE_ATI);
      ATTRIBUTES = Collections.unmodifiableSet(set);
      // Used by inflateRequired(); it is assigned here even though its declaration is at the end
      // of the class.
      WTCONTAINED_TID = (TypeIdentifier) getIdentifier("wt.inf.container.WTContained", null);
    }
  }

  ///// Methods \\\\\

  /**
   * W r i t e E x t e r n a l
   *
   * @param output - An ObjectOutput stream.
   * @exception java.io.IOException - I/O error occurred.
   **/
  public void writeExternal(final ObjectOutput output) throws IOException {
    // Field order is the stream format: the version UID first, then factory, object, targetClass
    // and typeInstanceObj. Both readers expect exactly this order, so any change needs a new
    // version UID.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeObject(factory);
    output.writeObject(object);
    output.writeObject(targetClass);
    output.writeObject(typeInstanceObj);
  }

  /**
   * R e a d E x t e r n a l
   *
   * @param input - An ObjectInput stream.
   * @exception java.io.IOException - I/O error occurred.
   * @exception java.lang.ClassNotFoundException - Unable to cast to appropriate
   *            <code>Externalizable</code> type.
   **/
  public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException {
    final long uid = input.readLong();
    readVersion(this, input, uid, false, false);
  }

  /**
   * Reads the fields for the given version UID, accepting the current and the old format.
   */
  protected boolean readVersion(IconDelegate that, final ObjectInput input, final long uid,
      final boolean externalizeOnly, final boolean sync) throws IOException, ClassNotFoundException {

    // The current and the old format hold the same four fields in the same order; only the UID
    // differs.
    if (uid == EXTERNALIZATION_VERSION_UID) {
      return readVersion_2915488210975858222L(input, uid, sync);
    }

    final boolean readOK = readOldVersion(input, uid, externalizeOnly, sync);

    // Only objects read through PDS input ask for a rewrite, so an object stored in the old format
    // is saved again in the current one.
    if (input instanceof PDSObjectInput) {
      // if there's an upgrade from an evolved object serialized in an old
      // format to the current one, rewrite it to get the latest format
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }

    return readOK;
  }

  /**
   * Reads the old format; any other UID is rejected.
   */
  private boolean readOldVersion(final ObjectInput input, final long uid, final boolean externalizeOnly,
      final boolean noUpgradeRqr) throws IOException, ClassNotFoundException {

    final boolean readOK;

    // Any UID other than the old or the current one ends in InvalidClassException, so readOK is
    // only ever true when this method returns.
    if (uid == OLD_FORMAT_VERSION_UID) {
      this.factory = (IconDelegateFactory) input.readObject();
      this.object = (WTObject) input.readObject();
      this.targetClass = (Class) input.readObject();
      this.typeInstanceObj = (TypeInstance) input.readObject();

      readOK = true;
    } else {
      final StringBuffer msg = new StringBuffer();
      msg.append("Local class not compatible: ");
      msg.append("stream classdesc externalizationVersionUID=");
      msg.append(uid);
      msg.append(" local class externalizationVersionUID=");
      msg.append(EXTERNALIZATION_VERSION_UID);

      final InvalidClassException ice = new InvalidClassException(CLASSNAME, msg.toString());
      throw ice;
    }

    return readOK;
  }

  /**
   * <p>
   * Gets value of the property <code>factory</code>.
   * </p>
   *
   * @return IconDelegateFactory
   */
  public IconDelegateFactory getFactory() {
    return this.factory;
  }

  /**
   * <p>
   * Sets value of the property <code>factory</code>.
   * </p>
   *
   * @param _factory IconDelegateFactory
   */
  public void setFactory(IconDelegateFactory _factory) throws WTPropertyVetoException {
    // A null factory is vetoed and the field is left unchanged.
    factoryValidate(_factory); // Validate the value first
    this.factory = _factory;
  }

  /**
   * <p>
   * Validates value of the property <code>factory</code>.
   * </p>
   *
   * @param _factory IconDelegateFactory
   */
  private void factoryValidate(IconDelegateFactory _factory) throws WTPropertyVetoException {
    if (_factory == null) {
      Object[] arguments = { new PropertyDisplayName(CLASSNAME, "factory") };
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, arguments,
          new PropertyChangeEvent(this, "factory", this.factory, _factory));
    }
  }

  /**
   * <p>
   * Gets value of the property <code>object</code>.
   * </p>
   *
   * @return WTObject
   */
  public WTObject getObject() {
    return getObject(true);
  }

  /**
   * <p>
   * Sets value of the property <code>object</code>.
   * </p>
   *
   * @param _object WTObject
   */
  public void setObject(WTObject _object) throws WTPropertyVetoException {
    this.object = _object;
  }

  /**
   * <p>
   * Gets value of the property <code>targetClass</code>.
   * </p>
   *
   * @return Class
   */
  public Class getTargetClass() {
    return this.targetClass;
  }

  /**
   * <p>
   * Sets value of the property <code>targetClass</code>.
   * </p>
   *
   * @param _targetClass Class
   */
  public void setTargetClass(Class _targetClass) throws WTPropertyVetoException {
    this.targetClass = _targetClass;
  }

  /**
   * Returns an icon selector that corresponds to a standard icon for this object. This handles
   * display and possible resolution of the shared glyphs, calling
   * {@link #getIconPath()} to actually get the icon identifier to use.
   *
   * @return The standard icon selector for the object
   */
  public IconSelector getStandardIconSelector() throws WTException, IllegalAccessException, InvocationTargetException {

    IconSelector iconSelector = null;

    if (log.isTraceEnabled()) {
      log.trace("Object: " + getDisplayIdentity(getObject(false)));
      log.trace("sharedToGlyph: " + sharedToGlyph);
      log.trace("sharedFromGlyph: " + sharedFromGlyph);
      log.trace("contextContainer: " + getDisplayIdentity(getContextContainer()));
    }

    String iconLocation = getIconPath();
    iconSelector = new IconSelector(iconLocation);
    // isShareable() must pass first, because the glyph checks call validateShare(), which throws
    // when targetClass is not WTContained or the context container is unset.
    if (isShareable()) {
      // At most one adornment is added; shared-to wins over shared-from.
      if (displaySharedToGlyph()) {
        iconSelector.addAdornment(SHARED_TO);
      } else if (displaySharedFromGlyph()) {
        iconSelector.addAdornment(SHARED_FROM);
      }
    }

    if (log.isTraceEnabled()) {
      log.trace("Got icon selector with image: " + iconSelector.getIconKey());
      log.trace("Glyphs: " + iconSelector.getAdornments());
    }

    return iconSelector;
  }

  /**
   * Same as {@link #getStandardIconSelector()}.
   *
   * @return the open icon selector for the object
   */
  public IconSelector getOpenIconSelector() throws WTException, IllegalAccessException, InvocationTargetException {
    return getStandardIconSelector();
  }

  /**
   * Allows the delegate to resolve a selector against the specific delegate being used. The
   * default implementation returns this object.
   *
   * @return this delegate
   */
  public IconDelegate resolveSelector(IconSelector iconSelector) throws WTException, IllegalAccessException, InvocationTargetException {
    return this;
  }

  /**
   * Returns the TypeInstance to which this IconDelegate is related. Null if the icon is being
   * handled using legacy handlers. Subclasses that know they are dealing only with TypeInstances
   * may override this method.
   *
   * @return the TypeInstance representing this icon (may not be inflated object)
   */
  public TypeInstance getTypeInstanceObject() {
    return typeInstanceObj;
  }

  /**
   * Sets the TypeInstance associated with this IconDelegate. Subclasses that know they are dealing
   * only with TypeInstances may override this method, but must call their super class first.
   * If the {@link #targetClass} is not yet set, it is derived from the type instance identifier
   * using {@link IconDelegateFactory#getReferencedClass(TypeInstanceIdentifier)}.
   *
   * @param typeInstance the TypeInstance object to be decoded
   */
  public void setTypeInstanceObject(TypeInstance typeInstance) {
    this.typeInstanceObj = typeInstance;
    try {
      // An existing targetClass is kept; it is only derived from the identifier when it is still
      // null. A failed lookup is logged and the type instance stays set.
      if (typeInstance != null && null == getTargetClass()) {
        Class referencedClass = IconDelegateFactory.getReferencedClass((TypeInstanceIdentifier) typeInstance.getIdentifier());
        setTargetClass(referencedClass);
      }
    } catch (Exception ex) {
      log.error("Unable to look up target class for TypeInstance: " + typeInstance, ex);
    }

  }

	/**
	 * Returns a URL pointing to an icon for a given TypeInstance. Can be implemented by delegate subclasses if they want
	 * to handle loading of icons from other locations (e.g. a manifest entry, content item, etc).
	 *
	 * @return the URL location for the icon, or null for default
	 */
  public String getTypeInstanceIconLocation() {
    return null;
  }

  /**
   * Returns the tooltip string for an object, using the current session locale. This default
   * implementation returns the format name if there is one, otherwise the localized type display
   * name of the object or of the target class if no object. Subclasses should override this method
   * to set the proper tooltip.
   *
   * @return the tooltip for this object
   */
  public String getToolTip() throws WTException {
    return getToolTip(SessionHelper.getLocale());
  }

  /**
   * Same as {@link #getToolTip()} for the given locale.
   */
  public String getToolTip(Locale locale) throws WTException {

    String tooltip = null;

    // A format name takes priority over every type display name. The last fallback passes
    // getTargetClass() to the introspector even when it may be null.
    String formatName = getFormatName();
    if (formatName != null) {
      tooltip = formatName;
    } else {

      // get from WTObject first
      tooltip = getTooltip(getObject(false), locale);

      // then try TypeInstance
      if (tooltip == null) {
        tooltip = getTooltip(getTypeInstanceObject());
      }

      // finally fall back to class type display name
      if (tooltip == null) {

        tooltip = WTIntrospector.getClassInfo(getTargetClass()).getDisplayName(locale);
        if (tooltip == null) {
          // An empty string, never null, is returned when no display name is found.
          tooltip = "";
        }
      }
    }
    return tooltip;
  }

  /**
   * Returns the tooltip from the TypeInstance (using {@link DefinitionDescriptor#getDisplay()}).
   *
   * @return the tooltip string or null if one is not available
   */
  public String getTooltip(TypeInstance tinstance) {
    String tooltip = null;
    if (tinstance != null) {
      // get definition identifier
      DefinitionIdentifier did = tinstance.getIdentifier().getDefinitionIdentifier();
      // A descriptor carried by the instance is used first; only a missing one goes to the shared
      // cache or factory.
      DefinitionDescriptor desc = tinstance.getDescriptor(did);
      if (desc == null) {
        desc = lookupDescriptor(did);
      }
      // get tooltip from definition if we have one
      if (desc != null) {
        tooltip = desc.getDisplay();
      }
    }
    return tooltip;
  }

  /**
   * R e a d V e r s i o n _ 2 9 1 5 4 8 8 2 1 0 9 7 5 8 5 8 2 2 L
   *
   * @param input - An ObjectInput stream.
   * @exception java.io.IOException - I/O error occurred.
   * @exception java.lang.ClassNotFoundException - Unable to cast to appropriate
   *            <code>Externalizable</code> type.
   **/
  private boolean readVersion_2915488210975858222L(final ObjectInput input, final long uid, final boolean changeOnly)
      throws IOException, ClassNotFoundException {
    this.factory = (IconDelegateFactory) input.readObject();
    this.object = (WTObject) input.readObject();
    this.targetClass = (Class) input.readObject();
    this.typeInstanceObj = (TypeInstance) input.readObject();
    return true;
  }

  /**
   * Returns the set of attributes that are required for building delegates. Subclasses must
   * override the {@link #initAttributes(Set)} method to add any additional attributes.
   *
   * @return a set of AttributeTypeIdentifier objects for the required attributes.
   */
  public final Set<AttributeTypeIdentifier> getAttributes() {
    // A fresh copy per call, so subclasses adding entries in initAttributes() never change the
    // shared unmodifiable set. This throws if the identifier factory was unavailable, because
    // ATTRIBUTES is then null.
    Set set = new HashSet(ATTRIBUTES);
    initAttributes(set);
    return set;
  }

  /**
   * Called by {@link #getAttributes()} to allow subclasses to add their own attributes. Default
   * implementation does nothing.
   *
   * @param attributes the set of attributes (may be added to)
   */
  protected void initAttributes(Set<AttributeTypeIdentifier> attributes) {
    // no default implementation
  }

  /**
   * Sets the shared-from action, shared-to action, and contextContainer for this icon.
   *
   * @param sharedFromAction - The shared-from action.
   * @param sharedToAction - The shared-to action.
   * @param contextContainer - The context container.
   */
  public void setShareGlyphDisplay(String sharedFromAction, String sharedToAction, WTContainer contextContainer) {
    try {
      // An unknown or null action string is logged and ignored, so the previous glyph action is
      // kept.
      sharedFromGlyph = SharedFromAction.valueOf(sharedFromAction);
    } catch (Exception ex) {
      log.debug("Unable to convert shared from action, ignoring: " + sharedFromAction, ex);
    }
    try {
      sharedToGlyph = SharedToAction.valueOf(sharedToAction);
    } catch (Exception ex) {
      log.debug("Unable to convert shared from action, ignoring: " + sharedToAction, ex);
    }

    if (contextContainer != null) {
      try {
        // Only a reference is stored; getContextContainer() resolves it again on each call.
        contextContainerRef = WTContainerRef.newWTContainerRef(contextContainer);
      } catch (WTException ex) {
        throw new WTRuntimeException(ex);
      }
    } else {
      contextContainerRef = null;
    }
  }

  /**
   * Returns the string value of the shared-from action.
   *
   * @return The string value of the shared-from action.
   */
  public String getSharedFromDisplay() {
    return sharedFromGlyph.toString();
  }

  /**
   * Returns the string value of the shared-to action.
   *
   * @return The string value of the shared-to action.
   */
  public String getSharedToDisplay() {
    return sharedToGlyph.toString();
  }

  /**
   * Returns the context container.
   *
   * @return The context container.
   */
  public WTContainer getContextContainer() {
    return (contextContainerRef == null) ? null : (WTContainer) contextContainerRef.getReferencedContainer();
  }

  /**
   * Returns the WTObject transient. If this is a TypeInstance based delegate and the function
   * parameter is set to true, the object will be inflated if necessary.
   *
   * @param inflate If true, inflate the object from the TypeInstance when it is not set
   * @return The WTObject
   */
  public WTObject getObject(boolean inflate) {

    WTObject wto = this.object;

    // Inflation happens at most once per delegate, because a successful inflate stores the object
    // and replaces targetClass with the concrete class.
    if (inflate && wto == null) {

      TypeInstance typeInstance = getTypeInstanceObject();
      if (typeInstance != null) {

        wto = getWTObject(typeInstance);
        if (wto != null) {
          try {
            setObject((WTObject) wto);
            setTargetClass(wto.getClass());
          } catch (WTPropertyVetoException ex) {
            throw new WTRuntimeException(ex, "Unable to set WTObject");
          }
        }
      }
    }
    return wto;
  }

  /**
   * Determine if this object is shareable.
   *
   * @return <b>true</b> if this object is shareable.
   */
  boolean isShareable() {
    // targetClass must be non-null here, or isAssignableFrom throws NullPointerException.
    return projectLinkInstalled && (contextContainerRef != null)
        && WTContained.class.isAssignableFrom(targetClass)
        && Project2.class.isAssignableFrom(contextContainerRef.getReferencedClass());
  }

  /**
   * Determines if the object is owned by a container that is different than the context container
   * and shared-from location is requested.
   *
   * @return <b>true</b> if the object is owned by a container that is different than the context
   *         container and shared-from location is requested.
   */
  boolean displaySharedFromGlyph() {
    boolean sharedFromGlyph = false;
    if (!this.sharedFromGlyph.equals(SharedFromAction.no_shared_from_glyph)) {
      WTContainerRef ownerContextContainerRef = getObjectContainerReference();
      if (ownerContextContainerRef != null) {
        validateShare();
        // The shared-from glyph is shown when the owner container differs from the context
        // container, for example a part owned by a library and viewed in a project.
        sharedFromGlyph = !contextContainerRef.equals(ownerContextContainerRef);
      }
    }

    return sharedFromGlyph;
  }

  /**
   * Determines if the object is owned by a container that is the same as the context container and
   * shared-to location is requested and the object is an existing share object.
   *
   * @return <b>true</b> if the object is owned by a container that is the same as the context
   *         container and shared-to location is requested and the object is an existing share
   *         object.
   */
  boolean displaySharedToGlyph() {
    // Shared-to applies only to SubFolder targets that are owned by the context container and have
    // object maps.
    if (!sharedToGlyph.equals(SharedToAction.no_shared_to_glyph)
        && SubFolder.class.isAssignableFrom(getTargetClass())) {
      WTContainerRef ownerContextContainerRef = getObjectContainerReference();
      if (ownerContextContainerRef != null) {
        validateShare();
        if (contextContainerRef.equals(ownerContextContainerRef)) {
          return isShared(getObjectForShared());
        }
      }
    }

    return false;
  }

  /**
   * Local convenience method that gets the object used for sharing.
   *
   * @return The object used for sharing.
   */
  Object getObjectForShared() {
    WTObject object = getObject(false);
    // Holds either a WTContained or an ObjectIdentifier (possibly null), which is what
    // isShared(Object) dispatches on.
    if (object != null && object instanceof WTContained) {
      return object;
    } else {
      // try from TypeInstance
      return getObjectIdentifier(getTypeInstanceObject());
    }
  }

  /**
   * Locally provides the object's ObjectIdentifier.
   *
   * @return The object's ObjectIdentifier.
   */
  ObjectIdentifier getObjectIdentifier() {
    WTObject object = getObject(false);
    if (object != null) {
      return (ObjectIdentifier) object.getPersistInfo().getObjectIdentifier();
    } else {
      // try from TypeInstance
      return getObjectIdentifier(getTypeInstanceObject());
    }
  }

  /**
   * Get oid from TypeInstance reference. Note that if TypeInstance is not from a
   * substitutable attribute this will return null.
   *
   * @param tinst the TypeInstance to check
   * @return the ObjectIdentifier of the reference or null if not from an object
   */
  ObjectIdentifier getObjectIdentifier(TypeInstance tinst) {
    if (tinst != null) {
      WTReference ref = IconDelegateFactory.getReference((TypeInstanceIdentifier) tinst.getIdentifier());
      if (ref != null) {
        QueryKey queryKey = ref.getKey();
        if (null != queryKey && queryKey instanceof ObjectIdentifier) {
          return (ObjectIdentifier) queryKey;
        }
      }
    }
    return null;
  }

  /**
   * Locally provides the container reference for the object.
   *
   * @return The containerReference for the object.
   */
  WTContainerRef getObjectContainerReference() {
    WTContainerRef containerReference = null;
    WTObject object = getObject(false);
    // Three sources are tried in turn: the loaded object; inflating the object when the type
    // instance lacks a container reference; and the container reference attribute read from the
    // type instance.
    if (object != null && object instanceof WTContained) {
      containerReference = ((WTContained) object).getContainerReference();
    } else if (inflateRequired()) {
      // inflate on the TypeInstance
      object = getObject(true);

      if (object != null && object instanceof WTContained) {
        containerReference = ((WTContained) object).getContainerReference();
      }
    } else {
      // try from TypeInstance
      TypeInstance tinst = getTypeInstanceObject();
      if (tinst != null) {
        TypeIdentifier tid = (TypeIdentifier) tinst.getIdentifier().getDefinitionIdentifier();
        // The attribute value is an identifier for the container, which is turned into a
        // WTContainerRef through the factory.
        TypeInstanceIdentifier ref = (TypeInstanceIdentifier) tinst.get(CONTAINER_REFERENCE_ATI);
        if (ref != null) {
          containerReference = (WTContainerRef) IconDelegateFactory.getReference(ref);
        }
      }
    }

    return containerReference;
  }

  /**
   * Is the object wrapped by this icon an instance of WTContained and is the context container not
   * null.
   */
  void validateShare() {
    if (!WTContained.class.isAssignableFrom(getTargetClass())) {
      throw new ClassCastException("Expected instance of WTContained... isShareable() should be called to check this");
    }
    if (contextContainerRef == null) {
      throw new NullPointerException("Expected non-null contextContainerRef... isShareable() should be called to check this");
    }
  }

  /**
   * Determines if a object is tied to more than one Windchill WTContainer by object maps. This
   * method accommodates either a WTContained instance or an object identifier from a
   * substitutable type.
   *
   * @param obj The object or object identifier to be tested.
   * @return <b>true</b> if the object has one or more object maps.
   */
  boolean isShared(Object obj) {
    if (obj instanceof WTContained) {
      return isShared((WTContained) obj);
    } else if (obj instanceof ObjectIdentifier) {
      return isShared((ObjectIdentifier) obj);
    }
    return false;
  }

  /**
   * Determines if a object is tied to more than one Windchill WTContainer by object maps.
   *
   * @param oid The object identifier to be tested - supports substitutable attributes.
   * @return <b>true</b> if the object has one or more object maps.
   */
  boolean isShared(ObjectIdentifier oid) {
    if (oid == null) {
      return false;
    }
    try {
      // Any object map at all counts as shared; a lookup failure counts as not shared.
      QueryResult queryResult = DataSharingHelper.service.getObjectMaps(oid, null, 0);
      if (queryResult != null && queryResult.size() > 0) {
        return true;
      }
    } catch (WTException wte) {
      log.debug("Unable to get object maps", wte);
    }
    return false;
  }

  /**
   * Determines if a object is tied to more than one Windchill WTContainer by object maps.
   *
   * @param contained The object to be tested.
   * @return <b>true</b> if the object has one or more object maps.
   */
  boolean isShared(WTContained contained) {
    if (contained == null) {
      return false;
    }
    try {
      QueryResult queryResult = DataSharingHelper.service.getObjectMaps(contained, null, 0);
      if (queryResult != null && queryResult.size() > 0) {
        return true;
      }
    } catch (WTException wte) {
      log.debug("Unable to get object maps", wte);
    }
    return false;
  }

  /**
   * Get the format name, looking first in the WTObject then in the TypeInstance.
   *
   * @return The format name.
   */
  String getFormatName() {
    String formatName = getFormatName(getObject(false));
    if (formatName == null) {
      formatName = getFormatName(getTypeInstanceObject());
    }
    return formatName;
  }

  /**
   * Get the format name from an object.
   *
   * @param object The object to be tested.
   * @return The format name.
   */
  String getFormatName(WTObject object) {
    String formatName = null;
    if (object != null) {
      DataFormatReference dfr = null;
      // Only ContentItem yields a format here. A FormatContentHolder gets null from this method
      // and relies on the TypeInstance attribute instead.
      if (object instanceof ContentItem) {
        ContentItem contentItem = (ContentItem) object;
        dfr = contentItem.getFormat();
      } else if (object instanceof FormatContentHolder) {
        // no format lookup for format content holders
      }
      formatName = (dfr == null) ? null : dfr.getFormatName();
    }
    return formatName;
  }

  /**
   * Local convenience method that gets the format name from a TypeInstance, checking the
   * attributes in {@link #FORMAT_NAME_ATIS} in order.
   *
   * @return The format name, or null if none is available.
   */
  String getFormatName(TypeInstance tinstance) {
    String formatName = null;
    if (tinstance != null) {
      AttributeTypeIdentifier[] ids = FORMAT_NAME_ATIS;
      // Throws NullPointerException if the identifier factory was unavailable, because
      // FORMAT_NAME_ATIS is then null.
      for (AttributeTypeIdentifier id : ids) {
        Object obj = tinstance.get(id);
        if (obj != null) {
          formatName = String.valueOf(obj);
          break;
        }
      }
    }
    return formatName;
  }

  /**
   * Gets icon path, trying the WTObject first, then the TypeInstance, then the class via the
   * introspector. If the object implements {@link Typed}, then the icon corresponding to the type
   * of the object is retrieved using {@link ClientTypedUtility}.
   *
   * @return the path to the icon
   * @throws WTException if neither the object nor the target class is set
   */
  String getIconPath() throws WTException {

    ClassInfo cinfo = null;

    // get object path
    WTObject object = getObject(false);
    String iconPath = getIconPath(object);

    // if null, try TypeInstance
    if (iconPath == null) {
      iconPath = getIconPath(getTypeInstanceObject());
    }

    // if still null, try introspector
    if (iconPath == null) {
      // The conceptual class name of the object is used in preference to targetClass; having
      // neither is an error.
      if (object != null) {
        cinfo = WTIntrospector.getClassInfo(object.getConceptualClassname());
      } else if (getTargetClass() != null) {
        cinfo = WTIntrospector.getClassInfo(getTargetClass());
      } else {
        throw new WTException(RESOURCE, "33", null);
      }

      iconPath = cinfo.getStandardIcon();
    }

    return iconPath;
  }

  /**
   * Gets icon path from an object that implements {@link Typed}.
   */
  String getIconPath(WTObject object) {
    if (object != null && object instanceof Typed) {
      try {
        // A lookup failure is logged and null is returned, so the caller falls back to the
        // TypeInstance and then to the introspector.
        return ClientTypedUtility.getLocalizedTypeIcon(object, SessionHelper.getLocale());
      } catch (Exception ex) {
        log.error("Unable to look up type-based icon for object: " + getDisplayIdentity(object), ex);
      }
    }
    return null;
  }

  /**
   * Gets the icon path from a TypeInstance, using the "icon" property of its type definition
   * descriptor, if one is available.
   *
   * @param tinstance the TypeInstance to check
   * @return the path for the icon, or null if not found
   */
  String getIconPath(TypeInstance tinstance) {

    String iconPath = null;
    if (tinstance != null) {

      DefinitionIdentifier did = tinstance.getIdentifier().getDefinitionIdentifier();
      DefinitionDescriptor descriptor = tinstance.getDescriptor(did);
      if (descriptor == null) {
        descriptor = lookupDescriptor(did);
      }
      if (descriptor != null) {
        iconPath = descriptor.getProperty("icon");
      }
    }
    return iconPath;
  }

  /**
   * Gets the tooltip from a WTObject, using the object's localized display type.
   *
   * @param object the object to check for tooltip
   * @param locale the locale to use
   * @return the localized display type of the object, or null if there is no object
   */
  String getTooltip(WTObject object, Locale locale) {
    String tooltip = null;
    if (object != null) {
      tooltip = object.getDisplayType().getLocalizedMessage(locale);
    }
    return tooltip;
  }

  /**
   * Looks up the DefinitionDescriptor for the type using the descriptor factory from the service
   * provider. Results are cached for later access.
   *
   * @param did the type identifier for the type instance set
   * @return the descriptor or null if lookup fails
   */
  protected DefinitionDescriptor lookupDescriptor(DefinitionIdentifier did) {
    // A failed lookup is not cached, since a ConcurrentHashMap does not accept null values.
    // Every failure is therefore retried on the next call. Two threads may both look
    // up the same type; the last put wins.
    DefinitionDescriptor desc = descriptorCache.get(did);
    if (desc == null) {
      try {
        log.debug("Looking up descriptor for type: " + did);
        desc = DESCRIPTOR_FACTORY.get(did);
      } catch (WTException ex) {
        log.error("Unable to look up descriptor for type: " + did, ex);
      }
      if (desc != null) {
        descriptorCache.put(did, desc);
      }
    }
    return desc;
  }

  Map<DefinitionIdentifier, DefinitionDescriptor> getDescriptorCache() {
    return descriptorCache;
  }

  /**
   * Returns a user-friendly identity object associated with an object being tested.
   *
   * @param object The object associated with the user-friendly identity object.
   * @return A user-friendly identity object of the object.
   */
  private static String getDisplayIdentity(Object object) {
    return (object == null) ? "null" : String.valueOf(IdentityFactory.getDisplayIdentity(object));
  }

  protected static <T extends Identifier> T getIdentifier(String key, String cls) {
    T identifier = null;
    try {
      // A null cls looks up a type identifier by name; otherwise it looks up an attribute within
      // the named class context. Any failure becomes IllegalArgumentException, which during static
      // init fails class loading.
      identifier = (T) (cls == null ? IDENTIFIER_FACTORY.get(key) : IDENTIFIER_FACTORY.get(key, cls));
    } catch (Exception ex) {
      throw new IllegalArgumentException("Unable to get attribute: " + key + " in context: " + cls, ex);
    }
    return identifier;
  }

  static WTObject getWTObject(TypeInstance typeInstance) {

    WTObject wto = null;

    // A null reference means the instance does not stand for a persisted object, so nothing is
    // inflated and null is returned.
    WTReference ref = IconDelegateFactory.getReference((TypeInstanceIdentifier) typeInstance.getIdentifier());
    if (ref != null) {

      // inflate this
      wto = (WTObject) ref.getObject();

      // Inflation loads the full object, so this warning flags every delegate that triggers it.
      log.warn("Inflated Persistable for TypeInstance. Update your icon delegate to be TypeInstance-aware. Object: "
          + getDisplayIdentity(wto));
    }
    return wto;

  }

  protected boolean inflateRequired() {

    boolean required = false;

    TypeInstance tinstance = getTypeInstanceObject();
    // NOTE: we know wt.inf.container.WTContained has a container
    // reference so we will check if we know the set has it
    if (tinstance != null
        && tinstance.getIdentifier().isInstanceOf(WTCONTAINED_TID)
        && tinstance.get(CONTAINER_REFERENCE_ATI) == null) {
      required = true;
    }

    return required;
  }

  /**
   * Returns true if inflate of the object is needed.
   *
   * @return true if inflate of the object is needed.
   * @see #inflateRequired()
   */
  public boolean isInflateRequired() {
    return inflateRequired();
  }

  private static TypeIdentifier WTCONTAINED_TID;

}
