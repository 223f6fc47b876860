/*
 * Builds plain-text diagnostic reports about persisted objects: their content items, access
 * rights, identity, derived images, markups, parts, documents and related objects. Each report has
 * one fact per line, tagged with an upper-case prefix such as CONTENT/ or DERIVEDIMAGE, and ends
 * each line with the platform line separator. When includeURLs is set, object strings are wrapped
 * in HTML anchors to listcontent.jsp built by getListContentsURL, so a report can be browsed from
 * object to object; the octree and impact-list toggles rebuild that same link with one flag
 * flipped. getContents and getAcl check SERVER and, outside the method server, forward the same
 * call through RemoteMethodServer.invoke and return the server's text. Several methods log
 * exceptions and return whatever text was built before the failure.
 */
package wt.wvs;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.admin.DomainAdministered;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.FormatContentHolder;
import wt.content.URLData;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.util.EPMContentHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTSet;
import wt.fv.FvServerHelper;
import wt.httpgw.URLFactory;
import wt.identity.IdentityFactory;
import wt.intersvrcom.Site;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.part.WTPartHelper;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.Representable;
import wt.representation.RepresentationHelper;
import wt.session.SessionHelper;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.ufid.UfidException;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Mastered;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;
import wt.viewmarkup.AssemblyFeatureBitmask;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.MarkUp;
import wt.viewmarkup.ViewMarkUpHelper;
import wt.viewmarkup.Viewable;
import wt.viewmarkup.WTMarkUp;

/**
 * Implements RemoteAccess so that RemoteMethodServer.invoke can name this class's static methods;
 * getContents and getAcl depend on this when they run on a client and re-enter themselves on the
 * server.
 */
public final class WVSLoggerHelper implements RemoteAccess {
    private static final WVSLogger logger =
            WVSLogger.getLogger(WVSLoggerHelper.class);

    /**
     * Fixed once at class load. When true, content and access queries run locally; when false,
     * getContents and getAcl forward through the method server instead.
     */
    static final boolean SERVER;
    /**
     * Reassigned by every client-side call of getContents or getAcl before use, and shared by all
     * threads.
     */
    private static RemoteMethodServer rms;
    private static final String newline = System.getProperty("line.separator");
    /**
     * Target of the reflective lookup in getEDFileIdHeaderReadMethod; the class is resolved by
     * name at run time, so this code compiles and runs without it on the classpath.
     */
    private static final String STRUCTURE2_FQCN = "com.ptc.wvs.server.util.Structure2";
    private static final String ED_FILE_ID_READ_METHOD_NAME = "getEDFileIdHeader";
    /**
     * Cached after the first successful lookup. It stays null when the class or method cannot be
     * found, so each later call repeats the lookup and logs again.
     */
    private static Method ED_FILE_ID_READ_METHOD = null;

    static {
        SERVER = RemoteMethodServer.ServerFlag;
    }

    /**
     * Same as the two-argument form with links turned off.
     */
    public static String getContents(ContentHolder holder) {
        return getContents(holder, false);
    }

