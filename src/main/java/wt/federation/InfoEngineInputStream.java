/*
 * Turns attribute tables fetched from a federated Info*Engine service into Java objects, and then
 * serves as the PersistentRetrieveIfc those objects read their own fields from. A read stores the
 * remote table in remoteObject, picks a class from its ".GROUP" names through the service's
 * translation table, instantiates that class's federated subclass and fills it either through
 * readExternal(this) or by setting its public fields. Field lookups go through
 * nameTranslationTable, which maps local names to remote attribute names, templates or static
 * method calls, with referenceObject as the fallback source. The prefix field is shared state that
 * readObject extends for nested objects and restores afterward. Each readRemoteObject call
 * replaces remoteObject and nameTranslationTable, so the state of one read does not carry into the
 * next.
 */
package wt.federation;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.fc.Persistable;
import wt.pds.PersistentRetrieveIfc;
import wt.pom.DatastoreException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Typed getters build their key as prefix + name; numeric, boolean, char and string getters try
 * the remote mapping first and fall back to referenceObject, while stream, date, time, byte array,
 * LOB and object getters read only referenceObject.
 */
public class InfoEngineInputStream implements PersistentRetrieveIfc, Serializable {

    private static final String versionID = "$Header: $";
    private static final String RESOURCE = "wt.federation.federationResource";
    private long expirationTime;
    /**
     * Local-name-to-mapping table for the class being built, fetched from
     * translationTable.getClassTable on the first createObject(Class) after a read; nested objects
     * use the same table with keys under the extended prefix, such as "address.city".
     */
    private Hashtable nameTranslationTable;
    /**
     * Prepended to every attribute name before lookup; it starts empty, so a top-level field
     * "name" looks up the key "name".
     */
    private String prefix;
    /**
     * Attribute table of a reference object, built from the constructor's Persistable or lazily
     * from the first instance created; getters read it under the same prefixed key when no remote
     * value maps.
     */
    private Hashtable referenceObject;
    /**
     * Attributes of the current remote object: each value is read as a Vector of values, and the
     * ".GROUP" entry holds the group names used to choose a Java class.
     */
    private Hashtable remoteObject;
    private FederatedInfoEngineService service;
    private ServiceIdentifier serviceId;
    private InfoEngineTranslationTable translationTable;
    /**
     * Both flags are read once from the local WTProperties when the class loads and default to
     * false; VERBOSE logs URLs and class mapping, VERBOSE_CONTENT prints the whole fetched table.
     */
    private static boolean VERBOSE = false;
    private static boolean VERBOSE_CONTENT = false;

