package wt.inf.sharing;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.folder.Folder;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.method.RemoteInterface;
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
}
