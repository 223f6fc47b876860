package wt.inf.sharing;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.folder.Folder;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.method.RemoteInterface;
import wt.util.WTException;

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
}
