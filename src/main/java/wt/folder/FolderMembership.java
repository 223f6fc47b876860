package wt.folder;

import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.util.WTPropertyVetoException;

public interface FolderMembership extends BinaryLink {

    public static final String FOLDER_ROLE = "folder";
    public static final String MEMBER_ROLE = "member";

    public Folder getFolder();

    public void setFolder(Folder folder);

    public FolderEntry getMember();

    public void setRoleAObjectRef(ObjectReference roleAObjectRef);

    public default void setRoleAObjectRef(WTReference roleAObjectRef) {
        setRoleAObjectRef((ObjectReference) roleAObjectRef);
    }

    public ObjectIdentifier getRoleAObjectId();

    public QueryKey getRoleBObjectId();
}
