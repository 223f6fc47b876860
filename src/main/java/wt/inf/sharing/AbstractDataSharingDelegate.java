package wt.inf.sharing;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.access.AccessControlServerHelper;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.folder.Folder;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.session.SessionServerHelper;
import wt.util.WTException;

public abstract class AbstractDataSharingDelegate implements DataSharingDelegate, Externalizable {

    static final long serialVersionUID = 1;
    private static final String CLASSNAME = AbstractDataSharingDelegate.class.getName();
    private static final String RESOURCE = "wt.inf.sharing.sharingResource";
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(AbstractDataSharingDelegate delegate, ObjectInput input, long version, boolean postCreate, boolean skip)
            throws IOException, ClassNotFoundException {
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
                    + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return true;
    }

    public void checkValidShare(WTCollection objects, WTContainer targetContainer, boolean isVersion) throws WTException {
        if (!targetContainer.isSharingEnabled()) {
            throw new WTException(RESOURCE, sharingResource.SHARING_NOT_ENABLED, new Object[] { IdentityFactory.getDisplayIdentity(targetContainer) });
        }
    }

    public WTCollection setObjectAccess(WTCollection objects, WTContainer container, boolean isVersion, Folder folder, int folderSharingRule)
            throws WTException {
        return setObjectAccess(objects, container, isVersion, folder);
    }

    public WTCollection setObjectAccess(WTCollection objects, WTContainer container, boolean isVersion, Folder folder) throws WTException {
        Map<WTPrincipalReference, AccessPermissionSet> grants = getDefaultObjectAccess(null, container, folder);
        long ownerId = ((ObjectIdentifier) WTContainerRef.newWTContainerRef(container).getKey()).getId();
        boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            for (Iterator it = objects.persistableIterator(); it.hasNext();) {
                Persistable object = (Persistable) it.next();
                if (!(object instanceof AdHocControlled))
                    continue;
                for (Map.Entry<WTPrincipalReference, AccessPermissionSet> grant : grants.entrySet()) {
                    AccessControlServerHelper.manager.addPermissions((AdHocControlled) object, grant.getKey(), grant.getValue(),
                            AdHocAccessKey.WNC_SHARING, ownerId);
                }
            }
            PersistenceServerHelper.manager.update(objects, false);
            return objects;
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforced);
        }
    }

    public Map<WTPrincipalReference, AccessPermissionSet> getDefaultObjectAccess(WTPrincipal caller, WTContainerRef forContainer, Folder folder)
            throws WTException {
        return getDefaultObjectAccess(caller, (WTContainer) forContainer.getObject(), folder);
    }

    protected Map<WTPrincipalReference, AccessPermissionSet> getDefaultObjectAccess(WTPrincipal caller, WTContainer container, Folder folder)
            throws WTException {
        Map<WTPrincipalReference, AccessPermissionSet> access = new HashMap<WTPrincipalReference, AccessPermissionSet>();
        access.put(container.getAdministratorsReference(), new AccessPermissionSet(AccessPermissionSet.READ_ONLY_SHARE_PERMISSIONS.getPermissionMask()));
        return access;
    }

    public boolean propagateFolderAccessChanges(WTPrincipal caller, WTContainerRef container, Folder targetFolder, Map permissionToAssign,
            Map removedPermissions, boolean isRecursive) throws WTException {
        WTCollection contents = DataSharingHelper.service.getSharedFolderContents(targetFolder, null,
                (Class[]) DataSharingHelper.getShareableClasses().toArray(new Class[0]));
        long ownerId = ((ObjectIdentifier) container.getKey()).getId();
        boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            for (Iterator it = contents.persistableIterator(); it.hasNext();) {
                Persistable object = (Persistable) it.next();
                if (!(object instanceof AdHocControlled))
                    continue;
                if (removedPermissions != null) {
                    for (Object entry : removedPermissions.entrySet()) {
                        Map.Entry e = (Map.Entry) entry;
                        AccessPermissionSet shared = AccessPermissionSet.READ_ONLY_SHARE_PERMISSIONS.getIntersection((AccessPermissionSet) e.getValue());
                        if (!shared.isEmpty())
                            AccessControlServerHelper.manager.removePermissions((AdHocControlled) object, (WTPrincipalReference) e.getKey(), shared,
                                    AdHocAccessKey.WNC_SHARING, ownerId);
                    }
                }
                if (permissionToAssign != null) {
                    for (Object entry : permissionToAssign.entrySet()) {
                        Map.Entry e = (Map.Entry) entry;
                        AccessPermissionSet shared = AccessPermissionSet.READ_ONLY_SHARE_PERMISSIONS.getIntersection((AccessPermissionSet) e.getValue());
                        if (!shared.isEmpty())
                            AccessControlServerHelper.manager.addPermissions((AdHocControlled) object, (WTPrincipalReference) e.getKey(), shared,
                                    AdHocAccessKey.WNC_SHARING, ownerId);
                    }
                }
            }
            PersistenceServerHelper.manager.update(contents, false);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforced);
        }
        return true;
    }
}