    static {
        // Any failure reading properties is rethrown as ExceptionInInitializerError, so the class
        // then cannot be loaded at all.
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();
            VERBOSE = localProperties.getProperty("wt.federation.verbose", false);
            VERBOSE_CONTENT = localProperties.getProperty("wt.federation.verbose.content", false);
        } catch (Throwable throwable) {
            System.err.println("Error initializing " + InfoEngineInputStream.class.getName());
            throwable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(throwable);
        }
    }

    /**
     * Without a reference object, referenceObject stays null until createObject builds one from
     * the first instance it makes.
     */
    public InfoEngineInputStream(FederatedInfoEngineService service)
            throws FederationServicesException {
        initialize(service, null);
    }

    /**
     * The attribute table of persistable becomes the fallback source for every getter of objects
     * read through this stream.
     */
    public InfoEngineInputStream(FederatedInfoEngineService service, Persistable persistable)
            throws FederationServicesException {
        initialize(service, persistable);
    }

    private void initialize(FederatedInfoEngineService service, Persistable persistable)
            throws FederationServicesException {
        // The service must be non-null: setServiceId and getTranslationTable both dereference it,
        // and the resulting exception is wrapped as FederationServicesException like any other
        // non-federation failure.
        try {
            this.service = service;
            setServiceId(service);
            expirationTime = -1L;
            prefix = "";
            // A null translation table is accepted here, but every later read then returns null,
            // since getJavaClass and createObject(Class) both stop on it.
            translationTable = service.getTranslationTable();
            if (persistable != null) {
                referenceObject = ObjectAttributeTable.createAttributeTable(persistable);
            } else {
                referenceObject = null;
            }
        } catch (Exception exception) {
            if (exception instanceof FederationServicesException) {
                throw (FederationServicesException) exception;
            } else {
                throw new FederationServicesException(exception);
            }
        }
    }

    /**
     * Nothing is opened by this stream, so close has nothing to release.
     */
    @Override
    public void close() {
    }

    /**
     * The identifier combines the service's runtime class name with its service name; createObject
     * stamps it on each Federated instance.
     */
    public void setServiceId(FederatedService federatedService)
            throws WTPropertyVetoException, FederationServicesException {
        try {
            serviceId = ServiceIdentifier.newServiceIdentifier(federatedService.getClass().getName(),
                    federatedService.getServiceName());
        } catch (Exception exception) {
            if (exception instanceof FederationServicesException) {
                throw (FederationServicesException) exception;
            } else {
                throw new FederationServicesException(exception);
            }
        }
    }

    public ServiceIdentifier getServiceId() {
        return serviceId;
    }

    public void setPrefix(String s) {
        prefix = s;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Fetches the first object for url and fails with a FederationServicesException if none comes
     * back; otherwise it builds the object, returning null rather than throwing when no Java class
     * or translation table applies.
     */
    public Object readRemoteObject(String url) throws FederationServicesException {
        try {
            remoteObject = readAttributes(url);
            if (remoteObject == null) {
                String message = new String("Info*Engine Service " + service.getServiceName()
                        + " unable to read remote object, URL = " + url);
                throw new FederationServicesException(message);
            }
            // Clearing the table forces createObject(Class) to fetch the table for the newly
            // chosen class instead of reusing the one from the previous read.
            nameTranslationTable = null;
            return createObject();
        } catch (Exception exception) {
            if (exception instanceof FederationServicesException) {
                throw (FederationServicesException) exception;
            } else {
                throw new FederationServicesException(exception);
            }
        }
    }

    /**
     * Works like the URL variant without a fetch; the given table is stored by reference and must
     * hold Vector values and a ".GROUP" Vector to produce an object.
     */
    public Object readRemoteObject(Hashtable hashtable) throws FederationServicesException {
        try {
            remoteObject = hashtable;
            nameTranslationTable = null;
            return createObject();
        } catch (Exception exception) {
            if (exception instanceof FederationServicesException) {
                throw (FederationServicesException) exception;
            } else {
                throw new FederationServicesException(exception);
            }
        }
    }

    /**
     * Only the first element of the retrieved Vector is used; any further objects returned for the
     * same url are ignored.
     */
    public Hashtable readAttributes(String url) throws FederationServicesException {
        try {
            Hashtable attributes;
            if (VERBOSE) {
                System.out.println("InfoEngineInputStream.readAttributes: URL=" + url);
            }
            // The fetch goes through the shared FederationHelper.service, not the service this
            // stream was constructed with.
            Vector objects = FederationHelper.service.retrieveInfoEngineObjects(url);
            // A null or empty result yields null, which readRemoteObject(String) turns into an
            // exception.
            if (objects == null || objects.size() < 1) {
                attributes = null;
            } else {
                if (VERBOSE_CONTENT) {
                    System.out.println(
                            "InfoEngineInputStream.readAttributes: object=" + (Hashtable) objects.elementAt(0));
                }
                attributes = (Hashtable) objects.elementAt(0);
            }
            return attributes;
        } catch (Exception exception) {
            if (exception instanceof FederationServicesException) {
                throw (FederationServicesException) exception;
            } else {
                throw new FederationServicesException(exception);
            }
        }
    }

    /**
     * Returns the table from the last read, or null before any read.
     */
    public Hashtable getAttributes() {
        return remoteObject;
    }

    private Object createObject() throws FederationServicesException {
        try {
            // A null class, from a missing ".GROUP" entry or no mapped group, makes the whole read
            // return null.
            Class javaClass = getJavaClass(remoteObject);
            Object result;
            if (javaClass == null) {
                result = null;
            } else {
                result = createObject(javaClass);
            }
            return result;
        } catch (Exception exception) {
            if (exception instanceof FederationServicesException) {
                throw (FederationServicesException) exception;
            } else {
                throw new FederationServicesException(exception);
            }
        }
    }

    private Object createObject(Class c) throws FederationServicesException {
        try {
            Object result;
            // Each null step below returns null rather than throwing, so callers must handle a
            // null object.
            if (translationTable == null) {
                result = null;
            } else {
                // Fetched only once per read; nested calls from readObject reuse the top-level
                // table even when c is a different class.
                if (nameTranslationTable == null) {
                    nameTranslationTable = translationTable.getClassTable(c);
                }
                if (nameTranslationTable == null) {
                    if (VERBOSE) {
                        System.out.println("InfoEngineInputStream.createObject: no attribute translations defined for "
                                + c);
                    }
                    result = null;
                } else {
                    // The object built is the federated subclass of c, not c itself; its field
                    // list and class drive all later steps.
                    Class federatedSubclass = FederationServerHelper.getFederatedSubclass(c);
                    Object instance = null;
                    try {
                        instance = federatedSubclass.newInstance();
                        // The lazily built reference comes from a fresh instance whose persist
                        // info was cleared, so fallback values are those of a newly constructed
                        // object; non-Persistable instances get an empty table, making every
                        // fallback null.
                        if (referenceObject == null) {
                            if (instance instanceof Persistable) {
                                ((Persistable) instance).setPersistInfo(null);
                                referenceObject = ObjectAttributeTable
                                        .createAttributeTable((Persistable) instance);
                            } else {
                                referenceObject = new Hashtable();
                            }
                        }
                    } catch (IllegalAccessException illegalaccessexception) {
                        // Instantiation failures are only printed; instance stays null and the
                        // method returns null instead of throwing.
                        System.out.println(
                                (new StringBuilder()).append("InfoEngineInputStream: IllegalAccessException - ")
                                        .append(federatedSubclass).toString());
                    } catch (InstantiationException instantiationexception) {
                        System.out.println(
                                (new StringBuilder()).append("InfoEngineInputStream: InstantiationException - ")
                                        .append(federatedSubclass).toString());
                    } catch (NoSuchMethodError nosuchmethoderror) {
                        System.out.println(
                                (new StringBuilder()).append("InfoEngineInputStream: NoSuchMethodError - ")
                                        .append(federatedSubclass).toString());
                    }
                    if (instance == null) {
                        result = null;
                    } else {
                        // readExternal receives this stream, so the instance pulls its fields back
                        // through the typed getters below using the current prefix.
                        if (instance instanceof ObjectMappable) {
                            ((ObjectMappable) instance).readExternal(this);
                        } else {
                            // Otherwise each public field is looked up under prefix + field name;
                            // a missing mapping or null value leaves the field at its constructed
                            // value.
                            Field fields[] = federatedSubclass.getFields();
                            for (int i = 0; i < fields.length; i++) {
                                Field field = fields[i];
                                String attributeName = (new StringBuilder()).append(prefix).append(field.getName())
                                        .toString();
                                Object attributeValue = getAttributeValue(attributeName);
                                if (attributeValue != null) {
                                    try {
                                        // A value of the wrong type for the field, or an
                                        // inaccessible field, is skipped silently, so one bad
                                        // attribute does not stop the others.
                                        field.set(instance, attributeValue);
                                    } catch (IllegalAccessException illegalaccessexception1) {
                                    } catch (IllegalArgumentException illegalargumentexception) {
                                    }
                                }
                            }

                        }
                        // Federated instances get their source id, service id and source URL and
                        // are linked to the service before preset() runs last, after all of them
                        // are set.
                        if (instance instanceof Federated) {
                            ((Federated) instance).setSourceObjectId(translationTable.generateObjectId(federatedSubclass,
                                    remoteObject, null));
                            if (serviceId != null) {
                                ((Federated) instance).setServiceId(serviceId);
                            }
                            if (service != null) {
                                // The service URL is handed to generateSourceURL as an extra
                                // parameter under the key "serviceURL".
                                Hashtable hashtable = new Hashtable();
                                hashtable.put("serviceURL", service.getServiceURL());
                                String sourceURL = translationTable.generateSourceURL(federatedSubclass, remoteObject,
                                        hashtable);
                                // A null URL leaves the instance's source URL as it was.
                                if (sourceURL != null) {
                                    ((Federated) instance).setSourceURL(sourceURL);
                                }
                                FederationServerHelper.initializeProxy((Federated) instance, service);
                            }
                            ((Federated) instance).preset();
                        }
                        result = instance;
                    }
                }
            }
            return result;
        } catch (Exception exception) {
            if (exception instanceof FederationServicesException) {
                throw (FederationServicesException) exception;
            } else {
                throw new FederationServicesException(exception);
            }
        }
    }

    /**
     * Walks the ".GROUP" names in order and returns the class of the first group the translation
     * table maps; for groups ["A", "B"] with only "B" mapped, the class for "B" is returned.
     */
    public Class getJavaClass(Hashtable hashtable) throws FederationServicesException {
        try {
            Class javaClass;
            if (translationTable == null) {
                javaClass = null;
            } else {
                // A ".GROUP" value that is not a Vector of Strings raises ClassCastException,
                // which is wrapped as FederationServicesException.
                Vector vector = (Vector) hashtable.get(".GROUP");
                if (vector == null) {
                    javaClass = null;
                } else {
                    Enumeration enumeration = vector.elements();
                    String group = null;
                    javaClass = null;
                    while (enumeration.hasMoreElements()) {
                        group = (String) enumeration.nextElement();
                        javaClass = translationTable.getClassForGroup(group);
                        if (javaClass != null) {
                            break;
                        }
                    }
                    // When no group maps, the message names only the last group tried, or null for
                    // an empty Vector.
                    if (VERBOSE) {
                        if (javaClass != null) {
                            System.out.println(
                                    (new StringBuilder()).append("InfoEngineInputStream.getJavaClass: group \"").append(group)
                                            .append("\" mapped to ").append(javaClass).toString());
                        } else {
                            System.out.println(
                                    (new StringBuilder()).append("InfoEngineInputStream.getJavaClass: no Java class defined for group ").append(group)
                                            .toString());
                        }
                    }
                }
            }
            return javaClass;
        } catch (Exception exception) {
            if (exception instanceof FederationServicesException) {
                throw (FederationServicesException) exception;
            } else {
                throw new FederationServicesException(exception);
            }
        }
    }

    // A mapping starting with '!' is either a quoted template with %{attribute} placeholders
    // or a static method call whose arguments are literals or remote attribute names.
    private Object getAttributeValue(String s) {
        // A name with no entry returns null, which makes the typed getters fall back to
        // referenceObject.
        String mapping = (String) nameTranslationTable.get(s);
        if (mapping == null)
            return null;
        // Anything not starting with '!', including a lone "!", is a plain remote attribute name.
        if (mapping.length() < 2 || mapping.charAt(0) != '!')
            return getForeignAttributeValue(mapping);
        mapping = mapping.substring(1).trim();
        int length = mapping.length();
        // Template example: `!"%{first} %{last}"` with first=["Ann"] and last=["Lee"] copies the
        // value of first, then the literal space, then the value of last, giving the String "Ann
        // Lee"; an absent attribute contributes nothing.
        if (mapping.charAt(0) == '"') {
            StringBuffer stringbuffer = new StringBuffer();
            String result;
            // The closing quote is optional; without it the template runs to the end of the
            // mapping.
            if (mapping.charAt(length - 1) == '"')
                length--;
            for (int pos = 1; pos < length; ) {
                int start = mapping.indexOf("%{", pos);
                if (start == -1) {
                    stringbuffer.append(mapping.substring(pos, length));
                    result = stringbuffer.toString();
                    return result;
                }
                if (start > pos)
                    stringbuffer.append(mapping.substring(pos, start));
                pos = start + 2;
                int end = mapping.indexOf('}', pos);
                // An unclosed "%{" is copied literally together with the rest of the template.
                if (end == -1) {
                    stringbuffer.append((new StringBuilder()).append("%{").append(mapping.substring(pos, length)).toString());
                    result = stringbuffer.toString();
                    return result;
                }
                // An empty "%{}" is kept as text: "%{" is written here and the "}" is copied with
                // the following literal run.
                if (end > pos) {
                    Object value = getForeignAttributeValue(mapping.substring(pos, end));
                    if (value != null)
                        stringbuffer.append(value);
                    pos = end + 1;
                } else {
                    stringbuffer.append("%{");
                }
            }

            result = stringbuffer.toString();
            return result;
        }
        // Call form, for example "!pkg.Util.join(name, 'x', 3)": name becomes the remote value of
        // attribute name, 'x' the String "x" and 3 an Integer, and pkg.Util.join is invoked
        // statically with them.
        String methodName;
        Vector args = new Vector();
        int end = mapping.length();
        int open = mapping.indexOf('(');
        Object argValues[];
        Class argTypes[];
        int count;
        // Without parentheses the method is called with no arguments; null arrays act as empty for
        // getMethod and invoke.
        if (open == -1) {
            methodName = mapping;
            argValues = null;
            argTypes = null;
        } else {
            methodName = mapping.substring(0, open).trim();
            open++;
            // The closing parenthesis is optional, so "m(a" parses like "m(a)".
            if (mapping.charAt(end - 1) == ')')
                end--;
            int k = open;
            while (k < end) {
                char c = mapping.charAt(k);
                if (Character.isWhitespace(c)) {
                    k++;
                    continue;
                }
                // Quoted literals end at the next matching quote, with no escapes; an unclosed
                // quote aborts parsing.
                if (c == '"' || c == '\'') {
                    k++;
                    int close = mapping.indexOf(c, k);
                    if (close == -1) {
                        // Every parse failure returns the raw mapping text, '!' included, instead
                        // of null, so the getter receives that text as the value.
                        return (String) nameTranslationTable.get(s);
                    }
                    args.addElement(mapping.substring(k, close));
                    k = close + 1;
                } else if (Character.isJavaIdentifierStart(c)) {
                    int j = k + 1;
                    do {
                        if (j >= end)
                            break;
                        char next = mapping.charAt(j);
                        if (!Character.isJavaIdentifierPart(next)) {
                            if (next != ',' && !Character.isWhitespace(next)) {
                                return (String) nameTranslationTable.get(s);
                            }
                            break;
                        }
                        j++;
                    } while (true);
                    // An identifier whose remote attribute is absent adds a null argument. The
                    // mapping then falls back to its raw text below.
                    args.addElement(getForeignAttributeValue(mapping.substring(k, j)));
                    k = j;
                } else if (Character.isDigit(c)) {
                    int j = k + 1;
                    do {
                        if (j >= end)
                            break;
                        char next = mapping.charAt(j);
                        if (!Character.isDigit(next)) {
                            if (next != ',' && !Character.isWhitespace(next)) {
                                return (String) nameTranslationTable.get(s);
                            }
                            break;
                        }
                        j++;
                    } while (true);
                    args.addElement(Integer.decode(mapping.substring(k, j)));
                    k = j;
                } else {
                    return (String) nameTranslationTable.get(s);
                }
                // Between arguments only whitespace may appear before the comma; a trailing comma
                // before the end is accepted.
                int next;
                for (next = k; next < end; next++) {
                    char separator = mapping.charAt(next);
                    if (separator == ',') {
                        next++;
                        break;
                    }
                    if (!Character.isWhitespace(separator)) {
                        return (String) nameTranslationTable.get(s);
                    }
                }
                k = next;
            }

            // Parameter types are the arguments' exact runtime classes, so the target must
            // declare, for example, Integer rather than int to be found.
            argTypes = new Class[count = args.size()];
            argValues = new Object[count];
            for (int j = 0; j < count; j++) {
                argValues[j] = args.elementAt(j);
                if (argValues[j] == null) {
                    return (String) nameTranslationTable.get(s);
                }
                argTypes[j] = argValues[j].getClass();
            }

        }
        // The text before the last dot is the class and the rest the method name, so "a.b.C.m"
        // calls the static method m of class a.b.C; a name without a dot returns the raw text.
        int dot = methodName.lastIndexOf('.');
        if (dot == -1) {
            return (String) nameTranslationTable.get(s);
        }
        Class targetClass;
        try {
            targetClass = Class.forName(methodName.substring(0, dot));
            Method method = targetClass.getMethod(methodName.substring(dot + 1), argTypes);
            // A null target works only for static methods, and the result is returned as is, not
            // converted to a String.
            Object result = method.invoke(null, argValues);
            return result;
        } catch (Exception exception) {
            // Any failure in lookup or invocation, including an exception thrown by the called
            // method, is printed and the raw mapping text returned.
            exception.printStackTrace();
        }
        return (String) nameTranslationTable.get(s);
    }

    /**
     * Looks the name up exactly, then in upper case, so "name" also finds "NAME"; a single value
     * is returned as is and an empty Vector gives null.
     */
    private Object getForeignAttributeValue(String s) {
        Vector vector;
        vector = (Vector) remoteObject.get(s);
        if (vector == null) {
            vector = (Vector) remoteObject.get(s.toUpperCase());
            if (vector == null)
                return null;
        }
        int size = vector.size();
        if (size == 1)
            return vector.firstElement();
        if (size < 1)
            return null;
        // several values: prefer the longest string
        int longest = -1;
        int longestIndex = -1;
        for (int index = 0; index < size; index++) {
            Object obj = vector.elementAt(index);
            if (obj instanceof String) {
                int length = ((String) obj).length();
                if (length > longest) {
                    longest = length;
                    longestIndex = index;
                }
            }
        }

        Object result;
        // Ties keep the first longest String, and a Vector with no Strings gives its first
        // element; for ["ab", "abcd", 7] the result is "abcd".
        if (longestIndex > -1)
            result = vector.elementAt(longestIndex);
        else
            result = vector.firstElement();
        return result;
    }

    @Override
    public InputStream getAsciiStream(String s) throws SQLException {
        // Stream getters never consult the remote object; they return whatever referenceObject
        // holds under the prefixed key, or null.
        return (InputStream) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    @Override
    public BigDecimal getBigDecimal(String s) throws SQLException {
        // Mapped values are expected to be Strings and are parsed here; when nothing maps, the
        // reference value is returned, which may be null.
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        BigDecimal bigdecimal;
        if (value != null)
            bigdecimal = new BigDecimal(value);
        else
            bigdecimal = (BigDecimal) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
        return bigdecimal;
    }

    @Override
    public InputStream getBinaryStream(String s) throws SQLException {
        return (InputStream) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    @Override
    public boolean getBoolean(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        boolean flag;
        if (value != null) {
            // Only "true" or "yes" in any case, or exactly "1", count as true; "Y" or "on" give
            // false, and with no remote or reference value the result is false.
            flag = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
        } else {
            Boolean boolean1 = (Boolean) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
            if (boolean1 != null)
                flag = boolean1.booleanValue();
            else
                flag = false;
        }
        return flag;
    }

    @Override
    public Boolean getBooleanObject(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        Boolean boolean1;
        if (value != null)
            boolean1 = new Boolean(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1"));
        else
            boolean1 = (Boolean) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
        return boolean1;
    }

    @Override
    public byte getByte(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        byte result;
        if (value != null) {
            // Byte.parseByte rejects out-of-range text such as "300" with NumberFormatException,
            // which propagates to the caller.
            result = Byte.parseByte(value);
        } else {
            Byte byte1 = (Byte) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
            if (byte1 != null)
                result = byte1.byteValue();
            else
                result = 0;
        }
        return result;
    }

    @Override
    public Byte getByteObject(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        Byte byte1;
        if (value != null)
            byte1 = new Byte(value);
        else
            byte1 = (Byte) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
        return byte1;
    }

    @Override
    public byte[] getBytes(String s) throws SQLException, DatastoreException {
        // Byte arrays come only from the reference table.
        return (byte[]) (byte[]) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    @Override
    public char getChar(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        char c;
        if (value != null) {
            // Only the first character of the mapped text is kept, so "abc" gives 'a'.
            c = value.charAt(0);
        } else {
            Character character1 = (Character) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
            if (character1 != null)
                c = character1.charValue();
            else
                c = '\0';
        }
        return c;
    }

    @Override
    public Character getCharObject(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        Character character1;
        if (value != null)
            character1 = new Character(value.charAt(0));
        else
            character1 = (Character) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
        return character1;
    }

    @Override
    public Date getDate(String s) throws SQLException {
        // Dates, like times and timestamps, come only from the reference table; remote strings are
        // never parsed into them.
        return (Date) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    @Override
    public double getDouble(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        double d;
        if (value != null) {
            // Parsing follows Double's string rules, so "1e3" gives 1000.0.
            d = (new Double(value)).doubleValue();
        } else {
            Double double1 = (Double) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
            if (double1 != null)
                d = double1.doubleValue();
            else
                d = 0.0;
        }
        return d;
    }

    @Override
    public Double getDoubleObject(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        Double double1;
        if (value != null)
            double1 = new Double(value);
        else
            double1 = (Double) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
        return double1;
    }

    @Override
    public float getFloat(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        float f;
        if (value != null) {
            f = (new Float(value)).floatValue();
        } else {
            Float float1 = (Float) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
            if (float1 != null)
                f = float1.floatValue();
            else
                f = 0.0F;
        }
        return f;
    }

    @Override
    public Float getFloatObject(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        Float float1;
        if (value != null)
            float1 = new Float(value);
        else
            float1 = (Float) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
        return float1;
    }

    @Override
    public Object getInlineObject(String s, String s1) throws SQLException, DatastoreException {
        // Only the first name takes part in the lookup.
        return referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    @Override
    public int getInt(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        int i;
        if (value != null) {
            // Integer.parseInt reads "010" as decimal 10, unlike numeric literals inside a '!'
            // call mapping.
            i = Integer.parseInt(value);
        } else {
            Integer integer1 = (Integer) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
            if (integer1 != null)
                i = integer1.intValue();
            else
                i = 0;
        }
        return i;
    }

    @Override
    public Integer getIntObject(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        Integer integer1;
        if (value != null)
            integer1 = new Integer(value);
        else
            integer1 = (Integer) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
        return integer1;
    }

    @Override
    public long getLong(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        long l;
        if (value != null) {
            // Text beyond the long range throws NumberFormatException to the caller.
            l = Long.parseLong(value);
        } else {
            Long long1 = (Long) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
            if (long1 != null)
                l = long1.longValue();
            else
                l = 0L;
        }
        return l;
    }

    @Override
    public Long getLongObject(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        Long long1;
        if (value != null)
            long1 = new Long(value);
        else
            long1 = (Long) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
        return long1;
    }

    @Override
    public Object getObject(String s) throws SQLException, DatastoreException {
        // Returns the reference value under the prefixed key without any remote lookup.
        return referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    @Override
    public Object getSmallObject(String s) throws SQLException, DatastoreException {
        return referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    @Override
    public short getShort(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        short result;
        if (value != null) {
            // Short.parseShort rejects text such as "40000" with NumberFormatException.
            result = Short.parseShort(value);
        } else {
            Short short1 = (Short) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
            if (short1 != null)
                result = short1.shortValue();
            else
                result = 0;
        }
        return result;
    }

    @Override
    public Short getShortObject(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        Short short1;
        if (value != null)
            short1 = new Short(value);
        else
            short1 = (Short) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
        return short1;
    }

    @Override
    public String getSQLXML(String s) throws SQLException {
        // Resolved exactly like getString.
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        if (value != null)
            return value;
        return (String) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    @Override
    public String getString(String s) throws SQLException {
        // A mapped empty string is returned as is; only an unmapped or null remote value falls
        // back to the reference table.
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        if (value != null)
            return value;
        return (String) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    @Override
    public String getStringLargeObject(String s) throws SQLException {
        String value = (String) getAttributeValue((new StringBuilder()).append(prefix).append(s).toString());
        if (value != null)
            return value;
        return (String) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    @Override
    public Time getTime(String s) throws SQLException {
        return (Time) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    @Override
    public Timestamp getTimestamp(String s) throws SQLException {
        return (Timestamp) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    @Override
    public InputStream getUnicodeStream(String s) throws SQLException {
        return (InputStream) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    @Override
    public LobLocator getLobLocator(String s) throws SQLException, DatastoreException {
        // LOB locators come only from the reference table.
        return (LobLocator) referenceObject.get((new StringBuilder()).append(prefix).append(s).toString());
    }

    /**
     * Reads a nested object: the prefix gains s and a dot, so prefix "" and s "address" give
     * "address."; the check below looks at the translation keys under that prefix first and at the
     * reference table second.
     */
    @Override
    public ObjectMappable readObject(String s, ObjectMappable mappable, Class c, boolean flag)
            throws SQLException, DatastoreException {
        ObjectMappable result;
        String savedPrefix = prefix;
        try {
            prefix = (new StringBuilder()).append(prefix).append(s).append(".").toString();
            Enumeration enumeration = nameTranslationTable.keys();
            // the nested object is only created when at least one of its attributes has a value
            boolean empty = true;
            while (enumeration.hasMoreElements() && empty) {
                String key = (String) enumeration.nextElement();
                if (key.startsWith(prefix)) {
                    // The mapping text is used directly as a remote attribute name, so a '!'
                    // mapping counts only if the remote table has a key equal to that text.
                    String remoteName = (String) nameTranslationTable.get(key);
                    if (remoteName != null
                            && (remoteObject.get(remoteName) != null || remoteObject.get(remoteName.toUpperCase()) != null))
                        empty = false;
                }
            }
            if (empty) {
                // The reference table is consulted only when no remote attribute was found.
                for (Enumeration referenceKeys = referenceObject.keys(); referenceKeys.hasMoreElements()
                        && empty; ) {
                    String key = (String) referenceKeys.nextElement();
                    if (key.startsWith(prefix) && referenceObject.get(key) != null)
                        empty = false;
                }

            }
            // createObject(c) runs with the extended prefix and the current translation table, and
            // a Federated nested object gets the same ids, URL and proxy setup as the outer one.
            if (empty)
                result = null;
            else
                result = (ObjectMappable) createObject(c);
            // Restoring the prefix lets the outer object's remaining getters use their own keys.
            prefix = savedPrefix;
            return result;
        } catch (FederationServicesException federationservicesexception) {
            // A failed nested build yields null, with the prefix restored the same way.
            prefix = savedPrefix;
            return null;
        }
    }

    @Override
    public String getContainer() {
        return null;
    }

    @Override
    public boolean next() throws SQLException {
        // The stream always reports a current row, as it stands for the single remote object
        // already loaded.
        return true;
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Always false, even after a getter fell back to 0, false or null.
        return false;
    }
}
