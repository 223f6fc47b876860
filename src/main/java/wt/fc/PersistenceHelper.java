package wt.fc;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.Oracle;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.query.NavigateSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class PersistenceHelper implements Serializable {

    private static final String RESOURCE = "wt.fc.fcResource";
    private static final String CLASSNAME = PersistenceHelper.class.getName();
    private static final Logger LOGGER = LogR.getLogger("wt.fc.helper");

    public static final PersistenceManager manager =
	(PersistenceManager)ServiceFactory.getService(PersistenceManager.class);

    /**
     * the string encoding of the database, null if the database can handle
     * unicode directly
     */
    public static final String DB_ENCODING;

    /**
     * the maximum number of bytes per character in the current database charset
     */
    public static final int DB_MAX_BYTES_PER_CHAR;

    /**
     * the maximum size (in bytes) of a character based column
     */
    public static final int DB_MAX_SQL_STRING_SIZE;

    /**
       Map of distinct classnames to canonical classname (interned String).
     **/
    private static ConcurrentHashMap<String,String> classNameMap = new ConcurrentHashMap();

    /**
       Map of distinct classnames to Class.
     **/
    private static ConcurrentHashMap<String,Class>  nameClassMap = new ConcurrentHashMap();
    
    private static class PatternReplacement {
          
        private Pattern pattern;
        private String replacement;
          
        PatternReplacement(Pattern pattern, String replacement) {
            this.pattern = pattern;
            this.replacement = replacement;
        }
          
        public String getPattern() {
            return pattern.toString();
        }

        public String getReplacement() {
            return replacement;
        }

        public String replaceAll(String string) {
            Matcher m = pattern.matcher(string);
            // find() searches anywhere in the name, so a pattern matches a substring unless it is
            // anchored with \A and \z.
            if (m.find()) { // matches apply to substrings of the string
                return m.replaceAll(replacement);
            } else {
                return string;
            }
        }
    }

    /**
       a List of PatternReplacement objects (if any). These describe mappings from classnames to
       classnames, applied in the order of the numeric suffix of their property names.
       For example, given the following properties:
       <PRE>
       wt.fc.PersistenceHelper.classNameMapping.pattern.01=\A(janeiro)\p{Space}(2003)\z
       wt.fc.PersistenceHelper.classNameMapping.replacement.01=wt.fc.BinaryPersistable\$1
       wt.fc.PersistenceHelper.classNameMapping.pattern.02=\A(wt.fc.BinaryPersistable)\z
       wt.fc.PersistenceHelper.classNameMapping.replacement.02=wt.fc.Persistable
       </PRE>
       consider a classname 'janeiro 2003'. Applying these two mappings would first change
       'janeiro 2003' to 'wt.fc.BinaryPersistable$1', and then remap 'wt.fc.BinaryPersistable$1'
       to 'wt.fc.Persistable'.
     **/
    private static ArrayList patternReplaceSequence = new ArrayList();
    public static final int NAVIGATE_RESULT_ROLE_INDEX = 0;
    public static final int NAVIGATE_RESULT_LINK_INDEX = 1;

    static {
	try {
	    WTProperties prop = WTProperties.getLocalProperties();
	    Datastore ds = DataServiceFactory.getDefault().getDatastore();
	    // Only Oracle reports a charset here; other datastores are treated as storing unicode
	    // directly, one byte per char.
	    String encoding = ds instanceof Oracle
		? prop.getProperty("wt.db.encoding")
		: null;
	    DB_ENCODING = encoding != null ? encoding.intern() : null;
	    DB_MAX_BYTES_PER_CHAR = ds instanceof Oracle
		? prop.getProperty("wt.db.maxBytesPerChar", 1)
		: 1;
	    DB_MAX_SQL_STRING_SIZE = prop.getProperty("wt.db.maxSqlStringSize", 4000);

            String patternPrefix = CLASSNAME + ".classNameMapping.pattern.";
            String replacementPrefix = CLASSNAME + ".classNameMapping.replacement.";
            // A TreeMap keyed by Integer orders mappings numerically, so suffix 10 follows 9
            // rather than 1.
            TreeMap patternReplacementMap = new TreeMap();
            for (Iterator iter = prop.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry)iter.next();
                String key = (String)entry.getKey();
                if (key.startsWith(patternPrefix)) {
                    String pattern = (String)entry.getValue();
                    String suffix = key.substring(patternPrefix.length());
                    Integer suffixIndex;
                    try {
                        // Leading zeros parse away, so "01" and "1" collide and the later entry
                        // wins. The replacement key keeps the suffix as written, so pattern.01
                        // pairs with replacement.01.
                        suffixIndex = new Integer(suffix);
                    }
                    catch (NumberFormatException nfexc) {
                        throw new NumberFormatException("Properties starting with '" +
                                    patternPrefix + "' must end with a decimal integer (found '" + suffix + "')");
                    }
                    String replacementKey = replacementPrefix + suffix;
                    String replacement = prop.getProperty(replacementKey);
                    // Every pattern needs its replacement; a missing one fails class
                    // initialization.
                    if (replacement != null) {
                        try {
                            patternReplacementMap.put(suffixIndex, 
                                new PatternReplacement(Pattern.compile(pattern), replacement));
                        }
                        catch (PatternSyntaxException psexc) {
                            throw new WTException(psexc, "The property value '" + pattern + "' for property named '" +
                                key + "' is not a valid regular expression.");
                        }
                    }
                    else {
                        throw new WTException("The property '" + key + "' must be paired with another property named '" +
                            replacementKey + "'");
                    }
                }
            }
            patternReplaceSequence.addAll(patternReplacementMap.values());
            if (LOGGER.isInfoEnabled()) {
                for (Iterator iter = patternReplaceSequence.iterator(); iter.hasNext();) {
                    PatternReplacement pattReplc = (PatternReplacement)iter.next();
                    LOGGER.info("Configured to map regex '" + pattReplc.getPattern() +
                        "' to '" + pattReplc.getReplacement() +"'");
                }
            }
	}
	catch(Throwable thr) {
	    // Any bad property aborts class loading, so every later use of PersistenceHelper fails
	    // with NoClassDefFoundError.
	    throw new ExceptionInInitializerError(thr);
	}
    }

    /**
     * 
     * @param obj
     * @return Timestamp the date the object was created, or null if the object
     * is neither persistent nor deleted
     */
    public static Timestamp getCreateStamp(Persistable obj) {
	if(isPersistent(obj) || isDeleted(obj)) 
	    return obj.getPersistInfo().getCreateStamp();
	else
	    return null;
    }


    /**
     * 
     * @param obj 
     * @return Timestamp the date the object was last modified, or null if the object
     * is neither persistent nor deleted
     */
    public static Timestamp getModifyStamp(Persistable obj) {
	if(isPersistent(obj) || isDeleted(obj))
	    return obj.getPersistInfo().getModifyStamp();
	else
	    return null;
    }

    /**
     * @param obj  the <code>Persistable</code> whose objectIdentifier
     *      is returned.
     * @return ObjectIdentifier the ObjectIdentifier for the object
     * or null if <code>obj</code> or its <code>PersistInfo</code> is null.
     */
    public static ObjectIdentifier getObjectIdentifier(Persistable obj) {
        ObjectIdentifier objectIdentifier = null;
        if (obj != null) {
            PersistInfo pInfo = obj.getPersistInfo();
            if (pInfo != null) {
                objectIdentifier = pInfo.getObjectIdentifier();
            }
        }
	return objectIdentifier;
    }

    /**
     * 
     * @param obj
     * @return boolean whether the object has a PersistInfo that is set deleted
     * @link wt.fc.PersistInfo#isDeleted()
     */
    public static boolean isDeleted(Persistable obj) {
	if(obj == null || obj.getPersistInfo() == null)
	    return false;
	else
	    return obj.getPersistInfo().isDeleted();
    }


    /**
     * 
     * @param obj
     * @param otherObj
     * @return boolean whether both objects are persistent and have equal
     * ObjectIdentifiers
     * @link wt.fc.PersistenceHelper#isPersistent()
     * @link wt.fc.PersistenceHelper#getObjectIdentifier()
     * @link wt.fc.ObjectIdentifier#equals()
     */
    public static boolean isEquivalent(Persistable obj, Persistable otherObj) {
	if(isPersistent(obj) && isPersistent(otherObj)) {
            ObjectIdentifier oid1 = getObjectIdentifier(obj);
            ObjectIdentifier oid2 = getObjectIdentifier(otherObj);
            // Both objects are persisted, so oid1 is taken to be non-null here.
            return oid1.equals(oid2);
        }
        return false;
    }

    /**
     * @param obj the <code>Persistable</code> whose persistent state is checked
     * @return boolean whether the object is persistent
     * @link wt.fc.PersistInfo#isPersisted()
     */
    public static boolean isPersistent(Persistable obj) {
	boolean persistent = false;
	if (obj != null) {
	    PersistInfo pInfo = obj.getPersistInfo();
	    if (pInfo != null) {
		persistent = pInfo.isPersisted();
            }
	}
	return persistent;
    }
    
    /**
     * @param obj the <code>Object</code> whose persistent state is checked
     * @return boolean true if obj is an instance of {@link wt.fc.Persistable}
     * and is <tt>persistent</tt>, false if not
     * @link wt.fc.PersistInfo#isPersisted()
     * @see Persistable
     */
    public static boolean isPersistent(Object obj) {
      return ((obj instanceof wt.fc.Persistable) ? isPersistent((wt.fc.Persistable)obj) : false);
    }
    
