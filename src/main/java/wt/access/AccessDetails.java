package wt.access;

import java.io.Serializable;

import wt.org.WTPrincipalReference;

public class AccessDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private final WTPrincipalReference principalReference;
    private final boolean allExceptPrincipal;
    private final boolean adHocRule;
    private AdHocAccessKey ownerKey;
    private long ownerId;
    private AccessPermissionSet grantPermissionSet = new AccessPermissionSet();
    private AccessPermissionSet denyPermissionSet = new AccessPermissionSet();
    private AccessPermissionSet absoluteDenyPermissionSet = new AccessPermissionSet();

    public AccessDetails(WTPrincipalReference principalReference, boolean allExceptPrincipal,
            AccessPermissionType permissionType, long permissionMask) {
        this.principalReference = principalReference;
        this.allExceptPrincipal = allExceptPrincipal;
        this.adHocRule = false;
        setPermissionSet(permissionType, permissionMask);
    }

    public AccessDetails(WTPrincipalReference principalReference, AdHocAccessKey ownerKey, long ownerId,
            long permissionMask) {
        this.principalReference = principalReference;
        this.allExceptPrincipal = false;
        this.adHocRule = true;
        this.ownerKey = ownerKey;
        this.ownerId = ownerId;
        setPermissionSet(AccessPermissionType.GRANT, permissionMask);
    }

    public void setPermissionSet(AccessPermissionType permissionType, long permissionMask) {
        AccessPermissionSet permissionSet = new AccessPermissionSet(permissionMask);
        if (AccessPermissionType.DENY.equals(permissionType)) {
            denyPermissionSet = permissionSet;
        } else if (AccessPermissionType.ABSOLUTE_DENY.equals(permissionType)) {
            absoluteDenyPermissionSet = permissionSet;
        } else {
            grantPermissionSet = permissionSet;
        }
    }

    public WTPrincipalReference getPrincipalReference() {
        return principalReference;
    }

    public boolean isAllExceptPrincipal() {
        return allExceptPrincipal;
    }

    public boolean isAdHocRule() {
        return adHocRule;
    }

    public AdHocAccessKey getOwnerKey() {
        return ownerKey;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public AccessPermissionSet getGrantPermissionSet() {
        return grantPermissionSet;
    }

    public AccessPermissionSet getDenyPermissionSet() {
        return denyPermissionSet;
    }

    public AccessPermissionSet getAbsoluteDenyPermissionSet() {
        return absoluteDenyPermissionSet;
    }
}
