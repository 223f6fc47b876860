package wt.adapter;

import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.object.factory.Webject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.adapter.attribute.AttributeHelper;
import wt.clients.vc.CheckInOutTaskLogic;
import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.federation.FederationUtilities;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAValueUtility;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.introspection.WTIntrospectionException;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.pds.PDSObjectInput;
import wt.query.WindchillSearchService;
import wt.session.SessionMgr;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.Workable;

public abstract class BasicWebjectDelegate extends WebjectConstants implements WebjectDelegate, Externalizable {

    private static final String RESOURCE = "wt.adapter.adapterResource";
    private static final String CLASSNAME = BasicWebjectDelegate.class.getName();
    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = -4753740290956700017L;
    protected static final long OLD_FORMAT_VERSION_UID = -8853844739639935062L;

    private static boolean VERBOSE = false;
    private static boolean ENCODE_ATTRIBUTE_NAMES;
    static {
        try {
            WTProperties props = WTProperties.getLocalProperties();
            VERBOSE = props.getProperty("wt.adapter.verboseWebject", false);
            ENCODE_ATTRIBUTE_NAMES = props.getProperty("wt.adapter.encodeAttributeNames", true);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            throw new ExceptionInInitializerError(ex);
        }
    }

    private static ReferenceFactory referenceFactory = new ReferenceFactory();
    private static AttributeHelper attributeHelper = new AttributeHelper();

    public static final String CLASS_ID = "class";
    public static final String IDENTITY = "identity";
    public static final String OBJECT_ID = "obid";
    public static final String ATTRIBUTE = "ATTRIBUTE";
    public static final String CLASS = "CLASS";
    public static final String FIELD = "FIELD";
    public static final String GROUP_OUT = "GROUP_OUT";
    public static final String WHERE = "WHERE";

    /**
     * Public no-argument constructor, required for Externalizable objects and their subclasses.
     **/
    public BasicWebjectDelegate() {
    }

