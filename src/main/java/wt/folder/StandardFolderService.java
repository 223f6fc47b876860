/*
 * Manages folders and their contents: it creates and updates cabinets and subfolders, finds
 * folders by path or name, builds display paths and locations, moves entries between folders and
 * checks folder rules when objects are stored, updated, renamed, re-domained or deleted. Most
 * single-object public methods wrap their argument in a one-element collection and call a batch
 * method, which passes it to FolderLogic with READ permission and returns the matching element.
 * State that must be seen across nested calls is kept in transaction or method-context maps under
 * the static key objects. The listeners registered in performStartupProcess validate new entries,
 * create folder memberships after store, build personal cabinets for new users and check deletes.
 * Many methods turn access enforcement off for lookups and put back the earlier setting in a
 * finally block.
 */
package wt.folder;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.enterprise.RevisionControlled;
import wt.events.summary.MoveSummaryEvent;
import wt.fc.IdentityHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.StandardPersistenceManager;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugType;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
 * Stateless apart from static configuration: every per-operation value lives in local variables or
 * in transaction and method-context maps, so one instance can serve all callers.
 */
public final class StandardFolderService extends StandardManager implements FolderService {

    private static final String RESOURCE = "wt.folder.folderResource";
    private static final String CLASSNAME = StandardFolderService.class.getName();
    /**
     * Read once in the static block; LOG is null unless DEBUG is true, so each LOG call here is
     * guarded by DEBUG first.
     */
    private static final boolean DEBUG;
    private static final DebugWriter LOG;
    private static final String DEBUG_EVENTS = "Events";
    /**
     * No-argument WTUser getters, in the order given by the naming property; createPersonalCabinet
     * tries them in turn to pick a cabinet name.
     */
    private static final Method[] PERSONAL_CABINET_NAMING_ATTRIBUTE;
    /**
     * Transaction-context key for the folders taking part in a folder move;
     * getFoldersInChangeFolder reads it so that preChangeIdentity and updateInheritedDomains skip
     * those folders.
     */
    static final Object FOLDER_CHANGE_KEY;
    /**
     * preChangeIdentity puts the map of new subfolder identities into the current transaction's
     * local map under this key before it changes the identities of the matching links.
     */
    static final Object IDENTITY_CHANGE_KEY;
    /**
     * The PRE_DELETE listener gathers every deleted Folder of the current transaction into one set
     * under this key, adding to the set when one already exists.
     */
    static final Object DELETED_FOLDERS_KEY;
    /**
     * Localized text shown in place of a path component the session may not read, so getFolderPath
     * keeps the path's depth without giving away the name.
     */
    private static final String SECURED_INFORMATION;
    /**
     * changeFolder(WTValuedMap) records the entries it is checking in for the first time under
     * this key, so a nested changeFolder for the same entries, reached from inside that check-in,
     * does not start a second check-in.
     */
    public static final Object FIRST_TIME_CHECKIN_KEY;
    /**
     * Key of a set, held in the transaction's global map, of objects whose folder links
     * cleanupLink may remove without the MODIFY check on the folders they leave; the
     * PRE_UNDO_CHECKOUT listener fills it. toString is overridden so the key prints readably in
     * logs.
     */
    public static final Object OVERRIDE_ACCESS_FOR_CLEANUP_LINK;
    /**
     * Set from properties in the static block; when false the PRE_DELETE listener skips folder
     * timestamp updates and UPDATE_CABINET_TIMESTAMPS is forced to false.
     */
    protected static final boolean UPDATE_FOLDER_TIMESTAMPS;
    protected static boolean UPDATE_CABINET_TIMESTAMPS;
    /**
     * When a caller puts a WTValuedMap into the MethodContext under this string, the POST_STORE
     * listener adds the entry-to-membership pairs it creates to that map.
     */
    public static final String RETURN_FOLDER_MEMBERHIP_MAPPING_KEY = "StandardFolderService.RETURN_FOLDER_MEMBERHIP_MAPPING_KEY";
    /**
     * Its presence in the MethodContext makes preStore skip the MODIFY check on the folders that
     * new entries are stored into.
     */
    public static final Object DISABLE_ACCESS_CONTROL_SUBFOLDER_CREATE;
    /**
     * Its presence in the MethodContext makes folderedPreDeleteModifyCheck treat every deleted
     * entry as exempt from the MODIFY check on its folder.
     */
    public static final Object OVERRIDE_ACCESS_FOR_MANAGER_DELETE;
    /**
     * Concrete classes under IteratedFoldered, found once by introspection;
     * vetoIterationInDifferentFolder queries iterations one class at a time over this set.
     */
    private static final Set iteratedFolderedClasses;

    @Deprecated
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Factory that builds the service and runs initialize before returning it.
     */
    public static StandardFolderService newStandardFolderService() throws WTException {
        StandardFolderService standardfolderservice = new StandardFolderService();
        standardfolderservice.initialize();
        return standardfolderservice;
    }