/**
 * Makes the PersistInfo of pObj non-persistent, if it has one.
 */
public static void makeNonPersistent(Persistable pObj)
{
	// pObj must not be null.
	PersistInfo pInfo = pObj.getPersistInfo();
	if (pInfo != null) pInfo.makeNonPersistent();
}

/**
 * Returns the SearchCondition which excludes all objects which have an
 * ObjectIdentifier (i.e., are persisted in the database) from search results.
 */
public static SearchCondition getUnassignedOidSearchCondition(Class qClass)
	throws QueryException
{
	// Id 0 marks an identifier that has not been assigned yet.
	return new SearchCondition(qClass, "thePersistInfo.theObjectIdentifier.id", "=", 0L);
}

/**
 * Returns the QueryResult object which contains all Persistable subclasses
 * which have not yet had an ObjectIdentifier (i.e., which are still new local
 * objects).
 */
public static QueryResult getUnassignedObjects() throws QueryException, WTException
{
	QuerySpec qSpec = new QuerySpec(Persistable.class);
	qSpec.appendWhere(getUnassignedOidSearchCondition(Persistable.class), new int[]{0});
	return manager.find(qSpec);
}

  /**
   * @return a NavigateSpec useful for navigation through the specified Persistable link.
   */
public static NavigateSpec buildNavigateSpec(Object pObj, String lName, Class lClass, boolean isForward)
    throws WTException
{
    NavigateSpec navigateSpec = null; try {
	navigateSpec = new NavigateSpec(lClass, lName, pObj);
    
	navigateSpec.setSelect(NAVIGATE_RESULT_ROLE_INDEX, true);
	// Backward navigation also selects the link object, so results hold the role at index 0 and
	// the link at index 1.
	if(!isForward) navigateSpec.setSelect(NAVIGATE_RESULT_LINK_INDEX, true);
    } 

    catch(WTPropertyVetoException pvexc) { throw new WTException(pvexc); }

    return navigateSpec;
}

