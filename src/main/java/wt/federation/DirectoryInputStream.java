/*
 * Builds Java objects from directory entries read over JNDI and answers the persistence layer's
 * typed read calls from those entries. A read loads an entry into a table of lower-cased attribute
 * IDs, each mapped to a Vector of values. It then picks a Java class from the entry's object
 * classes through the service's translation table and instantiates that class's federated
 * subclass. The instance is filled either by its own readExternal, which calls back into the typed
 * getters here, or by reflection over its public fields. Each lookup turns a prefixed field name
 * into a directory attribute name or a "!" expression, and falls back to a table of default values
 * when the directory supplies nothing.
 */
package wt.federation;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.fc.Persistable;
import wt.httpgw.WTURLEncoder;
import wt.pds.PersistentRetrieveIfc;
import wt.pom.DatastoreException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class DirectoryInputStream implements PersistentRetrieveIfc, Serializable
{
    private static final String versionID = "$Header: $";
    private static final String RESOURCE = "wt.federation.federationResource";

    /**
     * Read from wt.federation.verbose, default false; when set, each entry read logs its DN and
     * each object class with no Java mapping is reported.
     */
    private static boolean VERBOSE;

    /**
     * Read from wt.federation.verbose.content; when set, the whole attribute table of each entry
     * read is printed.
     */
    private static boolean VERBOSE_CONTENT;

    static {
	// A failure here is rethrown as ExceptionInInitializerError, so the class cannot be loaded at
	// all and later uses fail with NoClassDefFoundError.
	try {
	    WTProperties localProperties = WTProperties.getLocalProperties();
	    VERBOSE = localProperties.getProperty("wt.federation.verbose", false);
	    VERBOSE_CONTENT = localProperties.getProperty("wt.federation.verbose.content", false);
	} catch (Throwable ex) {
	    System.err.println("Error initializing " + DirectoryInputStream.class.getName());
	    ex.printStackTrace(System.err);
	    throw new ExceptionInInitializerError(ex);
	}
    }

    private final static String BLOB = ("<" + "BLOB" + ">").intern();

    /**
     * Needed only by readDirectoryEntry. The service-only constructor leaves it null, and then
     * only the two-argument readDirectoryObject can supply an entry.
     */
    private DirContext directoryContext;
    /**
     * Current entry: lower-cased attribute ID to a Vector of that attribute's values. It is
     * replaced on every readDirectoryObject call.
     */
    private Hashtable directoryEntry;
    /**
     * Java field name, including any nested prefix, to a directory attribute name or a "!"
     * expression. It is cleared per read and filled lazily by createObject(Class), so a nested
     * object created during the same read resolves through the outer class's table using dotted
     * keys.
     */
    private Hashtable nameTranslationTable;
    private long expirationTime;
    private FederatedDirectoryService service;
    private ServiceIdentifier serviceId;
    /**
     * Obtained from the service once at construction. It maps directory object classes to Java
     * classes and Java classes to their name tables.
     */
    private DirectoryTranslationTable translationTable;
    /**
     * Default values keyed by prefixed field name, used whenever the directory gives no value.
     * Getters for streams, dates, times, bytes and LOBs read only from here. It persists across
     * reads until close.
     */
    private Hashtable referenceObject;
    /**
     * Empty at top level. readObject appends "field." for each nesting level, so nested lookups
     * use keys such as "address.city".
     */
    private String prefix;

    /**
     * Set by each readDirectoryObject call; it becomes the created object's source id and the tail
     * of its source URL.
     */
    private String distinguishedName;  // Optional


    /**
     * Creates a stream reading from the given directory context.
     *
     * @param    context    a  DirContext
     * @param    service    a  FederatedDirectoryService
     * @throws   FederationServicesException
     *
     */
    public DirectoryInputStream(DirContext context, FederatedDirectoryService service) throws FederationServicesException
    {
	initialize(context, service, null);
    }


    /**
     * Creates a stream without a directory context.
     *
     * @param    service    a  FederatedDirectoryService
     * @throws   FederationServicesException
     *
     */
    public DirectoryInputStream(FederatedDirectoryService service) throws FederationServicesException
    {
	initialize(null, service, null);
    }


    /**
     * Creates a stream reading from the given directory context, using the
     * attributes of the given object as default values.
     *
     * @param    context    a  DirContext
     * @param    service    a  FederatedDirectoryService
     * @param    mappable   a Persistable
     * @throws   FederationServicesException
     *
     */
    public DirectoryInputStream(DirContext context, FederatedDirectoryService service, Persistable mappable)
	throws FederationServicesException
    {
	initialize(context, service, mappable);
    }


    private void initialize(DirContext context, FederatedDirectoryService service, Persistable mappable)
	throws FederationServicesException
    {
	// The service must be non-null; otherwise the resulting NullPointerException surfaces wrapped
	// in FederationServicesException, as does any other failure in this block.
	try {
	    this.service = service;
	    setServiceId(service);
	    this.directoryContext = context;
	    expirationTime = -1;
	    prefix = "";

	    translationTable = service.getTranslationTable();
	    // With a caller-supplied object its attribute table becomes the defaults; otherwise
	    // createObject builds one from the first instance it creates.
	    if (mappable != null) {
		referenceObject = ObjectAttributeTable.createAttributeTable(mappable);
	    } else {
		referenceObject = null;
	    }
	} catch (Exception ex) {
	    if (ex instanceof FederationServicesException) {
		throw (FederationServicesException)ex;
	    } else {
		throw new FederationServicesException(ex);
	    }
	}

    }


  /**
   * Releases all references held by this stream.
   *
   */
  public void close()
  {
    // Drops every reference except prefix. Afterwards createObject returns null because
    // translationTable is gone, and readDirectoryEntry fails because the context is gone.
    directoryContext = null;
    directoryEntry = null;
    distinguishedName = null;
    nameTranslationTable = null;
    referenceObject = null;
    service = null;
    serviceId = null;
    translationTable = null;
  }


    /**
     * Builds the identifier from the service's runtime class name and its service name.
     */
    public void setServiceId(FederatedService service) throws WTPropertyVetoException, FederationServicesException
    {
	try {
	    serviceId = ServiceIdentifier.newServiceIdentifier(service.getClass().getName(), service.getServiceName());
	} catch (Exception ex) {
	    if (ex instanceof FederationServicesException) {
		throw (FederationServicesException)ex;
	    } else {
		throw new FederationServicesException(ex);
	    }
	}
    }


    public ServiceIdentifier getServiceId()
    {
	return serviceId;
    }


    public void setPrefix(String prefix)
    {
	this.prefix = prefix;
    }


    public String getPrefix()
    {
	return prefix;
    }


    /**
     * Fetches the entry through the context, then clears the cached name table so the new entry's
     * object class chooses a fresh one.
     */
    public Object readDirectoryObject(String dn) throws FederationServicesException
    {
	try {
	    distinguishedName = dn;
	    directoryEntry = readDirectoryEntry(dn);
	    nameTranslationTable = null;

	    return createObject();

	} catch (Exception ex) {
	    if (ex instanceof FederationServicesException) {
		throw (FederationServicesException)ex;
	    } else {
		throw new FederationServicesException(ex);
	    }
	}
    }


    /**
     * Same as the one-argument form, but the caller supplies the entry. Its keys must be
     * lower-cased attribute IDs, because every attribute lookup lower-cases the name first.
     */
    public Object readDirectoryObject(String dn, Hashtable directoryEntry)
		throws FederationServicesException {
	try {
	    distinguishedName = dn;
	    this.directoryEntry = directoryEntry;
	    nameTranslationTable = null;

	    return createObject();

	} catch (Exception ex) {
	    if (ex instanceof FederationServicesException) {
		throw (FederationServicesException)ex;
	    } else {
		throw new FederationServicesException(ex);
	    }
	}
    }


    /**
     * For example, an attribute "CN" with values "Jo" and "Joanne" becomes the key "cn" mapped to
     * the Vector [Jo, Joanne], with values kept in the order the directory returned them.
     */
    public Hashtable readDirectoryEntry(String dn) throws FederationServicesException
    {
	try {
	    Attributes attributes = directoryContext.getAttributes(dn);
	    if (attributes == null) {
		return null;
	    }

	    Hashtable table = new Hashtable();
	    for (NamingEnumeration enum1 = attributes.getAll(); enum1.hasMore();) {
		Attribute attribute = (Attribute)enum1.next();
		String id = attribute.getID();
		NamingEnumeration enum2 = attribute.getAll();
		Vector values = new Vector();
		while (enum2.hasMore()) {
		    values.addElement(enum2.next());
		}
		// IDs differing only in case share one key, so the later attribute replaces the earlier
		// one.
		table.put(id.toLowerCase(), values);
	    }
	    if (VERBOSE) {
		System.out.println("DirectoryInputStream.readDirectoryEntry: dn="+dn);
	    }
	    if (VERBOSE_CONTENT) {
		System.out.println("DirectoryInputStream.readDirectoryEntry: entry="+table);
	    }
	    return table;
	    
	} catch (Exception ex) {
	    if (ex instanceof FederationServicesException) {
		throw (FederationServicesException)ex;
	    } else {
		throw new FederationServicesException(ex);
	    }
	}
    }


    /**
     * Returns the live entry table, so changes made by a caller affect later lookups in the same
     * read.
     */
    public Hashtable getAttributes()
    {
	return directoryEntry;
    }


    /**
     * Resolves the Java class from the entry's object classes and delegates to
     * createObject(Class). It returns null when no translation table exists, the entry has no
     * object class attribute, or no object class is mapped.
     */
    private Object createObject() throws FederationServicesException
    {
	try {
	    if (translationTable == null) {
		return null;
	    }

	    // Get a Java class
	    Vector classes = (Vector)directoryEntry.get("objectClass");
	    // Tables from readDirectoryEntry hold only the lower-case key, so the first lookup matches
	    // only caller-supplied entries that keep the mixed-case name.
	    if (classes == null) {
		classes = (Vector)directoryEntry.get("objectclass");
		if (classes == null) {
		    return null;
		}
	    }

	    // The first object class value that the translation table maps wins, so the order of
	    // values in the entry decides between several mapped classes.
	    Class javaClass = null;
	    Enumeration classEnum = classes.elements();
	    while (classEnum.hasMoreElements()) {
		String className = (String)classEnum.nextElement();
		javaClass = translationTable.getJavaClass(className);

		if (javaClass != null) {
		    break;
		}

		// "top" is skipped in the log since nearly every entry carries it and it is not expected
		// to map.
		if (VERBOSE && !className.equalsIgnoreCase("top")) {
		    System.out.println("DirectoryInputStream: no Java class defined for directory class "+className);
		}
	    }
	    if (javaClass == null) {
		return null;
	    }

	    return createObject(javaClass);
	    
	} catch (Exception ex) {
	    if (ex instanceof FederationServicesException) {
		throw (FederationServicesException)ex;
	    } else {
		throw new FederationServicesException(ex);
	    }
	}
    }


    private Object createObject(Class javaClass) throws FederationServicesException
    {
	try {
	    if (translationTable == null) {
		return null;
	    }

	    // Get the Java-to-directory name table
	    if (nameTranslationTable == null) {
		// The lookup is skipped when a table is already cached; readObject relies on this so
		// nested objects keep the outer table.
		nameTranslationTable = translationTable.getClassTable(javaClass);
	    }
	    if (nameTranslationTable == null) {
		return null;
	    }

	    // Get the Federated subclass
	    Class federatedSubclass = FederationServerHelper.getFederatedSubclass(javaClass);

	    // The federated subclass needs an accessible no-argument constructor. Instantiation
	    // failures are only logged, and the method then returns null.
	    Object object = null;
	    try {
		object = federatedSubclass.newInstance();
		// The first instance built supplies the defaults, after its persist info is cleared, when
		// the caller gave no reference object. Non-Persistable classes get an empty table instead.
		if (referenceObject == null) {
		    if (object instanceof Persistable) {
			((Persistable)object).setPersistInfo(null);
			referenceObject = ObjectAttributeTable.createAttributeTable((Persistable)object);
		    } else {
			referenceObject = new Hashtable();
		    }
		}
	    } catch (IllegalAccessException ex) {
		System.out.println("DirectoryInputStream: IllegalAccessException - "+federatedSubclass);
	    } catch (InstantiationException ex) {
		System.out.println("DirectoryInputStream: InstantiationException - "+federatedSubclass);
	    } catch (NoSuchMethodError ex) {
		System.out.println("DirectoryInputStream: NoSuchMethodError - "+federatedSubclass);
	    }
	    if (object == null) {
		return null;
	    }

	    // ObjectMappable instances pull their own values through the typed getters below; others
	    // are filled by reflection.
	    if (object instanceof ObjectMappable) {
		((ObjectMappable)object).readExternal(this);

	    } else {
		// Read the fields using reflection
		Field[] fields = federatedSubclass.getFields();
		// getFields lists public fields, inherited ones included. Fields with no directory value
		// keep their initial values, and values of the wrong type, such as a String for an int
		// field, are skipped silently.
		Field field;
		for (int i = 0; i < fields.length; i++) {
		    field = fields[i];

		    Object value = getAttributeValue(prefix+field.getName());
		    if (value == null) {
			continue;
		    }
		    try {
			field.set(object, value);
		    } catch (IllegalAccessException ex) {
		    } catch (IllegalArgumentException ex) {
		    }
		}
	    }

	    // For Federated objects the source id is the DN and the source URL is the service URL, a
	    // '/', and the URL-encoded DN. The proxy is initialized only when a service is present,
	    // and preset runs last, after every value and id is in place.
	    if (object instanceof Federated) {
		((Federated)object).setSourceObjectId(distinguishedName);
		if (serviceId != null) {
		    ((Federated)object).setServiceId(serviceId);
		}
		if (service != null) {
		    ((Federated)object).setSourceURL(service.getServiceURL()+'/'+
						     WTURLEncoder.encode(distinguishedName));

		    // Initialize the Federated object
		    FederationServerHelper.initializeProxy((Federated)object, service);
		}

		((Federated)object).preset();
	    }

	    return object;
	    
	} catch (Exception ex) {
	    if (ex instanceof FederationServicesException) {
		throw (FederationServicesException)ex;
	    } else {
		throw new FederationServicesException(ex);
	    }
	}
    }


    /**
     * Resolves one prefixed field name. An unmapped name gives null, a plain mapping gives the
     * directory value, and a mapping starting with "!" is evaluated as a template or a static
     * method call.
     */
    private Object getAttributeValue(String fieldName)
    {
	String attributeName = (String)nameTranslationTable.get(fieldName);
	if (attributeName == null) {
	    // No value to return
	    return null;
	}

	// A lone "!" of length one is treated as an ordinary attribute name.
	if ((attributeName.length() >= 2) && (attributeName.charAt(0) == '!')) {
	    // Java expression

	    String expression = attributeName.substring(1).trim();
	    // Template example: !"%{givenName} %{sn}" with givenName=Ann and sn=Lee. The closing quote
	    // is dropped, each placeholder is replaced by its value, and the literal space is copied,
	    // giving "Ann Lee".
	    int exprLen = expression.length();

	    if (expression.charAt(0) == '"') {
		// String concatenation
		StringBuffer buffer = new StringBuffer();
		int i = 1;
		int index;

		if (expression.charAt(exprLen-1) == '"') {
		    exprLen -= 1;
		}

		while (i < exprLen) {
		    index = expression.indexOf("%{", i);
		    // With no further placeholder, the rest of the template is copied literally.
		    if (index == -1) {
			buffer.append(expression.substring(i, exprLen));
			break;
		    }
		    if (index > i) {
			buffer.append(expression.substring(i, index));
		    }
		    i = index+2;

		    index = expression.indexOf('}', i);
		    // An unclosed placeholder is copied as text, including its "%{", and scanning ends.
		    if (index == -1) {
			buffer.append("%{"+expression.substring(i, exprLen));
			break;
		    }
		    if (index > i) {
			Object value = getDirectoryAttributeValue(expression.substring(i, index));
			// A placeholder whose attribute is missing contributes nothing to the result.
			if (value != null) {
			    buffer.append(value);
			}
			i = index+1;
		    } else {
			// An empty placeholder "%{}" is kept as literal text: i still points at the '}', so
			// the next pass copies it.
			buffer.append("%{");
		    }
		}

		return buffer.toString();

	    } else {
		// Java method invocation

		Vector valueVector = new Vector();
		// Method-call example: !pkg.Util.join(givenName, "-", 12) calls the static Util.join with
		// the attribute value, the literal "-", and Integer 12. Any parse or invocation failure
		// returns the raw "!" mapping text instead.
		int i;   // index
		char ch;
		int paramsEnd;

		int pos = expression.indexOf('(');
		String methodName;
		Object[] objectArray;
		Class[] classArray;

		// Without parentheses the method is looked up with no parameters.
		if (pos == -1) {
		    // No parameters
		    methodName = expression;
		    objectArray = null;
		    classArray = null;

		} else {
		    // Parse the method parameters
		    methodName = expression.substring(0, pos).trim();

		    // A missing closing ')' is tolerated, and the parameters then run to the end of the
		    // expression.
		    pos += 1;    // index of first char in method parameters
		    paramsEnd = exprLen;  // index of char after the last char in method parameters
		    if (expression.charAt(paramsEnd-1) == ')') {
			paramsEnd -= 1;
		    }

		    for (i = pos; i < paramsEnd; ) {
			ch = expression.charAt(i);

			if (Character.isWhitespace(ch)) {
			    i += 1;

			} else if ((ch == '"') || (ch == '\'')) {
			    // Parse a String value or an attribute name
			    i += 1;
			    // Single or double quotes enclose a literal String argument. An unterminated quote
			    // makes the whole mapping text the result.
			    pos = expression.indexOf(ch, i);
			    if (pos == -1) {
				return (String)nameTranslationTable.get(fieldName);
			    }
			    valueVector.addElement(expression.substring(i, pos));
			    i = pos+1;

			} else if (Character.isJavaIdentifierStart(ch)) {
			    // Parse an attribute name
			    pos = i+1;
			    // An argument starting like a Java identifier is an attribute name. It ends at a
			    // comma or whitespace, and any other character abandons parsing.
			    while (pos < paramsEnd) {
				ch = expression.charAt(pos++);
				if (Character.isJavaIdentifierPart(ch)) {
				    // okay
				} else if ((ch != ',') && !Character.isWhitespace(ch)) {
				    return (String)nameTranslationTable.get(fieldName);
				} else {
				    // Leave the separator out of the name
				    pos -= 1;
				    break;
				}
			    }

			    // An attribute argument may resolve to null; its parameter type is then taken as
			    // String.
			    valueVector.addElement(getDirectoryAttributeValue(expression.substring(i, pos)));
			    // The argument is the attribute's chosen value, usually a String, so the method's
			    // parameter type must match that value's runtime class.
			    i = pos;

			} else if (Character.isDigit(ch)) {
			    // Parse an integer value
			    pos = i+1;
			    // Only decimal digits are accepted, with no sign.
			    while (pos < paramsEnd) {
				ch = expression.charAt(pos++);
				if (Character.isDigit(ch)) {
				    // okay;
				} else if ((ch != ',') && !Character.isWhitespace(ch)) {
				    return (String)nameTranslationTable.get(fieldName);
				} else {
				    // Leave the separator out of the number
				    pos -= 1;
				    break;
				}
			    }

			    // Integer.decode treats a leading zero as octal, so "010" becomes 8. A number too
			    // large for int throws NumberFormatException out of this method. The boxed Integer
			    // means the target method must declare Integer, not int.
			    valueVector.addElement(Integer.decode(expression.substring(i, pos)));
			    i = pos;

			} else {
			    // Unknown expression
			    return (String)nameTranslationTable.get(fieldName);
			}

			// Skip through the next comma
			while (i < paramsEnd) {
			    // Only whitespace may follow an argument before the next comma; anything else
			    // returns the raw mapping text.
			    ch = expression.charAt(i++);
			    if (ch == ',') {
				break;
			    } else if (!Character.isWhitespace(ch)) {
				return (String)nameTranslationTable.get(fieldName);
			    }
			}
		    }

		    int size = valueVector.size();
		    objectArray = new Object[size];
		    classArray = new Class[size];
		    for (i = 0; i < size; i++) {
			objectArray[i] = valueVector.elementAt(i);
			// getMethod needs exact parameter types, which come from the arguments' runtime
			// classes, with String assumed for null arguments.
			classArray[i] = (objectArray[i] != null) ? objectArray[i].getClass() : String.class;
		    }
		}

		// Parse the class and method names
		pos = methodName.lastIndexOf('.');
		// The method name must be qualified by a class name, split at the last dot.
		if (pos == -1) {
		    // No class name specified
		    return (String)nameTranslationTable.get(fieldName);
		}

		// Invoke the specified method
		try {
		    // The method is invoked with a null target, so it must be static; failures are printed
		    // and the raw mapping text is returned.
		    Class theClass = Class.forName(methodName.substring(0, pos));
		    Method theMethod = theClass.getMethod(methodName.substring(pos+1), classArray);
		    return theMethod.invoke(null, objectArray);

		} catch (Exception ex) {
		    ex.printStackTrace();
		    return (String)nameTranslationTable.get(fieldName);
		}
	    }
	}

	return getDirectoryAttributeValue(attributeName);
    }


    /**
     * Chooses one value from a multi-valued attribute. For example, [Jo, Joanne, J] yields
     * "Joanne", because the strict comparison keeps the earliest of equally long Strings. With no
     * String values the first element is returned, and a missing or empty attribute gives null.
     */
    private Object getDirectoryAttributeValue(String attributeName)
    {
	Vector values = (Vector)directoryEntry.get(attributeName.toLowerCase());
	if (values == null) {
	    return null;
	}

	int size = values.size();

	if (size == 1) {
	    return values.firstElement();
	} else if (size < 1) {
	    return null;
	}

	// Prefer the longest String value
	Object value;
	int maxLength = -1;
	int maxIndex = -1;
	for (int i = 0; i < size; i++) {
	    value = values.elementAt(i);
	    if ( value instanceof String) {
		int length = ((String)value).length();
		if (length > maxLength) {
		    maxLength = length;
		    maxIndex = i;
		}
	    }
	}

	if (maxIndex > -1) {
	    return values.elementAt(maxIndex);
	} else {
	    return values.firstElement();
	}
    }


    /**
     * These reference-only getters need a non-null defaults table; createObject guarantees one
     * before readExternal calls them.
     */
    public InputStream getAsciiStream(String name) throws SQLException
    {
	return (InputStream)referenceObject.get(prefix + name);
    }


    public java.math.BigDecimal getBigDecimal(String name) throws SQLException
    {
	// The directory value is cast to String, so a non-String value such as a method result of
	// another type throws ClassCastException. Unparseable text throws NumberFormatException, as in
	// the other numeric getters.
	String value = (String)getAttributeValue(prefix + name);
	if (value != null) {
	    return new java.math.BigDecimal(value);
	}
	return (java.math.BigDecimal)referenceObject.get(prefix + name);
    }


    public InputStream getBinaryStream(String name) throws SQLException
    {
	return (InputStream)referenceObject.get(prefix + name);
    }


    public boolean getBoolean(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    // "true" and "yes" in any case, or exactly "1", mean true; any other directory text, such
	    // as "no" or "0", means false without consulting the defaults.
	    return (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1"));
	}
	Boolean objectValue = (Boolean)referenceObject.get(prefix + name);
	if (objectValue != null) {
	    return objectValue.booleanValue();

	} else {
	    return false;
	}
    }


    public Boolean getBooleanObject(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return new Boolean(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1"));
	}
	return (Boolean)referenceObject.get(prefix + name);
    }


    public byte getByte(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return Byte.parseByte(value);
	}
	Byte objectValue = (Byte)referenceObject.get(prefix + name);
	if (objectValue != null) {
	    return objectValue.byteValue();

	} else {
	    return (byte)0;
	}
    }


    public Byte getByteObject(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return new Byte(value);
	}
	return (Byte)referenceObject.get(prefix + name);
    }


    public byte[] getBytes(String name) throws SQLException, DatastoreException
    {
	return (byte[])referenceObject.get(prefix + name);
    }


    public char getChar(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    // The first character is used, so an empty directory value throws
	    // StringIndexOutOfBoundsException.
	    return value.charAt(0);
	}
	Character objectValue = (Character)referenceObject.get(prefix + name);
	if (objectValue != null) {
	    return objectValue.charValue();

	} else {
	    return (char)0;
	}
    }


    public Character getCharObject(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return new Character(value.charAt(0));
	}
	return (Character)referenceObject.get(prefix + name);
    }


    public java.sql.Date getDate(String name) throws SQLException
    {
	return (java.sql.Date)referenceObject.get(prefix + name);
    }


    public double getDouble(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return Double.valueOf(value).doubleValue();
	}
	Double objectValue = (Double)referenceObject.get(prefix + name);
	if (objectValue != null) {
	    return objectValue.doubleValue();

	} else {
	    return (double)0;
	}
    }


    public Double getDoubleObject(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return new Double(value);
	}
	return (Double)referenceObject.get(prefix + name);
    }


    public float getFloat(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return Float.valueOf(value).floatValue();
	}
	Float objectValue = (Float)referenceObject.get(prefix + name);
	if (objectValue != null) {
	    return objectValue.floatValue();

	} else {
	    return (float)0;
	}
    }


    public Float getFloatObject(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return new Float(value);
	}
	return (Float)referenceObject.get(prefix + name);
    }


    public Object getInlineObject(String name, String className) throws SQLException, DatastoreException
    {
	return (Object)referenceObject.get(prefix + name);
    }


    public int getInt(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return Integer.parseInt(value);
	}
	Integer objectValue = (Integer)referenceObject.get(prefix + name);
	if (objectValue != null) {
	    return objectValue.intValue();

	} else {
	    return 0;
	}
    }


    public Integer getIntObject(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return new Integer(value);
	}
	return (Integer)referenceObject.get(prefix + name);
    }


    public long getLong(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return Long.parseLong(value);
	}
	Long objectValue = (Long)referenceObject.get(prefix + name);
	if (objectValue != null) {
	    return objectValue.longValue();

	} else {
	    return (long)0;
	}
    }


    public Long getLongObject(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return new Long(value);
	}
	return (Long)referenceObject.get(prefix + name);
    }


    public Object getObject(String name) throws SQLException, DatastoreException
    {
	return referenceObject.get(prefix + name);
    }


    public Object getSmallObject(String name) throws SQLException, DatastoreException
    {
	return referenceObject.get(prefix + name);
    }


    public short getShort(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return Short.parseShort(value);
	}
	Short objectValue = (Short)referenceObject.get(prefix + name);
	if (objectValue != null) {
	    return objectValue.shortValue();

	} else {
	    return (short)0;
	}
    }


    public Short getShortObject(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return new Short(value);
	}
	return (Short)referenceObject.get(prefix + name);
    }


    public String getSQLXML(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return (String)value;

	} else {
	    return (String)referenceObject.get(prefix + name);
	}
    }


    public String getString(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return (String)value;

	} else {
	    return (String)referenceObject.get(prefix + name);
	}
    }


    public String getStringLargeObject(String name) throws SQLException
    {
	String value = (String)getAttributeValue(prefix+name);
	if (value != null) {
	    return (String)value;

	} else {
	    return (String)referenceObject.get(prefix + name);
	}
    }


    public java.sql.Time getTime(String name) throws SQLException
    {
	return (java.sql.Time)referenceObject.get(prefix + name);
    }


    public java.sql.Timestamp getTimestamp(String name) throws SQLException
    {
	return (java.sql.Timestamp)referenceObject.get(prefix + name);
    }


    public InputStream getUnicodeStream(String name) throws SQLException
    {
	return (InputStream)referenceObject.get(prefix + name);
    }


    public LobLocator getLobLocator(String name) throws SQLException, DatastoreException
    {
	return (LobLocator)referenceObject.get(prefix + name);
    }


    /**
     * Reads a nested object under "fieldName." appended to the prefix. It returns null when
     * neither the directory nor the defaults hold any value under that prefix. Otherwise it builds
     * the object with the outer name table, and any creation failure also yields null.
     */
    public ObjectMappable readObject(String fieldName, ObjectMappable refObject, Class javaClass, boolean deepCopy)
	throws SQLException, DatastoreException
    {
	String oldPrefix = prefix;
	try {
	    prefix = prefix + fieldName + '.';

	    // The nested object is read only if some of its attributes have a value
	    boolean objectEmpty = true;
	    // The object counts as present if any mapped name under the new prefix is a key of the
	    // entry, with the mapped name lower-cased as in attribute lookups; scanning stops at the
	    // first hit.
	    for (Enumeration enumeration = nameTranslationTable.keys(); enumeration.hasMoreElements() && objectEmpty; ) {
		String attributeName = (String)enumeration.nextElement();
		if (attributeName.startsWith(prefix)) {
		    String dirName = (String)nameTranslationTable.get(attributeName);
		    if (dirName != null) {
			// This lookup lower-cases the mapped name, like getDirectoryAttributeValue.
			Object value = directoryEntry.get(dirName.toLowerCase());
			if (value != null) {
			    objectEmpty = false;
			}
		    }
		}
	    }

	    // Failing that, any non-null default under the prefix also makes the nested object
	    // present.
	    if (objectEmpty) {
		for (Enumeration enumeration = referenceObject.keys(); enumeration.hasMoreElements() && objectEmpty; ) {
		    String attributeName = (String)enumeration.nextElement();
		    if (attributeName.startsWith(prefix)) {
			if (referenceObject.get(attributeName) != null) {
			    objectEmpty = false;
			}
		    }
		}
	    }

	    ObjectMappable o;
	    if (objectEmpty) {
		o = null;
	    } else {
		o = (ObjectMappable)createObject(javaClass);
	    }

	    // The prefix is restored before returning, so the outer object's remaining getters resolve
	    // their own names.
	    prefix = oldPrefix;

	    return o;

	} catch (FederationServicesException ex) {
	    // The prefix is also restored on failure, which is reported only as a null result.
	    prefix = oldPrefix;
	    return null;
	}
    }


    public String getContainer()
    {
	return null;
    }


    /**
     * Each stream holds a single entry at a time, so a row is always reported as available.
     */
    public boolean next() throws SQLException
    {
	return true;
    }


    /**
     * Always false: the primitive getters return 0 or false for absent values, and callers can
     * detect absence only through the object getters returning null.
     */
    public boolean wasNull() throws SQLException
    {
	return false;
    }

}
