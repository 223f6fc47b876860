package wt.introspection;

import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.ClassPathRepository;
import wt.util.DebugWriter;
import wt.util.MappedRegistry;
import wt.util.WTException;
import wt.util.WTStringUtilities;

/**
 * {@code WTIntrospector} provides introspective information about modeled
 * classes.
 * <p>
 * {@code WTIntrospector} retrieves introspective information from the 
 * {@code *.ClassInfo.ser} files. The {@code *.ClassInfo.ser} files are either
 * read from a given directory or looked up on the class path. These files
 * represent {@link ClassInfo} objects.
 */
@SuppressWarnings({"rawtypes", "deprecation"})
public class WTIntrospector {

    /***************************************/
    // DECLARATIONS
    /***************************************/

    private static final String CLASSNAME = WTIntrospector.class.getName();
    private static final String SIMPLE_CLASSNAME = WTStringUtilities.tail(CLASSNAME, '.');

    private static final Logger logger = LogR.getLogger(CLASSNAME);
    private static final DebugWriter LOG = DebugWriter.getWriter(logger);

    private static final String RESOURCE = "wt.introspection.introspectionResource";
    private static final String MODELREGISTRY = "modelRegistry.properties";

    // Keyed by class name, or by directory plus class name when a directory is given, so the same
    // class read from two directories gives two entries.
    private static ConcurrentHashMap<String, ClassInfo> infoCache = new ConcurrentHashMap<>(3000);
    // Keyed by Class object. It is filled only through getClassInfo(Class), which delegates to the
    // name-keyed cache.
    private static ConcurrentHashMap<Class, ClassInfo> classInfoCache = new ConcurrentHashMap<>(3000);
    // Names whose lookup from the class path failed once. A later lookup of such a name skips the
    // model registry check and goes straight to the class path.
    private static ConcurrentHashMap<String, String> noClassInfo = new ConcurrentHashMap<>(); 

    // baseTableInfo cache
    private static volatile ConcurrentHashMap<String, BaseTableInfo> tableInfoCache = new ConcurrentHashMap<>();

    // modelRegistry maps packages to the classes registered for them
    private static MappedRegistry modelRegistry;

    // The extension that gets appended to a class name for the serialized ClassInfo
    public static final String INFO_EXTENSION = "ClassInfo.ser";

    public static final String MODEL_RESOURCE_SUFFIX = "ModelRB";
    public static final String OWNER = "Owner";
    public static final String STEREOTYPE = "Stereotype";
    public static final String DERIVED = "Derived";
    public static final String PERSISTENT = "Persistent";
    public static final String QUERY_NAME = "QueryName";
    public static final String STRING_CASE = "StringCase";
    public static final String INITIAL_VALUE = "Initial Value";
    public static final String REQUIRED = "Required";
    public static final String LOWER_LIMIT = "LowerLimit";
    public static final String UPPER_LIMIT = "UpperLimit";
    public static final String UPDATEABLE = "Updateable";
    public static final String CHANGEABLE = "Changeable";
    public static final String VALUE_SET_METHOD = "ValueSetMethod";
    public static final String CONSTRAINED_TYPE = "ConstrainedType";
    public static final String DEFINED_AS = "DefinedAs";
    public static final String LOCALIZABLE = "Localizable";

    public static final String MODELED_PERSISTENT_TYPE = "ModeledPersistentType";
    static final String DISPLAY_ENTRY = "DE";
    public static final String OBJECT_NAME = "ObjectName";

    public static final String ORACLE_OPTIONS = "OracleOptions";
    public static final String SQL_SERVER_OPTIONS = "SQLServerOptions";
    public static final String ARRAY_TYPE = "ArrayType";
    public static final String SEED = "Seed";
    public static final String INCREMENT = "Increment";

    /***************************************/
    // STATIC METHODS
    /***************************************/

    private WTIntrospector() {
    }

