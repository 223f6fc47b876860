package wt.inf.sharing;

import java.util.Map;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.folder.Folder;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

@RemoteInterface
public interface DataSharingService {

    QueryResult getObjectMaps(Object object, WTContainerRef container, int enableStatus) throws WTException;

    boolean isSharingReadOnly(WTContained object) throws WTException;

    boolean isSharedTo(Persistable object, WTContainerRef container) throws WTException;

    void removeShares(WTCollection shares) throws WTException;

    WTCollection createShares(WTCollection objects, WTContainerRef context, Folder sharedFolder, ShareKind shareKind, State state,
            boolean isShortcut) throws WTException;

    WTCollection createShares(WTCollection objects, WTContainerRef context, Folder sharedFolder, ShareKind shareKind, State state,
            boolean isShortcut, boolean sendSummary) throws WTException;

    QueryResult getContainerMaps(WTContainerRef source, WTContainerRef target, int enable_status) throws WTException;

    WTCollection getAllShareMaps(WTCollection objects, WTContainerRef worktable, int enableFlag) throws WTException;

    WTCollection getSharedObjects(WTCollection objects, WTContainerRef worktable) throws WTException;

    WTCollection getSharedFolderContents(Folder qualifyingFolder, ConfigSpec configSpec, Class[] typeFilters) throws WTException;

    WTCollection shareVersions(WTCollection versions, WTContainerRef container_ref, Folder folder) throws WTException;

    WTKeyedMap outOfSyncShares(WTCollection targetContainerBaselines, WTContainer parentContainer, boolean ignoreNavigation) throws WTException;

    void syncRemoveSharePermission(WTKeyedMap sharedToMaps) throws WTException;

    void syncSharePermission(WTKeyedMap sourceToTargetMap) throws WTException;

    void inflateSharedObjects(WTCollection shareMaps) throws WTException;

    WTContainer disableContainerSharing(WTContainer targetContainer) throws WTException;

    WTContainer enableContainerSharing(WTContainer targetContainer) throws WTException;

    void disableShare(SharedContainerMap map) throws WTException;

    void disableShare(Persistable obj, WTContainerRef destContRef) throws WTException;

    void enableShare(SharedContainerMap map) throws WTException;

    void enableShare(Persistable object, WTContainerRef destinationContainerRef) throws WTException;

    QueryResult getClassObjects(Class c, WTContainerRef targetContainerRef) throws WTException;

    QueryResult getKeyMaps(long key, WTContainerRef container, int enable_status) throws WTException;

    QueryResult getMaps(WTContainerRef targetContainerRef, boolean excludeCheckedOut, Folder targetFolder) throws WTException;

    QueryResult getMaps(WTContainerRef targetContainerRef, boolean excludeCheckedOut, Folder targetFolder, int chunk) throws WTException;

    SharedContainerMap getObjectKeyMap(long key, Persistable object, int enable_status) throws WTException;

    void removeShares(WTCollection shares, boolean includeRelatedShares) throws WTException;

    WTSet findOtherSharesOfSamePartToSameSharedFolder(WTCollection collection) throws WTException;

    void undoShares(WTCollection objects, WTContainerRef context) throws WTException;

    LocalizableMessage isRemoveValidClientOp(SharedContainerMap map) throws WTException;

    WTCollection getSharedContainerMaps(WTCollection sharedObjects) throws WTException;

    SharedContainerMap shareFolder(Folder sourceFolder, WTContainerRef targetContainerRef, Folder targetFolder, boolean isShortcut) throws WTException;

    WTKeyedMap outOfDateShares(WTCollection targetContainerBaselines, WTContainer parentContainer) throws WTException;

    WTCollection sandboxBaselineMembers(WTCollection baselines, WTContainer targetContainer) throws WTException;

    Map getDefaultObjectAccess(WTPrincipal user, WTContainerRef sharedContainerRef, Folder sharedFolder) throws WTException;

    boolean propagateFolderAccessChanges(WTPrincipal rolePrincipal, WTContainerRef targetContainerRef, Folder rootFolder, Map aclAssignments,
            Map itemAssignments, boolean isLabelRequest) throws WTException;
}
