package wt.adapter.attribute;

import java.beans.PropertyDescriptor;
import java.io.InvalidClassException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Properties;

import wt.enterprise.ObjectPropertyValue;
import wt.introspection.ClassInfo;
import wt.introspection.ReflectionHelper;
import wt.util.ThrowableUtils;
import wt.util.WTException;

/**
 * This class implements AttributeDelegate. The one thing it knows how to do is to get a value from a reflected object
 * property.
 */
public abstract class BasicAttributeDelegate implements AttributeDelegate, java.io.Externalizable {
    private static final String RESOURCE = "wt.adapter.attribute.attributeResource";
    private static final String CLASSNAME = BasicAttributeDelegate.class.getName();
    static final long serialVersionUID = 1;
    /**
     * This class writes only this version marker and no instance state.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * Same value as the subclass LocalizedMessageAttributeDelegate's current id. A subclass stream
     * marker read here is therefore accepted as this class's old format.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 4649003204927426025L;
    /**
     * One processor instance is shared by all delegates and their subclasses.
     */
    protected static ObjectPropertyValue adapterProcessor = new ObjectPropertyValue();

    public BasicAttributeDelegate() {
    }

    /**
     * Serialize this <code>BasicAttributeDelegate</code> instance.
     * 
     * @param output the stream to write the object to
     * @exception java.io.IOException Includes any I/O or serialization exception that may occur.
     */
    @Override
    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Deserialize an instance of <code>BasicAttributeDelegate</code> from the supplied stream.
     * 
     * @param input stream to read the instance from
     * @exception java.io.IOException Includes any I/O or serialization exception that may occur.
     * @exception java.lang.ClassNotFoundException Thrown when a class in the stream cannot be loaded
     */
    @Override
    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        long eVUID = input.readLong();
        readVersion(this, input, eVUID, false, false);
    }

    /**
     * Read the persistent form of <code>BasicAttributeDelegate</code> from the supplied stream.
     * 
     * @param that The receiver to read into.
     * @param input stream to read the instance from
     */
    protected boolean readVersion(BasicAttributeDelegate that, java.io.ObjectInput input, long eVUID, boolean saveForRewrite, boolean incrementing)
            throws java.io.IOException, ClassNotFoundException {

        boolean fullyDeserialized = true;

        // Simply check for a change in version id since BasicAttributeDelegate itself
        // does not implement 'Evolvable'.
        if (eVUID != EXTERNALIZATION_VERSION_UID) {
            fullyDeserialized = readOldVersion(input, eVUID, saveForRewrite, incrementing);

            if (input instanceof wt.pds.PDSObjectInput) {
                // Persisted blobs carrying an old id are flagged so they are rewritten with the
                // current id.
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

        return fullyDeserialized;
    }

    private boolean readOldVersion(java.io.ObjectInput input, long eVUID, boolean saveForRewrite, boolean incrementing)
            throws java.io.IOException, ClassNotFoundException {

        boolean fullyDeserialized = true;

        if (eVUID == OLD_FORMAT_VERSION_UID) {
            // The old format carries no further data.
        } else {
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc externalizationVersionUID=" + eVUID
                            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

        return fullyDeserialized;
    }

    protected PropertyDescriptor getPropertyDescriptor(Object object, String attributeName) throws WTException {
        // Only the first character is lowercased to match the introspected property name, so
        // "Name" looks up "name". The attribute name must be non-empty.
        String firstCharacter = attributeName.substring(0, 1).toLowerCase();
        String remainder = attributeName.substring(1);
        String capAttributeName = firstCharacter + remainder;
        ClassInfo clsi = wt.introspection.WTIntrospector.getClassInfo(object.getClass());
        return clsi.getPropertyDescriptor(capAttributeName);
    }

    protected Object invokeGetterMethod(Object object, PropertyDescriptor attributeDescriptor) throws WTException {
        Object value = null;

        try {
            if (attributeDescriptor.getReadMethod() == null) {
                // A property without a getter reads as an empty string, not null.
                value = ""; // if there's no reader set, then, set value to
                // empty string
            } else {
                value = attributeDescriptor.getReadMethod().invoke(object, null);
            }
        } catch (InvocationTargetException | IllegalArgumentException | IllegalAccessException e) {
            throw new WTException(ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e));
        }

        return value;
    }

    protected void invokeSetterMethod(Object object, PropertyDescriptor attributeDescriptor, Object value) throws WTException {
        try {
            Object setMethodParams[] = { value };
            attributeDescriptor.getWriteMethod().invoke(object, setMethodParams);
        } catch (InvocationTargetException | IllegalArgumentException | IllegalAccessException e) {
            throw new WTException(ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e));
        }
    }

    @Override
    public String getObjectAttributeValueString(Object targetObject, String serverTag, Locale locale, Properties displayProperties) throws WTException {
        System.out.println("USING DEFAULT GETOBJECTATTRIBUTEVALUESTRING() FOR");
        System.out.println("Object: " + targetObject + " attributeName: " + serverTag);
        // The caller's Properties object is changed by the entries put below, not a copy.
        if (displayProperties == null) {
            displayProperties = new Properties();
        }
        displayProperties.put("PLAIN_TEXT_ONLY", "true");
        // Version info is always rendered in qualified form by this default.
        if (serverTag.equals("versionInfo"))
            displayProperties.put("version_info", "qualified");
        // Location is rendered without a link, consistent with the plain-text-only setting above.
        if (serverTag.equals("location"))
            displayProperties.put("link", "false");
        return adapterProcessor.objectPropertyValueString(targetObject, serverTag, displayProperties, locale);
    }

    /**
     * In this class, writes are accepted and ignored.
     */
    @Override
    public void setObjectAttributeValueString(Object targetObject, String serverTag, String newValue, Locale locale, Properties adapterProperties)
            throws WTException {
    }

    /**
     * @return whether the FORMAT property asks for formatted values (true when absent)
     */
    public boolean isValueFormatted(Properties adapterProperties) {
        Boolean displayProperty;
        if (adapterProperties == null) {
            displayProperty = new Boolean(true);
        } else {
            // Uses Boolean string parsing. "TRUE" in any case gives true, while "yes" or "1" give
            // false. A missing FORMAT property counts as true.
            String propertyString = adapterProperties.getProperty("FORMAT", "true");
            displayProperty = new Boolean(propertyString);
        }
        return displayProperty.booleanValue();
    }

    /**
     * This method will access the value of a property through its read method, found by reflection.
     * 
     * @param object the source object from which to obtain the property value.
     * @param methodName name of the property whose value is to be obtained.
     * @returns Object object value of the indicated property.
     */
    public static Object getAttributeValue(Object object, String methodName) {
        Object returnValue = null;
        Class theClass = null;
        Method method = null;
        try {
            theClass = object.getClass();
            method = getReadMethod(theClass, methodName);
            returnValue = method.invoke(object, null);
        }

        catch (Exception e) {
            // Reflection failures are printed and the method returns null instead of throwing.
            Throwable unwrappedException = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
            unwrappedException.printStackTrace();
        }

        return returnValue;
    }

    /**
     * This is an internal method to derive the reader method from the property name.
     * 
     * @param theClass the class that contains the target method.
     * @param propertyName is the name of the desired property.
     */
    private static Method getReadMethod(Class theClass, String propertyName) throws Exception {
        return ReflectionHelper.getReadMethod(theClass, propertyName);
    }
}