    /**
     * Fetches the introspective information for the given {@code clazz}. The 
     * {@link ClassInfo} is fetched from the class path.
     * 
     * @param clazz the class of which to obtain introspective information.
     * 
     * @return   the {@link ClassInfo} object containing introspective 
     *             information for the given {@code clazz}.
     * 
     * @throws WTIntrospectionException 
     */
    public static ClassInfo getClassInfo(Class clazz) throws WTIntrospectionException {
        // Two threads may both miss the cache and load the info. putIfAbsent keeps the first value
        // stored, so every caller gets the same instance.
        LOG.enter(SIMPLE_CLASSNAME, "getClassInfo(Class)", new Object[]{clazz});

        ClassInfo info = classInfoCache.get(clazz);
        if (info == null) {
            info = getClassInfo(clazz.getName());
            // If another thread stored a value first, that value is returned instead of the one
            // loaded here.
            ClassInfo value = classInfoCache.putIfAbsent(clazz, info);
            if (value != null) {
                info = value;
            }
        }
        LOG.exit(SIMPLE_CLASSNAME, "getClassInfo(Class)", info);
        return info;
    }

    /**
     * Fetches the introspective information for the class with the given 
     * {@code className}. The {@link ClassInfo} is fetched from the class path.
     * 
     * @param className the name of the class of which to obtain introspective 
     *                    information.
     * 
     * @return   the {@link ClassInfo} object containing introspective 
     *             information for the given {@code className}.
     * 
     * @throws WTIntrospectionException 
     */
    public static ClassInfo getClassInfo(String className) throws WTIntrospectionException {
        // An empty directory selects the class path and the class-name-only cache key.
        return getClassInfo(className, "");
    }

    /**
     * Fetches the introspective information for the class with the given 
     * {@code className} from the given {@code dir}. 
     * <p>
     * If the {@code dir} is not the empty string, the {@link ClassInfo} is
     * fetched from the {@code dir} directory.
     * <p>
     * If {@code dir} is {@code null} or the empty string, then the 
     * {@link ClassInfo} is fetched from the class path.
     * <p>
     * If the simple name in {@code className} starts with an underscore, the
     * underscore is removed before the {@link ClassInfo} is looked up.
     * 
     * @param className the name of the class of which to obtain introspective 
     *                    information
     * @param dir       the directory from which the information will be 
     *                    fetched or blank string if it is necessary to search 
     *                    the class path.
     * 
     * @return the {@link ClassInfo} for the given {@code className}.
     * 
     * @throws WTIntrospectionException 
     */
    public static ClassInfo getClassInfo(String className, String dir) throws WTIntrospectionException {
        Object[] input = {className, dir};
        LOG.enter(SIMPLE_CLASSNAME, "getClassInfo(String,String)", input);

        // A leading '_' in the simple class name is dropped so that the info
        // for the base class is returned.
        if (WTStringUtilities.tail(className, '.').startsWith("_")) {
            // For example, "wt.part._WTPart" becomes "wt.part.WTPart". A name without a package
            // would gain a leading dot here, because trimTail and tail both act on '.'.
            className = WTStringUtilities.trimTail(className, '.') + "." + WTStringUtilities.tail(className, '.').substring(1);
        }

        // only use the dir for caching when non-empty
        String key = className;
        // A null directory is normalized to "" so that later code can call dir.length() without a
        // null check.
        if (dir == null || dir.length() <= 0) {
            dir = "";
        } else {
            // Plain concatenation with no separator. For example, dir "/a" and class "b.C" give
            // the key "/ab.C".
            key = dir + className;
        }

        // check if it is already cached
        ClassInfo info = infoCache.get(key);
        // loadInfo throws rather than returning null when nothing is found, so a missing info
        // never enters the cache.
        if (info == null) {
            info = loadInfo(className, dir);
            if (info != null) {
                // The absolute directory is set before the instance is stored, so no thread sees
                // a cached instance without it.
                if (dir.length() > 0) {
                    info.setAbsoluteDir(dir);
                }
                ClassInfo prev = infoCache.putIfAbsent(key, info);
                if (prev != null) {
                    // Rereads the cache so every caller gets the instance that was stored first.
                    info = infoCache.get(key);
                }
            }
        }
        LOG.exit(SIMPLE_CLASSNAME, "getClassInfo(String,String)", info);
        return info;
    }

