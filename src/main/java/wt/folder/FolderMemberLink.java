package wt.folder;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class FolderMemberLink extends ObjectToObjectLink implements FolderMembership {

    static final long serialVersionUID = 1;

    public static FolderMemberLink newFolderMemberLink(Folder folder, FolderEntry member) throws WTException {
        FolderMemberLink link = new FolderMemberLink();
        link.setRoleAObject(folder);
        link.setRoleBObject(member);
        return link;
    }

    public Folder getFolder() {
        return (Folder) getRoleAObject();
    }

    public void setFolder(Folder folder) {
        setRoleAObject(folder);
    }

    public FolderEntry getMember() {
        return (FolderEntry) getRoleBObject();
    }

    public ObjectIdentifier getRoleAObjectId() {
        return (getRoleAObjectRef() == null) ? null : getRoleAObjectRef().getKey();
    }

    public ObjectIdentifier getRoleBObjectId() {
        return (getRoleBObjectRef() == null) ? null : getRoleBObjectRef().getKey();
    }
}
