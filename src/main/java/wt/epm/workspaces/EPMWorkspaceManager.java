package wt.epm.workspaces;

import java.util.Collection;
import wt.build.BuildResolverDelegate;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocumentIterationIdentifier;
import wt.epm.EPMGhostResolver;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.part.WTPartConfigSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressState;

@RemoteInterface
public interface EPMWorkspaceManager {

    WTValuedMap checkout(EPMWorkspace ws, WTCollection wtobjects) throws WTException;

    WTValuedMap checkout(EPMWorkspace ws, WTCollection wtobjects, WorkInProgressState checkoutState) throws WTException;

    WTValuedMap convertCheckout(EPMWorkspace epmWorkspace, WTCollection deliverables, WorkInProgressState targetState) throws WTException;

    WTSet undoCheckout(EPMWorkspace workspace, WTCollection wtobjects) throws WTException;

    WTSet checkin(EPMWorkspace ws, WTKeyedMap objectMap) throws WTException;

    WTSet checkin(EPMWorkspace ws, WTKeyedMap objectMap, EPMGhostResolver.EPMGhostResolverDelegate delegate) throws WTException;

    void setTargetFolder(WTKeyedMap objectMap) throws WTException;

    WTKeyedMap getModifyStamp(WTCollection wtObjects) throws WTException;

    WTKeyedMap getTargetFolder(WTCollection wtObjects, boolean forceResolve) throws WTException;

    WTKeyedMap getTargetLocation(EPMWorkspace ws, WTCollection wtObjects, boolean forceResolve) throws WTException;

    WTKeyedMap getUpdateCounter(WTCollection wtObjects) throws WTException;

    EPMWorkspace addToWorkspace(EPMWorkspace ws, WTCollection wtObjects) throws WTException;

    EPMWorkspace removeFromWorkspace(EPMWorkspace ws, WTCollection wtObjects) throws WTException;

    WTKeyedMap getRefreshCandidates(EPMWorkspace ws, WTCollection wtObjects) throws WTException;

    EPMWorkspace populateWorkspace(EPMWorkspace workspace, WTCollection wtObjects) throws WTException;

    EPMWorkspace populateWorkspace(EPMWorkspace workspace, WTCollection wtObjects, int flags) throws WTException;

    WTSet getObjectsInWorkspace(EPMWorkspace ws, Class classname) throws WTException;

    WTSet getWorkspaces(WTPrincipal owner, WTContainerRef container) throws WTException;

    WTSet getNewObjects(WTCollection wtObjects) throws WTException;

    Folder getDefaultFolder(EPMWorkspace ws, WTContainerRef inputcontextRef, Class clazz) throws WTException;

    WTSet undoCheckoutAndRestoreInWorkspace(EPMWorkspace workspace, WTCollection collection) throws WTException;

    WTKeyedMap getUpdateCounter(EPMWorkspace ws) throws WTException;

    Integer getWorkspaceUpdateCounter(EPMWorkspace ws) throws WTException;

    WTSet getNewObjects(EPMWorkspace ws) throws WTException;

    void setAttributes(EPMWorkspace ws, WTKeyedMap objectMap) throws WTException;

    void setClientCacheState(EPMWorkspace ws, WTCollection objects, LocalCacheState state) throws WTException;

    WTKeyedMap getClientCacheState(EPMWorkspace ws) throws WTException;

    WTKeyedMap getClientCacheState(EPMWorkspace ws, WTCollection objects) throws WTException;

    EPMWorkspace associateClientCache(EPMWorkspace ws, String clientCacheName) throws WTException;

    EPMWorkspace dissociateClientCache(EPMWorkspace ws) throws WTException;

    WTCollection updateParent(EPMWorkspace ws, Collection<ReplaceObjectInfo> replaceObjectInfos) throws WTException;

    WTSet undoCheckout(WTCollection wtObjects) throws WTException;

    WTKeyedMap getOutOfDateItems(EPMWorkspace workspace, WTCollection wtObjects) throws WTException;

    void setFeaturedItems(EPMWorkspace workspace, WTCollection epmObjects, boolean features) throws WTException, WTPropertyVetoException;

    WTCollection getFeaturedItems(EPMWorkspace workspace) throws WTException;

    WTCollection getFeaturedItems(EPMWorkspace workspace, WTCollection collection) throws WTException;

    EPMWorkspace createTransparentWorkspace(WTContainer context, WTPartConfigSpec partspec, EPMDocConfigSpec epmsspec) throws WTException;

    WTValuedMap getCheckedOutToWorkspace(WTCollection wtcol) throws WTException;

    WTSet getNonLatestCheckoutObjects(EPMWorkspace workspace) throws WTException;

    void restoreFrame(EPMWorkspace workspace, Collection<EPMDocumentIterationIdentifier> iderations) throws WTException;

    void markAsModified(WTCollection wtCollection) throws WTException;

    void setAttributes(EPMWorkspace workspace, WTKeyedMap objectMap, boolean checkReferenceIntegrity) throws WTException;

    WTSet checkin(EPMWorkspace workspace, WTKeyedMap objectMap, WTCollection associations) throws WTException;

    WTSet checkin(EPMWorkspace workspace, WTKeyedMap objectMap, EPMGhostResolver.EPMGhostResolverDelegate delegate, WTCollection associations) throws WTException;

    WTSet checkin(EPMWorkspace workspace, WTKeyedMap objectMap, WTCollection cachedKept, WTCollection modeledVariantObjects) throws WTException;

    WTSet checkin(EPMWorkspace workspace, WTKeyedMap objectMap, EPMGhostResolver.EPMGhostResolverDelegate delegate, WTCollection associations, WTCollection modeledVariantObjects) throws WTException;

    WTSet checkin(EPMWorkspace workspace, WTKeyedMap objectMap, EPMGhostResolver.EPMGhostResolverDelegate delegate, WTCollection associations, WTCollection modeledVariantObjects, BuildResolverDelegate[] resolvers) throws WTException;

    int getWorkspaceSizeLimit() throws WTException;

    void validateWorkspaceSize(WTCollection workspaceCollection) throws WTException;

    void validateWorkspaceCheckpointSize(WTCollection checkpointCollection) throws WTException;

    WTKeyedMap lockForUpdate(WTCollection wtObjects) throws WTException;

    void createUpdateCounters(WTCollection wtobjects) throws WTException;
}