    /**
     * Creates a shortcut to cabinetbased inside folder, using an iterated shortcut link for
     * IteratedFoldered targets and a plain link otherwise.
     */
    public Shortcut addShortcut(Folder folder, CabinetBased cabinetbased) throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "addShortcut");
        Object obj = null;
        if(cabinetbased instanceof IteratedFoldered)
            obj = IteratedShortcutLink.newIteratedShortcutLink(folder, (IteratedFoldered) cabinetbased);
        else
            obj = ShortcutLink.newShortcutLink(folder, cabinetbased);
        // The one-entry link-to-folder map lets the batch createMemberships file the new, not yet
        // stored link in the folder before the link itself is stored.
        WTValuedHashMap wtvaluedhashmap = new WTValuedHashMap(2);
        wtvaluedhashmap.put((WTObject) obj, folder);
        FolderLogic.createMemberships(wtvaluedhashmap);
        Shortcut shortcut = (Shortcut) PersistenceHelper.manager.store((WTObject) obj);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "addShortcut", shortcut);
        return shortcut;
    }

    /**
     * Moves one entry by calling the batch changeFolder inside its own transaction. The
     * transaction variable is set to null only after commit, so any exception reaches the finally
     * block with a live transaction and rolls it back. The argument object is returned as passed,
     * not the batch method's result set.
     */
    public FolderEntry changeFolder(FolderEntry folderentry, Folder folder) throws WTException {
        Transaction transaction = null;
        try {
            transaction = new Transaction();
            transaction.start();
            if(DEBUG && DebugProperties.isTrace(this))
                LOG.enter(CLASSNAME, "changeFolder(FolderEntry,Folder)");
            WTValuedHashMap wtvaluedhashmap = new WTValuedHashMap(2);
            wtvaluedhashmap.put(folderentry, folder);
            changeFolder(wtvaluedhashmap);
            if(DEBUG && DebugProperties.isTrace(this))
                LOG.exit(CLASSNAME, "changeFolder(FolderEntry,Folder)", folderentry);
            transaction.commit();
            transaction = null;
        } finally {
            if(transaction != null)
                transaction.rollback();
        }
        return folderentry;
    }

    /**
     * Creates and stores a non-personal cabinet (false is the same flag createPersonalCabinet
     * passes as true) with the given domain and container; a property veto while setting them is
     * rethrown unchecked.
     */
    public Cabinet createCabinet(String s, AdminDomainRef admindomainref, String s1, WTContainerRef wtcontainerref) throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "createCabinet", new Object[]{
                s, admindomainref, s1, wtcontainerref
            });
        Cabinet cabinet = Cabinet.newCabinet(s, s1, false);
        try {
            DomainAdministeredHelper.setAdminDomain(cabinet, admindomainref);
            WTContainerHelper.setContainer(cabinet, wtcontainerref);
        } catch (WTPropertyVetoException wtpropertyvetoexception) {
            throw new WTRuntimeException(wtpropertyvetoexception);
        }
        cabinet = (Cabinet) PersistenceHelper.manager.store(cabinet);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "createCabinet(String,AdminDomainRef,String,WTContainerRef)", cabinet);
        return cabinet;
    }

    /**
     * Resolves the domain path s1 and the optional owner name s3 before delegating. An unknown
     * domain raises FolderException with key "10", and an owner name that resolves to no principal
     * raises key "9". A null s3 leaves the cabinet without an explicit owner.
     */
    public Cabinet createCabinet(String s, String s1, String s2, String s3, boolean flag)
            throws WTException {
        AdminDomainRef admindomainref = AdministrativeDomainHelper.getAdminDomainRef(s1);
        if(admindomainref == null)
            throw new FolderException("wt.folder.folderResource", "10", new Object[]{
                s1
            });
        Object obj = null;
        if(s3 != null) {
            obj = OrganizationServicesHelper.manager.getPrincipal(s3);
            if(obj == null)
                throw new FolderException("wt.folder.folderResource", "9", new Object[]{
                    s3
                });
        }
        return createCabinet(s, admindomainref, s2, ((WTPrincipal) (obj)), flag);
    }

    /**
     * The flag is passed to newCabinet as the personal-cabinet flag and also selects the
     * container: true files the cabinet in the Exchange container, false in the classic container.
     * A null principal leaves ownership unset.
     */
    public Cabinet createCabinet(String s, AdminDomainRef admindomainref, String s1, WTPrincipal wtprincipal, boolean flag)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "createCabinet", new Object[]{
                s, admindomainref, s1, wtprincipal, new Boolean(flag)
            });
        Cabinet cabinet = Cabinet.newCabinet(s, s1, flag);
        if(wtprincipal != null)
            OwnershipHelper.setOwner(cabinet, wtprincipal);
        try {
            DomainAdministeredHelper.setAdminDomain(cabinet, admindomainref);
            if(flag)
                WTContainerHelper.setContainer(cabinet, WTContainerHelper.getExchangeRef());
            else
                WTContainerHelper.setContainer(cabinet, WTContainerHelper.getClassicRef());
        } catch (WTPropertyVetoException wtpropertyvetoexception) {
            throw new WTRuntimeException(wtpropertyvetoexception);
        }
        cabinet = (Cabinet) PersistenceHelper.manager.store(cabinet);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "createCabinet(String,AdminDomainRef,String,WTPrincipal,boolean)", cabinet);
        return cabinet;
    }

    /**
     * Same as the five-argument form with the personal flag false, so the cabinet goes into the
     * classic container.
     */
    public Cabinet createCabinet(String s, String s1, String s2, String s3)
            throws WTException {
        return createCabinet(s, s1, s2, s3, false);
    }

    /**
     * Chooses the domain of the principal's organization, or the global user domain when the
     * principal has none, then creates and stores the personal cabinet.
     */
    public Cabinet createPersonalCabinet(WTPrincipal wtprincipal) throws WTException {
        WTOrganization wtorganization = OrganizationServicesHelper.manager.getOrganization(wtprincipal);
        Object obj = null;
        if(wtorganization != null)
            obj = DomainAdministeredHelper.getAdminDomainRef(wtorganization);
        else
            obj = AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN);
        return createPersonalCabinet(wtprincipal, ((AdminDomainRef) (obj)));
    }

    /**
     * Only cabinet or subfolder references are accepted; anything else raises key "67".
     * collectSubFolders returns the start reference followed by its descendants, level by level,
     * and the start is then removed. Example: cabinet C holds A and B, and A holds A1;
     * collectSubFolders gives [C, A, B, A1] and the result is [A, B, A1].
     */
    public WTCollection getAllDescendantFolders(WTReference wtreference) throws WTException {
        if(!(wtreference instanceof CabinetReference) && !(wtreference instanceof SubFolderReference))
            throw new WTException("wt.folder.folderResource", "67", null);
        WTCollection wtcollection = new WTArrayList();
        wtcollection.add(wtreference);
        WTCollection wtcollection1 = collectSubFolders(wtcollection);
        wtcollection1.remove(wtreference);
        if(wtcollection1 == null)
            wtcollection1 = CollectionsHelper.EMPTY_SET;
        return wtcollection1;
    }

    /**
     * Creates a subfolder from a full path in the classic container with no explicit domain, so
     * the new folder inherits its parent's domain.
     */
    public SubFolder createSubFolder(String s) throws WTException {
        return createSubFolder(s, ((AdminDomainRef) (null)), WTContainerHelper.getClassicRef());
    }

    public String getFolderPath(CabinetBased cabinetBased) throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getFolderPath", new Object[]{
                cabinetBased
            });
        // Exchange administrators, and sessions where access is not enforced, see every component
        // name; only other callers get the per-component READ check below.
        boolean isExchangeAdmin = WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(), SessionHelper.getPrincipal());
        boolean accessEnforced = SessionServerHelper.manager.isAccessEnforced();
        String folderPath = null;
        if(cabinetBased == null)
            folderPath = null;
        else {
            WTArrayList components = FolderLogic.getPathComponents(cabinetBased);
            if(components == null)
                return null;
            WTKeyedHashMap readAccess = null;
            boolean checkRead = false;
            if(!isExchangeAdmin && accessEnforced) {
                // READ access for all components is fetched in one call while enforcement is still
                // on; the loop then turns enforcement off so reading the names of unreadable
                // components cannot fail.
                readAccess = AccessControlHelper.manager.getAccess(components, AccessPermission.READ);
                checkRead = true;
            }
            folderPath = "";
            boolean priorEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                for(int i = 0; i < components.size(); i++) {
                    Persistable component = (Persistable) components.getPersistable(i);
                    String componentName;
                    // A component that is AccessControlled and not readable shows
                    // SECURED_INFORMATION instead of its name; components that are not
                    // AccessControlled always show their name.
                    if(checkRead && (component instanceof AccessControlled) && !((Boolean) readAccess.get(component)).booleanValue())
                        componentName = SECURED_INFORMATION;
                    else {
                        componentName = ((CabinetBased) component).getName();
                    }
                    // Each name is prepended, so the list'folderPath last element comes first: components
                    // [A, B, C] give "/C/B/A".
                    folderPath = '/' + componentName + folderPath;
                }

            } finally {
                SessionServerHelper.manager.setAccessEnforced(priorEnforced);
            }
        }
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getFolderPath", folderPath);
        return folderPath;
    }

    /**
     * Converts the permission name to an AccessPermission and delegates; the flag is passed
     * through unchanged.
     */
    public QueryResult findCabinets(String s, boolean flag)
            throws WTException {
        return findCabinets(AccessPermission.toAccessPermission(s), flag);
    }

    /**
     * Looks up cabinet names for one container through the batch map, passing false as the map's
     * flag, and copies the name set into a Vector.
     */
    public Vector getCabinetNames(WTContainerRef wtcontainerref) throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getCabinetNames", new Object[]{
                wtcontainerref
            });
        WTList wtlist = new WTArrayList(1);
        wtlist.add(wtcontainerref);
        WTKeyedMap wtkeyedmap = getContainerToCabinetNamesMap(wtlist, false);
        Vector vector = new Vector((Set) wtkeyedmap.get(wtcontainerref));
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getCabinetNames", vector);
        return vector;
    }

    public QueryResult findFolderContents(Folder folder) throws WTException {
        return findFolderContents(folder, wt.folder.FolderEntry.class);
    }

    /**
     * Wraps the folder in a set and reads its contents through the batch folder-to-contents map
     * with READ. A folder with no map entry gives an empty result rather than null.
     */
    public QueryResult findFolderContents(Folder folder, Class class1)
            throws WTException {
        WTSet wtset = new WTHashSet(2);
        wtset.add(folder);
        WTSet wtset1 = (WTSet) getFolderToContentsMap(wtset, class1, true).get(folder);
        if(wtset1 == null)
            return new QueryResult();
        else
            return new QueryResult(new ObjectVector(new Vector(wtset1.persistableCollection())));
    }

    public QueryResult findFolderContents(Folder afolder[], Class class1)
            throws WTException {
        return findFolderContents(afolder, class1, true);
    }

    /**
     * Duplicate folders in the array collapse in the set. The contents are the keys of the
     * contents-to-memberships map, so an entry is reported once even if it sits in several of the
     * given folders; flag is passed through to FolderLogic.
     */
    public QueryResult findFolderContents(Folder afolder[], Class class1, boolean flag)
            throws WTException {
        WTSet wtset = new WTHashSet(WTHashSet.getInitialCapacity(afolder.length));
        wtset.addAll(Arrays.asList(afolder));
        WTValuedMap wtvaluedmap = FolderLogic.getContentsToMembershipsMap(wtset, class1, flag, AccessPermission.READ);
        return new QueryResult(new ObjectVector(new Vector(wtvaluedmap.wtKeySet().persistableCollection())));
    }

    public QueryResult findFolderContents(String s, WTContainerRef awtcontainerref[])
            throws WTException {
        return findFolderContents(s, awtcontainerref, wt.folder.FolderEntry.class);
    }

    /**
     * Resolves the same path in each container in turn and collects the contents of every folder
     * found. Containers where the path does not exist are skipped. Example: containers [X, Y, Z]
     * with the path present only in X and Z search those two folders; if none has it, or the array
     * is null or empty, the result is empty.
     */
    public QueryResult findFolderContents(String path, WTContainerRef containerRefs[], Class contentClass)
            throws WTException {
        if(containerRefs == null || containerRefs.length == 0)
            return new QueryResult();
        Object foundFolders = null;
        Object obj1 = new ArrayList(1);
        ((List) (obj1)).add(path);
        WTArrayList wtarraylist = new WTArrayList(1);
        // One single-element list is reused for every container: the first pass adds the reference
        // and later passes replace slot 0.
        for(int i = 0; i < containerRefs.length; i++) {
            if(i == 0)
                wtarraylist.add(containerRefs[0]);
            else
                wtarraylist.set(0, containerRefs[i]);
            WTList wtlist;
            try {
                wtlist = getFoldersByPath(wtarraylist, ((List) (obj1)));
            } catch (FolderNotFoundException foldernotfoundexception) {
                // FolderNotFoundException means the path is absent from this container only; the
                // loop moves on to the next container.
                continue;
            }
            if(foundFolders == null)
                foundFolders = new ArrayList(containerRefs.length - i);
            ((List) (foundFolders)).add(wtlist.getPersistable(0));
        }

        if(foundFolders == null)
            return new QueryResult();
        obj1 = (Folder[]) ((List) (foundFolders)).toArray(new Folder[((List) (foundFolders)).size()]);
        return findFolderContents(((Folder []) (obj1)), contentClass);
    }

    public QueryResult findShortcuts(CabinetBased cabinetbased)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "findShortcuts", new Object[]{
                cabinetbased
            });
        // Returns whatever navigate yields for the referencingFolder role over Shortcut links;
        // false is passed as navigate's last argument.
        QueryResult queryresult = PersistenceHelper.manager.navigate(cabinetbased, "referencingFolder", wt.folder.Shortcut.class, false);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "findShortcuts", queryresult);
        return queryresult;
    }

    public QueryResult findSubFolders(Folder folder)
            throws WTException {
        // READ is the default permission for listing subfolders.
        return findSubFolders(folder, AccessPermission.READ);
    }

    public QueryResult findSubFolders(Folder folder, String permission)
            throws WTException {

        return findSubFolders(folder, AccessPermission.toAccessPermission(permission));
    }

    public Cabinet getCabinet(String s)
            throws WTException, FolderNotFoundException {
        // Defaults to the classic container.
        return getCabinet(s, WTContainerHelper.getClassicRef());
    }

    /**
     * Looks the name up through the batch getCabinetsByName with READ and returns element 0 of the
     * result.
     */
    public Cabinet getCabinet(String s, WTContainerRef wtcontainerref)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getCabinet", new Object[]{
                s, wtcontainerref
            });
        WTList wtlist = new WTArrayList(1);
        wtlist.add(wtcontainerref);
        Object obj = new ArrayList(1);
        ((List) (obj)).add(s);
        Cabinet cabinet = (Cabinet) getCabinetsByName(wtlist, ((List) (obj))).getPersistable(0);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getCabinet(String,WTContainerRef)", cabinet);
        return cabinet;
    }

    /**
     * A null entry gives a null folder. Otherwise the folder comes from the READ-checked
     * entry-to-folder map.
     */
    public Folder getFolder(FolderEntry folderentry)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getFolder", new Object[]{
                folderentry
            });
        Folder folder = null;
        if(folderentry == null) {
            folder = null;
        } else {
            WTList wtlist = new WTArrayList(1);
            wtlist.add(folderentry);
            folder = (Folder) getCabinetBasedToFolderMap(wtlist).getPersistable(folderentry);
        }
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getFolder", folder);
        return folder;
    }

    public Folder getFolder(String s)
            throws WTException, FolderNotFoundException {
        return getFolder(s, WTContainerHelper.getClassicRef());
    }

    /**
     * Resolves a full folder path in one container. The path lookup runs with access enforcement
     * off, so folders along the path need not be readable; READ is then validated on the found
     * folder alone after enforcement is restored. A path that does not exist surfaces as the
     * FolderNotFoundException from getFoldersByPath, which saveFolderPath relies on.
     */
    public Folder getFolder(String s, WTContainerRef wtcontainerref)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getFolder(String, WTContainerRef)", new Object[]{
                s, wtcontainerref
            });
        Folder folder = null;
        WTList wtlist = new WTArrayList(1);
        wtlist.add(wtcontainerref);
        WTList wtlist1 = null;
        Object obj = new ArrayList(1);
        ((List) (obj)).add(s);
        boolean flag = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            wtlist1 = getFoldersByPath(wtlist, ((List) (obj)));
        } finally {
            SessionServerHelper.manager.setAccessEnforced(flag);
        }
        folder = null;
        if(wtlist1 != null && !wtlist1.isEmpty()) {
            FolderLogic.validate(wtlist1, AccessPermission.READ);
            folder = (Folder) wtlist1.getPersistable(0);
        }
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getFolder(String, WTContainerRef)", folder);
        return folder;
    }

    public FolderEntry getFolderEntry(String s)
            throws WTException {
        return getFolderEntry(s, WTContainerHelper.getClassicRef());
    }

    /**
     * Splits the path into a head, used as the parent folder path, and a tail, used as the entry
     * name. A path with no head raises key "18"; a head that resolves to no folder raises key
     * "12".
     */
    public FolderEntry getFolderEntry(String s, WTContainerRef wtcontainerref)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getFolderEntry(String,WTContainerRef)", new Object[]{
                s, wtcontainerref
            });
        PathComponents pathcomponents = new PathComponents(s);
        String s1 = pathcomponents.getHead();
        if(s1 != null) {
            Folder folder = getFolder(s1, wtcontainerref);
            if(folder == null)
                throw new FolderNotFoundException("wt.folder.folderResource", "12", new Object[]{
                    s1
                });
            String s2 = pathcomponents.getTail();
            FolderEntry folderentry;
            // Scans the parent's READ-visible contents and returns the first entry whose name
            // equals the tail exactly; if none matches, key "19" is raised with the full path.
            for(Enumeration enumeration = findFolderContents(folder); enumeration.hasMoreElements(); folderentry = null) {
                folderentry = (FolderEntry) enumeration.nextElement();
                String s3 = folderentry.getName();
                if(s3 != null && s3.equals(s2)) {
                    if(DEBUG && DebugProperties.isTrace(this))
                        LOG.exit(CLASSNAME, "getFolderEntry(String,WTContainerRef)", folderentry);
                    return folderentry;
                }
            }

            throw new FolderNotFoundException("wt.folder.folderResource", "19", new Object[]{
                s
            });
        } else {
            throw new FolderNotFoundException("wt.folder.folderResource", "18", new Object[]{
                s
            });
        }
    }

    /**
     * A null object gives a null location; otherwise the string comes from the batch location map.
     */
    public String getLocation(CabinetBased cabinetbased)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getLocation", new Object[]{
                cabinetbased
            });
        String s = null;
        if(cabinetbased == null) {
            s = null;
        } else {
            WTList wtlist = new WTArrayList(1);
            wtlist.add(cabinetbased);
            s = (String) getCabinetBasedToLocationMap(wtlist).get(cabinetbased);
        }
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getLocation", s);
        return s;
    }

    /**
     * A null principal means the session principal. A principal not yet persistent is inflated
     * through the organization service, so the cabinet cache lookup can use a stored object. READ
     * on the cabinet is checked inside getUserToCabinetMap.
     */
    public Cabinet getPersonalCabinet(WTPrincipal wtprincipal)
            throws WTException, FolderNotFoundException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getPersonalCabinet", new Object[]{
                wtprincipal
            });
        if(wtprincipal == null)
            wtprincipal = SessionMgr.getPrincipal();
        if(!PersistenceHelper.isPersistent(wtprincipal))
            wtprincipal = OrganizationServicesHelper.manager.inflate(wtprincipal);
        WTList wtlist = new WTArrayList(1);
        wtlist.add(wtprincipal);
        Cabinet cabinet = (Cabinet) getUserToCabinetMap(wtlist).getPersistable(wtprincipal);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getPersonalCabinet", cabinet);
        return cabinet;
    }

    /**
     * Foldered arguments are handled as FolderEntry by the single-entry changeFolder.
     */
    public Foldered changeFolder(Foldered foldered, Folder folder)
            throws WTException {
        return (Foldered) changeFolder((FolderEntry) foldered, folder);
    }

    public Folder getFolder(Foldered foldered)
            throws WTException {
        return getFolder((FolderEntry) foldered);
    }

    /**
     * Same as the three-argument form in the classic container.
     */
    public SubFolder createSubFolder(String s, AdminDomainRef admindomainref)
            throws WTException {
        return createSubFolder(s, admindomainref, WTContainerHelper.getClassicRef());
    }

    /**
     * The path's head must name an existing folder; a missing head raises key "13" and an
     * unresolved head raises key "12". The tail becomes the new subfolder's name.
     */
    public SubFolder createSubFolder(String s, AdminDomainRef admindomainref, WTContainerRef wtcontainerref)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "createSubFolder(String,AdminDomainRef,WTContainerRef)", new Object[]{
                s, admindomainref, wtcontainerref
            });
        PathComponents pathcomponents = new PathComponents(s);
        String s1 = pathcomponents.getHead();
        if(s1 == null) {
            throw new FolderException("wt.folder.folderResource", "13", new Object[]{
                s
            });
        } else {
            Folder folder = getFolder(s1, wtcontainerref);
            if(folder == null) {
                throw new FolderException("wt.folder.folderResource", "12", new Object[]{
                    s1
                });
            } else {
                SubFolder subfolder = SubFolder.newSubFolder(pathcomponents.getTail());
                try {
                    WTContainerHelper.setContainer(subfolder, wtcontainerref);
                    // With an explicit domain, inheritance is switched off so the subfolder keeps
                    // that domain; with null it keeps the default and inherits.
                    if(admindomainref != null) {
                        DomainAdministeredHelper.setAdminDomain(subfolder, admindomainref);
                        subfolder.setInheritedDomain(false);
                    }
                } catch (WTPropertyVetoException wtpropertyvetoexception) {
                    // Unlike createCabinet, a property veto here is rethrown as a checked
                    // WTException.
                    throw new WTException(wtpropertyvetoexception);
                }
                // The location must be assigned before store: the PRE_STORE listener looks up each
                // new entry's folder and raises key "5" when none is set.
                FolderHelper.assignLocation((FolderEntry) subfolder, folder);
                SubFolder subfolder1 = (SubFolder) PersistenceHelper.manager.store(subfolder);
                if(DEBUG && DebugProperties.isTrace(this))
                    LOG.exit(CLASSNAME, "createSubFolder(String,AdminDomainRef,WTContainerRef)", subfolder1);
                return subfolder1;
            }
        }
    }

    public SubFolder createSubFolder(String s, WTContainerRef wtcontainerref)
            throws WTException {
        return createSubFolder(s, ((AdminDomainRef) (null)), wtcontainerref);
    }

    /**
     * Stores the cabinet at once (flag true) with an empty string as its second text field, using
     * exactly the given domain, even if that domain is null.
     */
    public Cabinet createPersonalCabinet(WTPrincipal wtprincipal, AdminDomainRef admindomainref)
            throws WTException {
        return createPersonalCabinet(wtprincipal, admindomainref, "", true);
    }

    /**
     * A null name or a name matching no principal raises key "9"; otherwise the cabinet is built
     * with the given text and stored at once.
     */
    public Cabinet createPersonalCabinet(String s, AdminDomainRef admindomainref, String s1)
            throws WTException {
        WTPrincipal wtprincipal = s != null ? OrganizationServicesHelper.manager.getPrincipal(s) : null;
        if(wtprincipal == null)
            throw new FolderException("wt.folder.folderResource", "9", new Object[]{
                s
            });
        else
            return createPersonalCabinet(wtprincipal, admindomainref, s1, true);
    }

    /**
     * Renames through the identity service only when the name differs and changes domain only when
     * the domain differs, both in one transaction, so a failure in the domain change also undoes
     * the rename.
     */
    public Cabinet updateCabinet(Cabinet cabinet, String s, AdminDomainRef admindomainref)
            throws WTException, WTPropertyVetoException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "updateCabinet", new Object[]{
                cabinet, s, admindomainref
            });
        Transaction transaction = null;
        try {
            transaction = new Transaction();
            transaction.start();
            if(!cabinet.getName().equals(s)) {
                CabinetIdentity cabinetidentity = (CabinetIdentity) cabinet.getIdentificationObject();
                cabinetidentity.setName(s);
                cabinet = (Cabinet) (Cabinet) IdentityHelper.service.changeIdentity(cabinet, cabinetidentity);
            }
            if(!cabinet.getDomainRef().equals(admindomainref))
                cabinet = (Cabinet) (Cabinet) AdministrativeDomainHelper.manager.changeAdministrativeDomain(cabinet, admindomainref);
            transaction.commit();
            transaction = null;
        } finally {
            if(transaction != null) {
                transaction.rollback();
            }
        }
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "updateCabinet", cabinet);
        return cabinet;
    }

    /**
     * flag asks for the subfolder to inherit its domain. Rename and domain change run in one
     * transaction, like updateCabinet.
     */
    public SubFolder updateSubFolder(SubFolder subfolder, String s, AdminDomainRef admindomainref, boolean flag)
            throws WTException, WTPropertyVetoException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "updateSubFolder", new Object[]{
                subfolder, s, admindomainref, new Boolean(flag)
            });
        Transaction transaction = null;
        try {
            transaction = new Transaction();
            transaction.start();
            if(!subfolder.getName().equals(s)) {
                SubFolderIdentity subfolderidentity = (SubFolderIdentity) subfolder.getIdentificationObject();
                subfolderidentity.setName(s);
                subfolder = (SubFolder) IdentityHelper.service.changeIdentity(subfolder, subfolderidentity);
            }
            // The domain step runs when either the domain or the inherit setting differs from what
            // is stored.
            if(!subfolder.getDomainRef().equals(admindomainref) || subfolder.isInheritedDomain() != flag) {
                // Inheriting only makes sense when the requested domain is the parent's own;
                // otherwise key "52" is raised with that domain and the parent's path.
                if(flag) {
                    Folder folder = FolderServerHelper.service.getParentFolder(PersistenceHelper.getObjectIdentifier(subfolder));
                    if(!admindomainref.equals(((DomainAdministered) folder).getDomainRef()))
                        throw new FolderException("wt.folder.folderResource", "52", new Object[]{
                            admindomainref, getFolderPath(folder)
                        });
                }
                subfolder = (SubFolder) (SubFolder) AdministrativeDomainHelper.manager.changeAdministrativeDomain(subfolder, admindomainref, flag);
            }
            transaction.commit();
            transaction = null;
        } finally {
            if(transaction != null)
                transaction.rollback();
        }
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "updateSubFolder", subfolder);
        return subfolder;
    }

    /**
     * A null permission is rejected at once. Subfolders are filtered by the requested permission
     * inside FolderLogic; for any permission other than READ they must also pass READ, and
     * checkAccess throws instead of dropping the ones that fail.
     */
    public QueryResult findSubFolders(Folder folder, AccessPermission accesspermission)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "findSubFolders(Folder,AccessPermission)", new Object[]{
                folder, accesspermission
            });
        if(accesspermission == null)
            throw new NullPointerException();
        QueryResult queryresult;
        WTCollection wtcollection = new WTArrayList(1);
        wtcollection.add(folder);
        WTSet wtset = (WTSet) FolderLogic.getParentToSubFoldersMap(wtcollection, false, accesspermission).get(folder);
        if(wtset == null)
            queryresult = new QueryResult();
        else {
            if(!accesspermission.equals(AccessPermission.READ))
                AccessControlHelper.manager.checkAccess(wtset, AccessPermission.READ);
            queryresult = new QueryResult(new ObjectVector(new Vector(wtset.persistableCollection())));
        }
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "findSubFolders(Folder,AccessPermission)", queryresult);
        return queryresult;
    }

    /**
     * Defaults to the classic container.
     */
    public QueryResult findCabinets(AccessPermission accesspermission, boolean flag)
            throws WTException {
        return findCabinets(accesspermission, flag, WTContainerHelper.getClassicRef());
    }

    /**
     * Same pattern as findSubFolders: filtered by the requested permission, then READ is required
     * as well, failing with an exception. The flag is passed to FolderLogic unchanged.
     */
    public QueryResult findCabinets(AccessPermission accesspermission, boolean flag, WTContainerRef wtcontainerref)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "findCabinets", new Object[]{
                accesspermission, new Boolean(flag), wtcontainerref
            });
        if(accesspermission == null)
            throw new NullPointerException();
        QueryResult queryresult;
        WTCollection wtcollection = new WTArrayList(1);
        wtcollection.add(wtcontainerref);
        WTSet wtset = (WTSet) FolderLogic.getContainerToCabinetsMap(wtcollection, flag, false, accesspermission).get(wtcontainerref);
        if(wtset == null)
            queryresult = new QueryResult();
        else {
            if(!accesspermission.equals(AccessPermission.READ))
                AccessControlHelper.manager.checkAccess(wtset, AccessPermission.READ);
            queryresult = new QueryResult(new ObjectVector(new Vector(wtset.persistableCollection())));
        }
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "findCabinets", queryresult);
        return queryresult;
    }

    /**
     * Returns the folder at the path, creating any missing folders along it, all in one
     * transaction. Example: only /A exists and /A/B/C is asked for; the lookup of /A/B/C fails,
     * the recursion saves /A/B, which saves /A (found), then B is created under A and C under B.
     */
    public Folder saveFolderPath(String s, WTContainerRef wtcontainerref)
            throws WTException {
        Transaction transaction = null;
        Folder folder;
        try {
            transaction = new Transaction();
            transaction.start();
            folder = null;
            try {
                folder = getFolder(s, wtcontainerref);
            } catch (FolderNotFoundException foldernotfoundexception) {
                PathComponents pathcomponents = new PathComponents(s);
                String s1 = pathcomponents.getHead();
                if(s1 == null) {
                    // A path with no head names a cabinet; it is created with the container's
                    // default domain and an empty text field.
                    folder = createCabinet(pathcomponents.getTail(), wtcontainerref.getReferencedContainer().getDefaultDomainReference(), "", wtcontainerref);
                } else {
                    Folder folder1 = saveFolderPath(pathcomponents.getHead(), wtcontainerref);
                    // Locking the parent and looking the path up again means a folder created
                    // under that parent by another transaction while this one waited is reused
                    // rather than duplicated.
                    PersistenceServerHelper.manager.lock(folder1, true);
                    try {
                        folder = getFolder(s, wtcontainerref);
                    } catch (FolderNotFoundException foldernotfoundexception1) {
                        SubFolder subfolder = SubFolder.newSubFolder(pathcomponents.getTail());
                        FolderHelper.assignLocation((FolderEntry) subfolder, folder1);
                        folder = (Folder) (Folder) PersistenceHelper.manager.store(subfolder);
                    }
                }
            }
            transaction.commit();
            transaction = null;
        } finally {
            if(transaction != null)
                transaction.rollback();
        }
        return folder;
    }

    /**
     * Returns a list parallel to the input. A null or Exception element is copied through
     * unchanged, and a WTException raised for one element is stored in its slot so the others
     * still resolve. Folders are cached per identifier, so [oid1, e, oid1] fetches oid1 once and
     * gives [path, e, path].
     */
    public ArrayList getFolderPathsFromFolderOids(ArrayList folderOids) throws WTException {
        ArrayList folderPaths = new ArrayList(folderOids.size());
        HashMap foldersByOid = new HashMap();
        for(int i = 0; i < folderOids.size(); i++) {
            Object oidOrError = folderOids.get(i);
            if(oidOrError == null || (oidOrError instanceof Exception)) {
                folderPaths.add(oidOrError);
                continue;
            }
            ObjectIdentifier objectidentifier = (ObjectIdentifier) folderOids.get(i);
            Object folderForOid = null;
            try {
                if(foldersByOid.get(objectidentifier) != null) {
                    folderForOid = (Folder) foldersByOid.get(objectidentifier);
                } else {
                    folderForOid = (Folder) FolderServerHelper.service.getFolder(objectidentifier);
                    foldersByOid.put(objectidentifier, folderForOid);
                }
                folderPaths.add(getFolderPath(((Folder) (folderForOid))));
            } catch (WTException wtexception) {
                folderPaths.add(wtexception);
            }
        }

        return folderPaths;
    }

    /**
     * Returns a map from each object's identifier to its folder or to the exception met for it.
     * The membership list from getMemberships is parallel to the input, so index j pairs the
     * object with its membership.
     */
    public HashMap getFolders(List list) throws WTException {
        HashMap hashmap = new HashMap();
        Vector vector = new Vector();
        for(int i = 0; i < list.size(); i++)
            vector.addElement(list.get(i));

        ArrayList arraylist = getMemberships(vector);
        for(int j = 0; j < vector.size(); j++) {
            CabinetBased cabinetbased = (CabinetBased) vector.elementAt(j);
            ObjectIdentifier objectidentifier = PersistenceHelper.getObjectIdentifier(cabinetbased);
            Object obj = null;
            if(cabinetbased instanceof FolderEntry)
                obj = arraylist.get(j);
            if(obj instanceof Throwable) {
                hashmap.put(objectidentifier, obj);
                continue;
            }
            // Any failure for one object, including a missing membership, is stored as that
            // object's value rather than thrown, so the rest of the list is still processed.
            try {
                ObjectIdentifier objectidentifier1 = (ObjectIdentifier) ((FolderMembership) obj).getRoleAObjectRef().getKey();
                wt.folder.Folder folder = FolderServerHelper.service.getFolder(objectidentifier1);
                // A folder the session cannot read is reported with the same not-found key "12" as
                // a missing one.
                if(!AccessControlHelper.manager.hasAccess(folder, AccessPermission.READ)) {
                    Object aobj[] = {
                        objectidentifier1
                    };
                    throw new FolderNotFoundException("wt.folder.folderResource", "12", aobj);
                }
                hashmap.put(objectidentifier, folder);
                continue;
            } catch (Exception exception) {
                hashmap.put(objectidentifier, exception);
            }
        }

        return hashmap;
    }

    /**
     * Returns a list parallel to the input. Elements that are not FolderEntry, or that have no key
     * in the membership map, get null. An entry that has a key but a null membership raises
     * NullPointerException naming the entry. Null or empty input gives an empty list.
     */
    public ArrayList getMemberships(List list) throws WTException {
        if(list == null || list.isEmpty())
            return new ArrayList(0);
        WTArrayList wtarraylist = new WTArrayList(list);
        wt.fc.collections.WTCollection wtcollection = wtarraylist.subCollection(FolderEntry.class);
        WTKeyedMap wtkeyedmap = FolderLogic.getEntryToMembershipMap(wtcollection, false, AccessPermission.READ, false);
        ArrayList arraylist = new ArrayList(list.size());
        for(ListIterator listiterator = list.listIterator(); listiterator.hasNext();) {
            CabinetBased cabinetbased = (CabinetBased) listiterator.next();
            if(wtkeyedmap.containsKey(cabinetbased)) {
                FolderMembership foldermembership = (FolderMembership) wtkeyedmap.get(cabinetbased);
                if(foldermembership == null)
                    throw new NullPointerException((new StringBuilder()).append("Could not find membership for entry: ").append(IdentityFactory.getDisplayIdentity(cabinetbased)).toString());
                arraylist.add(foldermembership);
            } else {
                arraylist.add(null);
            }
        }

        return arraylist;
    }

    public WTValuedMap getFolderedToFolderMap(WTCollection wtcollection) throws WTException {
        return getCabinetBasedToFolderMap(wtcollection);
    }

    /**
     * Returns the members of the collection that sit in personal cabinets. Cabinets are looked up
     * and inflated with enforcement off so the isPersonalCabinet test works for any cabinet; the
     * result keeps the input's key mask. READ is then required on every returned object after
     * enforcement is restored, and checkAccess throws if any fails.
     */
    public WTSet getObjsInPersonalCabinets(WTCollection wtcollection) throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getObjsInPersonalCabinets", new Object[]{
                getDisplayIdentityList(wtcollection)
            });
        WTSet wtset = null;
        boolean flag = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            WTValuedMap wtvaluedmap = FolderLogic.getCabinetBasedToCabinetMap(wtcollection);
            wtvaluedmap.wtValues().inflate();
            Iterator iterator = wtvaluedmap.entrySet().iterator();
            do {
                if(!iterator.hasNext())
                    break;
                wt.fc.collections.WTValuedMap.WTValuedEntry wtvaluedentry = (wt.fc.collections.WTValuedMap.WTValuedEntry) iterator.next();
                Cabinet cabinet = (Cabinet) wtvaluedentry.getValueAsPersistable();
                if(!cabinet.isPersonalCabinet())
                    iterator.remove();
            } while(true);
            wtset = new WTHashSet(wtvaluedmap.wtKeySet(), wtcollection.getKeyMask());
        } finally {
            SessionServerHelper.manager.setAccessEnforced(flag);
        }
        AccessControlHelper.manager.checkAccess(wtset, AccessPermission.READ);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getObjsInPersonalCabinets", getDisplayIdentityList(wtset));
        return wtset;
    }

    /**
     * Assigns the folder to every entry through FolderHelper and returns the same collection.
     */
    public WTCollection assignLocation(WTCollection wtcollection, Folder folder) throws WTException {
        FolderHelper.assignLocation(wtcollection, folder);
        return wtcollection;
    }

    public WTValuedMap assignLocations(WTValuedMap wtvaluedmap) throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "assignLocations", new Object[]{
                wtvaluedmap
            });
        FolderHelper.assignLocations(wtvaluedmap);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "assignLocations", wtvaluedmap);
        return wtvaluedmap;
    }

    /**
     * Moves every key entry to its mapped folder in one transaction and returns all objects
     * changed, including any produced by first-time check-in.
     */
    public WTSet changeFolder(WTValuedMap entryToFolder)
            throws WTException {
        WTSet changed = new WTHashSet(entryToFolder.size());
        wt.pom.Transaction transaction = new wt.pom.Transaction();
        try {
            transaction.start();
            wt.fc.collections.WTCollection firstCheckins = null;
            // Pre-checked-in Workables are candidates for first-time check-in instead of a plain
            // move.
            firstCheckins = WorkInProgressHelper.service.findPreCheckedInObjects(entryToFolder.wtKeySet().subCollection(wt.vc.wip.Workable.class));
            // objects moved into a personal cabinet are not checked in for the first time
            for(Iterator candidateIter = new ArrayList(firstCheckins.persistableCollection()).iterator(); candidateIter.hasNext();) {
                Workable workable = (Workable) candidateIter.next();
                Folder folder = (Folder) entryToFolder.getPersistable(workable);
                if(FolderHelper.service.inPersonalCabinet(folder))
                    firstCheckins.remove(workable);
            }

            WTSet alreadyCheckingIn = (WTSet) wt.pom.Transaction.getInContext(FIRST_TIME_CHECKIN_KEY, false, false);
            // The check-in runs only when candidates remain and the enclosing context has not
            // already claimed all of them under FIRST_TIME_CHECKIN_KEY; this stops a nested call
            // from checking the same objects in twice.
            if(!firstCheckins.isEmpty() && (alreadyCheckingIn == null || !alreadyCheckingIn.containsAll(firstCheckins))) {
                transaction.getLocalMap().put(FIRST_TIME_CHECKIN_KEY, new WTHashSet(firstCheckins));
                WTValuedHashMap checkinFolders = new WTValuedHashMap();
                WTKeyedHashMap checkinNotes = new WTKeyedHashMap();
                Workable checkinEntry;
                // Each entry being checked in is removed from entryToFolder in the loop update, so
                // the move below does not handle it a second time; the check-in gets its own
                // target folder and the entry's existing iteration note.
                for(Iterator checkinIter = firstCheckins.persistableCollection().iterator(); checkinIter.hasNext(); entryToFolder.remove(checkinEntry)) {
                    checkinEntry = (Workable) checkinIter.next();
                    checkinFolders.put(checkinEntry, (Folder) entryToFolder.getPersistable(checkinEntry));
                    checkinNotes.put(checkinEntry, checkinEntry.getIterationInfo().getNote());
                }

                try {
                    changed.connectAll(wt.vc.wip.WorkInProgressHelper.service.checkin(checkinNotes, checkinFolders));
                } catch (WTPropertyVetoException wtpropertyvetoexception) {
                    throw new WTException(wtpropertyvetoexception);
                }
            }
            if(DEBUG && DebugProperties.isTrace(this))
                LOG.enter(CLASSNAME, "changeFolder(WTValuedMap)", new Object[]{
                    entryToFolder
                });
            WTHashSet historyRecords = new WTHashSet();
            for(Iterator entryIter = entryToFolder.entrySet().iterator(); entryIter.hasNext();) {
                wt.fc.collections.WTValuedMap.WTValuedEntry moveEntry = (wt.fc.collections.WTValuedMap.WTValuedEntry) entryIter.next();
                FolderEntry folderentry = (FolderEntry) moveEntry.getKeyAsPersistable();
                Folder folder = (Folder) moveEntry.getValueAsPersistable();
                // Move events and history are recorded only for Notifiable entries that are not
                // checked out. This runs before FolderLogic.changeFolders, so
                // FolderHelper.getFolder and inPersonalCabinet still see each entry's old
                // location.
                if(folderentry instanceof wt.notify.Notifiable && (!(folderentry instanceof wt.vc.wip.Workable) || (folderentry instanceof wt.vc.wip.Workable) && !wt.vc.wip.WorkInProgressHelper.isCheckedOut((wt.vc.wip.Workable) folderentry))) {
                    MoveSummaryEvent.getSummaryEvent().contribute((wt.notify.Notifiable) folderentry, folder, FolderHelper.getFolder(folderentry));
                    if(folderentry instanceof Foldered) {
                        Foldered foldered = (Foldered) folderentry;
                        if(!inPersonalCabinet(foldered))
                            wt.folder.history.LocationHistoryHelper.addLocationChangeRecord(historyRecords, foldered);
                    }
                }
            }

            // FolderLogic does the actual membership change; the parent-folder references are set
            // afterwards from the target folders, and the entries are then saved.
            changed.connectAll(FolderLogic.changeFolders(entryToFolder, this));

            insureValidParentFolderInfo(entryToFolder);
            PersistenceServerHelper.manager.update(entryToFolder.wtKeySet(), false);
            PersistenceServerHelper.manager.insert(historyRecords);
            transaction.commit();
            transaction = null;
        } finally {
            if(transaction != null) {
                transaction.rollback();
            }
        }
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "changeFolder(WTValuedMap)", changed);
        return changed;
    }

    /**
     * Sets each moved Foldered entry's parent folder from its target. A subfolder target gives a
     * subfolder reference; any other target, that is a cabinet, gives an empty SubFolderReference,
     * which vetoIterationInDifferentFolder treats as meaning the cabinet root.
     */
    private void insureValidParentFolderInfo(WTValuedMap wtvaluedmap)
            throws WTException {
        for(Iterator iterator = wtvaluedmap.wtKeySet().persistableIterator(); iterator.hasNext();) {
            Object obj = iterator.next();
            if(obj instanceof Foldered) {
                Foldered foldered = (Foldered) obj;
                Object parentRef = wtvaluedmap.get(foldered);
                SubFolderReference subfolderreference;
                if(parentRef instanceof SubFolderReference)
                    subfolderreference = (SubFolderReference) parentRef;
                else
                    subfolderreference = SubFolderReference.newSubFolderReference();
                foldered.getFolderingInfo().setParentFolder(subfolderreference);
            }
        }

    }

    public WTKeyedMap getContainerToCabinetsMap(WTCollection wtcollection, boolean flag)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getContainerToCabinetsMap", new Object[]{
                wtcollection, new Boolean(flag)
            });
        // Fixed READ permission and false for FolderLogic's third argument; the caller's flag is
        // passed as the second.
        WTKeyedMap wtkeyedmap = FolderLogic.getContainerToCabinetsMap(wtcollection, flag, false, AccessPermission.READ);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getContainerToCabinetsMap", wtkeyedmap);
        return wtkeyedmap;
    }

    public WTKeyedMap getContainerToCabinetNamesMap(WTCollection wtcollection, boolean flag)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getContainerToCabinetNamesMap", new Object[]{
                wtcollection, new Boolean(flag)
            });
        WTKeyedMap wtkeyedmap = FolderLogic.getContainerToCabinetNamesMap(wtcollection, flag);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getContainerToCabinetNamesMap", wtkeyedmap);
        return wtkeyedmap;
    }

    public WTKeyedMap getParentToSubFoldersMap(WTCollection wtcollection)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getParentToSubFoldersMap", new Object[]{
                wtcollection
            });
        // Subfolders are filtered by READ, so unreadable subfolders are missing from the value
        // sets.
        WTKeyedMap wtkeyedmap = FolderLogic.getParentToSubFoldersMap(wtcollection, false, AccessPermission.READ);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getParentToSubFoldersMap", wtkeyedmap);
        return wtkeyedmap;
    }

    public WTValuedMap getCabinetBasedToCabinetMap(WTCollection wtcollection)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getCabinetBasedToCabinetMap", new Object[]{
                wtcollection
            });
        WTValuedMap wtvaluedmap = FolderLogic.getCabinetBasedToCabinetMap(wtcollection);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getCabinetBasedToCabinetMap", wtvaluedmap);
        return wtvaluedmap;
    }

    public WTValuedMap getCabinetBasedToFolderMap(WTCollection wtcollection)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getCabinetBasedToFolderMap", new Object[]{
                wtcollection
            });
        // true selects the READ-checked lookup.
        WTValuedMap wtvaluedmap = getCabinetBasedToFolderMap(wtcollection, true);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getCabinetBasedToFolderMap", wtvaluedmap);
        return wtvaluedmap;
    }

    public WTValuedMap getEntryToMembershipMap(WTCollection wtcollection)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getEntryToMembershipMap", new Object[]{
                wtcollection
            });
        // Passes true and READ to FolderLogic, the strict variant compared with the one
        // getMemberships uses.
        WTValuedMap wtvaluedmap = FolderLogic.getEntryToMembershipMap(wtcollection, true, AccessPermission.READ);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getEntryToMembershipMap", wtvaluedmap);
        return wtvaluedmap;
    }

    public WTKeyedMap getCabinetBasedToLocationMap(WTCollection wtcollection)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getCabinetBasedToLocationMap", new Object[]{
                wtcollection
            });
        WTKeyedMap wtkeyedmap = FolderLogic.getCabinetBasedToLocationMap(wtcollection);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getCabinetBasedToLocationMap", wtkeyedmap);
        return wtkeyedmap;
    }

    public WTKeyedMap getCabinetBasedToPathMap(WTCollection wtcollection)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getCabinetBasedToPathMap", new Object[]{
                wtcollection
            });
        WTKeyedMap wtkeyedmap = FolderLogic.getCabinetBasedToPathMap(wtcollection);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getCabinetBasedToPathMap", wtkeyedmap);
        return wtkeyedmap;
    }

    public WTKeyedMap getCabinetBasedToPathMapSecure(WTCollection wtcollection)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getCabinetBasedToPathMapSecure", new Object[]{
                wtcollection
            });
        // The secured variant of getCabinetBasedToPathMap; the difference is decided inside
        // FolderLogic.
        WTKeyedMap wtkeyedmap = FolderLogic.getCabinetBasedToPathMapSecure(wtcollection);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getCabinetBasedToPathMapSecure", wtkeyedmap);
        return wtkeyedmap;
    }

    public WTList getCabinetsByName(WTList wtlist, List list)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getCabinetsByName", new Object[]{
                wtlist, list
            });
        // Cabinets are found by name with READ; the result list is used positionally, as
        // getCabinet reads element 0.
        WTList wtlist1 = FolderLogic.getCabinetsByName(wtlist, list, false, AccessPermission.READ);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getCabinetsByName", wtlist1);
        return wtlist1;
    }

    public WTList getFoldersByPath(WTList wtlist, List list)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getFoldersByPath", new Object[]{
                wtlist, list
            });
        // Paths are resolved with READ; getFolder calls this with enforcement off and validates
        // the folder afterwards.
        WTList wtlist1 = FolderLogic.getFoldersByPath(wtlist, list, false, AccessPermission.READ);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getFoldersByPath", wtlist1);
        return wtlist1;
    }

    public WTKeyedMap getFolderToContentsMap(WTSet wtset, Class class1, boolean flag)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getFolderToContentsMap", new Object[]{
                wtset
            });
        WTKeyedMap wtkeyedmap = FolderLogic.getFolderToContentsMap(wtset, class1, flag, AccessPermission.READ);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getFolderToContentsMap", wtkeyedmap);
        return wtkeyedmap;
    }

    public WTValuedMap getUserToCabinetMap(WTCollection wtcollection)
            throws WTException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "getUserToCabinetMap", new Object[]{
                wtcollection
            });
        // Personal cabinets come from the folder cache; READ is then validated on every cabinet
        // returned.
        WTValuedMap wtvaluedmap = FolderServerHelper.getCache().getUserToCabinetMap(wtcollection, false);
        FolderLogic.validate(wtvaluedmap.wtValues(), AccessPermission.READ);
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.exit(CLASSNAME, "getUserToCabinetMap", wtvaluedmap);
        return wtvaluedmap;
    }

    /**
     * A CabinetBased with no cabinet reference counts as not personal. The personal flag is read
     * with enforcement off, so the answer does not depend on whether the session can read the
     * cabinet.
     */
    public boolean inPersonalCabinet(CabinetBased cabinetbased)
            throws WTException {
        CabinetReference cabinetreference = FolderHelper.getCabinetReference(cabinetbased);
        if(cabinetreference == null)
            return false;
        boolean flag = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return cabinetreference.isPersonalCabinet();
        } finally {
            SessionServerHelper.manager.setAccessEnforced(flag);
        }
    }

    /**
     * Walks down the tree one level per call: it gathers all READ-visible subfolders of the
     * current level, recurses on them and appends the result to the collection it was given, which
     * it also returns. The recursion stops at a level with no subfolders; a subfolder hidden by
     * READ also hides everything beneath it.
     */
    private WTCollection collectSubFolders(WTCollection wtcollection)
            throws WTException {
        WTKeyedMap wtkeyedmap = FolderHelper.service.getParentToSubFoldersMap(wtcollection);
        Iterator iterator = wtkeyedmap.values().iterator();
        WTCollection wtcollection1 = new WTArrayList();
        do {
            if(!iterator.hasNext())
                break;
            WTCollection wtcollection2 = (WTCollection) iterator.next();
            if(wtcollection2 != null) {
                Iterator iterator1 = wtcollection2.persistableIterator();
                while(iterator1.hasNext())
                    wtcollection1.add(iterator1.next());
            }
        } while(true);
        if(wtcollection1.size() > 0)
            wtcollection.addAll(collectSubFolders(wtcollection1));
        return wtcollection;
    }

    /**
     * flag true checks READ on the resulting folders; false passes no permission, so no access
     * filter is applied.
     */
    public WTValuedMap getCabinetBasedToFolderMap(WTCollection wtcollection, boolean flag)
            throws WTException {
        WTValuedMap wtvaluedmap;
        if(flag)
            wtvaluedmap = FolderLogic.getCabinetBasedToFolderMap(wtcollection, AccessPermission.READ);
        else
            wtvaluedmap = FolderLogic.getCabinetBasedToFolderMap(wtcollection, null);
        return wtvaluedmap;
    }

    /**
     * Builds one subfolder per path-to-domain entry and stores them all in a single call. Every
     * entry is checked before that store, so a missing head (key "13") or parent (key "12") in any
     * entry means none are stored. A null domain leaves that subfolder inheriting.
     */
    public WTSet createSubFolders(HashMap hashmap, WTContainerRef wtcontainerref)
            throws WTException {
        WTSet wtset = new WTHashSet();
        for(Iterator iterator = hashmap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String s = (String) entry.getKey();
            AdminDomainRef admindomainref = (AdminDomainRef) entry.getValue();
            PathComponents pathcomponents = new PathComponents(s);
            String s1 = pathcomponents.getHead();
            if(s1 == null) {
                throw new FolderException("wt.folder.folderResource", "13", new Object[]{
                    s
                });
            }
            Folder folder = getFolder(s1, wtcontainerref);
            if(folder == null) {
                throw new FolderException("wt.folder.folderResource", "12", new Object[]{
                    s1
                });
            }
            SubFolder subfolder = null;
            subfolder = SubFolder.newSubFolder(pathcomponents.getTail());
            wtset.add(subfolder);
            try {
                WTContainerHelper.setContainer(subfolder, wtcontainerref);
                if(admindomainref != null) {
                    DomainAdministeredHelper.setAdminDomain(subfolder, admindomainref);
                    subfolder.setInheritedDomain(false);
                }
            } catch (WTPropertyVetoException wtpropertyvetoexception) {
                throw new WTException(wtpropertyvetoexception);
            }
            FolderHelper.assignLocation((FolderEntry) subfolder, folder);
        }

        PersistenceHelper.manager.store(wtset);
        return wtset;
    }

    protected void performStartupProcess()
            throws ManagerException {
        if(DEBUG && DebugProperties.isTrace(this))
            LOG.enter(CLASSNAME, "performStartupProcess");
        // Listener setup runs as administrator. If that cannot be set, the method returns before
        // registering any listener; the finally block still restores the caller's session context
        // in either case.
        SessionContext previousContext = SessionContext.newContext();
        try {
            SessionHelper.manager.setAdministrator();
        } catch (WTException wtexception) {
            System.err.println("StandardFolderService: failed to set Administrator (ok if installation)");
            return;
        } finally {
            SessionContext.setContext(previousContext);
        }
        // Builds the folder cache at startup rather than on first use.
        FolderServerHelper.getCache();
        // PRE_STORE: new folder entries are checked by preStore before they are saved, and a
        // problem vetoes the store.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                wt.fc.collections.WTCollection toStore = (wt.fc.collections.WTCollection) ((wt.fc.PersistenceManagerEvent) event).getEventTarget();
                if(!toStore.containsInstance(wt.folder.FolderEntry.class))
                    return;
                preStore(toStore.subCollection(wt.folder.FolderEntry.class));
            }

         }, wt.fc.PersistenceManagerEvent.generateEventKey("PRE_STORE"));
        // UPDATE: updated Foldered objects with no parent-folder reference get one filled in.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event)
                    throws WTException {
                wt.fc.collections.WTCollection updatedObjects = (wt.fc.collections.WTCollection) ((wt.fc.PersistenceManagerEvent) event).getEventTarget();
                if(!updatedObjects.containsInstance(Foldered.class))
                    return;
                insureValidParentFolderInfoUPDATE(updatedObjects.subCollection(Foldered.class));
            }

         }, wt.fc.PersistenceManagerEvent.generateEventKey("UPDATE"));
        // POST_STORE handles three cases in order: personal cabinets for new users, folder
        // memberships for new entries and the folder check for new iterations.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                wt.fc.collections.WTCollection storedObjects = (wt.fc.collections.WTCollection) ((wt.fc.PersistenceManagerEvent) event).getEventTarget();
                wt.fc.collections.WTCollection storedUsers = storedObjects.subCollection(wt.org.WTUser.class);
                if(storedUsers.size() > 0) {
                    if(wt.folder.StandardFolderService.DEBUG && DebugProperties.isReport(this, "Events"))
                        LOG.report("StandardFolderService: Handling POST_STORE for a WTUser.");
                    // Cabinets for new users are built as administrator, since the creating
                    // session may not be allowed to store cabinets; the caller's context is
                    // restored even if creation fails.
                    SessionContext callerContext = SessionContext.newContext();
                    SessionHelper.manager.setAdministrator();
                    try {
                        createPersonalCabinets(storedUsers);
                    } finally {
                        SessionContext.setContext(callerContext);
                    }
                }
                if(storedObjects.containsInstance(wt.folder.FolderEntry.class)) {
                    wt.fc.collections.WTCollection storedEntries = storedObjects.subCollection(wt.folder.FolderEntry.class);
                    if(wt.folder.StandardFolderService.DEBUG && DebugProperties.isReport(this, "Events"))
                        LOG.report((new StringBuilder()).append("StandardFolderService --> Handling POST STORE for entries: ").append(getDisplayIdentityList(storedEntries)).toString());
                    // Memberships are built from each stored entry's assigned folder with no
                    // access filter, so an entry is filed even when the storing session cannot
                    // read the folder.
                    WTValuedMap newMemberships = FolderLogic.createMemberships(FolderLogic.getCabinetBasedToFolderMap(storedEntries, null));
                    if(MethodContext.getContext().containsKey("StandardFolderService.RETURN_FOLDER_MEMBERHIP_MAPPING_KEY"))
                        ((WTValuedMap) MethodContext.getContext().get("StandardFolderService.RETURN_FOLDER_MEMBERHIP_MAPPING_KEY")).connectAll(newMemberships, true);
                }
                if(storedObjects.containsInstance(IteratedFoldered.class)) {
                    wt.pom.Transaction transaction = new wt.pom.Transaction();
                    try {
                        transaction.start();
                        wt.fc.collections.WTSet ignoredObjects = null;
                        Object ignoreKey = wt.vc.StandardVersionControlService.SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY;
                        // Objects listed under the control-branch ignore key of the version
                        // control service are excluded from the iteration check; without that key,
                        // nothing is excluded.
                        ignoredObjects = wt.pom.Transaction.containsKeyInContext(ignoreKey, true, false) ? (wt.fc.collections.WTSet) wt.pom.Transaction.getInContext(ignoreKey, true, false) : (wt.fc.collections.WTSet) wt.fc.collections.CollectionsHelper.EMPTY_SET;
                        WTArrayList storedIterations = new WTArrayList(storedObjects.subCollection(IteratedFoldered.class));
                        storedIterations.removeAll(ignoredObjects);
                        if(!storedIterations.isEmpty())
                            vetoIterationInDifferentFolder(storedIterations);
                        transaction.commit();
                        transaction = null;
                    } finally {
                        if(transaction != null)
                            transaction.rollback();
                    }
                }
            }
         }, wt.fc.PersistenceManagerEvent.generateEventKey("POST_STORE"));
        // CLEANUP_LINK: passes the map of objects to their links on to cleanupLink.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WTKeyedMap linkMap = (WTKeyedMap) ((PersistenceManagerEvent) event).getEventTarget();
                cleanupLink(linkMap);
            }
         }, PersistenceManagerEvent.generateEventKey("CLEANUP_LINK"));
        // PRE_CHANGE_IDENTITY: only identity changes that include a SubFolder need the link
        // renaming in preChangeIdentity.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WTKeyedMap identityMap = (WTKeyedMap) ((wt.fc.IdentityServiceEvent) event).getEventTarget();
                if(identityMap.wtKeySet().containsInstance(wt.folder.SubFolder.class))
                    preChangeIdentity(identityMap);
            }
         }, wt.fc.IdentityServiceEvent.generateEventKey("PRE_CHANGE_IDENTITY"));
        // INFLATE_RESULT: when the requested display attributes need folder data, every Foldered
        // result's cabinet is inflated up front.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object event) throws WTException {
                wt.fc.PersistenceManagerEvent persistenceEvent = (wt.fc.PersistenceManagerEvent) event;
                QueryResult results = persistenceEvent.getQueryResult();
                if(StandardPersistenceManager.requiresInflate("wt.folder", persistenceEvent.getDisplayAttributes())) {
                    while (results.hasMoreElements()) {
                        Object nextObject = results.nextElement();
                        if(nextObject instanceof Foldered)
                            ((Foldered) nextObject).getCabinet().inflate();
                    }
                    // The inflate pass used up the result's enumeration, so it is reset for the
                    // caller to read from the start.
                    results.reset();
                }
            }
         }, wt.fc.PersistenceManagerEvent.generateEventKey("INFLATE_RESULT"));
        // PRE_DELETE: records deleted folders, refuses certain personal cabinet deletes and checks
        // MODIFY on the folders of deleted Foldered objects.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                wt.fc.collections.WTCollection deletedObjects = (wt.fc.collections.WTCollection) ((wt.fc.PersistenceManagerEvent) event).getEventTarget();
                if(deletedObjects.containsInstance(Folder.class)) {
                    wt.fc.collections.WTHashSet deletedFolders = new WTHashSet(deletedObjects.subCollection(Folder.class));
                    // Deleted folders are only recorded when a transaction is active; the set
                    // grows across several deletes in the same transaction.
                    wt.pom.Transaction transaction = wt.pom.Transaction.getCurrentTransaction();
                    if(transaction != null)
                        if(transaction.getLocalMap().get(StandardFolderService.DELETED_FOLDERS_KEY) == null)
                            transaction.getLocalMap().put(StandardFolderService.DELETED_FOLDERS_KEY, deletedFolders);
                        else
                            ((WTSet) wt.pom.Transaction.getInContext(StandardFolderService.DELETED_FOLDERS_KEY, false, false)).addAll(deletedFolders);
                }
                if(deletedObjects.containsInstance(wt.folder.Cabinet.class)) {
                    wt.org.WTPrincipal currentPrincipal = wt.session.SessionHelper.manager.getPrincipal();
                    ArrayList failureMessages = null;
                    for(Iterator cabinetIter = deletedObjects.persistableIterator(Cabinet.class, true); cabinetIter.hasNext();) {
                        if(wt.folder.StandardFolderService.DEBUG && DebugProperties.isReport(this, "Events"))
                            LOG.report("StandardFolderService: Handling PRE_DELETE for a Cabinet.");
                        Cabinet cabinet = (Cabinet) (Cabinet) cabinetIter.next();
                        boolean isPersonal = cabinet.isPersonalCabinet();
                        // A personal cabinet cannot be deleted by its own owner (key "50") or
                        // while its owner is an enabled principal (key "51"); one cabinet may add
                        // both messages.
                        if(isPersonal && wt.ownership.OwnershipHelper.isOwnedBy(cabinet, currentPrincipal)) {
                            if(failureMessages == null)
                                failureMessages = new ArrayList();
                            failureMessages.add(new WTMessage("wt.folder.folderResource", "50", null));
                        }
                        wt.org.WTPrincipal cabinetOwner = wt.ownership.OwnershipHelper.getOwner(cabinet);
                        if(isPersonal && cabinetOwner != null && !cabinetOwner.isDisabled()) {
                            if(failureMessages == null)
                                failureMessages = new ArrayList();
                            failureMessages.add(new WTMessage("wt.folder.folderResource", "51", null));
                        }
                    }

                    // One problem is thrown as its own message; several are thrown together so
                    // each cabinet's reason reaches the caller.
                    if(failureMessages != null)
                        if(failureMessages.size() == 1)
                            throw new FolderException((WTMessage) failureMessages.get(0));
                        else
                            throw new FolderException((WTMessage) null, failureMessages.toArray());
                }
                // The MODIFY check runs first, so a refused delete never updates timestamps.
                if(deletedObjects.containsInstance(Foldered.class)) {
                    folderedPreDeleteModifyCheck(deletedObjects.subCollection(Foldered.class));
                    if(wt.folder.StandardFolderService.UPDATE_FOLDER_TIMESTAMPS) {
                        for(Iterator folderedIter = deletedObjects.persistableIterator(Foldered.class, true); folderedIter.hasNext();) {
                            if(wt.folder.StandardFolderService.DEBUG && DebugProperties.isReport(this, "Events"))
                                LOG.report("StandardFolderService: Handling PRE_DELETE for a Foldered object.");
                            Foldered foldered = (Foldered) (Foldered) folderedIter.next();
                            boolean wasEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                            try {
                                wt.folder.Folder folder = FolderHelper.getFolder(foldered);
                                // Subfolder timestamps are updated whenever folder timestamps are
                                // on; cabinet timestamps only when UPDATE_CABINET_TIMESTAMPS is
                                // also set.
                                if(wt.folder.StandardFolderService.UPDATE_CABINET_TIMESTAMPS || folder instanceof SubFolder)
                                    FolderLogic.putFolderInTimestampUpdateTrxMap(folder);
                            } finally {
                                SessionServerHelper.manager.setAccessEnforced(wasEnforced);
                            }
                        }

                        // The folders gathered above are updated together after the loop.
                        FolderLogic.updateTimestampsOfFolders("StandardFolderService.PRE_DELETE event listener");
                    }
                }
            }
         }, wt.fc.PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
        // POST_CHANGE_DOMAIN: when folders change domain, their inheriting contents are updated by
        // updateInheritedDomains.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                wt.fc.collections.WTList changedObjects = (wt.fc.collections.WTList) ((wt.admin.AdministrativeDomainManagerEvent) event).getEventTarget();
                if(!changedObjects.containsInstance(Folder.class)) {
                    return;
                } else {
                    updateInheritedDomains(changedObjects);
                    return;
                }
            }
        }, wt.admin.AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));
        // PRE_UNDO_CHECKOUT: the objects in the checkout map's values are added to the override
        // set, so cleanupLink later removes their links without asking MODIFY on the folders they
        // leave. The set is created in the global transaction map on first use and reused
        // afterwards.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event)
                    throws WTException {
                WTValuedMap checkoutMap = (WTValuedMap) ((WorkInProgressServiceEvent) event).getEventTarget();
                if(!Transaction.containsKeyInContext(OVERRIDE_ACCESS_FOR_CLEANUP_LINK, true, false))
                    Transaction.getGlobalMap().put(OVERRIDE_ACCESS_FOR_CLEANUP_LINK, new WTHashSet(WTHashSet.getInitialCapacity(checkoutMap.size())));
                WTSet cleanupExempt = (WTSet) Transaction.getInContext(OVERRIDE_ACCESS_FOR_CLEANUP_LINK, true, false);
                cleanupExempt.connectAll(checkoutMap.wtValues());
            }

         }, wt.vc.wip.WorkInProgressServiceEvent.generateEventKey("PRE_UNDO_CHECKOUT"));
        if((wt.folder.StandardFolderService.DEBUG && DebugProperties.isTrace(this)))
            LOG.exit(wt.folder.StandardFolderService.CLASSNAME, "performStartupProcess");
    }

    /**
     * Declares the PRE_CHANGE_FOLDER and POST_CHANGE_FOLDER event branches for FolderServiceEvent.
     */
    public void registerEvents(ManagerService managerservice)
    {
        managerservice.addEventBranch(FolderServiceEvent.generateEventKey("PRE_CHANGE_FOLDER"), FolderServiceEvent.class.getName(), "PRE_CHANGE_FOLDER");
        managerservice.addEventBranch(FolderServiceEvent.generateEventKey("POST_CHANGE_FOLDER"), FolderServiceEvent.class.getName(), "POST_CHANGE_FOLDER");
    }

    /**
     * Returns the folders being moved in this transaction, or an empty set when none are recorded,
     * so callers can test contains() without a null check.
     */
    private WTCollection getFoldersInChangeFolder() throws WTException {
        WTCollection wtcollection = (WTCollection) Transaction.getInContext(FOLDER_CHANGE_KEY, false, false);
        if (wtcollection == null)
            wtcollection = CollectionsHelper.EMPTY_SET;
        return wtcollection;
    }

    /**
     * Keeps folder-link identities in step with subfolder renames. Only subfolders whose name
     * really changes and that are not taking part in a folder move are handled; with none, nothing
     * happens.
     */
    protected final void preChangeIdentity(WTKeyedMap newIdentities)
            throws WTException {
        if (DEBUG && DebugProperties.isTrace(StandardFolderService.class, "Events"))
            LOG.enter(CLASSNAME, "preChangeIdentity", new Object[]{
                newIdentities
            });
        WTCollection movingFolders = (WTCollection) getFoldersInChangeFolder();
        WTKeyedMap renamedFolders = new WTKeyedHashMap();
        for (Iterator subfolderIter = newIdentities.wtKeySet().subCollection(wt.folder.SubFolder.class).persistableIterator(); subfolderIter.hasNext();) {
            SubFolder subfolder = (SubFolder) subfolderIter.next();
            if (!movingFolders.contains(subfolder)) {
                SubFolderIdentity newIdentity = (SubFolderIdentity) newIdentities.get(subfolder);
                if (!subfolder.getName().equals(newIdentity.getName()))
                    renamedFolders.put(subfolder, newIdentity);
            }
        }

        if (renamedFolders.isEmpty())
            return;
        boolean accessWasEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // Links are looked up with enforcement off and no permission, so the rename is not
            // blocked by the session's rights on the links.
            WTValuedMap folderLinks = FolderLogic.getEntryToMembershipMap(renamedFolders.wtKeySet(), false, null);
            WTKeyedMap linkIdentities = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(folderLinks.size()));
            for (Iterator linkIter = folderLinks.entrySet().iterator(); linkIter.hasNext();) {
                wt.fc.collections.WTValuedMap.WTValuedEntry linkEntry = (wt.fc.collections.WTValuedMap.WTValuedEntry) linkIter.next();
                SubFolder renamedFolder = (SubFolder) linkEntry.getKeyAsPersistable();
                wt.folder.SubFolderLink folderLink = (wt.folder.SubFolderLink) linkEntry.getValueAsPersistable();
                wt.folder.SubFolderLinkIdentity linkIdentity = (wt.folder.SubFolderLinkIdentity) folderLink.getIdentificationObject();
                // Each subfolder's link identity gets the subfolder's new name.
                linkIdentity.setSubFolderName(((SubFolderIdentity) renamedFolders.get(renamedFolder)).getName());
                linkIdentities.put(folderLink, linkIdentity);
            }

            wt.pom.Transaction.getCurrentTransaction().getLocalMap().put(IDENTITY_CHANGE_KEY, newIdentities);
            IdentityHelper.service.changeIdentities(linkIdentities);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(accessWasEnforced);
        }
        if (DEBUG && DebugProperties.isTrace(StandardFolderService.class, "Events"))
            LOG.exit(CLASSNAME, "preChangeIdentity");
    }

    /**
     * After folders change domain, finds their contents that inherit a domain and hands them to
     * the batching processor. Folders taking part in a folder move are left out; with no folders
     * left, nothing runs. Entries that are themselves in wtlist are skipped by the processor.
     */
    final void updateInheritedDomains(WTList wtlist)
            throws WTException {
        if (DEBUG && DebugProperties.isTrace(this, "Events"))
            LOG.enter(CLASSNAME, "updateInheritedDomains", new Object[]{
                wtlist
            });
        WTCollection wtcollection = (WTCollection) getFoldersInChangeFolder();
        WTSet wtset = new WTHashSet(WTHashSet.getInitialCapacity(wtlist.size()));
        for (ListIterator listiterator = wtlist.persistableListIterator(); listiterator.hasNext(); ) {
            DomainAdministered domainadministered = (DomainAdministered) listiterator.next();
            if ((domainadministered instanceof Folder) && !wtcollection.contains(domainadministered))
                wtset.add(domainadministered);
        }

        if (wtset.isEmpty())
            return;
        wt.folder.StandardFolderService.UpdateInheritedDomainsProcessor updateinhertedomainsprocessor = new wt.folder.StandardFolderService.UpdateInheritedDomainsProcessor(wtlist);
        FolderLogic.processContentToMembershipsMap(wtset, wt.folder.FolderEntry.class, false, null, updateinhertedomainsprocessor);
        // Flushes the last partial batch; without this call, entries after the final full batch of
        // 1000 would keep their old domain.
        updateinhertedomainsprocessor.finishProcessing();
        if (DEBUG && DebugProperties.isTrace(this, "Events"))
            LOG.exit(CLASSNAME, "updateInheritedDomains");
    }

    /**
     * For each CabinetBased key, sorts the folder memberships in its link set. Where the key is
     * the folder side, the member is collected and later deleted, so deleting a folder deletes its
     * members. Where the key is the member side, the folder it leaves must grant MODIFY, unless
     * the key is in the override set. Example: deleting folder F holding doc1 deletes doc1;
     * deleting doc X from folder G requires MODIFY on G.
     */
    protected static final void cleanupLink(WTKeyedMap keyToLinks)
            throws WTException {
        if (DEBUG && DebugProperties.isTrace(StandardFolderService.class, "Events"))
            LOG.enter(CLASSNAME, "cleanupLink", new Object[]{
                keyToLinks
            });
        WTSet plainMembers = null;
        WTSet leftFolders = null;
        WTSet versionMembers = null;
        // Key references in the override set that are not yet inflated are connected to that set's
        // entries.
        if (Transaction.containsKeyInContext(OVERRIDE_ACCESS_FOR_CLEANUP_LINK, true, false)) {
            WTSet overrideKeys = (WTSet) Transaction.getInContext(OVERRIDE_ACCESS_FOR_CLEANUP_LINK, true, false);
            Iterator keyIter = keyToLinks.wtKeySet().referenceIterator();
            do {
                if (!keyIter.hasNext())
                    break;
                ObjectReference keyRef = (ObjectReference) keyIter.next();
                if (overrideKeys.contains(keyRef) && !keyRef.isObjectInflated())
                    keyToLinks.wtKeySet().connect(keyRef, overrideKeys);
            } while (true);
        }
        for (Iterator cabinetBasedIter = keyToLinks.wtKeySet().subCollection(wt.folder.CabinetBased.class).iterator(); cabinetBasedIter.hasNext(); ) {
            Object cabinetBasedRef = (wt.fc.WTReference) cabinetBasedIter.next();
            WTSet links = (WTSet) keyToLinks.get(cabinetBasedRef);
            // Shortcut links are replaced by their own memberships, so the shortcut's place in a
            // folder is cleaned up through the same membership handling.
            WTValuedMap shortcutMemberships = FolderLogic.getEntryToMembershipMap(links.subCollection(wt.folder.Shortcut.class), true, null);
            WTSet memberLinks;
            if (shortcutMemberships.isEmpty()) {
                memberLinks = links;
            } else {
                memberLinks = new WTHashSet();
                memberLinks.connectAll(links);
                memberLinks.removeAll(wt.folder.Shortcut.class, true);
                memberLinks.addAll(shortcutMemberships.wtValues());
            }
            Iterator membershipIter = memberLinks.persistableIterator(wt.folder.FolderMembership.class, true);
            do {
                if (!membershipIter.hasNext())
                    break;
                FolderMembership foldermembership = (FolderMembership) membershipIter.next();
                ObjectReference folderRef = (ObjectReference) foldermembership.getRoleAObjectRef();
                if (cabinetBasedRef.equals(folderRef)) {
                    wt.fc.WTReference memberRef = foldermembership.getRoleBObjectRef();
                    // Version references are kept apart from plain object references, in a
                    // separately built set; both sets are refreshed and deleted together below.
                    if (memberRef instanceof wt.vc.VersionReference) {
                        if (versionMembers == null)
                            versionMembers = new WTHashSet(5, 2);
                        versionMembers.add(memberRef);
                    } else {
                        if (plainMembers == null)
                            plainMembers = new WTHashSet();
                        plainMembers.add(memberRef);
                    }
                } else {
                    if (leftFolders == null)
                        leftFolders = new WTHashSet();
                    WTSet overrideExempt = (WTSet) Transaction.getInContext(OVERRIDE_ACCESS_FOR_CLEANUP_LINK, true, false);
                    if (overrideExempt != null && overrideExempt.contains(cabinetBasedRef))
                        continue;
                    leftFolders.add(folderRef);
                }
            } while (true);
        }

        // All folders being left are checked for MODIFY in one call; a refusal throws before
        // anything is deleted.
        if (leftFolders != null)
            AccessControlHelper.manager.checkAccess(leftFolders, AccessPermission.MODIFY);
        // The refresh runs with access disabled and drops members that no longer exist, so the
        // delete below only gets objects still present, whatever the session may read.
        RefreshSpec refreshSpec = new RefreshSpec();
        try {
            refreshSpec.setDisableAccess(true);
            refreshSpec.setDeleteAction(RefreshSpec.REMOVE_DELETE);
        } catch (WTPropertyVetoException wtpropertyvetoexception) {
            throw new WTRuntimeException(wtpropertyvetoexception);
        }
        Object toDelete = null;
        if (plainMembers != null) {
            CollectionsHelper.manager.refresh(plainMembers, refreshSpec);
            toDelete = plainMembers;
        }
        if (versionMembers != null) {
            CollectionsHelper.manager.refresh(versionMembers, refreshSpec);
            if (toDelete != null)
                ((WTCollection) (toDelete)).addAll(versionMembers);
            else
                toDelete = new WTHashSet(versionMembers);
        }
        if (toDelete != null)
            PersistenceHelper.manager.delete(((WTCollection) (toDelete)));
        if (DEBUG && DebugProperties.isTrace(StandardFolderService.class, "Events"))
            LOG.exit(CLASSNAME, "cleanupLink");
    }

    /**
     * Checks new folder entries before store. An entry with no folder gives key "5"; an entry that
     * is its own folder gives key "35". Every other distinct target folder is queued once, by id,
     * for a MODIFY check.
     */
    private void preStore(WTCollection wtcollection)
            throws WTException {
        WTValuedMap wtvaluedmap = FolderLogic.getCabinetBasedToFolderMap(wtcollection, null);
        wt.fc.collections.WTArrayList wtarraylist = new WTArrayList();
        HashMap hashmap = new HashMap();
        WTSet wtset = (WTSet) wt.pom.Transaction.getGlobalMap().get(wt.vc.StandardVersionControlService.SB_CHECKIN_IGNORE_KEY);
        List list = null;
        for (Iterator iterator = wtvaluedmap.entrySet().iterator(); iterator.hasNext(); ) {
            wt.fc.collections.WTValuedMap.WTValuedEntry wtvaluedentry = (wt.fc.collections.WTValuedMap.WTValuedEntry) iterator.next();
            FolderEntry folderentry = (FolderEntry) wtvaluedentry.getKeyAsPersistable();
            Folder folder = (Folder) wtvaluedentry.getValueAsPersistable();
            if (folder == null) {
                if (list == null)
                    list = new ArrayList();
                list.add(new WTMessage("wt.folder.folderResource", "5", new Object[]{
                        folderentry.getName()
                }));
            } else {
                if (PersistenceHelper.isEquivalent(folder, folderentry)) {
                    if (list == null)
                        list = new ArrayList();
                    list.add(new WTMessage("wt.folder.folderResource", "35", new Object[]{
                            IdentityFactory.getDisplayIdentity(folderentry)
                    }));
                }
                // Entries whose master is in the version control service's check-in ignore set
                // skip the MODIFY check, as do all entries while
                // DISABLE_ACCESS_CONTROL_SUBFOLDER_CREATE is in the MethodContext.
                boolean flag = wtset != null && (folderentry instanceof RevisionControlled) && wtset.contains(((RevisionControlled) folderentry).getMaster());
                if (!flag && !MethodContext.getContext().containsKey(DISABLE_ACCESS_CONTROL_SUBFOLDER_CREATE)) {
                    Long long1 = new Long(folder.getPersistInfo().getObjectIdentifier().getId());
                    if (!hashmap.containsKey(long1)) {
                        hashmap.put(long1, wtvaluedentry);
                        wtarraylist.add(folder);
                    }
                }
            }
        }

        try {
            // MODIFY is checked only when no earlier problem was found, so missing-folder errors
            // are reported without an access check.
            if (list == null && wtarraylist.size() > 0)
                AccessControlHelper.manager.checkAccess(wtarraylist, AccessPermission.MODIFY);
        } catch (NotAuthorizedException notauthorizedexception) {
            if (list == null)
                list = new ArrayList();
            // Each refused folder is found again through its id in the map filled above and
            // reported with key "30" and its display identity.
            for (WTReference wtreference : (Iterable<WTReference>) notauthorizedexception.getObjectIdentifiers()) {
                Folder folder1 = (Folder) ((wt.fc.collections.WTValuedMap.WTValuedEntry) hashmap.get(new Long(wtreference.getObject().getPersistInfo().getObjectIdentifier().getId()))).getValueAsPersistable();
                Object aobj[] = {
                        new WTMessage("wt.folder.folderResource", "70", null), new WTMessage("wt.folder.folderResource", "49", null), IdentityFactory.getDisplayIdentity(folder1)
                };
                list.add(new WTMessage("wt.folder.folderResource", "30", aobj));
            }
        }
        // One problem is thrown as its own message, several as a combined FolderException.
        if (list != null)
            if (list.size() == 1)
                throw new FolderException((WTMessage) list.get(0));
            else
                throw new FolderException((WTMessage) null, list.toArray());
    }

    /**
     * Before Foldered objects are deleted, every distinct folder they sit in must grant MODIFY.
     * Entries are exempt when OVERRIDE_ACCESS_FOR_MANAGER_DELETE is in the MethodContext or when
     * the session principal is an administrator of the entry's container. An entry with no folder
     * gives key "5".
     */
    private void folderedPreDeleteModifyCheck(WTCollection deletedFoldered) throws WTException {
        WTValuedMap deletedToFolder = FolderLogic.getCabinetBasedToFolderMap(deletedFoldered, null);
        wt.fc.collections.WTArrayList foldersToCheck = new WTArrayList();
        HashMap entryByFolderId = new HashMap();
        List problems = null;
        WTPrincipal sessionPrincipal = SessionHelper.manager.getPrincipal();
        // Folder lookups and container administrator checks run with access enforcement off, so
        // gathering cannot fail on unreadable data. The real MODIFY check runs after the enforcedBefore is
        // restored.
        boolean enforcedBefore = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            for (Iterator deletedIter = deletedToFolder.entrySet().iterator(); deletedIter.hasNext(); ) {
                wt.fc.collections.WTValuedMap.WTValuedEntry entryAndFolder = (wt.fc.collections.WTValuedMap.WTValuedEntry) deletedIter.next();
                FolderEntry folderentry = (FolderEntry) entryAndFolder.getKeyAsPersistable();
                boolean exempt = MethodContext.getContext().containsKey(OVERRIDE_ACCESS_FOR_MANAGER_DELETE) || (folderentry instanceof WTContained) && WTContainerHelper.getContainerRef((WTContained) folderentry).getReferencedContainer().getAdministrators().isMember(sessionPrincipal);
                if (!exempt) {
                    Folder folder = (Folder) entryAndFolder.getValueAsPersistable();
                    if (folder == null) {
                        if (problems == null)
                            problems = new ArrayList();
                        problems.add(new WTMessage("wt.folder.folderResource", "5", new Object[]{
                                folderentry.getName()
                        }));
                    } else {
                        Long folderId = new Long(folder.getPersistInfo().getObjectIdentifier().getId());
                        if (!entryByFolderId.containsKey(folderId)) {
                            entryByFolderId.put(folderId, entryAndFolder);
                            foldersToCheck.add(folder);
                        }
                    }
                }
            }

        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforcedBefore);
        }
        // Skipped when problems already exist, so the caller first sees the missing-folder
        // messages.
        try {
            if (problems == null && foldersToCheck.size() > 0)
                AccessControlHelper.manager.checkAccess(foldersToCheck, AccessPermission.MODIFY);
        } catch (NotAuthorizedException notauthorizedexception) {
            if (problems == null)
                problems = new ArrayList();
            for (WTReference refusedRef : (Iterable<WTReference>) notauthorizedexception.getObjectIdentifiers()) {
                Folder refusedFolder = (Folder) ((wt.fc.collections.WTValuedMap.WTValuedEntry) entryByFolderId.get(new Long(refusedRef.getObject().getPersistInfo().getObjectIdentifier().getId()))).getValueAsPersistable();
                Object messageArgs[] = {
                        new WTMessage("wt.folder.folderResource", "70", null), new WTMessage("wt.folder.folderResource", "68", null), IdentityFactory.getDisplayIdentity(refusedFolder)
                };
                problems.add(new WTMessage("wt.folder.folderResource", "30", messageArgs));
            }
        }
        // A single problem is thrown alone; several are wrapped under summary key "71", unlike
        // preStore, which throws them without a summary.
        if (problems != null) {
            if (problems.size() == 1)
                throw new FolderException((WTMessage) problems.get(0));
            Object summaryArgs[] = {
                    new WTMessage("wt.folder.folderResource", "68", null)
            };
            throw new FolderException("wt.folder.folderResource", "71", summaryArgs, problems.toArray());
        }
    }

    /**
     * Turns a comma- or space-separated list of WTUser attribute names into getters by prefixing
     * "get" and upper-casing the first letter: "name,eMail,fullName" gives getName, getEMail and
     * getFullName. A name with no matching no-argument getter prints a message and is skipped, so
     * the array can be shorter than the list.
     */
    private static Method[] initPersonalCabinetNamingAttribute(String s)
            throws WTException, IntrospectionException {
        StringTokenizer stringtokenizer = new StringTokenizer(s, ", ");
        List list = new ArrayList(stringtokenizer.countTokens());
        do {
            if (!stringtokenizer.hasMoreTokens())
                break;
            String s1 = stringtokenizer.nextToken().trim();
            String s2 = (new StringBuilder()).append("get").append(Character.toUpperCase(s1.charAt(0))).append(s1.substring(1)).toString();
            try {
                list.add(WTUser.class.getMethod(s2, ((Class []) (null))));
            } catch (NoSuchMethodException nosuchmethodexception) {
                System.out.println((new StringBuilder()).append("StandardFolderService: WTUser does not have a readable attribute named ").append(s1).toString());
            }
        } while (true);

        return (Method[]) (Method[]) list.toArray(new Method[list.size()]);
    }

    /**
     * Builds one unsaved personal cabinet per user (flag false) and stores them all in one call.
     */
    private void createPersonalCabinets(WTCollection wtcollection)
            throws WTException {
        java.util.Iterator iterator = wtcollection.persistableIterator();
        wt.fc.collections.WTCollection wtcollection1 = new WTHashSet(wtcollection.size());
        for (; iterator.hasNext(); wtcollection1.add(createPersonalCabinet((wt.org.WTUser) iterator.next(), null, "", false))) {

        }
        PersistenceHelper.manager.store(wtcollection1);
    }

    /**
     * flag true stores the cabinet and uses admindomainref exactly as given; flag false returns it
     * unsaved and, when no domain is given, takes the organization's domain or the global user
     * domain.
     */
    private Cabinet createPersonalCabinet(WTPrincipal wtprincipal, AdminDomainRef admindomainref, String s, boolean flag)
            throws WTException {
        String s1 = null;
        // The name is the first non-null getter value that is not already a cabinet name in the
        // Exchange container. A FolderNotFoundException from getCabinet means the name is free and
        // ends the search; a name that is taken is cleared and the next getter is tried.
        for (int i = 0; i < PERSONAL_CABINET_NAMING_ATTRIBUTE.length; i++) {
            Method method = PERSONAL_CABINET_NAMING_ATTRIBUTE[i];
            if (method != null) {
                try {
                    Object obj = method.invoke(wtprincipal, null);
                    if (obj == null)
                        continue;
                    s1 = String.valueOf(obj);
                } catch (Exception exception) {
                    throw new FolderException(exception);
                }
                if (s1 != null) {
                    try {
                        getCabinet(s1, WTContainerHelper.getExchangeRef());
                        s1 = null;
                    } catch (FolderNotFoundException foldernotfoundexception) {
                        break;
                    }
                }
            }
        }

        // When every getter gives null or a taken name, the cabinet is named after the principal
        // plus its object id, for example "user1-42".
        if (s1 == null)
            s1 = (new StringBuilder()).append(wtprincipal.getName()).append('-').append(PersistenceHelper.getObjectIdentifier(wtprincipal).getId()).toString();
        Cabinet cabinet = Cabinet.newCabinet(s1, s, true);
        try {
            if (!flag && admindomainref == null) {
                WTOrganization wtorganization = OrganizationServicesHelper.manager.getOrganization(wtprincipal);
                if (wtorganization != null)
                    admindomainref = DomainAdministeredHelper.getAdminDomainRef(wtorganization);
                else
                    admindomainref = AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN);
            }
            DomainAdministeredHelper.setAdminDomain(cabinet, admindomainref);
            OwnershipHelper.setOwner(cabinet, wtprincipal);
            // Personal cabinets always go into the Exchange container, which is also where the
            // name search looks.
            WTContainerHelper.setContainer(cabinet, WTContainerHelper.getExchangeRef());
        } catch (WTPropertyVetoException wtpropertyvetoexception) {
            throw new FolderException(wtpropertyvetoexception);
        }
        Object returnedCabinet = cabinet;
        if (flag)
            returnedCabinet = PersistenceHelper.manager.store(cabinet);
        return (Cabinet) returnedCabinet;
    }

    /**
     * Display identities of the collection, used only to build debug log output.
     */
    static List getDisplayIdentityList(WTCollection wtcollection)
            throws WTException {
        return Arrays.asList(IdentityFactory.getDisplayIdentities(wtcollection));
    }

    /**
     * For updated Foldered objects with no parent-folder reference, fills the reference when the
     * current folder is a subfolder and saves the object again. Objects whose folder is a cabinet
     * keep a null reference here.
     */
    private void insureValidParentFolderInfoUPDATE(WTCollection wtcollection)
            throws WTException {

        for (Iterator iterator = wtcollection.referenceIterator(); iterator.hasNext(); ) {
            WTReference wtreference = (WTReference) iterator.next();
            Foldered foldered = (Foldered) (Foldered) wtreference.getObject();
            if (foldered.getFolderingInfo().getParentFolder() == null) {
                Object obj = FolderHelper.getFolder(foldered);
                if (obj != null && (obj instanceof wt.folder.SubFolder)) {
                    intitializeParentFolder(foldered);
                    PersistenceServerHelper.manager.update(((wt.fc.Persistable) (foldered)), false);
                }
            }
        }

    }

    /**
     * Points the parent-folder reference at the current folder only when it is unset and that
     * folder is a subfolder.
     */
    private void intitializeParentFolder(Foldered foldered)
            throws WTException {
        if (foldered.getParentFolder() == null) {
            Object obj = FolderHelper.getFolder(foldered);
            if (obj != null && obj instanceof wt.folder.SubFolder) {
                SubFolderReference subfolderreference = new SubFolderReference();
                subfolderreference.setObject(((Persistable) (obj)));
                foldered.getFolderingInfo().setParentFolder(subfolderreference);
            }
        }
    }

    /**
     * Refuses new iterations stored in a different location from the element at index 0 of their
     * branch group. An iteration that is both first and latest is the branch's only one and is
     * dropped, since there is nothing to compare it with; the loop runs over a copy because it
     * removes from the collection.
     */
    private void vetoIterationInDifferentFolder(WTCollection iterations)
            throws WTException {
        for (Iterator iterationIter = (new WTHashSet(iterations)).persistableIterator(); iterationIter.hasNext(); ) {
            IteratedFoldered iteration = (IteratedFoldered) iterationIter.next();
            if (VersionControlHelper.service.isFirstIteration(iteration) && VersionControlHelper.isLatestIteration(iteration))
                iterations.remove(iteration);
        }

        if (iterations.isEmpty())
            return;
        Iterator classIter = iteratedFolderedClasses.iterator();
        do {
            if (!classIter.hasNext())
                break;
            Class iterationClass = (Class) classIter.next();
            WTCollection iterationsOfClass = iterations.subCollection(iterationClass);
            if (!iterationsOfClass.isEmpty()) {
                // Iterations are fetched per concrete class and grouped by branch, so comparisons
                // never cross branches.
                QueryResult allIterations = VersionControlHelper.service.iterationsOf(iterationsOfClass, iterationClass, true);
                WTSet allIterationSet = new WTHashSet();
                while (allIterations.hasMoreElements())
                    allIterationSet.add((Persistable) allIterations.nextElement());
                if (!allIterationSet.isEmpty()) {
                    allIterationSet.inflate();
                    WTArrayList branchGroups[] = VersionControlServerHelper.groupByBranch(allIterationSet);
                    int i = branchGroups != null ? branchGroups.length : 0;
                    for (int j = 0; j < i; j++) {
                        IteratedFoldered firstIteration = (IteratedFoldered) ((ObjectReference) branchGroups[j].get(0)).getObject();
                        SubFolderReference firstParent = firstIteration.getParentFolder();
                        // A null or empty parent-folder reference means the iteration sits
                        // directly in a cabinet.
                        boolean firstInCabinetRoot = firstParent == null || firstParent.equals(SubFolderReference.newSubFolderReference());
                        for (int k = 1; k < branchGroups[j].size(); k++) {
                            IteratedFoldered laterIteration = (IteratedFoldered) ((ObjectReference) branchGroups[j].get(k)).getObject();
                            SubFolderReference laterParent = laterIteration.getParentFolder();
                            boolean sameLocation = true;
                            boolean laterInCabinetRoot = laterParent == null || laterParent.equals(SubFolderReference.newSubFolderReference());
                            // Two cabinet-root iterations match when their cabinets are equal, two
                            // subfolder iterations when their parent references are equal; one of
                            // each never matches. A mismatch raises key "69" with the later
                            // iteration's name.
                            if (firstInCabinetRoot && laterInCabinetRoot)
                                sameLocation = firstIteration.getCabinet().equals(laterIteration.getCabinet());
                            else if (!firstInCabinetRoot && !laterInCabinetRoot)
                                sameLocation = firstParent.equals(laterParent);
                            else
                                sameLocation = false;
                            if (!sameLocation)
                                throw new FolderException("wt.folder.folderResource", "69", new Object[]{
                                        laterIteration.getName()
                                });
                        }

                    }

                }
            }
        } while (true);
    }

    /**
     * Collects the concrete classes among IteratedFoldered's descendants as recorded by
     * introspection; abstract types and interfaces are left out.
     */
    private static Set getIteratedFolderedClasses()
            throws Exception {
        Set set = new HashSet();
        wt.introspection.ClassInfo classinfo = wt.introspection.WTIntrospector.getClassInfo(wt.folder.IteratedFoldered.class);
        wt.introspection.ClassInfo aclassinfo[] = classinfo.getDescendentInfos();
        for (int i = 0; i < aclassinfo.length; i++) {
            classinfo = aclassinfo[i];
            if (classinfo.isConcrete())
                set.add(classinfo.getConcreteClass());
        }

        return set;
    }

    static {
        // When this property is true, the Events debug flag of the Foldering group is switched on.
        String s = "wt.folder.verboseEvents";
        DEBUG = DebugProperties.isDebugOn(CLASSNAME);
        LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;
        FOLDER_CHANGE_KEY = new Object();
        IDENTITY_CHANGE_KEY = new Object();
        DELETED_FOLDERS_KEY = new Object();
        FIRST_TIME_CHECKIN_KEY = new Object();
        OVERRIDE_ACCESS_FOR_CLEANUP_LINK = new Object() {

            public String toString() {
                return "OVERRIDE_ACCESS_FOR_CLEANUP_LINK";
            }

        };
        DISABLE_ACCESS_CONTROL_SUBFOLDER_CREATE = new Object();
        OVERRIDE_ACCESS_FOR_MANAGER_DELETE = new Object();
        try {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            if (wtproperties.getProperty(s, false))
                DebugProperties.setFlag(0, "Foldering", DebugType.GROUP, "Events", true);
            // Without the property the naming order is name, eMail, fullName.
            PERSONAL_CABINET_NAMING_ATTRIBUTE = initPersonalCabinetNamingAttribute(wtproperties.getProperty("wt.folder.personalCabinetNamingAttribute", "name,eMail,fullName"));
            UPDATE_FOLDER_TIMESTAMPS = wtproperties.getProperty("wt.folder.updateFolderTimestamps", true);
            // Cabinet timestamps are read only when folder timestamps are on; otherwise they are
            // forced off.
            if (UPDATE_FOLDER_TIMESTAMPS)
                UPDATE_CABINET_TIMESTAMPS = wtproperties.getProperty("wt.folder.updateCabinetTimestamps", false);
            else
                UPDATE_CABINET_TIMESTAMPS = false;
            SECURED_INFORMATION = WTMessage.getLocalizedMessage("wt.access.accessResource", accessResource.SECURED_INFORMATION, (Object[]) null);
            iteratedFolderedClasses = getIteratedFolderedClasses();
        } catch (Exception exception) {
            // Any failure here leaves the class unusable, since every later use of it gets an
            // initialization error.
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Collects inheriting entries and their folders and replaces their domains in batches of 1000,
     * so large folders are not handled in one call. finishProcessing must be called after the last
     * element to flush the rest.
     */
    private static class UpdateInheritedDomainsProcessor
            implements wt.folder.FolderLogic.ContentToMembershipsMapProcessor {

        public void processElement(Persistable persistable, Persistable persistable1)
                throws WTException {
            FolderEntry folderentry = (FolderEntry) persistable;
            // Only DomainAdministered entries that inherit their domain and are not themselves
            // among the changed objects are collected.
            if ((folderentry instanceof DomainAdministered) && ((DomainAdministered) folderentry).isInheritedDomain() && !targets.contains(folderentry)) {
                childEntries.add(folderentry);
                // fromObjects stays parallel to childEntries: position i holds the folder that
                // entry i takes its domain from.
                fromObjects.add(((wt.folder.FolderMembership) persistable1).getFolder());
                count++;
                // On the 1000th entry the batch is applied and all three buffers are reset, so
                // memory stays bounded whatever the folder size.
                if (count == 1000) {
                    AdministrativeDomainServerHelper.manager.replaceAdministrativeDomain(fromObjects, childEntries, true);
                    childEntries.clear();
                    fromObjects.clear();
                    count = 0;
                }
            }
        }

        /**
         * Applies the last partial batch, if any, and resets the buffers, so calling it again does
         * nothing.
         */
        public void finishProcessing()
                throws WTException {
            if (count != 0) {
                AdministrativeDomainServerHelper.manager.replaceAdministrativeDomain(fromObjects, childEntries, true);
                childEntries.clear();
                fromObjects.clear();
                count = 0;
            }
        }

        private final WTList targets;
        private final WTList childEntries;
        private final WTList fromObjects;
        /**
         * Entries in the current batch; always equal to the size of both buffer lists.
         */
        private int count;

        public UpdateInheritedDomainsProcessor(WTList wtlist) {
            targets = wtlist;
            childEntries = new WTArrayList(1000);
            fromObjects = new WTArrayList(1000);
            count = 0;
        }
    }

}
