package wt.identity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.util.LocaleIndependentMessage;
import wt.util.LocalizableMessage;
import wt.util.WTMessage;
import wt.util.WTProperties;

public abstract class DisplayIdentificationStandardDelegate
    implements DisplayIdentificationDelegate, Externalizable {

    private static final String RESOURCE = "wt.identity.identityResource";
    private static final String CLASSNAME = DisplayIdentificationStandardDelegate.class.getName();
    private String resourceBundle = identityResource.class.getName();
    private String messageKey = "1";
    private Object identifier;
    private Object type;
    private Object originalType;

    private Object _object;
    private DisplayIdentity _displayIdentity;

    /**
    * Externalization Versioning.
    */
    static final long serialVersionUID = 1;

    /**
     * Externalization Versioning.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -7092002570770807622L;

    /**
     * Previous serialVersionUID, supported for reading old format.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 7561777931259648046L;

    protected static final boolean VERBOSE;

    static {

        /**
         * Initializing class loading with VERBOSE flag set according
         * to the wt.properties value.
         * If no value found, VERBOSE default is false.
         */
        try {
            // Any failure reading the property stops the class from loading rather than falling
            // back to false.
            VERBOSE = WTProperties.getLocalProperties().getProperty(
                "wt.identity.verbose", false);
        } catch (Throwable t) {
            System.err.println(CLASSNAME
                    + ": Error reading wt.identity.verbose properties");
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    protected Boolean includeLabels = Boolean.FALSE;

    public DisplayIdentificationStandardDelegate() {
    }

    /** Caches **/
    private DisplayIdentity _getCachedIdentity( Object ref ){

        return IdentityCacheMaps.getInstance().getIdentity(ref);
    }
    private void _putCachedIdentity( Object ref, DisplayIdentity identity ) {

        IdentityCacheMaps.getInstance().putIdentity(ref, identity);
    }

    /**
     * Externalization System: write the object's state to the external
     * format Output Stream.
     * All other contents should be stored using writeExternal method.
     *
     * @param output the external stream Output destination.
     * @exception IOException  Any of the usual Input/Output related exceptions.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(identifier);
        output.writeObject(messageKey);
        output.writeObject(originalType);
        output.writeObject(resourceBundle);
        output.writeObject(type);
    }

    /**
     * Externalization System: restore the object's state from the external
     * format Input Stream.
     * All other contents should be restored by readExternal method, invoked in place.
     * @param input The external stream Input source.
     * @exception IOException Any of the usual Input/Output related exceptions.
     * @exception ClassNotFoundException Class of a serialized object cannot be
     * found.
     */
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        long VERSION_UID = input.readLong();
        readVersion(this, input, VERSION_UID, false, false);
    }

    /**
     * Externalization system: restore the object's state from the external
     * format Input Stream. All other contents should be restored by
     * the readExternal method, invoked in place.
     * @param thisObj the object which version will be read
     * @param input The external stream Input source.
     * @param readVersionUID the version of the source.
     * @param nested false top-level false when reading super-classes.
     * @param strict true if exception must be thrown when version differ
     *               from locale one.
     * @exception IOException Any of the usual Input/Output related exceptions.
     * @exception ClassNotFoundException Class of a serialized object cannot be
     *   found.
     */
    protected boolean readVersion(DisplayIdentificationStandardDelegate thisObj, ObjectInput input, long readVersionUID, boolean nested, boolean strict) throws IOException, ClassNotFoundException {

        Object _dummy = null;
        boolean done = true;

        if (readVersionUID == EXTERNALIZATION_VERSION_UID) {
            done = readVersion_7092002570770807622L(input, readVersionUID, strict);
        } else {
            done = readOldVersion(input, readVersionUID, nested, strict);
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return done;
    }

    private boolean readOldVersion(ObjectInput input, long readVersionUID, boolean nested, boolean strict) throws IOException, ClassNotFoundException {
        boolean done = true;

        // Older streams store the five fields in the same order as the current layout; any other
        // unknown version is rejected.
        if (readVersionUID == OLD_FORMAT_VERSION_UID) {
            identifier = input.readObject();
            messageKey = (String) input.readObject();
            originalType = input.readObject();
            resourceBundle = (String) input.readObject();
            type = input.readObject();
            return done;
        }
        throw new InvalidClassException(CLASSNAME,
                                        "Local class not compatible: stream classdesc externalizationVersionUID=" +
                                        readVersionUID +
                " local class externalizationVersionUID=" +
                EXTERNALIZATION_VERSION_UID);
    }

    /**
     * ResourceBundle Name used for translating the type.
     * The type should be string used as field number
     * for key in message bundles. Implementers may use the following naming convention:<BR>
     *  <ul> registered_java_class_name.class.getName()</ul>
     *  <ul> or the default Resource Bundle, wt.identity.identityResource <ul>
     *
     *<BR><BR>This method returns the ResourceBundle Name used for translating the type.
     *
     * @return String, the Resource bundle name
     */

    public String getResourceBundle() {
        return this.resourceBundle;
    }

    /**
     * The value for LocalizableMessage Key in Resource Bundle.
     *
     *<BR><BR>This method returns the value for LocalizableMessage Key
     * in Resource Bundle.
     *
     * @return String, the Resource bundle Key
     */
    public String getMessageKey() {
        return this.messageKey;
    }

    /**
     * Identifier can return any object that implicitly converts to a String.
     * Implementers may take advantage of LocalizableMessage, or provide their own
     * implementation of a default String ID.
     *
     *<BR><BR>This method returns the LocalizableMessage' Identifier.
     * This identifier string is used in getDisplayIdentifier().
     *
     * @return LocalizableMessage, the identifier
     */
    protected Object getIdentifier() {
        return this.identifier;
    }

    /**
     * To set the Identifier can any object that implicitly converts to a String.
     * Identifier can return any object that implicitly converts to a String.
     * Implementers may take advantage of LocalizableMessage, or provide their own
     * implementation of a default String ID.
     *
     * @param identifier the identifier
     * @see #getIdentifier
     */
    protected void setIdentifier(Object identifier) {
        this.identifier = identifier;
    }

    /**
     * The type can return any object that implicitly converts to a String. Implementers may take advantage of LocalizableMessage, or provide their own implementation of a default String Type.
     *
     * <BR><BR>This method returns the LocalizableMessage Type. This type string is used in getDisplayType().
     *
     * @return LocalizableMessage, the type
     */
    protected Object getType() {
        return this.type;
    }

    /**
     * Sets the type can return any object that implicitly converts to a String.
     * Implementers may take advantage of LocalizableMessage, or provide their own
     * implementation of a default String Type.
     *
     * @param type the type
     * @see #getType
     */
    protected void setType(Object type) {
        this.type = type;
    }

    /**
     * Returns the original type, defined as the data type. For example it is
     * "AttributeType". If originalType is null than original type is set to
     * the type, which is computed using the targeted attribute.
     * @return LocalizableMessage, the original type
     */
    protected Object getOriginalType() {
        // The original type defaults to the current type while none has been set.
        if (this.originalType == null) {
            return this.type;
        }
        return this.originalType;
    }

    /**
     * Sets the original type, defined as the data type. For example it is
     * "AttributeType". If originalType is null than original type is set to
     * the type, which is computed using the targeted attribute.
     * @param originalType - the original type
     */
    protected void setOriginalType(Object originalType) {
        this.originalType = originalType;
    }

    public void initialize(Object object) {

       // A cached identity for the object skips the type and identifier computation entirely.
       if(_initialize(object)) return;

        /**
         * @see initializeType
         */
        initializeType(object);

        /**
         * @see initializeIdentifier
         * Set using an object that readily converts into a String
         */
        initializeIdentifier(object);

        // Must be set before putInCache, which keys the cache by this object.
        _object = object;

        // This runs while _displayIdentity is still null, so it builds a new identity from type
        // and identifier instead of returning a cached one.
        DisplayIdentity id = getDisplayIdentity();
        putInCache(id);
        _displayIdentity = id;
    }

    void putInCache(DisplayIdentity id) {
        _putCachedIdentity(_object, id);
    }

    /** @return value in cache; null if not done yet **/
    DisplayIdentity getFromCache(){
        return _displayIdentity;
    }

    /**
     * Unlike _initialize, this also records the object when the cache has an entry.
     */
    public boolean intializeFromCache(Object object)
    {
        _displayIdentity = _getCachedIdentity(object);
        if(_displayIdentity != null) {
            _object = object;
            return true;
        }
        return false;
    }

    public boolean isInitializedFromCache()
    {
        return getFromCache()!=null;
    }

    /**
     * Initializes the delegate.
     * @param object the {@link Object object} to be represented by the
     *      delegate
     * @param labelsFlag if true, label text is added to identifier otherwise not
     */
    public void initialize(Object object, Boolean labelsFlag) {
        setIncludeLabels(labelsFlag);
        initialize(object);
    }

    /**
     * Setter for includeLabels
     */
    protected void setIncludeLabels(Boolean labelsFlag) {
        this.includeLabels = labelsFlag;
    }

    /**
     * Establish the identifier, equivalent to
     * DisplayIdentification.getDisplayIdentifier(), for this delegate's
     * object. The identifier is set by calling setIdentifier within the implementation of this method.
     * @param object the object to be used in the initialize.
     */
    protected abstract void initializeIdentifier(Object object);

    /**
     * Establish the type, equivalent to
     * DisplayIdentification.getDisplayType(), for this delegate's
     * object. The type is set by calling setType within the implementation of this method.
     * @param object the object to be used in the initialize.
     */
    protected abstract void initializeType(Object object);

    public LocalizableMessage getDisplayType() {

        if (VERBOSE) {
            System.out.println("SDID: getDiplayType");
        }

        // hit the cache first
        if( getFromCache() !=null ) {
           return getFromCache().getDisplayType();
        }	
		else {
			// Anything neither a message nor a string is wrapped in message key 2 with the raw
			// value as its parameter.
			if (type instanceof LocalizableMessage) {
				return (LocalizableMessage)type;
			}
			else if (type instanceof String)
			{
				return new LocaleIndependentMessage((String)type);	
			}
			else {
				Object[] invalidType = { type };
				return new WTMessage(identityResource.class.getName(), identityResource.VALUE, invalidType);
			}
		}
    }

    public LocalizableMessage getDisplayIdentifier() {

        if (VERBOSE) {
            System.out.println("SDID: getDiplayIdentifier");
        }

        // hit the cache first
        if( getFromCache() !=null ) {
            return getFromCache().getDisplayIdentifier();
        }
		else {
			if (identifier instanceof LocalizableMessage) {
				return (LocalizableMessage)identifier;
			}
			else if (identifier instanceof String)
			{
				return new LocaleIndependentMessage((String)identifier);
			}
			else {
				Object[] invalidID = { identifier };
				return new WTMessage(identityResource.class.getName(), identityResource.VALUE, invalidID);
			}
		}
    }

    public DisplayIdentity getDisplayIdentity() {

        if (VERBOSE) {
            System.out.println("SDID: getDisplayIdentity");
        }

        // hit the cache first
        if( getFromCache() !=null ) {
            return getFromCache();
        }else	
		    return new StandardDisplayIdentity(getResourceBundle(),getMessageKey(),getDisplayType(), getDisplayIdentifier());
    }

    private boolean readVersion_7092002570770807622L(ObjectInput input, long readVersionUID, boolean strict) throws IOException, ClassNotFoundException {
        identifier = input.readObject();
        messageKey = (String) input.readObject();
        originalType = input.readObject();
        resourceBundle = (String) input.readObject();
        type = input.readObject();
        return true;
    }

	/**
	* @return String[], empty as a default, this method can be overridden to return list of attributes 
	* for performance optimization.
	*/
	@Override
	public String[] getAttributes()
	{
		return new String[0];
	}
	
	private boolean _initialize(Object object)
	{
		_displayIdentity = _getCachedIdentity(object);
		if(getFromCache() != null) return true;
		return false;
	}

	public void initialize(Object object,  Map<String,Object> preFetchedAttributes, java.lang.Boolean includeLabels)
	{
		// Without prefetched attributes this behaves exactly like the two-argument initialize.
		if(preFetchedAttributes == null || preFetchedAttributes.isEmpty())
		{
			initialize(object, includeLabels);
			return;
		}

		if(_initialize(object)) return;

		setIncludeLabels(includeLabels);
		initializeType(object,preFetchedAttributes);
		initializeIdentifier(object, preFetchedAttributes);

		_object = object;

		DisplayIdentity id = getDisplayIdentity();
		putInCache(id);
		_displayIdentity = id;
	}

	/**
	 * The default ignores the prefetched values; subclasses may override to use them.
	 */
	protected void initializeType(Object object, Map<String,Object>preFetchedAttributes)
	{
		initializeType(object);
	}

	protected void initializeIdentifier(Object object,  Map<String,Object> preFetchedAttributes)
	{
		initializeIdentifier(object);
	}

    protected LocalizableMessage getIdentifierFromNameNumberValues(Object name, Object number, Object object) {

        LocalizableMessage returnLocalizedIdentifier = null;

        // Both values use key 37 with number before name; a single value uses key 2.
        if (name != null && number != null) {
            // use msg key 37 with identityResource resource file
            Object msgParams[] = { number, name };
            returnLocalizedIdentifier = new WTMessage(identityResource.class.getName(), identityResource.NUMBER_NAME_TYPE, msgParams);
        } else if (name == null && number != null) {
            // use msg key 2 with identityResource resource file
            Object msgParams[] = { number };
            returnLocalizedIdentifier = new WTMessage(identityResource.class.getName(), identityResource.VALUE, msgParams);
        } else if (name != null && number == null) {
            // use msg key 2 with identityResource resource file
            Object msgParams[] = { name };
            returnLocalizedIdentifier = new WTMessage(identityResource.class.getName(), identityResource.VALUE, msgParams);
        } else if (object != null) {
           // use object.toString as identifier
            String identifierString = object.toString();
            // if object.toString returns Class.getName String
            // use the null string "" instead
            // else use object.toString as identifier
            if (identifierString != null) {
                // A toString equal to the class name carries no identity, so the identifier falls
                // back to an empty string.
                if (!identifierString.equals(object.getClass().getName())) {
                    returnLocalizedIdentifier = new LocaleIndependentMessage( identifierString);
                }
            }
        }
        // if returnLocalizedIdentifier still null then create a null or empty string
        if (returnLocalizedIdentifier == null) {
            returnLocalizedIdentifier = new LocaleIndependentMessage("");
        }
        return returnLocalizedIdentifier;
    }
}