    /**
     * Performs low-level serialization of the contents of the delegate.
     **/
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version marker is written before the superclass data because readExternal reads this
        // long first to choose how to decode the rest of the stream.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Performs low-level deserialization of the contents of the delegate.
     **/
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // This reads the leading version long that writeExternal wrote, then dispatches on it with
        // read and log both false.
        readVersion(this, input, input.readLong(), false, false);
    }

    /**
     * Version-specific Deserialization routine.
     * 
     * @return boolean true if processing completed normally, false if processing was interrupted.
     **/
    protected boolean readVersion(BasicWebjectDelegate wd, ObjectInput input,
            long version, boolean read, boolean log) throws IOException, ClassNotFoundException{

        boolean readCompletedNormally = true;
        // With the current version and log set, the superclass data is not read. This is the
        // branch reached when readOldVersion re-enters this method after an older superclass
        // layout.
        if (version == EXTERNALIZATION_VERSION_UID) {
            if ( !log ) {
                super.readExternal(input);
            }//end if(!log)
        } else {
            // Any version other than the current one goes to readOldVersion, including the old
            // format constant and versions known only to the superclass.
            readCompletedNormally = readOldVersion(input, version, read, log);
            // blobs read through the persistence layer are flagged for rewriting in the current format
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return readCompletedNormally;
    }

    /**
     * Old Data Structure version deserialization routine.
     * 
     * @param log boolean If true, an unknown version is rejected with an InvalidClassException.
     * @return boolean true if processing completed normally, false if processing was interrupted.
     **/
    private boolean readOldVersion(ObjectInput input, long version, boolean read, boolean log) throws IOException, ClassNotFoundException {
        boolean readCompletedNormally = true;
        // For OLD_FORMAT_VERSION_UID nothing more is read here and true is returned.
        if (version != OLD_FORMAT_VERSION_UID) {
            // log is true only on the nested call below. A second unrecognized version at that
            // point is rejected instead of recursing again.
            if ( log ) {
                throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" +
                        version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
            } else {
                // Any other version is handed to the superclass reader.
                readCompletedNormally = super.readVersion(this, input, version, false, false);
                // If the superclass read succeeded and the stream was not already fully consumed
                // (read is false), another version long follows, except after the one listed
                // version. That long is read and checked with log set to true, so an unknown value
                // ends in InvalidClassException.
                if (readCompletedNormally && !read && version != 957977401221134810L) {
                    readVersion(this, input, input.readLong(), false, true);
                }//end if
            } //end else
        }//end main if
        return readCompletedNormally;
    }

    // Utility methods that are available for the concrete subclass to use.

    public String getProperty(Webject wo, String property) {
        // Returns null when the parameter is absent.
        String value = wo.paramValue(property, null);
        if (VERBOSE) {
            debug("getProperty() for " + property + " value is " + value);
        }
        return value;
    }

    /**
     * Collects every value of a multi-valued parameter. Empty strings are dropped, so the result
     * can be shorter than the number of values supplied, and a missing parameter gives an empty
     * array rather than null.
     */
    public String[] getProperties(Webject wo, String property) {
        Vector values = new Vector();

        Enumeration enumVal = wo.paramValues(property);
        if (enumVal != null) {
            while (enumVal.hasMoreElements()) {
                Object value = enumVal.nextElement();
                if (!value.equals("")) {
                    values.addElement(value);
                }
            }
        }
        String[] returnVal = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            returnVal[i] = (String) values.elementAt(i);
        }
        return returnVal;
    }

    public void addAttributeToNode(Element node, String name, String value) {
        node.addAtt(new Att(name, value));
    }
    
    /**
     * getObjectPropertyValueString This method utilizes the attribute helper object to get the object property.
     * 
     * @param object object holds the attributes
     * @param attribute name of the attribute to retrieve value. For IBA attribute, use "I.***" format
     * @param locale locale to get localized string value.
     * @return the value of the attribute. Throws WTIntrospectionException.
     */

    public String getObjectPropertyValueString(Object object, String attribute, Locale locale) throws WTException, WTIntrospectionException {
        return getObjectPropertyValueString(object, attribute, locale, null);
    }

    /**
     * getObjectPropertyValueString This method utilizes the attribute helper object to get the object property.
     * 
     * @param object object holds the attributes
     * @param attribute name of the attribute to retrieve value. For IBA attribute, use "I.***" format
     * @param locale locale to get localized string value.
     * @param interpretiveProperties properties controlling the interpretation and formatting of the value
     * @return the value of the attribute. Throws WTIntrospectionException.
     */

    public String getObjectPropertyValueString(Object object, String attribute, Locale locale, Properties interpretiveProperties)
            throws WTException, WTIntrospectionException {
        return getAttributeHelper().getObjectPropertyValueString(object, attribute, locale, interpretiveProperties);
    }

    /**
     * Builds a map from attribute name to value with surrounding single quotes removed. Logical
     * operators and nested conditions are only logged. The conditions are flattened, so AND/OR
     * structure is lost, and a repeated attribute keeps the value of its last condition.
     */
    public Hashtable parseWhere(String where) throws WebjectServiceException {

        Vector token = null;
        String operator = null;
        IeNestedCondition nestedCondition = null;

        IeWhereParser parser = new IeWhereParser();
        Vector parse = parser.parseWhere(where);
        Object obj;

        Hashtable attributeTable = new Hashtable();

        for (int t = 0; t < parse.size(); t++) {
            obj = parse.elementAt(t);
            if (obj instanceof IeCondition) {
                token = (Vector) obj;
                if (VERBOSE) {
                    System.out.println("---Search Condition");
                    System.out.println("    Attribute: " + token.elementAt(0));
                    System.out.println("     Operator: " + token.elementAt(1));
                    System.out.println("        Value: " + token.elementAt(2));
                }
                // Element 0 of a condition is the attribute name and element 2 is its value.
                // Element 1, the operator, is not stored.
                attributeTable.put((String) token.elementAt(0), removeQuotes((String) token.elementAt(2)));

            } else if (obj instanceof String) {
                operator = (String) obj;
                if (VERBOSE) {
                    System.out.println("---Logical Operator");
                    System.out.println("     Operator: " + operator);
                }
            } else if (obj instanceof IeNestedCondition) {
                nestedCondition = (IeNestedCondition) obj;
                if (VERBOSE) {
                    System.out.println("---Nested Condition");
                }
            } else {
                if (VERBOSE) {
                    System.out.println("---Other");
                    System.out.println("        Other: " + obj.toString());
                }
            }//end else
        }//end for (int t = 0; t < parse.size(); t++)

        return attributeTable;

    }//end parseWhere(String)

    protected Element createNode(Object object, String[] attributes, Locale locale) throws WTException {
        return createNode(object, attributes, locale, null, false);
    }

    protected Element createNode(Object object, String[] attributes, Locale locale, Properties interpretiveProperties) throws WTException {
        return createNode(object, attributes, locale, interpretiveProperties, false);
    }

    /**
     * @exception WTException includes WTIntrospectionException
     */
    protected Group createGroup(Enumeration elements, String[] attributes, Locale locale) throws WTException {
        return createGroup(elements, attributes, locale, null);
    }

    /**
     * @exception WTException includes WTIntrospectionException
     */
    protected Group createGroup(Enumeration elements, String[] attributes, Locale locale, Properties interpretiveProperties) throws WTException {
        // The group path fetches IBA values for all objects up front, in batches, so that
        // createNode can skip refreshing each object on its own.
        boolean crossesThrough = false;
        String attributeName = null;

        // look for an IBA attribute ("I.<name>") among the requested attributes
        for (int i = 0; i < attributes.length; i++) {
            String curAtt = attributes[i];
            char firstChar = curAtt.charAt(0);
            if (firstChar == 'I' || firstChar == 'i') {
                // "I." alone has length 2 and is not treated as an IBA name. createNode applies
                // the same rule, length three or more with a dot in position 1.
                if (curAtt.length() > 2 && curAtt.charAt(1) == '.') {
                    crossesThrough = true;
                    attributeName = curAtt;
                    break;
                }//end if(curAtt.length() > 2 && curAtt.charAt(1) == '.')
            }//end if(firstChar=='I' || firstChar=='i')
        }//end for(int i=0; i<attributes.length; i++)

        Vector v = new Vector();
        if (crossesThrough) {
            while (elements.hasMoreElements()) {
                Object current = elements.nextElement();
                // When any IBA attribute is requested, every element must be an IBAHolder. The
                // first one that is not aborts the whole group.
                if (!(current instanceof IBAHolder)) {
                    String args[] = { CLASSNAME };
                    String problem = WTMessage.getLocalizedMessage(RESOURCE, adapterResource.NOT_IBA_HOLDER, args) + "'" + attributeName + "'.";
                    throw new WTException(problem);
                }//end if(!(current instanceof IBAHolder))
                v.addElement(current);
            }//end while(elements.hasMoreElements())
        } else {
            while (elements.hasMoreElements()) {
                v.addElement(elements.nextElement());
            }//end while(elements.hasMoreElements())
        }//end if(crossesThrough) else

        Object[] holders = new Object[v.size()];
        v.copyInto(holders);

        if (crossesThrough) {
            try {
                // refresh the attribute containers in batches of at most 255 holders
                int max = 255;
                // Holders are refreshed in slices of at most 255, and each refreshed slice
                // overwrites the same positions in holders. For example, 600 holders are refreshed
                // as 255, 255 and 90.
                for (int j = 0; j < holders.length; j += max) {
                    IBAHolder[] part = new IBAHolder[Math.min(max, holders.length - j)];
                    System.arraycopy(holders, j, part, 0, Math.min(max, holders.length - j));
                    System.arraycopy(IBAValueHelper.service.refreshAttributeContainer(part), 0, holders, j, Math.min(max, holders.length - j));
                }
            } catch (Exception error) {
                error.printStackTrace();
                // A WTException is rethrown unchanged. Any other exception is wrapped, so callers
                // only ever see WTException.
                if (error instanceof WTException) {
                    throw (WTException) error;
                } else {
                    throw new WTException(error);
                }//end if(error instanceof WTException) else
            }//end try-catch()
        }//end if(crossesThrough)

        Element aNode;
        Group output;

        output = createOutputGroup();
        for (int p = 0; p < holders.length; p++) {
            // true tells createNode that the IBA containers were already refreshed above, so it
            // does not refresh per object.
            aNode = createNode(holders[p], attributes, locale, interpretiveProperties, true);
            output.addElement(aNode);
        }//end for(int p=0; p<holders.length; p++)

        return output;
    }

    /**
     * @exception WTException includes WTIntrospectionException
     */
    protected Group createGroup(Object object, String[] attributes, Locale locale) throws WTException {
        return createGroup(object, attributes, locale, null);
    }

    /**
     * @exception WTException includes WTIntrospectionException
     */
    protected Group createGroup(Object object, String[] attributes, Locale locale, Properties interpretiveProperties) throws WTException {
        Vector v = new Vector();
        v.addElement(object);
        return createGroup(v.elements(), attributes, locale, interpretiveProperties);
    }

    protected ReferenceFactory getReferenceFactory() {
        return referenceFactory;
    }

    /**
     * Parse the FIELD params into a Hashtable map.
     * field param values are in the form, fieldName=value.
     * Either field or value maybe empty between the '=' and/ or whitespace allowed on either side, ex.
     * <dl>
     * <dt>name=value
     * <dd>simple name value pair.
     * <dt>&nbsp;name = value
     * <dd>with whitespace
     * <dt>name=
     * <dd>no value, empty string.
     * <dt>name
     * <dd>no value, empty string.
     * </dl>
     * 
     * @return A Hashtable of all "FIELD" param values.
     */
    protected Hashtable parseFields(Webject webject) {
        // Each FIELD value is split on its first '=' only. For example, "a = b=c" gives name "a"
        // and value "b=c". Both parts are trimmed, and then enclosing single quotes are removed
        // from the value.
        Enumeration values = webject.paramValues("FIELD");
        Hashtable fields = new Hashtable();
        while (values.hasMoreElements()) {
            String s = (String) values.nextElement();
            String name;
            String value;
            int index = s.indexOf('=');
            if (index == -1) {
                // no equals, so JUST name, no value.
                name = s.trim();
                value = "";
            } else {
                name = s.substring(0, index).trim();
                value = s.substring(index + 1).trim();
            }

            value = removeQuotes(value);

            if (VERBOSE) {
                debug(webject.getName() + "  FIELD: " + name + '=' + value);
            }
            // A field name given more than once keeps its last value.
            fields.put(name, value);
        }
        return fields;
    }

    protected void addAttributeToNode(Element node, String name, int value) {
        node.addAtt(new Att(name, new Integer(value).toString()));
    }

    /**
     * @return The unique identifier of the object, abstracted from the actual implementation of the object.
     *         <ul>
     *         Example:<br>
     *         xml requests specify an action to be performed on one or more persistent objects. If a particular object must be referenced, its ufid must be passed to this method.
     *         </ul>
     */
    protected Persistable getObject(String ufid) throws WTException {
        return getObjectByUfid(ufid);
    }

    /**
     * @return Enumeration of objects matching the search criteria.
     *         <ul>
     *         Example:<br>
     *         xml requests specify an action to be performed on one or more persistent objects. If all objects of a particular type must be identified as the object set to be manipulated, a Search Condition is used.
     *         <p>
     *         The Search Condition is interpreted by this method to return an Enumeration of Persistable objects which can be passed as input to subsequent processing.
     */
    protected Enumeration getObjects(String className, String where, Locale locale) throws ClassNotFoundException, WTPropertyVetoException,
            WebjectServiceException, WTException {

        WindchillSearchService ss = new WindchillSearchService();
        // The search is restricted to the latest iteration of each matching object.
        ss.setSearchFilter("LATEST");
        return ss.getResultSet(className, where, null, locale);
    }

    /**
     * The behavior of this checkout depends upon the object's Workable state:
     * <dl>
     * <dt>If the object is checked out by another participant
     * <dd>A {@link WTException} is thrown specifying that the object is already checked out
     * <dt>If the object is not a working copy, checkout is allowed and it is not owned by the current principal
     * <dd>The object is checked out to the default checkout folder as returned by {@link CheckInOutTaskLogic#getCheckoutFolder} and the working copy of the object is returned in the Enumeration.
     * <dt>Otherwise
     * <dd>The object is simply placed in the returned Enumeration.
     *     </dt>
     * @throws WTException if something goes wrong
     */
    protected Enumeration checkOutObjects(Enumeration in) throws WTException {
        // Objects are processed in order. An object checked out by someone else throws at once,
        // and checkouts already done for earlier objects in the same call remain in place.
        Vector objects = new Vector();
        Object curObject;
        CheckInOutTaskLogic ch = new CheckInOutTaskLogic();

        try {
            while (in.hasMoreElements()) {
                curObject = in.nextElement();
                if (curObject instanceof Workable && ch.isCheckedOutByOther((Workable) curObject)) {
                    // Error
                    String args[] = { CLASSNAME };
                    String problem = WTMessage.getLocalizedMessage(RESOURCE, adapterResource.CHECKED_OUT_BY_OTHER, args) + "(" + curObject + ").";
                    throw new WTException(problem);
                }//end if (curObject instanceof Workable  && ch.isCheckedOutByOther((Workable)curObject))
                if (VERBOSE) {
                    System.out.println("checkoutObjects->currentObject = " + curObject);
                }
                // Checkout happens only for an object that is both Workable and Ownable, is not
                // already a working copy, allows checkout and is not owned by the session
                // principal. In that case the working copy replaces the original in the result.
                if (curObject instanceof Workable && curObject instanceof Ownable && !ch.isWorkingCopy((Workable) curObject) &&
                        ch.isCheckoutAllowed((Workable) curObject) &&
                        !OwnershipHelper.isOwnedBy((Ownable) curObject, SessionMgr.getPrincipal())) {
                    if (VERBOSE) {
                        System.out.println("checkoutObjects-> Attempting to checkout " + curObject);
                    }
                    ch.checkOutObject((Workable) curObject, ch.getCheckoutFolder(), "webject checkout");
                    objects.addElement(ch.getWorkingCopy((Workable) curObject));
                } else {
                    objects.addElement(curObject);
                }
            }//end while(in.hasMoreElements())
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e);
        }//end try-catch
        return objects.elements();
    }

    /**
     * Working copies that allow check-in are checked in, and the object returned by check-in
     * replaces them in the result. All other objects pass through unchanged and in their original
     * order.
     */
    protected Enumeration checkInObjects(Enumeration in) throws WTException {
        Vector objects = new Vector();
        Object curObject;

        CheckInOutTaskLogic ch = new CheckInOutTaskLogic();

        try {
            while (in.hasMoreElements()) {
                curObject = in.nextElement();
                if (VERBOSE) {
                    System.out.println("checkinObjects->currentObject = " + curObject);
                }
                if (curObject instanceof Workable) {
                    if (ch.isWorkingCopy((Workable) curObject) && ch.isCheckinAllowed((Workable) curObject)) {
                        if (VERBOSE) {
                            System.out.println("checkinObjects-> Attempting to checkin " + curObject);
                        }
                        // The check-in note passed here is the same text used for checkout.
                        objects.addElement(ch.checkInObject((Workable) curObject, "webject checkout"));
                    } else {
                        // not a working copy that can be checked in
                        objects.addElement(curObject);
                    }//end if (ch.isWorkingCopy((Workable)curObject) && ch.isCheckinAllowed((Workable)curObject))
                } else {
                    objects.addElement(curObject);
                }//end if(curObject instanceof Workable)
            }//end while(in.hasMoreElements())
        } catch (Exception e) {
            // As in checkOutObjects, any exception is wrapped in a new WTException.
            e.printStackTrace();
            throw new WTException((Exception) e);
        }//end try-catch
        return objects.elements();
    }

    protected void debug(String s) {
        System.out.println(this.getClass().getName() + ": " + s);
    }

    protected Object assignValues(Object object, Hashtable attVals, Locale locale) throws WTException {
        return assignValues(object, attVals, locale, null);
    }

    protected Object assignValues(Object object, Hashtable attVals, Locale locale, Properties interpretiveProperties) throws WTException {
        return getAttributeHelper().assignValues(object, attVals, locale, interpretiveProperties);
    }

    protected Object createObject(String typeName, Hashtable attVals, Locale locale) throws WTException {
        return createObject(typeName, attVals, locale, null);
    }

    protected Object createObject(String typeName, Hashtable attVals, Locale locale, Properties interpretiveProperties) throws WTException {
        return getAttributeHelper().createObject(typeName, attVals, locale, interpretiveProperties);
    }

    protected Locale getLocale(Webject wo) {
        return WebjectLocale.getLocale(wo);
    }

    protected AttributeHelper getAttributeHelper() {
        return attributeHelper;
    }

    /**
     * @exception WTIntrospectionException
     */
    protected String[] getAllAttributeNames(String className) throws WTException {
        return getAttributeHelper().getAllAttributeNames(className);
    }

    protected Group createOutputGroup() {
        Group group = new Group();
        // These are the type and status values the output group is created with.
        group.setType(1);
        group.setStatus(0);
        return group;
    }

    // Static methods

    /**
     * Delegates to {@link FederationUtilities#getObjectRefByUfid(String)}.
     */
    public static WTReference getObjectRefByUfid(String ufid) throws WTException {
        return FederationUtilities.getObjectRefByUfid(ufid);
    }

    /**
     * Delegates to {@link FederationUtilities#getObjectByUfid(String)}.
     */
    public static Persistable getObjectByUfid(String ufid) throws WTException {
        return FederationUtilities.getObjectByUfid(ufid);
    }

    /**
     * An ufid is local unless it carries a domain after the last '@' (preceded by a ':')
     * that differs from the local domain.
     */
    public static boolean isObjectLocal(String ufid) throws WTException {
        // An ufid is remote only if it has an '@', a ':' before that '@', and a domain after the
        // last '@' that differs from getLocalDomain(), ignoring case. For example, "x:1@other" is
        // remote, while "x@y:1" is local because the last ':' comes after the '@'.
        String domainPortion;
        boolean isLocal = false;

        int i = ufid.lastIndexOf('@');
        if (i == -1) {
            isLocal = true;
        } else {
            int j = ufid.lastIndexOf(':');
            if (j == -1 || j > i) {
                isLocal = true;
            } else {
                domainPortion = ufid.substring(i + 1);
                isLocal = domainPortion.equalsIgnoreCase(getLocalDomain());
            }
        }

        return isLocal;
    }

    /**
     * Delegates to {@link FederationUtilities#getUfid(Persistable)}.
     */
    public static String getUfid(Persistable obj) throws WTException {
        return FederationUtilities.getUfid(obj);
    }

    /**
     * Delegates to {@link FederationUtilities#getUfid(WTReference)}.
     */
    public static String getUfid(WTReference ref) throws WTException {
        return FederationUtilities.getUfid(ref);
    }

    public static String getLocalDomain() throws WTException {
        return FederationUtilities.getLocalDomain();
    }

    public static String getLocalGuid() throws WTException {
        return FederationUtilities.getLocalGuid();
    }

    /**
     * Returns a copy of a String without the enclosing quotations. If there are no quotations, then the string is returned unchanged.
     * 
     * @param str - String to be manipulated
     * @return str - copy of the original without enclosing quotations.
     */
    protected static String removeQuotes(String str) {
        // Only single quotes are removed, and only when they enclose the whole string. Double
        // quotes are left in place.
        if (str.length() > 1 && str.startsWith("'") && str.endsWith("'")) {
            return str.substring(1, str.length() - 1);
        } else {
            return str;
        }//end if()
    }//end removeQuotes(String)

    /**
     * objectHasBeenRefreshed set to true means the object's IBA container is already populated, as
     * createGroup ensures.
     */
    protected Element createNode(Object object, String[] attributes, Locale locale, Properties interpretiveProperties, boolean objectHasBeenRefreshed)
            throws WTException {

        Element element = new Element();

        try {
            String element_class;
            DefaultAttributeContainer attributeContainer = null;
            boolean haveLoadedTheContainer = false;
            String displayValue = new String();
            // obid is added first for Persistable objects, which is why it is skipped in the loop
            // below.
            if (object instanceof Persistable) {
                String ufid = getUfid((Persistable) object);
                addAttributeToNode(element, OBJECT_ID, ufid);
                element.setUfid(ufid);
            }//end if(object instanceof Persistable)

            for (int i = 0; i < attributes.length; i++) {
                String curAttribute = attributes[i];
                // obid and class are never read through the attribute helper. class is added once
                // at the end if it is still missing.
                if (curAttribute.equalsIgnoreCase(OBJECT_ID) || curAttribute.equalsIgnoreCase(CLASS_ID)) {
                    continue;
                }//end if(curAttribute.equalsIgnoreCase('obid') || curAttribute.equalsIgnoreCase('class'))

                // "*" is replaced in place by all attribute names of the object's class. For
                // example, {a,*,b} with names {x,y} becomes {a,x,y,b}, and the loop continues at
                // x, so every inserted name is processed in this same pass.
                if (curAttribute.equals("*")) {
                    // expand "*" in place into all attribute names of the object's class
                    String[] names = getAllAttributeNames(object.getClass().getName());
                    String[] temp = new String[names.length + attributes.length - 1];
                    if (i > 0) {
                        System.arraycopy(attributes, 0, temp, 0, i);
                    }//end if(i>0)
                    System.arraycopy(names, 0, temp, i, names.length);
                    if (i + 1 < attributes.length) {
                        System.arraycopy(attributes, i + 1, temp, names.length + i, attributes.length - (i + 1));
                    }//end if(i+1<attributes.length)
                    attributes = temp;
                    curAttribute = attributes[i];
                }//end if(curAttribute.equals("*"))

                if (VERBOSE) {
                    debug("add attribute for " + curAttribute);
                }//end if(VERBOSE)

                char firstChar = curAttribute.charAt(0);
                // Names that do not start with "I." or "i." followed by at least one character are
                // read as ordinary properties.
                if (!(firstChar == 'i' || firstChar == 'I') || curAttribute.length() < 3 || curAttribute.charAt(1) != '.') {
                    // An inaccessible property, either an introspection failure or a
                    // NoSuchMethodException nested in a WTException, is logged and skipped, so the
                    // element simply lacks that attribute. Other errors propagate.
                    try {
                        addAttributeToNode(element, curAttribute, getObjectPropertyValueString(object, curAttribute, locale, interpretiveProperties));
                    } catch (WTIntrospectionException wte) {
                        System.out.println("BasicWebjectDelegate: attribute " + curAttribute + " of class " + object.getClass() + " is inaccessible");
                    } catch (WTException nsme) {
                        Throwable nestedThrowable = nsme.getNestedThrowable();
                        if (nestedThrowable != null && nestedThrowable instanceof NoSuchMethodException) {
                            System.out.println("BasicWebjectDelegate: attribute " + curAttribute + " of class " + object.getClass() + " is inaccessible");
                        } else
                            throw nsme;
                    }//end try-catch
                } else {

                    if (!(object instanceof IBAHolder)) {
                        String args[] = { CLASSNAME };
                        String problem = WTMessage.getLocalizedMessage(RESOURCE, adapterResource.NOT_IBA_HOLDER, args) + "'" + curAttribute + "'.";
                        throw new WTException(problem);
                    }
                    // The IBA container is fetched at most once per element, however many IBA
                    // attributes are requested.
                    if (!haveLoadedTheContainer) {
                        IBAHolder container;
                        if (!objectHasBeenRefreshed) {
                            container = IBAValueHelper.service.refreshAttributeContainer((IBAHolder) object, null, locale, null);
                        } else {
                            container = (IBAHolder) object;
                        }

                        attributeContainer = (DefaultAttributeContainer) container.getAttributeContainer();
                        haveLoadedTheContainer = true;
                    }//end if(!haveLoadedTheContainer)

                    // "I.*" emits every IBA value under its definition name. The name is encoded
                    // when wt.adapter.encodeAttributeNames is set, which is the default.
                    if (curAttribute.equalsIgnoreCase("I.*")) {

                        AbstractValueView[] ibaValueViews = attributeContainer.getAttributeValues();
                        for (int p = 0; p < ibaValueViews.length; p++) {

                            String aName = ibaValueViews[p].getDefinition().getName();
                            if (ENCODE_ATTRIBUTE_NAMES) {
                                aName = IBAHelper.encodeAttributeName(aName);
                            }
                            addAttributeToNode(element, aName, IBAValueUtility.getLocalizedIBAValueDisplayString(ibaValueViews[p], locale));
                        }//end for(int p=0; p<ibaValueViews.length; p++)
                    } else {

                        String iName;
                        // The requested name is decoded before the definition lookup, but the
                        // output attribute keeps the name exactly as requested.
                        if (ENCODE_ATTRIBUTE_NAMES) {
                            iName = IBAHelper.decodeAttributeName(curAttribute);
                        } else {
                            iName = curAttribute;
                        }
                        AbstractValueView[] ibaValueViews = attributeContainer.getAttributeValues(IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(iName));
                        // A multi-valued IBA produces one attribute per value, all with the same
                        // name.
                        for (int p = 0; p < ibaValueViews.length; p++) {
                            addAttributeToNode(element, curAttribute, IBAValueUtility.getLocalizedIBAValueDisplayString(ibaValueViews[p], locale));
                        }//end for(int p=0; p<ibaValueViews.length; p++)
                    }//end if(curAttribute.equalsIgnoreCase('I.*')) else
                }//end if(firstChar=='i' || firstChar=='I') else
            }//end for(int i=0; i<attributes.length; i++)

            // The class attribute and the element's type are set only if the loop did not already
            // add a class attribute.
            if (element.getAtt(CLASS_ID) == null) {
                element_class = object.getClass().getName();
                addAttributeToNode(element, CLASS_ID, element_class);
                element.setFti(element_class);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown as a WTException that carries only the original message.
            throw new WTException(e.getMessage());
        }//end try-catch()

        return element;
    }

}
