package wt.adapter.attribute;

import java.beans.PropertyDescriptor;
import java.io.InvalidClassException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import wt.enterprise.ObjectPropertyValue;
import wt.introspection.ClassInfo;
import wt.util.ThrowableUtils;
import wt.util.WTException;

/**
 * This class contains common method implementation for the services implementations. Those implementations don't know
 * which class and attribute they are dealing with.
 */

public class AttributeHelper implements java.io.Externalizable {
    /**
     * Message bundle for this package.
     */
    private static final String RESOURCE = "wt.adapter.attribute.attributeResource";
    private static final String CLASSNAME = AttributeHelper.class.getName();
    static final long serialVersionUID = 1;
    /**
     * The only data written for this class. It carries no instance state beyond this version
     * marker.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * The one earlier version marker still accepted on read.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 4407289248586337606L;
    /**
     * One instance is shared by every AttributeHelper through getPropertyValueHelper.
     */
    private static ObjectPropertyValue propertyValueHelper = new ObjectPropertyValue();

    /**
     * Empty constructor for inheriting classes.
     * 
     */
    public AttributeHelper() {

    }

    /**
     * Serialize this <code>AttributeHelper</code> instance.
     * 
     * @param output the stream to write the object to
     * @exception java.io.IOException Includes any I/O or serialization exception that may occur.
     */
    @Override
    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Deserialize an instance of <code>AttributeHelper</code> from the supplied stream.
     * 
     * @param input stream to read the instance from
     * @exception java.io.IOException Includes any I/O or serialization exception that may occur.
     * @exception java.lang.ClassNotFoundException Thrown when a class in the stream cannot be loaded
     */
    @Override
    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        long eVUID = input.readLong();
        // The version id is consumed here, before readVersion decides whether it is current or
        // old.
        readVersion(this, input, eVUID, false, false);
    }

    /**
     * Read the persistent form of <code>AttributeHelper</code> from the supplied stream.
     * 
     * @param that The receiver to read into.
     * @param input stream to read the instance from
     */
    protected boolean readVersion(AttributeHelper that, java.io.ObjectInput input, long eVUID, boolean saveForRewrite, boolean incrementing)
            throws java.io.IOException, ClassNotFoundException {

        boolean fullyDeserialized = true;

        // Simply check for a change in version id since AttributeHelper itself
        // does not implement 'Evolvable'.
        if (eVUID != EXTERNALIZATION_VERSION_UID) {
            // Any id other than the current one must be the old format, or readOldVersion throws
            // InvalidClassException.
            fullyDeserialized = readOldVersion(input, eVUID, saveForRewrite, incrementing);
            // When the object came from a persisted blob, a rewrite is requested so the stored
            // form is upgraded to the current version id.
            if (input instanceof wt.pds.PDSObjectInput) {
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }

        }
        return fullyDeserialized;
    }

    private boolean readOldVersion(java.io.ObjectInput input, long eVUID, boolean saveForRewrite, boolean incrementing)
            throws java.io.IOException, ClassNotFoundException {

        boolean fullyDeserialized = true;

        // Only OLD_FORMAT_VERSION_UID is accepted. Every other foreign id is rejected.
        if (eVUID == OLD_FORMAT_VERSION_UID) {
            // The old and new versions have the same format at this point.
        } else {
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc externalizationVersionUID=" + eVUID
                            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return fullyDeserialized;
    }

    /**
     * This method sets values into the given object. This is done without having to identify the classname. This method
     * was created in order to have a generic and quick method to do many attribute value assignments.
     * 
     * @param object the object that needs to be modified (e.g. Part, Document, etc.)
     * @param attributeValues a Hashtable containing the attributes and values as String that need to be set in the
     *            specified object
     * @returns the updated object
     * @throws WTException
     */
    public Object assignValues(Object object, Hashtable attributeValues, Locale locale) throws WTException {
        return assignValues(object, attributeValues, locale, null);
    }

    /**
     * This method sets values into the given object. This is done without having to identify the classname. This method
     * was created in order to have a generic and quick method to do many attribute value assignments.
     * 
     * @param object the object that needs to be modified (e.g. Part, Document, etc.)
     * @param attributeValues a <code>Hashtable</code> containing the attributes and values as String that need to be
     *            set in the specified object
     * @param locale the <code>Locale</code> to use for data formatting
     * @returns the updated object
     * @throws WTException
     */
    public Object assignValues(Object object, Hashtable attributeValues, Locale locale, Properties adapterProperties) throws WTException {
        // Each attribute gets its own delegate from the factory, chosen by the object and
        // attribute name. Different attributes of one object may be handled by different
        // delegates.
        AttributeDelegate ad = null;
        AttributeDelegateFactory adf = AttributeDelegateFactory.getInstance();

        // Hashtable enumeration order is unspecified, so delegates must not depend on the order
        // attributes are set. Values must be Strings or the cast fails.
        Enumeration e = attributeValues.keys();

        while (e.hasMoreElements()) {
            String attribute = (String) e.nextElement();
            String attributeValue = (String) attributeValues.get(attribute);
            ad = adf.getDelegate(object, attribute);
            ad.setObjectAttributeValueString(object, attribute, attributeValue, locale, adapterProperties);
        }

        // The same instance passed in is returned after being changed in place.
        return object;
    }

    /**
     * This method will create a Windchill object instance from the classname input. The new instance is created using
     * the newXXXXX() method.
     * 
     * @param className the name of the class used to create the object instance.
     * @param attributeValues a <code>Hashtable</code> containing the attributes and values as String that need to be
     *            set in the new object
     * @param locale the <code>Locale</code> to use for data formatting
     * @returns the new Windchill instance
     * @throws WTException
     */
    public Object createObject(String className, Hashtable attributeValues, Locale locale) throws WTException {
        return createObject(className, attributeValues, locale, null);
    }

    /**
     * This method will create a Windchill object instance from the classname input. The new instance is created using
     * the newXXXXX() method.
     * 
     * @param className the name of the class used to create the object instance.
     * @param attributeValues a <code>Hashtable</code> containing the attributes and values as String that need to be
     *            set in the new object
     * @param locale the <code>Locale</code> to use for data formatting
     * @returns the new Windchill instance
     * @throws WTException
     */
    public Object createObject(String className, Hashtable attributeValues, Locale locale, Properties adapterProperties) throws WTException {
        // The object is built with the no-argument factory first, then populated through
        // assignValues.
        Object object = createObject(className);

        return assignValues(object, attributeValues, locale, adapterProperties);
    }

    /**
     * This method will create a Windchill object instance from the classname input. The new instance is created using
     * the newXXXXX() method.
     * 
     * @param className the name of the class used to create the object instance.
     * @returns the new Windchill instance
     * @throws WTException
     */
    public Object createObject(String className) throws WTException {
        Object object = null;
        Class newClass = null;
        String methodName = null;
        Method method = null;

        try {
            newClass = Class.forName(className);
            if (className.equals(""))
                throw new wt.util.WTException("Invalid classname: ");
            String simpleClassName = getSimpleName(className);
            // Factory naming convention: for "wt.part.WTPart" the method looked up is "newWTPart".
            methodName = "new" + simpleClassName;
            method = newClass.getMethod(methodName, null);
            // A null target means the factory must be a public static method with no parameters.
            object = method.invoke(null, null);
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            // Reflection failures are unwrapped and rethrown as WTException. A missing class or
            // factory surfaces here.
            Throwable throwable = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
            throwable.printStackTrace();
            throw new wt.util.WTException(throwable);
        }

        return object;
    }

    /**
     * Returns the names of every introspected property of the class, in the order the introspector
     * reports them. Any failure, including an unknown class, becomes a WTException.
     */
    public String[] getAllAttributeNames(String className) throws WTException {
        Class aClass;
        String[] allAttributes = new String[0];
        try {
            aClass = Class.forName(className);
            ClassInfo clsi = wt.introspection.WTIntrospector.getClassInfo(aClass);
            PropertyDescriptor[] props = clsi.getPropertyDescriptors();
            allAttributes = new String[props.length];
            for (int i = 0; i < props.length; i++) {
                allAttributes[i] = props[i].getName();
            }
            return allAttributes;
        }

        catch (Exception e) {
            throw new WTException(e);
        }
    }

    public String getObjectPropertyValueString(Object object, String attributeName, Locale locale) throws WTException, wt.introspection.WTIntrospectionException {
        return getObjectPropertyValueString(object, attributeName, locale, null);
    }

    public String getObjectPropertyValueString(Object object, String attributeName, Locale locale, Properties displayProperties)
            throws WTException, wt.introspection.WTIntrospectionException {
        AttributeDelegateFactory adf = AttributeDelegateFactory.getInstance();
        AttributeDelegate ad = adf.getDelegate(object, attributeName);

        return ad.getObjectAttributeValueString(object, attributeName, locale, displayProperties);
    }

    /**
     * This method will strip the package name from the classname.
     * 
     * @param originalName the fully qualified class name.
     * @returns the name after the last '.', or null if there is none.
     */
    protected String getSimpleName(String originalName) {
        String truncatedName = null;

        char[] charClassName = originalName.toCharArray();
        // Scans from the end, so only the last dot counts. For example, "wt.part.WTPart" gives
        // "WTPart". Index 0 is never examined, so a name with no dot, or only a leading one,
        // yields null.
        for (int charPos = charClassName.length - 1; charPos > 0; charPos--) {
            if (charClassName[charPos] == '.') {
                truncatedName = originalName.substring(charPos + 1);
                break;
            }
        }

        return truncatedName;
    }

    protected ObjectPropertyValue getPropertyValueHelper() {
        return propertyValueHelper;
    }

    public String[] getLocalizedNames(String className, String[] attributes, Locale theLocale) throws WTException {
        ClassInfo clsi = wt.introspection.WTIntrospector.getClassInfo(className);
        String[] localNames = new String[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            PropertyDescriptor prop = clsi.getPropertyDescriptor(attributes[i]);
            // Display names come back in the same order as the requested attributes, one for one.
            localNames[i] = ClassInfo.getPropertyDisplayName(prop, theLocale);
        }
        return localNames;
    }

    public String getDefinedAs(PropertyDescriptor prop) {
        return (String) prop.getValue("DefinedAs");
    }

    public boolean isRequired(PropertyDescriptor prop) {
        return ((Boolean) prop.getValue("Required")).booleanValue();
    }

    public String getUpperLimit(PropertyDescriptor prop) {
        Object limitAsObject = prop.getValue("UpperLimit");
        if (limitAsObject == null) {
            // A missing upper limit is reported as "0" rather than null.
            return "0";
        }
        return limitAsObject.toString();
    }

    public String getLowerLimit(PropertyDescriptor prop) {
        Object limitAsObject = prop.getValue("LowerLimit");
        if (limitAsObject == null) {
            // A missing lower limit is reported as "0" rather than null.
            return "0";
        }
        return limitAsObject.toString();
    }

    /**
     * this method returns an attribute descriptor from a class info
     * 
     * @param classDescription string version of the java name of the class
     * @param attribute the attribute to return the descriptor for
     */
    public PropertyDescriptor getPropertyDescriptor(String classDescription, String attribute) throws WTException {
        ClassInfo clsi = wt.introspection.WTIntrospector.getClassInfo(classDescription);
        return clsi.getPropertyDescriptor(attribute);
    }
}