    /**
     * Fetches the {@link BaseTableInfo} for the given {@code tableName}. On 
     * first use, the table infos of all concrete persistable classes are 
     * cached.
     * 
     * @param tableName the name of the table of which to obtain introspective 
     *                    information.
     * 
     * @return   the {@link BaseTableInfo} object for the given 
     *             {@code tableName}.
     * 
     * @throws WTIntrospectionException if no {@link BaseTableInfo} is found
     *             for {@code tableName}.
     */
    public static BaseTableInfo getBaseTableInfo(String tableName) throws WTIntrospectionException {
        Object[] input = {tableName};
        LOG.enter(SIMPLE_CLASSNAME, "getBaseTableInfo(String,String)", input);

        BaseTableInfo baseTableInfo = null;

        //This cache will be populated once now if never accessed.            
        if (tableInfoCache.isEmpty()) {
          synchronized (WTIntrospector.class) {
          if (tableInfoCache.isEmpty()) {
            ConcurrentHashMap<String, BaseTableInfo> filled = new ConcurrentHashMap<>();
            try {
                // Get all the non-abstract persistable classes.
                ClassInfo persistableCI = getClassInfo("wt.fc.Persistable");
                ClassInfo flci = getClassInfo("wt.fc.ForeignKeyLink");
                ClassInfo vflci = getClassInfo("wt.vc.VersionForeignKeyLink");
                // Only concrete descendants of Persistable get an entry. Foreign key links and
                // version foreign key links are skipped, so their tables are never found here.
                for (ClassInfo ci : persistableCI.getDescendentInfos()) {
                    if (ci.isConcrete()) {
                        if (!flci.isSuperclassOf(ci) && !(vflci.isSuperclassOf(ci))) {
                            BaseTableInfo bti = ci.getDatabaseInfo().getBaseTableInfo();
                            // If two classes report the same table name, the one visited last
                            // wins.
                            filled.put(bti.getTablename(), bti);
                        }
                    }
                }
            } catch (WTIntrospectionException wtie) {
                LOG.exception(wtie);
                // The exception is logged and rethrown. The cache is then left empty, so a later
                // call tries to fill it again.
                throw wtie;
            }
            tableInfoCache = filled;
          }
          }
        }
        baseTableInfo = tableInfoCache.get(tableName);
        LOG.exit(SIMPLE_CLASSNAME, "getBaseTableInfo(String,String)", baseTableInfo);
        // A missing table name throws instead of returning null.
        if(baseTableInfo==null)
        {
        	throw new WTIntrospectionException("BaseTableInfo not found for " + tableName);
        }
        
        return baseTableInfo;
    }

    /**
     * Determines the {@link ClassInfo} for a given {@link Class} based upon 
     * finding the longest prefix match within the {@code attribute}.
     * <p>
     * <b>Example:</b> For the {@code attribute}
     * {@code wt.part.WTPart.masterReference},
     * <p>
     * {@code getClassInfoByAttribute()} will first try to load a class 
     * {@code wt.part.WTPart}. If no such class exists, the next shorter 
     * prefix is tried.
     * 
     * @param attribute the attribute whose representing class is to be found.
     * 
     * @return the {@link ClassInfo} of the class representing the longest 
     *            prefix match within the {@code attribute}.
     * @throws WTIntrospectionException 
     */
    public static ClassInfo getClassInfoByAttribute(String attribute) throws WTIntrospectionException {
        Object[] input = {attribute};
        LOG.enter(SIMPLE_CLASSNAME, "getClassInfoByAttribute(String)", input);

        Class sc = null;
        // Each pass drops the last dotted segment. For "wt.part.WTPart.masterReference" the first
        // try is "wt.part.WTPart", then "wt.part", then "wt".
        String tmpClass = attribute;
        String longestMatch = "";

        boolean done = false;
        while (!done) {
            try {
                longestMatch = WTStringUtilities.trimTail(tmpClass, '.');
                sc = Class.forName(longestMatch);
                done = true;
            } catch (ClassNotFoundException cnfe) {
                // trimTail returns its input unchanged once no '.' is left, so the equality check
                // ends the loop when there are no prefixes left to try.
                if (tmpClass.equals(longestMatch)) {
                    WTIntrospectionException wte = new WTIntrospectionException(cnfe);
                    throw wte;
                } else {
                    tmpClass = longestMatch;
                }
            }
        }

        // At this point, we have the class for the longest prefix. Now we want 
        // ClassInfo for this class.
        ClassInfo info = getClassInfo(sc);

        LOG.exit(SIMPLE_CLASSNAME, "getClassInfoByAttribute(String)", info);
        return info;
    }

