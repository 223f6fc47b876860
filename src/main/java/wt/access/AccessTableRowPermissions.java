package wt.access;

import java.io.Serializable;

public class AccessTableRowPermissions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AccessPermissionSet grantedPermissionSet;
    private AccessPermissionSet editablePermissionSet = new AccessPermissionSet();
    private boolean mixedFullControl;

    public AccessTableRowPermissions(AccessPermissionSet grantedPermissionSet) {
        this.grantedPermissionSet = grantedPermissionSet;
    }

    public AccessPermissionSet getGrantedPermissionSet() {
        return grantedPermissionSet;
    }

    public AccessPermissionSet getEditablePermissionSet() {
        return editablePermissionSet;
    }

    public void setEditablePermissionSet(AccessPermissionSet editablePermissionSet) {
        this.editablePermissionSet = editablePermissionSet;
    }

    public boolean isMixedFullControl() {
        return mixedFullControl;
    }

    public void setMixedFullControl(boolean mixedFullControl) {
        this.mixedFullControl = mixedFullControl;
    }
}
