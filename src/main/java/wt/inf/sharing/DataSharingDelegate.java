package wt.inf.sharing;

import java.util.Map;

import wt.access.AccessPermissionSet;
import wt.fc.collections.WTCollection;
import wt.folder.Folder;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

public interface DataSharingDelegate {

    void checkValidShare(WTCollection objects, WTContainer targetContainer, boolean isVersion) throws WTException;

    WTCollection setMapAccess(WTCollection shareMaps) throws WTException;

    WTCollection setObjectAccess(WTCollection objects, WTContainer container, boolean isVersion, Folder folder, int folderSharingRule)
            throws WTException;

    Map<WTPrincipalReference, AccessPermissionSet> getDefaultObjectAccess(WTPrincipal caller, WTContainerRef forContainer, Folder folder)
            throws WTException;

    boolean propagateFolderAccessChanges(WTPrincipal caller, WTContainerRef container, Folder targetFolder, Map permissionToAssign,
            Map removedPermissions, boolean isRecursive) throws WTException;

    void removeSharingAdHocAccess(WTCollection objects, long ownerId) throws WTException;
}