    /**
     * Returns {@code true} if the given string is a function.
     * 
     * @param value the string to inspect
     * @return {@code true} if the given string is a function.
     */
    public static boolean isFunction(String value) {
        if (value == null) {
            return false;
        }

        // Any '(' counts as a function call, even when a '[' is also present.
        if (value.contains("(")) {
            return true;
        }

        // Checked after '(' so that "[" marks a datastore keyword, as isDatastoreKeyword also
        // treats it, unless a parenthesis is present.
        if (value.contains("[")) {
            return false;
        }

        // Inner whitespace in any comma-separated piece, such as "a b", is also taken as a
        // function. Leading and trailing spaces are trimmed first, so they do not count.
        String[] parts = value.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().contains(" ")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns {@code true} if the given string is a datastore keyword.
     * 
     * @param value the string to inspect
     * @return {@code true} if the given string is a datastore keyword.
     */
    public static boolean isDatastoreKeyword(String value) {
        if (value == null) {
            return false;
        }

        if (value.contains("[")) {
            return true;
        }

        return false;
    }

    /**
     * Fetches the {@link DatabaseInfo} for the class with the
     * given {@code className}. The {@link DatabaseInfo} is fetched from the 
     * class path.
     * 
     * @param className the name of the class whose 
     *          {@link DatabaseInfo} should be fetched
     * @return the {@link DatabaseInfo} for the given {@code className}
     * @throws WTIntrospectionException
     */
    public static DatabaseInfo getDatabaseInfo(String className) throws WTIntrospectionException {
        // A null directory is turned into "" by getClassInfo, so this reads from the class path.
        return getDatabaseInfo(className, null);
    }

    /**
     * Fetches the {@link DatabaseInfo} for the class with the
     * given {@code className} from the given {@code dir}. If {@code dir}
     * is {@code null}, the {@link DatabaseInfo} is fetched from the class 
     * path.
     * 
     * @param className the name of the class whose 
     *          {@link DatabaseInfo} should be fetched
     * @param dir the directory from which the {@link DatabaseInfo} 
     *         will be fetched or null to fetch from the class path
     * @return the {@link DatabaseInfo} for the given {@code className}
     * @throws WTIntrospectionException
     */
    public static DatabaseInfo getDatabaseInfo(String className, String dir) throws WTIntrospectionException {
        Object[] input = {className, dir};
        LOG.enter(SIMPLE_CLASSNAME, "getDatabaseInfo(String,String)", input);

        ClassInfo classInfo = getClassInfo(className, dir);
        DatabaseInfo info = null;
        // getClassInfo throws on failure, so this null check only covers a null result.
        if (classInfo != null) {
            info = classInfo.getDatabaseInfo();
        }

        LOG.exit(SIMPLE_CLASSNAME, "getDatabaseInfo(String,String)", info);
        return info;
    }

    /**
     * Fetches the {@link LinkInfo} of the given {@link Class} {@code clazz}.
     * <p>
     * The {@link LinkInfo} is fetched from the class path.
     * 
     * @param clazz the class of which to obtain introspective information.
     * @return the {@link LinkInfo} object containing introspective 
     *            information for the given {@code clazz}.
     * @throws WTIntrospectionException
     */
    public static LinkInfo getLinkInfo(Class clazz) throws WTIntrospectionException {
        // The cast fails with ClassCastException when the class info is not a LinkInfo.
        return (LinkInfo) WTIntrospector.getClassInfo(clazz.getName());
    }

    /**
     * Fetches the {@link LinkInfo} of the given {@link String} 
     * {@code className}.
     * <p>
     * The {@link LinkInfo} is fetched from the class path.
     * 
     * @param className the name of the class of which to obtain introspective 
     *                    information.
     * @return the {@link LinkInfo} object containing introspective 
     *            information for the given {@code className}.
     * @throws WTIntrospectionException
     */
    public static LinkInfo getLinkInfo(String className) throws WTIntrospectionException {
        return (LinkInfo) WTIntrospector.getClassInfo(className);
    }

    /**
     * Fetches the {@link LinkInfo} for the class with the given 
     * {@code className} from the given {@code dir}. If {@code dir} is a blank 
     * string, then the {@link LinkInfo} will be fetched from the class path.
     * 
     * @param className the name of the class of which to obtain introspective 
     *                    information.
     * @param dir the directory from which the {@link LinkInfo} should be 
     *              retrieved or blank string to search the class path.
     * @return the {@link LinkInfo} for the given {@code className}
     * @throws WTIntrospectionException
     */
    public static LinkInfo getLinkInfo(String className, String dir) throws WTIntrospectionException {
        return (LinkInfo) WTIntrospector.getClassInfo(className, dir);
    }

    /**
     * Returns the valid {@link Class} for the given {@code descriptor}.
     * 
     * @param descriptor the {@link PropertyDescriptor} for which to find a
     *           valid {@link Class}
     * @return the valid {@link Class} for the given {@code descriptor}
     * @throws WTIntrospectionException
     */
    public static Class getValidType(PropertyDescriptor descriptor) throws WTIntrospectionException {
        // A CONSTRAINED_TYPE value on the descriptor takes precedence over the declared property
        // type.
        String constraintTypeName = (String) descriptor.getValue(WTIntrospector.CONSTRAINED_TYPE);
        Class constrainedTypeClass = null;
        if (constraintTypeName == null) {
            constrainedTypeClass = descriptor.getPropertyType();
        } else {
            constrainedTypeClass = ClassInfo.loadClass(constraintTypeName);
        }
        return constrainedTypeClass;
    }

    /**
     * Returns the valid {@link Class} name for the given {@code descriptor}.
     * 
     * @param descriptor the {@link PropertyDescriptor} for which to find a
     *           valid {@link Class} name
     * @return the valid {@link Class} name for the given {@code descriptor}
     * @throws WTIntrospectionException
     */
    public static String getValidTypeName(PropertyDescriptor descriptor) throws WTIntrospectionException {
        String constraintTypeName = (String) descriptor.getValue(WTIntrospector.CONSTRAINED_TYPE);
        if (constraintTypeName != null) {
            return constraintTypeName;
        } else {
            String className = descriptor.getPropertyType().getName();
            return className;
        }
    }

    /**
     * Returns the fully qualified name of the given {@code descriptor}.
     * 
     * @param descriptor the {@link PropertyDescriptor} whose qualified name
     *           is built
     * @return the fully qualified name of the given {@code descriptor}
     */
    public static String getQualifiedName(PropertyDescriptor descriptor) {
        // If no OWNER value is set, the prefix is the text "null".
        return descriptor.getValue(WTIntrospector.OWNER) + "." + descriptor.getName();
    }

    /**
     * Loads the {@link ClassInfo} for the class with the given 
     * {@code className} from the given {@code dir}. If {@code dir} is a blank 
     * string, then the {@link ClassInfo} will be fetched from the class path.
     * 
     * @param className the name of the class of which to obtain introspective 
     *                    information.
     * @param dir the directory from which the {@link ClassInfo} should be 
     *              retrieved or blank string to search the class path.
     * @return the {@link ClassInfo} object containing introspective 
     *            information for the given {@code className}.
     * @throws WTIntrospectionException
     */
    private static ClassInfo loadInfo(String className, String dir) throws WTIntrospectionException {
        Object[] input = {className, dir};
        LOG.enter(SIMPLE_CLASSNAME, "loadInfo(String,String)", input);

        ClassInfo info = null;
        // The caller has already turned a null directory into "", so length() is safe here.
        if (dir.length() > 0) {
            // Load Classinfo from a directory
            StringBuilder builder = new StringBuilder();
            builder.append(dir); //$NON-NLS-1$
            builder.append(java.io.File.separator);
            // For example, dir "/m" and class "wt.part.WTPart" give
            // "/m/wt/part/WTPart.ClassInfo.ser" on a '/' separator system.
            builder.append(className.replace('.', File.separatorChar));
            builder.append(".").append(INFO_EXTENSION);
            String fname = builder.toString();

            try {
                java.io.File file = new java.io.File(fname);
                    
               if (file.exists()) {
                    try (java.io.FileInputStream fstream = new java.io.FileInputStream(fname); 
                    	 java.io.BufferedInputStream bstream = new java.io.BufferedInputStream(fstream);
                    	 java.io.ObjectInputStream es = new java.io.ObjectInputStream(bstream)) {
                        info = (ClassInfo) es.readObject();
                    }
                } else {
                   if (logger.isDebugEnabled()) { 
                	   logger.debug(file + " does not exist for "+className+" info");
                   }
                    Object args[] = {className};
                    // A missing file is reported as resource key "8", not-found. Failures while
                    // reading are reported below as key "4".
                    throw new InfoNotFoundException(RESOURCE, introspectionResource.INFO_NOT_FOUND, args);
                }
            } catch (IOException ioe) {
                Object args[] = {fname};
                WTIntrospectionException e = new WTIntrospectionException(RESOURCE, introspectionResource.LOAD_FAILURE, args);
                LOG.exception(ioe);
                throw e;
            } catch (ClassNotFoundException cnfe) {
                Object args[] = {fname};
                WTIntrospectionException e = new WTIntrospectionException(RESOURCE, introspectionResource.LOAD_FAILURE, args);
                LOG.exception(cnfe);
                throw e;
            }
        } else {
            // Load ClassInfo from the ClassPath          
            boolean fromNonRegisteredClass = false;

            // In runtime mode the model registry is fetched again on every class path load. If
            // fetching fails, the value from earlier stays in the static field.
            if (ClassInfo.RUNTIME_MODE) {
                try {
                    modelRegistry = MappedRegistry.get(MODELREGISTRY);
                } catch (WTException we) {
                    LOG.exception(we);
                    logger.error("Failure loading model registry ");
                }
            }  

            try {
                // A name that failed before is read straight from the class path without the
                // registry check, and a miss is reported as key "8".
                if (noClassInfo.containsKey(className)) {
                    fromNonRegisteredClass = false;
                    info = (ClassInfo) ClassPathRepository.getSerializedObject(className, INFO_EXTENSION);
                } else if (modelRegistry != null) {
                    int indexOfLastPeriod = className.lastIndexOf(".");
                    String pkg = null;
                    String unqualifiedClass = null;
                    boolean classFound = false;
                    // A class with no package never matches the registry, so it is reported as not
                    // registered.
                    if (indexOfLastPeriod != -1) {
                        unqualifiedClass = className.substring(indexOfLastPeriod + 1);
                        pkg = className.substring(0, indexOfLastPeriod);
                    } else {
                        unqualifiedClass = className;
                    }
                    // The class counts as unregistered until its simple name is found among the
                    // registry values for its package.
                    fromNonRegisteredClass = true;
                    if (null != pkg) {
                        Iterator itr = modelRegistry.values(pkg);
                        while (itr.hasNext()) {
                            String classInRegistry = (String) itr.next();
                            if (classInRegistry.equals(unqualifiedClass)) {
                                fromNonRegisteredClass = false;
                                classFound = true;
                                break;
                            }
                        }
                    }
                    if (classFound) {
                        // Only registered classes are read. An unregistered class leaves info null
                        // and is reported below with key "9".
                        info = (ClassInfo) ClassPathRepository.getSerializedObject(className, INFO_EXTENSION);
                    }
                } else {
                    fromNonRegisteredClass = false;
                    // When no registry is available, every class is read directly from the class
                    // path.
                    info = (ClassInfo) ClassPathRepository.getSerializedObject(className, INFO_EXTENSION);
                }
            } catch (Exception cmre) {
                LOG.exception(cmre);
                logger.error("Failure loading Info resource for " + className);
                // Recording the name here makes the next attempt skip the registry check.
                noClassInfo.put(className, "");
                throw new WTIntrospectionException(cmre);
            }
            if (info == null) {
                if (logger.isDebugEnabled()) { 
                logger.debug("ClassInfo not loaded for " + className);
                }

                Object args[] = {className};
                // The name is recorded even when the lookup ends in the not-registered error.
                noClassInfo.put(className, "");
                if (fromNonRegisteredClass) {
                    throw new InfoNotFoundException(RESOURCE, introspectionResource.CLASS_NOT_REGISTERED, args);
                } else {
                    throw new InfoNotFoundException(RESOURCE, introspectionResource.INFO_NOT_FOUND, args);
                }
            }
            
            // Guards against a serialized file whose stored class name differs from the requested
            // name. This is reported as key "3".
            if (!className.equals(info.getClassname())) {
                Object[] args = {info.getClassname(), className};
                WTIntrospectionException e = new WTIntrospectionException(RESOURCE, introspectionResource.NAME_MISMATCH, args);
                throw e;
            }

        }

        LOG.exit(SIMPLE_CLASSNAME, "loadInfo(String,String)", info);	
        return info;
    }

    /**
     * @return true if the method was called during introspection
     */
    private static boolean calledFromIntrospection() {

        // Index 5 assumes a fixed number of stack frames between the caller of interest and this
        // method. Adding or removing a wrapping call changes which class is examined.
        String className = java.lang.Thread.currentThread().getStackTrace()[5].getClassName();
        if (className.startsWith("wt.introspection") && !className.endsWith("WTIntrospectorTest")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the given descriptor and replaces the owner
     * @param desc - the PropertyDescriptor to copy
     * @param newOwner - the name of the new owner
     * @throws IntrospectionException
     * @return a new descriptor with the replaced owner
     */
    public static PropertyDescriptor newPropertyDescriptor(PropertyDescriptor desc, String newOwner) throws IntrospectionException {
        PropertyDescriptor newDesc = desc;
        // When the owner already matches, the same instance is returned, not a copy.
        if (!newOwner.equals(desc.getValue(WTIntrospector.OWNER))) {
        if (desc instanceof IndexedPropertyDescriptor) {
            newDesc = new IndexedPropertyDescriptor(desc.getName(), desc.getReadMethod(), desc.getWriteMethod(), ((IndexedPropertyDescriptor)desc).getIndexedReadMethod(), ((IndexedPropertyDescriptor)desc).getIndexedWriteMethod());
        } else {
            // These constructors validate the accessor methods and may throw
            // IntrospectionException.
            newDesc = new PropertyDescriptor(desc.getName(), desc.getReadMethod(), desc.getWriteMethod());
        }

        newDesc.setDisplayName(desc.getDisplayName()); 
        newDesc.setShortDescription(desc.getShortDescription()); 
        newDesc.setPropertyEditorClass(desc.getPropertyEditorClass()); 
        newDesc.setExpert(desc.isExpert()); 
        newDesc.setBound(desc.isBound()); 
        newDesc.setConstrained(desc.isConstrained()); 

        // Every named attribute is copied across before OWNER is overwritten, so only the owner
        // differs from the source.
        for (Enumeration /*String*/ e = desc.attributeNames(); e.hasMoreElements();) {
        String name = (String)e.nextElement();
        newDesc.setValue(name, desc.getValue(name)); 
        }


        // set the owner. 
        newDesc.setValue(OWNER, newOwner);
        }
        
        return newDesc;

    }

    /**
     * Creates a new PropertyDescriptor that blends the properties of x and y. Read and write methods of x take
     * priority; display name, short description, editor class and attribute values of y take priority.
     * @param x - one of the Descriptors
     * @param y - the identified actual base descriptor for the property.
     * @param newOwner - the name of the new owner
     * @throws IntrospectionException
     * @return a new PropertyDescriptor that reflects a blend of the properties from x and y
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NP_NULL_ON_SOME_PATH",justification="Unexpected state.")
    public static PropertyDescriptor newPropertyDescriptor(PropertyDescriptor x, PropertyDescriptor y, String newOwner) throws IntrospectionException {

        // For each accessor, the method from x is used when present, and the one from y otherwise.
        Method readMethod = (x.getReadMethod() != null ? x.getReadMethod() : y.getReadMethod());
        Method writeMethod = (x.getWriteMethod() != null ? x.getWriteMethod() : y.getWriteMethod());
        PropertyDescriptor newDesc = null;
        // An indexed descriptor is built only when both inputs are indexed. Otherwise the indexed
        // accessors are dropped.
        if ((x instanceof IndexedPropertyDescriptor) && (y instanceof IndexedPropertyDescriptor)) {
            Method readIndexMethod = (((IndexedPropertyDescriptor)x).getIndexedReadMethod() != null ? ((IndexedPropertyDescriptor)x).getIndexedReadMethod() : ((IndexedPropertyDescriptor)y).getIndexedReadMethod());
            Method writeIndexMethod = (((IndexedPropertyDescriptor)x).getIndexedWriteMethod() != null ? ((IndexedPropertyDescriptor)x).getIndexedWriteMethod() : ((IndexedPropertyDescriptor)y).getIndexedWriteMethod());
            newDesc = new IndexedPropertyDescriptor(y.getName(), readMethod, writeMethod, readIndexMethod, writeIndexMethod);
        } else {
            // A failure here is logged instead of thrown. The fallback below then reuses x itself,
            // so x is modified in place.
            try {
                newDesc = new PropertyDescriptor(y.getName(), readMethod, writeMethod);
            } catch (Exception exc) {
                logger.error(exc);
            }
        }
        
    
        if (newDesc == null) {
            logger.warn("Unexpected state in newPropertyDescriptor for " + newOwner + ":");
            logger.warn("  x name: " + x.getName());
            logger.warn("  y name: " + y.getName());
            logger.warn("    getter: " + readMethod);
            logger.warn("    setter: " + writeMethod);
            logger.warn("  x getter: " + x.getReadMethod());
            logger.warn("  x setter: " + x.getWriteMethod());
            logger.warn("  y getter: " + y.getReadMethod());
            logger.warn("  y setter: " + y.getWriteMethod());            
            
            newDesc = x;
        }

        // For display name, short description and editor, y wins and x is the fallback. A null in
        // both leaves the new descriptor's default.
        if (y.getDisplayName() != null) {
            newDesc.setDisplayName(y.getDisplayName()); 
        } else if (x.getDisplayName() != null) {
            newDesc.setDisplayName(x.getDisplayName()); 
        }

        if (y.getShortDescription() != null) {
            newDesc.setShortDescription(y.getShortDescription()); 
        } else if (x.getShortDescription() != null) {
            newDesc.setShortDescription(x.getShortDescription()); 
        }
        
        if (y.getPropertyEditorClass() != null) {
            newDesc.setPropertyEditorClass(y.getPropertyEditorClass()); 
        } else if (x.getPropertyEditorClass() != null) {
            newDesc.setPropertyEditorClass(x.getPropertyEditorClass()); 
        }
        
        // A flag is set when either descriptor sets it.
        newDesc.setExpert(x.isExpert() | y.isExpert()); 
        newDesc.setBound(x.isBound() | y.isBound()); 
        newDesc.setConstrained(x.isConstrained() | y.isConstrained()); 
    
        // The attributes of x are copied first, so that the loop below lets y overwrite any name
        // the two share.
        for (Enumeration /*String*/ e = x.attributeNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            newDesc.setValue(name, x.getValue(name));
        }

        // Override the x descriptor with the y descriptor.
        for (Enumeration /*String*/ e = y.attributeNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            newDesc.setValue(name, y.getValue(name));
        }

        // set the owner.
        newDesc.setValue(OWNER, newOwner);

        return newDesc;
    
    }
    
    /**
     * Takes a string and truncates it to at most 28 characters.
     */
    public static String truncatedColumnName(String name) {
        // For example, a 30-character name keeps its first 28 characters. Null stays null.
        return (name == null) ? null : (name.length() > 28) ? name.substring(0, 28) : name;
    }

    
}
