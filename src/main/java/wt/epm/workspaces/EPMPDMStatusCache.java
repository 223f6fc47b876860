/*
 * Works out and caches the PDM status shown for each object of a workspace or container
 * collection. It classifies each object as new, working copy, private working copy or populated.
 * For each object it answers checkout, folder, latest-iteration, access, featured, sandbox and
 * refresh questions. getPDMStatus runs init, wraps the object in an EPMPDMStatusImpl with its
 * state, and that object calls back into the package-private getters here. Each getter calls one
 * or more init methods. Each of these fills its maps for the whole collection in one bulk pass on
 * first use and returns at once on later calls. init must run before the others, because they read
 * the workingCopies, nonWorkingCopies and privateWorkingCopies sets it builds.
 */
package wt.epm.workspaces;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.epm.EPMDocument;
import wt.epm.query.Query;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.folder.SubFolder;
import wt.folder.SubFolderReference;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.locks.LockHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxConfigSpec;
import wt.sandbox.SandboxHelper;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.Versioned;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.RelationalConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * All cached data lives in instance fields that start as null, and a null field means its init
 * step has not run yet. Each init step replaces a null result with an empty collection, so its
 * guard at the top keeps it from running a second time.
 */
public class EPMPDMStatusCache {

    private static final EPMLogger logger = EPMLogger.getLogger(EPMPDMStatusCache.class);    

    /**
     * Dotted attribute paths to the class name and id of an iteration's modifier. They are used as
     * the last two columns of selectAttrOfLatest.
     */
    private static final String MODIFIER_CLS_ATTR = "iterationInfo.modifier.key.classname";
    private static final String MODIFIER_ID_ATTR = "iterationInfo.modifier.key.id";

    /**
     * Columns read for the latest iteration of each master: its class name and id, then its
     * modifier's class name and id. initLatestData and populateMaster2AttribMap read these back by
     * positions 0 to 3, so the order must not change.
     */
    private static final String[] selectAttrOfLatest =
            new String[]{"thePersistInfo.theObjectIdentifier.classname",
                    "thePersistInfo.theObjectIdentifier.id",
                    MODIFIER_CLS_ATTR,
                    MODIFIER_ID_ATTR
            };

    /**
     * Holds only the Workable members of the constructor's collection; every bulk step is driven
     * from this collection or from the sets that init derives from it.
     */
    private WTCollection objects;
    private EPMWorkspace workspace;
    /**
     * Null when a workspace-based cache gets a null workspace or a container-based cache gets a
     * null container; every sandbox getter then throws.
     */
    private WTContainerRef containerRef;
    private EPMPDMStatusConfiguration configuration;
    /**
     * True when EPMContainerHelper.isProject accepts the container. It switches the latest data to
     * the sandbox config spec, turns on the project sandbox-state path and makes both object kinds
     * use latest data for refresh.
     */
    private boolean isPJLContainer;

    /**
     * Maps each object that has initial check-in data to that data, and any key here is classified
     * NEW. init sets it to an empty map when no object qualifies.
     */
    private WTValuedMap newObjs2ICData;
    private Map cls2DefaultFolder;
    /**
     * Partition built by init. workingCopies holds working copies that are not private, and
     * nonWorkingCopies holds every other object except the confirmed NEW ones.
     * privateWorkingCopies holds private working copies, which are also in nonWorkingCopies.
     */
    private WTSet workingCopies;
    private WTSet nonWorkingCopies;
    private WTSet privateWorkingCopies;
    /**
     * Maps each working copy to the iteration it was derived from; the map below does the same for
     * private working copies. initOriginals fills both, with inflated values.
     */
    private WTValuedMap working2original;
    private WTValuedMap privateWorking2original;
    /**
     * Checkout info per version, as Object[3] {principal reference, iteration id string, folder
     * reference or null}. Query rows are stored under VersionForeignKey keys built from class and
     * branch id but looked up by object, which is why the map is made with
     * CollectionsHelper.VERSION_FOREIGN_KEY.
     */
    private WTKeyedMap obj2coInfo;
    /**
     * Maps a folder or cabinet reference to its path such as "/Cabinet/Sub", or to a
     * NotAuthorizedException when some folder on the path is not readable.
     */
    private WTKeyedMap folder2location;
    /**
     * Boolean MODIFY access per object, including the originals of private working copies.
     */
    private WTKeyedMap obj2modifyAccess;
    private WTCollection featuredObjs;
    /**
     * Filled by initSandboxState. sharedPDMObjs serves non-project containers, while sharedPJLObjs
     * and oodShares (shared object to its sync status) serve project containers. The side not used
     * is left as an empty set or map.
     */
    private WTCollection sharedPDMObjs;
    private WTCollection sharedPJLObjs;
    private WTKeyedMap oodShares;
    /**
     * Maps a master reference to Object[2] {ObjectIdentifier of the latest iteration under the
     * config spec, WTPrincipalReference of its modifier}.
     */
    private WTKeyedMap master2LatestData;

    /**
     * Memo of the status object built for each object by getPDMStatus.
     */
    private WTKeyedMap obj2pdmstatus;

    /**
     * Set by initWorkspaceOOD. When a flag is true, refresh answers for that kind (documents and
     * other non-parts, or WTParts) come from master2LatestData instead of obj2refreshCandidate.
     */
    boolean useLatestForDoc;
    boolean useLatestForPart;
    private WTValuedMap obj2refreshCandidate;


