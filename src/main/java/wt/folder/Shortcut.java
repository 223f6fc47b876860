package wt.folder;

import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.util.WTPropertyVetoException;

public interface Shortcut extends FolderEntry, BinaryLink {

    public static final String REFERENCING_FOLDER_ROLE = "referencingFolder";
    public static final String TARGET_ROLE = "target";

    public Folder getFolder();

    public void setFolder(Folder folder);

    public CabinetBased getTarget();

    public void setRoleAObjectRef(ObjectReference roleAObjectRef);

    public default void setRoleAObjectRef(WTReference roleAObjectRef) {
        setRoleAObjectRef((ObjectReference) roleAObjectRef);
    }

    public ObjectIdentifier getRoleAObjectId();

    public QueryKey getRoleBObjectId();
}