/**
 * @return a QueryResult containing both the query results and the LinkVector used to find
 * them.
 */
public static QueryResult navigate(Object pObj, String lName, 
    Class lClass, boolean isForward)
    throws WTException 
{
    LinkInfo lInfo = (LinkInfo) WTIntrospector.getClassInfo(lClass);
    LinkVector lVec = new LinkVector(pObj, isForward, lInfo, lName);
    // The find fills lVec, so the result carries the links used to reach each object.
    lVec = (LinkVector) manager.find(buildNavigateSpec(pObj, lName, lClass, isForward), lVec);
    return new QueryResult(lVec);
}

/**
 * @return boolean whether PersistInfo.isVerified() is true
 * @link PersistInfo#isVerified()
 */
public static boolean isVerified(Persistable pObj)
{
	boolean verified = false;
	PersistInfo pInfo = pObj.getPersistInfo();
	if (pInfo != null) verified = pInfo.isVerified();
	return verified;
}

/**
 * Uses PersistInfo.setVerified() to set/reset the verified flag in the specified
 * Persistable's PersistInfo object.  If there is no PersistInfo object available, this
 * method creates a new one and associates it with the specified Persistable.
 * @throws WTPropertyVetoException if PersistInfo.setVerified() throws one.
 * @link PersistInfo#setVerified(boolean)
 */
