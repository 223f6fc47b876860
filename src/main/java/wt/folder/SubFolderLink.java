package wt.folder;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class SubFolderLink extends ObjectToObjectLink implements FolderMembership, Identified {

    static final long serialVersionUID = 1;

    public static SubFolderLink newSubFolderLink(Folder parent, SubFolder member) throws WTException {
        SubFolderLink link = new SubFolderLink();
        link.setRoleAObject(parent);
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

    public IdentificationObject getIdentificationObject() throws WTException {
        return SubFolderLinkIdentity.newSubFolderLinkIdentity(this);
    }
}
