package wt.access;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class AccessPermissionSet extends HashSet<AccessPermission> {

    private static final long serialVersionUID = 1L;

    public static final long ALL_PERMISSIONS = -1L;

    public static final AccessPermissionSet READ_ONLY_SHARE_PERMISSIONS = new AccessPermissionSet(
            AccessPermission.getPermissionMask(AccessPermission.READ) | AccessPermission.getPermissionMask(AccessPermission.DOWNLOAD));

    public AccessPermissionSet() {
    }

    public AccessPermissionSet(AccessPermission permission) {
        add(permission);
    }

    public AccessPermissionSet(long permissionMask) {
        addAll(AccessPermission.getPermissions(permissionMask));
    }

    public long getPermissionMask() {
        return AccessPermission.getPermissionMask(this);
    }

    public long getNetPermissionMask() {
        return contains(AccessPermission.ALL) ? ALL_PERMISSIONS : getPermissionMask();
    }

    public AccessPermissionSet getIntersection(AccessPermissionSet other) {
        AccessPermissionSet intersection = new AccessPermissionSet();
        if (other == null) {
            return intersection;
        }
        if (contains(AccessPermission.ALL)) {
            intersection.addAll(other);
        } else if (other.contains(AccessPermission.ALL)) {
            intersection.addAll(this);
        } else {
            intersection.addAll(AccessPermission.getPermissions(getPermissionMask() & other.getPermissionMask()));
        }
        return intersection;
    }

    public boolean includesAll(AccessPermissionSet other) {
        if (contains(AccessPermission.ALL)) {
            return true;
        }
        long otherMask = other.getPermissionMask();
        return (getPermissionMask() & otherMask) == otherMask;
    }

    public String getDisplay() {
        return getDisplay(null);
    }

    public String getDisplay(Locale locale) {
        StringBuilder sb = new StringBuilder("[");
        for (Iterator<AccessPermission> it = iterator(); it.hasNext();) {
            AccessPermission permission = it.next();
            sb.append(locale == null ? permission.getDisplay() : permission.getDisplay(locale));
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append(']').toString();
    }
}
