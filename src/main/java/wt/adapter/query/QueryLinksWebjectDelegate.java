package wt.adapter.query;

import com.infoengine.log.ServiceWriter;
import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.object.factory.Task;
import com.infoengine.object.factory.Webject;
import com.infoengine.util.IeContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import wt.adapter.BasicWebjectDelegate;
import wt.adapter.WebjectServiceException;
import wt.adapter.adapterResource;
import wt.enterprise.Master;
import wt.fc.BinaryLink;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.federation.FederatedLink;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.Iterated;
import wt.vc.config.ConfigSpec;

/**
 * Extends the Delegate class from which all Webject delegates extend.
 * This Webject takes a set of objects and navigates along links of a given class.
 * It can also take auto-navigation delegates to navigate to revisions and versions.
 *
 * The three modes of operation, dependent on parameter OUTPUT_TYPE:
 * OTHER_SIDE - only elements from the other side are returned
 * RELATION - only the links between the object reference parameter and the other side
 * are returned
 * FULL - the other side and links are combined into a single element list
 *
 * Parameters for the Webject are:
 *
 * CLASS - fully-qualified type of binary link to navigate on, e.g., wt.part.WTPartUsageLink
 * DIRECTION - role to navigate on, e.g., roleAObject
 * OBJECT_REF - object reference for master object;
 * repeat the parameter OBJECT_REF to place in a vector of objects to navigate on.
 * GROUP_IN - optional name of an existing group of elements from the result of a previous webject to follow on. The object reference in the group identifies the master objects to further navigate on.
 * OUTPUT_TYPE - enumeration describing what is returned (see above). If nothing is specified, then OTHER_SIDE is assumed.
 * ATTRIBUTE - attributes to keep in the results; all others except obid and class are removed. Repeat this parameter to keep additional attributes.
 * AUTO_NAVIGATE - invokes the configured auto-navigation delegates on the results. By default, the value is TRUE or YES. If set to FALSE or NO, then neither revisions or versions are returned.
 */

public class QueryLinksWebjectDelegate extends BasicWebjectDelegate implements Externalizable {

    private static final String RESOURCE = "wt.adapter.query.queryResource";

    private static final String CLASSNAME = QueryLinksWebjectDelegate.class.getName();

    static final long serialVersionUID=1l;
    public static final long EXTERNALIZATION_VERSION_UID = -8853844739639935062l;
    protected static final long OLD_FORMAT_VERSION_UID = 5572839234337318671l;

    /** OTHER_SIDE - only elements from the other side are returned */
    public static final int OUTPUT_TYPE_OTHER_SIDE = 0;

    /** RELATION - only the links between the object reference parameter and the other side
    * are returned */
    public static final int OUTPUT_TYPE_RELATION = 1;

    /** FULL - the other side and links are combined into a single element list */
    public static final int OUTPUT_TYPE_FULL = 2;

    private static final String ADAPTER_RESOURCE =
        "wt.adapter.adapterResource";

    private static final String AUTO_NAVIGATE = "AUTO_NAVIGATE";
    private static final String DIRECTION     = "DIRECTION";
    private static final String ELEMENT_CLASSNAME = Element.class.getName();
    private static final String OBJECT_REF    = "OBJECT_REF";
    private static final String OUTPUT_TYPE   = "OUTPUT_TYPE";

    private static boolean VERBOSE = false;

