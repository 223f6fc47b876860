package wt.folder;

import wt.util.WTException;
import wt.vc.ObjectToVersionLink;

public class IteratedFolderMemberLink extends ObjectToVersionLink implements FolderMembership {

    static final long serialVersionUID = 1;

    public static IteratedFolderMemberLink newIteratedFolderMemberLink(Folder folder, IteratedFoldered member) throws WTException {
        IteratedFolderMemberLink link = new IteratedFolderMemberLink();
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
}
