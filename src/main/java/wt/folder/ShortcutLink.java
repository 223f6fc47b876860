package wt.folder;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public final class ShortcutLink extends _ShortcutLink {

    static final long serialVersionUID = 1;

    public static ShortcutLink newShortcutLink(Folder folder, CabinetBased target) throws WTException {
        ShortcutLink link = new ShortcutLink();
        link.setRoleAObject(folder);
        link.setRoleBObject(target);
        return link;
    }

    public Folder getFolder() {
        return (Folder) getRoleAObject();
    }

    public void setFolder(Folder folder) {
        setRoleAObject(folder);
    }

    public CabinetBased getTarget() {
        return (CabinetBased) getRoleBObject();
    }

    public String getName() {
        CabinetBased target = getTarget();
        return (target == null) ? null : target.getName();
    }

    public String getFolderPath() {
        try {
            return FolderHelper.getFolderPath((CabinetBased) this);
        } catch (WTException e) {
            throw new WTRuntimeException(e, folderResource.class.getName(), "42", null);
        }
    }

    public String getLocation() {
        try {
            return FolderHelper.getLocation((CabinetBased) this);
        } catch (WTException e) {
            throw new WTRuntimeException(e, folderResource.class.getName(), "40", null);
        }
    }

    public CabinetReference getCabinetReference() {
        try {
            return FolderHelper.getCabinetReference((CabinetBased) this);
        } catch (WTException e) {
            throw new WTRuntimeException(e, folderResource.class.getName(), "41", null);
        }
    }

    public ObjectIdentifier getRoleAObjectId() {
        return (getRoleAObjectRef() == null) ? null : getRoleAObjectRef().getKey();
    }

    public ObjectIdentifier getRoleBObjectId() {
        return (getRoleBObjectRef() == null) ? null : getRoleBObjectRef().getKey();
    }
}