    private static NavigationDelegateFactory navigationFactory = NavigationDelegateFactory.getInstance();
    static {
        try {
            WTProperties props = WTProperties.getLocalProperties();
            VERBOSE = props.getProperty("wt.adapter.verboseWebject", false);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Used to externalize objects of this class.
     *
     * @param      obj output stream
     * @exception  java.io.IOException if an I/O related error occurs.
     */

    public void writeExternal(ObjectOutput obj) throws IOException {
        // The version id must be written before the superclass data because readExternal reads it
        // first to choose the decoding path.
        obj.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(obj);
    }

    /**
     * Used to externalize objects of this class.
     *
     * @param      obj input stream
     * @exception  java.io.IOException if an I/O related error occurs.
     * @exception  java.lang.ClassNotFoundException if unable to load a needed class.
     */

    public void readExternal(ObjectInput obj) throws IOException, ClassNotFoundException  {
        long id = obj.readLong();
        readVersion((QueryLinksWebjectDelegate)this, obj, id, false, false);
    }

    /**
     * Used to handle versioning in the externalized form of QueryLinksWebjectDelegate.
     *
     * @param      pds java.lang.Object being internalized.
     * @param      obj input stream
     * @param      id the version id of the stream.
     * @exception  java.io.IOException if an I/O related error occurs.
     * @exception  java.lang.ClassNotFoundException if unable to load a needed class.
     * @return     true if this is a recognized version and the read was successful.
     */

    protected boolean readVersion(QueryLinksWebjectDelegate pds, ObjectInput obj, long id, boolean subexternalized, boolean readSuper) throws IOException, ClassNotFoundException {
        boolean validVersion = true;
        if (id == QueryLinksWebjectDelegate.EXTERNALIZATION_VERSION_UID) {
            if (!readSuper)
                super.readExternal(obj);
        }
        else {
            // Any id other than the current one goes through the old-format path; when reading
            // from a PDS stream the blob is also flagged so it is rewritten in the current format.
            validVersion = readOldVersion(obj, id, subexternalized, readSuper);
            if (obj instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return validVersion;
    }

    private boolean readOldVersion(ObjectInput obj, long id, boolean subexternalized, boolean readSuper) throws IOException, ClassNotFoundException {
        boolean validVersion = true;
        // The old format carried no fields of this class, so there is nothing left to read after
        // the id.
        if (id == OLD_FORMAT_VERSION_UID)
            // Nothing to read
            validVersion = true;
        else if (readSuper) {
            // This is old form, and any the version we are reading from doesn't match
            throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="
                                            + id + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        else {
            // try old super versions
            validVersion = super.readVersion((QueryLinksWebjectDelegate)this, obj, id, false, false);
            // A successful read of an older superclass version is followed by a further version id
            // and this class's own data; the one id excluded here carries none, so no second long
            // is read for it.
            if (validVersion && !subexternalized && id != -4753740290956700017l) {
                long nextId = obj.readLong();
                // readSuper is true so the nested call neither reads the superclass form a second
                // time nor recurses again, and an unknown id at this point throws
                // InvalidClassException.
                readVersion((QueryLinksWebjectDelegate)this, obj, nextId, false, true);
            }
        }
        return validVersion;

    }

    public Task invoke(Task in, Properties adapterProperties, ServiceWriter log)
    throws WebjectServiceException, WTException {
        Task retTask = null;
        Webject webject_withoutObjectRef = null;

        // Retrieve properties from the webject
        webject_withoutObjectRef = in.getWebject();

        // Retrieve locale for building Elements from objects
        Locale locale = getLocale(webject_withoutObjectRef);

        // Retrieve group in (which is the group of objects on which the webject will perform the actions)
        Group groupIn = in.getGroupIn();

        // Retrieve optional list of Object References in webject
        Enumeration eena = webject_withoutObjectRef.paramValues(OBJECT_REF);
        if(eena.hasMoreElements()) {
            String currentObjectRef = null;

            // Add all of the specified object references to GroupIn
            Group newGroupIn = new Group();
            while(eena.hasMoreElements()) {
                currentObjectRef = (String)eena.nextElement();
                // Empty OBJECT_REF values are skipped so they do not become elements with an empty
                // obid.
                if(currentObjectRef.equals("")) {
                    // Ignore ""
                    continue;
                }

                // Add object specified by object reference as an element
                Element currentElement = new Element();
                Att objectReferenceAtt = new Att("obid", currentObjectRef);
                currentElement.addAtt(objectReferenceAtt);
                newGroupIn.addElement(currentElement);
            }

            // Now add the original GroupIn elements if it isn't null
            if(groupIn != null) {
                int numElements = groupIn.getElementCount();
                for(int i = 0; i < numElements; i++) {
                    // Add to the new group
                    newGroupIn.addElement(groupIn.getElementAt(i));
                }
            }

            // Set the group in to the new group
            groupIn = newGroupIn;
        }

        // If there is neither a group In nor an Object Reference this is an error
        if (groupIn == null) {
            Object[] parms = { OBJECT_REF } ;
            throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.MISSING_PARAMETER, parms);
        }
        String sClassname = webject_withoutObjectRef.paramValue("CLASS");
        // A "VR:" prefix is stripped before the class name is validated and loaded, so "VR:" alone
        // is reported as a missing CLASS.
        if (sClassname.startsWith("VR:"))
            sClassname = sClassname.substring(3);
        if (sClassname.equals("")) {
            Object[] parms = { "CLASS" } ;
            throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.MISSING_PARAMETER, parms);
        }

        String sDirection = webject_withoutObjectRef.paramValue("DIRECTION");
        if (sDirection.equals("")) {
            Object[] parms = { "DIRECTION" } ;
            throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.MISSING_PARAMETER, parms);
        }

        // OUTPUT_TYPE is matched case-insensitively and defaults to OTHER_SIDE; any other value is
        // rejected with message "21".
        String outputType = webject_withoutObjectRef.paramValue(OUTPUT_TYPE, "OTHER_SIDE");
        int outType = 0;
        if (outputType.equalsIgnoreCase("OTHER_SIDE"))
            outType = OUTPUT_TYPE_OTHER_SIDE;
        else if (outputType.equalsIgnoreCase("RELATION"))
            outType = OUTPUT_TYPE_RELATION;
        else if (outputType.equalsIgnoreCase("FULL"))
            outType = OUTPUT_TYPE_FULL;
        else {
            Object[] parms = {OUTPUT_TYPE,outputType};
            throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_PARAMETER_VALUE, parms);
        }

        String[] attList = getProperties(webject_withoutObjectRef, "ATTRIBUTE");
        String autoNavigateVal = webject_withoutObjectRef.paramValue(AUTO_NAVIGATE, "TRUE");
        // Any value other than NO or FALSE, in any case, leaves auto-navigation on.
        boolean autoNavigate = autoNavigateVal.equalsIgnoreCase("NO") || autoNavigateVal.equalsIgnoreCase("FALSE") ? false : true;

        String groupOut = webject_withoutObjectRef.paramValue("GROUP_OUT");
        if (groupOut.equals(""))
            groupOut = null;

        // Only OTHER_SIDE asks navigate for the related objects; RELATION and FULL both get the
        // links, and FULL joins each link with its other side below.
        Hashtable htbl = navigate(webject_withoutObjectRef, groupIn, sClassname, sDirection, null, outType == OUTPUT_TYPE_OTHER_SIDE, autoNavigate);

        retTask = new Task();
        String className;
        Enumeration eObj;
        Group group = null;
        // with GROUP_OUT all results go into a single group
        if (groupOut != null)
            group = new Group(groupOut);
        for (Enumeration e = htbl.keys(); e.hasMoreElements();) {
            className = (String)e.nextElement();
            if (groupOut == null)
                group = new Group(className);
            group.setClassName(className);
            eObj = ((ObjectVector)htbl.get(className)).elements();
            while (eObj.hasMoreElements()) {
                Object obj = eObj.nextElement();
                // Objects that auto-navigation already turned into Elements are only filtered,
                // never joined with a link, even for FULL.
                if (obj instanceof Element) {
                    group.addElement(filterElement((Element)obj, attList));
                }
                else if (outType == OUTPUT_TYPE_FULL) {
                    Element element = joinNodeAndLink(obj, webject_withoutObjectRef, sClassname, sDirection, autoNavigate, attList, locale);
                    // A link whose other side auto-navigates to nothing is dropped from FULL
                    // output.
                    if (element != null)
                        group.addElement(element);
                }
                else // create an element from the object itself
                    group.addElement(filterElement(createNode(obj, getAllAttributeNames(obj.getClass().getName()), locale), attList));
            }
            if (groupOut == null)
                retTask.addVdb(group);
        }
        if (groupOut != null)
            retTask.addVdb(group);

        return retTask;
    }

    private boolean navigateFederated = true;

/**
     * Determines if links should be navigated on the remote side for federation.
     * 
     * @param navigateFederated
     * 
     */
    public void setNavigateFederated(boolean navigateFederated) {
        this.navigateFederated = navigateFederated;
    }

    /**
     * Navigates from the source objects on the specified role and related class, and possibly auto-navigating for youngest members if original related class in instance of Iterated.
     * @param webject the webject object corresponding to the query
     * @param groupIn the source objects
     * @param className the fully-qualitied class name of the related class, e.g., wt.part.WTPartMaster or wt.part.WTPartUsageLink
     * @param roleName the role to navigate on, e.g., uses
     * @param otherSide if true then replace the related objects with their contents, e.g., replace WTPartUsageLink's with either their parts or part masters, depending on the role
     * @param autoNavigate if true then auto-navigate for youngest members based on configured delegates.
     * @return the results of the navigation as a Hashtable of vectors of ObjectVector's, keyed by fully-qualified class name.
     * @throws WTException in case of any errors during navigation.
     */
    public Hashtable navigate(Webject webject, Group groupIn, String className, String roleName, boolean otherSide, boolean autoNavigate) throws WTException {
        return navigate(webject, groupIn, className, roleName, null, otherSide, autoNavigate);
    }

    /**
     * Navigates from the source objects on the specified role and related class, and possibly auto-navigating for youngest members if original related class in instance of Iterated.
     * @param webject the webject object corresponding to the query
     * @param groupIn the source objects
     * @param className the fully-qualitied class name of the related class, e.g., wt.federation.FederatedLink
     * @param roleName the role to navigate on, e.g., uses
     * @param ftiName the name of the foreign third party identifier to filter on (for classes extending wt.federation.FederatedLink)
     * @param otherSide if true then replace the related objects with their contents, e.g., replace Link's with either their related objects, depending on the role
     * @param autoNavigate if true then auto-navigate for youngest members based on configured delegates.
     * @return the results of the navigation as a Hashtable of vectors of ObjectVector's, keyed by fully-qualified class name.
     * @throws WTException in case of any errors during navigation.
     */
    public Hashtable navigate(Webject webject, Group groupIn, String className, String roleName, String ftiName, boolean otherSide, boolean autoNavigate) throws WTException {
        String objectReference;
        Hashtable htbl = new Hashtable();
        Hashtable tempHtbl;
        ObjectVector dest;
        String resultClassName;

        int count = groupIn.getElementCount();
        for (int i = 0; i < count; i++) {
            objectReference = (String)groupIn.getAttributeValue(i, "obid");
            // Elements without an obid are skipped silently.
            if (objectReference != null) {
                tempHtbl = navigate(webject, objectReference, className, roleName, ftiName, otherSide, autoNavigate);
                for (Enumeration e = tempHtbl.keys(); e.hasMoreElements();) {
                    resultClassName = (String)e.nextElement();
                    dest = (ObjectVector)htbl.get(resultClassName);
                    // Results are copied into a fresh vector because tempHtbl may be the cached
                    // table for this object; appending into it would corrupt later cache hits.
                    if (dest == null) {
                        // copy so that cached navigation results are not modified
                        dest = new ObjectVector();
                        dest.append((ObjectVector)tempHtbl.get(resultClassName));
                        htbl.put(resultClassName, dest);
                    }
                    else {
                        dest.append((ObjectVector)tempHtbl.get(resultClassName));
                    }
                }
            }
        }
        return htbl;
    }

    /**
     * Navigates from a source object on the specified role and related class, and possibly auto-navigating for youngest members if original related class in instance of Iterated.
     * @param webject the webject object corresponding to the query
     * @param objectReference the object identifier of the source object to navigate from
     * @param className the fully-qualitied class name of the related class, e.g., wt.part.WTPartMaster or wt.part.WTPartUsageLink
     * @param roleName the role to navigate on, e.g., uses
     * @param otherSide if true then replace the related objects with their contents, e.g., replace WTPartUsageLink's with either their parts or part masters, depending on the role
     * @param autoNavigate if true then auto-navigate for youngest members based on configured delegates.
     * @return the results of the navigation as a Hashtable of vectors of ObjectVector's, keyed by fully-qualified class name.
     * @throws WTException in case of any errors during navigation.
     */
    public Hashtable navigate(Webject webject, String objectReference, String className, String roleName, boolean otherSide, boolean autoNavigate) throws WTException {
        return navigate(webject, objectReference, className, roleName,null,otherSide, autoNavigate);
    }

    /**
     * Navigates from a source object on the specified role and related class, and possibly auto-navigating for youngest members if original related class in instance of Iterated.
     * @param webject the webject object corresponding to the query
     * @param objectReference the object identifier of the source object to navigate from
     * @param className the fully-qualitied class name of the related class, e.g., wt.part.WTPartMaster or wt.part.WTPartUsageLink
     * @param roleName the role to navigate on, e.g., uses
     * @param ftiName the name of the foreign third party identifier to filter on (for classes extending wt.federation.FederatedLink)
     * @param otherSide if true then replace the related objects with their contents, e.g., replace Link's with either their related objects, depending on the role
     * @param autoNavigate if true then auto-navigate for youngest members based on configured delegates.
     * @return the results of the navigation as a Hashtable of vectors of ObjectVector's, keyed by fully-qualified class name.
     * @throws WTException in case of any errors during navigation.
     */
    @SuppressWarnings("deprecation")
    public Hashtable navigate(Webject webject, String objectReference, String className, String roleName, String ftiName, boolean otherSide, boolean autoNavigate) throws WTException {
        Persistable object = null;
        Class linkClass = getClass(className);
        LinkInfo m = WTIntrospector.getLinkInfo(linkClass);
        boolean isRoleB = m.isRoleB(roleName);
        Map tempCache = null;

        //Use context to retrieve the persistable cache.  Used later as well so do it once.
        IeContext ieContext = IeContext.getContext();
        if(ieContext != null) {
            tempCache = (Map)ieContext.get("QUERY_TREE_PERSISTABLE_CACHE");
        }

        //First check Cache.
         if (tempCache != null) {
             object = (Persistable)tempCache.get(objectReference);
         }
         // A miss loads the object and stores it under its reference, so later lookups of the same
         // reference in this context reuse it.
         if(object == null) {
             object = getObject(objectReference);
             if(tempCache != null) {
                 tempCache.put(objectReference, object);
             }
         }

        //Now that we have a persistable lets check our navigate cache
        Hashtable retTable=null;
        Map navigateCache = null;
        // The key holds the object, class name and role but not ftiName, otherSide or
        // autoNavigate, so a cached table is returned for any later call with the same three
        // values even if those flags differ.
        QueryTreeNavigationMapKey navigateKey = new QueryTreeNavigationMapKey(object,className,roleName);
        if(ieContext != null) {
            navigateCache = (Map)ieContext.get("QUERY_TREE_NAVIGATION_CACHE");
        }
        if(navigateCache != null) {
            retTable = (Hashtable)navigateCache.get(navigateKey);
            // Returns the cached table itself; callers that merge results must copy it rather than
            // append to it.
            if (retTable != null) return retTable;
        }

        RoleDescriptor descriptor = m.getRole(roleName);
        Class class1 = descriptor.getValidClass();
        descriptor = m.getOtherRole(descriptor);
        Class class2 = descriptor.getValidClass();
        if (VERBOSE) {
            System.out.println("WTAdapter Starting objectReference \"" + object
                               + "\" is "
                               + (class2.isInstance(object) ? "" : "NOT")
                               + " valid for role \"" + roleName + "\"");
        }
        // A source that does not fit the role is swapped: a master becomes the first version
        // auto-navigation gives, a version becomes its master. If neither applies, or
        // auto-navigation yields nothing, the original object is navigated as is.
        if (!class2.isInstance(object)) {
            // The source object does not fit the role, so switch
            // between master and version to get a valid object
            if (object instanceof Master) {
                ObjectVector ov = new ObjectVector();
                ov.addElement(object);
                QueryResult toNavQr = autoNavigate(object.getClass().getName(),
                                                   ov, webject);
                if (VERBOSE) {
                    System.out.println("WTAdapter Retrieved version for obj \""
                                       + object + "\"");
                }
                if (toNavQr.hasMoreElements())
                    object = (Persistable)toNavQr.nextElement();
            }
            else if (object instanceof Iterated) {
                if (VERBOSE) {
                    System.out.println("WTAdapter Retrieving master for obj \""
                                       + object + "\"");
                }
                object = (Persistable)((Iterated)object).getMaster();
            }
        }

        QueryResult qr = null;
        // The config spec is applied only when auto-navigating and the role's class is Iterated;
        // otherwise links of linkClass are navigated without it.
        if (autoNavigate && Iterated.class.isAssignableFrom(class1)) {
            // Restrict the navigation with the webject's config spec, if any
            QuerySpec qs = new QuerySpec(class1,linkClass);
            ConfigSpec cs = ConfigSpecNavigationDelegate.getConfigSpec(webject);
            if (cs != null) {
                qs = cs.appendSearchCriteria(qs);
            }

            qr = PersistenceHelper.manager.navigate(object, roleName, qs, otherSide);
        }
        else if (ftiName != null && FederatedLink.class.isAssignableFrom(linkClass)) {
            qr = PersistenceHelper.manager.navigate(object, roleName, linkClass, false);
            ObjectVector ov = new ObjectVector();
            while (qr.hasMoreElements()) {
                FederatedLink fedLink = (FederatedLink)qr.nextElement();
                if (ftiName.equals(fedLink.getFti()))
                    ov.addElement(otherSide ? fedLink.getRemote() : fedLink);
            }
            qr = new QueryResult(ov);
        }
        else {
            qr = PersistenceHelper.manager.navigate(object, roleName, linkClass, otherSide);
        }

        Hashtable trackerHtbl = new Hashtable();
        String objClassName;
        ObjectVector dest;
        // Results are bucketed by concrete runtime class name, so one navigation can produce
        // several groups.
        while (qr.hasMoreElements()) {
            Object nextObject = qr.nextElement();
            objClassName = nextObject.getClass().getName();
            dest = (ObjectVector)trackerHtbl.get(objClassName);
            if (dest == null) {
                dest = new ObjectVector();
                trackerHtbl.put(objClassName, dest);
            }
            dest.addElement(nextObject);
        }

    // if the roleB specified and the link is not a FederatedLink itself, then navigate on the remote side for FederatedLink's with an FTI specified
    if (isRoleB && navigateFederated && !FederatedLink.class.isAssignableFrom(linkClass)) {
        qr = PersistenceHelper.manager.navigate(object, "remote", FederatedLink.class, false);
        HashSet ftiProcessedSet = new HashSet();
        while (qr.hasMoreElements()) {
                FederatedLink fedLink = (FederatedLink)qr.nextElement();
                String fti = fedLink.getFti();
                // Only FTIs that failed to load are added to this set, so an FTI that loads is
                // checked again for each of its links.
                if (ftiProcessedSet.contains(fti))
                    continue;
                Class ftiClass = null;
                try {
                    ftiClass = Class.forName(fti);
                } catch (ClassNotFoundException ex) {
                    // An FTI that names no loadable class is remembered and skipped rather than
                    // failing the navigation.
                    ftiProcessedSet.add(fti);
                    continue;
                } catch (Exception ex) {
                    throw new WTException(ex);
                }
                if (ftiClass == null || !(linkClass.isAssignableFrom(ftiClass)))
                    continue;
                Object nextObject = otherSide ? fedLink.getRemote() : fedLink;
                objClassName = nextObject.getClass().getName();
                dest = (ObjectVector)trackerHtbl.get(objClassName);
                if (dest == null) {
                    dest = new ObjectVector();
                    trackerHtbl.put(objClassName, dest);
                }
                dest.addElement(nextObject);
            }
	}

        // After auto-navigation results are rebucketed by FTI; Elements without an FTI share the
        // Element class name as key.
        if (autoNavigate) {
            Hashtable attributedHtbl = new Hashtable();
            for (Enumeration e = trackerHtbl.keys(); e.hasMoreElements();) {
                objClassName = (String)e.nextElement();
                qr = autoNavigate(objClassName, (ObjectVector)trackerHtbl.get(
                        objClassName), webject);
                while (qr.hasMoreElements()) {
                    Object nextObject = qr.nextElement();
                    String fti;
                    if (nextObject instanceof Element) {
                        fti = ((Element)nextObject).getFti();
                        if (fti == null) {
                            fti = ELEMENT_CLASSNAME;
                        }
                    }
                    else {
                        fti = nextObject.getClass().getName();
                    }
                    dest = (ObjectVector)attributedHtbl.get(fti);
                    if (dest == null) {
                        dest = new ObjectVector();
                        attributedHtbl.put(fti, dest);
                    }
                    dest.addElement(nextObject);
                }
            }
            trackerHtbl = attributedHtbl;
        }
    // Persistable results are cached by ufid so later navigation from them needn't reload them;
    // Elements are not cached.
    if (tempCache != null) {
        for (Iterator it = trackerHtbl.values().iterator(); it.hasNext(); ) {
            ObjectVector ov = (ObjectVector)it.next();
            for (Iterator it2=ov.getVector().iterator(); it2.hasNext();) {
                Object nextObject = (Object)it2.next();
                if(nextObject instanceof Persistable) {
                    tempCache.put(getUfid((Persistable)nextObject), (Persistable)nextObject);
                }
            }
        }
    }
    if(navigateCache != null) {
        navigateCache.put(navigateKey,trackerHtbl);
    }
    return trackerHtbl;
    }

    public Class getClass(String sClassName) throws WebjectServiceException {
        try {
            return Class.forName(sClassName);
        } catch (Exception e) {
            throw new WebjectServiceException(e);
        }
    }

    public QueryResult autoNavigate(String className, ObjectVector ov, Webject webject) throws WTException {
        return autoNavigate(className, ov, webject, null);
    }
    /**
     * The link is handed to a ConfigSpecNavigationDelegate before invoking it; with no delegate
     * for the class the objects come back unchanged.
     */
    public QueryResult autoNavigate(String className, ObjectVector ov, Webject webject, BinaryLink link) throws WTException {
        NavigationDelegate navigationDelegate = navigationFactory.getDelegate(getClass(className));
        if (navigationDelegate != null) {
            if (navigationDelegate instanceof ConfigSpecNavigationDelegate) {
                ((ConfigSpecNavigationDelegate)navigationDelegate).setLink(link);
            }
            return navigationDelegate.invoke(new QueryResult(ov), webject);
        }
        return new QueryResult(ov);
    }

    public Object getOtherSide(Webject webject, BinaryLink obj, String className, String roleName, boolean otherSide) throws WTException {
        Object retObj = null;
        Object roleObj = null;
        Class linkClass = getClass(className);
        // For federated links the role object is chosen by asking the introspected linkClass
        // whether roleName is role A; any other answer means role B.
        if (FederatedLink.class.isAssignableFrom(obj.getClass())) {
            LinkInfo linkInfo = WTIntrospector.getLinkInfo(linkClass);
            if (linkInfo.isRoleA(roleName))
                roleObj = obj.getRoleAObject();
            else
                roleObj = obj.getRoleBObject();
        }
        else {
            roleObj = obj.getRoleObject(roleName);
        }
        if (otherSide) {
            ObjectVector ov = new ObjectVector();
            ov.addElement(roleObj);
            // Auto-navigation may replace the role object; if it yields nothing, null is returned
            // and the caller drops this link.
            QueryResult qr = autoNavigate(roleObj.getClass().getName(), ov, webject, obj);
            if (qr.hasMoreElements())
                roleObj = qr.nextElement();
            else
                roleObj = null;
        }
        return roleObj;
    }

    public Element joinNodeAndLink(Object obj, Webject webject, String className, String roleName, boolean otherSide, String[] attList, Locale locale) throws WTException {
        Element fromElement = createNode(obj, getAllAttributeNames(obj.getClass().getName()), locale);
        Object roleObj = getOtherSide(webject, (BinaryLink)obj, className, roleName, otherSide);
        if (roleObj == null)
            return null;
        Element toElement = null;
        if (roleObj instanceof Element)
            toElement = (Element)roleObj;
        else
            toElement = createNode(roleObj, getAllAttributeNames(roleObj.getClass().getName()), locale);
        String fromFti = fromElement.getFti();
        Enumeration eAtts = fromElement.getAtts();
        Att att;
        String name;
        while (eAtts.hasMoreElements()) {
            att = (Att)eAtts.nextElement();
            name = att.getName();
            // Link attributes are renamed with the link's FTI as prefix, for example "name" on an
            // FTI "X" becomes "X.name", so they cannot clash with the other side's attributes.
            att.setName(fromFti + '.' + name);
            toElement.addAtt(att);
        }
        return filterElement(toElement, attList);
    }

    /**
     * Despite the name, attributes listed in attList are kept and all others removed, except obid
     * and class which always stay; a null or empty list keeps everything. Matching ignores case
     * and the element is changed in place.
     */
    public Element filterElement(Element element, String[] attList) {
        if (attList == null || attList.length < 1)
            return element;
        Vector v = new Vector();
        String attName;
        Att att;
        for (Enumeration e = element.getAtts(); e.hasMoreElements();) {
            att = (Att)e.nextElement();
            attName = att.getName();
            if (attName.equalsIgnoreCase("obid") || attName.equalsIgnoreCase("class"))
                ;
            else {
                for (int i = 0; i < attList.length; i++) {
                    if (attName.equalsIgnoreCase(attList[i])) {
                        att = null;
                        break;
                    }
                }
                if (att != null)
                    v.addElement(att);
            }
        }
        // Removal is deferred until after enumeration so the attribute list is not modified while
        // it is being walked.
        Enumeration e = v.elements();
        while (e.hasMoreElements())
            element.removeAtt((Att)e.nextElement());
        return element;
    }

}