    /**
     * Workspace-based cache: the container is taken from the workspace. The explicit null
     * assignments match the field defaults that the lazy init guards test. The collection must not
     * be null, and config may be null, which counts every attribute as requested.
     */
    protected EPMPDMStatusCache(EPMWorkspace workspace, WTCollection collection, EPMPDMStatusConfiguration config)
            throws WTException {
        objects = null;
        this.workspace = null;
        containerRef = null;
        configuration = null;
        isPJLContainer = false;
        newObjs2ICData = null;
        cls2DefaultFolder = new HashMap();
        workingCopies = null;
        nonWorkingCopies = null;
        privateWorkingCopies = null;
        working2original = null;
        privateWorking2original = null;
        obj2coInfo = null;
        folder2location = null;
        obj2modifyAccess = null;
        featuredObjs = null;
        sharedPDMObjs = null;
        sharedPJLObjs = null;
        oodShares = null;
        master2LatestData = null;
        obj2pdmstatus = null;
        useLatestForDoc = false;
        useLatestForPart = false;
        obj2refreshCandidate = null;
        this.workspace = workspace;
        if (this.workspace != null) {
            containerRef = WTContainerRef.newWTContainerRef(workspace.getContainer());
            isPJLContainer = EPMContainerHelper.isProject(containerRef);
        }
        // Only Workable members are kept, so any other object in the input never gets a status
        // from this cache.
        objects = collection.subCollection(wt.vc.wip.Workable.class);
        configuration = config;
        if (logger.isDebugEnabled()) {
            logger.debug("Configuration = " + config);
        }
        // Sized from the Workable count so that one status entry per object fits without
        // rehashing.
        obj2pdmstatus = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(objects.size()));
    }

    /**
     * Container-based cache with no workspace. isFeatured and both refresh getters answer false or
     * null, and initFeaturedItems and initWorkspaceOOD leave empty results.
     */
    protected EPMPDMStatusCache(WTContainerRef containerRef, WTCollection collection, EPMPDMStatusConfiguration config)
            throws WTException {
        objects = null;
        workspace = null;
        this.containerRef = null;
        configuration = null;
        isPJLContainer = false;
        newObjs2ICData = null;
        cls2DefaultFolder = new HashMap();
        workingCopies = null;
        nonWorkingCopies = null;
        privateWorkingCopies = null;
        working2original = null;
        privateWorking2original = null;
        obj2coInfo = null;
        folder2location = null;
        obj2modifyAccess = null;
        featuredObjs = null;
        sharedPDMObjs = null;
        sharedPJLObjs = null;
        oodShares = null;
        master2LatestData = null;
        obj2pdmstatus = null;
        useLatestForDoc = false;
        useLatestForPart = false;
        obj2refreshCandidate = null;
        this.containerRef = containerRef;
        if (containerRef != null)
            isPJLContainer = EPMContainerHelper.isProject(containerRef);
        objects = collection.subCollection(Workable.class);
        configuration = config;
        if (logger.isDebugEnabled()) {
            logger.debug("Configuration = " + config);
        }
        obj2pdmstatus = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(objects.size()));
    }

    /**
     * Returns the memoized status for obj and builds it on first request. NEW is tested first
     * because a confirmed new object may also be a private working copy. Working copy comes next,
     * then private working copy. Everything else is POPULATED, including non-latest iterations and
     * objects not in the cached collection. A null obj gives null without running init.
     */
    protected EPMPDMStatusIfc getPDMStatus(Workable obj)
            throws WTException {
        if (obj == null) {
            return null;
        }
        EPMPDMStatusIfc pdmStatObj = (EPMPDMStatusIfc) obj2pdmstatus.get(obj);
        if (pdmStatObj == null) {
            init();
            if (newObjs2ICData.get(obj) != null) {
                pdmStatObj = new EPMPDMStatusImpl(this, obj, WorkspacePDMState.NEW);
            } else
            if (workingCopies.contains(obj)) {
                pdmStatObj = new EPMPDMStatusImpl(this, obj, WorkspacePDMState.WORKING_COPY);
            } else
            if (privateWorkingCopies.contains(obj)) {
                pdmStatObj = new EPMPDMStatusImpl(this, obj, WorkspacePDMState.PRIVATE_WORKING_COPY);
            } else {
                pdmStatObj = new EPMPDMStatusImpl(this, obj, WorkspacePDMState.POPULATED);
            }
            obj2pdmstatus.put(obj, pdmStatObj);
        }
        return pdmStatObj;
    }

    /**
     * A working copy counts as checked out without any lookup. For populated objects and private
     * working copies the answer is whether initBranchLocker stored checkout info for the object's
     * version. A private working copy is looked up through its original. NEW and any other state
     * give false.
     */
    boolean isCheckedOut(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (state == WorkspacePDMState.WORKING_COPY) {
            return true;
        }
        if (state == WorkspacePDMState.POPULATED ||
            state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            initBranchLocker();
            if (state == WorkspacePDMState.PRIVATE_WORKING_COPY)
                obj = getOriginalForPrivateWorkingCopy(obj);
            Object coinfo = obj2coInfo.get(obj);
            if (coinfo != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * For a working copy the owner of the copy itself is returned. Otherwise coinfo[0] is used:
     * the locker of an object found checked out directly, or the principal read by the query in
     * initBranchLocker.
     */
    WTPrincipalReference getCheckedOutBy(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (state == WorkspacePDMState.WORKING_COPY) {
            return obj.getOwnership().getOwner();
        }
        if (state == WorkspacePDMState.POPULATED ||
            state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            initBranchLocker();
            if (state == WorkspacePDMState.PRIVATE_WORKING_COPY)
                obj = getOriginalForPrivateWorkingCopy(obj);
            Object coinfo[] = (Object[]) obj2coInfo.get(obj);
            if (coinfo != null) {
                return (WTPrincipalReference) coinfo[0];
            }
        }
        return null;
    }

    /**
     * A working copy reports its own folder. For other objects coinfo[2] is filled only when the
     * configuration is null or requests the checkout folder or location, because only then does
     * initBranchLocker query the working copy's parent folder and cabinet.
     */
    ObjectReference getCheckedOutToFolder(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (state == WorkspacePDMState.WORKING_COPY) {
            return getFolder(obj);
        }
        if (state == WorkspacePDMState.POPULATED ||
            state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            initBranchLocker();
            if (state == WorkspacePDMState.PRIVATE_WORKING_COPY)
                obj = getOriginalForPrivateWorkingCopy(obj);
            Object coinfo[] = (Object[]) obj2coInfo.get(obj);
            if (coinfo != null) {
                return (ObjectReference) coinfo[2];
            }
        }
        return null;
    }

    /**
     * Turns the checkout folder into its path through the map built by initCheckedOutLocation. An
     * unreadable path is stored as a NotAuthorizedException and thrown here, so callers get an
     * exception instead of a partial path. With no checkout folder, or no entry for it, the result
     * is null.
     */
    String getCheckedOutToLocation(Workable obj, WorkspacePDMState state)
            throws WTException {
        Object loc = null;
        ObjectReference folderRef = getCheckedOutToFolder(obj, state);
        if (folderRef != null) {
            initCheckedOutLocation();
            loc = folder2location.get(folderRef);
            if (loc instanceof NotAuthorizedException)
                throw (NotAuthorizedException) loc;
            else
                return (String) loc;
        }
        return null;
    }

    /**
     * Once a checkout is known, returns the revision of the object itself, or of its original for
     * a private working copy, as formatted by getRevisionId. Objects that are not Versioned give
     * null.
     */
    String getCheckedoutRevisionId(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (obj instanceof Versioned) {
            if (state == WorkspacePDMState.WORKING_COPY) {
                return getRevisionId((Versioned) obj);
            }
            if (state == WorkspacePDMState.POPULATED ||
                state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
                initBranchLocker();
                if (state == WorkspacePDMState.PRIVATE_WORKING_COPY)
                    obj = getOriginalForPrivateWorkingCopy(obj);
                Object coinfo = obj2coInfo.get(obj);
                if (coinfo != null) {
                    return getRevisionId((Versioned) obj);
                }
            }
        }
        return null;
    }

    /**
     * A working copy reports its own iteration id. Otherwise coinfo[1] is used: the iteration id
     * of the object itself when it was found checked out directly, or of the row the branch query
     * matched.
     */
    String getCheckedoutIterationId(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (state == WorkspacePDMState.WORKING_COPY) {
            return VersionControlHelper.getIterationIdentifier(obj).getValue();
        }
        if (state == WorkspacePDMState.POPULATED ||
            state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            initBranchLocker();
            if (state == WorkspacePDMState.PRIVATE_WORKING_COPY)
                obj = getOriginalForPrivateWorkingCopy(obj);
            Object coinfo[] = (Object[]) obj2coInfo.get(obj);
            if (coinfo != null) {
                return (String) coinfo[1];
            }
        }
        return null;
    }

    /**
     * Where the object will be checked in, or where it lives now. For NEW, the target folder in
     * the initial check-in data wins when its key is set. Failing that, a workspace cache asks
     * InitialCheckinDataManager for the default folder. Copies report their original's folder, and
     * populated objects their own.
     */
    ObjectReference getTargetFolder(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (state == WorkspacePDMState.NEW) {
            ObjectReference targetFolderRef = null;
            EPMInitialCheckinData data = (EPMInitialCheckinData) newObjs2ICData.getPersistable(obj);
            if (data.getTargetFolderReference().getKey() != null) {
                return data.getTargetFolderReference();
            } else
            if (workspace != null) {
                targetFolderRef = InitialCheckinDataManager.getDefaultFolderRef(workspace, containerRef, obj);
                if (targetFolderRef == null) {
                    // An empty reference stands for "no folder" and becomes null at the key test
                    // just below, as does a check-in target without a key in a cache with no
                    // workspace.
                    targetFolderRef = ObjectReference.newObjectReference();
                }
            }
            if (targetFolderRef != null && targetFolderRef.getKey() != null) {
                return targetFolderRef;
            } else {
                return null;
            }
        }
        // Working copies report the folder of the iteration they were derived from, with null when
        // that original was not found.
        if (state == WorkspacePDMState.WORKING_COPY) {
            initOriginals();
            Workable original = (Workable) working2original.getPersistable(obj);
            return original != null ? getFolder(original) : null;
        }
        if (state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            Workable original = getOriginalForPrivateWorkingCopy(obj);
            return original != null ? getFolder(original) : null;
        }
        if (state == WorkspacePDMState.POPULATED) {
            return getFolder(obj);
        } else {
            return null;
        }
    }

    /**
     * NEW objects are always treated as latest. Copies answer for their originals and give false
     * when no original was found. Populated objects answer for themselves.
     */
    boolean isLatestIteration(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (state == WorkspacePDMState.NEW) {
            return true;
        }
        if (state == WorkspacePDMState.WORKING_COPY) {
            initOriginals();
            Workable original = (Workable) working2original.getPersistable(obj);
            return original != null ? original.isLatestIteration() : false;
        }
        if (state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            Workable original = getOriginalForPrivateWorkingCopy(obj);
            return original != null ? original.isLatestIteration() : false;
        }
        if (state == WorkspacePDMState.POPULATED) {
            return obj.isLatestIteration();
        } else {
            return false;
        }
    }

    /**
     * Reads the MODIFY access computed in bulk by initModifyAccess. A private working copy uses
     * its original, which is why that step adds the originals to the set it checks. A missing
     * entry logs a warning and gives false.
     */
    boolean isModifiable(Workable obj, WorkspacePDMState state)
            throws WTException {
        initModifyAccess();
        Boolean canModify = null;
        if (state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            Workable original = getOriginalForPrivateWorkingCopy(obj);
            if (original != null)
                canModify = (Boolean) obj2modifyAccess.get(original);
        } else {
            canModify = (Boolean) obj2modifyAccess.get(obj);
        }
        if (canModify == null)
            logger.warn("isModifiable returned null for " + obj);
        return canModify != null ? canModify.booleanValue() : false;
    }

    /**
     * Asks the access manager for MODIFY_IDENTITY on every call; nothing is cached for this
     * attribute, and the state is not used.
     */
    boolean isReidentifiable(Workable obj, WorkspacePDMState state)
            throws WTException {
        return AccessControlHelper.manager.hasAccess(obj, AccessPermission.MODIFY_IDENTITY);
    }

    /**
     * True when the object is the iteration that initLatestData recorded for its master. That is
     * the latest under LatestConfigSpec, or under the sandbox config spec in a project. For a
     * private working copy the original's identifier is compared. NEW is always true, and working
     * copies are false.
     */
    boolean isLatestOnLatest(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (state == WorkspacePDMState.NEW)
            return true;
        if (state == WorkspacePDMState.POPULATED ||
            state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            initLatestData();
            ObjectIdentifier latestOid = getLatestIteration(obj.getMasterReference());
            Workable original = state != WorkspacePDMState.PRIVATE_WORKING_COPY ? obj : getOriginalForPrivateWorkingCopy(obj);
            return PersistenceHelper.getObjectIdentifier(original).equals(latestOid);
        } else {
            return false;
        }
    }

    /**
     * NEW objects report their own modifier. Populated objects and the originals of private
     * working copies report the modifier of their master's latest iteration, stored at position 1
     * of its master2LatestData entry.
     */
    WTPrincipalReference getLatestModifiedBy(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (state == WorkspacePDMState.NEW)
            return obj.getModifier();
        if (state == WorkspacePDMState.POPULATED ||
            state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            initLatestData();
            Workable original = state != WorkspacePDMState.PRIVATE_WORKING_COPY ? obj : getOriginalForPrivateWorkingCopy(obj);
            return getLatestIterationModifier(original.getMasterReference());
        } else {
            return null;
        }
    }

    /**
     * Returns the reference to the original without inflating it through the map. Other states
     * give null.
     */
    ObjectReference getOriginalIteration(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (state == WorkspacePDMState.WORKING_COPY) {
            initOriginals();
            return (ObjectReference) working2original.getReference(obj);
        }
        if (state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            initOriginals();
            return (ObjectReference) privateWorking2original.getReference(obj);
        } else {
            return null;
        }
    }

    /**
     * Gives null when obj is not a key of the private-copy map, that is, when it is not a private
     * working copy or no derived-from iteration was found.
     */
    Workable getOriginalForPrivateWorkingCopy(Workable obj)
            throws WTException {
        initOriginals();
        return (Workable) privateWorking2original.getPersistable(obj);
    }

    /**
     * Without a workspace nothing is featured. Objects created or checked out in the workspace
     * always count as featured, while populated ones count only if the workspace manager listed
     * them in initFeaturedItems.
     */
    boolean isFeatured(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (workspace == null) {
            return false;
        }
        if (state == WorkspacePDMState.NEW ||
            state == WorkspacePDMState.WORKING_COPY ||
            state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            return true;
        }
        if (state == WorkspacePDMState.POPULATED) {
            initFeaturedItems();
            return featuredObjs.contains(obj);
        } else {
            return false;
        }
    }

    /**
     * Only project containers get a sandbox state, and for any other container the result is null.
     * NEW objects are ORIGINAL, and copies are judged by their originals. Since containerRef is
     * not null past the first check, initSandboxState has also run initOriginals, so the original
     * maps are ready.
     */
    SandboxState getSandboxState(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (containerRef == null) {
            throw new WTException("Container is null. Sandbox state cannot be determined.");
        }
        if (!isPJLContainer) {
            return null;
        }
        if (state == WorkspacePDMState.NEW) {
            return SandboxState.ORIGINAL;
        }
        if (state == WorkspacePDMState.WORKING_COPY) {
            initSandboxState();
            Workable original = (Workable) working2original.getPersistable(obj);
            return getSandboxState_Internal(original);
        }
        if (state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            initSandboxState();
            Workable original = (Workable) privateWorking2original.getPersistable(obj);
            return getSandboxState_Internal(original);
        }
        if (state == WorkspacePDMState.POPULATED) {
            initSandboxState();
            return getSandboxState_Internal(obj);
        } else {
            return null;
        }
    }

    /**
     * Counterpart of getSandboxState for non-project containers. It is true when the object, or
     * for a copy its original, is among the objects that initSandboxState found shared. In a
     * project, and for NEW, it is false.
     */
    boolean isSharedToSandbox(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (containerRef == null) {
            throw new WTException("Container is null. Sandbox state cannot be determined.");
        }
        if (isPJLContainer) {
            return false;
        }
        if (state == WorkspacePDMState.NEW) {
            return false;
        }
        if (state == WorkspacePDMState.WORKING_COPY) {
            initSandboxState();
            Workable original = (Workable) working2original.getPersistable(obj);
            return sharedPDMObjs.contains(original);
        }
        if (state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            initSandboxState();
            Workable original = (Workable) privateWorking2original.getPersistable(obj);
            return sharedPDMObjs.contains(original);
        }
        if (state == WorkspacePDMState.POPULATED) {
            initSandboxState();
            return sharedPDMObjs.contains(obj);
        } else {
            return false;
        }
    }

    /**
     * In a project only populated objects are checked. The check is made per object through
     * SandboxHelper, with no cached data. Outside a project, working copies and private working
     * copies are checked through their originals.
     */
    boolean isCheckedOutToSandbox(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (containerRef == null) {
            throw new WTException("Container is null. Sandbox state cannot be determined.");
        }
        if (isPJLContainer && state != WorkspacePDMState.POPULATED) {
            return false;
        }
        if (state == WorkspacePDMState.NEW) {
            return false;
        }
        if (state == WorkspacePDMState.WORKING_COPY) {
            initOriginals();
            Workable original = (Workable) working2original.getPersistable(obj);
            return SandboxHelper.isCheckedOutToSandbox(original);
        }
        if (state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            Workable original = getOriginalForPrivateWorkingCopy(obj);
            return SandboxHelper.isCheckedOutToSandbox(original);
        }
        if (state == WorkspacePDMState.POPULATED) {
            return SandboxHelper.isCheckedOutToSandbox(obj);
        } else {
            return false;
        }
    }

    /**
     * Returns the newer iteration the object should be refreshed to, or null when it is already
     * current. When initWorkspaceOOD chose latest data for the object's kind, the object's
     * identifier is compared with the latest one for its master. Otherwise the workspace manager's
     * refresh-candidate map is read.
     */
    ObjectReference getRefreshCandidate(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (workspace == null) {
            return null;
        }
        if (state != WorkspacePDMState.POPULATED &&
            state != WorkspacePDMState.PRIVATE_WORKING_COPY) {
            return null;
        }
        initWorkspaceOOD();
        // Equivalent to: parts follow useLatestForPart, all other objects follow useLatestForDoc.
        // For example, with useLatestForDoc true and useLatestForPart false, an EPMDocument takes
        // this branch while a WTPart falls through to the map.
        if (useLatestForDoc && useLatestForPart ||
            !(obj instanceof WTPart) && useLatestForDoc ||
            obj instanceof WTPart && useLatestForPart) {
            Workable original = state != WorkspacePDMState.PRIVATE_WORKING_COPY ? obj : getOriginalForPrivateWorkingCopy(obj);
            ObjectIdentifier latestIteration = getLatestIteration(original.getMasterReference());
            if (PersistenceHelper.getObjectIdentifier(original).equals(latestIteration)) {
                return null;
            } else {
                return ObjectReference.newObjectReference(latestIteration);
            }
        }
        // A private working copy whose candidate is its own original needs no refresh, so it is
        // reported as null.
        ObjectReference refRef = (ObjectReference) obj2refreshCandidate.getReference(obj);
        if (state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            Workable original = getOriginalForPrivateWorkingCopy(obj);
            if (ObjectReference.newObjectReference(original).equals(refRef)) {
                return null;
            }
        }
        return refRef;
    }

    /**
     * Reports who modified the iteration that getRefreshCandidate would return, with null when no
     * refresh is needed, when there is no workspace, or for any state other than populated or
     * private working copy.
     */
    WTPrincipalReference getRefreshModifiedBy(Workable obj, WorkspacePDMState state)
            throws WTException {
        if (workspace == null) {
            return null;
        }
        if (state == WorkspacePDMState.POPULATED ||
            state == WorkspacePDMState.PRIVATE_WORKING_COPY) {
            initWorkspaceOOD();
            Workable refObj;
            // Each object type uses latest data when its flag is set, as in getRefreshCandidate;
            // otherwise it goes through the refresh-candidate map.
            if (useLatestForDoc && useLatestForPart ||
                !(obj instanceof WTPart) && useLatestForDoc ||
                obj instanceof WTPart && useLatestForPart) {
                Workable original = state != WorkspacePDMState.PRIVATE_WORKING_COPY ? obj : getOriginalForPrivateWorkingCopy(obj);
                ObjectIdentifier latestIteration = getLatestIteration(original.getMasterReference());
                if (PersistenceHelper.getObjectIdentifier(original).equals(latestIteration)) {
                    return null;
                } else {
                    return getLatestIterationModifier(original.getMasterReference());
                }
            }
            refObj = (Workable) obj2refreshCandidate.getPersistable(obj);
            if (state == WorkspacePDMState.PRIVATE_WORKING_COPY &&
                PersistenceHelper.isEquivalent(refObj, getOriginalForPrivateWorkingCopy(obj))) {
                return null;
            }
            if (refObj != null)
                return refObj.getModifier();
        }
        return null;
    }

    /**
     * Classifies all objects once. It turns access enforcement off for the duration and restores
     * the previous value in finally, even when a step throws. A latest iteration with no
     * predecessor is only a likely new object. It counts as NEW once initial check-in data is
     * found for it, and confirmed ones are taken out of nonWorkingCopies.
     */
    private void init()
            throws WTException {
        // workingCopies being set marks that init has run; every other init method reads the sets
        // built here.
        if (workingCopies != null)
            return;
        boolean enforceAccess = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            long start = System.currentTimeMillis();
            if (logger.isDebugEnabled())
                logger.debug("Total objects = " + objects.size());
            WTCollection likeLyNewObjects = new WTArrayList(objects.size());
            workingCopies = new WTHashSet();
            nonWorkingCopies = new WTHashSet();
            privateWorkingCopies = new WTHashSet();
            for (Iterator iterator = objects.persistableIterator(); iterator.hasNext();) {
                Workable obj = (Workable) iterator.next();
                // A private working copy is kept out of workingCopies here. It lands in
                // nonWorkingCopies through the branches below and is also added to
                // privateWorkingCopies after them.
                if (WorkInProgressHelper.isWorkingCopy(obj) && !WorkInProgressHelper.isPrivateWorkingCopy(obj))
                    workingCopies.add(obj);
                else
                if (VersionControlHelper.isLatestIteration(obj)) {
                    nonWorkingCopies.add(obj);
                    // A latest iteration with no predecessor iteration is only a candidate for NEW
                    // until initial check-in data confirms it.
                    if (!VersionControlHelper.hasPredecessor(obj))
                        likeLyNewObjects.add(obj);
                } else {
                    nonWorkingCopies.add(obj);
                }
                if (WorkInProgressHelper.isPrivateWorkingCopy(obj))
                    privateWorkingCopies.add(obj);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Working Copies = " + workingCopies.size());
                logger.debug("Non Working Copies = " + nonWorkingCopies.size());
                logger.debug("Likely new objects = " + likeLyNewObjects.size());
                logger.debug("Private Working Copies = " + privateWorkingCopies.size());
            }
            if (!likeLyNewObjects.isEmpty()) {
                // getInitialCheckinData always returns a map, empty when no data is found, and
                // only objects with data become keys.
                newObjs2ICData = getInitialCheckinData(likeLyNewObjects);
                if (logger.isDebugEnabled()) {
                    logger.debug("Actual new objects = " + newObjs2ICData.size());
                }
                if (newObjs2ICData != null && !newObjs2ICData.isEmpty()) {
                    // Confirmed new objects are removed so that the bulk steps iterating
                    // nonWorkingCopies (branch locker, featured items, sandbox state, latest data,
                    // locations) leave them out.
                    for (Iterator entryIter = newObjs2ICData.entrySet().iterator(); entryIter.hasNext();)
                        nonWorkingCopies.remove(((wt.fc.collections.WTValuedMap.WTValuedEntry) entryIter.next()).getKeyAsQueryKey());

                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Non Working Copies after removing new objects = " + nonWorkingCopies.size());
                }
            }
            // An empty map when there were no candidates, so getPDMStatus can call get without a
            // null check.
            if (newObjs2ICData == null)
                newObjs2ICData = CollectionsHelper.EMPTY_VALUED_MAP;
            if (logger.isDebugEnabled())
                logger.debug("Time spent in init = " + (System.currentTimeMillis() - start) + " ms");
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(enforceAccess);
        }
    }

    /**
     * Fills both original maps from VersionControlHelper.getDerivedFroms and inflates the values,
     * so folder, latest flag and master can be read from the originals. Each map is built only
     * while it is null and set to an empty map when there are no copies, so once both are set the
     * guard returns at once. init must have run first.
     */
    private void initOriginals()
            throws WTException {
        if (working2original != null && privateWorking2original != null) {
            return;
        }
        boolean enforceAccess = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            long start = System.currentTimeMillis();
            if (working2original == null) {
                if (!workingCopies.isEmpty()) {
                    working2original = VersionControlHelper.getDerivedFroms(workingCopies, false);
                    working2original.wtValues().inflate();
                }
                if (working2original == null) {
                    working2original = CollectionsHelper.EMPTY_VALUED_MAP;
                }
                if (logger.isDebugEnabled())
                    logger.debug("Working to Original Copies map size = " + working2original.size());
            }
            if (privateWorking2original == null) {
                if (!privateWorkingCopies.isEmpty()) {
                    privateWorking2original = VersionControlHelper.getDerivedFroms(privateWorkingCopies, false);
                    privateWorking2original.wtValues().inflate();
                }
                if (privateWorking2original == null) {
                    privateWorking2original = CollectionsHelper.EMPTY_VALUED_MAP;
                }
                if (logger.isDebugEnabled())
                    logger.debug("Private Working to Original Copies map size = " + privateWorking2original.size());
            }

            if (logger.isDebugEnabled())
                logger.debug("Time taken in initOriginals = " + (System.currentTimeMillis() - start) + " ms");
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(enforceAccess);
        }
    }

    /**
     * Builds obj2coInfo for nonWorkingCopies. A checked-out object is answered from itself when no
     * folder is needed. Otherwise it goes into otherObjs together with non-latest or locked
     * objects that are not checked out to a sandbox and the originals of private working copies.
     * otherObjs is resolved by a single union query with access enforcement and authorization off.
     */
    private void initBranchLocker()
            throws WTException {
        if (obj2coInfo != null) {
            return;
        }
        boolean enforceAccess = SessionServerHelper.manager.setAccessEnforced(false);
        long start;
        try {
            start = System.currentTimeMillis();
            // A null configuration means every attribute is wanted. The folder is needed only for
            // the checkout folder and checkout location attributes.
            boolean needsContainer = configuration == null || configuration.isAttributeRequested(EPMPDMStatusAttribute.CHECKEDOUT_TO_FOLDER) || configuration.isAttributeRequested(EPMPDMStatusAttribute.CHECKEDOUT_TO_LOCATION);
            if (logger.isDebugEnabled())
                logger.debug("folderNeeded = " + needsContainer);
            ReferenceFactory rf = new ReferenceFactory();
            // The map is sized for about half of the non-working copies. The second argument (VERSION_FOREIGN_KEY)
            // is passed straight to the WTKeyedHashMap constructor as shown.
            obj2coInfo = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(nonWorkingCopies.size() / 2), CollectionsHelper.VERSION_FOREIGN_KEY);
            WTCollection otherObjs = new WTArrayList(nonWorkingCopies.size());
            for (Iterator iterator = nonWorkingCopies.persistableIterator(); iterator.hasNext(); ) {
                Workable obj = (Workable) iterator.next();
                if (WorkInProgressHelper.isCheckedOut(obj)) {
                    if (!needsContainer) {
                        // Direct entry built from the object itself: {locker, its own iteration
                        // id, no folder}.
                        Object[] coinfo = new Object[3];
                        coinfo[0] = obj.getLocker();
                        coinfo[1] = VersionControlHelper.getIterationIdentifier(obj).getValue();
                        coinfo[2] = null;
                        obj2coInfo.put(obj, coinfo);
                    } else {
                        otherObjs.add(obj);
                    }
                } else if (!SandboxHelper.isCheckedOutToSandbox(obj) && (!VersionControlHelper.isLatestIteration(obj) || LockHelper.isLocked(obj))) {
                    otherObjs.add(obj);
                }
                // The original is added, at most once, because the getters look up a private
                // working copy's checkout info through getOriginalForPrivateWorkingCopy.
                if (WorkInProgressHelper.isPrivateWorkingCopy(obj)) {
                    Workable wc = getOriginalForPrivateWorkingCopy(obj);
                    if (!otherObjs.contains(wc))
                        otherObjs.add(wc);
                }
            }
            if (!otherObjs.isEmpty()) {
                ArrayList classes = new ArrayList();
                StringBuffer hql = new StringBuffer();
                int classNum = 0;
                boolean firstTime = true;
                // One select per exact class, joined with union all. The first column is the
                // class's index in classes, so each row can be traced back to its class. For
                // classes [EPMDocument, WTPart] the text reads "select 0, ... union all select 1,
                // ..." with parameters brids0 and brids1.
                for (Iterator classIter = otherObjs.classIterator(); classIter.hasNext(); ) {
                    Class clz = (Class) classIter.next();
                    if (!firstTime)
                        hql.append(" union all ");
                    // With a folder needed, ControlBranch finds the latest WORKING iteration whose
                    // branch's predecessor is a queried branch, and reads its owner, iteration id,
                    // parent folder and cabinet. Otherwise the CHECKED_OUT iteration on the
                    // queried branch itself is read, with its locker.
                    if (needsContainer) {
                        hql.append(" select " + classNum + ", cb.predecessorReference.key.id, d.ownership.owner.key.classname, d.ownership.owner.key.id, d.iterationInfo.identifier.iterationId ");
                        hql.append(" , d.folderingInfo.parentFolder.key.classname, d.folderingInfo.parentFolder.key.id, d.folderingInfo.cabinet.key.classname, d.folderingInfo.cabinet.key.id ");
                        hql.append(" from " + clz.getName() + " no descendants d, wt.vc.ControlBranch cb ");
                        hql.append(" where cb.predecessorReference.key.id in (:brids" + classNum + ") ");
                        hql.append(" and   d.iterationInfo.branchId = cb.id ");
                        hql.append(" and   d.iterationInfo.latest = 1 ");
                        hql.append(" and   d.checkoutInfo.state = '" + WorkInProgressState.WORKING.toString() + "' ");
                    } else {
                        hql.append(" select " + classNum + ", d.iterationInfo.branchId, d.lock.locker.key.classname, d.lock.locker.key.id, d.iterationInfo.identifier.iterationId ");
                        hql.append(" from " + clz.getName() + " no descendants d ");
                        hql.append(" where d.iterationInfo.branchId in (:brids" + classNum + ") ");
                        hql.append(" and   d.checkoutInfo.state = '" + WorkInProgressState.CHECKED_OUT.toString() + "' ");
                    }
                    classes.add(clz);
                    classNum++;
                    firstTime = false;
                }

                Query query = new Query(hql.toString());
                classNum = 0;
                // Parameters are bound in the same order as the selects. subCollection(clz, false)
                // takes only exact members of the class, matching "no descendants" in the query
                // text.
                for (Iterator classIter = classes.listIterator(); classIter.hasNext(); ) {
                    Class clz = (Class) classIter.next();
                    WTCollection objs = otherObjs.subCollection(clz, false);
                    long brids[] = new long[objs.size()];
                    int bridIndex = 0;
                    for (Iterator objIter = objs.persistableIterator(); objIter.hasNext(); ) {
                        Workable obj = (Workable) objIter.next();
                        brids[bridIndex++] = obj.getBranchIdentifier();
                    }

                    query.setParam("brids" + classNum, new Object[]{brids});
                    classNum++;
                }

                // Authorization is turned off for the query as well, in line with the access
                // enforcement disabled for this method.
                query.setUseAuthorization(false);
                QueryResult qr = query.execute();
                Object row[];
                Object coinfo[];
                // The put sits in the loop's update clause, so it runs after each body has filled
                // coinfo. The key is rebuilt from the class index in row[0] and the branch id in
                // row[1], which for the ControlBranch query is the queried (original) branch.
                for (; qr.hasMoreElements(); obj2coInfo.put(VersionForeignKey.newVersionForeignKey((Class) classes.get(((Number) row[0]).intValue()), ((Number) row[1]).longValue()), coinfo)) {
                    row = (Object[]) qr.nextElement();
                    coinfo = new Object[3];
                    long ownerId = ((Number) row[3]).longValue();
                    coinfo[0] = WTPrincipalReference.newWTPrincipalReference(ObjectIdentifier.newObjectIdentifier(Class.forName((String) row[2]), ownerId));
                    coinfo[1] = row[4];
                    // Only the folder query returns more than five columns. The parent folder is
                    // used when its id is non-zero. When row[6] is null or 0, the cabinet's class
                    // name and id from row[7] and row[8] form the reference string "classname:id"
                    // instead.
                    if (row.length > 5) {
                        String cabinetClassName = (String) row[5];
                        long cabinetOid = row[6] != null ? ((Number) row[6]).longValue() : 0L;
                        if (cabinetOid == 0L) {
                            cabinetClassName = (String) row[7];
                            cabinetOid = ((Number) row[8]).longValue();
                        }
                        coinfo[2] = rf.getReference(cabinetClassName + ":" + cabinetOid);
                    }
                }

            }
            if (logger.isDebugEnabled())
                logger.debug("Time taken in initBranchLocker = " + (System.currentTimeMillis() - start) + " ms");

        } catch (ClassNotFoundException e) {
            throw new WTException(e);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforceAccess);
        }
    }

    /**
     * Computes MODIFY access for every cached object plus the originals of private working copies
     * in one call. Unlike the other steps it leaves access enforcement as it is. It relies on init
     * having run, which getPDMStatus and process ensure before calling it, and a null result
     * becomes an empty map.
     */
    private void initModifyAccess()
            throws WTException {
        if (obj2modifyAccess != null) {
            return;
        }
        long start = System.currentTimeMillis();
        initOriginals();
        WTCollection coll = new WTArrayList(objects.size());
        coll.addAll(objects);
        if (privateWorking2original != null && !privateWorking2original.isEmpty()) {
            coll.addAll(privateWorking2original.wtValues());
        }
        obj2modifyAccess = AccessControlHelper.manager.getAccess(coll, AccessPermission.MODIFY);
        if (obj2modifyAccess == null) {
            obj2modifyAccess = CollectionsHelper.EMPTY_KEYED_MAP;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Time taken in initModifyAccess = " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Asks the workspace manager which nonWorkingCopies are featured. A result of another
     * collection type is copied into a WTHashSet for the contains checks in isFeatured. With no
     * workspace, or nothing to ask about, the set is empty.
     */
    private void initFeaturedItems()
            throws WTException {
        if (featuredObjs != null) {
            return;
        }
        long start = System.currentTimeMillis();
        if (workspace != null && !nonWorkingCopies.isEmpty()) {
            featuredObjs = EPMWorkspaceHelper.manager.getFeaturedItems(workspace, nonWorkingCopies);
            if (featuredObjs != null && !(featuredObjs instanceof WTHashSet)) {
                featuredObjs = new WTHashSet(featuredObjs);
            }
        } else {
            featuredObjs = CollectionsHelper.EMPTY_SET;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Time taken in initFeaturedItems = " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Gathers nonWorkingCopies plus the originals of both kinds of copies, since the sandbox
     * getters answer for copies through their originals. Outside a project it asks for shared
     * objects with a null container. In a project it asks for objects shared to this container and
     * then for their sync status. Empty defaults at the end make the guard hold on later calls.
     */
    private void initSandboxState()
            throws WTException {
        if (sharedPDMObjs != null || sharedPJLObjs != null) {
            return;
        }
        long start = System.currentTimeMillis();
        if (containerRef != null) {
            initOriginals();
            // Capacity is the sum of the three sources, for example 10 populated objects plus 2
            // and 1 originals gives 13.
            int size = nonWorkingCopies.size() + (working2original != null ? working2original.size() : 0) + (privateWorking2original != null ? privateWorking2original.size() : 0);
            WTCollection coll = new WTArrayList(size);
            coll.addAll(nonWorkingCopies);
            if (working2original != null && !working2original.isEmpty()) {
                coll.addAll(working2original.wtValues());
            }
            if (privateWorking2original != null && !privateWorking2original.isEmpty()) {
                coll.addAll(privateWorking2original.wtValues());
            }
            if (!isPJLContainer) {
                if (!coll.isEmpty()) {
                    sharedPDMObjs = DataSharingHelper.service.getSharedObjects(coll, null);
                    if (sharedPDMObjs != null && !(sharedPDMObjs instanceof WTHashSet)) {
                        sharedPDMObjs = new WTHashSet(sharedPDMObjs);
                    }
                }
            } else if (!coll.isEmpty()) {
                sharedPJLObjs = DataSharingHelper.service.getSharedObjects(coll, containerRef);
                if (sharedPJLObjs != null && !(sharedPJLObjs instanceof WTHashSet)) {
                    sharedPJLObjs = new WTHashSet(sharedPJLObjs);
                }
                if (sharedPJLObjs != null && !sharedPJLObjs.isEmpty()) {
                    oodShares = DataSharingHelper.service.outOfSyncShares(sharedPJLObjs, containerRef.getReferencedContainerReadOnly(), false);
                }
            }
        }
        if (sharedPDMObjs == null) {
            sharedPDMObjs = CollectionsHelper.EMPTY_SET;
        }
        if (sharedPJLObjs == null) {
            sharedPJLObjs = CollectionsHelper.EMPTY_SET;
        }
        if (oodShares == null) {
            oodShares = CollectionsHelper.EMPTY_KEYED_MAP;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Time taken in initSandboxState = " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Finds the latest iteration and its modifier for every master in nonWorkingCopies. It uses
     * the sandbox config spec in a project and LatestConfigSpec elsewhere. Rows come back as
     * Object[4] laid out as in selectAttrOfLatest and are stored per master as {ObjectIdentifier,
     * WTPrincipalReference}.
     */
    private void initLatestData()
            throws WTException {
        if (master2LatestData != null) {
            return;
        }
        long start = System.currentTimeMillis();
        if (!nonWorkingCopies.isEmpty()) {
            ConfigSpec confSpec;
            if (containerRef != null && isPJLContainer) {
                try {
                    confSpec = SandboxConfigSpec.newSandboxConfigSpec(containerRef, true, false, null);
                }
                catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            } else {
                confSpec = new LatestConfigSpec();
            }
            WTKeyedMap ivAttribs = applyConfigSpec(nonWorkingCopies, confSpec, selectAttrOfLatest, containerRef != null && isPJLContainer);
            master2LatestData = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(ivAttribs.size()));
            for (Iterator iter = ivAttribs.entrySet().iterator(); iter.hasNext(); ) {
                WTKeyedMap.WTEntry wte = (WTKeyedMap.WTEntry) iter.next();
                Object ivCols[] = (Object[]) wte.getValue();
                Object val[] = new Object[2];
                try {
                    // Positions 0 and 1 give the iteration's class and id; positions 2 and 3 give
                    // its modifier's class and id.
                    long oid = ((Number) ivCols[1]).longValue();
                    val[0] = ObjectIdentifier.newObjectIdentifier(Class.forName((String) ivCols[0]), oid);
                    oid = ((Number) ivCols[3]).longValue();
                    val[1] = WTPrincipalReference.newWTPrincipalReference(ObjectIdentifier.newObjectIdentifier(Class.forName((String) ivCols[2]), oid));
                }
                catch (ClassNotFoundException e) {
                    throw new WTException(e);
                }
                // Stored under the master reference, matching the getMasterReference lookups in
                // getLatestIteration and getLatestIterationModifier.
                master2LatestData.put(wte.getKeyAsReference(), val);
            }

        }
        if (master2LatestData == null) {
            master2LatestData = CollectionsHelper.EMPTY_KEYED_MAP;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Time taken in initLatestData = " + (System.currentTimeMillis() - start) + " ms");
            logger.debug("Latest objects returned = " + master2LatestData.size());
        }
    }

    /**
     * Chooses where refresh candidates come from. In a project both kinds use latest data.
     * Otherwise, when the collection holds EPMDocuments, the workspace is not part-centric and its
     * active document config spec is LatestConfigSpec, documents use latest data and only WTParts
     * are sent to getRefreshCandidates. In every other case all objects are sent there.
     */
    private void initWorkspaceOOD()
            throws WTException {
        // useLatestForDoc or a non-null map marks this step done. The map is set to empty at the
        // end, so the guard also holds when no manager call was made.
        if (useLatestForDoc || obj2refreshCandidate != null) {
            return;
        }
        long start = System.currentTimeMillis();
        if (workspace != null) {
            if (isPJLContainer) {
                initLatestData();
                useLatestForDoc = true;
                useLatestForPart = true;
            } else
            if (objects.containsInstance(wt.epm.EPMDocument.class) &&
                !workspace.isPartCentricProcessing() &&
                workspace.getDocConfigSpec().getActive() instanceof LatestConfigSpec) {
                initLatestData();
                useLatestForDoc = true;
                if (objects.containsInstance(wt.part.WTPart.class)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Using EPMWorkspaceManager.getRefreshCandidates for WTParts");
                    }
                    obj2refreshCandidate = (WTValuedMap) EPMWorkspaceHelper.manager.getRefreshCandidates(workspace, objects.subCollection(wt.part.WTPart.class, true));
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Using EPMWorkspaceManager.getRefreshCandidates for all objects");
                }
                obj2refreshCandidate = (WTValuedMap) EPMWorkspaceHelper.manager.getRefreshCandidates(workspace, objects);
            }
        }
        if (obj2refreshCandidate == null) {
            obj2refreshCandidate = CollectionsHelper.EMPTY_VALUED_MAP;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Time taken in initWorkspaceOOD = " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Collects the folders of working copies and the checkout folders of every nonWorkingCopy.
     * getCheckedOutToFolder runs initBranchLocker for the latter. All paths are then resolved in
     * one getFolderLocation call, and with no folders the map is empty.
     */
    private void initCheckedOutLocation()
            throws WTException {
        if (folder2location != null) {
            return;
        }
        long start = System.currentTimeMillis();
        // A set, so a folder shared by many objects is resolved once.
        WTCollection locationRefs = new WTHashSet();
        if (!workingCopies.isEmpty()) {
            for (Iterator iterator = workingCopies.persistableIterator(); iterator.hasNext(); ) {
                ObjectReference folderRef = getFolder((Workable) iterator.next());
                if (folderRef != null)
                    locationRefs.add(folderRef);
            }

        }
        if (!nonWorkingCopies.isEmpty()) {
            for (Iterator iterator = nonWorkingCopies.persistableIterator(); iterator.hasNext(); ) {
                ObjectReference folderRef = getCheckedOutToFolder((Workable) iterator.next(), WorkspacePDMState.POPULATED);
                if (folderRef != null)
                    locationRefs.add(folderRef);
            }

        }
        if (!locationRefs.isEmpty()) {
            folder2location = getFolderLocation(locationRefs);
        }
        if (folder2location == null) {
            folder2location = CollectionsHelper.EMPTY_KEYED_MAP;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Time taken in initCheckedOutLocation = " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Returns the version id, with "-" and the one-off version id appended for a one-off. For
     * example, version "B" with one-off id "1" gives "B-1".
     */
    private static String getRevisionId(Versioned vc)
            throws WTException {
        String rid = VersionControlHelper.getVersionIdentifier(vc).getValue();
        if (((vc instanceof OneOffVersioned)) && VersionControlHelper.isAOneOff((OneOffVersioned) vc)) {
            rid = rid + "-" + VersionControlHelper.getOneOffVersionIdentifier((OneOffVersioned) vc).getValue();
        }
        return rid;
    }

    /**
     * Keys the check-in data by the new object's reference. connectAll ties those keys to the
     * matching objects in objs before the map is returned. Empty input or no data gives an empty
     * map, never null.
     */
    private static WTValuedMap getInitialCheckinData(WTCollection objs)
            throws WTException {
        if (objs == null || objs.isEmpty()) {
            return new WTValuedHashMap(1);
        }
        WTSet icdSet = InitialCheckinDataManager.getInitialCheckinData(objs);
        if (icdSet != null && !icdSet.isEmpty()) {
            WTValuedMap obj2icd = new WTValuedHashMap();
            for (Iterator iterator = icdSet.persistableIterator(); iterator.hasNext(); ) {
                EPMInitialCheckinData data = (EPMInitialCheckinData) iterator.next();
                obj2icd.put(data.getNewObjectReference(), data);
            }

            obj2icd.wtKeySet().connectAll(objs, false);
            return obj2icd;
        } else {
            return new WTValuedHashMap(1);
        }
    }

    /**
     * Dispatches on the result of getRelationalConfigSpec. A RelationalConfigSpec takes the
     * relational path, and any other non-null object is cast to ConfigSpec for the simple path.
     * Null is an error. Both paths return master identifier or master reference keys mapped to an
     * array of the requested attribute values.
     */
    private static WTKeyedMap applyConfigSpec(WTCollection collection, ConfigSpec confspec, String attributeNames[], boolean isSandbox)
            throws WTException {
        Object obj = confspec.getRelationalConfigSpec();
        if (obj == null)
            throw new WTException("Config Spec " + confspec + " return null for getRelationalConfigSpec(). Cannot handle this config spec.");
        if (obj instanceof RelationalConfigSpec) {
            RelationalConfigSpec relationalConfigSpec = (RelationalConfigSpec) obj;
            return applyRelationalConfigSpec(collection, confspec, relationalConfigSpec, attributeNames, isSandbox);
        } else {
            return applySimpleConfigSpec(collection, (ConfigSpec) obj, attributeNames, isSandbox);
        }
    }

    /**
     * For each exact class this selects the master class and id plus the requested attributes.
     * ConfigHelper.relationalizeQuerySpec adds the config spec's conditions. Working copies and,
     * outside a sandbox, one-offs are then filtered, and rows are limited to the masters of objs.
     * The query runs with enforcement off, so iterations the user cannot read are checked
     * afterwards.
     */
    private static WTKeyedMap applyRelationalConfigSpec(WTCollection collection, final ConfigSpec confSpec, RelationalConfigSpec relationalConfigSpec, String attributeNames[], final boolean isSandbox)
            throws WTException {
        if (logger.isInfoEnabled())
            logger.info("Using relational config spec for processing.");
        WTKeyedMap finalResult = new WTKeyedHashMap();
        boolean enforceAccess = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            for (Iterator iterator = collection.classIterator(); iterator.hasNext(); ) {
                Class clz = (Class) iterator.next();
                WTCollection objs = collection.subCollection(clz, false);
                long masterIds[] = EPMQueryHelper.extractMasterIds(objs);
                QuerySpec qs = new QuerySpec();
                int idx[] = {
                        qs.appendClassList(clz, false)
                };
                try {
                    qs.setDescendantQuery(false);
                }
                catch (WTPropertyVetoException e) {
                    logger.warn("Got exception from setDescendantQuery() " + e.getLocalizedMessage());
                    if (logger.isDebugEnabled())
                        logger.debug(e);
                }
                qs.appendSelect(new ClassAttribute(clz, "masterReference.key.classname"), idx, false);
                qs.appendSelect(new ClassAttribute(clz, "masterReference.key.id"), idx, false);
                for (int i = 0; i < attributeNames.length; i++)
                    qs.appendSelect(new ClassAttribute(clz, attributeNames[i]), idx, false);

                qs.setAdvancedQueryEnabled(true);
                QuerySpec qsNew = ConfigHelper.relationalizeQuerySpec(qs, 0, relationalConfigSpec, true);
                // An AND is appended only when the where clause already ends in a closed
                // condition, so the working-copy filter is joined to it.
                if (qsNew.getConditionCount() > 0 && qsNew.getWhere().endsWith(String.valueOf(')'))) {
                    qsNew.appendAnd();
                }
                qsNew.appendWhere(EPMWorkspaceHelper.getSearchConditionToFilterWorkingCopies(clz), new int[]{
                        0
                });
                if (!isSandbox) {
                    qsNew.appendAnd();
                    qsNew.appendWhere(new SearchCondition(clz, "oneOffVersionInfo.identifier.oneOffVersionId", true), new int[]{
                            0
                    });
                }
                qsNew.appendAnd();
                qsNew.appendWhere(EPMQueryHelper.buildExpression(clz, "masterReference.key.id", masterIds), new int[]{
                        0
                });
                QueryResult qr = PersistenceServerHelper.manager.query(qsNew);
                if (qr.size() == 0) {
                    // A class with no results falls back to the collection's own objects for its
                    // masters, and the other classes are still processed.
                    for (Iterator objIter = objs.persistableIterator(); objIter.hasNext(); )
                        populateMaster2AttribMap((Iterated) objIter.next(), finalResult, attributeNames.length);
                    continue;
                }
                // Keys are master identifiers from columns 0 and 1, and values are the requested
                // attributes from column 2 on. Columns 2 and 3, the first two requested
                // attributes, form another identifier, the latest iteration's own for
                // selectAttrOfLatest. It is collected for a READ check and mapped back to its
                // master.
                WTKeyedMap ivksAndModifier = new WTKeyedHashMap();
                WTSet modifierObjIdSet = new WTHashSet(qr.size());
                WTKeyedMap modifieridToIviridMap = new WTValuedHashMap();
                while (qr.hasMoreElements()) {
                    Object ivCols[] = (Object[]) qr.nextElement();
                    try {
                        Object ivAttribs[] = new Object[attributeNames.length];
                        for (int ico = 0; ico < attributeNames.length; ico++)
                            ivAttribs[ico] = ivCols[ico + 2];

                        long oid = ((Number) ivCols[1]).longValue();
                        ObjectIdentifier ivid = ObjectIdentifier.newObjectIdentifier(Class.forName((String) ivCols[0]), oid);
                        ivksAndModifier.put(ivid, ivAttribs);
                        oid = ((Number) ivCols[3]).longValue();
                        ObjectIdentifier objIdOfModifier = ObjectIdentifier.newObjectIdentifier(Class.forName((String) ivCols[2]), oid);
                        modifierObjIdSet.add(objIdOfModifier);
                        modifieridToIviridMap.put(objIdOfModifier, ivid);
                    }
                    catch (ClassNotFoundException e) {
                        throw new WTException(e);
                    }
                }
                // Enforcement goes back to the caller's setting before filtering. From here on,
                // including later classes in the loop, work runs under that setting, and finally
                // restores the same value.
                WTPrincipal currentPrincipal = SessionHelper.manager.getPrincipal();
                SessionServerHelper.manager.setAccessEnforced(enforceAccess);
                WTSet creationSet = AccessControlHelper.manager.filterObjects(currentPrincipal, modifierObjIdSet, new AccessPermissionSet(AccessPermission.READ));
                // When some iterations are not readable, their masters are dropped and resolved
                // again. The masters go to filteredIterationsOf with a config spec that wraps
                // confSpec and adds the same working-copy and one-off filters, so the user gets
                // the latest iteration they can see.
                if (modifierObjIdSet.size() != creationSet.size()) {
                    WTCollection queryObjectsForCurrentPrincipal = new WTHashSet(modifierObjIdSet);
                    if (creationSet.size() != 0)
                        queryObjectsForCurrentPrincipal.removeAll(creationSet);
                    if (logger.isInfoEnabled())
                        logger.info("Logged in user does not have access to " + queryObjectsForCurrentPrincipal.size() + " absolute latest iterations");
                    WTCollection iviToQuery = new WTArrayList(queryObjectsForCurrentPrincipal.size());
                    for (Iterator refIter = queryObjectsForCurrentPrincipal.referenceIterator(); refIter.hasNext(); ) {
                        WTReference ref = (WTReference) refIter.next();
                        ref = (WTReference) modifieridToIviridMap.get(ref);
                        iviToQuery.add(ref);
                        ivksAndModifier.remove(ref);
                    }

                    QueryResult iterResult = EPMHelper.toQueryResult(iviToQuery);
                    // Non-relational wrapper (getRelationalConfigSpec returns null) that delegates
                    // criteria and processing to confSpec. readExternal and writeExternal throw,
                    // so it cannot be serialized.
                    ConfigSpec simpleConfigSpec = new ConfigSpec() {
                        public Object getRelationalConfigSpec()
                                throws WTException {
                            return null;
                        }

                        public QuerySpec appendSearchCriteria(QuerySpec query)
                                throws WTException, QueryException {
                            QuerySpec newQuerySpec = confSpec.appendSearchCriteria(query);
                            if (query.getConditionCount() > 0 && query.getWhere().endsWith(String.valueOf(')')))
                                newQuerySpec.appendAnd();
                            newQuerySpec.appendWhere(EPMWorkspaceHelper.getSearchConditionToFilterWorkingCopies(newQuerySpec.getClassAt(0)), new int[]{
                                    0
                            });
                            if (!isSandbox) {
                                newQuerySpec.appendAnd();
                                newQuerySpec.appendWhere(new SearchCondition(newQuerySpec.getClassAt(0), "oneOffVersionInfo.identifier.oneOffVersionId", true), new int[]{
                                        0
                                });
                            }
                            return newQuerySpec;
                        }

                        public QueryResult process(QueryResult queryResult)
                                throws WTException {
                            return confSpec.process(queryResult);
                        }

                        public void readExternal(ObjectInput in)
                                throws IOException, ClassNotFoundException {
                            throw new UnsupportedOperationException();
                        }

                        public void writeExternal(ObjectOutput out)
                                throws IOException {
                            throw new UnsupportedOperationException();
                        }

                    };
                    iterResult = ConfigHelper.service.filteredIterationsOf(iterResult, simpleConfigSpec);
                    while (iterResult.hasMoreElements()) {
                        // Each iteration found replaces its master's entry through
                        // populateMaster2AttribMap, keyed by master reference.
                        populateMaster2AttribMap((Iterated) iterResult.nextElement(), ivksAndModifier, attributeNames.length);
                    }

                    // If fewer iterations came back than masters were resolved again, any master
                    // still missing falls back to the collection's own object.
                    if (iterResult.size() != queryObjectsForCurrentPrincipal.size()) {
                        for (Iterator objIter = objs.persistableIterator(); objIter.hasNext(); ) {
                            Iterated ivc = (Iterated) objIter.next();
                            if (!ivksAndModifier.containsKey(ivc.getMasterReference()))
                                populateMaster2AttribMap(ivc, ivksAndModifier, attributeNames.length);
                        }

                    }
                }
                // Masters for which the config spec returned nothing are filled from the
                // collection's own object, as in the simple path.
                if (ivksAndModifier.size() != masterIds.length) {
                    for (Iterator objIter = objs.persistableIterator(); objIter.hasNext(); ) {
                        Iterated ivc = (Iterated) objIter.next();
                        if (!ivksAndModifier.containsKey(ivc.getMasterReference()))
                            populateMaster2AttribMap(ivc, ivksAndModifier, attributeNames.length);
                    }
                }
                // Merges this class's entries into the overall result.
                if (ivksAndModifier.size() != 0)
                    finalResult.putAll(ivksAndModifier);
            }
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(enforceAccess);
        }
        return finalResult;
    }

    /**
     * Fills the row from the object itself: its own class and id, then its modifier's class and
     * id, keyed by master reference. This is the selectAttrOfLatest layout, so the fallback
     * reports the cached object as its master's latest iteration. attributeLen must be at least 4.
     */
    private static void populateMaster2AttribMap(Iterated ivc, WTKeyedMap ivksAndModifier, int attributeLen)
            throws WTException {
        Object[] ivAttribs = new Object[attributeLen];
        ObjectIdentifier objId = ivc.getPersistInfo().getObjectIdentifier();
        ivAttribs[0] = objId.getClassname();
        ivAttribs[1] = objId.getId();
        objId = ivc.getModifier().getKey();
        ivAttribs[2] = objId.getClassname();
        ivAttribs[3] = objId.getId();
        ivksAndModifier.put(ivc.getMasterReference(), ivAttribs);
    }

    /**
     * Same per-class query as the relational path. The difference is that
     * confspec.appendSearchCriteria adds the conditions, PersistenceHelper.manager.find runs the
     * query and no READ re-check follows. This method does not change access enforcement itself.
     */
    private static WTKeyedMap applySimpleConfigSpec(WTCollection collection, ConfigSpec confspec, String attributeNames[], boolean isSandbox)
            throws WTException {
        WTKeyedMap finalResult = new WTKeyedHashMap();
        if (logger.isInfoEnabled())
            logger.info("Using simple config spec for processing.");
        for (Iterator iterator = collection.classIterator(); iterator.hasNext(); ) {
            Class clz = (Class) iterator.next();
            WTCollection objs = collection.subCollection(clz, false);
            long masterIds[] = EPMQueryHelper.extractMasterIds(objs);
            QuerySpec querySpec = new QuerySpec();
            int idx[] = {
                    querySpec.appendClassList(clz, false)
            };
            try {
                querySpec.setDescendantQuery(false);
            }
            catch (WTPropertyVetoException e) {
                logger.warn("Got exception from setDescendantQuery() " + e.getLocalizedMessage());
                if (logger.isDebugEnabled())
                    logger.debug(e);
            }
            querySpec.appendSelect(new ClassAttribute(clz, "masterReference.key.classname"), idx, false);
            querySpec.appendSelect(new ClassAttribute(clz, "masterReference.key.id"), idx, false);
            for (int i = 0; i < attributeNames.length; i++)
                querySpec.appendSelect(new ClassAttribute(clz, attributeNames[i]), idx, false);

            querySpec.setAdvancedQueryEnabled(true);
            QuerySpec qsNew = confspec.appendSearchCriteria(querySpec);
            if (qsNew.getConditionCount() > 0 && qsNew.getWhere().endsWith(String.valueOf(')')))
                qsNew.appendAnd();
            qsNew.appendWhere(EPMWorkspaceHelper.getSearchConditionToFilterWorkingCopies(clz), new int[]{
                    0
            });
            if (!isSandbox) {
                qsNew.appendAnd();
                qsNew.appendWhere(new SearchCondition(clz, "oneOffVersionInfo.identifier.oneOffVersionId", true), new int[]{
                        0
                });
            }
            qsNew.appendAnd();
            qsNew.appendWhere(EPMQueryHelper.buildExpression(clz, "masterReference.key.id", masterIds), new int[]{
                    0
            });
            WTKeyedMap ivksAndModifier = new WTKeyedHashMap();
            QueryResult qr = PersistenceHelper.manager.find(qsNew);
            if (qr.size() == 0) {
                // As in the relational path, a class with no rows falls back to the collection's
                // own objects for its masters, and the other classes are still processed.
                for (Iterator objIter = objs.persistableIterator(); objIter.hasNext(); )
                    populateMaster2AttribMap((Iterated) objIter.next(), finalResult, attributeNames.length);
                continue;
            }
            // Keyed by master identifier from columns 0 and 1, so a second row for the same master
            // overwrites the first.
            while (qr.hasMoreElements()) {
                Object ivCols[] = (Object[]) qr.nextElement();
                try {
                    Object ivAttribs[] = new Object[attributeNames.length];
                    for (int ico = 0; ico < attributeNames.length; ico++)
                        ivAttribs[ico] = ivCols[ico + 2];

                    long oid = ((Number) ivCols[1]).longValue();
                    ObjectIdentifier ivid = ObjectIdentifier.newObjectIdentifier(Class.forName((String) ivCols[0]), oid);
                    ivksAndModifier.put(ivid, ivAttribs);
                }
                catch (ClassNotFoundException e) {
                    throw new WTException(e);
                }
            }
            // When the row count differs from the master count, for example 5 masters but 4 rows,
            // each master without a row is filled from its object in objs.
            if (ivksAndModifier.size() != masterIds.length) {
                for (Iterator objIter = objs.persistableIterator(); objIter.hasNext(); ) {
                    Iterated ivc = (Iterated) objIter.next();
                    if (!ivksAndModifier.containsKey(ivc.getMasterReference()))
                        populateMaster2AttribMap(ivc, ivksAndModifier, attributeNames.length);
                }

            }
            // Adds this class's entries to the overall result.
            if (ivksAndModifier.size() != 0)
                finalResult.putAll(ivksAndModifier);
        }

        return finalResult;
    }

    /**
     * Returns the parent subfolder when it is set and not an empty reference; otherwise the
     * cabinet, for objects at a cabinet's root. Objects that are not Foldered give null.
     */
    protected static ObjectReference getFolder(Workable obj)
            throws WTException {
        if ((obj instanceof Foldered)) {
            SubFolderReference subRef = ((Foldered) obj).getParentFolder();
            if (subRef != null && !subRef.equals(SubFolderReference.newSubFolderReference())) {
                return subRef;
            } else {
                return ((Foldered) obj).getCabinetReference();
            }
        } else {
            return null;
        }
    }

    /**
     * Requires initLatestData to have run and the master to have an entry; position 0 of the entry
     * is the latest iteration's identifier.
     */
    private ObjectIdentifier getLatestIteration(ObjectReference master)
            throws WTException {
        return (ObjectIdentifier) ((Object[]) master2LatestData.get(master))[0];
    }

    /**
     * Position 1 of the master's entry is the modifier of the latest iteration.
     */
    private WTPrincipalReference getLatestIterationModifier(ObjectReference master)
            throws WTException {
        return (WTPrincipalReference) ((Object[]) master2LatestData.get(master))[1];
    }

    /**
     * Shared status wins over every lifecycle state. Shared objects that are out of sync or never
     * synced are OUT_OF_DATE_SHARED, and other shared objects are SHARED. Then terminal,
     * deprecated, abandoned and one-off (reported as PDM_CHECKOUT) are tested in that order, and
     * ORIGINAL is the default.
     */
    private SandboxState getSandboxState_Internal(Workable obj)
            throws WTException {
        if (sharedPJLObjs.contains(obj)) {
            if (DataSharingHelper.SharingFilterStatus.OUT_OF_SYNC.equals(oodShares.get(obj))) {
                return SandboxState.OUT_OF_DATE_SHARED;
            }
            if (DataSharingHelper.SharingFilterStatus.NO_SYNC.equals(oodShares.get(obj))) {
                return SandboxState.OUT_OF_DATE_SHARED;
            } else {
                return SandboxState.SHARED;
            }
        }else if (SandboxHelper.isObjectTerminal(obj)) {
            return SandboxState.TERMINAL;
        }else if (SandboxHelper.isObjectDeprecated(obj)) {
            return SandboxState.DEPRECATED;
        }else if (SandboxHelper.isObjectAbandoned(obj)) {
            return SandboxState.ABANDONED;
        }else if (SandboxHelper.isObjectOneOff(obj)) {
            return SandboxState.PDM_CHECKOUT;
        } else {
            return SandboxState.ORIGINAL;
        }
    }

    /**
     * Builds a child-to-parent map with access enforcement off. Cabinets map to null as path
     * roots. Subfolders are resolved level by level through getCabinetBasedToFolderMap. READ
     * access is then checked on every folder and cabinet, and each input folder's path is built by
     * walking up the map. Subfolder B in A in cabinet C gives B→A, A→C, C→null and "/C/A/B".
     */
    private static WTKeyedMap getFolderLocation(WTCollection folderCont)
            throws WTException {
        WTValuedMap folderToFolderangeOrCabinet = new WTValuedHashMap();
        boolean accessFlag = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            WTSet cabinets = new WTHashSet(folderCont.subCollection(Cabinet.class));
            if (!cabinets.isEmpty()) {
                for (Iterator iterator = cabinets.referenceIterator(); iterator.hasNext(); ) {
                    WTReference cabRef = (WTReference) iterator.next();
                    folderToFolderangeOrCabinet.put(cabRef, null);
                }

            }
            WTSet folders = new WTHashSet(folderCont.subCollection(SubFolder.class));
            // Each round queries only parents not yet in the map, so the loop ends once every
            // chain has reached a cabinet or an already known folder.
            while (!folders.isEmpty()) {
                WTValuedMap map = FolderHelper.service.getCabinetBasedToFolderMap(folders, false);
                folderToFolderangeOrCabinet.putAll(map);
                folders.clear();
                for (Iterator iterator = map.wtValues().subCollection(SubFolder.class).referenceIterator(); iterator.hasNext(); ) {
                    WTReference folderRef = (WTReference) iterator.next();
                    if (!folderToFolderangeOrCabinet.containsKey(folderRef))
                        folders.add(folderRef);
                }

            }
            // Inflates the folders and cabinets so that getName can be read in the path walk
            // below.
            CollectionsHelper.inflate(folderToFolderangeOrCabinet);
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(accessFlag);
        }
        // Access is checked after enforcement has been restored, so the READ results reflect the
        // caller's setting.
        WTKeyedMap readAccess = checkReadAccess(folderToFolderangeOrCabinet);
        WTKeyedMap finalLocations = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(folderCont.size()));
        // One exception instance is shared by every unreadable path.
        NotAuthorizedException readException = new NotAuthorizedException(null, accessResource.class.getName(), accessResource.NOT_AUTHORIZED_EXCEPTION, null);
        // Ties the input references to the keys of the inflated map before the input is iterated
        // as folders.
        folderCont.connectAll(folderToFolderangeOrCabinet.wtKeySet(), false);
        for (Iterator iterator = folderCont.persistableIterator(); iterator.hasNext(); ) {
            Folder folder = (Folder) iterator.next();
            StringBuffer location = new StringBuffer();
            int ndepth = 0;
            boolean readable = true;
            // Walk up the parent chain, building the path from the cabinet down
            for (Folder pathFolder = folder; pathFolder != null; pathFolder = (Folder) folderToFolderangeOrCabinet.getPersistable(pathFolder)) {
                // Any unreadable folder on the chain, including the cabinet, makes the whole path
                // unreadable.
                if (!(Boolean) readAccess.get(pathFolder)) {
                    readable = false;
                    break;
                }
                // Names are prepended, so a "/" goes in front of each name after the first. The
                // leading "/" is added after the loop, giving "/C/A/B" rather than "C/A/B".
                if (ndepth++ > 0) {
                    location.insert(0, '/');
                }
                location.insert(0, pathFolder.getName());
            }

            if (readable) {
                location.insert(0, '/');
                finalLocations.put(folder, location.toString());
            } else {
                finalLocations.put(folder, readException);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Location map = " + finalLocations);
        }
        return finalLocations;
    }

    /**
     * Checks READ on every folder and cabinet that appears as a child or a parent, and returns a
     * map from each reference to its Boolean access.
     */
    private static WTKeyedMap checkReadAccess(WTValuedMap folderToFolderangeOrCabinet)
            throws WTException {
        WTSet refs = new WTHashSet(folderToFolderangeOrCabinet.wtValues());
        refs.addAll(folderToFolderangeOrCabinet.wtKeySet());
        return AccessControlHelper.manager.getAccess(refs, AccessPermission.READ);
    }


    /**
     * Runs every init step in dependency order, init first since the others read its sets. It then
     * logs, at debug level, each object's checkout location, latest-on-latest flag and refresh
     * candidate. Errors from the location lookup, such as the NotAuthorizedException for an
     * unreadable path, are swallowed so the loop goes on.
     */
    void process()
            throws WTException {
        try {
            if (logger.isInfoEnabled())
                logger.info("Start of PDMStatus processing ...");

            long start = System.currentTimeMillis();
            init();
            initOriginals();
            initBranchLocker();
            initModifyAccess();
            initFeaturedItems();
            initSandboxState();
            initLatestData();
            initWorkspaceOOD();
            initCheckedOutLocation();
            logger.info("Total time taken = " + (System.currentTimeMillis() - start) + " ms");
            // getPDMStatus reuses the data already loaded above, so this loop only builds status
            // objects and reads cached values.
            for (Iterator iterator = objects.persistableIterator(); iterator.hasNext(); ) {
                Workable obj = (Workable) iterator.next();
                logger.debug("Processing for " + obj);
                EPMPDMStatusIfc stat = getPDMStatus(obj);
                try {
                    logger.debug("\tCheckedOutToLocation = " + stat.getCheckedOutToLocation());
                }
                catch (Exception exception) {
                }
                logger.debug("\tisLatestOnLatest = " + stat.isLatestOnLatest());
                logger.debug("\trefreshCandidate = " + getRefreshCandidate(obj, stat.getWorkspacePDMState()));
            }

            if (logger.isInfoEnabled())
                logger.info("End of PDMStatus processing.");
        }
        catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Command-line driver. It finds the current user's workspace named by args[0] and invokes
     * Server.run on the method server by the name SERVER_CLASS. The exit status is -2 without an
     * argument, -1 on any failure (including a workspace not found) with the stack trace printed,
     * and 0 on success.
     */
    public static void main(String args[]) {
        try {
            if (args.length < 1) {
                System.out.println("Please provide workspace name on command line");
                System.exit(-2);
            }
            WTPrincipal p = SessionHelper.manager.getPrincipal();
            WTSet wss = EPMWorkspaceHelper.manager.getWorkspaces(p, null);
            EPMWorkspace ws = null;
            for (Iterator iterator = wss.persistableIterator(); iterator.hasNext(); ) {
                EPMWorkspace tmpWS = (EPMWorkspace) iterator.next();
                if (tmpWS.getName().equals(args[0])) {
                    ws = tmpWS;
                    break;
                }
            }

            if (ws == null) {
                throw new WTException("Workspace " + args[0] + " not found");
            }
            Class argTypes[] = {
                    EPMWorkspace.class
            };
            Object argVals[] = {
                    ws
            };
            try {
                RemoteMethodServer.getDefault().invoke("run", SERVER_CLASS, null, argTypes, argVals);
            }
            catch (Exception e) {
                // Exceptions from invoke are rethrown unchanged when they are WTException or
                // RemoteException, and wrapped in a WTException otherwise; the outer catch turns
                // any of them into exit status -1.
                if (e instanceof WTException)
                    throw (WTException) e;
                if (e instanceof RemoteException)
                    throw (RemoteException) e;
                throw new WTException(e);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            System.exit(-1);
        }
        System.exit(0);
    }

    /**
     * Binary name of the nested Server class, with the "$" separator that invoke needs to load it
     * by name.
     */
    private static final String SERVER_CLASS = EPMPDMStatusCache.class.getName() + "$Server";

    /**
     * Runs on the method server; implementing RemoteAccess is what lets RemoteMethodServer call
     * its static run method from main.
     */
    public static class Server
            implements RemoteAccess {

        static final boolean SERVER;

        /**
         * Loads the workspace's EPMDocuments and adds its WTParts. It then builds a workspace
         * cache with a null configuration, so every attribute counts as requested, and runs
         * process on it.
         */
        public static void run(EPMWorkspace ws)
                throws WTException {
            long start = System.currentTimeMillis();
            WTSet workspaceObjs = EPMWorkspaceHelper.manager.getObjectsInWorkspace(ws, EPMDocument.class);
            WTSet workspaceParts = EPMWorkspaceHelper.manager.getObjectsInWorkspace(ws, WTPart.class);
            if (workspaceParts != null)
                workspaceObjs.addAll(workspaceParts);
            logger.debug("Time taken getObjectsInWorkspace per class = " + (System.currentTimeMillis() - start));
            EPMPDMStatusCache cache = new EPMPDMStatusCache(ws, workspaceObjs, null);
            cache.process();
        }

        static {
            SERVER = RemoteMethodServer.ServerFlag;
        }
    }

}