public static void setVerified(Persistable pObj, boolean isVerified) 
		throws WTException, WTPropertyVetoException
{
	PersistInfo pInfo = pObj.getPersistInfo();
	if (pInfo == null) {
		// Creates PersistInfo lazily so the flag can be set on an object that has none.
		pInfo = PersistInfo.newPersistInfo();
		pObj.setPersistInfo(pInfo);
	}
	pInfo.setVerified(isVerified);
}

public static WTList navigateToOtherSideObjectList(Object ref, String roleAName, Class roleBClass)
	throws WTException 
{
	// Build navigation query
	QuerySpec qs = PersistenceServerHelper.buildLinkRoleQuerySpec(ref, roleAName, roleBClass);
	WTList aList = new WTArrayList();
	manager.find(qs, aList);
	return aList;
}

  /**
   * Decides if a string can be stored in a database column of the given maximum length.
   * This method is only as good as the character set conversion in java.
   * @return false if unencoded string length is greater than specified maxLength or if
   * the string size in the database encoding is greater than the byte limit derived from
   * maxLength and the database settings.
   * @param string the string to be checked
   * @param maxLength the length of the corresponding column in the database schema
   **/
  public static boolean checkStoredLength(String string, int maxLength) {
    return checkStoredLength(string, maxLength, true);
  }

  /**
   * @param checkLengths if false, only the unencoded string length is checked against the
   * specified maxLength and any db length checking is omitted
   * @see checkStoredLength(String string, int maxLength)
   **/
  public static boolean checkStoredLength(String string, int maxLength, boolean checkLengths) {
    int unencodedLength = string != null ? string.length() : 0;
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("checkStoredLength(): length=" + unencodedLength +
                                " maxLength=" + maxLength + " value=" + string);
    }
    if (unencodedLength > maxLength) {
      return false;
    }
    else if (!checkLengths) {
      return true;
    }

    // Byte budget is the column length times the widest char of the charset, capped by the largest
    // character column. For example, 2000 chars at 3 bytes per char gives 6000, capped to the
    // default 4000.
    int lengthLimit = maxLength * DB_MAX_BYTES_PER_CHAR;
    if (lengthLimit > DB_MAX_SQL_STRING_SIZE) {
      lengthLimit = DB_MAX_SQL_STRING_SIZE;
    }

    int encodedLength;
    
    // An empty string, or a database that takes unicode directly, is measured in chars.
    if (DB_ENCODING == null || unencodedLength == 0) {
      LOGGER.debug("checkStoredLength(): no encoding");
      encodedLength = unencodedLength;
    }
    else if ("UTF8".equals(DB_ENCODING)){
      LOGGER.debug("checkStoredLength(): UTF8 encoding");
      encodedLength = unencodedLength * 3;
      if (encodedLength > lengthLimit) {
        // The 3-byte worst case exceeded the limit, so the exact UTF-8 size is counted char by
        // char: ASCII costs 1, up to 0x7FF costs 2, anything higher costs 3. Each surrogate half
        // of a supplementary char counts 3, so a pair counts 6 bytes.
        encodedLength = 0;  //start over
        for (int i = 0; i < unencodedLength; i++) {
          int unicode = string.charAt(i);
          if (unicode < 0x00 || unicode > 0x7f) {
            encodedLength = encodedLength + 1;
            if (unicode > 0x07ff) {
            encodedLength++;
            }
          }
          encodedLength++;
        }
      }
    }
    else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("checkStoredLength(): encoding=" + DB_ENCODING);
      }
      try {
        // If the encoding is unknown, the char count is used instead, which may understate the
        // bytes.
        encodedLength = string.getBytes(DB_ENCODING).length;
      }
      catch (Exception exc) {
        exc.printStackTrace();
        encodedLength = string.length();
      }
    }
    
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("checkStoredLength(): byteLength=" + encodedLength +
                   " byteLimit=" + lengthLimit);
    }
    return encodedLength <= lengthLimit;
  }

  public static String truncateStoredLength(String string, int maxLength) {
    if (string == null) {
       LOGGER.debug("trucateStoredLength() null string");
      return null;
    }
    int unencodedLength;
    String truncatedString = string;

    unencodedLength = string.length();
    if (LOGGER.isDebugEnabled()) {
       LOGGER.debug("trucateStoredLength(): length=" + unencodedLength +
                                 " maxLength=" + maxLength + " value=" + string);
    }
    if (unencodedLength > maxLength) {
      // Cuts to maxLength chars first, so the byte checks below work on at most maxLength chars.
      truncatedString = string.substring(0, maxLength);
      unencodedLength = truncatedString.length();
    }

    int lengthLimit = maxLength * DB_MAX_BYTES_PER_CHAR;
    if (lengthLimit > DB_MAX_SQL_STRING_SIZE) {
      lengthLimit = DB_MAX_SQL_STRING_SIZE;
    }

    // No charset means chars and bytes match one to one, so the byte limit applies as a char
    // count.
    if (DB_ENCODING == null) {
      LOGGER.debug("trucateStoredLength(): no encoding");
      if (lengthLimit < unencodedLength) {
        truncatedString = truncatedString.substring(0, lengthLimit);
      }
    }
    else if (DB_ENCODING.equals("UTF8")) {
      LOGGER.debug("trucateStoredLength(): UTF8 encoding");

      // The counting pass runs only when the 3-byte worst case could reach the limit; otherwise
      // every char fits and the cut at maxLength stands.
      if (unencodedLength * 3 >= lengthLimit) {
        int encodedLength = 0;
        for (int i = 0; i < unencodedLength; i++) {
          int unicode = truncatedString.charAt(i);
          if (unicode < 0x00 || unicode > 0x7f) {
            encodedLength = encodedLength + 1;
            if (unicode > 0x07ff) {
              encodedLength++;
            }
          }
          encodedLength++;
          if (encodedLength > lengthLimit) {
            // Reusing lengthLimit as a char index: the cut falls just before char i, the first
            // char whose bytes pass the limit. For example, with a 5-byte limit and "abc" plus two
            // 2-byte chars, the total reaches 7 at index 4, so the result keeps 4 chars.
            lengthLimit = i;
            break;
          }
        }
      }
      if (lengthLimit < unencodedLength) {
        truncatedString = truncatedString.substring(0, lengthLimit);
      }
    }

    else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("trucateStoredLength(): encoding=" + DB_ENCODING);
      }
      // Each byte in the encoded string corresponds to at most one char, so the
      // string can be cut at lengthLimit chars before checking the encoded size.
      if (lengthLimit < unencodedLength) {
        truncatedString = truncatedString.substring(0, lengthLimit);
      }
      try {
        // Drops one char at a time until the encoded form fits. If the encoding is unsupported,
        // the catch leaves the char-cut string as it stands.
        while (truncatedString.getBytes(DB_ENCODING).length > lengthLimit) {
          truncatedString = truncatedString.substring(0, truncatedString.length() - 1);
        }
      }
      catch (Exception exc) {
        exc.printStackTrace();
      }
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("trucateStoredLength(): charLength=" + truncatedString.length() +
                                 " value=" + truncatedString);
    }
    return truncatedString;
  }

  /**
   * @param target the Object that would be stored in the database if a field of the object parameter were to 
   *               be saved via a UPDATE statement
   * @param value the value of the field to be stored in a database table defined by the target parameter
   * @return the length of the value parameter when mapped into the character set encoding of the database
   *     or the unencoded length if the database can handle unicode
   **/
   public static int getStoredLength(Object target, String value) {
     int unencodedLength = value != null ? value.length() : 0;
     int encodedLength;
     if (DB_ENCODING == null || unencodedLength == 0 || !(target instanceof ObjectMappable)) {
       encodedLength = unencodedLength;
     }
     else if ("UTF8".equals(DB_ENCODING)){
      encodedLength = 0;
      for (int i = 0; i < unencodedLength; i++) {
        int unicode = value.charAt(i);
        // Unlike the length checks, a zero char counts 2 bytes here, as 0x00 is tested by "<
        // 0x01".
        if (unicode < 0x01 || unicode > 0x7f) {
          encodedLength = encodedLength + 1;
          if (unicode > 0x07ff) {
            encodedLength++;
          }
        }
        encodedLength++;
      }
    }
    else {
      try {
        encodedLength = value.getBytes(DB_ENCODING).length;
      }
      catch (Exception exc) {
        exc.printStackTrace();
        encodedLength = value.length();
      }
    }
    return encodedLength;
  }

  /**
   * @param target the Object that would be stored in a database field if a field of the object parameter were to 
   *               be saved via a UPDATE statement
   * @param value the value of the field to be stored in a database table defined by the target parameter
   * @param fieldLength the length of the database field
   * @return a String that will fit into a database field, or the first <code>fieldLength</code> characters
   *     of the <code>value</code> parameter if the database can handle unicode
   **/
   public static String truncateStoredLength(Object target, String value, int fieldLength) {
     String truncatedString = "";
     if (DB_ENCODING == null || value == null || !(target instanceof ObjectMappable)) {
       // A null value, or one of at most fieldLength chars, is returned unchanged; it is never padded.
       truncatedString = (value == null || value.length() <= fieldLength) ? value : value.substring(0, fieldLength);
    }
    else if ("UTF8".equals(DB_ENCODING)) {
       int encodedLength = 0;
       // The loop walks at most fieldLength chars; fieldLength is also used as the byte budget.
       for (int i = 0; i < fieldLength && i < value.length(); i++) {
        int unicode = value.charAt(i);
        if (unicode < 0x01 || unicode > 0x7f) {
          encodedLength = encodedLength + 1;
          if (unicode > 0x07ff) {
            encodedLength++;
          }
        }
        encodedLength ++;
        if (encodedLength > fieldLength) {
          // fieldLength becomes the index of the first char that would overflow, so substring
          // keeps only the chars before it.
          fieldLength = i;
          break;
        }
      }
       truncatedString = value.substring(0, Math.min(fieldLength, value.length()));
    }
     else {
    try {
      truncatedString = value.substring(0, Math.min(fieldLength, value.length()));
      while (truncatedString.getBytes(DB_ENCODING).length > fieldLength) {
        truncatedString = truncatedString.substring(0, truncatedString.length() - 1);
      }
    }
    catch (Exception exc) {
      exc.printStackTrace();
      truncatedString = value.substring(0, Math.min(fieldLength, value.length()));
    }
     }
     return truncatedString;
  }

  public static boolean equals(Persistable obj, Object other) {
    if (obj == other)
      return true;
    if (obj == null)
      return other == null;
    if (other == null || other.getClass() != obj.getClass())
      return false;

    PersistInfo pInfo = obj.getPersistInfo();
    ObjectIdentifier oid = pInfo == null ? null : pInfo.getObjectIdentifier();
    // An object without an assigned identifier equals only itself, matching the identity hash used
    // below for such objects.
    if (oid == null || oid.isNotAssigned())
      return false;

    pInfo = ((Persistable)other).getPersistInfo();
    ObjectIdentifier roid = pInfo == null ? null : pInfo.getObjectIdentifier();
    // Only the other side's identifier being present is checked, then the two ids are compared;
    // the class equality above keeps ids from different types apart.
    if (roid == null)
      return false;
    long id = oid.getId();
    long rid = roid.getId();
    return id == rid;
  }

  public static int hashCode(Persistable obj) {
    ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(obj);
    // Assigned objects hash by identifier, so equal persisted copies land in the same bucket.
    if (oid != null && !oid.isNotAssigned())
      return oid.hashCode();
    else
      // Without an assigned identifier, just distinguish instances uniquely.
      return System.identityHashCode(obj);
  }

  /**
     @return the canonical String name of the supplied classname if available
   **/
  public static String getMappedClassname(String classname) {
    if (classname != null) {
      String mappedName = (String)classNameMap.get(classname);
      if (mappedName == null) {
        classname = addToClassnameMaps(classname);
      }
      else {
        classname = mappedName;
      }
    }
    return classname;
  }

  /**
     @return the Class instance corresponding to the supplied classname
   **/
  public static Class getClass(String classname) {
    Class cl = null;
    if (classname != null) {
      cl = (Class)nameClassMap.get(classname);
      if (cl == null) {
        String mappedName = addToClassnameMaps(classname);
        cl = (Class)nameClassMap.get(mappedName);
      }
    }
    return cl;
  }

  /**
     @return the canonical String name (interned) of the supplied classname if available,
      and adds it to the class information maps if necessary
   **/
  private static String addToClassnameMaps(String classname) {
      String mappedName = mapClassname(classname);
      Class mappedClass = null;
      try {              
        // When the mapped name loads, the Class supplies the canonical spelling. When it doesn't
        // load, the mapped name is still cached, but getClass returns null for it.
        mappedClass = Class.forName(mappedName);
        mappedName = mappedClass.getName();   // Get name directly from class for consistency
      }
      catch(ClassNotFoundException e) { }

      // Interning makes every canonical name one shared instance, so callers may compare with ==.
      mappedName = mappedName.intern();
      // Only the canonical name is cached as a key. The raw input name is mapped again on each
      // lookup unless it is already canonical.
      classNameMap.put(mappedName, mappedName);  // classname mapped to itself
      if (mappedClass != null) {
        nameClassMap.put(mappedName, mappedClass);
      }
      return mappedName;
  }

  /**
     If any patterns are configured in wt.fc.PersistenceHelper.classNameMapping.pattern.*
     properties, this method will return
     a String that results from sequential replacement of each of the patterns with their
     associated replacement strings. 
     @return the String to be used to map a persistence classname
   **/
  static String mapClassname(String classname) {
      if (patternReplaceSequence.size() > 0) { 
          for (Iterator iter = patternReplaceSequence.iterator(); iter.hasNext();) {
              PatternReplacement pattReplc = (PatternReplacement)iter.next();
              String replName = pattReplc.replaceAll(classname);
              // Reference comparison is enough: replaceAll returns the same instance when nothing
              // matched, so a new string means a mapping applied.
              if (classname != replName) {
                  if (LOGGER.isTraceEnabled()) {
                      LOGGER.trace("mapClassName: " + "name=" + classname + " mapped=" + replName);
                  }
                  // Mappings chain, so each later pattern sees the output of the earlier ones, in
                  // ascending suffix order.
                  classname = replName;     // this allows the next pattern replacement to act on the result
              }
          }
      }
      return classname;
  }

}
