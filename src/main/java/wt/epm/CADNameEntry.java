package wt.epm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.epm.query.Query;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.OwnershipIndependentLatestConfigSpec;
import wt.vc.wip.WorkInProgressState;

/**
 * The class contains information related to CAD names in different namespaces (PDMLink, Site, Organization, Product and Library).
 * When accessing CAD namespace information, CAD name is treated as case insensitive.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public
class CADNameEntry {
    // Trace logging of each query and each result row is gated on this logger, so the row dump
    // costs nothing unless trace is enabled.
    private static final EPMLogger logger =
        EPMLogger.getLogger(CADNameEntry.class);

    // Null only if the master has no container reference, since the constructor falls back to it
    // when the row holds no context.
    private ObjectReference     cadnamespaceContext; // an org/site or workspace object reference
    private EPMDocumentMaster   documentMaster;
    // Set only by inflateEntries; before that it is null and getEPMDocument, hasAccessToDocument
    // and the folder lookup have nothing to work on.
    private EPMDocument         document;
    // Filled only for commonspace entries and may stay null when the cabinet-based folder map has
    // no entry for the document.
    private Folder              documentFolder;

    // EPMCADNamespace attributes fields
    private final static String CONTEXT_ID        = "contextReference.key.id";

    private final static String CONTEXT_CLASSNAME = "contextReference.key.classname";
    private final static String MASTER_ID         = "masterReference.key.id";
    private final static String CADNAME           = "CADName";

    // EPMDocument attribute fields
    private final static String ONE_OFF_VERSION   = "oneOffVersionInfo.identifier.oneOffVersionId";
    // Used with WorkInProgressState values to leave working copies out of the latest-iteration
    // query.
    private final static String WIP_STATE         = "checkoutInfo.state";

    /**
     * Checks if the CAD name belongs Commonspace context.
     *
     * @return  {@code true} if the CAD name is registered in organization, site, product or library namespace.
     */
    public boolean isCommonspaceContext() {
        // A context whose class is a WTContainer (site, organization, product, library) is
        // commonspace; any other class, such as a workspace, is not.
        if (cadnamespaceContext != null && cadnamespaceContext.getReferencedClass() != null)
            return WTContainer.class.isAssignableFrom(cadnamespaceContext.getReferencedClass());
        // a missing context or referenced class is treated as commonspace
        return true;
    }

    /**
     * Gets the cad name namespace reference.
     *
     * @return  cad name namespace reference.
     */
    protected ObjectReference getCADNamespaceContext() {
        return cadnamespaceContext;
    }

    /**
     * Gets the EPM document master that is referenced as a product structure component in multiple contexts.
     *
     * @return  EPM document master.
     */
    public EPMDocumentMaster getEPMDocumentMaster() {
        return documentMaster;
    }

    /**
     * Gets the EPM document containing document master in the commonspace context.
     *
     * @return  EPM document in commonspace.
     */
    public EPMDocument getEPMDocument() {
        return document;
    }

    /**
     * Checks if the cad name namespace context is PDMLink.
     *
     * @param   namespaceContextRef cad name namespace context object.
     *
     * @return  {@code true} if the namespace context is PDMLink.
     */
    protected boolean isPDMContainer(ObjectReference namespaceContextRef) {
        // A null reference counts as PDMLink; a container reference counts only when it is not a
        // project, and any other reference never counts.
        if (namespaceContextRef == null)
            return true;
        else if (namespaceContextRef instanceof WTContainerRef)
            return !EPMContainerHelper.isProject((WTContainerRef) namespaceContextRef);
        else
            return false;
    }

    /**
     * Gets the name of the cad name.
     *
     * @return  cad name
     */
    protected String getCADName() {
        return getEPMDocumentMaster().getCADName();
    }

    /**
     * Checks if the owner access restricted is enabled.
     *
     * @param   aObject an EPM authoring language object.
     *
     * @return  {@code true} if the owner access is restricted.
     */
    protected boolean isOwnerAccessRestricted(Object aObject) {
        // Starts as restricted, so a failed access check leaves the owner restricted rather than
        // granting read.
        boolean isOwnerAccessRestricted = true;
        try {
            isOwnerAccessRestricted =
                !AccessControlHelper.manager.hasAccess(getDocumentOwner(), aObject, AccessPermission.READ);
        } catch (Throwable th) {
            // treated as restricted
        }
        return isOwnerAccessRestricted;
    }

    /**
     * Gets the object owner for the workspace context object; {@code null} for all other context.
     *
     * @return  the principal (owner) of the namespace context.
     */
    public WTPrincipal getOwner() {
        return getDocumentOwner();
    }

    /**
     * Converts this {@code CADNameEntry} object to a {@code String}.
     *
     * @return a string representation of this object.
     */
    @Override
    public String toString() {
        StringBuffer sbuffer = new StringBuffer();

        // The CAD name is lowered so the text agrees with the case-insensitive lookup; a null
        // master or CAD name throws here.
        sbuffer.append(documentMaster.getCADName().toLowerCase())
               .append(": ")
               .append(EPMLogHelper.toString(documentMaster))
               .append(" (")
               .append(EPMLogHelper.toString(cadnamespaceContext))
               .append(')');

        if (documentFolder != null)
            sbuffer.append(" folder=").append(EPMLogHelper.toString(documentFolder));
        if (isWorkspaceContext())
            sbuffer.append(" owner=").append(EPMLogHelper.toString(getDocumentOwner()));

        return sbuffer.toString();
    }

    /**
     * Gets the document owner for the workspace context.
     *
     * @return  Document owner object; {@code null} for non-workspace context.
     */
    public WTPrincipal getDocumentOwner() {
        WTPrincipal owner = null;
        try {
            // Only workspace contexts have an owner; a WTException while resolving the principal
            // also yields null.
            if (!isWorkspaceContext())
                return null;

            EPMWorkspace workspace = (EPMWorkspace) getNamespaceContext();
            owner = workspace.getPrincipalReference().getPrincipal();
        } catch (WTException e) {
            // ignore
        }
        return owner;
    }

    /**
     * Gets the document folder.
     *
     * @return document folder.
     */
    public Folder getDocumentFolder() {
        return documentFolder;
    }

    /**
     * Gets the document container for the commonspace or workspace context.
     *
     * @return the container object.
     */
    public WTContainer getDocumentContainer() {
        // A commonspace context is itself the container; otherwise the context must be a
        // workspace, and the cast fails for anything else.
        return (isCommonspaceContext())
                    ? (WTContainer) getNamespaceContext()
                    : ((EPMWorkspace) getNamespaceContext()).getContainer();
    }

    /**
     * Gets the cad name namespace context.
     *
     * @return the namespace object.
     */
    public Persistable getNamespaceContext() {
        // Throws NullPointerException if the context reference is null.
        return cadnamespaceContext.getObject();
    }

    /**
     * Checks if the user has access to the cad name entry for the given context.
     *
     * @param   principal user object.
     *
     * @return  {@code true} if the user has access.
     *
     * @throws  WTException
     */
    public boolean hasAccessToDocument(WTPrincipal principal) throws WTException {
        // For a workspace only read access to its container is checked, not the folder or the
        // document.
        if (isWorkspaceContext()) {
            EPMWorkspace workspace = (EPMWorkspace) getNamespaceContext();
            return AccessControlHelper.manager.hasAccess(principal, workspace.getContainer(), AccessPermission.READ);
        }
        // Access to an object will be determined by the container and the folder
        // and also the object.
        WTContainer container = (WTContainer) getNamespaceContext();

        // Commonspace access needs read on container, folder and document together; the checks
        // short-circuit at the first denial.
        return AccessControlHelper.manager.hasAccess(principal, container, AccessPermission.READ)
               && AccessControlHelper.manager.hasAccess(principal, getDocumentFolder(), AccessPermission.READ)
               && AccessControlHelper.manager.hasAccess(principal, getEPMDocument(), AccessPermission.READ);
    }

    private boolean isWorkspaceContext() {
        // Throws NullPointerException when the context reference is null.
        return instanceOf(cadnamespaceContext, EPMWorkspace.class);
    }

    /* *****************
     * Finder provider *
     ***************** */
    /**
     * Fetches CAD name entries for the workspace context.
     *
     * @param   cadNames
     *                               collection of CAD names (file names).
     *
     * @return  sorted CAD name entries keyed by CAD name.
     *
     * @throws  WTException
     */
    public static Map<String, List<CADNameEntry>> fetchEntries(Collection<String> cadNames)
        throws WTException {
        // The order matters: workspace entries are dropped before inflating, so no documents or
        // folders are loaded for entries that get discarded.
        Set<CADNameEntry> allEntries = queryEntries(cadNames, null);
        allEntries = excludeAddToWorkspaceEntries(allEntries);
        inflateEntries(allEntries);
        return sortByCADName(allEntries);
    }

    /**
     * Fetches CAD name entries for the commonspace context.
     *
     * @param   cadNames
     *                                   collection of CAD names (file names).
     * @param   container
     *                                   commonspace container context.
     *
     * @return  CAD name entries.
     *
     * @throws  WTException
     */
    public static Set<CADNameEntry> fetchCommonspaceEntries(Collection<String> cadNames,
                                                                   WTContainerRef container)
        throws WTException {
        // Unlike fetchEntries, workspace entries for masters already in commonspace are kept here.
        Set<CADNameEntry> commonspaceEntries = queryEntries(cadNames, container);
        inflateEntries(commonspaceEntries);
        return commonspaceEntries;
    }

    /*
     * Queries EPMCadnameNamespace objects for the given cad names.
     */
    private static Set<CADNameEntry> queryEntries(Collection<String> pCadNames, WTContainerRef container)
        throws WTException {
        // Returning early avoids running an IN clause with an empty parameter list.
        if (pCadNames.isEmpty())
            return Collections.emptySet();

        // Make cad names lower case for case insensitive search on the database.
        Set<String> cadNames = toLowerCase(pCadNames);

        StringBuilder sb = new StringBuilder();

        sb.append(" SELECT  m")
          .append(" , n.").append(CONTEXT_CLASSNAME)
          .append(" , n.").append(CONTEXT_ID)
          .append(" FROM ").append(EPMCADNamespace.class.getName()).append(" n")
          .append(" , ").append(EPMDocumentMaster.class.getName()).append(" m")
          .append(" WHERE n.")
          .append(MASTER_ID).append(" = m.id")
          .append(" AND n.").append(CADNAME).append(" IN (:cadnames)");

        // Without a container, every namespace context is searched, including workspaces.
        if (container != null)
            sb.append(" AND n.").append(CONTEXT_ID).append(" = (:context_id)");

        Query query = new Query(sb.toString());
        // Runs without authorization so that names the caller cannot read are still found.
        query.setUseAuthorization(false);
        query.setParam("cadnames", cadNames);

        if (container != null) {
            // for PDMLink containers the context id is 0
            long contextId =
                (EPMContainerHelper.isPDMLinkContainer(container))
                    ? 0L
                    : ((ObjectIdentifier) container.getKey()).getId();
            query.setParam("context_id", Long.valueOf(contextId));
        }

        if (logger.isTraceEnabled())
            query.log(logger, "");

        // Counts rows only for the trace output.
        int index = 1;
        List entries = query.executeList();
        // A HashSet without equals or hashCode in this class keeps every row, even two rows with
        // the same master and context.
        Set result = new HashSet(entries.size());

        for (Object object : entries) {
            Object[] row = (Object[]) object;
            if (logger.isTraceEnabled())
                logger.trace("row #%1$d= %2$s", Integer.valueOf(index++), row);

            result.add(new CADNameEntry(row));
        }

        return result;
    }

    // The row holds the master, the context class name and the context id, in the order of the
    // SELECT list.
    private CADNameEntry(Object[] pRow) throws WTException {
        documentMaster = (EPMDocumentMaster) pRow[0];
        // without a stored context the master's container reference is used

        cadnamespaceContext =
            createReference((String) pRow[1], (Number) pRow[2]);
        // A row with no context class, no id or id 0 falls back to the master's own container
        // reference.
        if (null == cadnamespaceContext)
            cadnamespaceContext = documentMaster.getContainerReference();
    }

    /*
     * Creates container reference for the containers - Site, Organization, Product or Library.
     * For PDMLink the context member id is/should be 0.
     */
    private static ObjectReference createReference(String contextClassName, Number contextId)
        throws WTException {
        ObjectReference reference = null;

        // Id 0 marks a PDMLink context and gives a null reference, like a missing class name or
        // id.
        if (contextClassName != null && contextId != null && contextId.longValue() != 0L) {
            reference =
                ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(contextClassName,
                                                                                        contextId.longValue()));
        }

        return reference;
    }

    /**
     * Gets commonspace entries (product and library) from the given collection of entries.
     *
     * @param   entries
     *                               collection of CAD name entries.
     *
     * @return  collection of cad name entries in commonspace (product and library).
     */
    public static Set<CADNameEntry> getCommonspaceEntries(Collection<CADNameEntry> entries) {
        // Membership depends on isCommonspaceContext, which counts a missing context as
        // commonspace.
        Set<CADNameEntry> commonspaceEntries = new HashSet<CADNameEntry>();
        for (CADNameEntry entry : entries) {
            if (entry.isCommonspaceContext())
                commonspaceEntries.add(entry);
        }
        return commonspaceEntries;
    }

    /**
     * Sorts case-insensitively by CAD name.
     *
     * If the CAD name uniqueness option is site specific there will be one entry for given CAD name.
     * If the CAD name uniqueness option is organization specific there will be an entry for the site context and zero, one or more
     * entry for organization context. In most of the cases the workspace CAD names will belong to same organization unless
     * document is imported from neutral.
     *
     * @param   entries
     *                               collection of cad name entries.
     *
     * @return  sorted CAD name entries.
     */
    public static Map<String, List<CADNameEntry>> sortByCADName(Collection<CADNameEntry> entries) {
        // caution: entries may contain more than one entry per CAD name per context
        Map<String, List<CADNameEntry>> m = new HashMap<String, List<CADNameEntry>>();
        for (CADNameEntry entry : entries) {
            // Keys are lower-cased, so "Part.PRT" and "part.prt" end up in one list.
            String cadname = entry.getCADName().toLowerCase();
            List<CADNameEntry> list = m.get(cadname);
            if (null == list) {
                list = new ArrayList<CADNameEntry>();
                m.put(cadname, list);
            }
            list.add(entry);
        }
        return m;
    }

    /**
     * Groups entries by CAD name, case-sensitively.
     *
     * @param   entries
     *                               collection of cad name entries.
     *
     * @return  CAD name entries keyed by CAD name.
     */
    public static Map<String, List<CADNameEntry>> sortByContainer(Collection<CADNameEntry> entries) {
        // caution: entries may contain more than one entry per CAD name per context
        Map<String, List<CADNameEntry>> m = new HashMap<String, List<CADNameEntry>>();
        for (CADNameEntry entry : entries) {
            // The key keeps the name's case, so names that differ only in case stay in separate
            // lists.
            String cadname = entry.getCADName();
            List<CADNameEntry> list = m.get(cadname);
            if (null == list) {
                list = new ArrayList<CADNameEntry>();
                m.put(cadname, list);
            }
            list.add(entry);
        }
        return m;
    }

    /**
     * Gets EPM masters for a given set of entries.
     *
     * @param   entries
     *                  collection of cad name entries.
     *
     * @return  set of document master data.
     */
    public static WTSet getDocumentMasters(Collection<CADNameEntry> entries) {
        // Masters shared by several entries are added once.
        WTSet result = new WTHashSet();
        for (CADNameEntry entry : entries)
            result.add(entry.getEPMDocumentMaster());
        return result;
    }

    /**
     * Gets Commonspace document iterations for a given set of entries.
     *
     * @param   entries
     *
     * @return  set of document iteration data.
     */
    public static WTSet getDocuments(Collection<CADNameEntry> entries) {
        // Entries that are not yet inflated add null documents.
        WTSet result = new WTHashSet();
        for (CADNameEntry entry : entries)
            result.add(entry.getEPMDocument());
        return result;
    }

    /*
     * Filters entries that belong to the same solution as given container.
     */
    private static Set<CADNameEntry> filterByContainer(Collection<CADNameEntry> entries,
                                                              WTContainerRef container)
        throws WTException {
        Set<CADNameEntry> result = new HashSet<CADNameEntry>(entries.size());
        for (CADNameEntry entry : entries) {
            if (entry.isCommonspaceContext()) {
                // toContainerRef gives null when the context is not a container; isSameSolution
                // then gets a null reference.
                WTContainerRef other = toContainerRef(entry.cadnamespaceContext);
                if (EPMContainerHelper.isSameSolution(other, container))
                    result.add(entry);
            } else {
                // Any non-commonspace context is cast to a workspace, so other kinds of context
                // would fail here.
                EPMWorkspace workspace = (EPMWorkspace) entry.getNamespaceContext();
                WTContainerRef other = toContainerRef(workspace.getContainerReference());
                if (EPMContainerHelper.isSameSolution(other, container))
                    result.add(entry);
            }
        }
        return result;
    }

    /*
     * Excludes workspace entries whose master is also registered in commonspace.
     */
    private static Set<CADNameEntry> excludeAddToWorkspaceEntries(Collection<CADNameEntry> entries)
        throws WTException {
        // Masters registered in commonspace decide which workspace entries are dropped;
        // commonspace entries are always kept.
        Set<CADNameEntry> pdm = getCommonspaceEntries(entries);
        WTSet pdmMasters = getDocumentMasters(pdm);

        Set<CADNameEntry> result = new HashSet<CADNameEntry>(entries.size());
        for (CADNameEntry entry : entries) {
            if (entry.isCommonspaceContext()
                || !pdmMasters.contains(entry.getEPMDocumentMaster())) {
                result.add(entry);
            }
        }
        return result;
    }

    /*
     * Gets namespace context reference.
     */
    private ObjectReference getNamespaceContextReference() {
        // Found by name through reflection in inflateEntries; renaming it breaks the lookup with a
        // null receiver.
        return cadnamespaceContext;
    }

    /*
     * Resolves the entries to reduce the overall effort.
     */
    private static void inflateEntries(Collection<CADNameEntry> entries)
        throws WTException {
        if (entries.isEmpty())
            return;

        // Contexts must be loaded before the workspace check and the getNamespaceContext casts
        // below.
        inflateObjectRefs(entries, "NamespaceContextReference");

        // Both inflate calls below reflect on the first element's class, so this set must hold
        // only workspaces.
        Set<EPMWorkspace> s = new HashSet<EPMWorkspace>();
        for (CADNameEntry entry : entries) {
            if (entry.isWorkspaceContext())
                s.add((EPMWorkspace) entry.getNamespaceContext());
        }
        inflateObjectRefs(s, "ContainerReference"); // used for the document container
        inflateObjectRefs(s, "PrincipalReference"); // used to determine the workspace owner

        // Documents come before folders because the folder map is keyed by the loaded document.
        inflateDocuments(entries);
        // Folders are read only for commonspace entries; workspace entries keep a null folder.
        inflateFolders(getCommonspaceEntries(entries));
    }

    private static void inflateObjectRefs(Collection<?> info, String getterSuffix)
        throws WTException {
        try {
            WTList objRefs = extractObjectRefs(info, getterSuffix);
            if (objRefs.isEmpty())
                return;
            RefreshSpec rs = new RefreshSpec();
            // 512 is passed to the refresh spec as its link action and must not be changed without
            // checking RefreshSpec.
            rs.setLinkAction(512);
            // Access is turned off during the load so that references the session user cannot read
            // are still resolved.
            rs.setDisableAccess(true);
            CollectionsHelper.inflate(objRefs, rs); // returned collection is expected to be identical
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    private static void inflateFolders(Collection<CADNameEntry> entries)
        throws WTException {
        if (entries.isEmpty())
            return;

        // Access is switched off for the folder lookup and restored in finally, even when the
        // lookup throws.
        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            WTSet masters = getDocuments(entries);
            WTValuedMap folders = FolderHelper.service.getCabinetBasedToFolderMap(masters);
            for (CADNameEntry entry : entries) {
                // the folder may be null
                entry.documentFolder = (Folder) folders.getPersistable(entry.getEPMDocument());
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }
    }

    private static void inflateDocuments(Collection<CADNameEntry> entries)
        throws WTException {
        if (entries.isEmpty())
            return;

        WTSet masters = getDocumentMasters(entries);
        WTValuedMap versionbasedToLatestMap = queryLatestIterations(masters);
        for (CADNameEntry entry : entries) {
            entry.document = (EPMDocument) versionbasedToLatestMap.getPersistable(entry.getEPMDocumentMaster());
            // The master is replaced with the one from the document; if the query found no
            // document for a master, the queried master is kept.
            if (entry.document != null)
                entry.documentMaster = (EPMDocumentMaster) entry.document.getMaster();
        }
    }

    /**
     * Queries the latest iterations of EPM documents for the given masters, excluding one-off versions
     * and working copies.
     *
     * @param   masters
     *                            set EPM document master objects.
     *
     * @return  latest iterations of EPM documents keyed by master reference.
     *
     * @throws  WTException
     *                      if there is an query error.
     */
    private static WTValuedMap queryLatestIterations(WTCollection masters)
        throws WTException {
        // The latest iteration is picked without regard to who owns the checkout.
        OwnershipIndependentLatestConfigSpec cs = new OwnershipIndependentLatestConfigSpec();

        // only latest iterations matters, so no need to use ordering or paging
        String hql =
            "SELECT doc"
          + " FROM wt.epm.EPMDocument doc"
          + " WHERE doc.mid IN (:master_ids)"
          + " AND doc." + ONE_OFF_VERSION + " IS NULL"
          + " AND doc." + WIP_STATE + " != (:working)"
          + " AND doc." + WIP_STATE + " != (:private_working)"
          + " config spec doc configSpec(:config_spec)";

        Query query = new Query(hql);
        query.setUseAuthorization(false);
        query.setParam("master_ids", masters);
        query.setParam("config_spec", cs);
        query.setParam("working", WorkInProgressState.WORKING);
        query.setParam("private_working", WorkInProgressState.PRIVATE_WORKING);
        // The map below keeps one document per master; if several rows share a master, the last
        // one wins.
        List documents = query.executeList("doc");

        WTValuedMap versionbasedToLatestMap = new WTValuedHashMap();
        for (Object object : documents) {
            EPMDocument document = (EPMDocument) object;
            versionbasedToLatestMap.put(document.getMasterReference(), document);
        }

        return versionbasedToLatestMap;
    }

    /*
     * Fetches the values of an object reference of an object by calling the associated getter method on the object.
     */
    private static WTList extractObjectRefs(Collection<?> info, String getterSuffix)
        throws WTException {
        if (info.isEmpty())
            return CollectionsHelper.EMPTY_LIST;

        // The getter is taken from the first element only, so every element must have the same
        // method.
        Class<?> infoClass = info.iterator().next().getClass();

        // For example, the suffix "ContainerReference" calls getContainerReference on each
        // element.
        Method getterMethod = getMethod(infoClass, "get" + getterSuffix);
        WTList result = new WTArrayList(info.size());
        for (Object object : info) {
            try {
                ObjectReference or = (ObjectReference) getterMethod.invoke(object);
                // Null references are skipped so that inflate is not given nulls.
                if (or != null)
                    result.add(or);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new WTException(e);
            }
        }
        return result;
    }

    private static Method getMethod(Class<?> infoClass, String name)
        throws WTException {
        try {
            // getDeclaredMethod also finds private methods but ignores inherited ones, so the
            // search climbs to the superclass.
            return infoClass.getDeclaredMethod(name);
        } catch (NoSuchMethodException nsme) {
            // Past Object the superclass is null and this throws NullPointerException instead of
            // WTException.
            return getMethod(infoClass.getSuperclass(), name);
        }
    }

    private static Set<String> toLowerCase(Collection<String> cadNames) {
        Set<String> result = new HashSet<String>(cadNames.size());
        // Lower-casing uses the default locale, and a null name throws here.
        for (String cadName : cadNames)
            result.add(cadName.toLowerCase());
        return result;
    }

    private static boolean instanceOf(ObjectReference objectRef, Class<? extends Persistable> cls) {
        return cls.isAssignableFrom(objectRef.getReferencedClass());
    }

    private static WTContainerRef toContainerRef(ObjectReference objectRef)
        throws WTException {
        // Non-container references, such as workspaces, give null.
        return (instanceOf(objectRef, WTContainer.class))
                   ? WTContainerRef.newWTContainerRef((ObjectIdentifier) objectRef.getKey())
                   : null;
    }
}
