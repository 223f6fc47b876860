package wt.clients.filevault;

import java.io.Serializable;

import wt.fc.PersistenceHelper;
import wt.fv.FileFolder;
import wt.fv.RootFolder;

public class FvAdminFolderInfo implements Serializable {

    static final long serialVersionUID = 1;

    private long folderID;
    private String folderName;
    private boolean enabled;
    private boolean readOnly;
    private long capacity;
    private long threshold;

    public static FvAdminFolderInfo newFvAdminFolderInfo(FileFolder folder) {
        if (folder == null)
            return null;
        FvAdminFolderInfo info = new FvAdminFolderInfo();
        info.folderID = PersistenceHelper.getObjectIdentifier(folder).getId();
        info.folderName = folder.getName();
        info.enabled = folder.isEnabled();
        info.readOnly = folder.isReadOnly();
        info.capacity = folder.getCapacity();
        info.threshold = folder.getThreshold();
        return info;
    }

    public static FvAdminFolderInfo newFvAdminFolderInfo(RootFolder folder) {
        if (folder == null)
            return null;
        FvAdminFolderInfo info = new FvAdminFolderInfo();
        info.folderID = PersistenceHelper.getObjectIdentifier(folder).getId();
        info.folderName = folder.getName();
        info.enabled = folder.isEnabled();
        info.readOnly = folder.isReadOnly();
        return info;
    }

    public long getFolderID() {
        return folderID;
    }

    public String getFolderName() {
        return folderName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public long getCapacity() {
        return capacity;
    }

    public long getThreshold() {
        return threshold;
    }
}