    /**
     * Lists the primary item first when the loaded holder is a FormatContentHolder, then one line
     * for each item in the holder's content list. A null holder gives an empty string. Only
     * ApplicationData and URLData items produce lines; any other item type is passed over
     * silently.
     */
    public static String getContents(ContentHolder holder, boolean includeURLs) {
        StringBuffer sbResult = new StringBuffer("");
        String downloadURL = null;
        String fileName = "";

        if (holder == null)
            return sbResult.toString();

        try {
            // On a client the work is sent to the server by name. The Class array must match this
            // method's exact signature (ContentHolder, boolean) for the server to resolve it, and
            // includeURLs is autoboxed into the argument array. The server's text comes back with
            // one extra line separator appended.
            if (!SERVER) {
                WTContext.init((String[]) null);
                rms = RemoteMethodServer.getDefault();
                Class argTypes[] = new Class[2];
                argTypes[0] = ContentHolder.class;
                argTypes[1] = boolean.class;
                Object argVals[] = new Object[2];
                argVals[0] = holder;
                argVals[1] = includeURLs;
                String strValue =
                        (String) rms.invoke("getContents", WVSLoggerHelper.class.getName(), null, argTypes,
                                argVals);

                sbResult.append(strValue + newline);
                return sbResult.toString();
            }

            // Uses the holder returned with its content loaded; both the primary lookup and
            // getContentList below read from h, not from the argument.
            ContentHolder h = ContentHelper.service.getContents(holder);
            if (h instanceof FormatContentHolder) {
                ContentItem i = ContentHelper.getPrimary((FormatContentHolder) h);
                if (i instanceof ApplicationData) {
                    ApplicationData a = (ApplicationData) i;
                    // get a download URL to the item
                    if (includeURLs)
                        downloadURL =
                                ContentHelper.getDownloadURL(h, a).toString();
                    // For EPM documents the line shows "file/role", with the role name taken from
                    // EPMContentHelper. With links on, the anchor text is the role, not the file
                    // name: a file bracket.prt with role name R gives bracket.prt/<a
                    // href="...">R</a>.
                    if (holder instanceof EPMDocument) {
                        String role =
                                EPMContentHelper.getContentName((EPMDocument) holder, a);
                        if (downloadURL != null)
                            fileName =
                                    a.getFileName() + "/" + "<a href=\"" + downloadURL +
                                            "\">" + role + "</a>";
                        else
                            fileName = a.getFileName() + "/" + role;
                    } else if (downloadURL != null)
                        fileName =
                                "<a href=\"" + downloadURL + "\">" + a.getFileName() +
                                        "</a>";
                    else
                        fileName = a.getFileName();
                    // Line format: CONTENT/, then the item's toString, then its role, display file
                    // name and size. For example, an item of 2048 bytes gives "CONTENT/x: r, f,
                    // 2048 bytes".
                    String aString =
                            "CONTENT/" + a.toString() + ": " + a.getRole().toString() +
                                    ", " + fileName + ", " + a.getFileSize() + " bytes";
                    // When FvServerHelper.findSite reports a site for the item, the site's name
                    // and toString are added to the end of the line.
                    Site site = FvServerHelper.findSite(a);
                    if (site != null)
                        sbResult.append(aString + ", " + site.getName() + "/" +
                                site.toString() + newline);
                    else
                        sbResult.append(aString + newline);
                } else if (i instanceof URLData) {
                    // URL items print their location, turned into a self-link when links are on,
                    // and their display name. Unlike CONTENT lines, there is no space after the
                    // colon.
                    URLData url = (URLData) i;
                    String urlObject = url.getUrlLocation();
                    if (includeURLs)
                        urlObject =
                                "<a href=\"" + urlObject + "\">" + urlObject + "</a>";
                    String aString =
                            "URLDATA/" + url.toString() + ":" + url.getRole().toString() +
                                    ", " + urlObject + ", " + url.getDisplayName();
                    sbResult.append(aString + newline);
                }

            }

            // Walks every content item. The primary may be reported a second time here if the list
            // also contains it.
            Vector v =
                    ContentHelper.getContentList(h);
            if (!v.isEmpty()) {
                for (int k = 0; k < v.size(); k++) {
                    ContentItem i = (ContentItem) v.elementAt(k);
                    if (i instanceof ApplicationData) {
                        ApplicationData a = (ApplicationData) i;

                        // get a download URL to the item
                        fileName = a.getFileName();
                        // In this loop the anchor text is always the file name; the EPM role
                        // naming used for the primary is not applied.
                        if (includeURLs) {
                            downloadURL =
                                    ContentHelper.getDownloadURL(h, a).toString();
                            fileName =
                                    "<a href=\"" + downloadURL + "\">" + fileName +
                                            "</a>";
                        }

                        // get the ED-filename header for ED* files.
                        String header = getEDFileIdHeader(a);
                        // getEDFileIdHeader returns "" for non-ED roles and on failure, and null
                        // only if the reflected method itself returns null. Both cases are
                        // skipped, so a suffix such as "model.ed (H)" appears only for a real
                        // header H.
                        if (header != null) {
                            if (!header.isEmpty())
                                fileName = fileName + " (" + header + ")";
                        }

                        String aString =
                                "CONTENT/" + a.toString() + ": " + a.getRole().toString() +
                                        ", " + fileName + ", " + a.getFileSize() +
                                        " bytes";
                        Site site = FvServerHelper.findSite(a);
                        if (site != null)
                            sbResult.append(aString + ", " + site.getName() + "/" +
                                    site.toString() + newline);
                        else
                            sbResult.append(aString + newline);
                    } else if (i instanceof URLData) {
                        URLData url = (URLData) i;
                        String urlObject = url.getUrlLocation();
                        if (includeURLs)
                            urlObject =
                                    "<a href=\"" + urlObject + "\">" + urlObject + "</a>";
                        String aString =
                                "URLDATA/" + url.toString() + ":" + url.getRole().toString() +
                                        ", " + urlObject + ", " + url.getDisplayName();
                        sbResult.append(aString + newline);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, including a remote one, is logged and the text built so far is
            // returned. Callers get no signal that the report is incomplete.
            logger.error("Unexpected exception", e);
        }

        return sbResult.toString();
    } // end getContents()

    // read the ED-file-id header block string. This function uses reflection
    // so it will work happily if the method or Structure2 class is missing.
    private static String getEDFileIdHeader(ApplicationData a) {
        // Stays "" for any role other than the three ED roles, when the reflective method is
        // unavailable, or when reading fails.
        String result = "";

        ContentRoleType role = a.getRole();
        if (ContentRoleType.PRODUCT_VIEW_ED.equals(role) ||
                ContentRoleType.PRODUCT_VIEW_EDP.equals(role) ||
                ContentRoleType.PRODUCT_VIEW_EDM.equals(role)) {
            try {
                // get a reference to the read method
                // this will be null if it isn't on the classpath
                Method readMethod = getEDFileIdHeaderReadMethod();
                if (readMethod != null) {
                    // The stream is opened only after the method is known to exist. The finally
                    // block closes it even when the reflective call throws.
                    InputStream stream =
                            ContentServerHelper.service.findContentStream(a);
                    if (stream != null) {
                        try {
                            // Invoked with a null target, so the found method must be static. A
                            // non-String return value raises a ClassCastException, which the outer
                            // catch turns into "".
                            Object value = readMethod.invoke(null, stream);
                            result = (String) value;
                        } finally {
                            stream.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Logged without a message, and the result falls back to "" so callers add no
                // suffix.
                logger.error(e);
                result = "";
            }
        }
        return result;
    }

    // get a method reference to the getEDFileIdHeader read method in the
    // com.ptc.wvs.server.util.Structure2 class. A bit of reflection is used to get to it.
    private static Method getEDFileIdHeaderReadMethod() {
        // Double-checked lazy lookup: the unsynchronized null test skips locking once the method
        // is cached, and the second test inside the lock keeps two threads from both assigning it.
        if (ED_FILE_ID_READ_METHOD == null)
            synchronized (STRUCTURE2_FQCN) {
                if (ED_FILE_ID_READ_METHOD == null) {
                    try {
                        // Class.forName fails when the class is absent, and getMethod finds only a
                        // public method taking exactly one InputStream. Either failure is logged
                        // and leaves the cache null.
                        Class structure2 = Class.forName(STRUCTURE2_FQCN);
                        Class[] params = new Class[1];
                        params[0] = InputStream.class;
                        ED_FILE_ID_READ_METHOD =
                                structure2.getMethod(ED_FILE_ID_READ_METHOD_NAME, params);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }
        return ED_FILE_ID_READ_METHOD;
    }

    /**
     * Reports the current user, whether that user can read the object, and, only when read access
     * is granted, the detail lines from logAccessDetails. A null object gives an empty string.
     */
    public static String getAcl(AccessControlled a) {
        StringBuffer sbResult = new StringBuffer("");
        if (a == null)
            return sbResult.toString();

        try {

            if (SERVER) {
                // Get logged-in user
                WTPrincipal p = SessionHelper.manager.getPrincipal();
                sbResult.append("ACL Current User : " + p.getName() + newline);

                // Check read permission on object
                if (AccessControlHelper.manager.hasAccess(a, AccessPermission.READ)) {
                    sbResult.append("ACL Read Access : true" + newline);


                    // Get all ACL List for that object
                    ArrayList msList =
                            AccessControlServerHelper.manager.logAccessDetails(p,
                                    a);

                    for (int i = 0; i < msList.size(); i++)
                        sbResult.append((String) msList.get(i) + newline);

                } else { // failure, no read rights
                    sbResult.append("ACL Read Access : false" + newline);
                }
            } else {

                // on the client go to the server for the data.
                WTContext.init((String[]) null);
                // Same client forwarding as getContents: the server runs this method with SERVER
                // true and returns the finished report.
                rms = RemoteMethodServer.getDefault();
                Class argTypes[] = new Class[1];
                argTypes[0] = AccessControlled.class;
                Object argVals[] = new Object[1];
                argVals[0] = a;
                String strValue =
                        (String) rms.invoke("getAcl", WVSLoggerHelper.class.getName(), null, argTypes,
                                argVals);

                sbResult.append(strValue + newline);

            }

        } catch (Exception e) {
            logger.error("Unexpected exception", e);
        }
        return sbResult.toString();
    }

    /**
     * Same as the two-argument form with links turned off.
     */
    public static String getGeneralInfo(Persistable p) {
        return getGeneralInfo(p, false);
    }

    /**
     * Not forwarded to the server and runs wherever it is called. Only a UfidException is caught
     * here, so any runtime exception from the identity or persist-info calls reaches the caller.
     */
    public static String getGeneralInfo(Persistable p, boolean includeURLs) {
        StringBuffer sbResult = new StringBuffer("");

        // The display identity and class name are always the first two lines of the report.
        String dispId =
                IdentityFactory.getDisplayIdentity(p).toString();
        String className = p.getClass().getName();
        String objToString = p.toString();
        sbResult.append("GENERALINFO Display Identity : " + dispId + newline);
        sbResult.append("GENERALINFO Class Name : " + className + newline);

        // if the object is Domain Administered, show its domain
        if (p instanceof DomainAdministered) {
            sbResult.append("GENERALINFO Admin Domain : " + ((DomainAdministered) p).getDomainRef() + newline);
        }

        // if the object is Federatable, show its UFID
        if (Federatable.class.isInstance(p)) {
            // The UFID line is written only when one exists. A lookup failure is logged and the
            // line is omitted, and the rest of the report continues.
            try {
                Ufid ufid =
                        FederatableServerHelper.service.getUfid((Federatable) p);
                if (ufid != null)
                    sbResult.append("GENERALINFO UFID : " + ufid.toString() +
                            newline);
            } catch (UfidException e) {
                logger.error("Unexpected UFID exception", e);
            }
        }

        // The update count comes from the object's persist info.
        sbResult.append("GENERALINFO UpdateCount : " +
                String.valueOf(p.getPersistInfo().getUpdateCount()) + newline);

        // if true, then create anchor tag for CLI cmd listcontent
        if (includeURLs)
            objToString =
                    "<a href=\"" + getListContentsURL(objToString) + "\">" + objToString +
                            "</a>";

        // With links on, the object's toString is used both as the link's oid parameter and as the
        // anchor text.
        sbResult.append("GENERALINFO Object toString : " + objToString + newline);

        return sbResult.toString();

    }


    /**
     * Short form: no links, no octree regions, no impact list.
     */
    public static String getDerivedImageInfo(DerivedImage i) {
        return getDerivedImageInfo(i, false, false);
    }

    public static String getDerivedImageInfo(DerivedImage i,
                                             boolean includeURLs, boolean showOctree) {
        return getDerivedImageInfo(i, includeURLs, showOctree, false);
    }

    /**
     * Writes fixed header lines, then config specs and navigation criteria, representable,
     * derived-from, assembly features, the optional impact list, bounding box, octree and
     * additional info, in that order. showOctree and showImpactList control both what is printed
     * and which flags the generated links carry, so following a link keeps the current view.
     */
    public static String getDerivedImageInfo(DerivedImage i,
                                             boolean includeURLs, boolean showOctree, boolean showImpactList) {
        StringBuffer sbResult = new StringBuffer("");

        String dlName = i.getName();
        String type = i.getRepresentationType().toString();
        boolean isDefault = i.isDefaultRepresentation();
        int updateCount = i.getPersistInfo().getUpdateCount();
        float[] boundingBox = null;
        BoundingBox[] octreeRegions = null;
        // The bounding box is read only when the image says it has one; otherwise the report
        // prints "not defined".
        if (i.isHasBoundingBox())
            boundingBox = i.getBoundingBox();

        // Octree regions are fetched only when they will be printed, so a plain report skips that
        // read.
        if (showOctree && i.isHasOctree())
            octreeRegions = i.getOctree();

        sbResult.append("DERIVEDIMAGE Name : " + dlName + newline);
        sbResult.append("DERIVEDIMAGE Type : " + type + newline);
        sbResult.append("DERIVEDIMAGE Derivation Type: " + i.getDerivationType() +
                newline);
        sbResult.append("DERIVEDIMAGE Default Rep : " + isDefault + newline);
        sbResult.append("DERIVEDIMAGE Owner : " + i.getOwnership().toString() +
                newline);
        sbResult.append("DERIVEDIMAGE Update Count : " + updateCount + newline);
        sbResult.append("DERIVEDIMAGE Marked Out Of Date: " + i.isOutOfDate() +
                newline);

        String representableConfigSpecString = null;
        String representableNavigationCriteriaString = null;
        String derivedFromConfigSpecString = null;
        String derivedFromNavigationCriteriaString = null;

        // All four spec and criteria lines share one try block. A WTException prints a stack trace
        // and drops the remaining lines of this group, and the report resumes at the Representable
        // line.
        try {
            // Each of the four values is written as the literal "null" when absent, and only
            // non-"null" values are turned into links.
            representableConfigSpecString =
                    i.getRepresentableConfigSpec() == null ? "null" :
                            i.getRepresentableConfigSpec().toString();
            if (includeURLs && !representableConfigSpecString.equals("null"))
                representableConfigSpecString =
                        "<a href=\"" + getListContentsURL(representableConfigSpecString,
                                showOctree, showImpactList) + "\">" + representableConfigSpecString +
                                "</a>";
            sbResult.append("DERIVEDIMAGE Representable Config Spec: " +
                    representableConfigSpecString + newline);

            representableNavigationCriteriaString =
                    i.getRepresentableNavigationCriteria() == null ? "null" :
                            i.getRepresentableNavigationCriteria().toString();
            if (includeURLs && !representableNavigationCriteriaString.equals("null"))
                representableNavigationCriteriaString =
                        "<a href=\"" + getListContentsURL(representableNavigationCriteriaString,
                                showOctree, showImpactList) + "\">" +
                                representableNavigationCriteriaString + "</a>";
            sbResult.append("DERIVEDIMAGE Representable Navigation Filter: " +
                    representableNavigationCriteriaString + newline);

            derivedFromConfigSpecString =
                    i.getDerivedFromConfigSpec() == null ? "null" :
                            i.getDerivedFromConfigSpec().toString();
            if (includeURLs && !derivedFromConfigSpecString.equals("null"))
                derivedFromConfigSpecString =
                        "<a href=\"" + getListContentsURL(derivedFromConfigSpecString,
                                showOctree, showImpactList) + "\">" + derivedFromConfigSpecString +
                                "</a>";
            sbResult.append("DERIVEDIMAGE Derived From Config Spec: " +
                    derivedFromConfigSpecString + newline);

            derivedFromNavigationCriteriaString =
                    i.getDerivedFromNavigationCriteria() == null ? "null" :
                            i.getDerivedFromNavigationCriteria().toString();
            if (includeURLs && !derivedFromNavigationCriteriaString.equals("null"))
                derivedFromNavigationCriteriaString =
                        "<a href=\"" + getListContentsURL(derivedFromNavigationCriteriaString,
                                showOctree, showImpactList) + "\">" + derivedFromNavigationCriteriaString +
                                "</a>";
            sbResult.append("DERIVEDIMAGE Derived From Navigation Filter: " +
                    derivedFromNavigationCriteriaString + newline);

        } catch (WTException e) {
            e.printStackTrace();
        }

        // The representable is linked whenever links are on, with no "null" check, unlike the
        // values around it.
        String representable = i.getRepresentable().toString();
        if (includeURLs)
            representable =
                    "<a href=\"" + getListContentsURL(representable, showOctree, showImpactList) +
                            "\">" + representable + "</a>";

        sbResult.append("DERIVEDIMAGE Representable : " + representable + newline);

        String derivedFrom =
                i.getDerivedFrom() == null ? "null" : i.getDerivedFrom().toString();
        if (includeURLs && !derivedFrom.equals("null"))
            derivedFrom =
                    "<a href=\"" + getListContentsURL(derivedFrom, showOctree, showImpactList) +
                            "\">" + derivedFrom + "</a>";
        sbResult.append("DERIVEDIMAGE Derived From : " + derivedFrom + newline);

        // Assembly Feature Information
        AssemblyFeatureBitmask assemblyFeatureBitmask = i.getAssemblyFeatureBitmask();
        // When a bitmask is present, it prints the integer value, the binary form unless the
        // feature state is unknown, and the bitmask's message, all on one line.
        if (assemblyFeatureBitmask != null) {
            sbResult.append("DERIVEDIMAGE AssemblyFeatureBitmask : " +
                    assemblyFeatureBitmask.intValue());
            if (!assemblyFeatureBitmask.isAssemblyFeatureUnknown()) {
                sbResult.append(" | Bits value : " +
                        assemblyFeatureBitmask.toBinaryString());
            }
            sbResult.append(" | Message : " + assemblyFeatureBitmask.toString() +
                    newline);

            // if true, then create anchor tag for CLI cmd listcontent
            // links created will show/hide impact list depending on what showImpactList is set to
            if (includeURLs) {
                // The impact-list toggle is offered only when links are on and the bitmask is
                // known and reports at least one assembly feature.
                if ((!assemblyFeatureBitmask.isAssemblyFeatureUnknown()) &&
                        (assemblyFeatureBitmask.hasAnyAssemblyFeatures())) {
                    String toggle =
                            getImpactListToggle(i, includeURLs, showOctree,
                                    showImpactList);
                    sbResult.append("DERIVEDIMAGE ImpactListToggle :" + toggle +
                            newline);
                }
            }
        }

        // The impact list is printed between braces; getImpactList supplies one line per entry, or
        // nothing when the lookup fails.
        if (showImpactList) {
            sbResult.append("DERIVEDIMAGE :  Impact list : {" + newline);
            sbResult.append(getImpactList(i, includeURLs, showOctree,
                    showImpactList));
            sbResult.append(" } " + newline);
        }

        // The six floats are printed as two triples, elements 0 to 2 then 3 to 5. For example,
        // {0,0,0,1,2,3} prints as {(0.0,0.0,0.0),(1.0,2.0,3.0)}.
        if (boundingBox != null)
            sbResult.append("DERIVEDIMAGE Bounding Box : defined {(" +
                    boundingBox[0] + "," + boundingBox[1] + "," + boundingBox[2] +
                    ")" + ",(" + boundingBox[3] + "," + boundingBox[4] + "," +
                    boundingBox[5] + ")" + "}" + newline);
        else
            sbResult.append("DERIVEDIMAGE Bounding Box : not defined" + newline);

        // The toggle is empty without links; with links it reads Show Octree or Hide Octree,
        // depending on the current flag.
        if (i.isHasOctree()) {
            sbResult.append("DERIVEDIMAGE Has Octree : defined " +
                    getShowOctreeToggle(i,
                            includeURLs, showOctree, showImpactList) + newline);

            if (showOctree && (octreeRegions != null)) {
                sbResult.append("DERIVEDIMAGE Octree : {" + newline);

                // Two points are reused across all regions. getUpper and getLower copy the corners
                // into them, and each region prints as its upper corner and then its lower corner,
                // each narrowed to float.
                Point3d upper = new Point3d();
                Point3d lower = new Point3d();
                for (BoundingBox region : octreeRegions) {
                    region.getUpper(upper);
                    region.getLower(lower);
                    sbResult.append("(" + new Double(upper.getX()).floatValue() +
                            "," + new Double(upper.getY()).floatValue() + "," +
                            new Double(upper.getZ()).floatValue() + ")" + ", ");
                    sbResult.append("(" + new Double(lower.getX()).floatValue() +
                            "," + new Double(lower.getY()).floatValue() + "," +
                            new Double(lower.getZ()).floatValue() + ")" + newline);
                }
                sbResult.append("}" + newline);
            }
        } else
            sbResult.append("DERIVEDIMAGE Octree : not defined" + newline);

        sbResult.append("DERIVEDIMAGE Additional Info: " +
                i.getAdditionalInfo() + newline);

        return sbResult.toString();
    }

    /**
     * Opens an HTML table. endTable closes it after writing a final row holding a single brace.
     */
    public static String startTable() {
        StringBuffer sbResult = new StringBuffer("");
        sbResult.append("<table>" + newline);
        return sbResult.toString();
    }

    public static String endTable() {
        StringBuffer sbResult = new StringBuffer("");
        sbResult.append("<tr><td>}</td></tr>" + newline);
        sbResult.append("</table>" + newline);
        return sbResult.toString();
    }

    /**
     * Prints only the part's name and number, with no links.
     */
    public static String getWTPartInfo(WTPart p) {
        StringBuffer sbResult = new StringBuffer("");
        String name = p.getName();
        String number = p.getNumber();
        sbResult.append("WTPART Name : " + name + newline);
        sbResult.append("WTPART Number : " + number + newline);
        return sbResult.toString();
    }

    public static String getEPMDocumentInfo(EPMDocument d) {
        return getEPMDocumentInfo(d, false);
    }

    /**
     * The representable is found through the visualization helper. A lookup failure is logged and
     * the line shows "null", which also suppresses the link.
     */
    public static String getEPMDocumentInfo(EPMDocument d, boolean includeURLs) {
        StringBuffer sbResult = new StringBuffer("");
        String name = d.getName();
        String number = d.getNumber();
        String authoringApplication =
                d.getAuthoringApplication().toString();
        String representable = "";
        Representable r = null;
        VisualizationHelperFactory factory = new VisualizationHelperFactory();
        try {
            r =
                    factory.getVisHelper().findRepresentable(d);
        } catch (Exception e) {
            logger.error("Unexpected exception", e);
        }

        sbResult.append("EPMDOC Name : " + name + newline);
        sbResult.append("EPMDOC Number : " + number + newline);
        sbResult.append("EPMDOC Authoring App : " + authoringApplication +
                newline);

        representable = r == null ? "null" : r.toString();
        if (includeURLs && r != null)
            representable =
                    "<a href=\"" + getListContentsURL(representable) + "\">" +
                            representable + "</a>";

        sbResult.append("EPMDOC Representable : " + representable + newline);

        return sbResult.toString();
    }

    /**
     * Unlike the other report methods, failures here are thrown to the caller. Each association is
     * formatted by ListContentAssociation.toString, one per line.
     */
    public static String getEPMDocumentAssociations(EPMDocument d,
                                                    boolean includeURLs) throws WTPropertyVetoException, WTException {
        StringBuffer sbResult = new StringBuffer("");
        VisualizationHelperFactory factory = new VisualizationHelperFactory();
        ListContentAssociation listContentAssociations[] =
                factory.getVisHelper().getEPMDocumentAssociations(d);
        for (ListContentAssociation lca : listContentAssociations)
            sbResult.append(lca.toString(includeURLs) + newline);

        return sbResult.toString();
    }


    /**
     * Additional info is unescaped before printing: &lt; becomes < and then &gt; becomes >, so a
     * stored "&lt;b&gt;" is printed as "<b>".
     */
    @SuppressWarnings("deprecation")
    public static String getWTMarkUpInfo(WTMarkUp m) {
        StringBuffer sbResult = new StringBuffer("");
        String name = m.getName();
        String description = m.getDescription();
        String additionalInfo = m.getAdditionalInfo();
        sbResult.append("WTMARKUP Name : " + name + newline);
        sbResult.append("WTMARKUP Description : " + description + newline);
        sbResult.append("WTMARKUP Additional Info : " +
                WTStringUtilities.replaceAll(WTStringUtilities.replaceAll(additionalInfo,
                        "&lt;", "<"), "&gt;", ">") + newline);
        return sbResult.toString();
    }

    public static String getRelatedObjects(Persistable p) {
        return getRelatedObjects(p, false);
    }

    /**
     * The four type checks are independent, so an object that is several of these types gets every
     * matching section. Each line reads "RELATED OBJECT : display identity(toString)". All
     * sections share one try block, so a failure ends the remaining sections, is logged, and
     * returns the lines built so far.
     */
    public static String getRelatedObjects(Persistable p, boolean includeURLs) {
        StringBuffer sbResult = new StringBuffer("");

        try {

            String objToString = "";

            if (p instanceof WTPart) {
                // For parts, the documents that describe the part.
                QueryResult results =
                        WTPartHelper.service.getDescribedByDocuments((WTPart) p);
                while (results.hasMoreElements()) {
                    Object related = results.nextElement();
                    objToString = related.toString();
                    if (includeURLs)
                        objToString =
                                "<a href=\"" + getListContentsURL(objToString) + "\">" + objToString +
                                        "</a>";
                    sbResult.append("RELATED OBJECT : " +
                            IdentityFactory.getDisplayIdentity(related).toString() +
                            "(" + objToString + ")" + newline);
                }
            }

            if (p instanceof Representable) {
                // For representables, each representation is cast to DerivedImage; any other
                // element type would end the report through the catch block.
                QueryResult results =
                        RepresentationHelper.service.getRepresentations((Representable) p);
                while (results.hasMoreElements()) {
                    DerivedImage related = (DerivedImage) results.nextElement();
                    objToString = related.toString();
                    if (includeURLs)
                        objToString =
                                "<a href=\"" + getListContentsURL(objToString) + "\">" + objToString +
                                        "</a>";
                    sbResult.append("RELATED OBJECT : " +
                            IdentityFactory.getDisplayIdentity(related).toString() +
                            "(" + objToString + ")" + newline);
                }
            }

            if (p instanceof Viewable) {
                // For viewables, every markup attached to the object.
                QueryResult results =
                        ViewMarkUpHelper.service.getMarkUps((Viewable) p);
                while (results.hasMoreElements()) {
                    MarkUp related = (MarkUp) results.nextElement();
                    objToString = related.toString();
                    if (includeURLs)
                        objToString =
                                "<a href=\"" + getListContentsURL(objToString) + "\">" + objToString +
                                        "</a>";
                    sbResult.append("RELATED OBJECT : " +
                            IdentityFactory.getDisplayIdentity(related).toString() +
                            "(" + objToString + ")" + newline);
                }
            }

            if (p instanceof MarkUp) {
                // For a markup, the reverse direction: the single viewable it belongs to, if the
                // service returns one.
                Viewable related =
                        ViewMarkUpHelper.service.getViewable((MarkUp) p);
                if (related != null) {
                    objToString = related.toString();
                    if (includeURLs)
                        objToString =
                                "<a href=\"" + getListContentsURL(objToString) + "\">" + objToString +
                                        "</a>";
                    sbResult.append("RELATED OBJECT : " +
                            IdentityFactory.getDisplayIdentity(related).toString() +
                            "(" + objToString + ")" + newline);
                }
            }

        } catch (Exception e) {
            logger.error("Unexpected exception", e);
        }
        return sbResult.toString();

    }

    /**
     * Builds the query with showlinks=1, then the optional flags, then the oid. For example, oid X
     * with the octree shown and the impact list hidden gives
     * listcontent.jsp?showlinks=1&showoctree=1&oid=X, which URLFactory.getHREF turns into a full
     * link. It returns "" if getHREF fails, which leaves an empty href.
     */
    private static String getListContentsURL(String oid, boolean showOctree,
                                             boolean showImpactList) {
        String cmd = "listcontent.jsp";
        String args = "showlinks=1";
        if (showOctree)
            args += "&showoctree=1";
        if (showImpactList)
            args += "&showimpactlist=1";

        String urlString = args + "&oid=" + oid;
        String result = "";
        try {
            result =
                    new URLFactory().getHREF(cmd + '?' + urlString);
        } catch (WTException _wte) {
            logger.error("Unexpected exception", _wte);
        }
        return result;
    }

    // use default values of hiding impact list and octree info
    private static String getListContentsURL(String oid) {
        // Gives the same result as the three-argument form with both flags false.
        String cmd = "listcontent.jsp";
        String urlString = "showlinks=1&oid=" + oid;
        String result = "";
        try {
            result =
                    new URLFactory().getHREF(cmd + '?' + urlString);
        } catch (WTException _wte) {
            logger.error("Unexpected exception", _wte);
        }
        return result;

    }

    /**
     * Links back to the same object with the octree flag inverted and the impact-list flag kept,
     * so a click only switches octree output. It returns "" when links are off.
     */
    private static String getShowOctreeToggle(Persistable i,
                                              boolean includeURLs, boolean showOctree, boolean showImpactList) {

        String result = "";
        if (includeURLs) {
            String text = "unkown";
            if (showOctree) {
                text = "Hide Octree";
                result =
                        "<a href=\"" + getListContentsURL(i.toString(), false, showImpactList) +
                                "\">" + text + "</a>";
            } else {
                text = "Show Octree";
                result =
                        "<a href=\"" + getListContentsURL(i.toString(), true, showImpactList) +
                                "\">" + text + "</a>";
            }
        }
        return result;
    }

    /**
     * Mirror of getShowOctreeToggle: it inverts only the impact-list flag and keeps the octree
     * flag.
     */
    private static String getImpactListToggle(Persistable i,
                                              boolean includeURLs, boolean showOctree, boolean showImpactList) {

        String result = "";
        if (includeURLs) {
            String text = "unkown";
            if (showImpactList) {
                text = "Hide ImpactList";
                result =
                        "<a href=\"" + getListContentsURL(i.toString(), showOctree, false) +
                                "\">" + text + "</a>";
            } else {
                text = "Show ImpactList";
                result =
                        "<a href=\"" + getListContentsURL(i.toString(), showOctree, true) +
                                "\">" + text + "</a>";
            }
        }
        return result;
    }


    /**
     * Asks the visualization helper for the assembly feature impact set. A failure is logged and,
     * like an empty set, yields "". Each reference becomes one line, linked with the caller's
     * current flags when links are on.
     */
    private static String getImpactList(DerivedImage i, boolean includeURLs,
                                        boolean showOctree, boolean showImpactList) {
        String result = "";
        VisualizationHelperFactory factory = new VisualizationHelperFactory();
        WTSet serializedEntities = null;
        try {
            serializedEntities =
                    factory.getVisHelper().getAssemblyFeatureImpactList(i,
                            true, true);
        } catch (Exception e) {
            logger.error("Unexpected exception", e);
        }
        if (serializedEntities == null)
            return result;
        WTReference[] serEnti = new WTReference[serializedEntities.size()];
        serializedEntities.toArray(serEnti);
        for (WTReference entity : serEnti) {
            if (includeURLs)
                result +=
                        ("<a href=\"" + getListContentsURL(entity.toString(), showOctree,
                                showImpactList) + "\">" + entity.toString() + "</a>" + newline);
            else
                result += (entity.toString() + newline);
        }
        return result;
    }

    /**
     * Returns the object identifier string of the latest iteration found by name, or null when
     * nothing matches or the lookup fails.
     */
    public static String getWTPartOIDByName(String name) {
        String oid = null;
        WTPart part = getWTPartByName(name);
        if (part != null)
            oid = part.getPersistInfo().getObjectIdentifier().toString();
        return oid;
    }

    public static String getWTDocumentOIDByName(String name) {
        String oid = null;
        WTDocument document = getWTDocumentByName(name);
        if (document != null)
            oid = document.getPersistInfo().getObjectIdentifier().toString();
        return oid;
    }

    public static String getEPMDocumentOIDByName(String name) {
        String oid = null;
        EPMDocument document = getEPMDocumentByName(name);
        if (document != null)
            oid = document.getPersistInfo().getObjectIdentifier().toString();
        return oid;
    }

    /**
     * Queries masters whose name matches exactly and uses only the first master returned, so with
     * duplicate names the result depends on query order. It then takes the first iteration that
     * LatestConfigSpec keeps. It returns null on no match or on a WTException, which is logged.
     */
    private static EPMDocument getEPMDocumentByName(String name) {
        EPMDocument document = null;
        try {
            LatestConfigSpec latestConfigSpec = new LatestConfigSpec();
            QuerySpec qs = new QuerySpec(EPMDocumentMaster.class);
            qs.appendWhere(new SearchCondition(EPMDocumentMaster.class,
                    "name", "=", name), new int[]{0, -1});
            QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
            if (qr.hasMoreElements()) {
                Object obj = qr.nextElement();
                qr = ConfigHelper.service.filteredIterationsOf((Mastered) obj, latestConfigSpec);
                if (qr.hasMoreElements()) {
                    document = (EPMDocument) qr.nextElement();
                }
            }
        } catch (WTException e) {
            logger.error("Unexpected exception", e);
        }
        return document;
    }

    /**
     * Same lookup as getEPMDocumentByName, against part masters.
     */
    private static WTPart getWTPartByName(String name) {
        WTPart part = null;
        try {
            LatestConfigSpec latestConfigSpec = new LatestConfigSpec();
            QuerySpec qs = new QuerySpec(WTPartMaster.class);
            qs.appendWhere(new SearchCondition(WTPartMaster.class,
                    "name", "=", name), new int[]{0, -1});
            QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
            if (qr.hasMoreElements()) {
                Object obj = qr.nextElement();
                qr = ConfigHelper.service.filteredIterationsOf((Mastered) obj, latestConfigSpec);
                if (qr.hasMoreElements()) {
                    part = (WTPart) qr.nextElement();
                }
            }
        } catch (WTException e) {
            logger.error("Unexpected exception", e);
        }
        return part;
    }

    /**
     * Same lookup as getEPMDocumentByName, against document masters.
     */
    private static WTDocument getWTDocumentByName(String name) {
        WTDocument document = null;
        try {
            LatestConfigSpec latestConfigSpec = new LatestConfigSpec();
            QuerySpec qs = new QuerySpec(WTDocumentMaster.class);
            qs.appendWhere(new SearchCondition(WTDocumentMaster.class,
                    "name", "=", name), new int[]{0, -1});
            QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
            if (qr.hasMoreElements()) {
                Object obj = qr.nextElement();
                qr = ConfigHelper.service.filteredIterationsOf((Mastered) obj, latestConfigSpec);
                if (qr.hasMoreElements()) {
                    document = (WTDocument) qr.nextElement();
                }
            }
        } catch (WTException e) {
            logger.error("Unexpected exception", e);
        }
        return document;
    }

    // Describes the relationship between a list item and a primary build object
    public static class ListContentAssociation {
        // reference to the build object
        private WTReference mBuildObjectRef = null;

        // boolean indicating whether the mBuildObjectRef object is the primary
        // owner of the binary data item
        private boolean mIsPrimaryOwner = false;

        // id of build rule that produced the binary data item
        private long mBuildRuleId = -1;

        // flags indicating build state information. The bits are set as follows:
        //
        // 1 - the built item is stale or missing
        // 2 - a custom route is available
        // 4 - current build came from a custom route
        private int mBuildType = 0;

        // the fully qualified class name of the link object for this association
        private String mLinkClassName = "";

        // creation date of the build link object
        private Timestamp mCreateTimestamp = null;

        // constructor for a list association object
        public ListContentAssociation(WTReference buildObjectRef,
                                      boolean isPrimaryOwner, long buildRuleId, int buildType,
                                      String linkClassName, Timestamp createTimestamp) {
            // Stores every argument as given, with no checks; toString later dereferences the
            // reference and the timestamp.
            this.mBuildObjectRef = buildObjectRef;
            this.mIsPrimaryOwner = isPrimaryOwner;
            this.mBuildRuleId = buildRuleId;
            this.mBuildType = buildType;
            this.mLinkClassName = linkClassName;
            this.mCreateTimestamp = createTimestamp;
        }

        // return a string representation.
        public String toString(boolean includeURLs) {
            // Builds one line in this form: reference (linked when asked), ownership word, type
            // letters, rule id, creation time, link class. For example, a primary owner with build
            // type 5 gives "... PRIMARY_OWNER BuildType=SR BuildRuleID=7 Created=...
            // LinkClass=...", while build type 0 leaves BuildType= empty.
            String str = mBuildObjectRef.toString();
            if (includeURLs)
                str = "<a href=\"" + getListContentsURL(str) + "\">" + str + "</a>";
            str = str + " ";
            if (mIsPrimaryOwner)
                str = str + "PRIMARY_OWNER";
            else
                str = str + "NON-PRIMARY_OWNER";

            // type bits: S = stale (1), A = route available (2), R = routed (4)
            String typeString = "";
            if ((mBuildType & 1) != 0)
                typeString += "S";
            if ((mBuildType & 2) != 0)
                typeString += "A";
            if ((mBuildType & 4) != 0)
                typeString += "R";
            str += " BuildType=" + typeString;


            str = str + " BuildRuleID=" + mBuildRuleId;
            // Timestamp.toString prints the time in JDBC escape format.
            str = str + " Created=" + mCreateTimestamp.toString();
            str = str + " LinkClass=" + mLinkClassName;
            return str;
        }
    }

}
